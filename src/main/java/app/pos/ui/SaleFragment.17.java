package app.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import androidx.fragment.app.Fragment;
import br.com.torvelio.pdvdroid.activities.SetupActivity;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.sync.ButtonConfig;
import app.sync.ReceiptData;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.ViewUtils;

/**
 * Hosts the sale screen's dialogs and runs the command strings that configured buttons carry;
 * runCommands is the entry point that maps a button label to these dialogs and actions.
 */
public class SaleFragment extends Fragment {
    /**
     * Static, so every instance reads the same button list; it must be set before runCommands is
     * called.
     */
    static ReceiptData settings;

    private androidx.appcompat.app.g_2 confirmDialog;
    private androidx.appcompat.app.g_2 paymentDialog;
    private androidx.appcompat.app.g_2 addPaymentDialog;
    private androidx.appcompat.app.g_2 closeDialog;
    private androidx.appcompat.app.g_2 closeDialog2;
    private androidx.appcompat.app.g_2 clientDialog;
    private androidx.appcompat.app.g_2 pendingDialog;
    private AutoCompleteTextView productField;
    private ProductOptionDialog orderPanel;
    private AutoCompleteTextView clientField;
    private int currentMode;
    private androidx.appcompat.app.g_2 quantityDialog;
    private androidx.appcompat.app.g_2 itemDialog;
    private androidx.appcompat.app.g_2 closePosDialog;
    private androidx.appcompat.app.g_2 depositDialog;
    private androidx.appcompat.app.g_2 cashDialog;
    private androidx.appcompat.app.g_2 confirmDialog2;
    androidx.appcompat.app.g_2 loadingDialog;
    private androidx.appcompat.app.g_2 creditDialog;
    private androidx.appcompat.app.g_2 discountDialog;
    private ProgressOverlay errorHandler;
    private boolean flashlightOn;
    private androidx.appcompat.app.g_2 loginDialog;
    private androidx.appcompat.app.g_2 cancelSaleDialog;
    private androidx.appcompat.app.g_2 scanDialog;
    private androidx.appcompat.app.g_2 accountDialog;
    private androidx.appcompat.app.g_2 passwordDialog;
    private androidx.appcompat.app.g_2 alertDialog;
    private androidx.appcompat.app.g_2 addSupplyDialog;
    private androidx.appcompat.app.g_2 confirmDialog3;
    private androidx.appcompat.app.g_2 orderDialog;
    private androidx.appcompat.app.g_2 pushOrderDialog;
    private androidx.appcompat.app.g_2 listDialog;
    /**
     * Volatile so a reset here is seen by any other thread that reads the flag; MainWindow,
     * CloseDialog and the Ok branch for loadingDialog all clear it.
     */
    private volatile boolean busy;
    private int orderCount;
    /**
     * Holds the unexecuted tail of a button's command list, starting with PasswordDialog itself,
     * captured when a password prompt interrupts the run.
     */
    private String pendingPasswordCommand;
    /**
     * Holds the command tail from an Ok that arrived while pendingDialog was showing.
     */
    private String pendingOkCommand;

    // Runs the ';'-separated commands of the button whose label matches, then its print commands.
    // On failure the next matching button is tried.
    public boolean runCommands(String path) {
        // This becomes true once any matching button with commands has been attempted, whether it
        // succeeded or threw, and false only when no button matched.
        boolean executed = false;
        for (ButtonConfig action : settings.getButtons()) {
            // Buttons without a label can never be run by name.
            if (action.getLabel() != null && !action.getLabel().isEmpty()) {
                // The label match ignores case, but path must be non-null whenever some button has
                // a non-empty label.
                if (action.getLabel().toUpperCase().equals(path.toUpperCase())) {
                    // A matching button with no commands is passed over, so a later button with
                    // the same label can still run.
                    if (action.getCommands() == null || action.getCommands().isEmpty()) {
                        continue;
                    }
                    try {
                        // Dialog opening happens before and in addition to the command loop below.
                        // Any command text containing WaitPaymentDialog skips it entirely, even if
                        // another DIALOGn is present.
                        if (action.getCommands().toUpperCase().contains("DIALOG") && !action.getCommands().toUpperCase().contains("WaitPaymentDialog".toUpperCase())) {
                            Pattern digitPattern = Pattern.compile("DIALOG\\d+");
                            Matcher dialogMatcher = digitPattern.matcher(action.getCommands().toUpperCase());
                            if (dialogMatcher.find()) {
                                // The id is the first run of digits anywhere in the whole command
                                // string, not the digits after DIALOG. With "Print,2;Dialog5" the
                                // opened id is "2".
                                digitPattern = Pattern.compile("\\d+");
                                dialogMatcher = digitPattern.matcher(action.getCommands());
                                if (dialogMatcher.find()) {
                                    // ClientDialog is searched across the whole command string, so
                                    // it redirects the id to openClientDialog even if the digits
                                    // came from a different command.
                                    if (action.getCommands().toUpperCase().contains("ClientDialog".toUpperCase())) {
                                        openClientDialog(dialogMatcher.group());
                                    } else {
                                        openDialogById(dialogMatcher.group());
                                    }
                                }
                            }
                        }
                        // Trailing empty segments are dropped by split, so a final ';' is
                        // harmless. Command names are matched with case, unlike the button label.
                        String[] actionCommands = action.getCommands().split(";");
                        for (int j = 0; j < actionCommands.length; j++) {
                            // Only the text between the first and second comma is used as the
                            // value. "SetValue,1,5" passes "1", and a command with no comma gets
                            // an empty value.
                            String[] parts = actionCommands[j].split(",");
                            String command = parts[0];
                            String value = parts.length > 1 ? parts[1] : "";
                            // This is the rest of the list from this command on, re-joined with a
                            // trailing ';'. For "A;PasswordDialog;Print,1" at j = 1 it is
                            // "PasswordDialog;Print,1;".
                            String code = String.join(";", Arrays.copyOfRange(actionCommands, j, actionCommands.length)) + ";";
                            // There is no default case. Unknown names, empty segments and the
                            // print commands handled further down fall through silently in this
                            // pass.
                            switch (command) {
                                case "ClearSale":
                                    clearSale();
                                    break;
                                // This resets the screen to its base state. orderPanel is
                                // cancelled rather than dismissed, and any dialog never created is
                                // skipped by its null check.
                                case "MainWindow":
                                    if (confirmDialog2 != null) {
                                        confirmDialog2.dismiss();
                                    }
                                    if (orderDialog != null) {
                                        orderDialog.dismiss();
                                    }
                                    if (listDialog != null) {
                                        listDialog.dismiss();
                                    }
                                    if (pushOrderDialog != null) {
                                        pushOrderDialog.dismiss();
                                    }
                                    if (clientDialog != null) {
                                        clientDialog.dismiss();
                                    }
                                    if (closeDialog2 != null) {
                                        closeDialog2.dismiss();
                                    }
                                    if (creditDialog != null) {
                                        creditDialog.dismiss();
                                    }
                                    if (cashDialog != null) {
                                        cashDialog.dismiss();
                                    }
                                    if (quantityDialog != null) {
                                        quantityDialog.dismiss();
                                    }
                                    if (itemDialog != null) {
                                        itemDialog.dismiss();
                                    }
                                    if (addPaymentDialog != null) {
                                        addPaymentDialog.dismiss();
                                    }
                                    if (closePosDialog != null) {
                                        closePosDialog.dismiss();
                                    }
                                    if (depositDialog != null) {
                                        depositDialog.dismiss();
                                    }
                                    if (discountDialog != null) {
                                        discountDialog.dismiss();
                                    }
                                    if (closeDialog != null) {
                                        closeDialog.dismiss();
                                    }
                                    if (loginDialog != null) {
                                        loginDialog.dismiss();
                                    }
                                    if (cancelSaleDialog != null) {
                                        cancelSaleDialog.dismiss();
                                    }
                                    if (orderPanel != null) {
                                        orderPanel.cancelSelection();
                                    }
                                    if (addSupplyDialog != null) {
                                        addSupplyDialog.dismiss();
                                    }
                                    if (confirmDialog3 != null) {
                                        confirmDialog3.dismiss();
                                    }
                                    if (confirmDialog != null) {
                                        confirmDialog.dismiss();
                                    }
                                    if (paymentDialog != null) {
                                        paymentDialog.dismiss();
                                    }
                                    if (pendingDialog != null) {
                                        pendingDialog.dismiss();
                                    }
                                    // The busy flag is cleared before the loading dialog goes, so
                                    // nothing waiting on busy stays blocked once the screen is
                                    // reset.
                                    busy = false;
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                    if (alertDialog != null) {
                                        alertDialog.dismiss();
                                    }
                                    if (scanDialog != null) {
                                        scanDialog.dismiss();
                                    }
                                    if (accountDialog != null) {
                                        accountDialog.dismiss();
                                    }
                                    if (passwordDialog != null) {
                                        passwordDialog.dismiss();
                                    }
                                    break;
                                case "NewOrderDialog":
                                    newOrderDialog();
                                    break;
                                case "OrderNameDialog":
                                    orderNameDialog();
                                    break;
                                case "LockUnlockOrder":
                                    lockUnlockOrder(value);
                                    break;
                                // The order picker dialogs are dismissed after the push or pop,
                                // even if the call itself did nothing.
                                case "PushOrder":
                                    pushOrder(value);
                                    if (pushOrderDialog != null) {
                                        pushOrderDialog.dismiss();
                                    }
                                    if (orderDialog != null) {
                                        orderDialog.dismiss();
                                    }
                                    break;
                                case "PopOrder":
                                    popOrder(0, value);
                                    if (pushOrderDialog != null) {
                                        pushOrderDialog.dismiss();
                                    }
                                    if (orderDialog != null) {
                                        orderDialog.dismiss();
                                    }
                                    break;
                                // A selection is made only when orderCount is zero, but the order
                                // dialog is dismissed in every case.
                                case "SelectOrder":
                                    if (orderCount == 0) {
                                        selectOrder(0);
                                    }
                                    if (orderDialog != null) {
                                        orderDialog.dismiss();
                                    }
                                    break;
                                case "DeleteOrder":
                                    deleteOrder(value);
                                    break;
                                case "DeleteOrders":
                                    deleteOrders(value);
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
                                case "PaymentDialog":
                                    paymentDialog();
                                    break;
                                case "SwitchOffline":
                                    switchOffline();
                                    break;
                                // When the payment confirmation is open, the document is created
                                // from its entered payments. Otherwise the standalone path is
                                // used. The Demo, Request and InRequest variants below differ only
                                // in mode code and fallback.
                                case "CreateNFCe":
                                    if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                        createPaymentNfce(confirmDialog2, PosConstants.ServerMode.NORMAL.getCode());
                                    } else {
                                        createNfce(PosConstants.ServerMode.NORMAL.getCode());
                                    }
                                    break;
                                // Both names take the same path. Without an open cancel dialog,
                                // cancelSale is called with 0.
                                case "CancelNFCe":
                                case "CancelNFCeDemo":
                                    if (cancelSaleDialog != null && cancelSaleDialog.isShowing()) {
                                        cancelNfce(cancelSaleDialog);
                                    } else {
                                        PaymentProcessor.getInstance(n()).cancelSale(0);
                                    }
                                    break;
                                case "CreateNFCeDemo":
                                    if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                        createPaymentNfce(confirmDialog2, PosConstants.ServerMode.DEMO.getCode());
                                    } else {
                                        createNfce(PosConstants.ServerMode.DEMO.getCode());
                                    }
                                    break;
                                case "CreateRequest":
                                    if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                        createPaymentNfce(confirmDialog2, PosConstants.ServerMode.OUT_REQUEST.getCode());
                                    } else {
                                        createRequest();
                                    }
                                    break;
                                case "CreateInRequest":
                                    if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                        createPaymentNfce(confirmDialog2, PosConstants.ServerMode.IN_REQUEST.getCode());
                                    } else {
                                        checkOrderReady();
                                    }
                                    break;
                                // Opening is refused while allocations already exist. The message
                                // depends on whether any store units are present. The throw stops
                                // the remaining commands and the print block and moves on to the
                                // next matching button.
                                case "OpenPosDialog":
                                    if (PosSession.getInstance(n()).hasAllocations()) {
                                        if (PosSession.getInstance(n()).getStoreUnits().size() > 0) {
                                            ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.stErrorCashOpen), 1);
                                            throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stErrorCashOpen));
                                        }
                                        ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.stErrorNoCashPayments), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stErrorNoCashPayments));
                                    }
                                    openPos();
                                    break;
                                // With allocations, registerCashClose decides between closing
                                // directly and opening the close dialog.
                                case "ClosePosDialog":
                                    if (PosSession.getInstance(n()).hasAllocations()) {
                                        if (PaymentProcessor.getInstance(n()).registerCashClose()) {
                                            closePos();
                                        } else {
                                            openClosePos();
                                        }
                                    } else {
                                        // closePos still runs before the throw, so the close
                                        // happens even though the rest of this button's commands
                                        // are abandoned.
                                        ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.stCashClosed), 1);
                                        closePos();
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashClosed));
                                    }
                                    break;
                                // This three-way guard is shared by the deposit and withdraw
                                // commands. It proceeds only with allocations. A ready session
                                // without allocations and a session not ready raise different
                                // errors, and both abort the button.
                                case "DepositDialog":
                                    if (PosSession.getInstance(n()).hasAllocations()) {
                                        openDeposit();
                                    } else if (PosSession.getInstance(n()).isReady()) {
                                        ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError));
                                    } else {
                                        ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError));
                                    }
                                    break;
                                case "DepositFromDialog":
                                    if (PosSession.getInstance(n()).hasAllocations()) {
                                        openDepositFrom();
                                    } else if (PosSession.getInstance(n()).isReady()) {
                                        ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError));
                                    } else {
                                        ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError));
                                    }
                                    break;
                                case "WithdrawDialog":
                                    if (PosSession.getInstance(n()).hasAllocations()) {
                                        openWithdraw();
                                    } else if (PosSession.getInstance(n()).isReady()) {
                                        ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError));
                                    } else {
                                        ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError));
                                    }
                                    break;
                                case "WithdrawToDialog":
                                    if (PosSession.getInstance(n()).hasAllocations()) {
                                        openWithdrawTo();
                                    } else if (PosSession.getInstance(n()).isReady()) {
                                        ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError));
                                    } else {
                                        ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError));
                                    }
                                    break;
                                // toggleSoftInput flips the keyboard's visibility rather than
                                // forcing it on, so the result depends on its state before this
                                // command.
                                case "CloseDialog":
                                    clearFocus();
                                    InputMethodManager imm = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if (imm != null) {
                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                    }
                                    if (confirmDialog2 != null) {
                                        confirmDialog2.dismiss();
                                    }
                                    if (orderDialog != null) {
                                        orderDialog.dismiss();
                                    }
                                    if (listDialog != null) {
                                        listDialog.dismiss();
                                    }
                                    if (pushOrderDialog != null) {
                                        pushOrderDialog.dismiss();
                                    }
                                    if (clientDialog != null) {
                                        clientDialog.dismiss();
                                    }
                                    if (closeDialog2 != null) {
                                        closeDialog2.dismiss();
                                    }
                                    if (creditDialog != null) {
                                        creditDialog.dismiss();
                                    }
                                    if (cashDialog != null) {
                                        cashDialog.dismiss();
                                    }
                                    if (quantityDialog != null) {
                                        quantityDialog.dismiss();
                                    }
                                    if (itemDialog != null) {
                                        itemDialog.dismiss();
                                    }
                                    if (addPaymentDialog != null) {
                                        addPaymentDialog.dismiss();
                                    }
                                    if (closePosDialog != null) {
                                        closePosDialog.dismiss();
                                    }
                                    if (depositDialog != null) {
                                        depositDialog.dismiss();
                                    }
                                    if (discountDialog != null) {
                                        discountDialog.dismiss();
                                    }
                                    if (closeDialog != null) {
                                        closeDialog.dismiss();
                                    }
                                    if (loginDialog != null) {
                                        loginDialog.dismiss();
                                    }
                                    if (cancelSaleDialog != null) {
                                        cancelSaleDialog.dismiss();
                                    }
                                    if (orderPanel != null) {
                                        orderPanel.cancelSelection();
                                    }
                                    if (addSupplyDialog != null) {
                                        addSupplyDialog.dismiss();
                                    }
                                    if (confirmDialog3 != null) {
                                        confirmDialog3.dismiss();
                                    }
                                    if (confirmDialog != null) {
                                        confirmDialog.dismiss();
                                    }
                                    if (paymentDialog != null) {
                                        paymentDialog.dismiss();
                                    }
                                    if (pendingDialog != null) {
                                        pendingDialog.dismiss();
                                    }
                                    busy = false;
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                    }
                                    if (alertDialog != null) {
                                        alertDialog.dismiss();
                                    }
                                    if (scanDialog != null) {
                                        scanDialog.dismiss();
                                    }
                                    if (accountDialog != null) {
                                        accountDialog.dismiss();
                                    }
                                    if (passwordDialog != null) {
                                        passwordDialog.dismiss();
                                    }
                                    break;
                                case "CancelSaleDialog":
                                    cancelSale();
                                    break;
                                // The first showing dialog in this order receives the extra
                                // payment. If none of the three is showing, the command does
                                // nothing.
                                case "AddPayment":
                                    if (addPaymentDialog != null && addPaymentDialog.isShowing()) {
                                        addExtraPayment(addPaymentDialog, 0, 0.0, "OpenPosDialog");
                                    } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                        addExtraPayment(closePosDialog, 0, 0.0, "ClosePosDialog");
                                    } else if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                        addExtraPaymentRow(confirmDialog2);
                                    }
                                    break;
                                case "OkDialog":
                                    okDialog();
                                    break;
                                // Ok goes to the first showing dialog in this chain, so the order
                                // decides which dialog answers when several are open. Moving a
                                // branch changes which one wins.
                                case "Ok":
                                    if (addPaymentDialog != null && addPaymentDialog.isShowing()) {
                                        confirmOpenPos(addPaymentDialog);
                                    } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                        closeCash(closePosDialog);
                                    } else if (depositDialog != null && depositDialog.isShowing()) {
                                        addCash(depositDialog);
                                    } else if (closeDialog != null && closeDialog.isShowing()) {
                                        addCashWithPaymentType(closeDialog);
                                    } else if (discountDialog != null && discountDialog.isShowing()) {
                                        confirmWithdraw(discountDialog);
                                    } else if (loginDialog != null && loginDialog.isShowing()) {
                                        confirmWithdrawTo(loginDialog);
                                    } else if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                        createPaymentNfce(confirmDialog2, PosSession.getInstance(n()).getOperationMode());
                                    } else if (quantityDialog != null && quantityDialog.isShowing()) {
                                        confirmObservation(quantityDialog);
                                    } else if (clientDialog != null && clientDialog.isShowing()) {
                                        confirmClient(clientDialog);
                                    } else if (cancelSaleDialog != null && cancelSaleDialog.isShowing()) {
                                        cancelNfce(cancelSaleDialog);
                                    } else if (itemDialog != null && itemDialog.isShowing()) {
                                        editItem(itemDialog);
                                    } else if (creditDialog != null && creditDialog.isShowing()) {
                                        confirmEditPrice(creditDialog);
                                    } else if (closeDialog2 != null && closeDialog2.isShowing()) {
                                        confirmEditQuantity(closeDialog2);
                                    } else if (cashDialog != null && cashDialog.isShowing()) {
                                        confirmEditOptions(cashDialog);
                                    } else if (paymentDialog != null && paymentDialog.isShowing()) {
                                        confirmDriver(paymentDialog);
                                    } else if (orderPanel != null && orderPanel.isShowing()) {
                                        orderPanel.submit();
                                    } else if (addSupplyDialog != null && addSupplyDialog.isShowing()) {
                                        submitNewOrder(addSupplyDialog);
                                    } else if (confirmDialog != null && confirmDialog.isShowing()) {
                                        addPayment(confirmDialog);
                                    } else if (paymentDialog != null && paymentDialog.isShowing()) {
                                        confirmDriver(paymentDialog);
                                    } else if (confirmDialog3 != null && confirmDialog3.isShowing()) {
                                        confirmOrderName(confirmDialog3);
                                    } else if (accountDialog != null && accountDialog.isShowing()) {
                                        accountDialog.dismiss();
                                    } else if (passwordDialog != null && passwordDialog.isShowing()) {
                                        confirmPassword();
                                    } else if (loadingDialog != null && loadingDialog.isShowing()) {
                                        busy = false;
                                        loadingDialog.dismiss();
                                    } else if (alertDialog != null && alertDialog.isShowing()) {
                                        alertDialog.dismiss();
                                    } else if (pendingDialog != null && pendingDialog.isShowing()) {
                                        pendingOkCommand = code;
                                    }
                                    break;
                                case "AddValue":
                                    addToPrimaryPayment(value);
                                    break;
                                case "SubtractValue":
                                    deductTotal(value);
                                    break;
                                case "SetValue":
                                    formatAmountField(value);
                                    break;
                                case "AddQuantity":
                                    addQuantity(value);
                                    break;
                                case "SubtractQuantity":
                                    deductChange(value);
                                    break;
                                // Returning here skips every later command, the print block and
                                // the break, so the stored tail is the only record of what is left
                                // to do.
                                case "PasswordDialog":
                                    passwordDialog();
                                    pendingPasswordCommand = code;
                                    return true;
                                case "WaitPaymentDialog":
                                    finishSale();
                                    break;
                                case "ErrorDialog":
                                    showError("");
                                    break;
                                case "ScanDialog":
                                    scanDialog();
                                    break;
                                case "GetClientData":
                                    fetchCompanyData();
                                    break;
                                // This only sets the flag. Nothing else happens in this method.
                                case "Flashlight":
                                    flashlightOn = true;
                                    break;
                                case "PrePaymentDialog":
                                    prePaymentDialog(value);
                                    break;
                                // The payment confirmation takes priority over the open and close
                                // cash dialogs when more than one is showing.
                                case "SelectPayment":
                                    if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                        selectPayment(confirmDialog2, value);
                                    } else if (addPaymentDialog != null && addPaymentDialog.isShowing()) {
                                        selectPayment(addPaymentDialog, value);
                                    } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                        selectPayment(closePosDialog, value);
                                    }
                                    break;
                                case "StartDelivery":
                                    assignDeliveryOrder(value);
                                    break;
                                case "EmailDialog":
                                    sendEmailDialog();
                                    break;
                                case "SendEmail":
                                    sendEmail(value);
                                    break;
                                case "OrdersDialog":
                                    showOrders(value);
                                    break;
                                case "Share":
                                    PaymentProcessor.getInstance(n()).shareDocument(value);
                                    break;
                                case "Synchronize":
                                    PaymentProcessor.getInstance(n()).openSplashScreen();
                                    break;
                                case "Settings":
                                    // CLEAR_TOP brings an existing SetupActivity forward and
                                    // finishes the activities above it instead of stacking a
                                    // second copy. The command value travels as the "Sync" extra.
                                    Intent intent = new Intent(n(), SetupActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("Sync", value);
                                    startActivity(intent);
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
                                // These names are accepted and ignored in this pass.
                                case "PartialPayment":
                                    break;
                                case "GetLastNFCe":
                                case "GetLastNFCeDemo":
                                    break;
                            }
                        }
                        // This is a case-insensitive substring test over the whole command string,
                        // so any command name containing PRINT or CUT opens the print batch.
                        // beginPrint and printReceipts then run even if no print case below
                        // matches.
                        if (action.getCommands().toUpperCase().contains("PRINT") || action.getCommands().toUpperCase().contains("CUT")) {
                            // Every page added below goes into one batch, opened here and sent by
                            // printReceipts.
                            PaymentProcessor.getInstance(n()).beginPrint();
                            String[] printCommands = action.getCommands().split(";");
                            // The list is parsed again from the start, so print commands always
                            // run after every non-print command, whatever their written order.
                            // With "Print,1;ClearSale", ClearSale runs first.
                            for (String cmd : printCommands) {
                                String[] parts = cmd.split(",");
                                String command = parts[0];
                                String value = parts.length > 1 ? parts[1] : "";
                                switch (command) {
                                    case "Print":
                                        PaymentProcessor.getInstance(n()).addTemplatePage(value);
                                        break;
                                    case "PrintBill":
                                        PaymentProcessor.getInstance(n()).printByType(value);
                                        break;
                                    case "CutPaper":
                                        PaymentProcessor.getInstance(n()).applyToLastRow();
                                        break;
                                    case "PrintLogo":
                                        PaymentProcessor.getInstance(n()).addLogoPrint();
                                        break;
                                    case "PrintOpen":
                                        PaymentProcessor.getInstance(n()).buildCashClosingReport(value);
                                        break;
                                    case "PrintClose":
                                        PaymentProcessor.getInstance(n()).printCashClosing(value);
                                        break;
                                    case "PrintDeposit":
                                        PaymentProcessor.getInstance(n()).buildSupplyReport(value);
                                        break;
                                    case "PrintWithdraw":
                                        PaymentProcessor.getInstance(n()).buildRemovalReport(value);
                                        break;
                                    case "PrintOrders":
                                        PaymentProcessor.getInstance(n()).printOrders(value);
                                        break;
                                    case "PrintOrder":
                                        PaymentProcessor.getInstance(n()).addPrintOrder(value);
                                        break;
                                    case "PrintLast":
                                        PaymentProcessor.getInstance(n()).reprintLast();
                                        break;
                                    case "PrintNFCe":
                                        PaymentProcessor.getInstance(n()).addCustomPrint(value);
                                        break;
                                    case "PrintNFCeDemo":
                                        PaymentProcessor.getInstance(n()).addCurrentPrint(value);
                                        break;
                                    case "PrintNFCeCancel":
                                        PaymentProcessor.getInstance(n()).addSalePrint(value);
                                        break;
                                    case "PrintNFCeDemoCancel":
                                        PaymentProcessor.getInstance(n()).addCashPrint(value);
                                        break;
                                }
                            }
                            PaymentProcessor.getInstance(n()).printReceipts();
                        }
                        // The button counts as executed only after both passes finish without
                        // throwing.
                        executed = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorHandler.hide();
                        executed = true;
                        continue;
                    }
                    // The first matching button that completes without throwing ends the search,
                    // so later buttons with the same label are not run.
                    break;
                }
            }
        }
        // True means a button was found and attempted, not that it succeeded.
        return executed;
    }

}
