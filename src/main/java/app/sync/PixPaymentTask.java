/*
 * Runs one Pix operation off the main thread and returns the resulting PixCharge, or null when
 * nothing usable came back. The operation name passed to execute picks create, check or cancel.
 * Create uses the fields from the five-argument constructor; check and cancel use the transaction
 * id and txid from the four-argument one. Each operation takes the enterprise's first bank
 * account, reads the client id, secret and Pix key from its notes, builds a PixApiClient with the
 * account's certificate, and turns the response map into a PixCharge. Errors inside an operation
 * are logged, shown as a toast and rethrown; doInBackground then logs them again and returns null.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;

import app.pix.PixApiClient;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PixPaymentTask extends AsyncTask<String, Void, PixCharge> {

    private Context context;
    private int enterpriseId;
    private double amount;
    private String description;
    /**
     * Lifetime of the charge in seconds; it is sent to the server and also added to the current
     * time to get the due date.
     */
    private int expirationSeconds;
    /**
     * Set only by the four-argument constructor; with the five-argument one it stays 0, and txid
     * stays null.
     */
    private int transactionId;
    private String txid;

    /**
     * Used for creating a charge. transactionId and txid stay 0 and null, so a check or cancel run
     * from this task sends a null txid.
     */
    public PixPaymentTask(Context context, int enterpriseId, double amount, String description, int expirationSeconds) {
        this.context = context;
        this.enterpriseId = enterpriseId;
        this.amount = amount;
        this.description = description;
        this.expirationSeconds = expirationSeconds;
    }

    /**
     * Only the first argument is read. An unknown name leaves type at -1, matches no case and
     * gives null. A null name or an empty argument list throws inside the try, which also gives
     * null after a crash log entry.
     */
    @Override
    protected PixCharge doInBackground(String... transactionType) {
        try {
            // Unknown operations do nothing
            int type = -1;
            // String switch matching is exact and case-sensitive, so "pixpayment" counts as
            // unknown.
            switch (transactionType[0]) {
                case "PIXPAYMENT":
                    type = 0;
                    break;
                case "PIXPAYMENTCHECK":
                    type = 1;
                    break;
                case "PIXPAYMENTCANCEL":
                    type = 2;
                    break;
            }

            switch (type) {
                case 0:
                    return createCharge(context, enterpriseId, amount, description, expirationSeconds);
                case 1:
                    return checkCharge(context, enterpriseId, transactionId, txid);
                case 2:
                    return cancelCharge(context, enterpriseId, transactionId, txid);
            }
        } catch (Exception ex) {
            LogFiles.writeCrashLog(context, "ExternalPaymentTask", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Only the first bank account with a matching enterprise id is examined; the break after it
     * means a second account for the same enterprise is never tried. A missing client id, secret
     * or key returns null without an error, while a missing or empty certificate throws.
     */
    private PixCharge createCharge(Context context, int enterpriseId, double amount, String description, int expiration) throws Exception {
        LogFiles.writeLog(context, "ExternalPaymentTask",
                String.format("Pix payment requested. Description: %s Platform: %s.", description, "Gerencianet"));
        for (BankEntry bankEntry : PosSession.getInstance(context).getBankAccounts()) {
            if (bankEntry.getIdEnterprise() == enterpriseId) {
                String pixClientId = XmlValueReader.selectValueIgnoringTag(context, "XML/PIXCLIENTID", bankEntry.getNotes(), "PIXCLIENTID");
                String pixSecret = XmlValueReader.selectValueIgnoringTag(context, "XML/PIXSECRET", bankEntry.getNotes(), "PIXSECRET");
                String pixKey = XmlValueReader.selectValueIgnoringTag(context, "XML/PIXKEY", bankEntry.getNotes(), "PIXKEY");

                // All three values read from the account notes must be non-null and non-empty, or
                // the request is skipped.
                if (pixClientId != null && !pixClientId.isEmpty() &&
                    pixSecret != null && !pixSecret.isEmpty() &&
                    pixKey != null && !pixKey.isEmpty()){
                    if (bankEntry.getCertificate() != null && bankEntry.getCertificate().length > 0) {
                        try {
                            Map<String, Object> options = new HashMap<>();
                            options.put("client_id", pixClientId);
                            options.put("client_secret", pixSecret);
                            options.put("sandbox", false);
                            options.put("pix_cert", "");

                            Map<String, Object> calendario = new HashMap<>();
                            calendario.put("expiracao", expiration);

                            Map<String, Object> valor = new HashMap<>();
                            // The amount is formatted with two decimals and any comma is turned
                            // into a dot, so a value formatted as "12,50" is sent as "12.50".
                            valor.put("original", AppUtils.formatDecimal(amount, 2).replace(",", "."));

                            Map<String, Object> body = new HashMap<>();
                            body.put("calendario", calendario);
                            body.put("valor", valor);
                            body.put("solicitacaoPagador", description);
                            body.put("chave", pixKey);

                            // Left empty because creation sends no txid; the server's reply
                            // supplies it.
                            Map<String, String> params = new HashMap<>();

                            PixApiClient pixApiClient = new PixApiClient(options, bankEntry.getCertificate());
                            Map<String, Object> responseObj = pixApiClient.request("pixCreateImmediateCharge", params, body);

                            if (responseObj != null) {
                                PixCharge pixCharge = new PixCharge();
                                pixCharge.setTxid((String) responseObj.get("txid"));

                                // Creation and due times come from the device clock when the
                                // response arrives, not from the response. With expiration 3600
                                // the due time is one hour after creation.
                                Date currentDate = new Date(System.currentTimeMillis());
                                pixCharge.setCreationDate(currentDate);

                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(currentDate);
                                calendar.add(Calendar.SECOND, expiration);
                                Date expirationDate = calendar.getTime();
                                pixCharge.setDueDate(expirationDate);

                                pixCharge.setDescription(description);
                                pixCharge.setValue(amount);
                                pixCharge.setLocation((String) responseObj.get("location"));

                                // Only three statuses are mapped. Any other or missing status
                                // leaves status at 0, which reads as Active.
                                String status = (String) responseObj.get("status");
                                if (status != null && !status.isEmpty()) {
                                    switch (status.toLowerCase()) {
                                        case "ativa":
                                            pixCharge.setStatus(PixCharge.ChargeStatus.Active.getCode());
                                            break;
                                        case "removida_pelo_usuario_recebedor":
                                            pixCharge.setStatus(PixCharge.ChargeStatus.Cancelled.getCode());
                                            break;
                                        case "concluida":
                                            pixCharge.setStatus(PixCharge.ChargeStatus.Concluded.getCode());
                                            break;
                                    }
                                }

                                // The QR image and the BR code are fetched by the location
                                // returned above, with the enterprise's trimmed name and city.
                                String name = PosSession.getInstance(this.context).getEnterprise().getAccessKey().trim();
                                String city = PosSession.getInstance(this.context).getEnterprise().getRecipientName().trim();

                                // These two fetches run after the charge already exists on the
                                // server. If either throws, the catch below reports a payment
                                // error and no charge is returned.
                                pixCharge.setQrCode(PixCodeFetcher.fetchQrCodeImage(name, city, pixCharge.getLocation()));
                                pixCharge.setBrCode(PixCodeFetcher.fetchPixCode(name, city, pixCharge.getLocation()));

                                pixCharge.setPixKey(pixKey);

                                return pixCharge;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LogFiles.writeCrashLog(context, "ExternalPaymentTask", ex.getMessage(), ex.getStackTrace());
                            String errorMessage = String.format("%s (%s)", context.getResources().getString(R.string.PixPaymentError), ex.getMessage());
                            ViewUtils.showToast(this.context, errorMessage, Toast.LENGTH_SHORT);
                            throw new Exception(errorMessage);
                        }
                    } else {
                        // Thrown outside the inner try, so this message gets no payment-error
                        // prefix and no toast is shown here.
                        throw new Exception(context.getResources().getString(R.string.PixCertificateError));
                    }
                }
                // Reached when credentials are missing or the response was null; the method then
                // returns null.
                break;
            }
        }
        return null;
    }

    /**
     * Asks the server to mark the charge identified by txid as removed by the receiver. A null
     * response or any other returned status returns null, as do the missing-credential cases, so
     * null does not tell the caller which one happened.
     */
    private PixCharge cancelCharge(Context context, int enterpriseId, int transactionId, String txid) throws Exception {
        LogFiles.writeLog(context, "ExternalPaymentTask",
                String.format("Pix payment cancellation requested. Transaction ID: %d Platform: %s.", transactionId, "Gerencianet"));
        for (BankEntry bankEntry : PosSession.getInstance(context).getBankAccounts()) {
            if (bankEntry.getIdEnterprise() == enterpriseId) {
                String pixClientId = XmlValueReader.selectValueIgnoringTag(context, "XML/PIXCLIENTID", bankEntry.getNotes(), "PIXCLIENTID");
                String pixSecret = XmlValueReader.selectValueIgnoringTag(context, "XML/PIXSECRET", bankEntry.getNotes(), "PIXSECRET");
                String pixKey = XmlValueReader.selectValueIgnoringTag(context, "XML/PIXKEY", bankEntry.getNotes(), "PIXKEY");

                if (pixClientId != null && !pixClientId.isEmpty() &&
                        pixSecret != null && !pixSecret.isEmpty() &&
                        pixKey != null && !pixKey.isEmpty()){
                    if (bankEntry.getCertificate() != null && bankEntry.getCertificate().length > 0) {
                        try {
                            Map<String, Object> options = new HashMap<>();
                            options.put("client_id", pixClientId);
                            options.put("client_secret", pixSecret);
                            options.put("sandbox", false);
                            options.put("pix_cert", "");

                            Map<String, String> params = new HashMap<>();
                            // The txid travels in the request parameters; the body carries only
                            // the new status.
                            params.put("txid", txid);

                            Map<String, Object> body = new HashMap<>();
                            body.put("status", "REMOVIDA_PELO_USUARIO_RECEBEDOR");

                            PixApiClient pixApiClient = new PixApiClient(options, bankEntry.getCertificate());
                            Map<String, Object> responseObj = pixApiClient.request("pixUpdateCharge", params, body);

                            if (responseObj != null) {
                                PixCharge pixCharge = new PixCharge();
                                pixCharge.setTxid((String) responseObj.get("txid"));

                                // Only a confirmed removal counts as a cancellation
                                String status = (String) responseObj.get("status");
                                if (status != null && !status.isEmpty()) {
                                    switch (status.toLowerCase()) {
                                        case "removida_pelo_usuario_recebedor":
                                            pixCharge.setStatus(PixCharge.ChargeStatus.Cancelled.getCode());

                                            return pixCharge;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LogFiles.writeCrashLog(context, "ExternalPaymentTask", ex.getMessage(), ex.getStackTrace());
                            String errorMessage = String.format("%s (%s)", context.getResources().getString(R.string.PixPaymentError), ex.getMessage());
                            ViewUtils.showToast(this.context, errorMessage, Toast.LENGTH_SHORT);
                            throw new Exception(errorMessage);
                        }
                    } else {
                        throw new Exception(context.getResources().getString(R.string.PixCertificateError));
                    }
                }
                break;
            }
        }
        return null;
    }

    /**
     * Reads the charge by txid and returns a PixCharge only when the lowercased status is
     * "concluida". An active charge, or any other status, returns null, so a caller polling for
     * payment sees null until the charge is paid.
     */
    private PixCharge checkCharge(Context context, int enterpriseId, int transactionId, String txid) throws Exception {
        LogFiles.writeLog(context, "ExternalPaymentTask",
                String.format("Pix payment check requested. Transaction ID: %d Platform: %s.", transactionId, "Gerencianet"));
        for (BankEntry bankEntry : PosSession.getInstance(context).getBankAccounts()) {
            if (bankEntry.getIdEnterprise() == enterpriseId) {
                String pixClientId = XmlValueReader.selectValueIgnoringTag(context, "XML/PIXCLIENTID", bankEntry.getNotes(), "PIXCLIENTID");
                String pixSecret = XmlValueReader.selectValueIgnoringTag(context, "XML/PIXSECRET", bankEntry.getNotes(), "PIXSECRET");
                String pixKey = XmlValueReader.selectValueIgnoringTag(context, "XML/PIXKEY", bankEntry.getNotes(), "PIXKEY");

                if (pixClientId != null && !pixClientId.isEmpty() &&
                        pixSecret != null && !pixSecret.isEmpty() &&
                        pixKey != null && !pixKey.isEmpty()){
                    if (bankEntry.getCertificate() != null && bankEntry.getCertificate().length > 0) {
                        try {
                            Map<String, Object> options = new HashMap<>();
                            options.put("client_id", pixClientId);
                            options.put("client_secret", pixSecret);
                            options.put("sandbox", false);
                            options.put("pix_cert", "");

                            Map<String, String> params = new HashMap<>();
                            params.put("txid", txid);

                            Map<String, Object> body = new HashMap<>();

                            PixApiClient pixApiClient = new PixApiClient(options, bankEntry.getCertificate());
                            Map<String, Object> responseObj = pixApiClient.request("pixDetailCharge", params, body);

                            if (responseObj != null) {
                                PixCharge pixCharge = new PixCharge();
                                pixCharge.setTxid((String) responseObj.get("txid"));

                                // Only a concluded charge is returned
                                String status = (String) responseObj.get("status");
                                if (status != null && !status.isEmpty()) {
                                    switch (status.toLowerCase()) {
                                        case "concluida":
                                            pixCharge.setEndToEndId((String) responseObj.get("endToEndId"));
                                            pixCharge.setStatus(PixCharge.ChargeStatus.Concluded.getCode());
                                            // The payment time is the device clock at this check,
                                            // not a time from the response, so a late poll records
                                            // a later payment time.
                                            pixCharge.setPaymentDate(new Date(System.currentTimeMillis()));
                                            return pixCharge;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            LogFiles.writeCrashLog(context, "ExternalPaymentTask", ex.getMessage(), ex.getStackTrace());
                            String errorMessage = String.format("%s (%s)", context.getResources().getString(R.string.PixPaymentError), ex.getMessage());
                            ViewUtils.showToast(this.context, errorMessage, Toast.LENGTH_SHORT);
                            throw new Exception(errorMessage);
                        }
                    } else {
                        throw new Exception(context.getResources().getString(R.string.PixCertificateError));
                    }
                }
                break;
            }
        }
        return null;
    }

    /**
     * Used for check and cancel. amount, description and expirationSeconds stay 0, null and 0, so
     * a create run from this task would send amount 0 and expiration 0.
     */
    public PixPaymentTask(Context context, int enterpriseId, int transactionId, String txid) {
        this.context = context;
        this.enterpriseId = enterpriseId;
        this.transactionId = transactionId;
        this.txid = txid;
    }

}
