package app.pos.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;

import br.com.torvelio.pdvdroid.R;

import app.grid.PaymentSpinnerAdapter;
import app.grid.ProductGridAdapter;
import app.grid.ProductItem;
import app.sync.CancelReason;
import app.sync.ReceiptData;
import app.sync.PosConstants.ActivationState;
import app.sync.PosConstants.KeyboardMode;
import app.sync.PosOrder;
import app.sync.PosSession;
import app.sync.Invoice;
import app.sync.Organization;
import app.sync.OrderOperations;
import app.sync.PaymentProcessor;
import app.sync.ProductOption2;
import app.sync.ProgressOverlay;
import app.sync.ViewUtils;

import com.github.gilbertotorrezan.viacep.se.ViaCEPClient;
import com.github.gilbertotorrezan.viacep.shared.ViaCEPEndereco;
import java.util.ArrayList;

/**
 * <h1>SaleFragment</h1>
 * Tela de vendas do terminal PDV. Exibe a grade de pedidos, abre os dialogs de
 * cliente e de cancelamento de venda e configura o teclado dos campos de texto.
 */
public class SaleFragment extends Fragment {

    /**
     * Shared by every instance of the fragment and read without null checks, so it must be set
     * before any dialog or keyboard method runs.
     */
    static ReceiptData settings;
    private Spinner cancelSaleSpinner;
    private EditText companyNameField;
    private EditText zipCodeField;
    private EditText addressField;
    private EditText phoneField;
    private EditText cnpjField;
    private EditText districtField;
    private EditText codeField;
    private EditText cityField;
    private EditText complementField;
    private EditText clientNameInput;
    private EditText addressField2;
    private EditText emailField;
    private EditText mobileField;
    private EditText companyNameField2;

    private ArrayList<CancelReason> cancelableProducts;
    private ArrayList<PosOrder> enabledOrders;
    private ProgressOverlay errorHandler;
    private ProductGridAdapter orderAdapter;
    private int fontSize;
    private AppCompatDialog clientDialog;
    private AppCompatDialog cashDialog;
    private AppCompatDialog pushOrderDialog;
    private AppCompatDialog cancelSaleDialog;
    private boolean closeAfterReturn;
    private Spinner categorySpinner;
    private String ibgeCode;
    private GridView categoryGrid;

    /**
     * Reads the keyboard mode from the payment method setting, a list such as
     * "Foo,1;SetKeyboardMode,2", which gives mode 2. Without the key, or with an empty value,
     * KEYBOARD_ON stays. A non-numeric value makes parseInt throw.
     */
    private void setupKeyboardMode(final AutoCompleteTextView editText) {
        int keyboardMode = KeyboardMode.KEYBOARD_ON.getCode();
        // Settings are stored as "key,value;key,value;..."
        String savedData = settings.getPaymentMethod();
        if (savedData != null && !savedData.isEmpty()) {
            String[] formPaymentList = savedData.split(";");
            for (String formPayment : formPaymentList) {
                String[] d = formPayment.split(",");
                String key = d[0];
                String value = d.length > 1 ? d[1] : "";
                if (key.equals("SetKeyboardMode")) {
                    if (!value.isEmpty()) {
                        keyboardMode = Integer.parseInt(value);
                    }
                    // Only the first SetKeyboardMode entry counts, even when its value is empty.
                    break;
                }
            }
        }
        // Off hides the keyboard on every focus change, and alphanumeric mode on a non-numeric
        // field does the same. Every other mode shows the keyboard on focus and hides it on blur.
        if (keyboardMode != KeyboardMode.KEYBOARD_OFF.getCode()) {
            // Only an input type exactly equal to TYPE_CLASS_NUMBER keeps the soft keyboard here.
            // A number field with any extra flag is handled as text.
            if (keyboardMode == KeyboardMode.KEYBOARD_ON_ALPHANUMERIC.getCode() && editText.getInputType() != InputType.TYPE_CLASS_NUMBER) {
                editText.setShowSoftInputOnFocus(false);
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        // Posted so the hide runs after the current focus change has been handled.
                        // It runs both when focus is gained and when it is lost.
                        editText.post(new Runnable() {
                            @Override
                            public void run() {
                                // Any exception from getting the input manager or from hiding the
                                // keyboard is printed and swallowed, and the keyboard stays as it
                                // was.
                                try {
                                    InputMethodManager inputManager = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                });
            } else {
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View arg0, boolean isFocused) {
                        if (isFocused) {
                            editText.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        InputMethodManager inputManager = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        // 1 is InputMethodManager.SHOW_IMPLICIT.
                                        inputManager.showSoftInput(editText, 1);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // On blur the keyboard is hidden at once, using the window token of
                            // the view that lost focus.
                            try {
                                InputMethodManager inputManager = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        } else {
            editText.setShowSoftInputOnFocus(false);
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputMethodManager inputManager = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
                                inputManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Rebuilds the grid from enabledOrders, keeping only orders whose type equals the filter
     * parsed as an integer; "2" keeps type 2. A null or empty filter shows every enabled order,
     * and a non-numeric one makes parseInt throw. Nothing happens while categoryGrid is null.
     */
    private void filterSales(String filter) {
        if (categoryGrid != null) {
            ArrayList<ProductItem> productItems = new ArrayList<>();
            ArrayList<PosOrder> filtered_list;
            filtered_list = enabledOrders;
            if (filter != null && !filter.isEmpty()) {
                int orderType = Integer.parseInt(filter);
                filtered_list = new ArrayList<>();
                for (PosOrder o : enabledOrders) {
                    if (o.getType() == orderType) {
                        filtered_list.add(o);
                    }
                }
            }
            for (PosOrder cat : filtered_list) {
                byte[] image = cat.getImage();
                Bitmap bitmap = null;
                if (image != null && image.length > 0) {
                    bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                } else {
                    // Orders with no image bytes get the no_image drawable.
                    bitmap = BitmapFactory.decodeResource(P(), R.drawable.no_image);
                }
                // Each flag is true only when the status equals that state's code. Any other
                // status leaves all four flags false.
                ProductItem cItem = new ProductItem(cat.getIdPosOrder(), cat.getAlternateCode(),
                        bitmap,
                        (cat.getOrderStatus() == ActivationState.CLOSED.getCode()),
                        (cat.getOrderStatus() == ActivationState.FINISHED.getCode()),
                        (cat.getOrderStatus() == ActivationState.LOCKED.getCode()),
                        (cat.getOrderStatus() == ActivationState.DELIVERY.getCode())
                );
                productItems.add(cItem);
            }
            // A new adapter replaces the old one on every call, so orderAdapter always refers to
            // the one shown.
            orderAdapter = new ProductGridAdapter(n(), productItems, settings);
            categoryGrid.setAdapter(orderAdapter);
        }
    }

    /**
     * Picks the soft keyboard behaviour from the window setting named by viewTag. When usedForCode
     * is false, only the focus is cleared and the field's listeners are left alone.
     */
    private void configureEditKeyboard(EditText editText, boolean usedForCode, String viewTag) {
        clearFocus();
        if (usedForCode) {
            // Window settings are looked up by dialog name without its numeric suffix
            if (viewTag != null && !viewTag.isEmpty()) {
                // All digits are removed, so "ClientDialog0" and "ClientDialog1" both use the
                // settings of "ClientDialog".
                viewTag = viewTag.replaceAll("\\d", "");
            }
            int keyboardMode = KeyboardMode.KEYBOARD_ON.getCode();
            // Every window with a matching name is scanned with no early exit, so a later match
            // that carries SetKeyboardMode overrides an earlier one. A null viewTag matches
            // nothing and keeps KEYBOARD_ON.
            for (int i = 0; i < settings.getDiscounts().size(); i++) {
                if (((ProductOption2) settings.getDiscounts().get(i)).getName().equals(viewTag)) {
                    String savedData = ((ProductOption2) settings.getDiscounts().get(i)).getCommands();
                    if (savedData != null && !savedData.isEmpty()) {
                        String[] formPaymentList = savedData.split(";");
                        for (String formPayment : formPaymentList) {
                            String[] d = formPayment.split(",");
                            String key = d[0];
                            String value = d.length > 1 ? d[1] : "";
                            if (key.equals("SetKeyboardMode")) {
                                if (!value.isEmpty()) {
                                    keyboardMode = Integer.parseInt(value);
                                }
                                break;
                            }
                        }
                    }
                }
            }
            if (keyboardMode != KeyboardMode.KEYBOARD_OFF.getCode()) {
                // Unlike setupKeyboardMode, this also treats decimal number fields as numeric, so
                // they keep the soft keyboard in alphanumeric mode.
                if (keyboardMode == KeyboardMode.KEYBOARD_ON_ALPHANUMERIC.getCode() && editText.getInputType() != InputType.TYPE_CLASS_NUMBER && editText.getInputType() != (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {
                    editText.setShowSoftInputOnFocus(false);
                    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean b) {
                            editText.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        InputMethodManager inputManager = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        inputManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View arg0, boolean isFocused) {
                            if (isFocused) {
                                editText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            InputMethodManager inputManager = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            inputManager.showSoftInput(editText, 1);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                try {
                                    InputMethodManager inputManager = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
                }
            } else {
                editText.setShowSoftInputOnFocus(false);
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        editText.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputMethodManager inputManager = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputManager.hideSoftInputFromWindow(editText.getApplicationWindowToken(), 0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Builds the grid the same way as filterSales, but from the given list and with no type
     * filter.
     */
    private void showSales(ArrayList<PosOrder> orders) {
        if (categoryGrid != null) {
            ArrayList<ProductItem> productItems = new ArrayList<>();
            for (PosOrder cat : orders) {
                byte[] image = cat.getImage();
                Bitmap bitmap = null;
                if (image != null && image.length > 0) {
                    bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                } else {
                    bitmap = BitmapFactory.decodeResource(P(), R.drawable.no_image);
                }
                ProductItem cItem = new ProductItem(cat.getIdPosOrder(), cat.getAlternateCode(),
                        bitmap,
                        (cat.getOrderStatus() == ActivationState.CLOSED.getCode()),
                        (cat.getOrderStatus() == ActivationState.FINISHED.getCode()),
                        (cat.getOrderStatus() == ActivationState.LOCKED.getCode()),
                        (cat.getOrderStatus() == ActivationState.DELIVERY.getCode())
                );
                productItems.add(cItem);
            }
            orderAdapter = new ProductGridAdapter(n(), productItems, settings);
            categoryGrid.setAdapter(orderAdapter);
        }
    }

    /**
     * Saves the description typed in companyNameField2 and refreshes the grid. An empty
     * description marks the field, focuses it and throws an Exception with no message, which
     * leaves the dialog open. The caller must handle that exception.
     */
    private void confirmOrderName(AppCompatDialog dialog) throws Exception {
        View currentView = null;
        boolean fieldsErrror = false;
        String description = companyNameField2.getText().toString();

        if (description.isEmpty()) {
            fieldsErrror = true;
            companyNameField2.setError(V(R.string.error_field_required));
            currentView = companyNameField2;
        }

        if (fieldsErrror) {
            currentView.requestFocus();
            throw new Exception();
        }

        // A description made only of spaces passes the check above and is saved as an empty string
        // after trim.
        OrderOperations.getInstance(n()).updateDescription(description.trim());

        // The list is reloaded after the update so the grid shows the new description. The dialog
        // is dismissed only once this succeeds, and newOrderDisplay runs last.
        enabledOrders = PosSession.getInstance(n()).getVisibleItems(ActivationState.ENABLED.getCode());
        filterSales("");

        dialog.dismiss();

        newOrderDisplay();
    }

    /**
     * Opens the dialog for cancelling a recent sale. Any open push order dialog is dismissed
     * before this one is created.
     */
    public void cancelSale() {
        clearFocus();

        AlertDialog.Builder builderSingle = ViewUtils.applyTitle(new AlertDialog.Builder(n(), R.style.AppTheme_DialogNoMargin), n(), settings, "CancelSaleDialog", "");

        builderSingle.r(E().inflate(R.layout.dialog_cancel_sale, null));

        if (pushOrderDialog != null) {
            pushOrderDialog.dismiss();
        }

        cancelSaleDialog = builderSingle.a();
        setFullscreenFlags(cancelSaleDialog);

        sizeDialog(cancelSaleDialog, "CancelSaleDialog");
        // The builder's view is only installed once the dialog is shown, so the spinner lookup and
        // the button layout below must stay after show() or findViewById returns null.
        cancelSaleDialog.show();

        layoutButtons(cancelSaleDialog, "CancelSaleDialog");

        cancelSaleSpinner = cancelSaleDialog.findViewById(R.id.spinnerCancelSale);

        // The list is kept in a field so that it matches what the spinner shows.
        cancelableProducts = PaymentProcessor.getInstance(n()).getRecentSales();
        PaymentSpinnerAdapter cancelRatesAdapter = new PaymentSpinnerAdapter(n(), cancelableProducts, settings);
        cancelSaleSpinner.setAdapter(cancelRatesAdapter);

        runWindowCommands("CancelSaleDialog", "");

        dismissAfterDelay(cancelSaleDialog, "CancelSaleDialog");
        ViewUtils.disableOutsideCancel(cancelSaleDialog, settings, "CancelSaleDialog");
    }

    /**
     * <h1>openClientDialog</h1>
     * <p>
     * This function opens a client dialog.
     */
    public void openClientDialog(String flags) {

        // Nothing opens until the session is loaded; otherwise only the error toast is shown.
        boolean gateway = PosSession.getInstance(n()).isLoaded();

        if (gateway) {
            // flags becomes part of the dialog name used for the title, size, buttons and keyboard
            // settings. The commands, delayed dismissal and outside-touch handling at the end use
            // the plain "ClientDialog".
            String dialogName = String.format("%s%s", "ClientDialog", flags);
            AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(n(), R.style.AppTheme_DialogNoMargin), n(), settings, dialogName, "");

            int dialog = R.layout.dialog_client;
            // "1" shows the tax number layout only; any other value uses the full client layout.
            if (flags.equals("1")) {
                dialog = R.layout.dialog_tax_number;
            }

            builder.r(E().inflate(dialog, null));

            clientDialog = builder.a();
            setFullscreenFlags(clientDialog);

            sizeDialog(clientDialog, dialogName);
            // As with the cancel dialog, every findViewById below needs the dialog to be shown
            // already.
            clientDialog.show();

            layoutButtons(clientDialog, dialogName);

            // A font size of 0 falls back to 14 sp. This local variable hides the fontSize field.
            int fontSize = settings.getCustomer().getFontSize();
            if (fontSize == 0) {
                fontSize = 14;
            }

            // All field references are reset so that none keeps pointing at a view of a previously
            // opened dialog. With flags "1" only cnpjField is bound again, and any other flags
            // value leaves them all null.
            codeField = null;
            companyNameField = null;
            addressField = null;
            cnpjField = null;
            addressField2 = null;
            complementField = null;
            clientNameInput = null;
            districtField = null;
            zipCodeField = null;
            cityField = null;
            phoneField = null;
            mobileField = null;
            emailField = null;
            categorySpinner = null;

            if (flags.equals("0")) {
                codeField = clientDialog.findViewById(R.id.etCode);
                configureEditKeyboard(codeField, true, dialogName);
                // This value is overwritten below when a current client exists.
                codeField.setText(PaymentProcessor.getInstance(n()).getClientCode());
                companyNameField = clientDialog.findViewById(R.id.etDescription);
                configureEditKeyboard(companyNameField, true, dialogName);
                addressField = clientDialog.findViewById(R.id.etFantasy);
                configureEditKeyboard(addressField, true, dialogName);
                cnpjField = clientDialog.findViewById(R.id.etTaxNumber);
                configureEditKeyboard(cnpjField, true, dialogName);
                addressField2 = clientDialog.findViewById(R.id.etAddress);
                configureEditKeyboard(addressField2, true, dialogName);
                complementField = clientDialog.findViewById(R.id.etComplement);
                configureEditKeyboard(complementField, true, dialogName);
                clientNameInput = clientDialog.findViewById(R.id.etDoorNumber);
                configureEditKeyboard(clientNameInput, true, dialogName);
                districtField = clientDialog.findViewById(R.id.etNeighborhood);
                configureEditKeyboard(districtField, true, dialogName);
                zipCodeField = clientDialog.findViewById(R.id.etZipCode);
                configureEditKeyboard(zipCodeField, true, dialogName);
                cityField = clientDialog.findViewById(R.id.etCity);
                configureEditKeyboard(cityField, true, dialogName);
                phoneField = clientDialog.findViewById(R.id.etPhone);
                configureEditKeyboard(phoneField, true, dialogName);
                mobileField = clientDialog.findViewById(R.id.etMobile);
                configureEditKeyboard(mobileField, true, dialogName);
                emailField = clientDialog.findViewById(R.id.etEmail);
                configureEditKeyboard(emailField, true, dialogName);
                categorySpinner = clientDialog.findViewById(R.id.spinnerState);

                codeField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                companyNameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                addressField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                cnpjField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                addressField2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                complementField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                clientNameInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                districtField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                zipCodeField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                cityField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                phoneField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                mobileField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

                // Each field passes its key events to handleKeyEvent, whose result decides whether
                // the event is consumed.
                codeField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                companyNameField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                addressField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                cnpjField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                addressField2.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                complementField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                clientNameInput.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                districtField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                zipCodeField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                cityField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                phoneField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                mobileField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                emailField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                // Preselects the state whose item text equals the enterprise's recipient document.
                // With no match, the spinner keeps its default.
                final SpinnerAdapter stateAdapter = categorySpinner.getAdapter();

                Invoice enterprise = PosSession.getInstance(n()).getEnterprise();
                if (enterprise != null) {
                    String search = enterprise.getRecipientDocument();
                    for (int ind = 0; ind < stateAdapter.getCount(); ind++) {
                        if (String.valueOf(stateAdapter.getItem(ind)).equals(search)) {
                            categorySpinner.setSelection(ind);
                            break;
                        }
                    }
                }

                // Focus is requested only after every configureEditKeyboard call, because each of
                // those calls starts with clearFocus.
                codeField.requestFocus();

                // Looks up the address for the typed zip code and fills in the empty fields
                zipCodeField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The lookup goes over the network, which Android forbids on the main
                        // thread. A new thread starts on every change to the zip code and none is
                        // cancelled. Replies can arrive in any order, and the last one to finish
                        // sets ibgeCode and the state.
                        Thread t = new Thread() {
                            public void run() {
                                try {
                                    ViaCEPClient client = new ViaCEPClient();
                                    // The text is read when the thread runs, not when the change
                                    // happened, and it is passed on unformatted. Any failure of
                                    // the lookup is printed and ignored, and the fields stay as
                                    // they are.
                                    ViaCEPEndereco endereco = client.getEndereco(zipCodeField.getText().toString());
                                    if (endereco != null) {
                                        // The Thread wrapper is used only as a Runnable:
                                        // runOnUiThread calls its run() on the UI thread, and no
                                        // second thread starts. The field updates must happen
                                        // there, not on the lookup thread.
                                        n().runOnUiThread(new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Only empty fields are filled, so values already
                                                // typed or loaded survive. ibgeCode and the state
                                                // selection are overwritten on every reply.
                                                if (addressField2.getText().toString().isEmpty()) {
                                                    addressField2.setText(endereco.getLogradouro());
                                                }
                                                if (complementField.getText().toString().isEmpty()) {
                                                    complementField.setText(endereco.getComplemento());
                                                }
                                                if (districtField.getText().toString().isEmpty()) {
                                                    districtField.setText(endereco.getBairro());
                                                }
                                                ibgeCode = endereco.getIbge();
                                                if (cityField.getText().toString().isEmpty()) {
                                                    cityField.setText(endereco.getLocalidade());
                                                }
                                                for (int ind = 0; ind < stateAdapter.getCount(); ind++) {
                                                    if (String.valueOf(stateAdapter.getItem(ind)).equals(endereco.getUf())) {
                                                        categorySpinner.setSelection(ind);
                                                        break;
                                                    }
                                                }
                                            }
                                        }));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        t.start();
                    }
                });

                Organization currentClient = PaymentProcessor.getInstance(n()).getCurrentClient();
                if (currentClient != null) {
                    codeField.setText(currentClient.getCode());
                    companyNameField.setText(currentClient.getDescription());
                    addressField.setText(currentClient.getFantasy());
                    cnpjField.setText(currentClient.getTaxNumber());
                    addressField2.setText(currentClient.getAddress());
                    complementField.setText(currentClient.getComplement());
                    clientNameInput.setText(currentClient.getDoorNumber());
                    districtField.setText(currentClient.getNeighborhood());
                    zipCodeField.setText(currentClient.getZipCode());
                    cityField.setText(currentClient.getCity());
                    phoneField.setText(currentClient.getPhone());
                    mobileField.setText(currentClient.getMobile());
                    emailField.setText(currentClient.getEmail());
                    ibgeCode = String.valueOf(currentClient.getCityCode());
                }
            } else if (flags.equals("1")) {
                cnpjField = clientDialog.findViewById(R.id.etTaxNumber);

                GridLayout gridLayoutOps = clientDialog.findViewById(R.id.glButtons);
                // The button grid may be absent from this layout; when it is present, it is
                // hidden.
                if (gridLayoutOps != null) {
                    gridLayoutOps.setVisibility(View.GONE);
                }

                configureEditKeyboard(cnpjField, true, dialogName);
                cnpjField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                cnpjField.requestFocus();

                cnpjField.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent e) {
                        return handleKeyEvent(e);
                    }
                });

                // Prefill order: the current client's tax number, else the stored tax number when
                // it is not empty, else blank.
                Organization currentOrganization = PaymentProcessor.getInstance(n()).getCurrentClient();
                if (currentOrganization != null) {
                    cnpjField.setText(currentOrganization.getTaxNumber());
                } else {
                    String doc = PaymentProcessor.getInstance(n()).getTaxNumber();
                    if (doc != null && !doc.isEmpty()) {
                        cnpjField.setText(doc);
                    }
                }
            }

            runWindowCommands("ClientDialog", "");
            dismissAfterDelay(clientDialog, "ClientDialog");
            ViewUtils.disableOutsideCancel(clientDialog, settings, "ClientDialog");
        } else {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner), 0);
        }
    }

}
