package app.sync;

import android.content.Context;

import br.com.torvelio.pdvdroid.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Sends unprinted order products to the printers routed for them and records each one as printed.
 * context and database must be set before printOrders is called.
 */
public class OrderOperations {

    // Variables
    private int orderId;
    private int auxiliaryId;
    private DatabaseHelper database;
    private Context context;

    /**
     * Prints the unprinted products of the order given by orderId, or of the current product list
     * when there is no such order. Each product is then marked printed in memory and in
     * POSOrdersProducts.
     */
    public void printOrders(final String type) {
        try {

            boolean includeCode  = false;
            boolean bySelection  = false;
            boolean byImage      = false;

            if (type != null) {

                // type selects the print mode. "2", "3" and "5" add the code to each line; "1",
                // "3", "4" and "5" print product by product; "4" and "5" print one ticket per
                // unit. A null or any other value groups all products by printer without codes.
                if( type.equals("2") ||
                    type.equals("3") ||
                    type.equals("5") ) {

                    includeCode = true;

                }

                if( type.equals("1") ||
                    type.equals("3") ||
                    type.equals("4") ||
                    type.equals("5") ) {

                    bySelection = true;

                }

                if( type.equals("4") ||
                    type.equals("5") ) {

                    byImage = true;

                }

            }

            String userEmail = PosSession.getInstance(context).getUserEmail();

            // Init vars
            ArrayList<PosOrder> posOrders = PosSession.getInstance(context).getVisibleItems(-1);
            ArrayList<PaymentTransaction> paymentTransactions = PosSession.getInstance(context).getTerminals2();
            ArrayList<Category> productsGroups = PosSession.getInstance(context).getProductGroups();
            ArrayList<OrderProduct2> products = toProductList();

            boolean removeSales = false;

            boolean hasPrinted = false;

            PosOrder posOrder = null;

            // The order is looked up only for a positive orderId. Otherwise posOrder stays null
            // and the current product list is used.
            if(orderId > 0) {
                for (PosOrder order : posOrders) {

                    if(order.getIdPosOrder() == orderId) {

                        posOrder = order;

                        break;

                    }

                }

            }

            if(bySelection) { // Print each product on its own

                ArrayList<OrderProduct2> filteredList = new ArrayList<>();

                if(posOrder != null && posOrder.getProducts() != null) {
                    filteredList = posOrder.getProducts();
                }

                // With no order, or an order without products, the unprinted products of the
                // current list are used instead. Only in that case is removeSales set, so the sale
                // items are synced at the end.
                if(filteredList.size() == 0) {
                    for (OrderProduct2 product : products) {

                        if(!product.isPrinted()) {
                            filteredList.add(product);

                            removeSales = true;
                        }

                    }

                } else {

                    ArrayList<OrderProduct2> unprintedList = new ArrayList<>();

                    for (OrderProduct2 filteredProduct : filteredList) {

                        if (!filteredProduct.isPrinted()) {
                            unprintedList.add(filteredProduct);
                        }

                    }

                    // Products already printed are dropped, so a repeated call prints only what
                    // was added since.
                    filteredList = unprintedList;

                }

                if(byImage) {

                    for (OrderProduct2 filteredProduct : filteredList) {

                        String alternateCode = "";

                        byte[] image = null;

                        // The image and upper-cased alternate code come from the order this
                        // product belongs to. A product with order id 0, or with no matching
                        // order, prints without them.
                        if(filteredProduct.getIdPosOrder() != 0) {
                            // Get Image

                            for (PosOrder order : posOrders) {

                                if (order.getIdPosOrder() == filteredProduct.getIdPosOrder()) {

                                    alternateCode = order.getAlternateCode().toUpperCase();

                                    if (order.getImage() != null) {
                                        image = order.getImage();
                                    }

                                    break;

                                }

                            }

                        }

                        for (PaymentTransaction transaction : paymentTransactions) {

                            if(transaction.getTerminalCode().equals(filteredProduct.getCode())) {

                                boolean printed = false;

                                String printerName = "";

                                if(transaction.getExtras() != null && transaction.getExtras().size() > 0) {
                                    for (PrinterRecord record : transaction.getExtras()) {

                                        printerName = record.getLabel();

                                        // Uses the first printer record of the matching
                                        // transaction whose route limit is above zero. Records
                                        // with a limit of zero or less are skipped.
                                        int limit = getPrinterRoute(record.getLabel());

                                        if (limit > 0) {

                                            // The group name comes from the category whose id
                                            // equals the transaction sequence. With no match it
                                            // stays empty.
                                            int groupId = transaction.getSequence();

                                            String productGroup = "";

                                            for (Category category : productsGroups) {

                                                if (category.getId() == groupId) {
                                                    productGroup = category.getName();

                                                    break;

                                                }

                                            }

                                            String text = buildProductText(
                                                    transaction.getTransactionId(),
                                                    transaction.getOperatorCode(),
                                                    filteredProduct.getDescription(),
                                                    filteredProduct.getObservations(),
                                                    filteredProduct.getGrill(),
                                                    includeCode);

                                            ArrayList<NamedItemList> itemList = new ArrayList<>();
                                            ArrayList<PrintLine> printEntries = new ArrayList<>();

                                            // No quantity goes on the line, because one ticket is
                                            // printed per unit.
                                            printEntries.add(new PrintLine(text));

                                            itemList.add(new NamedItemList(productGroup, printEntries));

                                            LogFiles.writeLog(context, "OrdersOperations",
                                                    String.format(
                                                            "PrintOrders - Product: %s %s - Printer: %s",
                                                            filteredProduct.getCode(),
                                                            filteredProduct.getDescription(),
                                                            printerName));

                                            // The quantity is cut to whole copies. For example,
                                            // 2.5 prints two tickets and 0.5 prints none, yet the
                                            // product is still marked printed below.
                                            int num = (int) filteredProduct.getQuantity();

                                            for (int m = 0; m < num; m++) {

                                                printProductImage(
                                                        limit,
                                                        printerName,
                                                        image,
                                                        alternateCode,
                                                        userEmail,
                                                        itemList);

                                            }

                                            printed = true;

                                            break;

                                        }

                                    }

                                }

                                // printerName here is the label of the last record tried. It is
                                // empty when the transaction has no printer records.
                                if (!printed) {
                                    ViewUtils.showToast(
                                            context,
                                            String.format(
                                                    context.getResources().getString(R.string.ErrorUnableToFindProductPrinter),
                                                    printerName,
                                                    filteredProduct.getDescription()),
                                            0);
                                }

                                // Only the first transaction whose terminal code equals the
                                // product code is used.
                                break;

                            }

                        }

                        // The product is marked and saved as printed even when no transaction
                        // matched its code or no printer route was found. It is not offered again
                        // on the next call.
                        filteredProduct.setPrinted(true);

                        hasPrinted = true;

                        // Update Order Product IsPrinted
                        ArrayList<ColumnValue> productFields = new ArrayList<>();

                        productFields.add(new ColumnValue("Printed", String.valueOf(
                                filteredProduct.isPrinted() ? 1 : 0)));

                        // Saved one product at a time, so products handled before a failure stay
                        // recorded as printed.
                        database.updateById(
                                filteredProduct.getIdPosOrderProduct(),
                                productFields,
                                "POSOrdersProducts",
                                "IdPosOrderProduct",
                                true);

                    }

                } else {

                    for (OrderProduct2 filteredProduct : filteredList) {

                        String alternateCode = "";

                        byte[] image = null;

                        if(filteredProduct.getIdPosOrder() != 0) {
                            // Get Image

                            for (PosOrder order : posOrders) {

                                if (order.getIdPosOrder() == filteredProduct.getIdPosOrder()) {

                                    alternateCode = order.getAlternateCode().toUpperCase();

                                    if (order.getImage() != null) {
                                        image = order.getImage();
                                    }

                                    break;

                                }

                            }

                        }

                        boolean printed = false;

                        String printerName = "";

                        for (PaymentTransaction transaction : paymentTransactions) {

                            if(transaction.getTerminalCode().equals(filteredProduct.getCode())) {

                                if(transaction.getExtras() != null && transaction.getExtras().size() > 0) {
                                    for (PrinterRecord record : transaction.getExtras()) {

                                        printerName = record.getLabel();

                                        int limit = getPrinterRoute(record.getLabel());

                                        if (limit > 0) {

                                            int groupId = transaction.getSequence();

                                            String productGroup = "";

                                            for (Category category : productsGroups) {

                                                if (category.getId() == groupId) {
                                                    productGroup = category.getName();
                                                    break;
                                                }

                                            }

                                            String text = buildProductText(
                                                    transaction.getTransactionId(),
                                                    transaction.getOperatorCode(),
                                                    filteredProduct.getDescription(),
                                                    filteredProduct.getObservations(),
                                                    filteredProduct.getGrill(),
                                                    includeCode);

                                            ArrayList<NamedItemList> itemList = new ArrayList<>();
                                            ArrayList<PrintLine> printEntries = new ArrayList<>();

                                            // Here a single ticket carries the whole quantity,
                                            // formatted for the device status.
                                            printEntries.add(new PrintLine(text,AppUtils.formatDecimal(filteredProduct.getQuantity(),
                                                    PosSession.getInstance(context).getDeviceStatus())));

                                            itemList.add(new NamedItemList(productGroup, printEntries));

                                            LogFiles.writeLog(context, "OrdersOperations",
                                                    String.format(
                                                            "PrintOrders - Product: %s %s - Printer: %s",
                                                            filteredProduct.getCode(),
                                                            filteredProduct.getDescription(),
                                                            printerName));

                                            printProductImage(
                                                    limit,
                                                    printerName,
                                                    image,
                                                    alternateCode,
                                                    userEmail,
                                                    itemList);

                                            printed = true;

                                            break;
                                        }
                                    }
                                }

                                if (!printed) {
                                    ViewUtils.showToast(
                                            context,
                                            String.format(
                                                    context.getResources().getString(R.string.ErrorUnableToFindProductPrinter),
                                                    printerName,
                                                    filteredProduct.getDescription()),
                                            0);
                                }

                                break;

                            }

                        }

                        filteredProduct.setPrinted(true);

                        hasPrinted = true;

                        // Update Order Product IsPrinted
                        ArrayList<ColumnValue> productFields = new ArrayList<>();

                        productFields.add(new ColumnValue("Printed", String.valueOf(
                                filteredProduct.isPrinted() ? 1 : 0)));

                        database.updateById(
                                filteredProduct.getIdPosOrderProduct(),
                                productFields,
                                "POSOrdersProducts",
                                "IdPosOrderProduct",
                                true);

                    }

                }

            } else{  // Group products by printer

                String alternateCode = "";

                byte[] image = null;

                // In grouped mode the image and alternate code come only from the selected order.
                // With no order they stay null and empty.
                if (posOrder != null) {

                    alternateCode = posOrder.getAlternateCode().toUpperCase();

                    if (posOrder.getImage() != null) {
                        image = posOrder.getImage();
                    }

                }

                ArrayList<OrderProduct2> filteredList = new ArrayList<>();

                if(posOrder != null && posOrder.getProducts() != null) {
                    filteredList = posOrder.getProducts();
                }

                if(filteredList.size() == 0) {
                    for (OrderProduct2 product : products) {

                        if(!product.isPrinted()) {
                            filteredList.add(product);

                            removeSales = true;
                        }

                    }

                } else {

                    ArrayList<OrderProduct2> unprintedList = new ArrayList<>();

                    for (OrderProduct2 filteredProduct : filteredList) {

                        if (!filteredProduct.isPrinted()) {
                            unprintedList.add(filteredProduct);
                        }

                    }

                    filteredList = unprintedList;

                }

                // This list holds transaction sequences, not transaction ids. They are matched
                // against category ids and getCategoryId(), and their first-seen order sets the
                // order of groups on every ticket.
                ArrayList<Integer> transactionIds = new ArrayList<>();

                ArrayList<SelectionOption> printers = new ArrayList<>();

                ArrayList<PrintEntry> printEntries = new ArrayList<>();

                for (OrderProduct2 filteredProduct : filteredList) {

                    boolean printed = false;

                    String printerName = "";

                    int documentId = 0;

                    for (PaymentTransaction transaction : paymentTransactions) {

                        if(transaction.getTerminalCode().equals(filteredProduct.getCode())) {

                            // documentId ties the product's line to the printers its transaction
                            // routes to.
                            documentId = transaction.getTransactionId();

                            if(!transactionIds.contains(transaction.getSequence())) {
                                transactionIds.add(transaction.getSequence());
                            }

                            String text = buildProductText(
                                    transaction.getTransactionId(),
                                    transaction.getOperatorCode(),
                                    filteredProduct.getDescription(),
                                    filteredProduct.getObservations(),
                                    filteredProduct.getGrill(),
                                    includeCode);

                            boolean found = false;

                            for (PrintEntry printEntry : printEntries) {

                                // Lines merge only when both the transaction id and the built text
                                // match. For example, the same item added twice with quantities 1
                                // and 2 and equal observations becomes one line with 3. Different
                                // observations give separate lines.
                                if (printEntry.getTransactionId() == documentId && printEntry.getText().equals(text)) {

                                    printEntry.setQuantity(printEntry.getQuantity()+filteredProduct.getQuantity());

                                    found = true;

                                    break;

                                }

                            }

                            if (!found) {

                                PrintEntry printEntry = new PrintEntry(
                                        transaction.getTransactionId(),
                                        transaction.getSequence(),
                                        text,
                                        filteredProduct.getQuantity());

                                printEntries.add(printEntry);

                            }

                            if(transaction.getExtras() != null && transaction.getExtras().size() > 0) {

                                for (PrinterRecord record : transaction.getExtras()) {

                                    printerName = record.getLabel();

                                    int limit = getPrinterRoute(record.getLabel());

                                    // Only the first record with a positive route limit is taken,
                                    // and printers are told apart by label and key together.
                                    if (limit > 0) {
                                        boolean containsPrinter = false;

                                        for (SelectionOption printer : printers) {

                                            if(printer.getLabel().equals(record.getLabel()) &&
                                                    printer.getKey().equals(record.getKey())) {
                                                containsPrinter = true;

                                                // The same document id can be added more than once.
                                                // The lookup below stops at the first match, so a
                                                // line is still printed only once.
                                                printer.getIds().add(documentId);

                                                break;

                                            }

                                        }

                                        if(!containsPrinter) {

                                            ArrayList<Integer> ids = new ArrayList<>();

                                            ids.add(documentId);

                                            printers.add(
                                                    new SelectionOption(
                                                            record.getLabel(),
                                                            record.getKey(),
                                                            ids,
                                                            limit));

                                        }

                                        printed = true;

                                        break;

                                    }

                                }

                            }

                            // The message here is filled with the operator code rather than the
                            // product description.
                            if (!printed) {
                                ViewUtils.showToast(
                                        context,
                                        String.format(
                                                context.getResources().getString(R.string.ErrorUnableToFindProductPrinter),
                                                printerName,
                                                transaction.getOperatorCode()),
                                        0);
                            }

                            break;

                        }

                    }

                    // Marked and saved as printed before any ticket is sent, since tickets go out
                    // only after this loop. An exception while printing leaves these products
                    // recorded as printed.
                    filteredProduct.setPrinted(true);

                    hasPrinted = true;

                    // Update Order Product IsPrinted
                    ArrayList<ColumnValue> productFields = new ArrayList<>();

                    productFields.add(new ColumnValue("Printed", String.valueOf(
                            filteredProduct.isPrinted() ? 1 : 0)));

                    database.updateById(
                            filteredProduct.getIdPosOrderProduct(),
                            productFields,
                            "POSOrdersProducts",
                            "IdPosOrderProduct",
                            true);

                }

                // PRINT
                if(printers.size() > 0) {

                    // With several printers, each one receives only the entries whose transaction
                    // id was routed to it. With a single printer, every entry goes to it,
                    // including those of products for which no route was found.
                    if (printers.size() > 1) {

                        for (SelectionOption printer : printers) {

                            String printerName =  printer.getLabel();
                            int limit = printer.getLimit();

                            ArrayList<Integer> ids = printer.getIds();

                            ArrayList<NamedItemList> itemList = new ArrayList<>();

                            // Each group is built from the entries whose category id equals this
                            // sequence.
                            for (int transactionId : transactionIds) {

                                ArrayList<PrintLine> products2 = new ArrayList<>();

                                ArrayList<PrintEntry> categoryEntries = new ArrayList<>();

                                for (PrintEntry printEntry : printEntries) {

                                    if(printEntry.getCategoryId() == transactionId) {

                                        categoryEntries.add(printEntry);

                                    }

                                }

                                for (PrintEntry printEntry : categoryEntries) {

                                    for (int id : ids) {

                                        if (id == printEntry.getTransactionId()) {

                                            products2.add(new PrintLine(printEntry.getText(),
                                                    AppUtils.formatDecimal(printEntry.getQuantity(),
                                                            PosSession.getInstance(context).getDeviceStatus())));

                                            break;

                                        }

                                    }

                                }

                                String productGroup = "";

                                for (Category category : productsGroups) {
                                    if (category.getId() == transactionId) {
                                        productGroup = category.getName();
                                        break;
                                    }
                                }

                                // A group with no lines for this printer is still added, with an
                                // empty list.
                                itemList.add(new NamedItemList(productGroup, products2));

                            }

                            // A printer with a null or empty label gets no ticket.
                            if (printerName != null && !printerName.isEmpty()) {

                                LogFiles.writeLog(context, "OrdersOperations",
                                        String.format(
                                                "PrintOrders - Printer: %s",
                                                printerName));

                                printProductImage(
                                        limit,
                                        printerName,
                                        image,
                                        alternateCode,
                                        userEmail,
                                        itemList);

                            }

                        }

                    } else {

                        String printerName =  printers.get(0).getLabel();
                        int limit = printers.get(0).getLimit();

                        ArrayList<NamedItemList> itemList = new ArrayList<>();

                        for (int transactionId : transactionIds) {

                            ArrayList<PrintLine> products2 = new ArrayList<>();

                            ArrayList<PrintEntry> categoryEntries = new ArrayList<>();

                            for (PrintEntry printEntry : printEntries) {

                                if(printEntry.getCategoryId() == transactionId) {

                                    categoryEntries.add(printEntry);

                                }

                            }

                            for (PrintEntry printEntry : categoryEntries) {

                                products2.add(
                                        new PrintLine(
                                                printEntry.getText(),
                                                AppUtils.formatDecimal(
                                                        printEntry.getQuantity(),
                                                        PosSession.getInstance(context).getDeviceStatus())));

                            }

                            String productGroup = "";

                            for (Category category : productsGroups) {
                                if (category.getId() == transactionId) {
                                    productGroup = category.getName();
                                    break;
                                }
                            }

                            itemList.add(new NamedItemList(productGroup, products2));

                        }

                        if (printerName != null && !printerName.isEmpty()) {

                            LogFiles.writeLog(context, "OrdersOperations",
                                    String.format(
                                            "PrintOrders - Printer: %s",
                                            printerName));

                            printProductImage(
                                    limit,
                                    printerName,
                                    image,
                                    alternateCode,
                                    userEmail,
                                    itemList);

                        }

                    }

                }

            }

            // The log entry is written only when at least one product was processed and the order
            // is a delivery-log or IFOOD type. hasPrinted is also set for products that found no
            // printer.
            if(hasPrinted) {
                if (posOrder != null && (posOrder.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() || posOrder.getType() == PosConstants.OrderType.IFOOD.getCode())) {

                    DeliveryLog deliveryLog = new DeliveryLog();

                    deliveryLog.setDate(new Date(System.currentTimeMillis()));
                    deliveryLog.setEmail(userEmail);
                    deliveryLog.setStatus("Impressão Cozinha");
                    deliveryLog.setIdLog(posOrder.getIdLog());
                    deliveryLog.setIdPosOrder(posOrder.getIdPosOrder());
                    deliveryLog.setIdEnterprise(posOrder.getIdEnterprise());
                    deliveryLog.setClient(posOrder.getClient());
                    deliveryLog.setDriver(posOrder.getDriver());
                    deliveryLog.setSaleOrder(posOrder.getSaleOrder());

                    // The date is stored as day/month/year text in the device's default time zone.
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                    ArrayList<ColumnValue> columns = new ArrayList<>();

                    columns.add(new ColumnValue("Date", dateFormat.format(deliveryLog.getDate())));
                    columns.add(new ColumnValue("Email", deliveryLog.getEmail()));
                    columns.add(new ColumnValue("Status", deliveryLog.getStatus()));
                    columns.add(new ColumnValue("IdLog", String.valueOf(deliveryLog.getIdLog())));
                    columns.add(new ColumnValue("IdPosOrder", String.valueOf(deliveryLog.getIdPosOrder())));
                    columns.add(new ColumnValue("IdEnterprise", String.valueOf(deliveryLog.getIdEnterprise())));
                    columns.add(new ColumnValue("Client", deliveryLog.getClient()));
                    columns.add(new ColumnValue("Driver", String.valueOf(deliveryLog.getDriver())));
                    columns.add(new ColumnValue("SaleOrder", deliveryLog.getSaleOrder()));

                    // Exactly one log row is added per call that prints an order of these types.
                    database.insertGetSequence(columns, "POSOrdersLogs", true);

                }
            }

            // Update Current Sale
            if(removeSales) {

                // Each product updates only the first sale item with the same code. Products
                // sharing a code overwrite that item's flag, and the last one wins.
                for (OrderProduct2 product : products) {

                    ArrayList<SaleItem> saleItems = PosSession.getInstance(context).getSale().getItems();

                    for (SaleItem saleItem : saleItems) {

                        if (saleItem.getCode().equals(product.getCode())) {

                            saleItem.setPrinted(product.isPrinted());

                            break;

                        }

                    }

                }

            }

        } catch (Exception ex) {

            // Any failure, including a missing context or database, is only logged. Products saved
            // as printed before it stay printed.
            ex.printStackTrace();

            LogFiles.writeCrashLog(context, "OrdersOperations", ex.getMessage(), ex.getStackTrace());

        }

    }

}
