/*
 * Static entry points that drive a PaymentController for refunds, payments, admin and install
 * operations and pinpad configuration, and return each outcome as a string. The refund, payment,
 * admin, install and configure flows share one sequence: create and initialize a controller, start
 * an operation, forward PWInfoField values with forwardEvent, call stopTransaction, poll isActive
 * for up to 60 seconds, then read getRequest. The refund and payment flows also settle aborted or
 * pending states with confirm before reading the request. Results are "OK", an empty string,
 * "ERROR<code>|<text>", the operator text, or pipe-separated approval fields. Methods that take a
 * bank argument parse it with Integer.parseInt, so a non-numeric value throws
 * NumberFormatException, and any code other than the PAYGO acquirer code returns without creating
 * a controller.
 */
package pinpad;

import android.content.Context;
import android.graphics.Bitmap;

import app.payment.OperationRequest;
import app.payment.PWInfoField;
import app.payment.PaymentController;
import app.payment.PinpadConfigurer;
import app.pinpad.callbacks.ConfigCommand;
import app.pinpad.callbacks.OperationCode;
import app.printing.BitmapFiles;
import app.printing.BitmapRenderer;
import app.printing.DocumentType;
import app.printing.PrintConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.sync.AppUtils;
import app.sync.DialogHelper;
import app.sync.LogFiles;
import app.sync.PosConstants;
import app.sync.PosSession;

public class PinpadCommands {

    public static void init() {
    }

    /**
     * Only for the PAYGO acquirer code, this initializes a new controller and shows the message on
     * the pinpad display; any other bank does nothing.
     */
    public static void abortTransaction(Context context, String bank, String message) {
        if (Integer.parseInt(bank) == PosConstants.AcquirerType.PAYGO.getCode()) {
            PaymentController controller = new PaymentController(context);
            controller.initialize();
            controller.showOnDisplay(message);
        }
    }

    public static String cancelTransaction(Context context, String bank, String nsu) {
        return "";
    }

    /**
     * The originalNsu argument is sent as a local reference when authSystem is "DEMO" and as an
     * original NSU otherwise. This method returns "OK" on request code 0, "ERROR<code>|<text>" on
     * any other code, and "" when the bank does not match or getRequest is null.
     */
    public static String refundTransaction(Context context, String bank, String cardType, String amount, String originalNsu, String originalDate, String authSystem) {
        if (Integer.parseInt(bank) == PosConstants.AcquirerType.PAYGO.getCode()) {
            PaymentController controller = new PaymentController(context);
            controller.initialize();

            // The comma is turned into a dot so Double.parseDouble accepts "12,5". Then both
            // separators are stripped from the two-decimal text, so a formatted "12.50" becomes
            // "1250".
            String formattedAmount = AppUtils.formatDecimal(Double.parseDouble(amount.replace(",", ".")), 2).replace(",", "").replace(".", "");

            // Clears any previous operation before the refund fields are forwarded.
            controller.resetOperation();
            controller.forwardEvent(PWInfoField.PWINFO_AUTHSYST.getCode(), authSystem);
            controller.forwardEvent(PWInfoField.PWINFO_AUTHMNGTUSER.getCode(), "1111");

            // The DEMO branch sends the reference and the total amount. Every branch then sends
            // the original date, the original amount, the card type and the confirmation text.
            if (authSystem.equals("DEMO")) {
                controller.forwardEvent(PWInfoField.PWINFO_TRNORIGLOCREF.getCode(), originalNsu);
                controller.forwardEvent(PWInfoField.PWINFO_TOTAMNT.getCode(), formattedAmount);
            } else {
                controller.forwardEvent(PWInfoField.PWINFO_TRNORIGNSU.getCode(), originalNsu);
            }

            controller.forwardEvent(PWInfoField.PWINFO_TRNORIGDATE.getCode(), originalDate);
            controller.forwardEvent(PWInfoField.PWINFO_TRNORIGAMNT.getCode(), formattedAmount);
            // The card type is prefixed with a zero, so "1" is sent as "01".
            controller.forwardEvent(PWInfoField.PWINFO_CARDTYPE.getCode(), String.format("0%s", cardType));
            controller.forwardEvent(PWInfoField.PWINFO_CONFIRM.getCode(), "CONFIRMA");

            controller.stopTransaction();

            // Wait up to 60 seconds for the operation to finish
            long waitFor = System.currentTimeMillis() + 60000;
            // The loop exits as soon as isActive returns true or 60 seconds pass. It polls without
            // sleeping, so the calling thread is blocked for up to the full minute.
            boolean done = controller.isActive();

            while(!done && System.currentTimeMillis() < waitFor) {
                done = controller.isActive();
            }

            // The aborted and pending checks are independent, so when both states hold, both
            // confirmations are sent, in this order.
            if (controller.isAborted()) {
                LogFiles.logService(context, "Transaction requires confirmation.");

                controller.loadResults();

                controller.confirm(ConfigCommand.PWCNF_CNF_MANU_AUT.getCode());
            }

            if (controller.isPending()) {
                LogFiles.logService(context, "Pending transaction requires confirmation.");

                controller.loadPendingResults();

                controller.confirm(ConfigCommand.PWCNF_REV_OTHER_AUT.getCode());
            }

            // A null request falls through to the final return of "".
            OperationRequest request = controller.getRequest();

            if(request != null) {
                if(request.getCode() == 0) {
                    LogFiles.logService(context, String.format("Transaction canceled. ReqNum: %s", controller.getMessage()));

                    return "OK";
                }

                LogFiles.logService(context, String.format("Transaction error. %s ReqNum: %s", controller.getMessage(), request.getCode()));

                // For example, request code 5 with text "X" gives "ERROR5|X".
                return String.format("ERROR%s|%s", request.getCode(), request.getText());
            }
        }

        return "";
    }

    public static String cancelPendingStub(Context context, String method) {
        return "";
    }

    /**
     * Logs and returns "OK" whatever the method value; abortPinpad is called only for the PAYGO
     * acquirer code, on a controller that is never initialized.
     */
    public static String cancelPendingPaygo(Context context, String method) {
        LogFiles.logService(context, "Pending transaction cancelled by the user...");

        if (Integer.parseInt(method) == PosConstants.AcquirerType.PAYGO.getCode()) {
            PaymentController controller = new PaymentController(context);
            controller.abortPinpad();
        }

        return "OK";
    }

    /**
     * Has no bank check. Sends the admin operation with option "0", waits like the other flows and
     * returns "OK", "ERROR<code>|<text>", or "" when getRequest is null.
     */
    public static String runAdminOperation(Context context) {
        PaymentController controller = new PaymentController(context);
        controller.initialize();

        controller.sendCommand(OperationCode.PWOPER_ADMIN.getCode());
        controller.forwardEvent(PWInfoField.PWINFO_ADMIN_OPERATION.getCode(), "0");

        controller.stopTransaction();

        // Wait up to 60 seconds for the operation to finish
        long waitFor = System.currentTimeMillis() + 60000;
        boolean done = controller.isActive();

        while(!done && System.currentTimeMillis() < waitFor) {
            done = controller.isActive();
        }

        OperationRequest request = controller.getRequest();
        String result = "";

        if(request != null) {
            if(request.getCode() == 0) {
                result = "OK";

                LogFiles.logService(context, String.format("Transaction approved. ReqNum: %s", controller.getMessage()));
            } else {
                result = String.format("ERROR%s|%s", request.getCode(), request.getText());

                LogFiles.logService(context, String.format("Transaction error. %s ReqNum: %s", controller.getMessage(), request.getCode()));
            }
        }

        return result;
    }

    /**
     * Has an empty body, so calling it has no effect.
     */
    public static void prepareAdmin(Context context, String data) {

    }

    /**
     * Runs the install operation with the given merchant document, POS id and address. On code 0
     * it returns the controller's operator text instead of "OK".
     */
    public static String installTerminal(Context context, String cnpj, String posId, String address, String option) {
        PaymentController controller = new PaymentController(context);
        controller.initialize();

        controller.sendCommand(OperationCode.PWOPER_INSTALL.getCode());
        controller.forwardEvent(PWInfoField.PWINFO_AUTHTECHUSER.getCode(), "314159");
        controller.forwardEvent(PWInfoField.PWINFO_MERCHCNPJCPF.getCode(), cnpj);
        controller.forwardEvent(PWInfoField.PWINFO_POSID.getCode(), posId);
        controller.forwardEvent(PWInfoField.PWINFO_DESTTCPIP.getCode(), address);

        controller.stopTransaction();

        // Wait up to 60 seconds for the operation to finish
        long waitFor = System.currentTimeMillis() + 60000;
        boolean done = controller.isActive();

        while(!done && System.currentTimeMillis() < waitFor) {
            done = controller.isActive();
        }

        OperationRequest request = controller.getRequest();
        String result = "";

        if(request != null) {
            if(request.getCode() == 0) {
                LogFiles.logService(context, String.format("Transaction approved. ReqNum: %s", controller.getMessage()));

                result = controller.getOperator();
            } else {
                LogFiles.logService(context, String.format("Transaction error. %s ReqNum: %s", controller.getMessage(), request.getCode()));

                result = String.format("ERROR%s|%s", request.getCode(), request.getText());
            }
        }

        // The option text is shown on the display after every outcome, including a null request.
        controller.showOnDisplay(option);

        return result;
    }

    /**
     * On approval, returns ten pipe-separated listener fields. On a non-zero code it returns
     * "ERROR<code>|<text>". When the bank does not match, the request is null, or the listener is
     * null, it returns "". Receipt images are written before the code is checked.
     */
    public static String runPaymentWithReceipt(Context context, String bank, String cardType, String amount, String installments, String show) {
        LogFiles.logService(context, "Transaction started...");

        if (Integer.parseInt(bank) == PosConstants.AcquirerType.PAYGO.getCode()) {
            PaymentController controller = new PaymentController(context);
            controller.initialize();

            double parsedAmount = Double.parseDouble(amount.replace(",", "."));
            // The two-decimal amount with separators removed replaces the caller's text, for
            // example "10,00" to "1000".
            amount = AppUtils.formatDecimal(parsedAmount, 2).replace(",", "").replace(".", "");

            controller.startOperation(amount, "986", "2");
            controller.forwardEvent(PWInfoField.PWINFO_AUTHSYST.getCode(), installments);
            controller.forwardEvent(PWInfoField.PWINFO_CARDTYPE.getCode(), String.format("0%s", cardType));
            controller.forwardEvent(PWInfoField.PWINFO_FINTYPE.getCode(), "01");

            controller.stopTransaction();

            // Wait up to 60 seconds for the operation to finish
            long waitFor = System.currentTimeMillis() + 60000;
            boolean done = controller.isActive();

            while(!done && System.currentTimeMillis() < waitFor) {
                done = controller.isActive();
            }

            LogFiles.logService(context, "Transaction ended...");

            if (controller.isAborted()) {
                LogFiles.logService(context, "Transaction requires confirmation.");

                controller.loadResults();

                controller.confirm(ConfigCommand.PWCNF_CNF_MANU_AUT.getCode());
            }

            if (controller.isPending()) {
                LogFiles.logService(context, "Pending transaction requires confirmation.");

                controller.loadPendingResults();

                controller.confirm(ConfigCommand.PWCNF_REV_OTHER_AUT.getCode());
            }

            OperationRequest request = controller.getRequest();
            String result = "";

            // Receipts are saved only when the request has a callback, and whether the transaction
            // succeeded or failed.
            if(request != null) {
                if (request.getCallback() != null) {
                    // The pattern gives a 17-digit timestamp that makes each receipt file name
                    // distinct, down to the millisecond.
                    SimpleDateFormat fmt = new SimpleDateFormat("ddMMyyyyHHmmssSSS");
                    int margin = PosSession.getInstance(context).getSettings().getPosPrinterPrinterWidth();
                    int height = PosSession.getInstance(context).getSettings().getPosPrinterPrinterLeft();
                    int width = PosSession.getInstance(context).getSettings().getPosPrinterPrinterRight();
                    int density = PosSession.getInstance(context).getSettings().getPosPrinterFontSize();

                    // Zero from the settings means unset for margin and density, so they fall back
                    // to 384 and 100; height and width are used exactly as stored, even when zero.
                    if (margin == 0)
                        margin = 384;

                    if (density == 0)
                        density = 100;

                    // Customer copy of the receipt
                    if (request.getCallback().getCustomerReceipt() != null && !request.getCallback().getCustomerReceipt().isEmpty()) {
                        // Each receipt line ends with a newline. trim then drops the last newline
                        // and any surrounding whitespace before rendering.
                        StringBuilder pText = new StringBuilder();

                        for (String data : request.getCallback().getCustomerReceipt()) {
                            pText.append(data);
                            pText.append("\n");
                        }

                        PrintConfig config = new PrintConfig();
                        config.setMargin(margin);
                        config.setHeight(height);
                        config.setWidth(width);
                        config.setDensity(density);
                        config.setSource(DocumentType.Custom);
                        config.setText(pText.toString().trim());

                        BitmapRenderer renderer = new BitmapRenderer();
                        Bitmap image = renderer.render(config);

                        // The customer copy is saved as TRANSACTION-CLI plus the timestamp, and
                        // the merchant copy as TRANSACTION-EST plus the timestamp, both under the
                        // /printer/ folder.
                        BitmapFiles.saveBitmap(context, image, String.format("TRANSACTION-CLI%s.png", fmt.format(new Date(System.currentTimeMillis()))), "/printer/");

                        // The bitmap is recycled once it is saved, to free its pixel memory; it
                        // must not be used after this.
                        image.recycle();
                    }

                    // Merchant copy of the receipt
                    if (request.getCallback().getMerchantReceipt() != null && !request.getCallback().getMerchantReceipt().isEmpty()) {
                        StringBuilder pText = new StringBuilder();

                        for (String data : request.getCallback().getMerchantReceipt()) {
                            pText.append(data);
                            pText.append("\n");
                        }

                        PrintConfig config = new PrintConfig();
                        config.setMargin(margin);
                        config.setHeight(height);
                        config.setWidth(width);
                        config.setDensity(density);
                        config.setSource(DocumentType.Custom);
                        config.setText(pText.toString().trim());

                        BitmapRenderer renderer = new BitmapRenderer();
                        Bitmap image = renderer.render(config);

                        BitmapFiles.saveBitmap(context, image, String.format("TRANSACTION-EST%s.png", fmt.format(new Date(System.currentTimeMillis()))), "/printer/");

                        image.recycle();
                    }
                }

                // With code 0 and a null listener, result stays "" even though the request
                // succeeded.
                if(request.getCode() != 0) {
                    LogFiles.logService(context, String.format("Transaction error. %s ReqNum: %s", controller.getMessage(), request.getCode()));

                    result = String.format("ERROR%s|%s", request.getCode(), request.getText());
                } else {
                    if (controller.getListener() != null) {
                        // The field order is transaction id, authorization code, NSU, host NSU,
                        // card brand, card number, acquirer, amount, date-time and installments,
                        // so parsers of this string depend on that order.
                        result = String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s",
                                controller.getListener().getTransactionId(),
                                controller.getListener().getAuthorizationCode(),
                                controller.getListener().getNsu(),
                                controller.getListener().getHostNsu(),
                                controller.getListener().getCardBrand(),
                                controller.getListener().getCardNumber(),
                                controller.getListener().getAcquirer(),
                                controller.getListener().getAmount(),
                                controller.getListener().getDateTime(),
                                controller.getListener().getInstallments());

                        LogFiles.logService(context, String.format("Transaction approved. ReqNum: %s", controller.getMessage()));
                        LogFiles.logService(context, String.format("Transaction success! Receipt: %s", result));
                    }
                }
            }

            return result;
        }

        return "";
    }

    /**
     * Returns "" at once when the MAC or the model is null or empty. Both are checked before the
     * model is parsed, so an empty model never reaches Integer.parseInt.
     */
    public static String configureBankPinpad(Context context, String bank, String pinpadMac, String model, String merchantName, String merchantCnpj, String customMessage1, String customMessage2, String paygoPort, String operationOnly, String displayMessage) {

        if (pinpadMac == null || pinpadMac.isEmpty())
            return "";

        if (model == null || model.isEmpty())
            return "";

        // The model is a connection-type code that is compared with the USB, BLUETOOTH and LOCAL
        // codes below; a code that matches none of them configures nothing but still continues.
        int paygoDevice = Integer.parseInt(model);

        if (Integer.parseInt(bank) == PosConstants.AcquirerType.PAYGO.getCode()) {
            LogFiles.logService(context, "Bank: PAYGO");

            PinpadConfigurer configurer = new PinpadConfigurer(context);

            boolean startUsbOperation = false;

            // USB and LOCAL pass fixed option strings to configureDevice. Bluetooth passes the MAC
            // and port, and shows the port in a dialog.
            if (paygoDevice == PosConstants.ConnectionType.USB.getCode()) {
                configurer.configureDevice("2");

                LogFiles.logService(context, "USB pinpad configured.");

                startUsbOperation = true;
            } else if (paygoDevice == PosConstants.ConnectionType.BLUETOOTH.getCode()) {
                configurer.configureDeviceDetailed(pinpadMac, paygoPort);

                DialogHelper.showMessage("PinPadLocation", paygoPort, 0);

                LogFiles.logService(context, "Bluetooth pinpad configured.");
            } else if (paygoDevice == PosConstants.ConnectionType.LOCAL.getCode()) {
                configurer.configureDevice("3");
            }

            PaymentController controller = new PaymentController(context);

            // When operationOnly is "1", this only writes to the display and returns "OK", even
            // for USB. operationOnly must not be null.
            if (operationOnly.equals("1")) {
                controller.showOnDisplay(displayMessage);

                return "OK";
            }

            // A USB pinpad returns "INSTALL" without running the install operation that follows.
            if (startUsbOperation) {
                LogFiles.logService(context, "Must install USB pin pad...");
                return "INSTALL";
            }

            // The install sends merchantCnpj as the merchant document, customMessage1 as the POS
            // id and customMessage2 as the destination address.
            controller.initialize();
            controller.sendCommand(OperationCode.PWOPER_INSTALL.getCode());
            controller.forwardEvent(PWInfoField.PWINFO_AUTHTECHUSER.getCode(), "314159");
            controller.forwardEvent(PWInfoField.PWINFO_MERCHCNPJCPF.getCode(), merchantCnpj);
            controller.forwardEvent(PWInfoField.PWINFO_POSID.getCode(), customMessage1);
            controller.forwardEvent(PWInfoField.PWINFO_DESTTCPIP.getCode(), customMessage2);

            controller.stopTransaction();

            // Wait up to 60 seconds for the operation to finish
            long waitFor = System.currentTimeMillis() + 60000;
            boolean done = controller.isActive();

            while(!done && System.currentTimeMillis() < waitFor) {
                done = controller.isActive();
            }

            OperationRequest request = controller.getRequest();
            String result = "";

            if(request != null) {
                if(request.getCode() == 0) {
                    LogFiles.logService(context, String.format("Transaction approved. ReqNum: %s", controller.getMessage()));

                    result = controller.getOperator();
                } else {
                    LogFiles.logService(context, String.format("Transaction error. %s ReqNum: %s", controller.getMessage(), request.getCode()));

                    result = String.format("ERROR%s|%s", request.getCode(), request.getText());
                }
            }

            // Returns the operator text on code 0, "ERROR<code>|<text>" on failure, or "" when
            // getRequest is null.
            return result;
        }

        return "";
    }
}
