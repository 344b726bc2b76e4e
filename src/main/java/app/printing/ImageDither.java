/*
 * Converts an image to pure black and white at a chosen width. It first draws the image, scaled,
 * onto a white RGB_565 bitmap and then applies a 4x4 ordered dither.
 */
package app.printing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class ImageDither {

    /**
     * Thresholds for ordered dithering, indexed by row and column modulo 4. Neighbouring cells
     * differ widely, so mid-grays come out as a mixed dot pattern instead of a solid area.
     */
    private static final int[][] ditherMatrix = {
            {15, 135, 45, 165},
            {195, 75, 225, 105},
            {60, 180, 30, 150},
            {240, 120, 210, 90}
    };

    public static Bitmap dither(Bitmap source, int targetWidth) {
        // Height keeps the aspect ratio and is truncated. For example, 300x200 scaled to width 576
        // gives a height of 384.
        int targetHeight = (int) (source.getHeight() * ((double) targetWidth / source.getWidth()));
        Bitmap result = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(source, null, new Rect(0, 0, targetWidth, targetHeight), paint);

        int[] pixels = new int[targetWidth * targetHeight];
        result.getPixels(pixels, 0, targetWidth, 0, 0, targetWidth, targetHeight);
        for (int y = 0; y < targetHeight; y++) {
            int my = y & 3;
            for (int x = 0; x < targetWidth; x++) {
                int mx = x & 3;
                int idx = y * targetWidth + x;
                int c = pixels[idx];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                int gray = (int) (0.299 * r + 0.587 * g + 0.114 * b);
                // A pixel with gray 100 turns white at (0,0), where the threshold is 15, but black
                // at (1,0), where it is 135.
                pixels[idx] = gray < ditherMatrix[my][mx] ? Color.BLACK : Color.WHITE;
            }
        }
        result.setPixels(pixels, 0, targetWidth, 0, 0, targetWidth, targetHeight);
        return result;
    }
}
