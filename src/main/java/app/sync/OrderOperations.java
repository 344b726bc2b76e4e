package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import app.printing.BitmapFiles;
import app.printing.BitmapRenderer;
import app.printing.DocumentType;
import app.printing.PrintConfig;
import app.receipt.OrderPrintData;
import app.receipt.PrintLine;
import app.receipt.PrintSection;

public class OrderOperations {
    private Context context;
    private DatabaseHelper database;
    private static OrderOperations instance;

    private ArrayList<OrderPayment2> payments = new ArrayList<>();
    private int orderId;

    private int documentLimit;

    private OrderState orderState;

    public OrderOperations(Context ctx) {
        database = DatabaseHelper.getInstance(ctx);
        context = ctx;
    }

    /**
     * Appends an observation line to the receipt of the terminal with the given code; null or
     * empty code or observation does nothing.
     */
    private void addProductObservation(String terminalCode, String observation) {
        if (terminalCode != null && !terminalCode.isEmpty()) {
            if (observation != null && !observation.isEmpty()) {
                for (PaymentTransaction terminal : PosSession.getInstance(context).getTerminals2()) {
                    if (terminal.getTerminalCode().equals(terminalCode)) {
                        String[] observations = new String[0];

                        // Line breaks are removed so the observation stays one line and can match
                        // one of the lines split out of the receipt.
                        observation = observation
                                .replace("\r", "")
                                .replace("\n", "")
                                .trim();

                        if (terminal.getReceipt() != null && !terminal.getReceipt().isEmpty()) {
                            // Carriage returns are dropped before splitting, so "A\r\nB" yields
                            // the lines "A" and "B".
                            observations = terminal.getReceipt()
                                    .replace("\r", "")
                                    .trim()
                                    .split("\n");
                        }

                        // An observation already present as a whole line is skipped and nothing is
                        // written to the database.
                        if (!Arrays.asList(observations).contains(observation)) {
                            if (terminal.getReceipt() != null && !terminal.getReceipt().isEmpty()) {
                                terminal.setReceipt(terminal.getReceipt() + "\n" + observation);
                            } else {
                                terminal.setReceipt(observation);
                            }

                            ArrayList<ColumnValue> columnValues = new ArrayList<>();
                            columnValues.add(new ColumnValue("Observations", terminal.getReceipt()));

                            // The whole receipt text is saved as the Observations column of the
                            // Products row whose IdProduct is the transaction id.
                            database.updateById(terminal.getTransactionId(), columnValues, "Products", "IdProduct", true);
                        }

                        // Only the first terminal with a matching code is updated.
                        break;
                    }
                }
            }
        }
    }

    // A limit of zero in either setting blocks new commands; a missing or negative limit allows them.
    private boolean checkCommandLimit() {
        try {
            if (PosSession.getInstance(context).isLoaded()) {
                String userCode = PosSession.getInstance(context).getUserCode();
                int terminalLimit = -1;
                int enterpriseLimit = -1;

                if (userCode != null && !userCode.isEmpty()) {
                    // The same XML path is read twice, keyed first by the user code and then by
                    // the enterprise digest.
                    String value = XmlValueReader.selectValue(context, "XML/MAXDOCUMENTOS/PDVCOMANDAS", userCode);

                    if (value != null && !value.isEmpty()) {
                        try {
                            terminalLimit = Integer.parseInt(value);
                        } catch (Exception err) {
                            err.printStackTrace();
                        }

                        // A negative value is normalized to -1, the same as a missing or
                        // unparsable one, so only zero or positive values take part in the
                        // decision.
                        if (terminalLimit <= -1) terminalLimit = -1;
                    }
                }

                Invoice enterprise = PosSession.getInstance(context).getEnterprise();

                if (enterprise != null) {
                    if (enterprise.getDigest() != null && !enterprise.getDigest().isEmpty()) {
                        String value = XmlValueReader.selectValue(context, "XML/MAXDOCUMENTOS/PDVCOMANDAS", enterprise.getDigest());

                        if (value != null && !value.isEmpty()) {
                            try {
                                enterpriseLimit = Integer.parseInt(value);
                            } catch (Exception err) {
                                err.printStackTrace();
                            }

                            if (enterpriseLimit <= -1) enterpriseLimit = -1;
                        }
                    }
                }

                // When neither source gives a usable value the method falls through to true, as it
                // does when the session is not loaded or anything throws.
                if (terminalLimit > -1 || enterpriseLimit > -1) {
                    // terminalLimit 3 with enterpriseLimit 0 gives false; terminalLimit -1 with
                    // enterpriseLimit 5 gives true; a positive limit is only compared to zero
                    // here, never counted against.
                    boolean permission = terminalLimit <= -1 || terminalLimit > 0;
                    permission = permission && (enterpriseLimit <= -1 || enterpriseLimit > 0);

                    return permission;
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
            LogFiles.writeCrashLog(context, "OrdersOperations", err.getMessage(), err.getStackTrace());
        }

        return true;
    }

    // Returns 1 for the POS printer, 2 for the product printer and 0 when the name matches neither.
    private int getPrinterRoute(String printerName) {
        try {
            OrderExtras extras = PosSession.getInstance(context).getDeviceConfig();
            String bartender = "";
            String ticket = "";

            if (extras != null) {
                if (extras.getSubtitle() != null && !extras.getSubtitle().isEmpty()) bartender = extras.getSubtitle();
                if (extras.getFormat() != null && !extras.getFormat().isEmpty()) ticket = extras.getFormat();
            }

            // Route 1 is tested first, so a name matching both the subtitle and the format gives
            // 1; "POSPrinter" and "ProductPrinter" only match when their setting is non-empty.
            if (!bartender.isEmpty() && (printerName.equals(bartender) || printerName.equals("POSPrinter"))) {
                return 1;
            } else if (!ticket.isEmpty() && (printerName.equals(ticket) || printerName.equals("ProductPrinter"))) {
                return 2;
            }
        } catch (Exception err) {
            // A null printerName throws on equals and ends up returning 0.
            err.printStackTrace();
            LogFiles.writeCrashLog(context, "OrdersOperations", err.getMessage(), err.getStackTrace());
        }

        return 0;
    }

    /**
     * The first context passed is kept; later calls return the same instance whatever context they
     * pass.
     */
    public static OrderOperations getInstance(Context context) {
        if (instance == null) instance = new OrderOperations(context);
        return instance;
    }

    /**
     * Builds the uppercase print text of a product, adding a grid or option line for item codes
     * found in printerAddress and, when asked, the footer under a dashed rule.
     */
    private String buildProductText(int idProduct, String value, String printerAddress, String footer,
                                    String grill, boolean includeFooter) {
        try {
            value = value.toUpperCase();

            for (PaymentTransaction product : PosSession.getInstance(context).getTerminals2()) {
                if (product.getTransactionId() != idProduct) continue;

                if (grill != null && !grill.isEmpty() && product.getItems() != null && product.getItems().size() > 0) {
                    for (Limit item : product.getItems()) {
                        if (item.getName().equals(grill)) {
                            // The grill item's code is appended to printerAddress, so the code
                            // checks below also match the selected grill even when the caller's
                            // address lacks it.
                            printerAddress = printerAddress + item.getCode().toUpperCase();
                            break;
                        }
                    }
                }

                if (product.getResultCode() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() ||
                        product.getResultCode() == PosConstants.BarcodeType.BARCODE_GRILL.getCode()) {
                    if (product.getItems() != null && product.getItems().size() > 0) {
                        for (Limit item : product.getItems()) {
                            if (printerAddress.toUpperCase().contains(item.getCode().toUpperCase())) {
                                // "\\n" writes the two characters backslash and n into the text,
                                // not a newline character; the footer lines use the same form.
                                value = value + String.format("\\nGRADE: %s",
                                        item.getCode().toUpperCase());
                                break;
                            }
                        }
                    }
                } else if (product.getResultCode() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) {
                    if (product.getItems() != null && product.getItems().size() > 0) {
                        for (Limit item : product.getItems()) {
                            if (printerAddress.toUpperCase().contains(item.getCode().toUpperCase())) {
                                value = value + String.format("\\nOPCAO: %s",
                                        item.getCode().toUpperCase());
                                break;
                            }
                        }
                    }
                } else if (product.getResultCode() == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
                    if (product.getItems() != null && product.getItems().size() > 0) {
                        String result = "\\nOPCOES:";

                        for (Limit item : product.getItems()) {
                            if (printerAddress.toUpperCase().contains(item.getCode().toUpperCase())) {
                                result += String.format(" %s +", item.getCode().toUpperCase());
                            }
                        }

                        // Each matched code adds " CODE +", and dropping the last character leaves
                        // the final "+" off, so matches P and G give "\nOPCOES: P + G " with a
                        // trailing space.
                        value = value + result.substring(0, result.length() - 1);
                    }
                }

                // Only the first product with the requested id is used; an unknown id leaves value
                // without a variant line.
                break;
            }

            if (includeFooter) {
                if (footer != null && !footer.isEmpty()) {
                    value = value + "\\n";
                    value = value + "---------------------------------------";
                    value = value + "\\n";
                    value = value + footer.toUpperCase();
                }
            }
        } catch (Exception err) {
            // On any exception the text built so far is returned.
            err.printStackTrace();
            LogFiles.writeCrashLog(context, "OrdersOperations", err.getMessage(), err.getStackTrace());
        }

        return value;
    }

    /**
     * Copies the current sale's items into a new list; after an exception it holds the items
     * copied so far.
     */
    private ArrayList<OrderProduct2> toProductList() {
        ArrayList<OrderProduct2> list = new ArrayList<>();

        try {
            for (SaleItem product : PosSession.getInstance(context).getSale().getProducts()) {
                OrderProduct2 current = new OrderProduct2();
                current.setCode(product.getCode());
                current.setGrill(product.getGrill());
                current.setDescription(product.getDescription());
                current.setType(product.getType());
                current.setUnitPrice(product.getUnitPrice());
                current.setQuantity(product.getQuantity());
                current.setTotalPrice(product.getTotalPrice());
                current.setTaxValue1(product.getTaxValue1());
                current.setTaxValue1Calc(product.getTaxValue1Calc());
                current.setTaxValue1Part(product.getTaxValue1Part());
                current.setTaxValue2(product.getTaxValue2());
                current.setTaxValue2Calc(product.getTaxValue2Calc());
                current.setTaxValue2Part(product.getTaxValue2Part());
                current.setTaxValue3(product.getTaxValue3());
                current.setTaxValue3Calc(product.getTaxValue3Calc());
                current.setTaxValue3Part(product.getTaxValue3Part());
                current.setTaxValue4(product.getTaxValue4());
                current.setTaxValue4Calc(product.getTaxValue4Calc());
                current.setTaxValue4Part(product.getTaxValue4Part());
                current.setDiscountUser(product.getDiscountUser());
                current.setDiscountUserPercentage(product.getDiscountUserPercentage());
                current.setDiscount(product.getDiscount());
                current.setDiscountType(product.getDiscountType());
                current.setDiscountPercentage(product.getDiscountPercentage());
                current.setAddition(product.getAddition());
                current.setAdditionPercentage(product.getAdditionPercentage());
                current.setCfop(product.getCfop());
                // The printed flag is taken from the sale item's selection state.
                current.setPrinted(product.isSelected());
                current.setTempId(product.getSequence());
                current.setObservations(product.getObservations());
                current.setOptions(product.getOptions());
                current.setIdPosProduct(product.getIdProduct());
                list.add(current);
            }
        } catch (Exception err) {
            err.printStackTrace();
            LogFiles.writeCrashLog(context, "OrdersOperations", err.getMessage(), err.getStackTrace());
        }

        return list;
    }

    private void printProductImage(int printerRoute, String printerType, byte[] image,
                                   String documentTitle, String terminalCode, ArrayList<NamedItemList> sections) {
        try {
            // One timestamp feeds the printed date, the printed time and the file name, so all
            // three match.
            java.util.Date currentDate = new Date(System.currentTimeMillis());
            DateFormat orderDate = new SimpleDateFormat("dd/MM/yyyy");
            DateFormat orderTime = new SimpleDateFormat("HH:mm:ss");
            ReceiptData current = PosSession.getInstance(context).getServer();
            OrderExtras extras = PosSession.getInstance(context).getDeviceConfig();

            String address = "";
            String selectedPrinterType = "NETWORK_PRINTER";
            String suffix = "";
            int printerWidth = 0;
            int printerHeight = 0;
            int quality = 0;
            int dpi = 0;
            int port = 0;
            int marginTop = 0;

            // Without server data every numeric setting stays zero and the caller's printerType is
            // used.
            if (current != null) {
                if (printerRoute == 1) {
                    marginTop = current.getServiceFee();
                    port = current.getVat();
                    dpi = current.getCst();
                    quality = current.getCfop();
                    printerHeight = current.getRounding();
                    printerWidth = PosConstants.SharedConnectionType.LOCAL.getCode();

                    // A non-empty customer document wins as a TCP address; otherwise the device
                    // config decides the connection type and, for shared connections, the suffix.
                    if (current.getCustomerDocument() != null && !current.getCustomerDocument().isEmpty()) {
                        address = current.getCustomerDocument();
                        printerWidth = PosConstants.SharedConnectionType.TCP.getCode();
                    } else {
                        if (extras.getSubtitle() != null && !extras.getSubtitle().isEmpty()) {
                            printerWidth = extras.getPosition();

                            if (extras.getPosition() == PosConstants.SharedConnectionType.TCP.getCode() &&
                                    !extras.getLevel().isEmpty()) {
                                address = extras.getLevel();
                            }

                            selectedPrinterType = printerType;

                            if (extras.getPosition() == PosConstants.SharedConnectionType.SHARED.getCode()) {
                                suffix = extras.getKeyName();
                            }
                        } else {
                            selectedPrinterType = printerType;
                        }
                    }

                } else if (printerRoute == 2) {
                    // Route 2 reads its settings only from the first entry of getLines; later
                    // entries are ignored.
                    if (current.getLines() != null && current.getLines().size() > 0) {
                        marginTop = current.getLines().get(0).getNumber();
                        port = current.getLines().get(0).getMargin();
                        dpi = current.getLines().get(0).getHeight();
                        quality = current.getLines().get(0).getWidth();
                        printerHeight = current.getLines().get(0).getDensity();
                        printerWidth = PosConstants.SharedConnectionType.LOCAL.getCode();

                        if (current.getLines().get(0).getAddress() != null && !current.getLines().get(0).getAddress().isEmpty()) {
                            address = current.getLines().get(0).getAddress();
                            printerWidth = PosConstants.SharedConnectionType.TCP.getCode();

                            if (current.getLines().get(0).getSharedName() != null && !current.getLines().get(0).getSharedName().isEmpty()) {
                                selectedPrinterType = printerType;
                            }
                        } else {
                            selectedPrinterType = printerType;
                        }
                    } else {
                        selectedPrinterType = printerType;
                    }

                    // A configured format on the device config overrides the connection type and
                    // may replace the address taken from the first line entry.
                    if (extras.getFormat() != null && !extras.getFormat().isEmpty()) {
                        printerWidth = extras.getWidth();

                        if (extras.getWidth() == PosConstants.SharedConnectionType.TCP.getCode() &&
                                !extras.getPrefix().isEmpty()) {
                            address = extras.getPrefix();
                        }

                        if (extras.getWidth() == PosConstants.SharedConnectionType.SHARED.getCode()) {
                            suffix = extras.getSuffix();
                        }
                    }
                } else {
                    selectedPrinterType = printerType;
                }
            } else {
                selectedPrinterType = printerType;
            }

            // Zero means nothing was configured for these two, so port falls back to 384 and
            // printerHeight to 100; the other values stay zero.
            if (port == 0) port = 384;
            if (printerHeight == 0) printerHeight = 100;

            OrderPrintData data = new OrderPrintData();
            data.setImage(image);
            data.setTitle(documentTitle);
            data.setDate(orderDate.format(currentDate));
            data.setTime(orderTime.format(currentDate));
            data.setAttendant(terminalCode);

            for (NamedItemList section : sections) {
                PrintSection printSection = new PrintSection(section.getName());

                for (NamedValue line : section.getItems()) {
                    printSection.getLines().add(new PrintLine(line.getName(), line.getValue()));
                }

                data.getSections().add(printSection);
            }

            // The settings go in this order: margin from port, height from dpi, width from
            // quality, density from printerHeight; marginTop appears only in the file name.
            PrintConfig printConfig = new PrintConfig();
            printConfig.setMargin(port);
            printConfig.setHeight(dpi);
            printConfig.setWidth(quality);
            printConfig.setDensity(printerHeight);
            printConfig.setSource(DocumentType.Orders);
            printConfig.setCanvasPreset(data);
            printConfig.setEnabled(true);

            Bitmap product = new BitmapRenderer().render(printConfig);
            DateFormat format = new SimpleDateFormat("ddMMyyyyHHmmssSSS");
            String date = format.format(currentDate);
            // isEnabled is read after rendering, so the suffix follows whatever state the config
            // holds at that point.
            String cut = !printConfig.isEnabled() ? "" : "-CUT";

            // The file name carries the print settings in a fixed order: timestamp, printer type,
            // connection code, address, marginTop, suffix, port, then "-CUT" when enabled; empty
            // address or suffix leave two adjacent hyphens.
            String name = String.format(
                    "PRINT%s-%s-%s-%s-%s-%s-%s%s.png",
                    date,
                    selectedPrinterType,
                    String.valueOf(printerWidth),
                    address,
                    String.valueOf(marginTop),
                    suffix,
                    String.valueOf(port),
                    cut);

            BitmapFiles.saveBitmap(context, product, name, "/products/");
            // The bitmap is recycled right after saving and cannot be drawn again.
            product.recycle();
            LogFiles.writeLog(context, "OrdersOperations", String.format("PrintProduct - Printer: %s - File: %s", selectedPrinterType, name));

        } catch (Exception err) {
            err.printStackTrace();
            LogFiles.writeCrashLog(context, "OrdersOperations", err.getMessage(), err.getStackTrace());
        }
    }

    /**
     * Sends the order and its log rows only when the first SyncSettings row has StartSync = 1 and
     * the order is visible and not locked.
     */
    private void syncOrderLogs(int idPosOrder) {
        try {
            ArrayList<ContentValues> values = database.queryRows("SyncSettings", "");

            if (values != null && values.size() > 0) {
                ContentValues sync = values.get(0);

                if (sync != null) {
                    if (sync.getAsInteger("StartSync") == 1) {
                        for (PosOrder posOrder : PosSession.getInstance(context).getVisibleItems(-1)) {
                            if (posOrder.getIdPosOrder() == idPosOrder && !posOrder.isLocked()) {
                                ArrayList<DeliveryLog> logs = new ArrayList<>();
                                ArrayList<ContentValues> contents = database.queryRows("POSOrdersLogs",
                                        String.format("WHERE %s = %d AND %s = %d",
                                                "IdPosOrder", posOrder.getIdPosOrder(),
                                                "IdLog", posOrder.getIdLog()));
                                DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                                for (ContentValues content : contents) {
                                    logs.add(new DeliveryLog(
                                            content.getAsInteger("IdPOSOrderLog"),
                                            content.getAsString("Date") != null && !content.getAsString("Date").equals("0") ?
                                                    format.parse(content.getAsString("Date")) : null,
                                            content.getAsString("Email"),
                                            content.getAsString("Status"),
                                            content.getAsString("Color"),
                                            content.getAsInteger("IdPosOrder"),
                                            content.getAsInteger("IdLog"),
                                            content.getAsInteger("IdEnterprise"),
                                            content.getAsString("Client"),
                                            content.getAsInteger("Driver"),
                                            content.getAsString("SaleOrder"),
                                            content.getAsString("EmailContent")));
                                }

                                SyncManager.getInstance(context).sendPosOrders(posOrder, logs);

                                // Only the first matching order is sent.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
            LogFiles.writeCrashLog(context, "Operations", err.getMessage(), err.getStackTrace());
        }
    }

    private void updateOrderStatus(PosOrder order, String email, String status, String color,
                                   boolean orderNo) {
        try {
            // Only the two order types checked here get status logs; any other type is ignored.
            if (order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() ||
                    order.getType() == PosConstants.OrderType.IFOOD.getCode()) {
                int log = order.getIdLog();

                // A new log id is picked when the status is "Nova" or the order has none: counting
                // up from the current id to the first value not used as IdPOSOrderLog by any log
                // row of the enterprise, so current 0 with existing 1, 2, 4 gives 3.
                if (status.equals("Nova") || log == 0) {
                    ArrayList<Integer> logs = new ArrayList<>();
                    ArrayList<ContentValues> values = database.queryRows(
                            "POSOrdersLogs", String.format("WHERE %s = %d",
                                    "IdEnterprise", order.getIdEnterprise()));

                    for (ContentValues value : values) {
                        logs.add(value.getAsInteger("IdPOSOrderLog"));
                    }

                    do {
                        log++;
                    } while (logs.contains(log));

                    order.setIdLog(log);

                    ArrayList<ColumnValue> columnValues = new ArrayList<>();
                    columnValues.add(new ColumnValue("IdLog", String.valueOf(order.getIdLog())));

                    // The new IdLog is stored on the order row before any log row is written, so
                    // later calls reuse it unless the status is "Nova" again.
                    database.updateById(order.getIdPosOrder(), columnValues, "POSOrders", "IdPosOrder", true);
                }

                // A log row is inserted only when status differs from the greatest Status value
                // returned for POSOrdersLogs; an equal status writes nothing and skips the
                // observation update too.
                String lastStatus = database.getMaxValue("POSOrdersLogs", "Status");

                if (!lastStatus.equals(status)) {
                    DeliveryLog posLog = new DeliveryLog();
                    posLog.setDate(new Date(System.currentTimeMillis()));
                    posLog.setEmail(email);
                    posLog.setStatus(status);
                    posLog.setColor(color);
                    posLog.setIdLog(log);
                    posLog.setIdPosOrder(order.getIdPosOrder());
                    posLog.setIdEnterprise(order.getIdEnterprise());
                    posLog.setClient(order.getClient());
                    posLog.setDriver(order.getDriver());
                    posLog.setSaleOrder(order.getSaleOrder());

                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                    ArrayList<ColumnValue> columnValues = new ArrayList<>();
                    columnValues.add(new ColumnValue("Date", dateFormat.format(posLog.getDate())));
                    columnValues.add(new ColumnValue("Email", posLog.getEmail()));
                    columnValues.add(new ColumnValue("Status", posLog.getStatus()));
                    columnValues.add(new ColumnValue("Color", posLog.getColor()));
                    columnValues.add(new ColumnValue("IdLog", String.valueOf(posLog.getIdLog())));
                    columnValues.add(new ColumnValue("IdPosOrder", String.valueOf(posLog.getIdPosOrder())));
                    columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(posLog.getIdEnterprise())));
                    columnValues.add(new ColumnValue("Client", posLog.getClient()));
                    columnValues.add(new ColumnValue("Driver", String.valueOf(posLog.getDriver())));
                    columnValues.add(new ColumnValue("SaleOrder", posLog.getSaleOrder()));

                    database.insertGetSequence(columnValues, "POSOrdersLogs", true);

                    // With orderNo set, a non-empty color and a sale order, the sale order's
                    // InternalObservations gets a new line of the form "HH:mm status - email".
                    if (orderNo) {
                        if (posLog.getColor() != null && !posLog.getColor().isEmpty()) {
                            if (posLog.getSaleOrder() != null && !posLog.getSaleOrder().isEmpty()) {
                                ContentValues item = database.queryFirstRow("Orders",
                                        String.format("WHERE %s = %d AND %s = %d",
                                                "IdEnterprise", order.getIdEnterprise(),
                                                "Code", order.getSaleOrder()));

                                if (item != null) {
                                    int idOrder = item.getAsInteger("IdOrder");
                                    // The existing observations are kept and the new entry goes on
                                    // its own line.
                                    String description = (item.getAsString("InternalObservations") + "\n");
                                    java.text.DateFormat sdfHour = new SimpleDateFormat("HH:mm");
                                    description += String.format("%s %s - %s", sdfHour.format(posLog.getDate()), posLog.getStatus(), posLog.getEmail());
                                    ArrayList<ColumnValue> update2 = new ArrayList<>();
                                    update2.add(new ColumnValue("InternalObservations", description));
                                    database.updateById(idOrder, update2, "Orders", "IdOrder", true);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
            LogFiles.writeCrashLog(context, "OrdersOperations", err.getMessage(), err.getStackTrace());
        }
    }

    // Intentionally does nothing.
    private void ignoreEvent(int first, int second) {}

}
