package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import pinpad.PinpadDevice;

public class PosSession {

    private Database database;

    private int deviceId;
    private int enterpriseId;

    private Context context;

    private boolean debugMode;

    private PaymentDetails fiscalSettings;
    private ReceiptData deviceSettings;

    private ArrayList<PosOrder> ipiClasses;
    private ArrayList<PaymentTransaction> cashProviders;
    private ArrayList<PaymentMethod> banks;
    private ArrayList<ProductOption> cstTaxes;
    private ArrayList<TransactionResponse> ncmTaxes;
    private ArrayList<IdLabel> barcodes;
    private ArrayList<PinpadDevice> paymentConfigs;
    private ArrayList<StringFlag> customerFields;

    private String defaultEmail = "demo@mail.com";
    private String userName = "demo";
    private String activationKey;
    private String cashKey;
    private String baseGroupCode = "";
    private String configXml;

    private SaleDocument sale;
    private Invoice enterprise;

    private boolean loaded;
    private ArrayList<Integer> pendingIds;

    public void loadProducts() {
        LogFiles.writeLog(context, "Initializations", "Start loading products...");

        ArrayList<PaymentTransaction> products = new ArrayList<PaymentTransaction>();
        ArrayList<IdLabel> productBarcodes = new ArrayList<IdLabel>();
        ArrayList<ProductOption> productOptions = new ArrayList<ProductOption>();
        ArrayList<TransactionResponse> productSummaries = new ArrayList<TransactionResponse>();
        ArrayList<StringFlag> productFlags = new ArrayList<StringFlag>();

        DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        boolean hideWithoutStock = isFullyEnabled();

        try {
            ArrayList<ContentValues> productRows = database.queryRows("Products", String.format("WHERE %s = %d AND POS = 1", new Object[] { "IdEnterprise", enterpriseId }));
            ArrayList<ContentValues> grillRowsAll = database.queryRows("ProductGrill", "");
            ArrayList<ContentValues> compositionRowsAll = database.queryRows("ProductComposition", "");
            ArrayList<ContentValues> tributeRowsAll = database.queryRows("ProductTributesApplied", "");
            ArrayList<ContentValues> printerRowsAll = database.queryRows("ProductPrinters", "");

            HashMap<Integer, ArrayList<ContentValues>> grillsByProduct = groupByKey(grillRowsAll, "IdProduct");
            HashMap<Integer, ArrayList<ContentValues>> compositionsByProduct = groupByKey(compositionRowsAll, "IdProduct");
            HashMap<Integer, ArrayList<ContentValues>> tributesByProduct = groupByKey(tributeRowsAll, "IdProduct");
            HashMap<Integer, ArrayList<ContentValues>> printersByProduct = groupByKey(printerRowsAll, "IdProduct");

            for (ContentValues row : productRows) {
                int productId = row.getAsInteger("IdProduct");
                double realStock = row.getAsDouble("RealStock");
                String barcode = row.getAsString("Barcode");
                int fatherId = row.getAsInteger("IdFather");

                // Products without stock are left out when this check is enabled
                if (hideWithoutStock && realStock <= 0.0) {
                    continue;
                }

                ArrayList<ProductGrill> grills = new ArrayList<ProductGrill>();
                ArrayList<ContentValues> grillRows = grillsByProduct.get(productId);
                if (grillRows != null) {
                    grills.ensureCapacity(grillRows.size());
                    for (ContentValues grillRow : grillRows) {
                        grills.add(new ProductGrill(
                                grillRow.getAsInteger("IdProductGrill").intValue(),
                                grillRow.getAsString("Code"),
                                grillRow.getAsString("Description"),
                                grillRow.getAsDouble("SalePrice").doubleValue(),
                                grillRow.getAsDouble("RealStock").doubleValue(),
                                grillRow.getAsInteger("Option").intValue() == 1,
                                productId
                        ));
                    }
                }

                ArrayList<ProductComposition> compositions = new ArrayList<ProductComposition>();
                ArrayList<ContentValues> compositionRows = compositionsByProduct.get(productId);
                if (compositionRows != null) {
                    compositions.ensureCapacity(compositionRows.size());
                    for (ContentValues compositionRow : compositionRows) {
                        compositions.add(new ProductComposition(
                                compositionRow.getAsInteger("IdProductComposition").intValue(),
                                compositionRow.getAsString("Code"),
                                compositionRow.getAsString("Description"),
                                compositionRow.getAsString("Unit"),
                                compositionRow.getAsDouble("Quantity").doubleValue(),
                                compositionRow.getAsDouble("SalePrice").doubleValue(),
                                productId,
                                compositionRow.getAsDouble("UnitValue").doubleValue()
                        ));
                    }
                }

                ArrayList<ProductTribute> tributes = new ArrayList<ProductTribute>();
                ArrayList<ContentValues> tributeRows = tributesByProduct.get(productId);
                if (tributeRows != null) {
                    tributes.ensureCapacity(tributeRows.size());
                    for (ContentValues tributeRow : tributeRows) {
                        ProductTribute tribute = new ProductTribute(
                                tributeRow.getAsInteger("IdProductTributeApplied"),
                                tributeRow.getAsInteger("Transaction"),
                                tributeRow.getAsInteger("Tax"),
                                tributeRow.getAsInteger("Recoverable").intValue() == 1,
                                tributeRow.getAsDouble("Value"),
                                productId
                        );
                        tributes.add(tribute);
                    }
                }

                ArrayList<ProductPrinter> printers = new ArrayList<ProductPrinter>();
                ArrayList<ContentValues> printerRows = printersByProduct.get(productId);
                if (printerRows != null) {
                    printers.ensureCapacity(printerRows.size());
                    for (ContentValues printerRow : printerRows) {
                        printers.add(new ProductPrinter(
                                printerRow.getAsInteger("IdProductPrinter").intValue(),
                                printerRow.getAsString("MACAddress"),
                                printerRow.getAsString("Printer"),
                                productId
                        ));
                    }
                }

                // "0" stands for no date
                String expirationText = row.getAsString("ExpirationDate");
                Date expirationDate = expirationText != null && !expirationText.equals("0") ? format.parse(expirationText) : null;
                String lastUpdateText = row.getAsString("LastUpdate");
                Date lastUpdate = lastUpdateText != null && !lastUpdateText.equals("0") ? format.parse(lastUpdateText) : null;

                PaymentTransaction product = new PaymentTransaction(
                        productId,
                        row.getAsString("Code"),
                        row.getAsString("Description"),
                        row.getAsInteger("Type"),
                        barcode,
                        row.getAsInteger("NCM"),
                        row.getAsDouble("SalePrice"),
                        realStock,
                        row.getAsDouble("MinimumStock"),
                        row.getAsString("Notes"),
                        row.getAsDouble("NetWeight"),
                        row.getAsDouble("GrossWeight"),
                        row.getAsInteger("CFOPSale"),
                        row.getAsInteger("CEST"),
                        row.getAsInteger("CSTICMS"),
                        row.getAsInteger("CSTIPI"),
                        row.getAsInteger("CSTPIS"),
                        row.getAsInteger("CSTCOFINS"),
                        row.getAsInteger("ICMSMethod"),
                        row.getAsInteger("ICMSSTMethod"),
                        row.getAsString("Unit"),
                        row.getAsDouble("UnitValue"),
                        fatherId,
                        row.getAsInteger("IdGroup"),
                        row.getAsInteger("IdEnterprise"),
                        row.getAsInteger("POS").intValue() == 1,
                        row.getAsDouble("POSCounter"),
                        row.getAsString("Observations"),
                        row.getAsInteger("BarcodeType"),
                        null,
                        expirationDate,
                        row.getAsDouble("CalcValue"),
                        row.getAsDouble("CalcValueST"),
                        row.getAsInteger("AskOption"),
                        row.getAsInteger("EnqIPI"),
                        row.getAsInteger("Composition"),
                        row.getAsDouble("ProfitMargin"),
                        row.getAsInteger("TaxClassification"),
                        lastUpdate,
                        grills,
                        compositions,
                        tributes,
                        printers
                );

                products.add(product);

                if (barcode != null && !barcode.isEmpty() && !hasPaymentForm(barcode, productBarcodes)) {
                    productBarcodes.add(new IdLabel(productId, barcode));
                }

                if (!hasCstCode(fatherId, productOptions)) {
                    productOptions.add(new ProductOption(productId, product.getCode(), product.getDescription(), product.getUnit(), fatherId));
                }

                productSummaries.add(new TransactionResponse(
                        productId,
                        product.getCode(),
                        product.getDescription(),
                        product.getSalePrice(),
                        product.getType(),
                        product.getRealStock(),
                        product.getMinimumStock(),
                        product.getUnit(),
                        product.getUnitValue(),
                        product.getGroupId(),
                        product.getNcm(),
                        barcode,
                        product.getBarcodeType(),
                        product.getPosCounter(),
                        fatherId,
                        product.getComposition()
                ));

                productFlags.add(new StringFlag(product.getCode(), product.isPos()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        cashProviders = products;
        barcodes = productBarcodes;
        cstTaxes = productOptions;
        ncmTaxes = productSummaries;
        customerFields = productFlags;

        loadProductImages(productSummaries);

        LogFiles.writeLog(context, "Initializations", "Finished loading products.");
    }

    public ArrayList<PosOrder> getVisibleItems(int enumValue) {
        if (enumValue >= 0) {
            ArrayList<PosOrder> visibleItems = new ArrayList<PosOrder>();

            for (PosOrder ipiClass : ipiClasses) {
                if (ipiClass.getOrderStatus() == PosConstants.ActivationState.DISABLED.getCode() ||
                        ipiClass.getOrderStatus() == PosConstants.ActivationState.PENDING.getCode() ||
                        ipiClass.getOrderStatus() == PosConstants.ActivationState.HIDDEN.getCode() ||
                        ipiClass.getType() == PosConstants.OrderType.PUSH_POP.getCode() ||
                        ipiClass.getType() == PosConstants.OrderType.RETURN.getCode()) {

                    continue;
                }

                visibleItems.add(ipiClass);
            }

            return visibleItems;
        } else {
            return ipiClasses;
        }
    }

    public void initializeSale() {
        if (sale == null) {
            sale = new SaleDocument();
            sale.setDeviceId(deviceId);
            sale.setEnterpriseId(enterpriseId);

            if (banks != null && banks.size() > 0) {
                sale.setPaymentMethodId(banks.get(0).getId());
            }

            // A configured default replaces the first entry
            String defaultCode = deviceSettings.getDefaultPaymentMethod();
            for (PaymentMethod bank : banks) {
                if (defaultCode != null && !defaultCode.isEmpty() && bank.getCode().equals(defaultCode)) {
                    sale.setPaymentMethodId(bank.getId());
                    break;
                }
            }

            sale.setItems(new ArrayList<>());
            sale.setPayments(new ArrayList<>());
            sale.setAdditions(new ArrayList<>());
            sale.setDeductions(new ArrayList<>());
        }

        refreshSale();
    }

    public void reloadAll() {
        loadUnits();
        loadMva();
        loadIbptTaxes();
    }

    public String getToken() {
        return this.configXml;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void resetFiscalSettings() {
        fiscalSettings = new PaymentDetails();
    }

    public ArrayList<PaymentMethod> getBranches() {
        return this.banks;
    }

    public void loadXmlConfigs() {
        try {
            File storageDirectory = Environment.getExternalStorageDirectory();
            if (storageDirectory != null) {
                File[] files = storageDirectory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().equals("config.xml")) {
                            InputStream stream = new FileInputStream(file);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                            StringBuilder builder = new StringBuilder();

                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                                builder.append("\r\n");
                            }

                            reader.close();
                            stream.close();

                            String content = builder.toString();
                            LogFiles.writeLog(context, "Initializations", "XML configs file found in SDCARD.");
                            file.delete();
                            LogFiles.writeLog(context, "Initializations", "Processing XML configs.");

                            String xml = escapeXmlInQuotes(content.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>", "")
                                    .replace("&", "&amp;"));
                            ByteArrayInputStream xmlStream = new ByteArrayInputStream(xml.getBytes());

                            try {
                                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                factory.setNamespaceAware(true);
                                XmlPullParser parser = factory.newPullParser();
                                parser.setInput(xmlStream, null);

                                String user = "";
                                String packageName = "";
                                String tagName = "";
                                String syncMode = "";
                                String url = "";
                                String cnpj = "";
                                String baseGroup = "";
                                String schedule = "";
                                String timeout = "";
                                String password = "";

                                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                                    if (eventType == XmlPullParser.START_TAG) {
                                        // Digits in tag names are ignored
                                        tagName = parser.getName().replaceAll("[0-9]", "");
                                    } else if (eventType == XmlPullParser.END_TAG) {
                                        tagName = null;
                                    } else if (eventType == XmlPullParser.TEXT && tagName != null) {
                                        switch (tagName) {
                                            case "Package":
                                                packageName = parser.getText();
                                                break;
                                            case "SyncMode":
                                                syncMode = parser.getText();
                                                break;
                                            case "Url":
                                                url = parser.getText();
                                                break;
                                            case "CNPJ":
                                                cnpj = parser.getText();
                                                break;
                                            case "BaseGroupCode":
                                                baseGroup = parser.getText();
                                                break;
                                            case "Schedule":
                                                schedule = parser.getText();
                                                break;
                                            case "Timeout":
                                                timeout = parser.getText();
                                                break;
                                            case "User":
                                                user = parser.getText();
                                                break;
                                            case "Pass":
                                                password = parser.getText();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }

                                if (packageName != null && !packageName.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("Package: %s.", packageName));
                                    LogFiles.writeLog(context, "Initializations",
                                            String.format("App Package Name: %s.", context.getPackageName()));
                                    if (!packageName.equals(context.getPackageName())) {
                                        LogFiles.writeLog(context, "Initializations",
                                                "XML configs file will not be processed. Wrong package name.");
                                        return;
                                    }
                                }

                                if (syncMode != null && !syncMode.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("SyncMode: %s.", syncMode));
                                    saveSetting("Mode", syncMode);
                                }

                                if (url != null && !url.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("URL: %s.", url));
                                    saveSetting("Server", url);
                                }

                                if (cnpj != null && !cnpj.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("CNPJ: %s.", cnpj));
                                    saveSetting("Number", cnpj);
                                }

                                if (baseGroup != null && !baseGroup.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("BaseGroupCode: %s.", baseGroup));
                                    baseGroupCode = baseGroup;
                                }

                                if (schedule != null && !schedule.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("Schedule: %s.", schedule));
                                    saveSetting("Schedule", schedule);
                                }

                                if (timeout != null && !timeout.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("Timeout: %s.", timeout));
                                    saveSetting("Timeout", timeout);
                                }

                                if (user != null && !user.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("User: %s.", user));
                                    activationKey = user;
                                }

                                // Sync starts on its own only when a password was supplied
                                if (password != null && !password.isEmpty()) {
                                    cashKey = password;
                                    saveSetting("StartSync", "1");
                                } else {
                                    saveSetting("StartSync", "0");
                                }

                                LogFiles.writeLog(context, "Initializations", "XML configs processed successfully.");
                                return;
                            } catch (XmlPullParserException e) {
                                String message = e.getMessage();
                                e.printStackTrace();
                                LogFiles.writeError(context, "Initializations", e.getMessage(), e.getStackTrace());
                                LogFiles.writeLog(context, "Initializations",
                                        String.format("Error while processing XML configs: %s.", message));
                                return;
                            } catch (IOException e) {
                                String message = e.getMessage();
                                e.printStackTrace();
                                LogFiles.writeError(context, "Initializations", e.getMessage(), e.getStackTrace());
                                LogFiles.writeLog(context, "Initializations",
                                        String.format("Error while loading XML configs: %s.", message));
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogFiles.writeLog(context, "Initializations", "Error while search for files in SDCARD.");
            LogFiles.writeError(context, "Initializations", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
    }

    public ArrayList<PinpadDevice> getPaymentConfigs() {
        return this.paymentConfigs;
    }

}
