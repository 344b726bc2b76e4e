package app.sync;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import app.nfe.NfeManager;
import app.printing.DocumentType;
import app.printing.PrintConfig;
import app.receipt.ClosingReport;
import app.receipt.ReportItem;
import app.receipt.SupplyReport;
import app.sync.PosConstants.PaymentMethod;
import br.com.torvelio.pdvdroid.R;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the totals entered for a payment or cash session and builds the print jobs and reports
 * derived from them. Every public operation requires a loaded PosSession.
 */
public class PaymentProcessor {
    Context context;
    private Database database;
    private int selectedIndex = 0;
    private boolean enabled = true;
    /**
     * amountPaid, amountDue, cashExpected and change feed only the cash closing report.
     */
    private double amountPaid = 0;
    private double amountDue = 0;
    private double cashExpected = 0;
    private double change = 0;
    private ArrayList<Payment> items = new ArrayList<>();

    private boolean printEnabled = true;
    private PrintConfig currentPrint = null;
    /**
     * addSalePrint and addPrintOrder append to this list, so it must be assigned a list before
     * either is called.
     */
    private List<PrintConfig> printJobs = null;

    private ArrayList<NamedValue> pendingItems = new ArrayList<>();
    private boolean cancelled;
    private String justification = "";
    /**
     * amountChanged and justification are printed by both the supply and removal reports.
     */
    private double amountChanged = 0;
    private int errorCode;
    private String lastMessage;
    private int copies;

    /**
     * Closes the cash record of the current enterprise and user, or inserts a closed record if
     * none matches. It returns true after the first write, false if no branch has terminals or on
     * any exception.
     */
    public boolean registerCashClose() {
        try {
            var branches = PosSession.getInstance(context).getBranches();
            var cashRegisters = PosSession.getInstance(context).getSerials();
            for (var branch : branches) {
                var terminals = PosSession.getInstance(context).getTerminals(branch.getId());
                // Only the first branch with at least one terminal is handled. Both paths below
                // return, so later branches are never reached.
                if (terminals.size() > 0) {
                    var idUser = PosSession.getInstance(context).getDecimalPlaces();
                    var idEnterprise = PosSession.getInstance(context).getEnterpriseId();
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    var date = new Date(System.currentTimeMillis());
                    for (var cashRegister : cashRegisters) {
                        // A record is matched on both enterprise id and user id. The first match
                        // is updated and the rest are left as they are.
                        if (cashRegister.getIdEnterprise() == idEnterprise &&
                                cashRegister.getIdUser() == idUser) {
                            cashRegister.setCashStatus(false);
                            cashRegister.setValue(0);
                            // The current time is stored as the open date and written to the
                            // CloseDate column.
                            cashRegister.setOpenDate(date);
                            cashRegister.setIdEnterprise(idEnterprise);
                            cashRegister.setIdUser(idUser);
                            cashRegister.setPayment(0);
                            var columnValues = new ArrayList<ColumnValue>();
                            columnValues.add(new ColumnValue("Value", String.valueOf(cashRegister.getValue())));
                            columnValues.add(new ColumnValue("CloseDate", dateFormat.format(cashRegister.getOpenDate())));
                            columnValues.add(new ColumnValue("CashStatus", cashRegister.isCashStatus() ? "1" : "0"));
                            columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(cashRegister.getIdEnterprise())));
                            columnValues.add(new ColumnValue("IdUser", String.valueOf(cashRegister.getIdUser())));
                            columnValues.add(new ColumnValue("Payment", String.valueOf(cashRegister.getPayment())));
                            database.updateById(cashRegister.getCashId(), columnValues, "Cash", "IdCash", true);
                            return true;
                        }
                    }
                    // No existing record matched, so a new closed record is inserted. It is also
                    // added to the session's serial list so later lookups find it with its
                    // generated id.
                    var cashRegister = new CashRecord();
                    cashRegister.setCashStatus(false);
                    cashRegister.setValue(0);
                    cashRegister.setOpenDate(date);
                    cashRegister.setIdEnterprise(idEnterprise);
                    cashRegister.setIdUser(idUser);
                    cashRegister.setPayment(0);
                    var columnValues = new ArrayList<ColumnValue>();
                    columnValues.add(new ColumnValue("'Value'", String.valueOf(cashRegister.getValue())));
                    columnValues.add(new ColumnValue("CloseDate", dateFormat.format(cashRegister.getOpenDate())));
                    columnValues.add(new ColumnValue("CashStatus", cashRegister.isCashStatus() ? "1" : "0"));
                    columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(cashRegister.getIdEnterprise())));
                    columnValues.add(new ColumnValue("IdUser", String.valueOf(cashRegister.getIdUser())));
                    columnValues.add(new ColumnValue("Payment", String.valueOf(cashRegister.getPayment())));
                    var index = database.insertGetSequence(columnValues, "Cash", true);
                    cashRegister.setIdCash(index);
                    PosSession.getInstance(context).getSerials().add(cashRegister);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogFiles.writeCrashLog(context, "Operations", e.getMessage(), e.getStackTrace());
        }
        return false;
    }

    public void addSalePrint(String pdvKey) {
        if (PosSession.getInstance(context).isLoaded()) {
            var enterprise = PosSession.getInstance(context).getEnterprise();
            var saleDocument = loadPos(selectedIndex);
            // Without an enterprise, a sale document or a non-empty POS key, printing is switched
            // off for this processor. A null invoice from buildInvoice only skips the job.
            if (enterprise != null && saleDocument != null && saleDocument.getPosKey() != null && !saleDocument.getPosKey().isEmpty()) {
                var operations = new NfeManager(context);
                var configuration = operations.buildInvoice(enterprise, saleDocument, true, pdvKey);
                if (configuration != null) {
                    var margin = PosSession.getInstance(context).getServer().getMargin();
                    var height = PosSession.getInstance(context).getServer().getHeight();
                    var width = PosSession.getInstance(context).getServer().getWidth();
                    var density = PosSession.getInstance(context).getServer().getDensity();
                    // Zero means unset: density falls back to 100 and margin to 384. Height and
                    // width are passed through unchanged.
                    if (density == 0) density = 100;
                    configuration.setMargin(margin == 0 ? 384 : margin);
                    configuration.setHeight(height);
                    configuration.setWidth(width);
                    configuration.setDensity(density);
                    printJobs.add(configuration);
                }
            } else {
                printEnabled = false;
            }
        } else {
            ViewUtils.showToast(context, context.getString(R.string.error_partner), Toast.LENGTH_SHORT);
        }
    }

    /**
     * With more than one item, each item's payment is checked; otherwise the sale-level payment
     * is. A missing sale gives false.
     */
    public boolean hasCardPayment() {
        var sale = PosSession.getInstance(context).getSale();
        if (sale != null) {
            if (sale.getItems().size() > 1) {
                for (var orderPayment : sale.getItems()) {
                    if (hasUnpaidPayments(orderPayment.getPayment())) return true;
                }
            } else {
                if (hasUnpaidPayments(sale.getPayment()))
                    return true;
            }
        }
        return false;
    }

    public void buildCashClosingReport(String documentType) {
        var statusInfo = "";
        if (PosSession.getInstance(context).isLoaded()) {
            // If no printer is available, nothing is built and currentPrint keeps its previous
            // value.
            if (isPrinterAvailable()) {
                try {
                    var date = new Date(System.currentTimeMillis());
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    var userEmail = PosSession.getInstance(context).getUserEmail();
                    var enterpriseName = PosSession.getInstance(context).getEnterpriseName().trim();
                    // Dots, slashes and hyphens are removed, so "12.345/6-7" becomes "1234567".
                    var enterpriseNumber = PosSession.getInstance(context).getEnterpriseNumber().trim()
                            .replace(".", "").replace("/", "").replace("-", "");
                    var device = PosSession.getInstance(context).getMacAddress() + " (" + Build.MODEL + ")";
                    var decimalPlaces = PosSession.getInstance(context).getSettingsLimit();
                    var margin = PosSession.getInstance(context).getServer().getMargin();
                    var height = PosSession.getInstance(context).getServer().getHeight();
                    var width = PosSession.getInstance(context).getServer().getWidth();
                    var density = PosSession.getInstance(context).getServer().getDensity();
                    if (margin == 0) margin = 384;
                    if (density == 0) density = 100;
                    var print = new PrintConfig();
                    print.setMargin(margin);
                    print.setHeight(height);
                    print.setWidth(width);
                    print.setDensity(density);
                    // A null, empty or "0" type selects OpenCash1, "1" selects OpenCash2, and any
                    // other value falls through to OpenCash3.
                    if (documentType == null || documentType.isEmpty() || documentType.equals("0")) {
                        print.setSource(DocumentType.OpenCash1);
                    } else if (documentType.equals("1")) {
                        print.setSource(DocumentType.OpenCash2);
                    } else {
                        print.setSource(DocumentType.OpenCash3);
                    }
                    var cashClosing = new ClosingReport();
                    cashClosing.setDate(dateFormat.format(date));
                    cashClosing.setEnterpriseName(enterpriseName);
                    cashClosing.setEnterpriseNumber(enterpriseNumber);
                    cashClosing.setDevice(device);
                    cashClosing.setEmail(userEmail);
                    for (var item : items) {
                        cashClosing.getItems().add(new ReportItem(item.getLabel(),
                                item.getValue(), item.getAmount()));
                    }
                    // Sign convention: due 100 and paid 90 give +10, reported as extra money. Paid
                    // 110 gives -10, reported as missing money. Zero adds no message.
                    var difference = amountDue - amountPaid;
                    var changeDifference = change - cashExpected;
                    // decimalPlaces 2 gives "%.2f", so 12.5 prints as "12.50". String.format uses
                    // the default locale, so the decimal separator follows the device.
                    var format = "%." + decimalPlaces + "f";
                    cashClosing.setPaidAmount(String.format(format, amountPaid));
                    cashClosing.setDueAmount(String.format(format, amountDue));
                    cashClosing.setExpectedCash(String.format(format, cashExpected));
                    cashClosing.setChangeAmount(String.format(format, change));
                    cashClosing.setDifference(String.format(format, difference));
                    cashClosing.setChangeDifference(String.format(format, changeDifference));
                    if (difference < 0) {
                        statusInfo = String.format("Falta dinheiro no caixa [%s].", String.format(format, Math.abs(difference)));
                    } else if (difference > 0) {
                        statusInfo = String.format("Dinheiro a mais no caixa [%s].", String.format(format, Math.abs(difference)));
                    }
                    // This message is appended on a new line after the difference message, or
                    // stands alone. Status is "OK" only when both differences are exactly zero.
                    if (changeDifference != 0) {
                        if (!statusInfo.isEmpty()) {
                            statusInfo += "\nTotal de vendas apurado e digitado divergente.";
                        } else {
                            statusInfo = "Total de vendas apurado e digitado divergente.";
                        }
                    }
                    cashClosing.setStatus(statusInfo.isEmpty() ? "OK" : statusInfo);
                    print.setLeadAlignment(cashClosing);
                    // currentPrint is assigned only after the whole report is built, so an
                    // exception above leaves the previous print untouched.
                    currentPrint = print;
                } catch (Exception e) {
                    e.printStackTrace();
                    LogFiles.writeCrashLog(context, "Operations", e.getMessage(), e.getStackTrace());
                }
            }
        } else {
            ViewUtils.showToast(context, context.getString(R.string.error_partner), Toast.LENGTH_SHORT);
        }
    }

    public void addPrintOrder(String pdvKey) {
        if (PosSession.getInstance(context).isLoaded()) {
            var configuration = OrderOperations.getInstance(context).buildOrderPrintResult(pdvKey);
            // A null result from buildOrderPrintResult queues nothing and writes no log entry.
            if (configuration != null) {
                var margin = PosSession.getInstance(context).getServer().getMargin();
                var height = PosSession.getInstance(context).getServer().getHeight();
                var width = PosSession.getInstance(context).getServer().getWidth();
                var density = PosSession.getInstance(context).getServer().getDensity();
                if (density == 0) density = 100;
                configuration.setMargin(margin == 0 ? 384 : margin);
                configuration.setHeight(height);
                configuration.setWidth(width);
                configuration.setDensity(density);
                printJobs.add(configuration);
                LogFiles.writeLog(context, "Operations", "PrintOrder");
            }
        } else {
            ViewUtils.showToast(context, context.getString(R.string.error_partner), Toast.LENGTH_SHORT);
        }
    }

    public boolean isPinpadReady() {
        boolean result = false;
        LogFiles.writeLog(context, "Operations", "CheckPinPad");
        try {
            var sale = PosSession.getInstance(context).getSale();
            if (sale != null) {
                var device = PosSession.getInstance(context).getDeviceConfig();
                var branches = PosSession.getInstance(context).getBranches();
                if (sale.getItems().size() > 1) {
                    var payments = new ArrayList<OrderPayment2>();
                    // Modify order payments to avoid more than one payment with same payment method
                    var paymentFound = false;
                    // Each payment method appears once in payments, with the values of repeated
                    // methods summed. For example, items with methods 3, 5, 3 and values 10, 20, 5
                    // give 3 with 15 and 5 with 20. The entries are the sale's own item objects,
                    // so each sum is stored on the first item of that method.
                    for (var item : sale.getItems()) {
                        for (var orderPayment : payments) {
                            if (orderPayment.getPayment() == item.getPayment()) {
                                orderPayment.setValue(orderPayment.getValue() + item.getValue());
                                paymentFound = true;
                                break;
                            }
                        }
                        if (!paymentFound) {
                            payments.add(item);
                        } else {
                            paymentFound = false;
                        }
                    }
                    boolean condition = false;
                    // Only the first merged payment whose branch is a CD or CC type sets
                    // condition. The inner break stops at the first branch with a matching id, so
                    // a later branch with the same id is never checked.
                    for (var orderPayment : payments) {
                        for (var branch : branches) {
                            if (orderPayment.getPayment() == branch.getId()) {
                                if (branch.getType() == PaymentMethod.CD.getCode() ||
                                        branch.getType() == PaymentMethod.CC.getCode()) {
                                    condition = true;
                                }
                                break;
                            }
                        }
                        if (condition) break;
                    }
                    if (condition) {
                        if (device != null) {
                            LogFiles.writeLog(context, "Operations", String.format("PinpadName %s", device.getName()));
                            LogFiles.writeLog(context, "Operations", String.format("PinpadSerialNumber %s", device.getSerialNumber()));
                            LogFiles.writeLog(context, "Operations", String.format("PinpadInstalled %s", device.isInstalled()));
                        }
                        // A card payment counts as ready only if the session is loaded and the
                        // device has a non-empty name, a non-empty serial number and is installed.
                        // Any exception leaves result false.
                        result = PosSession.getInstance(context).isLoaded() && device != null &&
                                device.getName() != null && !device.getName().isEmpty() &&
                                device.getSerialNumber() != null && !device.getSerialNumber().isEmpty() &&
                                device.isInstalled();
                    }
                } else {
                    // With a single item, the sale-level payment is checked instead of the item
                    // list.
                    for (var branch : branches) {
                        if (sale.getPayment() == branch.getId()) {
                            if (branch.getType() == PaymentMethod.CD.getCode() ||
                                    branch.getType() == PaymentMethod.CC.getCode()) {
                                if (device != null) {
                                    LogFiles.writeLog(context, "Operations", String.format("PinpadName %s", device.getName()));
                                    LogFiles.writeLog(context, "Operations", String.format("PinpadSerialNumber %s", device.getSerialNumber()));
                                    LogFiles.writeLog(context, "Operations", String.format("PinpadInstalled %s", device.isInstalled()));
                                }
                                result = PosSession.getInstance(context).isLoaded() && device != null &&
                                        device.getName() != null && !device.getName().isEmpty() &&
                                        device.getSerialNumber() != null && !device.getSerialNumber().isEmpty() &&
                                        device.isInstalled();
                            }
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Printing is delegated entirely to OrderOperations for the given key.
     */
    public void printOrders(String pdvKey) {
        if (PosSession.getInstance(context).isLoaded()) {
            LogFiles.writeLog(context, "Operations", "PrintOrders");
            OrderOperations.getInstance(context).printOrders(pdvKey);
        } else {
            ViewUtils.showToast(context, context.getString(R.string.error_partner), Toast.LENGTH_SHORT);
        }
    }

    public boolean hasPixConfig() {
        boolean hasPix = false;
        try {
            int idCert = 0;
            var sale = PosSession.getInstance(context).getSale();
            if (sale != null) {
                var branches = PosSession.getInstance(context).getBranches();
                var acquirers = PosSession.getInstance(context).getTerminals3();
                if (sale.getItems().size() > 1) {
                    var payments = new ArrayList<OrderPayment2>();
                    // Modify order payments to avoid more than one payment with same payment method
                    var paymentFound = false;
                    for (var item : sale.getItems()) {
                        for (var orderPayment : payments) {
                            if (orderPayment.getPayment() == item.getPayment()) {
                                orderPayment.setValue(orderPayment.getValue() + item.getValue());
                                paymentFound = true;
                                break;
                            }
                        }
                        if (!paymentFound) {
                            payments.add(item);
                        } else {
                            paymentFound = false;
                        }
                    }
                    // There is no break across payments, so a later PX method overwrites hasPix
                    // and idCert set by an earlier one.
                    for (var orderPayment : payments) {
                        for (var branch : branches) {
                            if (orderPayment.getPayment() == branch.getId()) {
                                if (branch.getType() == PaymentMethod.PX.getCode()) {
                                    // hasPix and idCert are mutually exclusive here. idCert is
                                    // only set when hasTefCodes() returns false.
                                    hasPix = hasTefCodes();
                                    if (!hasPix) idCert = branch.getBankId();
                                }
                                break;
                            }
                        }
                    }
                } else {
                    for (var branch : branches) {
                        if (sale.getPayment() == branch.getId()) {
                            if (branch.getType() == PaymentMethod.PX.getCode()) {
                                hasPix = hasTefCodes();
                                if (!hasPix) idCert = branch.getBankId();
                            }
                            break;
                        }
                    }
                }
                // A nonzero idCert takes the acquirer path even if an earlier PX method set
                // hasPix. Without a matching acquirer that has all three values, the result is
                // false.
                if (idCert != 0) {
                    for (var acquirer : acquirers) {
                        if (acquirer.getId() == idCert) {
                            var clientId = XmlValueReader.selectValueIgnoringTag(context, "XML/PIXCLIENTID", acquirer.getCnpj(), "PIXCLIENTID");
                            var clientSecret = XmlValueReader.selectValueIgnoringTag(context, "XML/PIXSECRET", acquirer.getCnpj(), "PIXSECRET");
                            var pixKey = XmlValueReader.selectValueIgnoringTag(context, "XML/PIXKEY", acquirer.getCnpj(), "PIXKEY");
                            // Client id, secret and key are looked up by the acquirer's CNPJ, and
                            // all three must be non-empty.
                            if (clientId != null && !clientId.isEmpty() && clientSecret != null &&
                                    !clientSecret.isEmpty() && pixKey != null && !pixKey.isEmpty()) {
                                if (acquirer.getCertificate() == null || acquirer.getCertificate().length <= 0) {
                                    // This exception is caught below, so a missing or empty
                                    // certificate makes the method return false after printing the
                                    // trace.
                                    throw new Exception(context.getResources().getString(R.string.PixCertificateError));
                                }
                                return true;
                            }
                        }
                    }
                } else if (hasPix) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void buildSupplyReport(String documentType) {
        if (PosSession.getInstance(context).isLoaded()) {
            if (isPrinterAvailable()) {
                try {
                    var date = new Date(System.currentTimeMillis());
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    var userEmail = PosSession.getInstance(context).getUserEmail();
                    var enterpriseName = PosSession.getInstance(context).getEnterpriseName().trim();
                    var enterpriseNumber = PosSession.getInstance(context).getEnterpriseNumber().trim()
                            .replace(".", "").replace("/", "").replace("-", "");
                    var device = PosSession.getInstance(context).getMacAddress() + " (" + Build.MODEL + ")";
                    var decimalPlaces = PosSession.getInstance(context).getSettingsLimit();
                    var format = "%." + decimalPlaces + "f";
                    var margin = PosSession.getInstance(context).getServer().getMargin();
                    var height = PosSession.getInstance(context).getServer().getHeight();
                    var width = PosSession.getInstance(context).getServer().getWidth();
                    var density = PosSession.getInstance(context).getServer().getDensity();
                    if (margin == 0) margin = 384;
                    if (density == 0) density = 100;
                    var print = new PrintConfig();
                    print.setMargin(margin);
                    print.setHeight(height);
                    print.setWidth(width);
                    print.setDensity(density);
                    print.setSource(DocumentType.Supply);
                    var supply = new SupplyReport();
                    supply.setDate(dateFormat.format(date));
                    supply.setEnterpriseName(enterpriseName);
                    supply.setEnterpriseNumber(enterpriseNumber);
                    supply.setDevice(device);
                    supply.setEmail(userEmail);
                    supply.setTotal(String.format(format, amountChanged));
                    supply.setJustification(justification);
                    // A supply report goes in as the foreground, while a removal uses
                    // setBackground with the same SupplyReport type.
                    print.setForeground(supply);
                    currentPrint = print;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            ViewUtils.showToast(context, context.getString(R.string.error_partner), Toast.LENGTH_SHORT);
        }
    }

    public void buildRemovalReport(String documentType) {
        if (PosSession.getInstance(context).isLoaded()) {
            if (isPrinterAvailable()) {
                try {
                    var date = new Date(System.currentTimeMillis());
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    var userEmail = PosSession.getInstance(context).getUserEmail();
                    var enterpriseName = PosSession.getInstance(context).getEnterpriseName().trim();
                    var enterpriseNumber = PosSession.getInstance(context).getEnterpriseNumber().trim()
                            .replace(".", "").replace("/", "").replace("-", "");
                    var device = PosSession.getInstance(context).getMacAddress() + " (" + Build.MODEL + ")";
                    var decimalPlaces = PosSession.getInstance(context).getSettingsLimit();
                    var format = "%." + decimalPlaces + "f";
                    var margin = PosSession.getInstance(context).getServer().getMargin();
                    var height = PosSession.getInstance(context).getServer().getHeight();
                    var width = PosSession.getInstance(context).getServer().getWidth();
                    var density = PosSession.getInstance(context).getServer().getDensity();
                    if (margin == 0) margin = 384;
                    if (density == 0) density = 100;
                    var print = new PrintConfig();
                    print.setMargin(margin);
                    print.setHeight(height);
                    print.setWidth(width);
                    print.setDensity(density);
                    print.setSource(DocumentType.Removal);
                    var removal = new SupplyReport();
                    removal.setDate(dateFormat.format(date));
                    removal.setEnterpriseName(enterpriseName);
                    removal.setEnterpriseNumber(enterpriseNumber);
                    removal.setDevice(device);
                    removal.setEmail(userEmail);
                    removal.setTotal(String.format(format, amountChanged));
                    removal.setJustification(justification);
                    // Same content as the supply report but attached as the background, so
                    // consumers tell the two apart by source and slot.
                    print.setBackground(removal);
                    currentPrint = print;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            ViewUtils.showToast(context, context.getString(R.string.error_partner), Toast.LENGTH_SHORT);
        }
    }

}
