package br.com.torvelio.pdvdroid.activities;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.scanner.BarcodeScanController;
import br.com.torvelio.pdvdroid.scanner.CameraPreview;
import br.com.torvelio.pdvdroid.scanner.DecoratedBarcodeView;

import com.bumptech.glide.Glide;
import com.google.zxing.ResultPoint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import barcode.BarcodeCallback;
import barcode.BarcodeResult;

import app.sync.Category;
import app.sync.IconFonts;
import app.sync.IdLabel;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ReceiptData;
import app.sync.SaleItem;
import app.sync.SaleTicket;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;

/**
 * Self-checkout screen that opens the payment, item, price, quantity and scan dialogs. Each dialog
 * is identified by a section name such as "PaymentDialog", which is used to look up its layout,
 * font size, texts, icon and actions in the session.
 */
public class SimpleSelfCheckoutActivity extends AppCompatActivity {

    /**
     * Shared by every instance and read by all the dialogs below. It must be set before any show
     * method runs.
     */
    static ReceiptData session;

    private boolean isAddingNew;
    private AppCompatDialog alertDialog, infoDialog, confirmDialog, priceDialog, quantityDialog, cancelDialog, itemDialog;
    private EditText discountInput, codeInput, quantityInput, priceInput;
    private TextView itemSummaryText, amountText, totalText, priceInfoText, quantityInfoText;
    private double unitPrice = 0;
    private ListView itemList;
    private ArrayList<Integer> productIds;
    private LinearLayout mainLayout, editLayout, productLayout;
    private int paymentState, contentHeight, selectedIndex;
    private boolean flashlightOn;
    private ArrayList<TransactionResponse> cartItems;
    private ArrayList<Category> categories;
    private ArrayList<IdLabel> itemGroups;

    public void showPaymentDialog() {

        AlertDialog.Builder builder = ViewUtils.configureBuilder(new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin), this, session, "PaymentDialog", "");

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_payment_alt, null);

        builder.r(view);

        alertDialog = builder.a();

        showPriceDialogHelper(alertDialog);
        fitDialogToItem(alertDialog, "PaymentDialog");

        alertDialog.show();

        // The views are looked up only after show(), because an AlertDialog builds its content
        // view when it is shown. Layout fitting happens before show(), and view adjustments happen
        // after it.
        applyDialogLayout(alertDialog, "PaymentDialog");
        buildPaymentButtons(alertDialog, "PaymentDialog");

        // The font size falls back in three steps: the dialog's own size, then the style size,
        // then 14sp. For example, a section size of 0 with a style size of 18 gives 18, and both 0
        // gives 14.
        int arrangement = ViewUtils.getFontSize(session, "PaymentDialog");
        int fontSize = (arrangement != 0 ? arrangement : session.getStyle().getFontSize());
        if(fontSize == 0) {
            fontSize = 14;
        }

        TextView tvPayment = (TextView) alertDialog.findViewById(R.id.tvPayment);
        ArrayList<String> textList = ViewUtils.getTexts(session, "PaymentDialog");
        // Only the first configured text is used, and no text gives an empty label. Double quotes
        // are stripped before the HTML parse.
        String text = textList.size()>0?textList.get(0):"";
        tvPayment.setText(Html.fromHtml(text.replace("\"","")));
        tvPayment.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        TextView tvPaymentTotal = (TextView) alertDialog.findViewById(R.id.tvPaymentTotal);
        TextView tvPaymentItems = (TextView) alertDialog.findViewById(R.id.tvPaymentItems);
        TextView tvPaymentDiscount = (TextView) alertDialog.findViewById(R.id.tvPaymentDiscount);

        // The summary rows use only the style size and ignore the per-dialog size.
        int fontSize2 = session.getStyle().getFontSize();
        if(fontSize2 == 0) {
            fontSize2 = 14;
        }

        tvPaymentTotal.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize2);
        tvPaymentItems.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize2);
        tvPaymentDiscount.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize2);

        // Copies whatever the main screen's total, item summary and amount views show at this
        // moment.
        tvPaymentTotal.setText(this.totalText.getText());
        tvPaymentItems.setText(this.itemSummaryText.getText());
        tvPaymentDiscount.setText(this.amountText.getText());

        TextView tvPaymentTotal2 = (TextView) alertDialog.findViewById(R.id.tvPaymentTotalInfo);
        TextView tvPaymentItems2 = (TextView) alertDialog.findViewById(R.id.tvPaymentItemsInfo);
        TextView tvPaymentDiscount2 = (TextView) alertDialog.findViewById(R.id.tvPaymentDiscountInfo);

        tvPaymentTotal2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize2);
        tvPaymentItems2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize2);
        tvPaymentDiscount2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize2);

        runFunctionActions("PaymentDialog", "");

        PaymentProcessor.getInstance(this).sendShoppingList();

    }

    /**
     * The index points into productIds and is stored in paymentState before the lookup. Only the
     * first cart item with a matching code is handled. If nothing matches, only paymentState
     * changes.
     */
    public void selectItem(int index) {
        paymentState = index;

        int productId = productIds.get(index);
        for (int i = 0; i < cartItems.size(); i++) {
            if (cartItems.get(i).getCode() == productId) {

                // Weighable items, combos, option codes and tracked barcode items skip the item
                // dialog and refresh the cart entry directly.
                boolean isWeighable = (cartItems.get(i).getInstallments() == 1);
                boolean isCombo = (cartItems.get(i).getInstallments() == 2);
                boolean isProductOption = (cartItems.get(i).getItemCount() == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode() || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode() || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.BARCODE_GRILL.getCode());

                // A tracker is built only for the four barcode/search code types with a non-empty
                // transaction id. A null result sends the item to the item dialog like a plain
                // product.
                SaleTicket tracker = (((cartItems.get(i).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN.getCode() || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN_MARGIN.getCode() || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.PRODUCT_SEARCH.getCode() || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.PRODUCT_SEARCH_MARGIN.getCode()) && cartItems.get(i).getTransactionId() != null && !cartItems.get(i).getTransactionId().isEmpty()) ? (cartItems.get(i).execute(PosSession.getInstance(this).getReceipts())) : null);

                if (isWeighable || isCombo || isProductOption || tracker != null) {
                    refreshCartItem(true);
                } else {
                    showItemDialog(index);
                }
                break;
            }
        }
    }

    /**
     * A new item, or no selection (selectedIndex below 0), prefills the dialog from the session's
     * name and price. Otherwise it uses the selected sale item.
     */
    public void showPriceDialog(boolean isNewItem) {

        this.isAddingNew = isNewItem;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);

        String sessionName = PosSession.getInstance(this).getSession().getName();
        String itemName = "";

        if(!isNewItem && selectedIndex >= 0) {
            itemName = ((SaleItem) PosSession.getInstance(this).getSale().getItems().get(selectedIndex)).getName();
        } else {
            itemName = sessionName;
        }

        builder = ViewUtils.configureBuilder(builder, this, session, "EditPriceDialog", itemName);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_price, null);
        builder.r(view);

        priceDialog = builder.a();

        showPriceDialogHelper(priceDialog);
        fitDialogToItem(priceDialog, "EditPriceDialog");

        priceDialog.show();

        applyDialogLayout(priceDialog, "EditPriceDialog");

        int arrangement = session.getStyle().getFontSize();
        if(arrangement == 0) {
            arrangement = 14;
        }

        // The field is assigned inside the call, and the listeners below read this field.
        ViewUtils.avoidImeResize(this, priceInput = (EditText) priceDialog.findViewById(R.id.etPrice), 0);
        disableSoftKeyboard(priceInput);
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if(!isNewItem && selectedIndex >= 0) {
            // The decimal places come from getSettingsLimit, so a limit of 2 turns a price of 3.5
            // into "3.50". String.format uses the default locale, so the separator may be a comma.
            priceInput.setText(String.format("%."+ PosSession.getInstance(this).getSettingsLimit() +"f", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(selectedIndex)).getPrice()));
        } else {
            priceInput.setText(String.format("%."+ PosSession.getInstance(this).getSettingsLimit() +"f", PosSession.getInstance(this).getSession().getPrice()));
        }
        priceInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, arrangement);
        priceInput.requestFocus();
        priceInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting from the end back to 0 selects the whole text, so typing replaces the
                // value.
                priceInput.setSelection(priceInput.getText().length(), 0);
            }
        });

        priceInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // The scanner key handler decides whether the key is consumed.
                return handleScannerKey(keyEvent);
            }
        });

        scheduleAutoDismiss(priceDialog, "EditPriceDialog");
        ViewUtils.applyDialogConfig(priceDialog, session, "EditPriceDialog");
        runFunctionActions("EditPriceDialog", "");

    }

    /**
     * The details come from the first cart item matching productIds[index]. With no match, the
     * name is empty, the price is 0, no image is shown, and paymentState is left as it was.
     */
    public void showItemDialog(int index) {

        AlertDialog.Builder builder = ViewUtils.configureBuilder(new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin), this, session, "ItemDialog", "");

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_item, null);

        builder.r(view);

        itemDialog = builder.a();

        showPriceDialogHelper(itemDialog);
        fitDialogToItem(itemDialog, "ItemDialog");

        itemDialog.show();

        applyDialogLayout(itemDialog, "ItemDialog");

        int arrangement = ViewUtils.getFontSize(session, "ItemDialog");
        int fontSize = (arrangement != 0 ? arrangement : session.getStyle().getFontSize());
        if(fontSize == 0) {
            fontSize = 14;
        }

        String name = "";
        double price = 0;
        byte[] imageData = null;
        int productId = productIds.get(index);
        for (int i = 0; i < cartItems.size(); i++) {
            if (cartItems.get(i).getCode() == productId) {
                name = cartItems.get(i).getDescription();
                imageData = cartItems.get(i).getSignature();
                price = cartItems.get(i).getAmount();
                paymentState = index;
                break;
            }
        }

        ImageView imageView = (ImageView) itemDialog.findViewById(R.id.ivItem);
        TextView tvName = (TextView) itemDialog.findViewById(R.id.tvItemName);
        priceInfoText = (TextView) itemDialog.findViewById(R.id.tvItemPriceInfo);
        quantityInfoText = (TextView) itemDialog.findViewById(R.id.tvItemQuantityInfo);

        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        priceInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        quantityInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        tvName.setText(name);
        // Kept for later use while the dialog is open, and reset to 0 on dismiss.
        unitPrice = price;
        priceInfoText.setText("R$ " + String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", price));

        // An empty or missing image leaves the ImageView untouched.
        if(imageData != null && imageData.length > 0){
            Bitmap b = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            imageView.setImageBitmap(b);
        }

        scheduleAutoDismiss(itemDialog, "ItemDialog");
        ViewUtils.applyDialogConfig(itemDialog, session, "ItemDialog");
        runFunctionActions("ItemDialog", "");

        // Dismissal restores the main screen and resets paymentState and unitPrice. The pending
        // task is cancelled before a new refresh is scheduled.
        itemDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                paymentState = 0;

                cancelPendingTask();
                scheduleRefresh();
                unitPrice = 0;
                itemList.setVisibility(View.VISIBLE);
                mainLayout.setVisibility(View.VISIBLE);

                renderSection("MainWindow");
            }
        });

    }

    /**
     * Same flow as the price dialog, but the prefill falls back to 1.0 when the session quantity
     * is not positive. With 3 quantity decimals that shows "1.000".
     */
    public void showQuantityDialog(boolean autoQuantity, boolean isNewItem) {

        this.isAddingNew = isNewItem;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);

        String sessionName = PosSession.getInstance(this).getSession().getName();
        String itemName = "";

        if(!isNewItem && selectedIndex >= 0) {
            itemName = ((SaleItem) PosSession.getInstance(this).getSale().getItems().get(selectedIndex)).getName();
        } else {
            itemName = sessionName;
        }

        builder = ViewUtils.configureBuilder(builder, this, session, "EditQuantityDialog", itemName);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_quantity, null);
        builder.r(view);

        quantityDialog = builder.a();

        showPriceDialogHelper(quantityDialog);
        fitDialogToItem(quantityDialog, "EditQuantityDialog");

        quantityDialog.show();

        applyDialogLayout(quantityDialog, "EditQuantityDialog");

        int arrangement = session.getStyle().getFontSize();
        if(arrangement == 0) {
            arrangement = 14;
        }

        ViewUtils.avoidImeResize(this, quantityInput = (EditText) quantityDialog.findViewById(R.id.etQuantity), 1);
        disableSoftKeyboard(quantityInput);
        quantityInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if(!isNewItem && selectedIndex >= 0) {
            quantityInput.setText(String.format("%."+ PosSession.getInstance(this).getQuantityDecimals() +"f", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(selectedIndex)).getQuantity()));
        } else {
            quantityInput.setText(String.format("%."+ PosSession.getInstance(this).getQuantityDecimals() +"f", (PosSession.getInstance(this).getSession().getQuantity() > 0 ? PosSession.getInstance(this).getSession().getQuantity() : 1.0)));
        }
        quantityInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, arrangement);
        quantityInput.requestFocus();
        quantityInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quantityInput.setSelection(quantityInput.getText().length(), 0);
            }
        });

        quantityInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                return handleScannerKey(keyEvent);
            }
        });

        if(autoQuantity) {
            // Confirms the dialog as soon as a positive quantity is typed, when enabled
            quantityInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    // Partial entries such as "," or "." throw a NumberFormatException here. The
                    // exception is only logged, and the dialog stays open.
                    try {
                        String stringValue = text.toString();
                        if(stringValue.isEmpty()) {
                            return;
                        } else {
                            // Auto-confirm also requires the processor's closing flag. Without it,
                            // typing never confirms.
                            boolean autoPrint = PaymentProcessor.getInstance(SimpleSelfCheckoutActivity.this).getClosing();
                            if(autoPrint) {
                                // The comma is swapped because locale formatting may write one, so
                                // "2,5" parses as 2.5.
                                double d = Double.parseDouble(stringValue.replace(",", "."));
                                if(d > 0) {
                                    confirmDiscountEdit(quantityDialog);
                                }
                            }
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        scheduleAutoDismiss(quantityDialog, "EditQuantityDialog");

        ViewUtils.applyDialogConfig(quantityDialog, session, "EditQuantityDialog");
        runFunctionActions("EditQuantityDialog", "");
    }

    public void showScanDialog() {
        AlertDialog.Builder builder = ViewUtils.configureBuilder(new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin), this, session, "ScanDialog", "");

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_info_scan, null);

        builder.r(view);

        cancelDialog = builder.a();

        showPriceDialogHelper(cancelDialog);
        fitDialogToItem(cancelDialog, "ScanDialog");

        cancelDialog.show();

        applyDialogLayout(cancelDialog, "ScanDialog");

        int arrangement = ViewUtils.getFontSize(session, "ScanDialog");
        int fontSize = (arrangement != 0 ? arrangement : session.getStyle().getFontSize());
        if(fontSize == 0) {
            fontSize = 14;
        }

        ImageView image = (ImageView) cancelDialog.findViewById(R.id.ivInformation);
        TextView tvTitle = (TextView) cancelDialog.findViewById(R.id.tvInformation);
        TextView tvTitle2 = (TextView) cancelDialog.findViewById(R.id.tvInformationIcon);
        DecoratedBarcodeView barcodeView = (DecoratedBarcodeView) cancelDialog.findViewById(R.id.barcodeScanner);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The scanner is 300dp square converted to pixels with rounding. Density 2.0 gives 600px,
        // and 1.5 gives 450px.
        int scannerSizePx = (int)(300 * displayMetrics.density + 0.5f);
        fitViewLayout(barcodeView, scannerSizePx, scannerSizePx, "ScanDialog");

        image.setVisibility(View.GONE);

        BarcodeScanController scanController = new BarcodeScanController(this, barcodeView);
        scanController.initialize(getIntent(), null);
        // decodeSingle delivers one result, and the dialog is dismissed after it.
        scanController.decodeSingle(new BarcodeCallback() {
            public void barcodeResult(BarcodeResult result){
                // The camera is stopped before the lookup so no second scan arrives while the main
                // screen is rebuilt.
                flashlightOn = false;
                barcodeView.pause();
                barcodeView.reset();
                scanController.getBeepManager().playBeepSoundAndVibrate();
                String barcodeSearched = result.getText();
                // An empty scan neither selects nor shows a toast, but the dialog is still
                // dismissed below.
                if(!barcodeSearched.isEmpty()) {
                    int i = 0;
                    for(; i < itemGroups.size(); i++){
                        // Only the stored barcode is trimmed. The scanned text is compared as
                        // read.
                        if (itemGroups.get(i).getBarcode() != null  && !itemGroups.get(i).getBarcode().isEmpty() && itemGroups.get(i).getBarcode().trim().equals(barcodeSearched)) {
                            productLayout.setVisibility(View.GONE);
                            itemList.setVisibility(ListView.VISIBLE);
                            renderSection("MainWindow");
                            mainLayout.setVisibility(android.view.View.VISIBLE);
                            editLayout.setVisibility(android.view.View.VISIBLE);
                            PosSession.getInstance(SimpleSelfCheckoutActivity.this).initTracker();
                            // productIds is replaced with the single matched id so that
                            // selectItem(0) resolves to it.
                            productIds.clear();
                            productIds.add(itemGroups.get(i).getId());
                            selectItem(0);
                            break;
                        }
                    }
                    // The loop ends with i equal to the size only when nothing matched.
                    if(i >= itemGroups.size()) {
                        ViewUtils.showToast(SimpleSelfCheckoutActivity.this, String.format(SimpleSelfCheckoutActivity.this.getString(R.string.error_product_barcode_not_found), barcodeSearched), 1);
                    }
                }
                // Always dismisses, which runs the listener that releases the camera.
                cancelDialog.dismiss();
            }

            public void possibleResultPoints(List<ResultPoint> resultPoints) {}
        });
        barcodeView.getBarcodeView().addStateListener(new CameraPreview.StateListener() {
            @Override
            public void previewSized() {
                // The torch has to be reapplied whenever the preview is sized or restarted.
                if(flashlightOn) {
                    barcodeView.setTorch();
                }
            }

            @Override
            public void previewStarted() {
                if(flashlightOn) {
                    barcodeView.setTorch();
                }
            }

            @Override
            public void previewStopped() {

            }

            @Override
            public void cameraError(Exception error) {

            }

            @Override
            public void cameraClosed() {

            }
        });
        barcodeView.setVisibility(View.VISIBLE);
        barcodeView.start();

        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        ArrayList<String> textList = ViewUtils.getTexts(session, "ScanDialog");
        String text = textList.size()>0?textList.get(0):"";
        tvTitle.setText(Html.fromHtml(text.replace("\"","")));

        tvTitle2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        String iconCode = ViewUtils.getIconName(session, "ScanDialog");

        String path = ViewUtils.getImageName(session, "ScanDialog");
        if (path == null || path.isEmpty()) {

            if (iconCode != null && !iconCode.isEmpty()) {

                // All three typefaces are loaded up front. Each icon map is tried in order
                // (regular, solid, then fontastic), and the typeface applied is the one belonging
                // to the map that was searched last.
                Typeface prefixBold = IconFonts.loadTypeface(this, "fonts/fontawesome-regular.ttf");
                Typeface prefixLight = IconFonts.loadTypeface(this, "fonts/fontawesome-solid.ttf");
                Typeface prefixSolid = IconFonts.loadTypeface(this, "fonts/fontastic.ttf");

                image.setVisibility(View.GONE);
                tvTitle2.setVisibility(View.VISIBLE);
                String icon = IconFonts.findIcon("fonts/fontawesome-regular.xml", iconCode);

                IconFonts.applyTypeface(tvTitle2, prefixBold);
                if(icon == null || icon.isEmpty()) {
                    icon = IconFonts.findIcon("fonts/fontawesome-solid.xml", iconCode);
                    IconFonts.applyTypeface(tvTitle2, prefixLight);
                    if(icon == null || icon.isEmpty()) {
                        icon = IconFonts.findIcon("fonts/fontastic.xml", iconCode);
                        IconFonts.applyTypeface(tvTitle2, prefixSolid);
                    }
                }
                tvTitle2.setText(icon);
            } else {
                // With neither an image nor an icon configured, the enterprise logo is shown when
                // one exists.
                if(PosSession.getInstance(this).getEnterprise() != null) {
                    byte[] imageData = PosSession.getInstance(this).getEnterprise().getLogo();
                    if(imageData != null && imageData.length > 0){
                        Bitmap b = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        image.setImageBitmap(b);
                    }
                }
            }
        } else {
            // The custom image is looked up by lower-cased name under the app's external files dir
            // in "custom". PNG is tried first, then GIF through Glide. If neither file exists,
            // nothing is shown.
            String fileName = path.toLowerCase();
            File file = new File(getExternalFilesDir(null) + String.format("/custom/%s.png", fileName));
            if(file.exists()) {
                image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            } else {
                file = new File(getExternalFilesDir(null) + String.format("/custom/%s.gif", fileName));
                if(file.exists()) {
                    Glide.v(this).t(file).p0(image);
                }
            }
        }

        ViewUtils.applyDialogConfig(cancelDialog, session, "ScanDialog");

        scheduleAutoDismiss(cancelDialog, "ScanDialog");
        // Runs on every dismissal path: scan result, auto-dismiss or back. It pauses the view,
        // then pauses and destroys the controller so the camera is released.
        cancelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                flashlightOn = false;
                barcodeView.pause();
                scanController.pause();
                scanController.destroy();
            }
        });

        runFunctionActions("ScanDialog", "");
    }
}
