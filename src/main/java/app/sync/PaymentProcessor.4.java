package app.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.printing.PrintConfig;
import br.com.torvelio.pdvdroid.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PaymentProcessor {

    private static PaymentProcessor instance;
    boolean paymentFinished;
    private int itemCount;
    private int receiptCode;
    private Organization company;
    private int receiptId;
    private String currencySymbol;
    private String errorMessage;
    private boolean busy;
    private SaleDocument currentSale;
    private int errorCode;
    private boolean enabled = true;
    private double amountPaid = 0;
    private double amountDue = 0;
    private double cashExpected = 0;
    private double change = 0;
    private ArrayList<PaymentEntry> entries = new ArrayList<>();
    private boolean printEnabled = true;

    private PrintConfig currentPrint = null;
    private List<PrintConfig> printJobs = null;
    private PrintConfig currentPage = null;

    private ArrayList<NamedValue> pendingItems = new ArrayList<>();
    private Date startTime = new Date(System.currentTimeMillis());
    private String justification = "";
    private double amountChanged = 0;
    private int cashDepth = 0;
    private DatabaseHelper database;
    Context context;
    private ArrayList<SaleItem> cashMovements;

    /**
     * Returns true when any id appears more than once. An empty list returns false.
     */
    private boolean hasDuplicateIds(ArrayList<SaleItem2> items) {
        ArrayList<Integer> ids = new ArrayList<>();

        for (SaleItem2 p : items) {
            ids.add(p.getId());
        }

        // Cria um conjunto para armazenar IDs únicos
        ArrayList<Integer> uniqueIds = new ArrayList<>();

        // Percorre a lista para identificar duplicados
        for (Integer id : ids) {
            if (!uniqueIds.contains(id)) {
                uniqueIds.add(id);
            }
        }

        // Se o tamanho do conjunto de IDs únicos for menor que o da lista original,
        // há duplicados

        return ids.size() != uniqueIds.size();
    }

    /**
     * Returns true only when the session is loaded, the device config has a note and is enabled,
     * the connection type is LOCAL, and the matching bank entry has a Stone or PagBank code. Any
     * other connection type never finds codes.
     */
    private boolean hasTefCodes() {

        if (PosSession.getInstance(context).isLoaded()) {
            ArrayList<BankEntry> banks = PosSession.getInstance(context).getTerminals3();
            OrderExtras config = PosSession.getInstance(context).getDeviceConfig();
            if (config != null && config.getNote() != null && !config.getNote().isEmpty()) {

                if (!config.isEnabled()) {
                    return false;
                }
                String tefStoneCode = "";
                String tefPageBankCode = "";

                int idFranchise = config.getDepth();

                int idPayment = config.getCount();

                // get stone code

                if (idPayment == PosConstants.ConnectionType.LOCAL.getCode()) {

                    for (BankEntry franchise : banks) {
                        if (franchise.getId() == idFranchise) {
                            tefStoneCode = XmlSettings.selectValue(context, "XML/TEFSTONECODE", franchise.getSettings());
                            tefPageBankCode = XmlSettings.selectValue(context, "XML/TEFPAGBANKCODE", franchise.getSettings());
                            break;
                        }
                    }
                }

                if (tefStoneCode.isEmpty() && tefPageBankCode.isEmpty()) {
                    return false;
                }

                else {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs a card payment through the configured TEF terminal. It returns false when the session
     * is not loaded, the device config has no note or is disabled, no TEF code is found, or the
     * response is empty. It throws with the response's code when the response contains "ERROR". It
     * returns true only after a Transactions row has been inserted.
     */
    private boolean processTefPayment(int idPayment, double amount) throws Exception {

        if (PosSession.getInstance(context).isLoaded()) {
            OrderExtras config = PosSession.getInstance(context).getDeviceConfig();
            if (config != null && config.getNote() != null && !config.getNote().isEmpty()) {

                if (!config.isEnabled()) {
                    return false;
                }
                String companyCd = config.getKeyName();
                String deviceCd = config.getNote();
                String fiscalLabel = "";
                String tefStoneCode = "";
                String tefPageBankCode = "";

                int idFranchise = config.getDepth();

                // This is the connection type from the device config, not the idPayment argument.
                // The argument is what gets linked to the sale at the end.
                int idPayment2 = config.getCount();


                String pinPadName = config.getHint();

                // get stone code

                if (idPayment2 == PosConstants.ConnectionType.LOCAL.getCode()) {

                    for (BankEntry franchise : PosSession.getInstance(context).getTerminals3()) {
                        if (franchise.getId() == idFranchise) {
                            tefStoneCode = XmlSettings.selectValue(context, "XML/TEFSTONECODE", franchise.getSettings());
                            fiscalLabel = franchise.getLabel();
                            tefPageBankCode = XmlSettings.selectValue(context, "XML/TEFPAGBANKCODE", franchise.getSettings());
                            break;
                        }
                    }
                }

                if (tefStoneCode.isEmpty() && tefPageBankCode.isEmpty()) {
                    return false;
                }

                ArrayList<TransactionInfo> tefTransactions = new ArrayList<>();

                SaleDocument sale = PosSession.getInstance(context).getSale();


                if (sale != null && sale.getReferences() != null) {
                  tefTransactions = sale.getReferences();
                }

                String command = "";
                String commandTmp = "";
                String num = "0000000000";
                String tefNum = "000000";
                // Only one of the two codes is needed. The PagBank code stands in when the Stone
                // code is empty, and the result is the default for the Code column below.
                if (tefStoneCode.isEmpty()) {
                    tefStoneCode = tefPageBankCode;
                }

                LogFiles.writeLog(context, "CheckPixPinPadTransaction", "Bank OK");
                // The default request is "509|<terminal label>|<connection type>". A pending
                // command stored by TefManager for this device and label replaces it.
                command = String.format("%s|%s|%s", "509", fiscalLabel, idPayment2);

                commandTmp = TefManager.getInstance(context).getPendingCommand(deviceCd, fiscalLabel);

                if (commandTmp != null) {
                    command = commandTmp;
                }

                ServiceClient cliente = new ServiceClient(context, companyCd, command, 60000);

                cliente.execute();
                String resposta = cliente.getResponse();
                if (resposta == null) {
                 resposta = "";
                }
                // The response is copied out before closing, and null is treated as empty. An
                // empty response falls through and returns false without saving status or a
                // transaction.
                cliente.close();

                if (!resposta.isEmpty()) {
                    // The match is case-insensitive, so "error" or "Error" anywhere in the
                    // response is also a failure.
                    if (resposta.toUpperCase().contains("ERROR")) {
                        // The TEF operation is finished before the error is reported, so the
                        // terminal state is closed on both the success and failure paths.
                        finishTefOperation(idPayment2);

                        String[] data = resposta.split("\\|");
                        // On failure the second pipe-separated field is the error code. It is used
                        // for the message lookup, the saved error and the exception text.
                        String error = ErrorMessages.getMessage(context, data[1], 5);
                        if (error != null) {
                            if (!error.isEmpty()) {
                                // Posting to the main looper shows the alert on the UI thread
                                // whichever thread runs this method.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        ViewUtils.showAlert(context, String.format("%s", error), 7);
                                    }
                                });
                            }
                        }

                        TefManager.getInstance(context).saveError(2, companyCd, deviceCd, data[1]);

                        throw new Exception(data[1]);
                    } else {
                        // Success status is saved before the response is parsed into a
                        // transaction.
                        TefManager.getInstance(context).saveStatus(1, companyCd, deviceCd);

                        String[] data = resposta.split("\\|");

                        // Positions 0 to 5 are read in every success response. Positions 6 to 9
                        // may be absent, and each falls back to a placeholder when missing or
                        // empty.
                        if (data.length > 0) {


                            // Every stored Date uses this pattern, whether it comes from the
                            // response or from the current time.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                            Date transactionDate = new Date(System.currentTimeMillis());



                            CardTransaction card = new CardTransaction();
                            if (!data[0].isEmpty()) {
                                card.setItk(data[0]);
                            }
                            else {
                                card.setItk(num);
                            }

                            if (!data[1].isEmpty()) {
                                card.setAtk(data[1]);
                            }
                            else {
                                card.setAtk(num);
                            }

                            if (!data[2].isEmpty()) {
                                card.setCardBrand(data[2]);
                            }
                            else {
                                card.setCardBrand(num);
                            }

                            if (!data[3].isEmpty()) {
                                card.setCertAuth(data[3]);
                            }
                            else {
                                // The authorization placeholder is 14 zeros, unlike the 10-zero
                                // default used for the other text fields.
                                card.setCertAuth("00000000000000");
                            }

                            if (!data[4].isEmpty()) {
                                card.setCardNumber(data[4]);
                            }
                            else {
                                card.setCardNumber(num);
                            }



                            if (!data[5].isEmpty()) {
                                try {
                                    // The response date arrives as yyyy-MM-dd and is stored as
                                    // dd/MM/yyyy HH:mm:ss. A date-only value therefore gets
                                    // 00:00:00. If it cannot be parsed, the current time is used
                                    // instead.
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                    Date date = simpleDateFormat.parse(data[5]);

                                    card.setDate(dateFormat.format(date));

                                }
                                catch (Exception ex) {

                                    card.setDate(dateFormat.format(transactionDate));

                                }
                            }
                            else {
                                card.setDate(dateFormat.format(transactionDate));
                            }

                            if (data.length > 6) {
                                if (!data[6].isEmpty()) {
                                     card.setAid(data[6]);
                                }
                                else {
                                    card.setAid(num);
                                }
                            }
                            else {

                                card.setAid(num);
                            }

                            if (data.length > 7) {
                                if (!data[7].isEmpty()) {
                                     card.setArqc(data[7]);
                                }
                                else {
                                    card.setArqc(num);
                                }
                            }
                            else {

                                card.setArqc(num);
                            }

                            if (data.length > 8) {

                                if (!data[8].isEmpty()) {
                                    card.setResponseCode(data[8]);
                                }
                                else {
                                    card.setResponseCode(tefNum);
                                }
                            }
                            else {

                                // The response code placeholder is six zeros.
                                card.setResponseCode(tefNum);
                            }

                            if (data.length > 9) {

                                if (!data[9].isEmpty()) {
                                    card.setCode(data[9]);
                                }
                                else {
                                    card.setCode(tefStoneCode);
                                }
                            }
                            else {

                                card.setCode(tefStoneCode);
                            }

                            // The stored amount is the caller's amount. The response carries no
                            // amount.
                            card.setAmount(amount);
                            card.setPinPad(pinPadName);

                            card.setIdEnterprise(PosSession.getInstance(context).getEnterpriseId());
                            // New transactions are inserted with status 0.
                            card.setStatus(0);

                            ArrayList<ColumnValue> tefData = new ArrayList<>();
                            tefData.add(new ColumnValue("ITK", card.getItk()));
                            tefData.add(new ColumnValue("ATK", card.getAtk()));
                            tefData.add(new ColumnValue("CardBrand", card.getCardBrand()));
                            tefData.add(new ColumnValue("CertAuth", card.getCertAuth()));
                            tefData.add(new ColumnValue("CardNumber", card.getCardNumber()));
                            tefData.add(new ColumnValue("Date", card.getDate()));
                            tefData.add(new ColumnValue("AID", card.getAid()));
                            tefData.add(new ColumnValue("ARQC", card.getArqc()));
                            tefData.add(new ColumnValue("ResponseCode", card.getResponseCode()));
                            tefData.add(new ColumnValue("Code", card.getCode()));
                            tefData.add(new ColumnValue("Amount", String.valueOf(card.getAmount())));
                            tefData.add(new ColumnValue("PinPad", card.getPinPad()));
                            tefData.add(new ColumnValue("IdEnterprise", String.valueOf(card.getIdEnterprise())));
                            tefData.add(new ColumnValue("Status", String.valueOf(card.getStatus())));

                            // insertGetSequence returns the generated id, which is what ties this
                            // row to the sale's references.
                            int idTransaction = database.insertGetSequence(tefData, "Transactions", true);

                            tefTransactions.add(new TransactionInfo(idPayment, idTransaction));

                            // Without a current sale the transaction row is still stored but is
                            // not attached to any sale.
                            if (sale != null) {
                              sale.setReferences(tefTransactions);
                                sale.setValid(true);
                            }

                            finishTefOperation(idPayment2);
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Subtracts stock for the items linked by code in the document. grill is a ";"-separated list
     * of entries, each "code" or "code|qty". A comma decimal is accepted: "X|1,5" gives code X and
     * qty 1.5. A qty that cannot be parsed counts as 1. A null or empty grill, or a null document,
     * does nothing.
     */
    private void subtractStockByCode(ArrayList<PaymentTransaction> products, SaleTicket document, String grill) {
        double qty = 1;
        if (grill==null) {
            return;
        }
        if (grill.isEmpty()) {
            return;
        }
        if (document==null) {
            return;
        }
        String code;
        // get products witch the grill item
        for (String t : grill.split(";")) {
            qty = 1;
            code = t;
            if (t.contains("|")) {
                String[] it = t.split("\\|");

                if (it.length > 0) {

                    code = it[0];

                    if (it.length > 1) {
                        try {
                            qty = Double.parseDouble(it[1].replace(",", "."));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            qty = 1;
                        }
                    }
                }
            }
            for (FormField section : document.sections) {
                for (MenuItem p : section.items) {
                    // Codes are compared after normalizing and upper-casing, so case differences
                    // still match.
                    if (FiscalTextUtils.normalize(p.code).toUpperCase().equals(FiscalTextUtils.normalize(code).toUpperCase())) {
                        String codeProduct = p.productCode;
                        if (codeProduct != null) {
                            if (!codeProduct.isEmpty()) {
                                double totalQty = 0;

                                int serials = PosSession.getInstance(context).getSerials();

                                double codeQty = p.quantity;
                                // An item quantity of 0 is treated as 1. With quantity 2 and entry
                                // qty 1.5, 3 units are subtracted.
                                if (codeQty==0) {
                                    codeQty = 1;
                                }

                                totalQty = codeQty * qty;

                                totalQty = AppUtils.roundHalfUp(totalQty, serials);

                                int codeTerminal = PosSession.getInstance(context).getEnterpriseId();

                                int productGroup = 0;
                                int modification = 0;

                                for (PaymentTransaction l : products) {
                                    if (l.getCode().equals(p.getCode())) {
                                        // Only products belonging to the session's enterprise are
                                        // adjusted.
                                        if (l.getEnterpriseId() == codeTerminal) {
                                            productGroup = l.getGroupId();
                                            modification = l.getId();

                                            anchor:
                                            {

                                                // stock subtract option
                                                if (XmlSettings.selectValue(context, "XML/STOCKSUBTRACT", l.getCfop()).equals("0")) {
                                                    break anchor;
                                                }

                                                // Every product in the same group is decremented,
                                                // but only products whose type has an active entry.
                                                // Each is written back to the Products table.
                                                for (PaymentTransaction t1 : products) {
                                                    if (t1.getGroupId() == productGroup) {


                                                        if (IbsCbsXmlBuilder.hasActiveEntry(context, t1.getProductType())) {

                                                            t1.setRealStock(AppUtils.roundHalfUp(t1.getRealStock() - totalQty, serials));

                                                            ArrayList<ColumnValue> items = new ArrayList<>();

                                                            items.add(new ColumnValue("RealStock", String.valueOf(t1.getRealStock())));

                                                            database.updateById(t1.getId(), items, "Products", "IdProduct", true);


                                                        }
                                                    }
                                                }
                                                syncProductStock(productGroup, modification);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Subtracts itemQty from the group of the first product whose code equals codeProduct. It then
     * handles its composition and code-linked items.
     */
    private void subtractStock(String codeProduct, double itemQty, String grill, String grillCodes, int serials) {

        ArrayList<CompositionItem> composition = new ArrayList<>();

        ArrayList<PaymentTransaction> products = PosSession.getInstance(context).getTerminals2();



        int productGroup = 0;
        int modification = 0;

        int compositionType = 0;

        int barcodeType = 0;

        SaleTicket document = null;
        boolean stockSubtract = false;

        for (PaymentTransaction p : products) {
            if (p.getCode().equals(codeProduct)) {
                productGroup = p.getGroupId();
                modification = p.getId();

                composition = p.getComposition();
                compositionType = p.getCompositionType();
                barcodeType = p.getBarcodeType();
                document = p.getDocument(PosSession.getInstance(context).getDocumentData());
                // stock subtract option
                stockSubtract = XmlSettings.selectValue(context, "XML/STOCKSUBTRACT", p.getCfop()).equals("0");

                break;
            }
        }

        anchor:
        {

            // Turning off stock subtraction skips only the group decrement and its sync. The
            // composition and code-based subtraction below still run.
            if (stockSubtract) {
                break anchor;
            }

            for (PaymentTransaction t1 : products) {
                if (t1.getGroupId() == productGroup) {


                    if (IbsCbsXmlBuilder.hasActiveEntry(context, t1.getProductType())) {

                        t1.setRealStock(AppUtils.roundHalfUp(t1.getRealStock() - itemQty, serials));

                        ArrayList<ColumnValue> items = new ArrayList<>();

                        items.add(new ColumnValue("RealStock", String.valueOf(t1.getRealStock())));

                        database.updateById(t1.getId(), items, "Products", "IdProduct", true);

                        // Grill rows are adjusted only while the session is loaded.
                        if (PosSession.getInstance(context).isLoaded()) {

                            if (t1.getItems() != null && t1.getItems().size() > 0) {

                                if (grill != null) {
                                    if (!grill.isEmpty()) {
                                        for (Limit g : t1.getItems()) {

                                            // A grill row is matched by its exact, case-sensitive
                                            // name. Every row with that name is decremented and
                                            // saved to ProductGrill.
                                            if (g.getName().equals(grill)) {
                                                g.setMax(AppUtils.roundHalfUp(g.getMax() - itemQty, serials));

                                                items = new ArrayList<>();

                                                items.add(new ColumnValue("RealStock", String.valueOf(g.getMax())));

                                                database.updateById(g.getId(), items, "ProductGrill", "IdProductGrill", true);
                                            }
                                        }
                                    }
                                }
                            }
                            else if (grillCodes != null) {
                                if (!grillCodes.isEmpty()) {
                                    // get grill products defaults
                                    String[] codes = grillCodes.split(";");

                                    if (codes.length > 0) {

                                        for (String l : codes) {
                                            for (Limit g : t1.getItems()) {
                                                if (g.getCode().toUpperCase().equals(l.toUpperCase())) {
                                                    g.setMax(g.getMax() - itemQty);

                                                    items = new ArrayList<>();

                                                    items.add(new ColumnValue("RealStock", String.valueOf(g.getMax())));

                                                    database.updateById(g.getId(), items, "ProductGrill", "IdProductGrill", true);
                                                    break;
                                                }
                                            }
                                        }

                                    }
                                }
                            }
                        }


                    }
                }
            }




            syncProductStock(productGroup, modification);
        }


        // Composition stock is subtracted only for percentage or quantity compositions.
        if (PosSession.getInstance(context).isLoaded()
                && (compositionType == PosConstants.CompositionType.COMPOSITION_PERCENTAGE.getCode() || compositionType == PosConstants.CompositionType.COMPOSITION_QUANTITY.getCode())) {
            subtractCompositionStock(composition, itemQty, serials, compositionType);
        }

        // Code-based subtraction applies only to these four barcode types. It reuses grillCodes as
        // its code list.
        if (PosSession.getInstance(context).isLoaded()
                && (barcodeType == PosConstants.BarcodeType.BARCODE_EAN.getCode() ||
                        barcodeType == PosConstants.BarcodeType.BARCODE_EAN_MARGIN.getCode() ||
                        barcodeType == PosConstants.BarcodeType.PRODUCT_SEARCH.getCode() ||
                        barcodeType == PosConstants.BarcodeType.PRODUCT_SEARCH_MARGIN.getCode())) {
            subtractStockByCode(products, document, grillCodes);
        }
    }

    /**
     * A printer counts as available when the device config has a non-empty subtitle and the
     * session is loaded. Otherwise the server must list at least one item. Any exception, such as
     * a null config or server, counts as unavailable. The toast is shown here, so callers need not
     * warn again.
     */
    private boolean isPrinterAvailable() {

        boolean available;
        try {

            if (!PosSession.getInstance(context).isLoaded()
                    || PosSession.getInstance(context).getDeviceConfig().getSubtitle() == null
                    || PosSession.getInstance(context).getDeviceConfig().getSubtitle().isEmpty()) {
                if (PosSession.getInstance(context).getServer().getItems() == null) {
                    available = false;
                }
                else if (PosSession.getInstance(context).getServer().getItems().isEmpty()) {
                    available = false;
                }
                else {
                    available = true;
                }
            }
            else {
                available = true;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            available = false;
        }

        if (!available) {
            ViewUtils.showToast(context, context.getResources().getString(R.string.stNoPrinterAvailable), 0);
        }

        return available;
    }

    /**
     * Subtracts each component's share from stock. A null or empty group does nothing. Each
     * component resolves its group from the first product with the same code.
     */
    private void subtractCompositionStock(ArrayList<CompositionItem> group, double itemQty, int serials, int compositionType) {
        if (group == null) {
            return;
        }
        if (group.size() <= 0) {
            return;
        }

        ArrayList<PaymentTransaction> products = PosSession.getInstance(context).getTerminals2();



        for (CompositionItem g : group) {
            int productGroup = 0;
            int modification = 0;
            boolean stockSubtract = false;

            for (PaymentTransaction p : products) {
                if (p.getCode().equals(g.getCode())) {
                    productGroup = p.getGroupId();
                    modification = p.getId();

                    // stock subtract option
                    stockSubtract = XmlSettings.selectValue(context, "XML/STOCKSUBTRACT", p.getCfop()).equals("0");

                    break;
                }
            }

            // A component with STOCKSUBTRACT "0" is skipped entirely, including its sync.
            if (stockSubtract) {
                continue;
            }

            for (PaymentTransaction t1 : products) {
                // Only products with link type 0 and an active type entry are changed.
                if (t1.getGroupId() == productGroup && t1.getLinkType() == 0 && IbsCbsXmlBuilder.hasActiveEntry(context, t1.getProductType())) {

                    // For a quantity composition, component quantity 0.25 times itemQty 4
                    // subtracts 1 unit.
                    double totalQty = compositionType != PosConstants.CompositionType.COMPOSITION_QUANTITY.getCode()
                            && compositionType != PosConstants.CompositionType.COMPOSITION_PERCENTAGE.getCode()
                            ? 0 : AppUtils.roundHalfUp(g.getQuantity() * itemQty, serials);

                    t1.setRealStock(AppUtils.roundHalfUp(t1.getRealStock() - totalQty, serials));

                    ArrayList<ColumnValue> items = new ArrayList<>();

                    items.add(new ColumnValue("RealStock", String.valueOf(t1.getRealStock())));

                    database.updateById(t1.getId(), items, "Products", "IdProduct", true);
                }
            }

            syncProductStock(productGroup, modification);
        }
    }

    /**
     * Puts each component's share back into stock. A null or empty group does nothing.
     */
    private void addCompositionStock(ArrayList<CompositionItem> group, double itemQty, int serials, int compositionType, boolean disregard) {
        if (group == null) {
            return;
        }
        if (group.size() <= 0) {
            return;
        }

        ArrayList<PaymentTransaction> products = PosSession.getInstance(context).getTerminals2();

        for (CompositionItem g : group) {
            int productGroup = 0;
            int modification = 0;

            for (PaymentTransaction p : products) {
                if (p.getCode().equals(g.getCode())) {
                    productGroup = p.getGroupId();
                    modification = p.getId();
                    break;
                }
            }

            for (PaymentTransaction t1 : products) {
                if (t1.getGroupId() == productGroup && t1.getLinkType() == 0 && IbsCbsXmlBuilder.hasActiveEntry(context, t1.getProductType())) {

                    // For a quantity composition the share is quantity times itemQty. For a
                    // percentage composition it is divided by 100: 25 times 4 over 100 gives 1.
                    // Any other type adds 0 but still rewrites the row and syncs.
                    double totalQty = compositionType == PosConstants.CompositionType.COMPOSITION_QUANTITY.getCode()
                            ? AppUtils.roundHalfUp(g.getQuantity() * itemQty, serials)
                            : compositionType == PosConstants.CompositionType.COMPOSITION_PERCENTAGE.getCode()
                            ? AppUtils.roundHalfUp(g.getQuantity() * itemQty / 100.0, serials) : 0;

                    t1.setRealStock(AppUtils.roundHalfUp(t1.getRealStock() + totalQty, serials));

                    ArrayList<ColumnValue> items = new ArrayList<>();

                    items.add(new ColumnValue("RealStock", String.valueOf(t1.getRealStock())));


                    database.updateById(t1.getId(), items, "Products", "IdProduct", true);
                }
            }
            syncProductStock(productGroup, modification);
        }
    }
}
