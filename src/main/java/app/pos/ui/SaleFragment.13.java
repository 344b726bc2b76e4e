package app.pos.ui;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import java.io.File;
import java.util.ArrayList;

import br.com.torvelio.pdvdroid.R;
import app.sync.ProductOptionDialog;
import app.sync.PaymentMethod;
import app.sync.ReceiptData;
import app.sync.ReceiptTemplate;
import app.sync.Product;
import app.sync.SaleItem2;

public class SaleFragment extends Fragment {


    private androidx.appcompat.app.g_2 pendingDialog;
    private androidx.appcompat.app.g_2 paymentDialog;
    private androidx.appcompat.app.g_2 confirmDialog;
    private androidx.appcompat.app.g_2 cancelSaleDialog;
    private boolean closeAfterReturn;
    private androidx.appcompat.app.g_2 confirmDialog2;
    private androidx.appcompat.app.g_2 itemDialog;
    private androidx.appcompat.app.g_2 orderDialog;
    private androidx.appcompat.app.g_2 listDialog;
    private androidx.appcompat.app.g_2 quantityDialog;
    private androidx.appcompat.app.g_2 discountDialog;
    private androidx.appcompat.app.g_2 pushOrderDialog;
    private androidx.appcompat.app.g_2 clientDialog;
    private androidx.appcompat.app.g_2 addPaymentDialog;
    private androidx.appcompat.app.g_2 addSupplyDialog;
    private androidx.appcompat.app.g_2 depositDialog;
    private androidx.appcompat.app.g_2 loginDialog;
    private androidx.appcompat.app.g_2 confirmDialog3;
    private androidx.appcompat.app.g_2 closeDialog;
    private androidx.appcompat.app.g_2 closeDialog2;
    private androidx.appcompat.app.g_2 closePosDialog;
    private androidx.appcompat.app.g_2 creditDialog;
    private androidx.appcompat.app.g_2 cashDialog;
    private androidx.appcompat.app.g_2 scanDialog;
    private androidx.appcompat.app.g_2 accountDialog;
    private androidx.appcompat.app.g_2 passwordDialog;
    private androidx.appcompat.app.g_2 alertDialog;
    private EditText emailField;
    private EditText valueField;
    private EditText quantityInput;
    private Spinner paymentModeSpinner;
    private ArrayList<PaymentMethod> paymentMethods;
    private ArrayList<Product> cashAccounts;
    private ProductOptionDialog orderPanel;
    private int extraPaymentCount;
    private boolean autoDismiss;
    private int fontSize;
    private volatile boolean busy;
    androidx.appcompat.app.g_2 loadingDialog;
    Thread worker;
    static ReceiptData settings;

    /**
     * Builds the close-cash dialog, prefilled from the session's store units: the first unit sets
     * the main payment mode and value, and every further unit becomes an extra payment row.
     */
    public void openClosePos() {
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(n(), R.style.AppTheme_DialogNoMargin);
        builder = app.sync.ViewUtils.applyTitle(builder, n(), settings, "ClosePosDialog", "");

        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_close_cash, null);
        builder.r(layout);
        // Reset before any extra payment rows are added below for this dialog.
        extraPaymentCount = 0;

        // Closes any open message dialog so it does not stay behind the close-cash dialog; the
        // reference is kept and dismissed again harmlessly later.
        if (pushOrderDialog != null) {
            pushOrderDialog.dismiss();
        }

        closePosDialog = builder.a();
        setFullscreenFlags(closePosDialog);
        sizeDialog(closePosDialog, "ClosePosDialog");

        closePosDialog.show();

        layoutButtons(closePosDialog, "ClosePosDialog");

        // Falls back to 14 sp when the configured default font size is zero.
        int size = settings.getDefaults().getFontSize();
        if (size == 0) {
            size = 14;
        }

        valueField = (EditText) closePosDialog.findViewById(R.id.etValue);
        app.sync.ViewUtils.applyDecimalFormat(n(), valueField, 0);
        configureEditKeyboard(valueField, true, "ClosePosDialog");

        paymentModeSpinner = (Spinner) closePosDialog.findViewById(R.id.spinnerPaymentMode);

        valueField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        app.sync.ViewUtils.applySpinnerBorder(n(), paymentModeSpinner, settings);

        paymentModeSpinner.setAdapter(app.sync.ViewUtils.createStringAdapter(n(), size,
                app.sync.ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList<>())));

        LinearLayout llCash = (LinearLayout) closePosDialog.findViewById(R.id.llCash);

        if (cashAccounts != null && cashAccounts.size() > 0) {
            // The cash row appears only when there is more than one cash account and isReady2 is
            // false; with zero or one account it stays hidden.
            if (cashAccounts.size() > 1 && !app.sync.PosSession.getInstance(n()).isReady2()) {
                llCash.setVisibility(View.VISIBLE);

                TextView tvCash = (TextView) closePosDialog.findViewById(R.id.tvCash);
                tvCash.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

                int restore = app.sync.PosSession.getInstance(n()).getState();

                // Stays empty when no cash account id matches the session state, so the row then
                // shows a blank name.
                String title = "";
                for (Product cash : cashAccounts) {
                    if (cash.getId() == restore) {
                        title = cash.getName();
                        break;
                    }
                }

                tvCash.setText(title);
            } else {
                llCash.setVisibility(View.GONE);
            }
        } else {
            llCash.setVisibility(View.GONE);
        }

        ArrayList<SaleItem2> storeUnits = app.sync.PosSession.getInstance(n()).getStoreUnits();
        if (storeUnits.size() > 0) {
            SaleItem2 unit1 = storeUnits.get(0);
            if (unit1 != null) {
                int paymentMode = unit1.getPaymentMode();
                double paymentValue = unit1.getValue();

                // Stays 0 when paymentMethods is null or no method has this code, so an unknown
                // stored mode selects the first spinner entry.
                int index = 0;
                if (paymentMethods != null) {
                    for (int i = 0; i < paymentMethods.size(); i++) {
                        if (paymentMethods.get(i).getCode() == paymentMode) {
                            index = i;
                            break;
                        }
                    }
                }

                // The spinner lists only the names from buildFilteredNames, which can be fewer
                // than paymentMethods, so an index found in paymentMethods is checked against the
                // adapter count and falls back to the first entry when it is out of range.
                if (index < paymentModeSpinner.getAdapter().getCount()) {
                    paymentModeSpinner.setSelection(index);
                } else {
                    paymentModeSpinner.setSelection(0);
                }

                // Precision comes from getSettingsLimit and the separator from the default locale;
                // for example, a limit of 2 and a value of 12.5 give "12.50", or "12,50" where the
                // locale uses a decimal comma.
                valueField.setText(String.format("%." + app.sync.PosSession.getInstance(n()).getSettingsLimit() + "f", paymentValue));
            }

            // The first store unit fills the main value field above, and each later unit gets its
            // own extra payment row, so three units give two extra rows.
            int extra = storeUnits.size();
            if (extra > 1) {
                for (int i = 1; i < extra; i++) {
                    addExtraPayment(closePosDialog, storeUnits.get(i).getPaymentMode(),
                            storeUnits.get(i).getValue(), "ClosePosDialog");
                }
            }
        } else {
            // With no store units, the first payment mode is selected and the value starts at "0".
            paymentModeSpinner.setSelection(0);
            valueField.setText("0");
        }

        app.sync.ViewUtils.disableOutsideCancel(closePosDialog, settings, "ClosePosDialog");

        dismissAfterDelay(closePosDialog, "ClosePosDialog");

        runWindowCommands("ClosePosDialog", "");
    }

    /**
     * Builds a configurable message dialog whose text, font size, icon or image all come from
     * settings under "Dialog" plus the given key.
     */
    public void openDialogById(String key) throws java.lang.Exception {
        this.clearFocus();

        // The settings key is "Dialog" followed by the key, for example "Sale" gives "DialogSale";
        // every settings lookup below uses it.
        String dialogTitle = String.format("%s%s", "Dialog", key);

        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(n(),
                R.style.AppTheme_DialogNoMargin);
        builder = app.sync.ViewUtils.applyTitle(builder, n(), settings, dialogTitle, "");

        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.dialog_others, null);
        builder.r(layout);

        // pushOrderDialog is reassigned just below, so the previous dialog has to be dismissed
        // first; otherwise it would stay on screen with no reference left to dismiss it later.
        if (pushOrderDialog != null)
            pushOrderDialog.dismiss();

        pushOrderDialog = builder.a();
        setFullscreenFlags(pushOrderDialog);
        sizeDialog(pushOrderDialog, dialogTitle);

        pushOrderDialog.show();

        layoutButtons(pushOrderDialog, dialogTitle);

        // Size falls back from the per-dialog setting to the default font size and then to 14 sp
        // when both are zero.
        int size = app.sync.ViewUtils.getMaxLength(settings, dialogTitle);
        if (size == 0) {
            size = settings.getDefaults().getFontSize();
        }
        if (size == 0) {
            size = 14;
        }

        TextView tvDialog = (TextView) pushOrderDialog.findViewById(R.id.tvDialog);
        tvDialog.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        ArrayList<String> options = app.sync.ViewUtils.getOptionList(settings, dialogTitle);

        // Each non-empty option replaces the text set by the one before, so only the last
        // non-empty option is shown; with none, tvDialog keeps its layout visibility.
        for (String option : options) {
            if (!option.isEmpty()) {
                // The placeholder check ignores case, and the payment details are gathered only
                // when an option contains it.
                if (option.toUpperCase().contains("{PAYMENT_LIST}")) {
                    String list = collectPaymentDetails();

                    ReceiptTemplate template = new ReceiptTemplate();
                    template.put("{PAYMENT_LIST}", list);

                    option = app.sync.ViewUtils.applyReplacements(option, template);
                }

                // All double quotes are removed before the HTML is parsed.
                tvDialog.setText(Html.fromHtml(option.replace("\"", "")));
                tvDialog.setVisibility(View.VISIBLE);
            }
        }

        ImageView imgView = (ImageView) pushOrderDialog.findViewById(R.id.ivDialog);
        TextView iconView = (TextView) pushOrderDialog.findViewById(R.id.tvDialogIcon);

        String fieldValue = app.sync.ViewUtils.getFieldValue(settings, dialogTitle);
        String defaultName = app.sync.ViewUtils.getFieldDefault(settings, dialogTitle);

        // A custom image name takes priority over an icon name; the icon glyph is used only when
        // no image name is set.
        if (defaultName == null || defaultName.isEmpty()) {
            if (fieldValue != null && !fieldValue.isEmpty()) {
                Typeface regular = app.sync.IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-regular.ttf");
                Typeface solid = app.sync.IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-solid.ttf");
                Typeface brands = app.sync.IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontastic.ttf");

                imgView.setVisibility(View.GONE);
                iconView.setVisibility(View.VISIBLE);

                // Lookup tries the regular set, then solid, then fontastic, switching the typeface
                // at each step; when all three miss, the last typeface stays applied and the text
                // is set from whatever the final lookup returned.
                String iconCode = app.sync.IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", fieldValue);
                app.sync.IconFonts.applyTypeface(iconView, regular);
                if (iconCode == null || iconCode.isEmpty()) {
                    iconCode = app.sync.IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", fieldValue);
                    app.sync.IconFonts.applyTypeface(iconView, solid);
                    if (iconCode == null || iconCode.isEmpty()) {
                        iconCode = app.sync.IconFonts.getIconGlyph("fonts/fontastic.xml", fieldValue);
                        app.sync.IconFonts.applyTypeface(iconView, brands);
                    }
                }
                iconView.setText(iconCode);
            }

        } else {
            // The name is lower-cased before building the path, so "Logo" looks for
            // custom/logo.png and then custom/logo.gif under the app's external files directory.
            String lower = defaultName.toLowerCase();
            String path = n().getApplicationContext().getExternalFilesDir(null) +
                    String.format("/custom/%s.png", lower);

            File file = new File(path);
            if (file.exists()) {
                // A PNG is decoded straight into a bitmap.
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                imgView.setImageBitmap(bitmap);
                imgView.setVisibility(View.VISIBLE);
            } else {
                path = n().getApplicationContext().getExternalFilesDir(null) +
                        String.format("/custom/%s.gif", lower);

                file = new File(path);
                // When neither file exists the image view keeps its layout visibility and no icon
                // is shown.
                if (file.exists()) {
                    // A GIF is loaded through Glide, which can play animated GIFs.
                    com.bumptech.glide.Glide.with(this).load(file).into(imgView);
                    imgView.setVisibility(View.VISIBLE);
                }
            }
        }

        app.sync.ViewUtils.disableOutsideCancel(pushOrderDialog, settings, dialogTitle);

        dismissAfterDelay(pushOrderDialog, dialogTitle);
        runWindowCommands(dialogTitle, "");
    }

    @Override
    public void J0() {
        super.J0();
        if (confirmDialog2 != null)
            confirmDialog2.dismiss();

        if (orderDialog != null)
            orderDialog.dismiss();

        if (listDialog != null)
            listDialog.dismiss();

        if (pushOrderDialog != null)
            pushOrderDialog.dismiss();

        if (clientDialog != null)
            clientDialog.dismiss();

        if (closeDialog2 != null)
            closeDialog2.dismiss();

        if (creditDialog != null)
            creditDialog.dismiss();

        if (cashDialog != null)
            cashDialog.dismiss();

        if (quantityDialog != null)
            quantityDialog.dismiss();

        if (itemDialog != null)
            itemDialog.dismiss();

        if (addPaymentDialog != null)
            addPaymentDialog.dismiss();

        if (closePosDialog != null)
            closePosDialog.dismiss();

        if (depositDialog != null)
            depositDialog.dismiss();

        if (closeDialog != null)
            closeDialog.dismiss();

        if (discountDialog != null)
            discountDialog.dismiss();

        if (loginDialog != null)
            loginDialog.dismiss();

        if (cancelSaleDialog != null)
            cancelSaleDialog.dismiss();

        // orderPanel is a ProductOptionDialog rather than one of the dialog fields above, but it
        // is closed the same way.
        if (orderPanel != null) {
            orderPanel.dismiss();
        }

        if (addSupplyDialog != null)
            addSupplyDialog.dismiss();

        if (confirmDialog3 != null)
            confirmDialog3.dismiss();

        if (confirmDialog != null)
            confirmDialog.dismiss();

        if (paymentDialog != null)
            paymentDialog.dismiss();

        if (pendingDialog != null)
            pendingDialog.dismiss();

        // The loading dialog stays open while busy is set; busy is volatile so a value written by
        // another thread is seen here.
        if (loadingDialog != null && !busy)
            loadingDialog.dismiss();

        if (alertDialog != null)
            alertDialog.dismiss();

        if (scanDialog != null)
            scanDialog.dismiss();

        if (accountDialog != null)
            accountDialog.dismiss();

        if (passwordDialog != null)
            passwordDialog.dismiss();
    }

    /**
     * Builds the e-mail dialog; its two text lines, icon or image and font size come from settings
     * under "EmailDialog".
     */
    public void sendEmailDialog() throws java.lang.Exception {
        // Shows the error toast and then throws, so callers must handle the exception; no dialog
        // is built in that case.
        if (!app.sync.PosSession.getInstance(n()).isLoaded()) {
            app.sync.ViewUtils.showToast(n(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
            throw new Exception(getResources().getString(R.string.error_partner));
        }

        androidx.appcompat.app.b_2.a_2 alertDialogBuilder = new androidx.appcompat.app.b_2.a_2(
                n(), R.style.AppTheme_DialogNoMargin);
        alertDialogBuilder = app.sync.ViewUtils.applyTitle(alertDialogBuilder,
                n(), settings, "EmailDialog","");

        LayoutInflater li = getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_email, null);
        alertDialogBuilder.r(promptsView);

        if (pushOrderDialog != null)
            pushOrderDialog.dismiss();

        // Stored in accountDialog so that J0 dismisses it along with the others.
        accountDialog = alertDialogBuilder.a();
        setFullscreenFlags(accountDialog);
        sizeDialog(accountDialog, "EmailDialog");

        accountDialog.show();

        layoutButtons(accountDialog, "EmailDialog");

        int size = app.sync.ViewUtils.getMaxLength(settings, "EmailDialog");
        if (size == 0) {
            size = settings.getDefaults().getFontSize();
        }
        if (size == 0) {
            size = 14;
        }

        emailField = (EditText) accountDialog.findViewById(R.id.etEmail);
        configureEditKeyboard(emailField, true, "EmailDialog");
        emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        emailField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        emailField.requestFocus();

        ArrayList<String> options = app.sync.ViewUtils.getOptionList(settings, "EmailDialog");

        String email1 = "";
        String email2 = "";
        // With two or more options the first two fill both lines and the rest are ignored; with
        // exactly one, it goes to the second line and the first stays empty.
        if (options.size() > 1) {
            email1 = options.get(0);
            email2 = options.get(1);
        } else if (options.size() > 0) {
            email2 = options.get(0);
        }

        TextView tvEmail1 = (TextView) accountDialog.findViewById(R.id.tvEmail1);
        tvEmail1.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        tvEmail1.setText(Html.fromHtml(email1.replace("\"", "")));

        TextView tvEmail2 = (TextView) accountDialog.findViewById(R.id.tvEmail2);
        tvEmail2.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        tvEmail2.setText(Html.fromHtml(email2.replace("\"", "")));

        ImageView imgView = (ImageView) accountDialog.findViewById(R.id.ivEmail);
        TextView tvEmailIcon = (TextView) accountDialog.findViewById(R.id.tvEmailIcon);

        String fieldValue = app.sync.ViewUtils.getFieldValue(settings, "EmailDialog");
        String defaultName = app.sync.ViewUtils.getFieldDefault(settings, "EmailDialog");

        if (defaultName == null || defaultName.isEmpty()) {
            if (fieldValue != null && !fieldValue.isEmpty()) {
                Typeface regular = app.sync.IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-regular.ttf");
                Typeface solid = app.sync.IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-solid.ttf");
                Typeface brands = app.sync.IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontastic.ttf");

                imgView.setVisibility(View.GONE);
                tvEmailIcon.setVisibility(View.VISIBLE);

                String iconCode = app.sync.IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", fieldValue);
                app.sync.IconFonts.applyTypeface(tvEmailIcon, regular);
                if (iconCode == null || iconCode.isEmpty()) {
                    iconCode = app.sync.IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", fieldValue);
                    app.sync.IconFonts.applyTypeface(tvEmailIcon, solid);
                    if (iconCode == null || iconCode.isEmpty()) {
                        iconCode = app.sync.IconFonts.getIconGlyph("fonts/fontastic.xml", fieldValue);
                        app.sync.IconFonts.applyTypeface(tvEmailIcon, brands);
                    }
                }
                tvEmailIcon.setText(iconCode);
            }

        } else {
            String lower = defaultName.toLowerCase();
            String path = n().getApplicationContext().getExternalFilesDir(null) +
                    String.format("/custom/%s.png", lower);

            File file = new File(path);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                imgView.setImageBitmap(bitmap);
                imgView.setVisibility(View.VISIBLE);
            } else {
                path = n().getApplicationContext().getExternalFilesDir(null) +
                        String.format("/custom/%s.gif", lower);

                file = new File(path);
                if (file.exists()) {
                    com.bumptech.glide.Glide.with(this).load(file).into(imgView);
                    imgView.setVisibility(View.VISIBLE);
                }
            }
        }

        runWindowCommands("EmailDialog", "");

        app.sync.ViewUtils.disableOutsideCancel(accountDialog, settings, "EmailDialog");

        dismissAfterDelay(accountDialog, "EmailDialog");
    }
}
