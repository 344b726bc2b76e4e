package app.pos.receipt;

import app.printing.DocumentRenderer;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;
import app.receipt.ClosingReport;

/**
 * Cash closing report, sales layout: identification, products sold, supplies and withdrawals,
 * and status.
 * The blocks are CloseCash1Document's.
 */
public class CloseCash4Document implements DocumentRenderer
{
    @Override
    public void render(ReceiptCanvas canvas, PrintConfig config)
    {
        ClosingReport report = config.getAlignment();
        CloseCash1Document.header(canvas, report);
        CloseCash1Document.products(canvas, report);
        CloseCash1Document.lines(canvas, "SUPRIMENTOS E RETIRADAS", report.getMovements());
        CloseCash1Document.status(canvas, report);
    }
}
