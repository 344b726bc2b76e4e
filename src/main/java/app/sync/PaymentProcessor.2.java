package app.sync;

import android.content.ContentValues;
import android.content.Context;
import app.printing.DocumentType;
import app.printing.PrintConfig;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import app.receipt.DocumentPrintData;
import app.receipt.NfeDocItem;
import app.receipt.NfePayment;
import app.receipt.ReceiptHeader;

/**
 * Builds printable data for purchase and sale orders, loads a stored POS sale with its child rows,
 * aligns related product values, and sends configuration to the PinPad.
 */
public class PaymentProcessor {
    Context context;
    // ---- Dados do fórmulário de pagamento ----
    private int payment = 0;
    private Sale currentSale;
    // ---- Status do pagamento ----
    private boolean printEnabled = true;
    private List<PrintConfig> printJobs = null;

    // ---- Banco de dados ----
    private DatabaseHelper database;



    // ════════════════════════════════════════════════════════════════
    // IMPRESSÃO DE PEDIDO DE COMPRA
    // ════════════════════════════════════════════════════════════════

    private PrintConfig printPurchaseOrder(Invoice invoice, Order order,
                                            int margin, int height, int width, int density) {
        // Returns null when there is no order or no printer available. Callers must handle a null
        // config.
        if (order == null || !isPrinterAvailable()) return null;

        // Null values are printed unless the XML setting reads exactly "1".
        boolean printNulls = !XmlValueReader.selectValue(context, "XML/DONTPRINTNULLVALUES",
                invoice.getDigest()).equals("1");
        ArrayList<Organization> organizations = PosSession.getInstance(context).getOrganizations();
        // Formatters are local to the call. SimpleDateFormat must not be shared across threads
        // without synchronization.
        DateFormat dtFmt   = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat TimeFmt = new SimpleDateFormat("HH:mm:ss");
        DocumentPrintData data = new DocumentPrintData();
        ReceiptHeader header = buildSaleInfo(invoice);
        // The emission type is shown as a header note only when it is non-empty.
        if (invoice.getEmissionType() != null && !invoice.getEmissionType().isEmpty())
            header.setPhone(invoice.getEmissionType());
        data.setIssuer(header);
        data.setTitle("PEDIDO DE COMPRA");
        data.setDate(dtFmt.format(order.getDate()));
        data.setTime(TimeFmt.format(order.getDate()));

        String phone = extractProductCode(organizations, order.getSupplier());

        data.setNotice(String.format("Pedido: %s\nFornecedor: %s\nContato: %s",
                order.getCode(), order.getSupplierDescription(), phone));

        int totalItems = 0;
        double totalPrice = 0;
        for (OrderProduct product : order.getItems()) {
            totalPrice += product.getTotalPrice();
            // Quantities below 1, such as fractional or zero ones, count as one item each. Larger
            // ones are added through an int compound assignment, so the sum is truncated at each
            // step: 0.5, 2.5 and 3 give 1, then (int)(1 + 2.5) = 3, then 6.
            if (product.getQuantity() < 1) totalItems++;
            else totalItems += product.getQuantity();
            // The line is counted in the totals before this skip. Zero-priced lines hidden by the
            // setting still add to the printed quantity and subtotal.
            if (product.getTotalPrice() == 0 && !printNulls) continue;
            // Quantities use invoice.getItemCount() as the formatting argument, while prices and
            // totals use invoice.getQuantity().
            data.getItems().add(new NfeDocItem("", TextNormalizer.removeAccents(product.getDescription()),
                    NumberFormatter.formatDecimal(product.getQuantity(), invoice.getItemCount()) + " x",
                    "", NumberFormatter.formatDecimal(product.getUnitPrice(), invoice.getQuantity()),
                    NumberFormatter.formatDecimal(product.getTotalPrice(), invoice.getQuantity()), null));
        }

        data.setItemCount(NumberFormatter.formatDecimal(totalItems, invoice.getItemCount()));
        data.setTotalValue(NumberFormatter.formatDecimal(totalPrice, invoice.getQuantity()));
        // The printed total is the order's paid amount, not the summed subtotal, so the two can
        // differ.
        data.setAmountDue(NumberFormatter.formatDecimal(order.getPaid(), invoice.getQuantity()));

        // If no branch id matches the order's payment, the payment name stays empty. A payment
        // entry is still added.
        String paymentName = "";
        for (PaymentMethod item : PosSession.getInstance(context).getBranches()) {
            if (order.getPayment() == item.getId()) {
                paymentName = item.getName();
                break;
            }
        }
        data.getPayments().add(new NfePayment(paymentName, ""));

        // Margin, height, width and density are passed through unchanged to the print config.
        PrintConfig config = new PrintConfig();
        config.setMargin(margin);
        config.setHeight(height);
        config.setWidth(width);
        config.setDensity(density);
        config.setSource(DocumentType.Document);
        config.setPalette(data);
        return config;
    }

    // ════════════════════════════════════════════════════════════════
    // Carregamento de uma venda do PDV
    // ════════════════════════════════════════════════════════════════

    private Sale loadPos(int idPos) {
        Sale sale = null;
        // Ids of zero or below return null without touching the database.
        if (idPos <= 0) return null;
        try {
            // The id is formatted with %d, so the WHERE clause contains only digits.
            ContentValues vPos = database.queryFirstRow("POS", String.format("WHERE %s = %d", "IdPos", idPos));
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // A missing POS row leaves sale null, and null is returned.
            if (vPos != null) {
                // ContentValues returns null for a missing column. Unboxing that null into an int
                // throws, which also makes the load return null.
                int series = vPos.getAsInteger("Series");
                String code = vPos.getAsString("Code");
                String client = vPos.getAsString("Client");
                String clientDescription = vPos.getAsString("ClientDescription");
                String taxNumber = vPos.getAsString("TaxNumber");
                Date date = null;
                // Date columns hold text in dd/MM/yyyy HH:mm:ss. Null or "0" means no date. Any
                // other format throws ParseException, and the whole load then returns null.
                if (vPos.getAsString("Date") != null && !vPos.getAsString("Date").equals("0"))
                    date = df.parse(vPos.getAsString("Date"));
                String address = vPos.getAsString("Address");
                String neighborhood = vPos.getAsString("Neighborhood");
                String city = vPos.getAsString("City");
                String zipCode = vPos.getAsString("ZipCode");
                String state = vPos.getAsString("State");
                String doorNumber = vPos.getAsString("DoorNumber");
                String addressComplement = vPos.getAsString("Complement");
                long ibgeCode = vPos.getAsLong("CityCode");
                int payment = vPos.getAsInteger("Payment");
                double total = vPos.getAsDouble("Total");
                double paid = vPos.getAsDouble("Paid");
                double balance = vPos.getAsDouble("Balance");
                double discount = vPos.getAsDouble("Discount");
                double addition = vPos.getAsDouble("Addition");
                int cfop = vPos.getAsInteger("CFOP");
                String xml = vPos.getAsString("XML");
                Date authorizationDate = null;
                if (vPos.getAsString("AuthorizationDate") != null && !vPos.getAsString("AuthorizationDate").equals("0"))
                    authorizationDate = df.parse(vPos.getAsString("AuthorizationDate"));
                String protocolNumber = vPos.getAsString("ProtocolNumber");
                Date protocolDate = null;
                if (vPos.getAsString("ProtocolDate") != null && !vPos.getAsString("ProtocolDate").equals("0"))
                    protocolDate = df.parse(vPos.getAsString("ProtocolDate"));
                int status = vPos.getAsInteger("Status");
                int type = vPos.getAsInteger("Type");
                String posKey = vPos.getAsString("PosKey");
                String observations = vPos.getAsString("Observations");
                int idEnterprise = vPos.getAsInteger("IdEnterprise");
                ArrayList<SaleItem> items = new ArrayList<>();
                ArrayList<OrderPayment2> payments = new ArrayList<>();
                ArrayList<TransactionInfo> transactions = new ArrayList<>();
                ArrayList<PixPayment> adjustments = new ArrayList<>();
                // The header is built first with empty lists. The product, payment, transaction
                // and Pix rows are then added to it.
                sale = new Sale(idPos, series, code, client, clientDescription, taxNumber, date,
                        address, neighborhood, city, zipCode, state, doorNumber, addressComplement,
                        ibgeCode, payment, total, paid, balance, discount, addition, cfop,
                        xml, authorizationDate, protocolNumber, protocolDate, status, type,
                        posKey, observations, idEnterprise, items, payments, transactions, adjustments);
                ArrayList<ContentValues> vProducts = database.queryRows("POSProducts", String.format("WHERE %s = %d", "IdPos", idPos));
                // A null result from queryRows is treated as no rows.
                if (vProducts != null)
                    for (ContentValues v : vProducts) {
                        int idProduct = v.getAsInteger("IdPosProduct");
                        String productCode = v.getAsString("Code");
                        String grill = v.getAsString("Grill");
                        String description = v.getAsString("Description");
                        int iType = v.getAsInteger("Type");
                        double unitPrice = v.getAsDouble("UnitPrice");
                        double quantity = v.getAsDouble("Quantity");
                        double totalPrice = v.getAsDouble("TotalPrice");
                        double productDiscount = v.getAsDouble("Discount");
                        int discountType = v.getAsInteger("DiscountType");
                        double discountPercentage = v.getAsDouble("DiscountPercentage");
                        double productAddition = v.getAsDouble("Addition");
                        double additionPercentage = v.getAsDouble("AdditionPercentage");
                        double discountUser = v.getAsDouble("DiscountUser");
                        double discountUserPercentage = v.getAsDouble("DiscountUserPercentage");
                        double taxValue1 = v.getAsDouble("TaxValue1");
                        double taxValue1Calc = v.getAsDouble("TaxValue1Calc");
                        double taxValue1Part = v.getAsDouble("TaxValue1Part");
                        double taxValue2 = v.getAsDouble("TaxValue2");
                        double taxValue2Calc = v.getAsDouble("TaxValue2Calc");
                        double taxValue2Part = v.getAsDouble("TaxValue2Part");
                        double taxValue3 = v.getAsDouble("TaxValue3");
                        double taxValue3Calc = v.getAsDouble("TaxValue3Calc");
                        double taxValue3Part = v.getAsDouble("TaxValue3Part");
                        double taxValue4 = v.getAsDouble("TaxValue4");
                        double taxValue4Calc = v.getAsDouble("TaxValue4Calc");
                        double taxValue4Part = v.getAsDouble("TaxValue4Part");
                        int productCFOP = v.getAsInteger("CFOP");
                        String productObservations = v.getAsString("Observations");
                        String productOptions = v.getAsString("Options");
                        SaleItem item = new SaleItem(idProduct, productCode, grill, description, iType,
                                unitPrice, quantity, totalPrice, productDiscount, discountType,
                                discountPercentage, productAddition, additionPercentage,
                                discountUser, discountUserPercentage, taxValue1, taxValue1Calc, taxValue1Part, taxValue2, taxValue2Calc, taxValue2Part,
                                taxValue3, taxValue3Calc, taxValue3Part, taxValue4, taxValue4Calc, taxValue4Part, productCFOP,
                                productObservations, productOptions, idPos);
                        sale.getPayments().add(item);
                    }
                ArrayList<ContentValues> vPayments = database.queryRows("POSPayments", String.format("WHERE %s = %d", "IdPos", idPos));
                if (vPayments != null)
                    for (ContentValues v : vPayments) {
                        int paymentItem = v.getAsInteger("IdPosPayment");
                        int paymentType = v.getAsInteger("Payment");
                        double value = v.getAsDouble("Value");
                        OrderPayment2 orderPayment = new OrderPayment2(paymentItem, paymentType, value, idPos);
                        sale.getItems().add(orderPayment);
                    }
                ArrayList<ContentValues> vTransactions = database.queryRows("POSTransactions", String.format("WHERE %s = %d", "IdPos", idPos));
                if (vTransactions != null)
                    for (ContentValues v : vTransactions) {
                        int transactionItem = v.getAsInteger("IdPosTransaction");
                        int transactionPayment = v.getAsInteger("Payment");
                        int transactionTypePayment = v.getAsInteger("IdTransaction");
                        TransactionInfo transactionInfo = new TransactionInfo(transactionItem, transactionPayment, transactionTypePayment, idPos);
                        sale.getReferences().add(transactionInfo);
                    }
                ArrayList<ContentValues> vAdjustments = database.queryRows("POSPixTransactions", String.format("WHERE %s = %d", "IdPos", idPos));
                if (vAdjustments != null)
                    for (ContentValues v : vAdjustments) {
                        int adjustmentItem = v.getAsInteger("IdPosPixTransaction");
                        int adjustmentPayment = v.getAsInteger("Payment");
                        int adjustmentType = v.getAsInteger("IdPixTransaction");
                        PixPayment adjustment = new PixPayment(adjustmentItem, adjustmentPayment, adjustmentType, idPos);
                        sale.getAdjustments().add(adjustment);
                    }
            }
        } catch (Exception e) {
            // Any failure discards the partly built sale and returns null.
            e.printStackTrace();
            return null;
        }
        return sale;
    }

    // ════════════════════════════════════════════════════════════════
    // IMPRESSÃO - Pedido de Venda
    // ════════════════════════════════════════════════════════════════

    private PrintConfig printSaleOrder(Invoice invoice, Order2 order, int margin, int height, int width, int density) {
        // The sale already held by this processor takes precedence, and the session sale is the
        // fallback.
        Sale sale = currentSale;
        if (sale == null) {
            sale = PosSession.getInstance(context).getSale();
        }
        // The printer check runs after the sale lookup. Without a printer the result is null.
        if (!isPrinterAvailable())
            return null;
        boolean printNulls = !XmlValueReader.selectValue(context, "XML/DONTPRINTNULLVALUES",
                invoice.getDigest()).equals("1");
        ArrayList<Organization> organizations = PosSession.getInstance(context).getOrganizations();
        DateFormat dtFmt   = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat TimeFmt = new SimpleDateFormat("HH:mm:ss");
        DocumentPrintData data = new DocumentPrintData();
        ReceiptHeader header = buildSaleInfo(invoice);
        if (invoice.getEmissionType() != null && !invoice.getEmissionType().isEmpty())
            header.setPhone(invoice.getEmissionType());
        data.setIssuer(header);
        data.setTitle("PEDIDO DE VENDA");
        // Without an order, the receipt is built from the sale. If there is no sale either,
        // nothing is printed.
        if (order == null) {
            if (sale == null)
                return null;
            // This branch prints the current time, not the sale's date.
            Date aux = new Date(System.currentTimeMillis());
            String seller = "";
            String phone = "";

            data.setDate(dtFmt.format(aux));
            data.setTime(TimeFmt.format(aux));
            seller = PosSession.getInstance(context).getUserEmail();
            data.setAttendant(seller);
            data.setNumber(sale.getCode());
            phone = "";
            // Contact lookup runs only when the sale has a client. Otherwise the contact is empty.
            if (sale.getClient() != null && !sale.getClient().isEmpty())
                phone = extractProductCode(organizations, sale.getClient());
            data.setNotice(String.format("Pedido: %s\nCliente: %s\nVendedor: %s\nContato: %s",
                    sale.getCode(), (sale != null && sale.getClientDescription() != null ?
                            sale.getClientDescription() : ""), seller, phone));
            int totalItems = 0;
            double totalPrice = 0;
            for (SaleItem product : sale.getPayments()) {
                totalPrice += product.getTotalPrice();
                if (product.getQuantity() < 1)
                    totalItems++;
                else
                    totalItems += product.getQuantity();
                if (product.getTotalPrice() == 0 && !printNulls)
                    continue;
                data.getItems().add(new NfeDocItem("", TextNormalizer.removeAccents(product.getDescription()),
                        NumberFormatter.formatDecimal(product.getQuantity(), invoice.getItemCount()) + " x",
                        "", NumberFormatter.formatDecimal(product.getUnitPrice(), invoice.getQuantity()),
                        NumberFormatter.formatDecimal(product.getTotalPrice(), invoice.getQuantity()), null));
            }
            data.setItemCount(NumberFormatter.formatDecimal(totalItems, invoice.getItemCount()));
            data.setTotalValue(NumberFormatter.formatDecimal(totalPrice, invoice.getQuantity()));
            // As with orders, the total is the paid amount, not the item sum.
            data.setAmountDue(NumberFormatter.formatDecimal(sale.getPaid(), invoice.getQuantity()));
            String paymentName = "";
            for (PaymentMethod item : PosSession.getInstance(context).getBranches()) {
                if (sale.getPayment() == item.getId()) {
                    paymentName = item.getName();
                    break;
                }
            }
            data.getPayments().add(new NfePayment(paymentName, ""));
            // The acknowledgement line is appended after the details in both branches.
            data.setNotice(data.getNotice() + "\n" + "Recebi e conferi os produtos acima.");
        } else {
            data.setDate(dtFmt.format(order.getDate()));
            data.setTime(TimeFmt.format(order.getDate()));
            String seller = "";
            // The seller is the description of the organization whose code equals getSeller2(). It
            // is empty when there is no match.
            if (order.getSeller2() != null && !order.getSeller2().isEmpty()) {
                for (Organization item : organizations) {
                    if (!item.getCode().equals(order.getSeller2())) continue;
                    seller = item.getDescription();
                    break;
                }
            }
            data.setAttendant(seller);
            data.setNumber(order.getCode());
            // This branch looks up the contact by getClientName(), not by a client code.
            String phone = extractProductCode(organizations, order.getClientName());
            data.setNotice(String.format("Pedido: %s\nCliente: %s\nVendedor: %s\nContato: %s", order.getCode(),
                    order.getClientDescription(), seller, phone));
            int totalItems = 0;
            double totalPrice = 0;
            for (OrderProduct3 product : order.getItems()) {
                totalPrice += product.getTotalPrice();
                if (product.getQuantity() < 1)
                    totalItems++;
                else
                    totalItems += product.getQuantity();
                if (product.getTotalPrice() == 0 && !printNulls)
                    continue;
                data.getItems().add(new NfeDocItem("", TextNormalizer.removeAccents(product.getDescription()),
                        NumberFormatter.formatDecimal(product.getQuantity(), invoice.getItemCount()) + " x",
                        "", NumberFormatter.formatDecimal(product.getUnitPrice(), invoice.getQuantity()),
                        NumberFormatter.formatDecimal(product.getTotalPrice(), invoice.getQuantity()), null));
            }
            data.setItemCount(NumberFormatter.formatDecimal(totalItems, invoice.getItemCount()));
            data.setTotalValue(NumberFormatter.formatDecimal(totalPrice, invoice.getQuantity()));
            data.setAmountDue(NumberFormatter.formatDecimal(order.getPaid(), invoice.getQuantity()));
            String paymentName = "";
            for (PaymentMethod item : PosSession.getInstance(context).getBranches()) {
                if (order.getPayment() == item.getId()) {
                    paymentName = item.getName();
                    break;
                }
            }
            data.getPayments().add(new NfePayment(paymentName, ""));
            data.setNotice(data.getNotice() + "\n" + "Recebi e conferi os produtos acima.");
        }
        PrintConfig config = new PrintConfig();
        config.setMargin(margin);
        config.setHeight(height);
        config.setWidth(width);
        config.setDensity(density);
        config.setSource(DocumentType.Document);
        config.setPalette(data);
        return config;
    }

    // ════════════════════════════════════════════════════════════════
    // Sincronização de estoque entre produtos relacionados
    // ════════════════════════════════════════════════════════════════

    private void syncProductStock(int pinLength, int idTransaction) {
        // Busca o valor de referência:
        // 1. Registro com o mesmo pinLength
        // 2. Senão, registro com o mesmo idTransaction
        ArrayList<PaymentTransaction> transactions = PosSession.getInstance(context).getTerminals2();
        // The reference tip comes from the first entry with the same pinLength. Failing that, it
        // comes from the entry whose transaction id is idTransaction. If neither exists it stays
        // 0.
        double tip = 0;
        boolean tipFound = false;
        for (PaymentTransaction trans : transactions) {
            if (trans.getPinLength() == pinLength) {
                tip = trans.getTip();
                tipFound = true;
                break;
            }
        }
        if (!tipFound) {
            for (PaymentTransaction trans : transactions) {
                if (trans.getTransactionId() == idTransaction) {
                    tip = trans.getTip();
                    break;
                }
            }
        }
        // Busca todos os produtos com o mesmo pinLength
        for (PaymentTransaction trans : transactions) {
            if (trans.getTransactionId() == pinLength)
                continue;
            // Only entries sharing pinLength with a different tip are touched. The comparison is
            // exact on doubles.
            if (trans.getPinLength() == pinLength && trans.getTip() != tip) {
                // Entries without an active stock-control entry for their installments are left as
                // they are.
                if (!StockControl.hasActiveEntry(context, trans.getInstallments()))
                    continue;
                // The in-memory entry is updated before the database write, so the session list
                // and the Products row end up with the same value. The value is written as
                // String.valueOf(double), so 12 is stored as "12.0".
                trans.setTip(tip);
                ArrayList<ColumnValue> params = new ArrayList<>();
                params.add(new ColumnValue("RealStock", String.valueOf(trans.getTip())));
                database.updateById(trans.getTransactionId(), params, "Products",
                        "IdProduct", true);
            }
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Envio para o PinPad
    // ════════════════════════════════════════════════════════════════

    private void sendToPinPad(String pinPadIP, String message, String terminalID,
                               String description, String imageUrl, String serverUrl,
                               String token) throws Exception {
        // Nothing is sent when TefManager already reports enabled for this message.
        if (TefManager.isEnabled(message)) return;
        // This default is kept when the session is not loaded, the token is empty, the node is
        // missing, or parsing fails.
        String pinPadString = "PDVDROID";
        if (PosSession.getInstance(context).isLoaded()) {
            String configXml = PosSession.getInstance(context).getToken();
            // The session token is parsed as an XML config with a /Config/PinPadString node. Parse
            // errors are logged and ignored.
            if (!configXml.isEmpty()) {
                try {
                    javax.xml.parsers.DocumentBuilderFactory df2 = javax.xml.parsers.DocumentBuilderFactory.newInstance();
                    df2.setNamespaceAware(true);
                    org.w3c.dom.Document doc2 = df2.newDocumentBuilder().parse(
                            new org.xml.sax.InputSource(new java.io.StringReader(configXml)));
                    javax.xml.xpath.XPath xp2 = javax.xml.xpath.XPathFactory.newInstance().newXPath();
                    org.w3c.dom.Node nPinPad = (org.w3c.dom.Node) xp2.evaluate(
                            "/Config/PinPadString", doc2, javax.xml.xpath.XPathConstants.NODE);
                    if (nPinPad != null) pinPadString = nPinPad.getTextContent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        String command = TefManager.getInstance(context).buildConfigCommand(
                message, terminalID, description, imageUrl, serverUrl, token, pinPadString);
        // A null command means nothing is sent and nothing is enabled.
        if (command != null) {
            ServiceClient connection = new ServiceClient(context, pinPadIP, command, 60000);
            connection.sendTcpRequest();
            String reply = connection.getResponse();
            if (reply == null) reply = "";
            // The connection is closed only after the response has been read.
            connection.disconnect();
            if (!reply.isEmpty()) {
                if (reply.contains("ERROR")) {
                    // The error text is the second '|'-separated field, with line breaks turned
                    // into spaces so the exception message stays on one line. "ERROR|bad
                    // terminal\r\n" gives "bad terminal  ". A reply containing ERROR but no '|'
                    // throws ArrayIndexOutOfBoundsException here instead.
                    String error = reply.split("\\|")[1].replace("\n", " ").replace("\r", " ");
                    throw new Exception(error);
                } else TefManager.setEnabled(true);
            }
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Verificações auxiliares
    // ════════════════════════════════════════════════════════════════

    /**
     * Verifica se o método de pagamento informado tem parcelas em aberto.
     */
    private boolean hasUnpaidPayments(int payment) {
        try {

            // The loop does not stop at the first match, so every branch with this id is checked.
            for (PaymentMethod item : PosSession.getInstance(context).getBranches()) {
                if (item.getId() != payment)
                    continue;
                String flags = item.getFlags();
                // The method qualifies only when flags has at least four characters, the fourth
                // (index 3) is '1', and there is at least one deadline. "0001" passes; "001" and
                // "0010" do not.
                if (flags == null || flags.isEmpty() || flags.length() <= 3 ||
                        !String.valueOf(flags.toCharArray()[3]).equals("1") ||
                        item.getDeadlines() == null || item.getDeadlines().size() <= 0)
                    continue;
                for (PaymentDeadline paymentDeadline : item.getDeadlines()) {
                    // Returns true on the first enabled deadline whose status differs from the
                    // PAID code. Disabled deadlines are ignored.
                    if (paymentDeadline.isEnabled() &&
                            paymentDeadline.getStatus() != PosConstants.PaymentStatus.PAID.getCode())
                        return true;
                }
            }
        } catch (Exception e) {
            // Any exception is logged and the method reports false.
            e.printStackTrace();
        }
        return false;
    }
}
