package app.sync;

import android.content.Context;

import app.printing.DocumentType;
import app.printing.PrintConfig;
import app.receipt.DeliveryInfo;
import app.receipt.DocumentPrintData;
import app.receipt.NfeDocItem;
import app.receipt.NfePayment;
import app.receipt.ReceiptHeader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Turns a session order into the print model the receipt printer renders. Every lookup runs
 * against lists held by PosSession, so this only works while a session is active.
 */
public class OrderOperations {

    private Context context;
    private int orderId;
    private int documentLimit;

    // Builds the printable order for the selected order id.
    public PrintConfig buildOrderPrintResult(String observation) {
        // Returns null when the session is inactive, orderId is not positive, no order has that
        // id, or the session has no invoice. Any exception thrown while building is logged and
        // also ends in null.
        if (PosSession.getInstance(context).isActive()) {
            try {
                if (orderId > 0) {
                    PosOrder order = null;
                    // The first order whose id matches is used.
                    for (PosOrder posOrder: PosSession.getInstance(context).getOrders(-1)) {
                        if (posOrder.getId() == orderId) {
                            order = posOrder;
                            break;
                        }
                    }

                    if (order != null) {
                        PrintConfig result;
                        Invoice store =  PosSession.getInstance(context).getInvoice();
                        if (store != null) {
                            SimpleDateFormat sdfD = new SimpleDateFormat("dd/MM/yyyy");
                            SimpleDateFormat sdfT = new SimpleDateFormat("HH:mm:ss");

                            // Zero-total items are printed unless the store setting is exactly
                            // "1".
                            boolean acceptNullValues = !XmlValueReader.getValue(context,"XML/DONTPRINTNULLVALUES", store.getXmlConfig()).equals("1") ? true : false;
                            boolean printObs = observation.equals(PosConstants.ObservationMode.WITH_OBSERVATIONS.getCode()) ? true : false;

                            int itemCount = 0;
                            double subTotalItensPrice = 0;

                            ReceiptHeader header = new ReceiptHeader();
                            header.setCorporateName(FiscalTextUtils.normalize(store.getCompanyName()));
                            header.setCnpj(store.getCnpj());
                            header.setStateRegistration(store.getStateRegistration());
                            header.setPhone(store.getPhone());
                            header.setAddress(FiscalTextUtils.normalize(store.getAddress()));
                            header.setNumber(store.getNumber() != null && !store.getNumber().isEmpty() ? store.getNumber() : "S/N");
                            header.setDistrict(FiscalTextUtils.normalize(store.getDistrict()));
                            header.setCity(FiscalTextUtils.normalize(store.getCity()));
                            header.setState(store.getUf());
                            header.setZipCode(store.getZipCode());

                            DocumentPrintData doc = new DocumentPrintData();
                            doc.setIssuer(header);
                            // Date and time both come from the same order timestamp, formatted
                            // with the device's default time zone.
                            doc.setDate(sdfD.format(order.getDate()));
                            doc.setTime(sdfT.format(order.getDate()));
                            doc.setAttendant(PosSession.getInstance(context).getUserName());
                            // A null customer name throws here, so the method returns null.
                            doc.setCustomerName(order.getCustomerName().toUpperCase());
                            double deliveryValue = order.getDeliveryValue();

                            // Items
                            ArrayList<PaymentTransaction> tempVpts = PosSession.getInstance(context).getPaymentTransactions();
                            for (OrderProduct2 tempItemData : order.getProducts()) {
                                // Quantities below one count as a single item, so 0.5 kg adds 1,
                                // while a quantity of 3 adds 3.
                                if (tempItemData.getQuantity() < 1) {
                                    itemCount++;
                                } else {
                                    itemCount += tempItemData.getQuantity();
                                }
                                // The subtotal is summed before the zero-value skip below. Hidden
                                // items still count toward the item count and the subtotal.
                                subTotalItensPrice += tempItemData.getTotal();
                                if (tempItemData.getTotal() == 0 && !acceptNullValues) {
                                    continue;
                                }

                                String uM = "UN";
                                String obs = null;
                                // Matches "delivery" in any letter case. Such an item is still
                                // listed as a line, with unit "UN".
                                if (!tempItemData.getProductCode().toUpperCase().equals("DELIVERY")) {
                                    for (PaymentTransaction tempVpt : tempVpts) {
                                        // Takes the first transaction with the same product code
                                        // in this store. Without one, or with a blank unit, the
                                        // unit stays "UN".
                                        if (tempVpt.getProductCode().equals(tempItemData.getProductCode()) && tempVpt.getStoreId() == store.getId()) {
                                            uM = tempVpt.getUnit() != null && !tempVpt.getUnit().isEmpty() ? tempVpt.getUnit() : "UN";
                                            break;
                                        }
                                    }
                                } else {
                                    // The delivery item only adds to the delivery value when its product is not registered
                                    String idDeliveryProduct = XmlValueReader.getValue(context,"XML/MENU/DELIVERYPRODUCT", store.getXmlConfig());
                                    boolean deliveryProductFound = false;
                                    // With no DELIVERYPRODUCT setting, deliveryProductFound stays
                                    // false, so the item's total is always added to the delivery
                                    // value.
                                    if (idDeliveryProduct != null && !idDeliveryProduct.isEmpty()) {
                                        for (PaymentTransaction tempVpt : tempVpts) {
                                            if (tempVpt.getProductCode().equals(idDeliveryProduct) && tempVpt.getStoreId() == store.getId()) {
                                                deliveryProductFound = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!deliveryProductFound) {
                                        // The total is then counted twice, once in the subtotal
                                        // and once in the delivery value.
                                        deliveryValue += tempItemData.getTotal();
                                    }
                                }

                                if (printObs && tempItemData.getObservation() != null && !tempItemData.getObservation().isEmpty()) {
                                    obs = tempItemData.getObservation();
                                }

                                doc.getItems().add(new NfeDocItem(
                                        tempItemData.getProductCode(),
                                        FiscalTextUtils.normalize(tempItemData.getDescription()),
                                        AppUtils.formatNumber(tempItemData.getQuantity(), store.getQuantityDecimals()),
                                        uM,
                                        AppUtils.formatNumber(tempItemData.getUnitPrice(), store.getPriceDecimals()),
                                        AppUtils.formatNumber(tempItemData.getTotal(), store.getPriceDecimals()),
                                        obs
                                ));
                            }

                            doc.setItemCount(AppUtils.formatNumber(itemCount, store.getQuantityDecimals()));
                            doc.setTotalValue(AppUtils.formatNumber(subTotalItensPrice, store.getPriceDecimals()));
                            doc.setDiscount(AppUtils.formatNumber(order.getDiscount(), store.getPriceDecimals()));
                            doc.setSurcharge(AppUtils.formatNumber(deliveryValue, store.getPriceDecimals()));
                            double price = order.getTotal();
                            // A zero order total falls back to the item subtotal. For example,
                            // items of 10.00 and 5.50 with a total of 0 print 15.50.
                            doc.setAmountDue(AppUtils.formatNumber(price == 0 ? subTotalItensPrice : price, store.getPriceDecimals()));
                            // Change is always printed as zero on this document.
                            doc.setChange(AppUtils.formatNumber(0.0, store.getPriceDecimals()));

                            // Payments
                            ArrayList<PaymentMethod> tempViews = PosSession.getInstance(context).getPaymentMethods();
                            for (OrderPayment tempPayment : order.getPayments()) {
                                String paymentName = "";
                                for (PaymentMethod tempView : tempViews) {
                                    // Payments with no matching method print an empty name but
                                    // still print their value.
                                    if (tempPayment.getPaymentMethodId() == tempView.getId()) {
                                        paymentName = tempView.getName();
                                        String usePower = XmlValueReader.getValue(context, "XML/MENU/PAYMENTTERMINAL", tempView.getXmlConfig());
                                        // When the method is configured for a payment terminal and
                                        // the order names a terminal, the method's own name is
                                        // replaced by a fixed label.
                                        if (usePower.equals("1") && order.getPaymentTerminal() != null && !order.getPaymentTerminal().isEmpty()) {
                                            paymentName = "Pagar com maquininha";
                                        }
                                        break;
                                    }
                                }

                                doc.getPayments().add(new NfePayment(FiscalTextUtils.normalize(paymentName.trim()), AppUtils.formatNumber(tempPayment.getValue(), store.getPriceDecimals())));
                            }

                            if (order.getObservation() != null && !order.getObservation().isEmpty()) {
                                doc.setNotice(FiscalTextUtils.normalize(order.getObservation().trim()));
                            }

                            // Delivery data
                            if (order.getOrderType() == PosConstants.OrderType.DELIVERY.getCode() ||
                                    order.getOrderType() == PosConstants.OrderType.DELIVERY_LOG.getCode() ||
                                    order.getOrderType() == PosConstants.OrderType.IFOOD.getCode()) {

                                ArrayList<Organization> tempClients = PosSession.getInstance(context).getOrganizations();
                                String address = null;
                                String addressDistrict = null;
                                String addressOption = null;
                                String addressCna = null;
                                String addressCity = null;
                                String uf = null;
                                String addressZipCode = null;
                                long cellPhone = 0;
                                long homePhone = 0;

                                // A tax registration, when present, is the only key used to find
                                // the client. The organization number is used only when the tax
                                // registration is empty.
                                if ((order.getTaxRegistration() != null && !order.getTaxRegistration().isEmpty()) || (order.getOrganizationNumber() != null && !order.getOrganizationNumber().isEmpty())) {
                                    Organization tempClient = null;
                                    String taxRegistration = order.getTaxRegistration();
                                    String orgNum = order.getOrganizationNumber();

                                    for (Organization tempView : tempClients) {
                                        if (taxRegistration != null && !taxRegistration.isEmpty()) {
                                            if (tempView.getTaxRegistration() != null && !tempView.getTaxRegistration().isEmpty() && tempView.getTaxRegistration().equals(taxRegistration)) {
                                                tempClient = tempView;
                                                break;
                                            }
                                        } else {
                                            // A client with a null number throws here when
                                            // matching by organization number.
                                            if (tempView.getNumber().equals(orgNum)) {
                                                tempClient = tempView;
                                                break;
                                            }
                                        }
                                    }

                                    if (tempClient != null) {
                                        address = tempClient.getAddress();
                                        addressDistrict = tempClient.getAddressDistrict();
                                        addressOption = tempClient.getAddressOption();
                                        addressCna = tempClient.getAddressCna();
                                        addressCity = tempClient.getAddressCity();
                                        uf = tempClient.getUf();
                                        addressZipCode = tempClient.getAddressZipCode();

                                        if (tempClient.getPhone() != null && !tempClient.getPhone().isEmpty()) {
                                            // Only digits are kept, so "(11) 9999-0000" becomes
                                            // 1199990000. Leading zeros are lost because the value
                                            // is stored as a long. More digits than a long holds
                                            // throws NumberFormatException, and the method returns
                                            // null.
                                            String phoneStr = tempClient.getPhone().replaceAll("[^\\d]", "");
                                            if (!phoneStr.isEmpty()) {
                                                homePhone = Long.parseLong(phoneStr);
                                            }
                                        }

                                        if (tempClient.getCellPhone() != null && !tempClient.getCellPhone().isEmpty()) {
                                            String celStr = tempClient.getCellPhone().replaceAll("[^\\d]", "");
                                            if (!celStr.isEmpty()) {
                                                cellPhone = Long.parseLong(celStr);
                                            }
                                        }
                                    }
                                }

                                // The order's own address replaces the client's only when all five
                                // of these fields are filled. Option and complement are then taken
                                // from the order even when they are empty.
                                if (order.getAddress() != null && !order.getAddress().isEmpty() &&
                                        order.getAddressDistrict() != null && !order.getAddressDistrict().isEmpty() &&
                                        order.getAddressCity() != null && !order.getAddressCity().isEmpty() &&
                                        order.getUf() != null && !order.getUf().isEmpty() &&
                                        order.getAddressZipCode() != null && !order.getAddressZipCode().isEmpty()) {
                                    address = order.getAddress();
                                    addressDistrict = order.getAddressDistrict();
                                    addressOption = order.getAddressOption();
                                    addressCna = order.getAddressCna();
                                    addressCity = order.getAddressCity();
                                    uf = order.getUf();
                                    addressZipCode = order.getAddressZipCode();
                                }

                                // A non-zero order phone overrides the client's home phone. The
                                // client's cell phone is still printed ahead of it.
                                if (order.getPhone() != null && !order.getPhone().isEmpty()) {
                                    String phoneStr = order.getPhone().replaceAll("[^\\d]", "");
                                    if (!phoneStr.isEmpty()) {
                                        long tempPhone = Long.parseLong(phoneStr);
                                        if (tempPhone != 0) {
                                            homePhone = tempPhone;
                                        }
                                    }
                                }

                                DeliveryInfo entDeliveryDetail = new DeliveryInfo();
                                entDeliveryDetail.setNumber(order.getAddressNumber());

                                // Collect takes precedence over drive-thru. In both cases the
                                // address text comes from store configuration, and district, city,
                                // state and zip are left unset.
                                if (order.isCollect() || order.isDriveThru()) {
                                    if (order.isCollect()) {
                                        address = XmlValueReader.getValue(context,"XML/MENU/COLLECT", store.getXmlConfig());

                                        // When no text is configured, the delivery info carries no
                                        // address at all.
                                        if (address != null && !address.isEmpty()) {
                                            // Only one phone is appended, the cell phone when
                                            // known, otherwise the home phone.
                                            if (cellPhone != 0) {
                                                address += String.format("\nCelular: %s", cellPhone);
                                            } else if (homePhone != 0) {
                                                address += String.format("\nTelefone: %s", homePhone);
                                            }
                                            entDeliveryDetail.setAddress(address);
                                        }
                                    } else {
                                        address = XmlValueReader.getValue(context,"XML/MENU/DRIVETHRU", store.getXmlConfig());

                                        if (address != null && !address.isEmpty()) {
                                            String car = "";
                                            if (order.getCar() != null && !order.getCar().isEmpty()) {
                                                car = String.format("\nCarro: %s", order.getCar().trim());
                                                address += car;
                                            }

                                            entDeliveryDetail.setAddress(address);
                                        }
                                    }
                                } else {
                                    entDeliveryDetail.setAddress(address);
                                    entDeliveryDetail.setDistrict(addressDistrict);
                                    entDeliveryDetail.setAddressOption(addressOption);
                                    entDeliveryDetail.setComplement(addressCna);
                                    entDeliveryDetail.setCity(addressCity);
                                    entDeliveryDetail.setState(uf);
                                    entDeliveryDetail.setZipCode(addressZipCode);

                                    // Cell phone wins over home phone, and a phone of zero counts
                                    // as absent.
                                    if (cellPhone != 0) {
                                        entDeliveryDetail.setPhone(String.valueOf(cellPhone));
                                    } else if (homePhone != 0) {
                                        entDeliveryDetail.setPhone(String.valueOf(homePhone));
                                    }
                                }

                                doc.setDelivery(entDeliveryDetail);

                                // The delivery person is looked up in the same organization list
                                // as clients, by id. An id of zero means none is assigned.
                                if (order.getDeliveryManId() != 0) {
                                    int idDeliveryMan = order.getDeliveryManId();
                                    for (Organization tempClient : tempClients) {
                                        if (tempClient.getId() == idDeliveryMan) {
                                            doc.setDriver(tempClient.getName());
                                            break;
                                        }
                                    }
                                }
                            }

                            int tempOrderType;
                            // The ticket number is printed only when the order has one.
                            if (order.getTicketNumber() != null) {
                                tempOrderType = order.getTicketNumber();
                                doc.setNumber(tempOrderType);
                            }

                            result = new PrintConfig();
                            result.setSource(DocumentType.Order);
                            result.setPalette(doc);

                            return result;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogFiles.logError(context,"OrdersOperations", ex.getMessage(), ex.getStackTrace());
            }
        }

        return null;
    }
}
