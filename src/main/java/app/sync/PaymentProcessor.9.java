package app.sync;

import android.content.Context;
import app.printing.PrintConfig;
import app.screen.OrderItem;
import app.screen.PaymentIndicator;
import app.screen.ScreenStage;

import br.com.torvelio.pdvdroid.R;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Applies payment, sale item, organization and cash register changes to the current session sale,
 * then persists them through the database helper and order operations.
 */
public class PaymentProcessor {
    // <editor-fold defaultstate="collapsed" desc="Fields">
    private String errorMessage;
    private boolean enabled = true;
    private List<PrintConfig> printJobs = null;
    private String justification = "";
    private double amountChanged = 0;
    private DatabaseHelper database;

    Context context;

    // </editor-fold>

    public void sendShoppingList() {
        // Every sale item carries the same settings limit and device status into the screen list.
        ArrayList<OrderItem> orderItems = new ArrayList<OrderItem>();
        for (SaleItem si : PosSession.getInstance(context).getSale().getPayments()) {
            orderItems.add(new OrderItem(si.getDescription(), si.getQuantity(), si.getUnitPrice(), si.getTotalPrice(),
                    PosSession.getInstance(context).getSettingsLimit(), PosSession.getInstance(context).getDeviceStatus()));
        }

        PosScreenOperations.getInstance(context).showShoppingList(ScreenStage.SHOPPING_LIST, orderItems, getTotalQuantity());
    }

    public boolean processPayment() throws Exception {
        // The error message and enabled flag are reset at the start of every payment attempt.
        errorMessage = "";
        boolean result = true;
        enabled = true;
        SaleDocument payment = PosSession.getInstance(context).getSale();
        if (payment != null) {
            double totalPrice = 0;
            for (SaleItem saleItem : payment.getPayments()) {
                totalPrice += saleItem.getTotalPrice();
            }

            ArrayList<TransactionInfo> list = new ArrayList<TransactionInfo>();
            ArrayList<PaymentMethod> paymentMethods = PosSession.getInstance(context).getDrivers();

            // With a single item the charge uses the sale's own payment id and the sum of the sale
            // item totals, not the item value.
            if ((payment.getItems().size() > 1)) {
                // Payments made with the same method are summed up before the card is charged
                ArrayList<OrderPayment2> condensedPayments = new ArrayList<>();
                OrderPayment2 tempPayment;
                boolean addNew;
                for (OrderPayment2 orderPayment2 : payment.getItems()) {
                    addNew = true;
                    for (OrderPayment2 p2 : condensedPayments) {
                        // Same-method items are merged into the first item of that method, and
                        // that object is still in the sale's own item list, so its value is
                        // changed on the sale itself. Example: method 3 at 10, method 3 at 5 and
                        // method 4 at 7 become method 3 at 15 and method 4 at 7, and the sale's
                        // first item now holds 15.
                        if (p2.getPayment() == orderPayment2.getPayment()) {
                            addNew = false;
                            tempPayment = p2;
                            tempPayment.setValue(tempPayment.getValue() + orderPayment2.getValue());
                        }
                    }
                    if (addNew) {
                        condensedPayments.add(orderPayment2);
                    }
                }
                for (OrderPayment2 orderPayment2 : condensedPayments) {
                    for (PaymentMethod paymentMethod : paymentMethods) {
                        if (orderPayment2.getPayment() == paymentMethod.getId()) {
                            if (paymentMethod.getCardType() == PosConstants.PaymentMethod.CC.getCode()
                                    || paymentMethod.getCardType() == PosConstants.PaymentMethod.CD.getCode()
                                    || paymentMethod.getCardType() == PosConstants.PaymentMethod.PX.getCode()) {
                                // A PX method is not charged when the sale is already valid. Every
                                // other card type goes through processCardPayment for the
                                // condensed value.
                                if (paymentMethod.getCardType() == PosConstants.PaymentMethod.PX.getCode() && payment.isValid()) {
                                } else {
                                    PosScreenOperations.getInstance(context).showPayment(ScreenStage.PAYMENT, PaymentIndicator.LOADER.getCode(),
                                            orderPayment2.getValue(), paymentMethod.getDescription(), orderPayment2.getValue(), orderPayment2.getValue());
                                    processCardPayment(payment.getCode(), orderPayment2.getPayment(), paymentMethod.getCardType(), orderPayment2.getValue(), list);
                                }
                            }

                            // Only the first method with a matching id is used. Non-card methods
                            // still end the search here without any charge.
                            break;
                        }
                    }
                }
            } else {
                for (PaymentMethod paymentMethod : paymentMethods) {
                    if (payment.getPayment() == paymentMethod.getId()) {
                        if (paymentMethod.getCardType() == PosConstants.PaymentMethod.CC.getCode()
                                || paymentMethod.getCardType() == PosConstants.PaymentMethod.CD.getCode()
                                || paymentMethod.getCardType() == PosConstants.PaymentMethod.PX.getCode()) {
                            if (paymentMethod.getCardType() == PosConstants.PaymentMethod.PX.getCode() && payment.isValid()) {
                            } else {
                                PosScreenOperations.getInstance(context).showPayment(ScreenStage.PAYMENT, PaymentIndicator.LOADER.getCode(),
                                        totalPrice, paymentMethod.getDescription(), totalPrice, totalPrice);

                                processCardPayment(payment.getCode(), payment.getPayment(), paymentMethod.getCardType(), totalPrice, list);
                            }
                        }

                        break;
                    }
                }
            }

            // References are replaced by whatever processCardPayment collected, including an empty
            // list when nothing was charged.
            payment.setReferences(list);
        }
        // This method always returns true when it returns at all. Problems can only surface
        // through the exception the method declares.
        return result;
    }

    public void saveCurrentSale() {
        SaleDocument payment = PosSession.getInstance(context).getSale();

        if (payment != null) {
            // The total is recomputed before the sale is stored in the session, so the saved order
            // reflects the current items.
            payment.setTotal(getTotalQuantity());
            PosSession.getInstance(context).setDeviceListener(payment);
            OrderOperations.getInstance(context).updateOrder();
        }
    }

    public boolean saveOrganization(int idOrganization, String description, String fantasy, String registrationType, String address,
                                    String neighborhood, String zipCode, String city, String complement, String doorNumber,
                                    String state, String cityCode, String phoneNumber1, String cellphoneNumber, String email) {
        boolean result = true;
        ArrayList<ColumnValue> columnValues = new ArrayList<ColumnValue>();

        int reg = 0;
        columnValues.add(new ColumnValue("Description", description));
        columnValues.add(new ColumnValue("Fantasy", fantasy));

        if (registrationType != null && !registrationType.isEmpty()) {
            // Length is checked on the trimmed value, but the untrimmed value is stored as Number.
            // A length of 14 writes type "0", a length of 11 writes "1". Any other length writes
            // no RegistrationType column, and the in-memory organization gets 0.
            if (registrationType.trim().length() == 14) {
                columnValues.add(new ColumnValue("RegistrationType", "0"));
            } else if (registrationType.trim().length() == 11) {
                columnValues.add(new ColumnValue("RegistrationType", "1"));
                reg = 1;
            }
        }

        columnValues.add(new ColumnValue("Number", registrationType));
        columnValues.add(new ColumnValue("Address", address));
        columnValues.add(new ColumnValue("Neighborhood", neighborhood));
        columnValues.add(new ColumnValue("ZipCode", zipCode));
        columnValues.add(new ColumnValue("City", city));
        columnValues.add(new ColumnValue("Complement", complement));
        columnValues.add(new ColumnValue("DoorNumber", doorNumber));
        columnValues.add(new ColumnValue("State", state));
        // Defaulting to "0" keeps parseInt and parseLong below from failing on an empty code. A
        // non-numeric code still throws, after the database row has been written.
        if (cityCode == null || cityCode.isEmpty()) {
            cityCode = "0";
        }
        columnValues.add(new ColumnValue("CityCode", cityCode));
        columnValues.add(new ColumnValue("PhoneNumber1", phoneNumber1));
        columnValues.add(new ColumnValue("CellphoneNumber", cellphoneNumber));
        columnValues.add(new ColumnValue("Email", email));

        // The database row is written before the cached organizations and the current sale are
        // updated.
        database.updateById(idOrganization, columnValues, "Organizations", "IdOrganization", true);

        for (Organization organization : PosSession.getInstance(context).getOrganizations()) {
            if (organization.getIdOrganization() == idOrganization) {
                organization.setDescription(description);
                organization.setFantasy(fantasy);
                organization.setRegistrationType(reg);
                organization.setNumber(registrationType);
                organization.setAddress(address);
                organization.setNeighborhood(neighborhood);
                organization.setZipCode(zipCode);
                organization.setCity(city);
                organization.setComplement(complement);
                organization.setDoorNumber(doorNumber);
                organization.setState(state);
                organization.setCityCode(Integer.parseInt(cityCode));
                organization.setPhoneNumber1(phoneNumber1);
                organization.setCellphoneNumber(cellphoneNumber);
                organization.setEmail(email);
            }
        }
        SaleDocument payment = PosSession.getInstance(context).getSale();
        payment.setDescription(description);
        payment.setTaxNumber(registrationType);
        payment.setAddress(address);
        payment.setCity(city);
        payment.setCityCode(Long.parseLong(cityCode));
        payment.setComplement(complement);
        payment.setDoorNumber(doorNumber);
        payment.setNeighborhood(neighborhood);
        payment.setState(state);
        payment.setZipCode(zipCode);
        PosSession.getInstance(context).setDeviceListener(payment);
        return result;
    }

    public void addItemToSale() {
        PaymentDetails record = PosSession.getInstance(context).getSession();
        SaleDocument saleDocument = PosSession.getInstance(context).getSale();

        if (saleDocument == null || record == null) {
            return;
        }

        ArrayList<SaleItem> payments = saleDocument.getPayments();
        boolean contains = false;

        for (int i = 0; i < payments.size(); i++) {
            if (payments.get(i).getSequence() == record.getSequence()) {
                if (payments.get(i).getGrill() != null && !payments.get(i).getGrill().isEmpty()) {
                    if (payments.get(i).getGrill().equals(record.getTransactionId())) {
                        // The record's discount is used as the line quantity. The existing
                        // quantity is added to it, plus one unless the record is cancelled.
                        // Example: existing quantity 2, record discount 0, not cancelled gives 3.
                        record.setDiscount(record.getDiscount() + payments.get(i).getQuantity());
                        if (!record.isCancelled()) {
                            record.setDiscount(record.getDiscount() + 1);
                        }

                        // When stock is refused, the line keeps its old quantity and price.
                        if (checkGrillStock(record.getInstallmentCount(), record.getTransactionId(), record.getDiscount())) {
                            saleDocument.getPayments().get(i).setQuantity(record.getDiscount());
                            saleDocument.getPayments().get(i).setUnitPrice(record.getTotal());
                            saleDocument.getPayments().get(i).setTotalPrice(record.getDiscount() * record.getTotal());

                            if (record.getStatus() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() ||
                                    record.getStatus() == PosConstants.BarcodeType.BARCODE_GRILL.getCode() ||
                                    record.getStatus() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode()) {
                                saleDocument.getPayments().get(i).setGrill(record.getTransactionId());
                                saleDocument.getPayments().get(i).setBarcode(record.getReceiptUrl());
                            }

                            SaleItem payment = saleDocument.getPayments().get(i);
                            // Removing and re-adding moves the changed line to the end of the
                            // list, so the most recently touched item is always last.
                            saleDocument.getPayments().remove(payment);
                            saleDocument.getPayments().add(payment);
                            notifyNewItem(payment);
                        }

                        // The match counts as found even when the stock check refused the new
                        // quantity, so a refused update never falls through to adding a second
                        // line.
                        contains = true;
                        break;
                    }
                }
            }
        }

        // This increment also runs after a matched line has already been updated, so the record's
        // discount after this call can differ from the quantity written to that line.
        if (!record.isCancelled()) {
            record.setDiscount(record.getDiscount() + 1);
        }

        // Only grill and product-option barcode types create a new line here. Other types leave
        // the sale items unchanged but still refresh the total and order.
        if (!contains && (record.getStatus() == PosConstants.BarcodeType.BARCODE_EAN_GRILL.getCode() ||
                record.getStatus() == PosConstants.BarcodeType.BARCODE_GRILL.getCode() ||
                record.getStatus() == PosConstants.BarcodeType.PRODUCT_OPTION.getCode())) {
            if (checkGrillStock(record.getInstallmentCount(), record.getTransactionId(), record.getDiscount())) {
                SaleItem saleItem = new SaleItem();
                saleItem.setCode(record.getPaymentMethod());
                saleItem.setDescription(record.getAuthCode());
                saleItem.setQuantity(record.getDiscount());
                saleItem.setUnitPrice(record.getTotal());
                saleItem.setTotalPrice(record.getDiscount() * record.getTotal());
                saleItem.setLineNumber(record.getInstallmentCount());
                saleItem.setCfop(record.getQuantity());
                saleItem.setGrill(record.getTransactionId());
                saleItem.setBarcode(record.getReceiptUrl());
                saleItem.setSequence(record.getSequence());

                saleDocument.getPayments().add(saleItem);
                notifyNewItem(saleItem);
            }
        }

        // Every item change ends with the same sequence: store the record, recompute the total,
        // store the sale, then update the order.
        PosSession.getInstance(context).setPrinterSettings(record);
        saleDocument.setTotal(getTotalQuantity());
        PosSession.getInstance(context).setDeviceListener(saleDocument);
        OrderOperations.getInstance(context).updateOrder();
    }

    public boolean recordCashMovement(String value, String justify, int idCash, int status) throws Exception {
        // Both fields are cleared on every call and set only by a successful withdrawal, so after
        // a supply they are 0 and empty.
        amountChanged = 0;
        justification = "";

        if (!PosSession.getInstance(context).isLoaded()) {
            throw new Exception(context.getApplicationContext().getResources().getString(R.string.error_partner));
        }

        int idPartner = PosSession.getInstance(context).getEnterpriseId();

        int idUser = PosSession.getInstance(context).getDecimalPlaces();
        String email = PosSession.getInstance(context).getUserEmail();
        ArrayList<CashRecord> records = PosSession.getInstance(context).getSerials();
        int user = PosSession.getInstance(context).getState();

        // A non-zero status selects the cash register to supply; without a match the amount is withdrawn
        if (status != 0) {
            for (CashRecord record : records) {
                if (record.getIdEnterprise() == idPartner && record.getIdUser() == idUser &&
                        record.getPayment() == idCash && record.getCashId() == status) {
                    if (!record.isCashStatus()) {
                        throw new Exception(context.getApplicationContext().getResources().getString(R.string.stCashClosed));
                    }

                    ArrayList<ColumnValue> columnValues = new ArrayList<ColumnValue>();
                    // Parsing happens after the closed-register check and before any database
                    // write. Non-numeric input throws NumberFormatException and leaves the
                    // register unchanged.
                    double val = Double.parseDouble(value);
                    double currentValue = record.getValue() + val;
                    record.setValue(currentValue);
                    columnValues.add(new ColumnValue("Value", String.valueOf(currentValue)));

                    database.updateById(record.getIdCash(), columnValues, "Cash", "IdCash", true);

                    // One timestamp is used for both the movement row and the log row, so they
                    // always carry the same date text.
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    Date date = new Date(System.currentTimeMillis());

                    columnValues = new ArrayList<ColumnValue>();
                    // Supplies and Removals keep the value string exactly as passed in, while
                    // POSLogs records the parsed number.
                    columnValues.add(new ColumnValue("'Value'", value));
                    columnValues.add(new ColumnValue("Justification", justify));
                    columnValues.add(new ColumnValue("Date", dateFormat.format(date)));
                    columnValues.add(new ColumnValue("IdUser", String.valueOf(idUser)));
                    columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(idPartner)));
                    columnValues.add(new ColumnValue("Payment", String.valueOf(idCash)));
                    columnValues.add(new ColumnValue("IdCash", String.valueOf(record.getIdCash())));

                    database.insertGetSequence(columnValues, "Supplies", true);

                    columnValues = new ArrayList<ColumnValue>();
                    columnValues.add(new ColumnValue("Date", dateFormat.format(date)));
                    columnValues.add(new ColumnValue("Email", email));
                    columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(idPartner)));
                    columnValues.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                    columnValues.add(new ColumnValue("Total", String.valueOf(val)));
                    columnValues.add(new ColumnValue("Balance", String.valueOf(currentValue)));
                    columnValues.add(new ColumnValue("Payment", String.valueOf(idCash)));
                    columnValues.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.SUPPLY.getCode())));

                    database.insertGetSequence(columnValues, "POSLogs", true);

                    String message = String.format(context.getApplicationContext().getResources().getString(R.string.AddedCash),
                            String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", val));
                    LogFiles.logUserActivity(context, email, message, 93, record.getIdCash());
                    return true;
                }
            }
        }

        for (CashRecord record : records) {
            if (record.getIdEnterprise() == idPartner && record.getIdUser() == idUser &&
                    record.getPayment() == idCash && record.getCashId() == user) {
                if (!record.isCashStatus()) {
                    throw new Exception(context.getApplicationContext().getResources().getString(R.string.stCashClosed));
                }

                ArrayList<ColumnValue> columnValues = new ArrayList<ColumnValue>();
                double val = Double.parseDouble(value);
                // Withdrawal clamps the balance at zero but still logs the full requested amount.
                // With a balance of 50 and a withdrawal of 80, Cash stores 0, Removals stores "80"
                // and POSLogs stores Total -80 with Balance 0.
                double currentValue = record.getValue() - val;
                if (currentValue < 0) {
                    currentValue = 0;
                }
                record.setValue(currentValue);
                columnValues.add(new ColumnValue("Value", String.valueOf(currentValue)));

                database.updateById(record.getIdCash(), columnValues, "Cash", "IdCash", true);

                DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                Date date = new Date(System.currentTimeMillis());

                columnValues = new ArrayList<ColumnValue>();
                columnValues.add(new ColumnValue("'Value'", value));
                columnValues.add(new ColumnValue("Justification", justify));
                columnValues.add(new ColumnValue("Date", dateFormat.format(date)));
                columnValues.add(new ColumnValue("IdUser", String.valueOf(idUser)));
                columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(idPartner)));
                columnValues.add(new ColumnValue("Payment", String.valueOf(idCash)));
                columnValues.add(new ColumnValue("IdCash", String.valueOf(record.getIdCash())));

                database.insertGetSequence(columnValues, "Removals", true);

                columnValues = new ArrayList<ColumnValue>();
                columnValues.add(new ColumnValue("Date", dateFormat.format(date)));
                columnValues.add(new ColumnValue("Email", email));
                columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(idPartner)));
                columnValues.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                columnValues.add(new ColumnValue("Total", String.valueOf(-val)));
                columnValues.add(new ColumnValue("Balance", String.valueOf(currentValue)));
                columnValues.add(new ColumnValue("Payment", String.valueOf(idCash)));
                columnValues.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.REMOVAL.getCode())));

                database.insertGetSequence(columnValues, "POSLogs", true);

                String message = String.format(context.getApplicationContext().getResources().getString(R.string.RemovedCash),
                        String.format("%." + PosSession.getInstance(context).getSettingsLimit() + "f", val));
                LogFiles.logUserActivity(context, email, message, 93, record.getIdCash());
                // These are set before runEvent so they hold this withdrawal while the event runs.
                amountChanged = val;
                justification = justify;
                runEvent("Withdraw", 0, 0);
                return true;
            }
        }

        // False means no open or closed register matched the enterprise, user, payment and session
        // state.
        return false;
    }

    public void updateSaleItem() {
        PaymentDetails record = PosSession.getInstance(context).getSession();
        SaleDocument saleDocument = PosSession.getInstance(context).getSale();

        if (saleDocument == null || record == null) {
            return;
        }

        ArrayList<SaleItem> payments = saleDocument.getPayments();
        boolean contains = false;

        for (int i = 0; i < payments.size(); i++) {
            if (payments.get(i).getSequence() == record.getSequence()) {
                // Unlike the grill path, an existing line's quantity is replaced by the record's
                // discount, not added to. Unpaid lines are priced by total and paid lines by
                // change.
                if (!record.isPaid()) {
                    if (checkStock(record.getInstallmentCount(), record.getDiscount())) {
                        saleDocument.getPayments().get(i).setQuantity(record.getDiscount());
                        saleDocument.getPayments().get(i).setTotalPrice(record.getDiscount() * record.getTotal());

                        SaleItem payment = saleDocument.getPayments().get(i);
                        saleDocument.getPayments().remove(payment);
                        saleDocument.getPayments().add(payment);
                        notifyNewItem(payment);
                    }
                } else {
                    if (checkMenuOptionStock(record.getInstallmentCount(), record.getOptions(), record.getDiscount())) {
                        saleDocument.getPayments().get(i).setQuantity(record.getDiscount());
                        saleDocument.getPayments().get(i).setTotalPrice(record.getDiscount() * record.getChange());

                        SaleItem payment = saleDocument.getPayments().get(i);
                        saleDocument.getPayments().remove(payment);
                        saleDocument.getPayments().add(payment);
                        notifyNewItem(payment);
                    }
                }

                contains = true;
                break;
            }
        }

        if (!contains) {
            if (!record.isPaid()) {
                // A new unpaid line with a zero discount is raised to 1 so it never enters the
                // sale with quantity 0.
                if (record.getDiscount() == 0) {
                    record.setDiscount(record.getDiscount() + 1);
                }
                if (checkStock(record.getInstallmentCount(), record.getDiscount())) {
                    SaleItem saleItem = new SaleItem();
                    saleItem.setCode(record.getPaymentMethod());
                    saleItem.setDescription(record.getAuthCode());
                    saleItem.setQuantity(record.getDiscount());
                    saleItem.setUnitPrice(record.getTotal());
                    saleItem.setTotalPrice(record.getDiscount() * record.getTotal());
                    saleItem.setLineNumber(record.getInstallmentCount());
                    saleItem.setCfop(record.getQuantity());
                    saleItem.setSequence(record.getSequence());

                    saleDocument.getPayments().add(saleItem);
                    notifyNewItem(saleItem);
                }
            } else {
                if (checkMenuOptionStock(record.getInstallmentCount(), record.getOptions(), record.getDiscount())) {
                    SaleItem saleItem = new SaleItem();
                    saleItem.setCode(record.getPaymentMethod());
                    saleItem.setDescription(record.getAuthCode());
                    saleItem.setQuantity(record.getDiscount());
                    saleItem.setUnitPrice(record.getTotal());
                    // For a new paid line the total price is the record's change as given, not
                    // multiplied by the quantity.
                    saleItem.setTotalPrice(record.getChange());
                    saleItem.setLineNumber(record.getInstallmentCount());
                    saleItem.setCfop(record.getQuantity());

                    if (record.getOptions() != null && record.getOptions().size() > 0) {
                        String options = "";
                        for (String option : record.getOptions()) {
                            // Each option gets a trailing separator, so ["a", "b"] is stored as
                            // "a;b;".
                            options += String.format("%s;", option);
                        }

                        saleItem.setOptions(options);
                    }

                    saleItem.setSequence(record.getSequence());

                    saleDocument.getPayments().add(saleItem);
                    notifyNewItem(saleItem);
                }
            }
        }

        PosSession.getInstance(context).setPrinterSettings(record);
        saleDocument.setTotal(getTotalQuantity());
        PosSession.getInstance(context).setDeviceListener(saleDocument);
        OrderOperations.getInstance(context).updateOrder();
    }

    public void addDescribedItem() {
        PaymentDetails record = PosSession.getInstance(context).getSession();
        SaleDocument saleDocument = PosSession.getInstance(context).getSale();

        if (saleDocument == null || record == null) {
            return;
        }

        ArrayList<SaleItem> payments = saleDocument.getPayments();
        boolean contains = false;

        // Described items are keyed by auth code and detail joined with one space. The same string
        // serves as barcode and description, so a line matches only when both parts are unchanged.
        String barcode = String.format("%s %s", record.getAuthCode(), record.getDetail());
        for (int i = 0; i < payments.size(); i++) {
            if (payments.get(i).getSequence() == record.getSequence()) {
                if (payments.get(i).getBarcode() != null && !payments.get(i).getBarcode().isEmpty()) {
                    if (payments.get(i).getBarcode().equals(barcode)) {
                        record.setDiscount(record.getDiscount() + payments.get(i).getQuantity());
                        if (!record.isCancelled()) {
                            record.setDiscount(record.getDiscount() + 1);
                        }

                        // The options joined below replace the line's options only when the record
                        // carries some. Otherwise the previous options stay.
                        if (checkGrillStocks(record.getInstallmentCount(), record.getOptions(), record.getDiscount())) {
                            saleDocument.getPayments().get(i).setQuantity(record.getDiscount());
                            saleDocument.getPayments().get(i).setUnitPrice(record.getTotal());
                            saleDocument.getPayments().get(i).setTotalPrice(record.getDiscount() * record.getTotal());
                            saleDocument.getPayments().get(i).setDescription(String.format("%s %s", record.getAuthCode(), record.getDetail()));

                            if (record.getOptions() != null && record.getOptions().size() > 0) {
                                String options = "";
                                for (String option : record.getOptions()) {
                                    options += String.format("%s;", option);
                                }

                                saleDocument.getPayments().get(i).setOptions(options);
                            }

                            SaleItem payment = saleDocument.getPayments().get(i);
                            saleDocument.getPayments().remove(payment);
                            saleDocument.getPayments().add(payment);
                            notifyNewItem(payment);
                        }
                        contains = true;
                        break;
                    }
                }
            }
        }

        if (!record.isCancelled()) {
            record.setDiscount(record.getDiscount() + 1);
        }

        if (!contains) {
            if (checkGrillStocks(record.getInstallmentCount(), record.getOptions(), record.getDiscount())) {
                SaleItem saleItem = new SaleItem();
                saleItem.setCode(record.getPaymentMethod());
                saleItem.setDescription(barcode);
                saleItem.setQuantity(record.getDiscount());
                saleItem.setUnitPrice(record.getTotal());
                saleItem.setTotalPrice(record.getDiscount() * record.getTotal());
                saleItem.setLineNumber(record.getInstallmentCount());
                saleItem.setCfop(record.getQuantity());
                saleItem.setBarcode(barcode);

                if (record.getOptions() != null && record.getOptions().size() > 0) {
                    String options = "";
                    for (String option : record.getOptions()) {
                        options += String.format("%s;", option);
                    }

                    saleItem.setOptions(options);
                }

                saleItem.setSequence(record.getSequence());

                saleDocument.getPayments().add(saleItem);
                notifyNewItem(saleItem);
            }
        }

        PosSession.getInstance(context).setPrinterSettings(record);
        saleDocument.setTotal(getTotalQuantity());
        PosSession.getInstance(context).setDeviceListener(saleDocument);
        OrderOperations.getInstance(context).updateOrder();
    }

}
