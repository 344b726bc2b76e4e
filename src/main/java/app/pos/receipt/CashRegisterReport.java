package app.pos.receipt;

import app.printing.DocumentRenderer;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;
import app.receipt.ReportItem;

/**
 * Fixed report: Cash register reconciliation.
 * Top section shows the opening cash block; below it the read-only
 * summary table (totals counted vs. typed, plus differences)
 * supplied by {@link PrintConfig#getLeadAlignment()}. No user
 * input — every line is read from the block's typed data model.
 */
public class CashRegisterReport implements DocumentRenderer
{
    /**
     * Every value comes from getLeadAlignment(). The opening block and identification lines match
     * CashOpeningSummary and CashOpeningSlip, so layout changes there should be mirrored here.
     */
    @Override
    public void render(ReceiptCanvas canvas, PrintConfig config)
    {
        // ------------------------------------------------------------------
        // Opening cash — the same block as CashOpeningSummary,
        // printed as the top section of the reconciliation report.
        // ------------------------------------------------------------------
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        canvas.drawText("ABRIR CAIXA");
        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // The opening date shares the title line. The style switches to regular between the bold title
        // and the value.
        canvas.drawTextRight(config.getLeadAlignment().getDate(), canvas.getRightEdge());
        canvas.newLine();
        canvas.addSpacing(5);
        canvas.drawSeparator();

        canvas.drawText(config.getLeadAlignment().getEnterpriseName());
        canvas.newLine();
        // These formatted lines are not null-checked; String.format prints a null field as "null".
        canvas.drawText(String.format("CNPJ: %s", config.getLeadAlignment().getEnterpriseNumber()));
        canvas.newLine();
        canvas.drawText(String.format("MÁQUINA: %s", config.getLeadAlignment().getDevice()));
        canvas.newLine();
        canvas.drawText(String.format("FUNCIONÁRIO: %s", config.getLeadAlignment().getEmail()));
        canvas.newLine();

        canvas.addSpacing(5);
        canvas.drawSeparator();

        // ------------------------------------------------------------------
        // Totals reconciliation — counted vs typed columns, from the block's
        // ReportItem line data
        // ------------------------------------------------------------------
        int xFim = canvas.getRightEdge();

        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        canvas.drawCenteredParagraph("TOTAIS EM CAIXA");
        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);

        // The counted (APURADOS) column ends 85 units left of the right edge, and the typed
        // (DIGITADOS) column ends at the edge. Both tables use these same two right edges.
        int xCol1 = xFim - 85;

        canvas.drawTextRight("APURADOS", xCol1);
        canvas.drawTextRight("DIGITADOS", canvas.getRightEdge());
        canvas.newLine();

        // First value goes under APURADOS and second under DIGITADOS; an empty item list leaves
        // only the column headers.
        for (ReportItem item : config.getLeadAlignment().getItems())
        {
            canvas.drawText(item.getLabel());
            canvas.drawTextRight(item.getFirstValue(), xCol1);
            canvas.drawTextRight(item.getSecondValue(), canvas.getRightEdge());
            canvas.newLine();
        }

        canvas.drawSeparator();

        // ------------------------------------------------------------------
        // Visão geral (overview rows) with counted/typed columns
        // ------------------------------------------------------------------
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        canvas.drawCenteredParagraph("VISÃO GERAL");
        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);

        canvas.drawTextRight("APURADOS", xCol1);
        canvas.drawTextRight("DIGITADOS", canvas.getRightEdge());
        canvas.newLine();

        canvas.drawText("Total caixa");
        canvas.drawTextRight(config.getLeadAlignment().getDueAmount(), xCol1);
        canvas.drawTextRight(config.getLeadAlignment().getPaidAmount(), canvas.getRightEdge());
        canvas.newLine();

        canvas.drawText("Total vendas");
        canvas.drawTextRight(config.getLeadAlignment().getExpectedCash(), xCol1);
        canvas.drawTextRight(config.getLeadAlignment().getChangeAmount(), canvas.getRightEdge());
        canvas.newLine();

        // Difference rows have a single value, aligned under the DIGITADOS column.
        canvas.drawText("Diferença caixa");
        canvas.drawTextRight(config.getLeadAlignment().getDifference(), canvas.getRightEdge());
        canvas.newLine();

        canvas.drawText("Diferença vendas");
        canvas.drawTextRight(config.getLeadAlignment().getChangeDifference(), canvas.getRightEdge());
        canvas.newLine();

        canvas.addSpacing(5);
        canvas.drawSeparator();

        // ------------------------------------------------------------------
        // Closing note / footer
        // ------------------------------------------------------------------
        canvas.drawText(config.getLeadAlignment().getStatus());
        canvas.newLine();
        canvas.addSpacing(10);
    }
}
