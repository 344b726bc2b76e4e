/*
 * Checks how EscPosRaster turns a bitmap into ESC/POS raster bytes. It covers the dark-pixel
 * threshold, centring on the paper width, the optional feed and cut, scaling a wider image down to
 * the paper, and splitting tall images into bands of at most 255 rows.
 */
package app.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EscPosRasterTest {

    private static Bitmap white(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        return bmp;
    }

    @Test
    public void centresDarkPixelsInTheRasterAndCuts() {
        Bitmap bmp = white(16, 2);
        for (int x = 0; x < 8; x++) bmp.setPixel(x, 0, Color.BLACK);
        bmp.setPixel(15, 1, Color.rgb(100, 100, 100)); // mean below 128: a dot
        bmp.setPixel(14, 1, Color.rgb(200, 200, 200)); // mean above: blank

        // A paper width of 32 dots gives 4 bytes per row. The 16-pixel image fills 2 of them, with
        // one blank byte on each side.
        byte[] out = EscPosRaster.toEscPosBytes(bmp, 32, true);

        // The sequence is ESC @ to reset, then GS v 0 with width in bytes and height in rows as
        // low/high pairs. The rows follow, then a line feed. With cut true, ESC d 3 and GS V 66 0
        // come last. Pixel 15 is the lowest bit of the second image byte, hence the 1 in row two.
        byte[] expected = {
                27, '@',
                29, 'v', '0', 0, 4, 0, 2, 0,            // 4 bytes a row, 2 rows
                0, (byte) 0xFF, 0, 0,                   // 1 byte of left margin, 2 of image, 1 right
                0, 0, 1, 0,
                10,
                27, 'd', 3, 29, 'V', 66, 0};
        assertArrayEquals(expected, out);
    }

    @Test
    public void splitsTallImagesIntoBandsOf255RowsAndScalesWideOnes() {
        // With cut false, the output ends at the line feed.
        byte[] out = EscPosRaster.toEscPosBytes(white(64, 600), 32, false);
        // scaled to 32 x 300: a band of 255 rows, then one of 45, each 4 bytes a row
        assertEquals(2 + 8 + 255 * 4 + 8 + 45 * 4 + 1, out.length);
        // Byte 8 is the low byte of the first band's height: reset at 0-1, then GS, v, 0, mode,
        // width low and high.
        assertEquals(255, out[2 + 6] & 0xFF);
        int second = 2 + 8 + 255 * 4;
        assertEquals(29, out[second]);
        // The second band's header starts right after the first band's 1020 row bytes.
        assertEquals(45, out[second + 6]);
        assertEquals(10, out[out.length - 1]);
    }
}
