package app.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import app.sync.PosSession;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.Product;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.SaleItem2;
import app.sync.ViewUtils;

public class PosDialogFragment extends Fragment {

    //region Members
    private volatile boolean dialogsLocked = false;
    private ProductOptionDialog xmlOptionsDialog;
    private boolean flashlightOn;
    private boolean busy;

    private Spinner cashSpinner;
    private Spinner paymentModeSpinner;
    private Spinner spinner;
    private EditText valueField;
    private AutoCompleteTextView productField;
    private int selectedOrder;
    /**
     * Used by openCashRegister as the count of extra payment rows to read.
     */
    private int fontSize;
    /**
     * Holds the commands saved by an Ok on OkDialog, with a trailing ";".
     */
    private String categoryText;

    private LinearLayout bottomBar;


    /**
     * Passed to finishSale by CreateRequest and CreateInRequest when the resource is
     * PaymentDialog.
     */
    private g_2 nfceDialog;
    /**
     * Checked by the Ok command for CancelSaleDialog instead of the dialog argument.
     */
    private g_2 cancelNfceDialog;

    /**
     * Hidden whenever a command run fails; must be non-null before executeCommands is called.
     */
    private ProgressOverlay errorHandler;

    private ArrayList<Product> cashEntries;
    private ArrayList<PaymentMethod> paymentMethods;
    /**
     * Holds the commands from PasswordDialog onward, with a trailing ";".
     */
    private String pendingPassword;
    //endregion

    /**
     * Executes a set of dialog/print command strings.
     *
     * @param resource Current screen or dialog name.
     * @param command  Command and parameter pairs separated by commas and semicolons.
     * @param dialog   Current dialog instance when available.
     * @param view     Root view used for focus and keyboard handling.
     */
    private void executeCommands(String resource, String command, g_2 dialog, View view) {
        try {
            // Digits are dropped so that a numbered resource such as "PaymentDialog2" matches the
            // plain names in the switch statements below. A null or empty resource is left as it
            // is.
            if (resource != null && !resource.isEmpty())
                resource = resource.replaceAll("\\d", "");

            // Before the per-command loop, a name with DIALOG followed by digits opens a numbered
            // dialog. A string containing WaitPaymentDialog anywhere skips this step. The id is
            // the first run of digits in the whole command string. For "OkDialog12;AddValue,5"
            // that is "12", passed to showOtherDialog, or to showClientDialog when ClientDialog
            // appears anywhere in the string.
            if (command.toUpperCase().contains("DIALOG"))
                if (!command.toUpperCase().contains("WaitPaymentDialog".toUpperCase())) {
                    Pattern pattern = Pattern.compile("DIALOG\\d+");
                    Matcher matcher = pattern.matcher(command.toUpperCase());
                    if (matcher.find()) {
                        pattern = Pattern.compile("\\d+");
                        matcher = pattern.matcher(command);
                        if (matcher.find())
                            if (command.toUpperCase().contains("ClientDialog".toUpperCase()))
                                showClientDialog(matcher.group());
                            else showOtherDialog(matcher.group());
                    }
                }

            // Entries are "name,value" pairs separated by ";". Only the first value after the name
            // is used, so "AddValue,5,7" passes "5". An entry with no comma gets "" as its value,
            // and an empty command string yields one empty name that matches nothing.
            String[] list = command.split(";");
            for (int i = 0; i < list.length; i++) {
                String item = list[i];
                String[] itemList = item.split(",");
                String commandName = itemList[0];
                String commandValue = "";

                if (itemList.length > 1)
                    commandValue = itemList[1];

                // Commands from the current one to the end, kept for later use
                String nextCommand = String.join(";", Arrays.copyOfRange(list, i, list.length)) + ";";
                // Names match exactly and case-sensitively. Unknown names, print names and
                // numbered names such as OkDialog12 fall through with no effect here.
                switch (commandName) {
                    case "PaymentDialog":
                        showPaymentDialog();
                        break;
                    case "CreateNFCe":
                        // Only PaymentDialog and ProductWindow react; any other resource makes
                        // this command a no-op.
                        switch (resource) {
                            case "PaymentDialog":
                                finishSale(dialog, PosConstants.ServerMode.NORMAL.getCode());
                                break;
                            case "ProductWindow":
                                finalizeSale(PosConstants.ServerMode.NORMAL.getCode());
                                break;
                        }
                        break;
                    case "CreateNFCeDemo":
                        switch (resource) {
                            case "PaymentDialog":
                                finishSale(dialog, PosConstants.ServerMode.DEMO.getCode());
                                break;
                            case "ProductWindow":
                                finalizeSale(PosConstants.ServerMode.DEMO.getCode());
                                break;
                        }
                        break;
                    case "CancelNFCe":
                    case "CancelNFCeDemo":
                        if (dialog != null && dialog.isShowing())
                            cancelSelectedSale(dialog);
                        else PaymentProcessor.getInstance(getContext()).cancelSale(0);
                        break;
                    case "CreateRequest":
                        switch (resource) {
                            case "PaymentDialog":
                                // The nfceDialog field is passed to finishSale here, not the
                                // dialog argument; CreateInRequest does the same.
                                finishSale(nfceDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                                break;
                            case "ProductWindow":
                                validateSale();
                                break;
                        }
                        break;
                    case "CreateInRequest":
                        switch (resource) {
                            case "PaymentDialog":
                                finishSale(nfceDialog, PosConstants.ServerMode.IN_REQUEST.getCode());
                                break;
                            case "ProductWindow":
                                finishOrder();
                                break;
                        }
                        break;
                    case "Flashlight":
                        flashlightOn = true;
                        break;
                    case "ClearSale":
                        ensureCashOpened();
                        break;
                    case "SwitchOffline":
                        toggleOfflineMode();
                        break;
                    case "OpenPosDialog":
                        if (!PosSession.getInstance(getContext()).hasAllocations())
                            showOpenPosDialog();
                        else if (PosSession.getInstance(getContext()).getStoreUnits().size() > 0) {
                            ViewUtils.showToast(getContext(), getString(R.string.stErrorCashOpen), Toast.LENGTH_LONG);
                            // Throwing is how a case stops the rest of the string. The catch at
                            // the end of the method ends the run, so later commands and the whole
                            // print pass are skipped.
                            throw new Exception(getString(R.string.stErrorCashOpen));
                        } else {
                            ViewUtils.showToast(getContext(), getString(R.string.stErrorNoCashPayments), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stErrorNoCashPayments));
                        }
                        break;
                    case "ClosePosDialog":
                        if (!PosSession.getInstance(getContext()).hasAllocations()) {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashClosed), Toast.LENGTH_LONG);
                            // The register is already closed, so state is reset first and the
                            // throw then drops any later commands, such as a PrintClose.
                            resetAndExit();
                            throw new Exception(getString(R.string.stCashClosed));
                        } else if (!PaymentProcessor.getInstance(getContext()).registerCashClose())
                            showClosePosDialog();
                        else resetAndExit();
                        break;
                    case "DepositDialog":
                        if (PosSession.getInstance(getContext()).hasAllocations())
                            showDepositDialog();
                        else if (PosSession.getInstance(getContext()).isReady()) {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashNotOpenedError));
                        }
                        break;
                    case "DepositFromDialog":
                        if (PosSession.getInstance(getContext()).hasAllocations())
                            showDepositFromDialog();
                        else if (PosSession.getInstance(getContext()).isReady()) {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashNotOpenedError));
                        }
                        break;
                    case "WithdrawDialog":
                        if (PosSession.getInstance(getContext()).hasAllocations())
                            showWithdrawDialog();
                        else if (PosSession.getInstance(getContext()).isReady()) {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashNotOpenedError));
                        }
                        break;
                    case "WithdrawToDialog":
                        if (PosSession.getInstance(getContext()).hasAllocations())
                            showWithdrawToDialog();
                        else if (PosSession.getInstance(getContext()).isReady()) {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashNotOpenedError));
                        }
                        break;
                    case "EditPriceDialog":
                        showEditPriceDialog(false);
                        break;
                    case "EditQuantityDialog":
                        showEditQuantityDialog(false, false);
                        break;
                    case "EditItem":
                        saveItemValues(dialog);
                        break;
                    case "AddPayment":
                        if (resource.equals("PaymentDialog"))
                            addExtraPayment(dialog);
                        else addExtraPaymentRow(dialog, 0, 0, resource);
                        break;
                    case "PartialPayment":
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
                    case "CloseDialog":
                        dismissAllDialogs();
                        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null)
                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        // The lock flag is cleared only after all dialogs are dismissed and the
                        // keyboard is hidden.
                        dialogsLocked = false;
                        if (dialog != null)
                            dialog.dismiss();
                        if (xmlOptionsDialog != null)
                            xmlOptionsDialog.cancelSelection();
                        break;
                    case "CancelSaleDialog":
                        showCancelSaleDialog();
                        break;
                    case "EmailDialog":
                        showEmailDialog();
                        break;
                    // The return ends the loop and also skips the print pass. The saved string
                    // starts with this PasswordDialog entry itself, so for
                    // "PasswordDialog;Print,x" it is "PasswordDialog;Print,x;".
                    case "PasswordDialog":
                        confirmPassword();
                        pendingPassword = nextCommand;
                        return;
                    case "Ok":
                        // Ok is routed by the digit-stripped resource. Most branches act only
                        // while their dialog is still showing, so an Ok arriving after dismissal
                        // does nothing. CancelSaleDialog and EditXmlOptionsDialog check their own
                        // fields instead of the dialog argument.
                        switch (resource) {
                            case "OpenPosDialog":
                                if (dialog != null && dialog.isShowing())
                                    openCashRegister(dialog);
                                break;
                            case "ClosePosDialog":
                                if (dialog != null && dialog.isShowing())
                                    closeCashRegister(dialog);
                                break;
                            case "DepositDialog":
                                if (dialog != null && dialog.isShowing())
                                    addCash(dialog);
                                break;
                            case "DepositFromDialog":
                                if (dialog != null && dialog.isShowing())
                                    addCashWithPayment(dialog);
                                break;
                            case "WithdrawDialog":
                                if (dialog != null && dialog.isShowing())
                                    removeCash(dialog);
                                break;
                            case "WithdrawToDialog":
                                if (dialog != null && dialog.isShowing())
                                    removeCashWithPayment(dialog);
                                break;
                            case "PaymentDialog":
                                if (dialog != null && dialog.isShowing())
                                    finishSale(dialog, PosSession.getInstance(getContext()).getOperationMode());
                                break;
                            case "ObservationItemDialog":
                                if (dialog != null && dialog.isShowing())
                                    saveNote(dialog);
                                break;
                            case "ClientDialog":
                                if (dialog != null && dialog.isShowing())
                                    validateAndSaveClient(dialog);
                                break;
                            case "CancelSaleDialog":
                                if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                                    cancelSelectedSale(cancelNfceDialog);
                                break;
                            case "EditItemDialog":
                                if (dialog != null && dialog.isShowing())
                                    saveItemValues(dialog);
                                break;
                            case "EditPriceDialog":
                                if (dialog != null && dialog.isShowing())
                                    savePrice(dialog);
                                break;
                            case "EditQuantityDialog":
                                if (dialog != null && dialog.isShowing())
                                    saveQuantity(dialog);
                                break;
                            case "EditOptionsDialog":
                                if (dialog != null && dialog.isShowing())
                                    applySelectedOptions(dialog);
                                break;
                            case "EditXmlOptionsDialog":
                                if (xmlOptionsDialog != null && xmlOptionsDialog.isShowing())
                                    xmlOptionsDialog.submit();
                                break;
                            case "NewOrderDialog":
                                if (dialog != null && dialog.isShowing())
                                    confirmNameAndClose(dialog);
                                break;
                            case "PrePaymentDialog":
                                if (dialog != null && dialog.isShowing())
                                    confirmPayment(dialog);
                                break;
                            case "DriverDialog":
                                if (dialog != null && dialog.isShowing())
                                    applySelectedOption(dialog);
                                break;
                            case "OrderNameDialog":
                                if (dialog != null && dialog.isShowing())
                                    saveName(dialog);
                                break;
                            case "ErrorDialog":
                            case "WaitPaymentDialog":
                                if (dialog != null && dialog.isShowing())
                                    dialog.dismiss();
                                break;
                            case "EmailDialog":
                                if (dialog != null && dialog.isShowing())
                                    dialog.dismiss();
                                break;
                            case "PasswordDialog":
                                clearSearchFocus();
                                break;
                            case "OkDialog":
                                // Stores the remaining commands, from this Ok onward, in
                                // categoryText.
                                if (dialog != null && dialog.isShowing())
                                    categoryText = nextCommand;
                                break;
                        }
                        break;
                    case "ScanDialog":
                        showScanDialog();
                        break;
                    case "GetClientData":
                        lookupCnpj();
                        break;
                    case "AddValue":
                        addAmount(commandValue);
                        break;
                    case "SubtractValue":
                        decreaseSecondaryAmount(commandValue);
                        break;
                    case "SetValue":
                        showFormattedValue(commandValue);
                        break;
                    case "AddQuantity":
                        increaseAmount(commandValue);
                        break;
                    case "SubtractQuantity":
                        decreaseAmount(commandValue);
                        break;
                    case "SelectPayment":
                        selectSpinnerByName(dialog, commandValue);
                        break;
                    case "OrdersDialog":
                        showOrdersDialog(commandValue);
                        break;
                    case "OrderNameDialog":
                        showOrderNameDialog();
                        break;
                    case "MainWindow":
                        if (dialog != null)
                            dialog.dismiss();
                        break;
                    case "SelectOrder":
                        // Item 0 is removed only when no order is selected (0); the dialog is
                        // dismissed either way.
                        if (selectedOrder == 0)
                            removeItem(0);
                        if (dialog != null)
                            dialog.dismiss();
                        break;
                    case "NewOrderDialog":
                        showNewOrderDialog();
                        break;
                    case "LockUnlockOrder":
                        handlePayment(commandValue);
                        break;
                    case "StartDelivery":
                        validateDeliveryOrder(commandValue);
                        break;
                    case "PushOrder":
                        updateQuantity(commandValue);
                        if (dialog != null)
                            dialog.dismiss();
                        break;
                    case "PopOrder":
                        selectOrder(0, commandValue);
                        if (dialog != null)
                            dialog.dismiss();
                        break;
                    case "DeleteOrder":
                        cancelOrder(commandValue);
                        break;
                    case "DeleteOrders":
                        createOrder(commandValue);
                        break;
                    case "GetLastNFCe":
                    case "GetLastNFCeDemo":
                        break;
                    case "DeleteItem":
                        closeCurrentDialog(dialog);
                        break;
                    case "PrePaymentDialog":
                        showPrePaymentDialog(commandValue);
                        break;
                    case "Share":
                        PaymentProcessor.getInstance(getContext()).shareDocument(commandValue);
                        break;
                    case "Synchronize":
                        PaymentProcessor.getInstance(getContext()).openSplashScreen();
                        break;
                    case "Settings":
                        Intent intent = new Intent(getContext(), SetupActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Sync", commandValue);
                        startActivity(intent);
                        break;
                    case "GotoProduct":
                        if (productField != null)
                            productField.requestFocus();
                        break;

                }
            }

            // Print work is a second pass over the same list, run after every other command. All
            // print commands in one string therefore go into a single job between beginPrint and
            // printReceipts. The test is a case-insensitive substring match on the whole string,
            // so any "print" or "cut" text, even inside a value, opens and flushes a job.
            if (command.toUpperCase().contains("PRINT") || command.toUpperCase().contains("CUT")) {
                PaymentProcessor.getInstance(getContext()).beginPrint();

                list = command.split(";");
                for (String item : list) {
                    String[] itemList = item.split(",");
                    String commandName = itemList[0];
                    String commandValue = "";

                    if (itemList.length > 1)
                        commandValue = itemList[1];

                    switch (commandName) {
                        case "Print":
                            PaymentProcessor.getInstance(getContext()).addTemplatePage(commandValue);
                            break;
                        case "PrintBill":
                            PaymentProcessor.getInstance(getContext()).printByType(commandValue);
                            break;
                        case "PrintLogo":
                            PaymentProcessor.getInstance(getContext()).addLogoPrint();
                            break;
                        case "PrintOpen":
                            PaymentProcessor.getInstance(getContext()).buildCashClosingReport(commandValue);
                            break;
                        case "PrintClose":
                            PaymentProcessor.getInstance(getContext()).printCashClosing(commandValue);
                            break;
                        case "PrintDeposit":
                            PaymentProcessor.getInstance(getContext()).buildSupplyReport(commandValue);
                            break;
                        case "PrintWithdraw":
                            PaymentProcessor.getInstance(getContext()).buildRemovalReport(commandValue);
                            break;
                        case "PrintNFCe":
                            PaymentProcessor.getInstance(getContext()).addCustomPrint(commandValue);
                            break;
                        case "PrintNFCeDemo":
                            PaymentProcessor.getInstance(getContext()).addCurrentPrint(commandValue);
                            break;
                        case "PrintNFCeCancel":
                            PaymentProcessor.getInstance(getContext()).addSalePrint(commandValue);
                            break;
                        case "PrintNFCeDemoCancel":
                            PaymentProcessor.getInstance(getContext()).addCashPrint(commandValue);
                            break;
                        case "CutPaper":
                            PaymentProcessor.getInstance(getContext()).applyToLastRow();
                            break;
                        case "PrintOrder":
                            PaymentProcessor.getInstance(getContext()).addPrintOrder(commandValue);
                            break;
                        case "PrintOrders":
                            PaymentProcessor.getInstance(getContext()).printOrders(commandValue);
                            break;
                        case "PrintLast":
                            PaymentProcessor.getInstance(getContext()).reprintLast();
                            break;
                    }
                }

                PaymentProcessor.getInstance(getContext()).printReceipts();
            }

        } catch (Exception ex) {
            // Every failure lands here, including the exceptions that cases throw on purpose to
            // stop. Nothing is rethrown, so the caller can't tell a stopped run from a finished
            // one. errorHandler is used here without a check and must be set before any command
            // runs.
            ex.printStackTrace();
            errorHandler.hide();
        }
    }

    /**
     * Opens the cash register with the selected initial payment values.
     *
     * @param dialog Dialog that contains the opening cash inputs.
     */
    private void openCashRegister(g_2 dialog) throws Exception {
        // Inputs come from the fragment's own fields, not from views inside the dialog argument.
        // The dialog is used only for the extra rows and the final dismiss.
        EditText edtValue = valueField;
        String value = edtValue.getText().toString();
        String paymentMethod = String.valueOf(paymentModeSpinner.getSelectedItem());
        String operationType = String.valueOf(cashSpinner.getSelectedItem());

        boolean cancel = false;
        View focusView = null;

        // Only emptiness is checked here. Text that doesn't parse makes Double.parseDouble throw
        // further down, outside the try block, so it propagates as a NumberFormatException with
        // the dialog left open.
        if (value.isEmpty()) {
            edtValue.setError(this.getString(R.string.error_field_required));
            focusView = edtValue;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            // The message-less exception stops the caller's command run with the dialog still open
            // and the field marked with an error.
            throw new Exception();
        } else {
            ArrayList<SaleItem2> List = new ArrayList<>();

            // Stays 0 when no payment method name matches; the first match wins.
            int idPaymentMethod = 0;
            for (PaymentMethod pm : paymentMethods)
                if (pm.getName().equals(paymentMethod)) {
                    idPaymentMethod = pm.getId();
                    break;
                }

            // A nonzero session state takes precedence over the operation spinner. The spinner's
            // entry is looked up only when the state is 0, and a failed lookup leaves 0.
            int idOperation = PosSession.getInstance(getContext()).getState();
            if (idOperation == 0)
                for (Product op : cashEntries)
                    if (op.getName().equals(operationType)) {
                        idOperation = op.getCode();
                        break;
                    }

            // A decimal comma is turned into a dot, so "10,50" becomes 10.5.
            List.add(new SaleItem2(idOperation, idPaymentMethod, Double.parseDouble(value.replace(",", "."))));

            // Extra payment rows use view ids 3001+ for the spinners and 3101+ for the values
            for (int i = 0; i < fontSize; i++) {
                // fontSize is used as the number of extra payment rows. Rows whose spinner or
                // value view isn't found are skipped, and an empty value adds nothing. Every row
                // shares the same operation id.
                Spinner spnPayment = dialog.findViewById(3001 + i);
                EditText edtPayment = dialog.findViewById(3101 + i);
                ViewUtils.applyDecimalFormat(getContext(), edtPayment, 0);

                if (spnPayment != null && edtPayment != null) {
                    idPaymentMethod = 0;

                    for (PaymentMethod pm : paymentMethods)
                        if (pm.getName().equals(String.valueOf(spnPayment.getSelectedItem()))) {
                            idPaymentMethod = pm.getId();
                            break;
                        }

                    if (!edtPayment.getText().toString().isEmpty()) {
                        value = edtPayment.getText().toString();
                        List.add(new SaleItem2(idOperation, idPaymentMethod, Double.parseDouble(value.replace(",", "."))));
                    }
                }
            }

            try {
                // openCash receives the main value first, then the extra rows in view id order.
                if (PaymentProcessor.getInstance(getContext()).openCash(List)) {
                    ViewUtils.showToast(getContext(), getString(R.string.stCashOpenedSuccess), Toast.LENGTH_LONG);
                } else {
                    ViewUtils.showToast(getContext(), getString(R.string.stErrorCashOpen), Toast.LENGTH_LONG);
                    throw new Exception(getString(R.string.stErrorCashOpen));
                }
            } catch (Exception ex) {
                // Failures from openCash are shown and rethrown as a plain Exception carrying only
                // the message, so the original type and stack are dropped.
                ViewUtils.showToast(getContext(), ex.getMessage(), Toast.LENGTH_LONG);
                throw new Exception(ex.getMessage());
            }

            // Reached only after openCash succeeds; on any failure the dialog stays open with the
            // entered values.
            dialog.dismiss();
        }
    }

}
