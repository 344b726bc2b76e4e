package app.pos.ui;

import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.sync.Order3;
import app.sync.OrderOperations;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosOrder;
import app.sync.PosSession;
import app.sync.ReceiptData;
import app.sync.SaleItem;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;
import br.com.torvelio.pdvdroid.R;

public class PosDialogFragment extends Fragment {

    private EditText amountField;

    private LinearLayout rootLayout;
    private Spinner spinner;
    private int nextStep;
    private boolean confirmed;
    private int fontSize;

    private EditText changeField;

    private EditText amountField2;
    private EditText amountField3;
    private boolean busy;

    static ReceiptData settings;

    private AppCompatDialog confirmDialog2;
    private AppCompatDialog customerDialog;
    private AppCompatDialog ordersDialog;
    private AppCompatDialog cancelOrderDialog;
    private AppCompatDialog nfceDialog;

    private ArrayList<PosOrder> enabledItems;
    private ArrayList<PaymentMethod> paymentMethods;

    /**
     * Throws after the toast when no session is loaded or no order is selected, so the caller can
     * stop before any dialog is built.
     */
    private void showPrePaymentDialog(String dialogName) throws Exception {
        if (!PosSession.getInstance(n()).isLoaded()) {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner), 0);
            throw new Exception(P().getString(R.string.error_partner));
        }
        Order3 order = OrderOperations.getInstance(n()).getSelected();
        if (order == null) {
            ViewUtils.showToast(n(), P().getString(R.string.NotSelectedOrderError), 0);
            throw new Exception(P().getString(R.string.NotSelectedOrderError));
        }

        AlertDialog.Builder bBuilder = ViewUtils.styleDialogBuilder(new AlertDialog.Builder(n(), R.style.AppTheme_DialogNoMargin), n(), settings, "PrePaymentDialog", "");
        bBuilder.setView(E().inflate(R.layout.dialog_prepayment, null));

        // An open orders dialog is closed so it does not stay behind the pre-payment dialog.
        if (ordersDialog != null) ordersDialog.dismiss();

        confirmDialog2 = bBuilder.create();
        applyFullscreen(confirmDialog2);
        sizeDialogWindow(confirmDialog2, "PrePaymentDialog");
        // The dialog is shown before the findViewById calls below, because an AlertDialog only
        // installs its inflated view once it is shown.
        confirmDialog2.show();


        buildButtonGrid(confirmDialog2, "PrePaymentDialog");

        // This local shadows the fontSize field, which stays unchanged here; a stored size of 0
        // falls back to 14.
        int fontSize = settings.getCustomer().getFontSize();
        if (fontSize == 0) fontSize = 14;

        spinner = confirmDialog2.findViewById(R.id.spinnerCreditPayment);

        ViewUtils.applySpinnerBorder(u(), spinner,settings);
        ArrayList<String> paymentNames = ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList<>());
        spinner.setAdapter(ViewUtils.createStringAdapter(n(), fontSize, paymentNames));

        amountField2 = confirmDialog2.findViewById(R.id.etCredit);
        ViewUtils.applyDecimalFormat(n(), amountField2, 0);
        setupKeyboard(amountField2, true, "PrePaymentDialog");
        amountField2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return PosDialogFragment.this.handleKeyEvent(event);
            }
        });
        amountField2.setTextSize(2, fontSize);
        amountField2.requestFocus();

        TextView total = confirmDialog2.findViewById(R.id.tvCredit);
        total.setTextSize(2, fontSize);

        TextView creditLimit = confirmDialog2.findViewById(R.id.tvCurrentCredit);
        creditLimit.setTextSize(2, fontSize);

        EditText creditAvailable = confirmDialog2.findViewById(R.id.etCurrentCredit);
        creditAvailable.setTextSize(2, fontSize);

        total.setText(order.getCredit());
        creditLimit.setText(order.getCurrentCredit());
        creditAvailable.setText(order.getCurrentCreditValue());

        runDialogCommands("PrePaymentDialog", "");
    }

    /**
     * Both checks can only return amountField. When neither dialog is showing or the field lacks
     * focus, this returns null, and any exception also ends in null.
     */
    private EditText findFocusedInput() {
        try {
            if (customerDialog != null && customerDialog.isShowing() && amountField != null && amountField.hasFocus())
                return amountField;
            if (cancelOrderDialog != null && cancelOrderDialog.isShowing() && amountField != null && amountField.hasFocus())
                return amountField;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String summarizeItems() {
        double totalQty = 0.0;
        for (int i = 0; i < PosSession.getInstance(n()).getSale().getItems().size(); i++)
            totalQty += ((SaleItem) PosSession.getInstance(n()).getSale().getItems().get(i)).getQuantity();
        // The decimal count comes from getDeviceStatus(). Three items with quantities 1, 2 and 0.5
        // at 2 decimals give "3 (3.50)".
        return PosSession.getInstance(n()).getSale().getItems().size() + " (" + String.format("%." + PosSession.getInstance(n()).getDeviceStatus() + "f", totalQty) + ")";
    }

    private double computeRemaining() {
        try {
            double total = sumItemTotals();
            double paid = 0.0;
            if (amountField3 != null)
                paid += Double.parseDouble(amountField3.getText().toString().replace(",", "."));
            // Payment fields are created with consecutive ids starting at 3101
            for (int i = 0; i < fontSize; i++) {
                EditText etember = nfceDialog.findViewById(3101 + i);
                if (etember != null)
                    paid += Double.parseDouble(etember.getText().toString().replace(",", "."));
            }
            return total - paid;
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    private ArrayList<TransactionResponse> sortItemsByValue() {
        ArrayList<TransactionResponse> sortedItems = collectGroupItems();
        Collections.sort(sortedItems, new Comparator<TransactionResponse>() {
            @Override
            public int compare(TransactionResponse a, TransactionResponse b) {
                // The arguments are reversed so the sort is descending: totals 5, 20 and 12 come
                // out as 20, 12, 5.
                return Double.compare(b.getTotal(), a.getTotal());
            }
        });
        return sortedItems;
    }

    private double sumItemTotals() {
        double total = 0.0;
        for (int i = 0; i < PosSession.getInstance(n()).getSale().getItems().size(); i++)
            total += ((SaleItem) PosSession.getInstance(n()).getSale().getItems().get(i)).getTotalPrice();
        return total;
    }

    private void applyFullscreen(AppCompatDialog dialog) {
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window == null) return;
            // The cutout field is only set from API 28 on.
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.layoutInDisplayCutoutMode = 1;
                window.setAttributes(params);
            }
            // Immersive sticky fullscreen with hidden navigation bar
            window.getDecorView().setSystemUiVisibility(5894);
        }
    }

    private void handlePayment(String dialogName) throws Exception {
        Order3 order = OrderOperations.getInstance(n()).getSelected();
        // An id of zero or below counts the same as having no selected order.
        if (order == null || order.getId() <= 0) {
            ViewUtils.showToast(n(), P().getString(R.string.NotSelectedOrderError), 0);
            throw new Exception(P().getString(R.string.NotSelectedOrderError));
        }

        // A closed order is unlocked and the product list is refreshed, not paid.
        if (order.getStatus() == PosConstants.ActivationState.CLOSED.getCode()) {
            OrderOperations.getInstance(n()).unlockOrder(order.getId());
            filterProducts("");
        } else if (order.getStatus() == PosConstants.ActivationState.FINISHED.getCode()) {
            ViewUtils.showToast(n(), P().getString(R.string.ErrorFinishedOrder), 0);
            throw new Exception(P().getString(R.string.ErrorFinishedOrder));
        } else if (!order.hasDriver() && !order.isDispatched() && (
                order.getType() == PosConstants.OrderType.DELIVERY.getCode() || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() || order.getType() == PosConstants.OrderType.IFOOD.getCode())) {
            if (PaymentProcessor.getInstance(n()).settingContains("LockOrder", "PaymentDialog")) {
                busy = true;
                confirmed = true;
                showPaymentDialog();
            } else {
                nextStep = 0;
                showDriverDialog();
            }
        } else {
            if (PaymentProcessor.getInstance(n()).settingContains("LockOrder", "PaymentDialog")) {
                busy = true;
                showPaymentDialog();
            } else {
                // Without the LockOrder setting, the order is closed right away and no payment
                // dialog is shown.
                OrderOperations.getInstance(n()).closeOrder(order.getId());
                filterProducts("");
            }
        }
    }

    private void confirmNameAndClose(final AppCompatDialog callerDialog) throws Exception {
        String finalName = changeField.getText().toString();
        boolean hasError = false;
        View focusTarget = null;
        if (finalName.isEmpty()) {
            changeField.setError(V(R.string.error_field_required));
            hasError = true;
            focusTarget = changeField;
        }
        if (hasError) {
            if (focusTarget != null) focusTarget.requestFocus();
            // The bare exception tells the caller to keep the dialog open. The empty field has
            // already been flagged and focused.
            throw new Exception();
        }
        OrderOperations.getInstance(n()).addOrder(finalName.trim());
        // The visible list is reloaded after addOrder so that filterProducts("") includes the new
        // order.
        enabledItems = PosSession.getInstance(n()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
        filterProducts("");
        callerDialog.dismiss();
        refreshSummary();
    }

}
