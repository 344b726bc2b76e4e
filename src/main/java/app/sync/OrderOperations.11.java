package app.sync;
import android.content.Context;

import java.util.ArrayList;

/**
 * Holds the working state of one order: its id, payments and listener. It applies status changes
 * to the matching session order and to the POSOrders tables.
 */
public class OrderOperations {
    private int orderId;
    private Context context;
    private DatabaseHelper database;
    private ArrayList<PaymentEntry> payments = new ArrayList<>();
    private OrderListener listener;
    /**
     * Drops the current order, its payments and its listener without writing to the database. It
     * also clears the session's device listener, re-initialises the session and removes the
     * processor's customer.
     */
    public void reset() {
        orderId = 0;
        payments = new ArrayList<>();
        listener = null;
        PosSession.getInstance(context).setDeviceListener(null);
        PosSession.getInstance(context).initSession();
        PaymentProcessor.getInstance(context).setCustomer(null);
    }
    public void updateOrderStatus(int status) {
        try {
            // An orderId of 0 or less means there is no current order. The call then does nothing
            // and leaves all state as it is.
            if (orderId > 0) {
                ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
                for (PosOrder o : orders) {
                    if (o.getIdPosOrder() == orderId) {
                        // Every status test below compares against the DISABLED code. The PUSH_POP
                        // branch also rewrites status to this value.
                        int prebillPrinted = PosConstants.ActivationState.DISABLED.getCode();
                        // FOOD orders skip the whole else branch. LOCKED is set in memory only,
                        // but the log sync and working-state reset below still run.
                        if (o.getType() == PosConstants.OrderType.FOOD.getCode() && status == prebillPrinted) {
                            o.setOrderStatus(PosConstants.ActivationState.LOCKED.getCode());
                        } else {
                            if ((o.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() ||
                                    o.getType() == PosConstants.OrderType.IFOOD.getCode()) && status == prebillPrinted) {
                                String state = PosSession.getInstance(context).getUserEmail();
                                o.setOrderStatus(PosConstants.ActivationState.FINISHED.getCode());
                                notifyStatusChange(o, state, "Finalizada", "#E1FFDE", true);
                            }
                            if ((o.getType() == PosConstants.OrderType.DELIVERY.getCode() || o.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() ||
                                    o.getType() == PosConstants.OrderType.IFOOD.getCode())
                                    && o.getOrderStatus() != PosConstants.ActivationState.CLOSED.getCode() && status == prebillPrinted) {
                                if (o.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()) {
                                    createOrder(o.getIdPosOrder());
                                }
                                if (!o.isCollect()) {
                                    o.isDriveThru();
                                }
                            }
                            if (o.getType() == PosConstants.OrderType.REQUEST.getCode() && o.getOrderStatus() != PosConstants.ActivationState.CLOSED.getCode() && status == prebillPrinted) {
                                noop(o.getIdPosOrder(), 1);
                            }
                            if (o.getType() == PosConstants.OrderType.PUSH_POP.getCode() && status == PosConstants.ActivationState.ENABLED.getCode()) {
                                // status is reassigned here, so the save further down stores the
                                // DISABLED code for a PUSH_POP order called with ENABLED. The loop
                                // breaks after the matching order, so no other order sees the
                                // change.
                                status = prebillPrinted;
                            }
                            // DELIVERY_LOG and IFOOD orders never reach either database write.
                            // Their FINISHED status above exists only in memory and in the
                            // notification.
                            if (o.getType() != PosConstants.OrderType.DELIVERY_LOG.getCode() && o.getType() != PosConstants.OrderType.IFOOD.getCode()) {
                                String value = XmlValueReader.selectValue(context, "XML/DONOTDELETEORDERTYPE",
                                        PosSession.getInstance(context).getEnterprise().getEnterpriseId());
                                // A negative configured value skips the keep branch and clears the
                                // order. A non-numeric value makes parseInt throw into the catch
                                // below. In that case the order is neither saved nor cleared, and
                                // orderId, listener and payments keep their values.
                                int donotdeleteorderType = -1;
                                // Orders of the configured type keep their content; only the status is saved
                                if (value != null && !value.isEmpty()
                                        && (donotdeleteorderType = Integer.parseInt(value)) >= 0
                                        && o.getType() == donotdeleteorderType) {
                                    o.setOrderStatus(status);
                                    ArrayList<ColumnValue> columns = new ArrayList<>();
                                    columns.add(new ColumnValue("OrderStatus", String.valueOf(o.getOrderStatus())));
                                    database.updateById(o.getIdPosOrder(), columns, "POSOrders", "IdPosOrder", true);
                                } else {
                                    // The child rows are deleted first, and only then are the
                                    // in-memory lists emptied, so both stay in step.
                                    database.deleteRow(o.getIdPosOrder(), "POSOrdersProducts", "IdPosOrder", true);
                                    database.deleteRow(o.getIdPosOrder(), "POSOrdersPayments", "IdPosOrder", true);
                                    o.setProducts(new ArrayList<>());
                                    o.setPayments(new ArrayList<>());
                                    o.setOrderStatus(status);
                                    o.setTotal(0.0);
                                    o.setDiscount(0.0);
                                    o.setAddition(0.0);
                                    o.setCredit(0.0);
                                    o.setPayment(0);
                                    o.setClient(null);
                                    o.setClientDescription(null);
                                    o.setTaxNumber(null);
                                    o.setDriver(0);
                                    o.setSeller(null);
                                    o.setReferenceId(null);
                                    o.setShortReference(null);
                                    o.setDiscountVoucher(0.0);
                                    o.setAddress(null);
                                    o.setNeighborhood(null);
                                    o.setCity(null);
                                    o.setZipCode(null);
                                    o.setState(null);
                                    o.setDoorNumber(null);
                                    o.setComplement(null);
                                    o.setCityCode(0);
                                    o.setPhoneNumber(null);
                                    o.setObservations(null);
                                    o.setChargeId(null);
                                    o.setSaleOrder(null);
                                    o.setIdLog(0);
                                    o.setLatitude(null);
                                    o.setLongitude(null);
                                    o.setCollect(false);
                                    o.setPrebillPrinted(false);
                                    o.setDriveThru(false);
                                    o.setCarInfo(null);
                                    o.setTransactionId(0);
                                    o.setOriginalOrderId(0);
                                    // The main description is kept as the alternate code before it
                                    // is cleared. It is saved in the "Description" column. A null
                                    // or empty description leaves the earlier alternate code in
                                    // place.
                                    if (o.getMainDescription() != null && !o.getMainDescription().isEmpty()) {
                                        o.setAlternateCode(o.getMainDescription());
                                    }
                                    o.setMainDescription(null);
                                    o.setLocked(false);
                                    // This list must name every field cleared above. A field reset
                                    // in memory but left out here keeps its old value in the
                                    // POSOrders row. Products and payments are not listed because
                                    // their rows were deleted above.
                                    ArrayList<ColumnValue> columns = new ArrayList<>();
                                    columns.add(new ColumnValue("Client", o.getClient()));
                                    columns.add(new ColumnValue("ClientDescription", o.getClientDescription()));
                                    columns.add(new ColumnValue("TaxNumber", o.getTaxNumber()));
                                    columns.add(new ColumnValue("Discount", String.valueOf(o.getDiscount())));
                                    columns.add(new ColumnValue("Total", String.valueOf(o.getTotal())));
                                    columns.add(new ColumnValue("Credit", String.valueOf(o.getCredit())));
                                    columns.add(new ColumnValue("OrderStatus", String.valueOf(o.getOrderStatus())));
                                    columns.add(new ColumnValue("Payment", String.valueOf(o.getPayment())));
                                    columns.add(new ColumnValue("Driver", String.valueOf(o.getDriver())));
                                    columns.add(new ColumnValue("Seller", o.getSeller()));
                                    columns.add(new ColumnValue("Addition", String.valueOf(o.getAddition())));
                                    columns.add(new ColumnValue("ReferenceId", o.getReferenceId()));
                                    columns.add(new ColumnValue("Address", o.getAddress()));
                                    columns.add(new ColumnValue("Neighborhood", o.getNeighborhood()));
                                    columns.add(new ColumnValue("City", o.getCity()));
                                    columns.add(new ColumnValue("ZipCode", o.getZipCode()));
                                    columns.add(new ColumnValue("State", o.getState()));
                                    columns.add(new ColumnValue("DoorNumber", o.getDoorNumber()));
                                    columns.add(new ColumnValue("Complement", o.getComplement()));
                                    columns.add(new ColumnValue("CityCode", String.valueOf(o.getCityCode())));
                                    columns.add(new ColumnValue("PhoneNumber", o.getPhoneNumber()));
                                    columns.add(new ColumnValue("Observations", o.getObservations()));
                                    columns.add(new ColumnValue("ChargeId", o.getChargeId()));
                                    columns.add(new ColumnValue("DiscountVoucher", String.valueOf(o.getDiscountVoucher())));
                                    columns.add(new ColumnValue("SaleOrder", o.getSaleOrder()));
                                    columns.add(new ColumnValue("IdLog", String.valueOf(o.getIdLog())));
                                    columns.add(new ColumnValue("Latitude", o.getLatitude()));
                                    columns.add(new ColumnValue("Longitude", o.getLongitude()));
                                    // Booleans are stored as 1 or 0, not as "true" or "false".
                                    columns.add(new ColumnValue("Collect", String.valueOf(o.isCollect() ? 1 : 0)));
                                    columns.add(new ColumnValue("PrebillPrinted", String.valueOf(o.isPrebillPrinted() ? 1 : 0)));
                                    columns.add(new ColumnValue("DriveThru", String.valueOf(o.isDriveThru() ? 1 : 0)));
                                    columns.add(new ColumnValue("CarInfo", o.getCarInfo()));
                                    columns.add(new ColumnValue("TransactionId", String.valueOf(o.getTransactionId())));
                                    columns.add(new ColumnValue("ShortReference", o.getShortReference()));
                                    columns.add(new ColumnValue("OriginalOrderId", String.valueOf(o.getOriginalOrderId())));
                                    columns.add(new ColumnValue("Description", o.getAlternateCode()));
                                    columns.add(new ColumnValue("MainDescription", o.getMainDescription()));
                                    columns.add(new ColumnValue("Locked", String.valueOf(o.isLocked() ? 1 : 0)));
                                    database.updateById(o.getIdPosOrder(), columns, "POSOrders", "IdPosOrder", true);
                                }
                            }
                        }
                        // Logs are synced before orderId is cleared, while the matching order is
                        // still in hand. The break means only the first order with this id is
                        // handled.
                        syncOrderLogs(o.getIdPosOrder());
                        orderId = 0;
                        listener = null;
                        payments = new ArrayList<>();
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and swallowed. The caller gets no signal, and the working
            // state of the order is not reset.
            ex.printStackTrace();
            LogFiles.writeCrashLog(context, "OrdersOperations", ex.getMessage(), ex.getStackTrace());
        }
    }
}
