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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import app.sync.ButtonConfig;
import app.sync.ButtonStyle;
import app.sync.IconFonts;
import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import android.text.TextUtils;
import android.view.ViewTreeObserver;
import android.content.DialogInterface;
import android.os.Build;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Window;
import br.com.torvelio.pdvdroid.activities.SetupActivity;
import com.github.gilbertotorrezan.viacep.se.ViaCEPClient;
import com.github.gilbertotorrezan.viacep.shared.ViaCEPEndereco;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONObject;
import app.grid.PreferenceAdapter;
import app.grid.PreferenceOption;
import app.sync.OpenComanda;
import app.sync.XmlValueReader;
import android.app.Dialog;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.text.InputType;
import app.sync.PosPayment;
import app.sync.CashAmount;
import app.sync.PosConstants.ActivationState;
import app.sync.PosConstants.OrderType;
import app.sync.PosConstants.ServerMode;
import app.sync.SettingsDialog;
import app.sync.AppUtils;
import app.sync.PendingPayment;
import app.sync.TreeNode;
import app.sync.Validators;
import app.grid.ItemRow;
import app.grid.OrderItemAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.GridLayout;
import android.widget.SpinnerAdapter;
import app.grid.PaymentSpinnerAdapter;
import app.grid.ProductItem;
import app.sync.PosConstants.KeyboardMode;
import app.sync.Invoice;
import android.text.Html;
import app.sync.ReceiptTemplate;
import android.widget.AdapterView;
import br.com.torvelio.pdvdroid.activities.LoginActivity;
import com.bumptech.glide.Glide;
import app.grid.TextGridAdapter;
import app.grid.TextGridItem;
import android.view.InputDevice;
import android.view.View.OnKeyListener;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import app.sync.ReceiptPayment;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.google.android.material.appbar.AppBarLayout;
import java.io.FileInputStream;
import app.sync.Category;
import app.sync.FiscalTextUtils;

public class SaleFragment extends Fragment {

    static ReceiptData settings;
    private AppCompatDialog loginDialog;
    private AppCompatDialog listDialog;
    private ArrayList<ProductOption> discountList;
    private AlertDialog demoModeDialog;
    ImageView informationImage;
    private ArrayList<Integer> itemIds;
    TextView informationText;
    private GridView categoryGrid;
    private int gridColumns;
    private AppCompatDialog addSupplyDialog;
    private GridView grid;
    private LinearLayout actionLayout;
    private EditText quantityInput;
    private LinearLayout clientSearchLayout;
    private LinearLayout changeBox;
    private TextView statusText;
    private EditText changeField;
    private int orderCount;
    private ProductOptionDialog orderPanel;
    private ImageButton addClientButton;
    private AppCompatDialog cashDialog;
    private Map<Integer, String> clientNamesById;
    private EditText nameField;
    private EditText addressField;
    private int defaultPaymentType;
    private Button checkoutButton;
    private EditText companyNameField;
    private AppCompatDialog clientDialog;
    private EditText priceInput;
    private EditText chargeField;
    private Spinner clientSpinner;
    private Spinner cashSpinner;
    private boolean flashlightOn;
    private SharedPreferences preferences;
    private ProductGridAdapter orderAdapter;
    private ArrayList<Organization> clientList;
    private TextView orderInfoText;
    private ArrayList<PosOrder> enabledOrders;
    private TextView discountText;
    private int fontSize;
    private AppCompatDialog confirmDialog;
    private TextView amountText;
    Handler handler;
    private LinearLayout bottomLayout;
    Runnable delayedTask;
    long lastRefreshTime;
    private AppCompatDialog alertDialog;
    private Spinner paymentModeSpinner;
    private ProgressOverlay progressOverlay;
    private AppCompatDialog pushOrderDialog;
    private AppCompatDialog itemDialog;
    private TextView cashLabel;
    private AppCompatDialog closeDialog;
    private ArrayList<PaymentMethod> paymentMethods;
    private AppCompatDialog paymentDialog;
    private ArrayList<Product> cashAccounts;
    private AppCompatDialog cancelSaleDialog;
    private String pendingPasswordCommand;
    private AppCompatDialog closePosDialog;
    private String pendingOkCommand;
    private AppCompatDialog addPaymentDialog;
    private boolean autoDismiss;
    private ArrayAdapter clientAdapter;
    private AppCompatDialog scanDialog;
    private EditText valueField;
    private EditText codeInput;
    private AppCompatDialog discountDialog;
    private String ibgeCode;
    private boolean closeAfterReturn;
    private AppCompatDialog quantityDialog;
    private ListView itemList;
    private int selectedItemIndex;
    AppCompatDialog loadingDialog;
    private int defaultPaymentId;
    private AppCompatDialog pendingDialog;
    private ArrayList<IdLabel> barcodeList;
    int headerOffset = 0;
    int footerOffset = 0;
    private final int busyTimeout;
    private final int busyTimeout2;
    volatile boolean busy;
    volatile boolean dismissedFlag;
    Thread worker;
    // the last PIX transaction that PaymentLoadThread loaded
    int pixLocalId;
    int pixTransactionId;
    private BroadcastReceiver resultReceiver;
    private AppCompatDialog orderDialog;
    private AppCompatDialog confirmDialog2;
    private ArrayList<ServerAccount> clientLabels;
    private EditText balanceEditText;
    private int currentMode;
    private Spinner clientSpinner2;
    private AppCompatDialog confirmDialog3;
    private AppCompatDialog creditDialog;
    private AppCompatDialog depositDialog;
    private int pendingAction;
    private int extraPaymentCount;
    private EditText complementField;
    private EditText clientNameInput;
    private EditText addressField2;
    private EditText companyNameField2;
    private EditText cnpjField;
    private EditText phoneField;
    private EditText emailField;
    private EditText cityField;
    private EditText zipCodeField;
    private EditText districtField;
    private EditText creditField;
    private boolean fromDialog;
    private AutoCompleteTextView clientField;
    private AutoCompleteTextView productField;
    private TextView amountView;
    private AppCompatDialog closeDialog2;
    private AppCompatDialog passwordDialog;
    private AppCompatDialog accountDialog;
    private ArrayList<TransactionResponse> cartItems;
    private TextView changeTitle;
    private ArrayList<CancelReason> cancelableProducts;
    private Spinner cancelSaleSpinner;
    private EditText codeField;
    private EditText passwordField;
    private Spinner categorySpinner;
    private EditText mobileField;
    private ArrayList<Integer> selectedIndices;
    private ArrayList<Limit> categoryItems;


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
        if(PosSession.getInstance(getActivity()).isLoaded()) {


            if(PosSession.getInstance(getActivity()).hasAllocations()) {

                // An empty sale resets the payment processor and throws, so the caller sees the
                // failure.
                if (PosSession.getInstance(getActivity()).getSale().getItems().size()<=0){
                    ViewUtils.showToast(getActivity(), getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
                    PaymentProcessor.getInstance(getActivity()).reset();
                    if(pendingDialog!=null && pendingDialog.isShowing())
                        pendingDialog.dismiss();
                    throw new Exception(getString(R.string.stNoProductsError));
                }

                // A missing or empty client name also resets the processor but returns normally,
                // so a caller's catch block does not run for this case.
                if(PosSession.getInstance(getActivity()).getSale().getClient()==null ||
                        PosSession.getInstance(getActivity()).getSale().getClient().isEmpty())
                {
                    ViewUtils.showToast(getActivity(), getString(R.string.ClientOrderRequired), Toast.LENGTH_LONG);
                    PaymentProcessor.getInstance(getActivity()).reset();
                    if(pendingDialog!=null && pendingDialog.isShowing())
                        pendingDialog.dismiss();
                    return;
                }

                progressOverlay.show();
                // A new sale starts and the enabled orders are re-read only when saveOrder reports
                // success; otherwise the current sale is kept as is.
                if(PaymentProcessor.getInstance(getActivity()).saveOrder())
                {
                    ViewUtils.showToast(getActivity(), getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
                    PosSession.getInstance(getActivity()).startNewSale();
                    enabledOrders = PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                    filterSales("");
                }
                progressOverlay.hide();
            }
            else
            {
                // Without allocations, hasOverdueCash decides which message is shown: the cash must be
                // closed, or it was never opened.
                if (PosSession.getInstance(getActivity()).hasOverdueCash()){
                    ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                    if(pendingDialog!=null && pendingDialog.isShowing())
                        pendingDialog.dismiss();
                    throw new Exception(getString(R.string.stCashMustCloseError));

                } else{
                    ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                    if(pendingDialog!=null && pendingDialog.isShowing())
                        pendingDialog.dismiss();
                    throw new Exception(getString(R.string.stCashNotOpenedError));
                }
            }
        } else {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
            if(pendingDialog!=null && pendingDialog.isShowing())
                pendingDialog.dismiss();
            throw new Exception(getString(R.string.error_partner));
        }
    }

    /**
     * A blank field throws before anything changes; the dialog is dismissed only at the end, so
     * every failure leaves it open for correction.
     */
    private void confirmEditPrice(AppCompatDialog dialog) throws Exception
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
            PosSession.getInstance(getActivity()).getFiscalSettings().setTotal(newPrice);
            PaymentProcessor.getInstance(getActivity()).updateSaleItem();
        }
        else
        {
            // The item total is recomputed from the new unit price, e.g. 2.5 × 4 units = 10.0, and
            // the sale is saved afterwards.
            double newPrice = Double.parseDouble(priceValue.replace(",","."));
            ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(selectedItemIndex)).setUnitPrice(newPrice);
            ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(selectedItemIndex)).setTotalPrice(
                    ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(selectedItemIndex)).getUnitPrice() *
                    ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(selectedItemIndex)).getQuantity()
            );
            PaymentProcessor.getInstance(getActivity()).saveCurrentSale();
        }

        // The display is refreshed only after the session data has changed, so it shows the new
        // values.
        newOrderDisplay();

        dialog.dismiss();
        // The soft keyboard is toggled after the dialog closes; imm may be null, so it is checked
        // first.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * With the item dialog showing, the selected item is removed; otherwise the last item is
     * removed, and an empty list is left untouched.
     */
    private void deleteItem(AppCompatDialog dialog) {
        if(PosSession.getInstance(getActivity()).isLoaded()) {
            if (dialog != null && dialog.isShowing()) {
                PosSession.getInstance(getActivity()).getSale().getItems().remove(selectedItemIndex);
                dialog.dismiss();
            } else if (PosSession.getInstance(getActivity()).getSale().getItems().size() > 0) {
                PosSession.getInstance(getActivity()).getSale().getItems().remove(
                        PosSession.getInstance(getActivity()).getSale().getItems().size() - 1);
            }
            // Runs after either removal so the screen matches the item list.
            newOrderDisplay();
        } else {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Same flow as confirmEditPrice: a blank field throws and keeps the dialog open, and a comma
     * is read as a decimal point.
     */
    private void confirmEditQuantity(AppCompatDialog dialog) throws Exception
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
            PosSession.getInstance(getActivity()).getFiscalSettings().setDiscount(discountValue);
            PaymentProcessor.getInstance(getActivity()).updateSaleItem();
        }
        else
        {
            // The item total is recomputed as unit price × new quantity, e.g. 3.0 × 1.5 = 4.5.
            double qtd = Double.parseDouble(qtdValue.replace(",","."));
            ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(selectedItemIndex)).setQuantity(qtd);
            ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(selectedItemIndex)).setTotalPrice(
                    ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(selectedItemIndex)).getUnitPrice() *
                    ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(selectedItemIndex)).getQuantity()
            );

            PaymentProcessor.getInstance(getActivity()).saveCurrentSale();
        }
        newOrderDisplay();

        dialog.dismiss();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    /**
     * Throws when OrderOperations reports no orders, so nothing is deleted and the list is not
     * refreshed.
     */
    private void deleteOrder(String numOrder) throws Exception {
        if(OrderOperations.getInstance(getActivity()).getCount()<=0) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.NotSelectedOrderError), Toast.LENGTH_SHORT);

            throw new Exception(getResources().getString(R.string.NotSelectedOrderError));
        }


        OrderOperations.getInstance(getActivity()).deleteOrder(OrderOperations.getInstance(getActivity()).getCount());
        // The enabled orders are re-read after the delete so filterSales draws the current set.
        enabledOrders=PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());

        filterSales("");


    }

    /**
     * Null or empty text counts as "0". The comma is read as a decimal point, and the number is
     * redrawn with getValueDecimalPlaces decimals: with a limit of 2, "3,5" is shown as 3.50, using the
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
            ViewUtils.applyDecimalFormat(getActivity(), et, 0);
            if (et != null)
                et.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", value));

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
        if(!PosSession.getInstance(getActivity()).isLoaded())
        {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
            throw new Exception(getResources().getString(R.string.error_partner));
        }


        OrderOperations.getInstance(getActivity()).deleteOrdersByFilter(filter);
        enabledOrders=PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());

        filterSales("");


    }

    private void showEditXmlOptions(final SaleTicket product, final PaymentDetails setup)
    {
        // A new panel is built only when none is showing, so a second tap does not stack a second
        // dialog.
        if (orderPanel == null || !orderPanel.isShowing()) {
            orderPanel = new ProductOptionDialog(getActivity(), settings, false);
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
                            setup.setDiscount(parameters.getSummary().getValue());
                            setup.setTotal(parameters.getSubtotal());
                            setup.setChange(parameters.getTotal());
                            setup.setPixKey(parametersString);
                            setup.setItems(parameters.getItemNames());

                            // The printer settings are stored before registerSaleEntry, then the
                            // display is refreshed.
                            PosSession.getInstance(getActivity()).setFiscalSettings(setup);

                            PaymentProcessor.getInstance(getActivity()).registerSaleEntry();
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
        PosSession.getInstance(getActivity()).setUserId(1);
        PosSession.getInstance(getActivity()).setLoggedIn(false);
        PosSession.getInstance(getActivity()).setUserName("");
        PosSession.getInstance(getActivity()).setUserEmail("");
        PosSession.getInstance(getActivity()).checkFirstRun();

        getActivity().finish();
    }

    /**
     * Amount and document number are both required. When both are blank, focus goes to the
     * document field because its check runs last.
     */
    private void addCash(AppCompatDialog dialog) throws Exception {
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
            if (PaymentProcessor.getInstance(getActivity()).registerCashMovement(
                    valueText.replace(",", "."),
                    documentNumber, paymentTypeId, 0))
            {
                ViewUtils.showToast(getActivity(), getString(R.string.stSupplySuccess), Toast.LENGTH_LONG);
            }
            else
            {
                ViewUtils.showToast(getActivity(), getString(R.string.ErrorAddingCash), Toast.LENGTH_LONG);
                throw new Exception(getString(R.string.ErrorAddingCash));
            }
        } catch (Exception e) {
            ViewUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

        dialog.dismiss();
    }

    /**
     * Like addCash, but it also resolves a cash account from cashSpinner and passes it as the
     * fourth argument.
     */
    private void addCashWithPaymentType(AppCompatDialog dialog) throws Exception {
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
        int paymentTypeId=PosSession.getInstance(getActivity()).getCashId();

        // Only when the session state is 0 is the account looked up by name in cashAccounts; it
        // stays 0 if no name matches.
        if(paymentTypeId==0) {
            for (Product p : cashAccounts) {
                if (p.getName().equals(paymentTypeName)) {
                    paymentTypeId = p.getCode();
                    break;
                }
            }
        }

        try {
            if (PaymentProcessor.getInstance(getActivity()).registerCashMovement(
                    valueText.replace(",", "."),
                    documentNumber, operationTypeId, paymentTypeId))
            {
                ViewUtils.showToast(getActivity(), getString(R.string.stSupplySuccess), Toast.LENGTH_LONG);
            }
            else
            {
                ViewUtils.showToast(getActivity(), getString(R.string.ErrorAddingCash), Toast.LENGTH_LONG);
                throw new Exception(getString(R.string.ErrorAddingCash));
            }
        } catch (Exception e) {
            ViewUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

        dialog.dismiss();
    }

    /**
     * Same validation and lookup as addCash, but it records a withdrawal through
     * recordCashMovement with no cash account (0).
     */
    private void confirmWithdraw(AppCompatDialog dialog) throws Exception {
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
            if (PaymentProcessor.getInstance(getActivity()).recordCashMovement(
                    valueText.replace(",", "."),
                    documentNumber, paymentTypeId, 0))
            {
                ViewUtils.showToast(getActivity(), getString(R.string.stWithdrawalSuccess), Toast.LENGTH_LONG);
            }
            else
            {
                ViewUtils.showToast(getActivity(), getString(R.string.ErrorRemovingCash), Toast.LENGTH_LONG);
                throw new Exception(getString(R.string.ErrorRemovingCash));
            }
        } catch (Exception e) {
            ViewUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

        dialog.dismiss();
    }

    /**
     * Withdrawal counterpart of addCashWithPaymentType: a nonzero session state overrides the
     * cashSpinner selection.
     */
    private void confirmWithdrawTo(AppCompatDialog dialog) throws Exception {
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
        int paymentTypeId=PosSession.getInstance(getActivity()).getCashId();

        // When no cash account name matches, 0 is passed, the same as in confirmWithdraw.
        if(paymentTypeId==0) {
            for (Product p : cashAccounts) {
                if (p.getName().equals(paymentTypeName)) {
                    paymentTypeId = p.getCode();
                    break;
                }
            }
        }

        try {
            if (PaymentProcessor.getInstance(getActivity()).recordCashMovement(
                    valueText.replace(",", "."),
                    documentNumber, operationTypeId, paymentTypeId))
            {
                ViewUtils.showToast(getActivity(), getString(R.string.stWithdrawalSuccess), Toast.LENGTH_LONG);
            }
            else
            {
                ViewUtils.showToast(getActivity(), getString(R.string.ErrorRemovingCash), Toast.LENGTH_LONG);
                throw new Exception(getString(R.string.ErrorRemovingCash));
            }
        } catch (Exception e) {
            ViewUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

        dialog.dismiss();
    }

    /**
     * Show driver options dialog.
     */
    private void showDriverDialog() {
        AlertDialog.Builder paymentsDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin);

        paymentsDialogBuilder = ViewUtils.applyTitle(paymentsDialogBuilder, getActivity(), settings, "DriverDialog", "");

        LayoutInflater inflater = getLayoutInflater();

        View paymentsView = inflater.inflate(R.layout.dialog_driver, null);
        paymentsDialogBuilder.setView(paymentsView);

        // Other dialogs are dismissed first so that the driver dialog is the only one showing.
        if (pendingDialog != null)
            pendingDialog.dismiss();

        if (orderDialog != null)
            orderDialog.dismiss();

        if (confirmDialog2 != null)
            confirmDialog2.dismiss();

        paymentDialog = paymentsDialogBuilder.create();

        setFullscreenFlags(paymentDialog);

        sizeDialog(paymentDialog, "DriverDialog");

        // show() must come before layoutButtons and findViewById, because the dialog's content
        // views are only installed once it is shown.
        paymentDialog.show();

        layoutButtons(paymentDialog, "DriverDialog");

        int customerTextSize = settings.getLayout().getDialogFontSize();
        // A text size of 0 means it is unset, so the spinner falls back to 14.
        if (customerTextSize == 0) customerTextSize = 14;

        clientSpinner = paymentDialog.findViewById(R.id.spinnerDriver);

        ArrayList<String> items = new ArrayList<>();

        clientNamesById = new HashMap<>();

        // Only active accounts are listed. Accounts that share an id collapse to the last one in
        // clientLabels.
        for (ServerAccount it : clientLabels) {
            if (it.isActive())
                clientNamesById.put(it.getId(), String.format("%s - %s", it.getName(), it.getAddress()));
        }

        // HashMap iteration order is unspecified, so spinner positions follow neither clientLabels
        // order nor id order.
        for (Map.Entry<Integer, String> entry : clientNamesById.entrySet()) {
            items.add(entry.getValue());
        }

        ViewUtils.applySpinnerBorder(getActivity(), clientSpinner, settings);

        clientSpinner.setAdapter(ViewUtils.createSpinnerAdapter(getActivity(), customerTextSize, items));

        runWindowCommands("DriverDialog", "");
    }

    /**
     * Layout the buttons in the dialog
     *
     * @param dialog The dialog
     * @param page   The page
     */
    private void layoutButtons(final AppCompatDialog dialog, String page) {

        // The first dialog entry for this page with a positive height wins. That height is also
        // used below to size llInformation.
        int overriddenHeight = 0;

        for (int i = 0; i < settings.getDialogs().size(); i++) {
            if (settings.getDialogs().get(i).getContextLabel().equals(page)) {
                if (settings.getDialogs().get(i).getHeight() > 0) {
                    overriddenHeight = settings.getDialogs().get(i).getHeight();
                    break;
                }
            }
        }

        if (overriddenHeight > 0) {
            LinearLayout llDialog = dialog.findViewById(R.id.llDialog);
            if (llDialog != null) {
                ViewGroup.LayoutParams params = llDialog.getLayoutParams();
                params.height = overriddenHeight;
                llDialog.setLayoutParams(params);
            }
        }

        LinearLayout grid = dialog.findViewById(R.id.llDialogButtons);

        // The typefaces are loaded once per layout pass and shared by every button built below.
        Typeface faRegular = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface faSolid = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface fastic = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontastic.ttf");

        // Target height a column must reach. A button is stacked under an existing column only
        // when it brings that column to exactly this height.
        int maxButtonsTopPadding = defaultPaymentType;

        int buttonsTopPadding = settings.getLayout().getDialogBorder();

        String dialogBackground = settings.getLayout().getDialogColor();
        // An unset background falls back to white. A set value must be parseable by
        // Color.parseColor, because no exception is caught here.
        if (dialogBackground == null || dialogBackground.isEmpty()) dialogBackground = "#FFFFFF";

        dialog.getWindow().setBackgroundDrawable(ViewUtils.createColorLayer(Color.parseColor(dialogBackground), buttonsTopPadding));

        int maxWidth = 0;

        // Sums the widths of the page's styled buttons. A button whose style id matches no style
        // adds nothing, and neither does an unstyled one.
        for (int i = 0; i < settings.getButtons().size(); i++) {
            if (settings.getButtons().get(i).getWindow().equals(page)) {
                int styleId = settings.getButtons().get(i).getStyleId();
                for (int s = 0; s < settings.getLayout().getButtons().size(); s++) {
                    if (styleId == settings.getLayout().getButtons().get(s).getId()) {
                        maxWidth += (settings.getLayout().getButtons().get(s).getWidth());
                        break;
                    }
                }
            }
        }

        // A button without a style keeps the default column height
        boolean hasUnstyledButton = false;

        for (int i = 0; i < settings.getButtons().size(); i++) {
            if (settings.getButtons().get(i).getWindow().equals(page) && settings.getButtons().get(i).getStyleId() == 0) {
                hasUnstyledButton = true;
                break;
            }
        }

        // With only styled buttons on the page, the target height becomes the height of the last
        // matching button in list order, because the outer loop never breaks.
        if (!hasUnstyledButton) {
            for (int i = 0; i < settings.getButtons().size(); i++) {
                if (settings.getButtons().get(i).getWindow().equals(page) && settings.getButtons().get(i).getStyleId() != 0) {
                    int styleId = settings.getButtons().get(i).getStyleId();
                    for (int s = 0; s < settings.getLayout().getButtons().size(); s++) {
                        if (styleId == settings.getLayout().getButtons().get(s).getId()) {
                            maxButtonsTopPadding = settings.getLayout().getButtons().get(s).getHeight();
                            break;
                        }
                    }
                }
            }
        }

        int maxHeight = defaultPaymentId * 2;

        DisplayMetrics metrics = new DisplayMetrics();

        Display display = getActivity().getWindowManager().getDefaultDisplay();

        display.getRealMetrics(metrics);

        // Keeps the original summed width even if maxWidth is replaced below. The row count is
        // derived from this value.
        float dialogWidthCorrection = maxWidth;
        float realWidth = metrics.widthPixels;
        // Compared in real pixels, system bars included. For example, a sum of 1500 on a 1280 px
        // display sets maxWidth to twice defaultPaymentId.
        if (dialogWidthCorrection > realWidth) {
            maxWidth = maxHeight;
        }

        boolean maxDialogButtonWidthDeclared = false;
        int maxDialogButtonWidth = 0;

        // A positive width from the first matching dialog entry caps each row. Only when none is
        // declared is maxWidth used.
        for (int i = 0; i < settings.getDialogs().size(); i++) {
            if (settings.getDialogs().get(i).getContextLabel().equals(page)) {
                if (settings.getDialogs().get(i).getWidth() > 0) {
                    maxDialogButtonWidth = settings.getDialogs().get(i).getWidth();
                    maxDialogButtonWidthDeclared = true;
                    break;
                }
            }
        }

        if (!maxDialogButtonWidthDeclared) {
            maxDialogButtonWidth = maxWidth;
        }

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        lp.copyFrom(dialog.getWindow().getAttributes());

        // The padding counts on both sides. For example, padding 16 with a 600 px row width gives
        // a 632 px window.
        lp.width = (buttonsTopPadding * 2)
                + maxDialogButtonWidth;

        dialog.getWindow().setAttributes(lp);

        // Number of rows to build. For example, a 900 px sum with a 400 px row limit gives
        // ceil(2.25) = 3 rows.
        int columns = (int) Math.ceil(dialogWidthCorrection / maxDialogButtonWidth);
        // A page with no styled buttons gives 0. Forcing 1 still builds and adds one row.
        if (columns == 0) columns = 1;

        // Maps a column index to the total height stacked in that column across all rows.
        Map<Integer, Integer> columnsList = new HashMap<>();
        // Indices into settings.getButtons() that are already placed, so each button appears at
        // most once across all rows.
        List<Integer> rendered = new ArrayList<>();

        // Each pass builds one horizontal row. Buttons still unplaced after the last pass are not
        // added to the dialog.
        for (int i = 0; i < columns; i++) {
            LinearLayout lLayout = new LinearLayout(getActivity());
            lLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            lLayout.setOrientation(LinearLayout.HORIZONTAL);

            // i2 resets per row, so the k-th column of every row adds to the same columnsList
            // entry.
            int i2 = 0;
            int w = 0;

            for (int s = 0; s < settings.getButtons().size(); s++) {

                // A button that ended a previous row by overflowing was left out of rendered, so
                // it is retried here at the start of this row.
                if (rendered.contains(s))
                    continue;

                final ButtonConfig rowData = settings.getButtons().get(s);

                if (rowData.getWindow().equals(page)) {

                    Button tv;

                    boolean pivoted = false;

                    int buttonWidth = 0;
                    int buttonHeight = 0;
                    // Defaults apply when the style id matches no style. In that case width and
                    // height stay 0.
                    int buttonTextAppearance = 16;
                    int buttonCornerRadius = 0;
                    int buttonBorderSize = 0;
                    String buttonBorderColor = "#FFFFFF";
                    String buttonTextColor = "#FFFFFF";
                    String buttonIconSize = "";
                    String buttonTextSize = "";
                    int buttonIconTextAppearance = 16;

                    int styleId = rowData.getStyleId();

                    Iterator<ButtonStyle> styles = settings.getLayout().getButtons().iterator();
                    while (styles.hasNext()) {
                        ButtonStyle style = styles.next();
                        if (styleId == style.getId()) {
                            // A text or icon size of 0 in the style means unset, so 16 sp is used.
                            if (style.getTextSize() != 0)
                                buttonTextAppearance = style.getTextSize();
                            else
                                buttonTextAppearance = 16;
                            buttonCornerRadius = style.getCornerRadius();
                            buttonWidth = style.getWidth();
                            buttonHeight = style.getHeight();
                            buttonBorderSize = style.getBorderSize();
                            if (style.getBorderColor() != null && !style.getBorderColor().isEmpty())
                                buttonBorderColor = style.getBorderColor();
                            if (style.getTextColor() != null && !style.getTextColor().isEmpty())
                                buttonTextColor = style.getTextColor();
                            if (style.getIconSize() != 0)
                                buttonIconTextAppearance = style.getIconSize();
                            else
                                buttonIconTextAppearance = 16;

                            // These strings are expected as "left,top" in pixels. Any other part
                            // count is ignored, and non-integer parts throw NumberFormatException,
                            // which nothing here catches.
                            buttonIconSize = style.getIconPadding();
                            buttonTextSize = style.getTextPadding();
                            break;
                        }
                    }

                    if (rowData.getImage() == null) {

                        TextView tvIcon = new TextView(getActivity());
                        TextView tvText = new TextView(getActivity());
                        tv = new Button(getActivity());
                        // Removing the Button's default elevation and press animation keeps it
                        // flat. setTransformationMethod(null) below drops the default all-caps
                        // text.
                        tv.setElevation(0);
                        tv.setStateListAnimator(null);
                        tv.setTransformationMethod(null);
                        tv.setPadding(0, 0, 0,  1);

                        // With an icon, the Button only paints the background. The glyph and label
                        // are separate views stacked over it in a FrameLayout.
                        if (rowData.getIcon() != null) {
                            // The glyph is looked up in regular, then solid, then fontastic. The
                            // typeface is switched at each step so it matches the map the glyph
                            // came from. The last lookup is used even if it is empty.
                            String glyphString = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", rowData.getIcon());
                            IconFonts.applyTypeface(tvIcon, faRegular);
                            if (glyphString == null || glyphString.isEmpty()) {
                                glyphString = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", rowData.getIcon());
                                IconFonts.applyTypeface(tvIcon, faSolid);
                                if (glyphString == null || glyphString.isEmpty()) {
                                    glyphString = IconFonts.getIconGlyph("fonts/fontastic.xml", rowData.getIcon());
                                    IconFonts.applyTypeface(tvIcon, fastic);
                                }
                            }

                            tvIcon.setText(glyphString);
                            // An elevation above the Button's makes the overlaid glyph and label
                            // draw on top of it inside the frame.
                            tvIcon.setElevation(10);
                            tvIcon.setGravity(Gravity.CENTER);
                            tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonIconTextAppearance);
                            if (buttonIconSize != null && !buttonIconSize.isEmpty()) {
                                String[] parts = buttonIconSize.split(",");
                                if (parts.length == 2)
                                    tvIcon.setPadding(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), 0, 0);
                            }

                            // Colour fallback order: the row's own text colour, then the style's
                            // text colour, then white. A null colour string also lands in the
                            // catch.
                            try {
                                tvIcon.setTextColor(Color.parseColor(rowData.getTextColor()));
                            } catch (Exception e) {
                                try {
                                    tvIcon.setTextColor(Color.parseColor(buttonTextColor));
                                } catch (Exception e2) {
                                    tvIcon.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }

                            if (rowData.getText() != null) {
                                tvText.setText(rowData.getText());
                                tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextAppearance);
                                tvText.setElevation(10);
                                tvText.setGravity(Gravity.CENTER);
                                if (buttonTextSize != null && !buttonTextSize.isEmpty()) {
                                    String[] parts = buttonTextSize.split(",");

                                    if (parts.length == 2)
                                        tvText.setPadding(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), 0, 0);
                                }

                                try {
                                    tvText.setTextColor(Color.parseColor(rowData.getTextColor()));
                                } catch (Exception e) {
                                    try {
                                        tvText.setTextColor(Color.parseColor(buttonTextColor));
                                    } catch (Exception e2) {
                                        tvText.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }

                        } else if (rowData.getText() != null) {
                            tv.setText(rowData.getText());
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextAppearance);

                            try {
                                tv.setTextColor(Color.parseColor(rowData.getTextColor()));
                            } catch (Exception e) {
                                try {
                                    tv.setTextColor(Color.parseColor(buttonTextColor));
                                } catch (Exception e2) {
                                    tv.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }

                        // A corner radius or border replaces the plain colour. Any unparsable
                        // colour, including the border colour, turns the whole background white.
                        try {
                            tv.setBackgroundColor(Color.parseColor(rowData.getBackgroundColor()));
                            if (buttonCornerRadius > 0 || buttonBorderSize > 0)
                                tv.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(rowData.getBackgroundColor()), Color.parseColor(buttonBorderColor), buttonCornerRadius, buttonBorderSize));
                        } catch (Exception e) {
                            tv.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }

                        tv.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1));

                        bindButton(page, rowData.getCommands(), tv, dialog);

                        //update vertical
                        for (int p = 0; p < grid.getChildCount(); p++) {
                            try {
                                // Only rows already added to grid are scanned, because the current
                                // row is attached after its loop ends. A child that is not a
                                // LinearLayout, or a column with no recorded height, throws. The
                                // catch then ends the scan, and the button goes to the horizontal
                                // placement unless it was already stacked.
                                LinearLayout row = (LinearLayout) grid.getChildAt(p);

                                for (int r = 0; r < row.getChildCount(); r++) {
                                    LinearLayout column = (LinearLayout) row.getChildAt(r);

                                    if (column == null)
                                        continue;

                                    int vertical = 0;

                                    for (int q = 0; q < columnsList.size(); q++) {
                                        vertical = columnsList.get(r);
                                    }

                                    // For example, with a target of 120, a column at 60 takes a
                                    // 60-high button but not a 50- or 70-high one.
                                    if (vertical < maxButtonsTopPadding && vertical + buttonHeight == maxButtonsTopPadding) {

                                        if (rowData.getIcon() != null) {
                                            FrameLayout fl = new FrameLayout(getActivity());
                                            fl.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1));
                                            fl.addView(tv);
                                            fl.addView(tvIcon);
                                            fl.addView(tvText);

                                            column.addView(fl);
                                        } else {
                                            column.addView(tv);
                                        }
                                        rendered.add(s);
                                        pivoted = true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        // Update horizontal
                        if (w + buttonWidth > maxDialogButtonWidth)
                            break;

                        if (!pivoted) {
                            LinearLayout column = new LinearLayout(getActivity());
                            column.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                            column.setOrientation(LinearLayout.VERTICAL);

                            rendered.add(s);

                            if (rowData.getIcon() != null) {
                                FrameLayout fl = new FrameLayout(getActivity());
                                fl.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1));
                                fl.addView(tv);
                                fl.addView(tvIcon);
                                fl.addView(tvText);

                                column.addView(fl);
                            } else {
                                column.addView(tv);
                            }

                            lLayout.addView(column);

                            if (columnsList.get(i2) != null) {
                                columnsList.put(i2, columnsList.get(i2) + buttonHeight);
                            } else {
                                columnsList.put(i2, buttonHeight);
                            }
                            i2++;

                            w += buttonWidth;
                        }
                    } else {
                        // tvIcon here holds the text label drawn over the image. It is framed, and
                        // so shown, only when the row also has an icon.
                        TextView tvIcon = new TextView(getActivity());

                        ImageButton ibtn = new ImageButton(getActivity());
                        // Images are read from <external files dir>/custom/<image>.png. If the
                        // file is missing, the button keeps no image but is still placed and
                        // bound.
                        File icon = new File(getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", rowData.getImage()));
                        if (icon.exists()) {
                            Bitmap b = BitmapFactory.decodeFile(icon.getAbsolutePath());
                            Drawable drawable = new BitmapDrawable(getResources(), b);
                            ibtn.setImageDrawable(drawable);
                        }
                        ibtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        ibtn.setAdjustViewBounds(true);

                        if (rowData.getText() != null) {
                            tvIcon.setText(rowData.getText());
                            tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTextAppearance);
                            tvIcon.setElevation(10);
                            tvIcon.setGravity(Gravity.CENTER);
                            if (buttonTextSize != null && !buttonTextSize.isEmpty()) {
                                String[] parts = buttonTextSize.split(",");

                                if (parts.length == 2)
                                    tvIcon.setPadding(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), 0, 0);
                            }

                            try {
                                tvIcon.setTextColor(Color.parseColor(rowData.getTextColor()));
                            } catch (Exception e) {
                                try {
                                    tvIcon.setTextColor(Color.parseColor(buttonTextColor));
                                } catch (Exception e2) {
                                    tvIcon.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }

                        try {
                            ibtn.setBackgroundColor(Color.parseColor(rowData.getBackgroundColor()));
                            if (buttonCornerRadius > 0 || buttonBorderSize > 0)
                                ibtn.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(rowData.getBackgroundColor()), Color.parseColor(buttonBorderColor), buttonCornerRadius, buttonBorderSize));
                        } catch (Exception e) {
                            ibtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }

                        ibtn.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1));

                        bindImageButton(page, rowData.getCommands(), ibtn, dialog);

                        //update vertical
                        for (int p = 0; p < grid.getChildCount(); p++) {
                            try {
                                LinearLayout row = (LinearLayout) grid.getChildAt(p);

                                for (int r = 0; r < row.getChildCount(); r++) {
                                    LinearLayout column = (LinearLayout) row.getChildAt(r);

                                    if (column == null)
                                        continue;

                                    int vertical = 0;

                                    for (int q = 0; q < columnsList.size(); q++) {
                                        vertical = columnsList.get(r);
                                    }

                                    if (vertical < maxButtonsTopPadding && vertical + buttonHeight == maxButtonsTopPadding) {

                                        if (rowData.getIcon() != null) {
                                            FrameLayout fl = new FrameLayout(getActivity());
                                            fl.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1));
                                            fl.addView(ibtn);
                                            fl.addView(tvIcon);

                                            column.addView(fl);
                                        } else {
                                            column.addView(ibtn);
                                        }
                                        rendered.add(s);
                                        pivoted = true;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        // Update horizontal
                        if (w + buttonWidth > maxDialogButtonWidth)
                            break;

                        if (!pivoted) {
                            LinearLayout column = new LinearLayout(getActivity());
                            column.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                            column.setOrientation(LinearLayout.VERTICAL);

                            rendered.add(s);

                            if (rowData.getIcon() != null) {
                                FrameLayout fl = new FrameLayout(getActivity());
                                fl.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1));
                                fl.addView(ibtn);
                                fl.addView(tvIcon);

                                column.addView(fl);
                            } else {
                                column.addView(ibtn);
                            }

                            lLayout.addView(column);

                            if (columnsList.get(i2) != null) {
                                columnsList.put(i2, columnsList.get(i2) + buttonHeight);
                            } else {
                                columnsList.put(i2, buttonHeight);
                            }
                            i2++;

                            w += buttonWidth;
                        }
                    }
                }
            }

            grid.addView(lLayout);
        }

        if (overriddenHeight > 0) {
            LinearLayout llInformation = dialog.findViewById(R.id.llInformation);
            if (llInformation != null) {
                ViewGroup.LayoutParams params = llInformation.getLayoutParams();
                // The information area gets whatever the overridden dialog height leaves after the
                // target column height. For example, 700 - 120 gives 580.
                params.height = overriddenHeight - maxButtonsTopPadding;
                llInformation.setLayoutParams(params);
            }
        }
    }

/**
 * Opens the edit dialog when none is showing. Otherwise it validates and saves the item at
 * selectedItemIndex, and throws when validation fails.
 */
private void editItem(final AppCompatDialog d) throws Exception{
    if(d == null || !d.isShowing()){
        editItemDialog();
    } else {
        String quantity = quantityInput.getText().toString();
        String unitPrice = priceInput.getText().toString();
        String totalPrice = statusText.getText().toString();
        String balance = balanceEditText.getText().toString();

        // Both fields are checked before either error is acted on, so every empty field shows its
        // error at once. When both are empty, focus goes to the unit price field because it is
        // checked last.
        View focusView = null;
        boolean cancel = false;

        // Check for a valid quantity field.
        if (TextUtils.isEmpty(quantity)) {
            quantityInput.setError(getString(R.string.error_field_required));
            focusView = quantityInput;
            cancel = true;
        }

        // Check for a valid unit price field.
        if (TextUtils.isEmpty(unitPrice)) {
            priceInput.setError(getString(R.string.error_field_required));
            focusView = priceInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error;
            focusView.requestFocus();
            // Throwing here skips the save and the dismiss below, so the dialog stays open with
            // the field errors showing.
            throw new Exception();
        }

        // A comma is turned into a dot so that both "2,5" and "2.5" parse as 2.5. Text that is
        // still not numeric makes Double.parseDouble throw NumberFormatException, which also skips
        // the save and the dismiss.
        PosSession.getInstance(getActivity()).getSale()
                .getItems().get(selectedItemIndex).setQuantity(Double.parseDouble(quantity.replace(",", ".")));
        PosSession.getInstance(getActivity()).getSale()
                .getItems().get(selectedItemIndex).setUnitPrice(Double.parseDouble(unitPrice.replace(",", ".")));
        // The total is taken from the status label, not from a text field, so it is whatever that
        // label shows at this moment.
        PosSession.getInstance(getActivity()).getSale()
                .getItems().get(selectedItemIndex).setTotalPrice(Double.parseDouble(totalPrice.replace(",", ".")));
        // The balance field is stored as the item's discount.
        PosSession.getInstance(getActivity()).getSale()
                .getItems().get(selectedItemIndex).setDiscount(Double.parseDouble(balance.replace(",", ".")));

        //Save the edited sale and refresh the order display
        PaymentProcessor.getInstance(getActivity()).saveCurrentSale();
        // The sale is saved before the display is refreshed, so the refresh reads the stored
        // values. The dialog is only dismissed after both steps succeed.
        newOrderDisplay();

        d.dismiss();
    }
}

    /**
     * Build the buttons on MainWindow screen to be used
     *
     * @param rootView
     *            the current screen view used
     */
    private void buildButtons(View rootView) {

        // Rows are appended to this container. The stacking search further down only looks at rows
        // already attached here, never at the row still being built.
        final LinearLayout llButtons = (LinearLayout) rootView
                .findViewById(R.id.llMainWindowButtons);
        LinearLayout rowsLayout;
        LinearLayout columnsLayout;
        Button button;
        ImageButton iButton;
        TextView tButton;
        TextView tIconButton;
        TextView tImageButton;
        Typeface fontRegular;
        Typeface fontSolid;
        Typeface fontBrands;
        ButtonStyle style;
        String padding = "";
        String textPadding = "";
        int textSize = 0;
        int radius = 0;
        int width = 0;
        int height = 0;
        int stroke = 0;
        String borderColor = "";
        String textColor = "";
        int iconSize = 0;
        int rows = 1;
        int count = 0;

        // Holds the indices of buttons that are already placed. Each row pass walks the full
        // button list again and skips these, so a button that did not fit on one row is retried on
        // the next.
        List<Integer> exceptions = new ArrayList<>();
        // Keyed by column position within a row, starting at 0. Despite the name, each entry holds
        // the summed heights of the buttons stacked in that column position.
        Map<Integer, Integer>  widthRows = new HashMap<>();
        // Keyed by row pass index. Each entry holds the tallest button height placed in that row.
        Map<Integer, Integer>  higthRows = new HashMap<>();

        fontRegular = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
        fontSolid = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
        fontBrands = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontastic.ttf");


        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Real metrics include the system bars, so both the width used for row breaking and the
        // height used for the list below cover the whole display.
        display.getRealMetrics(displayMetrics);
        int width_pixel = displayMetrics.widthPixels;
        int width_dp = ViewUtils.dpOffset(getActivity(), width_pixel);

        // Sums the style width of each MainWindow button, using the first style whose id matches.
        // Buttons with no matching style add 0.
        int buttonsWidth = 0;
        for (int i = 0; i < SaleFragment.settings.getButtons().size(); i++) {
            if (SaleFragment.settings.getButtons().get(i).getWindow().equals("MainWindow")) {
                int styleId = SaleFragment.settings.getButtons().get(i).getStyleId();
                for (int a = 0; a < SaleFragment.settings.getLayout().getButtons().size(); a++) {
                    if (styleId == SaleFragment.settings.getLayout().getButtons()
                            .get(a).getId()) {
                        buttonsWidth += SaleFragment.settings.getLayout()
                                .getButtons().get(a).getWidth();
                        break;
                    }
                }
            }
        }

        // Number of rows needed to fit all button widths across the screen. For example, a total
        // of 1000 on a 400-wide screen gives ceil(2.5) = 3 rows.
        rows = (int)Math.ceil(((float)buttonsWidth) /  (float)width_dp);
        // With no MainWindow buttons the total is 0, and the loop still runs one row pass.
        if(rows == 0) rows = 1;

        for (int i = 0; i < rows; i++) {
            // Create a new row to add to the table.
            rowsLayout = new LinearLayout(getActivity());
            rowsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            rowsLayout.setOrientation(LinearLayout.HORIZONTAL);
            int width_row = 0;
            int sequence = 0;
            boolean rowHasColumns = false;

            for (int j = 0; j < SaleFragment.settings.getButtons().size(); j++) {
                if(!exceptions.contains(j)) {
                    boolean matchSpace = false;

                    final ButtonConfig c = SaleFragment.settings.getButtons().get(j);

                    if (c.getWindow().equals("MainWindow")) {
                        //Entries with a key and commands but without text, icon or image are not buttons
                        if (c.getShortcut() != null && c.getCommands() != null && c.getText() == null && c.getIcon() == null && c.getImage() == null) {
                            continue;
                        }

                        // Create a new button to add to the row.
                        int styleId = SaleFragment.settings.getButtons().get(j)
                                .getStyleId();
                        // The style fields are declared outside the loop and reused for every
                        // button. Without this flag and the reset below, a button with no style
                        // would inherit the previous button's style.
                        boolean styleFound = false;
                        for (int a = 0; a < SaleFragment.settings
                                .getLayout().getButtons().size(); a++) {
                            style = SaleFragment.settings.getLayout()
                                    .getButtons().get(a);
                            if (styleId == style.getId()) {
                                // A size of 0 means the style leaves it unset, so 16 sp is used
                                // instead.
                                if (style.getTextSize() != 0) {
                                    textSize = style.getTextSize();
                                } else {
                                    textSize = 16;
                                }
                                radius = style.getCornerRadius();
                                width = style.getWidth();
                                height = style.getHeight();
                                stroke = style.getBorderSize();

                                if (style.getBorderColor() != null && !style.getBorderColor().isEmpty()){
                                    borderColor = style.getBorderColor();
                                } else {
                                    borderColor = "#FFFFFF";
                                }

                                if (style.getTextColor() != null && !style.getTextColor().isEmpty()) {
                                    textColor = style.getTextColor();
                                } else {
                                    textColor = "#FFFFFF";
                                }

                                if (style.getIconSize() != 0) {
                                    iconSize = style.getIconSize();
                                } else {
                                    iconSize = 16;
                                }

                                padding = style.getIconPadding();
                                textPadding = style.getTextPadding();
                                styleFound = true;
                                break;
                            }
                        }

                        //No style for this button, use the defaults
                        if (!styleFound) {
                            // The defaults must match the fallbacks used in the style branch
                            // above, so that styled and unstyled buttons look the same when a
                            // style field is empty.
                            textSize = 16;
                            iconSize = 16;
                            padding = "";
                            textPadding = "";
                            radius = 0;
                            width = 0;
                            height = 0;
                            stroke = 0;
                            borderColor = "#FFFFFF";
                            textColor = "#FFFFFF";
                        }

                        if(c.getImage() == null){
                            tIconButton = new TextView(getActivity());
                            tButton = new TextView(getActivity());
                            button = new Button(getActivity());
                            button.setElevation(0);

                            //Remove the state list animation so the button keeps no elevation
                            button.setStateListAnimator(null);

                            //Remove initial padding for all Android devices
                            button.setPadding(0, 0, 0, 1);

                            //Remove the caps transformation from the button text
                            button.setTransformationMethod(null);

                            //Add an icon in the button if available
                            if(c.getIcon() != null) {
                                // The icon name is tried in the regular font, then solid, then
                                // fontastic. The typeface is switched together with each lookup,
                                // so the view ends up with the font whose glyph was found. If none
                                // matches, it ends up with fontastic.
                                String glyph = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", c.getIcon());
                                IconFonts.applyTypeface(tIconButton, fontRegular);
                                if(glyph == null || glyph.isEmpty()){
                                    glyph = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", c.getIcon());
                                    IconFonts.applyTypeface(tIconButton, fontSolid);
                                    if(glyph == null || glyph.isEmpty()) {
                                        glyph = IconFonts.getIconGlyph("fonts/fontastic.xml", c.getIcon());
                                        IconFonts.applyTypeface(tIconButton, fontBrands);
                                    }
                                }

                                tIconButton.setText(glyph);
                                tIconButton.setElevation(10);
                                tIconButton.setGravity(Gravity.CENTER);
                                tIconButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSize);

                                // Padding is written as "left,top", for example "4, 2". Any other
                                // number of parts is ignored. A non-numeric part makes
                                // Integer.parseInt throw.
                                if(padding != null && !padding.isEmpty() && padding.split(",").length == 2){
                                    tIconButton .setPadding(Integer.parseInt(padding.split(",")[0].trim()),
                                            Integer.parseInt(padding.split(",")[1].trim()),0,0);
                                }

                                // The colour is picked in this order: the button's own text
                                // colour, then the style's colour, then white. Any parse failure
                                // at one step falls through to the next.
                                try {
                                    tIconButton.setTextColor(Color.parseColor(c.getTextColor()));
                                } catch (Exception ce) {
                                    try{
                                        tIconButton.setTextColor(Color.parseColor(textColor));
                                    } catch (Exception txe){
                                        tIconButton.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }

                                if(c.getText()!= null) {
                                    tButton.setText(c.getText());
                                    tButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                    tButton.setElevation(10);
                                    tButton.setGravity(Gravity.CENTER);

                                    if(textPadding != null && !textPadding.isEmpty() && textPadding.split(",").length == 2){
                                        tButton.setPadding(Integer.parseInt(textPadding.split(",")[0].trim()),
                                                Integer.parseInt(textPadding.split(",")[1].trim()),0,0);
                                    }

                                    try {
                                        tButton.setTextColor(Color.parseColor(c.getTextColor()));
                                    } catch (Exception ce) {
                                        try{
                                            tButton.setTextColor(Color.parseColor(textColor));
                                        } catch (Exception txe){
                                            tButton.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                }
                            } else {
                                if(c.getText() != null) {
                                    button.setText(c.getText());
                                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                                    try {
                                        button.setTextColor(Color.parseColor(c.getTextColor()));
                                    } catch (Exception ce) {
                                        try {
                                            button.setTextColor(Color.parseColor(textColor));
                                        } catch (Exception txe) {
                                            button.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                } else {
                                    // A button with neither icon nor text becomes the checkout
                                    // button, but only when the sale has visible items. The count
                                    // guard keeps it to the first such button for each build.
                                    if(PosSession.getInstance(getActivity()).getVisibleItems(-1).size() > 0 && count == 0) {
                                        button.setText("");
                                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                        button.setTextColor(Color.parseColor("#000000"));

                                        checkoutButton = button;

                                        //Only the first empty button becomes the checkout button
                                        count = 1;
                                    }
                                }
                            }

                            // A plain colour is set first. When the style has a radius or a
                            // stroke, it is replaced by a rounded layer. If either colour fails to
                            // parse, the button falls back to a white background.
                            try {
                                button.setBackgroundColor(Color.parseColor(c.getBackgroundColor()));

                                if (radius > 0 || stroke > 0) {
                                    button.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(c.getBackgroundColor()),
                                            Color.parseColor(borderColor), radius, stroke));
                                }
                            } catch (Exception ce) {
                                button.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }

                            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(width, height, 1.0f);
                            // Text longer than 18 characters gets a negative top margin of 8,
                            // which pulls the text up within the row.
                            if (c.getText() != null && c.getText().length() > 18) {
                                mlp.setMargins(0, -8, 0, 0);
                            }
                            button.setLayoutParams(mlp);

                            // Define action on button click.
                            bindButton(c.getWindow(), c.getCommands(), button, null);

                            //Try to stack the button under an existing column that still has free space

                            try{
                                // Looks for a column in an already attached row where this button
                                // can be stacked under the existing ones. A lookup that finds no
                                // recorded height throws on unboxing and ends up in the catch
                                // below.
                                for(int row = 0; row < llButtons.getChildCount(); row++){
                                    LinearLayout table = (LinearLayout) llButtons.getChildAt(row);
                                    int thrh = higthRows.get(row);

                                    for (int h = 0; h < table.getChildCount(); h++) {
                                        LinearLayout column = (LinearLayout) table.getChildAt(h);
                                        if (column != null) {
                                            int widthColumn = widthRows.get(h);
                                            //Check if the larger height is already defined
                                            int largeHeight = 0;
                                            // A button is stacked only when it is shorter than
                                            // that row's tallest button, and when the column's
                                            // height plus the button's height stays within the
                                            // tallest column height. For example, with column
                                            // heights {0:100, 1:50}, a 40-high button fits under
                                            // column 1 (50 + 40 <= 100) but not under column 0.
                                            for (int l = 0; l < widthRows.size(); l++) {
                                                if(widthRows.get(l) > largeHeight){
                                                   largeHeight = widthRows.get(l);
                                                }
                                            }
                                            //If is setup the button in the previous structure
                                           if (height < thrh && (height+widthColumn) <= largeHeight) {
                                              // The loop does not stop after the first match, so a
                                              // button can be moved again into a later matching
                                              // column. It is also added to exceptions once for
                                              // each match.
                                              if(c.getIcon() != null) {
                                                  FrameLayout frame = new FrameLayout(getActivity());
                                                  frame.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));

                                                  // A view may have only one parent, and addView
                                                  // throws IllegalStateException if it already has
                                                  // one. It is detached first because the same view
                                                  // may already sit in an earlier match.
                                                  if(button.getParent() != null){
                                                      ((ViewGroup) button.getParent()).removeView(button);
                                                  }
                                                  frame.addView(button);

                                                  if(tIconButton.getParent() != null){
                                                      ((ViewGroup) tIconButton.getParent()).removeView(tIconButton);
                                                  }
                                                  frame.addView(tIconButton);
                                                  if(tButton.getParent() != null){
                                                      ((ViewGroup) tButton.getParent()).removeView(tButton);
                                                  }
                                                  frame.addView(tButton);
                                                  column.addView(frame);
                                              } else {
                                                  if(button.getParent() != null){
                                                      ((ViewGroup) button.getParent()).removeView(button);
                                                  }
                                                  column.addView(button);
                                              }
                                              exceptions.add(j);
                                              matchSpace = true;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Only new columns count toward the row width. Reaching the screen
                            // width ends this row pass, and any button that has not been placed is
                            // retried in the next row.
                            int widthPossible = width_row + width;
                            if(widthPossible > width_dp){
                                break;
                            }

                            //If doesn't setup in previous structure add another section
                            if(!matchSpace) {
                                // When no existing column can take the button, it starts a new
                                // vertical column in the current row.
                                columnsLayout = new LinearLayout(getActivity());
                                columnsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                                columnsLayout.setOrientation(LinearLayout.VERTICAL);
                                exceptions.add(j);

                                // An icon button is layered in a FrameLayout: the background
                                // button, then the icon, then the label on top. This works because
                                // the TextViews are raised with elevation 10.
                                if(c.getIcon() != null) {
                                    FrameLayout frame = new FrameLayout(getActivity());
                                    frame.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));

                                    if(button.getParent() != null){
                                        ((ViewGroup) button.getParent()).removeView(button);
                                    }
                                    frame.addView(button);
                                    if(tIconButton.getParent() != null){
                                        ((ViewGroup) tIconButton.getParent()).removeView(tIconButton);
                                    }
                                    frame.addView(tIconButton);
                                    if(tButton.getParent() != null){
                                        ((ViewGroup) tButton.getParent()).removeView(tButton);
                                    }
                                    frame.addView(tButton);
                                    columnsLayout.addView(frame);
                                } else {
                                    if(button.getParent() != null){
                                        ((ViewGroup) button.getParent()).removeView(button);
                                    }
                                    columnsLayout.addView(button);
                                }

                                // Add the column to the row.
                                rowsLayout.addView(columnsLayout);
                                // The sequence restarts at 0 on every row, so column k of every
                                // row adds to the same widthRows entry.
                                if(widthRows.get(sequence) != null){
                                    int currentWidth = widthRows.get(sequence);
                                    widthRows.put(sequence, currentWidth + height);
                                } else {
                                    widthRows.put(sequence, height);
                                }

                                // Only the tallest height per row is kept. This value becomes the
                                // limit for stacking into that row later and counts toward
                                // currentMode.
                                if(higthRows.get(i) != null){
                                    int currentHeight = higthRows.get(i);
                                    if(height > currentHeight){
                                        higthRows.put(i, height);
                                    }
                                } else {
                                    higthRows.put(i, height);
                                }

                                sequence += 1;
                                width_row += width;
                                rowHasColumns = true;
                            }
                        } else {
                            tImageButton = new TextView(getActivity());
                            iButton = new ImageButton(getActivity());

                            // Images are read from "custom/<name>.png" in the app's external files
                            // directory. When the file is missing, the button is shown with no
                            // image, only its background and text.
                            String path = getActivity().getApplicationContext().getExternalFilesDir(null) +
                                    String.format("/custom/%s.png", c.getImage());
                            File file = new File(path);
                            if(file.exists()) {
                                Bitmap bImage = BitmapFactory.decodeFile(file.getAbsolutePath());
                                BitmapDrawable ob = new BitmapDrawable(this.getResources(), bImage);
                                iButton.setImageDrawable(ob);
                            }

                            //Scale the image to fit the button
                            iButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            iButton.setAdjustViewBounds(true);

                            if(c.getText() != null) {
                                tImageButton.setText(c.getText());
                                tImageButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                tImageButton.setElevation(10);
                                tImageButton.setGravity(Gravity.CENTER);

                                if(textPadding != null && !textPadding.isEmpty() && textPadding.split(",").length == 2){
                                    tImageButton.setPadding(Integer.parseInt(textPadding.split(",")[0].trim()),
                                            Integer.parseInt(textPadding.split(",")[1].trim()),0,0);
                                }

                                try {
                                    tImageButton.setTextColor(Color.parseColor(c.getTextColor()));
                                } catch (Exception ce) {
                                    try{
                                        tImageButton.setTextColor(Color.parseColor(textColor));
                                    } catch (Exception txe){
                                        tImageButton.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }

                            try {
                                iButton.setBackgroundColor(Color.parseColor(c.getBackgroundColor()));

                                if (radius > 0 || stroke > 0) {
                                    iButton.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(c.getBackgroundColor()),
                                            Color.parseColor(borderColor), radius, stroke));
                                }
                            } catch (Exception ce) {
                                iButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }

                            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(width, height, 1.0f);
                            if (c.getText() != null && c.getText().length() > 18) {
                                mlp.setMargins(0, -8, 0, 0);
                            }
                            iButton.setLayoutParams(mlp);

                            // Define action on image button click.
                            bindImageButton(c.getWindow(), c.getCommands(), iButton, null);

                            // This is the same stacking rule as for plain buttons, applied to the
                            // image button and its label.
                            try{
                                for(int row = 0; row < llButtons.getChildCount(); row++){
                                    LinearLayout table = (LinearLayout) llButtons.getChildAt(row);
                                    int thrh = higthRows.get(row);

                                    for (int h = 0; h < table.getChildCount(); h++) {
                                        LinearLayout column = (LinearLayout) table.getChildAt(h);
                                        if (column != null) {
                                            int widthColumn = widthRows.get(h);
                                            //Check if the larger height is already defined
                                            int largeHeight = 0;
                                            for (int l = 0; l < widthRows.size(); l++) {
                                                if(widthRows.get(l) > largeHeight){
                                                    largeHeight = widthRows.get(l);
                                                }
                                            }
                                            //If is setup the button in the previous structure
                                            if (height < thrh && (height+widthColumn) <= largeHeight) {
                                                if(c.getIcon() != null) {
                                                    FrameLayout frame = new FrameLayout(getActivity());
                                                    frame.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));

                                                    if(iButton.getParent() != null){
                                                        ((ViewGroup) iButton.getParent()).removeView(iButton);
                                                    }
                                                    frame.addView(iButton);

                                                    if(tImageButton.getParent() != null){
                                                        ((ViewGroup) tImageButton.getParent()).removeView(tImageButton);
                                                    }
                                                    frame.addView(tImageButton);
                                                    column.addView(frame);

                                                } else {
                                                    if(iButton.getParent() != null){
                                                        ((ViewGroup) iButton.getParent()).removeView(iButton);
                                                    }
                                                    column.addView(iButton);
                                                }
                                                exceptions.add(j);
                                                matchSpace = true;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // The same width limit as for plain buttons ends the row pass here
                            // too.
                            int widthPossible = width_row + width;
                            if(widthPossible > width_dp){
                                break;
                            }

                            //If doesn't setup in previous structure add another section
                            if(!matchSpace) {
                                columnsLayout = new LinearLayout(getActivity());
                                columnsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                                columnsLayout.setOrientation(LinearLayout.VERTICAL);
                                exceptions.add(j);

                                if(c.getIcon() != null) {
                                    FrameLayout frame = new FrameLayout(getActivity());
                                    frame.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));

                                    if(iButton.getParent() != null){
                                        ((ViewGroup) iButton.getParent()).removeView(iButton);
                                    }
                                    frame.addView(iButton);
                                    if(tImageButton.getParent() != null){
                                        ((ViewGroup) tImageButton.getParent()).removeView(tImageButton);
                                    }
                                    frame.addView(tImageButton);
                                    columnsLayout.addView(frame);
                                } else {
                                    if(iButton.getParent() != null){
                                        ((ViewGroup) iButton.getParent()).removeView(iButton);
                                    }
                                    columnsLayout.addView(iButton);
                                }

                                // Add the column to the row.
                                rowsLayout.addView(columnsLayout);
                                if(widthRows.get(sequence) != null){
                                    int currentWidth = widthRows.get(sequence);
                                    widthRows.put(sequence, currentWidth + height);

                                } else {
                                    widthRows.put(sequence, height);
                                }

                                if(higthRows.get(i) != null){
                                    int currentHeight = higthRows.get(i);
                                    if(height > currentHeight){
                                        higthRows.put(i, height);
                                    }
                                } else {
                                    higthRows.put(i, height);
                                }

                                sequence += 1;
                                width_row += width;
                                rowHasColumns = true;
                            }
                        }
                    }
                }
            }

            // A row pass that only stacked buttons into earlier rows, or placed nothing, is not
            // attached. This keeps empty rows out of the container.
            if (rowHasColumns) {
                llButtons.addView(rowsLayout);
            }
        }

        // Total height taken by the button rows, counting only keys 0 to size-1. It is subtracted
        // from the screen height when sizing the list.
        currentMode = 0;
        for(int i = 0; i < higthRows.size(); i++){
            currentMode += higthRows.get(i);
        }

        //Set the listview to use all remaining space
        ViewGroup.LayoutParams params = itemList.getLayoutParams();
        float screenHeight = displayMetrics.heightPixels;

        clientSearchLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 6 extra pixels are added on top of each measured height as spacing around the
        // section.
        int clientSearchHeight = clientSearchLayout.getMeasuredHeight() + 6;

        bottomLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int bottomHeight = bottomLayout.getMeasuredHeight() + 6;

        actionLayout.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int actionsHeight = actionLayout.getMeasuredHeight();

        //Resize the list once the info area has been laid out
        final LinearLayout llInfo = (LinearLayout) rootView.findViewById(R.id.llInfo);
        // The info area has no height until it has been laid out, so the list is sized from a
        // layout callback instead of right away.
        llInfo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Early layout passes may report 0. The listener stays attached until a real
                // height is seen, then removes itself so the list is resized only once.
                if(llInfo.getMeasuredHeight() <= 0) return;
                llInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                //It's necessary to include the top info size too
                int totalSize = llInfo.getMeasuredHeight() + 6;

                // Visibility is read when the callback runs, not when buildButtons runs. A hidden
                // section still takes 8 for its padding.
                if(bottomLayout.getVisibility() == View.VISIBLE){
                    totalSize += bottomHeight;
                } else totalSize += 8; //Add the padding too

                if(clientSearchLayout.getVisibility() == View.VISIBLE){
                    totalSize += clientSearchHeight;
                } else totalSize += 8; //Add the padding too

                // A hidden actions bar adds nothing, unlike the other two sections.
                if(actionLayout.getVisibility() == View.VISIBLE) {
                    totalSize = totalSize + actionsHeight;
                }

                //NewSize define the remain size
                int newSize = (int) screenHeight - totalSize - currentMode;

                //Verify if new height is set
                if(params.height != newSize) {
                    // The list gets the remaining height. For example, a 1920 screen minus 458 of
                    // info, bottom, search and actions, minus 300 of buttons, gives 1162. The
                    // params are only set again when the value changes, which avoids an extra
                    // layout request.
                    params.height = newSize;
                    itemList.setLayoutParams(params);
                }
            }
        });
    }

    private void confirmObservation(AppCompatDialog dialog) {
        String observation = chargeField.getText().toString();

        ((SaleItem) PosSession.getInstance(getActivity())
                .getSale()
                .getItems()
                .get(selectedItemIndex))
                .setObservations(observation);

        dialog.dismiss();
    }

    private void createNfce(int grid) throws Exception {
        // The checks run in a fixed order: allocations, then a non-empty sale, then a customer
        // when paying by card, then the selected order's state. Each failure shows the same
        // message as a toast, dismisses pendingDialog if it is showing, and throws it as an
        // Exception.
        if (PosSession.getInstance(getActivity()).hasAllocations()) {
            if (PosSession.getInstance(getActivity()).getSale().getItems().size() > 0) {
                // A card payment needs a customer. A null or empty customer resets the payment
                // processor before throwing, as the empty-sale branch below also does.
                if (PaymentProcessor.getInstance(getActivity()).hasCardPayment()) {
                    if (PosSession.getInstance(getActivity()).getSale().getClient() == null || PosSession.getInstance(getActivity()).getSale().getClient().isEmpty()) {
                        ViewUtils.showToast(getActivity(), getString(R.string.ClientRequired), Toast.LENGTH_LONG);
                        PaymentProcessor.getInstance(getActivity()).reset();

                        if (pendingDialog != null && pendingDialog.isShowing()) {
                            pendingDialog.dismiss();
                        }

                        throw new Exception(getString(R.string.ClientRequired));
                    }
                }

                OpenComanda activeSale = OrderOperations.getInstance(getActivity()).getSelected();

                if (activeSale != null) {
                    // A CLOSED order goes on to submission like any other. Only FINISHED is
                    // rejected. The delivery driver and address check applies only to orders that
                    // are neither closed nor finished.
                    if (activeSale.getStatus() == PosConstants.ActivationState.CLOSED.getCode() ||
                            activeSale.getStatus() == PosConstants.ActivationState.FINISHED.getCode()) {
                        if (activeSale.getStatus() == PosConstants.ActivationState.FINISHED.getCode()) {
                            ViewUtils.showToast(getActivity(), getString(R.string.ErrorFinishAlreadyFinished), Toast.LENGTH_LONG);

                            if (pendingDialog != null && pendingDialog.isShowing()) {
                                pendingDialog.dismiss();
                            }

                            throw new Exception(getString(R.string.ErrorFinishAlreadyFinished));
                        }
                    } else {
                        if (activeSale.getType() == PosConstants.OrderType.DELIVERY.getCode() ||
                                activeSale.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() ||
                                activeSale.getType() == PosConstants.OrderType.IFOOD.getCode()) {
                            if (!activeSale.isCollect() || !activeSale.isDriveThru()) {
                                // The grid is kept in fontSize and pendingAction is set to 2
                                // before the driver dialog opens, so both stay available after it.
                                // The sale is not submitted in this call.
                                fontSize = grid;
                                pendingAction = 2;

                                showDriverDialog();

                                return;
                            }
                        }
                    }
                }

                if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                    confirmDialog2.dismiss();
                }

                progressOverlay.show();

                if (PaymentProcessor.getInstance(getActivity()).processSaleOrGiftOperation(true, grid)) {
                    ViewUtils.showToast(getActivity(), getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);

                    // Only a successful submit starts a new sale, reloads the ENABLED orders and
                    // refreshes the view. A false result just hides the overlay.
                    PosSession.getInstance(getActivity()).startNewSale();

                    enabledOrders = PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());

                    filterSales("");
                }

                progressOverlay.hide();
            } else {
                ViewUtils.showToast(getActivity(), getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
                PaymentProcessor.getInstance(getActivity()).reset();

                if (pendingDialog != null && pendingDialog.isShowing()) {
                    pendingDialog.dismiss();
                }

                throw new Exception(getString(R.string.stNoProductsError));
            }
        } else {
            // With no allocations, hasOverdueCash picks the message: stCashMustCloseError when it is
            // true, stCashNotOpenedError when it is false. These branches do not reset the payment
            // processor.
            if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);

                if (pendingDialog != null && pendingDialog.isShowing()) {
                    pendingDialog.dismiss();
                }

                throw new Exception(getString(R.string.stCashMustCloseError));
            } else {
                ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);

                if (pendingDialog != null && pendingDialog.isShowing()) {
                    pendingDialog.dismiss();
                }

                throw new Exception(getString(R.string.stCashNotOpenedError));
            }
        }
    }

    private void fetchCompanyData() {
        String cnpj = cnpjField.getText().toString();

        // An empty CNPJ does nothing. Any failure before the setText calls leaves every field as
        // it was.
        if (!cnpj.isEmpty()) {
            try {
                URL url = new URL("https://www.receitaws.com.br/v1/cnpj/" + cnpj);
                // This relaxes the thread policy so the blocking HTTP request below is allowed on
                // the calling thread.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                String retorno = "";
                JSONObject retornoJson;
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("accept-charset", "UTF-8");
                conn.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
                conn.setRequestMethod("GET");
                InputStream in = new BufferedInputStream(conn.getInputStream());
                byte[] b = new byte[10024];

                // The response is appended chunk by chunk until read returns -1.
                for (int n; (n = in.read(b)) != -1; ) {
                    retorno += new String(b, 0, n);
                }

                retornoJson = new JSONObject(retorno);

                conn.disconnect();

                // optString returns "" for a missing key, so absent JSON fields clear the matching
                // inputs.
                companyNameField.setText(retornoJson.optString("nome"));
                addressField.setText(retornoJson.optString("fantasia"));
                addressField2.setText(retornoJson.optString("logradouro"));
                complementField.setText(retornoJson.optString("complemento"));
                clientNameInput.setText(retornoJson.optString("numero"));
                districtField.setText(retornoJson.optString("bairro"));
                zipCodeField.setText(retornoJson.optString("cep"));
                cityField.setText(retornoJson.optString("municipio"));
                phoneField.setText(retornoJson.optString("telefone"));
                emailField.setText(retornoJson.optString("email"));

                // The second lookup uses the zip code just written into zipCodeField. Its failure
                // is only logged, and the fields filled from the first response are kept.
                try {
                    ViaCEPClient viaCep = new ViaCEPClient();
                    final ViaCEPEndereco address = viaCep.getEndereco(zipCodeField.getText().toString());

                    if (address != null) {
                        // ibgeCode is assigned on the UI thread. The Thread object is only used
                        // here as the Runnable passed to runOnUiThread.
                        getActivity().runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ibgeCode = address.getIbge();
                            }
                        }));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void newOrderDialog() {
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, "NewOrderDialog", "");

        builder.setView(getLayoutInflater().inflate(R.layout.dialog_order, null));

        // Any open orderDialog is dismissed before the new dialog replaces it.
        if (orderDialog != null) {
            orderDialog.dismiss();
        }

        addSupplyDialog = builder.create();

        setFullscreenFlags(addSupplyDialog);
        sizeDialog(addSupplyDialog, "NewOrderDialog");

        // The dialog is shown before layoutButtons and findViewById, because AlertDialog installs
        // its content view while showing. Lookups made earlier would find nothing.
        addSupplyDialog.show();

        layoutButtons(addSupplyDialog, "NewOrderDialog");

        int textSize = settings.getLayout().getDialogFontSize();
        // A rounding value of 0 means no text size is configured, so 14sp is used.
        textSize = textSize == 0 ? 14 : textSize;

        nameField = addSupplyDialog.findViewById(R.id.etOrder);

        configureEditKeyboard(nameField, true, "NewOrderDialog");

        nameField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        nameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        nameField.requestFocus();
        // The field is prefilled with the next order number and fully selected, so typing replaces
        // it.
        nameField.setText(OrderOperations.getInstance(getActivity()).getNextOrderNumber());
        nameField.selectAll();

        runWindowCommands("NewOrderDialog", "");
    }

    private EditText findFocusedEditText() {
        try {
            // Dialogs are checked in a fixed order and the first focused field wins. Only fields
            // of dialogs currently showing are considered.
            if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                // Extra payment inputs have view ids 3101 + i for i in 0 .. extraPaymentCount - 1.
                // For example, 2 extra payments means ids 3101 and 3102.
                for (int i = 0; i < extraPaymentCount; i++) {
                    EditText edit = confirmDialog2.findViewById(3101 + i);
                    ViewUtils.applyDecimalFormat(getActivity(), edit, 0);
                    if (edit != null && edit.hasFocus()) {
                        return edit;
                    }
                }

                if (changeField != null && changeField.hasFocus()) {
                    return changeField;
                }
            }

            if (addPaymentDialog != null && addPaymentDialog.isShowing()) {
                for (int i = 0; i < extraPaymentCount; i++) {
                    EditText edit = addPaymentDialog.findViewById(3101 + i);
                    ViewUtils.applyDecimalFormat(getActivity(), edit, 0);
                    if (edit != null && edit.hasFocus()) {
                        return edit;
                    }
                }

                if (valueField != null && valueField.hasFocus()) {
                    return valueField;
                }
            }

            if (closePosDialog != null && closePosDialog.isShowing()) {
                for (int i = 0; i < extraPaymentCount; i++) {
                    EditText edit = closePosDialog.findViewById(3101 + i);
                    ViewUtils.applyDecimalFormat(getActivity(), edit, 0);
                    if (edit != null && edit.hasFocus()) {
                        return edit;
                    }
                }

                if (valueField != null && valueField.hasFocus()) {
                    return valueField;
                }
            }

            if (depositDialog != null && depositDialog.isShowing()) {
                if (valueField != null && valueField.hasFocus()) {
                    return valueField;
                }
            }

            if (closeDialog != null && closeDialog.isShowing()) {
                if (valueField != null && valueField.hasFocus()) {
                    return valueField;
                }
            }

            if (discountDialog != null && discountDialog.isShowing()) {
                if (valueField != null && valueField.hasFocus()) {
                    return valueField;
                }
            }

            if (loginDialog != null && loginDialog.isShowing()) {
                if (valueField != null && valueField.hasFocus()) {
                    return valueField;
                }
            }

            if (itemDialog != null && itemDialog.isShowing()) {
                if (priceInput != null && priceInput.hasFocus()) {
                    return priceInput;
                }

                if (balanceEditText != null && balanceEditText.hasFocus()) {
                    return balanceEditText;
                }
            }

            if (creditDialog != null && creditDialog.isShowing()) {
                if (priceInput != null && priceInput.hasFocus()) {
                    return priceInput;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Retorna null se nenhum EditText estiver em foco
        return null;
    }

    /**
     * Only quantityInput counts here, and only while itemDialog or cashDialog is showing.
     */
    private EditText findFocusedClientField() {
        try {
            if (itemDialog != null && itemDialog.isShowing()) {
                if (quantityInput != null && quantityInput.hasFocus()) {
                    return quantityInput;
                }
            }

            if (cashDialog != null && cashDialog.isShowing()) {
                if (quantityInput != null && quantityInput.hasFocus()) {
                    return quantityInput;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Retorna null se nenhum EditText estiver em foco
        return null;
    }

    private void showDemoModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.stReady));

        final String[] values = getResources().getStringArray(R.array.staDemoMode);
        final String[] summary = getResources().getStringArray(R.array.staDemoModeSummary);
        ArrayList<PreferenceOption> options = new ArrayList<>();

        // summary must have at least as many entries as values. The first option starts selected,
        // matching the checked index 0 below.
        for (int i = 0; i < values.length; i++) {
            options.add(new PreferenceOption(values[i], summary[i], i == 0));
        }

        final PreferenceAdapter adapter = new PreferenceAdapter(getActivity(), options);

        // The click listener is empty because the choice is read from the adapter when OK is
        // pressed.
        builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        builder.setPositiveButton(getString(R.string.stOK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (adapter.getSelectedPosition()) {
                    case 0:
                        dialog.dismiss();

                        // Position 0 opens the POS only when there are no allocations yet.
                        // Otherwise it just closes the dialog.
                        if (!PosSession.getInstance(getActivity()).hasAllocations()) {
                            openPos();
                        }
                        break;
                    case 1:
                        dialog.dismiss();

                        Intent intent = new Intent(getActivity(), SetupActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The "Sync" extra is "1" when the config contains "Settings,1", and an
                        // empty string otherwise.
                        intent.putExtra("Sync", PosSession.getInstance(getActivity()).configContains(String.format("%s,1", "Settings")) ? "1" : "");

                        startActivity(intent);
                        break;
                }
            }
        });

        demoModeDialog = builder.create();

        setFullscreenFlags(demoModeDialog);

        demoModeDialog.show();
    }

    private String summarizeItems() {
        double totalItems = 0;

        for (int i = 0; i < PosSession.getInstance(getActivity()).getSale().getItems().size(); i++) {
            totalItems += ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(i)).getQuantity();
        }

        // The decimal count for the quantity comes from getQuantityDecimalPlaces, and the separator follows
        // the default locale. Example: 3 items with quantities 1, 2 and 0.5 and a status of 2 give
        // "3 (3.50)", or "3 (3,50)" under a comma locale.
        return PosSession.getInstance(getActivity()).getSale().getItems().size() + " (" +
                String.format("%." + PosSession.getInstance(getActivity()).getQuantityDecimalPlaces() + "f", totalItems) + ")";
    }

    private void orderNameDialog() throws Exception {
        // Order naming works only when XML/ORDERSNAMEMODE is "1" for the current enterprise. Any
        // other value shows a toast and throws.
        if (!XmlValueReader.selectValue(getActivity(), "XML/ORDERSNAMEMODE", PosSession.getInstance(getActivity()).getEnterprise().getDigest()).equals("1")) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.ErrorOrderNameNotAvailable), Toast.LENGTH_SHORT);

            throw new Exception(getResources().getString(R.string.ErrorOrderNameNotAvailable));
        }

        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, "OrderNameDialog", "");

        builder.setView(getLayoutInflater().inflate(R.layout.dialog_order_name, null));

        if (orderDialog != null) {
            orderDialog.dismiss();
        }

        confirmDialog3 = builder.create();

        setFullscreenFlags(confirmDialog3);
        sizeDialog(confirmDialog3, "OrderNameDialog");

        confirmDialog3.show();

        layoutButtons(confirmDialog3, "OrderNameDialog");

        int textSize = settings.getLayout().getDialogFontSize();
        textSize = textSize == 0 ? 14 : textSize;

        companyNameField2 = confirmDialog3.findViewById(R.id.etOrderName);

        configureEditKeyboard(companyNameField2, true, "OrderNameDialog");

        companyNameField2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        companyNameField2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        // Unlike the new-order dialog, the name field starts empty.
        companyNameField2.requestFocus();

        runWindowCommands("OrderNameDialog", "");
    }

    /**
     * The result is the item total minus changeField and every extra payment input. It can be
     * negative when the payments exceed the total.
     */
    private double computeRemainingAmount() {
        double totalAmount = 0.0;
        double discount = 0.0;

        try {
            totalAmount = sumItemPrices();

            if (changeField != null) {
                // Commas are turned into dots so a value such as "20,00" parses. Example: items
                // total 50.00, changeField "20,00" and one extra input "10" give 20.0.
                discount += Double.parseDouble(changeField.getText().toString().replace(",", "."));
            }

            for (int i = 0; i < extraPaymentCount; i++) {
                EditText input = confirmDialog2.findViewById(3101 + i);

                if (input != null) {
                    discount += Double.parseDouble(input.getText().toString().replace(",", "."));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0.0; // Em caso de erro, retorna 0.0
        }

        return totalAmount - discount;
    }

    private void prePaymentDialog(final String arg) throws Exception {
        // A loaded session and a selected order are required before any dialog is built. Each
        // failure shows a toast and throws.
        if (!PosSession.getInstance(getActivity()).isLoaded()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);

            throw new Exception(getResources().getString(R.string.error_partner));
        }

        OpenComanda activeSale = OrderOperations.getInstance(getActivity()).getSelected();

        if (activeSale == null) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.NotSelectedOrderError), Toast.LENGTH_SHORT);

            throw new Exception(getResources().getString(R.string.NotSelectedOrderError));
        }

        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, "PrePaymentDialog", "");

        builder.setView(getLayoutInflater().inflate(R.layout.dialog_prepayment, null));

        if (orderDialog != null) {
            orderDialog.dismiss();
        }

        confirmDialog = builder.create();

        setFullscreenFlags(confirmDialog);
        sizeDialog(confirmDialog, "PrePaymentDialog");

        confirmDialog.show();

        layoutButtons(confirmDialog, "PrePaymentDialog");

        int textSize = settings.getLayout().getDialogFontSize();
        textSize = textSize == 0 ? 14 : textSize;

        clientSpinner2 = confirmDialog.findViewById(R.id.spinnerCreditPayment);

        ViewUtils.applySpinnerBorder(getActivity(), clientSpinner2, settings);

        // The spinner lists names from paymentMethods, built with false and an empty list.
        clientSpinner2.setAdapter(ViewUtils.createStringAdapter(getActivity(), textSize, ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList<>())));

        creditField = confirmDialog.findViewById(R.id.etCredit);
        ViewUtils.applyDecimalFormat(getActivity(), creditField, 0);

        configureEditKeyboard(creditField, true, "PrePaymentDialog");

        creditField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 处理按键事件
                return handleKeyEvent(event);
            }
        });
        creditField.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        creditField.requestFocus();

        TextView creditLabel = confirmDialog.findViewById(R.id.tvCredit);
        creditLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        TextView limitLabel = confirmDialog.findViewById(R.id.tvCurrentCredit);
        limitLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        EditText limitField = confirmDialog.findViewById(R.id.etCurrentCredit);
        limitField.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // The three credit values are copied from the selected order as they are, with no
        // formatting here.
        creditLabel.setText(activeSale.getCredit());
        limitLabel.setText(activeSale.getCurrentCredit());
        limitField.setText(activeSale.getCurrentCreditValue());

        runWindowCommands("PrePaymentDialog", "");
    }

    private double sumItemPrices() {
        double total = 0;

        // An empty sale gives 0.
        for (int i = 0; i < PosSession.getInstance(getActivity()).getSale().getItems().size(); i++) {
            total += ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(i)).getTotalPrice();
        }

        return total;
    }

    /**
     * A null dialog or a dialog without a window is a no-op. AlertDialog extends AppCompatDialog,
     * so the demo dialog can use this too.
     */
    private void setFullscreenFlags(AppCompatDialog dialog) {
        if (dialog != null) {
            Window window = dialog.getWindow();

            if (window == null) {
                return;
            }

            // Drawing into the display cutout along the short edges needs API 28 (P) or later.
            // Older versions skip it.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }

            View decorView = window.getDecorView();

            // Sticky immersive mode hides the status and navigation bars. A swipe shows them only
            // briefly, and the layout flags keep the content from resizing when they appear.
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * Moves the selected order one step on, by its status. A closed order is unlocked. A finished
     * order is refused. An open order is closed, or sent to payment first when the "LockOrder"
     * setting names "PaymentDialog". Every refusal shows a toast and then throws, so runCommands
     * skips the commands that follow.
     */
    private void lockUnlockOrder(String param) throws Exception {
        OpenComanda order = OrderOperations.getInstance(requireContext()).getSelected();
        // An id of 0 or less counts as no selection, the same as a null order.
        if (order != null && order.getId() > 0) {

            if (order.getStatus() == PosConstants.ActivationState.CLOSED.getCode()) {
                OrderOperations.getInstance(requireContext()).unlockOrder(order.getId());
                filterSales("");
            } else if (order.getStatus() == PosConstants.ActivationState.FINISHED.getCode()) {
                ViewUtils.showToast(requireContext(), getResources().getString(R.string.ErrorFinishedOrder), Toast.LENGTH_SHORT);
                throw new Exception(getResources().getString(R.string.ErrorFinishedOrder));
            } else if (!order.isCollect() && !order.isDriveThru() &&
                    (order.getType() == PosConstants.OrderType.DELIVERY.getCode()
                            || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()
                            || order.getType() == PosConstants.OrderType.IFOOD.getCode())) {

                // An open delivery-type order that is neither collect nor drive-thru must be paid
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
    private void submitNewOrder(AppCompatDialog dialog) throws Exception {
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
     * printing. It also hides progressOverlay, so progressOverlay must be set. Commands that switch on
     * requestAction need it non-null, or the switch throws into the same catch.
     */
    private void runCommands(String requestAction, String actionList, AppCompatDialog activeDialog, View rootView) {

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
                                checkOrderReady();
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
                        } else if (PosSession.getInstance(requireContext()).getCashAmounts().size() > 0) {
                            ViewUtils.showToast(requireContext(), getString(R.string.stErrorCashOpen), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stErrorCashOpen));
                        } else {
                            ViewUtils.showToast(requireContext(), getString(R.string.stErrorNoCashPayments), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stErrorNoCashPayments));
                        }
                        break;
                    case "DepositDialog":
                        // The four cash-movement commands share one rule: they open only while
                        // allocations exist. Otherwise hasOverdueCash picks which error is shown before
                        // the throw.
                        if (PosSession.getInstance(requireContext()).hasAllocations()) {
                            openDeposit();
                        } else {
                            if (PosSession.getInstance(requireContext()).hasOverdueCash()) {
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
                            if (PosSession.getInstance(requireContext()).hasOverdueCash()) {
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
                            if (PosSession.getInstance(requireContext()).hasOverdueCash()) {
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
                            if (PosSession.getInstance(requireContext()).hasOverdueCash()) {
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
                                    // The tail is saved and the dialog closed; its dismissal runs
                                    // the commands after "Ok" once, so the loop ends here.
                                    pendingOkCommand = remaining;
                                    activeDialog.dismiss();
                                    return;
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
                        showPasswordDialog();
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
                        showScanDialog();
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
            progressOverlay.hide();
        }
    }

    /**
     * Opens the cash with one entry for the main value and one for each filled extra payment row.
     * An empty main value marks the field and throws an exception with no message.
     */
    private void confirmOpenPos(AppCompatDialog dialog) throws Exception {
        String executionDate = valueField.getText().toString();
        String dateValue = String.valueOf(paymentModeSpinner.getSelectedItem());
        String currentAnalytic = String.valueOf(cashSpinner.getSelectedItem());

        boolean cancel = false;
        View focusView = null;

        if (executionDate.isEmpty()) {
            valueField.setError(getString(R.string.error_field_required));
            focusView = valueField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            throw new Exception();
        }

        ArrayList<CashAmount> items = new ArrayList<>();

        // This stays 0 when no payment method has the spinner's name.
        int idpayment = 0;

        for (PaymentMethod p : paymentMethods) {

            if (p.getName().equals(dateValue)) {
                idpayment = p.getId();
                break;
            }
        }

        // A nonzero session state is used as the account key as it is. Only a state of 0 falls
        // back to the cash account picked by name.
        int key = PosSession.getInstance(getActivity()).getCashId();

        if (key == 0) {
            for (Product a : cashAccounts) {

                if (a.getName().equals(currentAnalytic)) {
                    key = a.getCode();
                    break;
                }
            }
        }

        // The comma is swapped for a dot before parsing, so "12,50" becomes 12.5.
        items.add(new CashAmount(key, idpayment, Double.parseDouble(executionDate.replace(",", "."))));

        // Rows are read by id, i + 3001 for the spinner and i + 3101 for the value, matching the
        // ids set in addExtraPayment. A missing row is skipped by the null check.
        for (int i = 0; i < extraPaymentCount; i++) {

            Spinner sp = dialog.findViewById(i + 3001);
            EditText et = dialog.findViewById(i + 3101);

            ViewUtils.applyDecimalFormat(getActivity(), et, 0);

            if (sp != null && et != null) {

                idpayment = 0;

                for (PaymentMethod p : paymentMethods) {
                    if (p.getName().equals(String.valueOf(sp.getSelectedItem()))) {
                        idpayment = p.getId();
                        break;
                    }
                }

                // An extra row with an empty value adds no entry.
                if (!et.getText().toString().isEmpty()) {
                    items.add(new CashAmount(key, idpayment, Double.parseDouble(et.getText().toString().replace(",", "."))));
                }
            }
        }

        try {
            if (PaymentProcessor.getInstance(getActivity()).openCash(items)) {
                ViewUtils.showToast(getActivity(), getString(R.string.stCashOpenedSuccess), 1);
            } else {
                ViewUtils.showToast(getActivity(), getString(R.string.stErrorCashOpen), 1);
                throw new Exception(getString(R.string.stErrorCashOpen));
            }
        } catch (Exception e) {
            ViewUtils.showToast(getActivity(), e.getMessage(), 1);
            throw new Exception(e.getMessage());
        }

        dialog.dismiss();
    }

    /**
     * Builds the payment list from the dialog and finishes the sale in the given mode. When
     * closeAfterReturn is set, it instead resumes the pending close or driver step.
     */
    private void createPaymentNfce(AppCompatDialog dialog, int mode) throws Exception {

        if (PosSession.getInstance(getActivity()).getSale().getItems().size() > 0) {

            // A negative amount skips the whole block without a message or an exception.
            if (Double.parseDouble(amountView.getText().toString().replace(",",".")) >= 0) {

                String strChange = changeField.getText().toString();
                String dateModeValue = String.valueOf(paymentModeSpinner.getSelectedItem());

                if (dateModeValue.isEmpty()) {
                    ViewUtils.showToast(getActivity(), getString(R.string.error_payment_required), 1);
                    throw new Exception(getString(R.string.error_payment_required));
                }

                boolean cancel = false;
                View focusView = null;

                if (strChange.isEmpty()) {
                    changeField.setError(getString(R.string.error_field_required));
                    focusView = changeField;
                    cancel = true;
                }

                if (cancel) {
                    focusView.requestFocus();
                    throw new Exception();
                }

                ArrayList<PosPayment> items = new ArrayList<>();

                int idpayment = 0;

                for (PaymentMethod p : paymentMethods) {

                    if (p.getName().equals(dateModeValue)) {
                        idpayment = p.getId();
                        break;
                    }
                }

                PosPayment pay0 = new PosPayment();
                pay0.setPayment(idpayment);
                pay0.setValue(Double.parseDouble(strChange.replace(",", ".")));

                items.add(pay0);

                // Unlike opening the cash, an empty extra value is not skipped here. parseDouble
                // throws on it, which aborts the whole payment.
                for (int i = 0; i < extraPaymentCount; i++) {

                    Spinner sp = dialog.findViewById(i + 3001);
                    EditText et = dialog.findViewById(i + 3101);

                    ViewUtils.applyDecimalFormat(getActivity(), et, 0);

                    if (sp != null && et != null) {

                        idpayment = 0;

                        for (PaymentMethod p : paymentMethods) {
                            if (p.getName().equals(String.valueOf(sp.getSelectedItem()))) {
                                idpayment = p.getId();
                                break;
                            }
                        }

                        PosPayment pay1 = new PosPayment();

                        pay1.setPayment(idpayment);
                        pay1.setValue(Double.parseDouble(et.getText().toString().replace(",", ".")));

                        items.add(pay1);
                    }
                }

                PaymentProcessor.getInstance(getActivity()).assignPayments(items);

                // Card payments need a client on the sale. The processor is reset so the payments
                // just assigned are not left in place.
                if (PaymentProcessor.getInstance(getActivity()).hasCardPayment() && (PosSession.getInstance(getActivity()).getSale().getClient() == null || PosSession.getInstance(getActivity()).getSale().getClient().isEmpty())) {
                    ViewUtils.showToast(getActivity(), getString(R.string.ClientRequired), 1);
                    PaymentProcessor.getInstance(getActivity()).reset();

                    if (pendingDialog != null) {
                        if (pendingDialog.isShowing()) {
                            pendingDialog.dismiss();
                        }
                    }
                    throw new Exception(getString(R.string.ClientRequired));
                }

                if (!closeAfterReturn) {

                    OpenComanda ord = OrderOperations.getInstance(getActivity()).getSelected();

                    if (ord != null) {

                        // A closed order may still be paid. A finished order is rejected.
                        if (ord.getStatus() == ActivationState.CLOSED.getCode() || ord.getStatus() == ActivationState.FINISHED.getCode()) {

                            if (ord.getStatus() == ActivationState.FINISHED.getCode()) {
                                ViewUtils.showToast(getActivity(), getString(R.string.ErrorFinishAlreadyFinished), 1);

                                if (pendingDialog != null) {
                                    if (pendingDialog.isShowing()) {
                                        pendingDialog.dismiss();
                                    }
                                }
                                throw new Exception(getString(R.string.ErrorFinishAlreadyFinished));
                            }

                        } else {
                            // A delivery-type order missing either the collect or the drive-thru flag
                            // goes to the driver dialog first. fontSize carries the mode so the
                            // payment can resume afterward, and this payment dialog stays open.
                            if ((ord.getType() == OrderType.DELIVERY.getCode() ||
                                    ord.getType() == OrderType.DELIVERY_LOG.getCode() ||
                                    ord.getType() == OrderType.IFOOD.getCode())
                                    && (!ord.isCollect() || !ord.isDriveThru())) {
                                pendingAction = 2;
                                fontSize = mode;
                                showDriverDialog();
                                return;
                            }
                        }
                    }

                    // OUT_REQUEST and IN_REQUEST save the order and, once saved, dismiss the dialog.
                    // Any other mode dismisses first and then submits with that mode.
                    if (mode == ServerMode.OUT_REQUEST.getCode()) {

                        progressOverlay.show();
                        if (PaymentProcessor.getInstance(getActivity()).saveOrder2()) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            ViewUtils.showToast(getActivity(), getString(R.string.stSaleSuccess), 1);
                            // A new sale is started before the list is refreshed, so the enabled
                            // orders are reloaded without the one just finished. The empty filter
                            // shows all of them.
                            PosSession.getInstance(getActivity()).startNewSale();
                            enabledOrders = PosSession.getInstance(getActivity()).getVisibleItems(ActivationState.ENABLED.getCode());
                            this.filterSales("");
                        }
                        progressOverlay.hide();

                    } else if (mode == ServerMode.IN_REQUEST.getCode()) {

                        progressOverlay.show();
                        if (PaymentProcessor.getInstance(getActivity()).saveOrder()) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }

                            ViewUtils.showToast(getActivity(), getString(R.string.stOrderSuccess), 1);
                            PosSession.getInstance(getActivity()).startNewSale();
                            enabledOrders = PosSession.getInstance(getActivity()).getVisibleItems(ActivationState.ENABLED.getCode());
                            this.filterSales("");
                        }
                        progressOverlay.hide();

                    } else {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        progressOverlay.show();

                        // The new sale starts only when the submit succeeds. The overlay is hidden
                        // either way.
                        if (PaymentProcessor.getInstance(getActivity()).processSaleOrGiftOperation(true, mode)) {
                            ViewUtils.showToast(getActivity(), getString(R.string.stSaleSuccess), 1);
                            PosSession.getInstance(getActivity()).startNewSale();
                            enabledOrders = PosSession.getInstance(getActivity()).getVisibleItems(ActivationState.ENABLED.getCode());
                            this.filterSales("");
                        }

                        progressOverlay.hide();
                    }
                } else {
                    // The flag is cleared first, so the next call takes the normal payment path.
                    closeAfterReturn = false;

                    if (fromDialog) {
                        fromDialog = false;
                        pendingAction = 0;
                        showDriverDialog();
                    } else {
                        OrderOperations.getInstance(getActivity()).closeOrder(OrderOperations.getInstance(getActivity()).getCount());
                        this.filterSales("");
                    }
                }
            }

        } else {
            ViewUtils.showToast(getActivity(), getString(R.string.stNoProductsError), 1);
            PaymentProcessor.getInstance(getActivity()).reset();
            if (pendingDialog != null) {
                if (pendingDialog.isShowing()) {
                    pendingDialog.dismiss();
                }
            }

            throw new Exception(getString(R.string.stNoProductsError));
        }
    }

    /**
     * An orderId of 0 means none was picked. With no candidates it throws. With several it opens a
     * chooser and returns. With exactly one it uses that order.
     */
    private void popOrder(int orderId, String strTable) throws Exception {

        if (!PosSession.getInstance(getActivity()).isLoaded()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), 0);
            throw new Exception(getResources().getString(R.string.error_partner));
        }

        if (orderId == 0) {

            ArrayList<PosOrder> orders = OrderOperations.getInstance(getActivity()).listPushPopOrders();

            if (orders.size() == 0) {
                ViewUtils.showToast(getActivity(), getResources().getString(R.string.CreatePushPopOrderNoOrdersAvailableError), 0);
                throw new Exception(getResources().getString(R.string.CreatePushPopOrderNoOrdersAvailableError));
            }

            if (orders.size() != 1) {
                showOrdersDialog(orders, strTable);

                return;
            }

            orderId = orders.get(0).getIdPosOrder();
        }

        int tableNum = -1;

        // A table text that does not parse, including null, leaves tableNum at -1.
        try {
            tableNum = Integer.parseInt(strTable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The cart item for the popped order is removed before its push/pop record is cancelled.
        int result = OrderOperations.getInstance(getActivity()).popOrder(orderId, tableNum);
        removeCartItem(result);
        OrderOperations.getInstance(getActivity()).cancelPushPopOrder(result);

        if (listDialog != null) {
            listDialog.dismiss();
        }
    }

    /**
     * Adds a credit to the order at index getCount(). The payment id stays 0 when no method has
     * the selected name.
     */
    private void addPayment(AppCompatDialog dialog) throws Exception {
        String value = creditField.getText().toString();
        String selectedPayment = String.valueOf(clientSpinner2.getSelectedItem());

        boolean cancel = false;
        View focusView = null;

        if (value.isEmpty()) {
            creditField.setError(getString(R.string.error_field_required));
            focusView = creditField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            throw new Exception();
        }

        int payId = 0;

        for (PaymentMethod p : paymentMethods) {
            if (p.getName().equals(selectedPayment)) {
                payId = p.getId();
                break;
            }
        }

        double newValue = Double.parseDouble(value.replace(",", "."));
        OrderOperations.getInstance(getActivity()).addCredit(OrderOperations.getInstance(getActivity()).getCount(), newValue, payId);
        dialog.dismiss();
    }

    /**
     * Starts delivery for the selected delivery-type order that is not finished.
     */
    private void assignDeliveryOrder(String driverName) throws Exception {

        if (!PosSession.getInstance(getActivity()).isLoaded()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), 0);
            throw new Exception(getResources().getString(R.string.error_partner));
        }

        OpenComanda selected = OrderOperations.getInstance(getActivity()).getSelected();

        if (selected == null || selected.getId() <= 0) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.NotSelectedOrderError), 0);
            throw new Exception(getResources().getString(R.string.NotSelectedOrderError));
        }

        if (selected.getType() != OrderType.DELIVERY.getCode() &&
                selected.getType() != OrderType.DELIVERY_LOG.getCode() &&
                selected.getType() != OrderType.IFOOD.getCode()) {

            ViewUtils.showToast(getActivity(), getResources().getString(R.string.ErrorOrderNotDelivery), 0);
            throw new Exception(getResources().getString(R.string.ErrorOrderNotDelivery));
        }

        if (selected.getStatus() == ActivationState.FINISHED.getCode()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.ErrorFinishedOrder), 0);
            throw new Exception(getResources().getString(R.string.ErrorFinishedOrder));
        }

        // The driver dialog opens here only when the order is neither collect nor drive-thru.
        // Payment asks for it when either flag is unset.
        if (!selected.isCollect() && !selected.isDriveThru()) {
            pendingAction = 1;
            showDriverDialog();
            return;
        }

        OrderOperations.getInstance(getActivity()).startDelivery(selected.getId());
    }

    /**
     * Subtracts value from the focused client field and never goes below zero. For example, 10.00
     * minus 12.5 leaves 0. Any parse error leaves the field unchanged.
     */
    private void deductChange(String value) {
        try {

            if (value == null || value.isEmpty()) {
                value = "0";
            }

            double dsc = Double.parseDouble(value.replace(",","."));
            double amount = 0;
            EditText et = findFocusedClientField();

            ViewUtils.applyDecimalFormat(getActivity(), et, 1);

            if (et != null) {

                String temp = et.getText().toString().replace(",", ".");

                if (temp.isEmpty()) {
                    temp = "0";
                }

                if ((amount = Double.parseDouble(temp) - dsc) < 0){
                    amount = 0;
                }

                // String.format uses the default locale, so the separator may come out as a comma.
                // That is why every parse here swaps commas for dots first. With a limit of 2, 7.5
                // is shown as "7.50".
                et.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", amount));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the selected order, or order 0 when none is selected, to the parsed table, or -1 when
     * the text is not a number. The cart item is removed only if the push succeeds.
     */
    private void pushOrder(String table) throws Exception {

        if (!PosSession.getInstance(getActivity()).isLoaded()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), 0);
            throw new Exception(getResources().getString(R.string.error_partner));
        }

        int orderID = 0;

        OpenComanda selected = OrderOperations.getInstance(getActivity()).getSelected();

        if (selected != null && selected.getId() > 0) {
            orderID = selected.getId();
        }

        int tableNumb = -1;

        try {
            tableNumb = Integer.parseInt(table);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (OrderOperations.getInstance(getActivity()).pushOrder(orderID, tableNumb)) {
            removeCartItem(0);
        }
    }

    /**
     * Same as deductChange, but for the focused field from findFocusedEditText, with decimal
     * format 0.
     */
    private void deductTotal(String value) {
        try {

            if (value == null || value.isEmpty()) {
                value = "0";
            }

            double dsc = Double.parseDouble(value.replace(",","."));
            double amount = 0;
            EditText et = findFocusedEditText();

            ViewUtils.applyDecimalFormat(getActivity(), et, 0);

            if (et != null) {

                String temp = et.getText().toString().replace(",", ".");

                if (temp.isEmpty()) {
                    temp = "0";
                }

                if ((amount = Double.parseDouble(temp) - dsc) < 0){
                    amount = 0;
                }

                et.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", amount));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void printSale() {

        PaymentProcessor.getInstance(getActivity()).startAsyncTask(
                PosSession.getInstance(getActivity()).getFiscalSettings().getTotal(),
                PosSession.getInstance(getActivity()).getFiscalSettings().getQrCode(),
                quantityInput, getActivity());
    }

    /**
     * When isTaxed is true, auto start is turned off; otherwise it is turned on. The toast reports
     * offline mode off or on to match.
     */
    private void switchOffline() throws Exception {

        if (!PosSession.getInstance(getActivity()).isLoaded()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), 0);
            throw new Exception(getResources().getString(R.string.error_partner));
        }

        if (PosSession.getInstance(getActivity()).isTaxed()) {
            PosSession.getInstance(getActivity()).setAutoStart(false);
            ViewUtils.showToast(getActivity(), getString(R.string.OfflineModeOff), 0);
        } else {
            PosSession.getInstance(getActivity()).setAutoStart(true);
            ViewUtils.showToast(getActivity(), getString(R.string.OfflineModeOn), 0);
        }
    }

    /**
     * Adds one payment row. The counter is raised before the limit check, so after four rows it
     * keeps growing without adding views. The reading loops then find no views for those ids and
     * skip them.
     */
    private void addExtraPayment(AppCompatDialog dialog, int id, double value, String value1) {
        extraPaymentCount += 1;

        if (extraPaymentCount > 4) {
            return;
        }

        LinearLayout lLayout = dialog.findViewById(R.id.llExtraPayment);
        LinearLayout lLayoutNew = new LinearLayout(getActivity());
        ViewGroup.MarginLayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        lp1.setMargins(1, 0, 1, 0);
        lLayoutNew.setLayoutParams(lp1);
        lLayoutNew.setOrientation(LinearLayout.VERTICAL);

        // A font size of 0 in the settings falls back to 14sp.
        int sizeFont = settings.getLayout().getDialogFontSize();

        if (sizeFont == 0) {
            sizeFont = 14;
        }

        // Extra payment rows use ids 3001.. for the spinners and 3101.. for the value fields
        Spinner paModeSp = (Spinner) getLayoutInflater().inflate(R.layout.spinner_layout, null);
        paModeSp.setId(extraPaymentCount + 3000);
        ViewGroup.MarginLayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        lp2.setMargins(0, 0, 0, 0);
        paModeSp.setLayoutParams(lp2);

        ViewUtils.applySpinnerBorder(getActivity(), paModeSp, settings);

        // The choices are filtered against the payment ids already collected from the dialog.
        String[] mode1 = ViewUtils.buildFilteredNames(false, paymentMethods, collectPaymentIds(dialog));
        paModeSp.setAdapter(ViewUtils.createStringAdapter(getActivity(), sizeFont, mode1));

        lLayoutNew.addView(paModeSp);

        EditText amount = new EditText(getActivity());
        ViewUtils.applyDecimalFormat(getActivity(), amount, 0);
        configureEditKeyboard(amount, true, value1);
        amount.setId(extraPaymentCount + 3100);
        amount.setHint(R.string.stValue);
        amount.setSingleLine(true);
        amount.setMaxLines(1);
        amount.setSelectAllOnFocus(true);
        amount.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        amount.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        amount.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeFont);
        amount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        lLayoutNew.addView(amount);

        // Preselects the method whose id matches, found by name in the filtered list. When it is
        // not found, num stays 0. The bounds check guards an empty adapter.
        if (id > 0) {
            int num = 0;
            for (int j = 0; j < paymentMethods.size(); j++) {

                if (paymentMethods.get(j).getId() == id) {

                    for (int i = 0; i < mode1.length; i++) {
                        if (mode1[i].equals(paymentMethods.get(j).getName())) {
                            num = i;
                            break;
                        }
                    }
                }
            }
            paModeSp.setSelection(num < paModeSp.getAdapter().getCount() ? num : 0);
        } else {
            paModeSp.setSelection(0);
        }

        // Values of zero or below are shown as a plain "0". Positive values use the configured
        // number of decimals.
        if (value > 0) {
            amount.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", value));
        } else {
            amount.setText("0");
        }

        // Focus is requested before the row is attached to the dialog layout.
        amount.requestFocus();
        lLayout.addView(lLayoutNew);
    }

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
                command = settings.getMainWindowFunction();
                break;
            case "ProductWindowFunction":
                command = settings.getProductWindowFunction();
                break;
            case "OrdersWindowFunction":
                command = settings.getOrdersWindowFunction();
                break;
            default:
                // The first entry whose name equals the window and whose action is non-empty wins.
                // The break below leaves only this loop, not the switch.
                for (SettingsDialog d : settings.getDialogs()) {
                    if (d.getContextLabel().equals(window)) {
                        if (d.getCommands() != null && !d.getCommands().isEmpty()) {
                            command = d.getCommands();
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
                                if (PosSession.getInstance(getActivity()).getCashAmounts().size() > 0) {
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
                            // Without them, hasOverdueCash chooses which error is shown before the chain
                            // is aborted.
                            if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                openDeposit();
                            } else {
                                if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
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
                                if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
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
                                if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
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
                                if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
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
                            paymentDialog();
                            break;
                        case "CreateNFCe":
                            // When the payment dialog is open, the document is created from its
                            // entries. Otherwise a document is created directly in the same mode.
                            if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                createPaymentNfce(confirmDialog2, PosConstants.ServerMode.NORMAL.getCode());
                            } else {
                                createNfce(PosConstants.ServerMode.NORMAL.getCode());
                            }
                            break;
                        case "CreateNFCeDemo":
                            if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                createPaymentNfce(confirmDialog2, PosConstants.ServerMode.DEMO.getCode());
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
                            } else if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                addExtraPaymentRow(confirmDialog2);
                            }
                            break;
                        // Only the first showing dialog in this order receives Ok. Reordering the
                        // branches changes which dialog handles it when several are showing.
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
                                // Unlike CreateNFCe, Ok here uses the session's operation mode
                                // rather than a fixed server mode.
                                createPaymentNfce(confirmDialog2, PosSession.getInstance(getActivity()).getOperationMode());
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
                                // this Ok, is stored and runs once when the dialog closes, so the
                                // loop and the print pass end here.
                                pendingOkCommand = remainingCommands;
                                return;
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
                            finishSale();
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
                            if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                createPaymentNfce(confirmDialog2, PosConstants.ServerMode.OUT_REQUEST.getCode());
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
                            if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                createPaymentNfce(confirmDialog2, PosConstants.ServerMode.IN_REQUEST.getCode());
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
                            if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                selectPayment(confirmDialog2, parameter);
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
                progressOverlay.hide();
            }
        }
    }

    /**
     * Adds the selected row to the order once cash, order state and client checks pass; each
     * failed check shows a toast and stops.
     */
    private void addOrderItem(int cursorPosition) {
        if (!PosSession.getInstance(getActivity()).hasAllocations()) {
            if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError), Toast.LENGTH_LONG);
            } else {
                ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
            }
            return;
        }

        if (OrderOperations.getInstance(getActivity()).isOrderClosed()) {
            ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.error_order_closed), Toast.LENGTH_LONG);
            return;
        }

        if (OrderOperations.getInstance(getActivity()).canDeleteDelivery()) {
            ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.error_order_client_required), Toast.LENGTH_LONG);
            return;
        }

        boolean isCancelled = false;
        boolean isRefunded = false;
        // cursorPosition must be a valid index into itemIds, or get() throws.
        int transactionId = itemIds.get(cursorPosition);
        boolean isFound = false;
        boolean isApproved = false;
        SaleTicket xmlCustomization = null;
        PaymentDetails details = null;
        int index = 0;

        // If no row has this id, details stays null and every flag stays false, so the method
        // falls through to clear() and newOrderDisplay(); only the first matching row is used.
        while (index < cartItems.size()) {
            if (cartItems.get(index).getCode() == transactionId) {
                int installmentCount = cartItems.get(index).getCode();
                String paymentMethod = cartItems.get(index).getMessage();
                String authorizationCode = cartItems.get(index).getAuthorizationCode();
                String qrCode = cartItems.get(index).getReceiptId();
                // Cancelled (action 1) and refunded (action 2) read the same field, so at most one
                // of them is true.
                isCancelled = cartItems.get(index).getInstallments() == 1;
                if (isCancelled) {
                    isFound = PaymentProcessor.getInstance(getActivity()).isWeightUnit(cartItems.get(index).getReceiptId());
                }
                isRefunded = cartItems.get(index).getInstallments() == 2;
                if (cartItems.get(index).getItemCount() == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode() || cartItems.get(index).getItemCount() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode() || cartItems.get(index).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() || cartItems.get(index).getItemCount() == PosConstants.BarcodeType.BARCODE_GRILL.getCode()) {
                    isApproved = true;
                }
                double discountValue = cartItems.get(index).getAmount();
                double totalAmount = cartItems.get(index).getTotal();
                int quantity = cartItems.get(index).getStatus();
                if (((cartItems.get(index).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN.getCode()
                        || cartItems.get(index).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN_MARGIN.getCode()
                        || cartItems.get(index).getItemCount() == PosConstants.BarcodeType.PRODUCT_SEARCH.getCode()
                        || cartItems.get(index).getItemCount() == PosConstants.BarcodeType.PRODUCT_SEARCH_MARGIN.getCode())
                        && cartItems.get(index).getTransactionId() != null && !cartItems.get(index).getTransactionId().isEmpty())) {
                    xmlCustomization = cartItems.get(index).execute(PosSession.getInstance(getActivity()).getProductFlags());
                    // On a customization error the item goes on as a plain item instead of opening
                    // the editor.
                    if (cartItems.get(index).isFinished()) {
                        ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stErrorWhileGettingProductXML), Toast.LENGTH_SHORT);
                        xmlCustomization = null;
                    }
                }

                details = new PaymentDetails();
                details.setInstallmentCount(installmentCount);
                details.setPaymentMethod(paymentMethod);
                details.setAuthCode(authorizationCode);
                details.setCancelled(isCancelled);
                details.setRefunded(isRefunded);
                details.setApproved(isApproved);
                details.setDiscount(totalAmount);
                details.setTotal(discountValue);
                details.setQuantity(quantity);
                details.setQrCode(qrCode);
                // The next item number is drawn for every matching row, including rows that then
                // go to the options editor.
                details.setSequence(PosSession.getInstance(getActivity()).getNextItemNumber());
                // A customized plain item skips printer settings here, since it returns to the
                // options editor below; every other matching item gets them.
                if (xmlCustomization == null || isRefunded || isCancelled || isApproved) {
                    PosSession.getInstance(getActivity()).setFiscalSettings(details);
                }
                break;
            }
            index++;
        }

        // Items with a product customization go through the options editor instead
        if (xmlCustomization != null) {
            showEditXmlOptions(xmlCustomization, details);
            return;
        }

        if (!isCancelled && !isRefunded && !isApproved) {
            PaymentProcessor.getInstance(getActivity()).updateSaleItem();
        }

        // Option and grill items take precedence; cancelled and refunded rows open only their own
        // dialog.
        if (isApproved) {
            showGrillDialog();
        } else if (isCancelled || isRefunded) {
            if (isCancelled) {
                editQuantityDialog(isFound, true);
                // The sale is printed only when the cancelled row's QR code was found in the
                // processor.
                if (isFound) {
                    printSale();
                }
            }

            if (isRefunded) {
                editPriceDialog(true);
            }
        }

        newOrderDisplay();
    }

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
                                createPaymentNfce(confirmDialog2, PosSession.getInstance(getActivity()).getOperationMode());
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
                                PaymentProcessor.getInstance(getActivity()).cancelSale(0);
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
                            if (!PosSession.getInstance(getActivity()).hasAllocations()) {
                                openPos();
                            }
                            else {
                                if (PosSession.getInstance(getActivity()).getCashAmounts().size() > 0) {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stErrorCashOpen), Toast.LENGTH_LONG);
                                    // The catch below only logs, so the toast is the user's only
                                    // feedback. The throw stops every later command in the script
                                    // and skips the print pass.
                                    throw new Exception(getString(R.string.stErrorCashOpen));
                                }
                                else {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stErrorNoCashPayments), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stErrorNoCashPayments));
                                }
                            }
                            break;
                        case "ClosePosDialog":
                            // With no allocations, the close still runs, but the throw after it
                            // skips the rest of the script and all printing.
                            if (!PosSession.getInstance(getActivity()).hasAllocations()) {
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashClosed), Toast.LENGTH_LONG);
                                closePos();
                                throw new Exception(getString(R.string.stCashClosed));
                            }
                            else if (PaymentProcessor.getInstance(getActivity()).registerCashClose()) {
                                closePos();
                            }
                            else {
                                openClosePos();
                            }

                            break;
                        // The four cash-movement commands share one precondition: allocations must
                        // exist. Otherwise hasOverdueCash picks which error to show, and the script
                        // stops.
                        case "DepositDialog":
                            if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                openDeposit();
                            }
                            else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else {
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                            break;
                        case "DepositFromDialog":
                            if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                openDepositFrom();
                            }
                            else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else {
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                            break;
                        case "WithdrawDialog":
                            if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                openWithdraw();
                            }
                            else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else {
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                            break;
                        case "WithdrawToDialog":
                            if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                openWithdrawTo();
                            }
                            else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else {
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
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
                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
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
                            PaymentProcessor.getInstance(getActivity()).openSplashScreen();
                            break;
                        case "SwitchOffline":
                            switchOffline();
                            break;
                        case "Settings":
                            // FLAG_ACTIVITY_CLEAR_TOP brings back an existing SetupActivity and
                            // drops the activities above it. The argument, or "" if none was
                            // given, goes in the "Sync" extra.
                            Intent parentIntent = new Intent(getActivity(), SetupActivity.class);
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
                            paymentDialog();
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
                            PaymentProcessor.getInstance(getActivity()).shareDocument(argument);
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
                    PaymentProcessor.getInstance(getActivity()).beginPrint();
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
                                PaymentProcessor.getInstance(getActivity()).addTemplatePage(argument);
                                break;
                            case "PrintBill":
                                PaymentProcessor.getInstance(getActivity()).printByType(argument);
                                break;
                            case "PrintLogo":
                                PaymentProcessor.getInstance(getActivity()).addLogoPrint();
                                break;
                            case "PrintOpen":
                                PaymentProcessor.getInstance(getActivity()).buildCashClosingReport(argument);
                                break;
                            case "PrintClose":
                                PaymentProcessor.getInstance(getActivity()).printCashClosing(argument);
                                break;
                            case "PrintDeposit":
                                PaymentProcessor.getInstance(getActivity()).buildSupplyReport(argument);
                                break;
                            case "PrintWithdraw":
                                PaymentProcessor.getInstance(getActivity()).buildRemovalReport(argument);
                                break;
                            case "PrintNFCe":
                                PaymentProcessor.getInstance(getActivity()).addCustomPrint(argument);
                                break;
                            case "PrintNFCeDemo":
                                PaymentProcessor.getInstance(getActivity()).addCurrentPrint(argument);
                                break;
                            case "PrintNFCeCancel":
                                PaymentProcessor.getInstance(getActivity()).addSalePrint(argument);
                                break;
                            case "PrintNFCeDemoCancel":
                                PaymentProcessor.getInstance(getActivity()).addCashPrint(argument);
                                break;
                            case "CutPaper":
                                PaymentProcessor.getInstance(getActivity()).applyToLastRow();
                                break;
                            case "PrintOrder":
                                PaymentProcessor.getInstance(getActivity()).addPrintOrder(argument);
                                break;
                            case "PrintOrders":
                                PaymentProcessor.getInstance(getActivity()).printOrders(argument);
                                break;
                            case "PrintLast":
                                PaymentProcessor.getInstance(getActivity()).reprintLast();
                                break;
                        }
                    }
                    // Reached only if no command above threw. An exception in either pass skips
                    // the final print.
                    PaymentProcessor.getInstance(getActivity()).printReceipts();
                }
            }
            catch (Exception ex) {
                // Every failure ends here: the toast and exception throws above, and bad entries.
                // The rest of the script is abandoned, and the progress overlay is hidden so the
                // screen is not left blocked.
                ex.printStackTrace();
                progressOverlay.hide();
            }
        }
    }

    /**
     * Keypad entry for the focused client field. With text selected, the typed amount replaces the
     * value. Otherwise it is added: "2,5" plus "1" gives 3.5, shown as "3.50" when the settings
     * limit is 2.
     */
    private void addQuantity(String qty) {
        try {
            if (qty == null || qty.isEmpty()) qty = "0";
            // Commas are turned into dots because the formatted value uses the default locale and
            // may come back with a comma. An unparsable value is logged and the field keeps its
            // text.
            double qtd = Double.parseDouble(qty.replace(",", "."));
            EditText fc = findFocusedClientField();
            ViewUtils.applyDecimalFormat(getContext(), fc, 1);
            if (fc != null) {
                if (fc.hasSelection()) {
                    // The settings limit sets the number of decimal places in the format pattern.
                    fc.setText(String.format("%." + PosSession.getInstance(getContext()).getValueDecimalPlaces() + "f", qtd));
                } else {
                    String text = fc.getText().toString();
                    text = text.replace(",", ".");
                    if (text.isEmpty()) text = "0";
                    double fieldValue = Double.parseDouble(text);
                    double total = fieldValue + qtd;
                    fc.setText(String.format("%." + PosSession.getInstance(getContext()).getValueDecimalPlaces() + "f", total));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Matches the spinner's selected name against the id-to-name map and uses the first matching
     * id. The dialog is dismissed whether or not a match was found.
     */
    private void confirmDriver(AppCompatDialog dlg) throws Exception {
        String clientName = String.valueOf(clientSpinner.getSelectedItem());
        if (!clientName.isEmpty()) {
            if (clientNamesById != null) {
                for (Map.Entry<Integer, String> i : clientNamesById.entrySet()) {
                    if (clientName.equals(i.getValue())) {
                        OrderOperations.getInstance(getContext()).assignDriver(i.getKey());
                        if (pendingAction == 0) {
                            OrderOperations.getInstance(getContext()).closeOrder(OrderOperations.getInstance(getContext()).getCount());
                        } else if (pendingAction == 1) {
                            OrderOperations.getInstance(getContext()).startDelivery(OrderOperations.getInstance(getContext()).getCount());
                        } else if (pendingAction == 2) {
                            progressOverlay.show();
                            // fontSize is passed to the sale submission. On success, a new sale is
                            // started and the enabled order list is reloaded and refiltered with
                            // an empty filter.
                            if (PaymentProcessor.getInstance(getContext()).processSaleOrGiftOperation(true, fontSize)) {
                                ViewUtils.showToast(getContext(), getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
                                PosSession.getInstance(getContext()).startNewSale();
                                enabledOrders = PosSession.getInstance(getContext()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                                filterSales("");
                            }
                            progressOverlay.hide();
                        } else if (pendingAction == 3) {
                            ArrayList<PendingPayment> payments = PaymentProcessor.getInstance(getContext()).getPaymentSummary();

                            if (payments.size() > 0) {
                                // iterate over a copy, entries are removed from the list as they are handled
                                for (PendingPayment paymentData : new ArrayList<>(payments)) {
                                    // A payment's dialog tag is "WaitPaymentDialog" followed by
                                    // its id. It must match the tag stored on a dialog entry in
                                    // settings for hasPendingDialog to find it.
                                    String tag = String.format("%s%s", "WaitPaymentDialog", paymentData.getId());
                                    payments.remove(paymentData);
                                    if (hasPendingDialog(tag)) {
                                        // Only the first payment with a matching tag opens a wait
                                        // dialog. okDialog runs for each payment checked before
                                        // it, or once when there are none.
                                        showWaitDialog(tag, paymentData.getAmount(), payments, paymentData.isPix(), paymentData.isCard());
                                        break;
                                    }
                                    okDialog();
                                }
                            } else {
                                okDialog();
                            }
                        }
                        pendingAction = 0;
                        break;
                    }
                }
            }
        }
        dlg.dismiss();

    }

    private boolean hasPendingDialog(String tag) {
        for (int i = 0; i < settings.getDialogs().size(); i++) {
            SettingsDialog p = settings.getDialogs().get(i);
            if (p.getContextLabel().equals(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same replace-or-add rule as addQuantity, but for the focused payment field with decimal
     * format mode 0.
     */
    private void addToPrimaryPayment(String qty) {
        try {
            if (qty == null || qty.isEmpty()) qty = "0";
            double qtd = Double.parseDouble(qty.replace(",", "."));
            EditText fc = findFocusedEditText();
            ViewUtils.applyDecimalFormat(getContext(), fc, 0);
            if (fc != null) {
                if (fc.hasSelection()) {
                    fc.setText(String.format("%." + PosSession.getInstance(getContext()).getValueDecimalPlaces() + "f", qtd));
                } else {
                    String text = fc.getText().toString();
                    text = text.replace(",", ".");
                    if (text.isEmpty()) text = "0";
                    double fieldValue = Double.parseDouble(text);
                    double total = fieldValue + qtd;
                    fc.setText(String.format("%." + PosSession.getInstance(getContext()).getValueDecimalPlaces() + "f", total));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The order display is refreshed even when no order opens for the id.
     */
    private void removeCartItem(int idOrder) {
        OpenComanda order = OrderOperations.getInstance(getContext()).openComanda(idOrder);
        if (order != null)
            OrderOperations.getInstance(getContext()).setListener(order);
        newOrderDisplay();
    }

    /**
     * The reason id is taken from the entry at the spinner's position. A position outside the list
     * cancels nothing. The toast only appears on success, and the dialog is dismissed either way.
     */
    private void cancelNfce(AppCompatDialog dlg) throws Exception {
        progressOverlay.show();
        int idx = cancelSaleSpinner.getSelectedItemPosition();
        int cancellationReason = 0;
        if (idx >= 0 && cancelableProducts != null) {
            for (int i = 0; i < cancelableProducts.size(); i++) {
                if (i == idx) {
                    cancellationReason = cancelableProducts.get(i).getId();
                    if (PaymentProcessor.getInstance(getContext()).cancelSale(cancellationReason)) {
                        ViewUtils.showToast(getContext(), getString(R.string.stCancelSaleSuccess), Toast.LENGTH_LONG);
                    }
                    break;
                }
            }
        }
        progressOverlay.hide();
        dlg.dismiss();
    }

    /**
     * Maps a payment name to its index in paymentMethods. When several share a name, the last one
     * wins, and an unknown name gives index 0. An index past the spinner's entries selects the
     * first entry.
     */
    private void selectPayment(AppCompatDialog dlg, String paymentName) {
        try {
            int i;
            int payIndex = 0;

            for (i = 0; i < paymentMethods.size(); i++) {
                PaymentMethod payment = paymentMethods.get(i);
                String name = payment.getName();
                if (name.equals(paymentName)) {
                    payIndex = i;
                }
            }
            // With extra payments present, only the spinner paired with the focused extra value
            // field changes. The main spinner is left alone even if a main field has focus.
            if (extraPaymentCount > 0) {
                // Extra payment value fields use ids 3101 + i, their mode spinners 3001 + i
                for (i = 0; i < extraPaymentCount; i++) {
                    EditText priceField = dlg.findViewById(3101 + i);
                    ViewUtils.applyDecimalFormat(getContext(), priceField, 0);
                    if (priceField != null) {
                        if (priceField.hasFocus()) {
                            Spinner paymentModeSpinner = dlg.findViewById(3001 + i);
                            if (paymentModeSpinner != null) {
                                if (payIndex < paymentModeSpinner.getAdapter().getCount())
                                    paymentModeSpinner.setSelection(payIndex);
                                else {
                                    paymentModeSpinner.setSelection(0);
                                }
                            }
                            break;
                        }
                    }
                }
            } else {
                boolean otherFlag = false;
                boolean flag = false;
                if (changeField != null || valueField != null) {
                    if (changeField != null) {
                        if (changeField.hasFocus()) {
                            otherFlag = true;
                        }
                    }
                    if (valueField != null) {
                        if (valueField.hasFocus()) {
                            flag = true;
                        }
                    }
                    // Without extra payments, the main spinner only changes while the change or
                    // value field has focus.
                    if (otherFlag || flag) {

                        if (paymentModeSpinner != null) {
                            if (payIndex < paymentModeSpinner.getAdapter().getCount()) {
                                paymentModeSpinner.setSelection(payIndex);
                            } else {
                                paymentModeSpinner.setSelection(0);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An empty password is flagged locally without checking it. A wrong one leaves the dialog open
     * with an error.
     */
    private void confirmPassword() {
        if (passwordField != null) {
            String pass = passwordField.getText().toString();
            View focusView = null;
            boolean cancel = false;

            if (pass.isEmpty()) {
                passwordField.setError(getString(R.string.error_field_required));
                focusView = passwordField;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                if (PosSession.getInstance(getContext()).checkAdminPassword(pass)) {
                    if (passwordDialog != null) {
                        passwordDialog.dismiss();
                    }
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
                    if (imm != null)
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // The stored command runs once and is then cleared, so a later correct
                    // password does not run it again.
                    executeCommands(pendingPasswordCommand);
                    pendingPasswordCommand = null;
                } else {
                    passwordField.setError(getString(R.string.error_incorrect_password));
                }
            }
        }
    }

    /**
     * The dedicated e-mail field takes priority over the client field. Either must hold a valid
     * address, or this throws before the coupon is sent.
     */
    private void sendEmail(String saleCode) throws Exception {

        String email = "";
        boolean cancel = false;
        if (emailField != null) {
            email = emailField.getText().toString();
            if (email.isEmpty()) {
                emailField.setError(getString(R.string.stEmailError));
                emailField.requestFocus();
                cancel = true;
            } else if (!Validators.isValidEmail(email)) {
                emailField.setError(getString(R.string.stEmailError));
                emailField.requestFocus();
                cancel = true;
            }
        } else if (clientField != null) {
            email = clientField.getText().toString();
            if (email.isEmpty()) {
                clientField.setError(getString(R.string.stEmailError));
                clientField.requestFocus();
                cancel = true;
            } else if (!Validators.isValidEmail(email)) {
                clientField.setError(getString(R.string.stEmailError));
                clientField.requestFocus();
                cancel = true;
            }
        }
        if (cancel) {
            throw new Exception();
        } else {

            PaymentProcessor.getInstance(getContext()).sendCouponByEmail(saleCode, email);
        }
    }

    /**
     * A null or empty tag never matches. Tags are compared by exact label.
     */
    private boolean containsTag(String currentTag, ArrayList<IdLabel> tagList) {
        if (currentTag != null && !currentTag.isEmpty() && tagList.size() > 0) {
            for (IdLabel s : tagList) {
                if (s.getLabel().equals(currentTag)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows the signed difference between everything tendered and the item total. Example: 50 in
     * the main field plus 20 in one extra field against 65 in items gives 5 with a green "change"
     * box, and against 80 it gives -10 with a red "missing" box.
     */
    private void updateChangeDisplay() {
        // An empty main field shows zero without summing the extra fields.
        if (changeField.getText().toString().matches("")) {
            amountView.setText(String.format("%." + PosSession.getInstance(getContext()).getValueDecimalPlaces() + "f", 0.0));
        } else {
            double totalToPay = Double.parseDouble(changeField.getText().toString().replace(",", "."));
            for (int i = 0; i < extraPaymentCount; i++) {
                EditText valueField = confirmDialog2.findViewById(3101 + i);
                ViewUtils.applyDecimalFormat(getContext(), valueField, 0);
                if (!valueField.getText().toString().matches("")) {
                    totalToPay += Double.parseDouble(valueField.getText().toString().replace(",", "."));
                }
            }
            double itemTotal = sumItemPrices();
            double difference = totalToPay - itemTotal;

            if (difference < 0) {
                changeBox.setBackground(getContext().getApplicationContext().getResources().getDrawable(R.drawable.border_box_red));
                changeTitle.setText(getString(R.string.stMissing));
            } else if (difference > 0) {
                changeBox.setBackground(getContext().getApplicationContext().getResources().getDrawable(R.drawable.border_box_green));
                changeTitle.setText(getString(R.string.stChange));
            } else {
                changeBox.setBackground(getContext().getApplicationContext().getResources().getDrawable(R.drawable.border_box));
                changeTitle.setText(getString(R.string.stChange));
            }
            amountView.setText(String.format("%." + PosSession.getInstance(getContext()).getValueDecimalPlaces() + "f", difference));
        }
    }

    /** The price of the product with the given id in the list, 0 when the list has none. */
    private double priceOf(ArrayList<TransactionResponse> products, int productId) {
        for (TransactionResponse product : products) {
            if (product.getCode() == productId) {
                return product.getAmount();
            }
        }
        return 0;
    }

    private boolean containsTaxRate(int taxRate, ArrayList<ProductOption> dynamicOptions) {
        // A tax rate of 0 never matches any option.
        if (taxRate != 0 && dynamicOptions.size() > 0) {
            for (ProductOption po : dynamicOptions) {
                if (po.getFatherId() == taxRate) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Validates whichever client fields exist in the open dialog, then updates, creates or selects
     * a client. All failing fields are marked at once, and focus goes to the last one checked.
     * Throwing a bare Exception is the only failure signal, and the dialog stays open.
     */
    private void confirmClient(AppCompatDialog dlg) throws Exception {
        String id = "";
        if (codeField != null)
            id = codeField.getText().toString();
        String name = "";
        if (companyNameField != null)
            name = companyNameField.getText().toString();
        String address = "";
        if (addressField != null)
            address = addressField.getText().toString();
        String cpf = "";
        if (cnpjField != null)
            cpf = cnpjField.getText().toString();
        String number = "";
        if (addressField2 != null)
            number = addressField2.getText().toString();
        String neighborhood = "";
        if (districtField != null)
            neighborhood = districtField.getText().toString();
        String zipCode = "";
        if (zipCodeField != null)
            zipCode = zipCodeField.getText().toString();
        String city = "";
        if (cityField != null)
            city = cityField.getText().toString();
        String complement = "";
        if (complementField != null)
            complement = complementField.getText().toString();
        String communicationMethod = "";
        if (clientNameInput != null)
            communicationMethod = clientNameInput.getText().toString();
        String category = "";
        if (categorySpinner != null)
            category = String.valueOf(categorySpinner.getSelectedItem());
        String contactPhone = "";
        if (phoneField != null)
            contactPhone = phoneField.getText().toString();
        String secondaryPhone = "";
        if (mobileField != null)
            secondaryPhone = mobileField.getText().toString();
        String contactEmail = "";
        if (emailField != null)
            contactEmail = emailField.getText().toString();

        View focusView = null;
        boolean cancel = false;

        if (codeField != null) {
            if (id.isEmpty()) {
                codeField.setError(getString(R.string.error_field_required));
                focusView = codeField;
                cancel = true;
            }
        }
        if (companyNameField != null) {
            if (name.isEmpty()) {
                companyNameField.setError(getString(R.string.error_field_required));
                focusView = companyNameField;
                cancel = true;
            }
        }

        if (addressField != null) {
            if (address.isEmpty()) {
                addressField.setError(getString(R.string.error_field_required));
                focusView = addressField;
                cancel = true;
            }
        }
        if (cnpjField != null) {
            if (cpf.isEmpty()) {
                cnpjField.setError(getString(R.string.error_field_required));
                focusView = cnpjField;
                cancel = true;
            }
        }
        if (cnpjField != null) {
            // Accepted if the value passes either the CNPJ or the CPF check. This runs even after
            // the empty check above has already failed.
            if (!AppUtils.isValidCnpj(cpf) && !AppUtils.isValidCpf(cpf)) {
                cnpjField.setError(getString(R.string.error_invalid_number));
                focusView = cnpjField;
                cancel = true;
            }
        }

        if (addressField2 != null) {
            if (number.isEmpty()) {
                addressField2.setError(getString(R.string.error_field_required));
                focusView = addressField2;
                cancel = true;
            }
        }
        if (districtField != null) {
            if (neighborhood.isEmpty()) {
                districtField.setError(getString(R.string.error_field_required));
                focusView = districtField;
                cancel = true;
            }
        }
        if (zipCodeField != null) {
            if (zipCode.isEmpty()) {
                zipCodeField.setError(getString(R.string.error_field_required));
                focusView = zipCodeField;
                cancel = true;
            }
        }
        if (cityField != null) {
            if (city.isEmpty()) {
                cityField.setError(getString(R.string.error_field_required));
                focusView = cityField;
                cancel = true;
            }
        }

        if (cancel) {
            if (focusView != null) {
                focusView.requestFocus();
            }
            throw new Exception();
        } else {

            // Read before saving and only used to switch the add-client button to the edit icon
            // after a successful save.
            boolean newClientAllowed = PaymentProcessor.getInstance(getContext()).hasSetting("NewClient");
            // A non-empty code edits the client currently set on the processor. Without one, it
            // creates a new organization under that code. If the save fails, nothing is refreshed
            // and the dialog stays open.
            if (!id.isEmpty()) {
                Organization c = PaymentProcessor.getInstance(getContext()).getCompany();
                if (c != null) {
                    if (PaymentProcessor.getInstance(getContext()).saveOrganization(c.getIdOrganization(), name, address, cpf, number, neighborhood, zipCode, city, complement, communicationMethod, category, ibgeCode, contactPhone, secondaryPhone, contactEmail)) {

                        PosSession.getInstance(getContext()).loadOrganizations();

                        clientList = PosSession.getInstance(getContext()).getOrganizations();
                        clientLabels = PosSession.getInstance(getContext()).getOrganizationSummaries();
                        String[] models = new String[clientLabels.size()];

                        String clName = "";
                        // Relies on getOrganizationSummaries and getOrganizations returning lists in the same
                        // order, since the index found here picks the customer from clientList.
                        for (int i = 0; i < clientLabels.size(); i++) {
                            models[i] = clientLabels.get(i).getAddress();
                            if (clientLabels.get(i).getName().equals(id)) {
                                clName = clientLabels.get(i).getAddress();
                                PaymentProcessor.getInstance(getContext()).setCustomer(clientList.get(i));
                                break;
                            }
                        }
                        clientAdapter = new ArrayAdapter<>(getContext(), R.layout.dropdown_item, R.id.text1, models);
                        clientAdapter.notifyDataSetChanged();
                        clientField.setText(clName);
                        if (null != addClientButton && newClientAllowed) {
                            addClientButton.setImageResource(R.drawable.ic_edit_solid);
                        }
                        dlg.dismiss();
                        return;
                    }
                } else {
                    if (PaymentProcessor.getInstance(getContext()).saveOrganization(id, name, address, cpf, number, neighborhood, zipCode, city, complement, communicationMethod, category, ibgeCode, contactPhone, secondaryPhone, contactEmail)) {

                        PosSession.getInstance(getContext()).loadOrganizations();

                        clientList = PosSession.getInstance(getContext()).getOrganizations();
                        clientLabels = PosSession.getInstance(getContext()).getOrganizationSummaries();
                        String[] models = new String[clientLabels.size()];

                        String clName = "";
                        for (int i = 0; i < clientLabels.size(); i++) {
                            models[i] = clientLabels.get(i).getAddress();
                            if (clientLabels.get(i).getName().equals(id)) {
                                clName = clientLabels.get(i).getAddress();
                                PaymentProcessor.getInstance(getContext()).setCustomer(clientList.get(i));
                                break;
                            }
                        }
                        clientAdapter = new ArrayAdapter<>(getContext(), R.layout.dropdown_item, R.id.text1, models);
                        clientAdapter.notifyDataSetChanged();
                        clientField.setText(clName);
                        if (null != addClientButton && newClientAllowed) {
                            addClientButton.setImageResource(R.drawable.ic_edit_solid);
                        }
                        dlg.dismiss();
                        return;
                    }
                }
            } else if (!cpf.isEmpty()) {

                Organization c = PaymentProcessor.getInstance(getContext()).findCompanyByCode(cpf);

                if (c != null) {
                    PaymentProcessor.getInstance(getContext()).saveCustomer(c, "");
                    PaymentProcessor.getInstance(getContext()).setCustomer(c);
                    String[] models = new String[clientLabels.size()];
                    String clName = "";
                    for (int i = 0; i < clientLabels.size(); i++) {
                        models[i] = clientLabels.get(i).getAddress();
                        // Entries with a null or empty user are skipped, so they can never match
                        // the document number.
                        if (clientLabels.get(i).getUser() != null && !clientLabels.get(i).getUser().isEmpty() && clientLabels.get(i).getUser().equals(cpf)) {
                            clName = clientLabels.get(i).getAddress();
                            PaymentProcessor.getInstance(getContext()).setCustomer(clientList.get(i));
                            break;
                        }
                    }
                    clientAdapter = new ArrayAdapter<>(getContext(), R.layout.dropdown_item, R.id.text1, models);
                    clientAdapter.notifyDataSetChanged();
                    clientField.setText(clName);
                    if (null != addClientButton && newClientAllowed) {
                        addClientButton.setImageResource(R.drawable.ic_edit_solid);
                    }
                } else {
                    PaymentProcessor.getInstance(getContext()).saveCustomer(null, cpf);
                    PaymentProcessor.getInstance(getContext()).setSearchText(cpf);
                    clientField.setText(cpf);
                }
                dlg.dismiss();

            }
        }
    }

    /**
     * Returns true when currentCategory equals targetCategory, lies up to five levels below it in
     * the register tree, or when targetCategory is 0, which matches every category. Deeper
     * descendants are not found. Any exception is logged and the result is false.
     */
    private boolean isDescendantCategory(int currentCategory, int targetCategory) {
        try {
            // A target of 0 short-circuits before the tree is loaded, so it matches even when
            // getGroupTree would fail.
            if (targetCategory == 0 || targetCategory == currentCategory) return true;
            ArrayList<TreeNode> tnList = PosSession.getInstance(getContext()).getGroupTree();
            // Only the node whose id equals targetCategory is searched. A null children list at
            // any level ends that branch.
            for (TreeNode t1 : tnList) {
                if (t1.getId() == targetCategory) {
                    if (t1.getChildren() != null) {
                        for (TreeNode t2 : t1.getChildren()) {
                            if (t2.getId() == currentCategory) {
                                return true;
                            } else {
                                if (t2.getChildren() != null) {
                                    for (TreeNode t3 : t2.getChildren()) {
                                        if (t3.getId() == currentCategory) {
                                            return true;
                                        } else {
                                            if (t3.getChildren() != null) {
                                                for (TreeNode t4 : t3.getChildren()) {
                                                    if (t4.getId() == currentCategory) {
                                                        return true;
                                                    } else {
                                                        if (t4.getChildren() != null) {
                                                            for (TreeNode t5 : t4.getChildren()) {
                                                                if (t5.getId() == currentCategory) {
                                                                    return true;
                                                                } else {
                                                                    if (t5.getChildren() != null) {
                                                                        for (TreeNode t6 : t5.getChildren()) {
                                                                            if (t6.getId() == currentCategory) {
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
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void sizeDialog(AppCompatDialog dialog, String buttonId) {
        int fallbackWidth = 0;
        for (int j = 0; j < settings.getButtons().size(); j++) {
            if (settings.getButtons().get(j).getWindow().equals(buttonId)) {
                int styleCode = settings.getButtons().get(j).getStyleId();
                for (int m = 0; m < settings.getLayout().getButtons().size(); m++) {
                    if (styleCode == settings.getLayout().getButtons().get(m).getId()) {
                        // += adds the style width of every button config sharing this id, so
                        // duplicate configs widen the dialog. Only the first matching style in
                        // each config counts.
                        fallbackWidth += settings.getLayout().getButtons().get(m).getWidth();
                        break;
                    }
                }
            }
        }
        android.view.Display display = getActivity().getWindowManager().getDefaultDisplay();
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        display.getRealMetrics(metrics);
        float screenWidth = metrics.widthPixels;
        int defaultWidth = defaultPaymentType * 2;
        // A summed width larger than the real screen width falls back to twice defaultPaymentType.
        if (fallbackWidth > screenWidth) {
            fallbackWidth = defaultWidth;
        }
        boolean sized = false;
        int height = 0;
        // The first dialog entry for this id with a positive width overrides the width computed
        // above, including the screen-width fallback. It is also the only place a fixed height can
        // come from.
        for (int j = 0; j < settings.getDialogs().size(); j++) {
            if (settings.getDialogs().get(j).getContextLabel().equals(buttonId) && settings.getDialogs().get(j).getWidth() > 0) {
                sized = true;
                defaultWidth = settings.getDialogs().get(j).getWidth();
                height = settings.getDialogs().get(j).getHeight();
                break;
            }
        }
        if (sized) {
            fallbackWidth = defaultWidth;
        }
        int margin = settings.getLayout().getDialogBorder();
        dialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // copyFrom keeps the window's other attributes. Only width, height and y are replaced.
        params.copyFrom(dialog.getWindow().getAttributes());
        // The margin is added on both sides, so a 400-pixel width with a margin of 12 gives a
        // 424-pixel window.
        params.width = fallbackWidth + margin * 2;
        if (height > 0) {
            int offset = (int) ((screenWidth - fallbackWidth) / 2.0f);
            params.y = offset;
            params.height = height + margin * 2;
        } else {
            // -2 is WindowManager.LayoutParams.WRAP_CONTENT. Without a configured height the
            // dialog fits its content and sits 50 pixels below the top edge that the TOP gravity
            // sets.
            params.height = -2;
            params.y = 50;
        }
        dialog.getWindow().setAttributes(params);
    }

    /**
     * The main spinner's method id comes first, then one id per extra row. A row whose spinner is
     * missing, or whose text matches no method name, adds nothing, so list positions need not
     * match row numbers. Names are compared by exact displayed text, and the first method with
     * that name wins.
     */
    private ArrayList<Integer> collectPaymentIds(AppCompatDialog dialog) {
        ArrayList<Integer> paymentIds = new ArrayList<>();
        if (paymentModeSpinner != null) {
            for (int j = 0; j < paymentMethods.size(); j++) {
                if (paymentMethods.get(j).getName().equals(String.valueOf(paymentModeSpinner.getSelectedItem()))) {
                    paymentIds.add(paymentMethods.get(j).getId());
                    break;
                }
            }
        }
        // Extra payment rows use spinner ids starting at 3001
        for (int j2 = 0; j2 < extraPaymentCount; j2++) {
            Spinner spinner = dialog.findViewById(j2 + 3001);
            if (spinner != null) {
                for (int m = 0; m < paymentMethods.size(); m++) {
                    if (paymentMethods.get(m).getName().equals(String.valueOf(spinner.getSelectedItem()))) {
                        paymentIds.add(paymentMethods.get(m).getId());
                        break;
                    }
                }
            }
        }
        return paymentIds;
    }

    /**
     * Uses the same width rules as sizeDialog, then fits the scanner inside that width keeping its
     * aspect ratio and centres it with equal side margins.
     */
    private void sizeScannerView(DecoratedBarcodeView barcodeView, int scannerWidth, int scannerHeight, String buttonId) {
        int fallbackWidth = 0;
        for (int j = 0; j < settings.getButtons().size(); j++) {
            if (settings.getButtons().get(j).getWindow().equals(buttonId)) {
                int styleCode = settings.getButtons().get(j).getStyleId();
                for (int m = 0; m < settings.getLayout().getButtons().size(); m++) {
                    if (styleCode == settings.getLayout().getButtons().get(m).getId()) {
                        fallbackWidth += settings.getLayout().getButtons().get(m).getWidth();
                        break;
                    }
                }
            }
        }
        android.view.Display display = getActivity().getWindowManager().getDefaultDisplay();
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        display.getRealMetrics(metrics);
        float screenWidth = metrics.widthPixels;
        int defaultWidth = defaultPaymentType * 2;
        if (fallbackWidth > screenWidth) {
            fallbackWidth = defaultWidth;
        }
        boolean sized = false;
        for (int j2 = 0; j2 < settings.getDialogs().size(); j2++) {
            if (settings.getDialogs().get(j2).getContextLabel().equals(buttonId) && settings.getDialogs().get(j2).getWidth() > 0) {
                sized = true;
                defaultWidth = settings.getDialogs().get(j2).getWidth();
                break;
            }
        }
        if (sized) {
            fallbackWidth = defaultWidth;
        }
        if (scannerWidth > fallbackWidth) {
            // An 800x600 scanner fitted into 400 gives a ratio of 0.5 and a size of 400x300. A
            // 300-wide scanner keeps its size and gets margins of (400-300)/2 = 50.
            float ratio = (float) fallbackWidth / (float) scannerWidth;
            scannerWidth = fallbackWidth;
            scannerHeight = (int) (scannerHeight * ratio);
        }
        int margin = (fallbackWidth - scannerWidth) / 2;
        if (margin < 0) {
            margin = 0;
        }
        // Weight 0 keeps the LinearLayout from giving this view any spare space.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(scannerWidth, scannerHeight, 0.0f);
        params.setMargins(margin, 0, margin, 0);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        barcodeView.setLayoutParams(params);
    }

    /**
     * Ends the current sale and resets the screen. Without allocations it throws after already
     * showing a toast, and the message depends on hasOverdueCash.
     */
    private void clearSale() throws Exception {
        if (PosSession.getInstance(getActivity()).hasAllocations()) {
            if (settings.isSaveClearedSales()) {
                // Saving cleared sales submits the sale. Otherwise it only marks the order DISABLED.
                PaymentProcessor.getInstance(getActivity()).processSaleOrGiftOperation(false, PosSession.getInstance(getActivity()).getOperationMode());
            } else {
                OrderOperations.getInstance(getActivity()).updateOrderStatus(PosConstants.ActivationState.DISABLED.getCode());
            }
            // The current sale is handed to the processor before initSession reinitialises the
            // session.
            PaymentProcessor.getInstance(getActivity()).setOrder(PosSession.getInstance(getActivity()).getSale());
            PosSession.getInstance(getActivity()).setSale(null);
            PosSession.getInstance(getActivity()).initializeSale();
            if (clientField != null) {
                clientField.setText("");
            }
            if (addClientButton != null && PaymentProcessor.getInstance(getActivity()).hasSetting("NewClient")) {
                addClientButton.setImageResource(br.com.torvelio.pdvdroid.R.drawable.ic_plus_circle_solid);
            }
            PaymentProcessor.getInstance(getActivity()).setCustomer(null);
            newOrderDisplay();
            // The ENABLED orders are reloaded and the filter cleared so the list matches the reset
            // session.
            enabledOrders = PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
            filterSales("");
        } else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
            app.sync.ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
            throw new Exception(getString(R.string.stCashMustCloseError));
        } else {
            app.sync.ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
            throw new Exception(getString(R.string.stCashNotOpenedError));
        }
    }

    private void bindButton(String buttonId, String command, Button button, AppCompatDialog dialog) {
        // Without a command or a button no listener is attached, and the button stays inert
        // without any error.
        if (command == null || command.isEmpty() || button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runCommands(buttonId, command, dialog, v);
            }
        });
    }

    /**
     * Exceptions are printed and swallowed so clearing focus never interrupts the caller.
     */
    private void clearFocus() {
        try {
            if (clientField != null && clientField.hasFocus()) {
                clientField.clearFocus();
            }
            if (productField != null && productField.hasFocus()) {
                productField.clearFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindImageButton(String buttonId, String command, ImageButton button, AppCompatDialog dialog) {
        if (command == null || command.isEmpty() || button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runCommands(buttonId, command, dialog, v);
            }
        });
    }

    /**
     * Only the main value is required, and extra rows with an empty value are skipped. An empty
     * main value flags the field and throws an Exception with no message.
     */
    private void closeCash(AppCompatDialog dialog) throws Exception {
        View focusView;
        boolean invalid;
        String cashValue = valueField.getText().toString();
        String selectedPayment = String.valueOf(paymentModeSpinner.getSelectedItem());

        focusView = null;
        invalid = false;

        if (cashValue.isEmpty()) {
            valueField.setError(getString(R.string.error_field_required));
            focusView = valueField;
            invalid = true;
        }

        if (invalid) {
            focusView.requestFocus();
            throw new Exception();
        } else {
            ArrayList<CashAmount> payments = new ArrayList<>();
            int mainId = 0;
            for (PaymentMethod item : paymentMethods) {
                if (item.getName().equals(selectedPayment)) {
                    mainId = item.getId();
                    break;
                }
            }
            // The comma is replaced by a dot so "12,50" parses as 12.5. mainId stays 0 when no
            // method name matches the spinner text.
            payments.add(new CashAmount(PosSession.getInstance(getActivity()).getCashId(), mainId, Double.parseDouble(cashValue.replace(",", "."))));
            // Extra payment rows: spinner ids start at 3001, value field ids at 3101
            for (int j2 = 0; j2 < extraPaymentCount; j2++) {
                // Spinners use ids 3001 and up and value fields 3101 and up, so extraPaymentCount
                // must stay at 100 or below or the two id ranges overlap.
                Spinner spinner = dialog.findViewById(j2 + 3001);
                EditText editText = dialog.findViewById(j2 + 3101);
                app.sync.ViewUtils.applyDecimalFormat(getActivity(), editText, 0);
                if (spinner == null || editText == null) {
                    continue;
                }
                int optionId = 0;
                for (PaymentMethod item : paymentMethods) {
                    if (item.getName().equals(String.valueOf(spinner.getSelectedItem()))) {
                        optionId = item.getId();
                        break;
                    }
                }
                if (!editText.getText().toString().isEmpty()) {
                    String extraValue = editText.getText().toString();
                    payments.add(new CashAmount(PosSession.getInstance(getActivity()).getCashId(), optionId, Double.parseDouble(extraValue.replace(",", "."))));
                }
            }
            try {
                boolean result = PaymentProcessor.getInstance(getActivity()).closeCash(payments);
                if (result) {
                    app.sync.ViewUtils.showToast(getActivity(), getString(R.string.stCashClosedSuccess), Toast.LENGTH_LONG);
                } else {
                    app.sync.ViewUtils.showToast(getActivity(), getString(R.string.stErrorCashClosed), Toast.LENGTH_LONG);
                    throw new Exception(getString(R.string.stErrorCashClosed));
                }
            } catch (Exception e) {
                app.sync.ViewUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
                throw new Exception(e.getMessage());
            }
            closePos();
            dialog.dismiss();
        }
    }

    /**
     * For PRODUCT_OPTIONS the price is the product's base amount plus getMin of every selected
     * option, and a described item is added. Other types use only the first selection. The dialog
     * is dismissed even when nothing was added.
     */
    private void confirmEditOptions(AppCompatDialog dialog) {
        if (gridColumns == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
            double productPrice = 0;
            int code = PosSession.getInstance(getActivity()).getFiscalSettings().getInstallmentCount();
            // The base amount stays 0 when the session's product code is not in cartItems.
            for (TransactionResponse cartItem : cartItems) {
                if (cartItem.getCode() == code) {
                    productPrice = cartItem.getAmount();
                    break;
                }
            }
            String serial = "";
            ArrayList<String> productOptions = new ArrayList<>();
            double totalOptions = 0.0;
            for (int s = 0; s < selectedIndices.size(); s++) {
                int idx = selectedIndices.get(s);
                if (idx > -1 && categoryItems != null && categoryItems.size() > 0) {
                    if (categoryItems.get(idx) != null) {
                        totalOptions = totalOptions + categoryItems.get(idx).getMin();
                        // Codes are joined with a trailing space, for example "A B ".
                        serial = serial + String.format("%s ", categoryItems.get(idx).getCode());
                        productOptions.add(categoryItems.get(idx).getName());
                    }
                }
            }
            PosSession.getInstance(getActivity()).getFiscalSettings().setStatus(gridColumns);
            // Resetting the discount keeps an earlier discount from carrying into the new item.
            PosSession.getInstance(getActivity()).getFiscalSettings().setDiscount(0);
            // A base of 10.00 with options of 2.00 and 1.50 gives 13.50.
            PosSession.getInstance(getActivity()).getFiscalSettings().setTotal(productPrice + totalOptions);
            PosSession.getInstance(getActivity()).getFiscalSettings().setCustomerName(serial);
            PosSession.getInstance(getActivity()).getFiscalSettings().setItems(productOptions);
            PaymentProcessor.getInstance(getActivity()).addDescribedItem();
            newOrderDisplay();
        } else {
            int index = -1;
            if (selectedIndices.size() > 0) {
                index = selectedIndices.get(0);
            }
            if (index > -1 && categoryItems != null && categoryItems.size() > 0) {
                if (categoryItems.get(index) != null) {
                    double productPrice = categoryItems.get(index).getMin();
                    // Only PRODUCT_OPTION adds the base amount. Other types price the option on
                    // its own.
                    if (gridColumns == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) {
                        int code = PosSession.getInstance(getActivity()).getFiscalSettings().getInstallmentCount();
                        double amount = 0;
                        for (TransactionResponse cartItem : cartItems) {
                            if (cartItem.getCode() == code) {
                                amount = cartItem.getAmount();
                                break;
                            }
                        }
                        productPrice = productPrice + amount;
                    }
                    PosSession.getInstance(getActivity()).getFiscalSettings().setTotal(productPrice);
                    String description = categoryItems.get(index).getCode();
                    String productCode = categoryItems.get(index).getName();
                    PosSession.getInstance(getActivity()).getFiscalSettings().setStatus(gridColumns);
                    PosSession.getInstance(getActivity()).getFiscalSettings().setDiscount(0);
                    PosSession.getInstance(getActivity()).getFiscalSettings().setReceiptUrl(description);
                    PosSession.getInstance(getActivity()).getFiscalSettings().setTransactionId(productCode);
                    PaymentProcessor.getInstance(getActivity()).addItemToSale();
                    newOrderDisplay();
                }
            }
        }
        dialog.dismiss();
    }

    /**
     * Each failure path shows a toast, dismisses pendingDialog if it is showing, and throws. A
     * false result from saveOrder throws nothing and leaves the sale in place.
     */
    private void checkOrderReady() throws Exception {
        if (!PosSession.getInstance(getActivity()).isLoaded()) {
            app.sync.ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
            if (pendingDialog != null && pendingDialog.isShowing()) {
                pendingDialog.dismiss();
            }
            throw new Exception(getString(R.string.error_partner));
        } else if (PosSession.getInstance(getActivity()).hasAllocations()) {
            if (PosSession.getInstance(getActivity()).getSale().getItems().size() > 0) {
                progressOverlay.show();
                if (PaymentProcessor.getInstance(getActivity()).saveOrder()) {
                    app.sync.ViewUtils.showToast(getActivity(), getString(R.string.stOrderSuccess), Toast.LENGTH_LONG);
                    PosSession.getInstance(getActivity()).startNewSale();
                    enabledOrders = PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                    filterSales("");
                }
                progressOverlay.hide();
            } else {
                app.sync.ViewUtils.showToast(getActivity(), getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
                // For an empty sale the processor is reset before throwing.
                PaymentProcessor.getInstance(getActivity()).reset();
                if (pendingDialog != null && pendingDialog.isShowing()) {
                    pendingDialog.dismiss();
                }
                throw new Exception(getString(R.string.stNoProductsError));
            }
        } else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
            app.sync.ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
            if (pendingDialog != null && pendingDialog.isShowing()) {
                pendingDialog.dismiss();
            }
            throw new Exception(getString(R.string.stCashMustCloseError));
        } else {
            app.sync.ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
            if (pendingDialog != null && pendingDialog.isShowing()) {
                pendingDialog.dismiss();
            }
            throw new Exception(getString(R.string.stCashNotOpenedError));
        }
    }

    /**
     * Updates the selection and the price label of the options dialog. PRODUCT_OPTIONS allows many
     * selections and every other type allows one.
     */
    private void toggleSelection(AppCompatDialog dialog, int position, View view) {
        double priceValue = 0;
        if (gridColumns == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
            if (selectedIndices.indexOf(position) > -1) {
                int index = selectedIndices.indexOf(position);
                // index is an int, so remove(int) drops the entry at that list position. Calling
                // remove(position) with the raw int would drop whatever sits at that position
                // instead.
                selectedIndices.remove(index);
                view.setSelected(false);
            } else {
                selectedIndices.add(position);
                view.setSelected(true);
            }
            for (int s = 0; s < selectedIndices.size(); s++) {
                View child = grid.getChildAt(selectedIndices.get(s));
                if (child != null) {
                    child.setSelected(true);
                }
            }
            double amount = 0;
            int code = PosSession.getInstance(getActivity()).getFiscalSettings().getInstallmentCount();
            for (TransactionResponse cartItem : cartItems) {
                if (cartItem.getCode() == code) {
                    amount = cartItem.getAmount();
                    break;
                }
            }
            for (int s = 0; s < selectedIndices.size(); s++) {
                int idx = selectedIndices.get(s);
                if (idx > -1 && categoryItems != null && categoryItems.size() > 0) {
                    if (categoryItems.get(idx) != null) {
                        priceValue = priceValue + categoryItems.get(idx).getMin();
                    }
                }
            }
            priceValue = priceValue + amount;
        } else {
            // A fresh list keeps at most one index selected.
            selectedIndices = new ArrayList<>();
            selectedIndices.add(position);
            view.setSelected(true);
            for (int s = 0; s < selectedIndices.size(); s++) {
                View child = grid.getChildAt(selectedIndices.get(s));
                if (child != null) {
                    child.setSelected(true);
                }
            }
            int index = -1;
            if (selectedIndices.size() > 0) {
                index = selectedIndices.get(0);
            }
            if (index > -1 && categoryItems != null && categoryItems.size() > 0) {
                if (categoryItems.get(index) != null) {
                    priceValue = categoryItems.get(index).getMin();
                    if (gridColumns == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) {
                        int code = PosSession.getInstance(getActivity()).getFiscalSettings().getInstallmentCount();
                        double amount = 0;
                        for (TransactionResponse cartItem : cartItems) {
                            if (cartItem.getCode() == code) {
                                amount = cartItem.getAmount();
                                break;
                            }
                        }
                        priceValue = priceValue + amount;
                    }
                }
            }
        }
        // Price label of the options dialog
        TextView totalView = dialog.findViewById(4000);
        if (totalView != null) {
            // Decimal places come from getValueDecimalPlaces, so a limit of 2 turns 13.5 into "13.50".
            // String.format uses the default locale, so the separator may be a comma.
            String labelText = getResources().getString(R.string.product_xml_value_real) + String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", priceValue);
            totalView.setText(labelText);
        }
    }

    /**
     * Rebuilds the whole list and sets a new adapter on every call.
     */
    private void refreshList() {
        ArrayList<ItemRow> products = new ArrayList<>();
        ArrayList<SaleItem> items = PosSession.getInstance(getActivity()).getSale().getItems();
        for (int j1 = 0; j1 < items.size(); j1++) {
            String productLabel = items.get(j1).getDescription();
            // The barcode is appended after a space only when it is non-empty.
            if (items.get(j1).getBarcode() != null && !items.get(j1).getBarcode().isEmpty()) {
                productLabel = String.format("%s %s", items.get(j1).getDescription(), items.get(j1).getBarcode());
            }
            // Quantity takes its digit count from getQuantityDecimalPlaces and price from getValueDecimalPlaces.
            // Values of 3 and 2 give "1.000" and "4.50".
            products.add(new ItemRow(
                    String.format("%." + PosSession.getInstance(getActivity()).getQuantityDecimalPlaces() + "f", items.get(j1).getQuantity()),
                    productLabel,
                    String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", items.get(j1).getTotalPrice()),
                    items.get(j1).isSelected()
            ));
        }
        OrderItemAdapter rightadapter = new OrderItemAdapter(getActivity(), products, settings);
        itemList.setAdapter(rightadapter);
    }

    /**
     * Reads the keyboard mode from the payment method setting, a list such as
     * "Foo,1;SetKeyboardMode,2", which gives mode 2. Without the key, or with an empty value,
     * KEYBOARD_ON stays. A non-numeric value makes parseInt throw.
     */
    private void setupKeyboardMode(final AutoCompleteTextView editText) {
        int keyboardMode = KeyboardMode.KEYBOARD_ON.getCode();
        // Settings are stored as "key,value;key,value;..."
        String savedData = settings.getMainWindowFunction();
        if (savedData != null && !savedData.isEmpty()) {
            String[] formPaymentList = savedData.split(";");
            for (String formPayment : formPaymentList) {
                String[] d = formPayment.split(",");
                String key = d[0];
                String value = d.length > 1 ? d[1] : "";
                if (key.equals("SetKeyboardMode")) {
                    if (!value.isEmpty()) {
                        keyboardMode = Integer.parseInt(value);
                    }
                    // Only the first SetKeyboardMode entry counts, even when its value is empty.
                    break;
                }
            }
        }
        // Off hides the keyboard on every focus change, and alphanumeric mode on a non-numeric
        // field does the same. Every other mode shows the keyboard on focus and hides it on blur.
        if (keyboardMode != KeyboardMode.KEYBOARD_OFF.getCode()) {
            // Only an input type exactly equal to TYPE_CLASS_NUMBER keeps the soft keyboard here.
            // A number field with any extra flag is handled as text.
            if (keyboardMode == KeyboardMode.KEYBOARD_ON_ALPHANUMERIC.getCode() && editText.getInputType() != InputType.TYPE_CLASS_NUMBER) {
                editText.setShowSoftInputOnFocus(false);
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // Posted so the hide runs after the current focus change has been handled.
                        // It runs both when focus is gained and when it is lost.
                        editText.post(new Runnable() {
                            @Override
                            public void run() {
                                // Any exception from getting the input manager or from hiding the
                                // keyboard is printed and swallowed, and the keyboard stays as it
                                // was.
                                try {
                                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                });
            } else {
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View arg0, boolean isFocused) {
                        if (isFocused) {
                            editText.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // 1 is InputMethodManager.SHOW_IMPLICIT.
                                        inputManager.showSoftInput(editText, 1);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // On blur the keyboard is hidden at once, using the window token of
                            // the view that lost focus.
                            try {
                                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        } else {
            editText.setShowSoftInputOnFocus(false);
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Rebuilds the grid from enabledOrders, keeping only orders whose type equals the filter
     * parsed as an integer; "2" keeps type 2. A null or empty filter shows every enabled order,
     * and a non-numeric one makes parseInt throw. Nothing happens while categoryGrid is null.
     */
    private void filterSales(String filter) {
        if (categoryGrid != null) {
            ArrayList<ProductItem> productItems = new ArrayList<>();
            ArrayList<PosOrder> filtered_list;
            filtered_list = enabledOrders;
            if (filter != null && !filter.isEmpty()) {
                int orderType = Integer.parseInt(filter);
                filtered_list = new ArrayList<>();
                for (PosOrder o : enabledOrders) {
                    if (o.getType() == orderType) {
                        filtered_list.add(o);
                    }
                }
            }
            for (PosOrder cat : filtered_list) {
                byte[] image = cat.getImage();
                Bitmap bitmap = null;
                if (image != null && image.length > 0) {
                    bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                } else {
                    // Orders with no image bytes get the no_image drawable.
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
                }
                // Each flag is true only when the status equals that state's code. Any other
                // status leaves all four flags false.
                ProductItem cItem = new ProductItem(cat.getIdPosOrder(), cat.getAlternateCode(),
                        bitmap,
                        (cat.getOrderStatus() == ActivationState.CLOSED.getCode()),
                        (cat.getOrderStatus() == ActivationState.FINISHED.getCode()),
                        (cat.getOrderStatus() == ActivationState.LOCKED.getCode()),
                        (cat.getOrderStatus() == ActivationState.DELIVERY.getCode())
                );
                productItems.add(cItem);
            }
            // A new adapter replaces the old one on every call, so orderAdapter always refers to
            // the one shown.
            orderAdapter = new ProductGridAdapter(getActivity(), productItems, settings);
            categoryGrid.setAdapter(orderAdapter);
        }
    }

    /**
     * Picks the soft keyboard behaviour from the window setting named by viewTag. When usedForCode
     * is false, only the focus is cleared and the field's listeners are left alone.
     */
    private void configureEditKeyboard(EditText editText, boolean usedForCode, String viewTag) {
        clearFocus();
        if (usedForCode) {
            // Window settings are looked up by dialog name without its numeric suffix
            if (viewTag != null && !viewTag.isEmpty()) {
                // All digits are removed, so "ClientDialog0" and "ClientDialog1" both use the
                // settings of "ClientDialog".
                viewTag = viewTag.replaceAll("\\d", "");
            }
            int keyboardMode = KeyboardMode.KEYBOARD_ON.getCode();
            // Every window with a matching name is scanned with no early exit, so a later match
            // that carries SetKeyboardMode overrides an earlier one. A null viewTag matches
            // nothing and keeps KEYBOARD_ON.
            for (int i = 0; i < settings.getDialogs().size(); i++) {
                if (settings.getDialogs().get(i).getContextLabel().equals(viewTag)) {
                    String savedData = settings.getDialogs().get(i).getCommands();
                    if (savedData != null && !savedData.isEmpty()) {
                        String[] formPaymentList = savedData.split(";");
                        for (String formPayment : formPaymentList) {
                            String[] d = formPayment.split(",");
                            String key = d[0];
                            String value = d.length > 1 ? d[1] : "";
                            if (key.equals("SetKeyboardMode")) {
                                if (!value.isEmpty()) {
                                    keyboardMode = Integer.parseInt(value);
                                }
                                break;
                            }
                        }
                    }
                }
            }
            if (keyboardMode != KeyboardMode.KEYBOARD_OFF.getCode()) {
                // Unlike setupKeyboardMode, this also treats decimal number fields as numeric, so
                // they keep the soft keyboard in alphanumeric mode.
                if (keyboardMode == KeyboardMode.KEYBOARD_ON_ALPHANUMERIC.getCode() && editText.getInputType() != InputType.TYPE_CLASS_NUMBER && editText.getInputType() != (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
                    editText.setShowSoftInputOnFocus(false);
                    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                            editText.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View arg0, boolean isFocused) {
                            if (isFocused) {
                                editText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputManager.showSoftInput(editText, 1);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                try {
                                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
                }
            } else {
                editText.setShowSoftInputOnFocus(false);
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        editText.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Builds the grid the same way as filterSales, but from the given list and with no type
     * filter.
     */
    private void showSales(ArrayList<PosOrder> orders) {
        if (categoryGrid != null) {
            ArrayList<ProductItem> productItems = new ArrayList<>();
            for (PosOrder cat : orders) {
                byte[] image = cat.getImage();
                Bitmap bitmap = null;
                if (image != null && image.length > 0) {
                    bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
                }
                ProductItem cItem = new ProductItem(cat.getIdPosOrder(), cat.getAlternateCode(),
                        bitmap,
                        (cat.getOrderStatus() == ActivationState.CLOSED.getCode()),
                        (cat.getOrderStatus() == ActivationState.FINISHED.getCode()),
                        (cat.getOrderStatus() == ActivationState.LOCKED.getCode()),
                        (cat.getOrderStatus() == ActivationState.DELIVERY.getCode())
                );
                productItems.add(cItem);
            }
            orderAdapter = new ProductGridAdapter(getActivity(), productItems, settings);
            categoryGrid.setAdapter(orderAdapter);
        }
    }

    /**
     * Saves the description typed in companyNameField2 and refreshes the grid. An empty
     * description marks the field, focuses it and throws an Exception with no message, which
     * leaves the dialog open. The caller must handle that exception.
     */
    private void confirmOrderName(AppCompatDialog dialog) throws Exception {
        View currentView = null;
        boolean fieldsErrror = false;
        String description = companyNameField2.getText().toString();

        if (description.isEmpty()) {
            fieldsErrror = true;
            companyNameField2.setError(getString(R.string.error_field_required));
            currentView = companyNameField2;
        }

        if (fieldsErrror) {
            currentView.requestFocus();
            throw new Exception();
        }

        // A description made only of spaces passes the check above and is saved as an empty string
        // after trim.
        OrderOperations.getInstance(getActivity()).updateDescription(description.trim());

        // The list is reloaded after the update so the grid shows the new description. The dialog
        // is dismissed only once this succeeds, and newOrderDisplay runs last.
        enabledOrders = PosSession.getInstance(getActivity()).getVisibleItems(ActivationState.ENABLED.getCode());
        filterSales("");

        dialog.dismiss();

        newOrderDisplay();
    }

    /**
     * Opens the dialog for cancelling a recent sale. Any open push order dialog is dismissed
     * before this one is created.
     */
    public void cancelSale() {
        clearFocus();

        AlertDialog.Builder builderSingle = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, "CancelSaleDialog", "");

        builderSingle.setView(getLayoutInflater().inflate(R.layout.dialog_cancel_sale, null));

        if (pushOrderDialog != null) {
            pushOrderDialog.dismiss();
        }

        cancelSaleDialog = builderSingle.create();
        setFullscreenFlags(cancelSaleDialog);

        sizeDialog(cancelSaleDialog, "CancelSaleDialog");
        // The builder's view is only installed once the dialog is shown, so the spinner lookup and
        // the button layout below must stay after show() or findViewById returns null.
        cancelSaleDialog.show();

        layoutButtons(cancelSaleDialog, "CancelSaleDialog");

        cancelSaleSpinner = cancelSaleDialog.findViewById(R.id.spinnerCancelSale);

        // The list is kept in a field so that it matches what the spinner shows.
        cancelableProducts = PaymentProcessor.getInstance(getActivity()).getRecentSales();
        PaymentSpinnerAdapter cancelRatesAdapter = new PaymentSpinnerAdapter(getActivity(), cancelableProducts, settings);
        cancelSaleSpinner.setAdapter(cancelRatesAdapter);

        runWindowCommands("CancelSaleDialog", "");

        dismissAfterDelay(cancelSaleDialog, "CancelSaleDialog");
        ViewUtils.disableOutsideCancel(cancelSaleDialog, settings, "CancelSaleDialog");
    }

    /**
     * <h1>openClientDialog</h1>
     * <p>
     * This function opens a client dialog.
     */
    public void openClientDialog(String flags) {

        // Nothing opens until the session is loaded; otherwise only the error toast is shown.
        boolean gateway = PosSession.getInstance(getActivity()).isLoaded();

        if (gateway) {
            // flags becomes part of the dialog name used for the title, size, buttons and keyboard
            // settings. The commands, delayed dismissal and outside-touch handling at the end use
            // the plain "ClientDialog".
            String dialogName = String.format("%s%s", "ClientDialog", flags);
            AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, dialogName, "");

            int dialog = R.layout.dialog_client;
            // "1" shows the tax number layout only; any other value uses the full client layout.
            if (flags.equals("1")) {
                dialog = R.layout.dialog_tax_number;
            }

            builder.setView(getLayoutInflater().inflate(dialog, null));

            clientDialog = builder.create();
            setFullscreenFlags(clientDialog);

            sizeDialog(clientDialog, dialogName);
            // As with the cancel dialog, every findViewById below needs the dialog to be shown
            // already.
            clientDialog.show();

            layoutButtons(clientDialog, dialogName);

            // A font size of 0 falls back to 14 sp. This local variable hides the fontSize field.
            int fontSize = settings.getLayout().getDialogFontSize();
            if (fontSize == 0) {
                fontSize = 14;
            }

            // All field references are reset so that none keeps pointing at a view of a previously
            // opened dialog. With flags "1" only cnpjField is bound again, and any other flags
            // value leaves them all null.
            codeField = null;
            companyNameField = null;
            addressField = null;
            cnpjField = null;
            addressField2 = null;
            complementField = null;
            clientNameInput = null;
            districtField = null;
            zipCodeField = null;
            cityField = null;
            phoneField = null;
            mobileField = null;
            emailField = null;
            categorySpinner = null;

            if (flags.equals("0")) {
                codeField = clientDialog.findViewById(R.id.etCode);
                configureEditKeyboard(codeField, true, dialogName);
                // This value is overwritten below when a current client exists.
                codeField.setText(PaymentProcessor.getInstance(getActivity()).nextCode());
                companyNameField = clientDialog.findViewById(R.id.etDescription);
                configureEditKeyboard(companyNameField, true, dialogName);
                addressField = clientDialog.findViewById(R.id.etFantasy);
                configureEditKeyboard(addressField, true, dialogName);
                cnpjField = clientDialog.findViewById(R.id.etTaxNumber);
                configureEditKeyboard(cnpjField, true, dialogName);
                addressField2 = clientDialog.findViewById(R.id.etAddress);
                configureEditKeyboard(addressField2, true, dialogName);
                complementField = clientDialog.findViewById(R.id.etComplement);
                configureEditKeyboard(complementField, true, dialogName);
                clientNameInput = clientDialog.findViewById(R.id.etDoorNumber);
                configureEditKeyboard(clientNameInput, true, dialogName);
                districtField = clientDialog.findViewById(R.id.etNeighborhood);
                configureEditKeyboard(districtField, true, dialogName);
                zipCodeField = clientDialog.findViewById(R.id.etZipCode);
                configureEditKeyboard(zipCodeField, true, dialogName);
                cityField = clientDialog.findViewById(R.id.etCity);
                configureEditKeyboard(cityField, true, dialogName);
                phoneField = clientDialog.findViewById(R.id.etPhone);
                configureEditKeyboard(phoneField, true, dialogName);
                mobileField = clientDialog.findViewById(R.id.etMobile);
                configureEditKeyboard(mobileField, true, dialogName);
                emailField = clientDialog.findViewById(R.id.etEmail);
                configureEditKeyboard(emailField, true, dialogName);
                categorySpinner = clientDialog.findViewById(R.id.spinnerState);

                codeField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                companyNameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                addressField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                cnpjField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                addressField2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                complementField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                clientNameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                districtField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                zipCodeField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                cityField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                phoneField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                mobileField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

                // Each field passes its key events to handleKeyEvent, whose result decides whether
                // the event is consumed.
                codeField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                companyNameField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                addressField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                cnpjField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                addressField2.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                complementField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                clientNameInput.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                districtField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                zipCodeField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                cityField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                phoneField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                mobileField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                emailField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                // Preselects the state whose item text equals the enterprise's recipient document.
                // With no match, the spinner keeps its default.
                final SpinnerAdapter stateAdapter = categorySpinner.getAdapter();

                Invoice enterprise = PosSession.getInstance(getActivity()).getEnterprise();
                if (enterprise != null) {
                    String search = enterprise.getRecipientDocument();
                    for (int ind = 0; ind < stateAdapter.getCount(); ind++) {
                        if (String.valueOf(stateAdapter.getItem(ind)).equals(search)) {
                            categorySpinner.setSelection(ind);
                            break;
                        }
                    }
                }

                // Focus is requested only after every configureEditKeyboard call, because each of
                // those calls starts with clearFocus.
                codeField.requestFocus();

                // Looks up the address for the typed zip code and fills in the empty fields
                zipCodeField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The lookup goes over the network, which Android forbids on the main
                        // thread. A new thread starts on every change to the zip code and none is
                        // cancelled. Replies can arrive in any order, and the last one to finish
                        // sets ibgeCode and the state.
                        Thread t = new Thread() {
                            public void run() {
                                try {
                                    ViaCEPClient client = new ViaCEPClient();
                                    // The text is read when the thread runs, not when the change
                                    // happened, and it is passed on unformatted. Any failure of
                                    // the lookup is printed and ignored, and the fields stay as
                                    // they are.
                                    ViaCEPEndereco endereco = client.getEndereco(zipCodeField.getText().toString());
                                    if (endereco != null) {
                                        // The Thread wrapper is used only as a Runnable:
                                        // runOnUiThread calls its run() on the UI thread, and no
                                        // second thread starts. The field updates must happen
                                        // there, not on the lookup thread.
                                        getActivity().runOnUiThread(new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only empty fields are filled, so values already
                                                // typed or loaded survive. ibgeCode and the state
                                                // selection are overwritten on every reply.
                                                if (addressField2.getText().toString().isEmpty()) {
                                                    addressField2.setText(endereco.getLogradouro());
                                                }
                                                if (complementField.getText().toString().isEmpty()) {
                                                    complementField.setText(endereco.getComplemento());
                                                }
                                                if (districtField.getText().toString().isEmpty()) {
                                                    districtField.setText(endereco.getBairro());
                                                }
                                                ibgeCode = endereco.getIbge();
                                                if (cityField.getText().toString().isEmpty()) {
                                                    cityField.setText(endereco.getLocalidade());
                                                }
                                                for (int ind = 0; ind < stateAdapter.getCount(); ind++) {
                                                    if (String.valueOf(stateAdapter.getItem(ind)).equals(endereco.getUf())) {
                                                        categorySpinner.setSelection(ind);
                                                        break;
                                                    }
                                                }
                                            }
                                        }));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        t.start();
                    }
                });

                Organization currentClient = PaymentProcessor.getInstance(getActivity()).getCompany();
                if (currentClient != null) {
                    codeField.setText(currentClient.getCode());
                    companyNameField.setText(currentClient.getDescription());
                    addressField.setText(currentClient.getFantasy());
                    cnpjField.setText(currentClient.getNumber());
                    addressField2.setText(currentClient.getAddress());
                    complementField.setText(currentClient.getComplement());
                    clientNameInput.setText(currentClient.getDoorNumber());
                    districtField.setText(currentClient.getNeighborhood());
                    zipCodeField.setText(currentClient.getZipCode());
                    cityField.setText(currentClient.getCity());
                    phoneField.setText(currentClient.getPhoneNumber1());
                    mobileField.setText(currentClient.getCellphoneNumber());
                    emailField.setText(currentClient.getEmail());
                    ibgeCode = String.valueOf(currentClient.getCityCode());
                }
            } else if (flags.equals("1")) {
                cnpjField = clientDialog.findViewById(R.id.etTaxNumber);

                GridLayout gridLayoutOps = clientDialog.findViewById(R.id.glButtons);
                // The button grid may be absent from this layout; when it is present, it is
                // hidden.
                if (gridLayoutOps != null) {
                    gridLayoutOps.setVisibility(View.GONE);
                }

                configureEditKeyboard(cnpjField, true, dialogName);
                cnpjField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                cnpjField.requestFocus();

                cnpjField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                // Prefill order: the current client's tax number, else the stored tax number when
                // it is not empty, else blank.
                Organization currentOrganization = PaymentProcessor.getInstance(getActivity()).getCompany();
                if (currentOrganization != null) {
                    cnpjField.setText(currentOrganization.getNumber());
                } else {
                    String doc = PaymentProcessor.getInstance(getActivity()).getCnpj();
                    if (doc != null && !doc.isEmpty()) {
                        cnpjField.setText(doc);
                    }
                }
            }

            runWindowCommands("ClientDialog", "");
            dismissAfterDelay(clientDialog, "ClientDialog");
            ViewUtils.disableOutsideCancel(clientDialog, settings, "ClientDialog");
        } else {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), 0);
        }
    }

    /**
     * Builds the close-cash dialog, prefilled from the session's store units: the first unit sets
     * the main payment mode and value, and every further unit becomes an extra payment row.
     */
    public void openClosePos() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin);
        builder = app.sync.ViewUtils.applyTitle(builder, getActivity(), settings, "ClosePosDialog", "");

        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_close_cash, null);
        builder.setView(layout);
        // Reset before any extra payment rows are added below for this dialog.
        extraPaymentCount = 0;

        // Closes any open message dialog so it does not stay behind the close-cash dialog; the
        // reference is kept and dismissed again harmlessly later.
        if (pushOrderDialog != null) {
            pushOrderDialog.dismiss();
        }

        closePosDialog = builder.create();
        setFullscreenFlags(closePosDialog);
        sizeDialog(closePosDialog, "ClosePosDialog");

        closePosDialog.show();

        layoutButtons(closePosDialog, "ClosePosDialog");

        // Falls back to 14 sp when the configured default font size is zero.
        int size = settings.getLayout().getDialogFontSize();
        if (size == 0) {
            size = 14;
        }

        valueField = (EditText) closePosDialog.findViewById(R.id.etValue);
        app.sync.ViewUtils.applyDecimalFormat(getActivity(), valueField, 0);
        configureEditKeyboard(valueField, true, "ClosePosDialog");

        paymentModeSpinner = (Spinner) closePosDialog.findViewById(R.id.spinnerPaymentMode);

        valueField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        app.sync.ViewUtils.applySpinnerBorder(getActivity(), paymentModeSpinner, settings);

        paymentModeSpinner.setAdapter(app.sync.ViewUtils.createStringAdapter(getActivity(), size,
                app.sync.ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList<>())));

        LinearLayout llCash = (LinearLayout) closePosDialog.findViewById(R.id.llCash);

        if (cashAccounts != null && cashAccounts.size() > 0) {
            // The cash row appears only when there is more than one cash account and isBankMatched is
            // false; with zero or one account it stays hidden.
            if (cashAccounts.size() > 1 && !app.sync.PosSession.getInstance(getActivity()).isBankMatched()) {
                llCash.setVisibility(View.VISIBLE);

                TextView tvCash = (TextView) closePosDialog.findViewById(R.id.tvCash);
                tvCash.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

                int restore = app.sync.PosSession.getInstance(getActivity()).getCashId();

                // Stays empty when no cash account id matches the session state, so the row then
                // shows a blank name.
                String title = "";
                for (Product cash : cashAccounts) {
                    if (cash.getCode() == restore) {
                        title = cash.getName();
                        break;
                    }
                }

                tvCash.setText(title);
            } else {
                llCash.setVisibility(View.GONE);
            }
        } else {
            llCash.setVisibility(View.GONE);
        }

        ArrayList<CashAmount> storeUnits = app.sync.PosSession.getInstance(getActivity()).getCashAmounts();
        if (storeUnits.size() > 0) {
            CashAmount unit1 = storeUnits.get(0);
            if (unit1 != null) {
                int paymentMode = unit1.getPaymentMethodId();
                double paymentValue = unit1.getValue();

                // Stays 0 when paymentMethods is null or no method has this code, so an unknown
                // stored mode selects the first spinner entry.
                int index = 0;
                if (paymentMethods != null) {
                    for (int i = 0; i < paymentMethods.size(); i++) {
                        if (paymentMethods.get(i).getId() == paymentMode) {
                            index = i;
                            break;
                        }
                    }
                }

                // The spinner lists only the names from buildFilteredNames, which can be fewer
                // than paymentMethods, so an index found in paymentMethods is checked against the
                // adapter count and falls back to the first entry when it is out of range.
                if (index < paymentModeSpinner.getAdapter().getCount()) {
                    paymentModeSpinner.setSelection(index);
                } else {
                    paymentModeSpinner.setSelection(0);
                }

                // Precision comes from getValueDecimalPlaces and the separator from the default locale;
                // for example, a limit of 2 and a value of 12.5 give "12.50", or "12,50" where the
                // locale uses a decimal comma.
                valueField.setText(String.format("%." + app.sync.PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", paymentValue));
            }

            // The first store unit fills the main value field above, and each later unit gets its
            // own extra payment row, so three units give two extra rows.
            int extra = storeUnits.size();
            if (extra > 1) {
                for (int i = 1; i < extra; i++) {
                    addExtraPayment(closePosDialog, storeUnits.get(i).getPaymentMethodId(),
                            storeUnits.get(i).getValue(), "ClosePosDialog");
                }
            }
        } else {
            // With no store units, the first payment mode is selected and the value starts at "0".
            paymentModeSpinner.setSelection(0);
            valueField.setText("0");
        }

        app.sync.ViewUtils.disableOutsideCancel(closePosDialog, settings, "ClosePosDialog");

        dismissAfterDelay(closePosDialog, "ClosePosDialog");

        runWindowCommands("ClosePosDialog", "");
    }

    /**
     * Builds a configurable message dialog whose text, font size, icon or image all come from
     * settings under "Dialog" plus the given key.
     */
    public void openDialogById(String key) throws java.lang.Exception {
        this.clearFocus();

        // The settings key is "Dialog" followed by the key, for example "Sale" gives "DialogSale";
        // every settings lookup below uses it.
        String dialogTitle = String.format("%s%s", "Dialog", key);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.AppTheme_DialogNoMargin);
        builder = app.sync.ViewUtils.applyTitle(builder, getActivity(), settings, dialogTitle, "");

        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_others, null);
        builder.setView(layout);

        // pushOrderDialog is reassigned just below, so the previous dialog has to be dismissed
        // first; otherwise it would stay on screen with no reference left to dismiss it later.
        if (pushOrderDialog != null)
            pushOrderDialog.dismiss();

        pushOrderDialog = builder.create();
        setFullscreenFlags(pushOrderDialog);
        sizeDialog(pushOrderDialog, dialogTitle);

        pushOrderDialog.show();

        layoutButtons(pushOrderDialog, dialogTitle);

        // Size falls back from the per-dialog setting to the default font size and then to 14 sp
        // when both are zero.
        int size = app.sync.ViewUtils.getMaxLength(settings, dialogTitle);
        if (size == 0) {
            size = settings.getLayout().getDialogFontSize();
        }
        if (size == 0) {
            size = 14;
        }

        TextView tvDialog = (TextView) pushOrderDialog.findViewById(R.id.tvDialog);
        tvDialog.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        ArrayList<String> options = app.sync.ViewUtils.getOptionList(settings, dialogTitle);

        // Each non-empty option replaces the text set by the one before, so only the last
        // non-empty option is shown; with none, tvDialog keeps its layout visibility.
        for (String option : options) {
            if (!option.isEmpty()) {
                // The placeholder check ignores case, and the payment details are gathered only
                // when an option contains it.
                if (option.toUpperCase().contains("{PAYMENT_LIST}")) {
                    String list = collectPaymentDetails();

                    ReceiptTemplate template = new ReceiptTemplate();
                    template.setPlaceholder("{PAYMENT_LIST}", list);

                    option = app.sync.ViewUtils.applyReplacements(option, template);
                }

                // All double quotes are removed before the HTML is parsed.
                tvDialog.setText(Html.fromHtml(option.replace("\"", "")));
                tvDialog.setVisibility(View.VISIBLE);
            }
        }

        ImageView imgView = (ImageView) pushOrderDialog.findViewById(R.id.ivDialog);
        TextView iconView = (TextView) pushOrderDialog.findViewById(R.id.tvDialogIcon);

        String fieldValue = app.sync.ViewUtils.getFieldValue(settings, dialogTitle);
        String defaultName = app.sync.ViewUtils.getFieldDefault(settings, dialogTitle);

        // A custom image name takes priority over an icon name; the icon glyph is used only when
        // no image name is set.
        if (defaultName == null || defaultName.isEmpty()) {
            if (fieldValue != null && !fieldValue.isEmpty()) {
                Typeface regular = app.sync.IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
                Typeface solid = app.sync.IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
                Typeface brands = app.sync.IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontastic.ttf");

                imgView.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);

                // Lookup tries the regular set, then solid, then fontastic, switching the typeface
                // at each step; when all three miss, the last typeface stays applied and the text
                // is set from whatever the final lookup returned.
                String iconCode = app.sync.IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", fieldValue);
                app.sync.IconFonts.applyTypeface(iconView, regular);
                if (iconCode == null || iconCode.isEmpty()) {
                    iconCode = app.sync.IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", fieldValue);
                    app.sync.IconFonts.applyTypeface(iconView, solid);
                    if (iconCode == null || iconCode.isEmpty()) {
                        iconCode = app.sync.IconFonts.getIconGlyph("fonts/fontastic.xml", fieldValue);
                        app.sync.IconFonts.applyTypeface(iconView, brands);
                    }
                }
                iconView.setText(iconCode);
            }

        } else {
            // The name is lower-cased before building the path, so "Logo" looks for
            // custom/logo.png and then custom/logo.gif under the app's external files directory.
            String lower = defaultName.toLowerCase();
            String path = getActivity().getApplicationContext().getExternalFilesDir(null) +
                    String.format("/custom/%s.png", lower);

            File file = new File(path);
            if (file.exists()) {
                // A PNG is decoded straight into a bitmap.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                imgView.setImageBitmap(bitmap);
                imgView.setVisibility(View.VISIBLE);
            } else {
                path = getActivity().getApplicationContext().getExternalFilesDir(null) +
                        String.format("/custom/%s.gif", lower);

                file = new File(path);
                // When neither file exists the image view keeps its layout visibility and no icon
                // is shown.
                if (file.exists()) {
                    // A GIF is loaded through Glide, which can play animated GIFs.
                    com.bumptech.glide.Glide.with(this).load(file).into(imgView);
                    imgView.setVisibility(View.VISIBLE);
                }
            }
        }

        app.sync.ViewUtils.disableOutsideCancel(pushOrderDialog, settings, dialogTitle);

        dismissAfterDelay(pushOrderDialog, dialogTitle);
        runWindowCommands(dialogTitle, "");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (confirmDialog2 != null)
            confirmDialog2.dismiss();

        if (orderDialog != null)
            orderDialog.dismiss();

        if (listDialog != null)
            listDialog.dismiss();

        if (pushOrderDialog != null)
            pushOrderDialog.dismiss();

        if (clientDialog != null)
            clientDialog.dismiss();

        if (closeDialog2 != null)
            closeDialog2.dismiss();

        if (creditDialog != null)
            creditDialog.dismiss();

        if (cashDialog != null)
            cashDialog.dismiss();

        if (quantityDialog != null)
            quantityDialog.dismiss();

        if (itemDialog != null)
            itemDialog.dismiss();

        if (addPaymentDialog != null)
            addPaymentDialog.dismiss();

        if (closePosDialog != null)
            closePosDialog.dismiss();

        if (depositDialog != null)
            depositDialog.dismiss();

        if (closeDialog != null)
            closeDialog.dismiss();

        if (discountDialog != null)
            discountDialog.dismiss();

        if (loginDialog != null)
            loginDialog.dismiss();

        if (cancelSaleDialog != null)
            cancelSaleDialog.dismiss();

        // orderPanel is a ProductOptionDialog rather than one of the dialog fields above, but it
        // is closed the same way.
        if (orderPanel != null) {
            orderPanel.dismiss();
        }

        if (addSupplyDialog != null)
            addSupplyDialog.dismiss();

        if (confirmDialog3 != null)
            confirmDialog3.dismiss();

        if (confirmDialog != null)
            confirmDialog.dismiss();

        if (paymentDialog != null)
            paymentDialog.dismiss();

        if (pendingDialog != null)
            pendingDialog.dismiss();

        // The loading dialog stays open while busy is set; busy is volatile so a value written by
        // another thread is seen here.
        if (loadingDialog != null && !busy)
            loadingDialog.dismiss();

        if (alertDialog != null)
            alertDialog.dismiss();

        if (scanDialog != null)
            scanDialog.dismiss();

        if (accountDialog != null)
            accountDialog.dismiss();

        if (passwordDialog != null)
            passwordDialog.dismiss();
    }

    /**
     * Builds the e-mail dialog; its two text lines, icon or image and font size come from settings
     * under "EmailDialog".
     */
    public void sendEmailDialog() throws java.lang.Exception {
        // Shows the error toast and then throws, so callers must handle the exception; no dialog
        // is built in that case.
        if (!app.sync.PosSession.getInstance(getActivity()).isLoaded()) {
            app.sync.ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
            throw new Exception(getResources().getString(R.string.error_partner));
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                getActivity(), R.style.AppTheme_DialogNoMargin);
        alertDialogBuilder = app.sync.ViewUtils.applyTitle(alertDialogBuilder,
                getActivity(), settings, "EmailDialog","");

        LayoutInflater li = getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_email, null);
        alertDialogBuilder.setView(promptsView);

        if (pushOrderDialog != null)
            pushOrderDialog.dismiss();

        // Stored in accountDialog so that J0 dismisses it along with the others.
        accountDialog = alertDialogBuilder.create();
        setFullscreenFlags(accountDialog);
        sizeDialog(accountDialog, "EmailDialog");

        accountDialog.show();

        layoutButtons(accountDialog, "EmailDialog");

        int size = app.sync.ViewUtils.getMaxLength(settings, "EmailDialog");
        if (size == 0) {
            size = settings.getLayout().getDialogFontSize();
        }
        if (size == 0) {
            size = 14;
        }

        emailField = (EditText) accountDialog.findViewById(R.id.etEmail);
        configureEditKeyboard(emailField, true, "EmailDialog");
        emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        emailField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        emailField.requestFocus();

        ArrayList<String> options = app.sync.ViewUtils.getOptionList(settings, "EmailDialog");

        String email1 = "";
        String email2 = "";
        // With two or more options the first two fill both lines and the rest are ignored; with
        // exactly one, it goes to the second line and the first stays empty.
        if (options.size() > 1) {
            email1 = options.get(0);
            email2 = options.get(1);
        } else if (options.size() > 0) {
            email2 = options.get(0);
        }

        TextView tvEmail1 = (TextView) accountDialog.findViewById(R.id.tvEmail1);
        tvEmail1.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        tvEmail1.setText(Html.fromHtml(email1.replace("\"", "")));

        TextView tvEmail2 = (TextView) accountDialog.findViewById(R.id.tvEmail2);
        tvEmail2.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        tvEmail2.setText(Html.fromHtml(email2.replace("\"", "")));

        ImageView imgView = (ImageView) accountDialog.findViewById(R.id.ivEmail);
        TextView tvEmailIcon = (TextView) accountDialog.findViewById(R.id.tvEmailIcon);

        String fieldValue = app.sync.ViewUtils.getFieldValue(settings, "EmailDialog");
        String defaultName = app.sync.ViewUtils.getFieldDefault(settings, "EmailDialog");

        if (defaultName == null || defaultName.isEmpty()) {
            if (fieldValue != null && !fieldValue.isEmpty()) {
                Typeface regular = app.sync.IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
                Typeface solid = app.sync.IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
                Typeface brands = app.sync.IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontastic.ttf");

                imgView.setVisibility(View.GONE);
                tvEmailIcon.setVisibility(View.VISIBLE);

                String iconCode = app.sync.IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", fieldValue);
                app.sync.IconFonts.applyTypeface(tvEmailIcon, regular);
                if (iconCode == null || iconCode.isEmpty()) {
                    iconCode = app.sync.IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", fieldValue);
                    app.sync.IconFonts.applyTypeface(tvEmailIcon, solid);
                    if (iconCode == null || iconCode.isEmpty()) {
                        iconCode = app.sync.IconFonts.getIconGlyph("fonts/fontastic.xml", fieldValue);
                        app.sync.IconFonts.applyTypeface(tvEmailIcon, brands);
                    }
                }
                tvEmailIcon.setText(iconCode);
            }

        } else {
            String lower = defaultName.toLowerCase();
            String path = getActivity().getApplicationContext().getExternalFilesDir(null) +
                    String.format("/custom/%s.png", lower);

            File file = new File(path);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                imgView.setImageBitmap(bitmap);
                imgView.setVisibility(View.VISIBLE);
            } else {
                path = getActivity().getApplicationContext().getExternalFilesDir(null) +
                        String.format("/custom/%s.gif", lower);

                file = new File(path);
                if (file.exists()) {
                    com.bumptech.glide.Glide.with(this).load(file).into(imgView);
                    imgView.setVisibility(View.VISIBLE);
                }
            }
        }

        runWindowCommands("EmailDialog", "");

        app.sync.ViewUtils.disableOutsideCancel(accountDialog, settings, "EmailDialog");

        dismissAfterDelay(accountDialog, "EmailDialog");
    }

    /**
     * Shows the configured error dialog. Open pending, loading and push-order dialogs are
     * dismissed first so the error is not left behind them. An empty message falls back to the
     * processor nickname, which fills {TRANSACTIONn} placeholders in the body.
     */
    public void showError(String alertMessage) {
        if(pendingDialog != null) {
            if(pendingDialog.isShowing())
                pendingDialog.dismiss();
        }

        if(loadingDialog != null) {
            if(loadingDialog.isShowing())
                loadingDialog.dismiss();
        }

        if(pushOrderDialog != null) {
            if(pushOrderDialog.isShowing())
                pushOrderDialog.dismiss();
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), br.com.torvelio.pdvdroid.R.style.AppTheme_DialogNoMargin);

        dialogBuilder = ViewUtils.applyTitle(dialogBuilder, getActivity(), settings, "ErrorDialog", "");

        View view = getLayoutInflater().inflate(br.com.torvelio.pdvdroid.R.layout.dialog_info, null);

        dialogBuilder.setView(view);

        // Each call replaces the reference with a new dialog.
        alertDialog = dialogBuilder.create();

        setFullscreenFlags(alertDialog);

        sizeDialog(alertDialog, "ErrorDialog");

        // View lookups and button layout come after show().
        alertDialog.show();

        layoutButtons(alertDialog, "ErrorDialog");

        // A zero at any level means unset. The fallback is per-dialog size, then the global
        // default, then 14 sp.
        int fontSize = ViewUtils.getMaxLength(settings, "ErrorDialog");

        if(fontSize == 0)
            fontSize = settings.getLayout().getDialogFontSize();

        if(fontSize == 0)
            fontSize = 14;

        ImageView info = (ImageView) alertDialog.findViewById(br.com.torvelio.pdvdroid.R.id.ivInformation);

        TextView description1TextView = (TextView) alertDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvInformation1);
        TextView description2TextView = (TextView) alertDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvInformation2);

        description1TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        description2TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        String title = "";
        String body = "";

        ArrayList<String> options = ViewUtils.getOptionList(settings, "ErrorDialog");

        // Two or more options give the title and the body. Exactly one gives only the body. None
        // leaves both empty.
        if(options.size() > 1) {
            title = options.get(0);
            body = options.get(1);
        } else if(options.size() > 0) {
            body = options.get(0);
        }

        // Double quotes are stripped before HTML parsing.
        description1TextView.setText(Html.fromHtml(title.replace("\"", "")));

        // A message passed in is shown as plain text. Only the configured body is parsed as HTML.
        if(alertMessage == null || alertMessage.isEmpty()) {
            String nickname = PaymentProcessor.getInstance(getActivity()).getNickname();

            if (nickname == null || nickname.isEmpty())
                nickname = alertMessage;

            if (nickname != null && !nickname.isEmpty()) {
                // Example: nickname "A:B" gives {TRANSACTION0}=A and {TRANSACTION1}=B. A nickname
                // made only of ':' splits to an empty array, which leaves the body's placeholders
                // unreplaced.
                String[] tags = nickname.split(":");

                if(tags.length > 0) {
                    ReceiptTemplate template = new ReceiptTemplate();

                    // With a single tag, both {TRANSACTION1} here and {TRANSACTION0} from the loop
                    // get the same value, so templates can use either one.
                    if(tags.length == 1)
                        template.setPlaceholder("{TRANSACTION1}", tags[0]);

                    int index = 0;

                    for(String tag : tags) {
                        template.setPlaceholder(String.format("{TRANSACTION%s}", index), tag);
                        index++;
                    }

                    body = ViewUtils.applyReplacements(body, template);
                }
            }

            description2TextView.setText(Html.fromHtml(body.replace("\"", "")));
        } else {
            description2TextView.setText(alertMessage);
        }

        TextView errorIcon = (TextView) alertDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvInformationIcon);
        errorIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        String iconName = ViewUtils.getFieldValue(settings, "ErrorDialog");

        String customIcon = ViewUtils.getFieldDefault(settings, "ErrorDialog");

        // Icon precedence: a custom image named by the field default, then an icon-font glyph,
        // then the enterprise logo. When nothing matches, the image view keeps its layout default.
        if(customIcon != null && !customIcon.isEmpty()) {
            customIcon = customIcon.toLowerCase();

            // Example: "Warn" looks for custom/warn.png under the app's external files directory,
            // and custom/warn.gif if the PNG is missing.
            File customFile = new File(getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", customIcon));

            if(customFile.exists()) {
                Bitmap customBMP = BitmapFactory.decodeFile(customFile.getAbsolutePath());

                info.setImageBitmap(customBMP);
            } else {
                File customGIF = new File(getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", customIcon));

                if (customGIF.exists()) {
                    // The GIF goes through Glide so it can play animated. The PNG is decoded once
                    // as a still bitmap.
                    Glide.with(this).load(customGIF).into(info);
                }
            }
        } else if(iconName != null && !iconName.isEmpty()) {
            Typeface font3 = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface font2 = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface font = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontastic.ttf");

            info.setVisibility(View.GONE);
            errorIcon.setVisibility(View.VISIBLE);

            // Fonts are tried in the order regular, solid, fontastic. The typeface is applied with
            // each attempt so the face matches the set the glyph came from.
            String character = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(errorIcon, font3);

            if (character == null || character.isEmpty()) {
                character = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(errorIcon, font2);

                if (character == null || character.isEmpty()) {
                    character = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(errorIcon, font);
                }
            }

            errorIcon.setText(character);
        } else if(PosSession.getInstance(getActivity().getApplicationContext()).getEnterprise() != null) {
            byte[] logo = PosSession.getInstance(getActivity().getApplicationContext()).getEnterprise().getXmlData();

            if(logo != null && logo.length > 0)
                info.setImageBitmap(BitmapFactory.decodeByteArray(logo, 0, logo.length));
        }

        dismissAfterDelay(alertDialog, "ErrorDialog");

        ViewUtils.disableOutsideCancel(alertDialog, settings, "ErrorDialog");

        runWindowCommands("ErrorDialog", "");
    }

    /**
     * Called when the visibility of the tab to the user changes.
     * Refreshes the order display when the fragment becomes visible and is attached to an activity.
     *
     * @param isVisibleToUser Indicates whether the fragment is visible to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if ( getActivity() == null )
                return;

            newOrderDisplay();
        }
    }

    public void showGrillDialog() {
        // Returns early while the grid dialog is open, so repeated triggers do not stack dialogs
        // or reset the selection.
        if(cashDialog != null) {
            if(cashDialog.isShowing())
                return;
        }

        clearFocus();

        String caption = "";
        int category = 0;
        double amount = 0;

        // The selection starts empty each time the dialog opens.
        selectedIndices = new ArrayList<>();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), br.com.torvelio.pdvdroid.R.style.AppTheme_DialogNoMargin);

        View view = getLayoutInflater().inflate(br.com.torvelio.pdvdroid.R.layout.dialog_grill, null);

        grid = (GridView) view.findViewById(br.com.torvelio.pdvdroid.R.id.gvProductGrill);

        categoryItems = new ArrayList<>();
        ArrayList<TextGridItem> gridItems = new ArrayList<>();

        // Every cart entry matching the current product overwrites caption, type and price, so the
        // last match wins. Grid items, however, build up across all matches.
        for(int i=0;i<cartItems.size();i++) {
            if(cartItems.get(i).getCode() == PosSession.getInstance(getActivity()).getFiscalSettings().getInstallmentCount()) {
                categoryItems = cartItems.get(i).getEntries();
                caption = cartItems.get(i).getAuthorizationCode();
                category = cartItems.get(i).getItemCount();
                amount = cartItems.get(i).getAmount();

                for(int j=0;j<categoryItems.size();j++) {
                    gridItems.add(new TextGridItem(categoryItems.get(j).getId(), categoryItems.get(j).getCode(), categoryItems.get(j).getMin()));
                }
            }
        }

        gridColumns = category;

        // Only the first "EditOptionsDialog" entry counts. A configured title that is non-null but
        // empty clears the caption, so the type-based caption below is used instead.
        for(int i=0;i<settings.getDialogs().size();i++) {
            if(!settings.getDialogs().get(i).getContextLabel().equals("EditOptionsDialog"))
                continue;

            if(settings.getDialogs().get(i).getHeaderText() != null)
                caption = settings.getDialogs().get(i).getHeaderText();

            break;
        }

        // Only option products show a price in the title
        if(gridColumns != PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode() && gridColumns != PosConstants.BarcodeType.PRODUCT_OPTION.getCode())
            amount = 0;

        // Caption precedence is the configured or product title first, then the caption for the
        // type. An unknown type with no caption gets no title row.
        if(caption != null && !caption.isEmpty())
            dialogBuilder = ViewUtils.applyTotalRow(dialogBuilder, getActivity(), settings, "EditOptionsDialog", caption, amount);
        else if(gridColumns == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() || gridColumns == PosConstants.BarcodeType.BARCODE_GRILL.getCode())
            dialogBuilder = ViewUtils.applyTotalRow(dialogBuilder, getActivity(), settings, "EditOptionsDialog", getString(br.com.torvelio.pdvdroid.R.string.stGrill), amount);
        else if(gridColumns == PosConstants.BarcodeType.PRODUCT_OPTION.getCode())
            dialogBuilder = ViewUtils.applyTotalRow(dialogBuilder, getActivity(), settings, "EditOptionsDialog", getString(br.com.torvelio.pdvdroid.R.string.stOption), amount);
        else if(gridColumns == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
            dialogBuilder = ViewUtils.applyTotalRow(dialogBuilder, getActivity(), settings, "EditOptionsDialog", getString(br.com.torvelio.pdvdroid.R.string.stOptions), amount);
            grid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        }

        // Multiple choice depends only on the type and does not depend on which caption branch
        // ran.
        if(gridColumns == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode())
            grid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

        dialogBuilder.setView(view);

        cashDialog = dialogBuilder.create();

        setFullscreenFlags(cashDialog);

        sizeDialog(cashDialog, "EditOptionsDialog");

        cashDialog.show();

        layoutButtons(cashDialog, "EditOptionsDialog");

        // Create and set the GridAdapter
        TextGridAdapter adapter = new TextGridAdapter(getActivity(), gridItems, settings);

        grid.setAdapter(adapter);

        // Set click listener
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Handle click
                toggleSelection(cashDialog, position, view);
            }
        });

        runWindowCommands("EditOptionsDialog", "");

        ViewUtils.disableOutsideCancel(cashDialog, settings, "EditOptionsDialog");

        dismissAfterDelay(cashDialog, "EditOptionsDialog");
    }

    /**
     * Edits the item at selectedItemIndex in the current sale. With no selection and a non-empty
     * list, the last row is used. With an empty list, nothing is shown. The list rows must line up
     * with the sale items.
     */
    public void editItemDialog() {
        if(selectedItemIndex < 0 && itemList != null) {
            if(itemList.getCount() > 0)
                selectedItemIndex = itemList.getCount() - 1;
        }

        if(selectedItemIndex >= 0) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), br.com.torvelio.pdvdroid.R.style.AppTheme_DialogNoMargin);

            dialogBuilder = ViewUtils.applyTitle(dialogBuilder, getActivity(), settings, "EditItemDialog", ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(selectedItemIndex)).getDescription());

            View view = getLayoutInflater().inflate(br.com.torvelio.pdvdroid.R.layout.dialog_item_edit, null);

            dialogBuilder.setView(view);

            itemDialog = dialogBuilder.create();

            setFullscreenFlags(itemDialog);

            sizeDialog(itemDialog, "EditItemDialog");

            itemDialog.show();

            layoutButtons(itemDialog, "EditItemDialog");

            int fontSize = settings.getLayout().getDialogFontSize();

            if (fontSize == 0)
                fontSize = 14;

            TextView quantityTitle = (TextView) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvQuantityTitle);
            quantityInput = (EditText) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.etQuantity);
            ViewUtils.applyDecimalFormat(getActivity(), quantityInput, 1);
            configureEditKeyboard(quantityInput, false, "EditItemDialog");
            // String.format follows the default locale, so the decimal separator may be a comma.
            // That is why the total calculation swaps ',' for '.' before parsing. Example: 3
            // quantity decimals and 2.5 give "%.3f", which shows "2.500" or "2,500".
            quantityInput.setText(String.format("%." + PosSession.getInstance(getActivity()).getQuantityDecimalPlaces() + "f", ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(selectedItemIndex)).getQuantity()));

            TextView priceTitle = (TextView) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvPriceTitle);
            priceInput = (EditText) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.etPrice);
            ViewUtils.applyDecimalFormat(getActivity(), priceInput, 0);
            configureEditKeyboard(priceInput, false, "EditItemDialog");
            priceInput.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(selectedItemIndex)).getUnitPrice()));

            LinearLayout totalLayout = (LinearLayout) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.llTotal);

            ViewUtils.applyLayoutColors(getActivity(), totalLayout, settings);

            TextView totalTitle = (TextView) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvTotalTitle);
            statusText = (TextView) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvTotal);
            // The dialog opens with the stored item total. Edits then replace it with quantity
            // times price.
            statusText.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(selectedItemIndex)).getTotalPrice()));

            TextView discountTitle = (TextView) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvDiscountTitle);
            balanceEditText = (EditText) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.etDiscount);
            ViewUtils.applyDecimalFormat(getActivity(), balanceEditText, 0);
            configureEditKeyboard(balanceEditText, false, "EditItemDialog");
            balanceEditText.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(selectedItemIndex)).getDiscount()));

            quantityTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            quantityInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            priceTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            priceInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            totalTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            discountTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            balanceEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

            // Change the title typeface when the field gains or loses focus
            quantityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        quantityTitle.setTypeface(quantityTitle.getTypeface(), Typeface.BOLD);
                    } else {
                        quantityTitle.setTypeface(null, Typeface.NORMAL); // Reset to normal when unfocused
                    }

                    // Post a Runnable to ensure keyboard is shown after UI is fully updated
                    quantityInput.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(quantityInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            });

            // Handle key events for quantityInput
            quantityInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });

            // Change the title typeface when the field gains or loses focus
            priceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        priceTitle.setTypeface(priceTitle.getTypeface(), Typeface.BOLD);
                    } else {
                        priceTitle.setTypeface(null, Typeface.NORMAL); // Reset to normal when unfocused
                    }
                }
            });

            // Handle key events for priceInput
            priceInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });

            // Change the title typeface when the field gains or loses focus
            balanceEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        discountTitle.setTypeface(discountTitle.getTypeface(), Typeface.BOLD);
                    } else {
                        discountTitle.setTypeface(null, Typeface.NORMAL); // Reset to normal when unfocused
                    }
                }
            });

            // Handle key events for balanceEditText
            balanceEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });

            // Recalculates the total on the UI thread; an empty quantity shows zero
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Only the quantity is checked for empty here. An empty or partly
                                // typed price fails to parse, the catch below takes it, and the
                                // total keeps its previous text.
                                if (quantityInput.getText().toString().isEmpty()) {
                                    statusText.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", 0.0));
                                } else {
                                    // Example: quantity "2,5" and price "4" give 2.5 * 4 = 10.0,
                                    // shown as "10.00" with two price decimals. The discount is
                                    // not part of this total.
                                    double total = Double.parseDouble(quantityInput.getText().toString().replace(",", ".")) * Double.parseDouble(priceInput.getText().toString().replace(",", "."));
                                    statusText.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", total));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            };

            // Recalculates the total on the UI thread; an empty price shows zero
            final Runnable rPrice = new Runnable() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Thread() {
                        @Override
                        public void run() {
                            try {
                                if (priceInput.getText().toString().isEmpty()) {
                                    statusText.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", 0.0));
                                } else {
                                    double total = Double.parseDouble(quantityInput.getText().toString().replace(",", ".")) * Double.parseDouble(priceInput.getText().toString().replace(",", "."));
                                    statusText.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", total));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            };

            quantityInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    r.run();
                }

            });

            priceInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    rPrice.run();
                }

            });

            priceInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    rPrice.run();
                }

            });

            // Requesting focus fires the focus listener above, which bolds the quantity title and
            // asks for the soft keyboard.
            quantityInput.requestFocus();

            ViewUtils.disableOutsideCancel(itemDialog, settings, "EditItemDialog");

            runWindowCommands("EditItemDialog", "");

            dismissAfterDelay(itemDialog, "EditItemDialog");
        }
    }

    /**
     * Records the position so later actions target this item. The position must be a valid index
     * into the current sale items.
     */
    public void showObservationDialog(int position) {
        selectedItemIndex = position;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), br.com.torvelio.pdvdroid.R.style.AppTheme_DialogNoMargin);

        dialogBuilder = ViewUtils.applyTitle(dialogBuilder, getActivity(), settings, "ObservationItemDialog", ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(position)).getDescription());

        View view = getLayoutInflater().inflate(br.com.torvelio.pdvdroid.R.layout.dialog_observation, null);

        dialogBuilder.setView(view);

        quantityDialog = dialogBuilder.create();

        setFullscreenFlags(quantityDialog);

        sizeDialog(quantityDialog, "ObservationItemDialog");

        quantityDialog.show();

        layoutButtons(quantityDialog, "ObservationItemDialog");

        int fontSize = settings.getLayout().getDialogFontSize();

        if (fontSize == 0)
            fontSize = 14;

        chargeField = (EditText) quantityDialog.findViewById(br.com.torvelio.pdvdroid.R.id.etObservation);
        configureEditKeyboard(chargeField, true, "ObservationItemDialog");
        // A null observation shows as an empty field.
        chargeField.setText(((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(position)).getObservations());
        chargeField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        chargeField.requestFocus();

        chargeField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        ViewUtils.disableOutsideCancel(quantityDialog, settings, "ObservationItemDialog");

        runWindowCommands("ObservationItemDialog", "");

        dismissAfterDelay(quantityDialog, "ObservationItemDialog");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView registered resultReceiver with this view, and a new view registers it again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
    }

    /**
     * Called when the fragment is resumed.
     * Recreates the activity when that was requested, sends the user to the login screen when
     * not logged in, and otherwise offers to open the POS when the layout asks for it.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Nothing else runs on this instance after recreate(). The login and open-POS checks
        // happen on a later resume.
        if(PosSession.getInstance(getActivity()).isCashMode()) {
            PosSession.getInstance(getActivity()).setCashMode(false);

            requireActivity().recreate();

            return;
        }

        if( !PosSession.getInstance(getActivity()).isLoggedIn()) {
            Intent i = new Intent(getActivity(), LoginActivity.class);

            startActivity(i);
        } else if(!PosSession.getInstance(getActivity()).hasAllocations() && ViewUtils.hasField(settings, "OpenPosDialog")) {
            // Opening the POS is skipped while the demo-mode dialog is showing, so the two do not
            // overlap.
            if(demoModeDialog == null || !demoModeDialog.isShowing())
                openPos();
        }
    }

    /**
     * Shows the information dialog. It first closes the loading, alert, confirm and push-order
     * dialogs that may still be open. Icon precedence is a custom image file, then an icon-font
     * glyph, then the enterprise logo.
     */
    public void okDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (confirmDialog2 != null && confirmDialog2.isShowing()) {
            confirmDialog2.dismiss();
        }
        if (pushOrderDialog != null && pushOrderDialog.isShowing()) {
            pushOrderDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(),
                R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, getActivity(), settings, "OkDialog", "");
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_info, null);
        builder.setView(view);
        pendingDialog = builder.create();
        // Window flags and size are applied before show(). Views are looked up only after show(),
        // which is the same order every dialog in this class follows.
        setFullscreenFlags(pendingDialog);
        sizeDialog(pendingDialog, "OkDialog");
        pendingDialog.show();
        layoutButtons(pendingDialog, "OkDialog");
        // Font size falls back in steps: the per-dialog value, then the layout size, then 14 sp.
        // For example, 0, 0 gives 14, and 0, 18 gives 18.
        int fontSize = ViewUtils.getMaxLength(settings, "OkDialog");
        if (fontSize == 0) {
            fontSize = settings.getLayout().getDialogFontSize();
        }
        if (fontSize == 0) {
            fontSize = 14;
        }

        ImageView icon = pendingDialog.findViewById(R.id.ivInformation);
        TextView info1 = pendingDialog
                .findViewById(R.id.tvInformation1);
        TextView info2 = pendingDialog
                .findViewById(R.id.tvInformation2);
        TextView textIcon = pendingDialog.findViewById(R.id.tvInformationIcon);

        info1.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
        info2.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
        ArrayList<String> options = ViewUtils.getOptionList(settings, "OkDialog");
        String option1 = "";
        String option2 = "";
        // With two or more options, the first goes to the top line and the second to the bottom
        // line. With exactly one, it goes to the bottom line and the top line stays empty.
        if (options.size() > 1) {
            option1 = options.get(0);
            option2 = options.get(1);
        } else if (options.size() > 0) {
            option2 = options.get(0);
        }
        // A new ReceiptTemplate is used for the replacements, so placeholders resolve against a
        // fresh template and not the current sale.
        ReceiptTemplate template = new ReceiptTemplate();
        String line1 = option1 != null ? ViewUtils.applyReplacements(option1, template) : option1;
        String line2 = option2 != null ? ViewUtils.applyReplacements(option2, template) : option2;

        // Double quotes are stripped before the HTML is parsed.
        info1.setText(Html.fromHtml(line1.replace("\"", "")));
        info2.setText(Html.fromHtml(line2.replace("\"", "")));

        textIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
        String iconName = ViewUtils.getFieldValue(settings, "OkDialog");
        String iconFonts = ViewUtils.getFieldDefault(settings, "OkDialog");
        // The field default (an image file name) takes priority over the icon name. It is
        // lowercased, so "Ok" looks for custom/ok.png and then custom/ok.gif under the app's
        // external files directory.
        if (iconFonts != null && !iconFonts.isEmpty()) {
            final String iconImage = iconFonts.toLowerCase();
            final String imagePath = getActivity().getApplicationContext()
                    .getExternalFilesDir(null) + String.format("/custom/%s.png", iconImage);
            File file = new File(imagePath);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                icon.setImageBitmap(bitmap);
            } else {
                String gifPath = getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", iconImage);
                file = new File(gifPath);
                if (file.exists()) {
                    // The GIF goes through Glide so an animated file can play. The PNG is decoded
                    // directly.
                    Glide.with(this).load(file).into(icon);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            // All three typefaces are loaded up front. The glyph lookup goes regular, then solid,
            // then fontastic, and each step switches the typeface to match the set it searched. If
            // no set knows the name, the fontastic typeface stays applied with an empty or null
            // text.
            final Typeface faFont = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
            final Typeface faFontSolid = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
            final Typeface fasticFont = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontastic.ttf");
            // The image view is hidden and the text view shown only on the glyph path. On the
            // other paths the layout's default visibility stays.
            icon.setVisibility(View.GONE);
            textIcon.setVisibility(View.VISIBLE);
            String iconChar = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(textIcon, faFont);
            if (iconChar == null || iconChar.isEmpty()) {
                iconChar = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(textIcon, faFontSolid);
                if (iconChar == null || iconChar.isEmpty()) {
                    iconChar = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(textIcon, fasticFont);
                }
            }
            textIcon.setText(iconChar);
        } else if (PosSession.getInstance(getActivity().getApplicationContext()).getEnterprise() != null) {
            byte[] imagem = PosSession.getInstance(getActivity().getApplicationContext()).getEnterprise().getXmlData();
            if (imagem != null && imagem.length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(imagem, 0, imagem.length);
                icon.setImageBitmap(bitmap);
            }
        }
        // Any way of closing the dialog runs the stored command. Clearing it afterwards keeps a
        // later dialog from running it again.
        pendingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                executeCommands(pendingOkCommand);
                pendingOkCommand = null;
            }
        });
        // The listener is attached before delayed dismissal is scheduled, so a timed close still
        // runs the pending command.
        dismissAfterDelay(pendingDialog, "OkDialog");
        ViewUtils.disableOutsideCancel(pendingDialog, settings, "OkDialog");
        runWindowCommands("OkDialog", "");
    }

    /**
     * Shows the open-cash dialog. The first store unit fills the main payment mode and amount, and
     * each further unit becomes an extra payment row.
     */
    public void openPos() {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(),
                R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, getActivity(), settings, "OpenPosDialog", "");
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_open_cash, null);
        builder.setView(view);
        // Reset before any extra payment rows are added for this dialog.
        extraPaymentCount = 0;
        if (pushOrderDialog != null) {
            pushOrderDialog.dismiss();
        }
        addPaymentDialog = builder.create();
        setFullscreenFlags(addPaymentDialog);
        sizeDialog(addPaymentDialog, "OpenPosDialog");
        addPaymentDialog.show();
        layoutButtons(addPaymentDialog, "OpenPosDialog");
        // Unlike the other dialogs, there is no per-dialog font override here: it uses the
        // layout size, or 14 when that is 0.
        int fontSize = settings.getLayout()
                .getDialogFontSize();
        if (fontSize == 0) {
            fontSize = 14;
        }
        valueField = (EditText) addPaymentDialog.findViewById(R.id.etValue);
        ViewUtils.applyDecimalFormat(getActivity(), valueField, 0);
        configureEditKeyboard(valueField, true, "OpenPosDialog");
        paymentModeSpinner = (Spinner) addPaymentDialog.findViewById(R.id.spinnerPaymentMode);
        valueField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
        ViewUtils.applySpinnerBorder(getActivity(), paymentModeSpinner,
                                        settings);

        // Spinner positions are taken to match indexes in paymentMethods. The range checks below
        // fall back to position 0 when an index is outside the adapter.
        final SpinnerAdapter adapterPaymentMode = ViewUtils.createStringAdapter(getActivity(),
                                            fontSize,
                                            ViewUtils.buildFilteredNames(
                                                    false,
                                                    paymentMethods,
                                                    new ArrayList<>()));
        paymentModeSpinner.setAdapter(adapterPaymentMode);

        cashSpinner = (Spinner) addPaymentDialog.findViewById(R.id.spinnerCash);
        LinearLayout panelCash = (LinearLayout) addPaymentDialog.findViewById(R.id.llCash);

        // The cash account picker appears only when there are at least two accounts and isBankMatched()
        // is false. Otherwise the panel is hidden and the listener below is never attached.
        if (cashAccounts != null && cashAccounts.size() > 0) {
            if (cashAccounts.size() > 1
                    && !PosSession.getInstance(getActivity()).isBankMatched()) {
                panelCash.setVisibility(View.VISIBLE);

                ArrayList<String> nomes = new ArrayList<>();
                int indice = 0;
                int indiceDefault = -1;
                // A stored value of 0 means no stored account. If no account code matches,
                // indiceDefault stays -1.
                int indiceStore = PosSession.getInstance(getActivity()).getCashId();

                for (Product cashItem : cashAccounts) {
                    nomes.add(cashItem.getName());
                    if (indiceStore != 0 && indiceStore == cashItem.getCode()) {
                        indiceDefault = indice;
                    }
                    indice++;
                }

                ViewUtils.applySpinnerBorder(getActivity(), cashSpinner, settings);

                final SpinnerAdapter adapterCash = ViewUtils.createSpinnerAdapter(
                        getActivity(), fontSize, nomes);

                cashSpinner.setAdapter(adapterCash);
                cashSpinner.setSelection(indiceDefault);

                cashSpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(
                                    AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                                // Changing the account reloads its allocations and refills the
                                // payment fields from the resulting store units. Any exception is
                                // only printed, so the dialog stays open with whatever was filled
                                // so far.
                                try {
                                    String selected = cashSpinner
                                            .getSelectedItem()
                                            .toString();
                                    int accountCode = 0;
                                    // The account is matched by display name, so with duplicate
                                    // names the first one wins. If none matches, code 0 is loaded.
                                    for (Product cashItem : cashAccounts) {
                                        if (cashItem
                                                .getName()
                                                .equals(selected)) {
                                            accountCode = cashItem
                                                    .getCode();
                                            break;
                                        }
                                    }
                                    // Existing extra rows are removed before new ones are added,
                                    // so switching accounts does not pile up rows.
                                    extraPaymentCount = 0;
                                    final LinearLayout panelAux = addPaymentDialog
                                            .findViewById(R.id.llExtraPayment);
                                    if (panelAux != null) {
                                        panelAux.removeAllViews();
                                    }
                                    PosSession.getInstance(getActivity()).loadAllocations(accountCode);
                                    ArrayList<CashAmount> unidades = PosSession
                                            .getInstance(getActivity()).getCashAmounts();
                                    if (unidades.size() > 0) {
                                        CashAmount u0 = unidades
                                                .get(0);
                                        if (u0 != null) {
                                            int paymentMode = u0.getPaymentMethodId();
                                            double amount = u0.getValue();
                                            // Defaults to the first method when no payment method
                                            // has the unit's mode id.
                                            int idxPM = 0;
                                            if (paymentMethods != null) {
                                                for (int h = 0; h < paymentMethods
                                                        .size(); h++) {
                                                    if (paymentMethods
                                                            .get(h)
                                                            .getId() == paymentMode) {
                                                        idxPM = h;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (idxPM < paymentModeSpinner
                                                    .getAdapter()
                                                    .getCount()) {
                                                paymentModeSpinner
                                                        .setSelection(idxPM);
                                            } else {
                                                paymentModeSpinner
                                                        .setSelection(0);
                                            }
                                            // The decimal count comes from getValueDecimalPlaces(). For
                                            // example, a limit of 2 and an amount of 12.5 give
                                            // "12.50".
                                            valueField.setText(String
                                                    .format("%." + PosSession
                                                                    .getInstance(getActivity())
                                                                    .getValueDecimalPlaces()
                                                                    + "f",
                                                            amount));
                                        }
                                        if (unidades.size() > 1) {
                                            for (int g = 1; g < unidades
                                                    .size(); g++) {
                                                addExtraPayment(
                                                        addPaymentDialog,
                                                        unidades
                                                                .get(
                                                                        g)
                                                                .getPaymentMethodId(),
                                                        unidades
                                                                .get(
                                                                        g)
                                                                .getValue(),
                                                        "OpenPosDialog");
                                            }
                                        }
                                    } else {
                                        paymentModeSpinner
                                                .setSelection(0);
                                        valueField.setText("0");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNothingSelected(
                                    AdapterView<?> parent) {

                            }

                        });
            } else {
                panelCash.setVisibility(View.GONE);
            }
        } else {
            panelCash.setVisibility(View.GONE);
        }

        // Initial fill from the current store units. It uses the same rules as the account
        // listener above: the first unit goes to the main fields and the rest become extra rows.
        ArrayList<CashAmount> units = PosSession.getInstance(getActivity())
                .getCashAmounts();
        if (units.size() > 0) {
            CashAmount firstStoreUnit = units.get(0);
            if (firstStoreUnit != null) {
                int paymentMode = firstStoreUnit.getPaymentMethodId();
                double amount = firstStoreUnit.getValue();

                int index = 0;
                if (paymentMethods != null) {
                    for (int j = 0; j < paymentMethods.size(); j++) {
                        if (paymentMethods
                                .get(j).getId() == paymentMode) {
                            index = j;
                            break;
                        }
                    }
                }
                if (index < paymentModeSpinner
                        .getAdapter()
                        .getCount()) {
                    paymentModeSpinner
                            .setSelection(index);
                } else {
                    paymentModeSpinner.setSelection(0);
                }
                valueField.setText(String
                        .format("%."
                                        + PosSession
                                        .getInstance(getActivity())
                                        .getValueDecimalPlaces()
                                        + "f",
                                amount));
            }
            if (units.size() > 1) {
                for (int i = 1; i < units
                        .size(); i++) {
                    addExtraPayment(
                            addPaymentDialog,
                            units.get(i).getPaymentMethodId(),
                            units.get(i).getValue(),
                            "OpenPosDialog");
                }
            }
        } else {
            // With no store units, the value starts at "0" on the first payment mode.
            paymentModeSpinner.setSelection(0);
            valueField.setText("0");
        }
        valueField.requestFocus();
        ViewUtils.disableOutsideCancel(addPaymentDialog, settings, "OpenPosDialog");
        runWindowCommands("OpenPosDialog", "");
        dismissAfterDelay(addPaymentDialog, "OpenPosDialog");
    }

    // Only key events coming from a keyboard are turned into commands.
    public boolean handleKeyEvent(KeyEvent event) {
        // All SOURCE_KEYBOARD bits (0x101) must be set. A D-pad source (0x201) shares only 0x001
        // and is rejected. Returning false leaves the key to the view's normal handling.
        if ((event.getSource() & InputDevice.SOURCE_KEYBOARD)
                == InputDevice.SOURCE_KEYBOARD) {
            // Whether the event counts as consumed depends on runCommands' result.
            return runCommands(AppUtils.keyEventToName(event));
        } else {
            return false;
        }
    }

    /**
     * Shows the orders grid filtered by status. Focus is cleared before the dialog opens.
     */
    public void showOrders(String status) {
        clearFocus();
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(),
                R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, getActivity(), settings, "OrdersDialog", getString(R.string.stOrders));
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_orders, null);
        builder.setView(view);
        orderDialog = builder.create();
        setFullscreenFlags(orderDialog);
        sizeDialog(orderDialog, "OrdersDialog");
        orderDialog.show();
        layoutButtons(orderDialog, "OrdersDialog");
        // Reset for each opening. After that it holds the index of the last tapped order.
        orderCount = 0;

        categoryGrid = (GridView) orderDialog
                .findViewById(R.id.gvOrders);
        int columnWidth = settings.getLayout().getButtonOrderWidth();

        // GridView column width is in pixels, so the layout value is used as pixels.
        categoryGrid.setColumnWidth(columnWidth);

        categoryGrid
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View view,
                            int position, long id) {
                        // The selection is stored in the adapter and the grid is redrawn so the
                        // highlight follows the tap.
                        orderAdapter.setSelectedPosition(position);
                        orderAdapter.notifyDataSetChanged();
                        view.setSelected(true);
                        final ProductItem item = (ProductItem) parent
                                .getItemAtPosition(position);
                        if (item != null) {
                            // A tap acts on the order at once, with no confirmation step.
                            removeCartItem(item.getIndex());
                            orderCount = item.getIndex();
                        }
                    }
                });
        categoryGrid
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(
                            AdapterView<?> parent, View view,
                            int position, long id) {
                        ProductItem item = (ProductItem) parent
                                .getItemAtPosition(position);
                        if (item != null) {
                            OrderOperations.getInstance(getActivity())
                                    .showOrderReceipt(
                                            item.getIndex());
                        }
                        // False leaves the long press unhandled, so the grid may still deliver a
                        // click on release.
                        return false;
                    }
                });
        // The list is filled only after both listeners are attached.
        filterSales(status);
        ViewUtils.disableOutsideCancel(orderDialog, settings, "OrdersDialog");
        runWindowCommands("OrdersDialog", "");
        dismissAfterDelay(orderDialog, "OrdersDialog");
    }

    /**
     * Closes every other dialog, including the order panel, so the password prompt is the only one
     * showing. After that it shows the password dialog.
     */
    public void showPasswordDialog() {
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
            orderPanel.dismiss();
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
        // busy is reset here whether or not any dialog was open.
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
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity(),
                R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, getActivity(), settings, "PasswordDialog", "");
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_password, null);
        builder.setView(view);
        passwordDialog = builder.create();
        setFullscreenFlags(passwordDialog);
        sizeDialog(passwordDialog, "PasswordDialog");
        passwordDialog.show();
        layoutButtons(passwordDialog, "PasswordDialog");
        int fontSize = ViewUtils.getMaxLength(settings, "PasswordDialog");
        if (fontSize == 0) {
            fontSize = settings.getLayout().getDialogFontSize();
        }
        if (fontSize == 0) {
            fontSize = 14;
        }
        TextView informationView = passwordDialog
                .findViewById(R.id.tvPassword);
        informationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
        ArrayList<String> options = ViewUtils.getOptionList(settings, "PasswordDialog");
        String info = "";
        // Only the first option is shown. With no options the text is empty.
        if (options.size() > 0) {
            info = options.get(0);
        }
        informationView.setText(
                Html.fromHtml(info.replace("\"", "")));

        passwordField = (EditText) passwordDialog.findViewById(R.id.etPassword);
        // Password variation, so the typed characters are masked.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        configureEditKeyboard(passwordField, true, "PasswordDialog");
        passwordField.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
        // Keyboard keys typed into the password field are routed to commands through
        // handleKeyEvent.
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        passwordField.requestFocus();
        ViewUtils.disableOutsideCancel(passwordDialog, settings, "PasswordDialog");
        runWindowCommands("PasswordDialog", "");
        dismissAfterDelay(passwordDialog, "PasswordDialog");
    }

	/**
	 * Opens the payment dialog, prefilled with the sum of the item prices, and lets the user pick
	 * a payment method.
	 */
	public void paymentDialog() {

		AlertDialog.Builder alertDialogBuilder = ViewUtils.applyTitle(
				new AlertDialog.Builder(
						getActivity(), R.style.AppTheme_DialogNoMargin),
				getActivity(), settings, "PaymentDialog", "");

		View view = getLayoutInflater().inflate(R.layout.dialog_payment, null);

		alertDialogBuilder.setView(view);
		// Reset on every opening so no count carries over from an earlier payment.
		extraPaymentCount = 0;
		confirmDialog2 = alertDialogBuilder.create();

		setFullscreenFlags(confirmDialog2);
		sizeDialog(confirmDialog2, "PaymentDialog");

		// Shown before its views are looked up through the dialog and its buttons laid out; keep
		// this order.
		confirmDialog2.show();

		layoutButtons(confirmDialog2, "PaymentDialog");

		int customerTextSize = settings.getLayout().getDialogFontSize();
		// A text size of 0 means unset, so 14 sp is used.
		if (customerTextSize == 0) customerTextSize = 14;

		changeField = (EditText) confirmDialog2.findViewById(
				R.id.etPaidValue);

		ViewUtils.applyDecimalFormat(getActivity(), changeField, 0);

		configureEditKeyboard(changeField, true, "PaymentDialog");

		// Precision comes from the settings limit: a limit of 2 and a sum of 12.5 give "12.50".
		// String.format uses the default locale, so the decimal separator may be a comma.
		changeField.setText(
				String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", sumItemPrices()));

		changeTitle = (TextView) confirmDialog2.findViewById(
				R.id.tvChangeTitle);

		amountView = (TextView) confirmDialog2.findViewById(
				R.id.tvChange);
		paymentModeSpinner = (Spinner) confirmDialog2.findViewById(
				R.id.spinnerPaymentMode);
		changeBox = (LinearLayout) confirmDialog2.findViewById(
				R.id.llChange);

		ViewUtils.applyLayoutColors(getActivity(), changeBox, settings);

		// Unit 2 is TypedValue.COMPLEX_UNIT_SP.
		changeField.setTextSize(2, customerTextSize);
		amountView.setTextSize(2, customerTextSize);
		changeTitle.setTextSize(2, customerTextSize);

		String savedPayment = settings.getPaymentDefaultCode();
		// True when no payment reference is saved, meaning null or blank.
		boolean hasSettings = savedPayment == null || savedPayment.trim().isEmpty();
		ViewUtils.applySpinnerBorder(getActivity(), paymentModeSpinner, settings);
		paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(getActivity(),
				customerTextSize, ViewUtils.buildFilteredNames(hasSettings, paymentMethods, new ArrayList<>())));

		int sequence = PaymentProcessor.getInstance(getActivity()).getSequence();
		// With no saved reference and no sequence, the last adapter entry is selected.
		if (hasSettings && sequence == 0) {
			paymentModeSpinner.setSelection(paymentModeSpinner.getAdapter().getCount() - 1);
		} else if (paymentMethods != null) {
			// Match by saved name when no sequence is set, otherwise by id
			int selectedPos = 0;
			for (int i = 0; i < paymentMethods.size(); i++) {
				if (sequence == 0
						? paymentMethods.get(i).getName().equals(savedPayment)
						: paymentMethods.get(i).getId() == sequence) {
					selectedPos = i;
					break;
				}
			}
			// The index is taken from paymentMethods, but the adapter list may be shorter. Fall
			// back to 0, which is also the result when nothing matched.
			if (selectedPos < paymentModeSpinner.getAdapter().getCount()) {
				paymentModeSpinner.setSelection(selectedPos);
			} else {
				paymentModeSpinner.setSelection(0);
			}
		}

		changeField.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode,
					KeyEvent event) {
				return handleKeyEvent(event);
			}
		});
		changeField.requestFocus();
		changeField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable arg0) {
				// The Thread is only used as a Runnable; runOnUiThread calls run() and never
				// starts it. Errors are printed and swallowed so typing goes on.
				getActivity().runOnUiThread(new Thread(new Runnable() {
					public void run() {
						try {
							updateChangeDisplay();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}));
			}

			public void beforeTextChanged(
					CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			public void onTextChanged(
					CharSequence s, int start,
					int before, int count) {
			}
		});

		// The prefilled text was set before the watcher was added, so the change display is
		// refreshed once by hand.
		updateChangeDisplay();
		ViewUtils.disableOutsideCancel(confirmDialog2, settings,
				"PaymentDialog");
		runWindowCommands("PaymentDialog", "");
		dismissAfterDelay(confirmDialog2, "PaymentDialog");

		PaymentProcessor.getInstance(getActivity()).sendShoppingList();
	}

	/**
	 * Lists the given orders. Tapping one highlights it and pops that order under the given title.
	 */
	public void showOrdersDialog(
			ArrayList<PosOrder> al, String title) {

		clearFocus();

		AlertDialog.Builder alertDialogBuilder = ViewUtils.applyTitle(
				new AlertDialog.Builder(
						getActivity(), R.style.AppTheme_DialogNoMargin),
				getActivity(), settings, "PopOrderDialog", "");

		View view = getLayoutInflater().inflate(R.layout.dialog_orders, null);
		alertDialogBuilder.setView(view);

		listDialog = alertDialogBuilder.create();

		setFullscreenFlags(listDialog);
		sizeDialog(listDialog, "PopOrderDialog");

		listDialog.show();

		layoutButtons(listDialog, "PopOrderDialog");

		categoryGrid = (GridView) listDialog.findViewById(
				R.id.gvOrders);

		int colWidth = settings.getLayout().getButtonOrderWidth();
		categoryGrid.setColumnWidth(colWidth);
		categoryGrid.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					public void onItemClick(
							AdapterView<?> parent,
							View view, int position, long id) {

						orderAdapter.setSelectedPosition(position);
						orderAdapter.notifyDataSetChanged();
						view.setSelected(true);

						ProductItem item = (ProductItem) parent.getItemAtPosition(position);
						// Null items are ignored, and a failing popOrder leaves the dialog open.
						if (item != null) {
							try {
								popOrder(item.getIndex(), title);

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

		showSales(al);

		ViewUtils.disableOutsideCancel(listDialog, settings, "PopOrderDialog");

		runWindowCommands("PopOrderDialog", "");

		dismissAfterDelay(listDialog, "PopOrderDialog");
	}

	/**
	 * Edits the price of the selected item. When autoClose is true or no item is selected (index
	 * below 0), the session's title and price are used instead.
	 */
	public void editPriceDialog(boolean autoClose) {

		autoDismiss = autoClose;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				getActivity(), R.style.AppTheme_DialogNoMargin);

		String ticket = PosSession.getInstance(getActivity())
				.getFiscalSettings().getAuthCode();

		String title = ticket;
		// selectedItemIndex must be within the sale's items here, or get() throws.
		if (!autoClose && selectedItemIndex >= 0) {
			title = ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems()
					.get(selectedItemIndex)).getDescription();
		}

		alertDialogBuilder = ViewUtils.applyTitle(
				alertDialogBuilder, getActivity(), settings,
				"EditPriceDialog", title);

		View view = getLayoutInflater().inflate(R.layout.dialog_price,
				null);
		alertDialogBuilder.setView(view);

		creditDialog = alertDialogBuilder.create();

		setFullscreenFlags(creditDialog);
		sizeDialog(creditDialog, "EditPriceDialog");

		creditDialog.show();

		layoutButtons(creditDialog, "EditPriceDialog");

		int expectedTextSize = settings.getLayout().getDialogFontSize();
		if (expectedTextSize == 0) expectedTextSize = 14;

		priceInput = (EditText) creditDialog.findViewById(
				R.id.etPrice);

		ViewUtils.applyDecimalFormat(getActivity(), priceInput, 0);

		configureEditKeyboard(priceInput, true, "EditPriceDialog");
		// 8194 is TYPE_CLASS_NUMBER with TYPE_NUMBER_FLAG_DECIMAL.
		priceInput.setInputType(8194);

		if (autoClose || selectedItemIndex < 0) {
			priceInput.setText(String.format(
					"%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f",
					PosSession.getInstance(getActivity())
							.getFiscalSettings().getTotal()));
		} else {
			priceInput.setText(String.format(
					"%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f",
					((SaleItem) PosSession.getInstance(getActivity()).getSale()
							.getItems().get(selectedItemIndex)).getUnitPrice()));
		}

		priceInput.setTextSize(2, expectedTextSize);
		priceInput.requestFocus();
		priceInput.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Selects the whole value, anchor at the end and cursor at the start, so
						// the next keystroke replaces it.
						priceInput.setSelection(
								priceInput.getText()
										.length(),
								0);
					}
				});
		priceInput.setOnKeyListener(
				new View.OnKeyListener() {
					public boolean onKey(View v,
							int keyCode,
							KeyEvent event) {
						return handleKeyEvent(event);
					}
				});

		runWindowCommands("EditPriceDialog", "");

		ViewUtils.disableOutsideCancel(creditDialog, settings, "EditPriceDialog");

		dismissAfterDelay(creditDialog, "EditPriceDialog");
	}

    // Runs the ';'-separated commands of the button whose label matches, then its print commands.
    // On failure the next matching button is tried.
    public boolean runCommands(String path) {
        // This becomes true once any matching button with commands has been attempted, whether it
        // succeeded or threw, and false only when no button matched.
        boolean executed = false;
        for (ButtonConfig action : settings.getButtons()) {
            // Buttons without a label can never be run by name.
            if (action.getShortcut() != null && !action.getShortcut().isEmpty()) {
                // The label match ignores case, but path must be non-null whenever some button has
                // a non-empty label.
                if (action.getShortcut().toUpperCase().equals(path.toUpperCase())) {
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
                                        removeCartItem(0);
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
                                        PaymentProcessor.getInstance(getActivity()).cancelSale(0);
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
                                    if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                        if (PosSession.getInstance(getActivity()).getCashAmounts().size() > 0) {
                                            ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stErrorCashOpen), 1);
                                            throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stErrorCashOpen));
                                        }
                                        ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stErrorNoCashPayments), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stErrorNoCashPayments));
                                    }
                                    openPos();
                                    break;
                                // With allocations, registerCashClose decides between closing
                                // directly and opening the close dialog.
                                case "ClosePosDialog":
                                    if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                        if (PaymentProcessor.getInstance(getActivity()).registerCashClose()) {
                                            closePos();
                                        } else {
                                            openClosePos();
                                        }
                                    } else {
                                        // closePos still runs before the throw, so the close
                                        // happens even though the rest of this button's commands
                                        // are abandoned.
                                        ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stCashClosed), 1);
                                        closePos();
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashClosed));
                                    }
                                    break;
                                // This three-way guard is shared by the deposit and withdraw
                                // commands. It proceeds only with allocations. A ready session
                                // without allocations and a session not ready raise different
                                // errors, and both abort the button.
                                case "DepositDialog":
                                    if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                        openDeposit();
                                    } else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                                        ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError));
                                    } else {
                                        ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError));
                                    }
                                    break;
                                case "DepositFromDialog":
                                    if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                        openDepositFrom();
                                    } else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                                        ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError));
                                    } else {
                                        ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError));
                                    }
                                    break;
                                case "WithdrawDialog":
                                    if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                        openWithdraw();
                                    } else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                                        ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError));
                                    } else {
                                        ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError));
                                    }
                                    break;
                                case "WithdrawToDialog":
                                    if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                        openWithdrawTo();
                                    } else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                                        ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError));
                                    } else {
                                        ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError), 1);
                                        throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError));
                                    }
                                    break;
                                // toggleSoftInput flips the keyboard's visibility rather than
                                // forcing it on, so the result depends on its state before this
                                // command.
                                case "CloseDialog":
                                    clearFocus();
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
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
                                        createPaymentNfce(confirmDialog2, PosSession.getInstance(getActivity()).getOperationMode());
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
                                        // Its dismissal runs the rest once.
                                        pendingOkCommand = code;
                                        pendingDialog.dismiss();
                                        return true;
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
                                    showPasswordDialog();
                                    pendingPasswordCommand = code;
                                    return true;
                                case "WaitPaymentDialog":
                                    finishSale();
                                    break;
                                case "ErrorDialog":
                                    showError("");
                                    break;
                                case "ScanDialog":
                                    showScanDialog();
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
                                    PaymentProcessor.getInstance(getActivity()).shareDocument(value);
                                    break;
                                case "Synchronize":
                                    PaymentProcessor.getInstance(getActivity()).openSplashScreen();
                                    break;
                                case "Settings":
                                    // CLEAR_TOP brings an existing SetupActivity forward and
                                    // finishes the activities above it instead of stacking a
                                    // second copy. The command value travels as the "Sync" extra.
                                    Intent intent = new Intent(getActivity(), SetupActivity.class);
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
                            PaymentProcessor.getInstance(getActivity()).beginPrint();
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
                                        PaymentProcessor.getInstance(getActivity()).addTemplatePage(value);
                                        break;
                                    case "PrintBill":
                                        PaymentProcessor.getInstance(getActivity()).printByType(value);
                                        break;
                                    case "CutPaper":
                                        PaymentProcessor.getInstance(getActivity()).applyToLastRow();
                                        break;
                                    case "PrintLogo":
                                        PaymentProcessor.getInstance(getActivity()).addLogoPrint();
                                        break;
                                    case "PrintOpen":
                                        PaymentProcessor.getInstance(getActivity()).buildCashClosingReport(value);
                                        break;
                                    case "PrintClose":
                                        PaymentProcessor.getInstance(getActivity()).printCashClosing(value);
                                        break;
                                    case "PrintDeposit":
                                        PaymentProcessor.getInstance(getActivity()).buildSupplyReport(value);
                                        break;
                                    case "PrintWithdraw":
                                        PaymentProcessor.getInstance(getActivity()).buildRemovalReport(value);
                                        break;
                                    case "PrintOrders":
                                        PaymentProcessor.getInstance(getActivity()).printOrders(value);
                                        break;
                                    case "PrintOrder":
                                        PaymentProcessor.getInstance(getActivity()).addPrintOrder(value);
                                        break;
                                    case "PrintLast":
                                        PaymentProcessor.getInstance(getActivity()).reprintLast();
                                        break;
                                    case "PrintNFCe":
                                        PaymentProcessor.getInstance(getActivity()).addCustomPrint(value);
                                        break;
                                    case "PrintNFCeDemo":
                                        PaymentProcessor.getInstance(getActivity()).addCurrentPrint(value);
                                        break;
                                    case "PrintNFCeCancel":
                                        PaymentProcessor.getInstance(getActivity()).addSalePrint(value);
                                        break;
                                    case "PrintNFCeDemoCancel":
                                        PaymentProcessor.getInstance(getActivity()).addCashPrint(value);
                                        break;
                                }
                            }
                            PaymentProcessor.getInstance(getActivity()).printReceipts();
                        }
                        // The button counts as executed only after both passes finish without
                        // throwing.
                        executed = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressOverlay.hide();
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

    public void editQuantityDialog(boolean confirmOnChange, boolean newItem) {
        autoDismiss = newItem;

        AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogNoMargin);

        // The title defaults to the session value and becomes the item description only when an
        // existing item (index 0 or more) is being edited.
        String title = PosSession.getInstance(requireActivity()).getFiscalSettings().getAuthCode();
        if (selectedItemIndex >= 0) {
            if (!newItem) {
                title = PosSession.getInstance(requireActivity()).getSale().getItems().get(selectedItemIndex).getDescription();
            }
        }

        dialog = ViewUtils.applyTitle(dialog, requireActivity(), settings, "EditQuantityDialog", title);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_quantity, null);
        dialog.setView(view);

        closeDialog2 = dialog.create();
        setFullscreenFlags(closeDialog2);
        sizeDialog(closeDialog2, "EditQuantityDialog");
        closeDialog2.show();
        layoutButtons(closeDialog2, "EditQuantityDialog");

        // A stored font size of 0 means unset; 14 sp is used instead.
        int fontSize = settings.getLayout().getDialogFontSize();
        if (fontSize == 0)
            fontSize = 14;

        quantityInput = (EditText) closeDialog2.findViewById(R.id.etQuantity);

        ViewUtils.applyDecimalFormat(requireActivity(), quantityInput, 1);
        configureEditKeyboard(quantityInput, true, "EditQuantityDialog");
        quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (!newItem) {
            if (selectedItemIndex >= 0) {
                // getQuantityDecimalPlaces() is used as the number of decimals. With 3 the pattern is
                // "%.3f", and a quantity of 2.5 shows as "2.500".
                quantityInput.setText(String.format("%." + PosSession.getInstance(requireActivity()).getQuantityDecimalPlaces() + "f", PosSession.getInstance(requireActivity()).getSale().getItems().get(selectedItemIndex).getQuantity()));
            } else {
                // With no item selected, the last quantity used is offered when it is positive;
                // otherwise 1.
                quantityInput.setText(String.format("%." + PosSession.getInstance(requireActivity()).getQuantityDecimalPlaces() + "f", PosSession.getInstance(requireActivity()).getFiscalSettings().getDiscount() > 0 ? PosSession.getInstance(requireActivity()).getFiscalSettings().getDiscount() : 1));
            }
        } else {
            quantityInput.setText(String.format("%." + PosSession.getInstance(requireActivity()).getQuantityDecimalPlaces() + "f", PosSession.getInstance(requireActivity()).getFiscalSettings().getDiscount() > 0 ? PosSession.getInstance(requireActivity()).getFiscalSettings().getDiscount() : 1));
        }

        quantityInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        quantityInput.requestFocus();
        quantityInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start past stop selects the whole text, so the next digit typed replaces the
                // value instead of being appended.
                quantityInput.setSelection(quantityInput.getText().length(), 0);
            }
        });
        quantityInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        // Confirms the quantity as soon as a positive value is typed
        if (confirmOnChange)
            quantityInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        String result = s.toString();
                        // Auto-confirm only fires while the payment processor reports closing;
                        // otherwise the watcher does nothing and the user confirms by hand.
                        if (!result.isEmpty())
                            if (PaymentProcessor.getInstance(requireActivity()).getClosing()) {
                                // String.format uses the default locale, so the prefilled text can
                                // hold a decimal comma ("2,500"). It is turned into a dot before
                                // parsing. Partial input such as "-" or "." throws, and the catch
                                // below ignores it.
                                double quantity = Double.parseDouble(result.replace(",", "."));

                                if (quantity > 0) {
                                    confirmEditQuantity(closeDialog2);
                                }
                            }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

        // Window commands run after the view is fully set up, and the auto-dismiss timer starts
        // last.
        runWindowCommands("EditQuantityDialog", "");
        ViewUtils.disableOutsideCancel(closeDialog2, settings, "EditQuantityDialog");
        dismissAfterDelay(closeDialog2, "EditQuantityDialog");
    }

    public void showScanDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogNoMargin);

        dialog = ViewUtils.applyTitle(dialog, requireActivity(), settings, "ScanDialog", "");

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_info_scan, null);
        dialog.setView(view);

        scanDialog = dialog.create();
        setFullscreenFlags(scanDialog);
        sizeDialog(scanDialog, "ScanDialog");
        scanDialog.show();
        layoutButtons(scanDialog, "ScanDialog");

        // The dialog's own max-length setting is used as the font size first, then the layout's
        // size, then 14 sp.
        int fontSize = ViewUtils.getMaxLength(settings, "ScanDialog");
        if (fontSize == 0)
            fontSize = settings.getLayout().getDialogFontSize();
        if (fontSize == 0)
            fontSize = 14;
        ImageView ivInformation = (ImageView) scanDialog.findViewById(R.id.ivInformation);
        TextView tvInformation = (TextView) scanDialog.findViewById(R.id.tvInformation);
        TextView tvInformationIcon = (TextView) scanDialog.findViewById(R.id.tvInformationIcon);

        DecoratedBarcodeView scanner = (DecoratedBarcodeView) scanDialog.findViewById(R.id.barcodeScanner);
        final float density = requireActivity().getResources().getDisplayMetrics().density;
        // 300 dp converted to pixels, with +0.5 to round. At density 2.0 this gives 600.5, which
        // truncates to 600 px.
        int size = (int) (300 * density + 0.5f);
        sizeScannerView(scanner, size, size, "ScanDialog");
        ivInformation.setVisibility(View.GONE);

        CaptureManager controller = new CaptureManager(requireActivity(), scanner);
        controller.initializeFromIntent(requireActivity().getIntent(), null);
        scanner.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Clearing the flag before pause/resume keeps the state listener from restarting
                // continuous decoding when the preview comes back, so one dialog yields at most
                // one read.
                flashlightOn = false;
                scanner.pause();
                scanner.setTorchOff();
                new BeepManager(requireActivity()).playBeepSoundAndVibrate();

                String readValue = result.getText();

                if (!readValue.isEmpty()) {
                    boolean found = false;
                    // Stored labels are trimmed but the scanned text is not. The first matching
                    // label wins, and itemIds is reduced to that one id before addOrderItem(0)
                    // runs.
                    for (IdLabel il : barcodeList) {
                        if (il.getLabel() != null && !il.getLabel().isEmpty()) {
                            if (il.getLabel().trim().equals(readValue)) {
                                itemIds.clear();
                                itemIds.add(il.getLabelId());
                                addOrderItem(0);
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found)
                        ViewUtils.showToast(requireActivity(), String.format(getString(R.string.error_product_barcode_not_found), readValue), Toast.LENGTH_LONG);
                }

                // The dialog closes after every result, whether a product matched, none matched or
                // the text was empty.
                scanDialog.dismiss();
            }

            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
        scanner.getBarcodeView().addStateListener(new CameraPreview.StateListener() {
            @Override
            public void previewSized() {
                // Decoding restarts on preview events only while flashlightOn is true.
                if (flashlightOn)
                    scanner.setTorchOn();
            }

            @Override
            public void previewStarted() {
                if (flashlightOn)
                    scanner.setTorchOn();
            }

            @Override
            public void previewStopped() {
            }

            @Override
            public void cameraError(Exception error) {
            }

            @Override
            public void cameraClosed() {
            }
        });
        scanner.setVisibility(View.VISIBLE);
        scanner.resume();

        tvInformation.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        ArrayList<String> optionList = ViewUtils.getOptionList(settings, "ScanDialog");

        // Only the first option is shown, or empty text when there is none. Double quotes are
        // stripped before the HTML is parsed.
        String result = optionList.size() > 0 ? optionList.get(0) : "";

        tvInformation.setText(Html.fromHtml(result.replace("\"", "")));

        tvInformationIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        String iconName = ViewUtils.getFieldValue(settings, "ScanDialog");
        String fileName = ViewUtils.getFieldDefault(settings, "ScanDialog");

        // Image precedence: a custom PNG, then a custom GIF under the app's external files
        // "custom" folder, then a named icon glyph, then the enterprise logo. The name is
        // lower-cased, so files on disk must have lower-case names.
        if (fileName != null && !fileName.isEmpty()) {
            fileName = fileName.toLowerCase();
            String customFile = requireActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", fileName);
            File tempFileImage = new File(customFile);
            if (tempFileImage.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(tempFileImage.getAbsolutePath());
                ivInformation.setImageBitmap(myBitmap);
            } else {
                customFile = requireActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", fileName);
                tempFileImage = new File(customFile);
                if (tempFileImage.exists()) {
                    Glide.with(this)
                            .load(tempFileImage)
                            .into(ivInformation);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface typeFace_regular = IconFonts.loadTypeface(requireActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface typeFace_solid = IconFonts.loadTypeface(requireActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface typeFace_fontastic = IconFonts.loadTypeface(requireActivity().getApplicationContext(), "fonts/fontastic.ttf");
            ivInformation.setVisibility(View.GONE);
            tvInformationIcon.setVisibility(View.VISIBLE);

            // Glyph lookup goes regular, then solid, then fontastic. The typeface is switched with
            // each attempt, so the one left applied belongs to the last font searched.
            String iconText = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(tvInformationIcon, typeFace_regular);
            if (iconText == null || iconText.isEmpty()) {
                iconText = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(tvInformationIcon, typeFace_solid);
                if (iconText == null || iconText.isEmpty()) {
                    iconText = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(tvInformationIcon, typeFace_fontastic);
                }
            }

            tvInformationIcon.setText(iconText);
        } else {
            if (PosSession.getInstance(requireActivity().getApplicationContext()).getEnterprise() != null) {
                byte[] img = PosSession.getInstance(requireActivity().getApplicationContext()).getEnterprise().getXmlData();

                // A null or empty logo leaves the image unset.
                if (img != null && img.length > 0) {
                    Bitmap logo = BitmapFactory.decodeByteArray(img, 0, img.length);
                    ivInformation.setImageBitmap(logo);
                }
            }
        }

        dismissAfterDelay(scanDialog, "ScanDialog");
        ViewUtils.disableOutsideCancel(scanDialog, settings, "ScanDialog");
        // Dismissing by any path stops the camera and releases the scan controller.
        scanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                flashlightOn = false;
                scanner.pause();
                controller.onPause();
                controller.onDestroy();
            }
        });
        runWindowCommands("ScanDialog", "");
    }

    public void addExtraPaymentRow(final AppCompatDialog dialog) {
        // The counter is raised before the check, so rows 1 to 4 are built and every later call
        // only bumps the counter further.
        extraPaymentCount++;

        if (extraPaymentCount > 4)
            return;

        LinearLayout llExtraPayments = (LinearLayout) dialog.findViewById(R.id.llExtraPayment);

        LinearLayout linearLayoutRow = new LinearLayout(requireActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(1, 0, 1, 0);
        linearLayoutRow.setLayoutParams(params);
        linearLayoutRow.setOrientation(LinearLayout.VERTICAL);

        int fontSize = settings.getLayout().getDialogFontSize();
        if (fontSize == 0)
            fontSize = 14;

        // Extra rows use ids 3000 + n for the spinner and 3100 + n for the value
        Spinner spinner = (Spinner) getLayoutInflater().inflate(R.layout.spinner_layout, null);
        spinner.setId(extraPaymentCount + 3000);

        LinearLayout.LayoutParams paramsSpinner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        paramsSpinner.setMargins(0, 0, 0, 0);
        spinner.setLayoutParams(paramsSpinner);

        String reference = settings.getPaymentDefaultCode();
        boolean byReference = false;
        if (reference != null && !reference.trim().isEmpty()) {
            byReference = true;
        }

        ViewUtils.applySpinnerBorder(requireActivity(), spinner, settings);
        String[] paymentModes = ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList<>());
        spinner.setAdapter(ViewUtils.createStringAdapter(requireActivity(), fontSize, paymentModes));

        linearLayoutRow.addView(spinner);

        // The previous extra row's spinner (id 3000 + n - 1). It is null for the first extra row,
        // which falls back to the dialog's main payment spinner.
        Spinner prevSpinner = dialog.findViewById(extraPaymentCount + 2999);

        boolean useDefault = !byReference;
        // With a reference code set, the method whose code matches is preselected. When nothing
        // matches, pos stays 0 and the first entry is chosen.
        if (byReference && paymentMethods != null) {
            int pos = 0;
            for (int i = 0; i < paymentMethods.size(); i++) {
                if (paymentMethods.get(i).getCode().equals(reference)) {
                    pos = i;
                    break;
                }
            }

            // The adapter is built from a filtered name list and may be shorter than
            // paymentMethods. An index past its end falls back to the default choice.
            if (pos < spinner.getAdapter().getCount())
                spinner.setSelection(pos);
            else
                useDefault = true;
        }

        if (useDefault) {
            if (prevSpinner == null) {
                Spinner standardSpinner = (Spinner) dialog.findViewById(R.id.spinnerPaymentMode);
                int pos = standardSpinner.getSelectedItemPosition();
                // A main spinner position beyond this adapter's range falls back to the first
                // entry.
                if (pos < spinner.getAdapter().getCount())
                    spinner.setSelection(pos);
                else
                    spinner.setSelection(0);
            } else {
                spinner.setSelection(prevSpinner.getSelectedItemPosition());
            }
        }

        EditText extraPaidValue = new EditText(requireActivity());
        ViewUtils.applyDecimalFormat(requireActivity(), extraPaidValue, 0);
        configureEditKeyboard(extraPaidValue, true, "PaymentDialog");
        extraPaidValue.setId(extraPaymentCount + 3100);
        extraPaidValue.setHint(R.string.stPaidValue);
        extraPaidValue.setSingleLine(true);
        extraPaidValue.setMaxLines(1);
        extraPaidValue.setSelectAllOnFocus(true);
        extraPaidValue.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        extraPaidValue.setLayoutParams(layoutParams);
        extraPaidValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        extraPaidValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The new row is prefilled with the amount still owed, using getValueDecimalPlaces() decimals.
        // With 2 and 12.5 remaining, it shows "12.50" (decimal separator from the default locale).
        extraPaidValue.setText(String.format("%." + PosSession.getInstance(requireActivity()).getValueDecimalPlaces() + "f", computeRemainingAmount()));
        extraPaidValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // runOnUiThread only calls run() on what it is given. The Thread is never started,
                // and updateChangeDisplay runs on the UI thread.
                requireActivity().runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            updateChangeDisplay();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }));
            }
        });
        linearLayoutRow.addView(extraPaidValue);
        extraPaidValue.requestFocus();

        llExtraPayments.addView(linearLayoutRow);
        // Recomputed right away because the row starts with a value already in it.
        updateChangeDisplay();
    }

    public void openDeposit() {
        // Deposits are only offered in cash mode. Otherwise the user gets a toast and no dialog.
        if (PosSession.getInstance(requireActivity()).isCashMode()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogNoMargin);

            String title = "";

            dialog = ViewUtils.applyTitle(dialog, requireActivity(), settings, "DepositDialog", title);

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_supply, null);
            dialog.setView(view);

            // Any open push-order dialog is closed first so the two are not on screen together.
            if (pushOrderDialog != null)
                pushOrderDialog.dismiss();

            depositDialog = dialog.create();
            setFullscreenFlags(depositDialog);
            sizeDialog(depositDialog, "DepositDialog");
            depositDialog.show();
            layoutButtons(depositDialog, "DepositDialog");

            int fontSize = settings.getLayout().getDialogFontSize();
            if (fontSize == 0)
                fontSize = 14;

            valueField = (EditText) depositDialog.findViewById(R.id.etValue);

            ViewUtils.applyDecimalFormat(requireActivity(), valueField, 0);
            configureEditKeyboard(valueField, true, "DepositDialog");

            paymentModeSpinner = (Spinner) depositDialog.findViewById(R.id.spinnerPaymentMode);
            codeInput = (EditText) depositDialog.findViewById(R.id.etReason);
            codeInput.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });

            valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            codeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            configureEditKeyboard(codeInput, true, "DepositDialog");

            ViewUtils.applySpinnerBorder(requireActivity(), paymentModeSpinner, settings);
            String[] paymentModes = ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList<>());
            paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(requireActivity(), fontSize, paymentModes));

            LinearLayout llCash = (LinearLayout) depositDialog.findViewById(R.id.llCash);

            if (cashAccounts != null && cashAccounts.size() > 0) {
                // The current cash account label appears only with more than one account and when
                // isBankMatched() is false.
                if ((cashAccounts.size() > 1) && !PosSession.getInstance(requireActivity()).isBankMatched()) {
                    llCash.setVisibility(View.VISIBLE);

                    TextView tvCash = (TextView) depositDialog.findViewById(R.id.tvCash);
                    tvCash.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

                    // The shown name is the account whose code equals getCashId(). It stays empty
                    // when none matches.
                    int pdv = PosSession.getInstance(requireActivity()).getCashId();
                    String name = "";

                    for (Product product : cashAccounts) {
                        if (product.getCode() == pdv) {
                            name = product.getName();
                            break;
                        }
                    }

                    tvCash.setText(name);
                } else {
                    llCash.setVisibility(View.GONE);
                }
            } else {
                llCash.setVisibility(View.GONE);
            }

            valueField.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });
            valueField.requestFocus();

            runWindowCommands("DepositDialog", "");
            ViewUtils.disableOutsideCancel(depositDialog, settings, "DepositDialog");
            dismissAfterDelay(depositDialog, "DepositDialog");
        } else {
            ViewUtils.showToast(requireActivity(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Same dialog as openDeposit with an extra target-account spinner. Outside cash mode it shows
     * the toast and then throws, so the caller can stop its own flow.
     */
    public void openDepositFrom() throws Exception {
        if (PosSession.getInstance(requireActivity()).isCashMode()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogNoMargin);

            String title = "";

            dialog = ViewUtils.applyTitle(dialog, requireActivity(), settings, "DepositFromDialog", title);

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.dialog_supply, null);
            dialog.setView(view);

            if (pushOrderDialog != null)
                pushOrderDialog.dismiss();

            // This dialog is held in closeDialog, which replaces any dialog kept there before.
            closeDialog = dialog.create();
            setFullscreenFlags(closeDialog);
            sizeDialog(closeDialog, "DepositFromDialog");
            closeDialog.show();
            layoutButtons(closeDialog, "DepositFromDialog");

            int fontSize = settings.getLayout().getDialogFontSize();
            if (fontSize == 0)
                fontSize = 14;

            valueField = (EditText) closeDialog.findViewById(R.id.etValue);

            ViewUtils.applyDecimalFormat(requireActivity(), valueField, 0);
            configureEditKeyboard(valueField, true, "DepositFromDialog");

            paymentModeSpinner = (Spinner) closeDialog.findViewById(R.id.spinnerPaymentMode);

            codeInput = (EditText) closeDialog.findViewById(R.id.etReason);
            configureEditKeyboard(codeInput, true, "DepositFromDialog");

            valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            codeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

            ViewUtils.applySpinnerBorder(requireActivity(), paymentModeSpinner, settings);
            String[] paymentModes = ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList<>());
            paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(requireActivity(), fontSize, paymentModes));

            LinearLayout llCash = (LinearLayout) closeDialog.findViewById(R.id.llCash);

            if (cashAccounts != null && cashAccounts.size() > 0) {
                if ((cashAccounts.size() > 1) && !PosSession.getInstance(requireActivity()).isBankMatched()) {
                    llCash.setVisibility(View.VISIBLE);

                    TextView tvCash = (TextView) closeDialog.findViewById(R.id.tvCash);
                    tvCash.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

                    int pdv = PosSession.getInstance(requireActivity()).getCashId();
                    String name = "";

                    for (Product product : cashAccounts) {
                        if (product.getCode() == pdv) {
                            name = product.getName();
                            break;
                        }
                    }

                    tvCash.setText(name);
                } else {
                    llCash.setVisibility(View.GONE);
                }
            } else {
                llCash.setVisibility(View.GONE);
            }

            cashSpinner = (Spinner) closeDialog.findViewById(R.id.spinnerCash);
            ViewUtils.applySpinnerBorder(requireActivity(), cashSpinner, settings);

            LinearLayout llCash2 = (LinearLayout) closeDialog.findViewById(R.id.llCash2);

            if (cashAccounts != null && cashAccounts.size() > 0) {
                llCash2.setVisibility(View.VISIBLE);

                // Targets list every cash account except the current one, so funds cannot be moved
                // to the account they come from. With two accounts, exactly one is listed.
                java.util.ArrayList<String> names = new java.util.ArrayList<>();

                for (Product p : cashAccounts) {
                    if (p.getCode() != PosSession.getInstance(requireActivity()).getCashId())
                        names.add(p.getName());
                }

                cashSpinner.setAdapter(ViewUtils.createSpinnerAdapter(requireActivity(), fontSize, names));
            } else {
                llCash.setVisibility(View.GONE);
            }

            valueField.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });
            valueField.requestFocus();

            codeInput.setOnKeyListener(new OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });

            runWindowCommands("DepositFromDialog", "");
            ViewUtils.disableOutsideCancel(closeDialog, settings, "DepositFromDialog");
            dismissAfterDelay(closeDialog, "DepositFromDialog");
        } else {
            ViewUtils.showToast(requireActivity(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
            throw new Exception(getResources().getString(R.string.error_partner));
        }
    }

    /**
     * Shows a waiting dialog for one pending payment. Any payment, alert or push dialog still
     * showing is dismissed first, so only this one is on screen. queue holds the payments not yet
     * shown and goes to the show listener.
     */
    public void showWaitDialog(final String dialogKey, final double amount,
                               final ArrayList<PendingPayment> queue, boolean showOk, boolean showCancel) {
        if (confirmDialog2 != null) {
            if (confirmDialog2.isShowing()) {
                confirmDialog2.dismiss();
            }
        }
        if (pendingDialog != null) {
            if (pendingDialog.isShowing()) {
                pendingDialog.dismiss();
            }
        }
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        if (pushOrderDialog != null) {
            if (pushOrderDialog.isShowing()) {
                pushOrderDialog.dismiss();
            }
        }
        dismissedFlag = false;
        busy = showCancel;
        AlertDialog.Builder builder = ViewUtils.applyTitle(
                new AlertDialog.Builder(getActivity(),
                        R.style.AppTheme_DialogNoMargin),
                getActivity(),
                settings,
                dialogKey,
                "");
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_info, null);
        builder.setView(v);
        loadingDialog = builder.create();
        setFullscreenFlags(loadingDialog);
        sizeDialog(loadingDialog, dialogKey);
        loadingDialog.setOnShowListener(new PaymentDialogShowListener(this,showOk,queue,showCancel));
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // While busy (set from showCancel) a dismissal does nothing: no flag, no Pix
                // cancel, no receipt.
                if (busy)
                    return;
                // Volatile so other threads see that the wait dialog has closed.
                dismissedFlag = true;
                if (handler != null && delayedTask != null)
                    handler.removeCallbacks(delayedTask);
                // The offsets are copied into locals because the fields are reset to 0 just after
                // the thread starts, so the background work must not read the fields.
                int refNumber = headerOffset;
                int auth = footerOffset;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (getActivity() == null)
                                return;
                            // Pix cancel runs only when both offsets are non-zero; the receipt is
                            // printed either way, and any failure is only logged.
                            if (refNumber != 0 && auth != 0)
                                PaymentProcessor.getInstance(getActivity()).
                                        cancelPixPayment(refNumber, auth);
                            PaymentProcessor.getInstance(getActivity()).printReceipt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                headerOffset = 0;
                footerOffset = 0;
            }
        });
        loadingDialog.show();
        // Runs after show(), since the dialog's views are only installed once it is shown; the
        // lookups below rely on the same order.
        layoutButtons(loadingDialog, dialogKey);
        // Font size falls back from the dialog's own setting, to the layout value, to 14 sp.
        int fs = ViewUtils.getMaxLength(settings, dialogKey);
        if (fs == 0)
            fs = settings.getLayout().getDialogFontSize();
        if (fs == 0)
            fs = 14;
        informationImage = loadingDialog.findViewById(R.id.ivInformation);
        TextView tvTitle = loadingDialog.findViewById(R.id.tvInformation1);
        informationText = loadingDialog.findViewById(R.id.tvInformation2);
        final TextView informationIcon = loadingDialog.findViewById(R.id.tvInformationIcon);
        informationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)fs);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)fs);
        ArrayList<String> options = ViewUtils.getOptionList(settings, dialogKey);
        String title = "";
        String message = "";
        // Two or more options give title and message; one gives only the message; none leaves both
        // empty.
        if (options.size() > 1){
            title = options.get(0);
            message = options.get(1);
        } else if (options.size() > 0)
            message = options.get(0);
        ReceiptTemplate data = new ReceiptTemplate();
        // {VALUE} in the message is replaced by the formatted amount.
        data.setPlaceholder("{VALUE}", AppUtils.formatDecimal(amount, PosSession.getInstance(getActivity()).getValueDecimalPlaces()));
        String replaced = ViewUtils.applyReplacements(message, data);
        // Double quotes are stripped before the text is parsed as HTML.
        informationText.setText(Html.fromHtml(replaced.replace("\"","")));
        tvTitle.setText(Html.fromHtml(title.replace("\"","")));
        informationIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)fs);
        // check if must load image
        String icon = ViewUtils.getFieldValue(settings, dialogKey);
        String defaultIcon = ViewUtils.getFieldDefault(settings, dialogKey);

        // Image priority: a custom file named after the lowercased default icon, tried as .png and
        // then .gif in the app's external files "custom" folder; then an icon-font glyph; then the
        // enterprise logo.
        if (defaultIcon != null && !defaultIcon.isEmpty()) {
            String ext = defaultIcon.toLowerCase();
            String filename = getActivity().getApplicationContext().getExternalFilesDir
                            (null) + String.format("/custom/%s.png", ext);
            File file = new File(filename);
            if (file.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                informationImage.setImageBitmap(myBitmap);
            } else {
                filename = getActivity().getApplicationContext().getExternalFilesDir
                        (null) + String.format("/custom/%s.gif",ext);
                file = new File(filename);
                if (file.exists()) {
                    Glide.with(getActivity()).load(file)
                            .into(informationImage);
                }
            }
        } else if (icon != null && !icon.isEmpty()) {
            Typeface font1 = IconFonts.loadTypeface(getActivity().getApplicationContext(),"fonts/fontawesome-regular" +
                    ".ttf");
            Typeface font2 = IconFonts.loadTypeface(getActivity().getApplicationContext(),"fonts/fontawesome-solid" +
                    ".ttf");
            Typeface font3 = IconFonts.loadTypeface(getActivity().getApplicationContext(),"fonts/fontastic" +
                    ".ttf");
            informationImage.setVisibility(View.GONE);
            informationIcon.setVisibility(View.VISIBLE);
            // The glyph is looked up in the regular, solid and fontastic sets in that order. The
            // typeface is switched along with each lookup so it matches the set that supplied the
            // glyph.
            String glyphs = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml",icon);
            IconFonts.applyTypeface(informationIcon,font1);
            if (glyphs == null || glyphs.isEmpty()) {
                glyphs = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml",icon);
                IconFonts.applyTypeface(informationIcon,font2);
                if (glyphs == null || glyphs.isEmpty()) {
                    glyphs = IconFonts.getIconGlyph("fonts/fontastic.xml",icon);
                    IconFonts.applyTypeface(informationIcon,font3);
                }
            }
            informationIcon.setText(glyphs);
        } else if (PosSession.getInstance(getActivity().getApplicationContext()).getEnterprise() != null) {
            byte[] bytes =
                    PosSession.getInstance(getActivity().getApplicationContext()).getEnterprise().getXmlData();
            // A missing or empty logo leaves the image view unchanged.
            if (bytes != null && bytes.length > 0) {
                Bitmap myBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                informationImage.setImageBitmap(myBitmap);
            }
        }
        runWindowCommands(dialogKey, "");
        ViewUtils.disableOutsideCancel(loadingDialog, settings, dialogKey);
        // Each dialog may close itself after a configured delay; handler and delayedTask hold that
        // pending close so a dismissal can cancel it.
        dismissAfterDelay(loadingDialog, dialogKey);
    }

    /**
     * Opens the withdrawal dialog, but only when the session is loaded; otherwise only a toast is
     * shown.
     */
    public void openWithdraw() {
        if (PosSession.getInstance(getActivity()).isLoaded()) {
            AlertDialog.Builder builder = ViewUtils.applyTitle(
                    new AlertDialog.Builder(getActivity(),
                            R.style.AppTheme_DialogNoMargin),
                    getActivity(),
                    settings,
                    "WithdrawDialog",
                    "");
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.dialog_withdrawal, null);
            builder.setView(v);
            if (pushOrderDialog != null)
                pushOrderDialog.dismiss();
            discountDialog = builder.create();
            setFullscreenFlags(discountDialog);
            sizeDialog(discountDialog, "WithdrawDialog");
            discountDialog.show();
            layoutButtons(discountDialog, "WithdrawDialog");
            // Font size comes from the layout value, 14 sp when that is 0.
            int fontSize = settings.getLayout().getDialogFontSize();
            if (fontSize == 0)
                fontSize = 14;
            valueField = discountDialog.findViewById(R.id.etValue);
            ViewUtils.applyDecimalFormat(getActivity(), valueField, 0);
            configureEditKeyboard(valueField, true, "WithdrawDialog");
            paymentModeSpinner = discountDialog.findViewById(R.id.spinnerPaymentMode);
            codeInput = discountDialog.findViewById(R.id.etReason);
            configureEditKeyboard(codeInput, true, "WithdrawDialog");
            valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            codeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            codeInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Key events from both inputs go through handleKeyEvent.
                    return handleKeyEvent(event);
                }
            });
            ViewUtils.applySpinnerBorder(getActivity(), paymentModeSpinner, settings);
            paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(getActivity(), fontSize,
                    ViewUtils.buildFilteredNames(false,
                            paymentMethods, new ArrayList<>())));
            LinearLayout llCash = discountDialog.findViewById(R.id.llCash);
            if (cashAccounts != null && cashAccounts.size() > 0) {
                // The cash row appears only with more than one cash account and isBankMatched() false.
                // It shows the name of the account whose code equals the session state, or stays
                // blank when none matches.
                if (cashAccounts.size() > 1 &&
                        !PosSession.getInstance(getActivity()).isBankMatched()) {
                    llCash.setVisibility(View.VISIBLE);
                    TextView tvReason = discountDialog.findViewById(R.id.tvCash);
                    tvReason.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    int code = PosSession.getInstance(getActivity()).getCashId();
                    String description = "";
                    for (Product prod : cashAccounts) {
                        if (prod.getCode() == code) {
                            description = prod.getName();
                            break;
                        }
                    }
                    tvReason.setText(description);
                } else
                    llCash.setVisibility(View.GONE);
            } else {
                llCash.setVisibility(View.GONE);
            }
            valueField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });
            valueField.requestFocus();
            runWindowCommands("WithdrawDialog", "");
            ViewUtils.disableOutsideCancel(discountDialog, settings, "WithdrawDialog");
            dismissAfterDelay(discountDialog, "WithdrawDialog");
        } else {
            ViewUtils.showToast(getActivity(),
                    getResources().getString(R.string.error_partner),
                    0);
        }
    }

    /**
     * Builds one "method     amount" line per payment from the confirm dialog, e.g. "Cash
     * 10,00\n" plus one line for each extra row, then dismisses it. Returns "" when that dialog is
     * not showing.
     */
    public String collectPaymentDetails() throws Exception {
        String invoiceData = "";
        if (confirmDialog2 != null && confirmDialog2.isShowing()) {
            String amountDetailStr = changeField.getText().toString();
            String methodNameDetailStr = String.valueOf(paymentModeSpinner.getSelectedItem());
            if (methodNameDetailStr.isEmpty()) {
                ViewUtils.showToast(getActivity(), getString(R.string.error_payment_required), 1);
                throw new Exception(getString(R.string.error_payment_required));
            }
            invoiceData += String.format("%s     %s\n", methodNameDetailStr, amountDetailStr);
            // Extra payment rows use view ids 3001+i for the method spinner and 3101+i for the
            // amount, e.g. the second extra row is 3002/3102. Rows that cannot be found are
            // skipped.
            for (int i = 0; i < extraPaymentCount; i++) {
                Spinner spinner = confirmDialog2.findViewById(3001 + i);
                EditText amount = confirmDialog2.findViewById(3101 + i);
                ViewUtils.applyDecimalFormat(getActivity(), amount, 0);
                if (spinner != null && amount != null)
                    invoiceData += String.format("%s     %s\n",
                            spinner.getSelectedItem(), amount.getText().toString());
            }
            confirmDialog2.dismiss();
        }
        return invoiceData;
    }

    /**
     * Transfer variant of the withdrawal dialog. It throws after a toast when the session is not
     * loaded, so callers must handle the exception.
     */
    public void openWithdrawTo() throws Exception {
        if (!PosSession.getInstance(getActivity()).isLoaded()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), 0);
            throw new Exception(getResources().getString(R.string.error_partner));
        }
        AlertDialog.Builder builder = ViewUtils.applyTitle(
                new AlertDialog.Builder(getActivity(),
                        R.style.AppTheme_DialogNoMargin),
                getActivity(),
                settings,
                "WithdrawToDialog",
                "");
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_withdrawal, null);
        builder.setView(v);
        if (pushOrderDialog != null)
            pushOrderDialog.dismiss();
        loginDialog = builder.create();
        setFullscreenFlags(loginDialog);
        sizeDialog(loginDialog, "WithdrawToDialog");
        loginDialog.show();
        layoutButtons(loginDialog, "WithdrawToDialog");
        int fontSize = settings.getLayout().getDialogFontSize();
        if (fontSize == 0)
            fontSize = 14;
        valueField = loginDialog.findViewById(R.id.etValue);
        ViewUtils.applyDecimalFormat(getActivity(), valueField, 0);
        configureEditKeyboard(valueField, true, "WithdrawToDialog");
        paymentModeSpinner = loginDialog.findViewById(R.id.spinnerPaymentMode);
        codeInput = loginDialog.findViewById(R.id.etReason);
        configureEditKeyboard(codeInput, true, "WithdrawToDialog");
        valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        codeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        ViewUtils.applySpinnerBorder(getActivity(), paymentModeSpinner, settings);
        paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(getActivity(), fontSize,
                ViewUtils.buildFilteredNames(false,
                        paymentMethods, new ArrayList<>())));
        LinearLayout llCash = loginDialog.findViewById(R.id.llCash);
        if (cashAccounts != null && cashAccounts.size() > 0) {
            if (cashAccounts.size() > 1 &&
                    !PosSession.getInstance(getActivity()).isBankMatched()) {
                llCash.setVisibility(View.VISIBLE);
                TextView tvReason = loginDialog.findViewById(R.id.tvCash);
                tvReason.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                int code = PosSession.getInstance(getActivity()).getCashId();
                String description = "";
                for (Product prod : cashAccounts) {
                    if (prod.getCode() == code) {
                        description = prod.getName();
                        break;
                    }
                }
                tvReason.setText(description);
            } else
                llCash.setVisibility(View.GONE);
        } else {
            llCash.setVisibility(View.GONE);
        }
        cashSpinner = loginDialog.findViewById(R.id.spinnerCash);
        ViewUtils.applySpinnerBorder(getActivity(), cashSpinner, settings);
        LinearLayout llCash2 = loginDialog.findViewById(R.id.llCash2);
        if (cashAccounts != null && cashAccounts.size() > 0) {
            llCash2.setVisibility(View.VISIBLE);
            ArrayList<String> names = new ArrayList<>();
            // The target spinner lists every cash account except the current one, the one whose
            // code equals the session state.
            for (Product prod : cashAccounts)
                if (prod.getCode() != PosSession.getInstance(getActivity()).getCashId())
                    names.add(prod.getName());
            cashSpinner.setAdapter(ViewUtils.createSpinnerAdapter(getActivity(), fontSize, names));
        } else {
            llCash.setVisibility(View.GONE);
        }
        valueField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        valueField.requestFocus();
        codeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        runWindowCommands("WithdrawToDialog", "");
        ViewUtils.disableOutsideCancel(loginDialog, settings, "WithdrawToDialog");
        dismissAfterDelay(loginDialog, "WithdrawToDialog");
    }

    /**
     * Finishes the current sale. It throws after a toast when the cash register has no allocation
     * or the sale has no items. Payments from the confirm dialog are assigned before the order
     * checks run.
     */
    public void finishSale() throws Exception {
        // With no allocations, the message depends on hasOverdueCash(): close the register first, or the
        // register is not open.
        if (!PosSession.getInstance(getActivity()).hasAllocations()) {
            if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), 1);
                throw new Exception(getString(R.string.stCashMustCloseError));
            } else {
                ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), 1);
                throw new Exception(getString(R.string.stCashNotOpenedError));
            }
        }
        if (PosSession.getInstance(getActivity()).getSale().getItems().size() <= 0) {
            ViewUtils.showToast(getActivity(), getString(R.string.stNoProductsError), 1);
            // An empty sale also resets the payment processor before failing.
            PaymentProcessor.getInstance(getActivity()).reset();
            throw new Exception(getString(R.string.stNoProductsError));
        }
        if (confirmDialog2 != null && confirmDialog2.isShowing()) {
            String value = amountView.getText().toString();
            // Amounts use a decimal comma, swapped for a dot before parsing, e.g. "12,50" becomes
            // 12.5. A negative total skips payment assignment.
            if (Double.parseDouble(value.replace(",", ".")) >= 0) {
                String amountDetailStr = changeField.getText().toString();
                String methodNameDetailStr = String.valueOf(paymentModeSpinner.getSelectedItem());
                if (methodNameDetailStr.isEmpty()) {
                    ViewUtils.showToast(getActivity(), getString(R.string.error_payment_required), 1);
                    throw new Exception(getString(R.string.error_payment_required));
                }
                View focusView = null;
                boolean cancel = false;
                if (amountDetailStr.isEmpty()) {
                    changeField.setError(getString(R.string.error_field_required));
                    focusView = changeField;
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();
                    // Thrown with no message; the field error set above is what the user sees.
                    throw new Exception();
                }
                ArrayList<PosPayment> payments2 =
                        new ArrayList<>();
                // Stays 0 when no payment method has the selected name.
                int methodId = 0;
                for (PaymentMethod meth : paymentMethods) {
                    if (meth.getName().equals(methodNameDetailStr)) {
                        methodId = meth.getId();
                        break;
                    }
                }
                PosPayment payment = new PosPayment();
                payment.setPayment(methodId);
                payment.setValue(Double.parseDouble(amountDetailStr.replace(",", ".")));
                payments2.add(payment);
                for (int i = 0; i < extraPaymentCount; i++) {
                    Spinner spinner = confirmDialog2.findViewById(3001 + i);
                    EditText amount = confirmDialog2.findViewById(3101 + i);
                    ViewUtils.applyDecimalFormat(getActivity(), amount, 0);
                    if (spinner != null && amount != null) {
                        methodId = 0;
                        for (PaymentMethod meth : paymentMethods) {
                            if (meth.getName().equals(String.valueOf(spinner.getSelectedItem()))) {
                                methodId = meth.getId();
                                break;
                            }
                        }
                        PosPayment pay = new PosPayment();
                        pay.setPayment(methodId);
                        pay.setValue(Double.parseDouble(amount
                                .getText().toString().replace(",", ".")));
                        payments2.add(pay);
                    }
                }
                PaymentProcessor.getInstance(getActivity()).
                        assignPayments(payments2);
            }
        }
        if (!fromDialog) {
            OpenComanda order = OrderOperations.getInstance(getActivity()).getSelected();
            if (order != null) {
                // A CLOSED order passes through; only a FINISHED order is rejected.
                if (order.getStatus() == PosConstants.ActivationState.CLOSED.getCode() ||
                        order.getStatus() == PosConstants.ActivationState.FINISHED.getCode()) {
                    if (order.getStatus() == PosConstants.ActivationState.FINISHED.getCode()){
                        ViewUtils.showToast(getActivity(),
                                getString(R.string.ErrorFinishAlreadyFinished), 1);
                        throw new Exception(getString(R.string.ErrorFinishAlreadyFinished));
                    }
                } else if (order.getType() == PosConstants.OrderType.DELIVERY.getCode() ||
                        order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() ||
                        order.getType() == PosConstants.OrderType.IFOOD.getCode()) {
                    // A delivery order not both collect and drive-thru stops here. It remembers
                    // pendingAction 3 and opens the driver dialog, with the payments above already
                    // assigned.
                    if (!order.isCollect() || !order.isDriveThru()) {
                        pendingAction = 3;
                        showDriverDialog();
                        return;
                    }
                }
            }
        } else {
            // Coming back from a dialog clears the flag. Either the driver dialog opens again with
            // pendingAction 0, or the order is closed and the sale filter is cleared. Processing
            // then continues to the pending payments.
            fromDialog = false;
            if (closeAfterReturn) {
                closeAfterReturn = false;
                pendingAction = 0;
                showDriverDialog();
            } else {
                OrderOperations.getInstance(getActivity()).closeOrder(OrderOperations.getInstance(getActivity()).getCount());
                filterSales("");
            }
        }
        ArrayList<PendingPayment> pendingPayments = PaymentProcessor.getInstance(getActivity())
                .getPaymentSummary();
        if (pendingPayments.size() > 0) {
            // iterate over a copy, entries are removed from the queue as they are handled
            for (PendingPayment payment : new ArrayList<>(pendingPayments)) {
                // A payment's dialog key is "WaitPaymentDialog" followed by its key, e.g. key
                // "Pix" gives "WaitPaymentDialogPix".
                String key = String.format("%s%s", "WaitPaymentDialog", payment.getId());
                // The entry leaves the shared queue before its dialog opens, so showWaitDialog
                // gets only the payments still waiting.
                pendingPayments.remove(payment);
                // The first payment with a configured dialog takes over and the method returns. A
                // payment without one calls okDialog() and the loop goes on to the next.
                if (hasPendingDialog(key)) {
                    showWaitDialog(key, payment.getAmount(), pendingPayments, payment.isPix(), payment.isCard());
                    return;
                }
                okDialog();
            }
        } else
            okDialog();
    }

    /**
     * Rebuilds the payment entries as "key=value|" text and scans it. Only the first key that
     * matches sTemplate is used, and the method then returns. Any exception, including an overlong
     * bank number, is printed and nothing runs.
     */
    public void applySetting(String sTemplate, int bank_id, int align) {
        try {
            if (PosSession.getInstance(getActivity()).isLoaded()) {
                String n = "";
                Iterator<ReceiptPayment> i = PosSession.getInstance(getActivity()).getSettings().getPosEvents().iterator();
                while (i.hasNext()) {
                    ReceiptPayment t = i.next();
                    n+= String.format("%s=%s|", t.getKey(), t.getValue());
                }
                if (!n.isEmpty()) {
                    String [] items = n.replace("\n", "").replace("\t", "").replace("\r", "").split("\\|");
                    for (String s : items) {
                        String[] a = s.split("=");
                        // Entries with an empty value or a second "=" split into other than two
                        // parts and are skipped.
                        if (a.length == 2) {
                            String k = a[0];
                            String v = a[1];
                            if (k == null || k.isEmpty()) {
                                continue;
                            }
                            String i_str = "";
                            Pattern p = Pattern.compile("\\d+");
                            Matcher m = p.matcher(k);
                            if (m.find()) {
                                i_str = m.group();
                            }
                            // Strip the bank number from the key before comparing it with the template
                            if (!i_str.isEmpty()) {
                                // Every occurrence of the first digit run is removed, so "TEF2"
                                // with template "tef" matches as bank 2.
                                k = k.replace(i_str, "");
                            }
                            if (k.toUpperCase().equals(sTemplate.toUpperCase())) {
                                if (bank_id>0) {
                                    // A matching key for another bank ends the search, so nothing
                                    // runs. Keys without a number match any bank_id.
                                    if (!i_str.isEmpty() && Integer.parseInt(i_str) != bank_id) {
                                        return;
                                    }
                                }
                                // A value of "a,1;b,2" runs "a", then "b". Only the text before
                                // each first comma is used.
                                String[] nn = v.split(";");

                                for (String cmd : nn) {
                                    runWindowCommands("", cmd.split(",")[0]);
                                }
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissAfterDelay(final AppCompatDialog alertDialog, String command) {

        long time = ViewUtils.getTimeoutMillis(settings, command);

        // A timeout of 0 means the dialog stays open until closed by other means.
        if (time!=0) {

            final long deadline =  System.currentTimeMillis() + time;

            final Handler handler = new Handler();
            // Checks once a second, so the dialog closes at the first tick on or after the
            // deadline. That is never sooner than one second, even for a negative timeout.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() < deadline) {
                        handler.postDelayed(this, 1000);
                    } else {
                        Dialog dialog = alertDialog;
                        if (dialog != null && dialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                    }
                }
            }, 1000);
        }
    }

    public void newOrderDisplay() {
        refreshList();

        // The settings limit sets the decimal places, e.g. 2 shows 12.5 as "12.50".
        amountText.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", sumItemPrices()));
        cashLabel.setText(summarizeItems());

        // Sync client field to reflect customer state
        if (clientField != null) {
            boolean sClientWindow = PaymentProcessor.getInstance(getActivity()).hasSetting("NewClient");
            if (PaymentProcessor.getInstance(getActivity()).getCompany()!=null) {
                clientField.setText(PaymentProcessor.getInstance(getActivity()).getCompany().getDescription());
                // The icon only changes when the "NewClient" setting is present.
                if (addClientButton != null && sClientWindow) {
                    addClientButton.setImageResource(R.drawable.ic_edit_solid);
                }

            } else {
                clientField.setText("");
                if (addClientButton != null && sClientWindow) {
                    addClientButton.setImageResource(R.drawable.ic_plus_circle_solid);
                }
            }
        }

        if (checkoutButton != null) {
            if (OrderOperations.getInstance(getActivity()).getSelected()!=null) {
                checkoutButton.setText(OrderOperations.getInstance(getActivity()).getSelected().getName());
            } else {
                checkoutButton.setText("");
            }
        } else {
            if (OrderOperations.getInstance(getActivity()).getSelected()!=null) {
                actionLayout.setVisibility(View.VISIBLE);
                orderInfoText.setText(OrderOperations.getInstance(getActivity()).getSelected().getName());
            }
            else {
                // INVISIBLE keeps the layout's space so the screen does not shift.
                actionLayout.setVisibility(View.INVISIBLE);
                orderInfoText.setText("");
            }
        }
        autoDismiss = false;
    }

	@Override
	public View onCreateView( final LayoutInflater inflater, ViewGroup parent, Bundle instance ) {
		View view = inflater.inflate( R.layout.phone_layout_items, parent, false );

		requireActivity().getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
						View.SYSTEM_UI_FLAG_FULLSCREEN |  // hide status bar
						View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		);

		// The screen stays on while this window is shown.
		requireActivity().getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

		// The listener reapplies the immersive flags whenever the FULLSCREEN bit is cleared, such
		// as after a swipe reveals the bars. Keep its flag set identical to the one above, or the
		// screen returns in a different mode.
		final View decorView = requireActivity().getWindow().getDecorView();
		// Note that system bars will only be "visible" if none of the
		// LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
		decorView.setOnSystemUiVisibilityChangeListener ( visibility -> { if( ( visibility & View.SYSTEM_UI_FLAG_FULLSCREEN ) == 0 ) decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
				View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |  // hide nav bar
				View.SYSTEM_UI_FLAG_FULLSCREEN |   // hide status bar
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); });

		Toolbar toolbar = view.findViewById( R.id.toolbar );
		toolbar.setContentInsetsAbsolute( 0, 0 );
		((AppCompatActivity)getActivity()).setSupportActionBar( toolbar );
		if( ((AppCompatActivity)getActivity()).getSupportActionBar() != null )
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled( false );

		preferences = requireActivity().getPreferences( Context.MODE_PRIVATE );

		settings = PosSession.getInstance( getActivity() ).getSettings();

		cashAccounts = PosSession.getInstance( getActivity() ).getCashAccounts();
		paymentMethods = PosSession.getInstance( getActivity() ).getPaymentConditions();
		clientList = PosSession.getInstance( getActivity() ).getOrganizations();
		clientLabels = PosSession.getInstance( getActivity() ).getOrganizationSummaries();
		enabledOrders = PosSession.getInstance( getActivity() ).getVisibleItems( PosConstants.ActivationState.ENABLED.getCode() );

		// The session config is reloaded from XML when settings are missing or lack button
		// styles, then read again. The code below assumes settings is set from here on.
		if( settings == null || settings.getLayout() == null || settings.getLayout().getButtons() == null ) {
			PosSession.getInstance( getActivity() ).loadXmlConfigs();
			settings = PosSession.getInstance( getActivity() ).getSettings();
		}

		if( settings != null && settings.getLayout() != null ) {
			// The default button size comes from the layout button style numbered 0: its width in
			// defaultPaymentId, its height in defaultPaymentType. Without one both keep their 0.
			for( int t = 0; t < settings.getLayout().getButtons().size(); t++ ) {
				if( settings.getLayout().getButtons().get( t ).getId() == 0 ) {
					defaultPaymentId = settings.getLayout().getButtons().get( t ).getWidth();
					defaultPaymentType = settings.getLayout().getButtons().get( t ).getHeight();
					break;
				}
			}
		}

		// An unparsable colour string makes Color.parseColor throw. The exception is caught, so
		// the default backgrounds stay.
		final String color = settings.getMainWindowColor();

		if( color != null && !color.isEmpty() ) {
			try {
				toolbar.setBackgroundColor( Color.parseColor( color ) );
				CoordinatorLayout mainLaout = view.findViewById( R.id.Main );
				mainLaout.setBackgroundColor( Color.parseColor( color ) );
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}

		Bitmap logo = null;
		ImageView logoOrder = view.findViewById( R.id.orderListLogo );

		// The logo comes from the app's private files. If it is missing or unreadable, the error
		// is logged and the layout's default image stays.
		try {
			FileInputStream fis = getActivity().openFileInput( "logo-black.png" );
			logo = BitmapFactory.decodeStream( fis );
			fis.close();
		} catch ( Exception e ) {
			e.printStackTrace();
		}

		if( logo != null )
			logoOrder.setImageBitmap( logo );

		progressOverlay = new ProgressOverlay( getActivity() );
		itemList = view.findViewById( R.id.lvItens );
		amountText = view.findViewById( R.id.tvTotal );
		cashLabel = view.findViewById( R.id.tvItems );
		discountText = view.findViewById( R.id.tvDiscount );
		actionLayout = view.findViewById( R.id.llOrderInfo );
		orderInfoText = view.findViewById( R.id.tvOrderInfo );

		// A configured size of 0 means the 14sp default. A value of 18, for example, gives 18sp.
		int fontSize = settings.getMainWindowFontSize() == 0 ? 14 : settings.getMainWindowFontSize();

		amountText.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );
		cashLabel.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );
		discountText.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );
		orderInfoText.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );

		final TextView totalInfo = view.findViewById( R.id.tvTotalInfo );
		final TextView itemInfo = view.findViewById( R.id.tvItemsInfo );
		final TextView discountInfo = view.findViewById( R.id.tvDiscountInfo );

		totalInfo.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );
		itemInfo.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );
		discountInfo.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );

		// This runs after the text sizes are applied, so the first totals display uses them.
		newOrderDisplay();

		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View v, int position, long id ) {
				// The index is stored before applySetting so the "LineSelected" action can act on
				// this row.
				selectedItemIndex = position;

				applySetting("LineSelected", 0, 0);
			}
		});

		itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick( AdapterView<?> parent, View view, int position, long id ) {

				// Returning true consumes the long press, so the row's click listener does not
				// also fire.
				showObservationDialog( position );

				return true;
			}
		});

		clientSearchLayout = view.findViewById( R.id.llSearchClient );
		addClientButton = view.findViewById( R.id.btAddClient );

		// Without the "NewClient" setting the add button is hidden, and the icon changes below are
		// skipped.
		final boolean enabledClient = PaymentProcessor.getInstance( getActivity() ).hasSetting("NewClient");

		if( !enabledClient )
			addClientButton.setVisibility( View.GONE );

		// Client search is hidden only when all five flags are false. Any one of them shows it.
		final boolean clientSearchHidden = !settings.isMainWindowSearchClientCode() && !settings.isMainWindowSearchClientDescription() && !settings.isMainWindowSearchClientCpfCnpj() && !settings.isMainWindowSearchClientPhone() && !settings.isMainWindowSearchClientEmail();

		if( !clientSearchHidden ) {
			clientSearchLayout.setVisibility( View.VISIBLE );

			clientField = view.findViewById( R.id.actvSearchClient );

			setupKeyboardMode( clientField );

			clientField.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey( View v, int keyCode, KeyEvent event ) {
					return handleKeyEvent( event );
				}
			});

			// The client field takes its size from getMainWindowSearchClientFontSize(), where 0 means 14sp.
			fontSize = settings.getMainWindowSearchClientFontSize() == 0 ? 14 : settings.getMainWindowSearchClientFontSize();

			clientField.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );

			if( settings.getMainWindowSearchClientMode() != PosConstants.SearchMode.NONE.getCode() ) {
				// resultArray is indexed in step with clientLabels, and a match at index k selects
				// clientList.get(k). Both lists must have the same length and order.
				final String[] resultArray = new String[ clientLabels.size() ];

				if( (settings.getMainWindowSearchClientMode() == PosConstants.SearchMode.DROPDOWN_DESCRIPTION.getCode()) ||
						(settings.getMainWindowSearchClientMode() == PosConstants.SearchMode.FULLSCREEN_DROPDOWN_DESCRIPTION.getCode()) ) {
					// The label variant is chosen in the order code, phone, CPF/CNPJ, email, then
					// default, and the first true flag wins. The lookup in the item click handler
					// uses the same order.
					if( settings.isMainWindowSearchClientCode() )
						for( int k = 0; k < clientLabels.size(); k++ )
							resultArray[k] = clientLabels.get(k).getName();
					else if( settings.isMainWindowSearchClientPhone() )
						for( int k = 0; k < clientLabels.size(); k++ )
							resultArray[ k ] = clientLabels.get( k ).getToken();
					else if( settings.isMainWindowSearchClientCpfCnpj() )
						for( int k = 0; k < clientLabels.size(); k++ )
							resultArray[ k ] = clientLabels.get( k ).getUser();
					else if( settings.isMainWindowSearchClientEmail() )
						for( int k = 0; k < clientLabels.size(); k++ )
							resultArray[ k ] = clientLabels.get( k ).getSecret();
					else
						for( int k = 0; k < clientLabels.size(); k++ )
							resultArray[ k ] = clientLabels.get( k ).getAddress();
				}

				clientField.addTextChangedListener( new TextWatcher() {
					@Override
					public void beforeTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {

					}

					@Override
					public void onTextChanged( CharSequence charSequence, int i, int i1, int i2 ) {
						// Non-empty text with a selected customer shows the edit icon. Empty text,
						// or text typed while no customer is selected, drops the customer and
						// shows the plus icon.
						if( !charSequence.toString().isEmpty() && PaymentProcessor.getInstance( getActivity() ).getCompany() != null ) {
							if (addClientButton != null && enabledClient)
								addClientButton.setImageResource(R.drawable.ic_edit_solid);
						}else {
							if (addClientButton != null && enabledClient)
								addClientButton.setImageResource(R.drawable.ic_plus_circle_solid);

							PaymentProcessor.getInstance( getActivity() ).setCustomer( null );
						}
					}

					@Override
					public void afterTextChanged( Editable editable ) {

					}
				});

				if (settings.getMainWindowSearchClientMode() == PosConstants.SearchMode.DROPDOWN_DESCRIPTION.getCode()) {
					clientAdapter = new ArrayAdapter<String>(getActivity(), R.layout.dropdown_item, R.id.text1, resultArray);
					clientField.setAdapter(clientAdapter);

					clientField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick( AdapterView<?> parent, View arg1, int position, long id ) {
							clearFocus();

							// Guards against a negative position before the item is read.
							if( position > -1 ) {
								String value = parent.getItemAtPosition( position ).toString();

								for(int k = 0; k < clientLabels.size(); k++ ) {
									// The first client whose label matches is taken, so duplicate
									// labels always resolve to the earliest client.
									if( value.equals( settings.isMainWindowSearchClientCode() ? clientLabels.get(k).getName() : settings.isMainWindowSearchClientPhone() ? clientLabels.get(k).getToken() : settings.isMainWindowSearchClientCpfCnpj() ? clientLabels.get(k).getUser() : settings.isMainWindowSearchClientEmail() ? clientLabels.get(k).getSecret() : clientLabels.get(k).getAddress() ) ) {
										Organization client = clientList.get(k);

										if(client != null) {
											// The customer is saved before it becomes the current
											// one.
											PaymentProcessor.getInstance(getActivity()).saveCustomer( client, "" );
											PaymentProcessor.getInstance(getActivity()).setCustomer( client );

											if( addClientButton != null && enabledClient )
												addClientButton.setImageResource( R.drawable.ic_edit_solid );

											break;
										}
									}
								}
							}
						}
					});
				}
				else if (settings.getMainWindowSearchClientMode() == PosConstants.SearchMode.FULLSCREEN_DROPDOWN_DESCRIPTION.getCode()) {
				}
				else if (settings.getMainWindowSearchClientMode() == PosConstants.SearchMode.SEARCH_DIALOG.getCode()) {
				}
			}

			if (addClientButton != null && enabledClient) {
				addClientButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick( View view ) {
						clearFocus();

						// A client can only be added while allocations exist. Otherwise the toast
						// depends on hasOverdueCash(): ready shows the must-close error, not ready shows
						// the not-opened error.
						if (PosSession.getInstance(getActivity()).hasAllocations()) {
							applySetting("NewClient", 0, 0);
						} else {
							if (PosSession.getInstance(getActivity()).hasOverdueCash())
								ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
							else
								ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
						}
					}
				});
			}
		}

		// itemIds is cleared before each selection, so addOrderItem always receives one id.
		itemIds = new ArrayList<Integer>();
		cartItems = PosSession.getInstance( getActivity() ).getProductSummaries();
		barcodeList = PosSession.getInstance( getActivity() ).getBarcodes();
		discountList = PosSession.getInstance( getActivity() ).getProductOptions();

		final ArrayList<Category> productGroups = PosSession.getInstance( getActivity() ).getProductGroups();
		// group stays 0 when no group name is set or none matches it, ignoring case.
		int group = 0;

		if( settings.getProductWindowBaseGroupCode() != null && !settings.getProductWindowBaseGroupCode().isEmpty() ) {
			for( int i = 0; i < productGroups.size(); i++ ) {
				if( productGroups.get( i ).getName().toUpperCase().equals( settings.getProductWindowBaseGroupCode().toUpperCase() ) ) {
					group = productGroups.get( i ).getId();
					break;
				}
			}
		}

		final ArrayList<TransactionResponse> taxesTmp = new ArrayList<TransactionResponse>();
		final ArrayList<IdLabel> paymentsTmp = new ArrayList<IdLabel>();
		final ArrayList<ProductOption> discountsTmp = new ArrayList<ProductOption>();

		// Only products in the chosen group are kept. Barcodes are added once per tag via
		// containsTag, and options once per payment mode via containsTaxRate.
		for( TransactionResponse p : cartItems ) {
			if( isDescendantCategory( p.getCardType(), group ) ) {
				taxesTmp.add( p );

				if( p.getReceipt() != null && !p.getReceipt().isEmpty() && !containsTag(p.getReceipt(), paymentsTmp ) )
					paymentsTmp.add( new IdLabel( p.getCode(), p.getReceipt() ) );

				if( !containsTaxRate( p.getPaymentMode(), discountsTmp ) )
					discountsTmp.add( new ProductOption( p.getCode(), p.getMessage(), p.getAuthorizationCode(), p.getReceiptId(), p.getPaymentMode() ) );
			}
		}

		// The filtered lists replace the session lists for the rest of this screen.
		cartItems = taxesTmp;
		barcodeList = paymentsTmp;
		discountList = discountsTmp;

		bottomLayout = view.findViewById( R.id.llSearchProduct );

		// Product search is shown if any of code, description or EAN search is set.
		final boolean productSearchHidden = !settings.isMainWindowSearchProductCode() && !settings.isMainWindowSearchProductDescription() && !settings.isMainWindowSearchProductEan();

		if( !productSearchHidden ) {
			bottomLayout.setVisibility( View.VISIBLE );

			productField = view.findViewById( R.id.actvSearchProduct );

			setupKeyboardMode( productField );

			productField.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey( View v, int keyCode, KeyEvent event ) {

					return handleKeyEvent( event );
				}
			});

			fontSize = settings.getMainWindowSearchProductFontSize() == 0 ? 14 : settings.getMainWindowSearchProductFontSize();

			productField.setTextSize( TypedValue.COMPLEX_UNIT_SP, fontSize );

			if( settings.getMainWindowSearchProductMode() != PosConstants.SearchDisplayMode.NONE.getCode() ) {
				final ArrayList<String> resultArray = new ArrayList<String>();

				if( (settings.getMainWindowSearchProductMode() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION_PRICE.getCode()) ||
						(settings.getMainWindowSearchProductMode() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION_PRICE.getCode()) ) {
					if( settings.isMainWindowSearchProductCode() )
						for( int k = 0; k < discountList.size(); k++ )
							resultArray.add( discountList.get(k).getName() + " - " + String.format( "%." + PosSession.getInstance( getActivity() ).getValueDecimalPlaces() + "f", priceOf( cartItems, discountList.get(k).getId() ) ) + " R$" );
					else
						for( int k = 0; k < discountList.size(); k++ )
							resultArray.add( discountList.get(k).getDescription() + " - " + String.format( "%." + PosSession.getInstance( getActivity() ).getValueDecimalPlaces() + "f", priceOf( cartItems, discountList.get(k).getId() ) ) + " R$" );
				}
				else if( (settings.getMainWindowSearchProductMode() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION.getCode()) ||
						(settings.getMainWindowSearchProductMode() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION.getCode()) ) {
					if( settings.isMainWindowSearchProductCode() )
						for( int k = 0; k < discountList.size(); k++ )
							resultArray.add( discountList.get(k).getName() );
					else
						for( int k = 0; k < discountList.size(); k++ )
							resultArray.add( discountList.get(k).getDescription() );
				}

				if (settings.getMainWindowSearchProductMode() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION.getCode() ||
						settings.getMainWindowSearchProductMode() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION_PRICE.getCode()) {
					ArrayAdapter<?> adapter = new ArrayAdapter<Object>(getActivity(), R.layout.dropdown_item, R.id.text1, resultArray.toArray());
					productField.setAdapter(adapter);

					productField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick( AdapterView<?> parent, View arg1, int position, long id ) {
							clearFocus();

							// tokens[0] drops the " - price R$" suffix, so both description-only
							// and description-price entries compare by the label alone.
							String[] tokens = parent.getItemAtPosition( position ).toString().split( " - " );

							String value = tokens[0];

							// The field is emptied before the item is added.
							productField.setText( "" );

							for( int k = 0; k < discountList.size(); k++ ) {
								if( value.equals( settings.isMainWindowSearchProductCode() ? discountList.get(k).getName() : discountList.get(k).getDescription() ) ) {
									itemIds.clear();

									itemIds.add( discountList.get(k).getId() );

									addOrderItem( 0 );

									break;
								}
							}
						}
					});
				}
				else if (settings.getMainWindowSearchProductMode() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION.getCode() ||
						settings.getMainWindowSearchProductMode() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION_PRICE.getCode()) {
				}
				else if (settings.getMainWindowSearchProductMode() == PosConstants.SearchDisplayMode.SEARCH_DIALOG.getCode()) {
				}
			}

			// setOnKeyListener replaces the listener set above, so with EAN search handleKeyEvent is
			// no longer called for the product field.
			if( settings.isMainWindowSearchProductEan() ) {
				productField.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey( View view, int keyCode, KeyEvent keyEvent ) {
						// 66 is KEYCODE_ENTER and 23 is KEYCODE_DPAD_CENTER. No action check is
						// made, so this runs on both key down and key up. The field is cleared
						// after the first run, so the second run sees empty text and does nothing.
						if( keyCode == 66 || keyCode == 23 ) {
							// Newlines are stripped and only digits kept. For example, "789 123\n"
							// becomes "789123", which must equal a trimmed barcode label exactly.
							String value = FiscalTextUtils.digitsOnly( productField.getText().toString().replace( "\n", "" ).trim() );

							if ( !value.isEmpty() ) {
								for( int k = 0; k < barcodeList.size(); k++ ) {
									if( barcodeList.get(k).getLabel() != null && !barcodeList.get(k).getLabel().isEmpty() && barcodeList.get(k).getLabel().trim().equals( value ) ) {
										itemIds.clear();

										itemIds.add( barcodeList.get(k).getLabelId() );

										addOrderItem( 0 );

										productField.setText("");

										try {
											InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE );

											inputManager.hideSoftInputFromWindow( productField.getWindowToken(), 0 );
										} catch ( Exception ex ) {
											ex.printStackTrace();
										}

										// Returning false leaves the key event to the default
										// handling.
										return false;
									}
								}

								// The toast shows the digits-only value that was searched. The
								// field is then cleared for the next scan.
								ViewUtils.showToast(getActivity(), String.format( getString( R.string.error_product_barcode_not_found ), value ), Toast.LENGTH_LONG);

								productField.setText("");
							}
						}

						return false;
					}
				});
			}
		}

		final AppBarLayout appBarLayout = view.findViewById( R.id.appBarLayout );

		// With both searches hidden, the app bar is removed. With one hidden, the toolbar's
		// minimum height drops to 40 pixels.
		if( clientSearchHidden && productSearchHidden )
			appBarLayout.setVisibility( View.GONE );
		else if( clientSearchHidden || productSearchHidden )
			toolbar.setMinimumHeight( 40 );


		buildButtons( view );

		// register receiver for KEY_DOWN broadcasts
		LocalBroadcastManager.getInstance( getActivity() ).registerReceiver( resultReceiver, new IntentFilter( "KEY_DOWN" ) );

		// run window commands
		runWindowCommands( "MainWindow", "" );

		// The demo dialog appears when there are no sync settings or their status is 0.
		if( PosSession.getInstance( getActivity() ).getSyncSettings() == null || PosSession.getInstance( getActivity() ).getSyncSettings().getStatus() == 0 )
			showDemoModeDialog();

		return view;
	}
}
