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
import android.content.ContentValues;
import app.printing.DocumentType;
import app.receipt.DocumentPrintData;
import app.receipt.NfeDocItem;
import app.receipt.NfePayment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.Toast;
import app.sync.PosConstants.AlertMode;
import app.sync.PosConstants.BarcodeType;
import app.sync.PosConstants.CompositionType;
import app.sync.PosConstants.ServerMode;
import android.util.Base64;
import android.content.Intent;
import app.screen.ScreenEvent;
import app.dalraro.ResultCodes;
import br.com.torvelio.pdvdroid.activities.SplashScreenActivity;
import java.util.Collections;
import java.util.Comparator;
import android.content.res.Resources;
import app.screen.PaymentIndicator;
import android.app.Activity;
import android.widget.EditText;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.printing.BitmapFiles;
import app.printing.BitmapRenderer;
import app.grid.ProductItem;
import app.receipt.OrderPrintData;
import app.receipt.PrintLine;
import app.receipt.PrintSection;
import app.receipt.SectionFooter;
import android.os.Build;
import app.receipt.ClosingReport;
import app.receipt.ReportItem;
import app.receipt.ReportProduct;
import app.receipt.SupplyReport;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Iterator;
import androidx.core.content.FileProvider;
import java.util.concurrent.ExecutionException;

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
    /**
     * amountPaid, amountDue, cashExpected and change feed the cash opening and closing
     * reports.
     */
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
    /**
     * The creation time of this object marks the start of the window that filters cash movements
     * in the closing print.
     */
    private Date startTime = new Date(System.currentTimeMillis());
    /**
     * amountChanged and justification are printed by both the supply and removal reports.
     */
    private String justification = "";
    private double amountChanged = 0;
    /**
     * Set to the id of the last sale cancelled.
     */
    private int selectedIndex = 0;
    private SaleDocument currentSale;
    /**
     * The id of the last sale stored; supplies the sale id when cancelSale receives 0.
     */
    private int copies;
    private Organization company;
    /**
     * Holds the text of the last failure; success paths do not clear it.
     */
    private String errorMessage;
    // ---- Dados do fórmulário de pagamento ----
    private int payment = 0;
    /**
     * Sales (attempts) and sold items (itemCount) stored since the cash was opened, for the
     * closing report.
     */
    private int attempts;
    boolean paymentFinished;
    private int itemCount;
    private int receiptCode;
    private int receiptId;
    private String currencySymbol;
    /**
     * The payment method id that the customer brings (applyCustomer); getSequence returns it.
     */
    private int errorCode;
    private ArrayList<PosPayment> entries = new ArrayList<>();
    private int cashDepth = 0;
    /**
     * The tax number typed when no customer matched (setSearchText); getCnpj returns it.
     */
    private String lastMessage;
    /**
     * While true, openSplashScreen fails instead of opening another splash.
     */
    private boolean cancelled;
    private String nickname;
    private int state;
    private ArrayList<ProductItem> products = new ArrayList<>();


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

        if (PosSession.getInstance(context).isLoaded()) {

            if (!OrderOperations.getInstance(context).collectPendingItem(pixTransactions)) {

                ArrayList<PaymentMethod> branches = PosSession.getInstance(context).getPaymentConditions();

                for (PaymentMethod payment : branches) {

                    if (payment.getId() == branchId) {

                        if (payment.getBankId() != 0) {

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

                            PixPaymentTask getPayment = new PixPaymentTask(context, payment.getBankId(), amountTotal,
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
                                pix.setEnterpriseId(PosSession.getInstance(context).getEnterpriseId());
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
        terminals = PosSession.getInstance(context).getProducts();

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
        Invoice enterprise = PosSession.getInstance(context).getEnterprise();
        ArrayList<Organization> organizations = PosSession.getInstance(context).getOrganizations();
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
        Invoice enterprise = PosSession.getInstance(context).getEnterprise();

        if (enterprise != null) {

            int mode = PosSession.getInstance(context).getOperationMode();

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
        Invoice enterprise = PosSession.getInstance(context).getEnterprise();
        nfeManager.configure(enterprise);
        ArrayList<Organization> organizations = PosSession.getInstance(context).getOrganizations();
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
            newItem.setPriceDecimals(PosSession.getInstance(context).getValueDecimalPlaces());
            newItem.setQuantityDecimals(PosSession.getInstance(context).getQuantityDecimalPlaces());

            ArrayList<TransactionResponse> lsImages = PosSession.getInstance(context).getProductSummaries();

            // The first getTaxes entry whose message equals the item code supplies the data URI;
            // with no match, the name stays unset.
            for (TransactionResponse image : lsImages) {

                if (image.getMessage().equals(item.getCode())) {

                    newItem.setName(AppUtils.encodeImageToDataUri(context, image.getSignature()));
                    break;

                }
            }

            payments = PosSession.getInstance(context).getSale().getItems();

            for (SaleItem payment : payments) {

                tableItems.add(new OrderItem(payment.getDescription(), payment.getQuantity(), payment.getUnitPrice(),
                        payment.getTotalPrice(), PosSession.getInstance(context).getValueDecimalPlaces(),
                        PosSession.getInstance(context).getQuantityDecimalPlaces()));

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

        if (PosSession.getInstance(context).isLoaded()) {

            CardTransaction cardTransaction;
            OrderExtras terminal = PosSession.getInstance(context).getDeviceConfig();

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

                        for (BankEntry providers : PosSession.getInstance(context).getBankAccounts()) {

                            if (providers.getId() == operationWay) {

                                benefitKey = XmlValueReader.selectValue(context, "XML/TEFPAYGOAUTH", providers.getNotes());
                                terminalType = providers.getCode();
                                pinCode = XmlValueReader.selectValue(context, "XML/TEFSTONECODE", providers.getNotes());
                                pinCai = XmlValueReader.selectValue(context, "XML/TEFPAYGOID", providers.getNotes());
                                paymentKey = XmlValueReader.selectValue(context, "XML/TEFPAYGOSERVER", providers.getNotes());
                                paymentToken = XmlValueReader.selectValue(context, "XML/TEFPAGBANKCODE", providers.getNotes());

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
                        ArrayList<PaymentMethod> methods = PosSession.getInstance(context).getPaymentConditions();

                        for (PaymentMethod method : methods) {

                            if (method.getId() == branchId) {

                                prefixVD = method.getName();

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

                            String[] args = res.split("\\|", -1);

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
                                cardTransaction.setEnterpriseId(PosSession.getInstance(context).getEnterpriseId());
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

                if (PosSession.getInstance(context).isLoaded()) {

                    OrderExtras terminal = PosSession.getInstance(context).getDeviceConfig();

                    if (terminal != null) {

                        if (terminal.getNote() != null && !terminal.getNote().isEmpty()) {

                            if (terminal.isEnabled()) {

                                String terminalName = terminal.getKeyName();
                                String terminalPort = "0";
                                String pinPadMessage = "PDVDROID";

                                if (PosSession.getInstance(context).isLoaded()) {


                                    DocumentBuilderFactory dbFactory = null;
                                    DocumentBuilder dBuilder = null;
                                    Document doc = null;
                                    XPath xpath = null;
                                    Node node = null;
                                    InputSource input = null;
                                    StringReader reader = null;

                                    String token = PosSession.getInstance(context).getToken();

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


                                // The port sent is the code of the first getBankAccounts entry whose
                                // id equals getDepth. It stays "0" when none matches.
                                int transactionProvider = terminal.getDepth();
                                ArrayList<BankEntry> terminals = PosSession.getInstance(context).getBankAccounts();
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
     * Text fields pass through FiscalTextUtils.removeAccents, except the seller name, which falls back to
     * "S/N" when null or empty.
     */
    private ReceiptHeader buildSaleInfo(Invoice rs) {

        ReceiptHeader receipt = new ReceiptHeader();
        receipt.setCorporateName(FiscalTextUtils.removeAccents(rs.getName()));
        receipt.setCnpj(rs.getSeries());
        receipt.setModel(rs.getModel());
        receipt.setStateRegistration(rs.getIssueDate());
        receipt.setAddress(FiscalTextUtils.removeAccents(rs.getEnvironment()));

        String name = "S/N";
        if (rs.getSellerName() != null && !rs.getSellerName().isEmpty())
            name = rs.getSellerName();

        receipt.setNumber(name);

        receipt.setDistrict(FiscalTextUtils.removeAccents(rs.getOperationType()));
        receipt.setCity(FiscalTextUtils.removeAccents(rs.getRecipientName()));
        receipt.setState(rs.getRecipientDocument());
        receipt.setZipCode(rs.getCityName());

        return receipt;

    }



    // ════════════════════════════════════════════════════════════════
    // IMPRESSÃO DE PEDIDO DE COMPRA
    // ════════════════════════════════════════════════════════════════

    private PrintConfig printPurchaseOrder(Invoice invoice, Order order,
                                            int margin, int height, int width, int density) {
        // Returns null when there is no order or no printer available. Callers must handle a null
        // config.
        if (order == null || !isPrinterAvailable()) return null;

        // Null values are printed unless the XML setting reads exactly "1".
        boolean printNulls = !XmlValueReader.selectValue(context, "XML/DONTPRINTNULLVALUES",
                invoice.getDigest()).equals("1");
        ArrayList<Organization> organizations = PosSession.getInstance(context).getOrganizations();
        // Formatters are local to the call. SimpleDateFormat must not be shared across threads
        // without synchronization.
        DateFormat dtFmt   = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat TimeFmt = new SimpleDateFormat("HH:mm:ss");
        DocumentPrintData data = new DocumentPrintData();
        ReceiptHeader header = buildSaleInfo(invoice);
        // The emission type is shown as a header note only when it is non-empty.
        if (invoice.getEmissionType() != null && !invoice.getEmissionType().isEmpty())
            header.setPhone(invoice.getEmissionType());
        data.setIssuer(header);
        data.setTitle("PEDIDO DE COMPRA");
        data.setDate(dtFmt.format(order.getDate()));
        data.setTime(TimeFmt.format(order.getDate()));

        String phone = extractProductCode(organizations, order.getSupplier());

        data.setNotice(String.format("Pedido: %s\nFornecedor: %s\nContato: %s",
                order.getCode(), order.getSupplierDescription(), phone));

        int totalItems = 0;
        double totalPrice = 0;
        for (OrderProduct product : order.getItems()) {
            totalPrice += product.getTotalPrice();
            // Quantities below 1, such as fractional or zero ones, count as one item each. Larger
            // ones are added through an int compound assignment, so the sum is truncated at each
            // step: 0.5, 2.5 and 3 give 1, then (int)(1 + 2.5) = 3, then 6.
            if (product.getQuantity() < 1) totalItems++;
            else totalItems += product.getQuantity();
            // The line is counted in the totals before this skip. Zero-priced lines hidden by the
            // setting still add to the printed quantity and subtotal.
            if (product.getTotalPrice() == 0 && !printNulls) continue;
            // Quantities use invoice.getItemCount() as the formatting argument, while prices and
            // totals use invoice.getQuantity().
            data.getItems().add(new NfeDocItem("", FiscalTextUtils.removeAccents(product.getDescription()),
                    AppUtils.formatDecimal(product.getQuantity(), invoice.getItemCount()) + " x",
                    "", AppUtils.formatDecimal(product.getUnitPrice(), invoice.getQuantity()),
                    AppUtils.formatDecimal(product.getTotalPrice(), invoice.getQuantity()), null));
        }

        data.setItemCount(AppUtils.formatDecimal(totalItems, invoice.getItemCount()));
        data.setTotalValue(AppUtils.formatDecimal(totalPrice, invoice.getQuantity()));
        // The printed total is the order's paid amount, not the summed subtotal, so the two can
        // differ.
        data.setAmountDue(AppUtils.formatDecimal(order.getPaid(), invoice.getQuantity()));

        // If no branch id matches the order's payment, the payment name stays empty. A payment
        // entry is still added.
        String paymentName = "";
        for (PaymentMethod item : PosSession.getInstance(context).getPaymentConditions()) {
            if (order.getPayment() == item.getId()) {
                paymentName = item.getName();
                break;
            }
        }
        data.getPayments().add(new NfePayment(paymentName, ""));

        // Margin, height, width and density are passed through unchanged to the print config.
        PrintConfig config = new PrintConfig();
        config.setMargin(margin);
        config.setHeight(height);
        config.setWidth(width);
        config.setDensity(density);
        config.setSource(DocumentType.Document);
        config.setPalette(data);
        return config;
    }

    // ════════════════════════════════════════════════════════════════
    // Carregamento de uma venda do PDV
    // ════════════════════════════════════════════════════════════════

    private SaleDocument loadPos(int idPos) {
        SaleDocument sale = null;
        // Ids of zero or below return null without touching the database.
        if (idPos <= 0) return null;
        try {
            // The id is formatted with %d, so the WHERE clause contains only digits.
            ContentValues vPos = database.queryFirstRow("POS", String.format("WHERE %s = %d", "IdPos", idPos));
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            // A missing POS row leaves sale null, and null is returned.
            if (vPos != null) {
                // ContentValues returns null for a missing column. Unboxing that null into an int
                // throws, which also makes the load return null.
                int series = vPos.getAsInteger("Series");
                String code = vPos.getAsString("Code");
                String client = vPos.getAsString("Client");
                String clientDescription = vPos.getAsString("ClientDescription");
                String taxNumber = vPos.getAsString("TaxNumber");
                Date date = null;
                // Date columns hold text in dd/MM/yyyy HH:mm:ss. Null or "0" means no date. Any
                // other format throws ParseException, and the whole load then returns null.
                if (vPos.getAsString("Date") != null && !vPos.getAsString("Date").equals("0"))
                    date = df.parse(vPos.getAsString("Date"));
                String address = vPos.getAsString("Address");
                String neighborhood = vPos.getAsString("Neighborhood");
                String city = vPos.getAsString("City");
                String zipCode = vPos.getAsString("ZipCode");
                String state = vPos.getAsString("State");
                String doorNumber = vPos.getAsString("DoorNumber");
                String addressComplement = vPos.getAsString("Complement");
                long ibgeCode = vPos.getAsLong("CityCode");
                int payment = vPos.getAsInteger("Payment");
                double total = vPos.getAsDouble("Total");
                double paid = vPos.getAsDouble("Paid");
                double balance = vPos.getAsDouble("Balance");
                double discount = vPos.getAsDouble("Discount");
                double addition = vPos.getAsDouble("Addition");
                int cfop = vPos.getAsInteger("CFOP");
                String xml = vPos.getAsString("XML");
                Date authorizationDate = null;
                if (vPos.getAsString("AuthorizationDate") != null && !vPos.getAsString("AuthorizationDate").equals("0"))
                    authorizationDate = df.parse(vPos.getAsString("AuthorizationDate"));
                String protocolNumber = vPos.getAsString("ProtocolNumber");
                Date protocolDate = null;
                if (vPos.getAsString("ProtocolDate") != null && !vPos.getAsString("ProtocolDate").equals("0"))
                    protocolDate = df.parse(vPos.getAsString("ProtocolDate"));
                int status = vPos.getAsInteger("Status");
                int type = vPos.getAsInteger("Type");
                String posKey = vPos.getAsString("PosKey");
                String observations = vPos.getAsString("Observations");
                int idEnterprise = vPos.getAsInteger("IdEnterprise");
                ArrayList<SaleItem> items = new ArrayList<>();
                ArrayList<PosPayment> payments = new ArrayList<>();
                ArrayList<TransactionInfo> transactions = new ArrayList<>();
                ArrayList<PixPayment> adjustments = new ArrayList<>();
                // The header is built first with empty lists. The product, payment, transaction
                // and Pix rows are then added to it.
                sale = new SaleDocument(idPos, series, code, client, clientDescription, taxNumber, date,
                        address, neighborhood, city, zipCode, state, doorNumber, addressComplement,
                        ibgeCode, payment, total, paid, balance, discount, addition, cfop,
                        xml, authorizationDate, protocolNumber, protocolDate, status, type,
                        posKey, observations, idEnterprise, payments, items, transactions, adjustments);
                ArrayList<ContentValues> vProducts = database.queryRows("POSProducts", String.format("WHERE %s = %d", "IdPos", idPos));
                // A null result from queryRows is treated as no rows.
                if (vProducts != null)
                    for (ContentValues v : vProducts) {
                        int idProduct = v.getAsInteger("IdPosProduct");
                        String productCode = v.getAsString("Code");
                        String grill = v.getAsString("Grill");
                        String description = v.getAsString("Description");
                        int iType = v.getAsInteger("Type");
                        double unitPrice = v.getAsDouble("UnitPrice");
                        double quantity = v.getAsDouble("Quantity");
                        double totalPrice = v.getAsDouble("TotalPrice");
                        double productDiscount = v.getAsDouble("Discount");
                        int discountType = v.getAsInteger("DiscountType");
                        double discountPercentage = v.getAsDouble("DiscountPercentage");
                        double productAddition = v.getAsDouble("Addition");
                        double additionPercentage = v.getAsDouble("AdditionPercentage");
                        double discountUser = v.getAsDouble("DiscountUser");
                        double discountUserPercentage = v.getAsDouble("DiscountUserPercentage");
                        double taxValue1 = v.getAsDouble("TaxValue1");
                        double taxValue1Calc = v.getAsDouble("TaxValue1Calc");
                        double taxValue1Part = v.getAsDouble("TaxValue1Part");
                        double taxValue2 = v.getAsDouble("TaxValue2");
                        double taxValue2Calc = v.getAsDouble("TaxValue2Calc");
                        double taxValue2Part = v.getAsDouble("TaxValue2Part");
                        double taxValue3 = v.getAsDouble("TaxValue3");
                        double taxValue3Calc = v.getAsDouble("TaxValue3Calc");
                        double taxValue3Part = v.getAsDouble("TaxValue3Part");
                        double taxValue4 = v.getAsDouble("TaxValue4");
                        double taxValue4Calc = v.getAsDouble("TaxValue4Calc");
                        double taxValue4Part = v.getAsDouble("TaxValue4Part");
                        int productCFOP = v.getAsInteger("CFOP");
                        String productObservations = v.getAsString("Observations");
                        String productOptions = v.getAsString("Options");
                        SaleItem item = new SaleItem(idProduct, productCode, grill, description, iType,
                                unitPrice, quantity, totalPrice, productDiscount, discountType,
                                discountPercentage, productAddition, additionPercentage,
                                discountUser, discountUserPercentage, taxValue1, taxValue1Calc, taxValue1Part, taxValue2, taxValue2Calc, taxValue2Part,
                                taxValue3, taxValue3Calc, taxValue3Part, taxValue4, taxValue4Calc, taxValue4Part, productCFOP,
                                productObservations, productOptions, idPos);
                        sale.getItems().add(item);
                    }
                ArrayList<ContentValues> vPayments = database.queryRows("POSPayments", String.format("WHERE %s = %d", "IdPos", idPos));
                if (vPayments != null)
                    for (ContentValues v : vPayments) {
                        int paymentItem = v.getAsInteger("IdPosPayment");
                        int paymentType = v.getAsInteger("Payment");
                        double value = v.getAsDouble("Value");
                        PosPayment orderPayment = new PosPayment(paymentItem, paymentType, value, idPos);
                        sale.getPayments().add(orderPayment);
                    }
                ArrayList<ContentValues> vTransactions = database.queryRows("POSTransactions", String.format("WHERE %s = %d", "IdPos", idPos));
                if (vTransactions != null)
                    for (ContentValues v : vTransactions) {
                        int transactionItem = v.getAsInteger("IdPosTransaction");
                        int transactionPayment = v.getAsInteger("Payment");
                        int transactionTypePayment = v.getAsInteger("IdTransaction");
                        TransactionInfo transactionInfo = new TransactionInfo(transactionItem, transactionPayment, transactionTypePayment, idPos);
                        sale.getReferences().add(transactionInfo);
                    }
                ArrayList<ContentValues> vAdjustments = database.queryRows("POSPixTransactions", String.format("WHERE %s = %d", "IdPos", idPos));
                if (vAdjustments != null)
                    for (ContentValues v : vAdjustments) {
                        int adjustmentItem = v.getAsInteger("IdPosPixTransaction");
                        int adjustmentPayment = v.getAsInteger("Payment");
                        int adjustmentType = v.getAsInteger("IdPixTransaction");
                        PixPayment adjustment = new PixPayment(adjustmentItem, adjustmentPayment, adjustmentType, idPos);
                        sale.getAdjustments().add(adjustment);
                    }
            }
        } catch (Exception e) {
            // Any failure discards the partly built sale and returns null.
            e.printStackTrace();
            return null;
        }
        return sale;
    }

    // ════════════════════════════════════════════════════════════════
    // IMPRESSÃO - Pedido de Venda
    // ════════════════════════════════════════════════════════════════

    private PrintConfig printSaleOrder(Invoice invoice, SaleOrder order, int margin, int height, int width, int density) {
        // The sale already held by this processor takes precedence, and the session sale is the
        // fallback.
        SaleDocument sale = currentSale;
        if (sale == null) {
            sale = PosSession.getInstance(context).getSale();
        }
        // The printer check runs after the sale lookup. Without a printer the result is null.
        if (!isPrinterAvailable())
            return null;
        boolean printNulls = !XmlValueReader.selectValue(context, "XML/DONTPRINTNULLVALUES",
                invoice.getDigest()).equals("1");
        ArrayList<Organization> organizations = PosSession.getInstance(context).getOrganizations();
        DateFormat dtFmt   = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat TimeFmt = new SimpleDateFormat("HH:mm:ss");
        DocumentPrintData data = new DocumentPrintData();
        ReceiptHeader header = buildSaleInfo(invoice);
        if (invoice.getEmissionType() != null && !invoice.getEmissionType().isEmpty())
            header.setPhone(invoice.getEmissionType());
        data.setIssuer(header);
        data.setTitle("PEDIDO DE VENDA");
        // Without an order, the receipt is built from the sale. If there is no sale either,
        // nothing is printed.
        if (order == null) {
            if (sale == null)
                return null;
            // This branch prints the current time, not the sale's date.
            Date aux = new Date(System.currentTimeMillis());
            String seller = "";
            String phone = "";

            data.setDate(dtFmt.format(aux));
            data.setTime(TimeFmt.format(aux));
            seller = PosSession.getInstance(context).getUserEmail();
            data.setAttendant(seller);
            data.setNumber(sale.getCode());
            phone = "";
            // Contact lookup runs only when the sale has a client. Otherwise the contact is empty.
            if (sale.getClient() != null && !sale.getClient().isEmpty())
                phone = extractProductCode(organizations, sale.getClient());
            data.setNotice(String.format("Pedido: %s\nCliente: %s\nVendedor: %s\nContato: %s",
                    sale.getCode(), (sale != null && sale.getClientDescription() != null ?
                            sale.getClientDescription() : ""), seller, phone));
            int totalItems = 0;
            double totalPrice = 0;
            for (SaleItem product : sale.getItems()) {
                totalPrice += product.getTotalPrice();
                if (product.getQuantity() < 1)
                    totalItems++;
                else
                    totalItems += product.getQuantity();
                if (product.getTotalPrice() == 0 && !printNulls)
                    continue;
                data.getItems().add(new NfeDocItem("", FiscalTextUtils.removeAccents(product.getDescription()),
                        AppUtils.formatDecimal(product.getQuantity(), invoice.getItemCount()) + " x",
                        "", AppUtils.formatDecimal(product.getUnitPrice(), invoice.getQuantity()),
                        AppUtils.formatDecimal(product.getTotalPrice(), invoice.getQuantity()), null));
            }
            data.setItemCount(AppUtils.formatDecimal(totalItems, invoice.getItemCount()));
            data.setTotalValue(AppUtils.formatDecimal(totalPrice, invoice.getQuantity()));
            // As with orders, the total is the paid amount, not the item sum.
            data.setAmountDue(AppUtils.formatDecimal(sale.getPaid(), invoice.getQuantity()));
            String paymentName = "";
            for (PaymentMethod item : PosSession.getInstance(context).getPaymentConditions()) {
                if (sale.getPayment() == item.getId()) {
                    paymentName = item.getName();
                    break;
                }
            }
            data.getPayments().add(new NfePayment(paymentName, ""));
            // The acknowledgement line is appended after the details in both branches.
            data.setNotice(data.getNotice() + "\n" + "Recebi e conferi os produtos acima.");
        } else {
            data.setDate(dtFmt.format(order.getDate()));
            data.setTime(TimeFmt.format(order.getDate()));
            String seller = "";
            // The seller is the description of the organization whose code equals getSeller2(). It
            // is empty when there is no match.
            if (order.getSeller2() != null && !order.getSeller2().isEmpty()) {
                for (Organization item : organizations) {
                    if (!item.getCode().equals(order.getSeller2())) continue;
                    seller = item.getDescription();
                    break;
                }
            }
            data.setAttendant(seller);
            data.setNumber(order.getCode());
            // This branch looks up the contact by getClientName(), not by a client code.
            String phone = extractProductCode(organizations, order.getClientName());
            data.setNotice(String.format("Pedido: %s\nCliente: %s\nVendedor: %s\nContato: %s", order.getCode(),
                    order.getClientDescription(), seller, phone));
            int totalItems = 0;
            double totalPrice = 0;
            for (SaleOrderProduct product : order.getItems()) {
                totalPrice += product.getTotalPrice();
                if (product.getQuantity() < 1)
                    totalItems++;
                else
                    totalItems += product.getQuantity();
                if (product.getTotalPrice() == 0 && !printNulls)
                    continue;
                data.getItems().add(new NfeDocItem("", FiscalTextUtils.removeAccents(product.getDescription()),
                        AppUtils.formatDecimal(product.getQuantity(), invoice.getItemCount()) + " x",
                        "", AppUtils.formatDecimal(product.getUnitPrice(), invoice.getQuantity()),
                        AppUtils.formatDecimal(product.getTotalPrice(), invoice.getQuantity()), null));
            }
            data.setItemCount(AppUtils.formatDecimal(totalItems, invoice.getItemCount()));
            data.setTotalValue(AppUtils.formatDecimal(totalPrice, invoice.getQuantity()));
            data.setAmountDue(AppUtils.formatDecimal(order.getPaid(), invoice.getQuantity()));
            String paymentName = "";
            for (PaymentMethod item : PosSession.getInstance(context).getPaymentConditions()) {
                if (order.getPayment() == item.getId()) {
                    paymentName = item.getName();
                    break;
                }
            }
            data.getPayments().add(new NfePayment(paymentName, ""));
            data.setNotice(data.getNotice() + "\n" + "Recebi e conferi os produtos acima.");
        }
        PrintConfig config = new PrintConfig();
        config.setMargin(margin);
        config.setHeight(height);
        config.setWidth(width);
        config.setDensity(density);
        config.setSource(DocumentType.Document);
        config.setPalette(data);
        return config;
    }

    // ════════════════════════════════════════════════════════════════
    // Sincronização de estoque entre produtos relacionados
    // ════════════════════════════════════════════════════════════════

    private void syncProductStock(int pinLength, int idTransaction) {
        // Busca o valor de referência:
        // 1. Registro com o mesmo pinLength
        // 2. Senão, registro com o mesmo idTransaction
        ArrayList<PaymentTransaction> transactions = PosSession.getInstance(context).getProducts();
        // The reference tip comes from the first entry with the same pinLength. Failing that, it
        // comes from the entry whose transaction id is idTransaction. If neither exists it stays
        // 0.
        double tip = 0;
        boolean tipFound = false;
        for (PaymentTransaction trans : transactions) {
            if (trans.getPinLength() == pinLength) {
                tip = trans.getTip();
                tipFound = true;
                break;
            }
        }
        if (!tipFound) {
            for (PaymentTransaction trans : transactions) {
                if (trans.getTransactionId() == idTransaction) {
                    tip = trans.getTip();
                    break;
                }
            }
        }
        // Busca todos os produtos com o mesmo pinLength
        for (PaymentTransaction trans : transactions) {
            if (trans.getTransactionId() == pinLength)
                continue;
            // Only entries sharing pinLength with a different tip are touched. The comparison is
            // exact on doubles.
            if (trans.getPinLength() == pinLength && trans.getTip() != tip) {
                // Entries without an active stock-control entry for their installments are left as
                // they are.
                if (!IbsCbsXmlBuilder.hasActiveEntry(context, trans.getInstallments()))
                    continue;
                // The in-memory entry is updated before the database write, so the session list
                // and the Products row end up with the same value. The value is written as
                // String.valueOf(double), so 12 is stored as "12.0".
                trans.setTip(tip);
                ArrayList<ColumnValue> params = new ArrayList<>();
                params.add(new ColumnValue("RealStock", String.valueOf(trans.getTip())));
                database.updateById(trans.getTransactionId(), params, "Products",
                        "IdProduct", true);
            }
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Envio para o PinPad
    // ════════════════════════════════════════════════════════════════

    private void sendToPinPad(String pinPadIP, String message, String terminalID,
                               String description, String imageUrl, String serverUrl,
                               String token) throws Exception {
        // Nothing is sent when TefManager already reports enabled for this message.
        if (TefManager.isEnabled(message)) return;
        // This default is kept when the session is not loaded, the token is empty, the node is
        // missing, or parsing fails.
        String pinPadString = "PDVDROID";
        if (PosSession.getInstance(context).isLoaded()) {
            String configXml = PosSession.getInstance(context).getToken();
            // The session token is parsed as an XML config with a /Config/PinPadString node. Parse
            // errors are logged and ignored.
            if (!configXml.isEmpty()) {
                try {
                    javax.xml.parsers.DocumentBuilderFactory df2 = javax.xml.parsers.DocumentBuilderFactory.newInstance();
                    df2.setNamespaceAware(true);
                    org.w3c.dom.Document doc2 = df2.newDocumentBuilder().parse(
                            new org.xml.sax.InputSource(new java.io.StringReader(configXml)));
                    javax.xml.xpath.XPath xp2 = javax.xml.xpath.XPathFactory.newInstance().newXPath();
                    org.w3c.dom.Node nPinPad = (org.w3c.dom.Node) xp2.evaluate(
                            "/Config/PinPadString", doc2, javax.xml.xpath.XPathConstants.NODE);
                    if (nPinPad != null) pinPadString = nPinPad.getTextContent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        String command = TefManager.getInstance(context).buildConfigCommand(
                message, terminalID, description, imageUrl, serverUrl, token, pinPadString);
        // A null command means nothing is sent and nothing is enabled.
        if (command != null) {
            ServiceClient connection = new ServiceClient(context, pinPadIP, command, 60000);
            connection.sendTcpRequest();
            String reply = connection.getResponse();
            if (reply == null) reply = "";
            // The connection is closed only after the response has been read.
            connection.disconnect();
            if (!reply.isEmpty()) {
                if (reply.contains("ERROR")) {
                    // The error text is the second '|'-separated field, with line breaks turned
                    // into spaces so the exception message stays on one line. "ERROR|bad
                    // terminal\r\n" gives "bad terminal  ". A reply containing ERROR but no '|'
                    // throws ArrayIndexOutOfBoundsException here instead.
                    String error = reply.split("\\|")[1].replace("\n", " ").replace("\r", " ");
                    throw new Exception(error);
                } else TefManager.setEnabled(true);
            }
        }
    }

    // ════════════════════════════════════════════════════════════════
    // Verificações auxiliares
    // ════════════════════════════════════════════════════════════════

    /**
     * Verifica se o método de pagamento informado tem parcelas em aberto.
     */
    private boolean hasUnpaidPayments(int payment) {
        try {

            // The loop does not stop at the first match, so every branch with this id is checked.
            for (PaymentMethod item : PosSession.getInstance(context).getPaymentConditions()) {
                if (item.getId() != payment)
                    continue;
                String flags = item.getFlags();
                // The method qualifies only when flags has at least four characters, the fourth
                // (index 3) is '1', and there is at least one deadline. "0001" passes; "001" and
                // "0010" do not.
                if (flags == null || flags.isEmpty() || flags.length() <= 3 ||
                        !String.valueOf(flags.toCharArray()[3]).equals("1") ||
                        item.getDeadlines() == null || item.getDeadlines().size() <= 0)
                    continue;
                for (PaymentDeadline paymentDeadline : item.getDeadlines()) {
                    // Returns true on the first enabled deadline whose status differs from the
                    // PAID code. Disabled deadlines are ignored.
                    if (paymentDeadline.isEnabled() &&
                            paymentDeadline.getStatus() != PosConstants.PaymentStatus.PAID.getCode())
                        return true;
                }
            }
        } catch (Exception e) {
            // Any exception is logged and the method reports false.
            e.printStackTrace();
        }
        return false;
    }

    private boolean checkStock(int transactionId, double qty) {
        Invoice branch = PosSession.getInstance(context).getEnterprise();
        String message = "";
        boolean result = true;
        boolean checkStock;

        if (branch != null) {
            //Stock check flags of the branch for normal and demo mode
            int operationMode = PosSession.getInstance(context).getOperationMode();
            // Stock is checked only when the bit for the current operation mode is set: 0x100 in
            // normal mode, 0x200 in demo mode. In any other mode no check runs and the method
            // returns true without a message.
            checkStock = operationMode == ServerMode.NORMAL.getCode() && (branch.getCfop() & 0x100) == 0x100;
            checkStock = checkStock || (operationMode == ServerMode.DEMO.getCode() && (branch.getCfop() & 0x200) == 0x200);

            if (checkStock) {
                ArrayList<PaymentTransaction> terminals = PosSession.getInstance(context).getProducts();
                PaymentTransaction product = null;

                for (final PaymentTransaction _product : terminals) {
                    if (_product.getTransactionId() == transactionId) {
                        product = _product;
                        break;
                    }
                }

                //Check if product composition
                boolean isComposition = false;

                // Compositions count only once the session is loaded. isComposition is true only
                // when product is non-null, so the loop below can dereference it.
                if (PosSession.getInstance(context).isLoaded() && product != null) {
                    isComposition = product.getBatch() == CompositionType.COMPOSITION_PERCENTAGE.getCode() || product.getBatch() == CompositionType.COMPOSITION_QUANTITY.getCode();
                }

                if (isComposition) {
                    for (ProductComposition item : product.getReceipts()) {
                        for (final PaymentTransaction _product : terminals) {
                            if (_product.getTerminalCode().equals(item.getCode())) {
                                // Each component needs the sold quantity times its quantity in the
                                // composition. For example, selling 3 of a product with a
                                // component quantity of 0.5 needs 1.5. A percentage composition
                                // divides it by 100, as the stock subtraction does.
                                double currentQuantity = qty * item.getQuantity()
                                        / (product.getBatch() == CompositionType.COMPOSITION_PERCENTAGE.getCode() ? 100.0 : 1);

                                //Round quantity by the branch setting
                                currentQuantity = AppUtils.roundHalfUp(currentQuantity, branch.getItemCount());

                                // A shortage in any component stops the check of the remaining
                                // components. The alert message replaces any minimum-stock
                                // warnings gathered so far.
                                if (_product.getTip() < currentQuantity) {
                                    //Process alert
                                    if (branch.getPriority() == AlertMode.ALERT_BLOCK.getCode()) {
                                        message = String.format(context.getApplicationContext().getResources().getString(R.string.StockErrorComposition), _product.getTerminalCode(), _product.getOperatorCode());
                                        result = false;
                                    } else if (branch.getPriority() == AlertMode.ALERT.getCode()) {
                                        message = String.format(context.getApplicationContext().getResources().getString(R.string.StockWarningComposition), _product.getTerminalCode(), _product.getOperatorCode());
                                    }

                                    break;
                                } else if (_product.getTip() + currentQuantity < _product.getTotal()) {
                                    message += String.format(context.getApplicationContext().getResources().getString(R.string.StockMinimumWarningComposition), _product.getTerminalCode(), _product.getOperatorCode()) + "\n";
                                    //Process warning message

                                }

                                // Only the first product with the component's code is checked.
                                break;
                            }
                        }
                    }
                } else {
                    // An unknown transaction id means nothing is checked and the sale is allowed.
                    if (product != null) {
                        // Available stock covers the quantity. Only falling below the minimum
                        // produces a warning, which never blocks.
                        if (product.getTip() >= qty) {
                            if (product.getTip() + qty < product.getTotal()) {
                                message += String.format(context.getApplicationContext().getResources().getString(R.string.StockMinimumWarning), product.getTerminalCode(), product.getOperatorCode());
                                //Warning message
                            }
                        } else {
                            //Process alert
                            if (branch.getPriority() == AlertMode.ALERT_BLOCK.getCode()) {
                                message = String.format(context.getApplicationContext().getResources().getString(R.string.StockError), product.getTerminalCode(), product.getOperatorCode());
                                result = false;
                            } else if (branch.getPriority() == AlertMode.ALERT.getCode()) {
                                message = String.format(context.getApplicationContext().getResources().getString(R.string.StockWarning), product.getTerminalCode(), product.getOperatorCode());
                            }
                        }
                    }
                }
            }
        }

        // At most one toast is shown per call, built from whatever message is left at the end.
        if (!message.isEmpty()) {
            ViewUtils.showToast(context, message, Toast.LENGTH_LONG);
        }

        return result;
    }

    private boolean checkGrillStock(int transactionId, String grill, double quantity){
        // The base product check runs first. If it blocks, the grill check is skipped. If it only
        // warns, its toast is already shown and this check may show a second one.
        boolean result = checkStock(transactionId, quantity);

        if (!result){
            return result;
        }

        Invoice branch = PosSession.getInstance(context).getEnterprise();
        String message = "";
        boolean checkStock;

        if (branch != null) {
            int operationMode = PosSession.getInstance(context).getOperationMode();
            checkStock = operationMode == ServerMode.NORMAL.getCode() && (branch.getCfop() & 0x100) == 0x100;
            checkStock = checkStock || (operationMode == ServerMode.DEMO.getCode() && (branch.getCfop() & 0x200) == 0x200);

            if (checkStock) {
                ArrayList<PaymentTransaction> terminals = PosSession.getInstance(context).getProducts();
                PaymentTransaction product = null;

                for (final PaymentTransaction _product : terminals) {
                    if (_product.getTransactionId() == transactionId) {
                        product = _product;
                        break;
                    }
                }

                if (product != null) {
                    Limit productGrill = null;

                    for (final Limit _productGrill : product.getItems()){
                        if (_productGrill.getName().equals(grill)){
                            productGrill = _productGrill;
                            break;
                        }
                    }

                    if (productGrill != null){
                        // The grill's quantity is compared with the raw requested quantity,
                        // without rounding.
                        if (productGrill.getMax() < quantity){
                            //Process alert
                            if (branch.getPriority() == AlertMode.ALERT_BLOCK.getCode()) {
                                message = String.format(context.getApplicationContext().getResources().getString(R.string.StockErrorGrill), productGrill.getCode(), product.getTerminalCode(), product.getOperatorCode());
                                result = false;
                            } else if (branch.getPriority() == AlertMode.ALERT.getCode()) {
                                message = String.format(context.getApplicationContext().getResources().getString(R.string.StockWarningGrill), productGrill.getCode(), product.getTerminalCode(), product.getOperatorCode());
                            }
                        }
                    }
                }
            }
        }

        if (!message.isEmpty()){
            ViewUtils.showToast(context, message, Toast.LENGTH_LONG);
        }

        return result;
    }

    private boolean checkGrillStocks(int transactionId, ArrayList<String> grills, double quantity){
        boolean result = checkStock(transactionId, quantity);

        if (!result){
            return result;
        }

        Invoice branch = PosSession.getInstance(context).getEnterprise();
        String message = "";
        boolean checkStock;

        if (branch != null) {
            int operationMode = PosSession.getInstance(context).getOperationMode();
            checkStock = operationMode == ServerMode.NORMAL.getCode() && (branch.getCfop() & 0x100) == 0x100;
            checkStock = checkStock || (operationMode == ServerMode.DEMO.getCode() && (branch.getCfop() & 0x200) == 0x200);

            if (checkStock) {
                ArrayList<PaymentTransaction> terminals = PosSession.getInstance(context).getProducts();
                PaymentTransaction product = null;

                for (final PaymentTransaction _product : terminals) {
                    if (_product.getTransactionId() == transactionId) {
                        product = _product;
                        break;
                    }
                }

                if (product != null) {
                    for (final Limit _productGrill : product.getItems()) {
                        // Each grill item is compared against the list only once, even if a name
                        // repeats. Later alerts replace earlier messages, but once result is false
                        // it stays false.
                        for (final String grill : grills) {
                            if (_productGrill.getName().equals(grill)) {
                                if (_productGrill.getMax() < quantity) {
                                    //Process alert
                                    if (branch.getPriority() == AlertMode.ALERT_BLOCK.getCode()) {
                                        message = String.format(context.getApplicationContext().getResources().getString(R.string.StockErrorGrill), _productGrill.getCode(), product.getTerminalCode(), product.getOperatorCode());
                                        result = false;
                                    } else if (branch.getPriority() == AlertMode.ALERT.getCode()) {
                                        message = String.format(context.getApplicationContext().getResources().getString(R.string.StockWarningGrill), _productGrill.getCode(), product.getTerminalCode(), product.getOperatorCode());
                                    }
                                }

                                break;
                            }
                        }
                    }

                }
            }
        }

        if (!message.isEmpty()){
            ViewUtils.showToast(context, message, Toast.LENGTH_LONG);
        }

        return result;
    }

    private boolean checkMenuOptionStock(int transactionId, ArrayList<String> menuOptions, double qty) {
        boolean result = checkStock(transactionId, qty);

        if (!result) {
            return result;
        }

        Invoice branch = PosSession.getInstance(context).getEnterprise();
        String message = "";
        boolean checkStock;

        if (branch != null) {
            int operationMode = PosSession.getInstance(context).getOperationMode();
            checkStock = operationMode == ServerMode.NORMAL.getCode() && (branch.getCfop() & 0x100) == 0x100;
            checkStock = checkStock || (operationMode == ServerMode.DEMO.getCode() && (branch.getCfop() & 0x200) == 0x200);

            if (checkStock) {
                ArrayList<PaymentTransaction> terminals = PosSession.getInstance(context).getProducts();
                PaymentTransaction product = null;

                for (final PaymentTransaction _product : terminals) {
                    if (_product.getTransactionId() == transactionId) {
                        product = _product;
                        break;
                    }
                }

                if (product != null) {
                    //Check is menu option
                    if (product.getResultCode() == BarcodeType.BARCODE_EAN.getCode() || product.getResultCode() == BarcodeType.BARCODE_EAN_MARGIN.getCode()
                            || product.getResultCode() == BarcodeType.PRODUCT_SEARCH.getCode()
                            || product.getResultCode() == BarcodeType.PRODUCT_SEARCH_MARGIN.getCode()) {

                        // A product with no merchant name has no menu to resolve, so only the base
                        // check applies.
                        if (product.getMerchantName() != null && !product.getMerchantName().isEmpty()) {
                            //Check menu options
                            SaleTicket menu = product.authorize(PosSession.getInstance(context).getProductFlags());

                            if (menu != null){
                                double menuQty;

                                for(final String menuOption : menuOptions) {
                                    menuQty = 1;

                                    String menuOptionDescrption = menuOption;

                                    // Same "description|quantity" format as the stock update, with
                                    // decimal commas accepted and 1 used when parsing fails.
                                    if (menuOption.contains("|")){
                                        String[] vals = menuOption.split("\\|");

                                        if (vals.length > 0){
                                            menuOptionDescrption = vals[0];

                                            if (vals.length > 1){
                                                try{
                                                    menuQty = Double.parseDouble(vals[1].replace(",", "."));
                                                }catch(Exception e){
                                                    e.printStackTrace();
                                                    menuQty = 1;
                                                }
                                            }
                                        }
                                    }

                                    for(final FormField formField : menu.items) {
                                        for(final MenuItem option : formField.items){
                                            String menuDescriptionFiltered = FiscalTextUtils.collapseSpaces(option.name);
                                            menuDescriptionFiltered = menuDescriptionFiltered.toUpperCase();
                                            String menuOptionFiltered = FiscalTextUtils.collapseSpaces(menuOptionDescrption);
                                            menuOptionFiltered = menuOptionFiltered.toUpperCase();

                                            //Check if is the option the user selected on the menu
                                            if (menuDescriptionFiltered.equals(menuOptionFiltered)){
                                                //Get the product linked to the menu option
                                                String productCode = option.productCode;

                                                if (productCode != null && !productCode.isEmpty()){
                                                    //Check stock
                                                    int precision = PosSession.getInstance(context).getQuantityDecimalPlaces();

                                                    //Round quantity by the session setting
                                                    double currentQty = option.productQuantity == 0 ? 1 : option.productQuantity;
                                                    currentQty = currentQty * menuQty;
                                                    currentQty = AppUtils.roundHalfUp(currentQty, precision);

                                                    for (final PaymentTransaction _product : terminals) {
                                                        // Stock is compared only against products of the
                                                        // current branch, and every matching product is
                                                        // evaluated. Each result replaces the message, so
                                                        // only the last one is shown, while a block keeps
                                                        // result false.
                                                        if (_product.getTerminalCode().equals(option.getProductCode()) && _product.getAccountType() == branch.getId()) {
                                                            if (_product.getTip() >= currentQty) {
                                                                if (_product.getTip() + currentQty < _product.getTotal()) {
                                                                    message = String.format(context.getApplicationContext().getResources().getString(R.string.StockMinimumWarningMenuOption), option.getName(), product.getTerminalCode(), product.getOperatorCode());
                                                                    //Warning message
                                                                }
                                                            } else {
                                                                //Process alert
                                                                if (branch.getPriority() == AlertMode.ALERT_BLOCK.getCode()) {
                                                                    message = String.format(context.getApplicationContext().getResources().getString(R.string.StockErrorMenuOption), option.getName(), product.getTerminalCode(), product.getOperatorCode());
                                                                    result = false;
                                                                } else if (branch.getPriority() == AlertMode.ALERT.getCode()) {
                                                                    message = String.format(context.getApplicationContext().getResources().getString(R.string.StockWarningMenuOption), option.getName(), product.getTerminalCode(), product.getOperatorCode());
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
                    }
                }
            }
        }

        if (!message.isEmpty()) {
            ViewUtils.showToast(context, message, Toast.LENGTH_LONG);
        }

        return result;
    }

    /**
     * The first call fixes the context. Later calls return the same instance and ignore their
     * argument.
     */
    public static PaymentProcessor getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new PaymentProcessor(context);
        }
        return instance;
    }

    private double getTotalQuantity() {
        double quantity = 0;

        // Sums getTotalPrice over the items of the current sale. An empty sale gives 0.
        for (int i = 0; i < PosSession.getInstance(context).getSale().getItems().size(); i++) {
            SaleItem saleItem = (SaleItem) PosSession.getInstance(context).getSale().getItems().get(i);
            quantity += saleItem.getTotalPrice();
        }

        return quantity;
    }

    private void adjustMenuOptionStock(ArrayList<PaymentTransaction> terminals, SaleTicket menu, String menuOptions, boolean isCancel){
        if (menuOptions != null && !menuOptions.isEmpty() && menu != null){
            double menuQty;

            // Entries are separated by ';' and each has the form "description|quantity". For
            // example, "Extra cheese|1,5" gives description "Extra cheese" and quantity 1.5.
            for(final String menuOption : menuOptions.split(";")) {
                menuQty = 1;

                String menuOptionDescrption = menuOption;

                if (menuOption.contains("|")){
                    String[] vals = menuOption.split("\\|");

                    if (vals.length > 0){
                        menuOptionDescrption = vals[0];

                        if (vals.length > 1){
                            try{
                                // Decimal commas are accepted. A quantity that fails to parse
                                // falls back to 1. Because split drops trailing empty strings,
                                // "Bacon|" has one part and also keeps quantity 1.
                                menuQty = Double.parseDouble(vals[1].replace(",", "."));
                            }catch(Exception e){
                                e.printStackTrace();
                                menuQty = 1;
                            }
                        }
                    }
                }

                for(final FormField formField : menu.items) {
                    for(final MenuItem option : formField.items){
                        // Names match after collapsing spaces and upper-casing both sides. So
                        // "extra  cheese" matches "EXTRA CHEESE".
                        String menuDescriptionFiltered = FiscalTextUtils.collapseSpaces(option.name);
                        menuDescriptionFiltered = menuDescriptionFiltered.toUpperCase();
                        String menuOptionFiltered = FiscalTextUtils.collapseSpaces(menuOptionDescrption);
                        menuOptionFiltered = menuOptionFiltered.toUpperCase();

                        //Check if is the option the user selected on the menu
                        if (menuDescriptionFiltered.equals(menuOptionFiltered)){
                            //Get the product linked to the menu option
                            String productCode = option.productCode;

                            if (productCode != null && !productCode.isEmpty()){
                                //Check stock
                                int qty = PosSession.getInstance(context).getQuantityDecimalPlaces();

                                // The amount comes only from the option's own quantity (0 counts
                                // as 1) times the parsed menu quantity. The caller's quantity does
                                // not scale it. For example, productQuantity 0.5 with "Bacon|3"
                                // adds 1.5 before rounding.
                                double currentQty = option.productQuantity == 0 ? 1 : option.productQuantity;
                                currentQty = currentQty * menuQty;
                                //Round quantity by the session setting
                                currentQty = AppUtils.roundHalfUp(currentQty, qty);
                                int branchId = PosSession.getInstance(context).getEnterpriseId();

                                // Matches need both the option's product code and the current
                                // branch id. Each match adjusts its whole group and then syncs it.
                                // Several matches mean several adjustments.
                                for (final PaymentTransaction _product: terminals){
                                    if (_product.getTerminalCode().equals(option.getProductCode()) && _product.getAccountType() == branchId){
                                        int productGroup = _product.getPinLength();
                                        int transactionId = _product.getTransactionId();

                                        for (final PaymentTransaction product: terminals){
                                            if (product.getPinLength() == productGroup){
                                                if (IbsCbsXmlBuilder.hasActiveEntry(context, product.getInstallments())) {
                                                    product.setTip(product.getTip() + currentQty);
                                                    ArrayList<ColumnValue> list2 = new ArrayList();
                                                    list2.add(new ColumnValue("RealStock", String.valueOf(product.getTip())));
                                                    database.updateById(product.getTransactionId(), list2, "Products", "IdProduct", true);
                                                }
                                            }
                                        }

                                        syncProductStock(productGroup, transactionId);
                                    }
                                }
                            }
                        }
                    }
                }


            }
        }
    }

    private Bitmap stackBitmaps(List<Bitmap> pBitmapList) {
        if (pBitmapList != null && !pBitmapList.isEmpty()) {
            // A single bitmap is returned as an immutable copy in its own config, so the caller
            // may recycle the input.
            if (pBitmapList.size() == 1) {
                return pBitmapList.get(0).copy(pBitmapList.get(0).getConfig(), false);
            }

            int totalHeight = 0;
            int maxWidth = 0;

            for (Bitmap bitmap : pBitmapList) {
                // Null and recycled bitmaps are skipped both when measuring and when drawing. This
                // keeps offsets consistent with the computed height.
                if (bitmap != null && !bitmap.isRecycled()) {
                    maxWidth = Math.max(maxWidth, bitmap.getWidth());
                    totalHeight += bitmap.getHeight();
                }
            }

            // If no usable bitmap remains, null is returned, the same as for a null or empty list.
            if(maxWidth <= 0 || totalHeight <= 0) {
                return null;
            }

            // Realiza o stack dos bitmaps
            Bitmap finalBitmap = Bitmap.createBitmap(maxWidth, totalHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(finalBitmap);
            // RGB_565 has no alpha, so any transparent areas come out white.
            canvas.drawColor(Color.WHITE);

            int yOffset = 0;

            for (Bitmap bitmap : pBitmapList) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    // Narrower bitmaps are centered. For example, widths 100 and 60 place the
                    // narrower one at x 20.
                    int xOffset = (maxWidth - bitmap.getWidth()) / 2;
                    canvas.drawBitmap(bitmap, xOffset, yOffset, null);
                    yOffset += bitmap.getHeight();
                }
            }

            return finalBitmap;
        }

        return null;
    }

    private String extractProductCode(ArrayList<Organization> companies, String code){
        String result = "";

        if (code == null || code.isEmpty()){
            return result;
        }

        // Companies with this code are searched in order. The cellphone is preferred over the
        // first phone number.
        for (Organization organiztion : companies){
            if (organiztion.getCode().equals(code)){
                if (organiztion.getCellphoneNumber() != null && !organiztion.getCellphoneNumber().isEmpty()){
                    // Only the digits are kept, and parsing as a long drops leading zeros: "(011)
                    // 2345-6789" becomes "01123456789", then "1123456789". A digit run above
                    // Long.MAX_VALUE makes parseLong throw, and that is not caught here.
                    String cellphoneNumber = organiztion.getCellphoneNumber().replaceAll("[^\\d]", "");

                    if (!cellphoneNumber.isEmpty()) {
                        long number = Long.parseLong(cellphoneNumber);
                        // All-zero numbers are skipped. A matching company with no usable number
                        // lets the search continue to later companies with the same code.
                        if (number != 0) {
                            result = String.valueOf(number);
                            break;
                        }
                    }
                }

                if (organiztion.getPhoneNumber1() != null && !organiztion.getPhoneNumber1().isEmpty()){
                    String phoneNumber = organiztion.getPhoneNumber1().replaceAll("[^\\d]", "");

                    if (!phoneNumber.isEmpty()) {
                        long number = Long.parseLong(phoneNumber);
                        if (number != 0) {
                            result = String.valueOf(number);
                            break;
                        }
                    }
                }
            }
        }

        // An empty string means the code was null or empty, or no matching company had a usable
        // number.
        return result;
    }

    private void updateStock(String productCode, double currentQty, String grill, String menuOptions, boolean isCancel, int type) {
        ArrayList<PaymentTransaction> terminals = PosSession.getInstance(context).getProducts();

        int productGroup = 0;
        int transactionId = 0;
        int compositionType = 0;
        int resultCode = 0;
        ArrayList<ProductComposition> receipts = new ArrayList<>();
        SaleTicket menu = null;

        // The first product with this code supplies the group, id, composition, barcode type and
        // menu that are used for the rest of the update.
        for(final PaymentTransaction product : terminals) {
            if (product.getTerminalCode().equals(productCode)) {
                productGroup = product.getPinLength();
                transactionId = product.getTransactionId();
                receipts = product.getReceipts();
                compositionType = product.getBatch();
                resultCode = product.getResultCode();
                menu = product.authorize(PosSession.getInstance(context).getProductFlags());
                break;
            }
        }

        // If no product has this code, productGroup stays 0 and this loop touches every product
        // whose group is 0.
        for(final PaymentTransaction product : terminals) {
            if(product.getPinLength() == productGroup) {
                if (IbsCbsXmlBuilder.hasActiveEntry(context, product.getInstallments())) {
                    // currentQty is added exactly as given, so its sign decides whether stock goes
                    // up or down. Every product in the same group that passes hasActiveEntry gets
                    // the same change.
                    product.setTip(product.getTip() + currentQty);
                    ArrayList<ColumnValue> list2 = new ArrayList();
                    list2.add(new ColumnValue("RealStock", String.valueOf(product.getTip())));
                    database.updateById(product.getTransactionId(), list2, "Products", "IdProduct", true);

                    //Update product grills stock
                    if (PosSession.getInstance(context).isLoaded() && product.getItems() != null && product.getItems().size() > 0) {
                        //If grill is not null and not empty, just update the current grill
                        if (grill != null && !grill.isEmpty()) {
                            // No break here, so every grill with this name is updated, not just
                            // the first one.
                            for (final Limit productGrill : product.getItems()) {
                                if (productGrill.getName().equals(grill)) {
                                    productGrill.setMax(productGrill.getMax() + currentQty);
                                    //Update product grill stock
                                    list2 = new ArrayList();
                                    list2.add(new ColumnValue("RealStock", String.valueOf(productGrill.getMax())));
                                    database.updateById(productGrill.getId(), list2, "ProductGrill", "IdProductGrill", true);
                                }
                            }
                            //We have to search for the grills on menu options and update them
                        } else if (menuOptions != null && !menuOptions.isEmpty()) {
                            // Each whole ';' entry is compared with the grill code, ignoring case.
                            // That includes any '|' quantity part, so "CHEESE|2" only matches a
                            // code spelled that way. Only the first matching grill for each entry
                            // is updated.
                            String[] vals = menuOptions.split(";");

                            if (vals.length > 0) {
                                //Search for grills that have the code of any menu options and update the stock
                                for (final String menuOption : vals) {
                                    for (final Limit productGrill : product.getItems()) {
                                        if (productGrill.getCode().toUpperCase().equals(menuOption.toUpperCase())) {
                                            productGrill.setMax(productGrill.getMax() + currentQty);
                                            //Update product grill stock
                                            list2 = new ArrayList();
                                            list2.add(new ColumnValue("RealStock", String.valueOf(productGrill.getMax())));
                                            database.updateById(productGrill.getId(), list2, "ProductGrill", "IdProductGrill", true);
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

        // Sync runs once, after every product in the group has been updated. If no product matched
        // the code, it runs with group 0 and transaction id 0.
        syncProductStock(productGroup, transactionId);

        // Components are updated only for composition products once the session is loaded. The
        // same quantity, type and cancel flag are passed on.
        if (PosSession.getInstance(context).isLoaded() && (compositionType == CompositionType.COMPOSITION_PERCENTAGE.getCode() || compositionType == CompositionType.COMPOSITION_QUANTITY.getCode())) {
            addCompositionStock(receipts, currentQty, type, compositionType, isCancel);
        }

        // Menu option stock is adjusted only for products entered by barcode or product search.
        if (PosSession.getInstance(context).isLoaded() && (resultCode == BarcodeType.BARCODE_EAN.getCode() || resultCode == BarcodeType.BARCODE_EAN_MARGIN.getCode()
                || resultCode == BarcodeType.PRODUCT_SEARCH.getCode()
                || resultCode == BarcodeType.PRODUCT_SEARCH_MARGIN.getCode())) {
            adjustMenuOptionStock(terminals, menu, menuOptions, isCancel);
        }
    }

    /**
     * Returns true when any id appears more than once. An empty list returns false.
     */
    private boolean hasDuplicateIds(ArrayList<CashAmount> items) {
        ArrayList<Integer> ids = new ArrayList<>();

        for (CashAmount p : items) {
            ids.add(p.getPaymentMethodId());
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
            ArrayList<BankEntry> banks = PosSession.getInstance(context).getBankAccounts();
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
                            tefStoneCode = XmlValueReader.selectValue(context, "XML/TEFSTONECODE", franchise.getNotes());
                            tefPageBankCode = XmlValueReader.selectValue(context, "XML/TEFPAGBANKCODE", franchise.getNotes());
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

                    for (BankEntry franchise : PosSession.getInstance(context).getBankAccounts()) {
                        if (franchise.getId() == idFranchise) {
                            tefStoneCode = XmlValueReader.selectValue(context, "XML/TEFSTONECODE", franchise.getNotes());
                            fiscalLabel = franchise.getDescription();
                            tefPageBankCode = XmlValueReader.selectValue(context, "XML/TEFPAGBANKCODE", franchise.getNotes());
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

                commandTmp = TefManager.getInstance(context).buildAbortCommand(deviceCd, fiscalLabel);

                if (commandTmp != null) {
                    command = commandTmp;
                }

                ServiceClient cliente = new ServiceClient(context, companyCd, command, 60000);

                cliente.sendTcpRequest();
                String resposta = cliente.getResponse();
                if (resposta == null) {
                 resposta = "";
                }
                // The response is copied out before closing, and null is treated as empty. An
                // empty response falls through and returns false without saving status or a
                // transaction.
                cliente.disconnect();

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
                        String error = ErrorMessages.appendSolution(context, data[1], 5);
                        if (error != null) {
                            if (!error.isEmpty()) {
                                // Posting to the main looper shows the alert on the UI thread
                                // whichever thread runs this method.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        ViewUtils.showTimedMessage(context, String.format("%s", error), 7);
                                    }
                                });
                            }
                        }

                        TefManager.getInstance(context).reportStatusWithData(2, companyCd, deviceCd, data[1]);

                        throw new Exception(data[1]);
                    } else {
                        // Success status is saved before the response is parsed into a
                        // transaction.
                        TefManager.getInstance(context).reportStatus(1, companyCd, deviceCd);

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

                            card.setEnterpriseId(PosSession.getInstance(context).getEnterpriseId());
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
                            tefData.add(new ColumnValue("IdEnterprise", String.valueOf(card.getEnterpriseId())));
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
            for (FormField section : document.items) {
                for (MenuItem p : section.items) {
                    // Names are compared after collapsing spaces and upper-casing, so case
                    // differences still match.
                    if (FiscalTextUtils.collapseSpaces(p.name).toUpperCase().equals(FiscalTextUtils.collapseSpaces(code).toUpperCase())) {
                        String codeProduct = p.productCode;
                        if (codeProduct != null) {
                            if (!codeProduct.isEmpty()) {
                                double totalQty = 0;

                                int serials = PosSession.getInstance(context).getQuantityDecimalPlaces();

                                double codeQty = p.productQuantity;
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
                                    if (l.getTerminalCode().equals(p.getProductCode())) {
                                        // Only products belonging to the session's enterprise are
                                        // adjusted.
                                        if (l.getAccountType() == codeTerminal) {
                                            productGroup = l.getPinLength();
                                            modification = l.getTransactionId();

                                            anchor:
                                            {

                                                // stock subtract option
                                                if (XmlValueReader.selectValue(context, "XML/STOCKSUBTRACT", l.getMerchantName()).equals("0")) {
                                                    break anchor;
                                                }

                                                // Every product in the same group is decremented,
                                                // but only products whose type has an active entry.
                                                // Each is written back to the Products table.
                                                for (PaymentTransaction t1 : products) {
                                                    if (t1.getPinLength() == productGroup) {


                                                        if (IbsCbsXmlBuilder.hasActiveEntry(context, t1.getInstallments())) {

                                                            t1.setTip(AppUtils.roundHalfUp(t1.getTip() - totalQty, serials));

                                                            ArrayList<ColumnValue> items = new ArrayList<>();

                                                            items.add(new ColumnValue("RealStock", String.valueOf(t1.getTip())));

                                                            database.updateById(t1.getTransactionId(), items, "Products", "IdProduct", true);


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

        ArrayList<ProductComposition> composition = new ArrayList<>();

        ArrayList<PaymentTransaction> products = PosSession.getInstance(context).getProducts();



        int productGroup = 0;
        int modification = 0;

        int compositionType = 0;

        int barcodeType = 0;

        SaleTicket document = null;
        boolean stockSubtract = false;

        for (PaymentTransaction p : products) {
            if (p.getTerminalCode().equals(codeProduct)) {
                productGroup = p.getPinLength();
                modification = p.getTransactionId();

                composition = p.getReceipts();
                compositionType = p.getBatch();
                barcodeType = p.getResultCode();
                document = p.authorize(PosSession.getInstance(context).getProductFlags());
                // stock subtract option
                stockSubtract = XmlValueReader.selectValue(context, "XML/STOCKSUBTRACT", p.getMerchantName()).equals("0");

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
                if (t1.getPinLength() == productGroup) {


                    if (IbsCbsXmlBuilder.hasActiveEntry(context, t1.getInstallments())) {

                        t1.setTip(AppUtils.roundHalfUp(t1.getTip() - itemQty, serials));

                        ArrayList<ColumnValue> items = new ArrayList<>();

                        items.add(new ColumnValue("RealStock", String.valueOf(t1.getTip())));

                        database.updateById(t1.getTransactionId(), items, "Products", "IdProduct", true);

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
                            if ((grill == null || grill.isEmpty()) && t1.getItems() != null && grillCodes != null) {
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
                if (PosSession.getInstance(context).getSettings().getProductPrinters() == null) {
                    available = false;
                }
                else if (PosSession.getInstance(context).getSettings().getProductPrinters().isEmpty()) {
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
    private void subtractCompositionStock(ArrayList<ProductComposition> group, double itemQty, int serials, int compositionType) {
        if (group == null) {
            return;
        }
        if (group.size() <= 0) {
            return;
        }

        ArrayList<PaymentTransaction> products = PosSession.getInstance(context).getProducts();



        for (ProductComposition g : group) {
            int productGroup = 0;
            int modification = 0;
            boolean stockSubtract = false;

            for (PaymentTransaction p : products) {
                if (p.getTerminalCode().equals(g.getCode())) {
                    productGroup = p.getPinLength();
                    modification = p.getTransactionId();

                    // stock subtract option
                    stockSubtract = XmlValueReader.selectValue(context, "XML/STOCKSUBTRACT", p.getMerchantName()).equals("0");

                    break;
                }
            }

            // A component with STOCKSUBTRACT "0" is skipped entirely, including its sync.
            if (stockSubtract) {
                continue;
            }

            for (PaymentTransaction t1 : products) {
                // Only products with link type 0 and an active type entry are changed.
                if (t1.getPinLength() == productGroup && t1.getDecimals() == 0 && IbsCbsXmlBuilder.hasActiveEntry(context, t1.getInstallments())) {

                    // For a quantity composition, component quantity 0.25 times itemQty 4
                    // subtracts 1 unit. For a percentage composition it is divided by 100: 25
                    // times 4 over 100 subtracts 1.
                    double totalQty = compositionType == PosConstants.CompositionType.COMPOSITION_QUANTITY.getCode()
                            ? AppUtils.roundHalfUp(g.getQuantity() * itemQty, serials)
                            : compositionType == PosConstants.CompositionType.COMPOSITION_PERCENTAGE.getCode()
                            ? AppUtils.roundHalfUp(g.getQuantity() * itemQty / 100.0, serials) : 0;

                    t1.setTip(AppUtils.roundHalfUp(t1.getTip() - totalQty, serials));

                    ArrayList<ColumnValue> items = new ArrayList<>();

                    items.add(new ColumnValue("RealStock", String.valueOf(t1.getTip())));

                    database.updateById(t1.getTransactionId(), items, "Products", "IdProduct", true);
                }
            }

            syncProductStock(productGroup, modification);
        }
    }

    /**
     * Puts each component's share back into stock. A null or empty group does nothing.
     */
    private void addCompositionStock(ArrayList<ProductComposition> group, double itemQty, int serials, int compositionType, boolean disregard) {
        if (group == null) {
            return;
        }
        if (group.size() <= 0) {
            return;
        }

        ArrayList<PaymentTransaction> products = PosSession.getInstance(context).getProducts();

        for (ProductComposition g : group) {
            int productGroup = 0;
            int modification = 0;

            for (PaymentTransaction p : products) {
                if (p.getTerminalCode().equals(g.getCode())) {
                    productGroup = p.getPinLength();
                    modification = p.getTransactionId();
                    break;
                }
            }

            for (PaymentTransaction t1 : products) {
                if (t1.getPinLength() == productGroup && t1.getDecimals() == 0 && IbsCbsXmlBuilder.hasActiveEntry(context, t1.getInstallments())) {

                    // For a quantity composition the share is quantity times itemQty. For a
                    // percentage composition it is divided by 100: 25 times 4 over 100 gives 1.
                    // Any other type adds 0 but still rewrites the row and syncs.
                    double totalQty = compositionType == PosConstants.CompositionType.COMPOSITION_QUANTITY.getCode()
                            ? AppUtils.roundHalfUp(g.getQuantity() * itemQty, serials)
                            : compositionType == PosConstants.CompositionType.COMPOSITION_PERCENTAGE.getCode()
                            ? AppUtils.roundHalfUp(g.getQuantity() * itemQty / 100.0, serials) : 0;

                    t1.setTip(AppUtils.roundHalfUp(t1.getTip() + totalQty, serials));

                    ArrayList<ColumnValue> items = new ArrayList<>();

                    items.add(new ColumnValue("RealStock", String.valueOf(t1.getTip())));


                    database.updateById(t1.getTransactionId(), items, "Products", "IdProduct", true);
                }
            }
            syncProductStock(productGroup, modification);
        }
    }

    /**
     * Asks the pin pad to cancel a stored card transaction. On success, it writes status 1 and the
     * current time to that transaction's row. It returns without doing anything when the session
     * is not loaded, when the device config is missing, has no note or is disabled, or when no row
     * has this IdTransaction. Errors reported by the pin pad are shown on the UI thread and
     * rethrown as Exception.
     */
    private void cancelTransaction(int card, double amount, int transaction) throws Exception {
        if (PosSession.getInstance(context).isLoaded()) {
            OrderExtras device = PosSession.getInstance(context).getDeviceConfig();
            if (device != null) {
                if (device.getNote() != null) {
                    if (!device.getNote().isEmpty()) {
                        if (device.isEnabled()) {
                            String ipAddress = device.getKeyName();
                            String companyId = device.getNote();
                            int command = device.getDepth();
                            int technology = device.getCount();
                            String xmlKey, acquirerCode;
                            xmlKey = acquirerCode = "";
                            // The first terminal whose order index equals the device depth
                            // supplies the acquirer code and the XML key. With no match, both stay
                            // empty.
                            for (BankEntry terminal : PosSession.getInstance(context).getBankAccounts()) {
                                if (terminal.getId() == command) {
                                    acquirerCode = terminal.getCode();
                                    xmlKey = XmlValueReader.selectValue(context, "XML/TEFPAYGOAUTH", terminal.getNotes());
                                    break;
                                }
                            }
                            // CD, CC and PX map to 1, 2 and 3. Any other method code is sent as 0.
                            // PX as 3 matches the pixMethod value in requestPixQrCode.
                            int paymentType = 0;
                            if (card == PosConstants.PaymentMethod.CD.getCode()) {
                                paymentType = 1;
                            } else if (card == PosConstants.PaymentMethod.CC.getCode()) {
                                paymentType = 2;
                            } else if (card == PosConstants.PaymentMethod.PX.getCode()) {
                                paymentType = 3;
                            }
                            // The fallback body writes this double with %s, which uses
                            // Double.toString, so 10.5 goes out as 10.5, not 10.50.
                            double transactionAmount = AppUtils.roundHalfUp(amount, 2);
                            int codeNumber = PosSession.getInstance(context).getEnvironment();

                            String cancelDate = "";
                            String requestBody;

                            String where = String.format("WHERE %s = %d", "IdTransaction", transaction);
                            ContentValues result = database.queryFirstRow("Transactions", where);

                            if (result != null) {
                                CardTransaction cardTransaction = new CardTransaction(transaction,
                                        result.getAsString("ITK"),
                                        result.getAsString("AID"),
                                        result.getAsString("CardBrand"),
                                        result.getAsString("PinPad"),
                                        result.getAsString("CertAuth"),
                                        result.getAsDouble("Amount"),
                                        result.getAsInteger("IdEnterprise"),
                                        result.getAsInteger("Status"),
                                        result.getAsString("ATK"),
                                        result.getAsString("CardNumber"),
                                        result.getAsString("Date"),
                                        result.getAsString("Code"),
                                        result.getAsString("ARQC"),
                                        result.getAsString("ResponseCode"));

                                // If the stored date does not parse, cancelDate stays empty and
                                // the request is still sent with an empty date field.
                                try {
                                    SimpleDateFormat sourceFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                    Date date = sourceFormat.parse(cardTransaction.getDate());
                                    if (date != null) {
                                        // The stored dd/MM/yyyy HH:mm:ss date is cut down to
                                        // ddMMyy, six digits with the time dropped.
                                        SimpleDateFormat formatter = new SimpleDateFormat("ddMMyy");
                                        cancelDate = formatter.format(date);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                String itk = cardTransaction.getAid();
                                // By default the AID is sent. Only the DEMO key switches it to the
                                // stored ITK.
                                if (xmlKey.equals("DEMO")) {
                                    itk = cardTransaction.getItk();
                                }

                                // PagBank overrides the DEMO choice above. The AID is sent in the
                                // ITK position, and the stored ITK replaces the XML key.
                                // acquirerCode is parsed as an integer here.
                                if (Integer.parseInt(acquirerCode) == PosConstants.AcquirerType.PAGBANK.getCode()) {
                                    itk = cardTransaction.getAid();
                                    xmlKey = cardTransaction.getItk();
                                }
                                // This is the fallback body: command 505 followed by
                                // pipe-separated fields. It is used only when TefManager returns
                                // null.
                                requestBody = String.format(
                                        "%s|%s|%s|%s|%s|%s|%s|%s",
                                        "505",
                                        acquirerCode,
                                        paymentType,
                                        transactionAmount,
                                        itk,
                                        cancelDate,
                                        xmlKey,
                                        codeNumber);

                                String clientRequest = TefManager.getInstance(context).buildPaymentCommand(companyId,
                                        acquirerCode,
                                        paymentType,
                                        transactionAmount,
                                        itk,
                                        cancelDate,
                                        xmlKey,
                                        codeNumber);
                                if (clientRequest != null) {
                                    requestBody = clientRequest;
                                }
                                // 60000 is the timeout given to the client. The status queries
                                // below pass the same value.
                                ServiceClient serviceClient = new ServiceClient(context, ipAddress, requestBody, 60000);
                                serviceClient.sendTcpRequest();
                                String pinPadResponse = serviceClient.getResponse();
                                // A null reply is treated like an empty one, which is reported as
                                // a pin pad connection error.
                                if (pinPadResponse == null) {
                                    pinPadResponse = "";
                                }
                                serviceClient.disconnect();

                                LogFiles.writeLog(context, "Cancellation", pinPadResponse);

                                if (pinPadResponse.isEmpty()) {
                                    finishTefOperation(technology);
                                    String message = context.getResources().getString(R.string.ErrorConectingToPinPad);
                                    // Posted to the main looper so the toast is shown on the UI
                                    // thread, whatever thread runs this method.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ViewUtils.showToast(context, message, 1);
                                        }
                                    });
                                    throw new Exception(message);
                                } else if (pinPadResponse.toUpperCase().contains("ERROR")) {
                                    finishTefOperation(technology);
                                    // The pipe is escaped because split takes a regular
                                    // expression, and a bare "|" matches the empty string, which
                                    // would split the reply into single characters. The second
                                    // field is taken as the error text.
                                    String[] responseMessage = pinPadResponse.split("\\|");
                                    String errorMessage = responseMessage[1];
                                    errorMessage = ErrorMessages.appendSolution(context, errorMessage, 5);
                                    if (errorMessage != null && !errorMessage.isEmpty()) {
                                        // The anonymous Runnable can only capture effectively
                                        // final locals, so the reassigned message is copied first.
                                        String finalErrorMessage = errorMessage;
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                ViewUtils.showTimedMessage(context, String.format("Erro ao cancelar transação: %s", finalErrorMessage), 7);
                                            }
                                        });
                                    }
                                    // The exception carries the raw pin pad text, not the message
                                    // with the appended solution.
                                    throw new Exception(responseMessage[1]);
                                } else if (pinPadResponse.toUpperCase().contains("WAITING")) {
                                    // When waitForResult returns false, the pin pad is polled with
                                    // command 510 at most twice more before giving up.
                                    boolean finish = TefManager.getInstance(context).waitForResult(ipAddress, acquirerCode);
                                    if (finish) {
                                        cardTransaction.setDate(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis())));
                                        // Status 1 with the current timestamp is what every
                                        // successful path writes back to the Transactions row.
                                        cardTransaction.setStatus(1);

                                        ArrayList<ColumnValue> values = new ArrayList<>();
                                        values.add(new ColumnValue("Date", cardTransaction.getDate()));
                                        values.add(new ColumnValue("Status", String.valueOf(cardTransaction.getStatus())));

                                        database.updateById(cardTransaction.getIdTransaction(), values, "Transactions", "IdTransaction", true);

                                        finishTefOperation(technology);
                                    } else {
                                        // Cancellation still pending: ask the pin pad for its status
                                        command = 510;
                                        // The status query carries only the 510 command and the
                                        // acquirer code.
                                        requestBody = String.format("%s|%s", command, acquirerCode);
                                        serviceClient = new ServiceClient(context, ipAddress, requestBody, 60000);
                                        serviceClient.sendTcpRequest();
                                        pinPadResponse = serviceClient.getResponse();
                                        if (pinPadResponse == null) {
                                            pinPadResponse = "";
                                        }
                                        serviceClient.disconnect();

                                        LogFiles.writeLog(context, "Cancellation", pinPadResponse);

                                        // An empty status reply matches no branch: the row is not
                                        // updated, finishTefOperation is not called and no
                                        // exception is thrown.
                                        if (!pinPadResponse.isEmpty()) {
                                            if (pinPadResponse.toUpperCase().contains("ERROR")) {
                                                finishTefOperation(technology);
                                                String[] responseMessage = pinPadResponse.split("\\|");
                                                String errorMessage = responseMessage[1];
                                                errorMessage = ErrorMessages.appendSolution(context, errorMessage, 5);
                                                if (errorMessage != null && !errorMessage.isEmpty()) {
                                                    String finalErrorMessage = errorMessage;
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ViewUtils.showTimedMessage(context, String.format("Erro ao cancelar transação: %s", finalErrorMessage), 7);
                                                        }
                                                    });
                                                }
                                                throw new Exception(responseMessage[1]);
                                            } else if (pinPadResponse.toUpperCase().contains("WAITING")) {
                                                command = 510;
                                                requestBody = String.format("%s|%s", command, acquirerCode);
                                                serviceClient = new ServiceClient(context, ipAddress, requestBody, 60000);
                                                serviceClient.sendTcpRequest();
                                                pinPadResponse = serviceClient.getResponse();
                                                if (pinPadResponse == null) {
                                                    pinPadResponse = "";
                                                }
                                                serviceClient.disconnect();

                                                LogFiles.writeLog(context, "Cancellation", pinPadResponse);

                                                // As with the first status query, an empty reply
                                                // here, or one still WAITING, returns without
                                                // updating the row or finishing the TEF operation.
                                                if (!pinPadResponse.isEmpty()) {
                                                    if (pinPadResponse.toUpperCase().contains("ERROR")) {
                                                        finishTefOperation(technology);
                                                        String[] responseMessage = pinPadResponse.split("\\|");
                                                        String errorMessage = responseMessage[1];
                                                        errorMessage = ErrorMessages.appendSolution(context, errorMessage, 5);
                                                        if (errorMessage != null && !errorMessage.isEmpty()) {
                                                            String finalErrorMessage = errorMessage;
                                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    ViewUtils.showTimedMessage(context, String.format("Erro ao cancelar transação: %s", finalErrorMessage), 7);
                                                                }
                                                            });
                                                        }
                                                        throw new Exception(responseMessage[1]);
                                                    } else if (!pinPadResponse.toUpperCase().contains("WAITING")) {
                                                        cardTransaction.setDate(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis())));
                                                        cardTransaction.setStatus(1);

                                                        ArrayList<ColumnValue> values = new ArrayList<>();
                                                        values.add(new ColumnValue("Date", cardTransaction.getDate()));
                                                        values.add(new ColumnValue("Status", String.valueOf(cardTransaction.getStatus())));

                                                        database.updateById(cardTransaction.getIdTransaction(), values, "Transactions", "IdTransaction", true);

                                                        finishTefOperation(technology);
                                                    }
                                                }
                                            } else {
                                                // A first status reply that is neither ERROR nor
                                                // WAITING counts as a completed cancellation.
                                                cardTransaction.setDate(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis())));
                                                cardTransaction.setStatus(1);

                                                ArrayList<ColumnValue> values = new ArrayList<>();
                                                values.add(new ColumnValue("Date", cardTransaction.getDate()));
                                                values.add(new ColumnValue("Status", String.valueOf(cardTransaction.getStatus())));

                                                database.updateById(cardTransaction.getIdTransaction(), values, "Transactions", "IdTransaction", true);

                                                finishTefOperation(technology);
                                            }
                                        }
                                    }
                                } else {
                                    // A first reply that is not empty and contains neither ERROR
                                    // nor WAITING is taken as success right away, without waiting.
                                    cardTransaction.setDate(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis())));
                                    cardTransaction.setStatus(1);

                                    ArrayList<ColumnValue> values = new ArrayList<>();
                                    values.add(new ColumnValue("Date", cardTransaction.getDate()));
                                    values.add(new ColumnValue("Status", String.valueOf(cardTransaction.getStatus())));

                                    database.updateById(cardTransaction.getIdTransaction(), values, "Transactions", "IdTransaction", true);

                                    finishTefOperation(technology);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests a Pix QR code from a locally connected pin pad. It returns null when the device is
     * not usable, the connection type is not LOCAL, neither a Stone nor a PagBank code is
     * configured, the reply is empty, or a QRCODE reply has no payload. It throws when the reply
     * contains ERROR. The returned transaction keeps the unrounded value.
     */
    private PixTransaction requestPixQrCode(String code, int payment, double value) throws Exception {
        if (PosSession.getInstance(context).isLoaded()) {
            OrderExtras device = PosSession.getInstance(context).getDeviceConfig();
            if (device != null) {
                if (device.getNote() != null) {
                    if (!device.getNote().isEmpty()) {
                        if (device.isEnabled()) {
                            String host = device.getKeyName();
                            String service = device.getNote();
                            int depth = device.getDepth();
                            int count = device.getCount();
                            if (count == PosConstants.ConnectionType.LOCAL.getCode()) {
                                String stoneCode, acquirerCode, pagBankCode;
                                stoneCode = pagBankCode = "";
                                // acquirerCode falls back to "0" when no terminal's order index
                                // matches the depth.
                                acquirerCode = "0";
                                for (BankEntry terminal : PosSession.getInstance(context).getBankAccounts()) {
                                    if (terminal.getId() == depth) {
                                        stoneCode = XmlValueReader.selectValue(context, "XML/TEFSTONECODE", terminal.getNotes());
                                        acquirerCode = terminal.getCode();
                                        pagBankCode = XmlValueReader.selectValue(context, "XML/TEFPAGBANKCODE", terminal.getNotes());
                                        break;
                                    }
                                }

                                // At least one of the two codes must be set. sendToPinPad runs
                                // before the QR request is sent.
                                if (!stoneCode.isEmpty() || !pagBankCode.isEmpty()) {
                                    sendToPinPad(host, service, acquirerCode, stoneCode, "", "", pagBankCode);
                                } else {
                                    return null;
                                }

                                int pixMethod = 3;
                                double roundedValue = AppUtils.roundHalfUp(value, 2);
                                // This is the fallback command 503. Unlike the cancel body, its
                                // last field is the connection type. TefManager's command replaces
                                // it when it is not null.
                                String messageChain = String.format("%s|%s|%s|%s|%s|%s", "503", acquirerCode, pixMethod, roundedValue, code, count);
                                String command = TefManager.getInstance(context).buildQueryCommand(service, acquirerCode, pixMethod, roundedValue, code);
                                if (command != null) {
                                    messageChain = command;
                                }

                                String methodName = "";
                                // methodName stays empty when no branch has this payment id.
                                for (PaymentMethod method : PosSession.getInstance(context).getPaymentConditions()) {
                                    if (method.getId() == payment) {
                                        methodName = method.getName();
                                        break;
                                    }
                                }

                                // The amount is reported before the request is sent.
                                TefManager.getInstance(context).reportStatusWithAmount(0, host, service, methodName, roundedValue);

                                ServiceClient client = new ServiceClient(context, host, messageChain, 60000);
                                client.sendTcpRequest();
                                String response = client.getResponse();

                                if (response == null) {
                                    response = "";
                                }

                                client.disconnect();

                                if (!response.isEmpty()) {
                                    if (response.toUpperCase().contains("ERROR")) {
                                        finishTefOperation(count);
                                        String[] content = response.split("\\|");
                                        // Unlike cancelTransaction, the error text is kept in the
                                        // errorMessage field and enabled is cleared before the
                                        // throw.
                                        errorMessage = content[1];
                                        enabled = false;
                                        final String error = ErrorMessages.appendSolution(context, errorMessage, 5);
                                        if (error != null && !error.isEmpty()) {
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ViewUtils.showTimedMessage(PaymentProcessor.this.context, String.format("%s", error), 7);
                                                }
                                            });
                                        }
                                        throw new Exception(content[1]);
                                    } else if (response.toUpperCase().contains("QRCODE")) {
                                        enabled = true;
                                        String[] content = response.split("\\|");
                                        // The QR code image follows the first separator as Base64
                                        if (content.length > 1) {

                                            // The Base64 text is reported as received, before it
                                            // is decoded.
                                            TefManager.getInstance(context).sendStatusReport(0, host, service, methodName, roundedValue, content[1]);

                                            PixTransaction pixTransaction = new PixTransaction();
                                            // Flag 0 is Base64.DEFAULT. Malformed Base64 makes
                                            // decode throw IllegalArgumentException.
                                            byte[] image = Base64.decode(content[1], 0);
                                            pixTransaction.setLocalId(payment);
                                            pixTransaction.setQrCode(image);
                                            pixTransaction.setValue(value);
                                            return pixTransaction;
                                        } else {
                                            return null;
                                        }
                                    } else {
                                        // A reply with neither ERROR nor QRCODE still yields a
                                        // transaction, but one without a QR code image.
                                        enabled = true;
                                        PixTransaction pixTransaction = new PixTransaction();
                                        pixTransaction.setLocalId(payment);
                                        pixTransaction.setValue(value);
                                        return pixTransaction;
                                    }
                                } else {
                                    return null;
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resets print state. printJobs gets a new empty list, so jobs queued before this call are no
     * longer held here.
     */
    public void beginPrint() {
        printEnabled = true;
        currentPrint = null;
        printJobs = new ArrayList<>();
        LogFiles.writeLog(context, "Operations", "StartPrint");
    }

    /**
     * Starts a Pix charge for each Pix payment method of the current sale and returns one
     * PixTransaction per charge. Non-Pix methods yield nothing. When there is no sale, it returns
     * an empty list. Any failure to obtain a QR code throws, and transactions gathered before that
     * point are not returned.
     */
    public ArrayList<PixTransaction> collectPayments(int stage) throws Exception {
        // Error state is reset so that a previous failure does not carry into this call.
        errorMessage = "";
        enabled = true;
        ArrayList<PixTransaction> transactions = new ArrayList<>();
        SaleDocument sale = PosSession.getInstance(context).getSale();
        if (sale != null) {
            // A stage of -1 keeps the current server mode and sale type.
            if (stage != -1) {
                PosSession.getInstance(context).setServerMode(stage);
                sale.setType(stage);
            }

            // The single-payment path charges this sum of the sale items, not the values of the
            // payment entries.
            double total = 0;
            for (SaleItem item : sale.getItems()) {
                total += item.getTotalPrice();
            }

            ArrayList<PixPayment> pixPayments = new ArrayList<>();
            ArrayList<PaymentMethod> methods = PosSession.getInstance(context).getPaymentConditions();
            // With zero or one payment, the sale's own payment method is charged for the whole total.
            if (sale.getPayments().size() <= 1) {
                for (PaymentMethod method : methods) {
                    if (sale.getPayment() == method.getId()) {
                        if (method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                            // When hasTefCodes is true, the QR code comes from the pin pad.
                            // Otherwise createPixPayment builds it.
                            if (hasTefCodes()) {
                                PosScreenOperations.getInstance(context).showPayment(ScreenStage.PAYMENT, PaymentIndicator.LOADER.getCode(), total, method.getName(), total, total);
                                PixTransaction pix = requestPixQrCode(sale.getCode(), sale.getPayment(), total);
                                if (pix != null) {
                                    PosScreenOperations.getInstance(context).showScreenWithImage(ScreenStage.PAYMENT, PaymentIndicator.QRCODE.getCode(), total, method.getName(), pix.getQrCode());
                                    enabled = true;
                                    transactions.add(pix);
                                } else {
                                    ViewUtils.showToast(context, context.getResources().getString(R.string.PixTransactionError), 0);
                                    enabled = false;
                                    errorMessage = context.getResources().getString(R.string.PixTransactionError);
                                    throw new Exception(context.getResources().getString(R.string.PixTransactionError));
                                }
                            } else {
                                PosScreenOperations.getInstance(context).showPayment(ScreenStage.PAYMENT, PaymentIndicator.LOADER.getCode(), total, method.getName(), total, total);
                                PixTransaction pix = createPixPayment(sale.getPayment(), sale.getType(), total, sale.getCode(), pixPayments);
                                if (pix != null) {
                                    PosScreenOperations.getInstance(context).showScreenWithImage(ScreenStage.PAYMENT, PaymentIndicator.QRCODE.getCode(), total, method.getName(), pix.getQrCode());
                                    enabled = true;
                                    transactions.add(pix);
                                } else {
                                    ViewUtils.showToast(context, context.getResources().getString(R.string.PixTransactionError), 0);
                                    enabled = false;
                                    errorMessage = context.getResources().getString(R.string.PixTransactionError);
                                    throw new Exception(context.getResources().getString(R.string.PixTransactionError));
                                }
                            }
                        }
                        // The loop stops at the first method with a matching id, whether or not it
                        // is Pix.
                        break;
                    }
                }
            } else {
                // Merge split payments that use the same payment method
                ArrayList<PosPayment> payments = new ArrayList<>();
                // First-seen order is kept. PX 10, CC 20, PX 5 becomes PX 15, CC 20, so each
                // method is charged once.
                for (PosPayment item : sale.getPayments()) {
                    boolean hasItem = false;
                    int i = 0;
                    while (i < payments.size() && !hasItem) {
                        PosPayment payment = payments.get(i);
                        if (payment.getPayment() == item.getPayment()) {
                            hasItem = true;
                            payment.setValue(payment.getValue() + item.getValue());
                        }
                        i++;
                    }

                    if (!hasItem) {
                        payments.add(item);
                    }
                }

                int i = 0;
                while (i < payments.size()) {
                    PosPayment payment = payments.get(i);
                    for (PaymentMethod method : methods) {
                        if (payment.getPayment() == method.getId()) {
                            if (method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                // The same TEF or local choice is made per merged payment, with
                                // that payment's summed value.
                                if (hasTefCodes()) {
                                    PosScreenOperations.getInstance(context).showPayment(ScreenStage.PAYMENT, PaymentIndicator.LOADER.getCode(), payment.getValue(), method.getName(), payment.getValue(), payment.getValue());
                                    PixTransaction pix = requestPixQrCode(sale.getCode(), payment.getPayment(), payment.getValue());
                                    if (pix != null) {
                                        PosScreenOperations.getInstance(context).showScreenWithImage(ScreenStage.PAYMENT, PaymentIndicator.QRCODE.getCode(), payment.getValue(), method.getName(), pix.getQrCode());
                                        enabled = true;
                                        transactions.add(pix);
                                    } else {
                                        ViewUtils.showToast(context, context.getResources().getString(R.string.PixTransactionError), 0);
                                        enabled = false;
                                        errorMessage = context.getResources().getString(R.string.PixTransactionError);
                                        throw new Exception(context.getResources().getString(R.string.PixTransactionError));
                                    }
                                } else {
                                    PosScreenOperations.getInstance(context).showPayment(ScreenStage.PAYMENT, PaymentIndicator.LOADER.getCode(), payment.getValue(), method.getName(), payment.getValue(), payment.getValue());
                                    PixTransaction pix = createPixPayment(payment.getPayment(), sale.getType(), payment.getValue(), sale.getCode(), pixPayments);
                                    if (pix != null) {
                                        PosScreenOperations.getInstance(context).showScreenWithImage(ScreenStage.PAYMENT, PaymentIndicator.QRCODE.getCode(), payment.getValue(), method.getName(), pix.getQrCode());
                                        enabled = true;
                                        transactions.add(pix);
                                    } else {
                                        ViewUtils.showToast(context, context.getResources().getString(R.string.PixTransactionError), 0);
                                        enabled = false;
                                        errorMessage = context.getResources().getString(R.string.PixTransactionError);
                                        throw new Exception(context.getResources().getString(R.string.PixTransactionError));
                                    }
                                }
                            }
                            // Only the first method with a matching id is used for each merged
                            // payment.
                            break;
                        }
                    }
                    ++i;
                }
            }
            // This runs whenever the sale exists and nothing was thrown, so the adjustments are
            // set even when the list is empty.
            sale.setAdjustments(pixPayments);
        }
        return transactions;
    }

    /**
     * Registers a cash movement (supply or removal); a supply also fires the "Deposit" event
     *
     * @param strAmount      The amount to be added or removed
     * @param strMovementJust The justification for the movement
     * @param intIdPayment   The payment method ID
     * @param intCashRemoval Non-zero to remove the amount instead of adding it
     * @return Whether the movement was registered successfully
     * @throws Exception If an error occurs during the process
     */
    public boolean registerCashMovement(String strAmount, String strMovementJust, int intIdPayment, int intCashRemoval) throws Exception {

        // Reset values
        amountChanged = 0;
        // Both fields are cleared on every call and set again only by a supply, so after a removal
        // or a failed call they hold 0 and "".
        justification = "";

        if(!PosSession.getInstance(context).isLoaded()) throw new Exception(context.getApplicationContext().getResources().getString(R.string.error_partner));
        int intIdEnterprise = PosSession.getInstance(context).getEnterpriseId();
        int intIdUser = PosSession.getInstance(context).getUserId();
        String strEmail = PosSession.getInstance(context).getUserEmail();
        ArrayList<CashRecord> arlSerials = PosSession.getInstance(context).getCashRecords();
        int intIdCash = PosSession.getInstance(context).getCashId();

        // Both loops match on the same four fields, so a removal with no matching record finds
        // none in the supply loop either and ends at the final false without adding anything.
        if (intCashRemoval != 0) {

            // Checks the cash register
            for (CashRecord myCash : arlSerials) {

                // Only the first matching record is changed, because the method returns right
                // after handling it.
                if (myCash.getIdEnterprise() == intIdEnterprise && myCash.getIdUser() == intIdUser && myCash.getPayment() == intIdPayment && myCash.getCashId() == intIdCash) {

                    if(!myCash.isCashStatus()) throw new Exception(context.getApplicationContext().getResources().getString(R.string.stCashClosed));

                    ArrayList<ColumnValue> myColumns = new ArrayList<>();
                    // A non-numeric amount throws here, before the cash, removals or log rows are
                    // written.
                    double dbAmount = Double.parseDouble(strAmount);
                    double dbCash = myCash.getValue() - dbAmount;

                    // The balance never goes below zero
                    if (dbCash < 0) dbCash = 0;

                    // Updates the cash
                    myCash.setValue(dbCash);
                    myColumns.add(new ColumnValue("Value", String.valueOf(dbCash)));
                    database.updateById(myCash.getIdCash(), myColumns, "Cash", "IdCash", true);

                    // Updates the removals table
                    DateFormat formatLog = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    Date dateNow = new Date(System.currentTimeMillis());

                    ArrayList<ColumnValue> myColumns2 = new ArrayList<>();
                    myColumns2.add(new ColumnValue("'Value'", strAmount));
                    myColumns2.add(new ColumnValue("Justification", strMovementJust));
                    myColumns2.add(new ColumnValue("Date", formatLog.format(dateNow)));
                    myColumns2.add(new ColumnValue("IdUser", String.valueOf(intIdUser)));
                    myColumns2.add(new ColumnValue("IdEnterprise", String.valueOf(intIdEnterprise)));
                    myColumns2.add(new ColumnValue("Payment", String.valueOf(intIdPayment)));
                    myColumns2.add(new ColumnValue("IdCash", String.valueOf(myCash.getIdCash())));
                    database.insertGetSequence(myColumns2, "Removals", true);

                    // Add the activity log
                    ArrayList<ColumnValue> records = new ArrayList<>();
                    records.add(new ColumnValue("Date", formatLog.format(dateNow)));
                    records.add(new ColumnValue("Email", strEmail));
                    records.add(new ColumnValue("IdEnterprise", String.valueOf(intIdEnterprise)));
                    records.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                    // Removals are logged with a negative Total and supplies with a positive one,
                    // so the log's Total carries the direction of the movement.
                    records.add(new ColumnValue("Total", String.valueOf(-(dbAmount))));
                    records.add(new ColumnValue("Balance", String.valueOf(dbCash)));
                    records.add(new ColumnValue("Payment", String.valueOf(intIdPayment)));
                    records.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.REMOVAL.getCode())));
                    database.insertGetSequence(records, "POSLogs", true);

                    // The settings limit sets the number of decimals. With a limit of 2, an amount
                    // of 12.5 is shown as "12.50".
                    String myLog = String.format(context.getApplicationContext().getResources().getString(R.string.RemovedCash), String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", dbAmount));
                    LogFiles.logUserActivity(context, strEmail, myLog, 93, myCash.getIdCash());

                    return true;
                }
            }
        }

        // Checks the cash register (logic for supply)
        for (CashRecord myCash : arlSerials) {

            // If the record is closed, this throws instead of returning false. False is returned
            // only when no record matches.
            if (myCash.getIdEnterprise() == intIdEnterprise && myCash.getIdUser() == intIdUser && myCash.getPayment() == intIdPayment && myCash.getCashId() == intIdCash) {

                if(!myCash.isCashStatus()) throw new Exception(context.getApplicationContext().getResources().getString(R.string.stCashClosed));

                ArrayList<ColumnValue> myColumns = new ArrayList<>();
                double dbAmount = Double.parseDouble(strAmount);
                double dbCash = myCash.getValue() + dbAmount;

                // Add
                myCash.setValue(dbCash);
                myColumns.add(new ColumnValue("Value", String.valueOf(dbCash)));
                database.updateById(myCash.getIdCash(), myColumns, "Cash", "IdCash", true);

                // Updates the supplies table
                DateFormat formatLog = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date dateNow = new Date(System.currentTimeMillis());

                ArrayList<ColumnValue> myColumns2 = new ArrayList<>();
                myColumns2.add(new ColumnValue("'Value'", strAmount));
                myColumns2.add(new ColumnValue("Justification", strMovementJust));
                myColumns2.add(new ColumnValue("Date", formatLog.format(dateNow)));
                myColumns2.add(new ColumnValue("IdUser", String.valueOf(intIdUser)));
                myColumns2.add(new ColumnValue("IdEnterprise", String.valueOf(intIdEnterprise)));
                myColumns2.add(new ColumnValue("Payment", String.valueOf(intIdPayment)));
                myColumns2.add(new ColumnValue("IdCash", String.valueOf(myCash.getIdCash())));
                database.insertGetSequence(myColumns2, "Supplies", true);

                // Add the activity log
                ArrayList<ColumnValue> records = new ArrayList<>();
                records.add(new ColumnValue("Date", formatLog.format(dateNow)));
                records.add(new ColumnValue("Email", strEmail));
                records.add(new ColumnValue("IdEnterprise", String.valueOf(intIdEnterprise)));
                records.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                records.add(new ColumnValue("Total", String.valueOf(dbAmount)));
                records.add(new ColumnValue("Balance", String.valueOf(dbCash)));
                records.add(new ColumnValue("Payment", String.valueOf(intIdPayment)));
                records.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.SUPPLY.getCode())));
                database.insertGetSequence(records, "POSLogs", true);

                String myLog = String.format(context.getApplicationContext().getResources().getString(R.string.AddedCash), String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", dbAmount));
                LogFiles.logUserActivity(context, strEmail, myLog, 93, myCash.getIdCash());

                // These are set before runEvent so the "Deposit" handler can read the
                // justification and the amount.
                justification = strMovementJust;
                amountChanged = dbAmount;

                runEvent("Deposit", 0, 0);
                return true;
            }
        }

        // No record matched the session's enterprise, user, cash id and this payment method, so
        // nothing was written.
        return false;
    }

    /**
     * Cancels the last sale
     * @param idPos the sale id
     * @throws Exception
     */
    public boolean cancelSale(int idPos) throws Exception {
        // Returns true whenever a sale was loaded, whatever the server mode or the remote result.
        // Returns false only when the id resolves to zero or less or loadPos finds nothing. Any
        // exception is rethrown after the welcome screen is shown.
        NfeManager nfe = null;
        try {
            // An id of 0 falls back to the copies field. A negative id, or a fallback of 0 or
            // less, skips everything and returns false.
            if(idPos == 0) idPos = copies;
            if(idPos > 0) {
                SaleDocument sale = loadPos(idPos);
                if(sale != null) {
                    Invoice enterprise = PosSession.getInstance(context).getEnterprise();
                    int mode = sale.getType();
                    // One pattern parses stored event dates and formats every date written here,
                    // so stored rows keep the same text shape.
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    if(mode == PosConstants.ServerMode.NORMAL.getCode()) {
                        // NfeManager is created and configured only in NORMAL mode.
                        nfe = new NfeManager(context);
                        nfe.configure(enterprise);
                        ArrayList<SaleEvent> events = new ArrayList<>();
                        // Document 3 and Type 1 match the values set on the new event below, so
                        // each cancellation request reads the same sequence it adds to. idPos is
                        // formatted with %d, so only digits reach the condition text.
                        String condition = String.format("WHERE %s = %d AND %s = 3 AND %s = 1", "IdDocument", idPos,
                            "Document", "Type");
                        ArrayList<ContentValues> eventValues = database.queryRows("SalesEvents", condition);
                        if(eventValues != null) {
                            for(ContentValues event : eventValues) {
                                SaleEvent saleEvent = new SaleEvent(
                                    event.getAsInteger("IdSaleEvent"),
                                    event.getAsInteger("Event"),
                                    event.getAsString("Code"),
                                    event.getAsInteger("Type"),
                                    event.getAsInteger("Document"),
                                    event.getAsString("Description"),
                                    (event.getAsString("Date") != null && !event.getAsString("Date").equals("0")) ? dateFormat.parse(event.getAsString("Date")) : null,
                                    event.getAsString("XML"),
                                    event.getAsInteger("IdDocument"),
                                    event.getAsInteger("IdEnterprise")
                                );
                                events.add(saleEvent);
                            }
                        }
                        Collections.sort(events, new Comparator<SaleEvent>() {
                            @Override
                            public int compare(SaleEvent o1, SaleEvent o2) {
                                return o2.getEvent() - o1.getEvent();
                            }
                        });
                        // With no earlier events of this kind the sequence starts at 1.
                        int eventSequential = 1;
                        if(events.size() > 0) {
                            eventSequential = events.get(0).getEvent() + 1;
                        }
                        // This local text is the justification sent and stored. The justification
                        // field is not changed.
                        String justification = "Pedido de cancelamento de última venda através do PDV";
                        SaleEvent saleEvent = new SaleEvent();
                        saleEvent.setDate(new Date());
                        saleEvent.setEvent(eventSequential);
                        saleEvent.setDescription(justification);
                        saleEvent.setDocument(3);
                        saleEvent.setIdDocument(idPos);
                        saleEvent.setIdEnterprise(enterprise.getId());
                        saleEvent.setType(1);
                        saleEvent.setCode(sale.getCode());
                        StringBuilder strXml = new StringBuilder();
                        // strXml is read back as the event XML once the result is accepted.
                        int result = nfe.cancelEvent(eventSequential, justification, sale.getProtocolNumber(),
                            sale.getPosKey(), enterprise.getSeries(), strXml);
                        // Only a result that ResultCodes.isSpecialCode accepts records anything.
                        // Any other result skips every write here, yet the method still falls
                        // through to the order status update below and returns true.
                        if(ResultCodes.isSpecialCode(result)) {
                            saleEvent.setXml(strXml.toString());
                            // The sale status takes the cancelEvent result before
                            // handleConsultation runs with the access key.
                            sale.setStatus(result);
                            nfe.handleConsultation(sale, sale.getPosKey());
                            ArrayList<ColumnValue> values = new ArrayList<>();
                            // The status checked here is the one left on the sale after
                            // handleConsultation, not the raw cancelEvent result. Only a primary
                            // code reverses payments, cash records and logs. Otherwise just the
                            // POS status and the new SalesEvents row are stored.
                            if(ResultCodes.isPrimaryCode(sale.getStatus())) {
                                values.add(new ColumnValue("XML", sale.getXml()));
                                values.add(new ColumnValue("ProtocolNumber", sale.getProtocolNumber()));
                                if(sale.getProtocolDate() != null) values.add(new ColumnValue("ProtocolDate", dateFormat.format(sale.getProtocolDate())));

                                ArrayList<PosLog> logs = new ArrayList<>();
                                ArrayList<PosPayment> payments = sale.getPayments();
                                ArrayList<TransactionInfo> tefPayments = sale.getReferences();
                                ArrayList<PixPayment> pixPayments = sale.getAdjustments();
                                ArrayList<PaymentMethod> methods = PosSession.getInstance(context).getPaymentConditions();
                                int idUser = PosSession.getInstance(context).getUserId();
                                int idCash = PosSession.getInstance(context).getCashId();
                                ArrayList<CashRecord> records = PosSession.getInstance(context).getCashRecords();
                                // Balance sums records that are open, belong to this user and
                                // cash, and use a method present in methods.
                                double balance = 0;
                                for(CashRecord record : records) {
                                    if(record.isCashStatus() && record.getIdUser() == idUser && record.getCashId() == idCash) {
                                        for(PaymentMethod paymentMethod : methods) {
                                            if(paymentMethod.getId() == record.getPayment()) {
                                                balance += record.getValue();
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (payments.size() > 1) {
                                    // Merges entries with the same payment id so each method is
                                    // cancelled once, for its summed value. Example: entries (2,
                                    // 10.00), (5, 4.00), (2, 6.00) give (2, 16.00) and (5, 4.00).
                                    ArrayList<PosPayment> orderPayments = new ArrayList<>();
                                    for (PosPayment payment : payments) {
                                        boolean isAdded = false;
                                        for (PosPayment orderPayment : orderPayments) {
                                            if (orderPayment.getPayment() == payment.getPayment()) {
                                                orderPayment.setValue(orderPayment.getValue() + payment.getValue());
                                                isAdded = true;
                                                break;
                                            }
                                        }
                                        if (!isAdded) {
                                            orderPayments.add(new PosPayment(payment.getPayment(), payment.getValue()));
                                        }
                                    }
                                    boolean isTEF = false;
                                    for (PosPayment payment : orderPayments) {
                                        for (PaymentMethod method : methods) {
                                            if (payment.getPayment() == method.getId()) {
                                                if (method.getType() == PosConstants.PaymentMethod.CC.getCode() ||
                                                    method.getType() == PosConstants.PaymentMethod.CD.getCode() ||
                                                    method.getType() == PosConstants.PaymentMethod.PX.getCode()) {

                                                    boolean success = true;
                                                    if(method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                                        // For PX, hasTefCodes picks the route. True sends
                                                        // the cancellation through cancelTransaction, and
                                                        // false leaves it to cancelPixPayment below. CC and
                                                        // CD always go through cancelTransaction.
                                                        isTEF = hasTefCodes();
                                                        success = isTEF;
                                                    }
                                                    if(success) {
                                                        // Only the first TransactionInfo with the same
                                                        // payment id is cancelled. A payment without one is
                                                        // not cancelled through this route and raises no
                                                        // error.
                                                        if (tefPayments != null && tefPayments.size() > 0) {
                                                            for (TransactionInfo info : tefPayments) {
                                                                if (info.getPayment() == payment.getPayment()) {
                                                                    cancelTransaction(method.getType(), payment.getValue(),
                                                                        info.getIdTransaction());
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // isTEF was set on this same pass for PX entries, so
                                                // its value from an earlier entry never reaches this
                                                // check.
                                                if (method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                                    if (!isTEF) {
                                                        if (pixPayments != null && pixPayments.size() > 0) {
                                                            for (PixPayment pixPayment : pixPayments) {
                                                                if (pixPayment.getPayment() == payment.getPayment()) {
                                                                    cancelPixPayment(payment.getPayment(), pixPayment.getIdPixTransaction());
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // Only the first method with a matching id is used.
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // With one payment entry, or none, the sale-level payment id
                                    // and total are used instead of the entries.
                                    for (PaymentMethod method : methods) {
                                        if (sale.getPayment() == method.getId()) {
                                            boolean isTEF = false;
                                            if(method.getType() == PosConstants.PaymentMethod.CC.getCode() ||
                                                method.getType() == PosConstants.PaymentMethod.CD.getCode() ||
                                                method.getType() == PosConstants.PaymentMethod.PX.getCode()) {

                                                boolean success = true;
                                                if(method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                                    isTEF = hasTefCodes();
                                                    success = isTEF;
                                                }
                                                if(success) {
                                                    if (tefPayments != null && tefPayments.size() > 0) {
                                                        for (TransactionInfo info : tefPayments) {
                                                            if (info.getPayment() == sale.getPayment()) {
                                                                // The amount cancelled is the sale total, not an
                                                                // entry value.
                                                                cancelTransaction(method.getType(), sale.getTotal(), info.getIdTransaction());
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                                if (!isTEF) {
                                                    if (pixPayments != null && pixPayments.size() > 0) {
                                                        for (PixPayment pixPayment : pixPayments) {
                                                            if (pixPayment.getPayment() == sale.getPayment()) {
                                                                cancelPixPayment(sale.getPayment(), pixPayment.getIdPixTransaction());
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }

                                // Each entry with a known method lowers the balance by its own
                                // value, with no zero floor, unlike the single-payment branch.
                                if (payments.size() > 1) {
                                    for (PosPayment payment : payments) {
                                        for (PaymentMethod method : methods) {
                                            if (payment.getPayment() == method.getId()) {
                                                balance -= payment.getValue();
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Each entry reduces the first cash record with the same payment
                                // id, user and cash, floored at zero, and the new value is written
                                // to Cash at once. Unlike the balance sum, this match does not
                                // check isCashStatus.
                                if (payments.size() > 1) {
                                    for (PosPayment payment : payments) {
                                        for (CashRecord record : records) {
                                            if (record.getPayment() == payment.getPayment() && record.getIdUser() == idUser && record.getCashId() == idCash) {
                                                for (PaymentMethod method : methods) {
                                                    if (method.getId() == payment.getPayment()) {
                                                        // Example: a record holding 30.00 and an entry of
                                                        // 45.00 store 0, not -15.00.
                                                        if (record.getValue() - payment.getValue() < 0) {
                                                            record.setValue(0);
                                                        } else {
                                                            record.setValue(record.getValue() - payment.getValue());
                                                        }

                                                        ArrayList<ColumnValue> cashValues = new ArrayList<>();
                                                        cashValues.add(new ColumnValue("Value", String.valueOf(record.getValue())));
                                                        database.updateById(record.getIdCash(), cashValues, "Cash", "IdCash", true);
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        // A REVOKED_PAYMENT log is queued for every entry, even
                                        // when no cash record matched. Totals are negated, and
                                        // every log carries the balance left after all entries
                                        // were subtracted.
                                        PosLog log = new PosLog();
                                        log.setCode(sale.getCode());
                                        log.setDate(new Date(System.currentTimeMillis()));
                                        log.setEmail(PosSession.getInstance(context).getUserEmail());
                                        log.setTotal(-payment.getValue());
                                        log.setBalance(balance);
                                        log.setPayment(payment.getPayment());
                                        log.setType(PosConstants.ReportType.SALES.getCode());
                                        log.setStatus(PosConstants.LogType.REVOKED_PAYMENT.getCode());
                                        log.setIdEnterprise(enterprise.getId());
                                        // PosOrder is the current count from OrderOperations when
                                        // each log is built.
                                        log.setPosOrder(OrderOperations.getInstance(context).getCount());
                                        logs.add(log);
                                    }
                                    //registrar cancelamento da venda
                                    PosLog log = new PosLog();
                                    // One REVOKED log for the whole sale follows the per-entry
                                    // logs, with payment 0 and the negated sale total.
                                    log.setCode(sale.getCode());
                                    log.setDate(new Date(System.currentTimeMillis()));
                                    log.setEmail(PosSession.getInstance(context).getUserEmail());
                                    log.setTotal(-sale.getTotal());
                                    log.setBalance(balance);
                                    log.setPayment(0);
                                    log.setType(PosConstants.ReportType.SALES.getCode());
                                    log.setStatus(PosConstants.LogType.REVOKED.getCode());
                                    log.setIdEnterprise(enterprise.getId());
                                    log.setPosOrder(OrderOperations.getInstance(context).getCount());
                                    logs.add(log);
                                } else {
                                    // Both the cash record and the method must match. With no
                                    // record, no log is written at all. With a record but no
                                    // method, the log is written while cash and balance stay
                                    // unchanged.
                                    CashRecord record = null;
                                    for (CashRecord cashRecord : records) {
                                        if (cashRecord.getPayment() == sale.getPayment() && cashRecord.getIdUser() == idUser && cashRecord.getCashId() == idCash) {
                                            record = cashRecord;
                                            break;
                                        }
                                    }

                                    PaymentMethod payMethod = null;
                                    for (PaymentMethod method : methods) {
                                        if (method.getId() == sale.getPayment()) {
                                            payMethod = method;
                                            break;
                                        }
                                    }

                                    if (record != null) {
                                        if (payMethod != null) {
                                            if (record.getValue() - sale.getTotal() < 0) {
                                                record.setValue(0);
                                            } else {
                                                record.setValue(record.getValue() - sale.getTotal());
                                            }
                                            // Balance is floored at zero here. Example: a balance
                                            // of 20.00 and a total of 35.00 give 0.
                                            if (balance - sale.getTotal() < 0) {
                                                balance = 0;
                                            } else {
                                                balance -= sale.getTotal();
                                            }
                                            ArrayList<ColumnValue> cashValues = new ArrayList<>();
                                            cashValues.add(new ColumnValue("Value", String.valueOf(record.getValue())));
                                            database.updateById(record.getIdCash(), cashValues, "Cash", "IdCash", true);
                                        }
                                        PosLog log = new PosLog();
                                        log.setCode(sale.getCode());
                                        log.setDate(new Date(System.currentTimeMillis()));
                                        log.setEmail(PosSession.getInstance(context).getUserEmail());
                                        log.setTotal(-sale.getTotal());
                                        log.setBalance(balance);
                                        log.setPayment(sale.getPayment());
                                        log.setType(PosConstants.ReportType.SALES.getCode());
                                        log.setStatus(PosConstants.LogType.REVOKED.getCode());
                                        log.setIdEnterprise(enterprise.getId());
                                        log.setPosOrder(OrderOperations.getInstance(context).getCount());
                                        logs.add(log);
                                    }
                                }

                                // Logs are inserted only after every cash row was updated, in the
                                // order they were queued, with dates in the same pattern used for
                                // parsing events.
                                for(PosLog log : logs) {
                                    ArrayList<ColumnValue> logValues = new ArrayList<>();
                                    logValues.add(new ColumnValue("Code", log.getCode()));
                                    logValues.add(new ColumnValue("Date", dateFormat.format(log.getDate())));
                                    logValues.add(new ColumnValue("Email", log.getEmail()));
                                    logValues.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
                                    logValues.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
                                    logValues.add(new ColumnValue("Payment", String.valueOf(log.getPayment())));
                                    logValues.add(new ColumnValue("Type", String.valueOf(log.getType())));
                                    logValues.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
                                    logValues.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
                                    logValues.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
                                    database.insertGetSequence(logValues, "POSLogs", true);
                                }
                            }
                            // Status is written in both outcomes. XML and protocol fields only
                            // accompany a primary code.
                            values.add(new ColumnValue("Status", String.valueOf(sale.getStatus())));
                            database.updateById(idPos, values, "POS", "IdPos", true);
                            ArrayList<ColumnValue> eventColumns = new ArrayList<>();
                            // The event row is inserted after the POS row, so it is stored only
                            // once the status update has returned.
                            eventColumns.add(new ColumnValue("Date", dateFormat.format(saleEvent.getDate())));
                            eventColumns.add(new ColumnValue("Event", String.valueOf(saleEvent.getEvent())));
                            eventColumns.add(new ColumnValue("Description", saleEvent.getDescription()));
                            eventColumns.add(new ColumnValue("Document", String.valueOf(saleEvent.getDocument())));
                            eventColumns.add(new ColumnValue("IdDocument", String.valueOf(saleEvent.getIdDocument())));
                            eventColumns.add(new ColumnValue("IdEnterprise", String.valueOf(saleEvent.getIdEnterprise())));
                            eventColumns.add(new ColumnValue("Type", String.valueOf(saleEvent.getType())));
                            eventColumns.add(new ColumnValue("Code", String.valueOf(saleEvent.getCode())));
                            eventColumns.add(new ColumnValue("XML", String.valueOf(saleEvent.getXml())));
                            database.insertGetSequence(eventColumns, "SalesEvents", true);
                            String message = String.format(context.getApplicationContext().getResources().getString(R.string.CanceledSaPos), sale.getCode());
                            LogFiles.logUserActivity(context, PosSession.getInstance(context).getUserEmail(), message, 93, sale.getIdPos());
                            sendSaleItems(sale.getItems(), false);
                            // selectedIndex ends on the id of the cancelled sale.
                            selectedIndex = sale.getIdPos();
                        }
                    } else if(mode == PosConstants.ServerMode.DEMO.getCode()) {
                        // DEMO mode sends no cancellation request and stores no event. Status 9998
                        // is set up front, and the same reversal of payments, cash and logs runs
                        // unconditionally.
                        sale.setStatus(9998);
                        ArrayList<PosLog> logs = new ArrayList<>();
                        ArrayList<PosPayment> payments = sale.getPayments();
                        ArrayList<TransactionInfo> tefPayments = sale.getReferences();
                        ArrayList<PixPayment> pixPayments = sale.getAdjustments();
                        ArrayList<PaymentMethod> methods = PosSession.getInstance(context).getPaymentConditions();
                        int idUser = PosSession.getInstance(context).getUserId();
                        int idCash = PosSession.getInstance(context).getCashId();
                        ArrayList<CashRecord> records = PosSession.getInstance(context).getCashRecords();
                        double balance = 0;
                        for(CashRecord record : records) {
                            if(record.isCashStatus() && record.getIdUser() == idUser && record.getCashId() == idCash) {
                                for(PaymentMethod paymentMethod : methods) {
                                    if(paymentMethod.getId() == record.getPayment()) {
                                        balance += record.getValue();
                                        break;
                                    }
                                }
                            }
                        }

                        // Same grouping, routing and cancellation rules as the NORMAL branch
                        // above.
                        if (payments.size() > 1) {
                            ArrayList<PosPayment> orderPayments = new ArrayList<>();
                            for (PosPayment payment : payments) {
                                boolean isAdded = false;
                                for (PosPayment orderPayment : orderPayments) {
                                    if (orderPayment.getPayment() == payment.getPayment()) {
                                        orderPayment.setValue(orderPayment.getValue() + payment.getValue());
                                        isAdded = true;
                                        break;
                                    }
                                }
                                if (!isAdded) {
                                    orderPayments.add(new PosPayment(payment.getPayment(), payment.getValue()));
                                }
                            }
                            boolean isTEF = false;
                            for (PosPayment payment : orderPayments) {
                                for (PaymentMethod method : methods) {
                                    if (payment.getPayment() == method.getId()) {
                                        if (method.getType() == PosConstants.PaymentMethod.CC.getCode() ||
                                            method.getType() == PosConstants.PaymentMethod.CD.getCode() ||
                                            method.getType() == PosConstants.PaymentMethod.PX.getCode()) {

                                            boolean success = true;
                                            if(method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                                isTEF = hasTefCodes();
                                                success = isTEF;
                                            }
                                            if(success) {
                                                if (tefPayments != null && tefPayments.size() > 0) {
                                                    for (TransactionInfo info : tefPayments) {
                                                        if (info.getPayment() == payment.getPayment()) {
                                                            cancelTransaction(method.getType(), payment.getValue(),
                                                                info.getIdTransaction());
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                            if (!isTEF) {
                                                if (pixPayments != null && pixPayments.size() > 0) {
                                                    for (PixPayment pixPayment : pixPayments) {
                                                        if (pixPayment.getPayment() == payment.getPayment()) {
                                                            cancelPixPayment(payment.getPayment(), pixPayment.getIdPixTransaction());
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            for (PaymentMethod method : methods) {
                                if (sale.getPayment() == method.getId()) {
                                    boolean isTEF = false;
                                    if(method.getType() == PosConstants.PaymentMethod.CC.getCode() ||
                                        method.getType() == PosConstants.PaymentMethod.CD.getCode() ||
                                        method.getType() == PosConstants.PaymentMethod.PX.getCode()) {

                                        boolean success = true;
                                        if(method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                            isTEF = hasTefCodes();
                                            success = isTEF;
                                        }
                                        if(success) {
                                            if (tefPayments != null && tefPayments.size() > 0) {
                                                for (TransactionInfo info : tefPayments) {
                                                    if (info.getPayment() == sale.getPayment()) {
                                                        cancelTransaction(method.getType(), sale.getTotal(), info.getIdTransaction());
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                        if (!isTEF) {
                                            if (pixPayments != null && pixPayments.size() > 0) {
                                                for (PixPayment pixPayment : pixPayments) {
                                                    if (pixPayment.getPayment() == sale.getPayment()) {
                                                        cancelPixPayment(sale.getPayment(), pixPayment.getIdPixTransaction());
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }

                        if (payments.size() > 1) {
                            for (PosPayment payment : payments) {
                                for (PaymentMethod method : methods) {
                                    if (payment.getPayment() == method.getId()) {
                                        balance -= payment.getValue();
                                        break;
                                    }
                                }
                            }
                        }

                        // Same cash record reduction with a zero floor as the NORMAL branch, one
                        // log per entry plus one for the sale.
                        if (payments.size() > 1) {
                            for (PosPayment payment : payments) {
                                for (CashRecord record : records) {
                                    if (record.getPayment() == payment.getPayment() && record.getIdUser() == idUser && record.getCashId() == idCash) {
                                        for (PaymentMethod method : methods) {
                                            if (method.getId() == payment.getPayment()) {
                                                if (record.getValue() - payment.getValue() < 0) {
                                                    record.setValue(0);
                                                } else {
                                                    record.setValue(record.getValue() - payment.getValue());
                                                }

                                                ArrayList<ColumnValue> cashValues = new ArrayList<>();
                                                cashValues.add(new ColumnValue("Value", String.valueOf(record.getValue())));
                                                database.updateById(record.getIdCash(), cashValues, "Cash", "IdCash", true);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                                PosLog log = new PosLog();
                                log.setCode(sale.getCode());
                                log.setDate(new Date(System.currentTimeMillis()));
                                log.setEmail(PosSession.getInstance(context).getUserEmail());
                                log.setTotal(-payment.getValue());
                                log.setBalance(balance);
                                log.setPayment(payment.getPayment());
                                log.setType(PosConstants.ReportType.SALES.getCode());
                                log.setStatus(PosConstants.LogType.REVOKED_PAYMENT.getCode());
                                log.setIdEnterprise(enterprise.getId());
                                log.setPosOrder(OrderOperations.getInstance(context).getCount());
                                logs.add(log);
                            }
                            //registrar cancelamento da venda
                            PosLog log = new PosLog();
                            log.setCode(sale.getCode());
                            log.setDate(new Date(System.currentTimeMillis()));
                            log.setEmail(PosSession.getInstance(context).getUserEmail());
                            log.setTotal(-sale.getTotal());
                            log.setBalance(balance);
                            log.setPayment(0);
                            log.setType(PosConstants.ReportType.SALES.getCode());
                            log.setStatus(PosConstants.LogType.REVOKED.getCode());
                            log.setIdEnterprise(enterprise.getId());
                            log.setPosOrder(OrderOperations.getInstance(context).getCount());
                            logs.add(log);
                        } else {
                            CashRecord record = null;
                            for (CashRecord cashRecord : records) {
                                if (cashRecord.getPayment() == sale.getPayment() && cashRecord.getIdUser() == idUser && cashRecord.getCashId() == idCash) {
                                    record = cashRecord;
                                    break;
                                }
                            }

                            PaymentMethod payMethod = null;
                            for (PaymentMethod method : methods) {
                                if (method.getId() == sale.getPayment()) {
                                    payMethod = method;
                                    break;
                                }
                            }

                            if (record != null) {
                                if (payMethod != null) {
                                    if (record.getValue() - sale.getTotal() < 0) {
                                        record.setValue(0);
                                    } else {
                                        record.setValue(record.getValue() - sale.getTotal());
                                    }
                                    if (balance - sale.getTotal() < 0) {
                                        balance = 0;
                                    } else {
                                        balance -= sale.getTotal();
                                    }
                                    ArrayList<ColumnValue> cashValues = new ArrayList<>();
                                    cashValues.add(new ColumnValue("Value", String.valueOf(record.getValue())));
                                    database.updateById(record.getIdCash(), cashValues, "Cash", "IdCash", true);
                                }

                                PosLog log = new PosLog();
                                log.setCode(sale.getCode());
                                log.setDate(new Date(System.currentTimeMillis()));
                                log.setEmail(PosSession.getInstance(context).getUserEmail());
                                log.setTotal(-sale.getTotal());
                                log.setBalance(balance);
                                log.setPayment(sale.getPayment());
                                log.setType(PosConstants.ReportType.SALES.getCode());
                                log.setStatus(PosConstants.LogType.REVOKED.getCode());
                                log.setIdEnterprise(enterprise.getId());
                                log.setPosOrder(OrderOperations.getInstance(context).getCount());
                                logs.add(log);
                            }
                        }

                        for(PosLog log : logs) {
                            ArrayList<ColumnValue> logValues = new ArrayList<>();
                            logValues.add(new ColumnValue("Code", log.getCode()));
                            logValues.add(new ColumnValue("Date", dateFormat.format(log.getDate())));
                            logValues.add(new ColumnValue("Email", log.getEmail()));
                            logValues.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
                            logValues.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
                            logValues.add(new ColumnValue("Payment", String.valueOf(log.getPayment())));
                            logValues.add(new ColumnValue("Type", String.valueOf(log.getType())));
                            logValues.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
                            logValues.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
                            logValues.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
                            database.insertGetSequence(logValues, "POSLogs", true);
                        }
                        String message = String.format(context.getApplicationContext().getResources().getString(R.string.CanceledSaPos), sale.getCode());
                        LogFiles.logUserActivity(context, PosSession.getInstance(context).getUserEmail(), message, 93, sale.getIdPos());

                        ArrayList<ColumnValue> values = new ArrayList<>();
                        values.add(new ColumnValue("Status", String.valueOf(sale.getStatus())));
                        database.updateById(idPos, values, "POS", "IdPos", true);
                        sendSaleItems(sale.getItems(), false);
                        selectedIndex = sale.getIdPos();
                    }
                    // Runs for every mode, including one that is neither NORMAL nor DEMO, in which
                    // case nothing else was done.
                    OrderOperations.getInstance(context).updateOrderStatus(PosConstants.ActivationState.ENABLED.getCode());
                    PosScreenOperations.getInstance(context).showScreen(ScreenStage.DEFAULT_SCREEN, ScreenEvent.WELCOME.getCode());
                    return true;
                }
            }
        } catch(Exception e) {
            String error = e.getMessage();
            // A null or empty message skips the display and the crash log. The stack trace is
            // still printed and a new Exception is still thrown.
            if (error != null && !error.isEmpty()) {
                // An SSL library failure, or an HTTP message containing 403, is replaced by the
                // certificate error text. The "HTTP" test ignores case; the "403" test is on the
                // raw text.
                if(error.toUpperCase().contains("FAILURE IN SSL LIBRARY") ||
                    (error.toUpperCase().contains("HTTP") && error.contains("403"))) {
                    error = String.format("%s", context.getApplicationContext().getResources().getString(R.string.InvalidCertError));
                }
                // A timeout marks the session for auto start before the solution text is appended.
                if(ErrorMessages.isTimeoutError(error)) {
                    PosSession.getInstance(context).setAutoStart(true);
                }
                int count = 1;
                error = ErrorMessages.appendSolution(context, error, count);
                ViewUtils.showTimedMessage(context, error, 5);
                LogFiles.writeCrashLog(context, "Operations", error, e.getStackTrace());
            }
            e.printStackTrace();
            PosScreenOperations.getInstance(context).showScreen(ScreenStage.DEFAULT_SCREEN, ScreenEvent.WELCOME.getCode());
            // The caller receives a new Exception holding only the final message text, without the
            // original exception as cause.
            throw new Exception(error);
        }
        PosScreenOperations.getInstance(context).showScreen(ScreenStage.DEFAULT_SCREEN, ScreenEvent.WELCOME.getCode());
        return false;
    }

    /**
     * Opens the splash screen and starts the store synchronization
     * @throws Exception
     */
    public void openSplashScreen() throws Exception {
        // Fails when the session is not loaded or a run is already flagged. Failing clears the
        // flag, so of two quick calls the second throws and a third proceeds.
        if(!PosSession.getInstance(context).isLoaded() || cancelled) {
            cancelled = false;
            ViewUtils.showToast(context, context.getResources().getString(R.string.error_partner), 0);
            throw new Exception(context.getResources().getString(R.string.error_partner));
        }
        // The flag stays set while synchronization runs. This method clears it only on the failure
        // path above and when no sync settings exist.
        cancelled = true;
        Intent intent = new Intent(context, SplashScreenActivity.class);
        // The context may not be an Activity, and starting an activity from such a context needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // An already open splash instance gets setForceHide(false) after the new one is requested.
        if(SplashScreenActivity.currentActivity != null) {
            DialogHelper.showMessage("Operations Synchronize", "SplashScreen hide", 2);
            SplashScreenActivity.setForceHide(false);
        }
        Store store = PosSession.getInstance(context).getSyncSettings();
        if(store != null) {
            SyncManager.getInstance(context).connect(store);
        } else {
            // Without sync settings the flag is cleared and any open splash is finished. Errors
            // while closing it are only printed, not thrown.
            cancelled = false;
            try {
                if(SplashScreenActivity.currentActivity != null) {
                    DialogHelper.showMessage("Operations Synchronize", "SplashScreen hide", 2);
                    SplashScreenActivity.currentActivity.finish();
                    SplashScreenActivity.setForceHide(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Finalizes the current sale: runs the card and PIX payments, issues the fiscal document when
     * requested, stores the sale with its items, payments and cash logs, and updates the cash balances.
     *
     * @param areaCode     true to issue the fiscal document for the sale
     * @param requestType  type set on the session and on the sale
     * @return true when the sale was stored, false when there is no current sale
     */
    public boolean processSaleOrGiftOperation(boolean areaCode, int requestType) throws Exception
    {
        boolean result = false;

        try {
            // Cleared and re-enabled on every call, before the null-sale exit, so state from an
            // earlier sale does not carry over.
            errorMessage = "";
            this.enabled = true;
            
            SaleDocument sale = PosSession.getInstance(context).getSale();
            if (sale == null)
            {
                return false;
            }
            
            PosSession.getInstance(context).setServerMode(requestType);
            sale.setType(requestType);
            
            // The total is the sum of item totals, and the CFOP is the highest positive item CFOP.
            // For example, items of 10.00 and 5.50 with CFOPs 5102, 0 and 5405 give a total of
            // 15.50 and a CFOP of 5405. With no items, both stay 0.
            double total = 0;
            int cfop = 0;
            for(SaleItem item : sale.getItems())
            {
                total += item.getTotalPrice();
                
                int cfopSale = item.getCfop();
                
                if(cfopSale > 0 && cfopSale > cfop)
                {
                    cfop = cfopSale;
                }
            }
            sale.setCfop(cfop);
            sale.setTotal(total);
            
            // A paid amount of zero means no tendered value was entered, so paid equals total and
            // the change worked out below is zero.
            if(sale.getPaid() == 0)
            {
                sale.setPaid(total);
            }
            
            sale.setDate(new Date(System.currentTimeMillis()));

            ArrayList<TransactionInfo> references = new ArrayList<>();
            ArrayList<PaymentMethod> branches = PosSession.getInstance(context).getPaymentConditions();

            // Charges run only while the sale has no references yet, so a sale that already
            // carries references is not charged again here.
            if(sale.getReferences() == null || sale.getReferences().size() == 0)
            {
                PaymentMethod branch;

                // More than one payment entry means a split payment. A single payment uses
                // sale.getPayment() and the full total.
                if(sale.getPayments().size() > 1)
                {
                    // Sum the split payments that use the same payment method
                    ArrayList<PosPayment> currentPayments = new ArrayList<>();
                    // Entries with the same payment id are merged in encounter order. For example,
                    // (3, 20.00), (3, 15.00), (1, 10.00) become (3, 35.00) and (1, 10.00), so each
                    // method is charged once.
                    for(PosPayment payment : sale.getPayments())
                    {
                        boolean match = false;
                        for(PosPayment currentPayment : currentPayments)
                        {
                            if(currentPayment.getPayment() == payment.getPayment())
                            {
                                currentPayment.setValue(currentPayment.getValue() + payment.getValue());
                                match = true;
                                break;
                            }
                        }
                        if(!match)
                        {
                            currentPayments.add(new PosPayment(payment.getPayment(), payment.getValue()));
                        }
                    }

                    for(PosPayment item : currentPayments)
                    {
                        branch = null;

                        for(PaymentMethod method : branches)
                        {
                            if(item.getPayment() == method.getId())
                            {
                                branch= method;
                                break;
                            }
                        }
                        // A payment id with no matching method is skipped without a charge.
                        if(branch == null)
                        {
                            continue;
                        }
                        if(branch.getType() == PosConstants.PaymentMethod.CC.getCode() ||
                           branch.getType() == PosConstants.PaymentMethod.CD.getCode() ||
                           branch.getType() == PosConstants.PaymentMethod.PX.getCode())
                        {
                            // Credit and debit are always processed here. PIX is processed only
                            // when sale.isValid() is false.
                            if((branch.getType() != PosConstants.PaymentMethod.PX.getCode()) || (sale.isValid() == false))
                            {
                                // The loader is shown before the call, which may block. All three
                                // amount arguments are the single payment value.
                                PosScreenOperations.getInstance(context).showPayment(ScreenStage.PAYMENT, PaymentIndicator.LOADER.getCode(), item.getValue(), branch.getName(), item.getValue(), item.getValue());

                                processCardPayment(sale.getCode(), item.getPayment(), branch.getType(), item.getValue(), references);
                            }
                        }
                    }
                }
                else
                {
                    for(PaymentMethod method : branches)
                    {
                        if(sale.getPayment() == method.getId())
                        {
                            if((method.getType() == PosConstants.PaymentMethod.CC.getCode()) || (method.getType() == PosConstants.PaymentMethod.CD.getCode()) || (method.getType() == PosConstants.PaymentMethod.PX.getCode()))
                            {
                                if((method.getType() != PosConstants.PaymentMethod.PX.getCode()) || (sale.isValid() == false))
                                {
                                    PosScreenOperations.getInstance(context).showPayment(ScreenStage.PAYMENT, PaymentIndicator.LOADER.getCode(), total, method.getName(), total, total);
                                    processCardPayment(sale.getCode(), sale.getPayment(), method.getType(), total, references);
                                }
                            }
                            break;
                        }
                    }
                }

                // Set even when no charge ran, so the size check on references further down sees a
                // non-null list.
                sale.setReferences(references);
            }

            Invoice enterprise = PosSession.getInstance(context).getEnterprise();

            // These checks run after the charges above. Any exception from here on skips storing
            // the sale.
            if (areaCode == true)
            {
                if (sale.getType() == PosConstants.ServerMode.NORMAL.getCode())
                {
                    // NORMAL requires environment 1. DEMO goes through without the check.
                    if (PosSession.getInstance(context).getEnvironment() != 1)
                    {
                        throw new Exception(context.getResources().getString(R.string.NFCeTestVersionError));
                    }

                    findProductForSave(sale);
                }
                else if(sale.getType() == PosConstants.ServerMode.DEMO.getCode())
                {
                    findProductForSale(sale);
                }
                else if (PosSession.getInstance(context).getEnvironment() != 1)
                {
                    String newPrice = context.getResources().getString(R.string.OperationModeTestError);

                    if (PosSession.getInstance(context).isLimitExceeded())
                    {
                        newPrice = context.getResources().getString(R.string.POSSaleLimitError);
                    }

                    throw new Exception(newPrice);
                }
                else
                {
                    throw new Exception(context.getResources().getString(R.string.OperationModeProdError));
                }
            }
            else
            {
                // A sale stored without a fiscal document gets an empty code and status 9999.
                sale.setCode("");
                sale.setStatus(9999);
            }

            boolean has99 = false;

            // A status of 0 never sets has99. Otherwise, group-two and timeout codes trigger the
            // item send and check screen near the end.
            if (sale.getStatus() != 0)
            {
                if(ResultCodes.isGroupTwoCode(sale.getStatus()) || ResultCodes.isTimeoutCode(sale.getStatus()))
                {
                    has99 = true;
                }
            }

            // Day/month/year with a 24-hour clock. Every date column and log date below uses this
            // pattern.
            DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();

            values.add(new ColumnValue("Series", String.valueOf(sale.getSeries())));
            values.add(new ColumnValue("Code", sale.getCode()));
            values.add(new ColumnValue("Client", sale.getClient()));
            values.add(new ColumnValue("ClientDescription", sale.getClientDescription()));
            values.add(new ColumnValue("TaxNumber", sale.getTaxNumber()));
            values.add(new ColumnValue("Date", formatter.format(sale.getDate())));
            values.add(new ColumnValue("Address", sale.getAddress()));
            values.add(new ColumnValue("Neighborhood", sale.getNeighborhood()));
            values.add(new ColumnValue("City", sale.getCity()));
            values.add(new ColumnValue("ZipCode", sale.getZipCode()));
            values.add(new ColumnValue("State", sale.getState()));
            values.add(new ColumnValue("DoorNumber", sale.getDoorNumber()));
            values.add(new ColumnValue("Complement", sale.getComplement()));
            values.add(new ColumnValue("CityCode", String.valueOf(sale.getCityCode())));
            values.add(new ColumnValue("Payment", String.valueOf(sale.getPayment())));
            values.add(new ColumnValue("Total", String.valueOf(sale.getTotal())));
            values.add(new ColumnValue("Paid", String.valueOf(sale.getPaid())));
            values.add(new ColumnValue("Balance", String.valueOf(sale.getBalance())));
            values.add(new ColumnValue("Discount", String.valueOf(sale.getDiscount())));
            values.add(new ColumnValue("Addition", String.valueOf(sale.getAddition())));
            values.add(new ColumnValue("CFOP", String.valueOf(sale.getCfop())));
            values.add(new ColumnValue("Type", String.valueOf(sale.getType())));
            values.add(new ColumnValue("Observations", sale.getObservations()));
            values.add(new ColumnValue("PosKey", sale.getPosKey()));
            values.add(new ColumnValue("XML", sale.getXml()));

            // The column is left out when no date is present, instead of storing an empty value.
            // The same applies to ProtocolDate.
            if (sale.getAuthorizationDate() != null)
            {
                values.add(new ColumnValue("AuthorizationDate", formatter.format(sale.getAuthorizationDate())));
            }

            values.add(new ColumnValue("ProtocolNumber", sale.getProtocolNumber()));

            if (sale.getProtocolDate() != null)
            {
                values.add(new ColumnValue("ProtocolDate", formatter.format(sale.getProtocolDate())));
            }

            values.add(new ColumnValue("Status", String.valueOf(sale.getStatus())));

            int id = PosSession.getInstance(context).getEnterpriseId();
            values.add(new ColumnValue("IdEnterprise", String.valueOf(id)));

            // The new POS row id links every product, payment, transaction and PIX row inserted
            // below.
            int r = database.insertGetSequence(values, "POS", true);
            sale.setIdPos(r);

            // copies receives the POS row id, not a number of copies.
            copies = r;

            // Each item adds one POSProducts row, bumps itemCount, is appended to cashMovements
            // and updates the counter for its code by its quantity.
            for (SaleItem item : sale.getItems())
            {
                values = new ArrayList<ColumnValue>();

                values.add(new ColumnValue("Code", item.getCode()));
                values.add(new ColumnValue("Description", item.getDescription()));
                values.add(new ColumnValue("Grill", item.getGrill()));
                values.add(new ColumnValue("Type", String.valueOf(item.getType())));
                values.add(new ColumnValue("UnitPrice", String.valueOf(item.getUnitPrice())));
                values.add(new ColumnValue("Quantity", String.valueOf(item.getQuantity())));
                values.add(new ColumnValue("TotalPrice", String.valueOf(item.getTotalPrice())));
                values.add(new ColumnValue("Discount", String.valueOf(item.getDiscount())));
                values.add(new ColumnValue("DiscountType", String.valueOf(item.getDiscountType())));
                values.add(new ColumnValue("DiscountPercentage", String.valueOf(item.getDiscountPercentage())));
                values.add(new ColumnValue("Addition", String.valueOf(item.getAddition())));
                values.add(new ColumnValue("AdditionPercentage", String.valueOf(item.getAdditionPercentage())));
                values.add(new ColumnValue("DiscountUser", String.valueOf(item.getDiscountUser())));
                values.add(new ColumnValue("DiscountUserPercentage", String.valueOf(item.getDiscountUserPercentage())));
                values.add(new ColumnValue("TaxValue1", String.valueOf(item.getTaxValue1())));
                values.add(new ColumnValue("TaxValue1Calc", String.valueOf(item.getTaxValue1Calc())));
                values.add(new ColumnValue("TaxValue1Part", String.valueOf(item.getTaxValue1Part())));
                values.add(new ColumnValue("TaxValue2", String.valueOf(item.getTaxValue2())));
                values.add(new ColumnValue("TaxValue2Calc", String.valueOf(item.getTaxValue2Calc())));
                values.add(new ColumnValue("TaxValue2Part", String.valueOf(item.getTaxValue2Part())));
                values.add(new ColumnValue("TaxValue3", String.valueOf(item.getTaxValue3())));
                values.add(new ColumnValue("TaxValue3Calc", String.valueOf(item.getTaxValue3Calc())));
                values.add(new ColumnValue("TaxValue3Part", String.valueOf(item.getTaxValue3Part())));
                values.add(new ColumnValue("TaxValue4", String.valueOf(item.getTaxValue4())));
                values.add(new ColumnValue("TaxValue4Calc", String.valueOf(item.getTaxValue4Calc())));
                values.add(new ColumnValue("TaxValue4Part", String.valueOf(item.getTaxValue4Part())));
                values.add(new ColumnValue("CFOP", String.valueOf(item.getCfop())));

                values.add(new ColumnValue("IdPos", String.valueOf(r)));

                database.insertGetSequence(values, "POSProducts", true);

                itemCount++;

                cashMovements.add(item);
                updatePosCounter(item.getCode(), item.getQuantity());
            }

            // Payment rows are written only for split payments. A single payment lives in the
            // Payment column of the POS row.
            if(sale.getPayments().size() > 1)
            {
                for (PosPayment item : sale.getPayments())
                {
                    values = new ArrayList<ColumnValue>();

                    values.add(new ColumnValue("Payment", String.valueOf(item.getPayment())));
                    values.add(new ColumnValue("'Value'", String.valueOf(item.getValue())));
                    values.add(new ColumnValue("IdPos", String.valueOf(r)));
                    database.insertGetSequence(values, "POSPayments", true);
                }
            }

            // getReferences() is assumed non-null here, as is getAdjustments() below.
            if(sale.getReferences().size() > 0)
            {
                for(TransactionInfo item : sale.getReferences())
                {
                    values = new ArrayList<ColumnValue>();

                    values.add(new ColumnValue("Payment", String.valueOf(item.getPayment())));
                    values.add(new ColumnValue("IdTransaction", String.valueOf(item.getIdTransaction())));
                    values.add(new ColumnValue("IdPos", String.valueOf(r)));

                    database.insertGetSequence(values, "POSTransactions", true);
                }
            }

            if(sale.getAdjustments().size() > 0)
            {
                for(PixPayment item : sale.getAdjustments())
                {
                    values = new ArrayList<ColumnValue>();

                    values.add(new ColumnValue("Payment", String.valueOf(item.getPayment())));
                    values.add(new ColumnValue("IdPixTransaction", String.valueOf(item.getIdPixTransaction())));
                    values.add(new ColumnValue("IdPos", String.valueOf(r)));

                    database.insertGetSequence(values, "POSPixTransactions", true);
                }
            }

            Resources res = context.getApplicationContext().getResources();

            String message = "";

            // Only NORMAL and DEMO sales get a creation message. Other types log an empty message.
            if(sale.getType() == PosConstants.ServerMode.NORMAL.getCode() ||
                    sale.getType() == PosConstants.ServerMode.DEMO.getCode())
            {
                message = String.format(res.getString(R.string.CreatedSaPos), sale.getCode());
            }

            ArrayList<CashAmount> storeUnits = PosSession.getInstance(context).getCashAmounts();
            ArrayList<CashRecord> cashRecords = PosSession.getInstance(context).getCashRecords();

            // Cash records are matched against these two session values as user and cash.
            int userId = PosSession.getInstance(context).getUserId();
            int cashCount = PosSession.getInstance(context).getCashId();

            // Balance of the open cash records of this user and cash
            double fundSum = 0;
            for(CashRecord cashRecord : cashRecords)
            {
                if(cashRecord.isCashStatus() &&
                        cashRecord.getIdUser() == userId &&
                        cashRecord.getCashId() == cashCount)
                {
                    for(PaymentMethod method : branches)
                    {
                        if(method.getId() != cashRecord.getPayment())
                        {
                            continue;
                        }
                        fundSum += cashRecord.getValue();
                        break;
                    }
                }
            }

            ArrayList<PosLog> l = new ArrayList<PosLog>();

            // Single payment: only the first record matching payment, user and cash is updated,
            // whether or not it is open.
            if (sale.getPayments().size() <= 1)
            {
                PaymentMethod branch = null;
                for(PaymentMethod method : branches)
                {
                    if(method.getId() == sale.getPayment())
                    {
                        branch= method;
                        break;
                    }
                }
                CashRecord cashRecord = null;

                for(CashRecord cashRecord2 : cashRecords)
                {
                    if(cashRecord2.getPayment() == sale.getPayment() && cashRecord2.getIdUser() == userId && cashRecord2.getCashId() == cashCount)
                    {
                        cashRecord = cashRecord2;
                        break;
                    }
                }

                if(cashRecord != null)
                {
                    // The balance changes only when the payment method is known. The log below is
                    // still written whenever a record was found.
                    if(branch != null)
                    {
                        cashRecord.setValue(cashRecord.getValue() + sale.getTotal());

                        fundSum += sale.getTotal();

                        values = new ArrayList<ColumnValue>();
                        values.add(new ColumnValue("Value", String.valueOf(cashRecord.getValue())));

                        // The Cash row and the matching store unit both take the new running
                        // value, so the two stay equal.
                        database.updateById(cashRecord.getIdCash(), values, "Cash", "IdCash", true);

                        for(CashAmount storeUnit : storeUnits)
                        {
                            if(storeUnit.getPaymentMethodId() == cashRecord.getPayment())
                            {
                                storeUnit.setValue(cashRecord.getValue());
                                break;
                            }
                        }
                    }

                    PosLog log = new PosLog();

                    log.setCode(sale.getCode());
                    log.setDate(new Date(System.currentTimeMillis()));
                    log.setEmail(PosSession.getInstance(context).getUserEmail());
                    log.setTotal(sale.getTotal());
                    log.setBalance(fundSum);
                    log.setPayment(sale.getPayment());
                    log.setType(PosConstants.ReportType.SALES.getCode());
                    log.setStatus(PosConstants.LogType.AUTHORIZED.getCode());
                    log.setIdEnterprise(id);
                    log.setPosOrder(OrderOperations.getInstance(context).getCount());

                    l.add(log);
                }
            }
            else
            {
                // Split payment: all payment values go into the balance before any log is built,
                // so every per-payment log carries the same final balance.
                for(PosPayment item : sale.getPayments())
                {
                    for(PaymentMethod method : branches)
                    {
                        if(method.getId() != item.getPayment())
                        {
                            continue;
                        }
                        fundSum += item.getValue();
                        break;
                    }
                }

                for(PosPayment item : sale.getPayments())
                {
                    // Only the first cash record matching a payment is considered. The outer break
                    // ends the search even when the method is unknown, and then nothing is updated
                    // for that payment.
                    for(CashRecord cashRecord : cashRecords)
                    {
                        if(cashRecord.getPayment() != item.getPayment() ||
                                cashRecord.getIdUser() != userId ||
                                cashRecord.getCashId() != cashCount)
                        {
                            continue;
                        }
                        for(PaymentMethod method : branches)
                        {
                            if(method.getId() != item.getPayment())
                            {
                                continue;
                            }

                            cashRecord.setValue(cashRecord.getValue() + item.getValue());

                            values = new ArrayList<ColumnValue>();
                            values.add(new ColumnValue("Value", String.valueOf(cashRecord.getValue())));

                            database.updateById(cashRecord.getIdCash(), values, "Cash", "IdCash", true);

                            for(CashAmount storeUnit : storeUnits)
                            {
                                if(storeUnit.getPaymentMethodId() == cashRecord.getPayment())
                                {
                                    storeUnit.setValue(cashRecord.getValue());
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }

                    // Written for every split payment, even one whose cash record was not updated.
                    PosLog log = new PosLog();

                    log.setCode(sale.getCode());
                    log.setDate(new Date(System.currentTimeMillis()));
                    log.setEmail(PosSession.getInstance(context).getUserEmail());
                    log.setTotal(item.getValue());
                    log.setBalance(fundSum);
                    log.setPayment(item.getPayment());
                    log.setType(PosConstants.ReportType.SALES.getCode());
                    log.setStatus(PosConstants.LogType.PAYMENT.getCode());
                    log.setIdEnterprise(id);
                    log.setPosOrder(OrderOperations.getInstance(context).getCount());

                    l.add(log);
                }

                // Change given back to the customer
                double billValue = AppUtils.roundHalfUp((sale.getPaid() - sale.getTotal()), PosSession.getInstance(context).getValueDecimalPlaces());

                if(billValue > 0)
                {
                    fundSum -= billValue;
                    PosLog log = new PosLog();

                    log.setCode(sale.getCode());
                    log.setDate(new Date(System.currentTimeMillis()));
                    log.setEmail(PosSession.getInstance(context).getUserEmail());
                    log.setTotal(-billValue);
                    log.setBalance(fundSum);
                    log.setType(PosConstants.ReportType.SALES.getCode());
                    log.setStatus(PosConstants.LogType.CHANGE.getCode());
                    log.setIdEnterprise(id);
                    log.setPosOrder(OrderOperations.getInstance(context).getCount());

                    l.add(log);
                }

                // After the per-payment and change entries, one AUTHORIZED entry covers the whole
                // sale total.
                PosLog log = new PosLog();

                log.setCode(sale.getCode());
                log.setDate(new Date(System.currentTimeMillis()));
                log.setEmail(PosSession.getInstance(context).getUserEmail());
                log.setTotal(sale.getTotal());
                log.setBalance(fundSum);
                log.setPayment(sale.getPayment());
                log.setType(PosConstants.ReportType.SALES.getCode());
                log.setStatus(PosConstants.LogType.AUTHORIZED.getCode());
                log.setIdEnterprise(id);
                log.setPosOrder(OrderOperations.getInstance(context).getCount());

                l.add(log);
            }

            for (PosLog item : l)
            {
                values = new ArrayList<ColumnValue>();

                values.add(new ColumnValue("Code", item.getCode()));
                values.add(new ColumnValue("Date", formatter.format(item.getDate())));
                values.add(new ColumnValue("Email", item.getEmail()));
                values.add(new ColumnValue("Total", String.valueOf(item.getTotal())));
                values.add(new ColumnValue("Balance", String.valueOf(item.getBalance())));
                values.add(new ColumnValue("Payment", String.valueOf(item.getPayment())));
                values.add(new ColumnValue("Type", String.valueOf(item.getType())));
                values.add(new ColumnValue("Status", String.valueOf(item.getStatus())));

                // A PosOrder of 0 is treated as absent and the column is left out.
                if (item.getPosOrder() != 0)
                {
                    values.add(new ColumnValue("PosOrder", String.valueOf(item.getPosOrder())));
                }

                values.add(new ColumnValue("IdEnterprise", String.valueOf(item.getIdEnterprise())));

                database.insertGetSequence(values, "POSLogs", true);
            }

            if(sale.getType() == PosConstants.ServerMode.NORMAL.getCode() ||
                    sale.getType() == PosConstants.ServerMode.DEMO.getCode())
            {
                String code = sale.getCode();

                values = new ArrayList<ColumnValue>();

                // NORMAL writes the code to PosCode and DEMO writes it to PosDemoCode. The same
                // single-column list then updates both Enterprises and SyncSettings.
                if(sale.getType() == PosConstants.ServerMode.NORMAL.getCode())
                {
                    values.add(new ColumnValue("PosCode", code));
                }
                else if(sale.getType() == PosConstants.ServerMode.DEMO.getCode())
                {
                    values.add(new ColumnValue("PosDemoCode", code));
                }

                if(enterprise != null)
                {
                    if(sale.getType() == PosConstants.ServerMode.NORMAL.getCode())
                    {
                        // The in-memory session objects are updated alongside their rows so they
                        // match without reloading.
                        enterprise.setNote(code);
                    }
                    else if(sale.getType() == PosConstants.ServerMode.DEMO.getCode())
                    {
                        enterprise.setCancelReason(code);
                    }
                    database.updateById(enterprise.getId(), values, "Enterprises", "IdEnterprise", true);
                }

                Store store = PosSession.getInstance(context).getSyncSettings();

                if(store != null)
                {
                    if(sale.getType() == PosConstants.ServerMode.NORMAL.getCode())
                    {
                        store.setEmail(code);
                    }
                    else
                    {
                        store.setPhone(code);
                    }
                    database.updateById(store.getIdStore(), values, "SyncSettings", "IdSyncSetting", false);
                }
            }

            LogFiles.logUserActivity(context, PosSession.getInstance(context).getUserEmail(), message, 93, sale.getIdPos());
            // Counted only after the sale, its rows and its balances are stored.
            attempts++;

            if (has99)
            {
                sendSaleItems(sale.getItems(), true);

                String metodo = "";
                for(PaymentMethod method : branches)
                {
                    if(method.getId() != sale.getPayment())
                    {
                        continue;
                    }
                    metodo = method.getName();
                    break;
                }

                // Change shown is paid minus total, computed again here without rounding.
                PosScreenOperations.getInstance(context).showPayment(ScreenStage.PAYMENT, PaymentIndicator.CHECK.getCode(), total, metodo, sale.getPaid() - total, sale.getPaid());
            }

            OrderOperations.getInstance(context).updateOrderStatus(PosConstants.ActivationState.DISABLED.getCode());

            PosScreenOperations.getInstance(context).showScreen(ScreenStage.DEFAULT_SCREEN, ScreenEvent.EXIT.getCode());

            result = true;

            // A non-empty access key is raised after the sale is stored. The catch shows it and
            // rethrows, so the caller gets an exception instead of true even though the sale was
            // saved.
            if(sale.getAccessKey() != null && sale.getAccessKey().isEmpty() == false)
            {
                throw new Exception(sale.getAccessKey());
            }
        }
        catch(Exception ex)
        {
            String msg = ex.getMessage();

            // A null or empty message skips mapping, display and the crash log, and a null message
            // is still rethrown.
            if(msg != null && msg.isEmpty() == false)
            {
                boolean ctgn = false;

                // The SSL text is matched case-insensitively. An HTTP 403 needs "HTTP" in any case
                // plus the literal "403". Both are replaced by the certificate error text.
                if(msg.toUpperCase().contains("FAILURE IN SSL LIBRARY") || (msg.toUpperCase().contains("HTTP") && msg.contains("403")))
                {
                    msg = String.format("%s", context.getApplicationContext().getResources().getString(R.string.InvalidCertError));
                }

                if(ErrorMessages.isTimeoutError(msg))
                {
                    PosSession.getInstance(context).setAutoStart(true);
                }

                // Contingency is tried only in NORMAL mode with an enterprise whose NFe service
                // reports active. Any failure while probing is printed and otherwise ignored.
                if(ErrorMessages.isConnectionClosed(msg))
                {
                    if(PosSession.getInstance(context).getOperationMode() == PosConstants.ServerMode.NORMAL.getCode())
                    {
                        try
                        {
                            Invoice enterprise = PosSession.getInstance(context).getEnterprise();

                            if(enterprise != null)
                            {
                                NfeManager nfeManager = new NfeManager(context);
                                nfeManager.configure(enterprise);

                                if(nfeManager.isServiceActive())
                                {
                                    ctgn = true;
                                    PosSession.getInstance(context).setAutoStart(true);
                                    msg = ErrorMessages.appendContingencyHint(msg);
                                }
                            }
                        }
                        catch(Exception e)
                        {e.printStackTrace();}
                    }
                }

                // Contingency messages already carry their own guidance, so the solution text is
                // added only to the others.
                if(ctgn == false)
                    msg = ErrorMessages.appendSolution(context, msg, 1);

                ViewUtils.showTimedMessage(context, msg, 5);

                LogFiles.writeCrashLog(context, "Operations", msg, ex.getStackTrace());
            }
            ex.printStackTrace();

            // Always rethrown as a plain Exception with the mapped message. The original exception
            // type and stack trace are not passed on.
            throw new Exception(msg);
        }

        return result;
    }

    // </editor-fold>

    public void sendShoppingList() {
        // Every sale item carries the same settings limit and device status into the screen list.
        ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();
        for (SaleItem si : PosSession.getInstance(context).getSale().getItems()) {
            orderItems.add(new OrderItem(si.getDescription(), si.getQuantity(), si.getUnitPrice(), si.getTotalPrice(),
                    PosSession.getInstance(context).getValueDecimalPlaces(), PosSession.getInstance(context).getQuantityDecimalPlaces()));
        }

        PosScreenOperations.getInstance(context).showShoppingList(ScreenStage.SHOPPING_LIST, orderItems, getTotalQuantity());
    }

    public boolean processPayment() throws Exception {
        // The error message and enabled flag are reset at the start of every payment attempt.
        errorMessage = "";
        boolean result = true;
        enabled = true;
        SaleDocument payment = PosSession.getInstance(context).getSale();
        if (payment != null) {
            double totalPrice = 0;
            for (SaleItem saleItem : payment.getItems()) {
                totalPrice += saleItem.getTotalPrice();
            }

            ArrayList<TransactionInfo> list = new ArrayList<TransactionInfo>();
            ArrayList<PaymentMethod> paymentMethods = PosSession.getInstance(context).getPaymentConditions();

            // With a single payment the charge uses the sale's own payment id and the sum of the sale
            // item totals, not the payment's value.
            if ((payment.getPayments().size() > 1)) {
                // Payments made with the same method are summed up before the card is charged
                ArrayList<PosPayment> condensedPayments = new ArrayList<>();
                PosPayment tempPayment;
                boolean addNew;
                for (PosPayment orderPayment2 : payment.getPayments()) {
                    addNew = true;
                    for (PosPayment p2 : condensedPayments) {
                        // Same-method items are merged into the first item of that method, and
                        // that object is still in the sale's own item list, so its value is
                        // changed on the sale itself. Example: method 3 at 10, method 3 at 5 and
                        // method 4 at 7 become method 3 at 15 and method 4 at 7, and the sale's
                        // first item now holds 15.
                        if (p2.getPayment() == orderPayment2.getPayment()) {
                            addNew = false;
                            tempPayment = p2;
                            tempPayment.setValue(tempPayment.getValue() + orderPayment2.getValue());
                        }
                    }
                    if (addNew) {
                        condensedPayments.add(orderPayment2);
                    }
                }
                for (PosPayment orderPayment2 : condensedPayments) {
                    for (PaymentMethod paymentMethod : paymentMethods) {
                        if (orderPayment2.getPayment() == paymentMethod.getId()) {
                            if (paymentMethod.getType() == PosConstants.PaymentMethod.CC.getCode()
                                    || paymentMethod.getType() == PosConstants.PaymentMethod.CD.getCode()
                                    || paymentMethod.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                // A PX method is not charged when the sale is already valid. Every
                                // other card type goes through processCardPayment for the
                                // condensed value.
                                if (paymentMethod.getType() == PosConstants.PaymentMethod.PX.getCode() && payment.isValid()) {
                                } else {
                                    PosScreenOperations.getInstance(context).showPayment(ScreenStage.PAYMENT, PaymentIndicator.LOADER.getCode(),
                                            orderPayment2.getValue(), paymentMethod.getName(), orderPayment2.getValue(), orderPayment2.getValue());
                                    processCardPayment(payment.getCode(), orderPayment2.getPayment(), paymentMethod.getType(), orderPayment2.getValue(), list);
                                }
                            }

                            // Only the first method with a matching id is used. Non-card methods
                            // still end the search here without any charge.
                            break;
                        }
                    }
                }
            } else {
                for (PaymentMethod paymentMethod : paymentMethods) {
                    if (payment.getPayment() == paymentMethod.getId()) {
                        if (paymentMethod.getType() == PosConstants.PaymentMethod.CC.getCode()
                                || paymentMethod.getType() == PosConstants.PaymentMethod.CD.getCode()
                                || paymentMethod.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                            if (paymentMethod.getType() == PosConstants.PaymentMethod.PX.getCode() && payment.isValid()) {
                            } else {
                                PosScreenOperations.getInstance(context).showPayment(ScreenStage.PAYMENT, PaymentIndicator.LOADER.getCode(),
                                        totalPrice, paymentMethod.getName(), totalPrice, totalPrice);

                                processCardPayment(payment.getCode(), payment.getPayment(), paymentMethod.getType(), totalPrice, list);
                            }
                        }

                        break;
                    }
                }
            }

            // References are replaced by whatever processCardPayment collected, including an empty
            // list when nothing was charged.
            payment.setReferences(list);
        }
        // This method always returns true when it returns at all. Problems can only surface
        // through the exception the method declares.
        return result;
    }

    public void saveCurrentSale() {
        SaleDocument payment = PosSession.getInstance(context).getSale();

        if (payment != null) {
            // The total is recomputed before the sale is stored in the session, so the saved order
            // reflects the current items.
            payment.setTotal(getTotalQuantity());
            PosSession.getInstance(context).setSale(payment);
            OrderOperations.getInstance(context).updateOrder();
        }
    }

    public boolean saveOrganization(int idOrganization, String description, String fantasy, String registrationType, String address,
                                    String neighborhood, String zipCode, String city, String complement, String doorNumber,
                                    String state, String cityCode, String phoneNumber1, String cellphoneNumber, String email) {
        boolean result = true;
        ArrayList<ColumnValue> columnValues = new ArrayList<ColumnValue>();

        int reg = 0;
        columnValues.add(new ColumnValue("Description", description));
        columnValues.add(new ColumnValue("Fantasy", fantasy));

        if (registrationType != null && !registrationType.isEmpty()) {
            // Length is checked on the trimmed value, but the untrimmed value is stored as Number.
            // A length of 14 writes type "0", a length of 11 writes "1". Any other length writes
            // no RegistrationType column, and the in-memory organization gets 0.
            if (registrationType.trim().length() == 14) {
                columnValues.add(new ColumnValue("RegistrationType", "0"));
            } else if (registrationType.trim().length() == 11) {
                columnValues.add(new ColumnValue("RegistrationType", "1"));
                reg = 1;
            }
        }

        columnValues.add(new ColumnValue("Number", registrationType));
        columnValues.add(new ColumnValue("Address", address));
        columnValues.add(new ColumnValue("Neighborhood", neighborhood));
        columnValues.add(new ColumnValue("ZipCode", zipCode));
        columnValues.add(new ColumnValue("City", city));
        columnValues.add(new ColumnValue("Complement", complement));
        columnValues.add(new ColumnValue("DoorNumber", doorNumber));
        columnValues.add(new ColumnValue("State", state));
        // Defaulting to "0" keeps parseInt and parseLong below from failing on an empty code. A
        // non-numeric code still throws, after the database row has been written.
        if (cityCode == null || cityCode.isEmpty()) {
            cityCode = "0";
        }
        columnValues.add(new ColumnValue("CityCode", cityCode));
        columnValues.add(new ColumnValue("PhoneNumber1", phoneNumber1));
        columnValues.add(new ColumnValue("CellphoneNumber", cellphoneNumber));
        columnValues.add(new ColumnValue("Email", email));

        // The database row is written before the cached organizations and the current sale are
        // updated.
        database.updateById(idOrganization, columnValues, "Organizations", "IdOrganization", true);

        for (Organization organization : PosSession.getInstance(context).getOrganizations()) {
            if (organization.getIdOrganization() == idOrganization) {
                organization.setDescription(description);
                organization.setFantasy(fantasy);
                organization.setRegistrationType(reg);
                organization.setNumber(registrationType);
                organization.setAddress(address);
                organization.setNeighborhood(neighborhood);
                organization.setZipCode(zipCode);
                organization.setCity(city);
                organization.setComplement(complement);
                organization.setDoorNumber(doorNumber);
                organization.setState(state);
                organization.setCityCode(Integer.parseInt(cityCode));
                organization.setPhoneNumber1(phoneNumber1);
                organization.setCellphoneNumber(cellphoneNumber);
                organization.setEmail(email);
            }
        }
        SaleDocument payment = PosSession.getInstance(context).getSale();
        payment.setClientDescription(description);
        payment.setTaxNumber(registrationType);
        payment.setAddress(address);
        payment.setCity(city);
        payment.setCityCode(Long.parseLong(cityCode));
        payment.setComplement(complement);
        payment.setDoorNumber(doorNumber);
        payment.setNeighborhood(neighborhood);
        payment.setState(state);
        payment.setZipCode(zipCode);
        PosSession.getInstance(context).setSale(payment);
        return result;
    }

    public void addItemToSale() {
        PaymentDetails record = PosSession.getInstance(context).getFiscalSettings();
        SaleDocument saleDocument = PosSession.getInstance(context).getSale();

        if (saleDocument == null || record == null) {
            return;
        }

        ArrayList<SaleItem> payments = saleDocument.getItems();
        boolean contains = false;

        for (int i = 0; i < payments.size(); i++) {
            if (payments.get(i).getSequence() == record.getSequence()) {
                if (payments.get(i).getGrill() != null && !payments.get(i).getGrill().isEmpty()) {
                    if (payments.get(i).getGrill().equals(record.getTransactionId())) {
                        // The record's discount is used as the line quantity. The existing
                        // quantity is added to it, plus one unless the record is cancelled.
                        // Example: existing quantity 2, record discount 0, not cancelled gives 3.
                        record.setDiscount(record.getDiscount() + payments.get(i).getQuantity());
                        if (!record.isCancelled()) {
                            record.setDiscount(record.getDiscount() + 1);
                        }

                        // When stock is refused, the line keeps its old quantity and price.
                        if (checkGrillStock(record.getInstallmentCount(), record.getTransactionId(), record.getDiscount())) {
                            saleDocument.getItems().get(i).setQuantity(record.getDiscount());
                            saleDocument.getItems().get(i).setUnitPrice(record.getTotal());
                            saleDocument.getItems().get(i).setTotalPrice(record.getDiscount() * record.getTotal());

                            if (record.getStatus() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() ||
                                    record.getStatus() == PosConstants.BarcodeType.BARCODE_GRILL.getCode() ||
                                    record.getStatus() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) {
                                saleDocument.getItems().get(i).setGrill(record.getTransactionId());
                                saleDocument.getItems().get(i).setBarcode(record.getReceiptUrl());
                            }

                            SaleItem payment = saleDocument.getItems().get(i);
                            // Removing and re-adding moves the changed line to the end of the
                            // list, so the most recently touched item is always last.
                            saleDocument.getItems().remove(payment);
                            saleDocument.getItems().add(payment);
                            notifyNewItem(payment);
                        }

                        // The match counts as found even when the stock check refused the new
                        // quantity, so a refused update never falls through to adding a second
                        // line.
                        contains = true;
                        break;
                    }
                }
            }
        }

        // This increment also runs after a matched line has already been updated, so the record's
        // discount after this call can differ from the quantity written to that line.
        if (!record.isCancelled()) {
            record.setDiscount(record.getDiscount() + 1);
        }

        // Only grill and product-option barcode types create a new line here. Other types leave
        // the sale items unchanged but still refresh the total and order.
        if (!contains && (record.getStatus() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() ||
                record.getStatus() == PosConstants.BarcodeType.BARCODE_GRILL.getCode() ||
                record.getStatus() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode())) {
            if (checkGrillStock(record.getInstallmentCount(), record.getTransactionId(), record.getDiscount())) {
                SaleItem saleItem = new SaleItem();
                saleItem.setCode(record.getPaymentMethod());
                saleItem.setDescription(record.getAuthCode());
                saleItem.setQuantity(record.getDiscount());
                saleItem.setUnitPrice(record.getTotal());
                saleItem.setTotalPrice(record.getDiscount() * record.getTotal());
                saleItem.setLineNumber(record.getInstallmentCount());
                saleItem.setCfop(record.getQuantity());
                saleItem.setGrill(record.getTransactionId());
                saleItem.setBarcode(record.getReceiptUrl());
                saleItem.setSequence(record.getSequence());

                saleDocument.getItems().add(saleItem);
                notifyNewItem(saleItem);
            }
        }

        // Every item change ends with the same sequence: store the record, recompute the total,
        // store the sale, then update the order.
        PosSession.getInstance(context).setFiscalSettings(record);
        saleDocument.setTotal(getTotalQuantity());
        PosSession.getInstance(context).setSale(saleDocument);
        OrderOperations.getInstance(context).updateOrder();
    }

    public boolean recordCashMovement(String value, String justify, int idCash, int status) throws Exception {
        // Both fields are cleared on every call and set only by a successful withdrawal, so after
        // a supply they are 0 and empty.
        amountChanged = 0;
        justification = "";

        if (!PosSession.getInstance(context).isLoaded()) {
            throw new Exception(context.getApplicationContext().getResources().getString(R.string.error_partner));
        }

        int idPartner = PosSession.getInstance(context).getEnterpriseId();

        int idUser = PosSession.getInstance(context).getUserId();
        String email = PosSession.getInstance(context).getUserEmail();
        ArrayList<CashRecord> records = PosSession.getInstance(context).getCashRecords();
        int user = PosSession.getInstance(context).getCashId();

        // A non-zero status selects the cash register to supply; without a match the amount is withdrawn
        if (status != 0) {
            for (CashRecord record : records) {
                if (record.getIdEnterprise() == idPartner && record.getIdUser() == idUser &&
                        record.getPayment() == idCash && record.getCashId() == status) {
                    if (!record.isCashStatus()) {
                        throw new Exception(context.getApplicationContext().getResources().getString(R.string.stCashClosed));
                    }

                    ArrayList<ColumnValue> columnValues = new ArrayList<ColumnValue>();
                    // Parsing happens after the closed-register check and before any database
                    // write. Non-numeric input throws NumberFormatException and leaves the
                    // register unchanged.
                    double val = Double.parseDouble(value);
                    double currentValue = record.getValue() + val;
                    record.setValue(currentValue);
                    columnValues.add(new ColumnValue("Value", String.valueOf(currentValue)));

                    database.updateById(record.getIdCash(), columnValues, "Cash", "IdCash", true);

                    // One timestamp is used for both the movement row and the log row, so they
                    // always carry the same date text.
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    Date date = new Date(System.currentTimeMillis());

                    columnValues = new ArrayList<ColumnValue>();
                    // Supplies and Removals keep the value string exactly as passed in, while
                    // POSLogs records the parsed number.
                    columnValues.add(new ColumnValue("'Value'", value));
                    columnValues.add(new ColumnValue("Justification", justify));
                    columnValues.add(new ColumnValue("Date", dateFormat.format(date)));
                    columnValues.add(new ColumnValue("IdUser", String.valueOf(idUser)));
                    columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(idPartner)));
                    columnValues.add(new ColumnValue("Payment", String.valueOf(idCash)));
                    columnValues.add(new ColumnValue("IdCash", String.valueOf(record.getIdCash())));

                    database.insertGetSequence(columnValues, "Supplies", true);

                    columnValues = new ArrayList<ColumnValue>();
                    columnValues.add(new ColumnValue("Date", dateFormat.format(date)));
                    columnValues.add(new ColumnValue("Email", email));
                    columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(idPartner)));
                    columnValues.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                    columnValues.add(new ColumnValue("Total", String.valueOf(val)));
                    columnValues.add(new ColumnValue("Balance", String.valueOf(currentValue)));
                    columnValues.add(new ColumnValue("Payment", String.valueOf(idCash)));
                    columnValues.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.SUPPLY.getCode())));

                    database.insertGetSequence(columnValues, "POSLogs", true);

                    String message = String.format(context.getApplicationContext().getResources().getString(R.string.AddedCash),
                            String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", val));
                    LogFiles.logUserActivity(context, email, message, 93, record.getIdCash());
                    return true;
                }
            }
        }

        for (CashRecord record : records) {
            if (record.getIdEnterprise() == idPartner && record.getIdUser() == idUser &&
                    record.getPayment() == idCash && record.getCashId() == user) {
                if (!record.isCashStatus()) {
                    throw new Exception(context.getApplicationContext().getResources().getString(R.string.stCashClosed));
                }

                ArrayList<ColumnValue> columnValues = new ArrayList<ColumnValue>();
                double val = Double.parseDouble(value);
                // Withdrawal clamps the balance at zero but still logs the full requested amount.
                // With a balance of 50 and a withdrawal of 80, Cash stores 0, Removals stores "80"
                // and POSLogs stores Total -80 with Balance 0.
                double currentValue = record.getValue() - val;
                if (currentValue < 0) {
                    currentValue = 0;
                }
                record.setValue(currentValue);
                columnValues.add(new ColumnValue("Value", String.valueOf(currentValue)));

                database.updateById(record.getIdCash(), columnValues, "Cash", "IdCash", true);

                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date date = new Date(System.currentTimeMillis());

                columnValues = new ArrayList<ColumnValue>();
                columnValues.add(new ColumnValue("'Value'", value));
                columnValues.add(new ColumnValue("Justification", justify));
                columnValues.add(new ColumnValue("Date", dateFormat.format(date)));
                columnValues.add(new ColumnValue("IdUser", String.valueOf(idUser)));
                columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(idPartner)));
                columnValues.add(new ColumnValue("Payment", String.valueOf(idCash)));
                columnValues.add(new ColumnValue("IdCash", String.valueOf(record.getIdCash())));

                database.insertGetSequence(columnValues, "Removals", true);

                columnValues = new ArrayList<ColumnValue>();
                columnValues.add(new ColumnValue("Date", dateFormat.format(date)));
                columnValues.add(new ColumnValue("Email", email));
                columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(idPartner)));
                columnValues.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                columnValues.add(new ColumnValue("Total", String.valueOf(-val)));
                columnValues.add(new ColumnValue("Balance", String.valueOf(currentValue)));
                columnValues.add(new ColumnValue("Payment", String.valueOf(idCash)));
                columnValues.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.REMOVAL.getCode())));

                database.insertGetSequence(columnValues, "POSLogs", true);

                String message = String.format(context.getApplicationContext().getResources().getString(R.string.RemovedCash),
                        String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", val));
                LogFiles.logUserActivity(context, email, message, 93, record.getIdCash());
                // These are set before runEvent so they hold this withdrawal while the event runs.
                amountChanged = val;
                justification = justify;
                runEvent("Withdraw", 0, 0);
                return true;
            }
        }

        // False means no open or closed register matched the enterprise, user, payment and session
        // state.
        return false;
    }

    public void updateSaleItem() {
        PaymentDetails record = PosSession.getInstance(context).getFiscalSettings();
        SaleDocument saleDocument = PosSession.getInstance(context).getSale();

        if (saleDocument == null || record == null) {
            return;
        }

        ArrayList<SaleItem> payments = saleDocument.getItems();
        boolean contains = false;

        for (int i = 0; i < payments.size(); i++) {
            if (payments.get(i).getSequence() == record.getSequence()) {
                // Unlike the grill path, an existing line's quantity is replaced by the record's
                // discount, not added to. Unpaid lines are priced by total and paid lines by
                // change.
                if (!record.isPaid()) {
                    if (checkStock(record.getInstallmentCount(), record.getDiscount())) {
                        saleDocument.getItems().get(i).setQuantity(record.getDiscount());
                        saleDocument.getItems().get(i).setTotalPrice(record.getDiscount() * record.getTotal());

                        SaleItem payment = saleDocument.getItems().get(i);
                        saleDocument.getItems().remove(payment);
                        saleDocument.getItems().add(payment);
                        notifyNewItem(payment);
                    }
                } else {
                    if (checkMenuOptionStock(record.getInstallmentCount(), record.getItems(), record.getDiscount())) {
                        saleDocument.getItems().get(i).setQuantity(record.getDiscount());
                        saleDocument.getItems().get(i).setTotalPrice(record.getDiscount() * record.getChange());

                        SaleItem payment = saleDocument.getItems().get(i);
                        saleDocument.getItems().remove(payment);
                        saleDocument.getItems().add(payment);
                        notifyNewItem(payment);
                    }
                }

                contains = true;
                break;
            }
        }

        if (!contains) {
            if (!record.isPaid()) {
                // A new unpaid line with a zero discount is raised to 1 so it never enters the
                // sale with quantity 0.
                if (record.getDiscount() == 0) {
                    record.setDiscount(record.getDiscount() + 1);
                }
                if (checkStock(record.getInstallmentCount(), record.getDiscount())) {
                    SaleItem saleItem = new SaleItem();
                    saleItem.setCode(record.getPaymentMethod());
                    saleItem.setDescription(record.getAuthCode());
                    saleItem.setQuantity(record.getDiscount());
                    saleItem.setUnitPrice(record.getTotal());
                    saleItem.setTotalPrice(record.getDiscount() * record.getTotal());
                    saleItem.setLineNumber(record.getInstallmentCount());
                    saleItem.setCfop(record.getQuantity());
                    saleItem.setSequence(record.getSequence());

                    saleDocument.getItems().add(saleItem);
                    notifyNewItem(saleItem);
                }
            } else {
                if (checkMenuOptionStock(record.getInstallmentCount(), record.getItems(), record.getDiscount())) {
                    SaleItem saleItem = new SaleItem();
                    saleItem.setCode(record.getPaymentMethod());
                    saleItem.setDescription(record.getAuthCode());
                    saleItem.setQuantity(record.getDiscount());
                    saleItem.setUnitPrice(record.getTotal());
                    // For a new paid line the total price is the record's change as given, not
                    // multiplied by the quantity.
                    saleItem.setTotalPrice(record.getChange());
                    saleItem.setLineNumber(record.getInstallmentCount());
                    saleItem.setCfop(record.getQuantity());

                    if (record.getItems() != null && record.getItems().size() > 0) {
                        String options = "";
                        for (String option : record.getItems()) {
                            // Each option gets a trailing separator, so ["a", "b"] is stored as
                            // "a;b;".
                            options += String.format("%s;", option);
                        }

                        saleItem.setOptions(options);
                    }

                    saleItem.setSequence(record.getSequence());

                    saleDocument.getItems().add(saleItem);
                    notifyNewItem(saleItem);
                }
            }
        }

        PosSession.getInstance(context).setFiscalSettings(record);
        saleDocument.setTotal(getTotalQuantity());
        PosSession.getInstance(context).setSale(saleDocument);
        OrderOperations.getInstance(context).updateOrder();
    }

    public void addDescribedItem() {
        PaymentDetails record = PosSession.getInstance(context).getFiscalSettings();
        SaleDocument saleDocument = PosSession.getInstance(context).getSale();

        if (saleDocument == null || record == null) {
            return;
        }

        ArrayList<SaleItem> payments = saleDocument.getItems();
        boolean contains = false;

        // Described items are keyed by auth code and detail joined with one space. The same string
        // serves as barcode and description, so a line matches only when both parts are unchanged.
        String barcode = String.format("%s %s", record.getAuthCode(), record.getCustomerName());
        for (int i = 0; i < payments.size(); i++) {
            if (payments.get(i).getSequence() == record.getSequence()) {
                if (payments.get(i).getBarcode() != null && !payments.get(i).getBarcode().isEmpty()) {
                    if (payments.get(i).getBarcode().equals(barcode)) {
                        record.setDiscount(record.getDiscount() + payments.get(i).getQuantity());
                        if (!record.isCancelled()) {
                            record.setDiscount(record.getDiscount() + 1);
                        }

                        // The options joined below replace the line's options only when the record
                        // carries some. Otherwise the previous options stay.
                        if (checkGrillStocks(record.getInstallmentCount(), record.getItems(), record.getDiscount())) {
                            saleDocument.getItems().get(i).setQuantity(record.getDiscount());
                            saleDocument.getItems().get(i).setUnitPrice(record.getTotal());
                            saleDocument.getItems().get(i).setTotalPrice(record.getDiscount() * record.getTotal());
                            saleDocument.getItems().get(i).setDescription(String.format("%s %s", record.getAuthCode(), record.getCustomerName()));

                            if (record.getItems() != null && record.getItems().size() > 0) {
                                String options = "";
                                for (String option : record.getItems()) {
                                    options += String.format("%s;", option);
                                }

                                saleDocument.getItems().get(i).setOptions(options);
                            }

                            SaleItem payment = saleDocument.getItems().get(i);
                            saleDocument.getItems().remove(payment);
                            saleDocument.getItems().add(payment);
                            notifyNewItem(payment);
                        }
                        contains = true;
                        break;
                    }
                }
            }
        }

        if (!record.isCancelled()) {
            record.setDiscount(record.getDiscount() + 1);
        }

        if (!contains) {
            if (checkGrillStocks(record.getInstallmentCount(), record.getItems(), record.getDiscount())) {
                SaleItem saleItem = new SaleItem();
                saleItem.setCode(record.getPaymentMethod());
                saleItem.setDescription(barcode);
                saleItem.setQuantity(record.getDiscount());
                saleItem.setUnitPrice(record.getTotal());
                saleItem.setTotalPrice(record.getDiscount() * record.getTotal());
                saleItem.setLineNumber(record.getInstallmentCount());
                saleItem.setCfop(record.getQuantity());
                saleItem.setBarcode(barcode);

                if (record.getItems() != null && record.getItems().size() > 0) {
                    String options = "";
                    for (String option : record.getItems()) {
                        options += String.format("%s;", option);
                    }

                    saleItem.setOptions(options);
                }

                saleItem.setSequence(record.getSequence());

                saleDocument.getItems().add(saleItem);
                notifyNewItem(saleItem);
            }
        }

        PosSession.getInstance(context).setFiscalSettings(record);
        saleDocument.setTotal(getTotalQuantity());
        PosSession.getInstance(context).setSale(saleDocument);
        OrderOperations.getInstance(context).updateOrder();
    }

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
            ReceiptData server = PosSession.getInstance(context).getSettings();
            int minutes = server != null ? server.getPosCancelTime() : 30;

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
                ArrayList<PaymentMethod> payments = PosSession.getInstance(context).getPaymentConditions();

                // With one payment or none, the whole sale total is assigned to the sale's own
                // payment method.
                if (sale.getPayments().size() > 1) {
                    ArrayList<PosPayment> orderPayments = new ArrayList<>();

                    // Sum the values of payments made with the same method
                    for (PosPayment payment : sale.getPayments()) {
                        boolean found = false;

                        for (PosPayment orderPayment : orderPayments) {
                            if (orderPayment.getPayment() == payment.getPayment()) {
                                found = true;
                                orderPayment.setValue(orderPayment.getValue() + payment.getValue());
                                break;
                            }
                        }

                        if (!found) {
                            // Each method starts from a copy of its first item, so the sums leave
                            // the sale's own items as they are.
                            orderPayments.add(new PosPayment(payment.getPayment(), payment.getValue()));
                        }
                    }

                    for (PosPayment payment : orderPayments) {
                        for (PaymentMethod paymentMethod : payments) {
                            if (payment.getPayment() == paymentMethod.getId()) {
                                boolean isVoucher = paymentMethod.getType() == PosConstants.PaymentMethod.PX.getCode();
                                boolean isCard = (paymentMethod.getType() == PosConstants.PaymentMethod.CC.getCode())
                                        || (paymentMethod.getType() == PosConstants.PaymentMethod.CD.getCode());

                                list.add(new PendingPayment(paymentMethod.getCode(), payment.getValue(), isVoucher, isCard));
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

                            list.add(new PendingPayment(paymentMethod.getCode(), sale.getTotal(), isVoucher, isCard));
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
        return errorCode;
    }

    public String getCnpj() {
        return lastMessage;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * Clears busy before the weight-reading thread starts, so the flag reflects only the new read.
     */
    public void startAsyncTask(double weight, String mode, EditText editText, Activity activity) {
        busy = false;
        new Thread(new ReadWeightRunnable(this, mode, activity, editText, weight)).start();
    }

    /**
     * Opens one register entry per item. It updates the matching stored record or creates one, and
     * writes a POSLogs row either way. It throws on duplicate ids or on a record that is already
     * open. Entries handled before that point stay written, and the OpenPos event is not run.
     */
    public boolean openCash(ArrayList<CashAmount> cashList) throws Exception {
        if (hasDuplicateIds(cashList)) {
            throw new Exception(context.getResources().getString(R.string.ErrorOpeningCash));
        }

        DateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date date = new Date(System.currentTimeMillis());
        ArrayList<PaymentMethod> paymentList = PosSession.getInstance(context).getPaymentConditions();

        int serverMode = PosSession.getInstance(context).getSettings().getOpenCloseMode();
        int mode = PosConstants.CloseMode.AUTO_CLOSE_BLIND.getCode();
        int mode2 = PosConstants.CloseMode.MANUAL_CLOSE_BLIND.getCode();
        int mode3 = PosConstants.CloseMode.DAILY_CLOSE_BLIND.getCode();

        // The close mode is read from the server's last number. The three blind modes hide the
        // opening values from the balance.
        boolean b = serverMode == mode || serverMode == mode2 || serverMode == mode3;
        amountPaid = 0.0;
        amountDue = 0.0;
        cashExpected = 0.0;
        change = 0.0;
        items = new ArrayList<>();

        // The same balance goes into every log row written by this call. For example, items of 100
        // and 50 with known methods give a balance of 150, or 0 in a blind mode.
        double psValue = 0;

        // In blind close modes the opening values are not counted in the balance
        for (CashAmount si : cashList) {
            double cashValue = si.getValue();
            double show = b ? 0 : cashValue;

            for (PaymentMethod paymentMethod : paymentList) {
                if (paymentMethod.getId() == si.getPaymentMethodId()) {
                    psValue += show;
                }
            }
        }

        int idUser = PosSession.getInstance(context).getUserId();
        String email = PosSession.getInstance(context).getUserEmail();
        int idEnterprise = PosSession.getInstance(context).getEnterpriseId();
        ArrayList<CashRecord> cashs = PosSession.getInstance(context).getCashRecords();

        for (CashAmount cash : cashList) {
            boolean found = false;

            for (CashRecord cr : cashs) {
                // A stored record matches only on the same payment method, user and cash id
                // together.
                if (cr.getPayment() == cash.getPaymentMethodId()
                        && cr.getIdUser() == idUser && cr.getCashId() == cash.getBankId()) {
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
                    vals.add(new ColumnValue("Payment", String.valueOf(cash.getPaymentMethodId())));

                    // Compares the stored and new values exactly as doubles. Any difference logs
                    // OPEN_CASH_CHANGED.
                    if (cr.getValue() != cash.getValue()) {
                        vals.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.OPEN_CASH_CHANGED.getCode())));
                    } else {
                        vals.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.OPEN_CASH.getCode())));
                    }

                    database.insertGetSequence(vals, "POSLogs", true);

                    for (PaymentMethod paymentMethod : paymentList) {
                        if (paymentMethod.getId() == cash.getPaymentMethodId()) {
                            // Values are shown with the settings limit as the number of decimals.
                            // For example, limit 2 gives "%.2f", and 12.5 is shown as "12.50".
                            items.add(new Payment(paymentMethod.getName(),
                                    String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", cr.getValue()),
                                    String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", cash.getValue())));
                            // For an existing record, amountPaid and cashExpected add the previous value
                            // while amountDue and change add the new one. For example, stored 100
                            // reopened at 120 adds 100 and 120. A new record adds its value to all
                            // four.
                            amountPaid += cr.getValue();
                            amountDue += cash.getValue();
                            this.cashExpected += cr.getValue();
                            change += cash.getValue();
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
                vals.add(new ColumnValue("Payment", String.valueOf(cash.getPaymentMethodId())));
                database.insertGetSequence(vals, "POSLogs", true);

                CashRecord cr = new CashRecord();

                cr.setValue(cash.getValue());
                cr.setIdEnterprise(idEnterprise);
                cr.setIdUser(idUser);
                cr.setCashStatus(true);
                cr.setOpenDate(date);
                cr.setPayment(cash.getPaymentMethodId());
                cr.setCashId(cash.getBankId());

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
                PosSession.getInstance(context).getCashRecords().add(cr);

                for (PaymentMethod paymentMethod : paymentList) {
                    if (paymentMethod.getId() == cash.getPaymentMethodId()) {
                        items.add(new Payment(paymentMethod.getName(),
                                String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", cr.getValue()),
                                String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", cash.getValue())));
                        amountPaid += cash.getValue();
                        amountDue += cash.getValue();
                        this.cashExpected += cash.getValue();
                        change += cash.getValue();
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
                    String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", cash.getValue()));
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
        int type = PosSession.getInstance(context).getSettings().getOpenCloseMode();
        boolean b = type == PosConstants.CloseMode.AUTO_CLOSE_VISIBLE.getCode()
                || type == PosConstants.CloseMode.AUTO_CLOSE_BLIND.getCode();

        if (b) {
            DateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            ArrayList<ColumnValue> vals = new ArrayList<>();

            if (PosSession.getInstance(context).getCashRecords().size() > 0) {
                for (CashRecord cashRecord : PosSession.getInstance(context).getCashRecords()) {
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

                        if (doc.getClientDescription() != null && !doc.getClientDescription().isEmpty()) {
                            template.setPlaceholder("{NOME}", doc.getClientDescription());
                        }

                        if (doc.getClient() != null && !doc.getClient().isEmpty()) {
                            String fantasy = "";
                            String phone1 = "";
                            String phone2 = "";
                            String email = "";

                            // Organization placeholders become empty strings when no organization
                            // has the sale's code. Other placeholders are left unset when their
                            // field is empty.
                            for (Organization c : PosSession.getInstance(context).getOrganizations()) {
                                if (c.getCode().equals(doc.getClient())) {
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

                        if (doc.getTaxNumber() != null && !doc.getTaxNumber().isEmpty()) {
                            template.setPlaceholder("{NFISCAL}", doc.getTaxNumber());
                        }

                        if (doc.getAddress() != null && !doc.getAddress().isEmpty()) {
                            template.setPlaceholder("{LOOGRADOURO}", doc.getAddress());
                        }

                        if (doc.getComplement() != null && !doc.getComplement().isEmpty()) {
                            template.setPlaceholder("{COMPLEMENTO}", doc.getComplement());
                        }

                        if (doc.getDoorNumber() != null && !doc.getDoorNumber().isEmpty()) {
                            template.setPlaceholder("{NUMERO}", doc.getDoorNumber());
                        }

                        if (doc.getNeighborhood() != null && !doc.getNeighborhood().isEmpty()) {
                            template.setPlaceholder("{BAIRRO}", doc.getNeighborhood());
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
                    int server = PosSession.getInstance(context).getSettings().getPosPrinterPrinterWidth();
                    int cash = PosSession.getInstance(context).getSettings().getPosPrinterPrinterLeft();
                    int copies = PosSession.getInstance(context).getSettings().getPosPrinterPrinterRight();
                    int density = PosSession.getInstance(context).getSettings().getPosPrinterFontSize();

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

    /**
     * The type must be a decimal integer string matching one of the PosConstants.IndexType codes.
     * A non-numeric value throws NumberFormatException, which the catch below logs, so nothing is
     * queued. An unmatched number also queues nothing.
     */
    public void printByType(String type) {
        if (PosSession.getInstance(context).isLoaded()) {
            try {
                int id = Integer.parseInt(type);
                int marginLR = PosSession.getInstance(context).getSettings().getPosPrinterPrinterWidth();
                int margins = PosSession.getInstance(context).getSettings().getPosPrinterPrinterLeft();
                int margine = PosSession.getInstance(context).getSettings().getPosPrinterPrinterRight();
                int density = PosSession.getInstance(context).getSettings().getPosPrinterFontSize();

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
                        // A sale with no item lines shows the no-products toast. When no
                        // printer is available, the branch queues nothing and gives no message.
                        if (sale != null && sale.getItems().size() > 0) {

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

                                ArrayList<PaymentTransaction> paymdata = PosSession.getInstance(context).getProducts();

                                // Every item line adds its price to the subtotal and its
                                // quantity to the running count before the zero-price check below
                                // runs.
                                for (SaleItem item : sale.getItems()) {
                                    fTotalPrice += item.getTotalPrice();

                                    // items below one unit still count as one
                                    if (item.getQuantity() < 1) {
                                        quantityVal++;
                                    } else {
                                        quantityVal = (int) (quantityVal + item.getQuantity());
                                    }

                                    if (item.getTotalPrice() == 0 && !printNulls) continue;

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
                                doc.setDiscount(AppUtils.formatDecimal(sale.getDiscount(), enterprise.getQuantity()));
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
                        if (sale != null && sale.getItems().size() > 0) {
                            if (isPrinterAvailable()) {
                                // The session taxes list is matched by its message against item
                                // codes. Only a non-empty signature is used as the ticket image.
                                ArrayList<TransactionResponse> transactions = PosSession.getInstance(context).getProductSummaries();

                                for (SaleItem item : sale.getItems()) {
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
                        SaleOrder order = null;
                        // Only the most recent order of this enterprise is read, meaning the one
                        // with the highest IdOrder.
                        ContentValues row = database.queryFirstRow("Orders"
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

                            order = new SaleOrder(id1, code, supplier, descSupl, taxNumber, postDate, address, neighborhood,
                                            city, zipcode, state, houseNum, complement, cityCode, payment, status, tribute,
                                                discount, total, paid, balance, internalObs, externalObs, addition, discountUser,
                                                discountUserPer, additionUser, additionUserPer, saleStatus, idEnterprise, szClient2, null);

                            // Products are loaded by the IdOrder of the row above and appended to
                            // that order's own item list. An order without products keeps an empty
                            // list.
                            for (ContentValues row2 : database.queryRows("OrderProducts"
                                    , String.format("WHERE %s = %d", "IdOrder", id1))) {
                                ArrayList<SaleOrderProduct> items = order.getItems();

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

                                items.add(new SaleOrderProduct(productId, code2, desc, productType, unitPrice, quantity,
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
                        ContentValues row = database.queryFirstRow("ShOrders"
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
                            for (ContentValues row2 : database.queryRows("ShOrderProducts"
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
                        if (sale != null && sale.getItems().size() > 0) {
                            if (isPrinterAvailable()) {
                                String attendant = PosSession.getInstance(context).getUserEmail();

                                // The count from OrderOperations is used as the id of the current
                                // PosOrder. A value of zero or below skips the lookup.
                                int idPedido = OrderOperations.getInstance(context).getCount();

                                ArrayList<PosOrder> posOrders = PosSession.getInstance(context).getVisibleItems(-1);
                                ArrayList<TransactionResponse> transactions = PosSession.getInstance(context).getProductSummaries();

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

                                for (SaleItem item : sale.getItems()) {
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

    public boolean saveOrganization(String code, String description, String fantasyName, String taxNumber, String address, String neighborhood, String zipCode, String city, String complement, String doorNumber, String state, String cityCode, String phoneNumber, String cellPhone, String email)
    {
        ArrayList<ColumnValue> values = new ArrayList<>();
        int idEnterprise = PosSession.getInstance(context).getEnterpriseId();

        values.add(new ColumnValue("IdEnterprise", String.valueOf(idEnterprise)));
        values.add(new ColumnValue("Code", code));
        values.add(new ColumnValue("Description", description));
        values.add(new ColumnValue("Fantasy", fantasyName));

        if (taxNumber != null && !taxNumber.isEmpty())
        {
            // The length is measured on the trimmed number. 14 characters gives type 0 and 11
            // gives type 1; any other length adds no RegistrationType column. The number itself is
            // stored untrimmed.
            if (taxNumber.trim().length() == 14)
            {
                values.add(new ColumnValue("RegistrationType", "0"));
            }
            else
            {
                if (taxNumber.trim().length() == 11)
                    values.add(new ColumnValue("RegistrationType", "1"));
            }
        }

        values.add(new ColumnValue("Number", taxNumber));
        values.add(new ColumnValue("Address", address));
        values.add(new ColumnValue("Neighborhood", neighborhood));
        values.add(new ColumnValue("ZipCode", zipCode));
        values.add(new ColumnValue("City", city));
        values.add(new ColumnValue("Complement", complement));
        values.add(new ColumnValue("DoorNumber", doorNumber));
        values.add(new ColumnValue("State", state));

        // Defaulting to "0" keeps Long.parseLong below from failing on a missing code. A
        // non-numeric code still throws NumberFormatException.
        if (cityCode == null || cityCode.isEmpty())
            cityCode = "0";

        values.add(new ColumnValue("CityCode", cityCode));
        values.add(new ColumnValue("PhoneNumber1", phoneNumber));
        values.add(new ColumnValue("CellphoneNumber", cellPhone));
        values.add(new ColumnValue("Email", email));
        values.add(new ColumnValue("Client", "1"));
        values.add(new ColumnValue("ClientType", "0"));

        long id = database.insertGetSequence(values, "Organizations", true);

        // The sale in the session is changed only when the insert returned a positive id.
        if (id > 0)
        {
            SaleDocument saleData = PosSession.getInstance(context).getSale();
            saleData.setClient(code);
            saleData.setClientDescription(description);
            saleData.setTaxNumber(taxNumber);
            saleData.setAddress(address);
            saleData.setCity(city);
            saleData.setCityCode(Long.parseLong(cityCode));
            saleData.setComplement(complement);
            saleData.setDoorNumber(doorNumber);
            saleData.setNeighborhood(neighborhood);
            saleData.setState(state);
            saleData.setZipCode(zipCode);

            PosSession.getInstance(context).setSale(saleData);
            return true;
        }

        return false;
    }

    public void printCashClosing(String type)
    {
        if (!PosSession.getInstance(context).isLoaded())
        {
            ViewUtils.showToast(context, context.getString(R.string.error_partner), 0);
            return;
        }

        if (!isPrinterAvailable())
            return;

        DateFormat sdf;
        Date now;
        String operator;
        String company;
        String printerName;
        String price;
        int density;
        int imageHeight;
        int imageWidth;
        int userId;
        int enterpriseId;
        PrintConfig parameters;
        ClosingReport model;

        try
        {
            now = new Date(System.currentTimeMillis());
            sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            operator = PosSession.getInstance(context).getUserEmail();

            userId = PosSession.getInstance(context).getUserId();
            enterpriseId = PosSession.getInstance(context).getEnterpriseId();
            company = PosSession.getInstance(context).getEnterpriseName().trim();
            // The dots, slashes and dashes are stripped so the tax number prints as digits only.
            String taxNumber = PosSession.getInstance(context).getEnterpriseNumber().trim().replace(".", "").replace("/", "").replace("-", "");
            printerName = PosSession.getInstance(context).getMacAddress() + " (" + Build.MODEL + ")";
            // This builds a format string from the configured limit. For example, a limit of 2
            // gives "%.2f", so 12.5 prints as 12.50 with the default locale's decimal separator.
            price = "%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f";
            int serverPrinterWidth = PosSession.getInstance(context).getSettings().getPosPrinterPrinterWidth();
            imageHeight = PosSession.getInstance(context).getSettings().getPosPrinterPrinterLeft();
            imageWidth = PosSession.getInstance(context).getSettings().getPosPrinterPrinterRight();
            density = PosSession.getInstance(context).getSettings().getPosPrinterFontSize();

            // A zero from the server means the value is not set. Margin falls back to 384 and
            // density to 100, while height and width get no fallback.
            if (serverPrinterWidth == 0)
                serverPrinterWidth = 384;
            if (density == 0)
                density = 100;

            parameters = new PrintConfig();
            parameters.setMargin(serverPrinterWidth);
            parameters.setHeight(imageHeight);
            parameters.setWidth(imageWidth);
            parameters.setDensity(density);

            // Null, empty or "0" selects CloseCash1. "1" selects CloseCash2, "2" selects
            // CloseCash3, and any other value selects CloseCash4.
            if (type != null && !type.isEmpty() && !type.equals("0"))
            {
                if (type.equals("1"))
                    parameters.setSource(DocumentType.CloseCash2);
                else if (type.equals("2"))
                    parameters.setSource(DocumentType.CloseCash3);
                else
                    parameters.setSource(DocumentType.CloseCash4);
            }
            else
            {
                parameters.setSource(DocumentType.CloseCash1);
            }

            model = new ClosingReport();
            model.setDate(sdf.format(now));
            model.setEnterpriseName(company);
            model.setEnterpriseNumber(taxNumber);
            model.setDevice(printerName);
            model.setEmail(operator);

            for (Payment item : items)
            {
                model.getItems().add(new ReportItem(item.getDescription(), item.getValue(), item.getDetail()));
            }

            for (NamedValue item : pendingItems)
            {
                model.getSummary().add(new PrintLine(item.getLabel(), item.getValue()));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            LogFiles.writeCrashLog(context, "Operations", ex.getMessage(), ex.getStackTrace());
            return;
        }

        try
        {
            ArrayList<ContentValues> entriesList = database.queryRows("Removals", String.format("WHERE %s = %d AND %s = %d", "IdEnterprise", enterpriseId, "IdUser", userId));
            ArrayList<ContentValues> exitsList = database.queryRows("Supplies", String.format("WHERE %s = %d AND %s = %d", "IdEnterprise", enterpriseId, "IdUser", userId));
            ArrayList<CashMovement> movements = new ArrayList<>();

            for (ContentValues entry : entriesList)
            {
                // Stored dates must match the dd/MM/yyyy HH:mm:ss pattern. A row that fails to
                // parse ends the loop for all remaining rows.
                Date date = sdf.parse(entry.getAsString("Date"));

                // Both bounds are inclusive. The window runs from when this object was created up
                // to the moment the print started.
                if (date.compareTo(startTime) >= 0 && date.compareTo(now) <= 0)
                {
                    String justification = entry.getAsString("Justification");
                    // Justifications longer than 30 characters are cut to their first 30
                    // characters.
                    if (justification.length() >= 30)
                        justification = justification.substring(0, 30);

                    movements.add(new CashMovement(entry.getAsDouble("Value"), justification, 0, date));
                }
            }

            for (ContentValues entry : exitsList)
            {
                Date date = sdf.parse(entry.getAsString("Date"));

                if (date.compareTo(startTime) >= 0 && date.compareTo(now) <= 0)
                {
                    String justification = entry.getAsString("Justification");
                    if (justification.length() >= 30)
                        justification = justification.substring(0, 30);

                    movements.add(new CashMovement(entry.getAsDouble("Value"), justification, 1, date));
                }
            }

            // Sorting by date interleaves both lists in time order. Collections.sort is stable, so
            // rows with equal dates keep the removals before the supplies.
            Collections.sort(movements, new Comparator<CashMovement>()
            {
                @Override
                public int compare(CashMovement lhs, CashMovement rhs)
                {
                    return lhs.getDate().compareTo(rhs.getDate());
                }
            });

            for (CashMovement item : movements)
            {
                String value;
                // Kind 0 rows come from the removals list and print with a minus sign. Kind 1 rows
                // come from supplies and print with a plus sign.
                if (item.getKind() == 0)
                    value = String.format("-" + price, item.getValue());
                else
                    value = String.format("+" + price, item.getValue());

                model.getMovements().add(new PrintLine(item.getJustification(), value));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            ArrayList<String> products = new ArrayList<>();
            double saleValue = 0;

            // Distinct codes are collected in the order they first appear, so products print in
            // that order.
            for (SaleItem item : cashMovements)
            {
                if (!products.contains(item.getCode()))
                    products.add(item.getCode());
            }

            for (String code : products)
            {
                double totalPrice = 0.0;
                double quantity = 0.0;
                String description = "";

                for (SaleItem item : cashMovements)
                {
                    if (item.getCode().equals(code))
                    {
                        quantity += item.getQuantity();
                        totalPrice += item.getTotalPrice();
                        // When one code has several descriptions, the description of the last
                        // matching item wins.
                        description = item.getDescription();
                    }
                }

                saleValue += totalPrice;
                model.getProducts().add(new ReportProduct(code,
                        description,
                        String.format(price, totalPrice / quantity),
                        String.format(price, quantity),
                        String.format(price, totalPrice)));
            }

            model.setTotalSales(String.format(price, saleValue));

            // The sign of the difference picks the message below. For example, 100 due and 90 paid
            // gives +10, which reports extra money in the cash box.
            double difference = amountDue - amountPaid;
            double sales = change - cashExpected;

            model.setPaidAmount(String.format(price, amountPaid));
            model.setDueAmount(String.format(price, amountDue));
            model.setExpectedCash(String.format(price, cashExpected));
            model.setChangeAmount(String.format(price, change));
            model.setDifference(String.format(price, difference));
            model.setChangeDifference(String.format(price, sales));
            model.setItemCount(String.valueOf(itemCount));
            model.setAttempts(String.valueOf(attempts));

            String status = "";
            if (difference < 0)
                status = String.format("Falta dinheiro no caixa [%s].", String.format(price, Math.abs(difference)));
            else if (difference > 0)
                status = String.format("Dinheiro a mais no caixa [%s].", String.format(price, Math.abs(difference)));
            // This is an exact comparison on doubles, so any nonzero remainder is reported as a
            // divergence.
            if (sales != 0)
            {
                if (!status.isEmpty())
                    status += "\nTotal de vendas apurado e digitado divergente.";
                else
                    status = "Total de vendas apurado e digitado divergente.";
            }

            // "OK" is used only when neither check produced a message.
            if (status.isEmpty())
                status = "OK";

            model.setStatus(status);

            parameters.setAlignment(model);
            // currentPrint is replaced only after every field of the model has been filled.
            currentPrint = parameters;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            LogFiles.writeCrashLog(context, "Operations", ex.getMessage(), ex.getStackTrace());
        }
    }

    public void addCurrentPrint(String type)
    {
        Invoice partnerdata = PosSession.getInstance(context).getEnterprise();
        SaleDocument saledata = loadPos(copies);

        if (partnerdata == null || saledata == null)
        {
            // Clearing this flag blocks reprintLast. Nothing shown sets it back to true.
            printEnabled = false;
            return;
        }

        DemoNfeManager manager = new DemoNfeManager(context);
        PrintConfig parameters = manager.buildDemoNfce(partnerdata, saledata, false);

        if (parameters != null)
        {
            int printerWidth = PosSession.getInstance(context).getSettings().getPosPrinterPrinterWidth();
            int imageHeight = PosSession.getInstance(context).getSettings().getPosPrinterPrinterLeft();
            int imageWidth = PosSession.getInstance(context).getSettings().getPosPrinterPrinterRight();
            int density = PosSession.getInstance(context).getSettings().getPosPrinterFontSize();

            if (density == 0)
                density = 100;

            if (printerWidth == 0)
                printerWidth = 384;

            parameters.setMargin(printerWidth);
            parameters.setHeight(imageHeight);
            parameters.setWidth(imageWidth);
            parameters.setDensity(density);
            printJobs.add(parameters);
        }
    }

    public void assignPayments(ArrayList<PosPayment> payments)
    {
        SaleDocument saledata = PosSession.getInstance(context).getSale();
        if (saledata != null)
        {
            // With several payments the payment type is set to 0 and the paid value is their sum.
            // For example, 30 and 20 give 50.
            if (payments.size() > 1)
            {
                double totalValue = 0.0;
                for (PosPayment item : payments)
                {
                    totalValue += item.getValue();
                }

                saledata.setPayments(payments);
                saledata.setPayment(0);
                saledata.setPaid(totalValue);
            }
            else
            {
                // The list must hold at least one entry, because get(0) throws on an empty list.
                saledata.setPayment(payments.get(0).getPayment());
                saledata.setPaid(payments.get(0).getValue());
            }
        }
    }

    public void addCashPrint(String type)
    {
        if (!PosSession.getInstance(context).isLoaded())
        {
            ViewUtils.showToast(context, context.getString(R.string.error_partner), 0);
            return;
        }

        Invoice partnerdata = PosSession.getInstance(context).getEnterprise();
        SaleDocument saledata = loadPos(selectedIndex);

        if (partnerdata == null || saledata == null)
        {
            printEnabled = false;
            return;
        }

        DemoNfeManager manager = new DemoNfeManager(context);
        PrintConfig parameters = manager.buildDemoNfce(partnerdata, saledata, true);

        if (parameters != null)
        {
            int printerWidth = PosSession.getInstance(context).getSettings().getPosPrinterPrinterWidth();
            int imageHeight = PosSession.getInstance(context).getSettings().getPosPrinterPrinterLeft();
            int imageWidth = PosSession.getInstance(context).getSettings().getPosPrinterPrinterRight();
            int density = PosSession.getInstance(context).getSettings().getPosPrinterFontSize();

            if (density == 0)
                density = 100;

            if (printerWidth == 0)
                printerWidth = 384;

            parameters.setMargin(printerWidth);
            parameters.setHeight(imageHeight);
            parameters.setWidth(imageWidth);
            parameters.setDensity(density);
            printJobs.add(parameters);
        }
    }

    public void reprintLast()
    {
        if (printEnabled && currentPage != null)
        {
            LogFiles.writeLog(context, "Operations", "RePrint");

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
            Date timestamp = new Date(System.currentTimeMillis());
            BitmapRenderer printer = new BitmapRenderer();
            Bitmap bitmap = printer.render(currentPage);
            // The timestamp is stripped to digits only, in the form ddMMyyyyHHmmssSSS. Millisecond
            // precision keeps the file names distinct unless two saves happen in the same
            // millisecond.
            String filename = String.format("PRINT%s.png", sdf.format(timestamp).trim().replace("/", "").replace(":", "").replace(".", "").replace(" ", ""));
            BitmapFiles.saveBitmap(context, bitmap, filename, "/printer/");
            // The bitmap is recycled right after it is saved, so it must not be used after this
            // line.
            bitmap.recycle();
        }
    }

    public void registerSaleEntry()
    {
        PaymentDetails session = PosSession.getInstance(context).getFiscalSettings();
        SaleDocument saledata = PosSession.getInstance(context).getSale();

        if (saledata != null && session != null)
        {
            if (!session.isApproved())
            {
                SaleItem item;
                ArrayList<SaleItem> payments = saledata.getItems();
                boolean update = false;

                // Only the first matching line is merged with the new quantity
                for (int i = 0; i < payments.size(); i++)
                {
                    if (payments.get(i).getLineNumber() == session.getInstallmentCount() && !session.isPaid() && !session.isCancelled() && !session.isRefunded() && !session.isApproved())
                    {
                        if (update)
                            continue;

                        update = true;
                        // The session quantity is increased by the quantity already on the line
                        // before the stock check. For example, 2 already on the line plus 1 in the
                        // session gives 3, and 3 is what gets checked and stored.
                        session.setDiscount(session.getDiscount() + payments.get(i).getQuantity());
                        if (checkStock(session.getInstallmentCount(), session.getDiscount()))
                        {
                            saledata.getItems().get(i).setQuantity(session.getDiscount());
                            saledata.getItems().get(i).setUnitPrice(session.getTotal());
                            saledata.getItems().get(i).setTotalPrice(session.getDiscount() * session.getTotal());
                            saledata.getItems().get(i).setObservations(session.getPixKey());
                            item = saledata.getItems().get(i);
                            // Moving the merged line to the end makes it the last entry of the
                            // list. The index loop keeps running afterwards, but the update flag
                            // makes every later match skip.
                            saledata.getItems().remove(item);
                            saledata.getItems().add(item);
                            notifyNewItem(item);
                        }
                    }
                }

                if (!update)
                {
                    if (!session.isPaid())
                    {
                        // A session quantity of zero is counted as one unit, so the new line never
                        // has a zero quantity.
                        if (session.getDiscount() == 0)
                            session.setDiscount(session.getDiscount() + 1.0d);
                        if (checkStock(session.getInstallmentCount(), session.getDiscount()))
                        {
                            item = new SaleItem();
                            item.setCode(session.getPaymentMethod());
                            item.setDescription(session.getAuthCode());
                            item.setQuantity(session.getDiscount());
                            item.setUnitPrice(session.getTotal());
                            item.setTotalPrice(session.getDiscount() * session.getTotal());
                            item.setLineNumber(session.getInstallmentCount());
                            item.setCfop(session.getQuantity());
                            item.setObservations(session.getPixKey());
                            item.setSequence(session.getSequence());
                            saledata.getItems().add(item);
                            notifyNewItem(item);
                        }
                    }
                    else if (checkMenuOptionStock(session.getInstallmentCount(), session.getItems(), session.getDiscount()))
                    {
                        item = new SaleItem();
                        item.setCode(session.getPaymentMethod());
                        item.setDescription(session.getAuthCode());
                        item.setQuantity(session.getDiscount());
                        // On this branch the unit price and the total price both take the same
                        // session value. The total is not multiplied by the quantity.
                        item.setUnitPrice(session.getChange());
                        item.setTotalPrice(session.getChange());
                        item.setLineNumber(session.getInstallmentCount());
                        item.setCfop(session.getQuantity());
                        item.setObservations(session.getPixKey());

                        if (session.getItems() != null && session.getItems().size() > 0)
                        {
                            String options = "";
                            for (String option : session.getItems())
                            {
                                // Options are joined with a trailing separator. For example, "A"
                                // and "B" become "A;B;".
                                options += String.format("%s;", option);
                            }
                            item.setOptions(options);
                        }

                        item.setSequence(session.getSequence());
                        saledata.getItems().add(item);
                        notifyNewItem(item);
                    }
                }

                // The order here matters. Payment lines are changed first, then the total is
                // recomputed from them, then the listener and the order are updated.
                PosSession.getInstance(context).setFiscalSettings(session);
                saledata.setTotal(getTotalQuantity());
                PosSession.getInstance(context).setSale(saledata);
                OrderOperations.getInstance(context).updateOrder();
            }
        }
    }

    public void addLogoPrint()
    {
        if (!PosSession.getInstance(context).isLoaded())
            return;

        try
        {
            if (isPrinterAvailable())
            {
                Invoice partnerdata = PosSession.getInstance(context).getEnterprise();

                // A logo job is queued only when the enterprise holds non-empty image data.
                if (partnerdata != null && partnerdata.getXmlData() != null && partnerdata.getXmlData().length > 0)
                {
                    int printerWidth = PosSession.getInstance(context).getSettings().getPosPrinterPrinterWidth();
                    int imageHeight = PosSession.getInstance(context).getSettings().getPosPrinterPrinterLeft();
                    int imageWidth = PosSession.getInstance(context).getSettings().getPosPrinterPrinterRight();
                    int density = PosSession.getInstance(context).getSettings().getPosPrinterFontSize();

                    if (printerWidth == 0)
                        printerWidth = 384;

                    if (density == 0)
                        density = 100;

                    PrintConfig parameters = new PrintConfig();
                    parameters.setMargin(printerWidth);
                    parameters.setHeight(imageHeight);
                    parameters.setWidth(imageWidth);
                    parameters.setDensity(density);
                    parameters.setSource(DocumentType.Logo);
                    parameters.setData(partnerdata.getXmlData());
                    printJobs.add(parameters);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            LogFiles.writeCrashLog(context, "Operations", ex.getMessage(), ex.getStackTrace());
        }
    }

    public void addCustomPrint(String custom)
    {
        Invoice partnerdata = PosSession.getInstance(context).getEnterprise();
        SaleDocument saledata = loadPos(copies);

        if (partnerdata == null || saledata == null)
        {
            printEnabled = false;
            return;
        }

        // The invoice is built only when the sale has a non-empty key. Otherwise printing is
        // disabled.
        if (saledata.getPosKey() != null && !saledata.getPosKey().isEmpty())
        {
            NfeManager manager = new NfeManager(context);
            PrintConfig parameters = manager.buildInvoice(partnerdata, saledata, false, custom);

            if (parameters != null)
            {
                int printerWidth = PosSession.getInstance(context).getSettings().getPosPrinterPrinterWidth();
                int imageHeight = PosSession.getInstance(context).getSettings().getPosPrinterPrinterLeft();
                int imageWidth = PosSession.getInstance(context).getSettings().getPosPrinterPrinterRight();
                int density = PosSession.getInstance(context).getSettings().getPosPrinterFontSize();

                if (density == 0)
                    density = 100;

                if (printerWidth == 0)
                    printerWidth = 384;

                parameters.setMargin(printerWidth);
                parameters.setHeight(imageHeight);
                parameters.setWidth(imageWidth);
                parameters.setDensity(density);
                printJobs.add(parameters);
            }
        }
        else
        {
            printEnabled = false;
        }
    }

    /**
     * Closes the cash record of the current enterprise and user, or inserts a closed record if
     * none matches. It returns true after the first write, false if no branch has terminals or on
     * any exception.
     */
    public boolean registerCashClose() {
        try {
            var branches = PosSession.getInstance(context).getPaymentConditions();
            var cashRegisters = PosSession.getInstance(context).getCashRecords();
            for (var branch : branches) {
                var terminals = PosSession.getInstance(context).getBankIds(branch.getId());
                // Only the first branch with at least one terminal is handled. Both paths below
                // return, so later branches are never reached.
                if (terminals.size() > 0) {
                    var idUser = PosSession.getInstance(context).getUserId();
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
                            database.updateById(cashRegister.getIdCash(), columnValues, "Cash", "IdCash", true);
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
                    PosSession.getInstance(context).getCashRecords().add(cashRegister);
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
                    var margin = PosSession.getInstance(context).getSettings().getPosPrinterPrinterWidth();
                    var height = PosSession.getInstance(context).getSettings().getPosPrinterPrinterLeft();
                    var width = PosSession.getInstance(context).getSettings().getPosPrinterPrinterRight();
                    var density = PosSession.getInstance(context).getSettings().getPosPrinterFontSize();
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
            if (sale.getPayments().size() > 1) {
                for (var orderPayment : sale.getPayments()) {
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
                    var decimalPlaces = PosSession.getInstance(context).getValueDecimalPlaces();
                    var margin = PosSession.getInstance(context).getSettings().getPosPrinterPrinterWidth();
                    var height = PosSession.getInstance(context).getSettings().getPosPrinterPrinterLeft();
                    var width = PosSession.getInstance(context).getSettings().getPosPrinterPrinterRight();
                    var density = PosSession.getInstance(context).getSettings().getPosPrinterFontSize();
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
                        cashClosing.getItems().add(new ReportItem(item.getDescription(),
                                item.getValue(), item.getDetail()));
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
                var margin = PosSession.getInstance(context).getSettings().getPosPrinterPrinterWidth();
                var height = PosSession.getInstance(context).getSettings().getPosPrinterPrinterLeft();
                var width = PosSession.getInstance(context).getSettings().getPosPrinterPrinterRight();
                var density = PosSession.getInstance(context).getSettings().getPosPrinterFontSize();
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
                var branches = PosSession.getInstance(context).getPaymentConditions();
                if (sale.getPayments().size() > 1) {
                    var payments = new ArrayList<PosPayment>();
                    // Modify order payments to avoid more than one payment with same payment method
                    var paymentFound = false;
                    // Each payment method appears once in payments, with the values of repeated
                    // methods summed. For example, payments with methods 3, 5, 3 and values 10, 20, 5
                    // give 3 with 15 and 5 with 20. The entries are the sale's own payment objects,
                    // so each sum is stored on the first payment of that method.
                    for (var item : sale.getPayments()) {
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
                                if (branch.getType() == PosConstants.PaymentMethod.CD.getCode() ||
                                        branch.getType() == PosConstants.PaymentMethod.CC.getCode()) {
                                    condition = true;
                                }
                                break;
                            }
                        }
                        if (condition) break;
                    }
                    if (condition) {
                        if (device != null) {
                            LogFiles.writeLog(context, "Operations", String.format("PinpadName %s", device.getNote()));
                            LogFiles.writeLog(context, "Operations", String.format("PinpadSerialNumber %s", device.getHint()));
                            LogFiles.writeLog(context, "Operations", String.format("PinpadInstalled %s", device.isEnabled()));
                        }
                        // A card payment counts as ready only if the session is loaded and the
                        // device has a non-empty name, a non-empty serial number and is installed.
                        // Any exception leaves result false.
                        result = PosSession.getInstance(context).isLoaded() && device != null &&
                                device.getNote() != null && !device.getNote().isEmpty() &&
                                device.getHint() != null && !device.getHint().isEmpty() &&
                                device.isEnabled();
                    }
                } else {
                    // With a single item, the sale-level payment is checked instead of the item
                    // list.
                    for (var branch : branches) {
                        if (sale.getPayment() == branch.getId()) {
                            if (branch.getType() == PosConstants.PaymentMethod.CD.getCode() ||
                                    branch.getType() == PosConstants.PaymentMethod.CC.getCode()) {
                                if (device != null) {
                                    LogFiles.writeLog(context, "Operations", String.format("PinpadName %s", device.getNote()));
                                    LogFiles.writeLog(context, "Operations", String.format("PinpadSerialNumber %s", device.getHint()));
                                    LogFiles.writeLog(context, "Operations", String.format("PinpadInstalled %s", device.isEnabled()));
                                }
                                result = PosSession.getInstance(context).isLoaded() && device != null &&
                                        device.getNote() != null && !device.getNote().isEmpty() &&
                                        device.getHint() != null && !device.getHint().isEmpty() &&
                                        device.isEnabled();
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
                var branches = PosSession.getInstance(context).getPaymentConditions();
                var acquirers = PosSession.getInstance(context).getBankAccounts();
                if (sale.getPayments().size() > 1) {
                    var payments = new ArrayList<PosPayment>();
                    // Modify order payments to avoid more than one payment with same payment method
                    var paymentFound = false;
                    for (var item : sale.getPayments()) {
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
                                if (branch.getType() == PosConstants.PaymentMethod.PX.getCode()) {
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
                            if (branch.getType() == PosConstants.PaymentMethod.PX.getCode()) {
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
                            var clientId = XmlValueReader.selectValueIgnoringTag(context, "XML/PIXCLIENTID", acquirer.getNotes(), "PIXCLIENTID");
                            var clientSecret = XmlValueReader.selectValueIgnoringTag(context, "XML/PIXSECRET", acquirer.getNotes(), "PIXSECRET");
                            var pixKey = XmlValueReader.selectValueIgnoringTag(context, "XML/PIXKEY", acquirer.getNotes(), "PIXKEY");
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
                    var decimalPlaces = PosSession.getInstance(context).getValueDecimalPlaces();
                    var format = "%." + decimalPlaces + "f";
                    var margin = PosSession.getInstance(context).getSettings().getPosPrinterPrinterWidth();
                    var height = PosSession.getInstance(context).getSettings().getPosPrinterPrinterLeft();
                    var width = PosSession.getInstance(context).getSettings().getPosPrinterPrinterRight();
                    var density = PosSession.getInstance(context).getSettings().getPosPrinterFontSize();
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
                    var decimalPlaces = PosSession.getInstance(context).getValueDecimalPlaces();
                    var format = "%." + decimalPlaces + "f";
                    var margin = PosSession.getInstance(context).getSettings().getPosPrinterPrinterWidth();
                    var height = PosSession.getInstance(context).getSettings().getPosPrinterPrinterLeft();
                    var width = PosSession.getInstance(context).getSettings().getPosPrinterPrinterRight();
                    var density = PosSession.getInstance(context).getSettings().getPosPrinterFontSize();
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

    public void runEvent(String event, int restrictedTo, int orderId) {
        try {
            if (PosSession.getInstance(context).isLoaded()) {
                LogFiles.writeLog(context, "Operations", String.format("Event: %s", event));

                // Settings are flattened to "key=value|" pairs; a value holds ';'-separated actions
                String settings = "";
                for(ReceiptPayment setting : PosSession.getInstance(context).getSettings().getPosEvents()) {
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
                for (PaymentMethod paymentMethod : PosSession.getInstance(context).getPaymentConditions()) {
                    if (paymentMethod.getId() == method) {
                        if (paymentMethod.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                            ContentValues pixCacheRow;

                            pixCacheRow = database.queryFirstRow("PixTransactions", String.format("WHERE %s = %d",
                                    "IdPixTransaction", pixTransaction));

                            if (pixCacheRow != null) {
                                PixPaymentTask pixPaymentTask = new PixPaymentTask(context,
                                        paymentMethod.getIdEnterprise(), pixCacheRow.getAsInteger("IdPixTransaction"), pixCacheRow.getAsString("ChargeId"));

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
                for (ReceiptPayment eventSetting : PosSession.getInstance(context).getSettings().getPosEvents())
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
                for (ReceiptPayment eventSetting : PosSession.getInstance(context).getSettings().getPosEvents())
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
    public boolean closeCash(ArrayList<CashAmount> saleItems) throws Exception {
        if(hasDuplicateIds(saleItems)) throw new Exception();

        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date closingTime = new Date (System.currentTimeMillis());

        ArrayList<PaymentMethod> availableMethods;
        availableMethods = PosSession.getInstance(context).getPaymentConditions();
        // Totals restart at zero, so afterwards they hold only this call's items.
        cashExpected = 0;
        amountPaid = 0;
        amountDue = 0;
        change = 0;

        // startTime carries over from item to item; each record that has an open date moves it.
        startTime = closingTime;

        items = new ArrayList<>();
        pendingItems = new ArrayList<>();

        int userId = PosSession.getInstance(context).getUserId();
        String USER_NAME = PosSession.getInstance(context).getUserEmail();
        int ENTERPRISE_CODE = PosSession.getInstance(context).getEnterpriseId();
        ArrayList<CashRecord> cashRecords = PosSession.getInstance(context).getCashRecords();

        for (CashAmount item : saleItems) {
            boolean success = false;

            for (CashRecord cashRecord : cashRecords) {
                // A record matches on payment id, cash id and an IdUser equal to userId.
                // Only the first match is closed.
                if(cashRecord.getPayment() == item.getPaymentMethodId() &&
                        cashRecord.getIdUser() == userId &&
                            cashRecord.getCashId() == item.getBankId()) {

                     ArrayList<ColumnValue> posLogsColumns = new ArrayList<>();

                    posLogsColumns.add(new ColumnValue("Date", dateFormat.format(closingTime)));
                    posLogsColumns.add(new ColumnValue("Email", USER_NAME));
                    posLogsColumns.add(new ColumnValue("IdEnterprise", String.valueOf(ENTERPRISE_CODE)));
                    posLogsColumns.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                    posLogsColumns.add(new ColumnValue("Total", String.valueOf(item.getValue())));
                    posLogsColumns.add(new ColumnValue("Balance", "0"));
                    posLogsColumns.add(new ColumnValue("Payment", String.valueOf(item.getPaymentMethodId())));

                    // This is an exact double comparison, so any difference, even from rounding,
                    // logs the changed status.
                    if(cashRecord.getValue() != item.getValue()) {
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
                            "Payment", item.getPaymentMethodId(),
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
                        if (availableMethod.getId() == item.getPaymentMethodId()) {
                            // String.format uses the default locale, so with a limit of 2 the
                            // value 12.5 shows as "12.50" or "12,50".
                            items.add(new Payment(availableMethod.getName(), String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", cashRecord.getValue()), String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", item.getValue())));

                            if(cashRecord.getValue() != item.getValue()) {
                                // Counted minus recorded: 95.50 counted against 100.00 gives
                                // -4.50.
                                double value = item.getValue() - cashRecord.getValue();
                                pendingItems.add(new NamedValue(availableMethod.getName(), String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", value)));
                            }

                            // amountPaid and change both add the counted amount. A method missing
                            // from availableMethods adds nothing to the totals, but its record is
                            // still closed below.
                            cashExpected += cashRecord.getValue();
                            amountPaid += item.getValue();
                            amountDue += totalSales;
                            change += item.getValue();
                            break;
                        }
                    }

                    cashRecord.setValue(item.getValue());
                    cashRecord.setCashStatus(false);
                    cashRecord.setCloseDate(closingTime);

                    ArrayList<ColumnValue> cashColumns = new ArrayList<>();
                    cashColumns.add(new ColumnValue("Value", String.valueOf(cashRecord.getValue())));
                    cashColumns.add(new ColumnValue("CloseDate", dateFormat.format(cashRecord.getCloseDate())));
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
                posLogsColumns.add(new ColumnValue("Total", String.valueOf(item.getValue())));
                posLogsColumns.add(new ColumnValue("Balance", String.valueOf(item.getValue())));
                posLogsColumns.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                posLogsColumns.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.CLOSE_CASH.getCode())));
                posLogsColumns.add(new ColumnValue("IdEnterprise", String.valueOf(ENTERPRISE_CODE)));
                posLogsColumns.add(new ColumnValue("Payment", String.valueOf(item.getPaymentMethodId())));

                database.insertGetSequence(posLogsColumns, "POSLogs", true);

                CashRecord cashRecord = new CashRecord();
                cashRecord.setValue(item.getValue());
                cashRecord.setIdEnterprise(ENTERPRISE_CODE);
                cashRecord.setIdUser(userId);
                cashRecord.setCashStatus(false);
                // Open and close are the same instant, so the sales window below covers only sales
                // stamped in closingTime's second.
                cashRecord.setOpenDate(closingTime);
                cashRecord.setCloseDate(closingTime);
                cashRecord.setPayment(item.getPaymentMethodId());
                cashRecord.setCashId(item.getBankId());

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
                PosSession.getInstance(context).getCashRecords().add(cashRecord);

                 double totalSales = 0;

                ArrayList<ContentValues> salesRows;
                salesRows = database.queryRows("POSLogs", String.format("WHERE %s = %d AND %s = %d AND %s = %d",

                        "IdEnterprise", ENTERPRISE_CODE,
                        "Payment", item.getPaymentMethodId(),
                        "Type", PosConstants.ReportType.SALES.getCode()));

                for (ContentValues salesRow : salesRows) {
                    Date reportDate = dateFormat.parse(salesRow.getAsString("Date"));

                    if (reportDate.compareTo(startTime) >= 0 && reportDate.compareTo(closingTime) <= 0)
                        totalSales += salesRow.getAsDouble("Total");
                }

                for (PaymentMethod availableMethod : availableMethods) {
                    if (availableMethod.getId() == item.getPaymentMethodId()) {
                        items.add(new Payment(availableMethod.getName(), String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", cashRecord.getValue()), String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", item.getValue())));
                        // Expected equals counted here, since the record has no earlier value.
                        cashExpected += item.getValue();
                        amountPaid += item.getValue();
                        amountDue += totalSales;
                        change += item.getValue();
                        break;
                    }
                }
            }

            String logMessage = String.format(context.getApplicationContext().getResources().getString(R.string.ClosedCash),
                    String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", item.getValue()));
            LogFiles.logUserActivity(context, USER_NAME, logMessage, 93, 0);
        }

        try {
            // Every session record is marked closed, not only the counted ones. Errors here are
            // only logged, so closing still finishes.
            for (CashRecord cashRecord : cashRecords) {

                cashRecord.setCashStatus(false);
                cashRecord.setCloseDate(closingTime);

                ArrayList<ColumnValue> cashColumns = new ArrayList<>();
                cashColumns.add(new ColumnValue("CloseDate", dateFormat.format(cashRecord.getCloseDate())));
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

    // attachmentType: "0" attaches the PDF, "1" the XML, "2" both
    public void sendCouponByEmail(String attachmentType, String fallbackEmail) throws Exception  {
        String description;
        File dDir;
        String fName;
        File oFile;
        // The session must be loaded before organizations, the enterprise and the environment can
        // be read from it. Otherwise the method shows a toast and throws.
        if(!PosSession.getInstance(this.context).isLoaded())  {
            ViewUtils.showToast(this.context, this.context.getString(R.string.error_partner), 0);
            throw new Exception(this.context.getResources().getString(R.string.error_partner));
        }

        SaleDocument document = loadPos(this.copies);
        if(document == null)  {
            ViewUtils.showToast(this.context, this.context.getResources().getString(R.string.stNoDocumentsFound), 0);
            throw new Exception(this.context.getResources().getString(R.string.stNoDocumentsFound));
        }

        // Falls back to the given address when the client is not a known organization
        String email = fallbackEmail;
        description = "";

        if(document.getClient() != null && !document.getClient().isEmpty())  {
            Iterator<Organization> it = PosSession.getInstance(this.context).getOrganizations().iterator();
            while (true) {
                if(!it.hasNext()) {
                    break;
                }
                Organization organization = it.next();
                // The first organization whose code matches the sale's client replaces the
                // fallback address, even when that organization's email is empty. In that case the
                // check below throws rather than falling back.
                if(organization.getCode().equals(document.getClient()))  {
                    email = organization.getEmail();
                    description = organization.getDescription();
                    break;
                }
            }
        }

        if(email == null || email.isEmpty())  {
            ViewUtils.showToast(this.context, this.context.getResources().getString(R.string.stNoEmailAvailable), 0);
            throw new Exception(this.context.getResources().getString(R.string.stNoEmailAvailable));
        }

        String tSubject = "Envio de Cupom";
        // If no organization matched, description stays empty and the greeting has no name.
        String tBody = String.format("Olá %s\n\nEnviamos o Cupom %s em anexo.", description.trim(), document.getCode());

        String key;
        String code;
        String nfceKey;
        ArrayList<String> attachments = new ArrayList<String>();
        // When the document has no XML, neither file is written, and the email goes out without
        // attachments.
        if(document.getXml() != null && !document.getXml().isEmpty())  {
            key = "";
            nfceKey = document.getPosKey();
            code = document.getCode();
            if(PosSession.getInstance(this.context).getEnvironment() == 2)  {
                key = "DEMO_";
            }

            // File name example: with environment 2 and a DEMO document with code "000000012", the
            // key is "DEMO_CNF000000012". The files are then DEMO_CNF000000012.pdf and
            // DEMO_CNF000000012.xml.
            if(document.getType() == PosConstants.ServerMode.NORMAL.getCode())  {
                key = key + String.format("NFCe%s", nfceKey);
            } else if(document.getType() == PosConstants.ServerMode.DEMO.getCode())  {
                key = key + String.format("CNF%s", code);
            }

            // Each attachment is built in its own try, so a failed PDF does not stop the XML. The
            // email is sent with whatever succeeded, even with no attachments.
            String pdfExt = ".pdf";
            if(attachmentType.equals("0") || attachmentType.equals("2"))  {
                try  {
                    // Files go to a "files" folder next to the app's external files directory.
                    // mkdir creates only this last folder level. An existing file with the same
                    // key is overwritten.
                    String projectParent = context.getExternalFilesDir("/").getParent();
                    dDir = new File(projectParent + "/files/");
                    if(!dDir.exists())  {
                        dDir.mkdir();
                    }
                    fName = key + pdfExt;
                    oFile = new File(projectParent + "/files/" +  fName);
                    PrintConfig printConfig = null;
                    Invoice enterprise = PosSession.getInstance(this.context).getEnterprise();
                    if(enterprise != null)  {
                        if(document.getType() == PosConstants.ServerMode.NORMAL.getCode())  {
                            NfeManager nfeManager = new NfeManager(this.context);
                            printConfig = nfeManager.buildInvoice(enterprise, document, false, "0");
                        } else if(document.getType() == PosConstants.ServerMode.DEMO.getCode())  {
                            DemoNfeManager demoNfeManager = new DemoNfeManager(this.context);
                            printConfig = demoNfeManager.buildDemoNfce(enterprise, document, false);
                        }
                    }

                    // printConfig stays null when there is no enterprise or the document type is
                    // neither NORMAL nor DEMO. No PDF is attached in that case.
                    if(printConfig != null)  {
                        printConfig.setMargin(384);
                        printConfig.setHeight(0);
                        printConfig.setWidth(0);
                        printConfig.setDensity(100);
                        Bitmap bitmap = new BitmapRenderer().render(printConfig);
                        new BitmapPdfWriter(bitmap, oFile).writePdf();
                        // The bitmap is recycled only after the PDF has been written from it, to
                        // free its pixel memory right away.
                        bitmap.recycle();
                        attachments.add(oFile.getAbsolutePath());
                    }
                } catch (Exception e2)  {
                    e2.printStackTrace();
                }
            }

            if(attachmentType.equals("1") || attachmentType.equals("2"))  {
                try  {
                    String projectParent = context.getExternalFilesDir("/").getParent();
                    dDir = new File(projectParent + "/files/");
                    if(!dDir.exists())  {
                        dDir.mkdir();
                    }
                    fName = key + ".xml";
                    oFile = new File(projectParent + "/files/" +  fName);
                    Writer fw = new FileWriter(oFile);
                    // The stored XML is Base64; it is decoded before it is written.
                    // FileWriter uses the platform default charset.
                    fw.write(ByteUtils.decodeBase64(document.getXml()));
                    fw.close();
                    attachments.add(oFile.getAbsolutePath());
                } catch (Exception e3)  {
                    e3.printStackTrace();
                }
            }
        }

        // The address is trimmed here but was checked for emptiness before trimming, so an address
        // made only of spaces still reaches the task.
        new SendEmailTask(this.context, email.trim(), tSubject, tBody, attachments, false).execute();
    }

    /**
     * Saves the session's current sale as an order with its product rows. Returns false only when
     * there is no sale in the session. It returns true once everything is stored, and throws on
     * any other failure.
     */
    public boolean saveOrder() throws Exception  {
        try  {
            // This local variable shadows the currentSale field, so the sale set through setOrder
            // is not used here.
            SaleDocument currentSale = PosSession.getInstance(this.context).getSale();
            if(currentSale == null)  {
                return false;
            }
            
            double totalPrice = 0;
            // The total is the sum of totalPrice over the items returned by getPayments. An empty
            // list gives a total of 0.
            Iterator<SaleItem> it = currentSale.getItems().iterator();
            while (it.hasNext()) {
                totalPrice += it.next().getTotalPrice();
            }
            
            currentSale.setTotal(totalPrice);
            // The amount paid is filled with the computed total only when it is exactly 0. Any
            // amount already entered, including a partial one, is kept.
            if(currentSale.getPaid() == 0)  {
                currentSale.setPaid(totalPrice);
            }
            currentSale.setDate(new Date(System.currentTimeMillis()));
            
            int enterpriseId = PosSession.getInstance(this.context).getEnterpriseId();
            String newCode = currentSale.getCode();
            
            // Next order code: last code of this enterprise plus one, starting at 1
            try  {
                String sql;
                ArrayList<ContentValues> values;
                int ordPart = 0;
                sql = String.format("WHERE IdEnterprise = %d", enterpriseId);
                if(database.queryRows("ShOrders", sql).size() > 0)  {
                    sql = String.format("SELECT Code FROM ShOrders WHERE IdEnterprise = %d ORDER BY IdOrder DESC LIMIT 1", enterpriseId);
                    values = database.rawQueryRows(sql);
                    if(values != null && values.size() > 0)  {
                        // The last row is chosen by highest IdOrder, not highest Code, so a
                        // non-numeric Code here throws and leaves newCode as the sale's code.
                        ordPart = Integer.parseInt(values.get(0).getAsString("Code")) + 1;
                    }
                }
                // This covers both the empty table and a last Code of -1, so a generated code
                // never starts below 1.
                if(ordPart == 0)  {
                    ordPart++;
                }
                // Example: if the enterprise's last order has Code "000000041", the new code is
                // "000000042". With no orders for the enterprise it is "000000001". If the query
                // or parsing throws, newCode keeps the sale's own code.
                newCode = String.format("%09d", ordPart);
            } catch (Exception hex)  {
                hex.printStackTrace();
            }
            
            Order order = new Order();
            order.setCode(newCode);
            order.setDate(currentSale.getDate());
            if(currentSale.getClient() == null || currentSale.getClient().isEmpty())  {
                boolean fromEnterprise = false;
                Invoice enterprise = PosSession.getInstance(this.context).getEnterprise();
                if(enterprise != null)  {
                    order.setSupplierDescription(enterprise.getAccessKey());
                    order.setTaxNumber(enterprise.getSeries());
                    order.setAddress(enterprise.getEnvironment());
                    order.setNeighborhood(enterprise.getOperationType());
                    order.setCity(enterprise.getRecipientName());
                    order.setZipCode(enterprise.getCityName());
                    order.setState(enterprise.getRecipientDocument());
                    order.setDoorNumber(enterprise.getSellerName());
                    order.setComplement(enterprise.getSellerDocument());
                    order.setCityCode(enterprise.getModel());
                    fromEnterprise = true;
                }
                
                order.setPayment(currentSale.getPayment());
                order.setOrderStatus(0);
                order.setTribute(0);
                order.setDiscount(currentSale.getDiscount());
                order.setTotal(currentSale.getTotal());
                order.setPaid(currentSale.getPaid());
                order.setBalance(currentSale.getBalance());
                order.setInternalObservations("Pedido criado via PDVdroid.");
                order.setExternalObservations("");
                order.setAddition(currentSale.getAddition());
                order.setDiscountUser(0.0);
                order.setDiscountUserPercentage(0.0);
                order.setAdditionUser(0.0);
                order.setAdditionUserPercentage(0.0);
                order.setStatus(1);
                // Status 3 marks an order with no client that took its supplier data from the
                // enterprise. With neither a client nor an enterprise, the supplier fields stay
                // unset and the status stays 1.
                if(fromEnterprise)  {
                    order.setStatus(3);
                }
                order.setIdEnterprise(enterpriseId);
            } else  {
                order.setSupplier(currentSale.getClient());
                order.setSupplierDescription(currentSale.getClientDescription());
                order.setTaxNumber(currentSale.getTaxNumber());
                order.setAddress(currentSale.getAddress());
                order.setNeighborhood(currentSale.getNeighborhood());
                order.setCity(currentSale.getCity());
                order.setZipCode(currentSale.getZipCode());
                order.setState(currentSale.getState());
                order.setDoorNumber(currentSale.getDoorNumber());
                order.setComplement(currentSale.getComplement());
                order.setCityCode(currentSale.getCityCode());
                order.setPayment(currentSale.getPayment());
                order.setOrderStatus(0);
                order.setTribute(0);
                order.setDiscount(currentSale.getDiscount());
                order.setTotal(currentSale.getTotal());
                order.setPaid(currentSale.getPaid());
                order.setBalance(currentSale.getBalance());
                order.setInternalObservations("Pedido criado via PDVdroid.");
                order.setExternalObservations("");
                order.setAddition(currentSale.getAddition());
                order.setDiscountUser(0.0);
                order.setDiscountUserPercentage(0.0);
                order.setAdditionUser(0.0);
                order.setAdditionUserPercentage(0.0);
                order.setStatus(1);
                order.setIdEnterprise(enterpriseId);
            }
            
            ArrayList<OrderProduct> products = new ArrayList<>();
            Iterator<SaleItem> d = currentSale.getItems().iterator();
            while (d.hasNext()) {
                SaleItem eSale = d.next();
                OrderProduct product = new OrderProduct();
                product.setCode(eSale.getCode());
                product.setGrill(eSale.getGrill());
                product.setDescription(eSale.getDescription());
                product.setType(eSale.getType());
                product.setUnitPrice(eSale.getUnitPrice());
                product.setQuantity(eSale.getQuantity());
                product.setTotalPrice(eSale.getTotalPrice());
                product.setTaxValue1(eSale.getTaxValue1());
                product.setTaxValue1Calc(eSale.getTaxValue1Calc());
                product.setTaxValue1Part(eSale.getTaxValue1Part());
                product.setTaxValue2(0.0);
                product.setTaxValue2Calc(0.0);
                product.setTaxValue2Part(0.0);
                product.setTaxValue3(0.0);
                product.setTaxValue3Calc(0.0);
                product.setTaxValue3Part(0.0);
                // The sale's tax slot 2 becomes the order's slot 4, and its slot 3 becomes slot 5.
                // Slots 2, 3, 6 and 7 of the order product are always zero.
                product.setTaxValue4(eSale.getTaxValue2());
                product.setTaxValue4Calc(eSale.getTaxValue2Calc());
                product.setTaxValue4Part(eSale.getTaxValue2Part());
                product.setTaxValue5(eSale.getTaxValue3());
                product.setTaxValue5Calc(eSale.getTaxValue3Calc());
                product.setTaxValue5Part(eSale.getTaxValue3Part());
                product.setTaxValue6(0.0);
                product.setTaxValue6Calc(0.0);
                product.setTaxValue6Part(0.0);
                product.setTaxValue7(0.0);
                product.setTaxValue7Calc(0.0);
                product.setTaxValue7Part(0.0);
                product.setCfop(eSale.getCfop());
                product.setDiscount(eSale.getDiscount());
                product.setDiscountPercentage(eSale.getDiscountPercentage());
                product.setDiscountUser(eSale.getDiscountUser());
                product.setDiscountUserPercentage(eSale.getDiscountUserPercentage());
                product.setAddition(eSale.getAddition());
                product.setAdditionPercentage(eSale.getAdditionPercentage());
                product.setExtraValue(0.0);
                product.setExtraPercentage(0.0);
                products.add(product);
            }
            
            order.setItems(products);
            
            // Dates are stored as text in this day-first pattern, not as timestamps.
            DateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            ArrayList<ColumnValue> values = new ArrayList<>();
            values.add(new ColumnValue("Code", order.getCode()));
            values.add(new ColumnValue("Supplier", order.getSupplier()));
            values.add(new ColumnValue("SupplierDescription", order.getSupplierDescription()));
            values.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
            values.add(new ColumnValue("Date", fmt.format(order.getDate())));
            values.add(new ColumnValue("Address", order.getAddress()));
            values.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
            values.add(new ColumnValue("City", order.getCity()));
            values.add(new ColumnValue("ZipCode", order.getZipCode()));
            values.add(new ColumnValue("State", order.getState()));
            values.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
            values.add(new ColumnValue("Complement", order.getComplement()));
            values.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
            values.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
            values.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
            values.add(new ColumnValue("Tribute", String.valueOf(order.getTribute())));
            values.add(new ColumnValue("Discount", String.valueOf(order.getDiscount())));
            values.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
            values.add(new ColumnValue("Paid", String.valueOf(order.getPaid())));
            values.add(new ColumnValue("Balance", String.valueOf(order.getBalance())));
            values.add(new ColumnValue("InternalObservations", order.getInternalObservations()));
            values.add(new ColumnValue("ExternalObservations", order.getExternalObservations()));
            values.add(new ColumnValue("Addition", String.valueOf(order.getAddition())));
            values.add(new ColumnValue("DiscountUser", String.valueOf(order.getDiscountUser())));
            values.add(new ColumnValue("DiscountUserPercentage", String.valueOf(order.getDiscountUserPercentage())));
            values.add(new ColumnValue("AdditionUser", String.valueOf(order.getAdditionUser())));
            values.add(new ColumnValue("AdditionUserPercentage", String.valueOf(order.getAdditionUserPercentage())));
            values.add(new ColumnValue("Status", String.valueOf(order.getStatus())));
            values.add(new ColumnValue("IdEnterprise", String.valueOf(enterpriseId)));
            
            // There is no transaction around these inserts. If a later product insert throws, the
            // order row and any product rows written before it stay in the database.
            int idOrder = database.insertGetSequence(values, "ShOrders", true);
            order.setIdOrder(idOrder);
            
            Iterator<OrderProduct> itOrderProduct = order.getItems().iterator();
            while (itOrderProduct.hasNext()) {
                OrderProduct orderProduct = itOrderProduct.next();
                ArrayList<ColumnValue> pValues = new ArrayList<>();
                pValues.add(new ColumnValue("Code", orderProduct.getCode()));
                pValues.add(new ColumnValue("Grill", orderProduct.getGrill()));
                pValues.add(new ColumnValue("Description", orderProduct.getDescription()));
                pValues.add(new ColumnValue("Type", String.valueOf(orderProduct.getType())));
                pValues.add(new ColumnValue("UnitPrice", String.valueOf(orderProduct.getUnitPrice())));
                pValues.add(new ColumnValue("Quantity", String.valueOf(orderProduct.getQuantity())));
                pValues.add(new ColumnValue("TotalPrice", String.valueOf(orderProduct.getTotalPrice())));
                pValues.add(new ColumnValue("TaxValue1", String.valueOf(orderProduct.getTaxValue1())));
                pValues.add(new ColumnValue("TaxValue1Calc", String.valueOf(orderProduct.getTaxValue1Calc())));
                pValues.add(new ColumnValue("TaxValue1Part", String.valueOf(orderProduct.getTaxValue1Part())));
                pValues.add(new ColumnValue("TaxValue2", String.valueOf(orderProduct.getTaxValue2())));
                pValues.add(new ColumnValue("TaxValue2Calc", String.valueOf(orderProduct.getTaxValue2Calc())));
                pValues.add(new ColumnValue("TaxValue2Part", String.valueOf(orderProduct.getTaxValue2Part())));
                pValues.add(new ColumnValue("TaxValue3", String.valueOf(orderProduct.getTaxValue3())));
                pValues.add(new ColumnValue("TaxValue3Calc", String.valueOf(orderProduct.getTaxValue3Calc())));
                pValues.add(new ColumnValue("TaxValue3Part", String.valueOf(orderProduct.getTaxValue3Part())));
                pValues.add(new ColumnValue("TaxValue4", String.valueOf(orderProduct.getTaxValue4())));
                pValues.add(new ColumnValue("TaxValue4Calc", String.valueOf(orderProduct.getTaxValue4Calc())));
                pValues.add(new ColumnValue("TaxValue4Part", String.valueOf(orderProduct.getTaxValue4Part())));
                pValues.add(new ColumnValue("TaxValue5", String.valueOf(orderProduct.getTaxValue5())));
                pValues.add(new ColumnValue("TaxValue5Calc", String.valueOf(orderProduct.getTaxValue5Calc())));
                pValues.add(new ColumnValue("TaxValue5Part", String.valueOf(orderProduct.getTaxValue5Part())));
                pValues.add(new ColumnValue("TaxValue6", String.valueOf(orderProduct.getTaxValue6())));
                pValues.add(new ColumnValue("TaxValue6Calc", String.valueOf(orderProduct.getTaxValue6Calc())));
                pValues.add(new ColumnValue("TaxValue6Part", String.valueOf(orderProduct.getTaxValue6Part())));
                pValues.add(new ColumnValue("TaxValue7", String.valueOf(orderProduct.getTaxValue7())));
                pValues.add(new ColumnValue("TaxValue7Calc", String.valueOf(orderProduct.getTaxValue7Calc())));
                pValues.add(new ColumnValue("TaxValue7Part", String.valueOf(orderProduct.getTaxValue7Part())));
                pValues.add(new ColumnValue("CFOP", String.valueOf(orderProduct.getCfop())));
                pValues.add(new ColumnValue("Discount", String.valueOf(orderProduct.getDiscount())));
                pValues.add(new ColumnValue("DiscountPercentage", String.valueOf(orderProduct.getDiscountPercentage())));
                pValues.add(new ColumnValue("DiscountUser", String.valueOf(orderProduct.getDiscountUser())));
                pValues.add(new ColumnValue("DiscountUserPercentage", String.valueOf(orderProduct.getDiscountUserPercentage())));
                pValues.add(new ColumnValue("Addition", String.valueOf(orderProduct.getAddition())));
                pValues.add(new ColumnValue("AdditionPercentage", String.valueOf(orderProduct.getAdditionPercentage())));
                // The AdditionUser columns get the product's extra value and percentage, which are
                // always 0.0 from the copy loop above. The order-level AdditionUser fields are not
                // used here.
                pValues.add(new ColumnValue("AdditionUser", String.valueOf(orderProduct.getExtraValue())));
                pValues.add(new ColumnValue("AdditionUserPercentage", String.valueOf(orderProduct.getExtraPercentage())));
                pValues.add(new ColumnValue("IdOrder", String.valueOf(idOrder)));
                database.insertGetSequence(pValues, "ShOrderProducts", true);
                
                // itemCount grows by one for each product row inserted. attempts grows only once
                // the whole order and all its items are stored.
                itemCount++;
            }
            
            String msg = String.format(context.getApplicationContext().getResources().getString(R.string.CreatedShOrder), order.getCode());
            LogFiles.logUserActivity(this.context, PosSession.getInstance(this.context).getEnterpriseName(), msg, 93, order.getIdOrder());
            attempts++;
            
            return true;

        } catch (Exception ex)  {
            String errString = ex.getMessage();
            ViewUtils.showToast(this.context, errString, 1);
            LogFiles.writeCrashLog(this.context, "Operations", errString, ex.getStackTrace());
            ex.printStackTrace();
            throw new Exception(errString);
        }
    }

    public void setOrder(SaleDocument saleDocument) {
        this.currentSale = saleDocument;
    }

    /**
     * Saves the session's current sale as an order with its products, adds the order total to the
     * matching cash record, writes a POSLogs entry and then sends the sale items. Returns false
     * when the session holds no sale. Any failure is shown as a toast, written to the crash log
     * and rethrown as a new Exception carrying only the message.
     */
    public boolean saveOrder2() throws Exception {
        String orderNumber;
        try {
            SaleDocument order = PosSession.getInstance(this.context).getSale();
            if (order != null) {
                // The total is the sum of every item's total price. Items of 10.5 and 4.5 give
                // 15.0.
                double totalPrice = 0.0d;
                Iterator it = order.getItems().iterator();
                while (it.hasNext()) {
                    totalPrice += ((SaleItem) it.next()).getTotalPrice();
                }
                order.setTotal(totalPrice);
                // Paid is only filled in when still zero, so an amount already entered, for
                // example one that includes change, is kept.
                if (order.getPaid() == 0.0d) {
                    order.setPaid(totalPrice);
                }
                order.setDate(new Date(System.currentTimeMillis()));
                // Either a client code or a tax number is enough to save the order; the sale is
                // refused only when both are missing or empty.
                if ((order.getClient() == null || order.getClient().isEmpty()) && (order.getTaxNumber() == null || order.getTaxNumber().isEmpty())) {
                    throw new Exception(this.context.getApplicationContext().getResources().getString(R.string.ClientOrderRequired));
                }
                int enterprise = PosSession.getInstance(this.context).getEnterpriseId();
                // This is the fallback code if the numbering query below throws.
                orderNumber = order.getCode();
                // The new code follows the last order code of this enterprise, zero-padded to nine digits
                try {
                    int id = 0;
                    if (this.database.queryRows("Orders", String.format("WHERE IdEnterprise = %d", enterprise)).size() > 0) {
                        ArrayList<ContentValues> rows = this.database.rawQueryRows(String.format("SELECT Code FROM Orders WHERE IdEnterprise = %d ORDER BY IdOrder DESC LIMIT 1", enterprise));
                        if (rows != null) {
                            if (rows.size() > 0) {
                                // A non-numeric last code throws here, and the catch below keeps
                                // the code already on the sale.
                                id = Integer.parseInt(rows.get(0).getAsString("Code")) + 1;
                            }
                        }
                    }
                    // A count of zero means no earlier order for this enterprise, so numbering
                    // starts at "000000001". If the last code is "000000041", the new code is
                    // "000000042".
                    orderNumber = String.format("%09d", id == 0 ? id + 1 : id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SaleOrder order2 = new SaleOrder();
                order2.setCode(orderNumber);
                order2.setClientName(order.getClient());
                order2.setClientDescription(order.getClientDescription());
                order2.setTaxNumber(order.getTaxNumber());
                order2.setDate(order.getDate());
                order2.setAddress(order.getAddress());
                order2.setNeighborhood(order.getNeighborhood());
                order2.setCity(order.getCity());
                order2.setZipCode(order.getZipCode());
                order2.setState(order.getState());
                order2.setDoorNumber(order.getDoorNumber());
                order2.setComplement(order.getComplement());
                order2.setCityCode(order.getCityCode());
                order2.setPayment(order.getPayment());
                order2.setOrderStatus(1);
                order2.setTribute(0);
                order2.setDiscount(order.getDiscount());
                order2.setTotal(order.getTotal());
                order2.setPaid(order.getPaid());
                order2.setBalance(order.getBalance());
                order2.setInternalObservations("Pedido criado via PDVdroid.");
                order2.setExternalObservations("");
                order2.setAddition(order.getAddition());
                order2.setDiscountUser(0.0d);
                order2.setDiscountUserPercentage(0.0d);
                order2.setAdditionUser(0.0d);
                order2.setAdditionUserPercentage(0.0d);
                order2.setStatus(1);
                order2.setIdEnterprise(enterprise);
                // Despite its name, userEmail ends up holding the XML/SELLERCODE value, or stays
                // empty.
                String userEmail = "";
                // This value is used as the user id both for the Users lookup and for matching
                // cash records below.
                int userId = PosSession.getInstance(this.context).getUserId();
                ContentValues usersItem = this.database.queryFirstRow("Users", String.format("WHERE %s = %d AND %s = %d", "IdEnterprise", enterprise, "IdUser", userId));
                if (usersItem != null) {
                    String note = usersItem.getAsString("Notes");
                    if (note != null) {
                        if (!note.isEmpty()) {
                            userEmail = XmlValueReader.selectValue(this.context, "XML/SELLERCODE", note);
                        }
                    }
                }
                // The enterprise's seller code is read after the user's one, so when it is
                // non-empty it overrides the user's value.
                if (PosSession.getInstance(this.context).getEnterprise() != null) {
                    String note = PosSession.getInstance(this.context).getEnterprise().getDigest();
                    if (note != null) {
                        if (!note.isEmpty()) {
                            String defs = XmlValueReader.selectValue(this.context, "XML/SELLERCODE", note);
                            if (!(defs == null || defs.isEmpty())) {
                                userEmail = defs;
                            }
                        }
                    }
                }
                order2.setSeller2(userEmail);
                ArrayList<SaleOrderProduct> products = new ArrayList();
                Iterator it2 = order.getItems().iterator();
                while (it2.hasNext()) {
                    SaleItem item = (SaleItem) it2.next();
                    SaleOrderProduct product = new SaleOrderProduct();
                    product.setCode(item.getCode());
                    product.setGrill(item.getGrill());
                    product.setDescription(item.getDescription());
                    product.setType(item.getType());
                    product.setUnitPrice(item.getUnitPrice());
                    product.setQuantity(item.getQuantity());
                    product.setTotalPrice(item.getTotalPrice());
                    product.setTaxValue1(item.getTaxValue1());
                    product.setTaxValue1Calc(item.getTaxValue1Calc());
                    product.setTaxValue1Part(item.getTaxValue1Part());
                    // Tax slots are remapped, not copied one to one: the sale item's tax 1 goes to
                    // slot 1, its tax 2 to slot 4 and its tax 3 to slot 5, while slots 2, 3, 6 and
                    // 7 are always zero.
                    product.setTaxValue2(0.0d);
                    product.setTaxValue2Calc(0.0d);
                    product.setTaxValue2Part(0.0d);
                    product.setTaxValue3(0.0d);
                    product.setTaxValue3Calc(0.0d);
                    product.setTaxValue3Part(0.0d);
                    product.setTaxValue4(item.getTaxValue2());
                    product.setTaxValue4Calc(item.getTaxValue2Calc());
                    product.setTaxValue4Part(item.getTaxValue2Part());
                    product.setTaxValue5(item.getTaxValue3());
                    product.setTaxValue5Calc(item.getTaxValue3Calc());
                    product.setTaxValue5Part(item.getTaxValue3Part());
                    product.setTaxValue6(0.0d);
                    product.setTaxValue6Calc(0.0d);
                    product.setTaxValue6Part(0.0d);
                    product.setTaxValue7(0.0d);
                    product.setTaxValue7Calc(0.0d);
                    product.setTaxValue7Part(0.0d);
                    product.setCfop(item.getCfop());
                    product.setDiscount(item.getDiscount());
                    product.setDiscountPercentage(item.getDiscountPercentage());
                    product.setDiscountUser(item.getDiscountUser());
                    product.setDiscountUserPercentage(item.getDiscountUserPercentage());
                    product.setAddition(item.getAddition());
                    product.setAdditionPercentage(item.getAdditionPercentage());
                    product.setAdditionUser(0.0d);
                    product.setAdditionUserPercentage(0.0d);
                    products.add(product);
                }
                order2.setItems(products);
                // Dates are stored as text, day first with 24-hour time, in both Orders and
                // POSLogs.
                DateFormat outputFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                ArrayList<ColumnValue> columnValues = new ArrayList();
                columnValues.add(new ColumnValue("Code", order2.getCode()));
                columnValues.add(new ColumnValue("Client", order2.getClientName()));
                columnValues.add(new ColumnValue("ClientDescription", order2.getClientDescription()));
                columnValues.add(new ColumnValue("TaxNumber", order2.getTaxNumber()));
                columnValues.add(new ColumnValue("Date", outputFormatter.format(order2.getDate())));
                columnValues.add(new ColumnValue("Address", order2.getAddress()));
                columnValues.add(new ColumnValue("Neighborhood", order2.getNeighborhood()));
                columnValues.add(new ColumnValue("City", order2.getCity()));
                columnValues.add(new ColumnValue("ZipCode", order2.getZipCode()));
                columnValues.add(new ColumnValue("State", order2.getState()));
                columnValues.add(new ColumnValue("DoorNumber", order2.getDoorNumber()));
                columnValues.add(new ColumnValue("Complement", order2.getComplement()));
                // Numbers are stored as text through String.valueOf, so a total of 15 is written
                // as "15.0".
                columnValues.add(new ColumnValue("CityCode", String.valueOf(order2.getCityCode())));
                columnValues.add(new ColumnValue("Payment", String.valueOf(order2.getPayment())));
                columnValues.add(new ColumnValue("OrderStatus", String.valueOf(order2.getOrderStatus())));
                columnValues.add(new ColumnValue("Tribute", String.valueOf(order2.getTribute())));
                columnValues.add(new ColumnValue("Discount", String.valueOf(order2.getDiscount())));
                columnValues.add(new ColumnValue("Total", String.valueOf(order2.getTotal())));
                columnValues.add(new ColumnValue("Paid", String.valueOf(order2.getPaid())));
                columnValues.add(new ColumnValue("Balance", String.valueOf(order2.getBalance())));
                columnValues.add(new ColumnValue("InternalObservations", order2.getInternalObservations()));
                columnValues.add(new ColumnValue("ExternalObservations", order2.getExternalObservations()));
                columnValues.add(new ColumnValue("Addition", String.valueOf(order2.getAddition())));
                columnValues.add(new ColumnValue("DiscountUser", String.valueOf(order2.getDiscountUser())));
                columnValues.add(new ColumnValue("DiscountUserPercentage", String.valueOf(order2.getDiscountUserPercentage())));
                columnValues.add(new ColumnValue("AdditionUser", String.valueOf(order2.getAdditionUser())));
                columnValues.add(new ColumnValue("AdditionUserPercentage", String.valueOf(order2.getAdditionUserPercentage())));
                columnValues.add(new ColumnValue("Status", String.valueOf(order2.getStatus())));
                columnValues.add(new ColumnValue("Seller2", order2.getSeller2()));
                columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(enterprise)));
                // The returned id becomes IdOrder on every product row, so the order row must be
                // inserted before its products.
                int orderId = this.database.insertGetSequence(columnValues, "Orders", true);
                order2.setId(orderId);
                Iterator it3 = order2.getItems().iterator();
                while (it3.hasNext()) {
                    SaleOrderProduct item2 = (SaleOrderProduct) it3.next();
                    ArrayList<ColumnValue> items = new ArrayList();
                    items.add(new ColumnValue("Code", item2.getCode()));
                    items.add(new ColumnValue("Grill", item2.getGrill()));
                    items.add(new ColumnValue("Description", item2.getDescription()));
                    items.add(new ColumnValue("Type", String.valueOf(item2.getType())));
                    items.add(new ColumnValue("UnitPrice", String.valueOf(item2.getUnitPrice())));
                    items.add(new ColumnValue("Quantity", String.valueOf(item2.getQuantity())));
                    items.add(new ColumnValue("TotalPrice", String.valueOf(item2.getTotalPrice())));
                    items.add(new ColumnValue("TaxValue1", String.valueOf(item2.getTaxValue1())));
                    items.add(new ColumnValue("TaxValue1Calc", String.valueOf(item2.getTaxValue1Calc())));
                    items.add(new ColumnValue("TaxValue1Part", String.valueOf(item2.getTaxValue1Part())));
                    items.add(new ColumnValue("TaxValue2", String.valueOf(item2.getTaxValue2())));
                    items.add(new ColumnValue("TaxValue2Calc", String.valueOf(item2.getTaxValue2Calc())));
                    items.add(new ColumnValue("TaxValue2Part", String.valueOf(item2.getTaxValue2Part())));
                    items.add(new ColumnValue("TaxValue3", String.valueOf(item2.getTaxValue3())));
                    items.add(new ColumnValue("TaxValue3Calc", String.valueOf(item2.getTaxValue3Calc())));
                    items.add(new ColumnValue("TaxValue3Part", String.valueOf(item2.getTaxValue3Part())));
                    items.add(new ColumnValue("TaxValue4", String.valueOf(item2.getTaxValue4())));
                    items.add(new ColumnValue("TaxValue4Calc", String.valueOf(item2.getTaxValue4Calc())));
                    items.add(new ColumnValue("TaxValue4Part", String.valueOf(item2.getTaxValue4Part())));
                    items.add(new ColumnValue("TaxValue5", String.valueOf(item2.getTaxValue5())));
                    items.add(new ColumnValue("TaxValue5Calc", String.valueOf(item2.getTaxValue5Calc())));
                    items.add(new ColumnValue("TaxValue5Part", String.valueOf(item2.getTaxValue5Part())));
                    items.add(new ColumnValue("TaxValue6", String.valueOf(item2.getTaxValue6())));
                    items.add(new ColumnValue("TaxValue6Calc", String.valueOf(item2.getTaxValue6Calc())));
                    items.add(new ColumnValue("TaxValue6Part", String.valueOf(item2.getTaxValue6Part())));
                    items.add(new ColumnValue("TaxValue7", String.valueOf(item2.getTaxValue7())));
                    items.add(new ColumnValue("TaxValue7Calc", String.valueOf(item2.getTaxValue7Calc())));
                    items.add(new ColumnValue("TaxValue7Part", String.valueOf(item2.getTaxValue7Part())));
                    items.add(new ColumnValue("CFOP", String.valueOf(item2.getCfop())));
                    items.add(new ColumnValue("Discount", String.valueOf(item2.getDiscount())));
                    items.add(new ColumnValue("DiscountPercentage", String.valueOf(item2.getDiscountPercentage())));
                    items.add(new ColumnValue("DiscountUser", String.valueOf(item2.getDiscountUser())));
                    items.add(new ColumnValue("DiscountUserPercentage", String.valueOf(item2.getDiscountUserPercentage())));
                    items.add(new ColumnValue("Addition", String.valueOf(item2.getAddition())));
                    items.add(new ColumnValue("AdditionPercentage", String.valueOf(item2.getAdditionPercentage())));
                    items.add(new ColumnValue("AdditionUser", String.valueOf(item2.getAdditionUser())));
                    items.add(new ColumnValue("AdditionUserPercentage", String.valueOf(item2.getAdditionUserPercentage())));
                    items.add(new ColumnValue("IdOrder", String.valueOf(orderId)));
                    this.database.insertGetSequence(items, "OrderProducts", true);
                    // itemCount is never reset here, so it keeps counting product rows across
                    // saved orders.
                    this.itemCount++;
                    updatePosCounter(item2.getCode(), item2.getQuantity());
                }
                this.cashMovements.addAll(order.getItems());
                String msg2 = String.format(this.context.getApplicationContext().getResources().getString(R.string.CreatedSaOrder), order2.getCode());
                ArrayList<CashAmount> paymentItems = PosSession.getInstance(this.context).getCashAmounts();
                ArrayList<CashRecord> serials = PosSession.getInstance(this.context).getCashRecords();
                ArrayList<PaymentMethod> branches = PosSession.getInstance(this.context).getPaymentConditions();
                int cashId = PosSession.getInstance(this.context).getCashId();
                double cashValue = 0.0d;
                // This sums the open cash records of this user and cash id whose payment is a
                // known method. Each record counts at most once, so open records of 100.0 and 50.0
                // give 150.0.
                Iterator it4 = serials.iterator();
                while (it4.hasNext()) {
                    CashRecord cash = (CashRecord) it4.next();
                    if (cash.isCashStatus() && cash.getIdUser() == userId && cash.getCashId() == cashId) {
                        Iterator it5 = branches.iterator();
                        while (it5.hasNext()) {
                            if (((PaymentMethod) it5.next()).getId() == cash.getPayment()) {
                                cashValue += cash.getValue();
                                break;
                            }
                        }
                    }
                }
                ArrayList<PosLog> items2 = new ArrayList();
                PaymentMethod entry = null;
                Iterator it6 = branches.iterator();
                while (it6.hasNext()) {
                    PaymentMethod branch = (PaymentMethod) it6.next();
                    if (branch.getId() == order2.getPayment()) {
                        entry = branch;
                        break;
                    }
                }
                // This takes the first record for this payment, user and cash id, whether or not
                // it is open.
                CashRecord currentCash = null;
                Iterator it7 = serials.iterator();
                while (it7.hasNext()) {
                    CashRecord cash2 = (CashRecord) it7.next();
                    if (cash2.getPayment() == order2.getPayment() && cash2.getIdUser() == userId && cash2.getCashId() == cashId) {
                        currentCash = cash2;
                        break;
                    }
                }
                // With no matching cash record, no POSLogs row is written for this sale. If the
                // record exists but the payment method is unknown, the log is still written but
                // the cash value is not raised.
                if (currentCash != null) {
                    if (entry != null) {
                        // With a record at 150.0 and an order total of 15.0, the Cash row is saved
                        // as 165.0, and the running balance grows by the same amount.
                        currentCash.setValue(currentCash.getValue() + order2.getTotal());
                        cashValue += order2.getTotal();
                        ArrayList<ColumnValue> params = new ArrayList();
                        params.add(new ColumnValue("Value", String.valueOf(currentCash.getValue())));
                        this.database.updateById(currentCash.getIdCash(), params, "Cash", "IdCash", true);
                        // This copies the new value onto the first store unit with the same
                        // payment, so the session's figures match the Cash row.
                        Iterator it8 = paymentItems.iterator();
                        while (it8.hasNext()) {
                            CashAmount item3 = (CashAmount) it8.next();
                            if (item3.getPaymentMethodId() == currentCash.getPayment()) {
                                item3.setValue(currentCash.getValue());
                                break;
                            }
                        }
                    }
                    PosLog log = new PosLog();
                    // The log uses the generated code, and its balance is the cash total after
                    // this sale.
                    log.setCode(orderNumber);
                    log.setDate(new Date(System.currentTimeMillis()));
                    log.setEmail(PosSession.getInstance(this.context).getUserEmail());
                    log.setTotal(order2.getTotal());
                    log.setBalance(cashValue);
                    log.setPayment(order2.getPayment());
                    log.setType(PosConstants.ReportType.SALES.getCode());
                    log.setStatus(PosConstants.LogType.AUTHORIZED.getCode());
                    log.setIdEnterprise(enterprise);
                    items2.add(log);
                }
                Iterator it9 = items2.iterator();
                while (it9.hasNext()) {
                    PosLog item4 = (PosLog) it9.next();
                    ArrayList<ColumnValue> items3 = new ArrayList();
                    items3.add(new ColumnValue("Code", item4.getCode()));
                    items3.add(new ColumnValue("Date", outputFormatter.format(item4.getDate())));
                    items3.add(new ColumnValue("Email", item4.getEmail()));
                    items3.add(new ColumnValue("Total", String.valueOf(item4.getTotal())));
                    items3.add(new ColumnValue("Balance", String.valueOf(item4.getBalance())));
                    items3.add(new ColumnValue("Payment", String.valueOf(item4.getPayment())));
                    items3.add(new ColumnValue("Type", String.valueOf(item4.getType())));
                    items3.add(new ColumnValue("Status", String.valueOf(item4.getStatus())));
                    // PosOrder is written only when it is non-zero.
                    if (item4.getPosOrder() != 0) {
                        items3.add(new ColumnValue("PosOrder", String.valueOf(item4.getPosOrder())));
                    }
                    items3.add(new ColumnValue("IdEnterprise", String.valueOf(item4.getIdEnterprise())));
                    this.database.insertGetSequence(items3, "POSLogs", true);
                }
                LogFiles.logUserActivity(this.context, PosSession.getInstance(this.context).getUserEmail(), msg2, 93, order2.getId());
                // attempts only grows after a successful save.
                this.attempts++;
                // This runs last, after the order, products, cash and log rows have all been
                // written.
                sendSaleItems(order.getItems(), true);
                return true;
            }
            return false;
        } catch (Exception e2) {
            // The stack trace is only kept in the crash log; the rethrown exception carries just
            // the message.
            orderNumber = e2.getMessage();
            ViewUtils.showToast(this.context, orderNumber, 1);
            LogFiles.writeCrashLog(this.context, "Operations", orderNumber, e2.getStackTrace());
            e2.printStackTrace();
            throw new Exception(orderNumber);
        }
    }

    public void setEnabled(boolean b) {
        this.cancelled = b;
    }

    /**
     * Sets the sale's payment method from the customer, but only while the sale has no items. A
     * null customer or a tax type of 0 clears errorCode and uses the method whose name equals the
     * server's expedition value. Any other tax type is used as both errorCode and payment id.
     */
    public void applyCustomer(Organization organization) {
        if (organization == null || organization.getTaxType() == 0) {
            this.errorCode = 0;
            SaleDocument order = PosSession.getInstance(this.context).getSale();
            if (order != null && order.getPayments().size() == 0) {
                String customerPayment = PosSession.getInstance(this.context).getSettings().getPaymentDefaultCode();
                Iterator it = PosSession.getInstance(this.context).getPaymentConditions().iterator();
                while (it.hasNext()) {
                    PaymentMethod payment = (PaymentMethod) it.next();
                    // The name must match exactly and case-sensitively, and the first match wins.
                    // If nothing matches, the payment is left unchanged.
                    if (customerPayment != null && !customerPayment.isEmpty() && payment.getName().equals(customerPayment)) {
                        order.setPayment(payment.getId());
                        return;
                    }
                }
                return;
            }
            return;
        }
        SaleDocument order2 = PosSession.getInstance(this.context).getSale();
        if (order2 != null && order2.getPayments().size() == 0) {
            this.errorCode = organization.getTaxType();
            order2.setPayment(organization.getTaxType());
        }
    }

    /**
     * Enables the last queued print job or, when the queue is empty, the current print. It does
     * nothing unless a printer is available, and errors are only printed.
     */
    public void applyToLastRow() {
        try {
            if (isPrinterAvailable()) {
                if (this.printJobs.size() > 0) {
                    List<PrintConfig> list = this.printJobs;
                    list.get(list.size() - 1).setEnabled(true);
                } else if (this.currentPrint != null) {
                    this.currentPrint.setEnabled(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a current sale in the session. With an organization, every client field is copied
     * from it. Otherwise only a non-empty tax number is set, and the other client fields keep
     * their earlier values.
     */
    public void saveCustomer(Organization organization, String taxNumber) {
        SaleDocument order = PosSession.getInstance(this.context).getSale();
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
        } else if (taxNumber != null && !taxNumber.isEmpty()) {
            order.setTaxNumber(taxNumber);
        }
        // Both calls run in every case, even when nothing on the sale changed above.
        OrderOperations.getInstance(this.context).applyClient(organization, taxNumber);
        PosSession.getInstance(this.context).setSale(order);
    }

    /**
     * The customer is stored before its payment rules are applied to the sale.
     */
    public void setCustomer(Organization organization) {
        this.company = organization;
        applyCustomer(organization);
    }

    /**
     * Runs only when the session is loaded and the device config is enabled with a non-empty note.
     * It sends "506|" plus the device name to the config's key name, and the response is read but
     * not used.
     */
    public void printReceipt() {
        if (PosSession.getInstance(this.context).isLoaded()) {
            OrderExtras config = PosSession.getInstance(this.context).getDeviceConfig();
            if (config != null && config.getNote() != null && !config.getNote().isEmpty() && config.isEnabled()) {
                String path = config.getKeyName();
                int selected = config.getDepth();
                String deviceId = "";
                Iterator it = PosSession.getInstance(this.context).getBankAccounts().iterator();
                // This picks the first terminal whose id equals the config depth. If none matches,
                // the device name sent stays empty.
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    BankEntry entry = (BankEntry) it.next();
                    if (entry.getId() == selected) {
                        deviceId = entry.getCode();
                        break;
                    }
                }
                ServiceClient serviceClient = new ServiceClient(this.context, path, String.format("%s|%s", "506", deviceId), 60000);
                serviceClient.sendTcpRequest();
                serviceClient.getResponse();
                serviceClient.disconnect();
            }
        }
    }

    public void setSearchText(String s) {
        this.lastMessage = s;
    }

    /**
     * Does nothing unless the session is loaded and a PIX payment method has this id. Only the
     * first matching method is handled. Both task calls block the caller until they finish.
     */
    public void cancelPixPayment(int paymentMethodId, int pixTransactionId) throws InterruptedException, ExecutionException {
        if (PosSession.getInstance(this.context).isLoaded()) {
            for (PaymentMethod paymentMethod : PosSession.getInstance(this.context).getPaymentConditions()) {
                if (paymentMethod.getId() == paymentMethodId && paymentMethod.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                    ContentValues pixTransaction = this.database.queryFirstRow("PixTransactions", String.format("WHERE %s = %d", "IdPixTransaction", Integer.valueOf(pixTransactionId)));
                    if (pixTransaction != null) {
                        PixCharge pixCharge = (PixCharge) new PixPaymentTask(this.context, paymentMethod.getIdEnterprise(), pixTransaction.getAsInteger("IdPixTransaction").intValue(), pixTransaction.getAsString("ChargeId")).execute(new String[]{"PIXPAYMENTCHECK"}).get();
                        // A cancel request is sent only while the remote charge is still Active. A
                        // null check result or any other status leaves the local row unchanged.
                        if (pixCharge != null && pixCharge.getStatus() == PixCharge.ChargeStatus.Active.getCode()) {
                            PixCharge cancelledCharge = (PixCharge) new PixPaymentTask(this.context, paymentMethod.getIdEnterprise(), pixTransaction.getAsInteger("IdPixTransaction").intValue(), pixTransaction.getAsString("ChargeId")).execute(new String[]{"PIXPAYMENTCANCEL"}).get();
                            if (cancelledCharge != null) {
                                ArrayList<ColumnValue> columns = new ArrayList<>();
                                // The stored status is the one the cancel call returns, not a
                                // fixed value.
                                columns.add(new ColumnValue("Status", String.valueOf(cancelledCharge.getStatus())));
                                this.database.updateById(pixTransaction.getAsInteger("IdPixTransaction"), columns, "PixTransactions", "IdPixTransaction", true);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                }
            }
        }
    }



    /**
     * shareType "0" shares a PDF, "1" the XML and "2" both. Any other value shares nothing. Throws
     * when the session is not loaded or no document is found, but returns quietly when the
     * document has no XML.
     */
    public void shareDocument(String shareType) throws Exception {
        if (!PosSession.getInstance(this.context).isLoaded()) {
            ViewUtils.showTimedMessage(this.context, this.context.getString(R.string.error_partner), 0);
            throw new Exception(this.context.getString(R.string.error_partner));
        }
        SaleDocument document = loadPos(this.copies);
        if (document == null) {
            ViewUtils.showTimedMessage(this.context, this.context.getResources().getString(R.string.stNoDocumentsFound), 0);
            throw new Exception(this.context.getResources().getString(R.string.stNoDocumentsFound));
        } else if (document.getXml() != null && !document.getXml().isEmpty()) {
            String posKey = document.getPosKey();
            String code = document.getCode();
            // Environment 2 prefixes the name with "DEMO_". A document of neither type gets only
            // that prefix as its base name.
            String baseName = PosSession.getInstance(this.context).getEnvironment() == 2 ? "DEMO_" : "";
            if (document.getType() == PosConstants.ServerMode.NORMAL.getCode()) {
                baseName = baseName + String.format("NFCe%s", posKey);
            } else if (document.getType() == PosConstants.ServerMode.DEMO.getCode()) {
                baseName = baseName + String.format("CNF%s", code);
            }
            if (shareType.equals("0") || shareType.equals("2")) {
                String pdfFileName = baseName + ".pdf";
                try {
                    String directoryPath = this.context.getExternalFilesDir("/").getParent() + "/files/";
                    File directory = new File(directoryPath);
                    if (!directory.exists()) {
                        // mkdir creates only the last path level, and its result is not checked.
                        directory.mkdir();
                    }
                    File pdfFile = new File(directoryPath + pdfFileName);
                    Invoice enterprise = PosSession.getInstance(this.context).getEnterprise();
                    PrintConfig printConfig = null;
                    if (enterprise != null) {
                        if (document.getType() == PosConstants.ServerMode.NORMAL.getCode()) {
                            printConfig = new NfeManager(this.context).buildInvoice(enterprise, document, false, "0");
                        } else if (document.getType() == PosConstants.ServerMode.DEMO.getCode()) {
                            printConfig = new DemoNfeManager(this.context).buildDemoNfce(enterprise, document, false);
                        }
                    }
                    if (printConfig != null) {
                        printConfig.setMargin(384);
                        printConfig.setHeight(0);
                        printConfig.setWidth(0);
                        printConfig.setDensity(100);
                        Bitmap bitmap = new BitmapRenderer().render(printConfig);
                        new BitmapPdfWriter(bitmap, pdfFile).writePdf();
                        // The bitmap is no longer needed once the PDF is written, because the
                        // share intent points at the file.
                        bitmap.recycle();
                        Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("application/pdf");
                        // The authority must match the FileProvider declared for this package, or
                        // getUriForFile throws and the error is only logged below.
                        intent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider", pdfFile));
                        this.context.startActivity(Intent.createChooser(intent, ""));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (shareType.equals("1") || shareType.equals("2")) {
                String xmlFileName = baseName + ".xml";
                try {
                    String xmlDirectoryPath = this.context.getExternalFilesDir("/").getParent() + "/files/";
                    File xmlDirectory = new File(xmlDirectoryPath);
                    if (!xmlDirectory.exists()) {
                        xmlDirectory.mkdir();
                    }
                    File xmlFile = new File(xmlDirectoryPath + xmlFileName);
                    FileWriter fileWriter = new FileWriter(xmlFile);
                    fileWriter.write(ByteUtils.decodeBase64(document.getXml()));
                    fileWriter.close();
                    Intent xmlIntent = new Intent("android.intent.action.SEND");
                    xmlIntent.setType("text/xml");
                    xmlIntent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".provider", xmlFile));
                    this.context.startActivity(Intent.createChooser(xmlIntent, ""));
                } catch (Exception xmlException) {
                    xmlException.printStackTrace();
                }
            }
        }
    }
}
