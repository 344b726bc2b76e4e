package br.com.torvelio.pdvdroid.activities;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.torvelio.pdvdroid.R;

import app.grid.PaymentSpinnerAdapter;

import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.PendingPayment;
import app.sync.OrderPayment2;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.PaymentProcessor;
import app.sync.PaymentMethod;
import app.sync.Organization;
import app.sync.IdLabel;
import app.sync.AppUtils;
import app.sync.CancelReason;
import app.sync.IconFonts;
import app.sync.ReceiptData;
import app.sync.TransactionResponse;
import app.sync.ButtonConfig;
import app.sync.Category;
import app.sync.PosConstants;
import app.sync.ReceiptPayment;

/**
 * Self-checkout screen driven by configured buttons. A key name is matched against button codes,
 * and the matching button's command string drives the dialogs, the sale and the printing. Many
 * fields hold the dialog currently built for each role, so commands like Ok and CloseDialog can
 * find whichever one is showing.
 */
public class SimpleSelfCheckoutActivity extends AppCompatActivity {
    private AppCompatDialog alertDialog;
    private AppCompatDialog activeDialog;
    private AppCompatDialog cashDialog;
    private AppCompatDialog cardDialog;

    private AppCompatDialog discountDialog;
    private boolean flashlightOn;
    private AppCompatDialog deleteDialog;
    private AppCompatDialog editItemDialog;
    private AppCompatDialog passwordDialog;
    private AppCompatDialog cancelDialog;
    private AppCompatDialog cancelNfceDialog;

    private AppCompatDialog numpadDialog;
    private AppCompatDialog confirmDialog;
    AppCompatDialog okDialog;
    private AppCompatDialog extraDialog;

    private String infoCommand;
    private String passwordCommand;
    private ListView itemList;
    private Spinner cancelSaleSpinner;
    private EditText codeField;
    private AppCompatDialog clientDialog;
    private AppCompatDialog emailDialog;
    private ArrayList<IdLabel> itemGroups;
    private ProgressOverlay busyGuard;

    private volatile boolean dialogBusy = false;
    private int selectedPaymentId = 0;

    public boolean resumeRefresh;
    private int paymentState;

    ImageView informationImage;

    private ArrayList<CancelReason> paymentMethods;

    private ArrayList<PaymentMethod> paymentMethods2;
    private ArrayList<Category> categories;
    private LinearLayout mainLayout;
    private LinearLayout productLayout;
    private LinearLayout editLayout;
    private ArrayList<TransactionResponse> cartItems;

    private ProductOptionDialog printer;

    static ReceiptData session;

    // Runs the ';'-separated commands bound to the button whose code matches the key.
    public boolean executeCommands(String key) {
        boolean result = false;
        for (ButtonConfig b : session.getButtons()) {
            if (b.getCode() != null && !b.getCode().isEmpty() && b.getCode().toUpperCase().equals(key.toUpperCase())) {
                if (b.getCommand() != null && !b.getCommand().isEmpty()) {
                    try {
                        // A command like DialogN or ClientDialogN opens the configured dialog number N
                        if (b.getCommand().toUpperCase().contains("DIALOG") && !b.getCommand().toUpperCase().contains("WaitPaymentDialog".toUpperCase()) && Pattern.compile("DIALOG\\d+").matcher(b.getCommand().toUpperCase()).find()) {
                            // The dialog number is the first run of digits anywhere in the command
                            // string, not necessarily the one right after DIALOG.
                            Matcher m = Pattern.compile("\\d+").matcher(b.getCommand());
                            if (m.find()) {
                                if (b.getCommand().toUpperCase().contains("ClientDialog".toUpperCase()))
                                    showClientDialog(m.group());
                                else
                                    showOtherDialog(m.group());
                            }
                        }
                        // A chain is "name,arg;name,arg". Only the text between the first and
                        // second comma is used as the argument: "SelectPayment,3,x" gives cmd
                        // "SelectPayment" and args "3".
                        String[] commands = b.getCommand().split(";");
                        for (int x = 0; x < commands.length; x++) {
                            String c = commands[x];
                            String[] parts = c.split(",");
                            String cmd = parts[0];
                            String args = parts.length > 1 ? parts[1] : "";
                            // The rest of the chain starting at the current command, with a
                            // trailing ';'. For [A, PasswordDialog, B] at x=1 this is
                            // "PasswordDialog;B;".
                            String recursive = String.join(";", Arrays.copyOfRange(commands, x, commands.length)) + ";";
                            // Names not listed here are ignored in this pass, including the print
                            // commands, which the second pass below handles.
                            switch (cmd) {
                                case "ClearSale":
                                    finishSale();
                                    break;
                                case "EditQuantityDialog":
                                    editQuantity(false, false);
                                    break;
                                case "EditPriceDialog":
                                    editPrice(false);
                                    break;
                                case "EditItemDialog":
                                    showEditItemDialog();
                                    break;
                                // Returns to the main screen. Every known dialog is closed, the
                                // busy flag and payment state are reset, and the list and main
                                // layout are shown again before the refresh is rescheduled.
                                case "CloseDialog":
                                case "MainWindow":
                                    if (alertDialog != null)
                                        alertDialog.dismiss();
                                    if (activeDialog != null)
                                        activeDialog.dismiss();
                                    if (cashDialog != null)
                                        cashDialog.dismiss();
                                    if (cardDialog != null)
                                        cardDialog.dismiss();
                                    if (cancelDialog != null)
                                        cancelDialog.dismiss();
                                    if (discountDialog != null)
                                        discountDialog.dismiss();
                                    if (editItemDialog != null)
                                        editItemDialog.dismiss();
                                    if (cancelNfceDialog != null)
                                        cancelNfceDialog.dismiss();
                                    if (numpadDialog != null)
                                        numpadDialog.dismiss();
                                    if (clientDialog != null)
                                        clientDialog.dismiss();
                                    if (printer != null)
                                        printer.cancelSelection();
                                    if (passwordDialog != null)
                                        passwordDialog.dismiss();
                                    if (confirmDialog != null)
                                        confirmDialog.dismiss();
                                    dialogBusy = false;
                                    if (okDialog != null)
                                        okDialog.dismiss();
                                    if (extraDialog != null)
                                        extraDialog.dismiss();
                                    if (deleteDialog != null)
                                        deleteDialog.dismiss();
                                    if (emailDialog != null)
                                        emailDialog.dismiss();
                                    paymentState = 0;
                                    itemList.setVisibility(View.VISIBLE);
                                    mainLayout.setVisibility(View.VISIBLE);
                                    renderSection("MainWindow");
                                    cancelPendingTask();
                                    scheduleRefresh();
                                    break;
                                case "CancelNFCe":
                                case "CancelNFCeDemo":
                                    // Inside the cancel dialog the sale picked in its spinner is
                                    // cancelled. Anywhere else cancelSale is called with 0.
                                    if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                                        cancelSelectedSale(cancelNfceDialog);
                                    else
                                        PaymentProcessor.getInstance(this).cancelSale(0);
                                    break;
                                case "CreateNFCeDemo":
                                    if (alertDialog != null && alertDialog.isShowing())
                                        reopenDialog(alertDialog, PosConstants.ServerMode.DEMO.getCode());
                                    else
                                        showTimedDialog(PosConstants.ServerMode.DEMO.getCode());
                                    break;
                                case "CreateNFCe":
                                    if (alertDialog != null && alertDialog.isShowing())
                                        reopenDialog(alertDialog, PosConstants.ServerMode.NORMAL.getCode());
                                    else
                                        showTimedDialog(PosConstants.ServerMode.NORMAL.getCode());
                                    break;
                                case "CreateRequest":
                                    if (alertDialog != null && alertDialog.isShowing())
                                        reopenDialog(alertDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                                    else
                                        validateSale();
                                    break;
                                // Accepted names that do nothing on this screen, so they don't
                                // fall into other handling.
                                case "GetLastNFCe":
                                case "GetLastNFCeDemo":
                                case "SendEmail":
                                    break;
                                case "ProductWindow":
                                    itemList.setVisibility(View.GONE);
                                    productLayout.setVisibility(View.GONE);
                                    mainLayout.setVisibility(View.GONE);
                                    renderSection("ProductWindow");
                                    editLayout.setVisibility(View.VISIBLE);
                                    break;
                                case "SelectPayment":
                                    applyPaymentMethod(args);
                                    break;
                                case "EditItem":
                                    saveItemEdit(editItemDialog);
                                    break;
                                case "DeleteItem":
                                    removeSelectedItem(editItemDialog);
                                    break;
                                case "OkDialog":
                                    showOkDialog();
                                    break;
                                case "WaitPaymentDialog":
                                    processPendingPayments();
                                    break;
                                case "PasswordDialog":
                                    // Processing stops here. The remaining chain, starting with
                                    // this command, is kept in passwordCommand, and the print pass
                                    // below is skipped for this button.
                                    showPasswordDialog();
                                    passwordCommand = recursive;
                                    return true;
                                case "ErrorDialog":
                                    showErrorDialog("");
                                    break;
                                case "SubtractQuantity":
                                    applyDiscount(args);
                                    break;
                                case "SubtractValue":
                                    applyItemDiscount(args);
                                    break;
                                case "AddQuantity":
                                    addAmount(args);
                                    break;
                                case "AddValue":
                                    addAmountToItem(args);
                                    break;
                                case "SetValue":
                                    setAmountText(args);
                                    break;
                                case "ScanDialog":
                                    showScanDialog();
                                    break;
                                case "PaymentDialog":
                                    showPaymentDialog();
                                    break;
                                case "CancelSaleDialog":
                                    showCancelSaleDialog();
                                    break;
                                case "EmailDialog":
                                    showEmailDialog();
                                    break;
                                case "Share":
                                    PaymentProcessor.getInstance(this).shareDocument(args);
                                    break;
                                case "Synchronize":
                                    resumeRefresh = true;
                                    PaymentProcessor.getInstance(this).openSplashScreen();
                                    break;
                                case "Settings":
                                    Intent intent = new Intent(this, SetupActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("Sync", args);
                                    startActivity(intent);
                                    break;
                                case "Flashlight":
                                    // Only sets the flag; nothing else in this class reads it.
                                    flashlightOn = true;
                                    break;
                                case "Ok":
                                    // Only the first showing dialog in this fixed order gets the
                                    // Ok. Reordering the checks changes which dialog a shared Ok
                                    // key confirms when several are open.
                                    if (alertDialog != null && alertDialog.isShowing())
                                        reopenDialog(alertDialog, PosSession.getInstance(this).getOperationMode());
                                    else if (discountDialog != null && discountDialog.isShowing())
                                        saveItemDescription(discountDialog);
                                    else if (editItemDialog != null && editItemDialog.isShowing())
                                        saveItemEdit(editItemDialog);
                                    else if (cardDialog != null && cardDialog.isShowing())
                                        confirmPriceEdit(cardDialog);
                                    else if (cashDialog != null && cashDialog.isShowing())
                                        confirmDiscountEdit(cashDialog);
                                    else if (cancelDialog != null && cancelDialog.isShowing())
                                        confirmSelection(cancelDialog);
                                    else if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                                        cancelSelectedSale(cancelNfceDialog);
                                    else if (printer != null && printer.isShowing())
                                        printer.submit();
                                    else if (numpadDialog != null && numpadDialog.isShowing())
                                        confirmNumpadValue(false);
                                    else if (clientDialog != null && clientDialog.isShowing())
                                        addItemByCode(clientDialog);
                                    else if (emailDialog != null && emailDialog.isShowing())
                                        emailDialog.dismiss();
                                    else if (passwordDialog != null && passwordDialog.isShowing())
                                        confirmPassword();
                                    else if (okDialog != null && okDialog.isShowing()) {
                                        dialogBusy = false;
                                        okDialog.dismiss();
                                    } else if (extraDialog != null && extraDialog.isShowing())
                                        extraDialog.dismiss();
                                    else if (confirmDialog != null && confirmDialog.isShowing())
                                        infoCommand = recursive;
                                    break;
                            }
                        }
                        // The second pass runs only when the command mentions PRINT (any case) or
                        // contains "CUT" in upper case. All print steps are queued between
                        // beginPrint and printReceipts in the order they are written.
                        if (b.getCommand().toUpperCase().contains("PRINT") || b.getCommand().contains("CUT")) {
                            PaymentProcessor.getInstance(this).beginPrint();
                            commands = b.getCommand().split(";");
                            for (String c : commands) {
                                String[] parts = c.split(",");
                                String cmd = parts[0];
                                String args = parts.length > 1 ? parts[1] : "";
                                switch (cmd) {
                                    case "PrintNFCe":
                                        PaymentProcessor.getInstance(this).addCustomPrint(args);
                                        break;
                                    case "PrintNFCeDemo":
                                        PaymentProcessor.getInstance(this).addCurrentPrint(args);
                                        break;
                                    case "PrintNFCeCancel":
                                        PaymentProcessor.getInstance(this).addSalePrint(args);
                                        break;
                                    case "PrintNFCeDemoCancel":
                                        PaymentProcessor.getInstance(this).addCashPrint(args);
                                        break;
                                    case "Print":
                                        PaymentProcessor.getInstance(this).addTemplatePage(args);
                                        break;
                                    case "PrintLogo":
                                        PaymentProcessor.getInstance(this).addLogoPrint();
                                        break;
                                    case "PrintOpen":
                                        PaymentProcessor.getInstance(this).buildCashClosingReport(args);
                                        break;
                                    case "PrintDeposit":
                                        PaymentProcessor.getInstance(this).buildSupplyReport(args);
                                        break;
                                    case "PrintWithdraw":
                                        PaymentProcessor.getInstance(this).buildRemovalReport(args);
                                        break;
                                    case "PrintClose":
                                        PaymentProcessor.getInstance(this).printCashClosing(args);
                                        break;
                                    case "PrintLast":
                                        PaymentProcessor.getInstance(this).reprintLast();
                                        break;
                                    case "PrintBill":
                                        PaymentProcessor.getInstance(this).printByType(args);
                                        break;
                                    case "CutPaper":
                                        PaymentProcessor.getInstance(this).applyToLastRow();
                                        break;
                                }
                            }
                            PaymentProcessor.getInstance(this).printReceipts();
                        }
                        // The first matching button ends the search even if later buttons share
                        // the same code.
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        busyGuard.hide();
                        // Keep looking at the remaining buttons
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Throws when the sale has no products, or when the payment dialog is open with no method
     * chosen. The caller catches the exception, which hides the busy overlay and still reports the
     * key as handled.
     */
    public void processPendingPayments() throws Exception {
        if (PosSession.getInstance(this).getCurrentSale().getProducts().size() <= 0) {
            ViewUtils.showToast(this, getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
            PaymentProcessor.getInstance(this).reset();
            showErrorDialog(getString(R.string.stNoProductsError));
            throw new Exception(getString(R.string.stNoProductsError));
        } else {
            if (alertDialog != null && alertDialog.isShowing()) {
                // 0 means no payment method has been picked in the open dialog.
                if (selectedPaymentId == 0) {
                    ViewUtils.showToast(this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
                    PaymentProcessor.getInstance(this).reset();
                    showErrorDialog(getString(R.string.PaymentMethodRequired));
                    throw new Exception(getString(R.string.PaymentMethodRequired));
                }
                // With the payment dialog open, the whole sale total is assigned to the single
                // selected method.
                ArrayList<OrderPayment2> payments = new ArrayList<>();
                int id = selectedPaymentId;
                OrderPayment2 op = new OrderPayment2();
                op.setPayment(id);
                op.setValue(computeTotal());
                payments.add(op);

                PaymentProcessor.getInstance(this).assignPayments(payments);
            }
            ArrayList<PendingPayment> payments = PaymentProcessor.getInstance(this).getPaymentSummary();
            if (payments.size() > 0) {
                for (PendingPayment pp : payments) {
                    // The wait dialog is looked up per payment by suffix: a suffix "2" gives the
                    // button code "WaitPaymentDialog2".
                    String pName = String.format("%s%s", "WaitPaymentDialog", pp.getSuffix());
                    // The current payment is taken out, so the list handed on holds only the ones
                    // still pending.
                    payments.remove(pp);
                    // The first payment whose wait dialog is configured is shown, and the loop
                    // stops. With no payments at all, the OK dialog is shown instead.
                    if (containsCode(pName)) {
                        showInformation(pName, pp.getAmount(), payments, pp.isCash(), pp.isAutoPrint());
                        break;
                    } else
                        showOkDialog();
                }
            } else
                showOkDialog();
        }
    }

    // Settings come as key=value pairs; a number in the key limits them to that position.
    public void applyStoredSettings(String key, int position, int order) {
        try {
            if (PosSession.getInstance(this).isLoaded()) {
                String settings = "";
                for (ReceiptPayment se : PosSession.getInstance(this).getServer().getEvents()) {
                    // Events are joined as "key=value|", for example "Start1=Print,a;Print,b|".
                    settings += String.format("%s=%s|", se.getKey(), se.getValue());
                }
                if (!settings.isEmpty()) {
                    // Line breaks and tabs are stripped so a value written over several lines
                    // stays inside one key=value pair.
                    settings = settings.replace("\n", "");
                    settings = settings.replace("\t", "");
                    settings = settings.replace("\r", "");
                    String[] listOfSettings = settings.split("\\|");
                    for (String s : listOfSettings) {
                        String[] pair = s.split("=");
                        // Entries without exactly one '=' are skipped, so a value that itself
                        // contains '=' is never applied.
                        if (pair.length != 2)
                            continue;
                        String k = pair[0];
                        String v = pair[1];
                        if (k != null && !k.isEmpty()) {
                            String p = "";
                            // The first digit run in the key is the position. "Start2" gives key
                            // "Start" and p "2", and every occurrence of "2" is removed from the
                            // key.
                            Matcher m = Pattern.compile("\\d+").matcher(k);
                            if (m.find())
                                p = m.group();
                            if (!p.isEmpty())
                                k = k.replace(p, "");
                            if (k.toUpperCase().equals(key.toUpperCase())) {
                                // A key with a different number ends the whole search instead of
                                // moving to the next entry. Keys without a number apply to any
                                // position, and position 0 accepts any number. A digit run too
                                // long for an int throws and is caught below.
                                if (position > 0 && !p.isEmpty() && Integer.parseInt(p) != position)
                                    return;
                                String[] orders = v.split(";");
                                for (String a : orders) {
                                    // Only the command name is passed on. "Print,x" runs "Print"
                                    // and its argument is dropped.
                                    String command = a.split(",")[0];
                                    runFunctionActions("", command);
                                }
                                // Only the first entry whose key matches is applied.
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only keyboard-sourced events are turned into key names and matched against button codes.
     * Events from other sources return false, so the view handles them normally.
     */
    public boolean handleScannerKey(KeyEvent keyEvent) {
        String key = "";
        if ((keyEvent.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
            key = AppUtils.keyEventToName(keyEvent);
            return executeCommands(key);
        }
        return false;
    }

    /**
     * Reloads the session lists and keeps only entries whose card type passes isInCategory.
     * itemGroups becomes the (code, receipt) pairs of the kept entries that have a receipt,
     * replacing the list first read from the session.
     */
    public void refreshSaleData() {
        paymentMethods2 = PosSession.getInstance(this).getBranches();
        categories = PosSession.getInstance(this).getProductGroups();
        cartItems = PosSession.getInstance(this).getTaxes();
        itemGroups = PosSession.getInstance(this).getPayments();

        ArrayList<TransactionResponse> items = new ArrayList<>();
        ArrayList<IdLabel> receipts = new ArrayList<>();
        for (TransactionResponse tp : cartItems) {
            if (isInCategory(tp.getCardType())) {
                items.add(tp);
                if (tp.getReceipt() != null && !tp.getReceipt().isEmpty())
                    receipts.add(new IdLabel(tp.getCode(), tp.getReceipt()));
            }
        }

        cartItems = items;
        itemGroups = receipts;

        // Cleared after reloading; Synchronize sets it again before opening the splash screen.
        resumeRefresh = false;
    }

    public void showCancelSaleDialog() {
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin), this, session, "CancelSaleDialog", "");
        // Any open generic dialog is closed first, so it doesn't stay behind the cancel dialog.
        builder.setView(this.getLayoutInflater().inflate(R.layout.dialog_cancel_sale, null));
        if (activeDialog != null)
            activeDialog.dismiss();
        cancelNfceDialog = builder.create();
        makeFullscreen(cancelNfceDialog);
        fitDialogToItem(cancelNfceDialog, "CancelSaleDialog");
        // An AlertDialog installs its content view during show(). The layout call and the
        // findViewById lookups below must come after it, or they find nothing.
        cancelNfceDialog.show();
        applyDialogLayout(cancelNfceDialog, "CancelSaleDialog");
        int size = session.getSettings().getFontSize();

        cancelSaleSpinner = (Spinner) cancelNfceDialog.findViewById(R.id.spinnerCancelSale);
        // The spinner lists the recent sales; its selection is what CancelNFCe and Ok cancel.
        paymentMethods = PaymentProcessor.getInstance(this).getRecentSales();
        PaymentSpinnerAdapter adapter = new PaymentSpinnerAdapter(this, paymentMethods, session);
        cancelSaleSpinner.setAdapter(adapter);
        scheduleAutoDismiss(cancelNfceDialog, "CancelSaleDialog");
        ViewUtils.disableOutsideCancel(cancelNfceDialog, session, "CancelSaleDialog");
        runFunctionActions("CancelSaleDialog", "");
    }

    public void showClientDialog(String position) {
        String label = String.format("%s%s", "ClientDialog", position);
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin), this, session, label, "");
        builder.setView(this.getLayoutInflater().inflate(R.layout.dialog_tax_number, null));
        clientDialog = builder.create();
        makeFullscreen(clientDialog);
        fitDialogToItem(clientDialog, label);
        clientDialog.show();
        applyDialogLayout(clientDialog, label);
        int size = session.getSettings().getFontSize();
        // A font size of 0 in the settings falls back to 14sp.
        size = size == 0 ? 14 : size;

        codeField = clientDialog.findViewById(R.id.etTaxNumber);
        // The field takes input from the keyboard or scanner rather than the on-screen keyboard.
        // Every key pressed in it goes through the button commands, so a key mapped to Ok submits
        // the code.
        disableSoftKeyboard(codeField);
        codeField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        codeField.requestFocus();
        codeField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                return handleScannerKey(keyEvent);
            }
        });
        // The field is prefilled with the current customer's number, or else with the stored CNPJ
        // when there is no customer.
        Organization org = PaymentProcessor.getInstance(this).getCustomer();
        if (org != null)
            codeField.setText(org.getNumber());
        else {
            String qrData = PaymentProcessor.getInstance(this).getCnpj();
            if (qrData != null && !qrData.isEmpty())
                codeField.setText(qrData);
        }
        // The timeout and outside-cancel settings are read under the plain name "ClientDialog",
        // while the title and layout use the numbered label.
        scheduleAutoDismiss(clientDialog, "ClientDialog");
        ViewUtils.disableOutsideCancel(clientDialog, session, "ClientDialog");
        runFunctionActions("ClientDialog", "");
    }

    public void showOtherDialog(String position) {
        String label = String.format("%s%s", "Dialog", position);
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin), this, session, label, "");
        builder.setView(this.getLayoutInflater().inflate(R.layout.dialog_others, null));
        if (activeDialog != null)
            activeDialog.dismiss();
        activeDialog = builder.create();
        makeFullscreen(activeDialog);
        fitDialogToItem(activeDialog, label);
        activeDialog.show();
        applyDialogLayout(activeDialog, label);
        // Text size comes from the per-dialog setting, then the global font size, then 14sp.
        int size = ViewUtils.getMaxLength(session, label);
        if (size == 0)
            size = session.getSettings().getFontSize();
        size = size == 0 ? 14 : size;

        TextView text = activeDialog.findViewById(R.id.tvDialog);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        ArrayList<String> texts = ViewUtils.getOptionList(session, label);
        // Each non-empty option overwrites the text, so the last non-empty one is shown. Quotes
        // are stripped before the HTML is parsed.
        for (String value : texts) {
            if (!value.isEmpty()) {
                text.setText(Html.fromHtml(value.replace("\"", "")));
                text.setVisibility(View.VISIBLE);
            }
        }

        ImageView icon = activeDialog.findViewById(R.id.ivDialog);
        TextView f = activeDialog.findViewById(R.id.tvDialogIcon);
        String iconName = ViewUtils.getFieldValue(session, label);
        String emoji = ViewUtils.getFieldDefault(session, label);
        // A named image takes precedence over a font icon. The lowercased name is tried as a PNG
        // and then as a GIF under the custom files folder. If neither file exists, no font icon is
        // tried either.
        if (emoji != null && !emoji.isEmpty()) {
            emoji = emoji.toLowerCase();
            String imagePath = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", emoji);
            File imgFile = new File(imagePath);
            if (imgFile.exists()) {
                icon.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
                icon.setVisibility(View.VISIBLE);
            } else {
                imagePath = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", emoji);
                imgFile = new File(imagePath);
                if (imgFile.exists()) {
                    Glide.with(this).load(imgFile).into(icon);
                    icon.setVisibility(View.VISIBLE);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface typeface1 = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface typeface2 = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface typeface3 = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");
            icon.setVisibility(View.GONE);
            f.setVisibility(View.VISIBLE);
            // The glyph is looked up in the regular, then solid, then fontastic set. The typeface
            // is switched with each attempt, so it always matches the set the glyph came from.
            String value = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(f, typeface1);
            if (value == null || value.isEmpty()) {
                value = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(f, typeface2);
                if (value == null || value.isEmpty()) {
                    value = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(f, typeface3);
                }
            }
            f.setText(value);
        }
        scheduleAutoDismiss(activeDialog, "CancelSaleDialog");
        ViewUtils.disableOutsideCancel(activeDialog, session, "CancelSaleDialog");

        runFunctionActions(label, "");
    }
}
