package app.pos.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.grid.CategoryGridAdapter;
import app.grid.CatalogItem;
import app.grid.GridAdapter;
import app.grid.GridItem;
import app.grid.ProductGridAdapter;

import app.sync.PosSession;
import app.sync.CategoryTree;
import app.sync.Category;
import app.sync.PaymentMethod;
import app.sync.ProductOptionDialog;
import app.sync.ProgressOverlay;
import app.sync.ServerAccount;
import app.sync.Organization;
import app.sync.IdLabel;
import app.sync.CancelReason;
import app.sync.ReceiptData;
import app.sync.TransactionResponse;
import app.sync.Product;
import app.sync.ProductOption;
import app.sync.Limit;
import app.sync.PosConstants;
import app.sync.PosOrder;

/**
 * Fragment that builds the category bar and product grid and prices product options. Several lists
 * here are kept index-aligned with the adapters built from them, so they must be cleared and
 * refilled together.
 */
public class PosDialogFragment extends Fragment {

    static ReceiptData settings;
    private androidx.appcompat.app.g_2 customerDialog;
    private int selectedOrder;
    androidx.appcompat.app.g_2 activeDialog;
    private boolean hasCatalog;
    private androidx.appcompat.app.g_2 cashierDialog;
    private ArrayList<CancelReason> cancelReasons;
    private androidx.appcompat.app.g_2 paymentDialog;
    private ArrayList<TransactionResponse> allProducts;
    private androidx.appcompat.app.g_2 ordersDialog;
    private ArrayList<IdLabel> barcodes;
    ImageView infoIcon;
    private ArrayList<ProductOption> productOptions;
    TextView infoMessage;
    private ArrayList<Integer> optionIds;
    private GridView optionGrid;
    private ArrayList<Limit> optionItems;
    private androidx.appcompat.app.g_2 cancelNfceDialog;
    private int currentCategoryId;
    private GridView productGrid;
    private int filterType;
    private GridView categoryList;
    private int backCategoryId;
    private EditText clientNameEdit;
    private LinearLayout bottomBar;
    private EditText clientDocEdit;
    private ViewGroup.LayoutParams stretch;
    private EditText clientPhoneEdit;
    private int gridType;
    private EditText clientEmailEdit;
    private GridView ordersGrid;
    private EditText clientAddressEdit;
    private LinearLayout rootLayout;
    private EditText clientNumberEdit;
    private LinearLayout headerLayout;
    private EditText clientComplementEdit;
    private TextView changeText;
    private EditText clientNeighborhoodEdit;
    private int selectedRow;
    private EditText clientCityEdit;
    private ProgressOverlay progressOverlay;
    private EditText clientStateEdit;
    private androidx.appcompat.app.g_2 closeDialog;
    private EditText clientExtraEdit;
    private Map<Integer, String> accountNames;
    private EditText cityField;
    private Spinner paymentModeSpinner;
    private EditText nameField;
    private int nextStep;
    private EditText emailField;
    private Button actionButton;
    private EditText passwordField;
    private androidx.appcompat.app.g_2 closePosDialog;
    private EditText searchField;
    private androidx.appcompat.app.g_2 actionDialog;
    private SharedPreferences preferences;
    private Spinner spinnerState;
    private EditText discountEdit;
    private ArrayList<Organization> clients;
    private Spinner accountSpinner;
    private EditText reasonInput;
    private ArrayList<ServerAccount> clientList;
    private EditText amountField;
    private Spinner cancelReasonSpinner;
    private GridAdapter productAdapter;
    private EditText valueField;
    private boolean confirmed;
    private CategoryTree catalogStore;
    private EditText changeField;
    private int installmentCount;
    private ArrayList<Category> categories;
    private TextView totalText;
    private boolean isProcessing;
    private androidx.appcompat.app.g_2 confirmDialog;
    private TextView discountView;
    private boolean busy;
    private androidx.appcompat.app.g_2 deliveryDialog;
    private TextView itemsView;
    private ProductGridAdapter orderAdapter;
    private androidx.appcompat.app.g_2 discountDialog;
    private LinearLayout changeBox;
    private ArrayList<PosOrder> enabledItems;
    private androidx.appcompat.app.g_2 priceDialog;
    private EditText priceInput;
    private int fontSize;
    private androidx.appcompat.app.g_2 addressDialog;
    private Spinner spinnerForma;
    Handler uiHandler;
    private androidx.appcompat.app.g_2 cancelDialog;
    private Spinner spinnerOperator;
    Runnable pendingTask;
    private androidx.appcompat.app.g_2 cancelOrderDialog;
    private TextView changeTitleView;
    long lastRefreshTime;
    private androidx.appcompat.app.g_2 okDialog;
    private TextView changeValueView;
    private ProductOptionDialog xmlOptionsDialog;
    private androidx.appcompat.app.g_2 infoDialog;
    private TextView orderInfoView;
    private androidx.appcompat.app.g_2 errorDialog;
    private AutoCompleteTextView productField;
    private androidx.appcompat.app.g_2 clientDialog;
    private ArrayList<Integer> itemIds;
    private ArrayList<PaymentMethod> paymentMethods;
    private androidx.appcompat.app.g_2 nfceDialog;
    private ArrayList<Integer> categoryIds;
    private ArrayList<Product> cashEntries;
    private androidx.appcompat.app.g_2 optionsDialog;
    private EditText totalField;
    private String pendingPassword;
    private androidx.appcompat.app.g_2 quantityDialog;
    private EditText actualAmountField;
    private String cityIbge;
    private androidx.appcompat.app.g_2 searchDialog;
    private String inputText;
    private boolean isNewEntry;
    private androidx.appcompat.app.g_2 passwordDialog;
    private int columnIndex;
    private androidx.appcompat.app.g_2 observationDialog;
    private int cardWidth;
    private androidx.appcompat.app.g_2 changeDialog;
    private int totalRowHeight;
    int lastRecordId = 0;
    int lastRecordSeq = 0;
    private final int maxRows = 3000;
    private final int requestCodeExtra = 3100;
    volatile boolean dismissed = false;
    private volatile boolean dialogsLocked = false;
    Thread worker = null;

    /**
     * Acts only on broadcasts whose extras contain "PARAM_KEY". Intents without extras or without
     * that key are ignored.
     */
    private BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null &&
                    intent.getExtras().containsKey("PARAM_KEY")) {
                runScript(intent.getExtras().getString("PARAM_KEY"));
            }
        }
    };

    /**
     * Rebuilds both grids from scratch. categoryIds ends up parallel to the category entries and
     * itemIds parallel to the product entries, so position N in an adapter maps to index N in its
     * id list.
     */
    private void reloadGrids() {
        if (hasCatalog) {
            categoryIds.clear();
            ArrayList<GridItem> littleEntries = new ArrayList<>();
            ArrayList<Category> subcategories = new ArrayList<>();
            if (catalogStore != null) {
                String allCategoryJson = catalogStore.getJson();
                boolean isLeaf = false;
                // set once the back button has been handled, so root nodes may still be listed
                boolean checkRootNodes = false;
                JSONArray nodes = null;
                try {
                    nodes = new JSONArray(allCategoryJson);
                    // There are three cases. Inside a category (not 0 and not filterType) the
                    // children are listed. When backCategoryId equals the current id, we are going
                    // back and the siblings are listed. Otherwise the children of filterType are
                    // listed.
                    if (currentCategoryId != 0 && currentCategoryId != filterType) {
                        if (backCategoryId != currentCategoryId) {
                            // inside a category: list its children
                            JSONArray children = findChildrenArray(nodes, currentCategoryId);
                            if (children != null) {
                                for (int j = 0; j < children.length(); j++) {
                                    JSONObject child = children.optJSONObject(j);
                                    int childId = child.optInt("id", 0);
                                    // A child shows only if it also appears in categories and it,
                                    // or some descendant, has items. Empty branches are hidden
                                    // even though they exist in the JSON.
                                    for (Category cat : categories) {
                                        if (cat.getId() == childId) {
                                            boolean available = hasItemWithId(cat.getId());
                                            boolean deepAvailable = available;
                                            if (!deepAvailable && child.optJSONArray("children") != null) {
                                                deepAvailable = hasItemInTree(child.optJSONArray("children"), false);
                                            }
                                            if (deepAvailable) {
                                                subcategories.add(cat);
                                            }
                                        }
                                    }
                                }
                                // A category counts as a leaf when it has no child with items. A
                                // leaf skips the root-node fallback below and leaves the bar
                                // without subcategories.
                                isLeaf = subcategories.size() == 0;
                            } else {
                                isLeaf = true;
                            }
                            try {
                                backCategoryId = findParentId(nodes, currentCategoryId);
                                // A back entry is added when the node has no children array or has
                                // a positive parent. Otherwise backCategoryId is reset to 0 so the
                                // next reload does not take the going-back branch.
                                if (children == null || backCategoryId > 0) {
                                    littleEntries.add(new GridItem(V(br.com.torvelio.pdvdroid.R.string.stBack), 1));
                                    categoryIds.add(backCategoryId);
                                } else {
                                    backCategoryId = 0;
                                }
                                checkRootNodes = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // going back: list the siblings of the current category
                            int parent = findParentId(nodes, backCategoryId);
                            // A parent of 0 or less falls back to the children of node 1.
                            JSONArray peers = findChildrenArray(nodes, parent > 0 ? parent : 1);
                            if (peers != null) {
                                for (int i1 = 0; i1 < peers.length(); i1++) {
                                    JSONObject sib = peers.optJSONObject(i1);
                                    int sibId = sib.optInt("id", 0);
                                    for (Category cat : categories) {
                                        if (cat.getId() == sibId) {
                                            boolean available = hasItemWithId(cat.getId());
                                            boolean deepAvailable = available;
                                            if (!deepAvailable && sib.optJSONArray("children") != null) {
                                                deepAvailable = hasItemInTree(sib.optJSONArray("children"), false);
                                            }
                                            if (deepAvailable) {
                                                subcategories.add(cat);
                                            }
                                        }
                                    }
                                }
                                isLeaf = subcategories.size() == 0;
                                try {
                                    if (findParentId(nodes, parent) > 0) {
                                        littleEntries.add(new GridItem(V(br.com.torvelio.pdvdroid.R.string.stBack), 1));
                                        categoryIds.add(backCategoryId);
                                    } else {
                                        backCategoryId = 0;
                                    }
                                    checkRootNodes = true;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                checkRootNodes = true;
                            }
                        }
                    } else {
                        JSONArray children = findChildrenArray(nodes, filterType);
                        if (children == null) {
                            isLeaf = true;
                        } else {
                            for (int j = 0; j < children.length(); j++) {
                                JSONObject child = children.optJSONObject(j);
                                int childId = child.optInt("id", 0);
                                for (Category cat : categories) {
                                    if (cat.getId() == childId) {
                                        boolean available = hasItemWithId(cat.getId());
                                        boolean deepAvailable = available;
                                        if (!deepAvailable && child.optJSONArray("children") != null) {
                                            deepAvailable = hasItemInTree(child.optJSONArray("children"), false);
                                        }
                                        if (deepAvailable) {
                                            subcategories.add(cat);
                                        }
                                    }
                                }
                            }
                            isLeaf = subcategories.size() == 0;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isLeaf = false;
                }
                // nodes is non-null here because checkRootNodes is only set after the JSON has
                // been parsed.
                if (checkRootNodes) {
                    try {
                        // If nothing showed up and this is not a leaf, the top-level nodes with
                        // direct items are listed and the back link is cleared.
                        if (subcategories.size() == 0 && !isLeaf) {
                            for (int j = 0; j < nodes.length(); j++) {
                                int id = nodes.optJSONObject(j).optInt("id", 0);
                                for (Category cat : categories) {
                                    if (cat.getId() == id && hasItemWithId(cat.getId())) {
                                        subcategories.add(cat);
                                    }
                                }
                            }
                            backCategoryId = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // This is the last fallback: a flat list of all categories with items, with no
                // back target.
                if (subcategories.size() == 0 && !isLeaf) {
                    for (Category cat : categories) {
                        if (hasItemWithId(cat.getId())) {
                            subcategories.add(cat);
                        }
                    }
                    backCategoryId = 0;
                }
                // Entry order is back (if any), then the begin entry, then the subcategories.
                // categoryIds receives ids in the same order.
                if (settings.isActive()) {
                    littleEntries.add(new GridItem(V(br.com.torvelio.pdvdroid.R.string.stBegin), 0));
                    categoryIds.add(filterType);
                }
                for (int i2 = 0; i2 < subcategories.size(); i2++) {
                    littleEntries.add(new GridItem(subcategories.get(i2).getName(), subcategories.get(i2).getImage(), 2));
                    categoryIds.add(subcategories.get(i2).getId());
                }
                CategoryGridAdapter adapter = new CategoryGridAdapter(n(),
                        littleEntries, settings);
                categoryList.setAdapter(adapter);

                // Each entry takes 78 dp plus 32 dp of padding. For example, 5 entries give 5 * 78
                // + 32 = 422 dp, which is 844 px at density 2.0.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        categoryIds.size() * 78 + 32, P().getDisplayMetrics());

                DisplayMetrics metrics = new DisplayMetrics();
                n().getWindowManager()
                        .getDefaultDisplay().getRealMetrics(metrics);
                // The bar is never narrower than the real screen width. It only grows past the
                // screen when the entries need more room. The shared stretch params are mutated
                // and reapplied.
                if (width > metrics.widthPixels)
                    stretch.width = width;
                else
                    stretch.width = metrics.widthPixels;

                bottomBar.setLayoutParams(stretch);
            }
        }
        itemIds.clear();
        ArrayList<CatalogItem> bigEntries = new ArrayList<>();
        ArrayList<TransactionResponse> gridData = new ArrayList<>();

        // Sorts allProducts in place by ascending code. The product grid and later code-based
        // lookups see this order.
        Collections.sort(allProducts, new Comparator<TransactionResponse>() {
            @Override
            public int compare(TransactionResponse response, TransactionResponse response2) {
                return response.getCode() - response2.getCode();
            }
        });
        // && binds tighter than ||, so this reads as (inside a category) or (settings inactive).
        // Only an active setting at the root or filter level reaches sortItemsByValue.
        if (currentCategoryId != 0 && currentCategoryId != filterType || !settings.isActive()) {
            // A non-zero category filters products by getCardType. With no category, a non-zero
            // filterType uses its group items, and otherwise every product is shown.
            if (currentCategoryId != 0) {
                for (TransactionResponse response : allProducts) {
                    if (response.getCardType() == currentCategoryId) {
                        gridData.add(response);
                    }
                }
            } else if (filterType != 0) {
                gridData = collectGroupItems();
            } else {
                gridData.addAll(allProducts);
            }
        } else {
            gridData = sortItemsByValue();
        }
        // drop later entries that repeat an earlier one
        for (int i = gridData.size() - 1; i > -1; i--) {
            for (int i4 = 0; i4 < i; i4++) {
                if (gridData.get(i).getPaymentMode() == gridData.get(i4).getPaymentMode()) {
                    gridData.remove(i);
                    break;
                }
            }
        }
        for (TransactionResponse response : gridData) {
            byte[] imageData = response.getSignature();
            Bitmap bitmap = null;
            // A null or empty image byte array falls back to the bundled no_image drawable.
            if (imageData == null || imageData.length <= 0) {
                bitmap = BitmapFactory.decodeResource(P(), br.com.torvelio.pdvdroid.R.drawable.no_image);
            } else {
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            }
            bigEntries.add(new CatalogItem(
                    response.getCode(),
                    response.getMessage(),
                    response.getAuthorizationCode(),
                    bitmap,
                    response.getAmount()));
            // itemIds is filled in the same order as bigEntries, so it stays aligned with
            // productAdapter positions.
            itemIds.add(response.getCode());
        }
        productAdapter = new GridAdapter(n(), bigEntries, settings);
        productGrid.setAdapter(productAdapter);
    }

    /**
     * Recomputes the price shown in the option dialog after a tap. PRODUCT_OPTIONS toggles
     * multiple selections. Any other type keeps exactly one selection, replacing optionIds each
     * time.
     */
    private void updateOptionPrice(androidx.appcompat.app.g_2 dialog, int selectedIndex, View view) {
        double total = 0.0;
        if (gridType == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
            // indexOf(Object) is called with an Integer here, so it looks up the value.
            // remove(int) then drops by position.
            int idx = optionIds.indexOf(selectedIndex);
            if (idx > -1) {
                optionIds.remove(idx);
                view.setSelected(false);
            } else {
                optionIds.add(selectedIndex);
                view.setSelected(true);
            }
            // The selected state is reapplied to every selected cell, not just the tapped one.
            for (int si = 0; si < optionIds.size(); si++) {
                View sv = optionGrid.getChildAt(optionIds.get(si));
                if (sv != null)
                    sv.setSelected(true);
            }
            // The base price comes from the product whose code matches the session's product code.
            // It stays 0.0 if no product matches.
            int productCode = PosSession.getInstance(n()).getSession().getProductCode();
            double baseAmount = 0.0;
            for (TransactionResponse prod : allProducts) {
                if (prod.getCode() == productCode) {
                    baseAmount = prod.getAmount();
                    break;
                }
            }
            for (int oi = 0; oi < optionIds.size(); oi++) {
                int oIdx = optionIds.get(oi);
                // Each selected option adds its getMin value. For example, a base of 10.00 with
                // options of 2.50 and 1.00 gives 13.50.
                if (oIdx > -1 && optionItems != null && optionItems.size() > 0 &&
                        optionItems.get(oIdx) != null) {
                    total += optionItems.get(oIdx).getMin();
                }
            }
            total += baseAmount;
        } else {
            optionIds = new ArrayList<>();
            optionIds.add(selectedIndex);
            view.setSelected(true);
            for (int viewIdx = 0; viewIdx < optionIds.size(); viewIdx++) {
                View el = optionGrid.getChildAt(optionIds.get(viewIdx));
                if (el != null)
                    el.setSelected(true);
            }
            // With a single selection, only optionIds.get(0) is priced. It is always the index
            // just tapped.
            int viewIdx = -1;
            if (optionIds.size() > 0) {
                viewIdx = optionIds.get(0);
            }
            if (viewIdx > -1 && optionItems != null && optionItems.size() > 0 &&
                    optionItems.get(viewIdx) != null) {
                double sel = optionItems.get(viewIdx).getMin();
                // Only PRODUCT_OPTION adds the product's base price. Other types show the option
                // value alone.
                if (gridType == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) {
                    int code = PosSession.getInstance(n()).getSession().getProductCode();
                    double base = 0.0;
                    for (TransactionResponse prod : allProducts) {
                        if (prod.getCode() == code) {
                            base = prod.getAmount();
                            break;
                        }
                    }
                    total += sel + base;
                } else {
                    total += sel;
                }
            }
        }
        // The amount view is looked up by id 4000. If the dialog has no such view, nothing is
        // updated.
        TextView xmlAmount = (TextView) dialog.findViewById(4000);
        if (xmlAmount != null) {
            xmlAmount.setText(P().getString(br.com.torvelio.pdvdroid.R.string.product_xml_value_real) +
                    String.format("%." + PosSession.getInstance(n()).getSettingsLimit() + "f", total));
        }
    }

}
