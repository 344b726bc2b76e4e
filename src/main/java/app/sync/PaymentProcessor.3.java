package app.sync;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.Toast;

import app.sync.PosConstants.AlertMode;
import app.sync.PosConstants.BarcodeType;
import app.sync.PosConstants.CompositionType;
import app.sync.PosConstants.ServerMode;
import br.com.torvelio.pdvdroid.R;
import java.util.ArrayList;
import java.util.List;

public class PaymentProcessor
{
    private static PaymentProcessor instance;
    Context context;
    private DatabaseHelper database;
    private ArrayList<NamedValue> pendingItems = new ArrayList<>();
    private int attempts;
    private Organization company;

    private boolean checkStock(int transactionId, double qty) {
        Invoice branch = PosSession.getInstance(context).getEnterprise();
        String message = "";
        boolean result = true;
        boolean checkStock;

        if (branch != null) {
            //Stock check flags of the branch for normal and demo mode
            int operationMode = PosSession.getInstance(context).getOperationMode();
            // Stock is checked only when the bit for the current operation mode is set: 0x100 in
            // normal mode, 0x200 in demo mode. In any other mode no check runs and the method
            // returns true without a message.
            checkStock = operationMode == ServerMode.NORMAL.getCode() && (branch.getCfop() & 0x100) == 0x100;
            checkStock = checkStock || (operationMode == ServerMode.DEMO.getCode() && (branch.getCfop() & 0x200) == 0x200);

            if (checkStock) {
                ArrayList<PaymentTransaction> terminals = PosSession.getInstance(context).getTerminals2();
                PaymentTransaction product = null;

                for (final PaymentTransaction _product : terminals) {
                    if (_product.getTransactionId() == transactionId) {
                        product = _product;
                        break;
                    }
                }

                //Check if product composition
                boolean isComposition = false;

                // Compositions count only once the session is loaded. isComposition is true only
                // when product is non-null, so the loop below can dereference it.
                if (PosSession.getInstance(context).isLoaded() && product != null) {
                    isComposition = product.getBatch() == CompositionType.COMPOSITION_PERCENTAGE.getCode() || product.getBatch() == CompositionType.COMPOSITION_QUANTITY.getCode();
                }

                if (isComposition) {
                    for (CompositionItem item : product.getReceipts()) {
                        for (final PaymentTransaction _product : terminals) {
                            if (_product.getTerminalCode().equals(item.getProductCode())) {
                                // Each component needs the sold quantity times its quantity in the
                                // composition. For example, selling 3 of a product with a
                                // component quantity of 0.5 needs 1.5.
                                double currentQuantity = qty * item.getQuantity();

                                //Round quantity by the branch setting
                                currentQuantity = AppUtils.roundHalfUp(currentQuantity, branch.getItemCount());

                                // A shortage in any component stops the check of the remaining
                                // components. The alert message replaces any minimum-stock
                                // warnings gathered so far.
                                if (_product.getTip() < currentQuantity) {
                                    //Process alert
                                    if (branch.getPriority() == AlertMode.ALERT_BLOCK.getCode()) {
                                        message = String.format(context.getApplicationContext().getResources().getString(R.string.StockErrorComposition), _product.getTerminalCode(), _product.getOperatorCode());
                                        result = false;
                                    } else if (branch.getPriority() == AlertMode.ALERT.getCode()) {
                                        message = String.format(context.getApplicationContext().getResources().getString(R.string.StockWarningComposition), _product.getTerminalCode(), _product.getOperatorCode());
                                    }

                                    break;
                                } else if (_product.getTip() + currentQuantity < _product.getTotal()) {
                                    message += String.format(context.getApplicationContext().getResources().getString(R.string.StockMinimumWarningComposition), _product.getTerminalCode(), _product.getOperatorCode()) + "\n";
                                    //Process warning message

                                }

                                // Only the first product with the component's code is checked.
                                break;
                            }
                        }
                    }
                } else {
                    // An unknown transaction id means nothing is checked and the sale is allowed.
                    if (product != null) {
                        // Available stock covers the quantity. Only falling below the minimum
                        // produces a warning, which never blocks.
                        if (product.getTip() >= qty) {
                            if (product.getTip() + qty < product.getTotal()) {
                                message += String.format(context.getApplicationContext().getResources().getString(R.string.StockMinimumWarning), product.getTerminalCode(), product.getOperatorCode());
                                //Warning message
                            }
                        } else {
                            //Process alert
                            if (branch.getPriority() == AlertMode.ALERT_BLOCK.getCode()) {
                                message = String.format(context.getApplicationContext().getResources().getString(R.string.StockError), product.getTerminalCode(), product.getOperatorCode());
                                result = false;
                            } else if (branch.getPriority() == AlertMode.ALERT.getCode()) {
                                message = String.format(context.getApplicationContext().getResources().getString(R.string.StockWarning), product.getTerminalCode(), product.getOperatorCode());
                            }
                        }
                    }
                }
            }
        }

        // At most one toast is shown per call, built from whatever message is left at the end.
        if (!message.isEmpty()) {
            ViewUtils.showToast(context, message, Toast.LENGTH_LONG);
        }

        return result;
    }

    private boolean checkGrillStock(int transactionId, String grill, double quantity){
        // The base product check runs first. If it blocks, the grill check is skipped. If it only
        // warns, its toast is already shown and this check may show a second one.
        boolean result = checkStock(transactionId, quantity);

        if (!result){
            return result;
        }

        Invoice branch = PosSession.getInstance(context).getEnterprise();
        String message = "";
        boolean checkStock;

        if (branch != null) {
            int operationMode = PosSession.getInstance(context).getOperationMode();
            checkStock = operationMode == ServerMode.NORMAL.getCode() && (branch.getCfop() & 0x100) == 0x100;
            checkStock = checkStock || (operationMode == ServerMode.DEMO.getCode() && (branch.getCfop() & 0x200) == 0x200);

            if (checkStock) {
                ArrayList<PaymentTransaction> terminals = PosSession.getInstance(context).getTerminals2();
                PaymentTransaction product = null;

                for (final PaymentTransaction _product : terminals) {
                    if (_product.getTransactionId() == transactionId) {
                        product = _product;
                        break;
                    }
                }

                if (product != null) {
                    Limit productGrill = null;

                    for (final Limit _productGrill : product.getItems()){
                        if (_productGrill.getName().equals(grill)){
                            productGrill = _productGrill;
                            break;
                        }
                    }

                    if (productGrill != null){
                        // The grill's quantity is compared with the raw requested quantity,
                        // without rounding.
                        if (productGrill.getMax() < quantity){
                            //Process alert
                            if (branch.getPriority() == AlertMode.ALERT_BLOCK.getCode()) {
                                message = String.format(context.getApplicationContext().getResources().getString(R.string.StockErrorGrill), productGrill.getCode(), product.getTerminalCode(), product.getOperatorCode());
                                result = false;
                            } else if (branch.getPriority() == AlertMode.ALERT.getCode()) {
                                message = String.format(context.getApplicationContext().getResources().getString(R.string.StockWarningGrill), productGrill.getCode(), product.getTerminalCode(), product.getOperatorCode());
                            }
                        }
                    }
                }
            }
        }

        if (!message.isEmpty()){
            ViewUtils.showToast(context, message, Toast.LENGTH_LONG);
        }

        return result;
    }

    private boolean checkGrillStocks(int transactionId, ArrayList<String> grills, double quantity){
        boolean result = checkStock(transactionId, quantity);

        if (!result){
            return result;
        }

        Invoice branch = PosSession.getInstance(context).getEnterprise();
        String message = "";
        boolean checkStock;

        if (branch != null) {
            int operationMode = PosSession.getInstance(context).getOperationMode();
            checkStock = operationMode == ServerMode.NORMAL.getCode() && (branch.getCfop() & 0x100) == 0x100;
            checkStock = checkStock || (operationMode == ServerMode.DEMO.getCode() && (branch.getCfop() & 0x200) == 0x200);

            if (checkStock) {
                ArrayList<PaymentTransaction> terminals = PosSession.getInstance(context).getTerminals2();
                PaymentTransaction product = null;

                for (final PaymentTransaction _product : terminals) {
                    if (_product.getTransactionId() == transactionId) {
                        product = _product;
                        break;
                    }
                }

                if (product != null) {
                    for (final Limit _productGrill : product.getItems()) {
                        // Each grill item is compared against the list only once, even if a name
                        // repeats. Later alerts replace earlier messages, but once result is false
                        // it stays false.
                        for (final String grill : grills) {
                            if (_productGrill.getName().equals(grill)) {
                                if (_productGrill.getMax() < quantity) {
                                    //Process alert
                                    if (branch.getPriority() == AlertMode.ALERT_BLOCK.getCode()) {
                                        message = String.format(context.getApplicationContext().getResources().getString(R.string.StockErrorGrill), _productGrill.getCode(), product.getTerminalCode(), product.getOperatorCode());
                                        result = false;
                                    } else if (branch.getPriority() == AlertMode.ALERT.getCode()) {
                                        message = String.format(context.getApplicationContext().getResources().getString(R.string.StockWarningGrill), _productGrill.getCode(), product.getTerminalCode(), product.getOperatorCode());
                                    }
                                }

                                break;
                            }
                        }
                    }

                }
            }
        }

        if (!message.isEmpty()){
            ViewUtils.showToast(context, message, Toast.LENGTH_LONG);
        }

        return result;
    }

    private boolean checkMenuOptionStock(int transactionId, ArrayList<String> menuOptions, double qty) {
        boolean result = checkStock(transactionId, qty);

        if (!result) {
            return result;
        }

        Invoice branch = PosSession.getInstance(context).getEnterprise();
        String message = "";
        boolean checkStock;

        if (branch != null) {
            int operationMode = PosSession.getInstance(context).getOperationMode();
            checkStock = operationMode == ServerMode.NORMAL.getCode() && (branch.getCfop() & 0x100) == 0x100;
            checkStock = checkStock || (operationMode == ServerMode.DEMO.getCode() && (branch.getCfop() & 0x200) == 0x200);

            if (checkStock) {
                ArrayList<PaymentTransaction> terminals = PosSession.getInstance(context).getTerminals2();
                PaymentTransaction product = null;

                for (final PaymentTransaction _product : terminals) {
                    if (_product.getTransactionId() == transactionId) {
                        product = _product;
                        break;
                    }
                }

                if (product != null) {
                    //Check is menu option
                    if (product.getResultCode() == BarcodeType.BARCODE_EAN.getCode() || product.getResultCode() == BarcodeType.BARCODE_EAN_MARGIN.getCode()
                            || product.getResultCode() == BarcodeType.PRODUCT_SEARCH.getCode()
                            || product.getResultCode() == BarcodeType.PRODUCT_SEARCH_MARGIN.getCode()) {

                        // A product with no merchant name has no menu to resolve, so only the base
                        // check applies.
                        if (product.getMerchantName() != null && !product.getMerchantName().isEmpty()) {
                            //Check menu options
                            SaleTicket menu = product.authorize(PosSession.getInstance(context).getReceipts());

                            if (menu != null){
                                double menuQty;

                                for(final String menuOption : menuOptions) {
                                    menuQty = 1;

                                    String menuOptionDescrption = menuOption;

                                    // Same "description|quantity" format as the stock update, with
                                    // decimal commas accepted and 1 used when parsing fails.
                                    if (menuOption.contains("|")){
                                        String[] vals = menuOption.split("\\|");

                                        if (vals.length > 0){
                                            menuOptionDescrption = vals[0];

                                            if (vals.length > 1){
                                                try{
                                                    menuQty = Double.parseDouble(vals[1].replace(",", "."));
                                                }catch(Exception e){
                                                    e.printStackTrace();
                                                    menuQty = 1;
                                                }
                                            }
                                        }
                                    }

                                    for(final FormField formField : menu.items) {
                                        for(final MenuItem option : formField.items){
                                            String menuDescriptionFiltered = FiscalTextUtils.collapseSpaces(option.name);
                                            menuDescriptionFiltered = menuDescriptionFiltered.toUpperCase();
                                            String menuOptionFiltered = FiscalTextUtils.collapseSpaces(menuOptionDescrption);
                                            menuOptionFiltered = menuOptionFiltered.toUpperCase();

                                            //Check if is the option the user selected on the menu
                                            if (menuDescriptionFiltered.equals(menuOptionFiltered)){
                                                //Get the product linked to the menu option
                                                String productCode = option.productCode;

                                                if (productCode != null && !productCode.isEmpty()){
                                                    //Check stock
                                                    int precision = PosSession.getInstance(context).getDeviceStatus();

                                                    //Round quantity by the session setting
                                                    double currentQty = option.productQuantity == 0 ? 1 : option.productQuantity;
                                                    currentQty = currentQty * menuQty;
                                                    currentQty = AppUtils.roundHalfUp(currentQty, precision);

                                                    for (final PaymentTransaction _product : terminals) {
                                                        // Stock is compared only against products of the
                                                        // current branch, and every matching product is
                                                        // evaluated. Each result replaces the message, so
                                                        // only the last one is shown, while a block keeps
                                                        // result false.
                                                        if (_product.getTerminalCode().equals(option.getProductCode()) && _product.getAccountType() == branch.getId()) {
                                                            if (_product.getTip() >= currentQty) {
                                                                if (_product.getTip() + currentQty < _product.getTotal()) {
                                                                    message = String.format(context.getApplicationContext().getResources().getString(R.string.StockMinimumWarningMenuOption), option.getName(), product.getTerminalCode(), product.getOperatorCode());
                                                                    //Warning message
                                                                }
                                                            } else {
                                                                //Process alert
                                                                if (branch.getPriority() == AlertMode.ALERT_BLOCK.getCode()) {
                                                                    message = String.format(context.getApplicationContext().getResources().getString(R.string.StockErrorMenuOption), option.getName(), product.getTerminalCode(), product.getOperatorCode());
                                                                    result = false;
                                                                } else if (branch.getPriority() == AlertMode.ALERT.getCode()) {
                                                                    message = String.format(context.getApplicationContext().getResources().getString(R.string.StockWarningMenuOption), option.getName(), product.getTerminalCode(), product.getOperatorCode());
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
            }
        }

        if (!message.isEmpty()) {
            ViewUtils.showToast(context, message, Toast.LENGTH_LONG);
        }

        return result;
    }

    /**
     * The first call fixes the context. Later calls return the same instance and ignore their
     * argument.
     */
    public static PaymentProcessor getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new PaymentProcessor(context);
        }
        return instance;
    }

    private double getTotalQuantity() {
        double quantity = 0;

        // Sums getTotalPrice over the items of the current sale. An empty sale gives 0.
        for (int i = 0; i < PosSession.getInstance(context).getSale().getItems().size(); i++) {
            SaleItem saleItem = (SaleItem) PosSession.getInstance(context).getSale().getItems().get(i);
            quantity += saleItem.getTotalPrice();
        }

        return quantity;
    }

    private void adjustMenuOptionStock(ArrayList<PaymentTransaction> terminals, SaleTicket menu, String menuOptions, boolean isCancel){
        if (menuOptions != null && !menuOptions.isEmpty() && menu != null){
            double menuQty;

            // Entries are separated by ';' and each has the form "description|quantity". For
            // example, "Extra cheese|1,5" gives description "Extra cheese" and quantity 1.5.
            for(final String menuOption : menuOptions.split(";")) {
                menuQty = 1;

                String menuOptionDescrption = menuOption;

                if (menuOption.contains("|")){
                    String[] vals = menuOption.split("\\|");

                    if (vals.length > 0){
                        menuOptionDescrption = vals[0];

                        if (vals.length > 1){
                            try{
                                // Decimal commas are accepted. A quantity that fails to parse
                                // falls back to 1. Because split drops trailing empty strings,
                                // "Bacon|" has one part and also keeps quantity 1.
                                menuQty = Double.parseDouble(vals[1].replace(",", "."));
                            }catch(Exception e){
                                e.printStackTrace();
                                menuQty = 1;
                            }
                        }
                    }
                }

                for(final FormField formField : menu.items) {
                    for(final MenuItem option : formField.items){
                        // Names match after collapsing spaces and upper-casing both sides. So
                        // "extra  cheese" matches "EXTRA CHEESE".
                        String menuDescriptionFiltered = FiscalTextUtils.collapseSpaces(option.name);
                        menuDescriptionFiltered = menuDescriptionFiltered.toUpperCase();
                        String menuOptionFiltered = FiscalTextUtils.collapseSpaces(menuOptionDescrption);
                        menuOptionFiltered = menuOptionFiltered.toUpperCase();

                        //Check if is the option the user selected on the menu
                        if (menuDescriptionFiltered.equals(menuOptionFiltered)){
                            //Get the product linked to the menu option
                            String productCode = option.productCode;

                            if (productCode != null && !productCode.isEmpty()){
                                //Check stock
                                int qty = PosSession.getInstance(context).getDeviceStatus();

                                // The amount comes only from the option's own quantity (0 counts
                                // as 1) times the parsed menu quantity. The caller's quantity does
                                // not scale it. For example, productQuantity 0.5 with "Bacon|3"
                                // adds 1.5 before rounding.
                                double currentQty = option.productQuantity == 0 ? 1 : option.productQuantity;
                                currentQty = currentQty * menuQty;
                                //Round quantity by the session setting
                                currentQty = AppUtils.roundHalfUp(currentQty, qty);
                                int branchId = PosSession.getInstance(context).getEnterpriseId();

                                // Matches need both the option's product code and the current
                                // branch id. Each match adjusts its whole group and then syncs it.
                                // Several matches mean several adjustments.
                                for (final PaymentTransaction _product: terminals){
                                    if (_product.getTerminalCode().equals(option.getProductCode()) && _product.getAccountType() == branchId){
                                        int productGroup = _product.getPinLength();
                                        int transactionId = _product.getTransactionId();

                                        for (final PaymentTransaction product: terminals){
                                            if (product.getPinLength() == productGroup){
                                                if (IbsCbsXmlBuilder.hasActiveEntry(context, product.getInstallments())) {
                                                    product.setTip(product.getTip() + currentQty);
                                                    ArrayList<ColumnValue> list2 = new ArrayList();
                                                    list2.add(new ColumnValue("RealStock", String.valueOf(product.getTip())));
                                                    database.updateById(product.getTransactionId(), list2, "Products", "IdProduct", true);
                                                }
                                            }
                                        }

                                        syncProductStock(productGroup, transactionId);
                                    }
                                }
                            }
                        }
                    }
                }


            }
        }
    }

    private Bitmap stackBitmaps(List<Bitmap> pBitmapList) {
        if (pBitmapList != null && !pBitmapList.isEmpty()) {
            // A single bitmap is returned as an immutable copy in its own config, so the caller
            // may recycle the input.
            if (pBitmapList.size() == 1) {
                return pBitmapList.get(0).copy(pBitmapList.get(0).getConfig(), false);
            }

            int totalHeight = 0;
            int maxWidth = 0;

            for (Bitmap bitmap : pBitmapList) {
                // Null and recycled bitmaps are skipped both when measuring and when drawing. This
                // keeps offsets consistent with the computed height.
                if (bitmap != null && !bitmap.isRecycled()) {
                    maxWidth = Math.max(maxWidth, bitmap.getWidth());
                    totalHeight += bitmap.getHeight();
                }
            }

            // If no usable bitmap remains, null is returned, the same as for a null or empty list.
            if(maxWidth <= 0 || totalHeight <= 0) {
                return null;
            }

            // Realiza o stack dos bitmaps
            Bitmap finalBitmap = Bitmap.createBitmap(maxWidth, totalHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(finalBitmap);
            // RGB_565 has no alpha, so any transparent areas come out white.
            canvas.drawColor(Color.WHITE);

            int yOffset = 0;

            for (Bitmap bitmap : pBitmapList) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    // Narrower bitmaps are centered. For example, widths 100 and 60 place the
                    // narrower one at x 20.
                    int xOffset = (maxWidth - bitmap.getWidth()) / 2;
                    canvas.drawBitmap(bitmap, xOffset, yOffset, null);
                    yOffset += bitmap.getHeight();
                }
            }

            return finalBitmap;
        }

        return null;
    }

    private String extractProductCode(ArrayList<Organization> companies, String code){
        String result = "";

        if (code == null || code.isEmpty()){
            return result;
        }

        // Companies with this code are searched in order. The cellphone is preferred over the
        // first phone number.
        for (Organization organiztion : companies){
            if (organiztion.getCode().equals(code)){
                if (organiztion.getCellphoneNumber() != null && !organiztion.getCellphoneNumber().isEmpty()){
                    // Only the digits are kept, and parsing as a long drops leading zeros: "(011)
                    // 2345-6789" becomes "01123456789", then "1123456789". A digit run above
                    // Long.MAX_VALUE makes parseLong throw, and that is not caught here.
                    String cellphoneNumber = organiztion.getCellphoneNumber().replaceAll("[^\\d]", "");

                    if (!cellphoneNumber.isEmpty()) {
                        long number = Long.parseLong(cellphoneNumber);
                        // All-zero numbers are skipped. A matching company with no usable number
                        // lets the search continue to later companies with the same code.
                        if (number != 0) {
                            result = String.valueOf(number);
                            break;
                        }
                    }
                }

                if (organiztion.getPhoneNumber1() != null && !organiztion.getPhoneNumber1().isEmpty()){
                    String phoneNumber = organiztion.getPhoneNumber1().replaceAll("[^\\d]", "");

                    if (!phoneNumber.isEmpty()) {
                        long number = Long.parseLong(phoneNumber);
                        if (number != 0) {
                            result = String.valueOf(number);
                            break;
                        }
                    }
                }
            }
        }

        // An empty string means the code was null or empty, or no matching company had a usable
        // number.
        return result;
    }

    private void updateStock(String productCode, double currentQty, String grill, String menuOptions, boolean isCancel, int type) {
        ArrayList<PaymentTransaction> terminals = PosSession.getInstance(context).getTerminals2();

        int productGroup = 0;
        int transactionId = 0;
        int compositionType = 0;
        int resultCode = 0;
        ArrayList<CompositionItem> receipts = new ArrayList<>();
        SaleTicket menu = null;

        // The first product with this code supplies the group, id, composition, barcode type and
        // menu that are used for the rest of the update.
        for(final PaymentTransaction product : terminals) {
            if (product.getTerminalCode().equals(productCode)) {
                productGroup = product.getPinLength();
                transactionId = product.getTransactionId();
                receipts = product.getReceipts();
                compositionType = product.getBatch();
                resultCode = product.getResultCode();
                menu = product.authorize(PosSession.getInstance(context).getReceipts());
                break;
            }
        }

        // If no product has this code, productGroup stays 0 and this loop touches every product
        // whose group is 0.
        for(final PaymentTransaction product : terminals) {
            if(product.getPinLength() == productGroup) {
                if (IbsCbsXmlBuilder.hasActiveEntry(context, product.getInstallments())) {
                    // currentQty is added exactly as given, so its sign decides whether stock goes
                    // up or down. Every product in the same group that passes hasActiveEntry gets
                    // the same change.
                    product.setTip(product.getTip() + currentQty);
                    ArrayList<ColumnValue> list2 = new ArrayList();
                    list2.add(new ColumnValue("RealStock", String.valueOf(product.getTip())));
                    database.updateById(product.getTransactionId(), list2, "Products", "IdProduct", true);

                    //Update product grills stock
                    if (PosSession.getInstance(context).isLoaded() && product.getItems() != null && product.getItems().size() > 0) {
                        //If grill is not null and not empty, just update the current grill
                        if (grill != null && !grill.isEmpty()) {
                            // No break here, so every grill with this name is updated, not just
                            // the first one.
                            for (final Limit productGrill : product.getItems()) {
                                if (productGrill.getName().equals(grill)) {
                                    productGrill.setMax(productGrill.getMax() + currentQty);
                                    //Update product grill stock
                                    list2 = new ArrayList();
                                    list2.add(new ColumnValue("RealStock", String.valueOf(productGrill.getMax())));
                                    database.updateById(productGrill.getId(), list2, "ProductGrill", "IdProductGrill", true);
                                }
                            }
                            //We have to search for the grills on menu options and update them
                        } else if (menuOptions != null && !menuOptions.isEmpty()) {
                            // Each whole ';' entry is compared with the grill code, ignoring case.
                            // That includes any '|' quantity part, so "CHEESE|2" only matches a
                            // code spelled that way. Only the first matching grill for each entry
                            // is updated.
                            String[] vals = menuOptions.split(";");

                            if (vals.length > 0) {
                                //Search for grills that have the code of any menu options and update the stock
                                for (final String menuOption : vals) {
                                    for (final Limit productGrill : product.getItems()) {
                                        if (productGrill.getCode().toUpperCase().equals(menuOption.toUpperCase())) {
                                            productGrill.setMax(productGrill.getMax() + currentQty);
                                            //Update product grill stock
                                            list2 = new ArrayList();
                                            list2.add(new ColumnValue("RealStock", String.valueOf(productGrill.getMax())));
                                            database.updateById(productGrill.getId(), list2, "ProductGrill", "IdProductGrill", true);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Sync runs once, after every product in the group has been updated. If no product matched
        // the code, it runs with group 0 and transaction id 0.
        syncProductStock(productGroup, transactionId);

        // Components are updated only for composition products once the session is loaded. The
        // same quantity, type and cancel flag are passed on.
        if (PosSession.getInstance(context).isLoaded() && (compositionType == CompositionType.COMPOSITION_PERCENTAGE.getCode() || compositionType == CompositionType.COMPOSITION_QUANTITY.getCode())) {
            addCompositionStock(receipts, currentQty, type, compositionType, isCancel);
        }

        // Menu option stock is adjusted only for products entered by barcode or product search.
        if (PosSession.getInstance(context).isLoaded() && (resultCode == BarcodeType.BARCODE_EAN.getCode() || resultCode == BarcodeType.BARCODE_EAN_MARGIN.getCode()
                || resultCode == BarcodeType.PRODUCT_SEARCH.getCode()
                || resultCode == BarcodeType.PRODUCT_SEARCH_MARGIN.getCode())) {
            adjustMenuOptionStock(terminals, menu, menuOptions, isCancel);
        }
    }

}
