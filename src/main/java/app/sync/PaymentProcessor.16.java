package app.sync;

import android.content.ContentValues;
import android.content.Context;

import app.printing.PrintConfig;
import br.com.torvelio.pdvdroid.R;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PaymentProcessor {

    private boolean cancelled;
    private DatabaseHelper database;
    private int attempts;
    Context context;
    private Organization company;
    private int itemCount;
    private double amountChanged = 0.0;
    private int errorCode;
    private boolean printEnabled = true;
    private String lastMessage;
    private PrintConfig currentPrint = null;
    private ArrayList<NamedValue> pendingItems = new ArrayList();
    private List<PrintConfig> printJobs = null;
    private Date startTime = new Date(System.currentTimeMillis());
    private ArrayList<SaleItem> cashMovements;

    /**
     * Saves the session's current sale as an order with its products, adds the order total to the
     * matching cash record, writes a POSLogs entry and then sends the sale items. Returns false
     * when the session holds no sale. Any failure is shown as a toast, written to the crash log
     * and rethrown as a new Exception carrying only the message.
     */
    public boolean saveOrder2() throws Exception {
        String orderNumber;
        try {
            SaleDocument order = PosSession.getInstance(this.context).getSale();
            if (order != null) {
                // The total is the sum of every item's total price. Items of 10.5 and 4.5 give
                // 15.0.
                double totalPrice = 0.0d;
                Iterator it = order.getPayments().iterator();
                while (it.hasNext()) {
                    totalPrice += ((SaleItem) it.next()).getTotalPrice();
                }
                order.setTotal(totalPrice);
                // Paid is only filled in when still zero, so an amount already entered, for
                // example one that includes change, is kept.
                if (order.getPaid() == 0.0d) {
                    order.setPaid(totalPrice);
                }
                order.setDate(new Date(System.currentTimeMillis()));
                // Either a client code or a tax number is enough to save the order; the sale is
                // refused only when both are missing or empty.
                if ((order.getClient() == null || order.getClient().isEmpty()) && (order.getTaxNumber() == null || order.getTaxNumber().isEmpty())) {
                    throw new Exception(this.context.getApplicationContext().getResources().getString(R.string.ClientOrderRequired));
                }
                int enterprise = PosSession.getInstance(this.context).getEnterpriseId();
                // This is the fallback code if the numbering query below throws.
                orderNumber = order.getCode();
                // The new code follows the last order code of this enterprise, zero-padded to nine digits
                try {
                    int id = 0;
                    if (this.database.queryRows("Orders", String.format("WHERE IdEnterprise = %d", new Object[]{Integer.valueOf(enterprise)})).size() > 0) {
                        ArrayList<ContentValues> rows = this.database.rawQueryRows(String.format("SELECT Code FROM Orders WHERE IdEnterprise = %d ORDER BY IdOrder DESC LIMIT 1", new Object[]{Integer.valueOf(enterprise)}));
                        if (rows != null) {
                            if (rows.size() > 0) {
                                // A non-numeric last code throws here, and the catch below keeps
                                // the code already on the sale.
                                id = Integer.parseInt(rows.get(0).getAsString("Code")) + 1;
                            }
                        }
                    }
                    // A count of zero means no earlier order for this enterprise, so numbering
                    // starts at "000000001". If the last code is "000000041", the new code is
                    // "000000042".
                    orderNumber = String.format("%09d", new Object[]{Integer.valueOf(id == 0 ? id + 1 : id)});
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Order2 order2 = new Order2();
                order2.setCode(orderNumber);
                order2.setClient(order.getClient());
                order2.setClientDescription(order.getClientDescription());
                order2.setTaxNumber(order.getTaxNumber());
                order2.setDate(order.getDate());
                order2.setAddress(order.getAddress());
                order2.setNeighborhood(order.getNeighborhood());
                order2.setCity(order.getCity());
                order2.setZipCode(order.getAccessKey());
                order2.setState(order.getState());
                order2.setDoorNumber(order.getDoorNumber());
                order2.setComplement(order.getComplement());
                order2.setCityCode(order.getCityCode());
                order2.setPayment(order.getPayment());
                order2.setOrderStatus(1);
                order2.setTribute(0);
                order2.setDiscount(order.getDiscount());
                order2.setTotal(order.getTotal());
                order2.setPaid(order.getPaid());
                order2.setBalance(order.getBalance());
                order2.setInternalObservations("Pedido criado via PDVdroid.");
                order2.setExternalObservations("");
                order2.setAddition(order.getAddition());
                order2.setDiscountUser(0.0d);
                order2.setDiscountUserPercentage(0.0d);
                order2.setAdditionUser(0.0d);
                order2.setAdditionUserPercentage(0.0d);
                order2.setStatus(1);
                order2.setIdEnterprise(enterprise);
                // Despite its name, userEmail ends up holding the XML/SELLERCODE value, or stays
                // empty.
                String userEmail = "";
                // This value is used as the user id both for the Users lookup and for matching
                // cash records below.
                int userId = PosSession.getInstance(this.context).getDecimalPlaces();
                ContentValues usersItem = this.database.queryFirstRow("Users", String.format("WHERE %s = %d AND %s = %d", new Object[]{"IdEnterprise", Integer.valueOf(enterprise), "IdUser", Integer.valueOf(userId)}));
                if (usersItem != null) {
                    String note = usersItem.getAsString("Notes");
                    if (note != null) {
                        if (!note.isEmpty()) {
                            userEmail = XmlValueReader.selectValue(this.context, "XML/SELLERCODE", note);
                        }
                    }
                }
                // The enterprise's seller code is read after the user's one, so when it is
                // non-empty it overrides the user's value.
                if (PosSession.getInstance(this.context).getEnterprise() != null) {
                    String note = PosSession.getInstance(this.context).getEnterprise().getPhoneNumber1();
                    if (note != null) {
                        if (!note.isEmpty()) {
                            String defs = XmlValueReader.selectValue(this.context, "XML/SELLERCODE", note);
                            if (!(defs == null || defs.isEmpty())) {
                                userEmail = defs;
                            }
                        }
                    }
                }
                order2.setSeller2(userEmail);
                ArrayList<OrderProduct3> products = new ArrayList();
                Iterator it2 = order.getPayments().iterator();
                while (it2.hasNext()) {
                    SaleItem item = (SaleItem) it2.next();
                    OrderProduct3 product = new OrderProduct3();
                    product.setCode(item.getCode());
                    product.setGrill(item.getGrill());
                    product.setDescription(item.getDescription());
                    product.setType(item.getType());
                    product.setUnitPrice(item.getUnitPrice());
                    product.setQuantity(item.getQuantity());
                    product.setTotalPrice(item.getTotalPrice());
                    product.setTaxValue1(item.getTaxValue1());
                    product.setTaxValue1Calc(item.getTaxValue1Calc());
                    product.setTaxValue1Part(item.getTaxValue1Part());
                    // Tax slots are remapped, not copied one to one: the sale item's tax 1 goes to
                    // slot 1, its tax 2 to slot 4 and its tax 3 to slot 5, while slots 2, 3, 6 and
                    // 7 are always zero.
                    product.setTaxValue2(0.0d);
                    product.setTaxValue2Calc(0.0d);
                    product.setTaxValue2Part(0.0d);
                    product.setTaxValue3(0.0d);
                    product.setTaxValue3Calc(0.0d);
                    product.setTaxValue3Part(0.0d);
                    product.setTaxValue4(item.getTaxValue2());
                    product.setTaxValue4Calc(item.getTaxValue2Calc());
                    product.setTaxValue4Part(item.getTaxValue2Part());
                    product.setTaxValue5(item.getTaxValue3());
                    product.setTaxValue5Calc(item.getTaxValue3Calc());
                    product.setTaxValue5Part(item.getTaxValue3Part());
                    product.setTaxValue6(0.0d);
                    product.setTaxValue6Calc(0.0d);
                    product.setTaxValue6Part(0.0d);
                    product.setTaxValue7(0.0d);
                    product.setTaxValue7Calc(0.0d);
                    product.setTaxValue7Part(0.0d);
                    product.setCfop(item.getCfop());
                    product.setDiscount(item.getDiscount());
                    product.setDiscountPercentage(item.getDiscountPercentage());
                    product.setDiscountUser(item.getDiscountUser());
                    product.setDiscountUserPercentage(item.getDiscountUserPercentage());
                    product.setAddition(item.getAddition());
                    product.setAdditionPercentage(item.getAdditionPercentage());
                    product.setAdditionUser(0.0d);
                    product.setAdditionUserPercentage(0.0d);
                    products.add(product);
                }
                order2.setProducts(products);
                // Dates are stored as text, day first with 24-hour time, in both Orders and
                // POSLogs.
                DateFormat outputFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                ArrayList<ColumnValue> columnValues = new ArrayList();
                columnValues.add(new ColumnValue("Code", order2.getCode()));
                columnValues.add(new ColumnValue("Client", order2.getClient()));
                columnValues.add(new ColumnValue("ClientDescription", order2.getClientDescription()));
                columnValues.add(new ColumnValue("TaxNumber", order2.getTaxNumber()));
                columnValues.add(new ColumnValue("Date", outputFormatter.format(order2.getDate())));
                columnValues.add(new ColumnValue("Address", order2.getAddress()));
                columnValues.add(new ColumnValue("Neighborhood", order2.getNeighborhood()));
                columnValues.add(new ColumnValue("City", order2.getCity()));
                columnValues.add(new ColumnValue("ZipCode", order2.getZipCode()));
                columnValues.add(new ColumnValue("State", order2.getState()));
                columnValues.add(new ColumnValue("DoorNumber", order2.getDoorNumber()));
                columnValues.add(new ColumnValue("Complement", order2.getComplement()));
                // Numbers are stored as text through String.valueOf, so a total of 15 is written
                // as "15.0".
                columnValues.add(new ColumnValue("CityCode", String.valueOf(order2.getCityCode())));
                columnValues.add(new ColumnValue("Payment", String.valueOf(order2.getPayment())));
                columnValues.add(new ColumnValue("OrderStatus", String.valueOf(order2.getOrderStatus())));
                columnValues.add(new ColumnValue("Tribute", String.valueOf(order2.getTribute())));
                columnValues.add(new ColumnValue("Discount", String.valueOf(order2.getDiscount())));
                columnValues.add(new ColumnValue("Total", String.valueOf(order2.getTotal())));
                columnValues.add(new ColumnValue("Paid", String.valueOf(order2.getPaid())));
                columnValues.add(new ColumnValue("Balance", String.valueOf(order2.getBalance())));
                columnValues.add(new ColumnValue("InternalObservations", order2.getInternalObservations()));
                columnValues.add(new ColumnValue("ExternalObservations", order2.getExternalObservations()));
                columnValues.add(new ColumnValue("Addition", String.valueOf(order2.getAddition())));
                columnValues.add(new ColumnValue("DiscountUser", String.valueOf(order2.getDiscountUser())));
                columnValues.add(new ColumnValue("DiscountUserPercentage", String.valueOf(order2.getDiscountUserPercentage())));
                columnValues.add(new ColumnValue("AdditionUser", String.valueOf(order2.getAdditionUser())));
                columnValues.add(new ColumnValue("AdditionUserPercentage", String.valueOf(order2.getAdditionUserPercentage())));
                columnValues.add(new ColumnValue("Status", String.valueOf(order2.getStatus())));
                columnValues.add(new ColumnValue("Seller2", order2.getSeller2()));
                columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(enterprise)));
                // The returned id becomes IdOrder on every product row, so the order row must be
                // inserted before its products.
                int orderId = this.database.insertGetSequence(columnValues, "Orders", true);
                order2.setIdOrder(orderId);
                Iterator it3 = order2.getProducts().iterator();
                while (it3.hasNext()) {
                    OrderProduct3 item2 = (OrderProduct3) it3.next();
                    ArrayList<ColumnValue> items = new ArrayList();
                    items.add(new ColumnValue("Code", item2.getCode()));
                    items.add(new ColumnValue("Grill", item2.getGrill()));
                    items.add(new ColumnValue("Description", item2.getDescription()));
                    items.add(new ColumnValue("Type", String.valueOf(item2.getType())));
                    items.add(new ColumnValue("UnitPrice", String.valueOf(item2.getUnitPrice())));
                    items.add(new ColumnValue("Quantity", String.valueOf(item2.getQuantity())));
                    items.add(new ColumnValue("TotalPrice", String.valueOf(item2.getTotalPrice())));
                    items.add(new ColumnValue("TaxValue1", String.valueOf(item2.getTaxValue1())));
                    items.add(new ColumnValue("TaxValue1Calc", String.valueOf(item2.getTaxValue1Calc())));
                    items.add(new ColumnValue("TaxValue1Part", String.valueOf(item2.getTaxValue1Part())));
                    items.add(new ColumnValue("TaxValue2", String.valueOf(item2.getTaxValue2())));
                    items.add(new ColumnValue("TaxValue2Calc", String.valueOf(item2.getTaxValue2Calc())));
                    items.add(new ColumnValue("TaxValue2Part", String.valueOf(item2.getTaxValue2Part())));
                    items.add(new ColumnValue("TaxValue3", String.valueOf(item2.getTaxValue3())));
                    items.add(new ColumnValue("TaxValue3Calc", String.valueOf(item2.getTaxValue3Calc())));
                    items.add(new ColumnValue("TaxValue3Part", String.valueOf(item2.getTaxValue3Part())));
                    items.add(new ColumnValue("TaxValue4", String.valueOf(item2.getTaxValue4())));
                    items.add(new ColumnValue("TaxValue4Calc", String.valueOf(item2.getTaxValue4Calc())));
                    items.add(new ColumnValue("TaxValue4Part", String.valueOf(item2.getTaxValue4Part())));
                    items.add(new ColumnValue("TaxValue5", String.valueOf(item2.getTaxValue5())));
                    items.add(new ColumnValue("TaxValue5Calc", String.valueOf(item2.getTaxValue5Calc())));
                    items.add(new ColumnValue("TaxValue5Part", String.valueOf(item2.getTaxValue5Part())));
                    items.add(new ColumnValue("TaxValue6", String.valueOf(item2.getTaxValue6())));
                    items.add(new ColumnValue("TaxValue6Calc", String.valueOf(item2.getTaxValue6Calc())));
                    items.add(new ColumnValue("TaxValue6Part", String.valueOf(item2.getTaxValue6Part())));
                    items.add(new ColumnValue("TaxValue7", String.valueOf(item2.getTaxValue7())));
                    items.add(new ColumnValue("TaxValue7Calc", String.valueOf(item2.getTaxValue7Calc())));
                    items.add(new ColumnValue("TaxValue7Part", String.valueOf(item2.getTaxValue7Part())));
                    items.add(new ColumnValue("CFOP", String.valueOf(item2.getCfop())));
                    items.add(new ColumnValue("Discount", String.valueOf(item2.getDiscount())));
                    items.add(new ColumnValue("DiscountPercentage", String.valueOf(item2.getDiscountPercentage())));
                    items.add(new ColumnValue("DiscountUser", String.valueOf(item2.getDiscountUser())));
                    items.add(new ColumnValue("DiscountUserPercentage", String.valueOf(item2.getDiscountUserPercentage())));
                    items.add(new ColumnValue("Addition", String.valueOf(item2.getAddition())));
                    items.add(new ColumnValue("AdditionPercentage", String.valueOf(item2.getAdditionPercentage())));
                    items.add(new ColumnValue("AdditionUser", String.valueOf(item2.getAdditionUser())));
                    items.add(new ColumnValue("AdditionUserPercentage", String.valueOf(item2.getAdditionUserPercentage())));
                    items.add(new ColumnValue("IdOrder", String.valueOf(orderId)));
                    this.database.insertGetSequence(items, "OrderProducts", true);
                    // itemCount is never reset here, so it keeps counting product rows across
                    // saved orders.
                    this.itemCount++;
                    updatePosCounter(item2.getCode(), item2.getQuantity());
                }
                this.cashMovements.addAll(order.getPayments());
                String msg2 = String.format(this.context.getApplicationContext().getResources().getString(R.string.CreatedSaOrder), new Object[]{order2.getCode()});
                ArrayList<SaleItem2> paymentItems = PosSession.getInstance(this.context).getStoreUnits();
                ArrayList<CashRecord> serials = PosSession.getInstance(this.context).getSerials();
                ArrayList<PaymentMethod> branches = PosSession.getInstance(this.context).getBranches();
                int cashId = PosSession.getInstance(this.context).getState();
                double cashValue = 0.0d;
                // This sums the open cash records of this user and cash id whose payment is a
                // known method. Each record counts at most once, so open records of 100.0 and 50.0
                // give 150.0.
                Iterator it4 = serials.iterator();
                while (it4.hasNext()) {
                    CashRecord cash = (CashRecord) it4.next();
                    if (cash.isCashStatus() && cash.getIdUser() == userId && cash.getCashId() == cashId) {
                        Iterator it5 = branches.iterator();
                        while (it5.hasNext()) {
                            if (((PaymentMethod) it5.next()).getId() == cash.getPayment()) {
                                cashValue += cash.getValue();
                                break;
                            }
                        }
                    }
                }
                ArrayList<PosLog> items2 = new ArrayList();
                PaymentMethod entry = null;
                Iterator it6 = branches.iterator();
                while (it6.hasNext()) {
                    PaymentMethod branch = (PaymentMethod) it6.next();
                    if (branch.getId() == order2.getPayment()) {
                        entry = branch;
                        break;
                    }
                }
                // This takes the first record for this payment, user and cash id, whether or not
                // it is open.
                CashRecord currentCash = null;
                Iterator it7 = serials.iterator();
                while (it7.hasNext()) {
                    CashRecord cash2 = (CashRecord) it7.next();
                    if (cash2.getPayment() == order2.getPayment() && cash2.getIdUser() == userId && cash2.getCashId() == cashId) {
                        currentCash = cash2;
                        break;
                    }
                }
                // With no matching cash record, no POSLogs row is written for this sale. If the
                // record exists but the payment method is unknown, the log is still written but
                // the cash value is not raised.
                if (currentCash != null) {
                    if (entry != null) {
                        // With a record at 150.0 and an order total of 15.0, the Cash row is saved
                        // as 165.0, and the running balance grows by the same amount.
                        currentCash.setValue(currentCash.getValue() + order2.getTotal());
                        cashValue += order2.getTotal();
                        ArrayList<ColumnValue> params = new ArrayList();
                        params.add(new ColumnValue("Value", String.valueOf(currentCash.getValue())));
                        this.database.updateById(currentCash.getIdCash(), params, "Cash", "IdCash", true);
                        // This copies the new value onto the first store unit with the same
                        // payment, so the session's figures match the Cash row.
                        Iterator it8 = paymentItems.iterator();
                        while (it8.hasNext()) {
                            SaleItem2 item3 = (SaleItem2) it8.next();
                            if (item3.getPayment() == currentCash.getPayment()) {
                                item3.setValue(currentCash.getValue());
                                break;
                            }
                        }
                    }
                    PosLog log = new PosLog();
                    // The log uses the generated code, and its balance is the cash total after
                    // this sale.
                    log.setCode(orderNumber);
                    log.setDate(new Date(System.currentTimeMillis()));
                    log.setEmail(PosSession.getInstance(this.context).getUserEmail());
                    log.setTotal(order2.getTotal());
                    log.setBalance(cashValue);
                    log.setPayment(order2.getPayment());
                    log.setType(PosLogTypes.ReportType.SALES.getCode());
                    log.setStatus(PosLogTypes.LogType.AUTHORIZED.getCode());
                    log.setIdEnterprise(enterprise);
                    items2.add(log);
                }
                Iterator it9 = items2.iterator();
                while (it9.hasNext()) {
                    PosLog item4 = (PosLog) it9.next();
                    ArrayList<ColumnValue> items3 = new ArrayList();
                    items3.add(new ColumnValue("Code", item4.getCode()));
                    items3.add(new ColumnValue("Date", outputFormatter.format(item4.getDate())));
                    items3.add(new ColumnValue("Email", item4.getEmail()));
                    items3.add(new ColumnValue("Total", String.valueOf(item4.getTotal())));
                    items3.add(new ColumnValue("Balance", String.valueOf(item4.getBalance())));
                    items3.add(new ColumnValue("Payment", String.valueOf(item4.getPayment())));
                    items3.add(new ColumnValue("Type", String.valueOf(item4.getType())));
                    items3.add(new ColumnValue("Status", String.valueOf(item4.getStatus())));
                    // PosOrder is written only when it is non-zero.
                    if (item4.getPosOrder() != 0) {
                        items3.add(new ColumnValue("PosOrder", String.valueOf(item4.getPosOrder())));
                    }
                    items3.add(new ColumnValue("IdEnterprise", String.valueOf(item4.getIdEnterprise())));
                    this.database.insertGetSequence(items3, "POSLogs", true);
                }
                LogFiles.logUserActivity(this.context, PosSession.getInstance(this.context).getUserEmail(), msg2, 93, order2.getIdOrder());
                // attempts only grows after a successful save.
                this.attempts++;
                // This runs last, after the order, products, cash and log rows have all been
                // written.
                sendSaleItems(order.getPayments(), true);
                return true;
            }
            return false;
        } catch (Exception e2) {
            // The stack trace is only kept in the crash log; the rethrown exception carries just
            // the message.
            orderNumber = e2.getMessage();
            ViewUtils.showToast(this.context, orderNumber, 1);
            LogFiles.writeCrashLog(this.context, "Operations", orderNumber, e2.getStackTrace());
            e2.printStackTrace();
            throw new Exception(orderNumber);
        }
    }

    public void setEnabled(boolean b) {
        this.cancelled = b;
    }

    /**
     * Sets the sale's payment method from the customer, but only while the sale has no items. A
     * null customer or a tax type of 0 clears errorCode and uses the method whose name equals the
     * server's expedition value. Any other tax type is used as both errorCode and payment id.
     */
    public void applyCustomer(Organization organization) {
        if (organization == null || organization.getTaxType() == 0) {
            this.errorCode = 0;
            SaleDocument order = PosSession.getInstance(this.context).getSale();
            if (order != null && order.getItems().size() == 0) {
                String customerPayment = PosSession.getInstance(this.context).getServer().getExpedition();
                Iterator it = PosSession.getInstance(this.context).getBranches().iterator();
                while (it.hasNext()) {
                    PaymentMethod payment = (PaymentMethod) it.next();
                    // The name must match exactly and case-sensitively, and the first match wins.
                    // If nothing matches, the payment is left unchanged.
                    if (customerPayment != null && !customerPayment.isEmpty() && payment.getName().equals(customerPayment)) {
                        order.setPayment(payment.getId());
                        return;
                    }
                }
                return;
            }
            return;
        }
        SaleDocument order2 = PosSession.getInstance(this.context).getSale();
        if (order2 != null && order2.getItems().size() == 0) {
            this.errorCode = organization.getTaxType();
            order2.setPayment(organization.getTaxType());
        }
    }

    /**
     * Enables the last queued print job or, when the queue is empty, the current print. It does
     * nothing unless a printer is available, and errors are only printed.
     */
    public void applyToLastRow() {
        try {
            if (isPrinterAvailable()) {
                if (this.printJobs.size() > 0) {
                    List<PrintConfig> list = this.printJobs;
                    list.get(list.size() - 1).setEnabled(true);
                } else if (this.currentPrint != null) {
                    this.currentPrint.setEnabled(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a current sale in the session. With an organization, every client field is copied
     * from it. Otherwise only a non-empty tax number is set, and the other client fields keep
     * their earlier values.
     */
    public void saveCustomer(Organization organization, String taxNumber) {
        SaleDocument order = PosSession.getInstance(this.context).getSale();
        if (organization != null) {
            order.setClient(organization.getCode());
            order.setClientDescription(organization.getDescription());
            order.setTaxNumber(organization.getNumber());
            order.setAddress(organization.getAddress());
            order.setCity(organization.getCity());
            order.setCityCode(organization.getCityCode());
            order.setComplement(organization.getComplement());
            order.setDoorNumber(organization.getDoorNumber());
            order.setNeighborhood(organization.getNeighborhood());
            order.setState(organization.getState());
            order.setZipCode(organization.getZipCode());
        } else if (taxNumber != null && !taxNumber.isEmpty()) {
            order.setTaxNumber(taxNumber);
        }
        // Both calls run in every case, even when nothing on the sale changed above.
        OrderOperations.getInstance(this.context).applyClient(organization, taxNumber);
        PosSession.getInstance(this.context).setDeviceListener(order);
    }

    /**
     * The customer is stored before its payment rules are applied to the sale.
     */
    public void setCustomer(Organization organization) {
        this.company = organization;
        applyCustomer(organization);
    }

    /**
     * Runs only when the session is loaded and the device config is enabled with a non-empty note.
     * It sends "506|" plus the device name to the config's key name, and the response is read but
     * not used.
     */
    public void printReceipt() {
        if (PosSession.getInstance(this.context).isLoaded()) {
            DeviceConfig config = PosSession.getInstance(this.context).getDeviceConfig();
            if (config != null && config.getNote() != null && !config.getNote().isEmpty() && config.isEnabled()) {
                String path = config.getKeyName();
                int selected = config.getDepth();
                String deviceId = "";
                Iterator it = PosSession.getInstance(this.context).getTerminals3().iterator();
                // This picks the first terminal whose id equals the config depth. If none matches,
                // the device name sent stays empty.
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    BankEntry entry = (BankEntry) it.next();
                    if (entry.getId() == selected) {
                        deviceId = entry.getName();
                        break;
                    }
                }
                ServiceClient serviceClient = new ServiceClient(this.context, path, String.format("%s|%s", new Object[]{"506", deviceId}), 60000);
                serviceClient.sendTcpRequest();
                serviceClient.getResponse();
                serviceClient.disconnect();
            }
        }
    }

    public void setSearchText(String s) {
        this.lastMessage = s;
    }
}
