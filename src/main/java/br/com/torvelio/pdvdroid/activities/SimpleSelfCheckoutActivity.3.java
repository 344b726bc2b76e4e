package br.com.torvelio.pdvdroid.activities;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.g_2;

import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.scanner.DecoratedBarcodeView;
import java.util.ArrayList;

import app.sync.ButtonEntry;
import app.sync.CancelReason;
import app.sync.OrderPayment2;
import app.sync.Organization;
import app.sync.PaymentDetails;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosScreenListener;
import app.sync.PosSession;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.SaleTicket;
import app.sync.Limit;
import app.sync.TransactionResponse;
import app.sync.AppUtils;
import app.sync.ViewUtils;

public class SimpleSelfCheckoutActivity extends AppCompatActivity {

    // region --- Instance State ---

    // Dialogs shared across the activity
    private g_2 alertDialog;
    g_2 okDialog;
    private g_2 numpadDialog;                   // numpad for amount entry
    private g_2 cancelNfceDialog;
    private g_2 cashDialog;
    private g_2 confirmDialog;

    // Keyboard-entry controllers
    private EditText priceInput;                // quantity or discount entry field
    private EditText discountInput;             // unit price or total entry field
    private EditText codeField;                 // customer document (CNPJ/CPF) entry field
    private Spinner cancelSaleSpinner;          // reason spinner in cancel sale dialog
    private boolean isAddingNew;                // true while a new item is being added
    private int selectedIndex;                  // index of current item being edited
    private double unitPrice = 0.0;             // current unit price of the selected item
    private int optionMode;                     // option selection mode, a BarcodeType code
    private ArrayList<Integer> selectedIndexes; // indices of the selected grid options
    private ArrayList<Integer> savedIndexes;
    private ArrayList<Limit> optionList;        // options shown in the grid
    /**
     * 0 means no payment method has been chosen.
     */
    private int selectedPaymentId = 0;          // id of the chosen payment method
    private ProductOptionDialog printer;        // XML options display dialog
    private ProgressOverlay busyGuard;          // touch-blocking progress overlay
    private GridView gridView;                  // grid of selectable options
    private TextView priceInfoText;             // price info text of the open dialog
    private ListView itemList;                  // items list view
    private TextView amountText;                // amount shown in the numpad dialog
    private ArrayList<ButtonEntry> coloredButtons = new ArrayList<>();
    private ArrayList<CancelReason> paymentMethods;  // cancel reasons for the spinner
    private ArrayList<PaymentMethod> paymentMethods2; // available payment methods
    private ArrayList<TransactionResponse> cartItems;  // cart items for price calculations
    /**
     * Twice this value is the fallback dialog width used when configured widths don't fit the
     * screen.
     */
    private int dialogMargin;                   // half the default dialog width

    /**
     * Static, so every instance of this activity shares one ReceiptData.
     */
    static ReceiptData session;

    // endregion

    // region --- Payment / Discount Handling ---

    /**
     * Applies the chosen payment method by looking up its ID in the list.
     * Shows a required-field warning if the method is not found.
     */
    private void applyPaymentMethod(String code) throws Exception {
        // Find the payment method by code
        for (int i = 0; i < paymentMethods2.size(); i++) {
            // The loop stops at the first method whose code matches. selectedPaymentId is not
            // cleared beforehand, so with no match it keeps whatever value it had.
            if (paymentMethods2.get(i).getCode().equals(code)) {
                selectedPaymentId = paymentMethods2.get(i).getId();
                break;
            }
        }

        // Nothing to do while the alert dialog is open
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        // An id of 0 means no payment method is chosen. The processor is reset and the exception
        // tells the caller the payment did not go through.
        if (selectedPaymentId == 0) {
            // No matching payment method
            ViewUtils.showToast(this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
            PaymentProcessor.getInstance(this).reset();

            throw new Exception(getString(R.string.PaymentMethodRequired));
        }
        ArrayList<OrderPayment2> methods = new ArrayList<>();
        int methodId  = selectedPaymentId;
        // One payment entry covers the whole computed total, and it replaces whatever
        // assignPayments held before.
        OrderPayment2 method = new OrderPayment2();

        method.setPayment(methodId);
        method.setValue(computeTotal());

        methods.add(method);

        PaymentProcessor.getInstance(this).assignPayments(methods);
    }

    // endregion

    // region --- Dialog and Layout Helpers ---

    /**
     * Resets every colored button to its configured colors and marks the
     * given button with the selected-border drawable.
     */
    private void highlightButton(ImageButton target) {
        // Every registered button is reset first, and the target is marked last, so the highlight
        // survives the reset even when the target is in the list.
        for (ButtonEntry entry : coloredButtons) {
            try {
                entry.getView().setBackgroundColor(Color.parseColor(entry.getColor()));
                // With a radius, the rounded drawable replaces the plain color set just above.
                if (entry.getRadius() > 0) {
                    entry.getView().setBackground(
                            ViewUtils.createRoundedLayer(
                                    Color.parseColor(entry.getColor()),
                                    Color.parseColor(entry.getBorderColor()),
                                    entry.getRadius(), 0));
                }
            } catch (Exception ex) {
                // A color string that fails to parse falls back to white instead of stopping the
                // loop.
                entry.getView().setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }
        target.setBackground(getResources().getDrawable(R.drawable.border_selected));
    }

    /**
     * Validates the CNPJ/CPF typed in the keyboard entry dialog and sets the
     * sale's customer, either a known company or the typed document.
     */
    private void addItemByCode(g_2 dialog) throws Exception{
        boolean cancel = false;
        View focusView = null;

        // Check if CNPJ or CPF is empty
        String entry = codeField.getText().toString();

        // Check for a valid entry
        if (entry.isEmpty()) {
            codeField.setError(getString(R.string.error_field_required));
            focusView = codeField;
            cancel = true;
        }
        // An empty entry fails this check too, so its error text replaces the required-field
        // message.
        if (!AppUtils.isValidCnpj(entry) && !AppUtils.isValidCpf(entry)) {
            codeField.setError(getString(R.string.error_invalid_number));
            focusView = codeField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
            // The dialog is dismissed only on success, so a throw leaves it open for correction.
            throw new Exception();
        } else {
            Organization customer = PaymentProcessor.getInstance(this).findCompanyByCode(entry);
            if (customer != null) {
                // A known company is stored with an empty document text. Otherwise the typed
                // document is stored and also used as the search text.
                PaymentProcessor.getInstance(this).saveCustomer(customer, "");
                PaymentProcessor.getInstance(this).setCustomer(customer);
            } else {
                PaymentProcessor.getInstance(this).saveCustomer(null, entry);
                PaymentProcessor.getInstance(this).setSearchText(entry);
            }
            refreshTotals();

            dialog.dismiss();
        }
    }

    /**
     * Recomputes the dialog window width and height based on button widths
     * configured in the session extras for the given button type.
     */
    private void fitDialogToItem(g_2 dialog, String value) {
        int width = 0;
        for (int i = 0; i < session.getButtons().size(); i++) {
            // Only non-payment buttons named like the dialog count. For each one, the width of the
            // first extra entry with the same id is added.
            if (!isPaymentButton(session.getButtons().get(i)) && session.getButtons().get(i).getName().equals(value)) {
                int id = session.getButtons().get(i).getId();
                for (int ss = 0; ss < session.getCustomer().getExtra().size(); ss++) {
                    if (id == session.getCustomer().getExtra().get(ss).getId()) {
                        width += session.getCustomer().getExtra().get(ss).getWidth();
                        break;
                    }
                }
            }
        }

        int lLayoutX = dialogMargin * 2, lLayoutY = 0;
        boolean found = false;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getRealMetrics(outMetrics);
        // A summed width wider than the real screen falls back to the default dialog width (twice
        // dialogMargin). The check runs before the discount lookup, so a configured width there is
        // never clamped.
        if (width > outMetrics.widthPixels)
            width = lLayoutX;
        // The first discount entry with this name and a positive width overrides both the summed
        // width and the height. Entries with width 0 are skipped.
        for (int x = 0; x < session.getDiscounts().size(); x++){
            if (session.getDiscounts().get(x).getName().equals(value)){
                if (session.getDiscounts().get(x).getWidth() > 0) {
                    found = true;
                    lLayoutX = session.getDiscounts().get(x).getWidth();
                    lLayoutY = session.getDiscounts().get(x).getHeight();
                    break;
                }
            }
        }

        width = found ? lLayoutX : width;

        dialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // Width adds getNickname() on both sides as padding, e.g. width 600 and nickname 20 gives
        // 640. Height gets the same padding only when a height was configured.
        layoutParams.width = width + (session.getCustomer().getNickname() * 2);
        if (lLayoutY > 0) {
            layoutParams.height = lLayoutY + (session.getCustomer().getNickname() * 2);
            // With TOP gravity, y is measured from the top, so this centers the configured height
            // vertically, e.g. real height 1920 and height 1000 give y 460. With no configured
            // height the dialog sits 50 pixels from the top.
            layoutParams.y = (outMetrics.heightPixels - lLayoutY)/2;
        } else {
            layoutParams.y = 50;
        }

        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Scales and positions a decorated barcode view inside a dialog,
     * fitting it within the configured width constraints.
     */
    private void fitViewLayout(DecoratedBarcodeView v, int lLayoutX, int lLayoutY, String value){
        int width = 0;
        // Unlike fitDialogToItem, payment buttons are counted here too.
        for (int i = 0; i < session.getButtons().size(); i++){
            if (session.getButtons().get(i).getName().equals(value)){
                int id = session.getButtons().get(i).getId();
                for (int ss = 0; ss < session.getCustomer().getExtra().size(); ss++) {
                    if (id == session.getCustomer().getExtra().get(ss).getId()) {
                        width += session.getCustomer().getExtra().get(ss).getWidth();
                        break;
                    }
                }
            }
        }
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getRealMetrics(outMetrics);
        float deviceWidth = outMetrics.widthPixels;

        int ww = dialogMargin * 2;
        if(width > deviceWidth)
            width = ww;
        boolean found = false;
        for (int x = 0; x < session.getDiscounts().size(); x++){
            if (session.getDiscounts().get(x).getName().equals(value)){
                if (session.getDiscounts().get(x).getWidth() > 0) {
                    found = true;
                    ww = session.getDiscounts().get(x).getWidth();
                    break;
                }
            }
        }
        width = found ? ww : width;
        if (lLayoutX > width) {
            // An oversized view is scaled down with its aspect ratio kept, e.g. 800x600 into a
            // width of 400 becomes 400x300.
            lLayoutY = (int) (lLayoutY * ((float) width / (float) lLayoutX));
            lLayoutX = width;
        }

        // Centers the view with equal side margins, e.g. width 500 and view 400 give 50 on each
        // side. The clamp keeps a view wider than width from getting negative margins.
        int leftRightPadding = (width - lLayoutX) / 2;
        if (leftRightPadding < 0)
            leftRightPadding = 0;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(lLayoutX, lLayoutY, 0);
        layoutParams.setMargins(leftRightPadding, 0, leftRightPadding, 0);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        v.setLayoutParams(layoutParams);
    }

    // endregion

    // region --- Button Configuration and Click Handling ---

    /**
     * Sets a click listener on a text button that hands the button's type
     * and value to onButtonSelected.
     */
    private void bindButtonAction(String type, String value, Button button, g_2 dialog){
        // A null or empty value or a null button leaves the button without a listener.
        if (value == null || value.isEmpty() || button == null)
            return;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonSelected(type, value, dialog);
            }
        });
    }

    /**
     * Sets a click listener on an icon button that highlights it when a dialog
     * is given and hands the button's type and value to onButtonSelected.
     */
    private void bindImageButtonAction(String type, String value, ImageButton button, g_2 dialog){
        if (value == null || value.isEmpty() || button == null)
            return;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pressed button is highlighted only when a dialog is given.
                if (dialog != null)
                    highlightButton(button);
                onButtonSelected(type, value, dialog);
            }
        });
    }

    /**
     * Applies the option selection from the options grid to the current item:
     * sets its price, status and description, adds it to the sale and
     * refreshes the totals.
     */
    private void confirmSelection(g_2 dialog) {
        if (optionMode == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
            // The session's installment count is used as the id of the cart item being configured.
            // If no cart item has that code, the base amount stays 0.
            int itemId = PosSession.getInstance(this).getSession().getInstallmentCount();
            double total = 0;
            for (TransactionResponse temp : cartItems) {
                if (temp.getCode() == itemId) {
                    total = temp.getAmount();
                    break;
                }
            }

            double currentCost = 0;
            String codes = "";
            ArrayList<String> items = new ArrayList<>();
            // Multi-select mode: price is the base amount plus the min of every selected option,
            // e.g. base 10.00 with options 2.00 and 1.50 gives 13.50. Codes are joined with a
            // trailing space each, e.g. "A B ".
            for (int i = 0; i < selectedIndexes.size(); i++){
                 // This local shadows the selectedIndex field, which is left unchanged.
                 int selectedIndex = selectedIndexes.get(i);
                if (selectedIndex > -1 && optionList != null && optionList.size() > 0 && optionList.get(selectedIndex) != null) {
                    currentCost += optionList.get(selectedIndex).getMin();
                    codes += String.format("%s ", optionList.get(selectedIndex).getCode());
                    items.add(optionList.get(selectedIndex).getName());
                }
            }

            PosSession.getInstance(this).getSession().setStatus(optionMode);
            // The discount is reset to 0 before the item is added, so a discount from an earlier
            // entry is not carried over.
            PosSession.getInstance(this).getSession().setDiscount(0);
            PosSession.getInstance(this).getSession().setTotal(total + currentCost);
            PosSession.getInstance(this).getSession().setCustomerName(codes);
            PosSession.getInstance(this).getSession().setItems(items);
            PaymentProcessor.getInstance(this).addDescribedItem();

            refreshTotals();
        } else {
            // Single-select mode uses only the first selected index. If nothing is selected, no
            // item is added, but the dialog is still dismissed below.
            int selectedIndex = -1;
            if (selectedIndexes.size() > 0)
                selectedIndex = selectedIndexes.get(0);
            if (selectedIndex > -1 && optionList != null && optionList.size() > 0 && optionList.get(selectedIndex) != null) {
                double total = optionList.get(selectedIndex).getMin();
                // PRODUCT_OPTION adds the option price to the cart item's amount. Any other mode
                // uses the option price alone.
                if (optionMode == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()){
                    int itemId = PosSession.getInstance(this).getSession().getInstallmentCount();
                    double currentCost = 0;
                    for (TransactionResponse temp : cartItems) {
                        if (temp.getCode() == itemId) {
                            currentCost = temp.getAmount();
                            break;
                        }
                    }
                    PosSession.getInstance(this).getSession().setTotal(currentCost + total);
                }
                else
                    PosSession.getInstance(this).getSession().setTotal(total);
                String item = optionList.get(selectedIndex).getName();
                String code = optionList.get(selectedIndex).getCode();
                PosSession.getInstance(this).getSession().setStatus(optionMode);
                PosSession.getInstance(this).getSession().setDiscount(0);
                PosSession.getInstance(this).getSession().setTransactionId(item);
                PosSession.getInstance(this).getSession().setReceiptUrl(code);
                PaymentProcessor.getInstance(this).addItemToSale();

                refreshTotals();
            }
        }

        dialog.dismiss();
    }

    /**
     * Adds or removes the item at the given grid position from the current selection
     * and shows the resulting price in the dialog's price info text.
     */
    private void toggleOptionSelection(g_2 dialog, int position, View target){
        double total = 0;
        if (optionMode == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()){
            // In multi-select mode, tapping a selected position removes it and tapping an
            // unselected one adds it, so the list never holds duplicates.
            int itemw = selectedIndexes.indexOf(position);
            if (itemw > -1) {
                selectedIndexes.remove(itemw);
                target.setSelected(false);
            } else {
                selectedIndexes.add(position);
                target.setSelected(true);
            }
            // Grid positions are used directly as child indexes to mark every selected cell again
            // after the toggle.
            for (int i = 0; i < selectedIndexes.size(); i++){
                View v = gridView.getChildAt(selectedIndexes.get(i));
                if (v != null) {
                    v.setSelected(true);
                }
            }
            int itemId = PosSession.getInstance(this).getSession().getInstallmentCount();
            double currentCost = 0;
            for (TransactionResponse temp : cartItems) {
                if (temp.getCode() == itemId) {
                    currentCost = temp.getAmount();
                    break;
                }
            }

            for (int i = 0; i < selectedIndexes.size(); i++){
                int selectedIndex = selectedIndexes.get(i);
                if (selectedIndex > -1 && optionList != null && optionList.size() > 0 && optionList.get(selectedIndex) != null) {
                    total += optionList.get(selectedIndex).getMin();
                }
            }
            total += currentCost;
        } else{
            // Single-select mode replaces the whole list, so only the latest tapped position stays
            // selected.
            selectedIndexes = new ArrayList<>();
            selectedIndexes.add(position);
            target.setSelected(true);
            for (int i = 0; i < selectedIndexes.size(); i++){
                View v = gridView.getChildAt(selectedIndexes.get(i));
                if (v != null) {
                    v.setSelected(true);
                }
            }
            int selectedIndex = -1;
            if (selectedIndexes.size() > 0)
                selectedIndex = selectedIndexes.get(0);
            if (selectedIndex > -1 && optionList != null && optionList.size() > 0 && optionList.get(selectedIndex) != null) {
                double optionCost = optionList.get(selectedIndex).getMin();
                if (optionMode == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()){
                    double currentCost = 0;
                    int itemId = PosSession.getInstance(this).getSession().getInstallmentCount();
                    for (TransactionResponse temp : cartItems) {
                        if (temp.getCode() == itemId) {
                            currentCost = temp.getAmount();
                            break;
                        }
                    }
                    total = currentCost + optionCost;
                } else {
                    total = optionCost;
                }
            }
        }
        priceInfoText = dialog.findViewById(R.id.tvItemPriceInfo);
        if (priceInfoText != null){
            String messageString = getResources().getString(R.string.product_xml_value_real);
            // Shows getSettingsLimit() decimals, e.g. limit 2 and total 12.5 give "12.50".
            priceInfoText.setText(messageString + String.format("%." + PosSession.getInstance(SimpleSelfCheckoutActivity.this).getSettingsLimit() + "f", total));
        }
    }

    /**
     * Hides the soft keyboard for the given EditText by preventing it from
     * showing focus-driven input.
     */
    private void disableSoftKeyboard(final EditText view){
        // Input still comes from the on-screen numpad. This only stops the system keyboard from
        // opening when the field gains focus.
        view.setShowSoftInputOnFocus(false);
    }

    /**
     * Validates the price entry field and applies the value as the unit price
     * of the selected sale item or as the session total, then dismisses the dialog.
     */
    private void confirmPriceEdit(g_2 dialog) throws Exception {
        boolean cancel = false;
        View focusView = null;

        // discountInput holds the price value here, as its field comment says.
        String value = discountInput.getText().toString();

        // Check for a valid entry
        if (value.isEmpty()) {
            discountInput.setError(getString(R.string.error_field_required));
            focusView = discountInput;
            cancel = true;
        }
        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
            throw new Exception();
        } else {
            // Editing an existing item sets its unit price and recomputes its total, e.g. 2.50
            // times quantity 3 gives 7.50. Otherwise the value becomes the session total for the
            // item being added.
            if (!isAddingNew && (selectedIndex >= 0)) {
                // Commas become dots so "12,5" parses as 12.5. Text that still is not a number
                // throws NumberFormatException, and the dialog stays open.
                PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setUnitPrice(Double.parseDouble(value.replace(",", ".")));
                PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setTotalPrice(PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getUnitPrice() * PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getQuantity());
                PaymentProcessor.getInstance(this).saveCurrentSale();
            } else {
                PosSession.getInstance(this).getSession().setTotal(Double.parseDouble(value.replace(",", ".")));
                PaymentProcessor.getInstance(this).updateSaleItem();
            }
            refreshTotals();
            dialog.dismiss();
        }
    }

    /**
     * Validates the quantity edit field and applies the new quantity to
     * the selected sale item or the session discount, then dismisses the dialog.
     */
    private void confirmDiscountEdit(g_2 dialog) throws Exception {
        boolean cancel = false;
        View focusView = null;

        // priceInput holds the quantity here, as its field comment says.
        String value = priceInput.getText().toString();

        // Check for a valid entry
        if (value.isEmpty()) {
            priceInput.setError(getString(R.string.error_field_required));
            focusView = priceInput;
            cancel = true;
        }
        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
            throw new Exception();
        } else {
            if (!isAddingNew && (selectedIndex >= 0)){
                // Quantity accepts decimals, e.g. "1,5". The item total is recomputed from the
                // existing unit price.
                PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setQuantity(Double.parseDouble(value.replace(",", ".")));
                PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setTotalPrice(PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getUnitPrice() * PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getQuantity());
                PaymentProcessor.getInstance(this).saveCurrentSale();
            } else {
                // When adding a new item, the typed value goes to the session discount rather than
                // to a sale item.
                PosSession.getInstance(this).getSession().setDiscount(Double.parseDouble(value.replace(",", ".")));
                PaymentProcessor.getInstance(this).updateSaleItem();
            }
            refreshTotals();
            dialog.dismiss();
        }
    }

    // endregion

    // region --- Item Quantity and Price Input ---

    /**
     * Sets the focused price field to the given amount or, with no field
     * focused, sets the session discount when one is already applied.
     */
    private void setAmountText(String value){
        try {
            if((value != null) && !value.isEmpty()) {

            } else {
                // Null or empty input counts as 0.
                value = "0";
            }
            final double tmp = Double.parseDouble(value.replace(",", "."));
            EditText edEdit = getFocusedPriceField();
            ViewUtils.applyDecimalFormat(this, edEdit, 0);
            if ((edEdit != null)) {
                edEdit.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", tmp));
            }
            else {
                // With no price field focused, the discount changes only if one is already above
                // 0. Otherwise the value is dropped.
                if (PosSession.getInstance(this).getSession().getDiscount() > 0){
                    PosSession.getInstance(this).getSession().setDiscount(tmp);
                    PaymentProcessor.getInstance(this).updateSaleItem();
                    refreshTotals();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the XML product options dialog for the given product and, when the
     * user confirms, copies the result into the given payment details and
     * refreshes the totals.
     */
    private void showXmlOptionsDialog(SaleTicket xmlTree, byte[] logo, final PaymentDetails details){
        // Only one options dialog exists at a time. A call while one is showing does nothing.
        if (printer == null || !printer.isShowing()) {
            printer = new ProductOptionDialog(SimpleSelfCheckoutActivity.this, session, true);
            printer.setProduct(xmlTree);
            printer.setImage(logo);
            printer.setListener(new PosScreenListener() {
                @Override
                public void onFinished() {}

                @Override
                public void onResponse(SaleTicket xmlTree) {
                    if (xmlTree != null){
                        String pix = xmlTree.getDescription();
                        // Line breaks in the description are flattened to " / " so the text fits
                        // on one line.
                        if (!pix.isEmpty()) {
                            pix = pix.replace("\n", " / ");
                        }
                        // The result is stored and registered only when payment details were
                        // given. Otherwise confirming just closes the dialog.
                        if (details != null) {
                            details.setPaid(true);
                            details.setDiscount(xmlTree.getSummary().getValue());
                            details.setTotal(xmlTree.getSubtotal());
                            details.setChange(xmlTree.getTotal());
                            details.setPixKey(pix);
                            details.setItems(xmlTree.getItemNames());
                            PosSession.getInstance(SimpleSelfCheckoutActivity.this).setPrinterSettings(details);
                            PaymentProcessor.getInstance(SimpleSelfCheckoutActivity.this).registerSaleEntry();
                            refreshTotals();
                        }
                    }
                }
            });
            // Window size and position are set before show(). applyDialogLayout runs after it.
            makeFullscreen(printer);
            fitDialogToItem(printer, "EditXmlOptionsDialog");
            printer.show();
            applyDialogLayout(printer, "EditXmlOptionsDialog");
        }
    }

    /**
     * Adds the given amount string to the current quantity display or session discount.
     * If the numpad dialog is showing, accumulate into the numpad amount text instead.
     */
    private void addAmount(String value){
        try{
            if((value != null) && !value.isEmpty()) {

            } else {
                value = "0";
            }
            final double tmp = Double.parseDouble(value.replace(",", "."));

            // While the numpad is open, input adds to its amount and returns early, so neither the
            // quantity field nor the discount changes.
            if (numpadDialog != null && numpadDialog.isShowing() && amountText != null) {
                String priceText = amountText.getText().toString().replace(",", ".");
                if(priceText.isEmpty())
                    priceText = "0";

                // Amounts add up, e.g. shown 1.00 plus "2" gives 3.00, and the price info shows
                // unitPrice times 3.
                double amountValue = Double.parseDouble(priceText) + tmp;
                amountText.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", amountValue));
                // Amounts of 1 or less are hidden, so only real multiples are shown.
                if (amountValue <= 1) {
                    amountText.setVisibility(View.INVISIBLE);
                } else {
                    amountText.setVisibility(View.VISIBLE);
                }
                if (priceInfoText != null){
                    amountValue = unitPrice * amountValue;
                    priceInfoText.setText("R$ " + String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", amountValue));
                }
                return;
            }

            EditText edEdit = getFocusedQuantityField();
            ViewUtils.applyDecimalFormat(this, edEdit, 1);
            if ((edEdit != null)) {
                // When the field's text is selected, the tapped value replaces it. Otherwise it is
                // added to the current value.
                if (edEdit.hasSelection()) {
                    edEdit.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", tmp));
                }
                else {
                    String priceText = edEdit.getText().toString().replace(",", ".");
                    if(priceText.isEmpty())
                        priceText = "0";

                    double amountValue = Double.parseDouble(priceText) + tmp;
                    edEdit.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", amountValue));
                }
            }
            else {
                // With no quantity field focused, the value is added only to a discount that is
                // already above 0.
                if (PosSession.getInstance(this).getSession().getDiscount() > 0){
                    double nValue = PosSession.getInstance(this).getSession().getDiscount() + tmp;
                    PosSession.getInstance(this).getSession().setDiscount(nValue);
                    PaymentProcessor.getInstance(this).updateSaleItem();
                    refreshTotals();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the given amount string to the current price or total session field,
     * depending on whether a price EditText has focus.
     */
    private void addAmountToItem(String value){
        try {
            if((value != null) && !value.isEmpty()) {

            } else {
                value = "0";
            }
            final double tmp = Double.parseDouble(value.replace(",", "."));
            EditText edEdit = getFocusedPriceField();
            ViewUtils.applyDecimalFormat(this, edEdit, 0);
            if ((edEdit != null)) {
                if (edEdit.hasSelection()) {
                    edEdit.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", tmp));
                }
                else {
                    String priceText = edEdit.getText().toString().replace(",", ".");
                    if(priceText.isEmpty())
                        priceText = "0";

                    double amountValue = Double.parseDouble(priceText) + tmp;
                    edEdit.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", amountValue));
                }
            }
            else {
                // With no price field focused, the value is added only to a session total that is
                // already above 0.
                if (PosSession.getInstance(this).getSession().getTotal() > 0){
                    double nValue = PosSession.getInstance(this).getSession().getTotal() + tmp;
                    PosSession.getInstance(this).getSession().setTotal(nValue);
                    PaymentProcessor.getInstance(this).updateSaleItem();
                    refreshTotals();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // endregion

    // region --- Cancellation ---

    /**
     * Cancels the selected sale using the reason chosen in the cancel dialog spinner.
     */
    private void cancelSelectedSale(g_2 dialog) throws Exception {
        // The overlay blocks touches while the cancellation runs, and it is hidden before the
        // dialog closes.
        busyGuard.show();

        // Get selected reason
        int selectedPosition = cancelSaleSpinner.getSelectedItemPosition();

        if (selectedPosition >= 0 && paymentMethods != null) {
            // Walking to the index matches the reason at the spinner position. A position past the
            // end of the list cancels nothing.
            for (int i = 0; i < paymentMethods.size(); i++) {
                if (i == selectedPosition) {
                    boolean result = PaymentProcessor.getInstance(this).cancelSale(paymentMethods.get(i).getCode());

                    // A toast appears only on success. A failed cancel closes the dialog without a
                    // message.
                    if (result)
                        ViewUtils.showToast(this, getString(R.string.stCancelSaleSuccess), Toast.LENGTH_LONG);
                    break;
                }
            }
        }

        busyGuard.hide();

        dialog.dismiss();
    }

    // endregion

}
