package br.com.torvelio.pdvdroid.activities;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import br.com.torvelio.pdvdroid.R;

import app.grid.PaymentSpinnerAdapter;

import app.sync.CancelReason;
import app.sync.Category;
import app.sync.GridItem;
import app.sync.IconFonts;
import app.sync.ItemGroup;
import app.sync.Organization;
import app.sync.PaymentDetails;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ProductOptions;
import app.sync.ReceiptData;
import app.sync.ReceiptTemplate;
import app.sync.ViewUtils;

    public class SelfCheckoutActivity extends AppCompatActivity {

    static ReceiptData config;
    public static Activity currentActivity;
    private Spinner saleSpinner;

    int pendingOrderId = 0;
    private LinearLayout detailsLayout;

    private AppCompatDialog cancelDialog;
    private AppCompatDialog cancelNfceDialog;
    private AppCompatDialog okDialog;
    private AppCompatDialog errorDialog;
    private AppCompatDialog emailDialog;
    private EditText quantityInput;
    private EditText emailInput;

    AppCompatDialog infoDialog;
    private AppCompatDialog addDialog;
    private AppCompatDialog itemDialog2;
    private ListView productList;
    private LinearLayout actionBarLayout;

    private ArrayList<GridItem> items;
    private ArrayList<ItemGroup> groupList;
    private ArrayList<Category> categoryList;
    private ArrayList<CancelReason> cancelableSales;

    private ArrayList<Integer> gridItemIds;
    private int currentId;
    private int lastPosition;

    private TextView itemQuantityInfo;
    TextView itemNameInfo;
    private int pendingStep;

    /**
     * Handles a tap on a grid item: looks up the item whose id sits at gridItemIds[pendingStep],
     * stores it as the session's pending item and either adds it at once or opens the dialog that
     * still needs input. pendingStep must be a valid index into gridItemIds, or get() throws
     * before anything else runs.
     */
    public void selectGridItem(boolean backToMain) {
        int pCount = gridItemIds.get(pendingStep);

        try {
            if (itemQuantityInfo != null && itemQuantityInfo.getVisibility() == View.VISIBLE) {
                // only checks that the typed quantity can be parsed
                Double.parseDouble(itemQuantityInfo.getText().toString().replace(",", "."));
            }
        } catch (Exception e) {
            // A quantity that fails to parse is only logged; selection carries on regardless.
            e.printStackTrace();
        }

        boolean diffQ = false;
        boolean diffPrice = false;
        boolean possuiOpcoes = false;
        boolean isWeighable = false;
        PaymentDetails transactionData = null;
        ProductOptions productOptions = null;
        byte[] optionsData = null;
        // Only the first item with a matching id is used (see the break below). If none matches,
        // every flag stays false and productOptions stays null, so the flow below still reaches
        // addItem() without setting a new pending item.
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).getId() == pCount) {
                int itemCode = items.get(index).getId();
                String productInfo = items.get(index).getDescription();
                String itemName = items.get(index).getName();
                String itemId = items.get(index).getProductCode();
                // Input mode 1 means the quantity must be typed and mode 2 means the price must be
                // typed. Because inputMode is a single value, diffQ and diffPrice are never both
                // true.
                diffQ = items.get(index).getInputMode() == 1;
                // The scale is only queried when a quantity has to be typed; otherwise the item is
                // never treated as weighable.
                isWeighable = diffQ ? PaymentProcessor.getInstance(this).isWeighable(items.get(index).getProductCode()) : false;
                diffPrice = items.get(index).getInputMode() == 2;
                // These four barcode types always go to the options editor instead of being added
                // directly.
                possuiOpcoes = items.get(index).getType() == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode() ||
                        items.get(index).getType() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode() ||
                        items.get(index).getType() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() ||
                        items.get(index).getType() == PosConstants.BarcodeType.BARCODE_GRILL.getCode();
                double price = items.get(index).getPrice();
                double qtdParam = items.get(index).getQuantity();
                int quantity = items.get(index).getCount();
                // Options are built only for EAN and search types with a non-empty options list.
                // If building them fails, the user is told and productOptions is reset to null, so
                // the item falls back to the normal flow below.
                if (items.get(index).getType() == PosConstants.BarcodeType.BARCODE_EAN.getCode() || items.get(index).getType() == (PosConstants.BarcodeType.BARCODE_EAN_MARGIN.getCode()) || items.get(index).getType() == (PosConstants.BarcodeType.PRODUCT_SEARCH.getCode()) || items.get(index).getType() == (PosConstants.BarcodeType.PRODUCT_SEARCH_MARGIN.getCode())) {
                    if (items.get(index).getOptions() != null && !items.get(index).getOptions().isEmpty()) {
                        productOptions = items.get(index).buildOptions(PosSession.getInstance(this).getProductSettings());
                        optionsData = items.get(index).getOptionsData();
                        if (items.get(index).hasOptionsError()) {
                            ViewUtils.showMessage(this, getString(R.string.stErrorWhileGettingProductXML), 0);
                            productOptions = null;
                        }
                    }
                }
                transactionData = new PaymentDetails();
                transactionData.setId(itemCode);
                transactionData.setDescription(productInfo);
                transactionData.setName(itemName);
                transactionData.setQuantityRequired(diffQ);
                transactionData.setPriceRequired(diffPrice);
                transactionData.setHasOptions(possuiOpcoes);
                transactionData.setQuantity(qtdParam);
                transactionData.setPrice(price);
                transactionData.setCount(quantity);
                transactionData.setProductCode(itemId);
                transactionData.setSale(PosSession.getInstance(this).getCurrentSale());
                // When the options dialog alone will handle the item, it is not stored as pending;
                // showXmlOptions gets transactionData directly instead.
                if (productOptions == null || diffPrice || diffQ || possuiOpcoes) {
                    PosSession.getInstance(this).setPendingItem(transactionData);
                }
                break;
            }
        }
        // Routing order: built options win, then the options editor, then the quantity and price
        // dialogs. A plain item with nothing to ask is added immediately.
        if (productOptions != null) {
            showXmlOptions(productOptions, optionsData, transactionData);
        } else {
            // addItem() relies on the pending item stored above, so this call must stay after
            // setPendingItem.
            if (!diffPrice && !diffQ && !possuiOpcoes) {
                PaymentProcessor.getInstance(this).addItem();
            }
            if (possuiOpcoes) {
                showEditOptions();
            } else {
                if (diffQ) {
                    showEditQuantityDialog(isWeighable, true);
                    // The quantity dialog is opened first and the scale is read afterwards.
                    if (isWeighable) {
                        readScale();
                    }
                }
                if (diffPrice) {
                    showEditPriceDialog(true);
                }
            }
            refreshTotals();
        }
        // Returning to the main window resets pendingStep to 0, so the next selection starts again
        // from the first entry of gridItemIds.
        if (backToMain) {
            pendingStep = 0;
            productList.setVisibility(View.VISIBLE);
            actionBarLayout.setVisibility(View.VISIBLE);
            populateWindow("MainWindow");
            detailsLayout.setVisibility(View.GONE);
            currentId = 0;
            refreshGrid("MainWindow");
            cancelScheduledUpdate();
            refreshScreen();
        } else {
            if (itemDialog2 != null && itemDialog2.isShowing()) {
                itemDialog2.dismiss();
            }
        }

    }

    /**
     * Shows the cancel-sale dialog with a spinner of sales that can be cancelled.
     */
    public void showCancelSaleDialog() {

        String windowName = "CancelSaleDialog";
        String tag = "";
        AlertDialog.Builder builder = ViewUtils.setupBuilder(new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin), this, config, windowName, tag);
        View v;
        v = getLayoutInflater().inflate(R.layout.dialog_cancel_sale, null);
        builder.setView(v);

        if (cancelDialog != null) {
            cancelDialog.dismiss();
        }
        AppCompatDialog dialog = builder.create();
        // The new dialog is kept in cancelNfceDialog, while the dismiss above acts on
        // cancelDialog.
        cancelNfceDialog = dialog;
        applyFullscreenFlags(dialog);

        positionDialog(dialog, windowName);
        // Views inside an AlertDialog can only be looked up after show(), so every findViewById
        // below must stay after this call.
        dialog.show();
        styleDialog(dialog, windowName);

        config.getDefaults().getFontSize();

        saleSpinner = (Spinner) dialog.findViewById(R.id.spinnerCancelSale);

        cancelableSales = PaymentProcessor.getInstance(this).getCancelableSales();
        PaymentSpinnerAdapter adapter = new PaymentSpinnerAdapter(this, cancelableSales, config);
        saleSpinner.setAdapter(adapter);

        bindDialogActions(dialog, windowName);
        ViewUtils.applyWindowSettings(dialog, config, windowName);
        executeFunction(windowName, "");
    }

    /**
     * Asks for the customer's tax number. The suffix x changes only the window name used for the
     * builder and positioning; actions and settings are looked up under plain "ClientDialog".
     */
    public void showClientDialog(String x) {
        String windowName = String.format("%s%s", "ClientDialog", x);
        String tag = "";
        AlertDialog.Builder builder = ViewUtils.setupBuilder(new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin), this, config, windowName, tag);
        View v;
        v = getLayoutInflater().inflate(R.layout.dialog_tax_number, null);
        builder.setView(v);

        AppCompatDialog dialog = builder.create();
        addDialog = dialog;
        applyFullscreenFlags(dialog);

        positionDialog(dialog, windowName);
        dialog.show();
        styleDialog(dialog, windowName);

        int editTextSize = config.getDefaults().getFontSize();
        // A font size of 0 counts as unset and falls back to 14 sp.
        editTextSize = editTextSize != 0 ? editTextSize : 14;
        quantityInput = (EditText) dialog.findViewById(R.id.etTaxNumber);
        // The soft keyboard is suppressed, so input arrives as key events and is routed to
        // handleKeyEvent.
        disableSoftInput(quantityInput);
        quantityInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, editTextSize);
        quantityInput.requestFocus();
        quantityInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        Organization pendingCustomer = PaymentProcessor.getInstance(this).getCustomer();
        // A customer's tax number takes precedence; the stored tax number is used only when no
        // customer is set and it is non-empty.
        if (pendingCustomer != null) {
            quantityInput.setText(pendingCustomer.getTaxNumber());
        } else {
            tag = PaymentProcessor.getInstance(this).getCustomerTaxNumber();
            if (tag != null && !tag.isEmpty()) {
                quantityInput.setText(tag);
            }
        }

        bindDialogActions(dialog, "ClientDialog");
        ViewUtils.applyWindowSettings(dialog, config, "ClientDialog");
        executeFunction("ClientDialog", "");
    }

    /**
     * Generic message dialog for window "Dialog" + x. It replaces whatever cancelDialog held
     * before.
     */
    public void showOthersDialog(String x) {
        String windowName = String.format("%s%s", "Dialog", x);
        String tag = "";
        AlertDialog.Builder builder = ViewUtils.setupBuilder(new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin), this, config, windowName, tag);
        View v;
        v = getLayoutInflater().inflate(R.layout.dialog_others, null);
        builder.setView(v);

        if (cancelDialog != null) {
            cancelDialog.dismiss();
        }
        AppCompatDialog dialog = builder.create();
        cancelDialog = dialog;
        applyFullscreenFlags(dialog);

        positionDialog(dialog, windowName);
        dialog.show();
        styleDialog(dialog, windowName);

        // Font size lookup order: the window's own size, then the config default, then 14 sp; 0 at
        // any step means unset.
        int fontSizeValue = ViewUtils.getFontSize(config, windowName);
        if (fontSizeValue == 0) {
            fontSizeValue = config.getDefaults().getFontSize();
        }

        fontSizeValue = fontSizeValue != 0 ? fontSizeValue : 14;
        TextView dialogText = (TextView) dialog.findViewById(R.id.tvDialog);
        dialogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeValue);
        ArrayList<String> windowTexts = ViewUtils.getTexts(config, windowName);
        // Every non-empty text overwrites the previous one, so the last non-empty entry is what is
        // shown. Double quotes are stripped before the HTML is parsed.
        for (String value : windowTexts) {
            if (!value.isEmpty()) {
                dialogText.setText(Html.fromHtml(value.replace("\"", "")));
                dialogText.setVisibility(View.VISIBLE);
            }
        }

        ImageView dialogIcon = (ImageView) dialog.findViewById(R.id.ivDialog);
        TextView dialogIconText = (TextView) dialog.findViewById(R.id.tvDialogIcon);
        String iconName = ViewUtils.getIcon(config, windowName);
        String iconVersion = ViewUtils.getImage(config, windowName);
        // A configured image wins over an icon glyph. The lower-cased name is tried as a .png
        // under custom/ first, then as a .gif loaded through Glide. If neither file exists, the
        // image view is left unchanged.
        if (iconVersion != null && !iconVersion.isEmpty()) {
            iconVersion = iconVersion.toLowerCase();
            tag = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", iconVersion);
            File imgFile = new File(tag);
            if (imgFile.exists()) {
                Bitmap icon = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                dialogIcon.setImageBitmap(icon);
                dialogIcon.setVisibility(View.VISIBLE);
            } else {
                tag = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", iconVersion);
                imgFile = new File(tag);
                if (imgFile.exists()) {
                    Glide.with(SelfCheckoutActivity.this).load(imgFile).into(dialogIcon);
                    dialogIcon.setVisibility(View.VISIBLE);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface font_awesome_regular = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface font_awesome_solid = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface font_icons = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");
            dialogIcon.setVisibility(View.GONE);
            dialogIconText.setVisibility(View.VISIBLE);
            // Glyph lookup order: fontawesome-regular, then fontawesome-solid, then fontastic. The
            // typeface is switched at each step so it always matches the font that supplied the
            // glyph. If no font has the glyph, the last lookup's result is set with the fontastic
            // typeface.
            tag = IconFonts.findGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(dialogIconText, font_awesome_regular);
            if (tag == null || tag.isEmpty()) {
                tag = IconFonts.findGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(dialogIconText, font_awesome_solid);
                if (tag == null || tag.isEmpty()) {
                    tag = IconFonts.findGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(dialogIconText, font_icons);
                }
            }
            dialogIconText.setText(tag);
        }

        // Actions and window settings here are taken from "CancelSaleDialog", not from windowName;
        // executeFunction still uses windowName.
        bindDialogActions(dialog, "CancelSaleDialog");
        ViewUtils.applyWindowSettings(dialog, config, "CancelSaleDialog");
        executeFunction(windowName, "");
    }

    /**
     * Throws after showing the message when partner mode is off, so callers must handle the
     * exception. No dialog is built in that case.
     */
    public void showEmailDialog() throws Exception {

        if (!PosSession.getInstance(this).isPartnerEnabled()) {
            ViewUtils.showMessage(this, getResources().getString(R.string.error_partner), 0);
            throw new Exception(getResources().getString(R.string.error_partner));
        }

        String windowName = "EmailDialog";
        String tag = "";
        AlertDialog.Builder builder = ViewUtils.setupBuilder(new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin), this, config, windowName, tag);
        View v;
        v = getLayoutInflater().inflate(R.layout.dialog_email, null);
        builder.setView(v);

        if (cancelDialog != null) {
            cancelDialog.dismiss();
        }
        AppCompatDialog dialog = builder.create();
        emailDialog = dialog;
        applyFullscreenFlags(dialog);

        positionDialog(dialog, windowName);
        dialog.show();
        styleDialog(dialog, windowName);

        int fontSizeValue = ViewUtils.getFontSize(config, windowName);
        if (fontSizeValue == 0) {
            fontSizeValue = config.getDefaults().getFontSize();
        }
        fontSizeValue = fontSizeValue != 0 ? fontSizeValue : 14;

        emailInput = (EditText) dialog.findViewById(R.id.etEmail);
        disableSoftInput(emailInput);
        emailInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeValue);
        emailInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        emailInput.requestFocus();

        ArrayList<String> windowTexts = ViewUtils.getTexts(config, windowName);
        String stringName = "";
        String stringVersion = "";
        // With two or more texts, the first fills tvEmail1 and the second fills tvEmail2. With one
        // text, e.g. ["Enter e-mail"], it goes to tvEmail2 and tvEmail1 stays empty. Extra entries
        // are ignored.
        if (windowTexts.size() > 1) {
            stringName = windowTexts.get(0);
            stringVersion = windowTexts.get(1);
        } else if (windowTexts.size() > 0) {
            stringVersion = windowTexts.get(0);
        }

        TextView dialogText = (TextView) dialog.findViewById(R.id.tvEmail1);
        dialogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeValue);
        dialogText.setText(Html.fromHtml(stringName.replace("\"", "")));
        dialogText = (TextView) dialog.findViewById(R.id.tvEmail2);
        dialogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeValue);
        dialogText.setText(Html.fromHtml(stringVersion.replace("\"", "")));

        ImageView dialogIcon = (ImageView) dialog.findViewById(R.id.ivEmail);
        TextView dialogIconText = (TextView) dialog.findViewById(R.id.tvEmailIcon);
        String iconName = ViewUtils.getIcon(config, windowName);
        String iconVersion = ViewUtils.getImage(config, windowName);
        if (iconVersion != null && !iconVersion.isEmpty()) {
            iconVersion = iconVersion.toLowerCase();
            String path = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", iconVersion);
            File imgFile = new File(path);
            if (imgFile.exists()) {
                Bitmap icon = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                dialogIcon.setImageBitmap(icon);
                dialogIcon.setVisibility(View.VISIBLE);
            } else {
                path = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", iconVersion);
                imgFile = new File(path);
                if (imgFile.exists()) {
                    Glide.with(SelfCheckoutActivity.this).load(imgFile).into(dialogIcon);
                    dialogIcon.setVisibility(View.VISIBLE);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface font_awesome_regular = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface font_awesome_solid = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface font_icons = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");
            dialogIcon.setVisibility(View.GONE);
            dialogIconText.setVisibility(View.VISIBLE);
            // stringName is reused here for the glyph; the header text was already set above.
            stringName = IconFonts.findGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(dialogIconText, font_awesome_regular);
            if (stringName == null || stringName.isEmpty()) {
                stringName = IconFonts.findGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(dialogIconText, font_awesome_solid);
                if (stringName == null || stringName.isEmpty()) {
                    stringName = IconFonts.findGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(dialogIconText, font_icons);
                }
            }
            dialogIconText.setText(stringName);
        }

        bindDialogActions(dialog, "EmailDialog");
        ViewUtils.applyWindowSettings(dialog, config, "EmailDialog");
        executeFunction("EmailDialog", "");
    }

    /**
     * Shows an error. A non-empty x is displayed as plain text; otherwise the configured second
     * text is shown as HTML, with transaction tags filled in.
     */
    public void showErrorDialog(String x) {
        String windowName = "ErrorDialog";

        // Closes the ok, info and other-dialog windows first, so the error is not shown alongside
        // them.
        if (okDialog != null && okDialog.isShowing()) {
            okDialog.dismiss();
        }
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }

        String tag = "";
        AlertDialog.Builder builder = ViewUtils.setupBuilder(new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin), this, config, windowName, tag);
        View v;
        v = getLayoutInflater().inflate(R.layout.dialog_info, null);
        builder.setView(v);

        AppCompatDialog dialog = builder.create();
        errorDialog = dialog;
        applyFullscreenFlags(dialog);

        positionDialog(dialog, windowName);
        dialog.show();
        styleDialog(dialog, windowName);

        int fontSizeValue = ViewUtils.getFontSize(config, windowName);
        if (fontSizeValue == 0) {
            fontSizeValue = config.getDefaults().getFontSize();
        }
        fontSizeValue = fontSizeValue != 0 ? fontSizeValue : 14;

        ImageView dialogIcon = (ImageView) dialog.findViewById(R.id.ivInformation);
        TextView dialogText = (TextView) dialog.findViewById(R.id.tvInformation1);
        TextView dialogText2 = (TextView) dialog.findViewById(R.id.tvInformation2);
        dialogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeValue);
        dialogText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeValue);
        ArrayList<String> windowTexts = ViewUtils.getTexts(config, windowName);
        String stringName = "";
        String stringVersion = "";
        if (windowTexts.size() > 1) {
            stringName = windowTexts.get(0);
            stringVersion = windowTexts.get(1);
        } else if (windowTexts.size() > 0) {
            stringVersion = windowTexts.get(0);
        }

        dialogText.setText(Html.fromHtml(stringName.replace("\"", "")));
        if (x != null && !x.isEmpty()) {
            dialogText2.setText(x);
        } else {
            // Transaction codes, when present, replace an empty x.
            String transactionCodes = PaymentProcessor.getInstance(this).getTransactionCodes();
            if (transactionCodes != null && !transactionCodes.isEmpty()) {
                x = transactionCodes;
            }
            if (x != null && !x.isEmpty()) {
                // Codes are split on ':' and mapped to {TRANSACTION0}, {TRANSACTION1} and so on.
                // "A:B" gives TRANSACTION0=A and TRANSACTION1=B; a single code "A" fills both
                // {TRANSACTION0} and {TRANSACTION1}. Because split drops trailing empty strings,
                // ":" yields an empty array, which is why the length check is needed.
                String[] split = x.split(":");
                if (split.length > 0) {
                    ReceiptTemplate mapping = new ReceiptTemplate();
                    if (split.length == 1)
                        mapping.put("{TRANSACTION1}", split[0]);
                    int transCounter = 0;
                    for (String transaction : split) {
                        mapping.put(String.format("{TRANSACTION%s}", transCounter++), transaction);
                    }
                    stringVersion = ViewUtils.replaceTags(stringVersion, mapping);
                }
            }
            dialogText2.setText(Html.fromHtml(stringVersion.replace("\"", "")));
        }

        TextView dialogIconText = (TextView) dialog.findViewById(R.id.tvInformationIcon);
        dialogIconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeValue);
        // The icon is read from the "OkDialog" settings, not from "ErrorDialog".
        String iconName = ViewUtils.getIcon(config, "OkDialog");
        String iconVersion = ViewUtils.getImage(config, "OkDialog");
        // Unlike the other dialogs, the image view's visibility is not changed here; the image is
        // only replaced.
        if (iconVersion != null && !iconVersion.isEmpty()) {
            iconVersion = iconVersion.toLowerCase();
            tag = getExternalFilesDir(null) + String.format("/custom/%s.png", iconVersion);
            File imgFile = new File(tag);
            if (imgFile.exists()) {
                Bitmap icon = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                dialogIcon.setImageBitmap(icon);
            } else {
                tag = getExternalFilesDir(null) + String.format("/custom/%s.gif", iconVersion);
                imgFile = new File(tag);
                if (imgFile.exists()) {
                    Glide.with(SelfCheckoutActivity.this).load(imgFile).into(dialogIcon);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface font_awesome_regular = IconFonts.loadTypeface(SelfCheckoutActivity.this, "fonts/fontawesome-regular.ttf");
            Typeface font_awesome_solid = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface font_icons = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");
            dialogIcon.setVisibility(View.GONE);
            dialogIconText.setVisibility(View.VISIBLE);
            tag = IconFonts.findGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(dialogIconText, font_awesome_regular);
            if (tag == null || tag.isEmpty()) {
                tag = IconFonts.findGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(dialogIconText, font_awesome_solid);
                if (tag == null || tag.isEmpty()) {
                    tag = IconFonts.findGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(dialogIconText, font_icons);
                }
            }
            dialogIconText.setText(tag);
        } else if (PosSession.getInstance(this).getCompany() != null) {
            byte[] logoData = PosSession.getInstance(this).getCompany().getLogo();
            if (logoData != null && logoData.length > 0) {
                Bitmap icon = BitmapFactory.decodeByteArray(logoData, 0, logoData.length);
                dialogIcon.setImageBitmap(icon);
            }
        }

        bindDialogActions(dialog, "ErrorDialog");
        ViewUtils.applyWindowSettings(dialog, config, "ErrorDialog");
        executeFunction("ErrorDialog", "");
    }

}
