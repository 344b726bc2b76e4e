package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds the current enterprise, user, cash and device state for the POS session. Several lists act
 * as caches that their loaders fill only when empty.
 */
public class PosSession {
    private static PosSession instance;
    private boolean loaded;
    private int pinpadPort;
    private boolean bankMatched;
    private Invoice enterprise;
    private byte[] certificate;
    private boolean hasOverdueCash;
    private CompanySettings baseGroupConfig;
    private ArrayList<ErrorCodeEntry> groupOrders;
    private ArrayList<TaxClassEntry> deviceList;
    private OrderExtras currentSession;
    private String userName = "demo";
    private String email = "demo@mail.com";
    private String companyName = "EMPRESA DEMO";
    private String demoCode = "demo";
    private String bankKey = "";
    private DatabaseHelper database;
    private ArrayList<TreeNode> customers;
    private ArrayList<TransactionResponse> ncmTaxes;
    private ArrayList<PaymentMethod> banks;
    private ArrayList<Terminal> displays;
    private ArrayList<TaxRuleEntry> csts;
    private ArrayList<FcpUfEntry> cbsRules;
    private ArrayList<ProductGroup> productGroups;
    private ArrayList<BankEntry> accounts2;
    private ArrayList<UserAccount> users;
    private Context context;
    private int enterpriseId;
    private int userId;
    private ArrayList<CashRecord> allocations;
    private ArrayList<Product> cstRules;
    private ArrayList<SaleItem2> pendingItems;
    private ReceiptData deviceSettings;
    private Store syncSettings;

    /**
     * Fills accounts2 with this enterprise's bank rows only while the list is empty. Call it after
     * enterpriseId is set, or the list keeps another enterprise's banks until it is cleared.
     */
    public void loadBanks() {
        if (this.accounts2.size() == 0) {
            ArrayList<ContentValues> banks = database.queryRows("Banks",
                    String.format("WHERE %s = %d", "IdEnterprise", this.enterpriseId));
            for (ContentValues value : banks) {
                BankEntry bank = new BankEntry(
                    value.getAsInteger("IdBank"),
                    value.getAsString("Code"),
                    value.getAsString("Description"),
                    value.getAsInteger("IdEnterprise"),
                    value.getAsString("BankCode"),
                    value.getAsString("Office"),
                    value.getAsString("Account"),
                    value.getAsInteger("PaymentLimit"),
                    value.getAsString("Notes"),
                    value.getAsString("Certificate"),
                    value.getAsByteArray("CertificateFile"),
                    value.getAsString("CertificateKey"),
                    value.getAsByteArray("CertificateKeyFile"),
                    value.getAsInteger("Type"));
                this.accounts2.add(bank);
            }
        }
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Invoice getEnterprise() {
        return this.enterprise;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getEnterpriseId() {
        return this.enterpriseId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * "EMPRESA DEMO" until loadEnterprise finds a row.
     */
    public String getEnterpriseName() {
        return this.companyName;
    }

    /**
     * Rebuilds pendingItems and the pin pad port from the enterprise's cash records, closing or
     * flagging open cashes according to the configured close mode. deviceSettings, banks,
     * accounts2 and allocations must be non-null.
     */
    public void refreshCashSessions() {
        try {
            // Variaveis auxiliares.
            this.pinpadPort = 0;
            this.bankMatched = false;

            // Carregar informacoes.
            if (this.allocations.size() == 0) {
                // Cash rows are read only while allocations is empty. Later calls reuse the
                // in-memory records, including the changes made below.
                ArrayList<ContentValues> cashes = this.database.queryRows("Cash",
                        String.format("WHERE %s = %d", "IdEnterprise", this.enterpriseId));
                if (cashes != null && cashes.size() > 0) {
                    for (ContentValues value : cashes) {
                        // SimpleDateFormat keeps mutable parse state, so a fresh local instance is
                        // used rather than a shared one.
                        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                        // A null or "0" OpenDate or CloseDate becomes a null Date. Any other text
                        // must match dd/MM/yyyy HH:mm:ss, or parsing throws.
                        CashRecord cash = new CashRecord(
                            value.getAsInteger("IdCash"),
                            value.getAsDouble("Value"),
                            value.getAsInteger("CashStatus") == 1,
                            value.getAsInteger("IdUser"),
                            value.getAsInteger("IdEnterprise"),
                            value.getAsString("OpenDate") != null ?
                                    (value.getAsString("OpenDate").equals("0") ? null : df.parse(value.getAsString("OpenDate"))) : null,
                            value.getAsString("CloseDate") != null ?
                                    (value.getAsString("CloseDate").equals("0") ? null : df.parse(value.getAsString("CloseDate"))) : null,
                            value.getAsInteger("Payment"),
                            value.getAsInteger("CashId"));

                        this.allocations.add(cash);
                    }
                }
            }

            // Pending items are rebuilt from scratch on each call.
            this.pendingItems = new ArrayList<SaleItem2>();

            // Recuperar configuracoes.
            int closeCashMode = this.deviceSettings.getCashType();
            // Blind modes report a zero total instead of the stored cash value.
            boolean closeOpenCashesBlind = (closeCashMode == PosConstants.CloseMode.AUTO_CLOSE_BLIND.getCode() ||
                    closeCashMode == PosConstants.CloseMode.MANUAL_CLOSE_BLIND.getCode() ||
                    closeCashMode == PosConstants.CloseMode.DAILY_CLOSE_BLIND.getCode());
            // Both auto-close modes close every open cash during this call.
            boolean closeOpenCashesVisible = (closeCashMode == PosConstants.CloseMode.AUTO_CLOSE_VISIBLE.getCode() ||
                    closeCashMode == PosConstants.CloseMode.AUTO_CLOSE_BLIND.getCode());
            // DAILY_CLOSE_BLIND checks for overdue cashes on every call, but DAILY_CLOSE_VISIBLE
            // only does so once loaded is true.
            boolean mustCloseYesterday = (this.loaded && closeCashMode == PosConstants.CloseMode.DAILY_CLOSE_VISIBLE.getCode()) ||
                    (closeCashMode == PosConstants.CloseMode.DAILY_CLOSE_BLIND.getCode());

            // Fechar caixas em aberto.
            Date now = new Date(System.currentTimeMillis());
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            // This pass closes open records of any enterprise or user held in allocations, not
            // only the current ones.
            if (closeOpenCashesVisible) {
                for (CashRecord cash : this.allocations) {
                    // Compared with the same now used for CloseDate, so a record whose open date
                    // is not before now stays open in this pass.
                    if (cash.isOpen() && cash.getOpenDate().compareTo(now) < 0) {
                        cash.setOpen(false);
                        cash.setCloseDate(now);

                        ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();
                        // isOpen() was just set false, so CashStatus is always written as "0".
                        values.add(new ColumnValue("CashStatus", cash.isOpen() ? "1" : "0"));
                        values.add(new ColumnValue("CloseDate", df.format(cash.getCloseDate())));
                        this.database.updateById(cash.getIdCash(), values, "Cash", "IdCash", true);
                    }
                }
            }

            // Montar contas de caixa.
            this.cstRules = new ArrayList<Product>();
            // cstRules is rebuilt from each payment method's cash accounts. Its size drives the
            // single-account and default-cash steps below.
            for (PaymentMethod method : this.banks) {
                this.addCashAccounts(method.getId(), this.cstRules);
            }
            // b records whether any cash account exists. When it is false, the default-cash step
            // at the end reopens or creates a record.
            boolean b = this.cstRules.size() > 0;
            int a = 0;
            // a is set only when exactly one cash account exists. With none or several it stays 0
            // unless the XML bank code below matches.
            if (this.cstRules.size() == 1)
            {
                a = this.cstRules.get(0).getIdBank();
                this.pinpadPort = a;
            }
            else
            {
                a = 0;
            }

            // Armazenado no XML.
            String result = XmlValueReader.selectValue(this.context, "XML/BANKCODE", this.bankKey);
            // A non-blank configured bank code overrides a and pinpadPort. It uses the first
            // CASH-type account whose code matches the trimmed value exactly, and bankMatched
            // marks that the override happened.
            if (result != null && !result.isEmpty()) {
                result = result.trim();

                if (!result.isEmpty()) {
                    for (int i = 0; i < this.accounts2.size(); i++) {
                        BankEntry account = this.accounts2.get(i);
                        if (account.getCode().equals(result) && account.getType() == PosConstants.CashType.CASH.getCode()) {
                            this.pinpadPort = account.getIdBank();
                            a = account.getIdBank();
                            this.bankMatched = true;
                            break;
                        }
                    }
                }
            }
            boolean d = a != 0;
            int c = d ? a : 0;

            // Montar caixas em memoria.
            for (PaymentMethod method : this.banks) {
                for (int bankId : this.getBankIds(method.getId())) {
                    for (CashRecord cash : this.allocations) {
                        if (cash.getIdEnterprise() == this.enterpriseId && cash.getPayment() == method.getId() && cash.getIdUser() == this.userId && cash.getCashId() == bankId) {
                            // When there is no single account and no XML match, the first matching
                            // record's CashId becomes the selected cash id. The iteration order of
                            // banks, getBankIds and allocations therefore decides which one it is.
                            if (c == 0) {
                                c = cash.getCashId();
                                d = true;
                            }

                            double total;
                            if (closeOpenCashesBlind) {
                                total = 0.0d;
                            } else {
                                total = cash.getValue();
                            }

                            if (cash.isOpen()) {
                                // The earlier pass already closed every open record whose open
                                // date is before now. So this close and its POSLogs entry only
                                // reach open records whose open date is not before now.
                                if (closeOpenCashesVisible) {
                                    cash.setOpen(false);
                                    cash.setCloseDate(now);

                                    ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();
                                    values.add(new ColumnValue("CashStatus", cash.isOpen() ? "1" : "0"));
                                    values.add(new ColumnValue("CloseDate", df.format(cash.getCloseDate())));
                                    this.database.updateById(cash.getIdCash(), values, "Cash", "IdCash", true);

                                    ArrayList<ColumnValue> values2 = new ArrayList<ColumnValue>();
                                    values2.add(new ColumnValue("Date", cash.getCloseDate() != null ? df.format(cash.getCloseDate()) : df.format(now)));
                                    values2.add(new ColumnValue("Email", this.userName));
                                    values2.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                                    values2.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                                    values2.add(new ColumnValue("Total", String.valueOf(total)));
                                    values2.add(new ColumnValue("Balance", "0"));
                                    values2.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.CLOSE_CASH.getCode())));
                                    values2.add(new ColumnValue("Payment", String.valueOf(cash.getPayment())));
                                    this.database.insertGetSequence(values2, "POSLogs", true);
                                }

                                if (mustCloseYesterday) {
                                    // Integer division counts whole 24-hour spans, not calendar
                                    // days. A cash opened at 23:00 and checked at 08:00 the next
                                    // day gives 32400000 ms, so 0 days, and is not overdue.
                                    // hasOverdueCash is only ever set true here and never cleared.
                                    int diffDays = (int)((now.getTime() - cash.getOpenDate().getTime()) / 86400000L);
                                    if (diffDays >= 1) {
                                        this.hasOverdueCash = true;
                                    }
                                }
                            }

                            // Only records for the one selected cash id c become pending items.
                            // Matches for other bank ids are still checked and closed, but they
                            // are not listed.
                            if (d && c == bankId) {
                                this.pendingItems.add(new SaleItem2(bankId, method.getId(), total));
                            }
                        }
                    }
                }
            }

            // d is still false only when no record matched above. This falls back to the first
            // bank id from getBankIds, with a zero total for every method that lists it.
            if (d == false && pendingItems.size() == 0) {
                for (PaymentMethod method : this.banks) {
                    for (int bankId : this.getBankIds(method.getId())) {
                        if (c == 0) {
                            c = bankId;
                            d = true;
                        }

                        if (d && c == bankId) {
                            this.pendingItems.add(new SaleItem2(bankId, method.getId(), 0));
                        }
                    }
                }
            }

            // Vinculo entre contas bancarias e caixas.
            if (a != 0) {
                // Active methods of this enterprise that point at bank a are linked first.
                ArrayList<PaymentMethod> methods = new ArrayList<PaymentMethod>();

                for (PaymentMethod method : this.banks) {
                    if (method.getIdBank() == a && method.getIdEnterprise() == this.enterpriseId && method.isActive()) {
                        methods.add(method);
                    }
                }

                // Only the first CASH-type account with id a is used. The break ends the search
                // after it, even if no method was added.
                for (BankEntry account : this.accounts2) {
                    if (account.getIdBank() == a && account.getIdEnterprise() == this.enterpriseId && account.getType() == PosConstants.CashType.CASH.getCode()) {
                        for (PaymentMethod method2 : this.banks) {
                            if (method2.getIdEnterprise() == this.enterpriseId && method2.getBankCode() != null && !method2.getBankCode().isEmpty() && method2.isActive()) {
                                String cashXml = XmlValueReader.selectValue(this.context, "XML/BANKCODE", method2.getBankCode());
                                if (!cashXml.isEmpty()) {
                                    // The XML value for a method's bank code is a comma-separated
                                    // list of account codes, trimmed, with blank entries skipped.
                                    // For example, " 01, 02" links the method to accounts "01" and
                                    // "02".
                                    String[] split = cashXml.split(",");
                                    if (split.length > 0) {
                                        for (String bankCode : split) {
                                            bankCode = bankCode.trim();
                                            if (!bankCode.isEmpty() && bankCode.equals(account.getCode())) {
                                                boolean found = false;
                                                // A method already taken in by its bank id is not
                                                // added twice.
                                                for (PaymentMethod method3 : methods) {
                                                    if (method3.getId() == method2.getId()) {
                                                        found = true;
                                                        break;
                                                    }
                                                }

                                                if (!found) {
                                                    methods.add(method2);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                }

                for (PaymentMethod method3 : methods) {
                    boolean exists = false;
                    // Adds a zero-total pending item for each linked method not already paired
                    // with bank a.
                    for (SaleItem2 item : this.pendingItems) {
                        if (item.getIdBank() == a && item.getIdPayment() == method3.getId()) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        this.pendingItems.add(new SaleItem2(a, method3.getId(), 0));
                    }
                }
            }

            // Without a fixed account, the pin pad port follows the cash id chosen while building
            // pending items.
            if (a == 0 && this.pendingItems.size() > 0) {
                this.pinpadPort = c;
            }

            // Abrir caixa padrao.
            if (b == false) {
                // With no cash accounts, every record of this enterprise and user is reopened,
                // reset to a zero value with payment and CashId 0, and written back.
                boolean hasCash = false;
                for (CashRecord cash : this.allocations) {
                    if (cash.getIdEnterprise() == this.enterpriseId && cash.getIdUser() == this.userId) {
                        hasCash = true;

                        cash.setOpen(true);
                        cash.setValue(0.0d);
                        cash.setOpenDate(now);
                        cash.setIdEnterprise(this.enterpriseId);
                        cash.setIdUser(this.userId);
                        cash.setPayment(0);
                        cash.setCashId(0);

                        ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();
                        values.add(new ColumnValue("CashStatus", cash.isOpen() ? "1" : "0"));
                        values.add(new ColumnValue("Value", "0"));
                        values.add(new ColumnValue("OpenDate", df.format(cash.getOpenDate())));
                        values.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                        values.add(new ColumnValue("IdUser", String.valueOf(this.userId)));
                        values.add(new ColumnValue("Payment", "0"));
                        values.add(new ColumnValue("CashId", "0"));
                        this.database.updateById(cash.getIdCash(), values, "Cash", "IdCash", true);
                    }
                }

                // This new record lives only in allocations; nothing in this method inserts it
                // into the Cash table.
                if (!hasCash) {
                    CashRecord cash = new CashRecord();
                    cash.setOpen(true);
                    cash.setValue(0.0d);
                    cash.setOpenDate(now);
                    cash.setIdEnterprise(this.enterpriseId);
                    cash.setIdUser(this.userId);
                    cash.setPayment(0);
                    cash.setCashId(0);
                    this.allocations.add(cash);
                }
            }
        } catch (Exception ex) {
            // Any exception stops the refresh midway, including a ParseException while loading
            // rows. pendingItems may then be empty, and some records may already be closed in the
            // database.
            ex.printStackTrace();
        }
    }

    /**
     * Applies a new base group code to the in-memory settings, the Settings table, shared
     * preferences and config.xml, in that order. A null or empty code is only logged.
     */
    public void updateBaseGroup(String productGroup) {
        try {
            LogFiles.writeLog(this.context, "Initializations", String.format("Updating base group: %s.", productGroup));

            if (productGroup != null && !productGroup.isEmpty()) {
                this.deviceSettings.setProductWindowBaseGroupCode(productGroup);

                // Atualizar a informacao no banco de dados local.
                ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();
                values.add(new ColumnValue("ProductWindowBaseGroupCode", productGroup));
                // There is no row filter, so every Settings row gets the code.
                this.database.updateRows(values, "Settings", false);

                // Atualizar o grupo base no SharedPreferences.
                try {
                    // Each store is updated in its own try, so a failure in one does not stop the
                    // next.
                    LogFiles.writeLog(this.context, "Initializations", String.format("Updating base group: %s in shared preferences.", productGroup));
                    SharedPreferences preferences = this.context.getSharedPreferences("app.config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("BaseGroupCode", productGroup);
                    // apply() writes to disk asynchronously, but reads through the preferences
                    // object see the value at once.
                    editor.apply();

                    // baseGroupConfig is updated only after the preferences edit, so an exception
                    // there leaves it at the old code.
                    this.baseGroupConfig.setBaseGroupCode(productGroup);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Atualizar o grupo base em config.xml.
                try {
                    File xml = new File(this.context.getFilesDir() + File.separator + "config.xml");
                    if (!xml.exists()) {
                        // With no config.xml the method stops here, and the database and
                        // preferences updates above are kept.
                        return;
                    }

                    FileInputStream inputStream = new FileInputStream(xml);
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        // Lines are rejoined with CRLF whatever their original endings, so the
                        // rewritten file always uses CRLF and ends with one.
                        sb.append("\r\n");
                    }
                    br.close();
                    inputStream.close();

                    String content = this.updateBaseGroupInXml(sb.toString(), productGroup);

                    // Opening this stream truncates the file, so the new content is fully built
                    // before this point.
                    FileOutputStream outputStream = new FileOutputStream(xml);
                    OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream);
                    outputWriter.append(content);
                    outputWriter.close();
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Holds the enterprise "Number" column once loadEnterprise finds a row, and "demo" until then.
     */
    public String getEnterpriseNumber() {
        return this.demoCode;
    }

    /**
     * Loads the first row of Enterprises, with no filter, together with its applied taxes. With no
     * rows the enterprise stays null, and the name and number keep their demo defaults.
     */
    public void loadEnterprise() {
        // Montar objeto.
        ArrayList<ContentValues> enterprises = database.queryRows("Enterprises", "");
        if (enterprises.size() > 0) {
            ContentValues enterpriseValue = enterprises.get(0);
            if (enterpriseValue != null) {
                int enterpriseId = enterpriseValue.getAsInteger("IdEnterprise");

                // Carregar impostos aplicados nas transacoes da empresa.
                ArrayList<InvoiceItem> transactionTaxes = new ArrayList<InvoiceItem>();
                // Taxes are read before the Invoice is built because its constructor takes the
                // finished list.
                ArrayList<ContentValues> taxes = database.queryRows("EnterpriseTributesApplied",
                        String.format("WHERE %s = %d", "IdEnterprise", enterpriseId));
                for (ContentValues value : taxes) {
                    int tax = value.getAsInteger("Tax");
                    int transaction = value.getAsInteger("Transaction");
                    boolean recoverable = value.getAsInteger("Recoverable") == 1;
                    double valuePercent = value.getAsDouble("Value");

                    transactionTaxes.add(new InvoiceItem(
                            value.getAsInteger("IdEnterpriseTributeApplied"),
                            transaction,
                            tax,
                            recoverable,
                            valuePercent,
                            enterpriseId));
                }

                // Montar objeto.
                this.enterprise = new Invoice(
                        enterpriseId,
                        enterpriseValue.getAsString("Name"),
                        enterpriseValue.getAsString("Fantasy"),
                        enterpriseValue.getAsInteger("RegistrationType"),
                        enterpriseValue.getAsString("Number"),
                        enterpriseValue.getAsString("MunicipalRegistration"),
                        enterpriseValue.getAsString("StateRegistration"),
                        enterpriseValue.getAsString("TaxRegistration"),
                        enterpriseValue.getAsString("ActivityRegistration"),
                        enterpriseValue.getAsString("Address"),
                        enterpriseValue.getAsString("Neighborhood"),
                        enterpriseValue.getAsString("ZipCode"),
                        enterpriseValue.getAsString("City"),
                        enterpriseValue.getAsString("State"),
                        enterpriseValue.getAsString("DoorNumber"),
                        enterpriseValue.getAsString("Complement"),
                        enterpriseValue.getAsInteger("CityCode"),
                        enterpriseValue.getAsString("PhoneNumber1"),
                        enterpriseValue.getAsString("PhoneNumber2"),
                        enterpriseValue.getAsString("CellphoneNumber"),
                        enterpriseValue.getAsString("Email"),
                        enterpriseValue.getAsString("Website"),
                        enterpriseValue.getAsString("Notes"),
                        enterpriseValue.getAsByteArray("Image"),
                        enterpriseValue.getAsInteger("QuantityDecimalPlaces"),
                        enterpriseValue.getAsInteger("ValuesDecimalPlaces"),
                        enterpriseValue.getAsInteger("TributeRegime"),
                        enterpriseValue.getAsInteger("SaleTributePriority1"),
                        enterpriseValue.getAsString("Certificate"),
                        enterpriseValue.getAsString("CertificatePassword"),
                        enterpriseValue.getAsInteger("RemoveStock"),
                        enterpriseValue.getAsInteger("NoStockAction"),
                        enterpriseValue.getAsString("Token"),
                        enterpriseValue.getAsInteger("IdCSC"),
                        enterpriseValue.getAsString("CSC"),
                        enterpriseValue.getAsInteger("TributeRegime2"),
                        enterpriseValue.getAsByteArray("CertificateFile"),
                        enterpriseValue.getAsInteger("PosSeries"),
                        enterpriseValue.getAsString("PosCode"),
                        enterpriseValue.getAsInteger("CertificateType"),
                        enterpriseValue.getAsString("CertificateMACAddress"),
                        enterpriseValue.getAsString("CertificateUserPassword"),
                        enterpriseValue.getAsString("CertificateUser"),
                        enterpriseValue.getAsInteger("ProductBarcode"),
                        enterpriseValue.getAsInteger("ProductBarcodeScale"),
                        enterpriseValue.getAsString("SellerId"),
                        enterpriseValue.getAsString("PosDemoCode"),
                        enterpriseValue.getAsString("Latitude"),
                        enterpriseValue.getAsString("Longitude"),
                        transactionTaxes);

                // Atribuir informacoes em variaveis auxiliares.
                this.enterpriseId = enterpriseId;
                // The field enterpriseId is assigned only after the object is built; the tax query
                // above uses the local value.
                this.companyName = enterpriseValue.getAsString("Name");
                // getEnterpriseNumber() returns this "Number" column.
                this.demoCode = enterpriseValue.getAsString("Number");
                this.certificate = enterpriseValue.getAsByteArray("CertificateFile");
            }
        }
    }

    public ArrayList<ErrorCodeEntry> getErrorCodes() {
        return this.groupOrders;
    }

    /**
     * Upserts the row for this device, keyed by MAC address and enterprise, in one of six device
     * tables, then reloads devices. An unknown table name writes nothing but still reloads.
     */
    public OrderExtras saveDevice(ArrayList<ColumnValue> values, String deviceTable) {
        String MACAddress = this.getMacAddress();
        switch (deviceTable) {
            case "Printers":
                ArrayList<ContentValues> printers = this.database.queryRows(
                        deviceTable,
                        String.format("WHERE %s = '%s' AND %s = %d",
                                "MACAddress", MACAddress,
                                "IdEnterprise", this.enterpriseId));
                if (printers.size() > 0) {
                    // When several rows match, only the first is updated.
                    this.database.updateById(
                            printers.get(0).getAsInteger("IdPrinter"),
                            values,
                            deviceTable,
                            "IdPrinter",
                            false);
                }
                else {
                    // On insert, the caller's values list is extended with the MAC address and
                    // enterprise id, so the caller sees those extra entries afterwards.
                    values.add(new ColumnValue("MACAddress", MACAddress));
                    values.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                    this.database.insertGetSequence(values, deviceTable, false);
                }

                break;

            case "PinPads":
                ArrayList<ContentValues> pinPads = this.database.queryRows(
                        deviceTable,
                        String.format("WHERE %s = '%s' AND %s = %d",
                                "MACAddress", MACAddress,
                                "IdEnterprise", this.enterpriseId));
                if (pinPads.size() > 0) {
                    this.database.updateById(
                            pinPads.get(0).getAsInteger("IdPinPad"),
                            values,
                            deviceTable,
                            "IdPinPad",
                            false);
                }
                else {
                    values.add(new ColumnValue("MACAddress", MACAddress));
                    values.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                    this.database.insertGetSequence(values, deviceTable, false);
                }

                break;

            case "ScaleDevices":
                ArrayList<ContentValues> scales = this.database.queryRows(
                        deviceTable,
                        String.format("WHERE %s = '%s' AND %s = %d",
                                "MACAddress", MACAddress,
                                "IdEnterprise", this.enterpriseId));
                if (scales.size() > 0) {
                    this.database.updateById(
                            scales.get(0).getAsInteger("IdScaleDevice"),
                            values,
                            deviceTable,
                            "IdScaleDevice",
                            false);
                }
                else {
                    values.add(new ColumnValue("MACAddress", MACAddress));
                    values.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                    this.database.insertGetSequence(values, deviceTable, false);
                }

                break;

            case "ScreenDevices":
                ArrayList<ContentValues> screens = this.database.queryRows(
                        deviceTable,
                        String.format("WHERE %s = '%s' AND %s = %d",
                                "MACAddress", MACAddress,
                                "IdEnterprise", this.enterpriseId));
                if (screens.size() > 0) {
                    this.database.updateById(
                            screens.get(0).getAsInteger("IdScreenDevice"),
                            values,
                            deviceTable,
                            "IdScreenDevice",
                            false);
                }
                else {
                    values.add(new ColumnValue("MACAddress", MACAddress));
                    values.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                    this.database.insertGetSequence(values, deviceTable, false);
                }

                break;

            case "RFIDDevices":
                ArrayList<ContentValues> rfids = this.database.queryRows(
                        deviceTable,
                        String.format("WHERE %s = '%s' AND %s = %d",
                                "MACAddress", MACAddress,
                                "IdEnterprise", this.enterpriseId));
                if (rfids.size() > 0) {
                    this.database.updateById(
                            rfids.get(0).getAsInteger("IdRFIDDevice"),
                            values,
                            deviceTable,
                            "IdRFIDDevice",
                            false);
                }
                else {
                    values.add(new ColumnValue("MACAddress", MACAddress));
                    values.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                    this.database.insertGetSequence(values, deviceTable, false);
                }

                break;

            case "ProductsPrinters":
                ArrayList<ContentValues> productsPrinters = this.database.queryRows(
                        deviceTable,
                        String.format("WHERE %s = '%s' AND %s = %d",
                                "MACAddress", MACAddress,
                                "IdEnterprise", this.enterpriseId));
                if (productsPrinters.size() > 0) {
                    this.database.updateById(
                            productsPrinters.get(0).getAsInteger("IdProductsPrinter"),
                            values,
                            deviceTable,
                            "IdProductsPrinter",
                            false);
                }
                else {
                    values.add(new ColumnValue("MACAddress", MACAddress));
                    values.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                    this.database.insertGetSequence(values, deviceTable, false);
                }

                break;
        }
        this.loadDevices();

        // Returns currentSession as it stands after loadDevices().
        return this.currentSession;
    }

    public ArrayList<FcpUfEntry> getPaymentMethods() {
        return this.cbsRules;
    }

    /**
     * Sets the image on the first entry with this product id; with no match nothing changes.
     */
    public void setProductImage(int product, byte[] image) {
        for (TransactionResponse productTransaction : this.ncmTaxes) {
            if (productTransaction.getIdProduct() == product) {
                productTransaction.setImage(image);
                break;
            }
        }
    }

    public ArrayList<TreeNode> getRegisters() {
        return this.customers;
    }

    /**
     * key is used as a column name. SyncSettings is treated as a single-row table: any existing
     * row means update, otherwise a first row is inserted.
     */
    public Store saveSyncSettings(String key, String value) {
        ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();
        values.add(new ColumnValue(key, value));
        if (this.database.queryRows("SyncSettings", "").size() > 0) {
            // There is no filter, so every existing row gets the value.
            this.database.updateRows(values, "SyncSettings", false);
        }
        else {
            values.add(new ColumnValue("MACAddress", this.getMacAddress()));
            // Build.MODEL falls back to an empty string.
            values.add(new ColumnValue("DeviceName", Build.MODEL != null ? Build.MODEL : ""));
            this.database.insertGetSequence(values, "SyncSettings", false);
        }

        // Reloads so that the returned syncSettings reflects the write.
        this.loadSyncSettings();

        return this.syncSettings;
    }
}
