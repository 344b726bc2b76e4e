package app.pos.ui;

import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import br.com.torvelio.pdvdroid.R;
import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.PendingPayment;
import app.sync.ProgressOverlay;
import app.sync.PaymentProcessor;
import app.sync.PaymentMethod;
import app.sync.AppUtils;
import app.sync.IconFonts;
import app.sync.ReceiptData;
import app.sync.ReceiptTemplate;
import app.sync.Product;

/**
 * Fragment that builds the point-of-sale dialogs (info, withdrawal, withdrawal to another cash,
 * extra payment rows) from the per-dialog styles and commands in settings.
 */
public class PosDialogFragment extends Fragment {
    /**
     * Static, so every instance shares it. It is read without null checks, so it must be set
     * before any dialog opens.
     */
    static ReceiptData settings;
    androidx.appcompat.app.g_2 infoDialog;
    ImageView infoIcon;
    TextView infoMessage;
    private androidx.appcompat.app.g_2 confirmDialog2;
    private androidx.appcompat.app.g_2 discountDialog;
    private androidx.appcompat.app.g_2 customerDialog;
    private androidx.appcompat.app.g_2 itemDialog;
    private androidx.appcompat.app.g_2 paymentDialog;
    private androidx.appcompat.app.g_2 nfceDialog;
    private androidx.appcompat.app.g_2 addressDialog;
    private androidx.appcompat.app.g_2 withdrawDialog;
    private androidx.appcompat.app.g_2 activeDialog;
    private boolean flashlightOn;
    private int fontSize;

    private ProgressOverlay errorHandler;
    private Spinner spinner;
    private Spinner cashSpinner;
    private Spinner paymentModeSpinner;
    private EditText valueField;
    private EditText amountField3;
    private EditText emailField;
    private EditText reasonInput;
    private ArrayList<PaymentMethod> paymentMethods;
    private ArrayList<Product> cashEntries;
    private LinearLayout rootLayout;

    Runnable pendingTask;
    Handler uiHandler;
    /**
     * Zero means no pending record. On dismissal the info dialog cancels the record only when both
     * ids are nonzero, then resets both to 0.
     */
    int lastRecordId = 0;
    int lastRecordSeq = 0;
    /**
     * Written on the UI thread; volatile makes the latest value visible to other threads.
     */
    volatile boolean dismissed;
    private volatile boolean dialogsLocked = false;
    private boolean busy;
    

       public void showInfoDialog(String dialogTag, double value, ArrayList<PendingPayment> pendingList, boolean isProductionMode, boolean isPendingProcessRunning) {
        // Other payment dialogs are closed first so that only this one remains on screen.
        if (nfceDialog != null && nfceDialog.isShowing()) {
            nfceDialog.dismiss();
        }
        if (paymentDialog != null && paymentDialog.isShowing()) {
            paymentDialog.dismiss();
        }
        if (discountDialog != null && discountDialog.isShowing()) {
            discountDialog.dismiss();
        }
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        // Cleared on every open; the dismiss listener sets it again.
        dismissed = false;
        this.dialogsLocked = isPendingProcessRunning;
        final androidx.appcompat.app.b_2.a_2 dialogBuilder = ViewUtils.applyDialogTheme(new androidx.appcompat.app.b_2.a_2(n(), R.style.AppTheme_DialogNoMargin), n(), settings, dialogTag, "");
        dialogBuilder.r(E().inflate(R.layout.dialog_info, null));
        this.infoDialog = dialogBuilder.a();
        applyFullscreen(this.infoDialog);
        sizeDialogWindow(this.infoDialog, dialogTag);
          this.infoDialog.setOnShowListener(new PaymentDialogShowListener(this, isProductionMode, pendingList, isPendingProcessRunning));
        this.infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // If a pending process was running when this dialog opened, dismissal skips all
                // cleanup below. Nothing is cancelled or flushed, and the record ids keep their
                // values.
                if (PosDialogFragment.this.dialogsLocked) {
                    return;
                }
                PosDialogFragment.this.dismissed = true;
                // Removing the queued task stops it firing after the dialog is gone.
                if (PosDialogFragment.this.uiHandler != null && PosDialogFragment.this.pendingTask != null) {
                    PosDialogFragment.this.uiHandler.removeCallbacks(PosDialogFragment.this.pendingTask);
                }
                // The ids are copied into finals before the thread starts. The fields are reset to
                // 0 just below, and the thread must not see the reset values.
                final int i = PosDialogFragment.this.lastRecordId;
                final int i2 = PosDialogFragment.this.lastRecordSeq;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The thread runs after dismissal, so the host is checked again here.
                            // A failure in cancel or flush is only logged.
                            if (PosDialogFragment.this.n() != null) {
                                // Zero in either id means there is no record to cancel; flush
                                // still runs.
                                if (!(i == 0 || i2 == 0)) {
                                    PaymentProcessor.getInstance(PosDialogFragment.this.n()).cancelPending(i, i2);
                                }
                                PaymentProcessor.getInstance(PosDialogFragment.this.n()).flush();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                PosDialogFragment.this.lastRecordId = 0;
                PosDialogFragment.this.lastRecordSeq = 0;
            }
        });
        this.infoDialog.show();
        buildButtonGrid(this.infoDialog, dialogTag);
        int messageSize = ViewUtils.getMessageTextSize(settings, dialogTag);
        // Text size falls back from the dialog-specific size to the style's font size, then to 14
        // sp.
        if (messageSize == 0) {
            messageSize = settings.getStyle().getFontSize();
        }
        if (messageSize == 0) {
            messageSize = 14;
        }
        this.infoIcon = (ImageView) this.infoDialog.findViewById(R.id.ivInformation);
        TextView titleView = (TextView) this.infoDialog.findViewById(R.id.tvInformation1);
        this.infoMessage = (TextView) this.infoDialog.findViewById(R.id.tvInformation2);
        TextView textIconView = (TextView) this.infoDialog.findViewById(R.id.tvInformationIcon);
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so sizes follow the user's font scale.
        this.infoMessage.setTextSize(2, (float) messageSize);
        titleView.setTextSize(2, (float) messageSize);
        ArrayList<String> lines = ViewUtils.getMessageLines(settings, dialogTag);
        String titleText;
        String bodyText;
        // Two or more lines give the title and body, and extra lines are ignored. One line becomes
        // the body with no title. No lines leave both empty.
        if (lines.size() > 1) {
            titleText = (String) lines.get(0);
            bodyText = (String) lines.get(1);
        } else {
            bodyText = lines.size() > 0 ? (String) lines.get(0) : "";
            titleText = "";
        }
        ReceiptTemplate template = new ReceiptTemplate();
        // {VALUE} in the body is replaced by the amount formatted to the session's decimal places.
        template.put("{VALUE}", AppUtils.formatDecimal(value, PosSession.getInstance(n()).getDecimalPlaces()));
        final String formattedBody = ViewUtils.fillTemplate(bodyText, template);
        // Double quotes are stripped before the text is parsed as HTML.
        this.infoMessage.setText(Html.fromHtml(formattedBody.replace("\"", "")));
        titleView.setText(Html.fromHtml(titleText.replace("\"", "")));
        textIconView.setTextSize(2, (float) messageSize);
        String iconCode = ViewUtils.getIconCode(settings, dialogTag);
        String iconName = ViewUtils.getImageName(settings, dialogTag);
        // A configured image name takes priority. The PNG under custom/ is tried first, then a GIF
        // loaded through Glide. If neither file exists, the icon is left unchanged.
        if (iconName != null && !iconName.isEmpty()) {
            String lowerIconName = iconName.toLowerCase();
            final String imagePngPath = n().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", new Object[]{lowerIconName});
            File pngFile = new File(imagePngPath);
            if (pngFile.exists()) {
                this.infoIcon.setImageBitmap(BitmapFactory.decodeFile(pngFile.getAbsolutePath()));
            } else {
                final String imageGifPath = n().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", new Object[]{lowerIconName});
                File gifFile = new File(imageGifPath);
                if (gifFile.exists()) {
                    com.bumptech.glide.b_2.v(n()).t(gifFile).p0(this.infoIcon);
                }
            }
        } else if (iconCode == null || iconCode.isEmpty()) {
            if (PosSession.getInstance(n().getApplicationContext()).getCompany() != null) {
                byte[] logoBytes =  PosSession.getInstance(n().getApplicationContext()).getCompany().getLogo();
                if (logoBytes != null && logoBytes.length > 0) {
                    int length = logoBytes.length;
                    this.infoIcon.setImageBitmap(BitmapFactory.decodeByteArray(logoBytes, 0, length));
                }
            }
        } else {
            Typeface regularFont = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface solidFont = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface brandsFont = IconFonts.loadTypeface(n().getApplicationContext(), "fonts/fontastic.ttf");
            // 8 is View.GONE and 0 is View.VISIBLE, so the glyph text replaces the image.
            this.infoIcon.setVisibility(8);
            textIconView.setVisibility(0);
            // The glyph is searched in the regular map, then solid, then fontastic. Each search
            // also switches to its font, so glyph and typeface match. If all three miss, the last
            // lookup result is shown as it is.
            String iconValue = IconFonts.findGlyph("fonts/fontawesome-regular.xml", iconCode);
            IconFonts.applyTypeface(textIconView, regularFont);
            if (iconValue == null || iconValue.isEmpty()) {
                iconValue = IconFonts.findGlyph("fonts/fontawesome-solid.xml", iconCode);
                IconFonts.applyTypeface(textIconView, solidFont);
                if (iconValue == null || iconValue.isEmpty()) {
                    iconValue = IconFonts.findGlyph("fonts/fontastic.xml", iconCode);
                    IconFonts.applyTypeface(textIconView, brandsFont);
                }
            }
            textIconView.setText(iconValue);
        }
          runDialogCommands(dialogTag, "");
        onDialogShown(this.infoDialog, dialogTag);
        ViewUtils.applyDialogSettings(this.infoDialog, settings, dialogTag);
    }


    public void showWithdrawDialog() {
        // The dialog opens only for a valid partner; otherwise only a toast is shown.
        if (PosSession.getInstance(n()).isPartnerValid()) {
            final androidx.appcompat.app.b_2.a_2 dialogBuilder = ViewUtils.applyDialogTheme(new androidx.appcompat.app.b_2.a_2(n(), R.style.AppTheme_DialogNoMargin), n(), settings, "WithdrawDialog", "");
            dialogBuilder.r(E().inflate(R.layout.dialog_withdrawal, null));
            if (this.activeDialog != null) {
                this.activeDialog.dismiss();
            }
            this.withdrawDialog = dialogBuilder.a();
            applyFullscreen(this.withdrawDialog);
            sizeDialogWindow(this.withdrawDialog, "WithdrawDialog");
            this.withdrawDialog.show();
            buildButtonGrid(this.withdrawDialog, "WithdrawDialog");
            int fontSize = settings.getStyle().getFontSize();
            if (fontSize == 0) {
                fontSize = 14;
            }
            valueField = (EditText) this.withdrawDialog.findViewById(R.id.etValue);
            ViewUtils.setupEditText(n(), valueField, 0);
            setupKeyboard(valueField, true, "WithdrawDialog");
            paymentModeSpinner = (Spinner) this.withdrawDialog.findViewById(R.id.spinnerPaymentMode);
            reasonInput = (EditText) this.withdrawDialog.findViewById(R.id.etReason);
            setupKeyboard(reasonInput, true, "WithdrawDialog");
            valueField.setTextSize(2, (float) fontSize);
            reasonInput.setTextSize(2, (float) fontSize);
            reasonInput.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return PosDialogFragment.this.handleKeyEvent(event);
                }
            });
            ViewUtils.styleSpinner(u(), paymentModeSpinner, settings);
            paymentModeSpinner.setAdapter(ViewUtils.createSpinnerAdapter(n(), fontSize, ViewUtils.listPaymentNames(false, paymentMethods, new ArrayList())));
            LinearLayout cashLayout = (LinearLayout) this.withdrawDialog.findViewById(R.id.llCash);
            // The current cash name shows only when there are at least two cash entries and the
            // label is not hidden. A cash id with no matching entry gives an empty name.
            if (cashEntries == null || cashEntries.size() <= 0) {
                cashLayout.setVisibility(8);
            } else if (cashEntries.size() <= 1 || PosSession.getInstance(n()).isCashLabelHidden()) {
                cashLayout.setVisibility(8);
            } else {
                cashLayout.setVisibility(0);
                TextView textView = (TextView) this.withdrawDialog.findViewById(R.id.tvCash);
                textView.setTextSize(2, (float) fontSize);
                int selectedCashId = PosSession.getInstance(n()).getCashId();
                String selectedCashName = "";
                Iterator it = cashEntries.iterator();
                while (true) {
                    if (it.hasNext()) {
                        Product product = (Product) it.next();
                        if (product.getId() == selectedCashId) {
                            selectedCashName = product.getName();
                            break;
                        }
                    } else {
                        break;
                    }
                }
                textView.setText(selectedCashName);
            }
            valueField.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return PosDialogFragment.this.handleKeyEvent(event);
                }
            });
            valueField.requestFocus();
               runDialogCommands("WithdrawDialog", "");
            ViewUtils.applyDialogSettings(this.withdrawDialog, settings, "WithdrawDialog");
            onDialogShown(this.withdrawDialog, "WithdrawDialog");
            return;
        }
        ViewUtils.showToast(n(), P().getString(R.string.error_partner), 0);
    }

   
    public void addExtraPayment(androidx.appcompat.app.g_2 dialog) {
        // The counter grows on every call, but a row is added only while it is at most 4, giving
        // at most four extra rows.
        int i = this.fontSize + 1;
        this.fontSize = i;
        if (i <= 4) {
            LinearLayout extraPaymentContainer = (LinearLayout) dialog.findViewById(R.id.llExtraPayment);
            LinearLayout itemLayout = new LinearLayout(n());
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; weight 1 shares the width evenly with
            // sibling rows.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
            layoutParams.setMargins(1, 0, 1, 0);
            itemLayout.setLayoutParams(layoutParams);
            // 1 is vertical, which puts the spinner above the amount.
            itemLayout.setOrientation(1);
            // This local shadows the field, which here counts rows.
            int fontSize = settings.getStyle().getFontSize();
            if (fontSize == 0) {
                fontSize = 14;
            }
            // extra payment rows use ids 3000 + n for the spinner and 3100 + n for the amount
            Spinner itemSpinner = (Spinner) E().inflate(R.layout.spinner_layout, null);
            // this.fontSize counts the extra rows here, so row n gets spinner id 3000 + n and
            // amount id 3100 + n. buildPaymentList reads ids 3001 + i and 3101 + i, so both sides
            // must change together.
            itemSpinner.setId(this.fontSize + 3000);
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
            spinnerParams.setMargins(0, 0, 0, 0);
            itemSpinner.setLayoutParams(spinnerParams);
            String defaultPaymentId = settings.getDefaultPaymentId();
            boolean hasDefaultPayment = defaultPaymentId != null && !defaultPaymentId.trim().isEmpty();
            ViewUtils.styleSpinner(u(), itemSpinner, settings);
            itemSpinner.setAdapter(ViewUtils.createSpinnerAdapter(n(), fontSize, ViewUtils.listPaymentNames(false, paymentMethods, new ArrayList())));
            itemLayout.addView(itemSpinner);
            // Id 2999 + n is the previous extra row's spinner. For the first row none exists, so
            // the selection falls back to the main spinnerPaymentMode.
            Spinner paymentSpinner = (Spinner) dialog.findViewById(this.fontSize + 2999);
            if (hasDefaultPayment) {
                // If a default id is set but there is no method list, the new spinner keeps its
                // adapter's initial selection.
                if (paymentMethods != null) {
                    // The position found in paymentMethods is used directly as a spinner position.
                    // An unknown default id gives index 0.
                    int defaultPaymentIndex = 0;
                    int i2 = 0;
                    while (true) {
                        if (i2 >= paymentMethods.size()) {
                            defaultPaymentIndex = 0;
                            break;
                        }
                        PaymentMethod paymentMethod = (PaymentMethod) paymentMethods.get(i2);
                        if (paymentMethod.getId().equals(defaultPaymentId)) {
                            defaultPaymentIndex = i2;
                            break;
                        }
                        i2++;
                    }
                    if (defaultPaymentIndex < itemSpinner.getAdapter().getCount()) {
                        itemSpinner.setSelection(defaultPaymentIndex);
                    } else if (paymentSpinner == null) {
                        int mainSpinnerIndex = ((Spinner) dialog.findViewById(R.id.spinnerPaymentMode)).getSelectedItemPosition();
                        if (mainSpinnerIndex < itemSpinner.getAdapter().getCount()) {
                            itemSpinner.setSelection(mainSpinnerIndex);
                        } else {
                            itemSpinner.setSelection(0);
                        }
                    } else {
                        itemSpinner.setSelection(paymentSpinner.getSelectedItemPosition());
                    }
                }
            } else if (paymentSpinner == null) {
                int mainSpinnerIndex = ((Spinner) dialog.findViewById(R.id.spinnerPaymentMode)).getSelectedItemPosition();
                if (mainSpinnerIndex < itemSpinner.getAdapter().getCount()) {
                    itemSpinner.setSelection(mainSpinnerIndex);
                } else {
                    itemSpinner.setSelection(0);
                }
            } else {
                itemSpinner.setSelection(paymentSpinner.getSelectedItemPosition());
            }
            EditText amountField = new EditText(n());
            ViewUtils.setupEditText(n(), amountField, 0);
            setupKeyboard(amountField, true, "PaymentDialog");
            amountField.setId(this.fontSize + 3100);
            amountField.setHint(R.string.stPaidValue);
            amountField.setSingleLine(true);
            amountField.setMaxLines(1);
            amountField.setSelectAllOnFocus(true);
            amountField.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return PosDialogFragment.this.handleKeyEvent(event);
                }
            });
            amountField.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0f));
            amountField.setTextSize(2, (float) fontSize);
            // 8194 is TYPE_CLASS_NUMBER (2) plus TYPE_NUMBER_FLAG_DECIMAL (8192): digits with a
            // decimal point and no sign.
            amountField.setInputType(8194);
            // Prefills the amount still owed. For example, 12.5 with 2 decimal places gives the
            // pattern "%.2f" and the text "12.50". String.format uses the default locale, so the
            // separator may be a comma.
            amountField.setText(String.format("%." + PosSession.getInstance(n()).getDecimalPlaces() + "f", new Object[]{Double.valueOf(computeRemaining())}));
            amountField.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // Totals are recalculated on every edit. An exception while the text is only
                // partly typed is logged instead of crashing.
                public void afterTextChanged(Editable s) {
                    PosDialogFragment.this.n().runOnUiThread(new Thread(new Runnable() {
                        public void run() {
                            try {
                                PosDialogFragment.this.updateTotals();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }));
                }
            });
            itemLayout.addView(amountField);
            amountField.requestFocus();
            extraPaymentContainer.addView(itemLayout);
            // Totals are recomputed once the row is attached, so the prefilled amount is counted.
            updateTotals();
        }
    }

    /**
     * Uses the same layout as the withdrawal dialog, plus a second spinner for the target cash.
     * Unlike showWithdrawDialog, an invalid partner also throws after the toast.
     */
    public void showWithdrawToDialog() throws Exception {
        if (PosSession.getInstance(n()).isPartnerValid()) {
            final androidx.appcompat.app.b_2.a_2 dialogBuilder = ViewUtils.applyDialogTheme(new androidx.appcompat.app.b_2.a_2(n(), R.style.AppTheme_DialogNoMargin), n(), settings, "WithdrawToDialog", "");
            dialogBuilder.r(E().inflate(R.layout.dialog_withdrawal, null));
            if (this.activeDialog != null) {
                this.activeDialog.dismiss();
            }
            this.addressDialog = dialogBuilder.a();
            applyFullscreen(this.addressDialog);
            sizeDialogWindow(this.addressDialog, "WithdrawToDialog");
            this.addressDialog.show();
            buildButtonGrid(this.addressDialog, "WithdrawToDialog");
            int fontSize = settings.getStyle().getFontSize();
            if (fontSize == 0) {
                fontSize = 14;
            }
            valueField = (EditText) this.addressDialog.findViewById(R.id.etValue);
            ViewUtils.setupEditText(n(), valueField, 0);
            setupKeyboard(valueField, true, "WithdrawToDialog");
            paymentModeSpinner = (Spinner) this.addressDialog.findViewById(R.id.spinnerPaymentMode);
            reasonInput = (EditText) this.addressDialog.findViewById(R.id.etReason);
            setupKeyboard(reasonInput, true, "WithdrawToDialog");
            valueField.setTextSize(2, (float) fontSize);
            reasonInput.setTextSize(2, (float) fontSize);
            ViewUtils.styleSpinner(u(), paymentModeSpinner, settings);
            paymentModeSpinner.setAdapter(ViewUtils.createSpinnerAdapter(n(), fontSize, ViewUtils.listPaymentNames(false, paymentMethods, new ArrayList())));
            LinearLayout cashLayout = (LinearLayout) this.addressDialog.findViewById(R.id.llCash);
            if (cashEntries == null || cashEntries.size() <= 0) {
                cashLayout.setVisibility(8);
            } else if (cashEntries.size() <= 1 || PosSession.getInstance(n()).isCashLabelHidden()) {
                cashLayout.setVisibility(8);
            } else {
                cashLayout.setVisibility(0);
                TextView textView = (TextView) this.addressDialog.findViewById(R.id.tvCash);
                textView.setTextSize(2, (float) fontSize);
                int selectedCashId = PosSession.getInstance(n()).getCashId();
                String selectedCashName = "";
                Iterator it = cashEntries.iterator();
                while (true) {
                    if (it.hasNext()) {
                        Product product = (Product) it.next();
                        if (product.getId() == selectedCashId) {
                            selectedCashName = product.getName();
                            break;
                        }
                    } else {
                        break;
                    }
                }
                textView.setText(selectedCashName);
            }
            cashSpinner = (Spinner) this.addressDialog.findViewById(R.id.spinnerCash);
            ViewUtils.styleSpinner(u(), cashSpinner, settings);
            LinearLayout cashLayout2 = (LinearLayout) this.addressDialog.findViewById(R.id.llCash2);
            if (cashEntries == null || cashEntries.size() <= 0) {
                cashLayout.setVisibility(8);
            } else {
                cashLayout2.setVisibility(0);
                ArrayList<String> cashNames = new ArrayList<>();
                // The current cash is left out, so only other cash entries can be chosen as the
                // target.
                for (Product product : cashEntries) {
                    if (product.getId() != PosSession.getInstance(n()).getCashId()) {
                        cashNames.add(product.getName());
                    }
                }
                cashSpinner.setAdapter(ViewUtils.createTextAdapter(n(), fontSize, cashNames));
            }
            valueField.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return PosDialogFragment.this.handleKeyEvent(event);
                }
            });
            valueField.requestFocus();
            reasonInput.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return PosDialogFragment.this.handleKeyEvent(event);
                }
            });
             runDialogCommands("WithdrawToDialog", "");
            ViewUtils.applyDialogSettings(this.addressDialog, settings, "WithdrawToDialog");
            onDialogShown(this.addressDialog, "WithdrawToDialog");
            return;
        }
        ViewUtils.showToast(n(), P().getString(R.string.error_partner), 0);
        throw new Exception(P().getString(R.string.error_partner));
    }

    
    public String buildPaymentList() throws Exception {
        // Returns an empty string, not an error, when the payment dialog is not on screen.
        if (this.nfceDialog == null || !this.nfceDialog.isShowing()) {
            return "";
        }
        String valueText = emailField.getText().toString();
        // String.valueOf turns a null selection into the text "null", which passes the empty
        // check.
        String firstPaymentName = String.valueOf(paymentModeSpinner.getSelectedItem());
        if (firstPaymentName.isEmpty()) {
            ViewUtils.showToast(n(), V(R.string.error_payment_required), 1);
            throw new Exception(V(R.string.error_payment_required));
        }
        // Each line is "name     amount\n" with five spaces. For example, the main row plus one
        // extra row gives "Cash     10.00\nCard     5.00\n". The first amount is taken from
        // emailField.
        String paymentList = "" + String.format("%s     %s\n", new Object[]{firstPaymentName, valueText});
        int i = 0;
        while (i < this.fontSize) {
            int i2 = i + 1;
            Spinner spinner = (Spinner) this.nfceDialog.findViewById(i + 3001);
            int i3 = i + 3101;
            EditText valueView = (EditText) this.nfceDialog.findViewById(i3);
            ViewUtils.setupEditText(n(), valueView, 0);
            // Ids with no row behind them, such as counts past four, are skipped.
            if (!(spinner == null || valueView == null)) {
                paymentList = paymentList + String.format("%s     %s\n", new Object[]{spinner.getSelectedItem(), valueView.getText().toString()});
            }
            i = i2;
        }
        // The dialog closes only after the whole list is built. When the payment check throws, it
        // stays open.
        this.nfceDialog.dismiss();
        return paymentList;
    }

}
