package app.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import app.screen.ScreenDeviceEntry;
import br.com.torvelio.pdvdroid.R;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Holds the session state of the point of sale: lookup lists, device settings and the current
 * device record. Code in this class reaches the shared instance through getInstance(context). The
 * send and search methods each start a background thread and return at once. Their results land in
 * fields or in messages posted to the main looper.
 */
public class PosSession
{
    private ArrayList<StringFlag> customerFields;
    private ArrayList<TaxClassEntry> deviceList;
    private OrderExtras currentSession;
    private ArrayList<PinPadEntry> banks;
    private ArrayList<ScreenDeviceEntry> deviceVersions;
    private ArrayList<NcmEntry> ncmList;
    private ArrayList<BankEntry> accounts2;
    private ArrayList<FiscalDeviceEntry> fiscalDevices;
    private ArrayList<PaymentTransaction> cashProviders;
    private ArrayList<ServerAccount> banks2;
    private ArrayList<PosOrder> ipiClasses;
    private ArrayList<ScaleEntry> scales;
    private ArrayList<IdLabel> barcodes;
    private ArrayList<ProductOption> cstTaxes;
    private ArrayList<TreeNode> customers;
    private ArrayList<CategoryTree> groupOrders;
    private ArrayList<Category> cardBrands;
    private ArrayList<Organization> invoiceTypes;
    private ArrayList<SalesRecord> ibptEntries;
    private ArrayList<ErrorCodeEntry> errorCodes;
    private ArrayList<TransactionResponse> ncmTaxes;
    private ArrayList<TaxClassEntry> scaleList;
    private ArrayList<TaxRuleEntry> csts;
    private ArrayList<AliquotEntry> accounts;
    private ArrayList<AliquotFcpEntry> cbsRules;
    private ArrayList<FcpUfEntry> aliquotsFcp;
    private ArrayList<CashRecord> allocations;
    private ArrayList<OperationNature> cashDrawers;
    private ArrayList<String> foundScales;
    private ArrayList<Terminal> displays;
    private ArrayList<SaleItem2> pendingItems;
    private ArrayList<Integer> pendingIds;
    private ArrayList<Product> cstRules;
    private Invoice enterprise;
    private Store syncSettings;
    private CompanySettings baseGroupConfig;
    private ImageLoadListener callback;
    private ReceiptData deviceSettings;
    private PaymentDetails customerData;
    private SaleDocument sale;
    private String configXml;
    private String macAddress;
    private String activationKey;
    private String demoCode = "demo";
    private String name;
    private String userEmail = "demo@mail.example";
    private String baseGroupCode = "";
    private String bankKey = "";
    private String userName = "demo";
    private boolean debugMode;
    private boolean autoStart;
    private boolean bankMatched;
    private boolean cashMode = false;
    private boolean flagO = false;
    private boolean flagP = false;
    private Context context;
    private int deviceId;
    private int environment;
    private int userId;
    private int pinpadPort;

    /**
     * Starts a background search for scales and fills foundScales with the names returned. The
     * server address is taken from the argument, else from currentSession.getPath(), else from the
     * macAddress field. With none of these, the search is skipped. When closeSPlash is true the
     * splash is hidden on every path, including failures. On the search path that happens only
     * after the thread finishes.
     */
    public void searchScales(String macAddress, boolean closeSPlash)
    {
        try
        {
            if(macAddress.isEmpty() && (this.currentSession != null))
            {
                if(this.currentSession.getPath() != null && !this.currentSession.getPath().isEmpty())
                    macAddress =  this.currentSession.getPath();
            }

            if(macAddress.isEmpty() && (this.macAddress != null && !this.macAddress.isEmpty()))
                macAddress = this.macAddress;

            if (macAddress != null && macAddress.isEmpty())
            {
                if(closeSPlash)
                    hideSplashScreen();
            }
            else if (macAddress != null)
            {
                // The list is replaced before the thread starts, so readers see an empty list
                // until the response has been parsed. The list is then filled from the background
                // thread.
                foundScales = new ArrayList<>();

                final String mac = macAddress;

                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            LogFiles.writeLog(context,"Initializations",String.format("Searching for scales on MAC Address: %s", mac));

                            ServiceClient searchClient = new ServiceClient(context, mac, "401", 30000);
                            searchClient.sendTcpRequest();
                            String response = searchClient.getResponse();

                            // A null response is treated as empty, so disconnect still runs and no
                            // scales are added.
                            if (response == null)
                            {
                                response = "";
                            }

                            searchClient.disconnect();

                            LogFiles.writeLog(context,"Initializations",String.format("Finished searching for scales on MAC Address: %s", mac));

                            if (!response.isEmpty())
                            {
                                // The response is a pipe-separated list, and empty entries are
                                // skipped. For "S1||S2" the split gives "S1", "", "S2", and two
                                // scales are added. Trailing empty entries are dropped by split
                                // itself.
                                String[] scales = response.split("\\|");

                                if (scales.length > 0)
                                {
                                    for (String scale : scales)
                                    {
                                        if (!scale.isEmpty())
                                        {
                                            LogFiles.writeLog(context,"Initializations",String.format("Scale %s found on MAC Address: %s",scale, mac));

                                            foundScales.add(scale);
                                        }
                                    }
                                }
                            }

                            if(closeSPlash)
                                hideSplashScreen();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();

                            if(closeSPlash)
                                hideSplashScreen();
                        }
                    }
                }).start();
            }
            else
            {
                if(closeSPlash)
                    hideSplashScreen();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            if(closeSPlash)
                hideSplashScreen();
        }
    }

    public void setCallback(ImageLoadListener callback) {
        this.callback = callback;
    }

    /**
     * Getters like this return the field itself, so callers share the live list rather than a
     * copy.
     */
    public ArrayList<AliquotFcpEntry> getCards() {
        return cbsRules;
    }

    public ArrayList<TaxClassEntry> getNetworkDevices() {
        return deviceList;
    }

    /**
     * Works like searchScales, but the session fallback address comes from getTooltip(). It fills
     * deviceVersions with one ScreenDeviceEntry per name=value pair.
     */
    public void searchScreenDevices(String macAddress, boolean closeSPlash)
    {
        try
        {
            if(macAddress.isEmpty() && (this.currentSession != null))
            {
                if(this.currentSession.getTooltip() != null && !this.currentSession.getTooltip().isEmpty())
                    macAddress =  this.currentSession.getTooltip();
            }

            if(macAddress.isEmpty() && (this.macAddress != null && !this.macAddress.isEmpty()))
                macAddress = this.macAddress;

            if (macAddress != null && macAddress.isEmpty())
            {
                if(closeSPlash)
                    hideSplashScreen();
            }
            else if (macAddress != null)
            {
                deviceVersions = new ArrayList<>();

                final String mac = macAddress;

                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            LogFiles.writeLog(context,"Initializations",String.format("Searching for screen devices on MAC Address: %s", mac));

                            // The layout falls back to "1" when the setting is empty or missing.
                            String pdvScreenAppLayout = XmlValueReader.selectValue(context, "XML/PDVSCREENAPP/LAYOUT", PosSession.getInstance(context).getEnterprise().getDigest());

                            if(TextUtils.isEmpty(pdvScreenAppLayout))
                                pdvScreenAppLayout = "1";

                            // Six fields: request code, local IP, this session's own MAC address
                            // (not the target), app name, installed version name and layout.
                            // Example: "1201|<ip>|<own mac>|PDVdroid|<version>|1".
                            String serviceRequest = String.format("%s|%s|%s|%s|%s|%s", "1201",  NetworkUtils.getLocalIpAddress(), PosSession.this.macAddress, "PDVdroid", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, pdvScreenAppLayout);

                            ServiceClient searchClient = new ServiceClient(context, mac, serviceRequest, 30000);
                            searchClient.sendTcpRequest();
                            String response = searchClient.getResponse();

                            if (response == null)
                            {
                                response = "";
                            }

                            searchClient.disconnect();

                            LogFiles.writeLog(context,"Initializations",String.format("Finished searching for screen devices on MAC Address: %s", mac));

                            if (!response.isEmpty())
                            {
                                String[] pdvScreenApps = response.split("\\|");

                                if (pdvScreenApps.length > 0)
                                {
                                    for (String pdvScreenApp : pdvScreenApps)
                                    {
                                        if (!pdvScreenApp.isEmpty())
                                        {
                                            // Only entries with exactly one "=" are kept. "A=B"
                                            // adds an entry and "A=B=C" is skipped. "A=" splits to
                                            // a single element and is skipped too.
                                            String[] pdvScreenAppDetails = pdvScreenApp.split("=");
                                            if (pdvScreenAppDetails.length == 2)
                                            {
                                                LogFiles.writeLog(context,"Initializations",String.format("Screen device %s - %s found on MAC Address: %s",pdvScreenAppDetails[0], pdvScreenAppDetails[1], mac));

                                                deviceVersions.add(new ScreenDeviceEntry(pdvScreenAppDetails[0], pdvScreenAppDetails[1]));
                                            }
                                        }
                                    }
                                }
                            }

                            if(closeSPlash)
                                hideSplashScreen();
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();

                            if(closeSPlash)
                                hideSplashScreen();
                        }
                    }
                }).start();
            }
            else
            {
                if(closeSPlash)
                    hideSplashScreen();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            if(closeSPlash)
                hideSplashScreen();
        }
    }

    public CompanySettings getPrinterConfig() {
        return baseGroupConfig;
    }

    public int getScaleMode() {
        return environment;
    }

    public void setDebugMode(boolean value)
    {
        debugMode = value;
    }

    public ArrayList<BankEntry> getTerminals3() {
        return accounts2;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setAutoStart(boolean value)
    {
        autoStart = value;
    }

    public ArrayList<OperationNature> getBanks() {
        return cashDrawers;
    }

    public int getDecimalPlaces() {
        return userId;
    }

    /**
     * Re-initialises only when the value actually changes. Setting the same value twice runs
     * initPosCode once.
     */
    public void setScreenMode(int value)
    {
        boolean change = (deviceId != value ? true : false);
        deviceId = value;
        if(change)
            initPosCode();
    }

    public ArrayList<TaxRuleEntry> getPrinters3() {
        return csts;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Sends the pinpad configuration to the server on a background thread and handles its answer.
     * Nothing is sent unless currentSession has a non-empty note, used as the port, and a non-zero
     * depth, matched against bank ids. The enable argument can only turn the pinpad off, because
     * the flag sent is the session's isEnabled() and enable together.
     */
    public void sendPinPadConfig(boolean enable, final boolean closeSplash)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    String macAddress = "";

                    // The address comes from currentSession.getKeyName() first, then from the
                    // session-wide macAddress field.
                    if(currentSession != null)
                        macAddress =  currentSession.getKeyName();

                    if(macAddress == null || macAddress.isEmpty())
                        macAddress = PosSession.this.macAddress;

                    if((currentSession != null  && currentSession.getNote() != null && !currentSession.getNote().isEmpty())  && currentSession.getDepth() != 0)
                    {
                        String port = currentSession.getNote();
                        int type = currentSession.getDepth();
                        int connectionType = currentSession.getCount();
                        boolean enabled = currentSession.isEnabled() && enable;
                        String model = currentSession.getLabel();
                        String serialNumber = demoCode;
                        String payGoId = "";
                        String payGoServer = "";
                        String stoneCode = "";
                        String pagBankCode = "";
                        String timeout = "0";

                        // The first entry whose bank id equals the session depth supplies the
                        // codes and the timeout. Without a match, timeout stays "0", which is
                        // non-empty, so the request is still sent.
                        for(BankEntry pinPad : accounts2)
                        {
                            if(pinPad.getBankId() == type)
                            {
                                payGoId = XmlValueReader.selectValue(context, "XML/TEFPAYGOID", pinPad.getCode());
                                payGoServer = XmlValueReader.selectValue(context, "XML/TEFPAYGOSERVER", pinPad.getCode());
                                stoneCode = XmlValueReader.selectValue(context, "XML/TEFSTONECODE", pinPad.getCode());
                                pagBankCode = XmlValueReader.selectValue(context, "XML/TEFPAGBANKCODE", pinPad.getCode());

                                timeout = pinPad.getTerminalCode();
                                break;
                            }
                        }

                        // Non-empty values in deviceSettings override the ones read for the
                        // matched entry.
                        if(deviceSettings.getPayGoId() != null && !deviceSettings.getPayGoId().isEmpty())
                            payGoId = deviceSettings.getPayGoId();

                        if(deviceSettings.getSku() != null && !deviceSettings.getSku().isEmpty())
                            stoneCode = deviceSettings.getSku();

                        if(deviceSettings.getUnit() != null && !deviceSettings.getUnit().isEmpty())
                            pagBankCode = deviceSettings.getUnit();

                        // A PagBank code takes precedence over a Stone code
                        String tefCode = stoneCode != null && !stoneCode.isEmpty() ? stoneCode : "";

                        if(pagBankCode != null && !pagBankCode.isEmpty())
                            tefCode = pagBankCode;

                        String appName = "PDVDROID";

                        // appName stays "PDVDROID" unless the loaded token is XML with a
                        // /Config/PinPadString node. A parse error is printed and leaves the
                        // default.
                        if(PosSession.getInstance(context).isLoaded())
                        {
                            String configFile = PosSession.getInstance(context).getToken();

                            if(!configFile.isEmpty())
                            {
                                try
                                {
                                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                    factory.setNamespaceAware(true);
                                    DocumentBuilder builder = factory.newDocumentBuilder();
                                    InputSource inputSource = new InputSource(new StringReader(configFile));
                                    Document configXmlDoc = builder.parse(inputSource);

                                    XPath xpath = XPathFactory.newInstance().newXPath();

                                    String expression = "/Config/PinPadString";

                                    Node xNode = (Node) xpath.evaluate(expression, configXmlDoc, XPathConstants.NODE);

                                    if (xNode != null)
                                    {
                                        appName = xNode.getTextContent();
                                    }
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // A matched entry with a null or empty terminal code suppresses the whole
                        // send.
                        if(timeout != null && !timeout.isEmpty())
                        {
                            // Eleven pipe-separated fields. This string is only used when
                            // buildConfigCommand returns null.
                            String serviceRequest = String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s", "502", timeout, port, String.valueOf(connectionType), tefCode, serialNumber, payGoId, payGoServer, model, enabled ? "1" : "0", appName);

                            String request = TefManager.getInstance(context).buildConfigCommand(port, timeout, tefCode, payGoId, payGoServer, pagBankCode, appName);

                            if(request == null)
                                request = serviceRequest;

                            ServiceClient dclient = new ServiceClient(context,macAddress, request, 30000);
                            dclient.sendTcpRequest();
                            String dresponse = dclient.getResponse();

                            if (dresponse == null)
                            {
                                dresponse = "";
                            }

                            dclient.disconnect();

                            // Answers are read as follows. Text containing "ERROR" carries a code
                            // as its second pipe field. "INSTALL" triggers a second request. "OK"
                            // means there is nothing to record. Any other text is taken as the
                            // pinpad serial number.
                            if(!dresponse.isEmpty())
                            {
                                if(dresponse.contains("ERROR"))
                                {
                                    String[] parts = dresponse.split("\\|");

                                    String code = parts[1];

                                    String solution = ErrorMessages.appendSolution(context,code,5);

                                    if(solution != null && !solution.isEmpty())
                                    {
                                        final String finalSolution = solution;
                                        // UI calls are posted to the main looper because this code
                                        // runs on the worker thread.
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                ViewUtils.showTimedMessage(context, finalSolution, 7);
                                            }
                                        });
                                    }
                                }
                                else
                                {
                                    if(dresponse.equals("INSTALL"))
                                    {
                                        // Five fields, reusing the serial number, id, server and
                                        // app name of the first request.
                                        String serviceRequestMifareTef = String.format("%s|%s|%s|%s|%s", "5020", serialNumber, payGoId, payGoServer, appName);

                                        ServiceClient serviceClient = new ServiceClient(context,macAddress,serviceRequestMifareTef, 30000);
                                        serviceClient.sendTcpRequest();
                                        String response = serviceClient.getResponse();

                                        if (response == null)
                                        {
                                            response = "";
                                        }

                                        serviceClient.disconnect();

                                        if(!response.isEmpty())
                                        {
                                            if(response.contains("ERROR"))
                                            {
                                                String[] parts = response.split("\\|");

                                                String code = parts[1];
                                                final String finalSolution = code;

                                                try
                                                {
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        public void run() {
                                                            ViewUtils.showToast(context, finalSolution, 0);
                                                        }
                                                    });
                                                }
                                                catch (Exception ex)
                                                {
                                                    ex.printStackTrace();
                                                }
                                            }
                                            else if(!response.equals("OK"))
                                            {
                                                ArrayList<ColumnValue> values = new ArrayList<>();
                                                values.add(new ColumnValue("Installed", "1"));
                                                values.add(new ColumnValue("SerialNumber",response));
                                                // Replaces currentSession with the saved record, so
                                                // later reads in this class see the updated device.
                                                currentSession = saveDevice(values,"PinPads");

                                                new Handler(Looper.getMainLooper()).post(new Runnable()
                                                {
                                                    public void run() {
                                                        ViewUtils.showToast(context, context.getString(R.string.stPinpadInstalled),0);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                    else if(!dresponse.equals("OK"))
                                    {
                                        ArrayList<ColumnValue> values = new ArrayList<>();
                                        values.add(new ColumnValue("Installed", "1"));
                                        values.add(new ColumnValue("SerialNumber",dresponse));
                                        currentSession = saveDevice(values,"PinPads");

                                        String message = context.getString(R.string.stPinpadEnabled);

                                        if(stoneCode != null && !stoneCode.isEmpty())
                                            message += String.format(" - Stone Code: %s", stoneCode);
                                        else if(pagBankCode != null && !pagBankCode.isEmpty())
                                            message += String.format(" - PagBank Code: %s", pagBankCode);

                                        final String finalMessage = message;
                                        new Handler(Looper.getMainLooper()).post(new Runnable()
                                        {
                                            public void run() {
                                                ViewUtils.showToast(context, finalMessage, 1);
                                            }
                                        });
                                    }
                                }
                            }
                            else
                            {
                                // No answer and no Stone or PagBank code: send the configuration again
                                if(tefCode.isEmpty())
                                    sendPinPadConfig(enabled, closeSplash);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();

                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        public void run() {
                            ViewUtils.showToast(context, ex.getMessage(),0);
                        }
                    });
                }

                // Runs after the try and catch, so the splash is hidden whether the send succeeded
                // or threw.
                if(closeSplash)
                    hideSplashScreen();
            }
        }).start();
    }

    public ArrayList<Product> getInstallments() {
        return cstRules;
    }

    public String getUserCode() {
        return bankKey;
    }

    /**
     * Sends printer settings. A non-empty customer document in deviceSettings takes precedence and
     * forces a network printer over TCP, with that document as the printer name. Otherwise
     * currentSession.getSubtitle() must be set. With neither, nothing is sent.
     */
    public void sendPrinterConfig()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    String macAddress = "";

                    if (currentSession != null)
                        macAddress = currentSession.getTitle();

                    if (macAddress == null || macAddress.isEmpty())
                        macAddress = PosSession.this.macAddress;

                    String printerModel = "";
                    String connectionType = "";
                    String printerName = "";
                    String leftMargin = "";
                    String topMargin = "";
                    String sColumns = "";
                    boolean send = false;

                    if (deviceSettings != null && (deviceSettings.getCustomerDocument() != null && !deviceSettings.getCustomerDocument().isEmpty()))
                    {
                        PosConstants.SharedConnectionType.LOCAL.getCode();
                        printerModel = "NETWORK_PRINTER";
                        connectionType = String.valueOf(PosConstants.SharedConnectionType.TCP.getCode());
                        printerName = deviceSettings.getCustomerDocument();
                        // Zero margins are sent as empty fields, so the server receives "" rather
                        // than "0".
                        leftMargin = deviceSettings.getServiceFee() != 0 ? String.valueOf(deviceSettings.getServiceFee()) : "";
                        topMargin = deviceSettings.getVat() != 0 ? String.valueOf(deviceSettings.getVat()) : "";
                        sColumns = "";
                        send = true;
                    }
                    else if(currentSession != null && (currentSession.getSubtitle() != null && !currentSession.getSubtitle().isEmpty()))
                    {
                        printerModel = currentSession.getSubtitle();
                        connectionType = String.valueOf(currentSession.getLevel());
                        leftMargin = deviceSettings.getServiceFee() != 0 ? String.valueOf(deviceSettings.getServiceFee()) : "";

                        if(deviceSettings.getCustomerDocument() != null && !deviceSettings.getCustomerDocument().isEmpty())
                            printerName = deviceSettings.getCustomerDocument();
                        else if(currentSession.getLevel() == PosConstants.SharedConnectionType.TCP.getCode() && !currentSession.getRoute().isEmpty())
                            printerName = currentSession.getRoute();

                        // For a shared connection, the session title, which otherwise served as
                        // the target address, travels in the columns field. The request then goes
                        // to this session's own address instead.
                        if(currentSession.getLevel() == PosConstants.SharedConnectionType.SHARED.getCode())
                        {
                            sColumns = currentSession.getTitle();
                            macAddress = PosSession.this.macAddress;
                        }

                        if(deviceSettings.getVat() != 0)
                            topMargin = String.valueOf(deviceSettings.getVat());

                        send = true;
                    }

                    if(send)
                    {
                        // Seven fields, for example "1040|NETWORK_PRINTER|<tcp
                        // code>|<name>|<left>||<top>". The response is read and discarded.
                        String serviceRequest = String.format("%s|%s|%s|%s|%s|%s|%s", "1040", printerModel, connectionType, printerName, leftMargin, sColumns, topMargin);

                        ServiceClient searchClient = new ServiceClient(context, macAddress, serviceRequest, 30000);
                        searchClient.sendTcpRequest();

                        searchClient.getResponse();

                        searchClient.disconnect();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns distinct bank ids of CASH-type accounts linked to enabled entries of the given type.
     * An account is linked either by bank id or by a name in the entry's comma-separated
     * XML/BANKCODE list. Names are trimmed and blanks skipped, so " A, ,B" checks "A" and "B". An
     * exception is printed and the ids collected so far are returned. The list is never null.
     */
    public ArrayList<Integer> getBankIds(int type)
    {
        ArrayList<Integer> values = new ArrayList<>();

        try
        {
            for(PinPadEntry entry : banks)
            {
                if(entry.isEnabled() && entry.getType() == type)
                {
                    if(entry.getBankId() != 0)
                    {
                        for (BankEntry bankEntry : accounts2)
                        {
                            // contains() keeps each id once even when several entries point to the
                            // same account.
                            if (bankEntry.getType() == PosConstants.CashType.CASH.getCode() && bankEntry.getBankId() == entry.getBankId() && !values.contains(bankEntry.getBankId()))
                            {
                                values.add(bankEntry.getBankId());
                            }
                        }
                    }

                    if(entry.getBankCode() != null && !entry.getBankCode().isEmpty())
                    {
                        String bankCodeChoice = XmlValueReader.selectValue(context, "XML/BANKCODE", entry.getBankCode());

                        if(!bankCodeChoice.isEmpty())
                        {
                            String[] bankCodes = bankCodeChoice.split(",");

                            if(bankCodes.length > 0)
                            {
                                for(String bankCode : bankCodes)
                                {
                                    bankCode = bankCode.trim();

                                    if(!bankCode.isEmpty())
                                    {
                                        for (BankEntry bankEntry : accounts2)
                                        {
                                            if (bankEntry.getType() == PosConstants.CashType.CASH.getCode() && bankEntry.getName().equals(bankCode) && !values.contains(bankEntry.getBankId()))
                                            {
                                                values.add(bankEntry.getBankId());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return values;
    }

    public int getSettingsLimit()
    {
        // Defaults to 2 while enterprise is unset.
        return (enterprise != null ? enterprise.getQuantity() : 2);
    }

    public void setFlagR(boolean value)
    {
        cashMode = value;
    }

    public void setDeviceListener(SaleDocument deviceListener) {
        sale = deviceListener;
    }

    public int getState() {
        return pinpadPort;
    }

    public void setPrinterSettings(PaymentDetails memoryData) {
        this.customerData = memoryData;
    }

    public ArrayList<SaleItem2> getStoreUnits()
    {
        return pendingItems;
    }

    /**
     * Sends the scale name and the stock code, and sends nothing when the session has no scale
     * name. A missing deviceSettings or a zero stock code sends 0. The response is not read.
     */
    public void sendScaleConfig()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    String macAddress = "";

                    if(currentSession != null)
                        macAddress =  currentSession.getPath();

                    if(macAddress == null || macAddress.isEmpty())
                        macAddress = PosSession.this.macAddress;

                    int value = (deviceSettings != null && deviceSettings.getStockCode() != 0 ? deviceSettings.getStockCode() : 0);

                    if(currentSession != null && (currentSession.getScaleName() != null && !currentSession.getScaleName().isEmpty()))
                    {
                        String serviceRequest = String.format("%s|%s|%s", "402", currentSession.getScaleName(), String.valueOf(value));

                        ServiceClient searchClient = new ServiceClient(context, macAddress, serviceRequest, 30000);
                        searchClient.sendTcpRequest();
                        searchClient.disconnect();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public boolean isReady2() {
        return bankMatched;
    }

    /**
     * The loads run one after another, in this order, on the calling thread.
     */
    public void initAll()
    {
        loadCfops();
        loadNcmTable();
        loadCsts();
        loadAliquots();
        loadFcpUfs();
        loadAliquotsFcp();
        loadErrorCodes();
        loadTaxClassifications();
    }

    /**
     * Sends the screen configuration only when currentSession has a non-empty icon. The address
     * comes from getTooltip(), then from the session's own macAddress.
     */
    public void sendScreenConfig()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    String macAddress = "";

                    if (currentSession != null)
                        macAddress = currentSession.getTooltip();

                    if (macAddress == null || macAddress.isEmpty())
                        macAddress = PosSession.this.macAddress;

                    if (currentSession != null && (currentSession.getIcon() != null && !currentSession.getIcon().isEmpty()))
                    {
                        String serviceRequest = String.format("%s|%s|%s", "1202", currentSession.getIcon(), ScreenSettings.getInstance(context).getConfiguration());

                        // Another server only receives an empty screen configuration
                        if(!PosSession.this.macAddress.equals(macAddress))
                            serviceRequest = String.format("%s|%s|%s", "1202", "", "");

                        ServiceClient searchClient = new ServiceClient(context, macAddress, serviceRequest, 30000);
                        searchClient.sendTcpRequest();
                        searchClient.getResponse();
                        searchClient.disconnect();
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public ArrayList<CashRecord> getSerials() {
        return allocations;
    }
}
