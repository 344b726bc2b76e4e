package app.sync;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.nfe.DemoNfeManager;
import app.nfe.NfeManager;
import app.printing.PrintConfig;
import app.receipt.ReceiptHeader;
import app.screen.OrderItem;
import app.screen.ScreenStage;
import br.com.torvelio.pdvdroid.R;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Runs Pix and card (TEF) payment steps and NFC-e preparation for a sale, writing their records
 * through DatabaseHelper. The enabled and errorMessage fields carry the outcome of the last
 * payment step.
 */
public class PaymentProcessor {

    private static PaymentProcessor instance;
    Context context;
    boolean busy;
    private int boxId;
    private int clientId;
    private int frontCode;
    private String defaultFrontCode;
    private boolean autoPrint;
    /**
     * Starts true; the Pix and card steps set it false on failure and true on success.
     */
    private boolean enabled = true;
    private double amountPaid = 0;
    private double amountDue = 0;
    private double cashExpected = 0;
    private double change = 0;

    private ArrayList<Payment> items = new ArrayList<Payment>();
    private ArrayList<SaleItem> cashMovements;
    private boolean printEnabled = true;
    private PrintConfig currentPrint = null;
    private List<PrintConfig> printJobs = null;
    private PrintConfig currentPage = null;
    private DatabaseHelper database;
    private ArrayList<NamedValue> pendingItems = new ArrayList<>();
    private Date startTime = new Date(System.currentTimeMillis());
    private String justification = "";
    private double amountChanged = 0;
    private int selectedIndex = 0;
    private SaleDocument currentSale;
    private int copies;
    private Organization company;
    /**
     * Holds the text of the last failure; success paths do not clear it.
     */
    private String errorMessage;

    public PaymentProcessor(Context ctx) {

        this.database = DatabaseHelper.getInstance(ctx);
        context = ctx;
        cashMovements = new ArrayList<>();

    }

    /**
     * Returns null without charging when settings are not loaded, when collectPendingItem returns
     * true, or when no branch with this id has a Pix account. On success it inserts a
     * PixTransactions row and appends a PixPayment to the caller's list. A null charge sets
     * enabled to false and errorMessage, then throws.
     */
    private PixTransaction createPixPayment(int branchId, int flowStatus, double amountTotal, String orderCodes,
                                            ArrayList<PixPayment> pixTransactions) throws Exception {

        PixTransaction pix = null;
        PixCharge charge;
        String description;

        if (AppSettings.getInstance(context).isLoaded()) {

            if (!OrderOperations.getInstance(context).collectPendingItem(pixTransactions)) {

                ArrayList<PaymentMethod> branches = AppSettings.getInstance(context).getBranches();

                for (PaymentMethod payment : branches) {

                    if (payment.getId() == branchId) {

                        if (payment.getPixAccountId() != 0) {

                            description = "";
                            boolean paymentSuccess = false;
                            int mode = flowStatus;

                            // The charge description depends on the mode: DEMO gives "NFC-e
                            // Homologação <codes>", NORMAL gives "NFC-e <codes>", and any other
                            // mode leaves it empty.
                            if (mode == PosConstants.ServerMode.DEMO.getCode()) {
                                description = String.format("%s %s", "NFC-e Homologação", orderCodes);
                            } else if (mode == PosConstants.ServerMode.NORMAL.getCode()) {
                                description = String.format("%s %s", "NFC-e", orderCodes);
                            }

                            PixPaymentTask getPayment = new PixPaymentTask(context, payment.getPixAccountId(), amountTotal,
                                    description, 3600);

                            // Waits for the task's result before going on; a null charge is
                            // treated as failure below.
                            charge = (PixCharge) getPayment.execute("PIXPAYMENT").get();

                            if (charge != null) {

                                paymentSuccess = true;
                                enabled = true;

                                pix = new PixTransaction();
                                pix.setChargeId(charge.getTxid());
                                pix.setCreationDate(charge.getCreationDate());
                                pix.setDueDate(charge.getDueDate());
                                pix.setDescription(charge.getDescription());
                                pix.setValue(charge.getValue());
                                pix.setStatus(charge.getStatus());
                                pix.setLocation(charge.getLocation());
                                pix.setQrCode(charge.getQrCode());
                                pix.setBrCode(charge.getBrCode());
                                pix.setPixKey(charge.getPixKey());
                                pix.setEnterpriseId(AppSettings.getInstance(context).getEnterpriseId());
                                pix.setLocalId(branchId);

                                DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                ArrayList<ColumnValue> content = new ArrayList<>();
                                Map<String, byte[]> blobContent = new HashMap<>();
                                content.add(new ColumnValue("ChargeId", pix.getChargeId()));
                                content.add(new ColumnValue("CreationDate", df.format(pix.getCreationDate())));
                                content.add(new ColumnValue("DueDate", df.format(pix.getDueDate())));
                                content.add(new ColumnValue("Description", pix.getDescription()));
                                content.add(new ColumnValue("Value", String.valueOf(pix.getValue())));
                                content.add(new ColumnValue("Status", String.valueOf(pix.getStatus())));
                                content.add(new ColumnValue("QRCodeLocation", pix.getLocation()));

                                // The QR code goes into the blob map and only when present; all
                                // other columns are stored as text.
                                if (pix.getQrCode() != null) {

                                    blobContent.put("QRCode", pix.getQrCode());

                                }

                                content.add(new ColumnValue("BRCode", pix.getBrCode()));
                                content.add(new ColumnValue("PixKey", pix.getPixKey()));
                                content.add(new ColumnValue("IdEnterprise", String.valueOf(pix.getEnterpriseId())));
                                // The returned row id is kept on pix and in the PixPayment, which
                                // is how the charge is linked to this sale.
                                int id = database.insertWithBlobs(content, blobContent, "PixTransactions", true);
                                pix.setIdPixTransaction(id);
                                pixTransactions.add(new PixPayment(branchId, pix.getIdPixTransaction()));

                            }

                            if (!paymentSuccess) {

                                ViewUtils.showToast(context, context.getResources().getString(R.string.PixPaymentError), 0);
                                enabled = false;
                                errorMessage = context.getResources().getString(R.string.PixPaymentError);
                                throw new Exception(context.getResources().getString(R.string.PixPaymentError));

                            }

                            // Only the first branch with this id and a non-zero Pix account is
                            // used. A matching branch whose account id is 0 is passed over, and
                            // the loop goes on.
                            break;

                        }

                    }

                }

            }

        }

        return pix;

    }

    /**
     * Adds the fee of the first terminal whose code equals terminalId to tillAmount and writes the
     * sum as text. For example, a fee of 10.5 plus 4.5 writes "15.0". With no matching terminal,
     * pos and counter stay 0, so tillAmount alone is written to id 0.
     */
    private void updatePosCounter(String terminalId, double tillAmount) {

        int pos = 0;
        double counter = 0;
        ArrayList<PaymentTransaction> terminals = null;
        terminals = AppSettings.getInstance(context).getTerminals2();

        for (PaymentTransaction q : terminals) {

            if (q.getTerminalCode().equals(terminalId)) {

                pos = q.getTransactionId();
                counter = q.getFee();

                break;

            }
        }

        double posTill = counter + tillAmount;

        ArrayList<ColumnValue> content = new ArrayList<>();
        content.add(new ColumnValue("POSCounter", String.valueOf(posTill)));
        database.updateById(pos, content, "Products", "IdProduct", true);

    }

    /**
     * Resolves the contact, then builds the NFC-e XML with DemoNfeManager. With no client code,
     * the contact is matched by tax number against organization numbers; otherwise it is matched
     * by code. The contact stays null when nothing matches or when both client and tax number are
     * empty.
     */
    private SaleDocument findProductForSale(SaleDocument invoice) throws UnsupportedEncodingException {

        DemoNfeManager demoManager = new DemoNfeManager(context);
        Invoice enterprise = AppSettings.getInstance(context).getEnterprise();
        ArrayList<Organization> organizations = AppSettings.getInstance(context).getOrganizations();
        Organization contact = null;
        String id = invoice.getClient();

        // Localiza o cliente
        if (id == null || id.isEmpty()) {

            if (invoice.getTaxNumber() != null && !invoice.getTaxNumber().isEmpty()) {

                for (Organization organization : organizations) {

                    if (organization.getNumber() != null && !organization.getNumber().isEmpty()) {
                        if (organization.getNumber().equals(invoice.getTaxNumber())) {

                            contact = organization;
                            break;

                        }
                    }

                }

            }

        } else {

            for (Organization organization : organizations) {

                if (organization.getCode().equals(invoice.getClient())) {

                    contact = organization;
                    break;

                }

            }

        }

        return demoManager.buildNfeXml(invoice, enterprise, contact);

    }

    /**
     * Stock changes only when an enterprise exists and the current mode's bit is set in getCfop();
     * other modes change nothing. Voided items go to subtractStock, and the rest go to
     * updateStock.
     */
    private void sendSaleItems(ArrayList<SaleItem> items, boolean isVoid) {

        int op;
        Invoice enterprise = AppSettings.getInstance(context).getEnterprise();

        if (enterprise != null) {

            int mode = AppSettings.getInstance(context).getOperationMode();

            if (mode == PosConstants.ServerMode.NORMAL.getCode()) {

                // Masking keeps only bit 0x100, so op is either 0 or 256. For example, a CFOP
                // value of 769 (0x301) gives 256, and stock is updated.
                op = enterprise.getCfop() & 0x100;  // flag bit for the normal mode

                if (op == 256) {

                    for (SaleItem saleItem : items) {

                        if (isVoid) {

                            subtractStock(saleItem.getCode(), saleItem.getQuantity(), saleItem.getGrill(),
                                    saleItem.getOptions(), enterprise.getItemCount());

                        } else {

                            updateStock(saleItem.getCode(), saleItem.getQuantity(), saleItem.getGrill(),
                                    saleItem.getOptions(), true, enterprise.getItemCount());

                        }

                    }

                }

            } else if (mode == PosConstants.ServerMode.DEMO.getCode()) {

                // Same test for bit 0x200 (512). A value of 769 has this bit clear and gives 0, so
                // in demo mode nothing is changed.
                op = enterprise.getCfop() & 0x200;  // flag bit for the demo mode

                if (op == 512) {

                    for (SaleItem saleItem : items) {

                        if (isVoid) {

                            subtractStock(saleItem.getCode(), saleItem.getQuantity(), saleItem.getGrill(),
                                    saleItem.getOptions(), enterprise.getItemCount());

                        } else {

                            updateStock(saleItem.getCode(), saleItem.getQuantity(), saleItem.getGrill(),
                                    saleItem.getOptions(), true, enterprise.getItemCount());

                        }

                    }

                }

            }

        }

    }

    /**
     * Same contact lookup as findProductForSale, but the invoice goes through NfeManager, which is
     * configured with the enterprise before sendInvoice.
     */
    private SaleDocument findProductForSave(SaleDocument invoice) throws Exception {

        NfeManager nfeManager = new NfeManager(context);
        Invoice enterprise = AppSettings.getInstance(context).getEnterprise();
        nfeManager.configure(enterprise);
        ArrayList<Organization> organizations = AppSettings.getInstance(context).getOrganizations();
        Organization contact = null;
        String id = invoice.getClient();

        // Localiza o cliente
        if (id == null || id.isEmpty()) {

            if (invoice.getTaxNumber() != null && !invoice.getTaxNumber().isEmpty()) {

                for (Organization organization : organizations) {

                    if (organization.getNumber() != null && !organization.getNumber().isEmpty()) {
                        if (organization.getNumber().equals(invoice.getTaxNumber())) {

                            contact = organization;
                            break;

                        }
                    }

                }

            }

        } else {

            for (Organization organization : organizations) {

                if (organization.getCode().equals(invoice.getClient())) {

                    contact = organization;
                    break;

                }

            }

        }

        return nfeManager.sendInvoice(invoice, enterprise, contact);

    }

    /**
     * Does nothing for a null item. Otherwise it shows the item on the customer screen with
     * getTotalQuantity().
     */
    private void notifyNewItem(SaleItem item) {

        if (item != null) {

            ArrayList<SaleItem> payments = null;
            ArrayList<OrderItem> tableItems = new ArrayList<>();
            OrderItem newItem = new OrderItem();

            newItem.setImage(item.getDescription());
            newItem.setPrice(item.getUnitPrice());
            newItem.setQuantity(item.getQuantity());
            newItem.setTotal(item.getTotalPrice());
            newItem.setPriceDecimals(AppSettings.getInstance(context).getSettingsLimit());
            newItem.setQuantityDecimals(AppSettings.getInstance(context).getDeviceStatus());

            ArrayList<TransactionResponse> lsImages = AppSettings.getInstance(context).getTaxes();

            // The first getTaxes entry whose message equals the item code supplies the data URI;
            // with no match, the name stays unset.
            for (TransactionResponse image : lsImages) {

                if (image.getMessage().equals(item.getCode())) {

                    newItem.setName(AppUtils.encodeImageToDataUri(context, image.getSignature()));
                    break;

                }
            }

            payments = AppSettings.getInstance(context).getSale().getPayments();

            for (SaleItem payment : payments) {

                tableItems.add(new OrderItem(payment.getDescription(), payment.getQuantity(), payment.getUnitPrice(),
                        payment.getTotalPrice(), AppSettings.getInstance(context).getSettingsLimit(),
                        AppSettings.getInstance(context).getDeviceStatus()));

            }

            PosScreenOperations.getInstance(context).showNewItem(ScreenStage.NEW_ITEM, newItem, getTotalQuantity());

        }

    }

    /**
     * Returns silently, leaving enabled as it was, unless settings are loaded and the device
     * config exists, has a non-empty note and is enabled. Otherwise it ends in one of these ways:
     * a stored Transactions row, a thrown exception with enabled false, or a repeat on
     * SWITCH_INTERFACE.
     */
    private void processCardPayment(String orderCodes, int branchId, int paymentType,
                                    double amountTotal, ArrayList<TransactionInfo> cardTransactions) throws Exception {

        if (AppSettings.getInstance(context).isLoaded()) {

            CardTransaction cardTransaction;
            OrderExtras terminal = AppSettings.getInstance(context).getDeviceConfig();

            if (terminal != null) {

                if (terminal.getNote() != null && !terminal.getNote().isEmpty()) {

                    if (terminal.isEnabled()) {

                        String terminalName = terminal.getKeyName();
                        String terminalPort = terminal.getNote();
                        String pinPad = terminal.getHint();
                        int operationWay = terminal.getDepth();
                        int connection = terminal.getCount();
                        String terminalType = "0";
                        String benefitKey = "";
                        String pinCode = "";
                        String pinCai = "";
                        String paymentKey = "";
                        String paymentToken = "";
                        int transactionProvider = 0;

                        for (BankEntry providers : AppSettings.getInstance(context).getTerminals3()) {

                            if (providers.getId() == operationWay) {

                                benefitKey = XmlValueReader.selectValue(context, "XML/TEFPAYGOAUTH", providers.getConfigXml());
                                terminalType = providers.getCode();
                                pinCode = XmlValueReader.selectValue(context, "XML/TEFSTONECODE", providers.getConfigXml());
                                pinCai = XmlValueReader.selectValue(context, "XML/TEFPAYGOID", providers.getConfigXml());
                                paymentKey = XmlValueReader.selectValue(context, "XML/TEFPAYGOSERVER", providers.getConfigXml());
                                paymentToken = XmlValueReader.selectValue(context, "XML/TEFPAGBANKCODE", providers.getConfigXml());

                                break;

                            }

                        }

                        // With no PayGo auth value configured, the order codes are sent in its
                        // place.
                        if (benefitKey == null || benefitKey.isEmpty()) {

                            benefitKey = orderCodes;

                        }

                        // first code that is set: PayGo id, Stone code, PagBank code
                        String merchantCode = pinCai.isEmpty() ? pinCode : pinCai;

                        if (merchantCode.isEmpty()) {

                            merchantCode = paymentToken;

                        }

                        // CD maps to 1, CC to 2 and PX to 3; any other payment type sends 0.
                        if (paymentType == PosConstants.PaymentMethod.CD.getCode()) {

                            transactionProvider = 1;

                        } else if (paymentType == PosConstants.PaymentMethod.CC.getCode()) {

                            transactionProvider = 2;

                        } else if (paymentType == PosConstants.PaymentMethod.PX.getCode()) {

                            transactionProvider = 3;

                        }

                        sendToPinPad(terminalName, terminalPort, terminalType, pinCode, pinCai, paymentKey, paymentToken);
                        double roundedAmount = AppUtils.roundHalfUp(amountTotal, 2);
                        // This pipe-separated request is used only when buildQueryCommand returns
                        // null.
                        String cardInfo = String.format("%s|%s|%s|%s|%s|%s", "503", terminalType,
                                transactionProvider, roundedAmount, benefitKey, connection);
                        String reqTEF = TefManager.getInstance(context)
                                .buildQueryCommand(terminalPort, terminalType, transactionProvider, roundedAmount, benefitKey);

                        if (reqTEF == null) {

                            reqTEF = cardInfo;

                        }

                        // Posted to the main looper so the message is shown from the main thread,
                        // whatever thread runs this method.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ViewUtils.showToast(context, context.getString(R.string.stInsertCard), 1);
                            }
                        });


                        String prefixVD = "";
                        ArrayList<PaymentMethod> methods = AppSettings.getInstance(context).getBranches();

                        for (PaymentMethod method : methods) {

                            if (method.getId() == branchId) {

                                prefixVD = method.getPrefix();

                                break;

                            }

                        }

                        // Atualiza o serviço com o status do terminal
                        TefManager.getInstance(context).reportStatusWithAmount(0, terminalName, terminalPort, prefixVD, roundedAmount);

                        // The response is read before disconnecting, and a null response is
                        // treated as empty.
                        ServiceClient service = new ServiceClient(context, terminalName, reqTEF, 60000);
                        service.sendTcpRequest();
                        String res = service.getResponse();

                        if (res == null) {

                            res = "";

                        }

                        service.disconnect();

                        // The checks are case-insensitive substring tests on the whole response,
                        // tried in this order, so a response containing both ERROR and ABORT is
                        // handled as ERROR.
                        if (!res.isEmpty()) {

                            if (res.toUpperCase().contains("ERROR")) {

                                finishTefOperation(connection);
                                String validation = "";
                                // Failure responses are pipe-separated with the message in the
                                // second field; it becomes both errorMessage and the exception
                                // text.
                                String[] args = res.split("\\|");
                                errorMessage = args[1];
                                enabled = false;
                                validation = ErrorMessages.appendSolution(context, errorMessage, 5);

                                if (validation != null && !validation.isEmpty()) {

                                    final String msg = validation;
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ViewUtils.showTimedMessage(context, String.format("%s", msg), 7);
                                        }
                                    });

                                }

                                TefManager.getInstance(context).reportStatusWithData(2, terminalName, terminalPort, args[1]);
                                throw new Exception(args[1]);

                            } else if (res.toUpperCase().contains("ABORT")) {

                                finishTefOperation(connection);
                                String validation = "";
                                String[] args = res.split("\\|");
                                enabled = false;
                                validation = ErrorMessages.appendSolution(context, args[1], 5);

                                if (validation != null && !validation.isEmpty()) {

                                    final String msg = validation;
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ViewUtils.showToast(context, String.format("%s", msg), 0);
                                        }
                                    });

                                }

                                TefManager.getInstance(context).reportStatusWithData(2, terminalName, terminalPort, args[1]);
                                // The exception text is the literal ABORT rather than the service
                                // message.
                                throw new Exception("ABORT");

                            } else if (res.toUpperCase().contains("SWITCH_INTERFACE")) {

                                // The whole request is repeated with the same arguments, building
                                // a new request and TCP exchange; the outcome of that call stands,
                                // and this call returns right after it.
                                enabled = true;

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.showTimedMessage(context, context.getResources().getString(R.string.stSwitchInterface), 7);
                                    }
                                });

                                processCardPayment(orderCodes, branchId, paymentType, amountTotal, cardTransactions);

                                return;

                            }

                            // Atualiza o serviço com o status do terminal
                            TefManager.getInstance(context).reportStatus(1, terminalName, terminalPort);

                            String[] args = res.split("\\|");

                            if (args.length > 0) {

                                enabled = true;

                                DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                Date d1 = new Date(System.currentTimeMillis());

                                cardTransaction = new CardTransaction();
                                // The success response is positional and pipe-separated: ITK, ATK,
                                // card brand, CertAuth, card number, date, AID, ARQC and response
                                // code, then an optional code. Empty fields get fixed zero-filled
                                // defaults instead of being stored empty.
                                cardTransaction.setItk(!args[0].isEmpty() ? args[0] : "0000000000");
                                cardTransaction.setAtk(!args[1].isEmpty() ? args[1] : "0000000000");
                                cardTransaction.setCardBrand(!args[2].isEmpty() ? args[2] : "0000000000");
                                cardTransaction.setCertAuth(!args[3].isEmpty() ? args[3] : "00000000000000");
                                cardTransaction.setCardNumber(!args[4].isEmpty() ? args[4] : "0000000000");

                                // The date arrives as yyyy-MM-dd and is stored as dd/MM/yyyy
                                // HH:mm:ss, so its time part is always 00:00:00. An empty or
                                // unparseable date falls back to the current time.
                                if (!args[5].isEmpty()) {

                                    SimpleDateFormat ld = new SimpleDateFormat("yyyy-MM-dd");

                                    try {

                                        cardTransaction.setDate(df.format(ld.parse(args[5])));

                                    } catch (Exception ex) {

                                        cardTransaction.setDate(df.format(d1));

                                    }

                                } else {

                                    cardTransaction.setDate(df.format(d1));

                                }

                                cardTransaction.setAid(!args[6].isEmpty() ? args[6] : "0000000000");
                                cardTransaction.setArqc(!args[7].isEmpty() ? args[7] : "0000000000");
                                cardTransaction.setResponseCode(!args[8].isEmpty() ? args[8] : "000000 ONL: CHIP");

                                // Only this field is length-checked. Without it, the stored Code
                                // is merchantCode: the PayGo id, else the Stone code, else the
                                // PagBank code.
                                if (args.length > 9 && !args[9].isEmpty()) {

                                    cardTransaction.setCode(args[9]);

                                } else {

                                    cardTransaction.setCode(merchantCode);

                                }

                                // The stored amount is the unrounded amountTotal, while the
                                // requests and the status report use roundedAmount.
                                cardTransaction.setAmount(amountTotal);
                                cardTransaction.setPinPad(pinPad);
                                cardTransaction.setEnterpriseId(AppSettings.getInstance(context).getEnterpriseId());
                                cardTransaction.setStatus(0);

                                ArrayList<ColumnValue> content = new ArrayList<>();
                                content.add(new ColumnValue("ITK", cardTransaction.getItk()));
                                content.add(new ColumnValue("ATK", cardTransaction.getAtk()));
                                content.add(new ColumnValue("CardBrand", cardTransaction.getCardBrand()));
                                content.add(new ColumnValue("CertAuth", cardTransaction.getCertAuth()));
                                content.add(new ColumnValue("CardNumber", cardTransaction.getCardNumber()));
                                content.add(new ColumnValue("Date", cardTransaction.getDate()));
                                content.add(new ColumnValue("AID", cardTransaction.getAid()));
                                content.add(new ColumnValue("ARQC", cardTransaction.getArqc()));
                                content.add(new ColumnValue("ResponseCode", cardTransaction.getResponseCode()));
                                content.add(new ColumnValue("Code", cardTransaction.getCode()));
                                content.add(new ColumnValue("Amount", String.valueOf(cardTransaction.getAmount())));
                                content.add(new ColumnValue("PinPad", cardTransaction.getPinPad()));
                                content.add(new ColumnValue("IdEnterprise", String.valueOf(cardTransaction.getEnterpriseId())));
                                content.add(new ColumnValue("Status", String.valueOf(cardTransaction.getStatus())));

                                // The returned sequence id is what links this card transaction to
                                // the branch in cardTransactions.
                                int id = database.insertGetSequence(content, "Transactions", true);
                                cardTransactions.add(new TransactionInfo(branchId, id));

                                finishTefOperation(connection);

                            }

                            return;

                        }

                        // Reached only when the service returned nothing.
                        finishTefOperation(connection);
                        errorMessage = context.getResources().getString(R.string.ErrorConectingToPinPad);
                        enabled = false;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                ViewUtils.showToast(context, errorMessage, 1);
                            }
                        });

                        // The toast's Runnable reads the errorMessage field when it runs on the
                        // main thread, not when it is posted, so a later assignment before it runs
                        // changes the shown text.
                        throw new Exception(errorMessage);

                    }

                }

            }

        }

        return;

    }

    /*
    Encerramento de operação do Pin Pad
    */
    private void finishTefOperation(int connection) {

        // This does nothing for LOCAL connections or when the device config is missing, has an
        // empty note or is disabled. Every exception is caught and logged, so it never throws, and
        // the failure paths can call it before throwing their own exception.
        try {

            if (connection != PosConstants.ConnectionType.LOCAL.getCode()) {

                if (AppSettings.getInstance(context).isLoaded()) {

                    OrderExtras terminal = AppSettings.getInstance(context).getDeviceConfig();

                    if (terminal != null) {

                        if (terminal.getNote() != null && !terminal.getNote().isEmpty()) {

                            if (terminal.isEnabled()) {

                                String terminalName = terminal.getKeyName();
                                String terminalPort = "0";
                                String pinPadMessage = "PDVDROID";

                                if (AppSettings.getInstance(context).isLoaded()) {


                                    DocumentBuilderFactory dbFactory = null;
                                    DocumentBuilder dBuilder = null;
                                    Document doc = null;
                                    XPath xpath = null;
                                    Node node = null;
                                    InputSource input = null;
                                    StringReader reader = null;

                                    String token = AppSettings.getInstance(context).getToken();

                                    if (!token.isEmpty()) {

                                        try {

                                            dbFactory = DocumentBuilderFactory.newInstance();
                                            // The parser is namespace-aware and the XPath has no
                                            // prefixes, so /Config/PinPadString matches only
                                            // elements in no namespace. If there is no match or
                                            // the parse fails, the message stays PDVDROID.
                                            dbFactory.setNamespaceAware(true);
                                            dBuilder = dbFactory.newDocumentBuilder();
                                            reader = new StringReader(token);
                                            input = new InputSource(reader);
                                            doc = dBuilder.parse(input);
                                            xpath = XPathFactory.newInstance().newXPath();
                                            node = (Node) xpath.evaluate("/Config/PinPadString", doc,
                                                    XPathConstants.NODE);

                                            if (node != null) {

                                                pinPadMessage = node.getTextContent();

                                            }

                                        } catch (Exception ex) {

                                            ex.printStackTrace();

                                        }

                                    }

                                }


                                // The port sent is the code of the first getTerminals3 entry whose
                                // id equals getDepth. It stays "0" when none matches.
                                int transactionProvider = terminal.getDepth();
                                ArrayList<BankEntry> terminals = AppSettings.getInstance(context).getTerminals3();
                                for (BankEntry q : terminals) {

                                    if (q.getId() == transactionProvider) {

                                        terminalPort = q.getCode();
                                        break;

                                    }

                                }

                                // This request is only sent; no response is read here.
                                String reqTEF = String.format("%s|%s|%s", "504", terminalPort, pinPadMessage);

                                ServiceClient service = new ServiceClient(context, terminalName, reqTEF, 60000);
                                service.sendTcpRequest();

                            }

                        }

                    }

                }

            }

        } catch (Exception ex) {

            ex.printStackTrace();
            LogFiles.writeCrashLog(context, "Operations", ex.getMessage(), ex.getStackTrace());

        }

        return;

    }

    /**
     * Text fields pass through TextCleaner.clean, except the seller name, which falls back to
     * "S/N" when null or empty.
     */
    private ReceiptHeader buildSaleInfo(Invoice rs) {

        ReceiptHeader receipt = new ReceiptHeader();
        receipt.setCorporateName(TextCleaner.clean(rs.getName()));
        receipt.setCnpj(rs.getSeries());
        receipt.setModel(rs.getModel());
        receipt.setStateRegistration(rs.getIssueDate());
        receipt.setAddress(TextCleaner.clean(rs.getEnvironment()));

        String name = "S/N";
        if (rs.getSellerName() != null && !rs.getSellerName().isEmpty())
            name = rs.getSellerName();

        receipt.setNumber(name);

        receipt.setDistrict(TextCleaner.clean(rs.getOperationType()));
        receipt.setCity(TextCleaner.clean(rs.getRecipientName()));
        receipt.setState(rs.getRecipientDocument());
        receipt.setZipCode(rs.getCityName());

        return receipt;

    }

}
