/*
 * Draws a DANFCE consumer receipt onto a ReceiptCanvas from the palette data in PrintConfig, top
 * to bottom in a single pass of render. Each block sets its own font style first, because a style
 * set on the canvas stays in force for every draw after it. Headers and values are placed using
 * the canvas's left margin and right edge. Many optional fields are checked for null and empty
 * before drawing, so absent data drops a line instead of printing an empty one. Totals, discounts
 * and taxes are printed as supplied strings and are never computed here.
 */
package app.pos.receipt;

import app.receipt.DeliveryInfo;
import app.receipt.NfeDocItem;
import app.receipt.NfePayment;
import app.printing.DocumentRenderer;
import app.printing.FiscalFormatter;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;

/**
 * NFC-e receipt renderer (Nota Fiscal de Consumidor Eletrônica).
 *
 * Prints the DANFCE layout:
 *   - Issuer header (CNPJ / company / address / DANFCE title),
 *   - Column headers (Cód / Descrição / Qtd / Un / Vl Un / Vl Tot),
 *   - Item rows,
 *   - Total block (qtd itens, valor total, desconto, frete, valor a pagar),
 *   - FORMA PAGAMENTO block,
 *   - Access key text, key and QR code, customer line,
 *   - NFC-e number/series, "Via empresa" and authorization lines,
 *   - Lei 12.741/2012 tributo total.
 *
 * All content is read from {@link PrintConfig}. Totals/tax are not
 * computed here — they are displayed as provided. Renders using
 * {@link ReceiptCanvas} only.
 */
public class NfceReceiptRenderer implements DocumentRenderer
{
    @Override
    public void render(ReceiptCanvas canvas, PrintConfig config)
    {
        // xCentro starts at the left margin and is later shifted right to place the Descrição
        // header. xFim is the right edge that every right-aligned value in this method lines up
        // against.
        int xCentro = canvas.getLeftMargin();
        int xFim    = canvas.getRightEdge();

        // ------------------------------------------------------------------
        // Emitente header — CNPJ, company and address come from the issuer
        // ------------------------------------------------------------------
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        // A null corporate name is replaced with an empty string, so the line reads "CNPJ:
        // <formatted cnpj> " rather than containing the text null. The CNPJ itself goes straight
        // to FiscalFormatter.formatCnpj with no check here.
        String cnpjRazao = String.format(
                "CNPJ: %s %s",
                FiscalFormatter.formatCnpj(config.getPalette().getIssuer().getCnpj()),
                config.getPalette().getIssuer().getCorporateName() != null
                        ? config.getPalette().getIssuer().getCorporateName() : ""
        );
        canvas.drawCenteredParagraph(cnpjRazao);

        // The address line is printed only when the issuer address is non-null and non-empty. A
        // missing address leaves no blank centered line between the CNPJ line and the DANFCE
        // title.
        if (config.getPalette().getIssuer().getAddress() != null
                && !config.getPalette().getIssuer().getAddress().isEmpty())
        {
            canvas.drawCenteredParagraph(config.getPalette().getIssuer().getAddress());
        }
        canvas.drawCenteredParagraph("Documento Auxiliar da Nota Fiscal de Consumidor Eletrônica");

        // ------------------------------------------------------------------
        // Cabeçalho de colunas do DANFCE
        // ------------------------------------------------------------------
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);

        canvas.drawText("Cód");
        // The 40 added here equals the code-column width passed first to drawColumns for each item
        // row, so the Descrição header is offset by that column's width.
        xCentro += 40;
        canvas.drawTextAt("Descrição", xCentro);
        // The remaining headers are right-aligned at fixed distances back from xFim: 130 for Qtd,
        // 105 for Un, 55 for Vl Un and 0 for Vl Tot. These offsets are set here independently of
        // the widths later passed to drawColumns for the rows.
        canvas.drawTextRight("Qtd", xFim - 130);
        canvas.drawTextRight("Un",  xFim - 105);
        canvas.drawTextRight("Vl Un", xFim - 55);
        canvas.drawTextRight("Vl Tot", xFim);
        canvas.newLine();
        canvas.addSpacing(2);

        // ------------------------------------------------------------------
        // Itens
        // ------------------------------------------------------------------
        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);

        // Each item becomes one drawColumns call with six values and six widths, which together
        // total 325. An item that has additional info gets a second, plain line under its row; an
        // item without it takes a single row. An empty item list leaves only the headers.
        for (NfeDocItem item : config.getPalette().getItems())
        {
            canvas.drawColumns(
                    item.getCode(),
                    item.getDescription(),
                    item.getQuantity(),
                    item.getUnit(),
                    item.getUnitPrice(),
                    item.getTotal(),
                    40,   // código
                    115,  // descrição
                    40,   // quantidade
                    25,   // unidade
                    50,   // vl unitário
                    55    // vl total
            );

            if (item.getAdditionalInfo() != null && !item.getAdditionalInfo().isEmpty())
            {
                canvas.drawText(item.getAdditionalInfo());
                canvas.newLine();
            }
        }

        // ------------------------------------------------------------------
        // Totais
        // ------------------------------------------------------------------
        canvas.addSpacing(4);
        // The style is set to Font again before the totals, so these rows do not depend on the
        // style left by the item loop.
        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);

        // The height is the canvas line height plus 2, so a line height of 20 gives 22. The same
        // value is passed to every drawLabelValue call, covering the four total rows and each
        // payment row, which gives them uniform spacing.
        int totalLineHeight = canvas.getLineHeight() + 2;

        canvas.drawLabelValue("Qtde. total de itens", config.getPalette().getItemCount(), totalLineHeight);
        canvas.drawLabelValue("Valor total R$", config.getPalette().getTotalValue(), totalLineHeight);
        canvas.drawLabelValue("Desconto R$", config.getPalette().getDiscount(), totalLineHeight);
        canvas.drawLabelValue("Frete R$", config.getPalette().getSurcharge(), totalLineHeight);

        // The label is drawn in bold, then the style switches to FontTitles before the amount is
        // right-aligned on the same line. The amount therefore prints larger than its label, and
        // newLine ends the combined line.
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        canvas.drawText("Valor a Pagar R$");
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
        canvas.drawTextRight(config.getPalette().getAmountDue(), xFim);
        canvas.newLine();

        // ------------------------------------------------------------------
        // FORMA PAGAMENTO
        // ------------------------------------------------------------------
        canvas.addSpacing(4);
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        canvas.drawText("FORMA PAGAMENTO");
        canvas.newLine();
        canvas.addSpacing(2);

        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // One label/value row is drawn per payment, in list order. An empty payment list leaves
        // only the FORMA PAGAMENTO heading.
        for (NfePayment payment : config.getPalette().getPayments())
        {
            canvas.drawLabelValue(payment.getDescription(), payment.getAmount(), totalLineHeight);
        }

        // ------------------------------------------------------------------
        // Chave de acesso + QR code
        // ------------------------------------------------------------------
        canvas.addSpacing(6);
        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // The prompt is drawn in Font, then FontMini is set for the consultation URL and the
        // access key. Each of those two lines is printed only when its value is non-empty. The key
        // is passed through FiscalFormatter.formatAccessKey before it is drawn.
        canvas.drawCenteredParagraph("Consulte pela Chave de Acesso em");
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontMini);
        if (config.getPalette().getConsultUrl() != null
                && !config.getPalette().getConsultUrl().isEmpty())
        {
            canvas.drawCenteredParagraph(config.getPalette().getConsultUrl());
        }
        if (config.getPalette().getAccessKey() != null
                && !config.getPalette().getAccessKey().isEmpty())
        {
            canvas.drawCenteredParagraph(
                    FiscalFormatter.formatAccessKey(config.getPalette().getAccessKey()));
        }

        // The 8-unit gap is added even when no QR code follows. The QR code itself is drawn only
        // when its content string is non-null and non-empty.
        canvas.addSpacing(8);
        if (config.getPalette().getQrCode() != null
                && !config.getPalette().getQrCode().isEmpty())
        {
            canvas.drawQrCode(config.getPalette().getQrCode(), 160);
        }

        // ------------------------------------------------------------------
        // Cliente identificado (delivery block)
        // ------------------------------------------------------------------
        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // The customer line comes from the delivery block. A document takes priority: the line is
        // name plus CPF or CNPJ, with " - address" appended when an address exists. With no
        // document, the line is the name plus an optional address. With neither document nor name,
        // the line stays empty.
        if (config.getPalette().getDelivery() != null)
        {
            DeliveryInfo delivery = config.getPalette().getDelivery();
            String linhaCliente;
            if (delivery.getDocument() != null && !delivery.getDocument().isEmpty())
            {
                String nome = delivery.getName() != null ? delivery.getName() : "";
                // Only a document of exactly 11 characters is formatted as a CPF. Any other
                // length, 14 or otherwise, goes through formatCnpj. A null name becomes an empty
                // string, so a nameless 11-character document yields " CPF: <formatted>".
                if (delivery.getDocument().length() == 11)
                {
                    linhaCliente = String.format("%s CPF: %s", nome,
                            FiscalFormatter.formatCpf(delivery.getDocument()));
                }
                else
                {
                    linhaCliente = String.format("%s CNPJ: %s", nome,
                            FiscalFormatter.formatCnpj(delivery.getDocument()));
                }
                if (delivery.getAddress() != null && !delivery.getAddress().isEmpty())
                {
                    linhaCliente += " - " + delivery.getAddress();
                }
            }
            else if (delivery.getName() != null && !delivery.getName().isEmpty())
            {
                linhaCliente = delivery.getName();
                if (delivery.getAddress() != null && !delivery.getAddress().isEmpty())
                {
                    linhaCliente += " - " + delivery.getAddress();
                }
            }
            else
            {
                linhaCliente = "";
            }
            // When a delivery exists but has neither document nor name, nothing is printed at all.
            // "CONSUMIDOR NÃO IDENTIFICADO" appears only in the branch where the delivery block
            // itself is null.
            if (!linhaCliente.isEmpty())
            {
                canvas.drawCenteredParagraph(linhaCliente);
            }
        }
        else
        {
            canvas.drawCenteredParagraph("CONSUMIDOR NÃO IDENTIFICADO");
        }

        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        // A null number or series is swapped for an empty string. With both missing, the bold line
        // still prints as "NFC-e nº  Série ".
        canvas.drawCenteredParagraph(String.format("NFC-e nº %s Série %s",
                config.getPalette().getNumber() != null ? config.getPalette().getNumber() : "",
                config.getPalette().getSeries() != null ? config.getPalette().getSeries() : ""));

        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // The issue date is formatted directly into the "Via empresa" line, with no null or empty
        // check of its own.
        canvas.drawCenteredParagraph(String.format("%s - Via empresa",
                config.getPalette().getDate()));

        // The protocol and the authorization date are checked separately, so either line can
        // appear without the other.
        if (config.getPalette().getAuthorizationProtocol() != null
                && !config.getPalette().getAuthorizationProtocol().isEmpty())
        {
            canvas.drawCenteredParagraph(String.format(
                    "Protocolo de autorização: %s", config.getPalette().getAuthorizationProtocol()));
        }
        if (config.getPalette().getAuthorizationDate() != null
                && !config.getPalette().getAuthorizationDate().isEmpty())
        {
            canvas.drawCenteredParagraph(String.format(
                    "Data de autorização: %s", config.getPalette().getAuthorizationDate()));
        }

        // ------------------------------------------------------------------
        // Tributos totais — Lei 12.741/2012
        // ------------------------------------------------------------------
        canvas.addSpacing(8);
        // The whole tax paragraph, including its trailing 4-unit gap, is printed only when a tax
        // total string is present. The doubled percent signs are String.format escapes, and each
        // one prints as a single literal % character.
        if (config.getPalette().getTaxTotal() != null && !config.getPalette().getTaxTotal().isEmpty())
        {
            canvas.setFontStyle(ReceiptCanvas.FontStyle.FontMini);
            canvas.drawCenteredParagraph(String.format(
                    "Tributos Totais Incidentes (Lei Federal 12.741/2012) - Total %s "
                            + "10%% Federal 40%% Estadual 30%% Municipal",
                    config.getPalette().getTaxTotal()));
            canvas.addSpacing(4);
        }
    }
}
