package app.pos.receipt;

import app.printing.DocumentRenderer;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;

/**
 * Fixed report: Cash opening receipt (minimal version).
 * Prints the opening date and time, the store identification and a
 * closing note — all read from {@link PrintConfig#getLeadAlignment()}.
 * There is no user input.
 */
public class CashOpeningSlip implements DocumentRenderer
{
    /**
     * Prints the opening block and identification lines shared with CashOpeningSummary, with no
     * totals table in between.
     */
    @Override
    public void render(ReceiptCanvas canvas, PrintConfig config)
    {
        // ------------------------------------------------------------------
        // Opening cash
        // ------------------------------------------------------------------
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        canvas.drawText("ABRIR CAIXA");
        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // The opening date shares the title line, drawn in regular style after the bold title.
        canvas.drawTextRight(config.getLeadAlignment().getDate(), canvas.getRightEdge());
        canvas.newLine();
        canvas.addSpacing(5);
        canvas.drawSeparator();

        // ------------------------------------------------------------------
        // Store identification, machine and attendant (all read from the block's data)
        // ------------------------------------------------------------------
        canvas.drawText(config.getLeadAlignment().getEnterpriseName());
        canvas.newLine();
        // A null CNPJ, machine or attendant prints as "null" through String.format.
        canvas.drawText(String.format("CNPJ: %s", config.getLeadAlignment().getEnterpriseNumber()));
        canvas.newLine();
        canvas.drawText(String.format("MÁQUINA: %s", config.getLeadAlignment().getDevice()));
        canvas.newLine();
        canvas.drawText(String.format("FUNCIONÁRIO: %s", config.getLeadAlignment().getEmail()));
        canvas.newLine();
        canvas.addSpacing(5);
        canvas.drawSeparator();

        // ------------------------------------------------------------------
        // Closing note / footer
        // ------------------------------------------------------------------
        canvas.drawText(config.getLeadAlignment().getStatus());
        canvas.newLine();
        // Trailing spacing after the footer ends the slip.
        canvas.addSpacing(10);
    }
}
