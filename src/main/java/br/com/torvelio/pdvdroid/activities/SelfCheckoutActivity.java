package br.com.torvelio.pdvdroid.activities;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import br.com.torvelio.pdvdroid.R;
import app.sync.ButtonEntry;
import app.sync.Category;
import app.sync.CancelReason;
import app.sync.CategoryTree;
import app.sync.CheckoutState;
import app.sync.IdLabel;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosSession;
import app.sync.Product;
import app.sync.ProductOption2;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.ViewUtils;

public class SelfCheckoutActivity extends AppCompatActivity {

    private volatile boolean dialogShowing = false;
    private boolean dialogOpen;
    private boolean pendingRefresh;

    Thread worker = null;
    ImageView scanButton;
    private g_2 addDialog;
    private g_2 itemDialog2;
    private LinearLayout detailsLayout2;

    private ListView productList;

    private double currentItemPrice = 0.0;
    private ArrayList<ButtonEntry> buttonEntries = new ArrayList<>();
    private Spinner saleSpinner;
    private TextView totalView;
    private int baseSize;
    private int lastPosition;

    private ArrayList<Product> items;
    private ArrayList<PaymentMethod> paymentMethods;
    private int paymentMethodId = 0;
    private CheckoutState checkoutState;
    private ArrayList<Category> categoryList;
    private CategoryTree menuData;
    private ArrayList<IdLabel> groupList;
    private LinearLayout productWindowLayout;
    private LinearLayout detailsLayout;
    private int pendingStep;
    private int paymentIndex;
    private  int itemType;
    private int currentId;
    private GridView categoryGrid;
    private LinearLayout categoryContainer;
    private GridView productGrid;
    private int columnOffset;
    int pendingProductId = 0;
    int pendingOrderId = 0;
    private g_2 itemDialog;
    private g_2 paymentDialog;
    private g_2 itemAmountDialog;
    private g_2 discountDialog;
    private g_2 observationDialog;
    private g_2 priceDialog;
    private g_2 cancelDialog;
    private g_2 optionDialog;
    private g_2 checkoutDialog;
    g_2 menuDialog;
    private g_2 loginDialog;
    private g_2 messageDialog;
    private g_2 passwordDialog;
    private g_2 quantityDialog;

    public static Activity currentActivity;
    /**
     * Being static, this value is shared by every instance of the activity for the life of the
     * process.
     */
    static ReceiptData xmlConfig;
    private LinearLayout actionBarLayout;
    private Runnable dismissRunnable;

    private Handler handler;
    private EditText discountField;
    private TextView paymentTotalText;
    private TextView paymentItemsText;
    private TextView paymentDiscountText;
    Handler timeoutHandler;
    Runnable timeoutRunnable;
    private int contentHeight;
    private String deferredCommands;
    long lastTapTime;
    private int selectedIndex;

    private ProgressOverlay cancelGuard;
    private EditText discountInput;
    private EditText quantityInput;
    private EditText priceInput;
    private String pendingDialogTag;

    private ArrayList<CancelReason> cancelableSales;
    TextView infoText;

    volatile boolean ready = false;
    private boolean hasGroups;
    private String pendingMessage = "";
    private EditText passwordField;
    private TextView itemQuantityInfo;
    private TextView itemPriceInfo;
    public boolean isNewItem;
    private ArrayList<ProductOption2> optionItems;
    private EditText quantityField;
    private EditText observationField;
    private ArrayList<Integer> comboIndexes;
    private ViewGroup.LayoutParams gridLayoutParams;
    private ArrayList<Integer> selectedIds;
    private ArrayList<Integer> gridItemIds;
    private int visibleCount = 10;
    private GridView subcategoryGrid;

    /**
     * Removing a runnable that is not pending has no effect.
     */
    private void cancelScheduledUpdate() {
        handler.removeCallbacks(dismissRunnable);
    }

    // Returns the id of the category whose direct children contain targetId, searching the tree recursively.
    private int findParentCategoryId(JSONArray children, int targetId) {
        // Returns 0 when no parent is found, so a parent whose own id is 0 cannot be told apart
        // from "not found".
        int result = 0;
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            JSONArray sub = child.optJSONArray("children");
            if (sub != null) {
                // The loop goes on after a match, so a later sibling holding targetId overwrites
                // an earlier result.
                for (int j = 0; j < child.optJSONArray("children").length(); j++) {
                    JSONObject subChild = child.optJSONArray("children").optJSONObject(j);
                    int code = subChild.optInt("id", 0);
                    if (code == targetId) {
                        result = child.optInt("id", 0);
                    }
                }
                // The search only goes deeper while nothing has been found at this level or in an
                // earlier branch.
                if (result == 0) {
                    result = findParentCategoryId(child.optJSONArray("children"), targetId);
                }
            }
        }
        return result;
    }

    private void subtractFromItemAmount(String amount) {
        try {
            // Commas become dots before parsing because Double.parseDouble only accepts a dot as
            // the decimal separator, so "1,5" parses as 1.5. An empty or null amount counts as 0.
            double value = Double.parseDouble((amount == null || amount.isEmpty() ? "0" : amount).replace(",", "."));
            if (itemDialog != null && itemDialog.isShowing() && itemQuantityInfo != null) {
                String text = itemQuantityInfo.getText().toString().replace(",", ".");
                double current = Double.parseDouble(text.isEmpty() ? "0" : text) - value;
                // Inside the item dialog the quantity never drops below 1. For example, 1.5 minus
                // 2 becomes 1, not 0.
                if (current < 1) {
                    current = 1;
                }
                // String.format uses the default locale, so the text written here may contain a
                // comma. The comma-to-dot replacement above is what lets this value be parsed back
                // on the next call.
                itemQuantityInfo.setText(String.format("%." + PosSession.getInstance(this).getFormatDecimalPlaces() + "f", current));
                // At a quantity of 1 the label is hidden, so it only shows once the quantity is
                // above one.
                if (current <=1) {
                    itemQuantityInfo.setVisibility(View.INVISIBLE);
                } else {
                    itemQuantityInfo.setVisibility(View.VISIBLE);
                }

                if (itemPriceInfo != null) {
                    // The shown total is the unit price times the new quantity. For example, 2.50
                    // × 3 = 7.50, printed with the configured number of decimal places.
                    double total = currentItemPrice * current;
                    itemPriceInfo.setText("R$ " + String.format("%." + PosSession.getInstance(this).getFormatDecimalPlaces() + "f", total));
                }
                return;
            }
            // The branches are checked in a fixed order: the open item dialog first, then a
            // focused input field, then the sale amount in the session. Only the first match is
            // changed.
            EditText field = getFocusedItemField();
            ViewUtils.applyDecimalFormat(SelfCheckoutActivity.this, field, 1);

            if (field != null) {
                String text = field.getText().toString().replace(",", ".");
                double current = Double.parseDouble(text.isEmpty() ? "0" : text) - value;
                if (current < 0) current = 0;
                field.setText(String.format("%." + PosSession.getInstance(this).getFormatDecimalPlaces() + "f", current));
                return;
            }

            // The session amount is only reduced while it is positive, and it is clamped at 0.
            // After that the sale item and the totals are refreshed.
            if (PosSession.getInstance(this).getSession().getItemAmount() > 0) {
                double current = PosSession.getInstance(this).getSession().getItemAmount() - value;
                if (current < 0) current = 0;
                PosSession.getInstance(this).getSession().setItemAmount(current);
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).updateSaleItem();
                refreshTotals();
            }
        } catch (Exception e) {
            // Any parse failure ends the call with nothing changed past the point of failure.
            e.printStackTrace();
        }
    }

    /**
     * Returns the "children" array of the node whose id is targetId, searching the whole tree.
     * Nodes without children are never matched, so a leaf id gives null.
     */
    private JSONArray findChildrenArray(JSONArray children, int targetId) {
        JSONArray result = null;
        try {
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.optJSONObject(i);
                JSONArray sub = child.optJSONArray("children");
                if (sub != null) {
                    int code = child.optInt("id", 0);
                    if (code == targetId) {
                        result = child.optJSONArray("children");
                    }
                    // Once a match is found, deeper branches are no longer searched. A later
                    // sibling with the same id still replaces the result.
                    if (result == null) {
                        result = findChildrenArray(sub, targetId);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the search and returns whatever was found so far, possibly null.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Decreases the amount in the focused payment field, or otherwise the session payment amount.
     * Both are clamped at 0.
     */
    private void subtractFromPaymentAmount(String amount) {
        try {
            double value = Double.parseDouble((amount == null || amount.isEmpty() ? "0" : amount).replace(",", "."));
            EditText field = getFocusedPaymentField();
            ViewUtils.applyDecimalFormat(SelfCheckoutActivity.this, field, 0);

            if (field != null) {
                String text = field.getText().toString().replace(",", ".");
                double current = Double.parseDouble(text.isEmpty() ? "0" : text) - value;
                if (current < 0) current = 0;
                field.setText(String.format("%." + PosSession.getInstance(this).getFormatDecimalPlaces() + "f", current));
                return;
            }

            if (PosSession.getInstance(this).getSession().getPaymentAmount() > 0) {
                double current = PosSession.getInstance(this).getSession().getPaymentAmount() - value;
                if (current < 0) current = 0;
                PosSession.getInstance(this).getSession().setPaymentAmount(current);
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).updateSaleItem();
                refreshTotals();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Collects the products of the selected category and of its subcategories, down to four levels.
    private ArrayList<Product> getCategoryProducts() {
        ArrayList<Product> result = new ArrayList<>();
        try {
            // pendingStep holds the selected category id. 0 means nothing is selected, and the
            // result is then an empty list.
            if (menuData == null || pendingStep == 0) {
                return result;
            }

            int categoryId = pendingStep;

            // Products directly in the selected category come first. Products in subcategories
            // follow in tree order, branch by branch.
            for(int i = 0; i < items.size(); i++) {
                if (items.get(i).getCategoryId() == categoryId) {
                    result.add(items.get(i));
                }
            }

            JSONArray rootChildren = new JSONArray(menuData.getJson());

            for (int i = 0; i < rootChildren.length(); i++) {
                JSONObject rootCategory = rootChildren.optJSONObject(i);
                JSONArray categoryChildren = rootCategory.optJSONArray("children");
                int topCategoryId = rootCategory.optInt("id", 0);

                // Only a top-level category is expanded. If the selected id belongs to a deeper
                // node, only its direct products from the loop above are returned.
                if (topCategoryId != categoryId || categoryChildren == null) {
                    continue;
                }

                for (int j = 0; j < categoryChildren.length(); j++) {
                    JSONObject secondLevel = categoryChildren.optJSONObject(j);
                    int secondLevelId = secondLevel.optInt("id", 0);

                    for(int k = 0; k < items.size(); k++) {
                        if (items.get(k).getCategoryId() == secondLevelId) {
                            result.add(items.get(k));
                        }
                    }

                    JSONArray secondLevelChildren = secondLevel.optJSONArray("children");
                    if (secondLevelChildren != null) {
                        for (int k = 0; k < secondLevelChildren.length(); k++) {
                            JSONObject thirdLevel = secondLevelChildren.optJSONObject(k);
                            int thirdLevelId = thirdLevel.optInt("id", 0);

                            for(int l = 0; l < items.size(); l++) {
                                if (items.get(l).getCategoryId() == thirdLevelId) {
                                    result.add(items.get(l));
                                }
                            }

                            JSONArray thirdLevelChildren = thirdLevel.optJSONArray("children");
                            if (thirdLevelChildren != null) {
                                for (int l = 0; l < thirdLevelChildren.length(); l++) {
                                    JSONObject fourthLevel = thirdLevelChildren.optJSONObject(l);
                                    int fourthLevelId = fourthLevel.optInt("id", 0);

                                    for(int m = 0; m < items.size(); m++) {
                                        if (items.get(m).getCategoryId() == fourthLevelId) {
                                            result.add(items.get(m));
                                        }
                                    }

                                    JSONArray fourthLevelChildren = fourthLevel.optJSONArray("children");
                                    if (fourthLevelChildren != null) {
                                        for (int m = 0; m < fourthLevelChildren.length(); m++) {
                                            // This is the deepest level visited. Children of these
                                            // nodes are not read.
                                            int leafId = fourthLevelChildren.optJSONObject(m).optInt("id", 0);

                                            // Every node rescans the full product list. If two
                                            // nodes share an id, the same product is added twice.
                                            for(int n = 0; n < items.size(); n++) {
                                                if (items.get(n).getCategoryId() == leafId) {
                                                    result.add(items.get(n));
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
        } catch (Exception e) {
            // If menuData holds invalid JSON, the directly matched products are still returned.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The dialogs are checked in this order: price, discount, password. Returns null when none of
     * their fields has focus, and callers then fall back to the session amount.
     */
    private EditText getFocusedPaymentField() {
        try {
            if (priceDialog != null && priceDialog.isShowing()) {
                if (priceInput != null && priceInput.hasFocus()) {
                    return priceInput;
                }
                if (quantityField != null && quantityField.hasFocus()) {
                    return quantityField;
                }
            }
            if (discountDialog != null && discountDialog.isShowing()) {
                if (priceInput != null && priceInput.hasFocus()) {
                    return priceInput;
                }
            }
            if (passwordDialog != null && passwordDialog.isShowing()) {
                if (quantityInput != null && quantityInput.hasFocus()) {
                    return quantityInput;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The sale list is refreshed before the totals are computed, so both show the same items.
     */
    private void refreshTotals() {
        refreshSaleList();
        double total = computeTotal();
        // The total uses getFormatDecimalPlaces, while the item summary uses getDecimalPlaces.
        // These are separate settings.
        paymentTotalText.setText(String.format("%." + PosSession.getInstance(this).getFormatDecimalPlaces() + "f", total));
        paymentItemsText.setText(buildItemsSummary());
        hasGroups = false;
    }

    private EditText getFocusedItemField() {
        try {
            if (priceDialog != null && priceDialog.isShowing()) {
                if (discountInput != null && discountInput.hasFocus()) {
                    return discountInput;
                }
            }
            if (itemAmountDialog != null && itemAmountDialog.isShowing()) {
                if (discountInput != null && discountInput.hasFocus()) {
                    return discountInput;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The name must match exactly, and case counts. xmlConfig must already be loaded.
     */
    private boolean hasPaymentMethod(String name) {
        for (int i = 0; i < xmlConfig.getPaymentOptions().size(); i++) {
            if(xmlConfig.getPaymentOptions().get(i).getName().equals(name))
                return true;
        }
        return false;
    }

    /**
     * Gives the line count followed by the summed quantity. For example, quantities 1, 2 and 0.5
     * with 2 decimal places give "3 (3.50)".
     */
    private String buildItemsSummary() {
        double aux = 0;
        for (int id = 0; id < PosSession.getInstance(this).getSale().getItems().size(); id++) {
            aux += PosSession.getInstance(this).getSale().getItems().get(id).getQuantity();
        }
        return PosSession.getInstance(this).getSale().getItems().size() + " (" + String.format("%." + PosSession.getInstance(this).getDecimalPlaces() + "f", aux) + ")";
    }

    private ArrayList<Product> getSortedCategoryProducts() {
        ArrayList<Product> products = getCategoryProducts();
        // The list is sorted by descending price. Collections.sort is stable, so products with
        // equal prices keep their collection order.
        Collections.sort(products, new Comparator<Product>() {
            @Override
            public int compare(Product left, Product right) {
                return Double.compare(right.getPrice(), left.getPrice());
            }
        });
        return products;
    }

    /**
     * Sums the line totals of the current sale. An empty sale gives 0.
     */
    private double computeTotal() {
        double sum = 0;
        for (int id = 0; id < PosSession.getInstance(this).getSale().getItems().size(); id++) {
            sum += PosSession.getInstance(this).getSale().getItems().get(id).getTotalPrice();
        }
        return sum;
    }

    private void applyFullscreenFlags(g_2 dialog) {
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // requestFeature throws once the window content has been set, so this must run before the
        // dialog builds its view.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // The cutout mode field only exists from API 28 onwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
        }
        // Sticky immersive mode lets the bars reappear briefly after a swipe and then hide again.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }

    private void hideKeyboard() {
        // Does nothing when no view has focus.
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void showProductWindow() {
        populateWindow("ProductWindow");
        productWindowLayout.setVisibility(View.GONE);
        productList.setVisibility(View.GONE);
        detailsLayout.setVisibility(View.GONE);
        actionBarLayout.setVisibility(View.GONE);
        detailsLayout2.setVisibility(View.VISIBLE);

        int size = xmlConfig.getScanTextSize();
        // A size of 0 means not configured, and 42sp is used instead.
        if (size == 0) {
            size = 42;
        }
        TextView text = findViewById(R.id.tvScan);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        String nfeKey = xmlConfig.getNfeKey();
        if (nfeKey != null && !nfeKey.isEmpty()) {
            text.setText(nfeKey);
        }

        ImageView image = findViewById(R.id.ivScan);
        String address = xmlConfig.getAddress();

        if (address != null && !address.isEmpty()) {
            // The file name is the lowercased value. A PNG is tried before a GIF, and if neither
            // exists the image is left as it is.
            String name = address.toLowerCase();
            String path = getExternalFilesDir(null) + String.format("/custom/%s.png", name);
            File file = new File(path);
            if (file.exists()) {
                image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            } else {
                path = getExternalFilesDir(null) + String.format("/custom/%s.gif", name);
                file = new File(path);
                if (file.exists()) {
                    // Glide is used for the GIF because BitmapFactory decodes only a single frame.
                    Glide.with(this)
                            .load(file)
                            .into(image);
                }
            }
        }
    }

    private void initViews() {
        visibleCount = xmlConfig.getCustomer().getVisibleCount();
        gridItemIds = new ArrayList<>();
        comboIndexes = new ArrayList<>();

        LinearLayout root = findViewById(R.id.llMainWindow);
        String mark = xmlConfig.getMark();
        if (mark != null && !mark.isEmpty()) {
            try {
                // Color.parseColor throws on an unrecognised value. The background then keeps its
                // layout default.
                root.setBackgroundColor(Color.parseColor(mark));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        productWindowLayout = findViewById(R.id.llMainWindowButtons);
        detailsLayout = findViewById(R.id.llProducts);
        productGrid = findViewById(R.id.gvProducts);
        detailsLayout2 = findViewById(R.id.llScanInfo);
        actionBarLayout = findViewById(R.id.llInfo);

        String phone = xmlConfig.getPhone();
        if (phone != null && !phone.isEmpty()) {
            try {
                detailsLayout.setBackgroundColor(Color.parseColor(phone));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Tapping the scan screen switches to the product screen, with the sale list and the info
        // bar hidden.
        detailsLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailsLayout2.setVisibility(View.GONE);
                detailsLayout.setVisibility(View.VISIBLE);
                productList.setVisibility(View.GONE);
                actionBarLayout.setVisibility(View.GONE);

                populateWindow("ProductWindow");
                productWindowLayout.setVisibility(View.VISIBLE);
            }
        });

        paymentMethods = PosSession.getInstance(this).getBranches();
        categoryList = PosSession.getInstance(this).getProductGroups();
        menuData = PosSession.getInstance(this).getFirstGroupOrder();
        items = PosSession.getInstance(this).getTaxes();
        groupList = PosSession.getInstance(this).getPayments();

        ArrayList<Product> visibleProducts = new ArrayList<>();
        ArrayList<IdLabel> groups = new ArrayList<>();

        // Only products whose category appears in the category tree are kept. Products with a
        // non-empty name also become entries in the new group list.
        for(int i = 0; i < items.size(); i++) {
            if (!isInCategoryTree(items.get(i).getCategoryId())) {
                continue;
            }

            visibleProducts.add(items.get(i));

            if (items.get(i).getName() != null && !items.get(i).getName().isEmpty()) {
                groups.add(new IdLabel(items.get(i).getId(), items.get(i).getName()));
            }
        }

        // Both lists are replaced here, so every step below sees only the filtered products.
        items = visibleProducts;
        groupList = groups;

        productList = (ListView) findViewById(R.id.lvItens);

        paymentTotalText = findViewById(R.id.tvTotal);
        paymentItemsText = findViewById(R.id.tvItems);
        paymentDiscountText = findViewById(R.id.tvDiscount);

        int size = xmlConfig.getSequence();
        // A size of 0 means not configured, and 14sp is used for all six labels.
        if (size == 0) {
            size = 14;
        }
        paymentTotalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        paymentItemsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        paymentDiscountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        TextView totalText = findViewById(R.id.tvTotalInfo);
        TextView itemsText = findViewById(R.id.tvItemsInfo);
        TextView discountText = findViewById(R.id.tvDiscountInfo);
        totalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        itemsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        discountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        // The configuration is reloaded when it or its button list is absent.
        boolean loadConfig = xmlConfig == null || xmlConfig.getCustomer() == null || xmlConfig.getCustomer().getButtons() == null;

        if (loadConfig) {
            PosSession.getInstance(this).loadXmlConfig();
            xmlConfig = PosSession.getInstance(this).getServer();
        }

        if (xmlConfig != null && xmlConfig.getCustomer() != null) {
            for (int id = 0; id < xmlConfig.getCustomer().getButtons().size(); id++) {
                // Only the first button of type 0 sets baseSize and lastPosition. Any later ones
                // are ignored.
                if (xmlConfig.getCustomer().getButtons().get(id).getType() == 0) {
                    baseSize = xmlConfig.getCustomer().getButtons().get(id).getFontSize();
                    lastPosition = xmlConfig.getCustomer().getButtons().get(id).getPosition();
                    break;
                }
            }
        }

        populateWindow("ProductWindow");

        refreshGrid("ProductWindow");
        refreshTotals();

        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;

                handleAction("LineSelected", 0, 0);
            }
        });

        // Returning true consumes the long click, so the same touch does not also fire the item
        // click.
        productList.setOnItemLongClickListener((parent, view, position, id) -> {
            showObservationDialog(position);
            return true;
        });

        int columnWidth = xmlConfig.getCustomer().getColumnWidth();
        // A width of 0 or less keeps the grid's layout width.
        if (columnWidth > 0) {
            productGrid.setColumnWidth(columnWidth);
        }

        productGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setSelected(true);

                View itemView = productGrid.getChildAt(position);
                if (itemView != null) {
                    itemView.setSelected(true);
                }

                selectItem(position);
            }
        });

        executeFunction("ProductWindow", "");

        // The activity opens on the scan screen, and the product grid stays hidden until that
        // screen is tapped.
        showProductWindow();
    }

    /**
     * Requires at least one sale item and a chosen payment method. When either is missing, the
     * processor is reset, the checkout dialog is closed, a toast is shown and an exception is
     * thrown for the caller to handle.
     */
    private void completeSale(int payment) throws Exception {
        if (PosSession.getInstance(this).getSale().getItems().size() > 0) {
            if (paymentMethodId == 0) {
                ViewUtils.showToast(SelfCheckoutActivity.this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).reset();
                if (checkoutDialog != null && checkoutDialog.isShowing()) {
                    checkoutDialog.dismiss();
                }
                throw new Exception(getString(R.string.PaymentMethodRequired));
            }

            if (paymentDialog != null) {
                paymentDialog.dismiss();
            }

            // The overlay is shown while submitSale runs.
            cancelGuard.show();

            if (PaymentProcessor.getInstance(SelfCheckoutActivity.this).submitSale(true, payment)) {
                ViewUtils.showToast(SelfCheckoutActivity.this, getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
                PosSession.getInstance(SelfCheckoutActivity.this).startNewSale();
                // After a successful sale the payment method is cleared, so the next sale must
                // choose one again. A failed submit keeps both the sale and the method.
                paymentMethodId = 0;
            }

            cancelGuard.hide();
        } else {
            ViewUtils.showToast(SelfCheckoutActivity.this, getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
            PaymentProcessor.getInstance(SelfCheckoutActivity.this).reset();
            if (checkoutDialog != null && checkoutDialog.isShowing()) {
                checkoutDialog.dismiss();
            }
            throw new Exception(getString(R.string.stNoProductsError));
        }
    }
}
