package app.pos.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;
import androidx.appcompat.app.g_2;
import androidx.fragment.app.Fragment;
import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.activities.SetupActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.sync.PosConstants;
import app.sync.OrderOperations;
import app.sync.Order3;
import app.sync.PaymentProcessor;
import app.sync.PosOrder;
import app.sync.PosSession;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.ViewUtils;

/**
 * Screen fragment for the sale. runCommands turns ';'-separated command strings into dialogs,
 * order and cash operations, and print jobs.
 */
public class SaleFragment extends Fragment {

    /**
     * Set together with fromDialog when a delivery order goes to the payment dialog from
     * lockUnlockOrder.
     */
    private boolean closeAfterReturn;
    private boolean fromDialog;

    /**
     * Volatile so a write on one thread is seen by reads on others. The CloseDialog command always
     * clears it.
     */
    private volatile boolean busy;
    private boolean flashlightOn;
    private int currentMode;

    private ArrayList<PosOrder> enabledOrders;

    private int orderCount;

    private AutoCompleteTextView clientField;
    private AutoCompleteTextView productField;

    private EditText nameField;

    /**
     * Holds the command tail saved by "Ok" in OkDialog. Like pendingPasswordCommand, it starts
     * with the command that saved it and ends in ';'.
     */
    private String pendingOkCommand;
    /**
     * Holds the commands from "PasswordDialog" onward. It is saved when runCommands stops at the
     * password prompt.
     */
    private String pendingPasswordCommand;
    /**
     * lockUnlockOrder sets this to 0 before it opens the driver dialog.
     */
    private int pendingAction;

    private ProgressOverlay errorHandler;
    private ProductOptionDialog orderPanel;
    private g_2 cancelSaleDialog;
    private g_2 confirmDialog2;

    /**
     * Moves the selected order one step on, by its status. A closed order is unlocked. A finished
     * order is refused. An open order is closed, or sent to payment first when the "LockOrder"
     * setting names "PaymentDialog". Every refusal shows a toast and then throws, so runCommands
     * skips the commands that follow.
     */
    private void lockUnlockOrder(String param) throws Exception {
        Order3 order = OrderOperations.getInstance(requireContext()).getSelected();
        // An id of 0 or less counts as no selection, the same as a null order.
        if (order != null && order.getId() > 0) {

            if (order.getStatus() == PosConstants.ActivationState.CLOSED.getCode()) {
                OrderOperations.getInstance(requireContext()).unlockOrder(order.getId());
                filterSales("");
            } else if (order.getStatus() == PosConstants.ActivationState.FINISHED.getCode()) {
                ViewUtils.showToast(requireContext(), getResources().getString(R.string.ErrorFinishedOrder), Toast.LENGTH_SHORT);
                throw new Exception(getResources().getString(R.string.ErrorFinishedOrder));
            } else if (!order.isLocked() && !order.isCashPaid() &&
                    (order.getType() == PosConstants.OrderType.DELIVERY.getCode()
                            || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()
                            || order.getType() == PosConstants.OrderType.IFOOD.getCode())) {

                // An open delivery-type order that is neither locked nor cash-paid must be paid
                // first. It goes either to the payment dialog (which will close on return) or to
                // the driver dialog.
                if (PaymentProcessor.getInstance(requireContext()).settingContains("LockOrder", "PaymentDialog")) {
                    fromDialog = true;
                    closeAfterReturn = true;
                    paymentDialog();
                } else {
                    // Reset before the driver dialog opens.
                    pendingAction = 0;
                    showDriverDialog();
                }
            } else {
                // Any other open order: with the "PaymentDialog" setting it is paid before
                // closing, otherwise it is closed at once.
                if (PaymentProcessor.getInstance(requireContext()).settingContains("LockOrder", "PaymentDialog")) {
                    fromDialog = true;
                    paymentDialog();
                } else {
                    OrderOperations.getInstance(requireContext()).closeOrder(order.getId());
                    filterSales("");
                }
            }
        } else {
            // Reached when no order is selected, or when the selected id is 0 or less.
            ViewUtils.showToast(requireContext(), getResources().getString(R.string.NotSelectedOrderError), Toast.LENGTH_SHORT);
            throw new Exception(getResources().getString(R.string.NotSelectedOrderError));
        }
    }

    /**
     * Adds an order named from nameField and refreshes the list. On an empty name it marks the
     * field and throws before anything is stored, so the dialog stays open. The emptiness check
     * uses the untrimmed text, so a name of only spaces passes it and is stored trimmed.
     */
    private void submitNewOrder(g_2 dialog) throws Exception {
        String nameInput = nameField.getText().toString();
        EditText errorField;
        errorField = null;
        boolean cancel = false;
        if (nameInput.isEmpty()) {
            nameField.setError(getString(R.string.error_field_required));
            errorField = nameField;
            cancel = true;
        }

        // errorField is non-null here, because cancel is set only together with it.
        if (cancel) {
            errorField.requestFocus();
            // The throw stops runCommands, so the dialog is not dismissed and later commands do
            // not run.
            throw new Exception();
        }

        OrderOperations.getInstance(requireContext()).addOrder(nameInput.trim());

        // Reloaded only after addOrder returns. Then the list is filtered, the dialog is closed
        // and the new order is shown, in that order.
        enabledOrders = PosSession.getInstance(requireContext()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
        filterSales("");

        dialog.dismiss();

        newOrderDisplay();
    }

    /**
     * Runs a command string such as "Ok;PrintLast" on behalf of requestAction, the dialog or
     * window that sent it. It works in three stages. A "...Dialog<n>" entry may open a dialog by
     * id. Then each command runs in order. Last, if any text mentions PRINT or CUT, the print
     * commands form one print job. A command that throws skips everything after it, including
     * printing. It also hides errorHandler, so errorHandler must be set. Commands that switch on
     * requestAction need it non-null, or the switch throws into the same catch.
     */
    private void runCommands(String requestAction, String actionList, g_2 activeDialog, View rootView) {

        try {
            // The requesting action is compared without its numeric suffix
            if (requestAction != null && !requestAction.isEmpty())
                requestAction = requestAction.replaceAll("\\d", "");

            // A "...Dialog<number>" entry opens the dialog with that id
            if (actionList.toUpperCase().contains("DIALOG") && !actionList.toUpperCase().contains("WaitPaymentDialog".toUpperCase())) {
                // Case-insensitive, so "ClientDialog12" and "clientdialog12" both match.
                Matcher matcher = Pattern.compile("DIALOG\\d+").matcher(actionList.toUpperCase());

                if (matcher.find()) {
                    // The id is the first run of digits anywhere in actionList, not only after
                    // DIALOG. In "ClientDialog12;Ok" it is "12".
                    Matcher matcher2 = Pattern.compile("\\d+").matcher(actionList);
                    if (matcher2.find()) {
                        // ClientDialog is checked over the whole list, so any client-dialog entry
                        // sends the id to openClientDialog.
                        if (actionList.toUpperCase().contains("ClientDialog".toUpperCase())) {
                            openClientDialog(matcher2.group());
                        } else {
                            openDialogById(matcher2.group());
                        }
                    }
                }
            }

            // Commands are separated by ';', an optional argument follows the command after a ','
            String[] commands = actionList.split(";");

            // Commands run left to right. A "PasswordDialog" entry returns early, and an exception
            // stops the loop.
            for (int idx = 0; idx < commands.length; idx++) {
                String[] parts = commands[idx].split(",");
                String cmd = parts[0];
                // Only the first argument is used: in "SendEmail,a,b" arg is "a". An empty entry,
                // as between ";;", gives cmd "" and matches no case.
                String arg = (parts.length > 1) ? parts[1] : "";
                // This is the tail from the current command on, with a ';' added. For
                // "PasswordDialog;ClearSale" at index 0 it is "PasswordDialog;ClearSale;".
                String remaining = String.join(";", Arrays.copyOfRange(commands, idx, commands.length)) + ";";

                switch (cmd) {
                    case "CancelNFCeDemo":
                    case "CancelNFCe":
                        // With a cancel dialog on screen, the cancel goes through it. Otherwise
                        // the sale is cancelled directly with argument 0.
                        if (activeDialog != null && activeDialog.isShowing()) {
                            cancelNfce(activeDialog);
                        } else {
                            PaymentProcessor.getInstance(requireContext()).cancelSale(0);
                        }
                        break;
                    case "CreateNFCeDemo":
                        // Only requests from "MainWindow" or "PaymentDialog" do anything here. Any
                        // other requester is ignored.
                        switch (requestAction) {
                            case "MainWindow":
                                createNfce(PosConstants.ServerMode.DEMO.getCode());
                                break;
                            case "PaymentDialog":
                                createPaymentNfce(activeDialog, PosConstants.ServerMode.DEMO.getCode());
                                break;
                        }
                        break;
                    case "CreateNFCe":
                        switch (requestAction) {
                            case "MainWindow":
                                createNfce(PosConstants.ServerMode.NORMAL.getCode());
                                break;
                            case "PaymentDialog":
                                createPaymentNfce(activeDialog, PosConstants.ServerMode.NORMAL.getCode());
                                break;
                        }
                        break;
                    case "CreateRequest":
                        switch (requestAction) {
                            case "MainWindow":
                                createRequest();
                                break;
                            case "PaymentDialog":
                                // This branch passes the confirmDialog2 field, not activeDialog,
                                // as do the matching branch of CreateInRequest and the
                                // PaymentDialog branch of CreateRequest.
                                createPaymentNfce(confirmDialog2, PosConstants.ServerMode.OUT_REQUEST.getCode());
                                break;
                        }
                        break;
                    case "CreateInRequest":
                        switch (requestAction) {
                            case "MainWindow":
                                createInRequest();
                                break;
                            case "PaymentDialog":
                                createPaymentNfce(confirmDialog2, PosConstants.ServerMode.IN_REQUEST.getCode());
                                break;
                        }
                        break;
                    case "ClosePosDialog":
                        // With no allocations the register is already closed. closePos runs, and
                        // the throw then stops the commands that follow.
                        if (!PosSession.getInstance(requireContext()).hasAllocations()) {
                            ViewUtils.showToast(requireContext(), getString(R.string.stCashClosed), Toast.LENGTH_LONG);
                            closePos();
                            throw new Exception(getString(R.string.stCashClosed));
                        } else {
                            // When registerCashClose returns true, the register closes at once.
                            // Otherwise the closing dialog opens.
                            if (PaymentProcessor.getInstance(requireContext()).registerCashClose()) {
                                closePos();
                            } else {
                                openClosePos();
                            }
                        }
                        break;
                    case "OpenPosDialog":
                        // Opening is allowed only with no allocations. The error text depends on
                        // whether store units exist.
                        if (!PosSession.getInstance(requireContext()).hasAllocations()) {
                            openPos();
                        } else if (PosSession.getInstance(requireContext()).getStoreUnits().size() > 0) {
                            ViewUtils.showToast(requireContext(), getString(R.string.stErrorCashOpen), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stErrorCashOpen));
                        } else {
                            ViewUtils.showToast(requireContext(), getString(R.string.stErrorNoCashPayments), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stErrorNoCashPayments));
                        }
                        break;
                    case "DepositDialog":
                        // The four cash-movement commands share one rule: they open only while
                        // allocations exist. Otherwise isReady picks which error is shown before
                        // the throw.
                        if (PosSession.getInstance(requireContext()).hasAllocations()) {
                            openDeposit();
                        } else {
                            if (PosSession.getInstance(requireContext()).isReady()) {
                                ViewUtils.showToast(requireContext(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            } else {
                                ViewUtils.showToast(requireContext(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                        }
                        break;
                    case "WithdrawDialog":
                        if (PosSession.getInstance(requireContext()).hasAllocations()) {
                            openWithdraw();
                        } else {
                            if (PosSession.getInstance(requireContext()).isReady()) {
                                ViewUtils.showToast(requireContext(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            } else {
                                ViewUtils.showToast(requireContext(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                        }
                        break;
                    case "DepositFromDialog":
                        if (PosSession.getInstance(requireContext()).hasAllocations()) {
                            openDepositFrom();
                        } else {
                            if (PosSession.getInstance(requireContext()).isReady()) {
                                ViewUtils.showToast(requireContext(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            } else {
                                ViewUtils.showToast(requireContext(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                        }
                        break;
                    case "WithdrawToDialog":
                        if (PosSession.getInstance(requireContext()).hasAllocations()) {
                            openWithdrawTo();
                        } else {
                            if (PosSession.getInstance(requireContext()).isReady()) {
                                ViewUtils.showToast(requireContext(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            } else {
                                ViewUtils.showToast(requireContext(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                        }
                        break;
                    case "Ok":
                        // "Ok" confirms the dialog named by requestAction, with its digits
                        // stripped. Each branch acts only while the dialog is still showing.
                        switch (requestAction) {
                            case "PasswordDialog":
                                confirmPassword();
                                break;
                            case "EmailDialog":
                            case "WaitPaymentDialog":
                            case "ErrorDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    activeDialog.dismiss();
                                }
                                break;
                            case "OkDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    // The tail is saved, but the loop goes on, so the commands
                                    // after "Ok" still run now.
                                    pendingOkCommand = remaining;
                                }
                                break;
                            case "NewOrderDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    submitNewOrder(activeDialog);
                                }
                                break;
                            case "PrePaymentDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    addPayment(activeDialog);
                                }
                                break;
                            case "EditPriceDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    confirmEditPrice(activeDialog);
                                }
                                break;
                            case "EditQuantityDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    confirmEditQuantity(activeDialog);
                                }
                                break;
                            case "EditItemDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    editItem(activeDialog);
                                }
                                break;
                            case "EditXmlOptionsDialog":
                                // These two branches check the orderPanel and cancelSaleDialog
                                // fields, not activeDialog.
                                if (orderPanel != null && orderPanel.isShowing()) {
                                    orderPanel.submit();
                                }
                                break;
                            case "EditOptionsDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    confirmEditOptions(activeDialog);
                                }
                                break;
                            case "ObservationItemDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    confirmObservation(activeDialog);
                                }
                                break;
                            case "CancelSaleDialog":
                                if (cancelSaleDialog != null && cancelSaleDialog.isShowing()) {
                                    cancelNfce(cancelSaleDialog);
                                }
                                break;
                            case "ClientDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    confirmClient(activeDialog);
                                }
                                break;
                            case "PaymentDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    createPaymentNfce(activeDialog, PosSession.getInstance(requireContext()).getOperationMode());
                                }
                                break;
                            case "WithdrawDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    confirmWithdraw(activeDialog);
                                }
                                break;
                            case "DepositDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    addCash(activeDialog);
                                }
                                break;
                            case "WithdrawToDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    confirmWithdrawTo(activeDialog);
                                }
                                break;
                            case "DepositFromDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    addCashWithPaymentType(activeDialog);
                                }
                                break;
                            case "OpenPosDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    confirmOpenPos(activeDialog);
                                }
                                break;
                            case "ClosePosDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    closeCash(activeDialog);
                                }
                                break;
                            case "DriverDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    confirmDriver(activeDialog);
                                }
                                break;
                            case "OrderNameDialog":
                                if (activeDialog != null && activeDialog.isShowing()) {
                                    confirmOrderName(activeDialog);
                                }
                                break;
                        }
                        break;
                    case "AddPayment":
                        // Inside the payment dialog a row is added. From any other requester an
                        // extra payment starts at type 0 and value 0.0.
                        if (requestAction.equals("PaymentDialog")) {
                            addExtraPaymentRow(activeDialog);
                        } else {
                            addExtraPayment(activeDialog, 0, 0.0, requestAction);
                        }
                        break;
                    case "AddValue":
                        addToPrimaryPayment(arg);
                        break;
                    case "SubtractValue":
                        deductTotal(arg);
                        break;
                    case "SetValue":
                        formatAmountField(arg);
                        break;
                    case "AddQuantity":
                        addQuantity(arg);
                        break;
                    case "SubtractQuantity":
                        deductChange(arg);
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

                    case "SendEmail":
                        sendEmail(arg);
                        break;
                    case "EmailDialog":
                        sendEmailDialog();
                        break;
                    // Opens the password prompt and saves the rest of the list. The return skips
                    // the commands left and the print stage.
                    case "PasswordDialog":
                        passwordDialog();
                        pendingPasswordCommand = remaining;
                        return;
                    case "NewOrderDialog":
                        newOrderDialog();
                        break;
                    case "MainWindow":
                        if (activeDialog != null)
                            activeDialog.dismiss();
                        break;
                    case "SelectOrder":
                        // When orderCount is 0, the cart item at index 0 is removed before the
                        // dialog is dismissed.
                        if (orderCount == 0) {
                            removeCartItem(0);
                        }
                        if (activeDialog != null)
                            activeDialog.dismiss();
                        break;
                    case "SelectPayment":
                        selectPayment(activeDialog, arg);
                        break;
                    case "ErrorDialog":
                        showError("");
                        break;
                    case "OkDialog":
                        okDialog();
                        break;
                    case "EditPriceDialog":
                        editPriceDialog(false);
                        break;
                    case "EditQuantityDialog":
                        editQuantityDialog(false, false);
                        break;
                    case "EditItemDialog":
                        editItemDialog();
                        break;
                    case "PaymentDialog":
                        paymentDialog();
                        break;
                    case "WaitPaymentDialog":
                        finishSale();
                        break;
                    case "Synchronize":
                        PaymentProcessor.getInstance(requireContext()).openSplashScreen();
                        break;
                    case "GetClientData":
                        fetchCompanyData();
                        break;
                    case "Share":
                        PaymentProcessor.getInstance(requireContext()).shareDocument(arg);
                        break;
                    case "Flashlight":
                        flashlightOn = true;
                        break;
                    case "DeleteOrders":
                        deleteOrders(arg);
                        break;
                    case "OrdersDialog":
                        showOrders(arg);
                        break;
                    case "LockUnlockOrder":
                        lockUnlockOrder(arg);
                        break;
                    case "StartDelivery":
                        assignDeliveryOrder(arg);
                        break;
                    case "OrderNameDialog":
                        orderNameDialog();
                        break;
                    case "DeleteOrder":
                        deleteOrder(arg);
                        break;
                    case "PopOrder":
                        popOrder(0, arg);
                        if (activeDialog != null)
                            activeDialog.dismiss();
                        break;
                    case "ScanDialog":
                        scanDialog();
                        break;
                    case "PushOrder":
                        pushOrder(arg);
                        if (activeDialog != null)
                            activeDialog.dismiss();
                        break;
                    case "CloseDialog":
                        clearFocus();
                        // The keyboard is hidden through rootView's window token, so rootView must
                        // be non-null for CloseDialog.
                        InputMethodManager inputManager = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                            inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                        }
                        // Cleared here so a new command can start after the dialog is closed.
                        busy = false;
                        if (activeDialog != null)
                            activeDialog.dismiss();
                        if (orderPanel != null)
                            orderPanel.cancelSelection();
                        break;
                    case "DeleteItem":
                        deleteItem(activeDialog);
                        break;
                    case "EditItem":
                        editItem(activeDialog);
                        break;
                    case "Settings":
                        // CLEAR_TOP reuses a SetupActivity already in the task and drops the
                        // activities above it. The argument is passed as the "Sync" extra.
                        Intent intent = new Intent(requireContext(), SetupActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Sync", arg);
                        startActivity(intent);
                        break;
                    case "ClearSale":
                        clearSale();
                        break;
                    case "CancelSaleDialog":
                        cancelSale();
                        break;
                    case "SwitchOffline":
                        switchOffline();
                        break;
                    case "PrePaymentDialog":
                        prePaymentDialog(arg);
                        break;
                    // These commands are accepted in this loop but do nothing in it.
                    case "PartialPayment":
                        break;
                    case "GetLastNFCeDemo":
                    case "GetLastNFCe":
                        break;
                }
            }

            // The match is on the whole list, in uppercase, so any entry containing PRINT or CUT
            // starts the job. Print commands run only after every other command. A command that
            // throws or returns earlier stops printing.
            if (actionList.toUpperCase().contains("PRINT") || actionList.toUpperCase().contains("CUT")) {
                PaymentProcessor.getInstance(requireContext()).beginPrint();

                // This is a second pass over the same entries. Only print and cut commands match
                // here, and the first loop ignored them. Their arguments pass through in list
                // order.
                String[] printParts = actionList.split(";");
                for (String printPart : printParts) {
                    String[] subcmds = printPart.split(",");
                    String printCmd = subcmds[0];
                    String err = (subcmds.length > 1) ? subcmds[1] : "";
                    switch (printCmd) {
                        case "PrintLogo":
                            PaymentProcessor.getInstance(requireContext()).addLogoPrint();
                            break;
                        case "PrintOpen":
                            PaymentProcessor.getInstance(requireContext()).buildCashClosingReport(err);
                            break;
                        case "PrintClose":
                            PaymentProcessor.getInstance(requireContext()).printCashClosing(err);
                            break;
                        case "PrintDeposit":
                            PaymentProcessor.getInstance(requireContext()).buildSupplyReport(err);
                            break;
                        case "PrintWithdraw":
                            PaymentProcessor.getInstance(requireContext()).buildRemovalReport(err);
                            break;
                        case "PrintNFCe":
                            PaymentProcessor.getInstance(requireContext()).addCustomPrint(err);
                            break;
                        case "PrintNFCeDemo":
                            PaymentProcessor.getInstance(requireContext()).addCurrentPrint(err);
                            break;
                        case "PrintOrder":
                            PaymentProcessor.getInstance(requireContext()).addPrintOrder(err);
                            break;
                        case "PrintOrders":
                            PaymentProcessor.getInstance(requireContext()).printOrders(err);
                            break;
                        case "PrintLast":
                            PaymentProcessor.getInstance(requireContext()).reprintLast();
                            break;
                        case "Print":
                            PaymentProcessor.getInstance(requireContext()).addTemplatePage(err);
                            break;
                        case "PrintNFCeCancel":
                            PaymentProcessor.getInstance(requireContext()).addSalePrint(err);
                            break;
                        case "PrintNFCeDemoCancel":
                            PaymentProcessor.getInstance(requireContext()).addCashPrint(err);
                            break;
                        case "PrintBill":
                            PaymentProcessor.getInstance(requireContext()).printByType(err);
                            break;
                        case "CutPaper":
                            PaymentProcessor.getInstance(requireContext()).applyToLastRow();
                            break;
                    }
                }
                // Sent once, after every part of the job has been added in list order.
                PaymentProcessor.getInstance(requireContext()).printReceipts();
            }

        } catch (Exception ex) {
            // Any failure, such as a refused order or a closed register, ends up here. The toast
            // for it has already been shown.
            ex.printStackTrace();
            errorHandler.hide();
        }
    }
}
