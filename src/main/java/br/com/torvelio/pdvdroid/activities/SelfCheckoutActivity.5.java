package br.com.torvelio.pdvdroid.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.g_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import br.com.torvelio.pdvdroid.R;

import app.grid.CategoryGridAdapter;
import app.grid.GridAdapter;
import app.grid.CatalogItem;
import app.grid.ItemRow;
import app.grid.GridItem;
import app.grid.OrderItemAdapter;

import app.sync.PosSession;
import app.sync.ViewUtils;
import app.sync.SaleItem;
import app.sync.ProgressOverlay;
import app.sync.PaymentProcessor;
import app.sync.ReceiptData;
import app.sync.TreeNode;
import app.sync.TransactionResponse;
import app.sync.ButtonConfig;
import app.sync.Category;
import app.sync.CategoryTree;
import app.sync.PosConstants;

public class SelfCheckoutActivity extends AppCompatActivity {
    private static final String ID_PRODUCT_VIEW = "ProductWindow";
    private static final String ID_MAIN_VIEW = "MainWindow";
    /**
     * Static, so shared by every instance of this activity.
     */
    static ReceiptData config;
    private int currentId = 0;
    private int rootCategoryId;
    /**
     * Category id the back entry points to; refreshGrid compares it with currentId to choose which
     * level to list.
     */
    private int columnOffset = 0;
    private int paymentMethodId = 0;
    private boolean hasGroups;
    private GridView productGrid;
    private GridView categoryGrid;
    private ListView productList;
    private ArrayList<TransactionResponse> items;
    private ArrayList<Integer> comboIndexes;
    private ArrayList<Integer> gridItemIds;
    private ViewGroup.LayoutParams gridLayoutParams;
    private EditText passwordField;
    private LinearLayout categoryContainer;
    private ProgressOverlay cancelGuard;
    private ArrayList<Category> categoryList;
    private CategoryTree menuData;
    private String deferredCommands;
    /**
     * -1 means no item selected; see removeSaleItem.
     */
    private int selectedIndex;
    private int pendingStep;
    private g_2 okDialog;
    private g_2 passwordDialog;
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
                    if (passwordDialog!=null) {
                        passwordDialog.dismiss();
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
     * True when the first config.c() entry whose b() matches itemId has e() or i() set, or any of
     * j(), f(), c() non-zero. Also true when any config.a() entry's b() matches. Any exception,
     * such as a null config or b(), yields false.
     */
    private boolean isItemInCart(String itemId) {
        try {
            for (int i = 0; i < SelfCheckoutActivity.config.c().size(); i++) {
                if (SelfCheckoutActivity.config.c().get(i).b().equals(itemId)) {
                    if (SelfCheckoutActivity.config.c().get(i).e() != null || SelfCheckoutActivity.config.c().get(i).j() != 0 ||
                            SelfCheckoutActivity.config.c().get(i).f() != 0 || SelfCheckoutActivity.config.c().get(i).i() != null
                            || SelfCheckoutActivity.config.c().get(i).c() != 0) {
                        return true;
                    }
                    // Only the first matching entry is examined; a match with nothing set falls
                    // through to the config.a() check.
                    break;
                }
            }

            for (int i = 0; i < SelfCheckoutActivity.config.a().size(); i++) {
                if (SelfCheckoutActivity.config.a().get(i).b().equals(itemId)) {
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
     * Matches when button.c() contains "SelectPayment" anywhere; a null button or c() is caught
     * and gives false.
     */
    private boolean isPaymentWindow(ButtonConfig button) {
        try {
            if (button.c().contains("SelectPayment")) {
                return true;
            } else
                return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * A rootCategoryId of 0 means no restriction, so every category passes. Otherwise idCategory
     * must be the root itself or sit at most five levels below a register whose b() equals the
     * root. Deeper nodes are not found, and any exception gives false.
     */
    private boolean isInCategoryTree(int idCategory) {
        try {
            if (rootCategoryId == 0)
                return true;
            if (rootCategoryId == idCategory)
                return true;

            for (TreeNode register : PosSession.getInstance(this).getRegisters()) {
                if (register.b() == rootCategoryId) {
                    if (register.a() != null) {
                        for (TreeNode secao : register.a()) {
                            if (secao.b() == idCategory)
                                return true;
                            if (secao.a() != null) {
                                for (TreeNode grupo : secao.a()) {
                                    if (grupo.b() == idCategory)
                                        return true;
                                    if (grupo.a() != null) {
                                        for (TreeNode subgrupo : grupo.a()) {
                                            if (subgrupo.b() == idCategory)
                                                return true;
                                            if (subgrupo.a() != null) {
                                                for (TreeNode serie : subgrupo.a()) {
                                                    if (serie.b() == idCategory)
                                                        return true;
                                                    if (serie.a() != null) {
                                                        for (TreeNode sub_serie : serie.a()) {
                                                            if (sub_serie.b() == idCategory)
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
     * A product with h() equal to prodId counts, except that the two grill barcode types and
     * PRODUCT_OPTION count only when n() is non-empty. The first qualifying product returns true.
     */
    private boolean hasSellableProduct(int prodId) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).h() == prodId) {
                if ((items.get(i).c() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() ||
                        items.get(i).c() == PosConstants.BarcodeType.BARCODE_GRILL.getCode() ||
                        items.get(i).c() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) &&
                        (items.get(i).n() == null || items.get(i).n().size() <= 0)) {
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
        return false;
    }

    /**
     * When config.q0() is set, submits the current sale before the session is re-initialised. Then
     * returns the screen to the top level with no customer.
     */
    private void resetSale() throws Exception {
        if (config.q0())
        {
            PaymentProcessor.getInstance(this).submitSale(false, PosSession.getInstance(this).getOperationMode());
        }
        PaymentProcessor.getInstance(this).setOrder(PosSession.getInstance(this).getSale());
        PosSession.getInstance(this).setDeviceListener(null);
        PosSession.getInstance(this).initSession();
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

        ArrayList<SaleItem> saleItems = PosSession.getInstance(this).getSale().v();
        for (int i = 0; i < saleItems.size(); i++) {
            String description = saleItems.get(i).e();
            // l() is appended after a space only when non-empty.
            if (saleItems.get(i).l() != null && !saleItems.get(i).l().isEmpty()) {
                description = String.format("%s %s", saleItems.get(i).e(), saleItems.get(i).l());
            }
            // The first column uses getDeviceStatus() decimal places and the third
            // getSettingsLimit(); with 3, 2.5 shows as 2.500. String.format uses the default
            // locale, so the decimal separator follows it.
            orders.add(new ItemRow(
                    String.format("%." + PosSession.getInstance(this).getDeviceStatus() + "f", saleItems.get(i).r()),
                    description,
                    String.format("%." + PosSession.getInstance(this).getSettingsLimit() + "f", saleItems.get(i).F()),
                    saleItems.get(i).I()));
        }
        OrderItemAdapter adapter = new OrderItemAdapter(this, orders, config);
        productList.setAdapter(adapter);
    }

    private void refreshGrid(String windowId) {
        // Only the main and product windows can get a begin entry; any other window id leaves it
        // off.
        boolean addHome = false;
        if (windowId.equals(ID_MAIN_VIEW))
            addHome = config.d0();
        else if (windowId.equals(ID_PRODUCT_VIEW))
            addHome = config.m0();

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
                    jsonArray = new JSONArray(menuData.c());
                    // Both 0 and rootCategoryId mean the top level, which the else branch lists
                    // from rootCategoryId's children.
                    if (currentId != 0 && currentId != rootCategoryId) {
                        // A columnOffset different from currentId means currentId's children are
                        // listed and the back entry points to its parent.
                        if (columnOffset != currentId) {
                            childArray = findChildrenArray(jsonArray, currentId);
                            if (childArray != null) {
                                for (int i = 0; i < childArray.length(); i++) {
                                    JSONObject jsonObject2 = childArray.optJSONObject(i);
                                    externalId = jsonObject2.optInt("id", 0);
                                    for (Category category : categoryList) {
                                        if (category.c() == externalId) {
                                            if (hasSellableProduct(category.c()) || (jsonObject2.optJSONArray("children") != null && hasSellableChild(jsonObject2.optJSONArray("children"), false))) {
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
                                        if (category.c() == externalId) {
                                            if (hasSellableProduct(category.c()) || (jsonObject2.optJSONArray("children") != null && hasSellableChild(jsonObject2.optJSONArray("children"), false))) {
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
                        childArray = findChildrenArray(jsonArray, rootCategoryId);
                        if (childArray != null) {
                            for (int i = 0; i < childArray.length(); i++) {
                                JSONObject jsonObject2 = childArray.optJSONObject(i);
                                externalId = jsonObject2.optInt("id", 0);
                                for (Category category : categoryList) {
                                    if (category.c() == externalId) {
                                        if (hasSellableProduct(category.c()) || (jsonObject2.optJSONArray("children") != null && hasSellableChild(jsonObject2.optJSONArray("children"), false))) {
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
                                if (category.c() == externalId) {
                                    if (hasSellableProduct(category.c()) || (jsonObject2.optJSONArray("children") != null && hasSellableChild(jsonObject2.optJSONArray("children"), false))) {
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
                        if (hasSellableProduct(category.c())) {
                            categories.add(category);
                        }
                    }
                    columnOffset = 0;
                }
                if (addHome) {
                    list.add(new GridItem(getString(R.string.stBegin), 0));
                    comboIndexes.add(rootCategoryId);
                }

                for (int i = 0; i < categories.size(); i++) {
                    list.add(new GridItem(categories.get(i).b(), categories.get(i).d(), 2));
                    comboIndexes.add(categories.get(i).c());
                }

                CategoryGridAdapter adapter = new CategoryGridAdapter(this, list, config);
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

        // Sorts the shared items list in place by i(), so the order persists after this method and
        // every filter below sees it.
        Collections.sort(items, new Comparator<TransactionResponse>() {
            @Override
            public int compare(final TransactionResponse ds1, final TransactionResponse ds2) {
                int order = ds1.i() - ds2.i();

                return order;
            }
        });
        // At the top level with a begin entry the list comes from getSortedCategoryProducts.
        // Otherwise a non-zero currentId selects products whose h() equals it. At 0, a set
        // rootCategoryId restricts the list, else all items are shown.
        if ((currentId == 0 || currentId == rootCategoryId) && addHome) {
            productList = getSortedCategoryProducts();
        } else {
            if (currentId != 0) {
                for (TransactionResponse response : items) {
                    if (response.h() == currentId) {
                        productList.add(response);
                    }
                }
            } else {
                if (rootCategoryId != 0) {
                    productList = getCategoryProducts();
                } else {
                    productList.addAll(items);
                }
            }
        }

        // Walks backwards so removing index i never shifts an index still to be checked. An entry
        // is dropped when an earlier one has the same g(), so the first occurrence survives.
        // Example: g() values 7, 3, 7 leave 7, 3.
        for (int i = productList.size()-1; i > -1; i--) {
            for (int t = 0; t < i; t++) {
                if (productList.get(i).g() == productList.get(t).g()) {
                    productList.remove(i);
                    break;
                }
            }
        }
        for (TransactionResponse response : productList) {
            Bitmap b;
            // A null or empty j() falls back to the no_image drawable. decodeByteArray returns
            // null for bytes it cannot decode, so such an item gets a null bitmap.
            if (response.j() != null && response.j().length > 0) {
                b = BitmapFactory.decodeByteArray(response.j(), 0, response.j().length);
            } else {
                b = BitmapFactory.decodeResource(getResources(), R.drawable.no_image);
            }

            gridList.add(new CatalogItem(response.i(), response.e(), response.f(), b, response.o()));
            // gridItemIds stays parallel to gridList, one i() per grid position.
            gridItemIds.add(response.i());
        }
        GridAdapter adapter = new GridAdapter(this, gridList, config);
        // Without a productGrid the adapter is built but not attached.
        if (productGrid != null)
            productGrid.setAdapter(adapter);
    }

    /**
     * Checks in order: session loaded, sale has items, a payment method chosen, and getSale().h()
     * or getSale().F() non-empty. Each failure shows a toast, dismisses okDialog if showing and
     * throws with the same message. Only the missing payment method and the empty sale also reset
     * the PaymentProcessor.
     */
    private void validateSale() throws Exception {
        if (PosSession.getInstance(this).isLoaded()) {
            if (PosSession.getInstance(this).getSale().v().size() > 0) {
                if (paymentMethodId == 0) {
                    ViewUtils.showToast(this, getString(R.string.PaymentMethodRequired), Toast.LENGTH_LONG);
                    PaymentProcessor.getInstance(this).reset();

                    if (okDialog!=null && okDialog.isShowing()) {
                        okDialog.dismiss();
                    }
                    throw new Exception(getString(R.string.PaymentMethodRequired));
                } else if ((PosSession.getInstance(this).getSale().h() != null && !PosSession.getInstance(this).getSale().h().isEmpty()) ||
                        (PosSession.getInstance(this).getSale().F() != null && !PosSession.getInstance(this).getSale().F().isEmpty())) {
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
                    if (okDialog!=null && okDialog.isShowing()) {
                        okDialog.dismiss();
                    }
                    throw new Exception(getString(R.string.ClientOrderRequired));
                }
            } else {
                ViewUtils.showToast(this, getString(R.string.stNoProductsError), Toast.LENGTH_LONG);
                PaymentProcessor.getInstance(this).reset();
                if (okDialog!=null && okDialog.isShowing()) {
                    okDialog.dismiss();
                }
                throw new Exception(getString(R.string.stNoProductsError));
            }
        } else {
            ViewUtils.showToast(this, getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
            if (okDialog!=null && okDialog.isShowing()) {
                okDialog.dismiss();
            }
            throw new Exception(getString(R.string.error_partner));
        }
    }

    /**
     * A selectedIndex of -1 means no selection and removes the last item, if any. A selected index
     * out of range removes nothing but still closes the dialog and clears the selection. Totals
     * are refreshed either way, and it throws when the session is not loaded.
     */
    private void removeSaleItem(g_2 dialog) throws Exception {

        if (PosSession.getInstance(this).isLoaded()) {
            if (selectedIndex >= 0) {
                if (PosSession.getInstance(this).getSale().v().size() > 0 && selectedIndex <= PosSession.getInstance(this).getSale().v().size() - 1) {
                    PosSession.getInstance(this).getSale().v().remove(selectedIndex);
                }

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                selectedIndex = -1;
            } else {
                if (PosSession.getInstance(this).getSale().v().size() > 0)
                    PosSession.getInstance(this).getSale().v().remove(PosSession.getInstance(this).getSale().v().size() - 1);
            }
            refreshTotals();
        } else {
            ViewUtils.showToast(this, getResources().getString(R.string.error_partner), Toast.LENGTH_SHORT);
            throw new Exception(getResources().getString(R.string.error_partner));
        }
    }
}
