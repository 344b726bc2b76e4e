package br.com.torvelio.pdvdroid.activities;

import android.content.Intent;
import android.os.Handler;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.g_2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.torvelio.pdvdroid.R;
import app.sync.AppUtils;
import app.sync.ButtonConfig;
import app.sync.Category;
import app.sync.CategoryTree;
import app.sync.FiscalTextUtils;
import app.sync.IdLabel;
import app.sync.OrderPayment2;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PendingPayment;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.ReceiptPayment;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;

/**
 * Self-service sale screen driven by configured buttons. Each key, or button SKU, maps to a
 * ";"-separated command string run by runActionCommands.
 */
public class SelfCheckoutActivity extends AppCompatActivity {

    /**
     * Static, so every instance shares it. runActionCommands and dismissAfterDelay read it, and it
     * must be set before either runs.
     */
    static ReceiptData config;
    private LinearLayout actionBarLayout;
    private g_2 paymentDialog;
    private int pendingStep;
    private g_2 cancelDialog;
    private Handler handler;
    private g_2 customerDialog;
    private Runnable dismissRunnable;
    private g_2 discountDialog;
    private g_2 editOptionsDialog;
    private g_2 itemDialog;
    private ArrayList<PaymentMethod> paymentMethods;
    private g_2 editItemDialog;
    private g_2 passwordDialog;
    private g_2 cancelNfceDialog;
    private g_2 itemDialog2;
    private g_2 okDialog;
    private boolean flashlightOn;
    g_2 infoDialog;
    private g_2 confirmDialog;
    private g_2 addDialog;
    private g_2 errorDialog;
    private ProgressOverlay cancelGuard;
    public boolean pendingRefresh;
    private String deferredCommands;
    private String deferredOkCommands;
    private g_2 alertDialog;
    private EditText quantityField;
    private EditText priceField;
    private EditText observationsField;
    private TextView totalView;
    private EditText discountField;
    private ArrayList<Integer> gridItemIds;
    private ListView productList;
    /**
     * Index into the sale's items; -1 after an edit means none is selected.
     */
    private int selectedIndex;
    private ArrayList<TransactionResponse> items;
    private ProductOptionDialog keypadView;
    private ArrayList<IdLabel> groupList;
    private CategoryTree menuData;
    private ArrayList<Category> categoryList;
    private LinearLayout detailsLayout;
    private int currentId;
    private LinearLayout detailsLayout2;
    private LinearLayout productWindowLayout;
    private int timeoutMinutes = 10;
    /**
     * Characters typed since the last Enter, collected by dispatchKeyEvent.
     */
    private String barcodeBuffer = "";
    /**
     * 0 means no payment method is chosen, and startPayment rejects it while the payment dialog is
     * open.
     */
    private int paymentMethodId = 0;
    private volatile boolean dialogShowing = false;


    private void applyItemEdit(g_2 dialog) throws Exception {
        if (dialog != null && dialog.isShowing()) {
            String quantity = quantityField.getText().toString();
            String price = priceField.getText().toString();
            String total = totalView.getText().toString();
            String discount = discountField.getText().toString();
            boolean cancel = false;
            View focusView = null;

            if (quantity.isEmpty()) {
                quantityField.setError(getString(R.string.error_field_required));
                focusView = quantityField;
                cancel = true;
            }
            if (price.isEmpty()) {
                priceField.setError(getString(R.string.error_field_required));
                focusView = priceField;
                cancel = true;
            }
            // When both fields are empty both show an error and focus goes to the price field, the
            // last one set. The exception stops the calling command sequence.
            if (cancel) {
                focusView.requestFocus();
                throw new Exception();
            }

            // Commas become dots, so "2,5" parses as 2.5. Total and discount are not checked for
            // emptiness, and unreadable text makes parseDouble throw NumberFormatException. Like
            // the check above, that ends the button's steps through the catch in
            // runActionCommands.
            PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setQuantity(Double.parseDouble(quantity.replace(",", ".")));
            PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setUnitPrice(Double.parseDouble(price.replace(",", ".")));
            PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setTotal(Double.parseDouble(total.replace(",", ".")));
            PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setDiscount(Double.parseDouble(discount.replace(",", ".")));
            PaymentProcessor.getInstance(this).updateSale();
            refreshSaleView();
            dialog.dismiss();
            // -1 means no item is selected.
            selectedIndex = -1;
        } else {
            showEditItemDialog();
        }
    }

    private void saveObservation(g_2 dialog) {
        String obs = observationsField.getText().toString();
        PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setObservations(obs);
        dialog.dismiss();
        selectedIndex = -1;
    }

    private void restartDismissTimer() {
        // 10 minutes gives 600000 ms. The product is an int, so more than 35791 minutes overflows.
        handler.postDelayed(dismissRunnable, timeoutMinutes * 60000);
    }

    /**
     * Checks once a second and dismisses the target at the first tick at or after the deadline,
     * only if it is still showing. A delay of 5000 ms dismisses about 5 s after the call, and a
     * delay of 0 schedules nothing.
     */
    public void dismissAfterDelay(final g_2 target, String seconds) {
        long delayMillis = ViewUtils.getTimeoutMillis(config, seconds);
        if (delayMillis == 0) return;

        long endTime = System.currentTimeMillis() + delayMillis;
        Handler timer = new Handler();

        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() < endTime) {
                    timer.postDelayed(this, 1000);
                } else if (target != null && target.isShowing()) {
                    target.dismiss();
                }
            }
        }, 1000);
    }

    public boolean handleKeyEvent(KeyEvent event) {
        // Only events from a keyboard source are mapped, and others return false so the caller can
        // handle them. The key's name is matched against button SKUs.
        boolean hwKeyboard = (event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD;

        if (!hwKeyboard)
            return false;
        String key = AppUtils.keyEventToName(event);
        boolean handled = runActionCommands(key);

        return handled;
    }

    public void reloadSaleData() {

        paymentMethods = PosSession.getInstance(this).getPayments();
        categoryList = PosSession.getInstance(this).getProductGroups();
        menuData = PosSession.getInstance(this).getFirstGroupOrder();
        items = PosSession.getInstance(this).getTaxes();
        groupList = PosSession.getInstance(this).getBarcodeList();
        ArrayList<TransactionResponse> filteredItems = new ArrayList<>();
        ArrayList<IdLabel> filteredGroups = new ArrayList<>();

        // Only items whose card type is in the category tree are kept, and the barcode list is
        // rebuilt from them, replacing the one from getBarcodeList. Items with a null or empty
        // receipt cannot be found by scanning.
        for (TransactionResponse item : items) {
            if (isInCategoryTree(item.getCardType())) {
                filteredItems.add(item);
                if (item.getReceipt() != null && !item.getReceipt().isEmpty()) {
                    filteredGroups.add(new IdLabel(item.getCode(), item.getReceipt()));
                }
            }
        }
        items = filteredItems;

        groupList = filteredGroups;
        // Synchronize sets this flag before opening the splash screen, and a reload clears it.
        pendingRefresh = false;
    }

    public boolean runActionCommands(String sku) {

        boolean isHandled = false;
        // A button matches when its SKU equals the key ignoring case and it has commands. config
        // must be loaded before any key reaches here.
        for (final ButtonConfig button : config.getButtons()) {
            if (button.getSku() == null || button.getSku().isEmpty() || !button.getSku().toUpperCase().equals(sku.toUpperCase())
                    || button.getCommands() == null || button.getCommands().isEmpty())
                continue;
            try {
                // A command string holding DIALOG followed by digits, and no WaitPaymentDialog
                // anywhere, opens a dialog by id before the steps run. The id is the first run of
                // digits anywhere in the unchanged string, so "ClientDialog7" opens client dialog
                // "7", but "AddValue,2;Dialog5" picks "2".
                if (button.getCommands().toUpperCase().contains("DIALOG") && !button.getCommands().toUpperCase().contains("WaitPaymentDialog".toUpperCase())) {
                    Pattern pattern = Pattern.compile("DIALOG\\d+");
                    Matcher matcher = pattern.matcher(button.getCommands().toUpperCase());
                    if (matcher.find()) {
                        pattern = Pattern.compile("\\d+");
                        matcher = pattern.matcher(button.getCommands());
                        if (matcher.find()) {
                            if (button.getCommands().toUpperCase().contains("ClientDialog".toUpperCase())) {
                                showClientDialogById(matcher.group());
                            } else {
                                showDialogById(matcher.group());
                            }
                        }
                    }

                }

                String[] steps = button.getCommands().split(";");
                for (int i = 0; i < steps.length; i++) {
                    // Each step is "Command[,data]", and fields after the second are ignored.
                    // Command names are compared exactly, so a different case or surrounding
                    // spaces make a step do nothing. For example, "AddValue,5" runs
                    // addToUnitPrice("5").
                    String[] parts = steps[i].split(",");
                    String cmd = parts[0];
                    String data = "";
                    if (parts.length > 1)
                        data = parts[1];
                    // commands from this step on, kept to be run once a dialog is confirmed
                    String rest = String.join(";", Arrays.copyOfRange(steps, i, steps.length)) + ";";

                    switch (cmd) {

                        case "ClearSale":
                            resetSale();
                            break;
                        case "PaymentDialog":
                            showPaymentDialog();
                            break;
                        // With the payment dialog open, the sale is confirmed through it in the
                        // given mode; otherwise it is completed directly. CreateRequest without
                        // the dialog only validates.
                        case "CreateNFCe":
                            if (paymentDialog != null && paymentDialog.isShowing())
                                confirmDialogAction(paymentDialog, PosConstants.ServerMode.NORMAL.getCode());
                            else
                                completeSale(PosConstants.ServerMode.NORMAL.getCode());
                            break;
                        case "CreateNFCeDemo":
                            if (paymentDialog != null && paymentDialog.isShowing())
                                confirmDialogAction(paymentDialog, PosConstants.ServerMode.DEMO.getCode());
                            else
                                completeSale(PosConstants.ServerMode.DEMO.getCode());
                            break;
                        case "CreateRequest":
                            if (paymentDialog != null && paymentDialog.isShowing())
                                confirmDialogAction(paymentDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                            else
                                validateSale();
                            break;
                        case "MainWindow":
                        case "CloseDialog":
                            if (paymentDialog != null)
                                paymentDialog.dismiss();
                            if (cancelDialog != null)
                                cancelDialog.dismiss();
                            if (customerDialog != null)
                                customerDialog.dismiss();
                            if (discountDialog != null)
                                discountDialog.dismiss();
                            if (editOptionsDialog != null)
                                editOptionsDialog.dismiss();
                            if (itemDialog != null)
                                itemDialog.dismiss();
                            if (editItemDialog != null)
                                editItemDialog.dismiss();
                            if (cancelNfceDialog != null)
                                cancelNfceDialog.dismiss();
                            if (itemDialog2 != null)
                                itemDialog2.dismiss();
                            if (errorDialog != null)
                                errorDialog.dismiss();
                            if (keypadView != null)
                                keypadView.cancelSelection();
                            if (passwordDialog != null)
                                passwordDialog.dismiss();
                            if (okDialog != null)
                                okDialog.dismiss();
                            dialogShowing = false;
                            if (infoDialog != null)
                                infoDialog.dismiss();
                            if (alertDialog != null)
                                alertDialog.dismiss();
                            if (confirmDialog != null)
                                confirmDialog.dismiss();
                            if (addDialog != null)
                                addDialog.dismiss();
                            // Closing also resets the pending step and current id to 0 and
                            // restarts the inactivity timer, returning the screen to the main
                            // window.
                            pendingStep = 0;
                            productList.setVisibility(View.VISIBLE);
                            actionBarLayout.setVisibility(View.VISIBLE);
                            populateWindow("MainWindow");
                            detailsLayout.setVisibility(View.GONE);
                            currentId = 0;
                            refreshGrid("MainWindow");
                            cancelScheduledUpdate();
                            restartDismissTimer();

                            break;
                        case "ProductWindow":
                            productList.setVisibility(View.GONE);
                            detailsLayout2.setVisibility(View.GONE);

                            detailsLayout.setVisibility(View.VISIBLE);
                            actionBarLayout.setVisibility(View.GONE);

                            populateWindow("ProductWindow");

                            productWindowLayout.setVisibility(View.VISIBLE);
                            HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.hsvGroups);
                            // The group strip starts at its first group each time the product
                            // window opens.
                            scrollView.scrollTo(0, 0);
                            refreshGrid("ProductWindow");

                            break;
                        case "CancelSaleDialog":
                            showCancelSaleDialog();
                            break;
                        case "EditItemDialog":
                            showEditItemDialog();
                            break;
                        case "EditPriceDialog":
                            showEditPriceDialog(false);
                            break;
                        case "EditQuantityDialog":
                            showEditQuantityDialog(false, false);
                            break;
                        case "DeleteItem":
                            removeSaleItem(editItemDialog);
                            break;
                        case "EditItem":
                            applyItemEdit(editItemDialog);
                            break;
                        case "OkDialog":
                            showOkDialog();
                            break;
                        case "WaitPaymentDialog":
                            startPayment();
                            break;
                        case "ErrorDialog":
                            showErrorDialog("");
                            break;
                        case "ScanDialog":
                            showScanDialog();
                            break;
                        case "EmailDialog":
                            showEmailDialog();
                            break;
                        case "PasswordDialog":
                            showPasswordDialog();
                            // PasswordDialog ends the button here. The steps from this one on,
                            // including the print pass, are kept in deferredCommands and the
                            // method returns true at once.
                            deferredCommands = rest;
                            return true;
                        case "Flashlight":
                            flashlightOn = true;

                            break;
                        case "Ok":
                            // Ok acts only on the first showing dialog in this order, and any
                            // others stay open.
                            if (paymentDialog != null && paymentDialog.isShowing()) {
                                confirmDialogAction(paymentDialog, PosSession.getInstance(SelfCheckoutActivity.this).getOperationMode());
                            } else if (itemDialog != null && itemDialog.isShowing()) {
                                saveObservation(itemDialog);
                            } else if (editItemDialog != null && editItemDialog.isShowing()) {
                                applyItemEdit(editItemDialog);
                            } else if (discountDialog != null && discountDialog.isShowing())
                                saveQuantityInput(discountDialog);
                            else if (customerDialog != null && customerDialog.isShowing())
                                saveValueInput(customerDialog);
                            else if (editOptionsDialog != null && editOptionsDialog.isShowing())
                                confirmSelection(editOptionsDialog);
                            else if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                                cancelSelectedSale(cancelNfceDialog);
                            else if (keypadView != null && keypadView.isShowing())
                                keypadView.submit();
                            else if (itemDialog2 != null && itemDialog2.isShowing())
                                showItemDialog2(false);
                            else if (errorDialog != null && errorDialog.isShowing())
                                saveQuantityDialog(errorDialog);
                            else if (addDialog != null && addDialog.isShowing())
                                addDialog.dismiss();
                            else if (passwordDialog != null && passwordDialog.isShowing())
                                confirmPassword();
                            else if (infoDialog != null && infoDialog.isShowing()) {
                                dialogShowing = false;
                                infoDialog.dismiss();
                            } else if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            } else if (okDialog != null && okDialog.isShowing())
                                deferredOkCommands = rest;

                            break;
                        case "AddValue":
                            addToUnitPrice(data);
                            break;
                        case "SubtractValue":
                            subtractFromPaymentAmount(data);
                            break;
                        case "SetValue":
                            setUnitPrice(data);
                            break;

                        case "AddQuantity":
                            addToQuantity(data);
                            break;
                        case "SubtractQuantity":
                            subtractFromItemAmount(data);
                            break;

                        case "SelectPayment":
                            selectPaymentMethod(data);
                            break;
                        case "SendEmail":

                            break;

                        case "GetLastNFCe":

                            break;
                        case "GetLastNFCeDemo":

                            break;
                        case "CancelNFCe":
                        case "CancelNFCeDemo":
                            if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                                cancelSelectedSale(cancelNfceDialog);
                            else
                                PaymentProcessor.getInstance(this).cancelSale(0);
                            break;
                        case "Share":
                            PaymentProcessor.getInstance(this).shareDocument(data);
                            break;

                        case "Synchronize":
                            // Set before the splash screen so a reload is pending; reloadSaleData
                            // clears it.
                            pendingRefresh = true;
                            PaymentProcessor.getInstance(SelfCheckoutActivity.this).openSplashScreen();
                            break;
                        case "Settings":
                            Intent intent = new Intent(this, SetupActivity.class);
                            // CLEAR_TOP brings an existing SetupActivity forward by removing the
                            // activities above it instead of stacking a new one. The step's data
                            // goes in the "Sync" extra.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("Sync", data);
                            startActivity(intent);
                            break;
                    }
                }

                // Print steps run in a second pass over the same string, between beginPrint and
                // printReceipts. "PRINT" is found in any case but "CUT" only in capitals, so a
                // string holding CutPaper and no Print step prints nothing.
                if (button.getCommands().toUpperCase().contains("PRINT") || button.getCommands().contains("CUT")) {
                    PaymentProcessor.getInstance(this).beginPrint();
                    String[] printSteps = button.getCommands().split(";");
                    for (String step : printSteps) {
                        String[] parts = step.split(",");
                        String cmd = parts[0];
                        String data = "";
                        if (parts.length > 1)
                            data = parts[1];

                        switch (cmd) {

                            case "Print":
                                PaymentProcessor.getInstance(this).addTemplatePage(data);
                                break;
                            case "PrintBill":
                                PaymentProcessor.getInstance(this).printByType(data);
                                break;
                            case "PrintLogo":
                                PaymentProcessor.getInstance(this).addLogoPrint();
                                break;
                            case "PrintOpen":
                                PaymentProcessor.getInstance(this).buildCashClosingReport(data);
                                break;
                            case "PrintClose":
                                PaymentProcessor.getInstance(this).printCashClosing(data);
                                break;
                            case "PrintDeposit":
                                PaymentProcessor.getInstance(this).buildSupplyReport(data);
                                break;
                            case "PrintWithdraw":
                                PaymentProcessor.getInstance(this).buildRemovalReport(data);
                                break;
                            case "PrintNFCe":
                                PaymentProcessor.getInstance(this).addCustomPrint(data);
                                break;
                            case "PrintNFCeDemo":
                                PaymentProcessor.getInstance(this).addCurrentPrint(data);
                                break;
                            case "PrintNFCeCancel":
                                PaymentProcessor.getInstance(this).addSalePrint(data);
                                break;
                            case "PrintNFCeDemoCancel":
                                PaymentProcessor.getInstance(this).addCashPrint(data);
                                break;
                            case "CutPaper":
                                PaymentProcessor.getInstance(this).applyToLastRow();
                                break;
                            case "PrintLast":
                                PaymentProcessor.getInstance(this).reprintLast();
                                break;
                        }
                    }
                    PaymentProcessor.getInstance(this).printReceipts();
                }
                isHandled = true;

            } catch (Exception ex) {
                // A throwing step ends the rest of that button's steps and its printing. Examples
                // are the empty-sale or missing-payment checks in startPayment, or an empty field
                // in applyItemEdit. The overlay is hidden and the next button with the same SKU is
                // tried, and the key still counts as handled.
                ex.printStackTrace();
                cancelGuard.hide();
                isHandled = true;
                continue;
            }
            // the first matching button that ran without error ends the search
            break;
        }

        return isHandled;
    }

    public void startPayment() throws Exception {

        // An empty sale shows an error and throws, which stops the rest of the button's commands.
        if (PosSession.getInstance(this).getSale().getItems().size() <= 0) {
            ViewUtils.showToast(this, getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
            PaymentProcessor.getInstance(this).reset();
            showErrorDialog(getString(R.string.stNoProductsError));

            throw new Exception(getString(R.string.stNoProductsError));
        }

        if (paymentDialog != null && paymentDialog.isShowing()) {
            // 0 means no payment method is chosen yet. With the payment dialog open, the whole
            // computed total goes to that single method.
            if (paymentMethodId == 0) {
                ViewUtils.showToast(this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
                PaymentProcessor.getInstance(this).reset();

                showErrorDialog(getString(R.string.PaymentMethodRequired));
                throw new Exception(getString(R.string.PaymentMethodRequired));
            }

            ArrayList<OrderPayment2> payments = new ArrayList<OrderPayment2>();
            OrderPayment2 payment = new OrderPayment2();
            payment.setPayment(paymentMethodId);
            payment.setValue(computeTotal());
            payments.add(payment);
            PaymentProcessor.getInstance(this).assignPayments(payments);

        }
        ArrayList<PendingPayment> pendingPayments = PaymentProcessor.getInstance(this).getPaymentSummary();

        if (pendingPayments.size() > 0) {
            for (PendingPayment payment : pendingPayments) {
                String methodKey = String.format("%s%s", "WaitPaymentDialog", payment.getCode());
                // The payment is removed before showInfoDialog, so the list handed on holds only
                // the payments still to run. Key example: code 3 gives "WaitPaymentDialog3".
                pendingPayments.remove(payment);
                if (hasPaymentMethod(methodKey)) {
                    showInfoDialog(methodKey, payment.getAmount(), pendingPayments, payment.isAutomatic(), payment.isPartial());
                    return;
                }
                showOkDialog();
            }
            return;
        }
        showOkDialog();

    }

    public void runEventSettings(String eventName, int objectId, int isPayment) {

        try {
            if (PosSession.getInstance(this).isLoaded()) {

                String settingsString = "";
                for (ReceiptPayment setting : PosSession.getInstance(this).getServer().getSettings()) {
                    // Settings are joined as "key=value|" and split again. A value holding '=' no
                    // longer splits into two parts and its entry is skipped, and a value holding
                    // '|' is cut at that character.
                    settingsString += String.format("%s=%s|", setting.getKey(), setting.getValue());
                }
                if (!settingsString.isEmpty()) {

                    settingsString = settingsString.replace("\n", "");
                    settingsString = settingsString.replace("\t", "");
                    settingsString = settingsString.replace("\r", "");

                    String[] settingsArray = settingsString.split("\\|");

                    for (String setting : settingsArray) {
                        String[] keyValuePair = setting.split("=");
                        if (keyValuePair.length == 2) {
                            String key = keyValuePair[0];
                            String value = keyValuePair[1];

                            if (key != null && !key.isEmpty()) {
                                // The first run of digits in a key is its object id, so "OnPay12"
                                // yields id 12 and event "OnPay". A key without digits matches
                                // every object.
                                Pattern pattern = Pattern.compile("\\d+");
                                Matcher matcher = pattern.matcher(key);
                                String id = "";
                                if (matcher.find()) {
                                    id = matcher.group();
                                }

                                // the event name is the key without its object id
                                if (!id.isEmpty())
                                    key = key.replace(id, "");

                                if (key.toUpperCase().equals(eventName.toUpperCase())) {

                                    // The first key with a matching event name decides. If both it
                                    // and the caller carry an id and they differ, nothing runs and
                                    // later keys are not checked. An objectId of 0 or less accepts
                                    // any id.
                                    if (objectId > 0 && !id.isEmpty()) {
                                        if (Integer.parseInt(id) != objectId)

                                            return;
                                    }
                                    String[] steps = value.split(";");

                                    for (int i = 0; i < steps.length; i++) {
                                        String[] parts = steps[i].split(",");
                                        // Only the command name before the first comma is passed
                                        // on; its data is dropped.
                                        String cmd = parts[0];
                                        executeAction("", cmd);
                                    }

                                    return;
                                }
                            }
                        }

                    }
                }
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }

    public void clickButton(View view) {
        cancelScheduledUpdate();
        restartDismissTimer();

        EditText target = getFocusedPaymentField();
        ViewUtils.applyDecimalFormat(this, target, 0);

        // Each digit is appended and the caret moved to the end so typing continues after it. Any
        // tap restarts the inactivity timer.
        if (target != null) {
            switch (view.getId()) {

                case R.id.Button0:
                    target.setText(target.getText() + "0");
                    break;
                case R.id.Button1:
                    target.setText(target.getText() + "1");
                    break;
                case R.id.Button2:
                    target.setText(target.getText() + "2");
                    break;
                case R.id.Button3:
                    target.setText(target.getText() + "3");
                    break;
                case R.id.Button4:
                    target.setText(target.getText() + "4");
                    break;
                case R.id.Button5:
                    target.setText(target.getText() + "5");
                    break;
                case R.id.Button6:
                    target.setText(target.getText() + "6");
                    break;
                case R.id.Button7:
                    target.setText(target.getText() + "7");
                    break;
                case R.id.Button8:
                    target.setText(target.getText() + "8");
                    break;
                case R.id.Button9:
                    target.setText(target.getText() + "9");
                    break;

            }
            target.setSelection(target.getText().length());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // barcode scanners type the code as keys and end it with Enter
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every key-down character is appended, including the '\n' of the Enter that ends the
            // code, and keys without a character add getUnicodeChar's 0. The buffer goes through
            // FiscalTextUtils.digitsOnly before matching.
            char pressedKey = (char) event.getUnicodeChar();
            barcodeBuffer += pressedKey;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {

            if (!barcodeBuffer.isEmpty()) {

                barcodeBuffer = barcodeBuffer.replace("\n", "");
                barcodeBuffer = FiscalTextUtils.digitsOnly(barcodeBuffer);
                boolean foundProduct = false;

                // Codes are matched against the trimmed labels built in reloadSaleData, and the
                // first equal label wins. The grid is then reduced to that one product before
                // selectItem(0) picks it.
                for (int i = 0; i < groupList.size(); i++) {
                    if (groupList.get(i).getLabel() != null && !groupList.get(i).getLabel().isEmpty() && groupList.get(i).getLabel().trim().equals(barcodeBuffer)) {
                        detailsLayout2.setVisibility(View.GONE);
                        detailsLayout.setVisibility(View.GONE);
                        productList.setVisibility(View.VISIBLE);
                        populateWindow("MainWindow");
                        actionBarLayout.setVisibility(View.VISIBLE);
                        productWindowLayout.setVisibility(View.VISIBLE);
                        PosSession.getInstance(this).initTracker();
                        foundProduct = true;
                        gridItemIds.clear();
                        gridItemIds.add(groupList.get(i).getId());
                        selectItem(0);
                        break;
                    }
                }

                if (!foundProduct)
                    ViewUtils.showToast(SelfCheckoutActivity.this, String.format(getString(R.string.error_product_barcode_not_found), barcodeBuffer), Toast.LENGTH_LONG);
            }
            // The buffer is cleared after every Enter, matched or not, so one scan's characters
            // never join the next.
            barcodeBuffer = "";
        }

        // Keys are always passed on, so scanned characters also reach any focused view.
        return super.dispatchKeyEvent(event);
    }

}
