package app.pos.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.bumptech.glide.Glide;
import java.io.File;
import java.util.ArrayList;

import app.grid.ProductGridAdapter;
import app.grid.ProductItem;
import br.com.torvelio.pdvdroid.R;
import app.sync.IconFonts;
import app.sync.OrderOperations;
import app.sync.PaymentMethod;
import app.sync.PosSession;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.Product;
import app.sync.ReceiptData;
import app.sync.ReceiptTemplate;
import app.sync.SaleItem2;
import app.sync.AppUtils;
import app.sync.ViewUtils;

/**
 * Builds and shows the dialogs of the sale screen. Each dialog uses a settings key such as
 * "OkDialog" or "OpenPosDialog" to look up its title, size, buttons, font, text options, window
 * commands and delayed dismissal, so renaming a key changes which settings apply.
 */
public class SaleFragment extends Fragment {
    /**
     * Static, so every instance shares it. Every dialog method reads it without a null check, so
     * it must be set before any of them runs.
     */
    static ReceiptData settings;
    private androidx.appcompat.app.g_2 pendingDialog;

    Thread worker;
    private ProductOptionDialog orderPanel;
    private androidx.appcompat.app.g_2 cashDialog;
    private androidx.appcompat.app.g_2 creditDialog;
    private androidx.appcompat.app.g_2 quantityDialog;
    private androidx.appcompat.app.g_2 confirmDialog;
    private androidx.appcompat.app.g_2 cancelSaleDialog;
    private androidx.appcompat.app.g_2 paymentDialog;
    private androidx.appcompat.app.g_2 discountDialog;
    private String pendingOkCommand;
    private int fontSize;
    private ProgressOverlay errorHandler;
    private androidx.appcompat.app.g_2 clientDialog;
    private androidx.appcompat.app.g_2 addPaymentDialog;
    private androidx.appcompat.app.g_2 closeDialog;
    private androidx.appcompat.app.g_2 pushOrderDialog;
    private EditText valueField;
    private boolean closeAfterReturn;
    private int extraPaymentCount;

    private ArrayList<PaymentMethod> paymentMethods;
    private ArrayList<Product> cashAccounts;
    private Spinner paymentModeSpinner;
    private Spinner cashSpinner;
    private androidx.appcompat.app.g_2 closePosDialog;
    private androidx.appcompat.app.g_2 itemDialog;
    private TextView cashLabel;
    androidx.appcompat.app.g_2 loadingDialog;
    private androidx.appcompat.app.g_2 depositDialog;
    private androidx.appcompat.app.g_2 loginDialog;

    /**
     * Volatile so that a write on one thread, such as the reset in showPasswordDialog, is seen by
     * other threads that read it.
     */
    private volatile boolean busy;

    private androidx.appcompat.app.g_2 addSupplyDialog;
    private ProductGridAdapter orderAdapter;
    private androidx.appcompat.app.g_2 closeDialog2;
    private boolean autoDismiss;
    private androidx.appcompat.app.g_2 passwordDialog;
    private GridView categoryGrid;
    private androidx.appcompat.app.g_2 confirmDialog3;
    private androidx.appcompat.app.g_2 confirmDialog2;
    private androidx.appcompat.app.g_2 alertDialog;
    private androidx.appcompat.app.g_2 accountDialog;
    private androidx.appcompat.app.g_2 orderDialog;
    private androidx.appcompat.app.g_2 listDialog;
    private androidx.appcompat.app.g_2 scanDialog;
    private EditText passwordField;
    private int orderCount;

    /**
     * Shows the information dialog. It first closes the loading, alert, confirm and push-order
     * dialogs that may still be open. Icon precedence is a custom image file, then an icon-font
     * glyph, then the enterprise logo.
     */
    public void okDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (confirmDialog2 != null && confirmDialog2.isShowing()) {
            confirmDialog2.dismiss();
        }
        if (pushOrderDialog != null && pushOrderDialog.isShowing()) {
            pushOrderDialog.dismiss();
        }
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(
                n(),
                R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, n(), settings, "OkDialog", "");
        LayoutInflater inflater = E();
        View view = inflater.inflate(R.layout.dialog_info, null);
        builder.r(view);
        pendingDialog = builder.a();
        // Window flags and size are applied before show(). Views are looked up only after show(),
        // which is the same order every dialog in this class follows.
        setFullscreenFlags(pendingDialog);
        sizeDialog(pendingDialog, "OkDialog");
        pendingDialog.show();
        layoutButtons(pendingDialog, "OkDialog");
        // Font size falls back in steps: the per-dialog value, then the customer size, then 14 sp.
        // For example, 0, 0 gives 14, and 0, 18 gives 18.
        int fontSize = ViewUtils.getMaxLength(settings, "OkDialog");
        if (fontSize == 0) {
            fontSize = settings.getCustomer().getFontSize();
        }
        if (fontSize == 0) {
            fontSize = 14;
        }

        ImageView icon = pendingDialog.findViewById(R.id.ivInformation);
        TextView info1 = pendingDialog
                .findViewById(R.id.tvInformation1);
        TextView info2 = pendingDialog
                .findViewById(R.id.tvInformation2);
        TextView textIcon = pendingDialog.findViewById(R.id.tvInformationIcon);

        info1.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
        info2.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
        ArrayList<String> options = ViewUtils.getOptionList(settings, "OkDialog");
        String option1 = "";
        String option2 = "";
        // With two or more options, the first goes to the top line and the second to the bottom
        // line. With exactly one, it goes to the bottom line and the top line stays empty.
        if (options.size() > 1) {
            option1 = options.get(0);
            option2 = options.get(1);
        } else if (options.size() > 0) {
            option2 = options.get(0);
        }
        // A new ReceiptTemplate is used for the replacements, so placeholders resolve against a
        // fresh template and not the current sale.
        ReceiptTemplate template = new ReceiptTemplate();
        String line1 = option1 != null ? ViewUtils.applyReplacements(option1, template) : option1;
        String line2 = option2 != null ? ViewUtils.applyReplacements(option2, template) : option2;

        // Double quotes are stripped before the HTML is parsed.
        info1.setText(Html.fromHtml(line1.replace("\"", "")));
        info2.setText(Html.fromHtml(line2.replace("\"", "")));

        textIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
        String iconName = ViewUtils.getFieldValue(settings, "OkDialog");
        String iconFonts = ViewUtils.getFieldDefault(settings, "OkDialog");
        // The field default (an image file name) takes priority over the icon name. It is
        // lowercased, so "Ok" looks for custom/ok.png and then custom/ok.gif under the app's
        // external files directory.
        if (iconFonts != null && !iconFonts.isEmpty()) {
            final String iconImage = iconFonts.toLowerCase();
            final String imagePath = n().getApplicationContext()
                    .getExternalFilesDir(null) + String.format("/custom/%s.png", iconImage);
            File file = new File(imagePath);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                icon.setImageBitmap(bitmap);
            } else {
                String gifPath = n().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", iconImage);
                file = new File(gifPath);
                if (file.exists()) {
                    // The GIF goes through Glide so an animated file can play. The PNG is decoded
                    // directly.
                    Glide.with(this).load(file).into(icon);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            // All three typefaces are loaded up front. The glyph lookup goes regular, then solid,
            // then fontastic, and each step switches the typeface to match the set it searched. If
            // no set knows the name, the fontastic typeface stays applied with an empty or null
            // text.
            final Typeface faFont = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-regular.ttf");
            final Typeface faFontSolid = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-solid.ttf");
            final Typeface fasticFont = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontastic.ttf");
            // The image view is hidden and the text view shown only on the glyph path. On the
            // other paths the layout's default visibility stays.
            icon.setVisibility(View.GONE);
            textIcon.setVisibility(View.VISIBLE);
            String iconChar = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(textIcon, faFont);
            if (iconChar == null || iconChar.isEmpty()) {
                iconChar = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(textIcon, faFontSolid);
                if (iconChar == null || iconChar.isEmpty()) {
                    iconChar = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(textIcon, fasticFont);
                }
            }
            textIcon.setText(iconChar);
        } else if (PosSession.getInstance(n().getApplicationContext()).getEnterprise() != null) {
            byte[] imagem = PosSession.getInstance(n().getApplicationContext()).getEnterprise().getLogo();
            if (imagem != null && imagem.length > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(imagem, 0, imagem.length);
                icon.setImageBitmap(bitmap);
            }
        }
        // Any way of closing the dialog runs the stored command. Clearing it afterwards keeps a
        // later dialog from running it again.
        pendingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                executeCommands(pendingOkCommand);
                pendingOkCommand = null;
            }
        });
        // The listener is attached before delayed dismissal is scheduled, so a timed close still
        // runs the pending command.
        dismissAfterDelay(pendingDialog, "OkDialog");
        ViewUtils.disableOutsideCancel(pendingDialog, settings, "OkDialog");
        runWindowCommands("OkDialog", "");
    }

    /**
     * Shows the open-cash dialog. The first store unit fills the main payment mode and amount, and
     * each further unit becomes an extra payment row.
     */
    public void openPos() {
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(
                n(),
                R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, n(), settings, "OpenPosDialog", "");
        LayoutInflater inflater = E();
        View view = inflater.inflate(R.layout.dialog_open_cash, null);
        builder.r(view);
        // Reset before any extra payment rows are added for this dialog.
        extraPaymentCount = 0;
        if (pushOrderDialog != null) {
            pushOrderDialog.dismiss();
        }
        addPaymentDialog = builder.a();
        setFullscreenFlags(addPaymentDialog);
        sizeDialog(addPaymentDialog, "OpenPosDialog");
        addPaymentDialog.show();
        layoutButtons(addPaymentDialog, "OpenPosDialog");
        // Unlike the other dialogs, there is no per-dialog font override here: it uses the
        // customer size, or 14 when that is 0.
        int fontSize = settings.getCustomer()
                .getFontSize();
        if (fontSize == 0) {
            fontSize = 14;
        }
        valueField = (EditText) addPaymentDialog.findViewById(R.id.etValue);
        ViewUtils.applyDecimalFormat(n(), valueField, 0);
        configureEditKeyboard(valueField, true, "OpenPosDialog");
        paymentModeSpinner = (Spinner) addPaymentDialog.findViewById(R.id.spinnerPaymentMode);
        valueField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
        ViewUtils.applySpinnerBorder(n(), paymentModeSpinner,
                                        settings);

        // Spinner positions are taken to match indexes in paymentMethods. The range checks below
        // fall back to position 0 when an index is outside the adapter.
        final SpinnerAdapter adapterPaymentMode = ViewUtils.createStringAdapter(n(),
                                            fontSize,
                                            ViewUtils.buildFilteredNames(
                                                    false,
                                                    paymentMethods,
                                                    new ArrayList<>()));
        paymentModeSpinner.setAdapter(adapterPaymentMode);

        cashSpinner = (Spinner) addPaymentDialog.findViewById(R.id.spinnerCash);
        LinearLayout panelCash = (LinearLayout) addPaymentDialog.findViewById(R.id.llCash);

        // The cash account picker appears only when there are at least two accounts and isReady2()
        // is false. Otherwise the panel is hidden and the listener below is never attached.
        if (cashAccounts != null && cashAccounts.size() > 0) {
            if (cashAccounts.size() > 1
                    && !PosSession.getInstance(n()).isReady2()) {
                panelCash.setVisibility(View.VISIBLE);

                ArrayList<String> nomes = new ArrayList<>();
                int indice = 0;
                int indiceDefault = -1;
                // A stored value of 0 means no stored account. If no account code matches,
                // indiceDefault stays -1.
                int indiceStore = PosSession.getInstance(n()).getState();

                for (Product cashItem : cashAccounts) {
                    nomes.add(cashItem.getName());
                    if (indiceStore != 0 && indiceStore == cashItem.getCode()) {
                        indiceDefault = indice;
                    }
                    indice++;
                }

                ViewUtils.applySpinnerBorder(n(), cashSpinner, settings);

                final SpinnerAdapter adapterCash = ViewUtils.createSpinnerAdapter(
                        n(), fontSize, nomes);

                cashSpinner.setAdapter(adapterCash);
                cashSpinner.setSelection(indiceDefault);

                cashSpinner
                        .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(
                                    AdapterView<?> parent,
                                    View view,
                                    int position,
                                    long id) {
                                // Changing the account reloads its allocations and refills the
                                // payment fields from the resulting store units. Any exception is
                                // only printed, so the dialog stays open with whatever was filled
                                // so far.
                                try {
                                    String selected = cashSpinner
                                            .getSelectedItem()
                                            .toString();
                                    int accountCode = 0;
                                    // The account is matched by display name, so with duplicate
                                    // names the first one wins. If none matches, code 0 is loaded.
                                    for (Product cashItem : cashAccounts) {
                                        if (cashItem
                                                .getName()
                                                .equals(selected)) {
                                            accountCode = cashItem
                                                    .getCode();
                                            break;
                                        }
                                    }
                                    // Existing extra rows are removed before new ones are added,
                                    // so switching accounts does not pile up rows.
                                    extraPaymentCount = 0;
                                    final LinearLayout panelAux = addPaymentDialog
                                            .findViewById(R.id.llExtraPayment);
                                    if (panelAux != null) {
                                        panelAux.removeAllViews();
                                    }
                                    PosSession.getInstance(n()).loadAllocations(accountCode);
                                    ArrayList<SaleItem2> unidades = PosSession
                                            .getInstance(n()).getStoreUnits();
                                    if (unidades.size() > 0) {
                                        SaleItem2 u0 = unidades
                                                .get(0);
                                        if (u0 != null) {
                                            int paymentMode = u0.getPaymentMode();
                                            double amount = u0.getAmount();
                                            // Defaults to the first method when no payment method
                                            // has the unit's mode id.
                                            int idxPM = 0;
                                            if (paymentMethods != null) {
                                                for (int h = 0; h < paymentMethods
                                                        .size(); h++) {
                                                    if (paymentMethods
                                                            .get(h)
                                                            .getId() == paymentMode) {
                                                        idxPM = h;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (idxPM < paymentModeSpinner
                                                    .getAdapter()
                                                    .getCount()) {
                                                paymentModeSpinner
                                                        .setSelection(idxPM);
                                            } else {
                                                paymentModeSpinner
                                                        .setSelection(0);
                                            }
                                            // The decimal count comes from getSettingsLimit(). For
                                            // example, a limit of 2 and an amount of 12.5 give
                                            // "12.50".
                                            valueField.setText(String
                                                    .format("%." + PosSession
                                                                    .getInstance(n())
                                                                    .getSettingsLimit()
                                                                    + "f",
                                                            amount));
                                        }
                                        if (unidades.size() > 1) {
                                            for (int g = 1; g < unidades
                                                    .size(); g++) {
                                                addExtraPayment(
                                                        addPaymentDialog,
                                                        unidades
                                                                .get(
                                                                        g)
                                                                .getPaymentMode(),
                                                        unidades
                                                                .get(
                                                                        g)
                                                                .getAmount(),
                                                        "OpenPosDialog");
                                            }
                                        }
                                    } else {
                                        paymentModeSpinner
                                                .setSelection(0);
                                        valueField.setText("0");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNothingSelected(
                                    AdapterView<?> parent) {

                            }

                        });
            } else {
                panelCash.setVisibility(View.GONE);
            }
        } else {
            panelCash.setVisibility(View.GONE);
        }

        // Initial fill from the current store units. It uses the same rules as the account
        // listener above: the first unit goes to the main fields and the rest become extra rows.
        ArrayList<SaleItem2> units = PosSession.getInstance(n())
                .getStoreUnits();
        if (units.size() > 0) {
            SaleItem2 firstStoreUnit = units.get(0);
            if (firstStoreUnit != null) {
                int paymentMode = firstStoreUnit.getPaymentMode();
                double amount = firstStoreUnit.getAmount();

                int index = 0;
                if (paymentMethods != null) {
                    for (int j = 0; j < paymentMethods.size(); j++) {
                        if (paymentMethods
                                .get(j).getId() == paymentMode) {
                            index = j;
                            break;
                        }
                    }
                }
                if (index < paymentModeSpinner
                        .getAdapter()
                        .getCount()) {
                    paymentModeSpinner
                            .setSelection(index);
                } else {
                    paymentModeSpinner.setSelection(0);
                }
                valueField.setText(String
                        .format("%."
                                        + PosSession
                                        .getInstance(n())
                                        .getSettingsLimit()
                                        + "f",
                                amount));
            }
            if (units.size() > 1) {
                for (int i = 1; i < units
                        .size(); i++) {
                    addExtraPayment(
                            addPaymentDialog,
                            units.get(i).getPaymentMode(),
                            units.get(i).getAmount(),
                            "OpenPosDialog");
                }
            }
        } else {
            // With no store units, the value starts at "0" on the first payment mode.
            paymentModeSpinner.setSelection(0);
            valueField.setText("0");
        }
        valueField.requestFocus();
        ViewUtils.disableOutsideCancel(addPaymentDialog, settings, "OpenPosDialog");
        runWindowCommands("OpenPosDialog", "");
        dismissAfterDelay(addPaymentDialog, "OpenPosDialog");
    }

    // Only key events coming from a keyboard are turned into commands.
    public boolean handleKeyEvent(KeyEvent event) {
        // All SOURCE_KEYBOARD bits (0x101) must be set. A D-pad source (0x201) shares only 0x001
        // and is rejected. Returning false leaves the key to the view's normal handling.
        if ((event.getSource() & InputDevice.SOURCE_KEYBOARD)
                == InputDevice.SOURCE_KEYBOARD) {
            // Whether the event counts as consumed depends on runCommands' result.
            return runCommands(AppUtils.keyEventToName(event));
        } else {
            return false;
        }
    }

    /**
     * Shows the orders grid filtered by status. Focus is cleared before the dialog opens.
     */
    public void showOrders(String status) {
        clearFocus();
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(
                n(),
                R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, n(), settings, "OrdersDialog", V(R.string.stOrders));
        LayoutInflater inflater = E();
        View view = inflater.inflate(R.layout.dialog_orders, null);
        builder.r(view);
        orderDialog = builder.a();
        setFullscreenFlags(orderDialog);
        sizeDialog(orderDialog, "OrdersDialog");
        orderDialog.show();
        layoutButtons(orderDialog, "OrdersDialog");
        // Reset for each opening. After that it holds the index of the last tapped order.
        orderCount = 0;

        categoryGrid = (GridView) orderDialog
                .findViewById(R.id.gvOrders);
        int columnWidth = settings.getCustomer().getColumnWidth();

        // GridView column width is in pixels, so the customer value is used as pixels.
        categoryGrid.setColumnWidth(columnWidth);

        categoryGrid
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View view,
                            int position, long id) {
                        // The selection is stored in the adapter and the grid is redrawn so the
                        // highlight follows the tap.
                        orderAdapter.setSelectedPosition(position);
                        orderAdapter.notifyDataSetChanged();
                        view.setSelected(true);
                        final ProductItem item = (ProductItem) parent
                                .getItemAtPosition(position);
                        if (item != null) {
                            // A tap acts on the order at once, with no confirmation step.
                            removeCartItem(item.getIndex());
                            orderCount = item.getIndex();
                        }
                    }
                });
        categoryGrid
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(
                            AdapterView<?> parent, View view,
                            int position, long id) {
                        ProductItem item = (ProductItem) parent
                                .getItemAtPosition(position);
                        if (item != null) {
                            OrderOperations.getInstance(n())
                                    .showOrderReceipt(
                                            item.getIndex());
                        }
                        // False leaves the long press unhandled, so the grid may still deliver a
                        // click on release.
                        return false;
                    }
                });
        // The list is filled only after both listeners are attached.
        filterSales(status);
        ViewUtils.disableOutsideCancel(orderDialog, settings, "OrdersDialog");
        runWindowCommands("OrdersDialog", "");
        dismissAfterDelay(orderDialog, "OrdersDialog");
    }

    /**
     * Closes every other dialog, including the order panel, so the password prompt is the only one
     * showing. After that it shows the password dialog.
     */
    public void showPasswordDialog() {
        if (confirmDialog2 != null) {
            confirmDialog2.dismiss();
        }
        if (orderDialog != null) {
            orderDialog.dismiss();
        }
        if (listDialog != null) {
            listDialog.dismiss();
        }
        if (pushOrderDialog != null) {
            pushOrderDialog.dismiss();
        }
        if (clientDialog != null) {
            clientDialog.dismiss();
        }
        if (closeDialog2 != null) {
            closeDialog2.dismiss();
        }
        if (creditDialog != null) {
            creditDialog.dismiss();
        }
        if (cashDialog != null) {
            cashDialog.dismiss();
        }
        if (quantityDialog != null) {
            quantityDialog.dismiss();
        }
        if (itemDialog != null) {
            itemDialog.dismiss();
        }
        if (addPaymentDialog != null) {
            addPaymentDialog.dismiss();
        }
        if (closePosDialog != null) {
            closePosDialog.dismiss();
        }
        if (depositDialog != null) {
            depositDialog.dismiss();
        }
        if (discountDialog != null) {
            discountDialog.dismiss();
        }
        if (closeDialog != null) {
            closeDialog.dismiss();
        }
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
        if (cancelSaleDialog != null) {
            cancelSaleDialog.dismiss();
        }
        if (orderPanel != null) {
            orderPanel.dismiss();
        }
        if (addSupplyDialog != null) {
            addSupplyDialog.dismiss();
        }
        if (confirmDialog3 != null) {
            confirmDialog3.dismiss();
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        if (paymentDialog != null) {
            paymentDialog.dismiss();
        }
        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }
        // busy is reset here whether or not any dialog was open.
        busy = false;
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (scanDialog != null) {
            scanDialog.dismiss();
        }
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(
                n(),
                R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, n(), settings, "PasswordDialog", "");
        LayoutInflater inflater = E();
        View view = inflater.inflate(R.layout.dialog_password, null);
        builder.r(view);
        passwordDialog = builder.a();
        setFullscreenFlags(passwordDialog);
        sizeDialog(passwordDialog, "PasswordDialog");
        passwordDialog.show();
        layoutButtons(passwordDialog, "PasswordDialog");
        int fontSize = ViewUtils.getMaxLength(settings, "PasswordDialog");
        if (fontSize == 0) {
            fontSize = settings.getCustomer().getFontSize();
        }
        if (fontSize == 0) {
            fontSize = 14;
        }
        TextView informationView = passwordDialog
                .findViewById(R.id.tvPassword);
        informationView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
        ArrayList<String> options = ViewUtils.getOptionList(settings, "PasswordDialog");
        String info = "";
        // Only the first option is shown. With no options the text is empty.
        if (options.size() > 0) {
            info = options.get(0);
        }
        informationView.setText(
                Html.fromHtml(info.replace("\"", "")));

        passwordField = (EditText) passwordDialog.findViewById(R.id.etPassword);
        // Password variation, so the typed characters are masked.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        configureEditKeyboard(passwordField, true, "PasswordDialog");
        passwordField.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) fontSize);
        // Keyboard keys typed into the password field are routed to commands through
        // handleKeyEvent.
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        passwordField.requestFocus();
        ViewUtils.disableOutsideCancel(passwordDialog, settings, "PasswordDialog");
        runWindowCommands("PasswordDialog", "");
        dismissAfterDelay(passwordDialog, "PasswordDialog");
    }

}
