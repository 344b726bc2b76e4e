package app.pos.ui;

import android.os.StrictMode;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;

import br.com.torvelio.pdvdroid.R;

import com.github.gilbertotorrezan.viacep.se.ViaCEPClient;
import com.github.gilbertotorrezan.viacep.shared.ViaCEPEndereco;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.sync.CategoryTree;
import app.sync.OrderOperations;
import app.sync.OrderSummary;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosOrder;
import app.sync.PosSession;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.SaleItem;
import app.sync.ServerAccount;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;
import app.sync.XmlValueReader;

public class PosDialogFragment extends Fragment {
    private int filterType = 0;
    private ProgressOverlay errorHandler;
    private AppCompatDialog discountDialog2;
    private LinearLayout rootLayout;
    private AppCompatDialog customerDialog;
    private AppCompatDialog customerDialog2;
    private AppCompatDialog nfceDialog;
    private AppCompatDialog okDialog;
    private EditText changeField;
    private AppCompatDialog ordersDialog;
    private AppCompatDialog cashierDialog;
    private ArrayList<TransactionResponse> allProducts;
    private ArrayList<ServerAccount> clientList;
    private EditText emailField;
    private AppCompatDialog addressDialog;
    private AppCompatDialog actionDialog;
    private AppCompatDialog confirmDialog;
    private CategoryTree catalogStore;
    private Map<Integer, String> accountNames;
    private Spinner accountSpinner;
    private EditText totalField;
    private EditText discountEdit;
    private int nextStep;
    private int installmentCount;
    private AppCompatDialog paymentDialog2;
    private String cityIbge;
    private EditText valueField;
    private AppCompatDialog closePosDialog;
    private EditText amountField;
    private EditText nameField;
    private EditText cityField;
    private EditText amountField3;
    private EditText cnpjEdit;
    private EditText companyNameEdit;
    private EditText tradeNameEdit;
    private EditText streetEdit;
    private EditText complementEdit;
    private EditText numberEdit;
    private EditText neighborhoodEdit;
    private EditText zipCodeEdit;
    private EditText phoneEdit;
    private AppCompatDialog paymentDialog;
    private int fieldCount;
    private boolean busy;
    private AppCompatDialog priceDialog;
    private TextView discountField;
    private EditText priceInput;
    private int selectedIndex;
    private Spinner spinner;
    private static ReceiptData settings;
    private ArrayList<PaymentMethod> paymentMethods;
    private AppCompatDialog confirmDialog2;
    private ArrayList<PosOrder> enabledItems;

    /**
     * Dismisses the payment, orders and NFC-e dialogs before showing the driver selection in
     * confirmDialog.
     */
    private void showDriverDialog() {
        final AlertDialog.Builder setupDialog = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, "DriverDialog", "");
        setupDialog.setView(getLayoutInflater().inflate(R.layout.dialog_driver, null));

        if (paymentDialog != null)
            paymentDialog.dismiss();

        if (ordersDialog != null)
            ordersDialog.dismiss();

        if (nfceDialog != null)
            nfceDialog.dismiss();

        confirmDialog = setupDialog.create();
        applyFullscreen(confirmDialog);
        sizeDialogWindow(confirmDialog, "DriverDialog");
        confirmDialog.show();
        buildButtonGrid(confirmDialog, "DriverDialog");

        // A rounding of 0 falls back to 14.
        int rounding = settings.getCustomer().getRounding();

        if (rounding == 0)
            rounding = 14;

        accountSpinner = confirmDialog.findViewById(R.id.spinnerDriver);
        ArrayList<String> personList = new ArrayList<>();
        // Keyed by account id, so a repeated id keeps only its last name. Inactive accounts are
        // left out. HashMap iteration order is unspecified, so a spinner position does not
        // correspond to an index in clientList.
        accountNames = new HashMap<>();

        for (ServerAccount item : clientList) {
            if (item.isActive())
                accountNames.put(item.getId(), String.format("%s - %s", item.getName(), item.getAddress()));
        }

        for (Map.Entry<Integer, String> item : accountNames.entrySet()) {
            personList.add(item.getValue());
        }

        ViewUtils.applySpinnerBorder(requireActivity(), accountSpinner, settings);
        accountSpinner.setAdapter(ViewUtils.createSpinnerAdapter(getActivity(), rounding, personList));
        runDialogCommands("DriverDialog", "");
    }

    /**
     * Writes the edited fields back to the sale item at selectedIndex, and only while the dialog
     * is showing. When a required field is empty it throws an Exception with no message. Focus
     * then goes to the last empty field checked, so unit price takes precedence over quantity.
     */
    private void saveItemValues(AppCompatDialog alertDialog) throws Exception {
        if (alertDialog == null || !alertDialog.isShowing()) return;
        String quantityText = amountField.getText().toString();
        String unitPriceText = priceInput.getText().toString();
        String totalPriceText = discountField.getText().toString();
        String discountText = totalField.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Quantity and unit price are required
        if (quantityText.isEmpty()) {
            amountField.setError(getString(R.string.error_field_required));
            focusView = amountField;
            cancel = true;
        }

        if (unitPriceText.isEmpty()) {
            priceInput.setError(getString(R.string.error_field_required));
            focusView = priceInput;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            throw new Exception();
        } else {
            // Commas are replaced by dots, so "2,5" is stored as 2.5. Total and discount are not
            // checked for empty text. parseDouble would throw on empty text after quantity and
            // unit price are already set, and then saveCurrentSale is not reached.
            PosSession.get(getActivity()).getSale().getItems().get(selectedIndex).setQuantity(Double.parseDouble(quantityText.replace(",", ".")));
            PosSession.get(getActivity()).getSale().getItems().get(selectedIndex).setUnitPrice(Double.parseDouble(unitPriceText.replace(",", ".")));
            PosSession.get(getActivity()).getSale().getItems().get(selectedIndex).setTotalPrice(Double.parseDouble(totalPriceText.replace(",", ".")));
            PosSession.get(getActivity()).getSale().getItems().get(selectedIndex).setDiscount(Double.parseDouble(discountText.replace(",", ".")));
            PaymentProcessor.getInstance(getActivity()).saveCurrentSale();
            refreshSummary();
            alertDialog.dismiss();
        }
    }

    /**
     * Sets the observations on the in-memory item at selectedIndex. saveCurrentSale is not called
     * here.
     */
    private void saveNote(AppCompatDialog alertDialog) {
        String noteText = discountEdit.getText().toString();
        PosSession.get(getActivity()).getSale().getItems().get(selectedIndex).setObservations(noteText);
        alertDialog.dismiss();
    }

    /**
     * Checks run in this order: cash allocations, at least one item, a customer when a card
     * payment exists, then the selected order's state. Each failure shows a toast, dismisses the
     * payment dialog if it is showing, and throws with the same message.
     */
    private void finalizeSale(int installments) throws Exception {
        if (PosSession.get(getActivity()).hasAllocations()) {
            if (PosSession.get(getActivity()).getSale().getItems().size() > 0) {
                if (PaymentProcessor.getInstance(getActivity()).hasCardPayment()) {
                    if (PosSession.get(getActivity()).getSale().getCustomer() != null && !PosSession.get(getActivity()).getSale().getCustomer().isEmpty())
                        ;
                    else {
                        ViewUtils.showToast(getActivity(), getString(R.string.ClientRequired), Toast.LENGTH_LONG);
                        PaymentProcessor.getInstance(getActivity()).reset();

                        if (paymentDialog != null && paymentDialog.isShowing())
                            paymentDialog.dismiss();

                        throw new Exception(getString(R.string.ClientRequired));
                    }
                }

                OrderSummary selectedOrder = OrderOperations.getInstance(getActivity()).getSelected();

                if (selectedOrder != null) {
                    if (selectedOrder.getStatus() != PosConstants.ActivationState.CLOSED.getCode() && selectedOrder.getStatus() != PosConstants.ActivationState.FINISHED.getCode()) {
                        if (selectedOrder.getType() == PosConstants.OrderType.DELIVERY.getCode() || selectedOrder.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() || selectedOrder.getType() == PosConstants.OrderType.IFOOD.getCode()) {
                            if (!selectedOrder.hasAddress() || !selectedOrder.hasCoordinates()) {
                                // A delivery-type order missing either an address or coordinates
                                // goes to the driver dialog instead of being submitted.
                                // installments and nextStep = 2 are kept so the sale can continue
                                // once a driver is chosen.
                                installmentCount = installments;
                                nextStep = 2; //Driver dialog
                                showDriverDialog();
                                return;
                            }
                        }
                    } else {
                        if (selectedOrder.getStatus() == PosConstants.ActivationState.FINISHED.getCode()) {
                            ViewUtils.showToast(getActivity(), getString(R.string.ErrorFinishAlreadyFinished), Toast.LENGTH_LONG);

                            if (paymentDialog != null && paymentDialog.isShowing())
                                paymentDialog.dismiss();

                            throw new Exception(getString(R.string.ErrorFinishAlreadyFinished));
                        }
                    }
                }

                if (nfceDialog != null && nfceDialog.isShowing())
                    nfceDialog.dismiss();

                errorHandler.show();

                if (PaymentProcessor.getInstance(getActivity()).submitSale(true, installments)) {
                    ViewUtils.showToast(getActivity(), getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
                    // After a successful submit, a new sale is started and the enabled items are
                    // reloaded. The product filter is then re-run with empty text.
                    PosSession.get(getActivity()).startNewSale();
                    enabledItems = PosSession.get(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                    filterProducts("");
                }

                errorHandler.hide();
            } else {
                ViewUtils.showToast(getActivity(), getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
                PaymentProcessor.getInstance(getActivity()).reset();

                if (paymentDialog != null && paymentDialog.isShowing())
                    paymentDialog.dismiss();

                throw new Exception(getString(R.string.stNoProductsError));
            }
        } else {
            // With no allocations, isReady selects which message is shown: the cash register must
            // be closed, or it was never opened.
            if (PosSession.get(getActivity()).isReady()) {
                ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);

                if (paymentDialog != null && paymentDialog.isShowing())
                    paymentDialog.dismiss();

                throw new Exception(getString(R.string.stCashMustCloseError));
            }
            else {
                ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);

                if (paymentDialog != null && paymentDialog.isShowing())
                    paymentDialog.dismiss();

                throw new Exception(getString(R.string.stCashNotOpenedError));
            }
        }
    }

    /**
     * Searches the category tree recursively for the parent of childId and returns 0 when none is
     * found. A later sibling matching at the same level replaces an earlier match. The search
     * descends only while nothing has been found. For example, [{id:1, children:[{id:5}]}] with
     * childId 5 gives 1.
     */
    private int findParentId(JSONArray sourceArray, int childId) {
        int parentId = 0;
        for(int index = 0; index < sourceArray.length(); index++) {
            JSONObject categoryObject = sourceArray.optJSONObject(index);
            if (categoryObject.optJSONArray("children") != null) {
                for (int indexData = 0; indexData < categoryObject.optJSONArray("children").length(); indexData++) {
                    if (categoryObject.optJSONArray("children").optJSONObject(indexData).optInt("id", 0) == childId)
                        parentId = categoryObject.optInt("id", 0);
                }

                if (parentId == 0)
                    parentId = findParentId(categoryObject.optJSONArray("children"), childId);
            }
        }

        return parentId;
    }

    private void showNewOrderDialog() {
        AlertDialog.Builder setupDialog = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, "NewOrderDialog", "");
        setupDialog.setView(getLayoutInflater().inflate(R.layout.dialog_order, null));

        if (ordersDialog != null)
            ordersDialog.dismiss();

        priceDialog = setupDialog.create();
        applyFullscreen(priceDialog);
        sizeDialogWindow(priceDialog, "NewOrderDialog");
        priceDialog.show();
        buildButtonGrid(priceDialog, "NewOrderDialog");

        int rounding = settings.getCustomer().getRounding();

        if (rounding == 0)
            rounding = 14;

        changeField = priceDialog.findViewById(R.id.etOrder);
        setupKeyboard(changeField, true, "NewOrderDialog");
        changeField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        changeField.setTextSize(TypedValue.COMPLEX_UNIT_SP, rounding);
        changeField.requestFocus();
        // The next order number is pre-filled and fully selected, so typing replaces it.
        changeField.setText(OrderOperations.getInstance(getActivity()).getNextOrderNumber());
        changeField.selectAll();
        runDialogCommands("NewOrderDialog", "");
    }

    /**
     * Returns the children array of the node whose id is parentIdToFind, searching depth-first,
     * and keeps the first match. Nodes without a children array are never matched, so a leaf id
     * gives null, as does an unknown id.
     */
    private JSONArray findChildrenArray(JSONArray sourceArray, int parentIdToFind) {
        JSONArray foundChildrenArray = null;

        try {
            for (int index = 0; index < sourceArray.length(); index++) {
                JSONObject categoryObject = sourceArray.optJSONObject(index);

                if (categoryObject.optJSONArray("children") != null) {
                    if (categoryObject.optInt("id", 0) == parentIdToFind) {
                        foundChildrenArray = categoryObject.optJSONArray("children");
                    }

                    if (foundChildrenArray == null) {
                        foundChildrenArray = findChildrenArray(categoryObject.optJSONArray("children"), parentIdToFind);
                    }
                }
            }
        } catch (Exception erro) {
            erro.printStackTrace();
        }

        return foundChildrenArray;
    }

    /**
     * Collects products whose card type is filterType or the id of any descendant, down to four
     * levels below a matching top-level entry. Only top-level entries are compared with
     * filterType, so a deeper id used as the filter matches only its own products. The result
     * lists the category's own products first, then each child depth-first.
     */
    private ArrayList<TransactionResponse> collectGroupItems() {
        ArrayList<TransactionResponse> productsGrouped = new ArrayList<>();

        try {
            // A missing catalog or a filterType of 0 gives an empty list. A parse error is logged
            // and whatever was collected so far is returned.
            if (catalogStore != null && filterType != 0) {
                int currentMenuItemId = filterType;

                for(TransactionResponse product : allProducts) {
                    if (product.getCardType() == currentMenuItemId)
                        productsGrouped.add(product);
                }

                String menuJson = catalogStore.getTree();
                JSONArray menuArray = new JSONArray(menuJson);

                for(int index = 0; index < menuArray.length(); index++) {
                    JSONObject menuItem = (JSONObject) menuArray.optJSONObject(index);
                    JSONArray menuItemNodes = menuItem.optJSONArray("children");

                    if (menuItem.optInt("id", 0) == currentMenuItemId && menuItemNodes != null) {
                        for (int indexSubItem = 0; indexSubItem < menuItemNodes.length(); indexSubItem++) {
                            JSONObject subItem = menuItemNodes.optJSONObject(indexSubItem);
                            currentMenuItemId = subItem.optInt("id", 0);

                            for(TransactionResponse product : allProducts) {
                                if (product.getCardType() == currentMenuItemId)
                                    productsGrouped.add(product);
                            }

                            JSONArray secondaryChilds = subItem.optJSONArray("children");

                            if (secondaryChilds != null) {
                                for (int indexChilds = 0; indexChilds < secondaryChilds.length(); indexChilds++) {
                                    subItem = secondaryChilds.optJSONObject(indexChilds);
                                    currentMenuItemId = subItem.optInt("id", 0);

                                    for (TransactionResponse product : allProducts) {
                                        if (product.getCardType() == currentMenuItemId)
                                            productsGrouped.add(product);
                                    }

                                    JSONArray thirdChilds = subItem.optJSONArray("children");

                                    if (thirdChilds != null) {
                                        for (int indexThirds = 0; indexThirds < thirdChilds.length(); indexThirds++) {
                                            subItem = thirdChilds.optJSONObject(indexThirds);
                                            currentMenuItemId = subItem.optInt("id", 0);

                                            for (TransactionResponse product : allProducts) {
                                                if (product.getCardType() == currentMenuItemId)
                                                    productsGrouped.add(product);
                                            }

                                            JSONArray forthChilds = subItem.optJSONArray("children");

                                            if (forthChilds != null) {
                                                for (int indexForths = 0; indexForths < forthChilds.length(); indexForths++) {
                                                    subItem = forthChilds.optJSONObject(indexForths);
                                                    currentMenuItemId = subItem.optInt("id", 0);

                                                    for (TransactionResponse product : allProducts) {
                                                        if (product.getCardType() == currentMenuItemId)
                                                            productsGrouped.add(product);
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
        } catch (Exception errorCollect) {
            errorCollect.printStackTrace();
        }

        return productsGrouped;
    }

    /**
     * Fills the company form from a CNPJ lookup. An empty CNPJ does nothing. The text is appended
     * to the request path exactly as typed. Any failure is only logged, so fields set before the
     * failure keep their new values.
     */
    private void lookupCnpj() {
        String cnpjText = cnpjEdit.getText().toString();

        if (!cnpjText.isEmpty()) {
            try {
                URL url = new URL("https://www.receitaws.com.br/v1/cnpj/" + cnpjText);
                // This lets the blocking network calls below run on the calling thread. The
                // permit-all policy stays set on that thread after this method returns.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
                        permitAll().build();
                StrictMode.setThreadPolicy(policy);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("accept-charset", "UTF-8");
                urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
                urlConnection.setRequestMethod("GET");

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                // The response is read in chunks of up to 10024 bytes and appended to one string,
                // so the JSON is parsed only after the stream ends.
                byte[] contents = new byte[10024];
                int bytesRead;
                String postResult = "";

                while ((bytesRead = in.read(contents)) != -1) {
                    postResult += new String(contents, 0, bytesRead);
                }

                JSONObject companyInfo = new JSONObject(postResult);
                urlConnection.disconnect();

                companyNameEdit.setText(companyInfo.optString("nome"));
                tradeNameEdit.setText(companyInfo.optString("fantasia"));
                streetEdit.setText(companyInfo.optString("logradouro"));
                complementEdit.setText(companyInfo.optString("complemento"));
                numberEdit.setText(companyInfo.optString("numero"));
                neighborhoodEdit.setText(companyInfo.optString("bairro"));
                zipCodeEdit.setText(companyInfo.optString("cep"));
                cityField.setText(companyInfo.optString("municipio"));
                phoneEdit.setText(companyInfo.optString("telefone"));
                emailField.setText(companyInfo.optString("email"));

                // A second lookup by the returned postal code supplies only the IBGE city code. A
                // failure here is logged and leaves the company fields already filled.
                try {
                    ViaCEPEndereco endereco = new ViaCEPClient().getEndereco(zipCodeEdit.getText().toString());

                    if (endereco != null) {
                        // Wrapping the Runnable in a Thread starts no new thread. runOnUiThread
                        // only calls its run(), so cityIbge is assigned on the UI thread.
                        getActivity().runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                cityIbge = endereco.getIbge();
                            }
                        }));
                    }
                } catch (Exception erroViaCep) {
                    erroViaCep.printStackTrace();
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    private void showOrderNameDialog() throws Exception {
        String orderNameResult = XmlValueReader.selectValue(getActivity(), "XML/ORDERSNAMEMODE", PosSession.get(getActivity()).getEnterprise().getEnterpriseId());

        // The dialog is shown only when XML/ORDERSNAMEMODE is "1" for the current enterprise. Any
        // other value shows a toast and throws.
        if (orderNameResult.equals("1")) {
            AlertDialog.Builder setupDialog = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, "OrderNameDialog", "");
            setupDialog.setView(getLayoutInflater().inflate(R.layout.dialog_order_name, null));

            if (ordersDialog != null)
                ordersDialog.dismiss();

            cashierDialog = setupDialog.create();
            applyFullscreen(cashierDialog);
            sizeDialogWindow(cashierDialog, "OrderNameDialog");
            cashierDialog.show();
            buildButtonGrid(cashierDialog, "OrderNameDialog");

            int rounding = settings.getCustomer().getRounding();

            if (rounding == 0)
                rounding = 14;

            nameField = cashierDialog.findViewById(R.id.etOrderName);
            setupKeyboard(nameField, true, "OrderNameDialog");
            nameField.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });
            nameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, rounding);
            nameField.requestFocus();

            runDialogCommands("OrderNameDialog", "");
        } else {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.ErrorOrderNameNotAvailable), Toast.LENGTH_SHORT);
            throw new Exception(getResources().getString(R.string.ErrorOrderNameNotAvailable));
        }
    }

    /**
     * Returns the focused input in whichever dialog is showing. Dialogs are checked in a fixed
     * order and the first focused field wins. Returns null when nothing has focus or an exception
     * occurs.
     */
    private EditText findFocusedEditText() {
        try {
            // Dynamically created fields use view ids starting at 3101
            if (nfceDialog != null && nfceDialog.isShowing()) {
                // Dynamic fields use ids 3101 through 3101 + fieldCount - 1. Every field scanned
                // gets the decimal format applied, whether or not it has focus.
                for (int index = 0; index < fieldCount; index++) {
                    EditText editField = nfceDialog.findViewById(3101 + index);
                    ViewUtils.applyDecimalFormat(getActivity(), editField, 0);

                    if (editField != null && editField.hasFocus()) {
                        return editField;
                    }
                }

                // amountField3 is consulted only after none of the dynamic fields has focus.
                if (amountField3 != null && amountField3.hasFocus())
                    return amountField3;
            }

            if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                for (int index = 0; index < fieldCount; index++) {
                    EditText editField = paymentDialog2.findViewById(3101 + index);
                    ViewUtils.applyDecimalFormat(getActivity(), editField, 0);

                    if (editField != null && editField.hasFocus()) {
                        return editField;
                    }
                }

                if (valueField != null && valueField.hasFocus())
                    return valueField;
            }

            if (closePosDialog != null && closePosDialog.isShowing()) {
                for (int index = 0; index < fieldCount; index++) {
                    EditText editField = closePosDialog.findViewById(3101 + index);
                    ViewUtils.applyDecimalFormat(getActivity(), editField, 0);

                    if (editField != null && editField.hasFocus()) {
                        return editField;
                    }
                }

                if (valueField != null && valueField.hasFocus())
                    return valueField;
            }

            if (okDialog != null && okDialog.isShowing()) {
                if (valueField != null && valueField.hasFocus())
                    return valueField;
            }

            if (discountDialog2 != null && discountDialog2.isShowing()) {
                if (valueField != null && valueField.hasFocus())
                    return valueField;
            }

            if (customerDialog2 != null && customerDialog2.isShowing()) {
                if (valueField != null && valueField.hasFocus())
                    return valueField;
            }

            if (addressDialog != null && addressDialog.isShowing()) {
                if (valueField != null && valueField.hasFocus())
                    return valueField;
            }

            if (customerDialog != null && customerDialog.isShowing()) {
                if (priceInput != null && priceInput.hasFocus())
                    return priceInput;

                if (totalField != null && totalField.hasFocus())
                    return totalField;
            }

            if (actionDialog != null && actionDialog.isShowing()) {
                if (priceInput != null && priceInput.hasFocus())
                    return priceInput;
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        return null;
    }

}
