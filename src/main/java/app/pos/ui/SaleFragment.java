package app.pos.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.Map;

import app.grid.ProductGridAdapter;
import app.sync.CancelReason;
import app.sync.IdLabel;
import app.sync.Limit;
import app.sync.OrderOperations;
import app.sync.Organization;
import app.sync.PaymentDetails;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosOrder;
import app.sync.PosScreenListener;
import app.sync.PosSession;
import app.sync.Product;
import app.sync.ProductOption;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.SaleItem;
import app.sync.SaleTicket;
import app.sync.ServerAccount;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;
import br.com.torvelio.pdvdroid.R;

public class SaleFragment extends Fragment {

    static ReceiptData settings;
    private androidx.appcompat.app.g_2 loginDialog;
    private ArrayList<CancelReason> cancelReasons;
    private androidx.appcompat.app.g_2 listDialog;
    private ArrayList<ProductOption> discountList;
    private androidx.appcompat.app.b_2 demoModeDialog;
    private ArrayList<Limit> limits;
    ImageView informationImage;
    private ArrayList<Integer> itemIds;
    TextView informationText;
    private GridView categoryGrid;
    private ArrayList<TransactionResponse> transactions;
    private int gridColumns;
    private androidx.appcompat.app.g_2 addSupplyDialog;
    private GridView grid;
    private EditText productInput;
    private LinearLayout actionLayout;
    private EditText quantityInput;
    private LinearLayout clientSearchLayout;
    private EditText discountField;
    private LinearLayout changeBox;
    private EditText receivedField;
    private TextView statusText;
    private EditText changeField;
    private int orderCount;
    private EditText cashTotalField;
    private ProductOptionDialog orderPanel;
    private EditText cashAmountField;
    private ImageButton addClientButton;
    private EditText notesField;
    private androidx.appcompat.app.g_2 cashDialog;
    private EditText tableField;
    private Map<Integer, String> clientNamesById;
    private EditText nameField;
    private Spinner riderSpinner;
    private EditText addressField;
    private int defaultPaymentType;
    private EditText stateField;
    private Button checkoutButton;
    private EditText companyNameField;
    private androidx.appcompat.app.g_2 paymentModeDialog;
    private EditText rgIeField;
    private androidx.appcompat.app.g_2 clientDialog;
    private EditText informationField;
    private EditText confirmPasswordField;
    private EditText priceInput;
    private EditText dueDateField;
    private EditText chargeField;
    private Spinner orderTypeSpinner;
    private Spinner clientSpinner;
    private int selectedStatus;
    private Spinner cashSpinner;
    private boolean riderMode;
    private EditText barcodeInput;
    private boolean flashlightOn;
    private SharedPreferences preferences;
    private EditText productNameInput;
    private ProductGridAdapter orderAdapter;
    private ArrayList<Organization> clientList;
    private TextView orderInfoText;
    private ArrayList<PosOrder> enabledOrders;
    private ArrayList<ServerAccount> riderAccounts;
    private TextView discountText;
    private int fontSize;
    private androidx.appcompat.app.g_2 confirmDialog;
    private TextView amountText;
    Handler handler;
    private androidx.appcompat.app.g_2 payDialog;
    private LinearLayout bottomLayout;
    Runnable delayedTask;
    private androidx.appcompat.app.g_2 fromDialog;
    private EditText serverOrderField;
    long lastRefreshTime;
    private androidx.appcompat.app.g_2 alertDialog;
    private Spinner paymentModeSpinner;
    private ProgressOverlay progressOverlay;
    private androidx.appcompat.app.g_2 pushOrderDialog;
    private Spinner defaultPaymentSpinner;
    private androidx.appcompat.app.g_2 itemDialog;
    private TextView cashLabel;
    private androidx.appcompat.app.g_2 closeDialog;
    private TextView discountLabel;
    private ArrayList<PaymentMethod> paymentMethods;
    private androidx.appcompat.app.g_2 paymentDialog;
    private TextView chargeLabel;
    private ArrayList<Product> cashAccounts;
    private androidx.appcompat.app.g_2 cancelSaleDialog;
    private AutoCompleteTextView clientSearchInput;
    private String pendingPasswordCommand;
    private androidx.appcompat.app.g_2 closePosDialog;
    private AutoCompleteTextView productSearchInput;
    private String pendingOkCommand;
    private androidx.appcompat.app.g_2 addPaymentDialog;
    private ArrayList<Integer> paymentIds;
    private boolean autoDismiss;
    private androidx.appcompat.app.g_2 rideDialog;
    private ArrayAdapter clientAdapter;
    private androidx.appcompat.app.g_2 scanDialog;
    private EditText valueField;
    private androidx.appcompat.app.g_2 parkedOrdersDialog;
    private EditText codeInput;
    private androidx.appcompat.app.g_2 discountDialog;
    private String ibgeCode;
    private boolean closeAfterReturn;
    private androidx.appcompat.app.g_2 quantityDialog;
    private ListView itemList;
    private androidx.appcompat.app.g_2 withdrawDialog;
    private int selectedItemIndex;
    private androidx.appcompat.app.g_2 loadingDialog;
    private int defaultPaymentId;
    private androidx.appcompat.app.g_2 pendingDialog;
    private int servedIndex;
    androidx.appcompat.app.g_2 newOrderDialog;
    private int selectedPaymentIndex;
    private androidx.appcompat.app.g_2 editItemDialog;
    private ArrayList<IdLabel> barcodeList;
    int headerOffset = 0;
    int footerOffset = 0;
    private final int busyTimeout;
    private final int busyTimeout2;
    volatile boolean busy;
    private volatile boolean dismissedFlag;
    Thread worker;
    private BroadcastReceiver resultReceiver;

    public SaleFragment() {
        busyTimeout = 3000;
        busyTimeout2 = 3100;
        busy = false;
        dismissedFlag = false;
        worker = null;
        resultReceiver = new BroadcastReceiver() {

            // Intents with no extras or without PARAM_KEY are ignored; only a PARAM_KEY value is
            // passed on to runCommands.
            @Override
            public void onReceive(Context context, Intent intent) {
                String text="";
                if(intent!=null) {
                    if(intent.getExtras()!=null) {
                        if(intent.getExtras().containsKey("PARAM_KEY")) {
                            text = intent.getExtras().getString("PARAM_KEY");
                            runCommands(text);
                        }
                    }
                }
            }
        };
    }

    /**
     * Checks run in order: session loaded, allocations present, at least one item, client name
     * set. Each failure shows a toast and closes pendingDialog if it is showing.
     */
    private void createRequest() throws Exception
    {
        if(PosSession.getInstance(n()).isLoaded()) {


            if(PosSession.getInstance(n()).hasAllocations()) {

                // An empty sale resets the payment processor and throws, so the caller sees the
                // failure.
                if (PosSession.getInstance(n()).getSale().getItems().size()<=0){
                    ViewUtils.showToast(n(), getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
                    PaymentProcessor.getInstance(n()).reset();
                    if(pendingDialog!=null && pendingDialog.isShowing())
                        pendingDialog.dismiss();
                    throw new Exception(getString(R.string.stNoProductsError));
                }

                // A missing or empty client name also resets the processor but returns normally,
                // so a caller's catch block does not run for this case.
                if(PosSession.getInstance(n()).getSale().getClientName()==null ||
                        PosSession.getInstance(n()).getSale().getClientName().isEmpty())
                {
                    ViewUtils.showToast(n(), getString(R.string.ClientOrderRequired), Toast.LENGTH_LONG);
                    PaymentProcessor.getInstance(n()).reset();
                    if(pendingDialog!=null && pendingDialog.isShowing())
                        pendingDialog.dismiss();
                    return;
                }

                progressOverlay.show();
                // A new sale starts and the enabled orders are re-read only when saveOrder reports
                // success; otherwise the current sale is kept as is.
                if(PaymentProcessor.getInstance(n()).saveOrder())
                {
                    ViewUtils.showToast(n(), getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
                    PosSession.getInstance(n()).startNewSale();
                    enabledOrders = PosSession.getInstance(n()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                    showOrders("");
                }
                progressOverlay.hide();
            }
            else
            {
                // Without allocations, isReady decides which message is shown: the cash must be
                // closed, or it was never opened.
                if (PosSession.getInstance(n()).isReady()){
                    ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                    if(pendingDialog!=null && pendingDialog.isShowing())
                        pendingDialog.dismiss();
                    throw new Exception(getString(R.string.stCashMustCloseError));

                } else{
                    ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                    if(pendingDialog!=null && pendingDialog.isShowing())
                        pendingDialog.dismiss();
                    throw new Exception(getString(R.string.stCashNotOpenedError));
                }
            }
        } else {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner), Toast.LENGTH_SHORT);
            if(pendingDialog!=null && pendingDialog.isShowing())
                pendingDialog.dismiss();
            throw new Exception(getString(R.string.error_partner));
        }
    }

    /**
     * A blank field throws before anything changes; the dialog is dismissed only at the end, so
     * every failure leaves it open for correction.
     */
    private void confirmEditPrice(androidx.appcompat.app.g_2 dialog) throws Exception
    {

        EditText priceField = priceInput;

        boolean cancel = false;
        View focusView = null;


        String priceValue = priceField.getText().toString();

        if (priceValue.isEmpty()) {
            priceField.setError(getString(R.string.error_field_required));
            focusView = priceField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            throw new Exception();
        }

        // With autoDismiss set or no item selected (index below zero), the price applies to the
        // session total rather than to a single item.
        if(autoDismiss==true || selectedItemIndex<0)
        {
            // The comma becomes a dot so "12,50" parses as 12.5; text that is still not a number
            // throws NumberFormatException and the dialog stays open.
            double newPrice = Double.parseDouble(priceValue.replace(",","."));
            PosSession.getInstance(n()).getSession().setTotal(newPrice);
            PaymentProcessor.getInstance(n()).updateSaleItem();
        }
        else
        {
            // The item total is recomputed from the new unit price, e.g. 2.5 × 4 units = 10.0, and
            // the sale is saved afterwards.
            double newPrice = Double.parseDouble(priceValue.replace(",","."));
            ((SaleItem) PosSession.getInstance(n()).getSale().getItems().get(selectedItemIndex)).setUnitPrice(newPrice);
            ((SaleItem) PosSession.getInstance(n()).getSale().getItems().get(selectedItemIndex)).setTotalPrice(
                    ((SaleItem) PosSession.getInstance(n()).getSale().getItems().get(selectedItemIndex)).getUnitPrice() *
                    ((SaleItem) PosSession.getInstance(n()).getSale().getItems().get(selectedItemIndex)).getQuantity()
            );
            PaymentProcessor.getInstance(n()).saveCurrentSale();
        }

        // The display is refreshed only after the session data has changed, so it shows the new
        // values.
        newOrderDisplay();

        dialog.dismiss();
        // The soft keyboard is toggled after the dialog closes; imm may be null, so it is checked
        // first.
        InputMethodManager imm = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * With the item dialog showing, the selected item is removed; otherwise the last item is
     * removed, and an empty list is left untouched.
     */
    private void deleteItem(androidx.appcompat.app.g_2 dialog) {
        if(PosSession.getInstance(n()).isLoaded()) {
            if (dialog != null && dialog.isShowing()) {
                PosSession.getInstance(n()).getSale().getItems().remove(selectedItemIndex);
                dialog.dismiss();
            } else if (PosSession.getInstance(n()).getSale().getItems().size() > 0) {
                PosSession.getInstance(n()).getSale().getItems().remove(
                        PosSession.getInstance(n()).getSale().getItems().size() - 1);
            }
            // Runs after either removal so the screen matches the item list.
            newOrderDisplay();
        } else {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Same flow as confirmEditPrice: a blank field throws and keeps the dialog open, and a comma
     * is read as a decimal point.
     */
    private void confirmEditQuantity(androidx.appcompat.app.g_2 dialog) throws Exception
    {

        EditText qtdField = quantityInput;

        boolean cancel = false;
        View focusView = null;


        String qtdValue = qtdField.getText().toString();

        if (qtdValue.isEmpty()) {
            qtdField.setError(getString(R.string.error_field_required));
            focusView = qtdField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            throw new Exception();
        }

        // In session mode (autoDismiss or no selected item) the entered number is stored as the
        // session discount, not as a quantity.
        if(autoDismiss==true || selectedItemIndex<0)
        {
            double discountValue = Double.parseDouble(qtdValue.replace(",","."));
            PosSession.getInstance(n()).getSession().setDiscount(discountValue);
            PaymentProcessor.getInstance(n()).updateSaleItem();
        }
        else
        {
            // The item total is recomputed as unit price × new quantity, e.g. 3.0 × 1.5 = 4.5.
            double qtd = Double.parseDouble(qtdValue.replace(",","."));
            ((SaleItem) PosSession.getInstance(n()).getSale().getItems().get(selectedItemIndex)).setQuantity(qtd);
            ((SaleItem) PosSession.getInstance(n()).getSale().getItems().get(selectedItemIndex)).setTotalPrice(
                    ((SaleItem) PosSession.getInstance(n()).getSale().getItems().get(selectedItemIndex)).getUnitPrice() *
                    ((SaleItem) PosSession.getInstance(n()).getSale().getItems().get(selectedItemIndex)).getQuantity()
            );

            PaymentProcessor.getInstance(n()).saveCurrentSale();
        }
        newOrderDisplay();

        dialog.dismiss();
        InputMethodManager imm = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    /**
     * Throws when OrderOperations reports no orders, so nothing is deleted and the list is not
     * refreshed.
     */
    private void deleteOrder(String numOrder) throws Exception {
        if(OrderOperations.getInstance(n()).getCount()<=0) {
            ViewUtils.showToast(n(), P().getString(R.string.NotSelectedOrderError), Toast.LENGTH_SHORT);

            throw new Exception(P().getString(R.string.NotSelectedOrderError));
        }


        OrderOperations.getInstance(n()).deleteOrder(OrderOperations.getInstance(n()).getCount());
        // The enabled orders are re-read after the delete so showOrders draws the current set.
        enabledOrders=PosSession.getInstance(n()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());

        showOrders("");


    }

    /**
     * Null or empty text counts as "0". The comma is read as a decimal point, and the number is
     * redrawn with getSettingsLimit decimals: with a limit of 2, "3,5" is shown as 3.50, using the
     * default locale's separator.
     */
    private void formatAmountField(String formattedText) {
        try {
            String valueFormatted = formattedText;
            if (valueFormatted == null || valueFormatted.isEmpty())
                valueFormatted = "0";

            valueFormatted = valueFormatted.replace(",", ".");
            Double value = Double.parseDouble(valueFormatted);
            // If no EditText has focus, the value is parsed but nothing is written.
            EditText et = findFocusedEditText();
            ViewUtils.applyDecimalFormat(n(), et, 0);
            if (et != null)
                et.setText(String.format("%." + PosSession.getInstance(n()).getSettingsLimit() + "f", value));

        } catch (Exception e) {
            // Parse and format errors are only printed, so bad input leaves the field as it was.
            e.printStackTrace();
        }

    }

    /**
     * Requires a loaded session; the filter is passed straight to deleteOrdersByFilter and the
     * enabled list is re-read afterwards.
     */
    private void deleteOrders(String filter) throws Exception {
        if(!PosSession.getInstance(n()).isLoaded())
        {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner), Toast.LENGTH_SHORT);
            throw new Exception(P().getString(R.string.error_partner));
        }


        OrderOperations.getInstance(n()).deleteOrdersByFilter(filter);
        enabledOrders=PosSession.getInstance(n()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());

        showOrders("");


    }

    private void showEditXmlOptions(final SaleTicket product, final PaymentDetails setup)
    {
        // A new panel is built only when none is showing, so a second tap does not stack a second
        // dialog.
        if (orderPanel == null || !orderPanel.isShowing()) {
            orderPanel = new ProductOptionDialog(n(), settings, false);
            orderPanel.setProduct(product);
            orderPanel.setListener(new PosScreenListener() {
                @Override public void onResponse(SaleTicket parameters)
                {
                    // The result is applied only when both the returned ticket and setup are
                    // non-null; otherwise the choice is dropped.
                    if(parameters!=null) {
                        String parametersString = parameters.buildText();
                        if (!parametersString.isEmpty())
                            parametersString = parametersString.replace("\n", " / ");

                        if (setup != null) {
                            setup.setPaid(true);
                            setup.setDiscount(parameters.getSummary().getCode());
                            setup.setTotal(parameters.getSubtotal());
                            setup.setChange(parameters.getTotal());
                            setup.setPixKey(parametersString);
                            setup.setItems(parameters.getItemNames());

                            // The printer settings are stored before registerSaleEntry, then the
                            // display is refreshed.
                            PosSession.getInstance(n()).setPrinterSettings(setup);

                            PaymentProcessor.getInstance(n()).registerSaleEntry();
                            newOrderDisplay();
                        }
                    }
                }

                @Override public void onFinished()
                {
                }
            });
            // Flags and size are set before show, and buttons are laid out after it; keep this
            // order.
            setFullscreenFlags(orderPanel);
            sizeDialog(orderPanel, "EditXmlOptionsDialog");
            orderPanel.show();
            layoutButtons(orderPanel, "EditXmlOptionsDialog");
        }
    }

    /**
     * Resets the user to id 1 and clears name and email, then runs checkFirstRun before the
     * activity finishes.
     */
    private void closePos() {
        PosSession.getInstance(n()).setUserId(1);
        PosSession.getInstance(n()).setDebugMode(false);
        PosSession.getInstance(n()).setUserName("");
        PosSession.getInstance(n()).setEmail("");
        PosSession.getInstance(n()).checkFirstRun();

        n().finish();
    }

    /**
     * Amount and document number are both required. When both are blank, focus goes to the
     * document field because its check runs last.
     */
    private void addCash(androidx.appcompat.app.g_2 dialog) throws Exception {
        EditText amountField = valueField;
        Spinner paymentTypeField =  paymentModeSpinner;
        EditText documentField = codeInput;

        boolean cancel = false;
        View focusView = null;


        String valueText = amountField.getText().toString();
        String paymentTypeName = String.valueOf(paymentTypeField.getSelectedItem());
        String documentNumber = documentField.getText().toString();

        if (valueText.isEmpty()) {
            amountField.setError(getString(R.string.error_field_required));
            focusView = amountField;
            cancel = true;
        }

        if (documentNumber.isEmpty()) {
            documentField.setError(getString(R.string.error_field_required));
            focusView = documentField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            throw new Exception();
        }


        // Stays 0 when no payment method name matches the spinner text.
        int paymentTypeId=0;

        for(PaymentMethod p : paymentMethods)
        {
            if(p.getName().equals(paymentTypeName))
            {
                paymentTypeId = p.getId();
                break;
            }
        }

        // A false result is turned into an exception. The catch shows the message again and
        // rethrows it, so dismiss is reached only on success.
        try {
            if (PaymentProcessor.getInstance(n()).registerCashMovement(
                    valueText.replace(",", "."),
                    documentNumber, paymentTypeId, 0))
            {
                ViewUtils.showToast(n(), getString(R.string.stSupplySuccess), Toast.LENGTH_LONG);
            }
            else
            {
                ViewUtils.showToast(n(), getString(R.string.ErrorAddingCash), Toast.LENGTH_LONG);
                throw new Exception(getString(R.string.ErrorAddingCash));
            }
        } catch (Exception e) {
            ViewUtils.showToast(n(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

        dialog.dismiss();
    }

    /**
     * Like addCash, but it also resolves a cash account from cashSpinner and passes it as the
     * fourth argument.
     */
    private void addCashWithPaymentType(androidx.appcompat.app.g_2 dialog) throws Exception {
        EditText amountField = valueField;
        Spinner operationTypeField =  paymentModeSpinner;
        EditText documentField = codeInput;
        Spinner paymentTypeField =  cashSpinner;

        boolean cancel = false;
        View focusView = null;


        String valueText = amountField.getText().toString();
        String operationTypeName = String.valueOf(operationTypeField.getSelectedItem());
        String documentNumber = documentField.getText().toString();
        String paymentTypeName = String.valueOf(paymentTypeField.getSelectedItem());

        if (valueText.isEmpty()) {
            amountField.setError(getString(R.string.error_field_required));
            focusView = amountField;
            cancel = true;
        }

        if (documentNumber.isEmpty()) {
            documentField.setError(getString(R.string.error_field_required));
            focusView = documentField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            throw new Exception();
        }


        int operationTypeId=0;

        for(PaymentMethod p : paymentMethods)
        {
            if(p.getName().equals(operationTypeName))
            {
                operationTypeId = p.getId();
                break;
            }
        }

        // a fixed account from the session wins over the spinner choice
        int paymentTypeId=PosSession.getInstance(n()).getState();

        // Only when the session state is 0 is the account looked up by name in cashAccounts; it
        // stays 0 if no name matches.
        if(paymentTypeId==0) {
            for (Product p : cashAccounts) {
                if (p.getName().equals(paymentTypeName)) {
                    paymentTypeId = p.getId();
                    break;
                }
            }
        }

        try {
            if (PaymentProcessor.getInstance(n()).registerCashMovement(
                    valueText.replace(",", "."),
                    documentNumber, operationTypeId, paymentTypeId))
            {
                ViewUtils.showToast(n(), getString(R.string.stSupplySuccess), Toast.LENGTH_LONG);
            }
            else
            {
                ViewUtils.showToast(n(), getString(R.string.ErrorAddingCash), Toast.LENGTH_LONG);
                throw new Exception(getString(R.string.ErrorAddingCash));
            }
        } catch (Exception e) {
            ViewUtils.showToast(n(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

        dialog.dismiss();
    }

    /**
     * Same validation and lookup as addCash, but it records a withdrawal through
     * recordCashMovement with no cash account (0).
     */
    private void confirmWithdraw(androidx.appcompat.app.g_2 dialog) throws Exception {
        EditText amountField = valueField;
        Spinner paymentTypeField =  paymentModeSpinner;
        EditText documentField = codeInput;

        boolean cancel = false;
        View focusView = null;


        String valueText = amountField.getText().toString();
        String paymentTypeName = String.valueOf(paymentTypeField.getSelectedItem());
        String documentNumber = documentField.getText().toString();

        if (valueText.isEmpty()) {
            amountField.setError(getString(R.string.error_field_required));
            focusView = amountField;
            cancel = true;
        }

        if (documentNumber.isEmpty()) {
            documentField.setError(getString(R.string.error_field_required));
            focusView = documentField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            throw new Exception();
        }


        int paymentTypeId=0;

        for(PaymentMethod p : paymentMethods)
        {
            if(p.getName().equals(paymentTypeName))
            {
                paymentTypeId = p.getId();
                break;
            }
        }

        // Any failure, including a false result, rethrows with the message and leaves the dialog
        // open.
        try {
            if (PaymentProcessor.getInstance(n()).recordCashMovement(
                    valueText.replace(",", "."),
                    documentNumber, paymentTypeId, 0))
            {
                ViewUtils.showToast(n(), getString(R.string.stWithdrawalSuccess), Toast.LENGTH_LONG);
            }
            else
            {
                ViewUtils.showToast(n(), getString(R.string.ErrorRemovingCash), Toast.LENGTH_LONG);
                throw new Exception(getString(R.string.ErrorRemovingCash));
            }
        } catch (Exception e) {
            ViewUtils.showToast(n(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

        dialog.dismiss();
    }

    /**
     * Withdrawal counterpart of addCashWithPaymentType: a nonzero session state overrides the
     * cashSpinner selection.
     */
    private void confirmWithdrawTo(androidx.appcompat.app.g_2 dialog) throws Exception {
        EditText amountField = valueField;
        Spinner operationTypeField =  paymentModeSpinner;
        EditText documentField = codeInput;
        Spinner paymentTypeField =  cashSpinner;

        boolean cancel = false;
        View focusView = null;


        String valueText = amountField.getText().toString();
        String operationTypeName = String.valueOf(operationTypeField.getSelectedItem());
        String documentNumber = documentField.getText().toString();
        String paymentTypeName = String.valueOf(paymentTypeField.getSelectedItem());

        if (valueText.isEmpty()) {
            amountField.setError(getString(R.string.error_field_required));
            focusView = amountField;
            cancel = true;
        }

        if (documentNumber.isEmpty()) {
            documentField.setError(getString(R.string.error_field_required));
            focusView = documentField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            throw new Exception();
        }


        int operationTypeId=0;

        for(PaymentMethod p : paymentMethods)
        {
            if(p.getName().equals(operationTypeName))
            {
                operationTypeId = p.getId();
                break;
            }
        }

        // a fixed account from the session wins over the spinner choice
        int paymentTypeId=PosSession.getInstance(n()).getState();

        // When no cash account name matches, 0 is passed, the same as in confirmWithdraw.
        if(paymentTypeId==0) {
            for (Product p : cashAccounts) {
                if (p.getName().equals(paymentTypeName)) {
                    paymentTypeId = p.getId();
                    break;
                }
            }
        }

        try {
            if (PaymentProcessor.getInstance(n()).recordCashMovement(
                    valueText.replace(",", "."),
                    documentNumber, operationTypeId, paymentTypeId))
            {
                ViewUtils.showToast(n(), getString(R.string.stWithdrawalSuccess), Toast.LENGTH_LONG);
            }
            else
            {
                ViewUtils.showToast(n(), getString(R.string.ErrorRemovingCash), Toast.LENGTH_LONG);
                throw new Exception(getString(R.string.ErrorRemovingCash));
            }
        } catch (Exception e) {
            ViewUtils.showToast(n(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

        dialog.dismiss();
    }


}
