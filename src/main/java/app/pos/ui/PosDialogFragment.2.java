package app.pos.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import app.grid.CategoryGridAdapter;
import app.grid.CatalogItem;
import app.grid.GridAdapter;
import app.grid.GridItem;
import app.sync.Category;
import app.sync.CategoryTree;
import app.sync.PosConstants;
import app.sync.PosOrder;
import app.sync.PosSession;
import app.sync.PaymentProcessor;
import app.sync.ProgressOverlay;
import app.sync.ReceiptData;
import app.sync.TransactionResponse;
import app.sync.ViewUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import org.json.JSONArray;
import org.json.JSONObject;

public class PosDialogFragment extends Fragment
{
    private GridView productGrid;
    private GridView categoryList;
    private ProgressOverlay errorHandler;
    private CategoryTree catalogStore;
    private ArrayList<TransactionResponse> allProducts;
    private ArrayList<Category> categories;
    private GridAdapter productAdapter;
    private LinearLayout bottomBar;
    private ViewGroup.LayoutParams containerParams;
    private EditText discountEdit;
    private boolean hasCatalog;
    private int filterType;
    private int currentCategoryId;
    private int columnIndex;
    /**
     * Holds one id per category-bar entry, at the same index as the GridItem built for it. The
     * order is back, begin, then categories.
     */
    private ArrayList<Integer> categoryIds;
    /**
     * The category the back entry leads to. A value of 0 means no back entry is shown.
     */
    private int backCategoryId;
    private int selectedOrder;
    private Spinner spinner;
    private androidx.appcompat.app.g_2 paymentDialog;
    private androidx.appcompat.app.g_2 cancelNfceDialog;
    /**
     * Holds one product id per grid cell, at the same index as the CatalogItem passed to
     * productAdapter.
     */
    private ArrayList<Integer> itemIds;
    private boolean busy;
    private ArrayList<PosOrder> enabledItems;
    static ReceiptData settings;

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
                String treeJson = catalogStore.getJson();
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
            if (settings.isActive()) {
                displayItems.add(new GridItem(getString(br.com.torvelio.pdvdroid.R.string.stBegin), 0));
                categoryIds.add(filterType);
            }
            for (int i = 0; i < displayCategories.size(); i++) {
                displayItems.add(new GridItem(displayCategories.get(i).getName(), displayCategories.get(i).getImage(), 2));
                categoryIds.add(displayCategories.get(i).getId());
            }
            CategoryGridAdapter categoryAdapter = new CategoryGridAdapter(n(), displayItems, settings);
            categoryList.setAdapter(categoryAdapter);
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so each entry takes 62+16 dp plus 32 dp of
            // padding. For example, 4 entries give 4*78+32 = 344 dp, which is 688 px at density
            // 2.0. The bar is never narrower than the real screen width, so it scrolls only when
            // the entries overflow.
            int width = (int) TypedValue.applyDimension(1, categoryIds.size() * (62 + 16) + 16 + 16, getResources().getDisplayMetrics());
            DisplayMetrics metrics = new DisplayMetrics();
            n().getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            if (width > metrics.widthPixels) {
                containerParams.width = width;
            } else {
                containerParams.width = metrics.widthPixels;
            }
            bottomBar.setLayoutParams(containerParams);
        }
        itemIds.clear();
        ArrayList<CatalogItem> items = new ArrayList<>();
        ArrayList<TransactionResponse> matchingProducts = new ArrayList<>();
        // The list is sorted by id ascending on every call, so branches that walk allProducts give
        // a stable order.
        Collections.sort(allProducts, new Comparator<TransactionResponse>() {
            @Override
            public int compare(TransactionResponse object1, TransactionResponse object2) {
                return  object1.getId() - object2.getId();
            }
        });
        // && binds tighter than ||. The condition reads as (inside a category other than
        // filterType) OR (settings inactive).
        if (currentCategoryId != 0 && currentCategoryId != filterType || !settings.isActive()) {
            if (currentCategoryId != 0) {
                for (TransactionResponse product : allProducts) {
                    if (product.getCategoryId() == currentCategoryId) {
                        // Each search field is checked only when its setting is on. The checks are
                        // case-insensitive substring matches. A product matching several fields is
                        // added once.
                        if (settings.isVerified() && product.getName().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(product)) {
                            matchingProducts.add(product);
                        }
                        // The barcode may be null or empty and is then skipped. Name and code are
                        // not null-checked.
                        if (settings.isApproved() && product.getBarcode() != null && !product.getBarcode().isEmpty() && product.getBarcode().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(product)) {
                            matchingProducts.add(product);
                        }
                        if (settings.isNeedsSignature() && product.getCode().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(product)) {
                            matchingProducts.add(product);
                        }
                    }
                }
            } else if (filterType != 0) {
                // With no current category but a filterType, the candidates come from
                // collectGroupItems rather than allProducts.
                ArrayList<TransactionResponse> itemList = collectGroupItems();
                for (TransactionResponse item : itemList) {
                    if (settings.isVerified() && item.getName().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(item)) {
                        matchingProducts.add(item);
                    }
                    if (settings.isApproved() && item.getBarcode() != null && !item.getBarcode().isEmpty() && item.getBarcode().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(item)) {
                        matchingProducts.add(item);
                    }
                    if (settings.isNeedsSignature() && item.getCode().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(item)) {
                        matchingProducts.add(item);
                    }
                }
            } else {
                ArrayList<TransactionResponse> matchingProducts2 = matchingProducts;
                for (TransactionResponse product : allProducts) {
                    if (settings.isVerified() && product.getName().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts2.contains(product)) {
                        matchingProducts2.add(product);
                    }
                    if (settings.isApproved() && product.getBarcode() != null && !product.getBarcode().isEmpty() && product.getBarcode().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts2.contains(product)) {
                        matchingProducts2.add(product);
                    }
                    if (settings.isNeedsSignature() && product.getCode().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts2.contains(product)) {
                        matchingProducts2.add(product);
                    }
                }
            }
        } else {
            // At the start level with settings active, candidates come from sortItemsByValue, and
            // its order is kept.
            for (TransactionResponse product : sortItemsByValue()) {
                if (settings.isVerified() && product.getName().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(product)) {
                    matchingProducts.add(product);
                }
                if (settings.isApproved() && product.getBarcode() != null && !product.getBarcode().isEmpty() && product.getBarcode().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(product)) {
                    matchingProducts.add(product);
                }
                if (settings.isNeedsSignature() && product.getCode().toLowerCase().contains(searchTerm.toLowerCase()) && !matchingProducts.contains(product)) {
                    matchingProducts.add(product);
                }
            }
        }
        // drop later entries that repeat an earlier product
        for(int index = matchingProducts.size() - 1; index > -1; index--){
            for (int j = 0; j < index; j++){
                if(matchingProducts.get(index).getProductId() == matchingProducts.get(j).getProductId()){
                    matchingProducts.remove(index);
                    break;
                }
            }
        }
        for (TransactionResponse product : matchingProducts) {
            Bitmap image = null;
            byte[] imageData = product.getImageData();
            // decodeByteArray returns null for bytes it cannot decode, so the CatalogItem may then
            // carry a null image.
            if (imageData != null && imageData.length > 0) {
                image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            } else {
                // Products without image bytes get the no_image drawable, so the grid cell always
                // has a picture source.
                image = BitmapFactory.decodeResource(getResources(), br.com.torvelio.pdvdroid.R.drawable.no_image);
            }
            items.add(new CatalogItem(product.getId(), product.getName(), product.getCode(), image, product.getPrice()));
            itemIds.add(product.getId());
        }
        productAdapter = new GridAdapter(n(), items, settings);
        productGrid.setAdapter(productAdapter);
    }

    /**
     * Chooses soft-keyboard behaviour for input from the "SetKeyboardMode" entry in
     * settings.getPaymentMethod(). The format is key,value pairs separated by ';'. For example,
     * "A,1;SetKeyboardMode,2" gives mode 2. With no entry, or an empty value, the mode stays
     * KEYBOARD_ON.
     */
    private void configureKeyboard(AutoCompleteTextView input) {
        int mode = PosConstants.KeyboardMode.KEYBOARD_ON.getCode();
        String paymentConfig = settings.getPaymentMethod();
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
                                    InputMethodManager imm = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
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
                                        InputMethodManager imm = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            try {
                                InputMethodManager imm = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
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
                                InputMethodManager imm = (InputMethodManager) n().getSystemService(Context.INPUT_METHOD_SERVICE);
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
      if(PosSession.getInstance(n()).isLoaded()) {
          if (!PosSession.getInstance(n()).hasAllocations()) {
              // No allocations combined with isReady means the cash must be closed first. No
              // allocations without isReady means the cash was never opened.
              if(PosSession.getInstance(n()).isReady()) {
                  ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError), Toast.LENGTH_LONG);
                  if(paymentDialog != null && paymentDialog.isShowing()) {
                      paymentDialog.dismiss();
                  }
                  throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashMustCloseError));
              }else{
                  ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError), Toast.LENGTH_LONG);
                  if(paymentDialog != null && paymentDialog.isShowing()) {
                      paymentDialog.dismiss();
                  }
                  throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stCashNotOpenedError));
              }
          } else {
              if(PosSession.getInstance(n()).getSale().getItems().size() > 0) {
                  // A missing or empty client only resets the PaymentProcessor and returns without
                  // throwing. Callers see this as a normal return.
                  if (PosSession.getInstance(n()).getSale().getClient() == null || PosSession.getInstance(n()).getSale().getClient().isEmpty()) {
                      ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.ClientOrderRequired), Toast.LENGTH_LONG);
                      if(paymentDialog != null && paymentDialog.isShowing()) {
                          paymentDialog.dismiss();
                      }
                      PaymentProcessor.getInstance(n()).reset();
                  }else {
                      // The overlay covers saveOrder2. When the save returns false, no toast is
                      // shown and the current sale is kept.
                      errorHandler.show();
                      if (PaymentProcessor.getInstance(n()).saveOrder2()) {
                          ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.stSaleSuccess), Toast.LENGTH_LONG);
                          // After a successful save, a new sale is started, the enabled items are
                          // reloaded, and the filter is cleared, in that order. The grid then
                          // shows the full list for the new sale.
                          PosSession.getInstance(n()).startNewSale();
                          enabledItems = PosSession.getInstance(n()).getVisibleItems(PosConstants.ActivationState.ENABLED.getCode());
                          filterProducts("");
                      }
                      errorHandler.hide();
                  }
              }else {
                  ViewUtils.showToast(n(), getString(br.com.torvelio.pdvdroid.R.string.stNoProductsError), Toast.LENGTH_LONG);
                  PaymentProcessor.getInstance(n()).reset();
                  if(paymentDialog != null && paymentDialog.isShowing()) {
                      paymentDialog.dismiss();
                  }
                  throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.stNoProductsError));
              }
          }
      }else{
          ViewUtils.showToast(n(), getResources().getString(br.com.torvelio.pdvdroid.R.string.error_partner), Toast.LENGTH_SHORT);
          if(paymentDialog != null && paymentDialog.isShowing()) {
              paymentDialog.dismiss();
          }
          throw new Exception(getString(br.com.torvelio.pdvdroid.R.string.error_partner));
      }
    }
}
