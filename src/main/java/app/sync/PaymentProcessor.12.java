package app.sync;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import app.nfe.DemoNfeManager;
import app.nfe.NfeManager;
import app.printing.BitmapFiles;
import app.printing.BitmapRenderer;
import app.printing.DocumentType;
import app.printing.PrintConfig;
import app.receipt.ClosingReport;
import app.receipt.ReportItem;
import app.receipt.PrintLine;
import app.receipt.ReportProduct;
import br.com.torvelio.pdvdroid.R;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Processa pagamentos e montagem de impressoes.
 */
public class PaymentProcessor
{
    private ArrayList<Payment> items = new ArrayList<>();
    private ArrayList<SaleItem> cashMovements;
    private double amountPaid = 0.0;
    private double amountDue = 0.0;
    private double cashExpected = 0.0;
    private double change = 0.0;
    private int itemCount;
    private int attempts;
    private int copies;
    private boolean printEnabled = true;
    private DatabaseHelper database;
    private PrintConfig currentPrint = null;
    private List<PrintConfig> printJobs = null;
    private PrintConfig currentPage = null;
    private ArrayList<NamedValue> pendingItems = new ArrayList<>();
    /**
     * The creation time of this object marks the start of the window that filters cash movements
     * in the closing print.
     */
    private Date startTime = new Date(System.currentTimeMillis());
    private int selectedIndex = 0;
    Context context;

    public boolean saveOrganization(String code, String description, String fantasyName, String taxNumber, String address, String neighborhood, String zipCode, String city, String complement, String doorNumber, String state, String cityCode, String phoneNumber, String cellPhone, String email)
    {
        ArrayList<ColumnValue> values = new ArrayList<>();
        int idEnterprise = PosSession.getInstance(context).getEnterpriseId();

        values.add(new ColumnValue("IdEnterprise", String.valueOf(idEnterprise)));
        values.add(new ColumnValue("Code", code));
        values.add(new ColumnValue("Description", description));
        values.add(new ColumnValue("Fantasy", fantasyName));

        if (taxNumber != null && !taxNumber.isEmpty())
        {
            // The length is measured on the trimmed number. 14 characters gives type 0 and 11
            // gives type 1; any other length adds no RegistrationType column. The number itself is
            // stored untrimmed.
            if (taxNumber.trim().length() == 14)
            {
                values.add(new ColumnValue("RegistrationType", "0"));
            }
            else
            {
                if (taxNumber.trim().length() == 11)
                    values.add(new ColumnValue("RegistrationType", "1"));
            }
        }

        values.add(new ColumnValue("Number", taxNumber));
        values.add(new ColumnValue("Address", address));
        values.add(new ColumnValue("Neighborhood", neighborhood));
        values.add(new ColumnValue("ZipCode", zipCode));
        values.add(new ColumnValue("City", city));
        values.add(new ColumnValue("Complement", complement));
        values.add(new ColumnValue("DoorNumber", doorNumber));
        values.add(new ColumnValue("State", state));

        // Defaulting to "0" keeps Long.parseLong below from failing on a missing code. A
        // non-numeric code still throws NumberFormatException.
        if (cityCode == null || cityCode.isEmpty())
            cityCode = "0";

        values.add(new ColumnValue("CityCode", cityCode));
        values.add(new ColumnValue("PhoneNumber1", phoneNumber));
        values.add(new ColumnValue("CellphoneNumber", cellPhone));
        values.add(new ColumnValue("Email", email));
        values.add(new ColumnValue("Client", "1"));
        values.add(new ColumnValue("ClientType", "0"));

        long id = database.insertGetSequence(values, "Organizations", true);

        // The sale in the session is changed only when the insert returned a positive id.
        if (id > 0)
        {
            SaleDocument saleData = PosSession.getInstance(context).getSale();
            saleData.setClient(code);
            saleData.setClientDescription(description);
            saleData.setTaxNumber(taxNumber);
            saleData.setAddress(address);
            saleData.setCity(city);
            saleData.setCityCode(Long.parseLong(cityCode));
            saleData.setComplement(complement);
            saleData.setDoorNumber(doorNumber);
            saleData.setNeighborhood(neighborhood);
            saleData.setState(state);
            saleData.setZipCode(zipCode);

            PosSession.getInstance(context).setDeviceListener(saleData);
            return true;
        }

        return false;
    }

    public void printCashClosing(String type)
    {
        if (!PosSession.getInstance(context).isLoaded())
        {
            ViewUtils.showToast(context, context.getString(R.string.error_partner), 0);
            return;
        }

        if (!isPrinterAvailable())
            return;

        DateFormat sdf;
        Date now;
        String operator;
        String company;
        String printerName;
        String price;
        int density;
        int imageHeight;
        int imageWidth;
        int decimalPlaces;
        int enterpriseId;
        PrintConfig parameters;
        ClosingReport model;

        try
        {
            now = new Date(System.currentTimeMillis());
            sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            operator = PosSession.getInstance(context).getUserEmail();

            decimalPlaces = PosSession.getInstance(context).getDecimalPlaces();
            enterpriseId = PosSession.getInstance(context).getEnterpriseId();
            company = PosSession.getInstance(context).getEnterpriseName().trim();
            // The dots, slashes and dashes are stripped so the tax number prints as digits only.
            String taxNumber = PosSession.getInstance(context).getEnterpriseNumber().trim().replace(".", "").replace("/", "").replace("-", "");
            printerName = PosSession.getInstance(context).getMacAddress() + " (" + Build.MODEL + ")";
            // This builds a format string from the configured limit. For example, a limit of 2
            // gives "%.2f", so 12.5 prints as 12.50 with the default locale's decimal separator.
            price = "%." + PosSession.getInstance(context).getSettingsLimit() + "f";
            int serverPrinterWidth = PosSession.getInstance(context).getServer().getMargin();
            imageHeight = PosSession.getInstance(context).getServer().getHeight();
            imageWidth = PosSession.getInstance(context).getServer().getWidth();
            density = PosSession.getInstance(context).getServer().getDensity();

            // A zero from the server means the value is not set. Margin falls back to 384 and
            // density to 100, while height and width get no fallback.
            if (serverPrinterWidth == 0)
                serverPrinterWidth = 384;
            if (density == 0)
                density = 100;

            parameters = new PrintConfig();
            parameters.setMargin(serverPrinterWidth);
            parameters.setHeight(imageHeight);
            parameters.setWidth(imageWidth);
            parameters.setDensity(density);

            // Null, empty or "0" selects CloseCash1. "1" selects CloseCash2, "2" selects
            // CloseCash3, and any other value selects CloseCash4.
            if (type != null && !type.isEmpty() && !type.equals("0"))
            {
                if (type.equals("1"))
                    parameters.setSource(DocumentType.CloseCash2);
                else if (type.equals("2"))
                    parameters.setSource(DocumentType.CloseCash3);
                else
                    parameters.setSource(DocumentType.CloseCash4);
            }
            else
            {
                parameters.setSource(DocumentType.CloseCash1);
            }

            model = new ClosingReport();
            model.setDate(sdf.format(now));
            model.setEnterpriseName(company);
            model.setEnterpriseNumber(taxNumber);
            model.setDevice(printerName);
            model.setEmail(operator);

            for (Payment item : items)
            {
                model.getItems().add(new ReportItem(item.getDescription(), item.getValue(), item.getDetail()));
            }

            for (NamedValue item : pendingItems)
            {
                model.getSummary().add(new PrintLine(item.getLabel(), item.getValue()));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            LogFiles.writeCrashLog(context, "Operations", ex.getMessage(), ex.getStackTrace());
            return;
        }

        try
        {
            ArrayList<ContentValues> entriesList = database.queryRows("Removals", String.format("WHERE %s = %d AND %s = %d", "IdEnterprise", enterpriseId, "IdUser", decimalPlaces));
            ArrayList<ContentValues> exitsList = database.queryRows("Supplies", String.format("WHERE %s = %d AND %s = %d", "IdEnterprise", enterpriseId, "IdUser", decimalPlaces));
            ArrayList<CashMovement> movements = new ArrayList<>();

            for (ContentValues entry : entriesList)
            {
                // Stored dates must match the dd/MM/yyyy HH:mm:ss pattern. A row that fails to
                // parse ends the loop for all remaining rows.
                Date date = sdf.parse(entry.getAsString("Date"));

                // Both bounds are inclusive. The window runs from when this object was created up
                // to the moment the print started.
                if (date.compareTo(startTime) >= 0 && date.compareTo(now) <= 0)
                {
                    String justification = entry.getAsString("Justification");
                    // Justifications longer than 30 characters are cut to their first 30
                    // characters.
                    if (justification.length() >= 30)
                        justification = justification.substring(0, 30);

                    movements.add(new CashMovement(entry.getAsDouble("Value"), justification, 0, date));
                }
            }

            for (ContentValues entry : exitsList)
            {
                Date date = sdf.parse(entry.getAsString("Date"));

                if (date.compareTo(startTime) >= 0 && date.compareTo(now) <= 0)
                {
                    String justification = entry.getAsString("Justification");
                    if (justification.length() >= 30)
                        justification = justification.substring(0, 30);

                    movements.add(new CashMovement(entry.getAsDouble("Value"), justification, 1, date));
                }
            }

            // Sorting by date interleaves both lists in time order. Collections.sort is stable, so
            // rows with equal dates keep the removals before the supplies.
            Collections.sort(movements, new Comparator<CashMovement>()
            {
                @Override
                public int compare(CashMovement lhs, CashMovement rhs)
                {
                    return lhs.getDate().compareTo(rhs.getDate());
                }
            });

            for (CashMovement item : movements)
            {
                String value;
                // Kind 0 rows come from the removals list and print with a minus sign. Kind 1 rows
                // come from supplies and print with a plus sign.
                if (item.getKind() == 0)
                    value = String.format("-" + price, item.getValue());
                else
                    value = String.format("+" + price, item.getValue());

                model.getMovements().add(new PrintLine(item.getJustification(), value));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            ArrayList<String> products = new ArrayList<>();
            double saleValue = 0;

            // Distinct codes are collected in the order they first appear, so products print in
            // that order.
            for (SaleItem item : cashMovements)
            {
                if (!products.contains(item.getCode()))
                    products.add(item.getCode());
            }

            for (String code : products)
            {
                double totalPrice = 0.0;
                double quantity = 0.0;
                String description = "";

                for (SaleItem item : cashMovements)
                {
                    if (item.getCode().equals(code))
                    {
                        quantity += item.getQuantity();
                        totalPrice += item.getTotalPrice();
                        // When one code has several descriptions, the description of the last
                        // matching item wins.
                        description = item.getDescription();
                    }
                }

                saleValue += totalPrice;
                model.getProducts().add(new ReportProduct(code,
                        description,
                        String.format(price, totalPrice / quantity),
                        String.format(price, quantity),
                        String.format(price, totalPrice)));
            }

            model.setTotalSales(String.format(price, saleValue));

            // The sign of the difference picks the message below. For example, 100 due and 90 paid
            // gives +10, which reports extra money in the cash box.
            double difference = amountDue - amountPaid;
            double sales = change - cashExpected;

            model.setPaidAmount(String.format(price, amountPaid));
            model.setDueAmount(String.format(price, amountDue));
            model.setExpectedCash(String.format(price, cashExpected));
            model.setChangeAmount(String.format(price, change));
            model.setDifference(String.format(price, difference));
            model.setChangeDifference(String.format(price, sales));
            model.setItemCount(String.valueOf(itemCount));
            model.setAttempts(String.valueOf(attempts));

            String status = "";
            if (difference < 0)
                status = String.format("Falta dinheiro no caixa [%s].", String.format(price, Math.abs(difference)));
            else if (difference > 0)
                status = String.format("Dinheiro a mais no caixa [%s].", String.format(price, Math.abs(difference)));
            // This is an exact comparison on doubles, so any nonzero remainder is reported as a
            // divergence.
            if (sales != 0)
            {
                if (!status.isEmpty())
                    status += "\nTotal de vendas apurado e digitado divergente.";
                else
                    status = "Total de vendas apurado e digitado divergente.";
            }

            // "OK" is used only when neither check produced a message.
            if (status.isEmpty())
                status = "OK";

            model.setStatus(status);

            parameters.setAlignment(model);
            // currentPrint is replaced only after every field of the model has been filled.
            currentPrint = parameters;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            LogFiles.writeCrashLog(context, "Operations", ex.getMessage(), ex.getStackTrace());
        }
    }

    public void addCurrentPrint(String type)
    {
        Invoice partnerdata = PosSession.getInstance(context).getEnterprise();
        SaleDocument saledata = loadPos(copies);

        if (partnerdata == null || saledata == null)
        {
            // Clearing this flag blocks reprintLast. Nothing shown sets it back to true.
            printEnabled = false;
            return;
        }

        DemoNfeManager manager = new DemoNfeManager(context);
        PrintConfig parameters = manager.buildDemoNfce(partnerdata, saledata, false);

        if (parameters != null)
        {
            int printerWidth = PosSession.getInstance(context).getServer().getMargin();
            int imageHeight = PosSession.getInstance(context).getServer().getHeight();
            int imageWidth = PosSession.getInstance(context).getServer().getWidth();
            int density = PosSession.getInstance(context).getServer().getDensity();

            if (density == 0)
                density = 100;

            if (printerWidth == 0)
                printerWidth = 384;

            parameters.setMargin(printerWidth);
            parameters.setHeight(imageHeight);
            parameters.setWidth(imageWidth);
            parameters.setDensity(density);
            printJobs.add(parameters);
        }
    }

    public void assignPayments(ArrayList<OrderPayment2> payments)
    {
        SaleDocument saledata = PosSession.getInstance(context).getSale();
        if (saledata != null)
        {
            // With several payments the payment type is set to 0 and the paid value is their sum.
            // For example, 30 and 20 give 50.
            if (payments.size() > 1)
            {
                double totalValue = 0.0;
                for (OrderPayment2 item : payments)
                {
                    totalValue += item.getValue();
                }

                saledata.setItems(payments);
                saledata.setPayment(0);
                saledata.setPaid(totalValue);
            }
            else
            {
                // The list must hold at least one entry, because get(0) throws on an empty list.
                saledata.setPayment(payments.get(0).getPayment());
                saledata.setPaid(payments.get(0).getValue());
            }
        }
    }

    public void addCashPrint(String type)
    {
        if (!PosSession.getInstance(context).isLoaded())
        {
            ViewUtils.showToast(context, context.getString(R.string.error_partner), 0);
            return;
        }

        Invoice partnerdata = PosSession.getInstance(context).getEnterprise();
        SaleDocument saledata = loadPos(selectedIndex);

        if (partnerdata == null || saledata == null)
        {
            printEnabled = false;
            return;
        }

        DemoNfeManager manager = new DemoNfeManager(context);
        PrintConfig parameters = manager.buildDemoNfce(partnerdata, saledata, true);

        if (parameters != null)
        {
            int printerWidth = PosSession.getInstance(context).getServer().getMargin();
            int imageHeight = PosSession.getInstance(context).getServer().getHeight();
            int imageWidth = PosSession.getInstance(context).getServer().getWidth();
            int density = PosSession.getInstance(context).getServer().getDensity();

            if (density == 0)
                density = 100;

            if (printerWidth == 0)
                printerWidth = 384;

            parameters.setMargin(printerWidth);
            parameters.setHeight(imageHeight);
            parameters.setWidth(imageWidth);
            parameters.setDensity(density);
            printJobs.add(parameters);
        }
    }

    public void reprintLast()
    {
        if (printEnabled && currentPage != null)
        {
            LogFiles.writeLog(context, "Operations", "RePrint");

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
            Date timestamp = new Date(System.currentTimeMillis());
            BitmapRenderer printer = new BitmapRenderer();
            Bitmap bitmap = printer.render(currentPage);
            // The timestamp is stripped to digits only, in the form ddMMyyyyHHmmssSSS. Millisecond
            // precision keeps the file names distinct unless two saves happen in the same
            // millisecond.
            String filename = String.format("PRINT%s.png", sdf.format(timestamp).trim().replace("/", "").replace(":", "").replace(".", "").replace(" ", ""));
            BitmapFiles.saveBitmap(context, bitmap, filename, "/printer/");
            // The bitmap is recycled right after it is saved, so it must not be used after this
            // line.
            bitmap.recycle();
        }
    }

    public void registerSaleEntry()
    {
        PaymentDetails session = PosSession.getInstance(context).getSession();
        SaleDocument saledata = PosSession.getInstance(context).getSale();

        if (saledata != null && session != null)
        {
            if (!session.isApproved())
            {
                SaleItem item;
                ArrayList<SaleItem> payments = saledata.getPayments();
                boolean update = false;

                // Only the first matching line is merged with the new quantity
                for (int i = 0; i < payments.size(); i++)
                {
                    if (payments.get(i).getLineNumber() == session.getInstallmentCount() && !session.isPaid() && !session.isCancelled() && !session.isRefunded() && !session.isApproved())
                    {
                        if (update)
                            continue;

                        update = true;
                        // The session quantity is increased by the quantity already on the line
                        // before the stock check. For example, 2 already on the line plus 1 in the
                        // session gives 3, and 3 is what gets checked and stored.
                        session.setDiscount(session.getDiscount() + payments.get(i).getQuantity());
                        if (checkStock(session.getInstallmentCount(), session.getDiscount()))
                        {
                            saledata.getPayments().get(i).setQuantity(session.getDiscount());
                            saledata.getPayments().get(i).setUnitPrice(session.getTotal());
                            saledata.getPayments().get(i).setTotalPrice(session.getDiscount() * session.getTotal());
                            saledata.getPayments().get(i).setObservations(session.getPixKey());
                            item = saledata.getPayments().get(i);
                            // Moving the merged line to the end makes it the last entry of the
                            // list. The index loop keeps running afterwards, but the update flag
                            // makes every later match skip.
                            saledata.getPayments().remove(item);
                            saledata.getPayments().add(item);
                            notifyNewItem(item);
                        }
                    }
                }

                if (!update)
                {
                    if (!session.isPaid())
                    {
                        // A session quantity of zero is counted as one unit, so the new line never
                        // has a zero quantity.
                        if (session.getDiscount() == 0)
                            session.setDiscount(session.getDiscount() + 1.0d);
                        if (checkStock(session.getInstallmentCount(), session.getDiscount()))
                        {
                            item = new SaleItem();
                            item.setCode(session.getPaymentMethod());
                            item.setDescription(session.getAuthCode());
                            item.setQuantity(session.getDiscount());
                            item.setUnitPrice(session.getTotal());
                            item.setTotalPrice(session.getDiscount() * session.getTotal());
                            item.setLineNumber(session.getInstallmentCount());
                            item.setCfop(session.getQuantity());
                            item.setObservations(session.getPixKey());
                            item.setSequence(session.getSequence());
                            saledata.getPayments().add(item);
                            notifyNewItem(item);
                        }
                    }
                    else if (checkMenuOptionStock(session.getInstallmentCount(), session.getItems(), session.getDiscount()))
                    {
                        item = new SaleItem();
                        item.setCode(session.getPaymentMethod());
                        item.setDescription(session.getAuthCode());
                        item.setQuantity(session.getDiscount());
                        // On this branch the unit price and the total price both take the same
                        // session value. The total is not multiplied by the quantity.
                        item.setUnitPrice(session.getChange());
                        item.setTotalPrice(session.getChange());
                        item.setLineNumber(session.getInstallmentCount());
                        item.setCfop(session.getQuantity());
                        item.setObservations(session.getPixKey());

                        if (session.getItems() != null && session.getItems().size() > 0)
                        {
                            String options = "";
                            for (String option : session.getItems())
                            {
                                // Options are joined with a trailing separator. For example, "A"
                                // and "B" become "A;B;".
                                options += String.format("%s;", option);
                            }
                            item.setOptions(options);
                        }

                        item.setSequence(session.getSequence());
                        saledata.getPayments().add(item);
                        notifyNewItem(item);
                    }
                }

                // The order here matters. Payment lines are changed first, then the total is
                // recomputed from them, then the listener and the order are updated.
                PosSession.getInstance(context).setPrinterSettings(session);
                saledata.setTotal(getTotalQuantity());
                PosSession.getInstance(context).setDeviceListener(saledata);
                OrderOperations.getInstance(context).updateOrder();
            }
        }
    }

    public void addLogoPrint()
    {
        if (!PosSession.getInstance(context).isLoaded())
            return;

        try
        {
            if (isPrinterAvailable())
            {
                Invoice partnerdata = PosSession.getInstance(context).getEnterprise();

                // A logo job is queued only when the enterprise holds non-empty image data.
                if (partnerdata != null && partnerdata.getXmlData() != null && partnerdata.getXmlData().length > 0)
                {
                    int printerWidth = PosSession.getInstance(context).getServer().getMargin();
                    int imageHeight = PosSession.getInstance(context).getServer().getHeight();
                    int imageWidth = PosSession.getInstance(context).getServer().getWidth();
                    int density = PosSession.getInstance(context).getServer().getDensity();

                    if (printerWidth == 0)
                        printerWidth = 384;

                    if (density == 0)
                        density = 100;

                    PrintConfig parameters = new PrintConfig();
                    parameters.setMargin(printerWidth);
                    parameters.setHeight(imageHeight);
                    parameters.setWidth(imageWidth);
                    parameters.setDensity(density);
                    parameters.setSource(DocumentType.Logo);
                    parameters.setData(partnerdata.getXmlData());
                    printJobs.add(parameters);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            LogFiles.writeCrashLog(context, "Operations", ex.getMessage(), ex.getStackTrace());
        }
    }

    public void addCustomPrint(String custom)
    {
        Invoice partnerdata = PosSession.getInstance(context).getEnterprise();
        SaleDocument saledata = loadPos(copies);

        if (partnerdata == null || saledata == null)
        {
            printEnabled = false;
            return;
        }

        // The invoice is built only when the sale has a non-empty key. Otherwise printing is
        // disabled.
        if (saledata.getPosKey() != null && !saledata.getPosKey().isEmpty())
        {
            NfeManager manager = new NfeManager(context);
            PrintConfig parameters = manager.buildInvoice(partnerdata, saledata, false, custom);

            if (parameters != null)
            {
                int printerWidth = PosSession.getInstance(context).getServer().getMargin();
                int imageHeight = PosSession.getInstance(context).getServer().getHeight();
                int imageWidth = PosSession.getInstance(context).getServer().getWidth();
                int density = PosSession.getInstance(context).getServer().getDensity();

                if (density == 0)
                    density = 100;

                if (printerWidth == 0)
                    printerWidth = 384;

                parameters.setMargin(printerWidth);
                parameters.setHeight(imageHeight);
                parameters.setWidth(imageWidth);
                parameters.setDensity(density);
                printJobs.add(parameters);
            }
        }
        else
        {
            printEnabled = false;
        }
    }

}
