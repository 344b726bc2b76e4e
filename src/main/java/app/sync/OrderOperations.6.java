package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class OrderOperations {

	private static OrderOperations instance;
	private int orderId;
	private int documentLimit;
	private DatabaseHelper database;
	private Context context;

	/**
	 * Reopens the visible order with this id, but only if it is closed. An id of zero or less, an
	 * unknown id or an order in any other state changes nothing and returns quietly.
	 */
	public void unlockOrder(int orderId) throws Exception {
		if (orderId > 0){
			ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
			for (PosOrder order : orders) {
				if (order.getIdPosOrder() == orderId) {
					// The check comes before any field is changed, so a rejected order is left
					// exactly as it was, and the caller gets both a toast and an exception.
					if (order.getOrderStatus() == PosConstants.ActivationState.CLOSED.getCode()) {
						if(order.getType() == PosConstants.OrderType.IFOOD.getCode()) {
							ViewUtils.showToast(context, context.getResources().getString(R.string.ErrorSpecialOrder), Toast.LENGTH_SHORT);
							throw new Exception(context.getResources().getString(R.string.ErrorSpecialOrder));
						}
						order.setPrebillPrinted(false);
						order.setOrderStatus(PosConstants.ActivationState.ENABLED.getCode());
						order.setDate(new Date(System.currentTimeMillis()));

						DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						ArrayList<ColumnValue> values = new ArrayList<>();
						values.add(new ColumnValue("Date", formatter.format(order.getDate())));
						values.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
						values.add(new ColumnValue("PrebillPrinted", String.valueOf(order.isPrebillPrinted() ? 1 : 0)));
						database.updateById(order.getIdPosOrder(), values, "POSOrders", "IdPosOrder", true);

						// Runs as its own update, and only for delivery kinds whose sale order is
						// non-empty, so other orders keep their stored SaleOrder.
						if((order.getType() == PosConstants.OrderType.DELIVERY.getCode() || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() || order.getType() == PosConstants.OrderType.IFOOD.getCode()) && order.getSaleOrder() != null && !order.getSaleOrder().isEmpty()) {
							order.setSaleOrder(null);
							values = new ArrayList<>();
							values.add(new ColumnValue("SaleOrder", null));
							database.updateById(order.getIdPosOrder(), values, "POSOrders", "IdPosOrder", true);
						}

						// Print, email and kitchen-print log rows for this order and log id are
						// removed. The status texts must match the stored values exactly, accents
						// included. A failure here is only printed and does not stop the unlock.
						if(order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode() || order.getType() == PosConstants.OrderType.IFOOD.getCode()) {
							try {
								ArrayList<Integer> objectsToDelete = new ArrayList<>();
								String query = String.format(
										"WHERE %s = %d AND %s = %d AND %s = %d AND (%s = '%s' OR %s = '%s' OR %s = '%s')",
										"IdEnterprise", order.getIdEnterprise(),
										"IdPosOrder", order.getIdPosOrder(),
										"IdLog", order.getIdLog(),
										"Status", "Impressão",
										"Status", "Email Enviado",
										"Status", "Impressão Cozinha"
								);
								ArrayList<ContentValues> resultSet = database.queryRows("POSOrdersLogs", query);
								// All matching ids are collected first, then each row is deleted
								// by its own id.
								for (ContentValues logResult : resultSet) {
									objectsToDelete.add(logResult.getAsInteger("IdPOSOrderLog"));
								}
								for (Integer posOrderLogId : objectsToDelete) {
									database.deleteRow(posOrderLogId, "POSOrdersLogs", "IdPOSOrderLog", true);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (order.getType() == PosConstants.OrderType.REQUEST.getCode()) {
							noop(order.getIdPosOrder(), 0);
						}

						String userEmail = PosSession.getInstance(context).getUserEmail();
						LogFiles.logUserActivity(context, userEmail, String.format(context.getResources().getString(R.string.OpenedAnOrder), order.getCode()), 93, order.getIdPosOrder());

						// Balance of the open cash records of this user and drawer whose payment method is known
						double valueBalance = 0.0;
						ArrayList<PaymentMethod> paymentMethods = PosSession.getInstance(context).getBranches();
						int paymentMaxId = PosSession.getInstance(context).getDecimalPlaces();
						int currentDrawer = PosSession.getInstance(context).getState();
						ArrayList<CashRecord> cashRecords = PosSession.getInstance(context).getSerials();
						for (CashRecord cashRecord : cashRecords) {
							if (cashRecord.isCashStatus() && cashRecord.getIdUser() == paymentMaxId && cashRecord.getCashId() == currentDrawer) {
								for (PaymentMethod paymentMethod : paymentMethods) {
									if (paymentMethod.getIdPayment() == cashRecord.getPayment()) {
										valueBalance += cashRecord.getValue();
										break;
									}
								}
							}
						}

						PosLog log = new PosLog();
						log.setDate(new Date(System.currentTimeMillis()));
						log.setEmail(PosSession.getInstance(context).getUserEmail());
						log.setIdEnterprise(order.getIdEnterprise());
						// Reopening moves no money, so the log carries a zero total and only the
						// current balance.
						log.setTotal(0);
						log.setBalance(valueBalance);
						log.setType(PosConstants.ReportType.SALES.getCode());
						log.setStatus(PosConstants.LogType.OPEN_ORDER.getCode());
						log.setPosOrder(order.getIdPosOrder());

						values = new ArrayList<>();
						values.add(new ColumnValue("Date", formatter.format(log.getDate())));
						values.add(new ColumnValue("Email", log.getEmail()));
						values.add(new ColumnValue("Total", String.valueOf(log.getTotal())));
						values.add(new ColumnValue("Balance", String.valueOf(log.getBalance())));
						values.add(new ColumnValue("Type", String.valueOf(log.getType())));
						values.add(new ColumnValue("Status", String.valueOf(log.getStatus())));
						values.add(new ColumnValue("PosOrder", String.valueOf(log.getPosOrder())));
						values.add(new ColumnValue("IdEnterprise", String.valueOf(log.getIdEnterprise())));
						database.insertGetSequence(values, "POSLogs", true);

						// Runs after every table write above, and the sync and the unlock event
						// follow it, so both see the reopened state.
						updateOrderStatus(order, userEmail, "Destravada", "#EEEEEE", false);
						syncOrderLogs(order.getIdPosOrder());

						PaymentProcessor.getInstance(context).runEvent("UnlockOrder", order.getType(), order.getIdPosOrder());

						// Ends at the first matching order; any later order with the same id is
						// never touched.
						return;
					}
				}
			}
		}
	}

	public String getNextOrderNumber() {
    	try {
			ArrayList<PosOrder> orderList = PosSession.getInstance(context).getVisibleItems(-1);
			// Orders are sorted by type code, then by sequence, so the "first" disabled order
			// found below is the one with the lowest type code and then the lowest sequence.
			Collections.sort(orderList, new Comparator<PosOrder>() {
				@Override
				public int compare(PosOrder one, PosOrder two) {
					int response = (one.getType() - two.getType());
					if (response == 0) {
						response = (one.getSequence() - two.getSequence());
					}
					return response;
				}
			});

			boolean foundOrder = false;
			boolean foundFoodOrder = false;
			String imADefaultOrderNumber = "";
			String imAFoodOrderNumber = "";

			// Delivery orders: once an active one is met, take the code of the first disabled delivery order
			for (PosOrder order : orderList) {
				// A disabled order is only looked for once some delivery order that is not
				// disabled, pending or hidden exists. The loop stops at that first order whether
				// or not a disabled one was found.
				if (order.getOrderStatus() != PosConstants.ActivationState.DISABLED.getCode() && order.getOrderStatus() != PosConstants.ActivationState.PENDING.getCode() && order.getOrderStatus() != PosConstants.ActivationState.HIDDEN.getCode()) {
					if (order.getType() == PosConstants.OrderType.DELIVERY.getCode() || order.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode()) {
						for (PosOrder ord : orderList) {
							if (ord.getOrderStatus() == PosConstants.ActivationState.DISABLED.getCode() && (ord.getType() == PosConstants.OrderType.DELIVERY.getCode() || ord.getType() == PosConstants.OrderType.DELIVERY_LOG.getCode())) {
								imADefaultOrderNumber = ord.getCode();
								foundOrder = true;
								break;
							}
						}
						break;
					}
				}
			}

			// Food orders: the same, for the food type
			for (PosOrder order : orderList) {
				if (order.getOrderStatus() != PosConstants.ActivationState.DISABLED.getCode() && order.getOrderStatus() != PosConstants.ActivationState.PENDING.getCode() && order.getOrderStatus() != PosConstants.ActivationState.HIDDEN.getCode()) {
					if (order.getType() == PosConstants.OrderType.FOOD.getCode()) {
						for (PosOrder ord : orderList) {
							if (ord.getOrderStatus() == PosConstants.ActivationState.DISABLED.getCode() && ord.getType() == PosConstants.OrderType.FOOD.getCode()) {
								imAFoodOrderNumber = ord.getCode();
								foundFoodOrder = true;
								break;
							}
						}
						break;
					}
				}
			}

			// When both kinds yield a code, both must parse as integers and the numerically
			// smaller wins, e.g. delivery "12" and food "7" give "7". On a tie the food code is
			// returned. A code that doesn't parse lands in the catch, and the method returns "".
			if (foundOrder && foundFoodOrder) {
				int defaultOrderNumber = Integer.parseInt(imADefaultOrderNumber);
				int foodOrderNumber = Integer.parseInt(imAFoodOrderNumber);
				if (defaultOrderNumber < foodOrderNumber) {
					return imADefaultOrderNumber;
				} else {
					return imAFoodOrderNumber;
				}
			} else if (foundOrder) {
				return imADefaultOrderNumber;
			} else if (foundFoodOrder) {
				return imAFoodOrderNumber;
			}
		} catch(Exception e) {
			e.printStackTrace();
			LogFiles.writeCrashLog(context, "OrdersOperations", e.getMessage(), e.getStackTrace());
		}
		// Also reached when neither kind has a candidate, so callers must handle an empty string.
		return "";
	}

	/**
	 * Works on the orderId field, not a parameter. The order's product rows are replaced wholesale
	 * by the items of the current sale, so an empty sale leaves the order with no products.
	 */
	public void updateOrder() {
		if (orderId > 0) {
			ArrayList<PosOrder> orders = PosSession.getInstance(context).getVisibleItems(-1);
			for (PosOrder order : orders) {
				if (order.getIdPosOrder() == orderId) {
					// Old rows are deleted before the loop inserts the new ones. Reversing this
					// would delete the rows just written.
					database.deleteRow(order.getIdPosOrder(), "POSOrdersProducts", "IdPosOrder", true);
					order.setProducts(new ArrayList<OrderProduct>());
					ArrayList<SaleItem> items = PosSession.getInstance(context).getSale().getItems();
					for (SaleItem item : items) {
						OrderProduct orderProduct = new OrderProduct();
						orderProduct.setCode(item.getCode());
						orderProduct.setGrill(item.getGrill());
						orderProduct.setDescription(item.getDescription());
						orderProduct.setType(item.getType());
						orderProduct.setUnitPrice(item.getUnitPrice());
						orderProduct.setQuantity(item.getQuantity());
						orderProduct.setTotalPrice(item.getTotalPrice());
						orderProduct.setTaxValue1(item.getTaxValue1());
						orderProduct.setTaxValue1Calc(item.getTaxValue1Calc());
						orderProduct.setTaxValue1Part(item.getTaxValue1Part());
						orderProduct.setTaxValue2(item.getTaxValue2());
						orderProduct.setTaxValue2Calc(item.getTaxValue2Calc());
						orderProduct.setTaxValue2Part(item.getTaxValue2Part());
						orderProduct.setTaxValue3(item.getTaxValue3());
						orderProduct.setTaxValue3Calc(item.getTaxValue3Calc());
						orderProduct.setTaxValue3Part(item.getTaxValue3Part());
						orderProduct.setTaxValue4(item.getTaxValue4());
						orderProduct.setTaxValue4Calc(item.getTaxValue4Calc());
						orderProduct.setTaxValue4Part(item.getTaxValue4Part());
						orderProduct.setDiscountUser(item.getDiscountUser());
						orderProduct.setDiscountUserPercentage(item.getDiscountUserPercentage());
						orderProduct.setDiscount(item.getDiscount());
						orderProduct.setDiscountType(item.getDiscountType());
						orderProduct.setDiscountPercentage(item.getDiscountPercentage());
						orderProduct.setAddition(item.getAddition());
						orderProduct.setAdditionPercentage(item.getAdditionPercentage());
						orderProduct.setCfop(item.getCfop());
						// Items that are not selected count as not printed and also get their
						// observations recorded through addProductObservation.
						orderProduct.setPrinted(item.isSelected());
						if (!item.isSelected()) {
							addProductObservation(item.getCode(), item.getObservations());
						}
						orderProduct.setTempId(item.getSequence());
						orderProduct.setObservations(item.getObservations());
						orderProduct.setOptions(item.getOptions());
						orderProduct.setIdPosProduct(item.getIdProduct());
						orderProduct.setIdPosOrder(orderId);

						ArrayList<ColumnValue> values = new ArrayList<>();
						values.add(new ColumnValue("Code", orderProduct.getCode()));
						// Null text fields are left out of the insert rather than written as null.
						if (orderProduct.getDescription() != null) {
							values.add(new ColumnValue("Description", orderProduct.getDescription()));
						}
						values.add(new ColumnValue("Type", String.valueOf(orderProduct.getType())));
						values.add(new ColumnValue("UnitPrice", String.valueOf(orderProduct.getUnitPrice())));
						values.add(new ColumnValue("Quantity", String.valueOf(orderProduct.getQuantity())));
						values.add(new ColumnValue("TotalPrice", String.valueOf(orderProduct.getTotalPrice())));
						values.add(new ColumnValue("Discount", String.valueOf(orderProduct.getDiscount())));
						values.add(new ColumnValue("DiscountType", String.valueOf(orderProduct.getDiscountType())));
						values.add(new ColumnValue("CFOP", String.valueOf(orderProduct.getCfop())));
						values.add(new ColumnValue("Printed", String.valueOf(orderProduct.isPrinted() ? 1 : 0)));
						values.add(new ColumnValue("TempId", String.valueOf(orderProduct.getTempId())));
						if (orderProduct.getObservations() != null) {
							values.add(new ColumnValue("Observations", orderProduct.getObservations()));
						}
						values.add(new ColumnValue("IdPosProduct", String.valueOf(orderProduct.getIdPosProduct())));
						if (orderProduct.getGrill() != null) {
							values.add(new ColumnValue("Grill", orderProduct.getGrill()));
						}
						values.add(new ColumnValue("DiscountPercentage", String.valueOf(orderProduct.getDiscountPercentage())));
						values.add(new ColumnValue("Addition", String.valueOf(orderProduct.getAddition())));
						values.add(new ColumnValue("AdditionPercentage", String.valueOf(orderProduct.getAdditionPercentage())));
						values.add(new ColumnValue("DiscountUserPercentage", String.valueOf(orderProduct.getDiscountUserPercentage())));
						values.add(new ColumnValue("DiscountUser", String.valueOf(orderProduct.getDiscountUser())));
						values.add(new ColumnValue("TaxValue1", String.valueOf(orderProduct.getTaxValue1())));
						values.add(new ColumnValue("TaxValue1Calc", String.valueOf(orderProduct.getTaxValue1Calc())));
						values.add(new ColumnValue("TaxValue1Part", String.valueOf(orderProduct.getTaxValue1Part())));
						values.add(new ColumnValue("TaxValue2", String.valueOf(orderProduct.getTaxValue2())));
						values.add(new ColumnValue("TaxValue2Calc", String.valueOf(orderProduct.getTaxValue2Calc())));
						values.add(new ColumnValue("TaxValue2Part", String.valueOf(orderProduct.getTaxValue2Part())));
						values.add(new ColumnValue("TaxValue3", String.valueOf(orderProduct.getTaxValue3())));
						values.add(new ColumnValue("TaxValue3Calc", String.valueOf(orderProduct.getTaxValue3Calc())));
						values.add(new ColumnValue("TaxValue3Part", String.valueOf(orderProduct.getTaxValue3Part())));
						values.add(new ColumnValue("TaxValue4", String.valueOf(orderProduct.getTaxValue4())));
						values.add(new ColumnValue("TaxValue4Calc", String.valueOf(orderProduct.getTaxValue4Calc())));
						values.add(new ColumnValue("TaxValue4Part", String.valueOf(orderProduct.getTaxValue4Part())));
						if (orderProduct.getOptions() != null) {
							values.add(new ColumnValue("Options", orderProduct.getOptions()));
						}
						values.add(new ColumnValue("IdPosOrder", String.valueOf(orderProduct.getIdPosOrder())));
						int orderProductId = database.insertGetSequence(values, "POSOrdersProducts", true);
						orderProduct.setIdPosOrderProduct(orderProductId);
						// A product without its own id takes the new row's id, which needs a
						// second update because that id only exists after the insert.
						if (orderProduct.getIdPosProduct() == 0) {
							orderProduct.setIdPosProduct(orderProductId);
							values = new ArrayList<>();
							values.add(new ColumnValue("IdPosProduct", String.valueOf(orderProduct.getIdPosProduct())));
							database.updateById(orderProductId, values, "POSOrdersProducts", "IdPosOrderProduct", true);
						}
						order.getProducts().add(orderProduct);
					}

					// Order totals are taken from the sale, not summed from the rows written
					// above.
					order.setTotal(PosSession.getInstance(context).getSale().getTotal());
					order.setDiscount(PosSession.getInstance(context).getSale().getDiscount());
					order.setAddition(PosSession.getInstance(context).getSale().getAddition());

					ArrayList<ColumnValue> values = new ArrayList<>();
					values.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
					values.add(new ColumnValue("Discount", String.valueOf(order.getDiscount())));
					values.add(new ColumnValue("Addition", String.valueOf(order.getAddition())));
					database.updateById(order.getIdPosOrder(), values, "POSOrders", "IdPosOrder", true);

					updateOrderStatus(order, PosSession.getInstance(context).getUserEmail(), "Modificada", "#EEEEEE", false);
					// Saving runs last, after the product rows, totals and status are all written.
					saveOrder(orderId);
					return;
				}
			}
		}
	}

}
