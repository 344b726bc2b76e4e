package app.sync;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import app.nfe.NfeManager;
import app.screen.ScreenEvent;
import app.screen.ScreenStage;
import app.dalraro.ResultCodes;
import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.activities.SplashScreenActivity;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Cancels a stored sale, reversing its payments, cash records and logs, and launches the splash
 * screen that starts store synchronization. The cancelled, copies and selectedIndex fields carry
 * state between calls on one instance.
 */
public class PaymentProcessor {
    private static PaymentProcessor instance;
    Context context;
    private DatabaseHelper database;

    private double amountPaid = 0;
    private String justification = "";
    /**
     * While true, openSplashScreen fails instead of opening another splash.
     */
    private boolean cancelled;
    /**
     * Set to the id of the last sale cancelled.
     */
    private int selectedIndex = 0;
    /**
     * Supplies the sale id when cancelSale receives 0.
     */
    private int copies;

    /**
     * Cancels the last sale
     * @param idPos the sale id
     * @throws Exception
     */
    public boolean cancelSale(int idPos) throws Exception {
        // Returns true whenever a sale was loaded, whatever the server mode or the remote result.
        // Returns false only when the id resolves to zero or less or loadPos finds nothing. Any
        // exception is rethrown after the welcome screen is shown.
        NfeManager nfe = null;
        try {
            // An id of 0 falls back to the copies field. A negative id, or a fallback of 0 or
            // less, skips everything and returns false.
            if(idPos == 0) idPos = copies;
            if(idPos > 0) {
                SaleDocument sale = loadPos(idPos);
                if(sale != null) {
                    Invoice enterprise = PosSession.getInstance(context).getEnterprise();
                    int mode = sale.getType();
                    // One pattern parses stored event dates and formats every date written here,
                    // so stored rows keep the same text shape.
                    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    if(mode == PosConstants.ServerMode.NORMAL.getCode()) {
                        // NfeManager is created and configured only in NORMAL mode.
                        nfe = new NfeManager(context);
                        nfe.configure(enterprise);
                        ArrayList<SaleEvent> events = new ArrayList<>();
                        // Document 3 and Type 1 match the values set on the new event below, so
                        // each cancellation request reads the same sequence it adds to. idPos is
                        // formatted with %d, so only digits reach the condition text.
                        String condition = String.format("WHERE %s = %d AND %s = 3 AND %s = 1", "IdDocument", idPos,
                            "Document", "Type");
                        ArrayList<ContentValues> eventValues = database.queryRows("SalesEvents", condition);
                        if(eventValues != null) {
                            for(ContentValues event : eventValues) {
                                SaleEvent saleEvent = new SaleEvent(
                                    event.getAsInteger("IdSaleEvent"),
                                    event.getAsInteger("Event"),
                                    event.getAsString("Code"),
                                    event.getAsInteger("Type"),
                                    event.getAsInteger("Document"),
                                    event.getAsString("Description"),
                                    (event.getAsString("Date") != null && !event.getAsString("Date").equals("0")) ? dateFormat.parse(event.getAsString("Date")) : null,
                                    event.getAsString("XML"),
                                    event.getAsInteger("IdDocument"),
                                    event.getAsInteger("IdEnterprise")
                                );
                                events.add(saleEvent);
                            }
                        }
                        Collections.sort(events, new Comparator<SaleEvent>() {
                            @Override
                            public int compare(SaleEvent o1, SaleEvent o2) {
                                return o1.getEvent() - o2.getEvent();
                            }
                        });
                        // With no earlier events of this kind the sequence starts at 1.
                        int eventSequential = 1;
                        if(events.size() > 0) {
                            eventSequential = events.get(0).getEvent() + 1;
                        }
                        // This local text is the justification sent and stored. The justification
                        // field is not changed.
                        String justification = "Pedido de cancelamento de última venda através do PDV";
                        SaleEvent saleEvent = new SaleEvent();
                        saleEvent.setDate(new Date());
                        saleEvent.setEvent(eventSequential);
                        saleEvent.setDescription(justification);
                        saleEvent.setDocument(3);
                        saleEvent.setIdDocument(idPos);
                        saleEvent.setIdEnterprise(enterprise.getId());
                        saleEvent.setType(1);
                        saleEvent.setCode(sale.getCode());
                        StringBuilder strXml = new StringBuilder();
                        // strXml is read back as the event XML once the result is accepted.
                        int result = nfe.cancelEvent(eventSequential, justification, sale.getProtocolNumber(),
                            sale.getPosKey(), enterprise.getSeries(), strXml);
                        // Only a result that ResultCodes.isSpecialCode accepts records anything.
                        // Any other result skips every write here, yet the method still falls
                        // through to the order status update below and returns true.
                        if(ResultCodes.isSpecialCode(result)) {
                            saleEvent.setXml(strXml.toString());
                            // The sale status takes the cancelEvent result before
                            // handleConsultation runs with the access key.
                            sale.setStatus(result);
                            nfe.handleConsultation(sale, sale.getPosKey());
                            ArrayList<ColumnValue> values = new ArrayList<>();
                            // The status checked here is the one left on the sale after
                            // handleConsultation, not the raw cancelEvent result. Only a primary
                            // code reverses payments, cash records and logs. Otherwise just the
                            // POS status and the new SalesEvents row are stored.
                            if(ResultCodes.isPrimaryCode(sale.getStatus())) {
                                values.add(new ColumnValue("XML", sale.getXml()));
                                values.add(new ColumnValue("ProtocolNumber", sale.getProtocolNumber()));
                                if(sale.getProtocolDate() != null) values.add(new ColumnValue("ProtocolDate", dateFormat.format(sale.getProtocolDate())));

                                ArrayList<PosLog> logs = new ArrayList<>();
                                ArrayList<OrderPayment2> payments = sale.getItems();
                                ArrayList<TransactionInfo> tefPayments = sale.getReferences();
                                ArrayList<PixPayment> pixPayments = sale.getAdjustments();
                                ArrayList<PaymentMethod> methods = PosSession.getInstance(context).getBranches();
                                int idUser = PosSession.getInstance(context).getDecimalPlaces();
                                int idCash = PosSession.getInstance(context).getState();
                                ArrayList<CashRecord> records = PosSession.getInstance(context).getSerials();
                                // Balance sums records that are open, belong to this user and
                                // cash, and use a method present in methods.
                                double balance = 0;
                                for(CashRecord record : records) {
                                    if(record.isCashStatus() && record.getIdUser() == idUser && record.getCashId() == idCash) {
                                        for(PaymentMethod paymentMethod : methods) {
                                            if(paymentMethod.getId() == record.getPayment()) {
                                                balance += record.getValue();
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (payments.size() > 1) {
                                    // Merges entries with the same payment id so each method is
                                    // cancelled once, for its summed value. Example: entries (2,
                                    // 10.00), (5, 4.00), (2, 6.00) give (2, 16.00) and (5, 4.00).
                                    ArrayList<OrderPayment2> orderPayments = new ArrayList<>();
                                    for (OrderPayment2 payment : payments) {
                                        boolean isAdded = false;
                                        for (OrderPayment2 orderPayment : orderPayments) {
                                            if (orderPayment.getPayment() == payment.getPayment()) {
                                                orderPayment.setValue(orderPayment.getValue() + payment.getValue());
                                                isAdded = true;
                                                break;
                                            }
                                        }
                                        if (!isAdded) {
                                            orderPayments.add(payment);
                                        }
                                    }
                                    boolean isTEF = false;
                                    for (OrderPayment2 payment : orderPayments) {
                                        for (PaymentMethod method : methods) {
                                            if (payment.getPayment() == method.getId()) {
                                                if (method.getType() == PosConstants.PaymentMethod.CC.getCode() ||
                                                    method.getType() == PosConstants.PaymentMethod.CD.getCode() ||
                                                    method.getType() == PosConstants.PaymentMethod.PX.getCode()) {

                                                    boolean success = true;
                                                    if(method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                                        // For PX, hasTefCodes picks the route. True sends
                                                        // the cancellation through cancelTransaction, and
                                                        // false leaves it to cancelPixPayment below. CC and
                                                        // CD always go through cancelTransaction.
                                                        isTEF = hasTefCodes();
                                                        success = isTEF;
                                                    }
                                                    if(success) {
                                                        // Only the first TransactionInfo with the same
                                                        // payment id is cancelled. A payment without one is
                                                        // not cancelled through this route and raises no
                                                        // error.
                                                        if (tefPayments != null && tefPayments.size() > 0) {
                                                            for (TransactionInfo info : tefPayments) {
                                                                if (info.getPayment() == payment.getPayment()) {
                                                                    cancelTransaction(method.getType(), payment.getValue(),
                                                                        info.getIdTransaction());
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // isTEF was set on this same pass for PX entries, so
                                                // its value from an earlier entry never reaches this
                                                // check.
                                                if (method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                                    if (!isTEF) {
                                                        if (pixPayments != null && pixPayments.size() > 0) {
                                                            for (PixPayment pixPayment : pixPayments) {
                                                                if (pixPayment.getPayment() == payment.getPayment()) {
                                                                    cancelPixPayment(payment.getPayment(), pixPayment.getIdPixTransaction());
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // Only the first method with a matching id is used.
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // With one payment entry, or none, the sale-level payment id
                                    // and total are used instead of the entries.
                                    for (PaymentMethod method : methods) {
                                        if (sale.getPayment() == method.getId()) {
                                            boolean isTEF = false;
                                            if(method.getType() == PosConstants.PaymentMethod.CC.getCode() ||
                                                method.getType() == PosConstants.PaymentMethod.CD.getCode() ||
                                                method.getType() == PosConstants.PaymentMethod.PX.getCode()) {

                                                boolean success = true;
                                                if(method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                                    isTEF = hasTefCodes();
                                                    success = isTEF;
                                                }
                                                if(success) {
                                                    if (tefPayments != null && tefPayments.size() > 0) {
                                                        for (TransactionInfo info : tefPayments) {
                                                            if (info.getPayment() == sale.getPayment()) {
                                                                // The amount cancelled is the sale total, not an
                                                                // entry value.
                                                                cancelTransaction(method.getType(), sale.getTotal(), info.getIdTransaction());
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                                if (!isTEF) {
                                                    if (pixPayments != null && pixPayments.size() > 0) {
                                                        for (PixPayment pixPayment : pixPayments) {
                                                            if (pixPayment.getPayment() == sale.getPayment()) {
                                                                cancelPixPayment(sale.getPayment(), pixPayment.getIdPixTransaction());
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }

                                // Each entry with a known method lowers the balance by its own
                                // value, with no zero floor, unlike the single-payment branch.
                                if (payments.size() > 1) {
                                    for (OrderPayment2 payment : payments) {
                                        for (PaymentMethod method : methods) {
                                            if (payment.getPayment() == method.getId()) {
                                                balance -= payment.getValue();
                                                break;
                                            }
                                        }
                                    }
                                }

                                // Each entry reduces the first cash record with the same payment
                                // id, user and cash, floored at zero, and the new value is written
                                // to Cash at once. Unlike the balance sum, this match does not
                                // check isCashStatus.
                                if (payments.size() > 1) {
                                    for (OrderPayment2 payment : payments) {
                                        for (CashRecord record : records) {
                                            if (record.getPayment() == payment.getPayment() && record.getIdUser() == idUser && record.getCashId() == idCash) {
                                                for (PaymentMethod method : methods) {
                                                    if (method.getId() == payment.getPayment()) {
                                                        // Example: a record holding 30.00 and an entry of
                                                        // 45.00 store 0, not -15.00.
                                                        if (record.getValue() - payment.getValue() < 0) {
                                                            record.setValue(0);
                                                        } else {
                                                            record.setValue(record.getValue() - payment.getValue());
                                                        }

                                                        ArrayList<ColumnValue> cashValues = new ArrayList<>();
                                                        cashValues.add(new ColumnValue("Value", String.valueOf(record.getValue())));
                                                        database.updateById(record.getIdCash(), cashValues, "Cash", "IdCash", true);
                                                        break;
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        // A REVOKED_PAYMENT log is queued for every entry, even
                                        // when no cash record matched. Totals are negated, and
                                        // every log carries the balance left after all entries
                                        // were subtracted.
                                        PosLog log = new PosLog();
                                        log.setCode(sale.getCode());
                                        log.setDate(new Date(System.currentTimeMillis()));
                                        log.setEmail(PosSession.getInstance(context).getUserEmail());
                                        log.setTotal(-payment.getValue());
                                        log.setBalance(balance);
                                        log.setPayment(payment.getPayment());
                                        log.setType(PosConstants.ReportType.SALES.getCode());
                                        log.setStatus(PosConstants.LogType.REVOKED_PAYMENT.getCode());
                                        log.setIdEnterprise(enterprise.getId());
                                        // PosOrder is the current count from OrderOperations when
                                        // each log is built.
                                        log.setPosOrder(OrderOperations.getInstance(context).getCount());
                                        logs.add(log);
                                    }
                                    //registrar cancelamento da venda
                                    PosLog log = new PosLog();
                                    // One REVOKED log for the whole sale follows the per-entry
                                    // logs, with payment 0 and the negated sale total.
                                    log.setCode(sale.getCode());
                                    log.setDate(new Date(System.currentTimeMillis()));
                                    log.setEmail(PosSession.getInstance(context).getUserEmail());
                                    log.setTotal(-sale.getTotal());
                                    log.setBalance(balance);
                                    log.setPayment(0);
                                    log.setType(PosConstants.ReportType.SALES.getCode());
                                    log.setStatus(PosConstants.LogType.REVOKED.getCode());
                                    log.setIdEnterprise(enterprise.getId());
                                    log.setPosOrder(OrderOperations.getInstance(context).getCount());
                                    logs.add(log);
                                } else {
                                    // Both the cash record and the method must match. With no
                                    // record, no log is written at all. With a record but no
                                    // method, the log is written while cash and balance stay
                                    // unchanged.
                                    CashRecord record = null;
                                    for (CashRecord cashRecord : records) {
                                        if (cashRecord.getPayment() == sale.getPayment() && cashRecord.getIdUser() == idUser && cashRecord.getCashId() == idCash) {
                                            record = cashRecord;
                                            break;
                                        }
                                    }

                                    PaymentMethod payMethod = null;
                                    for (PaymentMethod method : methods) {
                                        if (method.getId() == sale.getPayment()) {
                                            payMethod = method;
                                            break;
                                        }
                                    }

                                    if (record != null) {
                                        if (payMethod != null) {
                                            if (record.getValue() - sale.getTotal() < 0) {
                                                record.setValue(0);
                                            } else {
                                                record.setValue(record.getValue() - sale.getTotal());
                                            }
                                            // Balance is floored at zero here. Example: a balance
                                            // of 20.00 and a total of 35.00 give 0.
                                            if (balance - sale.getTotal() < 0) {
                                                balance = 0;
                                            } else {
                                                balance -= sale.getTotal();
                                            }
                                            ArrayList<ColumnValue> cashValues = new ArrayList<>();
                                            cashValues.add(new ColumnValue("Value", String.valueOf(record.getValue())));
                                            database.updateById(record.getIdCash(), cashValues, "Cash", "IdCash", true);
                                        }
                                        PosLog log = new PosLog();
                                        log.setCode(sale.getCode());
                                        log.setDate(new Date(System.currentTimeMillis()));
                                        log.setEmail(PosSession.getInstance(context).getUserEmail());
                                        log.setTotal(-sale.getTotal());
                                        log.setBalance(balance);
                                        log.setPayment(sale.getPayment());
                                        log.setType(PosConstants.ReportType.SALES.getCode());
                                        log.setStatus(PosConstants.LogType.REVOKED.getCode());
                                        log.setIdEnterprise(enterprise.getId());
                                        log.setPosOrder(OrderOperations.getInstance(context).getCount());
                                        logs.add(log);
                                    }
                                }

                                // Logs are inserted only after every cash row was updated, in the
                                // order they were queued, with dates in the same pattern used for
                                // parsing events.
                                for(PosLog log : logs) {
                                    ArrayList<ColumnValue> logValues = new ArrayList<>();
                                    logValues.add(new ColumnValue("Code", log.getCode()));
                                    logValues.add(new ColumnValue("Date", dateFormat.format(log.getDate())));
                                    logValues.add(new ColumnValue("Email", log.getEmail()));
                                    logValues.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
                                    logValues.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
                                    logValues.add(new ColumnValue("Payment", String.valueOf(log.getPayment())));
                                    logValues.add(new ColumnValue("Type", String.valueOf(log.getType())));
                                    logValues.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
                                    logValues.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
                                    logValues.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
                                    database.insertGetSequence(logValues, "POSLogs", true);
                                }
                            }
                            // Status is written in both outcomes. XML and protocol fields only
                            // accompany a primary code.
                            values.add(new ColumnValue("Status", String.valueOf(sale.getStatus())));
                            database.updateById(idPos, values, "POS", "IdPos", true);
                            ArrayList<ColumnValue> eventValues = new ArrayList<>();
                            // The event row is inserted after the POS row, so it is stored only
                            // once the status update has returned.
                            eventValues.add(new ColumnValue("Date", dateFormat.format(saleEvent.getDate())));
                            eventValues.add(new ColumnValue("Event", String.valueOf(saleEvent.getEvent())));
                            eventValues.add(new ColumnValue("Description", saleEvent.getDescription()));
                            eventValues.add(new ColumnValue("Document", String.valueOf(saleEvent.getDocument())));
                            eventValues.add(new ColumnValue("IdDocument", String.valueOf(saleEvent.getIdDocument())));
                            eventValues.add(new ColumnValue("IdEnterprise", String.valueOf(saleEvent.getIdEnterprise())));
                            eventValues.add(new ColumnValue("Type", String.valueOf(saleEvent.getType())));
                            eventValues.add(new ColumnValue("Code", String.valueOf(saleEvent.getCode())));
                            eventValues.add(new ColumnValue("XML", String.valueOf(saleEvent.getXml())));
                            database.insertGetSequence(eventValues, "SalesEvents", true);
                            String message = String.format(context.getApplicationContext().getResources().getString(R.string.CanceledSaPos), sale.getCode());
                            LogFiles.logUserActivity(context, PosSession.getInstance(context).getUserEmail(), message, 93, sale.getIdPos());
                            sendSaleItems(sale.getPayments(), false);
                            // selectedIndex ends on the id of the cancelled sale.
                            selectedIndex = sale.getIdPos();
                        }
                    } else if(mode == PosConstants.ServerMode.DEMO.getCode()) {
                        // DEMO mode sends no cancellation request and stores no event. Status 9998
                        // is set up front, and the same reversal of payments, cash and logs runs
                        // unconditionally.
                        sale.setStatus(9998);
                        ArrayList<PosLog> logs = new ArrayList<>();
                        ArrayList<OrderPayment2> payments = sale.getItems();
                        ArrayList<TransactionInfo> tefPayments = sale.getReferences();
                        ArrayList<PixPayment> pixPayments = sale.getAdjustments();
                        ArrayList<PaymentMethod> methods = PosSession.getInstance(context).getBranches();
                        int idUser = PosSession.getInstance(context).getDecimalPlaces();
                        int idCash = PosSession.getInstance(context).getState();
                        ArrayList<CashRecord> records = PosSession.getInstance(context).getSerials();
                        double balance = 0;
                        for(CashRecord record : records) {
                            if(record.isCashStatus() && record.getIdUser() == idUser && record.getCashId() == idCash) {
                                for(PaymentMethod paymentMethod : methods) {
                                    if(paymentMethod.getId() == record.getPayment()) {
                                        balance += record.getValue();
                                        break;
                                    }
                                }
                            }
                        }

                        // Same grouping, routing and cancellation rules as the NORMAL branch
                        // above.
                        if (payments.size() > 1) {
                            ArrayList<OrderPayment2> orderPayments = new ArrayList<>();
                            for (OrderPayment2 payment : payments) {
                                boolean isAdded = false;
                                for (OrderPayment2 orderPayment : orderPayments) {
                                    if (orderPayment.getPayment() == payment.getPayment()) {
                                        orderPayment.setValue(orderPayment.getValue() + payment.getValue());
                                        isAdded = true;
                                        break;
                                    }
                                }
                                if (!isAdded) {
                                    orderPayments.add(payment);
                                }
                            }
                            boolean isTEF = false;
                            for (OrderPayment2 payment : orderPayments) {
                                for (PaymentMethod method : methods) {
                                    if (payment.getPayment() == method.getId()) {
                                        if (method.getType() == PosConstants.PaymentMethod.CC.getCode() ||
                                            method.getType() == PosConstants.PaymentMethod.CD.getCode() ||
                                            method.getType() == PosConstants.PaymentMethod.PX.getCode()) {

                                            boolean success = true;
                                            if(method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                                isTEF = hasTefCodes();
                                                success = isTEF;
                                            }
                                            if(success) {
                                                if (tefPayments != null && tefPayments.size() > 0) {
                                                    for (TransactionInfo info : tefPayments) {
                                                        if (info.getPayment() == payment.getPayment()) {
                                                            cancelTransaction(method.getType(), payment.getValue(),
                                                                info.getIdTransaction());
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                            if (!isTEF) {
                                                if (pixPayments != null && pixPayments.size() > 0) {
                                                    for (PixPayment pixPayment : pixPayments) {
                                                        if (pixPayment.getPayment() == payment.getPayment()) {
                                                            cancelPixPayment(payment.getPayment(), pixPayment.getIdPixTransaction());
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            for (PaymentMethod method : methods) {
                                if (sale.getPayment() == method.getId()) {
                                    boolean isTEF = false;
                                    if(method.getType() == PosConstants.PaymentMethod.CC.getCode() ||
                                        method.getType() == PosConstants.PaymentMethod.CD.getCode() ||
                                        method.getType() == PosConstants.PaymentMethod.PX.getCode()) {

                                        boolean success = true;
                                        if(method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                            isTEF = hasTefCodes();
                                            success = isTEF;
                                        }
                                        if(success) {
                                            if (tefPayments != null && tefPayments.size() > 0) {
                                                for (TransactionInfo info : tefPayments) {
                                                    if (info.getPayment() == sale.getPayment()) {
                                                        cancelTransaction(method.getType(), sale.getTotal(), info.getIdTransaction());
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (method.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                        if (!isTEF) {
                                            if (pixPayments != null && pixPayments.size() > 0) {
                                                for (PixPayment pixPayment : pixPayments) {
                                                    if (pixPayment.getPayment() == sale.getPayment()) {
                                                        cancelPixPayment(sale.getPayment(), pixPayment.getIdPixTransaction());
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                        }

                        if (payments.size() > 1) {
                            for (OrderPayment2 payment : payments) {
                                for (PaymentMethod method : methods) {
                                    if (payment.getPayment() == method.getId()) {
                                        balance -= payment.getValue();
                                        break;
                                    }
                                }
                            }
                        }

                        // Same cash record reduction with a zero floor as the NORMAL branch, one
                        // log per entry plus one for the sale.
                        if (payments.size() > 1) {
                            for (OrderPayment2 payment : payments) {
                                for (CashRecord record : records) {
                                    if (record.getPayment() == payment.getPayment() && record.getIdUser() == idUser && record.getCashId() == idCash) {
                                        for (PaymentMethod method : methods) {
                                            if (method.getId() == payment.getPayment()) {
                                                if (record.getValue() - payment.getValue() < 0) {
                                                    record.setValue(0);
                                                } else {
                                                    record.setValue(record.getValue() - payment.getValue());
                                                }

                                                ArrayList<ColumnValue> cashValues = new ArrayList<>();
                                                cashValues.add(new ColumnValue("Value", String.valueOf(record.getValue())));
                                                database.updateById(record.getIdCash(), cashValues, "Cash", "IdCash", true);
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                                PosLog log = new PosLog();
                                log.setCode(sale.getCode());
                                log.setDate(new Date(System.currentTimeMillis()));
                                log.setEmail(PosSession.getInstance(context).getUserEmail());
                                log.setTotal(-payment.getValue());
                                log.setBalance(balance);
                                log.setPayment(payment.getPayment());
                                log.setType(PosConstants.ReportType.SALES.getCode());
                                log.setStatus(PosConstants.LogType.REVOKED_PAYMENT.getCode());
                                log.setIdEnterprise(enterprise.getId());
                                log.setPosOrder(OrderOperations.getInstance(context).getCount());
                                logs.add(log);
                            }
                            //registrar cancelamento da venda
                            PosLog log = new PosLog();
                            log.setCode(sale.getCode());
                            log.setDate(new Date(System.currentTimeMillis()));
                            log.setEmail(PosSession.getInstance(context).getUserEmail());
                            log.setTotal(-sale.getTotal());
                            log.setBalance(balance);
                            log.setPayment(0);
                            log.setType(PosConstants.ReportType.SALES.getCode());
                            log.setStatus(PosConstants.LogType.REVOKED.getCode());
                            log.setIdEnterprise(enterprise.getId());
                            log.setPosOrder(OrderOperations.getInstance(context).getCount());
                            logs.add(log);
                        } else {
                            CashRecord record = null;
                            for (CashRecord cashRecord : records) {
                                if (cashRecord.getPayment() == sale.getPayment() && cashRecord.getIdUser() == idUser && cashRecord.getCashId() == idCash) {
                                    record = cashRecord;
                                    break;
                                }
                            }

                            PaymentMethod payMethod = null;
                            for (PaymentMethod method : methods) {
                                if (method.getId() == sale.getPayment()) {
                                    payMethod = method;
                                    break;
                                }
                            }

                            if (record != null) {
                                if (payMethod != null) {
                                    if (record.getValue() - sale.getTotal() < 0) {
                                        record.setValue(0);
                                    } else {
                                        record.setValue(record.getValue() - sale.getTotal());
                                    }
                                    if (balance - sale.getTotal() < 0) {
                                        balance = 0;
                                    } else {
                                        balance -= sale.getTotal();
                                    }
                                    ArrayList<ColumnValue> cashValues = new ArrayList<>();
                                    cashValues.add(new ColumnValue("Value", String.valueOf(record.getValue())));
                                    database.updateById(record.getIdCash(), cashValues, "Cash", "IdCash", true);
                                }

                                PosLog log = new PosLog();
                                log.setCode(sale.getCode());
                                log.setDate(new Date(System.currentTimeMillis()));
                                log.setEmail(PosSession.getInstance(context).getUserEmail());
                                log.setTotal(-sale.getTotal());
                                log.setBalance(balance);
                                log.setPayment(sale.getPayment());
                                log.setType(PosConstants.ReportType.SALES.getCode());
                                log.setStatus(PosConstants.LogType.REVOKED.getCode());
                                log.setIdEnterprise(enterprise.getId());
                                log.setPosOrder(OrderOperations.getInstance(context).getCount());
                                logs.add(log);
                            }
                        }

                        for(PosLog log : logs) {
                            ArrayList<ColumnValue> logValues = new ArrayList<>();
                            logValues.add(new ColumnValue("Code", log.getCode()));
                            logValues.add(new ColumnValue("Date", dateFormat.format(log.getDate())));
                            logValues.add(new ColumnValue("Email", log.getEmail()));
                            logValues.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
                            logValues.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
                            logValues.add(new ColumnValue("Payment", String.valueOf(log.getPayment())));
                            logValues.add(new ColumnValue("Type", String.valueOf(log.getType())));
                            logValues.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
                            logValues.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
                            logValues.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
                            database.insertGetSequence(logValues, "POSLogs", true);
                        }
                        String message = String.format(context.getApplicationContext().getResources().getString(R.string.CanceledSaPos), sale.getCode());
                        LogFiles.logUserActivity(context, PosSession.getInstance(context).getUserEmail(), message, 93, sale.getIdPos());

                        ArrayList<ColumnValue> values = new ArrayList<>();
                        values.add(new ColumnValue("Status", String.valueOf(sale.getStatus())));
                        database.updateById(idPos, values, "POS", "IdPos", true);
                        sendSaleItems(sale.getPayments(), false);
                        selectedIndex = sale.getIdPos();
                    }
                    // Runs for every mode, including one that is neither NORMAL nor DEMO, in which
                    // case nothing else was done.
                    OrderOperations.getInstance(context).updateOrderStatus(PosConstants.ActivationState.ENABLED.getCode());
                    PosScreenOperations.getInstance(context).showScreen(ScreenEvent.DEFAULT_SCREEN, ScreenStage.WELCOME.getCode());
                    return true;
                }
            }
        } catch(Exception e) {
            String error = e.getMessage();
            // A null or empty message skips the display and the crash log. The stack trace is
            // still printed and a new Exception is still thrown.
            if (error != null && !error.isEmpty()) {
                // An SSL library failure, or an HTTP message containing 403, is replaced by the
                // certificate error text. The "HTTP" test ignores case; the "403" test is on the
                // raw text.
                if(error.toUpperCase().contains("FAILURE IN SSL LIBRARY") ||
                    (error.toUpperCase().contains("HTTP") && error.contains("403"))) {
                    error = String.format("%s", context.getApplicationContext().getResources().getString(R.string.InvalidCertError));
                }
                // A timeout marks the session for auto start before the solution text is appended.
                if(ErrorMessages.isTimeoutError(error)) {
                    PosSession.getInstance(context).setAutoStart(true);
                }
                int count = 1;
                error = ErrorMessages.appendSolution(context, error, count);
                ViewUtils.showTimedMessage(context, error, 5);
                LogFiles.writeCrashLog(context, "Operations", error, e.getStackTrace());
            }
            e.printStackTrace();
            PosScreenOperations.getInstance(context).showScreen(ScreenEvent.DEFAULT_SCREEN, ScreenStage.WELCOME.getCode());
            // The caller receives a new Exception holding only the final message text, without the
            // original exception as cause.
            throw new Exception(error);
        }
        PosScreenOperations.getInstance(context).showScreen(ScreenEvent.DEFAULT_SCREEN, ScreenStage.WELCOME.getCode());
        return false;
    }

    /**
     * Opens the splash screen and starts the store synchronization
     * @throws Exception
     */
    public void openSplashScreen() throws Exception {
        // Fails when the session is not loaded or a run is already flagged. Failing clears the
        // flag, so of two quick calls the second throws and a third proceeds.
        if(!PosSession.getInstance(context).isLoaded() || cancelled) {
            cancelled = false;
            ViewUtils.showToast(context, context.getResources().getString(R.string.error_partner), 0);
            throw new Exception(context.getResources().getString(R.string.error_partner));
        }
        // The flag stays set while synchronization runs. This method clears it only on the failure
        // path above and when no sync settings exist.
        cancelled = true;
        Intent intent = new Intent(context, SplashScreenActivity.class);
        // The context may not be an Activity, and starting an activity from such a context needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // An already open splash instance gets setForceHide(false) after the new one is requested.
        if(SplashScreenActivity.currentActivity != null) {
            DialogHelper.showMessage("Operations Synchronize", "SplashScreen hide", 2);
            SplashScreenActivity.setForceHide(false);
        }
        Store store = PosSession.getInstance(context).getSyncSettings();
        if(store != null) {
            SyncManager.getInstance(context).connect(store);
        } else {
            // Without sync settings the flag is cleared and any open splash is finished. Errors
            // while closing it are only printed, not thrown.
            cancelled = false;
            try {
                if(SplashScreenActivity.currentActivity != null) {
                    DialogHelper.showMessage("Operations Synchronize", "SplashScreen hide", 2);
                    SplashScreenActivity.currentActivity.finish();
                    SplashScreenActivity.setForceHide(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
