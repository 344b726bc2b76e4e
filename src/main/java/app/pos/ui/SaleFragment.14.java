package app.pos.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import br.com.torvelio.pdvdroid.activities.LoginActivity;
import com.bumptech.glide.Glide;
import java.io.File;
import java.util.ArrayList;

import app.grid.TextGridAdapter;
import app.grid.GridItem2;

import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.SaleItem;
import app.sync.ProgressOverlay;
import app.sync.PaymentProcessor;
import app.sync.IconFonts;
import app.sync.ReceiptData;
import app.sync.TransactionResponse;
import app.sync.ReceiptTemplate;
import app.sync.ProductOption2;
import app.sync.Limit;
import app.sync.PosConstants;

/**
 * Sale screen fragment. Every dialog follows the same sequence keyed by its settings name: build,
 * set fullscreen flags, size, show, lay out buttons, then apply outside-cancel, window commands
 * and auto-dismiss. New dialogs should keep that order.
 */
public class SaleFragment extends Fragment {

    private androidx.appcompat.app.g_2 alertDialog;

    private androidx.appcompat.app.g_2 pendingDialog;
    private EditText balanceEditText;
    private androidx.appcompat.app.b_2 demoModeDialog;
    private ProgressOverlay errorHandler;

    private ListView itemList;
    private androidx.appcompat.app.g_2 closePosDialog;
    private androidx.appcompat.app.g_2 pushOrderDialog;
    androidx.appcompat.app.g_2 loadingDialog;
    private EditText chargeField;
    private androidx.appcompat.app.g_2 cashDialog;
    private androidx.appcompat.app.g_2 quantityDialog;
    private androidx.appcompat.app.g_2 itemDialog;
    private EditText addressField2;
    private EditText codeInput;
    private EditText priceInput;
    private TextView orderInfoText;
    private GridView grid;
    private ArrayList<Limit> categoryItems;
    private ArrayList<TransactionResponse> cartItems;
    private int gridColumns;
    private ArrayList<Integer> selectedIndices;
    private EditText quantityInput;
    private int selectedItemIndex;
    private int currentMode;
    private int optionIndex;
    private SharedPreferences sp;
    private TextView statusText;
    private boolean closeAfterReturn;
    Thread t;

    /**
     * Shared by all instances. It must be set before any dialog method runs, because they read it
     * without a null check.
     */
    static ReceiptData settings;

    /**
     * Shows the configured error dialog. Open pending, loading and push-order dialogs are
     * dismissed first so the error is not left behind them. An empty message falls back to the
     * processor nickname, which fills {TRANSACTIONn} placeholders in the body.
     */
    public void showError(String alertMessage) {
        if(pendingDialog != null) {
            if(pendingDialog.isShowing())
                pendingDialog.dismiss();
        }

        if(loadingDialog != null) {
            if(loadingDialog.isShowing())
                loadingDialog.dismiss();
        }

        if(pushOrderDialog != null) {
            if(pushOrderDialog.isShowing())
                pushOrderDialog.dismiss();
        }

        androidx.appcompat.app.b_2.a_2 dialogBuilder = new androidx.appcompat.app.b_2.a_2(n(), br.com.torvelio.pdvdroid.R.style.AppTheme_DialogNoMargin);

        dialogBuilder = ViewUtils.applyTitle(dialogBuilder, n(), settings, "ErrorDialog", "");

        View view = E().inflate(br.com.torvelio.pdvdroid.R.layout.dialog_info, null);

        dialogBuilder.r(view);

        // Each call replaces the reference with a new dialog.
        alertDialog = dialogBuilder.a();

        setFullscreenFlags(alertDialog);

        sizeDialog(alertDialog, "ErrorDialog");

        // View lookups and button layout come after show().
        alertDialog.show();

        layoutButtons(alertDialog, "ErrorDialog");

        // A zero at any level means unset. The fallback is per-dialog size, then the global
        // default, then 14 sp.
        int fontSize = ViewUtils.getMaxLength(settings, "ErrorDialog");

        if(fontSize == 0)
            fontSize = settings.getDefaults().getFontSize();

        if(fontSize == 0)
            fontSize = 14;

        ImageView info = (ImageView) alertDialog.findViewById(br.com.torvelio.pdvdroid.R.id.ivInformation);

        TextView description1TextView = (TextView) alertDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvInformation1);
        TextView description2TextView = (TextView) alertDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvInformation2);

        description1TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        description2TextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        String title = "";
        String body = "";

        ArrayList<String> options = ViewUtils.getOptionList(settings, "ErrorDialog");

        // Two or more options give the title and the body. Exactly one gives only the body. None
        // leaves both empty.
        if(options.size() > 1) {
            title = options.get(0);
            body = options.get(1);
        } else if(options.size() > 0) {
            body = options.get(0);
        }

        // Double quotes are stripped before HTML parsing.
        description1TextView.setText(Html.fromHtml(title.replace("\"", "")));

        // A message passed in is shown as plain text. Only the configured body is parsed as HTML.
        if(alertMessage == null || alertMessage.isEmpty()) {
            String nickname = PaymentProcessor.getInstance(n()).getNickname();

            if (nickname == null || nickname.isEmpty())
                nickname = alertMessage;

            if (nickname != null && !nickname.isEmpty()) {
                // Example: nickname "A:B" gives {TRANSACTION0}=A and {TRANSACTION1}=B. A nickname
                // made only of ':' splits to an empty array, which leaves the body's placeholders
                // unreplaced.
                String[] tags = nickname.split(":");

                if(tags.length > 0) {
                    ReceiptTemplate template = new ReceiptTemplate();

                    // With a single tag, both {TRANSACTION1} here and {TRANSACTION0} from the loop
                    // get the same value, so templates can use either one.
                    if(tags.length == 1)
                        template.setPlaceholder("{TRANSACTION1}", tags[0]);

                    int index = 0;

                    for(String tag : tags) {
                        template.setPlaceholder(String.format("{TRANSACTION%s}", index), tag);
                        index++;
                    }

                    body = ViewUtils.applyReplacements(body, template);
                }
            }

            description2TextView.setText(Html.fromHtml(body.replace("\"", "")));
        } else {
            description2TextView.setText(alertMessage);
        }

        TextView errorIcon = (TextView) alertDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvInformationIcon);
        errorIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        String iconName = ViewUtils.getFieldValue(settings, "ErrorDialog");

        String customIcon = ViewUtils.getFieldDefault(settings, "ErrorDialog");

        // Icon precedence: a custom image named by the field default, then an icon-font glyph,
        // then the enterprise logo. When nothing matches, the image view keeps its layout default.
        if(customIcon != null && !customIcon.isEmpty()) {
            customIcon = customIcon.toLowerCase();

            // Example: "Warn" looks for custom/warn.png under the app's external files directory,
            // and custom/warn.gif if the PNG is missing.
            File customFile = new File(n().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", customIcon));

            if(customFile.exists()) {
                Bitmap customBMP = BitmapFactory.decodeFile(customFile.getAbsolutePath());

                info.setImageBitmap(customBMP);
            } else {
                File customGIF = new File(n().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", customIcon));

                if (customGIF.exists()) {
                    // The GIF goes through Glide so it can play animated. The PNG is decoded once
                    // as a still bitmap.
                    Glide.with(this).load(customGIF).into(info);
                }
            }
        } else if(iconName != null && !iconName.isEmpty()) {
            Typeface font3 = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface font2 = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface font = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontastic.ttf");

            info.setVisibility(View.GONE);
            errorIcon.setVisibility(View.VISIBLE);

            // Fonts are tried in the order regular, solid, fontastic. The typeface is applied with
            // each attempt so the face matches the set the glyph came from.
            String character = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(errorIcon, font3);

            if (character == null || character.isEmpty()) {
                character = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(errorIcon, font2);

                if (character == null || character.isEmpty()) {
                    character = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(errorIcon, font);
                }
            }

            errorIcon.setText(character);
        } else if(PosSession.getInstance(n().getApplicationContext()).getEnterprise() != null) {
            byte[] logo = PosSession.getInstance(n().getApplicationContext()).getEnterprise().getLogo();

            if(logo != null && logo.length > 0)
                info.setImageBitmap(BitmapFactory.decodeByteArray(logo, 0, logo.length));
        }

        dismissAfterDelay(alertDialog, "ErrorDialog");

        ViewUtils.disableOutsideCancel(alertDialog, settings, "ErrorDialog");

        runWindowCommands("ErrorDialog", "");
    }

    /**
     * Called when the visibility of the tab to the user changes.
     * Refreshes the order display when the fragment becomes visible and is attached to an activity.
     *
     * @param isVisibleToUser Indicates whether the fragment is visible to the user.
     */
    @Override
    public void L1(boolean isVisibleToUser) {
        super.L1(isVisibleToUser);
        if (isVisibleToUser) {
            if ( n() == null )
                return;

            newOrderDisplay();
        }
    }

    public void showGrillDialog() {
        // Returns early while the grid dialog is open, so repeated triggers do not stack dialogs
        // or reset the selection.
        if(cashDialog != null) {
            if(cashDialog.isShowing())
                return;
        }

        clearFocus();

        String caption = "";
        int category = 0;
        double amount = 0;

        // The selection starts empty each time the dialog opens.
        selectedIndices = new ArrayList<>();

        androidx.appcompat.app.b_2.a_2 dialogBuilder = new androidx.appcompat.app.b_2.a_2(n(), br.com.torvelio.pdvdroid.R.style.AppTheme_DialogNoMargin);

        View view = E().inflate(br.com.torvelio.pdvdroid.R.layout.dialog_grill, null);

        grid = (GridView) view.findViewById(br.com.torvelio.pdvdroid.R.id.gvProductGrill);

        categoryItems = new ArrayList<>();
        ArrayList<GridItem2> gridItems = new ArrayList<>();

        // Every cart entry matching the current product overwrites caption, type and price, so the
        // last match wins. Grid items, however, build up across all matches.
        for(int i=0;i<cartItems.size();i++) {
            if(cartItems.get(i).getProductId() == PosSession.getInstance(n()).getCurrentProduct().getId()) {
                categoryItems = cartItems.get(i).getOptions();
                caption = cartItems.get(i).getTitle();
                category = cartItems.get(i).getType();
                amount = cartItems.get(i).getPrice();

                for(int j=0;j<categoryItems.size();j++) {
                    gridItems.add(new GridItem2(categoryItems.get(j).getId(), categoryItems.get(j).getName(), categoryItems.get(j).getValue()));
                }
            }
        }

        gridColumns = category;

        // Only the first "EditOptionsDialog" entry counts. A configured title that is non-null but
        // empty clears the caption, so the type-based caption below is used instead.
        for(int i=0;i<settings.getDialogs().size();i++) {
            if(!((ProductOption2) settings.getDialogs().get(i)).getName().equals("EditOptionsDialog"))
                continue;

            if(((ProductOption2) settings.getDialogs().get(i)).getTitle() != null)
                caption = ((ProductOption2) settings.getDialogs().get(i)).getTitle();

            break;
        }

        // Only option products show a price in the title
        if(gridColumns != PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode() && gridColumns != PosConstants.BarcodeType.PRODUCT_OPTION.getCode())
            amount = 0;

        // Caption precedence is the configured or product title first, then the caption for the
        // type. An unknown type with no caption gets no title row.
        if(caption != null && !caption.isEmpty())
            dialogBuilder = ViewUtils.applyTotalRow(dialogBuilder, n(), settings, "EditOptionsDialog", caption, amount);
        else if(gridColumns == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() || gridColumns == PosConstants.BarcodeType.BARCODE_GRILL.getCode())
            dialogBuilder = ViewUtils.applyTotalRow(dialogBuilder, n(), settings, "EditOptionsDialog", V(br.com.torvelio.pdvdroid.R.string.stGrill), amount);
        else if(gridColumns == PosConstants.BarcodeType.PRODUCT_OPTION.getCode())
            dialogBuilder = ViewUtils.applyTotalRow(dialogBuilder, n(), settings, "EditOptionsDialog", V(br.com.torvelio.pdvdroid.R.string.stOption), amount);
        else if(gridColumns == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
            dialogBuilder = ViewUtils.applyTotalRow(dialogBuilder, n(), settings, "EditOptionsDialog", V(br.com.torvelio.pdvdroid.R.string.stOptions), amount);
            grid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        }

        // Multiple choice depends only on the type and does not depend on which caption branch
        // ran.
        if(gridColumns == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode())
            grid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

        dialogBuilder.r(view);

        cashDialog = dialogBuilder.a();

        setFullscreenFlags(cashDialog);

        sizeDialog(cashDialog, "EditOptionsDialog");

        cashDialog.show();

        layoutButtons(cashDialog, "EditOptionsDialog");

        // Create and set the GridAdapter
        TextGridAdapter adapter = new TextGridAdapter(n(), gridItems, settings);

        grid.setAdapter(adapter);

        // Set click listener
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Handle click
                toggleSelection(cashDialog, position, view);
            }
        });

        runWindowCommands("EditOptionsDialog", "");

        ViewUtils.disableOutsideCancel(cashDialog, settings, "EditOptionsDialog");

        dismissAfterDelay(cashDialog, "EditOptionsDialog");
    }

    /**
     * Edits the item at selectedItemIndex in the current sale. With no selection and a non-empty
     * list, the last row is used. With an empty list, nothing is shown. The list rows must line up
     * with the sale items.
     */
    public void editItemDialog() {
        if(selectedItemIndex < 0 && itemList != null) {
            if(itemList.getCount() > 0)
                selectedItemIndex = itemList.getCount() - 1;
        }

        if(selectedItemIndex >= 0) {
            androidx.appcompat.app.b_2.a_2 dialogBuilder = new androidx.appcompat.app.b_2.a_2(n(), br.com.torvelio.pdvdroid.R.style.AppTheme_DialogNoMargin);

            dialogBuilder = ViewUtils.applyTitle(dialogBuilder, n(), settings, "EditItemDialog", ((SaleItem) PosSession.getInstance(n()).getCurrentSale().getItems().get(selectedItemIndex)).getDescription());

            View view = E().inflate(br.com.torvelio.pdvdroid.R.layout.dialog_item_edit, null);

            dialogBuilder.r(view);

            itemDialog = dialogBuilder.a();

            setFullscreenFlags(itemDialog);

            sizeDialog(itemDialog, "EditItemDialog");

            itemDialog.show();

            layoutButtons(itemDialog, "EditItemDialog");

            int fontSize = settings.getDefaults().getFontSize();

            if (fontSize == 0)
                fontSize = 14;

            TextView quantityTitle = (TextView) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvQuantityTitle);
            quantityInput = (EditText) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.etQuantity);
            ViewUtils.applyDecimalFormat(n(), quantityInput, 1);
            configureEditKeyboard(quantityInput, false, "EditItemDialog");
            // String.format follows the default locale, so the decimal separator may be a comma.
            // That is why the total calculation swaps ',' for '.' before parsing. Example: 3
            // quantity decimals and 2.5 give "%.3f", which shows "2.500" or "2,500".
            quantityInput.setText(String.format("%." + PosSession.getInstance(n()).getQuantityDecimals() + "f", ((SaleItem) PosSession.getInstance(n()).getCurrentSale().getItems().get(selectedItemIndex)).getQuantity()));

            TextView priceTitle = (TextView) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvPriceTitle);
            priceInput = (EditText) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.etPrice);
            ViewUtils.applyDecimalFormat(n(), priceInput, 0);
            configureEditKeyboard(priceInput, false, "EditItemDialog");
            priceInput.setText(String.format("%." + PosSession.getInstance(n()).getPriceDecimals() + "f", ((SaleItem) PosSession.getInstance(n()).getCurrentSale().getItems().get(selectedItemIndex)).getUnitPrice()));

            LinearLayout totalLayout = (LinearLayout) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.llTotal);

            ViewUtils.applyLayoutColors(n(), totalLayout, settings);

            TextView totalTitle = (TextView) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvTotalTitle);
            statusText = (TextView) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvTotal);
            // The dialog opens with the stored item total. Edits then replace it with quantity
            // times price.
            statusText.setText(String.format("%." + PosSession.getInstance(n()).getPriceDecimals() + "f", ((SaleItem) PosSession.getInstance(n()).getCurrentSale().getItems().get(selectedItemIndex)).getTotal()));

            TextView discountTitle = (TextView) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvDiscountTitle);
            balanceEditText = (EditText) itemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.etDiscount);
            ViewUtils.applyDecimalFormat(n(), balanceEditText, 0);
            configureEditKeyboard(balanceEditText, false, "EditItemDialog");
            balanceEditText.setText(String.format("%." + PosSession.getInstance(n()).getPriceDecimals() + "f", ((SaleItem) PosSession.getInstance(n()).getCurrentSale().getItems().get(selectedItemIndex)).getDiscount()));

            quantityTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            quantityInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            priceTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            priceInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            totalTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            discountTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            balanceEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

            // Change the title typeface when the field gains or loses focus
            quantityInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        quantityTitle.setTypeface(quantityTitle.getTypeface(), Typeface.BOLD);
                    } else {
                        quantityTitle.setTypeface(null, Typeface.NORMAL); // Reset to normal when unfocused
                    }

                    // Post a Runnable to ensure keyboard is shown after UI is fully updated
                    quantityInput.post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager imm = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(quantityInput, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                }
            });

            // Handle key events for quantityInput
            quantityInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });

            // Change the title typeface when the field gains or loses focus
            priceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        priceTitle.setTypeface(priceTitle.getTypeface(), Typeface.BOLD);
                    } else {
                        priceTitle.setTypeface(null, Typeface.NORMAL); // Reset to normal when unfocused
                    }
                }
            });

            // Handle key events for priceInput
            priceInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });

            // Change the title typeface when the field gains or loses focus
            balanceEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        discountTitle.setTypeface(discountTitle.getTypeface(), Typeface.BOLD);
                    } else {
                        discountTitle.setTypeface(null, Typeface.NORMAL); // Reset to normal when unfocused
                    }
                }
            });

            // Handle key events for balanceEditText
            balanceEditText.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });

            // Recalculates the total in the background; an empty quantity shows zero
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Only the quantity is checked for empty here. An empty or partly
                                // typed price fails to parse, the catch below takes it, and the
                                // total keeps its previous text.
                                if (quantityInput.getText().toString().isEmpty()) {
                                    statusText.setText(String.format("%." + PosSession.getInstance(n()).getPriceDecimals() + "f", 0.0));
                                } else {
                                    // Example: quantity "2,5" and price "4" give 2.5 * 4 = 10.0,
                                    // shown as "10.00" with two price decimals. The discount is
                                    // not part of this total.
                                    double total = Double.parseDouble(quantityInput.getText().toString().replace(",", ".")) * Double.parseDouble(priceInput.getText().toString().replace(",", "."));
                                    statusText.setText(String.format("%." + PosSession.getInstance(n()).getPriceDecimals() + "f", total));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }.start();
                }
            };

            // Recalculates the total in the background; an empty price shows zero
            final Runnable rPrice = new Runnable() {
                @Override
                public void run() {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                if (priceInput.getText().toString().isEmpty()) {
                                    statusText.setText(String.format("%." + PosSession.getInstance(n()).getPriceDecimals() + "f", 0.0));
                                } else {
                                    double total = Double.parseDouble(quantityInput.getText().toString().replace(",", ".")) * Double.parseDouble(priceInput.getText().toString().replace(",", "."));
                                    statusText.setText(String.format("%." + PosSession.getInstance(n()).getPriceDecimals() + "f", total));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }.start();
                }
            };

            quantityInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    r.run();
                }

            });

            priceInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    rPrice.run();
                }

            });

            priceInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    rPrice.run();
                }

            });

            // Requesting focus fires the focus listener above, which bolds the quantity title and
            // asks for the soft keyboard.
            quantityInput.requestFocus();

            ViewUtils.disableOutsideCancel(itemDialog, settings, "EditItemDialog");

            runWindowCommands("EditItemDialog", "");

            dismissAfterDelay(itemDialog, "EditItemDialog");
        }
    }

    /**
     * Records the position so later actions target this item. The position must be a valid index
     * into the current sale items.
     */
    public void showObservationDialog(int position) {
        selectedItemIndex = position;

        androidx.appcompat.app.b_2.a_2 dialogBuilder = new androidx.appcompat.app.b_2.a_2(n(), br.com.torvelio.pdvdroid.R.style.AppTheme_DialogNoMargin);

        dialogBuilder = ViewUtils.applyTitle(dialogBuilder, n(), settings, "ObservationItemDialog", ((SaleItem) PosSession.getInstance(n()).getCurrentSale().getItems().get(position)).getDescription());

        View view = E().inflate(br.com.torvelio.pdvdroid.R.layout.dialog_observation, null);

        dialogBuilder.r(view);

        quantityDialog = dialogBuilder.a();

        setFullscreenFlags(quantityDialog);

        sizeDialog(quantityDialog, "ObservationItemDialog");

        quantityDialog.show();

        layoutButtons(quantityDialog, "ObservationItemDialog");

        int fontSize = settings.getDefaults().getFontSize();

        if (fontSize == 0)
            fontSize = 14;

        chargeField = (EditText) quantityDialog.findViewById(br.com.torvelio.pdvdroid.R.id.etObservation);
        configureEditKeyboard(chargeField, true, "ObservationItemDialog");
        // A null observation shows as an empty field.
        chargeField.setText(((SaleItem) PosSession.getInstance(n()).getCurrentSale().getItems().get(position)).getObservation());
        chargeField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        chargeField.requestFocus();

        chargeField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        ViewUtils.disableOutsideCancel(quantityDialog, settings, "ObservationItemDialog");

        runWindowCommands("ObservationItemDialog", "");

        dismissAfterDelay(quantityDialog, "ObservationItemDialog");
    }

    /**
     * Called when the fragment is resumed.
     * Recreates the activity when that was requested, sends the user to the login screen when
     * not logged in, and otherwise offers to open the POS when the layout asks for it.
     */
    @Override
    public void O0() {
        super.O0();

        // Nothing else runs on this instance after recreate(). The login and open-POS checks
        // happen on a later resume.
        if(PosSession.getInstance(n()).isCashMode()) {
            PosSession.getInstance(n()).setFlagR(false);

            s1().recreate();

            return;
        }

        if( !PosSession.getInstance(n()).isLoggedIn()) {
            Intent i = new Intent(n(), LoginActivity.class);

            M1(i);
        } else if(!PosSession.getInstance(n()).hasAllocations() && ViewUtils.hasField(settings, "OpenPosDialog")) {
            // Opening the POS is skipped while the demo-mode dialog is showing, so the two do not
            // overlap.
            if(demoModeDialog == null || !demoModeDialog.isShowing())
                openPos();
        }
    }

}
