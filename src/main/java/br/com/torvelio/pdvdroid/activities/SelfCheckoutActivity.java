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
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.graphics.drawable.Drawable;
import android.widget.Space;
import android.text.Html;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.Spanned;
import android.view.InputDevice;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import org.json.JSONArray;
import org.json.JSONObject;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.com.torvelio.pdvdroid.R;
import app.sync.ButtonEntry;
import app.sync.Category;
import app.sync.CancelReason;
import app.sync.CategoryTree;
import app.sync.IdLabel;
import app.sync.PaymentMethod;
import app.sync.PaymentProcessor;
import app.sync.PosSession;
import app.sync.SettingsDialog;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.ViewUtils;
import app.grid.TextGridItem;
import app.grid.TextGridAdapter;
import app.sync.PosConstants;
import app.sync.ProductOptionDialog;
import app.sync.Limit;
import app.sync.TransactionResponse;
import app.sync.ButtonConfig;
import app.sync.ButtonStyle;
import app.sync.IconFonts;
import app.sync.SaleItem;
import app.grid.CategoryGridAdapter;
import app.grid.GridAdapter;
import app.grid.CatalogItem;
import app.grid.ItemRow;
import app.grid.GridItem;
import app.grid.OrderItemAdapter;
import app.sync.TreeNode;
import app.sync.AppUtils;
import app.sync.PosPayment;
import app.sync.Organization;
import app.sync.PaymentDetails;
import app.sync.PosScreenListener;
import app.sync.SaleTicket;
import app.grid.PaymentSpinnerAdapter;
import app.sync.ReceiptTemplate;
import app.sync.PendingPayment;
import app.sync.FiscalTextUtils;
import app.sync.ReceiptPayment;

public class SelfCheckoutActivity extends WaitPaymentActivity {

    private volatile boolean dialogShowing = false;
    private boolean flashlightOn;
    private boolean pendingRefresh;
    private LinearLayout detailsLayout2;
    private ListView productList;
    private double currentItemPrice = 0.0;
    private ArrayList<ButtonEntry> buttonEntries = new ArrayList<>();
    private Spinner saleSpinner;
    private TextView totalView;
    private int baseSize;
    private int lastPosition;
    private ArrayList<TransactionResponse> items;
    private ArrayList<PaymentMethod> paymentMethods;
    private int paymentMethodId = 0;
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
    private AppCompatDialog itemDialog;
    private AppCompatDialog paymentDialog;
    private AppCompatDialog itemAmountDialog;
    private AppCompatDialog discountDialog;
    private AppCompatDialog observationDialog;
    private AppCompatDialog priceDialog;
    private AppCompatDialog cancelDialog;
    private AppCompatDialog editOptionsDialog;
    private AppCompatDialog checkoutDialog;
    private AppCompatDialog loginDialog;
    private AppCompatDialog errorDialog;
    private AppCompatDialog passwordDialog;
    public static Activity currentActivity;
    /**
     * Being static, this value is shared by every instance of the activity for the life of the
     * process.
     */
    static ReceiptData xmlConfig;
    private LinearLayout actionBarLayout;
    private Runnable dismissRunnable;
    private Handler handler;
    private EditText emailInput;
    private TextView paymentTotalText;
    private TextView paymentItemsText;
    private TextView paymentDiscountText;
    private int contentHeight;
    private String deferredCommands;
    private int selectedIndex;
    private ProgressOverlay cancelGuard;
    private EditText discountInput;
    private EditText quantityInput;
    private EditText priceInput;
    private String pendingDialogTag;
    private ArrayList<CancelReason> cancelableSales;
    private boolean hasGroups;
    private String barcodeBuffer = "";
    private EditText passwordField;
    private TextView itemQuantityInfo;
    private TextView itemPriceInfo;
    public boolean isNewItem;
    private ArrayList<Limit> optionItems;
    private EditText quantityField;
    private EditText observationField;
    private ArrayList<Integer> comboIndexes;
    private ViewGroup.LayoutParams gridLayoutParams;
    private ArrayList<Integer> selectedIds;
    private ArrayList<Integer> gridItemIds;
    private int visibleCount = 10;
    private GridView itemGrid;
    private AppCompatDialog scanDialog;
    private AppCompatDialog emailDialog;
    private AppCompatDialog cancelNfceDialog;
    private ProductOptionDialog keypadView;
    private static final String ID_PRODUCT_VIEW = "ProductWindow";
    private static final String ID_MAIN_VIEW = "MainWindow";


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
                itemQuantityInfo.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", current));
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
                    itemPriceInfo.setText("R$ " + String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", total));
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
                field.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", current));
                return;
            }

            // The session amount is only reduced while it is positive, and it is clamped at 0.
            // After that the sale item and the totals are refreshed.
            if (PosSession.getInstance(this).getFiscalSettings().getDiscount() > 0) {
                double current = PosSession.getInstance(this).getFiscalSettings().getDiscount() - value;
                if (current < 0) current = 0;
                PosSession.getInstance(this).getFiscalSettings().setDiscount(current);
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
                field.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", current));
                return;
            }

            if (PosSession.getInstance(this).getFiscalSettings().getTotal() > 0) {
                double current = PosSession.getInstance(this).getFiscalSettings().getTotal() - value;
                if (current < 0) current = 0;
                PosSession.getInstance(this).getFiscalSettings().setTotal(current);
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).updateSaleItem();
                refreshTotals();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Collects the products of the selected category and of its subcategories, down to four levels.
    private ArrayList<TransactionResponse> getCategoryProducts() {
        ArrayList<TransactionResponse> result = new ArrayList<>();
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
                if (items.get(i).getCardType() == categoryId) {
                    result.add(items.get(i));
                }
            }

            JSONArray rootChildren = new JSONArray(menuData.getTree());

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
                        if (items.get(k).getCardType() == secondLevelId) {
                            result.add(items.get(k));
                        }
                    }

                    JSONArray secondLevelChildren = secondLevel.optJSONArray("children");
                    if (secondLevelChildren != null) {
                        for (int k = 0; k < secondLevelChildren.length(); k++) {
                            JSONObject thirdLevel = secondLevelChildren.optJSONObject(k);
                            int thirdLevelId = thirdLevel.optInt("id", 0);

                            for(int l = 0; l < items.size(); l++) {
                                if (items.get(l).getCardType() == thirdLevelId) {
                                    result.add(items.get(l));
                                }
                            }

                            JSONArray thirdLevelChildren = thirdLevel.optJSONArray("children");
                            if (thirdLevelChildren != null) {
                                for (int l = 0; l < thirdLevelChildren.length(); l++) {
                                    JSONObject fourthLevel = thirdLevelChildren.optJSONObject(l);
                                    int fourthLevelId = fourthLevel.optInt("id", 0);

                                    for(int m = 0; m < items.size(); m++) {
                                        if (items.get(m).getCardType() == fourthLevelId) {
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
                                                if (items.get(n).getCardType() == leafId) {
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
        // The total uses getValueDecimalPlaces, while the item summary uses getQuantityDecimalPlaces. These are
        // separate settings.
        paymentTotalText.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", total));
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
        for (int i = 0; i < xmlConfig.getDialogs().size(); i++) {
            if(xmlConfig.getDialogs().get(i).getContextLabel().equals(name))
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
        return PosSession.getInstance(this).getSale().getItems().size() + " (" + String.format("%." + PosSession.getInstance(this).getQuantityDecimalPlaces() + "f", aux) + ")";
    }

    private ArrayList<TransactionResponse> getSortedCategoryProducts() {
        ArrayList<TransactionResponse> products = getCategoryProducts();
        // The list is sorted by descending price. Collections.sort is stable, so products with
        // equal prices keep their collection order.
        Collections.sort(products, new Comparator<TransactionResponse>() {
            @Override
            public int compare(TransactionResponse left, TransactionResponse right) {
                return Double.compare(right.getAmount(), left.getAmount());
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

    private void applyFullscreenFlags(AppCompatDialog dialog) {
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

        int size = xmlConfig.getProductWindowFontSize();
        // A size of 0 means not configured, and 42sp is used instead.
        if (size == 0) {
            size = 42;
        }
        TextView text = findViewById(R.id.tvScan);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        String nfeKey = xmlConfig.getProductWindowText();
        if (nfeKey != null && !nfeKey.isEmpty()) {
            text.setText(nfeKey);
        }

        ImageView image = findViewById(R.id.ivScan);
        String address = xmlConfig.getProductWindowImage();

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
        visibleCount = xmlConfig.getLayout().getDialogCloseTimer();
        gridItemIds = new ArrayList<>();
        comboIndexes = new ArrayList<>();

        LinearLayout root = findViewById(R.id.llMainWindow);
        String mark = xmlConfig.getMainWindowColor();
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

        String phone = xmlConfig.getProductWindowColor();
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

        paymentMethods = PosSession.getInstance(this).getPaymentConditions();
        categoryList = PosSession.getInstance(this).getProductGroups();
        menuData = PosSession.getInstance(this).getFirstGroupOrder();
        items = PosSession.getInstance(this).getProductSummaries();
        groupList = PosSession.getInstance(this).getBarcodes();

        ArrayList<TransactionResponse> visibleProducts = new ArrayList<>();
        ArrayList<IdLabel> groups = new ArrayList<>();

        // Only products whose category appears in the category tree are kept. Products with a
        // non-empty name also become entries in the new group list.
        for(int i = 0; i < items.size(); i++) {
            if (!isInCategoryTree(items.get(i).getCardType())) {
                continue;
            }

            visibleProducts.add(items.get(i));

            if (items.get(i).getReceipt() != null && !items.get(i).getReceipt().isEmpty()) {
                groups.add(new IdLabel(items.get(i).getCode(), items.get(i).getReceipt()));
            }
        }

        // Both lists are replaced here, so every step below sees only the filtered products.
        items = visibleProducts;
        groupList = groups;

        productList = (ListView) findViewById(R.id.lvItens);

        paymentTotalText = findViewById(R.id.tvTotal);
        paymentItemsText = findViewById(R.id.tvItems);
        paymentDiscountText = findViewById(R.id.tvDiscount);

        int size = xmlConfig.getMainWindowFontSize();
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

        // The configuration is reloaded when it or its button style list is absent.
        boolean loadConfig = xmlConfig == null || xmlConfig.getLayout() == null || xmlConfig.getLayout().getButtons() == null;

        if (loadConfig) {
            PosSession.getInstance(this).loadXmlConfigs();
            xmlConfig = PosSession.getInstance(this).getSettings();
        }

        if (xmlConfig != null && xmlConfig.getLayout() != null) {
            for (int id = 0; id < xmlConfig.getLayout().getButtons().size(); id++) {
                // Only the first layout button style numbered 0 sets baseSize (its width) and
                // lastPosition (its height). Any later ones are ignored.
                if (xmlConfig.getLayout().getButtons().get(id).getId() == 0) {
                    baseSize = xmlConfig.getLayout().getButtons().get(id).getWidth();
                    lastPosition = xmlConfig.getLayout().getButtons().get(id).getHeight();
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

                runEventSettings("LineSelected", 0, 0);
            }
        });

        // Returning true consumes the long click, so the same touch does not also fire the item
        // click.
        productList.setOnItemLongClickListener((parent, view, position, id) -> {
            showObservationDialog(position);
            return true;
        });

        int columnWidth = xmlConfig.getLayout().getButtonProductWidth();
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

            // The overlay is shown while processSaleOrGiftOperation runs.
            cancelGuard.show();

            if (PaymentProcessor.getInstance(SelfCheckoutActivity.this).processSaleOrGiftOperation(true, payment)) {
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

	public void showEditOptions() {
		if (editOptionsDialog == null || !editOptionsDialog.isShowing()) {
			// The selection starts empty on every opening; nothing is rebuilt while the dialog is
			// already showing.
			selectedIds = new ArrayList<>();
			Builder builder = new Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin);
			LayoutInflater inflater = getLayoutInflater();
			View dialogLayout = inflater.inflate(R.layout.dialog_grill_alt, null);

			itemGrid = dialogLayout.findViewById(R.id.gvProductGrill);
			optionItems = new ArrayList<>();
			ArrayList<TextGridItem> gridItems = new ArrayList<>();
			double price = 0;
			int barType = 0;
			String barDesc = "";
			byte[] bitmapIcon = null;

			// If several entries match the session product, the last one sets the name, price,
			// type and icon, but the options of every match are added to the grid. With no match
			// the grid is empty, the name is "" and the price is 0.
			for (int j = 0; j < items.size(); j++) {
				if (items.get(j).getCode() == PosSession.getInstance(this).getFiscalSettings().getInstallmentCount()) {
					optionItems = items.get(j).getEntries();
					barDesc = items.get(j).getAuthorizationCode();
					barType = items.get(j).getItemCount();
					price = items.get(j).getAmount();
					bitmapIcon = items.get(j).getSignature();
					for(int k = 0; k < optionItems.size(); k++){
						gridItems.add(new TextGridItem(optionItems.get(k).getId(), optionItems.get(k).getCode(), optionItems.get(k).getMin()));
					}
				}
			}

			itemType = barType;
			// Multiple choice only for PRODUCT_OPTIONS; other types keep the grid's default choice
			// mode.
			if (barType == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
				itemGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
			}
			
			builder.setView(dialogLayout);
			editOptionsDialog = builder.create();
			applyFullscreenFlags(editOptionsDialog);
			positionDialog(editOptionsDialog, "EditOptionsDialog");
			editOptionsDialog.show();

			applyDialogLayout(editOptionsDialog, "EditOptionsDialog");

			// The font size falls back in order: the ItemDialog max length, then the layout
			// rounding, then 14 sp. For example, 0 and 0 give 14, and 0 and 18 give 18.
			int tamparamA = ViewUtils.getMaxLength(xmlConfig, "ItemDialog"), font = 0;
			tamparamA = tamparamA == 0 ? xmlConfig.getLayout().getDialogFontSize() : tamparamA;

			// Looked up only after show(), because the dialog installs its content view when first
			// shown and the lookups would return null before that.
			ImageView imgIcon = editOptionsDialog.findViewById(R.id.ivItem);
			TextView itemName = editOptionsDialog.findViewById(R.id.tvItemName);
			itemPriceInfo = editOptionsDialog.findViewById(R.id.tvItemPriceInfo);
			font = tamparamA == 0 ? 14 : tamparamA;
			itemName.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);
			itemPriceInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, font);

			itemName.setText(barDesc);
			// The decimal places come from the session, so 2 places turn 12.5 into "R$ 12.50". The
			// separator follows the default locale, so it may print "12,50".
			itemPriceInfo.setText("R$ " + String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", Double.valueOf(price)));

			// The icon is decoded only from a non-empty byte array; otherwise the layout's image
			// stays.
			if (bitmapIcon != null && bitmapIcon.length > 0) {
				imgIcon.setImageBitmap(BitmapFactory.decodeByteArray(bitmapIcon, 0, bitmapIcon.length));
			}

			TextGridAdapter adapter = new TextGridAdapter(this, gridItems, xmlConfig);
			itemGrid.setAdapter(adapter);
			itemGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View clicked, int position, long id) {
					toggleOption(editOptionsDialog, position, clicked);
				}
			});

			dismissAfterDelay(editOptionsDialog, "EditOptionsDialog");
			ViewUtils.disableOutsideCancel(editOptionsDialog, xmlConfig, "EditOptionsDialog");
			executeFunction("EditOptionsDialog", "");
		}
	}

	@Override
	public void onBackPressed() {
		new Builder(this).setMessage(getString(R.string.exit_message)).setPositiveButton(getString(R.string.stYes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						SelfCheckoutActivity.super.onBackPressed();
					}
				}).setNegativeButton(getString(R.string.stNo), null)
				.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static reference that lets other screens reach this instance.
		currentActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// layoutInDisplayCutoutMode exists only from API 28.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			getWindow().setAttributes(lp);
		}
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		final View decorView = getWindow().getDecorView();
		// Reapplies the immersive flags whenever the system bars come back, which shows up as the
		// FULLSCREEN bit being cleared.
		decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
							decorView.setSystemUiVisibility(
									View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
											View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
											View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
											View.SYSTEM_UI_FLAG_FULLSCREEN |
											View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
											View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
						}
					}
				});
		setContentView(R.layout.activity_selfcheckout_layout);

		xmlConfig = PosSession.getInstance(this).getSettings();
		// The screen is kept awake only when the powerdown mode is 1.
		if (xmlConfig.getPowerdownMode() == 1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		cancelGuard = new ProgressOverlay(this);
		initViews();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		hideKeyboard();

		// fechando activity anterior (que seria a MainActivity)
		try {
			// A failure while finishing the previous screen is logged and startup continues.
			if(MainActivity.currentActivity != null) {
				MainActivity.currentActivity.finish();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		handler = new Handler();
		// Each run closes only the first showing dialog in this order, so nested dialogs close one
		// per run from the top. When nothing is showing, the screen goes back to the product
		// window with the selection cleared.
		dismissRunnable = new Runnable() {
			@Override
			public void run() {
				if (itemDialog != null  && itemDialog.isShowing()) {
					itemDialog.dismiss();
				} else if (passwordDialog != null  && passwordDialog.isShowing()) {
					passwordDialog.dismiss();
				} else if (paymentDialog != null  && paymentDialog.isShowing()) {
					paymentDialog.dismiss();
				} else if (cancelDialog != null  && cancelDialog.isShowing()) {
					cancelDialog.dismiss();
				} else if (itemAmountDialog != null  && itemAmountDialog.isShowing()) {
					itemAmountDialog.dismiss();
				} else if (discountDialog != null  && discountDialog.isShowing()) {
					discountDialog.dismiss();
				} else if (editOptionsDialog != null  && editOptionsDialog.isShowing()) {
					editOptionsDialog.dismiss();
				} else if (observationDialog != null  && observationDialog.isShowing()) {
					observationDialog.dismiss();
				} else if (priceDialog != null  && priceDialog.isShowing()) {
					priceDialog.dismiss();
				} else if (cancelNfceDialog != null  && cancelNfceDialog.isShowing()) {
					cancelNfceDialog.dismiss();
				} else if (keypadView != null  && keypadView.isShowing()) {
					keypadView.cancelSelection();
				} else if (loginDialog != null  && loginDialog.isShowing()) {
					loginDialog.dismiss();
				} else if (checkoutDialog != null  && checkoutDialog.isShowing()) {
					checkoutDialog.dismiss();
					pendingStep = 0;
					currentId = 0;
					refreshGrid("ProductWindow");
					showProductWindow();
				} else if (infoDialog != null  && infoDialog.isShowing()) {
					// Cleared before dismissing so that onPause no longer treats the info dialog
					// as one to keep open.
					dialogShowing = false;
					infoDialog.dismiss();
				} else if (errorDialog != null  && errorDialog.isShowing()) {
					errorDialog.dismiss();
				} else if (scanDialog != null  && scanDialog.isShowing()) {
					scanDialog.dismiss();
				} else if (emailDialog != null  && emailDialog.isShowing()) {
					emailDialog.dismiss();
				} else if (loginDialog != null  && loginDialog.isShowing()) {
					loginDialog.dismiss();
				} else {
					pendingStep = 0;
					currentId = 0;
					refreshGrid("ProductWindow");
					showProductWindow();
				}
			}
		};
		restartDismissTimer();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent key) {
		// The back key is kept out of handleKeyEvent; leaving the app goes through the
		// confirmation in onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return handleKeyEvent(key);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
		// All dialogs are closed on pause so none stays attached to a window that is going to the
		// background. The keypad cancels its selection instead of being dismissed.
		if (paymentDialog != null) {
			paymentDialog.dismiss();
		}
		if (cancelDialog != null) {
			cancelDialog.dismiss();
		}
		if (itemAmountDialog != null) {
			itemAmountDialog.dismiss();
		}
		if (discountDialog != null) {
			discountDialog.dismiss();
		}
		if (editOptionsDialog != null) {
			editOptionsDialog.dismiss();
		}
		if (observationDialog != null) {
			observationDialog.dismiss();
		}
		if (priceDialog != null) {
			priceDialog.dismiss();
		}
		if (cancelNfceDialog != null) {
			cancelNfceDialog.dismiss();
		}
		if (keypadView != null) {
			keypadView.cancelSelection();
		}
		if (itemDialog != null) {
			itemDialog.dismiss();
		}
		if (passwordDialog != null) {
			passwordDialog.dismiss();
		}
		if (loginDialog != null) {
			loginDialog.dismiss();
		}
		if (checkoutDialog != null) {
			checkoutDialog.dismiss();
		}
		// The info dialog survives a pause while dialogShowing is true; every other dialog is
		// dismissed unconditionally.
		if (infoDialog != null && !dialogShowing) {
			infoDialog.dismiss();
		}
		if (errorDialog != null) {
			errorDialog.dismiss();
		}
		if (scanDialog != null) {
			scanDialog.dismiss();
		}
		if (emailDialog != null) {
			emailDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(0, 0);

		// In cash mode the flag is cleared and the activity recreated, so the login check and data
		// refresh are skipped on this pass.
		if(PosSession.getInstance(SelfCheckoutActivity.this).isCashMode()) {
			PosSession.getInstance(this).setCashMode(false);
			this.recreate();

		} else {

			// Opening the login screen does not stop this method; the refresh below still runs.
			if (!PosSession.getInstance(this).isLoggedIn()) {
				startActivity(new Intent(this, LoginActivity.class));
			}

			// A pending refresh takes precedence over the group check.
			if (pendingRefresh) {
				reloadSaleData();
			} else if (hasGroups) {
				PosSession.getInstance(this).checkBaseGroup(paymentIndex);
			}
		}
	}

	/**
	 * Restarting the scheduled update on each interaction makes its timing count from the latest
	 * touch or key press.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		cancelScheduledUpdate();
		restartDismissTimer();
	}

	@SuppressLint("NewApi")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/**
	 * i is a grid position. It is stored in pendingStep even when no item matches, and in that
	 * case no dialog opens. Only the first item whose code matches the mapped id is used.
	 */
	public void selectItem(int i) {
		byte dynamic = 0, option = 0, linked;
		pendingStep = i;
		int id = gridItemIds.get(i);

		for(int ic = 0; ic < items.size(); ic++) {
			if (items.get(ic).getCode() == id) {

				// Installments value 1 marks a dynamic item and 2 a linked one.
				dynamic = items.get(ic).getInstallments() == 1 ? (byte) 1 : 0;
				linked = items.get(ic).getInstallments() == 2 ? (byte) 1 : 0;

				option = (items.get(ic).getItemCount() == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode() ||
					items.get(ic).getItemCount() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode() ||
					items.get(ic).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() ||
					items.get(ic).getItemCount() == PosConstants.BarcodeType.BARCODE_GRILL.getCode()) ? (byte) 1 : 0;

				// only barcode and search items with a transaction id are resolved
				SaleTicket c = (items.get(ic).getItemCount() != PosConstants.BarcodeType.BARCODE_EAN.getCode() &&
						items.get(ic).getItemCount() != PosConstants.BarcodeType.BARCODE_EAN_MARGIN.getCode() &&
						items.get(ic).getItemCount() != PosConstants.BarcodeType.PRODUCT_SEARCH.getCode() &&
						items.get(ic).getItemCount() != PosConstants.BarcodeType.PRODUCT_SEARCH_MARGIN.getCode()) ||
						(items.get(ic).getTransactionId() == null) || items.get(ic).getTransactionId().isEmpty() ? null :
							items.get(ic).execute(PosSession.getInstance(this).getProductFlags());

				// Only a plain item (not dynamic, not linked, not an option or grill type, no
				// resolved barcode) gets the simple item dialog.
				if (dynamic == 0 && linked == 0 && option == 0 && c == null) {
					showItemDialog(i);
				} else {
					selectGridItem(true);
				}
				break;
			}
		}
	}

    /**
     * Builds the button grid for the given window name (either {@code "MainWindow"}
     * or a category/product window), resolving styles, icons and custom images,
     * and wiring each button to its action.
     *
     * @param windowName the name of the window to populate
     */
    private void populateWindow(String windowName) {
        Typeface regular_font = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface solid_font = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface brand_font = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");

        // The main window shows the group bar when groups are configured. Other windows use
        // config.getProductWindowGroupsHeight() as that test.
        if(windowName.equals("MainWindow")) {
            hasGroups = xmlConfig.getMainWindowGroupsHeight() > 0;
        } else {
            hasGroups = xmlConfig.getProductWindowGroupsHeight() > 0;
        }

        HorizontalScrollView hsvGroups = findViewById(R.id.hsvGroups);
        if(hasGroups) {
            categoryGrid = findViewById(R.id.gvGroups);
            categoryContainer = findViewById(R.id.llGroups);
            gridLayoutParams = categoryContainer.getLayoutParams();

            int groups = xmlConfig.getProductWindowGroupsHeight();
            if(windowName.equals("MainWindow")) {
                groups = xmlConfig.getMainWindowGroupsHeight();
            }

            // The count is passed as the height argument of the scroll view's params, with weight
            // 0.1.
            final int columns = groups;
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columns, 0.1f);
            params.setMargins(2, 2, 2, 2);
            hsvGroups.setLayoutParams(params);
        } else { hsvGroups.setVisibility(View.GONE); }

        if(hasGroups) {
            // Picking a group hides the list and action bar, rebuilds this layout as
            // "ProductWindow" and scrolls the group bar back to the start.
            categoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                    v.setSelected(true);
                    productList.setVisibility(View.GONE);
                    detailsLayout2.setVisibility(View.GONE);
                    detailsLayout.setVisibility(View.VISIBLE);
                    actionBarLayout.setVisibility(View.GONE);

                    populateWindow("ProductWindow");
                    productWindowLayout.setVisibility(View.VISIBLE);

                    HorizontalScrollView hsvGroups = findViewById(R.id.hsvGroups);
                    hsvGroups.scrollTo(0, 0);

                    // currentId is only taken from comboIndexes when it has entries. It is set
                    // before refreshGrid, so the refresh sees the picked group.
                    if(comboIndexes.size() > 0) {
                        currentId = comboIndexes.get(position);
                    }

                    PosSession.getInstance(SelfCheckoutActivity.this).resetFiscalSettings();

                    refreshGrid("ProductWindow");
                }
            });
        }

        String filterX = xmlConfig.getProductWindowBaseGroupCode();

        if(windowName.equals("MainWindow")) {
            filterX = xmlConfig.getMainWindowBaseGroupCode();
        }

        // The first category whose name matches the filter, ignoring case, sets paymentIndex. With
        // no filter or no match, paymentIndex keeps its previous value.
        if(filterX != null && !filterX.isEmpty()) {
            for(int l = 0; l < categoryList.size(); l++) {
                if(categoryList.get(l).getName().toUpperCase().equals(filterX.toUpperCase())) {
                    paymentIndex = categoryList.get(l).getId();
                    break;
                }
            }
        }

        columnOffset = 0;

        // The layout is rebuilt from scratch on every call, and the stacking search below walks
        // its children, so only rows from this pass may be considered.
        productWindowLayout.removeAllViews();

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        final float screenHeight;
        final float screenWidth;

        // Real metrics include the system bars, so screenHeight is the full panel height.
        display.getRealMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        int t_width = 0;
        int rows = 0;

        for(int r = 0; r < xmlConfig.getButtons().size(); r++) {
            if(xmlConfig.getButtons().get(r).getWindow().equals(windowName)) {
                int styleId = xmlConfig.getButtons().get(r).getStyleId();

                for(int s = 0; s < xmlConfig.getLayout().getButtons().size(); s++) {
                    if(styleId == xmlConfig.getLayout().getButtons().get(s).getId()) {
                        t_width += xmlConfig.getLayout().getButtons().get(s).getWidth();
                        break;
                    }
                }
            }
        }

        // Estimates the row count from the total style width of this window's buttons. t_width is
        // divided as a float. For example, four 300 px buttons on a 1080 px screen give ceil(1200
        // / 1080) = 2 rows. Buttons whose style id matches no style add 0.
        rows = (int) Math.ceil(t_width / screenWidth);

        // 0 when the window has no buttons or all widths are 0. The loop still runs one pass.
        if(rows == 0) {
            rows = 1;
        }

        // column_hh maps a column index to the summed height of the buttons placed in it. row_wh
        // maps a row pass to the height of its tallest button. Column indexes restart at 0 on
        // every row, so column_hh totals are shared by the same column position across rows.
        Map<Integer, Integer> column_hh = new HashMap<>();
        Map<Integer, Integer> row_wh = new HashMap<>();

        // Indexes into config.getButtons() of buttons already placed. Every row pass walks the
        // whole button list, and this keeps a placed button from being placed again.
        ArrayList<Integer> list = new ArrayList<>();

        int row_height = 0;
        for(int row = 0; row < rows; row++) {
            LinearLayout llRow = new LinearLayout(SelfCheckoutActivity.this);
            llRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            llRow.setOrientation(LinearLayout.HORIZONTAL);

            int row_width = 0;
            int column = 0;
            boolean rowHasButtons = false;
            for(int cfg = 0; cfg < xmlConfig.getButtons().size(); cfg++) {
                // Skips buttons that an earlier row pass already placed or stacked.
                if(list.contains(cfg)) {
                    continue;
                }

                ButtonConfig p = xmlConfig.getButtons().get(cfg);

                if(!p.getWindow().equals(windowName)) {
                    continue;
                }

                // Skips buttons that have a key and an action but nothing to show
                if(p.getShortcut() != null && p.getCommands() != null && p.getText() == null && p.getIcon() == null && p.getImage() == null) {
                    continue;
                }

                int styleId = p.getStyleId();
                // Defaults used when the button's style id matches no customer style.
                int textSize = 16;
                int borderWidth = 0;
                int columnWidth = 0;
                int columnHeight = 0;
                String defaultTextColor = "#FFFFFF";
                String padding = "";
                String subPadding = "";
                String backgroundColor = "#FFFFFF";
                int iconSize = 16;
                int cornerRadius = 0;

                ArrayList<ButtonStyle> styles = xmlConfig.getLayout().getButtons();
                for(int s = 0; s < styles.size(); s++) {
                    if(styleId == styles.get(s).getId()) {
                        // A style text size of 0 keeps the default of 16 sp. Icon size follows the
                        // same rule.
                        if(styles.get(s).getTextSize() != 0)
                            textSize = styles.get(s).getTextSize();

                        borderWidth = styles.get(s).getBorderSize();
                        columnWidth = styles.get(s).getWidth();
                        columnHeight = styles.get(s).getHeight();
                        cornerRadius = styles.get(s).getCornerRadius();

                        // backgroundColor holds the style's border color and is used only as the
                        // stroke color of the rounded layer.
                        if(styles.get(s).getBorderColor() != null && !styles.get(s).getBorderColor().isEmpty()) {
                            backgroundColor = styles.get(s).getBorderColor();
                        }

                        if(styles.get(s).getTextColor() != null && !styles.get(s).getTextColor().isEmpty()) {
                            defaultTextColor = styles.get(s).getTextColor();
                        }

                        if(styles.get(s).getIconSize() != 0)
                            iconSize = styles.get(s).getIconSize();

                        padding = styles.get(s).getIconPadding();
                        subPadding = styles.get(s).getTextPadding();
                        break;
                    }
                }

                if(p.getImage() == null) {
                    TextView icon = new TextView(SelfCheckoutActivity.this);
                    TextView subIcon = new TextView(SelfCheckoutActivity.this);
                    Button productBtn = new Button(SelfCheckoutActivity.this);
                    productBtn.setElevation(0);
                    productBtn.setStateListAnimator(null);
                    productBtn.setTransformationMethod(null);

                    // The glyph is looked up in the regular, solid, then brand icon set. The
                    // matching typeface is applied with each attempt, so the font ends up matching
                    // the set where the glyph was found. If no set has it, the brand font stays
                    // and the text is whatever the last lookup returned.
                    if(p.getIcon() != null) {
                        String codepoint = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", p.getIcon());
                        IconFonts.applyTypeface(icon, regular_font);

                        if(codepoint == null || codepoint.isEmpty()) {
                            codepoint = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", p.getIcon());
                            IconFonts.applyTypeface(icon, solid_font);

                            if(codepoint == null || codepoint.isEmpty()) {
                                codepoint = IconFonts.getIconGlyph("fonts/fontastic.xml", p.getIcon());
                                IconFonts.applyTypeface(icon, brand_font);
                            }
                        }

                        icon.setText(codepoint);
                        icon.setElevation(10);
                        icon.setGravity(Gravity.CENTER);
                        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, iconSize);

                        // Padding is written as "left,top" in pixels. Any other number of parts is
                        // ignored. A non-numeric part throws from Integer.parseInt.
                        if(padding != null && !padding.isEmpty()) {
                            String[] parts = padding.split(",");
                            if(parts.length == 2) {
                                icon.setPadding(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), 0, 0);
                            }
                        }

                        // Color fallback order: the button's own color, then the style default,
                        // then white. Color.parseColor throws on a null, malformed or unknown
                        // color, so each failure falls through to the next choice.
                        try {
                            icon.setTextColor(Color.parseColor(p.getTextColor()));
                        } catch(Exception e) {
                            try {
                                icon.setTextColor(Color.parseColor(defaultTextColor));
                            } catch(Exception e1) {
                                icon.setTextColor(Color.parseColor("#FFFFFF"));
                            }
                        }

                        if(p.getText() != null) {
                            subIcon.setText(p.getText());
                            subIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                            subIcon.setElevation(10);
                            subIcon.setGravity(Gravity.CENTER);

                            if(subPadding != null && !subPadding.isEmpty()) {
                                String[] parts = subPadding.split(",");
                                if(parts.length == 2) {
                                    subIcon.setPadding(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), 0, 0);
                                }
                            }

                            try {
                                subIcon.setTextColor(Color.parseColor(p.getTextColor()));
                            } catch(Exception e) {
                                try {
                                    subIcon.setTextColor(Color.parseColor(defaultTextColor));
                                } catch(Exception e1) {
                                    subIcon.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }
                    } else {
                        // Without an icon, the text goes on the button itself. With an icon, the
                        // text is drawn by subIcon, layered over the button in a FrameLayout.
                        if(p.getText() != null) {
                            productBtn.setText(p.getText());
                            productBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                            try {
                                productBtn.setTextColor(Color.parseColor(p.getTextColor()));
                            } catch(Exception e) {
                                try {
                                    productBtn.setTextColor(Color.parseColor(defaultTextColor));
                                } catch(Exception e1) {
                                    productBtn.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }
                    }

                    try {
                        productBtn.setBackgroundColor(Color.parseColor(p.getBackgroundColor()));

                        // Se houver borda ou arredondamento, aplica forma customizada
                        if(borderWidth > 0 || cornerRadius > 0) {
                            // The rounded layer replaces the plain color set just above. The
                            // style's border color is its stroke. If either color fails to parse,
                            // the catch leaves a plain white background, so an invalid border
                            // color also drops the button's own color.
                            productBtn.setBackground(
                                    ViewUtils.createRoundedLayer(
                                            Color.parseColor(p.getBackgroundColor()),
                                            Color.parseColor(backgroundColor),
                                            borderWidth,
                                            cornerRadius
                                    )
                            );
                        }

                    } catch(Exception e) {
                        productBtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }

                    // Fills its column's width; the height is the style height in pixels, or 0
                    // when no style matched.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnHeight);
                    // Labels longer than 18 characters are pulled up with an 8 px negative top
                    // margin.
                    if(p.getText() != null && p.getText().length() > 18) {
                        layoutParams.setMargins(0, -8, 0, 0);
                    }

                    productBtn.setLayoutParams(layoutParams);
                    bindButton(windowName, p.getCommands(), productBtn, null);

                    // Tries to stack the button under an existing column that still has room
                    boolean mInitialized = false;
                    // Only rows already added to productWindowLayout are searched. The row being
                    // built is added after its pass, so buttons in the first row never stack. Any
                    // failure during the search, such as a map lookup returning null and then
                    // being unboxed, is only logged, and the button gets a new column instead.
                    try {
                        for(int ll_row = 0; ll_row < productWindowLayout.getChildCount(); ll_row++) {
                            LinearLayout iLayout = (LinearLayout) productWindowLayout.getChildAt(ll_row);
                            int iHeight = row_wh.get(ll_row);
                            for(int ll_col = 0; ll_col < iLayout.getChildCount(); ll_col++) {
                                LinearLayout iCol = (LinearLayout) iLayout.getChildAt(ll_col);
                                if(iCol != null) {
                                    int iColHeight = column_hh.get(ll_col);
                                    int lower;
                                    int iMax = 0;
                                    for(lower = 0; lower < column_hh.size(); lower++) {
                                        if(column_hh.get(lower) > iMax)
                                            iMax = column_hh.get(lower);
                                    }

                                    // A button stacks under a column only when it is shorter than
                                    // that row's tallest button and the column's accumulated
                                    // height plus this button still fits within the tallest
                                    // column. For example, with columns at 200 and 100 px, an 80
                                    // px button fits under the 100 px column (180 <= 200).
                                    if(columnHeight < iHeight && iColHeight + columnHeight <= iMax) {
                                        if(p.getIcon() != null) {
                                            FrameLayout fla = new FrameLayout(SelfCheckoutActivity.this);
                                            fla.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnHeight));

                                            if(productBtn.getParent() != null) {
                                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                                            }
                                            fla.addView(productBtn);

                                            if(icon.getParent() != null) {
                                                ((ViewGroup) icon.getParent()).removeView(icon);
                                            }
                                            fla.addView(icon);

                                            if(subIcon.getParent() != null) {
                                                ((ViewGroup) subIcon.getParent()).removeView(subIcon);
                                            }
                                            fla.addView(subIcon);

                                            iCol.addView(fla);
                                        } else {
                                            if(productBtn.getParent() != null) {
                                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                                            }
                                            iCol.addView(productBtn);
                                        }

                                        mInitialized = true;
                                        list.add(cfg);
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    // This check runs after the stacking attempt. A button that was not stacked is
                    // not yet in list, so breaking here carries it to the start of the next row
                    // pass.
                    if(row_width + columnWidth > screenWidth) {
                        break;
                    }

                    if(!mInitialized) {
                        LinearLayout llCol = new LinearLayout(SelfCheckoutActivity.this);
                        // Width 0 with weight 1 makes every column in a row share the row's width
                        // equally. The style width only decides where a row breaks, not how wide
                        // the column is drawn.
                        llCol.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                        llCol.setOrientation(LinearLayout.VERTICAL);

                        list.add(cfg);
                        if(p.getIcon() != null) {
                            FrameLayout fl1 = new FrameLayout(SelfCheckoutActivity.this);
                            fl1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnHeight));

                            if(productBtn.getParent() != null) {
                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                            }
                            fl1.addView(productBtn);

                            if(icon.getParent() != null) {
                                ((ViewGroup) icon.getParent()).removeView(icon);
                            }
                            fl1.addView(icon);

                            if(subIcon.getParent() != null) {
                                ((ViewGroup) subIcon.getParent()).removeView(subIcon);
                            }
                            fl1.addView(subIcon);

                            llCol.addView(fl1);
                        } else {
                            if(productBtn.getParent() != null) {
                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                            }
                            llCol.addView(productBtn);
                        }

                        llRow.addView(llCol);

                        // Heights accumulate per column position for the stacking check.
                        if(column_hh.get(column) != null) {
                            column_hh.put(column, column_hh.get(column) + columnHeight);
                        } else {
                            column_hh.put(column, columnHeight);
                        }

                        // Keeps only the tallest button height for this row pass.
                        if(row_wh.get(row_height) != null) {
                            if(columnHeight > row_wh.get(row_height))
                                row_wh.put(row_height, columnHeight);
                        } else {
                            row_wh.put(row_height, columnHeight);
                        }
                        column++;
                        row_width += columnWidth;
                        rowHasButtons = true;
                    }
                } else {
                    TextView icon = new TextView(SelfCheckoutActivity.this);
                    ImageButton productBtn = new ImageButton(SelfCheckoutActivity.this);

                    // Images are read from "custom/<image>.png" under the app's external files
                    // directory. A missing file leaves the button without an image, but it is
                    // still placed.
                    String path = getExternalFilesDir(null) + String.format("/custom/%s.png", p.getImage());
                    File file = new File(path);

                    if(file.exists()) {
                        Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                        productBtn.setImageDrawable(new BitmapDrawable(getResources(), b));
                    }

                    productBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    productBtn.setAdjustViewBounds(true);

                    // For image buttons, the label lives in a separate TextView. It is only
                    // attached when the config also sets an icon, because only then is the
                    // FrameLayout built.
                    if(p.getText() != null) {
                        icon.setText(p.getText());
                        icon.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                        icon.setElevation(10);
                        icon.setGravity(Gravity.CENTER);

                        if(subPadding != null && !subPadding.isEmpty()) {
                            String[] parts = subPadding.split(",");
                            if(parts.length == 2) {
                                icon.setPadding(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), 0, 0);
                            }
                        }

                        try {
                            icon.setTextColor(Color.parseColor(p.getTextColor()));
                        } catch(Exception e) {
                            try {
                                icon.setTextColor(Color.parseColor(defaultTextColor));
                            } catch(Exception e1) {
                                icon.setTextColor(Color.parseColor("#FFFFFF"));
                            }
                        }
                    }

                    try {
                        productBtn.setBackgroundColor(Color.parseColor(p.getBackgroundColor()));

                        // Se houver borda ou arredondamento, aplica forma customizada
                        if(borderWidth > 0 || cornerRadius > 0) {
                            productBtn.setBackground(
                                    ViewUtils.createRoundedLayer(
                                            Color.parseColor(p.getBackgroundColor()),
                                            Color.parseColor(backgroundColor),
                                            borderWidth,
                                            cornerRadius
                                    )
                            );
                        }

                    } catch(Exception e) {
                        productBtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnHeight);
                    if(p.getText() != null && p.getText().length() > 18) {
                        layoutParams.setMargins(0, -8, 0, 0);
                    }

                    productBtn.setLayoutParams(layoutParams);
                    bindImageButton(windowName, p.getCommands(), productBtn, null);

                    // Tries to stack the button under an existing column that still has room
                    boolean mInitialized = false;
                    try {
                        for(int ll_row = 0; ll_row < productWindowLayout.getChildCount(); ll_row++) {
                            LinearLayout iLayout = (LinearLayout) productWindowLayout.getChildAt(ll_row);
                            int iHeight = row_wh.get(ll_row);
                            int lower;
                            for(int ll_col = 0; ll_col < iLayout.getChildCount(); ll_col++) {
                                LinearLayout iCol = (LinearLayout) iLayout.getChildAt(ll_col);
                                if(iCol != null) {
                                    int iColHeight = column_hh.get(ll_col);
                                    int iMax = 0;
                                    for(lower = 0; lower < column_hh.size(); lower++) {
                                        if(column_hh.get(lower) > iMax)
                                            iMax = column_hh.get(lower);
                                    }

                                    if(columnHeight < iHeight && iColHeight + columnHeight <= iMax) {
                                        if(p.getIcon() != null) {
                                            FrameLayout fla = new FrameLayout(SelfCheckoutActivity.this);
                                            fla.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnHeight));

                                            if(productBtn.getParent() != null) {
                                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                                            }
                                            fla.addView(productBtn);

                                            if(icon.getParent() != null) {
                                                ((ViewGroup) icon.getParent()).removeView(icon);
                                            }
                                            fla.addView(icon);

                                            iCol.addView(fla);
                                        } else {
                                            if(productBtn.getParent() != null) {
                                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                                            }
                                            iCol.addView(productBtn);
                                        }

                                        mInitialized = true;
                                        list.add(cfg);
                                    }
                                }
                            }
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }

                    if(row_width + columnWidth > screenWidth) {
                        break;
                    }

                    if(!mInitialized) {
                        LinearLayout ll_col = new LinearLayout(SelfCheckoutActivity.this);
                        ll_col.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                        ll_col.setOrientation(LinearLayout.VERTICAL);

                        list.add(cfg);
                        if(p.getIcon() != null) {
                            FrameLayout fl1 = new FrameLayout(SelfCheckoutActivity.this);
                            fl1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, columnHeight));

                            if(productBtn.getParent() != null) {
                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                            }
                            fl1.addView(productBtn);

                            if(icon.getParent() != null) {
                                ((ViewGroup) icon.getParent()).removeView(icon);
                            }
                            fl1.addView(icon);
                            ll_col.addView(fl1);
                        } else {
                            if(productBtn.getParent() != null) {
                                ((ViewGroup) productBtn.getParent()).removeView(productBtn);
                            }
                            ll_col.addView(productBtn);
                        }

                        llRow.addView(ll_col);
                        if(column_hh.get(column) != null) {
                            column_hh.put(column, column_hh.get(column) + columnHeight);
                        } else {
                            column_hh.put(column, columnHeight);
                        }

                        if(row_wh.get(row_height) != null) {
                            if(columnHeight > row_wh.get(row_height))
                                row_wh.put(row_height, columnHeight);
                        } else {
                            row_wh.put(row_height, columnHeight);
                        }
                        column++;
                        row_width += columnWidth;
                        rowHasButtons = true;
                    }
                }
            }
            // Advances on every pass, including passes that place nothing, so row_wh keys follow
            // passes rather than added rows.
            row_height++;

            // A pass that placed or stacked nothing in a new column adds no empty row.
            if(rowHasButtons)
                productWindowLayout.addView(llRow);
        }

        // contentHeight is the sum of each row's tallest button. For example, rows with tallest
        // buttons of 120 and 90 px give 210 px. The loop reads keys 0..size-1 of row_wh.
        int sHeight = (int) screenHeight;
        contentHeight = 0;
        for(int index = 0; index < row_wh.size(); index++) {
            contentHeight += row_wh.get(index);
        }

        ViewGroup.LayoutParams plv = productList.getLayoutParams();
        ViewGroup.LayoutParams pdl = detailsLayout.getLayoutParams();
        ViewGroup.LayoutParams pdl2 = detailsLayout2.getLayoutParams();
        LinearLayout groupsWindowLayout = findViewById(R.id.llGroupsWindow);

        // A new listener is registered on every call. It waits until each visible bar has a
        // measured height. Returning early leaves it registered for the next layout pass. Once the
        // measurements exist, it removes itself so the sizing runs once.
        actionBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean actionBarScan = actionBarLayout.getVisibility() == View.VISIBLE;
                boolean groupScan = groupsWindowLayout.getVisibility() == View.VISIBLE;

                if(actionBarScan && actionBarLayout.getMeasuredHeight() <= 0) {
                    return;
                }

                if(groupScan && groupsWindowLayout.getMeasuredHeight() <= 0) {
                    return;
                }

                actionBarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Calcula altura das barras superiores
                int topBarsHeight = 0;

                if(groupScan) {
                    topBarsHeight += groupsWindowLayout.getMeasuredHeight();
                }

                // Se a barra de ações estiver visível, reserva espaço para ela
                if(actionBarScan) {
                    topBarsHeight += actionBarLayout.getMeasuredHeight();
                    // The list gets whatever screen height is left after the bars and the button
                    // grid, floored at 0. For example, 1920 - 200 - 210 = 1510 px.
                    final int mCatHeight = sHeight - topBarsHeight - contentHeight;
                    int finalHeight = mCatHeight >= 0 ? mCatHeight : 0;

                    // Layout params are reassigned only on change, so an unchanged height does not
                    // request another layout.
                    if(plv.height != finalHeight) {
                        plv.height = finalHeight;
                        productList.setLayoutParams(plv);
                    }
                } else {
                    // Without the action bar, detailsLayout2 takes all height below the bars,
                    // while detailsLayout takes that height minus the button grid.
                    int lActionHeight = sHeight - topBarsHeight;

                    if(lActionHeight < 0) lActionHeight = 0;

                    // Ajusta detailsLayout2
                    if(pdl2.height != lActionHeight) {
                        pdl2.height = lActionHeight;
                        detailsLayout2.setLayoutParams(pdl2);
                    }


                    final int mCatHeight = sHeight - topBarsHeight - contentHeight;
                    int finalHeight = mCatHeight >= 0 ? mCatHeight : 0;

                    if(pdl.height != finalHeight) {
                        pdl.height = finalHeight;
                        detailsLayout.setLayoutParams(pdl);
                    }
                }
            }
        });
    }
    /**
     * Runs the deferred commands only after the admin password matches. An empty field shows the
     * required error and takes focus; a wrong password leaves the dialog open with an error.
     * Nothing happens when passwordField is null.
     */
    private void confirmPassword() {
        if (passwordField != null) {
            String passwordYes = passwordField.getText().toString();

            View focusView = null;
            boolean cancel = false;
            if (passwordYes.isEmpty()) {
                passwordField.setError(getString(R.string.error_field_required));
                focusView = passwordField;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                if (PosSession.getInstance(this).checkAdminPassword(passwordYes)) {
                    if (loginDialog!=null) {
                        loginDialog.dismiss();
                    }
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    }
                    runActionList(deferredCommands);
                    // Cleared after running so a later confirmation does not run the same commands
                    // again.
                    deferredCommands = null;
                } else {
                    passwordField.setError(getString(R.string.error_incorrect_password));
                }
            }
        }
    }

    /**
     * True when the first dialog of the config whose name matches itemId has an image or icon set, or
     * a width, font size or height non-zero. Also true when any button's window matches. Any exception,
     * such as a null config or name, yields false.
     */
    private boolean isItemInCart(String itemId) {
        try {
            for (int i = 0; i < SelfCheckoutActivity.xmlConfig.getDialogs().size(); i++) {
                if (SelfCheckoutActivity.xmlConfig.getDialogs().get(i).getContextLabel().equals(itemId)) {
                    if (SelfCheckoutActivity.xmlConfig.getDialogs().get(i).getImage() != null || SelfCheckoutActivity.xmlConfig.getDialogs().get(i).getWidth() != 0 ||
                            SelfCheckoutActivity.xmlConfig.getDialogs().get(i).getFontSize() != 0 || SelfCheckoutActivity.xmlConfig.getDialogs().get(i).getIcon() != null
                            || SelfCheckoutActivity.xmlConfig.getDialogs().get(i).getHeight() != 0) {
                        return true;
                    }
                    // Only the first matching entry is examined; a match with nothing set falls
                    // through to the buttons check.
                    break;
                }
            }

            for (int i = 0; i < SelfCheckoutActivity.xmlConfig.getButtons().size(); i++) {
                if (SelfCheckoutActivity.xmlConfig.getButtons().get(i).getWindow().equals(itemId)) {
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Matches when the button's commands contain "SelectPayment" anywhere; a null button or
     * commands are caught and give false.
     */
    private boolean isPaymentWindow(ButtonConfig button) {
        try {
            if (button.getCommands().contains("SelectPayment")) {
                return true;
            } else
                return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * A paymentIndex of 0 means no restriction, so every category passes. Otherwise idCategory
     * must be the root itself or sit at most five levels below a register whose id equals the
     * root. Deeper nodes are not found, and any exception gives false.
     */
    private boolean isInCategoryTree(int idCategory) {
        try {
            if (paymentIndex == 0)
                return true;
            if (paymentIndex == idCategory)
                return true;

            for (TreeNode register : PosSession.getInstance(this).getGroupTree()) {
                if (register.getId() == paymentIndex) {
                    if (register.getChildren() != null) {
                        for (TreeNode secao : register.getChildren()) {
                            if (secao.getId() == idCategory)
                                return true;
                            if (secao.getChildren() != null) {
                                for (TreeNode grupo : secao.getChildren()) {
                                    if (grupo.getId() == idCategory)
                                        return true;
                                    if (grupo.getChildren() != null) {
                                        for (TreeNode subgrupo : grupo.getChildren()) {
                                            if (subgrupo.getId() == idCategory)
                                                return true;
                                            if (subgrupo.getChildren() != null) {
                                                for (TreeNode serie : subgrupo.getChildren()) {
                                                    if (serie.getId() == idCategory)
                                                        return true;
                                                    if (serie.getChildren() != null) {
                                                        for (TreeNode sub_serie : serie.getChildren()) {
                                                            if (sub_serie.getId() == idCategory)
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
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * A product whose group is prodId counts, except that the two grill barcode types and
     * PRODUCT_OPTION count only when its grill options are non-empty. The first qualifying product returns true.
     */
    private boolean hasSellableProduct(int prodId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getCardType() == prodId) {
                if ((items.get(i).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() ||
                        items.get(i).getItemCount() == PosConstants.BarcodeType.BARCODE_GRILL.getCode() ||
                        items.get(i).getItemCount() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) &&
                        (items.get(i).getEntries() == null || items.get(i).getEntries().size() <= 0)) {
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first over the menu JSON, returning true at the first entry found sellable; an entry
     * without "id" is checked as id 0.
     */
    private boolean hasSellableChild(JSONArray array, boolean canSell) {
        JSONObject jsonObject;
        for (int jsonObjectIndex = 0; jsonObjectIndex < array.length(); jsonObjectIndex++) {
            jsonObject = array.optJSONObject(jsonObjectIndex);
            boolean hasSellable = hasSellableProduct(jsonObject.optInt("id", 0));
            if (jsonObject.optJSONArray("children") != null) {
                hasSellable = hasSellableChild(jsonObject.optJSONArray("children"), hasSellable);
            }
            if (hasSellable) {
                return true;
            }
        }
        return canSell;
    }

    /**
     * When the config saves cleared sales, submits the current sale before the session is re-initialised. Then
     * returns the screen to the top level with no customer.
     */
    private void resetSale() throws Exception {
        if (xmlConfig.isSaveClearedSales())
        {
            PaymentProcessor.getInstance(this).processSaleOrGiftOperation(false, PosSession.getInstance(this).getOperationMode());
        }
        PaymentProcessor.getInstance(this).setOrder(PosSession.getInstance(this).getSale());
        PosSession.getInstance(this).setSale(null);
        PosSession.getInstance(this).initializeSale();
        refreshTotals();
        PaymentProcessor.getInstance(this).setCustomer(null);
        pendingStep = 0;
        // currentId 0 makes the refreshGrid call below build the top level.
        currentId = 0;
        refreshGrid(ID_MAIN_VIEW);
        showProductWindow();
    }
    private void refreshSaleList() {
        ArrayList<ItemRow> orders = new ArrayList<>();

        ArrayList<SaleItem> saleItems = PosSession.getInstance(this).getSale().getItems();
        for (int i = 0; i < saleItems.size(); i++) {
            String description = saleItems.get(i).getDescription();
            // The barcode is appended after a space only when non-empty.
            if (saleItems.get(i).getBarcode() != null && !saleItems.get(i).getBarcode().isEmpty()) {
                description = String.format("%s %s", saleItems.get(i).getDescription(), saleItems.get(i).getBarcode());
            }
            // The first column uses getQuantityDecimalPlaces() decimal places and the third
            // getValueDecimalPlaces(); with 3, 2.5 shows as 2.500. String.format uses the default
            // locale, so the decimal separator follows it.
            orders.add(new ItemRow(
                    String.format("%." + PosSession.getInstance(this).getQuantityDecimalPlaces() + "f", saleItems.get(i).getQuantity()),
                    description,
                    String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", saleItems.get(i).getTotalPrice()),
                    saleItems.get(i).isSelected()));
        }
        OrderItemAdapter adapter = new OrderItemAdapter(this, orders, xmlConfig);
        productList.setAdapter(adapter);
    }

    private void refreshGrid(String windowId) {
        // Only the main and product windows can get a begin entry; any other window id leaves it
        // off.
        boolean addHome = false;
        if (windowId.equals(ID_MAIN_VIEW))
            addHome = xmlConfig.isMainWindowGroupsHome();
        else if (windowId.equals(ID_PRODUCT_VIEW))
            addHome = xmlConfig.isProductWindowGroupsHome();

        if (hasGroups) {
            // comboIndexes runs parallel to list: entry n holds the category id that button n
            // leads to. Both must get the same adds in the same order.
            comboIndexes.clear();
            ArrayList<GridItem> list = new ArrayList<>();
            ArrayList<Category> categories = new ArrayList<>();
            if (menuData != null) {
                boolean hasProducts = false;
                JSONArray jsonArray;
                JSONArray childArray;
                int externalId;
                int parentId;
                try {
                    jsonArray = new JSONArray(menuData.getTree());
                    // Both 0 and paymentIndex mean the top level, which the else branch lists
                    // from paymentIndex's children.
                    if (currentId != 0 && currentId != paymentIndex) {
                        // A columnOffset different from currentId means currentId's children are
                        // listed and the back entry points to its parent.
                        if (columnOffset != currentId) {
                            childArray = findChildrenArray(jsonArray, currentId);
                            if (childArray != null) {
                                for (int i = 0; i < childArray.length(); i++) {
                                    JSONObject jsonObject2 = childArray.optJSONObject(i);
                                    externalId = jsonObject2.optInt("id", 0);
                                    for (Category category : categoryList) {
                                        if (category.getId() == externalId) {
                                            if (hasSellableProduct(category.getId()) || (jsonObject2.optJSONArray("children") != null && hasSellableChild(jsonObject2.optJSONArray("children"), false))) {
                                                categories.add(category);
                                            }
                                        }
                                    }
                                }
                                // No sellable child categories marks this as a leaf, which keeps
                                // both fallbacks below from running.
                                hasProducts = categories.size() == 0;

                                // Back button leads to the parent category, if there is one
                                columnOffset = findParentCategoryId(jsonArray, currentId);
                                if (columnOffset > 0) {
                                    // The last GridItem argument is 1 for back, 0 for begin and 2
                                    // for the category entries added below.
                                    list.add(new GridItem(getString(R.string.stBack), 1));
                                    comboIndexes.add(columnOffset);
                                } else {
                                    columnOffset = 0;
                                }
                            }
                            else
                            {
                                // No children array for currentId: the back entry is always added
                                // here, pointing at whatever the parent lookup returns.
                                hasProducts = true;

                                columnOffset = findParentCategoryId(jsonArray, currentId);
                                list.add(new GridItem(getString(R.string.stBack), 1));
                                comboIndexes.add(columnOffset);
                            }
                        } else if (columnOffset != 0) {
                            parentId = findParentCategoryId(jsonArray, columnOffset);
                            childArray = findChildrenArray(jsonArray, parentId > 0 ? parentId : columnOffset);
                            if (childArray != null) {
                                for (int i = 0; i < childArray.length(); i++) {
                                    JSONObject jsonObject2 = childArray.optJSONObject(i);
                                    externalId = jsonObject2.optInt("id", 0);
                                    for (Category category : categoryList) {
                                        if (category.getId() == externalId) {
                                            if (hasSellableProduct(category.getId()) || (jsonObject2.optJSONArray("children") != null && hasSellableChild(jsonObject2.optJSONArray("children"), false))) {
                                                categories.add(category);
                                            }

                                        }
                                    }
                                }
                                hasProducts = categories.size() == 0;

                                // A back entry is kept only when that parent has a parent of its
                                // own; otherwise the back target is cleared.
                                if (findParentCategoryId(jsonArray, parentId) > 0) {
                                    list.add(new GridItem(getString(R.string.stBack), 1));
                                    comboIndexes.add(columnOffset);
                                } else {
                                    columnOffset = 0;
                                }
                            }
                        }
                    } else {
                        childArray = findChildrenArray(jsonArray, paymentIndex);
                        if (childArray != null) {
                            for (int i = 0; i < childArray.length(); i++) {
                                JSONObject jsonObject2 = childArray.optJSONObject(i);
                                externalId = jsonObject2.optInt("id", 0);
                                for (Category category : categoryList) {
                                    if (category.getId() == externalId) {
                                        if (hasSellableProduct(category.getId()) || (jsonObject2.optJSONArray("children") != null && hasSellableChild(jsonObject2.optJSONArray("children"), false))) {
                                            categories.add(category);
                                        }

                                    }
                                }
                            }
                        }
                        hasProducts = categories.size() == 0;
                    }
                    // hasProducts is set to "no categories found" whenever a children array was
                    // found. So this fallback only runs when the lookup for the current level
                    // returned null. It then lists the top-level menu entries and clears the back
                    // target.
                    if (categories.size() == 0  && !hasProducts) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject2 = jsonArray.optJSONObject(i);
                            externalId = jsonObject2.optInt("id", 0);
                            for (Category category : categoryList) {
                                if (category.getId() == externalId) {
                                    if (hasSellableProduct(category.getId()) || (jsonObject2.optJSONArray("children") != null && hasSellableChild(jsonObject2.optJSONArray("children"), false))) {
                                        categories.add(category);
                                    }

                                }
                            }
                        }
                        columnOffset = 0;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Reached when the menu JSON failed to parse or the fallback above also found
                // nothing. Every category with a sellable product is then listed flat, with no
                // back entry.
                if (categories.size() == 0 && !hasProducts) {
                    for (Category category : categoryList) {
                        if (hasSellableProduct(category.getId())) {
                            categories.add(category);
                        }
                    }
                    columnOffset = 0;
                }
                if (addHome) {
                    list.add(new GridItem(getString(R.string.stBegin), 0));
                    comboIndexes.add(paymentIndex);
                }

                for (int i = 0; i < categories.size(); i++) {
                    list.add(new GridItem(categories.get(i).getName(), categories.get(i).getImage(), 2));
                    comboIndexes.add(categories.get(i).getId());
                }

                CategoryGridAdapter adapter = new CategoryGridAdapter(this, list, xmlConfig);
                categoryGrid.setAdapter(adapter);

                // The category bar is as wide as its buttons, but at least as wide as the screen
                int contentWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, comboIndexes.size() * 78 + 32, getResources().getDisplayMetrics());
                int screenWidth = 0;

                DisplayMetrics metrics = new DisplayMetrics();
                // getRealMetrics reports the full display, including areas taken by system bars.
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                screenWidth = metrics.widthPixels;
                // Example: 5 entries at density 2.0 give (5 × 78 + 32) dp = 422 dp = 844 px, so
                // the bar is 844 px on a 720 px screen and 1080 px on a 1080 px one.
                if (contentWidth > screenWidth)
                    gridLayoutParams.width = contentWidth;
                else
                    gridLayoutParams.width = screenWidth;
                categoryContainer.setLayoutParams(gridLayoutParams);
            }

        }

        gridItemIds.clear();
        ArrayList<CatalogItem> gridList = new ArrayList<>();
        // This local list hides the productList ListView field for the rest of the method.
        ArrayList<TransactionResponse> productList = new ArrayList<>();

        // Sorts the shared items list in place by product id, so the order persists after this method and
        // every filter below sees it.
        Collections.sort(items, new Comparator<TransactionResponse>() {
            @Override
            public int compare(final TransactionResponse ds1, final TransactionResponse ds2) {
                int order = ds1.getCode() - ds2.getCode();

                return order;
            }
        });
        // At the top level with a begin entry the list comes from getSortedCategoryProducts.
        // Otherwise a non-zero currentId selects products whose group is it. At 0, a set
        // paymentIndex restricts the list, else all items are shown.
        if ((currentId == 0 || currentId == paymentIndex) && addHome) {
            productList = getSortedCategoryProducts();
        } else {
            if (currentId != 0) {
                for (TransactionResponse response : items) {
                    if (response.getCardType() == currentId) {
                        productList.add(response);
                    }
                }
            } else {
                if (paymentIndex != 0) {
                    productList = getCategoryProducts();
                } else {
                    productList.addAll(items);
                }
            }
        }

        // Walks backwards so removing index i never shifts an index still to be checked. An entry
        // is dropped when an earlier one has the same father product, so the first occurrence
        // survives. Example: father products 7, 3, 7 leave 7, 3.
        for (int i = productList.size()-1; i > -1; i--) {
            for (int t = 0; t < i; t++) {
                if (productList.get(i).getPaymentMode() == productList.get(t).getPaymentMode()) {
                    productList.remove(i);
                    break;
                }
            }
        }
        for (TransactionResponse response : productList) {
            Bitmap b;
            // A null or empty image falls back to the no_image drawable. decodeByteArray returns
            // null for bytes it cannot decode, so such an item gets a null bitmap.
            if (response.getSignature() != null && response.getSignature().length > 0) {
                b = BitmapFactory.decodeByteArray(response.getSignature(), 0, response.getSignature().length);
            } else {
                b = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
            }

            gridList.add(new CatalogItem(response.getCode(), response.getMessage(), response.getAuthorizationCode(), b, response.getAmount()));
            // gridItemIds stays parallel to gridList, one product id per grid position.
            gridItemIds.add(response.getCode());
        }
        GridAdapter adapter = new GridAdapter(this, gridList, xmlConfig);
        // Without a productGrid the adapter is built but not attached.
        if (productGrid != null)
            productGrid.setAdapter(adapter);
    }

    /**
     * Checks in order: session loaded, sale has items, a payment method chosen, and getSale().getClient()
     * or getSale().getTaxNumber() non-empty. Each failure shows a toast, dismisses checkoutDialog if showing and
     * throws with the same message. Only the missing payment method and the empty sale also reset
     * the PaymentProcessor.
     */
    private void validateSale() throws Exception {
        if (PosSession.getInstance(this).isLoaded()) {
            if (PosSession.getInstance(this).getSale().getItems().size() > 0) {
                if (paymentMethodId == 0) {
                    ViewUtils.showToast(this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
                    PaymentProcessor.getInstance(this).reset();

                    if (checkoutDialog!=null && checkoutDialog.isShowing()) {
                        checkoutDialog.dismiss();
                    }
                    throw new Exception(getString(R.string.PaymentMethodRequired));
                } else if ((PosSession.getInstance(this).getSale().getClient() != null && !PosSession.getInstance(this).getSale().getClient().isEmpty()) ||
                        (PosSession.getInstance(this).getSale().getTaxNumber() != null && !PosSession.getInstance(this).getSale().getTaxNumber().isEmpty())) {
                    cancelGuard.show();
                    // paymentMethodId is cleared only when saveOrder2 reports success, so a failed
                    // save keeps the chosen method and returns without throwing.
                    if (PaymentProcessor.getInstance(this).saveOrder2()) {
                        ViewUtils.showToast(this, getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
                        paymentMethodId = 0;
                    }
                    cancelGuard.hide();
                } else {
                    ViewUtils.showToast(this, getString(R.string.ClientOrderRequired), Toast.LENGTH_LONG);
                    if (checkoutDialog!=null && checkoutDialog.isShowing()) {
                        checkoutDialog.dismiss();
                    }
                    throw new Exception(getString(R.string.ClientOrderRequired));
                }
            } else {
                ViewUtils.showToast(this, getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
                PaymentProcessor.getInstance(this).reset();
                if (checkoutDialog!=null && checkoutDialog.isShowing()) {
                    checkoutDialog.dismiss();
                }
                throw new Exception(getString(R.string.stNoProductsError));
            }
        } else {
            ViewUtils.showToast(this, getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
            if (checkoutDialog!=null && checkoutDialog.isShowing()) {
                checkoutDialog.dismiss();
            }
            throw new Exception(getString(R.string.error_partner));
        }
    }

    /**
     * A selectedIndex of -1 means no selection and removes the last item, if any. A selected index
     * out of range removes nothing but still closes the dialog and clears the selection. Totals
     * are refreshed either way, and it throws when the session is not loaded.
     */
    private void removeSaleItem(AppCompatDialog dialog) throws Exception {

        if (PosSession.getInstance(this).isLoaded()) {
            if (selectedIndex >= 0) {
                if (PosSession.getInstance(this).getSale().getItems().size() > 0 && selectedIndex <= PosSession.getInstance(this).getSale().getItems().size() - 1) {
                    PosSession.getInstance(this).getSale().getItems().remove(selectedIndex);
                }

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                selectedIndex = -1;
            } else {
                if (PosSession.getInstance(this).getSale().getItems().size() > 0)
                    PosSession.getInstance(this).getSale().getItems().remove(PosSession.getInstance(this).getSale().getItems().size() - 1);
            }
            refreshTotals();
        } else {
            ViewUtils.showToast(this, getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
            throw new Exception(getResources().getString(R.string.error_partner));
        }
    }

    /**
     * Builds the buttons of one group into rows inside llDialogImageButtons. Only entries passing
     * isPaymentWindow and matching buttonGroup are shown. This method reads the static config, so
     * that must be set first.
     */
    private void buildDialogButtons(AppCompatDialog dialogView, final String buttonGroup) {
        this.buttonEntries = new ArrayList();
        LinearLayout mainLLayout = (LinearLayout) dialogView.findViewById(R.id.llDialogImageButtons);

        Typeface faRegular = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface faSolid = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface faBrand = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");

        // Sum the widths of the group's buttons to work out how many rows are needed
        int totalWidth = 0;
        // Widths are summed with the same filter and style lookup used when placing buttons, so
        // that the row estimate matches what is drawn.
        for (int i = 0; i < xmlConfig.getButtons().size(); i++) {
            if (isPaymentWindow(xmlConfig.getButtons().get(i))) {
                if (xmlConfig.getButtons().get(i).getWindow().equals(buttonGroup)) {
                    int styleId = xmlConfig.getButtons().get(i).getStyleId();
                    for (ButtonStyle style : xmlConfig.getLayout().getButtons())
                        if (styleId == style.getId()) {
                            totalWidth += style.getWidth();
                            break;
                        }
                }
            }
        }

        // Row count is the summed style width over the dialog window width, rounded up. For
        // example, 900 px of buttons in a 400 px window gives 2.25, so 3 rows.
        int btnLines = (int) Math.ceil((float) totalWidth / (float) dialogView.getWindow().getAttributes().width);

        // With no matching buttons, or only zero-width styles, the count is 0. Forcing one row
        // means the container still gets a row.
        if (btnLines == 0) btnLines++;

        ArrayList<Integer> skipables = new ArrayList();
        for (int j = 0; j < btnLines; j++) {
            LinearLayout row = new LinearLayout(this);
            row.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 1.0f));
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < xmlConfig.getButtons().size(); i++) {
                // Indexes already placed are skipped on later row passes, so each config entry is
                // added at most once across all rows. Entries from other groups never enter the
                // list and are re-checked on every pass.
                if (skipables.contains(i)) continue;
                else {
                    ButtonConfig b = xmlConfig.getButtons().get(i);
                    if (isPaymentWindow(b)) {
                        if (b.getWindow().equals(buttonGroup)) {
                            int styleId = b.getStyleId();
                            int textSize = 16;
                            int borderWidth = 0;
                            int width = 0;
                            int height = 0;
                            int iconSize = 16;
                            String iconPadding = "";
                            String textsPadding = "";
                            String textColor = "#FFFFFF";
                            String borderColor = "#FFFFFF";
                            int radius = 0;
                            // The first style whose id matches wins. With no match the defaults
                            // stay: zero width and height, size 16, and white text and border.
                            for (ButtonStyle style : xmlConfig.getLayout().getButtons()) {
                                if (styleId == style.getId()) {
                                    // A size of 0 means unset and falls back to 16. The same
                                    // applies to the icon size below.
                                    textSize = style.getTextSize() != 0 ? style.getTextSize() : 16;
                                    borderWidth = style.getBorderSize();
                                    width = style.getWidth();
                                    height = style.getHeight();
                                    radius = style.getCornerRadius();
                                    borderColor = style.getBorderColor() != null && !style.getBorderColor().isEmpty() ? style.getBorderColor() : "#FFFFFF";
                                    textColor = style.getTextColor() != null && !style.getTextColor().isEmpty() ? style.getTextColor() : "#FFFFFF";
                                    iconSize = style.getIconSize() != 0 ? style.getIconSize() : 16;
                                    iconPadding = style.getIconPadding();
                                    textsPadding = style.getTextPadding();
                                    break;
                                }
                            }
                            if (b.getImage() == null) {
                                TextView iconText = new TextView(this);
                                TextView btnText = new TextView(this);
                                Button imageBtn = new Button(this);

                                // Zero elevation and no state list animator keep the Button from
                                // drawing above the icon and label TextViews stacked over it in
                                // the FrameLayout. A null transformation method keeps the label
                                // from being shown in all caps.
                                imageBtn.setElevation(0.0f);
                                imageBtn.setStateListAnimator(null);
                                imageBtn.setTransformationMethod(null);
                                imageBtn.setPadding(0, 0, 0, 1);
                                if (b.getIcon() != null) {
                                    // Try each icon font in turn until one defines the icon
                                    String unicodeKey = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", b.getIcon());
                                    // The typeface is set before knowing whether this font defines
                                    // the icon. If no font matches, the last fallback font stays
                                    // applied and the text is left null or empty.
                                    IconFonts.applyTypeface(iconText, faRegular);
                                    if (unicodeKey == null || unicodeKey.isEmpty()) {
                                        unicodeKey = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", b.getIcon());
                                        IconFonts.applyTypeface(iconText, faSolid);
                                        if (unicodeKey == null || unicodeKey.isEmpty()) {
                                            unicodeKey = IconFonts.getIconGlyph("fonts/fontastic.xml", b.getIcon());
                                            IconFonts.applyTypeface(iconText, faBrand);
                                        }
                                    }
                                    iconText.setText(unicodeKey);
                                    iconText.setElevation(10.0f);
                                    // 17 is Gravity.CENTER, and unit 2 is
                                    // TypedValue.COMPLEX_UNIT_SP.
                                    iconText.setGravity(17);
                                    iconText.setTextSize(2, (float) iconSize);
                                    if (iconPadding != null && !iconPadding.isEmpty()) {
                                        // Padding is expected as "left,top" in pixels. Any other
                                        // number of comma-separated parts is ignored. A
                                        // non-numeric part throws NumberFormatException, which is
                                        // not caught here.
                                        String[] paddingSize = iconPadding.split(",");
                                        if (paddingSize.length == 2) {
                                            iconText.setPadding(Integer.parseInt(paddingSize[0].trim()), Integer.parseInt(paddingSize[1].trim()), 0, 0);
                                        }
                                    }
                                    // Colour falls back in order: the button's own colour, then
                                    // the style's text colour, then white. Color.parseColor throws
                                    // on an unparseable value, which moves on to the next choice.
                                    try {
                                        iconText.setTextColor(Color.parseColor(b.getTextColor()));
                                    } catch (Exception e) {
                                        try {
                                            iconText.setTextColor(Color.parseColor(textColor));
                                        } catch (Exception ex) {
                                            iconText.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                    // The separate label view is only filled when an icon is
                                    // shown. Without an icon, the text is set on the Button itself
                                    // below.
                                    if (b.getText() != null) {
                                        btnText.setText(b.getText());
                                        btnText.setTextSize(2, (float) textSize);
                                        btnText.setElevation(10.0f);
                                        btnText.setGravity(17);
                                        if (textsPadding != null && !textsPadding.isEmpty()) {
                                            String[] paddingSize2 = textsPadding.split(",");
                                            if (paddingSize2.length == 2) {
                                                btnText.setPadding(Integer.parseInt(paddingSize2[0].trim()), Integer.parseInt(paddingSize2[1].trim()), 0, 0);
                                            }
                                        }
                                        try {
                                            btnText.setTextColor(Color.parseColor(b.getTextColor()));
                                        } catch (Exception e2) {
                                            try {
                                                btnText.setTextColor(Color.parseColor(textColor));
                                            } catch (Exception ex) {
                                                btnText.setTextColor(Color.parseColor("#FFFFFF"));
                                            }
                                        }
                                    }
                                } else if (b.getText() != null) {
                                    imageBtn.setText(b.getText());
                                    imageBtn.setTextSize(2, (float) textSize);
                                    try {
                                        imageBtn.setTextColor(Color.parseColor(b.getTextColor()));
                                    } catch (Exception e3) {
                                        try {
                                            imageBtn.setTextColor(Color.parseColor(textColor));
                                        } catch (Exception ex) {
                                            imageBtn.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                }
                                // A border or radius replaces the plain colour with a drawable.
                                // Any colour parse failure leaves a plain white background and
                                // drops the border.
                                try {
                                    imageBtn.setBackgroundColor(Color.parseColor(b.getBackgroundColor()));
                                    if (borderWidth > 0 || radius > 0) {
                                        imageBtn.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(b.getBackgroundColor()), Color.parseColor(borderColor), borderWidth, radius));
                                    }
                                } catch (Exception e4) {
                                    imageBtn.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                }
                                // Style width and height are raw pixel values. With weight 1.0, a
                                // zero width takes a share of the row's spare space.
                                imageBtn.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));
                                bindButton(buttonGroup, b.getCommands(), imageBtn, dialogView);
                                LinearLayout llRowsWithBtns = new LinearLayout(this);
                                llRowsWithBtns.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 1.0f));
                                llRowsWithBtns.setOrientation(LinearLayout.VERTICAL);
                                skipables.add(i);
                                if (b.getIcon() != null) {
                                    // FrameLayout draws children in add order, so the icon and
                                    // label sit on top of the button.
                                    FrameLayout flb = new FrameLayout(this);
                                    flb.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));
                                    flb.addView(imageBtn);
                                    flb.addView(iconText);
                                    flb.addView(btnText);
                                    llRowsWithBtns.addView(flb);
                                } else {
                                    llRowsWithBtns.addView(imageBtn);
                                }
                                row.addView(llRowsWithBtns);
                            } else {
                                TextView btnText3 = new TextView(this);
                                ImageButton imageBtn2 = new ImageButton(this);
                                // Images are read from custom/<imageName>.png under the
                                // app-specific external files directory. If the file is absent,
                                // the button is left without an image.
                                File imgFile = new File(new StringBuilder().append(getExternalFilesDir(null)).append(String.format("/custom/%s.png", b.getImage())).toString());
                                if (imgFile.exists()) {
                                    imageBtn2.setImageDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeFile(imgFile.getAbsolutePath())));
                                }
                                imageBtn2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                imageBtn2.setAdjustViewBounds(true);
                                if (b.getText() != null) {
                                    btnText3.setText(b.getText());
                                    btnText3.setTextSize(2, (float) textSize);
                                    btnText3.setElevation(10.0f);
                                    btnText3.setGravity(17);
                                    if (textsPadding != null && !textsPadding.isEmpty()) {
                                        String[] paddingSize3 = textsPadding.split(",");
                                        if (paddingSize3.length == 2) {
                                            btnText3.setPadding(Integer.parseInt(paddingSize3[0].trim()), Integer.parseInt(paddingSize3[1].trim()), 0, 0);
                                        }
                                    }
                                    try {
                                        btnText3.setTextColor(Color.parseColor(b.getTextColor()));
                                    } catch (Exception e5) {
                                        try {
                                            btnText3.setTextColor(Color.parseColor(textColor));
                                        } catch (Exception ex) {
                                            btnText3.setTextColor(Color.parseColor("#FFFFFF"));
                                        }
                                    }
                                }
                                try {
                                    imageBtn2.setBackgroundColor(Color.parseColor(b.getBackgroundColor()));
                                    if (borderWidth > 0 || radius > 0) {
                                        imageBtn2.setBackground(ViewUtils.createRoundedLayer(Color.parseColor(b.getBackgroundColor()), Color.parseColor(borderColor), borderWidth, radius));
                                    }
                                } catch (Exception e6) {
                                    imageBtn2.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                }
                                imageBtn2.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));
                                bindImageButton(buttonGroup, b.getCommands(), imageBtn2, dialogView);
                                // Only image buttons are recorded here, together with their
                                // colours and border width. The list is rebuilt on each call.
                                this.buttonEntries.add(new ButtonEntry(imageBtn2, b.getBackgroundColor(), borderColor, borderWidth));
                                LinearLayout llRowsWithBtns2 = new LinearLayout(this);
                                llRowsWithBtns2.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 1.0f));
                                llRowsWithBtns2.setOrientation(LinearLayout.VERTICAL);
                                skipables.add(i);
                                if (b.getText() != null) {
                                    FrameLayout flb2 = new FrameLayout(this);
                                    flb2.setLayoutParams(new LinearLayout.LayoutParams(width, height, 1.0f));
                                    flb2.addView(imageBtn2);
                                    flb2.addView(btnText3);
                                    llRowsWithBtns2.addView(flb2);
                                } else {
                                    llRowsWithBtns2.addView(imageBtn2);
                                }
                                row.addView(llRowsWithBtns2);
                            }
                        }
                    }
                }
            }
            mainLLayout.addView(row);
        }
    }

    @SuppressLint("WrongViewCast")
    private void applyDialogLayout(AppCompatDialog dialog, String category) {
        int fixedHeight = 0;
        // The first dialog entry of this category with a positive height fixes the dialog
        // height, and later entries are ignored. A height of 0 leaves the height from the layout.
        for (int i = 0; i < xmlConfig.getDialogs().size(); i++) {
            if (xmlConfig.getDialogs().get(i).getContextLabel().equals(category) && xmlConfig.getDialogs().get(i).getHeight() > 0) {
                fixedHeight = xmlConfig.getDialogs().get(i).getHeight();
                break;
            }
        }

        if (fixedHeight > 0) {
            LinearLayout mainLayerLayout = dialog.findViewById(br.com.torvelio.pdvdroid.R.id.llDialog);
            if (mainLayerLayout != null) {
                ViewGroup.LayoutParams params = mainLayerLayout.getLayoutParams();
                params.height = fixedHeight;
                mainLayerLayout.setLayoutParams(params);
            }
        }

        LinearLayout llDialogButtons = dialog.findViewById( br.com.torvelio.pdvdroid.R.id.llDialogButtons);

        Typeface tfRegular = IconFonts.loadTypeface(this.getApplicationContext(), "fonts/fontawesome-regular.ttf");
        Typeface tfSolid = IconFonts.loadTypeface(this.getApplicationContext(), "fonts/fontawesome-solid.ttf");
        Typeface tfBrand = IconFonts.loadTypeface(this.getApplicationContext(), "fonts/fontastic.ttf");

        String glyph = null;
        int row_count = lastPosition; // default row height
        int margin = xmlConfig.getLayout().getDialogBorder();

        String backgroundColor = xmlConfig.getLayout().getDialogColor();
        if (backgroundColor == null || backgroundColor.isEmpty()) {
            backgroundColor = "#FFFFFF"; // default white color
        }
        dialog.getWindow().setBackgroundDrawable(
                ViewUtils.createColorLayer(Color.parseColor(backgroundColor), margin)
        );

        // This sums the style widths of the category's non-payment buttons. A button whose style
        // id matches no style adds nothing. For example, styles 200, 200 and 300 wide give 700.
        int totalWidthRequired = 0;

        for (int i = 0; i < xmlConfig.getButtons().size(); i++) {
            if (isPaymentWindow(xmlConfig.getButtons().get(i))) {
                continue;
            }

            if (!xmlConfig.getButtons().get(i).getWindow().equals(category)) {
                continue;
            }

            int styleId = 0;
            {
                styleId = xmlConfig.getButtons().get(i).getStyleId();

                for (int j = 0; j < xmlConfig.getLayout().getButtons().size(); j++) {
                    if (styleId == xmlConfig.getLayout().getButtons().get(j).getId()) {
                        totalWidthRequired += xmlConfig.getLayout().getButtons().get(j).getWidth();
                        break;
                    }
                }
            }
        }

        // the row height is taken from the styles only when every button of the category has a style
        boolean hasUnstyledButton = false;
        for (int i = 0; i < xmlConfig.getButtons().size(); i++) {
            if (!isPaymentWindow(xmlConfig.getButtons().get(i))
                    && xmlConfig.getButtons().get(i).getWindow().equals(category)
                    && xmlConfig.getButtons().get(i).getStyleId() == 0) {
                hasUnstyledButton = true;
                break;
            }
        }

        // Each styled button overwrites row_count, so the last match found wins. With no match,
        // row_count stays at lastPosition.
        if (!hasUnstyledButton) {
            for (int i = 0; i < xmlConfig.getButtons().size(); i++) {
                if (isPaymentWindow(xmlConfig.getButtons().get(i))) {
                    continue;
                }

                if (!xmlConfig.getButtons().get(i).getWindow().equals(category)) {
                    continue;
                }

                if (xmlConfig.getButtons().get(i).getStyleId() == 0) {
                    continue;
                }

                int styleId = xmlConfig.getButtons().get(i).getStyleId();

                for (int j = 0; j < xmlConfig.getLayout().getButtons().size(); j++) {
                    if (styleId == xmlConfig.getLayout().getButtons().get(j).getId()) {
                        row_count = xmlConfig.getLayout().getButtons().get(j).getHeight();
                        break;
                    }
                }
            }
        }

        // get screen data
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        display.getRealMetrics(realMetrics);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        int screenWidth = realMetrics.widthPixels;
        int maxWidth = (int)(screenWidth - 20);
        int squareSize = totalWidthRequired;
        // Content wider than the screen is capped at the screen width minus 20 pixels, so 1500 on
        // a 1080-pixel screen becomes 1060. Narrower content keeps its own total.
        if (totalWidthRequired > screenWidth) {
            squareSize = maxWidth;
        }

        int width_ = 0;
        boolean button_left_no = false;

        for (int i = 0; i < xmlConfig.getDialogs().size(); i++) {
            if (xmlConfig.getDialogs().get(i).getContextLabel().equals(category) && xmlConfig.getDialogs().get(i).getWidth() > 0) {
                width_ = xmlConfig.getDialogs().get(i).getWidth();
                button_left_no = true;
                break;
            }
        }

        // A dialog entry with a positive width for this category replaces squareSize outright,
        // even when that width exceeds the screen.
        if (button_left_no) {
            squareSize = width_;
        }

        // Copying the current attributes first keeps the dialog's other window settings. Only the
        // width changes, padded by the margin on both sides: 1060 + 2 × 16 = 1092.
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = squareSize + (margin * 2);
        dialog.getWindow().setAttributes(params);
        int layoutWith, layoutHeight, strokeWidth, cornerRadius, textSize, textSize2;
        String strokeColor, textColor, paddingText, paddingLabel;

        // This is the number of row passes. For example, a total width of 1500 over a squareSize
        // of 1060 gives ceil(1.42) = 2. When both are 0 the division yields NaN, which casts to 0
        // and is then raised to 1.
        int width_responsive = (int) Math.ceil((double) totalWidthRequired / squareSize);
        width_responsive = width_responsive == 0 ? 1 : width_responsive;
        // mHeight holds the stacked height per column position. iContains holds the indices of
        // buttons already placed, so later row passes skip them.
        Map<Integer, Integer> mHeight = new HashMap<>();
        ArrayList<Integer> iContains = new ArrayList<Integer>();

        for (int j = 0; j < width_responsive; j++){
            int current_width = 0;  // controle para calcular a largura atual
            int altura = 0;
            // Each pass builds one horizontal row, filled left to right until the width budget
            // runs out.
            LinearLayout llRow = new LinearLayout(this);
            llRow.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            llRow.setOrientation(LinearLayout.HORIZONTAL);

            for (int i = 0; i < xmlConfig.getButtons().size(); i++) {
                if (iContains.contains(i)) {
                    continue;
                }

                if (isPaymentWindow(xmlConfig.getButtons().get(i))) {
                    continue;
                }

                if (!xmlConfig.getButtons().get(i).getWindow().equals(category)) {
                    continue;
                }

                int styleId = 0;
                styleId = xmlConfig.getButtons().get(i).getStyleId();

                // These values are reset for each button so that a button without a matching style
                // does not inherit the previous one's values. Such a button gets width and height
                // 0.
                layoutWith = 0;
                layoutHeight = 0;
                cornerRadius = 0;
                strokeWidth = 0;
                strokeColor = "#FFFFFF";
                textColor = "#FFFFFF";
                textSize = 16;
                textSize2 = 16;
                paddingText = "";
                paddingLabel = "";

                for (ButtonStyle b : xmlConfig.getLayout().getButtons()) {
                    if (styleId != b.getId()) {
                        continue;
                    }

                    // A text size of 0 in the style keeps the default of 16 sp. The same applies
                    // to the icon size.
                    textSize = (b.getTextSize() != 0)?b.getTextSize():textSize;
                    strokeWidth = b.getBorderSize();
                    layoutWith = b.getWidth();
                    layoutHeight = b.getHeight();
                    cornerRadius = b.getCornerRadius();
                    strokeColor = (b.getBorderColor() != null && !b.getBorderColor().isEmpty()) ? b.getBorderColor() : "#FFFFFF";
                    textColor = (b.getTextColor() != null && !b.getTextColor().isEmpty()) ? b.getTextColor() : "#FFFFFF";
                    textSize2 = (b.getIconSize() != 0)?b.getIconSize():textSize2;
                    paddingText = b.getIconPadding();
                    paddingLabel = b.getTextPadding();

                    break;
                }

                // Buttons without an image become text or icon buttons. Those with an image take
                // the branch below.
                if (xmlConfig.getButtons().get(i).getImage() == null) {
                    TextView textView = null;
                    TextView textView2  = null;
                    Button button = new Button(this);

                    // This removes the default raised look and press animation. The null
                    // transformation method keeps label text in its given case instead of any caps
                    // transformation from the theme.
                    button.setElevation(0f);
                    button.setStateListAnimator(null);
                    button.setTransformationMethod(null);

                    button.setPadding(0, 0, 0, 1);

                    if (xmlConfig.getButtons().get(i).getIcon() != null) {
                        textView = new TextView(this);
                        textView2 = new TextView(this);
                        // Glyph lookup falls back from the regular set to solid and then to brand,
                        // switching the typeface with each try. If none matches, the brand
                        // typeface stays and the glyph is whatever the last lookup returned.
                        glyph = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", xmlConfig.getButtons().get(i).getIcon());

                        IconFonts.applyTypeface(textView, tfRegular);

                        if (glyph == null || glyph.isEmpty()) {
                            glyph = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", xmlConfig.getButtons().get(i).getIcon());
                            IconFonts.applyTypeface(textView, tfSolid);

                            if (glyph == null || glyph.isEmpty()) {
                                glyph = IconFonts.getIconGlyph("fonts/fontastic.xml", xmlConfig.getButtons().get(i).getIcon());
                                IconFonts.applyTypeface(textView, tfBrand);
                            }
                        }

                        textView.setText(glyph);

                        textView.setElevation(10f);
                        textView.setGravity(Gravity.CENTER);
                        // The icon uses the style's icon size, and the label below uses the text
                        // size.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2);

                        // Padding is given as "left,top" in pixels, so "8,4" sets left 8 and top
                        // 4. Any other number of parts is ignored.
                        if (paddingText != null && !paddingText.isEmpty()) {
                            String[] array = paddingText.split(",");
                            if (array.length == 2) {
                                textView.setPadding(Integer.parseInt(array[0].trim()), Integer.parseInt(array[1].trim()), 0, 0);
                            }
                        }

                        // Colours fall back from the button's own text colour, to the style's, to
                        // white. Any parse failure, including a missing value, moves on to the
                        // next step.
                        try {
                            textView.setTextColor(Color.parseColor(xmlConfig.getButtons().get(i).getTextColor()));
                        } catch (Exception e) {
                            try {
                                textView.setTextColor(Color.parseColor(textColor));
                            } catch (Exception e0) {
                                textView.setTextColor(Color.parseColor("#FFFFFF"));
                            }
                        }

                        if (xmlConfig.getButtons().get(i).getText() != null) {
                            textView2.setText(xmlConfig.getButtons().get(i).getText());
                            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                            textView2.setElevation(10f);
                            textView2.setGravity(Gravity.CENTER);

                            if (paddingLabel != null && !paddingLabel.isEmpty()) {
                                String[] array = paddingLabel.split(",");
                                if (array.length == 2) {
                                    textView2.setPadding(Integer.parseInt(array[0].trim()), Integer.parseInt(array[1].trim()), 0, 0);
                                }
                            }

                            try {
                                textView2.setTextColor(Color.parseColor(xmlConfig.getButtons().get(i).getTextColor()));
                            } catch (Exception e) {
                                try {
                                    textView2.setTextColor(Color.parseColor(textColor));
                                } catch (Exception e0) {
                                    textView2.setTextColor(Color.parseColor("#FFFFFF"));
                                }
                            }
                        }
                    }else if (xmlConfig.getButtons().get(i).getText() != null) {
                        button.setText(xmlConfig.getButtons().get(i).getText());
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                        try {
                            button.setTextColor(Color.parseColor(xmlConfig.getButtons().get(i).getTextColor()));
                        } catch (Exception e) {
                            try {
                                button.setTextColor(Color.parseColor(textColor));
                            } catch (Exception e0) {
                                button.setTextColor(Color.parseColor("#FFFFFF"));
                            }
                        }
                    }

                    // An unparseable background colour, or stroke colour when rounding applies,
                    // falls back to plain white without rounding. The rounded layer is used only
                    // when the style has a stroke or a corner radius.
                    try {
                        button.setBackgroundColor(Color.parseColor(xmlConfig.getButtons().get(i).getBackgroundColor()));
                        if (strokeWidth > 0 || cornerRadius > 0) {
                            button.setBackground(
                                    ViewUtils.createRoundedLayer(Color.parseColor(xmlConfig.getButtons().get(i).getBackgroundColor()),
                                            Color.parseColor(strokeColor), strokeWidth, cornerRadius)
                            );
                        }
                    } catch (Exception e) {
                        button.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }
                    button.setLayoutParams(new LinearLayout.LayoutParams(
                            layoutWith, layoutHeight, 1.0f));

                    this.bindButton(category, xmlConfig.getButtons().get(i).getCommands(), button, dialog);

                    // the search goes on after a fit; adding the placed button again throws and ends it
                    boolean foundRoom = false;
                    try {
                        // Only rows already attached to llDialogButtons are searched. The row
                        // being built in this pass is attached after its loop ends, so its own
                        // columns are never stacked into.
                        for (int z = 0; z < llDialogButtons.getChildCount(); z++) {
                            LinearLayout rowExists = (LinearLayout) llDialogButtons.getChildAt(z);
                            for (int x = 0; x < rowExists.getChildCount(); x++) {
                                LinearLayout columnExists = (LinearLayout) rowExists.getChildAt(x);

                                if (columnExists == null) {
                                    continue;
                                }

                                int height_current = 0;
                                for (int y = 0; y < mHeight.size(); y++) {
                                    // mHeight is keyed by column position within a row, and every
                                    // row restarts that position at 0. Columns at the same
                                    // position in different rows therefore share one height total.
                                    height_current = mHeight.get(x);
                                }

                                // A button joins an existing column only when that column's
                                // recorded height plus the button's height equals row_count
                                // exactly. For example, a 100-high column takes a 100-high button
                                // when row_count is 200, but not a 120-high one. Stacked buttons
                                // add no width to the row.
                                if (height_current < row_count && height_current + layoutHeight == row_count) {
                                    if (xmlConfig.getButtons().get(i).getIcon() != null) {
                                        FrameLayout flButton = new FrameLayout(this);
                                        flButton.setLayoutParams(new LinearLayout.LayoutParams(layoutWith, layoutHeight, 1.0f));

                                        flButton.addView(button);
                                        flButton.addView(textView);
                                        flButton.addView(textView2);

                                        columnExists.addView(flButton);
                                    } else {
                                        columnExists.addView(button);
                                    }
                                    // Recording the index here keeps later passes from building
                                    // this button again.
                                    iContains.add(i);
                                    foundRoom = true;
                                }
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    int width_area = 0;
                    width_area = current_width + layoutWith;
                    // The row ends at the first button that would push its width past squareSize.
                    // If no room was found above, the button is not recorded in iContains, so the
                    // next pass builds it again. On the last pass it is left out.
                    if (width_area > squareSize ) {
                        break;
                    }

                    if (foundRoom == false) {
                        LinearLayout llColumn;

                        llColumn = new LinearLayout(this);
                        llColumn.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                        llColumn.setOrientation(LinearLayout.VERTICAL);

                        // The index is recorded before the views are attached, so a failure while
                        // adding still counts the button as placed.
                        iContains.add(i);

                        if (xmlConfig.getButtons().get(i).getIcon() != null) {
                            FrameLayout flButton = new FrameLayout(this);
                            flButton.setLayoutParams(new LinearLayout.LayoutParams(layoutWith, layoutHeight, 1.0f));

                            flButton.addView(button);
                            flButton.addView(textView);
                            flButton.addView(textView2);

                            llColumn.addView(flButton);
                        }else{
                            llColumn.addView(button);
                        }
                        llRow.addView(llColumn);
                        // This adds the button's height to the total for this column position,
                        // which an earlier row may already have started. altura then moves on to
                        // the next column position.
                        if (mHeight.get(altura) != null) {
                            mHeight.put(altura, mHeight.get(altura) + layoutHeight);
                        } else {
                            mHeight.put(altura, layoutHeight);
                        }

                        altura = altura + 1;
                        current_width = width_area;
                    }
                } else {
                    TextView textView2 = new TextView(this);
                    ImageButton button = new ImageButton(this);

                    // Images are read from the custom folder under the app's external files
                    // directory as the image name plus ".png". If the file is absent, the button
                    // shows no picture but keeps its background.
                    String path = getExternalFilesDir(null) + "/custom/" + String.format("%s.png", xmlConfig.getButtons().get(i).getImage());
                    File imgFile = new File(path);
                    if (imgFile.exists()) {
                        Bitmap ExternalBitmapMutable = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        Drawable drawable = new BitmapDrawable(getResources(), ExternalBitmapMutable);
                        button.setImageDrawable(drawable);
                    }

                    button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    button.setAdjustViewBounds(true);

                    if (xmlConfig.getButtons().get(i).getText() != null) {
                        textView2.setText(xmlConfig.getButtons().get(i).getText());
                        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

                        textView2.setElevation(10f);
                        textView2.setGravity(Gravity.CENTER);

                        if (paddingLabel != null && !paddingLabel.isEmpty()) {
                            String[] array = paddingLabel.split(",");
                            if (array.length == 2) {
                                textView2.setPadding(Integer.parseInt(array[0].trim()), Integer.parseInt(array[1].trim()), 0, 0);
                            }
                        }

                        try {
                            textView2.setTextColor(Color.parseColor(xmlConfig.getButtons().get(i).getTextColor()));
                        } catch (Exception e) {
                            try {
                                textView2.setTextColor(Color.parseColor(textColor));
                            } catch (Exception e0) {
                                textView2.setTextColor(Color.parseColor("#FFFFFF"));
                            }
                        }
                    }

                    try {
                        button.setBackgroundColor(Color.parseColor(xmlConfig.getButtons().get(i).getBackgroundColor()));
                        if (strokeWidth > 0 || cornerRadius > 0) {
                            button.setBackground(
                                    ViewUtils.createRoundedLayer(Color.parseColor(xmlConfig.getButtons().get(i).getBackgroundColor()),
                                            Color.parseColor(strokeColor), strokeWidth, cornerRadius)
                            );
                        }
                    } catch (Exception e) {
                        button.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }

                    button.setLayoutParams(new LinearLayout.LayoutParams(
                            layoutWith, layoutHeight, 1.0f));

                    this.bindImageButton(category, xmlConfig.getButtons().get(i).getCommands(), button, dialog);

                    // the search goes on after a fit; adding the placed button again throws and ends it
                    boolean foundRoom = false;
                    try {
                        for (int r = 0; r < llDialogButtons.getChildCount(); r++) {
                            LinearLayout rowExists = (LinearLayout) llDialogButtons.getChildAt(r);
                            for (int z = 0; z < rowExists.getChildCount(); z++) {
                                LinearLayout columnExists = (LinearLayout) rowExists.getChildAt(z);

                                if (columnExists == null) {
                                    continue;
                                }

                                int height_current = 0;
                                for (int y = 0; y < mHeight.size(); y++) {
                                    height_current = mHeight.get(z);
                                }

                                if (height_current < row_count && height_current + layoutHeight == row_count) {
                                    // An image button carries its label only when the config also
                                    // gives an icon. Otherwise the bare image button is placed and
                                    // textView2 is dropped.
                                    if (xmlConfig.getButtons().get(i).getIcon() != null) {
                                        FrameLayout flButton = new FrameLayout(this);
                                        flButton.setLayoutParams(new LinearLayout.LayoutParams(layoutWith, layoutHeight, 1.0f));

                                        flButton.addView(button);
                                        flButton.addView(textView2);

                                        columnExists.addView(flButton);
                                    } else {
                                        columnExists.addView(button);
                                    }

                                    iContains.add(i);
                                    foundRoom = true;
                                }
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    int width_area = 0;
                    width_area = current_width + layoutWith;
                    if (width_area > squareSize) {
                        break;
                    }

                    if (foundRoom == false) {
                        LinearLayout llColumn;

                        llColumn = new LinearLayout(this);
                        llColumn.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                        llColumn.setOrientation(LinearLayout.VERTICAL);

                        iContains.add(i);

                        if (xmlConfig.getButtons().get(i).getIcon() != null) {
                            FrameLayout flButton = new FrameLayout(this);
                            flButton.setLayoutParams(new LinearLayout.LayoutParams(layoutWith, layoutHeight, 1.0f));

                            flButton.addView(button);
                            flButton.addView(textView2);

                            llColumn.addView(flButton);
                        }else{
                            llColumn.addView(button);
                        }
                        llRow.addView(llColumn);
                        if (mHeight.get(altura) != null) {
                            mHeight.put(altura, mHeight.get(altura) + layoutHeight);
                        } else {
                            mHeight.put(altura, layoutHeight);
                        }

                        altura = altura + 1;
                        current_width = width_area;
                    }
                }
            }
            // The row is attached even when no button was added to it.
            llDialogButtons.addView(llRow);
        }

        // Set the height of the information text panel
        if (fixedHeight > 0) {
            // The information panel gets what is left of the fixed height after one row height,
            // e.g. 600 − 200 = 400.
            LinearLayout infoLayout = dialog.findViewById(br.com.torvelio.pdvdroid.R.id.llInformation);
            if (infoLayout != null) {
                ViewGroup.LayoutParams params2 = infoLayout.getLayoutParams();
                params2.height = fixedHeight - row_count;
                infoLayout.setLayoutParams(params2);
            }
        }

        // Adjust the empty space in the dialog layout with Space view
        LinearLayout dialogLayout = dialog.findViewById(br.com.torvelio.pdvdroid.R.id.llDialog);
        if (dialogLayout != null) {
            final LinearLayout finalDialogLayout = dialogLayout;
            final WindowManager.LayoutParams finalParams = params;
            dialogLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener at once means the spacer size is computed only once,
                    // after the first layout pass.
                    finalDialogLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int usedHeight = 0;
                    int childCount = finalDialogLayout.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = finalDialogLayout.getChildAt(i);
                        if (child.getId() == br.com.torvelio.pdvdroid.R.id.llDialogSpacer) {
                            continue;
                        }
                        usedHeight += child.getMeasuredHeight();
                    }
                    // finalParams.height is the window height copied from the dialog's attributes
                    // before the width was set, not the measured dialog height. The spacer takes
                    // whatever that leaves after the other children.
                    int emptySpace = finalParams.height - usedHeight;
                    Space spacer = dialog.findViewById(br.com.torvelio.pdvdroid.R.id.llDialogSpacer);
                    if (spacer != null) {
                        ViewGroup.LayoutParams spacerParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                emptySpace,
                                1.0f
                        );
                        spacer.setLayoutParams(spacerParams);
                    }
                }
            });
        }
    }

    private void selectPaymentMethod(String paymentName) throws Exception {
        for (int j = 0; j < paymentMethods.size(); j++) {
            if (paymentMethods.get(j).getName().equals(paymentName)) {
                paymentMethodId = paymentMethods.get(j).getId();
                break;
            }
        }
        // The id is already updated at this point, so an open payment dialog still sees the new
        // selection, but no payment list is assigned.
        if (paymentDialog != null && paymentDialog.isShowing()) {
            return;
        }

        // Zero is the field's starting value and means nothing matched yet. A later name that
        // matches nothing keeps the earlier id, because the field is never reset.
        if (paymentMethodId == 0) {
            ViewUtils.showToast(SelfCheckoutActivity.this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
            PaymentProcessor.getInstance(SelfCheckoutActivity.this).reset();
            throw new Exception(getString(R.string.PaymentMethodRequired));
        }

        ArrayList<PosPayment> payments = new ArrayList<>();
        PosPayment payment = new PosPayment();
        payment.setPayment(paymentMethodId);
        payment.setValue(computeTotal());
        payments.add(payment);
        PaymentProcessor.getInstance(SelfCheckoutActivity.this).assignPayments(payments);
    }

    /**
     * Resets every registered button to its configured look, then marks btn. A bad colour string
     * makes parseColor throw, and that button falls back to white.
     */
    private void highlightSelected(ImageButton btn) {
        for (ButtonEntry item : buttonEntries) {
            try {
                item.getButton().setBackgroundColor(Color.parseColor(item.getBackgroundColor()));
                if (item.getBorderWidth() > 0) {
                    item.getButton().setBackground(ViewUtils.createRoundedLayer(Color.parseColor(item.getBackgroundColor()), Color.parseColor(item.getBorderColor()), item.getBorderWidth(), 0));
                }

            } catch (Exception e) {
                item.getButton().setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        }
        // Applied last so it wins even when btn is among the entries just reset.
        btn.setBackground(this.getResources().getDrawable(R.drawable.border_selected));
    }

    /**
     * Reads the entry as a CNPJ or CPF. A known company becomes the customer; any other valid
     * number is kept as raw text and used as the search text. Invalid input throws, so the dialog
     * stays open.
     */
    private void saveQuantityDialog(AppCompatDialog dialog) throws Exception {
        View focusView = null;
        String txt = quantityInput.getText().toString();

        boolean cancel = false;

        // Check that the field is filled in.
        if (txt.isEmpty()) {
            quantityInput.setError(getString(R.string.error_field_required));
            focusView = quantityInput;
            cancel = true;

        }

        // Check for a valid CNPJ or CPF.
        if (!AppUtils.isValidCnpj(txt) && !AppUtils.isValidCpf(txt)) {
            quantityInput.setError(getString(R.string.error_invalid_number));
            focusView = quantityInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt register and focus the first
            // form field with an error.
            focusView.requestFocus();
            throw new Exception();
        } else {
            Organization org = PaymentProcessor.getInstance(SelfCheckoutActivity.this).findCompanyByCode(txt);
            if (org != null) {
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).saveCustomer(org, "");
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).setCustomer(org);
            } else {
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).saveCustomer(null, txt);
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).setSearchText(txt);
            }
            refreshTotals();
            dialog.dismiss();
        }
    }

    /**
     * Sizes and places a dialog from the style widths of its named buttons, the screen width and
     * any explicit dimension configured under xmlNode.
     */
    private void positionDialog(AppCompatDialog dg, String xmlNode) {
        int window = 0;
        // Sum the widths of the styles used by this dialog's buttons.
        for (int j = 0; j < xmlConfig.getButtons().size(); j++) {
            // Entries for which isPaymentWindow holds are left out of the width sum.
            if (!isPaymentWindow((ButtonConfig) xmlConfig.getButtons().get(j)) && ((ButtonConfig) xmlConfig.getButtons().get(j)).getWindow().equals(xmlNode)) {

                int _styleID = ((ButtonConfig) xmlConfig.getButtons().get(j)).getStyleId();
                for (int k = 0; k < xmlConfig.getLayout().getButtons().size(); k++) {

                    if (_styleID == ((ButtonStyle) xmlConfig.getLayout().getButtons().get(k)).getId()) {
                        window = window + ((ButtonStyle) xmlConfig.getLayout().getButtons().get(k)).getWidth();
                        break;
                    }
                }
            }
        }
        int value = baseSize * 2;

        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);
        // A summed width wider than the real screen falls back to twice baseSize; with baseSize
        // 300, styles summing to 1200 on a 1080 px screen give 600.
        if (window > outMetrics.widthPixels) {
            window = value;
        }
        int height = 0;
        // An explicit size configured for this dialog wins over the computed width.
        for (int j = 0; j < xmlConfig.getDialogs().size(); j++) {
            if (xmlConfig.getDialogs().get(j).getContextLabel().equals(xmlNode) && xmlConfig.getDialogs().get(j).getWidth() > 0) {
                // The configured width is used as is, even over the screen-width fallback, and is
                // not checked against the screen.
                window = xmlConfig.getDialogs().get(j).getWidth();
                height = xmlConfig.getDialogs().get(j).getHeight();
                break;
            }
        }

        dg.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        // Copying the current attributes keeps every other window setting; only width, height and
        // y change below.
        wlp.copyFrom(dg.getWindow().getAttributes());

        // The margin counts on both sides, so it is doubled and added to width, and to height when
        // a height is set.
        int margins = (xmlConfig.getLayout().getDialogBorder() * 2);
        wlp.width = window + margins;

        if (height > 0) {
            wlp.height = height + margins;
            // Centres the dialog vertically on its content height, leaving the margins out; a 1920
            // px screen and height 800 give y = 560.
            wlp.y = (outMetrics.heightPixels - height) / 2;

        } else {
            // Without a configured height, the dialog sits 50 px below the top edge, since gravity
            // is TOP.
            wlp.y = 50;
        }
        dg.getWindow().setAttributes(wlp);
    }

    /**
     * Same width rules as positionDialog, except payment windows are not left out and a configured
     * height is ignored.
     */
    private void layoutScannerView(DecoratedBarcodeView view, int width, int height, String xmlNode) {
        int window = 0;
        for (int j = 0; j < xmlConfig.getButtons().size(); j++) {
            if (((ButtonConfig) xmlConfig.getButtons().get(j)).getWindow().equals(xmlNode)) {
                int _styleID = ((ButtonConfig) xmlConfig.getButtons().get(j)).getStyleId();

                for (int k = 0; k < xmlConfig.getLayout().getButtons().size(); k++) {

                    if (_styleID == ((ButtonStyle) xmlConfig.getLayout().getButtons().get(k)).getId()) {
                        window = window + ((ButtonStyle) xmlConfig.getLayout().getButtons().get(k)).getWidth();
                        break;
                    }
                }
            }
        }
        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);
        float px = outMetrics.widthPixels;
        int value = baseSize * 2;

        if (window > px) {
            window = value;
        }
        for (int j = 0; j < xmlConfig.getDialogs().size(); j++) {
            if (xmlConfig.getDialogs().get(j).getContextLabel().equals(xmlNode) && xmlConfig.getDialogs().get(j).getWidth() > 0) {
                window = xmlConfig.getDialogs().get(j).getWidth();
                break;
            }
        }

        // Scale the view down proportionally when it is wider than the available width.
        if (width > window) {

            // Keeps the aspect ratio: 1000x600 into an 800 px window gives ratio 0.8 and 800x480.
            // When no style or dimension matches, window stays 0 and any positive size scales to
            // 0x0.
            float ratio = (float) window / (float) width;
            int newHeight = (int) ((float) height * ratio);

            width = window;
            height = newHeight;
        }

        // Centres a narrower view inside the window; after scaling, width equals window and the
        // margins are 0.
        int margins = (window - width) / 2;
        if (margins < 0) {
            margins = 0;
        }

        // Weight 0 keeps the computed fixed size instead of stretching.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height, 0);

        params.setMargins(margins, 0, margins, 0);
        params.gravity = Gravity.CENTER_HORIZONTAL;

        view.setLayoutParams(params);
    }

    private void bindButton(final String extra, final String text, final Button btn, final AppCompatDialog dialog) {
        // With empty text or no button, no listener is attached and clicks do nothing here.
        if (text != null && !text.isEmpty()) {
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        runCommands(extra, text, dialog);
                    }
                });
            }
        }
    }

    private void bindImageButton(final String extra, final String text, final ImageButton btn, final AppCompatDialog dialog) {
        if (text != null && !text.isEmpty()) {
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only buttons bound to a dialog get the selection highlight.
                        if (dialog != null) {
                            highlightSelected(btn);
                        }
                        runCommands(extra, text, dialog);
                    }
                });
            }
        }
    }

    /**
     * Adds the chosen options to the sale. With PRODUCT_OPTIONS, the unit price is the product's
     * base amount plus every selected option; base 10.00 with options 2.50 and 1.00 gives 13.50.
     * Otherwise only the first selection counts.
     */
    private void confirmSelection(AppCompatDialog dialog) {
        double value = 0.00;

        if (itemType == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
            // The base amount stays 0 when no response carries the session's product code.
            int itemNumber = PosSession.getInstance(SelfCheckoutActivity.this).getFiscalSettings().getInstallmentCount();
            for (TransactionResponse i : items) {
                if (i.getCode() == itemNumber) {
                    value = i.getAmount();
                    break;
                }
            }

            // From here on items names this local list of option names; the price lookup above
            // used the field of the same name.
            ArrayList<String> items = new ArrayList<>();
            String itemCode = "";
            double optionsTotal = 0.00;
            for (int k = 0; k < selectedIds.size(); k++) {
                int j = selectedIds.get(k);
                if (j > -1 && optionItems != null && optionItems.size() > 0 && optionItems.get(j) != null) {

                    optionsTotal = optionsTotal + optionItems.get(j).getMin();
                    // Each code is followed by a space, so two options give "A B ".
                    itemCode = itemCode + String.format("%s ", optionItems.get(j).getCode());
                    items.add(optionItems.get(j).getName());
                }
            }
            PosSession.getInstance(this).getFiscalSettings().setStatus(itemType);
            PosSession.getInstance(this).getFiscalSettings().setDiscount(0.00);
            PosSession.getInstance(this).getFiscalSettings().setTotal(value + optionsTotal);
            PosSession.getInstance(this).getFiscalSettings().setCustomerName(itemCode);
            PosSession.getInstance(this).getFiscalSettings().setItems(items);

            PaymentProcessor.getInstance(SelfCheckoutActivity.this).addDescribedItem();

            refreshTotals();

        } else {

            int index = -1;
            if (selectedIds.size() > 0) {
                index = selectedIds.get(0);
            }

            if (index > -1 && optionItems != null && optionItems.size() > 0 && optionItems.get(index) != null) {
                value = optionItems.get(index).getMin();

                // Only PRODUCT_OPTION adds the product's base amount; other types price the option
                // alone.
                if (itemType == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) {
                    int itemNumber = PosSession.getInstance(SelfCheckoutActivity.this).getFiscalSettings().getInstallmentCount();
                    for (TransactionResponse i : items) {
                        if (i.getCode() == itemNumber) {
                            value = i.getAmount() + value;
                            break;
                        }
                    }
                    PosSession.getInstance(this).getFiscalSettings().setTotal(value);
                } else {
                    PosSession.getInstance(this).getFiscalSettings().setTotal(value);
                }

                String itemName = optionItems.get(index).getCode();
                String itemCode = optionItems.get(index).getName();

                PosSession.getInstance(this).getFiscalSettings().setStatus(itemType);
                PosSession.getInstance(this).getFiscalSettings().setDiscount(0.00);
                PosSession.getInstance(this).getFiscalSettings().setReceiptUrl(itemName);
                PosSession.getInstance(this).getFiscalSettings().setTransactionId(itemCode);

                PaymentProcessor.getInstance(SelfCheckoutActivity.this).addItemToSale();
                refreshTotals();
            }
        }

        // The dialog closes even when no valid selection was added.
        dialog.dismiss();
    }

    /**
     * Updates selection and the live price label. PRODUCT_OPTIONS toggles membership of index;
     * other types replace the whole selection with index.
     */
    private void toggleOption(AppCompatDialog dialog, int index, View view) {

        double value = 0.00;

        if (itemType == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode()) {
            int i = selectedIds.indexOf(index);
            if (i > -1) {
                // remove(int) drops by position, so the position i found by indexOf is passed, not
                // the option index itself; passing index would remove the wrong entry.
                selectedIds.remove(i);

                view.setSelected(false);
            } else {
                selectedIds.add(index);
                view.setSelected(true);
            }

            for (int k = 0; k < selectedIds.size(); k++) {
                // getChildAt returns null for children not laid out, so those are skipped.
                View cview = itemGrid.getChildAt(selectedIds.get(k));
                if(cview != null){
                    cview.setSelected(true);
                }
            }

            double basePrice = 0.00;
            int itemNumber = PosSession.getInstance(SelfCheckoutActivity.this).getFiscalSettings().getInstallmentCount();
            for (TransactionResponse response : items) {
                if (response.getCode() == itemNumber) {
                    basePrice = response.getAmount();
                    break;
                }
            }

            for (int k = 0; k < selectedIds.size(); k++) {
                int j = selectedIds.get(k);
                if (j > -1 && optionItems != null && optionItems.size() > 0 && optionItems.get(j) != null) {
                    value = value + optionItems.get(j).getMin();
                }
            }
            value = value + basePrice;

        } else {

            selectedIds = new ArrayList<>();

            selectedIds.add(index);
            view.setSelected(true);


            for (int k = 0; k < selectedIds.size(); k++) {
                View cview = itemGrid.getChildAt(selectedIds.get(k));
                if(cview != null){
                    cview.setSelected(true);
                }
            }


            int j = -1;
            if (selectedIds.size() > 0) {
                j = selectedIds.get(0);
            }

            if (j > -1 && optionItems != null && optionItems.size() > 0 && optionItems.get(j) != null) {
                value = optionItems.get(j).getMin();
                if (itemType == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) {
                    int itemNumber = PosSession.getInstance(SelfCheckoutActivity.this).getFiscalSettings().getInstallmentCount();
                    for (TransactionResponse i : items) {
                        if (i.getCode() == itemNumber) {
                            value = i.getAmount() + value;
                            break;
                        }
                    }
                }
            }
        }

        itemPriceInfo = dialog.findViewById(R.id.tvItemPriceInfo);
        if (itemPriceInfo != null) {
            String format = getResources().getString(R.string.product_xml_value_real);
            // Decimal places come from the session settings; with 2, 13.5 shows as "13.50".
            itemPriceInfo.setText(format + String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getValueDecimalPlaces() + "f", value));
        }
    }

    private void disableSoftInput(EditText txtUsername) {
        // Focus no longer raises the soft keyboard; input comes from the on-screen keypad.
        txtUsername.setShowSoftInputOnFocus(false);
    }

    /**
     * Sets a unit price from the entry, where "12,50" becomes 12.5. Without a new item or
     * selection, the pending session item changes; otherwise the selected sale item is edited and
     * its total recomputed, 12.5 × 3 = 37.5. A non-number throws from parseDouble before anything
     * changes.
     */
    private void saveQuantityInput(AppCompatDialog dialog) throws Exception {
        View focusView = null;
        String txt = priceInput.getText().toString();
        boolean cancel = false;

        if (txt.isEmpty()) {
            priceInput.setError(getString(R.string.error_field_required));
            focusView = priceInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt register and focus the first
            // form field with an error.
            focusView.requestFocus();
            throw new Exception();
        } else {
            if (isNewItem || selectedIndex < 0) {
                PosSession.getInstance(SelfCheckoutActivity.this).getFiscalSettings().setTotal(Double.parseDouble(txt.replace(",", ".")));
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).updateSaleItem();
            } else {
                ((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).setUnitPrice(Double.parseDouble(txt.replace(",", ".")));
                ((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).setTotalPrice(((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).getUnitPrice() * ((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).getQuantity());
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).saveCurrentSale();
            }

            refreshTotals();
            dialog.dismiss();
        }
    }

    /**
     * Adds the keypad value to a quantity; an empty key adds 0. The open item dialog takes
     * priority, then the focused item field, then the pending session item.
     */
    private void addToQuantity(String keyValue) {
        try {
            String newValue = "0";
            if (keyValue != null && !keyValue.isEmpty()) {
                newValue = keyValue;
            }
            double keyInput = Double.parseDouble(newValue.replace(",", "."));

            double quantity = 0;
            if (itemDialog != null && itemDialog.isShowing()) {
                if (itemQuantityInfo != null) {
                    // "%.Nf" formatting follows the default locale and may write a comma, so
                    // commas are turned back into dots before parsing; "1,50" reads as 1.5.
                    String value = itemQuantityInfo.getText().toString().replace(",", ".");
                    if (value.isEmpty()) {
                        value = "0";
                    }
                    quantity = Double.parseDouble(value) + keyInput;
                    itemQuantityInfo.setText(String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getValueDecimalPlaces() + "f", quantity));
                    // The quantity label stays hidden while it is 1 or less.
                    if (quantity <= 1) {
                        itemQuantityInfo.setVisibility(View.INVISIBLE);

                    } else {
                        itemQuantityInfo.setVisibility(View.VISIBLE);

                    }
                    if (itemPriceInfo != null) {
                        // Line price follows the quantity; 4.50 at quantity 3 shows 13.50.
                        double price = currentItemPrice * quantity;
                        itemPriceInfo.setText("R$ " + String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getValueDecimalPlaces() + "f", price));

                    }
                    return;
                }
            }

            EditText txt = getFocusedItemField();
            ViewUtils.applyDecimalFormat(SelfCheckoutActivity.this, txt, 1);
            if (txt != null) {
                // Selected text is replaced by the key value rather than added to it.
                if (txt.hasSelection()) {
                    quantity = keyInput;
                    txt.setText(String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getValueDecimalPlaces() + "f", quantity));
                } else {
                    String value = txt.getText().toString().replace(",", ".");
                    if (value.isEmpty()) {
                        value = "0";
                    }
                    quantity = Double.parseDouble(value) + keyInput;
                    txt.setText(String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getValueDecimalPlaces() + "f", quantity));
                }
            } else if (PosSession.getInstance(SelfCheckoutActivity.this).getFiscalSettings().getDiscount() > 0.00) {
                quantity = PosSession.getInstance(SelfCheckoutActivity.this).getFiscalSettings().getDiscount() + keyInput;
                PosSession.getInstance(SelfCheckoutActivity.this).getFiscalSettings().setDiscount(quantity);
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).updateSaleItem();
                refreshTotals();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as saveQuantityInput, but the entry sets the quantity.
     */
    private void saveValueInput(AppCompatDialog dialog) throws Exception {
        View focusView = null;
        String txt = discountInput.getText().toString();

        boolean cancel = false;

        // Check that the field is filled in.
        if (txt.isEmpty()) {
            discountInput.setError(getString(R.string.error_field_required));
            focusView = discountInput;
            cancel = true;

        }

        if (cancel) {
            // There was an error; don't attempt register and focus the first
            // form field with an error.
            focusView.requestFocus();
            throw new Exception();
        } else {
            if (isNewItem || selectedIndex < 0) {
                PosSession.getInstance(SelfCheckoutActivity.this).getFiscalSettings().setDiscount(Double.parseDouble(txt.replace(",", ".")));
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).updateSaleItem();
            } else {
                ((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).setQuantity(Double.parseDouble(txt.replace(",", ".")));
                ((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).setTotalPrice(((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).getUnitPrice() * ((SaleItem) PosSession.getInstance(SelfCheckoutActivity.this).getSale().getItems().get(selectedIndex)).getQuantity());
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).saveCurrentSale();
            }
            refreshTotals();
            dialog.dismiss();
        }
    }

    private void addToUnitPrice(String keyValue) {
        try {

            String newValue = "0";
            if (keyValue != null && !keyValue.isEmpty()) {
                newValue = keyValue;
            }
            double keyInput = Double.parseDouble(newValue.replace(",", "."));
            double price = 0;

            EditText txt = getFocusedPaymentField();
            ViewUtils.applyDecimalFormat(SelfCheckoutActivity.this, txt, 0);
            if (txt != null) {
                if (txt.hasSelection()) {
                    price = keyInput;
                    txt.setText(String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getValueDecimalPlaces() + "f", price));
                } else {
                    String value = txt.getText().toString().replace(",", ".");
                    if (value.isEmpty()) {
                        value = "0";
                    }

                    price = Double.parseDouble(value) + keyInput;
                    txt.setText(String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getValueDecimalPlaces() + "f", price));
                }
            } else if (PosSession.getInstance(SelfCheckoutActivity.this).getFiscalSettings().getTotal() > 0.00) {
                price = PosSession.getInstance(SelfCheckoutActivity.this).getFiscalSettings().getTotal() + keyInput;
                PosSession.getInstance(SelfCheckoutActivity.this).getFiscalSettings().setTotal(price);
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).updateSaleItem();
                refreshTotals();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the focused payment field with the key value, or replaces the pending session
     * quantity when it is positive; nothing is added.
     */
    private void setUnitPrice(String key) {
        try {

            String newValue = "0";
            if (key != null && !key.isEmpty()) {
                newValue = key;
            }

            double quantity = Double.parseDouble(newValue.replace(",", "."));

            EditText txt = getFocusedPaymentField();
            ViewUtils.applyDecimalFormat(SelfCheckoutActivity.this, txt, 0);
            if (txt != null) {
                txt.setText(String.format("%." + PosSession.getInstance(SelfCheckoutActivity.this).getValueDecimalPlaces() + "f", quantity));
            } else if (PosSession.getInstance(SelfCheckoutActivity.this).getFiscalSettings().getDiscount() > 0.00) {
                PosSession.getInstance(SelfCheckoutActivity.this).getFiscalSettings().setDiscount(quantity);
                PaymentProcessor.getInstance(SelfCheckoutActivity.this).updateSaleItem();
                refreshTotals();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The overlay is shown first and hidden on both normal exits. Spinner positions are taken to
     * follow the order of cancelableSales; a position past the list cancels nothing.
     */
    private void cancelSelectedSale(AppCompatDialog dialog) throws Exception {
        cancelGuard.show();
        int spinnerIndex = saleSpinner.getSelectedItemPosition();
        // An empty spinner reports -1, so the dialog just closes.
        if(spinnerIndex < 0 || cancelableSales == null){
            cancelGuard.hide();
            dialog.dismiss();
            return;
        }

        for (int index = 0; index < cancelableSales.size(); index++) {
            if (index == spinnerIndex) {
                boolean isCanceled = PaymentProcessor.getInstance(SelfCheckoutActivity.this).cancelSale(cancelableSales.get(index).getId());
                // Only success is reported; a false result closes the dialog silently.
                if (isCanceled) {
                    ViewUtils.showToast(SelfCheckoutActivity.this, getString(R.string.stCancelSaleSuccess), Toast.LENGTH_LONG);
                }

                break;
            }
        }

        cancelGuard.hide();
        dialog.dismiss();
    }

    private void showXmlOptions(SaleTicket product, byte[] bytes, PaymentDetails payment) {
        // Only one options keypad is open at a time; a call while one is showing is ignored.
        if (keypadView == null || !keypadView.isShowing()) {
            keypadView = new ProductOptionDialog(this, xmlConfig, true);
            keypadView.setProduct(product);
            keypadView.setImage(bytes);
            keypadView.setListener(new PosScreenListener() {
                @Override
                public void onResponse(SaleTicket product) {
                    if (product != null) {
                        String text = product.buildText();
                        if (!text.isEmpty()) {
                            // Multi-line text is joined on one line: "a\nb" becomes "a / b".
                            text = text.replace("\n", " / ");
                        }

                        if (payment != null) {
                            payment.setPaid(true);
                            payment.setDiscount(product.getSummary().getValue());
                            payment.setTotal(product.getSubtotal());
                            payment.setChange(product.getTotal());
                            payment.setPixKey(text);
                            payment.setItems(product.getItemNames());

                            // Payment fields and printer settings are stored before the entry is
                            // registered, so registration sees the filled payment.
                            PosSession.getInstance(SelfCheckoutActivity.this).setFiscalSettings(payment);

                            PaymentProcessor.getInstance(SelfCheckoutActivity.this).registerSaleEntry();

                            refreshTotals();
                        }
                    }
                }

                @Override
                public void onFinished() {

                }
            });
            applyFullscreenFlags(keypadView);
            positionDialog(keypadView, "EditXmlOptionsDialog");
            keypadView.show();
            applyDialogLayout(keypadView, "EditXmlOptionsDialog");
        }
    }

    /**
     * Handles a tap on a grid item: looks up the item whose id sits at gridItemIds[pendingStep],
     * stores it as the session's pending item and either adds it at once or opens the dialog that
     * still needs input. pendingStep must be a valid index into gridItemIds, or get() throws
     * before anything else runs.
     */
    public void selectGridItem(boolean backToMain) {
        int pCount = gridItemIds.get(pendingStep);
        double chosenQuantity = 0;

        try {
            if (itemDialog != null && itemDialog.isShowing() && itemQuantityInfo != null && itemQuantityInfo.getVisibility() == View.VISIBLE) {
                // the quantity raised in the item dialog replaces the item's default quantity
                chosenQuantity = Double.parseDouble(itemQuantityInfo.getText().toString().replace(",", "."));
            }
        } catch (Exception e) {
            // A quantity that fails to parse is only logged; selection carries on with the default.
            e.printStackTrace();
        }

        boolean diffQ = false;
        boolean diffPrice = false;
        boolean possuiOpcoes = false;
        boolean isWeighable = false;
        PaymentDetails transactionData = null;
        SaleTicket productOptions = null;
        byte[] optionsData = null;
        // Only the first item with a matching id is used (see the break below). If none matches,
        // every flag stays false and productOptions stays null, so the flow below still reaches
        // addItem() without setting a new pending item.
        for (int index = 0; index < items.size(); index++) {
            if (items.get(index).getCode() == pCount) {
                int itemCode = items.get(index).getCode();
                String productInfo = items.get(index).getAuthorizationCode();
                String itemName = items.get(index).getMessage();
                String itemId = items.get(index).getReceiptId();
                // Input mode 1 means the quantity must be typed and mode 2 means the price must be
                // typed. Because inputMode is a single value, diffQ and diffPrice are never both
                // true.
                diffQ = items.get(index).getInstallments() == 1;
                // The scale is only queried when a quantity has to be typed; otherwise the item is
                // never treated as weighable.
                isWeighable = diffQ ? PaymentProcessor.getInstance(this).isWeightUnit(items.get(index).getReceiptId()) : false;
                diffPrice = items.get(index).getInstallments() == 2;
                // These four barcode types always go to the options editor instead of being added
                // directly.
                possuiOpcoes = items.get(index).getItemCount() == PosConstants.BarcodeType.PRODUCT_OPTIONS.getCode() ||
                        items.get(index).getItemCount() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode() ||
                        items.get(index).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() ||
                        items.get(index).getItemCount() == PosConstants.BarcodeType.BARCODE_GRILL.getCode();
                double price = items.get(index).getAmount();
                double qtdParam = items.get(index).getTotal();
                int quantity = items.get(index).getStatus();
                // Options are built only for EAN and search types with a non-empty options list.
                // If building them fails, the user is told and productOptions is reset to null, so
                // the item falls back to the normal flow below.
                if (items.get(index).getItemCount() == PosConstants.BarcodeType.BARCODE_EAN.getCode() || items.get(index).getItemCount() == (PosConstants.BarcodeType.BARCODE_EAN_MARGIN.getCode()) || items.get(index).getItemCount() == (PosConstants.BarcodeType.PRODUCT_SEARCH.getCode()) || items.get(index).getItemCount() == (PosConstants.BarcodeType.PRODUCT_SEARCH_MARGIN.getCode())) {
                    if (items.get(index).getTransactionId() != null && !items.get(index).getTransactionId().isEmpty()) {
                        productOptions = items.get(index).execute(PosSession.getInstance(this).getProductFlags());
                        optionsData = items.get(index).getSignature();
                        if (items.get(index).isFinished()) {
                            ViewUtils.showTimedMessage(this, getString(R.string.stErrorWhileGettingProductXML), 0);
                            productOptions = null;
                        }
                    }
                }
                transactionData = new PaymentDetails();
                transactionData.setInstallmentCount(itemCode);
                transactionData.setAuthCode(productInfo);
                transactionData.setPaymentMethod(itemName);
                transactionData.setCancelled(diffQ);
                transactionData.setRefunded(diffPrice);
                transactionData.setApproved(possuiOpcoes);
                transactionData.setDiscount(chosenQuantity > 0 ? chosenQuantity : qtdParam);
                transactionData.setTotal(price);
                transactionData.setQuantity(quantity);
                transactionData.setQrCode(itemId);
                transactionData.setSequence(PosSession.getInstance(this).getNextItemNumber());
                // When the options dialog alone will handle the item, it is not stored as pending;
                // showXmlOptions gets transactionData directly instead.
                if (productOptions == null || diffPrice || diffQ || possuiOpcoes) {
                    PosSession.getInstance(this).setFiscalSettings(transactionData);
                }
                break;
            }
        }
        // Routing order: built options win, then the options editor, then the quantity and price
        // dialogs. A plain item with nothing to ask is added immediately.
        if (productOptions != null) {
            showXmlOptions(productOptions, optionsData, transactionData);
        } else {
            // addItem() relies on the pending item stored above, so this call must stay after
            // setPendingItem.
            if (!diffPrice && !diffQ && !possuiOpcoes) {
                PaymentProcessor.getInstance(this).registerSaleEntry();
            }
            if (possuiOpcoes) {
                showEditOptions();
            } else {
                if (diffQ) {
                    showEditQuantityDialog(isWeighable, true);
                    // The quantity dialog is opened first and the scale is read afterwards.
                    if (isWeighable) {
                        startPaymentTask();
                    }
                }
                if (diffPrice) {
                    showEditPriceDialog(true);
                }
            }
            refreshTotals();
        }
        // Returning to the main window resets pendingStep to 0, so the next selection starts again
        // from the first entry of gridItemIds.
        if (backToMain) {
            pendingStep = 0;
            productList.setVisibility(View.VISIBLE);
            actionBarLayout.setVisibility(View.VISIBLE);
            populateWindow("MainWindow");
            detailsLayout.setVisibility(View.GONE);
            currentId = 0;
            refreshGrid("MainWindow");
            cancelScheduledUpdate();
            restartDismissTimer();
        } else {
            if (itemDialog != null && itemDialog.isShowing()) {
                itemDialog.dismiss();
            }
        }

    }

    /**
     * Shows the cancel-sale dialog with a spinner of sales that can be cancelled.
     */
    public void showCancelSaleDialog() {

        String windowName = "CancelSaleDialog";
        String tag = "";
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin), this, xmlConfig, windowName, tag);
        View v;
        v = getLayoutInflater().inflate(R.layout.dialog_cancel_sale, null);
        builder.setView(v);

        if (cancelDialog != null) {
            cancelDialog.dismiss();
        }
        AppCompatDialog dialog = builder.create();
        // The new dialog is kept in cancelNfceDialog, while the dismiss above acts on
        // cancelDialog.
        cancelNfceDialog = dialog;
        applyFullscreenFlags(dialog);

        positionDialog(dialog, windowName);
        // Views inside an AlertDialog can only be looked up after show(), so every findViewById
        // below must stay after this call.
        dialog.show();
        applyDialogLayout(dialog, windowName);

        xmlConfig.getLayout().getDialogFontSize();

        saleSpinner = (Spinner) dialog.findViewById(R.id.spinnerCancelSale);

        cancelableSales = PaymentProcessor.getInstance(this).getRecentSales();
        PaymentSpinnerAdapter adapter = new PaymentSpinnerAdapter(this, cancelableSales, xmlConfig);
        saleSpinner.setAdapter(adapter);

        dismissAfterDelay(dialog, windowName);
        ViewUtils.disableOutsideCancel(dialog, xmlConfig, windowName);
        executeFunction(windowName, "");
    }

    /**
     * Asks for the customer's tax number. The suffix x changes only the window name used for the
     * builder and positioning; actions and settings are looked up under plain "ClientDialog".
     */
    public void showClientDialog(String x) {
        String windowName = String.format("%s%s", "ClientDialog", x);
        String tag = "";
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin), this, xmlConfig, windowName, tag);
        View v;
        v = getLayoutInflater().inflate(R.layout.dialog_tax_number, null);
        builder.setView(v);

        AppCompatDialog dialog = builder.create();
        passwordDialog = dialog;
        applyFullscreenFlags(dialog);

        positionDialog(dialog, windowName);
        dialog.show();
        applyDialogLayout(dialog, windowName);

        int editTextSize = xmlConfig.getLayout().getDialogFontSize();
        // A font size of 0 counts as unset and falls back to 14 sp.
        editTextSize = editTextSize != 0 ? editTextSize : 14;
        quantityInput = (EditText) dialog.findViewById(R.id.etTaxNumber);
        // The soft keyboard is suppressed, so input arrives as key events and is routed to
        // handleKeyEvent.
        disableSoftInput(quantityInput);
        quantityInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, editTextSize);
        quantityInput.requestFocus();
        quantityInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });

        Organization pendingCustomer = PaymentProcessor.getInstance(this).getCompany();
        // A customer's tax number takes precedence; the stored tax number is used only when no
        // customer is set and it is non-empty.
        if (pendingCustomer != null) {
            quantityInput.setText(pendingCustomer.getNumber());
        } else {
            tag = PaymentProcessor.getInstance(this).getCnpj();
            if (tag != null && !tag.isEmpty()) {
                quantityInput.setText(tag);
            }
        }

        dismissAfterDelay(dialog, "ClientDialog");
        ViewUtils.disableOutsideCancel(dialog, xmlConfig, "ClientDialog");
        executeFunction("ClientDialog", "");
    }

    /**
     * Generic message dialog for window "Dialog" + x. It replaces whatever cancelDialog held
     * before.
     */
    public void showOthersDialog(String x) {
        String windowName = String.format("%s%s", "Dialog", x);
        String tag = "";
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin), this, xmlConfig, windowName, tag);
        View v;
        v = getLayoutInflater().inflate(R.layout.dialog_others, null);
        builder.setView(v);

        if (cancelDialog != null) {
            cancelDialog.dismiss();
        }
        AppCompatDialog dialog = builder.create();
        cancelDialog = dialog;
        applyFullscreenFlags(dialog);

        positionDialog(dialog, windowName);
        dialog.show();
        applyDialogLayout(dialog, windowName);

        // Font size lookup order: the window's own size, then the config default, then 14 sp; 0 at
        // any step means unset.
        int fontSizeValue = ViewUtils.getMaxLength(xmlConfig, windowName);
        if (fontSizeValue == 0) {
            fontSizeValue = xmlConfig.getLayout().getDialogFontSize();
        }

        fontSizeValue = fontSizeValue != 0 ? fontSizeValue : 14;
        TextView dialogText = (TextView) dialog.findViewById(R.id.tvDialog);
        dialogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeValue);
        ArrayList<String> windowTexts = ViewUtils.getOptionList(xmlConfig, windowName);
        // Every non-empty text overwrites the previous one, so the last non-empty entry is what is
        // shown. Double quotes are stripped before the HTML is parsed.
        for (String value : windowTexts) {
            if (!value.isEmpty()) {
                dialogText.setText(Html.fromHtml(value.replace("\"", "")));
                dialogText.setVisibility(View.VISIBLE);
            }
        }

        ImageView dialogIcon = (ImageView) dialog.findViewById(R.id.ivDialog);
        TextView dialogIconText = (TextView) dialog.findViewById(R.id.tvDialogIcon);
        String iconName = ViewUtils.getFieldValue(xmlConfig, windowName);
        String iconVersion = ViewUtils.getFieldDefault(xmlConfig, windowName);
        // A configured image wins over an icon glyph. The lower-cased name is tried as a .png
        // under custom/ first, then as a .gif loaded through Glide. If neither file exists, the
        // image view is left unchanged.
        if (iconVersion != null && !iconVersion.isEmpty()) {
            iconVersion = iconVersion.toLowerCase();
            tag = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", iconVersion);
            File imgFile = new File(tag);
            if (imgFile.exists()) {
                Bitmap icon = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                dialogIcon.setImageBitmap(icon);
                dialogIcon.setVisibility(View.VISIBLE);
            } else {
                tag = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", iconVersion);
                imgFile = new File(tag);
                if (imgFile.exists()) {
                    Glide.with(SelfCheckoutActivity.this).load(imgFile).into(dialogIcon);
                    dialogIcon.setVisibility(View.VISIBLE);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface font_awesome_regular = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface font_awesome_solid = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface font_icons = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");
            dialogIcon.setVisibility(View.GONE);
            dialogIconText.setVisibility(View.VISIBLE);
            // Glyph lookup order: fontawesome-regular, then fontawesome-solid, then fontastic. The
            // typeface is switched at each step so it always matches the font that supplied the
            // glyph. If no font has the glyph, the last lookup's result is set with the fontastic
            // typeface.
            tag = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(dialogIconText, font_awesome_regular);
            if (tag == null || tag.isEmpty()) {
                tag = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(dialogIconText, font_awesome_solid);
                if (tag == null || tag.isEmpty()) {
                    tag = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(dialogIconText, font_icons);
                }
            }
            dialogIconText.setText(tag);
        }

        dismissAfterDelay(dialog, windowName);
        ViewUtils.disableOutsideCancel(dialog, xmlConfig, windowName);
        executeFunction(windowName, "");
    }

    /**
     * Throws after showing the message when partner mode is off, so callers must handle the
     * exception. No dialog is built in that case.
     */
    public void showEmailDialog() throws Exception {

        if (!PosSession.getInstance(this).isLoaded()) {
            ViewUtils.showTimedMessage(this, getResources().getString(R.string.error_partner), 0);
            throw new Exception(getResources().getString(R.string.error_partner));
        }

        String windowName = "EmailDialog";
        String tag = "";
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin), this, xmlConfig, windowName, tag);
        View v;
        v = getLayoutInflater().inflate(R.layout.dialog_email, null);
        builder.setView(v);

        if (cancelDialog != null) {
            cancelDialog.dismiss();
        }
        AppCompatDialog dialog = builder.create();
        emailDialog = dialog;
        applyFullscreenFlags(dialog);

        positionDialog(dialog, windowName);
        dialog.show();
        applyDialogLayout(dialog, windowName);

        int fontSizeValue = ViewUtils.getMaxLength(xmlConfig, windowName);
        if (fontSizeValue == 0) {
            fontSizeValue = xmlConfig.getLayout().getDialogFontSize();
        }
        fontSizeValue = fontSizeValue != 0 ? fontSizeValue : 14;

        emailInput = (EditText) dialog.findViewById(R.id.etEmail);
        disableSoftInput(emailInput);
        emailInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeValue);
        emailInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        emailInput.requestFocus();

        ArrayList<String> windowTexts = ViewUtils.getOptionList(xmlConfig, windowName);
        String stringName = "";
        String stringVersion = "";
        // With two or more texts, the first fills tvEmail1 and the second fills tvEmail2. With one
        // text, e.g. ["Enter e-mail"], it goes to tvEmail2 and tvEmail1 stays empty. Extra entries
        // are ignored.
        if (windowTexts.size() > 1) {
            stringName = windowTexts.get(0);
            stringVersion = windowTexts.get(1);
        } else if (windowTexts.size() > 0) {
            stringVersion = windowTexts.get(0);
        }

        TextView dialogText = (TextView) dialog.findViewById(R.id.tvEmail1);
        dialogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeValue);
        dialogText.setText(Html.fromHtml(stringName.replace("\"", "")));
        dialogText = (TextView) dialog.findViewById(R.id.tvEmail2);
        dialogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeValue);
        dialogText.setText(Html.fromHtml(stringVersion.replace("\"", "")));

        ImageView dialogIcon = (ImageView) dialog.findViewById(R.id.ivEmail);
        TextView dialogIconText = (TextView) dialog.findViewById(R.id.tvEmailIcon);
        String iconName = ViewUtils.getFieldValue(xmlConfig, windowName);
        String iconVersion = ViewUtils.getFieldDefault(xmlConfig, windowName);
        if (iconVersion != null && !iconVersion.isEmpty()) {
            iconVersion = iconVersion.toLowerCase();
            String path = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", iconVersion);
            File imgFile = new File(path);
            if (imgFile.exists()) {
                Bitmap icon = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                dialogIcon.setImageBitmap(icon);
                dialogIcon.setVisibility(View.VISIBLE);
            } else {
                path = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", iconVersion);
                imgFile = new File(path);
                if (imgFile.exists()) {
                    Glide.with(SelfCheckoutActivity.this).load(imgFile).into(dialogIcon);
                    dialogIcon.setVisibility(View.VISIBLE);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface font_awesome_regular = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
            Typeface font_awesome_solid = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface font_icons = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");
            dialogIcon.setVisibility(View.GONE);
            dialogIconText.setVisibility(View.VISIBLE);
            // stringName is reused here for the glyph; the header text was already set above.
            stringName = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(dialogIconText, font_awesome_regular);
            if (stringName == null || stringName.isEmpty()) {
                stringName = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(dialogIconText, font_awesome_solid);
                if (stringName == null || stringName.isEmpty()) {
                    stringName = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(dialogIconText, font_icons);
                }
            }
            dialogIconText.setText(stringName);
        }

        dismissAfterDelay(dialog, "EmailDialog");
        ViewUtils.disableOutsideCancel(dialog, xmlConfig, "EmailDialog");
        executeFunction("EmailDialog", "");
    }

    /**
     * Shows an error. A non-empty x is displayed as plain text; otherwise the configured second
     * text is shown as HTML, with transaction tags filled in.
     */
    public void showErrorDialog(String x) {
        String windowName = "ErrorDialog";

        // Closes the ok, info and other-dialog windows first, so the error is not shown alongside
        // them.
        if (checkoutDialog != null && checkoutDialog.isShowing()) {
            checkoutDialog.dismiss();
        }
        if (infoDialog != null && infoDialog.isShowing()) {
            infoDialog.dismiss();
        }
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }

        String tag = "";
        AlertDialog.Builder builder = ViewUtils.applyTitle(new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin), this, xmlConfig, windowName, tag);
        View v;
        v = getLayoutInflater().inflate(R.layout.dialog_info, null);
        builder.setView(v);

        AppCompatDialog dialog = builder.create();
        errorDialog = dialog;
        applyFullscreenFlags(dialog);

        positionDialog(dialog, windowName);
        dialog.show();
        applyDialogLayout(dialog, windowName);

        int fontSizeValue = ViewUtils.getMaxLength(xmlConfig, windowName);
        if (fontSizeValue == 0) {
            fontSizeValue = xmlConfig.getLayout().getDialogFontSize();
        }
        fontSizeValue = fontSizeValue != 0 ? fontSizeValue : 14;

        ImageView dialogIcon = (ImageView) dialog.findViewById(R.id.ivInformation);
        TextView dialogText = (TextView) dialog.findViewById(R.id.tvInformation1);
        TextView dialogText2 = (TextView) dialog.findViewById(R.id.tvInformation2);
        dialogText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeValue);
        dialogText2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeValue);
        ArrayList<String> windowTexts = ViewUtils.getOptionList(xmlConfig, windowName);
        String stringName = "";
        String stringVersion = "";
        if (windowTexts.size() > 1) {
            stringName = windowTexts.get(0);
            stringVersion = windowTexts.get(1);
        } else if (windowTexts.size() > 0) {
            stringVersion = windowTexts.get(0);
        }

        dialogText.setText(Html.fromHtml(stringName.replace("\"", "")));
        if (x != null && !x.isEmpty()) {
            dialogText2.setText(x);
        } else {
            // Transaction codes, when present, replace an empty x.
            String transactionCodes = PaymentProcessor.getInstance(this).getNickname();
            if (transactionCodes != null && !transactionCodes.isEmpty()) {
                x = transactionCodes;
            }
            if (x != null && !x.isEmpty()) {
                // Codes are split on ':' and mapped to {TRANSACTION0}, {TRANSACTION1} and so on.
                // "A:B" gives TRANSACTION0=A and TRANSACTION1=B; a single code "A" fills both
                // {TRANSACTION0} and {TRANSACTION1}. Because split drops trailing empty strings,
                // ":" yields an empty array, which is why the length check is needed.
                String[] split = x.split(":");
                if (split.length > 0) {
                    ReceiptTemplate mapping = new ReceiptTemplate();
                    if (split.length == 1)
                        mapping.setPlaceholder("{TRANSACTION1}", split[0]);
                    int transCounter = 0;
                    for (String transaction : split) {
                        mapping.setPlaceholder(String.format("{TRANSACTION%s}", transCounter++), transaction);
                    }
                    stringVersion = ViewUtils.applyReplacements(stringVersion, mapping);
                }
            }
            dialogText2.setText(Html.fromHtml(stringVersion.replace("\"", "")));
        }

        TextView dialogIconText = (TextView) dialog.findViewById(R.id.tvInformationIcon);
        dialogIconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSizeValue);
        // The icon is read from the "OkDialog" settings, not from "ErrorDialog".
        String iconName = ViewUtils.getFieldValue(xmlConfig, "OkDialog");
        String iconVersion = ViewUtils.getFieldDefault(xmlConfig, "OkDialog");
        // Unlike the other dialogs, the image view's visibility is not changed here; the image is
        // only replaced.
        if (iconVersion != null && !iconVersion.isEmpty()) {
            iconVersion = iconVersion.toLowerCase();
            tag = getExternalFilesDir(null) + String.format("/custom/%s.png", iconVersion);
            File imgFile = new File(tag);
            if (imgFile.exists()) {
                Bitmap icon = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                dialogIcon.setImageBitmap(icon);
            } else {
                tag = getExternalFilesDir(null) + String.format("/custom/%s.gif", iconVersion);
                imgFile = new File(tag);
                if (imgFile.exists()) {
                    Glide.with(SelfCheckoutActivity.this).load(imgFile).into(dialogIcon);
                }
            }
        } else if (iconName != null && !iconName.isEmpty()) {
            Typeface font_awesome_regular = IconFonts.loadTypeface(SelfCheckoutActivity.this, "fonts/fontawesome-regular.ttf");
            Typeface font_awesome_solid = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
            Typeface font_icons = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");
            dialogIcon.setVisibility(View.GONE);
            dialogIconText.setVisibility(View.VISIBLE);
            tag = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconName);
            IconFonts.applyTypeface(dialogIconText, font_awesome_regular);
            if (tag == null || tag.isEmpty()) {
                tag = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconName);
                IconFonts.applyTypeface(dialogIconText, font_awesome_solid);
                if (tag == null || tag.isEmpty()) {
                    tag = IconFonts.getIconGlyph("fonts/fontastic.xml", iconName);
                    IconFonts.applyTypeface(dialogIconText, font_icons);
                }
            }
            dialogIconText.setText(tag);
        } else if (PosSession.getInstance(this).getEnterprise() != null) {
            byte[] logoData = PosSession.getInstance(this).getEnterprise().getXmlData();
            if (logoData != null && logoData.length > 0) {
                Bitmap icon = BitmapFactory.decodeByteArray(logoData, 0, logoData.length);
                dialogIcon.setImageBitmap(icon);
            }
        }

        dismissAfterDelay(dialog, "ErrorDialog");
        ViewUtils.disableOutsideCancel(dialog, xmlConfig, "ErrorDialog");
        executeFunction("ErrorDialog", "");
    }

	/**
	 * Opens the quantity, price and discount editor for the sale item at selectedIndex. The item
	 * is read from the current sale each time, so selectedIndex must be a valid index into
	 * getItems().
	 */
	public void showEditItemDialog() {

		// With no selection, fall back to the last row of the product list. If the list is null or
		// empty, selectedIndex stays negative and no dialog opens.
		if (this.selectedIndex < 0) {

			if (this.productList != null && this.productList.getCount() > 0) {

				this.selectedIndex = this.productList.getCount() - 1;
			}
		}

		if (this.selectedIndex >= 0) {

			// Returns without building any dialog when isItemInCart rejects the selection for this
			// tag.
			if (!this.isItemInCart("EditItemDialog"))
				return;

			// Kept in a local so the runnables inside the watchers can reach PosSession.
			final android.content.Context context = this;

			AlertDialog.Builder builderPrice = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);
			builderPrice = ViewUtils.applyTitle(builderPrice, this, SelfCheckoutActivity.xmlConfig, "EditItemDialog", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(this.selectedIndex)).getDescription());
			LayoutInflater inflaterPrice = this.getLayoutInflater();
			View view = inflaterPrice.inflate(R.layout.dialog_item_edit, null);
			builderPrice.setView(view);
			this.priceDialog = builderPrice.create();
			this.applyFullscreenFlags(this.priceDialog);
			this.positionDialog(this.priceDialog, "EditItemDialog");

			// show() has to come before the findViewById calls below. The dialog's content is only
			// installed once it is created, and show() does that.
			this.priceDialog.show();
			this.applyDialogLayout(this.priceDialog, "EditItemDialog");

			// A font size of 0 in the layout config means unset, and 14sp is used instead.
			int size = SelfCheckoutActivity.xmlConfig.getLayout().getDialogFontSize();

			if (size == 0)
				size = 14;

			TextView keypadViewTitle = (TextView)this.priceDialog.findViewById(R.id.tvQuantityTitle);
			// In this dialog, discountInput holds the item's quantity and quantityField holds its
			// discount. Both the watchers and the total read the fields with this meaning.
			this.discountInput = (EditText)this.priceDialog.findViewById(R.id.etQuantity);

			ViewUtils.applyDecimalFormat(this, this.discountInput, 1);

			disableSoftInput(this.discountInput);

			// The precision is built at run time: getQuantityDecimalPlaces() digits for quantity, so 3
			// turns 2.5 into "2.500". String.format uses the default locale, so the separator may
			// be a comma, which is why the watchers replace "," with "." before parsing.
			this.discountInput.setText(String.format("%." + PosSession.getInstance(this).getQuantityDecimalPlaces() + "f", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(this.selectedIndex)).getQuantity()));

			TextView priceTitle = (TextView)this.priceDialog.findViewById(R.id.tvPriceTitle);
			this.priceInput = (EditText)this.priceDialog.findViewById(R.id.etPrice);

			ViewUtils.applyDecimalFormat(this, this.priceInput, 0);

			disableSoftInput(this.priceInput);

			this.priceInput.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(this.selectedIndex)).getUnitPrice()));

			LinearLayout linearLayoutTotal = (LinearLayout)this.priceDialog.findViewById(R.id.llTotal);

			ViewUtils.applyLayoutColors(this, linearLayoutTotal, SelfCheckoutActivity.xmlConfig);

			TextView totalTitle = (TextView)this.priceDialog.findViewById(R.id.tvTotalTitle);

			this.totalView = (TextView)this.priceDialog.findViewById(R.id.tvTotal);
			// The first total shown is the stored getTotalPrice(). It is recomputed only after a
			// field changes.
			this.totalView.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(this.selectedIndex)).getTotalPrice()));

			TextView discountTitle = (TextView)this.priceDialog.findViewById(R.id.tvDiscountTitle);
			this.quantityField = (EditText)this.priceDialog.findViewById(R.id.etDiscount);

			ViewUtils.applyDecimalFormat(this, this.quantityField, 0);

			disableSoftInput(this.quantityField);

			this.quantityField.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(this.selectedIndex)).getDiscount()));

			keypadViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			this.discountInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			priceTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			this.priceInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			totalTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			this.totalView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			discountTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			this.quantityField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

			// Bold the field title while its field has focus
			this.discountInput.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if (hasFocus)
						keypadViewTitle.setTypeface(keypadViewTitle.getTypeface(), android.graphics.Typeface.BOLD);
					else
						keypadViewTitle.setTypeface(null, android.graphics.Typeface.NORMAL);
				}
			});

			// The listener returns the result of handleKeyEvent, so a true result consumes the
			// key.
			this.discountInput.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {

					return handleKeyEvent(event);
				}
			});

			this.priceInput.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if (hasFocus)
						priceTitle.setTypeface(priceTitle.getTypeface(), android.graphics.Typeface.BOLD);
					else
						priceTitle.setTypeface(null, android.graphics.Typeface.NORMAL);
				}
			});

			this.priceInput.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {

					return handleKeyEvent(event);
				}
			});

			this.quantityField.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if (hasFocus)
						discountTitle.setTypeface(discountTitle.getTypeface(), android.graphics.Typeface.BOLD);
					else
						discountTitle.setTypeface(null, android.graphics.Typeface.NORMAL);
				}
			});

			this.quantityField.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {

					return handleKeyEvent(event);
				}
			});

			// Recompute the total as quantity times price whenever either changes
			this.discountInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(final Editable s) {

					Thread workThread = new Thread() {

						public void run() {

							try {

								// Only the quantity field is checked for empty here. An empty
								// price makes parseDouble throw, and that exception is caught
								// below.
								if (discountInput.getText().toString().isEmpty()) {

									totalView.setText(String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", 0.0));
								} else {

									// Worked example: quantity "2,5" and price "4,00" give 2.5 ×
									// 4.0 = 10.0, shown as "10.00" when getValueDecimalPlaces() is 2.
									// The discount field plays no part in this total. Text that
									// does not parse, such as a lone ",", throws
									// NumberFormatException, which is caught and logged, and the
									// total keeps its last value.
									double quantity = Double.parseDouble(discountInput.getText().toString().replace(",", "."));
									double price = Double.parseDouble(priceInput.getText().toString().replace(",", "."));
									double total = quantity * price;

									totalView.setText(String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", total));
								}
							}
							catch (Exception e) {

								e.printStackTrace();
							}
						}
					};

					runOnUiThread(workThread);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			this.priceInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(final Editable s) {

					Thread workThread = new Thread() {

						public void run() {

							try {

								// Only the price field is checked for empty here. An empty
								// quantity makes parseDouble throw, and that exception is caught
								// below.
								if (priceInput.getText().toString().isEmpty()) {

									totalView.setText(String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", 0.0));
								} else {

									double quantity = Double.parseDouble(discountInput.getText().toString().replace(",", "."));
									double price = Double.parseDouble(priceInput.getText().toString().replace(",", "."));
									double total = quantity * price;

									totalView.setText(String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", total));
								}
							}
							catch (Exception e) {

								e.printStackTrace();
							}
						}
					};

					runOnUiThread(workThread);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			this.priceInput.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(final Editable s) {

					Thread workThread = new Thread() {

						public void run() {

							try {

								if (priceInput.getText().toString().isEmpty()) {

									totalView.setText(String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", 0.0));
								} else {

									double quantity = Double.parseDouble(discountInput.getText().toString().replace(",", "."));
									double price = Double.parseDouble(priceInput.getText().toString().replace(",", "."));
									double total = quantity * price;

									totalView.setText(String.format("%." + PosSession.getInstance(context).getValueDecimalPlaces() + "f", total));
								}
							}
							catch (Exception e) {

								e.printStackTrace();
							}
						}
					};

					runOnUiThread(workThread);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});

			// The focus listeners are already attached, so requesting focus here makes the
			// quantity title start out bold.
			this.discountInput.requestFocus();

			this.dismissAfterDelay(this.priceDialog, "EditItemDialog");
			ViewUtils.disableOutsideCancel(this.priceDialog, SelfCheckoutActivity.xmlConfig, "EditItemDialog");
			this.executeFunction("EditItemDialog", "");
		}
	}

	public void showObservationDialog(int index) {

		// Records index as the current selection. index must be valid in the sale's item list, or
		// get() throws.
		this.selectedIndex = index;

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);
		builder = ViewUtils.applyTitle(builder, this, SelfCheckoutActivity.xmlConfig, "ObservationItemDialog", ((SaleItem)PosSession.getInstance(this).getSale().getItems().get(index)).getDescription());
		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_observation, null);
		builder.setView(view);
		this.observationDialog = builder.create();
		this.applyFullscreenFlags(this.observationDialog);
		this.positionDialog(this.observationDialog, "ObservationItemDialog");

		this.observationDialog.show();
		this.applyDialogLayout(this.observationDialog, "ObservationItemDialog");

		int size = SelfCheckoutActivity.xmlConfig.getLayout().getDialogFontSize();

		if (size == 0)
			size = 14;

		this.observationField = (EditText)this.observationDialog.findViewById(R.id.etObservation);

		disableSoftInput(this.observationField);

		this.observationField.setText(((SaleItem)PosSession.getInstance(this).getSale().getItems().get(index)).getObservations());
		this.observationField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		this.observationField.requestFocus();
		this.observationField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {

				return handleKeyEvent(event);
			}
		});

		this.dismissAfterDelay(this.observationDialog, "ObservationItemDialog");
		ViewUtils.disableOutsideCancel(this.observationDialog, SelfCheckoutActivity.xmlConfig, "ObservationItemDialog");
		this.executeFunction("ObservationItemDialog", "");
	}

	public void showOkDialog() {

		// Only the dialogs that are currently showing are closed, so the OK dialog takes their
		// place.
		if (this.infoDialog != null && this.infoDialog.isShowing())
			this.infoDialog.dismiss();

		if (this.errorDialog != null && this.errorDialog.isShowing())
			this.errorDialog.dismiss();

		if (this.paymentDialog != null && this.paymentDialog.isShowing())
			this.paymentDialog.dismiss();

		if (this.cancelDialog != null && this.cancelDialog.isShowing())
			this.cancelDialog.dismiss();

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);
		builder = ViewUtils.applyTitle(builder, this, SelfCheckoutActivity.xmlConfig, "OkDialog", "");
		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_info, null);
		builder.setView(view);
		this.checkoutDialog = builder.create();
		this.applyFullscreenFlags(this.checkoutDialog);
		this.positionDialog(this.checkoutDialog, "OkDialog");

		this.checkoutDialog.show();
		this.applyDialogLayout(this.checkoutDialog, "OkDialog");

		// Size fallback order: the tag's getMaxLength, then the layout font size, then 14.
		int size = ViewUtils.getMaxLength(SelfCheckoutActivity.xmlConfig, "OkDialog");

		if (size == 0)
			size = SelfCheckoutActivity.xmlConfig.getLayout().getDialogFontSize();

		if (size == 0)
			size = 14;

		ImageView logoImage = (ImageView)this.checkoutDialog.findViewById(R.id.ivInformation);
		TextView textInfo1 = (TextView)this.checkoutDialog.findViewById(R.id.tvInformation1);
		TextView textInfo2 = (TextView)this.checkoutDialog.findViewById(R.id.tvInformation2);
		TextView textInfoIcon = (TextView)this.checkoutDialog.findViewById(R.id.tvInformationIcon);

		textInfo1.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		textInfo2.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

		ArrayList<String> options = ViewUtils.getOptionList(SelfCheckoutActivity.xmlConfig, "OkDialog");

		String info1 = "";
		String info2 = "";

		if (options.size() > 1) {

			info1 = options.get(0);
			info2 = options.get(1);
		}
		else if (options.size() > 0) {

			info2 = options.get(0);
		}

		ReceiptTemplate receiptData = new ReceiptTemplate();

		if (info1 != null)
			info1 = ViewUtils.applyReplacements(info1, receiptData);

		if (info2 != null)
			info2 = ViewUtils.applyReplacements(info2, receiptData);

		// Double quotes are stripped before the text is parsed as HTML.
		info1 = info1.replace("\"", "");
		textInfo1.setText(Html.fromHtml(info1));
		info2 = info2.replace("\"", "");
		textInfo2.setText(Html.fromHtml(info2));
		textInfoIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

		String icon = ViewUtils.getFieldValue(SelfCheckoutActivity.xmlConfig, "OkDialog");
		String iconImage = ViewUtils.getFieldDefault(SelfCheckoutActivity.xmlConfig, "OkDialog");

		// Custom image file first, then an icon font glyph, then the enterprise logo
		if (iconImage != null && !iconImage.isEmpty()) {

			File file;
			// The name is lowercased, so a configured "Logo" matches custom/logo.png under the
			// app's external files dir. A PNG wins over a GIF. If neither file exists, the
			// layout's default image stays.
			iconImage = iconImage.toLowerCase();
			String customImagePng = this.getExternalFilesDir(null) + String.format("/custom/%s.png", iconImage);
			file = new File(customImagePng);

			if (file.exists()) {

				Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				logoImage.setImageBitmap(myBitmap);
			}
			else {

				String customImageGif = this.getExternalFilesDir(null) + String.format("/custom/%s.gif", iconImage);
				file = new File(customImageGif);

				if (file.exists())
					com.bumptech.glide.Glide.with(this).load(file).into(logoImage);
			}
		}
		else if (icon != null && !icon.isEmpty()) {

			// All three typefaces are loaded up front. Each lookup sets its own typeface, so the
			// glyph is drawn in the font it came from. If no file has the icon, the fontastic
			// typeface stays with an empty or null glyph.
			Typeface font1 = IconFonts.loadTypeface(this, "fonts/fontawesome-regular.ttf");
			Typeface font2 = IconFonts.loadTypeface(this.getApplicationContext(), "fonts/fontawesome-solid.ttf");
			Typeface font3 = IconFonts.loadTypeface(this.getApplicationContext(), "fonts/fontastic.ttf");

			logoImage.setVisibility(View.GONE);
			textInfoIcon.setVisibility(View.VISIBLE);

			String glyph = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", icon);

			IconFonts.applyTypeface(textInfoIcon, font1);

			if (glyph == null || glyph.isEmpty()) {

				glyph = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", icon);
				IconFonts.applyTypeface(textInfoIcon, font2);

				if (glyph == null || glyph.isEmpty()) {

					glyph = IconFonts.getIconGlyph("fonts/fontastic.xml", icon);
					IconFonts.applyTypeface(textInfoIcon, font3);
				}
			}

			textInfoIcon.setText(glyph);
		}
		else if (PosSession.getInstance(this).getEnterprise() != null) {

			byte[] logoBytes = PosSession.getInstance(this).getEnterprise().getXmlData();

			if (logoBytes != null && logoBytes.length > 0) {

				Bitmap bitmap = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
				logoImage.setImageBitmap(bitmap);
			}
		}

		this.checkoutDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {

				// Run any action list that was linked to this dialog
				runActionList(pendingDialogTag);
				// Cleared after running, so a later dismiss does not repeat the same action list.
				pendingDialogTag = null;
			}
		});

		this.dismissAfterDelay(this.checkoutDialog, "OkDialog");
		ViewUtils.disableOutsideCancel(this.checkoutDialog, SelfCheckoutActivity.xmlConfig, "OkDialog");
		this.executeFunction("OkDialog", "");
	}

	public void showPasswordDialog() {

		// Every other dialog is closed whether or not it is showing, and so is any earlier
		// password dialog. This keeps the new password dialog as the only one open.
		if (this.paymentDialog != null)
			this.paymentDialog.dismiss();

		if (this.cancelDialog != null)
			this.cancelDialog.dismiss();

		if (this.itemAmountDialog != null)
			this.itemAmountDialog.dismiss();

		if (this.discountDialog != null)
			this.discountDialog.dismiss();

		if (this.editOptionsDialog != null)
			this.editOptionsDialog.dismiss();

		if (this.observationDialog != null)
			this.observationDialog.dismiss();

		if (this.priceDialog != null)
			this.priceDialog.dismiss();

		if (this.cancelNfceDialog != null)
			this.cancelNfceDialog.dismiss();

		// Any selection in progress on the keypad is dropped before the password prompt.
		if (this.keypadView != null)
			this.keypadView.cancelSelection();

		if (this.itemDialog != null)
			this.itemDialog.dismiss();

		if (this.passwordDialog != null)
			this.passwordDialog.dismiss();

		if (this.loginDialog != null)
			this.loginDialog.dismiss();

		if (this.checkoutDialog != null)
			this.checkoutDialog.dismiss();

		// Volatile, so other threads see the cleared flag.
		this.dialogShowing = false;

		if (this.infoDialog != null)
			this.infoDialog.dismiss();

		if (this.errorDialog != null)
			this.errorDialog.dismiss();

		if (this.scanDialog != null)
			this.scanDialog.dismiss();

		if (this.emailDialog != null)
			this.emailDialog.dismiss();

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);
		builder = ViewUtils.applyTitle(builder, this, SelfCheckoutActivity.xmlConfig, "PasswordDialog", "");
		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_password, null);
		builder.setView(view);
		this.loginDialog = builder.create();
		this.applyFullscreenFlags(this.loginDialog);
		this.positionDialog(this.loginDialog, "PasswordDialog");

		this.loginDialog.show();
		this.applyDialogLayout(this.loginDialog, "PasswordDialog");

		int size = ViewUtils.getMaxLength(SelfCheckoutActivity.xmlConfig, "PasswordDialog");

		if (size == 0)
			size = SelfCheckoutActivity.xmlConfig.getLayout().getDialogFontSize();

		if (size == 0)
			size = 14;

		TextView text = (TextView)this.loginDialog.findViewById(R.id.tvPassword);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

		ArrayList<String> options = ViewUtils.getOptionList(SelfCheckoutActivity.xmlConfig, "PasswordDialog");

		String message = "";

		if (options.size() > 0)
			message = options.get(0);

		text.setText(Html.fromHtml(message.replace("\"", "")));

		this.passwordField = (EditText)this.loginDialog.findViewById(R.id.etPassword);
		// Password variation masks the typed characters.
		this.passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		disableSoftInput(this.passwordField);

		this.passwordField.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		this.passwordField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {

				return handleKeyEvent(event);
			}
		});
		this.passwordField.requestFocus();

		this.dismissAfterDelay(this.loginDialog, "PasswordDialog");
		ViewUtils.disableOutsideCancel(this.loginDialog, SelfCheckoutActivity.xmlConfig, "PasswordDialog");
		this.executeFunction("PasswordDialog", "");
	}

	public void showPaymentDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppTheme_DialogNoMargin);
		builder = ViewUtils.applyTitle(builder, this, SelfCheckoutActivity.xmlConfig, "PaymentDialog", "");
		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_payment_alt, null);
		builder.setView(view);
		this.paymentDialog = builder.create();
		this.applyFullscreenFlags(this.paymentDialog);
		this.positionDialog(this.paymentDialog, "PaymentDialog");

		this.paymentDialog.show();
		this.applyDialogLayout(this.paymentDialog, "PaymentDialog");
		// Buttons are built after show() and styling, once the dialog's views exist.
		this.buildDialogButtons(this.paymentDialog, "PaymentDialog");

		int size = ViewUtils.getMaxLength(SelfCheckoutActivity.xmlConfig, "PaymentDialog");

		if (size == 0)
			size = SelfCheckoutActivity.xmlConfig.getLayout().getDialogFontSize();

		if (size == 0)
			size = 14;

		TextView text = (TextView)this.paymentDialog.findViewById(R.id.tvPayment);

		ArrayList<String> options = ViewUtils.getOptionList(SelfCheckoutActivity.xmlConfig, "PaymentDialog");

		String message = "";

		if (options.size() > 0)
			message = options.get(0);

		text.setText(Html.fromHtml(message.replace("\"", "")));
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

		TextView totalText = (TextView)this.paymentDialog.findViewById(R.id.tvPaymentTotal);
		TextView itemsText = (TextView)this.paymentDialog.findViewById(R.id.tvPaymentItems);
		TextView discountText = (TextView)this.paymentDialog.findViewById(R.id.tvPaymentDiscount);

		// The summary fields use only the layout font size, while the message above uses the
		// tag's size.
		int customerSize = SelfCheckoutActivity.xmlConfig.getLayout().getDialogFontSize();

		if (customerSize == 0)
			customerSize = 14;

		totalText.setTextSize(TypedValue.COMPLEX_UNIT_SP, customerSize);
		itemsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, customerSize);
		discountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, customerSize);
		// Copies the activity's current summary texts. paymentTotalText, paymentItemsText and
		// paymentDiscountText must be set before this runs.
		totalText.setText(this.paymentTotalText.getText());
		itemsText.setText(this.paymentItemsText.getText());
		discountText.setText(this.paymentDiscountText.getText());

		TextView totalInfoText = (TextView)this.paymentDialog.findViewById(R.id.tvPaymentTotalInfo);
		TextView itemsInfoText = (TextView)this.paymentDialog.findViewById(R.id.tvPaymentItemsInfo);
		TextView discountInfoText = (TextView)this.paymentDialog.findViewById(R.id.tvPaymentDiscountInfo);

		totalInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, customerSize);
		itemsInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, customerSize);
		discountInfoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, customerSize);

		this.executeFunction("PaymentDialog", "");
		// The shopping list is sent only after the dialog is shown and its function has run.
		PaymentProcessor.getInstance(this).sendShoppingList();
	}
    
    public void showEditPriceDialog(boolean newItem) {
        isNewItem = newItem;
        AlertDialog.Builder builder1 = new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin);
        String titleText = PosSession.getInstance(this).getFiscalSettings().getAuthCode();
        // A negative selectedIndex means no sale line is selected, so the title and price fall
        // back to the session defaults.
        if (!newItem && selectedIndex >= 0) {
            SaleItem item = (SaleItem) PosSession.getInstance(this).getSale().getItems().get(selectedIndex);
            titleText = item.getDescription();
        }
        builder1 = ViewUtils.applyTitle(builder1, this, xmlConfig, "EditPriceDialog", titleText);
        builder1.setView(getLayoutInflater().inflate(R.layout.dialog_price, null));
        discountDialog = builder1.create();
        applyFullscreenFlags(discountDialog);
        positionDialog(discountDialog, "EditPriceDialog");
        discountDialog.show();
        applyDialogLayout(discountDialog, "EditPriceDialog");
        int fontSize1 = xmlConfig.getLayout().getDialogFontSize();
        // A font size of 0 means unset and falls back to 14 sp.
        if (fontSize1 == 0) fontSize1 = 14;
        // Views are looked up only after show(), because the dialog content is installed when it
        // is shown.
        priceInput = discountDialog.findViewById(R.id.etPrice);
        ViewUtils.applyDecimalFormat(this, priceInput, 0);
        disableSoftInput(priceInput);
        priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (!newItem && selectedIndex >= 0) {
            SaleItem item = (SaleItem) PosSession.getInstance(this).getSale().getItems().get(selectedIndex);
            // Decimal places come from getValueDecimalPlaces. With a limit of 2, a price of 3.5 shows
            // as "3.50".
            priceInput.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", item.getUnitPrice()));
        } else {
            priceInput.setText(String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", PosSession.getInstance(this).getFiscalSettings().getTotal()));
        }
        priceInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize1);
        priceInput.requestFocus();
        priceInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // setSelection(length, 0) selects the whole text, anchored at the end, so the next
                // key typed replaces the value instead of appending to it.
                int off = SelfCheckoutActivity.this.priceInput.getText().length();
                priceInput.setSelection(off, 0);
            }
        });
        priceInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every key goes through handleKeyEvent, and its result decides whether the
                // EditText handles the key too.
                return handleKeyEvent(event);
            }
        });
        dismissAfterDelay(discountDialog, "EditPriceDialog");
        ViewUtils.disableOutsideCancel(discountDialog, xmlConfig, "EditPriceDialog");
        String action = "";
        executeFunction("EditPriceDialog", action);
    }
    
    public void showItemDialog(int pos) {
        AlertDialog.Builder builder2 = new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin);
        String titleText = "";
        builder2 = ViewUtils.applyTitle(builder2, this, xmlConfig, "ItemDialog", titleText);
        LayoutInflater inflater2 = getLayoutInflater();
        builder2.setView(inflater2.inflate(R.layout.dialog_item, null));
        itemDialog = builder2.create();
        applyFullscreenFlags(itemDialog);
        positionDialog(itemDialog, "ItemDialog");
        itemDialog.show();
        applyDialogLayout(itemDialog, "ItemDialog");
        // Font size lookup order is the dialog-specific value, then the style size, then 14 sp.
        int fontSize = ViewUtils.getMaxLength(xmlConfig, "ItemDialog");
        if (fontSize == 0) fontSize = xmlConfig.getLayout().getDialogFontSize();
        if (fontSize == 0) fontSize = 14;
        // Throws if pos is outside gridItemIds.
        int id = gridItemIds.get(pos);
        String label = "";
        double price = 0d;
        byte[] bytes = null;
        // Linear search by code, first match wins. With no match the dialog shows an empty name,
        // price 0 and no image, and pendingStep keeps its previous value.
        for (int w = 0; w < items.size(); w++) {
            if (items.get(w).getCode() == id) {
                label = items.get(w).getAuthorizationCode();
                bytes = items.get(w).getSignature();
                price = items.get(w).getAmount();
                pendingStep = pos;
                break;
            }
        }
        ImageView image = itemDialog.findViewById(R.id.ivItem);
        TextView name = itemDialog.findViewById(R.id.tvItemName);
        itemPriceInfo = itemDialog.findViewById(R.id.tvItemPriceInfo);
        itemQuantityInfo = itemDialog.findViewById(R.id.tvItemQuantityInfo);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        itemPriceInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        itemQuantityInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        name.setText(label);
        currentItemPrice = price;
        itemPriceInfo.setText("R$ " + String.format("%." + PosSession.getInstance(this).getValueDecimalPlaces() + "f", price));
        // Empty or missing image bytes leave the layout's default image.
        if (bytes != null && bytes.length > 0) {
            Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            image.setImageBitmap(bmp);
        }
        dismissAfterDelay(itemDialog, "ItemDialog");
        ViewUtils.disableOutsideCancel(itemDialog, xmlConfig, "ItemDialog");
        String action = "";
        executeFunction("ItemDialog", action);
        // Any dismissal of the item dialog clears the pending item state and restores the main
        // window layout. Callers should not repeat that work.
        itemDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                pendingStep = 0;
                columnOffset = 0;
                refreshGrid("MainWindow");
                cancelScheduledUpdate();
                restartDismissTimer();
                currentItemPrice = 0d;
                productList.setVisibility(View.VISIBLE);
                actionBarLayout.setVisibility(View.VISIBLE);
                detailsLayout.setVisibility(View.GONE);
                populateWindow("MainWindow");
            }
        });
    }
    
    public void showEditQuantityDialog(boolean focus, boolean newItem) {
        isNewItem = newItem;
        AlertDialog.Builder builder2 = new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin);
        String titleText = PosSession.getInstance(this).getFiscalSettings().getAuthCode();
        if (!newItem && selectedIndex >= 0) {
            SaleItem item = (SaleItem) PosSession.getInstance(this).getSale().getItems().get(selectedIndex);
            titleText = item.getDescription();
        }
        builder2 = ViewUtils.applyTitle(builder2, this, xmlConfig, "EditQuantityDialog", titleText);
        builder2.setView(getLayoutInflater().inflate(R.layout.dialog_quantity, null));
        itemAmountDialog = builder2.create();
        applyFullscreenFlags(itemAmountDialog);
        positionDialog(itemAmountDialog, "EditQuantityDialog");
        itemAmountDialog.show();
        applyDialogLayout(itemAmountDialog, "EditQuantityDialog");
        int fontSize2 = xmlConfig.getLayout().getDialogFontSize();
        if (fontSize2 == 0) fontSize2 = 14;
        discountInput = itemAmountDialog.findViewById(R.id.etQuantity);
        ViewUtils.applyDecimalFormat(this, discountInput, 1);
        disableSoftInput(discountInput);
        discountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (!newItem && selectedIndex >= 0) {
            SaleItem item = (SaleItem) PosSession.getInstance(this).getSale().getItems().get(selectedIndex);
            // Decimal places for quantity come from getQuantityDecimalPlaces.
            discountInput.setText(String.format("%." + PosSession.getInstance(this).getQuantityDecimalPlaces() + "f", item.getQuantity()));
        } else {
            // A session quantity of zero or less defaults to 1. With 2 places that shows as
            // "1.00".
            discountInput.setText(String.format("%." + PosSession.getInstance(this).getQuantityDecimalPlaces() + "f", PosSession.getInstance(this).getFiscalSettings().getDiscount() > 0 ? PosSession.getInstance(this).getFiscalSettings().getDiscount() : 1d));
        }
        discountInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize2);
        discountInput.requestFocus();
        discountInput.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int off = SelfCheckoutActivity.this.discountInput.getText().length();
                // Selects the whole content so the next key replaces the quantity.
                discountInput.setSelection(off, 0);
            }
        });
        discountInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return handleKeyEvent(event);
            }
        });
        if (focus) {
            // This listener is attached after the initial setText, so the prefilled quantity never
            // auto-saves. Afterwards every keystroke that yields a positive number saves while the
            // processor reports closing, which can mean several saves per entry.
            discountInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence text, int start, int count, int after) {
                }
                
                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    try {
                        String quantityStr = text.toString();
                        if (!quantityStr.isEmpty()) {
                            if (PaymentProcessor.getInstance(SelfCheckoutActivity.this).getClosing()) {
                                // Text formatted by String.format may use the locale's comma
                                // separator, so "1,5" becomes "1.5" before parsing. A parse
                                // failure lands in the catch and is only logged.
                                double quantity = Double.parseDouble(quantityStr.replace(",", "."));
                                if (quantity > 0) {
                                    saveValueInput(itemAmountDialog);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }
        dismissAfterDelay(itemAmountDialog, "EditQuantityDialog");
        ViewUtils.disableOutsideCancel(itemAmountDialog, xmlConfig, "EditQuantityDialog");
        String action = "";
        executeFunction("EditQuantityDialog", action);
    }
    
    public void showScanDialog() {
        String action;
        AlertDialog.Builder controller = new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin);
        String titleText = "";
        controller = ViewUtils.applyTitle(controller, this, xmlConfig, "ScanDialog", titleText);
        LayoutInflater iconRegular = getLayoutInflater();
        View iconSolid = iconRegular.inflate(R.layout.dialog_info_scan, null);
        controller.setView(iconSolid);
        scanDialog = controller.create();
        applyFullscreenFlags(scanDialog);
        positionDialog(scanDialog, "ScanDialog");
        scanDialog.show();
        applyDialogLayout(scanDialog, "ScanDialog");
        int fontSize = ViewUtils.getMaxLength(xmlConfig, "ScanDialog");
        if (fontSize == 0) fontSize = xmlConfig.getLayout().getDialogFontSize();
        if (fontSize == 0) fontSize = 14;
        ImageView icon = scanDialog.findViewById(R.id.ivInformation);
        TextView text = scanDialog.findViewById(R.id.tvInformation);
        TextView iconText = scanDialog.findViewById(R.id.tvInformationIcon);
        DecoratedBarcodeView scanner = scanDialog.findViewById(R.id.barcodeScanner);
        // Configura o tamanho do scanner em dp de forma fixa
        int sizePx = (int) (300 * getResources().getDisplayMetrics().density + 0.5f);
        layoutScannerView(scanner, sizePx, sizePx, "ScanDialog");
        icon.setVisibility(View.GONE);
        CaptureManager scanController = new CaptureManager(SelfCheckoutActivity.this, scanner);
        scanController.initializeFromIntent(getIntent(), null);
        scanner.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Pause decoding and turn the torch off first, so no second result arrives while
                // this one is handled. The dismiss at the end always runs, whether or not a
                // product matched.
                flashlightOn = false;
                scanner.pause();
                scanner.setTorchOff();
                new BeepManager(SelfCheckoutActivity.this).playBeepSoundAndVibrate();
                String value = result.getText();
                boolean found = false;
                if (!value.isEmpty()) {
                    for (int w = 0; w < groupList.size(); w++) {
                        if (groupList.get(w).getLabel() != null && !groupList.get(w).getLabel().isEmpty()) {
                            String label = groupList.get(w).getLabel();
                            // The scanned text must equal the trimmed label exactly. Null or empty
                            // labels are skipped, and the first match wins.
                            if (label.trim().equals(value)) {
                                detailsLayout2.setVisibility(View.GONE);
                                detailsLayout.setVisibility(View.GONE);
                                productList.setVisibility(View.VISIBLE);
                                populateWindow("MainWindow");
                                actionBarLayout.setVisibility(View.VISIBLE);
                                productWindowLayout.setVisibility(View.VISIBLE);
                                PosSession.getInstance(SelfCheckoutActivity.this).resetFiscalSettings();
                                // The grid list is replaced by the single matched id, so
                                // selectItem(0) selects exactly the scanned product.
                                gridItemIds.clear();
                                gridItemIds.add(groupList.get(w).getLabelId());
                                selectItem(0);
                                found = true;
                                break;
                            }
                        }
                    }
                    // An empty scan shows no toast. The dialog just closes.
                    if (!found) {
                        ViewUtils.showToast(SelfCheckoutActivity.this, String.format(getString(R.string.error_product_barcode_not_found), value), Toast.LENGTH_LONG);
                    }
                }
                scanDialog.dismiss();
            }
            
            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });
        scanner.getBarcodeView().addStateListener(new CameraPreview.StateListener() {
            @Override
            public void previewStarted() {
                // The torch is re-applied on preview start and on resize only if flashlightOn is
                // set. Every result and every dismissal clears the flag.
                if (flashlightOn) {
                    scanner.setTorchOn();
                }
            }
    
            @Override
            public void previewStopped() {
                
            }
    
            @Override
            public void cameraClosed() {
                
            }
    
            @Override
            public void cameraError(Exception e) {
                
            }
    
            @Override
            public void previewSized() {
                if (flashlightOn) {
                    scanner.setTorchOn();
                }
            }
        });
        scanner.setVisibility(View.VISIBLE);
        scanner.resume();
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        ArrayList<String> values1 = ViewUtils.getOptionList(xmlConfig, "ScanDialog");
        // Only the first option is used as HTML text. With no options the text is empty.
        String value1 = values1.size() > 0 ? values1.get(0) : "";
        value1 = value1.replace("\"", "");
        Spanned value = Html.fromHtml(value1);
        text.setText(value);
        
        iconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        String iconValue = ViewUtils.getFieldValue(xmlConfig, "ScanDialog");
        String userImage = ViewUtils.getFieldDefault(xmlConfig, "ScanDialog");
        // Same precedence as the info dialog: custom PNG, custom GIF, icon font, then the
        // enterprise logo.
        if (userImage != null && !userImage.isEmpty()) {
            userImage = userImage.toLowerCase();
            String filename = this.getExternalFilesDir(null) + String.format("/custom/%s.png", userImage);
            File f1 = new File(filename);
            if (f1.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(f1.getAbsolutePath());
                icon.setImageBitmap(bitmap);
            } else {
                filename = this.getExternalFilesDir(null) + String.format("/custom/%s.gif", userImage);
                f1 = new File(filename);
                if (f1.exists()) {
                    Glide.with(this)
                            .load(f1) // pode ser File, URL ou caminho
                            .into(icon);
                }
            }
        } else {
            if (iconValue != null && !iconValue.isEmpty()) {
                Typeface iconRegular2 = IconFonts.loadTypeface(SelfCheckoutActivity.this, "fonts/fontawesome-regular.ttf");
                Typeface iconSolid2 = IconFonts.loadTypeface(SelfCheckoutActivity.this, "fonts/fontawesome-solid.ttf");
                Typeface iconBrand = IconFonts.loadTypeface(SelfCheckoutActivity.this, "fonts/fontastic.ttf");
                icon.setVisibility(View.GONE);
                iconText.setVisibility(View.VISIBLE);
                // The typeface changes with each lookup so glyph and font stay paired. If no map
                // has the name, the fontastic typeface remains.
                String iconCode = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconValue);
                IconFonts.applyTypeface(iconText, iconRegular2);
                if (iconCode == null || iconCode.isEmpty()) {
                    iconCode = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconValue);
                    IconFonts.applyTypeface(iconText, iconSolid2);
                    if (iconCode == null || iconCode.isEmpty()) {
                        iconCode = IconFonts.getIconGlyph("fonts/fontastic.xml", iconValue);
                        IconFonts.applyTypeface(iconText, iconBrand);
                    }
                }
                iconText.setText(iconCode);
            } else {
                if (PosSession.getInstance(this).getEnterprise() != null) {
                    byte[] bytes = PosSession.getInstance(this).getEnterprise().getXmlData();
                    if (bytes != null && bytes.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        icon.setImageBitmap(bitmap);
                    }
                }
            }
        }
        ViewUtils.disableOutsideCancel(scanDialog, xmlConfig, "ScanDialog");
        dismissAfterDelay(scanDialog, "ScanDialog");
        // Dismissal by any path releases the camera and destroys the scan controller, so each
        // showScanDialog builds a fresh one.
        scanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                flashlightOn = false;
                scanner.pause();
                scanController.onPause();
                scanController.onDestroy();
            }
        });
        action = "";
        executeFunction("ScanDialog", action);
    }

    
    public void showInfoDialog(final String name, final double value, ArrayList<PendingPayment> pendingPayments, final boolean finish, final boolean indeterminate) {
        // Close any other result dialog first, so only this info dialog is visible.
        if (paymentDialog != null && paymentDialog.isShowing()) {
            paymentDialog.dismiss();
        }
        if (checkoutDialog != null && checkoutDialog.isShowing()) {
            checkoutDialog.dismiss();
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
        infoDismissed = false;
        // Both flags are volatile because they are read outside the UI thread. infoDismissed is
        // reset on every call, so it only reflects the current dialog.
        dialogShowing = indeterminate;
        AlertDialog.Builder controller = new AlertDialog.Builder(SelfCheckoutActivity.this, R.style.AppTheme_DialogNoMargin);
        String titleText = "";
        controller = ViewUtils.applyTitle(controller, this, xmlConfig, name, titleText);
        LayoutInflater iconRegular = getLayoutInflater();
        View iconSolid = iconRegular.inflate(R.layout.dialog_info, null);
        controller.setView(iconSolid);
        infoDialog = controller.create();
        applyFullscreenFlags(infoDialog);
        positionDialog(infoDialog, name);
        // Set before show() so the listener fires for this showing.
        infoDialog.setOnShowListener(new DialogShowListener(this, finish, pendingPayments, indeterminate));
        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // An indeterminate dialog sets dialogShowing, so dismissing it skips the cancel,
                // the print and the reset of the pending ids. Those stay armed for the next info
                // dialog.
                if (dialogShowing) return;
                
                // Marca que o diálogo de info foi dismissed
                infoDismissed = true;
                
                // Cancela o timeout handler se ainda estiver rodando
                if (timeoutHandler != null && timeoutRunnable != null) {
                    timeoutHandler.removeCallbacks(timeoutRunnable);
                }
                
                // Copy the pending ids before the fields are cleared below, so the background
                // thread acts on the values current at dismissal and not on later ones.
                final int prodId = pendingProductId;
                final int orderId = pendingOrderId;
                final Activity activity = SelfCheckoutActivity.this;
                
                // The PIX cancel and the receipt print run off the UI thread. The cancel is sent
                // only when both ids are nonzero, but the print runs either way. Failures are only
                // logged.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (prodId != 0 && orderId != 0) {
                                PaymentProcessor.getInstance(activity).cancelPixPayment(prodId, orderId);
                            }
                            PaymentProcessor.getInstance(activity).printReceipt();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                
                pendingProductId = 0;
                pendingOrderId = 0;
            }
        });
        infoDialog.show();
        applyDialogLayout(infoDialog, name);
        int fontSize = ViewUtils.getMaxLength(xmlConfig, name);
        if (fontSize == 0) fontSize = xmlConfig.getLayout().getDialogFontSize();
        if (fontSize == 0) fontSize = 14;
        infoIcon = infoDialog.findViewById(R.id.ivInformation);
        TextView text = infoDialog.findViewById(R.id.tvInformation1);
        infoText = infoDialog.findViewById(R.id.tvInformation2);
        TextView iconText = infoDialog.findViewById(R.id.tvInformationIcon);
        
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        ArrayList<String> values = ViewUtils.getOptionList(xmlConfig, name);
        String value1 = "", value2 = "";
        // With two or more options the first goes to the top line and the second to the bottom
        // line. With only one option it goes to the bottom line and the top line stays empty.
        if (values.size() > 1) {
            value1 = values.get(0);
            value2 = values.get(1);
        } else if (values.size() > 0) {
            value2 = values.get(0);
        }
        ReceiptTemplate template = new ReceiptTemplate();
        // Only the second line gets {VALUE} replaced, with the amount formatted to the settings
        // decimal limit.
        template.setPlaceholder("{VALUE}", AppUtils.formatDecimal(value, PosSession.getInstance(this).getValueDecimalPlaces()));
        value2 = ViewUtils.applyReplacements(value2, template);
        // Double quotes are stripped before Html.fromHtml. Literal quotes from the option text
        // never reach the view.
        value2 = value2.replace("\"", "");
        Spanned html = Html.fromHtml(value2);
        infoText.setText(html);
        value1 = value1.replace("\"", "");
        html = Html.fromHtml(value1);
        text.setText(html);
        
        iconText.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        String iconValue = ViewUtils.getFieldValue(xmlConfig, name);
        String userImage = ViewUtils.getFieldDefault(xmlConfig, name);
        // Icon precedence is a custom PNG, then a custom GIF (loaded through Glide so it can
        // animate), then an icon-font name, then the enterprise logo. Custom files are looked up
        // under the app's external files dir in "custom/", with the name lower-cased.
        if (userImage != null && !userImage.isEmpty()) {
            userImage = userImage.toLowerCase();
            String filename = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.png", userImage);
            File f1 = new File(filename);
            if (f1.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(f1.getAbsolutePath());
                infoIcon.setImageBitmap(bitmap);
            } else {
                filename = getApplicationContext().getExternalFilesDir(null) + String.format("/custom/%s.gif", userImage);
                f1 = new File(filename);
                if (f1.exists()) {
                    Glide.with(this)
                            .load(f1) // pode ser File, URL ou caminho
                            .into(infoIcon);
                }
            }
        } else {
            if (iconValue != null && !iconValue.isEmpty()) {
                Typeface iconRegular2 = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-regular.ttf");
                Typeface iconSolid2 = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontawesome-solid.ttf");
                Typeface iconBrand = IconFonts.loadTypeface(getApplicationContext(), "fonts/fontastic.ttf");
                infoIcon.setVisibility(View.GONE);
                iconText.setVisibility(View.VISIBLE);
                // Each lookup applies its own typeface, so the final typeface matches the font
                // whose map produced the code. If no map knows the name, the fontastic typeface
                // stays and the code may be empty.
                String iconCode = IconFonts.getIconGlyph("fonts/fontawesome-regular.xml", iconValue);
                IconFonts.applyTypeface(iconText, iconRegular2);
                if (iconCode == null || iconCode.isEmpty()) {
                    iconCode = IconFonts.getIconGlyph("fonts/fontawesome-solid.xml", iconValue);
                    IconFonts.applyTypeface(iconText, iconSolid2);
                    if (iconCode == null || iconCode.isEmpty()) {
                        iconCode = IconFonts.getIconGlyph("fonts/fontastic.xml", iconValue);
                        IconFonts.applyTypeface(iconText, iconBrand);
                    }
                }
                iconText.setText(iconCode);
            } else {
                if (PosSession.getInstance(this).getEnterprise() != null) {
                    byte[] bytes = PosSession.getInstance(this).getEnterprise().getXmlData();
                    if (bytes != null && bytes.length > 0) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        infoIcon.setImageBitmap(bitmap);
                    }
                }
            }
        }
        ViewUtils.disableOutsideCancel(infoDialog, xmlConfig, name);
        executeFunction(name, "");
        dismissAfterDelay(infoDialog, name);
        
    }


    private void applyItemEdit(AppCompatDialog dialog) throws Exception {
        if (dialog != null && dialog.isShowing()) {
            String quantity = discountInput.getText().toString();
            String price = priceInput.getText().toString();
            String total = totalView.getText().toString();
            String discount = quantityField.getText().toString();
            boolean cancel = false;
            View focusView = null;

            if (quantity.isEmpty()) {
                discountInput.setError(getString(R.string.error_field_required));
                focusView = discountInput;
                cancel = true;
            }
            if (price.isEmpty()) {
                priceInput.setError(getString(R.string.error_field_required));
                focusView = priceInput;
                cancel = true;
            }
            // When both fields are empty both show an error and focus goes to the price field, the
            // last one set. The exception stops the calling command sequence.
            if (cancel) {
                focusView.requestFocus();
                throw new Exception();
            }

            // Commas become dots, so "2,5" parses as 2.5. Total and discount are not checked for
            // emptiness, and unreadable text makes parseDouble throw NumberFormatException. Like
            // the check above, that ends the button's steps through the catch in
            // runActionCommands.
            PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setQuantity(Double.parseDouble(quantity.replace(",", ".")));
            PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setUnitPrice(Double.parseDouble(price.replace(",", ".")));
            PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setTotalPrice(Double.parseDouble(total.replace(",", ".")));
            PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setDiscount(Double.parseDouble(discount.replace(",", ".")));
            PaymentProcessor.getInstance(this).saveCurrentSale();
            refreshTotals();
            dialog.dismiss();
            // -1 means no item is selected.
            selectedIndex = -1;
        } else {
            showEditItemDialog();
        }
    }

    private void saveObservation(AppCompatDialog dialog) {
        String obs = observationField.getText().toString();
        PosSession.getInstance(this).getSale().getItems().get(selectedIndex).setObservations(obs);
        dialog.dismiss();
        selectedIndex = -1;
    }

    private void restartDismissTimer() {
        // 10 minutes gives 600000 ms. The product is an int, so more than 35791 minutes overflows.
        handler.postDelayed(dismissRunnable, visibleCount * 60000);
    }

    /**
     * Checks once a second and dismisses the target at the first tick at or after the deadline,
     * only if it is still showing. A delay of 5000 ms dismisses about 5 s after the call, and a
     * delay of 0 schedules nothing.
     */
    public void dismissAfterDelay(final AppCompatDialog target, String seconds) {
        long delayMillis = ViewUtils.getTimeoutMillis(xmlConfig, seconds);
        if (delayMillis == 0) return;

        long endTime = System.currentTimeMillis() + delayMillis;
        Handler timer = new Handler();

        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() < endTime) {
                    timer.postDelayed(this, 1000);
                } else if (target != null && target.isShowing()) {
                    target.dismiss();
                }
            }
        }, 1000);
    }

    public boolean handleKeyEvent(KeyEvent event) {
        // Only key-down events from a keyboard source are mapped, so a key runs its button once, and
        // others return false so the caller can handle them. The key's name is matched against
        // button SKUs.
        boolean hwKeyboard = (event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD;

        if (!hwKeyboard || event.getAction() != KeyEvent.ACTION_DOWN)
            return false;
        String key = AppUtils.keyEventToName(event);
        boolean handled = runActionCommands(key);

        return handled;
    }

    public void reloadSaleData() {

        paymentMethods = PosSession.getInstance(this).getPaymentConditions();
        categoryList = PosSession.getInstance(this).getProductGroups();
        menuData = PosSession.getInstance(this).getFirstGroupOrder();
        items = PosSession.getInstance(this).getProductSummaries();
        groupList = PosSession.getInstance(this).getBarcodes();
        ArrayList<TransactionResponse> filteredItems = new ArrayList<>();
        ArrayList<IdLabel> filteredGroups = new ArrayList<>();

        // Only items whose card type is in the category tree are kept, and the barcode list is
        // rebuilt from them, replacing the one from getBarcodeList. Items with a null or empty
        // receipt cannot be found by scanning.
        for (TransactionResponse item : items) {
            if (isInCategoryTree(item.getCardType())) {
                filteredItems.add(item);
                if (item.getReceipt() != null && !item.getReceipt().isEmpty()) {
                    filteredGroups.add(new IdLabel(item.getCode(), item.getReceipt()));
                }
            }
        }
        items = filteredItems;

        groupList = filteredGroups;
        // Synchronize sets this flag before opening the splash screen, and a reload clears it.
        pendingRefresh = false;
    }

    public boolean runActionCommands(String sku) {

        boolean isHandled = false;
        // A button matches when its SKU equals the key ignoring case and it has commands. config
        // must be loaded before any key reaches here.
        for (final ButtonConfig button : xmlConfig.getButtons()) {
            if (button.getShortcut() == null || button.getShortcut().isEmpty() || !button.getShortcut().toUpperCase().equals(sku.toUpperCase())
                    || button.getCommands() == null || button.getCommands().isEmpty())
                continue;
            try {
                // A command string holding DIALOG followed by digits, and no WaitPaymentDialog
                // anywhere, opens a dialog by id before the steps run. The id is the first run of
                // digits anywhere in the unchanged string, so "ClientDialog7" opens client dialog
                // "7", but "AddValue,2;Dialog5" picks "2".
                if (button.getCommands().toUpperCase().contains("DIALOG") && !button.getCommands().toUpperCase().contains("WaitPaymentDialog".toUpperCase())) {
                    Pattern pattern = Pattern.compile("DIALOG\\d+");
                    Matcher matcher = pattern.matcher(button.getCommands().toUpperCase());
                    if (matcher.find()) {
                        pattern = Pattern.compile("\\d+");
                        matcher = pattern.matcher(button.getCommands());
                        if (matcher.find()) {
                            if (button.getCommands().toUpperCase().contains("ClientDialog".toUpperCase())) {
                                showClientDialog(matcher.group());
                            } else {
                                showOthersDialog(matcher.group());
                            }
                        }
                    }

                }

                String[] steps = button.getCommands().split(";");
                for (int i = 0; i < steps.length; i++) {
                    // Each step is "Command[,data]", and fields after the second are ignored.
                    // Command names are compared exactly, so a different case or surrounding
                    // spaces make a step do nothing. For example, "AddValue,5" runs
                    // addToUnitPrice("5").
                    String[] parts = steps[i].split(",");
                    String cmd = parts[0];
                    String data = "";
                    if (parts.length > 1)
                        data = parts[1];
                    // commands from this step on, kept to be run once a dialog is confirmed
                    String rest = String.join(";", Arrays.copyOfRange(steps, i, steps.length)) + ";";

                    switch (cmd) {

                        case "ClearSale":
                            resetSale();
                            break;
                        case "PaymentDialog":
                            showPaymentDialog();
                            break;
                        // With the payment dialog open, the sale is confirmed through it in the
                        // given mode; otherwise it is completed directly. CreateRequest without
                        // the dialog only validates.
                        case "CreateNFCe":
                            if (paymentDialog != null && paymentDialog.isShowing())
                                submitPayment(paymentDialog, PosConstants.ServerMode.NORMAL.getCode());
                            else
                                completeSale(PosConstants.ServerMode.NORMAL.getCode());
                            break;
                        case "CreateNFCeDemo":
                            if (paymentDialog != null && paymentDialog.isShowing())
                                submitPayment(paymentDialog, PosConstants.ServerMode.DEMO.getCode());
                            else
                                completeSale(PosConstants.ServerMode.DEMO.getCode());
                            break;
                        case "CreateRequest":
                            if (paymentDialog != null && paymentDialog.isShowing())
                                submitPayment(paymentDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                            else
                                validateSale();
                            break;
                        case "MainWindow":
                        case "CloseDialog":
                            if (paymentDialog != null)
                                paymentDialog.dismiss();
                            if (cancelDialog != null)
                                cancelDialog.dismiss();
                            if (itemAmountDialog != null)
                                itemAmountDialog.dismiss();
                            if (discountDialog != null)
                                discountDialog.dismiss();
                            if (editOptionsDialog != null)
                                editOptionsDialog.dismiss();
                            if (observationDialog != null)
                                observationDialog.dismiss();
                            if (priceDialog != null)
                                priceDialog.dismiss();
                            if (cancelNfceDialog != null)
                                cancelNfceDialog.dismiss();
                            if (itemDialog != null)
                                itemDialog.dismiss();
                            if (passwordDialog != null)
                                passwordDialog.dismiss();
                            if (keypadView != null)
                                keypadView.cancelSelection();
                            if (loginDialog != null)
                                loginDialog.dismiss();
                            if (checkoutDialog != null)
                                checkoutDialog.dismiss();
                            dialogShowing = false;
                            if (infoDialog != null)
                                infoDialog.dismiss();
                            if (errorDialog != null)
                                errorDialog.dismiss();
                            if (scanDialog != null)
                                scanDialog.dismiss();
                            if (emailDialog != null)
                                emailDialog.dismiss();
                            // Closing also resets the pending step and current id to 0 and
                            // restarts the inactivity timer, returning the screen to the main
                            // window.
                            pendingStep = 0;
                            productList.setVisibility(View.VISIBLE);
                            actionBarLayout.setVisibility(View.VISIBLE);
                            populateWindow("MainWindow");
                            detailsLayout.setVisibility(View.GONE);
                            currentId = 0;
                            refreshGrid("MainWindow");
                            cancelScheduledUpdate();
                            restartDismissTimer();

                            break;
                        case "ProductWindow":
                            productList.setVisibility(View.GONE);
                            detailsLayout2.setVisibility(View.GONE);

                            detailsLayout.setVisibility(View.VISIBLE);
                            actionBarLayout.setVisibility(View.GONE);

                            populateWindow("ProductWindow");

                            productWindowLayout.setVisibility(View.VISIBLE);
                            HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.hsvGroups);
                            // The group strip starts at its first group each time the product
                            // window opens.
                            scrollView.scrollTo(0, 0);
                            refreshGrid("ProductWindow");

                            break;
                        case "CancelSaleDialog":
                            showCancelSaleDialog();
                            break;
                        case "EditItemDialog":
                            showEditItemDialog();
                            break;
                        case "EditPriceDialog":
                            showEditPriceDialog(false);
                            break;
                        case "EditQuantityDialog":
                            showEditQuantityDialog(false, false);
                            break;
                        case "DeleteItem":
                            removeSaleItem(priceDialog);
                            break;
                        case "EditItem":
                            applyItemEdit(priceDialog);
                            break;
                        case "OkDialog":
                            showOkDialog();
                            break;
                        case "WaitPaymentDialog":
                            startPayment();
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
                        case "PasswordDialog":
                            showPasswordDialog();
                            // PasswordDialog ends the button here. The steps from this one on,
                            // including the print pass, are kept in deferredCommands and the
                            // method returns true at once.
                            deferredCommands = rest;
                            return true;
                        case "Flashlight":
                            flashlightOn = true;

                            break;
                        case "Ok":
                            // Ok acts only on the first showing dialog in this order, and any
                            // others stay open.
                            if (paymentDialog != null && paymentDialog.isShowing()) {
                                submitPayment(paymentDialog, PosSession.getInstance(SelfCheckoutActivity.this).getOperationMode());
                            } else if (observationDialog != null && observationDialog.isShowing()) {
                                saveObservation(observationDialog);
                            } else if (priceDialog != null && priceDialog.isShowing()) {
                                applyItemEdit(priceDialog);
                            } else if (discountDialog != null && discountDialog.isShowing())
                                saveQuantityInput(discountDialog);
                            else if (itemAmountDialog != null && itemAmountDialog.isShowing())
                                saveValueInput(itemAmountDialog);
                            else if (editOptionsDialog != null && editOptionsDialog.isShowing())
                                confirmSelection(editOptionsDialog);
                            else if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                                cancelSelectedSale(cancelNfceDialog);
                            else if (keypadView != null && keypadView.isShowing())
                                keypadView.submit();
                            else if (itemDialog != null && itemDialog.isShowing())
                                selectGridItem(false);
                            else if (passwordDialog != null && passwordDialog.isShowing())
                                saveQuantityDialog(passwordDialog);
                            else if (emailDialog != null && emailDialog.isShowing())
                                emailDialog.dismiss();
                            else if (loginDialog != null && loginDialog.isShowing())
                                confirmPassword();
                            else if (infoDialog != null && infoDialog.isShowing()) {
                                dialogShowing = false;
                                infoDialog.dismiss();
                            } else if (errorDialog != null && errorDialog.isShowing()) {
                                errorDialog.dismiss();
                            } else if (checkoutDialog != null && checkoutDialog.isShowing())
                                pendingDialogTag = rest;

                            break;
                        case "AddValue":
                            addToUnitPrice(data);
                            break;
                        case "SubtractValue":
                            subtractFromPaymentAmount(data);
                            break;
                        case "SetValue":
                            setUnitPrice(data);
                            break;

                        case "AddQuantity":
                            addToQuantity(data);
                            break;
                        case "SubtractQuantity":
                            subtractFromItemAmount(data);
                            break;

                        case "SelectPayment":
                            selectPaymentMethod(data);
                            break;
                        case "SendEmail":

                            break;

                        case "GetLastNFCe":

                            break;
                        case "GetLastNFCeDemo":

                            break;
                        case "CancelNFCe":
                        case "CancelNFCeDemo":
                            if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                                cancelSelectedSale(cancelNfceDialog);
                            else
                                PaymentProcessor.getInstance(this).cancelSale(0);
                            break;
                        case "Share":
                            PaymentProcessor.getInstance(this).shareDocument(data);
                            break;

                        case "Synchronize":
                            // Set before the splash screen so a reload is pending; reloadSaleData
                            // clears it.
                            pendingRefresh = true;
                            PaymentProcessor.getInstance(SelfCheckoutActivity.this).openSplashScreen();
                            break;
                        case "Settings":
                            Intent intent = new Intent(this, SetupActivity.class);
                            // CLEAR_TOP brings an existing SetupActivity forward by removing the
                            // activities above it instead of stacking a new one. The step's data
                            // goes in the "Sync" extra.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("Sync", data);
                            startActivity(intent);
                            break;
                    }
                }

                // Print steps run in a second pass over the same string, between beginPrint and
                // printReceipts. "PRINT" is found in any case but "CUT" only in capitals, so a
                // string holding CutPaper and no Print step prints nothing.
                if (button.getCommands().toUpperCase().contains("PRINT") || button.getCommands().contains("CUT")) {
                    PaymentProcessor.getInstance(this).beginPrint();
                    String[] printSteps = button.getCommands().split(";");
                    for (String step : printSteps) {
                        String[] parts = step.split(",");
                        String cmd = parts[0];
                        String data = "";
                        if (parts.length > 1)
                            data = parts[1];

                        switch (cmd) {

                            case "Print":
                                PaymentProcessor.getInstance(this).addTemplatePage(data);
                                break;
                            case "PrintBill":
                                PaymentProcessor.getInstance(this).printByType(data);
                                break;
                            case "PrintLogo":
                                PaymentProcessor.getInstance(this).addLogoPrint();
                                break;
                            case "PrintOpen":
                                PaymentProcessor.getInstance(this).buildCashClosingReport(data);
                                break;
                            case "PrintClose":
                                PaymentProcessor.getInstance(this).printCashClosing(data);
                                break;
                            case "PrintDeposit":
                                PaymentProcessor.getInstance(this).buildSupplyReport(data);
                                break;
                            case "PrintWithdraw":
                                PaymentProcessor.getInstance(this).buildRemovalReport(data);
                                break;
                            case "PrintNFCe":
                                PaymentProcessor.getInstance(this).addCustomPrint(data);
                                break;
                            case "PrintNFCeDemo":
                                PaymentProcessor.getInstance(this).addCurrentPrint(data);
                                break;
                            case "PrintNFCeCancel":
                                PaymentProcessor.getInstance(this).addSalePrint(data);
                                break;
                            case "PrintNFCeDemoCancel":
                                PaymentProcessor.getInstance(this).addCashPrint(data);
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
                isHandled = true;

            } catch (Exception ex) {
                // A throwing step ends the rest of that button's steps and its printing. Examples
                // are the empty-sale or missing-payment checks in startPayment, or an empty field
                // in applyItemEdit. The overlay is hidden and the next button with the same SKU is
                // tried, and the key still counts as handled.
                ex.printStackTrace();
                cancelGuard.hide();
                isHandled = true;
                continue;
            }
            // the first matching button that ran without error ends the search
            break;
        }

        return isHandled;
    }

    public void startPayment() throws Exception {

        // An empty sale shows an error and throws, which stops the rest of the button's commands.
        if (PosSession.getInstance(this).getSale().getItems().size() <= 0) {
            ViewUtils.showToast(this, getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
            PaymentProcessor.getInstance(this).reset();
            showErrorDialog(getString(R.string.stNoProductsError));

            throw new Exception(getString(R.string.stNoProductsError));
        }

        if (paymentDialog != null && paymentDialog.isShowing()) {
            // 0 means no payment method is chosen yet. With the payment dialog open, the whole
            // computed total goes to that single method.
            if (paymentMethodId == 0) {
                ViewUtils.showToast(this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
                PaymentProcessor.getInstance(this).reset();

                showErrorDialog(getString(R.string.PaymentMethodRequired));
                throw new Exception(getString(R.string.PaymentMethodRequired));
            }

            ArrayList<PosPayment> payments = new ArrayList<PosPayment>();
            PosPayment payment = new PosPayment();
            payment.setPayment(paymentMethodId);
            payment.setValue(computeTotal());
            payments.add(payment);
            PaymentProcessor.getInstance(this).assignPayments(payments);

        }
        ArrayList<PendingPayment> pendingPayments = PaymentProcessor.getInstance(this).getPaymentSummary();

        if (pendingPayments.size() > 0) {
            for (PendingPayment payment : new ArrayList<>(pendingPayments)) {
                String methodKey = String.format("%s%s", "WaitPaymentDialog", payment.getId());
                // The payment is removed before showInfoDialog, so the list handed on holds only
                // the payments still to run. Key example: code 3 gives "WaitPaymentDialog3".
                pendingPayments.remove(payment);
                if (hasPaymentMethod(methodKey)) {
                    showInfoDialog(methodKey, payment.getAmount(), pendingPayments, payment.isPix(), payment.isCard());
                    return;
                }
                showOkDialog();
            }
            return;
        }
        showOkDialog();

    }

    public void runEventSettings(String eventName, int objectId, int isPayment) {

        try {
            if (PosSession.getInstance(this).isLoaded()) {

                String settingsString = "";
                for (ReceiptPayment setting : PosSession.getInstance(this).getSettings().getPosEvents()) {
                    // Settings are joined as "key=value|" and split again. A value holding '=' no
                    // longer splits into two parts and its entry is skipped, and a value holding
                    // '|' is cut at that character.
                    settingsString += String.format("%s=%s|", setting.getKey(), setting.getValue());
                }
                if (!settingsString.isEmpty()) {

                    settingsString = settingsString.replace("\n", "");
                    settingsString = settingsString.replace("\t", "");
                    settingsString = settingsString.replace("\r", "");

                    String[] settingsArray = settingsString.split("\\|");

                    for (String setting : settingsArray) {
                        String[] keyValuePair = setting.split("=");
                        if (keyValuePair.length == 2) {
                            String key = keyValuePair[0];
                            String value = keyValuePair[1];

                            if (key != null && !key.isEmpty()) {
                                // The first run of digits in a key is its object id, so "OnPay12"
                                // yields id 12 and event "OnPay". A key without digits matches
                                // every object.
                                Pattern pattern = Pattern.compile("\\d+");
                                Matcher matcher = pattern.matcher(key);
                                String id = "";
                                if (matcher.find()) {
                                    id = matcher.group();
                                }

                                // the event name is the key without its object id
                                if (!id.isEmpty())
                                    key = key.replace(id, "");

                                if (key.toUpperCase().equals(eventName.toUpperCase())) {

                                    // The first key with a matching event name decides. If both it
                                    // and the caller carry an id and they differ, nothing runs and
                                    // later keys are not checked. An objectId of 0 or less accepts
                                    // any id.
                                    if (objectId > 0 && !id.isEmpty()) {
                                        if (Integer.parseInt(id) != objectId)

                                            return;
                                    }
                                    String[] steps = value.split(";");

                                    for (int i = 0; i < steps.length; i++) {
                                        String[] parts = steps[i].split(",");
                                        // Only the command name before the first comma is passed
                                        // on; its data is dropped.
                                        String cmd = parts[0];
                                        executeFunction("", cmd);
                                    }

                                    return;
                                }
                            }
                        }

                    }
                }
            }
        } catch (Exception ex) {

            ex.printStackTrace();
        }

    }

    public void clickButton(View view) {
        cancelScheduledUpdate();
        restartDismissTimer();

        EditText target = getFocusedPaymentField();
        ViewUtils.applyDecimalFormat(this, target, 0);

        // Each digit is appended and the caret moved to the end so typing continues after it. Any
        // tap restarts the inactivity timer.
        if (target != null) {
            switch (view.getId()) {

                case R.id.Button0:
                    target.setText(target.getText() + "0");
                    break;
                case R.id.Button1:
                    target.setText(target.getText() + "1");
                    break;
                case R.id.Button2:
                    target.setText(target.getText() + "2");
                    break;
                case R.id.Button3:
                    target.setText(target.getText() + "3");
                    break;
                case R.id.Button4:
                    target.setText(target.getText() + "4");
                    break;
                case R.id.Button5:
                    target.setText(target.getText() + "5");
                    break;
                case R.id.Button6:
                    target.setText(target.getText() + "6");
                    break;
                case R.id.Button7:
                    target.setText(target.getText() + "7");
                    break;
                case R.id.Button8:
                    target.setText(target.getText() + "8");
                    break;
                case R.id.Button9:
                    target.setText(target.getText() + "9");
                    break;

            }
            target.setSelection(target.getText().length());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // barcode scanners type the code as keys and end it with Enter
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every key-down character is appended, including the '\n' of the Enter that ends the
            // code, and keys without a character add getUnicodeChar's 0. The buffer goes through
            // FiscalTextUtils.digitsOnly before matching.
            char pressedKey = (char) event.getUnicodeChar();
            barcodeBuffer += pressedKey;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {

            if (!barcodeBuffer.isEmpty()) {

                barcodeBuffer = barcodeBuffer.replace("\n", "");
                barcodeBuffer = FiscalTextUtils.digitsOnly(barcodeBuffer);
                boolean foundProduct = false;

                // Codes are matched against the trimmed labels built in reloadSaleData, and the
                // first equal label wins. The grid is then reduced to that one product before
                // selectItem(0) picks it.
                for (int i = 0; i < groupList.size(); i++) {
                    if (groupList.get(i).getLabel() != null && !groupList.get(i).getLabel().isEmpty() && groupList.get(i).getLabel().trim().equals(barcodeBuffer)) {
                        detailsLayout2.setVisibility(View.GONE);
                        detailsLayout.setVisibility(View.GONE);
                        productList.setVisibility(View.VISIBLE);
                        populateWindow("MainWindow");
                        actionBarLayout.setVisibility(View.VISIBLE);
                        productWindowLayout.setVisibility(View.VISIBLE);
                        PosSession.getInstance(this).resetFiscalSettings();
                        foundProduct = true;
                        gridItemIds.clear();
                        gridItemIds.add(groupList.get(i).getLabelId());
                        selectItem(0);
                        break;
                    }
                }

                if (!foundProduct)
                    ViewUtils.showToast(SelfCheckoutActivity.this, String.format(getString(R.string.error_product_barcode_not_found), barcodeBuffer), Toast.LENGTH_LONG);
            }
            // The buffer is cleared after every Enter, matched or not, so one scan's characters
            // never join the next.
            barcodeBuffer = "";
        }

        // Keys are always passed on, so scanned characters also reach any focused view.
        return super.dispatchKeyEvent(event);
    }

	// Runs a ';'-separated list of "command,argument" instructions for the given screen.
	private void runCommands(String screenName, String commands, AppCompatDialog dialog)
	{
		try
		{
			cancelScheduledUpdate();
			restartDismissTimer();
			// Digits are stripped so a numbered screen such as "PaymentDialog2" matches the plain
			// names in the switches below.
			if (screenName != null && !screenName.isEmpty())
				screenName = screenName.replaceAll("\\d", "");

			// Numbered dialogs open before the instruction loop runs. They never open when
			// "WaitPaymentDialog" appears anywhere in the string, in any letter case.
			if (commands.toUpperCase().contains("DIALOG") && !commands.toUpperCase().contains("WaitPaymentDialog".toUpperCase()))
			{
				Pattern p = Pattern.compile("DIALOG\\d+");
				if (p.matcher(commands.toUpperCase()).find())
				{
					Pattern pBuscaIdDialog = Pattern.compile("\\d+");
					// Takes the first run of digits anywhere in commands, which need not be the
					// one after "DIALOG". If "ClientDialog" appears anywhere, the id goes to the
					// customer dialog instead.
					Matcher mBuscaIdDialog = pBuscaIdDialog.matcher(commands);
					if (mBuscaIdDialog.find())
						if (commands.toUpperCase().contains("ClientDialog".toUpperCase())) showClientDialog(mBuscaIdDialog.group());
						else showOthersDialog(mBuscaIdDialog.group());
				}
			}

			String[] instructions = commands.split(";");
			for (int a = 0; a < instructions.length; a++)
			{

				String[] commands2 = instructions[a].split(",");
				String command = commands2[0];
				// Only the first field after the command is used, so "Print,a,b" gives argument
				// "a". An empty segment from ";;" yields command "", which matches no case.
				String argument = commands2.length > 1 ? commands2[1] : "";
				// Remaining instructions, from the current one to the end
				String rest = String.join(";", Arrays.copyOfRange(instructions, a, instructions.length)) + ";";

				switch (command)
				{
					case "OkDialog":
						showOkDialog();
						break;

					case "WaitPaymentDialog":
						startPayment();
						break;

					case "ErrorDialog":
						showErrorDialog("");
						break;

					case "ScanDialog":
						showScanDialog();
						break;

					case "DeleteItem":
						removeSaleItem(dialog);
						break;

					case "ClearSale":
						resetSale();
						break;

					case "CancelSaleDialog":
						showCancelSaleDialog();
						break;

					case "CancelNFCe":
					case "CancelNFCeDemo":
						// With no showing dialog, cancellation falls back to cancelSale(0).
						if (dialog != null && dialog.isShowing())
							cancelSelectedSale(dialog);
						else
							PaymentProcessor.getInstance(this).cancelSale(0);
						break;

					case "Synchronize":
						pendingRefresh = true;
						PaymentProcessor.getInstance(this).openSplashScreen();
						break;

					case "GetLastNFCe":
					case "GetLastNFCeDemo":
					case "SendEmail":

						break;

					case "CreateNFCe":
						// A null screenName makes this switch throw a NullPointerException. The
						// catch below then drops all remaining instructions. Screen names not
						// listed do nothing.
						switch (screenName)
						{
							case "MainWindow":
								completeSale(PosConstants.ServerMode.NORMAL.getCode());
								break;
							case "PaymentDialog":
								submitPayment(dialog, PosConstants.ServerMode.NORMAL.getCode());
								break;
						}
						break;

					case "CreateNFCeDemo":
						switch (screenName)
						{
							case "MainWindow":
								completeSale(PosConstants.ServerMode.DEMO.getCode());
								break;
							case "PaymentDialog":
								submitPayment(dialog, PosConstants.ServerMode.DEMO.getCode());
								break;
						}
						break;

					case "CreateRequest":

						switch (screenName)
						{
							case "MainWindow":
								validateSale();
								break;
							case "PaymentDialog":
								// Uses the paymentDialog field, not the dialog argument.
								submitPayment(paymentDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
								break;
						}
						break;

					case "Settings":
						Intent intent = new Intent(this, SetupActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("Sync", argument);
						startActivity(intent);
						break;

					case "Share":
						PaymentProcessor.getInstance(this).shareDocument(argument);
						break;

					case "MainWindow":
						if (paymentDialog != null) paymentDialog.dismiss();
						if (priceDialog != null) priceDialog.dismiss();
						if (editOptionsDialog != null) editOptionsDialog.dismiss();
						if (itemAmountDialog != null) itemAmountDialog.dismiss();
						if (observationDialog != null) observationDialog.dismiss();
						if (scanDialog != null) scanDialog.dismiss();
						if (discountDialog != null) discountDialog.dismiss();
						if (cancelNfceDialog != null) cancelNfceDialog.dismiss();
						if (itemDialog != null) itemDialog.dismiss();
						if (passwordDialog != null) passwordDialog.dismiss();
						if (keypadView != null) keypadView.cancelSelection();
						if (errorDialog != null) errorDialog.dismiss();
						if (checkoutDialog != null) checkoutDialog.dismiss();
						dialogShowing = false;
						if (infoDialog != null) infoDialog.dismiss();
						if (cancelDialog != null) cancelDialog.dismiss();
						if (loginDialog != null) loginDialog.dismiss();
						if (emailDialog != null) emailDialog.dismiss();
						pendingStep = 0;
						productList.setVisibility(View.VISIBLE);
						actionBarLayout.setVisibility(View.VISIBLE);
						populateWindow("MainWindow");
						detailsLayout.setVisibility(View.GONE);
						currentId = 0;
						refreshGrid("MainWindow");
						cancelScheduledUpdate();
						restartDismissTimer();
						break;

					case "CloseDialog":
						dialogShowing = false;
						if (dialog != null) dialog.dismiss();
						if (keypadView != null) keypadView.cancelSelection();
						break;

					case "Ok":
						switch (screenName)
						{
							case "PaymentDialog":
								if (dialog != null && dialog.isShowing())
									submitPayment(dialog, PosSession.getInstance(this).getOperationMode());
								break;

							case "CancelSaleDialog":
								if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
									cancelSelectedSale(cancelNfceDialog);
								break;

							case "ClientDialog":
								if (passwordDialog != null && passwordDialog.isShowing())
									saveQuantityDialog(passwordDialog);
								break;

							case "ObservationItemDialog":
								if (dialog != null && dialog.isShowing())
									saveObservation(dialog);
								break;

							case "EditOptionsDialog":
								if (dialog != null && dialog.isShowing())
									confirmSelection(dialog);
								break;

							case "EditPriceDialog":
								if (dialog != null && dialog.isShowing())
									saveQuantityInput(dialog);
								break;

							case "EditQuantityDialog":
								if (dialog != null && dialog.isShowing())
									saveValueInput(dialog);
								break;

							case "EditItemDialog":
								if (dialog != null && dialog.isShowing())
									applyItemEdit(dialog);
								break;

							case "ItemDialog":
								if (itemDialog != null && itemDialog.isShowing())
									selectGridItem(false);
								break;

							case "PasswordDialog":
								confirmPassword();
								break;

							case "WaitPaymentDialog":
							case "ErrorDialog":
							case "EmailDialog":
								if (dialog != null && dialog.isShowing())
									dialog.dismiss();
								break;

							case "EditXmlOptionsDialog":
								if (keypadView != null && keypadView.isShowing())
									keypadView.submit();
								break;

							case "OkDialog":
								if (dialog != null && dialog.isShowing())
									pendingDialogTag = rest;
								break;
						}
						break;

					case "PasswordDialog":
						showPasswordDialog();
						deferredCommands = rest;
						// Returning here skips every later instruction and the print batch below.
						// What remains is kept in deferredCommands.
						return;

					case "PaymentDialog":
						showPaymentDialog();
						break;

					case "EditItemDialog":
						showEditItemDialog();
						break;

					case "EditPriceDialog":
						showEditPriceDialog(false);
						break;

					case "EditQuantityDialog":
						showEditQuantityDialog(false, false);
						break;

					case "EditItem":
						applyItemEdit(dialog);
						break;

					case "EmailDialog":
						showEmailDialog();
						break;

					case "SelectPayment":
						selectPaymentMethod(argument);
						break;

					case "ProductWindow":
						productList.setVisibility(View.GONE);
						detailsLayout2.setVisibility(View.GONE);
						detailsLayout.setVisibility(View.VISIBLE);
						actionBarLayout.setVisibility(View.GONE);
						populateWindow("ProductWindow");
						productWindowLayout.setVisibility(View.VISIBLE);
						((HorizontalScrollView) findViewById(R.id.hsvGroups)).scrollTo(0, 0);
						refreshGrid("ProductWindow");
						break;

					case "Flashlight":
						flashlightOn = true;
						break;

					case "AddQuantity":
						addToQuantity(argument);
						break;

					case "SubtractQuantity":
						subtractFromItemAmount(argument);
						break;

					case "AddValue":
						addToUnitPrice(argument);
						break;

					case "SetValue":
						setUnitPrice(argument);
						break;

					case "SubtractValue":
						subtractFromPaymentAmount(argument);
						break;

				}
			}

			// Print and paper-cut instructions are sent to the printer as one batch
			if (commands.toUpperCase().contains("PRINT") || commands.toUpperCase().contains("CUT"))
			{
				// Print commands match no case in the first loop and run only here, in a second
				// pass over the whole string, after all other instructions. The trigger is a
				// substring test, so any instruction containing "PRINT" or "CUT" starts a batch.
				// printReceipts sends the batch once, at the end.
				PaymentProcessor.getInstance(this).beginPrint();
				String[] instructions2 = commands.split(";");
				for (String instruction : instructions2)
				{

					String[] commands2 = instruction.split(",");
					String command = commands2[0];
					String argument = commands2.length > 1 ? commands2[1] : "";

					switch (command)
					{

						case "Print":
							PaymentProcessor.getInstance(this).addTemplatePage(argument);
							break;

						case "PrintLogo":
							PaymentProcessor.getInstance(this).addLogoPrint();
							break;

						case "PrintOpen":
							PaymentProcessor.getInstance(this).buildCashClosingReport(argument);
							break;

						case "PrintClose":
							PaymentProcessor.getInstance(this).printCashClosing(argument);
							break;

						case "PrintWithdraw":
							PaymentProcessor.getInstance(this).buildRemovalReport(argument);
							break;

						case "PrintDeposit":
							PaymentProcessor.getInstance(this).buildSupplyReport(argument);
							break;

						case "PrintNFCe":
							PaymentProcessor.getInstance(this).addCustomPrint(argument);
							break;

						case "PrintNFCeDemo":
							PaymentProcessor.getInstance(this).addCurrentPrint(argument);
							break;

						case "PrintNFCeCancel":
							PaymentProcessor.getInstance(this).addSalePrint(argument);
							break;

						case "PrintNFCeDemoCancel":
							PaymentProcessor.getInstance(this).addCashPrint(argument);
							break;

						case "PrintBill":
							PaymentProcessor.getInstance(this).printByType(argument);
							break;

						case "PrintLast":
							PaymentProcessor.getInstance(this).reprintLast();
							break;

						case "CutPaper":
							PaymentProcessor.getInstance(this).applyToLastRow();
							break;
					}
				}
				PaymentProcessor.getInstance(this).printReceipts();
			}
		} catch (Exception ex)
		{
			// Any exception ends the remaining instructions. The overlay is hidden so a failure
			// inside submitPayment does not leave it showing.
			ex.printStackTrace();
			cancelGuard.hide();
		}
	}

	/**
	 * Records one payment of the full computed total with the selected method. It then either
	 * saves the order (OUT_REQUEST) or submits the sale. It throws after a toast and reset when
	 * the sale has no items or no method is chosen, so runCommands abandons later instructions.
	 */
	private void submitPayment(AppCompatDialog dialog, int type) throws Exception
	{
		if (PosSession.getInstance(this).getSale().getItems().size() <= 0)
		{
			ViewUtils.showToast(this, getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
			PaymentProcessor.getInstance(this).reset();
			if (checkoutDialog != null && checkoutDialog.isShowing()) checkoutDialog.dismiss();
			throw new Exception(getString(R.string.stNoProductsError));
		}

		if (paymentMethodId == 0)
		{
			ViewUtils.showToast(this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
			PaymentProcessor.getInstance(this).reset();
			if (checkoutDialog != null && checkoutDialog.isShowing()) checkoutDialog.dismiss();
			throw new Exception(getString(R.string.PaymentMethodRequired));
		}

		ArrayList<PosPayment> payments = new ArrayList<>();
		int tmpPayForm = paymentMethodId;
		PosPayment methodPayment = new PosPayment();
		methodPayment.setPayment(tmpPayForm);
		methodPayment.setValue(computeTotal());
		payments.add(methodPayment);
		PaymentProcessor.getInstance(this).assignPayments(payments);
		if (type == PosConstants.ServerMode.OUT_REQUEST.getCode())
		{
			cancelGuard.show();
			// A failed save keeps the sale and the chosen method.
			if (PaymentProcessor.getInstance(this).saveOrder2())
			{
				if (dialog != null)
					dialog.dismiss();
				ViewUtils.showToast(this, getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
				PosSession.getInstance(this).startNewSale();
				paymentMethodId = 0;
			}
			// Reached only if saveOrder2 returns. If it throws, the caller's catch hides the
			// overlay.
			cancelGuard.hide();

		} else
		{
			// The dialog closes before the overlay shows and the sale is submitted.
			if (dialog != null) dialog.dismiss();

			cancelGuard.show();

			if (PaymentProcessor.getInstance(this).processSaleOrGiftOperation(true, type))
			{
				ViewUtils.showToast(this, getString(R.string.stSaleSuccess), Toast.LENGTH_LONG);
				PosSession.getInstance(this).startNewSale();
				// When processSaleOrGiftOperation returns false the chosen method is kept, so a retry reuses it.
				paymentMethodId = 0;
			}

			cancelGuard.hide();
		}
	}

	/**
	 * Passes the current session total and number, plus the discount field, to the processor's
	 * asynchronous task.
	 */
	private void startPaymentTask()
	{
		PaymentProcessor.getInstance(this).startAsyncTask(PosSession.getInstance(this).getFiscalSettings().getTotal(), PosSession.getInstance(this).getFiscalSettings().getQrCode(), discountInput, this);
	}

    /**
     * Resolves a button's function name to an action string and runs it. The action has the form
     * "Task,arg;Task,arg;...". MainWindowFunction and ProductWindowFunction take their action from
     * config. Any other name takes it from the dialog options, with custom as the fallback. A
     * null or empty resolved action does nothing.
     */
    private void executeFunction(String functionName, String custom) {
        String action;

        // Numbered buttons share the action of their base function name
        if (functionName != null && !functionName.isEmpty())
        {
            // Every digit is removed, wherever it sits. "Button12" becomes "Button" and "F1x2"
            // becomes "Fx", so any option name compared against it must be digit-free.
            functionName = functionName.replaceAll("\\d","");
        }

        switch (functionName) {
            case "MainWindowFunction":
                action = xmlConfig.getMainWindowFunction();
                break;
            case "ProductWindowFunction":
                action = xmlConfig.getProductWindowFunction();
                break;
            default:
                action = custom;
                // Falls back to the caller's custom action unless a dialog option has exactly
                // the stripped name and a non-empty action. The first such option wins. A matching
                // name with an empty action is passed over and the search goes on.
                for (SettingsDialog opt : xmlConfig.getDialogs()) {
                    if (opt.getContextLabel().equals(functionName)) {
                        if (opt.getCommands() != null && !opt.getCommands().isEmpty()) {
                            action = opt.getCommands();
                            // This break leaves only the for loop. The break after the loop then
                            // leaves the switch.
                            break;
                        }
                    }
                }
                break;
        }

        // Nothing runs, print pass included, when no action is resolved.
        if (action == null || action.isEmpty())
            return;

        try {

            // The DIALOG test is case-insensitive and skips anything containing WaitPaymentDialog,
            // so that command is left to the step loop below. The id is the first run of digits
            // anywhere in the original action, not necessarily the run after DIALOG. For example,
            // "Dialog12" gives "12". After a dialog is shown, execution still falls through to the
            // step loop, where a step such as "Dialog12" matches no case and is ignored.
            if (action.toUpperCase().contains("DIALOG") && !action.toUpperCase().contains("WaitPaymentDialog".toUpperCase()))
            {
                String padrao = "DIALOG\\d+";
                Pattern p = Pattern.compile(padrao);
                Matcher n = p.matcher(action.toUpperCase());
                String id;
                if (n.find()) {
                    padrao = "\\d+";
                    p = Pattern.compile(padrao);
                    n = p.matcher(action);

                    if (n.find()) {

                        id = n.group();
                        // The ClientDialog test looks at the whole action, not just the matched
                        // DIALOG token.
                        if (action.toUpperCase().contains("ClientDialog".toUpperCase())) {
                            showClientDialog(id);
                        } else showOthersDialog(id);
                    }
                }
            }

            // String.split drops trailing empty segments, so a final ';' adds no step. Only
            // parts[1] is kept as the argument, so "SetValue,1,50" passes "1". A task name with no
            // case here is ignored silently.
            String[] stepList = action.split(";");
            for (int i = 0; i < stepList.length; i++) {
                String[] parts = stepList[i].split(",");
                String task = parts[0];
                String argument = parts.length > 1 ? parts[1] : "";
                // Commands from the current one to the end, kept to resume later
                String remainingData = String.join(";", Arrays.copyOfRange(stepList, i, stepList.length)) + ";";
                switch (task) {
                    // Only the first showing dialog in this chain receives Ok. If several are open
                    // at once, this order decides which one is confirmed.
                    case "Ok":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            submitPayment(paymentDialog, PosSession.getInstance(this).getOperationMode());
                        }
                        else if (observationDialog != null && observationDialog.isShowing())
                        {
                            saveObservation(observationDialog);
                        }
                        else if (priceDialog != null && priceDialog.isShowing())
                        {
                            applyItemEdit(priceDialog);
                        }
                        else if (discountDialog != null && discountDialog.isShowing())
                        {
                            saveQuantityInput(discountDialog);
                        }
                        else if (itemAmountDialog != null && itemAmountDialog.isShowing())
                        {
                            saveValueInput(itemAmountDialog);
                        }
                        else if (editOptionsDialog != null && editOptionsDialog.isShowing())
                        {
                            confirmSelection(editOptionsDialog);
                        }
                        else if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                        {
                            cancelSelectedSale(cancelNfceDialog);
                        }
                        else if (keypadView != null && keypadView.isShowing())
                        {
                            keypadView.submit();
                        }
                        else if (itemDialog != null && itemDialog.isShowing())
                        {
                            selectGridItem(false);
                        }
                        else if (passwordDialog != null && passwordDialog.isShowing())
                        {
                            saveQuantityDialog(passwordDialog);
                        }
                        else if (emailDialog != null && emailDialog.isShowing())
                        {
                            emailDialog.dismiss();
                        }
                        else if (loginDialog != null && loginDialog.isShowing())
                        {
                            confirmPassword();
                        }
                        else if (infoDialog != null && infoDialog.isShowing())
                        {
                            dialogShowing = false;
                            infoDialog.dismiss();
                        }
                        else if (errorDialog != null && errorDialog.isShowing())
                        {
                            errorDialog.dismiss();
                        }
                        else if (checkoutDialog != null && checkoutDialog.isShowing())
                        {
                            // The checkoutDialog is left open. Only the unrun command tail, including
                            // this "Ok", is stored for later.
                            pendingDialogTag = remainingData;
                        }
                        break;
                    case "Flashlight":
                        flashlightOn = true;
                        break;
                    case "Synchronize":
                        pendingRefresh = true;
                        PaymentProcessor.getInstance(this).openSplashScreen();
                        break;
                    // Returning here ends the whole call. Later steps and the print pass below do
                    // not run now. Their tail, starting with "PasswordDialog" itself, is held in
                    // deferredCommands.
                    case "PasswordDialog":
                        showPasswordDialog();
                        deferredCommands = remainingData;
                        return;
                    case "ClearSale":
                        resetSale();
                        break;
                    case "AddValue":
                        addToUnitPrice(argument);
                        break;
                    case "SubtractValue":
                        subtractFromPaymentAmount(argument);
                        break;
                    case "SetValue":
                        setUnitPrice(argument);
                        break;
                    case "CloseDialog":
                    // CloseDialog and MainWindow behave identically. Each closes every dialog and
                    // returns to the main window.
                    case "MainWindow":
                        if (paymentDialog != null) paymentDialog.dismiss();
                        if (cancelDialog != null) cancelDialog.dismiss();
                        if (itemAmountDialog != null) itemAmountDialog.dismiss();
                        if (discountDialog != null) discountDialog.dismiss();
                        if (editOptionsDialog != null) editOptionsDialog.dismiss();
                        if (observationDialog != null) observationDialog.dismiss();
                        if (priceDialog != null) priceDialog.dismiss();
                        if (cancelNfceDialog != null) cancelNfceDialog.dismiss();
                        if (itemDialog != null) itemDialog.dismiss();
                        if (passwordDialog != null) passwordDialog.dismiss();
                        // The keypad view is cancelled rather than dismissed, so any half-entered
                        // selection is discarded.
                        if (keypadView != null) keypadView.cancelSelection();
                        if (loginDialog != null) loginDialog.dismiss();
                        if (checkoutDialog != null) checkoutDialog.dismiss();
                        // The flag is cleared before the info dialog closes, the same order used
                        // by the Ok branch for infoDialog.
                        dialogShowing = false;
                        if (infoDialog != null) infoDialog.dismiss();
                        if (infoDialog != null) infoDialog.dismiss();
                        if (errorDialog != null) errorDialog.dismiss();
                        if (scanDialog != null) scanDialog.dismiss();
                        if (emailDialog != null) emailDialog.dismiss();

                        // MainWindow and ProductWindow set the same views to opposite
                        // visibilities. A view added to one case needs the matching change in the
                        // other.
                        pendingStep = 0;
                        productList.setVisibility(View.VISIBLE);
                        actionBarLayout.setVisibility(View.VISIBLE);

                        populateWindow("MainWindow");

                        detailsLayout.setVisibility(View.GONE);

                        currentId = 0;
                        refreshGrid("MainWindow");
                        cancelScheduledUpdate();

                        restartDismissTimer();
                        break;
                    case "ProductWindow":
                        productList.setVisibility(View.GONE);
                        detailsLayout2.setVisibility(View.GONE);
                        detailsLayout.setVisibility(View.VISIBLE);
                        actionBarLayout.setVisibility(View.GONE);

                        populateWindow("ProductWindow");
                        productWindowLayout.setVisibility(View.VISIBLE);
                        // The group strip is scrolled back to its start each time the product
                        // window opens.
                        HorizontalScrollView hs = findViewById(R.id.hsvGroups);
                        hs.scrollTo(0, 0);
                        refreshGrid("ProductWindow");
                        break;
                    case "PaymentDialog":
                        showPaymentDialog();
                        break;
                    case "SelectPayment":
                        selectPaymentMethod(argument);
                        break;
                    // While the payment dialog is showing, this only switches the dialog's mode
                    // and does not complete the sale. With no payment dialog open, the sale is
                    // completed at once in this mode.
                    case "CreateNFCe":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            submitPayment(paymentDialog, PosConstants.ServerMode.NORMAL.getCode());
                        }
                        else completeSale(PosConstants.ServerMode.NORMAL.getCode());
                        break;
                    case "CreateNFCeDemo":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            submitPayment(paymentDialog, PosConstants.ServerMode.DEMO.getCode());
                        }
                        else completeSale(PosConstants.ServerMode.DEMO.getCode());
                        break;
                    // Unlike the two NFCe commands, with no payment dialog open this validates the
                    // sale instead of completing it.
                    case "CreateRequest":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            submitPayment(paymentDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                        }
                        else validateSale();
                        break;
                    // Accepted but has no effect in this loop.
                    case "GetLastNFCe":
                    case "GetLastNFCeDemo":
                        break;
                    case "CancelNFCe":
                    case "CancelNFCeDemo":
                        // With no cancellation dialog showing, cancelSale is called with 0.
                        if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                        {
                            cancelSelectedSale(cancelNfceDialog);
                        }
                        else
                            PaymentProcessor.getInstance(this).cancelSale(0);
                        break;
                    case "CancelSaleDialog":
                        showCancelSaleDialog();
                        break;
                    case "EditItemDialog":
                        showEditItemDialog();
                        break;
                    case "EditPriceDialog":
                        showEditPriceDialog(false);
                        break;
                    case "EditQuantityDialog":
                        showEditQuantityDialog(false, false);
                        break;
                    // The price dialog reference is passed whether or not it is showing or has
                    // been created.
                    case "DeleteItem":
                        removeSaleItem(priceDialog);
                        break;
                    case "EditItem":
                        applyItemEdit(priceDialog);
                        break;
                    case "AddQuantity":
                        addToQuantity(argument);
                        break;
                    case "SubtractQuantity":
                        subtractFromItemAmount(argument);
                        break;
                    case "OkDialog":
                        showOkDialog();
                        break;
                    case "WaitPaymentDialog":
                        startPayment();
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
                    case "Share":
                        PaymentProcessor.getInstance(this).shareDocument(argument);
                        break;
                    case "Settings":
                        // CLEAR_TOP finishes any activities above an existing SetupActivity in the
                        // back stack. The "Sync" extra is "" when the step has no argument.
                        Intent intent = new Intent(this, SetupActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("Sync", argument);
                        startActivity(intent);
                        break;
                }
            }

            // The print pass runs after every UI step above, not interleaved with them. It
            // triggers on "PRINT" or "CUT" anywhere in the action, in any case. Then beginPrint
            // and printReceipts bracket the run even when no step below is a print task.
            if (action.toUpperCase().contains("PRINT") || action.toUpperCase().contains("CUT")) {
                PaymentProcessor.getInstance(this).beginPrint();
                stepList = action.split(";");
                // Print steps are queued in the order they appear in the action. Non-print steps
                // fall to default and are skipped.
                for (String tarefa : stepList) {
                    String[] parts = tarefa.split(",");
                    String task = parts[0];
                    String argument = parts.length > 1 ? parts[1] : "";
                    switch (task) {
                        case "PrintLogo":
                            PaymentProcessor.getInstance(this).addLogoPrint();
                            break;
                        case "Print":
                            PaymentProcessor.getInstance(this).addTemplatePage(argument);
                            break;
                        case "PrintOpen":
                            PaymentProcessor.getInstance(this).buildCashClosingReport(argument);
                            break;
                        case "PrintClose":
                            PaymentProcessor.getInstance(this).printCashClosing(argument);
                            break;
                        case "PrintBill":
                            PaymentProcessor.getInstance(this).printByType(argument);
                            break;
                        case "PrintDeposit":
                            PaymentProcessor.getInstance(this).buildSupplyReport(argument);
                            break;
                        case "PrintWithdraw":
                            PaymentProcessor.getInstance(this).buildRemovalReport(argument);
                            break;
                        case "PrintNFCe":
                            PaymentProcessor.getInstance(this).addCustomPrint(argument);
                            break;
                        case "PrintNFCeCancel":
                            PaymentProcessor.getInstance(this).addSalePrint(argument);
                            break;
                        case "PrintNFCeDemo":
                            PaymentProcessor.getInstance(this).addCurrentPrint(argument);
                            break;
                        case "PrintNFCeDemoCancel":
                            PaymentProcessor.getInstance(this).addCashPrint(argument);
                            break;
                        case "CutPaper":
                            PaymentProcessor.getInstance(this).applyToLastRow();
                            break;
                        case "PrintLast":
                            PaymentProcessor.getInstance(this).reprintLast();
                            break;
                        default:
                            break;
                    }
                }
                PaymentProcessor.getInstance(this).printReceipts();
            }
        }
        catch (Exception e)
        {
            // Any exception stops the remaining steps and the print pass. It is not rethrown, and
            // the progress overlay is hidden so the screen does not stay blocked.
            e.printStackTrace();
            cancelGuard.hide();
        }
    }

    /**
     * Runs an already-resolved action string with the same step and print handling as
     * executeFunction. It differs in three ways: there is no name lookup or DIALOG-id parsing,
     * there is no PasswordDialog step, and Ok on the ok dialog dismisses it instead of storing the
     * remaining steps. A null or empty flow does nothing.
     */
    private void runActionList(String actionFlow) {
        if (actionFlow == null || actionFlow.isEmpty()) return;

        try {

            // Steps run in order to the end. No step here stops the loop early.
            String[] stepList = actionFlow.split(";");
            for (String task1 : stepList) {
                String[] parts = task1.split(",");
                String task = parts[0];
                String argument = parts.length > 1 ? parts[1] : "";
                switch (task) {
                    case "Ok":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            submitPayment(paymentDialog, PosSession.getInstance(this).getOperationMode());
                        }
                        else if (observationDialog != null && observationDialog.isShowing())
                        {
                            saveObservation(observationDialog);
                        }
                        else if (priceDialog != null && priceDialog.isShowing())
                        {
                            applyItemEdit(priceDialog);
                        }
                        else if (discountDialog != null && discountDialog.isShowing())
                        {
                            saveQuantityInput(discountDialog);
                        }
                        else if (itemAmountDialog != null && itemAmountDialog.isShowing())
                        {
                            saveValueInput(itemAmountDialog);
                        }
                        else if (editOptionsDialog != null && editOptionsDialog.isShowing())
                        {
                            confirmSelection(editOptionsDialog);
                        }
                        else if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                        {
                            cancelSelectedSale(cancelNfceDialog);
                        }
                        else if (keypadView != null && keypadView.isShowing())
                        {
                            keypadView.submit();
                        }
                        else if (itemDialog != null && itemDialog.isShowing())
                        {
                            selectGridItem(false);
                        }
                        else if (passwordDialog != null && passwordDialog.isShowing())
                        {
                            saveQuantityDialog(passwordDialog);
                        }
                        else if (emailDialog != null && emailDialog.isShowing())
                        {
                            emailDialog.dismiss();
                        }
                        else if (infoDialog != null && infoDialog.isShowing())
                        {
                            dialogShowing = false;
                            infoDialog.dismiss();
                        }
                        else if (errorDialog != null && errorDialog.isShowing())
                        {
                            errorDialog.dismiss();
                        }
                        else if (checkoutDialog != null && checkoutDialog.isShowing())
                        {
                            // Here the ok dialog is closed and no command tail is kept.
                            checkoutDialog.dismiss();
                        }
                        break;
                    case "Flashlight":
                        flashlightOn = true;
                        break;
                    case "Synchronize":
                        pendingRefresh = true;
                        PaymentProcessor.getInstance(this).openSplashScreen();
                        break;
                    case "ClearSale":
                        resetSale();
                        break;
                    case "AddValue":
                        addToUnitPrice(argument);
                        break;
                    case "SubtractValue":
                        subtractFromPaymentAmount(argument);
                        break;
                    case "SetValue":
                        setUnitPrice(argument);
                        break;
                    case "CloseDialog":
                    case "MainWindow":
                        if (paymentDialog != null) paymentDialog.dismiss();
                        if (cancelDialog != null) cancelDialog.dismiss();
                        if (itemAmountDialog != null) itemAmountDialog.dismiss();
                        if (discountDialog != null) discountDialog.dismiss();
                        if (editOptionsDialog != null) editOptionsDialog.dismiss();
                        if (observationDialog != null) observationDialog.dismiss();
                        if (priceDialog != null) priceDialog.dismiss();
                        if (cancelNfceDialog != null) cancelNfceDialog.dismiss();
                        if (itemDialog != null) itemDialog.dismiss();
                        if (passwordDialog != null) passwordDialog.dismiss();
                        if (keypadView != null) keypadView.cancelSelection();
                        if (loginDialog != null) loginDialog.dismiss();
                        if (checkoutDialog != null) checkoutDialog.dismiss();
                        // Cleared before the info dialog closes, as in the Ok branch above.
                        dialogShowing = false;
                        if (infoDialog != null) infoDialog.dismiss();
                        if (errorDialog != null) errorDialog.dismiss();
                        if (scanDialog != null) scanDialog.dismiss();
                        if (emailDialog != null) emailDialog.dismiss();

                        pendingStep = 0;
                        productList.setVisibility(View.VISIBLE);
                        actionBarLayout.setVisibility(View.VISIBLE);

                        populateWindow("MainWindow");

                        detailsLayout.setVisibility(View.GONE);

                        currentId = 0;
                        refreshGrid("MainWindow");
                        cancelScheduledUpdate();

                        restartDismissTimer();
                        break;
                    case "ProductWindow":
                        productList.setVisibility(View.GONE);
                        detailsLayout2.setVisibility(View.GONE);
                        detailsLayout.setVisibility(View.VISIBLE);
                        actionBarLayout.setVisibility(View.GONE);

                        populateWindow("ProductWindow");
                        productWindowLayout.setVisibility(View.VISIBLE);
                        HorizontalScrollView hs = findViewById(R.id.hsvGroups);
                        hs.scrollTo(0, 0);
                        refreshGrid("ProductWindow");
                        break;
                    case "PaymentDialog":
                        showPaymentDialog();
                        break;
                    case "SelectPayment":
                        selectPaymentMethod(argument);
                        break;
                    case "CreateNFCe":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            submitPayment(paymentDialog, PosConstants.ServerMode.NORMAL.getCode());
                        }
                        else completeSale(PosConstants.ServerMode.NORMAL.getCode());
                        break;
                    case "CreateNFCeDemo":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            submitPayment(paymentDialog, PosConstants.ServerMode.DEMO.getCode());
                        }
                        else completeSale(PosConstants.ServerMode.DEMO.getCode());
                        break;
                    case "CreateRequest":
                        if (paymentDialog != null && paymentDialog.isShowing())
                        {
                            submitPayment(paymentDialog, PosConstants.ServerMode.OUT_REQUEST.getCode());
                        }
                        else validateSale();
                        break;
                    case "GetLastNFCe":
                    case "GetLastNFCeDemo":
                        break;
                    case "CancelNFCe":
                    case "CancelNFCeDemo":
                        if (cancelNfceDialog != null && cancelNfceDialog.isShowing())
                        {
                            cancelSelectedSale(cancelNfceDialog);
                        }
                        else
                            PaymentProcessor.getInstance(this).cancelSale(0);
                        break;
                    case "CancelSaleDialog":
                        showCancelSaleDialog();
                        break;
                    case "EditItemDialog":
                        showEditItemDialog();
                        break;
                    case "EditPriceDialog":
                        showEditPriceDialog(false);
                        break;
                    case "EditQuantityDialog":
                        showEditQuantityDialog(false, false);
                        break;
                    case "DeleteItem":
                        removeSaleItem(priceDialog);
                        break;
                    case "EditItem":
                        applyItemEdit(priceDialog);
                        break;
                    case "AddQuantity":
                        addToQuantity(argument);
                        break;
                    case "SubtractQuantity":
                        subtractFromItemAmount(argument);
                        break;
                    case "OkDialog":
                        showOkDialog();
                        break;
                    case "WaitPaymentDialog":
                        startPayment();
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
                    case "Share":
                        PaymentProcessor.getInstance(this).shareDocument(argument);
                        break;
                    case "Settings":
                        Intent i = new Intent(this, SetupActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("Sync", argument);
                        startActivity(i);
                        break;
                }
            }

            // As in executeFunction, printing is queued only after all UI steps, and the
            // case-insensitive PRINT/CUT test is over the whole flow.
            if (actionFlow.toUpperCase().contains("PRINT") || actionFlow.toUpperCase().contains("CUT")) {
                PaymentProcessor.getInstance(this).beginPrint();
                stepList = actionFlow.split(";");
                for (String tarefa : stepList) {
                    String[] parts = tarefa.split(",");
                    String task = parts[0];
                    String argument = parts.length > 1 ? parts[1] : "";
                    switch (task) {
                        case "PrintLogo":
                            PaymentProcessor.getInstance(this).addLogoPrint();
                            break;
                        case "Print":
                            PaymentProcessor.getInstance(this).addTemplatePage(argument);
                            break;
                        case "PrintOpen":
                            PaymentProcessor.getInstance(this).buildCashClosingReport(argument);
                            break;
                        case "PrintClose":
                            PaymentProcessor.getInstance(this).printCashClosing(argument);
                            break;
                        case "PrintBill":
                            PaymentProcessor.getInstance(this).printByType(argument);
                            break;
                        case "PrintDeposit":
                            PaymentProcessor.getInstance(this).buildSupplyReport(argument);
                            break;
                        case "PrintWithdraw":
                            PaymentProcessor.getInstance(this).buildRemovalReport(argument);
                            break;
                        case "PrintNFCe":
                            PaymentProcessor.getInstance(this).addCustomPrint(argument);
                            break;
                        case "PrintNFCeCancel":
                            PaymentProcessor.getInstance(this).addSalePrint(argument);
                            break;
                        case "PrintNFCeDemo":
                            PaymentProcessor.getInstance(this).addCurrentPrint(argument);
                            break;
                        case "PrintNFCeDemoCancel":
                            PaymentProcessor.getInstance(this).addCashPrint(argument);
                            break;
                        case "CutPaper":
                            PaymentProcessor.getInstance(this).applyToLastRow();
                            break;
                        case "PrintLast":
                            PaymentProcessor.getInstance(this).reprintLast();
                            break;
                        default:
                            break;
                    }
                }
                PaymentProcessor.getInstance(this).printReceipts();
            }
        }
        catch (Exception e)
        {
            // An exception ends the flow without rethrowing and hides the progress overlay.
            e.printStackTrace();
            cancelGuard.hide();
        }
    }
}
