package app.pos.ui;

import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.g_2;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import app.grid.CatalogItem;

import app.sync.ViewUtils;
import app.sync.PendingPayment;
import app.sync.ProgressOverlay;
import app.sync.PaymentProcessor;
import app.sync.PaymentMethod;
import app.sync.OrderOperations;
import app.sync.ServerAccount;
import app.sync.Organization;
import app.sync.AppUtils;
import app.sync.ReceiptData;
import app.sync.TransactionResponse;
import app.sync.Order3;
import app.sync.PosConstants;
import app.sync.PosOrder;
import app.sync.PosSession;
import app.grid.GridAdapter;
import br.com.torvelio.pdvdroid.R;

public class PosDialogFragment extends Fragment {

    private EditText amountField2;

    private int installmentCount;

    private TextView changeValueView;

    private LinearLayout changeBox;

    private TextView changeTitleView;

    private String cityIbge;

    private EditText discountEdit;

    private boolean flashlightOn;

    private AutoCompleteTextView productField;

    private int selectedOrder;

    private EditText clientNameEdit;
    private EditText clientDocEdit;
    private EditText clientPhoneEdit;
    private EditText clientEmailEdit;
    private EditText clientNumberEdit;
    private EditText clientAddressEdit;
    private EditText clientComplementEdit;
    private EditText cityField;
    private EditText clientNeighborhoodEdit;
    private EditText clientCityEdit;
    private EditText clientStateEdit;
    private EditText clientExtraEdit;
    private EditText emailField;
    private Spinner spinnerState;

    private int nextStep;

    private ArrayList<PosOrder> enabledItems;


    private ArrayList<Organization> clients;
    private ArrayList<ServerAccount> clientList;
    private ArrayList<PaymentMethod> paymentMethods;

    private Spinner spinner;
    private Spinner accountSpinner;
    private ArrayList<TransactionResponse> allProducts;
    private GridAdapter productAdapter;
    private int cardWidth;
    private EditText valueField;

    private Spinner paymentModeSpinner;

    private EditText amountField3;

    private Map<Integer,String> accountNames;
    private ProgressOverlay errorHandler;

    private g_2 nfceDialog;

    private int fontSize;
    /**
     * Static, so it is shared by every instance and must be set before the dialog sizing and sale
     * reset read it.
     */
    static ReceiptData settings;
    private boolean busy;




    /**
     * True when any product has this card type. An empty list gives false.
     */
    private boolean hasItemWithId(int typePedido) {
        boolean hasItem = false;
        for(int i=0; i < allProducts.size();i++){
            if(allProducts.get(i).getCardType() == typePedido){
                // Grill barcode and product option items only count when they carry entries
                if(allProducts.get(i).getItemCount() != PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() && allProducts.get(i).getItemCount() != PosConstants.BarcodeType.BARCODE_GRILL.getCode() && allProducts.get(i).getItemCount() != PosConstants.BarcodeType.PRODUCT_OPTION.getCode() ) {
                    hasItem = true;
                    break;


                }else if(allProducts.get(i).getEntries() != null && (allProducts.get(i).getEntries().size() > 0)){
                    hasItem = true;
                    break;

                }
            }
        }
        return hasItem;
    }

    /**
     * Maps the selected spinner label back to its key by scanning the values of accountNames, so
     * the first entry with that label wins when labels repeat. With an empty label or no matching
     * entry nothing runs, but the dialog is still dismissed at the end.
     */
    private void applySelectedOption(g_2 dialog) throws Exception {
        String selectedName = String.valueOf(accountSpinner.getSelectedItem());
        if (!selectedName.isEmpty() && accountNames != null) {
            for (Map.Entry<Integer, String> entry : accountNames.entrySet()) {
                if (selectedName.equals(entry.getValue())) {
                    OrderOperations.getInstance(n()).assignDriver(entry.getKey());
                    // nextStep picks what follows the assignment: 0 closes the order, 1 starts
                    // delivery, 2 submits the sale and 3 walks the pending payments. Any other
                    // value only assigns.
                    if(nextStep == 0){
                        OrderOperations.getInstance(n()).closeOrder(OrderOperations.getInstance(n()).getCount());
                    }else if(nextStep == 1){
                        OrderOperations.getInstance(n()).startDelivery(OrderOperations.getInstance(n()).getCount());
                    }else if(nextStep == 2){
                        errorHandler.show();
                        if(PaymentProcessor.getInstance(n()).submitSale(true,installmentCount)){
                            ViewUtils.showToast(n(), getString(R.string.stSaleSuccess), 1);
                            PosSession.getInstance(n()).startNewSale();
                            // After a successful sale the enabled item list is reloaded and
                            // filtered with an empty query, so the grid shows every item again.
                            enabledItems = PosSession.getInstance(n()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                            filterProducts("");
                        }
                        errorHandler.hide();
                    }else if(nextStep == 3){
                        final ArrayList<PendingPayment> paySummary = PaymentProcessor.getInstance(n()).getPaymentSummary();
                        if(paySummary.size() > 0){
                            for(PendingPayment payment : paySummary){
                                // The tag is "WaitPaymentDialog" followed by the payment id, e.g.
                                // id 7 gives "WaitPaymentDialog7". Only the first payment with a
                                // matching item opens its dialog.
                                String summaryID = String.format("%s%s","WaitPaymentDialog",payment.getId());
                                paySummary.remove(payment);

                                if(hasItemNamed(summaryID)){
                                    showInfoDialog(summaryID, payment.getAmount(), paySummary, payment.isPrimary(), payment.isPartial());
                                    break;
                                }else{
                                    showOkDialog();
                                }
                            }
                        }else{
                            showOkDialog();
                        }
                    }
                    // Reset after every handled selection, so a later call without a new step
                    // falls back to closing the order.
                    nextStep = 0;
                    break;
                }

            }
        }

        dialog.dismiss();
    }

    /**
     * Depth-first over the category tree, true at the first category whose own id or any
     * descendant matches. A category without "id" is checked as 0.
     */
    private boolean hasItemInTree(JSONArray categories, boolean hasItem) {
        for(int i = 0;i < categories.length();i++) {
            JSONObject categoryAdd = categories.optJSONObject(i);
            boolean thisItem = this.hasItemWithId(categoryAdd.optInt("id", 0));
            if (categoryAdd.optJSONArray("children") != null) {
                thisItem = this.hasItemInTree(categoryAdd.optJSONArray("children"), thisItem);
            }
            if (thisItem) {
                return true;
            }
        }
        return false;
    }

    /**
     * The order is passed on only when one is found for that id; the summary is refreshed either
     * way.
     */
    private void removeItem(int orderDetailId){
        Order3 orderToRemove = OrderOperations.getInstance(n()).openComanda(orderDetailId);
        if(orderToRemove != null){
            OrderOperations.getInstance(n()).setListener(orderToRemove);
        }
        refreshSummary();
    }

    /**
     * Returns payment method ids in on-screen order: the main spinner first, then the extra row
     * spinners. A spinner whose label matches no method adds nothing, so the list can be shorter
     * than the number of spinners.
     */
    private ArrayList<Integer> collectSelectedIds(g_2 nfceForm) {
        ArrayList<Integer> ids = new ArrayList<>();

        if(paymentModeSpinner != null) {
            for (PaymentMethod parcela: this.paymentMethods) {
                if (parcela.getLabel().equals(String.valueOf(paymentModeSpinner.getSelectedItem()))) {
                    ids.add(parcela.getId());
                    break;
                }
            }
        }
        // Extra payment rows use fixed view ids: spinners at 3001 + j and amount fields at 3101 +
        // j. With fontSize 2 these are 3001, 3002 and 3101, 3102.
        for (int j = 0; j < this.fontSize; ++j) {
            Spinner spinner = (Spinner) nfceForm.findViewById(3001 + j);
            if (spinner == null) {
                continue;
            }
            for (PaymentMethod parcela: this.paymentMethods) {
                if (parcela.getLabel().equals(String.valueOf(spinner.getSelectedItem()))) {
                    ids.add(parcela.getId());
                    break;
                }
            }
        }
        return ids;
    }


    /**
     * Without a break the last method with that name wins, and no match leaves index 0. The
     * selection goes only to the spinner paired with the focused amount field. An index beyond
     * that spinner's adapter selects the first entry. Any exception is logged and swallowed.
     */
    private void selectSpinnerByName(g_2 forma, String paymentModeName) {
        int index = 0;
        try {
            //Fetching next selection index
            for(int i = 0; i < this.paymentMethods.size(); i++) {
                if (this.paymentMethods.get(i).getName().equals(paymentModeName)) {
                    index = i;
                }
            }

            if (this.fontSize > 0) {

                for (int position = 0; position < this.fontSize; ++position) {
                    EditText amountText = (EditText) forma.findViewById(3101 + position);
                    ViewUtils.applyDecimalFormat(n(), amountText, 0);
                    if (amountText != null && amountText.hasFocus()) {
                        Spinner spinner = (Spinner) forma.findViewById(3001 + position);
                        if (spinner != null) {
                            if (index < spinner.getAdapter().getCount()) {
                                spinner.setSelection(index);
                            } else {
                                spinner.setSelection(0);
                            }
                        }
                        break;
                    }
                }
            } else if ((this.amountField3 != null || this.valueField != null) && ((this.amountField3 != null && this.amountField3.hasFocus()) || (this.valueField != null && this.valueField.hasFocus())) && this.paymentModeSpinner != null) {
                if (index < this.paymentModeSpinner.getAdapter().getCount()) {
                    this.paymentModeSpinner.setSelection(index);
                } else {
                    this.paymentModeSpinner.setSelection(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Zeroes every item quantity, then notifies the adapter once after the loop.
     */
    private void resetQuantities(){
        try {
            if (this.productAdapter != null) {
                for (int i = 0; i < this.productAdapter.getCount(); i++) {
                    CatalogItem item = this.productAdapter.getItem(i);
                    if(item != null) {
                        item.setQuantity(0.0);
                    }
                }
                this.productAdapter.notifyDataSetChanged();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Shows the payment sum minus the order total with the session's decimal places, e.g. 2 builds
     * "%.2f". An empty main amount shows zero and skips the rest.
     */
    private void updateTotals() {
        if (amountField3.getText().toString().matches("")) {
            changeValueView.setText( String.format("%." + PosSession.getInstance(n()).getDecimalPlaces() +"f", 0.0));
            return;
        }
        double paymentSum;
        double orderTotal;
        double difference;

        // A comma is accepted as the decimal separator, e.g. "12,50" parses as 12.5.
        paymentSum = Double.parseDouble(amountField3.getText().toString().replace(",", "."));

        if (this.fontSize > 0) {
            int i = 0;
            do {
                EditText amountText = (EditText) this.nfceDialog.findViewById(3101 + i);
                ViewUtils.applyDecimalFormat(n(), amountText, 0);

                // Empty extra amount fields count as zero.
                if (!amountText.getText().toString().matches("")) {
                    paymentSum += Double.parseDouble(amountText.getText().toString().replace(",", "."));
                }

            } while (++i < this.fontSize);
        }

        orderTotal = sumItemTotals();

        // E.g. payments 50 + 30 against a total of 75.5 give 4.5, shown as change on green. A
        // negative value is shown as missing on red, and exactly zero uses the neutral border.
        difference = paymentSum - orderTotal;
        if (difference < 0.0) {
            changeBox.setBackground(n().getApplicationContext().getResources()
                    .getDrawable(R.drawable.border_box_red));
            changeTitleView.setText(getString(R.string.stMissing));
        } else if (difference > 0.0) {
            changeBox.setBackground(n().getApplicationContext().getResources()
                    .getDrawable(R.drawable.border_box_green));
            changeTitleView.setText(getString(R.string.stChange));
        } else {
            changeBox.setBackground(n().getApplicationContext().getResources()
                    .getDrawable(R.drawable.border_box));
            changeTitleView.setText(getString(R.string.stChange));
        }
        changeValueView.setText( String.format("%." + PosSession.getInstance(n()).getDecimalPlaces() +"f", difference));
    }

    /**
     * Only a sale with allocations is closed and replaced. Otherwise the toast is shown and an
     * exception aborts the caller.
     */
    private void ensureCashOpened() throws Exception {
        //////////////////////////////////////////////////////////////////
        // Finishes the running sale and starts a new one.
        // Fails when the cash register is not open or must be closed.
        //////////////////////////////////////////////////////////////////
        if(PosSession.getInstance(n()).hasAllocations()){
            // Offline mode submits the sale through the processor, and online mode only marks the
            // order disabled. This happens before getSale() is handed on and the session is
            // initialized again.
            if(settings.isOffline()){
                PaymentProcessor.getInstance(n()).submitSale(false, PosSession.getInstance(n()).getOperationMode());
            }else{
                OrderOperations.getInstance(n()).updateOrderStatus(PosConstants.ActivationState.DISABLED.getCode());
            }
            PaymentProcessor.getInstance(n()).setOrder(PosSession.getInstance(n()).getSale());
            PosSession.getInstance(n()).setDeviceListener(null);
            PosSession.getInstance(n()).initSession();
            PaymentProcessor.getInstance(n()).setCustomer(null);
            refreshSummary();
            resetQuantities();
            //Resetting products Adapter
            this.enabledItems = PosSession.getInstance(n()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
            filterProducts("");
        } else if(PosSession.getInstance(n()).isReady()){
            ViewUtils.showToast(n(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG );
            throw new Exception(getString(R.string.stCashMustCloseError));
        }else{
            ViewUtils.showToast(n(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG );
            throw new Exception(getString(R.string.stCashNotOpenedError));
        }
    }


    /**
     * Only fields whose views exist are read and validated; absent views give "". Every check
     * runs, so each empty field gets its error, and focus goes to the last failing field in check
     * order. Any failure throws to abort the caller.
     */
    private void validateAndSaveClient(g_2 nfceForm) throws Exception {
        String name = "";
        String docValue = "";
        String phoneVal = "";
        String emailVal = "";
        String cnpjVal = "";
        String addrVal = "";
        String bairroVal = "";
        String cityVal = "";
        String ufVal = "";
        String compVal = "";
        String cepVal = "";
        String cempresaVal = "";
        String extraVal = "";
        String emailExtraVal ="";

        if(this.clientNameEdit != null){
            name = this.clientNameEdit.getText().toString();
        }
        if(this.clientDocEdit != null){
            docValue = this.clientDocEdit.getText().toString();
        }
        if(this.clientPhoneEdit != null){
            phoneVal = this.clientPhoneEdit.getText().toString();
        }
        if(this.clientEmailEdit != null){
            emailVal = this.clientEmailEdit.getText().toString();
        }
        if(this.clientNumberEdit != null){
            cnpjVal = this.clientNumberEdit.getText().toString();
        }
        if(this.clientAddressEdit != null){
            addrVal = this.clientAddressEdit.getText().toString();
        }
        if(this.clientComplementEdit != null){
            compVal = this.clientComplementEdit.getText().toString();
        }
        if(this.cityField != null){
            cempresaVal = this.cityField.getText().toString();
        }
        if(this.clientNeighborhoodEdit != null){
            bairroVal = this.clientNeighborhoodEdit.getText().toString();
        }
        if(this.clientCityEdit != null){
            cityVal = this.clientCityEdit.getText().toString();
        }
        if(this.spinnerState != null){
            ufVal = String.valueOf(this.spinnerState.getSelectedItem());
        }
        if(this.clientStateEdit != null){
            cepVal = this.clientStateEdit.getText().toString();
        }
        if(this.clientExtraEdit != null){
            extraVal = this.clientExtraEdit.getText().toString();
        }
        if(this.emailField != null){
            emailExtraVal = this.emailField.getText().toString();
        }
        EditText focusView = null;
        boolean cancel = false;

        if(this.clientNameEdit != null){
            if ( name.isEmpty() ) {
                this.clientNameEdit.setError(getString(R.string.error_field_required));
                focusView = this.clientNameEdit;
                cancel = true;
            }
        }
        if(this.clientDocEdit != null){
            if ( docValue.isEmpty() ) {
                this.clientDocEdit.setError(getString(R.string.error_field_required));
                focusView = this.clientDocEdit;
                cancel = true;
            }
        }
        if(this.clientPhoneEdit != null){
            if ( phoneVal.isEmpty() ) {
                this.clientPhoneEdit.setError(getString(R.string.error_field_required));
                focusView = this.clientPhoneEdit;
                cancel = true;
            }
        }
        if(this.clientEmailEdit != null){
            if ( emailVal.isEmpty() ) {
                this.clientEmailEdit.setError(getString(R.string.error_field_required));
                focusView = this.clientEmailEdit;
                cancel = true;
            }
        }
        // The value from clientEmailEdit must be a valid CNPJ or CPF. An empty value fails here
        // too, so this error replaces the required one.
        if(this.clientEmailEdit != null){
            if ( !AppUtils.isValidCnpj(emailVal) && !AppUtils.isValidCpf(emailVal) ) {
                this.clientEmailEdit.setError(getString(R.string.error_invalid_number));
                focusView = this.clientEmailEdit;
                cancel = true;
            }
        }
        if(this.clientNumberEdit != null){
            if ( cnpjVal.isEmpty() ) {
                this.clientNumberEdit.setError(getString(R.string.error_field_required));
                focusView = this.clientNumberEdit;
                cancel = true;
            }
        }
        if(this.clientAddressEdit != null){
            if ( addrVal.isEmpty() ) {
                this.clientAddressEdit.setError(getString(R.string.error_field_required));
                focusView = this.clientAddressEdit;
                cancel = true;
            }
        }
        if(this.clientComplementEdit != null){
            if ( compVal.isEmpty() ) {
                this.clientComplementEdit.setError(getString(R.string.error_field_required));
                focusView = this.clientComplementEdit;
                cancel = true;
            }
        }
        if(this.cityField != null){
            if ( cempresaVal.isEmpty() ) {
                this.cityField.setError(getString(R.string.error_field_required));
                focusView = this.cityField;
                cancel = true;
            }
        }
        if (cancel) {
            if(focusView != null) {
                focusView.requestFocus();
            }
            throw new Exception();
        }
        Boolean actionResult = null;
        PaymentProcessor.getInstance(n()).hasSetting("NewClient");
        // With a name, the current client is updated, or a new organization is saved when there is
        // none. On success the lists are reloaded and the client is picked by name.
        if(!name.isEmpty()) {
            Organization offerCustomer = PaymentProcessor.getInstance(n()).getCurrentClient();
            if(offerCustomer != null){
                actionResult = PaymentProcessor.getInstance(n()).updateOrganization(offerCustomer.getIdOrganization(), docValue, phoneVal, emailVal, cnpjVal, addrVal, compVal, cempresaVal, bairroVal, cityVal, ufVal, cityIbge, cepVal, extraVal, emailExtraVal);
            }else{
                actionResult = PaymentProcessor.getInstance(n()).saveOrganization(name, docValue, phoneVal, emailVal, cnpjVal, addrVal, compVal, cempresaVal, bairroVal, cityVal, ufVal, cityIbge, cepVal, extraVal, emailExtraVal);
            }
            if(actionResult) {
                PosSession.getInstance(n()).loadOrganizations();
                this.clients = PosSession.getInstance(n()).getOrganizations();
                this.clientList = PosSession.getInstance(n()).getDrivers();
                String[] customerNames = new String[clientList.size()];
                for(int nIndex = 0; nIndex < clientList.size(); nIndex++) {
                    customerNames[nIndex] = clientList.get(nIndex).getLabel();
                    if (clientList.get(nIndex).getName().equals(name)) {
                        clientList.get(nIndex).getLabel();
                        // clients is read with the index found in clientList, so both lists must
                        // keep the same order.
                        PaymentProcessor.getInstance(n()).setCustomer(this.clients.get(nIndex));
                        break;
                    }
                }
                nfceForm.dismiss();
            }

        }else{
            // Without a name the document is looked up. A match is saved and selected; otherwise
            // only the document is saved and used as the search text. When name and document are
            // both empty the form stays open.
            if(!emailVal.isEmpty()) {
                Organization offerCustomer = PaymentProcessor.getInstance(n()).findCompanyByCode(emailVal);
                if(offerCustomer != null){
                    PaymentProcessor.getInstance(n()).saveCustomer(offerCustomer,"");
                    PaymentProcessor.getInstance(n()).setCustomer(offerCustomer);

                    String[] customerNames = new String[clientList.size()];
                    for(int nIndex = 0; nIndex < clientList.size(); nIndex++) {
                        customerNames[nIndex] = clientList.get(nIndex).getLabel();
                        if(clientList.get(nIndex).getDocument() != null && !clientList.get(nIndex).getDocument().isEmpty() && clientList.get(nIndex).getDocument().equals(emailVal)) {
                            clientList.get(nIndex).getLabel();
                            PaymentProcessor.getInstance(n()).setCustomer(this.clients.get(nIndex));
                            break;
                        }
                    }
                }else{
                    PaymentProcessor.getInstance(n()).saveCustomer(null,emailVal);
                    PaymentProcessor.getInstance(n()).setSearchText(emailVal);
                }
                nfceForm.dismiss();
            }
        }
    }

    /**
     * Clears the focus of the product search field.
     */
    private void clearSearchFocus() {
        try {
            if (this.productField != null && this.productField.hasFocus()) {
                this.productField.clearFocus();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Width starts as the sum of the group widths used by buttons of dialogType. If that exceeds
     * the screen it becomes twice cardWidth, and a dialog size entry for the type with width > 0
     * overrides both.
     */
    private void sizeDialogWindow(g_2 nfceDialog, String dialogType) {
        int dialogWidth = 0;
        int dialogHeight = 0;

        // Sum the widths of the button groups used by the buttons of that type
        for(int i = 0; i < settings.getButtons().size(); i++){
            if(settings.getButtons().get(i).getType().equals(dialogType)){
                int buttonId = settings.getButtons().get(i).getGroupId();
                for(int j=0; j < settings.getLayout().getGroups().size();j++){
                    if(buttonId == settings.getLayout().getGroups().get(j).getId()){
                        dialogWidth += settings.getLayout().getGroups().get(j).getWidth();
                        break;
                    }
                }
            }
        }
        //Calculating Base Dimensions
        Display display = n().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        // Real metrics include the system bars, so widthPixels is the full display width.
        display.getRealMetrics(outMetrics);
        int widthPixels = (int)outMetrics.widthPixels;
        int minTotalWidth = (int)this.cardWidth *2;
        // Falls back to two cards wide, e.g. cardWidth 300 gives 600 px.
        if (dialogWidth > widthPixels ) {
            dialogWidth = minTotalWidth;
        }
        // Dialog Size Configurations
        for(int k=0; k < settings.getDialogSizes().size();k++){
            if(settings.getDialogSizes().get(k).getType().equals(dialogType) && settings.getDialogSizes().get(k).getWidth() > 0){
                dialogWidth = settings.getDialogSizes().get(k).getWidth();
                dialogHeight = settings.getDialogSizes().get(k).getHeight();
                break;
            }
        }
        nfceDialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying the current attributes keeps every field not set below.
        layoutParams.copyFrom(nfceDialog.getWindow().getAttributes());
        // set width and height
        double spaceSize = (settings.getLayout().getSpacing()*2);
        layoutParams.width = ((dialogWidth) + (int)spaceSize);

        if(dialogHeight > 0) {
            // With a fixed height the top offset is half the unused screen width, e.g. 1080 px
            // screen and 600 px dialog gives y = 240.
            layoutParams.y = (int) ((widthPixels - dialogWidth) / 2f);
            layoutParams.height = ((dialogHeight) + ((int) spaceSize));
        }else{
            // Without a configured height the dialog wraps its content, placed 100 px below the
            // top because gravity is TOP.
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.y = 100;
        }
        nfceDialog.getWindow().setAttributes(layoutParams);
    }

}
