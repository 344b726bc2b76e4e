package app.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.activities.SetupActivity;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.PaymentProcessor;
import app.sync.ReceiptData;
import app.sync.ProductOption2;
import app.sync.PosConstants;

/**
 * Sale screen that owns the sale dialogs and routes configured command chains to them.
 */
public class SaleFragment extends Fragment {

    private TextView cashLabel;
    androidx.appcompat.app.g_2 loadingDialog;

    private androidx.appcompat.app.g_2 scanDialog;
    private androidx.appcompat.app.g_2 quantityDialog;
    private androidx.appcompat.app.g_2 discountDialog;
    private androidx.appcompat.app.g_2 clientDialog;
    private androidx.appcompat.app.g_2 orderDialog;
    private androidx.appcompat.app.g_2 listDialog;
    private androidx.appcompat.app.g_2 pushOrderDialog;
    private androidx.appcompat.app.g_2 closeDialog;
    private androidx.appcompat.app.g_2 loginDialog;
    private androidx.appcompat.app.g_2 cashDialog;
    private androidx.appcompat.app.g_2 creditDialog;
    private androidx.appcompat.app.g_2 closeDialog2;
    private androidx.appcompat.app.g_2 addPaymentDialog;
    private androidx.appcompat.app.g_2 itemDialog;
    private androidx.appcompat.app.g_2 confirmDialog;
    private androidx.appcompat.app.g_2 paymentDialog;
    private androidx.appcompat.app.g_2 confirmDialog3;
    private androidx.appcompat.app.g_2 closePosDialog;
    private androidx.appcompat.app.g_2 depositDialog;
    private androidx.appcompat.app.g_2 nfceDialog;
    private androidx.appcompat.app.g_2 cancelSaleDialog;
    private androidx.appcompat.app.g_2 addSupplyDialog;
    private androidx.appcompat.app.g_2 passwordDialog;
    private androidx.appcompat.app.g_2 alertDialog;
    private androidx.appcompat.app.g_2 accountDialog;
    private androidx.appcompat.app.g_2 pendingDialog;

    private AutoCompleteTextView clientField;
    private AutoCompleteTextView productField;

    private ProgressOverlay errorHandler;
    private ProductOptionDialog orderPanel;

    private boolean flashlightOn;

    private int currentMode;
    private int orderCount;

    /**
     * Static, so it is shared by every instance. It must be set before runWindowCommands is first
     * called.
     */
    static ReceiptData settings;

    /**
     * Volatile so that writes here are visible to other threads. It is cleared by Ok on the
     * loading dialog, by CloseDialog and by MainWindow.
     */
    private volatile boolean busy;

    /**
     * Holds the chain that was interrupted by PasswordDialog, starting with the PasswordDialog
     * part itself.
     */
    private String pendingPasswordCommand;
    /**
     * Holds the chain from an Ok received while the pending dialog was showing, starting with that
     * Ok.
     */
    private String pendingOkCommand;

    /**
     * Runs the command chain bound to a window or button. The named windows and any matching entry
     * in settings take priority over the passed command. Preconditions: window must not be null,
     * and settings must already be set. The lookup below runs before the try block, so a failure
     * there is not caught here.
     */
    private void runWindowCommands(String window, String command) {
        if (window != null) {
            if (!window.isEmpty()) {
                // Digits are stripped so that numbered variants share one lookup, e.g.
                // "ProductWindowFunction12" becomes "ProductWindowFunction".
                window = window.replaceAll("\\d", "");
            }
        }
        // For the three named windows, the command argument is always replaced by the value from
        // settings. Other windows keep the argument unless a settings entry matches.
        switch (window) {
            case "MainWindowFunction":
                command = settings.getPaymentMethod();
                break;
            case "ProductWindowFunction":
                command = settings.getCnpj();
                break;
            case "OrdersWindowFunction":
                command = settings.getNickname();
                break;
            default:
                // The first entry whose name equals the window and whose action is non-empty wins.
                // The break below leaves only this loop, not the switch.
                for (ProductOption2 d : settings.getDiscounts()) {
                    if (d.getName().equals(window)) {
                        if (d.getAction() != null && !d.getAction().isEmpty()) {
                            command = d.getAction();
                            break;
                        }
                    }
                }
                break;
        }

        // A null or empty command, after the lookup, does nothing at all.
        if (command != null && !command.isEmpty()) {
            try {
                // This check ignores case. WaitPaymentDialog contains "DIALOG" but is excluded, so
                // it is handled only by its case in the loop below.
                if (command.toUpperCase().contains("DIALOG") && !command.toUpperCase().contains("WaitPaymentDialog".toUpperCase())) {
                    Pattern p = Pattern.compile("DIALOG\\d+");
                    Matcher m = p.matcher(command.toUpperCase());
                    if (m.find()) {
                        // The id is the first run of digits anywhere in the command, not
                        // necessarily the one after DIALOG. In "Print,3;Dialog7" it is "3".
                        p = Pattern.compile("\\d+");
                        m = p.matcher(command);
                        if (m.find()) {
                            // Ids that come with ClientDialog go to the client dialog; every other
                            // id goes to the generic dialog opener. This happens before the ';'
                            // parts below run.
                            if (command.toUpperCase().contains("ClientDialog".toUpperCase())) {
                                openClientDialog(m.group());
                            } else {
                                openDialogById(m.group());
                            }
                        }
                    }
                }
                // Commands are separated by ';', each one optionally followed by ',' and a parameter
                String[] commandParts = command.split(";");
                for (int i = 0; i < commandParts.length; ++i) {
                    // Only the first value after the name is used. In "SendEmail,a,b" the
                    // parameter is "a", and "b" is dropped.
                    String[] actions = commandParts[i].split(",");
                    String callMethod = actions[0];
                    String parameter = actions.length > 1 ? actions[1] : "";
                    // Current command and everything after it, kept to be resumed later
                    String remainingCommands = String.join(";", Arrays.copyOfRange(commandParts, i, commandParts.length)) + ";";
                    // Names are matched exactly and case-sensitively. Unknown names fall through
                    // with no effect, which lets print-only parts pass this loop untouched.
                    switch (callMethod) {
                        case "EditItemDialog":
                            editItemDialog();
                            break;
                        case "EditPriceDialog":
                            editPriceDialog(false);
                            break;
                        case "EditQuantityDialog":
                            editQuantityDialog(false, false);
                            break;
                        case "EditItem":
                            editItem(itemDialog);
                            break;
                        case "OpenPosDialog":
                            // A cash drawer can only be opened when no allocations exist.
                            // Otherwise the message shown depends on whether store units are
                            // present.
                            if (!PosSession.getInstance(getActivity()).hasAllocations()) {
                                openPos();
                            } else {
                                if (PosSession.getInstance(getActivity()).getStoreUnits().size() > 0) {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stErrorCashOpen), Toast.LENGTH_LONG);
                                    // Throwing after the toast stops the rest of the chain,
                                    // including the print pass. The catch at the end handles it.
                                    throw new Exception(getString(R.string.stErrorCashOpen));
                                } else {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stErrorNoCashPayments), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stErrorNoCashPayments));
                                }
                            }
                            break;
                        case "ClosePosDialog":
                            // With no allocations the cash is already closed. closePos still runs,
                            // then the throw stops the remaining parts.
                            if (!PosSession.getInstance(getActivity()).hasAllocations()) {
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashClosed), Toast.LENGTH_LONG);
                                closePos();
                                throw new Exception(getString(R.string.stCashClosed));
                            } else {
                                // If registering the close succeeds, the close happens directly.
                                // Otherwise the close dialog is opened for input.
                                if (PaymentProcessor.getInstance(getActivity()).registerCashClose()) {
                                    closePos();
                                } else {
                                    openClosePos();
                                }
                            }
                            break;
                        case "DepositDialog":
                            // Deposit, DepositFrom, Withdraw and WithdrawTo all need allocations.
                            // Without them, isReady chooses which error is shown before the chain
                            // is aborted.
                            if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                openDeposit();
                            } else {
                                if (PosSession.getInstance(getActivity()).isReady()) {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashMustCloseError));
                                } else {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashNotOpenedError));
                                }
                            }
                            break;
                        case "DepositFromDialog":
                            if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                openDepositFrom();
                            } else {
                                if (PosSession.getInstance(getActivity()).isReady()) {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashMustCloseError));
                                } else {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashNotOpenedError));
                                }
                            }
                            break;
                        case "WithdrawDialog":
                            if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                openWithdraw();
                            } else {
                                if (PosSession.getInstance(getActivity()).isReady()) {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashMustCloseError));
                                } else {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashNotOpenedError));
                                }
                            }
                            break;
                        case "WithdrawToDialog":
                            if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                openWithdrawTo();
                            } else {
                                if (PosSession.getInstance(getActivity()).isReady()) {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashMustCloseError));
                                } else {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashNotOpenedError));
                                }
                            }
                            break;
                        case "DeleteItem":
                            deleteItem(itemDialog);
                            break;
                        case "PaymentDialog":
                            showPaymentDialog();
                            break;
                        case "CreateNFCe":
                            // When the payment dialog is open, the document is created from its
                            // entries. Otherwise a document is created directly in the same mode.
                            if (nfceDialog != null && nfceDialog.isShowing()) {
                                createPaymentNfce(nfceDialog, PosConstants.ServerMode.NORMAL.getCode());
                            } else {
                                createNfce(PosConstants.ServerMode.NORMAL.getCode());
                            }
                            break;
                        case "CreateNFCeDemo":
                            if (nfceDialog != null && nfceDialog.isShowing()) {
                                createPaymentNfce(nfceDialog, PosConstants.ServerMode.DEMO.getCode());
                            } else {
                                createNfce(PosConstants.ServerMode.DEMO.getCode());
                            }
                            break;
                        case "GetClientData":
                            fetchCompanyData();
                            break;
                        case "AddPayment":
                            if (addPaymentDialog != null && addPaymentDialog.isShowing()) {
                                // The string tells addExtraPayment which flow the extra payment
                                // row belongs to.
                                addExtraPayment(addPaymentDialog, 0, 0, "OpenPosDialog");
                            } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                addExtraPayment(closePosDialog, 0, 0, "ClosePosDialog");
                            } else if (nfceDialog != null && nfceDialog.isShowing()) {
                                addExtraPaymentRow(nfceDialog);
                            }
                            break;
                        // Only the first showing dialog in this order receives Ok. Reordering the
                        // branches changes which dialog handles it when several are showing.
                        case "Ok":
                            if (addPaymentDialog != null && addPaymentDialog.isShowing()) {
                                confirmOpenPos(addPaymentDialog);
                            } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                confirmCloseDialog(closePosDialog);
                            } else if (depositDialog != null && depositDialog.isShowing()) {
                                confirmWithdraw(depositDialog);
                            } else if (closeDialog != null && closeDialog.isShowing()) {
                                addCash(closeDialog);
                            } else if (discountDialog != null && discountDialog.isShowing()) {
                                addCashWithPaymentType(discountDialog);
                            } else if (loginDialog != null && loginDialog.isShowing()) {
                                confirmWithdrawTo(loginDialog);
                            } else if (nfceDialog != null && nfceDialog.isShowing()) {
                                // Unlike CreateNFCe, Ok here uses the session's operation mode
                                // rather than a fixed server mode.
                                createPaymentNfce(nfceDialog, PosSession.getInstance(getActivity()).getOperationMode());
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
                                // busy is cleared before the loading dialog is dismissed, so it is
                                // already false by the time the dismissal happens.
                                busy = false;
                                loadingDialog.dismiss();
                            } else if (alertDialog != null && alertDialog.isShowing()) {
                                alertDialog.dismiss();
                            } else if (pendingDialog != null && pendingDialog.isShowing()) {
                                // The pending dialog stays open. The remaining chain, including
                                // this Ok, is stored and later parts still run now.
                                pendingOkCommand = remainingCommands;
                            }
                            break;
                        // Closes every dialog this fragment holds, resets busy and runs the
                        // selection cancel on the order panel.
                        case "CloseDialog":
                            clearFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                // toggleSoftInput flips the keyboard state rather than only hiding
                                // it, so the result depends on whether the keyboard was visible.
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }
                            if (nfceDialog != null) {
                                nfceDialog.dismiss();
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
                            // busy is reset even when no loading dialog exists.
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
                        case "OkDialog":
                            okDialog();
                            break;
                        case "ErrorDialog":
                            showError("");
                            break;
                        case "CancelNFCeDemo":
                        case "CancelNFCe":
                            // Both cancel variants share this path. With no cancel dialog open,
                            // cancelSale is called with 0.
                            if (cancelSaleDialog != null && cancelSaleDialog.isShowing()) {
                                cancelNfce(cancelSaleDialog);
                            } else {
                                PaymentProcessor.getInstance(getActivity()).cancelSale(0);
                            }
                            break;
                        case "EmailDialog":
                            sendEmailDialog();
                            break;
                        case "CancelSaleDialog":
                            cancelSale();
                            break;
                        // Showing the password dialog ends this call. The remaining chain,
                        // including this part, is kept in pendingPasswordCommand. The print pass
                        // below is skipped as well.
                        case "PasswordDialog":
                            showPasswordDialog();
                            pendingPasswordCommand = remainingCommands;
                            return;
                        case "ClearSale":
                            clearSale();
                            break;
                        case "WaitPaymentDialog":
                            waitPaymentDialog();
                            break;
                        case "ScanDialog":
                            showScanDialog();
                            break;
                        case "Flashlight":
                            // Only the flag is set here; nothing else in this method reads it.
                            flashlightOn = true;
                            break;
                        case "GetLastNFCeDemo":
                            break;
                        case "GetLastNFCe":
                            break;
                        case "CreateRequest":
                            if (nfceDialog != null && nfceDialog.isShowing()) {
                                createPaymentNfce(nfceDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                            } else {
                                createRequest();
                            }
                            break;
                        case "SwitchOffline":
                            switchOffline();
                            break;
                        case "SelectOrder":
                            // The first cart item is removed only when orderCount is 0. The order
                            // dialog is dismissed in either case.
                            if (orderCount == 0) {
                                removeCartItem(0);
                            }
                            if (orderDialog != null) {
                                orderDialog.dismiss();
                            }
                            break;
                        case "OrdersDialog":
                            showOrders(parameter);
                            break;
                        case "CreateInRequest":
                            // With the payment dialog open, the document is created in IN_REQUEST
                            // mode. Otherwise only checkOrderReady runs.
                            if (nfceDialog != null && nfceDialog.isShowing()) {
                                createPaymentNfce(nfceDialog, PosConstants.ServerMode.IN_REQUEST.getCode());
                            } else {
                                checkOrderReady();
                            }
                            break;
                        case "NewOrderDialog":
                            newOrderDialog();
                            break;
                        case "LockUnlockOrder":
                            lockUnlockOrder(parameter);
                            break;
                        case "AddValue":
                            addToPrimaryPayment(parameter);
                            break;
                        case "SubtractValue":
                            deductTotal(parameter);
                            break;
                        case "SetValue":
                            formatAmountField(parameter);
                            break;
                        case "AddQuantity":
                            addQuantity(parameter);
                            break;
                        case "SubtractQuantity":
                            deductChange(parameter);
                            break;
                        // Same dismissals as CloseDialog, but focus and the soft keyboard are left
                        // untouched.
                        case "MainWindow":
                            if (nfceDialog != null) {
                                nfceDialog.dismiss();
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
                        case "GotoProduct":
                            if (productField != null) {
                                productField.requestFocus();
                            }
                            break;
                        case "GotoClient":
                            if (clientField != null) {
                                clientField.requestFocus();
                            }
                            break;
                        case "OrderNameDialog":
                            orderNameDialog();
                            break;
                        case "PushOrder":
                            // The order dialogs are dismissed after the push, so they close even
                            // if the push changed nothing visible.
                            pushOrder(parameter);
                            if (pushOrderDialog != null) {
                                pushOrderDialog.dismiss();
                            }
                            if (orderDialog != null) {
                                orderDialog.dismiss();
                            }
                            break;
                        case "PopOrder":
                            // popOrder always receives 0 as its first argument here.
                            popOrder(0, parameter);
                            if (pushOrderDialog != null) {
                                pushOrderDialog.dismiss();
                            }
                            if (orderDialog != null) {
                                orderDialog.dismiss();
                            }
                            break;
                        case "DeleteOrder":
                            deleteOrder(parameter);
                            break;
                        case "DeleteOrders":
                            deleteOrders(parameter);
                            break;
                        case "PrePaymentDialog":
                            prePaymentDialog(parameter);
                            break;
                        case "SelectPayment":
                            // The payment is applied to the first showing dialog: sale payment,
                            // then open-cash, then close-cash.
                            if (nfceDialog != null && nfceDialog.isShowing()) {
                                selectPayment(nfceDialog, parameter);
                            } else if (addPaymentDialog != null && addPaymentDialog.isShowing()) {
                                selectPayment(addPaymentDialog, parameter);
                            } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                selectPayment(closePosDialog, parameter);
                            }
                            break;
                        case "PartialPayment":
                            break;
                        case "StartDelivery":
                            assignDeliveryOrder(parameter);
                            break;
                        case "SendEmail":
                            sendEmail(parameter);
                            break;
                        case "Share":
                            PaymentProcessor.getInstance(getActivity()).shareDocument(parameter);
                            break;
                        case "Synchronize":
                            PaymentProcessor.getInstance(getActivity()).openSplashScreen();
                            break;
                        case "Settings":
                            Intent intent = new Intent(getActivity(), SetupActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP brings an existing SetupActivity to the
                            // front and finishes the activities above it in the task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("Sync", parameter);
                            startActivity(intent);
                            break;
                    }
                }

                // Printing is a second pass over the whole command, run only if the first loop
                // neither threw nor returned. The test is a case-insensitive substring, so
                // "SendEmail,cutlery" also starts and sends a print job even though no print case
                // matches.
                if (command.toUpperCase().contains("PRINT") || command.toUpperCase().contains("CUT")) {
                    // beginPrint must come before any page is added. printReceipts sends what was
                    // queued, in the order the parts appear.
                    PaymentProcessor.getInstance(getActivity()).beginPrint();
                    commandParts = command.split(";");
                    for (String commandPart : commandParts) {
                        String[] actions = commandPart.split(",");
                        String callMethod = actions[0];
                        String parameter = actions.length > 1 ? actions[1] : "";
                        // Non-print parts match nothing here and are ignored, so a chain can mix
                        // actions and printing freely.
                        switch (callMethod) {
                            case "Print":
                                PaymentProcessor.getInstance(getActivity()).addTemplatePage(parameter);
                                break;
                            case "PrintOrder":
                                PaymentProcessor.getInstance(getActivity()).addPrintOrder(parameter);
                                break;
                            case "PrintNFCe":
                                PaymentProcessor.getInstance(getActivity()).addCustomPrint(parameter);
                                break;
                            case "PrintNFCeDemo":
                                PaymentProcessor.getInstance(getActivity()).addCurrentPrint(parameter);
                                break;
                            case "PrintBill":
                                PaymentProcessor.getInstance(getActivity()).printByType(parameter);
                                break;
                            case "PrintOpen":
                                PaymentProcessor.getInstance(getActivity()).buildCashClosingReport(parameter);
                                break;
                            case "PrintClose":
                                PaymentProcessor.getInstance(getActivity()).printCashClosing(parameter);
                                break;
                            case "PrintDeposit":
                                PaymentProcessor.getInstance(getActivity()).buildSupplyReport(parameter);
                                break;
                            case "PrintWithdraw":
                                PaymentProcessor.getInstance(getActivity()).buildRemovalReport(parameter);
                                break;
                            case "PrintOrders":
                                PaymentProcessor.getInstance(getActivity()).printOrders(parameter);
                                break;
                            case "PrintLogo":
                                PaymentProcessor.getInstance(getActivity()).addLogoPrint();
                                break;
                            case "PrintNFCeCancel":
                                PaymentProcessor.getInstance(getActivity()).addSalePrint(parameter);
                                break;
                            case "PrintNFCeDemoCancel":
                                PaymentProcessor.getInstance(getActivity()).addCashPrint(parameter);
                                break;
                            case "CutPaper":
                                PaymentProcessor.getInstance(getActivity()).applyToLastRow();
                                break;
                            case "PrintLast":
                                PaymentProcessor.getInstance(getActivity()).reprintLast();
                                break;
                        }
                    }
                    PaymentProcessor.getInstance(getActivity()).printReceipts();
                }
            } catch (Exception ex) {
                // Any exception stops the remaining parts and the print pass. The overlay is
                // hidden so it does not stay on screen.
                ex.printStackTrace();
                errorHandler.hide();
            }
        }
    }

}
