package thermal;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

/**
 * Stand-in for the built-in printer of smart POS terminals that offer the vendor service
 * "com.xcheng.printerservice" (a device reached through the vendor's SDK, not to be had here). It
 * takes the calls HardwareService makes and logs what would be printed.
 */
public class ThermalPrinter {
    private static final String TAG = "ThermalPrinter";

    public ThermalPrinter(Context context) {
    }

    public void open() {
        Log.d(TAG, "open");
    }

    public void printImage(Bitmap bitmap) {
        Log.d(TAG, "printImage " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public void feedLines(int lines) {
        Log.d(TAG, "feedLines " + lines);
    }

    public void close() {
        Log.d(TAG, "close");
    }
}
