package br.com.torvelio.pdvdroid.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import java.io.File;
import java.util.ArrayList;

import br.com.torvelio.pdvdroid.R;

import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.PendingPayment;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.PaymentProcessor;
import app.sync.IdLabel;
import app.sync.AppUtils;
import app.sync.IconFonts;
import app.sync.ReceiptData;
import app.sync.TransactionResponse;
import app.sync.ReceiptTemplate;
import app.sync.Category;

public class SimpleSelfCheckoutActivity extends AppCompatActivity {
    private ArrayList<TransactionResponse> transactions;
    public static Activity currentActivity;
    private GridView gridView;
    private LinearLayout productLayout;
    private AppCompatDialog activeDialog;
    private AppCompatDialog cashDialog;
    private AppCompatDialog cardDialog;
    private AppCompatDialog extraDialog;
    private AppCompatDialog cancelDialog;
    private AppCompatDialog discountDialog;
    private AppCompatDialog deleteDialog;
    private AppCompatDialog editItemDialog;
    private AppCompatDialog numpadDialog;
    private AppCompatDialog clientDialog;
    private AppCompatDialog emailDialog;
    private AppCompatDialog cancelNfceDialog;

    private ProductOptionDialog printer;
    private AppCompatDialog passwordDialog;
    private AppCompatDialog alertDialog;
    private AppCompatDialog confirmDialog;

    private ArrayList<Category> categories;
    private ArrayList<IdLabel> itemGroups;
    private ArrayList<Integer> savedIndexes;
    private int itemCount;
    private int pos;
    static ReceiptData session;

    private int screenState;

    private Handler timerHandler;
    private Runnable timerRunnable;
    private ProgressOverlay progressOverlay;
    public boolean refreshOnResume;

    ImageView ivInformation;
    TextView tvInformation2;

    volatile boolean dialogDismissed = false;

    int pendingId = 0;
    int pendingSubId = 0;

    /**
     * Shows the configured information dialog with its image or icon, title,
     * detail text (with the {VALUE} placeholder filled) and optional timeout.
     */
    public void showInformation(String informationDefault, double value, ArrayList<PendingPayment> payments, boolean scheduleTimeout, boolean showImage) {

        // Other dialogs are closed first so this one is the only dialog on screen.
        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
        if (confirmDialog != null && confirmDialog.isShowing()) confirmDialog.dismiss();
        if (extraDialog != null && extraDialog.isShowing()) extraDialog.dismiss();
        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();

        dialogDismissed = false;
        // While dialogBusy is true, the dismiss listener returns early and onPause leaves okDialog
        // open. Only the idle timer clears it before dismissing.
        dialogBusy = showImage;

        AlertDialog.Builder _AlertDialogBuilder =
                ViewUtils.applyTitle(new AlertDialog.Builder(this,
                        R.style.AppTheme_DialogNoMargin), this, session, informationDefault, "");

        int Layout = R.layout.dialog_info;
        _AlertDialogBuilder.setView(getLayoutInflater().inflate(Layout, null));

        okDialog = _AlertDialogBuilder.create();
        makeFullscreen(okDialog);
        fitDialogToItem(okDialog, informationDefault);

        okDialog.setOnShowListener(new DialogShowListener(this, scheduleTimeout, payments, showImage));

        okDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Ignora dismiss enquanto dialogBusy
                if (dialogBusy) return;
                // A dismiss while dialogBusy is true is ignored completely. The pending payment is
                // not cancelled, no receipt is printed and the ids are kept, so an auto-dismiss or
                // other dismiss of a busy dialog only closes the window.
                dialogDismissed = true;
                if (timeoutHandler != null && timeoutRunnable != null) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                }
                // The ids are copied before the worker thread starts because the fields are reset
                // to 0 right after it. The thread must read these copies, not the fields.
                final int pendingIdCopy = pendingId;
                final int pendingSubCopy = pendingSubId;
                // Payment cancellation and printing run off the main thread. Any exception there
                // is only logged and never reaches the dialog or the user.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A pending payment is cancelled only when both ids are non-zero. The
                            // receipt is printed in every case, even with no pending payment.
                            if (pendingIdCopy != 0 && pendingSubCopy != 0) {
                                PaymentProcessor.getInstance(SimpleSelfCheckoutActivity.this)
                                        .cancelPixPayment(pendingIdCopy, pendingSubCopy);
                            }
                            PaymentProcessor.getInstance(SimpleSelfCheckoutActivity.this).printReceipt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                pendingId = 0;
                pendingSubId = 0;
            }
        });

        // The dialog must be shown before applyDialogLayout and the findViewById calls, because an
        // AlertDialog installs its content view when it is first shown.
        okDialog.show();

        applyDialogLayout(okDialog, informationDefault);

        int fontSize = ViewUtils.getMaxLength(session, informationDefault);

        // Font size falls back from the per-dialog config, to the display type code, to 14 sp,
        // with 0 meaning unset at each step.
        if (fontSize == 0) fontSize = session.getDisplayConfig().getTypeCode();
        if (fontSize == 0) fontSize = 14;

        ivInformation = (ImageView) okDialog.findViewById(R.id.ivInformation);
        TextView tvInformation1 = (TextView) okDialog.findViewById(R.id.tvInformation1);
        tvInformation2 = (TextView) okDialog.findViewById(R.id.tvInformation2);

        TextView tvInformationIcon = (TextView) okDialog.findViewById(R.id.tvInformationIcon);

        tvInformation2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        tvInformation1.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        ArrayList<String> configStringList = ViewUtils.getOptionList(session, informationDefault);

        String slf4j = "", sl4j = "";

        // With two or more entries, the first is the title line and the second the detail line,
        // and the rest are ignored. With one entry, there is only a detail line. With none, both
        // lines stay blank.
        if (configStringList.size() > 1) {
            slf4j = configStringList.get(0);
            sl4j = configStringList.get(1);
        } else if (configStringList.size() > 0) {
            sl4j = configStringList.get(0);
        }

        ReceiptTemplate receipt = new ReceiptTemplate();

        // {VALUE} is replaced only in the detail line; the title line is shown without
        // replacements.
        receipt.setPlaceholder("{VALUE}", AppUtils.formatDecimal(value, PosSession.getInstance(this).getSettingsLimit()));

        sl4j = ViewUtils.applyReplacements(sl4j, receipt);

        // Double quotes are stripped before HTML parsing.
        tvInformation2.setText(Html.fromHtml(sl4j.replace("\"", "")));
        tvInformation1.setText(Html.fromHtml(slf4j.replace("\"", "")));

        tvInformationIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        String imagem = ViewUtils.getFieldValue(session, informationDefault);
        String idRef = ViewUtils.getFieldDefault(session, informationDefault);

        // Image source priority is a custom file named by idRef, then an icon glyph named by
        // imagem, then the enterprise logo. For idRef "Promo", custom/promo.png is tried first,
        // then custom/promo.gif. If neither exists, the image view is left as inflated.
        if (idRef != null && !idRef.isEmpty()) {

            String idRefLower = idRef.toLowerCase();
            idRef = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", idRefLower);

            File file = new File(idRef);

            if (file.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                ivInformation.setImageBitmap(myBitmap);
            } else {
                idRef = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", idRefLower);

                file = new File(idRef);

                if (file.exists()) {

                    com.bumptech.glide.Glide.with(this).load(file).into(ivInformation);
                }
            }

        } else if (imagem != null && !imagem.isEmpty()) {

            Typeface fontIcons = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface fontIcons_b = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface fontIcons_c = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");

            ivInformation.setVisibility(View.GONE);
            tvInformationIcon.setVisibility(View.VISIBLE);

            // Glyph lookup tries regular, then solid, then fontastic. The typeface set last is
            // always the one for the last font tried, so a name found in no font leaves an empty
            // or null glyph with the fontastic typeface.
            sl4j = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", imagem);

            IconFonts.applyTypeface(tvInformationIcon, fontIcons);

            if (sl4j == null || sl4j.isEmpty()) {

                sl4j = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", imagem);

                IconFonts.applyTypeface(tvInformationIcon, fontIcons_b);

                if (sl4j == null || sl4j.isEmpty()) {

                    sl4j = IconFonts.getIconGlyph("fonts/fontastic.xml", imagem);

                    IconFonts.applyTypeface(tvInformationIcon, fontIcons_c);

                }

            }

            tvInformationIcon.setText(sl4j);

        } else {

            if (PosSession.getInstance(getApplicationContext()).getEnterprise() != null) {

                byte[] ImgArray = PosSession.getInstance(getApplicationContext()).getEnterprise().getLogo();

                // The logo is decoded only when bytes are present. An undecodable array gives a
                // null bitmap, which clears the image.
                if (ImgArray != null && ImgArray.length > 0) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(ImgArray, 0, ImgArray.length);
                    ivInformation.setImageBitmap(bmp);
                }
            }
        }

        ViewUtils.disableOutsideCancel(okDialog, session, informationDefault);

        runFunctionActions(informationDefault, "");


        // This polls on its own local Handler, so removing callbacks from timeoutHandler in the
        // dismiss listener does not stop it.
        scheduleAutoDismiss(okDialog, informationDefault);


    }

    AppCompatDialog okDialog;

    @Override
    public void onBackPressed() {

        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.exit_message))
                .setPositiveButton(getString(R.string.stYes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SimpleSelfCheckoutActivity.super.onBackPressed();
                    }
                }).setNegativeButton(getString(R.string.stNo), null).show();

    }

    private volatile boolean dialogBusy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This instance is published statically so other activities can reach it.
        currentActivity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = 1;
            getWindow().setAttributes(attributes);
        }
        // immersive sticky fullscreen
        getWindow().getDecorView().setSystemUiVisibility(5894);
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    // The flags are reapplied whenever the system bars reappear, keeping the
                    // screen fullscreen.
                    decorView.setSystemUiVisibility(5894);
                }
            }
        });
        setContentView(R.layout.activity_simpleselfcheckout_layout);
        // The static session is assigned here and read later by showInformation and
        // scheduleAutoDismiss, so it must be set before any dialog is shown.
        if ((session = PosSession.getInstance(this).getServer()).getScreenOnMode() == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        progressOverlay = new ProgressOverlay(this);
        initComponents();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        hideKeyboard();
        try {
            // The main activity is closed so it does not stay in the back stack behind this
            // screen. A failure there is only logged.
            Activity mainActivity = MainActivity.currentActivity;
            if (mainActivity != null) {
                mainActivity.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        timerHandler = new Handler();
        // closes the topmost open dialog, or returns to the product screen when none is open
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (numpadDialog != null && numpadDialog.isShowing()) {
                    numpadDialog.dismiss();
                } else if (clientDialog != null && clientDialog.isShowing()) {
                    clientDialog.dismiss();
                } else if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                } else if (activeDialog != null && activeDialog.isShowing()) {
                    activeDialog.dismiss();
                } else if (cashDialog != null && cashDialog.isShowing()) {
                    cashDialog.dismiss();
                } else if (cardDialog != null && cardDialog.isShowing()) {
                    cardDialog.dismiss();
                } else if (discountDialog != null && discountDialog.isShowing()) {
                    discountDialog.dismiss();
                } else if (deleteDialog != null && deleteDialog.isShowing()) {
                    deleteDialog.dismiss();
                } else if (editItemDialog != null && editItemDialog.isShowing()) {
                    editItemDialog.dismiss();
                } else if (cancelNfceDialog != null && cancelNfceDialog.isShowing()) {
                    cancelNfceDialog.dismiss();
                } else if (printer != null && printer.isShowing()) {
                    printer.cancelSelection();
                } else if (passwordDialog != null && passwordDialog.isShowing()) {
                    passwordDialog.dismiss();
                } else if (confirmDialog != null && confirmDialog.isShowing()) {
                    confirmDialog.dismiss();
                    screenState = 0;
                    showProductScreen();
                } else if (okDialog != null && okDialog.isShowing()) {
                    // dialogBusy is cleared first, or the dismiss listener would skip payment
                    // cancellation and printing.
                    dialogBusy = false;
                    okDialog.dismiss();
                } else if (extraDialog != null && extraDialog.isShowing()) {
                    extraDialog.dismiss();
                } else if (cancelDialog != null && cancelDialog.isShowing()) {
                    cancelDialog.dismiss();
                } else if (emailDialog != null && emailDialog.isShowing()) {
                    emailDialog.dismiss();
                } else if (passwordDialog != null && passwordDialog.isShowing()) {
                    passwordDialog.dismiss();
                } else {
                    screenState = 0;
                    showProductScreen();
                }
            }
        };
        scheduleRefresh();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is reported as unhandled here and never reaches handleScannerKey; every
            // other key goes to the scanner handler.
            return false;
        }
        return handleScannerKey(event);
    }

    @Override
    public void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);

        if (alertDialog != null) alertDialog.dismiss();
        if (activeDialog != null) activeDialog.dismiss();
        if (cashDialog != null) cashDialog.dismiss();
        if (cardDialog != null) cardDialog.dismiss();
        if (discountDialog != null) discountDialog.dismiss();
        if (deleteDialog != null) deleteDialog.dismiss();
        if (editItemDialog != null) editItemDialog.dismiss();
        if (cancelNfceDialog != null) cancelNfceDialog.dismiss();


        if (printer != null) printer.cancelSelection();
        if (numpadDialog != null) numpadDialog.dismiss();

        if (clientDialog != null) clientDialog.dismiss();
        if (passwordDialog != null) passwordDialog.dismiss();
        if (confirmDialog != null) confirmDialog.dismiss();

        // A busy okDialog survives pausing; every other dialog is closed unconditionally.
        if (okDialog != null && !dialogBusy)
            okDialog.dismiss();

        if (extraDialog != null) extraDialog.dismiss();
        if (cancelDialog != null) cancelDialog.dismiss();
        if (emailDialog != null) emailDialog.dismiss();


    }

    @Override
    public void onResume() {
        super.onResume();
        overridePendingTransition(0, 0);

        // In cash mode the activity is recreated and nothing else runs here. The login and refresh
        // checks happen on the new instance.
        if (PosSession.getInstance(this).isCashMode()) {

            PosSession.getInstance(this).setFlagR(false);

            recreate();

            return;
        }

        if (!PosSession.getInstance(this).isLoggedIn()) {
            // LoginActivity is started on top; this activity is not finished.
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        if (refreshOnResume) {
            refreshSaleData();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        cancelPendingTask();
        scheduleRefresh();
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean a) {
        super.onWindowFocusChanged(a);
        // The flags are reapplied on every focus change, including when a dialog closes.
        this.getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    /**
     * A delay of 0 disables auto-dismiss. The check runs every second instead of once, so the
     * dialog closes on the first tick at or after the deadline. For example, 3500 ms gives ticks
     * at 1000, 2000, 3000 and 4000, and it closes at about 4000.
     */
    public void scheduleAutoDismiss(final AppCompatDialog dialog, String informationDefault) {

        long delay = ViewUtils.getTimeoutMillis(session, informationDefault);

        if (delay == 0) return;

        final long autoDismissTime = System.currentTimeMillis() + delay;

        final Handler timeoutHandler = new Handler();

        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() < autoDismissTime) {
                    // reagenda a si mesmo a cada segundo até chegar no tempo
                    timeoutHandler.postDelayed(this, 1000);
                } else {
                    // If the dialog is already closed at the deadline, nothing happens and polling
                    // stops. If dialogBusy is still true, this dismiss skips cancellation and
                    // printing.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }, 1000);
    }

    Handler timeoutHandler;
    Runnable timeoutRunnable;

}
