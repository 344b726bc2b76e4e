package app.pos.ui;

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
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.sync.ButtonConfig;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.ViewUtils;

/**
 * Fragment that holds every point-of-sale dialog and runs the command scripts attached to
 * configured buttons. A script is a ";"-separated list of entries, each "Code" or "Code,arg".
 */
public class PosDialogFragment extends Fragment {

    /**
     * Each dialog field stays null until its dialog is first built, which is why every use below
     * checks for null first.
     */
    private g_2 activeDialog;
    private g_2 itemDialog;
    private g_2 clientDialog;
    private g_2 priceDialog;
    private g_2 cashierDialog;
    private g_2 discountDialog;
    private g_2 discountDialog2;
    private g_2 customerDialog;
    private g_2 customerDialog2;
    private g_2 confirmDialog;
    private g_2 confirmDialog2;
    /**
     * Cleared together with dialogsLocked in every path that closes it, so the lock is never left
     * set once this dialog is gone.
     */
    g_2 infoDialog;
    private g_2 errorDialog;
    private g_2 passwordDialog;
    private g_2 paymentDialog;
    private g_2 paymentDialog2;
    private ProductOptionDialog xmlOptionsDialog;
    private g_2 deliveryDialog;
    private g_2 addressDialog;
    private g_2 cancelDialog;
    private g_2 cancelNfceDialog;
    private g_2 cancelOrderDialog;
    private g_2 closeDialog;
    private g_2 closePosDialog;
    private g_2 nfceDialog;
    private g_2 okDialog;
    private g_2 ordersDialog;
    private g_2 actionDialog;

    private boolean busy;
    /**
     * Cleared before infoDialog is dismissed in the CloseDialog, MainWindow and Ok paths.
     */
    private volatile boolean dialogsLocked;
    private boolean flashlightOn;
    /**
     * Holds the rest of a script that stopped at PasswordDialog. It begins with "PasswordDialog;"
     * itself and ends with ";".
     */
    private String pendingPassword;
    /**
     * Set only by Ok while paymentDialog is showing. It holds the script from that Ok onward, for
     * example "Ok;Print,3;".
     */
    private String categoryText;
    private int selectedOrder;
    private AutoCompleteTextView productField;
    private LinearLayout bottomBar;
    private Spinner spinner;
    private ProgressOverlay errorHandler;

    /**
     * Static, so all instances share it. It must be set before runScript is called, because the
     * button loop reads it outside the try.
     */
    static ReceiptData settings;

    /**
     * Runs the commands configured for the button with the given name.
     * Returns true when a matching button with a command was found.
     */
    public boolean runScript(String value) {

        // Becomes true once a button has both a matching name and a command, even if that button
        // failed. It stays false only when no such button exists.
        boolean append = false;
        for (ButtonConfig obj : settings.getButtons()) {
            // Button names are matched without regard to case, but command codes below are matched
            // case-sensitively. value must be non-null whenever some button has a non-empty name,
            // because this comparison sits outside the try.
            if (obj.getName() != null && !obj.getName().isEmpty() && obj.getName().toUpperCase().equals(value.toUpperCase()) && obj.getCommand() != null && !obj.getCommand().isEmpty()) {
                boolean closeNfce;

                try {
                    // This runs before the command loop and does not replace it: the same
                    // command's entries still run afterwards. A command that mentions
                    // WaitPaymentDialog anywhere skips this step entirely, even if it also names a
                    // numbered dialog.
                    if (obj.getCommand().toUpperCase().contains("DIALOG") && !obj.getCommand().toUpperCase().contains("WaitPaymentDialog".toUpperCase())) {
                        // closeNfce is borrowed here to hold whether "DIALOG" is directly followed
                        // by digits. "CLIENTDIALOG7" matches; a bare "DIALOG" does not.
                        closeNfce = Pattern.compile("DIALOG\\d+").matcher(obj.getCommand().toUpperCase()).find();

                        if (closeNfce) {
                            // The number passed on is the first run of digits anywhere in the
                            // command, not necessarily the one after DIALOG. For
                            // "AddValue,5;Dialog3" it is "5".
                            Matcher m = Pattern.compile("\\d+").matcher(obj.getCommand());
                            if (m.find()) {
                                // Also case-insensitive and checked across the whole command, not
                                // just the entry that holds the number.
                                if (obj.getCommand().toUpperCase().contains("ClientDialog".toUpperCase())) {
                                    showClientDialog(m.group());
                                } else {
                                    showOtherDialog(m.group());
                                }
                            }
                        }
                    }

                    // Java's split drops trailing empty strings, so a final ";" adds no entry. An
                    // empty entry between two ";" falls to default and does nothing. Arguments
                    // cannot contain ";" or ",".
                    String[] commands = obj.getCommand().split(";");

                    for (int i = 0; i < commands.length; i++) {

                        // Only the first field after the code is used: "AddValue,5,7" gives arg
                        // "5", and "AddValue" gives "".
                        String[] op = commands[i].split(",");
                        String code = op[0];
                        String arg = "";
                        if (op.length > 1) {
                            arg = op[1];
                        }

                        // The current entry and everything after it, rejoined with a trailing ";".
                        // For ["A","PasswordDialog","B"] at i = 1 this is "PasswordDialog;B;". It
                        // is built on every entry, but only PasswordDialog and Ok read it.
                        String remainder = String.join(";", Arrays.copyOfRange(commands, i, commands.length)) + ";";

                        switch (code) {
                            case "ClearSale":
                                ensureCashOpened();
                                break;
                            case "PaymentDialog":
                                showPaymentDialog();
                                break;
                            case "SwitchOffline":
                                toggleOfflineMode();
                                break;
                            // When the sale dialog is showing, the four Create* codes finish that
                            // sale in their own server mode. Otherwise each takes its own
                            // fallback: finishOrder, validateSale, or finalizeSale in the same
                            // mode.
                            case "CreateInRequest":
                                closeNfce = false;
                                if (nfceDialog != null && nfceDialog.isShowing()) {
                                    finishSale(nfceDialog, PosConstants.ServerMode.IN_REQUEST.getCode());
                                    closeNfce = true;
                                }
                                if (!closeNfce)
                                    finishOrder();
                                break;
                            case "CreateRequest":
                                closeNfce = false;
                                if (nfceDialog != null && nfceDialog.isShowing()) {
                                    finishSale(nfceDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                                    closeNfce = true;
                                }
                                if (!closeNfce)
                                    validateSale();
                                break;
                            case "CreateNFCe":
                                closeNfce = false;
                                if (nfceDialog != null && nfceDialog.isShowing()) {
                                    finishSale(nfceDialog, PosConstants.ServerMode.NORMAL.getCode());
                                    closeNfce = true;
                                }
                                if (!closeNfce)
                                    finalizeSale(PosConstants.ServerMode.NORMAL.getCode());
                                break;
                            case "CreateNFCeDemo":
                                closeNfce = false;
                                if (nfceDialog != null && nfceDialog.isShowing()) {
                                    finishSale(nfceDialog, PosConstants.ServerMode.DEMO.getCode());
                                    closeNfce = true;
                                }
                                if (!closeNfce)
                                    finalizeSale(PosConstants.ServerMode.DEMO.getCode());
                                break;
                            // Both codes take the same path. Without the cancel dialog showing,
                            // the processor's cancelSale is called with 0.
                            case "CancelNFCe":
                            case "CancelNFCeDemo":
                                closeNfce = false;
                                if (cancelNfceDialog != null && cancelNfceDialog.isShowing()) {
                                    cancelSelectedSale(cancelNfceDialog);
                                    closeNfce = true;
                                }
                                if (!closeNfce)
                                    PaymentProcessor.getInstance(n()).cancelSale(0);
                                break;
                            // Cash operations
                            case "OpenPosDialog":
                                // Opening is offered only when there are no allocations. The toast
                                // comes before the throw because the catch below only logs. The
                                // throw skips the remaining entries and the print pass.
                                if (!PosSession.getInstance(n()).hasAllocations()) {
                                    showOpenPosDialog();
                                } else if (PosSession.getInstance(n()).getStoreUnits().size() > 0) {
                                    ViewUtils.showToast(n(), getString(R.string.stErrorCashOpen), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stErrorCashOpen));
                                } else {
                                    ViewUtils.showToast(n(), getString(R.string.stErrorNoCashPayments), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stErrorNoCashPayments));
                                }
                                break;
                            case "ClosePosDialog":
                                // With no allocations the register is already closed: the screen
                                // resets and exits, then the throw stops the rest of the script.
                                // When registerCashClose returns true, the close needs no dialog.
                                if (!PosSession.getInstance(n()).hasAllocations()) {
                                    ViewUtils.showToast(n(), getString(R.string.stCashClosed), Toast.LENGTH_LONG);
                                    resetAndExit();
                                    throw new Exception(getString(R.string.stCashClosed));
                                } else if (PaymentProcessor.getInstance(n()).registerCashClose()) {
                                    resetAndExit();
                                } else {
                                    showClosePosDialog();
                                }
                                break;
                            // The four deposit and withdraw codes need allocations. isReady only
                            // decides which error message the operator sees.
                            case "DepositFromDialog":
                                if (PosSession.getInstance(n()).hasAllocations()) {
                                    showDepositFromDialog();
                                } else if (PosSession.getInstance(n()).isReady()) {
                                    ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashMustCloseError));
                                } else {
                                    ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashNotOpenedError));
                                }
                                break;
                            case "DepositDialog":
                                if (PosSession.getInstance(n()).hasAllocations()) {
                                    showDepositDialog();
                                } else if (PosSession.getInstance(n()).isReady()) {
                                    ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashMustCloseError));
                                } else {
                                    ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashNotOpenedError));
                                }
                                break;
                            case "WithdrawToDialog":
                                if (PosSession.getInstance(n()).hasAllocations()) {
                                    showWithdrawToDialog();
                                } else if (PosSession.getInstance(n()).isReady()) {
                                    ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashMustCloseError));
                                } else {
                                    ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashNotOpenedError));
                                }
                                break;
                            case "WithdrawDialog":
                                if (PosSession.getInstance(n()).hasAllocations()) {
                                    showWithdrawDialog();
                                } else if (PosSession.getInstance(n()).isReady()) {
                                    ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashMustCloseError));
                                } else {
                                    ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashNotOpenedError));
                                }
                                break;
                            case "CloseDialog":
                                // This path differs from MainWindow only in this focus and
                                // keyboard step. The dismissals that follow are the same.
                                clearSearchFocus();
                                InputMethodManager inputMethodManager = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (inputMethodManager != null) {
                                    // toggleSoftInput flips the keyboard's current state rather
                                    // than hiding it, so a hidden keyboard is shown here.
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
                                    // The options dialog is closed through cancelSelection rather
                                    // than dismiss.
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
                            case "EmailDialog":
                                showEmailDialog();
                                break;
                            case "ErrorDialog":
                                showErrorDialog("");
                                break;
                            case "ScanDialog":
                                showScanDialog();
                                break;
                            case "GetClientData":
                                loadClientData();
                                break;
                            case "PasswordDialog":
                                // The rest of the script is stored instead of run, and the early
                                // return skips the print pass as well. The method reports success.
                                dismissAllDialogs();
                                pendingPassword = remainder;
                                return true;
                            case "OkDialog":
                                showOkDialog();
                                break;
                            case "WaitPaymentDialog":
                                showWaitPaymentDialog();
                                break;
                            case "CancelSaleDialog":
                                showCancelSaleDialog();
                                break;
                            case "Flashlight":
                                // Only ever set to true by scripts.
                                flashlightOn = true;
                                break;
                            case "SendEmail":
                                break;
                            case "Ok":
                                // Only the first dialog found showing in this order gets the Ok,
                                // so this order decides which of several open dialogs is
                                // confirmed.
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
                                    // A sale confirmed with Ok uses the session's operation mode
                                    // instead of a fixed mode like the Create* codes.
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
                                    saveQuantity(actionDialog);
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
                                    confirmPayment(confirmDialog2);
                                } else if (confirmDialog != null && confirmDialog.isShowing()) {
                                    applySelectedOption(confirmDialog);
                                } else if (cashierDialog != null && cashierDialog.isShowing()) {
                                    saveName(cashierDialog);
                                } else if (errorDialog != null && errorDialog.isShowing()) {
                                    errorDialog.dismiss();
                                } else if (passwordDialog != null && passwordDialog.isShowing()) {
                                    confirmPassword();
                                } else if (infoDialog != null && infoDialog.isShowing()) {
                                    // The lock is released before the dialog goes, the same order
                                    // used in CloseDialog and MainWindow.
                                    dialogsLocked = false;
                                    infoDialog.dismiss();
                                } else if (discountDialog != null && discountDialog.isShowing()) {
                                    discountDialog.dismiss();
                                } else if (paymentDialog != null && paymentDialog.isShowing()) {
                                    // This does not stop the loop: later entries still run after
                                    // the remainder is saved.
                                    categoryText = remainder;
                                }
                                break;
                            case "AddValue":
                                addAmount(arg);
                                break;
                            case "AddQuantity":
                                increaseAmount(arg);
                                break;
                            case "SubtractValue":
                                decreaseSecondaryAmount(arg);
                                break;
                            case "SubtractQuantity":
                                decreaseAmount(arg);
                                break;
                            case "SetValue":
                                showFormattedValue(arg);
                                break;
                            case "PartialPayment":
                                break;
                            case "AddPayment":
                                // In the cash open and close dialogs, a blank row (0, 0.0) is
                                // added, tagged with that dialog's command name. In the sale
                                // dialog, a separate method adds the payment.
                                if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                                    addExtraPaymentRow(paymentDialog2, 0, 0.0, "OpenPosDialog");
                                } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                    addExtraPaymentRow(closePosDialog, 0, 0.0, "ClosePosDialog");
                                } else if (nfceDialog != null && nfceDialog.isShowing()) {
                                    addExtraPayment(nfceDialog);
                                }
                                break;
                            case "SelectPayment":
                                // The sale dialog is checked first, so it receives the selection
                                // when several of these dialogs are showing.
                                if (nfceDialog != null && nfceDialog.isShowing()) {
                                    selectSpinnerByName(nfceDialog, arg);
                                } else if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                                    selectSpinnerByName(paymentDialog2, arg);
                                } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                    selectSpinnerByName(closePosDialog, arg);
                                }
                                break;
                            case "OrdersDialog":
                                showOrdersDialog(arg);
                                break;
                            case "EditItemDialog":
                                break;
                            case "EditItem":
                                saveItemValues(customerDialog);
                                break;
                            case "DeleteItem":
                                closeCurrentDialog(customerDialog);
                                break;
                            case "EditQuantityDialog":
                                showEditQuantityDialog(false, false);
                                break;
                            case "EditPriceDialog":
                                showEditPriceDialog(false);
                                break;
                            case "OrderNameDialog":
                                showOrderNameDialog();
                                break;
                            // Same dismissals as CloseDialog, without touching focus or the
                            // keyboard.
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
                                // removeItem(0) runs only while selectedOrder is 0. The orders
                                // dialog closes either way.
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
                                handlePayment(arg);
                                break;
                            case "StartDelivery":
                                validateDeliveryOrder(arg);
                                break;
                            // After the order is pushed or popped, both order dialogs are closed
                            // so the main screen shows the result.
                            case "PushOrder":
                                updateQuantity(arg);
                                if (activeDialog != null) {
                                    activeDialog.dismiss();
                                }
                                if (ordersDialog != null) {
                                    ordersDialog.dismiss();
                                }
                                break;
                            case "PopOrder":
                                selectOrder(0, arg);
                                if (activeDialog != null) {
                                    activeDialog.dismiss();
                                }
                                if (ordersDialog != null) {
                                    ordersDialog.dismiss();
                                }
                                break;
                            case "DeleteOrder":
                                cancelOrder(arg);
                                break;
                            case "DeleteOrders":
                                createOrder(arg);
                                break;
                            case "PrePaymentDialog":
                                showPrePaymentDialog(arg);
                                break;
                            case "Share":
                                PaymentProcessor.getInstance(n()).shareDocument(arg);
                                break;
                            case "GetLastNFCe":
                            case "GetLastNFCeDemo":
                                break;
                            case "GotoProduct":
                                if (productField != null) {
                                    productField.requestFocus();
                                }
                                break;
                            case "Synchronize":
                                PaymentProcessor.getInstance(n()).openSplashScreen();
                                break;
                            case "Settings":
                                Intent intent = new Intent(n(), SetupActivity.class);
                                // If SetupActivity is already in the task, the activities above it
                                // are cleared and it is brought forward instead of a second copy
                                // being started.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("Sync", arg);
                                startActivity(intent);
                                break;
                            default:
                        }
                    }

                    // Printing runs only after every UI entry has finished, so a receipt comes
                    // after the sale or cash step in the same script. The test is a
                    // case-insensitive substring check, while the codes below must match case
                    // exactly. So "printlogo" opens and flushes a batch that adds nothing.
                    if (obj.getCommand().toUpperCase().contains("PRINT") ||
                            obj.getCommand().toUpperCase().contains("CUT")) {

                        // Opens one print batch. Every print entry in the script adds to it, and
                        // printReceipts below sends it once.
                        PaymentProcessor.getInstance(n()).beginPrint();

                        // The command is split again; entries that are not print codes fall to
                        // default. Print codes that reached the first switch also fell through to
                        // its default, so each entry acts in exactly one pass.
                        String[] prnCommands = obj.getCommand().split(";");
                        for (String prnCmd : prnCommands) {

                            String[] op = prnCmd.split(",");
                            String code = op[0];
                            String arg = "";
                            if (op.length > 1)
                                arg = op[1];

                            switch (code) {
                                case "PrintLogo":
                                    PaymentProcessor.getInstance(n()).addLogoPrint();
                                    break;
                                case "PrintClose":
                                    PaymentProcessor.getInstance(n()).printCashClosing(arg);
                                    break;
                                case "PrintOpen":
                                    PaymentProcessor.getInstance(n()).buildCashClosingReport(arg);
                                    break;
                                case "PrintBill":
                                    PaymentProcessor.getInstance(n()).printByType(arg);
                                    break;
                                case "PrintDeposit":
                                    PaymentProcessor.getInstance(n()).buildSupplyReport(arg);
                                    break;
                                case "PrintWithdraw":
                                    PaymentProcessor.getInstance(n()).buildRemovalReport(arg);
                                    break;
                                case "PrintNFCe":
                                    PaymentProcessor.getInstance(n()).addCustomPrint(arg);
                                    break;
                                case "PrintNFCeDemo":
                                    PaymentProcessor.getInstance(n()).addCurrentPrint(arg);
                                    break;
                                case "PrintNFCeCancel":
                                    PaymentProcessor.getInstance(n()).addSalePrint(arg);
                                    break;
                                case "PrintNFCeDemoCancel":
                                    PaymentProcessor.getInstance(n()).addCashPrint(arg);
                                    break;
                                case "Print":
                                    PaymentProcessor.getInstance(n()).addTemplatePage(arg);
                                    break;
                                case "CutPaper":
                                    PaymentProcessor.getInstance(n()).applyToLastRow();
                                    break;
                                case "PrintOrder":
                                    PaymentProcessor.getInstance(n()).addPrintOrder(arg);
                                    break;
                                case "PrintOrders":
                                    PaymentProcessor.getInstance(n()).printOrders(arg);
                                    break;
                                case "PrintLast":
                                    PaymentProcessor.getInstance(n()).reprintLast();
                                    break;
                                default:
                                    break;
                            }
                        }

                        PaymentProcessor.getInstance(n()).printReceipts();
                    }
                    // Reached only when every entry and the print pass finished without throwing.
                    // The break below then stops the search at this button.
                    append = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // errorHandler must be non-null here, or this handler throws out of runScript.
                    errorHandler.hide();
                    // Still true, so the caller sees that a matching button was found even though
                    // it failed.
                    append = true;
                    // a failed button lets a later button with the same name run
                    continue;
                }
                break;
            }
        }

        return append;
    }
}
