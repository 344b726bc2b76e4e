package app.pos.ui;

import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.g_2;
import androidx.fragment.app.Fragment;
import br.com.torvelio.pdvdroid.R;
import java.util.ArrayList;

import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.OrderPayment2;
import app.sync.ProgressOverlay;
import app.sync.PaymentProcessor;
import app.sync.PaymentMethod;
import app.sync.OrderOperations;
import app.sync.ReceiptData;
import app.sync.Product;
import app.sync.SaleItem2;
import app.sync.Order3;
import app.sync.PosConstants.ActivationState;
import app.sync.PosConstants.OrderType;
import app.sync.PosConstants.ServerMode;
import app.sync.PosOrder;

/**
 * Sale screen logic for opening the cash, taking payments, push/pop and delivery orders. Every
 * dialog handler throws on failure, so a dialog is dismissed only after its action has gone
 * through.
 */
public class SaleFragment extends Fragment {

    static ReceiptData settings;
    private Spinner cashSpinner;
    private Spinner clientSpinner2;
    private int fontSize;
    private int pendingAction;
    private boolean fromDialog;
    private EditText creditField;
    private Spinner paymentModeSpinner;
    private EditText valueField;
    private EditText changeField;
    private EditText quantityInput;
    private TextView amountView;
    private ArrayList<Product> cashAccounts;
    private ArrayList<PaymentMethod> paymentMethods;
    private ArrayList<PosOrder> enabledOrders;
    private int extraPaymentCount;
    private ProgressOverlay errorHandler;
    private boolean closeAfterReturn;
    private g_2 pendingDialog;
    Thread worker;
    private g_2 listDialog;
    private g_2 closePosDialog;

    /**
     * Opens the cash with one entry for the main value and one for each filled extra payment row.
     * An empty main value marks the field and throws an exception with no message.
     */
    private void confirmOpenPos(g_2 dialog) throws Exception {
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

        ArrayList<SaleItem2> items = new ArrayList<>();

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
        int key = PosSession.getInstance(n()).getState();

        if (key == 0) {
            for (Product a : cashAccounts) {

                if (a.getName().equals(currentAnalytic)) {
                    key = a.getId();
                    break;
                }
            }
        }

        // The comma is swapped for a dot before parsing, so "12,50" becomes 12.5.
        items.add(new SaleItem2(key, idpayment, Double.parseDouble(executionDate.replace(",", "."))));

        // Rows are read by id, i + 3001 for the spinner and i + 3101 for the value, matching the
        // ids set in addExtraPayment. A missing row is skipped by the null check.
        for (int i = 0; i < extraPaymentCount; i++) {

            Spinner sp = dialog.findViewById(i + 3001);
            EditText et = dialog.findViewById(i + 3101);

            ViewUtils.applyDecimalFormat(n(), et, 0);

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
                    items.add(new SaleItem2(key, idpayment, Double.parseDouble(et.getText().toString().replace(",", "."))));
                }
            }
        }

        try {
            if (PaymentProcessor.getInstance(n()).openCash(items)) {
                ViewUtils.showToast(n(), getString(R.string.stCashOpenedSuccess), 1);
            } else {
                ViewUtils.showToast(n(), getString(R.string.stErrorCashOpen), 1);
                throw new Exception(getString(R.string.stErrorCashOpen));
            }
        } catch (Exception e) {
            ViewUtils.showToast(n(), e.getMessage(), 1);
            throw new Exception(e.getMessage());
        }

        dialog.dismiss();
    }

    /**
     * Builds the payment list from the dialog and finishes the sale in the given mode. When
     * closeAfterReturn is set, it instead resumes the pending close or driver step.
     */
    private void createPaymentNfce(g_2 dialog, int mode) throws Exception {

        if (PosSession.getInstance(n()).getSale().getItems().size() > 0) {

            // A negative amount skips the whole block without a message or an exception.
            if (Double.parseDouble(amountView.getText().toString().replace(",",".")) >= 0) {

                String strChange = changeField.getText().toString();
                String dateModeValue = String.valueOf(paymentModeSpinner.getSelectedItem());

                if (dateModeValue.isEmpty()) {
                    ViewUtils.showToast(n(), getString(R.string.error_payment_required), 1);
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

                ArrayList<OrderPayment2> items = new ArrayList<>();

                int idpayment = 0;

                for (PaymentMethod p : paymentMethods) {

                    if (p.getName().equals(dateModeValue)) {
                        idpayment = p.getId();
                        break;
                    }
                }

                OrderPayment2 pay0 = new OrderPayment2();
                pay0.setPaymentId(idpayment);
                pay0.setValue(Double.parseDouble(strChange.replace(",", ".")));

                items.add(pay0);

                // Unlike opening the cash, an empty extra value is not skipped here. parseDouble
                // throws on it, which aborts the whole payment.
                for (int i = 0; i < extraPaymentCount; i++) {

                    Spinner sp = dialog.findViewById(i + 3001);
                    EditText et = dialog.findViewById(i + 3101);

                    ViewUtils.applyDecimalFormat(n(), et, 0);

                    if (sp != null && et != null) {

                        idpayment = 0;

                        for (PaymentMethod p : paymentMethods) {
                            if (p.getName().equals(String.valueOf(sp.getSelectedItem()))) {
                                idpayment = p.getId();
                                break;
                            }
                        }

                        OrderPayment2 pay1 = new OrderPayment2();

                        pay1.setPaymentId(idpayment);
                        pay1.setValue(Double.parseDouble(et.getText().toString().replace(",", ".")));

                        items.add(pay1);
                    }
                }

                PaymentProcessor.getInstance(n()).assignPayments(items);

                // Card payments need a client on the sale. The processor is reset so the payments
                // just assigned are not left in place.
                if (PaymentProcessor.getInstance(n()).hasCardPayment() && (PosSession.getInstance(n()).getSale().getClient() == null || PosSession.getInstance(n()).getSale().getClient().isEmpty())) {
                    ViewUtils.showToast(n(), getString(R.string.ClientRequired), 1);
                    PaymentProcessor.getInstance(n()).reset();

                    if (pendingDialog != null) {
                        if (pendingDialog.isShowing()) {
                            pendingDialog.dismiss();
                        }
                    }
                    throw new Exception(getString(R.string.ClientRequired));
                }

                if (!closeAfterReturn) {

                    Order3 ord = OrderOperations.getInstance(n()).getSelected();

                    if (ord != null) {

                        // A closed order may still be paid. A finished order is rejected.
                        if (ord.getStatus() == ActivationState.CLOSED.getCode() || ord.getStatus() == ActivationState.FINISHED.getCode()) {

                            if (ord.getStatus() == ActivationState.FINISHED.getCode()) {
                                ViewUtils.showToast(n(), getString(R.string.ErrorFinishAlreadyFinished), 1);

                                if (pendingDialog != null) {
                                    if (pendingDialog.isShowing()) {
                                        pendingDialog.dismiss();
                                    }
                                }
                                throw new Exception(getString(R.string.ErrorFinishAlreadyFinished));
                            }

                        } else {
                            // A delivery-type order missing either the driver or the delivery data
                            // goes to the driver dialog first. fontSize carries the mode so the
                            // payment can resume afterward, and this payment dialog stays open.
                            if ((ord.getType() == OrderType.DELIVERY.getCode() ||
                                    ord.getType() == OrderType.DELIVERY_LOG.getCode() ||
                                    ord.getType() == OrderType.IFOOD.getCode())
                                    && (!ord.hasDriver() || !ord.hasDeliveryData())) {
                                pendingAction = 2;
                                fontSize = mode;
                                showDriverDialog();
                                return;
                            }
                        }
                    }

                    // OUT_REQUEST and IN_REQUEST save the order and dismiss the dialog afterward.
                    // Any other mode dismisses first and then submits with that mode.
                    if (mode == ServerMode.OUT_REQUEST.getCode()) {

                        errorHandler.show();
                        PaymentProcessor.getInstance(n()).saveOrder2();

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        ViewUtils.showToast(n(), getString(R.string.stSaleSuccess), 1);
                        // A new sale is started before the list is refreshed, so the enabled
                        // orders are reloaded without the one just finished. The empty filter
                        // shows all of them.
                        PosSession.getInstance(n()).startNewSale();
                        enabledOrders = PosSession.getInstance(n()).getVisibleItems(ActivationState.ENABLED.getCode());
                        this.filterSales("");
                        errorHandler.hide();

                    } else if (mode == ServerMode.IN_REQUEST.getCode()) {

                        errorHandler.show();
                        PaymentProcessor.getInstance(n()).saveOrder();

                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        ViewUtils.showToast(n(), getString(R.string.stOrderSuccess), 1);
                        PosSession.getInstance(n()).startNewSale();
                        enabledOrders = PosSession.getInstance(n()).getVisibleItems(ActivationState.ENABLED.getCode());
                        this.filterSales("");
                        errorHandler.hide();

                    } else {
                        if (dialog != null) {
                            dialog.dismiss();
                        }

                        errorHandler.show();

                        // The new sale starts only when the submit succeeds. The overlay is hidden
                        // either way.
                        if (PaymentProcessor.getInstance(n()).submitSale(true, mode)) {
                            ViewUtils.showToast(n(), getString(R.string.stSaleSuccess), 1);
                            PosSession.getInstance(n()).startNewSale();
                            enabledOrders = PosSession.getInstance(n()).getVisibleItems(ActivationState.ENABLED.getCode());
                            this.filterSales("");
                        }

                        errorHandler.hide();
                    }
                } else {
                    // The flag is cleared first, so the next call takes the normal payment path.
                    closeAfterReturn = false;

                    if (fromDialog) {
                        fromDialog = false;
                        pendingAction = 0;
                        showDriverDialog();
                    } else {
                        OrderOperations.getInstance(n()).closeOrder(OrderOperations.getInstance(n()).getCount());
                        this.filterSales("");
                    }
                }
            }

        } else {
            ViewUtils.showToast(n(), getString(R.string.stNoProductsError), 1);
            PaymentProcessor.getInstance(n()).reset();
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

        if (!PosSession.getInstance(n()).isLoaded()) {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner), 0);
            throw new Exception(P().getString(R.string.error_partner));
        }

        if (orderId == 0) {

            ArrayList<PosOrder> orders = OrderOperations.getInstance(n()).listPushPopOrders();

            if (orders.size() == 0) {
                ViewUtils.showToast(n(), P().getString(R.string.CreatePushPopOrderNoOrdersAvailableError), 0);
                throw new Exception(P().getString(R.string.CreatePushPopOrderNoOrdersAvailableError));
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
        int result = OrderOperations.getInstance(n()).popOrder(orderId, tableNum);
        removeCartItem(result);
        OrderOperations.getInstance(n()).cancelPushPopOrder(result);

        if (listDialog != null) {
            listDialog.dismiss();
        }
    }

    /**
     * Adds a credit to the order at index getCount(). The payment id stays 0 when no method has
     * the selected name.
     */
    private void addPayment(g_2 dialog) throws Exception {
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
        OrderOperations.getInstance(n()).addCredit(OrderOperations.getInstance(n()).getCount(), newValue, payId);
        dialog.dismiss();
    }

    /**
     * Starts delivery for the selected delivery-type order that is not finished.
     */
    private void assignDeliveryOrder(String driverName) throws Exception {

        if (!PosSession.getInstance(n()).isLoaded()) {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner), 0);
            throw new Exception(P().getString(R.string.error_partner));
        }

        Order3 selected = OrderOperations.getInstance(n()).getSelected();

        if (selected == null || selected.getId() <= 0) {
            ViewUtils.showToast(n(), P().getString(R.string.NotSelectedOrderError), 0);
            throw new Exception(P().getString(R.string.NotSelectedOrderError));
        }

        if (selected.getType() != OrderType.DELIVERY.getCode() &&
                selected.getType() != OrderType.DELIVERY_LOG.getCode() &&
                selected.getType() != OrderType.IFOOD.getCode()) {

            ViewUtils.showToast(n(), P().getString(R.string.ErrorOrderNotDelivery), 0);
            throw new Exception(P().getString(R.string.ErrorOrderNotDelivery));
        }

        if (selected.getStatus() == ActivationState.FINISHED.getCode()) {
            ViewUtils.showToast(n(), P().getString(R.string.ErrorFinishedOrder), 0);
            throw new Exception(P().getString(R.string.ErrorFinishedOrder));
        }

        // The driver dialog opens here only when both the driver and the delivery data are
        // missing. Payment asks for it when either one is missing.
        if (!selected.hasDriver() && !selected.hasDeliveryData()) {
            pendingAction = 1;
            showDriverDialog();
            return;
        }

        OrderOperations.getInstance(n()).startDelivery(selected.getId());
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

            ViewUtils.applyDecimalFormat(n(), et, 1);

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
                et.setText(String.format("%." + PosSession.getInstance(n()).getSettingsLimit() + "f", amount));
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

        if (!PosSession.getInstance(n()).isLoaded()) {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner), 0);
            throw new Exception(P().getString(R.string.error_partner));
        }

        int orderID = 0;

        Order3 selected = OrderOperations.getInstance(n()).getSelected();

        if (selected != null && selected.getId() > 0) {
            orderID = selected.getId();
        }

        int tableNumb = -1;

        try {
            tableNumb = Integer.parseInt(table);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (OrderOperations.getInstance(n()).pushOrder(orderID, tableNumb)) {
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

            ViewUtils.applyDecimalFormat(n(), et, 0);

            if (et != null) {

                String temp = et.getText().toString().replace(",", ".");

                if (temp.isEmpty()) {
                    temp = "0";
                }

                if ((amount = Double.parseDouble(temp) - dsc) < 0){
                    amount = 0;
                }

                et.setText(String.format("%." + PosSession.getInstance(n()).getSettingsLimit() + "f", amount));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void printSale() {

        PaymentProcessor.getInstance(n()).startAsyncTask(
                PosSession.getInstance(n()).getPrinter().getAddress(),
                PosSession.getInstance(n()).getPrinter().getPort(),
                quantityInput, n());
    }

    /**
     * When isTaxed is true, auto start is turned off; otherwise it is turned on. The toast reports
     * offline mode off or on to match.
     */
    private void switchOffline() throws Exception {

        if (!PosSession.getInstance(n()).isLoaded()) {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner), 0);
            throw new Exception(P().getString(R.string.error_partner));
        }

        if (PosSession.getInstance(n()).isTaxed()) {
            PosSession.getInstance(n()).setAutoStart(false);
            ViewUtils.showToast(n(), getString(R.string.OfflineModeOff), 0);
        } else {
            PosSession.getInstance(n()).setAutoStart(true);
            ViewUtils.showToast(n(), getString(R.string.OfflineModeOn), 0);
        }
    }

    /**
     * Adds one payment row. The counter is raised before the limit check, so after four rows it
     * keeps growing without adding views. The reading loops then find no views for those ids and
     * skip them.
     */
    private void addExtraPayment(g_2 dialog, int id, double value, String value1) {
        extraPaymentCount += 1;

        if (extraPaymentCount > 4) {
            return;
        }

        LinearLayout lLayout = dialog.findViewById(R.id.llExtraPayment);
        LinearLayout lLayoutNew = new LinearLayout(n());
        ViewGroup.MarginLayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        lp1.setMargins(1, 0, 1, 0);
        lLayoutNew.setLayoutParams(lp1);
        lLayoutNew.setOrientation(LinearLayout.VERTICAL);

        // A font size of 0 in the settings falls back to 14sp.
        int sizeFont = settings.getDisplaySettings().getFontSize();

        if (sizeFont == 0) {
            sizeFont = 14;
        }

        // Extra payment rows use ids 3001.. for the spinners and 3101.. for the value fields
        Spinner paModeSp = (Spinner) getLayoutInflater().inflate(R.layout.spinner_layout, null);
        paModeSp.setId(extraPaymentCount + 3000);
        ViewGroup.MarginLayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        lp2.setMargins(0, 0, 0, 0);
        paModeSp.setLayoutParams(lp2);

        ViewUtils.applySpinnerBorder(n(), paModeSp, settings);

        // The choices are filtered against the payment ids already collected from the dialog.
        String[] mode1 = ViewUtils.buildFilteredNames(false, paymentMethods, collectPaymentIds(dialog));
        paModeSp.setAdapter(ViewUtils.createStringAdapter(n(), sizeFont, mode1));

        lLayoutNew.addView(paModeSp);

        EditText amount = new EditText(n());
        ViewUtils.applyDecimalFormat(n(), amount, 0);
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
            amount.setText(String.format("%." + PosSession.getInstance(n()).getSettingsLimit() + "f", value));
        } else {
            amount.setText("0");
        }

        // Focus is requested before the row is attached to the dialog layout.
        amount.requestFocus();
        lLayout.addView(lLayoutNew);
    }

}
