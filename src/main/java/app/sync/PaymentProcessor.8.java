package app.sync;

import android.content.Context;
import android.content.res.Resources;

import app.nfe.NfeManager;
import app.printing.PrintConfig;
import app.sync.EventKind;
import app.sync.EventType;
import app.screen.ScreenEvent;
import app.dalraro.ResultCodes;
import br.com.torvelio.pdvdroid.R;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Per-instance counters grow with every stored sale. context, database and cashMovements are used
 * without null checks, so they must be set before processSaleOrGiftOperation runs.
 */
public class PaymentProcessor {
    private boolean enabled = true;
    private int attempts;

    private ArrayList<SaleItem> cashMovements;
    private int itemCount;
    private int copies;
    private String errorMessage;
    Context context;
    private DatabaseHelper database;

    private List<PrintConfig> printJobs = null;
    private ArrayList<NamedValue> pendingItems = new ArrayList<>();



    /**
     * Finalizes the current sale: runs the card and PIX payments, issues the fiscal document when
     * requested, stores the sale with its items, payments and cash logs, and updates the cash balances.
     *
     * @param areaCode     true to issue the fiscal document for the sale
     * @param requestType  type set on the session and on the sale
     * @return true when the sale was stored, false when there is no current sale
     */
    public boolean processSaleOrGiftOperation(boolean areaCode, int requestType) throws Exception
    {
        boolean result = false;

        try {
            // Cleared and re-enabled on every call, before the null-sale exit, so state from an
            // earlier sale does not carry over.
            errorMessage = "";
            this.enabled = true;
            
            SaleDocument sale = PosSession.getInstance(context).getSale();
            if (sale == null)
            {
                return false;
            }
            
            PosSession.getInstance(context).setScreenMode(requestType);
            sale.setType(requestType);
            
            // The total is the sum of item totals, and the CFOP is the highest positive item CFOP.
            // For example, items of 10.00 and 5.50 with CFOPs 5102, 0 and 5405 give a total of
            // 15.50 and a CFOP of 5405. With no items, both stay 0.
            double total = 0;
            int cfop = 0;
            for(SaleItem item : sale.getPayments())
            {
                total += item.getTotalPrice();
                
                int cfopSale = item.getCfop();
                
                if(cfopSale > 0 && cfopSale > cfop)
                {
                    cfop = cfopSale;
                }
            }
            sale.setCfop(cfop);
            sale.setTotal(total);
            
            // A paid amount of zero means no tendered value was entered, so paid equals total and
            // the change worked out below is zero.
            if(sale.getPaid() == 0)
            {
                sale.setPaid(total);
            }
            
            sale.setDate(new Date(System.currentTimeMillis()));

            ArrayList<TransactionInfo> references = new ArrayList<>();
            ArrayList<PaymentMethod> branches = PosSession.getInstance(context).getBranches();

            // Charges run only while the sale has no references yet, so a sale that already
            // carries references is not charged again here.
            if(sale.getReferences() == null || sale.getReferences().size() == 0)
            {
                PaymentMethod branch;

                // More than one payment entry means a split payment. A single payment uses
                // sale.getPayment() and the full total.
                if(sale.getItems().size() > 1)
                {
                    // Sum the split payments that use the same payment method
                    ArrayList<OrderPayment2> currentPayments = new ArrayList<>();
                    // Entries with the same payment id are merged in encounter order. For example,
                    // (3, 20.00), (3, 15.00), (1, 10.00) become (3, 35.00) and (1, 10.00), so each
                    // method is charged once.
                    for(OrderPayment2 payment : sale.getItems())
                    {
                        boolean match = false;
                        for(OrderPayment2 currentPayment : currentPayments)
                        {
                            if(currentPayment.getPayment() == payment.getPayment())
                            {
                                currentPayment.setValue(currentPayment.getValue() + payment.getValue());
                                match = true;
                                break;
                            }
                        }
                        if(!match)
                        {
                            currentPayments.add(payment);
                        }
                    }

                    for(OrderPayment2 item : currentPayments)
                    {
                        branch = null;

                        for(PaymentMethod method : branches)
                        {
                            if(item.getPayment() == method.getId())
                            {
                                branch= method;
                                break;
                            }
                        }
                        // A payment id with no matching method is skipped without a charge.
                        if(branch == null)
                        {
                            continue;
                        }
                        if(branch.getType() == PosConstants.PaymentMethod.CC.getCode() ||
                           branch.getType() == PosConstants.PaymentMethod.CD.getCode() ||
                           branch.getType() == PosConstants.PaymentMethod.PX.getCode())
                        {
                            // Credit and debit are always processed here. PIX is processed only
                            // when sale.isValid() is false.
                            if((branch.getType() != PosConstants.PaymentMethod.PX.getCode()) || (sale.isValid() == false))
                            {
                                // The loader is shown before the call, which may block. All three
                                // amount arguments are the single payment value.
                                PosScreenOperations.getInstance(context).showPayment(EventType.PAYMENT, EventKind.LOADER.getCode(), item.getValue(), branch.getDescription(), item.getValue(), item.getValue());

                                processCardPayment(sale.getCode(), item.getPayment(), branch.getType(), item.getValue(), references);
                            }
                        }
                    }
                }
                else
                {
                    for(PaymentMethod method : branches)
                    {
                        if(sale.getPayment() == method.getId())
                        {
                            if((method.getType() == PosConstants.PaymentMethod.CC.getCode()) || (method.getType() == PosConstants.PaymentMethod.CD.getCode()) || (method.getType() == PosConstants.PaymentMethod.PX.getCode()))
                            {
                                if((method.getType() != PosConstants.PaymentMethod.PX.getCode()) || (sale.isValid() == false))
                                {
                                    PosScreenOperations.getInstance(context).showPayment(EventType.PAYMENT, EventKind.LOADER.getCode(), total, method.getDescription(), total, total);
                                    processCardPayment(sale.getCode(), sale.getPayment(), method.getType(), total, references);
                                }
                            }
                            break;
                        }
                    }
                }

                // Set even when no charge ran, so the size check on references further down sees a
                // non-null list.
                sale.setReferences(references);
            }

            Invoice enterprise = PosSession.getInstance(context).getEnterprise();

            // These checks run after the charges above. Any exception from here on skips storing
            // the sale.
            if (areaCode == true)
            {
                if (sale.getType() == PosConstants.ServerMode.NORMAL.getCode())
                {
                    // NORMAL requires scale mode 1. DEMO goes through without the check.
                    if (PosSession.getInstance(context).getScaleMode() != 1)
                    {
                        throw new Exception(context.getResources().getString(R.string.NFCeTestVersionError));
                    }

                    findProductForSave(sale);
                }
                else if(sale.getType() == PosConstants.ServerMode.DEMO.getCode())
                {
                    findProductForSale(sale);
                }
                else if (PosSession.getInstance(context).getScaleMode() != 1)
                {
                    String newPrice = context.getResources().getString(R.string.OperationModeTestError);

                    if (PosSession.getInstance(context).isLimitExceeded())
                    {
                        newPrice = context.getResources().getString(R.string.POSSaleLimitError);
                    }

                    throw new Exception(newPrice);
                }
                else
                {
                    throw new Exception(context.getResources().getString(R.string.OperationModeProdError));
                }
            }
            else
            {
                // A sale stored without a fiscal document gets an empty code and status 9999.
                sale.setCode("");
                sale.setStatus(9999);
            }

            boolean has99 = false;

            // A status of 0 never sets has99. Otherwise, group-two and timeout codes trigger the
            // item send and check screen near the end.
            if (sale.getStatus() != 0)
            {
                if(ResultCodes.isGroupTwoCode(sale.getStatus()) || ResultCodes.isTimeoutCode(sale.getStatus()))
                {
                    has99 = true;
                }
            }

            // Day/month/year with a 24-hour clock. Every date column and log date below uses this
            // pattern.
            DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();

            values.add(new ColumnValue("Series", String.valueOf(sale.getSeries())));
            values.add(new ColumnValue("Code", sale.getCode()));
            values.add(new ColumnValue("Client", sale.getClient()));
            values.add(new ColumnValue("ClientDescription", sale.getClientDescription()));
            values.add(new ColumnValue("TaxNumber", sale.getTaxNumber()));
            values.add(new ColumnValue("Date", formatter.format(sale.getDate())));
            values.add(new ColumnValue("Address", sale.getAddress()));
            values.add(new ColumnValue("Neighborhood", sale.getNeighborhood()));
            values.add(new ColumnValue("City", sale.getCity()));
            values.add(new ColumnValue("ZipCode", sale.getZipCode()));
            values.add(new ColumnValue("State", sale.getState()));
            values.add(new ColumnValue("DoorNumber", sale.getDoorNumber()));
            values.add(new ColumnValue("Complement", sale.getComplement()));
            values.add(new ColumnValue("CityCode", String.valueOf(sale.getCityCode())));
            values.add(new ColumnValue("Payment", String.valueOf(sale.getPayment())));
            values.add(new ColumnValue("Total", String.valueOf(sale.getTotal())));
            values.add(new ColumnValue("Paid", String.valueOf(sale.getPaid())));
            values.add(new ColumnValue("Balance", String.valueOf(sale.getBalance())));
            values.add(new ColumnValue("Discount", String.valueOf(sale.getDiscount())));
            values.add(new ColumnValue("Addition", String.valueOf(sale.getAddition())));
            values.add(new ColumnValue("CFOP", String.valueOf(sale.getCfop())));
            values.add(new ColumnValue("Type", String.valueOf(sale.getType())));
            values.add(new ColumnValue("Observations", sale.getObservations()));
            values.add(new ColumnValue("PosKey", sale.getPosKey()));
            values.add(new ColumnValue("XML", sale.getXml()));

            // The column is left out when no date is present, instead of storing an empty value.
            // The same applies to ProtocolDate.
            if (sale.getAuthorizationDate() != null)
            {
                values.add(new ColumnValue("AuthorizationDate", formatter.format(sale.getAuthorizationDate())));
            }

            values.add(new ColumnValue("ProtocolNumber", sale.getProtocolNumber()));

            if (sale.getProtocolDate() != null)
            {
                values.add(new ColumnValue("ProtocolDate", formatter.format(sale.getProtocolDate())));
            }

            values.add(new ColumnValue("Status", String.valueOf(sale.getStatus())));

            int id = PosSession.getInstance(context).getEnterpriseId();
            values.add(new ColumnValue("IdEnterprise", String.valueOf(id)));

            // The new POS row id links every product, payment, transaction and PIX row inserted
            // below.
            int r = database.insertGetSequence(values, "POS", true);
            sale.setIdPos(r);

            // copies receives the POS row id, not a number of copies.
            copies = r;

            // Each item adds one POSProducts row, bumps itemCount, is appended to cashMovements
            // and updates the counter for its code by its quantity.
            for (SaleItem item : sale.getPayments())
            {
                values = new ArrayList<ColumnValue>();

                values.add(new ColumnValue("Code", item.getCode()));
                values.add(new ColumnValue("Description", item.getDescription()));
                values.add(new ColumnValue("Grill", item.getGrill()));
                values.add(new ColumnValue("Type", String.valueOf(item.getType())));
                values.add(new ColumnValue("UnitPrice", String.valueOf(item.getUnitPrice())));
                values.add(new ColumnValue("Quantity", String.valueOf(item.getQuantity())));
                values.add(new ColumnValue("TotalPrice", String.valueOf(item.getTotalPrice())));
                values.add(new ColumnValue("Discount", String.valueOf(item.getDiscount())));
                values.add(new ColumnValue("DiscountType", String.valueOf(item.getDiscountType())));
                values.add(new ColumnValue("DiscountPercentage", String.valueOf(item.getDiscountPercentage())));
                values.add(new ColumnValue("Addition", String.valueOf(item.getAddition())));
                values.add(new ColumnValue("AdditionPercentage", String.valueOf(item.getAdditionPercentage())));
                values.add(new ColumnValue("DiscountUser", String.valueOf(item.getDiscountUser())));
                values.add(new ColumnValue("DiscountUserPercentage", String.valueOf(item.getDiscountUserPercentage())));
                values.add(new ColumnValue("TaxValue1", String.valueOf(item.getTaxValue1())));
                values.add(new ColumnValue("TaxValue1Calc", String.valueOf(item.getTaxValue1Calc())));
                values.add(new ColumnValue("TaxValue1Part", String.valueOf(item.getTaxValue1Part())));
                values.add(new ColumnValue("TaxValue2", String.valueOf(item.getTaxValue2())));
                values.add(new ColumnValue("TaxValue2Calc", String.valueOf(item.getTaxValue2Calc())));
                values.add(new ColumnValue("TaxValue2Part", String.valueOf(item.getTaxValue2Part())));
                values.add(new ColumnValue("TaxValue3", String.valueOf(item.getTaxValue3())));
                values.add(new ColumnValue("TaxValue3Calc", String.valueOf(item.getTaxValue3Calc())));
                values.add(new ColumnValue("TaxValue3Part", String.valueOf(item.getTaxValue3Part())));
                values.add(new ColumnValue("TaxValue4", String.valueOf(item.getTaxValue4())));
                values.add(new ColumnValue("TaxValue4Calc", String.valueOf(item.getTaxValue4Calc())));
                values.add(new ColumnValue("TaxValue4Part", String.valueOf(item.getTaxValue4Part())));
                values.add(new ColumnValue("CFOP", String.valueOf(item.getCfop())));

                values.add(new ColumnValue("IdPos", String.valueOf(r)));

                database.insertGetSequence(values, "POSProducts", true);

                itemCount++;

                cashMovements.add(item);
                updatePosCounter(item.getCode(), item.getQuantity());
            }

            // Payment rows are written only for split payments. A single payment lives in the
            // Payment column of the POS row.
            if(sale.getItems().size() > 1)
            {
                for (OrderPayment2 item : sale.getItems())
                {
                    values = new ArrayList<ColumnValue>();

                    values.add(new ColumnValue("Payment", String.valueOf(item.getPayment())));
                    values.add(new ColumnValue("'Value'", String.valueOf(item.getValue())));
                    values.add(new ColumnValue("IdPos", String.valueOf(r)));
                    database.insertGetSequence(values, "POSPayments", true);
                }
            }

            // getReferences() is assumed non-null here, as is getAdjustments() below.
            if(sale.getReferences().size() > 0)
            {
                for(TransactionInfo item : sale.getReferences())
                {
                    values = new ArrayList<ColumnValue>();

                    values.add(new ColumnValue("Payment", String.valueOf(item.getPayment())));
                    values.add(new ColumnValue("IdTransaction", String.valueOf(item.getId())));
                    values.add(new ColumnValue("IdPos", String.valueOf(r)));

                    database.insertGetSequence(values, "POSTransactions", true);
                }
            }

            if(sale.getAdjustments().size() > 0)
            {
                for(PixPayment item : sale.getAdjustments())
                {
                    values = new ArrayList<ColumnValue>();

                    values.add(new ColumnValue("Payment", String.valueOf(item.getPayment())));
                    values.add(new ColumnValue("IdPixTransaction", String.valueOf(item.getId())));
                    values.add(new ColumnValue("IdPos", String.valueOf(r)));

                    database.insertGetSequence(values, "POSPixTransactions", true);
                }
            }

            Resources res = context.getApplicationContext().getResources();

            String message = "";

            // Only NORMAL and DEMO sales get a creation message. Other types log an empty message.
            if(sale.getType() == PosConstants.ServerMode.NORMAL.getCode() ||
                    sale.getType() == PosConstants.ServerMode.DEMO.getCode())
            {
                message = String.format(res.getString(R.string.CreatedSaPos), sale.getCode());
            }

            ArrayList<SaleItem2> storeUnits = PosSession.getInstance(context).getStoreUnits();
            ArrayList<CashRecord> cashRecords = PosSession.getInstance(context).getSerials();

            // Cash records are matched against these two session values as user and cash.
            int userId = PosSession.getInstance(context).getDecimalPlaces();
            int cashCount = PosSession.getInstance(context).getState();

            // Balance of the open cash records of this user and cash
            double fundSum = 0;
            for(CashRecord cashRecord : cashRecords)
            {
                if(cashRecord.isCashStatus() &&
                        cashRecord.getIdUser() == userId &&
                        cashRecord.getCashId() == cashCount)
                {
                    for(PaymentMethod method : branches)
                    {
                        if(method.getId() != cashRecord.getPayment())
                        {
                            continue;
                        }
                        fundSum += cashRecord.getValue();
                        break;
                    }
                }
            }

            ArrayList<PosLog> l = new ArrayList<PosLog>();

            // Single payment: only the first record matching payment, user and cash is updated,
            // whether or not it is open.
            if (sale.getItems().size() <= 1)
            {
                PaymentMethod branch = null;
                for(PaymentMethod method : branches)
                {
                    if(method.getId() == sale.getPayment())
                    {
                        branch= method;
                        break;
                    }
                }
                CashRecord cashRecord = null;

                for(CashRecord cashRecord2 : cashRecords)
                {
                    if(cashRecord2.getPayment() == sale.getPayment() && cashRecord2.getIdUser() == userId && cashRecord2.getCashId() == cashCount)
                    {
                        cashRecord = cashRecord2;
                        break;
                    }
                }

                if(cashRecord != null)
                {
                    // The balance changes only when the payment method is known. The log below is
                    // still written whenever a record was found.
                    if(branch != null)
                    {
                        cashRecord.setValue(cashRecord.getValue() + sale.getTotal());

                        fundSum += sale.getTotal();

                        values = new ArrayList<ColumnValue>();
                        values.add(new ColumnValue("Value", String.valueOf(cashRecord.getValue())));

                        // The Cash row and the matching store unit both take the new running
                        // value, so the two stay equal.
                        database.updateById(cashRecord.getIdCash(), values, "Cash", "IdCash", true);

                        for(SaleItem2 storeUnit : storeUnits)
                        {
                            if(storeUnit.getPayment() == cashRecord.getPayment())
                            {
                                storeUnit.setValue(cashRecord.getValue());
                                break;
                            }
                        }
                    }

                    PosLog log = new PosLog();

                    log.setCode(sale.getCode());
                    log.setDate(new Date(System.currentTimeMillis()));
                    log.setEmail(PosSession.getInstance(context).getUserEmail());
                    log.setTotal(sale.getTotal());
                    log.setBalance(fundSum);
                    log.setPayment(sale.getPayment());
                    log.setType(PosConstants.ReportType.SALES.getCode());
                    log.setStatus(PosConstants.LogType.AUTHORIZED.getCode());
                    log.setIdEnterprise(id);
                    log.setPosOrder(OrderOperations.getInstance(context).getCount());

                    l.add(log);
                }
            }
            else
            {
                // Split payment: all payment values go into the balance before any log is built,
                // so every per-payment log carries the same final balance.
                for(OrderPayment2 item : sale.getItems())
                {
                    for(PaymentMethod method : branches)
                    {
                        if(method.getId() != item.getPayment())
                        {
                            continue;
                        }
                        fundSum += item.getValue();
                        break;
                    }
                }

                for(OrderPayment2 item : sale.getItems())
                {
                    // Only the first cash record matching a payment is considered. The outer break
                    // ends the search even when the method is unknown, and then nothing is updated
                    // for that payment.
                    for(CashRecord cashRecord : cashRecords)
                    {
                        if(cashRecord.getPayment() != item.getPayment() ||
                                cashRecord.getIdUser() != userId ||
                                cashRecord.getCashId() != cashCount)
                        {
                            continue;
                        }
                        for(PaymentMethod method : branches)
                        {
                            if(method.getId() != item.getPayment())
                            {
                                continue;
                            }

                            cashRecord.setValue(cashRecord.getValue() + item.getValue());

                            values = new ArrayList<ColumnValue>();
                            values.add(new ColumnValue("Value", String.valueOf(cashRecord.getValue())));

                            database.updateById(cashRecord.getIdCash(), values, "Cash", "IdCash", true);

                            for(SaleItem2 storeUnit : storeUnits)
                            {
                                if(storeUnit.getPayment() == cashRecord.getPayment())
                                {
                                    storeUnit.setValue(cashRecord.getValue());
                                    break;
                                }
                            }
                            break;
                        }
                        break;
                    }

                    // Written for every split payment, even one whose cash record was not updated.
                    PosLog log = new PosLog();

                    log.setCode(sale.getCode());
                    log.setDate(new Date(System.currentTimeMillis()));
                    log.setEmail(PosSession.getInstance(context).getUserEmail());
                    log.setTotal(item.getValue());
                    log.setBalance(fundSum);
                    log.setPayment(item.getPayment());
                    log.setType(PosConstants.ReportType.SALES.getCode());
                    log.setStatus(PosConstants.LogType.PAYMENT.getCode());
                    log.setIdEnterprise(id);
                    log.setPosOrder(OrderOperations.getInstance(context).getCount());

                    l.add(log);
                }

                // Change given back to the customer
                double billValue = AppUtils.roundHalfUp((sale.getPaid() - sale.getTotal()), PosSession.getInstance(context).getSettingsLimit());

                if(billValue > 0)
                {
                    fundSum -= billValue;
                    PosLog log = new PosLog();

                    log.setCode(sale.getCode());
                    log.setDate(new Date(System.currentTimeMillis()));
                    log.setEmail(PosSession.getInstance(context).getUserEmail());
                    log.setTotal(-billValue);
                    log.setBalance(fundSum);
                    log.setType(PosConstants.ReportType.SALES.getCode());
                    log.setStatus(PosConstants.LogType.CHANGE.getCode());
                    log.setIdEnterprise(id);
                    log.setPosOrder(OrderOperations.getInstance(context).getCount());

                    l.add(log);
                }

                // After the per-payment and change entries, one AUTHORIZED entry covers the whole
                // sale total.
                PosLog log = new PosLog();

                log.setCode(sale.getCode());
                log.setDate(new Date(System.currentTimeMillis()));
                log.setEmail(PosSession.getInstance(context).getUserEmail());
                log.setTotal(sale.getTotal());
                log.setBalance(fundSum);
                log.setPayment(sale.getPayment());
                log.setType(PosConstants.ReportType.SALES.getCode());
                log.setStatus(PosConstants.LogType.AUTHORIZED.getCode());
                log.setIdEnterprise(id);
                log.setPosOrder(OrderOperations.getInstance(context).getCount());

                l.add(log);
            }

            for (PosLog item : l)
            {
                values = new ArrayList<ColumnValue>();

                values.add(new ColumnValue("Code", item.getCode()));
                values.add(new ColumnValue("Date", formatter.format(item.getDate())));
                values.add(new ColumnValue("Email", item.getEmail()));
                values.add(new ColumnValue("Total", String.valueOf(item.getTotal())));
                values.add(new ColumnValue("Balance", String.valueOf(item.getBalance())));
                values.add(new ColumnValue("Payment", String.valueOf(item.getPayment())));
                values.add(new ColumnValue("Type", String.valueOf(item.getType())));
                values.add(new ColumnValue("Status", String.valueOf(item.getStatus())));

                // A PosOrder of 0 is treated as absent and the column is left out.
                if (item.getPosOrder() != 0)
                {
                    values.add(new ColumnValue("PosOrder", String.valueOf(item.getPosOrder())));
                }

                values.add(new ColumnValue("IdEnterprise", String.valueOf(item.getIdEnterprise())));

                database.insertGetSequence(values, "POSLogs", true);
            }

            if(sale.getType() == PosConstants.ServerMode.NORMAL.getCode() ||
                    sale.getType() == PosConstants.ServerMode.DEMO.getCode())
            {
                String code = sale.getCode();

                values = new ArrayList<ColumnValue>();

                // NORMAL writes the code to PosCode and DEMO writes it to PosDemoCode. The same
                // single-column list then updates both Enterprises and SyncSettings.
                if(sale.getType() == PosConstants.ServerMode.NORMAL.getCode())
                {
                    values.add(new ColumnValue("PosCode", code));
                }
                else if(sale.getType() == PosConstants.ServerMode.DEMO.getCode())
                {
                    values.add(new ColumnValue("PosDemoCode", code));
                }

                if(enterprise != null)
                {
                    if(sale.getType() == PosConstants.ServerMode.NORMAL.getCode())
                    {
                        // The in-memory session objects are updated alongside their rows so they
                        // match without reloading.
                        enterprise.setNote(code);
                    }
                    else if(sale.getType() == PosConstants.ServerMode.DEMO.getCode())
                    {
                        enterprise.setCancelReason(code);
                    }
                    database.updateById(enterprise.getId(), values, "Enterprises", "IdEnterprise", true);
                }

                Store store = PosSession.getInstance(context).getSyncSettings();

                if(store != null)
                {
                    if(sale.getType() == PosConstants.ServerMode.NORMAL.getCode())
                    {
                        store.setEmail(code);
                    }
                    else
                    {
                        store.setPhone(code);
                    }
                    database.updateById(store.getIdStore(), values, "SyncSettings", "IdSyncSetting", false);
                }
            }

            LogFiles.logUserActivity(context, PosSession.getInstance(context).getUserEmail(), message, 93, sale.getOperationId());
            // Counted only after the sale, its rows and its balances are stored.
            attempts++;

            if (has99)
            {
                sendSaleItems(sale.getPayments(), true);

                String metodo = "";
                for(PaymentMethod method : branches)
                {
                    if(method.getId() != sale.getPayment())
                    {
                        continue;
                    }
                    metodo = method.getDescription();
                    break;
                }

                // Change shown is paid minus total, computed again here without rounding.
                PosScreenOperations.getInstance(context).showPayment(EventType.PAYMENT, EventKind.CHECK.getCode(), total, metodo, sale.getPaid() - total, sale.getPaid());
            }

            OrderOperations.getInstance(context).updateOrderStatus(PosConstants.ActivationState.DISABLED.getCode());

            PosScreenOperations.getInstance(context).showScreen(EventType.DEFAULT_SCREEN, ScreenEvent.EXIT.getCode());

            result = true;

            // A non-empty access key is raised after the sale is stored. The catch shows it and
            // rethrows, so the caller gets an exception instead of true even though the sale was
            // saved.
            if(sale.getAccessKey() != null && sale.getAccessKey().isEmpty() == false)
            {
                throw new Exception(sale.getAccessKey());
            }
        }
        catch(Exception ex)
        {
            String msg = ex.getMessage();

            // A null or empty message skips mapping, display and the crash log, and a null message
            // is still rethrown.
            if(msg != null && msg.isEmpty() == false)
            {
                boolean ctgn = false;

                // The SSL text is matched case-insensitively. An HTTP 403 needs "HTTP" in any case
                // plus the literal "403". Both are replaced by the certificate error text.
                if(msg.toUpperCase().contains("FAILURE IN SSL LIBRARY") || (msg.toUpperCase().contains("HTTP") && msg.contains("403")))
                {
                    msg = String.format("%s", context.getApplicationContext().getResources().getString(R.string.InvalidCertError));
                }

                if(ErrorMessages.isTimeoutError(msg))
                {
                    PosSession.getInstance(context).setAutoStart(true);
                }

                // Contingency is tried only in NORMAL mode with an enterprise whose NFe service
                // reports active. Any failure while probing is printed and otherwise ignored.
                if(ErrorMessages.isConnectionClosed(msg))
                {
                    if(PosSession.getInstance(context).getOperationMode() == PosConstants.ServerMode.NORMAL.getCode())
                    {
                        try
                        {
                            Invoice enterprise = PosSession.getInstance(context).getEnterprise();

                            if(enterprise != null)
                            {
                                NfeManager nfeManager = new NfeManager(context);
                                nfeManager.configure(enterprise);

                                if(nfeManager.isServiceActive())
                                {
                                    ctgn = true;
                                    PosSession.getInstance(context).setAutoStart(true);
                                    msg = ErrorMessages.toContingencyMessage(msg);
                                }
                            }
                        }
                        catch(Exception e)
                        {e.printStackTrace();}
                    }
                }

                // Contingency messages already carry their own guidance, so the solution text is
                // added only to the others.
                if(ctgn == false)
                    msg = ErrorMessages.appendSolution(context, msg, 1);

                ViewUtils.showTimedMessage(context, msg, 5);

                LogFiles.writeCrashLog(context, "Operations", msg, ex.getStackTrace());
            }
            ex.printStackTrace();

            // Always rethrown as a plain Exception with the mapped message. The original exception
            // type and stack trace are not passed on.
            throw new Exception(msg);
        }

        return result;
    }
}
