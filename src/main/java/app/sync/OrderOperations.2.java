package app.sync;

import android.content.ContentValues;
import android.content.Context;

import br.com.torvelio.pdvdroid.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Moves POS comandas into the Orders and OrderProducts tables and loads comandas into the current
 * sale.
 */
public class OrderOperations {

    private static OrderOperations instance = null;
    private ArrayList<OrderPayment2> payments = new ArrayList<>();
    private Context context;
    private DatabaseHelper database;
    /**
     * Id of the comanda currently open; 0 means none.
     */
    private int orderId;
    private int documentLimit;
    private Order3 listener;

    /**
     * Updates the Orders row linked to the comanda with this id, or hands over to createOrder when
     * no row matches.
     */
    private void saveOrder(int orderId) {
        ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);

        for (PosOrder posOrder: orders) {
            if (posOrder.getIdPosOrder() == orderId) {
                if (posOrder.getSaleOrder() != null && !posOrder.getSaleOrder().isEmpty()) {
                    String condition = String.format("WHERE %s = %d AND %s = %d",
                            "IdEnterprise", posOrder.getIdEnterprise(),
                            "Code", posOrder.getSaleOrder());
                    ContentValues orderCv = database.queryFirstRow("Orders", condition);

                    if (orderCv != null) {
                        // createOrder stores its rows with Status 1, so only those rows are open
                        // to this rewrite. Any other status leaves the row untouched.
                        if (orderCv.getAsInteger("Status") == 1) {
                            ArrayList<ColumnValue> data = new ArrayList<>();
                            int paymentId = 0;

                            // The first payment of the comanda wins. Only when there are no
                            // payments at all is the method with the MN code used, and if no
                            // method has that code the id stays 0.
                            if (posOrder.getPayments() != null && posOrder.getPayments().size() > 0) {
                                paymentId = posOrder.getPayments().get(0).getPaymentId();
                            } else {
                                for (PaymentMethod item: PosSession.getInstance(context).getBranches()) {
                                    if (item.getCode() == PosConstants.PaymentMethod.MN.getCode()) {
                                        paymentId = item.getId();
                                        break;
                                    }
                                }
                            }

                            int idOrder = orderCv.getAsInteger("IdOrder");

                            // Payment is written only when the stored value differs from the
                            // chosen id.
                            if (orderCv.getAsInteger("Payment") != paymentId)
                                data.add(new ColumnValue("Payment", String.valueOf(paymentId)));

                            data.add(new ColumnValue("Client", posOrder.getClient()));
                            data.add(new ColumnValue("ClientDescription", posOrder.getClientDescription()));
                            data.add(new ColumnValue("TaxNumber", posOrder.getTaxNumber()));

                            // The comanda's own address is used only when address, neighborhood,
                            // city, state and zip code are all non-empty. Door number and
                            // complement are not checked and are copied as they are.
                            if (posOrder.getAddress() != null && !posOrder.getAddress().isEmpty() &&
                                    posOrder.getNeighborhood() != null && !posOrder.getNeighborhood().isEmpty() &&
                                    posOrder.getCity() != null && !posOrder.getCity().isEmpty() &&
                                    posOrder.getState() != null && !posOrder.getState().isEmpty() &&
                                    posOrder.getZipCode() != null && !posOrder.getZipCode().isEmpty()) {

                                data.add(new ColumnValue("Address", posOrder.getAddress()));
                                data.add(new ColumnValue("Neighborhood", posOrder.getNeighborhood()));
                                data.add(new ColumnValue("City", posOrder.getCity()));
                                data.add(new ColumnValue("ZipCode", posOrder.getZipCode()));
                                data.add(new ColumnValue("State", posOrder.getState()));
                                data.add(new ColumnValue("DoorNumber", posOrder.getDoorNumber()));
                                data.add(new ColumnValue("Complement", posOrder.getComplement()));
                                data.add(new ColumnValue("CityCode", String.valueOf(posOrder.getCityCode())));
                            } else {
                                // Incomplete address on the order: take it from the client's record
                                for (Organization organization: PosSession.getInstance(context).getOrganizations()) {
                                    // If no organization's code equals the client, no address
                                    // column is sent and the row keeps its stored address.
                                    if (organization.getCode().equals(posOrder.getClient())) {
                                        data.add(new ColumnValue("Address", organization.getAddress()));
                                        data.add(new ColumnValue("Neighborhood", organization.getNeighborhood()));
                                        data.add(new ColumnValue("City", organization.getCity()));
                                        data.add(new ColumnValue("ZipCode", organization.getZipCode()));
                                        data.add(new ColumnValue("State", organization.getState()));
                                        data.add(new ColumnValue("DoorNumber", organization.getDoorNumber()));
                                        data.add(new ColumnValue("Complement", organization.getComplement()));
                                        data.add(new ColumnValue("CityCode", String.valueOf(organization.getCityCode())));
                                        break;
                                    }
                                }
                            }

                            // The header is updated first. Then all product rows are deleted and
                            // re-inserted from the comanda, so lines removed there disappear here
                            // too.
                            database.updateById(idOrder, data, "Orders", "IdOrder", true);
                            database.deleteRow(idOrder, "OrderProducts", "IdOrder", true);

                            // The total is recomputed from the lines written below, so lines of
                            // 10.5 and 4.5 give 15.0. It is saved together with OrderStatus 0
                            // after the loop, so the header matches the new lines.
                            double total = 0;

                            for (OrderProduct2 item: posOrder.getProducts()) {
                                data = new ArrayList<>();
                                data.add(new ColumnValue("Code", item.getCode()));
                                data.add(new ColumnValue("Grill", item.getGrill()));
                                data.add(new ColumnValue("Description", item.getDescription()));
                                data.add(new ColumnValue("Type", String.valueOf(item.getType())));
                                data.add(new ColumnValue("UnitPrice", String.valueOf(item.getUnitPrice())));
                                data.add(new ColumnValue("Quantity", String.valueOf(item.getQuantity())));
                                data.add(new ColumnValue("TotalPrice", String.valueOf(item.getTotalPrice())));
                                data.add(new ColumnValue("CFOP", String.valueOf(item.getCfop())));
                                data.add(new ColumnValue("IdOrder", String.valueOf(idOrder)));

                                database.insertGetSequence(data, "OrderProducts", true);
                                total += item.getTotalPrice();
                            }

                            data = new ArrayList<>();
                            data.add(new ColumnValue("Total", String.valueOf(total)));
                            data.add(new ColumnValue("OrderStatus", String.valueOf(0)));
                            database.updateById(idOrder, data, "Orders", "IdOrder", true);
                        }
                        // Returns whenever an Orders row matched, whatever its Status, so an
                        // existing order is never inserted a second time. Only rows with Status 1
                        // get rewritten.
                        return;
                    }
                }

                // Goes on to createOrder only when the comanda has a client. The break stops at
                // the first comanda with this id.
                if (posOrder.getClient() != null && !posOrder.getClient().isEmpty())
                    createOrder(orderId);
                break;
            }
        }
    }

    private void createOrder(int orderId) {
        try {
            ArrayList<Organization> orgs = PosSession.getInstance(context).getOrganizations();

            for (PosOrder posOrder : PosSession.getInstance(context).getVisibleItems(-1)) {
                if (posOrder.getIdPosOrder() == orderId) {
                    // Only a comanda that already carries a non-empty sale order code is inserted.
                    // When called from saveOrder, that means the code is set but no Orders row
                    // matched it. A comanda without a code returns here with nothing written.
                    if (posOrder.getSaleOrder() != null && !posOrder.getSaleOrder().isEmpty()) {
                        int idEnterprise = PosSession.getInstance(context).getEnterpriseId();
                        String code = "";
                        double total;

                        // Next sequential order code of the enterprise
                        try {
                            // The code is the latest Code of this enterprise plus one, zero-padded
                            // to nine digits. A latest Code of "000000041" gives "000000042", and
                            // an empty latest Code gives "000000001". With no rows for the
                            // enterprise, or when the Code does not parse and the catch runs, the
                            // code stays empty.
                            int index = 0;
                            ArrayList<ContentValues> rows = database.queryRows("Orders", String.format("WHERE IdEnterprise = %d", idEnterprise));

                            if (rows.size() > 0) {
                                ArrayList<ContentValues> items = database.rawQueryRows(String.format("SELECT Code FROM Orders WHERE IdEnterprise = %d ORDER BY IdOrder DESC LIMIT 1", idEnterprise));

                                if (items != null && items.size() > 0) {
                                    String value = items.get(0).getAsString("Code");
                                    index = value != null  && !value.isEmpty() ? Integer.parseInt(value) : 0;
                                    index++;
                                }

                                // Reached only when the last-row query returned nothing, so the
                                // sequence starts at 1.
                                if (index == 0) index++;

                                code = String.format("%09d", index);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }

                        Order2 order = new Order2();
                        order.setCode(code);
                        order.setDate(new Date(System.currentTimeMillis()));

                        Integer paymentId = 0;

                        if (posOrder.getPayments() != null && posOrder.getPayments().size() > 0) {
                            paymentId = posOrder.getPayments().get(0).getPaymentId();
                        }

                        // Unlike saveOrder, this fallback also applies when a first payment exists
                        // but carries id 0. If no method has the MN code, the payment stays 0.
                        if (paymentId == 0) {
                            for (PaymentMethod item: PosSession.getInstance(context).getBranches()) {
                                if (item.getCode() == PosConstants.PaymentMethod.MN.getCode()) {
                                    paymentId = item.getId();
                                    break;
                                }
                            }
                        }

                        order.setPayment(paymentId);
                        order.setClientName(posOrder.getClient());
                        order.setClientDescription(posOrder.getClientDescription());
                        order.setTaxNumber(posOrder.getTaxNumber());
                        order.setTribute(0);

                        if (posOrder.getAddress() != null && !posOrder.getAddress().isEmpty() &&
                                posOrder.getNeighborhood() != null && !posOrder.getNeighborhood().isEmpty() &&
                                posOrder.getCity() != null && !posOrder.getCity().isEmpty() &&
                                posOrder.getState() != null && !posOrder.getState().isEmpty() &&
                                posOrder.getZipCode() != null && !posOrder.getZipCode().isEmpty()) {

                            order.setAddress(posOrder.getAddress());
                            order.setNeighborhood(posOrder.getNeighborhood());
                            order.setZipCode(posOrder.getZipCode());
                            order.setCity(posOrder.getCity());
                            order.setState(posOrder.getState());
                            order.setComplement(posOrder.getComplement());
                            order.setDoorNumber(posOrder.getDoorNumber());
                            order.setCityCode(posOrder.getCityCode());

                        } else {
                            // If no organization's code equals the client, the address fields of
                            // the new order stay unset.
                            for (Organization organization : orgs) {
                                if (organization.getCode().equals(posOrder.getClient())) {
                                    order.setAddress(organization.getAddress());
                                    order.setNeighborhood(organization.getNeighborhood());
                                    order.setZipCode(organization.getZipCode());
                                    order.setCity(organization.getCity());
                                    order.setState(organization.getState());
                                    order.setComplement(organization.getComplement());
                                    order.setDoorNumber(organization.getDoorNumber());
                                    order.setCityCode(organization.getCityCode());
                                    break;
                                }
                            }
                        }

                        order.setIdEnterprise(posOrder.getIdEnterprise());

                        // A driver of 0 means none. Otherwise Seller2 gets the code of the
                        // organization whose id equals the driver, or stays unset if no
                        // organization has that id.
                        if (posOrder.getDriver() != 0) {
                            for (Organization organization: orgs) {
                                if (organization.getIdOrganization() == posOrder.getDriver()) {
                                    order.setSeller2(organization.getCode());
                                    break;
                                }
                            }
                        }

                        // The internal observation names the comanda code and its date in
                        // dd/MM/yyyy.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                        order.setInternalObservations(String.format("Pedido criado via comanda/delivery %s de  %s.",
                                posOrder.getCode(), sdf.format(posOrder.getDate())));

                        ArrayList<OrderProduct3> items = new ArrayList<>();

                        total = 0;

                        for (OrderProduct2 orderProduct: posOrder.getProducts()) {
                            OrderProduct3 item = new OrderProduct3();
                            item.setCode(orderProduct.getCode());
                            item.setGrill(orderProduct.getGrill());
                            item.setDescription(orderProduct.getDescription());
                            item.setType(orderProduct.getType());
                            item.setUnitPrice(orderProduct.getUnitPrice());
                            item.setQuantity(orderProduct.getQuantity());
                            item.setTotalPrice(orderProduct.getTotalPrice());
                            item.setCfop(orderProduct.getCfop());

                            items.add(item);

                            total += orderProduct.getTotalPrice();
                        }

                        order.setItems(items);

                        ArrayList<ContentValues> orderLogs = database.queryRows("POSOrdersLogs", String.format("WHERE %s = %d",
                                "IdEnterprise", posOrder.getIdEnterprise()));

                        if (orderLogs.size() > 0) {
                            order.setInternalObservations(order.getInternalObservations() + "\n");

                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                            // Append each colored log entry as "time status - email"
                            for (ContentValues cv: orderLogs) {
                                // Log rows without a color are left out of the observations.
                                if (cv.getAsString("Color") == null || cv.getAsString("Color").isEmpty())
                                    continue;

                                try {
                                    // A null or "0" date leaves date null. Formatting then throws,
                                    // and the catch drops only that entry and keeps the rest.
                                    // Dates are read as dd/MM/yyyy HH:mm, and only the HH:mm part
                                    // is shown.
                                    Date date = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? dateFormat.parse(cv.getAsString("Date")) : null;
                                    String dateStr = new SimpleDateFormat("HH:mm").format(date);

                                    order.setInternalObservations(order.getInternalObservations() + "\n");
                                    order.setInternalObservations(order.getInternalObservations() +
                                            String.format("%s %s - %s", dateStr, cv.getAsString("Status"), cv.getAsString("Email")));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Paid equals the total and Status is 1. saveOrder later rewrites only
                        // rows with Status 1.
                        order.setTotal(total);
                        order.setOrderStatus(0);
                        order.setStatus(1);
                        order.setPaid(total);

                        ArrayList<ColumnValue> data;
                        SimpleDateFormat sdfTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        data = new ArrayList<>();
                        data.add(new ColumnValue("Code", order.getCode()));
                        data.add(new ColumnValue("Client", order.getClientName()));
                        data.add(new ColumnValue("ClientDescription", order.getClientDescription()));
                        data.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
                        data.add(new ColumnValue("Date", sdfTime.format(order.getDate())));
                        data.add(new ColumnValue("Address", order.getAddress()));
                        data.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
                        data.add(new ColumnValue("City", order.getCity()));
                        data.add(new ColumnValue("ZipCode", order.getZipCode()));
                        data.add(new ColumnValue("State", order.getState()));
                        data.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
                        data.add(new ColumnValue("Complement", order.getComplement()));
                        data.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
                        data.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
                        data.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
                        data.add(new ColumnValue("Tribute", String.valueOf(order.getTribute())));
                        data.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
                        data.add(new ColumnValue("Paid", String.valueOf(order.getPaid())));
                        data.add(new ColumnValue("Balance", String.valueOf(order.getBalance())));
                        data.add(new ColumnValue("InternalObservations", order.getInternalObservations()));
                        data.add(new ColumnValue("ExternalObservations", order.getExternalObservations()));
                        data.add(new ColumnValue("Status", String.valueOf(order.getStatus())));
                        data.add(new ColumnValue("Seller2", order.getSeller2()));
                        // The row is stored under the session's enterprise, the same one the code
                        // sequence was read from. The order object holds the comanda's enterprise
                        // instead.
                        data.add(new ColumnValue("IdEnterprise", String.valueOf(idEnterprise)));

                        // The new IdOrder links every product row inserted below.
                        int id = database.insertGetSequence(data, "Orders", true);
                        order.setId(id);

                        for (OrderProduct3 orderProduct: order.getItems()) {
                            data = new ArrayList<>();
                            data.add(new ColumnValue("Code", orderProduct.getCode()));
                            data.add(new ColumnValue("Grill", orderProduct.getGrill()));
                            data.add(new ColumnValue("Description", orderProduct.getDescription()));
                            data.add(new ColumnValue("Type", String.valueOf(orderProduct.getType())));
                            data.add(new ColumnValue("UnitPrice", String.valueOf(orderProduct.getUnitPrice())));
                            data.add(new ColumnValue("Quantity", String.valueOf(orderProduct.getQuantity())));
                            data.add(new ColumnValue("TotalPrice", String.valueOf(orderProduct.getTotalPrice())));
                            data.add(new ColumnValue("CFOP", String.valueOf(orderProduct.getCfop())));
                            data.add(new ColumnValue("IdOrder", String.valueOf(id)));

                            database.insertGetSequence(data, "OrderProducts", true);
                        }

                        posOrder.setSaleOrder(order.getCode());

                        data = new ArrayList<>();
                        data.add(new ColumnValue("SaleOrder", posOrder.getSaleOrder()));

                        // Delivery comandas also get a log row with status "Vendas Pedido" that
                        // carries the new sale order code.
                        if (posOrder.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()) {
                            DeliveryLog log = new DeliveryLog();
                            log.setDate(new Date(System.currentTimeMillis()));
                            log.setUserEmail(PosSession.getInstance(context).getUserEmail());
                            log.setStatus("Vendas Pedido");
                            log.setIdLog(posOrder.getIdLog());
                            log.setIdPosOrder(posOrder.getIdPosOrder());
                            log.setIdEnterprise(posOrder.getIdEnterprise());
                            log.setClient(posOrder.getClient());
                            log.setDriver(posOrder.getDriver());
                            log.setSaleOrder(posOrder.getSaleOrder());

                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                            data = new ArrayList<>();
                            data.add(new ColumnValue("Date", sdf2.format(log.getDate())));
                            data.add(new ColumnValue("Email", log.getEmail()));
                            data.add(new ColumnValue("Status", log.getStatus()));
                            data.add(new ColumnValue("IdLog", String.valueOf(log.getIdLog())));
                            data.add(new ColumnValue("IdPosOrder", String.valueOf(log.getIdPosOrder())));
                            data.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
                            data.add(new ColumnValue("Client", log.getClient()));
                            data.add(new ColumnValue("Driver", String.valueOf(log.getDriver())));
                            data.add(new ColumnValue("SaleOrder", log.getSaleOrder()));

                            database.insertGetSequence(data, "POSOrdersLogs", true);
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogFiles.writeCrashLog(context, "OrdersOperations", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * With a positive id, resets the session and loads that comanda's customer, payments and items
     * into the sale, then returns its header data. With id 0 or below, releases the open comanda
     * and clears the state. Returns null when closing, and also when no visible comanda has the
     * id, by which point the session has already been reset.
     */
    public Order3 openComanda(int id) {
        // Remember the order that was open before this call
        if (orderId != 0 && documentLimit == 0) {
            documentLimit = orderId;
        }

        // The session and the customer are reset before the search, so an unknown id leaves an
        // empty sale.
        PosSession.getInstance(context).setDeviceListener(null);
        PosSession.getInstance(context).initSession();

        PaymentProcessor.getInstance(context).setCustomer(null);

        if (id > 0) {
            for (PosOrder item: PosSession.getInstance(context).getVisibleItems(-1)) {
                if (item.getIdPosOrder() == id) {
                    orderId = item.getIdPosOrder();

                    String client = item.getTaxNumber();
                    String clientDesc = item.getClientDescription();
                    String clientNumber = item.getClient();
                    String date = "";

                    // && binds tighter than ||, so a customer matches either by a non-empty Number
                    // equal to the tax number or by a non-empty Code equal to the client number.
                    // The first match is taken.
                    if ((client != null && !client.isEmpty()) || (clientNumber != null && !clientNumber.isEmpty())) {
                        for (Organization organization: PosSession.getInstance(context).getOrganizations()) {
                            if (organization.getNumber() != null && !organization.getNumber().isEmpty() &&
                                    organization.getNumber().equals(client) ||
                                    (organization.getCode() != null && !organization.getCode().isEmpty() &&
                                            organization.getCode().equals(clientNumber))) {
                                PaymentProcessor.getInstance(context).setCustomer(organization);
                                PaymentProcessor.getInstance(context).saveCustomer(organization, "");
                                break;
                            }
                        }
                    }

                    String limit = FormatUtils.formatDecimal(item.getCredit(), PosSession.getInstance(context).getSettingsLimit());
                    String credit = context.getResources().getString(R.string.AddCredit);
                    String accrued = context.getResources().getString(R.string.CurrentCredit);
                    String code = item.getAlternateCode();

                    // When there is credit, the shown code carries the formatted credit: an
                    // alternate code "12" with a limit "50.00" gives "12 [50.00]".
                    if (item.getCredit() != 0) {
                        code = String.format("%s [%s]", item.getAlternateCode(), limit);
                    }

                    if (item.getOrderStatus() == PosConstants.ActivationState.CREDIT.getCode()) {
                        credit = context.getResources().getString(R.string.AddPrePaid);
                        accrued = context.getResources().getString(R.string.CurrentPrePaid);
                    }

                    // Payments kept from an earlier opening are restored first. Then the comanda's
                    // payment method is set to the credit value, or appended if it is absent. The
                    // resulting list is kept in payments for the next opening.
                    if (item.getPayment() != 0 && item.getCredit() != 0) {
                        if (payments != null && payments.size() > 0)
                            PosSession.getInstance(context).getSale().setPayments(payments);

                        boolean found = false;

                        for (OrderPayment2 orderPayment: PosSession.getInstance(context).getSale().getPayments()) {
                            if (orderPayment.getPayment() == item.getPayment()) {
                                orderPayment.setValue(item.getCredit());
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            OrderPayment2 orderPayment = new OrderPayment2();
                            orderPayment.setPayment(item.getPayment());
                            orderPayment.setValue(item.getCredit());
                            PosSession.getInstance(context).getSale().getPayments().add(orderPayment);
                        }

                        payments = PosSession.getInstance(context).getSale().getPayments();
                    } else {
                        payments = new ArrayList<>();
                    }

                    // This runs after the credit step, so when the comanda has its own payments
                    // they replace the sale's list. The payments field still keeps the earlier
                    // list.
                    if (item.getPayments() != null && item.getPayments().size() > 0) {
                        ArrayList<OrderPayment2> newList = new ArrayList<>();

                        for (OrderPayment orderPayment: item.getPayments()) {
                            newList.add(new OrderPayment2(orderPayment.getPaymentId(),
                                    orderPayment.getValue()));
                        }

                        PosSession.getInstance(context).getSale().setPayments(newList);
                    }

                    if (item.getProducts() != null && item.getProducts().size() > 0) {
                        ArrayList<SaleItem> items = new ArrayList<>();

                        for (OrderProduct2 orderProduct: item.getProducts()) {
                            SaleItem product = new SaleItem();
                            product.setCode(orderProduct.getCode());
                            product.setGrill(orderProduct.getGrill());
                            product.setDescription(orderProduct.getDescription());
                            product.setType(orderProduct.getType());
                            product.setUnitPrice(orderProduct.getUnitPrice());
                            product.setQuantity(orderProduct.getQuantity());
                            product.setTotalPrice(orderProduct.getTotalPrice());
                            product.setTaxValue1(orderProduct.getTaxValue1());
                            product.setTaxValue1Calc(orderProduct.getTaxValue1Calc());
                            product.setTaxValue1Part(orderProduct.getTaxValue1Part());
                            product.setTaxValue2(orderProduct.getTaxValue2());
                            product.setTaxValue2Calc(orderProduct.getTaxValue2Calc());
                            product.setTaxValue2Part(orderProduct.getTaxValue2Part());
                            product.setTaxValue3(orderProduct.getTaxValue3());
                            product.setTaxValue3Calc(orderProduct.getTaxValue3Calc());
                            product.setTaxValue3Part(orderProduct.getTaxValue3Part());
                            product.setTaxValue4(orderProduct.getTaxValue4());
                            product.setTaxValue4Calc(orderProduct.getTaxValue4Calc());
                            product.setTaxValue4Part(orderProduct.getTaxValue4Part());
                            product.setDiscountUser(orderProduct.getDiscountUser());
                            product.setDiscountUserPercentage(orderProduct.getDiscountUserPercentage());
                            product.setDiscount(orderProduct.getDiscount());
                            product.setDiscountType(orderProduct.getDiscountType());
                            product.setDiscountPercentage(orderProduct.getDiscountPercentage());
                            product.setAddition(orderProduct.getAddition());
                            product.setAdditionPercentage(orderProduct.getAdditionPercentage());
                            product.setCfop(orderProduct.getCfop());
                            // The printed state maps to selected, and tempId maps to the sale
                            // sequence.
                            product.setSelected(orderProduct.isPrinted());
                            product.setSequence(orderProduct.getTempId());
                            product.setObservations(orderProduct.getObservations());
                            product.setOptions(orderProduct.getOptions());
                            product.setIdProduct(orderProduct.getIdPosProduct());

                            items.add(product);
                        }

                        PosSession.getInstance(context).getSale().setItems(items);
                    }

                    return new Order3(item.getIdPosOrder(), code, limit,
                            item.getPayment(), client, clientNumber, clientDesc, item.getOrderStatus(),
                            item.getType(), credit, accrued, date, item.isCollect(),
                            item.isDriveThru(), item.getSeller());
                }
            }
        } else {
            // tempType stays 0 if the comanda is no longer visible, and the release event is still
            // raised with it.
            int currentId = orderId;

            if (currentId > 0) {
                releaseOrder(currentId);

                int tempType = 0;

                for (PosOrder posOrder: PosSession.getInstance(context).getVisibleItems(-1)) {
                    if (posOrder.getIdPosOrder() == currentId) {
                        tempType = posOrder.getType();
                        break;
                    }
                }

                PaymentProcessor.getInstance(context).runEvent("ReleaseOrder", tempType, currentId);
            }

            // id is never positive in this branch, so any stored positive value is cleared here.
            if (documentLimit > 0 && documentLimit != id) {
                documentLimit = 0;
            }

            orderId = 0;
            payments = new ArrayList<>();
            listener = null;
        }

        return null;
    }

}
