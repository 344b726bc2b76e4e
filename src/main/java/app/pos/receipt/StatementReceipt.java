/*
 * Lays out a non-fiscal checking statement on a ReceiptCanvas in a single pass, taking every value
 * from config.getPalette(). It shares the issuer header, item table, totals and payments layout
 * with the full fiscal receipt, including the always-printed change row. Optional notice and
 * cancellation lines come next, followed by date, number and series, the consumer block, and a
 * fixed non-fiscal notice. Optional additional-info and promotional texts close the output. No
 * access key, protocol or QR code is drawn. Font style is set before the draws it applies to, and
 * optional fields are skipped when null or empty.
 */
package app.pos.receipt;

import app.receipt.DeliveryInfo;
import app.receipt.NfeDocItem;
import app.receipt.NfePayment;
import app.printing.DocumentRenderer;
import app.printing.FiscalFormatter;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;

public class StatementReceipt implements DocumentRenderer {

    @Override
    public void render(ReceiptCanvas out, PrintConfig config) {

        // Right edge against which every right-aligned label and value is placed.
        int ancho = out.getRightEdge();

        // -------------------- EMISOR --------------------
        out.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
        // Corporate name in the title font, drawn without a null check.
        out.drawCenteredParagraph(config.getPalette().getIssuer().getCorporateName());
        out.addSpacing(3);

        out.setFontStyle(ReceiptCanvas.FontStyle.Font);

        if (config.getPalette().getIssuer().getTradeName() != null &&
                !config.getPalette().getIssuer().getTradeName().isEmpty()) {
            out.drawText(config.getPalette().getIssuer().getTradeName());
            out.newLine();
        }

        // A non-empty state registration gives the "IE" form. Otherwise the "IM" form is used,
        // with null replaced by an empty string.
        if (config.getPalette().getIssuer().getStateRegistration() != null &&
                !config.getPalette().getIssuer().getStateRegistration().isEmpty()) {
            out.drawText(String.format("CNPJ: %s IE: %s",
                    FiscalFormatter.formatCnpj(config.getPalette().getIssuer().getCnpj()),
                    config.getPalette().getIssuer().getStateRegistration()));
        } else {
            out.drawText(String.format("CNPJ: %s IM: %s",
                    FiscalFormatter.formatCnpj(config.getPalette().getIssuer().getCnpj()),
                    config.getPalette().getIssuer().getMunicipalRegistration() != null ? config.getPalette().getIssuer().getMunicipalRegistration() : ""));
        }
        out.newLine();

        // Address, number, district, city and state are formatted without checks, so a null prints
        // as "null".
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

        // -------------------- ITENS --------------------
        out.drawSeparator();

        out.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        out.drawText("Cód Descrição");
        // The offsets 130, 105 and 55 are cumulative widths from the right of the drawColumns call
        // (55, 55+50, 55+50+25), so changing a width means changing these as well.
        out.drawTextRight("Qtd", ancho - 130);
        out.drawTextRight("Un", ancho - 105);
        out.drawTextRight("Vl Un", ancho - 55);
        out.drawTextRight("Vl Tot", ancho);
        out.newLine();
        out.addSpacing(2);
        out.drawSeparator();

        out.setFontStyle(ReceiptCanvas.FontStyle.Font);
        for (NfeDocItem item : config.getPalette().getItems()) {
            // Widths 40, 115, 40, 25, 50 and 55 (total 325) map in order to code, description,
            // quantity, unit, unit price and total.
            out.drawColumns(
                    item.getCode(), item.getDescription(), item.getQuantity(),
                    item.getUnit(), item.getUnitPrice(), item.getTotal(),
                    40, 115, 40, 25, 50, 55
            );

            // Non-empty additional info for an item prints on its own row.
            if (item.getAdditionalInfo() != null && !item.getAdditionalInfo().isEmpty()) {
                out.drawText(item.getAdditionalInfo());
                out.newLine();
            }
        }

        out.drawSeparator();

        // -------------------- FOOTER --------------------
        out.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // Line height under Font plus 4, reused for every total and payment row. For example, 16
        // gives 20.
        int tamMax = out.getLineHeight() + 4;

        out.drawLabelValue("Qtde. total de itens", config.getPalette().getItemCount(), tamMax);
        out.drawLabelValue("Valor total R$", config.getPalette().getTotalValue(), tamMax);
        out.drawLabelValue("Desconto R$", config.getPalette().getDiscount(), tamMax);
        out.drawLabelValue("Acréscimo R$", config.getPalette().getSurcharge(), tamMax);

        out.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
        // Label on the left and amount due right-aligned at the edge on one row in the title font.
        out.drawText("Valor a Pagar R$");
        out.drawTextRight(config.getPalette().getAmountDue(), ancho);
        out.newLine();

        out.addSpacing(4);
        out.drawSeparator();

        // Formas de Pagamento
        out.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        out.drawText("FORMA PAGAMENTO");
        out.newLine();
        out.addSpacing(2);

        out.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // Each payment gets one label-value row, and the change row after the loop always prints.
        for (NfePayment item : config.getPalette().getPayments()) {
            out.drawLabelValue(item.getDescription(), item.getAmount(), tamMax);
        }
        out.drawLabelValue("Troco R$", config.getPalette().getChange(), tamMax);
        out.drawSeparator();

        // Mensagens Extras
        if (config.getPalette().getNotice() != null && !config.getPalette().getNotice().isEmpty()) {
            // The notice prints in Font, which is still active from the payment rows.
            out.drawCenteredParagraph(config.getPalette().getNotice());
            out.addSpacing(3);
        }

        // Cancelamento (Condicional Simples)
        if (config.getPalette().isCancelled()) {
            // The cancellation line switches to FontTitles. The font is reset to Font below,
            // before the document data.
            out.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
            out.drawCenteredParagraph("CANCELADO");
            out.addSpacing(3);
        }

        // -------------------- RODAPÉ: DADOS DO DOCUMENTO --------------------
        if ((config.getPalette().getNotice() != null && !config.getPalette().getNotice().isEmpty()) || config.getPalette().isCancelled()) {
            out.drawSeparator();
        }


        out.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // The quick message prints only when non-empty, followed by spacing.
        if (config.getPalette().getQuickMessage() != null && !config.getPalette().getQuickMessage().isEmpty()) {
            out.drawCenteredParagraph(config.getPalette().getQuickMessage());
            out.addSpacing(3);
        }

        // The date is printed as supplied. In the next row, a null number or series becomes an
        // empty string.
        out.drawCenteredParagraph(String.format("Emissão: %s", config.getPalette().getDate()));

        // Número e Série (Centralizados e Juntos)
        out.drawCenteredParagraph(String.format("Número: %s Série: %s",
                config.getPalette().getNumber() != null ? config.getPalette().getNumber() : "",
                config.getPalette().getSeries() != null ? config.getPalette().getSeries() : ""));

        out.drawSeparator();

        // -------------------- RODAPÉ: CONSUMIDOR --------------------
        out.setFontStyle(ReceiptCanvas.FontStyle.Font);

        // With delivery data present, a "CONSUMIDOR" heading is followed by name, document and
        // address rows, each only when non-empty. Without delivery data, the single "not
        // identified" line replaces them.
        if (config.getPalette().getDelivery() != null) {
            out.drawCenteredParagraph("CONSUMIDOR");

            DeliveryInfo delivery = config.getPalette().getDelivery();

            if (delivery.getName() != null && !delivery.getName().isEmpty()) {
                out.drawCenteredParagraph(delivery.getName());
            }

            // An 11-character document is formatted as a CPF. Any other length, for example 14, is
            // formatted as a CNPJ.
            if (delivery.getDocument() != null && !delivery.getDocument().isEmpty()) {
                // Lógica para escolher entre CPF (11) e CNPJ
                if (delivery.getDocument().length() == 11) {
                    out.drawCenteredParagraph(String.format("CPF: %s",
                            FiscalFormatter.formatCpf(delivery.getDocument())));
                } else {
                    out.drawCenteredParagraph(String.format("CNPJ: %s",
                            FiscalFormatter.formatCnpj(delivery.getDocument())));
                }
            }
            if (delivery.getAddress() != null && !delivery.getAddress().isEmpty()) {
                out.drawCenteredParagraph(delivery.getAddress());
            }
        } else {
            out.drawCenteredParagraph("CONSUMIDOR NÃO IDENTIFICADO");
        }

        out.addSpacing(5);

        // -------------------- RODAPÉ FINAL --------------------
        out.drawSeparator();

        // This fixed non-fiscal notice always prints, framed by the separator above it.
        out.drawCenteredParagraph("Extrato para conferência. Não é documento fiscal.");
        out.addSpacing(5);

        // Informação adicional (se houver)
        if (config.getPalette().getAdditionalInfo() != null && !config.getPalette().getAdditionalInfo().isEmpty()) {
            // Additional info brings its own separator and prints only when non-empty.
            out.drawSeparator();
            out.drawCenteredParagraph(config.getPalette().getAdditionalInfo());
            out.addSpacing(5);
        }

        // Promocional
        if (config.getPalette().getPromotionalMessage() != null && !config.getPalette().getPromotionalMessage().isEmpty()) {
            // The promotional text, with its own separator, is the final block when present.
            out.drawSeparator();
            out.drawCenteredParagraph(config.getPalette().getPromotionalMessage());
            out.addSpacing(5);
        }
    }
}
