package app.pos.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.appcompat.app.g_2;
import androidx.fragment.app.Fragment;
import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.activities.SetupActivity;

import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.ViewUtils;

/**
 * Fragment that owns the point-of-sale dialogs and drives them from text commands. Each field
 * holds at most one instance. A null field is skipped by the close and "Ok" paths.
 */
public class PosDialogFragment extends Fragment {

    g_2 infoDialog;
    /**
     * Volatile, so a write from one thread is visible to others reading the flag. It is reset in
     * the close, main-window and "Ok" paths.
     */
    private volatile boolean dialogsLocked;

    private g_2 nfceDialog;
    private g_2 passwordDialog;
    private g_2 errorDialog;
    private g_2 closeDialog;
    private g_2 cancelDialog;
    private g_2 discountDialog;
    private g_2 ordersDialog;
    private g_2 activeDialog;
    private g_2 deliveryDialog;
    private g_2 itemDialog;
    private g_2 priceDialog;
    private g_2 customerDialog;
    private g_2 confirmDialog2;
    private g_2 paymentDialog2;
    private g_2 closePosDialog;
    private g_2 okDialog;
    private g_2 discountDialog2;
    private g_2 customerDialog2;
    private g_2 addressDialog;
    private g_2 cancelNfceDialog;
    private g_2 cancelOrderDialog;
    private g_2 paymentDialog;
    private g_2 confirmDialog;
    private g_2 actionDialog;
    private g_2 cashierDialog;
    private AutoCompleteTextView productField;
    private ProductOptionDialog xmlOptionsDialog;
    private ProgressOverlay errorHandler;
    private boolean flashlightOn;
    private int selectedOrder;
    private Spinner spinner;
    private g_2 clientDialog;
    private LinearLayout bottomBar;

    // Runs a ';'-separated list of "command,argument" entries: opens or closes the matching
    // dialogs, then sends any print jobs to the printer.
    private void executeCommands(String commandsText) {
        // Null or empty text does nothing: no dialog changes and no print job.
        if (commandsText == null || commandsText.isEmpty()) {
            return;
        }
        try {
            for (String commandBlock : commandsText.split(";")) {
                // String.split drops trailing empty strings, so a block made only of commas yields
                // an empty array. Then parts[0] throws and the whole run ends through the catch.
                // An empty block, as between ";;", yields one empty string that no case matches.
                String[] parts = commandBlock.split(",");
                String command = parts[0];
                // Only the second field is used: "AddValue,1,50" gives argument "1". An argument
                // therefore cannot itself contain a comma or semicolon. A missing argument becomes
                // "".
                String argument = parts.length > 1 ? parts[1] : "";

                // Names match case-sensitively, and unknown names fall through with no effect.
                // Print names are ignored here and handled in the second pass.
                switch (command) {
                    case "ClearSale":
                        ensureCashOpened();
                        break;
                    case "PartialPayment":
                        break;
                    case "SendEmail":
                        break;
                    case "PaymentDialog":
                        showPaymentDialog();
                        break;
                    case "SwitchOffline":
                        toggleOfflineMode();
                        break;
                    // When the sale dialog is open, it is finished with the NORMAL mode code;
                    // otherwise the sale is finalized directly with that code. The Demo and
                    // Request variants below follow the same pattern, each with its own mode or
                    // fallback.
                    case "CreateNFCe": {
                        Dialog dialog = nfceDialog;
                        if (dialog != null && dialog.isShowing()) {
                            finishSale(nfceDialog, PosConstants.ServerMode.NORMAL.getCode());
                        } else {
                            finalizeSale(PosConstants.ServerMode.NORMAL.getCode());
                        }
                        break;
                    }
                    case "CancelNFCe":
                    case "CancelNFCeDemo": {
                        Dialog dialog = cancelNfceDialog;
                        if (dialog != null && dialog.isShowing()) {
                            cancelSelectedSale(cancelNfceDialog);
                        } else {
                            // With no cancel dialog open, the cancel is sent with 0.
                            PaymentProcessor.getInstance(n()).cancelSale(0);
                        }
                        break;
                    }
                    case "GetLastNFCe":
                    case "GetLastNFCeDemo":
                        break;
                    case "CreateNFCeDemo": {
                        Dialog dialog = nfceDialog;
                        if (dialog != null && dialog.isShowing()) {
                            finishSale(nfceDialog, PosConstants.ServerMode.DEMO.getCode());
                        } else {
                            finalizeSale(PosConstants.ServerMode.DEMO.getCode());
                        }
                        break;
                    }
                    case "CreateRequest": {
                        Dialog dialog = nfceDialog;
                        if (dialog != null && dialog.isShowing()) {
                            finishSale(nfceDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                        } else {
                            validateSale();
                        }
                        break;
                    }
                    case "CreateInRequest": {
                        Dialog dialog = nfceDialog;
                        if (dialog != null && dialog.isShowing()) {
                            finishSale(nfceDialog, PosConstants.ServerMode.IN_REQUEST.getCode());
                        } else {
                            finishOrder();
                        }
                        break;
                    }
                    // Opening is allowed only without allocations. Otherwise the message depends
                    // on whether store units exist, and the throw stops the remaining commands.
                    case "OpenPosDialog":
                        if (!PosSession.getInstance(n()).hasAllocations()) {
                            showOpenPosDialog();
                        } else if (PosSession.getInstance(n()).getStoreUnits().size() > 0) {
                            ViewUtils.showToast(n(), V(R.string.stErrorCashOpen), Toast.LENGTH_LONG);
                            // Throwing here stops the loop. Later commands in the same text are
                            // skipped, and the print pass never runs. The catch below only logs
                            // and hides the overlay, so the toast above is the only message the
                            // user sees.
                            throw new Exception(V(R.string.stErrorCashOpen));
                        } else {
                            ViewUtils.showToast(n(), V(R.string.stErrorNoCashPayments), Toast.LENGTH_LONG);
                            throw new Exception(V(R.string.stErrorNoCashPayments));
                        }
                        break;
                    case "ClosePosDialog":
                        // With no allocations the register counts as already closed. State is
                        // reset, then the throw skips the rest of the commands and printing.
                        if (!PosSession.getInstance(n()).hasAllocations()) {
                            ViewUtils.showToast(n(), V(R.string.stCashClosed), Toast.LENGTH_LONG);
                            resetAndExit();
                            throw new Exception(V(R.string.stCashClosed));
                        }
                        // When registerCashClose returns true, the close completes without the
                        // dialog. Otherwise the dialog is shown to collect the closing values.
                        boolean canClose = PaymentProcessor.getInstance(n()).registerCashClose();
                        if (canClose) {
                            resetAndExit();
                        } else {
                            showClosePosDialog();
                        }
                        break;
                    // Deposit and withdraw dialogs need allocations. Without them, the message
                    // depends on whether the session is ready, and the throw stops the remaining
                    // commands. The three commands below follow the same rule.
                    case "DepositDialog":
                        if (PosSession.getInstance(n()).hasAllocations()) {
                            showDepositDialog();
                        } else if (PosSession.getInstance(n()).isReady()) {
                            ViewUtils.showToast(n(), V(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(V(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(n(), V(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(V(R.string.stCashNotOpenedError));
                        }
                        break;
                    case "DepositFromDialog":
                        if (PosSession.getInstance(n()).hasAllocations()) {
                            showDepositFromDialog();
                        } else if (PosSession.getInstance(n()).isReady()) {
                            ViewUtils.showToast(n(), V(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(V(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(n(), V(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(V(R.string.stCashNotOpenedError));
                        }
                        break;
                    case "WithdrawDialog":
                        if (PosSession.getInstance(n()).hasAllocations()) {
                            showWithdrawDialog();
                        } else if (PosSession.getInstance(n()).isReady()) {
                            ViewUtils.showToast(n(), V(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(V(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(n(), V(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(V(R.string.stCashNotOpenedError));
                        }
                        break;
                    case "WithdrawToDialog":
                        if (PosSession.getInstance(n()).hasAllocations()) {
                            showWithdrawToDialog();
                        } else if (PosSession.getInstance(n()).isReady()) {
                            ViewUtils.showToast(n(), V(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(V(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(n(), V(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(V(R.string.stCashNotOpenedError));
                        }
                        break;
                    // Closes every dialog the fragment holds. This is the same list as
                    // "MainWindow", plus clearing search focus and the keyboard toggle. A new
                    // dialog field has to be added to both lists.
                    case "CloseDialog": {
                        clearSearchFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) n()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            // toggleSoftInput flips the current keyboard state: it shows the
                            // keyboard if hidden and hides it if shown.
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                        if (nfceDialog != null) {
                            nfceDialog.dismiss();
                        }
                        if (ordersDialog != null) {
                            ordersDialog.dismiss();
                        }
                        if (closeDialog != null) {
                            closeDialog.dismiss();
                        }
                        if (activeDialog != null) {
                            activeDialog.dismiss();
                        }
                        if (clientDialog != null) {
                            clientDialog.dismiss();
                        }
                        if (cancelOrderDialog != null) {
                            cancelOrderDialog.dismiss();
                        }
                        if (actionDialog != null) {
                            actionDialog.dismiss();
                        }
                        if (deliveryDialog != null) {
                            deliveryDialog.dismiss();
                        }
                        if (itemDialog != null) {
                            itemDialog.dismiss();
                        }
                        if (customerDialog != null) {
                            customerDialog.dismiss();
                        }
                        if (paymentDialog2 != null) {
                            paymentDialog2.dismiss();
                        }
                        if (closePosDialog != null) {
                            closePosDialog.dismiss();
                        }
                        if (okDialog != null) {
                            okDialog.dismiss();
                        }
                        if (customerDialog2 != null) {
                            customerDialog2.dismiss();
                        }
                        if (discountDialog2 != null) {
                            discountDialog2.dismiss();
                        }
                        if (addressDialog != null) {
                            addressDialog.dismiss();
                        }
                        if (cancelNfceDialog != null) {
                            cancelNfceDialog.dismiss();
                        }
                        if (xmlOptionsDialog != null) {
                            // The options dialog is closed through cancelSelection rather than
                            // dismiss.
                            xmlOptionsDialog.cancelSelection();
                        }
                        if (priceDialog != null) {
                            priceDialog.dismiss();
                        }
                        if (cashierDialog != null) {
                            cashierDialog.dismiss();
                        }
                        if (confirmDialog2 != null) {
                            confirmDialog2.dismiss();
                        }
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                        if (paymentDialog != null) {
                            paymentDialog.dismiss();
                        }
                        // Every path here that dismisses infoDialog clears dialogsLocked first;
                        // the "Ok" branch does the same. Keep the two together.
                        dialogsLocked = false;
                        if (infoDialog != null) {
                            infoDialog.dismiss();
                        }
                        if (discountDialog != null) {
                            discountDialog.dismiss();
                        }
                        if (cancelDialog != null) {
                            cancelDialog.dismiss();
                        }
                        if (errorDialog != null) {
                            errorDialog.dismiss();
                        }
                        if (passwordDialog != null) {
                            passwordDialog.dismiss();
                        }
                        break;
                    }
                    case "CancelSaleDialog":
                        showCancelSaleDialog();
                        break;
                    case "EditPriceDialog":
                        showEditPriceDialog(false);
                        break;
                    case "EditQuantityDialog":
                        showEditQuantityDialog(false, false);
                        break;
                    case "EditItemDialog":
                        break;
                    case "DeleteItem":
                        closeCurrentDialog(customerDialog);
                        break;
                    case "EditItem":
                        saveItemValues(customerDialog);
                        break;
                    // The open and close register dialogs get a new row starting at 0 and 0.0,
                    // tagged with the matching command name. The sale dialog uses its own method.
                    case "AddPayment":
                        if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                            addExtraPaymentRow(paymentDialog2, 0, 0.0, "OpenPosDialog");
                        } else if (closePosDialog != null && closePosDialog.isShowing()) {
                            addExtraPaymentRow(closePosDialog, 0, 0.0, "ClosePosDialog");
                        } else if (nfceDialog != null && nfceDialog.isShowing()) {
                            addExtraPayment(nfceDialog);
                        }
                        break;
                    // When several dialogs are showing, the first match in this chain handles
                    // "Ok", so the order is the priority. Moving a branch changes which dialog
                    // confirms.
                    case "Ok":
                        if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                            openCashRegister(paymentDialog2);
                        } else if (closePosDialog != null && closePosDialog.isShowing()) {
                            closeCashRegister(closePosDialog);
                        } else if (okDialog != null && okDialog.isShowing()) {
                            addCash(okDialog);
                        } else if (discountDialog2 != null && discountDialog2.isShowing()) {
                            addCashWithPayment(discountDialog2);
                        } else if (customerDialog2 != null && customerDialog2.isShowing()) {
                            removeCash(customerDialog2);
                        } else if (addressDialog != null && addressDialog.isShowing()) {
                            removeCashWithPayment(addressDialog);
                        } else if (nfceDialog != null && nfceDialog.isShowing()) {
                            // Unlike the Create* commands, this uses the session's current
                            // operation mode instead of a fixed server mode.
                            finishSale(nfceDialog, PosSession.getInstance(n()).getOperationMode());
                        } else if (itemDialog != null && itemDialog.isShowing()) {
                            saveNote(itemDialog);
                        } else if (clientDialog != null && clientDialog.isShowing()) {
                            validateAndSaveClient(clientDialog);
                        } else if (cancelNfceDialog != null && cancelNfceDialog.isShowing()) {
                            cancelSelectedSale(cancelNfceDialog);
                        } else if (customerDialog != null && customerDialog.isShowing()) {
                            saveItemValues(customerDialog);
                        } else if (actionDialog != null && actionDialog.isShowing()) {
                            confirmPayment(actionDialog);
                        } else if (cancelOrderDialog != null && cancelOrderDialog.isShowing()) {
                            savePrice(cancelOrderDialog);
                        } else if (deliveryDialog != null && deliveryDialog.isShowing()) {
                            applySelectedOptions(deliveryDialog);
                        } else if (confirmDialog != null && confirmDialog.isShowing()) {
                            applySelectedOption(confirmDialog);
                        } else if (xmlOptionsDialog != null && xmlOptionsDialog.isShowing()) {
                            xmlOptionsDialog.submit();
                        } else if (priceDialog != null && priceDialog.isShowing()) {
                            confirmNameAndClose(priceDialog);
                        } else if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                            submitConfirmation(confirmDialog2);
                        } else if (confirmDialog != null && confirmDialog.isShowing()) {
                            applySelectedOption(confirmDialog);
                        } else if (cashierDialog != null && cashierDialog.isShowing()) {
                            saveName(cashierDialog);
                        } else if (errorDialog != null && errorDialog.isShowing()) {
                            errorDialog.dismiss();
                        } else if (infoDialog != null && infoDialog.isShowing()) {
                            dialogsLocked = false;
                            infoDialog.dismiss();
                        } else if (discountDialog != null && discountDialog.isShowing()) {
                            discountDialog.dismiss();
                        } else if (paymentDialog != null && paymentDialog.isShowing()) {
                            paymentDialog.dismiss();
                        }
                        break;
                    case "OkDialog":
                        showOkDialog();
                        break;
                    case "WaitPaymentDialog":
                        submitSale();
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
                    case "Flashlight":
                        flashlightOn = true;
                        break;
                    case "GetClientData":
                        lookupCnpj();
                        break;
                    case "AddValue":
                        addAmount(argument);
                        break;
                    case "SubtractValue":
                        decreaseSecondaryAmount(argument);
                        break;
                    case "SetValue":
                        showFormattedValue(argument);
                        break;
                    case "AddQuantity":
                        increaseAmount(argument);
                        break;
                    case "SubtractQuantity":
                        decreaseAmount(argument);
                        break;
                    case "SelectPayment":
                        // The sale dialog takes precedence over the register dialogs when more
                        // than one is showing.
                        if (nfceDialog != null && nfceDialog.isShowing()) {
                            selectSpinnerByName(nfceDialog, argument);
                        } else if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                            selectSpinnerByName(paymentDialog2, argument);
                        } else if (closePosDialog != null && closePosDialog.isShowing()) {
                            selectSpinnerByName(closePosDialog, argument);
                        }
                        break;
                    case "OrdersDialog":
                        showOrdersDialog(argument);
                        break;
                    case "OrderNameDialog":
                        showOrderNameDialog();
                        break;
                    // Same dismissal list as "CloseDialog", but search focus and the keyboard are
                    // left untouched.
                    case "MainWindow":
                        if (nfceDialog != null) {
                            nfceDialog.dismiss();
                        }
                        if (ordersDialog != null) {
                            ordersDialog.dismiss();
                        }
                        if (closeDialog != null) {
                            closeDialog.dismiss();
                        }
                        if (activeDialog != null) {
                            activeDialog.dismiss();
                        }
                        if (clientDialog != null) {
                            clientDialog.dismiss();
                        }
                        if (cancelOrderDialog != null) {
                            cancelOrderDialog.dismiss();
                        }
                        if (actionDialog != null) {
                            actionDialog.dismiss();
                        }
                        if (deliveryDialog != null) {
                            deliveryDialog.dismiss();
                        }
                        if (itemDialog != null) {
                            itemDialog.dismiss();
                        }
                        if (customerDialog != null) {
                            customerDialog.dismiss();
                        }
                        if (paymentDialog2 != null) {
                            paymentDialog2.dismiss();
                        }
                        if (closePosDialog != null) {
                            closePosDialog.dismiss();
                        }
                        if (okDialog != null) {
                            okDialog.dismiss();
                        }
                        if (customerDialog2 != null) {
                            customerDialog2.dismiss();
                        }
                        if (discountDialog2 != null) {
                            discountDialog2.dismiss();
                        }
                        if (addressDialog != null) {
                            addressDialog.dismiss();
                        }
                        if (cancelNfceDialog != null) {
                            cancelNfceDialog.dismiss();
                        }
                        if (xmlOptionsDialog != null) {
                            xmlOptionsDialog.cancelSelection();
                        }
                        if (priceDialog != null) {
                            priceDialog.dismiss();
                        }
                        if (cashierDialog != null) {
                            cashierDialog.dismiss();
                        }
                        if (confirmDialog2 != null) {
                            confirmDialog2.dismiss();
                        }
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                        if (paymentDialog != null) {
                            paymentDialog.dismiss();
                        }
                        dialogsLocked = false;
                        if (infoDialog != null) {
                            infoDialog.dismiss();
                        }
                        if (discountDialog != null) {
                            discountDialog.dismiss();
                        }
                        if (cancelDialog != null) {
                            cancelDialog.dismiss();
                        }
                        if (errorDialog != null) {
                            errorDialog.dismiss();
                        }
                        if (passwordDialog != null) {
                            passwordDialog.dismiss();
                        }
                        break;
                    case "SelectOrder":
                        // removeItem(0) runs only when selectedOrder is 0. ordersDialog is
                        // dismissed in either case.
                        if (selectedOrder == 0) {
                            removeItem(0);
                        }
                        if (ordersDialog != null) {
                            ordersDialog.dismiss();
                        }
                        break;
                    case "NewOrderDialog":
                        showNewOrderDialog();
                        break;
                    case "LockUnlockOrder":
                        handlePayment(argument);
                        break;
                    case "StartDelivery":
                        validateDeliveryOrder(argument);
                        break;
                    case "PushOrder":
                        // The order change runs before the dialogs close, so an exception from it
                        // leaves them open.
                        updateQuantity(argument);
                        if (activeDialog != null) {
                            activeDialog.dismiss();
                        }
                        if (ordersDialog != null) {
                            ordersDialog.dismiss();
                        }
                        break;
                    case "PopOrder":
                        selectOrder(0, argument);
                        if (activeDialog != null) {
                            activeDialog.dismiss();
                        }
                        if (ordersDialog != null) {
                            ordersDialog.dismiss();
                        }
                        break;
                    case "DeleteOrder":
                        cancelOrder(argument);
                        break;
                    case "DeleteOrders":
                        createOrder(argument);
                        break;
                    case "PrePaymentDialog":
                        showPrePaymentDialog(argument);
                        break;
                    case "Share":
                        PaymentProcessor.getInstance(n()).shareDocument(argument);
                        break;
                    case "Synchronize":
                        PaymentProcessor.getInstance(n()).openSplashScreen();
                        break;
                    case "Settings":
                        Intent settingsIntent = new Intent(n(), SetupActivity.class);
                        // CLEAR_TOP removes activities above an existing SetupActivity in the back
                        // stack instead of stacking a new copy. The "Sync" extra carries the
                        // argument as given, or "" when absent.
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        settingsIntent.putExtra("Sync", argument);
                        M1(settingsIntent);
                        break;
                    case "GotoProduct":
                        if (productField != null) {
                            productField.requestFocus();
                        }
                        break;
                }
            }

            // This pass runs only when the whole text, ignoring case, contains "PRINT" or "CUT"
            // anywhere, even inside an argument. When it runs, beginPrint and printReceipts are
            // called even if no block below matches. Print commands therefore run after every UI
            // command in the text, whatever their position, and keep their order among themselves.
            if (commandsText.toUpperCase().contains("PRINT")
                    || commandsText.toUpperCase().contains("CUT")) {
                // beginPrint comes before any page is added and printReceipts after the last, so
                // every page added below falls between them.
                PaymentProcessor.getInstance(n()).beginPrint();
                for (String commandBlock : commandsText.split(";")) {
                    String[] parts = commandBlock.split(",");
                    String command = parts[0];
                    String argument = parts.length > 1 ? parts[1] : "";

                    switch (command) {
                        case "Print":
                            PaymentProcessor.getInstance(n()).addTemplatePage(argument);
                            break;
                        case "PrintNFCe":
                            PaymentProcessor.getInstance(n()).addCustomPrint(argument);
                            break;
                        case "PrintBill":
                            PaymentProcessor.getInstance(n()).printByType(argument);
                            break;
                        case "PrintNFCeDemo":
                            PaymentProcessor.getInstance(n()).addCurrentPrint(argument);
                            break;
                        case "PrintNFCeCancel":
                            PaymentProcessor.getInstance(n()).addSalePrint(argument);
                            break;
                        case "PrintNFCeDemoCancel":
                            PaymentProcessor.getInstance(n()).addCashPrint(argument);
                            break;
                        case "PrintOpen":
                            PaymentProcessor.getInstance(n()).buildCashClosingReport(argument);
                            break;
                        case "PrintClose":
                            PaymentProcessor.getInstance(n()).printCashClosing(argument);
                            break;
                        case "PrintWithdraw":
                            PaymentProcessor.getInstance(n()).buildRemovalReport(argument);
                            break;
                        case "PrintDeposit":
                            PaymentProcessor.getInstance(n()).buildSupplyReport(argument);
                            break;
                        case "PrintLogo":
                            PaymentProcessor.getInstance(n()).addLogoPrint();
                            break;
                        case "PrintOrder":
                            PaymentProcessor.getInstance(n()).addPrintOrder(argument);
                            break;
                        case "PrintOrders":
                            PaymentProcessor.getInstance(n()).printOrders(argument);
                            break;
                        case "CutPaper":
                            PaymentProcessor.getInstance(n()).applyToLastRow();
                            break;
                        case "PrintLast":
                            PaymentProcessor.getInstance(n()).reprintLast();
                            break;
                    }
                }
                PaymentProcessor.getInstance(n()).printReceipts();
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorHandler.hide();
        }
    }
}
