package app.sync;

import android.content.Context;
import android.text.TextUtils;

/**
 * Builds and sends pipe-separated TEF commands. Every builder returns null unless the product
 * starts with "PDVDROID", ignoring case.
 */
public class TefManager {

    private static TefManager instance;
    /**
     * This flag is static, so every instance shares it, and it starts out false.
     */
    private static boolean enabled = false;
    private Context context;

    public TefManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the TEF enabled flag for products whose name starts with "PDVDROID"; any other product
     * is always treated as enabled.
     *
     * @param product the product identifier
     *
     * @return the enabled flag for "PDVDROID" products, and true otherwise
     */
    public static boolean isEnabled(String product) {
        // A null or empty product skips the check and counts as enabled.
        if (!TextUtils.isEmpty(product) && product.toUpperCase().startsWith("PDVDROID")) {
            return enabled;
        }
        return true;
    }

    /**
     * Enables or disables the TEF integration.
     *
     * @param enabled true to enable TEF, and false to disable
     */
    public static void setEnabled(boolean enabled) {
        TefManager.enabled = enabled;
    }

    /**
     * Only the first call's context is kept. Later calls return that instance and ignore their
     * argument.
     */
    public static TefManager getInstance(Context context) {
        if (instance == null) {
            instance = new TefManager(context);
        }
        return instance;
    }

    /**
     * Returns "" on any failure, and callers treat that as no response.
     */
    private String sendRequest(String host, String content) {

        String response = "";

        try {
            ServiceClient serviceClient = new ServiceClient(context, host, content, 30000);
            serviceClient.sendTcpRequest();
            response = serviceClient.getResponse();
            // Poll until the client has received a response
            while (response == null) {
                try {
                    response = serviceClient.getResponse();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            serviceClient.disconnect();
        } catch (Exception e) {
            LogFiles.writeCrashLog(context, "PDVDroidTEFManager", e.getMessage(), e.getStackTrace());
            response = "";
        }

        return response;
    }

    /**
     * Builds the payment command (code 505).
     *
     * @return the built command for "PDVDROID" products, and null otherwise
     */
    public String buildPaymentCommand(String product, String code, int payment, double value, String totalLabel, String icms, String machineId, int printReceipt) {
        if (!TextUtils.isEmpty(product) && product.toUpperCase().startsWith("PDVDROID")) {
            // Fields are joined by an unescaped '|', so a '|' inside any string shifts the fields
            // after it. The value goes through Double.toString: 12.5 gives "12.5" and 10 gives
            // "10.0". A null string becomes "null".
            return String.format("%s|%s|%d|%s|%s|%s|%s|%d",
                    "505",
                    code,
                    payment,
                    value,
                    totalLabel,
                    icms,
                    machineId,
                    printReceipt);
        } else {
            return null;
        }
    }

    /**
     * Builds the abort command (code 509).
     *
     * @return the built command for "PDVDROID" products, and null otherwise
     */
    public String buildAbortCommand(String product, String code) {
        if (!TextUtils.isEmpty(product) && product.toUpperCase().startsWith("PDVDROID")) {
            // The third field is always 3, so code "A1" gives "509|A1|3".
            return String.format("%s|%s|%d", "509", code, 3);
        } else {
            return null;
        }
    }

    /**
     * Builds the configuration command (code 502).
     *
     * @return the built command for "PDVDROID" products, and null otherwise
     */
    public String buildConfigCommand(String product, String integratorName, String integratorVersion, String storeName, String storeCode, String logicNumber, String integratorId) {
        if (!TextUtils.isEmpty(product) && product.toUpperCase().startsWith("PDVDROID")) {
            PosSession session = PosSession.getInstance(context);
            String tefType = session.getEnterpriseNumber();

            String softwareHouse = integratorVersion;
            // A null version becomes "" here, so it never reaches the command as "null".
            if (TextUtils.isEmpty(integratorVersion)) {
                softwareHouse = "";
            }

            String storeIdValue = logicNumber;
            // An empty logic number falls back to the integrator version, or to "" when that is
            // empty too.
            if (TextUtils.isEmpty(logicNumber)) {
                storeIdValue = softwareHouse;
            }


            return String.format("%s|%s|%s|%d|%s|%s|%s|%s|%s|%s|%s",
                    "502",
                    integratorName,
                    product.replace("PDVdroid2", ""),
                    3,
                    storeIdValue, tefType, storeName, storeCode, "",
                    "1", integratorId);
        } else {
            return null;
        }
    }

    /**
     * Sends a status report to the TEF system.
     *
     * @param step the operation step being reported
     * @param host the host of the TEF system
     * @param product the product used to filter the request
     */
    public void reportStatus(int step, String host, String product) {
        sendStatusReport(step, host, product, "", 0.0, "");
    }

    /**
     * Sends a status report to the TEF system with data.
     *
     * @param step the operation step being reported
     * @param host the host of the TEF system
     * @param product the product used to filter the request
     * @param data the data to report
     */
    public void reportStatusWithData(int step, String host, String product, String data) {
        sendStatusReport(step, host, product, data, 0.0, "");
    }

    /**
     * Sends a status report to the TEF system with data and a numeric value.
     *
     * @param step the operation step being reported
     * @param host the host of the TEF system
     * @param product the product used to filter the request
     * @param data the data to report
     * @param number a numeric value associated with the report
     */
    public void reportStatusWithAmount(int step, String host, String product, String data, double number) {
        sendStatusReport(step, host, product, data, number, "");
    }

    /**
     * Sends a status report (code 551) to the TEF system for "PDVDROID" products.
     *
     * @param step the operation step being reported
     * @param host the host of the TEF system
     * @param product the product used to filter the request
     * @param data the data to report
     * @param number a numeric value associated with the report
     * @param extra additional data to report
     */
    public void sendStatusReport(int step, String host, String product, String data, double number, String extra) {
        try {
            if (!TextUtils.isEmpty(product) && product.toUpperCase().startsWith("PDVDROID")) {
                // The response is discarded. Null data and extra become "", and number goes
                // through Double.toString, so reportStatus(2, ...) sends "551|2||0.0|".
                sendRequest(host, String.format("%s|%d|%s|%s|%s",
                        "551", step, data == null ? "" : data, number, extra == null ? "" : extra));
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed, so a failed report never reaches the caller.
            e.printStackTrace();
        }
    }

    /**
     * Builds the query command (code 503).
     *
     * @return the built command for "PDVDROID" products, and null otherwise
     */
    public String buildQueryCommand(String product, String code, int pageCount, double rowCount, String method) {
        if (!TextUtils.isEmpty(product) && product.toUpperCase().startsWith("PDVDROID")) {
            // rowCount is a double and prints as, for example, "5.0". The last field is always 3.
            return String.format("%s|%s|%d|%s|%s|%d",
                    "503", code, pageCount, rowCount, method, 3);
        } else {
            return null;
        }
    }

    /**
     * Requests the result of a TEF transaction (code 510), asking a second time if the first
     * response is "WAITING".
     *
     * @param host the host of the TEF system
     * @param content the content used to check the result
     *
     * @return true if a non-empty response without error, and not still WAITING, was received,
     * and false otherwise
     * @throws Exception with the error message if the response contains "ERROR"
     */
    public boolean waitForResult(String host, String content) throws Exception {
        // Replies are checked ignoring case, and a match anywhere in the text counts. ERROR is
        // tested before WAITING, so a reply holding both throws.
        String response = sendRequest(host,String.format("%s|%s", "510", content));

        if (!TextUtils.isEmpty(response)) {
            if (response.toUpperCase().contains("ERROR")) {
                String[] data = response.split("\\|");
                if (data.length > 1) {
                    // The message is the second '|' field, so "ERROR|Card declined" throws "Card
                    // declined".
                    throw new Exception(data[1]);
                } else {
                    throw new Exception("Unknown error");
                }
            } else if (response.toUpperCase().contains("WAITING")) {
                // The result is asked for only once more. A second WAITING returns false, as an
                // empty reply does; any other non-empty reply without ERROR returns true.
                response = sendRequest(host,String.format("%s|%s", "510", content));
                if (TextUtils.isEmpty(response)) {
                    return false;
                } else {
                    if (response.toUpperCase().contains("ERROR")) {
                        String[] data = response.split("\\|");
                        if (data.length > 1) {
                            throw new Exception(data[1]);
                        } else {
                            throw new Exception("Unknown error");
                        }
                    } else if (response.toUpperCase().contains("WAITING")) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
