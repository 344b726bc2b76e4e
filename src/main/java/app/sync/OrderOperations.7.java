package app.sync;

import android.content.Context;
import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Restores pushed orders on the POS. popOrder dereferences context and database without null
 * checks, so both must be set before it is called.
 */
public class OrderOperations
{
    private Context context;

    private DatabaseHelper database;

    //Pops a push/pop order
    public int popOrder(int idPosOrder, int idLog) throws Exception
    {
        // Entry check for popOrder. When the session is not loaded, the same message is shown as a
        // toast and thrown, so the caller gets an exception and nothing in the database is
        // touched.
        if (!PosSession.getInstance(context).isLoaded())
        {
            //shows the error
            ViewUtils.showToast(context,context.getString(R.string.error_partner), Toast.LENGTH_SHORT);

            throw new Exception(context.getResources().getString(R.string.error_partner));
        }

        // Day-first pattern with a 24-hour clock, in the default locale and time zone. It is used
        // for every Date column written below, so rows written by each path read the same way.
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        //gets the list of available orders
        ArrayList<PosOrder> activeList = PosSession.getInstance(context).getVisibleItems(-1);
        //gets the order to be popped
        PosOrder activeOrder = null;
        // The first order matching the id, an ENABLED or HIDDEN status and the type wins. An idLog
        // of -1 accepts any type, and a DISABLED order is never picked even if the id matches.
        for (PosOrder order : activeList)
        {
            //checks if it is the desired order
            if (order.getIdPosOrder() == idPosOrder)
            {
                //checks the state of the order
                if ((order.getOrderStatus() == PosConstants.ActivationState.ENABLED.getCode()) ||
                        (order.getOrderStatus() == PosConstants.ActivationState.HIDDEN.getCode()))
                {
                    //checks the type of the order (-1 pops any order)
                    if ((idLog == -1) || (order.getType() == idLog))
                    {
                        activeOrder = order;
                        break;
                    }
                }
            }
        }

        // Not finding the order is an error shown as a toast and thrown. Missing the original
        // order further down is handled differently: it returns 0 silently.
        if (activeOrder == null)
        {
            //shows the error
            ViewUtils.showToast(context,context.getResources().getString(R.string.PushPopOrderNotAvailableError), Toast.LENGTH_SHORT);

            throw new Exception(context.getResources().getString(R.string.PushPopOrderNotAvailableError));
        }
        //checks if the order has an original order
        if (activeOrder.getOriginalOrderId() > 0)
        {
            //gets the original order
            for (PosOrder order : activeList)
            {
                // The original order must still be in the visible list and be DISABLED. An
                // original that is already ENABLED is not merged, and the method falls through to
                // return 0.
                if ((order.getIdPosOrder() == activeOrder.getOriginalOrderId()) &&
                        (order.getOrderStatus() == PosConstants.ActivationState.DISABLED.getCode()))
                {
                    // When the pushed order has null product or payment lists, these empty lists
                    // are used instead, so no lines are copied and the loops below simply do
                    // nothing.
                    ArrayList<OrderProduct2> products1 = new ArrayList<>();
                    ArrayList<OrderPayment> payments1 = new ArrayList<>();

                    if (activeOrder.getProducts() != null)
                        products1 = activeOrder.getProducts();
                    if (activeOrder.getPayments() != null)
                        payments1 = activeOrder.getPayments();

                    //updates the order in the list
                    order.setOrderStatus(PosConstants.ActivationState.ENABLED.getCode());
                    // Both orders get the current time as their date, so the restored order and
                    // the emptied one show when the pop happened.
                    order.setDate(new Date(System.currentTimeMillis()));

                    // Header fields move from the pushed order into the original one. Any field
                    // added here must also be added to columnValues below and reset on activeOrder
                    // further down, or the database row, the memory copy and the emptied order
                    // drift apart.
                    order.setTotal(activeOrder.getTotal());
                    order.setDiscount(activeOrder.getDiscount());
                    order.setAddition(activeOrder.getAddition());
                    order.setCredit(activeOrder.getCredit());
                    order.setPayment(activeOrder.getPayment());
                    order.setClient(activeOrder.getClient());
                    order.setClientDescription(activeOrder.getClientDescription());
                    order.setTaxNumber(activeOrder.getTaxNumber());
                    order.setDriver(activeOrder.getDriver());
                    order.setSeller(activeOrder.getSeller());

                    order.setReferenceId(activeOrder.getReferenceId());
                    order.setShortReference(activeOrder.getShortReference());
                    order.setDiscountVoucher(activeOrder.getDiscountVoucher());

                    order.setAddress(activeOrder.getAddress());
                    order.setNeighborhood(activeOrder.getNeighborhood());
                    order.setCity(activeOrder.getCity());
                    order.setZipCode(activeOrder.getZipCode());
                    order.setState(activeOrder.getState());
                    order.setDoorNumber(activeOrder.getDoorNumber());
                    order.setComplement(activeOrder.getComplement());
                    order.setCityCode(activeOrder.getCityCode());
                    order.setPhoneNumber(activeOrder.getPhoneNumber());
                    order.setObservations(activeOrder.getObservations());
                    order.setChargeId(activeOrder.getChargeId());
                    order.setSaleOrder(activeOrder.getSaleOrder());
                    order.setIdLog(activeOrder.getIdLog());
                    order.setLatitude(activeOrder.getLatitude());
                    order.setLongitude(activeOrder.getLongitude());
                    order.setCollect(activeOrder.isCollect());
                    order.setPrebillPrinted(activeOrder.isPrebillPrinted());
                    order.setDriveThru(activeOrder.isDriveThru());
                    order.setCarInfo(activeOrder.getCarInfo());
                    order.setTransactionId(activeOrder.getTransactionId());
                    //removes the reference to the original order
                    order.setOriginalOrderId(0);
                    // MainDescription is carried into AlternateCode only when it is non-empty. A
                    // null or empty MainDescription leaves the existing AlternateCode, which is
                    // the value written to the Description column.
                    if ((order.getMainDescription() != null) && (!order.getMainDescription().isEmpty()))
                        order.setAlternateCode(order.getMainDescription());
                    order.setMainDescription(null);
                    order.setLocked(false);

                    // syncs the main order
                    ArrayList<ColumnValue> columnValues = new ArrayList<>();

                    // The original order's whole header is rewritten from memory, including
                    // OrderStatus, now ENABLED, and OriginalOrderId, now 0. A field not listed
                    // here changes only in memory.
                    columnValues.add(new ColumnValue("Date",df.format(order.getDate())));
                    columnValues.add(new ColumnValue("Client",order.getClient()));
                    columnValues.add(new ColumnValue("ClientDescription",order.getClientDescription()));
                    columnValues.add(new ColumnValue("TaxNumber",order.getTaxNumber()));

                    columnValues.add(new ColumnValue("Discount",String.valueOf(order.getDiscount())));
                    columnValues.add(new ColumnValue("Total",String.valueOf(order.getTotal())));
                    columnValues.add(new ColumnValue("Credit",String.valueOf(order.getCredit())));
                    columnValues.add(new ColumnValue("OrderStatus",String.valueOf(order.getOrderStatus())));
                    columnValues.add(new ColumnValue("Payment",String.valueOf(order.getPayment())));
                    columnValues.add(new ColumnValue("Driver",String.valueOf(order.getDriver())));
                    columnValues.add(new ColumnValue("Seller",order.getSeller()));
                    columnValues.add(new ColumnValue("Addition",String.valueOf(order.getAddition())));
                    columnValues.add(new ColumnValue("ReferenceId",order.getReferenceId()));

                    columnValues.add(new ColumnValue("Address",order.getAddress()));
                    columnValues.add(new ColumnValue("Neighborhood",order.getNeighborhood()));
                    columnValues.add(new ColumnValue("City",order.getCity()));
                    columnValues.add(new ColumnValue("ZipCode",order.getZipCode()));
                    columnValues.add(new ColumnValue("State",order.getState()));
                    columnValues.add(new ColumnValue("DoorNumber",order.getDoorNumber()));
                    columnValues.add(new ColumnValue("Complement",order.getComplement()));
                    columnValues.add(new ColumnValue("CityCode",String.valueOf(order.getCityCode())));
                    columnValues.add(new ColumnValue("PhoneNumber",order.getPhoneNumber()));
                    columnValues.add(new ColumnValue("Observations",order.getObservations()));
                    columnValues.add(new ColumnValue("ChargeId",order.getChargeId()));
                    columnValues.add(new ColumnValue("DiscountVoucher",String.valueOf(order.getDiscountVoucher())));
                    columnValues.add(new ColumnValue("SaleOrder",order.getSaleOrder()));
                    columnValues.add(new ColumnValue("IdLog",String.valueOf(order.getIdLog())));
                    columnValues.add(new ColumnValue("Latitude",order.getLatitude()));
                    columnValues.add(new ColumnValue("Longitude",order.getLongitude()));
                    // Flags are stored as 1 or 0 rather than true or false.
                    columnValues.add(new ColumnValue("Collect",String.valueOf(order.isCollect()?1:0)));
                    columnValues.add(new ColumnValue("PrebillPrinted",String.valueOf(order.isPrebillPrinted()?1:0)));
                    columnValues.add(new ColumnValue("DriveThru",String.valueOf(order.isDriveThru()?1:0)));
                    columnValues.add(new ColumnValue("CarInfo",order.getCarInfo()));
                    columnValues.add(new ColumnValue("TransactionId",String.valueOf(order.getTransactionId())));
                    columnValues.add(new ColumnValue("ShortReference",order.getShortReference()));
                    columnValues.add(new ColumnValue("OriginalOrderId",String.valueOf(order.getOriginalOrderId())));
                    columnValues.add(new ColumnValue("Description",order.getAlternateCode()));
                    columnValues.add(new ColumnValue("MainDescription",order.getMainDescription()));
                    columnValues.add(new ColumnValue("Locked",String.valueOf(order.isLocked()?1:0)));

                    database.updateById(order.getIdPosOrder(), columnValues, "POSOrders", "IdPosOrder", true);

                    //adds the products
                    for (OrderProduct2 op1 : products1)
                    {
                        // New line objects are built rather than reusing op1, so the restored
                        // order shares no product objects with the lists the pushed order is about
                        // to drop.
                        OrderProduct2 product2 = new OrderProduct2();

                        product2.setCode(op1.getCode());
                        product2.setDescription(op1.getDescription());
                        product2.setType(op1.getType());
                        product2.setUnitPrice(op1.getUnitPrice());
                        product2.setQuantity(op1.getQuantity());
                        product2.setTotalPrice(op1.getTotalPrice());
                        product2.setDiscount(op1.getDiscount());

                        product2.setDiscountType(op1.getDiscountType());
                        product2.setCfop(op1.getCfop());
                        product2.setPrinted(op1.isPrinted());
                        product2.setTempId(op1.getTempId());
                        product2.setObservations(op1.getObservations());
                        product2.setOptions(op1.getOptions());
                        product2.setIdPosProduct(op1.getIdPosProduct());
                        product2.setGrill(op1.getGrill());
                        product2.setDiscountPercentage(op1.getDiscountPercentage());
                        product2.setAddition(op1.getAddition());
                        product2.setAdditionPercentage(op1.getAdditionPercentage());
                        product2.setDiscountUserPercentage(op1.getDiscountUserPercentage());
                        product2.setDiscountUser(op1.getDiscountUser());

                        //taxes
                        product2.setTaxValue1(op1.getTaxValue1());
                        product2.setTaxValue1Calc(op1.getTaxValue1Calc());
                        product2.setTaxValue1Part(op1.getTaxValue1Part());
                        product2.setTaxValue2(op1.getTaxValue2());
                        product2.setTaxValue2Calc(op1.getTaxValue2Calc());
                        product2.setTaxValue2Part(op1.getTaxValue2Part());
                        product2.setTaxValue3(op1.getTaxValue3());
                        product2.setTaxValue3Calc(op1.getTaxValue3Calc());
                        product2.setTaxValue3Part(op1.getTaxValue3Part());
                        product2.setTaxValue4(op1.getTaxValue4());
                        product2.setTaxValue4Calc(op1.getTaxValue4Calc());
                        product2.setTaxValue4Part(op1.getTaxValue4Part());

                        // Each copied line is attached to the original order's id, not the pushed
                        // order's. This is what moves the lines from one order to the other.
                        product2.setIdPosOrder(order.getIdPosOrder());

                        //syncs the product
                        ArrayList<ColumnValue> columnValues2 = new ArrayList<>();

                        columnValues2.add(new ColumnValue("Code",product2.getCode()));
                        // Description, Observations, Grill and Options are only sent when
                        // non-null. A null leaves that column to whatever the insert gives it, not
                        // an explicit null.
                        if (product2.getDescription()!=null)
                            columnValues2.add(new ColumnValue("Description",product2.getDescription()));
                        columnValues2.add(new ColumnValue("Type",String.valueOf(product2.getType())));
                        columnValues2.add(new ColumnValue("UnitPrice",String.valueOf(product2.getUnitPrice())));
                        columnValues2.add(new ColumnValue("Quantity",String.valueOf(product2.getQuantity())));
                        columnValues2.add(new ColumnValue("TotalPrice",String.valueOf(product2.getTotalPrice())));
                        columnValues2.add(new ColumnValue("Discount",String.valueOf(product2.getDiscount())));
                        columnValues2.add(new ColumnValue("DiscountType",String.valueOf(product2.getDiscountType())));
                        columnValues2.add(new ColumnValue("CFOP",String.valueOf(product2.getCfop())));
                        columnValues2.add(new ColumnValue("Printed",String.valueOf(product2.isPrinted()?1:0)));
                        columnValues2.add(new ColumnValue("TempId",String.valueOf(product2.getTempId())));
                        if (product2.getObservations() != null)
                            columnValues2.add(new ColumnValue("Observations",product2.getObservations()));
                        columnValues2.add(new ColumnValue("IdPosProduct",String.valueOf(product2.getIdPosProduct())));
                        if (product2.getGrill() != null)
                            columnValues2.add(new ColumnValue("Grill",product2.getGrill()));
                        columnValues2.add(new ColumnValue("DiscountPercentage",String.valueOf(product2.getDiscountPercentage())));
                        columnValues2.add(new ColumnValue("Addition",String.valueOf(product2.getAddition())));
                        columnValues2.add(new ColumnValue("AdditionPercentage",String.valueOf(product2.getAdditionPercentage())));
                        columnValues2.add(new ColumnValue("DiscountUserPercentage",String.valueOf(product2.getDiscountUserPercentage())));
                        columnValues2.add(new ColumnValue("DiscountUser",String.valueOf(product2.getDiscountUser())));

                        //taxes
                        columnValues2.add(new ColumnValue("TaxValue1",String.valueOf(product2.getTaxValue1())));
                        columnValues2.add(new ColumnValue("TaxValue1Calc",String.valueOf(product2.getTaxValue1Calc())));
                        columnValues2.add(new ColumnValue("TaxValue1Part",String.valueOf(product2.getTaxValue1Part())));
                        columnValues2.add(new ColumnValue("TaxValue2",String.valueOf(product2.getTaxValue2())));
                        columnValues2.add(new ColumnValue("TaxValue2Calc",String.valueOf(product2.getTaxValue2Calc())));
                        columnValues2.add(new ColumnValue("TaxValue2Part",String.valueOf(product2.getTaxValue2Part())));
                        columnValues2.add(new ColumnValue("TaxValue3",String.valueOf(product2.getTaxValue3())));
                        columnValues2.add(new ColumnValue("TaxValue3Calc",String.valueOf(product2.getTaxValue3Calc())));
                        columnValues2.add(new ColumnValue("TaxValue3Part",String.valueOf(product2.getTaxValue3Part())));
                        columnValues2.add(new ColumnValue("TaxValue4",String.valueOf(product2.getTaxValue4())));
                        columnValues2.add(new ColumnValue("TaxValue4Calc",String.valueOf(product2.getTaxValue4Calc())));
                        columnValues2.add(new ColumnValue("TaxValue4Part",String.valueOf(product2.getTaxValue4Part())));

                        if (product2.getOptions()!=null)
                            columnValues2.add(new ColumnValue("Options",product2.getOptions()));
                        columnValues2.add(new ColumnValue("IdPosOrder",String.valueOf(product2.getIdPosOrder())));

                        product2.setIdPosProduct(database.insertGetSequence(columnValues2,"POSOrdersProducts",true));

                        // order.getProducts() must be non-null here. Copied lines are appended
                        // after any lines the original order already holds in memory.
                        order.getProducts().add(product2);
                    }

                    //adds the payments
                    for (OrderPayment op1 : payments1)
                    {
                        OrderPayment payment2 = new OrderPayment();

                        payment2.setPaymentId(op1.getPaymentId());
                        payment2.setValue(op1.getValue());
                        payment2.setIdPosOrder(order.getIdPosOrder());

                        //syncs the payment
                        ArrayList<ColumnValue> columnValues2 = new ArrayList<>();

                        columnValues2.add(new ColumnValue("Payment",String.valueOf(payment2.getPaymentId())));
                        columnValues2.add(new ColumnValue("'Value'",String.valueOf(payment2.getValue())));
                        columnValues2.add(new ColumnValue("IdPosOrder",String.valueOf(payment2.getIdPosOrder())));

                        payment2.setIdPosOrderPayment(database.insertGetSequence(columnValues2,"POSOrdersPayments",true));

                        // Same as for products: the payment list must be non-null, and new
                        // payments are appended to the existing ones.
                        order.getPayments().add(payment2);
                    }

                    // deletes the old products and payments
                    database.deleteRow(activeOrder.getIdPosOrder(), "POSOrdersProducts", "IdPosOrder", true);
                    database.deleteRow(activeOrder.getIdPosOrder(), "POSOrdersPayments", "IdPosOrder", true);

                    //clears the popped order
                    activeOrder.setProducts(new ArrayList<>());
                    activeOrder.setPayments(new ArrayList<>());
                    // The pushed order is emptied and marked DISABLED. Every field set earlier on
                    // the original order is reset here so the two stay symmetric.
                    activeOrder.setOrderStatus(PosConstants.ActivationState.DISABLED.getCode());
                    activeOrder.setDate(new Date(System.currentTimeMillis()));

                    activeOrder.setTotal(0.0);
                    activeOrder.setDiscount(0.0);
                    activeOrder.setAddition(0.0);
                    activeOrder.setCredit(0.0);
                    activeOrder.setPayment(0);
                    activeOrder.setClient(null);
                    activeOrder.setClientDescription(null);
                    activeOrder.setTaxNumber(null);
                    activeOrder.setDriver(0);
                    activeOrder.setSeller(null);

                    activeOrder.setReferenceId(null);
                    activeOrder.setShortReference(null);
                    activeOrder.setDiscountVoucher(0.0);

                    activeOrder.setAddress(null);
                    activeOrder.setNeighborhood(null);
                    activeOrder.setCity(null);
                    activeOrder.setZipCode(null);
                    activeOrder.setState(null);
                    activeOrder.setDoorNumber(null);
                    activeOrder.setComplement(null);
                    activeOrder.setCityCode(0);
                    activeOrder.setPhoneNumber(null);
                    activeOrder.setObservations(null);
                    activeOrder.setChargeId(null);
                    activeOrder.setSaleOrder(null);
                    activeOrder.setIdLog(0);
                    activeOrder.setLatitude(null);
                    activeOrder.setLongitude(null);
                    activeOrder.setCollect(false);
                    activeOrder.setPrebillPrinted(false);
                    activeOrder.setDriveThru(false);
                    activeOrder.setCarInfo(null);
                    activeOrder.setTransactionId(0);
                    activeOrder.setOriginalOrderId(0);
                    // The same MainDescription to AlternateCode rule applies to the emptied order
                    // as to the restored one.
                    if ((activeOrder.getMainDescription() != null) && (!activeOrder.getMainDescription().isEmpty()))
                        activeOrder.setAlternateCode(activeOrder.getMainDescription());
                    activeOrder.setMainDescription(null);
                    activeOrder.setLocked(false);

                    // syncs the popped order
                    ArrayList<ColumnValue> columnValues3 = new ArrayList<>();

                    // The full header is written for the emptied order, so its database row shows
                    // zero totals, null client and address data, and OrderStatus DISABLED.
                    columnValues3.add(new ColumnValue("Date",df.format(activeOrder.getDate())));
                    columnValues3.add(new ColumnValue("Client",activeOrder.getClient()));
                    columnValues3.add(new ColumnValue("ClientDescription",activeOrder.getClientDescription()));
                    columnValues3.add(new ColumnValue("TaxNumber",activeOrder.getTaxNumber()));

                    columnValues3.add(new ColumnValue("Discount",String.valueOf(activeOrder.getDiscount())));
                    columnValues3.add(new ColumnValue("Total",String.valueOf(activeOrder.getTotal())));
                    columnValues3.add(new ColumnValue("Credit",String.valueOf(activeOrder.getCredit())));
                    columnValues3.add(new ColumnValue("OrderStatus",String.valueOf(activeOrder.getOrderStatus())));
                    columnValues3.add(new ColumnValue("Payment",String.valueOf(activeOrder.getPayment())));
                    columnValues3.add(new ColumnValue("Driver",String.valueOf(activeOrder.getDriver())));
                    columnValues3.add(new ColumnValue("Seller",activeOrder.getSeller()));
                    columnValues3.add(new ColumnValue("Addition",String.valueOf(activeOrder.getAddition())));
                    columnValues3.add(new ColumnValue("ReferenceId",activeOrder.getReferenceId()));

                    columnValues3.add(new ColumnValue("Address",activeOrder.getAddress()));
                    columnValues3.add(new ColumnValue("Neighborhood",activeOrder.getNeighborhood()));
                    columnValues3.add(new ColumnValue("City",activeOrder.getCity()));
                    columnValues3.add(new ColumnValue("ZipCode",activeOrder.getZipCode()));
                    columnValues3.add(new ColumnValue("State",activeOrder.getState()));
                    columnValues3.add(new ColumnValue("DoorNumber",activeOrder.getDoorNumber()));
                    columnValues3.add(new ColumnValue("Complement",activeOrder.getComplement()));
                    columnValues3.add(new ColumnValue("CityCode",String.valueOf(activeOrder.getCityCode())));
                    columnValues3.add(new ColumnValue("PhoneNumber",activeOrder.getPhoneNumber()));
                    columnValues3.add(new ColumnValue("Observations",activeOrder.getObservations()));
                    columnValues3.add(new ColumnValue("ChargeId",activeOrder.getChargeId()));
                    columnValues3.add(new ColumnValue("DiscountVoucher",String.valueOf(activeOrder.getDiscountVoucher())));
                    columnValues3.add(new ColumnValue("SaleOrder",activeOrder.getSaleOrder()));
                    columnValues3.add(new ColumnValue("IdLog",String.valueOf(activeOrder.getIdLog())));
                    columnValues3.add(new ColumnValue("Latitude",activeOrder.getLatitude()));
                    columnValues3.add(new ColumnValue("Longitude",activeOrder.getLongitude()));
                    columnValues3.add(new ColumnValue("Collect",String.valueOf(activeOrder.isCollect()?1:0)));
                    columnValues3.add(new ColumnValue("PrebillPrinted",String.valueOf(activeOrder.isPrebillPrinted()?1:0)));
                    columnValues3.add(new ColumnValue("DriveThru",String.valueOf(activeOrder.isDriveThru()?1:0)));
                    columnValues3.add(new ColumnValue("CarInfo",activeOrder.getCarInfo()));
                    columnValues3.add(new ColumnValue("TransactionId",String.valueOf(activeOrder.getTransactionId())));
                    columnValues3.add(new ColumnValue("ShortReference",activeOrder.getShortReference()));
                    columnValues3.add(new ColumnValue("OriginalOrderId",String.valueOf(activeOrder.getOriginalOrderId())));
                    columnValues3.add(new ColumnValue("Description",activeOrder.getAlternateCode()));
                    columnValues3.add(new ColumnValue("MainDescription",activeOrder.getMainDescription()));
                    columnValues3.add(new ColumnValue("Locked",String.valueOf(activeOrder.isLocked()?1:0)));

                    // The pushed order's row is updated last, after its lines were moved and
                    // deleted.
                    database.updateById(activeOrder.getIdPosOrder(), columnValues3, "POSOrders", "IdPosOrder", true);

                    // Logs are synced for both ids only after both rows and all lines are written.
                    syncOrderLogs(activeOrder.getIdPosOrder());
                    syncOrderLogs(order.getIdPosOrder());

                    // getCode is not among the fields reset above, so the log entry still names
                    // the pushed order's code. The activity code is the same one the plain path
                    // uses below.
                    LogFiles.logUserActivity(context,PosSession.getInstance(context).getUserEmail(),
                            String.format(context.getResources().getString(R.string.PoppedOrder),activeOrder.getCode()),
                            93,activeOrder.getIdPosOrder());

                    // Returns the original order's id, not the id passed in. The caller should
                    // continue with this id.
                    return order.getIdPosOrder();
                }
            }

            // If the original order is not found or is not DISABLED, this returns 0 with no
            // database change, no log entry, no toast and no exception.
            return 0;
        }

        // With no original order, a PUSH_POP order is left as it is and only logged. Any other
        // type is made ENABLED again, which turns a HIDDEN order back into an ENABLED one.
        if (activeOrder.getType() != PosConstants.OrderType.PUSH_POP.getCode())
        {
            //enables the order again
            activeOrder.setOrderStatus(PosConstants.ActivationState.ENABLED.getCode());
            activeOrder.setDate(new Date(System.currentTimeMillis()));

            // syncs the main order
            ArrayList<ColumnValue> columnValues = new ArrayList<>();

            // Only Date and OrderStatus are written on this path. The rest of the row is left
            // unchanged.
            columnValues.add(new ColumnValue("Date",df.format(activeOrder.getDate())));
            columnValues.add(new ColumnValue("OrderStatus",String.valueOf(activeOrder.getOrderStatus())));

            database.updateById(activeOrder.getIdPosOrder(), columnValues, "POSOrders", "IdPosOrder", true);
        }

        // Both the plain pop and the re-enable path log the order's code and id with the same
        // activity code.
        LogFiles.logUserActivity(context,PosSession.getInstance(context).getUserEmail(),
                String.format(context.getResources().getString(R.string.PoppedOrder),activeOrder.getCode()),
                93, activeOrder.getIdPosOrder());

        // On this path the returned id is always the id that was passed in.
        return activeOrder.getIdPosOrder();
    }

}
