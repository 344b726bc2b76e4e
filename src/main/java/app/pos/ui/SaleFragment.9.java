package app.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;
import androidx.appcompat.app.g_2;
import androidx.fragment.app.Fragment;
import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.activities.SetupActivity;

import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;

/**
 * Screen fragment that runs text command scripts. It keeps a reference to every dialog it may have
 * open, so that generic commands such as "Ok", "CloseDialog" and "MainWindow" can act on whichever
 * dialog is showing.
 */
public class SaleFragment extends Fragment {

    /**
     * Volatile, so a reset to false made here is seen by any other thread that reads the flag.
     */
    private volatile boolean busy;

    private g_2 loginDialog;
    private g_2 itemDialog;
    private g_2 clientDialog;
    private g_2 orderDialog;
    private g_2 listDialog;
    private g_2 creditDialog;
    private g_2 cashDialog;
    private g_2 discountDialog;
    private g_2 paymentDialog;
    private g_2 confirmDialog;
    private g_2 pendingDialog;
    g_2 loadingDialog;
    private g_2 alertDialog;
    private g_2 quantityDialog;
    private g_2 pushOrderDialog;
    private g_2 confirmDialog2;
    private g_2 confirmDialog3;
    private g_2 scanDialog;
    private g_2 accountDialog;
    private g_2 passwordDialog;
    private g_2 cancelSaleDialog;
    private g_2 closeDialog;
    private g_2 closeDialog2;
    private g_2 addPaymentDialog;
    private g_2 addSupplyDialog;
    private g_2 depositDialog;
    private g_2 closePosDialog;
    private AutoCompleteTextView productField;
    private AutoCompleteTextView clientField;
    private ProductOptionDialog orderPanel;
    /**
     * This method only ever sets it to true and never clears it.
     */
    private boolean flashlightOn;
    private ProgressOverlay errorHandler;
    /**
     * "SelectOrder" removes cart item 0 only while this is zero.
     */
    private int orderCount;
    private int currentMode;

    // Commands are separated by ';', each one may carry an argument after ','.
    private void executeCommands(String commands) {
        // A null or empty script does nothing. Nothing runs, nothing prints and the error handler
        // is not touched.
        if (commands != null && !commands.isEmpty()) {
            try {
                // String.split drops trailing empty entries, so "OkDialog;" runs one command. An
                // empty entry in the middle, as in "A;;B", gets the name "" and matches no case.
                String[] commandList = commands.split(";");
                for (String commandEntry : commandList) {
                    // An entry made only of commas splits to an empty array. values[0] then
                    // throws, and the catch below ends the whole run, including printing.
                    String[] values = commandEntry.split(",");
                    String commandName = values[0];
                    String argument = "";

                    // Only the first argument is kept. "AddValue,1,50" passes "1" and silently
                    // drops "50". Commands with no argument get "", not null.
                    if (values.length > 1) {
                        argument = values[1];
                    }
                    // Names match exactly and are case-sensitive. Unknown names fall through with
                    // no error. So do the print names, which are handled only in the second pass
                    // below.
                    switch (commandName) {
                        case "OkDialog":
                            okDialog();
                            break;
                        case "GetClientData":
                            fetchCompanyData();
                            break;
                        // Only the first showing dialog in this chain is confirmed, so the order
                        // is a priority list. If two dialogs are open at once, moving a branch
                        // changes which one "Ok" acts on.
                        case "Ok":
                            if (addPaymentDialog != null && addPaymentDialog.isShowing()) {
                                confirmOpenPos(addPaymentDialog);
                            }
                            else if (closePosDialog != null && closePosDialog.isShowing()) {
                                closeCash(closePosDialog);
                            }
                            else if (depositDialog != null && depositDialog.isShowing()) {
                                addCash(depositDialog);
                            }
                            else if (closeDialog != null && closeDialog.isShowing()) {
                                addCashWithPaymentType(closeDialog);
                            }
                            else if (discountDialog != null && discountDialog.isShowing()) {
                                confirmWithdraw(discountDialog);
                            }
                            else if (loginDialog != null && loginDialog.isShowing()) {
                                confirmWithdrawTo(loginDialog);
                            }
                            else if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                // Unlike the Create* commands, which pass a fixed server mode,
                                // "Ok" uses the mode currently stored in the session.
                                createPaymentNfce(confirmDialog2, PosSession.getInstance(n()).getOperationMode());
                            }
                            else if (quantityDialog != null && quantityDialog.isShowing()) {
                                confirmObservation(quantityDialog);
                            }
                            else if (clientDialog != null && clientDialog.isShowing()) {
                                confirmClient(clientDialog);
                            }
                            else if (cancelSaleDialog != null && cancelSaleDialog.isShowing()) {
                                cancelNfce(cancelSaleDialog);
                            }
                            else if (itemDialog != null && itemDialog.isShowing()) {
                                editItem(itemDialog);
                            }
                            else if (creditDialog != null && creditDialog.isShowing()) {
                                confirmEditPrice(creditDialog);
                            }
                            else if (closeDialog2 != null && closeDialog2.isShowing()) {
                                confirmEditQuantity(closeDialog2);
                            }
                            else if (cashDialog != null && cashDialog.isShowing()) {
                                confirmEditOptions(cashDialog);
                            }
                            else if (paymentDialog != null && paymentDialog.isShowing()) {
                                confirmDriver(paymentDialog);
                            }
                            else if (orderPanel != null && orderPanel.isShowing()) {
                                orderPanel.submit();
                            }
                            else if (addSupplyDialog != null && addSupplyDialog.isShowing()) {
                                submitNewOrder(addSupplyDialog);
                            }
                            else if (confirmDialog != null && confirmDialog.isShowing()) {
                                addPayment(confirmDialog);
                            }
                            else if (paymentDialog != null && paymentDialog.isShowing()) {
                                confirmDriver(paymentDialog);
                            }
                            else if (confirmDialog3 != null && confirmDialog3.isShowing()) {
                                confirmOrderName(confirmDialog3);
                            }
                            else if (accountDialog != null && accountDialog.isShowing()) {
                                accountDialog.dismiss();
                            }
                            else if (loadingDialog != null && loadingDialog.isShowing()) {
                                // The flag is cleared before the dismiss, so it is already false
                                // when the dialog goes away.
                                busy = false;
                                loadingDialog.dismiss();
                            }
                            else if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            }
                            else if (pendingDialog != null && pendingDialog.isShowing()) {
                                pendingDialog.dismiss();
                            }
                            break;
                        case "CancelSaleDialog":
                            cancelSale();
                            break;
                        case "ScanDialog":
                            showScanDialog();
                            break;
                        case "EmailDialog":
                            sendEmailDialog();
                            break;
                        // With the payment dialog open, the document is created through that
                        // dialog's payments. Without it, it is created directly. The Demo, Request
                        // and InRequest variants follow the same pattern with their own modes.
                        case "CreateNFCe":
                            if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                createPaymentNfce(confirmDialog2, PosConstants.ServerMode.NORMAL.getCode());
                            }
                            else {
                                createNfce(PosConstants.ServerMode.NORMAL.getCode());
                            }

                            break;
                        // Both names take the same path. With no cancel dialog showing, the sale
                        // is cancelled directly with argument 0.
                        case "CancelNFCe":
                        case "CancelNFCeDemo":
                            if (cancelSaleDialog != null && cancelSaleDialog.isShowing()) {
                                cancelNfce(cancelSaleDialog);
                            }
                            else {
                                PaymentProcessor.getInstance(n()).cancelSale(0);
                            }
                            break;
                        case "CreateNFCeDemo":
                            if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                createPaymentNfce(confirmDialog2, PosConstants.ServerMode.DEMO.getCode());
                            }
                            else {
                                createNfce(PosConstants.ServerMode.DEMO.getCode());
                            }
                            break;
                        case "CreateRequest":
                            if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                createPaymentNfce(confirmDialog2, PosConstants.ServerMode.OUT_REQUEST.getCode());
                            }
                            else {
                                createRequest();
                            }
                            break;
                        case "CreateInRequest":
                            if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                createPaymentNfce(confirmDialog2, PosConstants.ServerMode.IN_REQUEST.getCode());
                            }
                            else {
                                checkOrderReady();
                            }
                            break;
                        case "OpenPosDialog":
                            // A new cash session opens only when no allocations exist. Otherwise
                            // the message depends on whether the session lists any store units.
                            if (!PosSession.getInstance(n()).hasAllocations()) {
                                openPos();
                            }
                            else {
                                if (PosSession.getInstance(n()).getStoreUnits().size() > 0) {
                                    ViewUtils.showToast(n(), getString(R.string.stErrorCashOpen), Toast.LENGTH_LONG);
                                    // The catch below only logs, so the toast is the user's only
                                    // feedback. The throw stops every later command in the script
                                    // and skips the print pass.
                                    throw new Exception(getString(R.string.stErrorCashOpen));
                                }
                                else {
                                    ViewUtils.showToast(n(), getString(R.string.stErrorNoCashPayments), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stErrorNoCashPayments));
                                }
                            }
                            break;
                        case "ClosePosDialog":
                            // With no allocations, the close still runs, but the throw after it
                            // skips the rest of the script and all printing.
                            if (!PosSession.getInstance(n()).hasAllocations()) {
                                ViewUtils.showToast(n(), getString(R.string.stCashClosed), Toast.LENGTH_LONG);
                                closePos();
                                throw new Exception(getString(R.string.stCashClosed));
                            }
                            else if (PaymentProcessor.getInstance(n()).registerCashClose()) {
                                closePos();
                            }
                            else {
                                openClosePos();
                            }

                            break;
                        // The four cash-movement commands share one precondition: allocations must
                        // exist. Otherwise isReady picks which error to show, and the script
                        // stops.
                        case "DepositDialog":
                            if (PosSession.getInstance(n()).hasAllocations()) {
                                openDeposit();
                            }
                            else if (PosSession.getInstance(n()).isReady()) {
                                ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else {
                                ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                            break;
                        case "DepositFromDialog":
                            if (PosSession.getInstance(n()).hasAllocations()) {
                                openDepositFrom();
                            }
                            else if (PosSession.getInstance(n()).isReady()) {
                                ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else {
                                ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                            break;
                        case "WithdrawDialog":
                            if (PosSession.getInstance(n()).hasAllocations()) {
                                openWithdraw();
                            }
                            else if (PosSession.getInstance(n()).isReady()) {
                                ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else {
                                ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                            break;
                        case "WithdrawToDialog":
                            if (PosSession.getInstance(n()).hasAllocations()) {
                                openWithdrawTo();
                            }
                            else if (PosSession.getInstance(n()).isReady()) {
                                ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else {
                                ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                            break;
                        case "WaitPaymentDialog":
                            finishSale();
                            break;
                        case "ErrorDialog":
                            showError("");
                            break;
                        case "AddPayment":
                            if (addPaymentDialog != null && addPaymentDialog.isShowing()) {
                                // The name of the command that opened the dialog is passed along
                                // with it, so the extra payment knows whether it belongs to
                                // opening or closing the cash.
                                addExtraPayment(addPaymentDialog, 0, 0.0, "OpenPosDialog");
                            }
                            else if (closePosDialog != null && closePosDialog.isShowing()) {
                                addExtraPayment(closePosDialog, 0, 0.0, "ClosePosDialog");
                            }
                            else {
                                // With none of the three payment dialogs showing, "AddPayment"
                                // does nothing.
                                if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                    addExtraPaymentRow(confirmDialog2);
                                }
                            }
                            break;
                        // Accepted and ignored here, like "GetLastNFCe" below.
                        case "PartialPayment":
                            break;
                        case "CloseDialog":
                            // Dismisses the same set as "MainWindow", but first clears focus and
                            // toggles the soft keyboard.
                            clearFocus();
                            InputMethodManager inputManager = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (inputManager != null) {
                                // toggleSoftInput flips the keyboard. It shows it if hidden and
                                // hides it if shown, so the result depends on its state at this
                                // moment.
                                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }
                            if (confirmDialog2 != null) confirmDialog2.dismiss();
                            if (orderDialog != null) orderDialog.dismiss();
                            if (listDialog != null) listDialog.dismiss();
                            if (pushOrderDialog != null) pushOrderDialog.dismiss();
                            if (clientDialog != null) clientDialog.dismiss();
                            if (closeDialog2 != null) closeDialog2.dismiss();
                            if (creditDialog != null) creditDialog.dismiss();
                            if (cashDialog != null) cashDialog.dismiss();
                            if (quantityDialog != null) quantityDialog.dismiss();
                            if (itemDialog != null) itemDialog.dismiss();
                            if (addPaymentDialog != null) addPaymentDialog.dismiss();
                            if (closePosDialog != null) closePosDialog.dismiss();
                            if (depositDialog != null) depositDialog.dismiss();
                            if (discountDialog != null) discountDialog.dismiss();
                            if (closeDialog != null) closeDialog.dismiss();
                            if (loginDialog != null) loginDialog.dismiss();
                            if (cancelSaleDialog != null) cancelSaleDialog.dismiss();
                            // The order panel is not dismissed here; its current selection is
                            // cancelled instead.
                            if (orderPanel != null) orderPanel.cancelSelection();
                            if (addSupplyDialog != null) addSupplyDialog.dismiss();
                            if (confirmDialog3 != null) confirmDialog3.dismiss();
                            if (confirmDialog != null) confirmDialog.dismiss();
                            if (paymentDialog != null) paymentDialog.dismiss();
                            if (pendingDialog != null) pendingDialog.dismiss();
                            // Set before the loading dialog is dismissed, matching the "Ok" branch
                            // above.
                            busy = false;
                            if (loadingDialog != null) loadingDialog.dismiss();
                            if (alertDialog != null) alertDialog.dismiss();
                            if (scanDialog != null) scanDialog.dismiss();
                            if (accountDialog != null) accountDialog.dismiss();
                            if (passwordDialog != null) passwordDialog.dismiss();
                            break;
                        case "Synchronize":
                            PaymentProcessor.getInstance(n()).openSplashScreen();
                            break;
                        case "SwitchOffline":
                            switchOffline();
                            break;
                        case "Settings":
                            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing SetupActivity and
                            // drops the activities above it. The argument, or "" if none was
                            // given, goes in the "Sync" extra.
                            Intent parentIntent = new Intent(n(), SetupActivity.class);
                            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            parentIntent.putExtra("Sync", argument);
                            startActivity(parentIntent);
                            break;
                        case "GotoClient":
                            if (clientField != null) {
                                clientField.requestFocus();
                            }
                            break;
                        case "GotoProduct":
                            if (productField != null) {
                                productField.requestFocus();
                            }
                            break;
                        case "Flashlight":
                            // Only the flag is set here; nothing else happens in this method.
                            flashlightOn = true;
                            break;
                        case "PaymentDialog":
                            showPaymentDialog();
                            break;
                        case "ClearSale":
                            clearSale();
                            break;
                        case "EditItemDialog":
                            editItemDialog();
                            break;
                        case "EditPriceDialog":
                            editPriceDialog(false);
                            break;
                        case "EditQuantityDialog":
                            editQuantityDialog(false, false);
                            break;
                        case "DeleteItem":
                            deleteItem(itemDialog);
                            break;
                        case "EditItem":
                            editItem(itemDialog);
                            break;
                        case "AddValue":
                            addToPrimaryPayment(argument);
                            break;
                        case "SubtractValue":
                            deductTotal(argument);
                            break;
                        case "SetValue":
                            formatAmountField(argument);
                            break;
                        case "AddQuantity":
                            addQuantity(argument);
                            break;
                        case "SubtractQuantity":
                            deductChange(argument);
                            break;
                        // Both names are accepted with no action in this pass.
                        case "GetLastNFCe":
                        case "GetLastNFCeDemo":
                            break;
                        case "SelectPayment":
                            // The priority here differs from "Ok": the payment dialog wins over
                            // the open and close cash dialogs.
                            if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                selectPayment(confirmDialog2, argument);
                            }
                            else if (addPaymentDialog != null && addPaymentDialog.isShowing()) {
                                selectPayment(addPaymentDialog, argument);
                            }
                            else if (closePosDialog != null && closePosDialog.isShowing()) {
                                selectPayment(closePosDialog, argument);
                            }
                            break;
                        case "OrdersDialog":
                            showOrders(argument);
                            break;
                        case "OrderNameDialog":
                            orderNameDialog();
                            break;
                        // Same dismissals as "CloseDialog", without touching focus or the
                        // keyboard.
                        case "MainWindow":
                            if (confirmDialog2 != null) confirmDialog2.dismiss();
                            if (orderDialog != null) orderDialog.dismiss();
                            if (listDialog != null) listDialog.dismiss();
                            if (pushOrderDialog != null) pushOrderDialog.dismiss();
                            if (clientDialog != null) clientDialog.dismiss();
                            if (closeDialog2 != null) closeDialog2.dismiss();
                            if (creditDialog != null) creditDialog.dismiss();
                            if (cashDialog != null) cashDialog.dismiss();
                            if (quantityDialog != null) quantityDialog.dismiss();
                            if (itemDialog != null) itemDialog.dismiss();
                            if (addPaymentDialog != null) addPaymentDialog.dismiss();
                            if (closePosDialog != null) closePosDialog.dismiss();
                            if (depositDialog != null) depositDialog.dismiss();
                            if (discountDialog != null) discountDialog.dismiss();
                            if (closeDialog != null) closeDialog.dismiss();
                            if (loginDialog != null) loginDialog.dismiss();
                            if (cancelSaleDialog != null) cancelSaleDialog.dismiss();
                            if (orderPanel != null) orderPanel.cancelSelection();
                            if (addSupplyDialog != null) addSupplyDialog.dismiss();
                            if (confirmDialog3 != null) confirmDialog3.dismiss();
                            if (confirmDialog != null) confirmDialog.dismiss();
                            if (paymentDialog != null) paymentDialog.dismiss();
                            if (pendingDialog != null) pendingDialog.dismiss();
                            busy = false;
                            if (loadingDialog != null) loadingDialog.dismiss();
                            if (alertDialog != null) alertDialog.dismiss();
                            if (scanDialog != null) scanDialog.dismiss();
                            if (accountDialog != null) accountDialog.dismiss();
                            if (passwordDialog != null) passwordDialog.dismiss();
                            break;
                        case "SelectOrder":
                            // The first cart item is removed only when the order count is zero.
                            // The order dialog closes either way.
                            if (orderCount == 0) {
                                removeCartItem(0);
                            }
                            if (orderDialog != null) orderDialog.dismiss();
                            break;
                        case "NewOrderDialog":
                            newOrderDialog();
                            break;
                        case "LockUnlockOrder":
                            lockUnlockOrder(argument);
                            break;
                        case "StartDelivery":
                            assignDeliveryOrder(argument);
                            break;
                        case "PushOrder":
                            pushOrder(argument);
                            // The order dialogs close after the push or pop, so they show no stale
                            // state.
                            if (pushOrderDialog != null) pushOrderDialog.dismiss();
                            if (orderDialog != null) orderDialog.dismiss();
                            break;
                        case "PopOrder":
                            popOrder(0, argument);
                            if (pushOrderDialog != null) pushOrderDialog.dismiss();
                            if (orderDialog != null) orderDialog.dismiss();
                            break;
                        case "DeleteOrder":
                            deleteOrder(argument);
                            break;
                        case "DeleteOrders":
                            deleteOrders(argument);
                            break;
                        case "PrePaymentDialog":
                            prePaymentDialog(argument);
                            break;
                        case "SendEmail":
                            sendEmail(argument);
                            break;
                        case "Share":
                            PaymentProcessor.getInstance(n()).shareDocument(argument);
                            break;
                    }
                }

                // The check is a case-insensitive substring test on the whole script, arguments
                // included. An argument such as "PRINTED" also starts a print job, even if no
                // print command follows. Print commands always run after every command in the
                // first pass.
                if (commands.toUpperCase().contains("PRINT") || commands.toUpperCase().contains("CUT")) {
                    // Every print command is bracketed by beginPrint and printReceipts. So
                    // "Print,7;CutPaper" queues one template page with argument "7", applies the
                    // cut to the last row, then prints once.
                    PaymentProcessor.getInstance(n()).beginPrint();
                    String[] printList = commands.split(";");
                    for (String commandEntry : printList) {
                        String[] values = commandEntry.split(",");
                        String commandName = values[0];
                        String argument = "";

                        if (values.length > 1) {
                            argument = values[1];
                        }
                        // Unlike the gate above, these names match case-sensitively. "print,7"
                        // opens and prints an empty job.
                        switch (commandName) {
                            case "Print":
                                PaymentProcessor.getInstance(n()).addTemplatePage(argument);
                                break;
                            case "PrintBill":
                                PaymentProcessor.getInstance(n()).printByType(argument);
                                break;
                            case "PrintLogo":
                                PaymentProcessor.getInstance(n()).addLogoPrint();
                                break;
                            case "PrintOpen":
                                PaymentProcessor.getInstance(n()).buildCashClosingReport(argument);
                                break;
                            case "PrintClose":
                                PaymentProcessor.getInstance(n()).printCashClosing(argument);
                                break;
                            case "PrintDeposit":
                                PaymentProcessor.getInstance(n()).buildSupplyReport(argument);
                                break;
                            case "PrintWithdraw":
                                PaymentProcessor.getInstance(n()).buildRemovalReport(argument);
                                break;
                            case "PrintNFCe":
                                PaymentProcessor.getInstance(n()).addCustomPrint(argument);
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
                            case "CutPaper":
                                PaymentProcessor.getInstance(n()).applyToLastRow();
                                break;
                            case "PrintOrder":
                                PaymentProcessor.getInstance(n()).addPrintOrder(argument);
                                break;
                            case "PrintOrders":
                                PaymentProcessor.getInstance(n()).printOrders(argument);
                                break;
                            case "PrintLast":
                                PaymentProcessor.getInstance(n()).reprintLast();
                                break;
                        }
                    }
                    // Reached only if no command above threw. An exception in either pass skips
                    // the final print.
                    PaymentProcessor.getInstance(n()).printReceipts();
                }
            }
            catch (Exception ex) {
                // Every failure ends here: the toast and exception throws above, and bad entries.
                // The rest of the script is abandoned, and the progress overlay is hidden so the
                // screen is not left blocked.
                ex.printStackTrace();
                errorHandler.hide();
            }
        }
    }
}
