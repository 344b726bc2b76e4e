/*
 * Prints a product-group sales report from the canvas-preset data in PrintConfig. It draws an
 * optional image header, then the title, date, time and attendant, then one titled block per
 * section listing that section's lines. Sections and lines are drawn in list order, so the
 * printout follows the order of the data.
 */
package app.pos.receipt;

import app.receipt.PrintLine;
import app.receipt.PrintSection;
import app.printing.DocumentRenderer;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;

/**
 * Dynamic report: Product group sales breakdown.
 * Groups are loaded dynamically from data. No user input.
 */
public class ProductGroupReport implements DocumentRenderer
{
    @Override
    public void render(ReceiptCanvas canvas, PrintConfig config)
    {
        // ------------------------------------------------------------------
        // Image header (conditional)
        // ------------------------------------------------------------------
        if (config.getCanvasPreset().getImage() != null && config.getCanvasPreset().getImage().length > 0)
        {
            // The image, its spacing and its separator are drawn only when the byte array is
            // non-null and non-empty. Without an image, the receipt starts directly with the
            // centered title.
            canvas.drawImage(config.getCanvasPreset().getImage(), 300, 0);
            canvas.addSpacing(5);
            canvas.drawSeparator();
        }

        // ------------------------------------------------------------------
        // Title, date/time and attendant (data from config)
        // ------------------------------------------------------------------
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        canvas.drawCenteredParagraph(config.getCanvasPreset().getTitle());
        canvas.newLine();

        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
        canvas.drawText(String.format("DATA: %s", config.getCanvasPreset().getDate()));
        canvas.drawTextRight(String.format("HORA: %s", config.getCanvasPreset().getTime()), canvas.getRightEdge());
        canvas.newLine();
        canvas.drawText(String.format("FUNCIONÁRIO: %s", config.getCanvasPreset().getAttendant()));
        canvas.newLine();
        canvas.addSpacing(5);
        canvas.drawSeparator();

        // ------------------------------------------------------------------
        // Product groups
        // ------------------------------------------------------------------
        for (PrintSection section : config.getCanvasPreset().getSections())
        {
            canvas.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
            canvas.drawText(String.format("GRUPO %s", section.getName()));
            canvas.newLine();
            canvas.drawSeparator();

            // The style is reset to FontTitles for every line. Each label is drawn at the left,
            // and the value is right-aligned on the same line only when it is non-null and
            // non-empty. A line without a value prints just its label.
            for (PrintLine line : section.getLines())
            {
                canvas.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
                canvas.drawText(line.getLabel());

                if (line.getValue() != null && !line.getValue().isEmpty())
                {
                    canvas.drawTextRight(line.getValue(), canvas.getRightEdge());
                }

                canvas.newLine();
            }

            // Each group ends with its own separator, right after the one drawn under its title. A
            // section with no lines therefore still prints its GRUPO title followed by two
            // separators.
            canvas.drawSeparator();
        }

    }
}
