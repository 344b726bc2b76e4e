package app.pos.ui;

import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import br.com.torvelio.pdvdroid.R;
import java.util.ArrayList;
import app.grid.ItemRow;
import app.grid.OrderItemAdapter;

import app.sync.PosSession;
import app.sync.SaleItem;
import app.sync.ProgressOverlay;
import app.sync.PaymentProcessor;
import app.sync.PaymentMethod;
import app.sync.OrderOperations;
import app.sync.ReceiptData;
import app.sync.TransactionResponse;
import app.sync.SaleItem2;
import app.sync.Limit;
import app.sync.PosConstants;
import app.sync.PosOrder;

public class SaleFragment extends Fragment {

    private AutoCompleteTextView clientField;
    private ListView itemList;
    private GridView grid;
    private EditText valueField;
    private ImageButton addClientButton;
    private TextView cashLabel;
    private Spinner paymentModeSpinner;
    private AutoCompleteTextView productField;
    Thread worker;
    static ReceiptData settings;
    private ArrayList<PosOrder> enabledOrders;
    private int defaultPaymentType;
    private ArrayList<Integer> selectedIndices;
    private ArrayList<TransactionResponse> cartItems;
    private ArrayList<PaymentMethod> paymentMethods;
    private int extraPaymentCount;
    private int gridColumns;
    private ArrayList<Limit> categoryItems;
    private ProgressOverlay errorHandler;
    private androidx.appcompat.app.g_2 cashDialog;
    private androidx.appcompat.app.g_2 pendingDialog;
    private String pendingOkCommand;

    private void sizeDialog(androidx.appcompat.app.g_2 dialog, String buttonId) {
        int fallbackWidth = 0;
        for (int j = 0; j < settings.getButtonConfigs().size(); j++) {
            if (settings.getButtonConfigs().get(j).getButtonId().equals(buttonId)) {
                int styleCode = settings.getButtonConfigs().get(j).getStyleCode();
                for (int m = 0; m < settings.getCustomer().getButtonStyles().size(); m++) {
                    if (styleCode == settings.getCustomer().getButtonStyles().get(m).getCode()) {
                        // += adds the style width of every button config sharing this id, so
                        // duplicate configs widen the dialog. Only the first matching style in
                        // each config counts.
                        fallbackWidth += settings.getCustomer().getButtonStyles().get(m).getWidth();
                        break;
                    }
                }
            }
        }
        android.view.Display display = n().getWindowManager().getDefaultDisplay();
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
        // The first discount entry for this id with a positive width overrides the width computed
        // above, including the screen-width fallback. It is also the only place a fixed height can
        // come from.
        for (int j = 0; j < settings.getDiscounts().size(); j++) {
            if (settings.getDiscounts().get(j).getButtonId().equals(buttonId) && settings.getDiscounts().get(j).getWidth() > 0) {
                sized = true;
                defaultWidth = settings.getDiscounts().get(j).getWidth();
                height = settings.getDiscounts().get(j).getHeight();
                break;
            }
        }
        if (sized) {
            fallbackWidth = defaultWidth;
        }
        int margin = settings.getCustomer().getMargin();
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
    private ArrayList<Integer> collectPaymentIds(androidx.appcompat.app.g_2 dialog) {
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
    private void sizeScannerView(br.com.torvelio.pdvdroid.scanner.DecoratedBarcodeView barcodeView, int scannerWidth, int scannerHeight, String buttonId) {
        int fallbackWidth = 0;
        for (int j = 0; j < settings.getButtonConfigs().size(); j++) {
            if (settings.getButtonConfigs().get(j).getButtonId().equals(buttonId)) {
                int styleCode = settings.getButtonConfigs().get(j).getStyleCode();
                for (int m = 0; m < settings.getCustomer().getButtonStyles().size(); m++) {
                    if (styleCode == settings.getCustomer().getButtonStyles().get(m).getCode()) {
                        fallbackWidth += settings.getCustomer().getButtonStyles().get(m).getWidth();
                        break;
                    }
                }
            }
        }
        android.view.Display display = n().getWindowManager().getDefaultDisplay();
        android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
        display.getRealMetrics(metrics);
        float screenWidth = metrics.widthPixels;
        int defaultWidth = defaultPaymentType * 2;
        if (fallbackWidth > screenWidth) {
            fallbackWidth = defaultWidth;
        }
        boolean sized = false;
        for (int j2 = 0; j2 < settings.getDiscounts().size(); j2++) {
            if (settings.getDiscounts().get(j2).getButtonId().equals(buttonId) && settings.getDiscounts().get(j2).getWidth() > 0) {
                sized = true;
                defaultWidth = settings.getDiscounts().get(j2).getWidth();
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
     * showing a toast, and the message depends on isReady.
     */
    private void clearSale() throws Exception {
        if (PosSession.getInstance(n()).hasAllocations()) {
            if (settings.isOffline()) {
                // Offline mode submits the sale. Online mode only marks the order DISABLED.
                PaymentProcessor.getInstance(n()).submitSale(false, PosSession.getInstance(n()).getOperationMode());
            } else {
                OrderOperations.getInstance(n()).updateOrderStatus(PosConstants.ActivationState.DISABLED.getCode());
            }
            // The current sale is handed to the processor before initSession reinitialises the
            // session.
            PaymentProcessor.getInstance(n()).setOrder(PosSession.getInstance(n()).getSale());
            PosSession.getInstance(n()).setDeviceListener(null);
            PosSession.getInstance(n()).initSession();
            if (clientField != null) {
                clientField.setText("");
            }
            if (addClientButton != null && PaymentProcessor.getInstance(n()).hasSetting("NewClient")) {
                addClientButton.setImageResource(br.com.torvelio.pdvdroid.R.drawable.ic_plus_circle_solid);
            }
            PaymentProcessor.getInstance(n()).setCustomer(null);
            newOrderDisplay();
            // The ENABLED orders are reloaded and the filter cleared so the list matches the reset
            // session.
            enabledOrders = PosSession.getInstance(n()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
            filterSales("");
        } else if (PosSession.getInstance(n()).isReady()) {
            app.sync.ViewUtils.showToast(n(), V(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
            throw new Exception(V(R.string.stCashMustCloseError));
        } else {
            app.sync.ViewUtils.showToast(n(), V(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
            throw new Exception(V(R.string.stCashNotOpenedError));
        }
    }

    private void bindButton(String buttonId, String command, Button button, androidx.appcompat.app.g_2 dialog) {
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

    private void bindImageButton(String buttonId, String command, ImageButton button, androidx.appcompat.app.g_2 dialog) {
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
    private void closeCash(androidx.appcompat.app.g_2 dialog) throws Exception {
        View focusView;
        boolean invalid;
        String cashValue = valueField.getText().toString();
        String selectedPayment = String.valueOf(paymentModeSpinner.getSelectedItem());

        focusView = null;
        invalid = false;

        if (cashValue.isEmpty()) {
            valueField.setError(V(R.string.error_field_required));
            focusView = valueField;
            invalid = true;
        }

        if (invalid) {
            focusView.requestFocus();
            throw new Exception();
        } else {
            ArrayList<SaleItem2> payments = new ArrayList<>();
            int mainId = 0;
            for (PaymentMethod item : paymentMethods) {
                if (item.getName().equals(selectedPayment)) {
                    mainId = item.getId();
                    break;
                }
            }
            // The comma is replaced by a dot so "12,50" parses as 12.5. mainId stays 0 when no
            // method name matches the spinner text.
            payments.add(new SaleItem2(PosSession.getInstance(n()).getState(), mainId, Double.parseDouble(cashValue.replace(",", "."))));
            // Extra payment rows: spinner ids start at 3001, value field ids at 3101
            for (int j2 = 0; j2 < extraPaymentCount; j2++) {
                // Spinners use ids 3001 and up and value fields 3101 and up, so extraPaymentCount
                // must stay at 100 or below or the two id ranges overlap.
                Spinner spinner = dialog.findViewById(j2 + 3001);
                EditText editText = dialog.findViewById(j2 + 3101);
                app.sync.ViewUtils.applyDecimalFormat(n(), editText, 0);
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
                    payments.add(new SaleItem2(PosSession.getInstance(n()).getState(), optionId, Double.parseDouble(extraValue.replace(",", "."))));
                }
            }
            try {
                boolean result = PaymentProcessor.getInstance(n()).closeCash(payments);
                if (result) {
                    app.sync.ViewUtils.showToast(n(), V(R.string.stCashClosedSuccess), Toast.LENGTH_LONG);
                } else {
                    app.sync.ViewUtils.showToast(n(), V(R.string.stErrorCashClosed), Toast.LENGTH_LONG);
                    throw new Exception(V(R.string.stErrorCashClosed));
                }
            } catch (Exception e) {
                app.sync.ViewUtils.showToast(n(), e.getMessage(), Toast.LENGTH_LONG);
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
    private void confirmEditOptions(androidx.appcompat.app.g_2 dialog) {
        if (gridColumns == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
            double productPrice = 0;
            int code = PosSession.getInstance(n()).getSession().getProductCode();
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
            PosSession.getInstance(n()).getSession().setOptionType(gridColumns);
            // Resetting the discount keeps an earlier discount from carrying into the new item.
            PosSession.getInstance(n()).getSession().setDiscount(0);
            // A base of 10.00 with options of 2.00 and 1.50 gives 13.50.
            PosSession.getInstance(n()).getSession().setPrice(productPrice + totalOptions);
            PosSession.getInstance(n()).getSession().setOptionsLabel(serial);
            PosSession.getInstance(n()).getSession().setOptionNames(productOptions);
            PaymentProcessor.getInstance(n()).addDescribedItem();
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
                        int code = PosSession.getInstance(n()).getSession().getProductCode();
                        double amount = 0;
                        for (TransactionResponse cartItem : cartItems) {
                            if (cartItem.getCode() == code) {
                                amount = cartItem.getAmount();
                                break;
                            }
                        }
                        productPrice = productPrice + amount;
                    }
                    PosSession.getInstance(n()).getSession().setPrice(productPrice);
                    String description = categoryItems.get(index).getName();
                    String productCode = categoryItems.get(index).getCode();
                    PosSession.getInstance(n()).getSession().setOptionType(gridColumns);
                    PosSession.getInstance(n()).getSession().setDiscount(0);
                    PosSession.getInstance(n()).getSession().setOptionName(description);
                    PosSession.getInstance(n()).getSession().setOptionCode(productCode);
                    PaymentProcessor.getInstance(n()).addItemToSale();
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
        if (!PosSession.getInstance(n()).isLoaded()) {
            app.sync.ViewUtils.showToast(n(), P().getString(R.string.error_partner), Toast.LENGTH_SHORT);
            if (pendingDialog != null && pendingDialog.isShowing()) {
                pendingDialog.dismiss();
            }
            throw new Exception(V(R.string.error_partner));
        } else if (PosSession.getInstance(n()).hasAllocations()) {
            if (PosSession.getInstance(n()).getSale().getItems().size() > 0) {
                errorHandler.show();
                if (PaymentProcessor.getInstance(n()).saveOrder()) {
                    app.sync.ViewUtils.showToast(n(), V(R.string.stOrderSuccess), Toast.LENGTH_LONG);
                    PosSession.getInstance(n()).startNewSale();
                    enabledOrders = PosSession.getInstance(n()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                    filterSales("");
                }
                errorHandler.hide();
            } else {
                app.sync.ViewUtils.showToast(n(), V(R.string.stNoProductsError), Toast.LENGTH_LONG);
                // For an empty sale the processor is reset before throwing.
                PaymentProcessor.getInstance(n()).reset();
                if (pendingDialog != null && pendingDialog.isShowing()) {
                    pendingDialog.dismiss();
                }
                throw new Exception(V(R.string.stNoProductsError));
            }
        } else if (PosSession.getInstance(n()).isReady()) {
            app.sync.ViewUtils.showToast(n(), V(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
            if (pendingDialog != null && pendingDialog.isShowing()) {
                pendingDialog.dismiss();
            }
            throw new Exception(V(R.string.stCashMustCloseError));
        } else {
            app.sync.ViewUtils.showToast(n(), V(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
            if (pendingDialog != null && pendingDialog.isShowing()) {
                pendingDialog.dismiss();
            }
            throw new Exception(V(R.string.stCashNotOpenedError));
        }
    }

    /**
     * Updates the selection and the price label of the options dialog. PRODUCT_OPTIONS allows many
     * selections and every other type allows one.
     */
    private void toggleSelection(androidx.appcompat.app.g_2 dialog, int position, View view) {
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
            int code = PosSession.getInstance(n()).getSession().getProductCode();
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
                        int code = PosSession.getInstance(n()).getSession().getProductCode();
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
            // Decimal places come from getSettingsLimit, so a limit of 2 turns 13.5 into "13.50".
            // String.format uses the default locale, so the separator may be a comma.
            String labelText = P().getString(R.string.product_xml_value_real) + String.format("%." + PosSession.getInstance(n()).getSettingsLimit() + "f", priceValue);
            totalView.setText(labelText);
        }
    }

    /**
     * Rebuilds the whole list and sets a new adapter on every call.
     */
    private void refreshList() {
        ArrayList<ItemRow> products = new ArrayList<>();
        ArrayList<SaleItem> items = PosSession.getInstance(n()).getSale().getItems();
        for (int j1 = 0; j1 < items.size(); j1++) {
            String productLabel = items.get(j1).getDescription();
            // The barcode is appended after a space only when it is non-empty.
            if (items.get(j1).getBarcode() != null && !items.get(j1).getBarcode().isEmpty()) {
                productLabel = String.format("%s %s", items.get(j1).getDescription(), items.get(j1).getBarcode());
            }
            // Quantity takes its digit count from getDeviceStatus and price from getSettingsLimit.
            // Values of 3 and 2 give "1.000" and "4.50".
            products.add(new ItemRow(
                    String.format("%." + PosSession.getInstance(n()).getDeviceStatus() + "f", items.get(j1).getQuantity()),
                    productLabel,
                    String.format("%." + PosSession.getInstance(n()).getSettingsLimit() + "f", items.get(j1).getTotalPrice()),
                    items.get(j1).isSelected()
            ));
        }
        OrderItemAdapter rightadapter = new OrderItemAdapter(n(), products, settings);
        itemList.setAdapter(rightadapter);
    }

}
