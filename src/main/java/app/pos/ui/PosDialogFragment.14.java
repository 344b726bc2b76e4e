package app.pos.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import androidx.fragment.app.Fragment;
import app.grid.PaymentSpinnerAdapter;
import app.grid.ProductGridAdapter;
import app.grid.ProductItem;
import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.scanner.DecoratedBarcodeView;
import java.util.ArrayList;
import app.sync.CancelReason;
import app.sync.Limit;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosConstants.ActivationState;
import app.sync.PosConstants.BarcodeType;
import app.sync.PosOrder;
import app.sync.PosSession;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.SaleItem2;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;

/**
 * Builds and tracks the many POS dialogs on this screen. Each dialog is kept in a field so J0 can
 * dismiss it.
 */
public class PosDialogFragment  extends Fragment {

    private Spinner spinner, paymentModeSpinner;
    private EditText valueField, amountField2;

    private GridView ordersGrid;
    private boolean busy;
    private ArrayList<PosOrder> enabledItems;
    private ArrayList<PaymentMethod> paymentMethods;
    private ProductGridAdapter orderAdapter;

    private androidx.appcompat.app.g_2 passwordDialog;
    private androidx.appcompat.app.g_2 actionDialog;
    private androidx.appcompat.app.g_2 cancelDialog;
    private androidx.appcompat.app.g_2 paymentDialog;

    private Spinner cancelReasonSpinner;
    private ArrayList<CancelReason> cancelReasons;

    private androidx.appcompat.app.g_2 confirmDialog;

    androidx.appcompat.app.g_2 infoDialog;
    private androidx.appcompat.app.g_2 errorDialog;

    private androidx.appcompat.app.g_2 activeDialog;
    private androidx.appcompat.app.g_2 clientDialog;
    private androidx.appcompat.app.g_2 ordersDialog;
    private androidx.appcompat.app.g_2 deliveryDialog;
    private androidx.appcompat.app.g_2 itemDialog;
    private androidx.appcompat.app.g_2 cashierDialog;
    private androidx.appcompat.app.g_2 closeDialog;


    private androidx.appcompat.app.g_2 cancelOrderDialog;
    private androidx.appcompat.app.g_2 discountDialog;
    private int columnIndex;

    private androidx.appcompat.app.g_2 customerDialog;

    private androidx.appcompat.app.g_2 nfceDialog;
    private androidx.appcompat.app.g_2 cancelNfceDialog;
    private androidx.appcompat.app.g_2 paymentDialog2;
    private androidx.appcompat.app.g_2 closePosDialog;
    private androidx.appcompat.app.g_2 okDialog;
    private androidx.appcompat.app.g_2 discountDialog2;
    private androidx.appcompat.app.g_2 customerDialog2;
    private androidx.appcompat.app.g_2 addressDialog;
    private androidx.appcompat.app.g_2 confirmDialog2;
    private androidx.appcompat.app.g_2 priceDialog;

    private ProductOptionDialog xmlOptionsDialog;
    private ArrayList<Integer> optionIds;
    private ArrayList<Limit> optionItems;
    private ArrayList<TransactionResponse> allProducts;

    private int gridType;
    private boolean flashlightOn = false;

    /**
     * volatile so a change made on another thread is seen when J0 checks it.
     */
    private volatile boolean dialogsLocked = false;
    private int cardWidth;
    private int fontSize;

    /**
     * Static, so every instance of this fragment shares the same settings.
     */
    static ReceiptData settings;

    private ProgressOverlay errorHandler;
    long lastRefreshTime;

    private void closeCashRegister(androidx.appcompat.app.g_2 dialog) throws Exception {

        final String value = valueField.getText().toString();
        final String mode = String.valueOf(paymentModeSpinner.getSelectedItem());

        View focusView = null;
        boolean cancel = false;

        // An empty main value marks the field, moves focus to it and aborts with a message-less
        // exception. Nothing is sent, and the dialog stays open.
        if (value.isEmpty()) {
            valueField.setError(V(R.string.error_field_required));
            focusView = valueField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            throw new Exception();
        }

        ArrayList<SaleItem2> payments = new ArrayList<>();

        int paymentId = 0;

        // paymentId stays 0 when no method's description matches the selected text.
        for(PaymentMethod method : paymentMethods){
            if(method.getDescription().equals(mode)){
                paymentId = method.getId();
                break;
            }
        }

        payments.add(
            new SaleItem2(
                PosSession.getInstance(n()).getState(),
                paymentId,
                Double.parseDouble(value.replace(",", "."))
            )
        );

        // Extra payment rows use generated ids: spinners from 3001, value fields from 3101
        for (int i=0; i < fontSize; i++) {
            Spinner spini = (Spinner) dialog.findViewById(3001 + i);
            EditText vali = (EditText) dialog.findViewById(3101 + i);

            ViewUtils.applyDecimalFormat(n(), vali, 0);

            if (spini != null && vali != null) {

                paymentId = 0;
                for(PaymentMethod method : paymentMethods){
                    if(method.getDescription().equals(String.valueOf(spini.getSelectedItem()))){
                        paymentId = method.getId();
                        break;
                    }
                }

                if (!vali.getText().toString().isEmpty()) {
                    final String val = vali.getText().toString();
                    payments.add(
                        new SaleItem2(
                            PosSession.getInstance(n()).getState(),
                            paymentId,
                            Double.parseDouble(val.replace(",", "."))
                        )
                    );
                }
            }
        }

        // Any failure, including a false result from closeCash, is rethrown as a plain Exception
        // with only the message. The dialog is then not dismissed.
        try {

            boolean closeRegister = PaymentProcessor.getInstance(n()).closeCash(payments);

            if(!closeRegister){
                ViewUtils.showToast(n(), V(R.string.stErrorCashClosed), 1);
                throw new Exception(V(R.string.stErrorCashClosed));
            }
            else{
                ViewUtils.showToast(n(), V(R.string.stCashClosedSuccess), 1);
            }

        } catch (Exception e) {
            ViewUtils.showToast(n(), e.getMessage(), 1);
            throw new Exception(e.getMessage());
        }

        // Reached only after a successful close.
        resetAndExit();
        dialog.dismiss();
    }

    private void resizeBarcodeView(DecoratedBarcodeView view, int width, int height, String name){

        int defWidth = 0;

        // defWidth adds, for each layout item with this name, the width of the first customer
        // column in the same group. Example: two matching items in groups whose columns are 300
        // and 250 wide give 550.
        for(int i = 0; i < settings.getLayoutItems().size(); i++){
            if(settings.getLayoutItems().get(i).getName().equals(name)){
                int grpId = settings.getLayoutItems().get(i).getGroupId();
                for(int j = 0; j < settings.getCustomer().getColumns().size(); j++){
                    if(grpId == settings.getCustomer().getColumns().get(j).getGroupId()){
                        defWidth += settings.getCustomer().getColumns().get(j).getWidth();
                        break;
                    }
                }
            }
        }

        Display display = n().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);

        int screenWidth = metrics.widthPixels;

        // A sum wider than the real screen width is replaced by twice cardWidth.
        int maxWidth = defWidth > screenWidth ? cardWidth * 2 : defWidth;

        boolean hasCustom = false;

        // A discount entry with this name and a positive width overrides the derived width.
        // Entries with width 0 or less are ignored.
        for(int i = 0; i < settings.getDiscounts().size(); i++){

            if(settings.getDiscounts().get(i).getName().equals(name) && settings.getDiscounts().get(i).getWidth() > 0){
                hasCustom = true;
                maxWidth = settings.getDiscounts().get(i).getWidth();
                break;
            }
        }

        maxWidth = hasCustom ? maxWidth : defWidth > screenWidth ? cardWidth * 2 : defWidth;

        // Scales both sides by the same factor so the aspect ratio is kept. Example: width 800,
        // height 200, maxWidth 400 gives a factor of 0.5, so height 100 and width 400. The
        // compound assignment truncates the float result back to int.
        if(width > maxWidth){
            height *= ((float)maxWidth / width);
            width = maxWidth;
        }

        // Centers the view in the available width. Example: maxWidth 400 and width 300 give 50 on
        // each side. The clamp keeps margins from going negative.
        int sideGap = (maxWidth - width) / 2;
        sideGap = sideGap < 0 ? 0 : sideGap;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, 0);
        params.setMargins(sideGap, 0, sideGap, 0);
        params.gravity = android.view.Gravity.CENTER_HORIZONTAL;

        view.setLayoutParams(params);
    }

    private void finishOrder() throws Exception {

        // The checks run in a fixed order: session loaded, then cash allocations, then a non-empty
        // sale. Each failure closes the payment dialog if it is open and throws, so nothing is
        // saved.
        if (!PosSession.getInstance(n()).isLoaded()) {
            ViewUtils.showToast(n(), P().getString(R.string.error_partner), 0);
            if (paymentDialog != null && paymentDialog.isShowing()) paymentDialog.dismiss();
            throw new Exception(V(R.string.error_partner));
        }
        else if(!PosSession.getInstance(n()).hasAllocations()){
            // With no allocations, isReady decides which message is shown: the register must be
            // closed first, or it was never opened.
            if(PosSession.getInstance(n()).isReady()) {
                ViewUtils.showToast(n(), V(R.string.stCashMustCloseError), 1);
                if (paymentDialog != null && paymentDialog.isShowing()) paymentDialog.dismiss();
                throw new Exception(V(R.string.stCashMustCloseError));
            }
            else{
                ViewUtils.showToast(n(), V(R.string.stCashNotOpenedError), 1);
                if (paymentDialog != null && paymentDialog.isShowing()) paymentDialog.dismiss();
                throw new Exception(V(R.string.stCashNotOpenedError));
            }
        }
        else if(PosSession.getInstance(n()).getSale().getItems().size() <= 0){
            ViewUtils.showToast(n(), V(R.string.stNoProductsError), 1);
            // An empty sale also resets the payment processor before aborting.
            PaymentProcessor.getInstance(n()).reset();
            if (paymentDialog != null && paymentDialog.isShowing()) paymentDialog.dismiss();
            throw new Exception(V(R.string.stNoProductsError));
        }


        // The overlay covers the save. After a successful save a new sale is started, the enabled
        // list is reloaded and the grid shows all groups again.
        errorHandler.show();

        if(PaymentProcessor.getInstance(n()).saveOrder()){
            ViewUtils.showToast(n(), V(R.string.stOrderSuccess), 1);
            PosSession.getInstance(n()).startNewSale();
            enabledItems = PosSession.getInstance(n()).getVisibleItems(ActivationState.ENABLED.getCode());
            filterProducts("");
        }

        errorHandler.hide();
    }

    private void bindButton(final String command1, final String command2, Button button, final androidx.appcompat.app.g_2 parent){

        // A listener is attached only when the second command is non-empty and the button exists.
        // Otherwise the button is left untouched.
        if(command2 != null && !command2.isEmpty() && button != null){
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    executeCommands(command1, command2, parent, v);
                }
            });
        }
    }

    private void filterProducts(String data){

        if(ordersGrid != null){
            ArrayList<ProductItem> items = new ArrayList<>();

            ArrayList<PosOrder> products = enabledItems;

            // Non-empty data must be a numeric group id, and parseInt throws otherwise. Null or
            // empty shows every enabled item.
            if(data != null && !data.isEmpty()) {

                int group = Integer.parseInt(data);
                products = new ArrayList<>();

                for(PosOrder order : enabledItems){
                    if(order.getGroupId() == group){
                        products.add(order);
                    }
                }
            }

            for(PosOrder order : products){

                boolean disabled = false;
                boolean finished = false;
                boolean delivery = false;
                boolean locked = false;

                byte[] imgBytes = order.getImage();

                // Items with null or zero-length image bytes get the no_image drawable.
                Bitmap image = (imgBytes != null && imgBytes.length > 0) ? BitmapFactory.decodeByteArray(
                    imgBytes, 0, imgBytes.length
                ) : BitmapFactory.decodeResource(P(), R.drawable.no_image);

                // The status flags are mutually exclusive, and a status matching none of these
                // leaves all four false.
                if(order.getStatus() == ActivationState.CLOSED.getCode()) disabled = true;
                else if(order.getStatus() == ActivationState.FINISHED.getCode()) finished = true;
                else if(order.getStatus() == ActivationState.DELIVERY.getCode()) delivery = true;
                else if(order.getStatus() == ActivationState.LOCKED.getCode()) locked = true;

                ProductItem item = new ProductItem(order.getId(), order.getName(), image, disabled, finished, locked, delivery);
                items.add(item);
            }

            orderAdapter = new ProductGridAdapter(n(), items, settings);
            ordersGrid.setAdapter(orderAdapter);
        }
    }

    private void bindImageButton(final String command1, final String command2, ImageButton button, final androidx.appcompat.app.g_2 parent){

        if(command2 != null && !command2.isEmpty() && button != null){
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    executeCommands(command1, command2, parent, v);
                }
            });
        }
    }

    /**
     * Builds the grid the same way as filterProducts but from the given list, with no group
     * filter.
     */
    private void showProducts(ArrayList<PosOrder> data){

        if(ordersGrid != null){
            ArrayList<ProductItem> items = new ArrayList<>();

            for(PosOrder order : data){

                boolean disabled = false;
                boolean finished = false;
                boolean delivery = false;
                boolean locked = false;

                byte[] imgBytes = order.getImage();

                Bitmap image = (imgBytes != null && imgBytes.length > 0) ? BitmapFactory.decodeByteArray(
                    imgBytes, 0, imgBytes.length
                ) : BitmapFactory.decodeResource(P(), R.drawable.no_image);

                if(order.getStatus() == ActivationState.CLOSED.getCode()) disabled = true;
                else if(order.getStatus() == ActivationState.FINISHED.getCode()) finished = true;
                else if(order.getStatus() == ActivationState.DELIVERY.getCode()) delivery = true;
                else if(order.getStatus() == ActivationState.LOCKED.getCode()) locked = true;

                ProductItem item = new ProductItem(order.getId(), order.getName(), image, disabled, finished, locked, delivery);
                items.add(item);
            }

            orderAdapter = new ProductGridAdapter(n(), items, settings);
            ordersGrid.setAdapter(orderAdapter);
        }
    }

    private void applySelectedOptions(androidx.appcompat.app.g_2 parent){

        if(gridType == BarcodeType.PRODUCT_OPTIONS.getCode()){

            int refId = PosSession.getInstance(n()).getSession().getProductId();

            double baseValue = 0;

            // baseValue stays 0 when the session's product id is not in allProducts.
            for(TransactionResponse trans : allProducts){
                if(trans.getId() == refId){
                    baseValue = trans.getPrice();
                    break;
                }
            }

            String description = "";
            double value = 0;
            ArrayList<String> codes = new ArrayList<>();

            // Each entry is an index into optionItems, and -1 means nothing was chosen in that
            // slot. Prices add onto the base: base 10.0 with options 2.0 and 1.5 gives 13.5.
            // Descriptions join with a trailing space, for example "Large Cheese ".
            for(int i = 0; i < optionIds.size(); i++){
                int selectedIndex = optionIds.get(i);

                if(selectedIndex > -1 && optionItems != null && optionItems.size() > 0) {
                    if(optionItems.get(selectedIndex) != null) {

                        value += optionItems.get(selectedIndex).getPrice();
                        description += String.format("%s ", optionItems.get(selectedIndex).getDescription());
                        codes.add(optionItems.get(selectedIndex).getCode());
                    }
                }
            }

            PosSession.getInstance(n()).getSession().setOptionType(gridType);
            // The discount is reset so an earlier item's discount does not carry over to this one.
            PosSession.getInstance(n()).getSession().setDiscount(0);
            PosSession.getInstance(n()).getSession().setPrice(baseValue + value);
            PosSession.getInstance(n()).getSession().setOptionsDescription(description);
            PosSession.getInstance(n()).getSession().setOptionCodes(codes);

            PaymentProcessor.getInstance(n()).addDescribedItem();

            refreshSummary();
            updateItemTotal();
        }
        else {

            // Outside PRODUCT_OPTIONS only the first selection counts. An empty list means nothing
            // is added.
            int tagId = optionIds.size() > 0 ? optionIds.get(0) : -1;

            if(tagId > -1 && optionItems != null && optionItems.size() > 0) {

                if (optionItems.get(tagId) != null) {

                    double value = optionItems.get(tagId).getPrice();

                    // Only PRODUCT_OPTION adds the base product price. Other types use the option
                    // price alone as the item price.
                    if(gridType == BarcodeType.PRODUCT_OPTION.getCode()) {
                        int refId = PosSession.getInstance(n()).getSession().getProductId();

                        double baseValue = 0;

                        for (TransactionResponse trans : allProducts) {
                            if (trans.getId() == refId) {
                                baseValue = trans.getPrice();
                                break;
                            }
                        }

                        value += baseValue;
                    }

                    PosSession.getInstance(n()).getSession().setPrice(value);

                    String code = optionItems.get(tagId).getCode();
                    String description = optionItems.get(tagId).getDescription();

                    PosSession.getInstance(n()).getSession().setOptionType(gridType);
                    PosSession.getInstance(n()).getSession().setDiscount(0);
                    PosSession.getInstance(n()).getSession().setOptionCode(code);
                    PosSession.getInstance(n()).getSession().setOptionDescription(description);

                    PaymentProcessor.getInstance(n()).addItemToSale();

                    refreshSummary();
                    updateItemTotal();
                }
            }
        }

        // Runs on every path, so the dialog closes even when nothing was added.
        parent.dismiss();
    }

    public void showCancelSaleDialog(){

        clearSearchFocus();

        androidx.appcompat.app.b_2.a_2 builder = ViewUtils.applyTitle(
            new androidx.appcompat.app.b_2.a_2(n(), R.style.AppTheme_DialogNoMargin), n(), settings, "CancelSaleDialog", ""
        );

        View viewInflated = E().inflate(R.layout.dialog_cancel_sale, null);

        builder.r(viewInflated);

        // Only one dialog is tracked as active, and it is dismissed before this one is built.
        if(activeDialog != null) activeDialog.dismiss();
        cancelNfceDialog = builder.a();

        applyFullscreen(cancelNfceDialog);
        sizeDialogWindow(cancelNfceDialog, "CancelSaleDialog");

        cancelNfceDialog.show();

        buildButtonGrid(cancelNfceDialog, "CancelSaleDialog");

        settings.getCustomer().getPrimaryColor();

        cancelReasonSpinner = cancelNfceDialog.findViewById(R.id.spinnerCancelSale);

        cancelReasons = PaymentProcessor.getInstance(n()).getRecentSales();

        PaymentSpinnerAdapter adapter = new PaymentSpinnerAdapter(
                n(), cancelReasons, settings
        );

        cancelReasonSpinner.setAdapter(adapter);

        // Outside-touch cancel is configured per dialog name from settings.
        ViewUtils.disableOutsideCancel(cancelNfceDialog, settings, "CancelSaleDialog");

        onDialogShown(cancelNfceDialog, "CancelSaleDialog");

        runDialogCommands("CancelSaleDialog", "");
    }

    @Override
    public void J0() {
        super.J0();
        // Dismisses every dialog still held. infoDialog stays up while dialogsLocked is set, and
        // xmlOptionsDialog has its selection cancelled instead of being dismissed.
        if(nfceDialog != null) nfceDialog.dismiss();
        if(ordersDialog != null) ordersDialog.dismiss();
        if(closeDialog != null) closeDialog.dismiss();
        if(activeDialog != null) activeDialog.dismiss();
        if(clientDialog != null) clientDialog.dismiss();
        if(cancelOrderDialog != null) cancelOrderDialog.dismiss();
        if(actionDialog != null) actionDialog.dismiss();
        if(deliveryDialog != null) deliveryDialog.dismiss();
        if(itemDialog != null) itemDialog.dismiss();
        if(customerDialog != null) customerDialog.dismiss();
        if(paymentDialog2 != null) paymentDialog2.dismiss();
        if(closePosDialog != null) closePosDialog.dismiss();
        if(okDialog != null) okDialog.dismiss();
        if(discountDialog2 != null) discountDialog2.dismiss();
        if(customerDialog2 != null) customerDialog2.dismiss();
        if(addressDialog != null) addressDialog.dismiss();
        if(cancelNfceDialog != null) cancelNfceDialog.dismiss();
        if(xmlOptionsDialog != null) xmlOptionsDialog.cancelSelection();
        if(priceDialog != null) priceDialog.dismiss();
        if(cashierDialog != null) cashierDialog.dismiss();
        if(confirmDialog2 != null) confirmDialog2.dismiss();
        if(confirmDialog != null) confirmDialog.dismiss();
        if(paymentDialog != null) paymentDialog.dismiss();
        if(infoDialog != null && !dialogsLocked) infoDialog.dismiss();
        if(discountDialog != null) discountDialog.dismiss();
        if(cancelDialog != null) cancelDialog.dismiss();
        if(errorDialog != null) errorDialog.dismiss();
        if(passwordDialog != null) passwordDialog.dismiss();
    }
}
