package app.pos.receipt;

import app.receipt.ReportItem;
import app.printing.DocumentRenderer;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;

/**
 * Fixed report: Opening cash summary.
 * Shows the opening cash block and the typed cash totals — all
 * read from {@link PrintConfig#getLeadAlignment()}. The machine,
 * attendant, opening date and total lines are all supplied in
 * the block's data model; there is no user input.
 */
public class CashOpeningSummary implements DocumentRenderer
{
    /**
     * Same opening block as CashRegisterReport, followed by a totals table with only the typed
     * column.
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
        // Store identification, machine and attendant (read from the block's data)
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
        // Cash totals — single typed column from the block's ReportItem line
        // data, with the value right-aligned on the same line as its label
        // ------------------------------------------------------------------
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        canvas.drawCenteredParagraph("TOTAIS EM CAIXA");
        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // Only DIGITADOS is shown; each ReportItem's first value is not printed here, unlike in
        // CashRegisterReport.
        canvas.drawTextRight("DIGITADOS", canvas.getRightEdge());
        canvas.newLine();

        for (ReportItem item : config.getLeadAlignment().getItems())
        {
            canvas.drawText(item.getLabel());
            // Value is right-aligned on the label's line; the line break comes after both.
            canvas.drawTextRight(item.getSecondValue(), canvas.getRightEdge());
            canvas.newLine();
        }

        canvas.addSpacing(5);
        canvas.drawSeparator();
        canvas.drawText(config.getLeadAlignment().getStatus());
        canvas.newLine();
        // Trailing spacing after the footer ends the slip.
        canvas.addSpacing(10);
    }
}
