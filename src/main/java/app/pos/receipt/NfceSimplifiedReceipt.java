/*
 * Lays out a compact consumer fiscal receipt on a ReceiptCanvas in a single pass, drawing directly
 * from config.getPalette(). The issuer header is centred and limited to name, registration and one
 * address line. The item table and totals follow the same layout as the full receipt, but without
 * a change row or status messages. Access key, consumer, number, protocol and QR code come next,
 * in that order, followed by optional promotional and tax-total texts. Each block sets its font
 * before drawing, and optional fields are skipped when null or empty.
 */
package app.pos.receipt;

import app.receipt.DeliveryInfo;
import app.receipt.NfeDocItem;
import app.receipt.NfePayment;
import app.printing.DocumentRenderer;
import app.printing.FiscalFormatter;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;

public class NfceSimplifiedReceipt implements DocumentRenderer {

    @Override
    public void render(ReceiptCanvas out, PrintConfig config) {

        // Right edge used for every right-aligned header label and value below.
        int ancho = out.getRightEdge();

        // -------------------- EMITENTE --------------------
        out.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
        out.drawCenteredParagraph(config.getPalette().getIssuer().getCorporateName());
        out.addSpacing(3);

        out.setFontStyle(ReceiptCanvas.FontStyle.Font);

        // CNPJ e IE/IM
        if (config.getPalette().getIssuer().getStateRegistration() != null && !config.getPalette().getIssuer().getStateRegistration().isEmpty()) {
            // A non-empty state registration picks the "IE" label. Otherwise "IM" is used, with a
            // null municipal registration shown as an empty string.
            out.drawCenteredParagraph(String.format("CNPJ: %s IE: %s",
                    FiscalFormatter.formatCnpj(config.getPalette().getIssuer().getCnpj()),
                    config.getPalette().getIssuer().getStateRegistration()));
        } else {
            out.drawCenteredParagraph(String.format("CNPJ: %s IM: %s",
                    FiscalFormatter.formatCnpj(config.getPalette().getIssuer().getCnpj()),
                    config.getPalette().getIssuer().getMunicipalRegistration() != null ? config.getPalette().getIssuer().getMunicipalRegistration() : ""));
        }

        // Only the issuer's address field is shown, and only when non-empty. Number, district,
        // city and ZIP are not printed in this layout.
        if (config.getPalette().getIssuer().getAddress() != null && !config.getPalette().getIssuer().getAddress().isEmpty()) {
            out.drawCenteredParagraph(config.getPalette().getIssuer().getAddress());
        }

        out.addSpacing(5);

        // -------------------- TÍTULOS NFC-e --------------------
        out.drawSeparator();
        out.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        // The title is split over two centred bold rows, followed by a plain-font notice row.
        out.drawCenteredParagraph("DANFE NFC-e - Documento Auxiliar");
        out.drawCenteredParagraph("da Nota Fiscal Eletrônica para Consumidor Final");
        out.setFontStyle(ReceiptCanvas.FontStyle.Font);
        out.drawCenteredParagraph("Não permite aproveitamento de crédito de ICMS");

        out.addSpacing(5);

        // -------------------- ITENS --------------------
        out.drawSeparator();

        // Cabeçalho da Tabela
        out.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        out.drawText("CÓD DESCRIÇÃO");
        // The offsets 130, 105 and 55 are the cumulative rightmost drawColumns widths (55, 55+50,
        // 55+50+25), so these labels stay aligned with their columns only while both are changed
        // together.
        out.drawTextRight("QTD", ancho - 130);
        out.drawTextRight("UN", ancho - 105);
        out.drawTextRight("VLUN", ancho - 55);
        out.drawTextRight("VLTOT", ancho);
        out.newLine();
        out.addSpacing(2);
        out.drawSeparator();

        out.setFontStyle(ReceiptCanvas.FontStyle.Font);

        // Iteração dos Itens
        for (NfeDocItem row : config.getPalette().getItems()) {

            // One row per item, with widths 40, 115, 40, 25, 50 and 55 summing to 325.
            out.drawColumns(
                    row.getCode(), row.getDescription(), row.getQuantity(),
                    row.getUnit(), row.getUnitPrice(), row.getTotal(),
                    40, 115, 40, 25, 50, 55
            );

            // Informações adicionais do item
            if (row.getAdditionalInfo() != null && !row.getAdditionalInfo().isEmpty()) {
                // Additional item info, when non-empty, is printed on its own row below the item.
                out.drawText(row.getAdditionalInfo());
                out.newLine();
            }
        }

        out.drawSeparator();

        // -------------------- FOOTER - TOTAIS --------------------
        out.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // Taken from the Font line height plus 4 and shared by all total and payment rows. For
        // example, 18 gives 22.
        int tamMax = out.getLineHeight() + 4;

        out.drawLabelValue("QTDE TOTAL DE ITENS", config.getPalette().getItemCount(), tamMax);
        out.drawLabelValue("VALOR DOS PRODUTOS", config.getPalette().getTotalValue(), tamMax);
        out.drawLabelValue("DESCONTO", config.getPalette().getDiscount(), tamMax);
        out.drawLabelValue("OUTRAS DESPESAS", config.getPalette().getSurcharge(), tamMax);

        // The label is drawn in bold, and the font then switches to titles before the value is
        // drawn right-aligned on the same row. The value therefore uses the larger style while the
        // label does not.
        out.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        out.drawText("VALOR TOTAL R$");
        out.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
        out.drawTextRight(config.getPalette().getAmountDue(), ancho);

        out.newLine();
        out.addSpacing(4);
        out.drawSeparator();

        out.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        out.drawText("FORMAS DE PAGAMENTO");
        out.newLine();
        out.addSpacing(2);

        out.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // Each payment gets one label-value row. Unlike the full layout, no change row follows.
        for (NfePayment item : config.getPalette().getPayments()) {
            out.drawLabelValue(item.getDescription(), item.getAmount(), tamMax);
        }

        out.drawSeparator();

        // -------------------- IDENTIFICAÇÃO E CONSULTA --------------------

        out.setFontStyle(ReceiptCanvas.FontStyle.FontMini);

        // The consult URL and its spacing are printed in FontMini only when non-empty.
        if (config.getPalette().getConsultUrl() != null && !config.getPalette().getConsultUrl().isEmpty()) {
            out.drawCenteredParagraph(String.format("Consulta pela chave de acesso em %s", config.getPalette().getConsultUrl()));
            out.addSpacing(3);
        }

        // The access key heading always prints, while the formatted key appears only when present.
        out.drawCenteredParagraph("CHAVE DE ACESSO");
        if (config.getPalette().getAccessKey() != null && !config.getPalette().getAccessKey().isEmpty()) {
            out.drawCenteredParagraph(FiscalFormatter.formatAccessKey(config.getPalette().getAccessKey()));
        }

        out.addSpacing(5);
        out.drawSeparator();

        // -------------------- CONSUMIDOR --------------------
        out.setFontStyle(ReceiptCanvas.FontStyle.Font);

        // With delivery data present, the name is prefixed "NOME: ", and the document is shown as
        // a CPF when it has 11 characters or as a CNPJ otherwise. For example, a 14-character
        // document is formatted as a CNPJ.
        if (config.getPalette().getDelivery() != null) {
            DeliveryInfo delivery = config.getPalette().getDelivery();
            out.drawCenteredParagraph("CONSUMIDOR");

            if (delivery.getName() != null && !delivery.getName().isEmpty()) {
                out.drawCenteredParagraph(String.format("NOME: %s", delivery.getName()));
            }

            if (delivery.getDocument() != null && !delivery.getDocument().isEmpty()) {
                if (delivery.getDocument().length() == 11) {
                    out.drawCenteredParagraph(String.format("CPF: %s", FiscalFormatter.formatCpf(delivery.getDocument())));
                } else {
                    out.drawCenteredParagraph(String.format("CNPJ: %s", FiscalFormatter.formatCnpj(delivery.getDocument())));
                }
            }

            if (delivery.getAddress() != null && !delivery.getAddress().isEmpty()) {
                out.drawCenteredParagraph(delivery.getAddress());
            }
        } else {
            // Printed in place of the whole consumer block when there is no delivery data.
            out.drawCenteredParagraph("CONSUMIDOR NÃO IDENTIFICADO");
        }

        out.addSpacing(5);
        out.drawSeparator();

        // -------------------- NÚMEROS E PROTOCOLO (BLOCO FINAL) --------------------
        out.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        // Number and series are printed bold, with null values replaced by empty strings.
        out.drawCenteredParagraph(String.format("Nº %s Série %s",
                config.getPalette().getNumber() != null ? config.getPalette().getNumber() : "",
                config.getPalette().getSeries() != null ? config.getPalette().getSeries() : ""));

        out.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // The date and the consumer-copy marker share one row, for example "<date> - Via
        // Consumidor".
        out.drawCenteredParagraph(String.format("%s - Via Consumidor", config.getPalette().getDate()));

        // Protocol and authorization date are joined with a space on a single row. The date is
        // appended only when non-empty, and nothing prints without a protocol.
        if (config.getPalette().getAuthorizationProtocol() != null && !config.getPalette().getAuthorizationProtocol().isEmpty()) {
            out.drawCenteredParagraph("PROTOCOLO DE AUTORIZAÇÃO");
            String protocolo = config.getPalette().getAuthorizationProtocol();
            if (config.getPalette().getAuthorizationDate() != null && !config.getPalette().getAuthorizationDate().isEmpty()) {
                protocolo += " " + config.getPalette().getAuthorizationDate();
            }
            out.drawCenteredParagraph(protocolo);
        }

        out.addSpacing(5);
        out.drawSeparator();

        // -------------------- QR CODE --------------------
        out.drawCenteredParagraph("Consulta via leitor de QR Code");
        out.addSpacing(5);

        if (config.getPalette().getQrCode() != null && !config.getPalette().getQrCode().isEmpty()) {
            // The QR code is drawn with the argument 200 only when its string is non-empty. The
            // title above always prints.
            out.drawQrCode(config.getPalette().getQrCode(), 200);
        }

        // -------------------- MENSAGENS PROMOCIONAIS --------------------
        if (config.getPalette().getPromotionalMessage() != null && !config.getPalette().getPromotionalMessage().isEmpty()) {
            // The promotional text switches to FontMini, which then stays in effect for the tax
            // line.
            out.setFontStyle(ReceiptCanvas.FontStyle.FontMini);
            out.drawCenteredParagraph(config.getPalette().getPromotionalMessage());
            out.addSpacing(5);
        }

        // -------------------- TRIBUTOS --------------------
        if (config.getPalette().getTaxTotal() != null && !config.getPalette().getTaxTotal().isEmpty()) {
            out.setFontStyle(ReceiptCanvas.FontStyle.FontMini);
            // The tax total is inserted as supplied and printed only when non-empty, as the last
            // block drawn.
            out.drawCenteredParagraph(String.format("Inf. dos Tributos Totais Incidentes (Lei Federal 12.741/2012): %s", config.getPalette().getTaxTotal()));
            out.addSpacing(4);
        }
    }
}
