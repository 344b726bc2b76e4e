package app.sync;

import android.content.Context;

import br.com.torvelio.pdvdroid.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Clears orders in place. The POSOrders row is kept and rewritten as an empty, disabled record,
 * its product and payment rows are deleted, and the delete paths also add a POSLogs row.
 */
public class OrderOperations {
   private DatabaseHelper database;
   private Context context;
   private Order3 listener;
   private int orderId;
   private int documentLimit;
   private ArrayList<OrderPayment2> payments = new ArrayList<>();

   /**
    * Deletes the first visible order whose id matches, then drops the state held here and restarts
    * the session. An id of zero or below, or one with no visible match, changes nothing. Unlike
    * the filtered and push-pop paths, this one does not check the order's current status.
    */
   public void deleteOrder(int posOrderId) {
      if (posOrderId <= 0) return;
      List<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
      for (PosOrder order : orders) {
         if (order.getIdPosOrder() == posOrderId) {
            // Read before the reset below zeroes it, so the log row records the amount the order
            // had.
            double total = order.getTotal();
            String email = PosSession.getInstance(context).getUserEmail();
            // Runs while the order still holds its client, total and other data, before any field
            // is cleared.
            updateOrderStatus(order, email, "Excluída", "#FFDCEA", true);
            // Child rows are removed before the parent row is rewritten, and the in-memory lists
            // are emptied to match.
            database.deleteRow(order.getIdPosOrder(), "POSOrdersProducts", "IdPosOrder", true);
            database.deleteRow(order.getIdPosOrder(), "POSOrdersPayments", "IdPosOrder", true);
            // reset the order to an empty, disabled record
            order.setProducts(new ArrayList<>());
            order.setPayments(new ArrayList<>());
            order.setOrderStatus(PosConstants.ActivationState.DISABLED.getCode());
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
            order.setIdLog(0);
            order.setLatitude(null);
            order.setLongitude(null);
            order.setCollect(false);
            order.setPrebillPrinted(false);
            order.setDriveThru(false);
            order.setCarInfo(null);
            order.setTransactionId(0);
            order.setOriginalOrderId(0);
            // The main description survives as the alternate code and is stored in the Description
            // column. When it is null or empty, the earlier alternate code is written unchanged.
            if (order.getMainDescription() != null && !order.getMainDescription().isEmpty()) order.setAlternateCode(order.getMainDescription());
            order.setMainDescription(null);
            order.setLocked(false);
            ArrayList<ColumnValue> values = new ArrayList<>();
            values.add(new ColumnValue("Client", order.getClient()));
            values.add(new ColumnValue("ClientDescription", order.getClientDescription()));
            values.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
            values.add(new ColumnValue("Discount", String.valueOf(order.getDiscount())));
            values.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
            values.add(new ColumnValue("Credit", String.valueOf(order.getCredit())));
            values.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
            values.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
            values.add(new ColumnValue("Driver", String.valueOf(order.getDriver())));
            values.add(new ColumnValue("Seller", order.getSeller()));
            values.add(new ColumnValue("Addition", String.valueOf(order.getAddition())));
            values.add(new ColumnValue("ReferenceId", order.getReferenceId()));
            values.add(new ColumnValue("Address", order.getAddress()));
            values.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
            values.add(new ColumnValue("City", order.getCity()));
            values.add(new ColumnValue("ZipCode", order.getZipCode()));
            values.add(new ColumnValue("State", order.getState()));
            values.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
            values.add(new ColumnValue("Complement", order.getComplement()));
            values.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
            values.add(new ColumnValue("PhoneNumber", order.getPhoneNumber()));
            values.add(new ColumnValue("Observations", order.getObservations()));
            values.add(new ColumnValue("ChargeId", order.getChargeId()));
            values.add(new ColumnValue("DiscountVoucher", String.valueOf(order.getDiscountVoucher())));
            values.add(new ColumnValue("SaleOrder", order.getSaleOrder()));
            values.add(new ColumnValue("IdLog", String.valueOf(order.getIdLog())));
            values.add(new ColumnValue("Latitude", order.getLatitude()));
            values.add(new ColumnValue("Longitude", order.getLongitude()));
            // Booleans are stored as 1 or 0 and numbers as their String.valueOf text, so a cleared
            // total is written as "0.0".
            values.add(new ColumnValue("Collect", String.valueOf(order.isCollect() ? 1 : 0)));
            values.add(new ColumnValue("PrebillPrinted", String.valueOf(order.isPrebillPrinted() ? 1 : 0)));
            values.add(new ColumnValue("DriveThru", String.valueOf(order.isDriveThru() ? 1 : 0)));
            values.add(new ColumnValue("CarInfo", order.getCarInfo()));
            values.add(new ColumnValue("TransactionId", String.valueOf(order.getTransactionId())));
            values.add(new ColumnValue("ShortReference", order.getShortReference()));
            values.add(new ColumnValue("OriginalOrderId", String.valueOf(order.getOriginalOrderId())));
            values.add(new ColumnValue("Description", order.getAlternateCode()));
            values.add(new ColumnValue("MainDescription", order.getMainDescription()));
            values.add(new ColumnValue("Locked", String.valueOf(order.isLocked() ? 1 : 0)));
            // Updates the row rather than deleting it, so the id stays valid for the log row and
            // for syncOrderLogs below.
            database.updateById(order.getIdPosOrder(), values, "POSOrders", "IdPosOrder", true);
            orderId = 0;
            // A new list is assigned instead of clearing the old one, so a caller still holding
            // the previous list keeps its contents.
            payments = new ArrayList<>();
            PosSession.getInstance(context).setDeviceListener(null);
            PosSession.getInstance(context).initSession();
            PaymentProcessor.getInstance(context).setCustomer(null);
            listener = null;
            // getCode is not among the cleared fields, so the message still names the deleted
            // order.
            LogFiles.logUserActivity(context, email, String.format(context.getResources().getString(R.string.DeletedAnOrder), order.getCode()), 93, order.getIdPosOrder());
            ArrayList<PaymentMethod> paymentMethods = PosSession.getInstance(context).getBranches();
            int userId = PosSession.getInstance(context).getDecimalPlaces();
            int cashId = PosSession.getInstance(context).getState();
            double balance = 0;
            // sum the open cash records of the current user and register over the known payment methods
            for (CashRecord record : PosSession.getInstance(context).getSerials()) {
               // A record whose payment matches no listed method is left out. The break counts
               // each record once even when several methods share an id.
               if (record.isCashStatus() && record.getIdUser() == userId && record.getCashId() == cashId) {
                  for (PaymentMethod method : paymentMethods) {
                     if (method.getId() == record.getPayment()) {
                        balance += record.getValue();
                        break;
                     }
                  }
               }
            }
            PosLog log = new PosLog();
            log.setDate(new Date(System.currentTimeMillis()));
            // Read again after initSession, whereas the activity entry above uses the email taken
            // before it.
            log.setEmail(PosSession.getInstance(context).getUserEmail());
            log.setIdEnterprise(order.getIdEnterprise());
            log.setTotal(total);
            log.setBalance(balance);
            log.setType(PosConstants.ReportType.SALES.getCode());
            log.setStatus(PosConstants.LogType.DELETED.getCode());
            log.setPosOrder(order.getIdPosOrder());
            // Day first with a 24-hour clock. The Date column receives text in this layout, not a
            // timestamp.
            DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            ArrayList<ColumnValue> logValues = new ArrayList<>();
            logValues.add(new ColumnValue("Date", formatter.format(log.getDate())));
            logValues.add(new ColumnValue("Email", log.getEmail()));
            logValues.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
            logValues.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
            logValues.add(new ColumnValue("Type", String.valueOf(log.getType())));
            logValues.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
            logValues.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
            logValues.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
            database.insertGetSequence(logValues, "POSLogs", true);
            // Called after the insert, so the new POSLogs row already exists when it runs.
            syncOrderLogs(order.getIdPosOrder());
            reset();
            break;
         }
      }
   }

   /**
    * Deletes every active order of the given type. A null or empty filter means every type, and a
    * non-numeric filter makes Integer.parseInt throw NumberFormatException before anything is
    * changed.
    */
   public void deleteOrdersByFilter(String filter) {
      int orderType = -1;
      if (filter != null && !filter.isEmpty())
         orderType = Integer.parseInt(filter);
      ArrayList<PaymentMethod> paymentMethods = PosSession.getInstance(context).getBranches();
      int userId = PosSession.getInstance(context).getDecimalPlaces();
      int cashId = PosSession.getInstance(context).getState();
      double balance = 0;
      // sum the open cash records of the current user and register over the known payment methods
      for (CashRecord record : PosSession.getInstance(context).getSerials()) {
         if (record.isCashStatus() && record.getIdUser() == userId && record.getCashId() == cashId) {
            for (PaymentMethod method : paymentMethods) {
               if (method.getId() == record.getPayment()) {
                  balance += record.getValue();
                  break;
               }
            }
         }
      }
      String email = PosSession.getInstance(context).getUserEmail();
      List<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
      for (PosOrder order : orders) {
         if (orderType < 0 || order.getType() == orderType) {
            // Orders already disabled, pending or hidden are skipped entirely: no status update,
            // no row changes and no POSLogs row.
            if (order.getOrderStatus() != PosConstants.ActivationState.DISABLED.getCode() && order.getOrderStatus() != PosConstants.ActivationState.PENDING.getCode() && order.getOrderStatus() != PosConstants.ActivationState.HIDDEN.getCode()) {
               double total = order.getTotal();
               updateOrderStatus(order, email, "Excluída", "#FFDCEA", true);
               database.deleteRow(order.getIdPosOrder(), "POSOrdersProducts", "IdPosOrder", true);
               database.deleteRow(order.getIdPosOrder(), "POSOrdersPayments", "IdPosOrder", true);
               order.setProducts(new ArrayList<>());
               order.setPayments(new ArrayList<>());
               order.setOrderStatus(PosConstants.ActivationState.DISABLED.getCode());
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
               order.setIdLog(0);
               order.setLatitude(null);
               order.setLongitude(null);
               order.setCollect(false);
               order.setPrebillPrinted(false);
               order.setDriveThru(false);
               order.setCarInfo(null);
               order.setTransactionId(0);
               order.setOriginalOrderId(0);
               if (order.getMainDescription() != null && !order.getMainDescription().isEmpty()) order.setAlternateCode(order.getMainDescription());
               order.setMainDescription(null);
               order.setLocked(false);
               ArrayList<ColumnValue> values = new ArrayList<>();
               values.add(new ColumnValue("Client", order.getClient()));
               values.add(new ColumnValue("ClientDescription", order.getClientDescription()));
               values.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
               values.add(new ColumnValue("Discount", String.valueOf(order.getDiscount())));
               values.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
               values.add(new ColumnValue("Credit", String.valueOf(order.getCredit())));
               values.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
               values.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
               values.add(new ColumnValue("Driver", String.valueOf(order.getDriver())));
               values.add(new ColumnValue("Seller", order.getSeller()));
               values.add(new ColumnValue("Addition", String.valueOf(order.getAddition())));
               values.add(new ColumnValue("ReferenceId", order.getReferenceId()));
               values.add(new ColumnValue("Address", order.getAddress()));
               values.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
               values.add(new ColumnValue("City", order.getCity()));
               values.add(new ColumnValue("ZipCode", order.getZipCode()));
               values.add(new ColumnValue("State", order.getState()));
               values.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
               values.add(new ColumnValue("Complement", order.getComplement()));
               values.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
               values.add(new ColumnValue("PhoneNumber", order.getPhoneNumber()));
               values.add(new ColumnValue("Observations", order.getObservations()));
               values.add(new ColumnValue("ChargeId", order.getChargeId()));
               values.add(new ColumnValue("DiscountVoucher", String.valueOf(order.getDiscountVoucher())));
               values.add(new ColumnValue("SaleOrder", order.getSaleOrder()));
               values.add(new ColumnValue("IdLog", String.valueOf(order.getIdLog())));
               values.add(new ColumnValue("Latitude", order.getLatitude()));
               values.add(new ColumnValue("Longitude", order.getLongitude()));
               values.add(new ColumnValue("Collect", String.valueOf(order.isCollect() ? 1 : 0)));
               values.add(new ColumnValue("PrebillPrinted", String.valueOf(order.isPrebillPrinted() ? 1 : 0)));
               values.add(new ColumnValue("DriveThru", String.valueOf(order.isDriveThru() ? 1 : 0)));
               values.add(new ColumnValue("CarInfo", order.getCarInfo()));
               values.add(new ColumnValue("TransactionId", String.valueOf(order.getTransactionId())));
               values.add(new ColumnValue("ShortReference", order.getShortReference()));
               values.add(new ColumnValue("OriginalOrderId", String.valueOf(order.getOriginalOrderId())));
               values.add(new ColumnValue("Description", order.getAlternateCode()));
               values.add(new ColumnValue("MainDescription", order.getMainDescription()));
               values.add(new ColumnValue("Locked", String.valueOf(order.isLocked() ? 1 : 0)));
               database.updateById(order.getIdPosOrder(), values, "POSOrders", "IdPosOrder", true);
               // These fields are cleared for each deleted order, but the session is not restarted
               // here, unlike in deleteOrder.
               orderId = 0;
               payments = new ArrayList<>();
               listener = null;
               PosLog log = new PosLog();
               log.setDate(new Date(System.currentTimeMillis()));
               log.setEmail(PosSession.getInstance(context).getUserEmail());
               log.setIdEnterprise(order.getIdEnterprise());
               log.setTotal(total);
               log.setBalance(balance);
               log.setType(PosConstants.ReportType.SALES.getCode());
               log.setStatus(PosConstants.LogType.DELETED.getCode());
               log.setPosOrder(order.getIdPosOrder());
               DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
               ArrayList<ColumnValue> logValues = new ArrayList<>();
               logValues.add(new ColumnValue("Date", formatter.format(log.getDate())));
               logValues.add(new ColumnValue("Email", log.getEmail()));
               logValues.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
               logValues.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
               logValues.add(new ColumnValue("Type", String.valueOf(log.getType())));
               logValues.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
               logValues.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
               logValues.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
               database.insertGetSequence(logValues, "POSLogs", true);
               syncOrderLogs(order.getIdPosOrder());
            }
         }
      }
      // Written once after the loop, even when no order matched the filter.
      LogFiles.logUserActivity(context, email, context.getResources().getString(R.string.DeletedAllOrders), 93, 0);
      reset();
   }

   /**
    * Cancels an active push-pop order with the given id. Unlike the delete paths, it records no
    * status change, writes no POSLogs row and leaves orderId, payments and the listener as they
    * are. A matching order that is disabled, pending or hidden is ignored.
    */
   public void cancelPushPopOrder(int orderId) {
      List<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
      for (PosOrder order : orders) {
         if (order.getIdPosOrder() == orderId && order.getType() == PosConstants.OrderType.PUSH_POP.getCode()) {
            if (order.getOrderStatus() != PosConstants.ActivationState.DISABLED.getCode() && order.getOrderStatus() != PosConstants.ActivationState.PENDING.getCode() && order.getOrderStatus() != PosConstants.ActivationState.HIDDEN.getCode()) {
               database.deleteRow(order.getIdPosOrder(), "POSOrdersProducts", "IdPosOrder", true);
               database.deleteRow(order.getIdPosOrder(), "POSOrdersPayments", "IdPosOrder", true);
               order.setProducts(new ArrayList<>());
               order.setPayments(new ArrayList<>());
               order.setOrderStatus(PosConstants.ActivationState.DISABLED.getCode());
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
               order.setIdLog(0);
               order.setLatitude(null);
               order.setLongitude(null);
               order.setCollect(false);
               order.setPrebillPrinted(false);
               order.setDriveThru(false);
               order.setCarInfo(null);
               order.setTransactionId(0);
               order.setOriginalOrderId(0);
               if (order.getMainDescription() != null && !order.getMainDescription().isEmpty()) order.setAlternateCode(order.getMainDescription());
               order.setMainDescription(null);
               order.setLocked(false);
               ArrayList<ColumnValue> values = new ArrayList<>();
               values.add(new ColumnValue("Client", order.getClient()));
               values.add(new ColumnValue("ClientDescription", order.getClientDescription()));
               values.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
               values.add(new ColumnValue("Discount", String.valueOf(order.getDiscount())));
               values.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
               values.add(new ColumnValue("Credit", String.valueOf(order.getCredit())));
               values.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
               values.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
               values.add(new ColumnValue("Driver", String.valueOf(order.getDriver())));
               values.add(new ColumnValue("Seller", order.getSeller()));
               values.add(new ColumnValue("Addition", String.valueOf(order.getAddition())));
               values.add(new ColumnValue("ReferenceId", order.getReferenceId()));
               values.add(new ColumnValue("Address", order.getAddress()));
               values.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
               values.add(new ColumnValue("City", order.getCity()));
               values.add(new ColumnValue("ZipCode", order.getZipCode()));
               values.add(new ColumnValue("State", order.getState()));
               values.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
               values.add(new ColumnValue("Complement", order.getComplement()));
               values.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
               values.add(new ColumnValue("PhoneNumber", order.getPhoneNumber()));
               values.add(new ColumnValue("Observations", order.getObservations()));
               values.add(new ColumnValue("ChargeId", order.getChargeId()));
               values.add(new ColumnValue("DiscountVoucher", String.valueOf(order.getDiscountVoucher())));
               values.add(new ColumnValue("SaleOrder", order.getSaleOrder()));
               values.add(new ColumnValue("IdLog", String.valueOf(order.getIdLog())));
               values.add(new ColumnValue("Latitude", order.getLatitude()));
               values.add(new ColumnValue("Longitude", order.getLongitude()));
               values.add(new ColumnValue("Collect", String.valueOf(order.isCollect() ? 1 : 0)));
               values.add(new ColumnValue("PrebillPrinted", String.valueOf(order.isPrebillPrinted() ? 1 : 0)));
               values.add(new ColumnValue("DriveThru", String.valueOf(order.isDriveThru() ? 1 : 0)));
               values.add(new ColumnValue("CarInfo", order.getCarInfo()));
               values.add(new ColumnValue("TransactionId", String.valueOf(order.getTransactionId())));
               values.add(new ColumnValue("ShortReference", order.getShortReference()));
               values.add(new ColumnValue("OriginalOrderId", String.valueOf(order.getOriginalOrderId())));
               values.add(new ColumnValue("Description", order.getAlternateCode()));
               values.add(new ColumnValue("MainDescription", order.getMainDescription()));
               values.add(new ColumnValue("Locked", String.valueOf(order.isLocked() ? 1 : 0)));
               database.updateById(order.getIdPosOrder(), values, "POSOrders", "IdPosOrder", true);
               syncOrderLogs(order.getIdPosOrder());
               // The scan stops only after a cancel. An order with this id that is skipped for its
               // type or status lets the loop continue.
               break;
            }
         }
      }
   }

   /**
    * Null after any deletion made through this class.
    */
   public Order3 getSelected() {
      return listener;
   }

   /**
    * Returns orderId, which every deletion sets to 0.
    */
   public int getCount() {
      return orderId;
   }
}
