package app.pos.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.Map;

import br.com.torvelio.pdvdroid.R;
import app.sync.AppUtils;
import app.sync.CancelReason;
import app.sync.IdLabel;
import app.sync.Order3;
import app.sync.OrderOperations;
import app.sync.Organization;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PendingPayment;
import app.sync.PosConstants;
import app.sync.PosOrder;
import app.sync.PosSession;
import app.sync.ProductOption;
import app.sync.ProductOption2;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.ServerAccount;
import app.sync.TreeNode;
import app.sync.Validators;
import app.sync.ViewUtils;

/**
 * Sale screen fragment. Its keypad, payment, client, driver and cancellation dialogs all read and
 * write the shared fields below, so one dialog's widgets can still be set when another runs.
 */
public class SaleFragment extends Fragment {
    private LinearLayout changeBox;
    private TextView changeTitle;
    private TextView amountView;
    private int fontSize;
    private Map<Integer, String> clientNamesById;
    private ArrayList<CancelReason> cancelableProducts;
    private ArrayList<ServerAccount> clientLabels;
    private ArrayList<Organization> clientList;
    private ArrayAdapter clientAdapter;
    private int extraPaymentCount;
    private EditText changeField;
    private AutoCompleteTextView clientField;
    private EditText valueField;
    private Spinner paymentModeSpinner;
    Thread worker;
    private ArrayList<PaymentMethod> paymentMethods;
    private Spinner cancelSaleSpinner;
    /**
     * Chooses what confirmDriver does once a driver is matched: 0 closes the order, 1 starts
     * delivery, 2 submits the sale, 3 walks the pending payments. It is reset to 0 only when a
     * driver name matches.
     */
    private int pendingAction;
    private EditText codeField;
    private AlertDialog passwordDialog;
    private ProgressOverlay errorHandler;
    private EditText passwordField;
    private EditText companyNameField;
    private EditText addressField;
    private AlertDialog confirmDialog2;
    private EditText cnpjField;
    private EditText addressField2;
    private EditText districtField;
    private EditText zipCodeField;
    private EditText cityField;
    private EditText complementField;
    private EditText clientNameInput;
    private Spinner categorySpinner;
    private EditText emailField;
    private EditText mobileField;
    private EditText phoneField;
    private String pendingPasswordCommand;
    private Spinner clientSpinner;
    private ArrayList<PosOrder> enabledOrders;
    /**
     * Static, so every instance of this fragment shares the same receipt data.
     */
    static ReceiptData receiptData;
    private String ibgeCode;
    private ImageButton addClientButton;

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
                    fc.setText(String.format("%." + PosSession.getInstance(getContext()).getSettingsLimit() + "f", qtd));
                } else {
                    String text = fc.getText().toString();
                    text = text.replace(",", ".");
                    if (text.isEmpty()) text = "0";
                    double fieldValue = Double.parseDouble(text);
                    double total = fieldValue + qtd;
                    fc.setText(String.format("%." + PosSession.getInstance(getContext()).getSettingsLimit() + "f", total));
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
    private void confirmDriver(AlertDialog dlg) throws Exception {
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
                            errorHandler.show();
                            // fontSize is passed to the sale submission. On success, a new sale is
                            // started and the enabled order list is reloaded and refiltered with
                            // an empty filter.
                            if (PaymentProcessor.getInstance(getContext()).submitSale(true, fontSize)) {
                                ViewUtils.showToast(getContext(), getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
                                PosSession.getInstance(getContext()).startNewSale();
                                enabledOrders = PosSession.getInstance(getContext()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                                filterSales("");
                            }
                            errorHandler.hide();
                        } else if (pendingAction == 3) {
                            ArrayList<PendingPayment> payments = PaymentProcessor.getInstance(getContext()).getPaymentSummary();

                            if (payments.size() > 0) {
                                for (PendingPayment paymentData : payments) {
                                    // A payment's dialog tag is "WaitPaymentDialog" followed by
                                    // its id. It must match the tag stored on a discount entry in
                                    // receiptData for hasPendingDialog to find it.
                                    String tag = String.format("%s%s", "WaitPaymentDialog", paymentData.getId());
                                    payments.remove(paymentData);
                                    if (hasPendingDialog(tag)) {
                                        // Only the first payment with a matching tag opens a wait
                                        // dialog. okDialog runs for each payment checked before
                                        // it, or once when there are none.
                                        showWaitDialog(tag, paymentData.getAmount(), payments, paymentData.isClosing(), paymentData.isPrintable());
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

    /**
     * Casts every discount entry to ProductOption2, so the discount list must hold only that type.
     */
    private boolean hasPendingDialog(String tag) {
        for (int i = 0; i < receiptData.getDiscounts().size(); i++) {
            ProductOption2 p = (ProductOption2) receiptData.getDiscounts().get(i);
            if (p.getTag().equals(tag)) {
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
                    fc.setText(String.format("%." + PosSession.getInstance(getContext()).getSettingsLimit() + "f", qtd));
                } else {
                    String text = fc.getText().toString();
                    text = text.replace(",", ".");
                    if (text.isEmpty()) text = "0";
                    double fieldValue = Double.parseDouble(text);
                    double total = fieldValue + qtd;
                    fc.setText(String.format("%." + PosSession.getInstance(getContext()).getSettingsLimit() + "f", total));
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
        Order3 order = OrderOperations.getInstance(getContext()).openComanda(idOrder);
        if (order != null)
            OrderOperations.getInstance(getContext()).setListener(order);
        newOrderDisplay();
    }

    /**
     * The reason id is taken from the entry at the spinner's position. A position outside the list
     * cancels nothing. The toast only appears on success, and the dialog is dismissed either way.
     */
    private void cancelNfce(AlertDialog dlg) throws Exception {
        errorHandler.show();
        int idx = cancelSaleSpinner.getSelectedItemPosition();
        String cancellationReason = null;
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
        errorHandler.hide();
        dlg.dismiss();
    }

    /**
     * Maps a payment name to its index in paymentMethods. When several share a name, the last one
     * wins, and an unknown name gives index 0. An index past the spinner's entries selects the
     * first entry.
     */
    private void selectPayment(AlertDialog dlg, String paymentName) {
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

            PaymentProcessor.getInstance(getContext()).sendCoupon(saleCode, email);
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
            amountView.setText(String.format("%." + PosSession.getInstance(getContext()).getSettingsLimit() + "f", 0.0));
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
            amountView.setText(String.format("%." + PosSession.getInstance(getContext()).getSettingsLimit() + "f", difference));
        }
    }

    private boolean containsTaxRate(int taxRate, ArrayList<ProductOption> dynamicOptions) {
        // A tax rate of 0 never matches any option.
        if (taxRate != 0 && dynamicOptions.size() > 0) {
            for (ProductOption po : dynamicOptions) {
                if (po.getTaxRate() == taxRate) {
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
    private void confirmClient(AlertDialog dlg) throws Exception {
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
                Organization c = PaymentProcessor.getInstance(getContext()).getCurrentClient();
                if (c != null) {
                    if (PaymentProcessor.getInstance(getContext()).updateOrganization(c.getIdOrganization(), name, address, cpf, number, neighborhood, zipCode, city, complement, communicationMethod, category, ibgeCode, contactPhone, secondaryPhone, contactEmail)) {

                        PosSession.getInstance(getContext()).loadOrganizations();

                        clientList = PosSession.getInstance(getContext()).getOrganizations();
                        clientLabels = PosSession.getInstance(getContext()).getDrivers();
                        String[] models = new String[clientLabels.size()];

                        String clName = "";
                        // Relies on getDrivers and getOrganizations returning lists in the same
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
                        clientLabels = PosSession.getInstance(getContext()).getDrivers();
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
            // getRegisters would fail.
            if (targetCategory == 0 || targetCategory == currentCategory) return true;
            ArrayList<TreeNode> tnList = PosSession.getInstance(getContext()).getRegisters();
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

}
