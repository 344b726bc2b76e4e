package app.sync;

import android.content.ContentValues;
import android.content.Context;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Holds one terminal's session state loaded from local tables, mostly filtered by enterpriseId.
 * The load methods build new lists and assign them at the end, except loadPaymentConditions, which
 * appends to the existing list.
 */
public class PosSession {

    private boolean loaded;

    private Sale sale;

    private int status;

    private boolean initialized;

    private Enterprise enterprise;

    private boolean taxed;

    private CompanySettings baseGroupConfig;

    private boolean limitExceeded;

    private OrderExtras currentSession;

    private Database database;

    private ArrayList<TreeNode> groupTree;

    private ArrayList<CartRepository> groupOrders;

    private ArrayList<ProductGroup> productGroups;

    private ArrayList<PaymentCondition> paymentConditions;

    private ArrayList<Organization> organizations;

    private ArrayList<OrganizationSummary> organizationSummaries;

    private ArrayList<ServerAccount> drivers;

    private ArrayList<NcmEntry> printers;

    private ArrayList<Terminal> terminals;

    private ArrayList<PosOrder> posOrders;

    private Context context;

    private int operationMode;

    private int environment;

    private int enterpriseId;

    private int userId;

    private ArrayList<CashRecord> allocations;

    private ArrayList<SalesRecord> salesRecords;

    private PosSettings posSettings;

    private ArrayList<PaymentMethod> banks;

    private String macAddress;

    public ArrayList<ProductGroup> getProductGroups() {
        // Returns the field itself, so changes made by the caller show up in the session's own
        // list.
        return productGroups;
    }

    public void loadGroups() {
        ArrayList<CartRepository> result = new ArrayList<>();

        // This query is not filtered by enterprise, unlike the Groups query below.
        for (ContentValues entry : database.queryRows("GroupsOrder", "")) {
            String category = entry.getAsString("Category");

            // isEmpty runs before trim, so a category made only of spaces gets past it and then
            // fails the PROD comparison.
            if (!category.isEmpty() && category.trim().equals("PROD")) {
                result.add(new CartRepository(
                        entry.getAsInteger("IdGroupOrder").intValue(),
                        entry.getAsString("Category"),
                        entry.getAsString("Order")
                ));

                parseGroupTree(entry.getAsString("Order"));

                // Only the first GroupsOrder row whose category is PROD is used. That row's Order
                // string becomes the group tree, so groupOrders holds at most one entry.
                break;
            }
        }

        groupOrders = result;

        ArrayList<ProductGroup> groups = new ArrayList<>();

        for (ContentValues item : database.queryRows("Groups", String.format("WHERE %s = %d", "IdEnterprise", Integer.valueOf(enterpriseId)))) {
            String category = item.getAsString("Category");

            if (!category.isEmpty() && category.trim().equals("PROD")) {
                groups.add(new ProductGroup(
                        item.getAsInteger("IdGroup").intValue(),
                        item.getAsString("Code"),
                        item.getAsString("Description"),
                        item.getAsString("Category"),
                        item.getAsByteArray("Image"),
                        item.getAsInteger("IdEnterprise").intValue()
                ));
            }
        }

        productGroups = groups;
    }

    // Returns the first group order once the group tree has been built.
    public CartRepository getFirstGroupOrder() {
        ArrayList<TreeNode> tree = groupTree;
        if (tree != null && tree.size() > 0) {
            // This reads groupOrders, not groupTree. It relies on loadGroups adding the order
            // entry before parseGroupTree builds the tree.
            return groupOrders.get(0);
        }
        return null;
    }

    public void loadDevices() {
        String macAddress = getMacAddress();

        // A new object on every call means values from an earlier load never carry over. A device
        // table with no matching rows leaves its fields at the object's defaults.
        currentSession = new OrderExtras();

        // Each loop overwrites the same fields on every row. If several rows match this MAC
        // address and enterprise, the last one returned wins.
        for (ContentValues item : database.queryRows("Printers", String.format("WHERE %s = '%s' AND %s = %d", "MACAddress", macAddress, "IdEnterprise", Integer.valueOf(enterpriseId)))) {
            currentSession.setTitle(item.getAsString("MACDestination"));
            currentSession.setSubtitle(item.getAsString("Printer"));
            currentSession.setPosition(item.getAsInteger("Type"));
            currentSession.setText(item.getAsString("Location"));
        }

        for (ContentValues item : database.queryRows("ProductsPrinters", String.format("WHERE %s = '%s' AND %s = %d", "MACAddress", macAddress, "IdEnterprise", Integer.valueOf(enterpriseId)))) {
            currentSession.setSuffix(item.getAsString("MACDestination"));
            currentSession.setFormat(item.getAsString("Printer"));
            currentSession.setWidth(item.getAsInteger("Type"));
            currentSession.setPrefix(item.getAsString("Location"));
        }

        for (ContentValues item : database.queryRows("ScaleDevices", String.format("WHERE %s = '%s' AND %s = %d", "MACAddress", macAddress, "IdEnterprise", Integer.valueOf(enterpriseId)))) {
            currentSession.setPath(item.getAsString("MACDestination"));
            currentSession.setRoute(item.getAsString("ScaleCom"));
            currentSession.setLevel(item.getAsInteger("ScaleDevice"));
        }

        for (ContentValues item : database.queryRows("PinPads", String.format("WHERE %s = '%s' AND %s = %d", "MACAddress", macAddress, "IdEnterprise", Integer.valueOf(enterpriseId)))) {
            currentSession.setKeyName(item.getAsString("MACDestination"));
            currentSession.setLabel(item.getAsString("Location"));
            // Only an Installed value of exactly 1 counts as enabled.
            currentSession.setEnabled(item.getAsInteger("Installed").intValue() == 1);
            currentSession.setDepth(item.getAsInteger("Bank"));
            currentSession.setCount(item.getAsInteger("Type"));
            currentSession.setNote(item.getAsString("Name"));
            currentSession.setHint(item.getAsString("SerialNumber"));
        }

        for (ContentValues item : database.queryRows("RFIDDevices", String.format("WHERE %s = '%s' AND %s = %d", "MACAddress", macAddress, "IdEnterprise", Integer.valueOf(enterpriseId)))) {
            currentSession.setColor(item.getAsString("MACDestination"));
            currentSession.setFontName(item.getAsString("RFIDDevice"));
        }

        for (ContentValues item : database.queryRows("ScreenDevices", String.format("WHERE %s = '%s' AND %s = %d", "MACAddress", macAddress, "IdEnterprise", Integer.valueOf(enterpriseId)))) {
            currentSession.setMacDestination(item.getAsString("MACDestination"));
            currentSession.setIcon(item.getAsString("ScreenDevice"));
        }
    }

    public OrderExtras getDeviceConfig() {
        return currentSession;
    }

    public ArrayList<Terminal> getTerminals() {
        return terminals;
    }

    public boolean isLimitExceeded() {
        return limitExceeded;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void updateOperationMode() {
        try {
            Enterprise current = enterprise;
            // If there is no enterprise, or its regime matches none of the codes below,
            // operationMode keeps whatever value it had before.
            if (current != null) {
                int regime = current.getTaxRegime();

                if (regime == PosConstants.TaxRegime.SIMPLE_NATIONAL_MEI.getCode()) {
                    // Environment 1 selects NORMAL, and every other value selects DEMO. Only the
                    // MEI regime then checks the configured limits.
                    if (environment == 1)
                        operationMode = PosConstants.ServerMode.NORMAL.getCode();
                    else {
                        operationMode = PosConstants.ServerMode.DEMO.getCode();

                        // Commas become dots before parsing, so "1,5" reads as 1.5. An empty
                        // string counts as 0.0. Any other text that is not a number throws, and
                        // the catch below turns that into NONE.
                        double address = !baseGroupConfig.getAddress().isEmpty() ? Double.parseDouble(baseGroupConfig.getAddress().replace(",", ".")) : 0.0;
                        double fantasyName = !baseGroupConfig.getFantasyName().isEmpty() ? Double.parseDouble(baseGroupConfig.getFantasyName().replace(",", ".")) : 0.0;
                        double name = !baseGroupConfig.getName().isEmpty() ? Double.parseDouble(baseGroupConfig.getName().replace(",", ".")) : 0.0;
                        double numberingSeries = !baseGroupConfig.getNumberingSeries().isEmpty() ? Double.parseDouble(baseGroupConfig.getNumberingSeries().replace(",", ".")) : 0.0;

                        // Both comparisons are strict, so equal values count as over the limit.
                        // With all four strings empty, everything parses to 0.0 and both
                        // conditions fail. With name 3, fantasyName 10, numberingSeries 2 and
                        // address 5, both hold and the mode stays DEMO.
                        boolean addressCondition = name < fantasyName;
                        boolean numberingSeriesCondition = numberingSeries < address;

                        if (!addressCondition || !numberingSeriesCondition) {
                            // Nothing in this method sets limitExceeded back to false. Once it is
                            // set, later calls that pass the check still report it as exceeded.
                            limitExceeded = true;
                            operationMode = PosConstants.ServerMode.NONE.getCode();
                        }
                    }
                } else if (regime == PosConstants.TaxRegime.SIMPLE_NATIONAL.getCode() ||
                        regime == PosConstants.TaxRegime.REAL_N_PROFIT.getCode() ||
                        regime == PosConstants.TaxRegime.REAL_PROFIT.getCode() ||
                        regime == PosConstants.TaxRegime.PRESUMED_N_PROFIT.getCode() ||
                        regime == PosConstants.TaxRegime.PRESUMED_PROFIT.getCode()) {
                    if (environment == 1)
                        operationMode = PosConstants.ServerMode.NORMAL.getCode();
                    else {
                        operationMode = PosConstants.ServerMode.DEMO.getCode();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here leaves the terminal in NONE mode. That includes a parse error or a
            // missing baseGroupConfig.
            e.printStackTrace();

            operationMode = PosConstants.ServerMode.NONE.getCode();
        }
    }

    public ArrayList<NcmEntry> getPrinters() {
        return printers;
    }

    public void loadOrganizations() {
        ArrayList<ContentValues> list = database.queryRows("Organizations", String.format("WHERE %s = %d", "IdEnterprise", Integer.valueOf(enterpriseId)));
        ArrayList<Organization> result = new ArrayList<>();
        ArrayList<OrganizationSummary> summaries = new ArrayList<>();

        for (ContentValues item : list) {
            int organizationId = item.getAsInteger("IdOrganization");

            ArrayList<OrganizationTribute> tributes = new ArrayList<>();
            for (ContentValues tribute : database.queryRows("OrganizationTributesApplied", String.format("WHERE IdOrganization = %d", Integer.valueOf(organizationId)))) {
                tributes.add(new OrganizationTribute(
                        tribute.getAsInteger("IdOrganizationTributesApplied"),
                        tribute.getAsInteger("Transaction"),
                        tribute.getAsInteger("Tax"),
                        tribute.getAsInteger("Recoverable").intValue() == 1,
                        tribute.getAsDouble("Value"),
                        organizationId
                ));
            }

            // The image may be stored as a blob or as an encoded string.
            byte[] image = item.getAsByteArray("Image");
            // A blob column wins. The string form is decoded only when no byte array is present.
            if (image == null && item.getAsString("Image") != null) {
                try {
                    // If decoding fails, the image stays null, and the organization is still
                    // added.
                    image = Encoding.decode(item.getAsString("Image"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The try covers a single organization. A failed date parse or a missing integer
            // column skips that organization in both lists, and the loop moves on. This keeps
            // organizations and organizationSummaries in step.
            try {
                // Dates are expected as day/month/year with 24-hour time, for example 05/03/2021
                // 14:07:00. A null value or the text "0" gives a null date instead of a parse.
                DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                result.add(new Organization(organizationId, item.getAsString("Code"), item.getAsString("Description"),
                        item.getAsString("Fantasy"), item.getAsInteger("RegistrationType").intValue(),
                        item.getAsString("Number"), item.getAsInteger("ClientType").intValue(),
                        item.getAsInteger("TaxType").intValue(), item.getAsString("MunicipalRegistration"),
                        item.getAsString("StateRegistration"), item.getAsString("OtherRegistration"),
                        item.getAsString("Address"), item.getAsString("Neighborhood"),
                        item.getAsString("ZipCode"), item.getAsString("City"), item.getAsString("State"),
                        item.getAsString("DoorNumber"), item.getAsString("Complement"),
                        item.getAsInteger("CityCode").intValue(), item.getAsString("PhoneNumber1"),
                        item.getAsString("PhoneNumber2"), item.getAsString("CellphoneNumber"),
                        item.getAsString("Email"), item.getAsString("Website"), item.getAsString("Password"),
                        item.getAsString("Salt"), item.getAsString("Notes"), image,
                        item.getAsInteger("Bank").intValue(), item.getAsString("NIB"),
                        item.getAsInteger("Payment").intValue(), item.getAsInteger("Expedition").intValue(),
                        item.getAsDouble("CreditLimit").doubleValue(), item.getAsInteger("IdEnterprise").intValue(),
                        item.getAsInteger("Client").intValue() == 1, item.getAsInteger("Supplier").intValue() == 1,
                        item.getAsInteger("Seller").intValue() == 1,
                        item.getAsInteger("Transporter").intValue() == 1,
                        item.getAsInteger("Other").intValue() == 1,
                        item.getAsInteger("FinishSaleAction").intValue(),
                        item.getAsInteger("Driver").intValue() == 1, item.getAsString("Latitude"),
                        item.getAsString("Longitude"), item.getAsString("BuyerId"),
                        item.getAsString("LastUpdate") != null && !item.getAsString("LastUpdate").equals("0")
                                ? format.parse(item.getAsString("LastUpdate")) : null, item.getAsString("Registration"),
                        tributes));

                summaries.add(new OrganizationSummary(organizationId, item.getAsString("Code"), item.getAsString("Description"),
                        item.getAsString("Number"), item.getAsString("PhoneNumber1"), item.getAsString("Email"),
                        item.getAsInteger("Driver").intValue() == 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        organizations = result;
        organizationSummaries = summaries;
    }

    public ArrayList<PaymentMethod> getBanks() {
        return banks;
    }

    public void loadPosOrders() {
        ArrayList<PosOrder> result = new ArrayList<>();

        // One try wraps the whole loop. The first order that fails to load stops all the orders
        // after it, but the orders already built are still kept below.
        try {
            DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            for (ContentValues item : database.queryRows("POSOrders", String.format("WHERE %s = %d", "IdEnterprise", Integer.valueOf(enterpriseId)))) {
                int orderId = item.getAsInteger("IdPosOrder");

                ArrayList<PosOrderPayment> payments = new ArrayList<>();
                // Payments and products are queried once per order. They are linked only by
                // IdPosOrder, with no enterprise filter.
                for (ContentValues payment : database.queryRows("POSOrdersPayments", String.format("WHERE IdPosOrder = %d", Integer.valueOf(orderId)))) {
                    payments.add(new PosOrderPayment(payment.getAsInteger("IdPosOrderPayment").intValue(),
                            payment.getAsInteger("Payment").intValue(), payment.getAsDouble("Value").doubleValue(),
                            orderId, payment.getAsInteger("Paid").intValue() == 1,
                            payment.getAsInteger("Special").intValue() == 1));
                }

                ArrayList<PosOrderProduct> products = new ArrayList<>();
                for (ContentValues product : database.queryRows("POSOrdersProducts", String.format("WHERE IdPosOrder = %d", Integer.valueOf(orderId)))) {
                    products.add(new PosOrderProduct(product.getAsInteger("IdPosOrderProduct").intValue(), product.getAsString("Code"),
                            product.getAsString("Description"), product.getAsInteger("Type").intValue(),
                            product.getAsDouble("UnitPrice").doubleValue(),
                            product.getAsDouble("Quantity").doubleValue(),
                            product.getAsDouble("TotalPrice").doubleValue(),
                            product.getAsDouble("Discount").doubleValue(),
                            product.getAsInteger("DiscountType").intValue(), product.getAsInteger("CFOP").intValue(),
                            orderId, product.getAsInteger("Printed").intValue() == 1,
                            product.getAsInteger("TempId").intValue(), product.getAsString("Observations"),
                            product.getAsInteger("IdPosProduct").intValue(), product.getAsString("Grill"),
                            product.getAsDouble("DiscountPercentage").doubleValue(),
                            product.getAsDouble("Addition").doubleValue(),
                            product.getAsDouble("AdditionPercentage").doubleValue(),
                            product.getAsDouble("DiscountUserPercentage").doubleValue(),
                            product.getAsDouble("DiscountUser").doubleValue(),
                            product.getAsDouble("TaxValue1").doubleValue(),
                            product.getAsDouble("TaxValue1Calc").doubleValue(),
                            product.getAsDouble("TaxValue1Part").doubleValue(),
                            product.getAsDouble("TaxValue2").doubleValue(),
                            product.getAsDouble("TaxValue2Calc").doubleValue(),
                            product.getAsDouble("TaxValue2Part").doubleValue(),
                            product.getAsDouble("TaxValue3").doubleValue(),
                            product.getAsDouble("TaxValue3Calc").doubleValue(),
                            product.getAsDouble("TaxValue3Part").doubleValue(),
                            product.getAsDouble("TaxValue4").doubleValue(),
                            product.getAsDouble("TaxValue4Calc").doubleValue(),
                            product.getAsDouble("TaxValue4Part").doubleValue(), product.getAsString("Options")));
                }

                // The image may be stored as a blob or as an encoded string.
                byte[] image = item.getAsByteArray("Image");
                if (image == null && item.getAsString("Image") != null) {
                    try {
                        image = Encoding.decode(item.getAsString("Image"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                result.add(new PosOrder(orderId, item.getAsString("Code"), item.getAsString("Description"),
                        item.getAsString("Client"), item.getAsString("ClientDescription"),
                        item.getAsString("TaxNumber"),
                        item.getAsString("Date") != null && !item.getAsString("Date").equals("0")
                                ? format.parse(item.getAsString("Date")) : null, item.getAsDouble("Discount"),
                        item.getAsDouble("Total"), item.getAsDouble("Credit"), item.getAsInteger("OrderStatus"),
                        image, item.getAsString("RFID"), item.getAsInteger("IdEnterprise"),
                        item.getAsInteger("Type"), item.getAsInteger("Payment"), item.getAsInteger("Driver"),
                        item.getAsDouble("Addition"), item.getAsString("ImageFile"),
                        item.getAsString("ReferenceId"), item.getAsString("Address"),
                        item.getAsString("Neighborhood"), item.getAsString("City"), item.getAsString("ZipCode"),
                        item.getAsString("State"), item.getAsString("DoorNumber"), item.getAsString("Complement"),
                        item.getAsInteger("CityCode"), item.getAsString("PhoneNumber"),
                        item.getAsString("Observations"), item.getAsString("ChargeId"),
                        item.getAsDouble("DiscountVoucher"), item.getAsString("SaleOrder"),
                        item.getAsInteger("IdLog"), item.getAsString("Latitude"), item.getAsString("Longitude"),
                        item.getAsInteger("Collect").intValue() == 1,
                        item.getAsInteger("PrebillPrinted").intValue() == 1,
                        item.getAsInteger("DriveThru").intValue() == 1, item.getAsString("CarInfo"),
                        item.getAsInteger("TransactionId"), item.getAsString("ShortReference"),
                        item.getAsInteger("OriginalOrderId"), item.getAsString("Seller"),
                        item.getAsString("MainDescription"), item.getAsInteger("Locked").intValue() == 1,
                        item.getAsInteger("Sequence"), payments, products));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        posOrders = result;
    }

    public ArrayList<ServerAccount> getDrivers() {
        return drivers;
    }

    public boolean isTaxed() {
        return taxed;
    }

    public int getOperationMode() {
        return operationMode;
    }

    public ArrayList<OrganizationSummary> getOrganizationSummaries() {
        return organizationSummaries;
    }

    public void loadPaymentConditions() {
        // The conditions are loaded only while the list is empty, so later calls keep the first
        // result. paymentConditions must already hold a list before this runs.
        if (paymentConditions.size() == 0) {
            // Only conditions flagged POS = 1 for the current enterprise are loaded.
            for (ContentValues item : database.queryRows("PaymentConditions", String.format("WHERE %s = %d AND %s = %d", "IdEnterprise", Integer.valueOf(enterpriseId), "POS", Integer.valueOf(1)))) {
                int conditionId = item.getAsInteger("IdPaymentCondition");

                ArrayList<PaymentDeadline> deadlines = new ArrayList<>();
                for (ContentValues deadline : database.queryRows("PaymentDeadlines", String.format("WHERE %s = %d", "IdPaymentCondition", Integer.valueOf(conditionId)))) {
                    deadlines.add(new PaymentDeadline(deadline.getAsInteger("IdPaymentDeadline"), deadline.getAsDouble("Percentage"),
                            deadline.getAsInteger("Deadline"), deadline.getAsInteger("IdPaymentCondition"),
                            deadline.getAsInteger("Paid"), deadline.getAsInteger("CreateReceipt").intValue() == 1));
                }

                ArrayList<PaymentDiscount> discounts = new ArrayList<>();
                for (ContentValues discount : database.queryRows("PaymentDiscounts", String.format("WHERE %s = %d", "IdPaymentCondition", Integer.valueOf(conditionId)))) {
                    discounts.add(new PaymentDiscount(
                            discount.getAsInteger("IdPaymentDiscount").intValue(),
                            discount.getAsInteger("DiscountType").intValue(),
                            discount.getAsInteger("Incidence").intValue(),
                            discount.getAsInteger("Value").intValue(),
                            discount.getAsInteger("IdPaymentCondition").intValue(),
                            discount.getAsString("ProductCode"),
                            discount.getAsString("ProductDescription")
                    ));
                }

                paymentConditions.add(new PaymentCondition(item.getAsInteger("IdPaymentCondition"), item.getAsString("Code"),
                        item.getAsString("Description"), item.getAsInteger("IdEnterprise"),
                        item.getAsInteger("RoundingType"), item.getAsInteger("DeadlineDay"),
                        item.getAsString("CreatePayment"), item.getAsInteger("PaymentMethod"),
                        item.getAsString("CreateReceipt"), item.getAsInteger("ReceiptDuplicate"),
                        item.getAsInteger("PaymentDuplicate"), item.getAsString("Notes"),
                        item.getAsInteger("Bank"), item.getAsInteger("POS").intValue() == 1,
                        item.getAsInteger("Backoffice").intValue() == 1, deadlines, discounts));
            }
        }
    }

    public ArrayList<Organization> getOrganizations() {
        return organizations;
    }
}
