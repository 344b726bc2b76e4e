package app.sync;

import android.content.ContentValues;
import android.content.Context;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.pos.ui.SyncSettingsFragment;

/**
 * Sends the local data (sales, orders, logs, etc.) that the server asks for
 * in a "sync in" run.
 */
public class SyncManager {

    // region ===== Instance fields =====
    private String serverAddress;

    /**
     * The enterprise number is sent as "ent" on both requests. It is also matched against
     * Enterprises.Number and placed at the front of the key caption.
     */
    String enterpriseNumber;

    /**
     * This timeout is passed unchanged to both the check task and the send task.
     */
    private int timeout;

    /** Helper to read the local database. */
    private DatabaseHelper database;

    /** Context used for the session and logging. */
    Context context;
    // endregion

    // region ===== Sync in (POST to server) =====

    /**
     * Runs a sync-in cycle: asks the server what it needs, then uploads the
     * corresponding local data. Returns false on error or when the server
     * does not accept the data, true otherwise.
     *
     * @param shouldShowMessages when true, the result is reported through
     *                           sendStatus and hideSplashScreen, and
     *                           organizations, cash and logs are not sent.
     */
    public boolean syncData(boolean shouldShowMessages){

        // Load the saved sync settings before running.
        loadSyncSettings();

        // The outer try covers the MAC check, the key and the check request. The nested try
        // further down covers collecting and sending the data.
        try {

            // Only the listed MAC addresses may synchronize.
            ArrayList<CodeLabel> allowedList = PosSession.getInstance(context).getServer().getAccounts();

            // An empty allow list means no MAC restriction at all. Only a non-empty list blocks
            // devices that are not on it.
            if (allowedList.size() > 0){

                // The device MAC is read once and compared against every allowed label.
                String macAddress = PosSession.getInstance(context).getMacAddress();

                boolean allowed = false;
                for (CodeLabel item : allowedList){
                    // The device MAC must equal a label exactly, including case and separators. A
                    // null device MAC never matches, so it is blocked whenever the list is
                    // non-empty. A null label throws and ends in the outer catch.
                    if (item.getLabel().equals(macAddress)) {
                        allowed = true;
                        break;
                    }
                }

                if (!allowed) {

                    LogFiles.logSync(context, "Synchronization blocked by MAC Address.");

                    if (shouldShowMessages) {
                        sendStatus(false);

                        hideSplashScreen();
                    }

                    // Being blocked is not reported as a failure: the method returns true and
                    // StartSync stays set.
                    return true;
                }
            }

            // If no Enterprises row matches, enterpriseId stays 0. Every enterprise-filtered query
            // below then runs with IdEnterprise = 0.
            int enterpriseId = 0;

            // Resolve the local enterprise ID from the enterprise number.
            String quotedNumber = enterpriseNumber == null ? null : enterpriseNumber.replace("'", "''");
            // Single quotes are doubled so the number can sit inside the quoted SQL literal. A
            // null enterpriseNumber is written by String.format as the text null.
            ArrayList<ContentValues> enterprises = database.queryRows("Enterprises", String.format("WHERE %s = '%s'",
                    "Number",
                    quotedNumber));
            if (enterprises.size() > 0){

                // Only the first matching row is used when several enterprises share the number.
                enterpriseId = enterprises.get(0).getAsInteger("IdEnterprise");

            }

            // Build the key from the enterprise number and today's date (DDMMYYYY).
            Date currentDate = new Date();

            Calendar c = Calendar.getInstance();
            c.setTime(currentDate);

            // Calendar.MONTH is zero-based, hence the +1, so January becomes 1. The padding widths
            // 14, 2, 2 and 4 add up to a 22-character caption when no part exceeds its width. The
            // date parts come from the device's default time zone.
            String caption = String.format("%s%s%s%s", AppUtils.padLeft(enterpriseNumber, 14), AppUtils.padLeft(String.valueOf(c.get(Calendar.DATE)), 2), AppUtils.padLeft(String.valueOf(c.get(Calendar.MONTH) + 1), 2), AppUtils.padLeft(String.valueOf(c.get(Calendar.YEAR)), 4));

            CodeEncoder encoder = new CodeEncoder();
            // The key is computed once and sent with both requests. A run that crosses midnight
            // therefore still sends the same key on the check request and the send request.
            String key = encoder.encodeWithChecksum(caption, 1);

            // This is a process-wide system property, not a per-request setting. It stays set
            // after this method returns and applies to any later HTTPS connection that reads it.
            System.setProperty("https.protocols", "TLSv1.2");

            LogFiles.logSync(context, "Checking if this client has data to send to server...");

            // Ask the server whether this client has data to send.
            SyncTask syncTask = new SyncTask(context, serverAddress, "POST", timeout, new SyncCallback() {
                @Override
                public void onPostExecute(Object result) {

                }

                @Override
                public void onCancelled() {

                }
            });

            // Sent to the server with the check request.
            Map<String, String> checksums = loadChecksums();

            // The checksums map is sent as a JSON object under "data" on the check request.
            JSONObject checksumJson = new JSONObject(checksums);

            // The call waits on get() for the server's answer, so the whole method runs
            // synchronously. The empty callbacks above play no part in delivering the result.
            Object returnedObject = syncTask.execute(new RequestParam("op", "checksyncin"), new RequestParam("ent", enterpriseNumber), new RequestParam("key", key), new RequestParam("data", checksumJson.toString())).get();

            ArrayList returnList;

            // A null answer from the check request means there is nothing to send. The method
            // returns true and leaves StartSync as it is.
            if (returnedObject == null) {

                LogFiles.logSync(context, "Client has nothing to sync in.");

                if (shouldShowMessages) {
                    sendStatus(false);

                    hideSplashScreen();
                }

                return true;
            }

            // The answer is treated as a list of table names. If the answer is not an ArrayList,
            // the cast throws and the outer catch returns false.
            returnList = ((ArrayList) returnedObject);

            // An empty list is handled like a null answer: the run logs "nothing to sync in" and
            // returns true.
            if (returnList.size() > 0){

                // Names are compared with the exact, case-sensitive strings the server returns. A
                // name that differs in case or spelling is treated as not requested.
                boolean pos = returnList.contains("POS");

                // Organizations, cash and logs are only sent when no messages are shown.
                boolean organizations = !shouldShowMessages && returnList.contains("Organizations");

                boolean receipts = returnList.contains("Receipts");

                boolean salesEvents = returnList.contains("SalesEvents");

                boolean cash = !shouldShowMessages && returnList.contains("Cash");

                boolean posLogs = !shouldShowMessages && returnList.contains("POSLogs");

                boolean userLogs = !shouldShowMessages && returnList.contains("UserLogs");

                boolean transactions = returnList.contains("Transactions");

                boolean pixTransactions = returnList.contains("PixTransactions");

                boolean orders = returnList.contains("Orders");

                boolean posOrders = returnList.contains("POSOrders");

                boolean posOrdersLogs = returnList.contains("POSOrdersLogs");

                boolean shOrders = returnList.contains("ShOrders");

                LogFiles.logSync(context, "Client has data to send to server. Sending...");

                // Fetch the last sync timestamp to filter rows changed since then.
                ArrayList<ContentValues> results = database.queryRows("SyncSettings", "");
                // A null lastSync turns every date filter below into "send all rows". It stays
                // null when SyncSettings has no row, when LastSync is empty or "0", or when
                // LastSync cannot be parsed.
                Date lastSync = null;

                // Everything from here to the send is covered by the inner catch. A parse error, a
                // missing column or a failed request here resets StartSync and returns false.
                try {

                    if (results.size() > 0){
                        ContentValues cv = results.get(0);

                        if (cv != null){


                            String lastSyncStr = cv.getAsString("LastSync");
                            // "0" and the empty string both mean that no sync has been recorded
                            // yet.
                            if (lastSyncStr != null && !lastSyncStr.isEmpty() && !lastSyncStr.equals("0")){

                                String format = "dd/MM/yyyy HH:mm:ss";

                                // A LastSync that cannot be parsed is only printed, not rethrown.
                                // The run then continues with lastSync null and sends everything.
                                try {
                                    SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                                    lastSync = dateFormat.parse(lastSyncStr);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }

                    // Lists for tables the server did not request stay empty and are still sent
                    // below as empty arrays.
                    ArrayList<SaleDocument> sales = new ArrayList<SaleDocument>();
                    ArrayList<SaleItem> products = new ArrayList<SaleItem>();
                    ArrayList<OrderPayment2> rows = new ArrayList<OrderPayment2>();
                    ArrayList<TransactionInfo> trans = new ArrayList<TransactionInfo>();
                    ArrayList<PixPayment> pixs = new ArrayList<PixPayment>();
                    ArrayList<CardTransaction> cts = new ArrayList<CardTransaction>();
                    ArrayList<PixTransaction> pts = new ArrayList<PixTransaction>();
                    ArrayList<Organization> orgs = new ArrayList<Organization>();
                    ArrayList<Receipt> rec = new ArrayList<Receipt>();
                    ArrayList<SaleEvent> sevs = new ArrayList<SaleEvent>();
                    ArrayList<CashRecord> crs = new ArrayList<CashRecord>();
                    ArrayList<CashRemoval> crms = new ArrayList<CashRemoval>();
                    ArrayList<Supply> sus = new ArrayList<Supply>();
                    ArrayList<PosLog> pls = new ArrayList<PosLog>();
                    ArrayList<UserLog> uls = new ArrayList<UserLog>();
                    ArrayList<Order2> ors = new ArrayList<Order2>();
                    ArrayList<OrderProduct3> osphs = new ArrayList<OrderProduct3>();
                    ArrayList<Order> shOrs = new ArrayList<Order>();
                    ArrayList<OrderProduct> shOsphs = new ArrayList<OrderProduct>();
                    ArrayList<PosOrder> posOrs = new ArrayList<PosOrder>();
                    ArrayList<DeliveryLog> pols = new ArrayList<DeliveryLog>();
                    ArrayList<OrderProduct2> pospds = new ArrayList<OrderProduct2>();
                    ArrayList<OrderPayment> poppds = new ArrayList<OrderPayment>();

                    // One formatter serves both for parsing dates and for writing LastSync. It
                    // uses the device's default locale and time zone, so the stored strings must
                    // follow the same clock.
                    String dateFormatString = "dd/MM/yyyy HH:mm:ss";
                    SimpleDateFormat format = new SimpleDateFormat(dateFormatString);

                    // Gather POS sales (and their line items and payment rows) newer than lastSync.
                    if (pos){
                        // Get POS table items
                        for (ContentValues cv : database.queryRows("POS", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            // A null or "0" Date counts as no date, so the sale always passes the
                            // filter. Any other text that does not match the pattern throws
                            // ParseException. That aborts the whole run through the inner catch,
                            // not just this row.
                            Date date = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? format.parse(cv.getAsString("Date")) : null;

                            // This rule decides which sales are sent. A sale is sent when it has
                            // no date, when no LastSync exists, or when its date is strictly after
                            // LastSync. A sale stamped in exactly the same second as LastSync is
                            // not sent again.
                            if (date == null || lastSync == null || date.after(lastSync)){

                                // getAsInteger, getAsDouble and getAsLong return boxed values. A
                                // null column therefore throws NullPointerException when unboxed
                                // here and fails the whole run.
                                int id = cv.getAsInteger("IdPos");
                                int series = cv.getAsInteger("Series");
                                String number = cv.getAsString("Code");
                                String client = cv.getAsString("Client");
                                String clientDesc = cv.getAsString("ClientDescription");
                                String taxNumber = cv.getAsString("TaxNumber");
                                String address = cv.getAsString("Address");
                                String neighborhood = cv.getAsString("Neighborhood");
                                String city = cv.getAsString("City");
                                String zipCode = cv.getAsString("ZipCode");
                                String state = cv.getAsString("State");
                                String doorNumber = cv.getAsString("DoorNumber");
                                String complement = cv.getAsString("Complement");
                                long cityCode = cv.getAsLong("CityCode");
                                int payment = cv.getAsInteger("Payment");
                                double total = cv.getAsDouble("Total");
                                double paid = cv.getAsDouble("Paid");
                                double balance = cv.getAsDouble("Balance");
                                double discount = cv.getAsDouble("Discount");
                                double addition = cv.getAsDouble("Addition");
                                int cfop = cv.getAsInteger("CFOP");
                                String xml = cv.getAsString("XML");
                                Date authorizationDate = cv.getAsString("AuthorizationDate") != null && !cv.getAsString("AuthorizationDate").equals("0") ? format.parse(cv.getAsString("AuthorizationDate")) : null;
                                String authorizationProtocol = cv.getAsString("ProtocolNumber");
                                Date authorizationProtocolDate = cv.getAsString("ProtocolDate") != null && !cv.getAsString("ProtocolDate").equals("0") ? format.parse(cv.getAsString("ProtocolDate")) : null;
                                int status = cv.getAsInteger("Status");
                                int docType = cv.getAsInteger("Type");
                                String posKey = cv.getAsString("PosKey");
                                String observations = cv.getAsString("Observations");

                                int idEnterprise = cv.getAsInteger("IdEnterprise");

                                SaleDocument sale = new
                                        SaleDocument
                                        (id, series, number, client, clientDesc, taxNumber, date, address, neighborhood, city, zipCode, state, doorNumber, complement, cityCode, payment, total, paid, balance, discount, addition, cfop, xml, authorizationDate, authorizationProtocol, authorizationProtocolDate, status, docType, posKey, observations, idEnterprise, null, null, null, null);

                                sales.add(sale);

                                // And each item
                                for (ContentValues product : database.queryRows("POSProducts", String.format("WHERE %s = %d", "IdPos", id))){

                                    // Line items are not filtered by date. Every item of a
                                    // selected sale is sent, and items of a skipped sale never
                                    // are.
                                    int idP = product.getAsInteger("IdPosProduct");

                                    String code = product.getAsString("Code");
                                    String grill = product.getAsString("Grill");
                                    String productDesc = product.getAsString("Description");
                                    int type = product.getAsInteger("Type");

                                    double unitPrice = product.getAsDouble("UnitPrice");
                                    double quantity = product.getAsDouble("Quantity");
                                    double totalPrice = product.getAsDouble("TotalPrice");
                                    double discountP = product.getAsDouble("Discount");
                                    int discountType = product.getAsInteger("DiscountType");
                                    double discountPercentage = product.getAsDouble("DiscountPercentage");
                                    double additionP = product.getAsDouble("Addition");
                                    double additionPercentage = product.getAsDouble("AdditionPercentage");
                                    double discountUser = product.getAsDouble("DiscountUser");
                                    double discountPercentageUser = product.getAsDouble("DiscountUserPercentage");

                                    double taxValue1 = product.getAsDouble("TaxValue1");
                                    double taxValue1Calc = product.getAsDouble("TaxValue1Calc");
                                    double taxValue1Part = product.getAsDouble("TaxValue1Part");

                                    double taxValue2 = product.getAsDouble("TaxValue2");
                                    double taxValue2Calc = product.getAsDouble("TaxValue2Calc");
                                    double taxValue2Part = product.getAsDouble("TaxValue2Part");

                                    double taxValue3 = product.getAsDouble("TaxValue3");
                                    double taxValue3Calc = product.getAsDouble("TaxValue3Calc");
                                    double taxValue3Part = product.getAsDouble("TaxValue3Part");

                                    double taxValue4 = product.getAsDouble("TaxValue4");
                                    double taxValue4Calc = product.getAsDouble("TaxValue4Calc");
                                    double taxValue4Part = product.getAsDouble("TaxValue4Part");

                                    int cfopP = product.getAsInteger("CFOP");
                                    String observationsP = product.getAsString("Observations");
                                    String optionsP = product.getAsString("Options");

                                    SaleItem item = new
                                            SaleItem
                                            (idP, code, grill, productDesc, type, unitPrice, quantity, totalPrice, discountP, discountType, discountPercentage, additionP, additionPercentage, discountUser, discountPercentageUser, taxValue1, taxValue1Calc, taxValue1Part, taxValue2, taxValue2Calc, taxValue2Part, taxValue3, taxValue3Calc, taxValue3Part, taxValue4, taxValue4Calc, taxValue4Part, cfopP, observationsP, optionsP, id);

                                    products.add(item);


                                }

                                //***** Payment *****
                                for (ContentValues payments : database.queryRows("POSPayments", String.format("WHERE %s = %d", "IdPos", id))) {

                                    int idPayment = payments.getAsInteger("IdPosPayment");

                                    int paymentType = payments.getAsInteger("Payment");

                                    double value = payments.getAsDouble("Value");

                                    // The sale's IdPos is carried on each child row, because
                                    // children travel in separate arrays and that id is what ties
                                    // them back to their sale.
                                    OrderPayment2 row = new OrderPayment2(idPayment, paymentType, value, id);

                                    rows.add(row);

                                }

                                // Payment with cards
                                for (ContentValues payments : database.queryRows("POSTransactions", String.format("WHERE %s = %d", "IdPos", id))) {

                                    int idPayment = payments.getAsInteger("IdPosTransaction");

                                    int paymentType = payments.getAsInteger("Payment");

                                    int idCT = payments.getAsInteger("IdTransaction");

                                    TransactionInfo row = new TransactionInfo(idPayment, paymentType, idCT, id);

                                    trans.add(row);

                                }

                                // Payment with Pix
                                for (ContentValues payments : database.queryRows("POSPixTransactions", String.format("WHERE %s = %d", "IdPos", id))) {

                                    int idPayment = payments.getAsInteger("IdPosPixTransaction");

                                    int paymentType = payments.getAsInteger("Payment");

                                    int idCT = payments.getAsInteger("IdPixTransaction");

                                    PixPayment row = new PixPayment(idPayment, paymentType, idCT, id);

                                    pixs.add(row);

                                }

                            }

                        }
                    }

                    // Card transactions are always fully resent when requested.
                    if (transactions){
                        // Transactions, PixTransactions, Organizations and Cash rows have no date
                        // filter. When requested, every row of the enterprise is sent on each run.
                        for (ContentValues t : database.queryRows("Transactions", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            int idT = t.getAsInteger("IdTransaction");
                            String itk = t.getAsString("ITK");
                            String aid = t.getAsString("AID");
                            String cardBrand = t.getAsString("CardBrand");
                            String pinPad = t.getAsString("PinPad");
                            String certAuth = t.getAsString("CertAuth");
                            double amount = t.getAsDouble("Amount");
                            int tenantId = t.getAsInteger("IdEnterprise");
                            int status = t.getAsInteger("Status");
                            String atk = t.getAsString("ATK");
                            String cardNumber = t.getAsString("CardNumber");
                            String date = t.getAsString("Date");
                            String ncv = t.getAsString("Code");
                            String arqc = t.getAsString("ARQC");
                            String responseCode = t.getAsString("ResponseCode");

                            CardTransaction row = new CardTransaction(idT, itk, aid, cardBrand, pinPad, certAuth, amount, tenantId, status, atk, cardNumber, date, ncv, arqc, responseCode);

                            cts.add(row);

                        }
                    }

                    if (pixTransactions){
                        for (ContentValues pix : database.queryRows("PixTransactions", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            int idPix = pix.getAsInteger("IdPixTransaction");
                            String chargeId = pix.getAsString("ChargeId");
                            String pixPaymentId = pix.getAsString("PixPaymentId");
                            Date creationDate = pix.getAsString("CreationDate") != null && !pix.getAsString("CreationDate").equals("0") ? format.parse(pix.getAsString("CreationDate")) : null;
                            Date paymentDate = pix.getAsString("PaymentDate") != null && !pix.getAsString("PaymentDate").equals("0") ? format.parse(pix.getAsString("PaymentDate")) : null;
                            Date expirationDate = pix.getAsString("DueDate") != null && !pix.getAsString("DueDate").equals("0") ? format.parse(pix.getAsString("DueDate")) : null;
                            String description = pix.getAsString("Description");
                            double amount = pix.getAsDouble("Value");
                            int status = pix.getAsInteger("Status");
                            String qrCodeLocation = pix.getAsString("QRCodeLocation");
                            // The QR code bytes are sent as read from the row.
                            byte[] qrCode = pix.getAsByteArray("QRCode");
                            String emvCode = pix.getAsString("BRCode");
                            String pixKey = pix.getAsString("PixKey");

                            int tenantId = pix.getAsInteger("IdEnterprise");

                            PixTransaction row = new PixTransaction(idPix, chargeId, pixPaymentId, creationDate, paymentDate, expirationDate, description, amount, status, qrCodeLocation, qrCode, emvCode, pixKey, tenantId);

                            pts.add(row);

                        }
                    }

                    if (!shouldShowMessages && organizations){
                        for (ContentValues cv : database.queryRows("Organizations", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            int id = cv.getAsInteger("IdOrganization");
                            String code = cv.getAsString("Code");
                            String description = cv.getAsString("Description");
                            String fantasy = cv.getAsString("Fantasy");
                            int registrationType = cv.getAsInteger("RegistrationType");
                            String number = cv.getAsString("Number");
                            int clientType = cv.getAsInteger("ClientType");
                            int taxType = cv.getAsInteger("TaxType");
                            String municipalRegistration = cv.getAsString("MunicipalRegistration");
                            String stateRegistration = cv.getAsString("StateRegistration");
                            String otherRegistration = cv.getAsString("OtherRegistration");
                            String address = cv.getAsString("Address");
                            String neighborhood = cv.getAsString("Neighborhood");
                            String zipCode = cv.getAsString("ZipCode");
                            String city = cv.getAsString("City");
                            String state = cv.getAsString("State");
                            String doorNumber = cv.getAsString("DoorNumber");
                            String complement = cv.getAsString("Complement");
                            int cityCode = cv.getAsInteger("CityCode");
                            String phoneNumber1 = cv.getAsString("PhoneNumber1");
                            String phoneNumber2 = cv.getAsString("PhoneNumber2");
                            String cellphoneNumber = cv.getAsString("CellphoneNumber");
                            String email = cv.getAsString("Email");
                            String website = cv.getAsString("Website");
                            String password = cv.getAsString("Password");
                            String salt = cv.getAsString("Salt");
                            String notes = cv.getAsString("Notes");
                            byte[] image = cv.getAsByteArray("Image");
                            int bank = cv.getAsInteger("Bank");
                            String nib = cv.getAsString("NIB");
                            int payment = cv.getAsInteger("Payment");
                            int expedition = cv.getAsInteger("Expedition");
                            double creditLimit = cv.getAsDouble("CreditLimit");

                            int idEnterprise = cv.getAsInteger("IdEnterprise");

                            // Integer == 1 unboxes the column value. Any value other than 1 reads
                            // as false, and a null value throws.
                            boolean isClient = cv.getAsInteger("Client") == 1;
                            boolean isSupplier = cv.getAsInteger("Supplier") == 1;
                            boolean isSeller = cv.getAsInteger("Seller") == 1;
                            boolean isTransporter = cv.getAsInteger("Transporter") == 1;
                            boolean isOther = cv.getAsInteger("Other") == 1;
                            int finishSaleAction = cv.getAsInteger("FinishSaleAction");
                            boolean isDriver = cv.getAsInteger("Driver") == 1;
                            String latitude = cv.getAsString("Latitude");
                            String longitude = cv.getAsString("Longitude");
                            String buyerId = cv.getAsString("BuyerId");
                            Date lastUpdate = cv.getAsString("LastUpdate") != null && !cv.getAsString("LastUpdate").equals("0") ? format.parse(cv.getAsString("LastUpdate")) : null;
                            String registration = cv.getAsString("Registration");

                            Organization row = new Organization(id, code, description, fantasy, registrationType, number, clientType, taxType, municipalRegistration, stateRegistration, otherRegistration, address, neighborhood, zipCode, city, state, doorNumber, complement, cityCode, phoneNumber1, phoneNumber2, cellphoneNumber, email, website, password, salt, notes, image, bank, nib, payment, expedition, creditLimit, idEnterprise, isClient, isSupplier, isSeller, isTransporter, isOther, finishSaleAction, isDriver, latitude, longitude, buyerId, lastUpdate, registration, null);

                            // Organizations go out with every column of the row, with no date
                            // filter.
                            orgs.add(row);

                        }
                    }

                    // Send only receipts changed after lastSync.
                    if (receipts){
                        for (ContentValues cv : database.queryRows("Receipts", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            Date docDate = cv.getAsString("DocumentDate") != null && !cv.getAsString("DocumentDate").equals("0") ? format.parse(cv.getAsString("DocumentDate")) : null;

                            // Receipts are filtered by DocumentDate; their due and payment dates
                            // play no part in the filter.
                            if (docDate == null || lastSync == null || docDate.after(lastSync)){

                                int id = cv.getAsInteger("IdReceipt");
                                String number = cv.getAsString("Code");
                                int type = cv.getAsInteger("Type");
                                String client = cv.getAsString("Client");
                                String clientDesc = cv.getAsString("ClientDescription");
                                double value = cv.getAsDouble("Value");
                                int payment = cv.getAsInteger("Payment");
                                String observations = cv.getAsString("Observations");
                                int status = cv.getAsInteger("Status");
                                Date dueDate = cv.getAsString("DueDate") != null && !cv.getAsString("DueDate").equals("0") ? format.parse(cv.getAsString("DueDate")) : null;
                                Date paymentDate = cv.getAsString("PaymentDate") != null && !cv.getAsString("PaymentDate").equals("0") ? format.parse(cv.getAsString("PaymentDate")) : null;

                                int idEnterprise = cv.getAsInteger("IdEnterprise");

                                int idDocument = cv.getAsInteger("IdDocument");
                                String document = cv.getAsString("Document");
                                String ticket = cv.getAsString("Ticket");
                                String chargeId = cv.getAsString("ChargeId");
                                String ticketURL = cv.getAsString("TicketURL");
                                String ticketId = cv.getAsString("TicketId");
                                String paymentLink = cv.getAsString("PaymentLink");
                                int transactionId = cv.getAsInteger("TransactionId");

                                Receipt row = new Receipt(id, number, type, client, clientDesc, value, payment, observations, status, dueDate, paymentDate, idEnterprise, idDocument, document, docDate, ticket, chargeId, ticketURL, ticketId, paymentLink, transactionId);

                                rec.add(row);

                            }

                        }
                    }

                    if (salesEvents){
                        for (ContentValues cv : database.queryRows("SalesEvents", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            Date docDate = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? format.parse(cv.getAsString("Date")) : null;

                            if (docDate == null || lastSync == null || docDate.after(lastSync)){

                                int id = cv.getAsInteger("IdSaleEvent");
                                int event = cv.getAsInteger("Event");
                                String code = cv.getAsString("Code");
                                int type = cv.getAsInteger("Type");
                                int document = cv.getAsInteger("Document");
                                String description = cv.getAsString("Description");
                                String xml = cv.getAsString("XML");

                                int idDocument = cv.getAsInteger("IdDocument");
                                int idEnterprise = cv.getAsInteger("IdEnterprise");

                                SaleEvent row = new SaleEvent(id, event, code, type, document, description, docDate, xml, idDocument, idEnterprise);

                                sevs.add(row);

                            }

                        }
                    }

                    if (!shouldShowMessages && cash){
                        for (ContentValues cv : database.queryRows("Cash", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            int id = cv.getAsInteger("IdCash");
                            double value = cv.getAsDouble("Value");
                            // CashStatus 1 reads as open, and any other value as closed.
                            boolean isOpen = cv.getAsInteger("CashStatus") == 1;
                            int idUser = cv.getAsInteger("IdUser");

                            int idEnterprise = cv.getAsInteger("IdEnterprise");

                            Date openDate = cv.getAsString("OpenDate") != null && !cv.getAsString("OpenDate").equals("0") ? format.parse(cv.getAsString("OpenDate")) : null;
                            Date closeDate = cv.getAsString("CloseDate") != null && !cv.getAsString("CloseDate").equals("0") ? format.parse(cv.getAsString("CloseDate")) : null;

                            int payment = cv.getAsInteger("Payment");
                            int cashId = cv.getAsInteger("CashId");

                            CashRecord row = new CashRecord(id, value, isOpen, idUser, idEnterprise, openDate, closeDate, payment, cashId);

                            // The cash record itself is always sent. Its supplies and removals
                            // pass through their own Date filter.
                            crs.add(row);

                            // Supplies are looked up by the cash record's id, not by enterprise.
                            // Supplies of a cash record that is not listed here are never sent.
                            for (ContentValues sv : database.queryRows("Supplies", String.format("WHERE %s = %d", "IdCash", id))){

                                Date dateS = sv.getAsString("Date") != null && !sv.getAsString("Date").equals("0") ? format.parse(sv.getAsString("Date")) : null;

                                  if (dateS == null || lastSync == null || dateS.after(lastSync)){

                                      int supplyId = sv.getAsInteger("IdSupply");
                                      int paymentS = sv.getAsInteger("Payment");
                                      double valueS = sv.getAsDouble("Value");
                                      String justification = sv.getAsString("Justification");
                                      int idUserS = sv.getAsInteger("IdUser");

                                      int idEnterpriseS = sv.getAsInteger("IdEnterprise");

                                      Supply sup = new Supply(supplyId, paymentS, valueS, justification, dateS, idUserS, idEnterpriseS, id);

                                      sus.add(sup);

                                  }
                            }

                            for (ContentValues rv : database.queryRows("Removals", String.format("WHERE %s = %d", "IdCash", id))){

                                Date dateS = rv.getAsString("Date") != null && !rv.getAsString("Date").equals("0") ? format.parse(rv.getAsString("Date")) : null;

                                if (dateS == null || lastSync == null || dateS.after(lastSync)){

                                    int supplyId = rv.getAsInteger("IdRemoval");
                                    int paymentS = rv.getAsInteger("Payment");
                                    double valueS = rv.getAsDouble("Value");
                                    String justification = rv.getAsString("Justification");
                                    int idUserS = rv.getAsInteger("IdUser");

                                    int idEnterpriseS = rv.getAsInteger("IdEnterprise");

                                    CashRemoval sup = new CashRemoval(supplyId, paymentS, valueS, justification, dateS, idUserS, idEnterpriseS, id);

                                    crms.add(sup);

                                }
                            }

                        }
                    }

                    if (!shouldShowMessages && posLogs){
                        for (ContentValues cv : database.queryRows("POSLogs", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            Date docDate = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? format.parse(cv.getAsString("Date")) : null;

                            if (docDate == null || lastSync == null || docDate.after(lastSync)){

                                int id = cv.getAsInteger("IdPOSLog");
                                String code = cv.getAsString("Code");

                                String email = cv.getAsString("Email");

                                int status = cv.getAsInteger("Status");
                                int payment = cv.getAsInteger("Payment");
                                int posOrder = cv.getAsInteger("PosOrder");
                                int posOrderDest = cv.getAsInteger("PosOrderDest");

                                int type = cv.getAsInteger("Type");
                                double total = cv.getAsDouble("Total");
                                double balance = cv.getAsDouble("Balance");

                                int idEnterprise = cv.getAsInteger("IdEnterprise");

                                PosLog row = new PosLog(id, code, docDate, email, status, payment, posOrder, posOrderDest, type, total, balance, idEnterprise);

                                pls.add(row);

                            }

                        }
                    }

                    if (!shouldShowMessages && userLogs){
                        // This query has no IdEnterprise condition, so every UserLogs row is a
                        // candidate, limited only by the date filter.
                        for (ContentValues cv : database.queryRows("UserLogs", "")){

                            Date docDate = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? format.parse(cv.getAsString("Date")) : null;

                            if (docDate == null || lastSync == null || docDate.after(lastSync)){

                                int id = cv.getAsInteger("IdUserLog");

                                String activity = cv.getAsString("Activity");
                                int type = cv.getAsInteger("Type");
                                int idUser = cv.getAsInteger("IdUser");
                                boolean isSystem = cv.getAsInteger("System") == 1;

                                int idPage = cv.getAsInteger("IdPage");
                                // "Id" and "IdPage" are separate columns and are read
                                // independently.
                                int pageid = cv.getAsInteger("Id");

                                UserLog row = new UserLog(id, docDate, activity, type, idUser, isSystem, idPage, pageid);

                                uls.add(row);

                            }

                        }
                    }

                    if (orders){
                        // Get Orders table items
                        for (ContentValues cv : database.queryRows("Orders", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            Date docDate = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? format.parse(cv.getAsString("Date")) : null;

                            if (docDate == null || lastSync == null || docDate.after(lastSync)){

                                int id = cv.getAsInteger("IdOrder");
                                String number = cv.getAsString("Code");
                                String client = cv.getAsString("Client");
                                String clientDesc = cv.getAsString("ClientDescription");
                                String taxNumber = cv.getAsString("TaxNumber");
                                String address = cv.getAsString("Address");
                                String neighborhood = cv.getAsString("Neighborhood");
                                String city = cv.getAsString("City");
                                String zipCode = cv.getAsString("ZipCode");
                                String state = cv.getAsString("State");
                                String doorNumber = cv.getAsString("DoorNumber");
                                String complement = cv.getAsString("Complement");
                                long cityCode = cv.getAsLong("CityCode");
                                int payment = cv.getAsInteger("Payment");
                                int orderState = cv.getAsInteger("OrderStatus");
                                int tribute = cv.getAsInteger("Tribute");
                                double discount = cv.getAsDouble("Discount");
                                double total = cv.getAsDouble("Total");
                                double paid = cv.getAsDouble("Paid");
                                double balance = cv.getAsDouble("Balance");
                                String internalObservations = cv.getAsString("InternalObservations");
                                String externalObservations = cv.getAsString("ExternalObservations");
                                double addition = cv.getAsDouble("Addition");
                                double discountUser = cv.getAsDouble("DiscountUser");
                                double discountUserPercentage = cv.getAsDouble("DiscountUserPercentage");
                                double additionUser = cv.getAsDouble("AdditionUser");
                                double additionUserPercentage = cv.getAsDouble("AdditionUserPercentage");

                                int status = cv.getAsInteger("Status");

                                int idEnterprise = cv.getAsInteger("IdEnterprise");

                                String seller2 = cv.getAsString("Seller2");

                                Order2 order =
                                        new
                                                Order2
                                                (id, number, client, clientDesc, taxNumber, docDate, address, neighborhood, city, zipCode, state, doorNumber, complement, cityCode, payment, orderState, tribute, discount, total, paid, balance, internalObservations, externalObservations, addition, discountUser, discountUserPercentage, additionUser, additionUserPercentage, status, idEnterprise, seller2, null);

                                ors.add(order);

                                // Order products, like POS items, are sent in full for each
                                // selected order and are not filtered by date.
                                for (ContentValues product : database.queryRows("OrderProducts", String.format("WHERE %s = %d", "IdOrder", id))){

                                    int idP = product.getAsInteger("IdOrderProduct");
                                    String code = product.getAsString("Code");
                                    String productDesc = product.getAsString("Description");
                                    int type = product.getAsInteger("Type");

                                    double unitPrice = product.getAsDouble("UnitPrice");
                                    double quantity = product.getAsDouble("Quantity");
                                    double totalPrice = product.getAsDouble("TotalPrice");

                                    double taxValue1 = product.getAsDouble("TaxValue1");
                                    double taxValue1Calc = product.getAsDouble("TaxValue1Calc");
                                    double taxValue1Part = product.getAsDouble("TaxValue1Part");

                                    double taxValue2 = product.getAsDouble("TaxValue2");
                                    double taxValue2Calc = product.getAsDouble("TaxValue2Calc");
                                    double taxValue2Part = product.getAsDouble("TaxValue2Part");

                                    double taxValue3 = product.getAsDouble("TaxValue3");
                                    double taxValue3Calc = product.getAsDouble("TaxValue3Calc");
                                    double taxValue3Part = product.getAsDouble("TaxValue3Part");

                                    double taxValue4 = product.getAsDouble("TaxValue4");
                                    double taxValue4Calc = product.getAsDouble("TaxValue4Calc");
                                    double taxValue4Part = product.getAsDouble("TaxValue4Part");

                                    double taxValue5 = product.getAsDouble("TaxValue5");
                                    double taxValue5Calc = product.getAsDouble("TaxValue5Calc");
                                    double taxValue5Part = product.getAsDouble("TaxValue5Part");

                                    double taxValue6 = product.getAsDouble("TaxValue6");
                                    double taxValue6Calc = product.getAsDouble("TaxValue6Calc");
                                    double taxValue6Part = product.getAsDouble("TaxValue6Part");

                                    double taxValue7 = product.getAsDouble("TaxValue7");
                                    double taxValue7Calc = product.getAsDouble("TaxValue7Calc");
                                    double taxValue7Part = product.getAsDouble("TaxValue7Part");

                                    int cfop = product.getAsInteger("CFOP");

                                    double discountP = product.getAsDouble("Discount");
                                    double discountPercentage = product.getAsDouble("DiscountPercentage");
                                    double additionP = product.getAsDouble("Addition");
                                    double additionPercentage = product.getAsDouble("AdditionPercentage");
                                    String grill = product.getAsString("Grill");

                                    double discountUserP = product.getAsDouble("DiscountUser");
                                    double discountUserPercentageP = product.getAsDouble("DiscountUserPercentage");
                                    double additionUserP = product.getAsDouble("AdditionUser");
                                    double additionUserPercentageP = product.getAsDouble("AdditionUserPercentage");

                                    OrderProduct3 osph = new OrderProduct3(idP, code, productDesc, type, unitPrice, quantity, totalPrice, taxValue1, taxValue1Calc, taxValue1Part, taxValue2, taxValue2Calc, taxValue2Part, taxValue3, taxValue3Calc, taxValue3Part, taxValue4, taxValue4Calc, taxValue4Part, taxValue5, taxValue5Calc, taxValue5Part, taxValue6, taxValue6Calc, taxValue6Part, taxValue7, taxValue7Calc, taxValue7Part, cfop, discountP, discountPercentage, additionP, additionPercentage, grill, discountUserP, discountUserPercentageP, additionUserP, additionUserPercentageP, id);

                                    osphs.add(osph);

                                }
                            }

                        }
                    }

                    // Send Shop Orders table items newer than lastSync.
                    if (shOrders){
                        for (ContentValues cv : database.queryRows("ShOrders", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            Date docDate = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? format.parse(cv.getAsString("Date")) : null;

                            if (docDate == null || lastSync == null || docDate.after(lastSync)){

                                int id = cv.getAsInteger("IdOrder");
                                String number = cv.getAsString("Code");
                                String supplier = cv.getAsString("Supplier");
                                String supplierDesc = cv.getAsString("SupplierDescription");
                                String taxNumber = cv.getAsString("TaxNumber");
                                String address = cv.getAsString("Address");
                                String neighborhood = cv.getAsString("Neighborhood");
                                String city = cv.getAsString("City");
                                String zipCode = cv.getAsString("ZipCode");
                                String state = cv.getAsString("State");
                                String doorNumber = cv.getAsString("DoorNumber");
                                String complement = cv.getAsString("Complement");
                                long cityCode = cv.getAsLong("CityCode");
                                int payment = cv.getAsInteger("Payment");
                                int orderState = cv.getAsInteger("OrderStatus");
                                int tribute = cv.getAsInteger("Tribute");
                                double discount = cv.getAsDouble("Discount");
                                double total = cv.getAsDouble("Total");
                                double paid = cv.getAsDouble("Paid");
                                double balance = cv.getAsDouble("Balance");
                                String internalObservations = cv.getAsString("InternalObservations");
                                String externalObservations = cv.getAsString("ExternalObservations");
                                double addition = cv.getAsDouble("Addition");
                                double discountUser = cv.getAsDouble("DiscountUser");
                                double discountUserPercentage = cv.getAsDouble("DiscountUserPercentage");
                                double additionUser = cv.getAsDouble("AdditionUser");
                                double additionUserPercentage = cv.getAsDouble("AdditionUserPercentage");

                                int status = cv.getAsInteger("Status");

                                int idEnterprise = cv.getAsInteger("IdEnterprise");

                                Order order =
                                        new
                                                Order
                                                (id, number, supplier, supplierDesc, taxNumber, docDate, address, neighborhood, city, zipCode, state, doorNumber, complement, cityCode, payment, orderState, tribute, discount, total, paid, balance, internalObservations, externalObservations, addition, discountUser, discountUserPercentage, additionUser, additionUserPercentage, status, idEnterprise, null);

                                shOrs.add(order);

                                // Shop order products follow the same rule: all of them go for a
                                // selected shop order.
                                for (ContentValues product : database.queryRows("ShOrderProducts", String.format("WHERE %s = %d", "IdOrder", id))){

                                    int idP = product.getAsInteger("IdOrderProduct");
                                    String code = product.getAsString("Code");
                                    String productDesc = product.getAsString("Description");
                                    int type = product.getAsInteger("Type");

                                    double unitPrice = product.getAsDouble("UnitPrice");
                                    double quantity = product.getAsDouble("Quantity");
                                    double totalPrice = product.getAsDouble("TotalPrice");

                                    double taxValue1 = product.getAsDouble("TaxValue1");
                                    double taxValue1Calc = product.getAsDouble("TaxValue1Calc");
                                    double taxValue1Part = product.getAsDouble("TaxValue1Part");

                                    double taxValue2 = product.getAsDouble("TaxValue2");
                                    double taxValue2Calc = product.getAsDouble("TaxValue2Calc");
                                    double taxValue2Part = product.getAsDouble("TaxValue2Part");

                                    double taxValue3 = product.getAsDouble("TaxValue3");
                                    double taxValue3Calc = product.getAsDouble("TaxValue3Calc");
                                    double taxValue3Part = product.getAsDouble("TaxValue3Part");

                                    double taxValue4 = product.getAsDouble("TaxValue4");
                                    double taxValue4Calc = product.getAsDouble("TaxValue4Calc");
                                    double taxValue4Part = product.getAsDouble("TaxValue4Part");

                                    double taxValue5 = product.getAsDouble("TaxValue5");
                                    double taxValue5Calc = product.getAsDouble("TaxValue5Calc");
                                    double taxValue5Part = product.getAsDouble("TaxValue5Part");

                                    double taxValue6 = product.getAsDouble("TaxValue6");
                                    double taxValue6Calc = product.getAsDouble("TaxValue6Calc");
                                    double taxValue6Part = product.getAsDouble("TaxValue6Part");

                                    double taxValue7 = product.getAsDouble("TaxValue7");
                                    double taxValue7Calc = product.getAsDouble("TaxValue7Calc");
                                    double taxValue7Part = product.getAsDouble("TaxValue7Part");

                                    int cfop = product.getAsInteger("CFOP");

                                    double discountP = product.getAsDouble("Discount");
                                    double discountPercentage = product.getAsDouble("DiscountPercentage");
                                    double additionP = product.getAsDouble("Addition");
                                    double additionPercentage = product.getAsDouble("AdditionPercentage");
                                    String grill = product.getAsString("Grill");

                                    double discountUserP = product.getAsDouble("DiscountUser");
                                    double discountUserPercentageP = product.getAsDouble("DiscountUserPercentage");
                                    double additionUserP = product.getAsDouble("AdditionUser");
                                    double additionUserPercentageP = product.getAsDouble("AdditionUserPercentage");

                                    OrderProduct osph = new OrderProduct(idP, code, productDesc, type, unitPrice, quantity, totalPrice, taxValue1, taxValue1Calc, taxValue1Part, taxValue2, taxValue2Calc, taxValue2Part, taxValue3, taxValue3Calc, taxValue3Part, taxValue4, taxValue4Calc, taxValue4Part, taxValue5, taxValue5Calc, taxValue5Part, taxValue6, taxValue6Calc, taxValue6Part, taxValue7, taxValue7Calc, taxValue7Part, cfop, discountP, discountPercentage, additionP, additionPercentage, grill, discountUserP, discountUserPercentageP, additionUserP, additionUserPercentageP, id);

                                    shOsphs.add(osph);

                                }
                            }

                        }
                    }

                    // Send POS Orders that are locked and changed after lastSync.
                    if (posOrders){
                        // Get POS Orders table items
                        for (ContentValues cv : database.queryRows("POSOrders", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            Date docDate = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? format.parse(cv.getAsString("Date")) : null;

                            // Only locked orders are sent. An unlocked order is skipped whatever
                            // its date and is picked up on a later run once it is locked and still
                            // newer than LastSync.
                            boolean locked = cv.getAsInteger("Locked") == 1;

                            if (locked && (docDate == null || lastSync == null || docDate.after(lastSync))){

                                // The id read here is also the key used for this order's products,
                                // payments and logs below.
                                int id = cv.getAsInteger("IdPosOrder");
                                String number = cv.getAsString("Code");
                                String description = cv.getAsString("Description");
                                String client = cv.getAsString("Client");
                                String clientDesc = cv.getAsString("ClientDescription");
                                String taxNumber = cv.getAsString("TaxNumber");

                                double discount = cv.getAsDouble("Discount");

                                double total = cv.getAsDouble("Total");

                                double credit = cv.getAsDouble("Credit");

                                int orderState = cv.getAsInteger("OrderStatus");

                                String rfid = cv.getAsString("RFID");

                                int idEnterprise = cv.getAsInteger("IdEnterprise");

                                int type = cv.getAsInteger("Type");
                                int payment = cv.getAsInteger("Payment");
                                int driver = cv.getAsInteger("Driver");

                                double addition = cv.getAsDouble("Addition");

                                String imageFile = cv.getAsString("ImageFile");
                                String referenceId = cv.getAsString("ReferenceId");

                                // Address
                                String address = cv.getAsString("Address");
                                String neighborhood = cv.getAsString("Neighborhood");
                                String city = cv.getAsString("City");
                                String zipCode = cv.getAsString("ZipCode");
                                String state = cv.getAsString("State");
                                String doorNumber = cv.getAsString("DoorNumber");
                                String complement = cv.getAsString("Complement");
                                int cityCode = cv.getAsInteger("CityCode");

                                String phoneNumber = cv.getAsString("PhoneNumber");
                                String observations = cv.getAsString("Observations");

                                String chargeId = cv.getAsString("ChargeId");

                                double discountVoucher = cv.getAsDouble("DiscountVoucher");

                                String saleOrder = cv.getAsString("SaleOrder");

                                int idLog = cv.getAsInteger("IdLog");

                                String latitude = cv.getAsString("Latitude");
                                String longitude = cv.getAsString("Longitude");

                                boolean collect = cv.getAsInteger("Collect") == 1;

                                boolean printed = cv.getAsInteger("PrebillPrinted") == 1;

                                boolean driveThru = cv.getAsInteger("DriveThru") == 1;

                                String carInfo = cv.getAsString("CarInfo");

                                int transactionId = cv.getAsInteger("TransactionId");

                                String shortReference = cv.getAsString("ShortReference");

                                int originalOrderId = cv.getAsInteger("OriginalOrderId");

                                String seller = cv.getAsString("Seller");

                                String mainDescription = cv.getAsString("MainDescription");

                                int sequence = cv.getAsInteger("Sequence");

                                PosOrder order =
                                        new
                                                PosOrder
                                                (id, number, description, client, clientDesc, taxNumber, docDate, discount, total, credit, orderState, null, rfid, idEnterprise, type, payment, driver, addition, imageFile, referenceId, address, neighborhood, city, zipCode, state, doorNumber, complement, cityCode, phoneNumber, observations, chargeId, discountVoucher, saleOrder, idLog, latitude, longitude, collect, printed, driveThru, carInfo, transactionId, shortReference, originalOrderId, seller, mainDescription, locked, sequence, null, null);

                                posOrs.add(order);

                                // Products and payments of a POS Order inherit the order's
                                // selection; they have no filter of their own.
                                for (ContentValues product : database.queryRows("POSOrdersProducts", String.format("WHERE IdPosOrder = %d", id))){

                                    int idP = product.getAsInteger("IdPosOrderProduct");
                                    String code = product.getAsString("Code");
                                    String productDesc = product.getAsString("Description");
                                    int productType = product.getAsInteger("Type");

                                    double unitPrice = product.getAsDouble("UnitPrice");
                                    double quantity = product.getAsDouble("Quantity");
                                    double totalPrice = product.getAsDouble("TotalPrice");

                                    double discountP = product.getAsDouble("Discount");

                                    int discountType = product.getAsInteger("DiscountType");

                                    int cfop = product.getAsInteger("CFOP");

                                    // Printed follows the same 1-means-true rule as the other flag
                                    // columns.
                                    boolean printedP = product.getAsInteger("Printed") == 1;
                                    // TempId and Printed are sent as stored, with no conversion.
                                    int tempId = product.getAsInteger("TempId");

                                    String observationsP = product.getAsString("Observations");

                                    int idPosProduct = product.getAsInteger("IdPosProduct");

                                    String grill = product.getAsString("Grill");

                                    double discountPercentage = product.getAsDouble("DiscountPercentage");

                                    double addition2 = product.getAsDouble("Addition");

                                    double additionPercentage = product.getAsDouble("AdditionPercentage");

                                    double discountPercentageUser = product.getAsDouble("DiscountUserPercentage");

                                    double discountUser = product.getAsDouble("DiscountUser");

                                    double taxValue1 = product.getAsDouble("TaxValue1");
                                    double taxValue1Calc = product.getAsDouble("TaxValue1Calc");
                                    double taxValue1Part = product.getAsDouble("TaxValue1Part");

                                    double taxValue2 = product.getAsDouble("TaxValue2");
                                    double taxValue2Calc = product.getAsDouble("TaxValue2Calc");
                                    double taxValue2Part = product.getAsDouble("TaxValue2Part");

                                    double taxValue3 = product.getAsDouble("TaxValue3");
                                    double taxValue3Calc = product.getAsDouble("TaxValue3Calc");
                                    double taxValue3Part = product.getAsDouble("TaxValue3Part");

                                    double taxValue4 = product.getAsDouble("TaxValue4");
                                    double taxValue4Calc = product.getAsDouble("TaxValue4Calc");
                                    double taxValue4Part = product.getAsDouble("TaxValue4Part");

                                    String options = product.getAsString("Options");

                                    // The order id is passed so each product row can be matched to
                                    // its order on the other side.
                                    OrderProduct2 osph = new OrderProduct2(idP, code, productDesc, productType, unitPrice, quantity, totalPrice, discountP, discountType, cfop, id, printedP, tempId, observationsP, idPosProduct, grill, discountPercentage, addition2, additionPercentage, discountPercentageUser, discountUser, taxValue1, taxValue1Calc, taxValue1Part, taxValue2, taxValue2Calc, taxValue2Part, taxValue3, taxValue3Calc, taxValue3Part, taxValue4, taxValue4Calc, taxValue4Part, options);

                                    pospds.add(osph);

                                }

                                // Payments of the order
                                for (ContentValues product : database.queryRows("POSOrdersPayments", String.format("WHERE IdPosOrder = %d", id))){

                                    int idP = product.getAsInteger("IdPosOrderPayment");

                                    int paymentType = product.getAsInteger("Payment");

                                    double value = product.getAsDouble("Value");

                                    boolean paid = product.getAsInteger("Paid") == 1;

                                    boolean special = product.getAsInteger("Special") == 1;

                                    OrderPayment osph = new OrderPayment(idP, paymentType, value, id, paid, special);

                                    poppds.add(osph);

                                }

                                if (posOrdersLogs) {

                                    // Logs are read only inside the POS Orders loop, so
                                    // POSOrdersLogs rows are gathered just for orders that are
                                    // locked and pass the date filter. When the server asks for
                                    // POSOrdersLogs but not POSOrders, none are collected.
                                    for (ContentValues log : database.queryRows("POSOrdersLogs", String.format("WHERE %s = %d AND %s = %d", "IdPosOrder", id))) {

                                        int idLog1 = log.getAsInteger("IdPOSOrderLog");
                                        // Log dates use the same null and "0" rule as every other
                                        // date column.
                                        Date date = log.getAsString("Date") != null && !log.getAsString("Date").equals("0") ? format.parse(log.getAsString("Date")) : null;
                                        String email = log.getAsString("Email");
                                        String status = log.getAsString("Status");
                                        String color = log.getAsString("Color");
                                        int idLog2 = log.getAsInteger("IdLog");
                                        int idEnt = log.getAsInteger("IdEnterprise");

                                        String client2 = log.getAsString("Client");
                                        int driver2 = log.getAsInteger("Driver");
                                        String saleOrder2 = log.getAsString("SaleOrder");
                                        String emailContent = log.getAsString("EmailContent");

                                        // The log row carries the POS Order id it was collected
                                        // under, next to its own IdLog column.
                                        DeliveryLog item = new DeliveryLog(idLog1, date, email, status, color, id, idLog2, idEnt, client2, driver2, saleOrder2, emailContent);

                                        pols.add(item);

                                    }

                                }

                            }

                        }
                    }

                    // A new task sends the collected data.
                    SyncTask sendTask = new SyncTask(context, serverAddress, "POST", timeout, new SyncCallback() {
                        // This callback is left empty because the reply is read through get() on
                        // the task.
                        @Override
                        public void onPostExecute(Object result) {

                        }

                        @Override
                        public void onCancelled() {

                        }
                    });

                    JSONArray posArray = new JSONArray();

                    JSONArray posProductsArray = new JSONArray();

                    JSONArray posPaymentsArray = new JSONArray();

                    JSONArray posTransactionsArray = new JSONArray();

                    JSONArray transactionsArray = new JSONArray();

                    JSONArray posPixArray = new JSONArray();

                    JSONArray pixTransactionsArray = new JSONArray();

                    JSONArray organizationsArray = new JSONArray();

                    JSONArray receiptsArray = new JSONArray();

                    JSONArray salesEventsArray = new JSONArray();

                    JSONArray cashArray = new JSONArray();

                    JSONArray removalsArray = new JSONArray();

                    JSONArray suppliesArray = new JSONArray();

                    JSONArray posLogsArray = new JSONArray();

                    JSONArray userLogsArray = new JSONArray();

                    JSONArray ordersArray = new JSONArray();

                    JSONArray orderProductsArray = new JSONArray();

                    JSONArray shOrdersArray = new JSONArray();

                    JSONArray shOrderProductsArray = new JSONArray();

                    JSONArray posOrdersArray = new JSONArray();

                    JSONArray posOrdersProductsArray = new JSONArray();

                    JSONArray posOrdersPaymentsArray = new JSONArray();

                    JSONArray posOrdersLogsArray = new JSONArray();

                    // Count the sales by document type.
                    Map<Integer, Integer> countList = new HashMap<>();

                    // Counts sales per document type. For docTypes 0, 0, 2 and 5 the map holds
                    // 0→2, 2→1 and 5→1.
                    for (SaleDocument sale : sales){

                        Integer count = countList.get(sale.getDocType());

                        countList.put(sale.getDocType(), count == null ? 1 : count + 1);

                    }

                    // The same text is used both in the "has ... to send" log and in the "has
                    // sent" log after an "OK" reply.
                    StringBuilder description = new StringBuilder();

                    // Only types 0 (NFCe) and 2 (NFCeDemo) are listed.
                    for (Map.Entry<Integer, Integer> entry : countList.entrySet()){

                        int docType = entry.getKey();

                        if (docType == 0){

                            // The separator goes only between entries, so one type yields "NFCe =
                            // 2" with no leading comma.
                            if (description.length() > 0) description.append(", ");

                            description.append("NFCe").append(" = ").append(entry.getValue());

                        }
                        else if (docType == 2){

                            if (description.length() > 0) description.append(", ");

                            description.append("NFCeDemo").append(" = ").append(entry.getValue());

                        }

                    }

                    // This is logged before sending, so it reports what was collected even if the
                    // send fails.
                    LogFiles.logSync(context, String.format("Client has %d sales to send to server: %s", sales.size(), description));

                    for (SaleDocument sale : sales){

                        posArray.put(sale.toJson());

                    }

                    for (SaleItem item : products){

                        posProductsArray.put(item.toJson());

                    }

                    for (OrderPayment2 row : rows){

                        posPaymentsArray.put(row.toJson());

                    }

                    for (TransactionInfo row : trans){

                        posTransactionsArray.put(row.toJson());

                    }

                    for (CardTransaction row : cts){

                        transactionsArray.put(row.toJson());

                    }

                    for (PixPayment row : pixs){

                        posPixArray.put(row.toJson());

                    }

                    for (PixTransaction row : pts){

                        pixTransactionsArray.put(row.toJson());

                    }

                    for (Organization row : orgs){

                        organizationsArray.put(row.toJson());

                    }

                    for (Receipt row : rec){

                        receiptsArray.put(row.toJson());

                    }

                    for (SaleEvent row : sevs){

                        salesEventsArray.put(row.toJson());

                    }

                    for (CashRecord row : crs){

                        cashArray.put(row.toJson());

                    }

                    for (CashRemoval row : crms){

                        removalsArray.put(row.toJson());

                    }

                    for (Supply row : sus){

                        suppliesArray.put(row.toJson());

                    }

                    for (PosLog row : pls){

                        posLogsArray.put(row.toJson());

                    }

                    for (UserLog row : uls){

                        userLogsArray.put(row.toJson());

                    }

                    for (Order2 row : ors){

                        ordersArray.put(row.toJson());

                    }

                    for (OrderProduct3 row : osphs){

                        orderProductsArray.put(row.toJson());

                    }

                    for (Order row : shOrs){

                        shOrdersArray.put(row.toJson());

                    }

                    for (OrderProduct row : shOsphs){

                        shOrderProductsArray.put(row.toJson());

                    }

                    for (PosOrder row : posOrs){

                        posOrdersArray.put(row.toJson());

                    }

                    for (OrderProduct2 row : pospds){

                        posOrdersProductsArray.put(row.toJson());

                    }

                    for (OrderPayment row : poppds){

                        posOrdersPaymentsArray.put(row.toJson());

                    }

                    for (DeliveryLog row : pols){

                        posOrdersLogsArray.put(row.toJson());

                    }

                    // All 23 keys are always present, and a table that was not requested or had no
                    // rows arrives as an empty array. The key names match the table names the
                    // server uses in its request list.
                    JSONObject objecToSync = new JSONObject();

                    objecToSync.put("POS", posArray);

                    objecToSync.put("POSProducts", posProductsArray);

                    objecToSync.put("POSPayments", posPaymentsArray);

                    objecToSync.put("POSTransactions", posTransactionsArray);

                    objecToSync.put("Transactions", transactionsArray);

                    objecToSync.put("POSPixTransactions", posPixArray);

                    objecToSync.put("PixTransactions", pixTransactionsArray);

                    objecToSync.put("Organizations", organizationsArray);

                    objecToSync.put("Receipts", receiptsArray);

                    objecToSync.put("SalesEvents", salesEventsArray);

                    objecToSync.put("Cash", cashArray);

                    objecToSync.put("Removals", removalsArray);

                    objecToSync.put("Supplies", suppliesArray);

                    objecToSync.put("POSLogs", posLogsArray);

                    objecToSync.put("UserLogs", userLogsArray);

                    objecToSync.put("Orders", ordersArray);

                    objecToSync.put("OrderProducts", orderProductsArray);

                    objecToSync.put("ShOrders", shOrdersArray);

                    objecToSync.put("ShOrderProducts", shOrderProductsArray);

                    objecToSync.put("POSOrders", posOrdersArray);

                    objecToSync.put("POSOrdersProducts", posOrdersProductsArray);

                    objecToSync.put("POSOrdersPayments", posOrdersPaymentsArray);

                    objecToSync.put("POSOrdersLogs", posOrdersLogsArray);

                    // The whole payload is built as one string in memory and sent in a single
                    // request.
                    String data = objecToSync.toString();

                    // returnedObject is reused. From here on it holds the reply to the send
                    // request, not the check answer.
                    returnedObject = sendTask.execute(new RequestParam("op", "syncin"), new RequestParam("ent", enterpriseNumber), new RequestParam("key", key), new RequestParam("data", data)).get();

                    if (returnedObject != null){

                        if (!returnedObject.toString().isEmpty()){

                            // Only the exact reply "OK" counts as accepted. Any other non-empty
                            // reply resets StartSync, unchecks the setting and returns false.
                            if (returnedObject.toString().equals("OK")){

                                LogFiles.logSync(context, "Data sent to server.");

                                // The same count and description are repeated after the server
                                // accepts the data.
                                LogFiles.logSync(context, String.format("Client has sent %d sales to server: %s", sales.size(), description));

                                // LastSync moves forward only on background runs. A run that shows
                                // messages leaves it unchanged, so the next background run sends
                                // again every row newer than the earlier LastSync.
                                if (!shouldShowMessages) {

                                    // Record the time of this sync.
                                    long currentTime = System.currentTimeMillis();
                                    Date currentTimeDate = new Date(currentTime);
                                    // The timestamp is written with the same "dd/MM/yyyy HH:mm:ss"
                                    // pattern that is parsed back into lastSync. If either pattern
                                    // changes on its own, the next run cannot parse LastSync and
                                    // falls back to sending everything.
                                    PosSession.getInstance(context).saveSyncSettings("LastSync", format.format(currentTimeDate));

                                }
                                else {

                                    sendStatus(true);

                                    hideSplashScreen();
                                }

                                return true;
                            }
                            else {

                                LogFiles.logSync(context, "Error while sending data to server.");

                                // Reset the start-sync flag.
                                PosSession.getInstance(context).saveSyncSettings("StartSync", "0");

                                // The settings checkbox is unchecked only after the saved flag has
                                // been reset, so the UI matches the stored value.
                                SyncSettingsFragment.setStartSyncChecked(false);

                                if (shouldShowMessages) {
                                    sendStatus(false);

                                    hideSplashScreen();
                                }

                                return false;
                            }

                        }
                        else {

                            // Unlike a non-OK reply, an empty reply leaves StartSync and the
                            // settings checkbox as they are.
                            LogFiles.logSync(context, "Error while sending data to server.");

                            if (shouldShowMessages) {
                                sendStatus(false);

                                hideSplashScreen();
                            }

                            return true;

                        }
                    }
                    else {

                        // A null reply from the send request also leaves StartSync untouched.
                        LogFiles.logSync(context, "Error while sending data to server.");

                        if (shouldShowMessages) {
                            sendStatus(false);

                            hideSplashScreen();
                        }

                        return true;

                    }

                } catch (Exception ex) {

                    // Reset the start-sync flag.
                    PosSession.getInstance(context).saveSyncSettings("StartSync", "0");

                    // This catch handles failures after the table list has been read. The outer
                    // catch handles failures during the MAC check, the enterprise lookup, the key
                    // and the check request.
                    LogFiles.logSync(context, "Error while sending data to server to sync in.");

                    LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());

                    ex.printStackTrace();

                    // The settings checkbox is unchecked after StartSync is reset, in both catch
                    // blocks.
                    SyncSettingsFragment.setStartSyncChecked(false);

                    sendStatus(false);

                    if (shouldShowMessages) {
                        hideSplashScreen();
                    }

                    return false;
                }

            }
            else {

                LogFiles.logSync(context, "Client has nothing to sync in.");

                if (shouldShowMessages) {
                    sendStatus(false);

                    hideSplashScreen();
                }

                return true;

            }

        } catch (Exception e) {

            // Reset the start-sync flag.
            PosSession.getInstance(context).saveSyncSettings("StartSync", "0");

            LogFiles.logSync(context, "Error while sending data to server to sync in.");

            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());

            e.printStackTrace();

            // The outer catch keeps the same order: it resets the flag, logs, then updates the UI.
            SyncSettingsFragment.setStartSyncChecked(false);

            sendStatus(false);

            if (shouldShowMessages) {
                hideSplashScreen();
            }

            return false;

        }

    }
    // endregion

}
