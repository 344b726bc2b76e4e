package br.com.torvelio.pdvdroid.activities;

import android.app.Activity;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.g_2;

import app.sync.AppUtils;
import app.sync.ButtonConfig;
import app.sync.ButtonEntry;
import app.sync.CancelReason;
import app.sync.DialogDimension;
import app.sync.LayoutStyle;
import app.sync.Limit;
import app.sync.OrderPayment2;
import app.sync.Organization;
import app.sync.PaymentDetails;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosScreenListener;
import app.sync.PosSession;
import app.sync.ProductOption2;
import app.sync.ProgressOverlay;
import app.sync.SaleItem;
import app.sync.SaleTicket;
import app.sync.TransactionResponse;
import app.sync.ReceiptData;
import app.sync.ViewUtils;

import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.scanner.DecoratedBarcodeView;
import java.util.ArrayList;

public class SelfCheckoutActivity extends AppCompatActivity {
    public static Activity currentActivity;
    /**
     * Static and shared. positionDialog and layoutScannerView read it, so it must be set before
     * any dialog is placed.
     */
    static ReceiptData config;
    private g_2 itemDialog;
    private g_2 priceDialog;
    private g_2 paymentDialog;
    private g_2 itemDialog2;
    private g_2 passwordDialog;
    private g_2 cancelNfceDialog;
    private TextView itemQuantityInfo;
    private TextView itemPriceInfo;
    private EditText quantityInput;
    private EditText priceInput;
    private EditText discountInput;
    private GridView itemGrid;
    private Spinner saleSpinner;
    private EditText passwordField;
    private ProgressOverlay cancelGuard;
    private ArrayList<Integer> gridItemIds;
    private ArrayList<Integer> comboIndexes;
    /**
     * Positions into optionItems; -1 entries are skipped wherever they are read.
     */
    private ArrayList<Integer> selectedIds;
    private ArrayList<TransactionResponse> items;
    private ProductOption2 keypadView;
    private boolean isNewItem;
    private int itemType;
    private ArrayList<Limit> optionItems;
    private int selectedIndex;
    private ArrayList<PaymentMethod> paymentMethods;
    private ArrayList<CancelReason> cancelableSales;
    /**
     * 0 means no payment method chosen; selectPaymentMethod refuses to pay with it.
     */
    private int paymentMethodId = 0;
    private ArrayList<ButtonEntry> buttonEntries = new ArrayList<>();
    private int baseSize;
    /**
     * Unit price that addToQuantity multiplies by the item dialog's quantity.
     */
    private double currentItemPrice = 0;

    private void selectPaymentMethod(String paymentName) throws Exception {
        for (int j = 0; j < paymentMethods.size(); j++) {
            if (paymentMethods.get(j).getName().equals(paymentName)) {
                paymentMethodId = paymentMethods.get(j).getId();
                break;
            }
        }
        // The id is already updated at this point, so an open payment dialog still sees the new
        // selection, but no payment list is assigned.
        if (paymentDialog != null && paymentDialog.isShowing()) {
            return;
        }

        // Zero is the field's starting value and means nothing matched yet. A later name that
        // matches nothing keeps the earlier id, because the field is never reset.
        if (paymentMethodId == 0) {
            ViewUtils.showToast(SelfCheckoutActivity.this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
            PaymentProcessor.getInstance(SelfCheckoutActivity.this).reset();
            throw new Exception(getString(R.string.PaymentMethodRequired));
        }

        ArrayList<OrderPayment2> payments = new ArrayList<>();
        OrderPayment2 payment = new OrderPayment2();
        payment.setPayment(paymentMethodId);
        payment.setValue(computeTotal());
        payments.add(payment);
        PaymentProcessor.getInstance(SelfCheckoutActivity.this).assignPayments(payments);
    }

    /**
     * Resets every registered button to its configured look, then marks btn. A bad colour string
     * makes parseColor throw, and that button falls back to white.
     */
    private void highlightSelected(ImageButton btn) {
        for (ButtonEntry item : buttonEntries) {
            try {
                item.getButton().setBackgroundColor(Color.parseColor(item.getBackgroundColor()));
                if (item.getBorderWidth() > 0) {
                    item.getButton().setBackground(ViewUtils.createRoundedLayer(Color.parseColor(item.getBackgroundColor()), Color.parseColor(item.getBorderColor()), item.getBorderWidth(), 0));
                }

            } catch (Exception e) {
                item.getButton().setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }
        // Applied last so it wins even when btn is among the entries just reset.
        btn.setBackground(this.getResources().getDrawable(R.drawable.border_selected));
    }

    /**
     * Reads the entry as a CNPJ or CPF. A known company becomes the customer; any other valid
     * number is kept as raw text and used as the search text. Invalid input throws, so the dialog
     * stays open.
     */
    private void saveQuantityDialog(g_2 dialog) throws Exception {
        View focusView = null;
        String txt = quantityInput.getText().toString();

        boolean cancel = false;

        // Check that the field is filled in.
        if (txt.isEmpty()) {
            quantityInput.setError(getString(R.string.error_field_required));
            focusView = quantityInput;
            cancel = true;

        }

        // Check for a valid CNPJ or CPF.
        if (!AppUtils.isValidCnpj(txt) && !AppUtils.isValidCpf(txt)) {
            quantityInput.setError(getString(R.string.error_invalid_number));
            focusView = quantityInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt register and focus the first
            // form field with an error.
            focusView.requestFocus();
            throw new Exception();
        } else {
            Organization org = PaymentProcessor.getInstance(SelfCheckoutActivity.this).findCompanyByCode(txt);
            if (org != null) {
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).saveCustomer(org, "");
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).setCustomer(org);
            } else {
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).saveCustomer(null, txt);
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).setSearchText(txt);
            }
            refreshTotals();
            dialog.dismiss();
        }
    }

    /**
     * Sizes and places a dialog from the style widths of its named buttons, the screen width and
     * any explicit dimension configured under xmlNode.
     */
    private void positionDialog(g_2 dg, String xmlNode) {
        int window = 0;
        // Sum the widths of the styles used by this dialog's buttons.
        for (int j = 0; j < config.getButtonConfigs().size(); j++) {
            // Entries for which isPaymentWindow holds are left out of the width sum.
            if (!isPaymentWindow((ButtonConfig) config.getButtonConfigs().get(j)) && ((ButtonConfig) config.getButtonConfigs().get(j)).getName().equals(xmlNode)) {

                int _styleID = ((ButtonConfig) config.getButtonConfigs().get(j)).getStyleId();
                for (int k = 0; k < config.getCustomer().getStyles().size(); k++) {

                    if (_styleID == ((LayoutStyle) config.getCustomer().getStyles().get(k)).getId()) {
                        window = window + ((LayoutStyle) config.getCustomer().getStyles().get(k)).getWidth();
                        break;
                    }
                }
            }
        }
        int value = baseSize * 2;

        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);
        // A summed width wider than the real screen falls back to twice baseSize; with baseSize
        // 300, styles summing to 1200 on a 1080 px screen give 600.
        if (window > outMetrics.widthPixels) {
            window = value;
        }
        int height = 0;
        // An explicit size configured for this dialog wins over the computed width.
        for (int j = 0; j < config.getDiscounts().size(); j++) {
            if (((DialogDimension) config.getDiscounts().get(j)).getName().equals(xmlNode) && ((DialogDimension) config.getDiscounts().get(j)).getWidth() > 0) {
                // The configured width is used as is, even over the screen-width fallback, and is
                // not checked against the screen.
                window = ((DialogDimension) config.getDiscounts().get(j)).getWidth();
                height = ((DialogDimension) config.getDiscounts().get(j)).getHeight();
                break;
            }
        }

        dg.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        // Copying the current attributes keeps every other window setting; only width, height and
        // y change below.
        wlp.copyFrom(dg.getWindow().getAttributes());

        // The margin counts on both sides, so it is doubled and added to width, and to height when
        // a height is set.
        int margins = (config.getCustomer().getMargin() * 2);
        wlp.width = window + margins;

        if (height > 0) {
            wlp.height = height + margins;
            // Centres the dialog vertically on its content height, leaving the margins out; a 1920
            // px screen and height 800 give y = 560.
            wlp.y = (outMetrics.heightPixels - height) / 2;

        } else {
            // Without a configured height, the dialog sits 50 px below the top edge, since gravity
            // is TOP.
            wlp.y = 50;
        }
        dg.getWindow().setAttributes(wlp);
    }

    /**
     * Same width rules as positionDialog, except payment windows are not left out and a configured
     * height is ignored.
     */
    private void layoutScannerView(DecoratedBarcodeView view, int width, int height, String xmlNode) {
        int window = 0;
        for (int j = 0; j < config.getButtonConfigs().size(); j++) {
            if (((ButtonConfig) config.getButtonConfigs().get(j)).getName().equals(xmlNode)) {
                int _styleID = ((ButtonConfig) config.getButtonConfigs().get(j)).getStyleId();

                for (int k = 0; k < config.getCustomer().getStyles().size(); k++) {

                    if (_styleID == ((LayoutStyle) config.getCustomer().getStyles().get(k)).getId()) {
                        window = window + ((LayoutStyle) config.getCustomer().getStyles().get(k)).getWidth();
                        break;
                    }
                }
            }
        }
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);
        float px = outMetrics.widthPixels;
        int value = baseSize * 2;

        if (window > px) {
            window = value;
        }
        for (int j = 0; j < config.getDiscounts().size(); j++) {
            if (((DialogDimension) config.getDiscounts().get(j)).getName().equals(xmlNode) && ((DialogDimension) config.getDiscounts().get(j)).getWidth() > 0) {
                window = ((DialogDimension) config.getDiscounts().get(j)).getWidth();
                break;
            }
        }

        // Scale the view down proportionally when it is wider than the available width.
        if (width > window) {

            // Keeps the aspect ratio: 1000x600 into an 800 px window gives ratio 0.8 and 800x480.
            // When no style or dimension matches, window stays 0 and any positive size scales to
            // 0x0.
            float ratio = (float) window / (float) width;
            int newHeight = (int) ((float) height * ratio);

            width = window;
            height = newHeight;
        }

        // Centres a narrower view inside the window; after scaling, width equals window and the
        // margins are 0.
        int margins = (window - width) / 2;
        if (margins < 0) {
            margins = 0;
        }

        // Weight 0 keeps the computed fixed size instead of stretching.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, 0);

        params.setMargins(margins, 0, margins, 0);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        view.setLayoutParams(params);
    }

    private void bindButton(final String extra, final String text, final Button btn, final g_2 dialog) {
        // With empty text or no button, no listener is attached and clicks do nothing here.
        if (text != null && !text.isEmpty()) {
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleButtonAction(extra, text, dialog);
                    }
                });
            }
        }
    }

    private void bindImageButton(final String extra, final String text, final ImageButton btn, final g_2 dialog) {
        if (text != null && !text.isEmpty()) {
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only buttons bound to a dialog get the selection highlight.
                        if (dialog != null) {
                            highlightSelected(btn);
                        }
                        handleButtonAction(extra, text, dialog);
                    }
                });
            }
        }
    }

    /**
     * Adds the chosen options to the sale. With PRODUCT_OPTIONS, the unit price is the product's
     * base amount plus every selected option; base 10.00 with options 2.50 and 1.00 gives 13.50.
     * Otherwise only the first selection counts.
     */
    private void confirmSelection(g_2 dialog) {
        double value = 0.00;

        if (itemType == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
            // The base amount stays 0 when no response carries the session's product code.
            int itemNumber = PosSession.getInstance(SelfCheckoutActivity.this).getSession().getProductCode();
            for (TransactionResponse i : items) {
                if (i.getCode() == itemNumber) {
                    value = i.getAmount();
                    break;
                }
            }

            // From here on items names this local list of option names; the price lookup above
            // used the field of the same name.
            ArrayList<String> items = new ArrayList<>();
            String itemCode = "";
            double optionsTotal = 0.00;
            for (int k = 0; k < selectedIds.size(); k++) {
                int j = selectedIds.get(k);
                if (j > -1 && optionItems != null && optionItems.size() > 0 && optionItems.get(j) != null) {

                    optionsTotal = optionsTotal + optionItems.get(j).getMin();
                    // Each code is followed by a space, so two options give "A B ".
                    itemCode = itemCode + String.format("%s ", optionItems.get(j).getCode());
                    items.add(optionItems.get(j).getName());
                }
            }
            PosSession.getInstance(this).getSession().setItemType(itemType);
            PosSession.getInstance(this).getSession().setQuantity(0.00);
            PosSession.getInstance(this).getSession().setUnitPrice(value + optionsTotal);
            PosSession.getInstance(this).getSession().setOptionCodes(itemCode);
            PosSession.getInstance(this).getSession().setOptionNames(items);

            PaymentProcessor.getInstance(SelfCheckoutActivity.this).addDescribedItem();

            refreshTotals();

        } else {

            int index = -1;
            if (selectedIds.size() > 0) {
                index = selectedIds.get(0);
            }

            if (index > -1 && optionItems != null && optionItems.size() > 0 && optionItems.get(index) != null) {
                value = optionItems.get(index).getMin();

                // Only PRODUCT_OPTION adds the product's base amount; other types price the option
                // alone.
                if (itemType == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) {
                    int itemNumber = PosSession.getInstance(SelfCheckoutActivity.this).getSession().getProductCode();
                    for (TransactionResponse i : items) {
                        if (i.getCode() == itemNumber) {
                            value = i.getAmount() + value;
                            break;
                        }
                    }
                    PosSession.getInstance(this).getSession().setUnitPrice(value);
                } else {
                    PosSession.getInstance(this).getSession().setUnitPrice(value);
                }

                String itemName = optionItems.get(index).getName();
                String itemCode = optionItems.get(index).getCode();

                PosSession.getInstance(this).getSession().setItemType(itemType);
                PosSession.getInstance(this).getSession().setQuantity(0.00);
                PosSession.getInstance(this).getSession().setOptionName(itemName);
                PosSession.getInstance(this).getSession().setOptionCode(itemCode);

                PaymentProcessor.getInstance(SelfCheckoutActivity.this).addItemToSale();
                refreshTotals();
            }
        }

        // The dialog closes even when no valid selection was added.
        dialog.dismiss();
    }

    /**
     * Updates selection and the live price label. PRODUCT_OPTIONS toggles membership of index;
     * other types replace the whole selection with index.
     */
    private void toggleOption(g_2 dialog, int index, View view) {

        double value = 0.00;

        if (itemType == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
            int i = selectedIds.indexOf(index);
            if (i > -1) {
                // remove(int) drops by position, so the position i found by indexOf is passed, not
                // the option index itself; passing index would remove the wrong entry.
                selectedIds.remove(i);

                view.setSelected(false);
            } else {
                selectedIds.add(index);
                view.setSelected(true);
            }

            for (int k = 0; k < selectedIds.size(); k++) {
                // getChildAt returns null for children not laid out, so those are skipped.
                View cview = itemGrid.getChildAt(selectedIds.get(k));
                if(cview != null){
                    cview.setSelected(true);
                }
            }

            double basePrice = 0.00;
            int itemNumber = PosSession.getInstance(SelfCheckoutActivity.this).getSession().getProductCode();
            for (TransactionResponse response : items) {
                if (response.getCode() == itemNumber) {
                    basePrice = response.getAmount();
                    break;
                }
            }

            for (int k = 0; k < selectedIds.size(); k++) {
                int j = selectedIds.get(k);
                if (j > -1 && optionItems != null && optionItems.size() > 0 && optionItems.get(j) != null) {
                    value = value + optionItems.get(j).getMin();
                }
            }
            value = value + basePrice;

        } else {

            selectedIds = new ArrayList<>();

            selectedIds.add(index);
            view.setSelected(true);


            for (int k = 0; k < selectedIds.size(); k++) {
                View cview = itemGrid.getChildAt(selectedIds.get(k));
                if(cview != null){
                    cview.setSelected(true);
                }
            }


            int j = -1;
            if (selectedIds.size() > 0) {
                j = selectedIds.get(0);
            }

            if (j > -1 && optionItems != null && optionItems.size() > 0 && optionItems.get(j) != null) {
                value = optionItems.get(j).getMin();
                if (itemType == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) {
                    int itemNumber = PosSession.getInstance(SelfCheckoutActivity.this).getSession().getProductCode();
                    for (TransactionResponse i : items) {
                        if (i.getCode() == itemNumber) {
                            value = i.getAmount() + value;
                            break;
                        }
                    }
                }
            }
        }

        itemPriceInfo = dialog.findViewById(R.id.tvItemPriceInfo);
        if (itemPriceInfo != null) {
            String format = getResources().getString(R.string.product_xml_value_real);
            // Decimal places come from the session settings; with 2, 13.5 shows as "13.50".
            itemPriceInfo.setText(format + String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getSettingsLimit() + "f", value));
        }
    }

    private void disableSoftInput(EditText txtUsername) {
        // Focus no longer raises the soft keyboard; input comes from the on-screen keypad.
        txtUsername.setShowSoftInputOnFocus(false);
    }

    /**
     * Sets a unit price from the entry, where "12,50" becomes 12.5. Without a new item or
     * selection, the pending session item changes; otherwise the selected sale item is edited and
     * its total recomputed, 12.5 × 3 = 37.5. A non-number throws from parseDouble before anything
     * changes.
     */
    private void saveQuantityInput(g_2 dialog) throws Exception {
        View focusView = null;
        String txt = priceInput.getText().toString();
        boolean cancel = false;

        if (txt.isEmpty()) {
            priceInput.setError(getString(R.string.error_field_required));
            focusView = priceInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt register and focus the first
            // form field with an error.
            focusView.requestFocus();
            throw new Exception();
        } else {
            if (isNewItem || selectedIndex < 0) {
                PosSession.getInstance(SelfCheckoutActivity.this).getSession().setUnitPrice(Double.parseDouble(txt.replace(",", ".")));
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).updateSaleItem();
            } else {
                ((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).setUnitPrice(Double.parseDouble(txt.replace(",", ".")));
                ((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).setTotalPrice(((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).getUnitPrice() * ((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).getQuantity());
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).saveCurrentSale();
            }

            refreshTotals();
            dialog.dismiss();
        }
    }

    /**
     * Adds the keypad value to a quantity; an empty key adds 0. The open item dialog takes
     * priority, then the focused item field, then the pending session item.
     */
    private void addToQuantity(String keyValue) {
        try {
            String newValue = "0";
            if (keyValue != null && !keyValue.isEmpty()) {
                newValue = keyValue;
            }
            double keyInput = Double.parseDouble(newValue.replace(",", "."));

            double quantity = 0;
            if (itemDialog2 != null && itemDialog2.isShowing()) {
                if (itemQuantityInfo != null) {
                    // "%.Nf" formatting follows the default locale and may write a comma, so
                    // commas are turned back into dots before parsing; "1,50" reads as 1.5.
                    String value = itemQuantityInfo.getText().toString().replace(",", ".");
                    if (value.isEmpty()) {
                        value = "0";
                    }
                    quantity = Double.parseDouble(value) + keyInput;
                    itemQuantityInfo.setText(String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getSettingsLimit() + "f", quantity));
                    // The quantity label stays hidden while it is 1 or less.
                    if (quantity <= 1) {
                        itemQuantityInfo.setVisibility(View.INVISIBLE);

                    } else {
                        itemQuantityInfo.setVisibility(View.VISIBLE);

                    }
                    if (itemPriceInfo != null) {
                        // Line price follows the quantity; 4.50 at quantity 3 shows 13.50.
                        double price = currentItemPrice * quantity;
                        itemPriceInfo.setText("R$ " + String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getSettingsLimit() + "f", price));

                    }
                    return;
                }
            }

            EditText txt = getFocusedItemField();
            ViewUtils.applyDecimalFormat(SelfCheckoutActivity.this, txt, 1);
            if (txt != null) {
                // Selected text is replaced by the key value rather than added to it.
                if (txt.hasSelection()) {
                    quantity = keyInput;
                    txt.setText(String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getSettingsLimit() + "f", quantity));
                } else {
                    String value = txt.getText().toString().replace(",", ".");
                    if (value.isEmpty()) {
                        value = "0";
                    }
                    quantity = Double.parseDouble(value) + keyInput;
                    txt.setText(String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getSettingsLimit() + "f", quantity));
                }
            } else if (PosSession.getInstance(SelfCheckoutActivity.this).getSession().getQuantity() > 0.00) {
                quantity = PosSession.getInstance(SelfCheckoutActivity.this).getSession().getQuantity() + keyInput;
                PosSession.getInstance(SelfCheckoutActivity.this).getSession().setQuantity(quantity);
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).updateSaleItem();
                refreshTotals();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as saveQuantityInput, but the entry sets the quantity.
     */
    private void saveValueInput(g_2 dialog) throws Exception {
        View focusView = null;
        String txt = discountInput.getText().toString();

        boolean cancel = false;

        // Check that the field is filled in.
        if (txt.isEmpty()) {
            discountInput.setError(getString(R.string.error_field_required));
            focusView = discountInput;
            cancel = true;

        }

        if (cancel) {
            // There was an error; don't attempt register and focus the first
            // form field with an error.
            focusView.requestFocus();
            throw new Exception();
        } else {
            if (isNewItem || selectedIndex < 0) {
                PosSession.getInstance(SelfCheckoutActivity.this).getSession().setQuantity(Double.parseDouble(txt.replace(",", ".")));
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).updateSaleItem();
            } else {
                ((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).setQuantity(Double.parseDouble(txt.replace(",", ".")));
                ((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).setTotalPrice(((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).getUnitPrice() * ((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).getQuantity());
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).saveCurrentSale();
            }
            refreshTotals();
            dialog.dismiss();
        }
    }

    private void addToUnitPrice(String keyValue) {
        try {

            String newValue = "0";
            if (keyValue != null && !keyValue.isEmpty()) {
                newValue = keyValue;
            }
            double keyInput = Double.parseDouble(newValue.replace(",", "."));
            double price = 0;

            EditText txt = getFocusedPaymentField();
            ViewUtils.applyDecimalFormat(SelfCheckoutActivity.this, txt, 0);
            if (txt != null) {
                if (txt.hasSelection()) {
                    price = keyInput;
                    txt.setText(String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getSettingsLimit() + "f", price));
                } else {
                    String value = txt.getText().toString().replace(",", ".");
                    if (value.isEmpty()) {
                        value = "0";
                    }

                    price = Double.parseDouble(value) + keyInput;
                    txt.setText(String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getSettingsLimit() + "f", price));
                }
            } else if (PosSession.getInstance(SelfCheckoutActivity.this).getSession().getUnitPrice() > 0.00) {
                price = PosSession.getInstance(SelfCheckoutActivity.this).getSession().getUnitPrice() + keyInput;
                PosSession.getInstance(SelfCheckoutActivity.this).getSession().setUnitPrice(price);
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).updateSaleItem();
                refreshTotals();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the focused payment field with the key value, or replaces the pending session
     * quantity when it is positive; nothing is added.
     */
    private void setUnitPrice(String key) {
        try {

            String newValue = "0";
            if (key != null && !key.isEmpty()) {
                newValue = key;
            }

            double quantity = Double.parseDouble(newValue.replace(",", "."));

            EditText txt = getFocusedPaymentField();
            ViewUtils.applyDecimalFormat(SelfCheckoutActivity.this, txt, 0);
            if (txt != null) {
                txt.setText(String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getSettingsLimit() + "f", quantity));
            } else if (PosSession.getInstance(SelfCheckoutActivity.this).getSession().getQuantity() > 0.00) {
                PosSession.getInstance(SelfCheckoutActivity.this).getSession().setQuantity(quantity);
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).updateSaleItem();
                refreshTotals();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The overlay is shown first and hidden on both normal exits. Spinner positions are taken to
     * follow the order of cancelableSales; a position past the list cancels nothing.
     */
    private void cancelSelectedSale(g_2 dialog) throws Exception {
        cancelGuard.show();
        int spinnerIndex = saleSpinner.getSelectedItemPosition();
        // An empty spinner reports -1, so the dialog just closes.
        if(spinnerIndex < 0 || cancelableSales == null){
            cancelGuard.hide();
            dialog.dismiss();
            return;
        }

        for (int index = 0; index < cancelableSales.size(); index++) {
            if (index == spinnerIndex) {
                boolean isCanceled = PaymentProcessor.getInstance(SelfCheckoutActivity.this).cancelSale(cancelableSales.get(index).getSaleId());
                // Only success is reported; a false result closes the dialog silently.
                if (isCanceled) {
                    ViewUtils.showToast(SelfCheckoutActivity.this, getString(R.string.stCancelSaleSuccess), Toast.LENGTH_LONG);
                }

                break;
            }
        }

        cancelGuard.hide();
        dialog.dismiss();
    }

    private void showXmlOptions(SaleTicket product, byte[] bytes, PaymentDetails payment) {
        // Only one options keypad is open at a time; a call while one is showing is ignored.
        if (keypadView == null || !keypadView.isShowing()) {
            keypadView = new ProductOption2(this, config, true);
            keypadView.setProduct(product);
            keypadView.setImage(bytes);
            keypadView.setListener(new PosScreenListener() {
                @Override
                public void onResponse(SaleTicket product) {
                    if (product != null) {
                        String text = product.buildText();
                        if (!text.isEmpty()) {
                            // Multi-line text is joined on one line: "a\nb" becomes "a / b".
                            text = text.replace("\n", " / ");
                        }

                        if (payment != null) {
                            payment.setPaid(true);
                            payment.setDiscount(product.getSummary().getValue());
                            payment.setTotal(product.getSubtotal());
                            payment.setChange(product.getTotal());
                            payment.setPixKey(text);
                            payment.setItems(product.getItemNames());

                            // Payment fields and printer settings are stored before the entry is
                            // registered, so registration sees the filled payment.
                            PosSession.getInstance(SelfCheckoutActivity.this).setPrinterSettings(payment);

                            PaymentProcessor.getInstance(SelfCheckoutActivity.this).registerSaleEntry();

                            refreshTotals();
                        }
                    }
                }

                @Override
                public void onFinished() {

                }
            });
            applyFullscreenFlags(keypadView);
            positionDialog(keypadView, "EditXmlOptionsDialog");
            keypadView.show();
            applyDialogStyle(keypadView, "EditXmlOptionsDialog");
        }
    }

}
