package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PosSession {

    private CompanySettings baseGroupConfig;
    private String cashKey;
    private String activationKey;
    private String baseGroupCode = "";
    private DatabaseHelper database;
    private Context context;
    private ReceiptData deviceSettings;
    private Store syncSettings;

    // Loads the XML configuration into the settings tables and rebuilds the settings objects from them.
    public void loadConfig(String config) {
        String config2 = config;
        String configFileName = context.getFilesDir() + File.separator + "config.xml";

        if (config2 == null && database.queryRows("Settings", "").size() <= 0)
        {
            try {
                // Read configs from assets
                InputStream myInput = context.getAssets().open("config.xml");
                OutputStream myOutput = new FileOutputStream(configFileName);

                // Copy data from assets to files/config.xml
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer))>0)
                {
                    myOutput.write(buffer, 0, length);
                }

                // Close the streams
                myOutput.flush();
                myOutput.close();
                myInput.close();

                // Read configs from files/config.xml and save as a String
                InputStream inputStream = new FileInputStream(new File(configFileName));
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();

                String line;
                while ((line = bufferedReader.readLine())!=null) {
                    stringBuilder.append(line).append("\r\n");
                }
                bufferedReader.close();
                inputStream.close();

                config2 = stringBuilder.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Check if XML file exists in SDCARD
        if(config2 == null) {
            try {
                File fileDirectory = Environment.getExternalStorageDirectory();
                final File[] files = fileDirectory.listFiles();

                for(File file : files) {
                    if (file.getName().endsWith(".xml")) {
                        InputStream inputStream = new FileInputStream(file);
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder stringBuilder = new StringBuilder();

                        String line;
                        while ((line = bufferedReader.readLine())!=null) {
                            stringBuilder.append(line).append("\r\n");
                        }
                        bufferedReader.close();
                        inputStream.close();

                        String content = stringBuilder.toString();

                        if (content.contains("<PDVdroid>")) {
                            LogFiles.writeLog(context, "Initializations", "XML configs file found in SDCARD.");

                            try {
                                SharedPreferences sharedPreferences = context.getSharedPreferences("app.config", Context.MODE_PRIVATE);
                                if(sharedPreferences != null) {
                                    SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
                                    preferencesEditor.putString("ConfigFileName", file.getName());
                                    preferencesEditor.putString("ConfigOrigin", "");
                                    preferencesEditor.apply();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            config2 = content;

                            // Delete XML from SDCARD
                            file.delete();

                            break;
                        }
                    }
                }
            }
            catch(Exception ex) {
                LogFiles.writeLog(context, "Initializations", "Error while search for files in SDCARD.");
                LogFiles.writeCrashLog(context, "Initializations", ex.getMessage(), ex.getStackTrace());
                ex.printStackTrace();
            }
        }

        if (config2 != null && !config2.equalsIgnoreCase("<pdvdroid></pdvdroid>")) {
            LogFiles.writeLog(context, "Initializations", "Processing XML configs.");

            // Remove XML header and resolve entities
            config2 = config2.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>", "");
            config2 = XmlEntityResolver.resolveEntities(config2, context);
            config2 = escapeXmlInQuotes(config2);

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(config2.getBytes());

            // Clear the settings tables before loading the new values
            database.clearTable("Settings", false);
            database.clearTable("SettingsLayout", false);
            database.clearTable("SettingsLayoutButtons", false);
            database.clearTable("SettingsButtons", false);
            database.clearTable("SettingsDialogs", false);
            database.clearTable("SettingsProductPrinters", false);
            database.clearTable("SettingsMACAddress", false);
            database.clearTable("SettingsPOSEvents", false);

            String st = "";

            try {
                // Setup XML parser
                XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                xmlPullParserFactory.setNamespaceAware(true);
                XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

                // Declaration
                ArrayList<ColumnValue> columnValues = new ArrayList<>();
                ArrayList<ColumnValue> arrayLayout = new ArrayList<>();
                ArrayList<ArrayList<ColumnValue>> arrayLayoutButtons = new ArrayList<>();
                ArrayList<ArrayList<ColumnValue>> arrayButtons = new ArrayList<>();
                ArrayList<ArrayList<ColumnValue>> arrayDialogs = new ArrayList<>();
                ArrayList<ArrayList<ColumnValue>> arrayEvents = new ArrayList<>();
                ArrayList<ArrayList<ColumnValue>> arrayProductPrinters = new ArrayList<>();
                ArrayList<ArrayList<ColumnValue>> arrayMACs = new ArrayList<>();

                // tagName is the current element, sectionName the enclosing section used as column prefix
                String tagName = "", sectionName = "";
                boolean layoutSettings = false, layoutButtonSettings = false, dialogSettings = false, productPrintersSettings = false, posEventsSettings = false, buttonSettings = false, macSettings = false;

                int eventData = 0, number = -1;

                // Setup parser input and event
                xmlPullParser.setInput(byteArrayInputStream, null);
                eventData = xmlPullParser.getEventType();

                while(eventData != XmlPullParser.END_DOCUMENT) {
                    if (eventData == XmlPullParser.START_TAG)
                    {
                        switch(xmlPullParser.getName().replaceAll("[0-9]", "")) {
                            case "Layout":
                                layoutSettings = true;
                                break;
                            case "PDVdroid":
                                tagName = null;
                                break;
                            case "Settings":
                                sectionName = "";
                                break;
                            case "POSEvents":
                                sectionName = "";
                                posEventsSettings = true;
                                break;
                            case "Dialog":
                                if (Pattern.compile("\\d+").matcher(xmlPullParser.getName()).find()) {
                                    sectionName = xmlPullParser.getName();
                                    arrayDialogs.add(new ArrayList<>());

                                    // Manage IDContext
                                    ArrayList<ContentValues> contextRows = database.queryRows("Contexts", "WHERE ContextLabel = '" + sectionName + "'");
                                    ArrayList<CodeDescription> codeDescriptionArrayList = new ArrayList<>();

                                    if(contextRows.size() > 0) {
                                        for(ContentValues values : contextRows) {
                                            codeDescriptionArrayList.add(new CodeDescription(values.getAsInteger("IdContext"), values.getAsString("ContextLabel")));
                                        }
                                    }
                                    else {
                                        ArrayList<ColumnValue> contextValues = new ArrayList<>();
                                        contextValues.add(new ColumnValue("ContextLabel", sectionName));
                                        database.insertGetSequence(contextValues, "Contexts", false);

                                        contextRows = database.queryRows("Contexts", "WHERE ContextLabel = '" + sectionName + "'");
                                        codeDescriptionArrayList = new ArrayList<>();

                                        for(ContentValues values : contextRows) {
                                            codeDescriptionArrayList.add(new CodeDescription(values.getAsInteger("IdContext"), values.getAsString("ContextLabel")));
                                        }
                                    }

                                    if(codeDescriptionArrayList.size() > 0) {
                                        arrayDialogs.get(arrayDialogs.size() - 1).add(new ColumnValue("IdContext", String.valueOf(codeDescriptionArrayList.get(0).getCode())));
                                    }

                                    dialogSettings = true;
                                }
                                else {
                                    sectionName = xmlPullParser.getName();
                                }
                                break;
                            case "ButtonProduct":
                            case "ButtonOrder":
                            case "POSPrinter":
                            case "MainWindow":
                            case "OrdersWindow":
                            case "ProductWindow":
                            case "TEF":
                            case "Login":
                                sectionName = xmlPullParser.getName();
                                break;
                            case "ProductPrinter":
                                arrayProductPrinters.add(new ArrayList<>());
                                sectionName = "";
                                productPrintersSettings = true;
                                break;
                            case "MacAddress":
                                tagName = xmlPullParser.getName();
                                arrayMACs.add(new ArrayList<>());
                                sectionName = "";
                                macSettings = true;
                                break;
                            case "EditItemDialog":
                            case "PaymentDialog":
                            case "PasswordDialog":
                            case "DepositDialog":
                            case "DepositFromDialog":
                            case "WithdrawDialog":
                            case "WithdrawToDialog":
                            case "CancelSaleDialog":
                            case "NewOrderDialog":
                            case "PrePaymentDialog":
                            case "OpenPosDialog":
                            case "ClosePosDialog":
                            case "ObservationItemDialog":
                            case "ClientDialog":
                            case "EditOptionsDialog":
                            case "EditPriceDialog":
                            case "EditQuantityDialog":
                            case "EditXmlOptionsDialog":
                            case "DriverDialog":
                            case "OrdersDialog":
                            case "OrderNameDialog":
                            case "ItemDialog":
                            case "OkDialog":
                            case "WaitPaymentDialog":
                            case "ErrorDialog":
                            case "PopOrderDialog":
                            case "ScanDialog":
                            case "EmailDialog": {
                                sectionName = xmlPullParser.getName();

                                arrayDialogs.add(new ArrayList<>());

                                // Manage IDContext
                                ArrayList<ContentValues> contextRows = database.queryRows("Contexts", "WHERE ContextLabel = '" + sectionName + "'");
                                ArrayList<CodeDescription> codeDescriptionArrayList = new ArrayList<>();

                                if(contextRows.size() > 0) {
                                    for(ContentValues values : contextRows) {
                                        codeDescriptionArrayList.add(new CodeDescription(values.getAsInteger("IdContext"), values.getAsString("ContextLabel")));
                                    }
                                }
                                else {
                                    ArrayList<ColumnValue> contextValues = new ArrayList<>();
                                    contextValues.add(new ColumnValue("ContextLabel", sectionName));
                                    database.insertGetSequence(contextValues, "Contexts", false);

                                    contextRows = database.queryRows("Contexts", "WHERE ContextLabel = '" + sectionName + "'");
                                    codeDescriptionArrayList = new ArrayList<>();

                                    for(ContentValues values : contextRows) {
                                        codeDescriptionArrayList.add(new CodeDescription(values.getAsInteger("IdContext"), values.getAsString("ContextLabel")));
                                    }
                                }

                                if(codeDescriptionArrayList.size() > 0) {
                                    arrayDialogs.get(arrayDialogs.size() - 1).add(new ColumnValue("IdContext", String.valueOf(codeDescriptionArrayList.get(0).getCode())));
                                }

                                dialogSettings = true;
                                break;
                            }
                            case "Button": {
                                number = -1;
                                if(!sectionName.isEmpty()) {
                                    Pattern pattern = Pattern.compile("\\d+");
                                    Matcher matcher = pattern.matcher(xmlPullParser.getName());

                                    if (matcher.find()) {
                                        number = Integer.parseInt(matcher.group());
                                    }

                                    arrayButtons.add(new ArrayList<>());

                                    // Manage IDContext
                                    ArrayList<ContentValues> contextRows = database.queryRows("Contexts", "WHERE ContextLabel = '" + sectionName + "'");
                                    ArrayList<CodeDescription> codeDescriptionArrayList = new ArrayList<>();

                                    if(contextRows.size() > 0) {
                                        for(ContentValues values : contextRows) {
                                            codeDescriptionArrayList.add(new CodeDescription(values.getAsInteger("IdContext"), values.getAsString("ContextLabel")));
                                        }
                                    }
                                    else {
                                        ArrayList<ColumnValue> contextValues = new ArrayList<>();
                                        contextValues.add(new ColumnValue("ContextLabel", sectionName));
                                        database.insertGetSequence(contextValues, "Contexts", false);

                                        contextRows = database.queryRows("Contexts", "WHERE ContextLabel = '" + sectionName + "'");
                                        codeDescriptionArrayList = new ArrayList<>();

                                        for(ContentValues values : contextRows) {
                                            codeDescriptionArrayList.add(new CodeDescription(values.getAsInteger("IdContext"), values.getAsString("ContextLabel")));
                                        }
                                    }

                                    if(codeDescriptionArrayList.size() > 0) {
                                        arrayButtons.get(arrayButtons.size() - 1).add(new ColumnValue("IdContext", String.valueOf(codeDescriptionArrayList.get(0).getCode())));
                                        arrayButtons.get(arrayButtons.size() - 1).add(new ColumnValue("'Index'", String.valueOf(number)));
                                    }

                                    buttonSettings = true;
                                }
                                else {
                                    Pattern pattern = Pattern.compile("\\d+");
                                    Matcher matcher = pattern.matcher(xmlPullParser.getName());

                                    if (matcher.find()) {
                                        number = Integer.parseInt(matcher.group());
                                    }

                                    arrayLayoutButtons.add(new ArrayList<>());
                                    arrayLayoutButtons.get(arrayLayoutButtons.size() - 1).add(new ColumnValue("'Index'", String.valueOf(number)));

                                    layoutButtonSettings = true;
                                }
                                break;
                            }
                            case "SearchProduct":
                            case "SearchClient":
                            case "Groups":
                                sectionName += xmlPullParser.getName();
                                break;
                            default:
                                tagName = xmlPullParser.getName();
                                if(posEventsSettings && !tagName.equals("Function")) {
                                    arrayEvents.add(new ArrayList<>());
                                    arrayEvents.get(arrayEvents.size() - 1).add(new ColumnValue("Event", tagName));
                                    tagName = null;
                                }
                                break;
                        }
                    }
                    else if(eventData == XmlPullParser.END_TAG)
                    {
                        switch (xmlPullParser.getName().replaceAll("[0-9]", "")) {
                            case "Layout":
                                sectionName = "";
                                layoutSettings = false;
                                break;
                            case "Settings":
                            case "Dialog":
                                if (Pattern.compile("\\d+").matcher(xmlPullParser.getName()).find()) {
                                    sectionName = "";
                                    dialogSettings = false;
                                }
                                else {
                                    sectionName = "";
                                }
                                break;
                            case "POSEvents":
                                posEventsSettings = false;
                                break;
                            case "MacAddress":
                                sectionName = "";
                                macSettings = false;
                                break;
                            case "ProductPrinter":
                                sectionName = "";
                                productPrintersSettings = false;
                                break;
                            case "ButtonProduct":
                            case "ButtonOrder":
                            case "POSPrinter":
                            case "MainWindow":
                            case "OrdersWindow":
                            case "ProductWindow":
                            case "TEF":
                            case "Login":
                                sectionName = "";
                                break;
                            case "EditItemDialog":
                            case "PaymentDialog":
                            case "PasswordDialog":
                            case "DepositDialog":
                            case "DepositFromDialog":
                            case "WithdrawDialog":
                            case "WithdrawToDialog":
                            case "CancelSaleDialog":
                            case "NewOrderDialog":
                            case "PrePaymentDialog":
                            case "OpenPosDialog":
                            case "ClosePosDialog":
                            case "ObservationItemDialog":
                            case "ClientDialog":
                            case "EditOptionsDialog":
                            case "EditPriceDialog":
                            case "EditQuantityDialog":
                            case "EditXmlOptionsDialog":
                            case "DriverDialog":
                            case "OrdersDialog":
                            case "OrderNameDialog":
                            case "ItemDialog":
                            case "OkDialog":
                            case "WaitPaymentDialog":
                            case "ErrorDialog":
                            case "PopOrderDialog":
                            case "ScanDialog":
                            case "EmailDialog":
                                sectionName = "";
                                dialogSettings = false;
                                break;
                            case "Button":
                                if(!sectionName.isEmpty()) {
                                    buttonSettings = false;
                                }
                                else {
                                    layoutButtonSettings = false;
                                }
                                break;
                            case "SearchProduct":
                            case "SearchClient":
                            case "Groups":
                                String st1 = xmlPullParser.getName().replaceAll("[0-9]", "");
                                sectionName = sectionName.replace(st1, "");
                                break;
                            default:
                                tagName = null;
                                break;
                        }
                    }
                    else if(eventData == XmlPullParser.TEXT)
                    {
                        if(tagName != null) {
                            if(layoutButtonSettings) {
                                arrayLayoutButtons.get(arrayLayoutButtons.size() - 1).add(new ColumnValue(tagName, xmlPullParser.getText()));
                            }
                            else if(layoutSettings) {
                                arrayLayout.add(new ColumnValue(sectionName + tagName, xmlPullParser.getText()));
                            }
                            else if(buttonSettings) {
                                arrayButtons.get(arrayButtons.size() - 1).add(new ColumnValue(tagName, xmlPullParser.getText()));
                            }
                            else if(dialogSettings) {
                                arrayDialogs.get(arrayDialogs.size() - 1).add(new ColumnValue(tagName, xmlPullParser.getText()));
                            }
                            else if(posEventsSettings) {
                                arrayEvents.get(arrayEvents.size() - 1).add(new ColumnValue(tagName, xmlPullParser.getText()));
                            }
                            else if(productPrintersSettings) {
                                arrayProductPrinters.get(arrayProductPrinters.size() - 1).add(new ColumnValue(tagName, xmlPullParser.getText()));
                            }
                            else if(macSettings) {
                                arrayMACs.get(arrayMACs.size() - 1).add(new ColumnValue(tagName, xmlPullParser.getText()));
                            }
                            else {
                                columnValues.add(new ColumnValue(sectionName + tagName, xmlPullParser.getText()));
                            }
                        }
                    }

                    eventData = xmlPullParser.next();
                }

                // Join the window functions into one value per window
                ArrayList<ColumnValue> settingsValues = new ArrayList<>();
                String mainWindowFunctions = "";
                String productWindowFunctions = "";
                String ordersWindowFunctions = "";

                for(int i = 0; i < columnValues.size(); i++) {
                    if(columnValues.get(i).getColumn().equals("MainWindowFunction")) {
                        mainWindowFunctions = mainWindowFunctions + columnValues.get(i).getValue();
                        mainWindowFunctions = mainWindowFunctions + ";";
                    }
                    else if(columnValues.get(i).getColumn().equals("ProductWindowFunction")) {
                        productWindowFunctions = productWindowFunctions + columnValues.get(i).getValue();
                        productWindowFunctions = productWindowFunctions + ";";
                    }
                    else if(columnValues.get(i).getColumn().equals("OrdersWindowFunction")) {
                        ordersWindowFunctions = ordersWindowFunctions + columnValues.get(i).getValue();
                        ordersWindowFunctions = ordersWindowFunctions + ";";
                    }
                    else {
                        settingsValues.add(columnValues.get(i));
                    }
                }

                if(!mainWindowFunctions.isEmpty()) {
                    settingsValues.add(new ColumnValue("MainWindowFunction", mainWindowFunctions));
                }

                if(!productWindowFunctions.isEmpty()) {
                    settingsValues.add(new ColumnValue("ProductWindowFunction", productWindowFunctions));
                }

                if(!ordersWindowFunctions.isEmpty()) {
                    settingsValues.add(new ColumnValue("OrdersWindowFunction", ordersWindowFunctions));
                }

                // Add the pending login credentials to the Settings record unless the XML already has them
                try {
                    if (cashKey != null && !cashKey.isEmpty() && activationKey != null && !activationKey.isEmpty()) {
                        boolean credentialsFound = false;

                        for(ColumnValue value : settingsValues) {
                            if (value.getColumn().equals("LoginUser") || value.getColumn().equals("LoginPass")) {
                                credentialsFound = true;
                                break;
                            }
                        }

                        if (!credentialsFound) {
                            settingsValues.add(new ColumnValue("LoginUser", cashKey));
                            settingsValues.add(new ColumnValue("LoginPass", activationKey));
                        }

                        // Clear variables
                        cashKey = "";
                        activationKey = "";
                    }
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }

                // Create or update DB records based from XML
                database.insertGetSequence(settingsValues, "Settings", false);
                database.insertGetSequence(arrayLayout, "SettingsLayout", false);

                for(int i = 0; i < arrayLayoutButtons.size(); i++) {
                    if(arrayLayoutButtons.get(i).size() == 0) {
                        arrayLayoutButtons.get(i).add(new ColumnValue("'Index'", "0"));
                    }

                    database.insertGetSequence(arrayLayoutButtons.get(i), "SettingsLayoutButtons", false);
                }

                for(int i = 0; i < arrayButtons.size(); i++) {
                    if(arrayButtons.get(i).size() == 0) {
                        arrayButtons.get(i).add(new ColumnValue("Label", ""));
                    }

                    // Build function value if there's more than one function
                    columnValues = new ArrayList<>();
                    st = "";

                    for(int j = 0; j < arrayButtons.get(i).size(); j++) {
                        if(arrayButtons.get(i).get(j).getColumn().equals("Function")) {
                            st = st + arrayButtons.get(i).get(j).getValue();
                            st = st + ";";
                        }
                        else {
                            columnValues.add(arrayButtons.get(i).get(j));
                        }
                    }

                    if(!st.isEmpty()) {
                        columnValues.add(new ColumnValue("Function", st));
                    }

                    database.insertGetSequence(columnValues, "SettingsButtons", false);
                }

                for(int i = 0; i < arrayDialogs.size(); i++) {
                    if(arrayDialogs.get(i).size() == 0) {
                        arrayDialogs.get(i).add(new ColumnValue("Title", ""));
                    }

                    // Build function value if there's more than one function
                    columnValues = new ArrayList<>();
                    st = "";
                    String st1 = "";

                    for(int j = 0; j < arrayDialogs.get(i).size(); j++) {
                        if(arrayDialogs.get(i).get(j).getColumn().equals("Function")) {
                            st = st + arrayDialogs.get(i).get(j).getValue();
                            st = st + ";";
                        }
                        else if(arrayDialogs.get(i).get(j).getColumn().equals("Text")) {
                            st1 = st1 + arrayDialogs.get(i).get(j).getValue();
                            st1 = st1 + "|";
                        }
                        else {
                            columnValues.add(arrayDialogs.get(i).get(j));
                        }
                    }

                    if(!st.isEmpty()) {
                        columnValues.add(new ColumnValue("Function", st));
                    }

                    if(!st1.isEmpty()) {
                        columnValues.add(new ColumnValue("Text", st1));
                    }

                    database.insertGetSequence(columnValues, "SettingsDialogs", false);
                }

                for(int i = 0; i < arrayEvents.size(); i++) {
                    if(arrayEvents.get(i).size() == 0) {
                        arrayEvents.get(i).add(new ColumnValue("Event", ""));
                    }

                    // Build function value if there's more than one function
                    columnValues = new ArrayList<>();
                    st = "";

                    for(int j = 0; j < arrayEvents.get(i).size(); j++) {
                        if(arrayEvents.get(i).get(j).getColumn().equals("Function")) {
                            st = st + arrayEvents.get(i).get(j).getValue();
                            st = st + ";";
                        }
                        else {
                            columnValues.add(arrayEvents.get(i).get(j));
                        }
                    }

                    if(!st.isEmpty()) {
                        columnValues.add(new ColumnValue("Function", st));
                    }

                    database.insertGetSequence(columnValues, "SettingsPOSEvents", false);
                }

                for(int i = 0; i < arrayProductPrinters.size(); i++) {
                    if(arrayProductPrinters.get(i).size() == 0) {
                        arrayProductPrinters.get(i).add(new ColumnValue("Name", ""));
                    }

                    database.insertGetSequence(arrayProductPrinters.get(i), "SettingsProductPrinters", false);
                }

                for(int i = 0; i < arrayMACs.size(); i++) {
                    if(arrayMACs.get(i).size() == 0) {
                        arrayMACs.get(i).add(new ColumnValue("MACAddress", ""));
                    }

                    database.insertGetSequence(arrayMACs.get(i), "SettingsMACAddress", false);
                }

                if(!config2.isEmpty()) {
                    try {
                        File file = new File(configFileName);
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                        String[] array;
                        array = config2.split("]>");
                        if(array.length > 1)
                            config2 = array[1].trim();
                        outputStreamWriter.append(config2);
                        outputStreamWriter.close();
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                LogFiles.writeLog(context, "Initializations", "XML configs processed successfully.");
            }
            catch (XmlPullParserException e) {
                String message = e.getMessage();
                e.printStackTrace();
                LogFiles.writeCrashLog(context, "Initializations", e.getMessage(), e.getStackTrace());
                ViewUtils.showTimedMessage(context, context.getResources().getString(br.com.torvelio.pdvdroid.R.string.stErrorParsingXmlConfig) + " " + message, 5 | 2);
                LogFiles.writeLog(context, "Initializations", String.format("Error while processing XML configs: %s.", message));
            }
            catch (IOException e) {
                String message = e.getMessage();
                e.printStackTrace();
                LogFiles.writeCrashLog(context, "Initializations", e.getMessage(), e.getStackTrace());
                ViewUtils.showTimedMessage(context, context.getResources().getString(br.com.torvelio.pdvdroid.R.string.stErrorLoadingXmlConfig) + " " + message, 5 | 2);
                LogFiles.writeLog(context, "Initializations", String.format("Error while loading XML configs: %s.", message));
            }
        }

        ArrayList<ContentValues> sRows;
        ArrayList<ContentValues> sLayoutRows;
        ArrayList<ContentValues> rows2;
        ArrayList<ButtonConfig> buttons;
        ArrayList<ProductOption2> dialogs;
        ArrayList<ButtonStyle> layoutButtons;
        ArrayList<CodeLabel> mACAddresses;
        ArrayList<ReceiptPayment> eventList;
        ArrayList<ProductPrinterSetting> productPrinters;

        Product2 layout;

        sRows = database.queryRows("Settings", "");

        for(ContentValues values : sRows) {
            // Buttons
            rows2 = database.queryRows("SettingsButtons", "INNER JOIN Contexts ON SettingsButtons.IdContext = Contexts.IdContext");
            buttons = new ArrayList<>();
            for(ContentValues values2 : rows2) {
                buttons.add(new ButtonConfig(values2.getAsInteger("IdSettingButton"), values2.getAsString("Label"),values2.getAsString("Color"), values2.getAsString("Function"), values2.getAsString("TextColor"), values2.getAsInteger("Index"), values2.getAsInteger("IdContext"), values2.getAsString("ContextLabel"), values2.getAsString("Key"), values2.getAsString("Icon"), values2.getAsString("Image")));
            }

            // Dialogs
            rows2 = database.queryRows("SettingsDialogs", "INNER JOIN Contexts ON SettingsDialogs.IdContext = Contexts.IdContext");
            dialogs = new ArrayList<>();
            for(ContentValues values2 : rows2) {
                dialogs.add(new ProductOption2(values2.getAsInteger("IdSettingDialog"), values2.getAsString("HeaderText"), values2.getAsInteger("IdContext"), values2.getAsString("ContextLabel"), values2.getAsInteger("Width"), values2.getAsInteger("Height"), values2.getAsInteger("Mode"), values2.getAsString("Function"), values2.getAsInteger("FontSize"), values2.getAsString("Text"), values2.getAsInteger("CloseTimer"), values2.getAsString("Icon"), values2.getAsString("Image")));
            }

            // Buttons Layout
            rows2 = database.queryRows("SettingsLayoutButtons", "");
            layoutButtons = new ArrayList<>();
            for(ContentValues values2 : rows2) {
                layoutButtons.add(new ButtonStyle(values2.getAsInteger("IdSettingLayoutButton"), values2.getAsInteger("Width"), values2.getAsInteger("Height"), values2.getAsString("TextColor"), values2.getAsInteger("Border"), values2.getAsString("BorderColor"), values2.getAsInteger("FontSize"), values2.getAsInteger("Index"), values2.getAsString("IconPosition"), values2.getAsInteger("IconSize"), values2.getAsString("TextPosition"), values2.getAsInteger("Round")));
            }

            // Layout
            sLayoutRows = database.queryRows("SettingsLayout", "");
            layout = new Product2();
            for(ContentValues values2 : sLayoutRows) {
                layout = new Product2(values2.getAsInteger("IdSettingLayout"), values2.getAsInteger("Mode"), values2.getAsInteger("DialogBorder"), values2.getAsString("DialogHeaderColor"), values2.getAsString("DialogColor"), values2.getAsInteger("DialogFontSize"), values2.getAsInteger("DialogHeaderFontSize"), values2.getAsInteger("DialogCloseTimer"), values2.getAsInteger("ButtonProductMode"), values2.getAsInteger("ButtonProductWidth"), values2.getAsInteger("ButtonProductHeight"), values2.getAsInteger("ButtonProductBorder"), values2.getAsString("ButtonProductBorderColor"), values2.getAsString("ButtonProductTextColor"), values2.getAsInteger("ButtonProductFontSize"), values2.getAsString("ButtonProductColor"), values2.getAsString("ButtonProductOverlayColor"), values2.getAsInteger("ButtonOrderMode"), values2.getAsInteger("ButtonOrderWidth"), values2.getAsInteger("ButtonOrderHeight"), values2.getAsInteger("ButtonOrderBorder"), values2.getAsString("ButtonOrderBorderColor"), values2.getAsString("ButtonOrderTextColor"), values2.getAsInteger("ButtonOrderFontSize"), values2.getAsString("ButtonOrderColor"), values2.getAsString("ButtonOrderOverlayColor"), values2.getAsInteger("ButtonProductRound"), values2.getAsInteger("ButtonOrderRound"), layoutButtons);
            }

            // Events
            rows2 = database.queryRows("SettingsPOSEvents", "");
            eventList = new ArrayList<>();
            for(ContentValues values2 : rows2) {
                eventList.add(new ReceiptPayment(values2.getAsInteger("IdSettingPosEvent"), values2.getAsString("Event"), values2.getAsString("Function")));
            }

            // Multiple Printers
            rows2 = database.queryRows("SettingsProductPrinters", "");
            productPrinters = new ArrayList<>();
            for(ContentValues values2 : rows2) {
                ProductPrinterSetting productPrinterSetting = new ProductPrinterSetting(values2.getAsInteger("IdSettingProductPrinter"), values2.getAsString("Name"), values2.getAsString("IPAddress"), values2.getAsInteger("Port") != null ? values2.getAsInteger("Port") : 0, values.getAsInteger("PrinterWidth") != null ? values.getAsInteger("PrinterWidth") : 0, values.getAsInteger("PrinterLeft") != null ? values.getAsInteger("PrinterLeft") : 0, values.getAsInteger("PrinterRight") != null ? values.getAsInteger("PrinterRight") : 0, values.getAsInteger("FontSize") != null ? values.getAsInteger("FontSize") : 0);
                productPrinters.add(productPrinterSetting);
            }

            // MAC Addresses
            rows2 = database.queryRows("SettingsMACAddress", "");
            mACAddresses = new ArrayList<>();
            for(ContentValues values2 : rows2) {
                mACAddresses.add(new CodeLabel(values2.getAsInteger("IdSettingMACAddress"), values2.getAsString("MACAddress")));
            }

            // Settings
            deviceSettings = new ReceiptData(values.getAsInteger("IdSettings"), (values.getAsInteger("MainWindowWidth") != null ? values.getAsInteger("MainWindowWidth") : 0), (values.getAsInteger("MainWindowFontSize") != null ? values.getAsInteger("MainWindowFontSize") : 0), (values.getAsInteger("MainWindowSearchProductMode") != null ? values.getAsInteger("MainWindowSearchProductMode") : 0), values.getAsInteger("MainWindowSearchProductCode") != null && values.getAsInteger("MainWindowSearchProductCode") == 1,
                    values.getAsInteger("MainWindowSearchProductDescription") != null  && values.getAsInteger("MainWindowSearchProductDescription") == 1,
                    values.getAsInteger("MainWindowSearchProductEAN") != null  && values.getAsInteger("MainWindowSearchProductEAN") == 1,
                    (values.getAsInteger("MainWindowSearchProductFontSize") != null ? values.getAsInteger("MainWindowSearchProductFontSize") : 0),
                    (values.getAsInteger("MainWindowSearchClientMode") != null ? values.getAsInteger("MainWindowSearchClientMode") : 0), values.getAsInteger("MainWindowSearchClientCode") != null && values.getAsInteger("MainWindowSearchClientCode") == 1,
                    values.getAsInteger("MainWindowSearchClientDescription") != null  && values.getAsInteger("MainWindowSearchClientDescription") == 1,
                    values.getAsInteger("MainWindowSearchClientCpfCnpj") != null  && values.getAsInteger("MainWindowSearchClientCpfCnpj") == 1,
                    values.getAsInteger("MainWindowSearchClientPhone") != null  && values.getAsInteger("MainWindowSearchClientPhone") == 1,
                    (values.getAsInteger("MainWindowSearchClientFontSize") != null ? values.getAsInteger("MainWindowSearchClientFontSize") : 0),
                    values.getAsString("ProductWindowBaseGroupCode"), (values.getAsInteger("ProductWindowGroupsHeight") != null ? values.getAsInteger("ProductWindowGroupsHeight") : 0), values.getAsInteger("ProductWindowGroupsHome") != null && values.getAsInteger("ProductWindowGroupsHome") == 1, (values.getAsInteger("ProductWindowGroupsFontSize") != null ? values.getAsInteger("ProductWindowGroupsFontSize") : 0), values.getAsString("MainWindowBaseGroupCode"), (values.getAsInteger("MainWindowGroupsHeight") != null ? values.getAsInteger("MainWindowGroupsHeight") : 0), values.getAsInteger("MainWindowGroupsHome") != null && values.getAsInteger("MainWindowGroupsHome") == 1, (values.getAsInteger("MainWindowGroupsFontSize") != null ? values.getAsInteger("MainWindowGroupsFontSize") : 0), (values.getAsInteger("ProductWindowSearchProductMode") != null ? values.getAsInteger("ProductWindowSearchProductMode") : 0), values.getAsInteger("ProductWindowSearchProductCode") != null && values.getAsInteger("ProductWindowSearchProductCode") == 1,
                    values.getAsInteger("ProductWindowSearchProductDescription") != null  && values.getAsInteger("ProductWindowSearchProductDescription") == 1,
                    values.getAsInteger("ProductWindowSearchProductEAN") != null  && values.getAsInteger("ProductWindowSearchProductEAN") == 1,
                    (values.getAsInteger("ProductWindowSearchProductFontSize") != null ? values.getAsInteger("ProductWindowSearchProductFontSize") : 0), layout, buttons, dialogs, (values.getAsInteger("OpenCloseMode") != null ? values.getAsInteger("OpenCloseMode") : 0), (values.getAsInteger("POSCancelTime") != null ? values.getAsInteger("POSCancelTime") : 0), values.getAsInteger("SaveClearedSales") != null && values.getAsInteger("SaveClearedSales") == 1,
                    values.getAsString("POSPrinterIPAddress"), (values.getAsInteger("POSPrinterPort") != null ? values.getAsInteger("POSPrinterPort") : 0), values.getAsString("POSPrinterName"), values.getAsInteger("POSPrinterPrinterWidth"), values.getAsInteger("POSPrinterPrinterLeft"), values.getAsInteger("POSPrinterPrinterRight"), values.getAsInteger("POSPrinterFontSize"), values.getAsString("MainWindowFunction"), values.getAsString("ProductWindowFunction"), values.getAsString("OrdersWindowFunction"), values.getAsString("ProductWindowImage"), values.getAsString("ProductWindowImagePosition"), (values.getAsInteger("ProductWindowImageSize") != null ? values.getAsInteger("ProductWindowImageSize") : 0), values.getAsString("ProductWindowTextColor"), (values.getAsInteger("ProductWindowFontSize") != null ? values.getAsInteger("ProductWindowFontSize") : 0), values.getAsString("ProductWindowText"), values.getAsString("ProductWindowColor"), values.getAsInteger("ScaleTimeout"), values.getAsString("TEFPayGoId"), values.getAsString("TEFStoneCode"), values.getAsString("TEFPagBankCode"), values.getAsInteger("MainWindowSearchClientEmail") != null  && values.getAsInteger("MainWindowSearchClientEmail") == 1, values.getAsString("LoginUser"), values.getAsString("LoginPass"), (values.getAsInteger("PowerdownMode") != null ? values.getAsInteger("PowerdownMode") : 0),
                    values.getAsString("MainWindowText"), values.getAsString("MainWindowImage"), values.getAsString("PaymentDefaultCode"), values.getAsInteger("SerieNFCe"), values.getAsInteger("ValueDecimalPlaces"), values.getAsInteger("QuantityDecimalPlaces"), values.getAsInteger("DecimalPlacesMode"), values.getAsString("XMLPath"), values.getAsString("MainWindowColor"), values.getAsString("OrdersWindowColor"), eventList, productPrinters, mACAddresses);

            // Process base group temporary property
            if(baseGroupCode != null && !baseGroupCode.isEmpty()) {
                updateBaseGroup(baseGroupCode);
                saveSyncSettings("BaseGroup", baseGroupCode);

                if(syncSettings != null) {
                    syncSettings.setAddress(baseGroupCode);
                }
            }

            // Fall back to the base group config value when the setting is empty
            if(deviceSettings.getX() == null || deviceSettings.getX().isEmpty()) {
                if(baseGroupConfig != null && baseGroupConfig.getTaxId() != null && !baseGroupConfig.getTaxId().isEmpty()) {
                    deviceSettings.setX(baseGroupConfig.getTaxId());
                }
            }

            applyXmlConfig();

            detectAutoPrinter();

            applyCustomOptions();
        }

    }

}
