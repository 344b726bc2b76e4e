package app.pos.receipt;

import app.receipt.SectionFooter;
import app.printing.DocumentRenderer;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;

/**
 * Renders the {@link SectionFooter} document data of {@link PrintConfig}.
 *
 * It renders using {@link ReceiptCanvas} only. The footer block carries the
 * titled section with an optional image, the mega title, the optional bold
 * centered text, and a final separator line.
 */
public class SectionFooterRenderer implements DocumentRenderer
{
    /**
     * Draws the footer block from getFilter(). The title line, mega title and final separator
     * always print; the image and bold text are optional.
     */
    @Override
    public void render(ReceiptCanvas canvas, PrintConfig config)
    {
        SectionFooter data = config.getFilter();

        // With no footer data nothing is drawn, not even the leading spacing.
        if (data == null)
        {
            return;
        }

        // ------------------------------------------------------------------
        // Title drawn at the left, value right-aligned on the same line
        // ------------------------------------------------------------------
        canvas.addSpacing(20);
        canvas.drawSeparator();

        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);

        // Title and right value are independent. newLine runs regardless, so with both missing the
        // line stays blank.
        if (data.getDate() != null && !data.getDate().isEmpty())
        {
            canvas.drawText(data.getDate());
        }

        if (data.getTime() != null && !data.getTime().isEmpty())
        {
            canvas.drawTextRight(data.getTime(), canvas.getRightEdge());
        }

        canvas.newLine();
        canvas.addSpacing(3);

        // ------------------------------------------------------------------
        // Image (narrower than the receipt so it does not fill the width)
        // ------------------------------------------------------------------
        if (data.getImage() != null && data.getImage().length > 0)
        {
            canvas.addSpacing(8);

            // The image width is 55% of the printable width, e.g. margin 0 and edge 400 give 220.
            // The int cast truncates.
            int printableWidth = (int) ((canvas.getRightEdge() - canvas.getLeftMargin()) * 0.55);
            canvas.drawImage(data.getImage(), printableWidth, 0);

            canvas.addSpacing(8);
        }

        canvas.addSpacing(5);
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontMegaTitles);
        // The mega title is drawn without an empty check.
        canvas.drawCenteredParagraph(data.getDescription());
        canvas.addSpacing(5);

        // ------------------------------------------------------------------
        // Optional block with bold centered text
        // ------------------------------------------------------------------
        if (data.getObservations() != null && !data.getObservations().isEmpty())
        {
            // Extra spacing frames the bold text only when it is present.
            canvas.addSpacing(3);
            canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
            canvas.drawCenteredParagraph(data.getObservations());
            canvas.addSpacing(3);
        }

        // ------------------------------------------------------------------
        // Final separator line
        // ------------------------------------------------------------------
        canvas.drawSeparator();
    }
}
