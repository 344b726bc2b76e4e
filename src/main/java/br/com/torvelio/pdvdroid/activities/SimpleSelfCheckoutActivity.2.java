package br.com.torvelio.pdvdroid.activities;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.g_2;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ProductOption2;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;

/**
 * This activity's buttons and function keys drive it through semicolon-separated command strings.
 */
public class SimpleSelfCheckoutActivity extends AppCompatActivity {
    /**
     * The field is static, so one ReceiptData is shared by every instance of this activity.
     */
    static ReceiptData session;

    private boolean flashlightOn = false;

    /**
     * The field is volatile, so a write on one thread is visible to reads on other threads.
     */
    private volatile boolean dialogBusy = false;

    private g_2 alertDialog;
    g_2 okDialog;
    private g_2 emailDialog;
    private g_2 cancelDialog;

    /**
     * This is reset to 0 whenever the close-all command runs.
     */
    private int paymentState = 0;
    /**
     * This holds the remaining commands captured when Ok hits the confirm dialog in
     * runFunctionActions.
     */
    private String infoCommand;
    /**
     * This holds the remaining commands, starting with PasswordDialog itself, captured when the
     * password dialog is shown.
     */
    private String passwordCommand;

    private g_2 clientDialog;
    private g_2 activeDialog;
    private g_2 cashDialog;
    private g_2 cardDialog;
    private g_2 discountDialog;
    private g_2 deleteDialog;
    private g_2 editItemDialog;
    private g_2 cancelNfceDialog;
    private g_2 numpadDialog;
    private g_2 otherDialog;
    private g_2 passwordDialog;
    private g_2 confirmDialog;

    private ProductOptionDialog printer;

    private ListView itemList;
    private LinearLayout editLayout, mainLayout, productLayout;

    public boolean resumeRefresh;

    private ProgressOverlay busyGuard;

    // Looks up the action list bound to a function button (digits in its name are ignored)
    // and runs it; falls back to menuAction when no configured action is found.
    private void runFunctionActions(String menu, String menuAction) {
        // Digits are stripped so numbered buttons share one entry, e.g. "MainWindowFunction2" is
        // looked up as "MainWindowFunction".
        if (menu != null && !menu.isEmpty())
            menu = menu.replaceAll("\\d", "");

        String action = menuAction;

        // Only the default branch can fall back to menuAction. For the two window functions the
        // session value is used even when it is null or empty, and that ends the call below.
        switch (menu) {
            case "MainWindowFunction":
                action = session.getMainWindowFunction();
                break;
            case "ProductWindowFunction":
                action = session.getProductWindowFunction();
                break;
            default:
                // The first option with this name and a non-empty action wins. Same-named options
                // with an empty action are skipped.
                for (ProductOption2 option : session.getFunctions()) {
                    if (option.getName().equals(menu)
                            && option.getAction() != null && !option.getAction().isEmpty()) {
                        action = option.getAction();
                        break;
                    }
                }
                break;
        }

        // With no configured action and an empty fallback nothing runs, not even the print pass.
        if ((action == null || action.isEmpty()))
            return;

        try {
            // A DIALOG tag followed by digits opens a numbered dialog before any command runs. The
            // number is the first run of digits anywhere in the action, so "ClientDialog12" opens
            // client dialog "12". If WaitPaymentDialog appears anywhere in the action, this step
            // is skipped for the whole action.
            if (action.toUpperCase().contains("DIALOG")
                    && !action.toUpperCase().contains("WaitPaymentDialog".toUpperCase())
                    && Pattern.compile("DIALOG\\d+").matcher(action.toUpperCase()).find()) {
                Matcher m = Pattern.compile("\\d+")
                        .matcher(action);
                // This always finds digits, because DIALOG\d+ has already matched. The dialog tag
                // itself matches no case in the command loop below, so the loop passes over it.
                if (m.find()) {
                    if (action.toUpperCase().contains("ClientDialog".toUpperCase()))
                        showClientDialog(m.group());
                    else
                        showOtherDialog(m.group());
                }
            }

            // Commands are separated by ';' and take at most one argument after ','. For example,
            // "AddValue,5;Print,2" gives AddValue with "5" and Print with "2". Text after a second
            // comma is ignored. Print commands match no case here and are left to the print pass.
            String[] actions = action.split(";");
            for (int a = 0; a < actions.length; a++) {
                String[] actionValue = actions[a].split(",");
                String act = actionValue[0];
                // A command without a comma gets an empty value, which Settings then passes on as
                // the Sync extra.
                String value = actionValue.length > 1 ? actionValue[1] : "";
                // the remaining commands, starting with the current one
                String functionCommand = String.join(";", Arrays.copyOfRange(actions, a, actions.length)) + ";";

                // For "A;B,1;C" while at B, functionCommand is "B,1;C;". It starts with the
                // current command and ends with ';'. Only PasswordDialog and the Ok branch for the
                // confirm dialog use it.
                switch (act) {
                    case "MainWindow":
                    // This closes every dialog and the printer option dialog, resets the payment
                    // state and returns to the main window layout. The pending task is cancelled
                    // first, then a refresh is scheduled.
                    case "CloseDialog":
                        if (alertDialog != null) alertDialog.dismiss();
                        if (activeDialog != null) activeDialog.dismiss();
                        if (cashDialog != null) cashDialog.dismiss();
                        if (cardDialog != null) cardDialog.dismiss();
                        if (discountDialog != null) discountDialog.dismiss();
                        if (deleteDialog != null) deleteDialog.dismiss();
                        if (editItemDialog != null) editItemDialog.dismiss();
                        if (cancelNfceDialog != null) cancelNfceDialog.dismiss();
                        if (numpadDialog != null) numpadDialog.dismiss();
                        if (clientDialog != null) clientDialog.dismiss();
                        if (printer != null) printer.close();
                        if (passwordDialog != null) passwordDialog.dismiss();
                        if (confirmDialog != null) confirmDialog.dismiss();

                        // dialogBusy is cleared before okDialog is dismissed, the same order the
                        // Ok branch uses.
                        dialogBusy = false;

                        if (okDialog != null) okDialog.dismiss();
                        if (otherDialog != null) otherDialog.dismiss();
                        if (cancelDialog != null) cancelDialog.dismiss();
                        if (emailDialog != null) emailDialog.dismiss();

                        paymentState = 0;

                        itemList.setVisibility(View.VISIBLE);
                        mainLayout.setVisibility(View.VISIBLE);
                        renderSection("MainWindow");

                        cancelPendingTask();
                        scheduleRefresh();
                        break;

                    case "Settings":
                        Intent intent = new Intent(this, SetupActivity.class);
                        // With CLEAR_TOP, if SetupActivity is already in the task, the activities
                        // above it are finished rather than a second one being pushed on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Sync", value);
                        startActivity(intent);
                        break;
                    case "Synchronize":
                        // The flag is raised before synchronize() is called.
                        resumeRefresh = true;
                        PaymentProcessor.get(this).synchronize();
                        break;
                    case "GetLastNFCe":
                    case "GetLastNFCeDemo":
                        // These two names are recognised but do nothing here.
                        break;
                    case "CancelNFCe":
                    case "CancelNFCeDemo":
                        // If the cancel dialog is open, the sale selected in it is cancelled.
                        // Otherwise the processor is called with 0. The normal and Demo names take
                        // the same path.
                        if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                            cancelSelectedSale(cancelNfceDialog);
                        else
                            PaymentProcessor.get(this).cancelNfce(0);
                        break;
                    case "CreateNFCe":
                        // If the alert dialog is open, it is updated with the mode instead of a
                        // new sale being finished. The Demo and Request cases follow the same
                        // rule.
                        if (alertDialog != null && alertDialog.isShowing())
                            updateDialog(alertDialog, PosConstants.ServerMode.NORMAL.getCode());
                        else
                            finishSale(PosConstants.ServerMode.NORMAL.getCode());
                        break;
                    case "CreateNFCeDemo":
                        if (alertDialog != null && alertDialog.isShowing())
                            updateDialog(alertDialog, PosConstants.ServerMode.DEMO.getCode());
                        else
                            finishSale(PosConstants.ServerMode.DEMO.getCode());
                        break;

                    case "CreateRequest":
                        if (alertDialog != null && alertDialog.isShowing())
                            updateDialog(alertDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                        else
                            validateSale();
                        break;
                    case "ProductWindow":
                        // The list, product and main layouts are hidden, and the edit layout is
                        // shown only after the product section is rendered.
                        itemList.setVisibility(View.GONE);
                        productLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.GONE);
                        renderSection("ProductWindow");
                        editLayout.setVisibility(View.VISIBLE);
                        break;

                    case "Flashlight":
                        // In the code here this is only ever set to true.
                        flashlightOn = true;
                        break;

                    case "SelectPayment":
                        applyPaymentMethod(value);
                        break;
                    case "AddValue":
                        addAmountToItem(value);
                        break;
                    case "SubtractValue":
                        applyItemDiscount(value);
                        break;
                    case "SetValue":
                        setAmountText(value);
                        break;
                    case "AddQuantity":
                        addAmount(value);
                        break;
                    case "SubtractQuantity":
                        applyDiscount(value);
                        break;
                    case "CancelSaleDialog":
                        showCancelSaleDialog();
                        break;
                    case "DeleteItem":
                        removeSelectedItem(editItemDialog);
                        break;
                    case "EditItem":
                        saveItemEdit(editItemDialog);
                        break;
                    case "PaymentDialog":
                        showPaymentDialog();
                        break;

                    case "ClearSale":
                        clearSale();
                        break;

                    case "EditItemDialog":
                        showEditItemDialog();
                        break;

                    case "EditPriceDialog":
                        showPriceEditDialog(false);
                        break;

                    case "EditQuantityDialog":
                        showQuantityEditDialog(false, false);
                        break;

                    case "ScanDialog":
                        showScanDialog();
                        break;


                    case "OkDialog":
                        showOkDialog();
                        break;
                    case "ErrorDialog":
                        showErrorDialog("");
                        break;
                    // Checks run in this fixed order and only the first showing dialog is
                    // confirmed. Reordering them changes which dialog wins when several are open
                    // at once.
                    case "Ok":
                        // confirms the first open dialog
                        if (alertDialog != null && alertDialog.isShowing()) {
                            // Ok uses the session's current server mode. CreateNFCe,
                            // CreateNFCeDemo and CreateRequest each force a fixed mode.
                            updateDialog(alertDialog, PosSession.getInstance(this).getServerMode());
                        } else if (deleteDialog != null && deleteDialog.isShowing()) {
                            confirmSelection(deleteDialog);
                        } else if (editItemDialog != null && editItemDialog.isShowing()) {
                            saveItemEdit(editItemDialog);
                        } else if (cardDialog != null && cardDialog.isShowing()) {
                            confirmPriceEdit(cardDialog);
                        } else if (cashDialog != null && cashDialog.isShowing()) {
                            confirmDiscountEdit(cashDialog);
                        } else if (discountDialog != null && discountDialog.isShowing()) {
                            confirmDiscount(discountDialog);
                        } else if (cancelNfceDialog != null && cancelNfceDialog.isShowing()) {
                            cancelSelectedSale(cancelNfceDialog);
                        } else if (printer != null && printer.isShowing()) {
                            printer.submit();
                        } else if (numpadDialog != null && numpadDialog.isShowing()) {
                            confirmNumpad(false);
                        } else if (clientDialog != null && clientDialog.isShowing()) {
                            addItemByCode(clientDialog);
                        } else if (emailDialog != null && emailDialog.isShowing()) {
                            emailDialog.dismiss();
                        } else if (passwordDialog != null && passwordDialog.isShowing()) {
                            confirmPassword();
                        } else if (okDialog != null && okDialog.isShowing()) {
                            dialogBusy = false;
                            okDialog.dismiss();
                        } else if (otherDialog != null && otherDialog.isShowing()) {
                            otherDialog.dismiss();
                        } else if (confirmDialog != null && confirmDialog.isShowing()) {
                            // Ok on the confirm dialog leaves it open and stores the remaining
                            // commands, starting with this Ok. runActions dismisses it instead.
                            infoCommand = functionCommand;
                        }
                        break;
                    case "WaitPaymentDialog":
                        processPendingPayments();
                        break;
                    case "EmailDialog":
                        showEmailDialog();
                        break;
                    case "PasswordDialog":
                        showPasswordDialog();
                        // the rest of the commands runs after the password is confirmed
                        passwordCommand = functionCommand;
                        // Returning here also skips the print pass below, so print commands in
                        // this action are held back as well.
                        return;
                    case "Share":
                        PaymentProcessor.get(this).share(value);
                        break;
                }
            }

            // Printing is a second pass over the same list. Every print command therefore runs
            // after all other commands, inside one beginPrint/endPrint bracket, wherever it sits
            // in the list. The test is a plain substring match on the upper-cased text, so a value
            // containing "print" or "cut" also triggers beginPrint/endPrint.
            if (action.toUpperCase().contains("PRINT")
                    || action.toUpperCase().contains("CUT")) {
                PaymentProcessor.get(this).beginPrint();

                String[] printActions = action.split(";");
                for (String actionValue : printActions) {
                    String[] act = actionValue.split(",");
                    String value = act.length > 1 ? act[1] : "";

                    switch (act[0]) {
                        case "Print":
                            PaymentProcessor.get(this).print(value);
                            break;
                        case "PrintDeposit":
                            PaymentProcessor.get(this).printDeposit(value);
                            break;
                        case "PrintWithdraw":
                            PaymentProcessor.get(this).printWithdraw(value);
                            break;
                        case "PrintOpen":
                            PaymentProcessor.get(this).printOpen(value);
                            break;
                        case "PrintClose":
                            PaymentProcessor.get(this).printClose(value);
                            break;
                        case "PrintBill":
                            PaymentProcessor.get(this).printBill(value);
                            break;
                        case "PrintNFCe":
                            PaymentProcessor.get(this).printNfce(value);
                            break;
                        case "PrintNFCeDemo":
                            PaymentProcessor.get(this).printNfceDemo(value);
                            break;
                        case "PrintNFCeCancel":
                            PaymentProcessor.get(this).printNfceCancel(value);
                            break;
                        case "PrintNFCeDemoCancel":
                            PaymentProcessor.get(this).printNfceDemoCancel(value);
                            break;
                        case "PrintLogo":
                            PaymentProcessor.get(this).printLogo();
                            break;
                        case "CutPaper":
                            PaymentProcessor.get(this).cutPaper();
                            break;
                        case "PrintLast":
                            PaymentProcessor.get(this).printLast();
                            break;
                    }
                }

                PaymentProcessor.get(this).endPrint();
            }

        } catch (Exception e) {
            // Any exception stops the remaining commands and the print pass. The busy overlay is
            // hidden so it is not left on screen.
            e.printStackTrace();
            busyGuard.hide();
        }
    }

    /**
     * This runs a command string directly, with no function lookup and no numbered-dialog step.
     * The command set matches runFunctionActions, except that PasswordDialog is not handled and Ok
     * does not check the password dialog.
     */
    private void runActions(String actions) {
        // Null or empty input does nothing, including no print pass.
        if (actions == null || actions.isEmpty()) return;

        try {
            String[] allActions = actions.split(";");
            for (String actionValue : allActions) {
                String[] act = actionValue.split(",");
                String value = act.length > 1 ? act[1] : "";

                    switch (act[0]) {
                    case "MainWindow":
                    case "CloseDialog":
                        if (alertDialog != null) alertDialog.dismiss();
                        if (activeDialog != null) activeDialog.dismiss();
                        if (cashDialog != null) cashDialog.dismiss();
                        if (cardDialog != null) cardDialog.dismiss();
                        if (discountDialog != null) discountDialog.dismiss();
                        if (deleteDialog != null) deleteDialog.dismiss();
                        if (editItemDialog != null) editItemDialog.dismiss();
                        if (cancelNfceDialog != null) cancelNfceDialog.dismiss();
                        if (numpadDialog != null) numpadDialog.dismiss();
                        if (clientDialog != null) clientDialog.dismiss();
                        if (printer != null) printer.close();
                        if (passwordDialog != null) passwordDialog.dismiss();
                        if (confirmDialog != null) confirmDialog.dismiss();

                        dialogBusy = false;

                        if (okDialog != null) okDialog.dismiss();
                        if (otherDialog != null) otherDialog.dismiss();
                        if (cancelDialog != null) cancelDialog.dismiss();
                        if (emailDialog != null) emailDialog.dismiss();

                        paymentState = 0;

                        itemList.setVisibility(View.VISIBLE);
                        mainLayout.setVisibility(View.VISIBLE);
                        renderSection("MainWindow");

                        cancelPendingTask();
                        scheduleRefresh();

                        break;
                    case "Settings":
                        Intent intent = new Intent(this, SetupActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Sync", value);
                        startActivity(intent);
                        break;
                    case "Synchronize":
                        resumeRefresh = true;
                        PaymentProcessor.get(this).synchronize();
                        break;
                    case "GetLastNFCe":
                    case "GetLastNFCeDemo":
                        break;
                    case "CancelNFCe":
                    case "CancelNFCeDemo":
                        if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                            cancelSelectedSale(cancelNfceDialog);
                        else
                            PaymentProcessor.get(this).cancelNfce(0);
                        break;
                    case "CreateNFCe":
                        if (alertDialog != null && alertDialog.isShowing())
                            updateDialog(alertDialog, PosConstants.ServerMode.NORMAL.getCode());
                        else
                            finishSale(PosConstants.ServerMode.NORMAL.getCode());
                        break;
                    case "CreateNFCeDemo":
                        if (alertDialog != null && alertDialog.isShowing())
                            updateDialog(alertDialog, PosConstants.ServerMode.DEMO.getCode());
                        else
                            finishSale(PosConstants.ServerMode.DEMO.getCode());
                        break;

                    case "CreateRequest":
                        if (alertDialog != null && alertDialog.isShowing())
                            updateDialog(alertDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                        else
                            validateSale();
                        break;
                    case "ProductWindow":
                        itemList.setVisibility(View.GONE);
                        productLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.GONE);
                        renderSection("ProductWindow");
                        editLayout.setVisibility(View.VISIBLE);
                        break;

                    case "Flashlight":
                        flashlightOn = true;
                        break;

                    case "SelectPayment":
                        applyPaymentMethod(value);
                        break;
                    case "AddValue":
                        addAmountToItem(value);
                        break;
                    case "SubtractValue":
                        applyItemDiscount(value);
                        break;
                    case "SetValue":
                        setAmountText(value);
                        break;
                    case "AddQuantity":
                        addAmount(value);
                        break;
                    case "SubtractQuantity":
                        applyDiscount(value);
                        break;
                    case "CancelSaleDialog":
                        showCancelSaleDialog();
                        break;
                    case "DeleteItem":
                        removeSelectedItem(editItemDialog);
                        break;
                    case "EditItem":
                        saveItemEdit(editItemDialog);
                        break;
                    case "PaymentDialog":
                        showPaymentDialog();
                        break;

                    case "ClearSale":
                        clearSale();
                        break;
                    case "EditItemDialog":
                        showEditItemDialog();
                        break;

                    case "EditPriceDialog":
                        showPriceEditDialog(false);
                        break;
                    case "EditQuantityDialog":
                        showQuantityEditDialog(false, false);
                        break;
                    case "ScanDialog":
                        showScanDialog();
                        break;

                    case "OkDialog":
                        showOkDialog();
                        break;
                    case "ErrorDialog":
                        showErrorDialog("");
                        break;
                    case "Ok":
                        // confirms the first open dialog
                        if (alertDialog != null && alertDialog.isShowing()) {
                            updateDialog(alertDialog, PosSession.getInstance(this).getServerMode());
                        } else if (deleteDialog != null && deleteDialog.isShowing())
                            confirmSelection(deleteDialog);
                        else if (editItemDialog != null && editItemDialog.isShowing()) {
                            saveItemEdit(editItemDialog);
                        } else if (cardDialog != null && cardDialog.isShowing()) {
                            confirmPriceEdit(cardDialog);
                        } else if (cashDialog != null && cashDialog.isShowing()) {
                            confirmDiscountEdit(cashDialog);
                        } else if (discountDialog != null && discountDialog.isShowing()) {
                            confirmDiscount(discountDialog);
                        } else if (cancelNfceDialog != null && cancelNfceDialog.isShowing()) {
                            cancelSelectedSale(cancelNfceDialog);
                        } else if (printer != null && printer.isShowing()) {
                            printer.submit();
                        } else if (numpadDialog != null && numpadDialog.isShowing()) {
                            confirmNumpad(false);
                        } else if (clientDialog != null && clientDialog.isShowing()) {
                            addItemByCode(clientDialog);
                        } else if (emailDialog != null && emailDialog.isShowing()) {
                            emailDialog.dismiss();
                        } else if (okDialog != null && okDialog.isShowing()) {
                            dialogBusy = false;
                            okDialog.dismiss();
                        } else if (otherDialog != null && otherDialog.isShowing()) {
                            otherDialog.dismiss();
                        } else if (confirmDialog != null && confirmDialog.isShowing()) {
                            // Here Ok dismisses the confirm dialog. runFunctionActions keeps it
                            // open and stores the remaining commands in infoCommand instead.
                            confirmDialog.dismiss();
                        }
                        break;
                    case "WaitPaymentDialog":
                        processPendingPayments();
                        break;
                    case "EmailDialog":
                        showEmailDialog();
                        break;
                    case "Share":
                        PaymentProcessor.get(this).share(value);
                        break;
                }
            }

            // This is the same second print pass as in runFunctionActions: print commands run
            // last, in one bracket, and a substring match on the upper-cased text triggers it.
            if (actions.toUpperCase().contains("PRINT")
                    || actions.toUpperCase().contains("CUT")) {
                PaymentProcessor.get(this).beginPrint();

                String[] finalActions = actions.split(";");
                for (String actionValue : finalActions) {
                    String[] act = actionValue.split(",");
                    String value = act.length > 1 ? act[1] : "";

                    switch (act[0]) {
                        case "Print":
                            PaymentProcessor.get(this).print(value);
                            break;
                        case "PrintDeposit":
                            PaymentProcessor.get(this).printDeposit(value);
                            break;
                        case "PrintWithdraw":
                            PaymentProcessor.get(this).printWithdraw(value);
                            break;
                        case "PrintOpen":
                            PaymentProcessor.get(this).printOpen(value);
                            break;
                        case "PrintClose":
                            PaymentProcessor.get(this).printClose(value);
                            break;
                        case "PrintBill":
                            PaymentProcessor.get(this).printBill(value);
                            break;
                        case "PrintNFCe":
                            PaymentProcessor.get(this).printNfce(value);
                            break;
                        case "PrintNFCeDemo":
                            PaymentProcessor.get(this).printNfceDemo(value);
                            break;
                        case "PrintNFCeCancel":
                            PaymentProcessor.get(this).printNfceCancel(value);
                            break;
                        case "PrintNFCeDemoCancel":
                            PaymentProcessor.get(this).printNfceDemoCancel(value);
                            break;
                        case "PrintLogo":
                            PaymentProcessor.get(this).printLogo();
                            break;
                        case "CutPaper":
                            PaymentProcessor.get(this).cutPaper();
                            break;
                        case "PrintLast":
                            PaymentProcessor.get(this).printLast();
                            break;
                    }
                }

                PaymentProcessor.get(this).endPrint();
            }

        } catch (Exception e) {
            // Any exception stops the remaining commands and the print pass, and the busy overlay
            // is hidden.
            e.printStackTrace();
            busyGuard.hide();
        }
    }

}
