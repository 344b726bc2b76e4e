package app.sync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.EditText;

import br.com.torvelio.pdvdroid.R;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.printing.BitmapFiles;
import app.printing.BitmapRenderer;
import app.printing.DocumentType;
import app.printing.PrintConfig;

/**
 * Holds the state of one point-of-sale session: the queued print pages, the organization data and
 * the running totals built while a cash register is opened.
 */
public class PaymentProcessor {
    boolean busy;
    private int itemCount;
    private int attempts;
    private SaleDocument currentSale;
    private PrintConfig currentPrint = null;
    private List<PrintConfig> printJobs = null;
    private PrintConfig currentPage = null;

    Context context;
    private DatabaseHelper database;
    private Organization company;
    private int number;
    private String vatValue;
    private String nickname;
    private int state;
    private double subtotal = 0.0;
    private double total = 0.0;
    private double cash = 0.0;
    private double changeValue = 0.0;
    private ArrayList<Payment> displayItems = new ArrayList<>();
    private boolean printEnabled = true;
    private ArrayList<ProductItem> products = new ArrayList<>();
    private ArrayList<SaleItem> cashMovements;

    /**
     * Renders the queued pages to PNG files under "/printer/". When printing is disabled nothing
     * is written and currentPage stays null. When no pages are queued, only currentPrint is
     * rendered.
     */
    public void printReceipts() {
        currentPage = null;

        if (printEnabled) {
            String dateNow = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS")
                    .format(new Date(System.currentTimeMillis())).trim();

            // Strips the separators so the timestamp is digits only (ddMMyyyyHHmmssSSS, 17
            // digits). Every file written by one call shares this timestamp.
            dateNow = dateNow.replace("/", "")
                    .replace(":", "")
                    .replace(".", "")
                    .replace(" ", "");

            BitmapRenderer renderer = new BitmapRenderer();

            if (printJobs.size() > 0) {
                int count = 0;
                List<Bitmap> receipts = new ArrayList<>();

                for (int i = 0; i < printJobs.size(); i++) {
                    PrintConfig print = printJobs.get(i);
                    Bitmap bitmap = renderer.render(print);

                    if (bitmap != null) {
                        receipts.add(bitmap);
                    }

                    // currentPage ends as the last page processed, including pages that were only
                    // collected and not yet written.
                    currentPage = print;
                    boolean lastReceipt = i == printJobs.size() - 1;

                    // Pages are collected until a cut or the last page, then saved as one image
                    if (!print.isEnabled() && !lastReceipt) {
                        continue;
                    } else {
                        bitmap = stackBitmaps(receipts);
                    }

                    if (bitmap != null) {
                        // The "-CUT" suffix depends only on the last page of the group. The final
                        // group is saved without it when its last page is not enabled.
                        String code = print.isEnabled() ? "-CUT" : "";
                        // The counter keeps the images of one call apart and in order, because
                        // they all share the same millisecond timestamp.
                        BitmapFiles.saveBitmap(context, bitmap, String.format("PRINT%s_%d%s.png", dateNow, count, code), "/printer/");
                        bitmap.recycle();
                        count++;
                    }

                    // The source pages are released after every written group, even when the
                    // combined image was null and nothing was saved.
                    for (Bitmap b : receipts) {
                        b.recycle();
                    }

                    receipts.clear();
                }
            } else if (currentPrint != null) {
                Bitmap bitmap = renderer.render(currentPrint);
                String code = currentPrint.isEnabled() ? "-CUT" : "";

                BitmapFiles.saveBitmap(context, bitmap, String.format("PRINT%s%s.png", dateNow, code), "/printer/");
                bitmap.recycle();
                currentPage = currentPrint;
            }

            LogFiles.writeLog(context, "Operations", "EndPrint");
        }
    }

    /**
     * Normalizes the code by trimming it and removing '.', '/' and '-' before comparing, so
     * "12.345/678-9" matches a stored "123456789". Stored numbers are compared as they are, so
     * they must already be in that form. Returns null for a null or empty code or when nothing
     * matches. Organizations with an empty number are skipped.
     */
    public Organization findCompanyByCode(String code) {
        if (code != null && !code.isEmpty()) {
            for (Organization c : PosSession.getInstance(context).getOrganizations()) {
                if (c.getNumber() != null && !c.getNumber().isEmpty()) {
                    boolean result = c.getNumber().equals(code.trim()
                            .replace(".", "")
                            .replace("/", "")
                            .replace("-", ""));

                    if (result) {
                        return c;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Lists sales dated within the last N minutes. N is the server's batch number, or 30 when
     * there is no server. Any failure, including a date that does not parse, ends the scan and
     * returns the sales collected so far.
     */
    public ArrayList<CancelReason> getRecentSales() {
        ArrayList<CancelReason> sales = new ArrayList<>();

        try {
            int mode = PosSession.getInstance(context).getOperationMode();
            ReceiptData server = PosSession.getInstance(context).getServer();
            int minutes = server != null ? server.getBatchNumber() : 30;

            Calendar lastCal = Calendar.getInstance();
            Date lastDate = lastCal.getTime();
            long timeMills = lastCal.getTimeInMillis();
            // With the default 30 minutes the window starts 1,800,000 ms before now. The product
            // is int arithmetic, so values above 35,791 minutes overflow.
            Date firstDate = new Date(timeMills - minutes * 60000);
            ArrayList<ContentValues> saleList = new ArrayList<>();

            int enterpriseId = PosSession.getInstance(context).getEnterpriseId();

            // NORMAL mode reads Type 0 rows and DEMO mode reads Type 2 rows, each excluding its
            // listed statuses. Any other mode leaves the list empty.
            if (mode == PosConstants.ServerMode.NORMAL.getCode()) {
                String query = String.format("WHERE %s = %d AND Type = 0 AND Status IS NOT NULL AND Status <> 9999" +
                                " AND Status <> 101 AND Status <> 151 AND Status <> 218 AND Status <> 420 AND Status <> 128 ORDER BY IdPos DESC",
                        "IdEnterprise", enterpriseId);

                saleList = database.queryRows("POS", query);
            } else if (mode == PosConstants.ServerMode.DEMO.getCode()) {
                String query = String.format("WHERE %s = %d AND Type = 2 AND Status IS NOT NULL AND Status <> 9999" +
                                " AND Status <> 9998 ORDER BY IdPos DESC",
                        "IdEnterprise", enterpriseId);

                saleList = database.queryRows("POS", query);
            }

            DateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            for (ContentValues values : saleList) {
                Date d = null;

                // Rows with a null date or the value "0" are skipped, not treated as errors.
                if (values.getAsString("Date") != null && !values.getAsString("Date").equals("0")) {
                    d = f.parse(values.getAsString("Date"));
                }

                if (d != null) {
                    // The window excludes its start and includes the current moment.
                    if (d.compareTo(firstDate) > 0 && d.compareTo(lastDate) <= 0) {
                        int id = values.getAsInteger("IdPos");
                        String code = values.getAsString("Code");
                        double total = values.getAsDouble("Total");

                        // Only the first row seen for each IdPos is kept. Rows come ordered by
                        // IdPos descending.
                        if (!containsSale(id, sales)) {
                            sales.add(new CancelReason(id, code, total));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return sales;
    }

    /**
     * Builds one entry per payment method of the current session sale. The list is empty when
     * there is no sale. Methods not found in the session's branches are dropped.
     */
    public ArrayList<PendingPayment> getPaymentSummary() {
        ArrayList<PendingPayment> list = new ArrayList<>();

        try {
            SaleDocument sale = PosSession.getInstance(context).getSale();

            if (sale != null) {
                ArrayList<PaymentMethod> payments = PosSession.getInstance(context).getBranches();

                // With one item or none, the whole sale total is assigned to the sale's own
                // payment method.
                if (sale.getItems().size() > 1) {
                    ArrayList<OrderPayment2> orderPayments = new ArrayList<>();

                    // Sum the values of payments made with the same method
                    for (OrderPayment2 payment : sale.getItems()) {
                        boolean found = false;

                        for (OrderPayment2 orderPayment : orderPayments) {
                            if (orderPayment.getPayment() == payment.getPayment()) {
                                found = true;
                                orderPayment.setValue(orderPayment.getValue() + payment.getValue());
                                break;
                            }
                        }

                        if (!found) {
                            // The first item of each method is stored itself, not a copy. The sums
                            // are therefore written into the sale's own items, and a repeated call
                            // adds onto the values already summed.
                            orderPayments.add(payment);
                        }
                    }

                    for (OrderPayment2 payment : orderPayments) {
                        for (PaymentMethod paymentMethod : payments) {
                            if (payment.getPayment() == paymentMethod.getId()) {
                                boolean isVoucher = paymentMethod.getType() == PosConstants.PaymentMethod.PX.getCode();
                                boolean isCard = (paymentMethod.getType() == PosConstants.PaymentMethod.CC.getCode())
                                        || (paymentMethod.getType() == PosConstants.PaymentMethod.CD.getCode());

                                list.add(new PendingPayment(paymentMethod.getName(), payment.getValue(), isVoucher, isCard));
                                break;
                            }
                        }
                    }
                } else {
                    for (PaymentMethod paymentMethod : payments) {
                        if (sale.getPayment() == paymentMethod.getId()) {
                            boolean isVoucher = paymentMethod.getType() == PosConstants.PaymentMethod.PX.getCode();
                            boolean isCard = (paymentMethod.getType() == PosConstants.PaymentMethod.CC.getCode()) ||
                                    (paymentMethod.getType() == PosConstants.PaymentMethod.CD.getCode());

                            list.add(new PendingPayment(paymentMethod.getName(), sale.getTotal(), isVoucher, isCard));
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return list;
    }

    public Organization getCompany() {
        return company;
    }

    public int getSequence() {
        return number;
    }

    public String getCnpj() {
        return vatValue;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Clears busy before the weight-reading thread starts, so the flag reflects only the new read.
     */
    public void startAsyncTask(double weight, String mode, EditText editText, Activity activity) {
        busy = false;
        new Thread(new ReadWeightRunnable(mode, activity, editText, weight)).start();
    }

    /**
     * Opens one register entry per item. It updates the matching stored record or creates one, and
     * writes a POSLogs row either way. It throws on duplicate ids or on a record that is already
     * open. Entries handled before that point stay written, and the OpenPos event is not run.
     */
    public boolean openCash(ArrayList<SaleItem2> cashList) throws Exception {
        if (hasDuplicateIds(cashList)) {
            throw new Exception(context.getResources().getString(R.string.ErrorOpeningCash));
        }

        DateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        ArrayList<PaymentMethod> paymentList = PosSession.getInstance(context).getBranches();

        int serverMode = PosSession.getInstance(context).getServer().getLastNumber();
        int mode = PosConstants.CloseMode.AUTO_CLOSE_BLIND.getCode();
        int mode2 = PosConstants.CloseMode.MANUAL_CLOSE_BLIND.getCode();
        int mode3 = PosConstants.CloseMode.DAILY_CLOSE_BLIND.getCode();

        // The close mode is read from the server's last number. The three blind modes hide the
        // opening values from the balance.
        boolean b = serverMode == mode || serverMode == mode2 || serverMode == mode3;
        subtotal = 0.0;
        total = 0.0;
        cash = 0.0;
        changeValue = 0.0;
        displayItems = new ArrayList<>();

        // The same balance goes into every log row written by this call. For example, items of 100
        // and 50 with known methods give a balance of 150, or 0 in a blind mode.
        double psValue = 0;

        // In blind close modes the opening values are not counted in the balance
        for (SaleItem2 si : cashList) {
            double cashValue = si.getValue();
            double show = b ? 0 : cashValue;

            for (PaymentMethod paymentMethod : paymentList) {
                if (paymentMethod.getId() == si.getPayment()) {
                    psValue += show;
                }
            }
        }

        int idUser = PosSession.getInstance(context).getDecimalPlaces();
        String email = PosSession.getInstance(context).getUserEmail();
        int idEnterprise = PosSession.getInstance(context).getEnterpriseId();
        ArrayList<CashRecord> cashs = PosSession.getInstance(context).getSerials();

        for (SaleItem2 cash : cashList) {
            boolean found = false;

            for (CashRecord cr : cashs) {
                // A stored record matches only on the same payment method, user and cash id
                // together.
                if (cr.getPayment() == cash.getPayment()
                        && cr.getIdUser() == idUser && cr.getCashId() == cash.getCashId()) {
                    if (cr.isCashStatus()) {
                        throw new Exception(context.getResources().getString(R.string.OpenedCashError));
                    }

                    found = true;
                    ArrayList<ColumnValue> vals = new ArrayList<>();

                    vals.add(new ColumnValue("Date", f.format(date)));
                    vals.add(new ColumnValue("Email", email));
                    vals.add(new ColumnValue("IdEnterprise", String.valueOf(idEnterprise)));
                    vals.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                    vals.add(new ColumnValue("Total", String.valueOf(cash.getValue())));
                    vals.add(new ColumnValue("Balance", String.valueOf(psValue)));
                    vals.add(new ColumnValue("Payment", String.valueOf(cash.getPayment())));

                    // Compares the stored and new values exactly as doubles. Any difference logs
                    // OPEN_CASH_CHANGED.
                    if (cr.getValue() != cash.getValue()) {
                        vals.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.OPEN_CASH_CHANGED.getCode())));
                    } else {
                        vals.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.OPEN_CASH.getCode())));
                    }

                    database.insertGetSequence(vals, "POSLogs", true);

                    for (PaymentMethod paymentMethod : paymentList) {
                        if (paymentMethod.getId() == cash.getPayment()) {
                            // Values are shown with the settings limit as the number of decimals.
                            // For example, limit 2 gives "%.2f", and 12.5 is shown as "12.50".
                            displayItems.add(new Payment(paymentMethod.getDescription(),
                                    String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", cr.getValue()),
                                    String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", cash.getValue())));
                            // For an existing record, subtotal and cash add the previous value
                            // while total and changeValue add the new one. For example, stored 100
                            // reopened at 120 adds 100 and 120. A new record adds its value to all
                            // four.
                            subtotal += cr.getValue();
                            total += cash.getValue();
                            this.cash += cr.getValue();
                            changeValue += cash.getValue();
                            break;
                        }
                    }

                    // The in-memory record is updated before the database row. Later checks
                    // against the session list then see it as open.
                    cr.setValue(cash.getValue());
                    cr.setIdEnterprise(idEnterprise);
                    cr.setIdUser(idUser);
                    cr.setCashStatus(true);
                    cr.setOpenDate(date);

                    ArrayList<ColumnValue> vals2 = new ArrayList<>();

                    vals2.add(new ColumnValue("Value", String.valueOf(cr.getValue())));
                    vals2.add(new ColumnValue("IdEnterprise", String.valueOf(cr.getIdEnterprise())));
                    vals2.add(new ColumnValue("IdUser", String.valueOf(cr.getIdUser())));
                    vals2.add(new ColumnValue("OpenDate", f.format(cr.getOpenDate())));
                    vals2.add(new ColumnValue("CashStatus", cr.isCashStatus() ? "1" : "0"));
                    database.updateById(cr.getIdCash(), vals2, "Cash",
                            "IdCash", true);

                    break;
                }
            }

            if (!found) {
                ArrayList<ColumnValue> vals = new ArrayList<>();

                vals.add(new ColumnValue("Date", f.format(date)));
                vals.add(new ColumnValue("Email", email));
                vals.add(new ColumnValue("Total", String.valueOf(cash.getValue())));
                vals.add(new ColumnValue("Balance", String.valueOf(psValue)));
                vals.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                vals.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.OPEN_CASH.getCode())));
                vals.add(new ColumnValue("IdEnterprise", String.valueOf(idEnterprise)));
                vals.add(new ColumnValue("Payment", String.valueOf(cash.getPayment())));
                database.insertGetSequence(vals, "POSLogs", true);

                CashRecord cr = new CashRecord();

                cr.setValue(cash.getValue());
                cr.setIdEnterprise(idEnterprise);
                cr.setIdUser(idUser);
                cr.setCashStatus(true);
                cr.setOpenDate(date);
                cr.setPayment(cash.getPayment());
                cr.setCashId(cash.getCashId());

                ArrayList<ColumnValue> vals2 = new ArrayList<>();

                vals2.add(new ColumnValue("'Value'", String.valueOf(cr.getValue())));
                vals2.add(new ColumnValue("IdEnterprise", String.valueOf(cr.getIdEnterprise())));
                vals2.add(new ColumnValue("IdUser", String.valueOf(cr.getIdUser())));
                vals2.add(new ColumnValue("OpenDate", f.format(cr.getOpenDate())));
                vals2.add(new ColumnValue("CashStatus", cr.isCashStatus() ? "1" : "0"));
                vals2.add(new ColumnValue("Payment", String.valueOf(cr.getPayment())));
                vals2.add(new ColumnValue("CashId", String.valueOf(cr.getCashId())));
                // The generated key is kept, so later updates by IdCash reach this row.
                cr.setIdCash(database.insertGetSequence(vals2, "Cash", true));

                // Registering the record in the session lets a later openCash or autoCloseCashes
                // find it.
                PosSession.getInstance(context).getSerials().add(cr);

                for (PaymentMethod paymentMethod : paymentList) {
                    if (paymentMethod.getId() == cash.getPayment()) {
                        displayItems.add(new Payment(paymentMethod.getDescription(),
                                String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", cr.getValue()),
                                String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", cash.getValue())));
                        subtotal += cash.getValue();
                        total += cash.getValue();
                        this.cash += cash.getValue();
                        changeValue += cash.getValue();
                        break;
                    }
                }
            }

            // These counters are reset once per entry. Only the final state matters after the
            // loop.
            itemCount = 0;
            attempts = 0;
            cashMovements = new ArrayList<>();

            // The message uses the value of the current entry, not the accumulated cash field.
            String message = String.format(context.getApplicationContext()
                            .getResources().getString(R.string.OpenedCash),
                    String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", cash.getValue()));
            LogFiles.logUserActivity(context, email, message, 93, 0);
        }

        runEvent("OpenPos", 0, 0);
        return true;
    }

    /**
     * Proposes the next organization code not yet used in the enterprise, based on the last row
     * returned. It returns "" when there are no rows or when nothing could be derived.
     */
    public String nextCode() {
        int idEnterprise = PosSession.getInstance(context).getEnterpriseId();
        ArrayList<String> list = null;
        String codeNext = "";

        try {
            list = new ArrayList<>();
            int num = 0;

            ArrayList<ContentValues> codes = database.queryRows("Organizations",
                    String.format("WHERE %s = %d", "IdEnterprise", idEnterprise));

            if (codes.size() > 0) {
                for (ContentValues code : codes) {
                    list.add(code.getAsString("Code"));
                }

                ContentValues last = codes.get(codes.size() - 1);

                if (last != null) {
                    String code = last.getAsString("Code");

                    if (code != null && !code.isEmpty()) {
                        int next = 0;
                        boolean isNumber = false;

                        try {
                            next = Integer.parseInt(code);
                            isNumber = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // A numeric code counts upward until free. For example, "41" gives "42",
                        // or "43" if "42" exists.
                        if (isNumber) {
                            while (true) {
                                next++;
                                codeNext = String.valueOf(next);

                                if (!list.contains(codeNext)) {
                                    break;
                                }
                            }
                        } else {
                            // Increment the last number found in the code
                            Pattern p = Pattern.compile("(\\d+)(?!.*\\d)");
                            Matcher m = p.matcher(code);

                            if (m.find()) {
                                String end = m.group(0);

                                try {
                                    num = Integer.parseInt(end);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // Trailing digits of zero, or too many digits to parse, leave num
                                // at 0, and the result stays "".
                                if (num > 0) {
                                    while (true) {
                                        num++;
                                        codeNext = code.replace(end, String.valueOf(num));

                                        if (!list.contains(codeNext)) {
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // A code without digits gets a counter appended. For example,
                                // "ABC" gives "ABC1".
                                while (true) {
                                    num++;
                                    codeNext = code + num;

                                    if (!list.contains(codeNext)) {
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // An empty or null last code restarts the numbering from "1".
                        while (true) {
                            num++;
                            codeNext = String.valueOf(num);

                            if (!list.contains(codeNext)) {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogFiles.writeCrashLog(context, "Operations", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }

        return codeNext;
    }

    /**
     * Only the two auto-close modes close registers. Every open record in the session is marked
     * closed with the current time, both in memory and in the Cash table.
     */
    public void autoCloseCashes() {
        int type = PosSession.getInstance(context).getServer().getLastNumber();
        boolean b = type == PosConstants.CloseMode.AUTO_CLOSE_VISIBLE.getCode()
                || type == PosConstants.CloseMode.AUTO_CLOSE_BLIND.getCode();

        if (b) {
            DateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            ArrayList<ColumnValue> vals = new ArrayList<>();

            if (PosSession.getInstance(context).getSerials().size() > 0) {
                for (CashRecord cashRecord : PosSession.getInstance(context).getSerials()) {
                    if (cashRecord.isCashStatus()) {
                        cashRecord.setCashStatus(false);
                        cashRecord.setCloseDate(date);

                        vals.add(new ColumnValue("CloseDate", f.format(date)));
                        vals.add(new ColumnValue("CashStatus", "0"));
                        database.updateById(cashRecord.getIdCash(), vals, "Cash",
                                "IdCash", true);
                    }
                }
            }
        }
    }

    /**
     * Queues a custom page built from the given text. This happens only when the printer is
     * available and the text is not empty. On any exception the page is not queued and the error
     * is logged.
     */
    public void addTemplatePage(String text) {
        try {
            if (isPrinterAvailable()) {
                if (text != null && !text.isEmpty()) {
                    ReceiptTemplate template = new ReceiptTemplate();
                    template.setPlaceholder("{USUARIO}", PosSession.getInstance(context).getUserEmail());
                    // The sale being processed takes precedence over the session sale.
                    SaleDocument doc = currentSale != null ? currentSale : PosSession.getInstance(context).getSale();

                    if (doc != null) {
                        // The total always uses 2 decimals, independent of the settings limit.
                        template.setPlaceholder("{VALUE}", AppUtils.formatDecimal(doc.getTotal(), 2));

                        if (doc.getName() != null && !doc.getName().isEmpty()) {
                            template.setPlaceholder("{NOME}", doc.getName());
                        }

                        if (doc.getOrganizationCode() != null && !doc.getOrganizationCode().isEmpty()) {
                            String fantasy = "";
                            String phone1 = "";
                            String phone2 = "";
                            String email = "";

                            // Organization placeholders become empty strings when no organization
                            // has the sale's code. Other placeholders are left unset when their
                            // field is empty.
                            for (Organization c : PosSession.getInstance(context).getOrganizations()) {
                                if (c.getCode().equals(doc.getOrganizationCode())) {
                                    fantasy = c.getFantasy();
                                    phone1 = c.getPhoneNumber1();
                                    phone2 = c.getCellphoneNumber();
                                    email = c.getEmail();
                                    break;
                                }
                            }

                            template.setPlaceholder("{NOME_FANTASIA}", fantasy);
                            template.setPlaceholder("{TELEFONE}", phone1);
                            template.setPlaceholder("{CELULAR}", phone2);
                            template.setPlaceholder("{EMAIL}", email);
                        }

                        if (doc.getFiscalNumber() != null && !doc.getFiscalNumber().isEmpty()) {
                            template.setPlaceholder("{NFISCAL}", doc.getFiscalNumber());
                        }

                        if (doc.getStreet() != null && !doc.getStreet().isEmpty()) {
                            template.setPlaceholder("{LOOGRADOURO}", doc.getStreet());
                        }

                        if (doc.getComplement() != null && !doc.getComplement().isEmpty()) {
                            template.setPlaceholder("{COMPLEMENTO}", doc.getComplement());
                        }

                        if (doc.getAddressNumber() != null && !doc.getAddressNumber().isEmpty()) {
                            template.setPlaceholder("{NUMERO}", doc.getAddressNumber());
                        }

                        if (doc.getDistrict() != null && !doc.getDistrict().isEmpty()) {
                            template.setPlaceholder("{BAIRRO}", doc.getDistrict());
                        }

                        if (doc.getCity() != null && !doc.getCity().isEmpty()) {
                            template.setPlaceholder("{CIDADE}", doc.getCity());
                        }

                        if (doc.getZipCode() != null && !doc.getZipCode().isEmpty()) {
                            template.setPlaceholder("{CEP}", doc.getZipCode());
                        }

                        if (doc.getState() != null && !doc.getState().isEmpty()) {
                            template.setPlaceholder("{UF}", doc.getState());
                        }
                    }

                    String content = ViewUtils.applyReplacements(text.trim(), template);
                    int server = PosSession.getInstance(context).getServer().getVat();
                    int cash = PosSession.getInstance(context).getServer().getCst();
                    int copies = PosSession.getInstance(context).getServer().getCfop();
                    int density = PosSession.getInstance(context).getServer().getRounding();

                    // A zero margin falls back to 384 and a zero density to 100. Height and width
                    // are passed through even when zero.
                    server = server == 0 ? 384 : server;
                    density = density == 0 ? 100 : density;

                    PrintConfig print = new PrintConfig();

                    print.setMargin(server);
                    print.setHeight(cash);
                    print.setWidth(copies);
                    print.setDensity(density);
                    print.setSource(DocumentType.Custom);
                    print.setText(content);

                    printJobs.add(print);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogFiles.writeCrashLog(context, "Operations", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Linear search by id, used to keep one entry per sale.
     */
    public boolean containsSale(int id, ArrayList<CancelReason> sales) {
        boolean found = false;

        for (CancelReason reason : sales) {
            if (reason.getId() == id) {
                found = true;
                break;
            }
        }

        return found;
    }
}
