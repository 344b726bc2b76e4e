package app.pos.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.activities.LoginActivity;
import java.io.File;
import java.util.ArrayList;

import app.grid.GridItem2;
import app.grid.TextGridAdapter;

import app.sync.AppUtils;
import app.sync.IconFonts;
import app.sync.ItemEntry;
import app.sync.Limit;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ProductOption;
import app.sync.ReceiptTemplate;
import app.sync.ReceiptData;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;

/**
 * Hosts the POS dialogs. Each dialog is built from the ScreenSettings entries stored under its
 * name ("EmailDialog", "ErrorDialog", "OkDialog", "EditOptionsDialog"), which give its title,
 * texts, font size, icon and buttons.
 */
public class PosDialogFragment extends Fragment {
    static ScreenSettings settings;
    private AppCompatDialog paymentDialog;
    AppCompatDialog infoDialog;
    private AppCompatDialog errorDialog;
    private ArrayList<TransactionResponse> allProducts;
    private ArrayList<Integer> optionIds;
    private GridView optionGrid;
    private ArrayList<Limit> optionItems;
    private AppCompatDialog discountDialog;
    private LinearLayout rootLayout;
    private EditText codeField;
    private int gridType;
    private LinearLayout contentLayout;
    private EditText emailField;
    private AppCompatDialog confirmDialog;
    private SharedPreferences preferences;
    private EditText quantityField;
    private AppCompatDialog nfceDialog;
    private boolean processing;
    private AppCompatDialog activeDialog;
    private AppCompatDialog generalDialog;
    private ArrayList<Integer> selectedList;
    private ArrayList<ItemEntry> itemEntries;
    private String categoryText;
    private AppCompatDialog deliveryDialog;

    /**
     * Shows the email entry dialog and keeps it in errorDialog. It throws after the toast when the
     * session is not loaded, so callers must handle the failure. Any active dialog is dismissed
     * first.
     */
    public void showEmailDialog() throws Exception {
        if (!PosSession.getInstance(n()).isLoaded()) {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner), 0);
            throw new Exception(P().getString(R.string.error_partner));
        }
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(n(),
                R.style.AppTheme_DialogNoMargin), n(), settings, "EmailDialog", "");
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_email, null));
        AppCompatDialog previousDialog = activeDialog;
        if (previousDialog != null) {
            previousDialog.dismiss();
        }
        // The dialog is shown before buttons and views are looked up, because AlertDialog installs
        // its content view when first shown. findViewById before show() returns null.
        applyFullscreen(errorDialog = builder.create());
        sizeDialogWindow(errorDialog, "EmailDialog");
        errorDialog.show();
        buildButtonGrid(errorDialog, "EmailDialog");
        // Font size falls back from the dialog's own setting to the customer font size, then to
        // 14. Unit 2 is TypedValue.COMPLEX_UNIT_SP.
        int configuredSize = ViewUtils.getMaxLength(settings, "EmailDialog");
        if (configuredSize == 0) {
            configuredSize = settings.getCustomer().getFontSize();
        }
        int textSize = configuredSize == 0 ? 14 : configuredSize;
        setupKeyboard(emailField = (EditText) errorDialog.findViewById(R.id.etEmail), true, "EmailDialog");
        TextView emailView = emailField;
        float sizeSp = textSize;
        emailView.setTextSize(2, sizeSp);
        // Hardware key presses in the email field go to the script handler before the field sees
        // them.
        emailField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        emailField.requestFocus();
        ArrayList<String> texts = ViewUtils.getOptionList(settings, "EmailDialog");
        String firstText;
        String secondText;
        // With two texts each label gets one. A single text goes to the second label and leaves
        // the first blank. With none, both are blank.
        if (texts.size() > 1) {
            firstText = texts.get(0);
            secondText = texts.get(1);
        } else if (texts.size() > 0) {
            secondText = texts.get(0);
            firstText = "";
        } else {
            secondText = "";
            firstText = "";
        }
        TextView firstLabel = (TextView) errorDialog.findViewById(R.id.tvEmail1);
        firstLabel.setTextSize(2, sizeSp);
        // Double quotes are stripped before the HTML parse.
        firstLabel.setText(Html.fromHtml(firstText.replace("\"", "")));
        TextView secondLabel = (TextView) errorDialog.findViewById(R.id.tvEmail2);
        secondLabel.setTextSize(2, sizeSp);
        secondLabel.setText(Html.fromHtml(secondText.replace("\"", "")));
        ImageView iconImage = (ImageView) errorDialog.findViewById(R.id.ivEmail);
        TextView iconText = (TextView) errorDialog.findViewById(R.id.tvEmailIcon);
        String iconName = ViewUtils.getFieldValue(settings, "EmailDialog");
        String imageName = ViewUtils.getFieldDefault(settings, "EmailDialog");
        // A custom image name takes precedence over an icon name. The image is looked up as
        // <external files>/custom/<lowercased name>.png, then .gif, and the gif is loaded through
        // Glide so it can animate. If neither file exists the image view is left as the layout set
        // it.
        if (imageName != null && !imageName.isEmpty()) {
            String lowerName = imageName.toLowerCase();
            String pngPath = n().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", lowerName);
            File pngFile = new File(pngPath);
            if (pngFile.exists()) {
                iconImage.setImageBitmap(BitmapFactory.decodeFile(pngFile.getAbsolutePath()));
                iconImage.setVisibility(0);
            } else {
                String gifPath = n().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", lowerName);
                File gifFile = new File(gifPath);
                if (gifFile.exists()) {
                    Glide.with(this).load(gifFile).into(iconImage);
                    iconImage.setVisibility(0);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface regularFont = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface solidFont = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface fontasticFont = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontastic.ttf");
            iconImage.setVisibility(8);
            iconText.setVisibility(0);
            // try each icon font in turn until the glyph is found
            String glyph = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            // Each font is applied along with its lookup, so the typeface always matches the table
            // tried last. If no table has the glyph, the last font stays and the text is set to
            // whatever the last lookup gave.
            IconFonts.applyTypeface(iconText, regularFont);
            if (glyph == null || glyph.isEmpty()) {
                glyph = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(iconText, solidFont);
                if (glyph == null || glyph.isEmpty()) {
                    glyph = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(iconText, fontasticFont);
                }
            }
            iconText.setText(glyph);
        }
        // Whether a touch outside the dialog cancels it is decided by the dialog's settings.
        ViewUtils.disableOutsideCancel(errorDialog, settings, "EmailDialog");
        runDialogCommands("EmailDialog", "");
        onDialogShown(errorDialog, "EmailDialog");
    }

    @Override
    public void O0() {
        super.O0();
        // In cash mode the flag is cleared and recreate is called, and the method returns at once.
        // The login and open-POS checks run only outside cash mode.
        if (PosSession.getInstance(n()).isCashMode()) {
            PosSession.getInstance(n()).setFlagR(false);
            s1().recreate();
            return;
        }
        if (!PosSession.getInstance(n()).isLoggedIn()) {
            startActivity(new Intent(n(), LoginActivity.class));
        } else if (!PosSession.getInstance(n()).hasAllocations() && ViewUtils.hasField(settings, "OpenPosDialog")) {
            showOpenPosDialog();
        }
    }

    /**
     * Shows an error dialog and keeps it in discountDialog. The OK, info and active dialogs are
     * dismissed first so only one message dialog is visible.
     */
    public void showErrorDialog(String message) {
        String transactionText = message;
        Dialog okDialog = paymentDialog;
        if (okDialog != null && okDialog.isShowing()) {
            paymentDialog.dismiss();
        }
        Dialog shownInfoDialog = infoDialog;
        if (shownInfoDialog != null && shownInfoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        Dialog shownActiveDialog = activeDialog;
        if (shownActiveDialog != null && shownActiveDialog.isShowing()) {
            activeDialog.dismiss();
        }
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(n(),
                R.style.AppTheme_DialogNoMargin), n(), settings, "ErrorDialog", "");
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_info, null));
        applyFullscreen(discountDialog = builder.create());
        sizeDialogWindow(discountDialog, "ErrorDialog");
        discountDialog.show();
        buildButtonGrid(discountDialog, "ErrorDialog");
        int configuredSize = ViewUtils.getMaxLength(settings, "ErrorDialog");
        if (configuredSize == 0) {
            configuredSize = settings.getCustomer().getFontSize();
        }
        int textSize = configuredSize == 0 ? 14 : configuredSize;
        ImageView iconImage = (ImageView) discountDialog.findViewById(R.id.ivInformation);
        TextView firstLabel = (TextView) discountDialog.findViewById(R.id.tvInformation1);
        TextView secondLabel = (TextView) discountDialog.findViewById(R.id.tvInformation2);
        float sizeSp = textSize;
        firstLabel.setTextSize(2, sizeSp);
        secondLabel.setTextSize(2, sizeSp);
        ArrayList<String> texts = ViewUtils.getOptionList(settings, "ErrorDialog");
        String firstText;
        String secondText;
        if (texts.size() > 1) {
            firstText = texts.get(0);
            secondText = texts.get(1);
        } else if (texts.size() > 0) {
            secondText = texts.get(0);
            firstText = "";
        } else {
            secondText = "";
            firstText = "";
        }
        firstLabel.setText(Html.fromHtml(firstText.replace("\"", "")));
        // A message passed in is shown as plain text and skips the configured second text. Only an
        // empty or null message falls back to the template.
        if (message != null && !message.isEmpty()) {
            secondLabel.setText(message);
        } else {
            // In this branch message is null or empty, so the nickname is the only thing that can
            // fill the placeholders.
            String nickname = PaymentProcessor.getInstance(n()).getNickname();
            if (nickname != null && !nickname.isEmpty()) {
                transactionText = nickname;
            }
            if (transactionText != null && !transactionText.isEmpty()) {
                // each ':'-separated part fills a {TRANSACTIONn} placeholder
                String[] parts = transactionText.split(":");
                if (parts.length > 0) {
                    ReceiptTemplate template = new ReceiptTemplate();
                    if (parts.length == 1) {
                        template.setPlaceholder("{TRANSACTION1}", parts[0]);
                    }
                    int index = 0;
                    for (String part : parts) {
                        template.setPlaceholder(String.format("{TRANSACTION%s}", Integer.valueOf(index)), part);
                        index++;
                    }
                    secondText = ViewUtils.applyReplacements(secondText, template);
                }
            }
            secondLabel.setText(Html.fromHtml(secondText.replace("\"", "")));
        }
        TextView iconText = (TextView) discountDialog.findViewById(R.id.tvInformationIcon);
        iconText.setTextSize(2, sizeSp);
        String iconName = ViewUtils.getFieldValue(settings, "ErrorDialog");
        String imageName = ViewUtils.getFieldDefault(settings, "ErrorDialog");
        if (imageName != null && !imageName.isEmpty()) {
            String lowerName = imageName.toLowerCase();
            String pngPath = n().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", lowerName);
            File pngFile = new File(pngPath);
            if (pngFile.exists()) {
                iconImage.setImageBitmap(BitmapFactory.decodeFile(pngFile.getAbsolutePath()));
            } else {
                String gifPath = n().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", lowerName);
                File gifFile = new File(gifPath);
                if (gifFile.exists()) {
                    Glide.with(this).load(gifFile).into(iconImage);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface regularFont = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface solidFont = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface fontasticFont = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontastic.ttf");
            iconImage.setVisibility(8);
            iconText.setVisibility(0);
            String glyph = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(iconText, regularFont);
            if (glyph == null || glyph.isEmpty()) {
                glyph = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(iconText, solidFont);
                if (glyph == null || glyph.isEmpty()) {
                    glyph = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(iconText, fontasticFont);
                }
            }
            iconText.setText(glyph);
        } else if (PosSession.getInstance(n().getApplicationContext()).getEnterprise() != null) {
            byte[] logo = PosSession.getInstance(n().getApplicationContext()).getEnterprise().getLogo();
            if (logo != null && logo.length > 0) {
                iconImage.setImageBitmap(BitmapFactory.decodeByteArray(logo, 0, logo.length));
            }
        }
        onDialogShown(discountDialog, "ErrorDialog");
        ViewUtils.disableOutsideCancel(discountDialog, settings, "ErrorDialog");
        runDialogCommands("ErrorDialog", "");
    }

    /**
     * Builds the grill/options picker for the product that matches the current session code.
     */
    public void showOptionsDialog() {
        Dialog shownDialog = deliveryDialog;
        // Does nothing while the options dialog is already showing. This keeps a second copy from
        // stacking over it and losing the field reference.
        if (shownDialog == null || !shownDialog.isShowing()) {
            clearSearchFocus();
            optionIds = new ArrayList<>();
            AlertDialog.Builder builder = new AlertDialog.Builder(n(),
                    R.style.AppTheme_DialogNoMargin);
            View view = getLayoutInflater().inflate(R.layout.dialog_grill, null);
            optionGrid = (GridView) view.findViewById(R.id.gvProductGrill);
            optionItems = new ArrayList<>();
            ArrayList<GridItem2> gridItems = new ArrayList<>();
            String title = "";
            int type = 0;
            double amount = 0.0;
            for (int i = 0; i < allProducts.size(); i++) {
                // The last product whose code matches the session code supplies the title, type,
                // amount and optionItems. Grid items are appended for every match.
                if (allProducts.get(i).getCode() == PosSession.getInstance(n()).getSession().getCode()) {
                    optionItems = allProducts.get(i).getEntries();
                    title = allProducts.get(i).getAuthorizationCode();
                    type = allProducts.get(i).getItemCount();
                    amount = allProducts.get(i).getAmount();
                    for (int j = 0; j < optionItems.size(); j++) {
                        gridItems.add(new GridItem2(optionItems.get(j).getId(), optionItems.get(j).getDescription(), optionItems.get(j).getValue()));
                    }
                }
            }
            // The matching product's item count is kept as the grid type. Title choice and choice
            // mode below depend on it.
            gridType = type;
            // a configured title for the dialog overrides the product's own
            int index = 0;
            // Only the first "EditOptionsDialog" entry is looked at. A null title there keeps the
            // product's title.
            while (index < settings.getDiscounts().size()) {
                if (!((ProductOption) settings.getDiscounts().get(index)).getName().equals("EditOptionsDialog")) {
                    index++;
                    continue;
                }
                if (((ProductOption) settings.getDiscounts().get(index)).getTitle() != null) {
                    title = ((ProductOption) settings.getDiscounts().get(index)).getTitle();
                }
                break;
            }
            int currentType = gridType;
            PosConstants.BarcodeType optionsType = PosConstants.BarcodeType.PRODUCT_OPTIONS;
            // Only the option types show a price in the total row. Every other type shows 0.
            if (currentType != optionsType.getCode() && gridType != PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) {
                amount = 0.0;
            }
            // A title from settings or the product wins. Otherwise option types get their label,
            // grill types get the grill label, and any other type leaves the builder with no total
            // row.
            if (title != null && !title.isEmpty()) {
                builder = ViewUtils.applyTotalRow(builder, n(), settings, "EditOptionsDialog", title, amount);
            } else if (gridType != PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() && gridType != PosConstants.BarcodeType.BARCODE_GRILL.getCode()) {
                if (gridType == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) {
                    builder = ViewUtils.applyTotalRow(builder, n(), settings, "EditOptionsDialog", V(R.string.stOption), amount);
                } else if (gridType == optionsType.getCode()) {
                    builder = ViewUtils.applyTotalRow(builder, n(), settings, "EditOptionsDialog", V(R.string.stOptions), amount);
                    optionGrid.setChoiceMode(2);
                }
            } else {
                builder = ViewUtils.applyTotalRow(builder, n(), settings, "EditOptionsDialog", V(R.string.stGrill), amount);
            }
            // Multiple choice is set here as well, so a titled options dialog still allows several
            // picks.
            if (gridType == optionsType.getCode()) {
                optionGrid.setChoiceMode(2);
            }
            builder.setView(view);
            applyFullscreen(deliveryDialog = builder.create());
            sizeDialogWindow(deliveryDialog, "EditOptionsDialog");
            deliveryDialog.show();
            buildButtonGrid(deliveryDialog, "EditOptionsDialog");
            TextGridAdapter adapter = new TextGridAdapter(n(), gridItems, settings);
            optionGrid.setAdapter(adapter);
            // Every tap goes to updateOptionPrice together with the dialog and the tapped view, so
            // the price shown can follow the selection.
            optionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    updateOptionPrice(deliveryDialog, position, itemView);
                }
            });
            ViewUtils.disableOutsideCancel(deliveryDialog, settings, "EditOptionsDialog");
            runDialogCommands("EditOptionsDialog", "");
            onDialogShown(deliveryDialog, "EditOptionsDialog");
        }
    }

    public boolean handleKeyEvent(KeyEvent event) {
        // only keyboard sources are handled
        if ((event.getSource() & 0x101) == 257) {
            return runScript(AppUtils.keyEventToName(event));
        }
        return false;
    }

    /**
     * Shows the OK dialog and keeps it in paymentDialog. The info, error, NFC-e and active dialogs
     * are dismissed first.
     */
    public void showOkDialog() {
        Dialog shownInfoDialog = infoDialog;
        if (shownInfoDialog != null && shownInfoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        Dialog shownErrorDialog = discountDialog;
        if (shownErrorDialog != null && shownErrorDialog.isShowing()) {
            discountDialog.dismiss();
        }
        Dialog shownNfceDialog = nfceDialog;
        if (shownNfceDialog != null && shownNfceDialog.isShowing()) {
            nfceDialog.dismiss();
        }
        Dialog shownActiveDialog = activeDialog;
        if (shownActiveDialog != null && shownActiveDialog.isShowing()) {
            activeDialog.dismiss();
        }
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(n(),
                R.style.AppTheme_DialogNoMargin), n(), settings, "OkDialog", "");
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_info, null));
        applyFullscreen(paymentDialog = builder.create());
        sizeDialogWindow(paymentDialog, "OkDialog");
        paymentDialog.show();
        buildButtonGrid(paymentDialog, "OkDialog");
        int configuredSize = ViewUtils.getMaxLength(settings, "OkDialog");
        if (configuredSize == 0) {
            configuredSize = settings.getCustomer().getFontSize();
        }
        int textSize = configuredSize == 0 ? 14 : configuredSize;
        ImageView iconImage = (ImageView) paymentDialog.findViewById(R.id.ivInformation);
        TextView firstLabel = (TextView) paymentDialog.findViewById(R.id.tvInformation1);
        TextView secondLabel = (TextView) paymentDialog.findViewById(R.id.tvInformation2);
        TextView iconText = (TextView) paymentDialog.findViewById(R.id.tvInformationIcon);
        float sizeSp = textSize;
        firstLabel.setTextSize(2, sizeSp);
        secondLabel.setTextSize(2, sizeSp);
        ArrayList<String> texts = ViewUtils.getOptionList(settings, "OkDialog");
        String firstText;
        String secondText;
        if (texts.size() > 1) {
            firstText = texts.get(0);
            secondText = texts.get(1);
        } else if (texts.size() > 0) {
            secondText = texts.get(0);
            firstText = "";
        } else {
            secondText = "";
            firstText = "";
        }
        // The texts pass through replacement with a fresh template that has no placeholders set
        // here.
        ReceiptTemplate template = new ReceiptTemplate();
        String firstShown = firstText != null ? ViewUtils.applyReplacements(firstText, template) : firstText;
        String secondShown = secondText != null ? ViewUtils.applyReplacements(secondText, template) : secondText;
        firstLabel.setText(Html.fromHtml(firstShown.replace("\"", "")));
        secondLabel.setText(Html.fromHtml(secondShown.replace("\"", "")));
        iconText.setTextSize(2, sizeSp);
        String iconName = ViewUtils.getFieldValue(settings, "OkDialog");
        String imageName = ViewUtils.getFieldDefault(settings, "OkDialog");
        if (imageName != null && !imageName.isEmpty()) {
            String lowerName = imageName.toLowerCase();
            String pngPath = n().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", lowerName);
            File pngFile = new File(pngPath);
            if (pngFile.exists()) {
                iconImage.setImageBitmap(BitmapFactory.decodeFile(pngFile.getAbsolutePath()));
            } else {
                String gifPath = n().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", lowerName);
                File gifFile = new File(gifPath);
                if (gifFile.exists()) {
                    Glide.with(this).load(gifFile).into(iconImage);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface regularFont = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface solidFont = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface fontasticFont = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontastic.ttf");
            iconImage.setVisibility(8);
            iconText.setVisibility(0);
            String glyph = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(iconText, regularFont);
            if (glyph == null || glyph.isEmpty()) {
                glyph = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(iconText, solidFont);
                if (glyph == null || glyph.isEmpty()) {
                    glyph = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(iconText, fontasticFont);
                }
            }
            iconText.setText(glyph);
        } else if (PosSession.getInstance(n().getApplicationContext()).getEnterprise() != null) {
            byte[] logo = PosSession.getInstance(n().getApplicationContext()).getEnterprise().getLogo();
            if (logo != null && logo.length > 0) {
                iconImage.setImageBitmap(BitmapFactory.decodeByteArray(logo, 0, logo.length));
            }
        }
        // On dismiss, the commands held in categoryText run and the field is cleared, so they run
        // only once for this dialog.
        paymentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                executeCommands(categoryText);
                categoryText = null;
            }
        });
        onDialogShown(paymentDialog, "OkDialog");
        ViewUtils.disableOutsideCancel(paymentDialog, settings, "OkDialog");
        runDialogCommands("OkDialog", "");
    }
}
