package app.pos.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import com.bumptech.glide.Glide;
import java.io.File;
import java.util.ArrayList;

import br.com.torvelio.pdvdroid.R;
import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.PendingPayment;
import app.sync.OrderPayment2;
import app.sync.ProgressOverlay;
import app.sync.PaymentProcessor;
import app.sync.PaymentMethod;
import app.sync.OrderOperations;
import app.sync.AppUtils;
import app.sync.IconFonts;
import app.sync.ReceiptData;
import app.sync.ReceiptTemplate;
import app.sync.Product;
import app.sync.Order3;
import app.sync.PosConstants;

public class SaleFragment extends Fragment
{
    /**
     * Static, so every instance shares the same layout settings that all dialogs read.
     */
    static ReceiptData settings;

    /**
     * Shows a waiting dialog for one pending payment. Any payment, alert or push dialog still
     * showing is dismissed first, so only this one is on screen. queue holds the payments not yet
     * shown and goes to the show listener.
     */
    public void showWaitDialog(final String dialogKey, final double amount,
                               final ArrayList<PendingPayment> queue, boolean showOk, boolean showCancel) {
        if (confirmDialog2 != null) {
            if (confirmDialog2.isShowing()) {
                confirmDialog2.dismiss();
            }
        }
        if (pendingDialog != null) {
            if (pendingDialog.isShowing()) {
                pendingDialog.dismiss();
            }
        }
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        if (pushOrderDialog != null) {
            if (pushOrderDialog.isShowing()) {
                pushOrderDialog.dismiss();
            }
        }
        dismissedFlag = false;
        busy = showCancel;
        AlertDialog.Builder builder = ViewUtils.applyTitle(
                new AlertDialog.Builder(n(),
                        R.style.AppTheme_DialogNoMargin),
                n(),
                settings,
                dialogKey,
                "");
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_info, null);
        builder.r(v);
        loadingDialog = builder.a();
        setFullscreenFlags(loadingDialog);
        sizeDialog(loadingDialog, dialogKey);
        loadingDialog.setOnShowListener(new PaymentDialogShowListener(this,showOk,queue,showCancel));
        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // While busy (set from showCancel) a dismissal does nothing: no flag, no Pix
                // cancel, no receipt.
                if (busy)
                    return;
                // Volatile so other threads see that the wait dialog has closed.
                dismissedFlag = true;
                if (handler != null && delayedTask != null)
                    handler.removeCallbacks(delayedTask);
                // The offsets are copied into locals because the fields are reset to 0 just after
                // the thread starts, so the background work must not read the fields.
                int refNumber = headerOffset;
                int auth = footerOffset;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (n() == null)
                                return;
                            // Pix cancel runs only when both offsets are non-zero; the receipt is
                            // printed either way, and any failure is only logged.
                            if (refNumber != 0 && auth != 0)
                                PaymentProcessor.getInstance(n()).
                                        cancelPixPayment(refNumber, auth);
                            PaymentProcessor.getInstance(n()).printReceipt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                headerOffset = 0;
                footerOffset = 0;
            }
        });
        loadingDialog.show();
        // Runs after show(), since the dialog's views are only installed once it is shown; the
        // lookups below rely on the same order.
        layoutButtons(loadingDialog, dialogKey);
        // Font size falls back from the dialog's own setting, to the customer value, to 14 sp.
        int fs = ViewUtils.getMaxLength(settings, dialogKey);
        if (fs == 0)
            fs = settings.getCustomer().getRounding();
        if (fs == 0)
            fs = 14;
        informationImage = loadingDialog.findViewById(R.id.ivInformation);
        TextView tvTitle = loadingDialog.findViewById(R.id.tvInformation1);
        informationText = loadingDialog.findViewById(R.id.tvInformation2);
        final TextView informationIcon = loadingDialog.findViewById(R.id.tvInformationIcon);
        informationText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)fs);
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)fs);
        ArrayList<String> options = ViewUtils.getOptionList(settings, dialogKey);
        String title = "";
        String message = "";
        // Two or more options give title and message; one gives only the message; none leaves both
        // empty.
        if (options.size() > 1){
            title = options.get(0);
            message = options.get(1);
        } else if (options.size() > 0)
            message = options.get(0);
        ReceiptTemplate data = new ReceiptTemplate();
        // {VALUE} in the message is replaced by the formatted amount.
        data.setPlaceholder("{VALUE}", AppUtils.formatDecimal(amount, PosSession.getInstance(n()).getSettingsLimit()));
        String replaced = ViewUtils.applyReplacements(message, data);
        // Double quotes are stripped before the text is parsed as HTML.
        informationText.setText(Html.fromHtml(replaced.replace("\"","")));
        tvTitle.setText(Html.fromHtml(title.replace("\"","")));
        informationIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)fs);
        // check if must load image
        String icon = ViewUtils.getFieldValue(settings, dialogKey);
        String defaultIcon = ViewUtils.getFieldDefault(settings, dialogKey);

        // Image priority: a custom file named after the lowercased default icon, tried as .png and
        // then .gif in the app's external files "custom" folder; then an icon-font glyph; then the
        // enterprise logo.
        if (defaultIcon != null && !defaultIcon.isEmpty()) {
            String ext = defaultIcon.toLowerCase();
            String filename = n().getApplicationContext().getExternalFilesDir
                            (null) + String.format("/custom/%s.png", ext);
            File file = new File(filename);
            if (file.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                informationImage.setImageBitmap(myBitmap);
            } else {
                filename = n().getApplicationContext().getExternalFilesDir
                        (null) + String.format("/custom/%s.gif",ext);
                file = new File(filename);
                if (file.exists()) {
                    Glide.with(n()).load(file)
                            .into(informationImage);
                }
            }
        } else if (icon != null && !icon.isEmpty()) {
            Typeface font1 = IconFonts.loadTypeface(n().getApplicationContext(),"fonts/fontawesome-regular" +
                    ".ttf");
            Typeface font2 = IconFonts.loadTypeface(n().getApplicationContext(),"fonts/fontawesome-solid" +
                    ".ttf");
            Typeface font3 = IconFonts.loadTypeface(n().getApplicationContext(),"fonts/fontastic" +
                    ".ttf");
            informationImage.setVisibility(View.GONE);
            informationIcon.setVisibility(View.VISIBLE);
            // The glyph is looked up in the regular, solid and fontastic sets in that order. The
            // typeface is switched along with each lookup so it matches the set that supplied the
            // glyph.
            String glyphs = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml",icon);
            IconFonts.applyTypeface(informationIcon,font1);
            if (glyphs == null || glyphs.isEmpty()) {
                glyphs = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml",icon);
                IconFonts.applyTypeface(informationIcon,font2);
                if (glyphs == null || glyphs.isEmpty()) {
                    glyphs = IconFonts.getIconGlyph("fonts/fontastic.xml",icon);
                    IconFonts.applyTypeface(informationIcon,font3);
                }
            }
            informationIcon.setText(glyphs);
        } else if (PosSession.getInstance(n().getApplicationContext()).getEnterprise() != null) {
            byte[] bytes =
                    PosSession.getInstance(n().getApplicationContext()).getEnterprise().getLogo();
            // A missing or empty logo leaves the image view unchanged.
            if (bytes != null && bytes.length > 0) {
                Bitmap myBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                informationImage.setImageBitmap(myBitmap);
            }
        }
        runWindowCommands(dialogKey, "");
        ViewUtils.disableOutsideCancel(loadingDialog, settings, dialogKey);
        // Each dialog may close itself after a configured delay; handler and delayedTask hold that
        // pending close so a dismissal can cancel it.
        dismissAfterDelay(loadingDialog, dialogKey);
    }

    AppCompatDialog loadingDialog;
    ImageView informationImage;
    TextView informationText;
    Thread worker;
    volatile boolean dismissedFlag;
    int headerOffset = 0;
    int footerOffset = 0;
    Handler handler;
    Runnable delayedTask;

    /**
     * Opens the withdrawal dialog, but only when the session is loaded; otherwise only a toast is
     * shown.
     */
    public void openWithdraw() {
        if (PosSession.getInstance(n()).isLoaded()) {
            AlertDialog.Builder builder = ViewUtils.applyTitle(
                    new AlertDialog.Builder(n(),
                            R.style.AppTheme_DialogNoMargin),
                    n(),
                    settings,
                    "WithdrawDialog",
                    "");
            LayoutInflater inflater = getLayoutInflater();
            View v = inflater.inflate(R.layout.dialog_withdrawal, null);
            builder.r(v);
            if (pushOrderDialog != null)
                pushOrderDialog.dismiss();
            discountDialog = builder.a();
            setFullscreenFlags(discountDialog);
            sizeDialog(discountDialog, "WithdrawDialog");
            discountDialog.show();
            layoutButtons(discountDialog, "WithdrawDialog");
            // Font size comes from the customer value, 14 sp when that is 0.
            int fontSize = settings.getCustomer().getRounding();
            if (fontSize == 0)
                fontSize = 14;
            valueField = discountDialog.findViewById(R.id.etValue);
            ViewUtils.applyDecimalFormat(n(), valueField, 0);
            configureEditKeyboard(valueField, true, "WithdrawDialog");
            paymentModeSpinner = discountDialog.findViewById(R.id.spinnerPaymentMode);
            codeInput = discountDialog.findViewById(R.id.etReason);
            configureEditKeyboard(codeInput, true, "WithdrawDialog");
            valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            codeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            codeInput.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Key events from both inputs go through handleKeyEvent.
                    return handleKeyEvent(event);
                }
            });
            ViewUtils.applySpinnerBorder(n(), paymentModeSpinner, settings);
            paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(n(), fontSize,
                    ViewUtils.buildFilteredNames(false,
                            paymentMethods, new ArrayList<>())));
            LinearLayout llCash = discountDialog.findViewById(R.id.llCash);
            if (cashAccounts != null && cashAccounts.size() > 0) {
                // The cash row appears only with more than one cash account and isReady2() false.
                // It shows the name of the account whose code equals the session state, or stays
                // blank when none matches.
                if (cashAccounts.size() > 1 &&
                        !PosSession.getInstance(n()).isReady2()) {
                    llCash.setVisibility(View.VISIBLE);
                    TextView tvReason = discountDialog.findViewById(R.id.tvCash);
                    tvReason.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                    int code = PosSession.getInstance(n()).getState();
                    String description = "";
                    for (Product prod : cashAccounts) {
                        if (prod.getCode() == code) {
                            description = prod.getName();
                            break;
                        }
                    }
                    tvReason.setText(description);
                } else
                    llCash.setVisibility(View.GONE);
            } else {
                llCash.setVisibility(View.GONE);
            }
            valueField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });
            valueField.requestFocus();
            runWindowCommands("WithdrawDialog", "");
            ViewUtils.disableOutsideCancel(discountDialog, settings, "WithdrawDialog");
            dismissAfterDelay(discountDialog, "WithdrawDialog");
        } else {
            ViewUtils.showToast(n(),
                    P().getString(R.string.error_partner),
                    0);
        }
    }

    private EditText valueField;
    private EditText changeField;
    private TextView amountView;
    private Spinner paymentModeSpinner;
    private Spinner cashSpinner;
    private ProgressOverlay errorHandler;
    private Spinner categorySpinner;
    private boolean autoDismiss;
    /**
     * Volatile because the dismiss listener reads it and it can change while the wait dialog is
     * open.
     */
    private volatile boolean busy;
    private ArrayList<PaymentMethod> paymentMethods;
    private ArrayList<Product> cashAccounts;
    private EditText codeInput;
    private AppCompatDialog discountDialog;
    private AppCompatDialog loginDialog;
    private AppCompatDialog closeDialog;
    private AppCompatDialog closePosDialog;
    private int fontSize;
    private int pendingAction;
    private boolean fromDialog;
    private boolean closeAfterReturn;
    /**
     * Number of extra payment rows in the confirm dialog; bounds the 3001+i / 3101+i id lookups.
     */
    private int extraPaymentCount;

    /**
     * Builds one "method     amount" line per payment from the confirm dialog, e.g. "Cash
     * 10,00\n" plus one line for each extra row, then dismisses it. Returns "" when that dialog is
     * not showing.
     */
    public String collectPaymentDetails() throws Exception {
        String invoiceData = "";
        if (confirmDialog2 != null && confirmDialog2.isShowing()) {
            String amountDetailStr = changeField.getText().toString();
            String methodNameDetailStr = String.valueOf(paymentModeSpinner.getSelectedItem());
            if (methodNameDetailStr.isEmpty()) {
                ViewUtils.showToast(n(), getString(R.string.error_payment_required), 1);
                throw new Exception(getString(R.string.error_payment_required));
            }
            invoiceData += String.format("%s     %s\n", methodNameDetailStr, amountDetailStr);
            // Extra payment rows use view ids 3001+i for the method spinner and 3101+i for the
            // amount, e.g. the second extra row is 3002/3102. Rows that cannot be found are
            // skipped.
            for (int i = 0; i < extraPaymentCount; i++) {
                Spinner spinner = confirmDialog2.findViewById(3001 + i);
                EditText amount = confirmDialog2.findViewById(3101 + i);
                ViewUtils.applyDecimalFormat(n(), amount, 0);
                if (spinner != null && amount != null)
                    invoiceData += String.format("%s     %s\n",
                            spinner.getSelectedItem(), amount.getText().toString());
            }
            confirmDialog2.dismiss();
        }
        return invoiceData;
    }

    /**
     * Transfer variant of the withdrawal dialog. It throws after a toast when the session is not
     * loaded, so callers must handle the exception.
     */
    public void openWithdrawTo() throws Exception {
        if (!PosSession.getInstance(n()).isLoaded()) {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner), 0);
            throw new Exception(P().getString(R.string.error_partner));
        }
        AlertDialog.Builder builder = ViewUtils.applyTitle(
                new AlertDialog.Builder(n(),
                        R.style.AppTheme_DialogNoMargin),
                n(),
                settings,
                "WithdrawToDialog",
                "");
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_withdrawal, null);
        builder.r(v);
        if (pushOrderDialog != null)
            pushOrderDialog.dismiss();
        loginDialog = builder.a();
        setFullscreenFlags(loginDialog);
        sizeDialog(loginDialog, "WithdrawToDialog");
        loginDialog.show();
        layoutButtons(loginDialog, "WithdrawToDialog");
        int fontSize = settings.getCustomer().getRounding();
        if (fontSize == 0)
            fontSize = 14;
        valueField = loginDialog.findViewById(R.id.etValue);
        ViewUtils.applyDecimalFormat(n(), valueField, 0);
        configureEditKeyboard(valueField, true, "WithdrawToDialog");
        paymentModeSpinner = loginDialog.findViewById(R.id.spinnerPaymentMode);
        codeInput = loginDialog.findViewById(R.id.etReason);
        configureEditKeyboard(codeInput, true, "WithdrawToDialog");
        valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        codeInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        ViewUtils.applySpinnerBorder(n(), paymentModeSpinner, settings);
        paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(n(), fontSize,
                ViewUtils.buildFilteredNames(false,
                        paymentMethods, new ArrayList<>())));
        LinearLayout llCash = loginDialog.findViewById(R.id.llCash);
        if (cashAccounts != null && cashAccounts.size() > 0) {
            if (cashAccounts.size() > 1 &&
                    !PosSession.getInstance(n()).isReady2()) {
                llCash.setVisibility(View.VISIBLE);
                TextView tvReason = loginDialog.findViewById(R.id.tvCash);
                tvReason.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                int code = PosSession.getInstance(n()).getState();
                String description = "";
                for (Product prod : cashAccounts) {
                    if (prod.getCode() == code) {
                        description = prod.getName();
                        break;
                    }
                }
                tvReason.setText(description);
            } else
                llCash.setVisibility(View.GONE);
        } else {
            llCash.setVisibility(View.GONE);
        }
        cashSpinner = loginDialog.findViewById(R.id.spinnerCash);
        ViewUtils.applySpinnerBorder(n(), cashSpinner, settings);
        LinearLayout llCash2 = loginDialog.findViewById(R.id.llCash2);
        if (cashAccounts != null && cashAccounts.size() > 0) {
            llCash2.setVisibility(View.VISIBLE);
            ArrayList<String> names = new ArrayList<>();
            // The target spinner lists every cash account except the current one, the one whose
            // code equals the session state.
            for (Product prod : cashAccounts)
                if (prod.getCode() != PosSession.getInstance(n()).getState())
                    names.add(prod.getName());
            cashSpinner.setAdapter(ViewUtils.createSpinnerAdapter(n(), fontSize, names));
        } else {
            llCash.setVisibility(View.GONE);
        }
        valueField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        valueField.requestFocus();
        codeInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        runWindowCommands("WithdrawToDialog", "");
        ViewUtils.disableOutsideCancel(loginDialog, settings, "WithdrawToDialog");
        dismissAfterDelay(loginDialog, "WithdrawToDialog");
    }

    /**
     * Finishes the current sale. It throws after a toast when the cash register has no allocation
     * or the sale has no items. Payments from the confirm dialog are assigned before the order
     * checks run.
     */
    public void finishSale() throws Exception {
        // With no allocations, the message depends on isReady(): close the register first, or the
        // register is not open.
        if (!PosSession.getInstance(n()).hasAllocations()) {
            if (PosSession.getInstance(n()).isReady()) {
                ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), 1);
                throw new Exception(getString(R.string.stCashMustCloseError));
            } else {
                ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), 1);
                throw new Exception(getString(R.string.stCashNotOpenedError));
            }
        }
        if (PosSession.getInstance(n()).getSale().getItems().size() <= 0) {
            ViewUtils.showToast(n(), getString(R.string.stNoProductsError), 1);
            // An empty sale also resets the payment processor before failing.
            PaymentProcessor.getInstance(n()).reset();
            throw new Exception(getString(R.string.stNoProductsError));
        }
        if (confirmDialog2 != null && confirmDialog2.isShowing()) {
            String value = amountView.getText().toString();
            // Amounts use a decimal comma, swapped for a dot before parsing, e.g. "12,50" becomes
            // 12.5. A negative total skips payment assignment.
            if (Double.parseDouble(value.replace(",", ".")) >= 0) {
                String amountDetailStr = changeField.getText().toString();
                String methodNameDetailStr = String.valueOf(paymentModeSpinner.getSelectedItem());
                if (methodNameDetailStr.isEmpty()) {
                    ViewUtils.showToast(n(), getString(R.string.error_payment_required), 1);
                    throw new Exception(getString(R.string.error_payment_required));
                }
                View focusView = null;
                boolean cancel = false;
                if (amountDetailStr.isEmpty()) {
                    changeField.setError(getString(R.string.error_field_required));
                    focusView = changeField;
                    cancel = true;
                }
                if (cancel) {
                    focusView.requestFocus();
                    // Thrown with no message; the field error set above is what the user sees.
                    throw new Exception();
                }
                ArrayList<OrderPayment2> payments2 =
                        new ArrayList<>();
                // Stays 0 when no payment method has the selected name.
                int methodId = 0;
                for (PaymentMethod meth : paymentMethods) {
                    if (meth.getName().equals(methodNameDetailStr)) {
                        methodId = meth.getId();
                        break;
                    }
                }
                OrderPayment2 payment = new OrderPayment2();
                payment.setPayment(methodId);
                payment.setValue(Double.parseDouble(amountDetailStr.replace(",", ".")));
                payments2.add(payment);
                for (int i = 0; i < extraPaymentCount; i++) {
                    Spinner spinner = confirmDialog2.findViewById(3001 + i);
                    EditText amount = confirmDialog2.findViewById(3101 + i);
                    ViewUtils.applyDecimalFormat(n(), amount, 0);
                    if (spinner != null && amount != null) {
                        methodId = 0;
                        for (PaymentMethod meth : paymentMethods) {
                            if (meth.getName().equals(String.valueOf(spinner.getSelectedItem()))) {
                                methodId = meth.getId();
                                break;
                            }
                        }
                        OrderPayment2 pay = new OrderPayment2();
                        pay.setPayment(methodId);
                        pay.setValue(Double.parseDouble(amount
                                .getText().toString().replace(",", ".")));
                        payments2.add(pay);
                    }
                }
                PaymentProcessor.getInstance(n()).
                        assignPayments(payments2);
            }
        }
        if (!fromDialog) {
            Order3 order = OrderOperations.getInstance(n()).getSelected();
            if (order != null) {
                // A CLOSED order passes through; only a FINISHED order is rejected.
                if (order.getStatus() == PosConstants.ActivationState.CLOSED.getCode() ||
                        order.getStatus() == PosConstants.ActivationState.FINISHED.getCode()) {
                    if (order.getStatus() == PosConstants.ActivationState.FINISHED.getCode()){
                        ViewUtils.showToast(n(),
                                getString(R.string.ErrorFinishAlreadyFinished), 1);
                        throw new Exception(getString(R.string.ErrorFinishAlreadyFinished));
                    }
                } else if (order.getType() == PosConstants.OrderType.DELIVERY.getCode() ||
                        order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() ||
                        order.getType() == PosConstants.OrderType.IFOOD.getCode()) {
                    // A delivery order without both address and phone stops here. It remembers
                    // pendingAction 3 and opens the driver dialog, with the payments above already
                    // assigned.
                    if (!order.hasAddress() || !order.hasPhone()) {
                        pendingAction = 3;
                        showDriverDialog();
                        return;
                    }
                }
            }
        } else {
            // Coming back from a dialog clears the flag. Either the driver dialog opens again with
            // pendingAction 0, or the order is closed and the sale filter is cleared. Processing
            // then continues to the pending payments.
            fromDialog = false;
            if (closeAfterReturn) {
                closeAfterReturn = false;
                pendingAction = 0;
                showDriverDialog();
            } else {
                OrderOperations.getInstance(n()).closeOrder(OrderOperations.getInstance(n()).getCount());
                filterSales("");
            }
        }
        ArrayList<PendingPayment> pendingPayments = PaymentProcessor.getInstance(n())
                .getPaymentSummary();
        if (pendingPayments.size() > 0) {
            // iterate over a copy, entries are removed from the queue as they are handled
            for (PendingPayment payment : new ArrayList<>(pendingPayments)) {
                // A payment's dialog key is "WaitPaymentDialog" followed by its key, e.g. key
                // "Pix" gives "WaitPaymentDialogPix".
                String key = String.format("%s%s", "WaitPaymentDialog", payment.getKey());
                // The entry leaves the shared queue before its dialog opens, so showWaitDialog
                // gets only the payments still waiting.
                pendingPayments.remove(payment);
                // The first payment with a configured dialog takes over and the method returns. A
                // payment without one calls okDialog() and the loop goes on to the next.
                if (hasPendingDialog(key)) {
                    showWaitDialog(key, payment.getAmount(), pendingPayments, payment.isKeepOpen(), payment.isBusy());
                    return;
                }
                okDialog();
            }
        } else
            okDialog();
    }

    private AppCompatDialog pushOrderDialog;
    private AppCompatDialog confirmDialog2;
    private AppCompatDialog pendingDialog;
    private AppCompatDialog alertDialog;
}
