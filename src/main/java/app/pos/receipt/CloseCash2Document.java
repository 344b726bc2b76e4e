package app.pos.receipt;

import app.printing.DocumentRenderer;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;
import app.receipt.ClosingReport;

/**
 * Cash closing report, summary layout: identification, totals per payment method, overview and
 * status.
 * The blocks are CloseCash1Document's.
 */
public class CloseCash2Document implements DocumentRenderer
{
    @Override
    public void render(ReceiptCanvas canvas, PrintConfig config)
    {
        ClosingReport report = config.getAlignment();
        CloseCash1Document.header(canvas, report);
        CloseCash1Document.totals(canvas, report);
        CloseCash1Document.overview(canvas, report);
        CloseCash1Document.status(canvas, report);
    }
}
