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
import app.sync.PosConstants.ActivationState;
import app.sync.PosConstants.LogType;
import app.sync.PosConstants.OrderType;
import app.sync.PosConstants.ReportType;
import br.com.torvelio.pdvdroid.R;
import android.widget.Toast;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import android.text.Html;
import app.receipt.DeliveryInfo;
import app.receipt.DocumentPrintData;
import app.receipt.NfeDocItem;
import app.receipt.NfePayment;
import app.receipt.ReceiptHeader;

public class OrderOperations {

	private Context context;
	private DatabaseHelper database;
	private static OrderOperations instance;
	private ArrayList<PosPayment> payments = new ArrayList<>();
	private int orderId;
	private int documentLimit;
	private OpenComanda listener;
	private int auxiliaryId;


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
                for (PaymentTransaction terminal : PosSession.getInstance(context).getProducts()) {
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

            for (PaymentTransaction product : PosSession.getInstance(context).getProducts()) {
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
    private ArrayList<PosOrderProduct> toProductList() {
        ArrayList<PosOrderProduct> list = new ArrayList<>();

        try {
            for (SaleItem product : PosSession.getInstance(context).getSale().getItems()) {
                PosOrderProduct current = new PosOrderProduct();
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
            ReceiptData current = PosSession.getInstance(context).getSettings();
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
                    marginTop = current.getPosPrinterPort();
                    port = current.getPosPrinterPrinterWidth();
                    dpi = current.getPosPrinterPrinterLeft();
                    quality = current.getPosPrinterPrinterRight();
                    printerHeight = current.getPosPrinterFontSize();
                    printerWidth = PosConstants.SharedConnectionType.LOCAL.getCode();

                    // A non-empty POS printer IP address wins as a TCP address; otherwise the device
                    // config decides the connection type and, for shared connections, the suffix.
                    if (current.getPosPrinterIpAddress() != null && !current.getPosPrinterIpAddress().isEmpty()) {
                        address = current.getPosPrinterIpAddress();
                        printerWidth = PosConstants.SharedConnectionType.TCP.getCode();
                    } else {
                        if (extras.getSubtitle() != null && !extras.getSubtitle().isEmpty()) {
                            printerWidth = extras.getPosition();

                            if (extras.getPosition() == PosConstants.SharedConnectionType.TCP.getCode() &&
                                    !extras.getText().isEmpty()) {
                                address = extras.getText();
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
                    // Route 2 reads its settings only from the first entry of getProductPrinters; later
                    // entries are ignored.
                    if (current.getProductPrinters() != null && current.getProductPrinters().size() > 0) {
                        marginTop = current.getProductPrinters().get(0).getNumber();
                        port = current.getProductPrinters().get(0).getMargin();
                        dpi = current.getProductPrinters().get(0).getHeight();
                        quality = current.getProductPrinters().get(0).getWidth();
                        printerHeight = current.getProductPrinters().get(0).getDensity();
                        printerWidth = PosConstants.SharedConnectionType.LOCAL.getCode();

                        if (current.getProductPrinters().get(0).getAddress() != null && !current.getProductPrinters().get(0).getAddress().isEmpty()) {
                            address = current.getProductPrinters().get(0).getAddress();
                            printerWidth = PosConstants.SharedConnectionType.TCP.getCode();

                            if (current.getProductPrinters().get(0).getSharedName() != null && !current.getProductPrinters().get(0).getSharedName().isEmpty()) {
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

                for (PrintLine line : section.getItems()) {
                    printSection.getLines().add(new PrintLine(line.getLabel(), line.getValue()));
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

                // A log row is inserted only when status differs from the Status of the latest
                // log row of this order and log id; an equal status writes nothing and skips the
                // observation update too.
                String lastStatus = "";
                int lastLogRow = -1;
                for (ContentValues row : database.queryRows("POSOrdersLogs", String.format("WHERE %s = %d AND %s = %d",
                        "IdPosOrder", order.getIdPosOrder(), "IdLog", log))) {
                    Integer rowId = row.getAsInteger("IdPOSOrderLog");
                    if (rowId != null && rowId > lastLogRow) {
                        lastLogRow = rowId;
                        lastStatus = row.getAsString("Status");
                    }
                }

                if (!status.equals(lastStatus)) {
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
                                        String.format("WHERE %s = %d AND %s = '%s'",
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
    /**
     * Drops the current order, its payments and its listener without writing to the database. It
     * also clears the session's device listener, re-initialises the session and removes the
     * processor's customer.
     */
    public void reset() {
        orderId = 0;
        payments = new ArrayList<>();
        listener = null;
        PosSession.getInstance(context).setSale(null);
        PosSession.getInstance(context).initializeSale();
        PaymentProcessor.getInstance(context).setCustomer(null);
    }
    public void updateOrderStatus(int status) {
        try {
            // An orderId of 0 or less means there is no current order. The call then does nothing
            // and leaves all state as it is.
            if (orderId > 0) {
                ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
                for (PosOrder o : orders) {
                    if (o.getIdPosOrder() == orderId) {
                        // Every status test below compares against the DISABLED code. The PUSH_POP
                        // branch also rewrites status to this value.
                        int prebillPrinted = PosConstants.ActivationState.DISABLED.getCode();
                        // FOOD orders skip the whole else branch. LOCKED is set in memory only,
                        // but the log sync and working-state reset below still run.
                        if (o.getType() == PosConstants.OrderType.FOOD.getCode() && status == prebillPrinted) {
                            o.setOrderStatus(PosConstants.ActivationState.LOCKED.getCode());
                        } else {
                            if ((o.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() ||
                                    o.getType() == PosConstants.OrderType.IFOOD.getCode()) && status == prebillPrinted) {
                                String state = PosSession.getInstance(context).getUserEmail();
                                o.setOrderStatus(PosConstants.ActivationState.FINISHED.getCode());
                                updateOrderStatus(o, state, "Finalizada", "#E1FFDE", true);
                            }
                            if ((o.getType() == PosConstants.OrderType.DELIVERY.getCode() || o.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() ||
                                    o.getType() == PosConstants.OrderType.IFOOD.getCode())
                                    && o.getOrderStatus() != PosConstants.ActivationState.CLOSED.getCode() && status == prebillPrinted) {
                                if (o.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()) {
                                    createOrder(o.getIdPosOrder());
                                }
                                if (!o.isCollect()) {
                                    o.isDriveThru();
                                }
                            }
                            if (o.getType() == PosConstants.OrderType.REQUEST.getCode() && o.getOrderStatus() != PosConstants.ActivationState.CLOSED.getCode() && status == prebillPrinted) {
                                ignoreEvent(o.getIdPosOrder(), 1);
                            }
                            if (o.getType() == PosConstants.OrderType.PUSH_POP.getCode() && status == PosConstants.ActivationState.ENABLED.getCode()) {
                                // status is reassigned here, so the save further down stores the
                                // DISABLED code for a PUSH_POP order called with ENABLED. The loop
                                // breaks after the matching order, so no other order sees the
                                // change.
                                status = prebillPrinted;
                            }
                            // DELIVERY_LOG and IFOOD orders never reach either database write.
                            // Their FINISHED status above exists only in memory and in the
                            // notification.
                            if (o.getType() != PosConstants.OrderType.DELIVERY_LOG.getCode() && o.getType() != PosConstants.OrderType.IFOOD.getCode()) {
                                String value = XmlValueReader.selectValue(context, "XML/DONOTDELETEORDERTYPE",
                                        PosSession.getInstance(context).getEnterprise().getDigest());
                                // A negative configured value skips the keep branch and clears the
                                // order. A non-numeric value makes parseInt throw into the catch
                                // below. In that case the order is neither saved nor cleared, and
                                // orderId, listener and payments keep their values.
                                int donotdeleteorderType = -1;
                                // Orders of the configured type keep their content; only the status is saved
                                if (value != null && !value.isEmpty()
                                        && (donotdeleteorderType = Integer.parseInt(value)) >= 0
                                        && o.getType() == donotdeleteorderType) {
                                    o.setOrderStatus(status);
                                    ArrayList<ColumnValue> columns = new ArrayList<>();
                                    columns.add(new ColumnValue("OrderStatus", String.valueOf(o.getOrderStatus())));
                                    database.updateById(o.getIdPosOrder(), columns, "POSOrders", "IdPosOrder", true);
                                } else {
                                    // The child rows are deleted first, and only then are the
                                    // in-memory lists emptied, so both stay in step.
                                    database.deleteRow(o.getIdPosOrder(), "POSOrdersProducts", "IdPosOrder", true);
                                    database.deleteRow(o.getIdPosOrder(), "POSOrdersPayments", "IdPosOrder", true);
                                    o.setProducts(new ArrayList<>());
                                    o.setPayments(new ArrayList<>());
                                    o.setOrderStatus(status);
                                    o.setTotal(0.0);
                                    o.setDiscount(0.0);
                                    o.setAddition(0.0);
                                    o.setCredit(0.0);
                                    o.setPayment(0);
                                    o.setClient(null);
                                    o.setClientDescription(null);
                                    o.setTaxNumber(null);
                                    o.setDriver(0);
                                    o.setSeller(null);
                                    o.setReferenceId(null);
                                    o.setShortReference(null);
                                    o.setDiscountVoucher(0.0);
                                    o.setAddress(null);
                                    o.setNeighborhood(null);
                                    o.setCity(null);
                                    o.setZipCode(null);
                                    o.setState(null);
                                    o.setDoorNumber(null);
                                    o.setComplement(null);
                                    o.setCityCode(0);
                                    o.setPhoneNumber(null);
                                    o.setObservations(null);
                                    o.setChargeId(null);
                                    o.setSaleOrder(null);
                                    o.setIdLog(0);
                                    o.setLatitude(null);
                                    o.setLongitude(null);
                                    o.setCollect(false);
                                    o.setPrebillPrinted(false);
                                    o.setDriveThru(false);
                                    o.setCarInfo(null);
                                    o.setTransactionId(0);
                                    o.setOriginalOrderId(0);
                                    // The main description is kept as the alternate code before it
                                    // is cleared. It is saved in the "Description" column. A null
                                    // or empty description leaves the earlier alternate code in
                                    // place.
                                    if (o.getMainDescription() != null && !o.getMainDescription().isEmpty()) {
                                        o.setAlternateCode(o.getMainDescription());
                                    }
                                    o.setMainDescription(null);
                                    o.setLocked(false);
                                    // This list must name every field cleared above. A field reset
                                    // in memory but left out here keeps its old value in the
                                    // POSOrders row. Products and payments are not listed because
                                    // their rows were deleted above.
                                    ArrayList<ColumnValue> columns = new ArrayList<>();
                                    columns.add(new ColumnValue("Client", o.getClient()));
                                    columns.add(new ColumnValue("ClientDescription", o.getClientDescription()));
                                    columns.add(new ColumnValue("TaxNumber", o.getTaxNumber()));
                                    columns.add(new ColumnValue("Discount", String.valueOf(o.getDiscount())));
                                    columns.add(new ColumnValue("Total", String.valueOf(o.getTotal())));
                                    columns.add(new ColumnValue("Credit", String.valueOf(o.getCredit())));
                                    columns.add(new ColumnValue("OrderStatus", String.valueOf(o.getOrderStatus())));
                                    columns.add(new ColumnValue("Payment", String.valueOf(o.getPayment())));
                                    columns.add(new ColumnValue("Driver", String.valueOf(o.getDriver())));
                                    columns.add(new ColumnValue("Seller", o.getSeller()));
                                    columns.add(new ColumnValue("Addition", String.valueOf(o.getAddition())));
                                    columns.add(new ColumnValue("ReferenceId", o.getReferenceId()));
                                    columns.add(new ColumnValue("Address", o.getAddress()));
                                    columns.add(new ColumnValue("Neighborhood", o.getNeighborhood()));
                                    columns.add(new ColumnValue("City", o.getCity()));
                                    columns.add(new ColumnValue("ZipCode", o.getZipCode()));
                                    columns.add(new ColumnValue("State", o.getState()));
                                    columns.add(new ColumnValue("DoorNumber", o.getDoorNumber()));
                                    columns.add(new ColumnValue("Complement", o.getComplement()));
                                    columns.add(new ColumnValue("CityCode", String.valueOf(o.getCityCode())));
                                    columns.add(new ColumnValue("PhoneNumber", o.getPhoneNumber()));
                                    columns.add(new ColumnValue("Observations", o.getObservations()));
                                    columns.add(new ColumnValue("ChargeId", o.getChargeId()));
                                    columns.add(new ColumnValue("DiscountVoucher", String.valueOf(o.getDiscountVoucher())));
                                    columns.add(new ColumnValue("SaleOrder", o.getSaleOrder()));
                                    columns.add(new ColumnValue("IdLog", String.valueOf(o.getIdLog())));
                                    columns.add(new ColumnValue("Latitude", o.getLatitude()));
                                    columns.add(new ColumnValue("Longitude", o.getLongitude()));
                                    // Booleans are stored as 1 or 0, not as "true" or "false".
                                    columns.add(new ColumnValue("Collect", String.valueOf(o.isCollect() ? 1 : 0)));
                                    columns.add(new ColumnValue("PrebillPrinted", String.valueOf(o.isPrebillPrinted() ? 1 : 0)));
                                    columns.add(new ColumnValue("DriveThru", String.valueOf(o.isDriveThru() ? 1 : 0)));
                                    columns.add(new ColumnValue("CarInfo", o.getCarInfo()));
                                    columns.add(new ColumnValue("TransactionId", String.valueOf(o.getTransactionId())));
                                    columns.add(new ColumnValue("ShortReference", o.getShortReference()));
                                    columns.add(new ColumnValue("OriginalOrderId", String.valueOf(o.getOriginalOrderId())));
                                    columns.add(new ColumnValue("Description", o.getAlternateCode()));
                                    columns.add(new ColumnValue("MainDescription", o.getMainDescription()));
                                    columns.add(new ColumnValue("Locked", String.valueOf(o.isLocked() ? 1 : 0)));
                                    database.updateById(o.getIdPosOrder(), columns, "POSOrders", "IdPosOrder", true);
                                }
                            }
                        }
                        // Logs are synced before orderId is cleared, while the matching order is
                        // still in hand. The break means only the first order with this id is
                        // handled.
                        syncOrderLogs(o.getIdPosOrder());
                        orderId = 0;
                        listener = null;
                        payments = new ArrayList<>();
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and swallowed. The caller gets no signal, and the working
            // state of the order is not reset.
            ex.printStackTrace();
            LogFiles.writeCrashLog(context, "OrdersOperations", ex.getMessage(), ex.getStackTrace());
        }
    }

    /**
     * Reactivates the visible order whose code matches. A DISABLED order goes back to ENABLED and
     * opens, while a match in any other state throws. With no match, nothing happens and no error
     * is raised.
     */
    public void addOrder(String string) throws Exception {
        // The limit check runs before the empty-code check, so even a blank code fails once the
        // limit is reached.
        if (!checkCommandLimit()) {
            ViewUtils.showToast(context, context.getResources().getString(R.string.MaxOrdersError), 0);
            throw new Exception(context.getResources().getString(R.string.MaxOrdersError));
        }
        if (null == string || string.isEmpty()) {
            return;
        }

        ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
        for (PosOrder order : orders) {
            // PENDING and HIDDEN orders are skipped as if absent, so their codes never trigger the
            // "already exists" error.
            if (order.getCode().equals(string) && order.getOrderStatus() != ActivationState.PENDING.getCode()
                    && order.getOrderStatus() != ActivationState.HIDDEN.getCode()) {
                // Push/pop and return orders can never be reopened here; each type shows and
                // throws its own message.
                if (order.getType() == OrderType.PUSH_POP.getCode() || order.getType() == OrderType.RETURN.getCode()) {
                    if (order.getType() == OrderType.PUSH_POP.getCode()) {
                        ViewUtils.showToast(context, context.getResources().getString(R.string.UnableToAddPushPopOrderError), 0);
                        throw new Exception(context.getResources().getString(R.string.UnableToAddPushPopOrderError));
                    } else if (order.getType() == OrderType.RETURN.getCode()) {
                        ViewUtils.showToast(context, context.getResources().getString(R.string.UnableToAddReturnOrderError), 0);
                        throw new Exception(context.getResources().getString(R.string.UnableToAddReturnOrderError));
                    }
                    return;
                }
                // Only DISABLED orders are reopened; every other visible state falls through to
                // the "already exists" error.
                if (order.getOrderStatus() == ActivationState.DISABLED.getCode()) {

                    // Change order status and date
                    order.setOrderStatus(ActivationState.ENABLED.getCode());
                    // The new date is set on the in-memory order first so the same value is
                    // written to the row below.
                    order.setDate(new Date(System.currentTimeMillis()));
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                    ArrayList<ColumnValue> columnValues = new ArrayList<>();
                    columnValues.add(new ColumnValue("Date", format.format(order.getDate())));
                    columnValues.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
                    // The row update must stay after the in-memory change so that memory and the
                    // table hold the same status and date.
                    database.updateById(order.getIdPosOrder(), columnValues, "POSOrders", "IdPosOrder", true);

                    // Log user activity
                    String message = String.format(context.getApplicationContext().getResources().
                            getString(R.string.AddedAnOrder), order.getCode());
                    String identification = PosSession.getInstance(context).getUserEmail();
                    LogFiles.logUserActivity(context, identification, message, 93, order.getIdPosOrder());

                    // Update balance
                    ArrayList<PaymentMethod> branches = PosSession.getInstance(context).getPaymentConditions();
                    // Only flagged cash records whose user and cash id match these session values
                    // are counted.
                    int idUser = PosSession.getInstance(context).getUserId();
                    int sessionState = PosSession.getInstance(context).getCashId();
                    double balance = 0;
                    // Adds up the values of matching records whose payment is one of the session's
                    // branches; records with an unknown payment are left out. Example: records of
                    // 10.0 and 5.5 on known branches plus 3.0 on an unknown one give 15.5.
                    for (CashRecord record : PosSession.getInstance(context).getCashRecords()) {
                        if (record.isCashStatus() && record.getIdUser() == idUser && record.getCashId() == sessionState) {
                            for (PaymentMethod branch : branches) {
                                if (branch.getId() == record.getPayment()) {
                                    balance += record.getValue();
                                    break;
                                }
                            }
                        }
                    }

                    // Insert log
                    PosLog log = new PosLog();
                    log.setDate(new Date(System.currentTimeMillis()));
                    log.setEmail(PosSession.getInstance(context).getUserEmail());
                    log.setIdEnterprise(order.getIdEnterprise());
                    // Reopening moves no money, so the log total is 0 and only the running balance
                    // is recorded.
                    log.setTotal(0);
                    log.setBalance(balance);
                    log.setType(ReportType.SALES.getCode());
                    log.setStatus(LogType.NEW_ORDER.getCode());
                    log.setPosOrder(order.getIdPosOrder());

                    columnValues = new ArrayList<>();
                    columnValues.add(new ColumnValue("Date", format.format(log.getDate())));
                    columnValues.add(new ColumnValue("Email", log.getEmail()));
                    columnValues.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
                    columnValues.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
                    columnValues.add(new ColumnValue("Type", String.valueOf(log.getType())));
                    columnValues.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
                    columnValues.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
                    columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
                    database.insertGetSequence(columnValues, "POSLogs", true);

                    // The status label, colour and log rows must be written before the window
                    // opens, so the window sees the reopened order.
                    updateOrderStatus(order, PosSession.getInstance(context).getUserEmail(), "Nova", "#EEEEEE", false);
                    syncOrderLogs(order.getIdPosOrder());
                    // The listener is replaced only when a window was returned; otherwise the
                    // previous one is kept.
                    OpenComanda window = openComanda(order.getIdPosOrder());
                    if (window != null) {
                        setListener(window);
                    }
                    // The event fires last, after every local write has finished.
                    PaymentProcessor.getInstance(context).runEvent("CreateOrder", order.getType(), order.getIdPosOrder());
                    return;
                }
                ViewUtils.showToast(context, context.getResources().getString(R.string.ErrorOrderAlreadyExists), 0);
                throw new Exception(context.getResources().getString(R.string.ErrorOrderAlreadyExists));
            }
        }
    }

    /**
     * Adds credit to an open order. With no products or a zero total, the credit is unlimited and
     * the status becomes CREDIT. Otherwise the credit may not exceed the total and the status
     * becomes BALANCE. An unknown or non-positive id does nothing.
     */
    public void addCredit(int idPosOrder, double credit, int payment) throws Exception {
        if (idPosOrder > 0) {
            ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : orders) {
                if (order.getIdPosOrder() == idPosOrder) {
                    // Closed, locked, pending and hidden orders reject credit with an error.
                    if (order.getOrderStatus() != ActivationState.CLOSED.getCode()
                            && order.getOrderStatus() != ActivationState.LOCKED.getCode()
                            && order.getOrderStatus() != ActivationState.PENDING.getCode()
                            && order.getOrderStatus() != ActivationState.HIDDEN.getCode()) {
                        double total;
                        boolean acceptable = true;
                        int activationState = ActivationState.CREDIT.getCode();
                        total = order.getTotal();
                        if (order.getProducts() != null && order.getProducts().size() > 0 && total > 0) {
                            // Only the new amount is compared with the total, not the credit
                            // already stored. Example: total 50 and credit 60 is rejected, while
                            // credit 30 passes and sets BALANCE.
                            if (credit > total) {
                                acceptable = false;
                            } else {
                                activationState = ActivationState.BALANCE.getCode();
                            }
                        }
                        if (!acceptable) {
                            ViewUtils.showToast(context, context.getResources().getString(R.string.AddCreditOrderWithProductsError), 0);
                            throw new Exception(context.getResources().getString(R.string.AddCreditOrderWithProductsError));
                        }
                        // Credit adds up across calls. Example: a stored 20 plus 30 gives 50.
                        order.setCredit(order.getCredit() + credit);
                        order.setPayment(payment);
                        order.setOrderStatus(activationState);

                        ArrayList<ColumnValue> columnValues = new ArrayList<>();
                        columnValues.add(new ColumnValue("Credit", String.valueOf(order.getCredit())));
                        columnValues.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
                        columnValues.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
                        database.updateById(order.getIdPosOrder(), columnValues, "POSOrders", "IdPosOrder", true);

                        // Update balance
                        ArrayList<PaymentMethod> branches = PosSession.getInstance(context).getPaymentConditions();
                        int idUser = PosSession.getInstance(context).getUserId();
                        int sessionState = PosSession.getInstance(context).getCashId();
                        double balance = 0;
                        for (CashRecord record : PosSession.getInstance(context).getCashRecords()) {
                            if (record.isCashStatus() && record.getIdUser() == idUser && record.getCashId() == sessionState) {
                                for (PaymentMethod branch : branches) {
                                    if (branch.getId() == record.getPayment()) {
                                        balance += record.getValue();
                                        break;
                                    }
                                }
                            }
                        }

                        // The log status follows the state chosen above: CREDIT becomes a credit
                        // log and BALANCE becomes a prepaid log.
                        LogType logType = activationState == ActivationState.CREDIT.getCode() ? LogType.CREDIT : LogType.PREPAID;

                        // Insert log
                        PosLog log = new PosLog();
                        log.setDate(new Date(System.currentTimeMillis()));
                        log.setEmail(PosSession.getInstance(context).getUserEmail());
                        log.setIdEnterprise(order.getIdEnterprise());
                        // The log total holds only this call's amount, not the new running credit.
                        log.setTotal(credit);
                        log.setBalance(balance);
                        log.setPayment(payment);
                        log.setType(ReportType.SALES.getCode());
                        log.setStatus(logType.getCode());
                        log.setPosOrder(order.getIdPosOrder());

                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        columnValues = new ArrayList<>();
                        columnValues.add(new ColumnValue("Date", format.format(log.getDate())));
                        columnValues.add(new ColumnValue("Email", log.getEmail()));
                        columnValues.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
                        columnValues.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
                        columnValues.add(new ColumnValue("Type", String.valueOf(log.getType())));
                        columnValues.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
                        columnValues.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
                        columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
                        database.insertGetSequence(columnValues, "POSLogs", true);

                        syncOrderLogs(order.getIdPosOrder());
                        return;
                    }
                    ViewUtils.showToast(context, context.getResources().getString(R.string.AddCreditClosedOrderError), 0);
                    throw new Exception(context.getResources().getString(R.string.AddCreditClosedOrderError));
                }
            }
        }
    }

    /**
     * For the current delivery, iFood or request order, true only when it has no client
     * description and lacks either a tax number or a client. Other order types and unknown ids
     * give false.
     */
    public boolean canDeleteDelivery() {
        boolean sendToDelivery = false;
        if (orderId > 0) {
            ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : orders) {
                if (order.getIdPosOrder() == orderId
                        && (order.getType() == OrderType.DELIVERY.getCode()
                        || order.getType() == OrderType.DELIVERY_LOG.getCode()
                        || order.getType() == OrderType.IFOOD.getCode()
                        || order.getType() == OrderType.REQUEST.getCode())) {
                    // A description alone is enough to return false; a tax number counts only
                    // together with a client.
                    if ((order.getClientDescription() != null && !order.getClientDescription().isEmpty())
                            || ((order.getTaxNumber() != null && !order.getTaxNumber().isEmpty()) && (order.getClient() != null && !order.getClient().isEmpty()))) {
                        sendToDelivery = false;
                    } else {
                        sendToDelivery = true;
                    }
                    break;
                }
            }
        }
        return sendToDelivery;
    }

    /**
     * True when the current order is CLOSED, LOCKED or FINISHED; an unknown id gives false.
     */
    public boolean isOrderClosed() {
        boolean closed = false;
        if (orderId > 0) {
            ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : orders) {
                if (order.getIdPosOrder() == orderId) {
                    if (order.getOrderStatus() == ActivationState.CLOSED.getCode() ||
                            order.getOrderStatus() == ActivationState.LOCKED.getCode() ||
                            order.getOrderStatus() == ActivationState.FINISHED.getCode()) {
                        closed = true;
                    }
                    break;
                }
            }
        }
        return closed;
    }

    /**
     * For the current order with a transaction id, adds one entry to the given list, built from
     * the first payment. Returns true when the order has any payment, even if that payment id is 0
     * and nothing was added.
     */
    public boolean collectPendingItem(ArrayList<PixPayment> transactions) {
        boolean pixPayment = false;
        if (orderId > 0) {
            ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : orders) {
                if (order.getIdPosOrder() == orderId && order.getTransactionId() != 0) {
                    ArrayList<OrderPayment> list = order.getPayments();
                    if (list.size() > 0) {
                        pixPayment = true;

                        int idPayment = list.get(0).getPaymentId();
                        if (idPayment != 0) {
                            transactions.add(new PixPayment(idPayment, order.getTransactionId()));
                        }
                    }
                    break;
                }
            }
        }
        return pixPayment;
    }

    /**
     * Returns enabled push/pop orders plus every HIDDEN order of any type; empty when the session
     * is not loaded.
     */
    public ArrayList<PosOrder> listPushPopOrders() {
        ArrayList<PosOrder> orders = new ArrayList<>();
        if (PosSession.getInstance(context).isLoaded()) {
            ArrayList<PosOrder> all = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : all) {
                if ((order.getOrderStatus() == ActivationState.ENABLED.getCode() &&
                        order.getType() == OrderType.PUSH_POP.getCode()) || order.getOrderStatus() == ActivationState.HIDDEN.getCode()) {
                    orders.add(order);
                }
            }
        }
        return orders;
    }

    /**
     * Closes and locks a visible order. Finished orders, locked FOOD orders and iFood orders throw
     * before anything is written.
     */
    public void closeOrder(int idPosOrder) throws Exception {
        if (idPosOrder > 0) {

            ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
            ArrayList<PaymentMethod> branches = PosSession.getInstance(context).getPaymentConditions();
            PosOrder order = null;
            // PENDING and HIDDEN orders are treated as not found, so the call does nothing for
            // them.
            for (PosOrder it : orders) {
                if (it.getIdPosOrder() == idPosOrder && it.getOrderStatus() != ActivationState.PENDING.getCode()
                        && it.getOrderStatus() != ActivationState.HIDDEN.getCode()) {
                    order = it;
                    break;
                }
            }

            if (order != null) {
                if (order.getOrderStatus() == ActivationState.FINISHED.getCode()) {
                    ViewUtils.showToast(context, context.getResources().getString(R.string.ErrorFinishedOrder), 0);
                    throw new Exception(context.getResources().getString(R.string.ErrorFinishedOrder));
                }

                // The lock check applies only to FOOD orders; other types may be closed again
                // while locked.
                if (order.getType() == OrderType.FOOD.getCode() && order.getOrderStatus() == ActivationState.LOCKED.getCode()) {
                    ViewUtils.showToast(context, context.getResources().getString(R.string.ErrorAlreadyClosedOrder), 0);
                    throw new Exception(context.getResources().getString(R.string.ErrorAlreadyClosedOrder));
                }

                if (order.getType() == OrderType.IFOOD.getCode()) {
                    ViewUtils.showToast(context, context.getResources().getString(R.string.ErrorSpecialOrder), 0);
                    throw new Exception(context.getResources().getString(R.string.ErrorSpecialOrder));
                }

                // Change order status and date
                order.setOrderStatus(ActivationState.CLOSED.getCode());
                order.setDate(new Date(System.currentTimeMillis()));
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                ArrayList<ColumnValue> columnValues = new ArrayList<>();
                columnValues.add(new ColumnValue("Date", format.format(order.getDate())));
                columnValues.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
                database.updateById(order.getIdPosOrder(), columnValues, "POSOrders", "IdPosOrder", true);

                // With this setting, the stored payments are replaced by those of the current
                // sale. If the sale has no payments, the order keeps its existing ones.
                if (PaymentProcessor.getInstance(context).settingContains("LockOrder", "PaymentDialog")) {
                    ArrayList<PosPayment> payments = PosSession.getInstance(context).getSale().getPayments();
                    if (payments.size() > 0) {
                        order.setPayments(new ArrayList<OrderPayment>());

                        // Existing rows are deleted before the new ones are inserted, so repeating
                        // the close does not duplicate payments.
                        database.deleteRow(order.getIdPosOrder(), "POSOrdersPayments", "IdPosOrder", true);
                        for (PosPayment it : payments) {
                            OrderPayment payment = new OrderPayment(it.getPayment(), it.getValue());
                            order.getPayments().add(payment);
                        }

                        for (OrderPayment payment : order.getPayments()) {
                            columnValues = new ArrayList<>();
                            columnValues.add(new ColumnValue("Payment", String.valueOf(payment.getPaymentId())));
                            columnValues.add(new ColumnValue("'Value'", String.valueOf(payment.getValue())));
                            columnValues.add(new ColumnValue("IdPosOrder", String.valueOf(order.getIdPosOrder())));
                            database.insertGetSequence(columnValues, "POSOrdersPayments", true);
                        }
                    }
                } else {
                    // Without the setting, a single payment is added only when the order has none.
                    // Existing payments are left as they are.
                    if (order.getPayments() == null || order.getPayments().size() == 0) {
                        int payment = 0;
                        // The payment falls back to the first branch, then switches to the branch
                        // whose code equals the server's default code. It stays 0 when there are
                        // no branches.
                        if (branches != null && branches.size() > 0) {
                            payment = branches.get(0).getId();
                        }
                        String code = PosSession.getInstance(context).getSettings().getPaymentDefaultCode();
                        for (PaymentMethod branch : branches) {
                            if (code != null && !code.isEmpty()) {
                                if (branch.getCode().equals(code)) {
                                    payment = branch.getId();
                                    break;
                                }
                            }
                        }

                        // The whole order total goes on this one payment method.
                        OrderPayment paymentMethod = new OrderPayment(payment, order.getTotal());
                        if (order.getPayments() == null) order.setPayments(new ArrayList<OrderPayment>());
                        order.getPayments().add(paymentMethod);

                        columnValues = new ArrayList<>();
                        columnValues.add(new ColumnValue("Payment", String.valueOf(paymentMethod.getPaymentId())));
                        columnValues.add(new ColumnValue("'Value'", String.valueOf(paymentMethod.getValue())));
                        columnValues.add(new ColumnValue("IdPosOrder", String.valueOf(order.getIdPosOrder())));
                        database.insertGetSequence(columnValues, "POSOrdersPayments", true);
                    }
                }

                String identification = PosSession.getInstance(context).getUserEmail();
                // The locked label and colour are written after the payment rows, so the status
                // never shows locked before its payments exist.
                updateOrderStatus(order, identification, "Travada", "#F9DB00", false);

                if (order.getType() == OrderType.DELIVERY.getCode() || order.getType() == OrderType.DELIVERY_LOG.getCode() ||
                        order.getType() == OrderType.IFOOD.getCode()) {
                    // Only DELIVERY_LOG orders create an order here; plain delivery and iFood
                    // orders skip it.
                    if (order.getType() == OrderType.DELIVERY_LOG.getCode()) {
                        createOrder(order.getIdPosOrder());
                    }

                    if (!order.isCollect()) {
                        order.isDriveThru();
                    }
                }

                if (order.getType() == OrderType.REQUEST.getCode())  {
                    ignoreEvent(order.getIdPosOrder(), 1);
                }

                // Log user activity
                String message = String.format(context.getResources().getString(R.string.ClosedAnOrder), order.getCode());
                LogFiles.logUserActivity(context, identification, message, 93, order.getIdPosOrder());

                // Update balance
                ArrayList<PaymentMethod> methods = PosSession.getInstance(context).getPaymentConditions();
                int idUser = PosSession.getInstance(context).getUserId();
                int sessionState = PosSession.getInstance(context).getCashId();
                double balance = 0;
                for (CashRecord record : PosSession.getInstance(context).getCashRecords()) {
                    if (record.isCashStatus() && record.getIdUser() == idUser && record.getCashId() == sessionState) {
                        for (PaymentMethod method : methods) {
                            if (method.getId() == record.getPayment()) {
                                balance += record.getValue();
                                break;
                            }
                        }
                    }
                }

                // Insert log
                PosLog log = new PosLog();
                log.setDate(new Date(System.currentTimeMillis()));
                log.setEmail(PosSession.getInstance(context).getUserEmail());
                log.setIdEnterprise(order.getIdEnterprise());
                // Closing moves no money, so the log total is 0.
                log.setTotal(0);
                log.setBalance(balance);
                log.setType(ReportType.SALES.getCode());
                log.setStatus(LogType.CLOSE_ORDER.getCode());
                log.setPosOrder(order.getIdPosOrder());

                columnValues = new ArrayList<>();
                columnValues.add(new ColumnValue("Date", format.format(log.getDate())));
                columnValues.add(new ColumnValue("Email", log.getEmail()));
                columnValues.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
                columnValues.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
                columnValues.add(new ColumnValue("Type", String.valueOf(log.getType())));
                columnValues.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
                columnValues.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
                columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
                database.insertGetSequence(columnValues, "POSLogs", true);

                syncOrderLogs(order.getIdPosOrder());
                // The event fires last, after the status, payments and logs have all been stored.
                PaymentProcessor.getInstance(context).runEvent("LockOrder", order.getType(), order.getIdPosOrder());
            }
        }
    }

	/**
	 * Reopens the visible order with this id, but only if it is closed. An id of zero or less, an
	 * unknown id or an order in any other state changes nothing and returns quietly.
	 */
	public void unlockOrder(int orderId) throws Exception {
		if (orderId > 0){
			ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
			for (PosOrder order : orders) {
				if (order.getIdPosOrder() == orderId) {
					// The check comes before any field is changed, so a rejected order is left
					// exactly as it was, and the caller gets both a toast and an exception.
					if (order.getOrderStatus() == PosConstants.ActivationState.CLOSED.getCode()) {
						if(order.getType() == PosConstants.OrderType.IFOOD.getCode()) {
							ViewUtils.showToast(context, context.getResources().getString(R.string.ErrorSpecialOrder), Toast.LENGTH_SHORT);
							throw new Exception(context.getResources().getString(R.string.ErrorSpecialOrder));
						}
						order.setPrebillPrinted(false);
						order.setOrderStatus(PosConstants.ActivationState.ENABLED.getCode());
						order.setDate(new Date(System.currentTimeMillis()));

						DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						ArrayList<ColumnValue> values = new ArrayList<>();
						values.add(new ColumnValue("Date", formatter.format(order.getDate())));
						values.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
						values.add(new ColumnValue("PrebillPrinted", String.valueOf(order.isPrebillPrinted() ? 1 : 0)));
						database.updateById(order.getIdPosOrder(), values, "POSOrders", "IdPosOrder", true);

						// Runs as its own update, and only for delivery kinds whose sale order is
						// non-empty, so other orders keep their stored SaleOrder.
						if((order.getType() == PosConstants.OrderType.DELIVERY.getCode() || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() || order.getType() == PosConstants.OrderType.IFOOD.getCode()) && order.getSaleOrder() != null && !order.getSaleOrder().isEmpty()) {
							order.setSaleOrder(null);
							values = new ArrayList<>();
							values.add(new ColumnValue("SaleOrder", null));
							database.updateById(order.getIdPosOrder(), values, "POSOrders", "IdPosOrder", true);
						}

						// Print, email and kitchen-print log rows for this order and log id are
						// removed. The status texts must match the stored values exactly, accents
						// included. A failure here is only printed and does not stop the unlock.
						if(order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() || order.getType() == PosConstants.OrderType.IFOOD.getCode()) {
							try {
								ArrayList<Integer> objectsToDelete = new ArrayList<>();
								String query = String.format(
										"WHERE %s = %d AND %s = %d AND %s = %d AND (%s = '%s' OR %s = '%s' OR %s = '%s')",
										"IdEnterprise", order.getIdEnterprise(),
										"IdPosOrder", order.getIdPosOrder(),
										"IdLog", order.getIdLog(),
										"Status", "Impressão",
										"Status", "Email Enviado",
										"Status", "Impressão Cozinha"
								);
								ArrayList<ContentValues> resultSet = database.queryRows("POSOrdersLogs", query);
								// All matching ids are collected first, then each row is deleted
								// by its own id.
								for (ContentValues logResult : resultSet) {
									objectsToDelete.add(logResult.getAsInteger("IdPOSOrderLog"));
								}
								for (Integer posOrderLogId : objectsToDelete) {
									database.deleteRow(posOrderLogId, "POSOrdersLogs", "IdPOSOrderLog", true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (order.getType() == PosConstants.OrderType.REQUEST.getCode()) {
							ignoreEvent(order.getIdPosOrder(), 0);
						}

						String userEmail = PosSession.getInstance(context).getUserEmail();
						LogFiles.logUserActivity(context, userEmail, String.format(context.getResources().getString(R.string.OpenedAnOrder), order.getCode()), 93, order.getIdPosOrder());

						// Balance of the open cash records of this user and drawer whose payment method is known
						double valueBalance = 0.0;
						ArrayList<PaymentMethod> paymentMethods = PosSession.getInstance(context).getPaymentConditions();
						int userId = PosSession.getInstance(context).getUserId();
						int currentDrawer = PosSession.getInstance(context).getCashId();
						ArrayList<CashRecord> cashRecords = PosSession.getInstance(context).getCashRecords();
						for (CashRecord cashRecord : cashRecords) {
							if (cashRecord.isCashStatus() && cashRecord.getIdUser() == userId && cashRecord.getCashId() == currentDrawer) {
								for (PaymentMethod paymentMethod : paymentMethods) {
									if (paymentMethod.getId() == cashRecord.getPayment()) {
										valueBalance += cashRecord.getValue();
										break;
									}
								}
							}
						}

						PosLog log = new PosLog();
						log.setDate(new Date(System.currentTimeMillis()));
						log.setEmail(PosSession.getInstance(context).getUserEmail());
						log.setIdEnterprise(order.getIdEnterprise());
						// Reopening moves no money, so the log carries a zero total and only the
						// current balance.
						log.setTotal(0);
						log.setBalance(valueBalance);
						log.setType(PosConstants.ReportType.SALES.getCode());
						log.setStatus(PosConstants.LogType.OPEN_ORDER.getCode());
						log.setPosOrder(order.getIdPosOrder());

						values = new ArrayList<>();
						values.add(new ColumnValue("Date", formatter.format(log.getDate())));
						values.add(new ColumnValue("Email", log.getEmail()));
						values.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
						values.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
						values.add(new ColumnValue("Type", String.valueOf(log.getType())));
						values.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
						values.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
						values.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
						database.insertGetSequence(values, "POSLogs", true);

						// Runs after every table write above, and the sync and the unlock event
						// follow it, so both see the reopened state.
						updateOrderStatus(order, userEmail, "Destravada", "#EEEEEE", false);
						syncOrderLogs(order.getIdPosOrder());

						PaymentProcessor.getInstance(context).runEvent("UnlockOrder", order.getType(), order.getIdPosOrder());

						// Ends at the first matching order; any later order with the same id is
						// never touched.
						return;
					}
				}
			}
		}
	}

	public String getNextOrderNumber() {
    	try {
			ArrayList<PosOrder> orderList = PosSession.getInstance(context).getVisibleItems(-1);
			// Orders are sorted by type code, then by sequence, so the "first" disabled order
			// found below is the one with the lowest type code and then the lowest sequence.
			Collections.sort(orderList, new Comparator<PosOrder>() {
				@Override
				public int compare(PosOrder one, PosOrder two) {
					int response = (one.getType() - two.getType());
					if (response == 0) {
						response = (one.getSequence() - two.getSequence());
					}
					return response;
				}
			});

			boolean foundOrder = false;
			boolean foundFoodOrder = false;
			String imADefaultOrderNumber = "";
			String imAFoodOrderNumber = "";

			// Delivery orders: once an active one is met, take the code of the first disabled delivery order
			for (PosOrder order : orderList) {
				// A disabled order is only looked for once some delivery order that is not
				// disabled, pending or hidden exists. The loop stops at that first order whether
				// or not a disabled one was found.
				if (order.getOrderStatus() != PosConstants.ActivationState.DISABLED.getCode() && order.getOrderStatus() != PosConstants.ActivationState.PENDING.getCode() && order.getOrderStatus() != PosConstants.ActivationState.HIDDEN.getCode()) {
					if (order.getType() == PosConstants.OrderType.DELIVERY.getCode() || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()) {
						for (PosOrder ord : orderList) {
							if (ord.getOrderStatus() == PosConstants.ActivationState.DISABLED.getCode() && (ord.getType() == PosConstants.OrderType.DELIVERY.getCode() || ord.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode())) {
								imADefaultOrderNumber = ord.getCode();
								foundOrder = true;
								break;
							}
						}
						break;
					}
				}
			}

			// Food orders: the same, for the food type
			for (PosOrder order : orderList) {
				if (order.getOrderStatus() != PosConstants.ActivationState.DISABLED.getCode() && order.getOrderStatus() != PosConstants.ActivationState.PENDING.getCode() && order.getOrderStatus() != PosConstants.ActivationState.HIDDEN.getCode()) {
					if (order.getType() == PosConstants.OrderType.FOOD.getCode()) {
						for (PosOrder ord : orderList) {
							if (ord.getOrderStatus() == PosConstants.ActivationState.DISABLED.getCode() && ord.getType() == PosConstants.OrderType.FOOD.getCode()) {
								imAFoodOrderNumber = ord.getCode();
								foundFoodOrder = true;
								break;
							}
						}
						break;
					}
				}
			}

			// When both kinds yield a code, both must parse as integers and the numerically
			// smaller wins, e.g. delivery "12" and food "7" give "7". On a tie the food code is
			// returned. A code that doesn't parse lands in the catch, and the method returns "".
			if (foundOrder && foundFoodOrder) {
				int defaultOrderNumber = Integer.parseInt(imADefaultOrderNumber);
				int foodOrderNumber = Integer.parseInt(imAFoodOrderNumber);
				if (defaultOrderNumber < foodOrderNumber) {
					return imADefaultOrderNumber;
				} else {
					return imAFoodOrderNumber;
				}
			} else if (foundOrder) {
				return imADefaultOrderNumber;
			} else if (foundFoodOrder) {
				return imAFoodOrderNumber;
			}
		} catch(Exception e) {
			e.printStackTrace();
			LogFiles.writeCrashLog(context, "OrdersOperations", e.getMessage(), e.getStackTrace());
		}
		// Also reached when neither kind has a candidate, so callers must handle an empty string.
		return "";
	}

	/**
	 * Works on the orderId field, not a parameter. The order's product rows are replaced wholesale
	 * by the items of the current sale, so an empty sale leaves the order with no products.
	 */
	public void updateOrder() {
		if (orderId > 0) {
			ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
			for (PosOrder order : orders) {
				if (order.getIdPosOrder() == orderId) {
					// Old rows are deleted before the loop inserts the new ones. Reversing this
					// would delete the rows just written.
					database.deleteRow(order.getIdPosOrder(), "POSOrdersProducts", "IdPosOrder", true);
					order.setProducts(new ArrayList<PosOrderProduct>());
					ArrayList<SaleItem> items = PosSession.getInstance(context).getSale().getItems();
					for (SaleItem item : items) {
						PosOrderProduct orderProduct = new PosOrderProduct();
						orderProduct.setCode(item.getCode());
						orderProduct.setGrill(item.getGrill());
						orderProduct.setDescription(item.getDescription());
						orderProduct.setType(item.getType());
						orderProduct.setUnitPrice(item.getUnitPrice());
						orderProduct.setQuantity(item.getQuantity());
						orderProduct.setTotalPrice(item.getTotalPrice());
						orderProduct.setTaxValue1(item.getTaxValue1());
						orderProduct.setTaxValue1Calc(item.getTaxValue1Calc());
						orderProduct.setTaxValue1Part(item.getTaxValue1Part());
						orderProduct.setTaxValue2(item.getTaxValue2());
						orderProduct.setTaxValue2Calc(item.getTaxValue2Calc());
						orderProduct.setTaxValue2Part(item.getTaxValue2Part());
						orderProduct.setTaxValue3(item.getTaxValue3());
						orderProduct.setTaxValue3Calc(item.getTaxValue3Calc());
						orderProduct.setTaxValue3Part(item.getTaxValue3Part());
						orderProduct.setTaxValue4(item.getTaxValue4());
						orderProduct.setTaxValue4Calc(item.getTaxValue4Calc());
						orderProduct.setTaxValue4Part(item.getTaxValue4Part());
						orderProduct.setDiscountUser(item.getDiscountUser());
						orderProduct.setDiscountUserPercentage(item.getDiscountUserPercentage());
						orderProduct.setDiscount(item.getDiscount());
						orderProduct.setDiscountType(item.getDiscountType());
						orderProduct.setDiscountPercentage(item.getDiscountPercentage());
						orderProduct.setAddition(item.getAddition());
						orderProduct.setAdditionPercentage(item.getAdditionPercentage());
						orderProduct.setCfop(item.getCfop());
						// Items that are not selected count as not printed and also get their
						// observations recorded through addProductObservation.
						orderProduct.setPrinted(item.isSelected());
						if (!item.isSelected()) {
							addProductObservation(item.getCode(), item.getObservations());
						}
						orderProduct.setTempId(item.getSequence());
						orderProduct.setObservations(item.getObservations());
						orderProduct.setOptions(item.getOptions());
						orderProduct.setIdPosProduct(item.getIdProduct());
						orderProduct.setIdPosOrder(orderId);

						ArrayList<ColumnValue> values = new ArrayList<>();
						values.add(new ColumnValue("Code", orderProduct.getCode()));
						// Null text fields are left out of the insert rather than written as null.
						if (orderProduct.getDescription() != null) {
							values.add(new ColumnValue("Description", orderProduct.getDescription()));
						}
						values.add(new ColumnValue("Type", String.valueOf(orderProduct.getType())));
						values.add(new ColumnValue("UnitPrice", String.valueOf(orderProduct.getUnitPrice())));
						values.add(new ColumnValue("Quantity", String.valueOf(orderProduct.getQuantity())));
						values.add(new ColumnValue("TotalPrice", String.valueOf(orderProduct.getTotalPrice())));
						values.add(new ColumnValue("Discount", String.valueOf(orderProduct.getDiscount())));
						values.add(new ColumnValue("DiscountType", String.valueOf(orderProduct.getDiscountType())));
						values.add(new ColumnValue("CFOP", String.valueOf(orderProduct.getCfop())));
						values.add(new ColumnValue("Printed", String.valueOf(orderProduct.isPrinted() ? 1 : 0)));
						values.add(new ColumnValue("TempId", String.valueOf(orderProduct.getTempId())));
						if (orderProduct.getObservations() != null) {
							values.add(new ColumnValue("Observations", orderProduct.getObservations()));
						}
						values.add(new ColumnValue("IdPosProduct", String.valueOf(orderProduct.getIdPosProduct())));
						if (orderProduct.getGrill() != null) {
							values.add(new ColumnValue("Grill", orderProduct.getGrill()));
						}
						values.add(new ColumnValue("DiscountPercentage", String.valueOf(orderProduct.getDiscountPercentage())));
						values.add(new ColumnValue("Addition", String.valueOf(orderProduct.getAddition())));
						values.add(new ColumnValue("AdditionPercentage", String.valueOf(orderProduct.getAdditionPercentage())));
						values.add(new ColumnValue("DiscountUserPercentage", String.valueOf(orderProduct.getDiscountUserPercentage())));
						values.add(new ColumnValue("DiscountUser", String.valueOf(orderProduct.getDiscountUser())));
						values.add(new ColumnValue("TaxValue1", String.valueOf(orderProduct.getTaxValue1())));
						values.add(new ColumnValue("TaxValue1Calc", String.valueOf(orderProduct.getTaxValue1Calc())));
						values.add(new ColumnValue("TaxValue1Part", String.valueOf(orderProduct.getTaxValue1Part())));
						values.add(new ColumnValue("TaxValue2", String.valueOf(orderProduct.getTaxValue2())));
						values.add(new ColumnValue("TaxValue2Calc", String.valueOf(orderProduct.getTaxValue2Calc())));
						values.add(new ColumnValue("TaxValue2Part", String.valueOf(orderProduct.getTaxValue2Part())));
						values.add(new ColumnValue("TaxValue3", String.valueOf(orderProduct.getTaxValue3())));
						values.add(new ColumnValue("TaxValue3Calc", String.valueOf(orderProduct.getTaxValue3Calc())));
						values.add(new ColumnValue("TaxValue3Part", String.valueOf(orderProduct.getTaxValue3Part())));
						values.add(new ColumnValue("TaxValue4", String.valueOf(orderProduct.getTaxValue4())));
						values.add(new ColumnValue("TaxValue4Calc", String.valueOf(orderProduct.getTaxValue4Calc())));
						values.add(new ColumnValue("TaxValue4Part", String.valueOf(orderProduct.getTaxValue4Part())));
						if (orderProduct.getOptions() != null) {
							values.add(new ColumnValue("Options", orderProduct.getOptions()));
						}
						values.add(new ColumnValue("IdPosOrder", String.valueOf(orderProduct.getIdPosOrder())));
						int orderProductId = database.insertGetSequence(values, "POSOrdersProducts", true);
						orderProduct.setIdPosOrderProduct(orderProductId);
						// A product without its own id takes the new row's id, which needs a
						// second update because that id only exists after the insert.
						if (orderProduct.getIdPosProduct() == 0) {
							orderProduct.setIdPosProduct(orderProductId);
							values = new ArrayList<>();
							values.add(new ColumnValue("IdPosProduct", String.valueOf(orderProduct.getIdPosProduct())));
							database.updateById(orderProductId, values, "POSOrdersProducts", "IdPosOrderProduct", true);
						}
						order.getProducts().add(orderProduct);
					}

					// Order totals are taken from the sale, not summed from the rows written
					// above.
					order.setTotal(PosSession.getInstance(context).getSale().getTotal());
					order.setDiscount(PosSession.getInstance(context).getSale().getDiscount());
					order.setAddition(PosSession.getInstance(context).getSale().getAddition());

					ArrayList<ColumnValue> values = new ArrayList<>();
					values.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
					values.add(new ColumnValue("Discount", String.valueOf(order.getDiscount())));
					values.add(new ColumnValue("Addition", String.valueOf(order.getAddition())));
					database.updateById(order.getIdPosOrder(), values, "POSOrders", "IdPosOrder", true);

					updateOrderStatus(order, PosSession.getInstance(context).getUserEmail(), "Modificada", "#EEEEEE", false);
					// Saving runs last, after the product rows, totals and status are all written.
					saveOrder(orderId);
					return;
				}
			}
		}
	}

   /**
    * Deletes the first visible order whose id matches, then drops the state held here and restarts
    * the session. An id of zero or below, or one with no visible match, changes nothing. Unlike
    * the filtered and push-pop paths, this one does not check the order's current status.
    */
   public void deleteOrder(int posOrderId) {
      if (posOrderId <= 0) return;
      List<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
      for (PosOrder order : orders) {
         if (order.getIdPosOrder() == posOrderId) {
            // Read before the reset below zeroes it, so the log row records the amount the order
            // had.
            double total = order.getTotal();
            String email = PosSession.getInstance(context).getUserEmail();
            // Runs while the order still holds its client, total and other data, before any field
            // is cleared.
            updateOrderStatus(order, email, "Excluída", "#FFDCEA", true);
            // Child rows are removed before the parent row is rewritten, and the in-memory lists
            // are emptied to match.
            database.deleteRow(order.getIdPosOrder(), "POSOrdersProducts", "IdPosOrder", true);
            database.deleteRow(order.getIdPosOrder(), "POSOrdersPayments", "IdPosOrder", true);
            // reset the order to an empty, disabled record
            order.setProducts(new ArrayList<>());
            order.setPayments(new ArrayList<>());
            order.setOrderStatus(PosConstants.ActivationState.DISABLED.getCode());
            order.setTotal(0.0);
            order.setDiscount(0.0);
            order.setAddition(0.0);
            order.setCredit(0.0);
            order.setPayment(0);
            order.setClient(null);
            order.setClientDescription(null);
            order.setTaxNumber(null);
            order.setDriver(0);
            order.setSeller(null);
            order.setReferenceId(null);
            order.setShortReference(null);
            order.setDiscountVoucher(0.0);
            order.setAddress(null);
            order.setNeighborhood(null);
            order.setCity(null);
            order.setZipCode(null);
            order.setState(null);
            order.setDoorNumber(null);
            order.setComplement(null);
            order.setCityCode(0);
            order.setPhoneNumber(null);
            order.setObservations(null);
            order.setChargeId(null);
            order.setSaleOrder(null);
            order.setIdLog(0);
            order.setLatitude(null);
            order.setLongitude(null);
            order.setCollect(false);
            order.setPrebillPrinted(false);
            order.setDriveThru(false);
            order.setCarInfo(null);
            order.setTransactionId(0);
            order.setOriginalOrderId(0);
            // The main description survives as the alternate code and is stored in the Description
            // column. When it is null or empty, the earlier alternate code is written unchanged.
            if (order.getMainDescription() != null && !order.getMainDescription().isEmpty()) order.setAlternateCode(order.getMainDescription());
            order.setMainDescription(null);
            order.setLocked(false);
            ArrayList<ColumnValue> values = new ArrayList<>();
            values.add(new ColumnValue("Client", order.getClient()));
            values.add(new ColumnValue("ClientDescription", order.getClientDescription()));
            values.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
            values.add(new ColumnValue("Discount", String.valueOf(order.getDiscount())));
            values.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
            values.add(new ColumnValue("Credit", String.valueOf(order.getCredit())));
            values.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
            values.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
            values.add(new ColumnValue("Driver", String.valueOf(order.getDriver())));
            values.add(new ColumnValue("Seller", order.getSeller()));
            values.add(new ColumnValue("Addition", String.valueOf(order.getAddition())));
            values.add(new ColumnValue("ReferenceId", order.getReferenceId()));
            values.add(new ColumnValue("Address", order.getAddress()));
            values.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
            values.add(new ColumnValue("City", order.getCity()));
            values.add(new ColumnValue("ZipCode", order.getZipCode()));
            values.add(new ColumnValue("State", order.getState()));
            values.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
            values.add(new ColumnValue("Complement", order.getComplement()));
            values.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
            values.add(new ColumnValue("PhoneNumber", order.getPhoneNumber()));
            values.add(new ColumnValue("Observations", order.getObservations()));
            values.add(new ColumnValue("ChargeId", order.getChargeId()));
            values.add(new ColumnValue("DiscountVoucher", String.valueOf(order.getDiscountVoucher())));
            values.add(new ColumnValue("SaleOrder", order.getSaleOrder()));
            values.add(new ColumnValue("IdLog", String.valueOf(order.getIdLog())));
            values.add(new ColumnValue("Latitude", order.getLatitude()));
            values.add(new ColumnValue("Longitude", order.getLongitude()));
            // Booleans are stored as 1 or 0 and numbers as their String.valueOf text, so a cleared
            // total is written as "0.0".
            values.add(new ColumnValue("Collect", String.valueOf(order.isCollect() ? 1 : 0)));
            values.add(new ColumnValue("PrebillPrinted", String.valueOf(order.isPrebillPrinted() ? 1 : 0)));
            values.add(new ColumnValue("DriveThru", String.valueOf(order.isDriveThru() ? 1 : 0)));
            values.add(new ColumnValue("CarInfo", order.getCarInfo()));
            values.add(new ColumnValue("TransactionId", String.valueOf(order.getTransactionId())));
            values.add(new ColumnValue("ShortReference", order.getShortReference()));
            values.add(new ColumnValue("OriginalOrderId", String.valueOf(order.getOriginalOrderId())));
            values.add(new ColumnValue("Description", order.getAlternateCode()));
            values.add(new ColumnValue("MainDescription", order.getMainDescription()));
            values.add(new ColumnValue("Locked", String.valueOf(order.isLocked() ? 1 : 0)));
            // Updates the row rather than deleting it, so the id stays valid for the log row and
            // for syncOrderLogs below.
            database.updateById(order.getIdPosOrder(), values, "POSOrders", "IdPosOrder", true);
            orderId = 0;
            // A new list is assigned instead of clearing the old one, so a caller still holding
            // the previous list keeps its contents.
            payments = new ArrayList<>();
            PosSession.getInstance(context).setSale(null);
            PosSession.getInstance(context).initializeSale();
            PaymentProcessor.getInstance(context).setCustomer(null);
            listener = null;
            // getCode is not among the cleared fields, so the message still names the deleted
            // order.
            LogFiles.logUserActivity(context, email, String.format(context.getResources().getString(R.string.DeletedAnOrder), order.getCode()), 93, order.getIdPosOrder());
            ArrayList<PaymentMethod> paymentMethods = PosSession.getInstance(context).getPaymentConditions();
            int userId = PosSession.getInstance(context).getUserId();
            int cashId = PosSession.getInstance(context).getCashId();
            double balance = 0;
            // sum the open cash records of the current user and register over the known payment methods
            for (CashRecord record : PosSession.getInstance(context).getCashRecords()) {
               // A record whose payment matches no listed method is left out. The break counts
               // each record once even when several methods share an id.
               if (record.isCashStatus() && record.getIdUser() == userId && record.getCashId() == cashId) {
                  for (PaymentMethod method : paymentMethods) {
                     if (method.getId() == record.getPayment()) {
                        balance += record.getValue();
                        break;
                     }
                  }
               }
            }
            PosLog log = new PosLog();
            log.setDate(new Date(System.currentTimeMillis()));
            // Read again after initSession, whereas the activity entry above uses the email taken
            // before it.
            log.setEmail(PosSession.getInstance(context).getUserEmail());
            log.setIdEnterprise(order.getIdEnterprise());
            log.setTotal(total);
            log.setBalance(balance);
            log.setType(PosConstants.ReportType.SALES.getCode());
            log.setStatus(PosConstants.LogType.DELETED.getCode());
            log.setPosOrder(order.getIdPosOrder());
            // Day first with a 24-hour clock. The Date column receives text in this layout, not a
            // timestamp.
            DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            ArrayList<ColumnValue> logValues = new ArrayList<>();
            logValues.add(new ColumnValue("Date", formatter.format(log.getDate())));
            logValues.add(new ColumnValue("Email", log.getEmail()));
            logValues.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
            logValues.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
            logValues.add(new ColumnValue("Type", String.valueOf(log.getType())));
            logValues.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
            logValues.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
            logValues.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
            database.insertGetSequence(logValues, "POSLogs", true);
            // Called after the insert, so the new POSLogs row already exists when it runs.
            syncOrderLogs(order.getIdPosOrder());
            reset();
            break;
         }
      }
   }

   /**
    * Deletes every active order of the given type. A null or empty filter means every type, and a
    * non-numeric filter makes Integer.parseInt throw NumberFormatException before anything is
    * changed.
    */
   public void deleteOrdersByFilter(String filter) {
      int orderType = -1;
      if (filter != null && !filter.isEmpty())
         orderType = Integer.parseInt(filter);
      ArrayList<PaymentMethod> paymentMethods = PosSession.getInstance(context).getPaymentConditions();
      int userId = PosSession.getInstance(context).getUserId();
      int cashId = PosSession.getInstance(context).getCashId();
      double balance = 0;
      // sum the open cash records of the current user and register over the known payment methods
      for (CashRecord record : PosSession.getInstance(context).getCashRecords()) {
         if (record.isCashStatus() && record.getIdUser() == userId && record.getCashId() == cashId) {
            for (PaymentMethod method : paymentMethods) {
               if (method.getId() == record.getPayment()) {
                  balance += record.getValue();
                  break;
               }
            }
         }
      }
      String email = PosSession.getInstance(context).getUserEmail();
      List<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
      for (PosOrder order : orders) {
         if (orderType < 0 || order.getType() == orderType) {
            // Orders already disabled, pending or hidden are skipped entirely: no status update,
            // no row changes and no POSLogs row.
            if (order.getOrderStatus() != PosConstants.ActivationState.DISABLED.getCode() && order.getOrderStatus() != PosConstants.ActivationState.PENDING.getCode() && order.getOrderStatus() != PosConstants.ActivationState.HIDDEN.getCode()) {
               double total = order.getTotal();
               updateOrderStatus(order, email, "Excluída", "#FFDCEA", true);
               database.deleteRow(order.getIdPosOrder(), "POSOrdersProducts", "IdPosOrder", true);
               database.deleteRow(order.getIdPosOrder(), "POSOrdersPayments", "IdPosOrder", true);
               order.setProducts(new ArrayList<>());
               order.setPayments(new ArrayList<>());
               order.setOrderStatus(PosConstants.ActivationState.DISABLED.getCode());
               order.setTotal(0.0);
               order.setDiscount(0.0);
               order.setAddition(0.0);
               order.setCredit(0.0);
               order.setPayment(0);
               order.setClient(null);
               order.setClientDescription(null);
               order.setTaxNumber(null);
               order.setDriver(0);
               order.setSeller(null);
               order.setReferenceId(null);
               order.setShortReference(null);
               order.setDiscountVoucher(0.0);
               order.setAddress(null);
               order.setNeighborhood(null);
               order.setCity(null);
               order.setZipCode(null);
               order.setState(null);
               order.setDoorNumber(null);
               order.setComplement(null);
               order.setCityCode(0);
               order.setPhoneNumber(null);
               order.setObservations(null);
               order.setChargeId(null);
               order.setSaleOrder(null);
               order.setIdLog(0);
               order.setLatitude(null);
               order.setLongitude(null);
               order.setCollect(false);
               order.setPrebillPrinted(false);
               order.setDriveThru(false);
               order.setCarInfo(null);
               order.setTransactionId(0);
               order.setOriginalOrderId(0);
               if (order.getMainDescription() != null && !order.getMainDescription().isEmpty()) order.setAlternateCode(order.getMainDescription());
               order.setMainDescription(null);
               order.setLocked(false);
               ArrayList<ColumnValue> values = new ArrayList<>();
               values.add(new ColumnValue("Client", order.getClient()));
               values.add(new ColumnValue("ClientDescription", order.getClientDescription()));
               values.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
               values.add(new ColumnValue("Discount", String.valueOf(order.getDiscount())));
               values.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
               values.add(new ColumnValue("Credit", String.valueOf(order.getCredit())));
               values.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
               values.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
               values.add(new ColumnValue("Driver", String.valueOf(order.getDriver())));
               values.add(new ColumnValue("Seller", order.getSeller()));
               values.add(new ColumnValue("Addition", String.valueOf(order.getAddition())));
               values.add(new ColumnValue("ReferenceId", order.getReferenceId()));
               values.add(new ColumnValue("Address", order.getAddress()));
               values.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
               values.add(new ColumnValue("City", order.getCity()));
               values.add(new ColumnValue("ZipCode", order.getZipCode()));
               values.add(new ColumnValue("State", order.getState()));
               values.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
               values.add(new ColumnValue("Complement", order.getComplement()));
               values.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
               values.add(new ColumnValue("PhoneNumber", order.getPhoneNumber()));
               values.add(new ColumnValue("Observations", order.getObservations()));
               values.add(new ColumnValue("ChargeId", order.getChargeId()));
               values.add(new ColumnValue("DiscountVoucher", String.valueOf(order.getDiscountVoucher())));
               values.add(new ColumnValue("SaleOrder", order.getSaleOrder()));
               values.add(new ColumnValue("IdLog", String.valueOf(order.getIdLog())));
               values.add(new ColumnValue("Latitude", order.getLatitude()));
               values.add(new ColumnValue("Longitude", order.getLongitude()));
               values.add(new ColumnValue("Collect", String.valueOf(order.isCollect() ? 1 : 0)));
               values.add(new ColumnValue("PrebillPrinted", String.valueOf(order.isPrebillPrinted() ? 1 : 0)));
               values.add(new ColumnValue("DriveThru", String.valueOf(order.isDriveThru() ? 1 : 0)));
               values.add(new ColumnValue("CarInfo", order.getCarInfo()));
               values.add(new ColumnValue("TransactionId", String.valueOf(order.getTransactionId())));
               values.add(new ColumnValue("ShortReference", order.getShortReference()));
               values.add(new ColumnValue("OriginalOrderId", String.valueOf(order.getOriginalOrderId())));
               values.add(new ColumnValue("Description", order.getAlternateCode()));
               values.add(new ColumnValue("MainDescription", order.getMainDescription()));
               values.add(new ColumnValue("Locked", String.valueOf(order.isLocked() ? 1 : 0)));
               database.updateById(order.getIdPosOrder(), values, "POSOrders", "IdPosOrder", true);
               // These fields are cleared for each deleted order, but the session is not restarted
               // here, unlike in deleteOrder.
               orderId = 0;
               payments = new ArrayList<>();
               listener = null;
               PosLog log = new PosLog();
               log.setDate(new Date(System.currentTimeMillis()));
               log.setEmail(PosSession.getInstance(context).getUserEmail());
               log.setIdEnterprise(order.getIdEnterprise());
               log.setTotal(total);
               log.setBalance(balance);
               log.setType(PosConstants.ReportType.SALES.getCode());
               log.setStatus(PosConstants.LogType.DELETED.getCode());
               log.setPosOrder(order.getIdPosOrder());
               DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
               ArrayList<ColumnValue> logValues = new ArrayList<>();
               logValues.add(new ColumnValue("Date", formatter.format(log.getDate())));
               logValues.add(new ColumnValue("Email", log.getEmail()));
               logValues.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
               logValues.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
               logValues.add(new ColumnValue("Type", String.valueOf(log.getType())));
               logValues.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
               logValues.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
               logValues.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
               database.insertGetSequence(logValues, "POSLogs", true);
               syncOrderLogs(order.getIdPosOrder());
            }
         }
      }
      // Written once after the loop, even when no order matched the filter.
      LogFiles.logUserActivity(context, email, context.getResources().getString(R.string.DeletedAllOrders), 93, 0);
      reset();
   }

   /**
    * Cancels an active push-pop order with the given id. Unlike the delete paths, it records no
    * status change, writes no POSLogs row and leaves orderId, payments and the listener as they
    * are. A matching order that is disabled, pending or hidden is ignored.
    */
   public void cancelPushPopOrder(int orderId) {
      List<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
      for (PosOrder order : orders) {
         if (order.getIdPosOrder() == orderId && order.getType() == PosConstants.OrderType.PUSH_POP.getCode()) {
            if (order.getOrderStatus() != PosConstants.ActivationState.DISABLED.getCode() && order.getOrderStatus() != PosConstants.ActivationState.PENDING.getCode() && order.getOrderStatus() != PosConstants.ActivationState.HIDDEN.getCode()) {
               database.deleteRow(order.getIdPosOrder(), "POSOrdersProducts", "IdPosOrder", true);
               database.deleteRow(order.getIdPosOrder(), "POSOrdersPayments", "IdPosOrder", true);
               order.setProducts(new ArrayList<>());
               order.setPayments(new ArrayList<>());
               order.setOrderStatus(PosConstants.ActivationState.DISABLED.getCode());
               order.setTotal(0.0);
               order.setDiscount(0.0);
               order.setAddition(0.0);
               order.setCredit(0.0);
               order.setPayment(0);
               order.setClient(null);
               order.setClientDescription(null);
               order.setTaxNumber(null);
               order.setDriver(0);
               order.setSeller(null);
               order.setReferenceId(null);
               order.setShortReference(null);
               order.setDiscountVoucher(0.0);
               order.setAddress(null);
               order.setNeighborhood(null);
               order.setCity(null);
               order.setZipCode(null);
               order.setState(null);
               order.setDoorNumber(null);
               order.setComplement(null);
               order.setCityCode(0);
               order.setPhoneNumber(null);
               order.setObservations(null);
               order.setChargeId(null);
               order.setSaleOrder(null);
               order.setIdLog(0);
               order.setLatitude(null);
               order.setLongitude(null);
               order.setCollect(false);
               order.setPrebillPrinted(false);
               order.setDriveThru(false);
               order.setCarInfo(null);
               order.setTransactionId(0);
               order.setOriginalOrderId(0);
               if (order.getMainDescription() != null && !order.getMainDescription().isEmpty()) order.setAlternateCode(order.getMainDescription());
               order.setMainDescription(null);
               order.setLocked(false);
               ArrayList<ColumnValue> values = new ArrayList<>();
               values.add(new ColumnValue("Client", order.getClient()));
               values.add(new ColumnValue("ClientDescription", order.getClientDescription()));
               values.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
               values.add(new ColumnValue("Discount", String.valueOf(order.getDiscount())));
               values.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
               values.add(new ColumnValue("Credit", String.valueOf(order.getCredit())));
               values.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
               values.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
               values.add(new ColumnValue("Driver", String.valueOf(order.getDriver())));
               values.add(new ColumnValue("Seller", order.getSeller()));
               values.add(new ColumnValue("Addition", String.valueOf(order.getAddition())));
               values.add(new ColumnValue("ReferenceId", order.getReferenceId()));
               values.add(new ColumnValue("Address", order.getAddress()));
               values.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
               values.add(new ColumnValue("City", order.getCity()));
               values.add(new ColumnValue("ZipCode", order.getZipCode()));
               values.add(new ColumnValue("State", order.getState()));
               values.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
               values.add(new ColumnValue("Complement", order.getComplement()));
               values.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
               values.add(new ColumnValue("PhoneNumber", order.getPhoneNumber()));
               values.add(new ColumnValue("Observations", order.getObservations()));
               values.add(new ColumnValue("ChargeId", order.getChargeId()));
               values.add(new ColumnValue("DiscountVoucher", String.valueOf(order.getDiscountVoucher())));
               values.add(new ColumnValue("SaleOrder", order.getSaleOrder()));
               values.add(new ColumnValue("IdLog", String.valueOf(order.getIdLog())));
               values.add(new ColumnValue("Latitude", order.getLatitude()));
               values.add(new ColumnValue("Longitude", order.getLongitude()));
               values.add(new ColumnValue("Collect", String.valueOf(order.isCollect() ? 1 : 0)));
               values.add(new ColumnValue("PrebillPrinted", String.valueOf(order.isPrebillPrinted() ? 1 : 0)));
               values.add(new ColumnValue("DriveThru", String.valueOf(order.isDriveThru() ? 1 : 0)));
               values.add(new ColumnValue("CarInfo", order.getCarInfo()));
               values.add(new ColumnValue("TransactionId", String.valueOf(order.getTransactionId())));
               values.add(new ColumnValue("ShortReference", order.getShortReference()));
               values.add(new ColumnValue("OriginalOrderId", String.valueOf(order.getOriginalOrderId())));
               values.add(new ColumnValue("Description", order.getAlternateCode()));
               values.add(new ColumnValue("MainDescription", order.getMainDescription()));
               values.add(new ColumnValue("Locked", String.valueOf(order.isLocked() ? 1 : 0)));
               database.updateById(order.getIdPosOrder(), values, "POSOrders", "IdPosOrder", true);
               syncOrderLogs(order.getIdPosOrder());
               // The scan stops only after a cancel. An order with this id that is skipped for its
               // type or status lets the loop continue.
               break;
            }
         }
      }
   }

   /**
    * Null after any deletion made through this class.
    */
   public OpenComanda getSelected() {
      return listener;
   }

   /**
    * Returns orderId, which every deletion sets to 0.
    */
   public int getCount() {
      return orderId;
   }

    /**
     * The organization takes precedence: when it is non-null, taxNumber is ignored and every
     * client and address column is replaced. When it is null, only TaxNumber is written, and only
     * for a non-empty taxNumber. A non-positive orderId, or no matching order, changes nothing.
     */
    public void applyClient(Organization organization, String taxNumber) {
        if (orderId > 0) {
            ArrayList<PosOrder> posOrderList = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : posOrderList) {
                if (order.getIdPosOrder() == orderId) {
                    if (organization != null) {
                        order.setClient(organization.getCode());
                        order.setClientDescription(organization.getDescription());
                        order.setTaxNumber(organization.getNumber());
                        order.setAddress(organization.getAddress());
                        order.setCity(organization.getCity());
                        order.setCityCode(organization.getCityCode());
                        order.setComplement(organization.getComplement());
                        order.setDoorNumber(organization.getDoorNumber());
                        order.setNeighborhood(organization.getNeighborhood());
                        order.setState(organization.getState());
                        order.setZipCode(organization.getZipCode());
                        order.setPhoneNumber(organization.getPhoneNumber1());

                        // These columns mirror the setters above one to one. A field added there
                        // needs its column added here, or the table falls behind the session copy.
                        ArrayList<ColumnValue> updateValues = new ArrayList<ColumnValue>();
                        updateValues.add(new ColumnValue("Client", order.getClient()));
                        updateValues.add(new ColumnValue("ClientDescription", order.getClientDescription()));
                        updateValues.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
                        updateValues.add(new ColumnValue("Address", order.getAddress()));
                        updateValues.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
                        updateValues.add(new ColumnValue("City", order.getCity()));
                        updateValues.add(new ColumnValue("ZipCode", order.getZipCode()));
                        updateValues.add(new ColumnValue("State", order.getState()));
                        updateValues.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
                        updateValues.add(new ColumnValue("Complement", order.getComplement()));
                        updateValues.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
                        updateValues.add(new ColumnValue("PhoneNumber", order.getPhoneNumber()));

                        database.updateById(order.getIdPosOrder(), updateValues, "POSOrders", "IdPosOrder", true);

                    } else if (taxNumber != null && !taxNumber.isEmpty()) {
                        order.setTaxNumber(taxNumber);

                        ArrayList<ColumnValue> updateValues = new ArrayList<ColumnValue>();
                        updateValues.add(new ColumnValue("TaxNumber", order.getTaxNumber()));

                        database.updateById(order.getIdPosOrder(), updateValues, "POSOrders", "IdPosOrder", true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * A null or empty description is ignored. The previous alternate code moves to MainDescription
     * before being replaced, so one prior value is kept.
     */
    public void updateDescription(String description) {
        if (orderId > 0 && description != null && !description.isEmpty()) {
            ArrayList<PosOrder> posOrderList = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : posOrderList) {
                if (order.getIdPosOrder() == orderId) {
                    // This must run before setAlternateCode. In the other order, both fields would
                    // end up holding the new description.
                    order.setMainDescription(order.getAlternateCode());
                    order.setAlternateCode(description);

                    ArrayList<ColumnValue> updateValues = new ArrayList<ColumnValue>();
                    updateValues.add(new ColumnValue("MainDescription", String.valueOf(order.getMainDescription())));
                    // The alternate code is persisted in the "Description" column, not in a column
                    // of its own name.
                    updateValues.add(new ColumnValue("Description", String.valueOf(order.getAlternateCode())));

                    database.updateById(order.getIdPosOrder(), updateValues, "POSOrders", "IdPosOrder", true);
                    break;
                }
            }
        }
    }

    // SELECTS AN ORDER DRIVER
    public void assignDriver(int driverId) {
        // Both ids must be positive. A matching order that is not one of the three delivery types
        // is left unchanged without any error.
        if (orderId > 0 && driverId > 0) {
            ArrayList<PosOrder> posOrderList = PosSession.getInstance(context).getVisibleItems(-1);
            for (final PosOrder order : posOrderList) {
                if (order.getIdPosOrder() == orderId
                        && (order.getType() == PosConstants.OrderType.DELIVERY.getCode()
                        || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()
                        || order.getType() == PosConstants.OrderType.IFOOD.getCode())) {
                    order.setDriver(driverId);

                    ArrayList<ColumnValue> updateValues = new ArrayList<ColumnValue>();
                    updateValues.add(new ColumnValue("Driver", String.valueOf(order.getDriver())));

                    database.updateById(order.getIdPosOrder(), updateValues, "POSOrders", "IdPosOrder", true);
                    break;
                }
            }
        }
    }

    public void setListener(OpenComanda listener) {
        this.listener = listener;
    }

    /**
     * The parameter shadows the orderId field, so this method ignores the field. Pending or hidden
     * orders and unknown ids are skipped silently. A non-delivery type or a finished order shows a
     * toast and throws. Success returns at the first match.
     */
    public void startDelivery(final int orderId) throws Exception {

        if (orderId > 0) {

            ArrayList<PosOrder> posOrderList = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : posOrderList) {
                if (order.getIdPosOrder() == orderId && order.getOrderStatus() != PosConstants.ActivationState.PENDING.getCode()
                        && order.getOrderStatus() != PosConstants.ActivationState.HIDDEN.getCode()) {

                    if ((order.getType() == PosConstants.OrderType.DELIVERY.getCode()
                            || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()
                            || order.getType() == PosConstants.OrderType.IFOOD.getCode())) {

                        if (order.getOrderStatus() != PosConstants.ActivationState.FINISHED.getCode()) {

                            String deliveryStartLog = "Delivery Iniciado";

                            // Runs before OrderStatus changes to DELIVERY. The colour matters:
                            // showOrderReceipt lists only log rows with a non-empty Color.
                            updateOrderStatus(order, PosSession.getInstance(context).getUserEmail(), deliveryStartLog, "#FF8C00", false);

                            if (!order.isCollect() && !order.isDriveThru()) {
                                // plain delivery orders need no extra step here
                            }

                            String message = context.getResources().getString(R.string.DeliveryStarted);

                            ViewUtils.showToast(context, message, Toast.LENGTH_SHORT);

                            // marks the order as out for delivery
                            order.setOrderStatus(PosConstants.ActivationState.DELIVERY.getCode());

                            ArrayList<ColumnValue> updateValues = new ArrayList<ColumnValue>();
                            updateValues.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));

                            // Only OrderStatus is written here; the other order fields are not
                            // touched.
                            database.updateById(order.getIdPosOrder(), updateValues, "POSOrders", "IdPosOrder", true);

                            // Called after the status row is written, so it sees the DELIVERY
                            // state.
                            syncOrderLogs(order.getIdPosOrder());

                            PaymentProcessor.getInstance(context).runEvent("StartDelivery", 0, 0);

                            return;

                        } else {
                            String message = context.getResources().getString(R.string.ErrorFinishedOrder);

                            ViewUtils.showToast(context, message, Toast.LENGTH_SHORT);

                            // The exception carries the same text as the toast, so a caller can
                            // report it without looking it up again.
                            throw new Exception(context.getResources().getString(R.string.ErrorFinishedOrder));
                        }

                    } else {
                        String message = context.getResources().getString(R.string.ErrorOrderNotDelivery);

                        ViewUtils.showToast(context, message, Toast.LENGTH_SHORT);

                        throw new Exception(context.getResources().getString(R.string.ErrorOrderNotDelivery));
                    }
                }
            }
        }
    }

    // shows the specified order information
    public Toast showOrderReceipt(int orderId) {

        // Stays null when orderId is not positive or no visible order matches it, so callers must
        // handle a null return.
        Toast orderToast = null;

        if (orderId > 0) {

            ArrayList<PosOrder> posOrderList = PosSession.getInstance(context).getVisibleItems(-1);
            ArrayList<PaymentMethod> paymentMethods = PosSession.getInstance(context).getPaymentConditions();
            ArrayList<Organization> organizations = PosSession.getInstance(context).getOrganizations();

            // Money uses the decimal count from getValueDecimalPlaces and quantities use the one from
            // getQuantityDecimalPlaces. Both feed AppUtils.formatDecimal throughout the receipt.
            int valueDecimals = PosSession.getInstance(context).getValueDecimalPlaces();
            int quantityDecimals = PosSession.getInstance(context).getQuantityDecimalPlaces();

            for (PosOrder order : posOrderList) {
                if (order.getIdPosOrder() == orderId) {

                    String orderDescription = "";

                    // The heading is the alternate code, which updateDescription stores as the
                    // order's description.
                    orderDescription += String.format("<div style='text-align: left'><b>%s</b><br/>", order.getAlternateCode());

                    if (order.getSaleOrder() != null && !order.getSaleOrder().isEmpty()) {
                        String pedido = "Pedido";
                        orderDescription += String.format("<div style='text-align: left'><b>%s</b>: %s<br/>", pedido, order.getSaleOrder());
                    }

                    orderDescription += "<div with='275px'>";

                    // Sum of the product line totals. For example, lines of 12.50 and 7.50 give
                    // 20.00.
                    double total = 0;

                    // Iterates through all products of the order.
                    for (PosOrderProduct orderProduct2 : order.getProducts()) {
                        String quantity = AppUtils.formatDecimal(orderProduct2.getQuantity(), quantityDecimals);
                        String price = AppUtils.formatDecimal(orderProduct2.getTotalPrice(), valueDecimals);
                        orderDescription += String.format("<span width='45px' align='left'>%s</span> <span width='150px' align='left'>%s</span> <span width='70px' align='right'>%s</span><br/>", quantity, orderProduct2.getDescription(), price);
                        total += orderProduct2.getTotalPrice();
                    }

                    // Uses the calculated products total when the order has no total yet.
                    if (order.getTotal() == 0) {
                        // The computed sum replaces only a zero total. A non-zero stored total is
                        // printed even if it differs from the lines. This change is made in memory
                        // only and is never written to the table.
                        order.setTotal(total);
                    }

                    // writes total receipt string
                    orderDescription += String.format("<span align='left'><b>%s</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.stTotal), AppUtils.formatDecimal(order.getTotal(), valueDecimals));

                    // if the order has payments
                    if (order.getPayments() != null && order.getPayments().size() > 0) {
                        // iterates through the payments and add valid information to the receipt
                        for (OrderPayment orderPayment : order.getPayments()) {
                            // Each payment is matched to a method by id. A payment whose id has no
                            // method in the session list prints nothing.
                            int paymentId = orderPayment.getPaymentId();

                            for (PaymentMethod paymentMethod : paymentMethods) {
                                if (paymentMethod.getId() == paymentId) {
                                    String paymentName = paymentMethod.getName();

                                    double paid = orderPayment.getValue();
                                    boolean cc = false;
                                    boolean cd = false;
                                    boolean money = false;
                                    boolean pix = false;

                                    boolean unpaid = false;
                                    boolean paidField = false;

                                    // Special payments print Paid or Unpaid from their own flag,
                                    // plus any change. The break then skips the type checks below.
                                    if (orderPayment.isSpecial()) {
                                        if (orderPayment.isPaid()) {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Paid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        } else {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Unpaid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        }

                                        // Change is the amount paid over the total. For example,
                                        // 50.00 paid on 42.30 gives 7.70.
                                        if (paid > order.getTotal()) {
                                            double change = paid - order.getTotal();

                                            if (change > 0) {
                                                orderDescription += String.format("<span align='left'><b>%s</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.stChange), AppUtils.formatDecimal(change, valueDecimals));
                                            }
                                        }

                                        break;
                                    }

                                    if (paymentMethod.getType() == PosConstants.PaymentMethod.CC.getCode()) {
                                        // A credit card counts as pending only when the
                                        // PAYMENTTERMINAL entry for the method's tag is "1" and
                                        // the order has no payment reference. Otherwise it is
                                        // listed as paid.
                                        boolean creditPending = XmlValueReader.selectValue(context, "XML/MENU/PAYMENTTERMINAL", paymentMethod.getBankCode()).equals("1") && (order.getReferenceId() == null || order.getReferenceId().isEmpty());

                                        cc = true;

                                        if (creditPending) {
                                            unpaid = true;
                                        } else {
                                            paidField = true;
                                        }
                                    } else if (paymentMethod.getType() == PosConstants.PaymentMethod.CD.getCode()) {
                                        // The same rule as credit cards, applied to debit.
                                        boolean debitPending = XmlValueReader.selectValue(context, "XML/MENU/PAYMENTTERMINAL", paymentMethod.getBankCode()).equals("1") && (order.getReferenceId() == null || order.getReferenceId().isEmpty());

                                        cd = true;

                                        if (debitPending) {
                                            unpaid = true;
                                        } else {
                                            paidField = true;
                                        }
                                    } else if (paymentMethod.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                        // PIX is always listed as paid.
                                        pix = true;

                                        paidField = true;
                                    } else {
                                        // Any other payment type is treated as cash: always listed
                                        // as unpaid, with change computed against the total.
                                        money = true;

                                        unpaid = true;
                                    }

                                    // The credit and debit branches print identical lines; only
                                    // the Paid or Unpaid label differs, chosen by the pending
                                    // check above.
                                    if (cc) {
                                        if (!unpaid) {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Paid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        } else {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Unpaid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        }
                                    } else if (cd) {
                                        if (!unpaid) {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Paid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        } else {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Unpaid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        }
                                    } else if (pix) {
                                        if (paidField) {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Paid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        }
                                    } else if (money) {
                                        if (unpaid) {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Unpaid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        }

                                        // Change is shown for cash, and for special payments
                                        // above, but never for card or PIX payments.
                                        if (paid > order.getTotal()) {
                                            double change = paid - order.getTotal();

                                            if (change > 0) {
                                                orderDescription += String.format("<span align='left'><b>%s</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.stChange), AppUtils.formatDecimal(change, valueDecimals));
                                            }
                                        }
                                    }

                                    // Stops at the first method with this id, so duplicate method
                                    // ids never print a payment twice.
                                    break;
                                }
                            }
                        }
                    }

                    // CREDIT and BALANCE orders both add the order's credit amount, under
                    // different labels.
                    if (order.getOrderStatus() == PosConstants.ActivationState.CREDIT.getCode()) {
                        orderDescription += String.format("<span align='left' class='txt-color-pink'><b>%s</b></span> <span align='right' class='txt-color-pink'><b>%s</b></span><br/>", context.getResources().getString(R.string.PrePaid), AppUtils.formatDecimal(order.getCredit(), valueDecimals));
                    } else if (order.getOrderStatus() == PosConstants.ActivationState.BALANCE.getCode()) {
                        orderDescription += String.format("<span align='left' class='txt-color-pink'><b>%s</b></span> <span align='right' class='txt-color-pink'><b>%s</b></span><br/>", context.getResources().getString(R.string.Credit), AppUtils.formatDecimal(order.getCredit(), valueDecimals));
                    }

                    orderDescription += "</div>";

                    boolean collect = order.isCollect();
                    boolean driveThru = order.isDriveThru();

                    // The client block appears only for the three delivery types and REQUEST.
                    // Other orders show items, payments and logs only.
                    if (order.getType() == PosConstants.OrderType.DELIVERY.getCode()
                            || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()
                            || order.getType() == PosConstants.OrderType.IFOOD.getCode()
                            || order.getType() == PosConstants.OrderType.REQUEST.getCode()) {
                        orderDescription += "<br/><div style='text-align: left'>";

                        String formTaxNumber = order.getTaxNumber();
                        String formClientCode = order.getClient();

                        Organization organizationResult = null;

                        for (Organization organization : organizations) {
                            // A match needs a non-empty tax number on both the order and the
                            // organization. It then accepts an equal number or an equal client
                            // code, so even a code match fails when either number is empty. The
                            // first match wins.
                            if (formTaxNumber != null && !formTaxNumber.isEmpty() && organization.getNumber() != null && !organization.getNumber().isEmpty() && (organization.getNumber().equals(formTaxNumber) || organization.getCode().equals(formClientCode))) {
                                organizationResult = organization;
                                break;
                            }
                        }

                        // If the client details could be retrieved from the stored organization list.
                        if (organizationResult != null) {
                            // The name comes from the order's ClientDescription. The address and
                            // phones below come from the matched organization.
                            orderDescription += String.format("<b>%s</b>: %s<br/>", context.getResources().getString(R.string.Name), order.getClientDescription());

                            // Collect and drive-thru orders show a pickup label instead of an
                            // address. Collect wins when both flags are set.
                            if (collect || driveThru) {
                                // The enterprise id is the key into the COLLECT or DRIVETHRU menu
                                // entry. Nothing is printed when the key or the value it looks up
                                // is empty.
                                String attendedByName = PosSession.getInstance(context).getEnterprise().getDigest();

                                if (attendedByName != null && !attendedByName.isEmpty()) {
                                    if (collect) {
                                        attendedByName = XmlValueReader.selectValue(context, "XML/MENU/COLLECT", attendedByName);
                                        if (attendedByName != null && !attendedByName.isEmpty()) {
                                            orderDescription += String.format("<b>%s</b>: %s", context.getResources().getString(R.string.Deliver), attendedByName);

                                            // With an organization found, collect orders show its
                                            // cellphone. Without one, they show the order's own
                                            // phone.
                                            if (organizationResult.getCellphoneNumber() != null && !organizationResult.getCellphoneNumber().isEmpty()) {
                                                orderDescription += String.format("<br/><b>%s</b>: %s", context.getResources().getString(R.string.CellphoneNumber), organizationResult.getCellphoneNumber().trim());
                                            }
                                        }
                                    } else if (driveThru) {
                                        attendedByName = XmlValueReader.selectValue(context, "XML/MENU/DRIVETHRU", attendedByName);
                                        if (attendedByName != null && !attendedByName.isEmpty()) {
                                            orderDescription += String.format("<b>%s</b>: %s", context.getResources().getString(R.string.Deliver), attendedByName);

                                            if (order.getCarInfo() != null && !order.getCarInfo().isEmpty()) {
                                                orderDescription += String.format("<br/><b>%s</b>: %s", context.getResources().getString(R.string.Car), order.getCarInfo().trim());
                                            }
                                        }
                                    }
                                }
                            } else {
                                // writes Address information.
                                if (organizationResult.getAddress() != null && !organizationResult.getAddress().isEmpty()) {
                                    orderDescription += String.format("<b>%s</b>: %s", context.getResources().getString(R.string.stAddress), organizationResult.getAddress());
                                }

                                if (organizationResult.getDoorNumber() != null && !organizationResult.getDoorNumber().isEmpty()) {
                                    orderDescription += String.format(" %s", organizationResult.getDoorNumber().trim());
                                }

                                if (organizationResult.getComplement() != null && !organizationResult.getComplement().isEmpty()) {
                                    orderDescription += String.format(" %s", organizationResult.getComplement().trim());
                                }

                                orderDescription += "<br/>";

                                if (organizationResult.getNeighborhood() != null && !organizationResult.getNeighborhood().isEmpty()) {
                                    orderDescription += String.format("%s<br/>", organizationResult.getNeighborhood());
                                }
                                if (organizationResult.getCity() != null && !organizationResult.getCity().isEmpty()) {
                                    // The state is printed whenever the city is present, even if
                                    // the state is empty.
                                    orderDescription += String.format("%s - %s<br/>", organizationResult.getCity(), organizationResult.getState());
                                }
                                if (organizationResult.getZipCode() != null && !organizationResult.getZipCode().isEmpty()) {
                                    orderDescription += String.format("%s %s", context.getResources().getString(R.string.stZipCode), organizationResult.getZipCode());
                                }
                                if (organizationResult.getPhoneNumber1() != null && !organizationResult.getPhoneNumber1().isEmpty()) {
                                    orderDescription += String.format("<br/><b>%s</b>: %s", context.getResources().getString(R.string.stPhone), organizationResult.getPhoneNumber1().trim());
                                }
                                if (organizationResult.getCellphoneNumber() != null && !organizationResult.getCellphoneNumber().isEmpty()) {
                                    orderDescription += String.format("<br/><b>%s</b>: %s", context.getResources().getString(R.string.CellphoneNumber), organizationResult.getCellphoneNumber().trim());
                                }
                            }
                        } else {
                            // With no matching organization, collect and drive-thru orders keep
                            // the pickup label. Otherwise the address is printed from the order
                            // only when name, address, neighborhood, city, state and zip are all
                            // non-empty; if any is missing, no client lines appear.
                            if (collect || driveThru) {
                                String attendedByName = PosSession.getInstance(context).getEnterprise().getDigest();

                                if (attendedByName != null && !attendedByName.isEmpty()) {
                                    if (collect) {
                                        attendedByName = XmlValueReader.selectValue(context, "XML/MENU/COLLECT", attendedByName);

                                        if (attendedByName != null && !attendedByName.isEmpty()) {
                                            orderDescription += String.format("<b>%s</b>: %s", context.getResources().getString(R.string.Deliver), attendedByName);

                                            if (order.getPhoneNumber() != null && !order.getPhoneNumber().isEmpty()) {
                                                orderDescription += String.format("<br/><b>%s</b>: %s", context.getResources().getString(R.string.stPhone), order.getPhoneNumber().trim());
                                            }
                                        }
                                    } else if (driveThru) {
                                        attendedByName = XmlValueReader.selectValue(context, "XML/MENU/DRIVETHRU", attendedByName);

                                        if (attendedByName != null && !attendedByName.isEmpty()) {
                                            orderDescription += String.format("<b>%s</b>: %s", context.getResources().getString(R.string.Deliver), attendedByName);

                                            if (order.getCarInfo() != null && !order.getCarInfo().isEmpty()) {
                                                orderDescription += String.format("<br/><b>%s</b>: %s", context.getResources().getString(R.string.Car), order.getCarInfo().trim());
                                            }
                                        }
                                    }
                                }
                            } else if (order.getClientDescription() != null && !order.getClientDescription().isEmpty()
                                    && order.getAddress() != null && !order.getAddress().isEmpty()
                                    && order.getNeighborhood() != null && !order.getNeighborhood().isEmpty()
                                    && order.getCity() != null && !order.getCity().isEmpty()
                                    && order.getState() != null && !order.getState().isEmpty()
                                    && order.getZipCode() != null && !order.getZipCode().isEmpty()) {

                                orderDescription += String.format("<b>%s</b>: %s<br/>", context.getResources().getString(R.string.Name), order.getClientDescription());
                                orderDescription += String.format("<b>%s</b>: %s", context.getResources().getString(R.string.stAddress), order.getAddress());
                                if (order.getDoorNumber() != null && !order.getDoorNumber().isEmpty()) {
                                    orderDescription += String.format(" %s", order.getDoorNumber().trim());
                                }
                                if (order.getComplement() != null && !order.getComplement().isEmpty()) {
                                    orderDescription += String.format(" %s", order.getComplement().trim());
                                }
                                orderDescription += "<br/>";
                                orderDescription += String.format("%s<br/>", order.getNeighborhood());
                                orderDescription += String.format("%s - %s<br/>", order.getCity(), order.getState());
                                orderDescription += String.format("%s %s", context.getResources().getString(R.string.stZipCode), order.getZipCode());
                                if (order.getPhoneNumber() != null && !order.getPhoneNumber().isEmpty()) {
                                    orderDescription += String.format("<br/><b>%s</b>: %s", context.getResources().getString(R.string.stPhone), order.getPhoneNumber().trim());
                                }
                            }
                        }

                        // Observations print for any order reaching this block, whichever client
                        // branch ran.
                        if (order.getObservations() != null && !order.getObservations().isEmpty()) {
                            orderDescription += String.format("<br/><br/><b>%s</b>: %s", context.getResources().getString(R.string.stObservations), order.getObservations());
                        }

                        orderDescription += "</div>";
                    }

                    // Log rows must match both the order id and the order's IdLog, so rows under
                    // another IdLog for the same order are not shown.
                    String whereClause = String.format("WHERE %s = %d AND %s = %d", "IdPosOrder", Integer.valueOf(order.getIdPosOrder()), "IdLog", Integer.valueOf(order.getIdLog()));
                    ArrayList<ContentValues> contentValues = database.queryRows("POSOrdersLogs", whereClause);
                    // Stored dates use day/month/year with seconds, but only hours and minutes
                    // print. For example, 14:07:59 prints as 14:07.
                    DateFormat sdfSource = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    DateFormat sdfDestination = new SimpleDateFormat("HH:mm");
                    if (contentValues.size() > 0) {
                        // writes the order log entries
                        orderDescription += "<br/><div style='text-align: left'>";

                        for (ContentValues contentValue : contentValues) {
                            try {
                                // Only rows with a non-empty Color are listed. Each row has its
                                // own try, so a row whose date cannot be parsed or formatted is
                                // dropped, and the rows after it still print.
                                if (contentValue.getAsString("Color") != null && !contentValue.getAsString("Color").isEmpty()) {
                                    Date destinationDate = null;
                                    if (contentValue.getAsString("Date") != null && !contentValue.getAsString("Date").equals("0")) {
                                        destinationDate = sdfSource.parse(contentValue.getAsString("Date"));
                                    }
                                    orderDescription += String.format("%s %s - %s", sdfDestination.format(destinationDate), contentValue.getAsString("Status"), contentValue.getAsString("Email"));
                                    orderDescription += "<br/>";
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        orderDescription += "</div>";
                    }

                    // The assembled HTML is rendered with Html.fromHtml and shown through
                    // showTimedToast with 20000 passed as the duration. The loop then ends at this
                    // first match.
                    orderToast = ViewUtils.showTimedToast(context, Html.fromHtml(orderDescription), 20000);

                    break;
                }
            }
        }

        return orderToast;
    }

    /**
     * Updates the Orders row linked to the comanda with this id, or hands over to createOrder when
     * no row matches.
     */
    private void saveOrder(int orderId) {
        ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);

        for (PosOrder posOrder: orders) {
            if (posOrder.getIdPosOrder() == orderId) {
                if (posOrder.getSaleOrder() != null && !posOrder.getSaleOrder().isEmpty()) {
                    String condition = String.format("WHERE %s = %d AND %s = '%s'",
                            "IdEnterprise", posOrder.getIdEnterprise(),
                            "Code", posOrder.getSaleOrder());
                    ContentValues orderCv = database.queryFirstRow("Orders", condition);

                    if (orderCv != null) {
                        // createOrder stores its rows with Status 1, so only those rows are open
                        // to this rewrite. Any other status leaves the row untouched.
                        if (orderCv.getAsInteger("Status") == 1) {
                            ArrayList<ColumnValue> data = new ArrayList<>();
                            int paymentId = 0;

                            // The first payment of the comanda wins. Only when there are no
                            // payments at all is the method with the MN code used, and if no
                            // method has that code the id stays 0.
                            if (posOrder.getPayments() != null && posOrder.getPayments().size() > 0) {
                                paymentId = posOrder.getPayments().get(0).getPaymentId();
                            } else {
                                for (PaymentMethod item: PosSession.getInstance(context).getPaymentConditions()) {
                                    if (item.getType() == PosConstants.PaymentMethod.MN.getCode()) {
                                        paymentId = item.getId();
                                        break;
                                    }
                                }
                            }

                            int idOrder = orderCv.getAsInteger("IdOrder");

                            // Payment is written only when the stored value differs from the
                            // chosen id.
                            if (orderCv.getAsInteger("Payment") != paymentId)
                                data.add(new ColumnValue("Payment", String.valueOf(paymentId)));

                            data.add(new ColumnValue("Client", posOrder.getClient()));
                            data.add(new ColumnValue("ClientDescription", posOrder.getClientDescription()));
                            data.add(new ColumnValue("TaxNumber", posOrder.getTaxNumber()));

                            // The comanda's own address is used only when address, neighborhood,
                            // city, state and zip code are all non-empty. Door number and
                            // complement are not checked and are copied as they are.
                            if (posOrder.getAddress() != null && !posOrder.getAddress().isEmpty() &&
                                    posOrder.getNeighborhood() != null && !posOrder.getNeighborhood().isEmpty() &&
                                    posOrder.getCity() != null && !posOrder.getCity().isEmpty() &&
                                    posOrder.getState() != null && !posOrder.getState().isEmpty() &&
                                    posOrder.getZipCode() != null && !posOrder.getZipCode().isEmpty()) {

                                data.add(new ColumnValue("Address", posOrder.getAddress()));
                                data.add(new ColumnValue("Neighborhood", posOrder.getNeighborhood()));
                                data.add(new ColumnValue("City", posOrder.getCity()));
                                data.add(new ColumnValue("ZipCode", posOrder.getZipCode()));
                                data.add(new ColumnValue("State", posOrder.getState()));
                                data.add(new ColumnValue("DoorNumber", posOrder.getDoorNumber()));
                                data.add(new ColumnValue("Complement", posOrder.getComplement()));
                                data.add(new ColumnValue("CityCode", String.valueOf(posOrder.getCityCode())));
                            } else {
                                // Incomplete address on the order: take it from the client's record
                                for (Organization organization: PosSession.getInstance(context).getOrganizations()) {
                                    // If no organization's code equals the client, no address
                                    // column is sent and the row keeps its stored address.
                                    if (organization.getCode().equals(posOrder.getClient())) {
                                        data.add(new ColumnValue("Address", organization.getAddress()));
                                        data.add(new ColumnValue("Neighborhood", organization.getNeighborhood()));
                                        data.add(new ColumnValue("City", organization.getCity()));
                                        data.add(new ColumnValue("ZipCode", organization.getZipCode()));
                                        data.add(new ColumnValue("State", organization.getState()));
                                        data.add(new ColumnValue("DoorNumber", organization.getDoorNumber()));
                                        data.add(new ColumnValue("Complement", organization.getComplement()));
                                        data.add(new ColumnValue("CityCode", String.valueOf(organization.getCityCode())));
                                        break;
                                    }
                                }
                            }

                            // The header is updated first. Then all product rows are deleted and
                            // re-inserted from the comanda, so lines removed there disappear here
                            // too.
                            database.updateById(idOrder, data, "Orders", "IdOrder", true);
                            database.deleteRow(idOrder, "OrderProducts", "IdOrder", true);

                            // The total is recomputed from the lines written below, so lines of
                            // 10.5 and 4.5 give 15.0. It is saved together with OrderStatus 0
                            // after the loop, so the header matches the new lines.
                            double total = 0;

                            for (PosOrderProduct item: posOrder.getProducts()) {
                                data = new ArrayList<>();
                                data.add(new ColumnValue("Code", item.getCode()));
                                data.add(new ColumnValue("Grill", item.getGrill()));
                                data.add(new ColumnValue("Description", item.getDescription()));
                                data.add(new ColumnValue("Type", String.valueOf(item.getType())));
                                data.add(new ColumnValue("UnitPrice", String.valueOf(item.getUnitPrice())));
                                data.add(new ColumnValue("Quantity", String.valueOf(item.getQuantity())));
                                data.add(new ColumnValue("TotalPrice", String.valueOf(item.getTotalPrice())));
                                data.add(new ColumnValue("CFOP", String.valueOf(item.getCfop())));
                                data.add(new ColumnValue("IdOrder", String.valueOf(idOrder)));

                                database.insertGetSequence(data, "OrderProducts", true);
                                total += item.getTotalPrice();
                            }

                            data = new ArrayList<>();
                            data.add(new ColumnValue("Total", String.valueOf(total)));
                            data.add(new ColumnValue("OrderStatus", String.valueOf(0)));
                            database.updateById(idOrder, data, "Orders", "IdOrder", true);
                        }
                        // Returns whenever an Orders row matched, whatever its Status, so an
                        // existing order is never inserted a second time. Only rows with Status 1
                        // get rewritten.
                        return;
                    }
                }

                // Goes on to createOrder only when the comanda has a client. The break stops at
                // the first comanda with this id.
                if (posOrder.getClient() != null && !posOrder.getClient().isEmpty())
                    createOrder(orderId);
                break;
            }
        }
    }

    private void createOrder(int orderId) {
        try {
            ArrayList<Organization> orgs = PosSession.getInstance(context).getOrganizations();

            for (PosOrder posOrder : PosSession.getInstance(context).getVisibleItems(-1)) {
                if (posOrder.getIdPosOrder() == orderId) {
                    // Only a comanda without a sale order code is inserted. A comanda already
                    // linked to a sale order returns here with nothing written.
                    if (posOrder.getSaleOrder() == null || posOrder.getSaleOrder().isEmpty()) {
                        int idEnterprise = PosSession.getInstance(context).getEnterpriseId();
                        String code = "";
                        double total;

                        // Next sequential order code of the enterprise
                        try {
                            // The code is the latest Code of this enterprise plus one, zero-padded
                            // to nine digits. A latest Code of "000000041" gives "000000042", and
                            // an empty latest Code gives "000000001". With no rows for the
                            // enterprise the code is "000000001"; when the Code does not parse,
                            // the catch runs and nothing is inserted.
                            int index = 0;
                            ArrayList<ContentValues> rows = database.queryRows("Orders", String.format("WHERE IdEnterprise = %d", idEnterprise));

                            if (rows.size() > 0) {
                                ArrayList<ContentValues> items = database.rawQueryRows(String.format("SELECT Code FROM Orders WHERE IdEnterprise = %d ORDER BY IdOrder DESC LIMIT 1", idEnterprise));

                                if (items != null && items.size() > 0) {
                                    String value = items.get(0).getAsString("Code");
                                    index = value != null  && !value.isEmpty() ? Integer.parseInt(value) : 0;
                                    index++;
                                }
                            }

                            // Reached when there are no rows or the last-row query returned
                            // nothing, so the sequence starts at 1.
                            if (index == 0) index++;

                            code = String.format("%09d", index);
                        } catch(Exception e) {
                            e.printStackTrace();
                            LogFiles.writeCrashLog(context, "OrdersOperations", e.getMessage(), e.getStackTrace());
                            return;
                        }

                        SaleOrder order = new SaleOrder();
                        order.setCode(code);
                        order.setDate(new Date(System.currentTimeMillis()));

                        Integer paymentId = 0;

                        if (posOrder.getPayments() != null && posOrder.getPayments().size() > 0) {
                            paymentId = posOrder.getPayments().get(0).getPaymentId();
                        }

                        // Unlike saveOrder, this fallback also applies when a first payment exists
                        // but carries id 0. If no method has the MN code, the payment stays 0.
                        if (paymentId == 0) {
                            for (PaymentMethod item: PosSession.getInstance(context).getPaymentConditions()) {
                                if (item.getType() == PosConstants.PaymentMethod.MN.getCode()) {
                                    paymentId = item.getId();
                                    break;
                                }
                            }
                        }

                        order.setPayment(paymentId);
                        order.setClientName(posOrder.getClient());
                        order.setClientDescription(posOrder.getClientDescription());
                        order.setTaxNumber(posOrder.getTaxNumber());
                        order.setTribute(0);

                        if (posOrder.getAddress() != null && !posOrder.getAddress().isEmpty() &&
                                posOrder.getNeighborhood() != null && !posOrder.getNeighborhood().isEmpty() &&
                                posOrder.getCity() != null && !posOrder.getCity().isEmpty() &&
                                posOrder.getState() != null && !posOrder.getState().isEmpty() &&
                                posOrder.getZipCode() != null && !posOrder.getZipCode().isEmpty()) {

                            order.setAddress(posOrder.getAddress());
                            order.setNeighborhood(posOrder.getNeighborhood());
                            order.setZipCode(posOrder.getZipCode());
                            order.setCity(posOrder.getCity());
                            order.setState(posOrder.getState());
                            order.setComplement(posOrder.getComplement());
                            order.setDoorNumber(posOrder.getDoorNumber());
                            order.setCityCode(posOrder.getCityCode());

                        } else {
                            // If no organization's code equals the client, the address fields of
                            // the new order stay unset.
                            for (Organization organization : orgs) {
                                if (organization.getCode().equals(posOrder.getClient())) {
                                    order.setAddress(organization.getAddress());
                                    order.setNeighborhood(organization.getNeighborhood());
                                    order.setZipCode(organization.getZipCode());
                                    order.setCity(organization.getCity());
                                    order.setState(organization.getState());
                                    order.setComplement(organization.getComplement());
                                    order.setDoorNumber(organization.getDoorNumber());
                                    order.setCityCode(organization.getCityCode());
                                    break;
                                }
                            }
                        }

                        order.setIdEnterprise(posOrder.getIdEnterprise());

                        // A driver of 0 means none. Otherwise Seller2 gets the code of the
                        // organization whose id equals the driver, or stays unset if no
                        // organization has that id.
                        if (posOrder.getDriver() != 0) {
                            for (Organization organization: orgs) {
                                if (organization.getIdOrganization() == posOrder.getDriver()) {
                                    order.setSeller2(organization.getCode());
                                    break;
                                }
                            }
                        }

                        // The internal observation names the comanda code and its date in
                        // dd/MM/yyyy.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        order.setInternalObservations(String.format("Pedido criado via comanda/delivery %s de  %s.",
                                posOrder.getCode(), sdf.format(posOrder.getDate())));

                        ArrayList<SaleOrderProduct> items = new ArrayList<>();

                        total = 0;

                        for (PosOrderProduct orderProduct: posOrder.getProducts()) {
                            SaleOrderProduct item = new SaleOrderProduct();
                            item.setCode(orderProduct.getCode());
                            item.setGrill(orderProduct.getGrill());
                            item.setDescription(orderProduct.getDescription());
                            item.setType(orderProduct.getType());
                            item.setUnitPrice(orderProduct.getUnitPrice());
                            item.setQuantity(orderProduct.getQuantity());
                            item.setTotalPrice(orderProduct.getTotalPrice());
                            item.setCfop(orderProduct.getCfop());

                            items.add(item);

                            total += orderProduct.getTotalPrice();
                        }

                        order.setItems(items);

                        ArrayList<ContentValues> orderLogs = database.queryRows("POSOrdersLogs", String.format("WHERE %s = %d AND %s = %d AND %s = %d",
                                "IdEnterprise", posOrder.getIdEnterprise(),
                                "IdPosOrder", posOrder.getIdPosOrder(),
                                "IdLog", posOrder.getIdLog()));

                        if (orderLogs.size() > 0) {
                            order.setInternalObservations(order.getInternalObservations() + "\n");

                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                            // Append each colored log entry as "time status - email"
                            for (ContentValues cv: orderLogs) {
                                // Log rows without a color are left out of the observations.
                                if (cv.getAsString("Color") == null || cv.getAsString("Color").isEmpty())
                                    continue;

                                try {
                                    // A null or "0" date leaves date null. Formatting then throws,
                                    // and the catch drops only that entry and keeps the rest.
                                    // Dates are read as dd/MM/yyyy HH:mm, and only the HH:mm part
                                    // is shown.
                                    Date date = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? dateFormat.parse(cv.getAsString("Date")) : null;
                                    String dateStr = new SimpleDateFormat("HH:mm").format(date);

                                    order.setInternalObservations(order.getInternalObservations() + "\n");
                                    order.setInternalObservations(order.getInternalObservations() +
                                            String.format("%s %s - %s", dateStr, cv.getAsString("Status"), cv.getAsString("Email")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Paid equals the total and Status is 1. saveOrder later rewrites only
                        // rows with Status 1.
                        order.setTotal(total);
                        order.setOrderStatus(0);
                        order.setStatus(1);
                        order.setPaid(total);

                        ArrayList<ColumnValue> data;
                        SimpleDateFormat sdfTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        data = new ArrayList<>();
                        data.add(new ColumnValue("Code", order.getCode()));
                        data.add(new ColumnValue("Client", order.getClientName()));
                        data.add(new ColumnValue("ClientDescription", order.getClientDescription()));
                        data.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
                        data.add(new ColumnValue("Date", sdfTime.format(order.getDate())));
                        data.add(new ColumnValue("Address", order.getAddress()));
                        data.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
                        data.add(new ColumnValue("City", order.getCity()));
                        data.add(new ColumnValue("ZipCode", order.getZipCode()));
                        data.add(new ColumnValue("State", order.getState()));
                        data.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
                        data.add(new ColumnValue("Complement", order.getComplement()));
                        data.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
                        data.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
                        data.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
                        data.add(new ColumnValue("Tribute", String.valueOf(order.getTribute())));
                        data.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
                        data.add(new ColumnValue("Paid", String.valueOf(order.getPaid())));
                        data.add(new ColumnValue("Balance", String.valueOf(order.getBalance())));
                        data.add(new ColumnValue("InternalObservations", order.getInternalObservations()));
                        data.add(new ColumnValue("ExternalObservations", order.getExternalObservations()));
                        data.add(new ColumnValue("Status", String.valueOf(order.getStatus())));
                        data.add(new ColumnValue("Seller2", order.getSeller2()));
                        // The row is stored under the session's enterprise, the same one the code
                        // sequence was read from. The order object holds the comanda's enterprise
                        // instead.
                        data.add(new ColumnValue("IdEnterprise", String.valueOf(idEnterprise)));

                        // The new IdOrder links every product row inserted below.
                        int id = database.insertGetSequence(data, "Orders", true);
                        order.setId(id);

                        for (SaleOrderProduct orderProduct: order.getItems()) {
                            data = new ArrayList<>();
                            data.add(new ColumnValue("Code", orderProduct.getCode()));
                            data.add(new ColumnValue("Grill", orderProduct.getGrill()));
                            data.add(new ColumnValue("Description", orderProduct.getDescription()));
                            data.add(new ColumnValue("Type", String.valueOf(orderProduct.getType())));
                            data.add(new ColumnValue("UnitPrice", String.valueOf(orderProduct.getUnitPrice())));
                            data.add(new ColumnValue("Quantity", String.valueOf(orderProduct.getQuantity())));
                            data.add(new ColumnValue("TotalPrice", String.valueOf(orderProduct.getTotalPrice())));
                            data.add(new ColumnValue("CFOP", String.valueOf(orderProduct.getCfop())));
                            data.add(new ColumnValue("IdOrder", String.valueOf(id)));

                            database.insertGetSequence(data, "OrderProducts", true);
                        }

                        posOrder.setSaleOrder(order.getCode());

                        data = new ArrayList<>();
                        data.add(new ColumnValue("SaleOrder", posOrder.getSaleOrder()));
                        database.updateById(posOrder.getIdPosOrder(), data, "POSOrders", "IdPosOrder", true);

                        // Delivery comandas also get a log row with status "Vendas Pedido" that
                        // carries the new sale order code.
                        if (posOrder.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()) {
                            DeliveryLog log = new DeliveryLog();
                            log.setDate(new Date(System.currentTimeMillis()));
                            log.setEmail(PosSession.getInstance(context).getUserEmail());
                            log.setStatus("Vendas Pedido");
                            log.setIdLog(posOrder.getIdLog());
                            log.setIdPosOrder(posOrder.getIdPosOrder());
                            log.setIdEnterprise(posOrder.getIdEnterprise());
                            log.setClient(posOrder.getClient());
                            log.setDriver(posOrder.getDriver());
                            log.setSaleOrder(posOrder.getSaleOrder());

                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                            data = new ArrayList<>();
                            data.add(new ColumnValue("Date", sdf2.format(log.getDate())));
                            data.add(new ColumnValue("Email", log.getEmail()));
                            data.add(new ColumnValue("Status", log.getStatus()));
                            data.add(new ColumnValue("IdLog", String.valueOf(log.getIdLog())));
                            data.add(new ColumnValue("IdPosOrder", String.valueOf(log.getIdPosOrder())));
                            data.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
                            data.add(new ColumnValue("Client", log.getClient()));
                            data.add(new ColumnValue("Driver", String.valueOf(log.getDriver())));
                            data.add(new ColumnValue("SaleOrder", log.getSaleOrder()));

                            database.insertGetSequence(data, "POSOrdersLogs", true);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogFiles.writeCrashLog(context, "OrdersOperations", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * With a positive id, resets the session and loads that comanda's customer, payments and items
     * into the sale, then returns its header data. With id 0 or below, releases the open comanda
     * and clears the state. Returns null when closing, and also when no visible comanda has the
     * id, by which point the session has already been reset.
     */
    public OpenComanda openComanda(int id) {
        // Remember the order that was open before this call
        if (orderId != 0 && documentLimit == 0) {
            documentLimit = orderId;
        }

        // The session and the customer are reset before the search, so an unknown id leaves an
        // empty sale.
        PosSession.getInstance(context).setSale(null);
        PosSession.getInstance(context).initializeSale();

        PaymentProcessor.getInstance(context).setCustomer(null);

        if (id > 0) {
            for (PosOrder item: PosSession.getInstance(context).getVisibleItems(-1)) {
                if (item.getIdPosOrder() == id) {
                    orderId = item.getIdPosOrder();

                    String client = item.getTaxNumber();
                    String clientDesc = item.getClientDescription();
                    String clientNumber = item.getClient();
                    String date = "";

                    // && binds tighter than ||, so a customer matches either by a non-empty Number
                    // equal to the tax number or by a non-empty Code equal to the client number.
                    // The first match is taken.
                    if ((client != null && !client.isEmpty()) || (clientNumber != null && !clientNumber.isEmpty())) {
                        for (Organization organization: PosSession.getInstance(context).getOrganizations()) {
                            if (organization.getNumber() != null && !organization.getNumber().isEmpty() &&
                                    organization.getNumber().equals(client) ||
                                    (organization.getCode() != null && !organization.getCode().isEmpty() &&
                                            organization.getCode().equals(clientNumber))) {
                                PaymentProcessor.getInstance(context).setCustomer(organization);
                                PaymentProcessor.getInstance(context).saveCustomer(organization, "");
                                break;
                            }
                        }
                    }

                    String limit = AppUtils.formatDecimal(item.getCredit(), PosSession.getInstance(context).getValueDecimalPlaces());
                    String credit = context.getResources().getString(R.string.AddCredit);
                    String accrued = context.getResources().getString(R.string.CurrentCredit);
                    String code = item.getAlternateCode();

                    // When there is credit, the shown code carries the formatted credit: an
                    // alternate code "12" with a limit "50.00" gives "12 [50.00]".
                    if (item.getCredit() != 0) {
                        code = String.format("%s [%s]", item.getAlternateCode(), limit);
                    }

                    if (item.getOrderStatus() == PosConstants.ActivationState.CREDIT.getCode()) {
                        credit = context.getResources().getString(R.string.AddPrePaid);
                        accrued = context.getResources().getString(R.string.CurrentPrePaid);
                    }

                    // Payments kept from an earlier opening are restored first. Then the comanda's
                    // payment method is set to the credit value, or appended if it is absent. The
                    // resulting list is kept in payments for the next opening.
                    if (item.getPayment() != 0 && item.getCredit() != 0) {
                        if (payments != null && payments.size() > 0)
                            PosSession.getInstance(context).getSale().setPayments(payments);

                        boolean found = false;

                        for (PosPayment orderPayment: PosSession.getInstance(context).getSale().getPayments()) {
                            if (orderPayment.getPayment() == item.getPayment()) {
                                orderPayment.setValue(item.getCredit());
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            PosPayment orderPayment = new PosPayment();
                            orderPayment.setPayment(item.getPayment());
                            orderPayment.setValue(item.getCredit());
                            PosSession.getInstance(context).getSale().getPayments().add(orderPayment);
                        }

                        payments = PosSession.getInstance(context).getSale().getPayments();
                    } else {
                        payments = new ArrayList<>();
                    }

                    // This runs after the credit step, so when the comanda has its own payments
                    // they replace the sale's list. The payments field still keeps the earlier
                    // list.
                    if (item.getPayments() != null && item.getPayments().size() > 0) {
                        ArrayList<PosPayment> newList = new ArrayList<>();

                        for (OrderPayment orderPayment: item.getPayments()) {
                            newList.add(new PosPayment(orderPayment.getPaymentId(),
                                    orderPayment.getValue()));
                        }

                        PosSession.getInstance(context).getSale().setPayments(newList);
                    }

                    if (item.getProducts() != null && item.getProducts().size() > 0) {
                        ArrayList<SaleItem> items = new ArrayList<>();

                        for (PosOrderProduct orderProduct: item.getProducts()) {
                            SaleItem product = new SaleItem();
                            product.setCode(orderProduct.getCode());
                            product.setGrill(orderProduct.getGrill());
                            product.setDescription(orderProduct.getDescription());
                            product.setType(orderProduct.getType());
                            product.setUnitPrice(orderProduct.getUnitPrice());
                            product.setQuantity(orderProduct.getQuantity());
                            product.setTotalPrice(orderProduct.getTotalPrice());
                            product.setTaxValue1(orderProduct.getTaxValue1());
                            product.setTaxValue1Calc(orderProduct.getTaxValue1Calc());
                            product.setTaxValue1Part(orderProduct.getTaxValue1Part());
                            product.setTaxValue2(orderProduct.getTaxValue2());
                            product.setTaxValue2Calc(orderProduct.getTaxValue2Calc());
                            product.setTaxValue2Part(orderProduct.getTaxValue2Part());
                            product.setTaxValue3(orderProduct.getTaxValue3());
                            product.setTaxValue3Calc(orderProduct.getTaxValue3Calc());
                            product.setTaxValue3Part(orderProduct.getTaxValue3Part());
                            product.setTaxValue4(orderProduct.getTaxValue4());
                            product.setTaxValue4Calc(orderProduct.getTaxValue4Calc());
                            product.setTaxValue4Part(orderProduct.getTaxValue4Part());
                            product.setDiscountUser(orderProduct.getDiscountUser());
                            product.setDiscountUserPercentage(orderProduct.getDiscountUserPercentage());
                            product.setDiscount(orderProduct.getDiscount());
                            product.setDiscountType(orderProduct.getDiscountType());
                            product.setDiscountPercentage(orderProduct.getDiscountPercentage());
                            product.setAddition(orderProduct.getAddition());
                            product.setAdditionPercentage(orderProduct.getAdditionPercentage());
                            product.setCfop(orderProduct.getCfop());
                            // The printed state maps to selected, and tempId maps to the sale
                            // sequence.
                            product.setSelected(orderProduct.isPrinted());
                            product.setSequence(orderProduct.getTempId());
                            product.setObservations(orderProduct.getObservations());
                            product.setOptions(orderProduct.getOptions());
                            product.setIdProduct(orderProduct.getIdPosProduct());

                            items.add(product);
                        }

                        PosSession.getInstance(context).getSale().setItems(items);
                    }

                    return new OpenComanda(item.getIdPosOrder(), code, limit,
                            item.getPayment(), client, clientNumber, clientDesc, item.getOrderStatus(),
                            item.getType(), credit, accrued, date, item.isCollect(),
                            item.isDriveThru(), item.getSeller());
                }
            }
        } else {
            // tempType stays 0 if the comanda is no longer visible, and the release event is still
            // raised with it.
            int currentId = orderId;

            if (currentId > 0) {
                try {
                    unlockOrder(currentId);
                } catch (Exception e) {
                    // a special order is not reopened; unlockOrder has shown why
                    e.printStackTrace();
                }

                int tempType = 0;

                for (PosOrder posOrder: PosSession.getInstance(context).getVisibleItems(-1)) {
                    if (posOrder.getIdPosOrder() == currentId) {
                        tempType = posOrder.getType();
                        break;
                    }
                }

                PaymentProcessor.getInstance(context).runEvent("ReleaseOrder", tempType, currentId);
            }

            // id is never positive in this branch, so any stored positive value is cleared here.
            if (documentLimit > 0 && documentLimit != id) {
                documentLimit = 0;
            }

            orderId = 0;
            payments = new ArrayList<>();
            listener = null;
        }

        return null;
    }

    // Builds the printable order for the selected order id.
    public PrintConfig buildOrderPrintResult(String observation) {
        // Returns null when the session is inactive, orderId is not positive, no order has that
        // id, or the session has no invoice. Any exception thrown while building is logged and
        // also ends in null.
        if (PosSession.getInstance(context).isLoaded()) {
            try {
                if (orderId > 0) {
                    PosOrder order = null;
                    // The first order whose id matches is used.
                    for (PosOrder posOrder: PosSession.getInstance(context).getVisibleItems(-1)) {
                        if (posOrder.getIdPosOrder() == orderId) {
                            order = posOrder;
                            break;
                        }
                    }

                    if (order != null) {
                        PrintConfig result;
                        Invoice store =  PosSession.getInstance(context).getEnterprise();
                        if (store != null) {
                            SimpleDateFormat sdfD = new SimpleDateFormat("dd/MM/yyyy");
                            SimpleDateFormat sdfT = new SimpleDateFormat("HH:mm:ss");

                            // Zero-total items are printed unless the store setting is exactly
                            // "1".
                            boolean acceptNullValues = !XmlValueReader.selectValue(context,"XML/DONTPRINTNULLVALUES", store.getDigest()).equals("1") ? true : false;
                            boolean printObs = observation.equals(PosConstants.ObservationMode.WITH_OBSERVATIONS.getCode()) ? true : false;

                            int itemCount = 0;
                            double subTotalItensPrice = 0;

                            ReceiptHeader header = new ReceiptHeader();
                            header.setCorporateName(FiscalTextUtils.removeAccents(store.getAccessKey()));
                            header.setCnpj(store.getSeries());
                            header.setStateRegistration(store.getIssueDate());
                            header.setPhone(store.getEmissionType());
                            header.setAddress(FiscalTextUtils.removeAccents(store.getEnvironment()));
                            header.setNumber(store.getSellerName() != null && !store.getSellerName().isEmpty() ? store.getSellerName() : "S/N");
                            header.setDistrict(FiscalTextUtils.removeAccents(store.getOperationType()));
                            header.setCity(FiscalTextUtils.removeAccents(store.getRecipientName()));
                            header.setState(store.getRecipientDocument());
                            header.setZipCode(store.getCityName());

                            DocumentPrintData doc = new DocumentPrintData();
                            doc.setIssuer(header);
                            // Date and time both come from the same order timestamp, formatted
                            // with the device's default time zone.
                            doc.setDate(sdfD.format(order.getDate()));
                            doc.setTime(sdfT.format(order.getDate()));
                            doc.setAttendant(PosSession.getInstance(context).getUserName());
                            // A null customer name throws here, so the method returns null.
                            doc.setCustomerName(order.getClientDescription().toUpperCase());
                            double deliveryValue = order.getAddition();

                            // Items
                            ArrayList<PaymentTransaction> tempVpts = PosSession.getInstance(context).getProducts();
                            for (PosOrderProduct tempItemData : order.getProducts()) {
                                // Quantities below one count as a single item, so 0.5 kg adds 1,
                                // while a quantity of 3 adds 3.
                                if (tempItemData.getQuantity() < 1) {
                                    itemCount++;
                                } else {
                                    itemCount += tempItemData.getQuantity();
                                }
                                // The subtotal is summed before the zero-value skip below. Hidden
                                // items still count toward the item count and the subtotal.
                                subTotalItensPrice += tempItemData.getTotalPrice();
                                if (tempItemData.getTotalPrice() == 0 && !acceptNullValues) {
                                    continue;
                                }

                                String uM = "UN";
                                String obs = null;
                                // Matches "delivery" in any letter case. Such an item is still
                                // listed as a line, with unit "UN".
                                if (!tempItemData.getCode().toUpperCase().equals("DELIVERY")) {
                                    for (PaymentTransaction tempVpt : tempVpts) {
                                        // Takes the first transaction with the same product code
                                        // in this store. Without one, or with a blank unit, the
                                        // unit stays "UN".
                                        if (tempVpt.getTerminalCode().equals(tempItemData.getCode()) && tempVpt.getAccountType() == store.getId()) {
                                            uM = tempVpt.getCardHolder() != null && !tempVpt.getCardHolder().isEmpty() ? tempVpt.getCardHolder() : "UN";
                                            break;
                                        }
                                    }
                                } else {
                                    // The delivery item only adds to the delivery value when its product is not registered
                                    String idDeliveryProduct = XmlValueReader.selectValue(context,"XML/MENU/DELIVERYPRODUCT", store.getDigest());
                                    boolean deliveryProductFound = false;
                                    // With no DELIVERYPRODUCT setting, deliveryProductFound stays
                                    // false, so the item's total is always added to the delivery
                                    // value.
                                    if (idDeliveryProduct != null && !idDeliveryProduct.isEmpty()) {
                                        for (PaymentTransaction tempVpt : tempVpts) {
                                            if (tempVpt.getTerminalCode().equals(idDeliveryProduct) && tempVpt.getAccountType() == store.getId()) {
                                                deliveryProductFound = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!deliveryProductFound) {
                                        // The total is then counted twice, once in the subtotal
                                        // and once in the delivery value.
                                        deliveryValue += tempItemData.getTotalPrice();
                                    }
                                }

                                if (printObs && tempItemData.getObservations() != null && !tempItemData.getObservations().isEmpty()) {
                                    obs = tempItemData.getObservations();
                                }

                                doc.getItems().add(new NfeDocItem(
                                        tempItemData.getCode(),
                                        FiscalTextUtils.removeAccents(tempItemData.getDescription()),
                                        AppUtils.formatDecimal(tempItemData.getQuantity(), store.getItemCount()),
                                        uM,
                                        AppUtils.formatDecimal(tempItemData.getUnitPrice(), store.getQuantity()),
                                        AppUtils.formatDecimal(tempItemData.getTotalPrice(), store.getQuantity()),
                                        obs
                                ));
                            }

                            doc.setItemCount(AppUtils.formatDecimal(itemCount, store.getItemCount()));
                            doc.setTotalValue(AppUtils.formatDecimal(subTotalItensPrice, store.getQuantity()));
                            doc.setDiscount(AppUtils.formatDecimal(order.getDiscount(), store.getQuantity()));
                            doc.setSurcharge(AppUtils.formatDecimal(deliveryValue, store.getQuantity()));
                            double price = order.getTotal();
                            // A zero order total falls back to the item subtotal. For example,
                            // items of 10.00 and 5.50 with a total of 0 print 15.50.
                            doc.setAmountDue(AppUtils.formatDecimal(price == 0 ? subTotalItensPrice : price, store.getQuantity()));
                            // Change is always printed as zero on this document.
                            doc.setChange(AppUtils.formatDecimal(0.0, store.getQuantity()));

                            // Payments
                            ArrayList<PaymentMethod> tempViews = PosSession.getInstance(context).getPaymentConditions();
                            for (OrderPayment tempPayment : order.getPayments()) {
                                String paymentName = "";
                                for (PaymentMethod tempView : tempViews) {
                                    // Payments with no matching method print an empty name but
                                    // still print their value.
                                    if (tempPayment.getPaymentId() == tempView.getId()) {
                                        paymentName = tempView.getName();
                                        String usePower = XmlValueReader.selectValue(context, "XML/MENU/PAYMENTTERMINAL", tempView.getBankCode());
                                        // When the method is configured for a payment terminal and
                                        // the order names a terminal, the method's own name is
                                        // replaced by a fixed label.
                                        if (usePower.equals("1") && order.getShortReference() != null && !order.getShortReference().isEmpty()) {
                                            paymentName = "Pagar com maquininha";
                                        }
                                        break;
                                    }
                                }

                                doc.getPayments().add(new NfePayment(FiscalTextUtils.removeAccents(paymentName.trim()), AppUtils.formatDecimal(tempPayment.getValue(), store.getQuantity())));
                            }

                            if (order.getObservations() != null && !order.getObservations().isEmpty()) {
                                doc.setNotice(FiscalTextUtils.removeAccents(order.getObservations().trim()));
                            }

                            // Delivery data
                            if (order.getType() == PosConstants.OrderType.DELIVERY.getCode() ||
                                    order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() ||
                                    order.getType() == PosConstants.OrderType.IFOOD.getCode()) {

                                ArrayList<Organization> tempClients = PosSession.getInstance(context).getOrganizations();
                                String address = null;
                                String addressDistrict = null;
                                String addressOption = null;
                                String addressCna = null;
                                String addressCity = null;
                                String uf = null;
                                String addressZipCode = null;
                                long cellPhone = 0;
                                long homePhone = 0;

                                // A tax registration, when present, is the only key used to find
                                // the client. The organization number is used only when the tax
                                // registration is empty.
                                if ((order.getTaxNumber() != null && !order.getTaxNumber().isEmpty()) || (order.getClient() != null && !order.getClient().isEmpty())) {
                                    Organization tempClient = null;
                                    String taxRegistration = order.getTaxNumber();
                                    String orgNum = order.getClient();

                                    for (Organization tempView : tempClients) {
                                        if (taxRegistration != null && !taxRegistration.isEmpty()) {
                                            if (tempView.getNumber() != null && !tempView.getNumber().isEmpty() && tempView.getNumber().equals(taxRegistration)) {
                                                tempClient = tempView;
                                                break;
                                            }
                                        } else {
                                            // A client with a null number throws here when
                                            // matching by organization number.
                                            if (tempView.getNumber().equals(orgNum)) {
                                                tempClient = tempView;
                                                break;
                                            }
                                        }
                                    }

                                    if (tempClient != null) {
                                        address = tempClient.getAddress();
                                        addressDistrict = tempClient.getNeighborhood();
                                        addressOption = tempClient.getDoorNumber();
                                        addressCna = tempClient.getComplement();
                                        addressCity = tempClient.getCity();
                                        uf = tempClient.getState();
                                        addressZipCode = tempClient.getZipCode();

                                        if (tempClient.getPhoneNumber1() != null && !tempClient.getPhoneNumber1().isEmpty()) {
                                            // Only digits are kept, so "(11) 9999-0000" becomes
                                            // 1199990000. Leading zeros are lost because the value
                                            // is stored as a long. More digits than a long holds
                                            // throws NumberFormatException, and the method returns
                                            // null.
                                            String phoneStr = tempClient.getPhoneNumber1().replaceAll("[^\\d]", "");
                                            if (!phoneStr.isEmpty()) {
                                                homePhone = Long.parseLong(phoneStr);
                                            }
                                        }

                                        if (tempClient.getCellphoneNumber() != null && !tempClient.getCellphoneNumber().isEmpty()) {
                                            String celStr = tempClient.getCellphoneNumber().replaceAll("[^\\d]", "");
                                            if (!celStr.isEmpty()) {
                                                cellPhone = Long.parseLong(celStr);
                                            }
                                        }
                                    }
                                }

                                // The order's own address replaces the client's only when all five
                                // of these fields are filled. Option and complement are then taken
                                // from the order even when they are empty.
                                if (order.getAddress() != null && !order.getAddress().isEmpty() &&
                                        order.getNeighborhood() != null && !order.getNeighborhood().isEmpty() &&
                                        order.getCity() != null && !order.getCity().isEmpty() &&
                                        order.getState() != null && !order.getState().isEmpty() &&
                                        order.getZipCode() != null && !order.getZipCode().isEmpty()) {
                                    address = order.getAddress();
                                    addressDistrict = order.getNeighborhood();
                                    addressOption = order.getDoorNumber();
                                    addressCna = order.getComplement();
                                    addressCity = order.getCity();
                                    uf = order.getState();
                                    addressZipCode = order.getZipCode();
                                }

                                // A non-zero order phone overrides the client's home phone. The
                                // client's cell phone is still printed ahead of it.
                                if (order.getPhoneNumber() != null && !order.getPhoneNumber().isEmpty()) {
                                    String phoneStr = order.getPhoneNumber().replaceAll("[^\\d]", "");
                                    if (!phoneStr.isEmpty()) {
                                        long tempPhone = Long.parseLong(phoneStr);
                                        if (tempPhone != 0) {
                                            homePhone = tempPhone;
                                        }
                                    }
                                }

                                DeliveryInfo entDeliveryDetail = new DeliveryInfo();
                                entDeliveryDetail.setNumber(order.getDoorNumber());

                                // Collect takes precedence over drive-thru. In both cases the
                                // address text comes from store configuration, and district, city,
                                // state and zip are left unset.
                                if (order.isCollect() || order.isDriveThru()) {
                                    if (order.isCollect()) {
                                        address = XmlValueReader.selectValue(context,"XML/MENU/COLLECT", store.getDigest());

                                        // When no text is configured, the delivery info carries no
                                        // address at all.
                                        if (address != null && !address.isEmpty()) {
                                            // Only one phone is appended, the cell phone when
                                            // known, otherwise the home phone.
                                            if (cellPhone != 0) {
                                                address += String.format("\nCelular: %s", cellPhone);
                                            } else if (homePhone != 0) {
                                                address += String.format("\nTelefone: %s", homePhone);
                                            }
                                            entDeliveryDetail.setAddress(address);
                                        }
                                    } else {
                                        address = XmlValueReader.selectValue(context,"XML/MENU/DRIVETHRU", store.getDigest());

                                        if (address != null && !address.isEmpty()) {
                                            String car = "";
                                            if (order.getCarInfo() != null && !order.getCarInfo().isEmpty()) {
                                                car = String.format("\nCarro: %s", order.getCarInfo().trim());
                                                address += car;
                                            }

                                            entDeliveryDetail.setAddress(address);
                                        }
                                    }
                                } else {
                                    entDeliveryDetail.setAddress(address);
                                    entDeliveryDetail.setDistrict(addressDistrict);
                                    entDeliveryDetail.setAddressOption(addressOption);
                                    entDeliveryDetail.setComplement(addressCna);
                                    entDeliveryDetail.setCity(addressCity);
                                    entDeliveryDetail.setState(uf);
                                    entDeliveryDetail.setZipCode(addressZipCode);

                                    // Cell phone wins over home phone, and a phone of zero counts
                                    // as absent.
                                    if (cellPhone != 0) {
                                        entDeliveryDetail.setPhone(String.valueOf(cellPhone));
                                    } else if (homePhone != 0) {
                                        entDeliveryDetail.setPhone(String.valueOf(homePhone));
                                    }
                                }

                                doc.setDelivery(entDeliveryDetail);

                                // The delivery person is looked up in the same organization list
                                // as clients, by id. An id of zero means none is assigned.
                                if (order.getDriver() != 0) {
                                    int idDeliveryMan = order.getDriver();
                                    for (Organization tempClient : tempClients) {
                                        if (tempClient.getIdOrganization() == idDeliveryMan) {
                                            doc.setDriver(tempClient.getDescription());
                                            break;
                                        }
                                    }
                                }
                            }

                            int tempOrderType;
                            // The ticket number is printed only when the order has one.
                            if (order.getSequence() != 0) {
                                tempOrderType = order.getSequence();
                                doc.setNumber(tempOrderType);
                            }

                            result = new PrintConfig();
                            result.setSource(DocumentType.Order);
                            result.setPalette(doc);

                            return result;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogFiles.writeCrashLog(context,"OrdersOperations", ex.getMessage(), ex.getStackTrace());
            }
        }

        return null;
    }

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
            ArrayList<PaymentTransaction> paymentTransactions = PosSession.getInstance(context).getProducts();
            ArrayList<Category> productsGroups = PosSession.getInstance(context).getProductGroups();
            ArrayList<PosOrderProduct> products = toProductList();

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

                ArrayList<PosOrderProduct> filteredList = new ArrayList<>();

                if(posOrder != null && posOrder.getProducts() != null) {
                    filteredList = posOrder.getProducts();
                }

                // With no order, or an order without products, the unprinted products of the
                // current list are used instead. Only in that case is removeSales set, so the sale
                // items are synced at the end.
                if(filteredList.size() == 0) {
                    for (PosOrderProduct product : products) {

                        if(!product.isPrinted()) {
                            filteredList.add(product);

                            removeSales = true;
                        }

                    }

                } else {

                    ArrayList<PosOrderProduct> unprintedList = new ArrayList<>();

                    for (PosOrderProduct filteredProduct : filteredList) {

                        if (!filteredProduct.isPrinted()) {
                            unprintedList.add(filteredProduct);
                        }

                    }

                    // Products already printed are dropped, so a repeated call prints only what
                    // was added since.
                    filteredList = unprintedList;

                }

                if(byImage) {

                    for (PosOrderProduct filteredProduct : filteredList) {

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
                                    for (ProductPrinter record : transaction.getExtras()) {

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

                    for (PosOrderProduct filteredProduct : filteredList) {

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
                                    for (ProductPrinter record : transaction.getExtras()) {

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
                                                    PosSession.getInstance(context).getQuantityDecimalPlaces())));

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

                ArrayList<PosOrderProduct> filteredList = new ArrayList<>();

                if(posOrder != null && posOrder.getProducts() != null) {
                    filteredList = posOrder.getProducts();
                }

                if(filteredList.size() == 0) {
                    for (PosOrderProduct product : products) {

                        if(!product.isPrinted()) {
                            filteredList.add(product);

                            removeSales = true;
                        }

                    }

                } else {

                    ArrayList<PosOrderProduct> unprintedList = new ArrayList<>();

                    for (PosOrderProduct filteredProduct : filteredList) {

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

                for (PosOrderProduct filteredProduct : filteredList) {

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

                                for (ProductPrinter record : transaction.getExtras()) {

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
                                                            PosSession.getInstance(context).getQuantityDecimalPlaces())));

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
                                                        PosSession.getInstance(context).getQuantityDecimalPlaces())));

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
                for (PosOrderProduct product : products) {

                    ArrayList<SaleItem> saleItems = PosSession.getInstance(context).getSale().getItems();

                    for (SaleItem saleItem : saleItems) {

                        if (saleItem.getCode().equals(product.getCode())) {

                            saleItem.setSelected(product.isPrinted());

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

    /**
     * Push order process.
     *
     * @param orderId      the id of the order to push, or 0 or less to push the current sale
     * @param pushPopType  the type of the empty order to push into, -1 for the pushpop type
     *
     * @return true once the order has been pushed or hidden
     *
     * @throws Exception if the partner check fails or no empty order of the type is available
     */
    public boolean pushOrder(int orderId, int pushPopType) throws Exception {
        //check for content control workflow
        if (!PosSession.getInstance(context).isLoaded()) {
            // The toast and the thrown exception carry the same message, so the user sees it and
            // the caller receives it. Nothing has been read or written yet at this point.
            ViewUtils.showToast(context, context.getString(R.string.error_partner), Toast.LENGTH_SHORT);
            throw new Exception(context.getResources().getString(R.string.error_partner));
        }

        //init
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        //get visible orders
        ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);

        // Stays null until a free slot is found. Every path that continues past the search needs
        // it set, so a missing slot is always thrown rather than carried on.
        PosOrder emptyOrder = null;
        // There are two modes. With -1 or the pushpop code, the order goes into a pushpop slot
        // that becomes enabled. With any other type, the order is either hidden in place when it
        // already has that type, or moved into a disabled slot of that type.
        if (pushPopType == -1 || pushPopType == PosConstants.OrderType.PUSH_POP.getCode()) {
            //find an empty order of the pushpop type (-1 = default pushpop type)
            for (PosOrder order : orders) {
                // Only disabled orders count as empty slots. The first one in the order returned
                // by getVisibleItems is used.
                if (order.getOrderStatus() == PosConstants.ActivationState.DISABLED.getCode()) {
                    // With -1 the type is compared to the pushpop code. In the other case
                    // pushPopType already equals that code, so both cases pick the same kind of
                    // slot.
                    if (pushPopType == -1) {
                        if (order.getType() == PosConstants.OrderType.PUSH_POP.getCode()) {
                            emptyOrder = order;
                            break;
                        }
                    } else if (order.getType() == pushPopType) {
                        emptyOrder = order;
                        break;
                    }
                }
            }

            //if not found, fail
            if (emptyOrder == null) {
                // Thrown before anything is written, so a missing slot leaves the database and the
                // session untouched.
                ViewUtils.showToast(context, context.getResources().getString(R.string.CreatePushPopOrderNoOrdersAvailableError), Toast.LENGTH_SHORT);
                throw new Exception(context.getResources().getString(R.string.CreatePushPopOrderNoOrdersAvailableError));
            }

            // A positive id moves an existing order into the slot. Zero or less pushes the current
            // sale from the session instead.
            if (orderId > 0) {
                //push order and empty current order
                for (PosOrder order : orders) {
                    // If no visible order has this id, the loop ends without copying anything. The
                    // method still goes on to write the sales log and reset the session.
                    if (order.getIdPosOrder() == orderId) {
                        // A null product or payment list is treated as empty, so the copy loops
                        // insert nothing. These variables hold the source's own lists; replacing
                        // the lists on the order later does not empty them.
                        ArrayList<PosOrderProduct> orderProducts = order.getProducts() != null ? order.getProducts() : new ArrayList<>();
                        ArrayList<OrderPayment> orderPayments = order.getPayments() != null ? order.getPayments() : new ArrayList<>();

                        //set status
                        emptyOrder.setOrderStatus(PosConstants.ActivationState.ENABLED.getCode());
                        emptyOrder.setDate(new Date(System.currentTimeMillis()));

                        //copy order data to empty order
                        emptyOrder.setTotal(order.getTotal());
                        emptyOrder.setDiscount(order.getDiscount());
                        emptyOrder.setAddition(order.getAddition());
                        emptyOrder.setCredit(order.getCredit());
                        emptyOrder.setPayment(order.getPayment());
                        emptyOrder.setClient(order.getClient());
                        emptyOrder.setClientDescription(order.getClientDescription());
                        emptyOrder.setTaxNumber(order.getTaxNumber());
                        emptyOrder.setDriver(order.getDriver());
                        emptyOrder.setSeller(order.getSeller());
                        // References, charge, transaction and log ids are moved rather than
                        // shared. The source is cleared of them below, so after the push only the
                        // slot carries them.
                        emptyOrder.setReferenceId(order.getReferenceId());
                        emptyOrder.setShortReference(order.getShortReference());
                        emptyOrder.setDiscountVoucher(order.getDiscountVoucher());
                        emptyOrder.setAddress(order.getAddress());
                        emptyOrder.setNeighborhood(order.getNeighborhood());
                        emptyOrder.setCity(order.getCity());
                        emptyOrder.setZipCode(order.getZipCode());
                        emptyOrder.setState(order.getState());
                        emptyOrder.setDoorNumber(order.getDoorNumber());
                        emptyOrder.setComplement(order.getComplement());
                        emptyOrder.setCityCode(order.getCityCode());
                        emptyOrder.setPhoneNumber(order.getPhoneNumber());
                        emptyOrder.setObservations(order.getObservations());
                        emptyOrder.setChargeId(order.getChargeId());
                        emptyOrder.setSaleOrder(order.getSaleOrder());
                        emptyOrder.setIdLog(order.getIdLog());
                        emptyOrder.setLatitude(order.getLatitude());
                        emptyOrder.setLongitude(order.getLongitude());
                        emptyOrder.setCollect(order.isCollect());
                        emptyOrder.setPrebillPrinted(order.isPrebillPrinted());
                        emptyOrder.setDriveThru(order.isDriveThru());
                        emptyOrder.setCarInfo(order.getCarInfo());
                        emptyOrder.setTransactionId(order.getTransactionId());
                        emptyOrder.setOriginalOrderId(order.getOriginalOrderId());
                        emptyOrder.setAlternateCode(order.getAlternateCode());
                        emptyOrder.setMainDescription(order.getMainDescription());
                        emptyOrder.setLocked(order.isLocked());

                        //update order record
                        ArrayList<ColumnValue> fields = new ArrayList<>();
                        // The stored Date is formatted from the source order's date, not from the
                        // time just set on the slot object.
                        fields.add(new ColumnValue("Date", dateFormat.format(order.getDate())));
                        // Every column is read back from the slot after the copy above. A field
                        // added to the copy has to be added here, to the reset of the source, and
                        // to the source's update, or the row and the object drift apart.
                        fields.add(new ColumnValue("Client", emptyOrder.getClient()));
                        fields.add(new ColumnValue("ClientDescription", emptyOrder.getClientDescription()));
                        fields.add(new ColumnValue("TaxNumber", emptyOrder.getTaxNumber()));
                        fields.add(new ColumnValue("Discount", String.valueOf(emptyOrder.getDiscount())));
                        fields.add(new ColumnValue("Total", String.valueOf(emptyOrder.getTotal())));
                        fields.add(new ColumnValue("Credit", String.valueOf(emptyOrder.getCredit())));
                        fields.add(new ColumnValue("OrderStatus", String.valueOf(emptyOrder.getOrderStatus())));
                        fields.add(new ColumnValue("Payment", String.valueOf(emptyOrder.getPayment())));
                        fields.add(new ColumnValue("Driver", String.valueOf(emptyOrder.getDriver())));
                        fields.add(new ColumnValue("Seller", emptyOrder.getSeller()));
                        fields.add(new ColumnValue("Addition", String.valueOf(emptyOrder.getAddition())));
                        fields.add(new ColumnValue("ReferenceId", emptyOrder.getReferenceId()));
                        fields.add(new ColumnValue("Address", emptyOrder.getAddress()));
                        fields.add(new ColumnValue("Neighborhood", emptyOrder.getNeighborhood()));
                        fields.add(new ColumnValue("City", emptyOrder.getCity()));
                        fields.add(new ColumnValue("ZipCode", emptyOrder.getZipCode()));
                        fields.add(new ColumnValue("State", emptyOrder.getState()));
                        fields.add(new ColumnValue("DoorNumber", emptyOrder.getDoorNumber()));
                        fields.add(new ColumnValue("Complement", emptyOrder.getComplement()));
                        fields.add(new ColumnValue("CityCode", String.valueOf(emptyOrder.getCityCode())));
                        fields.add(new ColumnValue("PhoneNumber", emptyOrder.getPhoneNumber()));
                        fields.add(new ColumnValue("Observations", emptyOrder.getObservations()));
                        fields.add(new ColumnValue("ChargeId", emptyOrder.getChargeId()));
                        fields.add(new ColumnValue("DiscountVoucher", String.valueOf(emptyOrder.getDiscountVoucher())));
                        fields.add(new ColumnValue("SaleOrder", emptyOrder.getSaleOrder()));
                        fields.add(new ColumnValue("IdLog", String.valueOf(emptyOrder.getIdLog())));
                        fields.add(new ColumnValue("Latitude", emptyOrder.getLatitude()));
                        fields.add(new ColumnValue("Longitude", emptyOrder.getLongitude()));
                        // Booleans are written as 1 or 0. Numbers and ids go through
                        // String.valueOf, so a zero id is written as "0", not left out.
                        fields.add(new ColumnValue("Collect", String.valueOf(emptyOrder.isCollect() ? 1: 0)));
                        fields.add(new ColumnValue("PrebillPrinted", String.valueOf(emptyOrder.isPrebillPrinted() ? 1: 0)));
                        fields.add(new ColumnValue("DriveThru", String.valueOf(emptyOrder.isDriveThru() ? 1: 0)));
                        fields.add(new ColumnValue("CarInfo", emptyOrder.getCarInfo()));
                        fields.add(new ColumnValue("TransactionId", String.valueOf(emptyOrder.getTransactionId())));
                        fields.add(new ColumnValue("ShortReference", emptyOrder.getShortReference()));
                        fields.add(new ColumnValue("OriginalOrderId", String.valueOf(emptyOrder.getOriginalOrderId())));
                        fields.add(new ColumnValue("Description", emptyOrder.getAlternateCode()));
                        fields.add(new ColumnValue("MainDescription", emptyOrder.getMainDescription()));
                        fields.add(new ColumnValue("Locked", String.valueOf(emptyOrder.isLocked() ? 1: 0)));
                        // The update is keyed by IdPosOrder and changes only the slot's row. The
                        // source row is rewritten separately further down.
                        database.updateById(emptyOrder.getIdPosOrder(), fields, "POSOrders", "IdPosOrder", true);

                        //populate order products
                        for (PosOrderProduct orderProduct : orderProducts) {
                            //clone order product, else downstream issues may occur (usually due to id collision)
                            PosOrderProduct cloneProduct = new PosOrderProduct();
                            cloneProduct.setCode(orderProduct.getCode());
                            cloneProduct.setDescription(orderProduct.getDescription());
                            cloneProduct.setType(orderProduct.getType());
                            cloneProduct.setUnitPrice(orderProduct.getUnitPrice());
                            cloneProduct.setQuantity(orderProduct.getQuantity());
                            cloneProduct.setTotalPrice(orderProduct.getTotalPrice());
                            cloneProduct.setDiscount(orderProduct.getDiscount());
                            cloneProduct.setDiscountType(orderProduct.getDiscountType());
                            cloneProduct.setCfop(orderProduct.getCfop());
                            cloneProduct.setPrinted(orderProduct.isPrinted());
                            // TempId is carried over unchanged, so the clone keeps the temporary
                            // id it had in the source order.
                            cloneProduct.setTempId(orderProduct.getTempId());
                            cloneProduct.setObservations(orderProduct.getObservations());
                            cloneProduct.setOptions(orderProduct.getOptions());
                            cloneProduct.setIdPosProduct(orderProduct.getIdPosProduct());
                            cloneProduct.setGrill(orderProduct.getGrill());
                            cloneProduct.setDiscountPercentage(orderProduct.getDiscountPercentage());
                            cloneProduct.setAddition(orderProduct.getAddition());
                            cloneProduct.setAdditionPercentage(orderProduct.getAdditionPercentage());
                            cloneProduct.setDiscountUserPercentage(orderProduct.getDiscountUserPercentage());
                            cloneProduct.setDiscountUser(orderProduct.getDiscountUser());
                            cloneProduct.setTaxValue1(orderProduct.getTaxValue1());
                            cloneProduct.setTaxValue1Calc(orderProduct.getTaxValue1Calc());
                            cloneProduct.setTaxValue1Part(orderProduct.getTaxValue1Part());
                            cloneProduct.setTaxValue2(orderProduct.getTaxValue2());
                            cloneProduct.setTaxValue2Calc(orderProduct.getTaxValue2Calc());
                            cloneProduct.setTaxValue2Part(orderProduct.getTaxValue2Part());
                            cloneProduct.setTaxValue3(orderProduct.getTaxValue3());
                            cloneProduct.setTaxValue3Calc(orderProduct.getTaxValue3Calc());
                            cloneProduct.setTaxValue3Part(orderProduct.getTaxValue3Part());
                            cloneProduct.setTaxValue4(orderProduct.getTaxValue4());
                            cloneProduct.setTaxValue4Calc(orderProduct.getTaxValue4Calc());
                            cloneProduct.setTaxValue4Part(orderProduct.getTaxValue4Part());
                            // Pointing the clone at the slot's id is what makes the inserted row
                            // belong to the slot instead of the source.
                            cloneProduct.setIdPosOrder(emptyOrder.getIdPosOrder());

                            //add to dataset
                            ArrayList<ColumnValue> rowFields = new ArrayList<>();
                            rowFields.add(new ColumnValue("Code", cloneProduct.getCode()));
                            // Null text columns are left out of the product insert, unlike the
                            // order update, which passes them through.
                            if (cloneProduct.getDescription() != null) rowFields.add(new ColumnValue("Description", cloneProduct.getDescription()));
                            rowFields.add(new ColumnValue("Type", String.valueOf(cloneProduct.getType())));
                            rowFields.add(new ColumnValue("UnitPrice", String.valueOf(cloneProduct.getUnitPrice())));
                            rowFields.add(new ColumnValue("Quantity", String.valueOf(cloneProduct.getQuantity())));
                            rowFields.add(new ColumnValue("TotalPrice", String.valueOf(cloneProduct.getTotalPrice())));
                            rowFields.add(new ColumnValue("Discount", String.valueOf(cloneProduct.getDiscount())));
                            rowFields.add(new ColumnValue("DiscountType", String.valueOf(cloneProduct.getDiscountType())));
                            rowFields.add(new ColumnValue("CFOP", String.valueOf(cloneProduct.getCfop())));
                            rowFields.add(new ColumnValue("Printed", String.valueOf(cloneProduct.isPrinted() ? 1: 0)));
                            rowFields.add(new ColumnValue("TempId", String.valueOf(cloneProduct.getTempId())));
                            if (cloneProduct.getObservations() != null) rowFields.add(new ColumnValue("Observations", cloneProduct.getObservations()));
                            rowFields.add(new ColumnValue("IdPosProduct", String.valueOf(cloneProduct.getIdPosProduct())));
                            if (cloneProduct.getGrill() != null) rowFields.add(new ColumnValue("Grill", cloneProduct.getGrill()));
                            rowFields.add(new ColumnValue("DiscountPercentage", String.valueOf(cloneProduct.getDiscountPercentage())));
                            rowFields.add(new ColumnValue("Addition", String.valueOf(cloneProduct.getAddition())));
                            rowFields.add(new ColumnValue("AdditionPercentage", String.valueOf(cloneProduct.getAdditionPercentage())));
                            rowFields.add(new ColumnValue("DiscountUserPercentage", String.valueOf(cloneProduct.getDiscountUserPercentage())));
                            rowFields.add(new ColumnValue("DiscountUser", String.valueOf(cloneProduct.getDiscountUser())));
                            rowFields.add(new ColumnValue("TaxValue1", String.valueOf(cloneProduct.getTaxValue1())));
                            rowFields.add(new ColumnValue("TaxValue1Calc", String.valueOf(cloneProduct.getTaxValue1Calc())));
                            rowFields.add(new ColumnValue("TaxValue1Part", String.valueOf(cloneProduct.getTaxValue1Part())));
                            rowFields.add(new ColumnValue("TaxValue2", String.valueOf(cloneProduct.getTaxValue2())));
                            rowFields.add(new ColumnValue("TaxValue2Calc", String.valueOf(cloneProduct.getTaxValue2Calc())));
                            rowFields.add(new ColumnValue("TaxValue2Part", String.valueOf(cloneProduct.getTaxValue2Part())));
                            rowFields.add(new ColumnValue("TaxValue3", String.valueOf(cloneProduct.getTaxValue3())));
                            rowFields.add(new ColumnValue("TaxValue3Calc", String.valueOf(cloneProduct.getTaxValue3Calc())));
                            rowFields.add(new ColumnValue("TaxValue3Part", String.valueOf(cloneProduct.getTaxValue3Part())));
                            rowFields.add(new ColumnValue("TaxValue4", String.valueOf(cloneProduct.getTaxValue4())));
                            rowFields.add(new ColumnValue("TaxValue4Calc", String.valueOf(cloneProduct.getTaxValue4Calc())));
                            rowFields.add(new ColumnValue("TaxValue4Part", String.valueOf(cloneProduct.getTaxValue4Part())));
                            if (cloneProduct.getOptions() != null) rowFields.add(new ColumnValue("Options", cloneProduct.getOptions()));
                            // IdPosOrder comes from the clone, which now holds the slot's id, so
                            // the new row is attached to the slot.
                            rowFields.add(new ColumnValue("IdPosOrder", String.valueOf(cloneProduct.getIdPosOrder())));
                            cloneProduct.setIdPosOrderProduct(database.insertGetSequence(rowFields, "POSOrdersProducts", true));

                            // This relies on the slot already holding a non-null product list.
                            // This branch does not replace it, so the clones are appended to
                            // whatever the list held.
                            emptyOrder.getProducts().add(cloneProduct);
                        }

                        //populate order payments
                        for (OrderPayment orderPayment : orderPayments) {
                            // A new payment object is built rather than reusing the source's, so
                            // it gets its own id from the insert.
                            OrderPayment paymentClone = new OrderPayment();
                            paymentClone.setPaymentId(orderPayment.getPaymentId());
                            paymentClone.setValue(orderPayment.getValue());
                            paymentClone.setIdPosOrder(emptyOrder.getIdPosOrder());
                            //update dataset
                            ArrayList<ColumnValue> fields2 = new ArrayList<>();
                            fields2.add(new ColumnValue("Payment", String.valueOf(paymentClone.getPaymentId())));
                            // Only this column name carries its own quotes; the same spelling is
                            // used in every payment insert in this method.
                            fields2.add(new ColumnValue("'Value'", String.valueOf(paymentClone.getValue())));
                            fields2.add(new ColumnValue("IdPosOrder", String.valueOf(paymentClone.getIdPosOrder())));
                            paymentClone.setIdPosOrderPayment(database.insertGetSequence(fields2, "POSOrdersPayments", true));

                            // As with products, this appends to the slot's existing payment list,
                            // which must not be null.
                            emptyOrder.getPayments().add(paymentClone);
                        }

                        //clean full order
                        database.deleteRow(order.getIdPosOrder(), "POSOrdersProducts", "IdPosOrder", true);
                        database.deleteRow(order.getIdPosOrder(), "POSOrdersPayments", "IdPosOrder", true);
                        // The lists are replaced, not cleared, so the orderProducts and
                        // orderPayments references taken above still hold the old items.
                        order.setProducts(new ArrayList<>());
                        order.setPayments(new ArrayList<>());
                        //clean
                        order.setOrderStatus(PosConstants.ActivationState.DISABLED.getCode());
                        order.setDate(new Date(System.currentTimeMillis()));
                        // Resetting to zero, null and false returns the source to the disabled,
                        // empty state that the slot search treats as free. Its order type is never
                        // changed, so it becomes a free slot of its own type again.
                        order.setTotal(0.0);
                        order.setDiscount(0.0);
                        order.setAddition(0.0);
                        order.setCredit(0.0);
                        order.setPayment(0);
                        order.setClient(null);
                        order.setClientDescription(null);
                        order.setTaxNumber(null);
                        order.setDriver(0);
                        order.setSeller(null);
                        order.setReferenceId(null);
                        order.setShortReference(null);
                        order.setDiscountVoucher(0.0);
                        order.setAddress(null);
                        order.setNeighborhood(null);
                        order.setCity(null);
                        order.setZipCode(null);
                        order.setState(null);
                        order.setDoorNumber(null);
                        order.setComplement(null);
                        order.setCityCode(0);
                        order.setPhoneNumber(null);
                        order.setObservations(null);
                        order.setChargeId(null);
                        order.setSaleOrder(null);
                        order.setIdLog(0);
                        order.setLatitude(null);
                        order.setLongitude(null);
                        order.setCollect(false);
                        order.setPrebillPrinted(false);
                        order.setDriveThru(false);
                        order.setCarInfo(null);
                        order.setTransactionId(0);
                        order.setOriginalOrderId(0);
                        //restore the description from the main description
                        if (order.getMainDescription() != null && !order.getMainDescription().isEmpty()) {
                            // The description is restored from the main description only when one
                            // is set. Otherwise the current description stays.
                            order.setAlternateCode(order.getMainDescription());
                        }
                        // Main description is cleared after the restore, so a later push of this
                        // order starts from its own description.
                        order.setMainDescription(null);
                        order.setLocked(false);

                        //update clean order
                        ArrayList<ColumnValue> fields2 = new ArrayList<>();
                        // The source row gets the fresh date set on the reset order, unlike the
                        // slot row above.
                        fields2.add(new ColumnValue("Date", dateFormat.format(order.getDate())));
                        fields2.add(new ColumnValue("Client", order.getClient()));
                        fields2.add(new ColumnValue("ClientDescription", order.getClientDescription()));
                        fields2.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
                        fields2.add(new ColumnValue("Discount", String.valueOf(order.getDiscount())));
                        fields2.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
                        fields2.add(new ColumnValue("Credit", String.valueOf(order.getCredit())));
                        fields2.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
                        fields2.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
                        fields2.add(new ColumnValue("Driver", String.valueOf(order.getDriver())));
                        fields2.add(new ColumnValue("Seller", order.getSeller()));
                        fields2.add(new ColumnValue("Addition", String.valueOf(order.getAddition())));
                        fields2.add(new ColumnValue("ReferenceId", order.getReferenceId()));
                        fields2.add(new ColumnValue("Address", order.getAddress()));
                        fields2.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
                        fields2.add(new ColumnValue("City", order.getCity()));
                        fields2.add(new ColumnValue("ZipCode", order.getZipCode()));
                        fields2.add(new ColumnValue("State", order.getState()));
                        fields2.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
                        fields2.add(new ColumnValue("Complement", order.getComplement()));
                        fields2.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
                        fields2.add(new ColumnValue("PhoneNumber", order.getPhoneNumber()));
                        fields2.add(new ColumnValue("Observations", order.getObservations()));
                        fields2.add(new ColumnValue("ChargeId", order.getChargeId()));
                        fields2.add(new ColumnValue("DiscountVoucher", String.valueOf(order.getDiscountVoucher())));
                        fields2.add(new ColumnValue("SaleOrder", order.getSaleOrder()));
                        fields2.add(new ColumnValue("IdLog", String.valueOf(order.getIdLog())));
                        fields2.add(new ColumnValue("Latitude", order.getLatitude()));
                        fields2.add(new ColumnValue("Longitude", order.getLongitude()));
                        fields2.add(new ColumnValue("Collect", String.valueOf(order.isCollect() ? 1: 0)));
                        fields2.add(new ColumnValue("PrebillPrinted", String.valueOf(order.isPrebillPrinted() ? 1: 0)));
                        fields2.add(new ColumnValue("DriveThru", String.valueOf(order.isDriveThru() ? 1: 0)));
                        fields2.add(new ColumnValue("CarInfo", order.getCarInfo()));
                        fields2.add(new ColumnValue("TransactionId", String.valueOf(order.getTransactionId())));
                        fields2.add(new ColumnValue("ShortReference", order.getShortReference()));
                        fields2.add(new ColumnValue("OriginalOrderId", String.valueOf(order.getOriginalOrderId())));
                        fields2.add(new ColumnValue("Description", order.getAlternateCode()));
                        fields2.add(new ColumnValue("MainDescription", order.getMainDescription()));
                        fields2.add(new ColumnValue("Locked", String.valueOf(order.isLocked() ? 1: 0)));
                        // The update writes the cleared values, nulls included, so the columns of
                        // the old sale are actually emptied and not just skipped.
                        database.updateById(order.getIdPosOrder(), fields2, "POSOrders", "IdPosOrder", true);

                        //add log records
                        syncOrderLogs(emptyOrder.getIdPosOrder());
                        // Both orders changed, so both get log records, first the slot and then
                        // the source.
                        syncOrderLogs(order.getIdPosOrder());

                        //add log
                        LogFiles.logUserActivity(context, PosSession.getInstance(context).getUserEmail(), String.format(context.getResources().getString(R.string.PushedOrderToOrder), order.getClientDescription(), emptyOrder.getClientDescription()), 93, order.getIdPosOrder());

                        //done
                        break;
                    }
                }
            } else {
                //do it the normal way

                //set status
                emptyOrder.setOrderStatus(PosConstants.ActivationState.ENABLED.getCode());
                // Only status and date are set on the slot here. Totals are computed from the sale
                // items further down and written separately.
                emptyOrder.setDate(new Date(System.currentTimeMillis()));

                //if a client was chosen, we want to specify who this belongs to
                String clientOrganizationCode = PosSession.getInstance(context).getSale().getTaxNumber();
                // The customer code is used only when the customer number is empty, because the
                // tax-number match is tried first.
                String posCustomerId = PosSession.getInstance(context).getSale().getClient();
                ArrayList<Organization> customers = PosSession.getInstance(context).getOrganizations();
                //apply client
                if (clientOrganizationCode != null && !clientOrganizationCode.isEmpty()) {
                    // A customer matches when its tax number equals the sale's customer number.
                    // Customers with no tax number are skipped, and the first match wins.
                    for (Organization customer : customers) {
                        if (customer.getNumber() != null && !customer.getNumber().isEmpty()) {
                            if (customer.getNumber().equals(clientOrganizationCode)) {
                                emptyOrder.setClient(customer.getCode());
                                emptyOrder.setClientDescription(customer.getDescription());
                                emptyOrder.setTaxNumber(customer.getNumber());
                                break;
                            }
                        }
                    }
                } else if (posCustomerId != null && !posCustomerId.isEmpty()) {
                    // Fallback match on the customer code. If neither lookup finds a customer, the
                    // slot keeps whatever client fields it already had.
                    for (Organization customer : customers) {
                        if (customer.getCode().equals(posCustomerId)) {
                            emptyOrder.setClient(customer.getCode());
                            emptyOrder.setClientDescription(customer.getDescription());
                            emptyOrder.setTaxNumber(customer.getNumber());
                            break;
                        }
                    }
                }

                //update order record
                ArrayList<ColumnValue> fields = new ArrayList<>();
                // Only date, status and client go out in this first write. Discount, addition and
                // total follow once the items have been summed.
                fields.add(new ColumnValue("Date", dateFormat.format(emptyOrder.getDate())));
                fields.add(new ColumnValue("OrderStatus", String.valueOf(emptyOrder.getOrderStatus())));
                fields.add(new ColumnValue("Client", emptyOrder.getClient()));
                fields.add(new ColumnValue("ClientDescription", emptyOrder.getClientDescription()));
                fields.add(new ColumnValue("TaxNumber", emptyOrder.getTaxNumber()));
                // The slot row is written before its payments and products, so it already exists
                // when the child rows name its id.
                database.updateById(emptyOrder.getIdPosOrder(), fields, "POSOrders", "IdPosOrder", true);

                //clear payments
                emptyOrder.setPayments(new ArrayList<>());
                //populate order payments
                for (PosPayment paymentData : PosSession.getInstance(context).getSale().getPayments()) {
                    //map to visible
                    OrderPayment tmpPayment = new OrderPayment();
                    // Session payments are mapped field by field into the order's payment type;
                    // only payment method and value are carried over.
                    tmpPayment.setPaymentId(paymentData.getPayment());
                    tmpPayment.setValue(paymentData.getValue());
                    tmpPayment.setIdPosOrder(emptyOrder.getIdPosOrder());

                    //update dataset
                    ArrayList<ColumnValue> fields2 = new ArrayList<>();
                    fields2.add(new ColumnValue("Payment", String.valueOf(tmpPayment.getPaymentId())));
                    fields2.add(new ColumnValue("'Value'", String.valueOf(tmpPayment.getValue())));
                    fields2.add(new ColumnValue("IdPosOrder", String.valueOf(tmpPayment.getIdPosOrder())));
                    // The id returned by the insert becomes the payment's id in memory.
                    tmpPayment.setIdPosOrderPayment(database.insertGetSequence(fields2, "POSOrdersPayments", true));

                    // The payment list was replaced just above, so this list holds only the
                    // current sale's payments.
                    emptyOrder.getPayments().add(tmpPayment);
                }

                //clear products
                emptyOrder.setProducts(new ArrayList<>());
                //populate order products
                double orderTotal = 0;
                // Discounts and additions each keep two sums, one for fixed amounts and one for
                // percentage parts, and the two are combined only when the order values are set.
                double orderDiscount = 0;
                double orderDiscountPercentage = 0;
                double orderAddition = 0;
                double orderAdditionPercentage = 0;
                // This ends up as the final discount including user discounts. It stays 0 until
                // after the total has been set.
                double orderOriginal = 0;
                double orderUserDiscount = 0;
                double orderUserDiscountPercentage = 0;
                for (SaleItem productData : PosSession.getInstance(context).getSale().getItems()) {
                    // Each sale item becomes a new product row on the slot. The item's own fields
                    // are copied, but the product id is not.
                    PosOrderProduct tmpProduct = new PosOrderProduct();
                    tmpProduct.setCode(productData.getCode());
                    tmpProduct.setGrill(productData.getGrill());
                    tmpProduct.setDescription(productData.getDescription());
                    tmpProduct.setType(productData.getType());
                    tmpProduct.setUnitPrice(productData.getUnitPrice());
                    tmpProduct.setQuantity(productData.getQuantity());
                    tmpProduct.setTotalPrice(productData.getTotalPrice());
                    tmpProduct.setTaxValue1(productData.getTaxValue1());
                    tmpProduct.setTaxValue1Calc(productData.getTaxValue1Calc());
                    tmpProduct.setTaxValue1Part(productData.getTaxValue1Part());
                    tmpProduct.setTaxValue2(productData.getTaxValue2());
                    tmpProduct.setTaxValue2Calc(productData.getTaxValue2Calc());
                    tmpProduct.setTaxValue2Part(productData.getTaxValue2Part());
                    tmpProduct.setTaxValue3(productData.getTaxValue3());
                    tmpProduct.setTaxValue3Calc(productData.getTaxValue3Calc());
                    tmpProduct.setTaxValue3Part(productData.getTaxValue3Part());
                    tmpProduct.setTaxValue4(productData.getTaxValue4());
                    tmpProduct.setTaxValue4Calc(productData.getTaxValue4Calc());
                    tmpProduct.setTaxValue4Part(productData.getTaxValue4Part());
                    tmpProduct.setDiscountUser(productData.getDiscountUser());
                    tmpProduct.setDiscountUserPercentage(productData.getDiscountUserPercentage());
                    tmpProduct.setDiscount(productData.getDiscount());
                    tmpProduct.setDiscountType(productData.getDiscountType());
                    tmpProduct.setDiscountPercentage(productData.getDiscountPercentage());
                    tmpProduct.setAddition(productData.getAddition());
                    tmpProduct.setAdditionPercentage(productData.getAdditionPercentage());
                    tmpProduct.setCfop(productData.getCfop());
                    tmpProduct.setObservations(productData.getObservations());
                    tmpProduct.setOptions(productData.getOptions());
                    tmpProduct.setIdPosOrder(emptyOrder.getIdPosOrder());
                    //update dataset
                    ArrayList<ColumnValue> rowFields = new ArrayList<>();
                    rowFields.add(new ColumnValue("Code", tmpProduct.getCode()));
                    if (tmpProduct.getDescription() != null) rowFields.add(new ColumnValue("Description", tmpProduct.getDescription()));
                    rowFields.add(new ColumnValue("Type", String.valueOf(tmpProduct.getType())));
                    rowFields.add(new ColumnValue("UnitPrice", String.valueOf(tmpProduct.getUnitPrice())));
                    rowFields.add(new ColumnValue("Quantity", String.valueOf(tmpProduct.getQuantity())));
                    rowFields.add(new ColumnValue("TotalPrice", String.valueOf(tmpProduct.getTotalPrice())));
                    rowFields.add(new ColumnValue("Discount", String.valueOf(tmpProduct.getDiscount())));
                    rowFields.add(new ColumnValue("DiscountType", String.valueOf(tmpProduct.getDiscountType())));
                    rowFields.add(new ColumnValue("CFOP", String.valueOf(tmpProduct.getCfop())));
                    rowFields.add(new ColumnValue("Printed", String.valueOf(tmpProduct.isPrinted() ? 1: 0)));
                    rowFields.add(new ColumnValue("TempId", String.valueOf(tmpProduct.getTempId())));
                    if (tmpProduct.getObservations() != null) rowFields.add(new ColumnValue("Observations", tmpProduct.getObservations()));
                    rowFields.add(new ColumnValue("IdPosProduct", String.valueOf(tmpProduct.getIdPosProduct())));
                    if (tmpProduct.getGrill() != null) rowFields.add(new ColumnValue("Grill", tmpProduct.getGrill()));
                    rowFields.add(new ColumnValue("DiscountPercentage", String.valueOf(tmpProduct.getDiscountPercentage())));
                    rowFields.add(new ColumnValue("Addition", String.valueOf(tmpProduct.getAddition())));
                    rowFields.add(new ColumnValue("AdditionPercentage", String.valueOf(tmpProduct.getAdditionPercentage())));
                    rowFields.add(new ColumnValue("DiscountUserPercentage", String.valueOf(tmpProduct.getDiscountUserPercentage())));
                    rowFields.add(new ColumnValue("DiscountUser", String.valueOf(tmpProduct.getDiscountUser())));
                    rowFields.add(new ColumnValue("TaxValue1", String.valueOf(tmpProduct.getTaxValue1())));
                    rowFields.add(new ColumnValue("TaxValue1Calc", String.valueOf(tmpProduct.getTaxValue1Calc())));
                    rowFields.add(new ColumnValue("TaxValue1Part", String.valueOf(tmpProduct.getTaxValue1Part())));
                    rowFields.add(new ColumnValue("TaxValue2", String.valueOf(tmpProduct.getTaxValue2())));
                    rowFields.add(new ColumnValue("TaxValue2Calc", String.valueOf(tmpProduct.getTaxValue2Calc())));
                    rowFields.add(new ColumnValue("TaxValue2Part", String.valueOf(tmpProduct.getTaxValue2Part())));
                    rowFields.add(new ColumnValue("TaxValue3", String.valueOf(tmpProduct.getTaxValue3())));
                    rowFields.add(new ColumnValue("TaxValue3Calc", String.valueOf(tmpProduct.getTaxValue3Calc())));
                    rowFields.add(new ColumnValue("TaxValue3Part", String.valueOf(tmpProduct.getTaxValue3Part())));
                    rowFields.add(new ColumnValue("TaxValue4", String.valueOf(tmpProduct.getTaxValue4())));
                    rowFields.add(new ColumnValue("TaxValue4Calc", String.valueOf(tmpProduct.getTaxValue4Calc())));
                    rowFields.add(new ColumnValue("TaxValue4Part", String.valueOf(tmpProduct.getTaxValue4Part())));
                    if (tmpProduct.getOptions() != null) rowFields.add(new ColumnValue("Options", tmpProduct.getOptions()));
                    rowFields.add(new ColumnValue("IdPosOrder", String.valueOf(tmpProduct.getIdPosOrder())));
                    // The insert returns the row id, which is stored as the product's id in
                    // memory.
                    tmpProduct.setIdPosOrderProduct(database.insertGetSequence(rowFields, "POSOrdersProducts", true));

                    emptyOrder.getProducts().add(tmpProduct);

                    // The running total uses each item's own total price, before any order-level
                    // discount or addition.
                    orderTotal += productData.getTotalPrice();

                    // Fixed discount amounts are summed unrounded. Rounding happens once, together
                    // with the percentage part, when the discount is set.
                    orderDiscount += productData.getDiscount();
                    // Each item's percentage part is rounded half up on its own and then summed,
                    // and the sum is rounded again when the order discount is set. This can differ
                    // from rounding once. At two decimals, three items whose parts are 0.333 each
                    // give 0.33 + 0.33 + 0.33 = 0.99, not 1.00.
                    orderDiscountPercentage += AppUtils.roundHalfUp(productData.getTotalPrice() * (productData.getDiscountPercentage() / 100.0), PosSession.getInstance(context).getValueDecimalPlaces());

                    orderAddition += productData.getAddition();
                    // Addition percentages follow the same per-item rounding as discounts. For
                    // example, 5 percent of 10.00 adds 0.50.
                    orderAdditionPercentage += AppUtils.roundHalfUp(productData.getTotalPrice() * (productData.getAdditionPercentage() / 100.0), PosSession.getInstance(context).getValueDecimalPlaces());

                    orderUserDiscount += productData.getDiscountUser();
                    // User discount percentages are rounded per item too, but they are kept apart
                    // and only added to Discount after the total is fixed.
                    orderUserDiscountPercentage += AppUtils.roundHalfUp(productData.getTotalPrice() * (productData.getDiscountUserPercentage() / 100.0), PosSession.getInstance(context).getValueDecimalPlaces());
                }
                //update dataset, order total
                emptyOrder.setDiscount(AppUtils.roundHalfUp(orderDiscount + orderDiscountPercentage, PosSession.getInstance(context).getValueDecimalPlaces()));
                // The addition is the rounded sum of fixed additions and per-item percentage
                // parts.
                emptyOrder.setAddition(AppUtils.roundHalfUp(orderAddition + orderAdditionPercentage, PosSession.getInstance(context).getValueDecimalPlaces()));
                // The total is the sum of item totals, minus the rounded order discount, plus the
                // rounded addition. Take one item of 10.00 with a 0.50 discount, a 15 percent
                // discount percentage and a 5 percent addition percentage. The discount is 0.50 +
                // 1.50 = 2.00, the addition is 0.50, and the total is 10.00 - 2.00 + 0.50 = 8.50.
                orderTotal = orderTotal - emptyOrder.getDiscount() + emptyOrder.getAddition();
                // A discount larger than the items plus additions would make the total negative,
                // so it is clamped to zero. For example, 5.00 of items with a 7.00 discount stores
                // a total of 0.
                emptyOrder.setTotal(orderTotal < 0 ? 0: orderTotal);

                //add the user discounts to the order discount
                orderUserDiscount = AppUtils.roundHalfUp(orderUserDiscount + orderUserDiscountPercentage, PosSession.getInstance(context).getValueDecimalPlaces());
                // User discounts are added to Discount only after Total has been set, so they show
                // in the stored discount but are not taken off the stored total. With the numbers
                // above and a user discount of 1.00, Discount becomes 3.00 while Total stays 8.50.
                orderOriginal = emptyOrder.getDiscount() + orderUserDiscount;
                emptyOrder.setDiscount(orderOriginal);

                //update order totals
                ArrayList<ColumnValue> fields3 = new ArrayList<>();
                // Only the three computed values are rewritten, keeping the client fields written
                // earlier.
                fields3.add(new ColumnValue("Discount", String.valueOf(emptyOrder.getDiscount())));
                fields3.add(new ColumnValue("Addition", String.valueOf(emptyOrder.getAddition())));
                fields3.add(new ColumnValue("Total", String.valueOf(emptyOrder.getTotal())));
                // This is the second write to the slot row in this path. If the method fails
                // between the two writes, the row keeps the status and client but not the totals.
                database.updateById(emptyOrder.getIdPosOrder(), fields3, "POSOrders", "IdPosOrder", true);

                //add log records
                syncOrderLogs(emptyOrder.getIdPosOrder());

                //add log
                LogFiles.logUserActivity(context, PosSession.getInstance(context).getUserEmail(), String.format(context.getResources().getString(R.string.PushedOrder), emptyOrder.getClientDescription()), 93, emptyOrder.getIdPosOrder());
            }
        } else {
            //if the given order already has the given type, just hide it
            if (orderId > 0) {
                // The hide check looks only at visible orders. An id outside that list falls
                // through to a normal push.
                for (PosOrder order : orders) {
                    if (order.getIdPosOrder() == orderId) {
                        // An order that already has the requested type is not moved. It is hidden
                        // in place and the method returns at once, which skips the slot search,
                        // the sales log and the cash sum below.
                        if (order.getType() == pushPopType) {
                            // Hiding keeps the order's content and only changes status and date,
                            // so nothing is copied or deleted.
                            order.setOrderStatus(PosConstants.ActivationState.HIDDEN.getCode());
                            order.setDate(new Date(System.currentTimeMillis()));
                            //update records
                            ArrayList<ColumnValue> fields = new ArrayList<>();
                            fields.add(new ColumnValue("Date", dateFormat.format(order.getDate())));
                            fields.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
                            // Only Date and OrderStatus are written, so every other column of the
                            // hidden order is kept.
                            database.updateById(order.getIdPosOrder(), fields, "POSOrders", "IdPosOrder", true);
                            //reset session
                            PosSession.getInstance(context).setCurrentOrder(null);
                            PosSession.getInstance(context).resetSale();
                            //clear payment processor
                            PaymentProcessor.getInstance(context).setOrder(null);
                            return true;
                        }
                        // When the id matches but the type differs, the search ends here and
                        // control falls through to a normal push into a slot of the requested
                        // type. When no visible order has the id, control falls through the same
                        // way.
                        break;
                    }
                }
            }

            //find the empty order using the given pushpop type
            for (PosOrder order : orders) {
                // In this branch the slot must be disabled and of exactly the requested type, with
                // no fallback to the pushpop type. The first match in the visible list wins.
                if (order.getOrderStatus() == PosConstants.ActivationState.DISABLED.getCode()) {
                    if (order.getType() == pushPopType) {
                        emptyOrder = order;
                        break;
                    }
                }
            }

            //no empty order has been found, fail
            if (emptyOrder == null) {
                // Thrown before any write in this branch, so a failed search leaves every order as
                // it was.
                ViewUtils.showToast(context, context.getResources().getString(R.string.CreatePushPopOrderNoOrdersAvailableError), Toast.LENGTH_SHORT);
                throw new Exception(context.getResources().getString(R.string.CreatePushPopOrderNoOrdersAvailableError));
            }

            //we found an empty order, use it to push the "full" order
            if (orderId > 0) {
                //push order and empty current order
                for (PosOrder order : orders) {
                    if (order.getIdPosOrder() == orderId) {
                        ArrayList<PosOrderProduct> orderProducts = order.getProducts() != null ? order.getProducts() : new ArrayList<>();
                        ArrayList<OrderPayment> orderPayments = order.getPayments() != null ? order.getPayments() : new ArrayList<>();

                        //set status
                        emptyOrder.setOrderStatus(PosConstants.ActivationState.HIDDEN.getCode());
                        // The slot was marked hidden just above, not enabled as in the pushpop
                        // branch. A push of an existing order into a non-pushpop type therefore
                        // leaves the target out of the enabled orders.
                        emptyOrder.setDate(new Date(System.currentTimeMillis()));

                        //copy order data to empty order
                        emptyOrder.setTotal(order.getTotal());
                        emptyOrder.setDiscount(order.getDiscount());
                        emptyOrder.setAddition(order.getAddition());
                        emptyOrder.setCredit(order.getCredit());
                        emptyOrder.setPayment(order.getPayment());
                        emptyOrder.setClient(order.getClient());
                        emptyOrder.setClientDescription(order.getClientDescription());
                        emptyOrder.setTaxNumber(order.getTaxNumber());
                        emptyOrder.setDriver(order.getDriver());
                        emptyOrder.setSeller(order.getSeller());
                        emptyOrder.setReferenceId(order.getReferenceId());
                        emptyOrder.setShortReference(order.getShortReference());
                        emptyOrder.setDiscountVoucher(order.getDiscountVoucher());
                        emptyOrder.setAddress(order.getAddress());
                        emptyOrder.setNeighborhood(order.getNeighborhood());
                        emptyOrder.setCity(order.getCity());
                        emptyOrder.setZipCode(order.getZipCode());
                        emptyOrder.setState(order.getState());
                        emptyOrder.setDoorNumber(order.getDoorNumber());
                        emptyOrder.setComplement(order.getComplement());
                        emptyOrder.setCityCode(order.getCityCode());
                        emptyOrder.setPhoneNumber(order.getPhoneNumber());
                        emptyOrder.setObservations(order.getObservations());
                        emptyOrder.setChargeId(order.getChargeId());
                        emptyOrder.setSaleOrder(order.getSaleOrder());
                        emptyOrder.setIdLog(order.getIdLog());
                        emptyOrder.setLatitude(order.getLatitude());
                        emptyOrder.setLongitude(order.getLongitude());
                        emptyOrder.setCollect(order.isCollect());
                        emptyOrder.setPrebillPrinted(order.isPrebillPrinted());
                        emptyOrder.setDriveThru(order.isDriveThru());
                        emptyOrder.setCarInfo(order.getCarInfo());
                        emptyOrder.setTransactionId(order.getTransactionId());
                        emptyOrder.setOriginalOrderId(order.getOriginalOrderId());
                        emptyOrder.setAlternateCode(order.getAlternateCode());
                        // Unlike the pushpop branch, the main description here is taken from the
                        // source's current description. The hidden slot therefore keeps the name
                        // that was showing when the order was pushed.
                        emptyOrder.setMainDescription(order.getAlternateCode());
                        emptyOrder.setLocked(order.isLocked());

                        // update order record
                        ArrayList<ColumnValue> fields = new ArrayList<>();
                        fields.add(new ColumnValue("Date", dateFormat.format(order.getDate())));
                        fields.add(new ColumnValue("Client", emptyOrder.getClient()));
                        fields.add(new ColumnValue("ClientDescription", emptyOrder.getClientDescription()));
                        fields.add(new ColumnValue("TaxNumber", emptyOrder.getTaxNumber()));
                        fields.add(new ColumnValue("Discount", String.valueOf(emptyOrder.getDiscount())));
                        fields.add(new ColumnValue("Total", String.valueOf(emptyOrder.getTotal())));
                        fields.add(new ColumnValue("Credit", String.valueOf(emptyOrder.getCredit())));
                        fields.add(new ColumnValue("OrderStatus", String.valueOf(emptyOrder.getOrderStatus())));
                        fields.add(new ColumnValue("Payment", String.valueOf(emptyOrder.getPayment())));
                        fields.add(new ColumnValue("Driver", String.valueOf(emptyOrder.getDriver())));
                        fields.add(new ColumnValue("Seller", emptyOrder.getSeller()));
                        fields.add(new ColumnValue("Addition", String.valueOf(emptyOrder.getAddition())));
                        fields.add(new ColumnValue("ReferenceId", emptyOrder.getReferenceId()));
                        fields.add(new ColumnValue("Address", emptyOrder.getAddress()));
                        fields.add(new ColumnValue("Neighborhood", emptyOrder.getNeighborhood()));
                        fields.add(new ColumnValue("City", emptyOrder.getCity()));
                        fields.add(new ColumnValue("ZipCode", emptyOrder.getZipCode()));
                        fields.add(new ColumnValue("State", emptyOrder.getState()));
                        fields.add(new ColumnValue("DoorNumber", emptyOrder.getDoorNumber()));
                        fields.add(new ColumnValue("Complement", emptyOrder.getComplement()));
                        fields.add(new ColumnValue("CityCode", String.valueOf(emptyOrder.getCityCode())));
                        fields.add(new ColumnValue("PhoneNumber", emptyOrder.getPhoneNumber()));
                        fields.add(new ColumnValue("Observations", emptyOrder.getObservations()));
                        fields.add(new ColumnValue("ChargeId", emptyOrder.getChargeId()));
                        fields.add(new ColumnValue("DiscountVoucher", String.valueOf(emptyOrder.getDiscountVoucher())));
                        fields.add(new ColumnValue("SaleOrder", emptyOrder.getSaleOrder()));
                        fields.add(new ColumnValue("IdLog", String.valueOf(emptyOrder.getIdLog())));
                        fields.add(new ColumnValue("Latitude", emptyOrder.getLatitude()));
                        fields.add(new ColumnValue("Longitude", emptyOrder.getLongitude()));
                        fields.add(new ColumnValue("Collect", String.valueOf(emptyOrder.isCollect() ? 1: 0)));
                        fields.add(new ColumnValue("PrebillPrinted", String.valueOf(emptyOrder.isPrebillPrinted() ? 1: 0)));
                        fields.add(new ColumnValue("DriveThru", String.valueOf(emptyOrder.isDriveThru() ? 1: 0)));
                        fields.add(new ColumnValue("CarInfo", emptyOrder.getCarInfo()));
                        fields.add(new ColumnValue("TransactionId", String.valueOf(emptyOrder.getTransactionId())));
                        fields.add(new ColumnValue("ShortReference", emptyOrder.getShortReference()));
                        fields.add(new ColumnValue("OriginalOrderId", String.valueOf(emptyOrder.getOriginalOrderId())));
                        fields.add(new ColumnValue("Description", emptyOrder.getAlternateCode()));
                        fields.add(new ColumnValue("MainDescription", emptyOrder.getMainDescription()));
                        fields.add(new ColumnValue("Locked", String.valueOf(emptyOrder.isLocked() ? 1: 0)));
                        database.updateById(emptyOrder.getIdPosOrder(), fields, "POSOrders", "IdPosOrder", true);

                        //populate order products
                        for (PosOrderProduct orderProduct : orderProducts) {
                            //clone order product, else downstream issues may occur (usually due to id collision)
                            PosOrderProduct cloneProduct = new PosOrderProduct();
                            cloneProduct.setCode(orderProduct.getCode());
                            cloneProduct.setDescription(orderProduct.getDescription());
                            cloneProduct.setType(orderProduct.getType());
                            cloneProduct.setUnitPrice(orderProduct.getUnitPrice());
                            cloneProduct.setQuantity(orderProduct.getQuantity());
                            cloneProduct.setTotalPrice(orderProduct.getTotalPrice());
                            cloneProduct.setDiscount(orderProduct.getDiscount());
                            cloneProduct.setDiscountType(orderProduct.getDiscountType());
                            cloneProduct.setCfop(orderProduct.getCfop());
                            cloneProduct.setPrinted(orderProduct.isPrinted());
                            cloneProduct.setTempId(orderProduct.getTempId());
                            cloneProduct.setObservations(orderProduct.getObservations());
                            cloneProduct.setOptions(orderProduct.getOptions());
                            cloneProduct.setIdPosProduct(orderProduct.getIdPosProduct());
                            cloneProduct.setGrill(orderProduct.getGrill());
                            cloneProduct.setDiscountPercentage(orderProduct.getDiscountPercentage());
                            cloneProduct.setAddition(orderProduct.getAddition());
                            cloneProduct.setAdditionPercentage(orderProduct.getAdditionPercentage());
                            cloneProduct.setDiscountUserPercentage(orderProduct.getDiscountUserPercentage());
                            cloneProduct.setDiscountUser(orderProduct.getDiscountUser());
                            cloneProduct.setTaxValue1(orderProduct.getTaxValue1());
                            cloneProduct.setTaxValue1Calc(orderProduct.getTaxValue1Calc());
                            cloneProduct.setTaxValue1Part(orderProduct.getTaxValue1Part());
                            cloneProduct.setTaxValue2(orderProduct.getTaxValue2());
                            cloneProduct.setTaxValue2Calc(orderProduct.getTaxValue2Calc());
                            cloneProduct.setTaxValue2Part(orderProduct.getTaxValue2Part());
                            cloneProduct.setTaxValue3(orderProduct.getTaxValue3());
                            cloneProduct.setTaxValue3Calc(orderProduct.getTaxValue3Calc());
                            cloneProduct.setTaxValue3Part(orderProduct.getTaxValue3Part());
                            cloneProduct.setTaxValue4(orderProduct.getTaxValue4());
                            cloneProduct.setTaxValue4Calc(orderProduct.getTaxValue4Calc());
                            cloneProduct.setTaxValue4Part(orderProduct.getTaxValue4Part());
                            cloneProduct.setIdPosOrder(emptyOrder.getIdPosOrder());

                            //add to dataset
                            ArrayList<ColumnValue> rowFields = new ArrayList<>();
                            rowFields.add(new ColumnValue("Code", cloneProduct.getCode()));
                            if (cloneProduct.getDescription() != null) rowFields.add(new ColumnValue("Description", cloneProduct.getDescription()));
                            rowFields.add(new ColumnValue("Type", String.valueOf(cloneProduct.getType())));
                            rowFields.add(new ColumnValue("UnitPrice", String.valueOf(cloneProduct.getUnitPrice())));
                            rowFields.add(new ColumnValue("Quantity", String.valueOf(cloneProduct.getQuantity())));
                            rowFields.add(new ColumnValue("TotalPrice", String.valueOf(cloneProduct.getTotalPrice())));
                            rowFields.add(new ColumnValue("Discount", String.valueOf(cloneProduct.getDiscount())));
                            rowFields.add(new ColumnValue("DiscountType", String.valueOf(cloneProduct.getDiscountType())));
                            rowFields.add(new ColumnValue("CFOP", String.valueOf(cloneProduct.getCfop())));
                            rowFields.add(new ColumnValue("Printed", String.valueOf(cloneProduct.isPrinted() ? 1: 0)));
                            rowFields.add(new ColumnValue("TempId", String.valueOf(cloneProduct.getTempId())));
                            if (cloneProduct.getObservations() != null) rowFields.add(new ColumnValue("Observations", cloneProduct.getObservations()));
                            rowFields.add(new ColumnValue("IdPosProduct", String.valueOf(cloneProduct.getIdPosProduct())));
                            if (cloneProduct.getGrill() != null) rowFields.add(new ColumnValue("Grill", cloneProduct.getGrill()));
                            rowFields.add(new ColumnValue("DiscountPercentage", String.valueOf(cloneProduct.getDiscountPercentage())));
                            rowFields.add(new ColumnValue("Addition", String.valueOf(cloneProduct.getAddition())));
                            rowFields.add(new ColumnValue("AdditionPercentage", String.valueOf(cloneProduct.getAdditionPercentage())));
                            rowFields.add(new ColumnValue("DiscountUserPercentage", String.valueOf(cloneProduct.getDiscountUserPercentage())));
                            rowFields.add(new ColumnValue("DiscountUser", String.valueOf(cloneProduct.getDiscountUser())));
                            rowFields.add(new ColumnValue("TaxValue1", String.valueOf(cloneProduct.getTaxValue1())));
                            rowFields.add(new ColumnValue("TaxValue1Calc", String.valueOf(cloneProduct.getTaxValue1Calc())));
                            rowFields.add(new ColumnValue("TaxValue1Part", String.valueOf(cloneProduct.getTaxValue1Part())));
                            rowFields.add(new ColumnValue("TaxValue2", String.valueOf(cloneProduct.getTaxValue2())));
                            rowFields.add(new ColumnValue("TaxValue2Calc", String.valueOf(cloneProduct.getTaxValue2Calc())));
                            rowFields.add(new ColumnValue("TaxValue2Part", String.valueOf(cloneProduct.getTaxValue2Part())));
                            rowFields.add(new ColumnValue("TaxValue3", String.valueOf(cloneProduct.getTaxValue3())));
                            rowFields.add(new ColumnValue("TaxValue3Calc", String.valueOf(cloneProduct.getTaxValue3Calc())));
                            rowFields.add(new ColumnValue("TaxValue3Part", String.valueOf(cloneProduct.getTaxValue3Part())));
                            rowFields.add(new ColumnValue("TaxValue4", String.valueOf(cloneProduct.getTaxValue4())));
                            rowFields.add(new ColumnValue("TaxValue4Calc", String.valueOf(cloneProduct.getTaxValue4Calc())));
                            rowFields.add(new ColumnValue("TaxValue4Part", String.valueOf(cloneProduct.getTaxValue4Part())));
                            if (cloneProduct.getOptions() != null) rowFields.add(new ColumnValue("Options", cloneProduct.getOptions()));
                            rowFields.add(new ColumnValue("IdPosOrder", String.valueOf(cloneProduct.getIdPosOrder())));
                            // As in the pushpop branch, products are inserted on the slot before
                            // the source rows are deleted below.
                            cloneProduct.setIdPosOrderProduct(database.insertGetSequence(rowFields, "POSOrdersProducts", true));

                            emptyOrder.getProducts().add(cloneProduct);
                        }

                        //populate order payments
                        for (OrderPayment orderPayment : orderPayments) {
                            OrderPayment paymentClone = new OrderPayment();
                            paymentClone.setPaymentId(orderPayment.getPaymentId());
                            paymentClone.setValue(orderPayment.getValue());
                            paymentClone.setIdPosOrder(emptyOrder.getIdPosOrder());
                            //update dataset
                            ArrayList<ColumnValue> fields2 = new ArrayList<>();
                            fields2.add(new ColumnValue("Payment", String.valueOf(paymentClone.getPaymentId())));
                            fields2.add(new ColumnValue("'Value'", String.valueOf(paymentClone.getValue())));
                            fields2.add(new ColumnValue("IdPosOrder", String.valueOf(paymentClone.getIdPosOrder())));
                            paymentClone.setIdPosOrderPayment(database.insertGetSequence(fields2, "POSOrdersPayments", true));

                            emptyOrder.getPayments().add(paymentClone);
                        }

                        //clean full order
                        database.deleteRow(order.getIdPosOrder(), "POSOrdersProducts", "IdPosOrder", true);
                        database.deleteRow(order.getIdPosOrder(), "POSOrdersPayments", "IdPosOrder", true);
                        order.setProducts(new ArrayList<>());
                        order.setPayments(new ArrayList<>());
                        //clean
                        order.setOrderStatus(PosConstants.ActivationState.DISABLED.getCode());
                        order.setDate(new Date(System.currentTimeMillis()));
                        order.setTotal(0.0);
                        order.setDiscount(0.0);
                        order.setAddition(0.0);
                        order.setCredit(0.0);
                        order.setPayment(0);
                        order.setClient(null);
                        order.setClientDescription(null);
                        order.setTaxNumber(null);
                        order.setDriver(0);
                        order.setSeller(null);
                        order.setReferenceId(null);
                        order.setShortReference(null);
                        order.setDiscountVoucher(0.0);
                        order.setAddress(null);
                        order.setNeighborhood(null);
                        order.setCity(null);
                        order.setZipCode(null);
                        order.setState(null);
                        order.setDoorNumber(null);
                        order.setComplement(null);
                        order.setCityCode(0);
                        order.setPhoneNumber(null);
                        order.setObservations(null);
                        order.setChargeId(null);
                        order.setSaleOrder(null);
                        order.setIdLog(0);
                        order.setLatitude(null);
                        order.setLongitude(null);
                        order.setCollect(false);
                        order.setPrebillPrinted(false);
                        order.setDriveThru(false);
                        order.setCarInfo(null);
                        order.setTransactionId(0);
                        order.setOriginalOrderId(0);
                        //restore the description from the main description
                        if (order.getMainDescription() != null && !order.getMainDescription().isEmpty()) {
                            // As in the pushpop branch, the description is restored only when a
                            // main description is set.
                            order.setAlternateCode(order.getMainDescription());
                        }
                        order.setMainDescription(null);
                        order.setLocked(false);

                        // update clean order
                        ArrayList<ColumnValue> fields2 = new ArrayList<>();
                        fields2.add(new ColumnValue("Date", dateFormat.format(order.getDate())));
                        fields2.add(new ColumnValue("Client", order.getClient()));
                        fields2.add(new ColumnValue("ClientDescription", order.getClientDescription()));
                        fields2.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
                        fields2.add(new ColumnValue("Discount", String.valueOf(order.getDiscount())));
                        fields2.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
                        fields2.add(new ColumnValue("Credit", String.valueOf(order.getCredit())));
                        fields2.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
                        fields2.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
                        fields2.add(new ColumnValue("Driver", String.valueOf(order.getDriver())));
                        fields2.add(new ColumnValue("Seller", order.getSeller()));
                        fields2.add(new ColumnValue("Addition", String.valueOf(order.getAddition())));
                        fields2.add(new ColumnValue("ReferenceId", order.getReferenceId()));
                        fields2.add(new ColumnValue("Address", order.getAddress()));
                        fields2.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
                        fields2.add(new ColumnValue("City", order.getCity()));
                        fields2.add(new ColumnValue("ZipCode", order.getZipCode()));
                        fields2.add(new ColumnValue("State", order.getState()));
                        fields2.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
                        fields2.add(new ColumnValue("Complement", order.getComplement()));
                        fields2.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
                        fields2.add(new ColumnValue("PhoneNumber", order.getPhoneNumber()));
                        fields2.add(new ColumnValue("Observations", order.getObservations()));
                        fields2.add(new ColumnValue("ChargeId", order.getChargeId()));
                        fields2.add(new ColumnValue("DiscountVoucher", String.valueOf(order.getDiscountVoucher())));
                        fields2.add(new ColumnValue("SaleOrder", order.getSaleOrder()));
                        fields2.add(new ColumnValue("IdLog", String.valueOf(order.getIdLog())));
                        fields2.add(new ColumnValue("Latitude", order.getLatitude()));
                        fields2.add(new ColumnValue("Longitude", order.getLongitude()));
                        fields2.add(new ColumnValue("Collect", String.valueOf(order.isCollect() ? 1: 0)));
                        fields2.add(new ColumnValue("PrebillPrinted", String.valueOf(order.isPrebillPrinted() ? 1: 0)));
                        fields2.add(new ColumnValue("DriveThru", String.valueOf(order.isDriveThru() ? 1: 0)));
                        fields2.add(new ColumnValue("CarInfo", order.getCarInfo()));
                        fields2.add(new ColumnValue("TransactionId", String.valueOf(order.getTransactionId())));
                        fields2.add(new ColumnValue("ShortReference", order.getShortReference()));
                        fields2.add(new ColumnValue("OriginalOrderId", String.valueOf(order.getOriginalOrderId())));
                        fields2.add(new ColumnValue("Description", order.getAlternateCode()));
                        fields2.add(new ColumnValue("MainDescription", order.getMainDescription()));
                        fields2.add(new ColumnValue("Locked", String.valueOf(order.isLocked() ? 1: 0)));
                        // Cleared values, nulls included, are written so the source row really
                        // becomes an empty slot of its own type.
                        database.updateById(order.getIdPosOrder(), fields2, "POSOrders", "IdPosOrder", true);

                        //add log records
                        syncOrderLogs(emptyOrder.getIdPosOrder());
                        // Both orders get log records, the slot first and then the source.
                        syncOrderLogs(order.getIdPosOrder());

                        //add log
                        LogFiles.logUserActivity(context, PosSession.getInstance(context).getUserEmail(), String.format(context.getResources().getString(R.string.PushedOrderToOrder), order.getClientDescription(), emptyOrder.getClientDescription()), 93, order.getIdPosOrder());

                        break;
                    }
                }
            } else {
                //do it the normal way

                //set status
                emptyOrder.setOrderStatus(PosConstants.ActivationState.ENABLED.getCode());
                // A current sale pushed into a slot of this type is enabled, the same as in the
                // pushpop branch. Only pushes of an existing order end up hidden.
                emptyOrder.setDate(new Date(System.currentTimeMillis()));

                //if a client was chosen, we want to specify who this belongs to
                String clientOrganizationCode = PosSession.getInstance(context).getSale().getTaxNumber();
                String posCustomerId = PosSession.getInstance(context).getSale().getClient();
                ArrayList<Organization> customers = PosSession.getInstance(context).getOrganizations();
                //apply client
                if (clientOrganizationCode != null && !clientOrganizationCode.isEmpty()) {
                    for (Organization customer : customers) {
                        if (customer.getNumber() != null && !customer.getNumber().isEmpty()) {
                            // Same customer matching as in the pushpop branch: the tax number
                            // first, and the first match wins.
                            if (customer.getNumber().equals(clientOrganizationCode)) {
                                emptyOrder.setClient(customer.getCode());
                                emptyOrder.setClientDescription(customer.getDescription());
                                emptyOrder.setTaxNumber(customer.getNumber());
                                break;
                            }
                        }
                    }
                } else if (posCustomerId != null && !posCustomerId.isEmpty()) {
                    for (Organization customer : customers) {
                        // This fallback runs only when the customer number is empty. With no
                        // match, the slot's client fields stay unchanged.
                        if (customer.getCode().equals(posCustomerId)) {
                            emptyOrder.setClient(customer.getCode());
                            emptyOrder.setClientDescription(customer.getDescription());
                            emptyOrder.setTaxNumber(customer.getNumber());
                            break;
                        }
                    }
                }

                //update order record
                ArrayList<ColumnValue> fields = new ArrayList<>();
                fields.add(new ColumnValue("Date", dateFormat.format(emptyOrder.getDate())));
                fields.add(new ColumnValue("OrderStatus", String.valueOf(emptyOrder.getOrderStatus())));
                fields.add(new ColumnValue("Client", emptyOrder.getClient()));
                fields.add(new ColumnValue("ClientDescription", emptyOrder.getClientDescription()));
                fields.add(new ColumnValue("TaxNumber", emptyOrder.getTaxNumber()));
                // The slot row is written before its payment and product rows reference its id.
                database.updateById(emptyOrder.getIdPosOrder(), fields, "POSOrders", "IdPosOrder", true);

                //clear payments
                emptyOrder.setPayments(new ArrayList<>());
                //populate order payments
                for (PosPayment paymentData : PosSession.getInstance(context).getSale().getPayments()) {
                    //map to visible
                    OrderPayment tmpPayment = new OrderPayment();
                    tmpPayment.setPaymentId(paymentData.getPayment());
                    tmpPayment.setValue(paymentData.getValue());
                    tmpPayment.setIdPosOrder(emptyOrder.getIdPosOrder());

                    //update dataset
                    ArrayList<ColumnValue> fields2 = new ArrayList<>();
                    fields2.add(new ColumnValue("Payment", String.valueOf(tmpPayment.getPaymentId())));
                    fields2.add(new ColumnValue("'Value'", String.valueOf(tmpPayment.getValue())));
                    fields2.add(new ColumnValue("IdPosOrder", String.valueOf(tmpPayment.getIdPosOrder())));
                    tmpPayment.setIdPosOrderPayment(database.insertGetSequence(fields2, "POSOrdersPayments", true));

                    emptyOrder.getPayments().add(tmpPayment);
                }

                //clear products
                emptyOrder.setProducts(new ArrayList<>());
                //populate order products
                double orderTotal = 0;
                double orderDiscount = 0;
                double orderDiscountPercentage = 0;
                double orderAddition = 0;
                double orderAdditionPercentage = 0;
                double orderOriginal = 0;
                double orderUserDiscount = 0;
                double orderUserDiscountPercentage = 0;
                for (SaleItem productData : PosSession.getInstance(context).getSale().getItems()) {
                    PosOrderProduct tmpProduct = new PosOrderProduct();
                    tmpProduct.setCode(productData.getCode());
                    tmpProduct.setGrill(productData.getGrill());
                    tmpProduct.setDescription(productData.getDescription());
                    tmpProduct.setType(productData.getType());
                    tmpProduct.setUnitPrice(productData.getUnitPrice());
                    tmpProduct.setQuantity(productData.getQuantity());
                    tmpProduct.setTotalPrice(productData.getTotalPrice());
                    tmpProduct.setTaxValue1(productData.getTaxValue1());
                    tmpProduct.setTaxValue1Calc(productData.getTaxValue1Calc());
                    tmpProduct.setTaxValue1Part(productData.getTaxValue1Part());
                    tmpProduct.setTaxValue2(productData.getTaxValue2());
                    tmpProduct.setTaxValue2Calc(productData.getTaxValue2Calc());
                    tmpProduct.setTaxValue2Part(productData.getTaxValue2Part());
                    tmpProduct.setTaxValue3(productData.getTaxValue3());
                    tmpProduct.setTaxValue3Calc(productData.getTaxValue3Calc());
                    tmpProduct.setTaxValue3Part(productData.getTaxValue3Part());
                    tmpProduct.setTaxValue4(productData.getTaxValue4());
                    tmpProduct.setTaxValue4Calc(productData.getTaxValue4Calc());
                    tmpProduct.setTaxValue4Part(productData.getTaxValue4Part());
                    tmpProduct.setDiscountUser(productData.getDiscountUser());
                    tmpProduct.setDiscountUserPercentage(productData.getDiscountUserPercentage());
                    tmpProduct.setDiscount(productData.getDiscount());
                    tmpProduct.setDiscountType(productData.getDiscountType());
                    tmpProduct.setDiscountPercentage(productData.getDiscountPercentage());
                    tmpProduct.setAddition(productData.getAddition());
                    tmpProduct.setAdditionPercentage(productData.getAdditionPercentage());
                    tmpProduct.setCfop(productData.getCfop());
                    tmpProduct.setObservations(productData.getObservations());
                    tmpProduct.setOptions(productData.getOptions());
                    tmpProduct.setIdPosOrder(emptyOrder.getIdPosOrder());
                    //update dataset
                    ArrayList<ColumnValue> rowFields = new ArrayList<>();
                    rowFields.add(new ColumnValue("Code", tmpProduct.getCode()));
                    if (tmpProduct.getDescription() != null) rowFields.add(new ColumnValue("Description", tmpProduct.getDescription()));
                    rowFields.add(new ColumnValue("Type", String.valueOf(tmpProduct.getType())));
                    rowFields.add(new ColumnValue("UnitPrice", String.valueOf(tmpProduct.getUnitPrice())));
                    rowFields.add(new ColumnValue("Quantity", String.valueOf(tmpProduct.getQuantity())));
                    rowFields.add(new ColumnValue("TotalPrice", String.valueOf(tmpProduct.getTotalPrice())));
                    rowFields.add(new ColumnValue("Discount", String.valueOf(tmpProduct.getDiscount())));
                    rowFields.add(new ColumnValue("DiscountType", String.valueOf(tmpProduct.getDiscountType())));
                    rowFields.add(new ColumnValue("CFOP", String.valueOf(tmpProduct.getCfop())));
                    rowFields.add(new ColumnValue("Printed", String.valueOf(tmpProduct.isPrinted() ? 1: 0)));
                    rowFields.add(new ColumnValue("TempId", String.valueOf(tmpProduct.getTempId())));
                    if (tmpProduct.getObservations() != null) rowFields.add(new ColumnValue("Observations", tmpProduct.getObservations()));
                    rowFields.add(new ColumnValue("IdPosProduct", String.valueOf(tmpProduct.getIdPosProduct())));
                    if (tmpProduct.getGrill() != null) rowFields.add(new ColumnValue("Grill", tmpProduct.getGrill()));
                    rowFields.add(new ColumnValue("DiscountPercentage", String.valueOf(tmpProduct.getDiscountPercentage())));
                    rowFields.add(new ColumnValue("Addition", String.valueOf(tmpProduct.getAddition())));
                    rowFields.add(new ColumnValue("AdditionPercentage", String.valueOf(tmpProduct.getAdditionPercentage())));
                    rowFields.add(new ColumnValue("DiscountUserPercentage", String.valueOf(tmpProduct.getDiscountUserPercentage())));
                    rowFields.add(new ColumnValue("DiscountUser", String.valueOf(tmpProduct.getDiscountUser())));
                    rowFields.add(new ColumnValue("TaxValue1", String.valueOf(tmpProduct.getTaxValue1())));
                    rowFields.add(new ColumnValue("TaxValue1Calc", String.valueOf(tmpProduct.getTaxValue1Calc())));
                    rowFields.add(new ColumnValue("TaxValue1Part", String.valueOf(tmpProduct.getTaxValue1Part())));
                    rowFields.add(new ColumnValue("TaxValue2", String.valueOf(tmpProduct.getTaxValue2())));
                    rowFields.add(new ColumnValue("TaxValue2Calc", String.valueOf(tmpProduct.getTaxValue2Calc())));
                    rowFields.add(new ColumnValue("TaxValue2Part", String.valueOf(tmpProduct.getTaxValue2Part())));
                    rowFields.add(new ColumnValue("TaxValue3", String.valueOf(tmpProduct.getTaxValue3())));
                    rowFields.add(new ColumnValue("TaxValue3Calc", String.valueOf(tmpProduct.getTaxValue3Calc())));
                    rowFields.add(new ColumnValue("TaxValue3Part", String.valueOf(tmpProduct.getTaxValue3Part())));
                    rowFields.add(new ColumnValue("TaxValue4", String.valueOf(tmpProduct.getTaxValue4())));
                    rowFields.add(new ColumnValue("TaxValue4Calc", String.valueOf(tmpProduct.getTaxValue4Calc())));
                    rowFields.add(new ColumnValue("TaxValue4Part", String.valueOf(tmpProduct.getTaxValue4Part())));
                    if (tmpProduct.getOptions() != null) rowFields.add(new ColumnValue("Options", tmpProduct.getOptions()));
                    rowFields.add(new ColumnValue("IdPosOrder", String.valueOf(tmpProduct.getIdPosOrder())));
                    // The row id returned by the insert is kept as the product's id in memory.
                    tmpProduct.setIdPosOrderProduct(database.insertGetSequence(rowFields, "POSOrdersProducts", true));

                    emptyOrder.getProducts().add(tmpProduct);

                    // Totals accumulate from the sale items, exactly as in the pushpop branch.
                    orderTotal += productData.getTotalPrice();

                    orderDiscount += productData.getDiscount();
                    // Per-item percentage parts are rounded before they are summed, exactly as in
                    // the pushpop branch, so both branches store the same figures for the same
                    // sale.
                    orderDiscountPercentage += AppUtils.roundHalfUp(productData.getTotalPrice() * (productData.getDiscountPercentage() / 100.0), PosSession.getInstance(context).getValueDecimalPlaces());

                    orderAddition += productData.getAddition();
                    orderAdditionPercentage += AppUtils.roundHalfUp(productData.getTotalPrice() * (productData.getAdditionPercentage() / 100.0), PosSession.getInstance(context).getValueDecimalPlaces());

                    orderUserDiscount += productData.getDiscountUser();
                    orderUserDiscountPercentage += AppUtils.roundHalfUp(productData.getTotalPrice() * (productData.getDiscountUserPercentage() / 100.0), PosSession.getInstance(context).getValueDecimalPlaces());
                }
                //update dataset, order total
                emptyOrder.setDiscount(AppUtils.roundHalfUp(orderDiscount + orderDiscountPercentage, PosSession.getInstance(context).getValueDecimalPlaces()));
                emptyOrder.setAddition(AppUtils.roundHalfUp(orderAddition + orderAdditionPercentage, PosSession.getInstance(context).getValueDecimalPlaces()));
                orderTotal = orderTotal - emptyOrder.getDiscount() + emptyOrder.getAddition();
                // A negative total is clamped to zero, e.g. 5.00 of items with a 7.00 discount
                // stores 0.
                emptyOrder.setTotal(orderTotal < 0 ? 0: orderTotal);

                //add the user discounts to the order discount
                orderUserDiscount = AppUtils.roundHalfUp(orderUserDiscount + orderUserDiscountPercentage, PosSession.getInstance(context).getValueDecimalPlaces());
                // Same rule as the pushpop branch: Total was fixed before this line, so the user
                // discount is added to Discount without lowering the stored total.
                orderOriginal = emptyOrder.getDiscount() + orderUserDiscount;
                emptyOrder.setDiscount(orderOriginal);

                //update order totals
                ArrayList<ColumnValue> fields3 = new ArrayList<>();
                fields3.add(new ColumnValue("Discount", String.valueOf(emptyOrder.getDiscount())));
                fields3.add(new ColumnValue("Addition", String.valueOf(emptyOrder.getAddition())));
                fields3.add(new ColumnValue("Total", String.valueOf(emptyOrder.getTotal())));
                // The three computed values are written last; the earlier client write is left as
                // is.
                database.updateById(emptyOrder.getIdPosOrder(), fields3, "POSOrders", "IdPosOrder", true);

                //add log records
                syncOrderLogs(emptyOrder.getIdPosOrder());

                //add log
                LogFiles.logUserActivity(context, PosSession.getInstance(context).getUserEmail(), String.format(context.getResources().getString(R.string.PushedOrder), emptyOrder.getClientDescription()), 93, emptyOrder.getIdPosOrder());
            }
        }

        //sum the values of the active cash records that match a known payment method
        ArrayList<PaymentMethod> paymentMethods = PosSession.getInstance(context).getPaymentConditions();
        // Starts at zero, so with no matching records the logged balance is 0.
        double registerAddition = 0;
        int userId = PosSession.getInstance(context).getUserId();
        int state = PosSession.getInstance(context).getCashId();
        for (CashRecord newRecord : PosSession.getInstance(context).getCashRecords()) {
            // A cash record counts only when it is active and its user id and cash id equal
            // the session's. Records of another user or cash id never enter the balance.
            if (newRecord.isCashStatus() && newRecord.getIdUser() == userId && newRecord.getCashId() == state) {
                for (PaymentMethod paymentMethod : paymentMethods) {
                    // Only records whose payment code belongs to one of the listed payment methods
                    // are summed.
                    if (paymentMethod.getId() == newRecord.getPayment()) {
                        // Example: active matching records of 20.00 and 5.00, plus an inactive one
                        // of 7.00, give a balance of 25.00.
                        registerAddition += newRecord.getValue();

                        // The break keeps a record from being counted twice when two methods share
                        // its code. A 20.00 record that matches two methods still adds 20.00.
                        break;
                    }
                }
            }
        }
        //write the sales log of the pushed order
        PosLog posLog = new PosLog();
        // The log date is the time of the push, not the date of either order.
        posLog.setDate(new Date(System.currentTimeMillis()));
        posLog.setEmail(PosSession.getInstance(context).getUserEmail());
        posLog.setIdEnterprise(emptyOrder.getIdEnterprise());
        // Total and order id come from the chosen slot. If orderId matched no visible order, that
        // slot was never filled, and its current total and id are what get logged.
        posLog.setTotal(emptyOrder.getTotal());
        // The balance is the cash-record sum computed above, not the value of the pushed order.
        // The two are logged side by side.
        posLog.setBalance(registerAddition);
        posLog.setType(PosConstants.ReportType.SALES.getCode());
        posLog.setStatus(PosConstants.LogType.NEW_ORDER.getCode());
        // The log is tied to the slot, which is where the pushed order now lives.
        posLog.setPosOrder(emptyOrder.getIdPosOrder());
        ArrayList<ColumnValue> fields = new ArrayList<>();
        fields.add(new ColumnValue("Date", dateFormat.format(posLog.getDate())));
        fields.add(new ColumnValue("Email", posLog.getEmail()));
        fields.add(new ColumnValue("Total", String.valueOf(posLog.getTotal())));
        fields.add(new ColumnValue("Balance", String.valueOf(posLog.getBalance())));
        fields.add(new ColumnValue("Type", String.valueOf(posLog.getType())));
        fields.add(new ColumnValue("Status", String.valueOf(posLog.getStatus())));
        fields.add(new ColumnValue("PosOrder", String.valueOf(posLog.getPosOrder())));
        fields.add(new ColumnValue("IdEnterprise", String.valueOf(posLog.getIdEnterprise())));
        // Every path that gets here writes this row, including pushes of an existing order. Only
        // the early return that hides an order and the thrown errors skip it.
        database.insertGetSequence(fields, "POSLogs", true);

        //reset session
        {
            // The reset comes last because the current-sale paths read the sale's customer,
            // payments and items above. Clearing the sale any earlier would push an empty sale.
            PosSession.getInstance(context).setCurrentOrder(null);
            PosSession.getInstance(context).resetSale();

            //clear payment processor
            PaymentProcessor.getInstance(context).setOrder(null);
        }

        // Every completed path returns true. Failures are reported only through the thrown
        // exception.
        return true;
    }

    //Pops a push/pop order
    public int popOrder(int idPosOrder, int idLog) throws Exception
    {
        // Entry check for popOrder. When the session is not loaded, the same message is shown as a
        // toast and thrown, so the caller gets an exception and nothing in the database is
        // touched.
        if (!PosSession.getInstance(context).isLoaded())
        {
            //shows the error
            ViewUtils.showToast(context,context.getString(R.string.error_partner), Toast.LENGTH_SHORT);

            throw new Exception(context.getResources().getString(R.string.error_partner));
        }

        // Day-first pattern with a 24-hour clock, in the default locale and time zone. It is used
        // for every Date column written below, so rows written by each path read the same way.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        //gets the list of available orders
        ArrayList<PosOrder> activeList = PosSession.getInstance(context).getVisibleItems(-1);
        //gets the order to be popped
        PosOrder activeOrder = null;
        // The first order matching the id, an ENABLED or HIDDEN status and the type wins. An idLog
        // of -1 accepts any type, and a DISABLED order is never picked even if the id matches.
        for (PosOrder order : activeList)
        {
            //checks if it is the desired order
            if (order.getIdPosOrder() == idPosOrder)
            {
                //checks the state of the order
                if ((order.getOrderStatus() == PosConstants.ActivationState.ENABLED.getCode()) ||
                        (order.getOrderStatus() == PosConstants.ActivationState.HIDDEN.getCode()))
                {
                    //checks the type of the order (-1 pops any order)
                    if ((idLog == -1) || (order.getType() == idLog))
                    {
                        activeOrder = order;
                        break;
                    }
                }
            }
        }

        // Not finding the order is an error shown as a toast and thrown. Missing the original
        // order further down is handled differently: it returns 0 silently.
        if (activeOrder == null)
        {
            //shows the error
            ViewUtils.showToast(context,context.getResources().getString(R.string.PushPopOrderNotAvailableError), Toast.LENGTH_SHORT);

            throw new Exception(context.getResources().getString(R.string.PushPopOrderNotAvailableError));
        }
        //checks if the order has an original order
        if (activeOrder.getOriginalOrderId() > 0)
        {
            //gets the original order
            for (PosOrder order : activeList)
            {
                // The original order must still be in the visible list and be DISABLED. An
                // original that is already ENABLED is not merged, and the method falls through to
                // return 0.
                if ((order.getIdPosOrder() == activeOrder.getOriginalOrderId()) &&
                        (order.getOrderStatus() == PosConstants.ActivationState.DISABLED.getCode()))
                {
                    // When the pushed order has null product or payment lists, these empty lists
                    // are used instead, so no lines are copied and the loops below simply do
                    // nothing.
                    ArrayList<PosOrderProduct> products1 = new ArrayList<>();
                    ArrayList<OrderPayment> payments1 = new ArrayList<>();

                    if (activeOrder.getProducts() != null)
                        products1 = activeOrder.getProducts();
                    if (activeOrder.getPayments() != null)
                        payments1 = activeOrder.getPayments();

                    //updates the order in the list
                    order.setOrderStatus(PosConstants.ActivationState.ENABLED.getCode());
                    // Both orders get the current time as their date, so the restored order and
                    // the emptied one show when the pop happened.
                    order.setDate(new Date(System.currentTimeMillis()));

                    // Header fields move from the pushed order into the original one. Any field
                    // added here must also be added to columnValues below and reset on activeOrder
                    // further down, or the database row, the memory copy and the emptied order
                    // drift apart.
                    order.setTotal(activeOrder.getTotal());
                    order.setDiscount(activeOrder.getDiscount());
                    order.setAddition(activeOrder.getAddition());
                    order.setCredit(activeOrder.getCredit());
                    order.setPayment(activeOrder.getPayment());
                    order.setClient(activeOrder.getClient());
                    order.setClientDescription(activeOrder.getClientDescription());
                    order.setTaxNumber(activeOrder.getTaxNumber());
                    order.setDriver(activeOrder.getDriver());
                    order.setSeller(activeOrder.getSeller());

                    order.setReferenceId(activeOrder.getReferenceId());
                    order.setShortReference(activeOrder.getShortReference());
                    order.setDiscountVoucher(activeOrder.getDiscountVoucher());

                    order.setAddress(activeOrder.getAddress());
                    order.setNeighborhood(activeOrder.getNeighborhood());
                    order.setCity(activeOrder.getCity());
                    order.setZipCode(activeOrder.getZipCode());
                    order.setState(activeOrder.getState());
                    order.setDoorNumber(activeOrder.getDoorNumber());
                    order.setComplement(activeOrder.getComplement());
                    order.setCityCode(activeOrder.getCityCode());
                    order.setPhoneNumber(activeOrder.getPhoneNumber());
                    order.setObservations(activeOrder.getObservations());
                    order.setChargeId(activeOrder.getChargeId());
                    order.setSaleOrder(activeOrder.getSaleOrder());
                    order.setIdLog(activeOrder.getIdLog());
                    order.setLatitude(activeOrder.getLatitude());
                    order.setLongitude(activeOrder.getLongitude());
                    order.setCollect(activeOrder.isCollect());
                    order.setPrebillPrinted(activeOrder.isPrebillPrinted());
                    order.setDriveThru(activeOrder.isDriveThru());
                    order.setCarInfo(activeOrder.getCarInfo());
                    order.setTransactionId(activeOrder.getTransactionId());
                    //removes the reference to the original order
                    order.setOriginalOrderId(0);
                    // MainDescription is carried into AlternateCode only when it is non-empty. A
                    // null or empty MainDescription leaves the existing AlternateCode, which is
                    // the value written to the Description column.
                    if ((order.getMainDescription() != null) && (!order.getMainDescription().isEmpty()))
                        order.setAlternateCode(order.getMainDescription());
                    order.setMainDescription(null);
                    order.setLocked(false);

                    // syncs the main order
                    ArrayList<ColumnValue> columnValues = new ArrayList<>();

                    // The original order's whole header is rewritten from memory, including
                    // OrderStatus, now ENABLED, and OriginalOrderId, now 0. A field not listed
                    // here changes only in memory.
                    columnValues.add(new ColumnValue("Date",df.format(order.getDate())));
                    columnValues.add(new ColumnValue("Client",order.getClient()));
                    columnValues.add(new ColumnValue("ClientDescription",order.getClientDescription()));
                    columnValues.add(new ColumnValue("TaxNumber",order.getTaxNumber()));

                    columnValues.add(new ColumnValue("Discount",String.valueOf(order.getDiscount())));
                    columnValues.add(new ColumnValue("Total",String.valueOf(order.getTotal())));
                    columnValues.add(new ColumnValue("Credit",String.valueOf(order.getCredit())));
                    columnValues.add(new ColumnValue("OrderStatus",String.valueOf(order.getOrderStatus())));
                    columnValues.add(new ColumnValue("Payment",String.valueOf(order.getPayment())));
                    columnValues.add(new ColumnValue("Driver",String.valueOf(order.getDriver())));
                    columnValues.add(new ColumnValue("Seller",order.getSeller()));
                    columnValues.add(new ColumnValue("Addition",String.valueOf(order.getAddition())));
                    columnValues.add(new ColumnValue("ReferenceId",order.getReferenceId()));

                    columnValues.add(new ColumnValue("Address",order.getAddress()));
                    columnValues.add(new ColumnValue("Neighborhood",order.getNeighborhood()));
                    columnValues.add(new ColumnValue("City",order.getCity()));
                    columnValues.add(new ColumnValue("ZipCode",order.getZipCode()));
                    columnValues.add(new ColumnValue("State",order.getState()));
                    columnValues.add(new ColumnValue("DoorNumber",order.getDoorNumber()));
                    columnValues.add(new ColumnValue("Complement",order.getComplement()));
                    columnValues.add(new ColumnValue("CityCode",String.valueOf(order.getCityCode())));
                    columnValues.add(new ColumnValue("PhoneNumber",order.getPhoneNumber()));
                    columnValues.add(new ColumnValue("Observations",order.getObservations()));
                    columnValues.add(new ColumnValue("ChargeId",order.getChargeId()));
                    columnValues.add(new ColumnValue("DiscountVoucher",String.valueOf(order.getDiscountVoucher())));
                    columnValues.add(new ColumnValue("SaleOrder",order.getSaleOrder()));
                    columnValues.add(new ColumnValue("IdLog",String.valueOf(order.getIdLog())));
                    columnValues.add(new ColumnValue("Latitude",order.getLatitude()));
                    columnValues.add(new ColumnValue("Longitude",order.getLongitude()));
                    // Flags are stored as 1 or 0 rather than true or false.
                    columnValues.add(new ColumnValue("Collect",String.valueOf(order.isCollect()?1:0)));
                    columnValues.add(new ColumnValue("PrebillPrinted",String.valueOf(order.isPrebillPrinted()?1:0)));
                    columnValues.add(new ColumnValue("DriveThru",String.valueOf(order.isDriveThru()?1:0)));
                    columnValues.add(new ColumnValue("CarInfo",order.getCarInfo()));
                    columnValues.add(new ColumnValue("TransactionId",String.valueOf(order.getTransactionId())));
                    columnValues.add(new ColumnValue("ShortReference",order.getShortReference()));
                    columnValues.add(new ColumnValue("OriginalOrderId",String.valueOf(order.getOriginalOrderId())));
                    columnValues.add(new ColumnValue("Description",order.getAlternateCode()));
                    columnValues.add(new ColumnValue("MainDescription",order.getMainDescription()));
                    columnValues.add(new ColumnValue("Locked",String.valueOf(order.isLocked()?1:0)));

                    database.updateById(order.getIdPosOrder(), columnValues, "POSOrders", "IdPosOrder", true);

                    //adds the products
                    for (PosOrderProduct op1 : products1)
                    {
                        // New line objects are built rather than reusing op1, so the restored
                        // order shares no product objects with the lists the pushed order is about
                        // to drop.
                        PosOrderProduct product2 = new PosOrderProduct();

                        product2.setCode(op1.getCode());
                        product2.setDescription(op1.getDescription());
                        product2.setType(op1.getType());
                        product2.setUnitPrice(op1.getUnitPrice());
                        product2.setQuantity(op1.getQuantity());
                        product2.setTotalPrice(op1.getTotalPrice());
                        product2.setDiscount(op1.getDiscount());

                        product2.setDiscountType(op1.getDiscountType());
                        product2.setCfop(op1.getCfop());
                        product2.setPrinted(op1.isPrinted());
                        product2.setTempId(op1.getTempId());
                        product2.setObservations(op1.getObservations());
                        product2.setOptions(op1.getOptions());
                        product2.setIdPosProduct(op1.getIdPosProduct());
                        product2.setGrill(op1.getGrill());
                        product2.setDiscountPercentage(op1.getDiscountPercentage());
                        product2.setAddition(op1.getAddition());
                        product2.setAdditionPercentage(op1.getAdditionPercentage());
                        product2.setDiscountUserPercentage(op1.getDiscountUserPercentage());
                        product2.setDiscountUser(op1.getDiscountUser());

                        //taxes
                        product2.setTaxValue1(op1.getTaxValue1());
                        product2.setTaxValue1Calc(op1.getTaxValue1Calc());
                        product2.setTaxValue1Part(op1.getTaxValue1Part());
                        product2.setTaxValue2(op1.getTaxValue2());
                        product2.setTaxValue2Calc(op1.getTaxValue2Calc());
                        product2.setTaxValue2Part(op1.getTaxValue2Part());
                        product2.setTaxValue3(op1.getTaxValue3());
                        product2.setTaxValue3Calc(op1.getTaxValue3Calc());
                        product2.setTaxValue3Part(op1.getTaxValue3Part());
                        product2.setTaxValue4(op1.getTaxValue4());
                        product2.setTaxValue4Calc(op1.getTaxValue4Calc());
                        product2.setTaxValue4Part(op1.getTaxValue4Part());

                        // Each copied line is attached to the original order's id, not the pushed
                        // order's. This is what moves the lines from one order to the other.
                        product2.setIdPosOrder(order.getIdPosOrder());

                        //syncs the product
                        ArrayList<ColumnValue> columnValues2 = new ArrayList<>();

                        columnValues2.add(new ColumnValue("Code",product2.getCode()));
                        // Description, Observations, Grill and Options are only sent when
                        // non-null. A null leaves that column to whatever the insert gives it, not
                        // an explicit null.
                        if (product2.getDescription()!=null)
                            columnValues2.add(new ColumnValue("Description",product2.getDescription()));
                        columnValues2.add(new ColumnValue("Type",String.valueOf(product2.getType())));
                        columnValues2.add(new ColumnValue("UnitPrice",String.valueOf(product2.getUnitPrice())));
                        columnValues2.add(new ColumnValue("Quantity",String.valueOf(product2.getQuantity())));
                        columnValues2.add(new ColumnValue("TotalPrice",String.valueOf(product2.getTotalPrice())));
                        columnValues2.add(new ColumnValue("Discount",String.valueOf(product2.getDiscount())));
                        columnValues2.add(new ColumnValue("DiscountType",String.valueOf(product2.getDiscountType())));
                        columnValues2.add(new ColumnValue("CFOP",String.valueOf(product2.getCfop())));
                        columnValues2.add(new ColumnValue("Printed",String.valueOf(product2.isPrinted()?1:0)));
                        columnValues2.add(new ColumnValue("TempId",String.valueOf(product2.getTempId())));
                        if (product2.getObservations() != null)
                            columnValues2.add(new ColumnValue("Observations",product2.getObservations()));
                        columnValues2.add(new ColumnValue("IdPosProduct",String.valueOf(product2.getIdPosProduct())));
                        if (product2.getGrill() != null)
                            columnValues2.add(new ColumnValue("Grill",product2.getGrill()));
                        columnValues2.add(new ColumnValue("DiscountPercentage",String.valueOf(product2.getDiscountPercentage())));
                        columnValues2.add(new ColumnValue("Addition",String.valueOf(product2.getAddition())));
                        columnValues2.add(new ColumnValue("AdditionPercentage",String.valueOf(product2.getAdditionPercentage())));
                        columnValues2.add(new ColumnValue("DiscountUserPercentage",String.valueOf(product2.getDiscountUserPercentage())));
                        columnValues2.add(new ColumnValue("DiscountUser",String.valueOf(product2.getDiscountUser())));

                        //taxes
                        columnValues2.add(new ColumnValue("TaxValue1",String.valueOf(product2.getTaxValue1())));
                        columnValues2.add(new ColumnValue("TaxValue1Calc",String.valueOf(product2.getTaxValue1Calc())));
                        columnValues2.add(new ColumnValue("TaxValue1Part",String.valueOf(product2.getTaxValue1Part())));
                        columnValues2.add(new ColumnValue("TaxValue2",String.valueOf(product2.getTaxValue2())));
                        columnValues2.add(new ColumnValue("TaxValue2Calc",String.valueOf(product2.getTaxValue2Calc())));
                        columnValues2.add(new ColumnValue("TaxValue2Part",String.valueOf(product2.getTaxValue2Part())));
                        columnValues2.add(new ColumnValue("TaxValue3",String.valueOf(product2.getTaxValue3())));
                        columnValues2.add(new ColumnValue("TaxValue3Calc",String.valueOf(product2.getTaxValue3Calc())));
                        columnValues2.add(new ColumnValue("TaxValue3Part",String.valueOf(product2.getTaxValue3Part())));
                        columnValues2.add(new ColumnValue("TaxValue4",String.valueOf(product2.getTaxValue4())));
                        columnValues2.add(new ColumnValue("TaxValue4Calc",String.valueOf(product2.getTaxValue4Calc())));
                        columnValues2.add(new ColumnValue("TaxValue4Part",String.valueOf(product2.getTaxValue4Part())));

                        if (product2.getOptions()!=null)
                            columnValues2.add(new ColumnValue("Options",product2.getOptions()));
                        columnValues2.add(new ColumnValue("IdPosOrder",String.valueOf(product2.getIdPosOrder())));

                        product2.setIdPosProduct(database.insertGetSequence(columnValues2,"POSOrdersProducts",true));

                        // order.getProducts() must be non-null here. Copied lines are appended
                        // after any lines the original order already holds in memory.
                        order.getProducts().add(product2);
                    }

                    //adds the payments
                    for (OrderPayment op1 : payments1)
                    {
                        OrderPayment payment2 = new OrderPayment();

                        payment2.setPaymentId(op1.getPaymentId());
                        payment2.setValue(op1.getValue());
                        payment2.setIdPosOrder(order.getIdPosOrder());

                        //syncs the payment
                        ArrayList<ColumnValue> columnValues2 = new ArrayList<>();

                        columnValues2.add(new ColumnValue("Payment",String.valueOf(payment2.getPaymentId())));
                        columnValues2.add(new ColumnValue("'Value'",String.valueOf(payment2.getValue())));
                        columnValues2.add(new ColumnValue("IdPosOrder",String.valueOf(payment2.getIdPosOrder())));

                        payment2.setIdPosOrderPayment(database.insertGetSequence(columnValues2,"POSOrdersPayments",true));

                        // Same as for products: the payment list must be non-null, and new
                        // payments are appended to the existing ones.
                        order.getPayments().add(payment2);
                    }

                    // deletes the old products and payments
                    database.deleteRow(activeOrder.getIdPosOrder(), "POSOrdersProducts", "IdPosOrder", true);
                    database.deleteRow(activeOrder.getIdPosOrder(), "POSOrdersPayments", "IdPosOrder", true);

                    //clears the popped order
                    activeOrder.setProducts(new ArrayList<>());
                    activeOrder.setPayments(new ArrayList<>());
                    // The pushed order is emptied and marked DISABLED. Every field set earlier on
                    // the original order is reset here so the two stay symmetric.
                    activeOrder.setOrderStatus(PosConstants.ActivationState.DISABLED.getCode());
                    activeOrder.setDate(new Date(System.currentTimeMillis()));

                    activeOrder.setTotal(0.0);
                    activeOrder.setDiscount(0.0);
                    activeOrder.setAddition(0.0);
                    activeOrder.setCredit(0.0);
                    activeOrder.setPayment(0);
                    activeOrder.setClient(null);
                    activeOrder.setClientDescription(null);
                    activeOrder.setTaxNumber(null);
                    activeOrder.setDriver(0);
                    activeOrder.setSeller(null);

                    activeOrder.setReferenceId(null);
                    activeOrder.setShortReference(null);
                    activeOrder.setDiscountVoucher(0.0);

                    activeOrder.setAddress(null);
                    activeOrder.setNeighborhood(null);
                    activeOrder.setCity(null);
                    activeOrder.setZipCode(null);
                    activeOrder.setState(null);
                    activeOrder.setDoorNumber(null);
                    activeOrder.setComplement(null);
                    activeOrder.setCityCode(0);
                    activeOrder.setPhoneNumber(null);
                    activeOrder.setObservations(null);
                    activeOrder.setChargeId(null);
                    activeOrder.setSaleOrder(null);
                    activeOrder.setIdLog(0);
                    activeOrder.setLatitude(null);
                    activeOrder.setLongitude(null);
                    activeOrder.setCollect(false);
                    activeOrder.setPrebillPrinted(false);
                    activeOrder.setDriveThru(false);
                    activeOrder.setCarInfo(null);
                    activeOrder.setTransactionId(0);
                    activeOrder.setOriginalOrderId(0);
                    // The same MainDescription to AlternateCode rule applies to the emptied order
                    // as to the restored one.
                    if ((activeOrder.getMainDescription() != null) && (!activeOrder.getMainDescription().isEmpty()))
                        activeOrder.setAlternateCode(activeOrder.getMainDescription());
                    activeOrder.setMainDescription(null);
                    activeOrder.setLocked(false);

                    // syncs the popped order
                    ArrayList<ColumnValue> columnValues3 = new ArrayList<>();

                    // The full header is written for the emptied order, so its database row shows
                    // zero totals, null client and address data, and OrderStatus DISABLED.
                    columnValues3.add(new ColumnValue("Date",df.format(activeOrder.getDate())));
                    columnValues3.add(new ColumnValue("Client",activeOrder.getClient()));
                    columnValues3.add(new ColumnValue("ClientDescription",activeOrder.getClientDescription()));
                    columnValues3.add(new ColumnValue("TaxNumber",activeOrder.getTaxNumber()));

                    columnValues3.add(new ColumnValue("Discount",String.valueOf(activeOrder.getDiscount())));
                    columnValues3.add(new ColumnValue("Total",String.valueOf(activeOrder.getTotal())));
                    columnValues3.add(new ColumnValue("Credit",String.valueOf(activeOrder.getCredit())));
                    columnValues3.add(new ColumnValue("OrderStatus",String.valueOf(activeOrder.getOrderStatus())));
                    columnValues3.add(new ColumnValue("Payment",String.valueOf(activeOrder.getPayment())));
                    columnValues3.add(new ColumnValue("Driver",String.valueOf(activeOrder.getDriver())));
                    columnValues3.add(new ColumnValue("Seller",activeOrder.getSeller()));
                    columnValues3.add(new ColumnValue("Addition",String.valueOf(activeOrder.getAddition())));
                    columnValues3.add(new ColumnValue("ReferenceId",activeOrder.getReferenceId()));

                    columnValues3.add(new ColumnValue("Address",activeOrder.getAddress()));
                    columnValues3.add(new ColumnValue("Neighborhood",activeOrder.getNeighborhood()));
                    columnValues3.add(new ColumnValue("City",activeOrder.getCity()));
                    columnValues3.add(new ColumnValue("ZipCode",activeOrder.getZipCode()));
                    columnValues3.add(new ColumnValue("State",activeOrder.getState()));
                    columnValues3.add(new ColumnValue("DoorNumber",activeOrder.getDoorNumber()));
                    columnValues3.add(new ColumnValue("Complement",activeOrder.getComplement()));
                    columnValues3.add(new ColumnValue("CityCode",String.valueOf(activeOrder.getCityCode())));
                    columnValues3.add(new ColumnValue("PhoneNumber",activeOrder.getPhoneNumber()));
                    columnValues3.add(new ColumnValue("Observations",activeOrder.getObservations()));
                    columnValues3.add(new ColumnValue("ChargeId",activeOrder.getChargeId()));
                    columnValues3.add(new ColumnValue("DiscountVoucher",String.valueOf(activeOrder.getDiscountVoucher())));
                    columnValues3.add(new ColumnValue("SaleOrder",activeOrder.getSaleOrder()));
                    columnValues3.add(new ColumnValue("IdLog",String.valueOf(activeOrder.getIdLog())));
                    columnValues3.add(new ColumnValue("Latitude",activeOrder.getLatitude()));
                    columnValues3.add(new ColumnValue("Longitude",activeOrder.getLongitude()));
                    columnValues3.add(new ColumnValue("Collect",String.valueOf(activeOrder.isCollect()?1:0)));
                    columnValues3.add(new ColumnValue("PrebillPrinted",String.valueOf(activeOrder.isPrebillPrinted()?1:0)));
                    columnValues3.add(new ColumnValue("DriveThru",String.valueOf(activeOrder.isDriveThru()?1:0)));
                    columnValues3.add(new ColumnValue("CarInfo",activeOrder.getCarInfo()));
                    columnValues3.add(new ColumnValue("TransactionId",String.valueOf(activeOrder.getTransactionId())));
                    columnValues3.add(new ColumnValue("ShortReference",activeOrder.getShortReference()));
                    columnValues3.add(new ColumnValue("OriginalOrderId",String.valueOf(activeOrder.getOriginalOrderId())));
                    columnValues3.add(new ColumnValue("Description",activeOrder.getAlternateCode()));
                    columnValues3.add(new ColumnValue("MainDescription",activeOrder.getMainDescription()));
                    columnValues3.add(new ColumnValue("Locked",String.valueOf(activeOrder.isLocked()?1:0)));

                    // The pushed order's row is updated last, after its lines were moved and
                    // deleted.
                    database.updateById(activeOrder.getIdPosOrder(), columnValues3, "POSOrders", "IdPosOrder", true);

                    // Logs are synced for both ids only after both rows and all lines are written.
                    syncOrderLogs(activeOrder.getIdPosOrder());
                    syncOrderLogs(order.getIdPosOrder());

                    // getCode is not among the fields reset above, so the log entry still names
                    // the pushed order's code. The activity code is the same one the plain path
                    // uses below.
                    LogFiles.logUserActivity(context,PosSession.getInstance(context).getUserEmail(),
                            String.format(context.getResources().getString(R.string.PoppedOrder),activeOrder.getCode()),
                            93,activeOrder.getIdPosOrder());

                    // Returns the original order's id, not the id passed in. The caller should
                    // continue with this id.
                    return order.getIdPosOrder();
                }
            }

            // If the original order is not found or is not DISABLED, this returns 0 with no
            // database change, no log entry, no toast and no exception.
            return 0;
        }

        // With no original order, a PUSH_POP order is left as it is and only logged. Any other
        // type is made ENABLED again, which turns a HIDDEN order back into an ENABLED one.
        if (activeOrder.getType() != PosConstants.OrderType.PUSH_POP.getCode())
        {
            //enables the order again
            activeOrder.setOrderStatus(PosConstants.ActivationState.ENABLED.getCode());
            activeOrder.setDate(new Date(System.currentTimeMillis()));

            // syncs the main order
            ArrayList<ColumnValue> columnValues = new ArrayList<>();

            // Only Date and OrderStatus are written on this path. The rest of the row is left
            // unchanged.
            columnValues.add(new ColumnValue("Date",df.format(activeOrder.getDate())));
            columnValues.add(new ColumnValue("OrderStatus",String.valueOf(activeOrder.getOrderStatus())));

            database.updateById(activeOrder.getIdPosOrder(), columnValues, "POSOrders", "IdPosOrder", true);
        }

        // Both the plain pop and the re-enable path log the order's code and id with the same
        // activity code.
        LogFiles.logUserActivity(context,PosSession.getInstance(context).getUserEmail(),
                String.format(context.getResources().getString(R.string.PoppedOrder),activeOrder.getCode()),
                93, activeOrder.getIdPosOrder());

        // On this path the returned id is always the id that was passed in.
        return activeOrder.getIdPosOrder();
    }
}
