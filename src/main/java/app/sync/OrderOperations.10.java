package app.sync;

import android.content.Context;
import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Moves an order, or the current sale, into a free order slot. The slot is chosen by status and
 * order type, and its rows are written to the order, product, payment and log tables.
 */
public class OrderOperations {
    /**
     * All writes in this class go through this helper and are addressed by table name and key
     * column.
     */
    private DatabaseHelper database;
    private Context context;
    private int documentLimit;

    /**
     * Push order process.
     *
     * @param orderId      the id of the order to push, or 0 or less to push the current sale
     * @param pushPopType  the type of the empty order to push into, -1 for the pushpop type
     *
     * @return true once the order has been pushed or hidden
     *
     * @throws Exception if the partner check fails or no empty order of the type is available
     */
    public boolean pushOrder(int orderId, int pushPopType) throws Exception {
        //check for content control workflow
        if (!PosSession.getInstance(context).isLoaded()) {
            // The toast and the thrown exception carry the same message, so the user sees it and
            // the caller receives it. Nothing has been read or written yet at this point.
            ViewUtils.showToast(context, context.getString(R.string.error_partner), Toast.LENGTH_SHORT);
            throw new Exception(context.getResources().getString(R.string.error_partner));
        }

        //init
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        //get visible orders
        ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);

        // Stays null until a free slot is found. Every path that continues past the search needs
        // it set, so a missing slot is always thrown rather than carried on.
        PosOrder emptyOrder = null;
        // There are two modes. With -1 or the pushpop code, the order goes into a pushpop slot
        // that becomes enabled. With any other type, the order is either hidden in place when it
        // already has that type, or moved into a disabled slot of that type.
        if (pushPopType == -1 || pushPopType == PosConstants.OrderType.PUSH_POP.getCode()) {
            //find an empty order of the pushpop type (-1 = default pushpop type)
            for (PosOrder order : orders) {
                // Only disabled orders count as empty slots. The first one in the order returned
                // by getVisibleItems is used.
                if (order.getStatus() == PosConstants.ActivationState.DISABLED.getCode()) {
                    // With -1 the type is compared to the pushpop code. In the other case
                    // pushPopType already equals that code, so both cases pick the same kind of
                    // slot.
                    if (pushPopType == -1) {
                        if (order.getOrderType() == PosConstants.OrderType.PUSH_POP.getCode()) {
                            emptyOrder = order;
                            break;
                        }
                    } else if (order.getOrderType() == pushPopType) {
                        emptyOrder = order;
                        break;
                    }
                }
            }

            //if not found, fail
            if (emptyOrder == null) {
                // Thrown before anything is written, so a missing slot leaves the database and the
                // session untouched.
                ViewUtils.showToast(context, context.getResources().getString(R.string.CreatePushPopOrderNoOrdersAvailableError), Toast.LENGTH_SHORT);
                throw new Exception(context.getResources().getString(R.string.CreatePushPopOrderNoOrdersAvailableError));
            }

            // A positive id moves an existing order into the slot. Zero or less pushes the current
            // sale from the session instead.
            if (orderId > 0) {
                //push order and empty current order
                for (PosOrder order : orders) {
                    // If no visible order has this id, the loop ends without copying anything. The
                    // method still goes on to write the sales log and reset the session.
                    if (order.getId() == orderId) {
                        // A null product or payment list is treated as empty, so the copy loops
                        // insert nothing. These variables hold the source's own lists; replacing
                        // the lists on the order later does not empty them.
                        ArrayList<OrderProduct2> orderProducts = order.getProducts() != null ? order.getProducts() : new ArrayList<>();
                        ArrayList<OrderPayment> orderPayments = order.getPayments() != null ? order.getPayments() : new ArrayList<>();

                        //set status
                        emptyOrder.setStatus(PosConstants.ActivationState.ENABLED.getCode());
                        emptyOrder.setDate(new Date(System.currentTimeMillis()));

                        //copy order data to empty order
                        emptyOrder.setTotal(order.getTotal());
                        emptyOrder.setDiscount(order.getDiscount());
                        emptyOrder.setAddition(order.getAddition());
                        emptyOrder.setCredit(order.getCredit());
                        emptyOrder.setPayment(order.getPayment());
                        emptyOrder.setClient(order.getClient());
                        emptyOrder.setClientDescription(order.getClientDescription());
                        emptyOrder.setTaxNumber(order.getTaxNumber());
                        emptyOrder.setDriver(order.getDriver());
                        emptyOrder.setSeller(order.getSeller());
                        // References, charge, transaction and log ids are moved rather than
                        // shared. The source is cleared of them below, so after the push only the
                        // slot carries them.
                        emptyOrder.setReferenceId(order.getReferenceId());
                        emptyOrder.setShortReference(order.getShortReference());
                        emptyOrder.setDiscountVoucher(order.getDiscountVoucher());
                        emptyOrder.setAddress(order.getAddress());
                        emptyOrder.setNeighborhood(order.getNeighborhood());
                        emptyOrder.setCity(order.getCity());
                        emptyOrder.setZipCode(order.getZipCode());
                        emptyOrder.setState(order.getState());
                        emptyOrder.setDoorNumber(order.getDoorNumber());
                        emptyOrder.setComplement(order.getComplement());
                        emptyOrder.setCityCode(order.getCityCode());
                        emptyOrder.setPhoneNumber(order.getPhoneNumber());
                        emptyOrder.setObservations(order.getObservations());
                        emptyOrder.setChargeId(order.getChargeId());
                        emptyOrder.setSaleOrder(order.getSaleOrder());
                        emptyOrder.setLogId(order.getLogId());
                        emptyOrder.setLatitude(order.getLatitude());
                        emptyOrder.setLongitude(order.getLongitude());
                        emptyOrder.setCollect(order.isCollect());
                        emptyOrder.setPrebillPrinted(order.isPrebillPrinted());
                        emptyOrder.setDriveThru(order.isDriveThru());
                        emptyOrder.setCarInfo(order.getCarInfo());
                        emptyOrder.setTransactionId(order.getTransactionId());
                        emptyOrder.setOriginalOrderId(order.getOriginalOrderId());
                        emptyOrder.setDescription(order.getDescription());
                        emptyOrder.setMainDescription(order.getMainDescription());
                        emptyOrder.setLocked(order.isLocked());

                        //update order record
                        ArrayList<ColumnValue> fields = new ArrayList<>();
                        // The stored Date is formatted from the source order's date, not from the
                        // time just set on the slot object.
                        fields.add(new ColumnValue("Date", dateFormat.format(order.getDate())));
                        // Every column is read back from the slot after the copy above. A field
                        // added to the copy has to be added here, to the reset of the source, and
                        // to the source's update, or the row and the object drift apart.
                        fields.add(new ColumnValue("Client", emptyOrder.getClient()));
                        fields.add(new ColumnValue("ClientDescription", emptyOrder.getClientDescription()));
                        fields.add(new ColumnValue("TaxNumber", emptyOrder.getTaxNumber()));
                        fields.add(new ColumnValue("Discount", String.valueOf(emptyOrder.getDiscount())));
                        fields.add(new ColumnValue("Total", String.valueOf(emptyOrder.getTotal())));
                        fields.add(new ColumnValue("Credit", String.valueOf(emptyOrder.getCredit())));
                        fields.add(new ColumnValue("OrderStatus", String.valueOf(emptyOrder.getStatus())));
                        fields.add(new ColumnValue("Payment", String.valueOf(emptyOrder.getPayment())));
                        fields.add(new ColumnValue("Driver", String.valueOf(emptyOrder.getDriver())));
                        fields.add(new ColumnValue("Seller", emptyOrder.getSeller()));
                        fields.add(new ColumnValue("Addition", String.valueOf(emptyOrder.getAddition())));
                        fields.add(new ColumnValue("ReferenceId", emptyOrder.getReferenceId()));
                        fields.add(new ColumnValue("Address", emptyOrder.getAddress()));
                        fields.add(new ColumnValue("Neighborhood", emptyOrder.getNeighborhood()));
                        fields.add(new ColumnValue("City", emptyOrder.getCity()));
                        fields.add(new ColumnValue("ZipCode", emptyOrder.getZipCode()));
                        fields.add(new ColumnValue("State", emptyOrder.getState()));
                        fields.add(new ColumnValue("DoorNumber", emptyOrder.getDoorNumber()));
                        fields.add(new ColumnValue("Complement", emptyOrder.getComplement()));
                        fields.add(new ColumnValue("CityCode", String.valueOf(emptyOrder.getCityCode())));
                        fields.add(new ColumnValue("PhoneNumber", emptyOrder.getPhoneNumber()));
                        fields.add(new ColumnValue("Observations", emptyOrder.getObservations()));
                        fields.add(new ColumnValue("ChargeId", emptyOrder.getChargeId()));
                        fields.add(new ColumnValue("DiscountVoucher", String.valueOf(emptyOrder.getDiscountVoucher())));
                        fields.add(new ColumnValue("SaleOrder", emptyOrder.getSaleOrder()));
                        fields.add(new ColumnValue("IdLog", String.valueOf(emptyOrder.getLogId())));
                        fields.add(new ColumnValue("Latitude", emptyOrder.getLatitude()));
                        fields.add(new ColumnValue("Longitude", emptyOrder.getLongitude()));
                        // Booleans are written as 1 or 0. Numbers and ids go through
                        // String.valueOf, so a zero id is written as "0", not left out.
                        fields.add(new ColumnValue("Collect", String.valueOf(emptyOrder.isCollect() ? 1: 0)));
                        fields.add(new ColumnValue("PrebillPrinted", String.valueOf(emptyOrder.isPrebillPrinted() ? 1: 0)));
                        fields.add(new ColumnValue("DriveThru", String.valueOf(emptyOrder.isDriveThru() ? 1: 0)));
                        fields.add(new ColumnValue("CarInfo", emptyOrder.getCarInfo()));
                        fields.add(new ColumnValue("TransactionId", String.valueOf(emptyOrder.getTransactionId())));
                        fields.add(new ColumnValue("ShortReference", emptyOrder.getShortReference()));
                        fields.add(new ColumnValue("OriginalOrderId", String.valueOf(emptyOrder.getOriginalOrderId())));
                        fields.add(new ColumnValue("Description", emptyOrder.getDescription()));
                        fields.add(new ColumnValue("MainDescription", emptyOrder.getMainDescription()));
                        fields.add(new ColumnValue("Locked", String.valueOf(emptyOrder.isLocked() ? 1: 0)));
                        // The update is keyed by IdPosOrder and changes only the slot's row. The
                        // source row is rewritten separately further down.
                        database.update(emptyOrder.getId(), fields, "POSOrders", "IdPosOrder", true);

                        //populate order products
                        for (OrderProduct2 orderProduct : orderProducts) {
                            //clone order product, else downstream issues may occur (usually due to id collision)
                            OrderProduct2 cloneProduct = new OrderProduct2();
                            cloneProduct.setCode(orderProduct.getCode());
                            cloneProduct.setDescription(orderProduct.getDescription());
                            cloneProduct.setType(orderProduct.getType());
                            cloneProduct.setUnitPrice(orderProduct.getUnitPrice());
                            cloneProduct.setQuantity(orderProduct.getQuantity());
                            cloneProduct.setTotalPrice(orderProduct.getTotalPrice());
                            cloneProduct.setDiscount(orderProduct.getDiscount());
                            cloneProduct.setDiscountType(orderProduct.getDiscountType());
                            cloneProduct.setCfop(orderProduct.getCfop());
                            cloneProduct.setPrinted(orderProduct.isPrinted());
                            // TempId is carried over unchanged, so the clone keeps the temporary
                            // id it had in the source order.
                            cloneProduct.setTempId(orderProduct.getTempId());
                            cloneProduct.setObservations(orderProduct.getObservations());
                            cloneProduct.setOptions(orderProduct.getOptions());
                            cloneProduct.setProductId(orderProduct.getProductId());
                            cloneProduct.setGrill(orderProduct.getGrill());
                            cloneProduct.setDiscountPercentage(orderProduct.getDiscountPercentage());
                            cloneProduct.setAddition(orderProduct.getAddition());
                            cloneProduct.setAdditionPercentage(orderProduct.getAdditionPercentage());
                            cloneProduct.setDiscountUserPercentage(orderProduct.getDiscountUserPercentage());
                            cloneProduct.setDiscountUser(orderProduct.getDiscountUser());
                            cloneProduct.setTaxValue1(orderProduct.getTaxValue1());
                            cloneProduct.setTaxValue1Calc(orderProduct.getTaxValue1Calc());
                            cloneProduct.setTaxValue1Part(orderProduct.getTaxValue1Part());
                            cloneProduct.setTaxValue2(orderProduct.getTaxValue2());
                            cloneProduct.setTaxValue2Calc(orderProduct.getTaxValue2Calc());
                            cloneProduct.setTaxValue2Part(orderProduct.getTaxValue2Part());
                            cloneProduct.setTaxValue3(orderProduct.getTaxValue3());
                            cloneProduct.setTaxValue3Calc(orderProduct.getTaxValue3Calc());
                            cloneProduct.setTaxValue3Part(orderProduct.getTaxValue3Part());
                            cloneProduct.setTaxValue4(orderProduct.getTaxValue4());
                            cloneProduct.setTaxValue4Calc(orderProduct.getTaxValue4Calc());
                            cloneProduct.setTaxValue4Part(orderProduct.getTaxValue4Part());
                            // Pointing the clone at the slot's id is what makes the inserted row
                            // belong to the slot instead of the source.
                            cloneProduct.setOrderId(emptyOrder.getId());

                            //add to dataset
                            ArrayList<ColumnValue> rowFields = new ArrayList<>();
                            rowFields.add(new ColumnValue("Code", cloneProduct.getCode()));
                            // Null text columns are left out of the product insert, unlike the
                            // order update, which passes them through.
                            if (cloneProduct.getDescription() != null) rowFields.add(new ColumnValue("Description", cloneProduct.getDescription()));
                            rowFields.add(new ColumnValue("Type", String.valueOf(cloneProduct.getType())));
                            rowFields.add(new ColumnValue("UnitPrice", String.valueOf(cloneProduct.getUnitPrice())));
                            rowFields.add(new ColumnValue("Quantity", String.valueOf(cloneProduct.getQuantity())));
                            rowFields.add(new ColumnValue("TotalPrice", String.valueOf(cloneProduct.getTotalPrice())));
                            rowFields.add(new ColumnValue("Discount", String.valueOf(cloneProduct.getDiscount())));
                            rowFields.add(new ColumnValue("DiscountType", String.valueOf(cloneProduct.getDiscountType())));
                            rowFields.add(new ColumnValue("CFOP", String.valueOf(cloneProduct.getCfop())));
                            rowFields.add(new ColumnValue("Printed", String.valueOf(cloneProduct.isPrinted() ? 1: 0)));
                            rowFields.add(new ColumnValue("TempId", String.valueOf(cloneProduct.getTempId())));
                            if (cloneProduct.getObservations() != null) rowFields.add(new ColumnValue("Observations", cloneProduct.getObservations()));
                            rowFields.add(new ColumnValue("IdPosProduct", String.valueOf(cloneProduct.getProductId())));
                            if (cloneProduct.getGrill() != null) rowFields.add(new ColumnValue("Grill", cloneProduct.getGrill()));
                            rowFields.add(new ColumnValue("DiscountPercentage", String.valueOf(cloneProduct.getDiscountPercentage())));
                            rowFields.add(new ColumnValue("Addition", String.valueOf(cloneProduct.getAddition())));
                            rowFields.add(new ColumnValue("AdditionPercentage", String.valueOf(cloneProduct.getAdditionPercentage())));
                            rowFields.add(new ColumnValue("DiscountUserPercentage", String.valueOf(cloneProduct.getDiscountUserPercentage())));
                            rowFields.add(new ColumnValue("DiscountUser", String.valueOf(cloneProduct.getDiscountUser())));
                            rowFields.add(new ColumnValue("TaxValue1", String.valueOf(cloneProduct.getTaxValue1())));
                            rowFields.add(new ColumnValue("TaxValue1Calc", String.valueOf(cloneProduct.getTaxValue1Calc())));
                            rowFields.add(new ColumnValue("TaxValue1Part", String.valueOf(cloneProduct.getTaxValue1Part())));
                            rowFields.add(new ColumnValue("TaxValue2", String.valueOf(cloneProduct.getTaxValue2())));
                            rowFields.add(new ColumnValue("TaxValue2Calc", String.valueOf(cloneProduct.getTaxValue2Calc())));
                            rowFields.add(new ColumnValue("TaxValue2Part", String.valueOf(cloneProduct.getTaxValue2Part())));
                            rowFields.add(new ColumnValue("TaxValue3", String.valueOf(cloneProduct.getTaxValue3())));
                            rowFields.add(new ColumnValue("TaxValue3Calc", String.valueOf(cloneProduct.getTaxValue3Calc())));
                            rowFields.add(new ColumnValue("TaxValue3Part", String.valueOf(cloneProduct.getTaxValue3Part())));
                            rowFields.add(new ColumnValue("TaxValue4", String.valueOf(cloneProduct.getTaxValue4())));
                            rowFields.add(new ColumnValue("TaxValue4Calc", String.valueOf(cloneProduct.getTaxValue4Calc())));
                            rowFields.add(new ColumnValue("TaxValue4Part", String.valueOf(cloneProduct.getTaxValue4Part())));
                            if (cloneProduct.getOptions() != null) rowFields.add(new ColumnValue("Options", cloneProduct.getOptions()));
                            // IdPosOrder comes from the clone, which now holds the slot's id, so
                            // the new row is attached to the slot.
                            rowFields.add(new ColumnValue("IdPosOrder", String.valueOf(cloneProduct.getOrderId())));
                            cloneProduct.setProductId(database.insert(rowFields, "POSOrdersProducts", true));

                            // This relies on the slot already holding a non-null product list.
                            // This branch does not replace it, so the clones are appended to
                            // whatever the list held.
                            emptyOrder.getProducts().add(cloneProduct);
                        }

                        //populate order payments
                        for (OrderPayment orderPayment : orderPayments) {
                            // A new payment object is built rather than reusing the source's, so
                            // it gets its own id from the insert.
                            OrderPayment paymentClone = new OrderPayment();
                            paymentClone.setPayment(orderPayment.getPayment());
                            paymentClone.setValue(orderPayment.getValue());
                            paymentClone.setOrderId(emptyOrder.getId());
                            //update dataset
                            ArrayList<ColumnValue> fields2 = new ArrayList<>();
                            fields2.add(new ColumnValue("Payment", String.valueOf(paymentClone.getPayment())));
                            // Only this column name carries its own quotes; the same spelling is
                            // used in every payment insert in this method.
                            fields2.add(new ColumnValue("'Value'", String.valueOf(paymentClone.getValue())));
                            fields2.add(new ColumnValue("IdPosOrder", String.valueOf(paymentClone.getOrderId())));
                            paymentClone.setId(database.insert(fields2, "POSOrdersPayments", true));

                            // As with products, this appends to the slot's existing payment list,
                            // which must not be null.
                            emptyOrder.getPayments().add(paymentClone);
                        }

                        //clean full order
                        database.delete(order.getId(), "POSOrdersProducts", "IdPosOrder", true);
                        database.delete(order.getId(), "POSOrdersPayments", "IdPosOrder", true);
                        // The lists are replaced, not cleared, so the orderProducts and
                        // orderPayments references taken above still hold the old items.
                        order.setProducts(new ArrayList<>());
                        order.setPayments(new ArrayList<>());
                        //clean
                        order.setStatus(PosConstants.ActivationState.DISABLED.getCode());
                        order.setDate(new Date(System.currentTimeMillis()));
                        // Resetting to zero, null and false returns the source to the disabled,
                        // empty state that the slot search treats as free. Its order type is never
                        // changed, so it becomes a free slot of its own type again.
                        order.setTotal(0.0);
                        order.setDiscount(0.0);
                        order.setAddition(0.0);
                        order.setCredit(0.0);
                        order.setPayment(0);
                        order.setClient(null);
                        order.setClientDescription(null);
                        order.setTaxNumber(null);
                        order.setDriver(0);
                        order.setSeller(null);
                        order.setReferenceId(null);
                        order.setShortReference(null);
                        order.setDiscountVoucher(0.0);
                        order.setAddress(null);
                        order.setNeighborhood(null);
                        order.setCity(null);
                        order.setZipCode(null);
                        order.setState(null);
                        order.setDoorNumber(null);
                        order.setComplement(null);
                        order.setCityCode(0);
                        order.setPhoneNumber(null);
                        order.setObservations(null);
                        order.setChargeId(null);
                        order.setSaleOrder(null);
                        order.setLogId(0);
                        order.setLatitude(null);
                        order.setLongitude(null);
                        order.setCollect(false);
                        order.setPrebillPrinted(false);
                        order.setDriveThru(false);
                        order.setCarInfo(null);
                        order.setTransactionId(0);
                        order.setOriginalOrderId(0);
                        //restore the description from the main description
                        if (order.getMainDescription() != null && !order.getMainDescription().isEmpty()) {
                            // The description is restored from the main description only when one
                            // is set. Otherwise the current description stays.
                            order.setDescription(order.getMainDescription());
                        }
                        // Main description is cleared after the restore, so a later push of this
                        // order starts from its own description.
                        order.setMainDescription(null);
                        order.setLocked(false);

                        //update clean order
                        ArrayList<ColumnValue> fields2 = new ArrayList<>();
                        // The source row gets the fresh date set on the reset order, unlike the
                        // slot row above.
                        fields2.add(new ColumnValue("Date", dateFormat.format(order.getDate())));
                        fields2.add(new ColumnValue("Client", order.getClient()));
                        fields2.add(new ColumnValue("ClientDescription", order.getClientDescription()));
                        fields2.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
                        fields2.add(new ColumnValue("Discount", String.valueOf(order.getDiscount())));
                        fields2.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
                        fields2.add(new ColumnValue("Credit", String.valueOf(order.getCredit())));
                        fields2.add(new ColumnValue("OrderStatus", String.valueOf(order.getStatus())));
                        fields2.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
                        fields2.add(new ColumnValue("Driver", String.valueOf(order.getDriver())));
                        fields2.add(new ColumnValue("Seller", order.getSeller()));
                        fields2.add(new ColumnValue("Addition", String.valueOf(order.getAddition())));
                        fields2.add(new ColumnValue("ReferenceId", order.getReferenceId()));
                        fields2.add(new ColumnValue("Address", order.getAddress()));
                        fields2.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
                        fields2.add(new ColumnValue("City", order.getCity()));
                        fields2.add(new ColumnValue("ZipCode", order.getZipCode()));
                        fields2.add(new ColumnValue("State", order.getState()));
                        fields2.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
                        fields2.add(new ColumnValue("Complement", order.getComplement()));
                        fields2.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
                        fields2.add(new ColumnValue("PhoneNumber", order.getPhoneNumber()));
                        fields2.add(new ColumnValue("Observations", order.getObservations()));
                        fields2.add(new ColumnValue("ChargeId", order.getChargeId()));
                        fields2.add(new ColumnValue("DiscountVoucher", String.valueOf(order.getDiscountVoucher())));
                        fields2.add(new ColumnValue("SaleOrder", order.getSaleOrder()));
                        fields2.add(new ColumnValue("IdLog", String.valueOf(order.getLogId())));
                        fields2.add(new ColumnValue("Latitude", order.getLatitude()));
                        fields2.add(new ColumnValue("Longitude", order.getLongitude()));
                        fields2.add(new ColumnValue("Collect", String.valueOf(order.isCollect() ? 1: 0)));
                        fields2.add(new ColumnValue("PrebillPrinted", String.valueOf(order.isPrebillPrinted() ? 1: 0)));
                        fields2.add(new ColumnValue("DriveThru", String.valueOf(order.isDriveThru() ? 1: 0)));
                        fields2.add(new ColumnValue("CarInfo", order.getCarInfo()));
                        fields2.add(new ColumnValue("TransactionId", String.valueOf(order.getTransactionId())));
                        fields2.add(new ColumnValue("ShortReference", order.getShortReference()));
                        fields2.add(new ColumnValue("OriginalOrderId", String.valueOf(order.getOriginalOrderId())));
                        fields2.add(new ColumnValue("Description", order.getDescription()));
                        fields2.add(new ColumnValue("MainDescription", order.getMainDescription()));
                        fields2.add(new ColumnValue("Locked", String.valueOf(order.isLocked() ? 1: 0)));
                        // The update writes the cleared values, nulls included, so the columns of
                        // the old sale are actually emptied and not just skipped.
                        database.update(order.getId(), fields2, "POSOrders", "IdPosOrder", true);

                        //add log records
                        syncOrderLogs(emptyOrder.getId());
                        // Both orders changed, so both get log records, first the slot and then
                        // the source.
                        syncOrderLogs(order.getId());

                        //add log
                        LogFiles.logUserActivity(context, PosSession.getInstance(context).getUserEmail(), String.format(context.getResources().getString(R.string.PushedOrderToOrder), order.getName(), emptyOrder.getName()), 93, order.getId());

                        //done
                        break;
                    }
                }
            } else {
                //do it the normal way

                //set status
                emptyOrder.setStatus(PosConstants.ActivationState.ENABLED.getCode());
                // Only status and date are set on the slot here. Totals are computed from the sale
                // items further down and written separately.
                emptyOrder.setDate(new Date(System.currentTimeMillis()));

                //if a client was chosen, we want to specify who this belongs to
                String clientOrganizationCode = PosSession.getInstance(context).getSale().getCustomerNumber();
                // The customer code is used only when the customer number is empty, because the
                // tax-number match is tried first.
                String posCustomerId = PosSession.getInstance(context).getSale().getCustomerCode();
                ArrayList<Organization> customers = PosSession.getInstance(context).getOrganizations();
                //apply client
                if (clientOrganizationCode != null && !clientOrganizationCode.isEmpty()) {
                    // A customer matches when its tax number equals the sale's customer number.
                    // Customers with no tax number are skipped, and the first match wins.
                    for (Organization customer : customers) {
                        if (customer.getTaxNumber() != null && !customer.getTaxNumber().isEmpty()) {
                            if (customer.getTaxNumber().equals(clientOrganizationCode)) {
                                emptyOrder.setClient(customer.getCode());
                                emptyOrder.setClientDescription(customer.getDescription());
                                emptyOrder.setTaxNumber(customer.getTaxNumber());
                                break;
                            }
                        }
                    }
                } else if (posCustomerId != null && !posCustomerId.isEmpty()) {
                    // Fallback match on the customer code. If neither lookup finds a customer, the
                    // slot keeps whatever client fields it already had.
                    for (Organization customer : customers) {
                        if (customer.getCode().equals(posCustomerId)) {
                            emptyOrder.setClient(customer.getCode());
                            emptyOrder.setClientDescription(customer.getDescription());
                            emptyOrder.setTaxNumber(customer.getTaxNumber());
                            break;
                        }
                    }
                }

                //update order record
                ArrayList<ColumnValue> fields = new ArrayList<>();
                // Only date, status and client go out in this first write. Discount, addition and
                // total follow once the items have been summed.
                fields.add(new ColumnValue("Date", dateFormat.format(emptyOrder.getDate())));
                fields.add(new ColumnValue("OrderStatus", String.valueOf(emptyOrder.getStatus())));
                fields.add(new ColumnValue("Client", emptyOrder.getClient()));
                fields.add(new ColumnValue("ClientDescription", emptyOrder.getClientDescription()));
                fields.add(new ColumnValue("TaxNumber", emptyOrder.getTaxNumber()));
                // The slot row is written before its payments and products, so it already exists
                // when the child rows name its id.
                database.update(emptyOrder.getId(), fields, "POSOrders", "IdPosOrder", true);

                //clear payments
                emptyOrder.setPayments(new ArrayList<>());
                //populate order payments
                for (OrderPayment2 paymentData : PosSession.getInstance(context).getSale().getPayments()) {
                    //map to visible
                    OrderPayment tmpPayment = new OrderPayment();
                    // Session payments are mapped field by field into the order's payment type;
                    // only payment method and value are carried over.
                    tmpPayment.setPayment(paymentData.getPayment());
                    tmpPayment.setValue(paymentData.getValue());

                    //update dataset
                    ArrayList<ColumnValue> fields2 = new ArrayList<>();
                    fields2.add(new ColumnValue("Payment", String.valueOf(tmpPayment.getPayment())));
                    fields2.add(new ColumnValue("'Value'", String.valueOf(tmpPayment.getValue())));
                    fields2.add(new ColumnValue("IdPosOrder", String.valueOf(tmpPayment.getOrderId())));
                    // The id returned by the insert becomes the payment's id in memory.
                    tmpPayment.setId(database.insert(fields2, "POSOrdersPayments", true));

                    // The payment list was replaced just above, so this list holds only the
                    // current sale's payments.
                    emptyOrder.getPayments().add(tmpPayment);
                }

                //clear products
                emptyOrder.setProducts(new ArrayList<>());
                //populate order products
                double orderTotal = 0;
                // Discounts and additions each keep two sums, one for fixed amounts and one for
                // percentage parts, and the two are combined only when the order values are set.
                double orderDiscount = 0;
                double orderDiscountPercentage = 0;
                double orderAddition = 0;
                double orderAdditionPercentage = 0;
                // This ends up as the final discount including user discounts. It stays 0 until
                // after the total has been set.
                double orderOriginal = 0;
                double orderUserDiscount = 0;
                double orderUserDiscountPercentage = 0;
                for (SaleItem productData : PosSession.getInstance(context).getSale().getItems()) {
                    // Each sale item becomes a new product row on the slot. The item's own fields
                    // are copied, but the product id is not.
                    OrderProduct2 tmpProduct = new OrderProduct2();
                    tmpProduct.setCode(productData.getCode());
                    tmpProduct.setGrill(productData.getGrill());
                    tmpProduct.setDescription(productData.getDescription());
                    tmpProduct.setType(productData.getType());
                    tmpProduct.setUnitPrice(productData.getUnitPrice());
                    tmpProduct.setQuantity(productData.getQuantity());
                    tmpProduct.setTotalPrice(productData.getTotalPrice());
                    tmpProduct.setTaxValue1(productData.getTaxValue1());
                    tmpProduct.setTaxValue1Calc(productData.getTaxValue1Calc());
                    tmpProduct.setTaxValue1Part(productData.getTaxValue1Part());
                    tmpProduct.setTaxValue2(productData.getTaxValue2());
                    tmpProduct.setTaxValue2Calc(productData.getTaxValue2Calc());
                    tmpProduct.setTaxValue2Part(productData.getTaxValue2Part());
                    tmpProduct.setTaxValue3(productData.getTaxValue3());
                    tmpProduct.setTaxValue3Calc(productData.getTaxValue3Calc());
                    tmpProduct.setTaxValue3Part(productData.getTaxValue3Part());
                    tmpProduct.setTaxValue4(productData.getTaxValue4());
                    tmpProduct.setTaxValue4Calc(productData.getTaxValue4Calc());
                    tmpProduct.setTaxValue4Part(productData.getTaxValue4Part());
                    tmpProduct.setDiscountUser(productData.getDiscountUser());
                    tmpProduct.setDiscountUserPercentage(productData.getDiscountUserPercentage());
                    tmpProduct.setDiscount(productData.getDiscount());
                    tmpProduct.setDiscountType(productData.getDiscountType());
                    tmpProduct.setDiscountPercentage(productData.getDiscountPercentage());
                    tmpProduct.setAddition(productData.getAddition());
                    tmpProduct.setAdditionPercentage(productData.getAdditionPercentage());
                    tmpProduct.setCfop(productData.getCfop());
                    tmpProduct.setObservations(productData.getObservations());
                    tmpProduct.setOptions(productData.getOptions());
                    tmpProduct.setOrderId(emptyOrder.getId());
                    //update dataset
                    ArrayList<ColumnValue> rowFields = new ArrayList<>();
                    rowFields.add(new ColumnValue("Code", tmpProduct.getCode()));
                    if (tmpProduct.getDescription() != null) rowFields.add(new ColumnValue("Description", tmpProduct.getDescription()));
                    rowFields.add(new ColumnValue("Type", String.valueOf(tmpProduct.getType())));
                    rowFields.add(new ColumnValue("UnitPrice", String.valueOf(tmpProduct.getUnitPrice())));
                    rowFields.add(new ColumnValue("Quantity", String.valueOf(tmpProduct.getQuantity())));
                    rowFields.add(new ColumnValue("TotalPrice", String.valueOf(tmpProduct.getTotalPrice())));
                    rowFields.add(new ColumnValue("Discount", String.valueOf(tmpProduct.getDiscount())));
                    rowFields.add(new ColumnValue("DiscountType", String.valueOf(tmpProduct.getDiscountType())));
                    rowFields.add(new ColumnValue("CFOP", String.valueOf(tmpProduct.getCfop())));
                    rowFields.add(new ColumnValue("Printed", String.valueOf(tmpProduct.isPrinted() ? 1: 0)));
                    rowFields.add(new ColumnValue("TempId", String.valueOf(tmpProduct.getTempId())));
                    if (tmpProduct.getObservations() != null) rowFields.add(new ColumnValue("Observations", tmpProduct.getObservations()));
                    rowFields.add(new ColumnValue("IdPosProduct", String.valueOf(tmpProduct.getProductId())));
                    if (tmpProduct.getGrill() != null) rowFields.add(new ColumnValue("Grill", tmpProduct.getGrill()));
                    rowFields.add(new ColumnValue("DiscountPercentage", String.valueOf(tmpProduct.getDiscountPercentage())));
                    rowFields.add(new ColumnValue("Addition", String.valueOf(tmpProduct.getAddition())));
                    rowFields.add(new ColumnValue("AdditionPercentage", String.valueOf(tmpProduct.getAdditionPercentage())));
                    rowFields.add(new ColumnValue("DiscountUserPercentage", String.valueOf(tmpProduct.getDiscountUserPercentage())));
                    rowFields.add(new ColumnValue("DiscountUser", String.valueOf(tmpProduct.getDiscountUser())));
                    rowFields.add(new ColumnValue("TaxValue1", String.valueOf(tmpProduct.getTaxValue1())));
                    rowFields.add(new ColumnValue("TaxValue1Calc", String.valueOf(tmpProduct.getTaxValue1Calc())));
                    rowFields.add(new ColumnValue("TaxValue1Part", String.valueOf(tmpProduct.getTaxValue1Part())));
                    rowFields.add(new ColumnValue("TaxValue2", String.valueOf(tmpProduct.getTaxValue2())));
                    rowFields.add(new ColumnValue("TaxValue2Calc", String.valueOf(tmpProduct.getTaxValue2Calc())));
                    rowFields.add(new ColumnValue("TaxValue2Part", String.valueOf(tmpProduct.getTaxValue2Part())));
                    rowFields.add(new ColumnValue("TaxValue3", String.valueOf(tmpProduct.getTaxValue3())));
                    rowFields.add(new ColumnValue("TaxValue3Calc", String.valueOf(tmpProduct.getTaxValue3Calc())));
                    rowFields.add(new ColumnValue("TaxValue3Part", String.valueOf(tmpProduct.getTaxValue3Part())));
                    rowFields.add(new ColumnValue("TaxValue4", String.valueOf(tmpProduct.getTaxValue4())));
                    rowFields.add(new ColumnValue("TaxValue4Calc", String.valueOf(tmpProduct.getTaxValue4Calc())));
                    rowFields.add(new ColumnValue("TaxValue4Part", String.valueOf(tmpProduct.getTaxValue4Part())));
                    if (tmpProduct.getOptions() != null) rowFields.add(new ColumnValue("Options", tmpProduct.getOptions()));
                    rowFields.add(new ColumnValue("IdPosOrder", String.valueOf(tmpProduct.getOrderId())));
                    // The insert returns the row id, which is stored as the product's id in
                    // memory.
                    tmpProduct.setId(database.insert(rowFields, "POSOrdersProducts", true));

                    emptyOrder.getProducts().add(tmpProduct);

                    // The running total uses each item's own total price, before any order-level
                    // discount or addition.
                    orderTotal += productData.getTotalPrice();

                    // Fixed discount amounts are summed unrounded. Rounding happens once, together
                    // with the percentage part, when the discount is set.
                    orderDiscount += productData.getDiscount();
                    // Each item's percentage part is rounded half up on its own and then summed,
                    // and the sum is rounded again when the order discount is set. This can differ
                    // from rounding once. At two decimals, three items whose parts are 0.333 each
                    // give 0.33 + 0.33 + 0.33 = 0.99, not 1.00.
                    orderDiscountPercentage += AppUtils.roundHalfUp(productData.getTotalPrice() * (productData.getDiscountPercentage() / 100.0), PosSession.getInstance(context).getRoundingPrecision());

                    orderAddition += productData.getAddition();
                    // Addition percentages follow the same per-item rounding as discounts. For
                    // example, 5 percent of 10.00 adds 0.50.
                    orderAdditionPercentage += AppUtils.roundHalfUp(productData.getTotalPrice() * (productData.getAdditionPercentage() / 100.0), PosSession.getInstance(context).getRoundingPrecision());

                    orderUserDiscount += productData.getDiscountUser();
                    // User discount percentages are rounded per item too, but they are kept apart
                    // and only added to Discount after the total is fixed.
                    orderUserDiscountPercentage += AppUtils.roundHalfUp(productData.getTotalPrice() * (productData.getDiscountUserPercentage() / 100.0), PosSession.getInstance(context).getRoundingPrecision());
                }
                //update dataset, order total
                emptyOrder.setDiscount(AppUtils.roundHalfUp(orderDiscount + orderDiscountPercentage, PosSession.getInstance(context).getRoundingPrecision()));
                // The addition is the rounded sum of fixed additions and per-item percentage
                // parts.
                emptyOrder.setAddition(AppUtils.roundHalfUp(orderAddition + orderAdditionPercentage, PosSession.getInstance(context).getRoundingPrecision()));
                // The total is the sum of item totals, minus the rounded order discount, plus the
                // rounded addition. Take one item of 10.00 with a 0.50 discount, a 15 percent
                // discount percentage and a 5 percent addition percentage. The discount is 0.50 +
                // 1.50 = 2.00, the addition is 0.50, and the total is 10.00 - 2.00 + 0.50 = 8.50.
                orderTotal = orderTotal - emptyOrder.getDiscount() + emptyOrder.getAddition();
                // A discount larger than the items plus additions would make the total negative,
                // so it is clamped to zero. For example, 5.00 of items with a 7.00 discount stores
                // a total of 0.
                emptyOrder.setTotal(orderTotal < 0 ? 0: orderTotal);

                //add the user discounts to the order discount
                orderUserDiscount = AppUtils.roundHalfUp(orderUserDiscount + orderUserDiscountPercentage, PosSession.getInstance(context).getRoundingPrecision());
                // User discounts are added to Discount only after Total has been set, so they show
                // in the stored discount but are not taken off the stored total. With the numbers
                // above and a user discount of 1.00, Discount becomes 3.00 while Total stays 8.50.
                orderOriginal = emptyOrder.getDiscount() + orderUserDiscount;
                emptyOrder.setDiscount(orderOriginal);

                //update order totals
                ArrayList<ColumnValue> fields3 = new ArrayList<>();
                // Only the three computed values are rewritten, keeping the client fields written
                // earlier.
                fields3.add(new ColumnValue("Discount", String.valueOf(emptyOrder.getDiscount())));
                fields3.add(new ColumnValue("Addition", String.valueOf(emptyOrder.getAddition())));
                fields3.add(new ColumnValue("Total", String.valueOf(emptyOrder.getTotal())));
                // This is the second write to the slot row in this path. If the method fails
                // between the two writes, the row keeps the status and client but not the totals.
                database.update(emptyOrder.getId(), fields3, "POSOrders", "IdPosOrder", true);

                //add log records
                syncOrderLogs(emptyOrder.getId());

                //add log
                LogFiles.logUserActivity(context, PosSession.getInstance(context).getUserEmail(), String.format(context.getResources().getString(R.string.PushedOrder), emptyOrder.getName()), 93, emptyOrder.getId());
            }
        } else {
            //if the given order already has the given type, just hide it
            if (orderId > 0) {
                // The hide check looks only at visible orders. An id outside that list falls
                // through to a normal push.
                for (PosOrder order : orders) {
                    if (order.getId() == orderId) {
                        // An order that already has the requested type is not moved. It is hidden
                        // in place and the method returns at once, which skips the slot search,
                        // the sales log and the cash sum below.
                        if (order.getOrderType() == pushPopType) {
                            // Hiding keeps the order's content and only changes status and date,
                            // so nothing is copied or deleted.
                            order.setStatus(PosConstants.ActivationState.HIDDEN.getCode());
                            order.setDate(new Date(System.currentTimeMillis()));
                            //update records
                            ArrayList<ColumnValue> fields = new ArrayList<>();
                            fields.add(new ColumnValue("Date", dateFormat.format(order.getDate())));
                            fields.add(new ColumnValue("OrderStatus", String.valueOf(order.getStatus())));
                            // Only Date and OrderStatus are written, so every other column of the
                            // hidden order is kept.
                            database.update(order.getId(), fields, "POSOrders", "IdPosOrder", true);
                            //reset session
                            PosSession.getInstance(context).setCurrentOrder(null);
                            PosSession.getInstance(context).resetSale();
                            //clear payment processor
                            PaymentProcessor.getInstance(context).setCurrentPayment(null);
                            return true;
                        }
                        // When the id matches but the type differs, the search ends here and
                        // control falls through to a normal push into a slot of the requested
                        // type. When no visible order has the id, control falls through the same
                        // way.
                        break;
                    }
                }
            }

            //find the empty order using the given pushpop type
            for (PosOrder order : orders) {
                // In this branch the slot must be disabled and of exactly the requested type, with
                // no fallback to the pushpop type. The first match in the visible list wins.
                if (order.getStatus() == PosConstants.ActivationState.DISABLED.getCode()) {
                    if (order.getOrderType() == pushPopType) {
                        emptyOrder = order;
                        break;
                    }
                }
            }

            //no empty order has been found, fail
            if (emptyOrder == null) {
                // Thrown before any write in this branch, so a failed search leaves every order as
                // it was.
                ViewUtils.showToast(context, context.getResources().getString(R.string.CreatePushPopOrderNoOrdersAvailableError), Toast.LENGTH_SHORT);
                throw new Exception(context.getResources().getString(R.string.CreatePushPopOrderNoOrdersAvailableError));
            }

            //we found an empty order, use it to push the "full" order
            if (orderId > 0) {
                //push order and empty current order
                for (PosOrder order : orders) {
                    if (order.getId() == orderId) {
                        ArrayList<OrderProduct2> orderProducts = order.getProducts() != null ? order.getProducts() : new ArrayList<>();
                        ArrayList<OrderPayment> orderPayments = order.getPayments() != null ? order.getPayments() : new ArrayList<>();

                        //set status
                        emptyOrder.setStatus(PosConstants.ActivationState.HIDDEN.getCode());
                        // The slot was marked hidden just above, not enabled as in the pushpop
                        // branch. A push of an existing order into a non-pushpop type therefore
                        // leaves the target out of the enabled orders.
                        emptyOrder.setDate(new Date(System.currentTimeMillis()));

                        //copy order data to empty order
                        emptyOrder.setTotal(order.getTotal());
                        emptyOrder.setDiscount(order.getDiscount());
                        emptyOrder.setAddition(order.getAddition());
                        emptyOrder.setCredit(order.getCredit());
                        emptyOrder.setPayment(order.getPayment());
                        emptyOrder.setClient(order.getClient());
                        emptyOrder.setClientDescription(order.getClientDescription());
                        emptyOrder.setTaxNumber(order.getTaxNumber());
                        emptyOrder.setDriver(order.getDriver());
                        emptyOrder.setSeller(order.getSeller());
                        emptyOrder.setReferenceId(order.getReferenceId());
                        emptyOrder.setShortReference(order.getShortReference());
                        emptyOrder.setDiscountVoucher(order.getDiscountVoucher());
                        emptyOrder.setAddress(order.getAddress());
                        emptyOrder.setNeighborhood(order.getNeighborhood());
                        emptyOrder.setCity(order.getCity());
                        emptyOrder.setZipCode(order.getZipCode());
                        emptyOrder.setState(order.getState());
                        emptyOrder.setDoorNumber(order.getDoorNumber());
                        emptyOrder.setComplement(order.getComplement());
                        emptyOrder.setCityCode(order.getCityCode());
                        emptyOrder.setPhoneNumber(order.getPhoneNumber());
                        emptyOrder.setObservations(order.getObservations());
                        emptyOrder.setChargeId(order.getChargeId());
                        emptyOrder.setSaleOrder(order.getSaleOrder());
                        emptyOrder.setLogId(order.getLogId());
                        emptyOrder.setLatitude(order.getLatitude());
                        emptyOrder.setLongitude(order.getLongitude());
                        emptyOrder.setCollect(order.isCollect());
                        emptyOrder.setPrebillPrinted(order.isPrebillPrinted());
                        emptyOrder.setDriveThru(order.isDriveThru());
                        emptyOrder.setCarInfo(order.getCarInfo());
                        emptyOrder.setTransactionId(order.getTransactionId());
                        emptyOrder.setOriginalOrderId(order.getOriginalOrderId());
                        emptyOrder.setDescription(order.getDescription());
                        // Unlike the pushpop branch, the main description here is taken from the
                        // source's current description. The hidden slot therefore keeps the name
                        // that was showing when the order was pushed.
                        emptyOrder.setMainDescription(order.getDescription());
                        emptyOrder.setLocked(order.isLocked());

                        // update order record
                        ArrayList<ColumnValue> fields = new ArrayList<>();
                        fields.add(new ColumnValue("Date", dateFormat.format(order.getDate())));
                        fields.add(new ColumnValue("Client", emptyOrder.getClient()));
                        fields.add(new ColumnValue("ClientDescription", emptyOrder.getClientDescription()));
                        fields.add(new ColumnValue("TaxNumber", emptyOrder.getTaxNumber()));
                        fields.add(new ColumnValue("Discount", String.valueOf(emptyOrder.getDiscount())));
                        fields.add(new ColumnValue("Total", String.valueOf(emptyOrder.getTotal())));
                        fields.add(new ColumnValue("Credit", String.valueOf(emptyOrder.getCredit())));
                        fields.add(new ColumnValue("OrderStatus", String.valueOf(emptyOrder.getStatus())));
                        fields.add(new ColumnValue("Payment", String.valueOf(emptyOrder.getPayment())));
                        fields.add(new ColumnValue("Driver", String.valueOf(emptyOrder.getDriver())));
                        fields.add(new ColumnValue("Seller", emptyOrder.getSeller()));
                        fields.add(new ColumnValue("Addition", String.valueOf(emptyOrder.getAddition())));
                        fields.add(new ColumnValue("ReferenceId", emptyOrder.getReferenceId()));
                        fields.add(new ColumnValue("Address", emptyOrder.getAddress()));
                        fields.add(new ColumnValue("Neighborhood", emptyOrder.getNeighborhood()));
                        fields.add(new ColumnValue("City", emptyOrder.getCity()));
                        fields.add(new ColumnValue("ZipCode", emptyOrder.getZipCode()));
                        fields.add(new ColumnValue("State", emptyOrder.getState()));
                        fields.add(new ColumnValue("DoorNumber", emptyOrder.getDoorNumber()));
                        fields.add(new ColumnValue("Complement", emptyOrder.getComplement()));
                        fields.add(new ColumnValue("CityCode", String.valueOf(emptyOrder.getCityCode())));
                        fields.add(new ColumnValue("PhoneNumber", emptyOrder.getPhoneNumber()));
                        fields.add(new ColumnValue("Observations", emptyOrder.getObservations()));
                        fields.add(new ColumnValue("ChargeId", emptyOrder.getChargeId()));
                        fields.add(new ColumnValue("DiscountVoucher", String.valueOf(emptyOrder.getDiscountVoucher())));
                        fields.add(new ColumnValue("SaleOrder", emptyOrder.getSaleOrder()));
                        fields.add(new ColumnValue("IdLog", String.valueOf(emptyOrder.getLogId())));
                        fields.add(new ColumnValue("Latitude", emptyOrder.getLatitude()));
                        fields.add(new ColumnValue("Longitude", emptyOrder.getLongitude()));
                        fields.add(new ColumnValue("Collect", String.valueOf(emptyOrder.isCollect() ? 1: 0)));
                        fields.add(new ColumnValue("PrebillPrinted", String.valueOf(emptyOrder.isPrebillPrinted() ? 1: 0)));
                        fields.add(new ColumnValue("DriveThru", String.valueOf(emptyOrder.isDriveThru() ? 1: 0)));
                        fields.add(new ColumnValue("CarInfo", emptyOrder.getCarInfo()));
                        fields.add(new ColumnValue("TransactionId", String.valueOf(emptyOrder.getTransactionId())));
                        fields.add(new ColumnValue("ShortReference", emptyOrder.getShortReference()));
                        fields.add(new ColumnValue("OriginalOrderId", String.valueOf(emptyOrder.getOriginalOrderId())));
                        fields.add(new ColumnValue("Description", emptyOrder.getDescription()));
                        fields.add(new ColumnValue("MainDescription", emptyOrder.getMainDescription()));
                        fields.add(new ColumnValue("Locked", String.valueOf(emptyOrder.isLocked() ? 1: 0)));
                        database.update(emptyOrder.getId(), fields, "POSOrders", "IdPosOrder", true);

                        //populate order products
                        for (OrderProduct2 orderProduct : orderProducts) {
                            //clone order product, else downstream issues may occur (usually due to id collision)
                            OrderProduct2 cloneProduct = new OrderProduct2();
                            cloneProduct.setCode(orderProduct.getCode());
                            cloneProduct.setDescription(orderProduct.getDescription());
                            cloneProduct.setType(orderProduct.getType());
                            cloneProduct.setUnitPrice(orderProduct.getUnitPrice());
                            cloneProduct.setQuantity(orderProduct.getQuantity());
                            cloneProduct.setTotalPrice(orderProduct.getTotalPrice());
                            cloneProduct.setDiscount(orderProduct.getDiscount());
                            cloneProduct.setDiscountType(orderProduct.getDiscountType());
                            cloneProduct.setCfop(orderProduct.getCfop());
                            cloneProduct.setPrinted(orderProduct.isPrinted());
                            cloneProduct.setTempId(orderProduct.getTempId());
                            cloneProduct.setObservations(orderProduct.getObservations());
                            cloneProduct.setOptions(orderProduct.getOptions());
                            cloneProduct.setProductId(orderProduct.getProductId());
                            cloneProduct.setGrill(orderProduct.getGrill());
                            cloneProduct.setDiscountPercentage(orderProduct.getDiscountPercentage());
                            cloneProduct.setAddition(orderProduct.getAddition());
                            cloneProduct.setAdditionPercentage(orderProduct.getAdditionPercentage());
                            cloneProduct.setDiscountUserPercentage(orderProduct.getDiscountUserPercentage());
                            cloneProduct.setDiscountUser(orderProduct.getDiscountUser());
                            cloneProduct.setTaxValue1(orderProduct.getTaxValue1());
                            cloneProduct.setTaxValue1Calc(orderProduct.getTaxValue1Calc());
                            cloneProduct.setTaxValue1Part(orderProduct.getTaxValue1Part());
                            cloneProduct.setTaxValue2(orderProduct.getTaxValue2());
                            cloneProduct.setTaxValue2Calc(orderProduct.getTaxValue2Calc());
                            cloneProduct.setTaxValue2Part(orderProduct.getTaxValue2Part());
                            cloneProduct.setTaxValue3(orderProduct.getTaxValue3());
                            cloneProduct.setTaxValue3Calc(orderProduct.getTaxValue3Calc());
                            cloneProduct.setTaxValue3Part(orderProduct.getTaxValue3Part());
                            cloneProduct.setTaxValue4(orderProduct.getTaxValue4());
                            cloneProduct.setTaxValue4Calc(orderProduct.getTaxValue4Calc());
                            cloneProduct.setTaxValue4Part(orderProduct.getTaxValue4Part());
                            cloneProduct.setOrderId(emptyOrder.getId());

                            //add to dataset
                            ArrayList<ColumnValue> rowFields = new ArrayList<>();
                            rowFields.add(new ColumnValue("Code", cloneProduct.getCode()));
                            if (cloneProduct.getDescription() != null) rowFields.add(new ColumnValue("Description", cloneProduct.getDescription()));
                            rowFields.add(new ColumnValue("Type", String.valueOf(cloneProduct.getType())));
                            rowFields.add(new ColumnValue("UnitPrice", String.valueOf(cloneProduct.getUnitPrice())));
                            rowFields.add(new ColumnValue("Quantity", String.valueOf(cloneProduct.getQuantity())));
                            rowFields.add(new ColumnValue("TotalPrice", String.valueOf(cloneProduct.getTotalPrice())));
                            rowFields.add(new ColumnValue("Discount", String.valueOf(cloneProduct.getDiscount())));
                            rowFields.add(new ColumnValue("DiscountType", String.valueOf(cloneProduct.getDiscountType())));
                            rowFields.add(new ColumnValue("CFOP", String.valueOf(cloneProduct.getCfop())));
                            rowFields.add(new ColumnValue("Printed", String.valueOf(cloneProduct.isPrinted() ? 1: 0)));
                            rowFields.add(new ColumnValue("TempId", String.valueOf(cloneProduct.getTempId())));
                            if (cloneProduct.getObservations() != null) rowFields.add(new ColumnValue("Observations", cloneProduct.getObservations()));
                            rowFields.add(new ColumnValue("IdPosProduct", String.valueOf(cloneProduct.getProductId())));
                            if (cloneProduct.getGrill() != null) rowFields.add(new ColumnValue("Grill", cloneProduct.getGrill()));
                            rowFields.add(new ColumnValue("DiscountPercentage", String.valueOf(cloneProduct.getDiscountPercentage())));
                            rowFields.add(new ColumnValue("Addition", String.valueOf(cloneProduct.getAddition())));
                            rowFields.add(new ColumnValue("AdditionPercentage", String.valueOf(cloneProduct.getAdditionPercentage())));
                            rowFields.add(new ColumnValue("DiscountUserPercentage", String.valueOf(cloneProduct.getDiscountUserPercentage())));
                            rowFields.add(new ColumnValue("DiscountUser", String.valueOf(cloneProduct.getDiscountUser())));
                            rowFields.add(new ColumnValue("TaxValue1", String.valueOf(cloneProduct.getTaxValue1())));
                            rowFields.add(new ColumnValue("TaxValue1Calc", String.valueOf(cloneProduct.getTaxValue1Calc())));
                            rowFields.add(new ColumnValue("TaxValue1Part", String.valueOf(cloneProduct.getTaxValue1Part())));
                            rowFields.add(new ColumnValue("TaxValue2", String.valueOf(cloneProduct.getTaxValue2())));
                            rowFields.add(new ColumnValue("TaxValue2Calc", String.valueOf(cloneProduct.getTaxValue2Calc())));
                            rowFields.add(new ColumnValue("TaxValue2Part", String.valueOf(cloneProduct.getTaxValue2Part())));
                            rowFields.add(new ColumnValue("TaxValue3", String.valueOf(cloneProduct.getTaxValue3())));
                            rowFields.add(new ColumnValue("TaxValue3Calc", String.valueOf(cloneProduct.getTaxValue3Calc())));
                            rowFields.add(new ColumnValue("TaxValue3Part", String.valueOf(cloneProduct.getTaxValue3Part())));
                            rowFields.add(new ColumnValue("TaxValue4", String.valueOf(cloneProduct.getTaxValue4())));
                            rowFields.add(new ColumnValue("TaxValue4Calc", String.valueOf(cloneProduct.getTaxValue4Calc())));
                            rowFields.add(new ColumnValue("TaxValue4Part", String.valueOf(cloneProduct.getTaxValue4Part())));
                            if (cloneProduct.getOptions() != null) rowFields.add(new ColumnValue("Options", cloneProduct.getOptions()));
                            rowFields.add(new ColumnValue("IdPosOrder", String.valueOf(cloneProduct.getOrderId())));
                            // As in the pushpop branch, products are inserted on the slot before
                            // the source rows are deleted below.
                            cloneProduct.setProductId(database.insert(rowFields, "POSOrdersProducts", true));

                            emptyOrder.getProducts().add(cloneProduct);
                        }

                        //populate order payments
                        for (OrderPayment orderPayment : orderPayments) {
                            OrderPayment paymentClone = new OrderPayment();
                            paymentClone.setPayment(orderPayment.getPayment());
                            paymentClone.setValue(orderPayment.getValue());
                            paymentClone.setOrderId(emptyOrder.getId());
                            //update dataset
                            ArrayList<ColumnValue> fields2 = new ArrayList<>();
                            fields2.add(new ColumnValue("Payment", String.valueOf(paymentClone.getPayment())));
                            fields2.add(new ColumnValue("'Value'", String.valueOf(paymentClone.getValue())));
                            fields2.add(new ColumnValue("IdPosOrder", String.valueOf(paymentClone.getOrderId())));
                            paymentClone.setId(database.insert(fields2, "POSOrdersPayments", true));

                            emptyOrder.getPayments().add(paymentClone);
                        }

                        //clean full order
                        database.delete(order.getId(), "POSOrdersProducts", "IdPosOrder", true);
                        database.delete(order.getId(), "POSOrdersPayments", "IdPosOrder", true);
                        order.setProducts(new ArrayList<>());
                        order.setPayments(new ArrayList<>());
                        //clean
                        order.setStatus(PosConstants.ActivationState.DISABLED.getCode());
                        order.setDate(new Date(System.currentTimeMillis()));
                        order.setTotal(0.0);
                        order.setDiscount(0.0);
                        order.setAddition(0.0);
                        order.setCredit(0.0);
                        order.setPayment(0);
                        order.setClient(null);
                        order.setClientDescription(null);
                        order.setTaxNumber(null);
                        order.setDriver(0);
                        order.setSeller(null);
                        order.setReferenceId(null);
                        order.setShortReference(null);
                        order.setDiscountVoucher(0.0);
                        order.setAddress(null);
                        order.setNeighborhood(null);
                        order.setCity(null);
                        order.setZipCode(null);
                        order.setState(null);
                        order.setDoorNumber(null);
                        order.setComplement(null);
                        order.setCityCode(0);
                        order.setPhoneNumber(null);
                        order.setObservations(null);
                        order.setChargeId(null);
                        order.setSaleOrder(null);
                        order.setLogId(0);
                        order.setLatitude(null);
                        order.setLongitude(null);
                        order.setCollect(false);
                        order.setPrebillPrinted(false);
                        order.setDriveThru(false);
                        order.setCarInfo(null);
                        order.setTransactionId(0);
                        order.setOriginalOrderId(0);
                        //restore the description from the main description
                        if (order.getMainDescription() != null && !order.getMainDescription().isEmpty()) {
                            // As in the pushpop branch, the description is restored only when a
                            // main description is set.
                            order.setDescription(order.getMainDescription());
                        }
                        order.setMainDescription(null);
                        order.setLocked(false);

                        // update clean order
                        ArrayList<ColumnValue> fields2 = new ArrayList<>();
                        fields2.add(new ColumnValue("Date", dateFormat.format(order.getDate())));
                        fields2.add(new ColumnValue("Client", order.getClient()));
                        fields2.add(new ColumnValue("ClientDescription", order.getClientDescription()));
                        fields2.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
                        fields2.add(new ColumnValue("Discount", String.valueOf(order.getDiscount())));
                        fields2.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
                        fields2.add(new ColumnValue("Credit", String.valueOf(order.getCredit())));
                        fields2.add(new ColumnValue("OrderStatus", String.valueOf(order.getStatus())));
                        fields2.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
                        fields2.add(new ColumnValue("Driver", String.valueOf(order.getDriver())));
                        fields2.add(new ColumnValue("Seller", order.getSeller()));
                        fields2.add(new ColumnValue("Addition", String.valueOf(order.getAddition())));
                        fields2.add(new ColumnValue("ReferenceId", order.getReferenceId()));
                        fields2.add(new ColumnValue("Address", order.getAddress()));
                        fields2.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
                        fields2.add(new ColumnValue("City", order.getCity()));
                        fields2.add(new ColumnValue("ZipCode", order.getZipCode()));
                        fields2.add(new ColumnValue("State", order.getState()));
                        fields2.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
                        fields2.add(new ColumnValue("Complement", order.getComplement()));
                        fields2.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
                        fields2.add(new ColumnValue("PhoneNumber", order.getPhoneNumber()));
                        fields2.add(new ColumnValue("Observations", order.getObservations()));
                        fields2.add(new ColumnValue("ChargeId", order.getChargeId()));
                        fields2.add(new ColumnValue("DiscountVoucher", String.valueOf(order.getDiscountVoucher())));
                        fields2.add(new ColumnValue("SaleOrder", order.getSaleOrder()));
                        fields2.add(new ColumnValue("IdLog", String.valueOf(order.getLogId())));
                        fields2.add(new ColumnValue("Latitude", order.getLatitude()));
                        fields2.add(new ColumnValue("Longitude", order.getLongitude()));
                        fields2.add(new ColumnValue("Collect", String.valueOf(order.isCollect() ? 1: 0)));
                        fields2.add(new ColumnValue("PrebillPrinted", String.valueOf(order.isPrebillPrinted() ? 1: 0)));
                        fields2.add(new ColumnValue("DriveThru", String.valueOf(order.isDriveThru() ? 1: 0)));
                        fields2.add(new ColumnValue("CarInfo", order.getCarInfo()));
                        fields2.add(new ColumnValue("TransactionId", String.valueOf(order.getTransactionId())));
                        fields2.add(new ColumnValue("ShortReference", order.getShortReference()));
                        fields2.add(new ColumnValue("OriginalOrderId", String.valueOf(order.getOriginalOrderId())));
                        fields2.add(new ColumnValue("Description", order.getDescription()));
                        fields2.add(new ColumnValue("MainDescription", order.getMainDescription()));
                        fields2.add(new ColumnValue("Locked", String.valueOf(order.isLocked() ? 1: 0)));
                        // Cleared values, nulls included, are written so the source row really
                        // becomes an empty slot of its own type.
                        database.update(order.getId(), fields2, "POSOrders", "IdPosOrder", true);

                        //add log records
                        syncOrderLogs(emptyOrder.getId());
                        // Both orders get log records, the slot first and then the source.
                        syncOrderLogs(order.getId());

                        //add log
                        LogFiles.logUserActivity(context, PosSession.getInstance(context).getUserEmail(), String.format(context.getResources().getString(R.string.PushedOrderToOrder), order.getName(), emptyOrder.getName()), 93, order.getId());

                        break;
                    }
                }
            } else {
                //do it the normal way

                //set status
                emptyOrder.setStatus(PosConstants.ActivationState.ENABLED.getCode());
                // A current sale pushed into a slot of this type is enabled, the same as in the
                // pushpop branch. Only pushes of an existing order end up hidden.
                emptyOrder.setDate(new Date(System.currentTimeMillis()));

                //if a client was chosen, we want to specify who this belongs to
                String clientOrganizationCode = PosSession.getInstance(context).getSale().getCustomerNumber();
                String posCustomerId = PosSession.getInstance(context).getSale().getCustomerCode();
                ArrayList<Organization> customers = PosSession.getInstance(context).getOrganizations();
                //apply client
                if (clientOrganizationCode != null && !clientOrganizationCode.isEmpty()) {
                    for (Organization customer : customers) {
                        if (customer.getTaxNumber() != null && !customer.getTaxNumber().isEmpty()) {
                            // Same customer matching as in the pushpop branch: the tax number
                            // first, and the first match wins.
                            if (customer.getTaxNumber().equals(clientOrganizationCode)) {
                                emptyOrder.setClient(customer.getCode());
                                emptyOrder.setClientDescription(customer.getDescription());
                                emptyOrder.setTaxNumber(customer.getTaxNumber());
                                break;
                            }
                        }
                    }
                } else if (posCustomerId != null && !posCustomerId.isEmpty()) {
                    for (Organization customer : customers) {
                        // This fallback runs only when the customer number is empty. With no
                        // match, the slot's client fields stay unchanged.
                        if (customer.getCode().equals(posCustomerId)) {
                            emptyOrder.setClient(customer.getCode());
                            emptyOrder.setClientDescription(customer.getDescription());
                            emptyOrder.setTaxNumber(customer.getTaxNumber());
                            break;
                        }
                    }
                }

                //update order record
                ArrayList<ColumnValue> fields = new ArrayList<>();
                fields.add(new ColumnValue("Date", dateFormat.format(emptyOrder.getDate())));
                fields.add(new ColumnValue("OrderStatus", String.valueOf(emptyOrder.getStatus())));
                fields.add(new ColumnValue("Client", emptyOrder.getClient()));
                fields.add(new ColumnValue("ClientDescription", emptyOrder.getClientDescription()));
                fields.add(new ColumnValue("TaxNumber", emptyOrder.getTaxNumber()));
                // The slot row is written before its payment and product rows reference its id.
                database.update(emptyOrder.getId(), fields, "POSOrders", "IdPosOrder", true);

                //clear payments
                emptyOrder.setPayments(new ArrayList<>());
                //populate order payments
                for (OrderPayment2 paymentData : PosSession.getInstance(context).getSale().getPayments()) {
                    //map to visible
                    OrderPayment tmpPayment = new OrderPayment();
                    tmpPayment.setPayment(paymentData.getPayment());
                    tmpPayment.setValue(paymentData.getValue());

                    //update dataset
                    ArrayList<ColumnValue> fields2 = new ArrayList<>();
                    fields2.add(new ColumnValue("Payment", String.valueOf(tmpPayment.getPayment())));
                    fields2.add(new ColumnValue("'Value'", String.valueOf(tmpPayment.getValue())));
                    fields2.add(new ColumnValue("IdPosOrder", String.valueOf(tmpPayment.getOrderId())));
                    tmpPayment.setId(database.insert(fields2, "POSOrdersPayments", true));

                    emptyOrder.getPayments().add(tmpPayment);
                }

                //clear products
                emptyOrder.setProducts(new ArrayList<>());
                //populate order products
                double orderTotal = 0;
                double orderDiscount = 0;
                double orderDiscountPercentage = 0;
                double orderAddition = 0;
                double orderAdditionPercentage = 0;
                double orderOriginal = 0;
                double orderUserDiscount = 0;
                double orderUserDiscountPercentage = 0;
                for (SaleItem productData : PosSession.getInstance(context).getSale().getItems()) {
                    OrderProduct2 tmpProduct = new OrderProduct2();
                    tmpProduct.setCode(productData.getCode());
                    tmpProduct.setGrill(productData.getGrill());
                    tmpProduct.setDescription(productData.getDescription());
                    tmpProduct.setType(productData.getType());
                    tmpProduct.setUnitPrice(productData.getUnitPrice());
                    tmpProduct.setQuantity(productData.getQuantity());
                    tmpProduct.setTotalPrice(productData.getTotalPrice());
                    tmpProduct.setTaxValue1(productData.getTaxValue1());
                    tmpProduct.setTaxValue1Calc(productData.getTaxValue1Calc());
                    tmpProduct.setTaxValue1Part(productData.getTaxValue1Part());
                    tmpProduct.setTaxValue2(productData.getTaxValue2());
                    tmpProduct.setTaxValue2Calc(productData.getTaxValue2Calc());
                    tmpProduct.setTaxValue2Part(productData.getTaxValue2Part());
                    tmpProduct.setTaxValue3(productData.getTaxValue3());
                    tmpProduct.setTaxValue3Calc(productData.getTaxValue3Calc());
                    tmpProduct.setTaxValue3Part(productData.getTaxValue3Part());
                    tmpProduct.setTaxValue4(productData.getTaxValue4());
                    tmpProduct.setTaxValue4Calc(productData.getTaxValue4Calc());
                    tmpProduct.setTaxValue4Part(productData.getTaxValue4Part());
                    tmpProduct.setDiscountUser(productData.getDiscountUser());
                    tmpProduct.setDiscountUserPercentage(productData.getDiscountUserPercentage());
                    tmpProduct.setDiscount(productData.getDiscount());
                    tmpProduct.setDiscountType(productData.getDiscountType());
                    tmpProduct.setDiscountPercentage(productData.getDiscountPercentage());
                    tmpProduct.setAddition(productData.getAddition());
                    tmpProduct.setAdditionPercentage(productData.getAdditionPercentage());
                    tmpProduct.setCfop(productData.getCfop());
                    tmpProduct.setObservations(productData.getObservations());
                    tmpProduct.setOptions(productData.getOptions());
                    tmpProduct.setOrderId(emptyOrder.getId());
                    //update dataset
                    ArrayList<ColumnValue> rowFields = new ArrayList<>();
                    rowFields.add(new ColumnValue("Code", tmpProduct.getCode()));
                    if (tmpProduct.getDescription() != null) rowFields.add(new ColumnValue("Description", tmpProduct.getDescription()));
                    rowFields.add(new ColumnValue("Type", String.valueOf(tmpProduct.getType())));
                    rowFields.add(new ColumnValue("UnitPrice", String.valueOf(tmpProduct.getUnitPrice())));
                    rowFields.add(new ColumnValue("Quantity", String.valueOf(tmpProduct.getQuantity())));
                    rowFields.add(new ColumnValue("TotalPrice", String.valueOf(tmpProduct.getTotalPrice())));
                    rowFields.add(new ColumnValue("Discount", String.valueOf(tmpProduct.getDiscount())));
                    rowFields.add(new ColumnValue("DiscountType", String.valueOf(tmpProduct.getDiscountType())));
                    rowFields.add(new ColumnValue("CFOP", String.valueOf(tmpProduct.getCfop())));
                    rowFields.add(new ColumnValue("Printed", String.valueOf(tmpProduct.isPrinted() ? 1: 0)));
                    rowFields.add(new ColumnValue("TempId", String.valueOf(tmpProduct.getTempId())));
                    if (tmpProduct.getObservations() != null) rowFields.add(new ColumnValue("Observations", tmpProduct.getObservations()));
                    rowFields.add(new ColumnValue("IdPosProduct", String.valueOf(tmpProduct.getProductId())));
                    if (tmpProduct.getGrill() != null) rowFields.add(new ColumnValue("Grill", tmpProduct.getGrill()));
                    rowFields.add(new ColumnValue("DiscountPercentage", String.valueOf(tmpProduct.getDiscountPercentage())));
                    rowFields.add(new ColumnValue("Addition", String.valueOf(tmpProduct.getAddition())));
                    rowFields.add(new ColumnValue("AdditionPercentage", String.valueOf(tmpProduct.getAdditionPercentage())));
                    rowFields.add(new ColumnValue("DiscountUserPercentage", String.valueOf(tmpProduct.getDiscountUserPercentage())));
                    rowFields.add(new ColumnValue("DiscountUser", String.valueOf(tmpProduct.getDiscountUser())));
                    rowFields.add(new ColumnValue("TaxValue1", String.valueOf(tmpProduct.getTaxValue1())));
                    rowFields.add(new ColumnValue("TaxValue1Calc", String.valueOf(tmpProduct.getTaxValue1Calc())));
                    rowFields.add(new ColumnValue("TaxValue1Part", String.valueOf(tmpProduct.getTaxValue1Part())));
                    rowFields.add(new ColumnValue("TaxValue2", String.valueOf(tmpProduct.getTaxValue2())));
                    rowFields.add(new ColumnValue("TaxValue2Calc", String.valueOf(tmpProduct.getTaxValue2Calc())));
                    rowFields.add(new ColumnValue("TaxValue2Part", String.valueOf(tmpProduct.getTaxValue2Part())));
                    rowFields.add(new ColumnValue("TaxValue3", String.valueOf(tmpProduct.getTaxValue3())));
                    rowFields.add(new ColumnValue("TaxValue3Calc", String.valueOf(tmpProduct.getTaxValue3Calc())));
                    rowFields.add(new ColumnValue("TaxValue3Part", String.valueOf(tmpProduct.getTaxValue3Part())));
                    rowFields.add(new ColumnValue("TaxValue4", String.valueOf(tmpProduct.getTaxValue4())));
                    rowFields.add(new ColumnValue("TaxValue4Calc", String.valueOf(tmpProduct.getTaxValue4Calc())));
                    rowFields.add(new ColumnValue("TaxValue4Part", String.valueOf(tmpProduct.getTaxValue4Part())));
                    if (tmpProduct.getOptions() != null) rowFields.add(new ColumnValue("Options", tmpProduct.getOptions()));
                    rowFields.add(new ColumnValue("IdPosOrder", String.valueOf(tmpProduct.getOrderId())));
                    // The row id returned by the insert is kept as the product's id in memory.
                    tmpProduct.setId(database.insert(rowFields, "POSOrdersProducts", true));

                    emptyOrder.getProducts().add(tmpProduct);

                    // Totals accumulate from the sale items, exactly as in the pushpop branch.
                    orderTotal += productData.getTotalPrice();

                    orderDiscount += productData.getDiscount();
                    // Per-item percentage parts are rounded before they are summed, exactly as in
                    // the pushpop branch, so both branches store the same figures for the same
                    // sale.
                    orderDiscountPercentage += AppUtils.roundHalfUp(productData.getTotalPrice() * (productData.getDiscountPercentage() / 100.0), PosSession.getInstance(context).getRoundingPrecision());

                    orderAddition += productData.getAddition();
                    orderAdditionPercentage += AppUtils.roundHalfUp(productData.getTotalPrice() * (productData.getAdditionPercentage() / 100.0), PosSession.getInstance(context).getRoundingPrecision());

                    orderUserDiscount += productData.getDiscountUser();
                    orderUserDiscountPercentage += AppUtils.roundHalfUp(productData.getTotalPrice() * (productData.getDiscountUserPercentage() / 100.0), PosSession.getInstance(context).getRoundingPrecision());
                }
                //update dataset, order total
                emptyOrder.setDiscount(AppUtils.roundHalfUp(orderDiscount + orderDiscountPercentage, PosSession.getInstance(context).getRoundingPrecision()));
                emptyOrder.setAddition(AppUtils.roundHalfUp(orderAddition + orderAdditionPercentage, PosSession.getInstance(context).getRoundingPrecision()));
                orderTotal = orderTotal - emptyOrder.getDiscount() + emptyOrder.getAddition();
                // A negative total is clamped to zero, e.g. 5.00 of items with a 7.00 discount
                // stores 0.
                emptyOrder.setTotal(orderTotal < 0 ? 0: orderTotal);

                //add the user discounts to the order discount
                orderUserDiscount = AppUtils.roundHalfUp(orderUserDiscount + orderUserDiscountPercentage, PosSession.getInstance(context).getRoundingPrecision());
                // Same rule as the pushpop branch: Total was fixed before this line, so the user
                // discount is added to Discount without lowering the stored total.
                orderOriginal = emptyOrder.getDiscount() + orderUserDiscount;
                emptyOrder.setDiscount(orderOriginal);

                //update order totals
                ArrayList<ColumnValue> fields3 = new ArrayList<>();
                fields3.add(new ColumnValue("Discount", String.valueOf(emptyOrder.getDiscount())));
                fields3.add(new ColumnValue("Addition", String.valueOf(emptyOrder.getAddition())));
                fields3.add(new ColumnValue("Total", String.valueOf(emptyOrder.getTotal())));
                // The three computed values are written last; the earlier client write is left as
                // is.
                database.update(emptyOrder.getId(), fields3, "POSOrders", "IdPosOrder", true);

                //add log records
                syncOrderLogs(emptyOrder.getId());

                //add log
                LogFiles.logUserActivity(context, PosSession.getInstance(context).getUserEmail(), String.format(context.getResources().getString(R.string.PushedOrder), emptyOrder.getName()), 93, emptyOrder.getId());
            }
        }

        //sum the values of the active cash records that match a known payment method
        ArrayList<PaymentMethod> paymentMethods = PosSession.getInstance(context).getBranches();
        // Starts at zero, so with no matching records the logged balance is 0.
        double registerAddition = 0;
        int decimalPlaces = PosSession.getInstance(context).getDecimalPlaces();
        int state = PosSession.getInstance(context).getState();
        for (CashRecord newRecord : PosSession.getInstance(context).getSerials()) {
            // A cash record counts only when it is active and its decimal places and state equal
            // the session's. Records with another precision or state never enter the balance.
            if (newRecord.isActive() && newRecord.getDecimalPlaces() == decimalPlaces && newRecord.getState() == state) {
                for (PaymentMethod paymentMethod : paymentMethods) {
                    // Only records whose payment code belongs to one of the listed payment methods
                    // are summed.
                    if (paymentMethod.getCode() == newRecord.getPaymentCode()) {
                        // Example: active matching records of 20.00 and 5.00, plus an inactive one
                        // of 7.00, give a balance of 25.00.
                        registerAddition += newRecord.getValue();

                        // The break keeps a record from being counted twice when two methods share
                        // its code. A 20.00 record that matches two methods still adds 20.00.
                        break;
                    }
                }
            }
        }
        //write the sales log of the pushed order
        PosLog posLog = new PosLog();
        // The log date is the time of the push, not the date of either order.
        posLog.setDate(new Date(System.currentTimeMillis()));
        posLog.setEmail(PosSession.getInstance(context).getUserEmail());
        posLog.setEnterpriseId(emptyOrder.getEnterpriseId());
        // Total and order id come from the chosen slot. If orderId matched no visible order, that
        // slot was never filled, and its current total and id are what get logged.
        posLog.setTotal(emptyOrder.getTotal());
        // The balance is the cash-record sum computed above, not the value of the pushed order.
        // The two are logged side by side.
        posLog.setBalance(registerAddition);
        posLog.setType(PosConstants.ReportType.SALES.getCode());
        posLog.setStatus(PosConstants.LogType.NEW_ORDER.getCode());
        // The log is tied to the slot, which is where the pushed order now lives.
        posLog.setPosOrder(emptyOrder.getId());
        ArrayList<ColumnValue> fields = new ArrayList<>();
        fields.add(new ColumnValue("Date", dateFormat.format(posLog.getDate())));
        fields.add(new ColumnValue("Email", posLog.getEmail()));
        fields.add(new ColumnValue("Total", String.valueOf(posLog.getTotal())));
        fields.add(new ColumnValue("Balance", String.valueOf(posLog.getBalance())));
        fields.add(new ColumnValue("Type", String.valueOf(posLog.getType())));
        fields.add(new ColumnValue("Status", String.valueOf(posLog.getStatus())));
        fields.add(new ColumnValue("PosOrder", String.valueOf(posLog.getPosOrder())));
        fields.add(new ColumnValue("IdEnterprise", String.valueOf(posLog.getEnterpriseId())));
        // Every path that gets here writes this row, including pushes of an existing order. Only
        // the early return that hides an order and the thrown errors skip it.
        database.insert(fields, "POSLogs", true);

        //reset session
        {
            // The reset comes last because the current-sale paths read the sale's customer,
            // payments and items above. Clearing the sale any earlier would push an empty sale.
            PosSession.getInstance(context).setCurrentOrder(null);
            PosSession.getInstance(context).resetSale();

            //clear payment processor
            PaymentProcessor.getInstance(context).setCurrentPayment(null);
        }

        // Every completed path returns true. Failures are reported only through the thrown
        // exception.
        return true;
    }
}
