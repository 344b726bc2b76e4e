package br.com.torvelio.pdvdroid.activities;

import android.content.Intent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.g_2;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.torvelio.pdvdroid.R;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ProductOption2;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;

/**
 * Self-checkout screen whose buttons are driven by command strings of ';'-separated steps, each
 * "Task" or "Task,argument".
 */
public class SelfCheckoutActivity extends AppCompatActivity {

    // -- Class field declarations --

    static ReceiptData config;

    private ProductOptionDialog keypadView;

    private LinearLayout actionBarLayout;

    private int pendingStep;

    private LinearLayout detailsLayout2;
    private LinearLayout detailsLayout;
    private LinearLayout productWindowLayout;

    private g_2 discountDialog;
    private g_2 customerDialog;
    g_2 infoDialog;
    private g_2 alertDialog;
    private g_2 itemDialog2;
    private g_2 confirmDialog;
    private g_2 addDialog;

    private g_2 editOptionsDialog;
    private g_2 itemDialog;
    private g_2 okDialog;

    private g_2 cancelNfceDialog;

    private ListView productList;

    /**
     * Volatile, so a change made here is seen by any other thread that reads it.
     */
    private volatile boolean dialogShowing = false;

    private g_2 cancelDialog;

    private g_2 errorDialog;

    private g_2 priceDialog;

    private g_2 passwordDialog;

    private g_2 paymentDialog;

    /**
     * Holds the unrun command tail, ending in ';', captured when Ok reaches the ok dialog.
     */
    private String pendingDialogTag;

    private boolean flashlightOn;

    /**
     * Holds the command tail, ending in ';', left unrun when a password prompt interrupts an
     * action.
     */
    private String deferredCommands;

    private int currentId;

    public boolean pendingRefresh;

    private ProgressOverlay cancelGuard;

    /**
     * Resolves a button's function name to an action string and runs it. The action has the form
     * "Task,arg;Task,arg;...". MainWindowFunction and ProductWindowFunction take their action from
     * config. Any other name takes it from the discount options, with custom as the fallback. A
     * null or empty resolved action does nothing.
     */
    private void executeFunction(String functionName, String custom) {
        String action;

        // Numbered buttons share the action of their base function name
        if (functionName != null && !functionName.isEmpty())
        {
            // Every digit is removed, wherever it sits. "Button12" becomes "Button" and "F1x2"
            // becomes "Fx", so any option name compared against it must be digit-free.
            functionName = functionName.replaceAll("\\d","");
        }

        switch (functionName) {
            case "MainWindowFunction":
                action = config.getPaymentMethod();
                break;
            case "ProductWindowFunction":
                action = config.getCnpj();
                break;
            default:
                action = custom;
                // Falls back to the caller's custom action unless a discount option has exactly
                // the stripped name and a non-empty action. The first such option wins. A matching
                // name with an empty action is passed over and the search goes on.
                for (ProductOption2 opt : config.getDiscounts()) {
                    if (opt.getName().equals(functionName)) {
                        if (opt.getAction() != null && !opt.getAction().isEmpty()) {
                            action = opt.getAction();
                            // This break leaves only the for loop. The break after the loop then
                            // leaves the switch.
                            break;
                        }
                    }
                }
                break;
        }

        // Nothing runs, print pass included, when no action is resolved.
        if (action == null || action.isEmpty())
            return;

        try {

            // The DIALOG test is case-insensitive and skips anything containing WaitPaymentDialog,
            // so that command is left to the step loop below. The id is the first run of digits
            // anywhere in the original action, not necessarily the run after DIALOG. For example,
            // "Dialog12" gives "12". After a dialog is shown, execution still falls through to the
            // step loop, where a step such as "Dialog12" matches no case and is ignored.
            if (action.toUpperCase().contains("DIALOG") && !action.toUpperCase().contains("WaitPaymentDialog".toUpperCase()))
            {
                String padrao = "DIALOG\\d+";
                Pattern p = Pattern.compile(padrao);
                Matcher n = p.matcher(action.toUpperCase());
                String id;
                if (n.find()) {
                    padrao = "\\d+";
                    p = Pattern.compile(padrao);
                    n = p.matcher(action);

                    if (n.find()) {

                        id = n.group();
                        // The ClientDialog test looks at the whole action, not just the matched
                        // DIALOG token.
                        if (action.toUpperCase().contains("ClientDialog".toUpperCase())) {
                            showClientDialog(id);
                        } else showDialogById(id);
                    }
                }
            }

            // String.split drops trailing empty segments, so a final ';' adds no step. Only
            // parts[1] is kept as the argument, so "SetValue,1,50" passes "1". A task name with no
            // case here is ignored silently.
            String[] stepList = action.split(";");
            for (int i = 0; i < stepList.length; i++) {
                String[] parts = stepList[i].split(",");
                String task = parts[0];
                String argument = parts.length > 1 ? parts[1] : "";
                // Commands from the current one to the end, kept to resume later
                String remainingData = String.join(";", Arrays.copyOfRange(stepList, i, stepList.length)) + ";";
                switch (task) {
                    // Only the first showing dialog in this chain receives Ok. If several are open
                    // at once, this order decides which one is confirmed.
                    case "Ok":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            changeDialogMode(paymentDialog, PosSession.getInstance(this).getOperationMode());
                        }
                        else if (itemDialog != null && itemDialog.isShowing())
                        {
                            confirmItemOption(itemDialog);
                        }
                        else if (priceDialog != null && priceDialog.isShowing())
                        {
                            editSaleItem(priceDialog);
                        }
                        else if (discountDialog != null && discountDialog.isShowing())
                        {
                            saveQuantityInput(discountDialog);
                        }
                        else if (customerDialog != null && customerDialog.isShowing())
                        {
                            saveValueInput(customerDialog);
                        }
                        else if (editOptionsDialog != null && editOptionsDialog.isShowing())
                        {
                            confirmSelection(editOptionsDialog);
                        }
                        else if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                        {
                            cancelSelectedSale(cancelNfceDialog);
                        }
                        else if (keypadView != null && keypadView.isShowing())
                        {
                            keypadView.submit();
                        }
                        else if (itemDialog2 != null && itemDialog2.isShowing())
                        {
                            setDialogActive(false);
                        }
                        else if (errorDialog != null && errorDialog.isShowing())
                        {
                            saveQuantityDialog(errorDialog);
                        }
                        else if (addDialog != null && addDialog.isShowing())
                        {
                            addDialog.dismiss();
                        }
                        else if (passwordDialog != null && passwordDialog.isShowing())
                        {
                            confirmPassword();
                        }
                        else if (infoDialog != null && infoDialog.isShowing())
                        {
                            dialogShowing = false;
                            infoDialog.dismiss();
                        }
                        else if (alertDialog != null && alertDialog.isShowing())
                        {
                            alertDialog.dismiss();
                        }
                        else if (okDialog != null && okDialog.isShowing())
                        {
                            // The okDialog is left open. Only the unrun command tail, including
                            // this "Ok", is stored for later.
                            pendingDialogTag = remainingData;
                        }
                        break;
                    case "Flashlight":
                        flashlightOn = true;
                        break;
                    case "Synchronize":
                        pendingRefresh = true;
                        PaymentProcessor.getInstance(this).openSplashScreen();
                        break;
                    // Returning here ends the whole call. Later steps and the print pass below do
                    // not run now. Their tail, starting with "PasswordDialog" itself, is held in
                    // deferredCommands.
                    case "PasswordDialog":
                        showPasswordDialog();
                        deferredCommands = remainingData;
                        return;
                    case "ClearSale":
                        resetSale();
                        break;
                    case "AddValue":
                        addToUnitPrice(argument);
                        break;
                    case "SubtractValue":
                        subtractFromPaymentAmount(argument);
                        break;
                    case "SetValue":
                        setUnitPrice(argument);
                        break;
                    case "CloseDialog":
                    // CloseDialog and MainWindow behave identically. Each closes every dialog and
                    // returns to the main window.
                    case "MainWindow":
                        if (paymentDialog != null) paymentDialog.dismiss();
                        if (cancelDialog != null) cancelDialog.dismiss();
                        if (customerDialog != null) customerDialog.dismiss();
                        if (discountDialog != null) discountDialog.dismiss();
                        if (editOptionsDialog != null) editOptionsDialog.dismiss();
                        if (itemDialog != null) itemDialog.dismiss();
                        if (priceDialog != null) priceDialog.dismiss();
                        if (cancelNfceDialog != null) cancelNfceDialog.dismiss();
                        if (itemDialog2 != null) itemDialog2.dismiss();
                        if (errorDialog != null) errorDialog.dismiss();
                        // The keypad view is cancelled rather than dismissed, so any half-entered
                        // selection is discarded.
                        if (keypadView != null) keypadView.cancelSelection();
                        if (passwordDialog != null) passwordDialog.dismiss();
                        if (okDialog != null) okDialog.dismiss();
                        // The flag is cleared before the info dialog closes, the same order used
                        // by the Ok branch for infoDialog.
                        dialogShowing = false;
                        if (infoDialog != null) infoDialog.dismiss();
                        if (infoDialog != null) infoDialog.dismiss();
                        if (alertDialog != null) alertDialog.dismiss();
                        if (confirmDialog != null) confirmDialog.dismiss();
                        if (addDialog != null) addDialog.dismiss();

                        // MainWindow and ProductWindow set the same views to opposite
                        // visibilities. A view added to one case needs the matching change in the
                        // other.
                        pendingStep = 0;
                        productList.setVisibility(View.VISIBLE);
                        actionBarLayout.setVisibility(View.VISIBLE);

                        populateWindow("MainWindow");

                        detailsLayout.setVisibility(View.GONE);

                        currentId = 0;
                        refreshGrid("MainWindow");
                        cancelScheduledUpdate();

                        refreshMainState();
                        break;
                    case "ProductWindow":
                        productList.setVisibility(View.GONE);
                        detailsLayout2.setVisibility(View.GONE);
                        detailsLayout.setVisibility(View.VISIBLE);
                        actionBarLayout.setVisibility(View.GONE);

                        populateWindow("ProductWindow");
                        productWindowLayout.setVisibility(View.VISIBLE);
                        // The group strip is scrolled back to its start each time the product
                        // window opens.
                        HorizontalScrollView hs = findViewById(R.id.hsvGroups);
                        hs.scrollTo(0, 0);
                        refreshGrid("ProductWindow");
                        break;
                    case "PaymentDialog":
                        showPaymentDialog();
                        break;
                    case "SelectPayment":
                        selectPaymentMethod(argument);
                        break;
                    // While the payment dialog is showing, this only switches the dialog's mode
                    // and does not complete the sale. With no payment dialog open, the sale is
                    // completed at once in this mode.
                    case "CreateNFCe":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            changeDialogMode(paymentDialog, PosConstants.ServerMode.NORMAL.getCode());
                        }
                        else completeSale(PosConstants.ServerMode.NORMAL.getCode());
                        break;
                    case "CreateNFCeDemo":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            changeDialogMode(paymentDialog, PosConstants.ServerMode.DEMO.getCode());
                        }
                        else completeSale(PosConstants.ServerMode.DEMO.getCode());
                        break;
                    // Unlike the two NFCe commands, with no payment dialog open this validates the
                    // sale instead of completing it.
                    case "CreateRequest":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            changeDialogMode(paymentDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                        }
                        else validateSale();
                        break;
                    // Accepted but has no effect in this loop.
                    case "GetLastNFCe":
                    case "GetLastNFCeDemo":
                        break;
                    case "CancelNFCe":
                    case "CancelNFCeDemo":
                        // With no cancellation dialog showing, cancelSale is called with 0.
                        if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                        {
                            cancelSelectedSale(cancelNfceDialog);
                        }
                        else
                            PaymentProcessor.getInstance(this).cancelSale(0);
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
                    // The price dialog reference is passed whether or not it is showing or has
                    // been created.
                    case "DeleteItem":
                        removeSaleItem(priceDialog);
                        break;
                    case "EditItem":
                        editSaleItem(priceDialog);
                        break;
                    case "AddQuantity":
                        addToQuantity(argument);
                        break;
                    case "SubtractQuantity":
                        subtractFromItemAmount(argument);
                        break;
                    case "OkDialog":
                        showOkDialog();
                        break;
                    case "WaitPaymentDialog":
                        showWaitPaymentDialog();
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
                    case "Share":
                        PaymentProcessor.getInstance(this).shareDocument(argument);
                        break;
                    case "Settings":
                        // CLEAR_TOP finishes any activities above an existing SetupActivity in the
                        // back stack. The "Sync" extra is "" when the step has no argument.
                        Intent intent = new Intent(this, SetupActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Sync", argument);
                        startActivity(intent);
                        break;
                }
            }

            // The print pass runs after every UI step above, not interleaved with them. It
            // triggers on "PRINT" or "CUT" anywhere in the action, in any case. Then beginPrint
            // and printReceipts bracket the run even when no step below is a print task.
            if (action.toUpperCase().contains("PRINT") || action.toUpperCase().contains("CUT")) {
                PaymentProcessor.getInstance(this).beginPrint();
                stepList = action.split(";");
                // Print steps are queued in the order they appear in the action. Non-print steps
                // fall to default and are skipped.
                for (String tarefa : stepList) {
                    String[] parts = tarefa.split(",");
                    String task = parts[0];
                    String argument = parts.length > 1 ? parts[1] : "";
                    switch (task) {
                        case "PrintLogo":
                            PaymentProcessor.getInstance(this).addLogoPrint();
                            break;
                        case "Print":
                            PaymentProcessor.getInstance(this).addTemplatePage(argument);
                            break;
                        case "PrintOpen":
                            PaymentProcessor.getInstance(this).buildCashClosingReport(argument);
                            break;
                        case "PrintClose":
                            PaymentProcessor.getInstance(this).printCashClosing(argument);
                            break;
                        case "PrintBill":
                            PaymentProcessor.getInstance(this).printByType(argument);
                            break;
                        case "PrintDeposit":
                            PaymentProcessor.getInstance(this).buildSupplyReport(argument);
                            break;
                        case "PrintWithdraw":
                            PaymentProcessor.getInstance(this).buildRemovalReport(argument);
                            break;
                        case "PrintNFCe":
                            PaymentProcessor.getInstance(this).addCustomPrint(argument);
                            break;
                        case "PrintNFCeCancel":
                            PaymentProcessor.getInstance(this).addSalePrint(argument);
                            break;
                        case "PrintNFCeDemo":
                            PaymentProcessor.getInstance(this).addCurrentPrint(argument);
                            break;
                        case "PrintNFCeDemoCancel":
                            PaymentProcessor.getInstance(this).addCashPrint(argument);
                            break;
                        case "CutPaper":
                            PaymentProcessor.getInstance(this).applyToLastRow();
                            break;
                        case "PrintLast":
                            PaymentProcessor.getInstance(this).reprintLast();
                            break;
                        default:
                            break;
                    }
                }
                PaymentProcessor.getInstance(this).printReceipts();
            }
        }
        catch (Exception e)
        {
            // Any exception stops the remaining steps and the print pass. It is not rethrown, and
            // the progress overlay is hidden so the screen does not stay blocked.
            e.printStackTrace();
            cancelGuard.hide();
        }
    }

    /**
     * Runs an already-resolved action string with the same step and print handling as
     * executeFunction. It differs in three ways: there is no name lookup or DIALOG-id parsing,
     * there is no PasswordDialog step, and Ok on the ok dialog dismisses it instead of storing the
     * remaining steps. A null or empty flow does nothing.
     */
    private void runActionList(String actionFlow) {
        if (actionFlow == null || actionFlow.isEmpty()) return;

        try {

            // Steps run in order to the end. No step here stops the loop early.
            String[] stepList = actionFlow.split(";");
            for (String task1 : stepList) {
                String[] parts = task1.split(",");
                String task = parts[0];
                String argument = parts.length > 1 ? parts[1] : "";
                switch (task) {
                    case "Ok":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            changeDialogMode(paymentDialog, PosSession.getInstance(this).getOperationMode());
                        }
                        else if (itemDialog != null && itemDialog.isShowing())
                        {
                            confirmItemOption(itemDialog);
                        }
                        else if (priceDialog != null && priceDialog.isShowing())
                        {
                            editSaleItem(priceDialog);
                        }
                        else if (discountDialog != null && discountDialog.isShowing())
                        {
                            saveQuantityInput(discountDialog);
                        }
                        else if (customerDialog != null && customerDialog.isShowing())
                        {
                            saveValueInput(customerDialog);
                        }
                        else if (editOptionsDialog != null && editOptionsDialog.isShowing())
                        {
                            confirmSelection(editOptionsDialog);
                        }
                        else if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                        {
                            cancelSelectedSale(cancelNfceDialog);
                        }
                        else if (keypadView != null && keypadView.isShowing())
                        {
                            keypadView.submit();
                        }
                        else if (itemDialog2 != null && itemDialog2.isShowing())
                        {
                            setDialogActive(false);
                        }
                        else if (errorDialog != null && errorDialog.isShowing())
                        {
                            saveQuantityDialog(errorDialog);
                        }
                        else if (addDialog != null && addDialog.isShowing())
                        {
                            addDialog.dismiss();
                        }
                        else if (infoDialog != null && infoDialog.isShowing())
                        {
                            dialogShowing = false;
                            infoDialog.dismiss();
                        }
                        else if (alertDialog != null && alertDialog.isShowing())
                        {
                            alertDialog.dismiss();
                        }
                        else if (okDialog != null && okDialog.isShowing())
                        {
                            // Here the ok dialog is closed and no command tail is kept.
                            okDialog.dismiss();
                        }
                        break;
                    case "Flashlight":
                        flashlightOn = true;
                        break;
                    case "Synchronize":
                        pendingRefresh = true;
                        PaymentProcessor.getInstance(this).openSplashScreen();
                        break;
                    case "ClearSale":
                        resetSale();
                        break;
                    case "AddValue":
                        addToUnitPrice(argument);
                        break;
                    case "SubtractValue":
                        subtractFromPaymentAmount(argument);
                        break;
                    case "SetValue":
                        setUnitPrice(argument);
                        break;
                    case "CloseDialog":
                    case "MainWindow":
                        if (paymentDialog != null) paymentDialog.dismiss();
                        if (cancelDialog != null) cancelDialog.dismiss();
                        if (customerDialog != null) customerDialog.dismiss();
                        if (discountDialog != null) discountDialog.dismiss();
                        if (editOptionsDialog != null) editOptionsDialog.dismiss();
                        if (itemDialog != null) itemDialog.dismiss();
                        if (priceDialog != null) priceDialog.dismiss();
                        if (cancelNfceDialog != null) cancelNfceDialog.dismiss();
                        if (itemDialog2 != null) itemDialog2.dismiss();
                        if (errorDialog != null) errorDialog.dismiss();
                        if (keypadView != null) keypadView.cancelSelection();
                        if (passwordDialog != null) passwordDialog.dismiss();
                        if (okDialog != null) okDialog.dismiss();
                        // Cleared before the info dialog closes, as in the Ok branch above.
                        dialogShowing = false;
                        if (infoDialog != null) infoDialog.dismiss();
                        if (alertDialog != null) alertDialog.dismiss();
                        if (confirmDialog != null) confirmDialog.dismiss();
                        if (addDialog != null) addDialog.dismiss();

                        pendingStep = 0;
                        productList.setVisibility(View.VISIBLE);
                        actionBarLayout.setVisibility(View.VISIBLE);

                        populateWindow("MainWindow");

                        detailsLayout.setVisibility(View.GONE);

                        currentId = 0;
                        refreshGrid("MainWindow");
                        cancelScheduledUpdate();

                        refreshMainState();
                        break;
                    case "ProductWindow":
                        productList.setVisibility(View.GONE);
                        detailsLayout2.setVisibility(View.GONE);
                        detailsLayout.setVisibility(View.VISIBLE);
                        actionBarLayout.setVisibility(View.GONE);

                        populateWindow("ProductWindow");
                        productWindowLayout.setVisibility(View.VISIBLE);
                        HorizontalScrollView hs = findViewById(R.id.hsvGroups);
                        hs.scrollTo(0, 0);
                        refreshGrid("ProductWindow");
                        break;
                    case "PaymentDialog":
                        showPaymentDialog();
                        break;
                    case "SelectPayment":
                        selectPaymentMethod(argument);
                        break;
                    case "CreateNFCe":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            changeDialogMode(paymentDialog, PosConstants.ServerMode.NORMAL.getCode());
                        }
                        else completeSale(PosConstants.ServerMode.NORMAL.getCode());
                        break;
                    case "CreateNFCeDemo":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            changeDialogMode(paymentDialog, PosConstants.ServerMode.DEMO.getCode());
                        }
                        else completeSale(PosConstants.ServerMode.DEMO.getCode());
                        break;
                    case "CreateRequest":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            changeDialogMode(paymentDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                        }
                        else validateSale();
                        break;
                    case "GetLastNFCe":
                    case "GetLastNFCeDemo":
                        break;
                    case "CancelNFCe":
                    case "CancelNFCeDemo":
                        if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                        {
                            cancelSelectedSale(cancelNfceDialog);
                        }
                        else
                            PaymentProcessor.getInstance(this).cancelSale(0);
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
                        removeSaleItem(priceDialog);
                        break;
                    case "EditItem":
                        editSaleItem(priceDialog);
                        break;
                    case "AddQuantity":
                        addToQuantity(argument);
                        break;
                    case "SubtractQuantity":
                        subtractFromItemAmount(argument);
                        break;
                    case "OkDialog":
                        showOkDialog();
                        break;
                    case "WaitPaymentDialog":
                        showWaitPaymentDialog();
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
                    case "Share":
                        PaymentProcessor.getInstance(this).shareDocument(argument);
                        break;
                    case "Settings":
                        Intent i = new Intent(this, SetupActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("Sync", argument);
                        startActivity(i);
                        break;
                }
            }

            // As in executeFunction, printing is queued only after all UI steps, and the
            // case-insensitive PRINT/CUT test is over the whole flow.
            if (actionFlow.toUpperCase().contains("PRINT") || actionFlow.toUpperCase().contains("CUT")) {
                PaymentProcessor.getInstance(this).beginPrint();
                stepList = actionFlow.split(";");
                for (String tarefa : stepList) {
                    String[] parts = tarefa.split(",");
                    String task = parts[0];
                    String argument = parts.length > 1 ? parts[1] : "";
                    switch (task) {
                        case "PrintLogo":
                            PaymentProcessor.getInstance(this).addLogoPrint();
                            break;
                        case "Print":
                            PaymentProcessor.getInstance(this).addTemplatePage(argument);
                            break;
                        case "PrintOpen":
                            PaymentProcessor.getInstance(this).buildCashClosingReport(argument);
                            break;
                        case "PrintClose":
                            PaymentProcessor.getInstance(this).printCashClosing(argument);
                            break;
                        case "PrintBill":
                            PaymentProcessor.getInstance(this).printByType(argument);
                            break;
                        case "PrintDeposit":
                            PaymentProcessor.getInstance(this).buildSupplyReport(argument);
                            break;
                        case "PrintWithdraw":
                            PaymentProcessor.getInstance(this).buildRemovalReport(argument);
                            break;
                        case "PrintNFCe":
                            PaymentProcessor.getInstance(this).addCustomPrint(argument);
                            break;
                        case "PrintNFCeCancel":
                            PaymentProcessor.getInstance(this).addSalePrint(argument);
                            break;
                        case "PrintNFCeDemo":
                            PaymentProcessor.getInstance(this).addCurrentPrint(argument);
                            break;
                        case "PrintNFCeDemoCancel":
                            PaymentProcessor.getInstance(this).addCashPrint(argument);
                            break;
                        case "CutPaper":
                            PaymentProcessor.getInstance(this).applyToLastRow();
                            break;
                        case "PrintLast":
                            PaymentProcessor.getInstance(this).reprintLast();
                            break;
                        default:
                            break;
                    }
                }
                PaymentProcessor.getInstance(this).printReceipts();
            }
        }
        catch (Exception e)
        {
            // An exception ends the flow without rethrowing and hides the progress overlay.
            e.printStackTrace();
            cancelGuard.hide();
        }
    }
}
