package app.sync;
import android.content.ContentValues;
import android.content.Context;

import br.com.torvelio.pdvdroid.R;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.printing.PrintConfig;

public class PaymentProcessor {

    private String errorMessage;

    private SaleDocument currentSale;
    Context context;

    private double amountPaid = 0;
    private double amountDue = 0;
    private double cashExpected = 0;
    private double change = 0;

    private ArrayList<Payment> items = new ArrayList<>();
    boolean busy;

    private PrintConfig currentPrint = null;
    private List<PrintConfig> printJobs = null;

    private ArrayList<NamedValue> pendingItems = new ArrayList<>();

    private Date startTime = new Date(System.currentTimeMillis());

    private int selectedIndex = 0, attempts, itemCount;

    private int copies;
    private DatabaseHelper database;

    private ArrayList<SaleItem> cashMovements;

    public void runEvent(String event, int restrictedTo, int orderId) {
        try {
            if (PosSession.getInstance(context).isLoaded()) {
                LogFiles.writeLog(context, "Operations", String.format("Event: %s", event));

                // Settings are flattened to "key=value|" pairs; a value holds ';'-separated actions
                String settings = "";
                for(PosEventSetting setting : PosSession.getInstance(context).getServer().getSettings()) {
                    settings += String.format("%s=%s|", setting.getKey(), setting.getValue());
                }

                if(!settings.isEmpty()) {
                    String[] parts;

                    // Line breaks and tabs are stripped before splitting, so a value written over
                    // several lines still forms one pair.
                    parts = settings.replace("\n", "").replace("\t", "").replace("\r", "").split("\\|");

                    for (String part : parts) {
                        String[] legacy = part.split("=");

                        // A value holding another '=' splits into more than two pieces and is
                        // skipped, as is a key with no value.
                        if (legacy.length == 2) {
                            String eventName;
                            String indexedNumber = legacy[0];
                            String actionList = legacy[1];
                            Pattern p;
                            Matcher m;
                            if (indexedNumber != null && !indexedNumber.isEmpty()) {
                                p = Pattern.compile("\\d+");
                                m = p.matcher(indexedNumber);
                                eventName = "";
                                if (m.find()) eventName = m.group();
                                if (!eventName.isEmpty()) indexedNumber = indexedNumber.replace(eventName, "");
                                // Keys match events case-insensitively once their first digit run
                                // is cut out. "ClosePos2" is event "ClosePos" with number 2, and
                                // "closepos" with no number matches too.
                                if (indexedNumber.toUpperCase().equals(event.toUpperCase())) {
                                    // When a number is asked for, a key carrying a different
                                    // number ends the whole settings scan, so later keys for the
                                    // same event are never tried. A key with no number always
                                    // passes.
                                    if (restrictedTo > 0)
                                        if (!eventName.isEmpty()) if (Integer.parseInt(eventName) != restrictedTo)
                                            break;
                                    String[] actions = actionList.split(";");
                                    boolean E_ORDER_PRINTED = false;

                                    for (String action : actions) {
                                        String[] operations = action.split(",");
                                        String operation = operations[0];

                                        String operationText = "";
                                        if (operations.length > 1) operationText = operations[1];

                                        eventName = "";

                                        p = Pattern.compile("\\d+");
                                        m = p.matcher(operation);

                                        // The number comes from the operation name first and only
                                        // then from the text after the comma. "PushOrder5" and
                                        // "PushOrder,5" both give 5.
                                        if (m.find())
                                            eventName = m.group();
                                        else {
                                            if (!operationText.isEmpty()) {
                                                m = p.matcher(operationText);
                                                if (m.find())
                                                    eventName = m.group();
                                            }
                                        }

                                        if (!eventName.isEmpty())
                                            operation = operation.replace(eventName, "");

                                        if (operation.toUpperCase().equals("PushOrder".toUpperCase())) {
                                            // With no number, -1 is passed on.
                                            int cons = (!eventName.isEmpty() ? Integer.parseInt(eventName) : -1);
                                            OrderOperations.getInstance(context).pushOrder(orderId, cons);
                                        } else if (operation.toUpperCase().equals("PopOrder".toUpperCase())) {
                                            int cons = (!eventName.isEmpty() ? Integer.parseInt(eventName) : -1);
                                            OrderOperations.getInstance(context).popOrder(orderId, cons);
                                        } else if (operation.toUpperCase().equals("PrintOrders".toUpperCase())) {
                                            printOrders(eventName);
                                            E_ORDER_PRINTED = true;
                                        }
                                    }

                                    // If PrintOrders ran, the print pass is skipped entirely.
                                    // Otherwise it runs only when the raw action list contains
                                    // PRINT or CUT anywhere, in any case.
                                    if (!E_ORDER_PRINTED)
                                        if (actionList.toUpperCase().contains("PRINT") || actionList.toUpperCase().contains("CUT")) {
                                            // The print actions run between beginPrint and
                                            // printReceipts, in the order they appear in the list.
                                            beginPrint();

                                            // PushOrder, PopOrder and PrintOrders are ignored in
                                            // this pass. "Print" takes the text after the comma
                                            // unchanged as its template.
                                            for (String action : actions) {
                                                String[] operations = action.split(",");
                                                String operation = operations[0];

                                                String operationText = "";
                                                if (operations.length > 1) operationText = operations[1];

                                                eventName = "";

                                                p = Pattern.compile("\\d+");
                                                m = p.matcher(operation);

                                                if (m.find())
                                                    eventName = m.group();
                                                else {
                                                    if (!operationText.isEmpty()) {
                                                        m = p.matcher(operationText);
                                                        if (m.find())
                                                            eventName = m.group();
                                                    }
                                                }

                                                if (!eventName.isEmpty())
                                                    operation = operation.replace(eventName, "");

                                                if (operation.toUpperCase().equals("PrintNFCe".toUpperCase())) {
                                                    addCustomPrint(eventName);
                                                } else if (operation.toUpperCase().equals("PrintNFCeCancel".toUpperCase())) {
                                                    addSalePrint(eventName);
                                                } else if (operation.toUpperCase().equals("PrintNFCeDemo".toUpperCase())) {
                                                    addCurrentPrint(eventName);
                                                } else if (operation.toUpperCase().equals("PrintNFCeDemoCancel".toUpperCase())) {
                                                    addCashPrint(eventName);
                                                } else if (operation.toUpperCase().equals("PrintOrder".toUpperCase())) {
                                                    addPrintOrder(eventName);
                                                } else if (operation.toUpperCase().equals("PrintBill".toUpperCase())) {
                                                    printByType(eventName);
                                                } else if (operation.toUpperCase().equals("PrintOpen".toUpperCase())) {
                                                    buildCashClosingReport(eventName);
                                                } else if (operation.toUpperCase().equals("PrintClose".toUpperCase())) {
                                                    printCashClosing(eventName);
                                                } else if (operation.toUpperCase().equals("PrintWithdraw".toUpperCase())) {
                                                    buildRemovalReport(eventName);
                                                } else if (operation.toUpperCase().equals("PrintDeposit".toUpperCase())) {
                                                    buildSupplyReport(eventName);
                                                } else if (operation.toUpperCase().equals("Print".toUpperCase()))
                                                    addTemplatePage(operationText);
                                                else if (operation.toUpperCase().equals("PrintLogo".toUpperCase()))
                                                    addLogoPrint();
                                                else if (operation.toUpperCase().equals("CutPaper".toUpperCase()))
                                                    applyToLastRow();
                                                else if (operation.toUpperCase().equals("PrintLast".toUpperCase()))
                                                    reprintLast();
                                            }

                                            printReceipts();
                                        }
                                    // Only the first key that matches the event runs; this break
                                    // leaves the scan over all settings.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure stops the remaining actions and is only logged, never rethrown. This
            // includes a digit run too long for parseInt.
            ex.printStackTrace();
            LogFiles.writeCrashLog(context, "Operations", ex.getMessage(), ex.getStackTrace());
        }
    }

    /**
     * With TEF codes present this goes straight to processTefPayment. Otherwise only a payment
     * method of type PX that has a cached PixTransactions row is checked. It returns false when
     * the session isn't loaded, no method matches, the row is missing or the check returns no
     * charge.
     */
    public boolean confirmPixPayment(int method, double amount, int pixTransaction) throws Exception {
        if (PosSession.getInstance(context).isLoaded()) {
            if (!hasTefCodes()) {
                PixCharge charge;
                for (PaymentMethod paymentMethod : PosSession.getInstance(context).getBranches()) {
                    if (paymentMethod.getId() == method) {
                        if (paymentMethod.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                            ContentValues pixCacheRow;

                            pixCacheRow = database.queryFirstRow("PixTransactions", String.format("WHERE %s = %d",
                                    "IdPixTransaction", pixTransaction));

                            if (pixCacheRow != null) {
                                PixPaymentTask pixPaymentTask = new PixPaymentTask(context,
                                        paymentMethod.getEnterpriseId(), pixCacheRow.getAsInteger("IdPixTransaction"), pixCacheRow.getAsString("ChargeId"));

                                // get() waits for the check's result, so this call returns only
                                // after the check has finished.
                                charge = pixPaymentTask.execute(new String[]{"PIXPAYMENTCHECK"}).get();

                                if (charge != null) {
                                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                    ArrayList<ColumnValue> pixCacheColumns = new ArrayList<>();
                                    pixCacheColumns.add(new ColumnValue("PixPaymentId", charge.getEndToEndId()));
                                    // A payment date that fails to format is skipped, so the
                                    // end-to-end id and the status are still saved.
                                    try {
                                        pixCacheColumns.add(new ColumnValue("PaymentDate", dateFormat.format(charge.getPaymentDate())));
                                    } catch (Exception ignored) {
                                        ignored.printStackTrace();
                                    }

                                    pixCacheColumns.add(new ColumnValue("Status", String.valueOf(charge.getStatus())));

                                    database.updateById(pixCacheRow.getAsInteger("IdPixTransaction"),
                                            pixCacheColumns, "PixTransactions", "IdPixTransaction", true);

                                    // True means a charge came back, whatever its status; the
                                    // status is only stored.
                                    return true;
                                }

                                return false;
                            }
                        }
                    }
                }

                return false;
            } else {
                return processTefPayment(method, amount);
            }
        } else {
            return false;
        }
    }

    public boolean getClosing () {
        return busy;
    }


    /**
     * Keys are matched exactly and case-sensitively, unlike in runEvent. Returns false when the
     * session isn't loaded or on any error.
     */
    public boolean hasSetting (String setting) {
        boolean has = false;
        try {
            if (PosSession.getInstance(context).isLoaded ())
                for (PosEventSetting eventSetting : PosSession.getInstance(context).getServer().getSettings())
                    if (eventSetting.getKey().equals(setting)) {
                        has = true;
                        break;
                    }
        } catch (Exception ex) {ex.printStackTrace();}

        return has;
    }

    /**
     * Only the first key with this name is checked, by substring; an absent key gives false.
     */
    public boolean settingContains (String setting, String value) {
        boolean has = false;
        try {
            if (PosSession.getInstance(context).isLoaded ()) {
                for (PosEventSetting eventSetting : PosSession.getInstance(context).getServer().getSettings())
                    if (eventSetting.getKey().equals(setting)) {
                        has = eventSetting.getValue().contains(value);
                        break;
                    }
            }
        } catch (Exception ex) {ex.printStackTrace();}

        return has;
    }


    /**
     * True only with a loaded session, a device route that is neither empty nor "0", and a unit
     * spelled exactly "KG" or "GRAMAS".
     */
    public boolean isWeightUnit (String unit) {
        boolean isWeightUnit = false;

        if(unit != null) {
            if (!unit.isEmpty()) {
                try {
                    OrderExtras settings = PosSession.getInstance(context).getDeviceConfig();

                    if (settings != null) {
                        boolean hasScale = true;
                        String route = settings.getRoute();
                        boolean hasScaleSettings = PosSession.getInstance(context).isLoaded();
                        if (route == null || route.isEmpty()) hasScale = false;
                        else if (route.equals("0")) hasScale = false;

                        if (hasScaleSettings && hasScale) {
                            if (unit.equals("KG") || unit.equals("GRAMAS"))
                                isWeightUnit = true;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        return isWeightUnit;
    }

    /**
     * Totals, lists and startTime are kept; only copies, the selection and the current sale are
     * cleared.
     */
    public void reset() {
        copies = 0;

        selectedIndex = 0;
        currentSale = null;
    }

    /**
     * Closes one cash record per counted item, then every record in the session, and fires
     * "ClosePos". It returns true whenever it returns. Duplicate ids are rejected before anything
     * is written.
     */
    public boolean closeCash(ArrayList<SaleItem2> saleItems) throws Exception {
        if(hasDuplicateIds(saleItems)) throw new Exception();

        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date closingTime = new Date (System.currentTimeMillis());

        ArrayList<PaymentMethod> availableMethods;
        availableMethods = PosSession.getInstance(context).getBranches();
        // Totals restart at zero, so afterwards they hold only this call's items.
        cashExpected = 0;
        amountPaid = 0;
        amountDue = 0;
        change = 0;

        // startTime carries over from item to item; each record that has an open date moves it.
        startTime = closingTime;

        items = new ArrayList<>();
        pendingItems = new ArrayList<>();

        int decimalPlaces = PosSession.getInstance(context).getDecimalPlaces();
        String USER_NAME = PosSession.getInstance(context).getUserEmail();
        int ENTERPRISE_CODE = PosSession.getInstance(context).getEnterpriseId();
        ArrayList<CashRecord> cashRecords = PosSession.getInstance(context).getSerials();

        for (SaleItem2 item : saleItems) {
            boolean success = false;

            for (CashRecord cashRecord : cashRecords) {
                // A record matches on payment id, cash id and an IdUser equal to decimalPlaces.
                // Only the first match is closed.
                if(cashRecord.getPayment() == item.getPaymentId() &&
                        cashRecord.getIdUser() == decimalPlaces &&
                            cashRecord.getCashId() == item.getCashId()) {

                     ArrayList<ColumnValue> posLogsColumns = new ArrayList<>();

                    posLogsColumns.add(new ColumnValue("Date", dateFormat.format(closingTime)));
                    posLogsColumns.add(new ColumnValue("Email", USER_NAME));
                    posLogsColumns.add(new ColumnValue("IdEnterprise", String.valueOf(ENTERPRISE_CODE)));
                    posLogsColumns.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                    posLogsColumns.add(new ColumnValue("Total", String.valueOf(item.getAmount())));
                    posLogsColumns.add(new ColumnValue("Balance", "0"));
                    posLogsColumns.add(new ColumnValue("Payment", String.valueOf(item.getPaymentId())));

                    // This is an exact double comparison, so any difference, even from rounding,
                    // logs the changed status.
                    if(cashRecord.getValue() != item.getAmount()) {
                        posLogsColumns.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.CLOSE_CASH_CHANGED.getCode())));
                    }
                    else {
                        posLogsColumns.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.CLOSE_CASH.getCode())));
                    }

                    database.insertGetSequence(posLogsColumns, "POSLogs", true);

                    if (cashRecord.getOpenDate() != null) startTime = cashRecord.getOpenDate();

                    double totalSales = 0;

                    ArrayList<ContentValues> salesRows;
                    salesRows = database.queryRows("POSLogs", String.format("WHERE %s = %d AND %s = %d AND %s = %d",

                            "IdEnterprise", ENTERPRISE_CODE,
                            "Payment", item.getPaymentId(),
                            "Type", PosConstants.ReportType.SALES.getCode()));

                    for (ContentValues salesRow : salesRows) {
                        // Dates are stored to the second. A row whose date does not parse throws
                        // out of closeCash, leaving the rows already written in place.
                        Date reportDate = dateFormat.parse(salesRow.getAsString("Date"));

                        // Both ends are inclusive: a sale in the opening or closing second is
                        // counted.
                        if (reportDate.compareTo(startTime) >= 0 && reportDate.compareTo(closingTime) <= 0)
                            totalSales += salesRow.getAsDouble("Total");
                    }

                    for (PaymentMethod availableMethod : availableMethods) {
                        if (availableMethod.getId() == item.getPaymentId()) {
                            // String.format uses the default locale, so with a limit of 2 the
                            // value 12.5 shows as "12.50" or "12,50".
                            items.add(new Payment(availableMethod.getName(), String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", cashRecord.getValue()), String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", item.getAmount())));

                            if(cashRecord.getValue() != item.getAmount()) {
                                // Counted minus recorded: 95.50 counted against 100.00 gives
                                // -4.50.
                                double value = item.getAmount() - cashRecord.getValue();
                                pendingItems.add(new NamedValue(availableMethod.getName(), String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", value)));
                            }

                            // amountPaid and change both add the counted amount. A method missing
                            // from availableMethods adds nothing to the totals, but its record is
                            // still closed below.
                            cashExpected += cashRecord.getValue();
                            amountPaid += item.getAmount();
                            amountDue += totalSales;
                            change += item.getAmount();
                            break;
                        }
                    }

                    cashRecord.setValue(item.getAmount());
                    cashRecord.setCashStatus(false);
                    cashRecord.setCloseDate(closingTime);

                    ArrayList<ColumnValue> cashColumns = new ArrayList<>();
                    cashColumns.add(new ColumnValue("Value", String.valueOf(cashRecord.getValue())));
                    cashColumns.add(new ColumnValue("CloseDate", dateFormat.format(cashRecord.getOpenDate())));
                    cashColumns.add(new ColumnValue("CashStatus", cashRecord.isCashStatus() ? "1" : "0"));

                    database.updateById(cashRecord.getIdCash(), cashColumns, "Cash", "IdCash", true);

                    success = true;
                    break;
                }
            }

            if(!success) {

                // With no matching record, a new closed record is created, and its log row has
                // Balance equal to the counted amount.
                ArrayList<ColumnValue> posLogsColumns = new ArrayList<>();

                posLogsColumns.add(new ColumnValue("Date", dateFormat.format(closingTime)));
                posLogsColumns.add(new ColumnValue("Email", USER_NAME));
                posLogsColumns.add(new ColumnValue("Total", String.valueOf(item.getAmount())));
                posLogsColumns.add(new ColumnValue("Balance", String.valueOf(item.getAmount())));
                posLogsColumns.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                posLogsColumns.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.CLOSE_CASH.getCode())));
                posLogsColumns.add(new ColumnValue("IdEnterprise", String.valueOf(ENTERPRISE_CODE)));
                posLogsColumns.add(new ColumnValue("Payment", String.valueOf(item.getPaymentId())));

                database.insertGetSequence(posLogsColumns, "POSLogs", true);

                CashRecord cashRecord = new CashRecord();
                cashRecord.setValue(item.getAmount());
                cashRecord.setIdEnterprise(ENTERPRISE_CODE);
                cashRecord.setIdUser(decimalPlaces);
                cashRecord.setCashStatus(false);
                // Open and close are the same instant, so the sales window below covers only sales
                // stamped in closingTime's second.
                cashRecord.setOpenDate(closingTime);
                cashRecord.setCloseDate(closingTime);
                cashRecord.setPayment(item.getPaymentId());
                cashRecord.setCashId(item.getCashId());

                if (cashRecord.getOpenDate()!= null) startTime = cashRecord.getOpenDate();

                ArrayList<ColumnValue> cashColumns = new ArrayList<>();
                cashColumns.add(new ColumnValue("'Value'", String.valueOf(cashRecord.getValue())));
                cashColumns.add(new ColumnValue("IdEnterprise", String.valueOf(cashRecord.getIdEnterprise())));
                cashColumns.add(new ColumnValue("IdUser", String.valueOf(cashRecord.getIdUser())));
                cashColumns.add(new ColumnValue("OpenDate", dateFormat.format(cashRecord.getOpenDate())));
                cashColumns.add(new ColumnValue("CloseDate", dateFormat.format(cashRecord.getCloseDate())));
                cashColumns.add(new ColumnValue("CashStatus", cashRecord.isCashStatus() ? "1" : "0"));
                cashColumns.add(new ColumnValue("Payment", String.valueOf(cashRecord.getPayment())));
                cashColumns.add(new ColumnValue("CashId", String.valueOf(cashRecord.getCashId())));

                int newId = database.insertGetSequence(cashColumns, "Cash", true);

                cashRecord.setIdCash(newId);

                // The new record gets its inserted id and joins the session list.
                PosSession.getInstance(context).getSerials().add(cashRecord);

                 double totalSales = 0;

                ArrayList<ContentValues> salesRows;
                salesRows = database.queryRows("POSLogs", String.format("WHERE %s = %d AND %s = %d AND %s = %d",

                        "IdEnterprise", ENTERPRISE_CODE,
                        "Payment", item.getPaymentId(),
                        "Type", PosConstants.ReportType.SALES.getCode()));

                for (ContentValues salesRow : salesRows) {
                    Date reportDate = dateFormat.parse(salesRow.getAsString("Date"));

                    if (reportDate.compareTo(startTime) >= 0 && reportDate.compareTo(closingTime) <= 0)
                        totalSales += salesRow.getAsDouble("Total");
                }

                for (PaymentMethod availableMethod : availableMethods) {
                    if (availableMethod.getId() == item.getPaymentId()) {
                        items.add(new Payment(availableMethod.getName(), String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", cashRecord.getValue()), String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", item.getAmount())));
                        // Expected equals counted here, since the record has no earlier value.
                        cashExpected += item.getAmount();
                        amountPaid += item.getAmount();
                        amountDue += totalSales;
                        change += item.getAmount();
                        break;
                    }
                }
            }

            String logMessage = String.format(context.getApplicationContext().getResources().getString(R.string.ClosedCash),
                    String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", item.getAmount()));
            LogFiles.logUserActivity(context, USER_NAME, logMessage, 93, 0);
        }

        try {
            // Every session record is marked closed, not only the counted ones. Errors here are
            // only logged, so closing still finishes.
            for (CashRecord cashRecord : cashRecords) {

                cashRecord.setCashStatus(false);
                cashRecord.setCloseDate(closingTime);

                ArrayList<ColumnValue> cashColumns = new ArrayList<>();
                cashColumns.add(new ColumnValue("CloseDate", dateFormat.format(cashRecord.getOpenDate())));
                cashColumns.add(new ColumnValue("CashStatus", cashRecord.isCashStatus() ? "1" : "0"));

                database.updateById(cashRecord.getIdCash(), cashColumns, "Cash", "IdCash", true);
            }
        } catch  (Exception ex) {ex.printStackTrace();}

        attempts = 0;
        itemCount = 0;
        cashMovements = new ArrayList<>();
        // Counters are cleared, then the ClosePos event runs with no number restriction and order
        // 0.
        runEvent("ClosePos", 0 ,0);

        return true;
    }
}
