package app.pos.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import androidx.fragment.app.Fragment;
import app.grid.CatalogItem;
import app.grid.GridAdapter;
import app.sync.CancelReason;
import app.sync.IdLabel;
import app.sync.Order3;
import app.sync.OrderOperations;
import app.sync.PaymentDetails;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosSession;
import app.sync.ProductOption;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.SaleDocument;
import app.sync.SaleItem;
import app.sync.ViewUtils;
import br.com.torvelio.pdvdroid.R;
import java.util.ArrayList;

public class PosDialogFragment extends Fragment {

    private boolean busy;

    /**
     * Static, so it is shared by every instance of this fragment.
     */
    static ReceiptData settings;
    private ArrayList<PaymentMethod> paymentMethods;
    private ArrayList<CancelReason> cancelReasons;
    private EditText amountField;
    private EditText amountField2;
    private GridAdapter productAdapter;
    private Spinner cancelReasonSpinner;
    private String pendingPassword;
    private androidx.appcompat.app.g_2 passwordDialog;
    private androidx.appcompat.app.g_2 cancelNfceDialog;
    private EditText passwordField;
    private Spinner spinner;

    private ProgressOverlay errorHandler;


    //==================================================================================================

    private void addAmount(String source) {
        // A source that fails to parse is only logged, and the focused field is left as it was.
        try {
            double value = 0 ;
            if (source == null || source.isEmpty())
                source = "0";

            // Accepts either a comma or a dot as the decimal separator, so "2,5" adds 2.5. An
            // empty or null source counts as 0.
            value = Double.parseDouble(source.replace(",", "."));

            EditText editText = findFocusedEditText();

            ViewUtils.applyDecimalFormat(n(), editText, 0);

            if (editText != null) {

                // A selected text is replaced, otherwise the value is added to the current amount
                if (editText.hasSelection()) {
                    // String.format uses the default locale, so the field can end up holding a
                    // comma as its decimal separator. This is why the text is converted back to a
                    // dot before it is parsed.
                    editText.setText(String.format("%." + PosSession.getInstance(n()).getDecimalPlaces() + "f", value));

                } else {
                    String sAmount = editText.getText().toString();
                    sAmount = sAmount.replace(",", ".");

                    if (sAmount.isEmpty())
                        sAmount = "0";

                    double amount = Double.parseDouble(sAmount);

                    amount += value;

                    // The amount is rounded to the session's decimal places. For example, a field
                    // holding "12,50" plus a value of 5 with 2 places becomes 17.50.
                    editText.setText(String.format("%." + PosSession.getInstance(n()).getDecimalPlaces() + "f", amount));

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //==================================================================================================

    private void toggleOfflineMode()
            throws Exception {
        // A partner is required. The exception stops the caller after the toast has been shown.
        if (!PosSession.getInstance(n()).hasPartner()) {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner),
                    0);
            throw new Exception(P().getString(R.string.error_partner));
        }
        if (PosSession.getInstance(n()).isOfflineMode()) {
            PosSession.getInstance(n()).setOfflineMode(false);
            ViewUtils.showToast(n(), V(R.string.OfflineModeOff),
                    0);
        } else {
            PosSession.getInstance(n()).setOfflineMode(true);
            ViewUtils.showToast(n(), V(R.string.OfflineModeOn),
                    0);
        }
    }

    //==================================================================================================

    private void cancelSelectedSale(final androidx.appcompat.app.g_2 dialog)
            throws Exception {
        int position;

        errorHandler.show();

        position = cancelReasonSpinner.getSelectedItemPosition();

        // AdapterView reports -1 when nothing is selected, and that case cancels nothing. A
        // position past the end of the list also cancels nothing.
        if ((position >= 0) && (cancelReasons != null))
            for (int i = 0; i < cancelReasons.size(); i++)
                if (i == position) {
                    PaymentProcessor processor = PaymentProcessor.getInstance(n());

                    if (processor.cancelSale(cancelReasons.get(i).getId()))
                        ViewUtils.showToast(n(), V(R.string.stCancelSaleSuccess),
                                1);
                    break;
                }

        // Reached whether the cancel succeeded or not. A failed cancel shows no toast.
        errorHandler.hide();

        dialog.dismiss();
    }

    //==================================================================================================


    private void confirmPassword () {

        String password;
        InputMethodManager inputManager;
        boolean cancel = false;
        View focusView = null;

        if (passwordField != null) {

            password = passwordField.getText().toString();

            if (password.isEmpty()) {
                passwordField.setError(V(R.string.error_field_required));
                focusView = passwordField;
                cancel = true;
            }

            // An empty password only marks the field and moves focus to it; no check is made.
            if (cancel)
                focusView.requestFocus();
            else {

                if (PosSession.getInstance(n()).checkPassword(password)) {

                    if (passwordDialog != null)
                        passwordDialog.dismiss();

                    inputManager = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputManager != null)
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    executeCommands(pendingPassword);

                    // Cleared after running, so a later confirmation cannot repeat the same
                    // pending command.
                    pendingPassword = null;

                } else
                    passwordField.setError(V(R.string.error_incorrect_password));
            }
        }


    }

    //==================================================================================================

    private void updateQuantity(String quantityStr)
            throws Exception {
        // A quantity text that does not parse is passed on as -1. orderId stays 0 when there is no
        // current order with a positive id.
        int quantity = -1,
                orderId = 0;
        Order3  order;


        if (!PosSession.getInstance(n()).hasPartner()) {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner),
                    0);
            throw new Exception(P().getString(R.string.error_partner));
        }

        order = OrderOperations.getInstance(n()).getCurrentOrder();

        if ((order != null) && (order.getId() > 0))
            orderId = order.getId();

        try {
            quantity = Integer.parseInt(quantityStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (OrderOperations.getInstance(n()).setItemQuantity(orderId, quantity))
            removeItem(0);
    }

    //==================================================================================================

    private boolean containsCode(int code, ArrayList<ProductOption> options) {

        // A code of 0 never matches, and an empty list returns false. The list itself must not be
        // null.
        if ((code != 0) && (options.size() > 0))
            for (ProductOption option : options)
                if (option.getCode() == code)
                    return true;
        return false;
    }

    //==================================================================================================

    private boolean containsName(String name, ArrayList<IdLabel> options) {

        // A null or empty name never matches. The comparison is exact and case-sensitive.
        if ((name != null) && (!name.isEmpty()) && (options.size() > 0))
            for (IdLabel option : options)
                if (option.getName().equals(name))
                    return true;
        return false;
    }

    private void bindSaleInfo() {
        PaymentProcessor.getInstance(n()).fillSaleInfo(PosSession.getInstance(n()).getPaymentDetails().getDocumentId(), PosSession.getInstance(n()).getPaymentDetails().getDocumentSeries(), amountField, n());
    }

    //==================================================================================================

    private void updateItemTotal() {
        try {
            PaymentDetails paymentDetails = PosSession.getInstance(n()).getPaymentDetails();
            if (paymentDetails != null && productAdapter != null) {
                CatalogItem item = productAdapter.getItem(paymentDetails.getItemPosition());
                if (item != null) {
                    int itemScreenId = settings.getLayout().getLayoutType();
                    // Only layouts 11 to 18 show a running total per item
                    if (itemScreenId >= 11 && itemScreenId <= 18) {
                        SaleDocument sale = PosSession.getInstance(n()).getSaleDocument();
                        // Sums every sale line with the same product id, so a product added
                        // several times shows its combined total. For example, lines of 3.00 and
                        // 4.50 show 7.50. With no sale document the total is 0.
                        double total = 0.0;
                        if (sale != null) {
                            for (SaleItem saleItem : sale.getItems()) {
                                if (saleItem.getProductId() == paymentDetails.getProductId()) {
                                    total += saleItem.getTotal();
                                }
                            }
                        }
                        item.setTotal(total);
                        productAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are only logged so that a total refresh never interrupts the sale screen.
            ex.printStackTrace();
        }
    }

}
