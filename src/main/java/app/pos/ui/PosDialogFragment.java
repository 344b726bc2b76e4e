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
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import app.sync.PaymentProcessor;
import app.sync.ViewUtils;
import androidx.appcompat.app.AppCompatDialog;
import br.com.torvelio.pdvdroid.R;
import app.sync.OrderOperations;
import app.sync.PaymentDetails;
import app.sync.PosConstants.ActivationState;
import app.sync.PosConstants.KeyboardMode;
import app.sync.PosScreenListener;
import app.sync.SettingsDialog;
import app.sync.SaleTicket;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import app.sync.ButtonConfig;
import app.sync.ButtonStyle;
import app.sync.IconFonts;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import android.graphics.drawable.Drawable;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.os.StrictMode;
import android.view.KeyEvent;
import androidx.appcompat.app.AlertDialog;
import com.github.gilbertotorrezan.viacep.se.ViaCEPClient;
import com.github.gilbertotorrezan.viacep.shared.ViaCEPEndereco;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import app.sync.SaleItem;
import app.sync.XmlValueReader;
import android.os.Build;
import android.view.Window;
import app.sync.OpenComanda;
import br.com.torvelio.pdvdroid.activities.SetupActivity;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.sync.CashAmount;
import android.app.Dialog;
import app.sync.PosPayment;
import app.sync.SaleDocument;
import app.sync.TreeNode;
import app.sync.PendingPayment;
import app.sync.AppUtils;
import app.grid.PaymentSpinnerAdapter;
import app.grid.ProductItem;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.google.zxing.client.android.BeepManager;
import app.sync.PosConstants.BarcodeType;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.widget.GridLayout;
import android.widget.SpinnerAdapter;
import com.bumptech.glide.Glide;
import app.sync.Invoice;
import app.sync.ReceiptTemplate;
import android.content.DialogInterface;
import android.widget.AdapterView;
import br.com.torvelio.pdvdroid.activities.LoginActivity;
import app.grid.TextGridItem;
import app.grid.TextGridAdapter;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CameraPreview;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import java.util.Iterator;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.appbar.AppBarLayout;
import java.io.FileInputStream;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.sync.FiscalTextUtils;
import app.sync.PaymentTransaction;

/**
 * Fragment that builds the category bar and product grid and prices product options. Several lists
 * here are kept index-aligned with the adapters built from them, so they must be cleared and
 * refilled together.
 */
public class PosDialogFragment extends Fragment {

    static ReceiptData settings;
    private AppCompatDialog customerDialog;
    private int selectedOrder;
    AppCompatDialog activeDialog;
    private boolean hasCatalog;
    private AppCompatDialog cashierDialog;
    private ArrayList<CancelReason> cancelReasons;
    private AppCompatDialog paymentDialog;
    private ArrayList<TransactionResponse> allProducts;
    private AppCompatDialog ordersDialog;
    private ArrayList<IdLabel> barcodes;
    ImageView infoIcon;
    TextView infoMessage;
    private ArrayList<Integer> optionIds;
    private GridView optionGrid;
    private ArrayList<Limit> optionItems;
    private AppCompatDialog cancelNfceDialog;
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
    private EditText clientNeighborhoodEdit;
    private EditText clientCityEdit;
    private ProgressOverlay progressOverlay;
    private EditText clientStateEdit;
    private AppCompatDialog closeDialog;
    private EditText clientExtraEdit;
    private Map<Integer, String> accountNames;
    private EditText cityField;
    private Spinner paymentModeSpinner;
    private EditText nameField;
    private int nextStep;
    private EditText emailField;
    private Button actionButton;
    private EditText passwordField;
    private AppCompatDialog closePosDialog;
    private AppCompatDialog actionDialog;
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
    private AppCompatDialog confirmDialog;
    private TextView discountView;
    private boolean busy;
    private AppCompatDialog deliveryDialog;
    private TextView itemsView;
    private ProductGridAdapter orderAdapter;
    private AppCompatDialog discountDialog;
    private LinearLayout changeBox;
    private ArrayList<PosOrder> enabledItems;
    private AppCompatDialog priceDialog;
    private EditText priceInput;
    private int fontSize;
    private AppCompatDialog addressDialog;
    Handler uiHandler;
    private AppCompatDialog cancelDialog;
    Runnable pendingTask;
    private AppCompatDialog cancelOrderDialog;
    private TextView changeTitleView;
    long lastRefreshTime;
    private AppCompatDialog okDialog;
    private TextView changeValueView;
    private ProductOptionDialog xmlOptionsDialog;
    AppCompatDialog infoDialog;
    private TextView orderInfoView;
    private AppCompatDialog errorDialog;
    private AutoCompleteTextView productField;
    private AppCompatDialog clientDialog;
    private ArrayList<Integer> itemIds;
    private ArrayList<PaymentMethod> paymentMethods;
    private AppCompatDialog nfceDialog;
    private ArrayList<Integer> categoryIds;
    private ArrayList<Product> cashEntries;
    private EditText totalField;
    private String pendingPassword;
    private String cityIbge;
    private boolean isNewEntry;
    private AppCompatDialog passwordDialog;
    private int columnIndex;
    private int cardWidth;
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
    private Spinner spinner;
    private Spinner cashSpinner;
    private int selectedIndex;
    private boolean flashlightOn;
    private AppCompatDialog confirmDialog2;
    private AppCompatDialog discountDialog2;
    private AppCompatDialog customerDialog2;
    private AppCompatDialog paymentDialog2;
    private EditText amountField3;
    private TextView discountField;
    private EditText amountField2;
    /**
     * Holds the commands saved by an Ok on OkDialog, with a trailing ";".
     */
    private String categoryText;
    private int pendingSaleType;
    private int driverAction;
    private boolean payingOrder;
    private boolean awaitingDriver;
    /**
     * Remaining script saved when Ok arrives while paymentDialog is showing. It begins with that
     * Ok.
     */
    private String pendingPaymentScript;
    private AppCompatDialog itemDialog;
    private static final int DEFAULT_FONT_SIZE = 14;
    private ArrayList<ProductOption> searchEntries;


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
                String allCategoryJson = catalogStore.getTree();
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
                                    littleEntries.add(new GridItem(getString(br.com.torvelio.pdvdroid.R.string.stBack), 1));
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
                                        littleEntries.add(new GridItem(getString(br.com.torvelio.pdvdroid.R.string.stBack), 1));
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
                if (settings.isProductWindowGroupsHome()) {
                    littleEntries.add(new GridItem(getString(br.com.torvelio.pdvdroid.R.string.stBegin), 0));
                    categoryIds.add(filterType);
                }
                for (int i2 = 0; i2 < subcategories.size(); i2++) {
                    littleEntries.add(new GridItem(subcategories.get(i2).getName(), subcategories.get(i2).getImage(), 2));
                    categoryIds.add(subcategories.get(i2).getId());
                }
                CategoryGridAdapter adapter = new CategoryGridAdapter(getActivity(),
                        littleEntries, settings);
                categoryList.setAdapter(adapter);

                // Each entry takes 78 dp plus 32 dp of padding. For example, 5 entries give 5 * 78
                // + 32 = 422 dp, which is 844 px at density 2.0.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        categoryIds.size() * 78 + 32, getResources().getDisplayMetrics());

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager()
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
        // && binds tighter than ||, so this reads as (inside a category) or (groups home off).
        // Only with groups home on does the root or filter level reach sortItemsByValue.
        if (currentCategoryId != 0 && currentCategoryId != filterType || !settings.isProductWindowGroupsHome()) {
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
                bitmap = BitmapFactory.decodeResource(getResources(), br.com.torvelio.pdvdroid.R.drawable.no_image);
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
        productAdapter = new GridAdapter(getActivity(), bigEntries, settings);
        productGrid.setAdapter(productAdapter);
    }

    /**
     * Recomputes the price shown in the option dialog after a tap. PRODUCT_OPTIONS toggles
     * multiple selections. Any other type keeps exactly one selection, replacing optionIds each
     * time.
     */
    private void updateOptionPrice(AppCompatDialog dialog, int selectedIndex, View view) {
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
            int productCode = PosSession.getInstance(getActivity()).getFiscalSettings().getInstallmentCount();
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
                    int code = PosSession.getInstance(getActivity()).getFiscalSettings().getInstallmentCount();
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
            xmlAmount.setText(getResources().getString(br.com.torvelio.pdvdroid.R.string.product_xml_value_real) +
                    String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", total));
        }
    }

    /**
     * Rebuilds the category bar (only when hasCatalog is set) and then the product grid for the
     * current category and searchTerm. searchTerm must not be null. An empty term matches every
     * product whose enabled search field is non-null, because contains("") is true.
     */
    private void refreshItems(String searchTerm)
    {
        if (hasCatalog) {
            categoryIds.clear();
            ArrayList<GridItem> displayItems = new ArrayList<>();
            ArrayList<Category> displayCategories = new ArrayList<>();
            if (catalogStore != null) {
                String treeJson = catalogStore.getTree();
                // when set, an empty level is shown as it is instead of falling back to all categories
                boolean keepEmpty = false;
                try {
                    JSONArray treeArray = new JSONArray(treeJson);
                    // At the root, or when the current category equals filterType, the children of
                    // the filterType node are listed.
                    if (currentCategoryId == 0 || currentCategoryId == filterType) {
                        JSONArray subNodes = findChildrenArray(treeArray, filterType);
                        if (subNodes != null) {
                            for (int i = 0; i < subNodes.length(); i++) {
                                JSONObject node = subNodes.optJSONObject(i);
                                int nodeId = node.optInt("id", 0);
                                // A category is shown only if it has items itself or some node in
                                // its children subtree does. Categories with nothing to sell stay
                                // hidden.
                                for (Category cat : categories) {
                                    if (cat.getId() == nodeId &&
                                            (hasItemWithId(cat.getId()) ||
                                            (node.optJSONArray("children") != null && hasItemInTree(node.optJSONArray("children"), false)))) {
                                        displayCategories.add(cat);
                                    }
                                }
                            }
                        }
                        keepEmpty = displayCategories.size() == 0;
                    }
                    else if (backCategoryId != currentCategoryId) {
                        JSONArray subNodes = findChildrenArray(treeArray, currentCategoryId);
                        if (subNodes != null) {
                            for (int i = 0; i < subNodes.length(); i++) {
                                JSONObject node = subNodes.optJSONObject(i);
                                int nodeId = node.optInt("id", 0);
                                for (Category cat : categories) {
                                    if (cat.getId() == nodeId &&
                                            (hasItemWithId(cat.getId()) ||
                                            (node.optJSONArray("children") != null && hasItemInTree(node.optJSONArray("children"), false)))) {
                                        displayCategories.add(cat);
                                    }
                                }
                            }
                            keepEmpty = displayCategories.size() == 0;
                            // When the current node has no parent, the back entry is left out and
                            // backCategoryId is reset to 0.
                            backCategoryId = findParentId(treeArray, currentCategoryId);
                            if (backCategoryId > 0) {
                                displayItems.add(new GridItem(getString(br.com.torvelio.pdvdroid.R.string.stBack), 1));
                                categoryIds.add(backCategoryId);
                            } else {
                                backCategoryId = 0;
                            }
                        } else {
                            // A leaf category keeps its empty bar and always gets a back entry.
                            keepEmpty = true;
                            backCategoryId = findParentId(treeArray, currentCategoryId);
                            displayItems.add(new GridItem(getString(br.com.torvelio.pdvdroid.R.string.stBack), 1));
                            categoryIds.add(backCategoryId);
                        }
                    }
                    else {
                        // going back: show the level above the current one
                        int parentId = findParentId(treeArray, backCategoryId);
                        // When backCategoryId has no parent, the children of node 1 are listed
                        // instead.
                        JSONArray subNodes = findChildrenArray(treeArray, parentId > 0 ? parentId : 1);
                        if (subNodes != null) {
                            for (int i = 0; i < subNodes.length(); i++) {
                                JSONObject node = subNodes.optJSONObject(i);
                                int nodeId = node.optInt("id", 0);
                                for (Category cat : categories) {
                                    if (cat.getId() == nodeId &&
                                            (hasItemWithId(cat.getId()) ||
                                            (node.optJSONArray("children") != null && hasItemInTree(node.optJSONArray("children"), false)))) {
                                        displayCategories.add(cat);
                                    }
                                }
                            }
                            keepEmpty = displayCategories.size() == 0;
                            if (findParentId(treeArray, parentId) > 0) {
                                displayItems.add(new GridItem(getString(br.com.torvelio.pdvdroid.R.string.stBack), 1));
                                categoryIds.add(backCategoryId);
                            } else {
                                backCategoryId = 0;
                            }
                        } else {
                            // nothing below the parent: show the top level of the tree
                            for (int i = 0; i < treeArray.length(); i++) {
                                JSONObject node = treeArray.optJSONObject(i);
                                int nodeId = node.optInt("id", 0);
                                for (Category cat : categories) {
                                    if (cat.getId() == nodeId &&
                                            (hasItemWithId(cat.getId()) ||
                                            (node.optJSONArray("children") != null && hasItemInTree(node.optJSONArray("children"), false)))) {
                                        displayCategories.add(cat);
                                    }
                                }
                            }
                            // This is the only path that leaves keepEmpty false after parsing
                            // succeeds. An empty result here falls through to the flat list below.
                            backCategoryId = 0;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Flat fallback listing every category that has items directly. It runs when
                // parsing throws or when the tree root gave nothing.
                if (displayCategories.size() == 0 && !keepEmpty) {
                    for (Category category : categories) {
                        if (hasItemWithId(category.getId())) {
                            displayCategories.add(category);
                        }
                    }
                    backCategoryId = 0;
                }
            }
            // The begin entry is added after any back entry and before the categories. It maps to
            // filterType so that tapping it returns to the start level.
            if (settings.isProductWindowGroupsHome()) {
                displayItems.add(new GridItem(getString(br.com.torvelio.pdvdroid.R.string.stBegin), 0));
                categoryIds.add(filterType);
            }
            for (int i = 0; i < displayCategories.size(); i++) {
                displayItems.add(new GridItem(displayCategories.get(i).getName(), displayCategories.get(i).getImage(), 2));
                categoryIds.add(displayCategories.get(i).getId());
            }
            CategoryGridAdapter categoryAdapter = new CategoryGridAdapter(getActivity(), displayItems, settings);
            categoryList.setAdapter(categoryAdapter);
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so each entry takes 62+16 dp plus 32 dp of
            // padding. For example, 4 entries give 4*78+32 = 344 dp, which is 688 px at density
            // 2.0. The bar is never narrower than the real screen width, so it scrolls only when
            // the entries overflow.
            int width = (int) TypedValue.applyDimension(1, categoryIds.size() * (62 + 16) + 16 + 16, getResources().getDisplayMetrics());
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            if (width > metrics.widthPixels) {
                stretch.width = width;
            } else {
                stretch.width = metrics.widthPixels;
            }
            bottomBar.setLayoutParams(stretch);
        }
        itemIds.clear();
        ArrayList<CatalogItem> items = new ArrayList<>();
        ArrayList<TransactionResponse> matchingProducts = new ArrayList<>();
        // The list is sorted by id ascending on every call, so branches that walk allProducts give
        // a stable order.
        Collections.sort(allProducts, new Comparator<TransactionResponse>() {
            @Override
            public int compare(TransactionResponse object1, TransactionResponse object2) {
                return  object1.getCode() - object2.getCode();
            }
        });
        // && binds tighter than ||. The condition reads as (inside a category other than
        // filterType) OR (groups home off).
        if (currentCategoryId != 0 && currentCategoryId != filterType || !settings.isProductWindowGroupsHome()) {
            if (currentCategoryId != 0) {
                for (TransactionResponse product : allProducts) {
                    if (product.getCardType() == currentCategoryId) {
                        // Each search field is checked only when its setting is on. The checks are
                        // case-insensitive substring matches. A product matching several fields is
                        // added once.
                        if (settings.isProductWindowSearchProductCode() && product.getMessage().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(product)) {
                            matchingProducts.add(product);
                        }
                        // The barcode may be null or empty and is then skipped. Name and code are
                        // not null-checked.
                        if (settings.isProductWindowSearchProductEan() && product.getReceipt() != null && !product.getReceipt().isEmpty() && product.getReceipt().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(product)) {
                            matchingProducts.add(product);
                        }
                        if (settings.isProductWindowSearchProductDescription() && product.getAuthorizationCode().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(product)) {
                            matchingProducts.add(product);
                        }
                    }
                }
            } else if (filterType != 0) {
                // With no current category but a filterType, the candidates come from
                // collectGroupItems rather than allProducts.
                ArrayList<TransactionResponse> itemList = collectGroupItems();
                for (TransactionResponse item : itemList) {
                    if (settings.isProductWindowSearchProductCode() && item.getMessage().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(item)) {
                        matchingProducts.add(item);
                    }
                    if (settings.isProductWindowSearchProductEan() && item.getReceipt() != null && !item.getReceipt().isEmpty() && item.getReceipt().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(item)) {
                        matchingProducts.add(item);
                    }
                    if (settings.isProductWindowSearchProductDescription() && item.getAuthorizationCode().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(item)) {
                        matchingProducts.add(item);
                    }
                }
            } else {
                ArrayList<TransactionResponse> matchingProducts2 = matchingProducts;
                for (TransactionResponse product : allProducts) {
                    if (settings.isProductWindowSearchProductCode() && product.getMessage().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts2.contains(product)) {
                        matchingProducts2.add(product);
                    }
                    if (settings.isProductWindowSearchProductEan() && product.getReceipt() != null && !product.getReceipt().isEmpty() && product.getReceipt().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts2.contains(product)) {
                        matchingProducts2.add(product);
                    }
                    if (settings.isProductWindowSearchProductDescription() && product.getAuthorizationCode().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts2.contains(product)) {
                        matchingProducts2.add(product);
                    }
                }
            }
        } else {
            // At the start level with groups home on, candidates come from sortItemsByValue, and
            // its order is kept.
            for (TransactionResponse product : sortItemsByValue()) {
                if (settings.isProductWindowSearchProductCode() && product.getMessage().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(product)) {
                    matchingProducts.add(product);
                }
                if (settings.isProductWindowSearchProductEan() && product.getReceipt() != null && !product.getReceipt().isEmpty() && product.getReceipt().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(product)) {
                    matchingProducts.add(product);
                }
                if (settings.isProductWindowSearchProductDescription() && product.getAuthorizationCode().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(product)) {
                    matchingProducts.add(product);
                }
            }
        }
        // drop later entries that repeat an earlier product
        for(int index = matchingProducts.size() - 1; index > -1; index--){
            for (int j = 0; j < index; j++){
                if(matchingProducts.get(index).getPaymentMode() == matchingProducts.get(j).getPaymentMode()){
                    matchingProducts.remove(index);
                    break;
                }
            }
        }
        for (TransactionResponse product : matchingProducts) {
            Bitmap image = null;
            byte[] imageData = product.getSignature();
            // decodeByteArray returns null for bytes it cannot decode, so the CatalogItem may then
            // carry a null image.
            if (imageData != null && imageData.length > 0) {
                image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            } else {
                // Products without image bytes get the no_image drawable, so the grid cell always
                // has a picture source.
                image = BitmapFactory.decodeResource(getResources(), br.com.torvelio.pdvdroid.R.drawable.no_image);
            }
            items.add(new CatalogItem(product.getCode(), product.getMessage(), product.getAuthorizationCode(), image, product.getAmount()));
            itemIds.add(product.getCode());
        }
        productAdapter = new GridAdapter(getActivity(), items, settings);
        productGrid.setAdapter(productAdapter);
    }

    /**
     * Chooses soft-keyboard behaviour for input from the "SetKeyboardMode" entry in
     * settings.getMainWindowFunction(). The format is key,value pairs separated by ';'. For example,
     * "A,1;SetKeyboardMode,2" gives mode 2. With no entry, or an empty value, the mode stays
     * KEYBOARD_ON.
     */
    private void configureKeyboard(AutoCompleteTextView input) {
        int mode = PosConstants.KeyboardMode.KEYBOARD_ON.getCode();
        String paymentConfig = settings.getMainWindowFunction();
        if (paymentConfig != null && !paymentConfig.isEmpty()) {
            String[] pairs = paymentConfig.split(";");
            for (String pair : pairs) {
                String[] keyValue = pair.split(",");
                String key = keyValue[0];
                String value = keyValue.length > 1 ? keyValue[1] : "";
                // The first SetKeyboardMode entry wins. A non-numeric value makes Integer.parseInt
                // throw NumberFormatException out of this method.
                if (key.equals("SetKeyboardMode")) {
                    if (!value.isEmpty()) {
                        mode = Integer.parseInt(value);
                    }
                    break;
                }
            }
        }
        if (mode != PosConstants.KeyboardMode.KEYBOARD_OFF.getCode()) {
            // The comparison is exact, so an input type combining TYPE_CLASS_NUMBER with flags is
            // not equal and also gets the keyboard suppressed here.
            if (mode == PosConstants.KeyboardMode.KEYBOARD_ON_ALPHANUMERIC.getCode() && input.getInputType() != InputType.TYPE_CLASS_NUMBER) {
                input.setShowSoftInputOnFocus(false);
                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Hiding is posted on every focus change, gained or lost, so it runs after
                        // the focus handling that could bring the keyboard up.
                        input.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            } else {
                input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // The keyboard is shown on focus gain and hidden at once on focus loss.
                        if (hasFocus) {
                            input.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            try {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        } else {
            // KEYBOARD_OFF suppresses the soft keyboard the same way as the alphanumeric case,
            // whatever the input type.
            input.setShowSoftInputOnFocus(false);
            input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    input.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Checks the session state before finishing a sale, then saves it. The checks run in order:
     * session loaded, cash allocations, items present, client set. Each failure shows a toast,
     * dismisses paymentDialog if it is showing, and throws, except a missing client.
     */
    private void validateSale() throws Exception
    {
      if(PosSession.getInstance(getActivity()).isLoaded()) {
          if (!PosSession.getInstance(getActivity()).hasAllocations()) {
              // No allocations combined with hasOverdueCash means the cash must be closed first. No
              // allocations without hasOverdueCash means the cash was never opened.
              if(PosSession.getInstance(getActivity()).hasOverdueCash()) {
                  ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                  if(paymentDialog != null && paymentDialog.isShowing()) {
                      paymentDialog.dismiss();
                  }
                  throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError));
              }else{
                  ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                  if(paymentDialog != null && paymentDialog.isShowing()) {
                      paymentDialog.dismiss();
                  }
                  throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError));
              }
          } else {
              if(PosSession.getInstance(getActivity()).getSale().getItems().size() > 0) {
                  // A missing or empty client only resets the PaymentProcessor and returns without
                  // throwing. Callers see this as a normal return.
                  if (PosSession.getInstance(getActivity()).getSale().getClient() == null || PosSession.getInstance(getActivity()).getSale().getClient().isEmpty()) {
                      ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.ClientOrderRequired), Toast.LENGTH_LONG);
                      if(paymentDialog != null && paymentDialog.isShowing()) {
                          paymentDialog.dismiss();
                      }
                      PaymentProcessor.getInstance(getActivity()).reset();
                  }else {
                      // The overlay covers saveOrder2. When the save returns false, no toast is
                      // shown and the current sale is kept.
                      progressOverlay.show();
                      if (PaymentProcessor.getInstance(getActivity()).saveOrder2()) {
                          ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stSaleSuccess), Toast.LENGTH_LONG);
                          // After a successful save, a new sale is started, the enabled items are
                          // reloaded, and the filter is cleared, in that order. The grid then
                          // shows the full list for the new sale.
                          PosSession.getInstance(getActivity()).startNewSale();
                          enabledItems = PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                          filterProducts("");
                      }
                      progressOverlay.hide();
                  }
              }else {
                  ViewUtils.showToast(getActivity(), getString(br.com.torvelio.pdvdroid.R.string.stNoProductsError), Toast.LENGTH_LONG);
                  PaymentProcessor.getInstance(getActivity()).reset();
                  if(paymentDialog != null && paymentDialog.isShowing()) {
                      paymentDialog.dismiss();
                  }
                  throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stNoProductsError));
              }
          }
      }else{
          ViewUtils.showToast(getActivity(), getResources().getString(br.com.torvelio.pdvdroid.R.string.error_partner), Toast.LENGTH_SHORT);
          if(paymentDialog != null && paymentDialog.isShowing()) {
              paymentDialog.dismiss();
          }
          throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.error_partner));
      }
    }




    /**
     * With the dialog showing, removes the item at selectedIndex and dismisses the dialog.
     * Otherwise it removes the last item, if there is one. Nothing changes unless settings are
     * loaded; in that case only a toast is shown.
     */
    private void closeCurrentDialog(AppCompatDialog dialog) {

        if (PosSession.getInstance(getActivity()).isLoaded()) {
            if (dialog != null && dialog.isShowing()) {
                PosSession.getInstance(getActivity()).getSale().getItems().remove(selectedIndex);
                dialog.dismiss();
            }else{
                // Guard so an empty item list is left alone instead of removing index -1.
                if(PosSession.getInstance(getActivity()).getSale().getItems().size() > 0){
                    PosSession.getInstance(getActivity()).getSale().getItems().remove(PosSession.getInstance(getActivity()).getSale().getItems().size()-1);
                }
            }
        refreshSummary();
        }else{
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
        }

    }

/**
 * Picks how the soft keyboard behaves for nameField from the dialog whose name matches
 * optionName. With useKeyboard false, only the search focus is cleared and listeners are left as
 * they were.
 */
private void setupKeyboard(EditText nameField, boolean useKeyboard, String optionName) {
        clearSearchFocus();
        if(useKeyboard) {

                if (optionName != null && !optionName.isEmpty()) {
                        // Digits are stripped before matching, so "Qty2" matches a dialog named
                        // "Qty". Other characters, spaces included, must match exactly.
                        optionName = optionName.replaceAll("\\d", "");
                }

                int keyboardMode = KeyboardMode.KEYBOARD_ON.getCode();
                // The loop never breaks, so if several dialogs share the name, the last one with
                // a SetKeyboardMode directive wins.
                for(int i = 0; i < settings.getDialogs().size(); i++) {
                        if (settings.getDialogs().get(i).getContextLabel().equals(optionName)) {
                                // options are ';'-separated "key,value" pairs
                                String optionConfig = settings.getDialogs().get(i).getText();
                                if(optionConfig != null && !optionConfig.isEmpty()) {
                                        String[] directives = optionConfig.split(";");
                                        for (String directive : directives) {
                                                String[] parts = directive.split(",");
                                                // A directive without a comma yields an empty value,
                                                // which keeps the current mode.
                                                String key = parts[0];
                                                String value = parts.length > 1 ? parts[1] : "";
                                                if ("SetKeyboardMode".equals(key)) {
                                                        if (!value.isEmpty()) {
                                                                // A non-numeric value throws NumberFormatException
                                                                // out of this method, and no listener is installed.
                                                                // With "Foo,1;SetKeyboardMode,2" the mode becomes 2.
                                                                keyboardMode = Integer.parseInt(value);
                                                        }
                                                        // Only the first SetKeyboardMode directive in one
                                                        // options string is read.
                                                        break;
                                                }
                                        }
                                }
                        }
                }


                // In this mode the keyboard never opens on focus. It is also hidden after every
                // focus change, gained or lost.
                if(keyboardMode == KeyboardMode.KEYBOARD_OFF.getCode()) {

                        nameField.setShowSoftInputOnFocus(false);
                        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean focused) {
                                        // Posted so the hide runs after the current focus change
                                        // has been handled.
                                        nameField.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                        try {
                                                                // getActivity() is null once the fragment is
                                                                // detached. The catch absorbs that if the posted
                                                                // task runs late.
                                                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputMethodManager.hideSoftInputFromWindow(nameField.getApplicationWindowToken(), 0);
                                                        } catch (Exception e) {
                                                                e.printStackTrace();
                                                        }
                                                }
                                        });
                                }
                        });

                } else if(keyboardMode == KeyboardMode.KEYBOARD_ON_ALPHANUMERIC.getCode() && nameField.getInputType() != InputType.TYPE_CLASS_NUMBER && nameField.getInputType() != (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)) {

                        // Alphanumeric mode suppresses the keyboard only for non-numeric fields.
                        // Plain number and decimal-number fields fall through to the default
                        // branch and still get a keyboard.
                        nameField.setShowSoftInputOnFocus(false);

                        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean focused) {
                                        nameField.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                        try {
                                                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputMethodManager.hideSoftInputFromWindow(nameField.getApplicationWindowToken(), 0);
                                                        } catch (Exception e) {
                                                                e.printStackTrace();
                                                        }
                                                }
                                        });
                                }
                        });

                } else {
                        // Default: show the keyboard when focus is gained, with the show posted.
                        // Hide it straight away when focus is lost.
                        nameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean focused) {
                                        if (focused) {
                                                nameField.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                                try {
                                                                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                        inputMethodManager.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
                                                                } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                }
                                                        }
                                                });
                                        } else {
                                                try {
                                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                                } catch (Exception e) {
                                                        e.printStackTrace();
                                                }
                                        }
                                }
                        });
                }
        }
}

/**
 * Saves nameField as the order description. An empty field sets an error, takes focus and throws,
 * so the dialog is not dismissed.
 */
private void saveName(AppCompatDialog alertDialog) throws Exception {
        String value = nameField.getText().toString();
        View view = null;
        boolean error = false;  
        if (value.isEmpty()) {
        nameField.setError(getString(R.string.error_field_required));
        view = nameField;
        error = true;
        }
  
        if (error) {
        view.requestFocus();
        throw new Exception();
      }else{
        OrderOperations.getInstance(getActivity()).updateDescription(value.trim());

        // Reloads enabled items and clears the filter so the grid reflects the change before the
        // summary is redrawn.
        enabledItems = PosSession.getInstance(getActivity()).getVisibleItems(ActivationState.ENABLED.getCode());
        filterProducts("");
        alertDialog.dismiss();
        refreshSummary();
      }
}

        /**
         * Passes the current order count as the order to delete; with 3 orders it passes 3. With
         * no orders it shows a toast and throws.
         */
        private void cancelOrder(String msg) throws Exception {
        if(OrderOperations.getInstance(getActivity()).getCount() > 0){
        OrderOperations.getInstance(getActivity()).deleteOrder(OrderOperations.getInstance(getActivity()).getCount());

        enabledItems = PosSession.getInstance(getActivity()).getVisibleItems(ActivationState.ENABLED.getCode());
        filterProducts("");
        }else{
        ViewUtils.showToast(getActivity(), getResources().getString(R.string.NotSelectedOrderError), Toast.LENGTH_SHORT);
        throw new Exception(getResources().getString(R.string.NotSelectedOrderError));
        }
        }

/**
 * Despite the name, this writes a price. With no selected item, or a new entry, the value becomes
 * the session total. Otherwise it becomes the unit price of the selected item.
 */
private void saveQuantity(AppCompatDialog alertDialog) throws Exception {
        String value = priceInput.getText().toString();
        View view = null;
        boolean error = false;
        if (value.isEmpty()) {
        priceInput.setError(getString(R.string.error_field_required));
        view = priceInput;
        error = true;
        }

        if (error) {
        view.requestFocus();
            throw new Exception();
        }else{

            if(isNewEntry || selectedIndex < 0) {

                // Only a comma is swapped for a dot, so "2,50" parses as 2.5. "1.234,50" becomes
                // "1.234.50" and throws NumberFormatException before the dialog is dismissed.
                PosSession.getInstance(getActivity()).getFiscalSettings().setTotal(Double.parseDouble(value.replace(",", ".")));
                PaymentProcessor.getInstance(getActivity()).updateSaleItem();
            }else{
                PosSession.getInstance(getActivity()).getSale().getItems().get(selectedIndex).setUnitPrice(Double.parseDouble(value.replace(",", ".")));
                // Line total is recomputed from the new unit price: 2.5 × 4 = 10.0.
                PosSession.getInstance(getActivity()).getSale().getItems().get(selectedIndex).setTotalPrice(PosSession.getInstance(getActivity()).getSale().getItems().get(selectedIndex).getUnitPrice() * PosSession.getInstance(getActivity()).getSale().getItems().get(selectedIndex).getQuantity());
                PaymentProcessor.getInstance(getActivity()).saveCurrentSale();

            }


            refreshSummary();

        alertDialog.dismiss();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // TOGGLE_SOFT_INPUT automatically hides if visible
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
}


/**
 * Deletes every order matching type, then reloads the grid. If settings are not loaded it shows a
 * toast and throws, and nothing is deleted.
 */
private void createOrder(String type) throws Exception {

                if(PosSession.getInstance(getActivity()).isLoaded()) {

                    OrderOperations.getInstance(getActivity()).deleteOrdersByFilter(type);
                    enabledItems = PosSession.getInstance(getActivity()).getVisibleItems(ActivationState.ENABLED.getCode());
                    filterProducts("");

                }else{
                    ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
                    throw new Exception(getResources().getString(R.string.error_partner));
                }

}


/**
 * Despite the name, this writes a quantity. With no selected item, or a new entry, the value
 * becomes the session discount. Otherwise it becomes the quantity of the selected item.
 */
private void savePrice(AppCompatDialog alertDialog) throws Exception {
        String value = amountField.getText().toString();
        View view = null;
        boolean error = false;
        if (value.isEmpty()) {
        amountField.setError(getString(R.string.error_field_required));
            view = amountField;
        error = true;
        }

        if (error) {
        view.requestFocus();
        throw new Exception();
      }else{
            if(isNewEntry || selectedIndex < 0) {

                PosSession.getInstance(getActivity()).getFiscalSettings().setDiscount(Double.parseDouble(value.replace(",", ".")));
                PaymentProcessor.getInstance(getActivity()).updateSaleItem();

            }else{
                PosSession.getInstance(getActivity()).getSale().getItems().get(selectedIndex).setQuantity(Double.parseDouble(value.replace(",", ".")));
                // Line total is recomputed from the new quantity: 1.5 × 3 = 4.5.
                PosSession.getInstance(getActivity()).getSale().getItems().get(selectedIndex).setTotalPrice(PosSession.getInstance(getActivity()).getSale().getItems().get(selectedIndex).getUnitPrice() * PosSession.getInstance(getActivity()).getSale().getItems().get(selectedIndex).getQuantity());
                PaymentProcessor.getInstance(getActivity()).saveCurrentSale();
            }


        refreshSummary();
            // Unlike the price dialog, this one also refreshes the item total.
            updateItemTotal();
        alertDialog.dismiss();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // TOGGLE_SOFT_INPUT automatically hides if visible
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
}



/**
 * Resets the stored user to id 1 with empty name and email, turns debug mode off and reruns the
 * first-run check. Only after that does it close the activity.
 */
private void resetAndExit() {
        PosSession.getInstance(getActivity()).setUserId(1);
        PosSession.getInstance(getActivity()).setLoggedIn(false);
        PosSession.getInstance(getActivity()).setUserName("");
        PosSession.getInstance(getActivity()).setUserEmail("");
        PosSession.getInstance(getActivity()).checkFirstRun();
        getActivity().finish();
        }



/**
 * Writes txt into the focused EditText with the configured number of decimals. Null or empty input
 * is treated as "0".
 */
private void showFormattedValue(String txt) {
        try {
                String value = "0";
                if (txt != null && !txt.isEmpty()) {
                        value = txt;
                }

                double amount = Double.parseDouble(value.replace(",", "."));
                EditText target = findFocusedEditText();
                ViewUtils.applyDecimalFormat(getActivity(), target, 0);
                if (target != null) {
                        int decimals = PosSession.getInstance(getActivity()).getValueDecimalPlaces();
                        // With a limit of 2, "3,5" is written as "3.50". String.format uses the
                        // default locale, so some locales write "3,50".
                        String formatPattern = "%." + decimals + "f";
                        target.setText(String.format(formatPattern, amount));
                }
        } catch (Exception e) {
                // A value that fails to parse is only logged, and the field keeps its text.
                e.printStackTrace();
        }
}





        /**
         * Records a cash supply with category 0. Both value and reason are required.
         */
        private void addCash(AppCompatDialog alertDialog) throws Exception {

          String cashValue = valueField.getText().toString();
          String paymentDescription = String.valueOf(paymentModeSpinner.getSelectedItem());
          String caption = reasonInput.getText().toString();

        View view = null;
        boolean error = false;  
        if (cashValue.isEmpty()) {
        valueField.setError(getString(R.string.error_field_required));
                    view = valueField;
        error = true;
        }
         if (caption.isEmpty()) {
        reasonInput.setError(getString(R.string.error_field_required));
                    // When both fields are empty, the reason field is the one focused, because it
                    // is checked last.
                    view = reasonInput;
        error = true;
        }

        if (error) {
        view.requestFocus();
        throw new Exception();
      }
            // The payment type is found by matching the spinner text to a method name. With no
            // match it stays 0.
            int selectedPayType = 0;
            for(PaymentMethod pm : paymentMethods){
                if(pm.getName().equals(paymentDescription)){
                    selectedPayType = pm.getId();
                    break;
                }
            }

                   try{

                      if(PaymentProcessor.getInstance(getActivity()).registerCashMovement(cashValue.replace(",","."), caption, selectedPayType, 0)){
                          ViewUtils.showToast(getActivity(), getString(R.string.stSupplySuccess), Toast.LENGTH_LONG);
                      }else{
                          ViewUtils.showToast(getActivity(), getString(R.string.ErrorAddingCash), Toast.LENGTH_LONG);
                          throw new Exception(getString(R.string.ErrorAddingCash));
                      }
            } catch (Exception e) {
                ViewUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

           alertDialog.dismiss();

     }

    /**
     * Same as addCash, but the category also goes to the processor.
     */
    private void addCashWithPayment(AppCompatDialog alertDialog) throws Exception {

        String cashValue = valueField.getText().toString();
        String paymentDescription = String.valueOf(paymentModeSpinner.getSelectedItem());
        String caption = reasonInput.getText().toString();
        String category = String.valueOf(cashSpinner.getSelectedItem());
        View view = null;
        boolean error = false;
        if (cashValue.isEmpty()) {
            valueField.setError(getString(R.string.error_field_required));
            view = valueField;
            error = true;
        }
        if (caption.isEmpty()) {
            reasonInput.setError(getString(R.string.error_field_required));
            view = reasonInput;
            error = true;
        }

        if (error) {
            view.requestFocus();
            throw new Exception();
        }
        int selectedPayType = 0;
            for(PaymentMethod pm : paymentMethods){
                if(pm.getName().equals(paymentDescription)){
                    selectedPayType = pm.getId();
                    break;
                }
            }

        // A non-zero state from settings takes precedence. The spinner is consulted only when it
        // is 0, and the category stays 0 if no cash entry name matches.
        int selectedCategory = PosSession.getInstance(getActivity()).getCashId();
                if(selectedCategory == 0) {
                        for (Product p : cashEntries) {
                                if (p.getName().equals(category)) {
                                        selectedCategory = p.getCode();
                                        break;
                                }
                        }
                }

        try {

            if (PaymentProcessor.getInstance(getActivity()).registerCashMovement(cashValue.replace(",", "."), caption, selectedPayType, selectedCategory)) {
                ViewUtils.showToast(getActivity(), getString(R.string.stSupplySuccess), Toast.LENGTH_LONG);
            } else {
                ViewUtils.showToast(getActivity(), getString(R.string.ErrorAddingCash), Toast.LENGTH_LONG);
                throw new Exception(getString(R.string.ErrorAddingCash));
            }
        } catch (Exception e) {
            ViewUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

        alertDialog.dismiss();

    }

    /**
     * Opens the options dialog for yourData unless one is already showing, in which case the call
     * does nothing.
     */
    private void showOptionsDialog(SaleTicket yourData, PaymentDetails data) {

                if (xmlOptionsDialog == null || !xmlOptionsDialog.isShowing()) {
                        xmlOptionsDialog = new ProductOptionDialog(getActivity(), settings,false);
                        xmlOptionsDialog.setProduct(yourData);
                        xmlOptionsDialog.setListener(new PosScreenListener() {
                                @Override
                                public void onResponse(SaleTicket result) {
                                        if(result != null){
                                                String paymentName = result.buildText();
                                                if(!paymentName.isEmpty()){
                                                       // Multi-line text is flattened for storage: "A\nB"
                                                       // becomes "A / B".
                                                       paymentName = paymentName.replace("\n"," / ");
                                                }

                                                // With null data, the dialog result is dropped and
                                                // nothing is registered.
                                                if (data != null) {
                                                        data.setPaid(true);
                                                        data.setDiscount(result.getSummary().getValue());
                                                        data.setTotal(result.getSubtotal());
                                                        data.setChange(result.getTotal());
                                                        data.setPixKey(paymentName);
                                                        data.setItems(result.getItemNames());
                                                        PosSession.getInstance(getActivity()).setFiscalSettings(data);
                                                        PaymentProcessor.getInstance(getActivity()).registerSaleEntry();
                                                        updateItemTotal();
                                                        refreshSummary();
                                                }

                                                }

                                        }

                                @Override
                                public void onFinished(){

                                }
                        });
                        applyFullscreen(xmlOptionsDialog);
                        sizeDialogWindow(xmlOptionsDialog, "EditXmlOptionsDialog");
                        xmlOptionsDialog.show();
                        buildButtonGrid(xmlOptionsDialog, "EditXmlOptionsDialog");
                }
        }

         /**
          * Withdrawal counterpart of addCash. It goes through recordCashMovement with category 0
          * and uses the withdrawal messages.
          */
         private void removeCash(AppCompatDialog alertDialog) throws Exception {

        String cashValue = valueField.getText().toString();
        String paymentDescription = String.valueOf(paymentModeSpinner.getSelectedItem());
        String caption = reasonInput.getText().toString();

        View view = null;
        boolean error = false;
        if (cashValue.isEmpty()) {
            valueField.setError(getString(R.string.error_field_required));
            view = valueField;
            error = true;
        }
        if (caption.isEmpty()) {
            reasonInput.setError(getString(R.string.error_field_required));
            view = reasonInput;
            error = true;
        }

        if (error) {
            view.requestFocus();
            throw new Exception();
        }
            int selectedPayType = 0;
            for(PaymentMethod pm : paymentMethods){
                if(pm.getName().equals(paymentDescription)){
                    selectedPayType = pm.getId();
                    break;
                }
            }

        try {

            if (PaymentProcessor.getInstance(getActivity()).recordCashMovement(cashValue.replace(",", "."), caption, selectedPayType, 0)) {
                ViewUtils.showToast(getActivity(), getString(R.string.stWithdrawalSuccess), Toast.LENGTH_LONG);
            } else {
                ViewUtils.showToast(getActivity(), getString(R.string.ErrorRemovingCash), Toast.LENGTH_LONG);
                throw new Exception(getString(R.string.ErrorRemovingCash));
            }
        } catch (Exception e) {
            ViewUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

        alertDialog.dismiss();

    }

    /**
     * Withdrawal counterpart of addCashWithPayment, with the same rule for choosing the category.
     */
    private void removeCashWithPayment(AppCompatDialog alertDialog) throws Exception {

        String cashValue = valueField.getText().toString();
        String paymentDescription = String.valueOf(paymentModeSpinner.getSelectedItem());
        String caption = reasonInput.getText().toString();
        String category = String.valueOf(cashSpinner.getSelectedItem());
        View view = null;
        boolean error = false;
        if (cashValue.isEmpty()) {
            valueField.setError(getString(R.string.error_field_required));
            view = valueField;
            error = true;
        }
        if (caption.isEmpty()) {
            reasonInput.setError(getString(R.string.error_field_required));
            view = reasonInput;
            error = true;
        }

        if (error) {
            view.requestFocus();
            throw new Exception();
        }
        int selectedPayType = 0;
            for(PaymentMethod pm : paymentMethods){
                if(pm.getName().equals(paymentDescription)){
                    selectedPayType = pm.getId();
                    break;
                }
            }

        int selectedCategory = PosSession.getInstance(getActivity()).getCashId();
                if(selectedCategory == 0) {
                        for (Product p : cashEntries) {
                                if (p.getName().equals(category)) {
                                        selectedCategory = p.getCode();
                                        break;
                                }
                        }
                }

        try {

            if (PaymentProcessor.getInstance(getActivity()).recordCashMovement(cashValue.replace(",", "."), caption, selectedPayType, selectedCategory)) {
                ViewUtils.showToast(getActivity(), getString(R.string.stWithdrawalSuccess), Toast.LENGTH_LONG);
            } else {
                ViewUtils.showToast(getActivity(), getString(R.string.ErrorRemovingCash), Toast.LENGTH_LONG);
                throw new Exception(getString(R.string.ErrorRemovingCash));
            }
        } catch (Exception e) {
            ViewUtils.showToast(getActivity(), e.getMessage(), Toast.LENGTH_LONG);
            throw new Exception(e.getMessage());
        }

        alertDialog.dismiss();

    }

    /**
     * Fills the dialog for the group buttonUuid with its buttons, laid out as horizontal lines of
     * vertical columns that are each bounded by maxWidth. The dialog is also resized from the
     * first dialog entry with the same uuid. Requires settings to be loaded and the dialog
     * layout to be inflated.
     */
    private void buildButtonGrid(AppCompatDialog dialog, String buttonUuid) {
        int dialogHeight = 0;
        // The first matching entry with a positive height wins. If none matches, dialogHeight
        // stays 0 and both layout heights are left as inflated.
        for (int ibtnheight = 0; ibtnheight < settings.getDialogs().size(); ibtnheight++) {
            if(settings.getDialogs().get(ibtnheight).getContextLabel().equals(buttonUuid) && settings.getDialogs().get(ibtnheight).getHeight() > 0) {
                dialogHeight = settings.getDialogs().get(ibtnheight).getHeight();
                break;
            }
        }

        if (dialogHeight > 0) {
            LinearLayout llDialog = dialog.findViewById(br.com.torvelio.pdvdroid.R.id.llDialog);
            if (llDialog != null) {
                ViewGroup.LayoutParams dlgParams = llDialog.getLayoutParams();
                dlgParams.height = dialogHeight;
                llDialog.setLayoutParams(dlgParams);
            }
        }

        // Used below without a null check, so the dialog layout must contain this view.
        LinearLayout llButtons = dialog.findViewById(br.com.torvelio.pdvdroid.R.id.llDialogButtons);

        Typeface regularTypeFace = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface solidTypeFace = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface brandTypeFace = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontastic.ttf");
        // This is the column height unless every button in the group has a style, in which case
        // the loop below replaces it.
        int maxButtonHeight = this.columnIndex;
        // This value serves both as the argument to the background color layer and as the margin
        // added on each side of the window width.
        int spaceBetweenButtons = settings.getLayout().getDialogBorder();

        String backgroundColor = settings.getLayout().getDialogColor();
        // A null or empty color falls back to white. Any other value must be a string that
        // Color.parseColor accepts.
        if (backgroundColor == null || backgroundColor.isEmpty()) backgroundColor = "#FFFFFF";

        dialog.getWindow().setBackgroundDrawable(ViewUtils.createColorLayer(Color.parseColor(backgroundColor), spaceBetweenButtons));

        // Sums the style widths of the group's buttons. A button whose style id matches no style
        // adds nothing. Example: styles 200, 200 and 150 wide give 550.
        int textWidths = 0;
        for (int i = 0; i < settings.getButtons().size(); i++){
            if (settings.getButtons().get(i).getWindow().equals(buttonUuid)) {
                int buttonStyleId = settings.getButtons().get(i).getStyleId();
                for(int z = 0; z < settings.getLayout().getButtons().size(); z++){
                    if(buttonStyleId == settings.getLayout().getButtons().get(z).getId()){
                        textWidths += settings.getLayout().getButtons().get(z).getWidth();
                        break;
                    }
                }
            }
        }

        // A style id of 0 marks a button with no style.
        boolean hasUnstyledButton = false;
        for (int i = 0; i < settings.getButtons().size(); i++){
            if (settings.getButtons().get(i).getWindow().equals(buttonUuid) && settings.getButtons().get(i).getStyleId() == 0) {
                hasUnstyledButton = true;
                break;
            }
        }

        // Only when every button has a style does the column height come from those styles
        if (!hasUnstyledButton) {
            // Every match overwrites maxButtonHeight, so the height kept is that of the last
            // styled button in list order, not the largest.
            for (int i = 0; i < settings.getButtons().size(); i++){
                if(settings.getButtons().get(i).getWindow().equals(buttonUuid) && settings.getButtons().get(i).getStyleId() != 0) {
                    int buttonStyleId = settings.getButtons().get(i).getStyleId();
                    for(int j = 0; j < settings.getLayout().getButtons().size(); j++){
                        if(buttonStyleId == settings.getLayout().getButtons().get(j).getId()){
                            maxButtonHeight = settings.getLayout().getButtons().get(j).getHeight();
                            break;
                        }
                    }
                }
            }
        }

        int baseWidth = cardWidth * 2;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getRealMetrics reports the full physical width in pixels, without subtracting system
        // decoration.
        display.getRealMetrics(outMetrics);
        float deviceWidth = outMetrics.widthPixels;
        // totalWidth keeps the unclamped sum, and it is used later to count lines even when
        // textWidths is replaced by baseWidth.
        float totalWidth = textWidths;

        // Example: widths summing to 1500 on a 1080-pixel display with cardWidth 300 give
        // textWidths = 600.
        if(totalWidth > deviceWidth) {
            textWidths = baseWidth;
        }

        int maxWidth = textWidths;
        boolean hasButtons = false;

        // A positive width on the matching dialog entry overrides the computed width. Otherwise
        // the width stays as computed.
        for (int i = 0; i < settings.getDialogs().size(); i++){
            if(settings.getDialogs().get(i).getContextLabel().equals(buttonUuid) && settings.getDialogs().get(i).getWidth() > 0) {
                maxWidth = settings.getDialogs().get(i).getWidth();
                hasButtons = true;
                break;
            }
        }

        if(!hasButtons) {
            maxWidth = textWidths;
        }

        // Copying the current attributes means only the width changes. Example: maxWidth 600 and a
        // spacing of 8 give a window width of 616.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = maxWidth + ( 2 * spaceBetweenButtons);
        dialog.getWindow().setAttributes(params);

        // This is the number of lines. For example, totalWidth 1500 with maxWidth 600 gives
        // ceil(2.5) = 3. A totalWidth of 0 gives 0, or NaN, which casts to 0, so the count is
        // raised to 1 and one line is still built.
        int widthDiv = (int) Math.ceil(totalWidth / maxWidth);
        if (widthDiv == 0) {
            widthDiv = 1;
        }

        // columns maps a column position to its summed button height. added holds the indexes of
        // placed buttons, so no button is placed twice across lines.
        Map<Integer, Integer> columns = new HashMap<>();
        List<Integer> added = new ArrayList<>();
        // Each pass builds one line from buttons not yet in added. The pass stops at the first
        // button whose width would overflow maxWidth.
        for (int w = 0; w < widthDiv; w++) {
            LinearLayout llLine = new LinearLayout(getActivity());
            LinearLayout.LayoutParams paramsLine = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            llLine.setLayoutParams(paramsLine);
            llLine.setOrientation(LinearLayout.HORIZONTAL);

            // Both counters reset for each line. lineCount is the column position within the line
            // and the key into columns, so column heights add up across lines by position.
            int accumulatedWidth = 0;
            int lineCount = 0;

            for (int i = 0; i < settings.getButtons().size(); i++) {
                if (added.contains(i)) {
                    continue;
                }
                if (settings.getButtons().get(i).getWindow().equals(buttonUuid)) {

                    ButtonConfig buttonConfig = settings.getButtons().get(i);
                    int buttonStyle = buttonConfig.getStyleId();

                    // These defaults apply when no style matches: 16sp text and icon, white
                    // colors, and zero width and height.
                    float defaultTextSize = 16;
                    float textSize = defaultTextSize;
                    int buttonWidth = 0;
                    int buttonHeight = 0;
                    String buttonBorderColor = "#FFFFFF";
                    String buttonTextColor = "#FFFFFF";
                    float buttonIconSize = defaultTextSize;
                    int cornerRadius = 0;
                    int buttonStroke = 0;
                    String buttonIconMargin = "";
                    String buttonTextMargin = "";

                    for(int j = 0; j < settings.getLayout().getButtons().size(); j++) {
                        ButtonStyle buttonStyleObj = settings.getLayout().getButtons().get(j);
                        if(buttonStyle == buttonStyleObj.getId()) {

                            // A zero text or icon size, or an empty color, in the style keeps the
                            // default. Margins are copied as they are and may be null.
                            if(buttonStyleObj.getTextSize() != 0) {
                                textSize = buttonStyleObj.getTextSize();
                            }
                            buttonStroke = buttonStyleObj.getBorderSize();
                            buttonWidth = buttonStyleObj.getWidth();
                            buttonHeight = buttonStyleObj.getHeight();
                            cornerRadius = buttonStyleObj.getCornerRadius();
                            if(buttonStyleObj.getBorderColor() != null && !buttonStyleObj.getBorderColor().isEmpty()) {
                                buttonBorderColor = buttonStyleObj.getBorderColor();
                            }
                            if(buttonStyleObj.getTextColor() != null && !buttonStyleObj.getTextColor().isEmpty()) {
                                buttonTextColor = buttonStyleObj.getTextColor();
                            }
                            if(buttonStyleObj.getIconSize() != 0) {
                                buttonIconSize = buttonStyleObj.getIconSize();
                            }
                            buttonIconMargin = buttonStyleObj.getIconPadding();
                            buttonTextMargin = buttonStyleObj.getTextPadding();
                            break;
                        }
                    }

                    // A button without an image name becomes a Button, with the icon and text
                    // overlaid when it has an icon. A button with an image name becomes an
                    // ImageButton loaded from a file.
                    if(buttonConfig.getImage() == null) {
                        TextView tvButtonIcon = new TextView(getActivity());
                        TextView tvButtonText = new TextView(getActivity());

                        Button button = new Button(getActivity());
                        // With no elevation and no state-list animator, pressing does not raise
                        // the button. Its overlaid text views, at elevation 10, then stay drawn
                        // above it.
                        button.setElevation(0);
                        button.setStateListAnimator(null);
                        // A null transformation method drops the default all-caps rendering of
                        // Button text.
                        button.setTransformationMethod(null);
                        button.setPadding(0, 0, 0, 1);

                        if (buttonConfig.getIcon() != null) {
                            // The lookup tries regular, then solid, then fontastic. Each typeface
                            // is applied together with its lookup, so the font always matches the
                            // table the glyph came from.
                            String fontSolidIcon = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", buttonConfig.getIcon());

                            IconFonts.applyTypeface(tvButtonIcon, regularTypeFace);

                            if (fontSolidIcon == null || fontSolidIcon.isEmpty()) {
                                fontSolidIcon = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", buttonConfig.getIcon());
                                IconFonts.applyTypeface(tvButtonIcon, solidTypeFace);

                                if (fontSolidIcon == null || fontSolidIcon.isEmpty()) {
                                    fontSolidIcon = IconFonts.getIconGlyph("fonts/fontastic.xml", buttonConfig.getIcon());
                                    IconFonts.applyTypeface(tvButtonIcon, brandTypeFace);
                                }
                            }

                            tvButtonIcon.setText(fontSolidIcon);
                            tvButtonIcon.setElevation(10);
                            tvButtonIcon.setGravity(Gravity.CENTER);
                            tvButtonIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, buttonIconSize);

                            if(buttonIconMargin != null) {
                                if (!buttonIconMargin.isEmpty()) {
                                    // The margin format is "x,y" and is applied as left and top
                                    // padding in pixels. Any other number of parts leaves the
                                    // padding unchanged.
                                    String[] split = buttonIconMargin.split(",");
                                    if (split.length == 2) {
                                        tvButtonIcon.setPadding(Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()), 0, 0);
                                    }
                                }
                            }

                            // The text color falls back from the button's own color, to the
                            // style's color, to white, whenever Color.parseColor rejects a value.
                            try {
                                tvButtonIcon.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                            } catch (Exception el) {
                                try {
                                    tvButtonIcon.setTextColor(Color.parseColor(buttonTextColor));
                                } catch (Exception el2) {
                                    tvButtonIcon.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }

                            if (buttonConfig.getText() != null) {
                                tvButtonText.setText(buttonConfig.getText());
                                tvButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                tvButtonText.setElevation(10);
                                tvButtonText.setGravity(Gravity.CENTER);

                                if(buttonTextMargin != null) {
                                    if (!buttonTextMargin.isEmpty()) {
                                        String[] split = buttonTextMargin.split(",");
                                        if (split.length == 2) {
                                            tvButtonText.setPadding(Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()), 0, 0);
                                        }
                                    }
                                }

                                try {
                                    tvButtonText.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                                } catch (Exception el) {
                                    try {
                                        tvButtonText.setTextColor(Color.parseColor(buttonTextColor));
                                    } catch (Exception el2) {
                                        tvButtonText.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }
                        } else {
                            // Without an icon, the text is drawn by the Button itself and no
                            // overlay is used.
                            if (buttonConfig.getText() != null) {
                                button.setText(buttonConfig.getText());
                                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                try {
                                    button.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                                } catch (Exception el) {
                                    try {
                                        button.setTextColor(Color.parseColor(buttonTextColor));
                                    } catch (Exception el2) {
                                        button.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }
                        }

                        // The plain color is replaced by a rounded, bordered layer only when the
                        // stroke or radius is positive. A rejected color leaves a plain white
                        // background.
                        try {
                            button.setBackgroundColor(Color.parseColor(buttonConfig.getBackgroundColor()));
                            if (buttonStroke > 0 || cornerRadius > 0) {
                                button.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(buttonConfig.getBackgroundColor()), Color.parseColor(buttonBorderColor), buttonStroke, cornerRadius));
                            }
                        } catch (Exception el) {
                            button.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }

                        // Width and height are in pixels and come from the style. Both are 0 when
                        // no style matched.
                        button.setLayoutParams(
                                new LinearLayout.LayoutParams(
                                        buttonWidth,
                                        buttonHeight,
                                        1.0f)
                        );

                        bindButton(buttonUuid, buttonConfig.getCommands(), button, dialog);

                        // Stack the button under an existing column whose height it completes
                        int count = 0;
                        boolean found = false;
                        continueTopLevel:
                        {
                            // Any exception during the search is printed and leaves found false.
                            // The button then goes down the new-column path instead.
                            try {
                                for (; count < llButtons.getChildCount(); count++) {

                                    // Only lines from earlier passes are searched, because llLine
                                    // is added to llButtons only after its own pass ends. A button
                                    // can therefore be stacked only under a column built on a
                                    // previous line.
                                    LinearLayout child = (LinearLayout) llButtons.getChildAt(count);
                                    for (int y = 0; y < child.getChildCount(); y++) {

                                        LinearLayout lineChild = (LinearLayout) child.getChildAt(y);
                                        if (lineChild == null) {
                                            continue;
                                        }

                                        int columnTmp = 0;
                                        for (int inf = 0; inf < columns.size(); inf++) {
                                            columnTmp = columns.get(y);
                                        }

                                        // A button is stacked only when it brings the column
                                        // exactly to maxButtonHeight. For example, with a max of
                                        // 200 and a column at 120, an 80-high button is stacked,
                                        // but a 100-high one starts a new column.
                                        if (columnTmp < maxButtonHeight && (columnTmp + buttonHeight) == maxButtonHeight) {

                                            if (buttonConfig.getIcon() != null) {

                                                FrameLayout frameLayout = new FrameLayout(getActivity());
                                                frameLayout.setLayoutParams(
                                                        new LinearLayout.LayoutParams(
                                                                buttonWidth,
                                                                buttonHeight,
                                                                1.0f)
                                                );
                                                frameLayout.addView(button);
                                                frameLayout.addView(tvButtonIcon);
                                                frameLayout.addView(tvButtonText);
                                                lineChild.addView(frameLayout);
                                            } else {
                                                lineChild.addView(button);
                                            }

                                            added.add(i);
                                            found = true;
                                            break continueTopLevel;
                                        }
                                    }
                                }
                            } catch (Exception el) {
                                el.printStackTrace();
                            } // end try
                        }

                        // This check runs after the stacking search, even for a button that was
                        // just stacked. That button stays placed and the line still ends here.
                        int newWidth = accumulatedWidth + buttonWidth;
                        // Ending the line leaves this button unplaced so a later line can take it.
                        // Only widthDiv lines are built, so buttons still unplaced after the last
                        // line are not shown.
                        if (newWidth > maxWidth) {
                            break;
                        }

                        if (!found) {
                            // A new vertical column is started with this button, and its width is
                            // counted against the line.
                            LinearLayout llColumn = new LinearLayout(getActivity());
                            LinearLayout.LayoutParams paramsColumn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            llColumn.setLayoutParams(paramsColumn);
                            llColumn.setOrientation(LinearLayout.VERTICAL);

                            added.add(i);

                            if (buttonConfig.getIcon() != null) {

                                FrameLayout frameLayout = new FrameLayout(getActivity());
                                frameLayout.setLayoutParams(
                                        new LinearLayout.LayoutParams(
                                                buttonWidth,
                                                buttonHeight,
                                                1.0f)
                                );
                                frameLayout.addView(button);
                                frameLayout.addView(tvButtonIcon);
                                frameLayout.addView(tvButtonText);
                                llColumn.addView(frameLayout);
                            } else {
                                llColumn.addView(button);
                            }

                            llLine.addView(llColumn);

                            // Example: column 0 of the first line holds a 120-high button, and
                            // column 0 of the next line adds 80, giving 200.
                            if (columns.get(lineCount) != null) {
                                columns.put(lineCount, columns.get(lineCount) + buttonHeight);
                            } else {
                                columns.put(lineCount, buttonHeight);
                            }

                            lineCount += 1;
                            accumulatedWidth = newWidth;
                        }
                    } else {

                        TextView tvButtonText = new TextView(getActivity());

                        ImageButton button = new ImageButton(getActivity());

                        // The file is read from custom/<imageName>.png under the app's external
                        // files directory. If the file is missing, the button has no image but is
                        // still sized, styled and bound.
                        String filename = getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", buttonConfig.getImage());

                        File file = new File(filename);
                        if(file.exists()) {
                            // BitmapFactory.decodeFile returns null for a file it cannot decode.
                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            button.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                        }

                        // Together these keep the image's aspect ratio inside the fixed button
                        // size.
                        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        button.setAdjustViewBounds(true);

                        if (buttonConfig.getText() != null) {
                            tvButtonText.setText(buttonConfig.getText());
                            tvButtonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                            tvButtonText.setElevation(10);
                            tvButtonText.setGravity(Gravity.CENTER);

                            if(buttonTextMargin != null) {
                                if (!buttonTextMargin.isEmpty()) {
                                    String[] split = buttonTextMargin.split(",");
                                    if (split.length == 2) {
                                        tvButtonText.setPadding(Integer.parseInt(split[0].trim()), Integer.parseInt(split[1].trim()), 0, 0);
                                    }
                                }
                            }

                            try {
                                tvButtonText.setTextColor(Color.parseColor(buttonConfig.getTextColor()));
                            } catch (Exception el) {
                                try {
                                    tvButtonText.setTextColor(Color.parseColor(buttonTextColor));
                                } catch (Exception el2) {
                                    tvButtonText.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }

                        try {
                            button.setBackgroundColor(Color.parseColor(buttonConfig.getBackgroundColor()));
                            if (buttonStroke > 0 || cornerRadius > 0) {
                                button.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(buttonConfig.getBackgroundColor()), Color.parseColor(buttonBorderColor), buttonStroke, cornerRadius));
                            }
                        } catch (Exception el) {
                            button.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        }

                        button.setLayoutParams(
                                new LinearLayout.LayoutParams(
                                        buttonWidth,
                                        buttonHeight,
                                        1.0f)
                        );

                        bindImageButton(buttonUuid, buttonConfig.getCommands(), button, dialog);

                        // Stack the button under an existing column whose height it completes
                        int count = 0;
                        boolean found = false;
                        continueTopLevel2:
                        {
                            try {
                                for (; count < llButtons.getChildCount(); count++) {

                                    LinearLayout child = (LinearLayout) llButtons.getChildAt(count);
                                    for (int y = 0; y < child.getChildCount(); y++) {

                                        LinearLayout lineChild = (LinearLayout) child.getChildAt(y);
                                        if (lineChild == null) {
                                            continue;
                                        }

                                        int columnTmp = 0;
                                        for (int inf = 0; inf < columns.size(); inf++) {
                                            columnTmp = columns.get(y);
                                        }

                                        if (columnTmp < maxButtonHeight && (columnTmp + buttonHeight) == maxButtonHeight) {

                                            if (buttonConfig.getIcon() != null) {

                                                FrameLayout frameLayout = new FrameLayout(getActivity());
                                                frameLayout.setLayoutParams(
                                                        new LinearLayout.LayoutParams(
                                                                buttonWidth,
                                                                buttonHeight,
                                                                1.0f)
                                                );
                                                frameLayout.addView(button);
                                                frameLayout.addView(tvButtonText);
                                                lineChild.addView(frameLayout);
                                            } else {
                                                lineChild.addView(button);
                                            }

                                            added.add(i);
                                            found = true;
                                            break continueTopLevel2;
                                        }
                                    }
                                }
                            } catch (Exception el) {
                                el.printStackTrace();
                            } // end try
                        }

                        int newWidth = accumulatedWidth + buttonWidth;
                        if (newWidth > maxWidth) {
                            break;
                        }

                        if (!found) {
                            LinearLayout llColumn = new LinearLayout(getActivity());
                            LinearLayout.LayoutParams paramsColumn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                            llColumn.setLayoutParams(paramsColumn);
                            llColumn.setOrientation(LinearLayout.VERTICAL);

                            added.add(i);

                            if (buttonConfig.getIcon() != null) {

                                FrameLayout frameLayout = new FrameLayout(getActivity());
                                frameLayout.setLayoutParams(
                                        new LinearLayout.LayoutParams(
                                                buttonWidth,
                                                buttonHeight,
                                                1.0f)
                                );
                                frameLayout.addView(button);
                                frameLayout.addView(tvButtonText);
                                llColumn.addView(frameLayout);
                            } else {
                                llColumn.addView(button);
                            }

                            llLine.addView(llColumn);

                            if (columns.get(lineCount) != null) {
                                columns.put(lineCount, columns.get(lineCount) + buttonHeight);
                            } else {
                                columns.put(lineCount, buttonHeight);
                            }

                            lineCount += 1;
                            accumulatedWidth = newWidth;
                        }
                    }
                }
            }

            // The line is added even when no button was placed in it.
            llButtons.addView(llLine);
        }

        // The information area takes the dialog height minus the column height. Example: 800 − 200
        // = 600.
        if (dialogHeight > 0) {
            LinearLayout llTxtInfo = dialog.findViewById(br.com.torvelio.pdvdroid.R.id.llInformation);
            if (llTxtInfo != null) {
                ViewGroup.LayoutParams txtParamsLand = llTxtInfo.getLayoutParams();
                txtParamsLand.height = dialogHeight - maxButtonHeight;
                llTxtInfo.setLayoutParams(txtParamsLand);
            }
        }
    }

    /**
     * Lays out the "ProductWindow" buttons from settings as rows of vertical columns inside
     * llMainWindowButtons. It then sizes rlProducts to fill the screen height that is left.
     * addSize is an extra amount taken off that height, in the same pixel units as the screen
     * height.
     */
    private void buildProductButtons(View view, int addSize) {

        LinearLayout buttonsLayout = (LinearLayout) view.findViewById(R.id.llMainWindowButtons);
        Typeface font1Regular = app.sync.IconFonts.loadTypeface(this.getActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface font1Solid = app.sync.IconFonts.loadTypeface(this.getActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface font1Custom = app.sync.IconFonts.loadTypeface(this.getActivity().getApplicationContext(), "fonts/fontastic.ttf");

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics include the system bars. The height used later is therefore the full
        // physical screen height.
        display.getRealMetrics(dm);

        //Get screen Width
        int screenWidthDp = app.sync.ViewUtils.dpOffset(getActivity(), dm.widthPixels);

        int totalWidth = 0;
        // A button whose style id matches no style adds nothing to the total.
        for (int i = 0; i < settings.getButtons().size(); i++) {
            if (settings.getButtons().get(i).getWindow().equals("ProductWindow")) {
                int styleID = settings.getButtons().get(i).getStyleId();
                for (int j = 0; j < settings.getLayout().getButtons().size(); j++) {
                    if (styleID == settings.getLayout().getButtons().get(j).getId()) {
                        totalWidth += settings.getLayout().getButtons().get(j).getWidth();
                        break;
                    }
                }
            }
        }

        // Estimated row count is the total style width divided by the screen width, rounded up.
        // Example: 1000 dp of buttons on a 411 dp screen gives ceil(2.43) = 3 rows.
        int rowCount = (int) Math.ceil((float) totalWidth / (float) screenWidthDp);

        // The count is 0 only when the total width is 0. This happens with no product buttons or
        // no matching styles. One pass still runs.
        if (rowCount == 0) {
            rowCount = 1;
        }

        // columnsHeight is keyed by column index and adds the heights of buttons that open a
        // column. The index restarts at 0 on each row, so buttons in the same position on
        // different rows add to the same key. rowsHeight is keyed by row2 and keeps the tallest
        // button that opened a column in that row.
        Map<Integer, Integer> columnsHeight = new HashMap<Integer, Integer>();
        Map<Integer, Integer> rowsHeight = new HashMap<Integer, Integer>();
        // Indices of buttons already placed. Every row pass skips them, so a button is only laid
        // out again if it was never recorded.
        ArrayList<Integer> insertedButtons = new ArrayList<>();
        boolean actionButtonSet = false;
        for (int row = 0, row2 = 0; row < rowCount; row++) {

            LinearLayout rowLayout = new LinearLayout(getActivity());
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            int currentRowWidth = 0;
            int column = 0;
            boolean productInserted = false;

            // The label lets the width check leave the whole button scan for this row. Buttons not
            // yet in insertedButtons are picked up again by the next row pass.
            used:
            for (int btn = 0; btn < settings.getButtons().size(); btn++) {

                if (!insertedButtons.contains(btn)) {
                    ButtonConfig cbtn = settings.getButtons().get(btn);
                    // Only product-window buttons are laid out. A button with both a shortcut and
                    // an action is skipped unless it also has text, an icon or an image.
                    if (cbtn.getWindow().equals("ProductWindow") && (cbtn.getShortcut() == null || cbtn.getCommands() == null
                            || cbtn.getText() != null || cbtn.getIcon() != null || cbtn.getImage() != null)) {

                        int styleID = cbtn.getStyleId();

                        // Defaults used when the style id matches no style: zero width and height,
                        // white colours, size 16.
                        String foreColor = "#FFFFFF";

                        int borderSize = 0;
                        int borderRadius = 0;
                        String borderColor = "#FFFFFF";
                        int layoutWidth = 0;
                        int layoutHeight = 0;
                        String iconPadding = "";
                        String textPadding = "";
                        int iconSize = 16;
                        int textSize = 16;

                        for (int i = 0; i < settings.getLayout().getButtons().size(); i++) {
                            if (styleID == settings.getLayout().getButtons().get(i).getId()) {

                                // A text or icon size of 0 counts as unset and keeps the default
                                // of 16.
                                if (settings.getLayout().getButtons().get(i).getTextSize() != 0) {
                                    textSize = settings.getLayout().getButtons().get(i).getTextSize();
                                }

                                borderSize = settings.getLayout().getButtons().get(i).getBorderSize();
                                layoutWidth = settings.getLayout().getButtons().get(i).getWidth();
                                layoutHeight = settings.getLayout().getButtons().get(i).getHeight();
                                borderRadius = settings.getLayout().getButtons().get(i).getCornerRadius();

                                if (settings.getLayout().getButtons().get(i).getBorderColor() != null && !settings.getLayout().getButtons().get(i).getBorderColor().isEmpty()) {
                                    borderColor = settings.getLayout().getButtons().get(i).getBorderColor();
                                }

                                if (settings.getLayout().getButtons().get(i).getTextColor() != null && !settings.getLayout().getButtons().get(i).getTextColor().isEmpty()) {
                                    foreColor = settings.getLayout().getButtons().get(i).getTextColor();
                                }
                                if (settings.getLayout().getButtons().get(i).getIconSize() != 0) {
                                    iconSize = settings.getLayout().getButtons().get(i).getIconSize();
                                }

                                // Padding may be null here. Each use checks for null or empty
                                // first.
                                iconPadding = settings.getLayout().getButtons().get(i).getIconPadding();
                                textPadding = settings.getLayout().getButtons().get(i).getTextPadding();
                                break;
                            }
                        }

                        if (cbtn.getImage() == null) {
                            TextView iconTextView = new TextView(getActivity());
                            TextView textView = new TextView(getActivity());
                            Button posButton = new Button(getActivity());

                            posButton.setElevation(0);
                            posButton.setStateListAnimator(null);
                            posButton.setPadding(0, 0, 0, 1);
                            posButton.setTransformationMethod(null);

                            if (cbtn.getIcon() != null) {

                                // Icon fonts are searched in order: regular, then solid, then
                                // custom. The typeface is applied with each lookup, so the last
                                // font tried stays on the view. That holds even when no font knows
                                // the icon and the text is null or empty.
                                String icode = app.sync.IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", cbtn.getIcon());
                                app.sync.IconFonts.applyTypeface(iconTextView, font1Regular);

                                if (icode == null || icode.isEmpty()) {
                                    icode = app.sync.IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", cbtn.getIcon());
                                    app.sync.IconFonts.applyTypeface(iconTextView, font1Solid);
                                    if (icode == null || icode.isEmpty()) {
                                        icode = app.sync.IconFonts.getIconGlyph("fonts/fontastic.xml", cbtn.getIcon());
                                        app.sync.IconFonts.applyTypeface(iconTextView, font1Custom);
                                    }
                                }

                                iconTextView.setText(icode);
                                iconTextView.setElevation(10);
                                iconTextView.setGravity(Gravity.CENTER);
                                iconTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSize);
                                if (iconPadding != null && !iconPadding.isEmpty()) {
                                    // Padding is given as "left,top" in pixels. Example: "4, 10"
                                    // sets left 4 and top 10. Any other number of parts leaves the
                                    // padding unchanged.
                                    String[] pList = iconPadding.split(",");
                                    if (pList.length == 2) {
                                        iconTextView.setPadding(Integer.parseInt(pList[0].trim()), Integer.parseInt(pList[1].trim()), 0, 0);
                                    }
                                }

                                // Colours fall back from the button's text colour to the style's
                                // foreColor and then to white. A null or unparseable value moves
                                // to the next step.
                                try {
                                    iconTextView.setTextColor(Color.parseColor(cbtn.getTextColor()));
                                } catch (Exception e) {
                                    try {
                                        iconTextView.setTextColor(Color.parseColor(foreColor));
                                    } catch (Exception e2) {
                                        iconTextView.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }

                                if (cbtn.getText() != null) {
                                    textView.setText(cbtn.getText());
                                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                    textView.setElevation(10);
                                    textView.setGravity(Gravity.CENTER);
                                    if (textPadding != null && !textPadding.isEmpty()) {
                                        String[] pList = textPadding.split(",");
                                        if (pList.length == 2) {
                                            textView.setPadding(Integer.parseInt(pList[0].trim()), Integer.parseInt(pList[1].trim()), 0, 0);
                                        }
                                    }
                                    try {
                                        textView.setTextColor(Color.parseColor(cbtn.getTextColor()));
                                    } catch (Exception e) {
                                        try {
                                            textView.setTextColor(Color.parseColor(foreColor));
                                        } catch (Exception e2) {
                                            textView.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                }

                            } else {
                                // Without an icon, any text is drawn on the button itself rather
                                // than in overlay views.
                                if (cbtn.getText() != null) {
                                    posButton.setText(cbtn.getText());
                                    posButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                                    try {
                                        posButton.setTextColor(Color.parseColor(cbtn.getTextColor()));
                                    } catch (Exception e) {
                                        try {
                                            posButton.setTextColor(Color.parseColor(foreColor));
                                        } catch (Exception e2) {
                                            posButton.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                } else if (PosSession.getInstance(getActivity()).getVisibleItems(-1).size() > 0 && actionButtonSet == false) {
                                    posButton.setText("");
                                    posButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                    posButton.setTextColor(Color.parseColor("#000000"));
                                    actionButton = posButton;
                                    actionButtonSet = true;
                                }
                            }

                            // A positive border size or radius replaces the flat colour with a
                            // border drawable. If either colour fails to parse, the background
                            // becomes white.
                            try {
                                posButton.setBackgroundColor(Color.parseColor(cbtn.getBackgroundColor()));
                                if (borderSize > 0 || borderRadius > 0) {
                                    posButton.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(cbtn.getBackgroundColor()), Color.parseColor(borderColor), borderSize, borderRadius));
                                }
                            } catch (Exception e) {
                                posButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }

                            // Style width and height are passed as pixels here. The row-width
                            // check compares the same width against screenWidthDp.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1);

                            // Texts longer than 18 characters are shifted up by a negative top
                            // margin of 8.
                            if (cbtn.getText() != null && cbtn.getText().length() > 18) {
                                lp.setMargins(0, -8, 0, 0);
                            }

                            posButton.setLayoutParams(lp);

                            bindButton("ProductWindow", cbtn.getCommands(), posButton, null);

                            // Stack the button under existing columns that still have room
                            boolean buttonFound = false;
                            // Before a button opens a new column, it is offered to the columns
                            // already built. Row i is checked against rowsHeight.get(i), and
                            // column j against columnsHeight.get(j). A button fits if it is
                            // shorter than the tallest button in that row and the column plus the
                            // button stays within the tallest column. Example: columns of 100 and
                            // 200, row max 200, button height 80: column 0 gives 100 + 80 = 180 <=
                            // 200, so it fits.
                            try {
                                for (int i = 0; i < buttonsLayout.getChildCount(); i++) {

                                    LinearLayout llayout = (LinearLayout) buttonsLayout.getChildAt(i);
                                    int layoutAreaMaxHeight = rowsHeight.get(i);

                                    for (int j = 0; j < llayout.getChildCount(); j++) {

                                        LinearLayout childLayout = (LinearLayout) llayout.getChildAt(j);

                                        if (childLayout != null) {
                                            // A missing key here unboxes null and throws. The
                                            // catch below then ends the stacking attempt for this
                                            // button, and the button goes on to the row-width
                                            // check.
                                            int childMaxHeight = columnsHeight.get(j);
                                            int layoutTotalHeight = 0;
                                            for (int h = 0; h < columnsHeight.size(); h++) {
                                                if (columnsHeight.get(h) > layoutTotalHeight) {
                                                    layoutTotalHeight = columnsHeight.get(h);
                                                }
                                            }

                                            // The loop keeps going after a match. Each later
                                            // column that also qualifies detaches the view from
                                            // its previous parent and adds it again, so the view
                                            // ends in the last qualifying column.
                                            if (layoutHeight < layoutAreaMaxHeight && childMaxHeight + layoutHeight <= layoutTotalHeight) {

                                                // With an icon, the button, icon and text share a
                                                // FrameLayout. The two text views are drawn over the
                                                // button.
                                                if (cbtn.getIcon() != null) {
                                                    // Create a FrameLayout to host overlay effects
                                                    FrameLayout buttonLayout = new FrameLayout(getActivity());
                                                    buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1));

                                                    // A view can have only one parent, so it is detached
                                                    // before being added to the new container.
                                                    if (posButton.getParent() != null) {
                                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                                    }
                                                    buttonLayout.addView((View) posButton);

                                                    if (iconTextView.getParent() != null) {
                                                        ((ViewGroup) iconTextView.getParent()).removeView(iconTextView);
                                                    }
                                                    buttonLayout.addView((View) iconTextView);

                                                    if (textView.getParent() != null) {
                                                        ((ViewGroup) textView.getParent()).removeView(textView);
                                                    }
                                                    buttonLayout.addView((View) textView);

                                                    childLayout.addView(buttonLayout);
                                                } else {
                                                    if (posButton.getParent() != null) {
                                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                                    }

                                                    childLayout.addView((View) posButton);
                                                }

                                                insertedButtons.add(btn);
                                                buttonFound = true;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }



                            // The width check runs even when the button was just stacked. In that
                            // case the scan for this row ends, even though the button is already
                            // recorded in insertedButtons.
                            if ((currentRowWidth + layoutWidth) > screenWidthDp) {
                                break used;
                            }

                            if (buttonFound == false) {
                                LinearLayout verticalLayout = new LinearLayout(getActivity());
                                verticalLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                                verticalLayout.setOrientation(LinearLayout.VERTICAL);

                                // The button is recorded before being added, so later passes skip
                                // it.
                                insertedButtons.add(btn);
                                if (cbtn.getIcon() != null) {
                                    // Create a FrameLayout to host overlay effects
                                    FrameLayout buttonLayout = new FrameLayout(getActivity());
                                    buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1));

                                    if (posButton.getParent() != null) {
                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                    }
                                    buttonLayout.addView((View) posButton);

                                    if (iconTextView.getParent() != null) {
                                        ((ViewGroup) iconTextView.getParent()).removeView(iconTextView);
                                    }
                                    buttonLayout.addView((View) iconTextView);

                                    if (textView.getParent() != null) {
                                        ((ViewGroup) textView.getParent()).removeView(textView);
                                    }
                                    buttonLayout.addView((View) textView);

                                    verticalLayout.addView(buttonLayout);
                                } else {

                                    if (posButton.getParent() != null) {
                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                    }
                                    verticalLayout.addView((View) posButton);
                                }

                                rowLayout.addView(verticalLayout);

                                // A column height grows only when a button opens that column.
                                // Stacked buttons are not added to it.
                                if (columnsHeight.get(column) != null) {
                                    columnsHeight.put(column, columnsHeight.get(column) + layoutHeight);
                                } else {
                                    columnsHeight.put(column, layoutHeight);
                                }

                                // Only the tallest button height is kept per row. The row total
                                // comes from these values.
                                if (rowsHeight.get(row2) != null) {
                                    if (layoutHeight > rowsHeight.get(row2)) {
                                        rowsHeight.put(row2, layoutHeight);
                                    }
                                } else {
                                    rowsHeight.put(row2, layoutHeight);
                                }

                                // A new column advances both the column index and the used width
                                // of this row.
                                column++;
                                currentRowWidth += layoutWidth;
                                productInserted = true;
                            }
                        } else {
                            // An image button loads "<image>.png" from the custom folder under the
                            // app's external files directory.
                            TextView textView = new TextView(getActivity());
                            ImageButton posButton = new ImageButton(getActivity());

                            String filePath = getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", cbtn.getImage());

                            File imgFile = new File(filePath);
                            // If the file is missing, the button keeps no drawable but is still
                            // styled and placed.
                            if (imgFile.exists()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                Drawable drawable = new BitmapDrawable(getResources(), bitmap);

                                posButton.setImageDrawable(drawable);
                            }

                            posButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            posButton.setAdjustViewBounds(true);

                            if (cbtn.getText() != null) {
                                textView.setText(cbtn.getText());

                                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                                textView.setElevation(10);
                                textView.setGravity(Gravity.CENTER);
                                if (textPadding != null && !textPadding.isEmpty()) {
                                    String[] pList = textPadding.split(",");
                                    if (pList.length == 2) {
                                        textView.setPadding(Integer.parseInt(pList[0].trim()), Integer.parseInt(pList[1].trim()), 0, 0);
                                    }
                                }
                                try {
                                    textView.setTextColor(Color.parseColor(cbtn.getTextColor()));
                                } catch (Exception e) {
                                    try {
                                        textView.setTextColor(Color.parseColor(foreColor));
                                    } catch (Exception e2) {
                                        textView.setTextColor(Color.parseColor("#FFFFFF"));
                                    }
                                }
                            }



                            try {
                                posButton.setBackgroundColor(Color.parseColor(cbtn.getBackgroundColor()));
                                if (borderSize > 0 || borderRadius > 0) {
                                    posButton.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(cbtn.getBackgroundColor()), Color.parseColor(borderColor), borderSize, borderRadius));
                                }
                            } catch (Exception e) {
                                posButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }

                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1);

                            if (cbtn.getText() != null && cbtn.getText().length() > 18) {
                                lp.setMargins(0, -8, 0, 0);
                            }

                            posButton.setLayoutParams(lp);

                            bindImageButton("ProductWindow", cbtn.getCommands(), posButton, null);

                            // Stack the button under existing columns that still have room
                            boolean buttonFound = false;
                            try {
                                for (int i = 0; i < buttonsLayout.getChildCount(); i++) {

                                    LinearLayout llayout = (LinearLayout) buttonsLayout.getChildAt(i);
                                    int layoutAreaMaxHeight = rowsHeight.get(i);

                                    for (int j = 0; j < llayout.getChildCount(); j++) {

                                        LinearLayout childLayout = (LinearLayout) llayout.getChildAt(j);

                                        if (childLayout != null) {
                                            int childMaxHeight = columnsHeight.get(j);
                                            int layoutTotalHeight = 0;
                                            for (int h = 0; h < columnsHeight.size(); h++) {
                                                if (columnsHeight.get(h) > layoutTotalHeight) {
                                                    layoutTotalHeight = columnsHeight.get(h);
                                                }
                                            }

                                            if (layoutHeight < layoutAreaMaxHeight && childMaxHeight + layoutHeight <= layoutTotalHeight) {

                                                // In the image branch, the text overlay is attached
                                                // only when the button also has an icon. Otherwise
                                                // the text view is built but never added.
                                                if(cbtn.getIcon() != null) {
                                                    FrameLayout buttonLayout = new FrameLayout(getActivity());
                                                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1);
                                                    buttonLayout.setLayoutParams(llp);

                                                    if (posButton.getParent() != null) {
                                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                                    }
                                                    buttonLayout.addView((View) posButton);

                                                    if (textView.getParent() != null) {
                                                        ((ViewGroup) textView.getParent()).removeView(textView);
                                                    }
                                                    buttonLayout.addView((View) textView);

                                                    childLayout.addView(buttonLayout);
                                                }  else {
                                                    if (posButton.getParent() != null) {
                                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                                    }
                                                    childLayout.addView((View) posButton);
                                                }

                                                insertedButtons.add(btn);
                                                buttonFound = true;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            if ((currentRowWidth + layoutWidth) > screenWidthDp) {
                                break used;
                            }
                            if (buttonFound == false) {
                                LinearLayout verticalLayout = new LinearLayout(getActivity());
                                verticalLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                                verticalLayout.setOrientation(LinearLayout.VERTICAL);

                                insertedButtons.add(btn);

                                if(cbtn.getIcon() != null) {
                                    FrameLayout buttonLayout = new FrameLayout(getActivity());
                                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(layoutWidth, layoutHeight, 1);
                                    buttonLayout.setLayoutParams(llp);
                                    if (posButton.getParent() != null) {
                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                    }
                                    buttonLayout.addView((View) posButton);

                                    if (textView.getParent() != null) {
                                        ((ViewGroup) textView.getParent()).removeView(textView);
                                    }
                                    buttonLayout.addView((View) textView);
                                    verticalLayout.addView(buttonLayout);
                                } else {
                                    if (posButton.getParent() != null) {
                                        ((ViewGroup) posButton.getParent()).removeView(posButton);
                                    }
                                    verticalLayout.addView((View) posButton);
                                }

                                rowLayout.addView(verticalLayout);


                                if (columnsHeight.get(column) != null) {
                                    columnsHeight.put(column, columnsHeight.get(column) + layoutHeight);
                                } else {
                                    columnsHeight.put(column, layoutHeight);
                                }

                                if (rowsHeight.get(row2) != null) {
                                    if (layoutHeight > rowsHeight.get(row2)) {
                                        rowsHeight.put(row2, layoutHeight);
                                    }
                                } else {
                                    rowsHeight.put(row2, layoutHeight);
                                }
                                column++;
                                currentRowWidth += layoutWidth;
                                productInserted = true;
                            }
                        }
                    }
                }
            }

            // row2 advances on every pass, including passes that place nothing.
            row2++;

            // Passes that placed nothing add no row view.
            if (productInserted) {
                buttonsLayout.addView(rowLayout);
            }
        }

        // Sum of the tallest button height of each row. It is read later by the layout listener.
        totalRowHeight = 0;
        for(int h = 0;h<rowsHeight.size();h++) {
            totalRowHeight += rowsHeight.get(h);
        }

        // Fit the products area into the screen height left by the header, info bar and button rows
        RelativeLayout rlProducts = (RelativeLayout) view.findViewById(R.id.rlProducts);
        ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams) rlProducts.getLayoutParams();
        // Captured as a local so the listener below can use it.
        float f = (float) dm.heightPixels;

        // The header and root layouts are measured now. Their heights are then fixed values inside
        // the listener.
        headerLayout.measure(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // The 6 is added to the header's measured height as extra space.
        int headerHeight = headerLayout.getMeasuredHeight() + 6;

        rootLayout.measure(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        int rootHeight = rootLayout.getMeasuredHeight();

        LinearLayout llInfo = (LinearLayout) view.findViewById(R.id.llInfo);

        // The info bar has no height until layout has run, so the calculation waits for a global
        // layout pass.
        ViewTreeObserver observer = llInfo.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Passes where the info bar still has no height are ignored. The listener stays
                // registered for the next pass.
                if (llInfo.getMeasuredHeight() <= 0)
                    return;

                // Removed once the height is known, so the products area is sized only once.
                llInfo.getViewTreeObserver().removeOnGlobalLayoutListener(this);


                // Space taken above the products: info bar + 6, plus header + 12 when the header
                // is visible (otherwise + 8), plus the root layout when it is visible. Example: a
                // 2000 px screen, info 60, visible header 126, visible root 150 gives 66 + 138 +
                // 150 = 354. With addSize 100 and totalRowHeight 400, that leaves 2000 − 354 − 100
                // − 400 = 1146.
                int buttonHeight = llInfo.getMeasuredHeight() + 6;

                if (headerLayout.getVisibility() == View.VISIBLE) {
                    buttonHeight = buttonHeight + headerHeight + 12;
                } else {
                    buttonHeight = buttonHeight + 8;
                }

                if (rootLayout.getVisibility() == View.VISIBLE) {
                    buttonHeight = buttonHeight + rootHeight;
                }


                int totalSize = ((int) f - buttonHeight - addSize  - totalRowHeight);

                // When the fixed parts take more than the screen, the products area collapses to 0
                // instead of a negative height.
                if (totalSize < 0) {
                    totalSize = 0;
                }

                // Layout params are only reapplied when the height changes, which avoids a
                // needless relayout.
                if (layoutParams.height != totalSize) {
                    layoutParams.height = totalSize;
                    rlProducts.setLayoutParams(layoutParams);
                }
            }
        });

    }

    /**
     * Dismisses the payment, orders and NFC-e dialogs before showing the driver selection in
     * confirmDialog.
     */
    private void showDriverDialog() {
        final AlertDialog.Builder setupDialog = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, "DriverDialog", "");
        setupDialog.setView(getLayoutInflater().inflate(R.layout.dialog_driver, null));

        if (paymentDialog != null)
            paymentDialog.dismiss();

        if (ordersDialog != null)
            ordersDialog.dismiss();

        if (nfceDialog != null)
            nfceDialog.dismiss();

        confirmDialog = setupDialog.create();
        applyFullscreen(confirmDialog);
        sizeDialogWindow(confirmDialog, "DriverDialog");
        confirmDialog.show();
        buildButtonGrid(confirmDialog, "DriverDialog");

        // A rounding of 0 falls back to 14.
        int rounding = settings.getLayout().getDialogFontSize();

        if (rounding == 0)
            rounding = 14;

        accountSpinner = confirmDialog.findViewById(R.id.spinnerDriver);
        ArrayList<String> personList = new ArrayList<>();
        // Keyed by account id, so a repeated id keeps only its last name. Inactive accounts are
        // left out. HashMap iteration order is unspecified, so a spinner position does not
        // correspond to an index in clientList.
        accountNames = new HashMap<>();

        for (ServerAccount item : clientList) {
            if (item.isActive())
                accountNames.put(item.getId(), String.format("%s - %s", item.getName(), item.getAddress()));
        }

        for (Map.Entry<Integer, String> item : accountNames.entrySet()) {
            personList.add(item.getValue());
        }

        ViewUtils.applySpinnerBorder(requireActivity(), accountSpinner, settings);
        accountSpinner.setAdapter(ViewUtils.createSpinnerAdapter(getActivity(), rounding, personList));
        runDialogCommands("DriverDialog", "");
    }

    /**
     * Writes the edited fields back to the sale item at selectedIndex, and only while the dialog
     * is showing. When a required field is empty it throws an Exception with no message. Focus
     * then goes to the last empty field checked, so unit price takes precedence over quantity.
     */
    private void saveItemValues(AppCompatDialog alertDialog) throws Exception {
        if (alertDialog == null || !alertDialog.isShowing()) return;
        String quantityText = amountField.getText().toString();
        String unitPriceText = priceInput.getText().toString();
        String totalPriceText = discountField.getText().toString();
        String discountText = totalField.getText().toString();
        boolean cancel = false;
        View focusView = null;

        // Quantity and unit price are required
        if (quantityText.isEmpty()) {
            amountField.setError(getString(R.string.error_field_required));
            focusView = amountField;
            cancel = true;
        }

        if (unitPriceText.isEmpty()) {
            priceInput.setError(getString(R.string.error_field_required));
            focusView = priceInput;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            throw new Exception();
        } else {
            // Commas are replaced by dots, so "2,5" is stored as 2.5. Total and discount are not
            // checked for empty text. parseDouble would throw on empty text after quantity and
            // unit price are already set, and then saveCurrentSale is not reached.
            PosSession.getInstance(getActivity()).getSale().getItems().get(selectedIndex).setQuantity(Double.parseDouble(quantityText.replace(",", ".")));
            PosSession.getInstance(getActivity()).getSale().getItems().get(selectedIndex).setUnitPrice(Double.parseDouble(unitPriceText.replace(",", ".")));
            PosSession.getInstance(getActivity()).getSale().getItems().get(selectedIndex).setTotalPrice(Double.parseDouble(totalPriceText.replace(",", ".")));
            PosSession.getInstance(getActivity()).getSale().getItems().get(selectedIndex).setDiscount(Double.parseDouble(discountText.replace(",", ".")));
            PaymentProcessor.getInstance(getActivity()).saveCurrentSale();
            refreshSummary();
            alertDialog.dismiss();
        }
    }

    /**
     * Sets the observations on the in-memory item at selectedIndex. saveCurrentSale is not called
     * here.
     */
    private void saveNote(AppCompatDialog alertDialog) {
        String noteText = discountEdit.getText().toString();
        PosSession.getInstance(getActivity()).getSale().getItems().get(selectedIndex).setObservations(noteText);
        alertDialog.dismiss();
    }

    /**
     * Checks run in this order: cash allocations, at least one item, a customer when a card
     * payment exists, then the selected order's state. Each failure shows a toast, dismisses the
     * payment dialog if it is showing, and throws with the same message.
     */
    private void finalizeSale(int installments) throws Exception {
        if (PosSession.getInstance(getActivity()).hasAllocations()) {
            if (PosSession.getInstance(getActivity()).getSale().getItems().size() > 0) {
                if (PaymentProcessor.getInstance(getActivity()).hasCardPayment()) {
                    if (PosSession.getInstance(getActivity()).getSale().getClient() != null && !PosSession.getInstance(getActivity()).getSale().getClient().isEmpty())
                        ;
                    else {
                        ViewUtils.showToast(getActivity(), getString(R.string.ClientRequired), Toast.LENGTH_LONG);
                        PaymentProcessor.getInstance(getActivity()).reset();

                        if (paymentDialog != null && paymentDialog.isShowing())
                            paymentDialog.dismiss();

                        throw new Exception(getString(R.string.ClientRequired));
                    }
                }

                OpenComanda selectedOrder = OrderOperations.getInstance(getActivity()).getSelected();

                if (selectedOrder != null) {
                    if (selectedOrder.getStatus() != PosConstants.ActivationState.CLOSED.getCode() && selectedOrder.getStatus() != PosConstants.ActivationState.FINISHED.getCode()) {
                        if (selectedOrder.getType() == PosConstants.OrderType.DELIVERY.getCode() || selectedOrder.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() || selectedOrder.getType() == PosConstants.OrderType.IFOOD.getCode()) {
                            if (!selectedOrder.isCollect() || !selectedOrder.isDriveThru()) {
                                // A delivery-type order missing either the collect or the drive-thru flag
                                // goes to the driver dialog instead of being submitted.
                                // installments and nextStep = 2 are kept so the sale can continue
                                // once a driver is chosen.
                                installmentCount = installments;
                                nextStep = 2; //Driver dialog
                                showDriverDialog();
                                return;
                            }
                        }
                    } else {
                        if (selectedOrder.getStatus() == PosConstants.ActivationState.FINISHED.getCode()) {
                            ViewUtils.showToast(getActivity(), getString(R.string.ErrorFinishAlreadyFinished), Toast.LENGTH_LONG);

                            if (paymentDialog != null && paymentDialog.isShowing())
                                paymentDialog.dismiss();

                            throw new Exception(getString(R.string.ErrorFinishAlreadyFinished));
                        }
                    }
                }

                if (nfceDialog != null && nfceDialog.isShowing())
                    nfceDialog.dismiss();

                progressOverlay.show();

                if (PaymentProcessor.getInstance(getActivity()).processSaleOrGiftOperation(true, installments)) {
                    ViewUtils.showToast(getActivity(), getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
                    // After a successful submit, a new sale is started and the enabled items are
                    // reloaded. The product filter is then re-run with empty text.
                    PosSession.getInstance(getActivity()).startNewSale();
                    enabledItems = PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                    filterProducts("");
                }

                progressOverlay.hide();
            } else {
                ViewUtils.showToast(getActivity(), getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
                PaymentProcessor.getInstance(getActivity()).reset();

                if (paymentDialog != null && paymentDialog.isShowing())
                    paymentDialog.dismiss();

                throw new Exception(getString(R.string.stNoProductsError));
            }
        } else {
            // With no allocations, hasOverdueCash selects which message is shown: the cash register must
            // be closed, or it was never opened.
            if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);

                if (paymentDialog != null && paymentDialog.isShowing())
                    paymentDialog.dismiss();

                throw new Exception(getString(R.string.stCashMustCloseError));
            }
            else {
                ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);

                if (paymentDialog != null && paymentDialog.isShowing())
                    paymentDialog.dismiss();

                throw new Exception(getString(R.string.stCashNotOpenedError));
            }
        }
    }

    /**
     * Searches the category tree recursively for the parent of childId and returns 0 when none is
     * found. A later sibling matching at the same level replaces an earlier match. The search
     * descends only while nothing has been found. For example, [{id:1, children:[{id:5}]}] with
     * childId 5 gives 1.
     */
    private int findParentId(JSONArray sourceArray, int childId) {
        int parentId = 0;
        for(int index = 0; index < sourceArray.length(); index++) {
            JSONObject categoryObject = sourceArray.optJSONObject(index);
            if (categoryObject.optJSONArray("children") != null) {
                for (int indexData = 0; indexData < categoryObject.optJSONArray("children").length(); indexData++) {
                    if (categoryObject.optJSONArray("children").optJSONObject(indexData).optInt("id", 0) == childId)
                        parentId = categoryObject.optInt("id", 0);
                }

                if (parentId == 0)
                    parentId = findParentId(categoryObject.optJSONArray("children"), childId);
            }
        }

        return parentId;
    }

    private void showNewOrderDialog() {
        AlertDialog.Builder setupDialog = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, "NewOrderDialog", "");
        setupDialog.setView(getLayoutInflater().inflate(R.layout.dialog_order, null));

        if (ordersDialog != null)
            ordersDialog.dismiss();

        priceDialog = setupDialog.create();
        applyFullscreen(priceDialog);
        sizeDialogWindow(priceDialog, "NewOrderDialog");
        priceDialog.show();
        buildButtonGrid(priceDialog, "NewOrderDialog");

        int rounding = settings.getLayout().getDialogFontSize();

        if (rounding == 0)
            rounding = 14;

        changeField = priceDialog.findViewById(R.id.etOrder);
        setupKeyboard(changeField, true, "NewOrderDialog");
        changeField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        changeField.setTextSize(TypedValue.COMPLEX_UNIT_SP, rounding);
        changeField.requestFocus();
        // The next order number is pre-filled and fully selected, so typing replaces it.
        changeField.setText(OrderOperations.getInstance(getActivity()).getNextOrderNumber());
        changeField.selectAll();
        runDialogCommands("NewOrderDialog", "");
    }

    /**
     * Returns the children array of the node whose id is parentIdToFind, searching depth-first,
     * and keeps the first match. Nodes without a children array are never matched, so a leaf id
     * gives null, as does an unknown id.
     */
    private JSONArray findChildrenArray(JSONArray sourceArray, int parentIdToFind) {
        JSONArray foundChildrenArray = null;

        try {
            for (int index = 0; index < sourceArray.length(); index++) {
                JSONObject categoryObject = sourceArray.optJSONObject(index);

                if (categoryObject.optJSONArray("children") != null) {
                    if (categoryObject.optInt("id", 0) == parentIdToFind) {
                        foundChildrenArray = categoryObject.optJSONArray("children");
                    }

                    if (foundChildrenArray == null) {
                        foundChildrenArray = findChildrenArray(categoryObject.optJSONArray("children"), parentIdToFind);
                    }
                }
            }
        } catch (Exception erro) {
            erro.printStackTrace();
        }

        return foundChildrenArray;
    }

    /**
     * Collects products whose card type is filterType or the id of any descendant, down to four
     * levels below a matching top-level entry. Only top-level entries are compared with
     * filterType, so a deeper id used as the filter matches only its own products. The result
     * lists the category's own products first, then each child depth-first.
     */
    private ArrayList<TransactionResponse> collectGroupItems() {
        ArrayList<TransactionResponse> productsGrouped = new ArrayList<>();

        try {
            // A missing catalog or a filterType of 0 gives an empty list. A parse error is logged
            // and whatever was collected so far is returned.
            if (catalogStore != null && filterType != 0) {
                int currentMenuItemId = filterType;

                for(TransactionResponse product : allProducts) {
                    if (product.getCardType() == currentMenuItemId)
                        productsGrouped.add(product);
                }

                String menuJson = catalogStore.getTree();
                JSONArray menuArray = new JSONArray(menuJson);

                for(int index = 0; index < menuArray.length(); index++) {
                    JSONObject menuItem = (JSONObject) menuArray.optJSONObject(index);
                    JSONArray menuItemNodes = menuItem.optJSONArray("children");

                    if (menuItem.optInt("id", 0) == currentMenuItemId && menuItemNodes != null) {
                        for (int indexSubItem = 0; indexSubItem < menuItemNodes.length(); indexSubItem++) {
                            JSONObject subItem = menuItemNodes.optJSONObject(indexSubItem);
                            currentMenuItemId = subItem.optInt("id", 0);

                            for(TransactionResponse product : allProducts) {
                                if (product.getCardType() == currentMenuItemId)
                                    productsGrouped.add(product);
                            }

                            JSONArray secondaryChilds = subItem.optJSONArray("children");

                            if (secondaryChilds != null) {
                                for (int indexChilds = 0; indexChilds < secondaryChilds.length(); indexChilds++) {
                                    subItem = secondaryChilds.optJSONObject(indexChilds);
                                    currentMenuItemId = subItem.optInt("id", 0);

                                    for (TransactionResponse product : allProducts) {
                                        if (product.getCardType() == currentMenuItemId)
                                            productsGrouped.add(product);
                                    }

                                    JSONArray thirdChilds = subItem.optJSONArray("children");

                                    if (thirdChilds != null) {
                                        for (int indexThirds = 0; indexThirds < thirdChilds.length(); indexThirds++) {
                                            subItem = thirdChilds.optJSONObject(indexThirds);
                                            currentMenuItemId = subItem.optInt("id", 0);

                                            for (TransactionResponse product : allProducts) {
                                                if (product.getCardType() == currentMenuItemId)
                                                    productsGrouped.add(product);
                                            }

                                            JSONArray forthChilds = subItem.optJSONArray("children");

                                            if (forthChilds != null) {
                                                for (int indexForths = 0; indexForths < forthChilds.length(); indexForths++) {
                                                    subItem = forthChilds.optJSONObject(indexForths);
                                                    currentMenuItemId = subItem.optInt("id", 0);

                                                    for (TransactionResponse product : allProducts) {
                                                        if (product.getCardType() == currentMenuItemId)
                                                            productsGrouped.add(product);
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
        } catch (Exception errorCollect) {
            errorCollect.printStackTrace();
        }

        return productsGrouped;
    }

    /**
     * Fills the company form from a CNPJ lookup. An empty CNPJ does nothing. The text is appended
     * to the request path exactly as typed. Any failure is only logged, so fields set before the
     * failure keep their new values.
     */
    private void lookupCnpj() {
        String cnpjText = clientEmailEdit.getText().toString();

        if (!cnpjText.isEmpty()) {
            try {
                URL url = new URL("https://www.receitaws.com.br/v1/cnpj/" + cnpjText);
                // This lets the blocking network calls below run on the calling thread. The
                // permit-all policy stays set on that thread after this method returns.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
                        permitAll().build();
                StrictMode.setThreadPolicy(policy);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("accept-charset", "UTF-8");
                urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded; charset=utf-8");
                urlConnection.setRequestMethod("GET");

                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                // The response is read in chunks of up to 10024 bytes and appended to one string,
                // so the JSON is parsed only after the stream ends.
                byte[] contents = new byte[10024];
                int bytesRead;
                String postResult = "";

                while ((bytesRead = in.read(contents)) != -1) {
                    postResult += new String(contents, 0, bytesRead);
                }

                JSONObject companyInfo = new JSONObject(postResult);
                urlConnection.disconnect();

                clientDocEdit.setText(companyInfo.optString("nome"));
                clientPhoneEdit.setText(companyInfo.optString("fantasia"));
                clientNumberEdit.setText(companyInfo.optString("logradouro"));
                clientNeighborhoodEdit.setText(companyInfo.optString("complemento"));
                clientCityEdit.setText(companyInfo.optString("numero"));
                clientAddressEdit.setText(companyInfo.optString("bairro"));
                clientComplementEdit.setText(companyInfo.optString("cep"));
                cityField.setText(companyInfo.optString("municipio"));
                clientStateEdit.setText(companyInfo.optString("telefone"));
                emailField.setText(companyInfo.optString("email"));

                // A second lookup by the returned postal code supplies only the IBGE city code. A
                // failure here is logged and leaves the company fields already filled.
                try {
                    ViaCEPEndereco endereco = new ViaCEPClient().getEndereco(clientComplementEdit.getText().toString());

                    if (endereco != null) {
                        // Wrapping the Runnable in a Thread starts no new thread. runOnUiThread
                        // only calls its run(), so cityIbge is assigned on the UI thread.
                        getActivity().runOnUiThread(new Thread(new Runnable() {
                            @Override
                            public void run() {
                                cityIbge = endereco.getIbge();
                            }
                        }));
                    }
                } catch (Exception erroViaCep) {
                    erroViaCep.printStackTrace();
                }
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    private void showOrderNameDialog() throws Exception {
        String orderNameResult = XmlValueReader.selectValue(getActivity(), "XML/ORDERSNAMEMODE", PosSession.getInstance(getActivity()).getEnterprise().getDigest());

        // The dialog is shown only when XML/ORDERSNAMEMODE is "1" for the current enterprise. Any
        // other value shows a toast and throws.
        if (orderNameResult.equals("1")) {
            AlertDialog.Builder setupDialog = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, "OrderNameDialog", "");
            setupDialog.setView(getLayoutInflater().inflate(R.layout.dialog_order_name, null));

            if (ordersDialog != null)
                ordersDialog.dismiss();

            cashierDialog = setupDialog.create();
            applyFullscreen(cashierDialog);
            sizeDialogWindow(cashierDialog, "OrderNameDialog");
            cashierDialog.show();
            buildButtonGrid(cashierDialog, "OrderNameDialog");

            int rounding = settings.getLayout().getDialogFontSize();

            if (rounding == 0)
                rounding = 14;

            nameField = cashierDialog.findViewById(R.id.etOrderName);
            setupKeyboard(nameField, true, "OrderNameDialog");
            nameField.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return handleKeyEvent(event);
                }
            });
            nameField.setTextSize(TypedValue.COMPLEX_UNIT_SP, rounding);
            nameField.requestFocus();

            runDialogCommands("OrderNameDialog", "");
        } else {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.ErrorOrderNameNotAvailable), Toast.LENGTH_SHORT);
            throw new Exception(getResources().getString(R.string.ErrorOrderNameNotAvailable));
        }
    }

    /**
     * Returns the focused input in whichever dialog is showing. Dialogs are checked in a fixed
     * order and the first focused field wins. Returns null when nothing has focus or an exception
     * occurs.
     */
    private EditText findFocusedEditText() {
        try {
            // Dynamically created fields use view ids starting at 3101
            if (nfceDialog != null && nfceDialog.isShowing()) {
                // Dynamic fields use ids 3101 through 3101 + fontSize - 1. Every field scanned
                // gets the decimal format applied, whether or not it has focus.
                for (int index = 0; index < fontSize; index++) {
                    EditText editField = nfceDialog.findViewById(3101 + index);
                    ViewUtils.applyDecimalFormat(getActivity(), editField, 0);

                    if (editField != null && editField.hasFocus()) {
                        return editField;
                    }
                }

                // amountField3 is consulted only after none of the dynamic fields has focus.
                if (amountField3 != null && amountField3.hasFocus())
                    return amountField3;
            }

            if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                for (int index = 0; index < fontSize; index++) {
                    EditText editField = paymentDialog2.findViewById(3101 + index);
                    ViewUtils.applyDecimalFormat(getActivity(), editField, 0);

                    if (editField != null && editField.hasFocus()) {
                        return editField;
                    }
                }

                if (valueField != null && valueField.hasFocus())
                    return valueField;
            }

            if (closePosDialog != null && closePosDialog.isShowing()) {
                for (int index = 0; index < fontSize; index++) {
                    EditText editField = closePosDialog.findViewById(3101 + index);
                    ViewUtils.applyDecimalFormat(getActivity(), editField, 0);

                    if (editField != null && editField.hasFocus()) {
                        return editField;
                    }
                }

                if (valueField != null && valueField.hasFocus())
                    return valueField;
            }

            if (okDialog != null && okDialog.isShowing()) {
                if (valueField != null && valueField.hasFocus())
                    return valueField;
            }

            if (discountDialog2 != null && discountDialog2.isShowing()) {
                if (valueField != null && valueField.hasFocus())
                    return valueField;
            }

            if (customerDialog2 != null && customerDialog2.isShowing()) {
                if (valueField != null && valueField.hasFocus())
                    return valueField;
            }

            if (addressDialog != null && addressDialog.isShowing()) {
                if (valueField != null && valueField.hasFocus())
                    return valueField;
            }

            if (customerDialog != null && customerDialog.isShowing()) {
                if (priceInput != null && priceInput.hasFocus())
                    return priceInput;

                if (totalField != null && totalField.hasFocus())
                    return totalField;
            }

            if (actionDialog != null && actionDialog.isShowing()) {
                if (priceInput != null && priceInput.hasFocus())
                    return priceInput;
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        return null;
    }

    /**
     * Throws after the toast when no session is loaded or no order is selected, so the caller can
     * stop before any dialog is built.
     */
    private void showPrePaymentDialog(String dialogName) throws Exception {
        if (!PosSession.getInstance(getActivity()).isLoaded()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), 0);
            throw new Exception(getResources().getString(R.string.error_partner));
        }
        OpenComanda order = OrderOperations.getInstance(getActivity()).getSelected();
        if (order == null) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.NotSelectedOrderError), 0);
            throw new Exception(getResources().getString(R.string.NotSelectedOrderError));
        }

        AlertDialog.Builder bBuilder = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, "PrePaymentDialog", "");
        bBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_prepayment, null));

        // An open orders dialog is closed so it does not stay behind the pre-payment dialog.
        if (ordersDialog != null) ordersDialog.dismiss();

        confirmDialog2 = bBuilder.create();
        applyFullscreen(confirmDialog2);
        sizeDialogWindow(confirmDialog2, "PrePaymentDialog");
        // The dialog is shown before the findViewById calls below, because an AlertDialog only
        // installs its inflated view once it is shown.
        confirmDialog2.show();


        buildButtonGrid(confirmDialog2, "PrePaymentDialog");

        // This local shadows the fontSize field, which stays unchanged here; a stored size of 0
        // falls back to 14.
        int fontSize = settings.getLayout().getDialogFontSize();
        if (fontSize == 0) fontSize = 14;

        spinner = confirmDialog2.findViewById(R.id.spinnerCreditPayment);

        ViewUtils.applySpinnerBorder(getContext(), spinner,settings);
        String[] paymentNames = ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList<>());
        spinner.setAdapter(ViewUtils.createStringAdapter(getActivity(), fontSize, paymentNames));

        amountField2 = confirmDialog2.findViewById(R.id.etCredit);
        ViewUtils.applyDecimalFormat(getActivity(), amountField2, 0);
        setupKeyboard(amountField2, true, "PrePaymentDialog");
        amountField2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return PosDialogFragment.this.handleKeyEvent(event);
            }
        });
        amountField2.setTextSize(2, fontSize);
        amountField2.requestFocus();

        TextView total = confirmDialog2.findViewById(R.id.tvCredit);
        total.setTextSize(2, fontSize);

        TextView creditLimit = confirmDialog2.findViewById(R.id.tvCurrentCredit);
        creditLimit.setTextSize(2, fontSize);

        EditText creditAvailable = confirmDialog2.findViewById(R.id.etCurrentCredit);
        creditAvailable.setTextSize(2, fontSize);

        total.setText(order.getCredit());
        creditLimit.setText(order.getCurrentCredit());
        creditAvailable.setText(order.getCurrentCreditValue());

        runDialogCommands("PrePaymentDialog", "");
    }

    /**
     * Both checks can only return amountField. When neither dialog is showing or the field lacks
     * focus, this returns null, and any exception also ends in null.
     */
    private EditText findFocusedInput() {
        try {
            if (customerDialog != null && customerDialog.isShowing() && amountField != null && amountField.hasFocus())
                return amountField;
            if (cancelOrderDialog != null && cancelOrderDialog.isShowing() && amountField != null && amountField.hasFocus())
                return amountField;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String summarizeItems() {
        double totalQty = 0.0;
        for (int i = 0; i < PosSession.getInstance(getActivity()).getSale().getItems().size(); i++)
            totalQty += ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(i)).getQuantity();
        // The decimal count comes from getQuantityDecimalPlaces(). Three items with quantities 1, 2 and 0.5
        // at 2 decimals give "3 (3.50)".
        return PosSession.getInstance(getActivity()).getSale().getItems().size() + " (" + String.format("%." + PosSession.getInstance(getActivity()).getQuantityDecimalPlaces() + "f", totalQty) + ")";
    }

    private double computeRemaining() {
        try {
            double total = sumItemTotals();
            double paid = 0.0;
            if (amountField3 != null)
                paid += Double.parseDouble(amountField3.getText().toString().replace(",", "."));
            // Payment fields are created with consecutive ids starting at 3101
            for (int i = 0; i < fontSize; i++) {
                EditText etember = nfceDialog.findViewById(3101 + i);
                if (etember != null)
                    paid += Double.parseDouble(etember.getText().toString().replace(",", "."));
            }
            return total - paid;
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    private ArrayList<TransactionResponse> sortItemsByValue() {
        ArrayList<TransactionResponse> sortedItems = collectGroupItems();
        Collections.sort(sortedItems, new Comparator<TransactionResponse>() {
            @Override
            public int compare(TransactionResponse a, TransactionResponse b) {
                // The arguments are reversed so the sort is descending: totals 5, 20 and 12 come
                // out as 20, 12, 5.
                return Double.compare(b.getTotal(), a.getTotal());
            }
        });
        return sortedItems;
    }

    private double sumItemTotals() {
        double total = 0.0;
        for (int i = 0; i < PosSession.getInstance(getActivity()).getSale().getItems().size(); i++)
            total += ((SaleItem) PosSession.getInstance(getActivity()).getSale().getItems().get(i)).getTotalPrice();
        return total;
    }

    private void applyFullscreen(AppCompatDialog dialog) {
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window == null) return;
            // The cutout field is only set from API 28 on.
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.layoutInDisplayCutoutMode = 1;
                window.setAttributes(params);
            }
            // Immersive sticky fullscreen with hidden navigation bar
            window.getDecorView().setSystemUiVisibility(5894);
        }
    }

    private void handlePayment(String dialogName) throws Exception {
        OpenComanda order = OrderOperations.getInstance(getActivity()).getSelected();
        // An id of zero or below counts the same as having no selected order.
        if (order == null || order.getId() <= 0) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.NotSelectedOrderError), 0);
            throw new Exception(getResources().getString(R.string.NotSelectedOrderError));
        }

        // A closed order is unlocked and the product list is refreshed, not paid.
        if (order.getStatus() == PosConstants.ActivationState.CLOSED.getCode()) {
            OrderOperations.getInstance(getActivity()).unlockOrder(order.getId());
            filterProducts("");
        } else if (order.getStatus() == PosConstants.ActivationState.FINISHED.getCode()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.ErrorFinishedOrder), 0);
            throw new Exception(getResources().getString(R.string.ErrorFinishedOrder));
        } else if (!order.isCollect() && !order.isDriveThru() && (
                order.getType() == PosConstants.OrderType.DELIVERY.getCode() || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() || order.getType() == PosConstants.OrderType.IFOOD.getCode())) {
            if (PaymentProcessor.getInstance(getActivity()).settingContains("LockOrder", "PaymentDialog")) {
                busy = true;
                confirmed = true;
                showPaymentDialog();
            } else {
                nextStep = 0;
                showDriverDialog();
            }
        } else {
            if (PaymentProcessor.getInstance(getActivity()).settingContains("LockOrder", "PaymentDialog")) {
                busy = true;
                showPaymentDialog();
            } else {
                // Without the LockOrder setting, the order is closed right away and no payment
                // dialog is shown.
                OrderOperations.getInstance(getActivity()).closeOrder(order.getId());
                filterProducts("");
            }
        }
    }

    private void confirmNameAndClose(final AppCompatDialog callerDialog) throws Exception {
        String finalName = changeField.getText().toString();
        boolean hasError = false;
        View focusTarget = null;
        if (finalName.isEmpty()) {
            changeField.setError(getString(R.string.error_field_required));
            hasError = true;
            focusTarget = changeField;
        }
        if (hasError) {
            if (focusTarget != null) focusTarget.requestFocus();
            // The bare exception tells the caller to keep the dialog open. The empty field has
            // already been flagged and focused.
            throw new Exception();
        }
        OrderOperations.getInstance(getActivity()).addOrder(finalName.trim());
        // The visible list is reloaded after addOrder so that filterProducts("") includes the new
        // order.
        enabledItems = PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
        filterProducts("");
        callerDialog.dismiss();
        refreshSummary();
    }
    //endregion

    /**
     * Executes a set of dialog/print command strings.
     *
     * @param resource Current screen or dialog name.
     * @param command  Command and parameter pairs separated by commas and semicolons.
     * @param dialog   Current dialog instance when available.
     * @param view     Root view used for focus and keyboard handling.
     */
    private void executeCommands(String resource, String command, AppCompatDialog dialog, View view) {
        try {
            // Digits are dropped so that a numbered resource such as "PaymentDialog2" matches the
            // plain names in the switch statements below. A null or empty resource is left as it
            // is.
            if (resource != null && !resource.isEmpty())
                resource = resource.replaceAll("\\d", "");

            // Before the per-command loop, a name with DIALOG followed by digits opens a numbered
            // dialog. A string containing WaitPaymentDialog anywhere skips this step. The id is
            // the first run of digits in the whole command string. For "OkDialog12;AddValue,5"
            // that is "12", passed to showOtherDialog, or to showClientDialog when ClientDialog
            // appears anywhere in the string.
            if (command.toUpperCase().contains("DIALOG"))
                if (!command.toUpperCase().contains("WaitPaymentDialog".toUpperCase())) {
                    Pattern pattern = Pattern.compile("DIALOG\\d+");
                    Matcher matcher = pattern.matcher(command.toUpperCase());
                    if (matcher.find()) {
                        pattern = Pattern.compile("\\d+");
                        matcher = pattern.matcher(command);
                        if (matcher.find())
                            if (command.toUpperCase().contains("ClientDialog".toUpperCase()))
                                showClientDialog(matcher.group());
                            else showOtherDialog(matcher.group());
                    }
                }

            // Entries are "name,value" pairs separated by ";". Only the first value after the name
            // is used, so "AddValue,5,7" passes "5". An entry with no comma gets "" as its value,
            // and an empty command string yields one empty name that matches nothing.
            String[] list = command.split(";");
            for (int i = 0; i < list.length; i++) {
                String item = list[i];
                String[] itemList = item.split(",");
                String commandName = itemList[0];
                String commandValue = "";

                if (itemList.length > 1)
                    commandValue = itemList[1];

                // Commands from the current one to the end, kept for later use
                String nextCommand = String.join(";", Arrays.copyOfRange(list, i, list.length)) + ";";
                // Names match exactly and case-sensitively. Unknown names, print names and
                // numbered names such as OkDialog12 fall through with no effect here.
                switch (commandName) {
                    case "PaymentDialog":
                        showPaymentDialog();
                        break;
                    case "CreateNFCe":
                        // Only PaymentDialog and ProductWindow react; any other resource makes
                        // this command a no-op.
                        switch (resource) {
                            case "PaymentDialog":
                                finishSale(dialog, PosConstants.ServerMode.NORMAL.getCode());
                                break;
                            case "ProductWindow":
                                finalizeSale(PosConstants.ServerMode.NORMAL.getCode());
                                break;
                        }
                        break;
                    case "CreateNFCeDemo":
                        switch (resource) {
                            case "PaymentDialog":
                                finishSale(dialog, PosConstants.ServerMode.DEMO.getCode());
                                break;
                            case "ProductWindow":
                                finalizeSale(PosConstants.ServerMode.DEMO.getCode());
                                break;
                        }
                        break;
                    case "CancelNFCe":
                    case "CancelNFCeDemo":
                        if (dialog != null && dialog.isShowing())
                            cancelSelectedSale(dialog);
                        else PaymentProcessor.getInstance(getContext()).cancelSale(0);
                        break;
                    case "CreateRequest":
                        switch (resource) {
                            case "PaymentDialog":
                                // The nfceDialog field is passed to finishSale here, not the
                                // dialog argument; CreateInRequest does the same.
                                finishSale(nfceDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                                break;
                            case "ProductWindow":
                                validateSale();
                                break;
                        }
                        break;
                    case "CreateInRequest":
                        switch (resource) {
                            case "PaymentDialog":
                                finishSale(nfceDialog, PosConstants.ServerMode.IN_REQUEST.getCode());
                                break;
                            case "ProductWindow":
                                finishOrder();
                                break;
                        }
                        break;
                    case "Flashlight":
                        flashlightOn = true;
                        break;
                    case "ClearSale":
                        ensureCashOpened();
                        break;
                    case "SwitchOffline":
                        toggleOfflineMode();
                        break;
                    case "OpenPosDialog":
                        if (!PosSession.getInstance(getContext()).hasAllocations())
                            showOpenPosDialog();
                        else if (PosSession.getInstance(getContext()).getCashAmounts().size() > 0) {
                            ViewUtils.showToast(getContext(), getString(R.string.stErrorCashOpen), Toast.LENGTH_LONG);
                            // Throwing is how a case stops the rest of the string. The catch at
                            // the end of the method ends the run, so later commands and the whole
                            // print pass are skipped.
                            throw new Exception(getString(R.string.stErrorCashOpen));
                        } else {
                            ViewUtils.showToast(getContext(), getString(R.string.stErrorNoCashPayments), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stErrorNoCashPayments));
                        }
                        break;
                    case "ClosePosDialog":
                        if (!PosSession.getInstance(getContext()).hasAllocations()) {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashClosed), Toast.LENGTH_LONG);
                            // The register is already closed, so state is reset first and the
                            // throw then drops any later commands, such as a PrintClose.
                            resetAndExit();
                            throw new Exception(getString(R.string.stCashClosed));
                        } else if (!PaymentProcessor.getInstance(getContext()).registerCashClose())
                            showClosePosDialog();
                        else resetAndExit();
                        break;
                    case "DepositDialog":
                        if (PosSession.getInstance(getContext()).hasAllocations())
                            showDepositDialog();
                        else if (PosSession.getInstance(getContext()).hasOverdueCash()) {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashNotOpenedError));
                        }
                        break;
                    case "DepositFromDialog":
                        if (PosSession.getInstance(getContext()).hasAllocations())
                            showDepositFromDialog();
                        else if (PosSession.getInstance(getContext()).hasOverdueCash()) {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashNotOpenedError));
                        }
                        break;
                    case "WithdrawDialog":
                        if (PosSession.getInstance(getContext()).hasAllocations())
                            showWithdrawDialog();
                        else if (PosSession.getInstance(getContext()).hasOverdueCash()) {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashNotOpenedError));
                        }
                        break;
                    case "WithdrawToDialog":
                        if (PosSession.getInstance(getContext()).hasAllocations())
                            showWithdrawToDialog();
                        else if (PosSession.getInstance(getContext()).hasOverdueCash()) {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(getContext(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashNotOpenedError));
                        }
                        break;
                    case "EditPriceDialog":
                        showEditPriceDialog(false);
                        break;
                    case "EditQuantityDialog":
                        showEditQuantityDialog(false, false);
                        break;
                    case "EditItem":
                        saveItemValues(dialog);
                        break;
                    case "AddPayment":
                        if (resource.equals("PaymentDialog"))
                            addExtraPayment(dialog);
                        else addExtraPaymentRow(dialog, 0, 0, resource);
                        break;
                    case "PartialPayment":
                        break;
                    case "OkDialog":
                        showOkDialog();
                        break;
                    case "WaitPaymentDialog":
                        submitSale();
                        break;
                    case "ErrorDialog":
                        showErrorDialog("");
                        break;
                    case "CloseDialog":
                        clearSearchFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null)
                            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        // The lock flag is cleared only after all dialogs are dismissed and the
                        // keyboard is hidden.
                        dialogsLocked = false;
                        if (dialog != null)
                            dialog.dismiss();
                        if (xmlOptionsDialog != null)
                            xmlOptionsDialog.cancelSelection();
                        break;
                    case "CancelSaleDialog":
                        showCancelSaleDialog();
                        break;
                    case "EmailDialog":
                        showEmailDialog();
                        break;
                    // The return ends the loop and also skips the print pass. The saved string
                    // starts with this PasswordDialog entry itself, so for
                    // "PasswordDialog;Print,x" it is "PasswordDialog;Print,x;".
                    case "PasswordDialog":
                        dismissAllDialogs();
                        pendingPassword = nextCommand;
                        return;
                    case "Ok":
                        // Ok is routed by the digit-stripped resource. Most branches act only
                        // while their dialog is still showing, so an Ok arriving after dismissal
                        // does nothing. CancelSaleDialog and EditXmlOptionsDialog check their own
                        // fields instead of the dialog argument.
                        switch (resource) {
                            case "OpenPosDialog":
                                if (dialog != null && dialog.isShowing())
                                    openCashRegister(dialog);
                                break;
                            case "ClosePosDialog":
                                if (dialog != null && dialog.isShowing())
                                    closeCashRegister(dialog);
                                break;
                            case "DepositDialog":
                                if (dialog != null && dialog.isShowing())
                                    addCash(dialog);
                                break;
                            case "DepositFromDialog":
                                if (dialog != null && dialog.isShowing())
                                    addCashWithPayment(dialog);
                                break;
                            case "WithdrawDialog":
                                if (dialog != null && dialog.isShowing())
                                    removeCash(dialog);
                                break;
                            case "WithdrawToDialog":
                                if (dialog != null && dialog.isShowing())
                                    removeCashWithPayment(dialog);
                                break;
                            case "PaymentDialog":
                                if (dialog != null && dialog.isShowing())
                                    finishSale(dialog, PosSession.getInstance(getContext()).getOperationMode());
                                break;
                            case "ObservationItemDialog":
                                if (dialog != null && dialog.isShowing())
                                    saveNote(dialog);
                                break;
                            case "ClientDialog":
                                if (dialog != null && dialog.isShowing())
                                    validateAndSaveClient(dialog);
                                break;
                            case "CancelSaleDialog":
                                if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                                    cancelSelectedSale(cancelNfceDialog);
                                break;
                            case "EditItemDialog":
                                if (dialog != null && dialog.isShowing())
                                    saveItemValues(dialog);
                                break;
                            case "EditPriceDialog":
                                if (dialog != null && dialog.isShowing())
                                    saveQuantity(dialog);
                                break;
                            case "EditQuantityDialog":
                                if (dialog != null && dialog.isShowing())
                                    savePrice(dialog);
                                break;
                            case "EditOptionsDialog":
                                if (dialog != null && dialog.isShowing())
                                    applySelectedOptions(dialog);
                                break;
                            case "EditXmlOptionsDialog":
                                if (xmlOptionsDialog != null && xmlOptionsDialog.isShowing())
                                    xmlOptionsDialog.submit();
                                break;
                            case "NewOrderDialog":
                                if (dialog != null && dialog.isShowing())
                                    confirmNameAndClose(dialog);
                                break;
                            case "PrePaymentDialog":
                                if (dialog != null && dialog.isShowing())
                                    addOrderPayment(dialog);
                                break;
                            case "DriverDialog":
                                if (dialog != null && dialog.isShowing())
                                    applySelectedOption(dialog);
                                break;
                            case "OrderNameDialog":
                                if (dialog != null && dialog.isShowing())
                                    saveName(dialog);
                                break;
                            case "ErrorDialog":
                            case "WaitPaymentDialog":
                                if (dialog != null && dialog.isShowing())
                                    dialog.dismiss();
                                break;
                            case "EmailDialog":
                                if (dialog != null && dialog.isShowing())
                                    dialog.dismiss();
                                break;
                            case "PasswordDialog":
                                confirmPassword();
                                break;
                            case "OkDialog":
                                // Stores the remaining commands, from this Ok onward, in
                                // categoryText and closes the dialog, whose dismissal runs them
                                // once.
                                if (dialog != null && dialog.isShowing()) {
                                    categoryText = nextCommand;
                                    dialog.dismiss();
                                    return;
                                }
                                break;
                        }
                        break;
                    case "ScanDialog":
                        showScanDialog();
                        break;
                    case "GetClientData":
                        lookupCnpj();
                        break;
                    case "AddValue":
                        addAmount(commandValue);
                        break;
                    case "SubtractValue":
                        subtractFromFocusedField(commandValue);
                        break;
                    case "SetValue":
                        showFormattedValue(commandValue);
                        break;
                    case "AddQuantity":
                        addToInput(commandValue);
                        break;
                    case "SubtractQuantity":
                        subtractFromInput(commandValue);
                        break;
                    case "SelectPayment":
                        selectSpinnerByName(dialog, commandValue);
                        break;
                    case "OrdersDialog":
                        showOrdersDialog(commandValue);
                        break;
                    case "OrderNameDialog":
                        showOrderNameDialog();
                        break;
                    case "MainWindow":
                        if (dialog != null)
                            dialog.dismiss();
                        break;
                    case "SelectOrder":
                        // Item 0 is removed only when no order is selected (0); the dialog is
                        // dismissed either way.
                        if (selectedOrder == 0)
                            removeItem(0);
                        if (dialog != null)
                            dialog.dismiss();
                        break;
                    case "NewOrderDialog":
                        showNewOrderDialog();
                        break;
                    case "LockUnlockOrder":
                        handlePayment(commandValue);
                        break;
                    case "StartDelivery":
                        dispatchDeliveryOrder(commandValue);
                        break;
                    case "PushOrder":
                        updateQuantity(commandValue);
                        if (dialog != null)
                            dialog.dismiss();
                        break;
                    case "PopOrder":
                        openOrder(0, commandValue);
                        if (dialog != null)
                            dialog.dismiss();
                        break;
                    case "DeleteOrder":
                        cancelOrder(commandValue);
                        break;
                    case "DeleteOrders":
                        createOrder(commandValue);
                        break;
                    case "GetLastNFCe":
                    case "GetLastNFCeDemo":
                        break;
                    case "DeleteItem":
                        closeCurrentDialog(dialog);
                        break;
                    case "PrePaymentDialog":
                        showPrePaymentDialog(commandValue);
                        break;
                    case "Share":
                        PaymentProcessor.getInstance(getContext()).shareDocument(commandValue);
                        break;
                    case "Synchronize":
                        PaymentProcessor.getInstance(getContext()).openSplashScreen();
                        break;
                    case "Settings":
                        Intent intent = new Intent(getContext(), SetupActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Sync", commandValue);
                        startActivity(intent);
                        break;
                    case "GotoProduct":
                        if (productField != null)
                            productField.requestFocus();
                        break;

                }
            }

            // Print work is a second pass over the same list, run after every other command. All
            // print commands in one string therefore go into a single job between beginPrint and
            // printReceipts. The test is a case-insensitive substring match on the whole string,
            // so any "print" or "cut" text, even inside a value, opens and flushes a job.
            if (command.toUpperCase().contains("PRINT") || command.toUpperCase().contains("CUT")) {
                PaymentProcessor.getInstance(getContext()).beginPrint();

                list = command.split(";");
                for (String item : list) {
                    String[] itemList = item.split(",");
                    String commandName = itemList[0];
                    String commandValue = "";

                    if (itemList.length > 1)
                        commandValue = itemList[1];

                    switch (commandName) {
                        case "Print":
                            PaymentProcessor.getInstance(getContext()).addTemplatePage(commandValue);
                            break;
                        case "PrintBill":
                            PaymentProcessor.getInstance(getContext()).printByType(commandValue);
                            break;
                        case "PrintLogo":
                            PaymentProcessor.getInstance(getContext()).addLogoPrint();
                            break;
                        case "PrintOpen":
                            PaymentProcessor.getInstance(getContext()).buildCashClosingReport(commandValue);
                            break;
                        case "PrintClose":
                            PaymentProcessor.getInstance(getContext()).printCashClosing(commandValue);
                            break;
                        case "PrintDeposit":
                            PaymentProcessor.getInstance(getContext()).buildSupplyReport(commandValue);
                            break;
                        case "PrintWithdraw":
                            PaymentProcessor.getInstance(getContext()).buildRemovalReport(commandValue);
                            break;
                        case "PrintNFCe":
                            PaymentProcessor.getInstance(getContext()).addCustomPrint(commandValue);
                            break;
                        case "PrintNFCeDemo":
                            PaymentProcessor.getInstance(getContext()).addCurrentPrint(commandValue);
                            break;
                        case "PrintNFCeCancel":
                            PaymentProcessor.getInstance(getContext()).addSalePrint(commandValue);
                            break;
                        case "PrintNFCeDemoCancel":
                            PaymentProcessor.getInstance(getContext()).addCashPrint(commandValue);
                            break;
                        case "CutPaper":
                            PaymentProcessor.getInstance(getContext()).applyToLastRow();
                            break;
                        case "PrintOrder":
                            PaymentProcessor.getInstance(getContext()).addPrintOrder(commandValue);
                            break;
                        case "PrintOrders":
                            PaymentProcessor.getInstance(getContext()).printOrders(commandValue);
                            break;
                        case "PrintLast":
                            PaymentProcessor.getInstance(getContext()).reprintLast();
                            break;
                    }
                }

                PaymentProcessor.getInstance(getContext()).printReceipts();
            }

        } catch (Exception ex) {
            // Every failure lands here, including the exceptions that cases throw on purpose to
            // stop. Nothing is rethrown, so the caller can't tell a stopped run from a finished
            // one. progressOverlay is used here without a check and must be set before any command
            // runs.
            ex.printStackTrace();
            progressOverlay.hide();
        }
    }

    /**
     * Opens the cash register with the selected initial payment values.
     *
     * @param dialog Dialog that contains the opening cash inputs.
     */
    private void openCashRegister(AppCompatDialog dialog) throws Exception {
        // Inputs come from the fragment's own fields, not from views inside the dialog argument.
        // The dialog is used only for the extra rows and the final dismiss.
        EditText edtValue = valueField;
        String value = edtValue.getText().toString();
        String paymentMethod = String.valueOf(paymentModeSpinner.getSelectedItem());
        String operationType = String.valueOf(cashSpinner.getSelectedItem());

        boolean cancel = false;
        View focusView = null;

        // Only emptiness is checked here. Text that doesn't parse makes Double.parseDouble throw
        // further down, outside the try block, so it propagates as a NumberFormatException with
        // the dialog left open.
        if (value.isEmpty()) {
            edtValue.setError(this.getString(R.string.error_field_required));
            focusView = edtValue;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            // The message-less exception stops the caller's command run with the dialog still open
            // and the field marked with an error.
            throw new Exception();
        } else {
            ArrayList<CashAmount> List = new ArrayList<>();

            // Stays 0 when no payment method name matches; the first match wins.
            int idPaymentMethod = 0;
            for (PaymentMethod pm : paymentMethods)
                if (pm.getName().equals(paymentMethod)) {
                    idPaymentMethod = pm.getId();
                    break;
                }

            // A nonzero session state takes precedence over the operation spinner. The spinner's
            // entry is looked up only when the state is 0, and a failed lookup leaves 0.
            int idOperation = PosSession.getInstance(getContext()).getCashId();
            if (idOperation == 0)
                for (Product op : cashEntries)
                    if (op.getName().equals(operationType)) {
                        idOperation = op.getCode();
                        break;
                    }

            // A decimal comma is turned into a dot, so "10,50" becomes 10.5.
            List.add(new CashAmount(idOperation, idPaymentMethod, Double.parseDouble(value.replace(",", "."))));

            // Extra payment rows use view ids 3001+ for the spinners and 3101+ for the values
            for (int i = 0; i < fontSize; i++) {
                // fontSize is used as the number of extra payment rows. Rows whose spinner or
                // value view isn't found are skipped, and an empty value adds nothing. Every row
                // shares the same operation id.
                Spinner spnPayment = dialog.findViewById(3001 + i);
                EditText edtPayment = dialog.findViewById(3101 + i);
                ViewUtils.applyDecimalFormat(getContext(), edtPayment, 0);

                if (spnPayment != null && edtPayment != null) {
                    idPaymentMethod = 0;

                    for (PaymentMethod pm : paymentMethods)
                        if (pm.getName().equals(String.valueOf(spnPayment.getSelectedItem()))) {
                            idPaymentMethod = pm.getId();
                            break;
                        }

                    if (!edtPayment.getText().toString().isEmpty()) {
                        value = edtPayment.getText().toString();
                        List.add(new CashAmount(idOperation, idPaymentMethod, Double.parseDouble(value.replace(",", "."))));
                    }
                }
            }

            try {
                // openCash receives the main value first, then the extra rows in view id order.
                if (PaymentProcessor.getInstance(getContext()).openCash(List)) {
                    ViewUtils.showToast(getContext(), getString(R.string.stCashOpenedSuccess), Toast.LENGTH_LONG);
                } else {
                    ViewUtils.showToast(getContext(), getString(R.string.stErrorCashOpen), Toast.LENGTH_LONG);
                    throw new Exception(getString(R.string.stErrorCashOpen));
                }
            } catch (Exception ex) {
                // Failures from openCash are shown and rethrown as a plain Exception carrying only
                // the message, so the original type and stack are dropped.
                ViewUtils.showToast(getContext(), ex.getMessage(), Toast.LENGTH_LONG);
                throw new Exception(ex.getMessage());
            }

            // Reached only after openCash succeeds; on any failure the dialog stays open with the
            // entered values.
            dialog.dismiss();
        }
    }

    // Adds one more payment row (method spinner + value field) to the payment dialog, up to four rows.
    // Spinners get ids 3001.. and value fields 3101.., read back in finishSale.
    private void addExtraPaymentRow(AppCompatDialog dialog, int methodId, double value, String keyboardValue) {
        // The counter is incremented before the limit check, so calls beyond the fourth row still
        // raise it to 5, 6 and so on. finishSale loops up to this count, and its null check skips
        // the ids that never got a row.
        if (++this.fontSize > 4) {
            return;
        }
        ViewGroup container = (LinearLayout) dialog.findViewById(R.id.llExtraPayment);
        LinearLayout row = new LinearLayout(getActivity());
        ViewGroup.MarginLayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2, 1.0F);
        rowParams.setMargins(1, 0, 1, 0);
        row.setLayoutParams(rowParams);
        row.setOrientation(1);
        // A font size of 0 from the layout settings means unset, and 14 is used instead.
        int fontSize = settings.getLayout().getDialogFontSize();
        if (fontSize == 0) {
            fontSize = 14;
        }
        Spinner spinner = (Spinner) getLayoutInflater().inflate(R.layout.spinner_layout, null);
        // Worked example: the third row gets spinner id 3003 and value field id 3103.
        spinner.setId(this.fontSize + 3000);
        ViewGroup.MarginLayoutParams spinnerParams = new LinearLayout.LayoutParams(-1, -2, 1.0F);
        spinnerParams.setMargins(0, 0, 0, 0);
        spinner.setLayoutParams(spinnerParams);
        String[] methodNames = ViewUtils.buildFilteredNames(false, this.paymentMethods, collectSelectedIds(dialog));
        ViewUtils.applySpinnerBorder(getContext(), spinner, settings);
        spinner.setAdapter(ViewUtils.createStringAdapter(getActivity(), fontSize, methodNames));
        row.addView(spinner);
        EditText field = new EditText(getActivity());
        ViewUtils.applyDecimalFormat(getActivity(), field, 0);
        setupKeyboard(field, true, keyboardValue);
        field.setId(this.fontSize + 3100);
        field.setHint(R.string.stValue);
        field.setSingleLine(true);
        field.setMaxLines(1);
        field.setSelectAllOnFocus(true);
        field.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return PosDialogFragment.this.handleKeyEvent(event);
            }
        });
        field.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0F));
        // size unit 2 = scaled pixels
        field.setTextSize(2, fontSize);
        // numeric input with decimals
        field.setInputType(8194);
        row.addView(field);
        // The spinner lists names, not ids, so the method id is mapped to a position by matching
        // names. With no match, the selection stays at position 0.
        if (methodId > 0) {
            int selection = 0;
            for (int methodIndex = 0; methodIndex < this.paymentMethods.size(); methodIndex++) {
                if (this.paymentMethods.get(methodIndex).getId() == methodId) {
                    for (int nameIndex = 0; nameIndex < methodNames.length; nameIndex++) {
                        if (methodNames[nameIndex].equals(this.paymentMethods.get(methodIndex).getName())) {
                            selection = nameIndex;
                            break;
                        }
                    }
                }
            }
            // This falls back to the first entry if the matched position is outside the adapter.
            if (selection < spinner.getAdapter().getCount()) {
                spinner.setSelection(selection);
            } else {
                spinner.setSelection(0);
            }
        } else {
            spinner.setSelection(0);
        }
        if (value > 0.0) {
            // String.format uses the default locale, so the text may carry a comma as its decimal
            // mark. Every reader of these fields swaps "," for "." before parsing. With 2 decimal
            // places, 12.5 is shown as "12.50" or "12,50".
            field.setText(String.format("%." + PosSession.getInstance(getActivity()).getUserId() + "f", Double.valueOf(value)));
        } else {
            field.setText("0");
        }
        field.requestFocus();
        container.addView(row);
    }

    /**
     * Completes a sale or an order payment from the payment dialog. The main method/value pair
     * comes first, then any extra rows. Failed checks either throw, mostly after a toast, or
     * return silently on a negative balance.
     */
    private void finishSale(AppCompatDialog saleDialog, int saleType) throws Exception {
        if (PosSession.getInstance(getActivity()).getSale().getItems().size() > 0) {
            // The balance shown is read back with the comma turned into a point. A negative
            // balance falls through to the bare return at the end, with no message and no
            // exception.
            if (Double.parseDouble(changeValueView.getText().toString().replace(",", ".")) >= 0.0) {
                String value = amountField3.getText().toString();
                String methodName = String.valueOf(paymentModeSpinner.getSelectedItem());
                if (methodName.isEmpty()) {
                    ViewUtils.showToast(getActivity(), getString(R.string.error_payment_required), 1);
                    throw new Exception(getString(R.string.error_payment_required));
                }
                View focusView;
                boolean cancel;
                // An empty value marks the field and throws an exception with no message; the
                // caller only sees that the sale did not finish.
                if (value.isEmpty()) {
                    amountField3.setError(getString(R.string.error_field_required));
                    focusView = amountField3;
                    cancel = true;
                } else {
                    focusView = null;
                    cancel = false;
                }
                if (cancel) {
                    focusView.requestFocus();
                    throw new Exception();
                }
                ArrayList<PosPayment> payments = new ArrayList<>();
                // If no method name matches, the payment goes out with method id 0.
                int methodId = 0;
                for (PaymentMethod method : this.paymentMethods) {
                    if (method.getName().equals(methodName)) {
                        methodId = method.getId();
                        break;
                    }
                }
                PosPayment payment = new PosPayment();
                payment.setPayment(methodId);
                // Text that is not a number after the comma swap throws NumberFormatException out
                // of this method.
                payment.setValue(Double.parseDouble(value.replace(",", ".")));
                payments.add(payment);
                for (int index = 0; index < fontSize; index++) {
                    Spinner extraSpinner = (Spinner) saleDialog.findViewById(index + 3001);
                    EditText extraField = (EditText) saleDialog.findViewById(index + 3101);
                    ViewUtils.applyDecimalFormat(getActivity(), extraField, 0);
                    if (extraSpinner != null && extraField != null) {
                        int extraMethodId = 0;
                        for (PaymentMethod method : this.paymentMethods) {
                            if (method.getName().equals(String.valueOf(extraSpinner.getSelectedItem()))) {
                                extraMethodId = method.getId();
                                break;
                            }
                        }
                        PosPayment extraPayment = new PosPayment();
                        extraPayment.setPayment(extraMethodId);
                        extraPayment.setValue(Double.parseDouble(extraField.getText().toString().replace(",", ".")));
                        payments.add(extraPayment);
                    }
                }
                // Payments are handed over before the client check, so they are cleared again when
                // that check fails.
                PaymentProcessor.getInstance(getActivity()).assignPayments(payments);
                if (PaymentProcessor.getInstance(getActivity()).hasCardPayment()
                        && (PosSession.getInstance(getActivity()).getSale().getClient() == null
                        || PosSession.getInstance(getActivity()).getSale().getClient().isEmpty())) {
                    ViewUtils.showToast(getActivity(), getString(R.string.ClientRequired), 1);
                    PaymentProcessor.getInstance(getActivity()).reset();
                    Dialog shownDialog = paymentDialog;
                    if (shownDialog != null && shownDialog.isShowing()) {
                        paymentDialog.dismiss();
                    }
                    throw new Exception(getString(R.string.ClientRequired));
                }
                if (!payingOrder) {
                    OpenComanda order = OrderOperations.getInstance(getActivity()).getSelected();
                    if (order != null) {
                        if (order.getStatus() != PosConstants.ActivationState.CLOSED.getCode()
                                && order.getStatus() != PosConstants.ActivationState.FINISHED.getCode()) {
                            // A delivery-type order that lacks either the collect or the drive-thru
                            // flag sends the sale to the driver dialog first. The
                            // sale type is kept in pendingSaleType and driverAction 2 marks this
                            // path. Nothing is saved yet, but the payments set above stay in
                            // PaymentProcessor.
                            if ((order.getType() == PosConstants.OrderType.DELIVERY.getCode()
                                    || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()
                                    || order.getType() == PosConstants.OrderType.IFOOD.getCode())
                                    && (!order.isCollect() || !order.isDriveThru())) {
                                pendingSaleType = saleType;
                                driverAction = 2;
                                showDriverDialog();
                                return;
                            }
                        } else if (order.getStatus() == PosConstants.ActivationState.FINISHED.getCode()) {
                            ViewUtils.showToast(getActivity(), getString(R.string.ErrorFinishAlreadyFinished), 1);
                            Dialog shownDialog = paymentDialog;
                            if (shownDialog != null && shownDialog.isShowing()) {
                                paymentDialog.dismiss();
                            }
                            throw new Exception(getString(R.string.ErrorFinishAlreadyFinished));
                        }
                    }
                    // Out and in requests are saved, and once saved the list is refreshed; then the
                    // method returns. finishSale on the processor is never reached for them.
                    if (saleType == PosConstants.ServerMode.OUT_REQUEST.getCode()) {
                        progressOverlay.show();
                        if (PaymentProcessor.getInstance(getActivity()).saveOrder2()) {
                            if (saleDialog != null) {
                                saleDialog.dismiss();
                            }
                            ViewUtils.showToast(getActivity(), getString(R.string.stSaleSuccess), 1);
                            PosSession.getInstance(getActivity()).startNewSale();
                            enabledItems = PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                            filterProducts("");
                        }
                        progressOverlay.hide();
                        return;
                    }
                    if (saleType == PosConstants.ServerMode.IN_REQUEST.getCode()) {
                        progressOverlay.show();
                        if (PaymentProcessor.getInstance(getActivity()).saveOrder()) {
                            if (saleDialog != null) {
                                saleDialog.dismiss();
                            }
                            ViewUtils.showToast(getActivity(), getString(R.string.stOrderSuccess), 1);
                            PosSession.getInstance(getActivity()).startNewSale();
                            enabledItems = PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                            filterProducts("");
                        }
                        progressOverlay.hide();
                        return;
                    }
                    // For a regular sale the dialog closes before processing. When the processor
                    // returns false, no toast or refresh follows.
                    if (saleDialog != null) {
                        saleDialog.dismiss();
                    }
                    progressOverlay.show();
                    if (PaymentProcessor.getInstance(getActivity()).processSaleOrGiftOperation(true, saleType)) {
                        ViewUtils.showToast(getActivity(), getString(R.string.stSaleSuccess), 1);
                        PosSession.getInstance(getActivity()).startNewSale();
                        enabledItems = PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                        filterProducts("");
                    }
                    progressOverlay.hide();
                    return;
                }
                // This is the paid-order path: the flag is cleared first so the next call runs as
                // a normal sale.
                payingOrder = false;
                // While a driver is still awaited, the driver dialog (action 0) opens instead of
                // closing the order.
                if (this.awaitingDriver) {
                    this.awaitingDriver = false;
                    driverAction = 0;
                    showDriverDialog();
                    return;
                }
                OrderOperations.getInstance(getActivity()).closeOrder(OrderOperations.getInstance(getActivity()).getCount());
                filterProducts("");
                return;
            }
            return;
        }
        // Reached only with an empty sale: pending payments are cleared and the payment dialog is
        // closed before throwing.
        ViewUtils.showToast(getActivity(), getString(R.string.stNoProductsError), 1);
        PaymentProcessor.getInstance(getActivity()).reset();
        Dialog shownDialog = paymentDialog;
        if (shownDialog != null && shownDialog.isShowing()) {
            paymentDialog.dismiss();
        }
        throw new Exception(getString(R.string.stNoProductsError));
    }

    private void dispatchDeliveryOrder(String input) throws Exception {
        if (!PosSession.getInstance(getActivity()).isLoaded()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), 0);
            throw new Exception(getResources().getString(R.string.error_partner));
        }
        OpenComanda order = OrderOperations.getInstance(getActivity()).getSelected();
        // An id of 0 or below counts as no order selected.
        if (order == null || order.getId() <= 0) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.NotSelectedOrderError), 0);
            throw new Exception(getResources().getString(R.string.NotSelectedOrderError));
        }
        if (order.getType() != PosConstants.OrderType.DELIVERY.getCode()
                && order.getType() != PosConstants.OrderType.DELIVERY_LOG.getCode()
                && order.getType() != PosConstants.OrderType.IFOOD.getCode()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.ErrorOrderNotDelivery), 0);
            throw new Exception(getResources().getString(R.string.ErrorOrderNotDelivery));
        }
        if (order.getStatus() == PosConstants.ActivationState.FINISHED.getCode()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.ErrorFinishedOrder), 0);
            throw new Exception(getResources().getString(R.string.ErrorFinishedOrder));
        }
        // The driver dialog opens only when the order is neither collect nor drive-thru; if either
        // flag is set the delivery starts directly. Here driverAction is 1,
        // while finishSale uses 2 and the paid-order path uses 0.
        if (!order.isCollect() && !order.isDriveThru()) {
            driverAction = 1;
            showDriverDialog();
        } else {
            OrderOperations.getInstance(getActivity()).startDelivery(order.getId());
        }
    }

    private void addProduct(int position) {
        // Items are only added with the cash open, the order not closed and no client required;
        // each failure shows its own toast.
        if (PosSession.getInstance(getActivity()).hasAllocations()) {
            if (!OrderOperations.getInstance(getActivity()).isOrderClosed()) {
                if (!OrderOperations.getInstance(getActivity()).canDeleteDelivery()) {
                    int productId = itemIds.get(position).intValue();
                    boolean hasOptions = false;
                    PaymentDetails item = null;
                    boolean weighted = false;
                    boolean priceEditable = false;
                    SaleTicket ticket = null;
                    boolean weighedUnit = false;
                    for (int index = 0; index < allProducts.size(); index++) {
                        TransactionResponse product = allProducts.get(index);
                        if (product.getCode() != productId) {
                            continue;
                        }
                        int id = product.getCode();
                        String code = product.getMessage();
                        String description = product.getAuthorizationCode();
                        String unit = product.getReceiptId();
                        // Input mode 1 means weighted and 2 means the price is editable; only
                        // weighted products check for a weighed unit.
                        weighted = product.getInstallments() == 1;
                        weighedUnit = weighted ? PaymentProcessor.getInstance(getActivity()).isWeightUnit(product.getReceiptId()) : false;
                        priceEditable = product.getInstallments() == 2;
                        hasOptions = product.getItemCount() == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()
                                || product.getItemCount() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()
                                || product.getItemCount() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode()
                                || product.getItemCount() == PosConstants.BarcodeType.BARCODE_GRILL.getCode();
                        double price = product.getAmount();
                        double quantity = product.getTotal();
                        int groupId = product.getStatus();
                        int type = product.getItemCount();
                        // Only barcode and search types with non-empty XML get a ticket, and an
                        // XML parse error drops it after a toast.
                        if ((type == PosConstants.BarcodeType.BARCODE_EAN.getCode()
                                || product.getItemCount() == PosConstants.BarcodeType.BARCODE_EAN_MARGIN.getCode()
                                || product.getItemCount() == PosConstants.BarcodeType.PRODUCT_SEARCH.getCode()
                                || product.getItemCount() == PosConstants.BarcodeType.PRODUCT_SEARCH_MARGIN.getCode())
                                && product.getTransactionId() != null && !product.getTransactionId().isEmpty()) {
                            ticket = product.execute(PosSession.getInstance(getActivity()).getProductFlags());
                            if (product.isFinished()) {
                                ViewUtils.showToast(getActivity(), getString(R.string.stErrorWhileGettingProductXML), 0);
                                ticket = null;
                            }
                        } else {
                            ticket = null;
                        }
                        item = new PaymentDetails();
                        item.setInstallmentCount(id);
                        item.setPosition(position);
                        item.setPaymentMethod(code);
                        item.setAuthCode(description);
                        item.setCancelled(weighted);
                        item.setRefunded(priceEditable);
                        item.setApproved(hasOptions);
                        item.setDiscount(quantity);
                        item.setTotal(price);
                        item.setQuantity(groupId);
                        item.setQrCode(unit);
                        item.setSequence(PosSession.getInstance(getActivity()).getNextItemNumber());
                        // An item with a parsed ticket and no weighing, price or option step is
                        // not added here. It is left for showOptionsDialog.
                        if (ticket == null || priceEditable || weighted || hasOptions) {
                            PosSession.getInstance(getActivity()).setFiscalSettings(item);
                        }
                        break;
                    }
                    // The ticket path returns before commitItem, so the options dialog owns that
                    // item from here on.
                    if (ticket != null) {
                        showOptionsDialog(ticket, item);
                        return;
                    }
                    // Plain products are committed and totals refreshed at once; the other kinds
                    // wait for their dialog.
                    if (!weighted && !priceEditable && !hasOptions) {
                        PaymentProcessor.getInstance(getActivity()).updateSaleItem();
                        updateItemTotal();
                        refreshSummary();
                    }
                    // Option products return here, before any quantity or price dialog.
                    if (hasOptions) {
                        showOptionsDialog();
                        return;
                    }
                    if (!weighted && !priceEditable) {
                        return;
                    }
                    // inputMode holds a single value, so weighted and priceEditable never both
                    // hold. At most one of the two dialogs below opens.
                    if (weighted) {
                        showEditQuantityDialog(weighedUnit, true);
                        if (weighedUnit) {
                            bindSaleInfo();
                        }
                    }
                    if (priceEditable) {
                        showEditPriceDialog(true);
                    }
                    return;
                }
                ViewUtils.showToast(getActivity(), getString(R.string.error_order_client_required), 1);
            } else {
                ViewUtils.showToast(getActivity(), getString(R.string.error_order_closed), 1);
            }
        } else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
            ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), 1);
        } else {
            ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), 1);
        }
    }

    private void openOrder(int orderId, String input) throws Exception {
        if (!PosSession.getInstance(getActivity()).isLoaded()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), 0);
            throw new Exception(getResources().getString(R.string.error_partner));
        }
        // An orderId of 0 means "pick an open order". None throws, exactly one is used directly,
        // and several open the picker and end this call.
        if (orderId == 0) {
            ArrayList<PosOrder> orders = OrderOperations.getInstance(getActivity()).listPushPopOrders();
            if (orders.size() == 0) {
                ViewUtils.showToast(getActivity(), getResources().getString(R.string.CreatePushPopOrderNoOrdersAvailableError), 0);
                throw new Exception(getResources()
                        .getString(R.string.CreatePushPopOrderNoOrdersAvailableError));
            }
            if (orders.size() != 1) {
                showPopOrderDialog(orders, input);
                return;
            }
            orderId = orders.get(0).getIdPosOrder();
        }
        int number;
        try {
            // Input that is not an integer is passed on as -1.
            number = Integer.parseInt(input);
        } catch (Exception e) {
            e.printStackTrace();
            number = -1;
        }
        int createdOrderId = OrderOperations.getInstance(getActivity()).popOrder(orderId, number);
        removeItem(createdOrderId);
        OrderOperations.getInstance(getActivity()).openComanda(createdOrderId);
        AppCompatDialog selectionDialog = closeDialog;
        if (selectionDialog != null) {
            selectionDialog.dismiss();
        }
    }

    private void subtractFromInput(String amount) {
        String fallback = "0";
        try {
            double parsedAmount = Double.parseDouble((amount == null || amount.isEmpty() ? "0" : amount).replace(",", "."));
            EditText field = findFocusedInput();
            ViewUtils.applyDecimalFormat(getActivity(), field, 1);
            if (field != null) {
                String current = field.getText().toString().replace(",", ".");
                // An empty field counts as 0, and the result is clamped at 0. For example, "5,00"
                // minus "7" gives 0, shown with the session's decimal places.
                double difference = Double.parseDouble(!current.isEmpty() ? current : fallback) - parsedAmount;
                double result = difference < 0.0 ? 0.0 : difference;
                field.setText(String.format("%." + PosSession.getInstance(getActivity()).getUserId() + "f", Double.valueOf(result)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addToInput(String amount) {
        try {
            String fallback = "0";
            double parsedAmount = Double.parseDouble((amount == null || amount.isEmpty() ? "0" : amount).replace(",", "."));
            EditText field = findFocusedInput();
            ViewUtils.applyDecimalFormat(getActivity(), field, 1);
            if (field != null) {
                // a selected value is replaced instead of added to
                if (field.hasSelection()) {
                    field.setText(String.format("%." + PosSession.getInstance(getActivity()).getUserId() + "f", Double.valueOf(parsedAmount)));
                } else {
                    String current = field.getText().toString().replace(",", ".");
                    // Worked example: "10,5" plus "2" with 2 decimal places gives "12.50" in the
                    // default locale's format.
                    double sum = Double.parseDouble(!current.isEmpty() ? current : fallback) + parsedAmount;
                    field.setText(String.format("%." + PosSession.getInstance(getActivity()).getUserId() + "f", Double.valueOf(sum)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addOrderPayment(AppCompatDialog dialog) throws Exception {
        String value = this.amountField2.getText().toString();
        String methodName = String.valueOf(spinner.getSelectedItem());
        // An empty value stops here with the field marked, before any method lookup.
        boolean empty = value.isEmpty();
        int methodId = 0;
        View focusView;
        boolean cancel;
        if (empty) {
            this.amountField2.setError(getString(R.string.error_field_required));
            focusView = this.amountField2;
            cancel = true;
        } else {
            focusView = null;
            cancel = false;
        }
        if (cancel) {
            focusView.requestFocus();
            throw new Exception();
        }
        // With no matching method name, the payment is recorded with method id 0.
        for (PaymentMethod method : this.paymentMethods) {
            if (method.getName().equals(methodName)) {
                methodId = method.getId();
                break;
            }
        }
        double amount = Double.parseDouble(value.replace(",", "."));
        OrderOperations.getInstance(getActivity()).addCredit(OrderOperations.getInstance(getActivity()).getCount(), amount, methodId);
        // The dialog stays open if addPayment throws, so the entry can be retried.
        dialog.dismiss();
    }

    private void subtractFromFocusedField(String amount) {
        String fallback = "0";
        try {
            double parsedAmount = Double.parseDouble((amount == null || amount.isEmpty() ? "0" : amount).replace(",", "."));
            EditText field = findFocusedEditText();
            ViewUtils.applyDecimalFormat(getActivity(), field, 0);
            if (field != null) {
                String current = field.getText().toString().replace(",", ".");
                // This works like subtractFromInput but on the field from findFocusedEditText:
                // empty text counts as 0 and the result never goes below 0.
                double difference = Double.parseDouble(!current.isEmpty() ? current : fallback) - parsedAmount;
                double result = difference < 0.0 ? 0.0 : difference;
                field.setText(String.format("%." + PosSession.getInstance(getActivity()).getUserId() + "f", Double.valueOf(result)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //==================================================================================================

    private void addAmount(String source) {
        // A source that fails to parse is only logged, and the focused field is left as it was.
        try {
            double value = 0 ;
            if (source == null || source.isEmpty())
                source = "0";

            // Accepts either a comma or a dot as the decimal separator, so "2,5" adds 2.5. An
            // empty or null source counts as 0.
            value = Double.parseDouble(source.replace(",", "."));

            EditText editText = findFocusedEditText();

            ViewUtils.applyDecimalFormat(getActivity(), editText, 0);

            if (editText != null) {

                // A selected text is replaced, otherwise the value is added to the current amount
                if (editText.hasSelection()) {
                    // String.format uses the default locale, so the field can end up holding a
                    // comma as its decimal separator. This is why the text is converted back to a
                    // dot before it is parsed.
                    editText.setText(String.format("%." + PosSession.getInstance(getActivity()).getUserId() + "f", value));

                } else {
                    String sAmount = editText.getText().toString();
                    sAmount = sAmount.replace(",", ".");

                    if (sAmount.isEmpty())
                        sAmount = "0";

                    double amount = Double.parseDouble(sAmount);

                    amount += value;

                    // The amount is rounded to the session's decimal places. For example, a field
                    // holding "12,50" plus a value of 5 with 2 places becomes 17.50.
                    editText.setText(String.format("%." + PosSession.getInstance(getActivity()).getUserId() + "f", amount));

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //==================================================================================================

    private void toggleOfflineMode()
            throws Exception {
        // A partner is required. The exception stops the caller after the toast has been shown.
        if (!PosSession.getInstance(getActivity()).isLoaded()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner),
                    0);
            throw new Exception(getResources().getString(R.string.error_partner));
        }
        if (PosSession.getInstance(getActivity()).isTaxed()) {
            PosSession.getInstance(getActivity()).setAutoStart(false);
            ViewUtils.showToast(getActivity(), getString(R.string.OfflineModeOff),
                    0);
        } else {
            PosSession.getInstance(getActivity()).setAutoStart(true);
            ViewUtils.showToast(getActivity(), getString(R.string.OfflineModeOn),
                    0);
        }
    }

    //==================================================================================================

    private void cancelSelectedSale(final AppCompatDialog dialog)
            throws Exception {
        int position;

        progressOverlay.show();

        position = cancelReasonSpinner.getSelectedItemPosition();

        // AdapterView reports -1 when nothing is selected, and that case cancels nothing. A
        // position past the end of the list also cancels nothing.
        if ((position >= 0) && (cancelReasons != null))
            for (int i = 0; i < cancelReasons.size(); i++)
                if (i == position) {
                    PaymentProcessor processor = PaymentProcessor.getInstance(getActivity());

                    if (processor.cancelSale(cancelReasons.get(i).getId()))
                        ViewUtils.showToast(getActivity(), getString(R.string.stCancelSaleSuccess),
                                1);
                    break;
                }

        // Reached whether the cancel succeeded or not. A failed cancel shows no toast.
        progressOverlay.hide();

        dialog.dismiss();
    }

    //==================================================================================================


    private void confirmPassword () {

        String password;
        InputMethodManager inputManager;
        boolean cancel = false;
        View focusView = null;

        if (passwordField != null) {

            password = passwordField.getText().toString();

            if (password.isEmpty()) {
                passwordField.setError(getString(R.string.error_field_required));
                focusView = passwordField;
                cancel = true;
            }

            // An empty password only marks the field and moves focus to it; no check is made.
            if (cancel)
                focusView.requestFocus();
            else {

                if (PosSession.getInstance(getActivity()).checkAdminPassword(password)) {

                    if (passwordDialog != null)
                        passwordDialog.dismiss();

                    inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (inputManager != null)
                        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

                    executeCommands(pendingPassword);

                    // Cleared after running, so a later confirmation cannot repeat the same
                    // pending command.
                    pendingPassword = null;

                } else
                    passwordField.setError(getString(R.string.error_incorrect_password));
            }
        }


    }

    //==================================================================================================

    private void updateQuantity(String quantityStr)
            throws Exception {
        // A quantity text that does not parse is passed on as -1. orderId stays 0 when there is no
        // current order with a positive id.
        int quantity = -1,
                orderId = 0;
        OpenComanda  order;


        if (!PosSession.getInstance(getActivity()).isLoaded()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner),
                    0);
            throw new Exception(getResources().getString(R.string.error_partner));
        }

        order = OrderOperations.getInstance(getActivity()).getSelected();

        if ((order != null) && (order.getId() > 0))
            orderId = order.getId();

        try {
            quantity = Integer.parseInt(quantityStr);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (OrderOperations.getInstance(getActivity()).pushOrder(orderId, quantity))
            removeItem(0);
    }

    //==================================================================================================

    /** The price of the product with the given id in the list, 0 when the list has none. */
    private double priceOf(ArrayList<PaymentTransaction> products, int productId) {
        for (PaymentTransaction product : products)
            if (product.getTransactionId() == productId)
                return product.getAmount();
        return 0;
    }

    //==================================================================================================

    private boolean containsCode(int code, ArrayList<ProductOption> options) {

        // A code of 0 never matches, and an empty list returns false. The list itself must not be
        // null.
        if ((code != 0) && (options.size() > 0))
            for (ProductOption option : options)
                if (option.getFatherId() == code)
                    return true;
        return false;
    }

    //==================================================================================================

    private boolean containsName(String name, ArrayList<IdLabel> options) {

        // A null or empty name never matches. The comparison is exact and case-sensitive.
        if ((name != null) && (!name.isEmpty()) && (options.size() > 0))
            for (IdLabel option : options)
                if (option.getLabel().equals(name))
                    return true;
        return false;
    }

    private void bindSaleInfo() {
        PaymentProcessor.getInstance(getActivity()).startAsyncTask(PosSession.getInstance(getActivity()).getFiscalSettings().getTotal(), PosSession.getInstance(getActivity()).getFiscalSettings().getQrCode(), amountField, getActivity());
    }

    //==================================================================================================

    private void updateItemTotal() {
        try {
            PaymentDetails paymentDetails = PosSession.getInstance(getActivity()).getFiscalSettings();
            if (paymentDetails != null && productAdapter != null) {
                CatalogItem item = productAdapter.getItem(paymentDetails.getItemPosition());
                if (item != null) {
                    int itemScreenId = settings.getLayout().getButtonProductMode();
                    // Only layouts 11 to 18 show a running total per item
                    if (itemScreenId >= 11 && itemScreenId <= 18) {
                        SaleDocument sale = PosSession.getInstance(getActivity()).getSale();
                        // Sums every sale line with the same product id, so a product added
                        // several times shows its combined total. For example, lines of 3.00 and
                        // 4.50 show 7.50. With no sale document the total is 0.
                        double total = 0.0;
                        if (sale != null) {
                            for (SaleItem saleItem : sale.getItems()) {
                                if (saleItem.getIdProduct() == paymentDetails.getInstallmentCount()) {
                                    total += saleItem.getTotalPrice();
                                }
                            }
                        }
                        item.setTotal(total);
                        productAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception ex) {
            // Failures are only logged so that a total refresh never interrupts the sale screen.
            ex.printStackTrace();
        }
    }

    // Resolves the script bound to a window function (or uses the given one) and runs its
    // ';'-separated "command,parameter" entries, followed by any print commands it holds.
    private void runDialogCommands(String type, String script) {
        String key = type;
        if (key != null && !key.isEmpty()) {
            // Digits are stripped before the lookup, so "MainWindowFunction2" resolves like
            // "MainWindowFunction". A settings key that holds digits can never match here.
            key = key.replaceAll("\\d", "");
        }

        // type must not be null, because a switch on a null String throws NullPointerException and
        // this switch lies outside the try below. settings must also be set, since every branch
        // reads it.
        switch (key) {
            // For these three functions the given script is always replaced by the settings value.
            // If that value is null or empty, nothing runs.
            case "ProductWindowFunction": {
                script = settings.getProductWindowFunction();
                break;
            }

            case "MainWindowFunction": {
                script = settings.getMainWindowFunction();
                break;
            }

            case "OrdersWindowFunction": {
                script = settings.getOrdersWindowFunction();
                break;
            }
            default:
                // The first entry with a matching key and a non-empty script wins, and the break
                // leaves only this loop. If no entry qualifies, the given script stays in use.
                for (SettingsDialog instruction : settings.getDialogs()) {
                    if (instruction.getContextLabel().equals(key)) {
                        if (instruction.getCommands() != null && !instruction.getCommands().isEmpty()) {
                            script = instruction.getCommands();
                            break;
                        }
                    }
                }
        }

        // A null or empty script does nothing: no command runs and no printing starts.
        if (script != null && !script.isEmpty()) {
            try {
                // A script holding WaitPaymentDialog never opens a numbered dialog here, even if
                // it also has DIALOG followed by digits. The check ignores case. The numbered
                // dialog opens in addition to the commands below, not instead of them.
                if (script.toUpperCase().contains("DIALOG") && !script.toUpperCase().contains("WaitPaymentDialog".toUpperCase())) {
                    Pattern numberPattern = Pattern.compile("DIALOG\\d+");
                    Matcher numberMatcher = numberPattern.matcher(script.toUpperCase());

                    if (numberMatcher.find()) {
                        Pattern numberMatch = Pattern.compile("\\d+");
                        // The number passed on is the first run of digits anywhere in the original
                        // script, not necessarily the one after DIALOG. For "PrintBill,2;Dialog7"
                        // it is "2".
                        Matcher numberMatch2 = numberMatch.matcher(script);

                        if (numberMatch2.find()) {
                            // "ClientDialog" anywhere in the script, in any case, sends the number
                            // to the client dialog.
                            if (script.toUpperCase().contains("ClientDialog".toUpperCase())) {
                                showClientDialog(numberMatch2.group());
                            } else {
                                showOtherDialog(numberMatch2.group());
                            }
                        }
                    }
                }

                // String.split drops trailing empty entries, so a final ';' adds no command. An
                // empty entry in the middle gives action "" and falls to the default.
                String[] instructions = script.split(";");

                for (int x = 0; x < instructions.length; x++) {
                    // Only the first two comma fields are used. Anything after the second comma is
                    // ignored, and a missing parameter becomes "".
                    String[] commands = instructions[x].split(",");
                    String action = commands[0];
                    String param = commands.length > 1 ? commands[1] : "";
                    // The remainder starts with the current command, not the next one, and always
                    // ends in ';'. At x = 1 in "A;PasswordDialog;B" it is "PasswordDialog;B;". It
                    // is rebuilt on every pass, but only PasswordDialog and Ok keep it.
                    String remainingScript = String.join(";", Arrays.copyOfRange(instructions, x, instructions.length)) + ";";
                    switch (action) {
                        case "OpenPosDialog":
                            if (!PosSession.getInstance(getActivity()).hasAllocations())
                                showOpenPosDialog();
                            else if(PosSession.getInstance(getActivity()).getCashAmounts().size() > 0){
                                ViewUtils.showToast(getActivity(), getString(R.string.stErrorCashOpen), 1);
                                // Every exception thrown in these cases is caught at the end of
                                // this method. After the toast, the rest of the script and its
                                // print pass are skipped.
                                throw new Exception(getString(R.string.stErrorCashOpen));
                            }
                            else{
                                ViewUtils.showToast(getActivity(), getString(R.string.stErrorNoCashPayments), 1);
                                throw new Exception(getString(R.string.stErrorNoCashPayments));
                            }
                            break;

                        case "ClosePosDialog":
                            if (!PosSession.getInstance(getActivity()).hasAllocations()) {
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashClosed), 1);
                                // resetAndExit runs before the throw, so a closed register is
                                // still reset. The throw then stops the remaining commands.
                                resetAndExit();
                                throw new Exception(getString(R.string.stCashClosed));
                            }
                            else if (PaymentProcessor.getInstance(getActivity()).registerCashClose()) {
                                // When getRegisterCashClose is true, the register closes without
                                // showing the dialog and the script goes on.
                                resetAndExit();
                            }
                            else
                                showClosePosDialog();
                            break;

                        case "DepositDialog":
                            // Deposit and withdraw commands need allocations. hasOverdueCash only decides
                            // which error message the user sees.
                            if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                showDepositDialog();
                            }
                            else if(PosSession.getInstance(getActivity()).hasOverdueCash()){
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), 1);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else{
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), 1);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                            break;

                        case "DepositFromDialog":
                            if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                showDepositFromDialog();
                            }
                            else if(PosSession.getInstance(getActivity()).hasOverdueCash()){
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), 1);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else{
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), 1);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                            break;

                        case "WithdrawDialog":
                            if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                showWithdrawDialog();
                            }
                            else if(PosSession.getInstance(getActivity()).hasOverdueCash()){
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), 1);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else{
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), 1);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                            break;

                        case "WithdrawToDialog":
                            if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                showWithdrawToDialog();
                            }
                            else if(PosSession.getInstance(getActivity()).hasOverdueCash()){
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), 1);
                                throw new Exception(getString(R.string.stCashMustCloseError));
                            }
                            else{
                                ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), 1);
                                throw new Exception(getString(R.string.stCashNotOpenedError));
                            }
                            break;

                        case "CloseDialog":
                            clearSearchFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            if (imm != null) {
                                // toggleSoftInput flips the keyboard state: it shows the keyboard
                                // when hidden and hides it when shown.
                                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }
                            if (nfceDialog != null) {
                                nfceDialog.dismiss();
                            }
                            if (ordersDialog != null) {
                                ordersDialog.dismiss();
                            }
                            if (closeDialog != null) {
                                closeDialog.dismiss();
                            }
                            if (activeDialog != null) {
                                activeDialog.dismiss();
                            }
                            if (clientDialog != null) {
                                clientDialog.dismiss();
                            }
                            if (cancelOrderDialog != null) {
                                cancelOrderDialog.dismiss();
                            }
                            if (actionDialog != null) {
                                actionDialog.dismiss();
                            }
                            if (deliveryDialog != null) {
                                deliveryDialog.dismiss();
                            }
                            if (itemDialog != null) {
                                itemDialog.dismiss();
                            }
                            if (customerDialog != null) {
                                customerDialog.dismiss();
                            }
                            if (paymentDialog2 != null) {
                                paymentDialog2.dismiss();
                            }
                            if (closePosDialog != null) {
                                closePosDialog.dismiss();
                            }
                            if (okDialog != null) {
                                okDialog.dismiss();
                            }
                            if (discountDialog2 != null) {
                                discountDialog2.dismiss();
                            }
                            if (customerDialog2 != null) {
                                customerDialog2.dismiss();
                            }
                            if (addressDialog != null) {
                                addressDialog.dismiss();
                            }
                            if (cancelNfceDialog != null) {
                                cancelNfceDialog.dismiss();
                            }
                            if (xmlOptionsDialog != null) {
                                xmlOptionsDialog.dismiss();
                            }
                            if (priceDialog != null) {
                                priceDialog.dismiss();
                            }
                            if (cashierDialog != null) {
                                cashierDialog.dismiss();
                            }
                            if (confirmDialog2 != null) {
                                confirmDialog2.dismiss();
                            }
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                            }
                            if (paymentDialog != null) {
                                paymentDialog.dismiss();
                            }
                            // dialogsLocked is cleared before infoDialog is dismissed, the same
                            // order the Ok branch uses.
                            dialogsLocked = false;
                            if (infoDialog != null) {
                                infoDialog.dismiss();
                            }
                            if (discountDialog != null) {
                                discountDialog.dismiss();
                            }
                            if (cancelDialog != null) {
                                cancelDialog.dismiss();
                            }
                            if (errorDialog != null) {
                                errorDialog.dismiss();
                            }
                            if (passwordDialog != null) {
                                passwordDialog.dismiss();
                            }
                            break;

                        // Same dismissals as CloseDialog, but search focus is kept and the
                        // keyboard is not toggled.
                        case "MainWindow":
                            if (nfceDialog != null) {
                                nfceDialog.dismiss();
                            }
                            if (ordersDialog != null) {
                                ordersDialog.dismiss();
                            }
                            if (closeDialog != null) {
                                closeDialog.dismiss();
                            }
                            if (activeDialog != null) {
                                activeDialog.dismiss();
                            }
                            if (clientDialog != null) {
                                clientDialog.dismiss();
                            }
                            if (cancelOrderDialog != null) {
                                cancelOrderDialog.dismiss();
                            }
                            if (actionDialog != null) {
                                actionDialog.dismiss();
                            }
                            if (deliveryDialog != null) {
                                deliveryDialog.dismiss();
                            }
                            if (itemDialog != null) {
                                itemDialog.dismiss();
                            }
                            if (customerDialog != null) {
                                customerDialog.dismiss();
                            }
                            if (paymentDialog2 != null) {
                                paymentDialog2.dismiss();
                            }
                            if (closePosDialog != null) {
                                closePosDialog.dismiss();
                            }
                            if (okDialog != null) {
                                okDialog.dismiss();
                            }
                            if (discountDialog2 != null) {
                                discountDialog2.dismiss();
                            }
                            if (customerDialog2 != null) {
                                customerDialog2.dismiss();
                            }
                            if (addressDialog != null) {
                                addressDialog.dismiss();
                            }
                            if (cancelNfceDialog != null) {
                                cancelNfceDialog.dismiss();
                            }
                            if (xmlOptionsDialog != null) {
                                xmlOptionsDialog.dismiss();
                            }
                            if (priceDialog != null) {
                                priceDialog.dismiss();
                            }
                            if (cashierDialog != null) {
                                cashierDialog.dismiss();
                            }
                            if (confirmDialog2 != null) {
                                confirmDialog2.dismiss();
                            }
                            if (confirmDialog != null) {
                                confirmDialog.dismiss();
                            }
                            if (paymentDialog != null) {
                                paymentDialog.dismiss();
                            }
                            dialogsLocked = false;
                            if (infoDialog != null) {
                                infoDialog.dismiss();
                            }
                            if (discountDialog != null) {
                                discountDialog.dismiss();
                            }
                            if (cancelDialog != null) {
                                cancelDialog.dismiss();
                            }
                            if (errorDialog != null) {
                                errorDialog.dismiss();
                            }
                            if (passwordDialog != null) {
                                passwordDialog.dismiss();
                            }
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

                        case "PrePaymentDialog":
                            showPrePaymentDialog(param);
                            break;

                        case "OrderNameDialog":
                            showOrderNameDialog();
                            break;

                        case "OrdersDialog":
                            showOrdersDialog(param);
                            break;

                        case "EmailDialog":
                            showEmailDialog();
                            break;

                        case "PaymentDialog":
                            showPaymentDialog();
                            break;

                        case "PasswordDialog":
                            // The rest of the script resumes once the password is confirmed.
                            dismissAllDialogs();
                            // The stored remainder begins with this PasswordDialog entry. The
                            // return also skips the print pass at the end.
                            pendingPassword = remainingScript;
                            return;

                        case "EditPriceDialog":
                            showEditPriceDialog(false);
                            break;

                        case "DeleteItem":
                            closeCurrentDialog(customerDialog);
                            break;

                        case "Flashlight":
                            flashlightOn = true;
                            break;

                        case "GetClientData":
                            lookupCnpj();
                            break;

                        case "CreateNFCeDemo":
                            // With no NFC-e dialog showing, the sale goes to finalizeSale.
                            // Otherwise finishSale gets the showing dialog. The other create
                            // commands follow the same split.
                            if (nfceDialog == null || !nfceDialog.isShowing()) {
                                finalizeSale(PosConstants.ServerMode.DEMO.getCode());
                            } else {
                                finishSale(nfceDialog, PosConstants.ServerMode.DEMO.getCode());
                            }
                            break;

                        case "CreateNFCe":
                            if (nfceDialog == null || !nfceDialog.isShowing()) {
                                finalizeSale(PosConstants.ServerMode.NORMAL.getCode());
                            } else {
                                finishSale(nfceDialog, PosConstants.ServerMode.NORMAL.getCode());
                            }
                            break;

                        case "ClearSale":
                            ensureCashOpened();
                            break;

                        case "SwitchOffline":
                            toggleOfflineMode();
                            break;

                        case "CreateRequest":
                            if (nfceDialog == null || !nfceDialog.isShowing()) {
                                validateSale();
                            } else {
                                finishSale(nfceDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                            }
                            break;

                        case "CreateInRequest":
                            if (nfceDialog == null || !nfceDialog.isShowing()) {
                                finishOrder();
                            } else {
                                finishSale(nfceDialog, PosConstants.ServerMode.IN_REQUEST.getCode());
                            }
                            break;

                        case "WaitPaymentDialog":
                            submitSale();
                            break;

                        case "CancelNFCeDemo":
                        case "CancelNFCe":
                            if (cancelNfceDialog == null || !cancelNfceDialog.isShowing()) {
                                // Both cancel commands take the same path. Outside the cancel
                                // dialog, cancelSale is called with 0.
                                PaymentProcessor.getInstance(getActivity()).cancelSale(0);
                            } else {
                                cancelSelectedSale(cancelNfceDialog);
                            }
                            break;

                        // These two, EditItemDialog, SendEmail and PartialPayment do nothing in
                        // this loop. Print commands also fall to the default here and act only in
                        // the print pass.
                        case "GetLastNFCe":
                        case "GetLastNFCeDemo":
                            break;

                        case "CancelSaleDialog":
                            showCancelSaleDialog();
                            break;

                        case "AddPayment":
                            if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                                addExtraPaymentRow(paymentDialog2, 0, 0.0, "OpenPosDialog");
                            } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                addExtraPaymentRow(closePosDialog, 0, 0.0, "ClosePosDialog");
                            } else if (nfceDialog != null && nfceDialog.isShowing()) {
                                addExtraPayment(nfceDialog);
                            }
                            break;

                        case "Ok":
                            // Confirms whichever dialog is currently showing.
                            if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                                openCashRegister(paymentDialog2);
                            } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                closeCashRegister(closePosDialog);
                            } else if (okDialog != null && okDialog.isShowing()) {
                                addCash(okDialog);
                            } else if (customerDialog2 != null && customerDialog2.isShowing()) {
                                removeCash(customerDialog2);
                            } else if (discountDialog2 != null && discountDialog2.isShowing()) {
                                addCashWithPayment(discountDialog2);
                            } else if (addressDialog != null && addressDialog.isShowing()) {
                                removeCashWithPayment(addressDialog);
                            } else if (nfceDialog != null && nfceDialog.isShowing()) {
                                finishSale(nfceDialog, PosSession.getInstance(getActivity()).getOperationMode());
                            } else if (itemDialog != null && itemDialog.isShowing()) {
                                saveNote(itemDialog);
                            } else if (clientDialog != null && clientDialog.isShowing()) {
                                validateAndSaveClient(clientDialog);
                            } else if (cancelNfceDialog != null && cancelNfceDialog.isShowing()) {
                                cancelSelectedSale(cancelNfceDialog);
                            } else if (customerDialog != null && customerDialog.isShowing()) {
                                saveItemValues(customerDialog);
                            } else if (actionDialog != null && actionDialog.isShowing()) {
                                saveQuantity(actionDialog);
                            } else if (cancelOrderDialog != null && cancelOrderDialog.isShowing()) {
                                savePrice(cancelOrderDialog);
                            } else if (deliveryDialog != null && deliveryDialog.isShowing()) {
                                applySelectedOptions(deliveryDialog);
                            } else if (xmlOptionsDialog != null && xmlOptionsDialog.isShowing()) {
                                xmlOptionsDialog.submit();
                            } else if (priceDialog != null && priceDialog.isShowing()) {
                                confirmNameAndClose(priceDialog);
                            } else if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                addOrderPayment(confirmDialog2);
                            } else if (confirmDialog != null && confirmDialog.isShowing()) {
                                applySelectedOption(confirmDialog);
                            } else if (cashierDialog != null && cashierDialog.isShowing()) {
                                saveName(cashierDialog);
                            } else if (errorDialog != null && errorDialog.isShowing()) {
                                errorDialog.dismiss();
                            } else if (passwordDialog != null && passwordDialog.isShowing()) {
                                confirmPassword();
                            } else if (infoDialog != null && infoDialog.isShowing()) {
                                dialogsLocked = false;
                                infoDialog.dismiss();
                            } else if (discountDialog != null && discountDialog.isShowing()) {
                                discountDialog.dismiss();
                            } else if (paymentDialog != null && paymentDialog.isShowing()) {
                                // The remainder, starting with this Ok, is stored, but the loop
                                // goes on, so the following commands still run now.
                                pendingPaymentScript = remainingScript;
                            }
                            break;

                        case "Synchronize":
                            PaymentProcessor.getInstance(getActivity()).openSplashScreen();
                            break;

                        case "LockUnlockOrder":
                            handlePayment(param);
                            break;

                        case "StartDelivery":
                            dispatchDeliveryOrder(param);
                            break;

                        case "PushOrder":
                            updateQuantity(param);
                            // The order dialogs close only after updateQuantity has run with the
                            // parameter.
                            if (activeDialog != null) {
                                activeDialog.dismiss();
                            }
                            if (ordersDialog != null) {
                                ordersDialog.dismiss();
                            }
                            break;

                        case "PopOrder":
                            openOrder(0, param);
                            if (activeDialog != null) {
                                activeDialog.dismiss();
                            }
                            if (ordersDialog != null) {
                                ordersDialog.dismiss();
                            }
                            break;

                        case "DeleteOrder":
                            cancelOrder(param);
                            break;

                        case "DeleteOrders":
                            createOrder(param);
                            break;

                        case "EditItem":
                            saveItemValues(customerDialog);
                            break;

                        case "Share":
                            PaymentProcessor.getInstance(getActivity()).shareDocument(param);
                            break;

                        case "SubtractQuantity":
                            subtractFromInput(param);
                            break;

                        case "AddQuantity":
                            addToInput(param);
                            break;

                        case "EditItemDialog":
                            break;

                        case "EditQuantityDialog":
                            showEditQuantityDialog(false, false);
                            break;

                        case "NewOrderDialog":
                            showNewOrderDialog();
                            break;

                        case "SelectOrder":
                            // removeItem(0) runs only when selectedOrder is 0. The orders dialog
                            // closes either way.
                            if (selectedOrder == 0) {
                                removeItem(0);
                            }
                            if (ordersDialog != null) {
                                ordersDialog.dismiss();
                            }
                            break;

                        case "SelectPayment":
                            // The first showing dialog in this order gets the selection. If none
                            // is showing, nothing happens.
                            if (nfceDialog != null && nfceDialog.isShowing()) {
                                selectSpinnerByName(nfceDialog, param);
                            } else if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                                selectSpinnerByName(paymentDialog2, param);
                            } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                selectSpinnerByName(closePosDialog, param);
                            }
                            break;

                        case "SetValue":
                            showFormattedValue(param);
                            break;

                        case "AddValue":
                            addAmount(param);
                            break;

                        case "SubtractValue":
                            subtractFromFocusedField(param);
                            break;

                        case "Settings":
                            Intent intent = new Intent(getActivity(), SetupActivity.class);
                            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing SetupActivity in the task
                            // and finishes the activities above it instead of stacking another.
                            // The parameter travels as the "Sync" extra.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("Sync", param);
                            startActivity(intent);
                            break;

                        case "SendEmail":
                            break;

                        case "PartialPayment":
                            break;

                        case "GotoProduct":
                            if (productField != null) {
                                productField.requestFocus();
                            }
                            break;

                        default:
                    }
                }
                // The print pass runs whenever PRINT or CUT appears anywhere in the script, in any
                // case. It rescans every entry, including those already run above, but only print
                // commands act here.
                if (script.toUpperCase().contains("PRINT") || script.toUpperCase().contains("CUT")) {
                    // beginPrint comes first and printReceipts last, so everything the commands
                    // below queue is printed in one go.
                    PaymentProcessor.getInstance(getActivity()).beginPrint();

                    instructions = script.split(";");

                    for (String instruction : instructions) {
                        String[] commands = instruction.split(",");
                        String action = commands[0];
                        String param = commands.length > 1 ? commands[1] : "";

                        switch (action) {
                            case "PrintBill":
                                PaymentProcessor.getInstance(getActivity()).printByType(param);
                                break;

                            case "PrintLogo":
                                PaymentProcessor.getInstance(getActivity()).addLogoPrint();
                                break;

                            case "PrintOpen":
                                PaymentProcessor.getInstance(getActivity()).buildCashClosingReport(param);
                                break;

                            case "PrintClose":
                                PaymentProcessor.getInstance(getActivity()).printCashClosing(param);
                                break;

                            case "PrintDeposit":
                                PaymentProcessor.getInstance(getActivity()).buildSupplyReport(param);
                                break;

                            case "PrintWithdraw":
                                PaymentProcessor.getInstance(getActivity()).buildRemovalReport(param);
                                break;

                            case "PrintNFCe":
                                PaymentProcessor.getInstance(getActivity()).addCustomPrint(param);
                                break;

                            case "PrintNFCeDemo":
                                PaymentProcessor.getInstance(getActivity()).addCurrentPrint(param);
                                break;

                            case "PrintNFCeCancel":
                                PaymentProcessor.getInstance(getActivity()).addSalePrint(param);
                                break;

                            case "PrintNFCeDemoCancel":
                                PaymentProcessor.getInstance(getActivity()).addCashPrint(param);
                                break;

                            case "PrintOrder":
                                PaymentProcessor.getInstance(getActivity()).addPrintOrder(param);
                                break;

                            case "PrintOrders":
                                PaymentProcessor.getInstance(getActivity()).printOrders(param);
                                break;

                            case "PrintLast":
                                PaymentProcessor.getInstance(getActivity()).reprintLast();
                                break;

                            case "Print":
                                PaymentProcessor.getInstance(getActivity()).addTemplatePage(param);
                                break;

                            case "CutPaper":
                                PaymentProcessor.getInstance(getActivity()).applyToLastRow();
                                break;

                            default:
                        }
                    }

                    PaymentProcessor.getInstance(getActivity()).printReceipts();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                progressOverlay.hide();
            }
        }
    }

    /**
     * Keys must match exactly, digits included, and entries count even without a script. This
     * differs from the lookup in runDialogCommands.
     */
    private boolean hasItemNamed(String dialogType) {
        for (int i = 0; i < settings.getDialogs().size(); i++) {
            if (settings.getDialogs().get(i).getContextLabel().equals(dialogType)) {
                return true;
            }
        }
        return false;
    }

    // True when the type is the active filter itself or lies up to five levels below it in the register tree.
    private boolean isTypeInTree(int typeToFind) {
        try {
            if (filterType == 0 || filterType == typeToFind) {
                return true;
            }
            for (TreeNode child : PosSession.getInstance(getActivity()).getGroupTree()) {
                if (child.getId() == filterType) {
                    if (child.getChildren() != null) {
                        for (TreeNode child1 : child.getChildren()) {
                            if (child1.getId() == typeToFind) {
                                return true;
                            }
                            if (child1.getChildren() != null) {
                                for (TreeNode child2 : child1.getChildren()) {
                                    if (child2.getId() == typeToFind) {
                                        return true;
                                    }
                                    if (child2.getChildren() != null) {
                                        for (TreeNode child3 : child2.getChildren()) {
                                            if (child3.getId() == typeToFind) {
                                                return true;
                                            }
                                            if (child3.getChildren() != null) {
                                                for (TreeNode child4 : child3.getChildren()) {
                                                    if (child4.getId() == typeToFind) {
                                                        return true;
                                                    }
                                                    if (child4.getChildren() != null) {
                                                        for (TreeNode child5 : child4.getChildren()) {
                                                            if (child5.getId() == typeToFind) {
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
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    // Runs a ';'-separated list of "command,argument" entries: opens or closes the matching
    // dialogs, then sends any print jobs to the printer.
    private void executeCommands(String commandsText) {
        // Null or empty text does nothing: no dialog changes and no print job.
        if (commandsText == null || commandsText.isEmpty()) {
            return;
        }
        try {
            for (String commandBlock : commandsText.split(";")) {
                // String.split drops trailing empty strings, so a block made only of commas yields
                // an empty array. Then parts[0] throws and the whole run ends through the catch.
                // An empty block, as between ";;", yields one empty string that no case matches.
                String[] parts = commandBlock.split(",");
                String command = parts[0];
                // Only the second field is used: "AddValue,1,50" gives argument "1". An argument
                // therefore cannot itself contain a comma or semicolon. A missing argument becomes
                // "".
                String argument = parts.length > 1 ? parts[1] : "";

                // Names match case-sensitively, and unknown names fall through with no effect.
                // Print names are ignored here and handled in the second pass.
                switch (command) {
                    case "ClearSale":
                        ensureCashOpened();
                        break;
                    case "PartialPayment":
                        break;
                    case "SendEmail":
                        break;
                    case "PaymentDialog":
                        showPaymentDialog();
                        break;
                    case "SwitchOffline":
                        toggleOfflineMode();
                        break;
                    // When the sale dialog is open, it is finished with the NORMAL mode code;
                    // otherwise the sale is finalized directly with that code. The Demo and
                    // Request variants below follow the same pattern, each with its own mode or
                    // fallback.
                    case "CreateNFCe": {
                        Dialog dialog = nfceDialog;
                        if (dialog != null && dialog.isShowing()) {
                            finishSale(nfceDialog, PosConstants.ServerMode.NORMAL.getCode());
                        } else {
                            finalizeSale(PosConstants.ServerMode.NORMAL.getCode());
                        }
                        break;
                    }
                    case "CancelNFCe":
                    case "CancelNFCeDemo": {
                        Dialog dialog = cancelNfceDialog;
                        if (dialog != null && dialog.isShowing()) {
                            cancelSelectedSale(cancelNfceDialog);
                        } else {
                            // With no cancel dialog open, the cancel is sent with 0.
                            PaymentProcessor.getInstance(getActivity()).cancelSale(0);
                        }
                        break;
                    }
                    case "GetLastNFCe":
                    case "GetLastNFCeDemo":
                        break;
                    case "CreateNFCeDemo": {
                        Dialog dialog = nfceDialog;
                        if (dialog != null && dialog.isShowing()) {
                            finishSale(nfceDialog, PosConstants.ServerMode.DEMO.getCode());
                        } else {
                            finalizeSale(PosConstants.ServerMode.DEMO.getCode());
                        }
                        break;
                    }
                    case "CreateRequest": {
                        Dialog dialog = nfceDialog;
                        if (dialog != null && dialog.isShowing()) {
                            finishSale(nfceDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                        } else {
                            validateSale();
                        }
                        break;
                    }
                    case "CreateInRequest": {
                        Dialog dialog = nfceDialog;
                        if (dialog != null && dialog.isShowing()) {
                            finishSale(nfceDialog, PosConstants.ServerMode.IN_REQUEST.getCode());
                        } else {
                            finishOrder();
                        }
                        break;
                    }
                    // Opening is allowed only without allocations. Otherwise the message depends
                    // on whether store units exist, and the throw stops the remaining commands.
                    case "OpenPosDialog":
                        if (!PosSession.getInstance(getActivity()).hasAllocations()) {
                            showOpenPosDialog();
                        } else if (PosSession.getInstance(getActivity()).getCashAmounts().size() > 0) {
                            ViewUtils.showToast(getActivity(), getString(R.string.stErrorCashOpen), Toast.LENGTH_LONG);
                            // Throwing here stops the loop. Later commands in the same text are
                            // skipped, and the print pass never runs. The catch below only logs
                            // and hides the overlay, so the toast above is the only message the
                            // user sees.
                            throw new Exception(getString(R.string.stErrorCashOpen));
                        } else {
                            ViewUtils.showToast(getActivity(), getString(R.string.stErrorNoCashPayments), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stErrorNoCashPayments));
                        }
                        break;
                    case "ClosePosDialog":
                        // With no allocations the register counts as already closed. State is
                        // reset, then the throw skips the rest of the commands and printing.
                        if (!PosSession.getInstance(getActivity()).hasAllocations()) {
                            ViewUtils.showToast(getActivity(), getString(R.string.stCashClosed), Toast.LENGTH_LONG);
                            resetAndExit();
                            throw new Exception(getString(R.string.stCashClosed));
                        }
                        // When registerCashClose returns true, the close completes without the
                        // dialog. Otherwise the dialog is shown to collect the closing values.
                        boolean canClose = PaymentProcessor.getInstance(getActivity()).registerCashClose();
                        if (canClose) {
                            resetAndExit();
                        } else {
                            showClosePosDialog();
                        }
                        break;
                    // Deposit and withdraw dialogs need allocations. Without them, the message
                    // depends on whether the session is ready, and the throw stops the remaining
                    // commands. The three commands below follow the same rule.
                    case "DepositDialog":
                        if (PosSession.getInstance(getActivity()).hasAllocations()) {
                            showDepositDialog();
                        } else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                            ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashNotOpenedError));
                        }
                        break;
                    case "DepositFromDialog":
                        if (PosSession.getInstance(getActivity()).hasAllocations()) {
                            showDepositFromDialog();
                        } else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                            ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashNotOpenedError));
                        }
                        break;
                    case "WithdrawDialog":
                        if (PosSession.getInstance(getActivity()).hasAllocations()) {
                            showWithdrawDialog();
                        } else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                            ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashNotOpenedError));
                        }
                        break;
                    case "WithdrawToDialog":
                        if (PosSession.getInstance(getActivity()).hasAllocations()) {
                            showWithdrawToDialog();
                        } else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                            ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashMustCloseError));
                        } else {
                            ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                            throw new Exception(getString(R.string.stCashNotOpenedError));
                        }
                        break;
                    // Closes every dialog the fragment holds. This is the same list as
                    // "MainWindow", plus clearing search focus and the keyboard toggle. A new
                    // dialog field has to be added to both lists.
                    case "CloseDialog": {
                        clearSearchFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            // toggleSoftInput flips the current keyboard state: it shows the
                            // keyboard if hidden and hides it if shown.
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                        if (nfceDialog != null) {
                            nfceDialog.dismiss();
                        }
                        if (ordersDialog != null) {
                            ordersDialog.dismiss();
                        }
                        if (closeDialog != null) {
                            closeDialog.dismiss();
                        }
                        if (activeDialog != null) {
                            activeDialog.dismiss();
                        }
                        if (clientDialog != null) {
                            clientDialog.dismiss();
                        }
                        if (cancelOrderDialog != null) {
                            cancelOrderDialog.dismiss();
                        }
                        if (actionDialog != null) {
                            actionDialog.dismiss();
                        }
                        if (deliveryDialog != null) {
                            deliveryDialog.dismiss();
                        }
                        if (itemDialog != null) {
                            itemDialog.dismiss();
                        }
                        if (customerDialog != null) {
                            customerDialog.dismiss();
                        }
                        if (paymentDialog2 != null) {
                            paymentDialog2.dismiss();
                        }
                        if (closePosDialog != null) {
                            closePosDialog.dismiss();
                        }
                        if (okDialog != null) {
                            okDialog.dismiss();
                        }
                        if (customerDialog2 != null) {
                            customerDialog2.dismiss();
                        }
                        if (discountDialog2 != null) {
                            discountDialog2.dismiss();
                        }
                        if (addressDialog != null) {
                            addressDialog.dismiss();
                        }
                        if (cancelNfceDialog != null) {
                            cancelNfceDialog.dismiss();
                        }
                        if (xmlOptionsDialog != null) {
                            // The options dialog is closed through cancelSelection rather than
                            // dismiss.
                            xmlOptionsDialog.cancelSelection();
                        }
                        if (priceDialog != null) {
                            priceDialog.dismiss();
                        }
                        if (cashierDialog != null) {
                            cashierDialog.dismiss();
                        }
                        if (confirmDialog2 != null) {
                            confirmDialog2.dismiss();
                        }
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                        if (paymentDialog != null) {
                            paymentDialog.dismiss();
                        }
                        // Every path here that dismisses infoDialog clears dialogsLocked first;
                        // the "Ok" branch does the same. Keep the two together.
                        dialogsLocked = false;
                        if (infoDialog != null) {
                            infoDialog.dismiss();
                        }
                        if (discountDialog != null) {
                            discountDialog.dismiss();
                        }
                        if (cancelDialog != null) {
                            cancelDialog.dismiss();
                        }
                        if (errorDialog != null) {
                            errorDialog.dismiss();
                        }
                        if (passwordDialog != null) {
                            passwordDialog.dismiss();
                        }
                        break;
                    }
                    case "CancelSaleDialog":
                        showCancelSaleDialog();
                        break;
                    case "EditPriceDialog":
                        showEditPriceDialog(false);
                        break;
                    case "EditQuantityDialog":
                        showEditQuantityDialog(false, false);
                        break;
                    case "EditItemDialog":
                        break;
                    case "DeleteItem":
                        closeCurrentDialog(customerDialog);
                        break;
                    case "EditItem":
                        saveItemValues(customerDialog);
                        break;
                    // The open and close register dialogs get a new row starting at 0 and 0.0,
                    // tagged with the matching command name. The sale dialog uses its own method.
                    case "AddPayment":
                        if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                            addExtraPaymentRow(paymentDialog2, 0, 0.0, "OpenPosDialog");
                        } else if (closePosDialog != null && closePosDialog.isShowing()) {
                            addExtraPaymentRow(closePosDialog, 0, 0.0, "ClosePosDialog");
                        } else if (nfceDialog != null && nfceDialog.isShowing()) {
                            addExtraPayment(nfceDialog);
                        }
                        break;
                    // When several dialogs are showing, the first match in this chain handles
                    // "Ok", so the order is the priority. Moving a branch changes which dialog
                    // confirms.
                    case "Ok":
                        if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                            openCashRegister(paymentDialog2);
                        } else if (closePosDialog != null && closePosDialog.isShowing()) {
                            closeCashRegister(closePosDialog);
                        } else if (okDialog != null && okDialog.isShowing()) {
                            addCash(okDialog);
                        } else if (discountDialog2 != null && discountDialog2.isShowing()) {
                            addCashWithPayment(discountDialog2);
                        } else if (customerDialog2 != null && customerDialog2.isShowing()) {
                            removeCash(customerDialog2);
                        } else if (addressDialog != null && addressDialog.isShowing()) {
                            removeCashWithPayment(addressDialog);
                        } else if (nfceDialog != null && nfceDialog.isShowing()) {
                            // Unlike the Create* commands, this uses the session's current
                            // operation mode instead of a fixed server mode.
                            finishSale(nfceDialog, PosSession.getInstance(getActivity()).getOperationMode());
                        } else if (itemDialog != null && itemDialog.isShowing()) {
                            saveNote(itemDialog);
                        } else if (clientDialog != null && clientDialog.isShowing()) {
                            validateAndSaveClient(clientDialog);
                        } else if (cancelNfceDialog != null && cancelNfceDialog.isShowing()) {
                            cancelSelectedSale(cancelNfceDialog);
                        } else if (customerDialog != null && customerDialog.isShowing()) {
                            saveItemValues(customerDialog);
                        } else if (actionDialog != null && actionDialog.isShowing()) {
                            saveQuantity(actionDialog);
                        } else if (cancelOrderDialog != null && cancelOrderDialog.isShowing()) {
                            savePrice(cancelOrderDialog);
                        } else if (deliveryDialog != null && deliveryDialog.isShowing()) {
                            applySelectedOptions(deliveryDialog);
                        } else if (confirmDialog != null && confirmDialog.isShowing()) {
                            applySelectedOption(confirmDialog);
                        } else if (xmlOptionsDialog != null && xmlOptionsDialog.isShowing()) {
                            xmlOptionsDialog.submit();
                        } else if (priceDialog != null && priceDialog.isShowing()) {
                            confirmNameAndClose(priceDialog);
                        } else if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                            addOrderPayment(confirmDialog2);
                        } else if (confirmDialog != null && confirmDialog.isShowing()) {
                            applySelectedOption(confirmDialog);
                        } else if (cashierDialog != null && cashierDialog.isShowing()) {
                            saveName(cashierDialog);
                        } else if (errorDialog != null && errorDialog.isShowing()) {
                            errorDialog.dismiss();
                        } else if (infoDialog != null && infoDialog.isShowing()) {
                            dialogsLocked = false;
                            infoDialog.dismiss();
                        } else if (discountDialog != null && discountDialog.isShowing()) {
                            discountDialog.dismiss();
                        } else if (paymentDialog != null && paymentDialog.isShowing()) {
                            paymentDialog.dismiss();
                        }
                        break;
                    case "OkDialog":
                        showOkDialog();
                        break;
                    case "WaitPaymentDialog":
                        submitSale();
                        break;
                    case "ErrorDialog":
                        showErrorDialog("");
                        break;
                    case "ScanDialog":
                        showScanDialog();
                        break;
                    case "EmailDialog":
                        showEmailDialog();
                        break;
                    case "Flashlight":
                        flashlightOn = true;
                        break;
                    case "GetClientData":
                        lookupCnpj();
                        break;
                    case "AddValue":
                        addAmount(argument);
                        break;
                    case "SubtractValue":
                        subtractFromFocusedField(argument);
                        break;
                    case "SetValue":
                        showFormattedValue(argument);
                        break;
                    case "AddQuantity":
                        addToInput(argument);
                        break;
                    case "SubtractQuantity":
                        subtractFromInput(argument);
                        break;
                    case "SelectPayment":
                        // The sale dialog takes precedence over the register dialogs when more
                        // than one is showing.
                        if (nfceDialog != null && nfceDialog.isShowing()) {
                            selectSpinnerByName(nfceDialog, argument);
                        } else if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                            selectSpinnerByName(paymentDialog2, argument);
                        } else if (closePosDialog != null && closePosDialog.isShowing()) {
                            selectSpinnerByName(closePosDialog, argument);
                        }
                        break;
                    case "OrdersDialog":
                        showOrdersDialog(argument);
                        break;
                    case "OrderNameDialog":
                        showOrderNameDialog();
                        break;
                    // Same dismissal list as "CloseDialog", but search focus and the keyboard are
                    // left untouched.
                    case "MainWindow":
                        if (nfceDialog != null) {
                            nfceDialog.dismiss();
                        }
                        if (ordersDialog != null) {
                            ordersDialog.dismiss();
                        }
                        if (closeDialog != null) {
                            closeDialog.dismiss();
                        }
                        if (activeDialog != null) {
                            activeDialog.dismiss();
                        }
                        if (clientDialog != null) {
                            clientDialog.dismiss();
                        }
                        if (cancelOrderDialog != null) {
                            cancelOrderDialog.dismiss();
                        }
                        if (actionDialog != null) {
                            actionDialog.dismiss();
                        }
                        if (deliveryDialog != null) {
                            deliveryDialog.dismiss();
                        }
                        if (itemDialog != null) {
                            itemDialog.dismiss();
                        }
                        if (customerDialog != null) {
                            customerDialog.dismiss();
                        }
                        if (paymentDialog2 != null) {
                            paymentDialog2.dismiss();
                        }
                        if (closePosDialog != null) {
                            closePosDialog.dismiss();
                        }
                        if (okDialog != null) {
                            okDialog.dismiss();
                        }
                        if (customerDialog2 != null) {
                            customerDialog2.dismiss();
                        }
                        if (discountDialog2 != null) {
                            discountDialog2.dismiss();
                        }
                        if (addressDialog != null) {
                            addressDialog.dismiss();
                        }
                        if (cancelNfceDialog != null) {
                            cancelNfceDialog.dismiss();
                        }
                        if (xmlOptionsDialog != null) {
                            xmlOptionsDialog.cancelSelection();
                        }
                        if (priceDialog != null) {
                            priceDialog.dismiss();
                        }
                        if (cashierDialog != null) {
                            cashierDialog.dismiss();
                        }
                        if (confirmDialog2 != null) {
                            confirmDialog2.dismiss();
                        }
                        if (confirmDialog != null) {
                            confirmDialog.dismiss();
                        }
                        if (paymentDialog != null) {
                            paymentDialog.dismiss();
                        }
                        dialogsLocked = false;
                        if (infoDialog != null) {
                            infoDialog.dismiss();
                        }
                        if (discountDialog != null) {
                            discountDialog.dismiss();
                        }
                        if (cancelDialog != null) {
                            cancelDialog.dismiss();
                        }
                        if (errorDialog != null) {
                            errorDialog.dismiss();
                        }
                        if (passwordDialog != null) {
                            passwordDialog.dismiss();
                        }
                        break;
                    case "SelectOrder":
                        // removeItem(0) runs only when selectedOrder is 0. ordersDialog is
                        // dismissed in either case.
                        if (selectedOrder == 0) {
                            removeItem(0);
                        }
                        if (ordersDialog != null) {
                            ordersDialog.dismiss();
                        }
                        break;
                    case "NewOrderDialog":
                        showNewOrderDialog();
                        break;
                    case "LockUnlockOrder":
                        handlePayment(argument);
                        break;
                    case "StartDelivery":
                        dispatchDeliveryOrder(argument);
                        break;
                    case "PushOrder":
                        // The order change runs before the dialogs close, so an exception from it
                        // leaves them open.
                        updateQuantity(argument);
                        if (activeDialog != null) {
                            activeDialog.dismiss();
                        }
                        if (ordersDialog != null) {
                            ordersDialog.dismiss();
                        }
                        break;
                    case "PopOrder":
                        openOrder(0, argument);
                        if (activeDialog != null) {
                            activeDialog.dismiss();
                        }
                        if (ordersDialog != null) {
                            ordersDialog.dismiss();
                        }
                        break;
                    case "DeleteOrder":
                        cancelOrder(argument);
                        break;
                    case "DeleteOrders":
                        createOrder(argument);
                        break;
                    case "PrePaymentDialog":
                        showPrePaymentDialog(argument);
                        break;
                    case "Share":
                        PaymentProcessor.getInstance(getActivity()).shareDocument(argument);
                        break;
                    case "Synchronize":
                        PaymentProcessor.getInstance(getActivity()).openSplashScreen();
                        break;
                    case "Settings":
                        Intent settingsIntent = new Intent(getActivity(), SetupActivity.class);
                        // CLEAR_TOP removes activities above an existing SetupActivity in the back
                        // stack instead of stacking a new copy. The "Sync" extra carries the
                        // argument as given, or "" when absent.
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        settingsIntent.putExtra("Sync", argument);
                        startActivity(settingsIntent);
                        break;
                    case "GotoProduct":
                        if (productField != null) {
                            productField.requestFocus();
                        }
                        break;
                }
            }

            // This pass runs only when the whole text, ignoring case, contains "PRINT" or "CUT"
            // anywhere, even inside an argument. When it runs, beginPrint and printReceipts are
            // called even if no block below matches. Print commands therefore run after every UI
            // command in the text, whatever their position, and keep their order among themselves.
            if (commandsText.toUpperCase().contains("PRINT")
                    || commandsText.toUpperCase().contains("CUT")) {
                // beginPrint comes before any page is added and printReceipts after the last, so
                // every page added below falls between them.
                PaymentProcessor.getInstance(getActivity()).beginPrint();
                for (String commandBlock : commandsText.split(";")) {
                    String[] parts = commandBlock.split(",");
                    String command = parts[0];
                    String argument = parts.length > 1 ? parts[1] : "";

                    switch (command) {
                        case "Print":
                            PaymentProcessor.getInstance(getActivity()).addTemplatePage(argument);
                            break;
                        case "PrintNFCe":
                            PaymentProcessor.getInstance(getActivity()).addCustomPrint(argument);
                            break;
                        case "PrintBill":
                            PaymentProcessor.getInstance(getActivity()).printByType(argument);
                            break;
                        case "PrintNFCeDemo":
                            PaymentProcessor.getInstance(getActivity()).addCurrentPrint(argument);
                            break;
                        case "PrintNFCeCancel":
                            PaymentProcessor.getInstance(getActivity()).addSalePrint(argument);
                            break;
                        case "PrintNFCeDemoCancel":
                            PaymentProcessor.getInstance(getActivity()).addCashPrint(argument);
                            break;
                        case "PrintOpen":
                            PaymentProcessor.getInstance(getActivity()).buildCashClosingReport(argument);
                            break;
                        case "PrintClose":
                            PaymentProcessor.getInstance(getActivity()).printCashClosing(argument);
                            break;
                        case "PrintWithdraw":
                            PaymentProcessor.getInstance(getActivity()).buildRemovalReport(argument);
                            break;
                        case "PrintDeposit":
                            PaymentProcessor.getInstance(getActivity()).buildSupplyReport(argument);
                            break;
                        case "PrintLogo":
                            PaymentProcessor.getInstance(getActivity()).addLogoPrint();
                            break;
                        case "PrintOrder":
                            PaymentProcessor.getInstance(getActivity()).addPrintOrder(argument);
                            break;
                        case "PrintOrders":
                            PaymentProcessor.getInstance(getActivity()).printOrders(argument);
                            break;
                        case "CutPaper":
                            PaymentProcessor.getInstance(getActivity()).applyToLastRow();
                            break;
                        case "PrintLast":
                            PaymentProcessor.getInstance(getActivity()).reprintLast();
                            break;
                    }
                }
                PaymentProcessor.getInstance(getActivity()).printReceipts();
            }
        } catch (Exception e) {
            e.printStackTrace();
            progressOverlay.hide();
        }
    }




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
    private void applySelectedOption(AppCompatDialog dialog) throws Exception {
        String selectedName = String.valueOf(accountSpinner.getSelectedItem());
        if (!selectedName.isEmpty() && accountNames != null) {
            for (Map.Entry<Integer, String> entry : accountNames.entrySet()) {
                if (selectedName.equals(entry.getValue())) {
                    OrderOperations.getInstance(getActivity()).assignDriver(entry.getKey());
                    // nextStep picks what follows the assignment: 0 closes the order, 1 starts
                    // delivery, 2 submits the sale and 3 walks the pending payments. Any other
                    // value only assigns.
                    if(nextStep == 0){
                        OrderOperations.getInstance(getActivity()).closeOrder(OrderOperations.getInstance(getActivity()).getCount());
                    }else if(nextStep == 1){
                        OrderOperations.getInstance(getActivity()).startDelivery(OrderOperations.getInstance(getActivity()).getCount());
                    }else if(nextStep == 2){
                        progressOverlay.show();
                        if(PaymentProcessor.getInstance(getActivity()).processSaleOrGiftOperation(true,installmentCount)){
                            ViewUtils.showToast(getActivity(), getString(R.string.stSaleSuccess), 1);
                            PosSession.getInstance(getActivity()).startNewSale();
                            // After a successful sale the enabled item list is reloaded and
                            // filtered with an empty query, so the grid shows every item again.
                            enabledItems = PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                            filterProducts("");
                        }
                        progressOverlay.hide();
                    }else if(nextStep == 3){
                        final ArrayList<PendingPayment> paySummary = PaymentProcessor.getInstance(getActivity()).getPaymentSummary();
                        if(paySummary.size() > 0){
                            // iterate over a copy, entries are removed from the list as they are handled
                            for(PendingPayment payment : new ArrayList<>(paySummary)){
                                // The tag is "WaitPaymentDialog" followed by the payment id, e.g.
                                // id 7 gives "WaitPaymentDialog7". Only the first payment with a
                                // matching item opens its dialog.
                                String summaryID = String.format("%s%s","WaitPaymentDialog",payment.getId());
                                paySummary.remove(payment);

                                if(hasItemNamed(summaryID)){
                                    showInfoDialog(summaryID, payment.getAmount(), paySummary, payment.isPix(), payment.isCard());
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
        return hasItem;
    }

    /**
     * The order is passed on only when one is found for that id; the summary is refreshed either
     * way.
     */
    private void removeItem(int orderDetailId){
        OpenComanda orderToRemove = OrderOperations.getInstance(getActivity()).openComanda(orderDetailId);
        if(orderToRemove != null){
            OrderOperations.getInstance(getActivity()).setListener(orderToRemove);
        }
        refreshSummary();
    }

    /**
     * Returns payment method ids in on-screen order: the main spinner first, then the extra row
     * spinners. A spinner whose label matches no method adds nothing, so the list can be shorter
     * than the number of spinners.
     */
    private ArrayList<Integer> collectSelectedIds(AppCompatDialog nfceForm) {
        ArrayList<Integer> ids = new ArrayList<>();

        if(paymentModeSpinner != null) {
            for (PaymentMethod parcela: this.paymentMethods) {
                if (parcela.getName().equals(String.valueOf(paymentModeSpinner.getSelectedItem()))) {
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
                if (parcela.getName().equals(String.valueOf(spinner.getSelectedItem()))) {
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
    private void selectSpinnerByName(AppCompatDialog forma, String paymentModeName) {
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
                    ViewUtils.applyDecimalFormat(getActivity(), amountText, 0);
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
                        item.setTotal(0.0);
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
            changeValueView.setText( String.format("%." + PosSession.getInstance(getActivity()).getUserId() +"f", 0.0));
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
                ViewUtils.applyDecimalFormat(getActivity(), amountText, 0);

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
            changeBox.setBackground(getActivity().getApplicationContext().getResources()
                    .getDrawable(R.drawable.border_box_red));
            changeTitleView.setText(getString(R.string.stMissing));
        } else if (difference > 0.0) {
            changeBox.setBackground(getActivity().getApplicationContext().getResources()
                    .getDrawable(R.drawable.border_box_green));
            changeTitleView.setText(getString(R.string.stChange));
        } else {
            changeBox.setBackground(getActivity().getApplicationContext().getResources()
                    .getDrawable(R.drawable.border_box));
            changeTitleView.setText(getString(R.string.stChange));
        }
        changeValueView.setText( String.format("%." + PosSession.getInstance(getActivity()).getUserId() +"f", difference));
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
        if(PosSession.getInstance(getActivity()).hasAllocations()){
            // Saving cleared sales submits the sale through the processor; otherwise it only marks the
            // order disabled. This happens before getSale() is handed on and the session is
            // initialized again.
            if(settings.isSaveClearedSales()){
                PaymentProcessor.getInstance(getActivity()).processSaleOrGiftOperation(false, PosSession.getInstance(getActivity()).getOperationMode());
            }else{
                OrderOperations.getInstance(getActivity()).updateOrderStatus(PosConstants.ActivationState.DISABLED.getCode());
            }
            PaymentProcessor.getInstance(getActivity()).setOrder(PosSession.getInstance(getActivity()).getSale());
            PosSession.getInstance(getActivity()).setSale(null);
            PosSession.getInstance(getActivity()).initializeSale();
            PaymentProcessor.getInstance(getActivity()).setCustomer(null);
            refreshSummary();
            resetQuantities();
            //Resetting products Adapter
            this.enabledItems = PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
            filterProducts("");
        } else if(PosSession.getInstance(getActivity()).hasOverdueCash()){
            ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG );
            throw new Exception(getString(R.string.stCashMustCloseError));
        }else{
            ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG );
            throw new Exception(getString(R.string.stCashNotOpenedError));
        }
    }


    /**
     * Only fields whose views exist are read and validated; absent views give "". Every check
     * runs, so each empty field gets its error, and focus goes to the last failing field in check
     * order. Any failure throws to abort the caller.
     */
    private void validateAndSaveClient(AppCompatDialog nfceForm) throws Exception {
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
        PaymentProcessor.getInstance(getActivity()).hasSetting("NewClient");
        // With a name, the current client is updated, or a new organization is saved when there is
        // none. On success the lists are reloaded and the client is picked by name.
        if(!name.isEmpty()) {
            Organization offerCustomer = PaymentProcessor.getInstance(getActivity()).getCompany();
            if(offerCustomer != null){
                actionResult = PaymentProcessor.getInstance(getActivity()).saveOrganization(offerCustomer.getIdOrganization(), docValue, phoneVal, emailVal, cnpjVal, addrVal, compVal, cempresaVal, bairroVal, cityVal, ufVal, cityIbge, cepVal, extraVal, emailExtraVal);
            }else{
                actionResult = PaymentProcessor.getInstance(getActivity()).saveOrganization(name, docValue, phoneVal, emailVal, cnpjVal, addrVal, compVal, cempresaVal, bairroVal, cityVal, ufVal, cityIbge, cepVal, extraVal, emailExtraVal);
            }
            if(actionResult) {
                PosSession.getInstance(getActivity()).loadOrganizations();
                this.clients = PosSession.getInstance(getActivity()).getOrganizations();
                this.clientList = PosSession.getInstance(getActivity()).getOrganizationSummaries();
                String[] customerNames = new String[clientList.size()];
                for(int nIndex = 0; nIndex < clientList.size(); nIndex++) {
                    customerNames[nIndex] = clientList.get(nIndex).getAddress();
                    if (clientList.get(nIndex).getName().equals(name)) {
                        clientList.get(nIndex).getAddress();
                        // clients is read with the index found in clientList, so both lists must
                        // keep the same order.
                        PaymentProcessor.getInstance(getActivity()).setCustomer(this.clients.get(nIndex));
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
                Organization offerCustomer = PaymentProcessor.getInstance(getActivity()).findCompanyByCode(emailVal);
                if(offerCustomer != null){
                    PaymentProcessor.getInstance(getActivity()).saveCustomer(offerCustomer,"");
                    PaymentProcessor.getInstance(getActivity()).setCustomer(offerCustomer);

                    String[] customerNames = new String[clientList.size()];
                    for(int nIndex = 0; nIndex < clientList.size(); nIndex++) {
                        customerNames[nIndex] = clientList.get(nIndex).getAddress();
                        if(clientList.get(nIndex).getUser() != null && !clientList.get(nIndex).getUser().isEmpty() && clientList.get(nIndex).getUser().equals(emailVal)) {
                            clientList.get(nIndex).getAddress();
                            PaymentProcessor.getInstance(getActivity()).setCustomer(this.clients.get(nIndex));
                            break;
                        }
                    }
                }else{
                    PaymentProcessor.getInstance(getActivity()).saveCustomer(null,emailVal);
                    PaymentProcessor.getInstance(getActivity()).setSearchText(emailVal);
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
    private void sizeDialogWindow(AppCompatDialog nfceDialog, String dialogType) {
        int dialogWidth = 0;
        int dialogHeight = 0;

        // Sum the widths of the button groups used by the buttons of that type
        for(int i = 0; i < settings.getButtons().size(); i++){
            if(settings.getButtons().get(i).getWindow().equals(dialogType)){
                int buttonId = settings.getButtons().get(i).getStyleId();
                for(int j=0; j < settings.getLayout().getButtons().size();j++){
                    if(buttonId == settings.getLayout().getButtons().get(j).getId()){
                        dialogWidth += settings.getLayout().getButtons().get(j).getWidth();
                        break;
                    }
                }
            }
        }
        //Calculating Base Dimensions
        Display display = getActivity().getWindowManager().getDefaultDisplay();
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
        for(int k=0; k < settings.getDialogs().size();k++){
            if(settings.getDialogs().get(k).getContextLabel().equals(dialogType) && settings.getDialogs().get(k).getWidth() > 0){
                dialogWidth = settings.getDialogs().get(k).getWidth();
                dialogHeight = settings.getDialogs().get(k).getHeight();
                break;
            }
        }
        nfceDialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying the current attributes keeps every field not set below.
        layoutParams.copyFrom(nfceDialog.getWindow().getAttributes());
        // set width and height
        double spaceSize = (settings.getLayout().getDialogBorder()*2);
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

    private void closeCashRegister(AppCompatDialog dialog) throws Exception {

        final String value = valueField.getText().toString();
        final String mode = String.valueOf(paymentModeSpinner.getSelectedItem());

        View focusView = null;
        boolean cancel = false;

        // An empty main value marks the field, moves focus to it and aborts with a message-less
        // exception. Nothing is sent, and the dialog stays open.
        if (value.isEmpty()) {
            valueField.setError(getString(R.string.error_field_required));
            focusView = valueField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
            throw new Exception();
        }

        ArrayList<CashAmount> payments = new ArrayList<>();

        int paymentId = 0;

        // paymentId stays 0 when no method's description matches the selected text.
        for(PaymentMethod method : paymentMethods){
            if(method.getName().equals(mode)){
                paymentId = method.getId();
                break;
            }
        }

        payments.add(
            new CashAmount(
                PosSession.getInstance(getActivity()).getCashId(),
                paymentId,
                Double.parseDouble(value.replace(",", "."))
            )
        );

        // Extra payment rows use generated ids: spinners from 3001, value fields from 3101
        for (int i=0; i < fontSize; i++) {
            Spinner spini = (Spinner) dialog.findViewById(3001 + i);
            EditText vali = (EditText) dialog.findViewById(3101 + i);

            ViewUtils.applyDecimalFormat(getActivity(), vali, 0);

            if (spini != null && vali != null) {

                paymentId = 0;
                for(PaymentMethod method : paymentMethods){
                    if(method.getName().equals(String.valueOf(spini.getSelectedItem()))){
                        paymentId = method.getId();
                        break;
                    }
                }

                if (!vali.getText().toString().isEmpty()) {
                    final String val = vali.getText().toString();
                    payments.add(
                        new CashAmount(
                            PosSession.getInstance(getActivity()).getCashId(),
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

            boolean closeRegister = PaymentProcessor.getInstance(getActivity()).closeCash(payments);

            if(!closeRegister){
                ViewUtils.showToast(getActivity(), getString(R.string.stErrorCashClosed), 1);
                throw new Exception(getString(R.string.stErrorCashClosed));
            }
            else{
                ViewUtils.showToast(getActivity(), getString(R.string.stCashClosedSuccess), 1);
            }

        } catch (Exception e) {
            ViewUtils.showToast(getActivity(), e.getMessage(), 1);
            throw new Exception(e.getMessage());
        }

        // Reached only after a successful close.
        resetAndExit();
        dialog.dismiss();
    }

    private void resizeBarcodeView(DecoratedBarcodeView view, int width, int height, String name){

        int defWidth = 0;

        // defWidth adds, for each layout item with this name, the width of the first layout
        // column in the same group. Example: two matching items in groups whose columns are 300
        // and 250 wide give 550.
        for(int i = 0; i < settings.getButtons().size(); i++){
            if(settings.getButtons().get(i).getWindow().equals(name)){
                int grpId = settings.getButtons().get(i).getStyleId();
                for(int j = 0; j < settings.getLayout().getButtons().size(); j++){
                    if(grpId == settings.getLayout().getButtons().get(j).getId()){
                        defWidth += settings.getLayout().getButtons().get(j).getWidth();
                        break;
                    }
                }
            }
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);

        int screenWidth = metrics.widthPixels;

        // A sum wider than the real screen width is replaced by twice cardWidth.
        int maxWidth = defWidth > screenWidth ? cardWidth * 2 : defWidth;

        boolean hasCustom = false;

        // A dialog entry with this name and a positive width overrides the derived width.
        // Entries with width 0 or less are ignored.
        for(int i = 0; i < settings.getDialogs().size(); i++){

            if(settings.getDialogs().get(i).getContextLabel().equals(name) && settings.getDialogs().get(i).getWidth() > 0){
                hasCustom = true;
                maxWidth = settings.getDialogs().get(i).getWidth();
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
        if (!PosSession.getInstance(getActivity()).isLoaded()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), 0);
            if (paymentDialog != null && paymentDialog.isShowing()) paymentDialog.dismiss();
            throw new Exception(getString(R.string.error_partner));
        }
        else if(!PosSession.getInstance(getActivity()).hasAllocations()){
            // With no allocations, hasOverdueCash decides which message is shown: the register must be
            // closed first, or it was never opened.
            if(PosSession.getInstance(getActivity()).hasOverdueCash()) {
                ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), 1);
                if (paymentDialog != null && paymentDialog.isShowing()) paymentDialog.dismiss();
                throw new Exception(getString(R.string.stCashMustCloseError));
            }
            else{
                ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), 1);
                if (paymentDialog != null && paymentDialog.isShowing()) paymentDialog.dismiss();
                throw new Exception(getString(R.string.stCashNotOpenedError));
            }
        }
        else if(PosSession.getInstance(getActivity()).getSale().getItems().size() <= 0){
            ViewUtils.showToast(getActivity(), getString(R.string.stNoProductsError), 1);
            // An empty sale also resets the payment processor before aborting.
            PaymentProcessor.getInstance(getActivity()).reset();
            if (paymentDialog != null && paymentDialog.isShowing()) paymentDialog.dismiss();
            throw new Exception(getString(R.string.stNoProductsError));
        }


        // The overlay covers the save. After a successful save a new sale is started, the enabled
        // list is reloaded and the grid shows all groups again.
        progressOverlay.show();

        if(PaymentProcessor.getInstance(getActivity()).saveOrder()){
            ViewUtils.showToast(getActivity(), getString(R.string.stOrderSuccess), 1);
            PosSession.getInstance(getActivity()).startNewSale();
            enabledItems = PosSession.getInstance(getActivity()).getVisibleItems(ActivationState.ENABLED.getCode());
            filterProducts("");
        }

        progressOverlay.hide();
    }

    private void bindButton(final String command1, final String command2, Button button, final AppCompatDialog parent){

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
                    if(order.getType() == group){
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
                ) : BitmapFactory.decodeResource(getResources(), R.drawable.no_image);

                // The status flags are mutually exclusive, and a status matching none of these
                // leaves all four false.
                if(order.getOrderStatus() == ActivationState.CLOSED.getCode()) disabled = true;
                else if(order.getOrderStatus() == ActivationState.FINISHED.getCode()) finished = true;
                else if(order.getOrderStatus() == ActivationState.DELIVERY.getCode()) delivery = true;
                else if(order.getOrderStatus() == ActivationState.LOCKED.getCode()) locked = true;

                ProductItem item = new ProductItem(order.getIdPosOrder(), order.getAlternateCode(), image, disabled, finished, locked, delivery);
                items.add(item);
            }

            orderAdapter = new ProductGridAdapter(getActivity(), items, settings);
            ordersGrid.setAdapter(orderAdapter);
        }
    }

    private void bindImageButton(final String command1, final String command2, ImageButton button, final AppCompatDialog parent){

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
                ) : BitmapFactory.decodeResource(getResources(), R.drawable.no_image);

                if(order.getOrderStatus() == ActivationState.CLOSED.getCode()) disabled = true;
                else if(order.getOrderStatus() == ActivationState.FINISHED.getCode()) finished = true;
                else if(order.getOrderStatus() == ActivationState.DELIVERY.getCode()) delivery = true;
                else if(order.getOrderStatus() == ActivationState.LOCKED.getCode()) locked = true;

                ProductItem item = new ProductItem(order.getIdPosOrder(), order.getAlternateCode(), image, disabled, finished, locked, delivery);
                items.add(item);
            }

            orderAdapter = new ProductGridAdapter(getActivity(), items, settings);
            ordersGrid.setAdapter(orderAdapter);
        }
    }

    private void applySelectedOptions(AppCompatDialog parent){

        if(gridType == BarcodeType.PRODUCT_OPTIONS.getCode()){

            int refId = PosSession.getInstance(getActivity()).getFiscalSettings().getInstallmentCount();

            double baseValue = 0;

            // baseValue stays 0 when the session's product id is not in allProducts.
            for(TransactionResponse trans : allProducts){
                if(trans.getCode() == refId){
                    baseValue = trans.getAmount();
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

                        value += optionItems.get(selectedIndex).getMin();
                        description += String.format("%s ", optionItems.get(selectedIndex).getCode());
                        codes.add(optionItems.get(selectedIndex).getName());
                    }
                }
            }

            PosSession.getInstance(getActivity()).getFiscalSettings().setStatus(gridType);
            // The discount is reset so an earlier item's discount does not carry over to this one.
            PosSession.getInstance(getActivity()).getFiscalSettings().setDiscount(0);
            PosSession.getInstance(getActivity()).getFiscalSettings().setTotal(baseValue + value);
            PosSession.getInstance(getActivity()).getFiscalSettings().setCustomerName(description);
            PosSession.getInstance(getActivity()).getFiscalSettings().setItems(codes);

            PaymentProcessor.getInstance(getActivity()).addDescribedItem();

            refreshSummary();
            updateItemTotal();
        }
        else {

            // Outside PRODUCT_OPTIONS only the first selection counts. An empty list means nothing
            // is added.
            int tagId = optionIds.size() > 0 ? optionIds.get(0) : -1;

            if(tagId > -1 && optionItems != null && optionItems.size() > 0) {

                if (optionItems.get(tagId) != null) {

                    double value = optionItems.get(tagId).getMin();

                    // Only PRODUCT_OPTION adds the base product price. Other types use the option
                    // price alone as the item price.
                    if(gridType == BarcodeType.PRODUCT_OPTION.getCode()) {
                        int refId = PosSession.getInstance(getActivity()).getFiscalSettings().getInstallmentCount();

                        double baseValue = 0;

                        for (TransactionResponse trans : allProducts) {
                            if (trans.getCode() == refId) {
                                baseValue = trans.getAmount();
                                break;
                            }
                        }

                        value += baseValue;
                    }

                    PosSession.getInstance(getActivity()).getFiscalSettings().setTotal(value);

                    String code = optionItems.get(tagId).getName();
                    String description = optionItems.get(tagId).getCode();

                    PosSession.getInstance(getActivity()).getFiscalSettings().setStatus(gridType);
                    PosSession.getInstance(getActivity()).getFiscalSettings().setDiscount(0);
                    PosSession.getInstance(getActivity()).getFiscalSettings().setTransactionId(code);
                    PosSession.getInstance(getActivity()).getFiscalSettings().setReceiptUrl(description);

                    PaymentProcessor.getInstance(getActivity()).addItemToSale();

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

        AlertDialog.Builder builder = ViewUtils.applyTitle(
            new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, "CancelSaleDialog", ""
        );

        View viewInflated = getLayoutInflater().inflate(R.layout.dialog_cancel_sale, null);

        builder.setView(viewInflated);

        // Only one dialog is tracked as active, and it is dismissed before this one is built.
        if(activeDialog != null) activeDialog.dismiss();
        cancelNfceDialog = builder.create();

        applyFullscreen(cancelNfceDialog);
        sizeDialogWindow(cancelNfceDialog, "CancelSaleDialog");

        cancelNfceDialog.show();

        buildButtonGrid(cancelNfceDialog, "CancelSaleDialog");

        settings.getLayout().getDialogColor();

        cancelReasonSpinner = cancelNfceDialog.findViewById(R.id.spinnerCancelSale);

        cancelReasons = PaymentProcessor.getInstance(getActivity()).getRecentSales();

        PaymentSpinnerAdapter adapter = new PaymentSpinnerAdapter(
                getActivity(), cancelReasons, settings
        );

        cancelReasonSpinner.setAdapter(adapter);

        // Outside-touch cancel is configured per dialog name from settings.
        ViewUtils.disableOutsideCancel(cancelNfceDialog, settings, "CancelSaleDialog");

        onDialogShown(cancelNfceDialog, "CancelSaleDialog");

        runDialogCommands("CancelSaleDialog", "");
    }

    @Override
    public void onPause() {
        super.onPause();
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

	/**
	 * Shows the client form. Type "1" inflates the tax-number-only layout and any other type uses
	 * the full client layout, but only "0" and "1" wire up fields. Without a loaded session, a
	 * toast is shown and no dialog is built.
	 */
	public void showClientDialog(String dialogType) {
		PosSession posSession = PosSession.getInstance(getActivity());

		if (!posSession.isLoaded()) {
			ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
			return;
		}

		// The settings key is "ClientDialog" plus the type, e.g. "ClientDialog1". Title, size and
		// button grid are looked up under this key.
		String clientDialogTitle = String.format("%s%s", "ClientDialog", dialogType);
		AlertDialog.Builder dialogBuilder = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, clientDialogTitle, "");

		int layoutRes = R.layout.dialog_client;
		// Map client dialog type to its layout
		switch (dialogType) {
			case "1": // Tax number
				layoutRes = R.layout.dialog_tax_number;
				break;
		}

		dialogBuilder.setView(getLayoutInflater().inflate(layoutRes, null));
		clientDialog = dialogBuilder.create();
		applyFullscreen(clientDialog);
		sizeDialogWindow(clientDialog, clientDialogTitle);
		clientDialog.show();
		buildButtonGrid(clientDialog, clientDialogTitle);

		// Keep track of the text height for matching EditText sizes
		int clientFontSize = settings.getLayout().getDialogFontSize();
		// A font size of zero means unset and falls back to 14 sp.
		if (0 == clientFontSize)
			clientFontSize = DEFAULT_FONT_SIZE;

		// Every field reference is cleared first so views from an earlier client dialog are never
		// touched. After type "1" only clientEmailEdit is set, and after other types none are.
		clientNameEdit = null;
		clientDocEdit = null;
		clientPhoneEdit = null;
		clientEmailEdit = null;
		clientNumberEdit = null;
		clientNeighborhoodEdit = null;
		clientCityEdit = null;
		clientAddressEdit = null;
		clientComplementEdit = null;
		cityField = null;
		clientStateEdit = null;
		clientExtraEdit = null;
		emailField = null;
		spinnerState = null;
		// Register the client field accordingly
		switch (dialogType) {
			case "0": { // All fields
				clientNameEdit = clientDialog.findViewById(R.id.etCode);
				setupKeyboard(clientNameEdit, true, clientDialogTitle);
				clientNameEdit.setText(PaymentProcessor.getInstance(getActivity()).nextCode());

				clientDocEdit = clientDialog.findViewById(R.id.etDescription);
				setupKeyboard(clientDocEdit, true, clientDialogTitle);

				clientPhoneEdit = clientDialog.findViewById(R.id.etFantasy);
				setupKeyboard(clientPhoneEdit, true, clientDialogTitle);

				clientEmailEdit = clientDialog.findViewById(R.id.etTaxNumber);
				setupKeyboard(clientEmailEdit, true, clientDialogTitle);

				clientNumberEdit = clientDialog.findViewById(R.id.etAddress);
				setupKeyboard(clientNumberEdit, true, clientDialogTitle);

				clientNeighborhoodEdit = clientDialog.findViewById(R.id.etComplement);
				setupKeyboard(clientNeighborhoodEdit, true, clientDialogTitle);

				clientCityEdit = clientDialog.findViewById(R.id.etDoorNumber);
				setupKeyboard(clientCityEdit, true, clientDialogTitle);

				clientAddressEdit = clientDialog.findViewById(R.id.etNeighborhood);
				setupKeyboard(clientAddressEdit, true, clientDialogTitle);

				clientComplementEdit = clientDialog.findViewById(R.id.etZipCode);
				setupKeyboard(clientComplementEdit, true, clientDialogTitle);

				cityField = clientDialog.findViewById(R.id.etCity);
				setupKeyboard(cityField, true, clientDialogTitle);

				clientStateEdit = clientDialog.findViewById(R.id.etPhone);
				setupKeyboard(clientStateEdit, true, clientDialogTitle);

				clientExtraEdit = clientDialog.findViewById(R.id.etMobile);
				setupKeyboard(clientExtraEdit, true, clientDialogTitle);

				emailField = clientDialog.findViewById(R.id.etEmail);
				setupKeyboard(emailField, true, clientDialogTitle);

				spinnerState = clientDialog.findViewById(R.id.spinnerState);

				clientNameEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				clientDocEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				clientPhoneEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				clientEmailEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				clientNumberEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				clientNeighborhoodEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				clientCityEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				clientAddressEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				clientComplementEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				cityField.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				clientStateEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				clientExtraEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				emailField.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);

				clientNameEdit.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				clientDocEdit.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				clientPhoneEdit.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				clientEmailEdit.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				clientNumberEdit.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				clientNeighborhoodEdit.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				clientCityEdit.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				clientAddressEdit.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				clientComplementEdit.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				cityField.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				clientStateEdit.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				clientExtraEdit.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});
				emailField.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});

				// Validate options to set the state
				SpinnerAdapter adapter = spinnerState.getAdapter();
				// The state spinner is preselected by matching each adapter item's text to the
				// invoice value. With no match or no invoice, the spinner keeps its default
				// position.
				Invoice invoice = PosSession.getInstance(getActivity()).getEnterprise();

				if (null != invoice) {
					String state = invoice.getRecipientDocument();

					for (int i = 0; i < adapter.getCount(); i++) {
						if (String.valueOf(adapter.getItem(i)).equals(state)) {
							spinnerState.setSelection(i);
							break;
						}
					}
				}

				clientNameEdit.requestFocus();

				// Fill in the address from the ZIP code when it changes
				clientComplementEdit.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Each text change starts a new thread, so typing a ZIP code digit by
						// digit launches one lookup per keystroke. The lookup runs off the main
						// thread because Android does not allow network calls on it.
						new Thread() {
							@Override
							public void run() {
								try {
									// Fetch the address for the ZIP code
									final ViaCEPEndereco cep = new ViaCEPClient().getEndereco(clientComplementEdit.getText().toString());

									// Update the form on the main thread
									if (null != cep) {
										// View updates are posted back to the UI thread, since
										// views may only be changed from the main thread.
										getActivity().runOnUiThread(new Thread(new Runnable() {
											@Override
											public void run() {
												// Only empty fields are filled, so text already
												// typed or taken from the partner is kept.
												if (clientNumberEdit.getText().toString().isEmpty())
													clientNumberEdit.setText(cep.getLogradouro());

												if (clientNeighborhoodEdit.getText().toString().isEmpty())
													clientNeighborhoodEdit.setText(cep.getComplemento());

												if (clientAddressEdit.getText().toString().isEmpty())
													clientAddressEdit.setText(cep.getBairro());

												// The city code is replaced on every successful
												// lookup, even when the city field already had text.
												cityIbge = cep.getIbge();

												if (cityField.getText().toString().isEmpty())
													cityField.setText(cep.getLocalidade());

												// Validate options to set the state
												for (int i = 0; i < adapter.getCount(); i++) {
													if (String.valueOf(adapter.getItem(i)).equals(cep.getUf())) {
														spinnerState.setSelection(i);
														break;
													}
												}
											}
										}));
									}
								} catch (Exception any) {
									any.printStackTrace();
								}
							}
						}.start();
					}
				});

				// Set the values from the current partner if any
				Organization enterprise = PaymentProcessor.getInstance(getActivity()).getCompany();
				// Partner values overwrite the generated next code set above. The city code is
				// stored as text, e.g. 123 becomes "123".
				if (null != enterprise) {
					clientNameEdit.setText(enterprise.getCode());
					clientDocEdit.setText(enterprise.getDescription());
					clientPhoneEdit.setText(enterprise.getFantasy());
					clientEmailEdit.setText(enterprise.getNumber());
					clientNumberEdit.setText(enterprise.getAddress());
					clientNeighborhoodEdit.setText(enterprise.getComplement());
					clientCityEdit.setText(enterprise.getDoorNumber());
					clientAddressEdit.setText(enterprise.getNeighborhood());
					clientComplementEdit.setText(enterprise.getZipCode());
					cityField.setText(enterprise.getCity());
					clientStateEdit.setText(enterprise.getPhoneNumber1());
					clientExtraEdit.setText(enterprise.getCellphoneNumber());
					emailField.setText(enterprise.getEmail());
					cityIbge = String.valueOf(enterprise.getCityCode());
				}
				break;
			}

			case "1": { // Tax number
				clientEmailEdit = clientDialog.findViewById(R.id.etTaxNumber);
				// The tax-number layout may have no button bar, hence the null check.
				GridLayout buttonBar = clientDialog.findViewById(R.id.glButtons);
				if (null != buttonBar)
					buttonBar.setVisibility(View.GONE);

				setupKeyboard(clientEmailEdit, true, clientDialogTitle);
				clientEmailEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, clientFontSize);
				clientEmailEdit.requestFocus();
				clientEmailEdit.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						return handleKeyEvent(event);
					}
				});

				// Set the value from the current partner if any
				Organization enterprise = PaymentProcessor.getInstance(getActivity()).getCompany();
				if (null != enterprise) {
					clientEmailEdit.setText(enterprise.getNumber());
				} else {
					// Without a partner, the company tax number is used only when it is non-empty,
					// so the field is otherwise left as inflated.
					String companyTax = PaymentProcessor.getInstance(getActivity()).getCnpj();
					if ((null != companyTax) && !companyTax.isEmpty())
						clientEmailEdit.setText(companyTax);
				}
				break;
			}
		}

		// The commands are keyed by "ClientDialog" without the type suffix, unlike the title and
		// size lookups.
		runDialogCommands("ClientDialog", "");
		ViewUtils.disableOutsideCancel(clientDialog, settings, "ClientDialog");
		onDialogShown(clientDialog, "ClientDialog");
	}

	/**
	 * Shows the cash-closing form. Any open activeDialog is dismissed first so only one of these
	 * dialogs stays on screen.
	 */
	public void showClosePosDialog() {
		AlertDialog.Builder dialogBuilder = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, "ClosePosDialog", "");

		dialogBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_close_cash, null));

		// Keep track of the text height for matching EditText sizes
		this.fontSize = 0;

		// Close the last dialog if present
		if (null != activeDialog)
			activeDialog.dismiss();

		closePosDialog = dialogBuilder.create();
		applyFullscreen(closePosDialog);
		sizeDialogWindow(closePosDialog, "ClosePosDialog");
		closePosDialog.show();
		buildButtonGrid(closePosDialog, "ClosePosDialog");

		int fontSize = settings.getLayout().getDialogFontSize();
		if (0 == fontSize)
			fontSize = DEFAULT_FONT_SIZE;

		// Closing amount
		valueField = closePosDialog.findViewById(R.id.etValue);
		ViewUtils.applyDecimalFormat(getActivity(), valueField, 0);
		setupKeyboard(valueField, true, "ClosePosDialog");

		// Payment mode of the closing amount
		paymentModeSpinner = closePosDialog.findViewById(R.id.spinnerPaymentMode);

		// Handle hardware keys in the amount field
		valueField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return handleKeyEvent(event);
			}
		});

		valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

		// Fill the payment mode list
		ViewUtils.applySpinnerBorder(getContext(), paymentModeSpinner, settings);
		// Spinner positions come from paymentMethods, and the selection below assumes the same
		// order.
		paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(getActivity(), fontSize, ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList<>())));

		// Show the cash register to be closed if possible
		final LinearLayout llCash = closePosDialog.findViewById(R.id.llCash);
		if (null != cashEntries && cashEntries.size() > 0) {
			// The register row appears only when there is more than one register and isBankMatched() is
			// false. The name is found by matching the register code to getCashId(). With no match,
			// the row shows an empty name.
			if ((cashEntries.size() > 1) && !PosSession.getInstance(getActivity()).isBankMatched()) {
				llCash.setVisibility(View.VISIBLE);
				TextView tvCash = closePosDialog.findViewById(R.id.tvCash);
				tvCash.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

				String name = "";
				int id = PosSession.getInstance(getActivity()).getCashId();
				for (Product cash : cashEntries) {
					if (cash.getCode() == id) {
						name = cash.getName();
						break;
					}
				}

				tvCash.setText(name);
			} else {
				llCash.setVisibility(View.GONE);
			}
		} else {
			llCash.setVisibility(View.GONE);
		}

		// Present the current amount in cash and other payment options
		ArrayList<CashAmount> payments = PosSession.getInstance(getActivity()).getCashAmounts();

		// Set the first payment option
		if (payments.size() > 0) {
			CashAmount session = payments.get(0);
			// A null first entry leaves the spinner and amount as inflated, but the extra rows are
			// still added.
			if (null != session) {
				int payId = session.getPaymentMethodId();
				double payValue = session.getValue();

				// Find the spinner position of the payment mode
				int selection = 0;
				if (null != paymentMethods) {
					for (int i = 0; i < paymentMethods.size(); i++) {
						if (paymentMethods.get(i).getId() == payId) {
							selection = i;
							break;
						}
					}
				}

				// An index past the adapter's end falls back to the first payment mode.
				if (selection < paymentModeSpinner.getAdapter().getCount()) {
					paymentModeSpinner.setSelection(selection);
				} else {
					paymentModeSpinner.setSelection(0);
				}

				// Present the amount in question
				valueField.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", payValue));
			}

			// Set up any additional payment options
			if (payments.size() > 1) {
				for (int i = 1; i < payments.size(); i++) {
					addExtraPaymentRow(closePosDialog, payments.get(i).getPaymentMethodId(), payments.get(i).getValue(), "ClosePosDialog");
				}
			}
		} else {
			// Without stored units, the amount starts at "0" with the first payment mode.
			paymentModeSpinner.setSelection(0);

			valueField.setText("0");
		}

		ViewUtils.disableOutsideCancel(closePosDialog, settings, "ClosePosDialog");
		runDialogCommands("ClosePosDialog", "");
		onDialogShown(closePosDialog, "ClosePosDialog");
	}

	/**
	 * The summary is refreshed only when the fragment becomes visible and getActivity() is non-null.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if (isVisibleToUser && null != getActivity())
			refreshSummary();
	}

	/**
	 * Shows a configurable dialog keyed "Dialog" plus the id, e.g. "Dialog3". It replaces any open
	 * activeDialog, because the field holds one dialog at a time.
	 */
	public void showOtherDialog(final String id) throws Exception {
		clearSearchFocus();

		final String dialogId = String.format("%s%s", "Dialog", id);

		AlertDialog.Builder dialogBuilder = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, dialogId, "");

		dialogBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_others, null));

		// Close the last dialog if present
		if (null != activeDialog)
			activeDialog.dismiss();

		activeDialog = dialogBuilder.create();
		applyFullscreen(activeDialog);
		sizeDialogWindow(activeDialog, dialogId);
		activeDialog.show();
		buildButtonGrid(activeDialog, dialogId);

		// Font size of the dialog text
		int fontSize = ViewUtils.getMaxLength(settings, dialogId);
		if (0 == fontSize)
			fontSize = settings.getLayout().getDialogFontSize();
		if (0 == fontSize)
			fontSize = DEFAULT_FONT_SIZE;

		TextView view = activeDialog.findViewById(R.id.tvDialog);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		// Each non-empty option line replaces the text set by the previous one, so the last
		// non-empty line is what is shown. The placeholder check ignores case. Double quotes are
		// stripped before the HTML is parsed.
		for (String text : ViewUtils.getOptionList(settings, dialogId)) {
			if (!text.isEmpty()) {
				if (text.toUpperCase().contains("{PAYMENT_LIST}")) {
					String paymentList = buildPaymentList();

					ReceiptTemplate replacements = new ReceiptTemplate();
					replacements.setPlaceholder("{PAYMENT_LIST}", paymentList);
					text = ViewUtils.applyReplacements(text, replacements);
				}

				view.setText(Html.fromHtml(text.replace("\"", "")));
				view.setVisibility(View.VISIBLE);
			}
		}

		ImageView image = activeDialog.findViewById(R.id.ivDialog);
		TextView icon = activeDialog.findViewById(R.id.tvDialogIcon);
		String field = ViewUtils.getFieldValue(settings, dialogId);
		String fieldDefault = ViewUtils.getFieldDefault(settings, dialogId);

		// Load and display custom images if applicable
		if ((null != fieldDefault) && !fieldDefault.isEmpty()) {
			String imgTag = fieldDefault.toLowerCase();
			String file = getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", imgTag);

			File imgFile = new File(file);
			if (imgFile.exists()) {
				Bitmap imgBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				image.setImageBitmap(imgBitmap);
				image.setVisibility(View.VISIBLE);
			} else {
				file = getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", imgTag);

				imgFile = new File(file);
				if (imgFile.exists()) {
					Glide.with(this)
							.load(imgFile)
							.into(image);

					image.setVisibility(View.VISIBLE);
				}
			}
		} else if ((null != field) && !field.isEmpty()) {
			// Display a font icon instead
			Typeface faRegular = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
			Typeface faSolid = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
			Typeface faBrands = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontastic.ttf");

			image.setVisibility(View.GONE);
			icon.setVisibility(View.VISIBLE);

			String iconName = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", field);
			IconFonts.applyTypeface(icon, faRegular);

			if ((null != iconName) && !iconName.isEmpty()) {
				icon.setText(iconName);
			} else {
				iconName = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", field);
				IconFonts.applyTypeface(icon, faSolid);

				if ((null != iconName) && !iconName.isEmpty()) {
					icon.setText(iconName);
				} else {
					iconName = IconFonts.getIconGlyph("fonts/fontastic.xml", field);
					IconFonts.applyTypeface(icon, faBrands);

					icon.setText(iconName);
				}
			}
		}

		runDialogCommands(dialogId, "");
		ViewUtils.disableOutsideCancel(activeDialog, settings, dialogId);
		onDialogShown(activeDialog, dialogId);
	}

    /**
     * Shows the email entry dialog and keeps it in errorDialog. It throws after the toast when the
     * session is not loaded, so callers must handle the failure. Any active dialog is dismissed
     * first.
     */
    public void showEmailDialog() throws Exception {
        if (!PosSession.getInstance(getActivity()).isLoaded()) {
            ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), 0);
            throw new Exception(getResources().getString(R.string.error_partner));
        }
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(),
                R.style.AppTheme_DialogNoMargin), getActivity(), settings, "EmailDialog", "");
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_email, null));
        AppCompatDialog previousDialog = activeDialog;
        if (previousDialog != null) {
            previousDialog.dismiss();
        }
        // The dialog is shown before buttons and views are looked up, because AlertDialog installs
        // its content view when first shown. findViewById before show() returns null.
        applyFullscreen(errorDialog = builder.create());
        sizeDialogWindow(errorDialog, "EmailDialog");
        errorDialog.show();
        buildButtonGrid(errorDialog, "EmailDialog");
        // Font size falls back from the dialog's own setting to the layout font size, then to
        // 14. Unit 2 is TypedValue.COMPLEX_UNIT_SP.
        int configuredSize = ViewUtils.getMaxLength(settings, "EmailDialog");
        if (configuredSize == 0) {
            configuredSize = settings.getLayout().getDialogFontSize();
        }
        int textSize = configuredSize == 0 ? 14 : configuredSize;
        setupKeyboard(emailField = (EditText) errorDialog.findViewById(R.id.etEmail), true, "EmailDialog");
        TextView emailView = emailField;
        float sizeSp = textSize;
        emailView.setTextSize(2, sizeSp);
        // Hardware key presses in the email field go to the script handler before the field sees
        // them.
        emailField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        emailField.requestFocus();
        ArrayList<String> texts = ViewUtils.getOptionList(settings, "EmailDialog");
        String firstText;
        String secondText;
        // With two texts each label gets one. A single text goes to the second label and leaves
        // the first blank. With none, both are blank.
        if (texts.size() > 1) {
            firstText = texts.get(0);
            secondText = texts.get(1);
        } else if (texts.size() > 0) {
            secondText = texts.get(0);
            firstText = "";
        } else {
            secondText = "";
            firstText = "";
        }
        TextView firstLabel = (TextView) errorDialog.findViewById(R.id.tvEmail1);
        firstLabel.setTextSize(2, sizeSp);
        // Double quotes are stripped before the HTML parse.
        firstLabel.setText(Html.fromHtml(firstText.replace("\"", "")));
        TextView secondLabel = (TextView) errorDialog.findViewById(R.id.tvEmail2);
        secondLabel.setTextSize(2, sizeSp);
        secondLabel.setText(Html.fromHtml(secondText.replace("\"", "")));
        ImageView iconImage = (ImageView) errorDialog.findViewById(R.id.ivEmail);
        TextView iconText = (TextView) errorDialog.findViewById(R.id.tvEmailIcon);
        String iconName = ViewUtils.getFieldValue(settings, "EmailDialog");
        String imageName = ViewUtils.getFieldDefault(settings, "EmailDialog");
        // A custom image name takes precedence over an icon name. The image is looked up as
        // <external files>/custom/<lowercased name>.png, then .gif, and the gif is loaded through
        // Glide so it can animate. If neither file exists the image view is left as the layout set
        // it.
        if (imageName != null && !imageName.isEmpty()) {
            String lowerName = imageName.toLowerCase();
            String pngPath = getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", lowerName);
            File pngFile = new File(pngPath);
            if (pngFile.exists()) {
                iconImage.setImageBitmap(BitmapFactory.decodeFile(pngFile.getAbsolutePath()));
                iconImage.setVisibility(0);
            } else {
                String gifPath = getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", lowerName);
                File gifFile = new File(gifPath);
                if (gifFile.exists()) {
                    Glide.with(this).load(gifFile).into(iconImage);
                    iconImage.setVisibility(0);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface regularFont = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface solidFont = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface fontasticFont = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontastic.ttf");
            iconImage.setVisibility(8);
            iconText.setVisibility(0);
            // try each icon font in turn until the glyph is found
            String glyph = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            // Each font is applied along with its lookup, so the typeface always matches the table
            // tried last. If no table has the glyph, the last font stays and the text is set to
            // whatever the last lookup gave.
            IconFonts.applyTypeface(iconText, regularFont);
            if (glyph == null || glyph.isEmpty()) {
                glyph = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(iconText, solidFont);
                if (glyph == null || glyph.isEmpty()) {
                    glyph = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(iconText, fontasticFont);
                }
            }
            iconText.setText(glyph);
        }
        // Whether a touch outside the dialog cancels it is decided by the dialog's settings.
        ViewUtils.disableOutsideCancel(errorDialog, settings, "EmailDialog");
        runDialogCommands("EmailDialog", "");
        onDialogShown(errorDialog, "EmailDialog");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView registered keyReceiver with this view, and a new view registers it again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(keyReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // In cash mode the flag is cleared and recreate is called, and the method returns at once.
        // The login and open-POS checks run only outside cash mode.
        if (PosSession.getInstance(getActivity()).isCashMode()) {
            PosSession.getInstance(getActivity()).setCashMode(false);
            requireActivity().recreate();
            return;
        }
        if (!PosSession.getInstance(getActivity()).isLoggedIn()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        } else if (!PosSession.getInstance(getActivity()).hasAllocations() && ViewUtils.hasField(settings, "OpenPosDialog")) {
            showOpenPosDialog();
        }
    }

    /**
     * Shows an error dialog and keeps it in discountDialog. The OK, info and active dialogs are
     * dismissed first so only one message dialog is visible.
     */
    public void showErrorDialog(String message) {
        String transactionText = message;
        Dialog okDialog = paymentDialog;
        if (okDialog != null && okDialog.isShowing()) {
            paymentDialog.dismiss();
        }
        Dialog shownInfoDialog = infoDialog;
        if (shownInfoDialog != null && shownInfoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        Dialog shownActiveDialog = activeDialog;
        if (shownActiveDialog != null && shownActiveDialog.isShowing()) {
            activeDialog.dismiss();
        }
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(),
                R.style.AppTheme_DialogNoMargin), getActivity(), settings, "ErrorDialog", "");
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_info, null));
        applyFullscreen(discountDialog = builder.create());
        sizeDialogWindow(discountDialog, "ErrorDialog");
        discountDialog.show();
        buildButtonGrid(discountDialog, "ErrorDialog");
        int configuredSize = ViewUtils.getMaxLength(settings, "ErrorDialog");
        if (configuredSize == 0) {
            configuredSize = settings.getLayout().getDialogFontSize();
        }
        int textSize = configuredSize == 0 ? 14 : configuredSize;
        ImageView iconImage = (ImageView) discountDialog.findViewById(R.id.ivInformation);
        TextView firstLabel = (TextView) discountDialog.findViewById(R.id.tvInformation1);
        TextView secondLabel = (TextView) discountDialog.findViewById(R.id.tvInformation2);
        float sizeSp = textSize;
        firstLabel.setTextSize(2, sizeSp);
        secondLabel.setTextSize(2, sizeSp);
        ArrayList<String> texts = ViewUtils.getOptionList(settings, "ErrorDialog");
        String firstText;
        String secondText;
        if (texts.size() > 1) {
            firstText = texts.get(0);
            secondText = texts.get(1);
        } else if (texts.size() > 0) {
            secondText = texts.get(0);
            firstText = "";
        } else {
            secondText = "";
            firstText = "";
        }
        firstLabel.setText(Html.fromHtml(firstText.replace("\"", "")));
        // A message passed in is shown as plain text and skips the configured second text. Only an
        // empty or null message falls back to the template.
        if (message != null && !message.isEmpty()) {
            secondLabel.setText(message);
        } else {
            // In this branch message is null or empty, so the nickname is the only thing that can
            // fill the placeholders.
            String nickname = PaymentProcessor.getInstance(getActivity()).getNickname();
            if (nickname != null && !nickname.isEmpty()) {
                transactionText = nickname;
            }
            if (transactionText != null && !transactionText.isEmpty()) {
                // each ':'-separated part fills a {TRANSACTIONn} placeholder
                String[] parts = transactionText.split(":");
                if (parts.length > 0) {
                    ReceiptTemplate template = new ReceiptTemplate();
                    if (parts.length == 1) {
                        template.setPlaceholder("{TRANSACTION1}", parts[0]);
                    }
                    int index = 0;
                    for (String part : parts) {
                        template.setPlaceholder(String.format("{TRANSACTION%s}", Integer.valueOf(index)), part);
                        index++;
                    }
                    secondText = ViewUtils.applyReplacements(secondText, template);
                }
            }
            secondLabel.setText(Html.fromHtml(secondText.replace("\"", "")));
        }
        TextView iconText = (TextView) discountDialog.findViewById(R.id.tvInformationIcon);
        iconText.setTextSize(2, sizeSp);
        String iconName = ViewUtils.getFieldValue(settings, "ErrorDialog");
        String imageName = ViewUtils.getFieldDefault(settings, "ErrorDialog");
        if (imageName != null && !imageName.isEmpty()) {
            String lowerName = imageName.toLowerCase();
            String pngPath = getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", lowerName);
            File pngFile = new File(pngPath);
            if (pngFile.exists()) {
                iconImage.setImageBitmap(BitmapFactory.decodeFile(pngFile.getAbsolutePath()));
            } else {
                String gifPath = getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", lowerName);
                File gifFile = new File(gifPath);
                if (gifFile.exists()) {
                    Glide.with(this).load(gifFile).into(iconImage);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface regularFont = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface solidFont = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface fontasticFont = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontastic.ttf");
            iconImage.setVisibility(8);
            iconText.setVisibility(0);
            String glyph = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(iconText, regularFont);
            if (glyph == null || glyph.isEmpty()) {
                glyph = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(iconText, solidFont);
                if (glyph == null || glyph.isEmpty()) {
                    glyph = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(iconText, fontasticFont);
                }
            }
            iconText.setText(glyph);
        } else if (PosSession.getInstance(getActivity().getApplicationContext()).getEnterprise() != null) {
            byte[] logo = PosSession.getInstance(getActivity().getApplicationContext()).getEnterprise().getXmlData();
            if (logo != null && logo.length > 0) {
                iconImage.setImageBitmap(BitmapFactory.decodeByteArray(logo, 0, logo.length));
            }
        }
        onDialogShown(discountDialog, "ErrorDialog");
        ViewUtils.disableOutsideCancel(discountDialog, settings, "ErrorDialog");
        runDialogCommands("ErrorDialog", "");
    }

    /**
     * Builds the grill/options picker for the product that matches the current session code.
     */
    public void showOptionsDialog() {
        Dialog shownDialog = deliveryDialog;
        // Does nothing while the options dialog is already showing. This keeps a second copy from
        // stacking over it and losing the field reference.
        if (shownDialog == null || !shownDialog.isShowing()) {
            clearSearchFocus();
            optionIds = new ArrayList<>();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                    R.style.AppTheme_DialogNoMargin);
            View view = getLayoutInflater().inflate(R.layout.dialog_grill, null);
            optionGrid = (GridView) view.findViewById(R.id.gvProductGrill);
            optionItems = new ArrayList<>();
            ArrayList<TextGridItem> gridItems = new ArrayList<>();
            String title = "";
            int type = 0;
            double amount = 0.0;
            for (int i = 0; i < allProducts.size(); i++) {
                // The last product whose code matches the session code supplies the title, type,
                // amount and optionItems. Grid items are appended for every match.
                if (allProducts.get(i).getCode() == PosSession.getInstance(getActivity()).getFiscalSettings().getInstallmentCount()) {
                    optionItems = allProducts.get(i).getEntries();
                    title = allProducts.get(i).getAuthorizationCode();
                    type = allProducts.get(i).getItemCount();
                    amount = allProducts.get(i).getAmount();
                    for (int j = 0; j < optionItems.size(); j++) {
                        gridItems.add(new TextGridItem(optionItems.get(j).getId(), optionItems.get(j).getCode(), optionItems.get(j).getMin()));
                    }
                }
            }
            // The matching product's item count is kept as the grid type. Title choice and choice
            // mode below depend on it.
            gridType = type;
            // a configured title for the dialog overrides the product's own
            int index = 0;
            // Only the first "EditOptionsDialog" entry is looked at. A null title there keeps the
            // product's title.
            while (index < settings.getDialogs().size()) {
                if (!settings.getDialogs().get(index).getContextLabel().equals("EditOptionsDialog")) {
                    index++;
                    continue;
                }
                if (settings.getDialogs().get(index).getHeaderText() != null) {
                    title = settings.getDialogs().get(index).getHeaderText();
                }
                break;
            }
            int currentType = gridType;
            PosConstants.BarcodeType optionsType = PosConstants.BarcodeType.PRODUCT_OPTIONS;
            // Only the option types show a price in the total row. Every other type shows 0.
            if (currentType != optionsType.getCode() && gridType != PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) {
                amount = 0.0;
            }
            // A title from settings or the product wins. Otherwise option types get their label,
            // grill types get the grill label, and any other type leaves the builder with no total
            // row.
            if (title != null && !title.isEmpty()) {
                builder = ViewUtils.applyTotalRow(builder, getActivity(), settings, "EditOptionsDialog", title, amount);
            } else if (gridType != PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() && gridType != PosConstants.BarcodeType.BARCODE_GRILL.getCode()) {
                if (gridType == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) {
                    builder = ViewUtils.applyTotalRow(builder, getActivity(), settings, "EditOptionsDialog", getString(R.string.stOption), amount);
                } else if (gridType == optionsType.getCode()) {
                    builder = ViewUtils.applyTotalRow(builder, getActivity(), settings, "EditOptionsDialog", getString(R.string.stOptions), amount);
                    optionGrid.setChoiceMode(2);
                }
            } else {
                builder = ViewUtils.applyTotalRow(builder, getActivity(), settings, "EditOptionsDialog", getString(R.string.stGrill), amount);
            }
            // Multiple choice is set here as well, so a titled options dialog still allows several
            // picks.
            if (gridType == optionsType.getCode()) {
                optionGrid.setChoiceMode(2);
            }
            builder.setView(view);
            applyFullscreen(deliveryDialog = builder.create());
            sizeDialogWindow(deliveryDialog, "EditOptionsDialog");
            deliveryDialog.show();
            buildButtonGrid(deliveryDialog, "EditOptionsDialog");
            TextGridAdapter adapter = new TextGridAdapter(getActivity(), gridItems, settings);
            optionGrid.setAdapter(adapter);
            // Every tap goes to updateOptionPrice together with the dialog and the tapped view, so
            // the price shown can follow the selection.
            optionGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    updateOptionPrice(deliveryDialog, position, itemView);
                }
            });
            ViewUtils.disableOutsideCancel(deliveryDialog, settings, "EditOptionsDialog");
            runDialogCommands("EditOptionsDialog", "");
            onDialogShown(deliveryDialog, "EditOptionsDialog");
        }
    }

    public boolean handleKeyEvent(KeyEvent event) {
        // only keyboard sources are handled
        if ((event.getSource() & 0x101) == 257) {
            return runScript(AppUtils.keyEventToName(event));
        }
        return false;
    }

    /**
     * Shows the OK dialog and keeps it in paymentDialog. The info, error, NFC-e and active dialogs
     * are dismissed first.
     */
    public void showOkDialog() {
        Dialog shownInfoDialog = infoDialog;
        if (shownInfoDialog != null && shownInfoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        Dialog shownErrorDialog = discountDialog;
        if (shownErrorDialog != null && shownErrorDialog.isShowing()) {
            discountDialog.dismiss();
        }
        Dialog shownNfceDialog = nfceDialog;
        if (shownNfceDialog != null && shownNfceDialog.isShowing()) {
            nfceDialog.dismiss();
        }
        Dialog shownActiveDialog = activeDialog;
        if (shownActiveDialog != null && shownActiveDialog.isShowing()) {
            activeDialog.dismiss();
        }
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(),
                R.style.AppTheme_DialogNoMargin), getActivity(), settings, "OkDialog", "");
        builder.setView(getLayoutInflater().inflate(R.layout.dialog_info, null));
        applyFullscreen(paymentDialog = builder.create());
        sizeDialogWindow(paymentDialog, "OkDialog");
        paymentDialog.show();
        buildButtonGrid(paymentDialog, "OkDialog");
        int configuredSize = ViewUtils.getMaxLength(settings, "OkDialog");
        if (configuredSize == 0) {
            configuredSize = settings.getLayout().getDialogFontSize();
        }
        int textSize = configuredSize == 0 ? 14 : configuredSize;
        ImageView iconImage = (ImageView) paymentDialog.findViewById(R.id.ivInformation);
        TextView firstLabel = (TextView) paymentDialog.findViewById(R.id.tvInformation1);
        TextView secondLabel = (TextView) paymentDialog.findViewById(R.id.tvInformation2);
        TextView iconText = (TextView) paymentDialog.findViewById(R.id.tvInformationIcon);
        float sizeSp = textSize;
        firstLabel.setTextSize(2, sizeSp);
        secondLabel.setTextSize(2, sizeSp);
        ArrayList<String> texts = ViewUtils.getOptionList(settings, "OkDialog");
        String firstText;
        String secondText;
        if (texts.size() > 1) {
            firstText = texts.get(0);
            secondText = texts.get(1);
        } else if (texts.size() > 0) {
            secondText = texts.get(0);
            firstText = "";
        } else {
            secondText = "";
            firstText = "";
        }
        // The texts pass through replacement with a fresh template that has no placeholders set
        // here.
        ReceiptTemplate template = new ReceiptTemplate();
        String firstShown = firstText != null ? ViewUtils.applyReplacements(firstText, template) : firstText;
        String secondShown = secondText != null ? ViewUtils.applyReplacements(secondText, template) : secondText;
        firstLabel.setText(Html.fromHtml(firstShown.replace("\"", "")));
        secondLabel.setText(Html.fromHtml(secondShown.replace("\"", "")));
        iconText.setTextSize(2, sizeSp);
        String iconName = ViewUtils.getFieldValue(settings, "OkDialog");
        String imageName = ViewUtils.getFieldDefault(settings, "OkDialog");
        if (imageName != null && !imageName.isEmpty()) {
            String lowerName = imageName.toLowerCase();
            String pngPath = getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", lowerName);
            File pngFile = new File(pngPath);
            if (pngFile.exists()) {
                iconImage.setImageBitmap(BitmapFactory.decodeFile(pngFile.getAbsolutePath()));
            } else {
                String gifPath = getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", lowerName);
                File gifFile = new File(gifPath);
                if (gifFile.exists()) {
                    Glide.with(this).load(gifFile).into(iconImage);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface regularFont = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface solidFont = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface fontasticFont = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontastic.ttf");
            iconImage.setVisibility(8);
            iconText.setVisibility(0);
            String glyph = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(iconText, regularFont);
            if (glyph == null || glyph.isEmpty()) {
                glyph = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(iconText, solidFont);
                if (glyph == null || glyph.isEmpty()) {
                    glyph = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(iconText, fontasticFont);
                }
            }
            iconText.setText(glyph);
        } else if (PosSession.getInstance(getActivity().getApplicationContext()).getEnterprise() != null) {
            byte[] logo = PosSession.getInstance(getActivity().getApplicationContext()).getEnterprise().getXmlData();
            if (logo != null && logo.length > 0) {
                iconImage.setImageBitmap(BitmapFactory.decodeByteArray(logo, 0, logo.length));
            }
        }
        // On dismiss, the commands held in categoryText run and the field is cleared, so they run
        // only once for this dialog.
        paymentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                executeCommands(categoryText);
                categoryText = null;
            }
        });
        onDialogShown(paymentDialog, "OkDialog");
        ViewUtils.disableOutsideCancel(paymentDialog, settings, "OkDialog");
        runDialogCommands("OkDialog", "");
    }


    /**
     * Builds the open-cash dialog. The first stored entry fills the main mode and value fields,
     * and each further entry gets its own extra payment row.
     */
    public void showOpenPosDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, getActivity(), settings, "OpenPosDialog", "");
        View view = getLayoutInflater().inflate(R.layout.dialog_open_cash, null);
        builder.setView(view);
        fontSize = 0;

        // Closes the currently active dialog before the new one is created, so the two are never
        // shown together.
        if(activeDialog != null) activeDialog.dismiss();

        paymentDialog2 = builder.create();
        applyFullscreen(paymentDialog2);
        sizeDialogWindow(paymentDialog2, "OpenPosDialog");
        paymentDialog2.show();
        buildButtonGrid(paymentDialog2, "OpenPosDialog");

        // A rounding value of 0 means unset, so text falls back to 14 sp.
        int fontLevel = settings.getLayout().getDialogFontSize();

        if(fontLevel == 0){
            fontLevel = 14;
        }

        valueField = paymentDialog2.findViewById(R.id.etValue);

        ViewUtils.applyDecimalFormat(getActivity(), valueField, 0);

        setupKeyboard(valueField, true, "OpenPosDialog");
        paymentModeSpinner = paymentDialog2.findViewById(R.id.spinnerPaymentMode);

        valueField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontLevel);

        ViewUtils.applySpinnerBorder(getContext(), paymentModeSpinner, settings);
        // The false flag here differs from the payment dialog, which passes useSphinCom; the two
        // dialogs can list different modes.
        paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(getActivity(), fontLevel, ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList<>())));

        cashSpinner = paymentDialog2.findViewById(R.id.spinnerCash);
        LinearLayout llCash = paymentDialog2.findViewById(R.id.llCash);

        // With no cash entries, the cash picker stays hidden.
        if(cashEntries == null || cashEntries.size() <= 0) {
            llCash.setVisibility(View.GONE);

        } else {

            // The cash picker is shown only when there is more than one entry to choose from and
            // the session is not isBankMatched.
            if(cashEntries.size() > 1 && !PosSession.getInstance(getActivity()).isBankMatched()){

                llCash.setVisibility(View.VISIBLE);

                ArrayList<String> cashNames = new ArrayList<>();
                // Stays -1 when the session state matches no code. A state of 0 is never matched.
                int selectedPos = -1;

                int cash = PosSession.getInstance(getActivity()).getCashId();
                int index = 0;

                for(Product product : cashEntries){
                    cashNames.add(product.getName());
                    if(cash != 0 && cash == product.getCode()) selectedPos = index;

                    index++;
                }

                ViewUtils.applySpinnerBorder(getContext(), cashSpinner, settings);
                cashSpinner.setAdapter(ViewUtils.createSpinnerAdapter(getActivity(), fontLevel, cashNames));
                cashSpinner.setSelection(selectedPos);
                // Picking a cash entry reloads its allocations and refills the fields. A Spinner
                // also reports its initial selection, so this can run right after setup.
                cashSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            String name = cashSpinner.getSelectedItem().toString();
                            // The name is matched back to a code. With duplicate names the first
                            // match wins, and with no match the code stays 0.
                            int selected = 0;

                            for(Product product : cashEntries) {
                                if (product.getName().equals(name)) {
                                    selected = product.getCode();
                                    break;
                                }
                            }

                            fontSize = 0;

                            // Rows from the previously picked cash entry are removed first, so
                            // they do not pile up.
                            LinearLayout llAllocations = paymentDialog2.findViewById(R.id.llExtraPayment);

                            if(llAllocations != null) {
                                llAllocations.removeAllViews();
                            }

                            // The allocations must be loaded before getCashAmounts is read, or the
                            // list belongs to the previous cash entry.
                            PosSession.getInstance(getActivity()).loadAllocations(selected);
                            final ArrayList<CashAmount> arrayList = PosSession.getInstance(getActivity()).getCashAmounts();

                            if(arrayList.size() > 0) {

                                CashAmount saleItem = arrayList.get(0);

                                if(saleItem != null) {
                                    int paymentModeId = saleItem.getPaymentMethodId();

                                    double value = saleItem.getValue();

                                    // Falls back to the first mode when the stored mode id is not
                                    // in paymentMethods.
                                    int pos = 0;

                                    if(paymentMethods != null) {
                                        for (int i = 0; i < paymentMethods.size(); i++) {
                                            if (paymentMethods.get(i).getId() == paymentModeId) {
                                                pos = i;
                                                break;
                                            }
                                        }
                                    }

                                    // A position in paymentMethods is reused as the spinner
                                    // position. This guard keeps it within the adapter's count.
                                    if(pos < paymentModeSpinner.getAdapter().getCount()) {
                                        paymentModeSpinner.setSelection(pos);

                                    } else {
                                        paymentModeSpinner.setSelection(0);
                                    }

                                    // Uses getValueDecimalPlaces decimal places in the default locale.
                                    // For example, a limit of 2 and a value of 12.5 give "12.50",
                                    // or "12,50" where the locale uses a comma.
                                    valueField.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", value));
                                }

                                if(arrayList.size() > 1) {

                                    for(int i = 1; i < arrayList.size(); i++) {
                                        addExtraPaymentRow(paymentDialog2, arrayList.get(i).getPaymentMethodId(), arrayList.get(i).getValue(), "OpenPosDialog");
                                    }
                                }

                            } else {
                                paymentModeSpinner.setSelection(0);
                                valueField.setText("0");
                            }

                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });


            } else {
                llCash.setVisibility(View.GONE);
            }
        }

        // The first stored entry fills the main fields, every further one gets an extra row
        final ArrayList<CashAmount> arrayList = PosSession.getInstance(getActivity()).getCashAmounts();

        // An empty list resets the dialog to the first mode and a value of "0".
        if(arrayList.size() > 0) {

            CashAmount saleItem = arrayList.get(0);

            if(saleItem != null) {
                int paymentModeId = saleItem.getPaymentMethodId();

                double value = saleItem.getValue();

                int pos = 0;

                if(paymentMethods != null) {
                    for (int i = 0; i < paymentMethods.size(); i++) {
                        if (paymentMethods.get(i).getId() == paymentModeId) {
                            pos = i;
                            break;
                        }
                    }
                }

                if(pos < paymentModeSpinner.getAdapter().getCount()) {
                    paymentModeSpinner.setSelection(pos);

                } else {
                    paymentModeSpinner.setSelection(0);
                }

                valueField.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", value));
            }

            if(arrayList.size() > 1) {

                for(int i = 1; i < arrayList.size(); i++) {
                    addExtraPaymentRow(paymentDialog2, arrayList.get(i).getPaymentMethodId(), arrayList.get(i).getValue(), "OpenPosDialog");
                }
            }

        } else {
            paymentModeSpinner.setSelection(0);
            valueField.setText("0");
        }

        valueField.requestFocus();

        // Dialog commands run after the fields are filled, so they see the loaded values.
        runDialogCommands("OpenPosDialog", "");

        ViewUtils.disableOutsideCancel(paymentDialog2, settings, "OpenPosDialog");
        onDialogShown(paymentDialog2, "OpenPosDialog");
    }


    /**
     * Shows the orders grid. A tap loads the order and a long press shows its receipt.
     */
    public void showOrdersDialog(String dialogId) {
        clearSearchFocus();
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, getActivity(), settings, "OrdersDialog", getString(R.string.stOrders));
        View view = getLayoutInflater().inflate(R.layout.dialog_orders, null);
        builder.setView(view);
        ordersDialog = builder.create();
        applyFullscreen(ordersDialog);
        sizeDialogWindow(ordersDialog, "OrdersDialog");
        ordersDialog.show();
        buildButtonGrid(ordersDialog, "OrdersDialog");

        // Reset so no order from an earlier opening stays selected.
        selectedOrder = 0;
        ordersGrid = ordersDialog.findViewById(R.id.gvOrders);

        int columnWidth = settings.getLayout().getButtonOrderWidth();

        ordersGrid.setColumnWidth(columnWidth);

        ordersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                orderAdapter.setSelectedPosition(position);
                orderAdapter.notifyDataSetChanged(); // Update the grid to reflect the selection

                view.setSelected(true);

                ProductItem item = (ProductItem) parent.getItemAtPosition(position);

                if (item != null) {
                    // removeItem runs before selectedOrder is updated, so during that call
                    // selectedOrder still holds the previous pick.
                    removeItem(item.getIndex());
                    selectedOrder = item.getIndex();
                }
            }
        });

        ordersGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ProductItem item = (ProductItem) parent.getItemAtPosition(position);
                if (item != null) {
                    OrderOperations orderOperations = OrderOperations.getInstance(getActivity());
                    orderOperations.showOrderReceipt(item.getIndex());
                }

                // Returning false leaves the long press unconsumed.
                return false;
            }
        });


        // Fills the grid by dialogId. The pop-order dialog instead fills it from a given list.
        filterProducts(dialogId);
        ViewUtils.disableOutsideCancel(ordersDialog, settings, "OrdersDialog");

        runDialogCommands("OrdersDialog", "");
        onDialogShown(ordersDialog, "OrdersDialog");
    }






    /**
     * Closes every dialog, then opens a fresh password dialog in their place.
     */
    public void dismissAllDialogs() {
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
        // The options dialog is closed by cancelling its selection, not by dismiss.
        if(xmlOptionsDialog != null) xmlOptionsDialog.cancelSelection();
        if(priceDialog != null) priceDialog.dismiss();
        if(cashierDialog != null) cashierDialog.dismiss();
        if(confirmDialog2 != null) confirmDialog2.dismiss();
        if(confirmDialog != null) confirmDialog.dismiss();
        if(paymentDialog != null) paymentDialog.dismiss();

        // The lock flag is cleared between the two groups of dismissals. It is already false when
        // the last group is closed, so keep its position if the list is reordered.
        dialogsLocked = false;

        if(discountDialog != null) discountDialog.dismiss();
        if(cancelDialog != null) cancelDialog.dismiss();
        if(errorDialog != null) errorDialog.dismiss();
        if(infoDialog != null) infoDialog.dismiss();
        if(passwordDialog != null) passwordDialog.dismiss();

        // The password dialog closed above is replaced by a new instance, and passwordField then
        // points to the new one.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, getActivity(), settings, "PasswordDialog", "");

        View view = getLayoutInflater().inflate(R.layout.dialog_password, null);
        builder.setView(view);
        passwordDialog = builder.create();
        applyFullscreen(passwordDialog);
        sizeDialogWindow(passwordDialog, "PasswordDialog");
        passwordDialog.show();
        buildButtonGrid(passwordDialog, "PasswordDialog");


        // Font size: the dialog's own setting, else the general one, else 14
        int fontLevel = ViewUtils.getMaxLength(settings, "PasswordDialog");

        if (fontLevel == 0) {
            fontLevel = settings.getLayout().getDialogFontSize();
        }

        if(fontLevel == 0){
            fontLevel = 14;
        }

        TextView infoView = passwordDialog.findViewById(R.id.tvPassword);

        infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontLevel);
        ArrayList<String> options = ViewUtils.getOptionList(settings, "PasswordDialog");

        String infoMessage = "";

        // The first configured option is shown as the message. With no options, the message is
        // empty.
        if (options.size() > 0) {
            infoMessage = options.get(0);
        }

        // Double quotes are stripped before the text is parsed as HTML.
        infoView.setText(Html.fromHtml(infoMessage.replace("\"","")));

        passwordField = passwordDialog.findViewById(R.id.etPassword);
        // The password variation masks what is typed.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        setupKeyboard(passwordField, true, "PasswordDialog");

        passwordField.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontLevel);
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        passwordField.requestFocus();

        ViewUtils.disableOutsideCancel(passwordDialog, settings, "PasswordDialog");

        runDialogCommands("PasswordDialog" ,"");
        onDialogShown(passwordDialog, "PasswordDialog");
    }


    /**
     * Builds the payment dialog. The paid field starts at the item total, and the change is
     * recalculated on each edit.
     */
    public void showPaymentDialog() {
        AlertDialog.Builder builderSubTotal;
        builderSubTotal = new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin);
        builderSubTotal = ViewUtils.applyTitle(builderSubTotal, getActivity(), settings, "PaymentDialog", "");
        View view = getLayoutInflater().inflate(R.layout.dialog_payment, null);
        builderSubTotal.setView(view);
        fontSize = 0;

        nfceDialog = builderSubTotal.create();
        applyFullscreen(nfceDialog);
        sizeDialogWindow(nfceDialog, "PaymentDialog");
        nfceDialog.show();
        buildButtonGrid(nfceDialog, "PaymentDialog");

        int fontLevel = settings.getLayout().getDialogFontSize();

        if(fontLevel == 0){
            fontLevel = 14;
        }

        // Total paid
        amountField3 = nfceDialog.findViewById(R.id.etPaidValue);

        ViewUtils.applyDecimalFormat(getActivity(), amountField3, 0);

        setupKeyboard(amountField3, true, "PaymentDialog");
        // Prefilled with the sum of the item totals, formatted to getValueDecimalPlaces decimal places.
        amountField3.setText(String.format("%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f", sumItemTotals()));

        changeTitleView = nfceDialog.findViewById(R.id.tvChangeTitle);
        changeValueView = nfceDialog.findViewById(R.id.tvChange);
        paymentModeSpinner = nfceDialog.findViewById(R.id.spinnerPaymentMode);
        changeBox = nfceDialog.findViewById(R.id.llChange);

        ViewUtils.applyLayoutColors(getActivity(), changeBox, settings);

        amountField3.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontLevel);
        changeValueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontLevel);
        changeTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontLevel);

        String reference = settings.getPaymentDefaultCode();
        // A null or blank reference means the filtered list is built with useSphinCom set.
        boolean useSphinCom = (reference == null || reference.trim().isEmpty());

        ViewUtils.applySpinnerBorder(getContext(), paymentModeSpinner, settings);
        paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(getActivity(), fontLevel, ViewUtils.buildFilteredNames(useSphinCom, paymentMethods, new ArrayList<>())));

        // Check the default payment mode
        int defaultPayment = PaymentProcessor.getInstance(getActivity()).getSequence();

        // With no reference and no default sequence, the last mode in the list is preselected.
        if (useSphinCom && defaultPayment == 0) {
            // Select the last item
            paymentModeSpinner.setSelection(paymentModeSpinner.getAdapter().getCount() - 1);

        } else {

            // If paymentMethods is null, the spinner keeps its default selection.
            if(paymentMethods != null){
                int pos = 0;
                for(int i = 0; i < paymentMethods.size(); i++) {
                    // With no default sequence the mode is matched by name against the reference.
                    // Otherwise it is matched by id.
                    if(defaultPayment == 0){

                        if(paymentMethods.get(i).getName().equals(reference)){
                            pos = i;
                            break;
                        }

                    } else {

                        if (paymentMethods.get(i).getId() == defaultPayment) {
                            pos = i;
                            break;
                        }
                    }
                }

                // Keeps the paymentMethods position within the adapter, which may be a filtered,
                // shorter list.
                if(pos < paymentModeSpinner.getAdapter().getCount()) {
                    paymentModeSpinner.setSelection(pos);

                } else {
                    paymentModeSpinner.setSelection(0);
                }
            }
        }

        amountField3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        amountField3.requestFocus();

        amountField3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The Thread is only used as a Runnable and is never started. afterTextChanged
                // already runs on the UI thread, so runOnUiThread runs updateTotals at once.
                getActivity().runOnUiThread(new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Errors from partial input while typing are printed, not thrown, so
                        // editing goes on.
                        try {
                            updateTotals();

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }));
            }
        });

        // Computes the change once before any edit, so it is shown on opening.
        updateTotals();
        runDialogCommands("PaymentDialog", "");

        ViewUtils.disableOutsideCancel(nfceDialog, settings, "PaymentDialog");
        onDialogShown(nfceDialog, "PaymentDialog");

        // The processor is told only after the dialog is fully set up and shown.
        PaymentProcessor.getInstance(getActivity()).sendShoppingList();
    }


    /**
     * Shows the given orders in the orders layout, held in closeDialog. A tap selects an order
     * together with the description.
     */
    public void showPopOrderDialog(final ArrayList<PosOrder> arrayList, final String description) {
        clearSearchFocus();
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin);
        builder = ViewUtils.applyTitle(builder, getActivity(), settings, "PopOrderDialog", "");
        View view = getLayoutInflater().inflate(R.layout.dialog_orders, null);
        builder.setView(view);
        closeDialog = builder.create();
        applyFullscreen(closeDialog);
        sizeDialogWindow(closeDialog, "PopOrderDialog");
        closeDialog.show();
        buildButtonGrid(closeDialog, "PopOrderDialog");

        // ordersGrid is shared with showOrdersDialog, so opening either dialog repoints this
        // field.
        ordersGrid = closeDialog.findViewById(R.id.gvOrders);

        int columnWidth = settings.getLayout().getButtonOrderWidth();

        ordersGrid.setColumnWidth(columnWidth);

        ordersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                orderAdapter.setSelectedPosition(position);
                orderAdapter.notifyDataSetChanged(); // Update the grid to reflect the selection

                view.setSelected(true);

                ProductItem item = (ProductItem) parent.getItemAtPosition(position);

                if (item != null) {
                    try {
                        // Selection errors are printed and swallowed, and the dialog stays open.
                        openOrder(item.getIndex(), description);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // Fills the grid from the list passed in, not by filtering.
        showProducts(arrayList);

        ViewUtils.disableOutsideCancel(closeDialog, settings, "PopOrderDialog");

        runDialogCommands("PopOrderDialog", "");
        onDialogShown(closeDialog, "PopOrderDialog");
    }


    public void showEditPriceDialog(boolean isNew)
    {
        this.isNewEntry = isNew;

        EditText fieldPrice;
        int f;

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogNoMargin);

        String title = PosSession.getInstance(requireActivity()).getFiscalSettings().getAuthCode();

        // A selectedIndex of -1 means no row is chosen. Any other value must be a valid position
        // in the sale's item list, or get() throws.
        if(!isNew && this.selectedIndex >= 0) {
            title = ((SaleItem) PosSession.getInstance(requireActivity()).getSale().getItems().get(this.selectedIndex)).getDescription();
        }

        // 1) Atualizar o título
        builder = ViewUtils.applyTitle(builder, requireActivity(), settings, "EditPriceDialog", title);


        builder.setView(getLayoutInflater().inflate(R.layout.dialog_price, null));
        this.actionDialog = builder.create();
        // Window mode and size are applied before show(), while the dialog window can still take
        // them without a relayout.
        applyFullscreen(this.actionDialog);
        sizeDialogWindow(this.actionDialog, "EditPriceDialog");
        this.actionDialog.show();

        buildButtonGrid(this.actionDialog,"EditPriceDialog");

        // Text size in sp. A value of 0 falls back to 14.
        f = settings.getLayout().getDialogFontSize();

        if(f == 0)
            f = 14;

        // 2) Atualizar preço
        fieldPrice = actionDialog.findViewById(R.id.etPrice);

        this.priceInput = fieldPrice;

        ViewUtils.applyDecimalFormat(requireActivity(), fieldPrice, 0);
        setupKeyboard(fieldPrice,true, "EditPriceDialog");

        fieldPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if(!isNew && this.selectedIndex >= 0)
        {
            // Decimal places come from getValueDecimalPlaces. A limit of 2 with a unit price of 12.5
            // shows "12.50", or "12,50" in a comma locale.
            fieldPrice.setText(String.format("%." + PosSession.getInstance(requireActivity()).getValueDecimalPlaces() + "f", ((SaleItem) PosSession.getInstance(requireActivity()).getSale().getItems().get(this.selectedIndex)).getUnitPrice()));
        }
        else
        {
            fieldPrice.setText(String.format("%." + PosSession.getInstance(requireActivity()).getValueDecimalPlaces() + "f", PosSession.getInstance(requireActivity()).getFiscalSettings().getTotal()));
        }

        fieldPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);
        fieldPrice.requestFocus();

        fieldPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting from the end back to position 0 marks the whole value, so the next
                // digit typed replaces it instead of appending.
                priceInput.setSelection(priceInput.getText().length(), 0);
            }
        });

        fieldPrice.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        ViewUtils.disableOutsideCancel(this.actionDialog, settings, "EditPriceDialog");

        runDialogCommands("EditPriceDialog", "");
        onDialogShown(this.actionDialog, "EditPriceDialog");
    }

    public void showEditQuantityDialog(boolean closing, boolean isProduct)
    {
        // isNewEntry takes isProduct here. When true, the dialog starts from the session default
        // and not from the selected item.
        this.isNewEntry = isProduct;

        EditText fieldPrice;
        int f;

        AlertDialog.Builder builder;

        // 1) Criar o builder
        builder = new AlertDialog.Builder(
                requireActivity(),
                R.style.AppTheme_DialogNoMargin
        );

        // 2) Preparar o título
        String defaultTitle = PosSession.getInstance(requireActivity()).getFiscalSettings().getAuthCode();
        String title = defaultTitle;

        if (!isProduct && this.selectedIndex >= 0) {
            title = ((SaleItem) PosSession.getInstance(requireActivity()).getSale().getItems().get(this.selectedIndex)).getDescription();
        }

        // 3) Aplicar o título no builder
        builder = ViewUtils.applyTitle(builder, requireActivity(), settings, "EditQuantityDialog", title);


        builder.setView(getLayoutInflater().inflate(R.layout.dialog_quantity, null));
        this.cancelOrderDialog = builder.create();
        applyFullscreen(this.cancelOrderDialog);
        sizeDialogWindow(this.cancelOrderDialog, "EditQuantityDialog");
        this.cancelOrderDialog.show();

        buildButtonGrid(this.cancelOrderDialog,"EditQuantityDialog");

        f = settings.getLayout().getDialogFontSize();

        if(f == 0)
            f = 14;

        // 2) Atualizar quantidade
        fieldPrice = cancelOrderDialog.findViewById(R.id.etQuantity);

        this.amountField = fieldPrice;

        ViewUtils.applyDecimalFormat(requireActivity(), fieldPrice, 1);
        setupKeyboard(fieldPrice,true, "EditQuantityDialog");

        fieldPrice.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        if(!isProduct && this.selectedIndex >= 0)
        {
            fieldPrice.setText(String.format("%." + PosSession.getInstance(requireActivity()).getQuantityDecimalPlaces() + "f", ((SaleItem) PosSession.getInstance(requireActivity()).getSale().getItems().get(this.selectedIndex)).getQuantity()));
        }
        else
        {
            // A default quantity of zero or less falls back to 1. With 3 decimal places that shows
            // "1.000".
            fieldPrice.setText(String.format("%." + PosSession.getInstance(requireActivity()).getQuantityDecimalPlaces() + "f", (PosSession.getInstance(requireActivity()).getFiscalSettings().getDiscount() > 0 ? PosSession.getInstance(requireActivity()).getFiscalSettings().getDiscount() : 1)));
        }

        fieldPrice.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);
        fieldPrice.requestFocus();

        fieldPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                amountField.setSelection(amountField.getText().length(), 0);
            }
        });

        fieldPrice.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        // In closing mode the dialog commits on every change that parses above zero, with no
        // confirm button. Empty text is ignored. Text that fails to parse, such as "-" or ",", is
        // only printed, and the dialog stays open.
        if(closing)
        {
            fieldPrice.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        String strtxt = s.toString();

                        if(strtxt.isEmpty())
                            return;

                        // This local shadows the method parameter. The live value from
                        // PaymentProcessor, not the argument, decides whether each edit saves.
                        boolean closing = PaymentProcessor.getInstance(requireActivity()).getClosing();

                        // Typed or pre-filled text may use a comma as the decimal separator,
                        // because String.format above follows the default locale. "1,5" is
                        // therefore parsed as 1.5.
                        if(closing && Double.parseDouble(strtxt.replace(",", ".")) > 0)
                            savePrice(cancelOrderDialog);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        ViewUtils.disableOutsideCancel(this.cancelOrderDialog, settings, "EditQuantityDialog");


        runDialogCommands("EditQuantityDialog", "");
        onDialogShown(this.cancelOrderDialog, "EditQuantityDialog");
    }

    public void showScanDialog()
    {
        AlertDialog.Builder builder;

        // 1) Criar o builder
        builder = new AlertDialog.Builder(
                requireActivity(),
                R.style.AppTheme_DialogNoMargin
        );

        builder = ViewUtils.applyTitle(builder, requireActivity(), settings, "ScanDialog", "");


        builder.setView(getLayoutInflater().inflate(R.layout.dialog_info_scan, null));
        this.cancelDialog = builder.create();
        applyFullscreen(this.cancelDialog);
        sizeDialogWindow(this.cancelDialog, "ScanDialog");
        this.cancelDialog.show();

        buildButtonGrid(this.cancelDialog,"ScanDialog");

        // Scan text size is chosen in order: the dialog's own value, then the layout value, then
        // 14 sp.
        int f = ViewUtils.getMaxLength(settings, "ScanDialog");

        if(f == 0)
            f = settings.getLayout().getDialogFontSize();

        if(f == 0)
            f = 14;

        ImageView iv = this.cancelDialog.findViewById(R.id.ivInformation);
        TextView tvInfo = this.cancelDialog.findViewById(R.id.tvInformation);
        TextView tvIcon = this.cancelDialog.findViewById(R.id.tvInformationIcon);

        final DecoratedBarcodeView barcodeView = this.cancelDialog.findViewById(R.id.barcodeScanner);

        // Converts 300 dp to pixels. Adding 0.5 rounds instead of truncating, so a density of
        // 2.625 gives 787.5 + 0.5, which becomes 788 px.
        int widthPx = (int) (300 * requireActivity().getResources().getDisplayMetrics().density + 0.5f);
        int heightPx = (int) (300 * requireActivity().getResources().getDisplayMetrics().density + 0.5f);

        resizeBarcodeView(barcodeView, widthPx, heightPx, "ScanDialog");

        iv.setVisibility(View.GONE);

        final CaptureManager controller = new CaptureManager(requireActivity(), barcodeView);
        controller.initializeFromIntent(requireActivity().getIntent(), null);
        barcodeView.decodeSingle(new BarcodeCallback() {

            @Override
            public void barcodeResult(BarcodeResult result) {
                // The torch flag is cleared and the preview paused before the lookup runs. The
                // dismiss below then happens on every path, including empty data and no match.
                flashlightOn = false;
                barcodeView.pause();

                barcodeView.setTorchOff();

                new BeepManager(requireActivity()).playBeepSoundAndVibrate();

                String data = result.getText();

                if(!data.isEmpty()) {
                    boolean found = false;

                    for(int i = 0; i < barcodes.size(); i++) {

                        // The stored label is trimmed but the scanned text is not, and the
                        // comparison is exact. The first match wins and replaces itemIds with that
                        // single id before the item is handled.
                        if (barcodes.get(i).getLabel() != null && !barcodes.get(i).getLabel().isEmpty() && barcodes.get(i).getLabel().trim().equals(data)) {

                            itemIds.clear();
                            itemIds.add(barcodes.get(i).getLabelId());

                            addProduct(0);
                            found = true;
                            break;
                        }
                    }

                    if(!found)
                    {
                        // Toast text includes the raw scanned value.
                        ViewUtils.showToast(requireActivity(), String.format(getString(R.string.error_product_barcode_not_found), data), 1);
                    }
                }

                cancelDialog.dismiss();
            }

            @Override
            public void possibleResultPoints(List< ResultPoint > resultPoints) {

            }
        });

        // The torch is switched on again after the preview is sized or restarted while
        // flashlightOn is set.
        barcodeView.getBarcodeView().addStateListener(new CameraPreview.StateListener() {
            @Override
            public void previewSized() {
                // Reaplica flash se estiver ligado
                if (flashlightOn) {
                    barcodeView.setTorchOn();
                }
            }

            @Override
            public void previewStarted() {
                // Garante flash correto mesmo depois de refresh
                if (flashlightOn) {
                    barcodeView.setTorchOn();
                }
            }

            @Override
            public void previewStopped() { }

            @Override
            public void cameraClosed() { }

            @Override
            public void cameraError(Exception error) { }
        });

        barcodeView.setVisibility(View.VISIBLE);

        // The camera starts only after the callback and state listener are attached, so the first
        // preview events are seen.
        barcodeView.resume();

        tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);

        ArrayList<String> oList = ViewUtils.getOptionList(settings, "ScanDialog");

        String strtxt = "";

        // Only the first option string is used. Double quotes are stripped and the rest is
        // rendered as HTML. With no options the text is empty.
        if(oList.size() > 0)
            strtxt = oList.get(0);

        strtxt = strtxt.replace("\"", "");

        tvInfo.setText(Html.fromHtml(strtxt));

        tvIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);

        String fieldValue = ViewUtils.getFieldValue(settings, "ScanDialog");
        String filename = ViewUtils.getFieldDefault(settings, "ScanDialog");

        // The image is chosen in this order: a custom file named after the lowercased default, PNG
        // first, then an animated GIF loaded through Glide, then an icon glyph, then the
        // enterprise logo.
        if(filename != null && !filename.isEmpty())
        {
            filename = filename.toLowerCase();

            String final1 = requireActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", filename);
            File imgFile = new File(final1);

            if(imgFile.exists())
            {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                iv.setImageBitmap(myBitmap);
            }
            else
            {
                final1 = requireActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", filename);
                imgFile = new File(final1);

                if(imgFile.exists())
                    Glide.with(this).load(imgFile).into(iv);
            }
        }
        else
        {
            if(fieldValue != null && !fieldValue.isEmpty())
            {
                Typeface typeface = IconFonts.loadTypeface(requireActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
                Typeface typeface2 = IconFonts.loadTypeface(requireActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
                Typeface typeface3 = IconFonts.loadTypeface(requireActivity().getApplicationContext(), "fonts/fontastic.ttf");

                iv.setVisibility(View.GONE);
                tvIcon.setVisibility(View.VISIBLE);
                // The glyph is looked up in three fonts: regular, then solid, then fontastic. Each
                // lookup applies its own typeface, so the code shown always matches the font it
                // came from.
                String fontUnicode = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml",fieldValue);

                IconFonts.applyTypeface(tvIcon, typeface);

                if(fontUnicode == null || fontUnicode.isEmpty())
                {
                    fontUnicode = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml",fieldValue);
                    IconFonts.applyTypeface(tvIcon, typeface2);

                    if(fontUnicode == null || fontUnicode.isEmpty())
                    {
                        fontUnicode = IconFonts.getIconGlyph("fonts/fontastic.xml",fieldValue);
                        IconFonts.applyTypeface(tvIcon, typeface3);
                    }
                }

                tvIcon.setText(fontUnicode);
            }
            else {
                if(PosSession.getInstance(requireActivity().getApplicationContext()).getEnterprise() != null) {
                    byte[] array = PosSession.getInstance(requireActivity().getApplicationContext()).getEnterprise().getXmlData();

                    if (array != null && array.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
                        iv.setImageBitmap(bitmap);
                    }
                }
            }
        }

        // This runs however the dialog closes, after a scan or otherwise. It resets the torch flag
        // and stops and releases the camera controller.
        this.cancelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                flashlightOn = false;
                barcodeView.pause();

                controller.onPause();
                controller.onDestroy();
            }
        });

        onDialogShown(this.cancelDialog, "ScanDialog");
        ViewUtils.disableOutsideCancel(this.cancelDialog, settings, "ScanDialog");

        runDialogCommands("ScanDialog", "");
    }

    /**
     * Needs a loaded session. Without one it shows a toast and returns quietly.
     */
    public void showDepositDialog()
    {
        if(!PosSession.getInstance(requireActivity()).isLoaded())
        {
            ViewUtils.showToast(requireActivity(), getResources().getString(R.string.error_partner), 0);
            return;
        }

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogNoMargin);

        builder = ViewUtils.applyTitle(builder, requireActivity(), settings, "DepositDialog", "");


        builder.setView(getLayoutInflater().inflate(R.layout.dialog_supply, null));

        // Any previously active dialog is closed first, so two forms are not stacked.
        if(activeDialog != null)
            activeDialog.dismiss();

        this.okDialog = builder.create();
        applyFullscreen(this.okDialog);
        sizeDialogWindow(this.okDialog, "DepositDialog");

        this.okDialog.show();
        buildButtonGrid(this.okDialog, "DepositDialog");

        LinearLayout llCash;
        TextView tvCash;

        int f = settings.getLayout().getDialogFontSize();

        if(f == 0)
            f = 14;

        this.valueField = okDialog.findViewById(R.id.etValue);

        ViewUtils.applyDecimalFormat(requireActivity(), valueField,0);
        setupKeyboard(valueField,true, "DepositDialog");

        this.paymentModeSpinner = okDialog.findViewById(R.id.spinnerPaymentMode);

        this.reasonInput = okDialog.findViewById(R.id.etReason);
        reasonInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        this.valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);
        this.reasonInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);

        setupKeyboard(reasonInput,true, "DepositDialog");

        ViewUtils.applySpinnerBorder(requireContext(), this.paymentModeSpinner, settings);

        // Spinner positions follow the order of the returned names, not necessarily the indices of
        // paymentMethods.
        String[] payments = ViewUtils.buildFilteredNames(false, this.paymentMethods, new ArrayList<>());

        this.paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(requireActivity(), f, payments));

        llCash = okDialog.findViewById(R.id.llCash);

        if(this.cashEntries != null && this.cashEntries.size() > 0)
        {
            // The current cash row is shown only when more than one cash entry exists and isBankMatched
            // is false. It names the entry whose code equals getCashId(), or stays empty if none
            // matches.
            if(this.cashEntries.size() > 1 && !PosSession.getInstance(requireActivity()).isBankMatched()) {
                llCash.setVisibility(View.VISIBLE);

                tvCash = this.okDialog.findViewById(R.id.tvCash);
                tvCash.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);

                int state = PosSession.getInstance(requireActivity()).getCashId();

                String description = "";

                for (Product p : this.cashEntries) {
                    if (p.getCode() == state) {
                        description = p.getName();
                        break;
                    }
                }

                tvCash.setText(description);
            }
            else {
                llCash.setVisibility(View.GONE);
            }
        }
        else
        {
            llCash.setVisibility(View.GONE);
        }

        this.valueField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        this.valueField.requestFocus();

        runDialogCommands("DepositDialog", "");
        ViewUtils.disableOutsideCancel(okDialog, settings, "DepositDialog");

        onDialogShown(this.okDialog, "DepositDialog");
    }

    public void showDepositFromDialog() throws Exception
    {
        // Unlike showDepositDialog, this throws after the toast, so the caller can stop its own
        // flow.
        if(!PosSession.getInstance(requireActivity()).isLoaded())
        {
            ViewUtils.showToast(requireActivity(), getResources().getString(R.string.error_partner), 0);
            throw new Exception(getResources().getString(R.string.error_partner));
        }

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_DialogNoMargin);

        builder = ViewUtils.applyTitle(builder, requireActivity(), settings, "DepositFromDialog", "");


        builder.setView(getLayoutInflater().inflate(R.layout.dialog_supply, null));

        if(activeDialog != null)
            activeDialog.dismiss();

        this.discountDialog2 = builder.create();
        applyFullscreen(this.discountDialog2);
        sizeDialogWindow(this.discountDialog2, "DepositFromDialog");
        this.discountDialog2.show();

        buildButtonGrid(this.discountDialog2, "DepositFromDialog");

        LinearLayout llCash;
        LinearLayout llCash2;
        TextView tvCash;

        int f = settings.getLayout().getDialogFontSize();

        if(f == 0)
            f = 14;

        this.valueField = discountDialog2.findViewById(R.id.etValue);

        ViewUtils.applyDecimalFormat(requireActivity(), valueField,0);
        setupKeyboard(valueField,true, "DepositFromDialog");

        this.paymentModeSpinner = discountDialog2.findViewById(R.id.spinnerPaymentMode);

        this.reasonInput = discountDialog2.findViewById(R.id.etReason);

        setupKeyboard(reasonInput,true, "DepositFromDialog");

        this.valueField.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);
        this.reasonInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);

        ViewUtils.applySpinnerBorder(requireContext(), this.paymentModeSpinner, settings);

        String[] payments = ViewUtils.buildFilteredNames(false, this.paymentMethods, new ArrayList<>());

        this.paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(requireActivity(), f, payments));


        llCash = discountDialog2.findViewById(R.id.llCash);

        if(this.cashEntries != null && this.cashEntries.size() > 0)
        {
            if(this.cashEntries.size() > 1 && !PosSession.getInstance(requireActivity()).isBankMatched()) {
                llCash.setVisibility(View.VISIBLE);

                tvCash = this.discountDialog2.findViewById(R.id.tvCash);
                tvCash.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);

                int state = PosSession.getInstance(requireActivity()).getCashId();

                String description = "";

                for (Product p : this.cashEntries) {
                    if (p.getCode() == state) {
                        description = p.getName();
                        break;
                    }
                }

                tvCash.setText(description);
            }
            else {
                llCash.setVisibility(View.GONE);
            }
        }
        else
        {
            llCash.setVisibility(View.GONE);
        }

        this.cashSpinner = discountDialog2.findViewById(R.id.spinnerCash);
        ViewUtils.applySpinnerBorder(requireContext(), this.cashSpinner, settings);

        llCash2 = discountDialog2.findViewById(R.id.llCash2);

        if(this.cashEntries != null && this.cashEntries.size() > 0)
        {
            llCash2.setVisibility(View.VISIBLE);

            ArrayList<String> c3 = new ArrayList<>();

            // The second spinner lists every cash entry except the current one. With codes 1, 2
            // and 3 and state 2 it holds the names for 1 and 3. Its positions therefore do not
            // line up with cashEntries indices.
            for(Product c : this.cashEntries)
            {
                if(c.getCode() != PosSession.getInstance(requireActivity()).getCashId())
                    c3.add(c.getName());
            }

            this.cashSpinner.setAdapter(ViewUtils.createSpinnerAdapter(requireActivity(), f, c3));
        }
        else
        {
            llCash.setVisibility(View.GONE);
        }

        this.valueField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        this.valueField.requestFocus();

        this.reasonInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        runDialogCommands("DepositFromDialog", "");
        ViewUtils.disableOutsideCancel(discountDialog2, settings, "DepositFromDialog");

        onDialogShown(this.discountDialog2, "DepositFromDialog");
    }

    /**
     * Runs the commands configured for the button with the given name.
     * Returns true when a matching button with a command was found.
     */
    public boolean runScript(String value) {

        // Becomes true once a button has both a matching name and a command, even if that button
        // failed. It stays false only when no such button exists.
        boolean append = false;
        for (ButtonConfig obj : settings.getButtons()) {
            // Button names are matched without regard to case, but command codes below are matched
            // case-sensitively. value must be non-null whenever some button has a non-empty name,
            // because this comparison sits outside the try.
            if (obj.getShortcut() != null && !obj.getShortcut().isEmpty() && obj.getShortcut().toUpperCase().equals(value.toUpperCase()) && obj.getCommands() != null && !obj.getCommands().isEmpty()) {
                boolean closeNfce;

                try {
                    // This runs before the command loop and does not replace it: the same
                    // command's entries still run afterwards. A command that mentions
                    // WaitPaymentDialog anywhere skips this step entirely, even if it also names a
                    // numbered dialog.
                    if (obj.getCommands().toUpperCase().contains("DIALOG") && !obj.getCommands().toUpperCase().contains("WaitPaymentDialog".toUpperCase())) {
                        // closeNfce is borrowed here to hold whether "DIALOG" is directly followed
                        // by digits. "CLIENTDIALOG7" matches; a bare "DIALOG" does not.
                        closeNfce = Pattern.compile("DIALOG\\d+").matcher(obj.getCommands().toUpperCase()).find();

                        if (closeNfce) {
                            // The number passed on is the first run of digits anywhere in the
                            // command, not necessarily the one after DIALOG. For
                            // "AddValue,5;Dialog3" it is "5".
                            Matcher m = Pattern.compile("\\d+").matcher(obj.getCommands());
                            if (m.find()) {
                                // Also case-insensitive and checked across the whole command, not
                                // just the entry that holds the number.
                                if (obj.getCommands().toUpperCase().contains("ClientDialog".toUpperCase())) {
                                    showClientDialog(m.group());
                                } else {
                                    showOtherDialog(m.group());
                                }
                            }
                        }
                    }

                    // Java's split drops trailing empty strings, so a final ";" adds no entry. An
                    // empty entry between two ";" falls to default and does nothing. Arguments
                    // cannot contain ";" or ",".
                    String[] commands = obj.getCommands().split(";");

                    for (int i = 0; i < commands.length; i++) {

                        // Only the first field after the code is used: "AddValue,5,7" gives arg
                        // "5", and "AddValue" gives "".
                        String[] op = commands[i].split(",");
                        String code = op[0];
                        String arg = "";
                        if (op.length > 1) {
                            arg = op[1];
                        }

                        // The current entry and everything after it, rejoined with a trailing ";".
                        // For ["A","PasswordDialog","B"] at i = 1 this is "PasswordDialog;B;". It
                        // is built on every entry, but only PasswordDialog and Ok read it.
                        String remainder = String.join(";", Arrays.copyOfRange(commands, i, commands.length)) + ";";

                        switch (code) {
                            case "ClearSale":
                                ensureCashOpened();
                                break;
                            case "PaymentDialog":
                                showPaymentDialog();
                                break;
                            case "SwitchOffline":
                                toggleOfflineMode();
                                break;
                            // When the sale dialog is showing, the four Create* codes finish that
                            // sale in their own server mode. Otherwise each takes its own
                            // fallback: finishOrder, validateSale, or finalizeSale in the same
                            // mode.
                            case "CreateInRequest":
                                closeNfce = false;
                                if (nfceDialog != null && nfceDialog.isShowing()) {
                                    finishSale(nfceDialog, PosConstants.ServerMode.IN_REQUEST.getCode());
                                    closeNfce = true;
                                }
                                if (!closeNfce)
                                    finishOrder();
                                break;
                            case "CreateRequest":
                                closeNfce = false;
                                if (nfceDialog != null && nfceDialog.isShowing()) {
                                    finishSale(nfceDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                                    closeNfce = true;
                                }
                                if (!closeNfce)
                                    validateSale();
                                break;
                            case "CreateNFCe":
                                closeNfce = false;
                                if (nfceDialog != null && nfceDialog.isShowing()) {
                                    finishSale(nfceDialog, PosConstants.ServerMode.NORMAL.getCode());
                                    closeNfce = true;
                                }
                                if (!closeNfce)
                                    finalizeSale(PosConstants.ServerMode.NORMAL.getCode());
                                break;
                            case "CreateNFCeDemo":
                                closeNfce = false;
                                if (nfceDialog != null && nfceDialog.isShowing()) {
                                    finishSale(nfceDialog, PosConstants.ServerMode.DEMO.getCode());
                                    closeNfce = true;
                                }
                                if (!closeNfce)
                                    finalizeSale(PosConstants.ServerMode.DEMO.getCode());
                                break;
                            // Both codes take the same path. Without the cancel dialog showing,
                            // the processor's cancelSale is called with 0.
                            case "CancelNFCe":
                            case "CancelNFCeDemo":
                                closeNfce = false;
                                if (cancelNfceDialog != null && cancelNfceDialog.isShowing()) {
                                    cancelSelectedSale(cancelNfceDialog);
                                    closeNfce = true;
                                }
                                if (!closeNfce)
                                    PaymentProcessor.getInstance(getActivity()).cancelSale(0);
                                break;
                            // Cash operations
                            case "OpenPosDialog":
                                // Opening is offered only when there are no allocations. The toast
                                // comes before the throw because the catch below only logs. The
                                // throw skips the remaining entries and the print pass.
                                if (!PosSession.getInstance(getActivity()).hasAllocations()) {
                                    showOpenPosDialog();
                                } else if (PosSession.getInstance(getActivity()).getCashAmounts().size() > 0) {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stErrorCashOpen), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stErrorCashOpen));
                                } else {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stErrorNoCashPayments), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stErrorNoCashPayments));
                                }
                                break;
                            case "ClosePosDialog":
                                // With no allocations the register is already closed: the screen
                                // resets and exits, then the throw stops the rest of the script.
                                // When registerCashClose returns true, the close needs no dialog.
                                if (!PosSession.getInstance(getActivity()).hasAllocations()) {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashClosed), Toast.LENGTH_LONG);
                                    resetAndExit();
                                    throw new Exception(getString(R.string.stCashClosed));
                                } else if (PaymentProcessor.getInstance(getActivity()).registerCashClose()) {
                                    resetAndExit();
                                } else {
                                    showClosePosDialog();
                                }
                                break;
                            // The four deposit and withdraw codes need allocations. hasOverdueCash only
                            // decides which error message the operator sees.
                            case "DepositFromDialog":
                                if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                    showDepositFromDialog();
                                } else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashMustCloseError));
                                } else {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashNotOpenedError));
                                }
                                break;
                            case "DepositDialog":
                                if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                    showDepositDialog();
                                } else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashMustCloseError));
                                } else {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashNotOpenedError));
                                }
                                break;
                            case "WithdrawToDialog":
                                if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                    showWithdrawToDialog();
                                } else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashMustCloseError));
                                } else {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashNotOpenedError));
                                }
                                break;
                            case "WithdrawDialog":
                                if (PosSession.getInstance(getActivity()).hasAllocations()) {
                                    showWithdrawDialog();
                                } else if (PosSession.getInstance(getActivity()).hasOverdueCash()) {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashMustCloseError));
                                } else {
                                    ViewUtils.showToast(getActivity(), getString(R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                                    throw new Exception(getString(R.string.stCashNotOpenedError));
                                }
                                break;
                            case "CloseDialog":
                                // This path differs from MainWindow only in this focus and
                                // keyboard step. The dismissals that follow are the same.
                                clearSearchFocus();
                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (inputMethodManager != null) {
                                    // toggleSoftInput flips the keyboard's current state rather
                                    // than hiding it, so a hidden keyboard is shown here.
                                    inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                }
                                if (nfceDialog != null) {
                                    nfceDialog.dismiss();
                                }
                                if (ordersDialog != null) {
                                    ordersDialog.dismiss();
                                }
                                if (closeDialog != null) {
                                    closeDialog.dismiss();
                                }
                                if (activeDialog != null) {
                                    activeDialog.dismiss();
                                }
                                if (clientDialog != null) {
                                    clientDialog.dismiss();
                                }
                                if (cancelOrderDialog != null) {
                                    cancelOrderDialog.dismiss();
                                }
                                if (actionDialog != null) {
                                    actionDialog.dismiss();
                                }
                                if (deliveryDialog != null) {
                                    deliveryDialog.dismiss();
                                }
                                if (itemDialog != null) {
                                    itemDialog.dismiss();
                                }
                                if (customerDialog != null) {
                                    customerDialog.dismiss();
                                }
                                if (paymentDialog2 != null) {
                                    paymentDialog2.dismiss();
                                }
                                if (closePosDialog != null) {
                                    closePosDialog.dismiss();
                                }
                                if (okDialog != null) {
                                    okDialog.dismiss();
                                }
                                if (customerDialog2 != null) {
                                    customerDialog2.dismiss();
                                }
                                if (discountDialog2 != null) {
                                    discountDialog2.dismiss();
                                }
                                if (addressDialog != null) {
                                    addressDialog.dismiss();
                                }
                                if (cancelNfceDialog != null) {
                                    cancelNfceDialog.dismiss();
                                }
                                if (xmlOptionsDialog != null) {
                                    // The options dialog is closed through cancelSelection rather
                                    // than dismiss.
                                    xmlOptionsDialog.cancelSelection();
                                }
                                if (priceDialog != null) {
                                    priceDialog.dismiss();
                                }
                                if (cashierDialog != null) {
                                    cashierDialog.dismiss();
                                }
                                if (confirmDialog2 != null) {
                                    confirmDialog2.dismiss();
                                }
                                if (confirmDialog != null) {
                                    confirmDialog.dismiss();
                                }
                                if (paymentDialog != null) {
                                    paymentDialog.dismiss();
                                }
                                dialogsLocked = false;
                                if (infoDialog != null) {
                                    infoDialog.dismiss();
                                }
                                if (discountDialog != null) {
                                    discountDialog.dismiss();
                                }
                                if (cancelDialog != null) {
                                    cancelDialog.dismiss();
                                }
                                if (errorDialog != null) {
                                    errorDialog.dismiss();
                                }
                                if (passwordDialog != null) {
                                    passwordDialog.dismiss();
                                }
                                break;
                            case "EmailDialog":
                                showEmailDialog();
                                break;
                            case "ErrorDialog":
                                showErrorDialog("");
                                break;
                            case "ScanDialog":
                                showScanDialog();
                                break;
                            case "GetClientData":
                                lookupCnpj();
                                break;
                            case "PasswordDialog":
                                // The rest of the script is stored instead of run, and the early
                                // return skips the print pass as well. The method reports success.
                                dismissAllDialogs();
                                pendingPassword = remainder;
                                return true;
                            case "OkDialog":
                                showOkDialog();
                                break;
                            case "WaitPaymentDialog":
                                submitSale();
                                break;
                            case "CancelSaleDialog":
                                showCancelSaleDialog();
                                break;
                            case "Flashlight":
                                // Only ever set to true by scripts.
                                flashlightOn = true;
                                break;
                            case "SendEmail":
                                break;
                            case "Ok":
                                // Only the first dialog found showing in this order gets the Ok,
                                // so this order decides which of several open dialogs is
                                // confirmed.
                                if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                                    openCashRegister(paymentDialog2);
                                } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                    closeCashRegister(closePosDialog);
                                } else if (okDialog != null && okDialog.isShowing()) {
                                    addCash(okDialog);
                                } else if (discountDialog2 != null && discountDialog2.isShowing()) {
                                    addCashWithPayment(discountDialog2);
                                } else if (customerDialog2 != null && customerDialog2.isShowing()) {
                                    removeCash(customerDialog2);
                                } else if (addressDialog != null && addressDialog.isShowing()) {
                                    removeCashWithPayment(addressDialog);
                                } else if (nfceDialog != null && nfceDialog.isShowing()) {
                                    // A sale confirmed with Ok uses the session's operation mode
                                    // instead of a fixed mode like the Create* codes.
                                    finishSale(nfceDialog, PosSession.getInstance(getActivity()).getOperationMode());
                                } else if (itemDialog != null && itemDialog.isShowing()) {
                                    saveNote(itemDialog);
                                } else if (clientDialog != null && clientDialog.isShowing()) {
                                    validateAndSaveClient(clientDialog);
                                } else if (cancelNfceDialog != null && cancelNfceDialog.isShowing()) {
                                    cancelSelectedSale(cancelNfceDialog);
                                } else if (customerDialog != null && customerDialog.isShowing()) {
                                    saveItemValues(customerDialog);
                                } else if (actionDialog != null && actionDialog.isShowing()) {
                                    saveQuantity(actionDialog);
                                } else if (cancelOrderDialog != null && cancelOrderDialog.isShowing()) {
                                    savePrice(cancelOrderDialog);
                                } else if (deliveryDialog != null && deliveryDialog.isShowing()) {
                                    applySelectedOptions(deliveryDialog);
                                } else if (confirmDialog != null && confirmDialog.isShowing()) {
                                    applySelectedOption(confirmDialog);
                                } else if (xmlOptionsDialog != null && xmlOptionsDialog.isShowing()) {
                                    xmlOptionsDialog.submit();
                                } else if (priceDialog != null && priceDialog.isShowing()) {
                                    confirmNameAndClose(priceDialog);
                                } else if (confirmDialog2 != null && confirmDialog2.isShowing()) {
                                    addOrderPayment(confirmDialog2);
                                } else if (confirmDialog != null && confirmDialog.isShowing()) {
                                    applySelectedOption(confirmDialog);
                                } else if (cashierDialog != null && cashierDialog.isShowing()) {
                                    saveName(cashierDialog);
                                } else if (errorDialog != null && errorDialog.isShowing()) {
                                    errorDialog.dismiss();
                                } else if (passwordDialog != null && passwordDialog.isShowing()) {
                                    confirmPassword();
                                } else if (infoDialog != null && infoDialog.isShowing()) {
                                    // The lock is released before the dialog goes, the same order
                                    // used in CloseDialog and MainWindow.
                                    dialogsLocked = false;
                                    infoDialog.dismiss();
                                } else if (discountDialog != null && discountDialog.isShowing()) {
                                    discountDialog.dismiss();
                                } else if (paymentDialog != null && paymentDialog.isShowing()) {
                                    // The dismissal runs the saved remainder once.
                                    categoryText = remainder;
                                    paymentDialog.dismiss();
                                    return true;
                                }
                                break;
                            case "AddValue":
                                addAmount(arg);
                                break;
                            case "AddQuantity":
                                addToInput(arg);
                                break;
                            case "SubtractValue":
                                subtractFromFocusedField(arg);
                                break;
                            case "SubtractQuantity":
                                subtractFromInput(arg);
                                break;
                            case "SetValue":
                                showFormattedValue(arg);
                                break;
                            case "PartialPayment":
                                break;
                            case "AddPayment":
                                // In the cash open and close dialogs, a blank row (0, 0.0) is
                                // added, tagged with that dialog's command name. In the sale
                                // dialog, a separate method adds the payment.
                                if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                                    addExtraPaymentRow(paymentDialog2, 0, 0.0, "OpenPosDialog");
                                } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                    addExtraPaymentRow(closePosDialog, 0, 0.0, "ClosePosDialog");
                                } else if (nfceDialog != null && nfceDialog.isShowing()) {
                                    addExtraPayment(nfceDialog);
                                }
                                break;
                            case "SelectPayment":
                                // The sale dialog is checked first, so it receives the selection
                                // when several of these dialogs are showing.
                                if (nfceDialog != null && nfceDialog.isShowing()) {
                                    selectSpinnerByName(nfceDialog, arg);
                                } else if (paymentDialog2 != null && paymentDialog2.isShowing()) {
                                    selectSpinnerByName(paymentDialog2, arg);
                                } else if (closePosDialog != null && closePosDialog.isShowing()) {
                                    selectSpinnerByName(closePosDialog, arg);
                                }
                                break;
                            case "OrdersDialog":
                                showOrdersDialog(arg);
                                break;
                            case "EditItemDialog":
                                break;
                            case "EditItem":
                                saveItemValues(customerDialog);
                                break;
                            case "DeleteItem":
                                closeCurrentDialog(customerDialog);
                                break;
                            case "EditQuantityDialog":
                                showEditQuantityDialog(false, false);
                                break;
                            case "EditPriceDialog":
                                showEditPriceDialog(false);
                                break;
                            case "OrderNameDialog":
                                showOrderNameDialog();
                                break;
                            // Same dismissals as CloseDialog, without touching focus or the
                            // keyboard.
                            case "MainWindow":
                                if (nfceDialog != null) {
                                    nfceDialog.dismiss();
                                }
                                if (ordersDialog != null) {
                                    ordersDialog.dismiss();
                                }
                                if (closeDialog != null) {
                                    closeDialog.dismiss();
                                }
                                if (activeDialog != null) {
                                    activeDialog.dismiss();
                                }
                                if (clientDialog != null) {
                                    clientDialog.dismiss();
                                }
                                if (cancelOrderDialog != null) {
                                    cancelOrderDialog.dismiss();
                                }
                                if (actionDialog != null) {
                                    actionDialog.dismiss();
                                }
                                if (deliveryDialog != null) {
                                    deliveryDialog.dismiss();
                                }
                                if (itemDialog != null) {
                                    itemDialog.dismiss();
                                }
                                if (customerDialog != null) {
                                    customerDialog.dismiss();
                                }
                                if (paymentDialog2 != null) {
                                    paymentDialog2.dismiss();
                                }
                                if (closePosDialog != null) {
                                    closePosDialog.dismiss();
                                }
                                if (okDialog != null) {
                                    okDialog.dismiss();
                                }
                                if (customerDialog2 != null) {
                                    customerDialog2.dismiss();
                                }
                                if (discountDialog2 != null) {
                                    discountDialog2.dismiss();
                                }
                                if (addressDialog != null) {
                                    addressDialog.dismiss();
                                }
                                if (cancelNfceDialog != null) {
                                    cancelNfceDialog.dismiss();
                                }
                                if (xmlOptionsDialog != null) {
                                    xmlOptionsDialog.cancelSelection();
                                }
                                if (priceDialog != null) {
                                    priceDialog.dismiss();
                                }
                                if (cashierDialog != null) {
                                    cashierDialog.dismiss();
                                }
                                if (confirmDialog2 != null) {
                                    confirmDialog2.dismiss();
                                }
                                if (confirmDialog != null) {
                                    confirmDialog.dismiss();
                                }
                                if (paymentDialog != null) {
                                    paymentDialog.dismiss();
                                }
                                dialogsLocked = false;
                                if (infoDialog != null) {
                                    infoDialog.dismiss();
                                }
                                if (discountDialog != null) {
                                    discountDialog.dismiss();
                                }
                                if (cancelDialog != null) {
                                    cancelDialog.dismiss();
                                }
                                if (errorDialog != null) {
                                    errorDialog.dismiss();
                                }
                                if (passwordDialog != null) {
                                    passwordDialog.dismiss();
                                }
                                break;
                            case "SelectOrder":
                                // removeItem(0) runs only while selectedOrder is 0. The orders
                                // dialog closes either way.
                                if (selectedOrder == 0) {
                                    removeItem(0);
                                }
                                if (ordersDialog != null) {
                                    ordersDialog.dismiss();
                                }
                                break;
                            case "NewOrderDialog":
                                showNewOrderDialog();
                                break;
                            case "LockUnlockOrder":
                                handlePayment(arg);
                                break;
                            case "StartDelivery":
                                dispatchDeliveryOrder(arg);
                                break;
                            // After the order is pushed or popped, both order dialogs are closed
                            // so the main screen shows the result.
                            case "PushOrder":
                                updateQuantity(arg);
                                if (activeDialog != null) {
                                    activeDialog.dismiss();
                                }
                                if (ordersDialog != null) {
                                    ordersDialog.dismiss();
                                }
                                break;
                            case "PopOrder":
                                openOrder(0, arg);
                                if (activeDialog != null) {
                                    activeDialog.dismiss();
                                }
                                if (ordersDialog != null) {
                                    ordersDialog.dismiss();
                                }
                                break;
                            case "DeleteOrder":
                                cancelOrder(arg);
                                break;
                            case "DeleteOrders":
                                createOrder(arg);
                                break;
                            case "PrePaymentDialog":
                                showPrePaymentDialog(arg);
                                break;
                            case "Share":
                                PaymentProcessor.getInstance(getActivity()).shareDocument(arg);
                                break;
                            case "GetLastNFCe":
                            case "GetLastNFCeDemo":
                                break;
                            case "GotoProduct":
                                if (productField != null) {
                                    productField.requestFocus();
                                }
                                break;
                            case "Synchronize":
                                PaymentProcessor.getInstance(getActivity()).openSplashScreen();
                                break;
                            case "Settings":
                                Intent intent = new Intent(getActivity(), SetupActivity.class);
                                // If SetupActivity is already in the task, the activities above it
                                // are cleared and it is brought forward instead of a second copy
                                // being started.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("Sync", arg);
                                startActivity(intent);
                                break;
                            default:
                        }
                    }

                    // Printing runs only after every UI entry has finished, so a receipt comes
                    // after the sale or cash step in the same script. The test is a
                    // case-insensitive substring check, while the codes below must match case
                    // exactly. So "printlogo" opens and flushes a batch that adds nothing.
                    if (obj.getCommands().toUpperCase().contains("PRINT") ||
                            obj.getCommands().toUpperCase().contains("CUT")) {

                        // Opens one print batch. Every print entry in the script adds to it, and
                        // printReceipts below sends it once.
                        PaymentProcessor.getInstance(getActivity()).beginPrint();

                        // The command is split again; entries that are not print codes fall to
                        // default. Print codes that reached the first switch also fell through to
                        // its default, so each entry acts in exactly one pass.
                        String[] prnCommands = obj.getCommands().split(";");
                        for (String prnCmd : prnCommands) {

                            String[] op = prnCmd.split(",");
                            String code = op[0];
                            String arg = "";
                            if (op.length > 1)
                                arg = op[1];

                            switch (code) {
                                case "PrintLogo":
                                    PaymentProcessor.getInstance(getActivity()).addLogoPrint();
                                    break;
                                case "PrintClose":
                                    PaymentProcessor.getInstance(getActivity()).printCashClosing(arg);
                                    break;
                                case "PrintOpen":
                                    PaymentProcessor.getInstance(getActivity()).buildCashClosingReport(arg);
                                    break;
                                case "PrintBill":
                                    PaymentProcessor.getInstance(getActivity()).printByType(arg);
                                    break;
                                case "PrintDeposit":
                                    PaymentProcessor.getInstance(getActivity()).buildSupplyReport(arg);
                                    break;
                                case "PrintWithdraw":
                                    PaymentProcessor.getInstance(getActivity()).buildRemovalReport(arg);
                                    break;
                                case "PrintNFCe":
                                    PaymentProcessor.getInstance(getActivity()).addCustomPrint(arg);
                                    break;
                                case "PrintNFCeDemo":
                                    PaymentProcessor.getInstance(getActivity()).addCurrentPrint(arg);
                                    break;
                                case "PrintNFCeCancel":
                                    PaymentProcessor.getInstance(getActivity()).addSalePrint(arg);
                                    break;
                                case "PrintNFCeDemoCancel":
                                    PaymentProcessor.getInstance(getActivity()).addCashPrint(arg);
                                    break;
                                case "Print":
                                    PaymentProcessor.getInstance(getActivity()).addTemplatePage(arg);
                                    break;
                                case "CutPaper":
                                    PaymentProcessor.getInstance(getActivity()).applyToLastRow();
                                    break;
                                case "PrintOrder":
                                    PaymentProcessor.getInstance(getActivity()).addPrintOrder(arg);
                                    break;
                                case "PrintOrders":
                                    PaymentProcessor.getInstance(getActivity()).printOrders(arg);
                                    break;
                                case "PrintLast":
                                    PaymentProcessor.getInstance(getActivity()).reprintLast();
                                    break;
                                default:
                                    break;
                            }
                        }

                        PaymentProcessor.getInstance(getActivity()).printReceipts();
                    }
                    // Reached only when every entry and the print pass finished without throwing.
                    // The break below then stops the search at this button.
                    append = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // progressOverlay must be non-null here, or this handler throws out of runScript.
                    progressOverlay.hide();
                    // Still true, so the caller sees that a matching button was found even though
                    // it failed.
                    append = true;
                    // a failed button lets a later button with the same name run
                    continue;
                }
                break;
            }
        }

        return append;
    }
    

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
        final AlertDialog.Builder dialogBuilder = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, dialogTag, "");
        dialogBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_info, null));
        this.infoDialog = dialogBuilder.create();
        applyFullscreen(this.infoDialog);
        sizeDialogWindow(this.infoDialog, dialogTag);
          this.infoDialog.setOnShowListener(new PosPaymentDialogShowListener(this, isProductionMode, pendingList, isPendingProcessRunning));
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
                            if (PosDialogFragment.this.getActivity() != null) {
                                // Zero in either id means there is no record to cancel; flush
                                // still runs.
                                if (!(i == 0 || i2 == 0)) {
                                    PaymentProcessor.getInstance(PosDialogFragment.this.getActivity()).cancelPixPayment(i, i2);
                                }
                                PaymentProcessor.getInstance(PosDialogFragment.this.getActivity()).printReceipt();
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
        int messageSize = ViewUtils.getMaxLength(settings, dialogTag);
        // Text size falls back from the dialog-specific size to the style's font size, then to 14
        // sp.
        if (messageSize == 0) {
            messageSize = settings.getLayout().getDialogFontSize();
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
        ArrayList<String> lines = ViewUtils.getOptionList(settings, dialogTag);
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
        template.setPlaceholder("{VALUE}", AppUtils.formatDecimal(value, PosSession.getInstance(getActivity()).getUserId()));
        final String formattedBody = ViewUtils.applyReplacements(bodyText, template);
        // Double quotes are stripped before the text is parsed as HTML.
        this.infoMessage.setText(Html.fromHtml(formattedBody.replace("\"", "")));
        titleView.setText(Html.fromHtml(titleText.replace("\"", "")));
        textIconView.setTextSize(2, (float) messageSize);
        String iconCode = ViewUtils.getFieldValue(settings, dialogTag);
        String iconName = ViewUtils.getFieldDefault(settings, dialogTag);
        // A configured image name takes priority. The PNG under custom/ is tried first, then a GIF
        // loaded through Glide. If neither file exists, the icon is left unchanged.
        if (iconName != null && !iconName.isEmpty()) {
            String lowerIconName = iconName.toLowerCase();
            final String imagePngPath = getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", lowerIconName);
            File pngFile = new File(imagePngPath);
            if (pngFile.exists()) {
                this.infoIcon.setImageBitmap(BitmapFactory.decodeFile(pngFile.getAbsolutePath()));
            } else {
                final String imageGifPath = getActivity().getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", lowerIconName);
                File gifFile = new File(imageGifPath);
                if (gifFile.exists()) {
                    Glide.with(getActivity()).load(gifFile).into(this.infoIcon);
                }
            }
        } else if (iconCode == null || iconCode.isEmpty()) {
            if (PosSession.getInstance(getActivity().getApplicationContext()).getEnterprise() != null) {
                byte[] logoBytes =  PosSession.getInstance(getActivity().getApplicationContext()).getEnterprise().getXmlData();
                if (logoBytes != null && logoBytes.length > 0) {
                    int length = logoBytes.length;
                    this.infoIcon.setImageBitmap(BitmapFactory.decodeByteArray(logoBytes, 0, length));
                }
            }
        } else {
            Typeface regularFont = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface solidFont = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface brandsFont = IconFonts.loadTypeface(getActivity().getApplicationContext(), "fonts/fontastic.ttf");
            // 8 is View.GONE and 0 is View.VISIBLE, so the glyph text replaces the image.
            this.infoIcon.setVisibility(8);
            textIconView.setVisibility(0);
            // The glyph is searched in the regular map, then solid, then fontastic. Each search
            // also switches to its font, so glyph and typeface match. If all three miss, the last
            // lookup result is shown as it is.
            String iconValue = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconCode);
            IconFonts.applyTypeface(textIconView, regularFont);
            if (iconValue == null || iconValue.isEmpty()) {
                iconValue = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconCode);
                IconFonts.applyTypeface(textIconView, solidFont);
                if (iconValue == null || iconValue.isEmpty()) {
                    iconValue = IconFonts.getIconGlyph("fonts/fontastic.xml", iconCode);
                    IconFonts.applyTypeface(textIconView, brandsFont);
                }
            }
            textIconView.setText(iconValue);
        }
          runDialogCommands(dialogTag, "");
        onDialogShown(this.infoDialog, dialogTag);
        ViewUtils.disableOutsideCancel(this.infoDialog, settings, dialogTag);
    }


    public void showWithdrawDialog() {
        // The dialog opens only for a valid partner; otherwise only a toast is shown.
        if (PosSession.getInstance(getActivity()).isLoaded()) {
            final AlertDialog.Builder dialogBuilder = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, "WithdrawDialog", "");
            dialogBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_withdrawal, null));
            if (this.activeDialog != null) {
                this.activeDialog.dismiss();
            }
            this.customerDialog2 = dialogBuilder.create();
            applyFullscreen(this.customerDialog2);
            sizeDialogWindow(this.customerDialog2, "WithdrawDialog");
            this.customerDialog2.show();
            buildButtonGrid(this.customerDialog2, "WithdrawDialog");
            int fontSize = settings.getLayout().getDialogFontSize();
            if (fontSize == 0) {
                fontSize = 14;
            }
            valueField = (EditText) this.customerDialog2.findViewById(R.id.etValue);
            ViewUtils.applyDecimalFormat(getActivity(), valueField, 0);
            setupKeyboard(valueField, true, "WithdrawDialog");
            paymentModeSpinner = (Spinner) this.customerDialog2.findViewById(R.id.spinnerPaymentMode);
            reasonInput = (EditText) this.customerDialog2.findViewById(R.id.etReason);
            setupKeyboard(reasonInput, true, "WithdrawDialog");
            valueField.setTextSize(2, (float) fontSize);
            reasonInput.setTextSize(2, (float) fontSize);
            reasonInput.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return PosDialogFragment.this.handleKeyEvent(event);
                }
            });
            ViewUtils.applySpinnerBorder(getContext(), paymentModeSpinner, settings);
            paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(getActivity(), fontSize, ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList())));
            LinearLayout cashLayout = (LinearLayout) this.customerDialog2.findViewById(R.id.llCash);
            // The current cash name shows only when there are at least two cash entries and the
            // label is not hidden. A cash id with no matching entry gives an empty name.
            if (cashEntries == null || cashEntries.size() <= 0) {
                cashLayout.setVisibility(8);
            } else if (cashEntries.size() <= 1 || PosSession.getInstance(getActivity()).isBankMatched()) {
                cashLayout.setVisibility(8);
            } else {
                cashLayout.setVisibility(0);
                TextView textView = (TextView) this.customerDialog2.findViewById(R.id.tvCash);
                textView.setTextSize(2, (float) fontSize);
                int selectedCashId = PosSession.getInstance(getActivity()).getCashId();
                String selectedCashName = "";
                Iterator it = cashEntries.iterator();
                while (true) {
                    if (it.hasNext()) {
                        Product product = (Product) it.next();
                        if (product.getCode() == selectedCashId) {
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
            ViewUtils.disableOutsideCancel(this.customerDialog2, settings, "WithdrawDialog");
            onDialogShown(this.customerDialog2, "WithdrawDialog");
            return;
        }
        ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), 0);
    }

   
    public void addExtraPayment(AppCompatDialog dialog) {
        // The counter grows on every call, but a row is added only while it is at most 4, giving
        // at most four extra rows.
        int i = this.fontSize + 1;
        this.fontSize = i;
        if (i <= 4) {
            LinearLayout extraPaymentContainer = (LinearLayout) dialog.findViewById(R.id.llExtraPayment);
            LinearLayout itemLayout = new LinearLayout(getActivity());
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; weight 1 shares the width evenly with
            // sibling rows.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
            layoutParams.setMargins(1, 0, 1, 0);
            itemLayout.setLayoutParams(layoutParams);
            // 1 is vertical, which puts the spinner above the amount.
            itemLayout.setOrientation(1);
            // This local shadows the field, which here counts rows.
            int fontSize = settings.getLayout().getDialogFontSize();
            if (fontSize == 0) {
                fontSize = 14;
            }
            // extra payment rows use ids 3000 + n for the spinner and 3100 + n for the amount
            Spinner itemSpinner = (Spinner) getLayoutInflater().inflate(R.layout.spinner_layout, null);
            // this.fontSize counts the extra rows here, so row n gets spinner id 3000 + n and
            // amount id 3100 + n. buildPaymentList reads ids 3001 + i and 3101 + i, so both sides
            // must change together.
            itemSpinner.setId(this.fontSize + 3000);
            LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
            spinnerParams.setMargins(0, 0, 0, 0);
            itemSpinner.setLayoutParams(spinnerParams);
            String defaultPaymentId = settings.getPaymentDefaultCode();
            boolean hasDefaultPayment = defaultPaymentId != null && !defaultPaymentId.trim().isEmpty();
            ViewUtils.applySpinnerBorder(getContext(), itemSpinner, settings);
            itemSpinner.setAdapter(ViewUtils.createStringAdapter(getActivity(), fontSize, ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList())));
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
                        if (paymentMethod.getCode().equals(defaultPaymentId)) {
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
            EditText amountField = new EditText(getActivity());
            ViewUtils.applyDecimalFormat(getActivity(), amountField, 0);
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
            amountField.setText(String.format("%." + PosSession.getInstance(getActivity()).getUserId() + "f", computeRemaining()));
            amountField.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // Totals are recalculated on every edit. An exception while the text is only
                // partly typed is logged instead of crashing.
                public void afterTextChanged(Editable s) {
                    PosDialogFragment.this.getActivity().runOnUiThread(new Thread(new Runnable() {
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
        if (PosSession.getInstance(getActivity()).isLoaded()) {
            final AlertDialog.Builder dialogBuilder = ViewUtils.applyTitle(new AlertDialog.Builder(getActivity(), R.style.AppTheme_DialogNoMargin), getActivity(), settings, "WithdrawToDialog", "");
            dialogBuilder.setView(getLayoutInflater().inflate(R.layout.dialog_withdrawal, null));
            if (this.activeDialog != null) {
                this.activeDialog.dismiss();
            }
            this.addressDialog = dialogBuilder.create();
            applyFullscreen(this.addressDialog);
            sizeDialogWindow(this.addressDialog, "WithdrawToDialog");
            this.addressDialog.show();
            buildButtonGrid(this.addressDialog, "WithdrawToDialog");
            int fontSize = settings.getLayout().getDialogFontSize();
            if (fontSize == 0) {
                fontSize = 14;
            }
            valueField = (EditText) this.addressDialog.findViewById(R.id.etValue);
            ViewUtils.applyDecimalFormat(getActivity(), valueField, 0);
            setupKeyboard(valueField, true, "WithdrawToDialog");
            paymentModeSpinner = (Spinner) this.addressDialog.findViewById(R.id.spinnerPaymentMode);
            reasonInput = (EditText) this.addressDialog.findViewById(R.id.etReason);
            setupKeyboard(reasonInput, true, "WithdrawToDialog");
            valueField.setTextSize(2, (float) fontSize);
            reasonInput.setTextSize(2, (float) fontSize);
            ViewUtils.applySpinnerBorder(getContext(), paymentModeSpinner, settings);
            paymentModeSpinner.setAdapter(ViewUtils.createStringAdapter(getActivity(), fontSize, ViewUtils.buildFilteredNames(false, paymentMethods, new ArrayList())));
            LinearLayout cashLayout = (LinearLayout) this.addressDialog.findViewById(R.id.llCash);
            if (cashEntries == null || cashEntries.size() <= 0) {
                cashLayout.setVisibility(8);
            } else if (cashEntries.size() <= 1 || PosSession.getInstance(getActivity()).isBankMatched()) {
                cashLayout.setVisibility(8);
            } else {
                cashLayout.setVisibility(0);
                TextView textView = (TextView) this.addressDialog.findViewById(R.id.tvCash);
                textView.setTextSize(2, (float) fontSize);
                int selectedCashId = PosSession.getInstance(getActivity()).getCashId();
                String selectedCashName = "";
                Iterator it = cashEntries.iterator();
                while (true) {
                    if (it.hasNext()) {
                        Product product = (Product) it.next();
                        if (product.getCode() == selectedCashId) {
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
            ViewUtils.applySpinnerBorder(getContext(), cashSpinner, settings);
            LinearLayout cashLayout2 = (LinearLayout) this.addressDialog.findViewById(R.id.llCash2);
            if (cashEntries == null || cashEntries.size() <= 0) {
                cashLayout.setVisibility(8);
            } else {
                cashLayout2.setVisibility(0);
                ArrayList<String> cashNames = new ArrayList<>();
                // The current cash is left out, so only other cash entries can be chosen as the
                // target.
                for (Product product : cashEntries) {
                    if (product.getCode() != PosSession.getInstance(getActivity()).getCashId()) {
                        cashNames.add(product.getName());
                    }
                }
                cashSpinner.setAdapter(ViewUtils.createSpinnerAdapter(getActivity(), fontSize, cashNames));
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
            ViewUtils.disableOutsideCancel(this.addressDialog, settings, "WithdrawToDialog");
            onDialogShown(this.addressDialog, "WithdrawToDialog");
            return;
        }
        ViewUtils.showToast(getActivity(), getResources().getString(R.string.error_partner), 0);
        throw new Exception(getResources().getString(R.string.error_partner));
    }

    
    public String buildPaymentList() throws Exception {
        // Returns an empty string, not an error, when the payment dialog is not on screen.
        if (this.nfceDialog == null || !this.nfceDialog.isShowing()) {
            return "";
        }
        String valueText = amountField3.getText().toString();
        // String.valueOf turns a null selection into the text "null", which passes the empty
        // check.
        String firstPaymentName = String.valueOf(paymentModeSpinner.getSelectedItem());
        if (firstPaymentName.isEmpty()) {
            ViewUtils.showToast(getActivity(), getString(R.string.error_payment_required), 1);
            throw new Exception(getString(R.string.error_payment_required));
        }
        // Each line is "name     amount\n" with five spaces. For example, the main row plus one
        // extra row gives "Cash     10.00\nCard     5.00\n". The first amount is taken from
        // the paid-value field.
        String paymentList = "" + String.format("%s     %s\n", firstPaymentName, valueText);
        int i = 0;
        while (i < this.fontSize) {
            int i2 = i + 1;
            Spinner spinner = (Spinner) this.nfceDialog.findViewById(i + 3001);
            int i3 = i + 3101;
            EditText valueView = (EditText) this.nfceDialog.findViewById(i3);
            ViewUtils.applyDecimalFormat(getActivity(), valueView, 0);
            // Ids with no row behind them, such as counts past four, are skipped.
            if (!(spinner == null || valueView == null)) {
                paymentList = paymentList + String.format("%s     %s\n", spinner.getSelectedItem(), valueView.getText().toString());
            }
            i = i2;
        }
        // The dialog closes only after the whole list is built. When the payment check throws, it
        // stays open.
        this.nfceDialog.dismiss();
        return paymentList;
    }

    /**
     * Each rejection shows a toast and then throws with the same message, so callers see every
     * failure as an exception. A delivery order missing its collect or drive-thru flag returns early
     * without throwing.
     */
    public void submitSale() throws Exception {
        if (PosSession.getInstance(getActivity()).hasOverdueCash()) {

            if (PosSession.getInstance(getActivity()).getSale().getItems().size() <= 0) {
                ViewUtils.showToast(
                        getActivity(),
                        getString(
                                R.string.stNoProductsError
                        ),
                        Toast.LENGTH_LONG
                );

                PaymentProcessor.getInstance(getActivity()).reset();

                throw new Exception(
                        getString(
                                R.string.stNoProductsError
                        )
                );
            } else {
                if (nfceDialog != null && nfceDialog.isShowing()) {
                    double cash;
                    // Commas become dots before parsing, so "12,50" reads as 12.5. Text that is
                    // not a number makes parseDouble throw NumberFormatException. A negative
                    // result skips payment collection entirely.
                    cash = Double.parseDouble(changeValueView.getText().toString().replace(",", "."));

                    if (cash >= 0) {
                        EditText etValor;
                        etValor = amountField3;
                        String strValor = etValor.getText().toString();

                        int idx;
                        boolean fail;

                        Spinner spinner = paymentModeSpinner;
                        String txt = String.valueOf(spinner.getSelectedItem());
                        if (txt.isEmpty()) {
                            ViewUtils.showToast(
                                    getActivity(),
                                    getString(
                                            R.string.error_payment_required
                                    ),
                                    Toast.LENGTH_LONG
                            );
                            throw new Exception(
                                    getString(
                                            R.string.error_payment_required
                                    )
                            );
                        } else {
                            fail = false;
                        }

                        ArrayList<PosPayment> payments;
                        payments = new ArrayList<>();

                        // idx stays 0 when no method name matches the selected label, so an
                        // unmatched label is recorded as payment id 0.
                        idx = 0;
                        for (PaymentMethod paym : paymentMethods) {
                            if (paym.getName().equals(txt)) {
                                idx = paym.getId();
                                break;
                            }
                        }

                        EditText valView = etValor;
                        if (valView.getText().toString().isEmpty()) {
                            valView.setError(getString(R.string.error_field_required));
                            fail = true;
                        }

                        // Throws with no message after marking and focusing the empty amount
                        // field.
                        if (fail) {
                            etValor.requestFocus();
                            throw new Exception();
                        }

                        PosPayment firstPay;
                        firstPay = new PosPayment();
                        firstPay.setPayment(idx);
                        firstPay.setValue(Double.parseDouble(strValor.replace(",", ".")));
                        // The main fields always give the first entry, so extra rows follow it in
                        // screen order.
                        payments.add(firstPay);

                        // Extra payment rows: method spinners start at id 3001, amount fields at id 3101
                        PosPayment payment2;
                        String label;
                        int pos = 0;
                        // Runs fontSize times. Row pos pairs ids 3001+pos and 3101+pos, so row 2
                        // uses 3003 and 3103.
                        for (; pos < fontSize; pos++) {
                            spinner = (Spinner) nfceDialog.findViewById(pos + 3001);
                            etValor = nfceDialog.findViewById(pos + 3101);
                            ViewUtils.applyDecimalFormat(getActivity(), etValor, 0);

                            // A row whose spinner or amount field is not found is skipped without
                            // failing.
                            if (spinner != null && etValor != null) {
                                label = String.valueOf(spinner.getSelectedItem());
                                strValor = etValor.getText().toString();

                                idx = 0;
                                for (PaymentMethod paymentMethod : paymentMethods) {
                                    if (paymentMethod.getName().equals(label)) {
                                        idx = paymentMethod.getId();
                                        break;
                                    }
                                }

                                payment2 = new PosPayment();
                                payment2.setPayment(idx);
                                payment2.setValue(Double.parseDouble(strValor.replace(",", ".")));

                                payments.add(payment2);
                            }
                        }

                        // Reached only while the dialog is showing and the change value is
                        // non-negative.
                        PaymentProcessor.getInstance(getActivity()).assignPayments(payments);
                    }
                }

                if (!confirmed) {
                    OpenComanda selected = OrderOperations.getInstance(getActivity()).getSelected();
                    if (selected == null) {
                        // nothing selected
                    } else {
                        // A closed order passes on to payment handling. Only a finished order is
                        // rejected.
                        if (selected.getStatus() == PosConstants.ActivationState.CLOSED.getCode()
                                || selected.getStatus()
                                == PosConstants.ActivationState.FINISHED.getCode()
                        ) {
                            if (selected.getStatus()
                                    == PosConstants.ActivationState.FINISHED.getCode()
                            ) {
                                ViewUtils.showToast(
                                        getActivity(),
                                        getString(
                                                R.string
                                                        .ErrorFinishAlreadyFinished
                                        ),
                                        Toast.LENGTH_LONG
                                );

                                throw new Exception(
                                        getString(
                                                R.string.ErrorFinishAlreadyFinished
                                        )
                                );
                            }
                        } else {
                            // Delivery, logged delivery and iFood orders need both the collect and
                            // the drive-thru flag. Otherwise nextStep becomes 3, the driver dialog opens and
                            // nothing below runs.
                            if (selected.getType()
                                    == PosConstants.OrderType.DELIVERY.getCode()
                                    || selected.getType()
                                    == PosConstants.OrderType.DELIVERY_LOG.getCode()
                                    || selected.getType()
                                    == PosConstants.OrderType.IFOOD.getCode()
                            ) {
                                boolean collectMissing = !selected.isCollect();
                                boolean driveThruMissing = !selected.isDriveThru();

                                if (collectMissing || driveThruMissing) {
                                    nextStep = 3;
                                    showDriverDialog();
                                    return;
                                }
                            }
                        }
                    }
                } else {
                    // confirmed is one-shot. It is cleared here so the next call checks the order
                    // again.
                    confirmed = false;
                    // busy reopens the driver dialog with step 0. Otherwise the current order is
                    // closed and the product filter is cleared.
                    if (busy) {
                        busy = false;
                        nextStep = 0;
                        showDriverDialog();
                    } else {
                        OrderOperations.getInstance(getActivity()).closeOrder(
                                OrderOperations.getInstance(getActivity()).getCount()
                        );
                        filterProducts("");
                    }
                }

                ArrayList<PendingPayment> payments;
                payments = PaymentProcessor.getInstance(getActivity()).getPaymentSummary();
                if (payments.size() > 0) {
                    String tag;

                    Iterator<PendingPayment> iterator = payments.iterator();
                    while (iterator.hasNext()) {
                        PendingPayment pending = iterator.next();
                        // The tag joins the fixed prefix and the id, so id 7 gives
                        // "WaitPaymentDialog7".
                        tag = String.format(
                                "%s%s",
                                "WaitPaymentDialog",
                                pending.getId()
                        );

                        // The current entry leaves the list before its dialog opens, so
                        // showInfoDialog receives only the entries after it.
                        iterator.remove();
                        if (hasItemNamed(tag)) {
                            showInfoDialog(
                                    tag,
                                    pending.getAmount(),
                                    payments,
                                    pending.isPix(),
                                    pending.isCard()
                            );
                            // Only the first entry whose tag matches opens a dialog. Each earlier
                            // non-matching entry triggers showOkDialog.
                            break;
                        } else {
                            showOkDialog();
                        }
                    }

                    // Returns once pending payments exist, whether or not any tag matched.
                    return;
                } else {
                    showOkDialog();
                }
            }
        } else {
            // A session that is not ready reports either that cash is not opened or that it must
            // be closed, depending on hasOverdueCash.
            if (!PosSession.getInstance(getActivity()).hasOverdueCash()) {
                ViewUtils.showToast(
                        getActivity(),
                        getString(
                                R.string.stCashNotOpenedError
                        ),
                        Toast.LENGTH_LONG
                );

                throw new Exception(
                        getString(
                                R.string.stCashNotOpenedError
                        )
                );
            } else {
                ViewUtils.showToast(
                        getActivity(),
                        getString(
                                R.string.stCashMustCloseError
                        ),
                        Toast.LENGTH_LONG
                );

                throw new Exception(
                        getString(
                                R.string.stCashMustCloseError
                        )
                );
            }
        }
    }

    public void onDialogShown(
            AppCompatDialog dialog,
            String tag
    ){
        long timeout;
        final Handler mHandler;
        // Kept in an array so the anonymous Runnable can read it from a final local.
        final long[] timeoutEnd = {0};

        timeout = ViewUtils.getTimeoutMillis(
                settings,
                tag
        );

        // A timeout of 0 leaves the dialog up until something else dismisses it.
        if (timeout != 0) {
            timeoutEnd[0] = System.currentTimeMillis() + timeout;
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one.
            mHandler = new Handler();

            // Polls every second and dismisses the dialog once the timeout has passed
            mHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The deadline is checked only on one-second ticks, so a 2500 ms
                            // timeout dismisses at about 3000 ms.
                            if (System.currentTimeMillis() < timeoutEnd[0]) {
                                mHandler.postDelayed(
                                        this,
                                        1000
                                );
                            } else {
                                // A dialog already dismissed elsewhere is left alone.
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        }
                    },
                    1000
            );
        }
    }

    public void refreshSummary() {
        // Decimal places come from getValueDecimalPlaces, so a limit of 2 shows 12.5 as "12.50".
        // String.format uses the default locale, which may make the separator a comma.
        totalText.setText(
                String.format(
                        "%." + PosSession.getInstance(getActivity()).getValueDecimalPlaces() + "f",
                        sumItemTotals())
        );

        String items = summarizeItems();
        itemsView.setText(items);

        // With an action button, the order name goes on the button. Without one, the root layout
        // is shown or hidden instead.
        if (actionButton != null) {
            OpenComanda order = OrderOperations.getInstance(getActivity()).getSelected();
            if (order != null) {
                actionButton.setText(
                        order.getName()
                );
            } else {
                actionButton.setText("");
            }
        } else {
            OpenComanda order = OrderOperations.getInstance(getActivity()).getSelected();
            if (order != null) {
                rootLayout.setVisibility(View.VISIBLE);
                orderInfoView.setText(
                        order.getName()
                );
            } else {
                rootLayout.setVisibility(View.GONE);
                orderInfoView.setText("");
            }
        }

        isNewEntry = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.phone_layout_products_only, container, false);

        // immersive sticky full screen
        getActivity().getWindow().getDecorView().setSystemUiVisibility(5894);
        final View decorView = getActivity().getWindow().getDecorView();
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
        toolbar.setContentInsetsAbsolute(0, 0);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar); // substitui actionbar

        if(((AppCompatActivity)getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
        settings = PosSession.getInstance(view.getContext()).getSettings();

        if(settings.getPowerdownMode() == 1){
            // Powerdown mode 1 keeps the display awake for as long as this window is visible.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // The value goes to Color.parseColor, for example "#FF5722". An unparseable string throws
        // IllegalArgumentException, which is caught, so the layout colours stay unchanged. If the
        // toolbar call throws, the main layout is not coloured either.
        if(settings.getProductWindowColor() != null && !settings.getProductWindowColor().isEmpty()){
            try{
                toolbar.setBackgroundColor(Color.parseColor( settings.getProductWindowColor() ));
                CoordinatorLayout mainLayout = view.findViewById(R.id.Main);
                mainLayout.setBackgroundColor(Color.parseColor(settings.getProductWindowColor()));
            }catch(Exception ex){
                    ex.printStackTrace();
            }
        }

        paymentMethods = PosSession.getInstance(getActivity()).getPaymentConditions();
        cashEntries = PosSession.getInstance(getActivity()).getCashAccounts();
        clients = PosSession.getInstance(getActivity()).getOrganizations();
        clientList = PosSession.getInstance(getActivity()).getOrganizationSummaries();
        enabledItems = PosSession.getInstance(getActivity()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());

        productGrid = view.findViewById(R.id.gvProducts);

        // A single value does two jobs here. Any value of 0 or less hides the category panel. A
        // positive value also becomes the strip's height in pixels, so 120 gives a 120 px scroll
        // row.
        hasCatalog = settings.getProductWindowGroupsHeight() > 0;

        LinearLayout catalogPanel = view.findViewById(R.id.llGroupsWrapper);
        int catalogHeight = 0;
        if(hasCatalog){
            categoryList = view.findViewById(R.id.gvGroups);

            bottomBar = view.findViewById(R.id.llGroups);
            stretch = bottomBar.getLayoutParams();
            HorizontalScrollView hcaTScroll = view.findViewById(R.id.hsvGroups);
            catalogHeight = settings.getProductWindowGroupsHeight();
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


        categories = PosSession.getInstance(getActivity()).getProductGroups();
        catalogStore = PosSession.getInstance(getActivity()).getFirstGroupOrder();
        allProducts = PosSession.getInstance(getActivity()).getProductSummaries();

        barcodes = PosSession.getInstance(getActivity()).getBarcodes();
        searchEntries = PosSession.getInstance(getActivity()).getProductOptions();


        // Matches the category name ignoring case, and the first match wins. If nothing matches,
        // filterType keeps its current value, which is 0 on a new instance.
        if(settings.getProductWindowBaseGroupCode() != null && !settings.getProductWindowBaseGroupCode().isEmpty()){

            for(int i =0; i < categories.size(); i++){

                if(categories.get(i).getName().toUpperCase().equals(settings.getProductWindowBaseGroupCode().toUpperCase())){
                    filterType = categories.get(i).getId();
                    break;
                }
            }

        }


        backCategoryId = 0;
        currentCategoryId = 0;

        if(hasCatalog){
            PosSession.getInstance(getActivity()).checkBaseGroup(filterType);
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
                    searchEntriesTemp.add(new ProductOption(allProducts.get(i).getCode(), allProducts.get(i).getMessage(), allProducts.get(i).getAuthorizationCode(), allProducts.get(i).getReceiptId(), allProducts.get(i).getPaymentMode()));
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
        if(settings == null || settings.getLayout() == null || settings.getLayout().getButtons() == null){
            PosSession.getInstance(getActivity()).loadXmlConfigs();
            settings = PosSession.getInstance(getActivity()).getSettings();
        }
        if(settings != null && settings.getLayout() != null){
            // The first ButtonStyle of type 0 supplies the column index and card width. If there
            // is none, both stay 0.
            for(int i = 0; i < settings.getLayout().getButtons().size(); i++){
                if(((ButtonStyle) settings.getLayout().getButtons().get(i)).getId() == 0){
                    columnIndex = ((ButtonStyle) settings.getLayout().getButtons().get(i)).getHeight();
                    cardWidth = ((ButtonStyle) settings.getLayout().getButtons().get(i)).getWidth();
                    break;
                }
            }
        }


        reloadGrids();


        ImageView logoView = view.findViewById(R.id.orderListLogo);

        Bitmap logoBitmap = null;

        try{
            // The logo is optional. A missing or unreadable file is caught and the view keeps its
            // layout image. A null bitmap from decodeStream is skipped below.
            FileInputStream fis = getActivity().openFileInput("logo-black.png");
            logoBitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        }catch(Exception ex){
            ex.printStackTrace();
        }

        if(logoBitmap != null){
            logoView.setImageBitmap(logoBitmap);
        }

        progressOverlay = new ProgressOverlay(getActivity());


        totalText = (TextView)view.findViewById(R.id.tvTotal);
        itemsView = (TextView)view.findViewById(R.id.tvItems);
        discountView = (TextView)view.findViewById(R.id.tvDiscount);
        rootLayout = view.findViewById(R.id.llOrderInfo);
        orderInfoView = view.findViewById(R.id.tvOrderInfo);

        // 0 means unset and falls back to 14 sp. Values and their labels share one size so rows
        // line up.
        int limit = settings.getProductWindowFontSize();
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

        if(settings.isProductWindowSearchProductCode() || settings.isProductWindowSearchProductDescription() ||
                settings.isProductWindowSearchProductEan()){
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
            int searchTextSize = settings.getProductWindowSearchProductFontSize();
            if(searchTextSize == 0)
                searchTextSize = 14;
            productField.setTextSize(TypedValue.COMPLEX_UNIT_SP, searchTextSize);

            ArrayList<PaymentTransaction> transacoes = PosSession.getInstance(getActivity()).getProducts();
            if(settings.getProductWindowSearchProductMode() != PosConstants.SearchDisplayMode.NONE.getCode()){

                if(settings.getProductWindowSearchProductMode() == PosConstants.SearchDisplayMode.FILTER.getCode()){
                    // set dynamic filter search product
                    productField.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            String query = s.toString();

                            if(!query.isEmpty()){
                                    refreshItems(query);
                            }else{
                                reloadGrids();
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
                    if(settings.getProductWindowSearchProductMode() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION_PRICE.getCode()
                            || settings.getProductWindowSearchProductMode() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION_PRICE.getCode() ){

                        if(settings.isProductWindowSearchProductCode()){
                            for(int i = 0; i < searchEntries.size(); i++){
                                // Each entry reads "label - price R$". The price uses
                                // getValueDecimalPlaces() decimals, so a limit of 2 with amount 3.5
                                // gives "3.50", or "3,50" under a comma-decimal default locale.
                                valuesList.add(searchEntries.get(i).getName()+ " - " +
                                        String.format("%."+ PosSession.getInstance(getActivity()).getValueDecimalPlaces()+ "f",
                                                priceOf(transacoes, searchEntries.get(i).getId())) + " R$" );
                            }
                        }else{
                            for(int i = 0; i < searchEntries.size(); i++){
                                valuesList.add(searchEntries.get(i).getDescription() + " - " +
                                        String.format("%."+ PosSession.getInstance(getActivity()).getValueDecimalPlaces()+ "f",
                                                priceOf(transacoes, searchEntries.get(i).getId())) + " R$" );
                            }
                        }


                    }else if(settings.getProductWindowSearchProductMode() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION.getCode()
                            || settings.getProductWindowSearchProductMode() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION.getCode() ){

                        if(settings.isProductWindowSearchProductCode()){
                            for(int i = 0; i < searchEntries.size(); i++){
                                valuesList.add(searchEntries.get(i).getName());
                            }
                        }else{
                            for(int i = 0; i <  searchEntries.size(); i++){
                                valuesList.add(searchEntries.get(i).getDescription());
                            }
                        }

                    }


                    if(settings.getProductWindowSearchProductMode() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION.getCode() ||
                            settings.getProductWindowSearchProductMode() == PosConstants.SearchDisplayMode.DROPDOWN_DESCRIPTION_PRICE.getCode()){
                        // auto complete
                        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>( getActivity(),
                                R.layout.dropdown_item, R.id.text1, valuesList.toArray());

                        productField.setAdapter(adapter);
                        productField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                                clearSearchFocus();
                                String itemValue = adapter.getItemAtPosition(position).toString();
                                // Takes the text before the first " - " to undo the price suffix
                                // added when the list was built. The match uses name or
                                // description by the same isProductWindowSearchProductCode()
                                // choice as the list.
                                String name = itemValue.split(" - ")[0];
                                productField.setText("");

                                for(int i =0; i < searchEntries.size(); i++){
                                    if(name.equals(settings.isProductWindowSearchProductCode() ? searchEntries.get(i).getName() : searchEntries.get(i).getDescription())){

                                        // The chosen id is passed to handleCartItem as the only
                                        // element of itemIds.
                                        itemIds.clear();
                                        itemIds.add(searchEntries.get(i).getId());
                                        addProduct(0);
                                        break;
                                    }
                                }
                            }
                        });

                    }else if(settings.getProductWindowSearchProductMode() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION.getCode() ||
                            settings.getProductWindowSearchProductMode() == PosConstants.SearchDisplayMode.FULLSCREEN_DROPDOWN_DESCRIPTION_PRICE.getCode()) {
                        // full screen dropdown
                    } else if(settings.getProductWindowSearchProductMode() == PosConstants.SearchDisplayMode.SEARCH_DIALOG.getCode()){
                       // search dialog
                    }




                }

            }




            // A view holds one OnKeyListener, so when isProductWindowSearchProductEan() is set this
            // replaces the handleKeyEvent listener set above for this field.
            if(settings.isProductWindowSearchProductEan()){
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
                                        addProduct(0);
                                        productField.setText("");

                                        try{
                                            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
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
                                    ViewUtils.showToast(getActivity(),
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
        int currentImagesInRow = settings.getLayout().getButtonProductWidth();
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
                addProduct(itemId);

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

                    PosSession.getInstance(getActivity()).resetFiscalSettings();
                    reloadGrids();

                }
            });
        }

        buildProductButtons(view, catalogHeight);


        // Key events arrive as local broadcasts with the action "KEY_DOWN" and go to keyReceiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(keyReceiver, new IntentFilter("KEY_DOWN"));

        runDialogCommands("ProductWindow", "");


        return view;
    }
}
