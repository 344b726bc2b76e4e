package app.pos.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import com.google.android.material.appbar.AppBarLayout;
import java.io.FileInputStream;
import java.util.ArrayList;

import br.com.torvelio.pdvdroid.R;

import broadcast.LocalBroadcasts;

import app.grid.GridAdapter;

import app.sync.ButtonStyle;
import app.sync.Category;
import app.sync.CategoryTree;
import app.sync.FiscalTextUtils;
import app.sync.IdLabel;
import app.sync.Organization;
import app.sync.PaymentMethod;
import app.sync.PaymentTransaction;
import app.sync.PosConstants;
import app.sync.PosOrder;
import app.sync.PosSession;
import app.sync.Product;
import app.sync.ProductOption;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.ServerAccount;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;

/**
 * Sales screen fragment: a product grid, an optional category strip, an optional search/barcode
 * field and the order totals, all configured from the session's ReceiptData.
 */
public class PosDialogFragment extends Fragment {

    /**
     * Static, so it is shared by every instance of this fragment and reassigned on each
     * onCreateView.
     */
    static ReceiptData settings;
    private int filterType;
    private int backCategoryId;
    private int currentCategoryId;
    private EditText clientPhoneEdit;
    private EditText clientEmailEdit;
    private GridView productGrid;
    private GridView categoryList;
    private boolean hasCatalog;
    private SharedPreferences preferences;
    private ProgressOverlay errorHandler;

    private LinearLayout bottomBar;
    private  CategoryTree catalogStore;

    private GridAdapter productAdapter;

    private ArrayList<ProductOption> searchEntries;
    private ArrayList<IdLabel> barcodes;
    private ArrayList<PosOrder> enabledItems;
    private ArrayList<ServerAccount> clientList;
    private ArrayList<Integer> itemIds;
    private ArrayList<Integer> categoryIds;

    private ArrayList<TransactionResponse>  allProducts;

    private ArrayList<PaymentMethod> paymentMethods;
    private ArrayList<Product> cashEntries;
    private ArrayList<Organization> clients;


    private ArrayList<Category> categories;

    private Spinner spinner;
    private androidx.appcompat.app.g_2 itemDialog;
    private androidx.appcompat.app.g_2 customerDialog2;

    private TextView totalText;
    private TextView discountView;
    private TextView itemsView;
    private TextView orderInfoView;
    private AutoCompleteTextView productField;


    private BroadcastReceiver keyReceiver;
    private androidx.appcompat.app.g_2 actionDialog;
    private androidx.appcompat.app.g_2 paymentDialog2;
    private androidx.appcompat.app.g_2 confirmDialog2;

    private LinearLayout headerLayout;
    private LinearLayout rootLayout;

    private int cardWidth;
    private int columnIndex;
    private ViewGroup.LayoutParams containerParams;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_layout_products_only, container, false);

        // immersive sticky full screen
        n().getWindow().getDecorView().setSystemUiVisibility(5894);
        final View decorView = n().getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Re-applies the same flags whenever the system clears
                        // SYSTEM_UI_FLAG_FULLSCREEN, such as when the user reveals the bars, so
                        // full screen returns after every reveal.
                        if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            decorView.setSystemUiVisibility(5894);
                        }
                    }
                });
        Toolbar toolbar = (view.findViewById(R.id.toolbar));
        toolbar.H(0, 0);
        ((AppCompatActivity)n()).setSupportActionBar(toolbar); // substitui actionbar

        if(((AppCompatActivity)n()).B() != null)
            ((AppCompatActivity)n()).B().s(false);
        preferences = n().getPreferences(Context.MODE_PRIVATE);
        settings = PosSession.getInstance(view.getContext()).getServer();

        if(settings.getTypeCode() == 1){
            // Type code 1 keeps the display awake for as long as this window is visible.
            n().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The value goes to Color.parseColor, for example "#FF5722". An unparseable string throws
        // IllegalArgumentException, which is caught, so the layout colours stay unchanged. If the
        // toolbar call throws, the main layout is not coloured either.
        if(settings.getPhone() != null && !settings.getPhone().isEmpty()){
            try{
                toolbar.setBackgroundColor(Color.parseColor( settings.getPhone() ));
                CoordinatorLayout mainLayout = view.findViewById(R.id.Main);
                mainLayout.setBackgroundColor(Color.parseColor(settings.getPhone()));
            }catch(Exception ex){
                    ex.printStackTrace();
            }
        }

        paymentMethods = PosSession.getInstance(n()).getBranches();
        cashEntries = PosSession.getInstance(n()).getInstallments();
        clients = PosSession.getInstance(n()).getOrganizations();
        clientList = PosSession.getInstance(n()).getDrivers();
        enabledItems = PosSession.getInstance(n()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());

        productGrid = view.findViewById(R.id.gvProducts);

        // A single value does two jobs here. Any value of 0 or less hides the category panel. A
        // positive value also becomes the strip's height in pixels, so 120 gives a 120 px scroll
        // row.
        hasCatalog = settings.getCashierCode() > 0;

        LinearLayout catalogPanel = view.findViewById(R.id.llGroupsWrapper);
        int catalogHeight = 0;
        if(hasCatalog){
            categoryList = view.findViewById(R.id.gvGroups);

            bottomBar = view.findViewById(R.id.llGroups);
            containerParams = bottomBar.getLayoutParams();
            HorizontalScrollView hcaTScroll = view.findViewById(R.id.hsvGroups);
            catalogHeight = settings.getCashierCode();
            LinearLayout.LayoutParams scrollParams =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            catalogHeight,
                            1);

            hcaTScroll.setLayoutParams(scrollParams);
        } else{
            catalogPanel.setVisibility(View.GONE);
        }

        itemIds = new ArrayList<Integer>();
        categoryIds = new ArrayList<Integer>();


        categories = PosSession.getInstance(n()).getProductGroups();
        catalogStore = PosSession.getInstance(n()).getFirstGroupOrder();
        allProducts = PosSession.getInstance(n()).getTaxes();

        barcodes = PosSession.getInstance(n()).getPayments();
        searchEntries = PosSession.getInstance(n()).getDiscounts();


        // Matches the category name ignoring case, and the first match wins. If nothing matches,
        // filterType keeps its current value, which is 0 on a new instance.
        if(settings.getOpen() != null && !settings.getOpen().isEmpty()){

            for(int i =0; i < categories.size(); i++){

                if(categories.get(i).getName().toUpperCase().equals(settings.getOpen().toUpperCase())){
                    filterType = categories.get(i).getId();
                    break;
                }
            }

        }


        backCategoryId = 0;
        currentCategoryId = 0;

        if(hasCatalog){
            PosSession.getInstance(n()).checkBaseGroup(filterType);
        }

        // keep only products whose type is in the current tree, collecting barcodes and search entries
        ArrayList<TransactionResponse> filtered = new ArrayList<>();
        ArrayList<IdLabel> barcodesTemp = new ArrayList<>();
        ArrayList<ProductOption> searchEntriesTemp = new ArrayList<>();
        for(int i = 0; i < allProducts.size(); i++){
            if(isTypeInTree(allProducts.get(i).getCardType()))
            {
                filtered.add(allProducts.get(i));

                if(allProducts.get(i).getReceipt() != null &&
                        !allProducts.get(i).getReceipt().isEmpty() &&
                        !containsName(allProducts.get(i).getReceipt(), barcodesTemp)){
                    barcodesTemp.add(new IdLabel(allProducts.get(i).getCode(), allProducts.get(i).getReceipt()));
                }
                if(!containsCode(allProducts.get(i).getPaymentMode(), searchEntriesTemp))
                {
                    searchEntriesTemp.add(new ProductOption(allProducts.get(i).getCode(), allProducts.get(i).getMessage(), allProducts.get(i).getAuthorizationCode(), allProducts.get(i).getAmount(), allProducts.get(i).getPaymentMode()));
                }
            }
        }
        // The barcode and search lists read from the session above are replaced here. From now on,
        // only in-tree products can be scanned, searched or listed.
        allProducts = filtered;
        barcodes = barcodesTemp;
        searchEntries = searchEntriesTemp;


        // Reloads the XML configuration when the button styles are missing, then re-reads settings
        // so the lookup below sees the reloaded values.
        if(settings == null || settings.getCustomer() == null || settings.getCustomer().getButtons() == null){
            PosSession.getInstance(n()).loadXmlConfig();
            settings = PosSession.getInstance(n()).getServer();
        }
        if(settings != null && settings.getCustomer() != null){
            // The first ButtonStyle of type 0 supplies the column index and card width. If there
            // is none, both stay 0.
            for(int i = 0; i < settings.getCustomer().getButtons().size(); i++){
                if(((ButtonStyle) settings.getCustomer().getButtons().get(i)).getType() == 0){
                    columnIndex = ((ButtonStyle) settings.getCustomer().getButtons().get(i)).getColumnIndex();
                    cardWidth = ((ButtonStyle) settings.getCustomer().getButtons().get(i)).getWidth();
                    break;
                }
            }
        }


        refreshProductList();


        ImageView logoView = view.findViewById(R.id.orderListLogo);

        Bitmap logoBitmap = null;

        try{
            // The logo is optional. A missing or unreadable file is caught and the view keeps its
            // layout image. A null bitmap from decodeStream is skipped below.
            FileInputStream fis = n().openFileInput("logo-black.png");
            logoBitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }

        if(logoBitmap != null){
            logoView.setImageBitmap(logoBitmap);
        }

        errorHandler = new ProgressOverlay(n());


        totalText = (TextView)view.findViewById(R.id.tvTotal);
        itemsView = (TextView)view.findViewById(R.id.tvItems);
        discountView = (TextView)view.findViewById(R.id.tvDiscount);
        rootLayout = view.findViewById(R.id.llOrderInfo);
        orderInfoView = view.findViewById(R.id.tvOrderInfo);

        // 0 means unset and falls back to 14 sp. Values and their labels share one size so rows
        // line up.
        int limit = settings.getQuantityDecimals();
        if(limit == 0)
            limit = 14;

        totalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, limit);
        itemsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, limit);
        discountView.setTextSize(TypedValue.COMPLEX_UNIT_SP, limit);
        orderInfoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, limit);

        TextView totalLabel = (TextView)view.findViewById(R.id.tvTotalInfo);
        TextView itemsLabel = (TextView)view.findViewById(R.id.tvItemsInfo);
        TextView discountLabel = (TextView)view.findViewById(R.id.tvDiscountInfo);

        totalLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, limit);
        itemsLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, limit);
        discountLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, limit);
        refreshSummary();


        headerLayout = view.findViewById(R.id.llSearchProduct);

        if(settings.isVerified() || settings.isNeedsSignature() ||
                settings.isApproved()){
            headerLayout.setVisibility(View.VISIBLE);

            productField = (AutoCompleteTextView)view.findViewById(R.id.actvSearchProduct);
            configureKeyboard(productField);



            productField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });

            // Same rule as the totals: 0 falls back to 14 sp.
            int searchTextSize = settings.getSearchTextSize();
            if(searchTextSize == 0)
                searchTextSize = 14;
            productField.setTextSize(TypedValue.COMPLEX_UNIT_SP, searchTextSize);

            ArrayList<PaymentTransaction> transacoes = PosSession.getInstance(n()).getTerminals2();
            if(settings.getStartTime() != PosConstants.SearchDisplayMode.NONE.getCode()){

                if(settings.getStartTime() == PosConstants.SearchDisplayMode.FILTER.getCode()){
                    // set dynamic filter search product
                    productField.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            String query = s.toString();

                            if(!query.isEmpty()){
                                    refreshItems(query);
                            }else{
                                refreshProductList();
                            }
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                }else{
                    ArrayList<String> valuesList = new ArrayList<String>();
                    if(settings.getStartTime() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION_PRICE.getCode()
                            || settings.getStartTime() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION_PRICE.getCode() ){

                        if(settings.isVerified()){
                            for(int i = 0; i < searchEntries.size(); i++){
                                // Each entry reads "label - price R$". The price uses
                                // getSettingsLimit() decimals, so a limit of 2 with amount 3.5
                                // gives "3.50", or "3,50" under a comma-decimal default locale.
                                valuesList.add(searchEntries.get(i).getName()+ " - " +
                                        String.format("%."+ PosSession.getInstance(n()).getSettingsLimit()+ "f",
                                                transacoes.get(i).getAmount()) + " R$" );
                            }
                        }else{
                            for(int i = 0; i < searchEntries.size(); i++){
                                valuesList.add(searchEntries.get(i).getDescription() + " - " +
                                        String.format("%."+ PosSession.getInstance(n()).getSettingsLimit()+ "f",
                                                transacoes.get(i).getAmount()) + " R$" );
                            }
                        }


                    }else if(settings.getStartTime() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION.getCode()
                            || settings.getStartTime() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION.getCode() ){

                        if(settings.isVerified()){
                            for(int i = 0; i < searchEntries.size(); i++){
                                valuesList.add(searchEntries.get(i).getName());
                            }
                        }else{
                            for(int i = 0; i <  searchEntries.size(); i++){
                                valuesList.add(searchEntries.get(i).getDescription());
                            }
                        }

                    }


                    if(settings.getStartTime() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION.getCode() ||
                            settings.getStartTime() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION_PRICE.getCode()){
                        // auto complete
                        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>( n(),
                                R.layout.dropdown_item, R.id.text1, valuesList.toArray());

                        productField.setAdapter(adapter);
                        productField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                                clearSearchFocus();
                                String itemValue = adapter.getItemAtPosition(position).toString();
                                // Takes the text before the first " - " to undo the price suffix
                                // added when the list was built. The match uses name or
                                // description by the same isVerified() choice as the list.
                                String name = itemValue.split(" - ")[0];
                                productField.setText("");

                                for(int i =0; i < searchEntries.size(); i++){
                                    if(name.equals(settings.isVerified() ? searchEntries.get(i).getName() : searchEntries.get(i).getDescription())){

                                        // The chosen id is passed to handleCartItem as the only
                                        // element of itemIds.
                                        itemIds.clear();
                                        itemIds.add(searchEntries.get(i).getId());
                                        handleCartItem(0);
                                        break;
                                    }
                                }
                            }
                        });

                    }else if(settings.getStartTime() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION.getCode() ||
                            settings.getStartTime() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION_PRICE.getCode()) {
                        // full screen dropdown
                    } else if(settings.getStartTime() == PosConstants.SearchDisplayMode.SEARCH_DIALOG.getCode()){
                       // search dialog
                    }




                }

            }




            // A view holds one OnKeyListener, so when isApproved() is set this replaces the
            // handleKeyEvent listener set above for this field.
            if(settings.isApproved()){
                productField.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Newlines are removed, the text is trimmed and only digits are kept. If
                        // nothing is left, nothing happens and the field keeps its text.
                        if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
                            String searchText = productField.getText().toString();
                            searchText = searchText.replace("\n", "");
                            searchText = searchText.trim();

                            final String inputText = FiscalTextUtils.digitsOnly(searchText);

                            boolean isBarcodeFound = false;
                            if(!inputText.isEmpty()){
                                for(int i = 0; i < barcodes.size(); i++){
                                    // Compares against the trimmed label, and the first matching
                                    // barcode wins.
                                    if(barcodes.get(i).getLabel() != null && !barcodes.get(i).getLabel().isEmpty() &&
                                            barcodes.get(i).getLabel().trim().equals(inputText)) {
                                        isBarcodeFound = true;
                                        itemIds.clear();
                                        itemIds.add(barcodes.get(i).getLabelId());
                                        handleCartItem(0);
                                        productField.setText("");

                                        try{
                                            InputMethodManager inputManager = (InputMethodManager) n().getSystemService(
                                                    Context.INPUT_METHOD_SERVICE);
                                            inputManager.hideSoftInputFromWindow(productField.getWindowToken(), 0);
                                            // Both paths break, so only one product is added even
                                            // when hiding the keyboard fails.
                                            break;
                                        }catch(Exception ex){
                                            ex.printStackTrace();
                                            break;
                                        }
                                    }
                                }

                                // An unmatched code shows the digits that were searched and clears
                                // the field for the next scan.
                                if(!isBarcodeFound){
                                    ViewUtils.showToast(n(),
                                            String.format(getString(R.string.error_product_barcode_not_found), inputText),
                                            Toast.LENGTH_LONG);

                                    productField.setText("");
                                }
                            }

                        }
                        // Returning false lets the field's default key handling still run.
                        return false;
                    }
                });
            }


        }else{
            AppBarLayout appBarLayout = view.findViewById(R.id.appBarLayout);
            appBarLayout.setVisibility(View.GONE);
        }



        // A width of 0 or less keeps the column width from the layout.
        int currentImagesInRow = settings.getCustomer().getColumnWidth();
        if(currentImagesInRow > 0){
            productGrid.setColumnWidth(currentImagesInRow);
        }

        productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                view.setSelected(true);
                View selectedView = productGrid.getChildAt(position);
                if(selectedView != null)
                    selectedView.setSelected(true);
                clearSearchFocus();
                // The grid position is passed straight to handleCartItem as the item index.
                int itemId = position;
                handleCartItem(itemId);

            }
        });


        if(hasCatalog){
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                    clearSearchFocus();
                    itemView.setSelected(true);

                    // view here is the fragment's root captured from onCreateView, not the clicked
                    // item, which is itemView.
                    HorizontalScrollView groupsScroll = view.findViewById(R.id.hsvGroups );
                    groupsScroll.scrollTo(0, 0);

                    // If categoryIds is empty, the current category stays as it is, but the
                    // tracker reset and list refresh still run.
                    if(categoryIds.size() > 0)
                        currentCategoryId = categoryIds.get(position);

                    PosSession.getInstance(n()).initTracker();
                    refreshProductList();

                }
            });
        }

        buildProductButtons(view, catalogHeight);


        // Key events arrive as local broadcasts with the action "KEY_DOWN" and go to keyReceiver.
        LocalBroadcasts.getInstance(n()).registerReceiver(keyReceiver, new IntentFilter("KEY_DOWN"));

        runDialogCommands("ProductWindow", "");


        return view;
    }

}
