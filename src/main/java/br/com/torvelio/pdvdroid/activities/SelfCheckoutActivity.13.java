package br.com.torvelio.pdvdroid.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.scanner.DecoratedBarcodeView;

import com.bumptech.glide.Glide;
import com.google.zxing.ResultPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import barcode.BarcodeCallback;
import barcode.BarcodeResult;

import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.PendingPayment;
import app.sync.SaleItem;
import app.sync.PaymentProcessor;
import app.sync.IdLabel;
import app.sync.AppUtils;
import app.sync.IconFonts;
import app.sync.ReceiptData;
import app.sync.TransactionResponse;
import app.sync.ReceiptTemplate;
import app.sync.Category;

/**
 * Self-checkout screen whose dialogs are all styled and configured from the shared config, keyed
 * by dialog name.
 */
public class SelfCheckoutActivity extends AppCompatActivity {
    
    /**
     * Static and shared by every dialog here. It must be set before any show method runs, because
     * its style is dereferenced unguarded.
     */
    static ReceiptData config;
    private GridView productGrid;
    private ListView productList;
    private LinearLayout actionBarLayout, detailsLayout, detailsLayout2, productWindowLayout;
    private int selectedIndex, currentId, pendingStep, columnOffset;
    private int itemType, lastPosition;
    private boolean isNewItem, flashlightOn;
    int pendingProductId = 0;
    int pendingOrderId = 0;
    volatile boolean infoDismissed = false;
    private AppCompatDialog itemDialog2;
    private AppCompatDialog discountDialog, customerDialog, scanDialog;
    private AppCompatDialog okDialog, cancelDialog, paymentDialog, alertDialog;
    private AppCompatDialog confirmDialog;
    AppCompatDialog infoDialog;
    public static Activity currentActivity;
    private ArrayList<Integer> gridItemIds;
    private ArrayList<IdLabel> groupList;
    private ArrayList<Category> categoryList;
    Handler timeoutHandler;
    Runnable timeoutRunnable;
    long timestamp;
    private EditText priceInput, discountInput, obsInput;
    ImageView infoIcon;
    TextView infoLine2;
    private TextView itemPriceInfo, itemQuantityInfo;
    private ArrayList<TransactionResponse> items;
    private TextView paymentItemsText, paymentDiscountText;
    private double currentItemPrice = 0d;
    private volatile boolean dialogShowing = false;
    
    public void showEditPriceDialog(boolean newItem) {
        isNewItem = newItem;
        AlertDialog.Builder builder1 = new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin);
        String titleText = PosSession.getInstance(this).getSession().getDescription();
        // A negative selectedIndex means no sale line is selected, so the title and price fall
        // back to the session defaults.
        if (!newItem && selectedIndex >= 0) {
            SaleItem item = (SaleItem) PosSession.getInstance(this).getSale().getItems().get(selectedIndex);
            titleText = item.getDescription();
        }
        builder1 = ViewUtils.applyTitle(builder1, this, config, "EditPriceDialog", titleText);
        builder1.setView(getLayoutInflater().inflate(R.layout.dialog_price, null));
        discountDialog = builder1.create();
        applyFullscreenFlags(discountDialog);
        positionDialog(discountDialog, "EditPriceDialog");
        discountDialog.show();
        prepareDialog(discountDialog, "EditPriceDialog");
        int fontSize1 = config.getStyle().getFontSize();
        // A font size of 0 means unset and falls back to 14 sp.
        if (fontSize1 == 0) fontSize1 = 14;
        // Views are looked up only after show(), because the dialog content is installed when it
        // is shown.
        priceInput = discountDialog.findViewById(R.id.etPrice);
        ViewUtils.applyDecimalFormat(this, priceInput, 0);
        disableSoftInput(priceInput);
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (!newItem && selectedIndex >= 0) {
            SaleItem item = (SaleItem) PosSession.getInstance(this).getSale().getItems().get(selectedIndex);
            // Decimal places come from getSettingsLimit. With a limit of 2, a price of 3.5 shows
            // as "3.50".
            priceInput.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", item.getUnitPrice()));
        } else {
            priceInput.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", PosSession.getInstance(this).getSession().getPrice()));
        }
        priceInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize1);
        priceInput.requestFocus();
        priceInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // setSelection(length, 0) selects the whole text, anchored at the end, so the next
                // key typed replaces the value instead of appending to it.
                int off = SelfCheckoutActivity.this.priceInput.getText().length();
                priceInput.setSelection(off, 0);
            }
        });
        priceInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every key goes through handleKeyEvent, and its result decides whether the
                // EditText handles the key too.
                return handleKeyEvent(event);
            }
        });
        configureDialog(discountDialog, "EditPriceDialog");
        ViewUtils.disableOutsideCancel(discountDialog, config, "EditPriceDialog");
        String action = "";
        executeFunction("EditPriceDialog", action);
    }
    
    public void showItemDialog(int pos) {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin);
        String titleText = "";
        builder2 = ViewUtils.applyTitle(builder2, this, config, "ItemDialog", titleText);
        LayoutInflater inflater2 = getLayoutInflater();
        builder2.setView(inflater2.inflate(R.layout.dialog_item, null));
        itemDialog2 = builder2.create();
        applyFullscreenFlags(itemDialog2);
        positionDialog(itemDialog2, "ItemDialog");
        itemDialog2.show();
        prepareDialog(itemDialog2, "ItemDialog");
        // Font size lookup order is the dialog-specific value, then the style size, then 14 sp.
        int fontSize = ViewUtils.getMaxLength(config, "ItemDialog");
        if (fontSize == 0) fontSize = config.getStyle().getFontSize();
        if (fontSize == 0) fontSize = 14;
        // Throws if pos is outside gridItemIds.
        int id = gridItemIds.get(pos);
        String label = "";
        double price = 0d;
        byte[] bytes = null;
        // Linear search by code, first match wins. With no match the dialog shows an empty name,
        // price 0 and no image, and pendingStep keeps its previous value.
        for (int w = 0; w < items.size(); w++) {
            if (items.get(w).getCode() == id) {
                label = items.get(w).getAuthorizationCode();
                bytes = items.get(w).getSignature();
                price = items.get(w).getAmount();
                pendingStep = pos;
                break;
            }
        }
        ImageView image = itemDialog2.findViewById(R.id.ivItem);
        TextView name = itemDialog2.findViewById(R.id.tvItemName);
        itemPriceInfo = itemDialog2.findViewById(R.id.tvItemPriceInfo);
        itemQuantityInfo = itemDialog2.findViewById(R.id.tvItemQuantityInfo);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        itemPriceInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        itemQuantityInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        name.setText(label);
        currentItemPrice = price;
        itemPriceInfo.setText("R$ " + String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", price));
        // Empty or missing image bytes leave the layout's default image.
        if (bytes != null && bytes.length > 0) {
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            image.setImageBitmap(bmp);
        }
        configureDialog(itemDialog2, "ItemDialog");
        ViewUtils.disableOutsideCancel(itemDialog2, config, "ItemDialog");
        String action = "";
        executeFunction("ItemDialog", action);
        // Any dismissal of the item dialog clears the pending item state and restores the main
        // window layout. Callers should not repeat that work.
        itemDialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pendingStep = 0;
                columnOffset = 0;
                refreshGrid("MainWindow");
                cancelScheduledUpdate();
                clearSelectionState();
                currentItemPrice = 0d;
                productList.setVisibility(View.VISIBLE);
                actionBarLayout.setVisibility(View.VISIBLE);
                detailsLayout.setVisibility(View.GONE);
                populateWindow("MainWindow");
            }
        });
    }
    
    public void showEditQuantityDialog(boolean focus, boolean newItem) {
        isNewItem = newItem;
        AlertDialog.Builder builder2 = new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin);
        String titleText = PosSession.getInstance(this).getSession().getDescription();
        if (!newItem && selectedIndex >= 0) {
            SaleItem item = (SaleItem) PosSession.getInstance(this).getSale().getItems().get(selectedIndex);
            titleText = item.getDescription();
        }
        builder2 = ViewUtils.applyTitle(builder2, this, config, "EditQuantityDialog", titleText);
        builder2.setView(getLayoutInflater().inflate(R.layout.dialog_quantity, null));
        customerDialog = builder2.create();
        applyFullscreenFlags(customerDialog);
        positionDialog(customerDialog, "EditQuantityDialog");
        customerDialog.show();
        prepareDialog(customerDialog, "EditQuantityDialog");
        int fontSize2 = config.getStyle().getFontSize();
        if (fontSize2 == 0) fontSize2 = 14;
        discountInput = customerDialog.findViewById(R.id.etQuantity);
        ViewUtils.applyDecimalFormat(this, discountInput, 1);
        disableSoftInput(discountInput);
        discountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (!newItem && selectedIndex >= 0) {
            SaleItem item = (SaleItem) PosSession.getInstance(this).getSale().getItems().get(selectedIndex);
            // Decimal places for quantity come from getDeviceStatus.
            discountInput.setText(String.format("%." + PosSession.getInstance(this).getDeviceStatus() + "f", item.getQuantity()));
        } else {
            // A session quantity of zero or less defaults to 1. With 2 places that shows as
            // "1.00".
            discountInput.setText(String.format("%." + PosSession.getInstance(this).getDeviceStatus() + "f", PosSession.getInstance(this).getSession().getQuantity() > 0 ? PosSession.getInstance(this).getSession().getQuantity() : 1d));
        }
        discountInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize2);
        discountInput.requestFocus();
        discountInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int off = SelfCheckoutActivity.this.discountInput.getText().length();
                // Selects the whole content so the next key replaces the quantity.
                discountInput.setSelection(off, 0);
            }
        });
        discountInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        if (focus) {
            // This listener is attached after the initial setText, so the prefilled quantity never
            // auto-saves. Afterwards every keystroke that yields a positive number saves while the
            // processor reports closing, which can mean several saves per entry.
            discountInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }
                
                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    try {
                        String quantityStr = text.toString();
                        if (!quantityStr.isEmpty()) {
                            if (PaymentProcessor.getInstance(SelfCheckoutActivity.this).getClosing()) {
                                // Text formatted by String.format may use the locale's comma
                                // separator, so "1,5" becomes "1.5" before parsing. A parse
                                // failure lands in the catch and is only logged.
                                double quantity = Double.parseDouble(quantityStr.replace(",", "."));
                                if (quantity > 0) {
                                    saveValueInput(customerDialog);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }
        configureDialog(customerDialog, "EditQuantityDialog");
        ViewUtils.disableOutsideCancel(customerDialog, config, "EditQuantityDialog");
        String action = "";
        executeFunction("EditQuantityDialog", action);
    }
    
    public void showScanDialog() {
        String action;
        AlertDialog.Builder controller = new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin);
        String titleText = "";
        controller = ViewUtils.applyTitle(controller, this, config, "ScanDialog", titleText);
        LayoutInflater iconRegular = getLayoutInflater();
        View iconSolid = iconRegular.inflate(R.layout.dialog_info_scan, null);
        controller.setView(iconSolid);
        scanDialog = controller.create();
        applyFullscreenFlags(scanDialog);
        positionDialog(scanDialog, "ScanDialog");
        scanDialog.show();
        prepareDialog(scanDialog, "ScanDialog");
        int fontSize = ViewUtils.getMaxLength(config, "ScanDialog");
        if (fontSize == 0) fontSize = config.getStyle().getFontSize();
        if (fontSize == 0) fontSize = 14;
        ImageView icon = scanDialog.findViewById(R.id.ivInformation);
        TextView text = scanDialog.findViewById(R.id.tvInformation);
        TextView iconText = scanDialog.findViewById(R.id.tvInformationIcon);
        DecoratedBarcodeView scanner = scanDialog.findViewById(R.id.barcodeScanner);
        // Configura o tamanho do scanner em dp de forma fixa
        int sizePx = (int) (300 * getResources().getDisplayMetrics().density + 0.5f);
        layoutScannerView(scanner, sizePx, sizePx, "ScanDialog");
        icon.setVisibility(View.GONE);
        br.com.torvelio.pdvdroid.scanner.BarcodeScanController scanController = new br.com.torvelio.pdvdroid.scanner.BarcodeScanController(SelfCheckoutActivity.this, scanner);
        scanController.initFromIntent(getIntent(), null);
        scanController.startDecoding(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Pause decoding and turn the torch off first, so no second result arrives while
                // this one is handled. The dismiss at the end always runs, whether or not a
                // product matched.
                flashlightOn = false;
                scanner.pause();
                scanner.setTorchOff();
                scanController.getBeepManager().playBeepSoundAndVibrate();
                String value = result.getText();
                boolean found = false;
                if (!value.isEmpty()) {
                    for (int w = 0; w < groupList.size(); w++) {
                        if (groupList.get(w).getLabel() != null && !groupList.get(w).getLabel().isEmpty()) {
                            String label = groupList.get(w).getLabel();
                            // The scanned text must equal the trimmed label exactly. Null or empty
                            // labels are skipped, and the first match wins.
                            if (label.trim().equals(value)) {
                                detailsLayout2.setVisibility(View.GONE);
                                detailsLayout.setVisibility(View.GONE);
                                productList.setVisibility(View.VISIBLE);
                                populateWindow("MainWindow");
                                actionBarLayout.setVisibility(View.VISIBLE);
                                productWindowLayout.setVisibility(View.VISIBLE);
                                PosSession.getInstance(SelfCheckoutActivity.this).initTracker();
                                // The grid list is replaced by the single matched id, so
                                // selectItem(0) selects exactly the scanned product.
                                gridItemIds.clear();
                                gridItemIds.add(groupList.get(w).getLabelId());
                                selectItem(0);
                                found = true;
                                break;
                            }
                        }
                    }
                    // An empty scan shows no toast. The dialog just closes.
                    if (!found) {
                        ViewUtils.showToast(SelfCheckoutActivity.this, String.format(getString(R.string.error_product_barcode_not_found), value), Toast.LENGTH_LONG);
                    }
                }
                scanDialog.dismiss();
            }
            
            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
        scanner.getBarcodeView().addStateListener(new br.com.torvelio.pdvdroid.scanner.BarcodeView.CameraStateListener() {
            @Override
            public void previewStarted() {
                // The torch is re-applied on preview start and on resize only if flashlightOn is
                // set. Every result and every dismissal clears the flag.
                if (flashlightOn) {
                    scanner.setTorchOn();
                }
            }
    
            @Override
            public void previewStopped() {
                
            }
    
            @Override
            public void cameraClosed() {
                
            }
    
            @Override
            public void cameraError(Exception e) {
                
            }
    
            @Override
            public void previewSized() {
                if (flashlightOn) {
                    scanner.setTorchOn();
                }
            }
        });
        scanner.setVisibility(View.VISIBLE);
        scanner.resume();
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        ArrayList<String> values1 = ViewUtils.getOptionList(config, "ScanDialog");
        // Only the first option is used as HTML text. With no options the text is empty.
        String value1 = values1.size() > 0 ? values1.get(0) : "";
        value1 = value1.replace("\"", "");
        Spanned value = Html.fromHtml(value1);
        text.setText(value);
        
        iconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        String iconValue = ViewUtils.getFieldValue(config, "ScanDialog");
        String userImage = ViewUtils.getFieldDefault(config, "ScanDialog");
        // Same precedence as the info dialog: custom PNG, custom GIF, icon font, then the
        // enterprise logo.
        if (userImage != null && !userImage.isEmpty()) {
            userImage = userImage.toLowerCase();
            String filename = this.getExternalFilesDir(null) + String.format("/custom/%s.png", userImage);
            File f1 = new File(filename);
            if (f1.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(f1.getAbsolutePath());
                icon.setImageBitmap(bitmap);
            } else {
                filename = this.getExternalFilesDir(null) + String.format("/custom/%s.gif", userImage);
                f1 = new File(filename);
                if (f1.exists()) {
                    Glide.with(this)
                            .load(f1) // pode ser File, URL ou caminho
                            .into(icon);
                }
            }
        } else {
            if (iconValue != null && !iconValue.isEmpty()) {
                Typeface iconRegular2 = IconFonts.loadTypeface(SelfCheckoutActivity.this, "fonts/fontawesome-regular.ttf");
                Typeface iconSolid2 = IconFonts.loadTypeface(SelfCheckoutActivity.this, "fonts/fontawesome-solid.ttf");
                Typeface iconBrand = IconFonts.loadTypeface(SelfCheckoutActivity.this, "fonts/fontastic.ttf");
                icon.setVisibility(View.GONE);
                iconText.setVisibility(View.VISIBLE);
                // The typeface changes with each lookup so glyph and font stay paired. If no map
                // has the name, the fontastic typeface remains.
                String iconCode = IconFonts.getIconCode("fonts/fontawesome-regular.xml", iconValue);
                IconFonts.applyTypeface(iconText, iconRegular2);
                if (iconCode == null || iconCode.isEmpty()) {
                    iconCode = IconFonts.getIconCode("fonts/fontawesome-solid.xml", iconValue);
                    IconFonts.applyTypeface(iconText, iconSolid2);
                    if (iconCode == null || iconCode.isEmpty()) {
                        iconCode = IconFonts.getIconCode("fonts/fontastic.xml", iconValue);
                        IconFonts.applyTypeface(iconText, iconBrand);
                    }
                }
                iconText.setText(iconCode);
            } else {
                if (PosSession.getInstance(this).getEnterprise() != null) {
                    byte[] bytes = PosSession.getInstance(this).getEnterprise().getLogo();
                    if (bytes != null && bytes.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        icon.setImageBitmap(bitmap);
                    }
                }
            }
        }
        ViewUtils.disableOutsideCancel(scanDialog, config, "ScanDialog");
        configureDialog(scanDialog, "ScanDialog");
        // Dismissal by any path releases the camera and destroys the scan controller, so each
        // showScanDialog builds a fresh one.
        scanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                flashlightOn = false;
                scanner.pause();
                scanController.pause();
                scanController.destroy();
            }
        });
        action = "";
        executeFunction("ScanDialog", action);
    }

    
    public void showInfoDialog(final String name, final double value, ArrayList<PendingPayment> pendingPayments, final boolean finish, final boolean indeterminate) {
        // Close any other result dialog first, so only this info dialog is visible.
        if (paymentDialog != null && paymentDialog.isShowing()) {
            paymentDialog.dismiss();
        }
        if (okDialog != null && okDialog.isShowing()) {
            okDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
        infoDismissed = false;
        // Both flags are volatile because they are read outside the UI thread. infoDismissed is
        // reset on every call, so it only reflects the current dialog.
        dialogShowing = indeterminate;
        AlertDialog.Builder controller = new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin);
        String titleText = "";
        controller = ViewUtils.applyTitle(controller, this, config, name, titleText);
        LayoutInflater iconRegular = getLayoutInflater();
        View iconSolid = iconRegular.inflate(R.layout.dialog_info, null);
        controller.setView(iconSolid);
        infoDialog = controller.create();
        applyFullscreenFlags(infoDialog);
        positionDialog(infoDialog, name);
        // Set before show() so the listener fires for this showing.
        infoDialog.setOnShowListener(new DialogShowListener(this, finish, pendingPayments, indeterminate));
        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // An indeterminate dialog sets dialogShowing, so dismissing it skips the cancel,
                // the print and the reset of the pending ids. Those stay armed for the next info
                // dialog.
                if (dialogShowing) return;
                
                // Marca que o diálogo de info foi dismissed
                infoDismissed = true;
                
                // Cancela o timeout handler se ainda estiver rodando
                if (timeoutHandler != null && timeoutRunnable != null) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                }
                
                // Copy the pending ids before the fields are cleared below, so the background
                // thread acts on the values current at dismissal and not on later ones.
                final int prodId = pendingProductId;
                final int orderId = pendingOrderId;
                final Activity activity = SelfCheckoutActivity.this;
                
                // The PIX cancel and the receipt print run off the UI thread. The cancel is sent
                // only when both ids are nonzero, but the print runs either way. Failures are only
                // logged.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (prodId != 0 && orderId != 0) {
                                PaymentProcessor.getInstance(activity).cancelPixPayment(prodId, orderId);
                            }
                            PaymentProcessor.getInstance(activity).printReceipt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                
                pendingProductId = 0;
                pendingOrderId = 0;
            }
        });
        infoDialog.show();
        prepareDialog(infoDialog, name);
        int fontSize = ViewUtils.getMaxLength(config, name);
        if (fontSize == 0) fontSize = config.getStyle().getFontSize();
        if (fontSize == 0) fontSize = 14;
        infoIcon = infoDialog.findViewById(R.id.ivInformation);
        TextView text = infoDialog.findViewById(R.id.tvInformation1);
        infoLine2 = infoDialog.findViewById(R.id.tvInformation2);
        TextView iconText = infoDialog.findViewById(R.id.tvInformationIcon);
        
        infoLine2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        ArrayList<String> values = ViewUtils.getOptionList(config, name);
        String value1 = "", value2 = "";
        // With two or more options the first goes to the top line and the second to the bottom
        // line. With only one option it goes to the bottom line and the top line stays empty.
        if (values.size() > 1) {
            value1 = values.get(0);
            value2 = values.get(1);
        } else if (values.size() > 0) {
            value2 = values.get(0);
        }
        ReceiptTemplate template = new ReceiptTemplate();
        // Only the second line gets {VALUE} replaced, with the amount formatted to the settings
        // decimal limit.
        template.setPlaceholder("{VALUE}", AppUtils.formatDecimal(value, PosSession.getInstance(this).getSettingsLimit()));
        value2 = ViewUtils.applyReplacements(value2, template);
        // Double quotes are stripped before Html.fromHtml. Literal quotes from the option text
        // never reach the view.
        value2 = value2.replace("\"", "");
        Spanned html = Html.fromHtml(value2);
        infoLine2.setText(html);
        value1 = value1.replace("\"", "");
        html = Html.fromHtml(value1);
        text.setText(html);
        
        iconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        String iconValue = ViewUtils.getFieldValue(config, name);
        String userImage = ViewUtils.getFieldDefault(config, name);
        // Icon precedence is a custom PNG, then a custom GIF (loaded through Glide so it can
        // animate), then an icon-font name, then the enterprise logo. Custom files are looked up
        // under the app's external files dir in "custom/", with the name lower-cased.
        if (userImage != null && !userImage.isEmpty()) {
            userImage = userImage.toLowerCase();
            String filename = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", userImage);
            File f1 = new File(filename);
            if (f1.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(f1.getAbsolutePath());
                infoIcon.setImageBitmap(bitmap);
            } else {
                filename = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", userImage);
                f1 = new File(filename);
                if (f1.exists()) {
                    Glide.with(this)
                            .load(f1) // pode ser File, URL ou caminho
                            .into(infoIcon);
                }
            }
        } else {
            if (iconValue != null && !iconValue.isEmpty()) {
                Typeface iconRegular2 = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
                Typeface iconSolid2 = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
                Typeface iconBrand = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");
                infoIcon.setVisibility(View.GONE);
                iconText.setVisibility(View.VISIBLE);
                // Each lookup applies its own typeface, so the final typeface matches the font
                // whose map produced the code. If no map knows the name, the fontastic typeface
                // stays and the code may be empty.
                String iconCode = IconFonts.getIconCode("fonts/fontawesome-regular.xml", iconValue);
                IconFonts.applyTypeface(iconText, iconRegular2);
                if (iconCode == null || iconCode.isEmpty()) {
                    iconCode = IconFonts.getIconCode("fonts/fontawesome-solid.xml", iconValue);
                    IconFonts.applyTypeface(iconText, iconSolid2);
                    if (iconCode == null || iconCode.isEmpty()) {
                        iconCode = IconFonts.getIconCode("fonts/fontastic.xml", iconValue);
                        IconFonts.applyTypeface(iconText, iconBrand);
                    }
                }
                iconText.setText(iconCode);
            } else {
                if (PosSession.getInstance(this).getEnterprise() != null) {
                    byte[] bytes = PosSession.getInstance(this).getEnterprise().getLogo();
                    if (bytes != null && bytes.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        infoIcon.setImageBitmap(bitmap);
                    }
                }
            }
        }
        ViewUtils.disableOutsideCancel(infoDialog, config, name);
        executeFunction(name, "");
        configureDialog(infoDialog, name);
        
    }
    

}
