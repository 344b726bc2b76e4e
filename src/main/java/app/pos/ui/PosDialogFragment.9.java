package app.pos.ui;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.g_2;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;

import br.com.torvelio.pdvdroid.R;
import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.OrderPayment2;
import app.sync.SaleTicket;
import app.sync.ProgressOverlay;
import app.sync.PaymentProcessor;
import app.sync.PaymentMethod;
import app.sync.OrderOperations;
import app.sync.PaymentDetails;
import app.sync.ReceiptData;
import app.sync.TransactionResponse;
import app.sync.Order3;
import app.sync.PosConstants;
import app.sync.PosOrder;

public class PosDialogFragment extends Fragment {
    static ReceiptData receiptData;
    private g_2 paymentDialog;
    private ArrayList<TransactionResponse> productList;
    private LinearLayout contentLayout;
    private int pendingSaleType;
    private g_2 secondaryDialog;
    private EditText inputField;
    private EditText orderPaymentValue;
    private EditText paymentValueField;
    private Spinner orderPaymentMethod;
    private int driverAction;
    private TextView balanceText;
    private boolean payingOrder;
    private boolean awaitingDriver;
    private ArrayList<PosOrder> enabledOrders;
    private g_2 orderSelectionDialog;
    private Spinner paymentMethodSpinner;
    private g_2 popupDialog;
    long lastActionTime;
    private ProgressOverlay progressOverlay;
    private ArrayList<Integer> visibleProductIds;
    private ArrayList<PaymentMethod> paymentMethods;
    private int extraPaymentCount;
    private int currentIndex;
    private final int initialMode;
    Thread workerThread;

    // Adds one more payment row (method spinner + value field) to the payment dialog, up to four rows.
    // Spinners get ids 3001.. and value fields 3101.., read back in finishSale.
    private void addExtraPaymentRow(g_2 dialog, int methodId, double value, String keyboardValue) {
        // The counter is incremented before the limit check, so calls beyond the fourth row still
        // raise it to 5, 6 and so on. finishSale loops up to this count, and its null check skips
        // the ids that never got a row.
        if (++this.extraPaymentCount > 4) {
            return;
        }
        ViewGroup container = (LinearLayout) dialog.findViewById(R.id.llExtraPayment);
        LinearLayout row = new LinearLayout(n());
        ViewGroup.MarginLayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2, 1.0F);
        rowParams.setMargins(1, 0, 1, 0);
        row.setLayoutParams(rowParams);
        row.setOrientation(1);
        // A font size of 0 from the customer settings means unset, and 14 is used instead.
        int fontSize = receiptData.getCustomer().getFontSize();
        if (fontSize == 0) {
            fontSize = 14;
        }
        Spinner spinner = (Spinner) getLayoutInflater().inflate(R.layout.spinner_layout, null);
        // Worked example: the third row gets spinner id 3003 and value field id 3103.
        spinner.setId(this.extraPaymentCount + 3000);
        ViewGroup.MarginLayoutParams spinnerParams = new LinearLayout.LayoutParams(-1, -2, 1.0F);
        spinnerParams.setMargins(0, 0, 0, 0);
        spinner.setLayoutParams(spinnerParams);
        String[] methodNames = ViewUtils.getPaymentMethodNames(false, this.paymentMethods, collectSelectedIds(dialog));
        ViewUtils.styleSpinner(u(), spinner, receiptData);
        spinner.setAdapter(ViewUtils.createStringAdapter(n(), fontSize, methodNames));
        row.addView(spinner);
        EditText field = new EditText(n());
        ViewUtils.setupInput(n(), field, 0);
        setupKeyboard(field, true, keyboardValue);
        field.setId(this.extraPaymentCount + 3100);
        field.setHint(R.string.stValue);
        field.setSingleLine(true);
        field.setMaxLines(1);
        field.setSelectAllOnFocus(true);
        field.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return PosDialogFragment.this.handleKeyEvent(event);
            }
        });
        field.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0F));
        // size unit 2 = scaled pixels
        field.setTextSize(2, fontSize);
        // numeric input with decimals
        field.setInputType(8194);
        row.addView(field);
        // The spinner lists names, not ids, so the method id is mapped to a position by matching
        // names. With no match, the selection stays at position 0.
        if (methodId > 0) {
            int selection = 0;
            for (int methodIndex = 0; methodIndex < this.paymentMethods.size(); methodIndex++) {
                if (this.paymentMethods.get(methodIndex).getId() == methodId) {
                    for (int nameIndex = 0; nameIndex < methodNames.length; nameIndex++) {
                        if (methodNames[nameIndex].equals(this.paymentMethods.get(methodIndex).getName())) {
                            selection = nameIndex;
                            break;
                        }
                    }
                }
            }
            // This falls back to the first entry if the matched position is outside the adapter.
            if (selection < spinner.getAdapter().getCount()) {
                spinner.setSelection(selection);
            } else {
                spinner.setSelection(0);
            }
        } else {
            spinner.setSelection(0);
        }
        if (value > 0.0) {
            // String.format uses the default locale, so the text may carry a comma as its decimal
            // mark. Every reader of these fields swaps "," for "." before parsing. With 2 decimal
            // places, 12.5 is shown as "12.50" or "12,50".
            field.setText(String.format("%." + PosSession.getInstance(n()).getDecimalPlaces() + "f", Double.valueOf(value)));
        } else {
            field.setText("0");
        }
        field.requestFocus();
        container.addView(row);
    }

    /**
     * Completes a sale or an order payment from the payment dialog. The main method/value pair
     * comes first, then any extra rows. Failed checks either throw, mostly after a toast, or
     * return silently on a negative balance.
     */
    private void finishSale(g_2 saleDialog, int saleType) throws Exception {
        if (PosSession.getInstance(n()).getSale().getItems().size() > 0) {
            // The balance shown is read back with the comma turned into a point. A negative
            // balance falls through to the bare return at the end, with no message and no
            // exception.
            if (Double.parseDouble(balanceText.getText().toString().replace(",", ".")) >= 0.0) {
                String value = paymentValueField.getText().toString();
                String methodName = String.valueOf(paymentMethodSpinner.getSelectedItem());
                if (methodName.isEmpty()) {
                    ViewUtils.showToast(n(), getString(R.string.error_payment_required), 1);
                    throw new Exception(getString(R.string.error_payment_required));
                }
                View focusView;
                boolean cancel;
                // An empty value marks the field and throws an exception with no message; the
                // caller only sees that the sale did not finish.
                if (value.isEmpty()) {
                    paymentValueField.setError(getString(R.string.error_field_required));
                    focusView = paymentValueField;
                    cancel = true;
                } else {
                    focusView = null;
                    cancel = false;
                }
                if (cancel) {
                    focusView.requestFocus();
                    throw new Exception();
                }
                ArrayList<OrderPayment2> payments = new ArrayList<>();
                // If no method name matches, the payment goes out with method id 0.
                int methodId = 0;
                for (PaymentMethod method : this.paymentMethods) {
                    if (method.getName().equals(methodName)) {
                        methodId = method.getId();
                        break;
                    }
                }
                OrderPayment2 payment = new OrderPayment2();
                payment.setMethodId(methodId);
                // Text that is not a number after the comma swap throws NumberFormatException out
                // of this method.
                payment.setValue(Double.parseDouble(value.replace(",", ".")));
                payments.add(payment);
                for (int index = 0; index < extraPaymentCount; index++) {
                    Spinner extraSpinner = (Spinner) saleDialog.findViewById(index + 3001);
                    EditText extraField = (EditText) saleDialog.findViewById(index + 3101);
                    ViewUtils.setupInput(n(), extraField, 0);
                    if (extraSpinner != null && extraField != null) {
                        int extraMethodId = 0;
                        for (PaymentMethod method : this.paymentMethods) {
                            if (method.getName().equals(String.valueOf(extraSpinner.getSelectedItem()))) {
                                extraMethodId = method.getId();
                                break;
                            }
                        }
                        OrderPayment2 extraPayment = new OrderPayment2();
                        extraPayment.setMethodId(extraMethodId);
                        extraPayment.setValue(Double.parseDouble(extraField.getText().toString().replace(",", ".")));
                        payments.add(extraPayment);
                    }
                }
                // Payments are handed over before the client check, so they are cleared again when
                // that check fails.
                PaymentProcessor.getInstance(n()).setPayments(payments);
                if (PaymentProcessor.getInstance(n()).isClientRequired()
                        && (PosSession.getInstance(n()).getSale().getCustomerCode() == null
                        || PosSession.getInstance(n()).getSale().getCustomerCode().isEmpty())) {
                    ViewUtils.showToast(n(), getString(R.string.ClientRequired), 1);
                    PaymentProcessor.getInstance(n()).clearPayments();
                    Dialog shownDialog = paymentDialog;
                    if (shownDialog != null && shownDialog.isShowing()) {
                        paymentDialog.dismiss();
                    }
                    throw new Exception(getString(R.string.ClientRequired));
                }
                if (!payingOrder) {
                    Order3 order = OrderOperations.getInstance(n()).getCurrentOrder();
                    if (order != null) {
                        if (order.getStatus() != PosConstants.ActivationState.CLOSED.getCode()
                                && order.getStatus() != PosConstants.ActivationState.FINISHED.getCode()) {
                            // A delivery-type order that lacks either an assigned driver or a
                            // dispatch confirmation sends the sale to the driver dialog first. The
                            // sale type is kept in pendingSaleType and driverAction 2 marks this
                            // path. Nothing is saved yet, but the payments set above stay in
                            // PaymentProcessor.
                            if ((order.getType() == PosConstants.OrderType.DELIVERY.getCode()
                                    || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()
                                    || order.getType() == PosConstants.OrderType.IFOOD.getCode())
                                    && (!order.isDriverAssigned() || !order.isDispatchConfirmed())) {
                                pendingSaleType = saleType;
                                driverAction = 2;
                                showDriverDialog();
                                return;
                            }
                        } else if (order.getStatus() == PosConstants.ActivationState.FINISHED.getCode()) {
                            ViewUtils.showToast(n(), getString(R.string.ErrorFinishAlreadyFinished), 1);
                            Dialog shownDialog = paymentDialog;
                            if (shownDialog != null && shownDialog.isShowing()) {
                                paymentDialog.dismiss();
                            }
                            throw new Exception(getString(R.string.ErrorFinishAlreadyFinished));
                        }
                    }
                    // Out and in requests are saved and the list is refreshed, and then the method
                    // returns; finishSale on the processor is never reached for them.
                    if (saleType == PosConstants.ServerMode.OUT_REQUEST.getCode()) {
                        progressOverlay.show();
                        PaymentProcessor.getInstance(n()).saveOutRequest();
                        if (saleDialog != null) {
                            saleDialog.dismiss();
                        }
                        ViewUtils.showToast(n(), getString(R.string.stSaleSuccess), 1);
                        PosSession.getInstance(n()).refreshItems();
                        enabledOrders = PosSession.getInstance(n()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                        filterProducts("");
                        progressOverlay.hide();
                        return;
                    }
                    if (saleType == PosConstants.ServerMode.IN_REQUEST.getCode()) {
                        progressOverlay.show();
                        PaymentProcessor.getInstance(n()).saveInRequest();
                        if (saleDialog != null) {
                            saleDialog.dismiss();
                        }
                        ViewUtils.showToast(n(), getString(R.string.stOrderSuccess), 1);
                        PosSession.getInstance(n()).refreshItems();
                        enabledOrders = PosSession.getInstance(n()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                        filterProducts("");
                        progressOverlay.hide();
                        return;
                    }
                    // For a regular sale the dialog closes before processing. When the processor
                    // returns false, no toast or refresh follows.
                    if (saleDialog != null) {
                        saleDialog.dismiss();
                    }
                    progressOverlay.show();
                    if (PaymentProcessor.getInstance(n()).finishSale(true, saleType)) {
                        ViewUtils.showToast(n(), getString(R.string.stSaleSuccess), 1);
                        PosSession.getInstance(n()).refreshItems();
                        enabledOrders = PosSession.getInstance(n()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                        filterProducts("");
                    }
                    progressOverlay.hide();
                    return;
                }
                // This is the paid-order path: the flag is cleared first so the next call runs as
                // a normal sale.
                payingOrder = false;
                // While a driver is still awaited, the driver dialog (action 0) opens instead of
                // closing the order.
                if (this.awaitingDriver) {
                    this.awaitingDriver = false;
                    driverAction = 0;
                    showDriverDialog();
                    return;
                }
                OrderOperations.getInstance(n()).closeOrder(OrderOperations.getInstance(n()).getCurrentOrderId());
                filterProducts("");
                return;
            }
            return;
        }
        // Reached only with an empty sale: pending payments are cleared and the payment dialog is
        // closed before throwing.
        ViewUtils.showToast(n(), getString(R.string.stNoProductsError), 1);
        PaymentProcessor.getInstance(n()).clearPayments();
        Dialog shownDialog = paymentDialog;
        if (shownDialog != null && shownDialog.isShowing()) {
            paymentDialog.dismiss();
        }
        throw new Exception(getString(R.string.stNoProductsError));
    }

    private void dispatchDeliveryOrder(String input) throws Exception {
        if (!PosSession.getInstance(n()).isPartnerEnabled()) {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner), 0);
            throw new Exception(P().getString(R.string.error_partner));
        }
        Order3 order = OrderOperations.getInstance(n()).getCurrentOrder();
        // An id of 0 or below counts as no order selected.
        if (order == null || order.getId() <= 0) {
            ViewUtils.showToast(n(), P().getString(R.string.NotSelectedOrderError), 0);
            throw new Exception(P().getString(R.string.NotSelectedOrderError));
        }
        if (order.getType() != PosConstants.OrderType.DELIVERY.getCode()
                && order.getType() != PosConstants.OrderType.DELIVERY_LOG.getCode()
                && order.getType() != PosConstants.OrderType.IFOOD.getCode()) {
            ViewUtils.showToast(n(), P().getString(R.string.ErrorOrderNotDelivery), 0);
            throw new Exception(P().getString(R.string.ErrorOrderNotDelivery));
        }
        if (order.getStatus() == PosConstants.ActivationState.FINISHED.getCode()) {
            ViewUtils.showToast(n(), P().getString(R.string.ErrorFinishedOrder), 0);
            throw new Exception(P().getString(R.string.ErrorFinishedOrder));
        }
        // The driver dialog opens only when both the driver and the dispatch confirmation are
        // missing; if either is present the order is dispatched directly. Here driverAction is 1,
        // while finishSale uses 2 and the paid-order path uses 0.
        if (!order.isDriverAssigned() && !order.isDispatchConfirmed()) {
            driverAction = 1;
            showDriverDialog();
        } else {
            OrderOperations.getInstance(n()).dispatchOrder(order.getId());
        }
    }

    private void addProduct(int position) {
        // Items are only added with the cash open, the order not closed and no client required;
        // each failure shows its own toast.
        if (PosSession.getInstance(n()).isCashOpen()) {
            if (!OrderOperations.getInstance(n()).isOrderClosed()) {
                if (!OrderOperations.getInstance(n()).requiresClient()) {
                    int productId = visibleProductIds.get(position).intValue();
                    boolean hasOptions = false;
                    PaymentDetails item = null;
                    boolean weighted = false;
                    boolean priceEditable = false;
                    SaleTicket ticket = null;
                    boolean weighedUnit = false;
                    for (int index = 0; index < productList.size(); index++) {
                        TransactionResponse product = productList.get(index);
                        if (product.getId() != productId) {
                            continue;
                        }
                        int id = product.getId();
                        String code = product.getCode();
                        String description = product.getDescription();
                        String unit = product.getUnit();
                        // Input mode 1 means weighted and 2 means the price is editable; only
                        // weighted products check for a weighed unit.
                        weighted = product.getInputMode() == 1;
                        weighedUnit = weighted ? PaymentProcessor.getInstance(n()).isWeighedUnit(product.getUnit()) : false;
                        priceEditable = product.getInputMode() == 2;
                        hasOptions = product.getType() == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()
                                || product.getType() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()
                                || product.getType() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode()
                                || product.getType() == PosConstants.BarcodeType.BARCODE_GRILL.getCode();
                        double price = product.getPrice();
                        double quantity = product.getQuantity();
                        int groupId = product.getGroupId();
                        int type = product.getType();
                        // Only barcode and search types with non-empty XML get a ticket, and an
                        // XML parse error drops it after a toast.
                        if ((type == PosConstants.BarcodeType.BARCODE_EAN.getCode()
                                || product.getType() == PosConstants.BarcodeType.BARCODE_EAN_MARGIN.getCode()
                                || product.getType() == PosConstants.BarcodeType.PRODUCT_SEARCH.getCode()
                                || product.getType() == PosConstants.BarcodeType.PRODUCT_SEARCH_MARGIN.getCode())
                                && product.getXml() != null && !product.getXml().isEmpty()) {
                            ticket = product.parseXml(PosSession.getInstance(n()).getProductConfig());
                            if (product.hasXmlError()) {
                                ViewUtils.showToast(n(), getString(R.string.stErrorWhileGettingProductXML), 0);
                                ticket = null;
                            }
                        } else {
                            ticket = null;
                        }
                        item = new PaymentDetails();
                        item.setProductId(id);
                        item.setPosition(position);
                        item.setCode(code);
                        item.setDescription(description);
                        item.setWeighted(weighted);
                        item.setPriceEditable(priceEditable);
                        item.setHasOptions(hasOptions);
                        item.setQuantity(quantity);
                        item.setPrice(price);
                        item.setGroupId(groupId);
                        item.setUnit(unit);
                        item.setUserId(PosSession.getInstance(n()).getUserId());
                        // An item with a parsed ticket and no weighing, price or option step is
                        // not added here. It is left for showOptionsDialog.
                        if (ticket == null || priceEditable || weighted || hasOptions) {
                            PosSession.getInstance(n()).addItem(item);
                        }
                        break;
                    }
                    // The ticket path returns before commitItem, so the options dialog owns that
                    // item from here on.
                    if (ticket != null) {
                        showOptionsDialog(ticket, item);
                        return;
                    }
                    // Plain products are committed and totals refreshed at once; the other kinds
                    // wait for their dialog.
                    if (!weighted && !priceEditable && !hasOptions) {
                        PaymentProcessor.getInstance(n()).commitItem();
                        updateItemTotal();
                        refreshSummary();
                    }
                    // Option products return here, before any quantity or price dialog.
                    if (hasOptions) {
                        showProductOptions();
                        return;
                    }
                    if (!weighted && !priceEditable) {
                        return;
                    }
                    // inputMode holds a single value, so weighted and priceEditable never both
                    // hold. At most one of the two dialogs below opens.
                    if (weighted) {
                        showEditQuantityDialog(weighedUnit, true);
                        if (weighedUnit) {
                            bindSaleInfo();
                        }
                    }
                    if (priceEditable) {
                        showEditPriceDialog(true);
                    }
                    return;
                }
                ViewUtils.showToast(n(), getString(R.string.error_order_client_required), 1);
            } else {
                ViewUtils.showToast(n(), getString(R.string.error_order_closed), 1);
            }
        } else if (PosSession.getInstance(n()).mustCloseCash()) {
            ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), 1);
        } else {
            ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), 1);
        }
    }

    private void openOrder(int orderId, String input) throws Exception {
        if (!PosSession.getInstance(n()).isPartnerEnabled()) {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner), 0);
            throw new Exception(P().getString(R.string.error_partner));
        }
        // An orderId of 0 means "pick an open order". None throws, exactly one is used directly,
        // and several open the picker and end this call.
        if (orderId == 0) {
            ArrayList<PosOrder> orders = OrderOperations.getInstance(n()).getOpenOrders();
            if (orders.size() == 0) {
                ViewUtils.showToast(n(), P().getString(R.string.CreatePushPopOrderNoOrdersAvailableError), 0);
                throw new Exception(P()
                        .getString(R.string.CreatePushPopOrderNoOrdersAvailableError));
            }
            if (orders.size() != 1) {
                showPopOrderDialog(orders, input);
                return;
            }
            orderId = orders.get(0).getId();
        }
        int number;
        try {
            // Input that is not an integer is passed on as -1.
            number = Integer.parseInt(input);
        } catch (Exception e) {
            e.printStackTrace();
            number = -1;
        }
        int createdOrderId = OrderOperations.getInstance(n()).createPushPopOrder(orderId, number);
        removeItem(createdOrderId);
        OrderOperations.getInstance(n()).selectOrder(createdOrderId);
        g_2 selectionDialog = orderSelectionDialog;
        if (selectionDialog != null) {
            selectionDialog.dismiss();
        }
    }

    private void subtractFromInput(String amount) {
        String fallback = "0";
        try {
            double parsedAmount = Double.parseDouble((amount == null || amount.isEmpty() ? "0" : amount).replace(",", "."));
            EditText field = findFocusedInput();
            ViewUtils.setupInput(n(), field, 1);
            if (field != null) {
                String current = field.getText().toString().replace(",", ".");
                // An empty field counts as 0, and the result is clamped at 0. For example, "5,00"
                // minus "7" gives 0, shown with the session's decimal places.
                double difference = Double.parseDouble(!current.isEmpty() ? current : fallback) - parsedAmount;
                double result = difference < 0.0 ? 0.0 : difference;
                field.setText(String.format("%." + PosSession.getInstance(n()).getDecimalPlaces() + "f", Double.valueOf(result)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addToInput(String amount) {
        try {
            String fallback = "0";
            double parsedAmount = Double.parseDouble((amount == null || amount.isEmpty() ? "0" : amount).replace(",", "."));
            EditText field = findFocusedInput();
            ViewUtils.setupInput(n(), field, 1);
            if (field != null) {
                // a selected value is replaced instead of added to
                if (field.hasSelection()) {
                    field.setText(String.format("%." + PosSession.getInstance(n()).getDecimalPlaces() + "f", Double.valueOf(parsedAmount)));
                } else {
                    String current = field.getText().toString().replace(",", ".");
                    // Worked example: "10,5" plus "2" with 2 decimal places gives "12.50" in the
                    // default locale's format.
                    double sum = Double.parseDouble(!current.isEmpty() ? current : fallback) + parsedAmount;
                    field.setText(String.format("%." + PosSession.getInstance(n()).getDecimalPlaces() + "f", Double.valueOf(sum)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addOrderPayment(g_2 dialog) throws Exception {
        String value = this.orderPaymentValue.getText().toString();
        String methodName = String.valueOf(orderPaymentMethod.getSelectedItem());
        // An empty value stops here with the field marked, before any method lookup.
        boolean empty = value.isEmpty();
        int methodId = 0;
        View focusView;
        boolean cancel;
        if (empty) {
            this.orderPaymentValue.setError(getString(R.string.error_field_required));
            focusView = this.orderPaymentValue;
            cancel = true;
        } else {
            focusView = null;
            cancel = false;
        }
        if (cancel) {
            focusView.requestFocus();
            throw new Exception();
        }
        // With no matching method name, the payment is recorded with method id 0.
        for (PaymentMethod method : this.paymentMethods) {
            if (method.getName().equals(methodName)) {
                methodId = method.getId();
                break;
            }
        }
        double amount = Double.parseDouble(value.replace(",", "."));
        OrderOperations.getInstance(n()).addPayment(OrderOperations.getInstance(n()).getCurrentOrderId(), amount, methodId);
        // The dialog stays open if addPayment throws, so the entry can be retried.
        dialog.dismiss();
    }

    private void subtractFromFocusedField(String amount) {
        String fallback = "0";
        try {
            double parsedAmount = Double.parseDouble((amount == null || amount.isEmpty() ? "0" : amount).replace(",", "."));
            EditText field = findFocusedEditText();
            ViewUtils.setupInput(n(), field, 0);
            if (field != null) {
                String current = field.getText().toString().replace(",", ".");
                // This works like subtractFromInput but on the field from findFocusedEditText:
                // empty text counts as 0 and the result never goes below 0.
                double difference = Double.parseDouble(!current.isEmpty() ? current : fallback) - parsedAmount;
                double result = difference < 0.0 ? 0.0 : difference;
                field.setText(String.format("%." + PosSession.getInstance(n()).getDecimalPlaces() + "f", Double.valueOf(result)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
