package br.com.torvelio.pdvdroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.view.inputmethod.InputMethodManager;
import android.widget.Space;
import android.content.Context;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.bumptech.glide.Glide;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import br.com.torvelio.pdvdroid.R;
import app.sync.ButtonEntry;
import app.sync.CancelReason;
import app.sync.Category;
import app.sync.IdLabel;
import app.sync.Limit;
import app.sync.PosPayment;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;
import app.sync.PendingPayment;
import app.sync.AppUtils;
import app.sync.IconFonts;
import app.sync.ReceiptTemplate;
import app.sync.ButtonConfig;
import app.sync.ButtonStyle;
import app.grid.ItemRow;
import app.grid.OrderItemAdapter;
import app.sync.SaleItem;
import app.sync.TreeNode;
import app.sync.Organization;
import app.sync.PaymentDetails;
import app.sync.PosScreenListener;
import app.sync.SaleTicket;
import app.grid.PaymentSpinnerAdapter;
import app.sync.ReceiptPayment;
import app.grid.TextGridAdapter;
import app.sync.FiscalTextUtils;
import app.sync.SettingsDialog;
import app.grid.TextGridItem;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class SimpleSelfCheckoutActivity extends WaitPaymentActivity {

    /**
     * Static, so it is shared by every instance of this activity and outlives any one of them.
     */
    static ReceiptData serverInfo;
    public static Activity currentActivity = null;
    private AppCompatDialog clientDialog;
    private AppCompatDialog priceDialog;
    private AppCompatDialog quantityDialog;
    private AppCompatDialog alertDialog;
    private AppCompatDialog discountDialog;
    private AppCompatDialog deleteDialog;
    private AppCompatDialog editItemDialog;
    private AppCompatDialog cancelNfceDialog;
    private AppCompatDialog numpadDialog;
    private AppCompatDialog activeDialog;
    private Spinner cancelSaleSpinner;
    private GridView gridView;
    private ListView itemList;
    private EditText priceInput;
    private int maxLength = 10;
    private TextView quantityInfoText;
    private EditText codeField;
    private EditText discountInput;
    private TextView totalText;
    private boolean isAddingNew;
    private int paymentState;
    private EditText emailField;
    private AppCompatDialog passwordDialog;
    private String infoCommand;
    private String passwordCommand;
    private AppCompatDialog cancelDialog;
    private AppCompatDialog emailDialog;
    private AppCompatDialog confirmDialog;
    private boolean flashlightOn;
    public boolean resumeRefresh;
    private TextView itemSummaryText;
    private EditText descriptionField;
    private AppCompatDialog errorDialog;
    private TextView productNameView;
    private int selectedIndex;
    private LinearLayout mainLayout;
    private LinearLayout productLayout;
    private LinearLayout editLayout;
    private int dialogMargin;
    private int baseSpacing;
    private int cartCount;
    private int contentHeight;
    private ProgressOverlay busyGuard;
    private ArrayList<ButtonEntry> coloredButtons = new ArrayList<>();
    private ArrayList<Category> categories;
    private ArrayList<TransactionResponse> cartItems;
    private ArrayList<Limit> optionList;
    private ArrayList<IdLabel> itemGroups;
    private ArrayList<PaymentMethod> paymentMethods;
    private ArrayList<CancelReason> cancelReasons;
    private ArrayList<Integer> selectedIndexes;
    private ArrayList<Integer> productIds;
    private double unitPrice = 0.0;
    private ProductOptionDialog printer;
    private Handler handler;
    private Runnable idleRunnable;
    private int selectedPaymentId = 0;
    private String inputBuffer = "";

    /**
     * Volatile, like infoDismissed, so a write on one thread is seen by reads on another.
     */
    private volatile boolean dialogDismissed = false;
    private EditText codeField2;
    // option selection mode, a BarcodeType code
    private int optionMode;
    // price info text of the open dialog
    private TextView priceInfoText;
    private boolean refreshPending;
    private TextView amountText2;
    private EditText discountInput2;


    private void setupMainWindow() {

        // maxLength starts at 10 and is replaced here by the layout's dialog close timer.
        maxLength = serverInfo.getLayout().getDialogCloseTimer();

        selectedIndexes = new ArrayList<>();
        productIds = new ArrayList<>();

        LinearLayout llMainWindow = findViewById(R.id.llMainWindow);
        String mark = serverInfo.getMainWindowColor();
        if(mark != null && !mark.isEmpty()) {
            try {
                // Color.parseColor takes forms such as "#RRGGBB" or "#AARRGGBB" and throws on
                // anything else. The exception is swallowed and the layout keeps its background.
                llMainWindow.setBackgroundColor(Color.parseColor(mark));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        editLayout = findViewById(R.id.llMainWindowButtons);
        productLayout = findViewById(R.id.llScanInfo);
        mainLayout = findViewById(R.id.llInfo);

        productLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan dialog opens on tap only when ViewUtils.hasField finds ScanDialog on
                // serverInfo.
                if(ViewUtils.hasField(serverInfo, "ScanDialog")) {
                    showScanDialog();
                }
            }
        });

        paymentMethods = PosSession.getInstance(this).getPaymentConditions();

        categories = PosSession.getInstance(this).getProductGroups();
        cartItems = PosSession.getInstance(this).getProductSummaries();
        itemGroups = PosSession.getInstance(this).getBarcodes();

        // Only items whose card type passes isInCategory are kept. itemGroups is rebuilt from the
        // kept items that have a non-empty receipt, pairing code with receipt.
        ArrayList<TransactionResponse> temp = new ArrayList<>();
        itemGroups = new ArrayList<>();
        for(int i = 0;i < cartItems.size();i ++){
            if(isInCategory(cartItems.get(i).getCardType())) {
                temp.add(cartItems.get(i));
                if(cartItems.get(i).getReceipt() != null && !cartItems.get(i).getReceipt().isEmpty())
                    itemGroups.add(new IdLabel(cartItems.get(i).getCode(), cartItems.get(i).getReceipt()));
            }
        }

        // From here on, cartItems holds only the filtered list.
        cartItems = temp;

        itemList = findViewById(R.id.lvItens);
        totalText = findViewById(R.id.tvTotal);
        itemSummaryText = findViewById(R.id.tvItems);
        productNameView = findViewById(R.id.tvDiscount);

        // Text size in sp for the three value views and their three labels. A value of 0 falls
        // back to 14.
        int screenWidth = serverInfo.getMainWindowFontSize();
        if(screenWidth == 0)
            screenWidth = 14;
        totalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenWidth);
        itemSummaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenWidth);
        productNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenWidth);
        TextView lblTotal,lblItens,lblDiscount;
        lblTotal = findViewById(R.id.tvTotalInfo);
        lblItens = findViewById(R.id.tvItemsInfo);
        lblDiscount = findViewById(R.id.tvDiscountInfo);

        lblTotal.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenWidth);
        lblItens.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenWidth);
        lblDiscount.setTextSize(TypedValue.COMPLEX_UNIT_SP, screenWidth);

        // Reloads the XML config when the server data, its layout or its button styles are
        // missing, so the loop below can read them.
        if(serverInfo == null || serverInfo.getLayout() == null || serverInfo.getLayout().getButtons() == null){
            PosSession.getInstance(this).loadXmlConfigs();
            serverInfo = PosSession.getInstance(this).getSettings();
        }

        // The first layout button style numbered 0 sets dialogMargin (its width) and
        // baseSpacing (its height); later ones are ignored. With none, both keep their earlier
        // values.
        if (serverInfo != null && serverInfo.getLayout() != null) {
            for(int i = 0; i < serverInfo.getLayout().getButtons().size(); i++){
                if(serverInfo.getLayout().getButtons().get(i).getId() == 0){
                    dialogMargin = serverInfo.getLayout().getButtons().get(i).getWidth();
                    baseSpacing = serverInfo.getLayout().getButtons().get(i).getHeight();
                    break;
                }
            }
        }

        renderSection("ProductWindow");

        refreshTotals();

        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // selectedIndex is set first so the LineSelected actions see the tapped row.
                selectedIndex = position;
                applyStoredSettings("LineSelected",0 , 0);
            }
        });

        itemList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int index, long id) {

                showObservationDialog(index);
                // Returning true consumes the long press so the normal click listener does not
                // also fire.
                return true;
            }
        });

        // MainWindow actions run after the product section is rendered and before the product
        // screen is shown.
        runFunctionActions("MainWindow", "");
        showProductScreen();
    }

    private void processCommands(String windowId, String commandStream, AppCompatDialog currentDialog){
        try {
            // Each command stream restarts the idle timer, so any action counts as activity.
            cancelPendingTask();
            scheduleRefresh();

            // window ids may carry a number suffix; it is ignored when matching commands
            if(windowId != null && !windowId.isEmpty())
                windowId = windowId.replaceAll("\\d", "");
            // A numbered dialog is opened only when DIALOG is directly followed by digits, matched
            // without case. Any stream that mentions WaitPaymentDialog skips this step entirely.
            if (commandStream.toUpperCase().contains("DIALOG") && !commandStream.toUpperCase().contains("WaitPaymentDialog".toUpperCase())) {
                Pattern pattern = Pattern.compile("DIALOG\\d+");
                Matcher matcher = pattern.matcher(commandStream.toUpperCase());

                boolean b = matcher.find();
                if(b) {

                    // This takes the first digit run in the whole stream, not necessarily the one
                    // after DIALOG. In "SetValue,5;Dialog12" the number passed is 5.
                    pattern = Pattern.compile("\\d+");
                    matcher = pattern.matcher(commandStream);

                    if (matcher.find()) {
                        // ClientDialog anywhere in the stream selects the client dialog, even if
                        // the numbered DIALOG belongs to another command.
                        if (commandStream.toUpperCase().contains("ClientDialog".toUpperCase())) {
                            showClientDialog(matcher.group());
                        } else {
                            showOtherDialog(matcher.group());
                        }
                    }
                }
            }
            // Commands are separated by ';', and a command from its parameter by ','. Only the
            // first parameter is read, so "SetValue,12,5" sets 12. An empty segment matches no
            // case and is skipped.
            String[] commands = commandStream.split(";");
            for (int i = 0; i < commands.length; i++) {
                String[] commandParts = commands[i].split(",");
                String command = commandParts[0];
                String parameter = "";
                if (commandParts.length > 1)
                    parameter = commandParts[1];
                // Holds this command and every one after it, rejoined with a trailing ';'. For
                // commands A;B;C at index 1 it is "B;C;", so any stored copy starts with the
                // command that stored it.
                String remaining = String.join(";", Arrays.copyOfRange(commands, i, commands.length)) + ";";

                // Names match exactly, with case. Unknown commands are ignored.
                switch (command) {
                    // Brings the screen back to its base state: every dialog is closed, the option
                    // selection is cancelled, paymentState is reset to 0 and the list is shown
                    // again. The idle timer is restarted after rendering so it counts from the new
                    // screen.
                    case "MainWindow": {

                        if (alertDialog != null) alertDialog.dismiss();
                        if (activeDialog != null) activeDialog.dismiss();
                        if (quantityDialog != null) quantityDialog.dismiss();
                        if (priceDialog != null) priceDialog.dismiss();
                        if (discountDialog != null) discountDialog.dismiss();
                        if (deleteDialog != null) deleteDialog.dismiss();
                        if (editItemDialog != null) editItemDialog.dismiss();
                        if (cancelNfceDialog != null) cancelNfceDialog.dismiss();
                        if (numpadDialog != null) numpadDialog.dismiss();
                        if (clientDialog != null) clientDialog.dismiss();
                        if (printer != null) printer.cancelSelection();
                        if(passwordDialog != null) passwordDialog.dismiss();
                        if(confirmDialog != null) confirmDialog.dismiss();
                        dialogDismissed = false;
                        if(infoDialog != null) infoDialog.dismiss();
                        if(errorDialog != null) errorDialog.dismiss();
                        if(cancelDialog != null) cancelDialog.dismiss();
                        if(emailDialog != null) emailDialog.dismiss();
                        paymentState = 0;
                        itemList.setVisibility(View.VISIBLE);
                        mainLayout.setVisibility(View.VISIBLE);
                        renderSection("MainWindow");
                        cancelPendingTask();
                        scheduleRefresh();
                        break;
                    }
                    case "ProductWindow": {
                        itemList.setVisibility(View.GONE);
                        productLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.GONE);
                        renderSection("ProductWindow");
                        editLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    case "EditPriceDialog": {
                        showPriceDialog(false);
                        break;
                    }
                    case "EditQuantityDialog": {
                        showQuantityDialog(false, false);
                        break;
                    }
                    case "CancelSaleDialog": {
                        showCancelSaleDialog();
                        break;
                    }
                    case "EditItemDialog": {
                        showEditItemDialog();
                        break;
                    }
                    case "DeleteItem": {
                        removeSelectedItem(currentDialog);
                        break;
                    }
                    case "EditItem": {
                        saveItemEdit(currentDialog);
                        break;
                    }
                    case "OkDialog": {
                        showOkDialog();
                        break;
                    }
                    case "WaitPaymentDialog": {
                        processPendingPayments();
                        break;
                    }
                    case "ErrorDialog": {
                        showErrorDialog("");
                        break;
                    }
                    case "EmailDialog": {
                        showEmailDialog();
                        break;
                    }
                    case "CreateNFCe":
                    case "CreateNFCeDemo":
                    case "CreateRequest":
                    {
                        // windowId must not be null here, since a switch on a null String throws.
                        // That would be caught below and end the stream. A window not listed does
                        // nothing.
                        switch (windowId) {
                            case "MainWindow":
                                if(command.equalsIgnoreCase("CreateNFCe"))
                                    finishSale(PosConstants.ServerMode.NORMAL.getCode());
                                else if(command.equalsIgnoreCase("CreateNFCeDemo"))
                                    finishSale(PosConstants.ServerMode.DEMO.getCode());
                                else if(command.equalsIgnoreCase("CreateRequest"))
                                    validateSale();
                                break;
                            case "PaymentDialog":
                                if(command.equalsIgnoreCase("CreateNFCe"))
                                    submitPayment(currentDialog, PosConstants.ServerMode.NORMAL.getCode());
                                else if(command.equalsIgnoreCase("CreateNFCeDemo"))
                                    submitPayment(currentDialog, PosConstants.ServerMode.DEMO.getCode());
                                else if(command.equalsIgnoreCase("CreateRequest"))
                                    submitPayment(alertDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                                break;
                        }
                        break;
                    }
                    case "CancelNFCe": {
                        // With the dialog open, the selected sale is cancelled; without it,
                        // cancelSale gets 0. The demo command behaves the same way.
                        if (currentDialog != null && currentDialog.isShowing()) {
                            cancelSelectedSale(currentDialog);
                        } else {
                            PaymentProcessor.getInstance(this).cancelSale(0);
                        }
                        break;
                    }
                    case "CancelNFCeDemo": {
                        if (currentDialog != null && currentDialog.isShowing()) {
                            cancelSelectedSale(currentDialog);
                        } else {
                            PaymentProcessor.getInstance(this).cancelSale(0);
                        }
                        break;
                    }
                    // Stops the whole stream here. The rest, starting with this PasswordDialog
                    // command, is kept in passwordCommand, and the print pass below is skipped.
                    case "PasswordDialog": {
                        showPasswordDialog();
                        passwordCommand = remaining;
                        return;
                    }
                    case "ScanDialog": {
                        showScanDialog();
                        break;
                    }
                    case "Synchronize": {
                        resumeRefresh = true;
                        PaymentProcessor.getInstance(this).openSplashScreen();
                        break;
                    }
                    case "Settings": {
                        Intent postSalesIntent = new Intent(this, SetupActivity.class);
                        postSalesIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The first parameter goes to SetupActivity as the Sync extra. CLEAR_TOP
                        // closes any activities above an existing SetupActivity in the task.
                        postSalesIntent.putExtra("Sync", parameter);
                        startActivity(postSalesIntent);
                        break;
                    }
                    case "CloseDialog": {
                        dialogDismissed = false;
                        if (currentDialog != null) {
                            currentDialog.dismiss();
                        }
                        if (printer != null) {
                            printer.cancelSelection();
                        }
                        break;
                    }
                    // What Ok confirms depends on the window that sent it, after digit removal.
                    // Most branches act only while the dialog passed in is showing, but several
                    // check their own field instead of currentDialog.
                    case "Ok": {
                        switch (windowId) {
                            case "EditPriceDialog": {
                                if (currentDialog != null && currentDialog.isShowing()) {
                                    confirmPriceEdit(currentDialog);
                                }
                                break;
                            }
                            case "EditQuantityDialog": {
                                if (currentDialog != null && currentDialog.isShowing()) {
                                    confirmDiscountEdit(currentDialog);
                                }
                                break;
                            }
                            case "EditItemDialog": {
                                if (currentDialog != null && currentDialog.isShowing()) {
                                    saveItemEdit(currentDialog);
                                }
                                break;
                            }
                            case "EditOptionsDialog": {
                                if (currentDialog != null && currentDialog.isShowing()) {
                                    confirmSelection(currentDialog);
                                }
                                break;
                            }
                            // This window is confirmed through printer, not currentDialog.
                            case "EditXmlOptionsDialog": {
                                if (printer != null && printer.isShowing()) {
                                    printer.submit();
                                }
                                break;
                            }
                            case "ItemDialog": {
                                if (numpadDialog != null && numpadDialog.isShowing()) {
                                    refreshCartItem(false);
                                }
                                break;
                            }
                            case "ClientDialog": {
                                if (clientDialog != null && clientDialog.isShowing()) {
                                    addItemByCode(clientDialog);
                                }
                                break;
                            }
                            case "CancelSaleDialog": {
                                if(cancelNfceDialog != null && cancelNfceDialog.isShowing())
                                    cancelSelectedSale(cancelNfceDialog);
                                break;
                            }
                            // This only records the rest of the stream, from this Ok on, in
                            // infoCommand. The dialog stays open and the loop goes on with the
                            // next command.
                            case "OkDialog": {
                                if(currentDialog != null && currentDialog.isShowing())
                                    infoCommand = remaining;
                                break;
                            }
                            // Runs without a visibility check, unlike the other branches.
                            case "PasswordDialog": {
                                confirmPassword();
                                break;
                            }
                            case "ErrorDialog":
                            case "WaitPaymentDialog":
                            case "EmailDialog":
                                if(currentDialog != null && currentDialog.isShowing())
                                    currentDialog.dismiss();
                                break;
                            // Uses the session's current operation mode rather than a fixed one.
                            case "PaymentDialog": {
                                if (currentDialog != null && currentDialog.isShowing())
                                    submitPayment(currentDialog, PosSession.getInstance(this).getOperationMode());
                                break;
                            }
                            case "ObservationItemDialog": {
                                if (currentDialog != null && currentDialog.isShowing())
                                    saveItemDescription(currentDialog);
                                break;
                            }
                        }
                        break;
                    }
                    case "Flashlight": {
                        flashlightOn = true;
                        break;
                    }
                    case "ClearSale": {
                        finishSale();
                        break;
                    }
                    case "PaymentDialog": {
                        showPaymentDialog();
                        break;
                    }
                    case "SetValue": {
                        setAmountText(parameter);
                        break;
                    }
                    case "AddQuantity": {
                        addAmount(parameter);
                        break;
                    }
                    case "SubtractQuantity": {
                        applyDiscount(parameter);
                        break;
                    }
                    case "AddValue": {
                        addAmountToItem(parameter);
                        break;
                    }
                    case "SubtractValue": {

                        applyItemDiscount(parameter);
                        break;
                    }
                    case "SelectPayment": {

                        applyPaymentMethod(parameter);
                        break;
                    }
                    // Accepted, but they do nothing in this pass.
                    case "GetLastNFCe":
                    case "GetLastNFCeDemo":
                    case "SendEmail":
                        break;
                    case "Share":
                    {
                        PaymentProcessor.getInstance(this).shareDocument(parameter);
                        break;
                    }

                }
            }

            // The print pass runs only when the stream text contains PRINT or CUT, in any case and
            // anywhere, even inside a parameter. Otherwise the method ends after the first pass.
            if (commandStream.toUpperCase().contains("PRINT") || commandStream.toUpperCase().contains("CUT"))
                PaymentProcessor.getInstance(this).beginPrint();
            else
                return;

            // This second pass goes over the same commands. Only print and cut commands act here,
            // queued in stream order between beginPrint and printReceipts. Every command already
            // ran once in the first pass, where these names match no case.
            commands = commandStream.split(";");
            for (int i = 0; i < commands.length; i++) {
                String[] commandParts = commands[i].split(",");

                String command = commandParts[0];
                String parameter = "";
                if (commandParts.length > 1)
                    parameter = commandParts[1];

                switch (command) {
                    case "Print": {
                        PaymentProcessor.getInstance(this).addTemplatePage(parameter);
                        break;
                    }
                    case "PrintLogo": {
                        PaymentProcessor.getInstance(this).addLogoPrint();
                        break;
                    }
                    case "PrintOpen": {

                        PaymentProcessor.getInstance(this).buildCashClosingReport(parameter);
                        break;
                    }
                    case "PrintClose": {

                        PaymentProcessor.getInstance(this).printCashClosing(parameter);
                        break;
                    }
                    case "PrintDeposit": {
                        PaymentProcessor.getInstance(this).buildSupplyReport(parameter);
                        break;
                    }
                    case "PrintWithdraw": {

                        PaymentProcessor.getInstance(this).buildRemovalReport(parameter);
                        break;
                    }
                    case "PrintNFCe": {
                        PaymentProcessor.getInstance(this).addCustomPrint(parameter);
                        break;
                    }
                    case "PrintNFCeDemo": {

                        PaymentProcessor.getInstance(this).addCurrentPrint(parameter);
                        break;
                    }
                    case "PrintNFCeCancel": {
                        PaymentProcessor.getInstance(this).addSalePrint(parameter);
                        break;
                    }
                    case "PrintNFCeDemoCancel": {

                        PaymentProcessor.getInstance(this).addCashPrint(parameter);
                        break;
                    }
                    case "PrintLast": {
                        PaymentProcessor.getInstance(this).reprintLast();
                        break;
                    }
                    case "CutPaper": {

                        PaymentProcessor.getInstance(this).applyToLastRow();
                        break;
                    }
                    case "PrintBill": {
                        PaymentProcessor.getInstance(this).printByType(parameter);
                        break;
                    }
                }
            }
            PaymentProcessor.getInstance(this).printReceipts();
        }catch(Exception e){
            e.printStackTrace();
            busyGuard.hide();
        }
    }

    private void submitPayment(AppCompatDialog currentDialog, int operationMode) throws Exception{
        // An empty sale and a missing payment method both end with a toast, a processor reset, the
        // confirm dialog closed and an exception. The caller catches it, so the rest of the stream
        // stops.
        if(PosSession.getInstance(this).getSale().getItems().size() > 0) {
            // Zero means no payment method has been chosen yet.
            if (selectedPaymentId == 0) {
                ViewUtils.showToast(this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
                PaymentProcessor.getInstance(this).reset();
                if (confirmDialog != null && confirmDialog.isShowing())
                    confirmDialog.dismiss();
                throw new Exception(getString(R.string.PaymentMethodRequired));
            }
            // The whole total goes to the one chosen method; only a single payment is built here.
            ArrayList<PosPayment> payments = new ArrayList<>();
            int paymentId = selectedPaymentId;
            PosPayment payment = new PosPayment();
            payment.setPayment(paymentId);
            payment.setValue(computeTotal());
            payments.add(payment);
            PaymentProcessor.getInstance(this).assignPayments(payments);
            // In OUT_REQUEST mode the order is saved before the dialog closes, and the sale
            // restarts only when saveOrder2 returns true. In other modes the dialog closes first,
            // and the sale restarts only when processSaleOrGiftOperation returns true. On false,
            // the items and the chosen method stay for another try.
            if (operationMode == PosConstants.ServerMode.OUT_REQUEST.getCode()) {
                busyGuard.show();
                if (PaymentProcessor.getInstance(this).saveOrder2()) {
                    if (currentDialog != null)
                        currentDialog.dismiss();
                    ViewUtils.showToast(this, getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
                    PosSession.getInstance(this).startNewSale();
                    // Clearing the choice forces the next sale to pick a payment method again.
                    selectedPaymentId = 0;
                }
                busyGuard.hide();
            } else {
                if (currentDialog != null)
                    currentDialog.dismiss();
                busyGuard.show();
                if(PaymentProcessor.getInstance(this).processSaleOrGiftOperation(true, operationMode)){
                    ViewUtils.showToast(this, getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
                    PosSession.getInstance(this).startNewSale();
                    selectedPaymentId = 0;
                }
                busyGuard.hide();
            }
        }else{
            ViewUtils.showToast(this, getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
            PaymentProcessor.getInstance(this).reset();
            if (confirmDialog != null && confirmDialog.isShowing())
                confirmDialog.dismiss();
            throw new Exception(getString(R.string.stNoProductsError));
        }
    }

    /**
     * Starts the processor's async task with the session amount and description, handing it
     * priceInput and this activity.
     */
    private void startSaleTask(){
        PaymentProcessor.getInstance(this).startAsyncTask(
                PosSession.getInstance(this).getFiscalSettings().getTotal(),
                PosSession.getInstance(this).getFiscalSettings().getQrCode(),
                priceInput, this);
    }

    /**
     * Shows the configured information dialog with its image or icon, title,
     * detail text (with the {VALUE} placeholder filled) and optional timeout.
     */
    public void showInfoDialog(String informationDefault, double value, ArrayList<PendingPayment> payments, boolean scheduleTimeout, boolean showImage) {

        // Other dialogs are closed first so this one is the only dialog on screen.
        if (alertDialog != null && alertDialog.isShowing()) alertDialog.dismiss();
        if (confirmDialog != null && confirmDialog.isShowing()) confirmDialog.dismiss();
        if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
        if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss();

        infoDismissed = false;
        // While dialogDismissed is true, the dismiss listener returns early and onPause leaves infoDialog
        // open. Only the idle timer clears it before dismissing.
        dialogDismissed = showImage;

        AlertDialog.Builder _AlertDialogBuilder =
                ViewUtils.applyTitle(new AlertDialog.Builder(this,
                        R.style.AppTheme_DialogNoMargin), this, serverInfo, informationDefault, "");

        int Layout = R.layout.dialog_info;
        _AlertDialogBuilder.setView(getLayoutInflater().inflate(Layout, null));

        infoDialog = _AlertDialogBuilder.create();
        makeFullscreen(infoDialog);
        fitDialogToItem(infoDialog, informationDefault);

        infoDialog.setOnShowListener(new DialogShowListener(this, scheduleTimeout, payments, showImage));

        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Ignora dismiss enquanto dialogDismissed
                if (dialogDismissed) return;
                // A dismiss while dialogDismissed is true is ignored completely. The pending payment is
                // not cancelled, no receipt is printed and the ids are kept, so an auto-dismiss or
                // other dismiss of a busy dialog only closes the window.
                infoDismissed = true;
                if (timeoutHandler != null && timeoutRunnable != null) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                }
                // The ids are copied before the worker thread starts because the fields are reset
                // to 0 right after it. The thread must read these copies, not the fields.
                final int pendingIdCopy = pendingProductId;
                final int pendingSubCopy = pendingOrderId;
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
                pendingProductId = 0;
                pendingOrderId = 0;
            }
        });

        // The dialog must be shown before applyDialogLayout and the findViewById calls, because an
        // AlertDialog installs its content view when it is first shown.
        infoDialog.show();

        applyDialogLayout(infoDialog, informationDefault);

        int fontSize = ViewUtils.getMaxLength(serverInfo, informationDefault);

        // Font size falls back from the per-dialog config, to the layout's dialog font size, to
        // 14 sp, with 0 meaning unset at each step.
        if (fontSize == 0) fontSize = serverInfo.getLayout().getDialogFontSize();
        if (fontSize == 0) fontSize = 14;

        infoIcon = (ImageView) infoDialog.findViewById(R.id.ivInformation);
        TextView tvInformation1 = (TextView) infoDialog.findViewById(R.id.tvInformation1);
        infoText = (TextView) infoDialog.findViewById(R.id.tvInformation2);

        TextView tvInformationIcon = (TextView) infoDialog.findViewById(R.id.tvInformationIcon);

        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        tvInformation1.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        ArrayList<String> configStringList = ViewUtils.getOptionList(serverInfo, informationDefault);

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
        receipt.setPlaceholder("{VALUE}", AppUtils.formatDecimal(value, PosSession.getInstance(this).getValueDecimalPlaces()));

        sl4j = ViewUtils.applyReplacements(sl4j, receipt);

        // Double quotes are stripped before HTML parsing.
        infoText.setText(Html.fromHtml(sl4j.replace("\"", "")));
        tvInformation1.setText(Html.fromHtml(slf4j.replace("\"", "")));

        tvInformationIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        String imagem = ViewUtils.getFieldValue(serverInfo, informationDefault);
        String idRef = ViewUtils.getFieldDefault(serverInfo, informationDefault);

        // Image source priority is a custom file named by idRef, then an icon glyph named by
        // imagem, then the enterprise logo. For idRef "Promo", custom/promo.png is tried first,
        // then custom/promo.gif. If neither exists, the image view is left as inflated.
        if (idRef != null && !idRef.isEmpty()) {

            String idRefLower = idRef.toLowerCase();
            idRef = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", idRefLower);

            File file = new File(idRef);

            if (file.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                infoIcon.setImageBitmap(myBitmap);
            } else {
                idRef = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", idRefLower);

                file = new File(idRef);

                if (file.exists()) {

                    com.bumptech.glide.Glide.with(this).load(file).into(infoIcon);
                }
            }

        } else if (imagem != null && !imagem.isEmpty()) {

            Typeface fontIcons = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface fontIcons_b = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface fontIcons_c = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");

            infoIcon.setVisibility(View.GONE);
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

                byte[] ImgArray = PosSession.getInstance(getApplicationContext()).getEnterprise().getXmlData();

                // The logo is decoded only when bytes are present. An undecodable array gives a
                // null bitmap, which clears the image.
                if (ImgArray != null && ImgArray.length > 0) {
                    Bitmap bmp = BitmapFactory.decodeByteArray(ImgArray, 0, ImgArray.length);
                    infoIcon.setImageBitmap(bmp);
                }
            }
        }

        ViewUtils.disableOutsideCancel(infoDialog, serverInfo, informationDefault);

        runFunctionActions(informationDefault, "");


        // This polls on its own local Handler, so removing callbacks from timeoutHandler in the
        // dismiss listener does not stop it.
        scheduleAutoDismiss(infoDialog, informationDefault);


    }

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
        // The static session is assigned here and read later by showInfoDialog and
        // scheduleAutoDismiss, so it must be set before any dialog is shown.
        if ((serverInfo = PosSession.getInstance(this).getSettings()).getPowerdownMode() == 1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        busyGuard = new ProgressOverlay(this);
        setupMainWindow();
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
        handler = new Handler();
        // closes the topmost open dialog, or returns to the product screen when none is open
        idleRunnable = new Runnable() {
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
                } else if (quantityDialog != null && quantityDialog.isShowing()) {
                    quantityDialog.dismiss();
                } else if (priceDialog != null && priceDialog.isShowing()) {
                    priceDialog.dismiss();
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
                    paymentState = 0;
                    showProductScreen();
                } else if (infoDialog != null && infoDialog.isShowing()) {
                    // dialogDismissed is cleared first, or the dismiss listener would skip payment
                    // cancellation and printing.
                    dialogDismissed = false;
                    infoDialog.dismiss();
                } else if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                } else if (cancelDialog != null && cancelDialog.isShowing()) {
                    cancelDialog.dismiss();
                } else if (emailDialog != null && emailDialog.isShowing()) {
                    emailDialog.dismiss();
                } else if (passwordDialog != null && passwordDialog.isShowing()) {
                    passwordDialog.dismiss();
                } else {
                    paymentState = 0;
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
        if (quantityDialog != null) quantityDialog.dismiss();
        if (priceDialog != null) priceDialog.dismiss();
        if (discountDialog != null) discountDialog.dismiss();
        if (deleteDialog != null) deleteDialog.dismiss();
        if (editItemDialog != null) editItemDialog.dismiss();
        if (cancelNfceDialog != null) cancelNfceDialog.dismiss();


        if (printer != null) printer.cancelSelection();
        if (numpadDialog != null) numpadDialog.dismiss();

        if (clientDialog != null) clientDialog.dismiss();
        if (passwordDialog != null) passwordDialog.dismiss();
        if (confirmDialog != null) confirmDialog.dismiss();

        // A busy infoDialog survives pausing; every other dialog is closed unconditionally.
        if (infoDialog != null && !dialogDismissed)
            infoDialog.dismiss();

        if (errorDialog != null) errorDialog.dismiss();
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

            PosSession.getInstance(this).setCashMode(false);

            recreate();

            return;
        }

        if (!PosSession.getInstance(this).isLoggedIn()) {
            // LoginActivity is started on top; this activity is not finished.
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
        if (resumeRefresh) {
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

        long delay = ViewUtils.getTimeoutMillis(serverInfo, informationDefault);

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
                    // stops. If dialogDismissed is still true, this dismiss skips cancellation and
                    // printing.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        }, 1000);
    }

    /**
     * Rebuilds editLayout with the buttons whose window name equals pageName, then schedules the
     * height of itemList or productLayout. Buttons are handled in session order.
     */
    private void renderSection(String pageName) {
        Typeface faRegular = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface faSolid = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface fonts = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");

        List<ButtonStyle> buttonStyles;

        // On "MainWindow" the main window base group code replaces the category name as the key.
        // Matching ignores case and the first match wins. With no match, cartCount keeps its
        // previous value.
        String current = serverInfo.getProductWindowBaseGroupCode();

        if (pageName.equals("MainWindow")) {
            current = serverInfo.getMainWindowBaseGroupCode();
        }

        if ((current != null) && !current.isEmpty()) {
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i).getName().toUpperCase().equals(current.toUpperCase())) {
                    cartCount = categories.get(i).getId();
                    break;
                }
            }
        }

        // Rows are rebuilt from scratch on every call.
        editLayout.removeAllViews();

        Display display = getWindowManager().getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        // Real metrics include the system bars, so width and height are the full screen size.
        display.getRealMetrics(outMetrics);

        int buttonSize = 0;

        float height = (float) outMetrics.heightPixels;
        float width = (float) outMetrics.widthPixels;

        // Sum of the widths of all buttons on this page, used to estimate the number of rows
        for (int i = 0; i < serverInfo.getButtons().size(); i++) {
            if (serverInfo.getButtons().get(i).getWindow().equals(pageName)) {
                int styleId = serverInfo.getButtons().get(i).getStyleId();

                buttonStyles = serverInfo.getLayout().getButtons();

                for (int t = 0; t < buttonStyles.size(); t++) {
                    if (styleId == buttonStyles.get(t).getId()) {
                        buttonSize += buttonStyles.get(t).getWidth();
                        break;
                    }
                }
            }
        }

        // This is an estimate: ceil(total style width / screen width). Example: widths 300 + 300 +
        // 400 on a 720 px screen give ceil(1.39) = 2. Only this many passes run, so buttons still
        // unplaced after them are not drawn.
        int numberRows = (int) Math.ceil(buttonSize / width);

        // A page with no buttons gives 0. One pass still runs, but it adds no row.
        if (numberRows == 0) {
            numberRows = 1;
        }

        int lastRow = 0;
        int rowHeightThree = 0;
        int rowHeight = 0;

        boolean buttonMatch;

        // column index -> stacked height, row index -> tallest button in the row
        Map<Integer, Integer> columnSize = new HashMap<>();
        Map<Integer, Integer> rowSize = new HashMap<>();

        // Indices into session.getButtons() of buttons already placed.
        ArrayList<Integer> childViews = new ArrayList<>();

        for (int i = 0; i < numberRows; i++) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            buttonMatch = false;

            int rowWidth = 0;
            // Column positions restart at 0 on each row.
            int lastColumn = 0;

            for (int lastButton = 0; lastButton < serverInfo.getButtons().size(); lastButton++) {
                // childViews holds indices of buttons already placed, so each later row only
                // considers the rest.
                if (!childViews.contains(lastButton)) {
                    // A page button is drawn when it has text, an icon or an image, or when it
                    // lacks a key or commands. Only a button with both a key and commands and
                    // nothing visible is left out.
                    if (serverInfo.getButtons().get(lastButton).getWindow().equals(pageName) && ((serverInfo.getButtons().get(lastButton).getShortcut() == null) || (serverInfo.getButtons().get(lastButton).getCommands() == null) || (serverInfo.getButtons().get(lastButton).getText() != null) || (serverInfo.getButtons().get(lastButton).getIcon() != null) || (serverInfo.getButtons().get(lastButton).getImage() != null))) {
                        int styleId = serverInfo.getButtons().get(lastButton).getStyleId();

                        // These defaults hold when the style id is not found. A style's zero text
                        // or icon size and null or empty colours keep them too.
                        String borderColor = "#FFFFFF";
                        int textSize = 16;
                        int buttonWidth = 0;
                        int buttonHeight = 0;
                        int borderWidth = 0;
                        int roundRadius = 0;
                        int iconSize = 16;
                        String textColor = "#FFFFFF";
                        String iconPosition = "";
                        String textPosition = "";

                        buttonStyles = serverInfo.getLayout().getButtons();

                        for (int t = 0; t < buttonStyles.size(); t++) {
                            if (styleId == buttonStyles.get(t).getId()) {
                                if (buttonStyles.get(t).getTextSize() != 0) {
                                    textSize = buttonStyles.get(t).getTextSize();
                                }

                                borderWidth = buttonStyles.get(t).getBorderSize();
                                buttonWidth = buttonStyles.get(t).getWidth();
                                buttonHeight = buttonStyles.get(t).getHeight();
                                roundRadius = buttonStyles.get(t).getCornerRadius();

                                if ((buttonStyles.get(t).getBorderColor() != null) && !buttonStyles.get(t).getBorderColor().isEmpty()) {
                                    borderColor = buttonStyles.get(t).getBorderColor();
                                }

                                if ((buttonStyles.get(t).getTextColor() != null) && !buttonStyles.get(t).getTextColor().isEmpty()) {
                                    textColor = buttonStyles.get(t).getTextColor();
                                }

                                if (buttonStyles.get(t).getIconSize() != 0) {
                                    iconSize = buttonStyles.get(t).getIconSize();
                                }

                                iconPosition = buttonStyles.get(t).getIconPadding();
                                textPosition = buttonStyles.get(t).getTextPadding();

                                break;
                            }
                        }

                        // A button without an image is a Button. When an icon is set, two text
                        // views are layered over it.
                        if (serverInfo.getButtons().get(lastButton).getImage() == null) {
                            TextView label = new TextView(this);
                            TextView symbol = new TextView(this);
                            Button button = new Button(this);
                            String title = null;

                            // Zero elevation and no state list animator keep the pressed button
                            // from rising above the overlay views in its FrameLayout. Their
                            // elevation of 10 keeps them drawn on top.
                            button.setElevation(0);
                            button.setStateListAnimator(null);
                            // Clearing the transformation method turns off the theme's all-caps,
                            // so text shows as configured.
                            button.setTransformationMethod(null);

                            // Lookup tries the regular set, then solid, then fontastic. The
                            // typeface applied last matches the set the glyph came from. When none
                            // has it, the label keeps the fontastic face and a null or empty
                            // title.
                            if (serverInfo.getButtons().get(lastButton).getIcon() != null) {
                                title = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", serverInfo.getButtons().get(lastButton).getIcon());

                                IconFonts.applyTypeface(label, faRegular);

                                if ((title == null) || title.isEmpty()) {
                                    title = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", serverInfo.getButtons().get(lastButton).getIcon());

                                    IconFonts.applyTypeface(label, faSolid);

                                    if ((title == null) || title.isEmpty()) {
                                        title = IconFonts.getIconGlyph("fonts/fontastic.xml", serverInfo.getButtons().get(lastButton).getIcon());

                                        IconFonts.applyTypeface(label, fonts);
                                    }
                                }

                                label.setText(title);
                                label.setElevation(10);
                                label.setGravity(Gravity.CENTER);
                                label.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSize);

                                // The offset is "x,y" in pixels, applied as left and top padding.
                                // Anything that does not split into exactly two parts is ignored,
                                // and each part must parse as an integer.
                                if ((iconPosition != null) && !iconPosition.isEmpty()) {
                                    String[] value = iconPosition.split(",");

                                    if (value.length == 2) {
                                        label.setPadding(Integer.parseInt(value[0].trim()), Integer.parseInt(value[1].trim()), 0, 0);
                                    }
                                }

                                // Colour falls back from the button's own text colour to the
                                // style's, then to white. A null or unparseable string throws and
                                // moves on to the next choice.
                                try {
                                    label.setTextColor(Color.parseColor(serverInfo.getButtons().get(lastButton).getTextColor()));
                                }
                                catch (Exception error1) {
                                    try {
                                        label.setTextColor(Color.parseColor(textColor));
                                    }
                                    catch (Exception error2) {
                                        label.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }

                                // With an icon set, the text goes to the overlay view rather than
                                // the button itself.
                                if (serverInfo.getButtons().get(lastButton).getText() != null) {
                                    symbol.setText(serverInfo.getButtons().get(lastButton).getText());
                                    symbol.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                    symbol.setElevation(10);
                                    symbol.setGravity(Gravity.CENTER);

                                    if ((textPosition != null) && !textPosition.isEmpty()) {
                                        String[] value = textPosition.split(",");

                                        if (value.length == 2) {
                                            symbol.setPadding(Integer.parseInt(value[0].trim()), Integer.parseInt(value[1].trim()),  0, 0);
                                        }
                                    }

                                    try {
                                        symbol.setTextColor(Color.parseColor(serverInfo.getButtons().get(lastButton).getTextColor()));
                                    }
                                    catch (Exception error1) {
                                        try {
                                            symbol.setTextColor(Color.parseColor(textColor));
                                        }
                                        catch (Exception error2) {
                                            symbol.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                }
                            }
                            else if (serverInfo.getButtons().get(lastButton).getText() != null) {
                                button.setText(serverInfo.getButtons().get(lastButton).getText());
                                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                                try {
                                    button.setTextColor(Color.parseColor(serverInfo.getButtons().get(lastButton).getTextColor()));
                                }
                                catch (Exception error1) {
                                    try {
                                        button.setTextColor(Color.parseColor(textColor));
                                    }
                                    catch (Exception error2) {
                                        button.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }

                            // The plain colour stays when there is no border or radius. If the
                            // colour fails to parse, the background is white.
                            try {
                                button.setBackgroundColor(Color.parseColor(serverInfo.getButtons().get(lastButton).getBackgroundColor()));

                                if ((borderWidth > 0) || (roundRadius > 0)) {
                                    button.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(serverInfo.getButtons().get(lastButton).getBackgroundColor()), Color.parseColor(borderColor), borderWidth, roundRadius));
                                }
                            }
                            catch (Exception error1) {
                                button.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }

                            // Height is the style height in pixels. A style id that is not found
                            // leaves it 0.
                            LinearLayout.LayoutParams props = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);

                            // Text longer than 18 characters pulls the button up 8 px.
                            if ((serverInfo.getButtons().get(lastButton).getText() != null) && (serverInfo.getButtons().get(lastButton).getText().length() > 18)) {
                                props.setMargins(0, -8, 0, 0);
                            }

                            button.setLayoutParams(props);

                            bindButtonAction(pageName, serverInfo.getButtons().get(lastButton).getCommands(), button, null);

                            boolean a = false;

                            int columnHeight;

                            // Try to stack the button under an existing column that still has room
                            for (int k = 0; k < editLayout.getChildCount(); k++) {
                                try {
                                    LinearLayout layoutRow = (LinearLayout) editLayout.getChildAt(k);

                                    // rowSize is keyed by row index, so the k-th row in editLayout
                                    // is read as row k. A missing entry unboxes null and throws,
                                    // and the catch below ends the search.
                                    rowHeight = rowSize.get(k);

                                    for (int j = 0; j < layoutRow.getChildCount(); j++) {
                                        LinearLayout layoutColumn = (LinearLayout) layoutRow.getChildAt(j);

                                        if (layoutColumn != null) {
                                            // columnSize is keyed by column position and is not
                                            // reset between rows, so it holds the stacked height
                                            // of that position across all rows built so far.
                                            columnHeight = columnSize.get(j);
                                            rowHeightThree = 0;

                                            for (int t = 0; t < columnSize.size(); t++) {
                                                if (columnSize.get(t) > rowHeightThree) {
                                                    rowHeightThree = columnSize.get(t);
                                                }
                                            }

                                            // A button is stacked only if it is strictly shorter
                                            // than the tallest button of row k and the column,
                                            // once extended, is no taller than the tallest column
                                            // so far. Example: row height 200 and columns of 100
                                            // and 200. A 100 px button fits under the first
                                            // column, since 100 + 100 <= 200.
                                            if ((buttonHeight < rowHeight) && ((columnHeight + buttonHeight) <= rowHeightThree)) {
                                                if (serverInfo.getButtons().get(lastButton).getIcon() != null) {
                                                    FrameLayout frameLayout = new FrameLayout(this);
                                                    frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight));

                                                    // A view can have only one parent, and addView
                                                    // throws while it is still attached. A button placed
                                                    // by an earlier match in this search is detached
                                                    // first.
                                                    if (button.getParent() != null) {
                                                        ((ViewGroup) button.getParent()).removeView(button);
                                                    }

                                                    frameLayout.addView(button);

                                                    if (label.getParent() != null) {
                                                        ((ViewGroup) label.getParent()).removeView(label);
                                                    }

                                                    frameLayout.addView(label);

                                                    if (symbol.getParent() != null) {
                                                        ((ViewGroup) symbol.getParent()).removeView(symbol);
                                                    }

                                                    frameLayout.addView(symbol);

                                                    layoutColumn.addView(frameLayout);
                                                }
                                                else {
                                                    if (button.getParent() != null) {
                                                        ((ViewGroup) button.getParent()).removeView(button);
                                                    }

                                                    layoutColumn.addView(button);
                                                }

                                                // The search does not stop at a match, so when
                                                // several columns qualify the button ends up in the
                                                // last one.
                                                a = true;

                                                childViews.add(lastButton);
                                            }
                                        }
                                    }
                                }
                                catch (Exception error) {
                                    error.printStackTrace();
                                    break;
                                }
                            }

                            int newRowWidth = rowWidth + buttonWidth;

                            // Row is full: the remaining buttons go to the next row
                            if (newRowWidth > width) {
                                break;
                            }

                            if (!a) {
                                LinearLayout layoutColumn = new LinearLayout(this);
                                // Zero width with weight 1 splits the row evenly among its
                                // columns, so a style's width only decides how many buttons fit in
                                // a row, not how wide each one is drawn.
                                layoutColumn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                                layoutColumn.setOrientation(LinearLayout.VERTICAL);

                                // The index is marked placed before the views are attached.
                                childViews.add(lastButton);

                                if (serverInfo.getButtons().get(lastButton).getIcon() != null) {
                                    FrameLayout frameLayout = new FrameLayout(this);
                                    frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight));

                                    if (button.getParent() != null) {
                                        ((ViewGroup) button.getParent()).removeView(button);
                                    }

                                    frameLayout.addView(button);

                                    if (label.getParent() != null) {
                                        ((ViewGroup) label.getParent()).removeView(label);
                                    }

                                    frameLayout.addView(label);

                                    if (symbol.getParent() != null) {
                                        ((ViewGroup) symbol.getParent()).removeView(symbol);
                                    }

                                    frameLayout.addView(symbol);

                                    layoutColumn.addView(frameLayout);
                                }
                                else {
                                    if (button.getParent() != null) {
                                        ((ViewGroup) button.getParent()).removeView(button);
                                    }

                                    layoutColumn.addView(button);
                                }

                                rowLayout.addView(layoutColumn);

                                // Heights add up per column position, while rowSize keeps the
                                // tallest button of the row.
                                if (columnSize.get(lastColumn) != null) {
                                    columnSize.put(lastColumn, columnSize.get(lastColumn) + buttonHeight);
                                }
                                else {
                                    columnSize.put(lastColumn, buttonHeight);
                                }

                                if (rowSize.get(lastRow) != null) {
                                    if (buttonHeight > rowSize.get(lastRow)) {
                                        rowSize.put(lastRow, buttonHeight);
                                    }
                                }
                                else {
                                    rowSize.put(lastRow, buttonHeight);
                                }

                                lastColumn++;

                                rowWidth = newRowWidth;
                                buttonMatch = true;
                            }

                            // This skips the image branch below, which is reached only by buttons
                            // that have an image.
                            continue;
                        }

                        TextView label = new TextView(this);

                        final ImageButton imageView = new ImageButton(this);

                        // Images are PNG files under custom/ in the app's external files
                        // directory, named by the button's image field. A missing file leaves the
                        // button with only its background.
                        String imageUrl = getExternalFilesDir(null) + String.format("/custom/%s.png", serverInfo.getButtons().get(lastButton).getImage());

                        File file = new File(imageUrl);

                        if (file.exists()) {
                            Bitmap localImage = BitmapFactory.decodeFile(file.getAbsolutePath());

                            Drawable loadImage = new BitmapDrawable(getResources(), localImage);

                            imageView.setImageDrawable(loadImage);
                        }

                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageView.setAdjustViewBounds(true);

                        if (serverInfo.getButtons().get(lastButton).getText() != null) {
                            label.setText(serverInfo.getButtons().get(lastButton).getText());
                            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                            label.setElevation(10);
                            label.setGravity(Gravity.CENTER);

                            if ((textPosition != null) && !textPosition.isEmpty()) {
                                String[] value = textPosition.split(",");

                                if (value.length == 2) {
                                    label.setPadding(Integer.parseInt(value[0].trim()), Integer.parseInt(value[1].trim()), 0, 0);
                                }
                            }

                            try {
                                label.setTextColor(Color.parseColor(serverInfo.getButtons().get(lastButton).getTextColor()));
                            }
                            catch (Exception error1) {
                                try {
                                    label.setTextColor(Color.parseColor(textColor));
                                }
                                catch (Exception error2) {
                                    label.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }

                        try {
                            imageView.setBackgroundColor(Color.parseColor(serverInfo.getButtons().get(lastButton).getBackgroundColor()));

                            if ((borderWidth > 0) || (roundRadius > 0)) {
                                imageView.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(serverInfo.getButtons().get(lastButton).getBackgroundColor()), Color.parseColor(borderColor), borderWidth, roundRadius));
                            }
                        }
                        catch (Exception error1) {
                            imageView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }

                        LinearLayout.LayoutParams props = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);

                        if ((serverInfo.getButtons().get(lastButton).getText() != null) && (serverInfo.getButtons().get(lastButton).getText().length() > 18)) {
                            props.setMargins(0, -8, 0, 0);
                        }

                        imageView.setLayoutParams(props);

                        bindImageButtonAction(pageName, serverInfo.getButtons().get(lastButton).getCommands(), imageView, null);

                        int columnHeight;
                        boolean a = false;

                        // Try to stack the image button under an existing column that still has room
                        for (int k = 0; k < editLayout.getChildCount(); k++) {
                            try {
                                LinearLayout layoutRow = (LinearLayout) editLayout.getChildAt(k);

                                rowHeight = rowSize.get(k);

                                for (int j = 0; j < layoutRow.getChildCount(); j++) {
                                    LinearLayout layoutColumn = (LinearLayout) layoutRow.getChildAt(j);

                                    if (layoutColumn != null) {
                                        columnHeight = columnSize.get(j);
                                        rowHeightThree = 0;

                                        for (int t = 0; t < columnSize.size(); t++) {
                                            if (columnSize.get(t) > rowHeightThree) {
                                                rowHeightThree = columnSize.get(t);
                                            }
                                        }

                                        if ((buttonHeight < rowHeight) && ((columnHeight + buttonHeight) <= rowHeightThree)) {
                                            if (serverInfo.getButtons().get(lastButton).getIcon() != null) {
                                                FrameLayout frameLayout = new FrameLayout(this);
                                                frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight));

                                                if (imageView.getParent() != null) {
                                                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                                                }

                                                frameLayout.addView(imageView);

                                                if (label.getParent() != null) {
                                                    ((ViewGroup) label.getParent()).removeView(label);
                                                }

                                                frameLayout.addView(label);

                                                layoutColumn.addView(frameLayout);
                                            }
                                            else {
                                                if (imageView.getParent() != null) {
                                                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                                                }

                                                layoutColumn.addView(imageView);
                                            }

                                            a = true;

                                            childViews.add(lastButton);
                                        }
                                    }
                                }
                            }
                            catch (Exception error) {
                                error.printStackTrace();
                                break;
                            }
                        }

                        int newRowWidth = rowWidth + buttonWidth;

                        // Row is full: the remaining buttons go to the next row
                        if (newRowWidth > width) {
                            break;
                        }

                        if (!a) {
                            LinearLayout layoutColumn = new LinearLayout(this);
                            layoutColumn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                            layoutColumn.setOrientation(LinearLayout.VERTICAL);

                            childViews.add(lastButton);

                            if (serverInfo.getButtons().get(lastButton).getIcon() != null) {
                                FrameLayout frameLayout = new FrameLayout(this);
                                frameLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight));

                                if (imageView.getParent() != null) {
                                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                                }

                                frameLayout.addView(imageView);

                                if (label.getParent() != null) {
                                    ((ViewGroup) label.getParent()).removeView(label);
                                }

                                frameLayout.addView(label);
                                layoutColumn.addView(frameLayout);
                            }
                            else {
                                if (imageView.getParent() != null) {
                                    ((ViewGroup) imageView.getParent()).removeView(imageView);
                                }

                                layoutColumn.addView(imageView);
                            }

                            rowLayout.addView(layoutColumn);

                            if (columnSize.get(lastColumn) != null) {
                                columnSize.put(lastColumn, columnSize.get(lastColumn) + buttonHeight);
                            }
                            else {
                                columnSize.put(lastColumn, buttonHeight);
                            }

                            if (rowSize.get(lastRow) != null) {
                                if (buttonHeight > rowSize.get(lastRow)) {
                                    rowSize.put(lastRow, buttonHeight);
                                }
                            }
                            else {
                                rowSize.put(lastRow, buttonHeight);
                            }

                            lastColumn++;

                            rowWidth = newRowWidth;
                            buttonMatch = true;
                        }
                    }
                }
            }

            // lastRow counts every pass, including ones that attach no row.
            lastRow++;

            // Only passes that opened a new column attach their row. Stacking does not set
            // buttonMatch.
            if (buttonMatch) {
                editLayout.addView(rowLayout);
            }
        }

        // Full real screen height, captured for the listener.
        int size = (int) height;

        contentHeight = 0;

        // This sums rowSize for keys 0 to size - 1, so it expects row keys without gaps.
        for (int i = 0; i < rowSize.size(); i++) {
            contentHeight += rowSize.get(i);
        }

        final ViewGroup.LayoutParams listLayoutParams = itemList.getLayoutParams();
        final ViewGroup.LayoutParams buttonLayoutParams = productLayout.getLayoutParams();

        // Heights are applied after layout, because mainLayout's measured height is not known
        // until then.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean isMainVisible = mainLayout.getVisibility() == View.VISIBLE;

                // A visible mainLayout that is not yet measured reports 0, so this waits for a
                // later pass. A hidden one is not waited for.
                if (isMainVisible && mainLayout.getMeasuredHeight() <= 0) {
                    return;
                }

                // Removing the listener here makes the sizing run once per listener. Each call to
                // renderSection adds a new one.
                mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int totalHeight;
                int calculatedHeight;

                // Example: a 1920 px screen, mainLayout 600 and rows 800 give the list 520. With
                // mainLayout hidden, productLayout gets 1920 - 800 = 1120.
                if (isMainVisible) {
                    totalHeight = size - mainLayout.getMeasuredHeight();
                    // contentHeight is read when the listener runs, not when it was added.
                    calculatedHeight = totalHeight - SimpleSelfCheckoutActivity.this.contentHeight;
                }
                else {
                    totalHeight = size;
                    calculatedHeight = totalHeight - SimpleSelfCheckoutActivity.this.contentHeight;
                }

                // Content taller than the free space yields 0 rather than a negative height.
                int finalHeight = Math.max(calculatedHeight, 0);

                if (isMainVisible) {
                    // Params are reassigned only on change, since setLayoutParams requests another
                    // layout pass.
                    if (listLayoutParams.height != finalHeight) {
                        listLayoutParams.height = finalHeight;
                        itemList.setLayoutParams(listLayoutParams);
                    }
                }
                else {
                    if (buttonLayoutParams.height != finalHeight) {
                        buttonLayoutParams.height = finalHeight;
                        productLayout.setLayoutParams(buttonLayoutParams);
                    }
                }
            }
        });
    }

    private void confirmPassword() {
        if (codeField2 != null) {
            String enteredPassword = codeField2.getText().toString();
            // An empty entry only flags the field. The pending command is kept for the next
            // attempt.
            if (enteredPassword.isEmpty()) {
                codeField2.setError(getString(R.string.error_field_required));
                codeField2.requestFocus();
            } else if (PosSession.getInstance(this).checkAdminPassword(enteredPassword)) {
                if (passwordDialog != null) {
                    passwordDialog.dismiss();
                }
                // The soft keyboard is toggled after the dialog that opened it for the password
                // field is dismissed.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
                // The command waiting on the password runs once and is then cleared, so a later
                // confirmation cannot run it again.
                runActions(passwordCommand);
                passwordCommand = null;
            } else {
                // A wrong password leaves the dialog open and the pending command in place.
                codeField2.setError(getString(R.string.error_incorrect_password));
            }
        }
    }

    private boolean hasEntryWithCode(String code) {
        try {
            for (int i = 0; i < serverInfo.getDialogs().size(); i++) {
                // Only the first product option with this code is checked. If it has no image,
                // size, style or colour, the search of options stops, and the code can still match
                // through a button's control.
                if (serverInfo.getDialogs().get(i).getContextLabel().equals(code)) {
                    if (serverInfo.getDialogs().get(i).getImage() != null
                            || serverInfo.getDialogs().get(i).getWidth() != 0
                            || serverInfo.getDialogs().get(i).getFontSize() != 0
                            || serverInfo.getDialogs().get(i).getIcon() != null
                            || serverInfo.getDialogs().get(i).getHeight() != 0)
                    {
                        return true;
                    }
                    break;
                }
            }

            for (int i = 0; i < serverInfo.getButtons().size(); i++) {
                if (serverInfo.getButtons().get(i).getWindow().equals(code)) {
                    return true;
                }
            }

            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /*
        Validates if the provided button is responsible by payment types
     */
    private boolean isPaymentButton(ButtonConfig button) {
        try {
            // A payment button is one whose action contains "SelectPayment". A missing action ends
            // in the catch and counts as not a payment button.
            if (button.getCommands().contains("SelectPayment")) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private boolean isInCategory(int categoryId) {
        try {
            // cartCount holds the category being viewed. 0 means no filter, so every category
            // matches.
            if (cartCount == 0 || cartCount == categoryId) {
                return true;
            }
            // If we are viewing a specific category, check if categoryId is one of its
            // descendants (searched up to five levels deep)
            for (TreeNode n1 : PosSession.getInstance(this).getGroupTree()) {
                // Only the viewed category's subtree is searched. A category elsewhere in the tree
                // never matches.
                if (n1.getId() == cartCount) {
                    // Current category found, search for categoryId
                    if (n1.getChildren() != null) {
                        for (TreeNode n2 : n1.getChildren()) {
                            if (n2.getId() == categoryId) {
                                return true;
                            }
                            if (n2.getChildren() != null) {
                                for (TreeNode n3 : n2.getChildren()) {
                                    if (n3.getId() == categoryId) {
                                        return true;
                                    }
                                    if (n3.getChildren() != null) {
                                        for (TreeNode n4 : n3.getChildren()) {
                                            if (n4.getId() == categoryId) {
                                                return true;
                                            }
                                            if (n4.getChildren() != null) {
                                                for (TreeNode n5 : n4.getChildren()) {
                                                    if (n5.getId() == categoryId) {
                                                        return true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void finishSale() throws Exception {
        // The sale is submitted only when the session allows it, but the reset below runs either
        // way.
        if (serverInfo.isSaveClearedSales()) {
            PaymentProcessor.getInstance(this).processSaleOrGiftOperation(false, PosSession.getInstance(this).getOperationMode());
        }
        // The processor is given the sale before initializeSale runs, so it gets the sale as it
        // stands at the end.
        PaymentProcessor.getInstance(this).setOrder(PosSession.getInstance(this).getSale());
        PosSession.getInstance(this).setSale(null);
        PosSession.getInstance(this).initializeSale();
        refreshTotals();
        PaymentProcessor.getInstance(this).setCustomer(null);
        // Returning paymentState to 0 and showing the product screen readies the screen for the
        // next customer.
        paymentState = 0;
        showProductScreen();
    }

    /**
     * Refreshes the item list showing the sale items
     */
    private void refreshItemList() {
        ArrayList<ItemRow> rows = new ArrayList<>();
        ArrayList<SaleItem> orderItems = PosSession.getInstance(this).getSale().getItems();
        for (int i = 0; i < orderItems.size(); i++) {
            String description = orderItems.get(i).getDescription();
            // The barcode is appended to the description only when present and non-empty.
            if (orderItems.get(i).getBarcode() != null
                    && !orderItems.get(i).getBarcode().isEmpty()) {
                description = String.format("%s %s", orderItems.get(i).getDescription(),
                        orderItems.get(i).getBarcode());
            }
            // The decimal places come from the session. Quantity uses getQuantityDecimalPlaces and price
            // uses getValueDecimalPlaces, so a value of 2 builds "%.2f" and shows 1.5 as "1.50".
            rows.add(new ItemRow(String.format(
                            "%." + PosSession.getInstance(this).getQuantityDecimalPlaces() + "f",
                    orderItems.get(i).getQuantity()), description,
                    String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f",
                            orderItems.get(i).getTotalPrice()), orderItems.get(i).isSelected()));
        }
        OrderItemAdapter adapter = new OrderItemAdapter(this, rows, serverInfo);
        itemList.setAdapter(adapter);
    }

    /**
     * Validates the current sale and processes its payment.
     */
    private void validateSale() throws Exception {
        // The checks run in this order, and the first failure stops the sale. Each failure shows a
        // toast, closes the confirmation dialog and throws with the same message.
        if (!PosSession.getInstance(this).isLoaded()) {
            ViewUtils.showToast(this, getResources().
                    getString(R.string.error_partner), Toast.LENGTH_SHORT);
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            throw new Exception(getString(R.string.error_partner));
        }
        if (PosSession.getInstance(this).getSale().getItems().size() <= 0) {
            ViewUtils.showToast(this, getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
            // An empty sale, or one with no payment method, also resets the payment processor.
            PaymentProcessor.getInstance(this).reset();
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            throw new Exception(getString(R.string.stNoProductsError));
        }

        if (selectedPaymentId == 0) {
            ViewUtils.showToast(this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
            PaymentProcessor.getInstance(this).reset();
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            throw new Exception(getString(R.string.PaymentMethodRequired));
        }

        // Either a client or a tax number is enough. The sale is refused only when both are null
        // or empty.
        if ((PosSession.getInstance(this).getSale().getClient() == null
                || PosSession.getInstance(this).getSale().getClient().isEmpty())
                && (PosSession.getInstance(this).getSale().getTaxNumber() == null
                || PosSession.getInstance(this).getSale().getTaxNumber().isEmpty())) {
            ViewUtils.showToast(this, getString(R.string.ClientOrderRequired),
                    Toast.LENGTH_LONG);
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            throw new Exception(getString(R.string.ClientOrderRequired));
        }
        // The overlay covers the screen while processSale runs.
        busyGuard.show();
        if (PaymentProcessor.getInstance(this).saveOrder2()) {
            ViewUtils.showToast(this, getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
            // The chosen payment is cleared only after a successful sale, so a failed attempt
            // keeps it for a retry.
            selectedPaymentId = 0;
        }
        busyGuard.hide();
    }

    /*
        Removes from the order the selected line item, or the most recent one
     */
    private void removeSelectedItem(AppCompatDialog itemDialog) throws Exception {
        if (!PosSession.getInstance(this).isLoaded()) {
            ViewUtils.showToast(this, getResources().
                    getString(R.string.error_partner), Toast.LENGTH_SHORT);
            throw new Exception(getResources().
                    getString(R.string.error_partner));
        }

        // selectedIndex of -1 means nothing is selected, and the most recent item is removed
        // instead.
        if (selectedIndex >= 0) {
            // Remove the selected item
            if (PosSession.getInstance(this).getSale().getItems().size() > 0) {
                // An index past the end removes nothing, but the selection is still cleared and
                // the dialog closed.
                if (selectedIndex <= PosSession.getInstance(this).getSale().getItems().size() - 1) {
                    PosSession.getInstance(this).getSale().getItems().remove(selectedIndex);
                }
            }

            if (itemDialog != null && itemDialog.isShowing()) {
                itemDialog.dismiss();
            }
            selectedIndex = -1;
        } else {
            if (PosSession.getInstance(this).getSale().getItems().size() > 0) {
                PosSession.getInstance(this).getSale().getItems().
                        remove(PosSession.getInstance(this).getSale().getItems().size() - 1);
            }
        }
        // Totals are refreshed after every removal path, including when nothing was removed.
        refreshTotals();
    }

    /*
        Construct the visual payment buttons components base on current layout setup values and settings
     */
    private void buildPaymentButtons(AppCompatDialog paymentDialog, String codeControl) {

        coloredButtons = new ArrayList<>();

        LinearLayout linearLayout = paymentDialog.
                findViewById(R.id.llDialogImageButtons);

        Typeface iconFont = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface iconFontSolid = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface iconFontBrands = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");

        int width = 0;
        // Build only payment buttons
        for (int idx = 0; idx < serverInfo.getButtons().size(); idx++) {
            if (isPaymentButton(serverInfo.getButtons().get(idx))
                    && serverInfo.getButtons().get(idx).getWindow().equals(codeControl)) {
                int group = serverInfo.getButtons().get(idx).getStyleId();
                for (int i2 = 0; i2 < serverInfo.getLayout().getButtons().size(); i2++) {
                    if (group == serverInfo.getLayout().getButtons().get(i2).getId()) {

                        width += serverInfo.getLayout().getButtons().get(i2).getWidth();
                        break;
                    }
                }
            }
        }

        // The row count is the summed style widths of the matching payment buttons divided by the
        // dialog window width, rounded up. For example, widths of 300+300+300 in a 400 wide window
        // give ceil(2.25) = 3 rows.
        int rowsNumber = (int) Math.ceil((float) width / paymentDialog.getWindow().getAttributes().width);
        // No matching buttons gives a total width of 0 and so 0 rows. One row is still built so
        // the dialog layout always gets a row.
        if (rowsNumber == 0) {
            rowsNumber = 1;
        }

        ArrayList<Integer> builtButtonIndexes = new ArrayList<>();
        for (int r = 0; r < rowsNumber; r++) {
            LinearLayout row = new LinearLayout(this);
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT,
                    WRAP_CONTENT, 1.0f);
            row.setLayoutParams(rowLayoutParams);
            row.setOrientation(LinearLayout.HORIZONTAL);

            // Build only payment buttons
            for (int idx = 0; idx < serverInfo.getButtons().size(); idx++) {
                // A button placed in an earlier row is skipped here, so each button index is added
                // to the dialog only once across all rows.
                if (builtButtonIndexes.contains(idx)) {
                    continue;
                }

                ButtonConfig pb = serverInfo.getButtons().get(idx);

                if (isPaymentButton(pb) && pb.getWindow().equals(codeControl)) {
                    int group = pb.getStyleId();
                    int textSize = 16;
                    int imgTextSize = 16;

                    String borderColor = "#FFFFFF";
                    String currentColor = "#FFFFFF";
                    int borderWidth = 0;
                    int buttonWidth = 0;
                    int buttonHeight = 0;
                    int borderRadius = 0;
                    String textPadding = "";
                    String imageTextPadding = "";

                    // The first style whose id equals the button's styleId wins. With no match the
                    // defaults above stay: 16sp text, white text and border, no border or radius,
                    // and zero size.
                    for (ButtonStyle settings : serverInfo.getLayout().getButtons()) {
                        if (group != settings.getId()) {
                            continue;
                        }
                        if (settings.getTextSize() != 0) {
                            textSize = settings.getTextSize();
                        }

                        borderWidth = settings.getBorderSize();
                        buttonWidth = settings.getWidth();
                        buttonHeight = settings.getHeight();
                        borderRadius = settings.getCornerRadius();

                        if (settings.getBorderColor() != null && !settings.getBorderColor().isEmpty()) {
                            borderColor = settings.getBorderColor();
                        }

                        if (settings.getTextColor() != null && !settings.getTextColor().isEmpty()) {
                            currentColor = settings.getTextColor();
                        }

                        if (settings.getIconSize() != 0) {
                            imgTextSize = settings.getIconSize();
                        }

                        textPadding = settings.getTextPadding();
                        imageTextPadding = settings.getIconPadding();
                        break;
                    }

                    if (pb.getImage() == null) {
                        TextView imgView = new TextView(this);
                        TextView textView = new TextView(this);
                        final Button button1 = new Button(this);
                        // Zero elevation and no state animator keep the button from rising above
                        // the icon and text views (elevation 10) stacked over it in the
                        // FrameLayout when pressed.
                        button1.setElevation(0);
                        button1.setStateListAnimator(null);
                        // Clearing the transformation method shows the configured text as written
                        // rather than in the button's default caps.
                        button1.setTransformationMethod(null);
                        button1.setPadding(0, 0, 0, 1);

                        if (pb.getIcon() != null) {
                            // Look the glyph up in each icon font in turn
                            String iconResource = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", pb.getIcon());
                            IconFonts.applyTypeface(imgView, iconFont);
                            if (iconResource == null || iconResource.isEmpty()) {
                                iconResource = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", pb.getIcon());
                                IconFonts.applyTypeface(imgView, iconFontSolid);
                                if (iconResource == null || iconResource.isEmpty()) {
                                    iconResource = IconFonts.getIconGlyph("fonts/fontastic.xml", pb.getIcon());
                                    IconFonts.applyTypeface(imgView, iconFontBrands);
                                }
                            }
                            imgView.setText(iconResource);
                            imgView.setElevation(10);
                            imgView.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);
                            imgView.setTextSize(TypedValue.COMPLEX_UNIT_SP, imgTextSize);

                            if (imageTextPadding != null && !imageTextPadding.isEmpty()) {
                                // Padding is read as "left,top", for example "8, 4" sets left 8
                                // and top 4. Any other number of parts is ignored, and both parts
                                // must parse as integers.
                                String[] tmp = imageTextPadding.split(",");
                                if (tmp.length == 2) {
                                    imgView.setPadding(
                                            Integer.parseInt(tmp[0].trim()),
                                            Integer.parseInt(tmp[1].trim()),
                                            0,
                                            0
                                    );
                                }
                            }

                            // Colour falls back in order: the button's own text colour, then the
                            // style's text colour, then white.
                            try {
                                imgView.setTextColor(Color.parseColor(pb.getTextColor()));
                            } catch (Exception e) {
                                try {
                                    imgView.setTextColor(Color.parseColor(currentColor));
                                } catch (Exception e2) {
                                    imgView.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }

                            if (pb.getText() != null) {
                                textView.setText(pb.getText());
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                textView.setElevation(10);
                                textView.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);

                                if (textPadding != null && !textPadding.isEmpty()) {
                                    String[] tmp = textPadding.split(",");
                                    if (tmp.length == 2) {
                                        textView.setPadding(
                                                Integer.parseInt(tmp[0].trim()),
                                                Integer.parseInt(tmp[1].trim()),
                                                0,
                                                0
                                        );
                                    }
                                }

                                try {
                                    textView.setTextColor(Color.parseColor(pb.getTextColor()));
                                } catch (Exception e) {
                                    try {
                                        textView.setTextColor(Color.parseColor(currentColor));
                                    } catch (Exception e2) {
                                        textView.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }
                        } else if (pb.getText() != null) {
                            button1.setText(pb.getText());
                            button1.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                            try {
                                button1.setTextColor(Color.parseColor(pb.getTextColor()));
                            } catch (Exception e) {
                                try {
                                    button1.setTextColor(Color.parseColor(currentColor));
                                } catch (Exception e2) {
                                    button1.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }

                        try {
                            // The plain colour is set first. A border width or radius then
                            // replaces it with a rounded layer using the same fill. If either
                            // colour fails to parse, the background becomes white.
                            button1.setBackgroundColor(Color.parseColor(pb.getBackgroundColor()));
                            if (borderWidth > 0 || borderRadius > 0) {
                                button1.setBackground(ViewUtils.createRoundedLayer(
                                        Color.parseColor(pb.getBackgroundColor()),
                                        Color.parseColor(borderColor),
                                        borderWidth,
                                        borderRadius));
                            }
                        } catch (Exception e) {
                            button1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }

                        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                                buttonWidth, buttonHeight, 1.0f);

                        button1.setLayoutParams(buttonLayoutParams);
                        bindButtonAction(codeControl, pb.getCommands(), button1, paymentDialog);

                        LinearLayout linearLayout1 = new LinearLayout(this);
                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                                WRAP_CONTENT,
                                WRAP_CONTENT, 1.0f);
                        linearLayout1.setLayoutParams(linearLayoutParams);
                        linearLayout1.setOrientation(LinearLayout.VERTICAL);

                        builtButtonIndexes.add(idx);

                        if (pb.getIcon() != null) {
                            FrameLayout frameLayout = new FrameLayout(this);
                            LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(
                                    buttonWidth, buttonHeight, 1.0f);
                            frameLayout.setLayoutParams(frameLayoutParams);
                            // The order of adding sets the stacking: the button is at the bottom,
                            // with the icon and text drawn over it.
                            frameLayout.addView(button1);
                            frameLayout.addView(imgView);
                            frameLayout.addView(textView);

                            linearLayout1.addView(frameLayout);
                        } else {
                            linearLayout1.addView(button1);
                        }

                        row.addView(linearLayout1);
                    } else {

                        TextView textView = new TextView(this);
                        ImageButton imageButton = new ImageButton(this);
                        // Custom images are PNG files named after the button's image value under
                        // "custom" in the app's external files directory. If the file is missing,
                        // the button is built without an image.
                        String filePath = getExternalFilesDir(null) + String.format("/custom/%s.png", pb.getImage());

                        File file = new File(filePath);

                        if (file.exists()) {
                            // Load the image from the app's external files directory
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            Drawable image = new BitmapDrawable(getResources(), bitmap);
                            imageButton.setImageDrawable(image);
                        }

                        imageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        // Ensure aspect ratio is preserved
                        imageButton.setAdjustViewBounds(true);
                        if (pb.getText() != null) {
                            textView.setText(pb.getText());
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                            textView.setElevation(10);
                            textView.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL);

                            if (textPadding != null && !textPadding.isEmpty()) {
                                String[] tmp = textPadding.split(",");
                                if (tmp.length == 2) {
                                    textView.setPadding(
                                            Integer.parseInt(tmp[0].trim()),
                                            Integer.parseInt(tmp[1].trim()),
                                            0,
                                            0
                                    );
                                }
                            }

                            try {
                                textView.setTextColor(Color.parseColor(pb.getTextColor()));
                            } catch (Exception e) {
                                try {
                                    textView.setTextColor(Color.parseColor(currentColor));
                                } catch (Exception e2) {
                                    textView.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }

                        try {
                            imageButton.setBackgroundColor(Color.parseColor(pb.getBackgroundColor()));
                            if (borderWidth > 0 || borderRadius > 0) {
                                imageButton.setBackground(ViewUtils.createRoundedLayer(
                                        Color.parseColor(pb.getBackgroundColor()),
                                        Color.parseColor(borderColor),
                                        borderWidth,
                                        borderRadius));
                            }
                        } catch (Exception e) {
                            imageButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }

                        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                                buttonWidth, buttonHeight, 1.0f);

                        imageButton.setLayoutParams(buttonLayoutParams);
                        bindImageButtonAction(codeControl, pb.getCommands(), imageButton, paymentDialog);

                        // Only image buttons are recorded here, with their colours and border. The
                        // list is rebuilt from empty on every call.
                        coloredButtons.add(new ButtonEntry(imageButton, pb.getBackgroundColor(), borderColor, borderWidth));

                        LinearLayout linearLayout1 = new LinearLayout(this);
                        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                                WRAP_CONTENT,
                                WRAP_CONTENT, 1.0f);
                        linearLayout1.setLayoutParams(linearLayoutParams);
                        linearLayout1.setOrientation(LinearLayout.VERTICAL);

                        builtButtonIndexes.add(idx);

                        // Text is layered over the image only when the button has text. Otherwise
                        // the ImageButton is added alone.
                        if (pb.getText() != null) {
                            FrameLayout frameLayout = new FrameLayout(this);
                            LinearLayout.LayoutParams frameLayoutParams = new LinearLayout.LayoutParams(
                                    buttonWidth, buttonHeight, 1.0f);
                            frameLayout.setLayoutParams(frameLayoutParams);
                            frameLayout.addView(imageButton);
                            frameLayout.addView(textView);

                            linearLayout1.addView(frameLayout);
                        } else {
                            linearLayout1.addView(imageButton);
                        }

                        row.addView(linearLayout1);
                    }
                }
            }

            linearLayout.addView(row);
        }
    }

    /*
        Schedules the idle runnable after the configured number of minutes
     */
    private void scheduleRefresh() {
        // The delay is in milliseconds, so maxLength counts minutes: the default 10 gives
        // 10*60*1000 = 600000 ms.
        handler.postDelayed(idleRunnable, maxLength*60*1000);
    }

    /**
     * Sizes the dialog for the given code and lays out its non-payment buttons in rows of columns.
     * A button can also be stacked under a column from an earlier row when it exactly fills that
     * column up to finalBH. Finally it sizes the information area and the spacer.
     */
    private void applyDialogLayout(AppCompatDialog dialogfr, String code) {
        Map<Integer, Integer> colHeight;
        ArrayList<Integer> currIndex;
        int dialogHeight = 0;
        // The first dialog entry with this code and a positive height sets the dialog height. If
        // none has one, dialogHeight stays 0 and both the dialog and the information area keep
        // their layout heights.
        for (int h = 0; h < serverInfo.getDialogs().size(); h++) {
            if (serverInfo.getDialogs().get(h).getContextLabel().equals(code) && serverInfo.getDialogs().get(h).getHeight() > 0) {
                dialogHeight = serverInfo.getDialogs().get(h).getHeight();
                break;
            }
        }
        if (dialogHeight > 0) {
            LinearLayout dialog = dialogfr.findViewById(br.com.torvelio.pdvdroid.R.id.llDialog);
            if (dialog != null) {
                ViewGroup.LayoutParams params = dialog.getLayoutParams();
                params.height = dialogHeight;
                dialog.setLayoutParams(params);
            }
        }

        // The dialog layout must contain llDialogButtons: addView on it further down has no null
        // check.
        LinearLayout currLayView = dialogfr.findViewById(br.com.torvelio.pdvdroid.R.id.llDialogButtons);

        colHeight = new HashMap<>();

        Typeface regular, solid, brands;

        // Loaded once per call and shared by every icon view built below.
        regular = IconFonts.loadTypeface(getApplicationContext(),"fonts/fontawesome-regular.ttf");
        solid = IconFonts.loadTypeface(getApplicationContext(),"fonts/fontawesome-solid.ttf");
        brands = IconFonts.loadTypeface(getApplicationContext(),"fonts/fontastic.ttf");

        // finalBH is the target column height that stacking aims for. It starts at baseSpacing and
        // may be replaced by a style height below.
        int finalBH = baseSpacing, dialogRad = serverInfo.getLayout().getDialogBorder();

        String dialogBg = serverInfo.getLayout().getDialogColor();
        // Color.parseColor throws on a malformed string and is not caught here, so a non-empty
        // layout background must be a valid colour.
        if (dialogBg == null || dialogBg.isEmpty()) dialogBg = "#FFFFFF";

        dialogfr.getWindow().setBackgroundDrawable(ViewUtils.createColorLayer(Color.parseColor(dialogBg), dialogRad));

        int dcWidth = 0, dialogWidth, taskWidth;
        boolean ignorAll = false;

        // Sum of the style widths of all matching non-payment buttons. A button whose style id
        // matches no style adds nothing, so dcWidth can be 0.
        for (int h = 0; h < serverInfo.getButtons().size(); h++) {
            if (!isPaymentButton(serverInfo.getButtons().get(h)) && serverInfo.getButtons().get(h).getWindow().equals(code)) {
                int iblIdx = serverInfo.getButtons().get(h).getStyleId();
                for (int lh = 0; lh < serverInfo.getLayout().getButtons().size(); lh++)
                    if (iblIdx == serverInfo.getLayout().getButtons().get(lh).getId()) {
                        dcWidth += serverInfo.getLayout().getButtons().get(lh).getWidth();
                        break;
                    }
            }
        }

        // If any matching button has style id 0, finalBH is left at baseSpacing.
        for (int h = 0; h < serverInfo.getButtons().size(); h++)
            if (!isPaymentButton(serverInfo.getButtons().get(h)) && serverInfo.getButtons().get(h).getWindow().equals(code))
                if (serverInfo.getButtons().get(h).getStyleId() == 0) {
                    ignorAll = true;
                    break;
                }

        // The inner break only leaves the style search. The outer loop keeps going, so the last
        // matching button whose style is found decides finalBH.
        if (!ignorAll)
            for (int h = 0; h < serverInfo.getButtons().size(); h++) {
                if (!isPaymentButton(serverInfo.getButtons().get(h)) && serverInfo.getButtons().get(h).getWindow().equals(code) &&
                    serverInfo.getButtons().get(h).getStyleId() != 0) {
                    int buttonIdx = serverInfo.getButtons().get(h).getStyleId();
                    for (int lh = 0; lh < serverInfo.getLayout().getButtons().size(); lh++) {
                        if (buttonIdx == serverInfo.getLayout().getButtons().get(lh).getId()) {
                            finalBH = serverInfo.getLayout().getButtons().get(lh).getHeight();
                            break;
                        }
                    }
                }
            }

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        // The 20px margin applies only when the summed width is wider than the full screen. A sum
        // between widthPixels - 20 and widthPixels is kept as is.
        int screenWidth = (int) (metrics.widthPixels - 20.0F);
        dialogWidth = dcWidth > metrics.widthPixels ? screenWidth : dcWidth;
        taskWidth = 0; boolean _continueX = false;

        // A matching dialog entry with a positive width overrides the computed width. The first
        // such entry wins.
        for (int h = 0; h < serverInfo.getDialogs().size(); h++) {
            if (serverInfo.getDialogs().get(h).getContextLabel().equals(code)) {
                if (serverInfo.getDialogs().get(h).getWidth() > 0) {
                    taskWidth = serverInfo.getDialogs().get(h).getWidth();
                    _continueX = true;
                    break;
                }
            }
        }

        if (_continueX)
            dialogWidth = taskWidth;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialogfr.getWindow().getAttributes());

        // Window width is the content width plus the corner radius on each side, e.g. 600 + 2 * 12
        // = 624.
        layoutParams.width = dialogWidth + 2 * dialogRad;

        dialogfr.getWindow().setAttributes(layoutParams);

        int columns, cCount;
        // Number of row passes, e.g. dcWidth 1500 and dialogWidth 1060 give ceil(1.415) = 2. If
        // both are 0, 0f/0 is NaN and casts to 0, which the next line raises to 1.
        columns = (int) Math.ceil((float) dcWidth / dialogWidth);

        if (columns == 0) columns = 1;
        currIndex = new ArrayList<>();

        // Each pass builds one horizontal row of vertical columns. taskWidth (now the row's used
        // width) and cCount (column position) restart at 0.
        for (int h = 0; h < columns; h++) {
            taskWidth = 0; cCount = 0;

            LinearLayout linearLayout = new LinearLayout(this);

            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            for (int lh = 0; lh < serverInfo.getButtons().size(); lh++) {
                // currIndex holds the button indices already placed, so later passes skip them. A
                // button that ended a row for lack of width is not recorded and is retried in the
                // next pass.
                if (!currIndex.contains(lh)) {
                    ButtonConfig buttonConfig;
                    buttonConfig = serverInfo.getButtons().get(lh);
                    if (isPaymentButton(buttonConfig)) continue;
                    if (!buttonConfig.getWindow().equals(code)) continue;
                    else {
                        int buttonIdx = buttonConfig.getStyleId(), buttonWidth;
                        String buttonTxC = "#FFFFFF", buttonBgC = "#FFFFFF", fileLyI = "",
                                buttonPadding = "";

                        int buttonTxS, cornerRadius, buttonHeight, blWidth, iconSize = 16;
                        buttonWidth = buttonHeight = blWidth = cornerRadius = 0;
                        buttonTxS = 16;

                        for (int lhg = 0; lhg < serverInfo.getLayout().getButtons().size(); lhg++) {
                            if (buttonIdx == serverInfo.getLayout().getButtons().get(lhg).getId()) {
                                if (serverInfo.getLayout().getButtons().get(lhg).getTextSize() != 0)
                                    buttonTxS = serverInfo.getLayout().getButtons().get(lhg).getTextSize();
                                blWidth = serverInfo.getLayout().getButtons().get(lhg).getBorderSize();
                                buttonWidth = serverInfo.getLayout().getButtons().get(lhg).getWidth();
                                buttonHeight = serverInfo.getLayout().getButtons().get(lhg).getHeight();
                                cornerRadius = serverInfo.getLayout().getButtons().get(lhg).getCornerRadius();

                                // buttonBgC holds the style's border colour (white when unset). It
                                // is the second colour passed to createRoundedLayer.
                                if (serverInfo.getLayout().getButtons().get(lhg).getBorderColor() != null &&
                                        !serverInfo.getLayout().getButtons().get(lhg).getBorderColor().isEmpty())
                                    buttonBgC = serverInfo.getLayout().getButtons().get(lhg).getBorderColor();
                                else buttonBgC = "#FFFFFF";

                                if (serverInfo.getLayout().getButtons().get(lhg).getTextColor() != null &&
                                        !serverInfo.getLayout().getButtons().get(lhg).getTextColor().isEmpty())
                                    buttonTxC = serverInfo.getLayout().getButtons().get(lhg).getTextColor();

                                if (serverInfo.getLayout().getButtons().get(lhg).getIconSize() != 0)
                                    iconSize = serverInfo.getLayout().getButtons().get(lhg).getIconSize();

                                fileLyI = serverInfo.getLayout().getButtons().get(lhg).getIconPadding();
                                buttonPadding = serverInfo.getLayout().getButtons().get(lhg).getTextPadding();

                                break;
                            }
                        }

                        // A button without an image becomes a Button, optionally overlaid with
                        // icon and text views. A button with an image becomes an ImageButton
                        // loaded from external storage.
                        if (buttonConfig.getImage() == null) {
                            TextView iconView = new TextView(this), textView = new TextView(this);
                            Button b = new Button(this);

                            // Zero elevation and no state list animator keep the Button from
                            // rising above the overlaid icon and text views, which sit at
                            // elevation 10 inside the same FrameLayout.
                            b.setElevation(0);
                            b.setStateListAnimator(null);
                            b.setTransformationMethod(null);
                            b.setPadding(0, 0, 0, 1);

                            // Glyph lookup tries regular, then solid, then the fontastic set. The
                            // typeface is switched with each try, so it matches the set where the
                            // glyph was found. If no set has it, the last typeface stays and the
                            // text is whatever the last lookup returned.
                            if (buttonConfig.getIcon() != null) {
                                String iconStr = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", buttonConfig.getIcon());
                                IconFonts.applyTypeface(iconView, regular);

                                if (iconStr == null || iconStr.isEmpty()) {
                                    iconStr = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", buttonConfig.getIcon());
                                    IconFonts.applyTypeface(iconView, solid);

                                    if (iconStr == null || iconStr.isEmpty()) {
                                        iconStr = IconFonts.getIconGlyph("fonts/fontastic.xml", buttonConfig.getIcon());
                                        IconFonts.applyTypeface(iconView, brands);
                                    }
                                }

                                iconView.setText(iconStr);
                                iconView.setElevation(10.0f);

                                iconView.setGravity(Gravity.CENTER);
                                iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSize);
                                // Padding is "left,top" in pixels, e.g. "8,4". Any other number of
                                // parts is ignored, and non-integer parts make Integer.parseInt
                                // throw.
                                if (fileLyI != null && !fileLyI.isEmpty()) {
                                    String[] coords = fileLyI.split(",");
                                    if (coords.length == 2) {
                                        int left = Integer.parseInt(coords[0].trim());
                                        int top = Integer.parseInt(coords[1].trim());

                                        iconView.setPadding(left, top, 0, 0);
                                    }
                                }

                                // Colour falls back from the button's own text colour to the
                                // style's text colour to white. A null or malformed value throws
                                // and moves on to the next.
                                try {
                                    iconView.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                                } catch (Exception d) {
                                    try {
                                        iconView.setTextColor(Color.parseColor(buttonTxC));
                                    } catch (Exception t) {
                                        iconView.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }

                                if (buttonConfig.getText() != null) {
                                    textView.setText(buttonConfig.getText());
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTxS);
                                    textView.setElevation(10.0f);

                                    textView.setGravity(Gravity.CENTER);
                                    if (buttonPadding != null && !buttonPadding.isEmpty()) {
                                        String[] coords = buttonPadding.split(",");
                                        if (coords.length == 2) {
                                            int left = Integer.parseInt(coords[0].trim());
                                            int top = Integer.parseInt(coords[1].trim());

                                            textView.setPadding(left, top, 0, 0);
                                        }
                                    }

                                    try {
                                        textView.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                                    } catch (Exception d) {
                                        try {
                                            textView.setTextColor(Color.parseColor(buttonTxC));
                                        } catch (Exception t) {
                                            textView.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                }
                            }
                            else {
                                // Without an icon the text goes on the Button itself. iconView and
                                // textView stay empty and are never added.
                                if (buttonConfig.getText() != null) {
                                    b.setText(buttonConfig.getText());
                                    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTxS);
                                    try {
                                        b.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                                    } catch (Exception e) {
                                        try {
                                            b.setTextColor(Color.parseColor(buttonTxC));
                                        } catch (Exception t) {
                                            b.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                }
                            }

                            // The plain colour is replaced by the rounded layer when a border or
                            // radius is set. Any parse failure leaves a white background.
                            try {
                                b.setBackgroundColor(Color.parseColor(buttonConfig.getBackgroundColor()));
                                if (blWidth > 0 || cornerRadius > 0)
                                    b.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(buttonConfig.getBackgroundColor()), Color.parseColor(buttonBgC), blWidth, cornerRadius));
                            } catch (Exception e) {
                                b.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }

                            b.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1.0f));
                            bindButtonAction(code, buttonConfig.getCommands(), b, dialogfr);
                            boolean _flipped = false;

                            // Stack the button into an existing column whose height it completes to finalBH
                            try {
                                // Only rows already attached to currLayView are scanned, so a
                                // button can stack only under columns from earlier passes. The row
                                // being built is attached after its loop.
                                for (int f = 0; f < currLayView.getChildCount(); f++) {
                                    LinearLayout hlayer = (LinearLayout)currLayView.getChildAt(f);

                                    for (int cd = 0; cd < hlayer.getChildCount(); cd++) {
                                        LinearLayout llLayer = (LinearLayout)hlayer.getChildAt(cd);
                                        if (llLayer == null) continue;

                                        // colHeight is keyed by column position within a row and
                                        // is never reset. Position k therefore holds the summed
                                        // heights of column k across all rows.
                                        int cc = 0;
                                        for (int g = 0; g < colHeight.size(); g++)
                                            cc = colHeight.get(cd);

                                        // Stacks only when the button exactly completes the
                                        // column, e.g. column 40 + button 40 == finalBH 80. Any
                                        // exception from the scan is caught below and the button
                                        // continues to the width check.
                                        if (cc < finalBH && cc + buttonHeight == finalBH) {
                                            FrameLayout layoutFrame;
                                            if (buttonConfig.getIcon() != null) {
                                                layoutFrame = new FrameLayout(this);
                                                layoutFrame.setLayoutParams(new LinearLayout.LayoutParams(
                                                        buttonWidth,
                                                        buttonHeight,
                                                        1f));

                                                layoutFrame.addView(b);
                                                layoutFrame.addView(iconView);
                                                layoutFrame.addView(textView);

                                                llLayer.addView(layoutFrame);
                                            } else llLayer.addView(b);

                                            currIndex.add(lh);
                                            _flipped = true;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A button that would overflow the row ends this pass. If it was
                            // stacked above, it is already recorded and will not be retried.
                            if (taskWidth + buttonWidth > dialogWidth) break;
                            // A stacked button takes no row width and opens no new column.
                            if (_flipped) continue;

                            LinearLayout linearLayout2 = new LinearLayout(this);
                            linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                            linearLayout2.setOrientation(LinearLayout.VERTICAL);

                            currIndex.add(lh);

                            if (buttonConfig.getIcon() != null) {
                                FrameLayout layoutFrame;
                                layoutFrame = new FrameLayout(this);
                                layoutFrame.setLayoutParams(new LinearLayout.LayoutParams(
                                        buttonWidth,
                                        buttonHeight,
                                        1f));

                                layoutFrame.addView(b);
                                layoutFrame.addView(iconView);
                                layoutFrame.addView(textView);

                                linearLayout2.addView(layoutFrame);
                            }
                            else linearLayout2.addView(b);

                            linearLayout.addView(linearLayout2);

                            // Adds this button's height to the column position it opens.
                            if (colHeight.get(cCount) != null)
                                colHeight.put(cCount, colHeight.get(cCount) + buttonHeight);
                            else
                                colHeight.put(cCount, buttonHeight);
                            cCount++;
                            taskWidth += buttonWidth;
                        } else {
                            TextView textView = new TextView(this);
                            ImageButton button = new ImageButton(this);

                            // The image is read from custom/<image>.png under the app's external
                            // files directory. If the file is missing, the button has no drawable
                            // and only the colours and text below apply.
                            File file = new File(getExternalFilesDir(null)+String.format("/custom/%s.png", buttonConfig.getImage()));
                            if (file.exists()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                button.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                            }

                            button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            button.setAdjustViewBounds(true);

                            if (buttonConfig.getText() != null) {
                                textView.setText(buttonConfig.getText());
                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonTxS);
                                textView.setElevation(10.0f);

                                textView.setGravity(Gravity.CENTER);
                                if (buttonPadding != null && !buttonPadding.isEmpty()) {
                                    String[] coords = buttonPadding.split(",");
                                    if (coords.length == 2) {
                                        int left = Integer.parseInt(coords[0].trim());
                                        int top = Integer.parseInt(coords[1].trim());

                                        textView.setPadding(left, top, 0, 0);
                                    }

                                }
                                try {
                                    textView.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                                } catch (Exception d) {
                                    try {
                                        textView.setTextColor(Color.parseColor(buttonTxC));
                                    } catch (Exception t) {
                                        textView.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }

                            try {
                                button.setBackgroundColor(Color.parseColor(buttonConfig.getBackgroundColor()));
                                if (blWidth > 0 || cornerRadius > 0)
                                    button.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(buttonConfig.getBackgroundColor()), Color.parseColor(buttonBgC), blWidth, cornerRadius));
                            } catch (Exception e) {
                                button.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }

                            button.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight, 1f));
                            bindImageButtonAction(code, buttonConfig.getCommands(), button, dialogfr);
                            boolean _flipped = false;

                            // Stack the button into an existing column whose height it completes to finalBH
                            try {
                                for (int f = 0; f < currLayView.getChildCount(); f++) {
                                    LinearLayout hlayer = (LinearLayout)currLayView.getChildAt(f);

                                    for (int cd = 0; cd < hlayer.getChildCount(); cd++) {
                                        LinearLayout llLayer = (LinearLayout)hlayer.getChildAt(cd);
                                        if (llLayer == null) continue;

                                        int cc = 0;
                                        for (int g = 0; g < colHeight.size(); g++)
                                            cc = colHeight.get(cd);

                                        if (cc < finalBH && cc + buttonHeight == finalBH) {
                                            // The image path has no icon view. The FrameLayout
                                            // only overlays the text on the ImageButton.
                                            if (buttonConfig.getIcon() != null) {
                                                FrameLayout layoutFrame;
                                                layoutFrame = new FrameLayout(this);
                                                layoutFrame.setLayoutParams(new LinearLayout.LayoutParams(
                                                        buttonWidth,
                                                        buttonHeight,
                                                        1f));

                                                layoutFrame.addView(button);
                                                layoutFrame.addView(textView);

                                                llLayer.addView(layoutFrame);
                                            } else llLayer.addView(button);

                                            currIndex.add(lh);
                                            _flipped = true;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (taskWidth + buttonWidth > dialogWidth) break;
                            if (_flipped) continue;

                            LinearLayout linearLayout2 = new LinearLayout(this);
                            linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                            linearLayout2.setOrientation(LinearLayout.VERTICAL);

                            currIndex.add(lh);

                            if (buttonConfig.getIcon() != null) {
                                FrameLayout layoutFrame;
                                layoutFrame = new FrameLayout(this);
                                layoutFrame.setLayoutParams(new LinearLayout.LayoutParams(
                                        buttonWidth,
                                        buttonHeight,
                                        1f));

                                layoutFrame.addView(button);
                                layoutFrame.addView(textView);

                                linearLayout2.addView(layoutFrame);
                            }
                            else linearLayout2.addView(button);

                            linearLayout.addView(linearLayout2);

                            if (colHeight.get(cCount) != null)
                                colHeight.put(cCount, colHeight.get(cCount) + buttonHeight);
                            else
                                colHeight.put(cCount, buttonHeight);
                            cCount++;
                            taskWidth += buttonWidth;
                        }
                    }
                }
            }
            currLayView.addView(linearLayout);
        }

        if (dialogHeight > 0) {
            LinearLayout layout = dialogfr.findViewById(br.com.torvelio.pdvdroid.R.id.llInformation);
            if (layout != null) {
                ViewGroup.LayoutParams params = layout.getLayoutParams();
                // The information area gets the dialog height minus the button height, e.g. 600 -
                // 120 = 480.
                params.height = dialogHeight - finalBH;

                layout.setLayoutParams(params);
            }
        }

        LinearLayout dialogContainer = dialogfr.findViewById(br.com.torvelio.pdvdroid.R.id.llDialog);

        if (dialogContainer != null) {
            // Runs once after the first layout pass, when child heights have been measured.
            dialogContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed before resizing the spacer, because setLayoutParams triggers another
                    // layout pass that would call this listener again.
                    dialogContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int childrenHeight = 0;
                    for (int i = 0; i < dialogContainer.getChildCount(); i++) {
                        View child = dialogContainer.getChildAt(i);
                        if (child.getId() != br.com.torvelio.pdvdroid.R.id.llDialogSpacer) {
                            childrenHeight += child.getMeasuredHeight();
                        }
                    }

                    // The spacer takes the window attribute height copied above minus the measured
                    // heights of the other children, e.g. 800 - 650 = 150.
                    int spacerHeight = layoutParams.height - childrenHeight;

                    Space spacer = dialogfr.findViewById(br.com.torvelio.pdvdroid.R.id.llDialogSpacer);
                    if (spacer != null) {
                        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, spacerHeight, 1f);
                        spacer.setLayoutParams(params);
                    }
                }
            });

        }
    }

    /**
     * Removes any pending posts of idleRunnable. handler must already be set.
     */
    private void cancelPendingTask() {
        handler.removeCallbacks(idleRunnable);
    }

    // endregion

    // region --- Payment / Discount Handling ---

    /**
     * Applies the chosen payment method by looking up its ID in the list.
     * Shows a required-field warning if the method is not found.
     */
    private void applyPaymentMethod(String code) throws Exception {
        // Find the payment method by name, as the other sale screens do
        for (int i = 0; i < paymentMethods.size(); i++) {
            // The loop stops at the first method whose name matches. selectedPaymentId is not
            // cleared beforehand, so with no match it keeps whatever value it had.
            if (paymentMethods.get(i).getName().equals(code)) {
                selectedPaymentId = paymentMethods.get(i).getId();
                break;
            }
        }

        // Nothing to do while the alert dialog is open
        if (alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        // An id of 0 means no payment method is chosen. The processor is reset and the exception
        // tells the caller the payment did not go through.
        if (selectedPaymentId == 0) {
            // No matching payment method
            ViewUtils.showToast(this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
            PaymentProcessor.getInstance(this).reset();

            throw new Exception(getString(R.string.PaymentMethodRequired));
        }
        ArrayList<PosPayment> methods = new ArrayList<>();
        int methodId  = selectedPaymentId;
        // One payment entry covers the whole computed total, and it replaces whatever
        // assignPayments held before.
        PosPayment method = new PosPayment();

        method.setPayment(methodId);
        method.setValue(computeTotal());

        methods.add(method);

        PaymentProcessor.getInstance(this).assignPayments(methods);
    }

    // endregion

    // region --- Dialog and Layout Helpers ---

    /**
     * Resets every colored button to its configured colors and marks the
     * given button with the selected-border drawable.
     */
    private void highlightButton(ImageButton target) {
        // Every registered button is reset first, and the target is marked last, so the highlight
        // survives the reset even when the target is in the list.
        for (ButtonEntry entry : coloredButtons) {
            try {
                entry.getButton().setBackgroundColor(Color.parseColor(entry.getBackgroundColor()));
                // With a radius, the rounded drawable replaces the plain color set just above.
                if (entry.getBorderWidth() > 0) {
                    entry.getButton().setBackground(
                            ViewUtils.createRoundedLayer(
                                    Color.parseColor(entry.getBackgroundColor()),
                                    Color.parseColor(entry.getBorderColor()),
                                    entry.getBorderWidth(), 0));
                }
            } catch (Exception ex) {
                // A color string that fails to parse falls back to white instead of stopping the
                // loop.
                entry.getButton().setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }
        target.setBackground(getResources().getDrawable(R.drawable.border_selected));
    }

    /**
     * Validates the CNPJ/CPF typed in the keyboard entry dialog and sets the
     * sale's customer, either a known company or the typed document.
     */
    private void addItemByCode(AppCompatDialog dialog) throws Exception{
        boolean cancel = false;
        View focusView = null;

        // Check if CNPJ or CPF is empty
        String entry = codeField.getText().toString();

        // Check for a valid entry
        if (entry.isEmpty()) {
            codeField.setError(getString(R.string.error_field_required));
            focusView = codeField;
            cancel = true;
        }
        // An empty entry fails this check too, so its error text replaces the required-field
        // message.
        if (!AppUtils.isValidCnpj(entry) && !AppUtils.isValidCpf(entry)) {
            codeField.setError(getString(R.string.error_invalid_number));
            focusView = codeField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
            // The dialog is dismissed only on success, so a throw leaves it open for correction.
            throw new Exception();
        } else {
            Organization customer = PaymentProcessor.getInstance(this).findCompanyByCode(entry);
            if (customer != null) {
                // A known company is stored with an empty document text. Otherwise the typed
                // document is stored and also used as the search text.
                PaymentProcessor.getInstance(this).saveCustomer(customer, "");
                PaymentProcessor.getInstance(this).setCustomer(customer);
            } else {
                PaymentProcessor.getInstance(this).saveCustomer(null, entry);
                PaymentProcessor.getInstance(this).setSearchText(entry);
            }
            refreshTotals();

            dialog.dismiss();
        }
    }

    /**
     * Recomputes the dialog window width and height based on button widths
     * configured in the session extras for the given button type.
     */
    private void fitDialogToItem(AppCompatDialog dialog, String value) {
        int width = 0;
        for (int i = 0; i < serverInfo.getButtons().size(); i++) {
            // Only non-payment buttons named like the dialog count. For each one, the width of the
            // first extra entry with the same id is added.
            if (!isPaymentButton(serverInfo.getButtons().get(i)) && serverInfo.getButtons().get(i).getWindow().equals(value)) {
                int id = serverInfo.getButtons().get(i).getStyleId();
                for (int ss = 0; ss < serverInfo.getLayout().getButtons().size(); ss++) {
                    if (id == serverInfo.getLayout().getButtons().get(ss).getId()) {
                        width += serverInfo.getLayout().getButtons().get(ss).getWidth();
                        break;
                    }
                }
            }
        }

        int lLayoutX = dialogMargin * 2, lLayoutY = 0;
        boolean found = false;
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getRealMetrics(outMetrics);
        // A summed width wider than the real screen falls back to the default dialog width (twice
        // dialogMargin). The check runs before the dialog lookup, so a configured width there is
        // never clamped.
        if (width > outMetrics.widthPixels)
            width = lLayoutX;
        // The first dialog entry with this name and a positive width overrides both the summed
        // width and the height. Entries with width 0 are skipped.
        for (int x = 0; x < serverInfo.getDialogs().size(); x++){
            if (serverInfo.getDialogs().get(x).getContextLabel().equals(value)){
                if (serverInfo.getDialogs().get(x).getWidth() > 0) {
                    found = true;
                    lLayoutX = serverInfo.getDialogs().get(x).getWidth();
                    lLayoutY = serverInfo.getDialogs().get(x).getHeight();
                    break;
                }
            }
        }

        width = found ? lLayoutX : width;

        dialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // Width adds the dialog border on both sides as padding, e.g. width 600 and border 20 gives
        // 640. Height gets the same padding only when a height was configured.
        layoutParams.width = width + (serverInfo.getLayout().getDialogBorder() * 2);
        if (lLayoutY > 0) {
            layoutParams.height = lLayoutY + (serverInfo.getLayout().getDialogBorder() * 2);
            // With TOP gravity, y is measured from the top, so this centers the configured height
            // vertically, e.g. real height 1920 and height 1000 give y 460. With no configured
            // height the dialog sits 50 pixels from the top.
            layoutParams.y = (outMetrics.heightPixels - lLayoutY)/2;
        } else {
            layoutParams.y = 50;
        }

        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * Scales and positions a decorated barcode view inside a dialog,
     * fitting it within the configured width constraints.
     */
    private void fitViewLayout(DecoratedBarcodeView v, int lLayoutX, int lLayoutY, String value){
        int width = 0;
        // Unlike fitDialogToItem, payment buttons are counted here too.
        for (int i = 0; i < serverInfo.getButtons().size(); i++){
            if (serverInfo.getButtons().get(i).getWindow().equals(value)){
                int id = serverInfo.getButtons().get(i).getStyleId();
                for (int ss = 0; ss < serverInfo.getLayout().getButtons().size(); ss++) {
                    if (id == serverInfo.getLayout().getButtons().get(ss).getId()) {
                        width += serverInfo.getLayout().getButtons().get(ss).getWidth();
                        break;
                    }
                }
            }
        }
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getRealMetrics(outMetrics);
        float deviceWidth = outMetrics.widthPixels;

        int ww = dialogMargin * 2;
        if(width > deviceWidth)
            width = ww;
        boolean found = false;
        for (int x = 0; x < serverInfo.getDialogs().size(); x++){
            if (serverInfo.getDialogs().get(x).getContextLabel().equals(value)){
                if (serverInfo.getDialogs().get(x).getWidth() > 0) {
                    found = true;
                    ww = serverInfo.getDialogs().get(x).getWidth();
                    break;
                }
            }
        }
        width = found ? ww : width;
        if (lLayoutX > width) {
            // An oversized view is scaled down with its aspect ratio kept, e.g. 800x600 into a
            // width of 400 becomes 400x300.
            lLayoutY = (int) (lLayoutY * ((float) width / (float) lLayoutX));
            lLayoutX = width;
        }

        // Centers the view with equal side margins, e.g. width 500 and view 400 give 50 on each
        // side. The clamp keeps a view wider than width from getting negative margins.
        int leftRightPadding = (width - lLayoutX) / 2;
        if (leftRightPadding < 0)
            leftRightPadding = 0;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(lLayoutX, lLayoutY, 0);
        layoutParams.setMargins(leftRightPadding, 0, leftRightPadding, 0);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;

        v.setLayoutParams(layoutParams);
    }

    // endregion

    // region --- Button Configuration and Click Handling ---

    /**
     * Sets a click listener on a text button that hands the button's type
     * and value to processCommands.
     */
    private void bindButtonAction(String type, String value, Button button, AppCompatDialog dialog){
        // A null or empty value or a null button leaves the button without a listener.
        if (value == null || value.isEmpty() || button == null)
            return;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processCommands(type, value, dialog);
            }
        });
    }

    /**
     * Sets a click listener on an icon button that highlights it when a dialog
     * is given and hands the button's type and value to processCommands.
     */
    private void bindImageButtonAction(String type, String value, ImageButton button, AppCompatDialog dialog){
        if (value == null || value.isEmpty() || button == null)
            return;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pressed button is highlighted only when a dialog is given.
                if (dialog != null)
                    highlightButton(button);
                processCommands(type, value, dialog);
            }
        });
    }

    /**
     * Applies the option selection from the options grid to the current item:
     * sets its price, status and description, adds it to the sale and
     * refreshes the totals.
     */
    private void confirmSelection(AppCompatDialog dialog) {
        if (optionMode == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
            // The session's installment count is used as the id of the cart item being configured.
            // If no cart item has that code, the base amount stays 0.
            int itemId = PosSession.getInstance(this).getFiscalSettings().getInstallmentCount();
            double total = 0;
            for (TransactionResponse temp : cartItems) {
                if (temp.getCode() == itemId) {
                    total = temp.getAmount();
                    break;
                }
            }

            double currentCost = 0;
            String codes = "";
            ArrayList<String> items = new ArrayList<>();
            // Multi-select mode: price is the base amount plus the min of every selected option,
            // e.g. base 10.00 with options 2.00 and 1.50 gives 13.50. Codes are joined with a
            // trailing space each, e.g. "A B ".
            for (int i = 0; i < selectedIndexes.size(); i++){
                 // This local shadows the selectedIndex field, which is left unchanged.
                 int selectedIndex = selectedIndexes.get(i);
                if (selectedIndex > -1 && optionList != null && optionList.size() > 0 && optionList.get(selectedIndex) != null) {
                    currentCost += optionList.get(selectedIndex).getMin();
                    codes += String.format("%s ", optionList.get(selectedIndex).getCode());
                    items.add(optionList.get(selectedIndex).getName());
                }
            }

            PosSession.getInstance(this).getFiscalSettings().setStatus(optionMode);
            // The discount is reset to 0 before the item is added, so a discount from an earlier
            // entry is not carried over.
            PosSession.getInstance(this).getFiscalSettings().setDiscount(0);
            PosSession.getInstance(this).getFiscalSettings().setTotal(total + currentCost);
            PosSession.getInstance(this).getFiscalSettings().setCustomerName(codes);
            PosSession.getInstance(this).getFiscalSettings().setItems(items);
            PaymentProcessor.getInstance(this).addDescribedItem();

            refreshTotals();
        } else {
            // Single-select mode uses only the first selected index. If nothing is selected, no
            // item is added, but the dialog is still dismissed below.
            int selectedIndex = -1;
            if (selectedIndexes.size() > 0)
                selectedIndex = selectedIndexes.get(0);
            if (selectedIndex > -1 && optionList != null && optionList.size() > 0 && optionList.get(selectedIndex) != null) {
                double total = optionList.get(selectedIndex).getMin();
                // PRODUCT_OPTION adds the option price to the cart item's amount. Any other mode
                // uses the option price alone.
                if (optionMode == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()){
                    int itemId = PosSession.getInstance(this).getFiscalSettings().getInstallmentCount();
                    double currentCost = 0;
                    for (TransactionResponse temp : cartItems) {
                        if (temp.getCode() == itemId) {
                            currentCost = temp.getAmount();
                            break;
                        }
                    }
                    PosSession.getInstance(this).getFiscalSettings().setTotal(currentCost + total);
                }
                else
                    PosSession.getInstance(this).getFiscalSettings().setTotal(total);
                String item = optionList.get(selectedIndex).getName();
                String code = optionList.get(selectedIndex).getCode();
                PosSession.getInstance(this).getFiscalSettings().setStatus(optionMode);
                PosSession.getInstance(this).getFiscalSettings().setDiscount(0);
                PosSession.getInstance(this).getFiscalSettings().setTransactionId(item);
                PosSession.getInstance(this).getFiscalSettings().setReceiptUrl(code);
                PaymentProcessor.getInstance(this).addItemToSale();

                refreshTotals();
            }
        }

        dialog.dismiss();
    }

    /**
     * Adds or removes the item at the given grid position from the current selection
     * and shows the resulting price in the dialog's price info text.
     */
    private void toggleOptionSelection(AppCompatDialog dialog, int position, View target){
        double total = 0;
        if (optionMode == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()){
            // In multi-select mode, tapping a selected position removes it and tapping an
            // unselected one adds it, so the list never holds duplicates.
            int itemw = selectedIndexes.indexOf(position);
            if (itemw > -1) {
                selectedIndexes.remove(itemw);
                target.setSelected(false);
            } else {
                selectedIndexes.add(position);
                target.setSelected(true);
            }
            // Grid positions are used directly as child indexes to mark every selected cell again
            // after the toggle.
            for (int i = 0; i < selectedIndexes.size(); i++){
                View v = gridView.getChildAt(selectedIndexes.get(i));
                if (v != null) {
                    v.setSelected(true);
                }
            }
            int itemId = PosSession.getInstance(this).getFiscalSettings().getInstallmentCount();
            double currentCost = 0;
            for (TransactionResponse temp : cartItems) {
                if (temp.getCode() == itemId) {
                    currentCost = temp.getAmount();
                    break;
                }
            }

            for (int i = 0; i < selectedIndexes.size(); i++){
                int selectedIndex = selectedIndexes.get(i);
                if (selectedIndex > -1 && optionList != null && optionList.size() > 0 && optionList.get(selectedIndex) != null) {
                    total += optionList.get(selectedIndex).getMin();
                }
            }
            total += currentCost;
        } else{
            // Single-select mode replaces the whole list, so only the latest tapped position stays
            // selected.
            selectedIndexes = new ArrayList<>();
            selectedIndexes.add(position);
            target.setSelected(true);
            for (int i = 0; i < selectedIndexes.size(); i++){
                View v = gridView.getChildAt(selectedIndexes.get(i));
                if (v != null) {
                    v.setSelected(true);
                }
            }
            int selectedIndex = -1;
            if (selectedIndexes.size() > 0)
                selectedIndex = selectedIndexes.get(0);
            if (selectedIndex > -1 && optionList != null && optionList.size() > 0 && optionList.get(selectedIndex) != null) {
                double optionCost = optionList.get(selectedIndex).getMin();
                if (optionMode == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()){
                    double currentCost = 0;
                    int itemId = PosSession.getInstance(this).getFiscalSettings().getInstallmentCount();
                    for (TransactionResponse temp : cartItems) {
                        if (temp.getCode() == itemId) {
                            currentCost = temp.getAmount();
                            break;
                        }
                    }
                    total = currentCost + optionCost;
                } else {
                    total = optionCost;
                }
            }
        }
        priceInfoText = dialog.findViewById(R.id.tvItemPriceInfo);
        if (priceInfoText != null){
            String messageString = getResources().getString(R.string.product_xml_value_real);
            // Shows getValueDecimalPlaces() decimals, e.g. limit 2 and total 12.5 give "12.50".
            priceInfoText.setText(messageString + String.format("%." + PosSession.getInstance(SimpleSelfCheckoutActivity.this).getValueDecimalPlaces() + "f", total));
        }
    }

    /**
     * Hides the soft keyboard for the given EditText by preventing it from
     * showing focus-driven input.
     */
    private void disableSoftKeyboard(final EditText view){
        // Input still comes from the on-screen numpad. This only stops the system keyboard from
        // opening when the field gains focus.
        view.setShowSoftInputOnFocus(false);
    }

    /**
     * Validates the price entry field and applies the value as the unit price
     * of the selected sale item or as the session total, then dismisses the dialog.
     */
    private void confirmPriceEdit(AppCompatDialog dialog) throws Exception {
        boolean cancel = false;
        View focusView = null;

        // discountInput holds the price value here, as its field comment says.
        String value = discountInput.getText().toString();

        // Check for a valid entry
        if (value.isEmpty()) {
            discountInput.setError(getString(R.string.error_field_required));
            focusView = discountInput;
            cancel = true;
        }
        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
            throw new Exception();
        } else {
            // Editing an existing item sets its unit price and recomputes its total, e.g. 2.50
            // times quantity 3 gives 7.50. Otherwise the value becomes the session total for the
            // item being added.
            if (!isAddingNew && (selectedIndex >= 0)) {
                // Commas become dots so "12,5" parses as 12.5. Text that still is not a number
                // throws NumberFormatException, and the dialog stays open.
                PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setUnitPrice(Double.parseDouble(value.replace(",", ".")));
                PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setTotalPrice(PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getUnitPrice() * PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getQuantity());
                PaymentProcessor.getInstance(this).saveCurrentSale();
            } else {
                PosSession.getInstance(this).getFiscalSettings().setTotal(Double.parseDouble(value.replace(",", ".")));
                PaymentProcessor.getInstance(this).updateSaleItem();
            }
            refreshTotals();
            dialog.dismiss();
        }
    }

    /**
     * Validates the quantity edit field and applies the new quantity to
     * the selected sale item or the session discount, then dismisses the dialog.
     */
    private void confirmDiscountEdit(AppCompatDialog dialog) throws Exception {
        boolean cancel = false;
        View focusView = null;

        // priceInput holds the quantity here, as its field comment says.
        String value = priceInput.getText().toString();

        // Check for a valid entry
        if (value.isEmpty()) {
            priceInput.setError(getString(R.string.error_field_required));
            focusView = priceInput;
            cancel = true;
        }
        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
            throw new Exception();
        } else {
            if (!isAddingNew && (selectedIndex >= 0)){
                // Quantity accepts decimals, e.g. "1,5". The item total is recomputed from the
                // existing unit price.
                PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setQuantity(Double.parseDouble(value.replace(",", ".")));
                PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setTotalPrice(PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getUnitPrice() * PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getQuantity());
                PaymentProcessor.getInstance(this).saveCurrentSale();
            } else {
                // When adding a new item, the typed value goes to the session discount rather than
                // to a sale item.
                PosSession.getInstance(this).getFiscalSettings().setDiscount(Double.parseDouble(value.replace(",", ".")));
                PaymentProcessor.getInstance(this).updateSaleItem();
            }
            refreshTotals();
            dialog.dismiss();
        }
    }

    // endregion

    // region --- Item Quantity and Price Input ---

    /**
     * Sets the focused price field to the given amount or, with no field
     * focused, sets the session discount when one is already applied.
     */
    private void setAmountText(String value){
        try {
            if((value != null) && !value.isEmpty()) {

            } else {
                // Null or empty input counts as 0.
                value = "0";
            }
            final double tmp = Double.parseDouble(value.replace(",", "."));
            EditText edEdit = getFocusedPriceField();
            ViewUtils.applyDecimalFormat(this, edEdit, 0);
            if ((edEdit != null)) {
                edEdit.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", tmp));
            }
            else {
                // With no price field focused, the discount changes only if one is already above
                // 0. Otherwise the value is dropped.
                if (PosSession.getInstance(this).getFiscalSettings().getDiscount() > 0){
                    PosSession.getInstance(this).getFiscalSettings().setDiscount(tmp);
                    PaymentProcessor.getInstance(this).updateSaleItem();
                    refreshTotals();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the XML product options dialog for the given product and, when the
     * user confirms, copies the result into the given payment details and
     * refreshes the totals.
     */
    private void showXmlOptionsDialog(SaleTicket xmlTree, byte[] logo, final PaymentDetails details){
        // Only one options dialog exists at a time. A call while one is showing does nothing.
        if (printer == null || !printer.isShowing()) {
            printer = new ProductOptionDialog(SimpleSelfCheckoutActivity.this, serverInfo, true);
            printer.setProduct(xmlTree);
            printer.setImage(logo);
            printer.setListener(new PosScreenListener() {
                @Override
                public void onFinished() {}

                @Override
                public void onResponse(SaleTicket xmlTree) {
                    if (xmlTree != null){
                        String pix = xmlTree.buildText();
                        // Line breaks in the description are flattened to " / " so the text fits
                        // on one line.
                        if (!pix.isEmpty()) {
                            pix = pix.replace("\n", " / ");
                        }
                        // The result is stored and registered only when payment details were
                        // given. Otherwise confirming just closes the dialog.
                        if (details != null) {
                            details.setPaid(true);
                            details.setDiscount(xmlTree.getSummary().getValue());
                            details.setTotal(xmlTree.getSubtotal());
                            details.setChange(xmlTree.getTotal());
                            details.setPixKey(pix);
                            details.setItems(xmlTree.getItemNames());
                            PosSession.getInstance(SimpleSelfCheckoutActivity.this).setFiscalSettings(details);
                            PaymentProcessor.getInstance(SimpleSelfCheckoutActivity.this).registerSaleEntry();
                            refreshTotals();
                        }
                    }
                }
            });
            // Window size and position are set before show(). applyDialogLayout runs after it.
            makeFullscreen(printer);
            fitDialogToItem(printer, "EditXmlOptionsDialog");
            printer.show();
            applyDialogLayout(printer, "EditXmlOptionsDialog");
        }
    }

    /**
     * Adds the given amount string to the current quantity display or session discount.
     * If the numpad dialog is showing, accumulate into the numpad amount text instead.
     */
    private void addAmount(String value){
        try{
            if((value != null) && !value.isEmpty()) {

            } else {
                value = "0";
            }
            final double tmp = Double.parseDouble(value.replace(",", "."));

            // While the numpad is open, input adds to its amount and returns early, so neither the
            // quantity field nor the discount changes.
            if (numpadDialog != null && numpadDialog.isShowing() && quantityInfoText != null) {
                String priceText = quantityInfoText.getText().toString().replace(",", ".");
                if(priceText.isEmpty())
                    priceText = "0";

                // Amounts add up, e.g. shown 1.00 plus "2" gives 3.00, and the price info shows
                // unitPrice times 3.
                double amountValue = Double.parseDouble(priceText) + tmp;
                quantityInfoText.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", amountValue));
                // Amounts of 1 or less are hidden, so only real multiples are shown.
                if (amountValue <= 1) {
                    quantityInfoText.setVisibility(View.INVISIBLE);
                } else {
                    quantityInfoText.setVisibility(View.VISIBLE);
                }
                if (priceInfoText != null){
                    amountValue = unitPrice * amountValue;
                    priceInfoText.setText("R$ " + String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", amountValue));
                }
                return;
            }

            EditText edEdit = getFocusedQuantityField();
            ViewUtils.applyDecimalFormat(this, edEdit, 1);
            if ((edEdit != null)) {
                // When the field's text is selected, the tapped value replaces it. Otherwise it is
                // added to the current value.
                if (edEdit.hasSelection()) {
                    edEdit.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", tmp));
                }
                else {
                    String priceText = edEdit.getText().toString().replace(",", ".");
                    if(priceText.isEmpty())
                        priceText = "0";

                    double amountValue = Double.parseDouble(priceText) + tmp;
                    edEdit.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", amountValue));
                }
            }
            else {
                // With no quantity field focused, the value is added only to a discount that is
                // already above 0.
                if (PosSession.getInstance(this).getFiscalSettings().getDiscount() > 0){
                    double nValue = PosSession.getInstance(this).getFiscalSettings().getDiscount() + tmp;
                    PosSession.getInstance(this).getFiscalSettings().setDiscount(nValue);
                    PaymentProcessor.getInstance(this).updateSaleItem();
                    refreshTotals();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the given amount string to the current price or total session field,
     * depending on whether a price EditText has focus.
     */
    private void addAmountToItem(String value){
        try {
            if((value != null) && !value.isEmpty()) {

            } else {
                value = "0";
            }
            final double tmp = Double.parseDouble(value.replace(",", "."));
            EditText edEdit = getFocusedPriceField();
            ViewUtils.applyDecimalFormat(this, edEdit, 0);
            if ((edEdit != null)) {
                if (edEdit.hasSelection()) {
                    edEdit.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", tmp));
                }
                else {
                    String priceText = edEdit.getText().toString().replace(",", ".");
                    if(priceText.isEmpty())
                        priceText = "0";

                    double amountValue = Double.parseDouble(priceText) + tmp;
                    edEdit.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", amountValue));
                }
            }
            else {
                // With no price field focused, the value is added only to a session total that is
                // already above 0.
                if (PosSession.getInstance(this).getFiscalSettings().getTotal() > 0){
                    double nValue = PosSession.getInstance(this).getFiscalSettings().getTotal() + tmp;
                    PosSession.getInstance(this).getFiscalSettings().setTotal(nValue);
                    PaymentProcessor.getInstance(this).updateSaleItem();
                    refreshTotals();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // endregion

    // region --- Cancellation ---

    /**
     * Cancels the selected sale using the reason chosen in the cancel dialog spinner.
     */
    private void cancelSelectedSale(AppCompatDialog dialog) throws Exception {
        // The overlay blocks touches while the cancellation runs, and it is hidden before the
        // dialog closes.
        busyGuard.show();

        // Get selected reason
        int selectedPosition = cancelSaleSpinner.getSelectedItemPosition();

        if (selectedPosition >= 0 && cancelReasons != null) {
            // Walking to the index matches the reason at the spinner position. A position past the
            // end of the list cancels nothing.
            for (int i = 0; i < cancelReasons.size(); i++) {
                if (i == selectedPosition) {
                    boolean result = PaymentProcessor.getInstance(this).cancelSale(cancelReasons.get(i).getId());

                    // A toast appears only on success. A failed cancel closes the dialog without a
                    // message.
                    if (result)
                        ViewUtils.showToast(this, getString(R.string.stCancelSaleSuccess), Toast.LENGTH_LONG);
                    break;
                }
            }
        }

        busyGuard.hide();

        dialog.dismiss();
    }

    // endregion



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
            if (numpadDialog != null && numpadDialog.isShowing() && quantityInfoText != null) {
                String s3 = quantityInfoText.getText().toString().replace(",", ".");
                // With the add-product dialog open, only the quantity changes and the method
                // returns. Example: "3,00" minus 1 gives 2.00. "1" minus 1 gives 0, which is
                // raised to 1, and the quantity is then hidden.
                double quantity = Double.parseDouble(!s3.isEmpty() ? s3 : "0") - d;
                if (quantity < 1.0)
                    quantity = 1.0;
                quantityInfoText.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", quantity));
                if (quantity <= 1.0)
                    quantityInfoText.setVisibility(View.INVISIBLE);
                else
                    quantityInfoText.setVisibility(View.VISIBLE);
                if (priceInfoText != null)
                    priceInfoText.setText("R$ " + String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", unitPrice * quantity));
                return;
            }

            // getFocusedQuantityField returns the quantity field in focus. Results below
            // zero become 0. With no field in focus, the amount is taken off the session cash
            // amount, and only when that is above zero.
            EditText edittext = getFocusedQuantityField();
            ViewUtils.applyDecimalFormat(this, edittext, 1);
            double d2;
            if (edittext != null) {
                String s2 = edittext.getText().toString().replace(",", ".");
                d2 = Double.parseDouble(!s2.isEmpty() ? s2 : "0") - d;
                if (d2 < 0.0)
                    d2 = valor;
                edittext.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", d2));
            } else {
                if (PosSession.getInstance(this).getFiscalSettings().getDiscount() > 0.0) {
                    d2 = PosSession.getInstance(this).getFiscalSettings().getDiscount();
                    d2 = d2 - d;
                    if (d2 < 0.0)
                        d2 = valor;
                    PosSession.getInstance(this).getFiscalSettings().setDiscount(d2);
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
    private void saveItemEdit(AppCompatDialog dialog) throws Exception {
        // Called while the dialog is closed, this opens the edit dialog instead of saving.
        if (null == dialog || dialog.isShowing() == false) {
            showEditItemDialog();
            return;
        } else {
            //Get information from fields
            String sQuantity = priceInput.getText().toString();
            String sPrice = discountInput.getText().toString();
            String sTotal = amountText2.getText().toString();
            String sDiscount = discountInput2.getText().toString();
            //Whether or not the field is empty
            boolean cancel = false;
            View focusView = null;
            // Check if the field is empty
            if (sQuantity.isEmpty()) {
                priceInput.setError(getString(br.com.torvelio.pdvdroid.R.string.error_field_required));
                focusView = priceInput;
                cancel = true;
            }
            // Check if the field is empty
            if (sPrice.isEmpty()) {
                discountInput.setError(getString(br.com.torvelio.pdvdroid.R.string.error_field_required));
                focusView = discountInput;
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
                PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setQuantity(
                        Double.parseDouble(sQuantity.replace(",", ".")));
                PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setUnitPrice(
                        Double.parseDouble(sPrice.replace(",", ".")));
                PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setTotalPrice(
                        Double.parseDouble(sTotal.replace(",", ".")));
                PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setDiscount(
                        Double.parseDouble(sDiscount.replace(",", ".")));
                PaymentProcessor.getInstance(this).saveCurrentSale();

                refreshTotals();
                dialog.dismiss();
                // -1 marks that no item is being edited.
                selectedIndex = -1;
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

            EditText edittext = getFocusedPriceField();
            ViewUtils.applyDecimalFormat(this, edittext, 0);
            if (edittext != null) {
                String s2 = edittext.getText().toString().replace(",", ".");
                double d2 = Double.parseDouble(!s2.isEmpty() ? s2 : "0") - d;
                if (d2 < 0.0)
                    d2 = valor;
                edittext.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", d2));
            } else {
                if (PosSession.getInstance(this).getFiscalSettings().getTotal() > 0.0) {

                    double d2 = PosSession.getInstance(this).getFiscalSettings().getTotal();
                    d2 = d2 - d;
                    if (d2 < 0.0)
                        d2 = valor;
                    PosSession.getInstance(this).getFiscalSettings().setTotal(d2);
                    PaymentProcessor.getInstance(this).updateSaleItem();
                    refreshTotals();
                }
            }
        } catch (Exception exception1) {
            exception1.printStackTrace();
        }
    }

    private void saveItemDescription(AppCompatDialog dialog) {
        String s = descriptionField.getText().toString();
        // selectedIndex must still point at an item, so this runs before it is reset to -1.
        PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setObservations(s);
        dialog.dismiss();
        selectedIndex = -1;
    }

    private void finishSale(int recebidoTotal) throws Exception {
        // Each failed check resets the payment processor, closes the payment dialog and throws
        // with the same message the toast shows.
        if (PosSession.getInstance(this).getSale().getItems().size() <= 0) {
            ViewUtils.showToast(this, getString(br.com.torvelio.pdvdroid.R.string.stNoProductsError), 1);
            PaymentProcessor.getInstance(this).reset();
            if (confirmDialog != null && confirmDialog.isShowing()) confirmDialog.dismiss();
            throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stNoProductsError));
        } else {
            if (selectedPaymentId == 0) {
                ViewUtils.showToast(this, getString(br.com.torvelio.pdvdroid.R.string.PaymentMethodRequired), 1);
                PaymentProcessor.getInstance(this).reset();
                if (confirmDialog != null && confirmDialog.isShowing()) confirmDialog.dismiss();
                throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.PaymentMethodRequired));
            }
            if (alertDialog != null) alertDialog.dismiss();
            busyGuard.show();
            // The overlay stays visible for the whole submit. The sale is replaced and the method
            // cleared only when processSaleOrGiftOperation reports success.
            boolean success = PaymentProcessor.getInstance(this).processSaleOrGiftOperation(true, recebidoTotal);
            if (success) {
                ViewUtils.showToast(this, getString(br.com.torvelio.pdvdroid.R.string.stSaleSuccess), 1);
                PosSession.getInstance(this).startNewSale();
                selectedPaymentId = 0;
            }
            busyGuard.hide();
        }
    }

    // Atualiza a lista e os totais
    private void refreshTotals() {
        refreshItemList();
        double d = computeTotal();
        totalText.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", d));
        itemSummaryText.setText(formatItemSummary());
        // Clears the pending flag so the screen is not refreshed again for the same state.
        refreshPending = false;
    }

    /**
     * Returns the price, discount or amount field in focus; the quantity
     * field is never returned. Null means no matching dialog field has focus.
     */
    private EditText getFocusedPriceField() {
        try {
            if (editItemDialog != null && editItemDialog.isShowing() == true) {
                if (discountInput != null && discountInput.hasFocus()) return discountInput;
                if (discountInput2 != null && discountInput2.hasFocus()) return discountInput2;
            }
            if (priceDialog != null && priceDialog.isShowing() == true && discountInput != null && discountInput.hasFocus()) return discountInput;
            if (clientDialog != null && clientDialog.isShowing() == true && codeField != null && codeField.hasFocus()) return codeField;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Indica se alguma opcao da configuracao tem o codigo informado
    private boolean hasOption(String code) {
        // Codes are compared with exact, case-sensitive equality.
        for (int i = 0; i < serverInfo.getDialogs().size(); i++) {
            if (serverInfo.getDialogs().get(i).getContextLabel().equals(code)) {
                return true;
            }
        }
        return false;
    }

    private EditText getFocusedQuantityField() {
        try {
            if (editItemDialog != null && editItemDialog.isShowing() == true && priceInput != null && priceInput.hasFocus()) return priceInput;
            if (quantityDialog != null && quantityDialog.isShowing() == true && priceInput != null && priceInput.hasFocus()) return priceInput;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String formatItemSummary() {
        double d = 0.0;
        for (int i = 0; i < PosSession.getInstance(this).getSale().getItems().size(); i++)
            d += PosSession.getInstance(this).getSale().getItems().get(i).getQuantity();
        // Example: two items with quantities 1.5 and 2 give "2 (3.50)" when getQuantityDecimalPlaces() is
        // 2. The count is lines, and the bracket is the summed quantity.
        return PosSession.getInstance(this).getSale().getItems().size() + " (" + String.format("%." + PosSession.getInstance(this).getQuantityDecimalPlaces() + "f", d) + ")";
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
    private void makeFullscreen(AppCompatDialog dialog) {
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
        editLayout.setVisibility(View.GONE);
        itemList.setVisibility(View.GONE);
        mainLayout.setVisibility(View.GONE);
        productLayout.setVisibility(View.VISIBLE);
        int _decimais = serverInfo.getProductWindowFontSize();
        // A product window font size of 0 is replaced by 42, which is then used as the text size
        // in sp.
        if (_decimais == 0) _decimais = 42;
        ImageView ivLogo = (ImageView) findViewById(br.com.torvelio.pdvdroid.R.id.ivLogo);
        if (PosSession.getInstance(this).getEnterprise() != null) {
            byte[] bytes = PosSession.getInstance(this).getEnterprise().getXmlData();
            if (bytes != null && bytes.length > 0) {
                // decodeByteArray returns null for bytes it cannot decode, which leaves the image
                // view empty.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                ivLogo.setImageBitmap(bitmap);
            }
        }

        TextView txtScan = (TextView) findViewById(br.com.torvelio.pdvdroid.R.id.tvScan);
        txtScan.setTextSize(TypedValue.COMPLEX_UNIT_SP, _decimais);
        String sLabel = serverInfo.getProductWindowText();

        if (sLabel != null && !sLabel.isEmpty()) {
            // Double quotes are stripped before the label is rendered as HTML.
            txtScan.setText(Html.fromHtml(sLabel.replace("\"", "")));
        }

        ImageView imageScan = (ImageView) findViewById(br.com.torvelio.pdvdroid.R.id.ivScan);
        String imgName = serverInfo.getProductWindowImage();

        if (imgName != null && !imgName.isEmpty()) {
            // Example: image "Promo" looks for custom/promo.png under the app's external files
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

    // Runs the ';'-separated commands bound to the button whose code matches the key.
    public boolean executeCommands(String key) {
        boolean result = false;
        for (ButtonConfig b : serverInfo.getButtons()) {
            if (b.getShortcut() != null && !b.getShortcut().isEmpty() && b.getShortcut().toUpperCase().equals(key.toUpperCase())) {
                if (b.getCommands() != null && !b.getCommands().isEmpty()) {
                    try {
                        // A command like DialogN or ClientDialogN opens the configured dialog number N
                        if (b.getCommands().toUpperCase().contains("DIALOG") && !b.getCommands().toUpperCase().contains("WaitPaymentDialog".toUpperCase()) && Pattern.compile("DIALOG\\d+").matcher(b.getCommands().toUpperCase()).find()) {
                            // The dialog number is the first run of digits anywhere in the command
                            // string, not necessarily the one right after DIALOG.
                            Matcher m = Pattern.compile("\\d+").matcher(b.getCommands());
                            if (m.find()) {
                                if (b.getCommands().toUpperCase().contains("ClientDialog".toUpperCase()))
                                    showClientDialog(m.group());
                                else
                                    showOtherDialog(m.group());
                            }
                        }
                        // A chain is "name,arg;name,arg". Only the text between the first and
                        // second comma is used as the argument: "SelectPayment,3,x" gives cmd
                        // "SelectPayment" and args "3".
                        String[] commands = b.getCommands().split(";");
                        for (int x = 0; x < commands.length; x++) {
                            String c = commands[x];
                            String[] parts = c.split(",");
                            String cmd = parts[0];
                            String args = parts.length > 1 ? parts[1] : "";
                            // The rest of the chain starting at the current command, with a
                            // trailing ';'. For [A, PasswordDialog, B] at x=1 this is
                            // "PasswordDialog;B;".
                            String recursive = String.join(";", Arrays.copyOfRange(commands, x, commands.length)) + ";";
                            // Names not listed here are ignored in this pass, including the print
                            // commands, which the second pass below handles.
                            switch (cmd) {
                                case "ClearSale":
                                    finishSale();
                                    break;
                                case "EditQuantityDialog":
                                    showQuantityDialog(false, false);
                                    break;
                                case "EditPriceDialog":
                                    showPriceDialog(false);
                                    break;
                                case "EditItemDialog":
                                    showEditItemDialog();
                                    break;
                                // Returns to the main screen. Every known dialog is closed, the
                                // busy flag and payment state are reset, and the list and main
                                // layout are shown again before the refresh is rescheduled.
                                case "CloseDialog":
                                case "MainWindow":
                                    if (alertDialog != null)
                                        alertDialog.dismiss();
                                    if (activeDialog != null)
                                        activeDialog.dismiss();
                                    if (quantityDialog != null)
                                        quantityDialog.dismiss();
                                    if (priceDialog != null)
                                        priceDialog.dismiss();
                                    if (discountDialog != null)
                                        discountDialog.dismiss();
                                    if (deleteDialog != null)
                                        deleteDialog.dismiss();
                                    if (editItemDialog != null)
                                        editItemDialog.dismiss();
                                    if (cancelNfceDialog != null)
                                        cancelNfceDialog.dismiss();
                                    if (numpadDialog != null)
                                        numpadDialog.dismiss();
                                    if (clientDialog != null)
                                        clientDialog.dismiss();
                                    if (printer != null)
                                        printer.cancelSelection();
                                    if (passwordDialog != null)
                                        passwordDialog.dismiss();
                                    if (confirmDialog != null)
                                        confirmDialog.dismiss();
                                    dialogDismissed = false;
                                    if (infoDialog != null)
                                        infoDialog.dismiss();
                                    if (errorDialog != null)
                                        errorDialog.dismiss();
                                    if (cancelDialog != null)
                                        cancelDialog.dismiss();
                                    if (emailDialog != null)
                                        emailDialog.dismiss();
                                    paymentState = 0;
                                    itemList.setVisibility(View.VISIBLE);
                                    mainLayout.setVisibility(View.VISIBLE);
                                    renderSection("MainWindow");
                                    cancelPendingTask();
                                    scheduleRefresh();
                                    break;
                                case "CancelNFCe":
                                case "CancelNFCeDemo":
                                    // Inside the cancel dialog the sale picked in its spinner is
                                    // cancelled. Anywhere else cancelSale is called with 0.
                                    if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                                        cancelSelectedSale(cancelNfceDialog);
                                    else
                                        PaymentProcessor.getInstance(this).cancelSale(0);
                                    break;
                                case "CreateNFCeDemo":
                                    if (alertDialog != null && alertDialog.isShowing())
                                        submitPayment(alertDialog, PosConstants.ServerMode.DEMO.getCode());
                                    else
                                        finishSale(PosConstants.ServerMode.DEMO.getCode());
                                    break;
                                case "CreateNFCe":
                                    if (alertDialog != null && alertDialog.isShowing())
                                        submitPayment(alertDialog, PosConstants.ServerMode.NORMAL.getCode());
                                    else
                                        finishSale(PosConstants.ServerMode.NORMAL.getCode());
                                    break;
                                case "CreateRequest":
                                    if (alertDialog != null && alertDialog.isShowing())
                                        submitPayment(alertDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                                    else
                                        validateSale();
                                    break;
                                // Accepted names that do nothing on this screen, so they don't
                                // fall into other handling.
                                case "GetLastNFCe":
                                case "GetLastNFCeDemo":
                                case "SendEmail":
                                    break;
                                case "ProductWindow":
                                    itemList.setVisibility(View.GONE);
                                    productLayout.setVisibility(View.GONE);
                                    mainLayout.setVisibility(View.GONE);
                                    renderSection("ProductWindow");
                                    editLayout.setVisibility(View.VISIBLE);
                                    break;
                                case "SelectPayment":
                                    applyPaymentMethod(args);
                                    break;
                                case "EditItem":
                                    saveItemEdit(editItemDialog);
                                    break;
                                case "DeleteItem":
                                    removeSelectedItem(editItemDialog);
                                    break;
                                case "OkDialog":
                                    showOkDialog();
                                    break;
                                case "WaitPaymentDialog":
                                    processPendingPayments();
                                    break;
                                case "PasswordDialog":
                                    // Processing stops here. The remaining chain, starting with
                                    // this command, is kept in passwordCommand, and the print pass
                                    // below is skipped for this button.
                                    showPasswordDialog();
                                    passwordCommand = recursive;
                                    return true;
                                case "ErrorDialog":
                                    showErrorDialog("");
                                    break;
                                case "SubtractQuantity":
                                    applyDiscount(args);
                                    break;
                                case "SubtractValue":
                                    applyItemDiscount(args);
                                    break;
                                case "AddQuantity":
                                    addAmount(args);
                                    break;
                                case "AddValue":
                                    addAmountToItem(args);
                                    break;
                                case "SetValue":
                                    setAmountText(args);
                                    break;
                                case "ScanDialog":
                                    showScanDialog();
                                    break;
                                case "PaymentDialog":
                                    showPaymentDialog();
                                    break;
                                case "CancelSaleDialog":
                                    showCancelSaleDialog();
                                    break;
                                case "EmailDialog":
                                    showEmailDialog();
                                    break;
                                case "Share":
                                    PaymentProcessor.getInstance(this).shareDocument(args);
                                    break;
                                case "Synchronize":
                                    resumeRefresh = true;
                                    PaymentProcessor.getInstance(this).openSplashScreen();
                                    break;
                                case "Settings":
                                    Intent intent = new Intent(this, SetupActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("Sync", args);
                                    startActivity(intent);
                                    break;
                                case "Flashlight":
                                    // Only sets the flag; nothing else in this class reads it.
                                    flashlightOn = true;
                                    break;
                                case "Ok":
                                    // Only the first showing dialog in this fixed order gets the
                                    // Ok. Reordering the checks changes which dialog a shared Ok
                                    // key confirms when several are open.
                                    if (alertDialog != null && alertDialog.isShowing())
                                        submitPayment(alertDialog, PosSession.getInstance(this).getOperationMode());
                                    else if (deleteDialog != null && deleteDialog.isShowing())
                                        saveItemDescription(deleteDialog);
                                    else if (editItemDialog != null && editItemDialog.isShowing())
                                        saveItemEdit(editItemDialog);
                                    else if (priceDialog != null && priceDialog.isShowing())
                                        confirmPriceEdit(priceDialog);
                                    else if (quantityDialog != null && quantityDialog.isShowing())
                                        confirmDiscountEdit(quantityDialog);
                                    else if (discountDialog != null && discountDialog.isShowing())
                                        confirmSelection(discountDialog);
                                    else if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                                        cancelSelectedSale(cancelNfceDialog);
                                    else if (printer != null && printer.isShowing())
                                        printer.submit();
                                    else if (numpadDialog != null && numpadDialog.isShowing())
                                        refreshCartItem(false);
                                    else if (clientDialog != null && clientDialog.isShowing())
                                        addItemByCode(clientDialog);
                                    else if (emailDialog != null && emailDialog.isShowing())
                                        emailDialog.dismiss();
                                    else if (passwordDialog != null && passwordDialog.isShowing())
                                        confirmPassword();
                                    else if (infoDialog != null && infoDialog.isShowing()) {
                                        dialogDismissed = false;
                                        infoDialog.dismiss();
                                    } else if (errorDialog != null && errorDialog.isShowing())
                                        errorDialog.dismiss();
                                    else if (confirmDialog != null && confirmDialog.isShowing())
                                        infoCommand = recursive;
                                    break;
                            }
                        }
                        // The second pass runs only when the command mentions PRINT (any case) or
                        // contains "CUT" in upper case. All print steps are queued between
                        // beginPrint and printReceipts in the order they are written.
                        if (b.getCommands().toUpperCase().contains("PRINT") || b.getCommands().contains("CUT")) {
                            PaymentProcessor.getInstance(this).beginPrint();
                            commands = b.getCommands().split(";");
                            for (String c : commands) {
                                String[] parts = c.split(",");
                                String cmd = parts[0];
                                String args = parts.length > 1 ? parts[1] : "";
                                switch (cmd) {
                                    case "PrintNFCe":
                                        PaymentProcessor.getInstance(this).addCustomPrint(args);
                                        break;
                                    case "PrintNFCeDemo":
                                        PaymentProcessor.getInstance(this).addCurrentPrint(args);
                                        break;
                                    case "PrintNFCeCancel":
                                        PaymentProcessor.getInstance(this).addSalePrint(args);
                                        break;
                                    case "PrintNFCeDemoCancel":
                                        PaymentProcessor.getInstance(this).addCashPrint(args);
                                        break;
                                    case "Print":
                                        PaymentProcessor.getInstance(this).addTemplatePage(args);
                                        break;
                                    case "PrintLogo":
                                        PaymentProcessor.getInstance(this).addLogoPrint();
                                        break;
                                    case "PrintOpen":
                                        PaymentProcessor.getInstance(this).buildCashClosingReport(args);
                                        break;
                                    case "PrintDeposit":
                                        PaymentProcessor.getInstance(this).buildSupplyReport(args);
                                        break;
                                    case "PrintWithdraw":
                                        PaymentProcessor.getInstance(this).buildRemovalReport(args);
                                        break;
                                    case "PrintClose":
                                        PaymentProcessor.getInstance(this).printCashClosing(args);
                                        break;
                                    case "PrintLast":
                                        PaymentProcessor.getInstance(this).reprintLast();
                                        break;
                                    case "PrintBill":
                                        PaymentProcessor.getInstance(this).printByType(args);
                                        break;
                                    case "CutPaper":
                                        PaymentProcessor.getInstance(this).applyToLastRow();
                                        break;
                                }
                            }
                            PaymentProcessor.getInstance(this).printReceipts();
                        }
                        // The first matching button ends the search even if later buttons share
                        // the same code.
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        busyGuard.hide();
                        // Keep looking at the remaining buttons
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Throws when the sale has no products, or when the payment dialog is open with no method
     * chosen. The caller catches the exception, which hides the busy overlay and still reports the
     * key as handled.
     */
    public void processPendingPayments() throws Exception {
        if (PosSession.getInstance(this).getSale().getItems().size() <= 0) {
            ViewUtils.showToast(this, getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
            PaymentProcessor.getInstance(this).reset();
            showErrorDialog(getString(R.string.stNoProductsError));
            throw new Exception(getString(R.string.stNoProductsError));
        } else {
            if (alertDialog != null && alertDialog.isShowing()) {
                // 0 means no payment method has been picked in the open dialog.
                if (selectedPaymentId == 0) {
                    ViewUtils.showToast(this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
                    PaymentProcessor.getInstance(this).reset();
                    showErrorDialog(getString(R.string.PaymentMethodRequired));
                    throw new Exception(getString(R.string.PaymentMethodRequired));
                }
                // With the payment dialog open, the whole sale total is assigned to the single
                // selected method.
                ArrayList<PosPayment> payments = new ArrayList<>();
                int id = selectedPaymentId;
                PosPayment op = new PosPayment();
                op.setPayment(id);
                op.setValue(computeTotal());
                payments.add(op);

                PaymentProcessor.getInstance(this).assignPayments(payments);
            }
            ArrayList<PendingPayment> payments = PaymentProcessor.getInstance(this).getPaymentSummary();
            if (payments.size() > 0) {
                for (PendingPayment pp : new ArrayList<>(payments)) {
                    // The wait dialog is looked up per payment by suffix: a suffix "2" gives the
                    // button code "WaitPaymentDialog2".
                    String pName = String.format("%s%s", "WaitPaymentDialog", pp.getId());
                    // The current payment is taken out, so the list handed on holds only the ones
                    // still pending.
                    payments.remove(pp);
                    // The first payment whose wait dialog is configured is shown, and the loop
                    // stops. With no payments at all, the OK dialog is shown instead.
                    if (hasOption(pName)) {
                        showInfoDialog(pName, pp.getAmount(), payments, pp.isPix(), pp.isCard());
                        break;
                    } else
                        showOkDialog();
                }
            } else
                showOkDialog();
        }
    }

    // Settings come as key=value pairs; a number in the key limits them to that position.
    public void applyStoredSettings(String key, int position, int order) {
        try {
            if (PosSession.getInstance(this).isLoaded()) {
                String settings = "";
                for (ReceiptPayment se : PosSession.getInstance(this).getSettings().getPosEvents()) {
                    // Events are joined as "key=value|", for example "Start1=Print,a;Print,b|".
                    settings += String.format("%s=%s|", se.getKey(), se.getValue());
                }
                if (!settings.isEmpty()) {
                    // Line breaks and tabs are stripped so a value written over several lines
                    // stays inside one key=value pair.
                    settings = settings.replace("\n", "");
                    settings = settings.replace("\t", "");
                    settings = settings.replace("\r", "");
                    String[] listOfSettings = settings.split("\\|");
                    for (String s : listOfSettings) {
                        String[] pair = s.split("=");
                        // Entries without exactly one '=' are skipped, so a value that itself
                        // contains '=' is never applied.
                        if (pair.length != 2)
                            continue;
                        String k = pair[0];
                        String v = pair[1];
                        if (k != null && !k.isEmpty()) {
                            String p = "";
                            // The first digit run in the key is the position. "Start2" gives key
                            // "Start" and p "2", and every occurrence of "2" is removed from the
                            // key.
                            Matcher m = Pattern.compile("\\d+").matcher(k);
                            if (m.find())
                                p = m.group();
                            if (!p.isEmpty())
                                k = k.replace(p, "");
                            if (k.toUpperCase().equals(key.toUpperCase())) {
                                // A key with a different number ends the whole search instead of
                                // moving to the next entry. Keys without a number apply to any
                                // position, and position 0 accepts any number. A digit run too
                                // long for an int throws and is caught below.
                                if (position > 0 && !p.isEmpty() && Integer.parseInt(p) != position)
                                    return;
                                String[] orders = v.split(";");
                                for (String a : orders) {
                                    // Only the command name is passed on. "Print,x" runs "Print"
                                    // and its argument is dropped.
                                    String command = a.split(",")[0];
                                    runFunctionActions("", command);
                                }
                                // Only the first entry whose key matches is applied.
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only keyboard-sourced key-down events are turned into key names and matched against button
     * codes, so a key runs its button once. Other events return false, so the view handles them
     * normally.
     */
    public boolean handleScannerKey(KeyEvent keyEvent) {
        String key = "";
        if ((keyEvent.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            key = AppUtils.keyEventToName(keyEvent);
            return executeCommands(key);
        }
        return false;
    }

    /**
     * Reloads the session lists and keeps only entries whose card type passes isInCategory.
     * itemGroups becomes the (code, receipt) pairs of the kept entries that have a receipt,
     * replacing the list first read from the session.
     */
    public void refreshSaleData() {
        paymentMethods = PosSession.getInstance(this).getPaymentConditions();
        categories = PosSession.getInstance(this).getProductGroups();
        cartItems = PosSession.getInstance(this).getProductSummaries();
        itemGroups = PosSession.getInstance(this).getBarcodes();

        ArrayList<TransactionResponse> items = new ArrayList<>();
        ArrayList<IdLabel> receipts = new ArrayList<>();
        for (TransactionResponse tp : cartItems) {
            if (isInCategory(tp.getCardType())) {
                items.add(tp);
                if (tp.getReceipt() != null && !tp.getReceipt().isEmpty())
                    receipts.add(new IdLabel(tp.getCode(), tp.getReceipt()));
            }
        }

        cartItems = items;
        itemGroups = receipts;

        // Cleared after reloading; Synchronize sets it again before opening the splash screen.
        resumeRefresh = false;
    }

    public void showCancelSaleDialog() {
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin), this, serverInfo, "CancelSaleDialog", "");
        // Any open generic dialog is closed first, so it doesn't stay behind the cancel dialog.
        builder.setView(this.getLayoutInflater().inflate(R.layout.dialog_cancel_sale, null));
        if (activeDialog != null)
            activeDialog.dismiss();
        cancelNfceDialog = builder.create();
        makeFullscreen(cancelNfceDialog);
        fitDialogToItem(cancelNfceDialog, "CancelSaleDialog");
        // An AlertDialog installs its content view during show(). The layout call and the
        // findViewById lookups below must come after it, or they find nothing.
        cancelNfceDialog.show();
        applyDialogLayout(cancelNfceDialog, "CancelSaleDialog");
        int size = serverInfo.getLayout().getDialogFontSize();

        cancelSaleSpinner = (Spinner) cancelNfceDialog.findViewById(R.id.spinnerCancelSale);
        // The spinner lists the recent sales; its selection is what CancelNFCe and Ok cancel.
        cancelReasons = PaymentProcessor.getInstance(this).getRecentSales();
        PaymentSpinnerAdapter adapter = new PaymentSpinnerAdapter(this, cancelReasons, serverInfo);
        cancelSaleSpinner.setAdapter(adapter);
        scheduleAutoDismiss(cancelNfceDialog, "CancelSaleDialog");
        ViewUtils.disableOutsideCancel(cancelNfceDialog, serverInfo, "CancelSaleDialog");
        runFunctionActions("CancelSaleDialog", "");
    }

    public void showClientDialog(String position) {
        String label = String.format("%s%s", "ClientDialog", position);
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin), this, serverInfo, label, "");
        builder.setView(this.getLayoutInflater().inflate(R.layout.dialog_tax_number, null));
        clientDialog = builder.create();
        makeFullscreen(clientDialog);
        fitDialogToItem(clientDialog, label);
        clientDialog.show();
        applyDialogLayout(clientDialog, label);
        int size = serverInfo.getLayout().getDialogFontSize();
        // A font size of 0 in the settings falls back to 14sp.
        size = size == 0 ? 14 : size;

        codeField = clientDialog.findViewById(R.id.etTaxNumber);
        // The field takes input from the keyboard or scanner rather than the on-screen keyboard.
        // Every key pressed in it goes through the button commands, so a key mapped to Ok submits
        // the code.
        disableSoftKeyboard(codeField);
        codeField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        codeField.requestFocus();
        codeField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                return handleScannerKey(keyEvent);
            }
        });
        // The field is prefilled with the current customer's number, or else with the stored CNPJ
        // when there is no customer.
        Organization org = PaymentProcessor.getInstance(this).getCompany();
        if (org != null)
            codeField.setText(org.getNumber());
        else {
            String qrData = PaymentProcessor.getInstance(this).getCnpj();
            if (qrData != null && !qrData.isEmpty())
                codeField.setText(qrData);
        }
        // The timeout and outside-cancel settings are read under the plain name "ClientDialog",
        // while the title and layout use the numbered label.
        scheduleAutoDismiss(clientDialog, "ClientDialog");
        ViewUtils.disableOutsideCancel(clientDialog, serverInfo, "ClientDialog");
        runFunctionActions("ClientDialog", "");
    }

    public void showOtherDialog(String position) {
        String label = String.format("%s%s", "Dialog", position);
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin), this, serverInfo, label, "");
        builder.setView(this.getLayoutInflater().inflate(R.layout.dialog_others, null));
        if (activeDialog != null)
            activeDialog.dismiss();
        activeDialog = builder.create();
        makeFullscreen(activeDialog);
        fitDialogToItem(activeDialog, label);
        activeDialog.show();
        applyDialogLayout(activeDialog, label);
        // Text size comes from the per-dialog setting, then the global font size, then 14sp.
        int size = ViewUtils.getMaxLength(serverInfo, label);
        if (size == 0)
            size = serverInfo.getLayout().getDialogFontSize();
        size = size == 0 ? 14 : size;

        TextView text = activeDialog.findViewById(R.id.tvDialog);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        ArrayList<String> texts = ViewUtils.getOptionList(serverInfo, label);
        // Each non-empty option overwrites the text, so the last non-empty one is shown. Quotes
        // are stripped before the HTML is parsed.
        for (String value : texts) {
            if (!value.isEmpty()) {
                text.setText(Html.fromHtml(value.replace("\"", "")));
                text.setVisibility(View.VISIBLE);
            }
        }

        ImageView icon = activeDialog.findViewById(R.id.ivDialog);
        TextView f = activeDialog.findViewById(R.id.tvDialogIcon);
        String iconName = ViewUtils.getFieldValue(serverInfo, label);
        String emoji = ViewUtils.getFieldDefault(serverInfo, label);
        // A named image takes precedence over a font icon. The lowercased name is tried as a PNG
        // and then as a GIF under the custom files folder. If neither file exists, no font icon is
        // tried either.
        if (emoji != null && !emoji.isEmpty()) {
            emoji = emoji.toLowerCase();
            String imagePath = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", emoji);
            File imgFile = new File(imagePath);
            if (imgFile.exists()) {
                icon.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
                icon.setVisibility(View.VISIBLE);
            } else {
                imagePath = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", emoji);
                imgFile = new File(imagePath);
                if (imgFile.exists()) {
                    Glide.with(this).load(imgFile).into(icon);
                    icon.setVisibility(View.VISIBLE);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface typeface1 = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface typeface2 = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface typeface3 = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");
            icon.setVisibility(View.GONE);
            f.setVisibility(View.VISIBLE);
            // The glyph is looked up in the regular, then solid, then fontastic set. The typeface
            // is switched with each attempt, so it always matches the set the glyph came from.
            String value = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(f, typeface1);
            if (value == null || value.isEmpty()) {
                value = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(f, typeface2);
                if (value == null || value.isEmpty()) {
                    value = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(f, typeface3);
                }
            }
            f.setText(value);
        }
        scheduleAutoDismiss(activeDialog, label);
        ViewUtils.disableOutsideCancel(activeDialog, serverInfo, label);

        runFunctionActions(label, "");
    }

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
        double chosenQuantity = 0;

        try {
            if (numpadDialog != null && numpadDialog.isShowing() && quantityInfoText != null && quantityInfoText.getVisibility() == View.VISIBLE) {
                String qStr = quantityInfoText.getText().toString().replace(",", ".");
                chosenQuantity = Double.parseDouble(qStr);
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
                double margin = cartItems.get(i).getTotal();
                int securityPin = cartItems.get(i).getStatus();
                // An XML ticket is built only for these four types, and only with a non-empty
                // transaction id. If the item reports finished, the ticket is dropped after the
                // toast, and the item falls through to the non-ticket path.
                if ((cartItems.get(i).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN.getCode()
                        || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN_MARGIN.getCode()
                        || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.PRODUCT_SEARCH.getCode()
                        || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.PRODUCT_SEARCH_MARGIN.getCode())
                        && cartItems.get(i).getTransactionId() != null && !cartItems.get(i).getTransactionId().isEmpty()) {
                    ticket = cartItems.get(i).execute(PosSession.getInstance(this).getProductFlags());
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
                printInfo.setDiscount(chosenQuantity > 0 ? chosenQuantity : margin);
                printInfo.setTotal(amount);
                printInfo.setQuantity(securityPin);
                printInfo.setQrCode(serial);
                printInfo.setSequence(PosSession.getInstance(this).getNextItemNumber());
                // Printer settings are stored unless a ticket will be handled by the XML dialog
                // for an item without weight, quantity or option handling.
                if (ticket == null || multiple || pesable || pre) {
                    PosSession.getInstance(this).setFiscalSettings(printInfo);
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
                    showQuantityDialog(weight, true);
                    if (weight) {
                        // Scale reading starts only after the weight dialog is shown, and only
                        // when the product is sold by a weight unit.
                        startSaleTask();
                    }
                }
                if (multiple) {
                    showPriceDialog(true);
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
            builder = ViewUtils.applyTitle(builder, this, serverInfo, "EmailDialog", "");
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
            int fontSize = ViewUtils.getMaxLength(serverInfo, "EmailDialog");
            if (fontSize == 0) {
                fontSize = serverInfo.getLayout().getDialogFontSize();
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


            ArrayList<String> options = ViewUtils.getOptionList(serverInfo, "EmailDialog");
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
            String iconCodeAwesome = ViewUtils.getFieldValue(serverInfo, "EmailDialog");
            String iconName = ViewUtils.getFieldDefault(serverInfo, "EmailDialog");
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
            ViewUtils.disableOutsideCancel(emailDialog, serverInfo, "EmailDialog");
            runFunctionActions("EmailDialog", "");
        }
    }

    public void showErrorDialog(String informationMessage) {
        // Any open confirm, ok or active dialog is closed first so the error dialog is the only
        // one on screen.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, this, serverInfo, "ErrorDialog", "");
        LayoutInflater inflater = getLayoutInflater();
        View yourCustomLayout = inflater.inflate(R.layout.dialog_info, null);
        builder.setView(yourCustomLayout);
        errorDialog = builder.create();
        makeFullscreen(errorDialog);
        fitDialogToItem(errorDialog, "ErrorDialog");
        errorDialog.show();
        applyDialogLayout(errorDialog, "ErrorDialog");

        int fontSize = ViewUtils.getMaxLength(serverInfo, "ErrorDialog");
        if (fontSize == 0) {
            fontSize = serverInfo.getLayout().getDialogFontSize();
        }
        if (fontSize == 0) {
            fontSize = 14;
        }
        ImageView informationIcon = errorDialog.findViewById(R.id.ivInformation);
        TextView informationTitle = errorDialog.findViewById(R.id.tvInformation1);
        TextView informationDetail = errorDialog.findViewById(R.id.tvInformation2);
        informationTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        informationDetail.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        ArrayList<String> options = ViewUtils.getOptionList(serverInfo, "ErrorDialog");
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

        String iconCodeAwesome = ViewUtils.getFieldValue(serverInfo, "OkDialog");
        String iconName = ViewUtils.getFieldDefault(serverInfo, "OkDialog");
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
                byte[] imageBytes = PosSession.getInstance(this).getEnterprise().getXmlData();
                if (imageBytes != null && imageBytes.length > 0) {
                    Bitmap theBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    informationIcon.setImageBitmap(theBitmap);
                }
            }
        }

        scheduleAutoDismiss(errorDialog, "ErrorDialog");
        ViewUtils.disableOutsideCancel(errorDialog, serverInfo, "ErrorDialog");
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
        ArrayList<TextGridItem> items = new ArrayList<>();
        optionList = new ArrayList<>();
        for (int i = 0; i < cartItems.size(); i++) {
            // There is no break, so every cart item matching the session id appends its options.
            // The other values come from the last match.
            if (cartItems.get(i).getCode() == PosSession.getInstance(this).getFiscalSettings().getInstallmentCount()) {
                optionList = cartItems.get(i).getEntries();
                itemCount = cartItems.get(i).getItemCount();
                buttonLabel = cartItems.get(i).getAuthorizationCode();
                amount = cartItems.get(i).getAmount();
                image = cartItems.get(i).getSignature();

                for (int j = 0; j < optionList.size(); j++) {
                    TextGridItem item = new TextGridItem(optionList.get(j).getId(), optionList.get(j).getCode(), optionList.get(j).getMin());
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

        int fontSize = ViewUtils.getMaxLength(serverInfo, "ItemDialog");
        if (fontSize == 0) {
            fontSize = serverInfo.getLayout().getDialogFontSize();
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
        priceInfoText.setText("R$ " + String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", amount));
        if (image != null && image.length > 0) {
            Bitmap theBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

            itemIcon.setImageBitmap(theBitmap);
        }
        TextGridAdapter adapter = new TextGridAdapter(this, items, serverInfo);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleOptionSelection(discountDialog, position, view);
            }
        });
        scheduleAutoDismiss(discountDialog, "EditOptionsDialog");
        ViewUtils.disableOutsideCancel(discountDialog, serverInfo, "EditOptionsDialog");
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
            dialogBuilder = ViewUtils.applyTitle(dialogBuilder, this, serverInfo, "EditItemDialog", PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getDescription());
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
            int fontSize = serverInfo.getLayout().getDialogFontSize();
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
            // Quantity uses getQuantityDecimalPlaces() decimal places, while price, total and discount use
            // getValueDecimalPlaces(). For example, a limit of 2 builds "%.2f", which turns 3.5 into
            // "3.50". String.format follows the default locale, so the separator may be a comma.
            priceInput.setText(String.format("%." + PosSession.getInstance(this).getQuantityDecimalPlaces() + "f", PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getQuantity()));
            // Valor unitário
            TextView priceText = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvPriceTitle);
            discountInput = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.etPrice);
            ViewUtils.applyDecimalFormat(this, discountInput, 0);
            disableSoftKeyboard(discountInput);
            discountInput.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getUnitPrice()));
            // Valor total
            LinearLayout llTotalSales = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.llTotal);
            ViewUtils.applyLayoutColors(this, llTotalSales, serverInfo);
            TextView totalText = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvTotalTitle);
            amountText2 = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvTotal);
            amountText2.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getTotalPrice()));
            // Desconto
            TextView discountText = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvDiscountTitle);
            discountInput2 = editItemDialog.findViewById(br.com.torvelio.pdvdroid.R.id.etDiscount);
            ViewUtils.applyDecimalFormat(this, discountInput2, 0);
            disableSoftKeyboard(discountInput2);
            discountInput2.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", PosSession.getInstance(this).getSale().getItems().get(selectedIndex).getDiscount()));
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
                                    amountText2.setText(String.format("%." + PosSession.getInstance(SimpleSelfCheckoutActivity.this).getValueDecimalPlaces() + "f", 0.0));
                                } else {
                                    double total = Double.parseDouble(priceInput.getText().toString().replace(",", ".")) * Double.parseDouble(discountInput.getText().toString().replace(",", "."));
                                    amountText2.setText(String.format("%." + PosSession.getInstance(SimpleSelfCheckoutActivity.this).getValueDecimalPlaces() + "f", total));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    runOnUiThread(t);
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
                                    amountText2.setText(String.format("%." + PosSession.getInstance(SimpleSelfCheckoutActivity.this).getValueDecimalPlaces() + "f", 0.0));
                                } else {
                                    double total = Double.parseDouble(priceInput.getText().toString().replace(",", ".")) * Double.parseDouble(discountInput.getText().toString().replace(",", "."));
                                    amountText2.setText(String.format("%." + PosSession.getInstance(SimpleSelfCheckoutActivity.this).getValueDecimalPlaces() + "f", total));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    runOnUiThread(t);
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
                                    amountText2.setText(String.format("%." + PosSession.getInstance(SimpleSelfCheckoutActivity.this).getValueDecimalPlaces() + "f", 0.0));
                                } else {
                                    double total = Double.parseDouble(priceInput.getText().toString().replace(",", ".")) * Double.parseDouble(discountInput.getText().toString().replace(",", "."));
                                    amountText2.setText(String.format("%." + PosSession.getInstance(SimpleSelfCheckoutActivity.this).getValueDecimalPlaces() + "f", total));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    runOnUiThread(t);
                }
            });
            // The quantity field takes initial focus, so scanner or keypad input goes there first.
            priceInput.requestFocus();
            // Auto-dismiss, outside-touch handling and the configured function actions are applied
            // only after the dialog is built and shown.
            scheduleAutoDismiss(editItemDialog, "EditItemDialog");
            ViewUtils.disableOutsideCancel(editItemDialog, serverInfo, "EditItemDialog");
            runFunctionActions("EditItemDialog", "");
        }
    }

    /**
     * Every key-down is appended to inputBuffer before the Enter check, so the Enter key's own
     * character also lands in the buffer. Keys with no printable character give getUnicodeChar()
     * == 0 and add a '\0' character. The event is always passed on to super, so scanning never
     * swallows keys from focused views.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent once) {
        if (once.getAction() == KeyEvent.ACTION_DOWN) {
            char pressedKey = (char) once.getUnicodeChar();
            inputBuffer += pressedKey;
        }
        // Enter or DPAD_CENTER ends a scan. The buffer is cleared afterwards whether or not a
        // group matched, and even when it was empty, so a failed scan never leaks digits into the
        // next one.
        if (once.getAction() == KeyEvent.ACTION_DOWN && (once.getKeyCode() == KeyEvent.KEYCODE_ENTER || once.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
            // Enter encerra a leitura do código de barras...
            if ( ! inputBuffer.isEmpty()) {
                // This strips the newline carried in by the Enter key, then reduces the text with
                // FiscalTextUtils.digitsOnly. The result is what gets matched and what the
                // not-found toast shows.
                inputBuffer = inputBuffer.replace("\n", "");
                inputBuffer = FiscalTextUtils.digitsOnly(inputBuffer);

                // Search for product item group for scanned barcode...
                int i = 0;
                boolean found = false;
                // This is a linear search in list order, and the first group whose trimmed barcode
                // equals the scanned text wins. Groups with a null or empty barcode are skipped.
                // Only the stored barcode is trimmed, not the scanned one.
                while(i < itemGroups.size()) {
                    if (itemGroups.get(i).getLabel() != null && ! itemGroups.get(i).getLabel().isEmpty()) {
                      if(itemGroups.get(i).getLabel().trim().equals(inputBuffer)) {

                        // The views switch from the product grid to the item list, and
                        // "MainWindow" is rendered before the main and edit panes are shown.
                        productLayout.setVisibility(View.GONE);
                        itemList.setVisibility(View.VISIBLE);

                        renderSection("MainWindow");

                        mainLayout.setVisibility(View.VISIBLE);
                        editLayout.setVisibility(View.VISIBLE);

                        PosSession.getInstance(this).resetFiscalSettings();

                        // Open selected product group...
                        productIds.clear();
                        productIds.add(itemGroups.get(i).getLabelId());

                        selectItem(0);
                        found = true;
                        break;
                      }
                    }
                    ++i;
                }
                if( ! found) {
                    ViewUtils.showToast(this, String.format(getString(br.com.torvelio.pdvdroid.R.string.error_product_barcode_not_found), inputBuffer), Toast.LENGTH_LONG);
                }
            }
            inputBuffer = "";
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
        dialogBuilder = ViewUtils.applyTitle(dialogBuilder, this, serverInfo, "ObservationItemDialog", PosSession.getInstance(this).getSale().getItems().get(index).getDescription());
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
        int fontSize = serverInfo.getLayout().getDialogFontSize();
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
        ViewUtils.disableOutsideCancel(deleteDialog, serverInfo, "ObservationItemDialog");
        runFunctionActions("ObservationItemDialog", "");
    }

    /**
     * Mostra a caixa de diálogo de informações.
     */
    public void showOkDialog() {
        // Only dialogs currently showing are closed. The new dialog is then kept in confirmDialog,
        // not infoDialog.
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, br.com.torvelio.pdvdroid.R.style.AppTheme_DialogNoMargin);
        dialogBuilder = ViewUtils.applyTitle(dialogBuilder, this, serverInfo, "OkDialog", "");
        LayoutInflater inflater = getLayoutInflater();
        View dialogInformation = inflater.inflate(br.com.torvelio.pdvdroid.R.layout.dialog_info, null);
        dialogBuilder.setView(dialogInformation);
        confirmDialog = dialogBuilder.create();
        makeFullscreen(confirmDialog);
        fitDialogToItem(confirmDialog, "OkDialog");
        confirmDialog.show();
        applyDialogLayout(confirmDialog, "OkDialog");

        // Obtém o tamanho de fonte configurado...
        int fontSize = ViewUtils.getMaxLength(serverInfo, "OkDialog");
        if (fontSize == 0) {
            fontSize = serverInfo.getLayout().getDialogFontSize();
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
        ArrayList<String> options = ViewUtils.getOptionList(serverInfo, "OkDialog");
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
        String iconName = ViewUtils.getFieldValue(serverInfo, "OkDialog");
        String customImage = ViewUtils.getFieldDefault(serverInfo, "OkDialog");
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
            String variant = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(informationIcon, fontAwesome);
            if (variant == null || variant.isEmpty()) {
                variant = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(informationIcon, fontAwesome5);
                if (variant == null || variant.isEmpty()) {
                    variant = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(informationIcon, fontAwesome5Brands);
                }
            }
            informationIcon.setText(variant);
        } else {
            if (PosSession.getInstance(this).getEnterprise() != null) {
                byte[] imgBytes = PosSession.getInstance(this).getEnterprise().getXmlData();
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
        ViewUtils.disableOutsideCancel(confirmDialog, serverInfo, "OkDialog");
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
        if (quantityDialog != null) {
            quantityDialog.dismiss();
        }
        if (priceDialog != null) {
            priceDialog.dismiss();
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
        // dialogDismissed is reset here, so the password dialog always starts with no dialog considered
        // busy.
        dialogDismissed = false;
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        if (cancelDialog != null) {
            cancelDialog.dismiss();
        }
        if (emailDialog != null) {
            emailDialog.dismiss();
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, br.com.torvelio.pdvdroid.R.style.AppTheme_DialogNoMargin);
        dialogBuilder = ViewUtils.applyTitle(dialogBuilder, this, serverInfo, "PasswordDialog", "");
        LayoutInflater inflater = getLayoutInflater();
        View dialogPassword = inflater.inflate(br.com.torvelio.pdvdroid.R.layout.dialog_password, null);
        dialogBuilder.setView(dialogPassword);
        passwordDialog = dialogBuilder.create();
        makeFullscreen(passwordDialog);
        fitDialogToItem(passwordDialog, "PasswordDialog");
        passwordDialog.show();
        applyDialogLayout(passwordDialog, "PasswordDialog");

        // Obtém o tamanho de fonte configurado...
        int fontSize = ViewUtils.getMaxLength(serverInfo, "PasswordDialog");
        if (fontSize == 0) {
            fontSize = serverInfo.getLayout().getDialogFontSize();
        }
        if (fontSize == 0) {
            fontSize = 14;
        }
        TextView passwordText = passwordDialog.findViewById(br.com.torvelio.pdvdroid.R.id.tvPassword);
        passwordText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        // Carregue o texto do rótulo da senha...
        ArrayList<String> options = ViewUtils.getOptionList(serverInfo, "PasswordDialog");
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
        ViewUtils.disableOutsideCancel(passwordDialog, serverInfo, "PasswordDialog");
        runFunctionActions("PasswordDialog", "");
    }

    public void showPaymentDialog() {

        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin), this, serverInfo, "PaymentDialog", "");

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_payment_alt, null);

        builder.setView(view);

        alertDialog = builder.create();

        makeFullscreen(alertDialog);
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
        int arrangement = ViewUtils.getMaxLength(serverInfo, "PaymentDialog");
        int fontSize = (arrangement != 0 ? arrangement : serverInfo.getLayout().getDialogFontSize());
        if(fontSize == 0) {
            fontSize = 14;
        }

        TextView tvPayment = (TextView) alertDialog.findViewById(R.id.tvPayment);
        ArrayList<String> textList = ViewUtils.getOptionList(serverInfo, "PaymentDialog");
        // Only the first configured text is used, and no text gives an empty label. Double quotes
        // are stripped before the HTML parse.
        String text = textList.size()>0?textList.get(0):"";
        tvPayment.setText(Html.fromHtml(text.replace("\"","")));
        tvPayment.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        TextView tvPaymentTotal = (TextView) alertDialog.findViewById(R.id.tvPaymentTotal);
        TextView tvPaymentItems = (TextView) alertDialog.findViewById(R.id.tvPaymentItems);
        TextView tvPaymentDiscount = (TextView) alertDialog.findViewById(R.id.tvPaymentDiscount);

        // The summary rows use only the style size and ignore the per-dialog size.
        int fontSize2 = serverInfo.getLayout().getDialogFontSize();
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
        tvPaymentDiscount.setText(this.productNameView.getText());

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
                SaleTicket tracker = (((cartItems.get(i).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN.getCode() || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN_MARGIN.getCode() || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.PRODUCT_SEARCH.getCode() || cartItems.get(i).getItemCount() == PosConstants.BarcodeType.PRODUCT_SEARCH_MARGIN.getCode()) && cartItems.get(i).getTransactionId() != null && !cartItems.get(i).getTransactionId().isEmpty()) ? (cartItems.get(i).execute(PosSession.getInstance(this).getProductFlags())) : null);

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

        String sessionName = PosSession.getInstance(this).getFiscalSettings().getAuthCode();
        String itemName = "";

        if(!isNewItem && selectedIndex >= 0) {
            itemName = ((SaleItem) PosSession.getInstance(this).getSale().getItems().get(selectedIndex)).getDescription();
        } else {
            itemName = sessionName;
        }

        builder = ViewUtils.applyTitle(builder, this, serverInfo, "EditPriceDialog", itemName);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_price, null);
        builder.setView(view);

        priceDialog = builder.create();

        makeFullscreen(priceDialog);
        fitDialogToItem(priceDialog, "EditPriceDialog");

        priceDialog.show();

        applyDialogLayout(priceDialog, "EditPriceDialog");

        int arrangement = serverInfo.getLayout().getDialogFontSize();
        if(arrangement == 0) {
            arrangement = 14;
        }

        // The field is assigned inside the call, and the listeners below read this field.
        ViewUtils.applyDecimalFormat(this, discountInput = (EditText) priceDialog.findViewById(R.id.etPrice), 0);
        disableSoftKeyboard(discountInput);
        discountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if(!isNewItem && selectedIndex >= 0) {
            // The decimal places come from getValueDecimalPlaces, so a limit of 2 turns a price of 3.5
            // into "3.50". String.format uses the default locale, so the separator may be a comma.
            discountInput.setText(String.format("%."+ PosSession.getInstance(this).getValueDecimalPlaces() +"f", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(selectedIndex)).getUnitPrice()));
        } else {
            discountInput.setText(String.format("%."+ PosSession.getInstance(this).getValueDecimalPlaces() +"f", PosSession.getInstance(this).getFiscalSettings().getTotal()));
        }
        discountInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, arrangement);
        discountInput.requestFocus();
        discountInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting from the end back to 0 selects the whole text, so typing replaces the
                // value.
                discountInput.setSelection(discountInput.getText().length(), 0);
            }
        });

        discountInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // The scanner key handler decides whether the key is consumed.
                return handleScannerKey(keyEvent);
            }
        });

        scheduleAutoDismiss(priceDialog, "EditPriceDialog");
        ViewUtils.disableOutsideCancel(priceDialog, serverInfo, "EditPriceDialog");
        runFunctionActions("EditPriceDialog", "");

    }

    /**
     * The details come from the first cart item matching productIds[index]. With no match, the
     * name is empty, the price is 0, no image is shown, and paymentState is left as it was.
     */
    public void showItemDialog(int index) {

        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin), this, serverInfo, "ItemDialog", "");

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_item, null);

        builder.setView(view);

        numpadDialog = builder.create();

        makeFullscreen(numpadDialog);
        fitDialogToItem(numpadDialog, "ItemDialog");

        numpadDialog.show();

        applyDialogLayout(numpadDialog, "ItemDialog");

        int arrangement = ViewUtils.getMaxLength(serverInfo, "ItemDialog");
        int fontSize = (arrangement != 0 ? arrangement : serverInfo.getLayout().getDialogFontSize());
        if(fontSize == 0) {
            fontSize = 14;
        }

        String name = "";
        double price = 0;
        byte[] imageData = null;
        int productId = productIds.get(index);
        for (int i = 0; i < cartItems.size(); i++) {
            if (cartItems.get(i).getCode() == productId) {
                name = cartItems.get(i).getAuthorizationCode();
                imageData = cartItems.get(i).getSignature();
                price = cartItems.get(i).getAmount();
                paymentState = index;
                break;
            }
        }

        ImageView imageView = (ImageView) numpadDialog.findViewById(R.id.ivItem);
        TextView tvName = (TextView) numpadDialog.findViewById(R.id.tvItemName);
        priceInfoText = (TextView) numpadDialog.findViewById(R.id.tvItemPriceInfo);
        quantityInfoText = (TextView) numpadDialog.findViewById(R.id.tvItemQuantityInfo);

        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        priceInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        quantityInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        tvName.setText(name);
        // Kept for later use while the dialog is open, and reset to 0 on dismiss.
        unitPrice = price;
        priceInfoText.setText("R$ " + String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", price));

        // An empty or missing image leaves the ImageView untouched.
        if(imageData != null && imageData.length > 0){
            Bitmap b = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            imageView.setImageBitmap(b);
        }

        scheduleAutoDismiss(numpadDialog, "ItemDialog");
        ViewUtils.disableOutsideCancel(numpadDialog, serverInfo, "ItemDialog");
        runFunctionActions("ItemDialog", "");

        // Dismissal restores the main screen and resets paymentState and unitPrice. The pending
        // task is cancelled before a new refresh is scheduled.
        numpadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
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

        String sessionName = PosSession.getInstance(this).getFiscalSettings().getAuthCode();
        String itemName = "";

        if(!isNewItem && selectedIndex >= 0) {
            itemName = ((SaleItem) PosSession.getInstance(this).getSale().getItems().get(selectedIndex)).getDescription();
        } else {
            itemName = sessionName;
        }

        builder = ViewUtils.applyTitle(builder, this, serverInfo, "EditQuantityDialog", itemName);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_quantity, null);
        builder.setView(view);

        quantityDialog = builder.create();

        makeFullscreen(quantityDialog);
        fitDialogToItem(quantityDialog, "EditQuantityDialog");

        quantityDialog.show();

        applyDialogLayout(quantityDialog, "EditQuantityDialog");

        int arrangement = serverInfo.getLayout().getDialogFontSize();
        if(arrangement == 0) {
            arrangement = 14;
        }

        ViewUtils.applyDecimalFormat(this, priceInput = (EditText) quantityDialog.findViewById(R.id.etQuantity), 1);
        disableSoftKeyboard(priceInput);
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if(!isNewItem && selectedIndex >= 0) {
            priceInput.setText(String.format("%."+ PosSession.getInstance(this).getQuantityDecimalPlaces() +"f", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(selectedIndex)).getQuantity()));
        } else {
            priceInput.setText(String.format("%."+ PosSession.getInstance(this).getQuantityDecimalPlaces() +"f", (PosSession.getInstance(this).getFiscalSettings().getDiscount() > 0 ? PosSession.getInstance(this).getFiscalSettings().getDiscount() : 1.0)));
        }
        priceInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, arrangement);
        priceInput.requestFocus();
        priceInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                priceInput.setSelection(priceInput.getText().length(), 0);
            }
        });

        priceInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                return handleScannerKey(keyEvent);
            }
        });

        if(autoQuantity) {
            // Confirms the dialog as soon as a positive quantity is typed, when enabled
            priceInput.addTextChangedListener(new TextWatcher() {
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

        ViewUtils.disableOutsideCancel(quantityDialog, serverInfo, "EditQuantityDialog");
        runFunctionActions("EditQuantityDialog", "");
    }

    public void showScanDialog() {
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin), this, serverInfo, "ScanDialog", "");

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_info_scan, null);

        builder.setView(view);

        cancelDialog = builder.create();

        makeFullscreen(cancelDialog);
        fitDialogToItem(cancelDialog, "ScanDialog");

        cancelDialog.show();

        applyDialogLayout(cancelDialog, "ScanDialog");

        int arrangement = ViewUtils.getMaxLength(serverInfo, "ScanDialog");
        int fontSize = (arrangement != 0 ? arrangement : serverInfo.getLayout().getDialogFontSize());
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

        CaptureManager scanController = new CaptureManager(this, barcodeView);
        scanController.initializeFromIntent(getIntent(), null);
        // decodeSingle delivers one result, and the dialog is dismissed after it.
        barcodeView.decodeSingle(new BarcodeCallback() {
            public void barcodeResult(BarcodeResult result){
                // The camera is stopped before the lookup so no second scan arrives while the main
                // screen is rebuilt.
                flashlightOn = false;
                barcodeView.pause();
                barcodeView.setTorchOff();
                new BeepManager(SimpleSelfCheckoutActivity.this).playBeepSoundAndVibrate();
                String barcodeSearched = result.getText();
                // An empty scan neither selects nor shows a toast, but the dialog is still
                // dismissed below.
                if(!barcodeSearched.isEmpty()) {
                    int i = 0;
                    for(; i < itemGroups.size(); i++){
                        // Only the stored barcode is trimmed. The scanned text is compared as
                        // read.
                        if (itemGroups.get(i).getLabel() != null  && !itemGroups.get(i).getLabel().isEmpty() && itemGroups.get(i).getLabel().trim().equals(barcodeSearched)) {
                            productLayout.setVisibility(View.GONE);
                            itemList.setVisibility(ListView.VISIBLE);
                            renderSection("MainWindow");
                            mainLayout.setVisibility(android.view.View.VISIBLE);
                            editLayout.setVisibility(android.view.View.VISIBLE);
                            PosSession.getInstance(SimpleSelfCheckoutActivity.this).resetFiscalSettings();
                            // productIds is replaced with the single matched id so that
                            // selectItem(0) resolves to it.
                            productIds.clear();
                            productIds.add(itemGroups.get(i).getLabelId());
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
                    barcodeView.setTorchOn();
                }
            }

            @Override
            public void previewStarted() {
                if(flashlightOn) {
                    barcodeView.setTorchOn();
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
        barcodeView.resume();

        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        ArrayList<String> textList = ViewUtils.getOptionList(serverInfo, "ScanDialog");
        String text = textList.size()>0?textList.get(0):"";
        tvTitle.setText(Html.fromHtml(text.replace("\"","")));

        tvTitle2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        String iconCode = ViewUtils.getFieldValue(serverInfo, "ScanDialog");

        String path = ViewUtils.getFieldDefault(serverInfo, "ScanDialog");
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
                String icon = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconCode);

                IconFonts.applyTypeface(tvTitle2, prefixBold);
                if(icon == null || icon.isEmpty()) {
                    icon = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconCode);
                    IconFonts.applyTypeface(tvTitle2, prefixLight);
                    if(icon == null || icon.isEmpty()) {
                        icon = IconFonts.getIconGlyph("fonts/fontastic.xml", iconCode);
                        IconFonts.applyTypeface(tvTitle2, prefixSolid);
                    }
                }
                tvTitle2.setText(icon);
            } else {
                // With neither an image nor an icon configured, the enterprise logo is shown when
                // one exists.
                if(PosSession.getInstance(this).getEnterprise() != null) {
                    byte[] imageData = PosSession.getInstance(this).getEnterprise().getXmlData();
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
                    Glide.with(this).load(file).into(image);
                }
            }
        }

        ViewUtils.disableOutsideCancel(cancelDialog, serverInfo, "ScanDialog");

        scheduleAutoDismiss(cancelDialog, "ScanDialog");
        // Runs on every dismissal path: scan result, auto-dismiss or back. It pauses the view,
        // then pauses and destroys the controller so the camera is released.
        cancelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                flashlightOn = false;
                barcodeView.pause();
                scanController.onPause();
                scanController.onDestroy();
            }
        });

        runFunctionActions("ScanDialog", "");
    }

    // Looks up the action list bound to a function button (digits in its name are ignored)
    // and runs it; falls back to menuAction when no configured action is found.
    private void runFunctionActions(String menu, String menuAction) {
        // Digits are stripped so numbered buttons share one entry, e.g. "MainWindowFunction2" is
        // looked up as "MainWindowFunction".
        if (menu != null && !menu.isEmpty())
            menu = menu.replaceAll("\\d", "");

        String action = menuAction;

        // Only the default branch can fall back to menuAction. For the two window functions the
        // session value is used even when it is null or empty, and that ends the call below.
        switch (menu) {
            case "MainWindowFunction":
                action = serverInfo.getMainWindowFunction();
                break;
            case "ProductWindowFunction":
                action = serverInfo.getProductWindowFunction();
                break;
            default:
                // The first option with this name and a non-empty action wins. Same-named options
                // with an empty action are skipped.
                for (SettingsDialog option : serverInfo.getDialogs()) {
                    if (option.getContextLabel().equals(menu)
                            && option.getCommands() != null && !option.getCommands().isEmpty()) {
                        action = option.getCommands();
                        break;
                    }
                }
                break;
        }

        // With no configured action and an empty fallback nothing runs, not even the print pass.
        if ((action == null || action.isEmpty()))
            return;

        try {
            // A DIALOG tag followed by digits opens a numbered dialog before any command runs. The
            // number is the first run of digits anywhere in the action, so "ClientDialog12" opens
            // client dialog "12". If WaitPaymentDialog appears anywhere in the action, this step
            // is skipped for the whole action.
            if (action.toUpperCase().contains("DIALOG")
                    && !action.toUpperCase().contains("WaitPaymentDialog".toUpperCase())
                    && Pattern.compile("DIALOG\\d+").matcher(action.toUpperCase()).find()) {
                Matcher m = Pattern.compile("\\d+")
                        .matcher(action);
                // This always finds digits, because DIALOG\d+ has already matched. The dialog tag
                // itself matches no case in the command loop below, so the loop passes over it.
                if (m.find()) {
                    if (action.toUpperCase().contains("ClientDialog".toUpperCase()))
                        showClientDialog(m.group());
                    else
                        showOtherDialog(m.group());
                }
            }

            // Commands are separated by ';' and take at most one argument after ','. For example,
            // "AddValue,5;Print,2" gives AddValue with "5" and Print with "2". Text after a second
            // comma is ignored. Print commands match no case here and are left to the print pass.
            String[] actions = action.split(";");
            for (int a = 0; a < actions.length; a++) {
                String[] actionValue = actions[a].split(",");
                String act = actionValue[0];
                // A command without a comma gets an empty value, which Settings then passes on as
                // the Sync extra.
                String value = actionValue.length > 1 ? actionValue[1] : "";
                // the remaining commands, starting with the current one
                String functionCommand = String.join(";", Arrays.copyOfRange(actions, a, actions.length)) + ";";

                // For "A;B,1;C" while at B, functionCommand is "B,1;C;". It starts with the
                // current command and ends with ';'. Only PasswordDialog and the Ok branch for the
                // confirm dialog use it.
                switch (act) {
                    case "MainWindow":
                    // This closes every dialog and the printer option dialog, resets the payment
                    // state and returns to the main window layout. The pending task is cancelled
                    // first, then a refresh is scheduled.
                    case "CloseDialog":
                        if (alertDialog != null) alertDialog.dismiss();
                        if (activeDialog != null) activeDialog.dismiss();
                        if (quantityDialog != null) quantityDialog.dismiss();
                        if (priceDialog != null) priceDialog.dismiss();
                        if (discountDialog != null) discountDialog.dismiss();
                        if (deleteDialog != null) deleteDialog.dismiss();
                        if (editItemDialog != null) editItemDialog.dismiss();
                        if (cancelNfceDialog != null) cancelNfceDialog.dismiss();
                        if (numpadDialog != null) numpadDialog.dismiss();
                        if (clientDialog != null) clientDialog.dismiss();
                        if (printer != null) printer.dismiss();
                        if (passwordDialog != null) passwordDialog.dismiss();
                        if (confirmDialog != null) confirmDialog.dismiss();

                        // dialogDismissed is cleared before infoDialog is dismissed, the same order the
                        // Ok branch uses.
                        dialogDismissed = false;

                        if (infoDialog != null) infoDialog.dismiss();
                        if (errorDialog != null) errorDialog.dismiss();
                        if (cancelDialog != null) cancelDialog.dismiss();
                        if (emailDialog != null) emailDialog.dismiss();

                        paymentState = 0;

                        itemList.setVisibility(View.VISIBLE);
                        mainLayout.setVisibility(View.VISIBLE);
                        renderSection("MainWindow");

                        cancelPendingTask();
                        scheduleRefresh();
                        break;

                    case "Settings":
                        Intent intent = new Intent(this, SetupActivity.class);
                        // With CLEAR_TOP, if SetupActivity is already in the task, the activities
                        // above it are finished rather than a second one being pushed on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Sync", value);
                        startActivity(intent);
                        break;
                    case "Synchronize":
                        // The flag is raised before synchronize() is called.
                        resumeRefresh = true;
                        PaymentProcessor.getInstance(this).openSplashScreen();
                        break;
                    case "GetLastNFCe":
                    case "GetLastNFCeDemo":
                        // These two names are recognised but do nothing here.
                        break;
                    case "CancelNFCe":
                    case "CancelNFCeDemo":
                        // If the cancel dialog is open, the sale selected in it is cancelled.
                        // Otherwise the processor is called with 0. The normal and Demo names take
                        // the same path.
                        if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                            cancelSelectedSale(cancelNfceDialog);
                        else
                            PaymentProcessor.getInstance(this).cancelSale(0);
                        break;
                    case "CreateNFCe":
                        // If the alert dialog is open, it is updated with the mode instead of a
                        // new sale being finished. The Demo and Request cases follow the same
                        // rule.
                        if (alertDialog != null && alertDialog.isShowing())
                            submitPayment(alertDialog, PosConstants.ServerMode.NORMAL.getCode());
                        else
                            finishSale(PosConstants.ServerMode.NORMAL.getCode());
                        break;
                    case "CreateNFCeDemo":
                        if (alertDialog != null && alertDialog.isShowing())
                            submitPayment(alertDialog, PosConstants.ServerMode.DEMO.getCode());
                        else
                            finishSale(PosConstants.ServerMode.DEMO.getCode());
                        break;

                    case "CreateRequest":
                        if (alertDialog != null && alertDialog.isShowing())
                            submitPayment(alertDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                        else
                            validateSale();
                        break;
                    case "ProductWindow":
                        // The list, product and main layouts are hidden, and the edit layout is
                        // shown only after the product section is rendered.
                        itemList.setVisibility(View.GONE);
                        productLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.GONE);
                        renderSection("ProductWindow");
                        editLayout.setVisibility(View.VISIBLE);
                        break;

                    case "Flashlight":
                        // In the code here this is only ever set to true.
                        flashlightOn = true;
                        break;

                    case "SelectPayment":
                        applyPaymentMethod(value);
                        break;
                    case "AddValue":
                        addAmountToItem(value);
                        break;
                    case "SubtractValue":
                        applyItemDiscount(value);
                        break;
                    case "SetValue":
                        setAmountText(value);
                        break;
                    case "AddQuantity":
                        addAmount(value);
                        break;
                    case "SubtractQuantity":
                        applyDiscount(value);
                        break;
                    case "CancelSaleDialog":
                        showCancelSaleDialog();
                        break;
                    case "DeleteItem":
                        removeSelectedItem(editItemDialog);
                        break;
                    case "EditItem":
                        saveItemEdit(editItemDialog);
                        break;
                    case "PaymentDialog":
                        showPaymentDialog();
                        break;

                    case "ClearSale":
                        finishSale();
                        break;

                    case "EditItemDialog":
                        showEditItemDialog();
                        break;

                    case "EditPriceDialog":
                        showPriceDialog(false);
                        break;

                    case "EditQuantityDialog":
                        showQuantityDialog(false, false);
                        break;

                    case "ScanDialog":
                        showScanDialog();
                        break;


                    case "OkDialog":
                        showOkDialog();
                        break;
                    case "ErrorDialog":
                        showErrorDialog("");
                        break;
                    // Checks run in this fixed order and only the first showing dialog is
                    // confirmed. Reordering them changes which dialog wins when several are open
                    // at once.
                    case "Ok":
                        // confirms the first open dialog
                        if (alertDialog != null && alertDialog.isShowing()) {
                            // Ok uses the session's current server mode. CreateNFCe,
                            // CreateNFCeDemo and CreateRequest each force a fixed mode.
                            submitPayment(alertDialog, PosSession.getInstance(this).getOperationMode());
                        } else if (deleteDialog != null && deleteDialog.isShowing()) {
                            saveItemDescription(deleteDialog);
                        } else if (editItemDialog != null && editItemDialog.isShowing()) {
                            saveItemEdit(editItemDialog);
                        } else if (priceDialog != null && priceDialog.isShowing()) {
                            confirmPriceEdit(priceDialog);
                        } else if (quantityDialog != null && quantityDialog.isShowing()) {
                            confirmDiscountEdit(quantityDialog);
                        } else if (discountDialog != null && discountDialog.isShowing()) {
                            confirmSelection(discountDialog);
                        } else if (cancelNfceDialog != null && cancelNfceDialog.isShowing()) {
                            cancelSelectedSale(cancelNfceDialog);
                        } else if (printer != null && printer.isShowing()) {
                            printer.submit();
                        } else if (numpadDialog != null && numpadDialog.isShowing()) {
                            refreshCartItem(false);
                        } else if (clientDialog != null && clientDialog.isShowing()) {
                            addItemByCode(clientDialog);
                        } else if (emailDialog != null && emailDialog.isShowing()) {
                            emailDialog.dismiss();
                        } else if (passwordDialog != null && passwordDialog.isShowing()) {
                            confirmPassword();
                        } else if (infoDialog != null && infoDialog.isShowing()) {
                            dialogDismissed = false;
                            infoDialog.dismiss();
                        } else if (errorDialog != null && errorDialog.isShowing()) {
                            errorDialog.dismiss();
                        } else if (confirmDialog != null && confirmDialog.isShowing()) {
                            // Ok on the confirm dialog leaves it open and stores the remaining
                            // commands, starting with this Ok. runActions dismisses it instead.
                            infoCommand = functionCommand;
                        }
                        break;
                    case "WaitPaymentDialog":
                        processPendingPayments();
                        break;
                    case "EmailDialog":
                        showEmailDialog();
                        break;
                    case "PasswordDialog":
                        showPasswordDialog();
                        // the rest of the commands runs after the password is confirmed
                        passwordCommand = functionCommand;
                        // Returning here also skips the print pass below, so print commands in
                        // this action are held back as well.
                        return;
                    case "Share":
                        PaymentProcessor.getInstance(this).shareDocument(value);
                        break;
                }
            }

            // Printing is a second pass over the same list. Every print command therefore runs
            // after all other commands, inside one beginPrint/endPrint bracket, wherever it sits
            // in the list. The test is a plain substring match on the upper-cased text, so a value
            // containing "print" or "cut" also triggers beginPrint/endPrint.
            if (action.toUpperCase().contains("PRINT")
                    || action.toUpperCase().contains("CUT")) {
                PaymentProcessor.getInstance(this).beginPrint();

                String[] printActions = action.split(";");
                for (String actionValue : printActions) {
                    String[] act = actionValue.split(",");
                    String value = act.length > 1 ? act[1] : "";

                    switch (act[0]) {
                        case "Print":
                            PaymentProcessor.getInstance(this).addTemplatePage(value);
                            break;
                        case "PrintDeposit":
                            PaymentProcessor.getInstance(this).buildSupplyReport(value);
                            break;
                        case "PrintWithdraw":
                            PaymentProcessor.getInstance(this).buildRemovalReport(value);
                            break;
                        case "PrintOpen":
                            PaymentProcessor.getInstance(this).buildCashClosingReport(value);
                            break;
                        case "PrintClose":
                            PaymentProcessor.getInstance(this).printCashClosing(value);
                            break;
                        case "PrintBill":
                            PaymentProcessor.getInstance(this).printByType(value);
                            break;
                        case "PrintNFCe":
                            PaymentProcessor.getInstance(this).addCustomPrint(value);
                            break;
                        case "PrintNFCeDemo":
                            PaymentProcessor.getInstance(this).addCurrentPrint(value);
                            break;
                        case "PrintNFCeCancel":
                            PaymentProcessor.getInstance(this).addSalePrint(value);
                            break;
                        case "PrintNFCeDemoCancel":
                            PaymentProcessor.getInstance(this).addCashPrint(value);
                            break;
                        case "PrintLogo":
                            PaymentProcessor.getInstance(this).addLogoPrint();
                            break;
                        case "CutPaper":
                            PaymentProcessor.getInstance(this).applyToLastRow();
                            break;
                        case "PrintLast":
                            PaymentProcessor.getInstance(this).reprintLast();
                            break;
                    }
                }

                PaymentProcessor.getInstance(this).printReceipts();
            }

        } catch (Exception e) {
            // Any exception stops the remaining commands and the print pass. The busy overlay is
            // hidden so it is not left on screen.
            e.printStackTrace();
            busyGuard.hide();
        }
    }

    /**
     * This runs a command string directly, with no function lookup and no numbered-dialog step.
     * The command set matches runFunctionActions, except that PasswordDialog is not handled and Ok
     * does not check the password dialog.
     */
    private void runActions(String actions) {
        // Null or empty input does nothing, including no print pass.
        if (actions == null || actions.isEmpty()) return;

        try {
            String[] allActions = actions.split(";");
            for (String actionValue : allActions) {
                String[] act = actionValue.split(",");
                String value = act.length > 1 ? act[1] : "";

                    switch (act[0]) {
                    case "MainWindow":
                    case "CloseDialog":
                        if (alertDialog != null) alertDialog.dismiss();
                        if (activeDialog != null) activeDialog.dismiss();
                        if (quantityDialog != null) quantityDialog.dismiss();
                        if (priceDialog != null) priceDialog.dismiss();
                        if (discountDialog != null) discountDialog.dismiss();
                        if (deleteDialog != null) deleteDialog.dismiss();
                        if (editItemDialog != null) editItemDialog.dismiss();
                        if (cancelNfceDialog != null) cancelNfceDialog.dismiss();
                        if (numpadDialog != null) numpadDialog.dismiss();
                        if (clientDialog != null) clientDialog.dismiss();
                        if (printer != null) printer.dismiss();
                        if (passwordDialog != null) passwordDialog.dismiss();
                        if (confirmDialog != null) confirmDialog.dismiss();

                        dialogDismissed = false;

                        if (infoDialog != null) infoDialog.dismiss();
                        if (errorDialog != null) errorDialog.dismiss();
                        if (cancelDialog != null) cancelDialog.dismiss();
                        if (emailDialog != null) emailDialog.dismiss();

                        paymentState = 0;

                        itemList.setVisibility(View.VISIBLE);
                        mainLayout.setVisibility(View.VISIBLE);
                        renderSection("MainWindow");

                        cancelPendingTask();
                        scheduleRefresh();

                        break;
                    case "Settings":
                        Intent intent = new Intent(this, SetupActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Sync", value);
                        startActivity(intent);
                        break;
                    case "Synchronize":
                        resumeRefresh = true;
                        PaymentProcessor.getInstance(this).openSplashScreen();
                        break;
                    case "GetLastNFCe":
                    case "GetLastNFCeDemo":
                        break;
                    case "CancelNFCe":
                    case "CancelNFCeDemo":
                        if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                            cancelSelectedSale(cancelNfceDialog);
                        else
                            PaymentProcessor.getInstance(this).cancelSale(0);
                        break;
                    case "CreateNFCe":
                        if (alertDialog != null && alertDialog.isShowing())
                            submitPayment(alertDialog, PosConstants.ServerMode.NORMAL.getCode());
                        else
                            finishSale(PosConstants.ServerMode.NORMAL.getCode());
                        break;
                    case "CreateNFCeDemo":
                        if (alertDialog != null && alertDialog.isShowing())
                            submitPayment(alertDialog, PosConstants.ServerMode.DEMO.getCode());
                        else
                            finishSale(PosConstants.ServerMode.DEMO.getCode());
                        break;

                    case "CreateRequest":
                        if (alertDialog != null && alertDialog.isShowing())
                            submitPayment(alertDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                        else
                            validateSale();
                        break;
                    case "ProductWindow":
                        itemList.setVisibility(View.GONE);
                        productLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.GONE);
                        renderSection("ProductWindow");
                        editLayout.setVisibility(View.VISIBLE);
                        break;

                    case "Flashlight":
                        flashlightOn = true;
                        break;

                    case "SelectPayment":
                        applyPaymentMethod(value);
                        break;
                    case "AddValue":
                        addAmountToItem(value);
                        break;
                    case "SubtractValue":
                        applyItemDiscount(value);
                        break;
                    case "SetValue":
                        setAmountText(value);
                        break;
                    case "AddQuantity":
                        addAmount(value);
                        break;
                    case "SubtractQuantity":
                        applyDiscount(value);
                        break;
                    case "CancelSaleDialog":
                        showCancelSaleDialog();
                        break;
                    case "DeleteItem":
                        removeSelectedItem(editItemDialog);
                        break;
                    case "EditItem":
                        saveItemEdit(editItemDialog);
                        break;
                    case "PaymentDialog":
                        showPaymentDialog();
                        break;

                    case "ClearSale":
                        finishSale();
                        break;
                    case "EditItemDialog":
                        showEditItemDialog();
                        break;

                    case "EditPriceDialog":
                        showPriceDialog(false);
                        break;
                    case "EditQuantityDialog":
                        showQuantityDialog(false, false);
                        break;
                    case "ScanDialog":
                        showScanDialog();
                        break;

                    case "OkDialog":
                        showOkDialog();
                        break;
                    case "ErrorDialog":
                        showErrorDialog("");
                        break;
                    case "Ok":
                        // confirms the first open dialog
                        if (alertDialog != null && alertDialog.isShowing()) {
                            submitPayment(alertDialog, PosSession.getInstance(this).getOperationMode());
                        } else if (deleteDialog != null && deleteDialog.isShowing())
                            saveItemDescription(deleteDialog);
                        else if (editItemDialog != null && editItemDialog.isShowing()) {
                            saveItemEdit(editItemDialog);
                        } else if (priceDialog != null && priceDialog.isShowing()) {
                            confirmPriceEdit(priceDialog);
                        } else if (quantityDialog != null && quantityDialog.isShowing()) {
                            confirmDiscountEdit(quantityDialog);
                        } else if (discountDialog != null && discountDialog.isShowing()) {
                            confirmSelection(discountDialog);
                        } else if (cancelNfceDialog != null && cancelNfceDialog.isShowing()) {
                            cancelSelectedSale(cancelNfceDialog);
                        } else if (printer != null && printer.isShowing()) {
                            printer.submit();
                        } else if (numpadDialog != null && numpadDialog.isShowing()) {
                            refreshCartItem(false);
                        } else if (clientDialog != null && clientDialog.isShowing()) {
                            addItemByCode(clientDialog);
                        } else if (emailDialog != null && emailDialog.isShowing()) {
                            emailDialog.dismiss();
                        } else if (infoDialog != null && infoDialog.isShowing()) {
                            dialogDismissed = false;
                            infoDialog.dismiss();
                        } else if (errorDialog != null && errorDialog.isShowing()) {
                            errorDialog.dismiss();
                        } else if (confirmDialog != null && confirmDialog.isShowing()) {
                            // Here Ok dismisses the confirm dialog. runFunctionActions keeps it
                            // open and stores the remaining commands in infoCommand instead.
                            confirmDialog.dismiss();
                        }
                        break;
                    case "WaitPaymentDialog":
                        processPendingPayments();
                        break;
                    case "EmailDialog":
                        showEmailDialog();
                        break;
                    case "Share":
                        PaymentProcessor.getInstance(this).shareDocument(value);
                        break;
                }
            }

            // This is the same second print pass as in runFunctionActions: print commands run
            // last, in one bracket, and a substring match on the upper-cased text triggers it.
            if (actions.toUpperCase().contains("PRINT")
                    || actions.toUpperCase().contains("CUT")) {
                PaymentProcessor.getInstance(this).beginPrint();

                String[] finalActions = actions.split(";");
                for (String actionValue : finalActions) {
                    String[] act = actionValue.split(",");
                    String value = act.length > 1 ? act[1] : "";

                    switch (act[0]) {
                        case "Print":
                            PaymentProcessor.getInstance(this).addTemplatePage(value);
                            break;
                        case "PrintDeposit":
                            PaymentProcessor.getInstance(this).buildSupplyReport(value);
                            break;
                        case "PrintWithdraw":
                            PaymentProcessor.getInstance(this).buildRemovalReport(value);
                            break;
                        case "PrintOpen":
                            PaymentProcessor.getInstance(this).buildCashClosingReport(value);
                            break;
                        case "PrintClose":
                            PaymentProcessor.getInstance(this).printCashClosing(value);
                            break;
                        case "PrintBill":
                            PaymentProcessor.getInstance(this).printByType(value);
                            break;
                        case "PrintNFCe":
                            PaymentProcessor.getInstance(this).addCustomPrint(value);
                            break;
                        case "PrintNFCeDemo":
                            PaymentProcessor.getInstance(this).addCurrentPrint(value);
                            break;
                        case "PrintNFCeCancel":
                            PaymentProcessor.getInstance(this).addSalePrint(value);
                            break;
                        case "PrintNFCeDemoCancel":
                            PaymentProcessor.getInstance(this).addCashPrint(value);
                            break;
                        case "PrintLogo":
                            PaymentProcessor.getInstance(this).addLogoPrint();
                            break;
                        case "CutPaper":
                            PaymentProcessor.getInstance(this).applyToLastRow();
                            break;
                        case "PrintLast":
                            PaymentProcessor.getInstance(this).reprintLast();
                            break;
                    }
                }

                PaymentProcessor.getInstance(this).printReceipts();
            }

        } catch (Exception e) {
            // Any exception stops the remaining commands and the print pass, and the busy overlay
            // is hidden.
            e.printStackTrace();
            busyGuard.hide();
        }
    }
}
