package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.text.Html;
import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Works on the order whose IdPosOrder matches the orderId field (startDelivery and
 * showOrderReceipt take their own id). Each method finds the order among PosSession's visible
 * items, changes that in-memory object, and writes the same columns to POSOrders by IdPosOrder, so
 * the session copy and the table stay in step. Only the first matching order is touched.
 */
public class OrderOperations {

    // Class variables.
    private Context context;
    private DatabaseHelper database;

    private Order3 listener;
    private int orderId;
    private int documentLimit;

    /**
     * The organization takes precedence: when it is non-null, taxNumber is ignored and every
     * client and address column is replaced. When it is null, only TaxNumber is written, and only
     * for a non-empty taxNumber. A non-positive orderId, or no matching order, changes nothing.
     */
    public void applyClient(Organization organization, String taxNumber) {
        if (orderId > 0) {
            ArrayList<PosOrder> posOrderList = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : posOrderList) {
                if (order.getIdPosOrder() == orderId) {
                    if (organization != null) {
                        order.setClient(organization.getCode());
                        order.setClientDescription(organization.getDescription());
                        order.setTaxNumber(organization.getNumber());
                        order.setAddress(organization.getAddress());
                        order.setCity(organization.getCity());
                        order.setCityCode(organization.getCityCode());
                        order.setComplement(organization.getComplement());
                        order.setDoorNumber(organization.getDoorNumber());
                        order.setNeighborhood(organization.getNeighborhood());
                        order.setState(organization.getState());
                        order.setZipCode(organization.getZipCode());
                        order.setPhoneNumber(organization.getPhoneNumber1());

                        // These columns mirror the setters above one to one. A field added there
                        // needs its column added here, or the table falls behind the session copy.
                        ArrayList<ColumnValue> updateValues = new ArrayList<ColumnValue>();
                        updateValues.add(new ColumnValue("Client", order.getClient()));
                        updateValues.add(new ColumnValue("ClientDescription", order.getClientDescription()));
                        updateValues.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
                        updateValues.add(new ColumnValue("Address", order.getAddress()));
                        updateValues.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
                        updateValues.add(new ColumnValue("City", order.getCity()));
                        updateValues.add(new ColumnValue("ZipCode", order.getZipCode()));
                        updateValues.add(new ColumnValue("State", order.getState()));
                        updateValues.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
                        updateValues.add(new ColumnValue("Complement", order.getComplement()));
                        updateValues.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
                        updateValues.add(new ColumnValue("PhoneNumber", String.valueOf(order.getPhoneNumber())));

                        database.updateById(order.getIdPosOrder(), updateValues, "POSOrders", "IdPosOrder", true);

                    } else if (taxNumber != null && !taxNumber.isEmpty()) {
                        order.setTaxNumber(taxNumber);

                        ArrayList<ColumnValue> updateValues = new ArrayList<ColumnValue>();
                        updateValues.add(new ColumnValue("TaxNumber", order.getTaxNumber()));

                        database.updateById(order.getIdPosOrder(), updateValues, "POSOrders", "IdPosOrder", true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * A null or empty description is ignored. The previous alternate code moves to MainDescription
     * before being replaced, so one prior value is kept.
     */
    public void updateDescription(String description) {
        if (orderId > 0 && description != null && !description.isEmpty()) {
            ArrayList<PosOrder> posOrderList = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : posOrderList) {
                if (order.getIdPosOrder() == orderId) {
                    // This must run before setAlternateCode. In the other order, both fields would
                    // end up holding the new description.
                    order.setMainDescription(order.getAlternateCode());
                    order.setAlternateCode(description);

                    ArrayList<ColumnValue> updateValues = new ArrayList<ColumnValue>();
                    updateValues.add(new ColumnValue("MainDescription", String.valueOf(order.getMainDescription())));
                    // The alternate code is persisted in the "Description" column, not in a column
                    // of its own name.
                    updateValues.add(new ColumnValue("Description", String.valueOf(order.getAlternateCode())));

                    database.updateById(order.getIdPosOrder(), updateValues, "POSOrders", "IdPosOrder", true);
                    break;
                }
            }
        }
    }

    // SELECTS AN ORDER DRIVER
    public void assignDriver(int driverId) {
        // Both ids must be positive. A matching order that is not one of the three delivery types
        // is left unchanged without any error.
        if (orderId > 0 && driverId > 0) {
            ArrayList<PosOrder> posOrderList = PosSession.getInstance(context).getVisibleItems(-1);
            for (final PosOrder order : posOrderList) {
                if (order.getIdPosOrder() == orderId
                        && (order.getType() == PosConstants.OrderType.DELIVERY.getCode()
                        || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()
                        || order.getType() == PosConstants.OrderType.IFOOD.getCode())) {
                    order.setDriver(driverId);

                    ArrayList<ColumnValue> updateValues = new ArrayList<ColumnValue>();
                    updateValues.add(new ColumnValue("Driver", String.valueOf(order.getDriver())));

                    database.updateById(order.getIdPosOrder(), updateValues, "POSOrders", "IdPosOrder", true);
                    break;
                }
            }
        }
    }

    public void setListener(Order3 listener) {
        this.listener = listener;
    }

    /**
     * The parameter shadows the orderId field, so this method ignores the field. Pending or hidden
     * orders and unknown ids are skipped silently. A non-delivery type or a finished order shows a
     * toast and throws. Success returns at the first match.
     */
    public void startDelivery(final int orderId) throws Exception {

        if (orderId > 0) {

            ArrayList<PosOrder> posOrderList = PosSession.getInstance(context).getVisibleItems(-1);
            for (PosOrder order : posOrderList) {
                if (order.getIdPosOrder() == orderId && order.getOrderStatus() != PosConstants.ActivationState.PENDING.getCode()
                        && order.getOrderStatus() != PosConstants.ActivationState.HIDDEN.getCode()) {

                    if ((order.getType() == PosConstants.OrderType.DELIVERY.getCode()
                            || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()
                            || order.getType() == PosConstants.OrderType.IFOOD.getCode())) {

                        if (order.getOrderStatus() != PosConstants.ActivationState.FINISHED.getCode()) {

                            String deliveryStartLog = "Delivery Iniciado";

                            // Runs before OrderStatus changes to DELIVERY. The colour matters:
                            // showOrderReceipt lists only log rows with a non-empty Color.
                            updateOrderStatus(order, PosSession.getInstance(context).getUserEmail(), deliveryStartLog, "#FF8C00", false);

                            if (!order.isCollect() && !order.isDriveThru()) {
                                // plain delivery orders need no extra step here
                            }

                            String message = context.getResources().getString(R.string.DeliveryStarted);

                            ViewUtils.showToast(context, message, Toast.LENGTH_SHORT);

                            // marks the order as out for delivery
                            order.setOrderStatus(PosConstants.ActivationState.DELIVERY.getCode());

                            ArrayList<ColumnValue> updateValues = new ArrayList<ColumnValue>();
                            updateValues.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));

                            // Only OrderStatus is written here; the other order fields are not
                            // touched.
                            database.updateById(order.getIdPosOrder(), updateValues, "POSOrders", "IdPosOrder", true);

                            // Called after the status row is written, so it sees the DELIVERY
                            // state.
                            syncOrderLogs(order.getIdPosOrder());

                            PaymentProcessor.getInstance(context).runEvent("StartDelivery", 0, 0);

                            return;

                        } else {
                            String message = context.getResources().getString(R.string.ErrorFinishedOrder);

                            ViewUtils.showToast(context, message, Toast.LENGTH_SHORT);

                            // The exception carries the same text as the toast, so a caller can
                            // report it without looking it up again.
                            throw new Exception(context.getResources().getString(R.string.ErrorFinishedOrder));
                        }

                    } else {
                        String message = context.getResources().getString(R.string.ErrorOrderNotDelivery);

                        ViewUtils.showToast(context, message, Toast.LENGTH_SHORT);

                        throw new Exception(context.getResources().getString(R.string.ErrorOrderNotDelivery));
                    }
                }
            }
        }
    }

    // shows the specified order information
    public Toast showOrderReceipt(int orderId) {

        // Stays null when orderId is not positive or no visible order matches it, so callers must
        // handle a null return.
        Toast orderToast = null;

        if (orderId > 0) {

            ArrayList<PosOrder> posOrderList = PosSession.getInstance(context).getVisibleItems(-1);
            ArrayList<PaymentMethod> paymentMethods = PosSession.getInstance(context).getPaymentMethods();
            ArrayList<Organization> organizations = PosSession.getInstance(context).getOrganizations();

            // Money uses the decimal count from getSettingsLimit and quantities use the one from
            // getDeviceStatus. Both feed AppUtils.formatDecimal throughout the receipt.
            int valueDecimals = PosSession.getInstance(context).getSettingsLimit();
            int quantityDecimals = PosSession.getInstance(context).getDeviceStatus();

            for (PosOrder order : posOrderList) {
                if (order.getIdPosOrder() == orderId) {

                    String orderDescription = "";

                    // The heading is the alternate code, which updateDescription stores as the
                    // order's description.
                    orderDescription += String.format("<div style='text-align: left'><b>%s</b><br/>", order.getAlternateCode());

                    if (order.getSaleOrder() != null && !order.getSaleOrder().isEmpty()) {
                        String pedido = "Pedido";
                        orderDescription += String.format("<div style='text-align: left'><b>%s</b>: %s<br/>", pedido, order.getSaleOrder());
                    }

                    orderDescription += "<div with='275px'>";

                    // Sum of the product line totals. For example, lines of 12.50 and 7.50 give
                    // 20.00.
                    double total = 0;

                    // Iterates through all products of the order.
                    for (OrderProduct2 orderProduct2 : order.getProducts()) {
                        String quantity = AppUtils.formatDecimal(orderProduct2.getQuantity(), quantityDecimals);
                        String price = AppUtils.formatDecimal(orderProduct2.getTotalPrice(), valueDecimals);
                        orderDescription += String.format("<span width='45px' align='left'>%s</span> <span width='150px' align='left'>%s</span> <span width='70px' align='right'>%s</span><br/>", quantity, orderProduct2.getDescription(), price);
                        total += orderProduct2.getTotalPrice();
                    }

                    // Uses the calculated products total when the order has no total yet.
                    if (order.getTotal() == 0) {
                        // The computed sum replaces only a zero total. A non-zero stored total is
                        // printed even if it differs from the lines. This change is made in memory
                        // only and is never written to the table.
                        order.setTotal(total);
                    }

                    // writes total receipt string
                    orderDescription += String.format("<span align='left'><b>%s</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.stTotal), AppUtils.formatDecimal(order.getTotal(), valueDecimals));

                    // if the order has payments
                    if (order.getPayments() != null && order.getPayments().size() > 0) {
                        // iterates through the payments and add valid information to the receipt
                        for (OrderPayment orderPayment : order.getPayments()) {
                            // Each payment is matched to a method by id. A payment whose id has no
                            // method in the session list prints nothing.
                            int paymentId = orderPayment.getPaymentId();

                            for (PaymentMethod paymentMethod : paymentMethods) {
                                if (paymentMethod.getId() == paymentId) {
                                    String paymentName = paymentMethod.getName();

                                    double paid = orderPayment.getValue();
                                    boolean cc = false;
                                    boolean cd = false;
                                    boolean money = false;
                                    boolean pix = false;

                                    boolean unpaid = false;
                                    boolean paidField = false;

                                    // Special payments print Paid or Unpaid from their own flag,
                                    // plus any change. The break then skips the type checks below.
                                    if (orderPayment.isSpecial()) {
                                        if (orderPayment.isPaid()) {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Paid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        } else {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Unpaid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        }

                                        // Change is the amount paid over the total. For example,
                                        // 50.00 paid on 42.30 gives 7.70.
                                        if (paid > order.getTotal()) {
                                            double change = paid - order.getTotal();

                                            if (change > 0) {
                                                orderDescription += String.format("<span align='left'><b>%s</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.stChange), AppUtils.formatDecimal(change, valueDecimals));
                                            }
                                        }

                                        break;
                                    }

                                    if (paymentMethod.getType() == PosConstants.PaymentMethod.CC.getCode()) {
                                        // A credit card counts as pending only when the
                                        // PAYMENTTERMINAL entry for the method's tag is "1" and
                                        // the order has no payment reference. Otherwise it is
                                        // listed as paid.
                                        boolean creditPending = XmlValueReader.selectValue(context, "XML/MENU/PAYMENTTERMINAL", paymentMethod.getTag()).equals("1") && (order.getPaymentReference() == null || order.getPaymentReference().isEmpty());

                                        cc = true;

                                        if (creditPending) {
                                            unpaid = true;
                                        } else {
                                            paidField = true;
                                        }
                                    } else if (paymentMethod.getType() == PosConstants.PaymentMethod.CD.getCode()) {
                                        // The same rule as credit cards, applied to debit.
                                        boolean debitPending = XmlValueReader.selectValue(context, "XML/MENU/PAYMENTTERMINAL", paymentMethod.getTag()).equals("1") && (order.getPaymentReference() == null || order.getPaymentReference().isEmpty());

                                        cd = true;

                                        if (debitPending) {
                                            unpaid = true;
                                        } else {
                                            paidField = true;
                                        }
                                    } else if (paymentMethod.getType() == PosConstants.PaymentMethod.PX.getCode()) {
                                        // PIX is always listed as paid.
                                        pix = true;

                                        paidField = true;
                                    } else {
                                        // Any other payment type is treated as cash: always listed
                                        // as unpaid, with change computed against the total.
                                        money = true;

                                        unpaid = true;
                                    }

                                    // The credit and debit branches print identical lines; only
                                    // the Paid or Unpaid label differs, chosen by the pending
                                    // check above.
                                    if (cc) {
                                        if (!unpaid) {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Paid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        } else {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Unpaid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        }
                                    } else if (cd) {
                                        if (!unpaid) {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Paid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        } else {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Unpaid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        }
                                    } else if (pix) {
                                        if (paidField) {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Paid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        }
                                    } else if (money) {
                                        if (unpaid) {
                                            orderDescription += String.format("<span align='left'><b>%s [%s]</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.Unpaid), paymentName, AppUtils.formatDecimal(paid, valueDecimals));
                                        }

                                        // Change is shown for cash, and for special payments
                                        // above, but never for card or PIX payments.
                                        if (paid > order.getTotal()) {
                                            double change = paid - order.getTotal();

                                            if (change > 0) {
                                                orderDescription += String.format("<span align='left'><b>%s</b></span> <span align='right'><b>%s</b></span><br/>", context.getResources().getString(R.string.stChange), AppUtils.formatDecimal(change, valueDecimals));
                                            }
                                        }
                                    }

                                    // Stops at the first method with this id, so duplicate method
                                    // ids never print a payment twice.
                                    break;
                                }
                            }
                        }
                    }

                    // CREDIT and BALANCE orders both add the order's credit amount, under
                    // different labels.
                    if (order.getOrderStatus() == PosConstants.ActivationState.CREDIT.getCode()) {
                        orderDescription += String.format("<span align='left' class='txt-color-pink'><b>%s</b></span> <span align='right' class='txt-color-pink'><b>%s</b></span><br/>", context.getResources().getString(R.string.PrePaid), AppUtils.formatDecimal(order.getCredit(), valueDecimals));
                    } else if (order.getOrderStatus() == PosConstants.ActivationState.BALANCE.getCode()) {
                        orderDescription += String.format("<span align='left' class='txt-color-pink'><b>%s</b></span> <span align='right' class='txt-color-pink'><b>%s</b></span><br/>", context.getResources().getString(R.string.Credit), AppUtils.formatDecimal(order.getCredit(), valueDecimals));
                    }

                    orderDescription += "</div>";

                    boolean collect = order.isCollect();
                    boolean driveThru = order.isDriveThru();

                    // The client block appears only for the three delivery types and REQUEST.
                    // Other orders show items, payments and logs only.
                    if (order.getType() == PosConstants.OrderType.DELIVERY.getCode()
                            || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()
                            || order.getType() == PosConstants.OrderType.IFOOD.getCode()
                            || order.getType() == PosConstants.OrderType.REQUEST.getCode()) {
                        orderDescription += "<br/><div style='text-align: left'>";

                        String formTaxNumber = order.getTaxNumber();
                        String formClientCode = order.getClient();

                        Organization organizationResult = null;

                        for (Organization organization : organizations) {
                            // A match needs a non-empty tax number on both the order and the
                            // organization. It then accepts an equal number or an equal client
                            // code, so even a code match fails when either number is empty. The
                            // first match wins.
                            if (formTaxNumber != null && !formTaxNumber.isEmpty() && organization.getNumber() != null && !organization.getNumber().isEmpty() && (organization.getNumber().equals(formTaxNumber) || organization.getCode().equals(formClientCode))) {
                                organizationResult = organization;
                                break;
                            }
                        }

                        // If the client details could be retrieved from the stored organization list.
                        if (organizationResult != null) {
                            // The name comes from the order's ClientDescription. The address and
                            // phones below come from the matched organization.
                            orderDescription += String.format("<b>%s</b>: %s<br/>", context.getResources().getString(R.string.Name), order.getClientDescription());

                            // Collect and drive-thru orders show a pickup label instead of an
                            // address. Collect wins when both flags are set.
                            if (collect || driveThru) {
                                // The enterprise id is the key into the COLLECT or DRIVETHRU menu
                                // entry. Nothing is printed when the key or the value it looks up
                                // is empty.
                                String attendedByName = PosSession.getInstance(context).getEnterprise().getEnterpriseId();

                                if (attendedByName != null && !attendedByName.isEmpty()) {
                                    if (collect) {
                                        attendedByName = XmlValueReader.selectValue(context, "XML/MENU/COLLECT", attendedByName);
                                        if (attendedByName != null && !attendedByName.isEmpty()) {
                                            orderDescription += String.format("<b>%s</b>: %s", context.getResources().getString(R.string.Deliver), attendedByName);

                                            // With an organization found, collect orders show its
                                            // cellphone. Without one, they show the order's own
                                            // phone.
                                            if (organizationResult.getCellphoneNumber() != null && !organizationResult.getCellphoneNumber().isEmpty()) {
                                                orderDescription += String.format("<br/><b>%s</b>: %s", context.getResources().getString(R.string.CellphoneNumber), organizationResult.getCellphoneNumber().trim());
                                            }
                                        }
                                    } else if (driveThru) {
                                        attendedByName = XmlValueReader.selectValue(context, "XML/MENU/DRIVETHRU", attendedByName);
                                        if (attendedByName != null && !attendedByName.isEmpty()) {
                                            orderDescription += String.format("<b>%s</b>: %s", context.getResources().getString(R.string.Deliver), attendedByName);

                                            if (order.getCarInfo() != null && !order.getCarInfo().isEmpty()) {
                                                orderDescription += String.format("<br/><b>%s</b>: %s", context.getResources().getString(R.string.Car), order.getCarInfo().trim());
                                            }
                                        }
                                    }
                                }
                            } else {
                                // writes Address information.
                                if (organizationResult.getAddress() != null && !organizationResult.getAddress().isEmpty()) {
                                    orderDescription += String.format("<b>%s</b>: %s", context.getResources().getString(R.string.stAddress), organizationResult.getAddress());
                                }

                                if (organizationResult.getDoorNumber() != null && !organizationResult.getDoorNumber().isEmpty()) {
                                    orderDescription += String.format(" %s", organizationResult.getDoorNumber().trim());
                                }

                                if (organizationResult.getComplement() != null && !organizationResult.getComplement().isEmpty()) {
                                    orderDescription += String.format(" %s", organizationResult.getComplement().trim());
                                }

                                orderDescription += "<br/>";

                                if (organizationResult.getNeighborhood() != null && !organizationResult.getNeighborhood().isEmpty()) {
                                    orderDescription += String.format("%s<br/>", organizationResult.getNeighborhood());
                                }
                                if (organizationResult.getCity() != null && !organizationResult.getCity().isEmpty()) {
                                    // The state is printed whenever the city is present, even if
                                    // the state is empty.
                                    orderDescription += String.format("%s - %s<br/>", organizationResult.getCity(), organizationResult.getState());
                                }
                                if (organizationResult.getZipCode() != null && !organizationResult.getZipCode().isEmpty()) {
                                    orderDescription += String.format("%s %s", context.getResources().getString(R.string.stZipCode), organizationResult.getZipCode());
                                }
                                if (organizationResult.getPhoneNumber1() != null && !organizationResult.getPhoneNumber1().isEmpty()) {
                                    orderDescription += String.format("<br/><b>%s</b>: %s", context.getResources().getString(R.string.stPhone), organizationResult.getPhoneNumber1().trim());
                                }
                                if (organizationResult.getCellphoneNumber() != null && !organizationResult.getCellphoneNumber().isEmpty()) {
                                    orderDescription += String.format("<br/><b>%s</b>: %s", context.getResources().getString(R.string.CellphoneNumber), organizationResult.getCellphoneNumber().trim());
                                }
                            }
                        } else {
                            // With no matching organization, collect and drive-thru orders keep
                            // the pickup label. Otherwise the address is printed from the order
                            // only when name, address, neighborhood, city, state and zip are all
                            // non-empty; if any is missing, no client lines appear.
                            if (collect || driveThru) {
                                String attendedByName = PosSession.getInstance(context).getEnterprise().getEnterpriseId();

                                if (attendedByName != null && !attendedByName.isEmpty()) {
                                    if (collect) {
                                        attendedByName = XmlValueReader.selectValue(context, "XML/MENU/COLLECT", attendedByName);

                                        if (attendedByName != null && !attendedByName.isEmpty()) {
                                            orderDescription += String.format("<b>%s</b>: %s", context.getResources().getString(R.string.Deliver), attendedByName);

                                            if (order.getPhoneNumber() != null && !order.getPhoneNumber().isEmpty()) {
                                                orderDescription += String.format("<br/><b>%s</b>: %s", context.getResources().getString(R.string.stPhone), order.getPhoneNumber().trim());
                                            }
                                        }
                                    } else if (driveThru) {
                                        attendedByName = XmlValueReader.selectValue(context, "XML/MENU/DRIVETHRU", attendedByName);

                                        if (attendedByName != null && !attendedByName.isEmpty()) {
                                            orderDescription += String.format("<b>%s</b>: %s", context.getResources().getString(R.string.Deliver), attendedByName);

                                            if (order.getCarInfo() != null && !order.getCarInfo().isEmpty()) {
                                                orderDescription += String.format("<br/><b>%s</b>: %s", context.getResources().getString(R.string.Car), order.getCarInfo().trim());
                                            }
                                        }
                                    }
                                }
                            } else if (order.getClientDescription() != null && !order.getClientDescription().isEmpty()
                                    && order.getAddress() != null && !order.getAddress().isEmpty()
                                    && order.getNeighborhood() != null && !order.getNeighborhood().isEmpty()
                                    && order.getCity() != null && !order.getCity().isEmpty()
                                    && order.getState() != null && !order.getState().isEmpty()
                                    && order.getZipCode() != null && !order.getZipCode().isEmpty()) {

                                orderDescription += String.format("<b>%s</b>: %s<br/>", context.getResources().getString(R.string.Name), order.getClientDescription());
                                orderDescription += String.format("<b>%s</b>: %s", context.getResources().getString(R.string.stAddress), order.getAddress());
                                if (order.getDoorNumber() != null && !order.getDoorNumber().isEmpty()) {
                                    orderDescription += String.format(" %s", order.getDoorNumber().trim());
                                }
                                if (order.getComplement() != null && !order.getComplement().isEmpty()) {
                                    orderDescription += String.format(" %s", order.getComplement().trim());
                                }
                                orderDescription += "<br/>";
                                orderDescription += String.format("%s<br/>", order.getNeighborhood());
                                orderDescription += String.format("%s - %s<br/>", order.getCity(), order.getState());
                                orderDescription += String.format("%s %s", context.getResources().getString(R.string.stZipCode), order.getZipCode());
                                if (order.getPhoneNumber() != null && !order.getPhoneNumber().isEmpty()) {
                                    orderDescription += String.format("<br/><b>%s</b>: %s", context.getResources().getString(R.string.stPhone), order.getPhoneNumber().trim());
                                }
                            }
                        }

                        // Observations print for any order reaching this block, whichever client
                        // branch ran.
                        if (order.getObservations() != null && !order.getObservations().isEmpty()) {
                            orderDescription += String.format("<br/><br/><b>%s</b>: %s", context.getResources().getString(R.string.stObservations), order.getObservations());
                        }

                        orderDescription += "</div>";
                    }

                    // Log rows must match both the order id and the order's IdLog, so rows under
                    // another IdLog for the same order are not shown.
                    String whereClause = String.format("WHERE %s = %d AND %s = %d", "IdPosOrder", Integer.valueOf(order.getIdPosOrder()), "IdLog", Integer.valueOf(order.getIdLog()));
                    ArrayList<ContentValues> contentValues = database.queryRows("POSOrdersLogs", whereClause);
                    // Stored dates use day/month/year with seconds, but only hours and minutes
                    // print. For example, 14:07:59 prints as 14:07.
                    DateFormat sdfSource = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    DateFormat sdfDestination = new SimpleDateFormat("HH:mm");
                    if (contentValues.size() > 0) {
                        // writes the order log entries
                        orderDescription += "<br/><div style='text-align: left'>";

                        for (ContentValues contentValue : contentValues) {
                            try {
                                // Only rows with a non-empty Color are listed. Each row has its
                                // own try, so a row whose date cannot be parsed or formatted is
                                // dropped, and the rows after it still print.
                                if (contentValue.getAsString("Color") != null && !contentValue.getAsString("Color").isEmpty()) {
                                    Date destinationDate = null;
                                    if (contentValue.getAsString("Date") != null && !contentValue.getAsString("Date").equals("0")) {
                                        destinationDate = sdfSource.parse(contentValue.getAsString("Date"));
                                    }
                                    orderDescription += String.format("%s %s - %s", sdfDestination.format(destinationDate), contentValue.getAsString("Status"), contentValue.getAsString("Email"));
                                    orderDescription += "<br/>";
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        orderDescription += "</div>";
                    }

                    // The assembled HTML is rendered with Html.fromHtml and shown through
                    // showTimedToast with 20000 passed as the duration. The loop then ends at this
                    // first match.
                    orderToast = ViewUtils.showTimedToast(context, Html.fromHtml(orderDescription), 20000);

                    break;
                }
            }
        }

        return orderToast;
    }

}
