/*
 * Draws the configuration's image data on the canvas with the arguments 150 and 0, and draws
 * nothing when that data is null.
 */
package app.pos.receipt;

import app.printing.DocumentRenderer;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;

public class HeaderImagePrinter implements DocumentRenderer {

    @Override
    public void render(ReceiptCanvas canvas, PrintConfig config) {
        if (config.getData() != null) {
            canvas.drawImage(config.getData(), 150, 0);
        }
    }
}
