package br.com.torvelio.pdvdroid.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.g_2;

import com.bumptech.glide.Glide;

import java.io.File;

import app.sync.PaymentProcessor;
import app.sync.PosSession;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.ViewUtils;

/**
 * Self-checkout screen. Sale data lives in PosSession and PaymentProcessor; this class only reads
 * and edits it and keeps the dialogs and totals on screen in step. The static session must be set
 * before any method that reads it runs, or those methods throw NullPointerException.
 */
public class SimpleSelfCheckoutActivity extends AppCompatActivity {

    static ReceiptData session;
    private g_2 quantityDialog;
    private TextView addQuantityText;
    private g_2 priceDialog;
    private TextView addTotalText;
    private g_2 editItemDialog;
    private g_2 addProductDialog;
    private ProgressOverlay progressOverlay;
    private g_2 paymentDialog;
    private boolean refreshPending;
    private g_2 amountDialog;
    private EditText quantityField;
    private EditText amountField;
    private EditText priceField;
    private EditText observationField;
    private TextView totalText;
    private TextView itemCountText;
    private TextView itemTotalText;
    private EditText discountField;
    private ListView itemList;
    private int editingItemIndex;
    private LinearLayout productLayout;
    private LinearLayout saleLayout;
    private LinearLayout totalsLayout;
    private g_2 checkoutDialog;
    // Identificador do tipo de pagamento
    private int paymentMethod = 0;
    private double addUnitPrice = 0.0;

    // Subtrai o valor informado do campo em foco
    private void applyDiscount(String s) {
        double d = 0, valor = 0;
        try {
            String s1 = s;

            if (s == null || s.isEmpty()) s1 = "0";
            s1 = s1.replace(",", ".");
            // Commas become dots so both decimal separators parse. String.format uses the default
            // locale and may write a comma back into the same fields.
            d = Double.parseDouble(s1);

            // Na janela de adicionar produto a quantidade nunca fica abaixo de 1
            if (addProductDialog != null && addProductDialog.isShowing() && addQuantityText != null) {
                String s3 = addQuantityText.getText().toString().replace(",", ".");
                // With the add-product dialog open, only the quantity changes and the method
                // returns. Example: "3,00" minus 1 gives 2.00. "1" minus 1 gives 0, which is
                // raised to 1, and the quantity is then hidden.
                double quantity = Double.parseDouble(!s3.isEmpty() ? s3 : "0") - d;
                if (quantity < 1.0)
                    quantity = 1.0;
                addQuantityText.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", quantity));
                if (quantity <= 1.0)
                    addQuantityText.setVisibility(View.INVISIBLE);
                else
                    addQuantityText.setVisibility(View.VISIBLE);
                if (addTotalText != null)
                    addTotalText.setText("R$ " + String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", addUnitPrice * quantity));
                return;
            }

            // Despite its name, getFocusedPriceField returns the quantity field. Results below
            // zero become 0. With no field in focus, the amount is taken off the session cash
            // amount, and only when that is above zero.
            EditText edittext = getFocusedPriceField();
            ViewUtils.applyDecimalFormat(this, edittext, 1);
            double d2;
            if (edittext != null) {
                String s2 = edittext.getText().toString().replace(",", ".");
                d2 = Double.parseDouble(!s2.isEmpty() ? s2 : "0") - d;
                if (d2 < 0.0)
                    d2 = valor;
                edittext.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", d2));
            } else {
                if (PosSession.getInstance(this).getSession().getCashAmount() > 0.0) {
                    d2 = PosSession.getInstance(this).getSession().getCashAmount();
                    d2 = d2 - d;
                    if (d2 < 0.0)
                        d2 = valor;
                    PosSession.getInstance(this).getSession().setCashAmount(d2);
                    PaymentProcessor.getInstance(this).updateSaleItem();
                    refreshTotals();
                }
            }
        } catch (Exception exception1) {
            // Any parse failure leaves fields and session unchanged apart from what was already
            // written.
            exception1.printStackTrace();
        }
    }

    // Salva a edicao do item
    private void saveItemEdit(g_2 dialog) throws Exception {
        // Called while the dialog is closed, this opens the edit dialog instead of saving.
        if (null == dialog || dialog.isShowing() == false) {
            showEditItemDialog();
            return;
        } else {
            //Get information from fields
            String sQuantity = quantityField.getText().toString();
            String sPrice = priceField.getText().toString();
            String sTotal = itemTotalText.getText().toString();
            String sDiscount = discountField.getText().toString();
            //Whether or not the field is empty
            boolean cancel = false;
            View focusView = null;
            // Check if the field is empty
            if (sQuantity.isEmpty()) {
                quantityField.setError(getString(br.com.torvelio.pdvdroid.R.string.error_field_required));
                focusView = quantityField;
                cancel = true;
            }
            // Check if the field is empty
            if (sPrice.isEmpty()) {
                priceField.setError(getString(br.com.torvelio.pdvdroid.R.string.error_field_required));
                focusView = priceField;
                cancel = true;
            }
            // If both fields are empty, focus lands on the price field, the last one checked. The
            // bare exception lets the caller tell that nothing was saved.
            if (cancel) {
                //Focus to error form
                focusView.requestFocus();
                throw new Exception();
            } else {
                // Save values from the edit form
                PosSession.getInstance(this).getSale().getItems().get(editingItemIndex).setQuantity(
                        Double.parseDouble(sQuantity.replace(",", ".")));
                PosSession.getInstance(this).getSale().getItems().get(editingItemIndex).setUnitPrice(
                        Double.parseDouble(sPrice.replace(",", ".")));
                PosSession.getInstance(this).getSale().getItems().get(editingItemIndex).setTotalPrice(
                        Double.parseDouble(sTotal.replace(",", ".")));
                PosSession.getInstance(this).getSale().getItems().get(editingItemIndex).setDiscount(
                        Double.parseDouble(sDiscount.replace(",", ".")));
                PaymentProcessor.getInstance(this).saveCurrentSale();

                refreshTotals();
                dialog.dismiss();
                // -1 marks that no item is being edited.
                editingItemIndex = -1;
            }
        }
    }

    // Ajusta os valores da cantidad
    private void applyItemDiscount(String s) {
        // Same steps as applyDiscount, but on the price, discount or amount field in focus. With
        // no such field, the amount comes off the session card amount instead of the cash amount.
        double d = 0, valor = 0;
        try {
            String s1 = s;

            if (s == null || s.isEmpty()) s1 = "0";
            s1 = s1.replace(",", ".");
            d = Double.parseDouble(s1);

            EditText edittext = getFocusedQuantityField();
            ViewUtils.applyDecimalFormat(this, edittext, 0);
            if (edittext != null) {
                String s2 = edittext.getText().toString().replace(",", ".");
                double d2 = Double.parseDouble(!s2.isEmpty() ? s2 : "0") - d;
                if (d2 < 0.0)
                    d2 = valor;
                edittext.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", d2));
            } else {
                if (PosSession.getInstance(this).getSession().getCardAmount() > 0.0) {

                    double d2 = PosSession.getInstance(this).getSession().getCardAmount();
                    d2 = d2 - d;
                    if (d2 < 0.0)
                        d2 = valor;
                    PosSession.getInstance(this).getSession().setCardAmount(d2);
                    PaymentProcessor.getInstance(this).updateSaleItem();
                    refreshTotals();
                }
            }
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
    }

    private void saveItemDescription(g_2 dialog) {
        String s = observationField.getText().toString();
        // editingItemIndex must still point at an item, so this runs before it is reset to -1.
        PosSession.getInstance(this).getSale().getItems().get(editingItemIndex).setObservations(s);
        dialog.dismiss();
        editingItemIndex = -1;
    }

    private void finishSale(int recebidoTotal) throws Exception {
        // Each failed check resets the payment processor, closes the payment dialog and throws
        // with the same message the toast shows.
        if (PosSession.getInstance(this).getSale().getItems().size() <= 0) {
            ViewUtils.showToast(this, getString(br.com.torvelio.pdvdroid.R.string.stNoProductsError), 1);
            PaymentProcessor.getInstance(this).reset();
            if (paymentDialog != null && paymentDialog.isShowing()) paymentDialog.dismiss();
            throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stNoProductsError));
        } else {
            if (paymentMethod == 0) {
                ViewUtils.showToast(this, getString(br.com.torvelio.pdvdroid.R.string.PaymentMethodRequired), 1);
                PaymentProcessor.getInstance(this).reset();
                if (paymentDialog != null && paymentDialog.isShowing()) paymentDialog.dismiss();
                throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.PaymentMethodRequired));
            }
            if (checkoutDialog != null) checkoutDialog.dismiss();
            progressOverlay.show();
            // The overlay stays visible for the whole submit. The sale is replaced and the method
            // cleared only when submitSale reports success.
            boolean success = PaymentProcessor.getInstance(this).submitSale(true, recebidoTotal);
            if (success) {
                ViewUtils.showToast(this, getString(br.com.torvelio.pdvdroid.R.string.stSaleSuccess), 1);
                PosSession.getInstance(this).startNewSale();
                paymentMethod = 0;
            }
            progressOverlay.hide();
        }
    }

    // Atualiza a lista e os totais
    private void refreshTotals() {
        refreshItemList();
        double d = computeTotal();
        totalText.setText(String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", d));
        itemCountText.setText(formatItemSummary());
        // Clears the pending flag so the screen is not refreshed again for the same state.
        refreshPending = false;
    }

    /**
     * Despite its name, this returns the price, discount or amount field in focus; the quantity
     * field is never returned. Null means no matching dialog field has focus.
     */
    private EditText getFocusedQuantityField() {
        try {
            if (editItemDialog != null && editItemDialog.isShowing() == true) {
                if (priceField != null && priceField.hasFocus()) return priceField;
                if (discountField != null && discountField.hasFocus()) return discountField;
            }
            if (priceDialog != null && priceDialog.isShowing() == true && priceField != null && priceField.hasFocus()) return priceField;
            if (amountDialog != null && amountDialog.isShowing() == true && amountField != null && amountField.hasFocus()) return amountField;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Indica se alguma opcao da configuracao tem o codigo informado
    private boolean hasOption(String code) {
        // Codes are compared with exact, case-sensitive equality.
        for (int i = 0; i < session.getOptions().size(); i++) {
            if (session.getOptions().get(i).getCode().equals(code)) {
                return true;
            }
        }
        return false;
    }

    private EditText getFocusedPriceField() {
        try {
            if (editItemDialog != null && editItemDialog.isShowing() == true && quantityField != null && quantityField.hasFocus()) return quantityField;
            if (quantityDialog != null && quantityDialog.isShowing() == true && quantityField != null && quantityField.hasFocus()) return quantityField;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String formatItemSummary() {
        double d = 0.0;
        for (int i = 0; i < PosSession.getInstance(this).getSale().getItems().size(); i++)
            d += PosSession.getInstance(this).getSale().getItems().get(i).getQuantity();
        // Example: two items with quantities 1.5 and 2 give "2 (3.50)" when getDeviceStatus() is
        // 2. The count is lines, and the bracket is the summed quantity.
        return PosSession.getInstance(this).getSale().getItems().size() + " (" + String.format("%." + PosSession.getInstance(this).getDeviceStatus() + "f", d) + ")";
    }

    private double computeTotal() {
        double d = 0.0;
        for (int i = 0; i < PosSession.getInstance(this).getSale().getItems().size(); i++) {
            // Sums stored line totals, so discounts already applied to a line are counted.
            d += PosSession.getInstance(this).getSale().getItems().get(i).getTotalPrice();
        }
        return d;
    }

    // Ativa o Modo Fullscreen no dialogo
    private void makeFullscreen(g_2 dialog) {
        if (dialog == null) return;
        Window w = dialog.getWindow();
        if (w == null) return;
        // 1024 is FLAG_FULLSCREEN and feature 1 is FEATURE_NO_TITLE. requestFeature must run
        // before the dialog's content is set, or Android throws.
        w.setFlags(1024, 1024); // activate fullscreen mode
        w.requestFeature(1); // hide title bar

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = w.getAttributes();
            // Value 1 lets the dialog draw into the display cutout on short edges. The field
            // exists only from API 28, hence the version check.
            attrs.layoutInDisplayCutoutMode = 1;
            w.setAttributes(attrs);
        }
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        // The window token comes from the focused view; with nothing focused, there is no keyboard
        // to hide.
        if (view != null) ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void showProductScreen() {
        renderSection("ProductWindow");
        saleLayout.setVisibility(View.GONE);
        itemList.setVisibility(View.GONE);
        totalsLayout.setVisibility(View.GONE);
        productLayout.setVisibility(View.VISIBLE);
        int _decimais = session.getQuantityDecimals();
        // A quantity-decimals setting of 0 is replaced by 42, which is then used as the text size
        // in sp.
        if (_decimais == 0) _decimais = 42;
        ImageView ivLogo = (ImageView) findViewById(br.com.torvelio.pdvdroid.R.id.ivLogo);
        if (PosSession.getInstance(this).getEnterprise() != null) {
            byte[] bytes = PosSession.getInstance(this).getEnterprise().getLogo();
            if (bytes != null && bytes.length > 0) {
                // decodeByteArray returns null for bytes it cannot decode, which leaves the image
                // view empty.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                ivLogo.setImageBitmap(bitmap);
            }
        }

        TextView txtScan = (TextView) findViewById(br.com.torvelio.pdvdroid.R.id.tvScan);
        txtScan.setTextSize(TypedValue.COMPLEX_UNIT_SP, _decimais);
        String sLabel = session.getNfeKey();

        if (sLabel != null && !sLabel.isEmpty()) {
            // Double quotes are stripped before the label is rendered as HTML.
            txtScan.setText(Html.fromHtml(sLabel.replace("\"", "")));
        }

        ImageView imageScan = (ImageView) findViewById(br.com.torvelio.pdvdroid.R.id.ivScan);
        String imgName = session.getAddress();

        if (imgName != null && !imgName.isEmpty()) {
            // Example: address "Promo" looks for custom/promo.png under the app's external files
            // dir, then custom/promo.gif. The GIF goes through Glide so it can animate.
            imgName = imgName.toLowerCase();
            String imgPath = getExternalFilesDir(null) + String.format("/custom/%s.png", imgName);
            File file = new File(imgPath);

            if (file.exists()) {
                Bitmap picture = BitmapFactory.decodeFile(file.getAbsolutePath());
                imageScan.setImageBitmap(picture);
            } else {
                imgPath = getExternalFilesDir(null) + String.format("/custom/%s.gif", imgName);
                file = new File(imgPath);
                if (file.exists()) {
                    Glide.with(this).load(file).into(imageScan);
                }
            }
        }
    }
}
