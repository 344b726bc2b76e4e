/*
 * Lays out a non-fiscal order slip on a ReceiptCanvas in a single top-to-bottom pass, using data
 * from config.getPalette(). It reuses the issuer header, item table and totals layout of the
 * fiscal receipts. It adds an order number heading, a date and time row, an attendant row and an
 * optional prepaid total. It omits access key, QR code and protocol, and instead prints a fixed
 * non-fiscal notice and, when present, a delivery address assembled from its parts. Font style is
 * set before the draws it applies to.
 */
package app.pos.receipt;

import app.receipt.DeliveryInfo;
import app.receipt.NfeDocItem;
import app.receipt.NfePayment;
import app.printing.DocumentRenderer;
import app.printing.FiscalFormatter;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;

public class OrderReceipt  implements DocumentRenderer {

    @Override
    public void render(ReceiptCanvas out, PrintConfig config) {

        // Right edge of the printable width, shared by the time value, the column labels and the
        // amount due.
        int ancho = out.getRightEdge();

        // -------------------- CABEÇALHO --------------------
        out.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
        // Printed without a null check, in the title font.
        out.drawCenteredParagraph(config.getPalette().getIssuer().getCorporateName());
        out.addSpacing(3);

        out.setFontStyle(ReceiptCanvas.FontStyle.Font);


        if (config.getPalette().getIssuer().getTradeName() != null && !config.getPalette().getIssuer().getTradeName().isEmpty()) {
            out.drawText(config.getPalette().getIssuer().getTradeName());
            out.newLine();
        }

        // The "IE" label is used when the state registration is non-empty. Otherwise "IM" is used,
        // with a null municipal registration printed as an empty string.
        if (config.getPalette().getIssuer().getStateRegistration() != null && !config.getPalette().getIssuer().getStateRegistration().isEmpty()) {
            out.drawText(String.format("CNPJ: %s IE: %s",
                    FiscalFormatter.formatCnpj(config.getPalette().getIssuer().getCnpj()),
                    config.getPalette().getIssuer().getStateRegistration()));
        } else {
            out.drawText(String.format("CNPJ: %s IM: %s",
                    FiscalFormatter.formatCnpj(config.getPalette().getIssuer().getCnpj()),
                    config.getPalette().getIssuer().getMunicipalRegistration() != null ? config.getPalette().getIssuer().getMunicipalRegistration() : ""));
        }
        out.newLine();

        // Issuer address fields are formatted unchecked, so a null appears as the text "null".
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

        // -------------------- TÍTULO --------------------
        out.drawSeparator();

        // The order number is printed as a bold centred heading only when non-empty.
        if (config.getPalette().getNumber() != null && !config.getPalette().getNumber().isEmpty()) {
            out.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
            out.drawCenteredParagraph(config.getPalette().getNumber());
            out.addSpacing(3);
        }



        out.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // Date on the left and time right-aligned on the same row, closed by one newLine.
        out.drawText(String.format("DATA: %s", config.getPalette().getDate()));
        out.drawTextRight(String.format("HORA: %s", config.getPalette().getTime()), ancho);
        out.newLine();

        // The attendant row appears only when an attendant is set.
        if (config.getPalette().getAttendant() != null && !config.getPalette().getAttendant().isEmpty()) {
            out.drawText(String.format("FUNCIONÁRIO: %s", config.getPalette().getAttendant()));
            out.newLine();
        }

        out.addSpacing(5);

        // -------------------- ITENS --------------------
        out.drawSeparator();

        int right = ancho;
        // The offsets equal the rightmost drawColumns widths summed from the edge: 55, 55+50=105,
        // 105+25=130. Keeping them in step with the widths keeps the labels over their columns.
        int rightQTD = ancho - 130;
        int rightVALT = ancho - 105;
        int rightVLUN = ancho - 55;

        out.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        out.drawText("Cód Descrição");
        out.drawTextRight("Qtd", rightQTD);
        out.drawTextRight("Un", rightVALT);
        out.drawTextRight("Vl Un", rightVLUN);
        out.drawTextRight("Vl Tot", right);
        out.newLine();
        out.addSpacing(2);
        out.drawSeparator();

        out.setFontStyle(ReceiptCanvas.FontStyle.Font);
        for (NfeDocItem row : config.getPalette().getItems()) {
            // Each item is one row whose column widths total 325.
            out.drawColumns(
                    row.getCode(), row.getDescription(), row.getQuantity(),
                    row.getUnit(), row.getUnitPrice(), row.getTotal(),
                    40, 115, 40, 25, 50, 55 // Ajuste esses valores se os números ficarem muito colados
            );

            // Additional item info, when non-empty, prints on its own row below the item.
            if (row.getAdditionalInfo() != null && !row.getAdditionalInfo().isEmpty()) {
                out.drawText(row.getAdditionalInfo());
                out.newLine();
            }
        }

        out.drawSeparator();

        // -------------------- FOOTER --------------------
        out.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // Line height plus 4, computed once with Font active. For example, 20 gives 24 for every
        // label-value row.
        int tamMax = out.getLineHeight() + 4;

        out.drawLabelValue("Qtde. total de itens", config.getPalette().getItemCount(), tamMax);
        out.drawLabelValue("Valor total R$", config.getPalette().getTotalValue(), tamMax);

        // The prepaid row sits between the total and the discount, and only when the value is
        // non-empty.
        if (config.getPalette().getPrepaidValue() != null && !config.getPalette().getPrepaidValue().isEmpty()) {
            out.drawLabelValue("Pré-pago R$", config.getPalette().getPrepaidValue(), tamMax);
        }

        out.drawLabelValue("Desconto R$", config.getPalette().getDiscount(), tamMax);
        out.drawLabelValue("Acréscimo R$", config.getPalette().getSurcharge(), tamMax);

        // The amount due label is drawn on the left and the value right-aligned on the same row,
        // both in the title font.
        out.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
        out.drawText("Valor a Pagar R$");
        out.drawTextRight(config.getPalette().getAmountDue(), ancho);
        out.newLine();

        out.addSpacing(4);
        out.drawSeparator();

        // Formas de Pagamento
        if (config.getPalette().getPayments() != null && config.getPalette().getPayments().size() > 0) {
            out.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
            out.drawText("FORMA PAGAMENTO");
            out.newLine();
            out.addSpacing(2);

            out.setFontStyle(ReceiptCanvas.FontStyle.Font);
            for (NfePayment item : config.getPalette().getPayments()) {
                out.drawLabelValue(item.getDescription(), item.getAmount(), tamMax);
            }
            out.drawSeparator();
        }

        // Mensagens do Emitente
        if (config.getPalette().getNotice() != null && !config.getPalette().getNotice().isEmpty()) {
            // The notice prints in whatever font the preceding section left active, followed by
            // its own separator.
            out.drawCenteredParagraph(config.getPalette().getNotice());
            out.drawSeparator();
        }

        // This notice and its separator always print, whatever data is present.
        out.drawCenteredParagraph("*** NÃO É DOCUMENTO FISCAL ***");
        out.drawSeparator();

        // -------------------- ENTREGA --------------------
        if (config.getPalette().getDelivery() != null) {
            // Delivery name is bold, and the remaining rows switch back to Font. Each row prints
            // only when its main field is non-empty.
            DeliveryInfo c = config.getPalette().getDelivery();
            out.setFontStyle(ReceiptCanvas.FontStyle.FontBold);

            if (c.getName() != null && !c.getName().isEmpty()) {
                out.drawCenteredParagraph(c.getName());
            }

            out.setFontStyle(ReceiptCanvas.FontStyle.Font);

            if (c.getAddress() != null && !c.getAddress().isEmpty()) {
                // Number and complement are appended only when the address itself is non-empty.
                // For example, "End.: Rua A, 12 Apto 3".
                String endereco = String.format("End.: %s", c.getAddress());

                if (c.getNumber() != null && !c.getNumber().isEmpty()) {
                    endereco = endereco + String.format(", %s", c.getNumber());
                }

                if (c.getComplement() != null && !c.getComplement().isEmpty()) {
                    endereco = endereco + String.format(" %s", c.getComplement());
                }

                out.drawCenteredParagraph(endereco);
            }

            if (c.getDistrict() != null && !c.getDistrict().isEmpty()) {
                out.drawCenteredParagraph(String.format("Bairro: %s", c.getDistrict()));
            }

            if (c.getCity() != null && !c.getCity().isEmpty()) {
                // State and ZIP are added only when a city is present. For example, "Cidade/SP -
                // <formatted ZIP>". Without a city, the whole row is dropped even if state or ZIP
                // are set.
                String cidadeUf = c.getCity();

                if (c.getState() != null && !c.getState().isEmpty()) {
                    cidadeUf = cidadeUf + String.format("/%s", c.getState());
                }

                if (c.getZipCode() != null && !c.getZipCode().isEmpty()) {
                    cidadeUf = cidadeUf + String.format(" - %s", FiscalFormatter.formatZipCode(c.getZipCode()));
                }

                out.drawCenteredParagraph(cidadeUf);
            }

            if (c.getPhone() != null && !c.getPhone().isEmpty()) {
                // The phone is printed as supplied, without formatting.
                out.drawCenteredParagraph(String.format("Telefone: %s", c.getPhone()));
            }
        }

        // Leaves extra space after the last block before render returns.
        out.addSpacing(10);
    }

}
