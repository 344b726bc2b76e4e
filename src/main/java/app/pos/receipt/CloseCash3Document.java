package app.pos.receipt;

import app.printing.DocumentRenderer;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;
import app.receipt.ClosingReport;

/**
 * Cash closing report, short layout: identification, overview and status.
 * The blocks are CloseCash1Document's.
 */
public class CloseCash3Document implements DocumentRenderer
{
    @Override
    public void render(ReceiptCanvas canvas, PrintConfig config)
    {
        ClosingReport report = config.getAlignment();
        CloseCash1Document.header(canvas, report);
        CloseCash1Document.overview(canvas, report);
        CloseCash1Document.status(canvas, report);
    }
}
