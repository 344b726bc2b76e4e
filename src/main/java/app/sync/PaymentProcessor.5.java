package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import br.com.torvelio.pdvdroid.R;
import app.sync.EventKind;
import app.sync.EventType;
import app.printing.PrintConfig;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Handles card cancellations and Pix QR code requests through a pin pad service reached over TCP,
 * and holds the sale, payment and print state used around them.
 */
public class PaymentProcessor {
    Context context;

    private DatabaseHelper database;
    private Organization company;

    private static PaymentProcessor instance;

    private int errorCode, itemCount, selectedIndex = 0, attempts;

    private String lastMessage, errorMessage, justification = "";

    private double amountPaid = 0, change = 0, amountChanged = 0;

    boolean busy;

    private boolean enabled = true, cancelled;

    private ArrayList<OrderEntry> items = new ArrayList<>();

    private boolean printEnabled = true;

    private PrintConfig currentPrint = null;

    private List<PrintConfig> printJobs = null;

    private Date startTime = new Date(System.currentTimeMillis());

    private SaleDocument currentSale;

    private ArrayList<SaleItem> cashMovements;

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
                            for (BankEntry terminal : PosSession.getInstance(context).getTerminals3()) {
                                if (terminal.getOrderIndex() == command) {
                                    acquirerCode = terminal.getAcquirerCode();
                                    xmlKey = XmlValueReader.selectValue(context, "XML/TEFPAYGOAUTH", terminal.getXmlKey());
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
                            int codeNumber = PosSession.getInstance(context).getScaleMode();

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
                                                // here returns without updating the row or finishing
                                                // the TEF operation.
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
                                                    } else {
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
                                for (BankEntry terminal : PosSession.getInstance(context).getTerminals3()) {
                                    if (terminal.getOrderIndex() == depth) {
                                        stoneCode = XmlValueReader.selectValue(context, "XML/TEFSTONECODE", terminal.getXmlKey());
                                        acquirerCode = terminal.getAcquirerCode();
                                        pagBankCode = XmlValueReader.selectValue(context, "XML/TEFPAGBANKCODE", terminal.getXmlKey());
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
                                for (PaymentMethod method : PosSession.getInstance(context).getBranches()) {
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
            // A stage of -1 keeps the current screen mode and sale type.
            if (stage != -1) {
                PosSession.getInstance(context).setScreenMode(stage);
                sale.setType(stage);
            }

            // The single-payment path charges this sum over getPayments, not the values of the
            // sale items.
            double total = 0;
            for (SaleItem item : sale.getPayments()) {
                total += item.getTotalPrice();
            }

            ArrayList<PixPayment> pixPayments = new ArrayList<>();
            ArrayList<PaymentMethod> methods = PosSession.getInstance(context).getBranches();
            // With zero or one item, the sale's own payment method is charged for the whole total.
            if (sale.getItems().size() <= 1) {
                for (PaymentMethod method : methods) {
                    if (sale.getPayment() == method.getId()) {
                        if (method.getMethodCode() == PosConstants.PaymentMethod.PX.getCode()) {
                            // When hasTefCodes is true, the QR code comes from the pin pad.
                            // Otherwise createPixPayment builds it.
                            if (hasTefCodes()) {
                                PosScreenOperations.getInstance(context).showPayment(EventType.PAYMENT, EventKind.LOADER.getCode(), total, method.getDescription(), total, total);
                                PixTransaction pix = requestPixQrCode(sale.getCode(), sale.getPayment(), total);
                                if (pix != null) {
                                    PosScreenOperations.getInstance(context).showScreenWithImage(EventType.PAYMENT, EventKind.QRCODE.getCode(), total, method.getDescription(), pix.getQrCode());
                                    enabled = true;
                                    transactions.add(pix);
                                } else {
                                    ViewUtils.showToast(context, context.getResources().getString(R.string.PixTransactionError), 0);
                                    enabled = false;
                                    errorMessage = context.getResources().getString(R.string.PixTransactionError);
                                    throw new Exception(context.getResources().getString(R.string.PixTransactionError));
                                }
                            } else {
                                PosScreenOperations.getInstance(context).showPayment(EventType.PAYMENT, EventKind.LOADER.getCode(), total, method.getDescription(), total, total);
                                PixTransaction pix = createPixPayment(sale.getPayment(), sale.getType(), total, sale.getCode(), pixPayments);
                                if (pix != null) {
                                    PosScreenOperations.getInstance(context).showScreenWithImage(EventType.PAYMENT, EventKind.QRCODE.getCode(), total, method.getDescription(), pix.getQrCode());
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
                ArrayList<OrderPayment2> payments = new ArrayList<>();
                // First-seen order is kept. PX 10, CC 20, PX 5 becomes PX 15, CC 20, so each
                // method is charged once.
                for (OrderPayment2 item : sale.getItems()) {
                    boolean hasItem = false;
                    int i = 0;
                    while (i < payments.size() && !hasItem) {
                        OrderPayment2 payment = payments.get(i);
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
                    OrderPayment2 payment = payments.get(i);
                    for (PaymentMethod method : methods) {
                        if (payment.getPayment() == method.getId()) {
                            if (method.getMethodCode() == PosConstants.PaymentMethod.PX.getCode()) {
                                // The same TEF or local choice is made per merged payment, with
                                // that payment's summed value.
                                if (hasTefCodes()) {
                                    PosScreenOperations.getInstance(context).showPayment(EventType.PAYMENT, EventKind.LOADER.getCode(), payment.getValue(), method.getDescription(), payment.getValue(), payment.getValue());
                                    PixTransaction pix = requestPixQrCode(sale.getCode(), payment.getPayment(), payment.getValue());
                                    if (pix != null) {
                                        PosScreenOperations.getInstance(context).showScreenWithImage(EventType.PAYMENT, EventKind.QRCODE.getCode(), payment.getValue(), method.getDescription(), pix.getQrCode());
                                        enabled = true;
                                        transactions.add(pix);
                                    } else {
                                        ViewUtils.showToast(context, context.getResources().getString(R.string.PixTransactionError), 0);
                                        enabled = false;
                                        errorMessage = context.getResources().getString(R.string.PixTransactionError);
                                        throw new Exception(context.getResources().getString(R.string.PixTransactionError));
                                    }
                                } else {
                                    PosScreenOperations.getInstance(context).showPayment(EventType.PAYMENT, EventKind.LOADER.getCode(), payment.getValue(), method.getDescription(), payment.getValue(), payment.getValue());
                                    PixTransaction pix = createPixPayment(payment.getPayment(), sale.getType(), payment.getValue(), sale.getCode(), pixPayments);
                                    if (pix != null) {
                                        PosScreenOperations.getInstance(context).showScreenWithImage(EventType.PAYMENT, EventKind.QRCODE.getCode(), payment.getValue(), method.getDescription(), pix.getQrCode());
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
}
