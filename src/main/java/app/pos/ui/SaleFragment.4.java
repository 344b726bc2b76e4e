package app.pos.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.StrictMode;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.activities.SetupActivity;

import com.github.gilbertotorrezan.viacep.se.ViaCEPClient;
import com.github.gilbertotorrezan.viacep.shared.ViaCEPEndereco;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;
import app.grid.PreferenceAdapter;
import app.grid.PreferenceOption;

import app.sync.ViewUtils;
import app.sync.SaleItem;
import app.sync.ProgressOverlay;
import app.sync.PaymentProcessor;
import app.sync.PaymentMethod;
import app.sync.OrderOperations;
import app.sync.ReceiptData;
import app.sync.Order3;
import app.sync.PosConstants;
import app.sync.PosOrder;
import app.sync.PosSession;
import app.sync.XmlValueReader;

public class SaleFragment extends Fragment {

    //GLOBAIS PARA CONTROLE
    private int currentMode;
    private Spinner clientSpinner, clientSpinner2;
    private ArrayList<app.sync.PaymentMethod> paymentMethods;

    private ArrayList<PosOrder> enabledOrders;
    private AppCompatDialog addSupplyDialog, orderDialog, confirmDialog, confirmDialog2, confirmDialog3, cashDialog, itemDialog,
            creditDialog, discountDialog, loginDialog, addPaymentDialog, depositDialog, closeDialog, pendingDialog, confirmDialog4, closePosDialog;
    private AlertDialog demoModeDialog;

    private app.sync.ProgressOverlay errorHandler;

    private boolean closeAfterReturn;
    static ReceiptData settings;
    private int pendingAction;
    private int extraPaymentCount;
    private int fontSize;
    private EditText nameField, complementField,
            clientNameInput, addressField, addressField2, companyNameField, companyNameField2, quantityInput, priceInput, cnpjField,
            valueField, phoneField, emailField, cityField, zipCodeField, districtField, chargeField, changeField, creditField, balanceField;
    private String ibgeCode;
    private int selectedItemIndex;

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
                    if (PosSession.getInstance(getActivity()).getSale().getCustomer() == null || PosSession.getInstance(getActivity()).getSale().getCustomer().isEmpty()) {
                        ViewUtils.showToast(getActivity(), getString(R.string.ClientRequired), Toast.LENGTH_LONG);
                        PaymentProcessor.getInstance(getActivity()).reset();

                        if (pendingDialog != null && pendingDialog.isShowing()) {
                            pendingDialog.dismiss();
                        }

                        throw new Exception(getString(R.string.ClientRequired));
                    }
                }

                Order3 activeSale = OrderOperations.getInstance(getActivity()).getSelected();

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
                            if (!activeSale.hasDriver() || !activeSale.hasAddress()) {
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

                errorHandler.show();

                if (PaymentProcessor.getInstance(getActivity()).submitSale(true, grid)) {
                    ViewUtils.showToast(getActivity(), getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);

                    // Only a successful submit starts a new sale, reloads the ENABLED orders and
                    // refreshes the view. A false result just hides the overlay.
                    PosSession.getInstance(getActivity()).startNewSale();

                    enabledOrders = PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());

                    updateAndShow("");
                }

                errorHandler.hide();
            } else {
                ViewUtils.showToast(getActivity(), getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
                PaymentProcessor.getInstance(getActivity()).reset();

                if (pendingDialog != null && pendingDialog.isShowing()) {
                    pendingDialog.dismiss();
                }

                throw new Exception(getString(R.string.stNoProductsError));
            }
        } else {
            // With no allocations, isReady picks the message: stCashMustCloseError when it is
            // true, stCashNotOpenedError when it is false. These branches do not reset the payment
            // processor.
            if (PosSession.getInstance(getActivity()).isReady()) {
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

        int textSize = settings.getCustomer().getRounding();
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

                if (balanceField != null && balanceField.hasFocus()) {
                    return balanceField;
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

        // The decimal count for the quantity comes from getDeviceStatus, and the separator follows
        // the default locale. Example: 3 items with quantities 1, 2 and 0.5 and a status of 2 give
        // "3 (3.50)", or "3 (3,50)" under a comma locale.
        return PosSession.getInstance(getActivity()).getSale().getItems().size() + " (" +
                String.format("%." + PosSession.getInstance(getActivity()).getDeviceStatus() + "f", totalItems) + ")";
    }

    private void orderNameDialog() throws Exception {
        // Order naming works only when XML/ORDERSNAMEMODE is "1" for the current enterprise. Any
        // other value shows a toast and throws.
        if (!XmlValueReader.selectValue(getActivity(), "XML/ORDERSNAMEMODE", PosSession.getInstance(getActivity()).getEnterprise().getEnterpriseId()).equals("1")) {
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

        int textSize = settings.getCustomer().getRounding();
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

        Order3 activeSale = OrderOperations.getInstance(getActivity()).getSelected();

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

        int textSize = settings.getCustomer().getRounding();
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
        limitLabel.setText(activeSale.getCreditLimit());
        limitField.setText(activeSale.getCurrentCredit());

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

}
