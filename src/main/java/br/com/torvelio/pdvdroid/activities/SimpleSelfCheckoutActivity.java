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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.g_2;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.torvelio.pdvdroid.R;
import app.sync.ButtonEntry;
import app.sync.CancelReason;
import app.sync.Category;
import app.sync.IdLabel;
import app.sync.Limit;
import app.sync.OrderPayment2;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;

// Part of the self-checkout screen: it builds the main sale window and runs the
// command strings that drive dialogs, printing and cart actions. Members used here
// but declared in other parts of the class:
//   private void runFunctionActions(String, String)
//   private void applyPaymentMethod(String) throws Exception
//   private void addItemByCode(g_2) throws Exception
//   private void confirmSelection(g_2)
//   private void confirmPriceEdit(g_2) throws Exception
//   private void confirmDiscountEdit(g_2) throws Exception
//   private void setAmountText(String)
//   private void addAmount(String)
//   private void addAmountToItem(String)
//   private void cancelSelectedSale(g_2) throws Exception
//   private void confirmPassword()
//   private boolean isInCategory(int)
//   private void finishSale() throws Exception
//   private void validateSale() throws Exception
//   private void removeSelectedItem(g_2) throws Exception
//   private void scheduleRefresh()
//   private void cancelPendingTask()
//   private void renderSection(String)
//   private void applyDiscount(String)
//   private void saveItemEdit(g_2) throws Exception
//   private void applyItemDiscount(String)
//   private void saveItemDescription(g_2)
//   private void finishSale(int) throws Exception
//   private void refreshTotals()
//   private double computeTotal()
//   private void showProductScreen()
//   public void processPendingPayments() throws Exception
//   public void applyStoredSettings(String, int, int)
//   public void showCancelSaleDialog()
//   public void showClientDialog(String)
//   public void showOtherDialog(String)
//   public void refreshCartItem(boolean)
//   public void showEmailDialog() throws Exception
//   public void showErrorDialog(String)
//   public void showEditItemDialog()
//   public void showObservationDialog(int)
//   public void showOkDialog()
//   public void showPasswordDialog()
//   public void showPaymentDialog()
//   public void showPriceEditDialog(boolean)
//   public void showQuantityEditDialog(boolean, boolean)
//   public void showScanDialog()
public class SimpleSelfCheckoutActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance of this activity and outlives any one of them.
     */
    static ReceiptData serverInfo;
    public static Activity currentActivity = null;

    private g_2 clientDialog;
    private g_2 cardDialog;
    private g_2 cashDialog;
    private g_2 alertDialog;
    private g_2 discountDialog;
    private g_2 deleteDialog;
    private g_2 editItemDialog;
    private g_2 cancelNfceDialog;
    private g_2 numpadDialog;
    private g_2 activeDialog;
    private Spinner cancelSaleSpinner;
    private GridView gridView;

    private ListView itemList;
    private EditText priceInput;

    private int maxLength = 10;

    private TextView amountText;
    private EditText codeField;
    private EditText discountInput;
    private TextView totalText;
    private boolean isAddingNew;
    private int paymentState;
    private EditText emailField;
    private g_2 passwordDialog;
    private String infoCommand;
    private String passwordCommand;
    private g_2 cancelDialog;
    private g_2 emailDialog;
    g_2 okDialog;
    private g_2 confirmDialog;
    private boolean flashlightOn;
    public boolean resumeRefresh;
    private TextView itemSummaryText;

    private EditText descriptionField;

    private EditText amountInput;

    private EditText quantityInput;
    private g_2 observationDialog;

    private TextView productNameView;
    private TextView infoText;
    private TextView statusText;
    ImageView imageView;
    TextView textView;
    private int selectedIndex;
    private int lastPosition;

    private LinearLayout mainLayout;
    private LinearLayout productLayout;
    private LinearLayout editLayout;

    private int dialogMargin, baseSpacing;
    private int cartCount;
    private int contentHeight;
    int counter = 0;
    int step = 0;
    private ProgressOverlay busyGuard;
    private ArrayList<ButtonEntry> coloredButtons = new ArrayList<>();
    private ArrayList<Category> categories;
    private ArrayList<TransactionResponse> cartItems;
    private ArrayList<Limit> optionList;
    private ArrayList<IdLabel> itemGroups;
    private ArrayList<PaymentMethod> paymentMethods;
    private ArrayList<CancelReason> cancelReasons;
    private ArrayList<Integer> selectedIndexes, savedIndexes;
    private ArrayList<Integer> productIds;
    private double unitPrice = 0.0;
    private ProductOptionDialog printer;
    private Handler handler;
    private Runnable idleRunnable;
    Handler delayHandler;
    Runnable delayRunnable;
    long timestamp;
    private int selectedPaymentId = 0;

    private String inputBuffer = "";

    /**
     * Both flags are volatile, so a write on one thread is seen by reads on another.
     */
    volatile boolean threadRunning = false;
    private volatile boolean dialogDismissed = false;
    Thread workerThread = null;

    private void setupMainWindow() {

        // maxLength starts at 10 and is replaced here by the customer's batch number.
        maxLength = serverInfo.getCustomer().getBatchNumber();

        selectedIndexes = new ArrayList<>();
        savedIndexes = new ArrayList<>();

        LinearLayout llMainWindow = findViewById(R.id.llMainWindow);
        String mark = serverInfo.getMark();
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

        paymentMethods = PosSession.getInstance(this).getBranches();

        categories = PosSession.getInstance(this).getProductGroups();
        cartItems = PosSession.getInstance(this).getTaxes();
        itemGroups = PosSession.getInstance(this).getPayments();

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
        int screenWidth = serverInfo.getSequence();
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

        // Reloads the XML config when the server data, its customer or the customer extras are
        // missing, so the loop below can read them.
        if(serverInfo == null || serverInfo.getCustomer() == null || serverInfo.getCustomer().getExtra() == null){
            PosSession.getInstance(this).loadXmlConfig();
            serverInfo = PosSession.getInstance(this).getServer();
        }

        // The first extra with position 0 sets dialogMargin and baseSpacing; later ones are
        // ignored. With none, both keep their earlier values.
        if (serverInfo != null && serverInfo.getCustomer() != null) {
            for(int i = 0; i < serverInfo.getCustomer().getExtra().size(); i++){
                if(serverInfo.getCustomer().getExtra().get(i).getPosition() == 0){
                    dialogMargin = serverInfo.getCustomer().getExtra().get(i).getMargin();
                    baseSpacing = serverInfo.getCustomer().getExtra().get(i).getSpacing();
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

    private void processCommands(String windowId, String commandStream, g_2 currentDialog){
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
                        if (cashDialog != null) cashDialog.dismiss();
                        if (cardDialog != null) cardDialog.dismiss();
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
                        if(okDialog != null) okDialog.dismiss();
                        if(observationDialog != null) observationDialog.dismiss();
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
                        showPriceEditDialog(false);
                        break;
                    }
                    case "EditQuantityDialog": {
                        showQuantityEditDialog(false, false);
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

    private void submitPayment(g_2 currentDialog, int operationMode) throws Exception{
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
            ArrayList<OrderPayment2> payments = new ArrayList<>();
            int paymentId = selectedPaymentId;
            OrderPayment2 payment = new OrderPayment2();
            payment.setPaymentId(paymentId);
            payment.setAmount(computeTotal());
            payments.add(payment);
            PaymentProcessor.getInstance(this).assignPayments(payments);
            // In OUT_REQUEST mode the order is saved before the dialog closes, and the sale always
            // restarts. In other modes the dialog closes first, and the sale restarts only when
            // submitSale returns true. On false, the items and the chosen method stay for another
            // try.
            if (operationMode == PosConstants.ServerMode.OUT_REQUEST.getCode()) {
                busyGuard.show();
                PaymentProcessor.getInstance(this).saveOrder2();
                if (currentDialog != null)
                    currentDialog.dismiss();
                ViewUtils.showToast(this, getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
                PosSession.getInstance(this).startNewSale();
                // Clearing the choice forces the next sale to pick a payment method again.
                selectedPaymentId = 0;
                busyGuard.hide();
            } else {
                if (currentDialog != null)
                    currentDialog.dismiss();
                busyGuard.show();
                if(PaymentProcessor.getInstance(this).submitSale(true, operationMode)){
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
                PosSession.getInstance(this).getSession().getAmount(),
                PosSession.getInstance(this).getSession().getDescription(),
                priceInput, this);
    }

}
