package app.sync;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;

import app.nfe.DemoNfeManager;
import app.nfe.NfeManager;
import app.printing.BitmapRenderer;
import app.printing.PrintConfig;

import br.com.torvelio.pdvdroid.R;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Emails a sale's coupon as PDF and/or XML, and stores the session's sale as an order with its
 * product rows. The counters count the orders and product rows saved through this instance.
 */
public class PaymentProcessor  {
    private int orderCount;
    private int copies;
    private int itemCount;
    Context context;

    private DatabaseHelper database;

    private List<PrintConfig> printJobs = null;
    private PrintConfig currentPage = null;

    private SaleDocument currentSale;

    private ArrayList<NamedValue> pendingItems = new ArrayList<NamedValue>();

    // attachmentType: "0" attaches the PDF, "1" the XML, "2" both
    public void sendCouponByEmail(String attachmentType, String fallbackEmail) throws Exception  {
        String description;
        File dDir;
        String fName;
        File oFile;
        // The session must be loaded before organizations, the enterprise and the scale mode can
        // be read from it. Otherwise the method shows a toast and throws.
        if(!PosSession.getInstance(this.context).isLoaded())  {
            ToastHelper.showToast(this.context, this.context.getString(R.string.error_partner), 0);
            throw new Exception(this.context.getResources().getString(R.string.error_partner));
        }

        SaleDocument document = loadPos(this.copies);
        if(document == null)  {
            ToastHelper.showToast(this.context, this.context.getResources().getString(R.string.stNoDocumentsFound), 0);
            throw new Exception(this.context.getResources().getString(R.string.stNoDocumentsFound));
        }

        // Falls back to the given address when the client is not a known organization
        String email = fallbackEmail;
        description = "";

        if(document.getClient() != null && !document.getClient().isEmpty())  {
            Iterator<Organization> it = PosSession.getInstance(this.context).getOrganizations().iterator();
            while (true) {
                if(!it.hasNext()) {
                    break;
                }
                Organization organization = it.next();
                // The first organization whose code matches the sale's client replaces the
                // fallback address, even when that organization's email is empty. In that case the
                // check below throws rather than falling back.
                if(organization.getCode().equals(document.getClient()))  {
                    email = organization.getEmail();
                    description = organization.getDescription();
                    break;
                }
            }
        }

        if(email == null || email.isEmpty())  {
            ToastHelper.showToast(this.context, this.context.getResources().getString(R.string.stNoEmailAvailable), 0);
            throw new Exception(this.context.getResources().getString(R.string.stNoEmailAvailable));
        }

        String tSubject = "Envio de Cupom";
        // If no organization matched, description stays empty and the greeting has no name.
        String tBody = String.format("Olá %s\n\nEnviamos o Cupom %s em anexo.", description.trim(), document.getCode());

        String key;
        String code;
        String nfceKey;
        ArrayList<String> attachments = new ArrayList<String>();
        // When the document has no XML, neither file is written, and the email goes out without
        // attachments.
        if(document.getXml() != null && !document.getXml().isEmpty())  {
            key = "";
            nfceKey = document.getNfceKey();
            code = document.getCode();
            if(PosSession.getInstance(this.context).getScaleMode() == 2)  {
                key = "DEMO_";
            }

            // File name example: with scale mode 2 and a DEMO document with code "000000012", the
            // key is "DEMO_CNF000000012". The files are then DEMO_CNF000000012.pdf and
            // DEMO_CNF000000012.xml.
            if(document.getType() == PosConstants.ServerMode.NORMAL.getCode())  {
                key = key + String.format("NFCe%s", nfceKey);
            } else if(document.getType() == PosConstants.ServerMode.DEMO.getCode())  {
                key = key + String.format("CNF%s", code);
            }

            // Each attachment is built in its own try, so a failed PDF does not stop the XML. The
            // email is sent with whatever succeeded, even with no attachments.
            String pdfExt = ".pdf";
            if(attachmentType.equals("0") || attachmentType.equals("2"))  {
                try  {
                    // Files go to a "files" folder next to the app's external files directory.
                    // mkdir creates only this last folder level. An existing file with the same
                    // key is overwritten.
                    String projectParent = context.getExternalFilesDir("/").getParent();
                    dDir = new File(projectParent + "/files/");
                    if(!dDir.exists())  {
                        dDir.mkdir();
                    }
                    fName = key + pdfExt;
                    oFile = new File(projectParent + "/files/" +  fName);
                    PrintConfig printConfig = null;
                    Invoice enterprise = PosSession.getInstance(this.context).getEnterprise();
                    if(enterprise != null)  {
                        if(document.getType() == PosConstants.ServerMode.NORMAL.getCode())  {
                            NfeManager nfeManager = new NfeManager(this.context);
                            printConfig = nfeManager.buildInvoice(enterprise, document, false, "0");
                        } else if(document.getType() == PosConstants.ServerMode.DEMO.getCode())  {
                            DemoNfeManager demoNfeManager = new DemoNfeManager(this.context);
                            printConfig = demoNfeManager.buildDemoNfce(enterprise, document, false);
                        }
                    }

                    // printConfig stays null when there is no enterprise or the document type is
                    // neither NORMAL nor DEMO. No PDF is attached in that case.
                    if(printConfig != null)  {
                        printConfig.setMargin(384);
                        printConfig.setHeight(0);
                        printConfig.setWidth(0);
                        printConfig.setDensity(100);
                        Bitmap bitmap = new BitmapRenderer().render(printConfig);
                        new BitmapPdfWriter(bitmap, oFile).writePdf();
                        // The bitmap is recycled only after the PDF has been written from it, to
                        // free its pixel memory right away.
                        bitmap.recycle();
                        attachments.add(oFile.getAbsolutePath());
                    }
                } catch (Exception e2)  {
                    e2.printStackTrace();
                }
            }

            if(attachmentType.equals("1") || attachmentType.equals("2"))  {
                try  {
                    String projectParent = context.getExternalFilesDir("/").getParent();
                    dDir = new File(projectParent + "/files/");
                    if(!dDir.exists())  {
                        dDir.mkdir();
                    }
                    fName = key + ".xml";
                    oFile = new File(projectParent + "/files/" +  fName);
                    Writer fw = new FileWriter(oFile);
                    // The stored XML goes through ByteUtils.encode before it is written.
                    // FileWriter uses the platform default charset.
                    fw.write(ByteUtils.encode(document.getXml()));
                    fw.close();
                    attachments.add(oFile.getAbsolutePath());
                } catch (Exception e3)  {
                    e3.printStackTrace();
                }
            }
        }

        // The address is trimmed here but was checked for emptiness before trimming, so an address
        // made only of spaces still reaches the task.
        new SendEmailTask(this.context, email.trim(), tSubject, tBody, attachments, false).execute();
    }

    /**
     * Saves the session's current sale as an order with its product rows. Returns false only when
     * there is no sale in the session. It returns true once everything is stored, and throws on
     * any other failure.
     */
    public boolean saveOrder() throws Exception  {
        try  {
            // This local variable shadows the currentSale field, so the sale set through setOrder
            // is not used here.
            SaleDocument currentSale = PosSession.getInstance(this.context).getSale();
            if(currentSale == null)  {
                return false;
            }
            
            double totalPrice = 0;
            // The total is the sum of totalPrice over the items returned by getPayments. An empty
            // list gives a total of 0.
            Iterator<SaleItem> it = currentSale.getPayments().iterator();
            while (it.hasNext()) {
                totalPrice += it.next().getTotalPrice();
            }
            
            currentSale.setTotal(totalPrice);
            // The amount paid is filled with the computed total only when it is exactly 0. Any
            // amount already entered, including a partial one, is kept.
            if(currentSale.getPaid() == 0)  {
                currentSale.setPaid(totalPrice);
            }
            currentSale.setDate(new Date(System.currentTimeMillis()));
            
            int enterpriseId = PosSession.getInstance(this.context).getEnterpriseId();
            String newCode = currentSale.getCode();
            
            // Next order code: last code of this enterprise plus one, starting at 1
            try  {
                String sql;
                ArrayList<ContentValues> values;
                int ordPart = 0;
                sql = String.format("WHERE IdEnterprise = %d", enterpriseId);
                if(database.queryRows("ShOrders", sql).size() > 0)  {
                    sql = String.format("SELECT Code FROM ShOrders WHERE IdEnterprise = %d ORDER BY IdOrder DESC LIMIT 1", enterpriseId);
                    values = database.rawQueryRows(sql);
                    if(values != null && values.size() > 0)  {
                        // The last row is chosen by highest IdOrder, not highest Code, so a
                        // non-numeric Code here throws and leaves newCode as the sale's code.
                        ordPart = Integer.parseInt(values.get(0).getAsString("Code")) + 1;
                    }
                }
                // This covers both the empty table and a last Code of -1, so a generated code
                // never starts below 1.
                if(ordPart == 0)  {
                    ordPart++;
                }
                // Example: if the enterprise's last order has Code "000000041", the new code is
                // "000000042". With no orders for the enterprise it is "000000001". If the query
                // or parsing throws, newCode keeps the sale's own code.
                newCode = String.format("%09d", ordPart);
            } catch (Exception hex)  {
                hex.printStackTrace();
            }
            
            Order order = new Order();
            order.setCode(newCode);
            order.setDate(currentSale.getDate());
            if(currentSale.getClient() == null || currentSale.getClient().isEmpty())  {
                boolean fromEnterprise = false;
                Invoice enterprise = PosSession.getInstance(this.context).getEnterprise();
                if(enterprise != null)  {
                    order.setSupplierDescription(enterprise.getCompanyName());
                    order.setTaxNumber(enterprise.getTaxNumber());
                    order.setAddress(enterprise.getAddress());
                    order.setNeighborhood(enterprise.getNeighborhood());
                    order.setCity(enterprise.getCity());
                    order.setZipCode(enterprise.getZipCode());
                    order.setState(enterprise.getState());
                    order.setDoorNumber(enterprise.getDoorNumber());
                    order.setComplement(enterprise.getComplement());
                    order.setCityCode(enterprise.getCityCode());
                    fromEnterprise = true;
                }
                
                order.setPayment(currentSale.getPayment());
                order.setOrderStatus(0);
                order.setTribute(0);
                order.setDiscount(currentSale.getDiscount());
                order.setTotal(currentSale.getTotal());
                order.setPaid(currentSale.getPaid());
                order.setBalance(currentSale.getBalance());
                order.setInternalObservations("Pedido criado via PDVdroid.");
                order.setExternalObservations("");
                order.setAddition(currentSale.getAddition());
                order.setDiscountUser(0.0);
                order.setDiscountUserPercentage(0.0);
                order.setAdditionUser(0.0);
                order.setAdditionUserPercentage(0.0);
                order.setStatus(1);
                // Status 3 marks an order with no client that took its supplier data from the
                // enterprise. With neither a client nor an enterprise, the supplier fields stay
                // unset and the status stays 1.
                if(fromEnterprise)  {
                    order.setStatus(3);
                }
                order.setIdEnterprise(enterpriseId);
            } else  {
                order.setSupplier(currentSale.getClient());
                order.setSupplierDescription(currentSale.getClientDescription());
                order.setTaxNumber(currentSale.getTaxNumber());
                order.setAddress(currentSale.getAddress());
                order.setNeighborhood(currentSale.getNeighborhood());
                order.setCity(currentSale.getCity());
                order.setZipCode(currentSale.getZipCode());
                order.setState(currentSale.getState());
                order.setDoorNumber(currentSale.getDoorNumber());
                order.setComplement(currentSale.getComplement());
                order.setCityCode(currentSale.getCityCode());
                order.setPayment(currentSale.getPayment());
                order.setOrderStatus(0);
                order.setTribute(0);
                order.setDiscount(currentSale.getDiscount());
                order.setTotal(currentSale.getTotal());
                order.setPaid(currentSale.getPaid());
                order.setBalance(currentSale.getBalance());
                order.setInternalObservations("Pedido criado via PDVdroid.");
                order.setExternalObservations("");
                order.setAddition(currentSale.getAddition());
                order.setDiscountUser(0.0);
                order.setDiscountUserPercentage(0.0);
                order.setAdditionUser(0.0);
                order.setAdditionUserPercentage(0.0);
                order.setStatus(1);
                order.setIdEnterprise(enterpriseId);
            }
            
            ArrayList<OrderProduct> products = new ArrayList<>();
            Iterator<SaleItem> d = currentSale.getPayments().iterator();
            while (d.hasNext()) {
                SaleItem eSale = d.next();
                OrderProduct product = new OrderProduct();
                product.setCode(eSale.getCode());
                product.setGrill(eSale.getGrill());
                product.setDescription(eSale.getDescription());
                product.setType(eSale.getType());
                product.setUnitPrice(eSale.getUnitPrice());
                product.setQuantity(eSale.getQuantity());
                product.setTotalPrice(eSale.getTotalPrice());
                product.setTaxValue1(eSale.getTaxValue1());
                product.setTaxValue1Calc(eSale.getTaxValue1Calc());
                product.setTaxValue1Part(eSale.getTaxValue1Part());
                product.setTaxValue2(0.0);
                product.setTaxValue2Calc(0.0);
                product.setTaxValue2Part(0.0);
                product.setTaxValue3(0.0);
                product.setTaxValue3Calc(0.0);
                product.setTaxValue3Part(0.0);
                // The sale's tax slot 2 becomes the order's slot 4, and its slot 3 becomes slot 5.
                // Slots 2, 3, 6 and 7 of the order product are always zero.
                product.setTaxValue4(eSale.getTaxValue2());
                product.setTaxValue4Calc(eSale.getTaxValue2Calc());
                product.setTaxValue4Part(eSale.getTaxValue2Part());
                product.setTaxValue5(eSale.getTaxValue3());
                product.setTaxValue5Calc(eSale.getTaxValue3Calc());
                product.setTaxValue5Part(eSale.getTaxValue3Part());
                product.setTaxValue6(0.0);
                product.setTaxValue6Calc(0.0);
                product.setTaxValue6Part(0.0);
                product.setTaxValue7(0.0);
                product.setTaxValue7Calc(0.0);
                product.setTaxValue7Part(0.0);
                product.setCfop(eSale.getCfop());
                product.setDiscount(eSale.getDiscount());
                product.setDiscountPercentage(eSale.getDiscountPercentage());
                product.setDiscountUser(eSale.getDiscountUser());
                product.setDiscountUserPercentage(eSale.getDiscountUserPercentage());
                product.setAddition(eSale.getAddition());
                product.setAdditionPercentage(eSale.getAdditionPercentage());
                product.setExtraValue(0.0);
                product.setExtraPercentage(0.0);
                products.add(product);
            }
            
            order.setItems(products);
            
            // Dates are stored as text in this day-first pattern, not as timestamps.
            DateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            ArrayList<ColumnValue> values = new ArrayList<>();
            values.add(new ColumnValue("Code", order.getCode()));
            values.add(new ColumnValue("Supplier", order.getSupplier()));
            values.add(new ColumnValue("SupplierDescription", order.getSupplierDescription()));
            values.add(new ColumnValue("TaxNumber", order.getTaxNumber()));
            values.add(new ColumnValue("Date", fmt.format(order.getDate())));
            values.add(new ColumnValue("Address", order.getAddress()));
            values.add(new ColumnValue("Neighborhood", order.getNeighborhood()));
            values.add(new ColumnValue("City", order.getCity()));
            values.add(new ColumnValue("ZipCode", order.getZipCode()));
            values.add(new ColumnValue("State", order.getState()));
            values.add(new ColumnValue("DoorNumber", order.getDoorNumber()));
            values.add(new ColumnValue("Complement", order.getComplement()));
            values.add(new ColumnValue("CityCode", String.valueOf(order.getCityCode())));
            values.add(new ColumnValue("Payment", String.valueOf(order.getPayment())));
            values.add(new ColumnValue("OrderStatus", String.valueOf(order.getOrderStatus())));
            values.add(new ColumnValue("Tribute", String.valueOf(order.getTribute())));
            values.add(new ColumnValue("Discount", String.valueOf(order.getDiscount())));
            values.add(new ColumnValue("Total", String.valueOf(order.getTotal())));
            values.add(new ColumnValue("Paid", String.valueOf(order.getPaid())));
            values.add(new ColumnValue("Balance", String.valueOf(order.getBalance())));
            values.add(new ColumnValue("InternalObservations", order.getInternalObservations()));
            values.add(new ColumnValue("ExternalObservations", order.getExternalObservations()));
            values.add(new ColumnValue("Addition", String.valueOf(order.getAddition())));
            values.add(new ColumnValue("DiscountUser", String.valueOf(order.getDiscountUser())));
            values.add(new ColumnValue("DiscountUserPercentage", String.valueOf(order.getDiscountUserPercentage())));
            values.add(new ColumnValue("AdditionUser", String.valueOf(order.getAdditionUser())));
            values.add(new ColumnValue("AdditionUserPercentage", String.valueOf(order.getAdditionUserPercentage())));
            values.add(new ColumnValue("Status", String.valueOf(order.getStatus())));
            values.add(new ColumnValue("IdEnterprise", String.valueOf(enterpriseId)));
            
            // There is no transaction around these inserts. If a later product insert throws, the
            // order row and any product rows written before it stay in the database.
            int idOrder = database.insertGetSequence(values, "ShOrders", true);
            order.setIdOrder(idOrder);
            
            Iterator<OrderProduct> itOrderProduct = order.getItems().iterator();
            while (itOrderProduct.hasNext()) {
                OrderProduct orderProduct = itOrderProduct.next();
                ArrayList<ColumnValue> pValues = new ArrayList<>();
                pValues.add(new ColumnValue("Code", orderProduct.getCode()));
                pValues.add(new ColumnValue("Grill", orderProduct.getGrill()));
                pValues.add(new ColumnValue("Description", orderProduct.getDescription()));
                pValues.add(new ColumnValue("Type", String.valueOf(orderProduct.getType())));
                pValues.add(new ColumnValue("UnitPrice", String.valueOf(orderProduct.getUnitPrice())));
                pValues.add(new ColumnValue("Quantity", String.valueOf(orderProduct.getQuantity())));
                pValues.add(new ColumnValue("TotalPrice", String.valueOf(orderProduct.getTotalPrice())));
                pValues.add(new ColumnValue("TaxValue1", String.valueOf(orderProduct.getTaxValue1())));
                pValues.add(new ColumnValue("TaxValue1Calc", String.valueOf(orderProduct.getTaxValue1Calc())));
                pValues.add(new ColumnValue("TaxValue1Part", String.valueOf(orderProduct.getTaxValue1Part())));
                pValues.add(new ColumnValue("TaxValue2", String.valueOf(orderProduct.getTaxValue2())));
                pValues.add(new ColumnValue("TaxValue2Calc", String.valueOf(orderProduct.getTaxValue2Calc())));
                pValues.add(new ColumnValue("TaxValue2Part", String.valueOf(orderProduct.getTaxValue2Part())));
                pValues.add(new ColumnValue("TaxValue3", String.valueOf(orderProduct.getTaxValue3())));
                pValues.add(new ColumnValue("TaxValue3Calc", String.valueOf(orderProduct.getTaxValue3Calc())));
                pValues.add(new ColumnValue("TaxValue3Part", String.valueOf(orderProduct.getTaxValue3Part())));
                pValues.add(new ColumnValue("TaxValue4", String.valueOf(orderProduct.getTaxValue4())));
                pValues.add(new ColumnValue("TaxValue4Calc", String.valueOf(orderProduct.getTaxValue4Calc())));
                pValues.add(new ColumnValue("TaxValue4Part", String.valueOf(orderProduct.getTaxValue4Part())));
                pValues.add(new ColumnValue("TaxValue5", String.valueOf(orderProduct.getTaxValue5())));
                pValues.add(new ColumnValue("TaxValue5Calc", String.valueOf(orderProduct.getTaxValue5Calc())));
                pValues.add(new ColumnValue("TaxValue5Part", String.valueOf(orderProduct.getTaxValue5Part())));
                pValues.add(new ColumnValue("TaxValue6", String.valueOf(orderProduct.getTaxValue6())));
                pValues.add(new ColumnValue("TaxValue6Calc", String.valueOf(orderProduct.getTaxValue6Calc())));
                pValues.add(new ColumnValue("TaxValue6Part", String.valueOf(orderProduct.getTaxValue6Part())));
                pValues.add(new ColumnValue("TaxValue7", String.valueOf(orderProduct.getTaxValue7())));
                pValues.add(new ColumnValue("TaxValue7Calc", String.valueOf(orderProduct.getTaxValue7Calc())));
                pValues.add(new ColumnValue("TaxValue7Part", String.valueOf(orderProduct.getTaxValue7Part())));
                pValues.add(new ColumnValue("CFOP", String.valueOf(orderProduct.getCfop())));
                pValues.add(new ColumnValue("Discount", String.valueOf(orderProduct.getDiscount())));
                pValues.add(new ColumnValue("DiscountPercentage", String.valueOf(orderProduct.getDiscountPercentage())));
                pValues.add(new ColumnValue("DiscountUser", String.valueOf(orderProduct.getDiscountUser())));
                pValues.add(new ColumnValue("DiscountUserPercentage", String.valueOf(orderProduct.getDiscountUserPercentage())));
                pValues.add(new ColumnValue("Addition", String.valueOf(orderProduct.getAddition())));
                pValues.add(new ColumnValue("AdditionPercentage", String.valueOf(orderProduct.getAdditionPercentage())));
                // The AdditionUser columns get the product's extra value and percentage, which are
                // always 0.0 from the copy loop above. The order-level AdditionUser fields are not
                // used here.
                pValues.add(new ColumnValue("AdditionUser", String.valueOf(orderProduct.getExtraValue())));
                pValues.add(new ColumnValue("AdditionUserPercentage", String.valueOf(orderProduct.getExtraPercentage())));
                pValues.add(new ColumnValue("IdOrder", String.valueOf(idOrder)));
                database.insertGetSequence(pValues, "ShOrderProducts", true);
                
                // itemCount grows by one for each product row inserted. orderCount grows only once
                // the whole order and all its items are stored.
                itemCount++;
            }
            
            String msg = String.format(context.getApplicationContext().getResources().getString(R.string.CreatedShOrder), order.getCode());
            LogFiles.logUserActivity(this.context, PosSession.getInstance(this.context).getEnterpriseName(), msg, 93, order.getIdOrder());
            orderCount++;
            
            return true;

        } catch (Exception ex)  {
            String errString = ex.getMessage();
            ToastHelper.showToast(this.context, errString, 1);
            LogFiles.writeCrashLog(this.context, "Operations", errString, ex.getStackTrace());
            ex.printStackTrace();
            throw new Exception(errString);
        }
    }

    public void setOrder(SaleDocument saleDocument) {
        this.currentSale = saleDocument;
    }
}
