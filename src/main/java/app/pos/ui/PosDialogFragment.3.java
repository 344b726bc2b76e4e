package app.pos.ui;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.g_2;
import androidx.fragment.app.Fragment;
import br.com.torvelio.pdvdroid.R;
import app.grid.GridAdapter;
import app.sync.PosSession;
import app.sync.OrderOperations;
import app.sync.PaymentDetails;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosConstants.ActivationState;
import app.sync.PosConstants.KeyboardMode;
import app.sync.PosOrder;
import app.sync.PosScreenListener;
import app.sync.Product;
import app.sync.ProductOption2;
import app.sync.ProductOptionDialog;
import app.sync.ReceiptData;
import app.sync.SaleTicket;
import app.sync.ViewUtils;
import java.util.ArrayList;

/**
 * Fragment behind the point-of-sale dialogs. It edits the current sale's items and description,
 * deletes orders and records cash supplies and withdrawals. Validation failures are reported by
 * throwing, and the dialog stays open.
 */
public class PosDialogFragment extends Fragment {

/**
 * Static, so every instance of this fragment shares it. Its discounts drive keyboard modes, and it
 * is passed to the options dialog.
 */
static ReceiptData settings;



    private EditText valueField;

    private EditText priceInput;

    private  EditText emailField;
    private EditText amountField;

    private Spinner cashSpinner;

    private EditText reasonInput;
    private ArrayList<PaymentMethod> paymentMethods;
    private Spinner paymentModeSpinner;




    /**
     * With the dialog showing, removes the item at selectedIndex and dismisses the dialog.
     * Otherwise it removes the last item, if there is one. Nothing changes unless settings are
     * loaded; in that case only a toast is shown.
     */
    private void closeCurrentDialog(g_2 dialog) {

        if (AppSettings.getInstance(getActivity()).isLoaded()) {
            if (dialog != null && dialog.isShowing()) {
                AppSettings.getInstance(getActivity()).getSale().getItems().remove(selectedIndex);
                dialog.dismiss();
            }else{
                // Guard so an empty item list is left alone instead of removing index -1.
                if(AppSettings.getInstance(getActivity()).getSale().getItems().size() > 0){
                    AppSettings.getInstance(getActivity()).getSale().getItems().remove(AppSettings.getInstance(getActivity()).getSale().getItems().size()-1);
                }
            }
        refreshSummary();
        }else{
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
        }

    }




private g_2 xmlTitleDialog;
private EditText nameField;

private boolean isNewEntry;
private ProductOptionDialog xmlOptionsDialog;

private Spinner spinner;

private ArrayList<ProductOption2> spinnerOptions;

private GridAdapter gridAdapter;
private boolean editMode;
private ArrayList<PosOrder> enabledItems;
private int lastIndex;
private int selectedIndex;

/**
 * Picks how the soft keyboard behaves for nameField from the discount whose name matches
 * optionName. With useKeyboard false, only the search focus is cleared and listeners are left as
 * they were.
 */
private void setupKeyboard(EditText nameField, boolean useKeyboard, String optionName) {
        clearSearchFocus();
        if(useKeyboard) {

                if (optionName != null && !optionName.isEmpty()) {
                        // Digits are stripped before matching, so "Qty2" matches a discount named
                        // "Qty". Other characters, spaces included, must match exactly.
                        optionName = optionName.replaceAll("\\d", "");
                }

                int keyboardMode = KeyboardMode.KEYBOARD_ON.getCode();
                // The loop never breaks, so if several discounts share the name, the last one with
                // a SetKeyboardMode directive wins.
                for(int i = 0; i < settings.getDiscounts().size(); i++) {
                        if (settings.getDiscounts().get(i).getName().equals(optionName)) {
                                // options are ';'-separated "key,value" pairs
                                String optionConfig = settings.getDiscounts().get(i).getOptions();
                                if(optionConfig != null && !optionConfig.isEmpty()) {
                                        String[] directives = optionConfig.split(";");
                                        for (String directive : directives) {
                                                String[] parts = directive.split(",");
                                                // A directive without a comma yields an empty value,
                                                // which keeps the current mode.
                                                String key = parts[0];
                                                String value = parts.length > 1 ? parts[1] : "";
                                                if ("SetKeyboardMode".equals(key)) {
                                                        if (!value.isEmpty()) {
                                                                // A non-numeric value throws NumberFormatException
                                                                // out of this method, and no listener is installed.
                                                                // With "Foo,1;SetKeyboardMode,2" the mode becomes 2.
                                                                keyboardMode = Integer.parseInt(value);
                                                        }
                                                        // Only the first SetKeyboardMode directive in one
                                                        // options string is read.
                                                        break;
                                                }
                                        }
                                }
                        }
                }


                // In this mode the keyboard never opens on focus. It is also hidden after every
                // focus change, gained or lost.
                if(keyboardMode == KeyboardMode.KEYBOARD_OFF.getCode()) {

                        nameField.setShowSoftInputOnFocus(false);
                        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean focused) {
                                        // Posted so the hide runs after the current focus change
                                        // has been handled.
                                        nameField.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                        try {
                                                                // getActivity() is null once the fragment is
                                                                // detached. The catch absorbs that if the posted
                                                                // task runs late.
                                                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputMethodManager.hideSoftInputFromWindow(nameField.getApplicationWindowToken(), 0);
                                                        } catch (Exception e) {
                                                                e.printStackTrace();
                                                        }
                                                }
                                        });
                                }
                        });

                } else if(keyboardMode == KeyboardMode.KEYBOARD_ON_ALPHANUMERIC.getCode() && nameField.getInputType() != InputType.TYPE_CLASS_NUMBER && nameField.getInputType() != (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {

                        // Alphanumeric mode suppresses the keyboard only for non-numeric fields.
                        // Plain number and decimal-number fields fall through to the default
                        // branch and still get a keyboard.
                        nameField.setShowSoftInputOnFocus(false);

                        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean focused) {
                                        nameField.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                        try {
                                                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputMethodManager.hideSoftInputFromWindow(nameField.getApplicationWindowToken(), 0);
                                                        } catch (Exception e) {
                                                                e.printStackTrace();
                                                        }
                                                }
                                        });
                                }
                        });

                } else {
                        // Default: show the keyboard when focus is gained, with the show posted.
                        // Hide it straight away when focus is lost.
                        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean focused) {
                                        if (focused) {
                                                nameField.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                try {
                                                                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                        inputMethodManager.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
                                                                } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                }
                                                        }
                                                });
                                        } else {
                                                try {
                                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                                } catch (Exception e) {
                                                        e.printStackTrace();
                                                }
                                        }
                                }
                        });
                }
        }
}

/**
 * Saves nameField as the order description. An empty field sets an error, takes focus and throws,
 * so the dialog is not dismissed.
 */
private void saveName(g_2 alertDialog) throws Exception {
        String value = nameField.getText().toString();
        View view = null;
        boolean error = false;  
        if (value.isEmpty()) {
        nameField.setError(getString(R.string.error_field_required));
        view = nameField;
        error = true;
        }
  
        if (error) {
        view.requestFocus();
        throw new Exception();
      }else{
        OrderOperations.getInstance(getActivity()).updateDescription(value.trim());

        // Reloads enabled items and clears the filter so the grid reflects the change before the
        // summary is redrawn.
        enabledItems = AppSettings.getInstance(getActivity()).getVisibleItems(ActivationState.ENABLED.getCode());
        filterProducts("");
        alertDialog.dismiss();
        refreshSummary();
      }
}


       Thread worker;

        /**
         * Passes the current order count as the order to delete; with 3 orders it passes 3. With
         * no orders it shows a toast and throws.
         */
        private void cancelOrder(String msg) throws Exception {
        if(OrderOperations.getInstance(getActivity()).getCount() > 0){
        OrderOperations.getInstance(getActivity()).deleteOrder(OrderOperations.getInstance(getActivity()).getCount());

        enabledItems = AppSettings.getInstance(getActivity()).getVisibleItems(ActivationState.ENABLED.getCode());
        filterProducts("");
        }else{
        ViewUtils.showToast(getActivity(), getResources().getString(R.string.NotSelectedOrderError), Toast.LENGTH_SHORT);
        throw new Exception(getResources().getString(R.string.NotSelectedOrderError));
        }
        }

/**
 * Despite the name, this writes a price. With no selected item, or a new entry, the value becomes
 * the session total. Otherwise it becomes the unit price of the selected item.
 */
private void saveQuantity(g_2 alertDialog) throws Exception {
        String value = priceInput.getText().toString();
        View view = null;
        boolean error = false;
        if (value.isEmpty()) {
        priceInput.setError(getString(R.string.error_field_required));
        view = priceInput;
        error = true;
        }

        if (error) {
        view.requestFocus();
            throw new Exception();
        }else{

            if(isNewEntry || selectedIndex < 0) {

                // Only a comma is swapped for a dot, so "2,50" parses as 2.5. "1.234,50" becomes
                // "1.234.50" and throws NumberFormatException before the dialog is dismissed.
                AppSettings.getInstance(getActivity()).getSession().setTotal(Double.parseDouble(value.replace(",", ".")));
                PaymentProcessor.getInstance(getActivity()).updateSaleItem();
            }else{
                AppSettings.getInstance(getActivity()).getSale().getItems().get(selectedIndex).setUnitPrice(Double.parseDouble(value.replace(",", ".")));
                // Line total is recomputed from the new unit price: 2.5 × 4 = 10.0.
                AppSettings.getInstance(getActivity()).getSale().getItems().get(selectedIndex).setTotalPrice(AppSettings.getInstance(getActivity()).getSale().getItems().get(selectedIndex).getUnitPrice() * AppSettings.getInstance(getActivity()).getSale().getItems().get(selectedIndex).getQuantity());
                PaymentProcessor.getInstance(getActivity()).saveCurrentSale();

            }


            refreshSummary();

        alertDialog.dismiss();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // TOGGLE_SOFT_INPUT automatically hides if visible
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
}





private TextView itemsView;


/**
 * Deletes every order matching type, then reloads the grid. If settings are not loaded it shows a
 * toast and throws, and nothing is deleted.
 */
private void createOrder(String type) throws Exception {

                if(AppSettings.getInstance(getActivity()).isLoaded()) {

                    OrderOperations.getInstance(getActivity()).deleteOrdersByFilter(type);
                    enabledItems = AppSettings.getInstance(getActivity()).getVisibleItems(ActivationState.ENABLED.getCode());
                    filterProducts("");

                }else{
                    ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
                    throw new Exception(getResources().getString(R.string.error_partner));
                }

}


/**
 * Despite the name, this writes a quantity. With no selected item, or a new entry, the value
 * becomes the session discount. Otherwise it becomes the quantity of the selected item.
 */
private void savePrice(g_2 alertDialog) throws Exception {
        String value = amountField.getText().toString();
        View view = null;
        boolean error = false;
        if (value.isEmpty()) {
        amountField.setError(getString(R.string.error_field_required));
            view = amountField;
        error = true;
        }

        if (error) {
        view.requestFocus();
        throw new Exception();
      }else{
            if(isNewEntry || selectedIndex < 0) {

                AppSettings.getInstance(getActivity()).getSession().setDiscount(Double.parseDouble(value.replace(",", ".")));
                PaymentProcessor.getInstance(getActivity()).updateSaleItem();

            }else{
                AppSettings.getInstance(getActivity()).getSale().getItems().get(selectedIndex).setQuantity(Double.parseDouble(value.replace(",", ".")));
                // Line total is recomputed from the new quantity: 1.5 × 3 = 4.5.
                AppSettings.getInstance(getActivity()).getSale().getItems().get(selectedIndex).setTotalPrice(AppSettings.getInstance(getActivity()).getSale().getItems().get(selectedIndex).getUnitPrice() * AppSettings.getInstance(getActivity()).getSale().getItems().get(selectedIndex).getQuantity());
                PaymentProcessor.getInstance(getActivity()).saveCurrentSale();
            }


        refreshSummary();
            // Unlike the price dialog, this one also refreshes the item total.
            updateItemTotal();
        alertDialog.dismiss();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // TOGGLE_SOFT_INPUT automatically hides if visible
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
}



/**
 * Resets the stored user to id 1 with empty name and email, turns debug mode off and reruns the
 * first-run check. Only after that does it close the activity.
 */
private void resetAndExit() {
        AppSettings.getInstance(getActivity()).setUserId(1);
        AppSettings.getInstance(getActivity()).setDebugMode(false);
        AppSettings.getInstance(getActivity()).setUserName("");
        AppSettings.getInstance(getActivity()).setEmail("");
        AppSettings.getInstance(getActivity()).checkFirstRun();
        getActivity().finish();
        }



/**
 * Writes txt into the focused EditText with the configured number of decimals. Null or empty input
 * is treated as "0".
 */
private void showFormattedValue(String txt) {
        try {
                String value = "0";
                if (txt != null && !txt.isEmpty()) {
                        value = txt;
                }

                double amount = Double.parseDouble(value.replace(",", "."));
                EditText target = findFocusedEditText();
                ViewUtils.applyDecimalFormat(getActivity(), target, 0);
                if (target != null) {
                        int decimals = AppSettings.getInstance(getActivity()).getSettingsLimit();
                        // With a limit of 2, "3,5" is written as "3.50". String.format uses the
                        // default locale, so some locales write "3,50".
                        String formatPattern = "%." + decimals + "f";
                        target.setText(String.format(formatPattern, amount));
                }
        } catch (Exception e) {
                // A value that fails to parse is only logged, and the field keeps its text.
                e.printStackTrace();
        }
}



private ArrayList<Product> cashEntries;





        /**
         * Records a cash supply with category 0. Both value and reason are required.
         */
        private void addCash(g_2 alertDialog) throws Exception {

          String cashValue = valueField.getText().toString();
          String paymentDescription = String.valueOf(paymentModeSpinner.getSelectedItem());
          String caption = reasonInput.getText().toString();

        View view = null;
        boolean error = false;  
        if (cashValue.isEmpty()) {
        valueField.setError(getString(R.string.error_field_required));
                    view = valueField;
        error = true;
        }
         if (caption.isEmpty()) {
        reasonInput.setError(getString(R.string.error_field_required));
                    // When both fields are empty, the reason field is the one focused, because it
                    // is checked last.
                    view = reasonInput;
        error = true;
        }

        if (error) {
        view.requestFocus();
        throw new Exception();
      }
            // The payment type is found by matching the spinner text to a method name. With no
            // match it stays 0.
            int selectedPayType = 0;
            for(PaymentMethod pm : paymentMethods){
                if(pm.getName().equals(paymentDescription)){
                    selectedPayType = pm.getId();
                    break;
                }
            }

                   try{

                      if(PaymentProcessor.getInstance(getActivity()).registerCashMovement(cashValue.replace(",","."), caption, selectedPayType, 0)){
                          ViewUtils.showToast(getActivity(), getString(R.string.stSupplySuccess), Toast.LENGTH_LONG);
                      }else{
                          ViewUtils.showToast(getActivity(), getString(R.string.ErrorAddingCash), Toast.LENGTH_LONG);
                          throw new Exception(getString(R.string.ErrorAddingCash));
                      }
            } catch (Exception e) {
                ViewUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

           alertDialog.dismiss();

     }

    /**
     * Same as addCash, but the category also goes to the processor.
     */
    private void addCashWithPayment(g_2 alertDialog) throws Exception {

        String cashValue = valueField.getText().toString();
        String paymentDescription = String.valueOf(paymentModeSpinner.getSelectedItem());
        String caption = reasonInput.getText().toString();
        String category = String.valueOf(cashSpinner.getSelectedItem());
        View view = null;
        boolean error = false;
        if (cashValue.isEmpty()) {
            valueField.setError(getString(R.string.error_field_required));
            view = valueField;
            error = true;
        }
        if (caption.isEmpty()) {
            reasonInput.setError(getString(R.string.error_field_required));
            view = reasonInput;
            error = true;
        }

        if (error) {
            view.requestFocus();
            throw new Exception();
        }
        int selectedPayType = 0;
            for(PaymentMethod pm : paymentMethods){
                if(pm.getName().equals(paymentDescription)){
                    selectedPayType = pm.getId();
                    break;
                }
            }

        // A non-zero state from settings takes precedence. The spinner is consulted only when it
        // is 0, and the category stays 0 if no cash entry name matches.
        int selectedCategory = AppSettings.getInstance(getActivity()).getState();
                if(selectedCategory == 0) {
                        for (Product p : cashEntries) {
                                if (p.getName().equals(category)) {
                                        selectedCategory = p.getCode();
                                        break;
                                }
                        }
                }

        try {

            if (PaymentProcessor.getInstance(getActivity()).registerCashMovement(cashValue.replace(",", "."), caption, selectedPayType, selectedCategory)) {
                ViewUtils.showToast(getActivity(), getString(R.string.stSupplySuccess), Toast.LENGTH_LONG);
            } else {
                ViewUtils.showToast(getActivity(), getString(R.string.ErrorAddingCash), Toast.LENGTH_LONG);
                throw new Exception(getString(R.string.ErrorAddingCash));
            }
        } catch (Exception e) {
            ViewUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

        alertDialog.dismiss();

    }

    /**
     * Opens the options dialog for yourData unless one is already showing, in which case the call
     * does nothing.
     */
    private void showOptionsDialog(SaleTicket yourData, PaymentDetails data) {

                if (xmlOptionsDialog == null || !xmlOptionsDialog.isShowing()) {
                        xmlOptionsDialog = new ProductOptionDialog(getActivity(), settings,false);
                        xmlOptionsDialog.setProduct(yourData);
                        xmlOptionsDialog.setListener(new PosScreenListener() {
                                @Override
                                public void onResponse(SaleTicket result) {
                                        if(result != null){
                                                String paymentName = result.buildText();
                                                if(!paymentName.isEmpty()){
                                                       // Multi-line text is flattened for storage: "A\nB"
                                                       // becomes "A / B".
                                                       paymentName = paymentName.replace("\n"," / ");
                                                }

                                                // With null data, the dialog result is dropped and
                                                // nothing is registered.
                                                if (data != null) {
                                                        data.setPaid(true);
                                                        data.setDiscount(result.getSummary().getDiscount());
                                                        data.setTotal(result.getSubtotal());
                                                        data.setChange(result.getTotal());
                                                        data.setPixKey(paymentName);
                                                        data.setItems(result.getItemNames());
                                                        AppSettings.getInstance(getActivity()).setPrinterSettings(data);
                                                        PaymentProcessor.getInstance(getActivity()).registerSaleEntry();
                                                        updateItemTotal();
                                                        refreshSummary();
                                                }

                                                }

                                        }

                                @Override
                                public void onFinished(){

                                }
                        });
                        applyFullscreen(xmlOptionsDialog);
                        sizeDialogWindow(xmlOptionsDialog, "EditXmlOptionsDialog");
                        xmlOptionsDialog.show();
                        buildButtonGrid(xmlOptionsDialog, "EditXmlOptionsDialog");
                }
        }

         /**
          * Withdrawal counterpart of addCash. It goes through recordCashMovement with category 0
          * and uses the withdrawal messages.
          */
         private void removeCash(g_2 alertDialog) throws Exception {

        String cashValue = valueField.getText().toString();
        String paymentDescription = String.valueOf(paymentModeSpinner.getSelectedItem());
        String caption = reasonInput.getText().toString();

        View view = null;
        boolean error = false;
        if (cashValue.isEmpty()) {
            valueField.setError(getString(R.string.error_field_required));
            view = valueField;
            error = true;
        }
        if (caption.isEmpty()) {
            reasonInput.setError(getString(R.string.error_field_required));
            view = reasonInput;
            error = true;
        }

        if (error) {
            view.requestFocus();
            throw new Exception();
        }
            int selectedPayType = 0;
            for(PaymentMethod pm : paymentMethods){
                if(pm.getName().equals(paymentDescription)){
                    selectedPayType = pm.getId();
                    break;
                }
            }

        try {

            if (PaymentProcessor.getInstance(getActivity()).recordCashMovement(cashValue.replace(",", "."), caption, selectedPayType, 0)) {
                ViewUtils.showToast(getActivity(), getString(R.string.stWithdrawalSuccess), Toast.LENGTH_LONG);
            } else {
                ViewUtils.showToast(getActivity(), getString(R.string.ErrorRemovingCash), Toast.LENGTH_LONG);
                throw new Exception(getString(R.string.ErrorRemovingCash));
            }
        } catch (Exception e) {
            ViewUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

        alertDialog.dismiss();

    }

    /**
     * Withdrawal counterpart of addCashWithPayment, with the same rule for choosing the category.
     */
    private void removeCashWithPayment(g_2 alertDialog) throws Exception {

        String cashValue = valueField.getText().toString();
        String paymentDescription = String.valueOf(paymentModeSpinner.getSelectedItem());
        String caption = reasonInput.getText().toString();
        String category = String.valueOf(cashSpinner.getSelectedItem());
        View view = null;
        boolean error = false;
        if (cashValue.isEmpty()) {
            valueField.setError(getString(R.string.error_field_required));
            view = valueField;
            error = true;
        }
        if (caption.isEmpty()) {
            reasonInput.setError(getString(R.string.error_field_required));
            view = reasonInput;
            error = true;
        }

        if (error) {
            view.requestFocus();
            throw new Exception();
        }
        int selectedPayType = 0;
            for(PaymentMethod pm : paymentMethods){
                if(pm.getName().equals(paymentDescription)){
                    selectedPayType = pm.getId();
                    break;
                }
            }

        int selectedCategory = AppSettings.getInstance(getActivity()).getState();
                if(selectedCategory == 0) {
                        for (Product p : cashEntries) {
                                if (p.getName().equals(category)) {
                                        selectedCategory = p.getCode();
                                        break;
                                }
                        }
                }

        try {

            if (PaymentProcessor.getInstance(getActivity()).recordCashMovement(cashValue.replace(",", "."), caption, selectedPayType, selectedCategory)) {
                ViewUtils.showToast(getActivity(), getString(R.string.stWithdrawalSuccess), Toast.LENGTH_LONG);
            } else {
                ViewUtils.showToast(getActivity(), getString(R.string.ErrorRemovingCash), Toast.LENGTH_LONG);
                throw new Exception(getString(R.string.ErrorRemovingCash));
            }
        } catch (Exception e) {
            ViewUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

        alertDialog.dismiss();

    }

}
