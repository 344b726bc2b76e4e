/*
 * Prints a sale or order receipt from the palette data of PrintConfig in one pass of render. The
 * order is: issuer header, date and attendant, an optional closing heading, item table, totals,
 * then payments and change. After those come an optional notice, delivery block, driver line, and
 * finally either an image or a number. Each block sets the font style it needs, because the canvas
 * style carries over to later draws. The palette number is read in two places: near the top for
 * the FECHAMENTO heading and at the end as a fallback when there is no image. All amounts are
 * printed as supplied strings.
 */
package app.pos.receipt;

import app.receipt.NfeDocItem;
import app.receipt.NfePayment;
import app.receipt.DeliveryInfo;
import app.printing.DocumentRenderer;
import app.printing.FiscalFormatter;
import app.printing.PrintConfig;
import app.printing.ReceiptCanvas;

/**
 * Sale/Order receipt — renders a structured sale or order document.
 *
 * Renders the header, issuer data, items, totals, payments,
 * delivery info, and optional image.
 * Renders using {@link ReceiptCanvas} only.
 *
 * Sections:
 *   cabecalho/identificacao
 *   data/hora
 *   fechamento (conditional)
 *   itens completos do documento
 *   totais completos do documento
 *   forma de pagamento completa
 *   observacoes
 *   dados de entrega
 *   motorista
 *   imagem ou numero
 */
public class SaleOrderReceipt implements DocumentRenderer
{
    @Override
    public void render(ReceiptCanvas canvas, PrintConfig config)
    {
        // xFim is the right edge used for the HORA value, the item header offsets and the Valor a
        // Pagar amount.
        int xFim = canvas.getRightEdge();

        // ------------------------------------------------------------------
        // Cabecalho — trade name and issuer registrations come from the
        // issuer block
        // ------------------------------------------------------------------
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
        // The issuer's corporate name is centered in FontTitles and is drawn without a null check.
        canvas.drawCenteredParagraph(config.getPalette().getIssuer().getCorporateName());
        canvas.addSpacing(3);

        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
        String linhaCnpj;
        String ie = config.getPalette().getIssuer().getStateRegistration();
        String im = config.getPalette().getIssuer().getMunicipalRegistration();
        // The state registration takes priority over the municipal one. A non-empty IE "123" gives
        // "CNPJ: <formatted> IE: 123". An empty IE with a null IM gives "CNPJ: <formatted> IM: ",
        // because a null IM is replaced with an empty string.
        if (ie != null && !ie.isEmpty())
        {
            linhaCnpj = String.format("CNPJ: %s IE: %s",
                    FiscalFormatter.formatCnpj(config.getPalette().getIssuer().getCnpj()), ie);
        }
        else
        {
            linhaCnpj = String.format("CNPJ: %s IM: %s",
                    FiscalFormatter.formatCnpj(config.getPalette().getIssuer().getCnpj()),
                    im != null ? im : "");
        }
        canvas.drawText(linhaCnpj);
        canvas.newLine();

        String numero = config.getPalette().getIssuer().getNumber();
        // A null or empty street number is shown as "S/N", so the address line always has text
        // after its comma.
        String numeroFormatado = (numero == null || numero.isEmpty()) ? "S/N" : numero;

        canvas.drawText(String.format("End.: %s, %s",
                config.getPalette().getIssuer().getAddress(), numeroFormatado));
        canvas.newLine();
        canvas.drawText(String.format("Bairro: %s - %s",
                config.getPalette().getIssuer().getDistrict(), config.getPalette().getIssuer().getCity()));
        canvas.newLine();
        // The zip code is formatted through FiscalFormatter before the state is appended after the
        // dash.
        canvas.drawText(String.format("CEP: %s - %s",
                FiscalFormatter.formatZipCode(config.getPalette().getIssuer().getZipCode()), config.getPalette().getIssuer().getState()));
        canvas.newLine();

        canvas.addSpacing(5);
        canvas.drawSeparator();

        // ------------------------------------------------------------------
        // Data e hora
        // ------------------------------------------------------------------
        canvas.drawText(String.format("DATA: %s", config.getPalette().getDate()));
        canvas.drawTextRight(String.format("HORA: %s", config.getPalette().getTime()), xFim);
        canvas.newLine();

        // The attendant line is skipped when the attendant is null or empty. The date/time line
        // above it is always printed.
        if (config.getPalette().getAttendant() != null && !config.getPalette().getAttendant().isEmpty())
        {
            canvas.drawText(String.format("FUNCIONÁRIO: %s", config.getPalette().getAttendant()));
            canvas.newLine();
        }

        canvas.addSpacing(5);
        canvas.drawSeparator();

        // ------------------------------------------------------------------
        // Fechamento (conditional)
        // ------------------------------------------------------------------
        if (config.getPalette().getNumber() != null && !config.getPalette().getNumber().isEmpty())
        {
            // The FECHAMENTO heading appears only when the palette number is present, and the
            // style is restored to Font right after it. The same number can also appear at the end
            // of the receipt.
            canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
            canvas.drawCenteredParagraph(String.format("FECHAMENTO %s", config.getPalette().getNumber()));
            canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
            canvas.addSpacing(5);
            canvas.drawSeparator();
        }

        // ------------------------------------------------------------------
        // Cabecalho de colunas dos itens
        // ------------------------------------------------------------------
        int xTot  = xFim - 55;
        int xUn   = xFim - 105;
        int xQtd  = xFim - 130;

        // The headers are right-aligned at xQtd, xUn, xTot and xFim, which lie 130, 105, 55 and 0
        // back from the right edge. Vl Un is drawn at xTot. The item rows use the widths passed to
        // drawColumns rather than these positions.
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        canvas.drawText("Cód Descrição");
        canvas.drawTextRight("Qtd",    xQtd);
        canvas.drawTextRight("Un",     xUn);
        canvas.drawTextRight("Vl Un",  xTot);
        canvas.drawTextRight("Vl Tot", xFim);
        canvas.newLine();
        canvas.addSpacing(2);
        canvas.drawSeparator();

        // ------------------------------------------------------------------
        // Itens do documento
        // ------------------------------------------------------------------
        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);

        // Each item is drawn with the same six widths, 40, 115, 40, 25, 50 and 55, totalling 325.
        // An item with non-empty additional info adds a plain line under its row.
        for (NfeDocItem item : config.getPalette().getItems())
        {
            canvas.drawColumns(
                    item.getCode(),
                    item.getDescription(),
                    item.getQuantity(),
                    item.getUnit(),
                    item.getUnitPrice(),
                    item.getTotal(),
                    40, 115, 40, 25, 50, 55
            );

            if (item.getAdditionalInfo() != null && !item.getAdditionalInfo().isEmpty())
            {
                canvas.drawText(item.getAdditionalInfo());
                canvas.newLine();
            }
        }

        canvas.drawSeparator();

        // ------------------------------------------------------------------
        // Totais
        // ------------------------------------------------------------------
        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // The row height is the line height plus 4, so a line height of 20 gives 24. It is shared
        // by every total row, every payment row and the Troco row.
        int alturaLinha = canvas.getLineHeight() + 4;

        canvas.drawLabelValue("Qtde. total de itens", config.getPalette().getItemCount(), alturaLinha);
        canvas.drawLabelValue("Valor total R$", config.getPalette().getTotalValue(), alturaLinha);

        // The Pré-pago row appears only when a prepaid value is present. Desconto and Acréscimo
        // are printed unconditionally.
        if (config.getPalette().getPrepaidValue() != null && !config.getPalette().getPrepaidValue().isEmpty())
        {
            canvas.drawLabelValue("Pré-pago R$", config.getPalette().getPrepaidValue(), alturaLinha);
        }

        canvas.drawLabelValue("Desconto R$",    config.getPalette().getDiscount(),  alturaLinha);
        canvas.drawLabelValue("Acréscimo R$", config.getPalette().getSurcharge(), alturaLinha);

        // Unlike the other totals, both this label and its amount are drawn in FontTitles on the
        // same line.
        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
        canvas.drawText("Valor a Pagar R$");
        canvas.drawTextRight(config.getPalette().getAmountDue(), xFim);
        canvas.newLine();

        // ------------------------------------------------------------------
        // FORMA PAGAMENTO
        // ------------------------------------------------------------------
        canvas.addSpacing(4);
        canvas.drawSeparator();

        canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
        canvas.drawText("FORMA PAGAMENTO");
        canvas.newLine();
        canvas.addSpacing(2);

        canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
        // One row is drawn per payment, in list order. The Troco row follows the payments
        // unconditionally, whether or not the list is empty.
        for (NfePayment payment : config.getPalette().getPayments())
        {
            canvas.drawLabelValue(payment.getDescription(), payment.getAmount(), alturaLinha);
        }

        canvas.drawLabelValue("Troco R$", config.getPalette().getChange(), alturaLinha);
        canvas.drawSeparator();

        // ------------------------------------------------------------------
        // Observacoes
        // ------------------------------------------------------------------
        if (config.getPalette().getNotice() != null && !config.getPalette().getNotice().isEmpty())
        {
            // The notice is centered, and its closing separator is drawn only when a notice
            // exists.
            canvas.drawCenteredParagraph(config.getPalette().getNotice());
            canvas.drawSeparator();
        }

        // ------------------------------------------------------------------
        // Entrega (delivery block)
        // ------------------------------------------------------------------
        if (config.getPalette().getDelivery() != null)
        {
            // The ENTREGA heading prints whenever a delivery object exists, even if all of its
            // fields are empty. Each line below it is conditional on its own field.
            canvas.setFontStyle(ReceiptCanvas.FontStyle.FontBold);
            canvas.drawCenteredParagraph("ENTREGA");
            canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);

            DeliveryInfo delivery = config.getPalette().getDelivery();
            if (delivery.getName() != null && !delivery.getName().isEmpty())
            {
                canvas.drawCenteredParagraph(delivery.getName());
            }
            if (delivery.getAddress() != null && !delivery.getAddress().isEmpty())
            {
                // The address line is built up in steps: "End.: <address>", then ", <number>" when
                // a number exists, then " <complement>" when a complement exists. For example,
                // address A, number 10 and complement B give "End.: A, 10 B".
                String enderecoEntrega = String.format("End.: %s", delivery.getAddress());
                if (delivery.getNumber() != null && !delivery.getNumber().isEmpty())
                {
                    enderecoEntrega += String.format(", %s", delivery.getNumber());
                }
                if (delivery.getComplement() != null && !delivery.getComplement().isEmpty())
                {
                    enderecoEntrega += String.format(" %s", delivery.getComplement());
                }
                canvas.drawCenteredParagraph(enderecoEntrega);
            }
            if (delivery.getDistrict() != null && !delivery.getDistrict().isEmpty())
            {
                canvas.drawCenteredParagraph(String.format("Bairro: %s", delivery.getDistrict()));
            }
            if (delivery.getCity() != null && !delivery.getCity().isEmpty())
            {
                // The city line is built only when a city exists, so the state and zip code are
                // not printed without a city. City C with state S and a zip code gives "C/S -
                // <formatted zip>".
                String cidadeUf = delivery.getCity();
                if (delivery.getState() != null && !delivery.getState().isEmpty())
                {
                    cidadeUf += String.format("/%s", delivery.getState());
                }
                if (delivery.getZipCode() != null && !delivery.getZipCode().isEmpty())
                {
                    cidadeUf += String.format(" - %s", FiscalFormatter.formatZipCode(delivery.getZipCode()));
                }
                canvas.drawCenteredParagraph(cidadeUf);
            }
            if (delivery.getPhone() != null && !delivery.getPhone().isEmpty())
            {
                canvas.drawCenteredParagraph(String.format("Telefone: %s", delivery.getPhone()));
            }

            canvas.addSpacing(5);
            canvas.drawSeparator();
        }

        // ------------------------------------------------------------------
        // Motorista
        // ------------------------------------------------------------------
        if (config.getPalette().getDriver() != null && !config.getPalette().getDriver().isEmpty())
        {
            // The driver line, with its spacing and separator, is printed only when a driver name
            // is present.
            canvas.setFontStyle(ReceiptCanvas.FontStyle.Font);
            canvas.drawCenteredParagraph(String.format("Motorista: %s", config.getPalette().getDriver()));
            canvas.addSpacing(5);
            canvas.drawSeparator();
        }

        // ------------------------------------------------------------------
        // Imagem ou numero (conditional)
        // ------------------------------------------------------------------
        if (config.getPalette().getImage() != null && config.getPalette().getImage().length > 0)
        {
            // A non-empty image takes precedence: it is drawn and the NÚMERO line is skipped. The
            // number is printed here only when there is no image and the number is non-empty.
            canvas.drawImage(config.getPalette().getImage(), 150, 0);
        }
        else if (config.getPalette().getNumber() != null && !config.getPalette().getNumber().isEmpty())
        {
            canvas.setFontStyle(ReceiptCanvas.FontStyle.FontTitles);
            canvas.drawCenteredParagraph(String.format("NÚMERO: %s", config.getPalette().getNumber()));
            canvas.addSpacing(5);
        }
    }
}
