package tcp;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.printing.EscPosRaster;
import stubs.printer.TcpPrinterSink;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TcpPrinterTest {
    @Test
    public void aReceiptRasterReachesTheNetworkPrinterIntact() throws Exception {
        Bitmap receipt = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        receipt.eraseColor(Color.WHITE);
        for (int y = 0; y < 300; y += 3) receipt.setPixel(y % 200, y, Color.BLACK);
        byte[] data = EscPosRaster.toEscPosBytes(receipt, 384, true);

        try (TcpPrinterSink printer = new TcpPrinterSink()) {
            TcpPrinter tcpPrinter = new TcpPrinter("127.0.0.1", printer.getPort());
            tcpPrinter.open();
            tcpPrinter.write(data);
            tcpPrinter.flush();
            tcpPrinter.close();

            assertArrayEquals(data, printer.takeJob(5000));
        }
    }
}
