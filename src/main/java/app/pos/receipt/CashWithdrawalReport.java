package app.pos.receipt;

import app.printing.DocumentRenderer;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;

/**
 * Dynamic report: Cash withdrawal record (retirada de caixa).
 * Prints one withdrawal: a bold "RETIRADA" title and the withdrawn
 * total on the right, followed by the operating block (date/time,
 * CNPJ, machine, attendant) and the withdrawal lines (value and
 * justification) — all read from {@link PrintConfig#getBackground()}.
 * There is no user input.
 */
public class CashWithdrawalReport implements DocumentRenderer
{
    /**
     * Every value comes from getBackground(). The layout matches CashSupplyReport apart from the
     * title.
     */
    @Override
    public void render(ReceiptCanvas canvas, PrintConfig config)
    {
        // ------------------------------------------------------------------
        // Withdrawn-total title (bold title + total on the right)
        // ------------------------------------------------------------------
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        canvas.drawText("RETIRADA");
        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // The total shares the title line and comes from getAmount; the "Valor:" line below reads
        // getValue, a separate field.
        canvas.drawTextRight(config.getBackground().getTotal(), canvas.getRightEdge());
        canvas.newLine();
        canvas.addSpacing(5);
        canvas.drawSeparator();

        // ------------------------------------------------------------------
        // Operating block — date/time plus CNPJ/machine/attendant
        // ------------------------------------------------------------------
        canvas.drawText(config.getBackground().getDate());
        canvas.newLine();
        // A null CNPJ, machine or attendant prints as "null" through String.format.
        canvas.drawText(String.format("CNPJ: %s", config.getBackground().getEnterpriseNumber()));
        canvas.newLine();
        canvas.drawText(String.format("MÁQUINA: %s", config.getBackground().getDevice()));
        canvas.newLine();
        canvas.drawText(String.format("FUNCIONÁRIO: %s", config.getBackground().getEmail()));
        canvas.newLine();
        canvas.addSpacing(5);
        canvas.drawSeparator();

        // ------------------------------------------------------------------
        // Withdrawal value and justification
        // ------------------------------------------------------------------
        canvas.drawText("Valor:");
        canvas.drawTextRight(config.getBackground().getTotal(), canvas.getRightEdge());
        canvas.newLine();
        // A null reason prints as "Justificativa: null".
        canvas.drawText(String.format("Justificativa: %s", config.getBackground().getJustification()));
        canvas.newLine();
        // Trailing spacing ends the slip.
        canvas.addSpacing(10);
    }
}
