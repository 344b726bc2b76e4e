package app.sync;
import android.content.Context;

import app.sync.PosConstants.ActivationState;
import app.sync.PosConstants.LogType;
import app.sync.PosConstants.OrderType;
import app.sync.PosConstants.ReportType;

import br.com.torvelio.pdvdroid.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Order actions for the current POS session. Each action changes the in-memory order from the
 * session, writes the same change to the local database, then inserts a POSLogs row.
 */
public class OrderOperations {

    private static OrderOperations instance;
    private Context context;
    private DatabaseHelper database;
    private Order3 listener;
    /**
     * Order used by canDeleteDelivery, isOrderClosed and collectPendingItem; zero or a negative
     * value makes all three return false.
     */
    private int orderId;
    private int documentLimit;
    private ArrayList<OrderPayment2> payments = new ArrayList<>();

    /**
     * Reactivates the visible order whose code matches. A DISABLED order goes back to ENABLED and
     * opens, while a match in any other state throws. With no match, nothing happens and no error
     * is raised.
     */
    public void addOrder(String string) throws Exception {
        // The limit check runs before the empty-code check, so even a blank code fails once the
        // limit is reached.
        if (!checkCommandLimit()) {
            ViewUtils.showToast(context, context.getResources().getString(R.string.MaxOrdersError), 0);
            throw new Exception(context.getResources().getString(R.string.MaxOrdersError));
        }
        if (null == string || string.isEmpty()) {
            return;
        }

        ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
        for (PosOrder order : orders) {
            // PENDING and HIDDEN orders are skipped as if absent, so their codes never trigger the
            // "already exists" error.
            if (order.getCode().equals(string) && order.getOrderStatus() != ActivationState.PENDING.getCode()
                    && order.getOrderStatus() != ActivationState.HIDDEN.getCode()) {
                // Push/pop and return orders can never be reopened here; each type shows and
                // throws its own message.
                if (order.getType() == OrderType.PUSH_POP.getCode() || order.getType() == OrderType.RETURN.getCode()) {
                    if (order.getType() == OrderType.PUSH_POP.getCode()) {
                        ViewUtils.showToast(context, context.getResources().getString(R.string.UnableToAddPushPopOrderError), 0);
                        throw new Exception(context.getResources().getString(R.string.UnableToAddPushPopOrderError));
                    } else if (order.getType() == OrderType.RETURN.getCode()) {
                        ViewUtils.showToast(context, context.getResources().getString(R.string.UnableToAddReturnOrderError), 0);
                        throw new Exception(context.getResources().getString(R.string.UnableToAddReturnOrderError));
                    }
                    return;
                }
                // Only DISABLED orders are reopened; every other visible state falls through to
                // the "already exists" error.
                if (order.getOrderStatus() == ActivationState.DISABLED.getCode()) {

                    // Change order status and date
                    order.setOrderStatus(ActivationState.ENABLED.getCode());
                    // The new date is set on the in-memory order first so the same value is
                    // written to the row below.
                    order.setDate(new Date(System.currentTimeMillis()));
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                    ArrayList<ColumnValue> columnValues = new ArrayList<>();
                    columnValues.add(new ColumnValue("Date", format.format(order.getDate())));
                    columnValues.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
                    // The row update must stay after the in-memory change so that memory and the
                    // table hold the same status and date.
                    database.updateById(order.getIdPosOrder(), columnValues, "POSOrders", "IdPosOrder", true);

                    // Log user activity
                    String message = String.format(context.getApplicationContext().getResources().
                            getString(R.string.AddedAnOrder), order.getCode());
                    String identification = PosSession.getInstance(context).getUserEmail();
                    LogFiles.logUserActivity(context, identification, message, 93, order.getIdPosOrder());

                    // Update balance
                    ArrayList<PaymentMethod> branches = PosSession.getInstance(context).getBranches();
                    // Only flagged cash records whose user and cash id match these session values
                    // are counted.
                    int idUser = PosSession.getInstance(context).getDecimalPlaces();
                    int sessionState = PosSession.getInstance(context).getState();
                    double balance = 0;
                    // Adds up the values of matching records whose payment is one of the session's
                    // branches; records with an unknown payment are left out. Example: records of
                    // 10.0 and 5.5 on known branches plus 3.0 on an unknown one give 15.5.
                    for (CashRecord record : PosSession.getInstance(context).getSalesRecords()) {
                        if (record.isCashStatus() && record.getIdUser() == idUser && record.getCashId() == sessionState) {
                            for (PaymentMethod branch : branches) {
                                if (branch.getId() == record.getPayment()) {
                                    balance += record.getValue();
                                    break;
                                }
                            }
                        }
                    }

                    // Insert log
                    PosLog log = new PosLog();
                    log.setDate(new Date(System.currentTimeMillis()));
                    log.setEmail(PosSession.getInstance(context).getUserEmail());
                    log.setIdEnterprise(order.getIdEnterprise());
                    // Reopening moves no money, so the log total is 0 and only the running balance
                    // is recorded.
                    log.setTotal(0);
                    log.setBalance(balance);
                    log.setType(ReportType.SALES.getCode());
                    log.setStatus(LogType.NEW_ORDER.getCode());
                    log.setPosOrder(order.getIdPosOrder());

                    columnValues = new ArrayList<>();
                    columnValues.add(new ColumnValue("Date", format.format(log.getDate())));
                    columnValues.add(new ColumnValue("Email", log.getEmail()));
                    columnValues.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
                    columnValues.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
                    columnValues.add(new ColumnValue("Type", String.valueOf(log.getType())));
                    columnValues.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
                    columnValues.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
                    columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
                    database.insertGetSequence(columnValues, "POSLogs", true);

                    // The status label, colour and log rows must be written before the window
                    // opens, so the window sees the reopened order.
                    updateOrderStatus(order, PosSession.getInstance(context).getUserEmail(), "Nova", "#EEEEEE", false);
                    syncOrderLogs(order.getIdPosOrder());
                    // The listener is replaced only when a window was returned; otherwise the
                    // previous one is kept.
                    Order3 window = openComanda(order.getIdPosOrder());
                    if (window != null) {
                        setListener(window);
                    }
                    // The event fires last, after every local write has finished.
                    PaymentProcessor.getInstance(context).runEvent("CreateOrder", order.getType(), order.getIdPosOrder());
                    return;
                }
                ViewUtils.showToast(context, context.getResources().getString(R.string.ErrorOrderAlreadyExists), 0);
                throw new Exception(context.getResources().getString(R.string.ErrorOrderAlreadyExists));
            }
        }
    }

    /**
     * Adds credit to an open order. With no products or a zero total, the credit is unlimited and
     * the status becomes CREDIT. Otherwise the credit may not exceed the total and the status
     * becomes BALANCE. An unknown or non-positive id does nothing.
     */
    public void addCredit(int idPosOrder, double credit, int payment) throws Exception {
        if (idPosOrder > 0) {
            ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : orders) {
                if (order.getIdPosOrder() == idPosOrder) {
                    // Closed, locked, pending and hidden orders reject credit with an error.
                    if (order.getOrderStatus() != ActivationState.CLOSED.getCode()
                            && order.getOrderStatus() != ActivationState.LOCKED.getCode()
                            && order.getOrderStatus() != ActivationState.PENDING.getCode()
                            && order.getOrderStatus() != ActivationState.HIDDEN.getCode()) {
                        double total;
                        boolean acceptable = true;
                        int activationState = ActivationState.CREDIT.getCode();
                        total = order.getTotal();
                        if (order.getProducts() != null && order.getProducts().size() > 0 && total > 0) {
                            // Only the new amount is compared with the total, not the credit
                            // already stored. Example: total 50 and credit 60 is rejected, while
                            // credit 30 passes and sets BALANCE.
                            if (credit > total) {
                                acceptable = false;
                            } else {
                                activationState = ActivationState.BALANCE.getCode();
                            }
                        }
                        if (!acceptable) {
                            ViewUtils.showToast(context, context.getResources().getString(R.string.AddCreditOrderWithProductsError), 0);
                            throw new Exception(context.getResources().getString(R.string.AddCreditOrderWithProductsError));
                        }
                        // Credit adds up across calls. Example: a stored 20 plus 30 gives 50.
                        order.setCredit(order.getCredit() + credit);
                        order.setPayment(payment);
                        order.setOrderStatus(activationState);

                        ArrayList<ColumnValue> columnValues = new ArrayList<>();
                        columnValues.add(new ColumnValue("Credit", String.valueOf(order.getCredit())));
                        columnValues.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
                        columnValues.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
                        database.updateById(order.getIdPosOrder(), columnValues, "POSOrders", "IdPosOrder", true);

                        // Update balance
                        ArrayList<PaymentMethod> branches = PosSession.getInstance(context).getBranches();
                        int idUser = PosSession.getInstance(context).getDecimalPlaces();
                        int sessionState = PosSession.getInstance(context).getState();
                        double balance = 0;
                        for (CashRecord record : PosSession.getInstance(context).getSalesRecords()) {
                            if (record.isCashStatus() && record.getIdUser() == idUser && record.getCashId() == sessionState) {
                                for (PaymentMethod branch : branches) {
                                    if (branch.getId() == record.getPayment()) {
                                        balance += record.getValue();
                                        break;
                                    }
                                }
                            }
                        }

                        // The log status follows the state chosen above: CREDIT becomes a credit
                        // log and BALANCE becomes a prepaid log.
                        LogType logType = activationState == ActivationState.CREDIT.getCode() ? LogType.CREDIT : LogType.PREPAID;

                        // Insert log
                        PosLog log = new PosLog();
                        log.setDate(new Date(System.currentTimeMillis()));
                        log.setEmail(PosSession.getInstance(context).getUserEmail());
                        log.setIdEnterprise(order.getIdEnterprise());
                        // The log total holds only this call's amount, not the new running credit.
                        log.setTotal(credit);
                        log.setBalance(balance);
                        log.setPayment(payment);
                        log.setType(ReportType.SALES.getCode());
                        log.setStatus(logType.getCode());
                        log.setPosOrder(order.getIdPosOrder());

                        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        columnValues = new ArrayList<>();
                        columnValues.add(new ColumnValue("Date", format.format(log.getDate())));
                        columnValues.add(new ColumnValue("Email", log.getEmail()));
                        columnValues.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
                        columnValues.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
                        columnValues.add(new ColumnValue("Type", String.valueOf(log.getType())));
                        columnValues.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
                        columnValues.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
                        columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
                        database.insertGetSequence(columnValues, "POSLogs", true);

                        syncOrderLogs(order.getIdPosOrder());
                        return;
                    }
                    ViewUtils.showToast(context, context.getResources().getString(R.string.AddCreditClosedOrderError), 0);
                    throw new Exception(context.getResources().getString(R.string.AddCreditClosedOrderError));
                }
            }
        }
    }

    /**
     * For the current delivery, iFood or request order, true only when it has no client
     * description and lacks either a tax number or a client. Other order types and unknown ids
     * give false.
     */
    public boolean canDeleteDelivery() {
        boolean sendToDelivery = false;
        if (orderId > 0) {
            ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : orders) {
                if (order.getIdPosOrder() == orderId
                        && (order.getType() == OrderType.DELIVERY.getCode()
                        || order.getType() == OrderType.DELIVERY_LOG.getCode()
                        || order.getType() == OrderType.IFOOD.getCode()
                        || order.getType() == OrderType.REQUEST.getCode())) {
                    // A description alone is enough to return false; a tax number counts only
                    // together with a client.
                    if ((order.getClientDescription() != null && !order.getClientDescription().isEmpty())
                            || ((order.getTaxNumber() != null && !order.getTaxNumber().isEmpty()) && (order.getClient() != null && !order.getClient().isEmpty()))) {
                        sendToDelivery = false;
                    } else {
                        sendToDelivery = true;
                    }
                    break;
                }
            }
        }
        return sendToDelivery;
    }

    /**
     * True when the current order is CLOSED, LOCKED or FINISHED; an unknown id gives false.
     */
    public boolean isOrderClosed() {
        boolean closed = false;
        if (orderId > 0) {
            ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : orders) {
                if (order.getIdPosOrder() == orderId) {
                    if (order.getOrderStatus() == ActivationState.CLOSED.getCode() ||
                            order.getOrderStatus() == ActivationState.LOCKED.getCode() ||
                            order.getOrderStatus() == ActivationState.FINISHED.getCode()) {
                        closed = true;
                    }
                    break;
                }
            }
        }
        return closed;
    }

    /**
     * For the current order with a transaction id, adds one entry to the given list, built from
     * the first payment. Returns true when the order has any payment, even if that payment id is 0
     * and nothing was added.
     */
    public boolean collectPendingItem(ArrayList<PixPayment> transactions) {
        boolean pixPayment = false;
        if (orderId > 0) {
            ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : orders) {
                if (order.getIdPosOrder() == orderId && order.getTransactionId() != 0) {
                    ArrayList<OrderPayment> list = order.getPayments();
                    if (list.size() > 0) {
                        pixPayment = true;

                        int idPayment = list.get(0).getPaymentId();
                        if (idPayment != 0) {
                            transactions.add(new PixPayment(idPayment, order.getTransactionId()));
                        }
                    }
                    break;
                }
            }
        }
        return pixPayment;
    }

    /**
     * Returns enabled push/pop orders plus every HIDDEN order of any type; empty when the session
     * is not loaded.
     */
    public ArrayList<PosOrder> listPushPopOrders() {
        ArrayList<PosOrder> orders = new ArrayList<>();
        if (PosSession.getInstance(context).isLoaded()) {
            ArrayList<PosOrder> all = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : all) {
                if ((order.getOrderStatus() == ActivationState.ENABLED.getCode() &&
                        order.getType() == OrderType.PUSH_POP.getCode()) || order.getOrderStatus() == ActivationState.HIDDEN.getCode()) {
                    orders.add(order);
                }
            }
        }
        return orders;
    }

    /**
     * Closes and locks a visible order. Finished orders, locked FOOD orders and iFood orders throw
     * before anything is written.
     */
    public void closeOrder(int idPosOrder) throws Exception {
        if (idPosOrder > 0) {

            ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
            ArrayList<PaymentMethod> branches = PosSession.getInstance(context).getBranches();
            PosOrder order = null;
            // PENDING and HIDDEN orders are treated as not found, so the call does nothing for
            // them.
            for (PosOrder it : orders) {
                if (it.getIdPosOrder() == idPosOrder && it.getOrderStatus() != ActivationState.PENDING.getCode()
                        && it.getOrderStatus() != ActivationState.HIDDEN.getCode()) {
                    order = it;
                    break;
                }
            }

            if (order != null) {
                if (order.getOrderStatus() == ActivationState.FINISHED.getCode()) {
                    ViewUtils.showToast(context, context.getResources().getString(R.string.ErrorFinishedOrder), 0);
                    throw new Exception(context.getResources().getString(R.string.ErrorFinishedOrder));
                }

                // The lock check applies only to FOOD orders; other types may be closed again
                // while locked.
                if (order.getType() == OrderType.FOOD.getCode() && order.getOrderStatus() == ActivationState.LOCKED.getCode()) {
                    ViewUtils.showToast(context, context.getResources().getString(R.string.ErrorAlreadyClosedOrder), 0);
                    throw new Exception(context.getResources().getString(R.string.ErrorAlreadyClosedOrder));
                }

                if (order.getType() == OrderType.IFOOD.getCode()) {
                    ViewUtils.showToast(context, context.getResources().getString(R.string.ErrorSpecialOrder), 0);
                    throw new Exception(context.getResources().getString(R.string.ErrorSpecialOrder));
                }

                // Change order status and date
                order.setOrderStatus(ActivationState.CLOSED.getCode());
                order.setDate(new Date(System.currentTimeMillis()));
                SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                ArrayList<ColumnValue> columnValues = new ArrayList<>();
                columnValues.add(new ColumnValue("Date", format.format(order.getDate())));
                columnValues.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
                database.updateById(order.getIdPosOrder(), columnValues, "POSOrders", "IdPosOrder", true);

                // With this setting, the stored payments are replaced by those of the current
                // sale. If the sale has no payments, the order keeps its existing ones.
                if (PaymentProcessor.getInstance(context).settingContains("LockOrder", "PaymentDialog")) {
                    ArrayList<OrderPayment2> payments = PosSession.getInstance(context).getSale().getPayments();
                    if (payments.size() > 0) {
                        order.setPayments(new ArrayList<OrderPayment>());

                        // Existing rows are deleted before the new ones are inserted, so repeating
                        // the close does not duplicate payments.
                        database.deleteRow(order.getIdPosOrder(), "POSOrdersPayments", "IdPosOrder", true);
                        for (OrderPayment2 it : payments) {
                            OrderPayment payment = new OrderPayment(it.getPayment(), it.getValue());
                            order.getPayments().add(payment);
                        }

                        for (OrderPayment payment : order.getPayments()) {
                            columnValues = new ArrayList<>();
                            columnValues.add(new ColumnValue("Payment", String.valueOf(payment.getPaymentId())));
                            columnValues.add(new ColumnValue("'Value'", String.valueOf(payment.getValue())));
                            columnValues.add(new ColumnValue("IdPosOrder", String.valueOf(order.getIdPosOrder())));
                            database.insertGetSequence(columnValues, "POSOrdersPayments", true);
                        }
                    }
                } else {
                    // Without the setting, a single payment is added only when the order has none.
                    // Existing payments are left as they are.
                    if (order.getPayments() == null || order.getPayments().size() == 0) {
                        int payment = 0;
                        // The payment falls back to the first branch, then switches to the branch
                        // whose code equals the server's default code. It stays 0 when there are
                        // no branches.
                        if (branches != null && branches.size() > 0) {
                            payment = branches.get(0).getId();
                        }
                        String code = PosSession.getInstance(context).getServer().getDefaultPaymentCode();
                        for (PaymentMethod branch : branches) {
                            if (code != null && !code.isEmpty()) {
                                if (branch.getCode().equals(code)) {
                                    payment = branch.getId();
                                    break;
                                }
                            }
                        }

                        // The whole order total goes on this one payment method.
                        OrderPayment paymentMethod = new OrderPayment(payment, order.getTotal());
                        order.getPayments().add(paymentMethod);

                        columnValues = new ArrayList<>();
                        columnValues.add(new ColumnValue("Payment", String.valueOf(paymentMethod.getPaymentId())));
                        columnValues.add(new ColumnValue("'Value'", String.valueOf(paymentMethod.getValue())));
                        columnValues.add(new ColumnValue("IdPosOrder", String.valueOf(order.getIdPosOrder())));
                        database.insertGetSequence(columnValues, "POSOrdersPayments", true);
                    }
                }

                String identification = PosSession.getInstance(context).getUserEmail();
                // The locked label and colour are written after the payment rows, so the status
                // never shows locked before its payments exist.
                updateOrderStatus(order, identification, "Travada", "#F9DB00", false);

                if (order.getType() == OrderType.DELIVERY.getCode() || order.getType() == OrderType.DELIVERY_LOG.getCode() ||
                        order.getType() == OrderType.IFOOD.getCode()) {
                    // Only DELIVERY_LOG orders create an order here; plain delivery and iFood
                    // orders skip it.
                    if (order.getType() == OrderType.DELIVERY_LOG.getCode()) {
                        createOrder(order.getIdPosOrder());
                    }

                    if (!order.isCollect()) {
                        order.isDriveThru();
                    }
                }

                if (order.getType() == OrderType.REQUEST.getCode())  {
                    noop(order.getIdPosOrder(), 1);
                }

                // Log user activity
                String message = String.format(context.getResources().getString(R.string.ClosedAnOrder), order.getCode());
                LogFiles.logUserActivity(context, identification, message, 93, order.getIdPosOrder());

                // Update balance
                ArrayList<PaymentMethod> methods = PosSession.getInstance(context).getBranches();
                int idUser = PosSession.getInstance(context).getDecimalPlaces();
                int sessionState = PosSession.getInstance(context).getState();
                double balance = 0;
                for (CashRecord record : PosSession.getInstance(context).getSalesRecords()) {
                    if (record.isCashStatus() && record.getIdUser() == idUser && record.getCashId() == sessionState) {
                        for (PaymentMethod method : methods) {
                            if (method.getId() == record.getPayment()) {
                                balance += record.getValue();
                                break;
                            }
                        }
                    }
                }

                // Insert log
                PosLog log = new PosLog();
                log.setDate(new Date(System.currentTimeMillis()));
                log.setEmail(PosSession.getInstance(context).getUserEmail());
                log.setIdEnterprise(order.getIdEnterprise());
                // Closing moves no money, so the log total is 0.
                log.setTotal(0);
                log.setBalance(balance);
                log.setType(ReportType.SALES.getCode());
                log.setStatus(LogType.CLOSE_ORDER.getCode());
                log.setPosOrder(order.getIdPosOrder());

                columnValues = new ArrayList<>();
                columnValues.add(new ColumnValue("Date", format.format(log.getDate())));
                columnValues.add(new ColumnValue("Email", log.getEmail()));
                columnValues.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
                columnValues.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
                columnValues.add(new ColumnValue("Type", String.valueOf(log.getType())));
                columnValues.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
                columnValues.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
                columnValues.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
                database.insertGetSequence(columnValues, "POSLogs", true);

                syncOrderLogs(order.getIdPosOrder());
                // The event fires last, after the status, payments and logs have all been stored.
                PaymentProcessor.getInstance(context).runEvent("LockOrder", order.getType(), order.getIdPosOrder());
            }
        }
    }

}
