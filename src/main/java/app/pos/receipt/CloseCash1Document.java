/*
 * Draws the full cash-closing report onto a receipt canvas in a fixed order of blocks. render
 * reads one ClosingReport and calls each static block in turn. Each block except status ends with
 * a separator. Titles switch to bold and back to the normal font afterwards. The package-private
 * blocks keep no state, so other layouts can call them in any order.
 */
package app.pos.receipt;

import app.printing.DocumentRenderer;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;
import app.receipt.ClosingReport;
import app.receipt.PrintLine;
import app.receipt.ReportItem;
import app.receipt.ReportProduct;

/**
 * Cash closing report, full layout: identification, totals per payment method (computed and
 * typed), differences per method, supplies and withdrawals, products sold, overview and status,
 * all from {@link PrintConfig#getAlignment()}. The blocks are shared with the other CloseCash
 * layouts.
 */
public class CloseCash1Document implements DocumentRenderer
{
    @Override
    public void render(ReceiptCanvas canvas, PrintConfig config)
    {
        ClosingReport report = config.getAlignment();
        header(canvas, report);
        totals(canvas, report);
        // These two blocks drop out of the printout when their lists are empty. The other blocks
        // print even when they have no items or products.
        lines(canvas, "DIFERENÇAS", report.getSummary());
        lines(canvas, "SUPRIMENTOS E RETIRADAS", report.getMovements());
        products(canvas, report);
        overview(canvas, report);
        status(canvas, report);
    }

    static void header(ReceiptCanvas canvas, ClosingReport report)
    {
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        canvas.drawText("FECHAR CAIXA");
        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // The date is right-aligned on the same line as the bold title, and newLine then ends that
        // line.
        canvas.drawTextRight(report.getDate(), canvas.getRightEdge());
        canvas.newLine();
        canvas.addSpacing(5);
        canvas.drawSeparator();
        canvas.drawText(report.getEnterpriseName());
        canvas.newLine();
        canvas.drawText(String.format("CNPJ: %s", report.getEnterpriseNumber()));
        canvas.newLine();
        canvas.drawText(String.format("MÁQUINA: %s", report.getDevice()));
        canvas.newLine();
        canvas.drawText(String.format("FUNCIONÁRIO: %s", report.getEmail()));
        canvas.newLine();
        canvas.addSpacing(5);
        canvas.drawSeparator();
    }

    /**
     * One row per payment method: the computed value under APURADOS, the typed one under
     * DIGITADOS.
     */
    static void totals(ReceiptCanvas canvas, ClosingReport report)
    {
        // The APURADOS column is right-aligned 85 units left of the right edge, leaving that width
        // for DIGITADOS. overview uses the same offset, so the two tables line up.
        int xCol1 = canvas.getRightEdge() - 85;
        title(canvas, "TOTAIS EM CAIXA");
        canvas.drawTextRight("APURADOS", xCol1);
        canvas.drawTextRight("DIGITADOS", canvas.getRightEdge());
        canvas.newLine();
        for (ReportItem item : report.getItems())
        {
            canvas.drawText(item.getLabel());
            canvas.drawTextRight(item.getFirstValue(), xCol1);
            canvas.drawTextRight(item.getSecondValue(), canvas.getRightEdge());
            canvas.newLine();
        }
        canvas.drawSeparator();
    }

    /**
     * A titled list of label and value rows; nothing when the list is empty.
     */
    static void lines(ReceiptCanvas canvas, String title, Iterable<PrintLine> lines)
    {
        // A separate iterator checks for emptiness, so an empty list prints no title and no
        // separator. The list is then iterated again, so it must allow more than one pass.
        if (!lines.iterator().hasNext())
        {
            return;
        }
        title(canvas, title);
        for (PrintLine line : lines)
        {
            canvas.drawLabelValue(line.getLabel(), line.getValue(), canvas.getLineHeight());
        }
        canvas.drawSeparator();
    }

    static void products(ReceiptCanvas canvas, ClosingReport report)
    {
        title(canvas, "PRODUTOS VENDIDOS");
        for (ReportProduct product : report.getProducts())
        {
            // Six columns with fixed sizes 40, 115, 40, 25, 50 and 55, which add up to 325. The
            // fourth column is always empty, leaving a gap between the quantity and the unit
            // price.
            canvas.drawColumns(product.getCode(), product.getDescription(), product.getQuantity(), "",
                    product.getUnitPrice(), product.getTotal(), 40, 115, 40, 25, 50, 55);
        }
        canvas.drawLabelValue("Total vendido", report.getTotalSales(), canvas.getLineHeight());
        canvas.drawLabelValue("Itens vendidos", report.getItemCount(), canvas.getLineHeight());
        canvas.drawLabelValue("Vendas", report.getAttempts(), canvas.getLineHeight());
        canvas.drawSeparator();
    }

    /**
     * The pairs and differences of CashRegisterReport's overview.
     */
    static void overview(ReceiptCanvas canvas, ClosingReport report)
    {
        int xCol1 = canvas.getRightEdge() - 85;
        title(canvas, "VISÃO GERAL");
        canvas.drawTextRight("APURADOS", xCol1);
        canvas.drawTextRight("DIGITADOS", canvas.getRightEdge());
        canvas.newLine();
        // Due and paid amounts share a row, and so do expected cash and change amount, under the
        // same two columns that totals uses.
        canvas.drawText("Total caixa");
        canvas.drawTextRight(report.getDueAmount(), xCol1);
        canvas.drawTextRight(report.getPaidAmount(), canvas.getRightEdge());
        canvas.newLine();
        canvas.drawText("Total vendas");
        canvas.drawTextRight(report.getExpectedCash(), xCol1);
        canvas.drawTextRight(report.getChangeAmount(), canvas.getRightEdge());
        canvas.newLine();
        canvas.drawLabelValue("Diferença caixa", report.getDifference(), canvas.getLineHeight());
        canvas.drawLabelValue("Diferença vendas", report.getChangeDifference(), canvas.getLineHeight());
        canvas.addSpacing(5);
        canvas.drawSeparator();
    }

    /**
     * The status may hold two messages on separate lines.
     */
    static void status(ReceiptCanvas canvas, ClosingReport report)
    {
        // The 10 units of spacing after it end the report, and no separator follows.
        canvas.drawParagraph(report.getStatus());
        canvas.addSpacing(10);
    }

    private static void title(ReceiptCanvas canvas, String title)
    {
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        // Titles are centred and may wrap. The font is then reset so that the caller's next text
        // is not bold.
        canvas.drawCenteredParagraph(title);
        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
    }
}
