package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.widget.Toast;

import app.printing.DocumentType;
import app.printing.PrintConfig;
import app.receipt.DocumentPrintData;
import app.receipt.NfeDocItem;
import app.receipt.OrderPrintData;
import app.receipt.PrintLine;
import app.receipt.PrintSection;
import app.receipt.ReceiptHeader;
import app.receipt.SectionFooter;
import br.com.torvelio.pdvdroid.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Turns the current sale, or the latest stored order of the session enterprise, into PrintConfig
 * jobs and appends them to printJobs. It never prints anything itself. Every branch first needs a
 * loaded session and a non-null enterprise.
 */
public class PaymentProcessor {
    private SaleDocument currentSale;
    private int copies;
    private boolean printEnabled = true;
    private List<PrintConfig> printJobs = null;
    private DatabaseHelper db;
    Context context;

    /**
     * The type must be a decimal integer string matching one of the PosConstants.IndexType codes.
     * A non-numeric value throws NumberFormatException, which the catch below logs, so nothing is
     * queued. An unmatched number also queues nothing.
     */
    public void printByType(String type) {
        if (PosSession.getInstance(context).isLoaded()) {
            try {
                int id = Integer.parseInt(type);
                int marginLR = PosSession.getInstance(context).getServer().getMarginLR();
                int margins = PosSession.getInstance(context).getServer().getMarginStart();
                int margine = PosSession.getInstance(context).getServer().getMarginEnd();
                int density = PosSession.getInstance(context).getServer().getDensity();

                // Zero from the server settings is taken as unset and replaced by a default. Start
                // and end margins keep zero as a real value.
                if (marginLR == 0) marginLR = 384;
                if (density == 0) density = 100;

                if (id == PosConstants.IndexType.INDEX_0.getCode()) {
                    Invoice enterprise = PosSession.getInstance(context).getEnterprise();
                    if (enterprise != null) {
                        // A sale set on this processor takes precedence over the session sale. The
                        // same choice is repeated in every sale-based branch.
                        SaleDocument sale = currentSale != null ? currentSale : PosSession.getInstance(context).getSale();
                        // A sale with no payment lines shows the no-products toast. When no
                        // printer is available, the branch queues nothing and gives no message.
                        if (sale != null && sale.getPayments().size() > 0) {

                            if (isPrinterAvailable()) {
                                // Zero-priced lines are skipped only when the enterprise XML value
                                // is exactly "1". Any other value prints them.
                                boolean printNulls = !XmlValueReader.selectValue(context, "XML/DONTPRINTNULLVALUES", enterprise.getDigest()).equals("1");
                                int quantityVal = 0;
                                double fTotalPrice = 0;

                                DocumentPrintData doc = new DocumentPrintData();
                                ReceiptHeader emit = buildSaleInfo(enterprise);
                                doc.setIssuer(emit);

                                // Date and time come from the moment of printing, not from the
                                // sale.
                                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                                doc.setDate(formatter.format(new Date()));

                                formatter = new SimpleDateFormat("HH:mm:ss");
                                doc.setTime(formatter.format(new Date()));

                                doc.setAttendant(PosSession.getInstance(context).getUserEmail());

                                ArrayList<PaymentTransaction> paymdata = PosSession.getInstance(context).getTerminals2();

                                // Every payment line adds its price to the subtotal and its
                                // quantity to the running count before the zero-price check below
                                // runs.
                                for (SaleItem item : sale.getPayments()) {
                                    fTotalPrice += item.getTotalPrice();

                                    // items below one unit still count as one
                                    if (item.getQuantity() < 1) {
                                        quantityVal++;
                                    } else {
                                        quantityVal = (int) (quantityVal + item.getQuantity());
                                    }

                                    if (item.getTotalPrice() == 0 && !printNulls) break;

                                    // The unit label defaults to "UN". The first terminal whose
                                    // code equals the item code and whose account type equals the
                                    // enterprise id supplies its card holder. A null or empty card
                                    // holder keeps "UN".
                                    String parcel = "UN";
                                    for (PaymentTransaction trans : paymdata) {
                                        if (trans.getTerminalCode().equals(item.getCode()) && trans.getAccountType() == enterprise.getId()) {
                                            parcel = (trans.getCardHolder() != null && !trans.getCardHolder().isEmpty()) ? trans.getCardHolder() : "UN";
                                            break;
                                        }
                                    }

                                    // An empty or missing observation stays null rather than an
                                    // empty string. Line breaks become spaces so the text fits on
                                    // one item line.
                                    String szObs = null;
                                    if (item.getObservations() != null && !item.getObservations().isEmpty()) {
                                        szObs = FiscalTextUtils.removeAccents(item.getObservations()).replace("\n", " ").trim();
                                    }

                                    // Quantities are formatted with enterprise.getItemCount() and
                                    // prices with enterprise.getQuantity(). The totals below use
                                    // the same pairing, so item lines and totals come out alike.
                                    doc.getItems().add(new NfeDocItem(item.getCode(),
                                            FiscalTextUtils.removeAccents(item.getDescription()),
                                            AppUtils.formatDecimal(item.getQuantity(), enterprise.getItemCount()),
                                            parcel,
                                            AppUtils.formatDecimal(item.getUnitPrice(), enterprise.getQuantity()),
                                            AppUtils.formatDecimal(item.getTotalPrice(), enterprise.getQuantity()),
                                            szObs));
                                }
                                // The total quantity is formatted with the same argument as the
                                // item quantities.
                                doc.setItemCount(AppUtils.formatDecimal(quantityVal, enterprise.getItemCount()));
                                doc.setTotalValue(AppUtils.formatDecimal(fTotalPrice, enterprise.getQuantity()));
                                doc.setTaxTotal(AppUtils.formatDecimal(sale.getTaxNumber(), enterprise.getQuantity()));
                                doc.setSurcharge(AppUtils.formatDecimal(sale.getAddition(), enterprise.getQuantity()));
                                doc.setAmountDue(AppUtils.formatDecimal((fTotalPrice), enterprise.getQuantity()));

                                // Every job in every branch carries the same margins and density
                                // resolved at the top of this method.
                                PrintConfig task = new PrintConfig();
                                task.setMargin(marginLR);
                                task.setHeight(margins);
                                task.setWidth(margine);
                                task.setDensity(density);
                                task.setSource(DocumentType.Document);
                                task.setPalette(doc);

                                // The whole sale becomes a single document job.
                                printJobs.add(task);
                            }
                        } else {
                            ViewUtils.showToast(context, context.getResources().getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
                        }
                    }
                } else if (id == PosConstants.IndexType.INDEX_1.getCode()) {
                    Invoice enterprise = PosSession.getInstance(context).getEnterprise();
                    if (enterprise != null) {
                        SaleDocument sale = currentSale != null ? currentSale : PosSession.getInstance(context).getSale();
                        // Unlike the document branch, an empty sale here queues nothing and shows
                        // no toast.
                        if (sale != null && sale.getPayments().size() > 0) {
                            if (isPrinterAvailable()) {
                                // The session taxes list is matched by its message against item
                                // codes. Only a non-empty signature is used as the ticket image.
                                ArrayList<TransactionResponse> transactions = PosSession.getInstance(context).getTaxes();

                                for (SaleItem item : sale.getPayments()) {
                                    // the first transaction matching the item decides the image
                                    byte[] image = null;
                                    for (TransactionResponse transaction : transactions) {
                                        String transCode = transaction.getMessage();
                                        if (transCode.equals(item.getCode())) {
                                            if (transaction.getSignature() != null && transaction.getSignature().length > 0) {
                                                image = transaction.getSignature();
                                            }
                                            break;
                                        }
                                    }

                                    String szObs = null;
                                    if (item.getObservations() != null && !item.getObservations().isEmpty()) {
                                        // Here line breaks in observations become " / ", so
                                        // separate lines stay distinguishable on the ticket.
                                        szObs = FiscalTextUtils.removeAccents(item.getObservations()).replace("\n", " / ").trim();
                                    }
                                    // One product ticket is printed per unit, rounded up and never
                                    // fewer than one. For example, 0.3 gives 1 ticket, 2.1 gives 3
                                    // and 2 gives 2.
                                    int quantity = (int)Math.max(1.0, Math.ceil(item.getQuantity()));
                                    for (int index = 0; index < quantity; index++) {
                                        // Each ticket takes its own timestamp, so tickets printed
                                        // across a second boundary can show different times.
                                        Date date = new Date();

                                        SectionFooter footer = new SectionFooter();
                                        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                                        footer.setDate(formatter.format(date));
                                        formatter = new SimpleDateFormat("HH:mm:ss");
                                        footer.setTime(formatter.format(date));
                                        // Every copy of the same item carries the same image,
                                        // which may be null.
                                        footer.setImage(image);

                                        footer.setDescription(FiscalTextUtils.removeAccents(item.getDescription()));
                                        footer.setObservations(szObs);

                                        PrintConfig task = new PrintConfig();
                                        task.setMargin(marginLR);
                                        task.setHeight(margins);
                                        task.setWidth(margine);
                                        task.setDensity(density);
                                        task.setSource(DocumentType.ProductTicket);
                                        task.setFilter(footer);

                                        printJobs.add(task);
                                    }
                                }
                            }
                        }
                    }
                } else if (id == PosConstants.IndexType.INDEX_2.getCode()) {
                    Invoice enterprise = PosSession.getInstance(context).getEnterprise();
                    if (enterprise != null) {
                        Order2 order = null;
                        // Only the most recent order of this enterprise is read, meaning the one
                        // with the highest IdOrder.
                        ContentValues row = db.queryFirstRow("Orders"
                                , String.format("WHERE %s = %d ORDER BY IdOrder DESC LIMIT 1", "IdEnterprise", enterprise.getId()));
                        if (row != null) {
                            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                            // ContentValues.getAsInteger, getAsLong and getAsDouble return null
                            // for a missing or unconvertible column. Unboxing that null throws,
                            // and the catch below abandons the print.
                            int id1 = row.getAsInteger("IdOrder");
                            String code = row.getAsString("Code");
                            String supplier = row.getAsString("Client");
                            String descSupl = row.getAsString("ClientDescription");
                            String taxNumber = row.getAsString("TaxNumber");
                            Date postDate = null;
                            // A null date or the literal "0" means the order has no date. Any
                            // other text must match dd/MM/yyyy HH:mm:ss. Otherwise parse throws
                            // and the whole print is abandoned.
                            if (row.getAsString("Date") != null
                                    && !row.getAsString("Date").equals("0"))
                                postDate = formatter.parse(row.getAsString("Date"));
                            String address = row.getAsString("Address");
                            String neighborhood = row.getAsString("Neighborhood");
                            String city = row.getAsString("City");
                            String zipcode = row.getAsString("ZipCode");
                            String state = row.getAsString("State");
                            String houseNum = row.getAsString("DoorNumber");
                            String complement = row.getAsString("Complement");
                            long cityCode = row.getAsLong("CityCode");
                            int payment = row.getAsInteger("Payment");
                            int status = row.getAsInteger("OrderStatus");
                            int tribute = row.getAsInteger("Tribute");
                            double discount = row.getAsDouble("Discount");
                            double total = row.getAsDouble("Total");
                            double paid = row.getAsDouble("Paid");
                            double balance = row.getAsDouble("Balance");
                            String internalObs = row.getAsString("InternalObservations");
                            String externalObs = row.getAsString("ExternalObservations");
                            double addition = row.getAsDouble("Addition");
                            double discountUser = row.getAsDouble("DiscountUser");
                            double discountUserPer = row.getAsDouble("DiscountUserPercentage");
                            double additionUser = row.getAsDouble("AdditionUser");
                            double additionUserPer = row.getAsDouble("AdditionUserPercentage");
                            int saleStatus = row.getAsInteger("Status");
                            int idEnterprise = row.getAsInteger("IdEnterprise");
                            String szClient2 = row.getAsString("Seller2");

                            order = new Order2(id1, code, supplier, descSupl, taxNumber, postDate, address, neighborhood,
                                            city, zipcode, state, houseNum, complement, cityCode, payment, status, tribute,
                                                discount, total, paid, balance, internalObs, externalObs, addition, discountUser,
                                                discountUserPer, additionUser, additionUserPer, saleStatus, idEnterprise, szClient2, null);

                            // Products are loaded by the IdOrder of the row above and appended to
                            // that order's own item list. An order without products keeps an empty
                            // list.
                            for (ContentValues row2 : db.queryRows("OrderProducts"
                                    , String.format("WHERE %s = %d", "IdOrder", id1))) {
                                ArrayList<OrderProduct2> items = order.getItems();

                                int productId = row2.getAsInteger("IdOrderProduct");
                                String code2 = row2.getAsString("Code");
                                String desc = row2.getAsString("Description");
                                int productType = row2.getAsInteger("Type");
                                double unitPrice = row2.getAsDouble("UnitPrice");
                                double quantity = row2.getAsDouble("Quantity");
                                double totalPrice = row2.getAsDouble("TotalPrice");
                                double taxValue1 = row2.getAsDouble("TaxValue1");
                                double taxValue1Calc = row2.getAsDouble("TaxValue1Calc");
                                double taxValue1Part = row2.getAsDouble("TaxValue1Part");
                                double taxValue2 = row2.getAsDouble("TaxValue2");
                                double taxValue2Calc = row2.getAsDouble("TaxValue2Calc");
                                double taxValue2Part = row2.getAsDouble("TaxValue2Part");
                                double taxValue3 = row2.getAsDouble("TaxValue3");
                                double taxValue3Calc = row2.getAsDouble("TaxValue3Calc");
                                double taxValue3Part = row2.getAsDouble("TaxValue3Part");
                                double taxValue4 = row2.getAsDouble("TaxValue4");
                                double taxValue4Calc = row2.getAsDouble("TaxValue4Calc");
                                double taxValue4Part = row2.getAsDouble("TaxValue4Part");
                                double taxValue5 = row2.getAsDouble("TaxValue5");
                                double taxValue5Calc = row2.getAsDouble("TaxValue5Calc");
                                double taxValue5Part = row2.getAsDouble("TaxValue5Part");
                                double taxValue6 = row2.getAsDouble("TaxValue6");
                                double taxValue6Calc = row2.getAsDouble("TaxValue6Calc");
                                double taxValue6Part = row2.getAsDouble("TaxValue6Part");
                                double taxValue7 = row2.getAsDouble("TaxValue7");
                                double taxValue7Calc = row2.getAsDouble("TaxValue7Calc");
                                double taxValue7Part = row2.getAsDouble("TaxValue7Part");
                                int cfop = row2.getAsInteger("CFOP");
                                double discount2 = row2.getAsDouble("Discount");
                                double discountPer = row2.getAsDouble("DiscountPercentage");
                                double addition2 = row2.getAsDouble("Addition");
                                double additionPer = row2.getAsDouble("AdditionPercentage");
                                String grillId = row2.getAsString("Grill");
                                double discountUser2 = row2.getAsDouble("DiscountUser");
                                double discountUserPer2 = row2.getAsDouble("DiscountUserPercentage");
                                double additionUser2 = row2.getAsDouble("AdditionUser");
                                double additionUserPer2 = row2.getAsDouble("AdditionUserPercentage");

                                items.add(new OrderProduct2(productId, code2, desc, productType, unitPrice, quantity,
                                        totalPrice, taxValue1, taxValue1Calc, taxValue1Part, taxValue2,
                                        taxValue2Calc, taxValue2Part, taxValue3, taxValue3Calc, taxValue3Part,
                                        taxValue4, taxValue4Calc, taxValue4Part, taxValue5, taxValue5Calc,
                                        taxValue5Part, taxValue6, taxValue6Calc, taxValue6Part, taxValue7,
                                        taxValue7Calc, taxValue7Part, cfop, discount2, discountPer, addition2,
                                        additionPer, grillId, discountUser2, discountUserPer2, additionUser2,
                                        additionUserPer2, id1));
                            }
                        }

                        // When no order row exists, the order is still null at this point. A job
                        // is queued only when printSaleOrder returns one.
                        PrintConfig task = printSaleOrder(enterprise, order, marginLR, margins, margine, density);
                        if (task != null)
                            printJobs.add(task);
                    }
                } else if (id == PosConstants.IndexType.INDEX_3.getCode()) {
                    Invoice enterprise = PosSession.getInstance(context).getEnterprise();
                    if (enterprise != null) {
                        Order order = null;
                        // This branch reads the same layout from the ShOrders tables. Here the
                        // counterpart columns are Supplier and SupplierDescription instead of
                        // Client ones, and there is no Seller2.
                        ContentValues row = db.queryFirstRow("ShOrders"
                                , String.format("WHERE %s = %d ORDER BY IdOrder DESC LIMIT 1", "IdEnterprise", enterprise.getId()));
                        if (row != null) {
                            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                            int id1 = row.getAsInteger("IdOrder");
                            String code = row.getAsString("Code");
                            String supplier = row.getAsString("Supplier");
                            String descSupl = row.getAsString("SupplierDescription");
                            String taxNumber = row.getAsString("TaxNumber");
                            Date postDate = null;
                            if (row.getAsString("Date") != null
                                    && !row.getAsString("Date").equals("0"))
                                postDate = formatter.parse(row.getAsString("Date"));
                            String address = row.getAsString("Address");
                            String neighborhood = row.getAsString("Neighborhood");
                            String city = row.getAsString("City");
                            String zipcode = row.getAsString("ZipCode");
                            String state = row.getAsString("State");
                            String houseNum = row.getAsString("DoorNumber");
                            String complement = row.getAsString("Complement");
                            long cityCode = row.getAsLong("CityCode");
                            int payment = row.getAsInteger("Payment");
                            int status = row.getAsInteger("OrderStatus");
                            int tribute = row.getAsInteger("Tribute");
                            double discount = row.getAsDouble("Discount");
                            double total = row.getAsDouble("Total");
                            double paid = row.getAsDouble("Paid");
                            double balance = row.getAsDouble("Balance");
                            String internalObs = row.getAsString("InternalObservations");
                            String externalObs = row.getAsString("ExternalObservations");
                            double addition = row.getAsDouble("Addition");
                            double discountUser = row.getAsDouble("DiscountUser");
                            double discountUserPer = row.getAsDouble("DiscountUserPercentage");
                            double additionUser = row.getAsDouble("AdditionUser");
                            double additionUserPer = row.getAsDouble("AdditionUserPercentage");
                            int saleStatus = row.getAsInteger("Status");
                            int idEnterprise = row.getAsInteger("IdEnterprise");

                            order = new Order(id1, code, supplier, descSupl, taxNumber, postDate, address, neighborhood,
                                    city, zipcode, state, houseNum, complement, cityCode, payment, status, tribute,
                                    discount, total, paid, balance, internalObs, externalObs, addition, discountUser,
                                    discountUserPer, additionUser, additionUserPer, saleStatus, idEnterprise, null);

                            // Products come from ShOrderProducts and are linked by the same
                            // IdOrder.
                            for (ContentValues row2 : db.queryRows("ShOrderProducts"
                                    , String.format("WHERE %s = %d", "IdOrder", id1))) {
                                ArrayList<OrderProduct> items = order.getItems();

                                int productId = row2.getAsInteger("IdOrderProduct");
                                String code2 = row2.getAsString("Code");
                                String desc = row2.getAsString("Description");
                                int productType = row2.getAsInteger("Type");
                                double unitPrice = row2.getAsDouble("UnitPrice");
                                double quantity = row2.getAsDouble("Quantity");
                                double totalPrice = row2.getAsDouble("TotalPrice");
                                double taxValue1 = row2.getAsDouble("TaxValue1");
                                double taxValue1Calc = row2.getAsDouble("TaxValue1Calc");
                                double taxValue1Part = row2.getAsDouble("TaxValue1Part");
                                double taxValue2 = row2.getAsDouble("TaxValue2");
                                double taxValue2Calc = row2.getAsDouble("TaxValue2Calc");
                                double taxValue2Part = row2.getAsDouble("TaxValue2Part");
                                double taxValue3 = row2.getAsDouble("TaxValue3");
                                double taxValue3Calc = row2.getAsDouble("TaxValue3Calc");
                                double taxValue3Part = row2.getAsDouble("TaxValue3Part");
                                double taxValue4 = row2.getAsDouble("TaxValue4");
                                double taxValue4Calc = row2.getAsDouble("TaxValue4Calc");
                                double taxValue4Part = row2.getAsDouble("TaxValue4Part");
                                double taxValue5 = row2.getAsDouble("TaxValue5");
                                double taxValue5Calc = row2.getAsDouble("TaxValue5Calc");
                                double taxValue5Part = row2.getAsDouble("TaxValue5Part");
                                double taxValue6 = row2.getAsDouble("TaxValue6");
                                double taxValue6Calc = row2.getAsDouble("TaxValue6Calc");
                                double taxValue6Part = row2.getAsDouble("TaxValue6Part");
                                double taxValue7 = row2.getAsDouble("TaxValue7");
                                double taxValue7Calc = row2.getAsDouble("TaxValue7Calc");
                                double taxValue7Part = row2.getAsDouble("TaxValue7Part");
                                int cfop = row2.getAsInteger("CFOP");
                                double discount2 = row2.getAsDouble("Discount");
                                double discountPer = row2.getAsDouble("DiscountPercentage");
                                double addition2 = row2.getAsDouble("Addition");
                                double additionPer = row2.getAsDouble("AdditionPercentage");
                                String grillId = row2.getAsString("Grill");
                                double discountUser2 = row2.getAsDouble("DiscountUser");
                                double discountUserPer2 = row2.getAsDouble("DiscountUserPercentage");
                                double additionUser2 = row2.getAsDouble("AdditionUser");
                                double additionUserPer2 = row2.getAsDouble("AdditionUserPercentage");

                                items.add(new OrderProduct(productId, code2, desc, productType, unitPrice, quantity,
                                        totalPrice, taxValue1, taxValue1Calc, taxValue1Part, taxValue2,
                                        taxValue2Calc, taxValue2Part, taxValue3, taxValue3Calc, taxValue3Part,
                                        taxValue4, taxValue4Calc, taxValue4Part, taxValue5, taxValue5Calc,
                                        taxValue5Part, taxValue6, taxValue6Calc, taxValue6Part, taxValue7,
                                        taxValue7Calc, taxValue7Part, cfop, discount2, discountPer, addition2,
                                        additionPer, grillId, discountUser2, discountUserPer2, additionUser2,
                                        additionUserPer2, id1));
                            }

                            if (order != null) {
                                if (isPrinterAvailable()) {
                                    PrintConfig task = printPurchaseOrder(enterprise, order, marginLR, margins, margine, density);
                                    if (task != null)
                                        printJobs.add(task);
                                }
                            }
                        }
                    }
                } else if (id == PosConstants.IndexType.INDEX_4.getCode() || id == PosConstants.IndexType.INDEX_5.getCode() || id == PosConstants.IndexType.INDEX_6.getCode()) {
                    // The three order-ticket codes share one path and differ only in the image
                    // chosen per ticket.
                    Invoice enterprise = PosSession.getInstance(context).getEnterprise();
                    if (enterprise != null) {
                        SaleDocument sale = currentSale != null ? currentSale : PosSession.getInstance(context).getSale();
                        if (sale != null && sale.getPayments().size() > 0) {
                            if (isPrinterAvailable()) {
                                String attendant = PosSession.getInstance(context).getUserEmail();

                                // The count from OrderOperations is used as the id of the current
                                // PosOrder. A value of zero or below skips the lookup.
                                int idPedido = OrderOperations.getInstance(context).getCount();

                                ArrayList<PosOrder> posOrders = PosSession.getInstance(context).getVisibleItems(-1);
                                ArrayList<TransactionResponse> transactions = PosSession.getInstance(context).getTaxes();

                                String szOrderId = "";
                                byte[] image = null;

                                // The first visible order with that id supplies the printed code
                                // and image.
                                if (idPedido > 0)
                                    for (PosOrder order : posOrders) {
                                        // The match is by getIdPosOrder, and the loop stops at the
                                        // first hit.
                                        if (order.getIdPosOrder() == idPedido) {
                                            szOrderId = order.getAlternateCode();
                                            image = order.getImage();
                                            break;
                                        }
                                    }

                                // The sale code is the fallback when no order matched or the
                                // alternate code is empty.
                                if (szOrderId.isEmpty()) szOrderId = sale.getCode();

                                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                                SimpleDateFormat formatter2 = new SimpleDateFormat("HH:mm:ss");

                                // One instant is shared by every order ticket of this sale, so all
                                // of them show the same date and time.
                                long millisecondsSinceEpoch = System.currentTimeMillis();

                                Date date = new Date(millisecondsSinceEpoch);

                                for (SaleItem item : sale.getPayments()) {
                                    // The cast truncates, so this branch gives one ticket per
                                    // whole unit. A quantity of 2.9 prints two tickets and 0.5
                                    // prints none. This differs from the ceiling used for product
                                    // tickets.
                                    int val = (int) item.getQuantity();
                                    for (int index = 0; index < val; index++) {

                                        byte[] itemImage;
                                        // The INDEX_4 code prints the enterprise XmlData bytes as
                                        // the ticket image when they are non-empty. The INDEX_5
                                        // code prints no image. The INDEX_6 code uses the
                                        // signature of the matching transaction.
                                        if (id == PosConstants.IndexType.INDEX_4.getCode()) {
                                            itemImage = enterprise.getXmlData() != null && enterprise.getXmlData().length > 0
                                                    ? enterprise.getXmlData() : null;
                                            // an image of the current order takes precedence over the enterprise image
                                            if (image != null) {
                                                itemImage = image;
                                            }
                                        } else {
                                            // This reset keeps an image from a previous unit or
                                            // item from carrying over.
                                            itemImage = null;
                                            if (id == PosConstants.IndexType.INDEX_6.getCode()) {
                                                // the first transaction matching the item decides the image
                                                for (TransactionResponse transaction : transactions) {
                                                    String transCode = transaction.getMessage();
                                                    if (transCode.equals(item.getCode())) {
                                                        if (transaction.getSignature() != null && transaction.getSignature().length > 0) {
                                                            itemImage = transaction.getSignature();
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        OrderPrintData task = new OrderPrintData();

                                        task.setImage(itemImage);
                                        task.setTitle(szOrderId);
                                        task.setDate(formatter.format(date));
                                        task.setTime(formatter2.format(date));
                                        task.setAttendant(attendant);

                                        // Each order ticket holds one untitled section with a
                                        // single line.
                                        PrintSection section = new PrintSection("");

                                        // The description keeps its accents while the observation
                                        // has them removed. The observation goes on its own line
                                        // below the product name.
                                        String productName = item.getDescription();

                                        String szObs = null;
                                        if (item.getObservations() != null && !item.getObservations().isEmpty()) {
                                            szObs = FiscalTextUtils.removeAccents(item.getObservations()).replace("\n", " ").trim();
                                        }
                                        if (szObs != null) {
                                            productName += "\n" + szObs;
                                        }
                                        PrintLine productNameLine = new PrintLine(productName, null);
                                        section.getLines().add(productNameLine);

                                        task.getSections().add(section);

                                        // Each unit becomes a separate Orders job with the shared
                                        // margins and density.
                                        PrintConfig task2 = new PrintConfig();
                                        task2.setMargin(marginLR);
                                        task2.setHeight(margins);
                                        task2.setWidth(margine);
                                        task2.setDensity(density);
                                        task2.setSource(DocumentType.Orders);
                                        task2.setCanvasPreset(task);

                                        printJobs.add(task2);
                                    }
                                }
                            }
                        } else {
                            ViewUtils.showToast(context, context.getResources().getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // The log entry records the message and stack trace under the "Operations" tag.
                LogFiles.writeCrashLog(context, "Operations", ex.getMessage(), ex.getStackTrace());
            }
        } else {
            // When no session is loaded, a short toast is shown and nothing is queued.
            ViewUtils.showToast(context, context.getString(R.string.error_partner), Toast.LENGTH_SHORT);
        }
    }
}
