package app.pos.ui;

import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import app.grid.ProductGridAdapter;
import app.grid.ProductItem;
import br.com.torvelio.pdvdroid.R;
import java.util.ArrayList;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosOrder;
import app.sync.PosSession;
import app.sync.OrderOperations;
import app.sync.Product;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.SaleItem2;
import app.sync.ViewUtils;

/**
 * Fragment that builds and shows the point-of-sale dialogs. Each dialog is kept in its own field
 * so dismissAllDialogs can close whichever ones are open.
 */
public class PosDialogFragment extends Fragment {
    AppCompatDialog discountDialog;
    private AppCompatDialog discountDialog2;
    private AppCompatDialog cancelDialog;
    private AppCompatDialog errorDialog;
    private AppCompatDialog confirmDialog;
    private AppCompatDialog confirmDialog2;
    private AppCompatDialog paymentDialog;
    private AppCompatDialog priceDialog;
    private AppCompatDialog paymentDialog2;
    private AppCompatDialog passwordDialog;
    private AppCompatDialog itemDialog;
    private AppCompatDialog customerDialog;
    private AppCompatDialog customerDialog2;
    private AppCompatDialog cashierDialog;
    private AppCompatDialog addressDialog;
    private AppCompatDialog cancelNfceDialog;
    private AppCompatDialog clientDialog;
    private AppCompatDialog cancelOrderDialog;
    private AppCompatDialog deliveryDialog;
    private AppCompatDialog actionDialog;
    private AppCompatDialog infoDialog;
    private AppCompatDialog closeDialog;
    private AppCompatDialog closePosDialog;
    private AppCompatDialog activeDialog;
    private AppCompatDialog okDialog;
    private AppCompatDialog ordersDialog;
    private AppCompatDialog notesDialog;

    static ReceiptData settings;
    private ArrayList<PaymentMethod> paymentMethods;
    private ArrayList<Product> cashEntries;

    private EditText discountEdit;
    private EditText amountField3;
    private EditText emailField;
    private EditText priceField;
    private EditText passwordField;
    private EditText valueField;
    private TextView changeTitleView;
    private TextView changeValueView;
    TextView infoMessage;
    private Spinner paymentModeSpinner;
    private Spinner itemTypeSpinner;
    private Spinner cashSpinner;
    private ProductOptionDialog xmlOptionsDialog;
    private GridView ordersGrid;

    private LinearLayout changeBox;
    private LinearLayout rootLayout;

    private ProductGridAdapter orderAdapter;

    private ProgressOverlay errorHandler;

    private int selectedOrder;

    private volatile boolean dialogsLocked;
    private boolean busy;

    private int fontSize;


    /**
     * Builds the open-cash dialog. The first stored entry fills the main mode and value fields,
     * and each further entry gets its own extra payment row.
     */
    public void showOpenPosDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(n(), R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, n(), settings, "OpenPosDialog", "");
        View view = E().inflate(R.layout.dialog_open_cash, null);
        builder.r(view);
        fontSize = 0;

        // Closes the currently active dialog before the new one is created, so the two are never
        // shown together.
        if(activeDialog != null) activeDialog.dismiss();

        paymentDialog2 = builder.a();
        applyFullscreen(paymentDialog2);
        sizeDialogWindow(paymentDialog2, "OpenPosDialog");
        paymentDialog2.show();
        buildButtonGrid(paymentDialog2, "OpenPosDialog");

        // A rounding value of 0 means unset, so text falls back to 14 sp.
        int fontLevel = settings.getRounding().getRounding();

        if(fontLevel == 0){
            fontLevel = 14;
        }

        valueField = paymentDialog2.findViewById(R.id.etValue);

        ViewUtils.applyDecimalFormat(n(), valueField, 0);

        setupKeyboard(valueField, true, "OpenPosDialog");
        paymentModeSpinner = paymentDialog2.findViewById(R.id.spinnerPaymentMode);

        valueField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontLevel);

        ViewUtils.applySpinnerBorder(u(), paymentModeSpinner, settings);
        // The false flag here differs from the payment dialog, which passes useSphinCom; the two
        // dialogs can list different modes.
        paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(n(), fontLevel, ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList<>())));

        cashSpinner = paymentDialog2.findViewById(R.id.spinnerCash);
        LinearLayout llCash = paymentDialog2.findViewById(R.id.llCash);

        // With no cash entries, the cash picker stays hidden.
        if(cashEntries == null || cashEntries.size() <= 0) {
            llCash.setVisibility(View.GONE);

        } else {

            // The cash picker is shown only when there is more than one entry to choose from and
            // the session is not isReady2.
            if(cashEntries.size() > 1 && !PosSession.getInstance(n()).isReady2()){

                llCash.setVisibility(View.VISIBLE);

                ArrayList<String> cashNames = new ArrayList<>();
                // Stays -1 when the session state matches no code. A state of 0 is never matched.
                int selectedPos = -1;

                int cash = PosSession.getInstance(n()).getState();
                int index = 0;

                for(Product product : cashEntries){
                    cashNames.add(product.getName());
                    if(cash != 0 && cash == product.getCode()) selectedPos = index;

                    index++;
                }

                ViewUtils.applySpinnerBorder(u(), cashSpinner, settings);
                cashSpinner.setAdapter(ViewUtils.createSpinnerAdapter(n(), fontLevel, cashNames));
                cashSpinner.setSelection(selectedPos);
                // Picking a cash entry reloads its allocations and refills the fields. A Spinner
                // also reports its initial selection, so this can run right after setup.
                cashSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            String name = cashSpinner.getSelectedItem().toString();
                            // The name is matched back to a code. With duplicate names the first
                            // match wins, and with no match the code stays 0.
                            int selected = 0;

                            for(Product product : cashEntries) {
                                if (product.getName().equals(name)) {
                                    selected = product.getCode();
                                    break;
                                }
                            }

                            fontSize = 0;

                            // Rows from the previously picked cash entry are removed first, so
                            // they do not pile up.
                            LinearLayout llAllocations = paymentDialog2.findViewById(R.id.llExtraPayment);

                            if(llAllocations != null) {
                                llAllocations.removeAllViews();
                            }

                            // The allocations must be loaded before getStoreUnits is read, or the
                            // list belongs to the previous cash entry.
                            PosSession.getInstance(n()).loadAllocations(selected);
                            final ArrayList<SaleItem2> arrayList = PosSession.getInstance(n()).getStoreUnits();

                            if(arrayList.size() > 0) {

                                SaleItem2 saleItem = arrayList.get(0);

                                if(saleItem != null) {
                                    int paymentModeId = saleItem.getPaymentModeId();

                                    double value = saleItem.getValue();

                                    // Falls back to the first mode when the stored mode id is not
                                    // in paymentMethods.
                                    int pos = 0;

                                    if(paymentMethods != null) {
                                        for (int i = 0; i < paymentMethods.size(); i++) {
                                            if (paymentMethods.get(i).getId() == paymentModeId) {
                                                pos = i;
                                                break;
                                            }
                                        }
                                    }

                                    // A position in paymentMethods is reused as the spinner
                                    // position. This guard keeps it within the adapter's count.
                                    if(pos < paymentModeSpinner.getAdapter().getCount()) {
                                        paymentModeSpinner.setSelection(pos);

                                    } else {
                                        paymentModeSpinner.setSelection(0);
                                    }

                                    // Uses getSettingsLimit decimal places in the default locale.
                                    // For example, a limit of 2 and a value of 12.5 give "12.50",
                                    // or "12,50" where the locale uses a comma.
                                    valueField.setText(String.format("%." + PosSession.getInstance(n()).getSettingsLimit() + "f", value));
                                }

                                if(arrayList.size() > 1) {

                                    for(int i = 1; i < arrayList.size(); i++) {
                                        addExtraPaymentRow(paymentDialog2, arrayList.get(i).getPaymentModeId(), arrayList.get(i).getValue(), "OpenPosDialog");
                                    }
                                }

                            } else {
                                paymentModeSpinner.setSelection(0);
                                valueField.setText("0");
                            }

                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });


            } else {
                llCash.setVisibility(View.GONE);
            }
        }

        // The first stored entry fills the main fields, every further one gets an extra row
        final ArrayList<SaleItem2> arrayList = PosSession.getInstance(n()).getStoreUnits();

        // An empty list resets the dialog to the first mode and a value of "0".
        if(arrayList.size() > 0) {

            SaleItem2 saleItem = arrayList.get(0);

            if(saleItem != null) {
                int paymentModeId = saleItem.getPaymentModeId();

                double value = saleItem.getValue();

                int pos = 0;

                if(paymentMethods != null) {
                    for (int i = 0; i < paymentMethods.size(); i++) {
                        if (paymentMethods.get(i).getId() == paymentModeId) {
                            pos = i;
                            break;
                        }
                    }
                }

                if(pos < paymentModeSpinner.getAdapter().getCount()) {
                    paymentModeSpinner.setSelection(pos);

                } else {
                    paymentModeSpinner.setSelection(0);
                }

                valueField.setText(String.format("%." + PosSession.getInstance(n()).getSettingsLimit() + "f", value));
            }

            if(arrayList.size() > 1) {

                for(int i = 1; i < arrayList.size(); i++) {
                    addExtraPaymentRow(paymentDialog2, arrayList.get(i).getPaymentModeId(), arrayList.get(i).getValue(), "OpenPosDialog");
                }
            }

        } else {
            paymentModeSpinner.setSelection(0);
            valueField.setText("0");
        }

        valueField.requestFocus();

        // Dialog commands run after the fields are filled, so they see the loaded values.
        runDialogCommands("OpenPosDialog", "");

        ViewUtils.disableOutsideCancel(paymentDialog2, settings, "OpenPosDialog");
        onDialogShown(paymentDialog2, "OpenPosDialog");
    }


    /**
     * Shows the orders grid. A tap loads the order and a long press shows its receipt.
     */
    public void showOrdersDialog(String dialogId) {
        removeSearchFocusIfAny();
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(n(), R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, n(), settings, "OrdersDialog", V(R.string.stOrders));
        View view = E().inflate(R.layout.dialog_orders, null);
        builder.r(view);
        ordersDialog = builder.a();
        applyFullscreen(ordersDialog);
        sizeDialogWindow(ordersDialog, "OrdersDialog");
        ordersDialog.show();
        buildButtonGrid(ordersDialog, "OrdersDialog");

        // Reset so no order from an earlier opening stays selected.
        selectedOrder = 0;
        ordersGrid = ordersDialog.findViewById(R.id.gvOrders);

        int columnWidth = settings.getRounding().getColumnWidth();

        ordersGrid.setColumnWidth(columnWidth);

        ordersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                orderAdapter.setSelectedPosition(position);
                orderAdapter.notifyDataSetChanged(); // Update the grid to reflect the selection

                view.setSelected(true);

                ProductItem item = (ProductItem) parent.getItemAtPosition(position);

                if (item != null) {
                    // removeItem runs before selectedOrder is updated, so during that call
                    // selectedOrder still holds the previous pick.
                    removeItem(item.getIndex());
                    selectedOrder = item.getIndex();
                }
            }
        });

        ordersGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ProductItem item = (ProductItem) parent.getItemAtPosition(position);
                if (item != null) {
                    OrderOperations orderOperations = OrderOperations.getInstance(n());
                    orderOperations.showOrderReceipt(item.getIndex());
                }

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });


        // Fills the grid by dialogId. The pop-order dialog instead fills it from a given list.
        filterProducts(dialogId);
        ViewUtils.disableOutsideCancel(ordersDialog, settings, "OrdersDialog");

        runDialogCommands("OrdersDialog", "");
        onDialogShown(ordersDialog, "OrdersDialog");
    }






    /**
     * Closes every dialog, then opens a fresh password dialog in their place.
     */
    public void dismissAllDialogs() {
        if(infoDialog != null) infoDialog.dismiss();
        if(ordersDialog != null) ordersDialog.dismiss();
        if(closeDialog != null) closeDialog.dismiss();
        if(activeDialog != null) activeDialog.dismiss();
        if(clientDialog != null) clientDialog.dismiss();
        if(cancelOrderDialog != null) cancelOrderDialog.dismiss();
        if(actionDialog != null) actionDialog.dismiss();
        if(deliveryDialog != null) deliveryDialog.dismiss();
        if(itemDialog != null) itemDialog.dismiss();
        if(customerDialog != null) customerDialog.dismiss();
        if(paymentDialog2 != null) paymentDialog2.dismiss();
        if(closePosDialog != null) closePosDialog.dismiss();
        if(okDialog != null) okDialog.dismiss();
        if(discountDialog2 != null) discountDialog2.dismiss();
        if(customerDialog2 != null) customerDialog2.dismiss();
        if(addressDialog != null) addressDialog.dismiss();
        if(cancelNfceDialog != null) cancelNfceDialog.dismiss();
        // The options dialog is closed by cancelling its selection, not by dismiss.
        if(xmlOptionsDialog != null) xmlOptionsDialog.cancelSelection();
        if(priceDialog != null) priceDialog.dismiss();
        if(cashierDialog != null) cashierDialog.dismiss();
        if(confirmDialog2 != null) confirmDialog2.dismiss();
        if(confirmDialog != null) confirmDialog.dismiss();
        if(paymentDialog != null) paymentDialog.dismiss();

        // The lock flag is cleared between the two groups of dismissals. It is already false when
        // the last group is closed, so keep its position if the list is reordered.
        dialogsLocked = false;

        if(discountDialog != null) discountDialog.dismiss();
        if(cancelDialog != null) cancelDialog.dismiss();
        if(errorDialog != null) errorDialog.dismiss();
        if(notesDialog != null) notesDialog.dismiss();
        if(passwordDialog != null) passwordDialog.dismiss();

        // The password dialog closed above is replaced by a new instance, and passwordField then
        // points to the new one.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(n(), R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, n(), settings, "PasswordDialog", "");

        View view = E().inflate(R.layout.dialog_password, null);
        builder.r(view);
        passwordDialog = builder.a();
        applyFullscreen(passwordDialog);
        sizeDialogWindow(passwordDialog, "PasswordDialog");
        passwordDialog.show();
        buildButtonGrid(passwordDialog, "PasswordDialog");


        // Font size: the dialog's own setting, else the general one, else 14
        int fontLevel = ViewUtils.getMaxLength(settings, "PasswordDialog");

        if (fontLevel == 0) {
            fontLevel = settings.getRounding().getRounding();
        }

        if(fontLevel == 0){
            fontLevel = 14;
        }

        TextView infoView = passwordDialog.findViewById(R.id.tvPassword);

        infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontLevel);
        ArrayList<String> options = ViewUtils.getOptionList(settings, "PasswordDialog");

        String infoMessage = "";

        // The first configured option is shown as the message. With no options, the message is
        // empty.
        if (options.size() > 0) {
            infoMessage = options.get(0);
        }

        // Double quotes are stripped before the text is parsed as HTML.
        infoView.setText(Html.fromHtml(infoMessage.replace("\"","")));

        passwordField = passwordDialog.findViewById(R.id.etPassword);
        // The password variation masks what is typed.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setupKeyboard(passwordField, true, "PasswordDialog");

        passwordField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontLevel);
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        passwordField.requestFocus();

        ViewUtils.disableOutsideCancel(passwordDialog, settings, "PasswordDialog");

        runDialogCommands("PasswordDialog" ,"");
        onDialogShown(passwordDialog, "PasswordDialog");
    }


    /**
     * Builds the payment dialog. The paid field starts at the item total, and the change is
     * recalculated on each edit.
     */
    public void showPaymentDialog() {
        AlertDialog.Builder builderSubTotal;
        builderSubTotal = new AlertDialog.Builder(n(), R.style.AppTheme_DialogNoMargin);
        builderSubTotal = ViewUtils.applyTitle(builderSubTotal, n(), settings, "PaymentDialog", "");
        View view = E().inflate(R.layout.dialog_payment, null);
        builderSubTotal.r(view);
        fontSize = 0;

        infoDialog = builderSubTotal.a();
        applyFullscreen(infoDialog);
        sizeDialogWindow(infoDialog, "PaymentDialog");
        infoDialog.show();
        buildButtonGrid(infoDialog, "PaymentDialog");

        int fontLevel = settings.getRounding().getRounding();

        if(fontLevel == 0){
            fontLevel = 14;
        }

        // Total paid
        amountField3 = infoDialog.findViewById(R.id.etPaidValue);

        ViewUtils.applyDecimalFormat(n(), amountField3, 0);

        setupKeyboard(amountField3, true, "PaymentDialog");
        // Prefilled with the sum of the item totals, formatted to getSettingsLimit decimal places.
        amountField3.setText(String.format("%." + PosSession.getInstance(n()).getSettingsLimit() + "f", sumItemTotals()));

        changeTitleView = infoDialog.findViewById(R.id.tvChangeTitle);
        changeValueView = infoDialog.findViewById(R.id.tvChange);
        paymentModeSpinner = infoDialog.findViewById(R.id.spinnerPaymentMode);
        changeBox = infoDialog.findViewById(R.id.llChange);

        ViewUtils.applyLayoutColors(n(), changeBox, settings);

        amountField3.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontLevel);
        changeValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontLevel);
        changeTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontLevel);

        String reference = settings.getReference();
        // A null or blank reference means the filtered list is built with useSphinCom set.
        boolean useSphinCom = (reference == null || reference.trim().isEmpty());

        ViewUtils.applySpinnerBorder(u(), paymentModeSpinner, settings);
        paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(n(), fontLevel, ViewUtils.buildFilteredNames(useSphinCom, paymentMethods, new ArrayList<>())));

        // Check the default payment mode
        int defaultPayment = PaymentProcessor.getInstance(n()).getSequence();

        // With no reference and no default sequence, the last mode in the list is preselected.
        if (useSphinCom && defaultPayment == 0) {
            // Select the last item
            paymentModeSpinner.setSelection(paymentModeSpinner.getAdapter().getCount() - 1);

        } else {

            // If paymentMethods is null, the spinner keeps its default selection.
            if(paymentMethods != null){
                int pos = 0;
                for(int i = 0; i < paymentMethods.size(); i++) {
                    // With no default sequence the mode is matched by name against the reference.
                    // Otherwise it is matched by id.
                    if(defaultPayment == 0){

                        if(paymentMethods.get(i).getName().equals(reference)){
                            pos = i;
                            break;
                        }

                    } else {

                        if (paymentMethods.get(i).getId() == defaultPayment) {
                            pos = i;
                            break;
                        }
                    }
                }

                // Keeps the paymentMethods position within the adapter, which may be a filtered,
                // shorter list.
                if(pos < paymentModeSpinner.getAdapter().getCount()) {
                    paymentModeSpinner.setSelection(pos);

                } else {
                    paymentModeSpinner.setSelection(0);
                }
            }
        }

        amountField3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        amountField3.requestFocus();

        amountField3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The Thread is only used as a Runnable and is never started. afterTextChanged
                // already runs on the UI thread, so runOnUiThread runs updateTotals at once.
                n().runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Errors from partial input while typing are printed, not thrown, so
                        // editing goes on.
                        try {
                            updateTotals();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }));
            }
        });

        // Computes the change once before any edit, so it is shown on opening.
        updateTotals();
        runDialogCommands("PaymentDialog", "");

        ViewUtils.disableOutsideCancel(infoDialog, settings, "PaymentDialog");
        onDialogShown(infoDialog, "PaymentDialog");

        // The processor is told only after the dialog is fully set up and shown.
        PaymentProcessor.getInstance(n()).onPaymentDialogShown();
    }


    /**
     * Shows the given orders in the orders layout, held in closeDialog. A tap selects an order
     * together with the description.
     */
    public void showPopOrderDialog(final ArrayList<PosOrder> arrayList, final String description) {
        removeSearchFocusIfAny();
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(n(), R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, n(), settings, "PopOrderDialog", "");
        View view = E().inflate(R.layout.dialog_orders, null);
        builder.r(view);
        closeDialog = builder.a();
        applyFullscreen(closeDialog);
        sizeDialogWindow(closeDialog, "PopOrderDialog");
        closeDialog.show();
        buildButtonGrid(closeDialog, "PopOrderDialog");

        // ordersGrid is shared with showOrdersDialog, so opening either dialog repoints this
        // field.
        ordersGrid = closeDialog.findViewById(R.id.gvOrders);

        int columnWidth = settings.getRounding().getColumnWidth();

        ordersGrid.setColumnWidth(columnWidth);

        ordersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                orderAdapter.setSelectedPosition(position);
                orderAdapter.notifyDataSetChanged(); // Update the grid to reflect the selection

                view.setSelected(true);

                ProductItem item = (ProductItem) parent.getItemAtPosition(position);

                if (item != null) {
                    try {
                        // Selection errors are printed and swallowed, and the dialog stays open.
                        selectOrder(item.getIndex(), description);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // Fills the grid from the list passed in, not by filtering.
        showProducts(arrayList);

        ViewUtils.disableOutsideCancel(closeDialog, settings, "PopOrderDialog");

        runDialogCommands("PopOrderDialog", "");
        onDialogShown(closeDialog, "PopOrderDialog");
    }

}
