package app.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import app.sync.TreeNode;
import app.sync.ProductOption2;
import app.sync.PosConstants;

/**
 * Fragment that runs command scripts from settings to open, confirm and close its dialogs and to
 * queue receipts for printing.
 */
public class PosDialogFragment extends Fragment {
    private LinearLayout bottomBar;
    private boolean flashlightOn;
    private boolean active;
    /**
     * volatile, so the clears made here are seen by other threads that read it.
     */
    private volatile boolean dialogsLocked;
    /**
     * Remaining script held back by PasswordDialog. It begins with the PasswordDialog entry
     * itself.
     */
    private String pendingPassword;
    /**
     * Remaining script saved when Ok arrives while paymentDialog is showing. It begins with that
     * Ok.
     */
    private String pendingPaymentScript;
    /**
     * 0 means no type filter in isTypeInTree.
     */
    private int filterType;
    /**
     * SelectOrder calls removeItem(0) only while this is 0.
     */
    private int selectedOrder;
    private AutoCompleteTextView productField;
    private ProgressOverlay errorHandler;
    /**
     * static, so one value is shared by every instance of this fragment. runDialogCommands reads
     * it on every call.
     */
    static ReceiptData settings;
    private ProductOptionDialog xmlOptionsDialog;
    private androidx.appcompat.app.g_2 activeDialog;
    private androidx.appcompat.app.g_2 clientDialog;
    androidx.appcompat.app.g_2 infoDialog;
    private androidx.appcompat.app.g_2 discountDialog;
    private androidx.appcompat.app.g_2 cancelDialog;
    private androidx.appcompat.app.g_2 paymentDialog;
    private androidx.appcompat.app.g_2 errorDialog;
    private androidx.appcompat.app.g_2 passwordDialog;
    private androidx.appcompat.app.g_2 ordersDialog;
    private androidx.appcompat.app.g_2 closeDialog;
    private androidx.appcompat.app.g_2 entryDialog;
    private androidx.appcompat.app.g_2 cancelOrderDialog;
    private androidx.appcompat.app.g_2 closePosDialog;
    private androidx.appcompat.app.g_2 nfceDialog;
    private androidx.appcompat.app.g_2 discountDialog2;
    private androidx.appcompat.app.g_2 itemDialog;
    private androidx.appcompat.app.g_2 actionDialog;
    private androidx.appcompat.app.g_2 deliveryDialog;
    private androidx.appcompat.app.g_2 customerDialog;
    private androidx.appcompat.app.g_2 customerDialog2;
    private androidx.appcompat.app.g_2 addressDialog;
    private androidx.appcompat.app.g_2 cancelNfceDialog;
    private androidx.appcompat.app.g_2 paymentDialog2;
    private androidx.appcompat.app.g_2 cashierDialog;
    private androidx.appcompat.app.g_2 priceDialog;
    private androidx.appcompat.app.g_2 confirmDialog2;
    private androidx.appcompat.app.g_2 confirmDialog;
    private Spinner spinner;
    private EditText discountEdit;

    // Resolves the script bound to a window function (or uses the given one) and runs its
    // ';'-separated "command,parameter" entries, followed by any print commands it holds.
    private void runDialogCommands(String type, String script) {
        String key = type;
        if (key != null && !key.isEmpty()) {
            // Digits are stripped before the lookup, so "MainWindowFunction2" resolves like
            // "MainWindowFunction". A settings key that holds digits can never match here.
            key = key.replaceAll("\\d", "");
        }

        // type must not be null, because a switch on a null String throws NullPointerException and
        // this switch lies outside the try below. settings must also be set, since every branch
        // reads it.
        switch (key) {
            // For these three functions the given script is always replaced by the settings value.
            // If that value is null or empty, nothing runs.
            case "ProductWindowFunction": {
                script = settings.getCnpj();
                break;
            }

            case "MainWindowFunction": {
                script = settings.getPaymentMethod();
                break;
            }

            case "OrdersWindowFunction": {
                script = settings.getNickname();
                break;
            }
            default:
                // The first entry with a matching key and a non-empty script wins, and the break
                // leaves only this loop. If no entry qualifies, the given script stays in use.
                for (ProductOption2 instruction : settings.getDiscounts()) {
                    if (instruction.getKey().equals(key)) {
                        if (instruction.getScript() != null && !instruction.getScript().isEmpty()) {
                            script = instruction.getScript();
                            break;
                        }
                    }
                }
        }

        // A null or empty script does nothing: no command runs and no printing starts.
        if (script != null && !script.isEmpty()) {
            try {
                // A script holding WaitPaymentDialog never opens a numbered dialog here, even if
                // it also has DIALOG followed by digits. The check ignores case. The numbered
                // dialog opens in addition to the commands below, not instead of them.
                if (script.toUpperCase().contains("DIALOG") && !script.toUpperCase().contains("WaitPaymentDialog".toUpperCase())) {
                    Pattern numberPattern = Pattern.compile("DIALOG\\d+");
                    Matcher numberMatcher = numberPattern.matcher(script.toUpperCase());

                    if (numberMatcher.find()) {
                        Pattern numberMatch = Pattern.compile("\\d+");
                        // The number passed on is the first run of digits anywhere in the original
                        // script, not necessarily the one after DIALOG. For "PrintBill,2;Dialog7"
                        // it is "2".
                        Matcher numberMatch2 = numberMatch.matcher(script);

                        if (numberMatch2.find()) {
                            // "ClientDialog" anywhere in the script, in any case, sends the number
                            // to the client dialog.
                            if (script.toUpperCase().contains("ClientDialog".toUpperCase())) {
                                showClientDialog(numberMatch2.group());
                            } else {
                                showOtherDialog(numberMatch2.group());
                            }
                        }
                    }
                }

                // String.split drops trailing empty entries, so a final ';' adds no command. An
                // empty entry in the middle gives action "" and falls to the default.
                String[] instructions = script.split(";");

                for (int x = 0; x < instructions.length; x++) {
                    // Only the first two comma fields are used. Anything after the second comma is
                    // ignored, and a missing parameter becomes "".
                    String[] commands = instructions[x].split(",");
                    String action = commands[0];
                    String param = commands.length > 1 ? commands[1] : "";
                    // The remainder starts with the current command, not the next one, and always
                    // ends in ';'. At x = 1 in "A;PasswordDialog;B" it is "PasswordDialog;B;". It
                    // is rebuilt on every pass, but only PasswordDialog and Ok keep it.
                    String remainingScript = String.join(";", Arrays.copyOfRange(instructions, x, instructions.length)) + ";";
                    switch (action) {
                        case "OpenPosDialog":
                            if (!PosSession.getInstance(n()).hasAllocations())
                                showOpenPosDialog();
                            else if(PosSession.getInstance(n()).getStoreUnits().size() > 0){
                                ViewUtils.showToast(n(), getString(R.string.stErrorCashOpen), 1);
                                // Every exception thrown in these cases is caught at the end of
                                // this method. After the toast, the rest of the script and its
                                // print pass are skipped.
                                throw new Exception(getString(R.string.stErrorCashOpen));
                            }
                            else{
                                ViewUtils.showToast(n(), getString(R.string.stErrorNoCashPayments), 1);
                                throw new Exception(getString(R.string.stErrorNoCashPayments));
                            }
                            break;

                        case "ClosePosDialog":
                            if (!PosSession.getInstance(n()).hasAllocations()) {
                                ViewUtils.showToast(n(), getString(R.string.stCashClosed), 1);
                                // resetAndExit runs before the throw, so a closed register is
                                // still reset. The throw then stops the remaining commands.
                                resetAndExit();
                                throw new Exception(getString(R.string.stCashClosed));
                            }
                            else if (PaymentProcessor.getInstance(n()).getRegisterCashClose()) {
                                // When getRegisterCashClose is true, the register closes without
                                // showing the dialog and the script goes on.
                                resetAndExit();
                            }
                            else
                                showClosePosDialog();
                            break;

                        case "DepositDialog":
                            // Deposit and withdraw commands need allocations. isReady only decides
                            // which error message the user sees.
                            if (PosSession.getInstance(n()).hasAllocations()) {
                                showDepositDialog();
                            }
                            else if(PosSession.getInstance(n()).isReady()){
                                ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), 1);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else{
                                ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), 1);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                            break;

                        case "DepositFromDialog":
                            if (PosSession.getInstance(n()).hasAllocations()) {
                                showDepositFromDialog();
                            }
                            else if(PosSession.getInstance(n()).isReady()){
                                ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), 1);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else{
                                ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), 1);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                            break;

                        case "WithdrawDialog":
                            if (PosSession.getInstance(n()).hasAllocations()) {
                                showWithdrawDialog();
                            }
                            else if(PosSession.getInstance(n()).isReady()){
                                ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), 1);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else{
                                ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), 1);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                            break;

                        case "WithdrawToDialog":
                            if (PosSession.getInstance(n()).hasAllocations()) {
                                showWithdrawToDialog();
                            }
                            else if(PosSession.getInstance(n()).isReady()){
                                ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), 1);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else{
                                ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), 1);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                            break;

                        case "CloseDialog":
                            clearSearchFocus();
                            InputMethodManager imm = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                // toggleSoftInput flips the keyboard state: it shows the keyboard
                                // when hidden and hides it when shown.
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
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
                            if (entryDialog != null) {
                                entryDialog.dismiss();
                            }
                            if (discountDialog2 != null) {
                                discountDialog2.dismiss();
                            }
                            if (customerDialog2 != null) {
                                customerDialog2.dismiss();
                            }
                            if (addressDialog != null) {
                                addressDialog.dismiss();
                            }
                            if (cancelNfceDialog != null) {
                                cancelNfceDialog.dismiss();
                            }
                            if (xmlOptionsDialog != null) {
                                xmlOptionsDialog.close();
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
                            // dialogsLocked is cleared before infoDialog is dismissed, the same
                            // order the Ok branch uses.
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

                        // Same dismissals as CloseDialog, but search focus is kept and the
                        // keyboard is not toggled.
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
                            if (entryDialog != null) {
                                entryDialog.dismiss();
                            }
                            if (discountDialog2 != null) {
                                discountDialog2.dismiss();
                            }
                            if (customerDialog2 != null) {
                                customerDialog2.dismiss();
                            }
                            if (addressDialog != null) {
                                addressDialog.dismiss();
                            }
                            if (cancelNfceDialog != null) {
                                cancelNfceDialog.dismiss();
                            }
                            if (xmlOptionsDialog != null) {
                                xmlOptionsDialog.close();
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

                        case "ScanDialog":
                            showScanDialog();
                            break;

                        case "OkDialog":
                            showOkDialog();
                            break;

                        case "ErrorDialog":
                            showErrorDialog("");
                            break;

                        case "PrePaymentDialog":
                            showPrePaymentDialog(param);
                            break;

                        case "OrderNameDialog":
                            showOrderNameDialog();
                            break;

                        case "OrdersDialog":
                            showOrdersDialog(param);
                            break;

                        case "EmailDialog":
                            showEmailDialog();
                            break;

                        case "PaymentDialog":
                            showPaymentDialog();
                            break;

                        case "PasswordDialog":
                            // The rest of the script resumes once the password is confirmed.
                            showPasswordDialog();
                            // The stored remainder begins with this PasswordDialog entry. The
                            // return also skips the print pass at the end.
                            pendingPassword = remainingScript;
                            return;

                        case "EditPriceDialog":
                            showEditPriceDialog(false);
                            break;

                        case "DeleteItem":
                            closeCurrentDialog(customerDialog);
                            break;

                        case "Flashlight":
                            flashlightOn = true;
                            break;

                        case "GetClientData":
                            lookupCnpj();
                            break;

                        case "CreateNFCeDemo":
                            // With no NFC-e dialog showing, the sale goes to finalizeSale.
                            // Otherwise finishSale gets the showing dialog. The other create
                            // commands follow the same split.
                            if (nfceDialog == null || !nfceDialog.isShowing()) {
                                finalizeSale(PosConstants.ServerMode.DEMO.getCode());
                            } else {
                                finishSale(nfceDialog, PosConstants.ServerMode.DEMO.getCode());
                            }
                            break;

                        case "CreateNFCe":
                            if (nfceDialog == null || !nfceDialog.isShowing()) {
                                finalizeSale(PosConstants.ServerMode.NORMAL.getCode());
                            } else {
                                finishSale(nfceDialog, PosConstants.ServerMode.NORMAL.getCode());
                            }
                            break;

                        case "ClearSale":
                            ensureCashOpened();
                            break;

                        case "SwitchOffline":
                            toggleOfflineMode();
                            break;

                        case "CreateRequest":
                            if (nfceDialog == null || !nfceDialog.isShowing()) {
                                validateSale();
                            } else {
                                finishSale(nfceDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                            }
                            break;

                        case "CreateInRequest":
                            if (nfceDialog == null || !nfceDialog.isShowing()) {
                                finishOrder();
                            } else {
                                finishSale(nfceDialog, PosConstants.ServerMode.IN_REQUEST.getCode());
                            }
                            break;

                        case "WaitPaymentDialog":
                            submitSale();
                            break;

                        case "CancelNFCeDemo":
                        case "CancelNFCe":
                            if (cancelNfceDialog == null || !cancelNfceDialog.isShowing()) {
                                // Both cancel commands take the same path. Outside the cancel
                                // dialog, cancelSale is called with 0.
                                PaymentProcessor.getInstance(n()).cancelSale(0);
                            } else {
                                cancelSelectedSale(cancelNfceDialog);
                            }
                            break;

                        // These two, EditItemDialog, SendEmail and PartialPayment do nothing in
                        // this loop. Print commands also fall to the default here and act only in
                        // the print pass.
                        case "GetLastNFCe":
                        case "GetLastNFCeDemo":
                            break;

                        case "CancelSaleDialog":
                            showCancelSaleDialog();
                            break;

                        case "AddPayment":
                            if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                                addExtraPaymentRow(paymentDialog2, 0, 0.0, "OpenPosDialog");
                            } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                addExtraPaymentRow(closePosDialog, 0, 0.0, "ClosePosDialog");
                            } else if (nfceDialog != null && nfceDialog.isShowing()) {
                                addExtraPayment(nfceDialog);
                            }
                            break;

                        case "Ok":
                            // Confirms whichever dialog is currently showing.
                            if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                                openCashRegister(paymentDialog2);
                            } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                closeCashRegister(closePosDialog);
                            } else if (entryDialog != null && entryDialog.isShowing()) {
                                addCash(entryDialog);
                            } else if (customerDialog2 != null && customerDialog2.isShowing()) {
                                addCashWithPayment(customerDialog2);
                            } else if (discountDialog2 != null && discountDialog2.isShowing()) {
                                removeCash(discountDialog2);
                            } else if (addressDialog != null && addressDialog.isShowing()) {
                                removeCashWithPayment(addressDialog);
                            } else if (nfceDialog != null && nfceDialog.isShowing()) {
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
                            } else if (xmlOptionsDialog != null && xmlOptionsDialog.isShowing()) {
                                xmlOptionsDialog.confirm();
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
                                dialogsLocked = false;
                                infoDialog.dismiss();
                            } else if (discountDialog != null && discountDialog.isShowing()) {
                                discountDialog.dismiss();
                            } else if (paymentDialog != null && paymentDialog.isShowing()) {
                                // The remainder, starting with this Ok, is stored, but the loop
                                // goes on, so the following commands still run now.
                                pendingPaymentScript = remainingScript;
                            }
                            break;

                        case "Synchronize":
                            PaymentProcessor.getInstance(n()).openSplashScreen();
                            break;

                        case "LockUnlockOrder":
                            handlePayment(param);
                            break;

                        case "StartDelivery":
                            validateDeliveryOrder(param);
                            break;

                        case "PushOrder":
                            updateQuantity(param);
                            // The order dialogs close only after updateQuantity has run with the
                            // parameter.
                            if (activeDialog != null) {
                                activeDialog.dismiss();
                            }
                            if (ordersDialog != null) {
                                ordersDialog.dismiss();
                            }
                            break;

                        case "PopOrder":
                            selectOrder(0, param);
                            if (activeDialog != null) {
                                activeDialog.dismiss();
                            }
                            if (ordersDialog != null) {
                                ordersDialog.dismiss();
                            }
                            break;

                        case "DeleteOrder":
                            cancelOrder(param);
                            break;

                        case "DeleteOrders":
                            createOrder(param);
                            break;

                        case "EditItem":
                            saveItemValues(customerDialog);
                            break;

                        case "Share":
                            PaymentProcessor.getInstance(n()).shareDocument(param);
                            break;

                        case "SubtractQuantity":
                            decreaseAmount(param);
                            break;

                        case "AddQuantity":
                            increaseAmount(param);
                            break;

                        case "EditItemDialog":
                            break;

                        case "EditQuantityDialog":
                            showEditQuantityDialog(false, false);
                            break;

                        case "NewOrderDialog":
                            showNewOrderDialog();
                            break;

                        case "SelectOrder":
                            // removeItem(0) runs only when selectedOrder is 0. The orders dialog
                            // closes either way.
                            if (selectedOrder == 0) {
                                removeItem(0);
                            }
                            if (ordersDialog != null) {
                                ordersDialog.dismiss();
                            }
                            break;

                        case "SelectPayment":
                            // The first showing dialog in this order gets the selection. If none
                            // is showing, nothing happens.
                            if (nfceDialog != null && nfceDialog.isShowing()) {
                                selectSpinnerByName(nfceDialog, param);
                            } else if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                                selectSpinnerByName(paymentDialog2, param);
                            } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                selectSpinnerByName(closePosDialog, param);
                            }
                            break;

                        case "SetValue":
                            showFormattedValue(param);
                            break;

                        case "AddValue":
                            addAmount(param);
                            break;

                        case "SubtractValue":
                            decreaseSecondaryAmount(param);
                            break;

                        case "Settings":
                            Intent intent = new Intent(n(), SetupActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing SetupActivity in the task
                            // and finishes the activities above it instead of stacking another.
                            // The parameter travels as the "Sync" extra.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("Sync", param);
                            startActivity(intent);
                            break;

                        case "SendEmail":
                            break;

                        case "PartialPayment":
                            break;

                        case "GotoProduct":
                            if (productField != null) {
                                productField.requestFocus();
                            }
                            break;

                        default:
                    }
                }
                // The print pass runs whenever PRINT or CUT appears anywhere in the script, in any
                // case. It rescans every entry, including those already run above, but only print
                // commands act here.
                if (script.toUpperCase().contains("PRINT") || script.toUpperCase().contains("CUT")) {
                    // beginPrint comes first and printReceipts last, so everything the commands
                    // below queue is printed in one go.
                    PaymentProcessor.getInstance(n()).beginPrint();

                    instructions = script.split(";");

                    for (String instruction : instructions) {
                        String[] commands = instruction.split(",");
                        String action = commands[0];
                        String param = commands.length > 1 ? commands[1] : "";

                        switch (action) {
                            case "PrintBill":
                                PaymentProcessor.getInstance(n()).printByType(param);
                                break;

                            case "PrintLogo":
                                PaymentProcessor.getInstance(n()).addLogoPrint();
                                break;

                            case "PrintOpen":
                                PaymentProcessor.getInstance(n()).buildCashClosingReport(param);
                                break;

                            case "PrintClose":
                                PaymentProcessor.getInstance(n()).printCashClosing(param);
                                break;

                            case "PrintDeposit":
                                PaymentProcessor.getInstance(n()).buildSupplyReport(param);
                                break;

                            case "PrintWithdraw":
                                PaymentProcessor.getInstance(n()).buildRemovalReport(param);
                                break;

                            case "PrintNFCe":
                                PaymentProcessor.getInstance(n()).addCustomPrint(param);
                                break;

                            case "PrintNFCeDemo":
                                PaymentProcessor.getInstance(n()).addCurrentPrint(param);
                                break;

                            case "PrintNFCeCancel":
                                PaymentProcessor.getInstance(n()).addSalePrint(param);
                                break;

                            case "PrintNFCeDemoCancel":
                                PaymentProcessor.getInstance(n()).addCashPrint(param);
                                break;

                            case "PrintOrder":
                                PaymentProcessor.getInstance(n()).addPrintOrder(param);
                                break;

                            case "PrintOrders":
                                PaymentProcessor.getInstance(n()).printOrders(param);
                                break;

                            case "PrintLast":
                                PaymentProcessor.getInstance(n()).reprintLast();
                                break;

                            case "Print":
                                PaymentProcessor.getInstance(n()).addTemplatePage(param);
                                break;

                            case "CutPaper":
                                PaymentProcessor.getInstance(n()).applyToLastRow();
                                break;

                            default:
                        }
                    }

                    PaymentProcessor.getInstance(n()).printReceipts();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                errorHandler.reset();
            }
        }
    }

    /**
     * Keys must match exactly, digits included, and entries count even without a script. This
     * differs from the lookup in runDialogCommands.
     */
    private boolean hasItemNamed(String dialogType) {
        for (int i = 0; i < settings.getDiscounts().size(); i++) {
            if (settings.getDiscounts().get(i).getKey().equals(dialogType)) {
                return true;
            }
        }
        return false;
    }

    // True when the type is the active filter itself or lies up to five levels below it in the register tree.
    private boolean isTypeInTree(int typeToFind) {
        try {
            if (filterType == 0 || filterType == typeToFind) {
                return true;
            }
            for (TreeNode child : PosSession.getInstance(n()).getRegisters()) {
                if (child.getId() == filterType) {
                    if (child.getChildren() != null) {
                        for (TreeNode child1 : child.getChildren()) {
                            if (child1.getId() == typeToFind) {
                                return true;
                            }
                            if (child1.getChildren() != null) {
                                for (TreeNode child2 : child1.getChildren()) {
                                    if (child2.getId() == typeToFind) {
                                        return true;
                                    }
                                    if (child2.getChildren() != null) {
                                        for (TreeNode child3 : child2.getChildren()) {
                                            if (child3.getId() == typeToFind) {
                                                return true;
                                            }
                                            if (child3.getChildren() != null) {
                                                for (TreeNode child4 : child3.getChildren()) {
                                                    if (child4.getId() == typeToFind) {
                                                        return true;
                                                    }
                                                    if (child4.getChildren() != null) {
                                                        for (TreeNode child5 : child4.getChildren()) {
                                                            if (child5.getId() == typeToFind) {
                                                                return true;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
