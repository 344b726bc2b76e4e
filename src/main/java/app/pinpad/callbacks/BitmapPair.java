/*
 * Stores a logo bitmap and a stamp bitmap through two setters; each field stays null until its
 * setter runs.
 */
package app.pinpad.callbacks;

import android.graphics.Bitmap;

public class BitmapPair {
    private Bitmap logoBitmap = null;
    private Bitmap stampBitmap = null;

    public void setLogoBitmap(Bitmap bitmap) {
        this.logoBitmap = bitmap;
    }

    public void setStampBitmap(Bitmap bitmap) {
        this.stampBitmap = bitmap;
    }
}
