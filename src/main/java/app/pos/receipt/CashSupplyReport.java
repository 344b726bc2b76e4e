package app.pos.receipt;

import app.printing.DocumentRenderer;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;

/**
 * Dynamic report: Cash supply record (suprimento de caixa).
 * Prints one supply: a bold "SUPRIMENTO" title and the supplied
 * total on the right, followed by the operating block (date/time,
 * CNPJ, machine, attendant) and the supply lines (value and
 * justification) — all read from {@link PrintConfig#getForeground()}.
 * There is no user input.
 */
public class CashSupplyReport implements DocumentRenderer
{
    /**
     * Every value comes from getForeground(). The layout matches CashWithdrawalReport apart from
     * the title.
     */
    @Override
    public void render(ReceiptCanvas canvas, PrintConfig config)
    {
        // ------------------------------------------------------------------
        // Supply-total title (bold title + total on the right)
        // ------------------------------------------------------------------
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        canvas.drawText("SUPRIMENTO");
        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // The total shares the title line and comes from getAmount; the "Valor:" line below reads
        // getValue, a separate field.
        canvas.drawTextRight(config.getForeground().getTotal(), canvas.getRightEdge());
        canvas.newLine();
        canvas.addSpacing(5);
        canvas.drawSeparator();

        // ------------------------------------------------------------------
        // Operating block — date/time plus CNPJ/machine/attendant
        // ------------------------------------------------------------------
        canvas.drawText(config.getForeground().getDate());
        canvas.newLine();
        // A null CNPJ, machine or attendant prints as "null" through String.format.
        canvas.drawText(String.format("CNPJ: %s", config.getForeground().getEnterpriseNumber()));
        canvas.newLine();
        canvas.drawText(String.format("MÁQUINA: %s", config.getForeground().getDevice()));
        canvas.newLine();
        canvas.drawText(String.format("FUNCIONÁRIO: %s", config.getForeground().getEmail()));
        canvas.newLine();
        canvas.addSpacing(5);
        canvas.drawSeparator();

        // ------------------------------------------------------------------
        // Supply value and justification
        // ------------------------------------------------------------------
        canvas.drawText("Valor:");
        canvas.drawTextRight(config.getForeground().getTotal(), canvas.getRightEdge());
        canvas.newLine();
        // A null reason prints as "Justificativa: null".
        canvas.drawText(String.format("Justificativa: %s", config.getForeground().getJustification()));
        canvas.newLine();
        // Trailing spacing ends the slip.
        canvas.addSpacing(10);
    }
}
