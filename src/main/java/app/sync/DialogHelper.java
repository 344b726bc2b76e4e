package app.sync;

import android.util.Log;

public class DialogHelper {

    /**
     * Writes the message to the Android log under the title as its tag.
     */
    public static void showMessage(String title, String message, int icon) {
        Log.d(title, message);
    }
}
