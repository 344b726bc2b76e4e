/*
 * Lays out a full consumer fiscal receipt on a ReceiptCanvas in a single top-to-bottom pass. The
 * order is: issuer header, document title, item table, totals and payments, status messages,
 * number and series, access key, consumer, QR code, then optional closing texts. Every value is
 * read from config.getPalette(), and the canvas is written strictly in call order, so moving a
 * block of calls moves it on paper. Font style is chosen with setFontStyle before the draws it
 * should apply to. Most optional fields are skipped when null or empty, while the issuer's address
 * lines are always printed.
 */
package app.pos.receipt;

import app.receipt.DeliveryInfo;
import app.receipt.NfeDocItem;
import app.receipt.NfePayment;
import app.printing.DocumentRenderer;
import app.printing.FiscalFormatter;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;

public class NfceFullReceipt implements DocumentRenderer {

    @Override
    public void render(ReceiptCanvas out, PrintConfig config) {

        // Right edge of the printable width. Every right-aligned header label and value below is
        // positioned relative to it, so all of them shift together on a different paper width.
        int ancho = out.getRightEdge();

        // -------------------- CABEÇALHO (EMITENTE) --------------------
        out.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
        // The corporate name is drawn without a null or empty check, unlike the trade name below.
        out.drawCenteredParagraph(config.getPalette().getIssuer().getCorporateName());
        out.addSpacing(3);

        out.setFontStyle(ReceiptCanvas.FontStyle.Font);

        // The trade name gets its own row only when it is non-null and non-empty.
        if (config.getPalette().getIssuer().getTradeName() != null && !config.getPalette().getIssuer().getTradeName().isEmpty()) {
            out.drawText(config.getPalette().getIssuer().getTradeName());
            out.newLine();
        }

        // A non-empty state registration selects the "IE" form. Otherwise the "IM" form is used,
        // and a null municipal registration becomes an empty string, so the row ends in "IM: ".
        if (config.getPalette().getIssuer().getStateRegistration() != null && !config.getPalette().getIssuer().getStateRegistration().isEmpty()) {
            out.drawText(String.format("CNPJ: %s IE: %s",
                    FiscalFormatter.formatCnpj(config.getPalette().getIssuer().getCnpj()),
                    config.getPalette().getIssuer().getStateRegistration()));
        } else {
            out.drawText(String.format("CNPJ: %s IM: %s",
                    FiscalFormatter.formatCnpj(config.getPalette().getIssuer().getCnpj()),
                    config.getPalette().getIssuer().getMunicipalRegistration() != null ? config.getPalette().getIssuer().getMunicipalRegistration() : ""));
        }
        // Rows built with drawText are closed with newLine before the next row starts.
        out.newLine();

        // These address fields are not checked, and String.format renders a null argument as the
        // text "null".
        out.drawText(String.format("End.: %s, %s",
                config.getPalette().getIssuer().getAddress(),
                config.getPalette().getIssuer().getNumber()));
        out.newLine();

        out.drawText(String.format("Bairro: %s - %s",
                config.getPalette().getIssuer().getDistrict(),
                config.getPalette().getIssuer().getCity()));
        out.newLine();

        out.drawText(String.format("CEP: %s - %s",
                FiscalFormatter.formatZipCode(config.getPalette().getIssuer().getZipCode()),
                config.getPalette().getIssuer().getState()));
        out.newLine();
        out.addSpacing(5);

        // -------------------- CABEÇALHO (TÍTULO NFC-e) --------------------
        out.drawSeparator();

        out.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        // The document title is centred in bold and framed by separators above and below.
        out.drawCenteredParagraph("DANFE NFC-e - Documento Auxiliar da Nota Fiscal de Consumidor Eletrônica");
        out.addSpacing(5);
        out.drawSeparator();

        // -------------------- ITENS --------------------
        out.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        // The header offsets match the rightmost column widths passed to drawColumns: 55 for Vl
        // Tot, 55+50=105 for Vl Un, and 105+25=130 for Un. Changing a width therefore also
        // requires changing these offsets, or the labels drift from their columns.
        out.drawText("Cód Descrição");
        out.drawTextRight("Qtd", ancho - 130);
        out.drawTextRight("Un", ancho - 105);
        out.drawTextRight("Vl Un", ancho - 55);
        out.drawTextRight("Vl Tot", ancho);
        out.newLine();
        out.addSpacing(2);
        out.drawSeparator();

        out.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // Each item becomes one drawColumns row with widths 40, 115, 40, 25, 50 and 55, totalling
        // 325. The widths are paired with code, description, quantity, unit, unit price and total
        // in that order.
        for (NfeDocItem row : config.getPalette().getItems()) {
            out.drawColumns(
                    row.getCode(), row.getDescription(), row.getQuantity(),
                    row.getUnit(), row.getUnitPrice(), row.getTotal(),
                    40, 115, 40, 25, 50, 55
            );

            // Item additional info, when present, goes on its own plain row under that item.
            if (row.getAdditionalInfo() != null && !row.getAdditionalInfo().isEmpty()) {
                out.drawText(row.getAdditionalInfo());
                out.newLine();
            }
        }

        out.drawSeparator();

        // -------------------- FOOTER (TOTAIS E PAGAMENTO) --------------------
        out.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // Computed once, after switching to Font, and reused for every label-value row in totals
        // and payments. For example, a line height of 20 gives 24.
        int tamMax = out.getLineHeight() + 4;

        out.drawLabelValue("Qtde. total de itens", config.getPalette().getItemCount(), tamMax);
        out.drawLabelValue("Valor total R$", config.getPalette().getTotalValue(), tamMax);
        out.drawLabelValue("Desconto R$", config.getPalette().getDiscount(), tamMax);
        out.drawLabelValue("Acréscimo R$", config.getPalette().getSurcharge(), tamMax);

        // The amount due label is drawn on the left and the value right-aligned at the edge on the
        // same row, both in the title font, before newLine ends the row.
        out.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
        out.drawText("Valor a Pagar R$");
        out.drawTextRight(config.getPalette().getAmountDue(), ancho);
        out.newLine();

        out.addSpacing(4);
        out.drawSeparator();

        out.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        out.drawText("FORMA PAGAMENTO");
        out.newLine();
        out.addSpacing(2);

        out.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // Each payment gets one label-value row. The change row after the loop is always printed,
        // even with no payments.
        for (NfePayment item : config.getPalette().getPayments()) {
            out.drawLabelValue(item.getDescription(), item.getAmount(), tamMax);
        }
        out.drawLabelValue("Troco R$", config.getPalette().getChange(), tamMax);
        out.drawSeparator();

        // -------------------- ÁREA DE MENSAGENS --------------------
        boolean haveMessage = false;

        // Mensagem do documento
        if (config.getPalette().getNotice() != null && !config.getPalette().getNotice().isEmpty()) {
            // Notice, cancellation and homologation are independent checks, so any combination can
            // print. haveMessage records whether at least one of them did.
            out.setFontStyle(ReceiptCanvas.FontStyle.Font);
            out.drawCenteredParagraph(config.getPalette().getNotice());
            haveMessage = true;
        }

        // Mensagem de Cancelamento
        if (config.getPalette().isCancelled()) {
            out.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
            out.drawCenteredParagraph("NFC-e CANCELADA");
            haveMessage = true;
        }

        // Mensagem de Homologação
        if (config.getPalette().isHomologation()) {
            out.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
            out.drawCenteredParagraph("EMITIDA EM AMBIENTE DE HOMOLOGAÇÃO – SEM VALOR FISCAL");
            haveMessage = true;
        }

        // Contingency prints its heading and a separator on its own. Otherwise a separator closes
        // the area only if haveMessage is set. For example, a receipt that is only cancelled gets
        // "NFC-e CANCELADA" plus one separator, while a receipt with no messages adds nothing
        // after the payment separator.
        if (config.getPalette().isContingency()) {
            out.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
            out.drawCenteredParagraph("EMITIDA EM CONTINGÊNCIA");
            out.drawSeparator();
        } else if (haveMessage) {
            out.drawSeparator();
        }

        // -------------------- SEÇÃO 1: IDENTIFICAÇÃO DA NFC-e (NÚMEROS LOGO APÓS MENSAGEM) --------------------
        out.setFontStyle(ReceiptCanvas.FontStyle.Font);

        // Quick Message (Frase rápida)
        if (config.getPalette().getQuickMessage() != null && !config.getPalette().getQuickMessage().isEmpty()) {
            // The font was reset to Font just above because the message area may leave FontTitles
            // in effect.
            out.drawCenteredParagraph(config.getPalette().getQuickMessage());
        }

        // The date is printed exactly as supplied. In the next row, a null number or series is
        // replaced by an empty string, so a missing series yields "Série: ".
        out.drawCenteredParagraph(String.format("Emissão: %s", config.getPalette().getDate()));

        // Número e Série
        out.drawCenteredParagraph(String.format("Número: %s Série: %s",
                config.getPalette().getNumber() != null ? config.getPalette().getNumber() : "",
                config.getPalette().getSeries() != null ? config.getPalette().getSeries() : ""));

        // Via do consumidor
        out.drawCenteredParagraph("Via Consumidor");

        out.drawSeparator();

        // -------------------- SEÇÃO 2: DADOS DE VALIDAÇÃO FISCAL --------------------

        out.setFontStyle(ReceiptCanvas.FontStyle.FontMini);
        // Consulta URL
        if (config.getPalette().getConsultUrl() != null && !config.getPalette().getConsultUrl().isEmpty()) {
            // This section uses FontMini. The consult URL line and its spacing appear only when
            // the URL is non-empty.
            out.drawCenteredParagraph(String.format("Consulte pela chave de acesso em %s:", config.getPalette().getConsultUrl()));
            out.addSpacing(3);
        }

        // The "CHAVE DE ACESSO" label is always printed, but the key itself is printed only when
        // non-empty, formatted by FiscalFormatter.
        out.drawCenteredParagraph("CHAVE DE ACESSO");
        if (config.getPalette().getAccessKey() != null && !config.getPalette().getAccessKey().isEmpty()) {
            out.drawCenteredParagraph(FiscalFormatter.formatAccessKey(config.getPalette().getAccessKey()));
        }

        out.addSpacing(5);
        out.drawSeparator();

        // -------------------- SEÇÃO 3: CONSUMIDOR --------------------
        out.setFontStyle(ReceiptCanvas.FontStyle.Font);

        // With delivery data present, each of name, document and address prints only if non-empty.
        // Without delivery data, a single "not identified" line replaces the whole block.
        if (config.getPalette().getDelivery() != null) {
            DeliveryInfo delivery = config.getPalette().getDelivery();
            out.drawCenteredParagraph("CONSUMIDOR");

            if (delivery.getName() != null && !delivery.getName().isEmpty()) {
                out.drawCenteredParagraph(delivery.getName());
            }
            if (delivery.getDocument() != null && !delivery.getDocument().isEmpty()) {
                // A document of exactly 11 characters is shown as a CPF. Any other length, such as
                // 14, goes to the CNPJ formatter.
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
            out.drawCenteredParagraph("CONSUMIDOR NÃO IDENTIFICADO");
        }

        out.addSpacing(5);
        out.drawSeparator();

        // -------------------- SEÇÃO 4: QR CODE E RODAPÉ --------------------

        // Título do QR Code
        out.drawCenteredParagraph("Consulta via leitor de QR Code");
        out.addSpacing(5);

        if (config.getPalette().getQrCode() != null && !config.getPalette().getQrCode().isEmpty()) {
            // The QR title above is always printed, but the code itself is drawn, with the
            // argument 200, only when the QR string is non-empty.
            out.drawQrCode(config.getPalette().getQrCode(), 200);
        }

        // Protocolo de Autorização (Texto Centralizado abaixo do QR Code)
        out.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // The authorization date is printed only when a protocol is also present, each on its own
        // centred row.
        if (config.getPalette().getAuthorizationProtocol() != null && !config.getPalette().getAuthorizationProtocol().isEmpty()) {
            out.drawCenteredParagraph("Protocolo de Autorização");
            out.drawCenteredParagraph(config.getPalette().getAuthorizationProtocol());

            if (config.getPalette().getAuthorizationDate() != null && !config.getPalette().getAuthorizationDate().isEmpty()) {
                out.drawCenteredParagraph(config.getPalette().getAuthorizationDate());
            }
        }

        // Info adicional
        if (config.getPalette().getAdditionalInfo() != null && !config.getPalette().getAdditionalInfo().isEmpty()) {
            // Each optional closing text brings its own leading separator, so no empty framed
            // section appears when the text is missing.
            out.drawSeparator();
            out.drawCenteredParagraph(config.getPalette().getAdditionalInfo());
            out.addSpacing(5);
        }

        // Promotional Message (Rodapé)
        if (config.getPalette().getPromotionalMessage() != null && !config.getPalette().getPromotionalMessage().isEmpty()) {
            // The promotional message is the last block drawn, and rendering ends after its
            // spacing.
            out.drawSeparator();
            out.drawCenteredParagraph(config.getPalette().getPromotionalMessage());
            out.addSpacing(5);
        }
    }
}
