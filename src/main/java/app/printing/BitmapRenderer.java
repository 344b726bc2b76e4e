/*
 * Turns a print configuration into a finished bitmap by choosing a renderer for the document type,
 * drawing onto a canvas sized from the config, and cropping the result.
 */
package app.printing;

import android.graphics.Bitmap;

public class BitmapRenderer {
        public Bitmap render(PrintConfig cfg) {
                DocumentRenderer renderer = DocumentFactory.create(cfg.getSource());
                ReceiptCanvas canvas = new ReceiptCanvas(cfg.getMargin(), cfg.getHeight(), cfg.getWidth(), cfg.getDensity());
                renderer.render(canvas, cfg);
                // The crop argument is 0 for Custom documents and 20 for every other type.
                return canvas.cropBitmap(
                        cfg.getSource() == DocumentType.Custom ? 0 : 20);
        }
}
