package br.com.torvelio.pdvdroid.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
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

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

import br.com.torvelio.pdvdroid.R;

import grid.GridItem;
import app.grid.TextGridAdapter;

import app.sync.Category;
import app.sync.IconFonts;
import app.sync.IdLabel;
import app.sync.Limit;
import app.sync.PaymentDetails;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ReceiptData;
import app.sync.ReceiptTemplate;
import app.sync.SaleTicket;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;

public class SimpleSelfCheckoutActivity extends AppCompatActivity {
    private TextView amountText;
    private AppCompatDialog alertDialog;
    private AppCompatDialog activeDialog;
    TextView messageText;
    private EditText emailField;
    private LinearLayout mainLayout;
    private ListView itemList;
    private AppCompatDialog numpadDialog;
    private ArrayList<IdLabel> itemGroups;
    private ArrayList<Integer> productIds;
    private ArrayList<TransactionResponse> cartItems;
    private ArrayList<Limit> optionList;
    private ArrayList<Category> categories;
    private LinearLayout productLayout;
    private int optionMode;
    private GridView gridView;
    private AppCompatDialog discountDialog;
    private TextView priceInfoText;
    private ArrayList<Integer> selectedIndexes;
    /**
     * Static, so every instance shares it; the dialogs read their titles, sizes, options and icons
     * from it by dialog name.
     */
    static ReceiptData session;
    private int paymentState;
    private AppCompatDialog emailDialog;
    private AppCompatDialog clientDialog;
    AppCompatDialog okDialog;
    private AppCompatDialog errorDialog;
    private AppCompatDialog confirmDialog;
    private int maxLength = 10;
    private EditText inputField;
    private int contentHeight;

    public void refreshCartItem(boolean label) {
        boolean pesable = false;
        boolean multiple = false;
        boolean pre = false;
        boolean weight = false;

        // paymentState is used as an index here, so it must be a valid position in productIds.
        // Otherwise get() throws before anything else runs.
        int itemIdToDelete = productIds.get(paymentState);
        PaymentDetails printInfo = null;
        SaleTicket ticket = null;
        byte[] image = null;

        try {
            if (amountText != null && amountText.getVisibility() == View.VISIBLE) {
                String qStr = amountText.getText().toString().replace(",", ".");
                Double.parseDouble(qStr);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Only the first cart item whose code matches is used (break below). With no match, ticket
        // and printInfo stay null and all flags stay false. The sale entry is then still
        // registered and totals refreshed.
        for (int i = 0; i < cartItems.size(); i++) {
            if (cartItems.get(i).getCode() == itemIdToDelete) {

                int reference = cartItems.get(i).getCode();
                String message = cartItems.get(i).getMessage();
                String authCode = cartItems.get(i).getAuthorizationCode();
                String serial = cartItems.get(i).getReceiptId();
                // Installments of 1 mark the item as pesable and 2 as multiple, so at most one of
                // the two is ever true.
                if (cartItems.get(i).getInstallments() == 1) {
                    pesable = true;
                } else {
                    pesable = false;
                }
                // The scale unit lookup is done only for pesable items; for any other item weight
                // stays false.
                if (pesable) {
                    PaymentProcessor pp = PaymentProcessor.getInstance(this);
                    weight = pp.isWeightUnit(cartItems.get(i).getReceiptId());
                } else {
                    weight = false;
                }
                multiple = cartItems.get(i).getInstallments() == 2;
                // These four barcode types need an option choice, so pre sends the flow to the
                // options dialog instead of the weight or quantity dialogs.
                if (cartItems.get(i).getItemCount() == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()
                        || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()
                        || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode()
                        || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.BARCODE_GRILL.getCode()) {
                    pre = true;
                } else {
                    pre = false;
                }
                double amount = cartItems.get(i).getAmount();
                double margin = cartItems.get(i).getFee();
                int securityPin = cartItems.get(i).getStatus();
                // An XML ticket is built only for these four types, and only with a non-empty
                // transaction id. If the item reports finished, the ticket is dropped after the
                // toast, and the item falls through to the non-ticket path.
                if ((cartItems.get(i).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN.getCode()
                        || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN_MARGIN.getCode()
                        || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.PRODUCT_SEARCH.getCode()
                        || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.PRODUCT_SEARCH_MARGIN.getCode())
                        && cartItems.get(i).getTransactionId() != null && !cartItems.get(i).getTransactionId().isEmpty()) {
                    ticket = cartItems.get(i).execute(PosSession.getInstance(this).getReceipts());
                    image = cartItems.get(i).getSignature();
                    if (cartItems.get(i).isFinished()) {
                        ViewUtils.showToast(this, getString(R.string.stErrorWhileGettingProductXML), Toast.LENGTH_SHORT);
                        ticket = null;
                    }
                }
                printInfo = new PaymentDetails();
                printInfo.setInstallmentCount(reference);
                printInfo.setPaymentMethod(message);
                printInfo.setAuthCode(authCode);
                printInfo.setCancelled(pesable);
                printInfo.setRefunded(multiple);
                printInfo.setApproved(pre);
                printInfo.setDiscount(margin);
                printInfo.setTotal(amount);
                printInfo.setQuantity(securityPin);
                printInfo.setQrCode(serial);
                printInfo.setSequence(PosSession.getInstance(this).getNextItemNumber());
                // Printer settings are stored unless a ticket will be handled by the XML dialog
                // for an item without weight, quantity or option handling.
                if (ticket == null || multiple || pesable || pre) {
                    PosSession.getInstance(this).setPrinterSettings(printInfo);
                }

                break;
            }
        }
        // With a ticket, the XML options dialog takes over and totals are not refreshed here.
        // Otherwise a plain item is registered at once, while weight, quantity and option items
        // wait for their dialogs.
        if (ticket != null) {
            showXmlOptionsDialog(ticket, image, printInfo);
        } else {
            if (!pesable && !multiple && !pre) {
                PaymentProcessor.getInstance(this).registerSaleEntry();
            }
            if (pre) {
                showOptionsDialog();
            } else {
                if (pesable) {
                    showWeightDialog(weight, true);
                    if (weight) {
                        // Scale reading starts only after the weight dialog is shown, and only
                        // when the product is sold by a weight unit.
                        startScaleReading();
                    }
                }
                if (multiple) {
                    showQuantityDialog(true);
                }
            }
            refreshTotals();
        }
        // With label set, the index resets to 0 and the main window is restored, restarting the
        // scheduled refresh. Otherwise only an open numpad is closed.
        if (label) {
            paymentState = 0;
            itemList.setVisibility(View.VISIBLE);
            mainLayout.setVisibility(View.VISIBLE);
            renderSection("MainWindow");
            cancelPendingTask();
            scheduleRefresh();
        } else if (numpadDialog != null && numpadDialog.isShowing()) {
            numpadDialog.dismiss();
        }
    }

    public void showEmailDialog() throws Exception {
        PosSession instance = PosSession.getInstance(this);

        // Throws after showing the toast when the session is not loaded, so callers must catch it;
        // no dialog is created in that case.
        if (!instance.isLoaded()) {
            String message;
            message = getResources().getString(R.string.error_partner);
            ViewUtils.showToast(this, message, Toast.LENGTH_SHORT);
            throw new Exception(message);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);
            builder = ViewUtils.applyTitle(builder, this, session, "EmailDialog", "");
            LayoutInflater inflater = getLayoutInflater();
            View yourCustomLayout = inflater.inflate(R.layout.dialog_email, null);

            builder.setView(yourCustomLayout);
            if (activeDialog != null) {
                activeDialog.dismiss();
            }
            emailDialog = builder.create();
            // Fullscreen and sizing are applied before show(). Child views are looked up only
            // after show(), because AlertDialog installs its custom view when first shown, and
            // findViewById would return null before that.
            makeFullscreen(emailDialog);
            fitDialogToItem(emailDialog, "EmailDialog");
            emailDialog.show();
            applyDialogLayout(emailDialog, "EmailDialog");

            // Font size falls back from the per-dialog value to the style size and then to 14 sp.
            // Zero means unset at each level.
            int fontSize = ViewUtils.getMaxLength(session, "EmailDialog");
            if (fontSize == 0) {
                fontSize = session.getStyle().getFontSize();
            }
            if (fontSize == 0) {
                fontSize = 14;
            }
            emailField = emailDialog.findViewById(R.id.etEmail);
            // The soft keyboard is suppressed, and key events go to handleScannerKey, so input is
            // expected from hardware keys.
            disableSoftKeyboard(emailField);
            emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            emailField.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleScannerKey(event);
                }
            });
            emailField.requestFocus();


            ArrayList<String> options = ViewUtils.getOptionList(session, "EmailDialog");
            String firstOption, secondOption;
            // With two or more options the first two fill the hint and example. With one, it goes
            // to the example and the hint is empty. Quotes are stripped before HTML parsing.
            if (options.size() > 1) {
                firstOption = options.get(0);
                secondOption = options.get(1);
            } else if (options.size() > 0) {
                firstOption = "";
                secondOption = options.get(0);
            } else {
                firstOption = "";
                secondOption = "";
            }
            TextView emailHint = emailDialog.findViewById(R.id.tvEmail1);
            emailHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            emailHint.setText(Html.fromHtml(firstOption.replace("\"", "")));
            TextView emailExample = emailDialog.findViewById(R.id.tvEmail2);
            emailExample.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            emailExample.setText(Html.fromHtml(secondOption.replace("\"", "")));
            // logo
            ImageView emailIcon = emailDialog.findViewById(R.id.ivEmail);
            TextView emailIconAwesome = emailDialog.findViewById(R.id.tvEmailIcon);
            String iconCodeAwesome = ViewUtils.getFieldValue(session, "EmailDialog");
            String iconName = ViewUtils.getFieldDefault(session, "EmailDialog");
            // A custom image name wins over a glyph code. The name is lowercased and looked up
            // under the app's external files dir: "Mail" tries custom/mail.png, then
            // custom/mail.gif. If neither exists, the icon is left as laid out.
            if (iconName != null && !iconName.isEmpty()) {
                iconName = iconName.toLowerCase();
                File file = new File(getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", iconName));
                if (file.exists()) {
                    Bitmap theBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    emailIcon.setImageBitmap(theBitmap);
                    emailIcon.setVisibility(View.VISIBLE);
                } else {
                    file = new File(getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", iconName));
                    if (file.exists()) {
                        Glide.with(this).load(file).into(emailIcon);
                        emailIcon.setVisibility(View.VISIBLE);
                    }
                }
            } else if (iconCodeAwesome != null && !iconCodeAwesome.isEmpty()) {
                Typeface regular = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
                Typeface solid = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
                Typeface brands = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");
                emailIcon.setVisibility(View.GONE);
                emailIconAwesome.setVisibility(View.VISIBLE);
                // Glyph sets are tried in order: regular, solid, then fontastic. Each typeface is
                // applied with its lookup, so the final typeface is the one that produced the
                // glyph, or fontastic if none did.
                String glyph = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconCodeAwesome);
                IconFonts.applyTypeface(emailIconAwesome, regular);
                if (glyph == null || glyph.isEmpty()) {
                    glyph = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconCodeAwesome);
                    IconFonts.applyTypeface(emailIconAwesome, solid);
                    if (glyph == null || glyph.isEmpty()) {
                        glyph = IconFonts.getIconGlyph("fonts/fontastic.xml", iconCodeAwesome);
                        IconFonts.applyTypeface(emailIconAwesome, brands);
                    }
                }
                emailIconAwesome.setText(glyph);
            }
            // Auto-dismiss, outside-cancel and function actions are set up last, after the dialog
            // content is filled.
            scheduleAutoDismiss(emailDialog, "EmailDialog");
            ViewUtils.disableOutsideCancel(emailDialog, session, "EmailDialog");
            runFunctionActions("EmailDialog", "");
        }
    }

    public void showErrorDialog(String informationMessage) {
        // Any open confirm, ok or active dialog is closed first so the error dialog is the only
        // one on screen.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        if (okDialog != null && okDialog.isShowing()) {
            okDialog.dismiss();
        }
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, this, session, "ErrorDialog", "");
        LayoutInflater inflater = getLayoutInflater();
        View yourCustomLayout = inflater.inflate(R.layout.dialog_info, null);
        builder.setView(yourCustomLayout);
        errorDialog = builder.create();
        makeFullscreen(errorDialog);
        fitDialogToItem(errorDialog, "ErrorDialog");
        errorDialog.show();
        applyDialogLayout(errorDialog, "ErrorDialog");

        int fontSize = ViewUtils.getMaxLength(session, "ErrorDialog");
        if (fontSize == 0) {
            fontSize = session.getStyle().getFontSize();
        }
        if (fontSize == 0) {
            fontSize = 14;
        }
        ImageView informationIcon = errorDialog.findViewById(R.id.ivInformation);
        TextView informationTitle = errorDialog.findViewById(R.id.tvInformation1);
        TextView informationDetail = errorDialog.findViewById(R.id.tvInformation2);
        informationTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        informationDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        ArrayList<String> options = ViewUtils.getOptionList(session, "ErrorDialog");
        String infoFirstTitle = "";
        String infoFirstDetail = "";
        if (options.size() > 1) {
            infoFirstTitle = options.get(0);
            infoFirstDetail = options.get(1);
        } else if (options.size() > 0) {
            infoFirstTitle = "";
            infoFirstDetail = options.get(0);
        } else {
            infoFirstTitle = "";
            infoFirstDetail = "";
        }
        informationTitle.setText(android.text.Html.fromHtml(infoFirstTitle.replace("\"", "")));
        // A caller-supplied message is shown as plain text, skipping the HTML template. Only the
        // template path goes through Html.fromHtml.
        if (informationMessage != null && !informationMessage.isEmpty()) {
            informationDetail.setText(informationMessage);
        } else {
            // Transaction parts are separated by ':' and fill the {TRANSACTIONn} placeholders
            String paymentDetails = PaymentProcessor.getInstance(this).getNickname();
            if (paymentDetails == null || paymentDetails.isEmpty()) {
                paymentDetails = informationMessage;
            }
            if (paymentDetails != null && !paymentDetails.isEmpty()) {
                // String.split drops trailing empty parts, and a lone ":" gives an empty array,
                // hence the length check below. Example: "a:b" gives two parts, "a::" gives one.
                String[] myExpensesParts = paymentDetails.split(":");
                if (myExpensesParts.length > 0) {
                    ReceiptTemplate templateSubstitutions = new ReceiptTemplate();

                    if (myExpensesParts.length == 1) {
                        templateSubstitutions.setPlaceholder("{TRANSACTION1}", myExpensesParts[0]);
                    }
                    int transNum = 0;
                    for (String transPart : myExpensesParts) {
                        // The loop numbers placeholders from zero. "a:b" sets {TRANSACTION0}=a and
                        // {TRANSACTION1}=b. A single part "a" fills both {TRANSACTION1} (above)
                        // and {TRANSACTION0} with "a".
                        templateSubstitutions.setPlaceholder(String.format("{TRANSACTION%s}", transNum), transPart);
                        transNum++;
                    }
                    infoFirstDetail = ViewUtils.applyReplacements(infoFirstDetail, templateSubstitutions);
                }
            }
            informationDetail.setText(android.text.Html.fromHtml(infoFirstDetail.replace("\"", "")));
        }

        // logo
        TextView informationIconSolid = errorDialog.findViewById(R.id.tvInformationIcon);
        informationIconSolid.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        String iconCodeAwesome = ViewUtils.getFieldValue(session, "OkDialog");
        String iconName = ViewUtils.getFieldDefault(session, "OkDialog");
        if (iconName != null && !iconName.isEmpty()) {
            iconName = iconName.toLowerCase();
            File file = new File(getExternalFilesDir(null) + String.format("/custom/%s.png", iconName));
            if (file.exists()) {
                Bitmap theBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                informationIcon.setImageBitmap(theBitmap);
            } else {
                file = new File(getExternalFilesDir(null) + String.format("/custom/%s.gif", iconName));
                if (file.exists()) {
                    Glide.with(this).load(file).into(informationIcon);
                }
            }
        } else if (iconCodeAwesome != null && !iconCodeAwesome.isEmpty()) {
            Typeface regular = IconFonts.loadTypeface(this, "fonts/fontawesome-regular.ttf");
            Typeface solid = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface brands = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");
            informationIcon.setVisibility(View.GONE);
            informationIconSolid.setVisibility(View.VISIBLE);
            String glyph = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconCodeAwesome);
            IconFonts.applyTypeface(informationIconSolid, regular);
            if (glyph == null || glyph.isEmpty()) {
                glyph = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconCodeAwesome);
                IconFonts.applyTypeface(informationIconSolid, solid);
                if (glyph == null || glyph.isEmpty()) {
                    glyph = IconFonts.getIconGlyph("fonts/fontastic.xml", iconCodeAwesome);
                    IconFonts.applyTypeface(informationIconSolid, brands);
                }
            }
            informationIconSolid.setText(glyph);
        } else {
            // With no image name and no glyph code, the enterprise logo is shown when one is
            // stored with a non-empty byte array.
            if (PosSession.getInstance(this).getEnterprise() != null) {
                byte[] imageBytes = PosSession.getInstance(this).getEnterprise().getLogo();
                if (imageBytes != null && imageBytes.length > 0) {
                    Bitmap theBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    informationIcon.setImageBitmap(theBitmap);
                }
            }
        }

        scheduleAutoDismiss(errorDialog, "ErrorDialog");
        ViewUtils.disableOutsideCancel(errorDialog, session, "ErrorDialog");
        runFunctionActions("ErrorDialog", "");
    }

    public void showOptionsDialog() {
        // An options dialog already on screen is left as is, so its selection is not reset by a
        // repeated call.
        if (discountDialog != null && discountDialog.isShowing()) {
            return;
        }
        // Each new options dialog starts with an empty selection.
        selectedIndexes = new ArrayList<>();
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);
        LayoutInflater inflater = getLayoutInflater();
        View yourCustomLayout = inflater.inflate(R.layout.dialog_grill_alt, null);
        gridView = yourCustomLayout.findViewById(R.id.gvProductGrill);
        int itemCount = 0;
        double amount = 0;
        String buttonLabel = "";
        byte[] image = null;
        ArrayList<GridItem> items = new ArrayList<>();
        optionList = new ArrayList<>();
        for (int i = 0; i < cartItems.size(); i++) {
            // There is no break, so every cart item matching the session id appends its options.
            // The other values come from the last match.
            if (cartItems.get(i).getCode() == PosSession.getInstance(this).getSession().getSessionId()) {
                optionList = cartItems.get(i).getEntries();
                itemCount = cartItems.get(i).getItemCount();
                buttonLabel = cartItems.get(i).getAuthorizationCode();
                amount = cartItems.get(i).getAmount();
                image = cartItems.get(i).getSignature();

                for (int j = 0; j < optionList.size(); j++) {
                    GridItem item = new GridItem(optionList.get(j).getName(), optionList.get(j).getCode(), optionList.get(j).getMin());
                    items.add(item);
                }
            }
        }
        // optionMode keeps the barcode type. Only PRODUCT_OPTIONS allows picking several options;
        // other types keep the grid's default choice mode.
        optionMode = itemCount;
        if (itemCount == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
            gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        }
        builder.setView(yourCustomLayout);
        discountDialog = builder.create();
        makeFullscreen(discountDialog);
        fitDialogToItem(discountDialog, "EditOptionsDialog");
        discountDialog.show();
        applyDialogLayout(discountDialog, "EditOptionsDialog");

        int fontSize = ViewUtils.getMaxLength(session, "ItemDialog");
        if (fontSize == 0) {
            fontSize = session.getStyle().getFontSize();
        }
        if (fontSize == 0) {
            fontSize = 14;
        }
        ImageView itemIcon = discountDialog.findViewById(R.id.ivItem);
        TextView itemTitle = discountDialog.findViewById(R.id.tvItemName);
        priceInfoText = discountDialog.findViewById(R.id.tvItemPriceInfo);
        itemTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        priceInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        itemTitle.setText(buttonLabel);
        // Decimal places come from the settings limit, and String.format uses the default locale.
        // For example, limit 2 and 12.5 give "R$ 12.50", or "R$ 12,50" under a pt-BR locale.
        priceInfoText.setText("R$ " + String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", amount));
        if (image != null && image.length > 0) {
            Bitmap theBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

            itemIcon.setImageBitmap(theBitmap);
        }
        TextGridAdapter adapter = new TextGridAdapter(this, items, session);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleOptionSelection(discountDialog, position, view);
            }
        });
        scheduleAutoDismiss(discountDialog, "EditOptionsDialog");
        ViewUtils.disableOutsideCancel(discountDialog, session, "EditOptionsDialog");
        runFunctionActions("EditOptionsDialog", "");
    }

    public void clickButton(View v) {
        // Each keypad press cancels the pending task and schedules a new refresh.
        cancelPendingTask();
        scheduleRefresh();
        EditText codeField = getFocusedPriceField();
        ViewUtils.applyDecimalFormat(this, codeField, 0);
        if (codeField != null) {
            // Only digit buttons append text; other ids change nothing, but the caret is still
            // moved to the end.
            switch (v.getId()) {
                case R.id.Button0:
                    codeField.setText(codeField.getText() + "0");
                    break;

                case R.id.Button1:
                    codeField.setText(codeField.getText() + "1");
                    break;

                case R.id.Button2:
                    codeField.setText(codeField.getText() + "2");
                    break;

                case R.id.Button3:
                    codeField.setText(codeField.getText() + "3");
                    break;

                case R.id.Button4:
                    codeField.setText(codeField.getText() + "4");
                    break;

                case R.id.Button5:
                    codeField.setText(codeField.getText() + "5");
                    break;

                case R.id.Button6:
                    codeField.setText(codeField.getText() + "6");
                    break;

                case R.id.Button7:
                    codeField.setText(codeField.getText() + "7");
                    break;

                case R.id.Button8:
                    codeField.setText(codeField.getText() + "8");
                    break;

                case R.id.Button9:
                    codeField.setText(codeField.getText() + "9");
                    break;
            }
            // The caret is kept at the end so the next digit is appended after the last one.
            codeField.setSelection(codeField.getText().length());
        }
    }

}
