package br.com.torvelio.pdvdroid.activities;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import java.io.File;
import java.util.ArrayList;

import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.FiscalTextUtils;
import app.sync.ProductOptionDialog;
import app.sync.IdLabel;
import app.sync.IconFonts;
import app.sync.ReceiptData;
import app.sync.TransactionResponse;
import app.sync.ReceiptTemplate;
import app.sync.Category;

/**
 * Tela de autoatendimento.
 */
public class SimpleSelfCheckoutActivity extends AppCompatActivity {
    static ReceiptData session;
    private ArrayList<TransactionResponse> cartItems;
    private AppCompatDialog alertDialog;
    private AppCompatDialog activeDialog;
    private ProductOptionDialog printer;
    private volatile boolean dialogBusy = false;
    private AppCompatDialog cashDialog;
    private AppCompatDialog cardDialog;
    private AppCompatDialog discountDialog;
    private AppCompatDialog deleteDialog;
    private AppCompatDialog editItemDialog;
    private AppCompatDialog cancelNfceDialog;
    private AppCompatDialog passwordDialog;
    private AppCompatDialog numpadDialog;
    private AppCompatDialog clientDialog;
    private AppCompatDialog confirmDialog;
    AppCompatDialog okDialog;
    private AppCompatDialog listDialog;
    private AppCompatDialog cancelDialog;

    private AppCompatDialog emailDialog;

    private EditText codeField2;
    private EditText descriptionField;
    private EditText priceInput;
    private EditText discountInput;

    private TextView statusText;
    private TextView amountText2;
    private EditText discountInput2;

    private String barcodeBuffer = "";

    private int selectedIndex;

    private int addedItems = 0;

    private int position;

    private LinearLayout productLayout;
    private LinearLayout editLayout;
    private LinearLayout mainLayout;
    private ListView itemList;
    private ArrayList<Category> categories;
    private ArrayList<Integer> productIds;
    private ArrayList<IdLabel> itemGroups;

    /**
     * Mostra o diálogo para editar um item da venda.
     */
    public void showEditItemDialog() {
        // A negative selectedIndex falls back to the last row of itemList. With an empty or
        // missing list it stays negative and no dialog opens. hasEntryWithCode("EditItemDialog")
        // also returns early without any dialog.
        if (selectedIndex < 0 && itemList != null && itemList.getCount() > 0) {
            selectedIndex = itemList.getCount() - 1;
        }
        if (selectedIndex >= 0) {
            if (!hasEntryWithCode("EditItemDialog")) {
                return;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, br.com.torvelio.pdvdroid.R.style.AppTheme_DialogNoMargin);

            // selectedIndex must be a valid position in the sale's items here and in every later
            // get(selectedIndex) in this method, or List.get throws.
            dialogBuilder = ViewUtils.applyTitle(dialogBuilder, this, session, "EditItemDialog", PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getDescription());
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(br.com.torvelio.pdvdroid.R.layout.dialog_item_edit, null);
            dialogBuilder.setView(view);
            editItemDialog = dialogBuilder.create();
            makeFullscreen(editItemDialog);
            fitDialogToItem(editItemDialog, "EditItemDialog");
            // The dialog is shown before any findViewById. An AlertDialog only installs its
            // content view when first shown, so lookups made earlier would return null.
            editItemDialog.show();
            applyDialogLayout(editItemDialog, "EditItemDialog");

            // Obtém o tamanho de fonte configurado...
            int fontSize = session.getConfig().getFontSize();
            // A configured font size of 0 means unset and falls back to 14 sp.
            if (fontSize == 0) {
                fontSize = 14;
            }
            // Quantidade
            TextView quantityText = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvQuantityTitle);
            // priceInput is bound to etQuantity and holds the quantity, while discountInput is
            // bound to etPrice and holds the unit price. The watchers below rely on that pairing.
            priceInput = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.etQuantity);
            ViewUtils.applyDecimalFormat(this, priceInput, 1);
            disableSoftKeyboard(priceInput);
            // Quantity uses getDeviceStatus() decimal places, while price, total and discount use
            // getSettingsLimit(). For example, a limit of 2 builds "%.2f", which turns 3.5 into
            // "3.50". String.format follows the default locale, so the separator may be a comma.
            priceInput.setText(String.format("%." + PosSession.getInstance(this).getDeviceStatus() + "f", PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getQuantity()));
            // Valor unitário
            TextView priceText = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvPriceTitle);
            discountInput = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.etPrice);
            ViewUtils.applyDecimalFormat(this, discountInput, 0);
            disableSoftKeyboard(discountInput);
            discountInput.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getUnitPrice()));
            // Valor total
            LinearLayout llTotalSales = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.llTotal);
            ViewUtils.applyLayoutColors(this, llTotalSales, session);
            TextView totalText = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvTotalTitle);
            amountText2 = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvTotal);
            amountText2.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getTotalPrice()));
            // Desconto
            TextView discountText = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvDiscountTitle);
            discountInput2 = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.etDiscount);
            ViewUtils.applyDecimalFormat(this, discountInput2, 0);
            disableSoftKeyboard(discountInput2);
            discountInput2.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getDiscount()));
            quantityText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            priceInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            discountInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            totalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            amountText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            discountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            discountInput2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

            // The label of the focused field turns bold. Losing focus resets it with a null
            // typeface, which is the default family rather than the label's original one.
            priceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        quantityText.setTypeface(quantityText.getTypeface(), Typeface.BOLD);
                    } else {
                        quantityText.setTypeface(null, Typeface.NORMAL);
                    }
                }
            });
            // Hardware keys in these fields go through handleScannerKey, and its return value
            // decides whether the key is consumed.
            priceInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleScannerKey(event);
                }
            });
            discountInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        priceText.setTypeface(priceText.getTypeface(), Typeface.BOLD);
                    } else {
                        priceText.setTypeface(null, Typeface.NORMAL);
                    }
                }
            });
            discountInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleScannerKey(event);
                }
            });
            discountInput2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        discountText.setTypeface(discountText.getTypeface(), Typeface.BOLD);
                    } else {
                        discountText.setTypeface(null, Typeface.NORMAL);
                    }
                }
            });
            discountInput2.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleScannerKey(event);
                }
            });
            priceInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // The total is recomputed as quantity × unit price; the discount field does not
                // enter it. Commas become dots before parsing, so "2" and "3,50" give 2 × 3.5 =
                // 7.00 at two places. An empty quantity shows 0. Unparsable text is caught and
                // printed, leaving the total as it was.
                @Override
                public void afterTextChanged(Editable s) {
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                if (priceInput.getText().toString().isEmpty()) {
                                    amountText2.setText(String.format("%." + PosSession.getInstance(SimpleSelfCheckoutActivity.this).getSettingsLimit() + "f", 0.0));
                                } else {
                                    double total = Double.parseDouble(priceInput.getText().toString().replace(",", ".")) * Double.parseDouble(discountInput.getText().toString().replace(",", "."));
                                    amountText2.setText(String.format("%." + PosSession.getInstance(SimpleSelfCheckoutActivity.this).getSettingsLimit() + "f", total));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    t.start();
                }
            });
            discountInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                // This is the same quantity × unit price computation, triggered by unit price
                // edits. An empty unit price shows a total of 0.
                @Override
                public void afterTextChanged(Editable s) {
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                if (discountInput.getText().toString().isEmpty()) {
                                    amountText2.setText(String.format("%." + PosSession.getInstance(SimpleSelfCheckoutActivity.this).getSettingsLimit() + "f", 0.0));
                                } else {
                                    double total = Double.parseDouble(priceInput.getText().toString().replace(",", ".")) * Double.parseDouble(discountInput.getText().toString().replace(",", "."));
                                    amountText2.setText(String.format("%." + PosSession.getInstance(SimpleSelfCheckoutActivity.this).getSettingsLimit() + "f", total));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    t.start();
                }
            });
            discountInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            try {
                                if (discountInput.getText().toString().isEmpty()) {
                                    amountText2.setText(String.format("%." + PosSession.getInstance(SimpleSelfCheckoutActivity.this).getSettingsLimit() + "f", 0.0));
                                } else {
                                    double total = Double.parseDouble(priceInput.getText().toString().replace(",", ".")) * Double.parseDouble(discountInput.getText().toString().replace(",", "."));
                                    amountText2.setText(String.format("%." + PosSession.getInstance(SimpleSelfCheckoutActivity.this).getSettingsLimit() + "f", total));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    t.start();
                }
            });
            // The quantity field takes initial focus, so scanner or keypad input goes there first.
            priceInput.requestFocus();
            // Auto-dismiss, outside-touch handling and the configured function actions are applied
            // only after the dialog is built and shown.
            scheduleAutoDismiss(editItemDialog, "EditItemDialog");
            ViewUtils.disableOutsideCancel(editItemDialog, session, "EditItemDialog");
            runFunctionActions("EditItemDialog", "");
        }
    }

    /**
     * Every key-down is appended to barcodeBuffer before the Enter check, so the Enter key's own
     * character also lands in the buffer. Keys with no printable character give getUnicodeChar()
     * == 0 and add a '\0' character. The event is always passed on to super, so scanning never
     * swallows keys from focused views.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent once) {
        if (once.getAction() == KeyEvent.ACTION_DOWN) {
            char pressedKey = (char) once.getUnicodeChar();
            barcodeBuffer += pressedKey;
        }
        // Enter or DPAD_CENTER ends a scan. The buffer is cleared afterwards whether or not a
        // group matched, and even when it was empty, so a failed scan never leaks digits into the
        // next one.
        if (once.getAction() == KeyEvent.ACTION_DOWN && (once.getKeyCode() == KeyEvent.KEYCODE_ENTER || once.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
            // Enter encerra a leitura do código de barras...
            if ( ! barcodeBuffer.isEmpty()) {
                // This strips the newline carried in by the Enter key, then reduces the text with
                // FiscalTextUtils.digitsOnly. The result is what gets matched and what the
                // not-found toast shows.
                barcodeBuffer = barcodeBuffer.replace("\n", "");
                barcodeBuffer = FiscalTextUtils.digitsOnly(barcodeBuffer);

                // Search for product item group for scanned barcode...
                int i = 0;
                boolean found = false;
                // This is a linear search in list order, and the first group whose trimmed barcode
                // equals the scanned text wins. Groups with a null or empty barcode are skipped.
                // Only the stored barcode is trimmed, not the scanned one.
                while(i < itemGroups.size()) {
                    if (itemGroups.get(i).getBarcode() != null && ! itemGroups.get(i).getBarcode().isEmpty()) {
                      if(itemGroups.get(i).getBarcode().trim().equals(barcodeBuffer)) {

                        // The views switch from the product grid to the item list, and
                        // "MainWindow" is rendered before the main and edit panes are shown.
                        productLayout.setVisibility(View.GONE);
                        itemList.setVisibility(View.VISIBLE);

                        renderSection("MainWindow");

                        mainLayout.setVisibility(View.VISIBLE);
                        editLayout.setVisibility(View.VISIBLE);

                        PosSession.getInstance(this).initTracker();

                        // Open selected product group...
                        productIds.clear();
                        productIds.add(itemGroups.get(i).getId());

                        selectItem(0);
                        found = true;
                        break;
                      }
                    }
                    ++i;
                }
                if( ! found) {
                    ViewUtils.showToast(this, String.format(getString(br.com.torvelio.pdvdroid.R.string.error_product_barcode_not_found), barcodeBuffer), Toast.LENGTH_LONG);
                }
            }
            barcodeBuffer = "";
        }
        return super.dispatchKeyEvent(once);
    }

    /**
     * Mostra o diálogo para editar uma observação do item pedido.
     *
     * @param index do item indicado pelo cliente.
     */
    public void showObservationDialog(int index) {
        // The dialog is stored in deleteDialog, so the sweep in showPasswordDialog also closes it.
        // index must be a valid position in the sale's items, or List.get throws.
        selectedIndex = index;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, br.com.torvelio.pdvdroid.R.style.AppTheme_DialogNoMargin);
        dialogBuilder = ViewUtils.applyTitle(dialogBuilder, this, session, "ObservationItemDialog", PosSession.getInstance(this).getSale().getItems().get(index).getDescription());
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(br.com.torvelio.pdvdroid.R.layout.dialog_observation, null);
        dialogBuilder.setView(view);
        deleteDialog = dialogBuilder.create();
        makeFullscreen(deleteDialog);
        fitDialogToItem(deleteDialog, "ObservationItemDialog");
        // The dialog is shown before the lookup of etObservation, because the content view does
        // not exist until then.
        deleteDialog.show();
        applyDialogLayout(deleteDialog, "ObservationItemDialog");

        // Obtém o tamanho de fonte configurado...
        int fontSize = session.getConfig().getFontSize();
        if (fontSize == 0) {
            fontSize = 14;
        }
        descriptionField = deleteDialog.findViewById(br.com.torvelio.pdvdroid.R.id.etObservation);
        disableSoftKeyboard(descriptionField);
        descriptionField.setText(PosSession.getInstance(this).getSale().getItems().get(index).getObservations());
        descriptionField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        descriptionField.requestFocus();
        // Ouvinte de tecla para o campo de observação do item...
        descriptionField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleScannerKey(event);
            }
        });
        scheduleAutoDismiss(deleteDialog, "ObservationItemDialog");
        ViewUtils.disableOutsideCancel(deleteDialog, session, "ObservationItemDialog");
        runFunctionActions("ObservationItemDialog", "");
    }

    /**
     * This holds the actions run when the OkDialog closes. The dismiss listener clears it after
     * each run, so a command fires at most once.
     */
    private String infoCommand;

    /**
     * Mostra a caixa de diálogo de informações.
     */
    public void showOkDialog() {
        // Only dialogs currently showing are closed. The new dialog is then kept in confirmDialog,
        // not okDialog.
        if (okDialog != null && okDialog.isShowing()) {
            okDialog.dismiss();
        }
        if (listDialog != null && listDialog.isShowing()) {
            listDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, br.com.torvelio.pdvdroid.R.style.AppTheme_DialogNoMargin);
        dialogBuilder = ViewUtils.applyTitle(dialogBuilder, this, session, "OkDialog", "");
        LayoutInflater inflater = getLayoutInflater();
        View dialogInformation = inflater.inflate(br.com.torvelio.pdvdroid.R.layout.dialog_info, null);
        dialogBuilder.setView(dialogInformation);
        confirmDialog = dialogBuilder.create();
        makeFullscreen(confirmDialog);
        fitDialogToItem(confirmDialog, "OkDialog");
        confirmDialog.show();
        applyDialogLayout(confirmDialog, "OkDialog");

        // Obtém o tamanho de fonte configurado...
        int fontSize = ViewUtils.getMaxLength(session, "OkDialog");
        if (fontSize == 0) {
            fontSize = session.getConfig().getFontSize();
        }
        if (fontSize == 0) {
            fontSize = 14;
        }
        // Imagem de informação
        ImageView informationImage = confirmDialog.findViewById(br.com.torvelio.pdvdroid.R.id.ivInformation);
        // Texto de informação 1
        String info1 = "";
        TextView informationText1 = confirmDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvInformation1);
        // Texto de informação 2
        String info2 = "";
        TextView informationText2 = confirmDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvInformation2);
        // Ícone de informação
        TextView informationIcon = confirmDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvInformationIcon);
        informationText1.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        informationText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        ArrayList<String> options = ViewUtils.getOptionList(session, "OkDialog");
        if (options.size() > 1) {
            info1 = options.get(0);
            info2 = options.get(1);
        } else if (options.size() > 0) {
            info2 = options.get(0);
        }
        // Aplique substituições válidas para recibo em informações.
        ReceiptTemplate receiptTemplate = new ReceiptTemplate();
        if (info1 != null) {
            info1 = ViewUtils.applyReplacements(info1, receiptTemplate);
        }
        if (info2 != null) {
            info2 = ViewUtils.applyReplacements(info2, receiptTemplate);
        }

        // Double quotes are removed before the text is parsed as HTML.
        informationText1.setText(Html.fromHtml(info1.replace("\"", "")));
        informationText2.setText(Html.fromHtml(info2.replace("\"", "")));
        // Tamanho do ícone
        float iconSize = fontSize;
        informationIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSize);
        // Ícone de exibição
        String iconName = ViewUtils.getFieldValue(session, "OkDialog");
        String customImage = ViewUtils.getFieldDefault(session, "OkDialog");
        // The custom image takes priority over the icon name, and the icon name over the
        // enterprise logo. The file name is lowercased, and the .png file is tried first, then the
        // .gif. When neither exists, the image view is left as inflated.
        if (customImage != null && true == ! customImage.isEmpty()) {
            customImage = customImage.toLowerCase();
            String filePath = getExternalFilesDir(null) + String.format("/custom/%s.png", customImage);
            File file = new File(filePath);
            if (file.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                informationImage.setImageBitmap(myBitmap);
            } else {
                filePath = getExternalFilesDir(null) + String.format("/custom/%s.gif", customImage);
                file = new File(filePath);
                if (file.exists()) {
                    com.bumptech.glide.Glide.with(this).load(file).into(informationImage);
                }
            }
        } else if (iconName != null && true == !iconName.isEmpty()) {
            Typeface fontAwesome = IconFonts.loadTypeface(this, "fonts/fontawesome-regular.ttf");
            Typeface fontAwesome5 = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface fontAwesome5Brands = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");

            // Only this branch hides the image and shows the glyph view. The other branches leave
            // the inflated visibility unchanged.
            informationImage.setVisibility(View.GONE);
            informationIcon.setVisibility(View.VISIBLE);
            // Tente renderizar de acordo com o nome fornecido...
            String variant = IconFonts.findGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(informationIcon, fontAwesome);
            if (variant == null || variant.isEmpty()) {
                variant = IconFonts.findGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(informationIcon, fontAwesome5);
                if (variant == null || variant.isEmpty()) {
                    variant = IconFonts.findGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(informationIcon, fontAwesome5Brands);
                }
            }
            informationIcon.setText(variant);
        } else {
            if (PosSession.getInstance(this).getEnterprise() != null) {
                byte[] imgBytes = PosSession.getInstance(this).getEnterprise().getLogo();
                // The logo is decoded only when the enterprise exists and its logo has at least
                // one byte.
                if (imgBytes != null && imgBytes.length > 0) {
                    informationImage.setImageBitmap(BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length));
                }
            }
        }
        confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Run on dismiss...
                runActions(infoCommand);
                infoCommand = null;
            }
        });
        scheduleAutoDismiss(confirmDialog, "OkDialog");
        ViewUtils.disableOutsideCancel(confirmDialog, session, "OkDialog");
        runFunctionActions("OkDialog", "");
    }

    /**
     * Método para mostrar o diálogo de senha.
     */
    public void showPasswordDialog() {
        // Every known dialog is closed whether or not it is showing, since dismissing a dialog
        // that is not shown does nothing. This includes printer and the observation dialog held in
        // deleteDialog.
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (activeDialog != null) {
            activeDialog.dismiss();
        }
        if (cashDialog != null) {
            cashDialog.dismiss();
        }
        if (cardDialog != null) {
            cardDialog.dismiss();
        }
        if (discountDialog != null) {
            discountDialog.dismiss();
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        if (editItemDialog != null) {
            editItemDialog.dismiss();
        }
        if (cancelNfceDialog != null) {
            cancelNfceDialog.dismiss();
        }
        if (printer != null) {
            printer.dismiss();
        }
        if (numpadDialog != null) {
            numpadDialog.dismiss();
        }
        if (clientDialog != null) {
            clientDialog.dismiss();
        }
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        // dialogBusy is reset here, so the password dialog always starts with no dialog considered
        // busy.
        dialogBusy = false;
        if (okDialog != null) {
            okDialog.dismiss();
        }
        if (listDialog != null) {
            listDialog.dismiss();
        }
        if (cancelDialog != null) {
            cancelDialog.dismiss();
        }
        if (emailDialog != null) {
            emailDialog.dismiss();
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, br.com.torvelio.pdvdroid.R.style.AppTheme_DialogNoMargin);
        dialogBuilder = ViewUtils.applyTitle(dialogBuilder, this, session, "PasswordDialog", "");
        LayoutInflater inflater = getLayoutInflater();
        View dialogPassword = inflater.inflate(br.com.torvelio.pdvdroid.R.layout.dialog_password, null);
        dialogBuilder.setView(dialogPassword);
        passwordDialog = dialogBuilder.create();
        makeFullscreen(passwordDialog);
        fitDialogToItem(passwordDialog, "PasswordDialog");
        passwordDialog.show();
        applyDialogLayout(passwordDialog, "PasswordDialog");

        // Obtém o tamanho de fonte configurado...
        int fontSize = ViewUtils.getMaxLength(session, "PasswordDialog");
        if (fontSize == 0) {
            fontSize = session.getConfig().getFontSize();
        }
        if (fontSize == 0) {
            fontSize = 14;
        }
        TextView passwordText = passwordDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvPassword);
        passwordText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        // Carregue o texto do rótulo da senha...
        ArrayList<String> options = ViewUtils.getOptionList(session, "PasswordDialog");
        String caption = "";
        // The caption is the first configured option, or empty when there is none.
        if (options.size() > 0) caption = options.get(0);
        passwordText.setText(Html.fromHtml(caption.replace("\"", "")));

        codeField2 = passwordDialog.findViewById(br.com.torvelio.pdvdroid.R.id.etPassword);
        // TYPE_TEXT_VARIATION_PASSWORD masks the typed characters. The soft keyboard is then
        // disabled, so input comes from hardware keys handled by handleScannerKey.
        int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        codeField2.setInputType(inputType);
        disableSoftKeyboard(codeField2);
        codeField2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        codeField2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleScannerKey(event);
            }
        });
        codeField2.requestFocus();
        scheduleAutoDismiss(passwordDialog, "PasswordDialog");
        ViewUtils.disableOutsideCancel(passwordDialog, session, "PasswordDialog");
        runFunctionActions("PasswordDialog", "");
    }

}
