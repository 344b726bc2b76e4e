/*
 * Reads a weight from a scale over TCP and shows it in an EditText. run asks PosSession for the
 * device config, picks a request sequence by comparing its level with the PRT3 and PRT5 model
 * codes, turns the reply into text, and hands that text to the UI thread through the activity. A
 * missing config or any other level does nothing; any exception goes to the crash log and leaves
 * the field unchanged.
 */
package app.sync;

import android.app.Activity;
import android.widget.EditText;

class ReadWeightRunnable implements Runnable {
    final PaymentProcessor processor;
    /**
     * Compared with "KG" to decide whether a positive reading is divided by 1000.
     */
    final String unit;
    final Activity activity;
    final EditText weightField;
    /**
     * Used only on the PRT5 path, where it is sent to the scale before the weight is read.
     */
    final double amount;

    ReadWeightRunnable(PaymentProcessor paymentProcessor, String mCode, Activity currentActivity, EditText mText, double currentAmount) {
        processor = paymentProcessor;
        unit = mCode;
        activity = currentActivity;
        weightField = mText;
        amount = currentAmount;
    }

    @Override
    public void run() {
        try {
            String response;
            double lastWeight;
            ServiceClient serviceClient;
            OrderExtras deviceConfig = PosSession.getInstance(processor.context).getDeviceConfig();
            if (deviceConfig != null) {
                String scaleUrl = deviceConfig.getPath();
                // PRT3 path: one "403" request is sent and its reply is parsed as the weight.
                if (deviceConfig.getLevel() == PosConstants.PrinterModel.PRT3.getCode()) {
                    serviceClient = new ServiceClient(processor.context, scaleUrl, "403", 30000);
                    serviceClient.sendTcpRequest();
                    response = serviceClient.getResponse();
                    // A null reply becomes "", so the check below only has to skip empty replies.
                    if (response == null) {
                        response = "";
                    }
                    serviceClient.disconnect();
                    if (response != null && !response.isEmpty()) {
                        // The reply goes through padLeft with width 5, and a comma is read as a
                        // decimal point; a non-numeric reply throws and ends in the crash log.
                        response = AppUtils.padLeft(response, 5);
                        lastWeight = Double.parseDouble(response.replace(",", "."));
                        String weightValue = "0";
                        // A positive reading with unit KG is divided by 1000 and given three
                        // decimals, so "01250" shows 1.250 with the default locale's decimal
                        // separator; other units keep the raw value, giving 1250.000.
                        if (lastWeight > 0.0d) {
                            if (unit.equals("KG")) {
                                lastWeight /= 1000.0d;
                            }
                            weightValue = String.format("%." + 3 + "f", lastWeight);
                        } else if (!(Double.parseDouble(response.replace(",", ".")) == 0.0d)) {
                            weightValue = new StringBuilder(response).insert(2, ".").toString();
                        }
                        // weightValue is never empty here, so every non-empty reply updates the
                        // field.
                        if (!weightValue.isEmpty()) {
                            // runOnUiThread calls the Thread's run on the UI thread, which runs
                            // the wrapped runnable there; no new thread is started.
                            activity.runOnUiThread(new Thread(new WeightTextUpdateRunnable(this, weightValue)));
                        }
                    }
                } else if (deviceConfig.getLevel() == PosConstants.PrinterModel.PRT5.getCode()) {
                    // PRT5 path: first "404|" is sent with the amount rounded half-up to two
                    // places, its ',' and '.' removed and passed through padLeft with width 6, so
                    // text 12.34 becomes 1234; the reply to this request is read and discarded.
                    serviceClient = new ServiceClient(processor.context, scaleUrl,
                            String.format("%s|%s", "404",
                                    AppUtils.padLeft(String.valueOf(AppUtils.roundHalfUp(amount, 2))
                                                                    .replace(",", "")
                                                                    .replace(".", ""), 6)),
                            30000
                    );
                    serviceClient.sendTcpRequest();
                    serviceClient.getResponse();
                    serviceClient.disconnect();

                    // The weight is then read on a separate "403" connection, as on the PRT3 path.
                    serviceClient = new ServiceClient(processor.context, scaleUrl, "403", 30000);
                    serviceClient.sendTcpRequest();
                    response = serviceClient.getResponse();
                    if (response == null) {
                        response = "";
                    }
                    serviceClient.disconnect();
                    if (!(response == null || response.isEmpty())) {
                        response = AppUtils.padLeft(response, 5);
                        lastWeight = Double.parseDouble(response.replace(",", "."));
                        String weightValue = "0";
                        if (lastWeight > 0.0d) {
                            if (unit.equals("KG")) {
                                lastWeight /= 1000.0d;
                            }
                            weightValue = String.format("%." + 3 + "f", lastWeight);
                        } else if (!(Double.parseDouble(response.replace(",", ".")) == 0.0d)) {
                            // Unlike the PRT3 path, commas in the reply become points before the
                            // extra point is inserted.
                            weightValue = new StringBuilder(response.replace(",", ".")).insert(2, ".").toString();
                        }
                        if (!weightValue.isEmpty()) {
                            // Same UI update as above, through WeightTextUpdateRunnableAlt, whose
                            // body is the same.
                            activity.runOnUiThread(new Thread(new WeightTextUpdateRunnableAlt(this, weightValue)));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogFiles.writeCrashLog(processor.context, "Operations", ex.getMessage(), ex.getStackTrace());
        }
    }
}
