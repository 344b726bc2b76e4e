/*
 * Holds one shared point-of-sale session that loads the enterprise, users, payment conditions,
 * cash and bank accounts, products, tax tables and device settings from the local database and
 * from configuration XML into in-memory lists that the rest of the app reads through getters.
 * getInstance creates the instance lazily. The constructor runs a fixed start-up sequence, and
 * initialize(boolean) runs a longer one to reset the session. Cash state comes from
 * refreshCashSessions, which combines cashRecords, paymentConditions and bankAccounts, and each
 * sale gets its code from initPosCode. Printers, pinpads, scales and screens are discovered and
 * configured through TCP requests on background threads, which write into shared lists and into
 * deviceConfig. loadConfig turns the XML into settings tables and rebuilds deviceSettings from
 * them.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import br.com.torvelio.pdvdroid.activities.SplashScreenActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import pinpad.PinpadDevice;
import printer.PrinterInfo;
import app.screen.ScreenDeviceEntry;
import android.content.SharedPreferences;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import android.os.Build;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import android.os.Environment;
import java.io.ByteArrayInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import br.com.torvelio.pdvdroid.R;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import java.io.OutputStream;

/**
 * Most loader methods build a new list and assign it at the end, so a caller holding an older list
 * reference keeps the previous contents. loadBanks and loadPaymentConditions instead fill their
 * existing list, and only while it is empty.
 */
public class PosSession {

	/**
	 * The instance that getInstance creates on its first call and returns on every later call.
	 */
	private static PosSession instance;
	/**
	 * Starts at 1. loadEnterprise replaces it with the id of the first Enterprises row. Nearly
	 * every query in this class filters by it, so it must be set before those loaders run.
	 */
	private int enterpriseId;
	private int userId;
	/**
	 * Sale type code. It starts as DEMO, initializeSale copies it into each new sale, and
	 * initPosCode uses it to choose the code column and filter POS rows. setServerMode changes it
	 * and regenerates the code when the value differs.
	 */
	private int serverMode;
	/**
	 * Defaults to 2. loadFiscalConfig overwrites it with the TipoAmbiente preference, and
	 * updateOperationMode treats the value 1 as the NORMAL server mode.
	 */
	private int environment;
	/**
	 * Built from the first Enterprises row. It stays null until loadEnterprise finds a row, and
	 * several getters fall back to default values while it is null.
	 */
	private Invoice enterprise;
	/**
	 * Filled from the logged-in user's Notes column in authenticate. refreshCashSessions looks it
	 * up under XML/BANKCODE to choose a cash account, and getUserCode returns it.
	 */
	private String bankKey = "";
	private String userName = "demo";
	private String userEmail = "demo@mail.com";
	private String enterpriseName = "EMPRESA DEMO";
	private String enterpriseNumber = "demo";
	private boolean flagO = false;
	private boolean flagP = false;
	/**
	 * Set on the first call to checkBaseGroup, so the missing-base-group warning appears at most
	 * once per session.
	 */
	private boolean baseGroupChecked = false;
	/**
	 * Rebuilt by loadDevices from the device rows stored for this device's MAC address and
	 * enterprise. The search and send methods read their target addresses and device parameters
	 * from it.
	 */
	private OrderExtras deviceConfig;
	/**
	 * Holds the values loadFiscalConfig reads from the app.config shared preferences.
	 * updateBaseGroup also writes the base group into it, through setTaxId.
	 */
	private CompanySettings baseGroupConfig;
	/**
	 * Full text of configs.xml, filled by loadConfigXml. checkLicense validates it, and getToken
	 * returns it to sendPinPadConfig.
	 */
	private String configXml;
	/**
	 * Filled from the BaseGroupCode tag in loadXmlConfigs. loadConfig reads it later and writes it
	 * into the settings, the preferences, the XML file and SyncSettings.
	 */
	private String baseGroupCode;
	private Context context;
	private DatabaseHelper database;
	/**
	 * A fixed list that initPendingIds fills.
	 */
	private ArrayList<Integer> pendingIds;
	private ArrayList<TaxClassEntry> taxClassifications;
	private ArrayList<DiscoveredDevice> discoveredServices;
	/**
	 * Starts as an empty ReceiptData. loadConfig replaces it with the object built from the
	 * Settings tables. Cash-close mode, printer, TEF and login settings are read from it.
	 */
	private ReceiptData deviceSettings;
	private ArrayList<BankEntry> bankAccounts;
	private ArrayList<IdLabel> barcodes;
	private ArrayList<TreeNode> groupTree;
	private ArrayList<Terminal> mvaList;
	private ArrayList<ScreenDeviceEntry> screenDevices;
	private ArrayList<FcpUfEntry> fcpUfs;
	private ArrayList<Unit> units;
	private ArrayList<PinpadDevice> foundPinpads;
	private ArrayList<PaymentTransaction> products;
	private ArrayList<PaymentMethod> paymentConditions;
	private PaymentDetails fiscalSettings;
	private ArrayList<Category> cardBrands;
	private ArrayList<AliquotEntry> aliquots;
	private ArrayList<ProductOption> productOptions;
	private ArrayList<Organization> organizations;
	private ArrayList<StringFlag> productFlags;
	private ArrayList<OperationNature> cfops;
	private ArrayList<Product> cashAccounts;
	private ArrayList<TransactionResponse> productSummaries;
	private ArrayList<CategoryTree> groupOrders;
	private ArrayList<String> foundScales;
	private ArrayList<NcmEntry> ncmList;
	private ArrayList<CashAmount> cashAmounts;
	private ArrayList<AliquotFcpEntry> aliquotsFcp;
	private ArrayList<CashRecord> cashRecords;
	private ArrayList<SalesRecord> ibptEntries;
	private ArrayList<PosOrder> posOrders;
	/**
	 * The SyncSettings row most recently loaded by loadSyncSettings. saveSyncSettings reloads it
	 * after every write.
	 */
	private Store syncSettings;
	private ArrayList<TaxRuleEntry> csts;
	private ArrayList<PrinterInfo> foundPrinters;
	private ArrayList<ServerAccount> banks2;
	/**
	 * Device identifier from NetworkUtils.getDeviceId, assigned at the end of the constructor. It
	 * is the MACAddress key of every device row, and each service request falls back to it when
	 * deviceConfig gives no address.
	 */
	private String macAddress;
	private ArrayList<ErrorCodeEntry> errorCodes;
	private SaleDocument sale;
	/**
	 * Id of the selected cash account. refreshCashSessions resets it and then sets it from the
	 * single cash account, the configured bank code or the first matching cash record.
	 */
	private int cashId;
	/**
	 * Password text taken from the XML Pass tag in loadXmlConfigs. loadConfig consumes it together
	 * with activationKey and then clears both.
	 */
	private String cashKey;
	/**
	 * User text taken from the XML User tag in loadXmlConfigs. loadConfig reads it and then clears
	 * it.
	 */
	private String activationKey;
	private ArrayList<StringPair> remoteMacAddresses;
	/**
	 * Becomes true only when checkLicense finds an owner key, the config XML holds license data
	 * and the license check passes. It also makes the daily visible close mode require the
	 * previous day's closing, and lets sendPinPadConfig read the app name from the config XML.
	 */
	private boolean loaded;
	private byte[] certificate;
	/**
	 * True after refreshCashSessions has chosen the cash account through the bank code configured
	 * for the user's bankKey.
	 */
	private boolean bankMatched;
	private boolean autoStart;
	/**
	 * Receives each product image that loadProductImages reads. It is called on pool threads, not
	 * on the main thread.
	 */
	private ImageLoadListener callback;
	private boolean cashMode = false;
	/**
	 * Set to true by refreshCashSessions when an open cash record is at least one whole day old
	 * under a daily close mode. Nothing in this class sets it back to false.
	 */
	private boolean hasOverdueCash;
	/**
	 * Login state. checkFirstRun sets it to true when the enterprise has no users, authenticate
	 * sets it on success or on a wrong password, and initialize overwrites it with its argument.
	 */
	private boolean loggedIn;
	/**
	 * Set by updateOperationMode when the configured volumes reach their limits. It is never reset
	 * in this class.
	 */
	private boolean limitExceeded;

	private boolean attention;

	private PosOrder currentOrder;
	private ArrayList<Category> productGroups;
	/**
	 * Flipped once by markInitialized and never cleared.
	 */
	private boolean initialized = false;
	/**
	 * Makes showMacAddress display its message only once.
	 */
	private boolean macAddressShown = false;
	private boolean taxed;
	private ArrayList<ServerAccount> organizationSummaries;
	/**
	 * Mode computed by updateOperationMode from the tax regime, the environment and the volume
	 * limits.
	 */
	private int operationMode;



	public PosSession(Context context){
		// The database helper is fetched first because every loader called below queries it.
		database = DatabaseHelper.getInstance(context);
		// Icon fonts and custom assets load on a separate thread, so they may still be loading
		// when the constructor returns.
		new Thread() {

			@Override
			public void run() {
				IconFonts.loadIconSets(context);
				AppUtils.copyAssets(context, "custom");
			}

		}.start();

		// These lists start empty so their getters return empty lists rather than null before the
		// loaders fill them.
		groupTree = new ArrayList<TreeNode>();
		groupOrders = new ArrayList<CategoryTree>();
		cardBrands = new ArrayList<Category>();
		products = new ArrayList<PaymentTransaction>();
		barcodes = new ArrayList<IdLabel>();
		productOptions = new ArrayList<ProductOption>();
		productSummaries = new ArrayList<TransactionResponse>();
		productFlags = new ArrayList<StringFlag>();
		paymentConditions = new ArrayList<PaymentMethod>();
		organizations = new ArrayList<Organization>();
		banks2 = new ArrayList<ServerAccount>();
		units = new ArrayList<Unit>();
		cfops = new ArrayList<OperationNature>();

		ncmList = new ArrayList<NcmEntry>();

		mvaList = new ArrayList<Terminal>();


		csts = new ArrayList<TaxRuleEntry>();
		aliquots = new ArrayList<AliquotEntry>();
		fcpUfs = new ArrayList<FcpUfEntry>();
		aliquotsFcp = new ArrayList<AliquotFcpEntry>();
		ibptEntries = new ArrayList<SalesRecord>();
		bankAccounts = new ArrayList<BankEntry>();

		posOrders = new ArrayList<PosOrder>();


		this.context = context;
		// The session starts in DEMO mode with environment 2 and ids 1. loadFiscalConfig may
		// replace the environment and loadEnterprise may replace the enterprise id.
		this.serverMode = PosConstants.ServerMode.DEMO.getCode();
		this.environment = 2;
		this.enterpriseId = 1;
		this.userId = 1;
		cashRecords =  new ArrayList<CashRecord>();
		cashAccounts = new ArrayList<Product>();
		cashAmounts = new ArrayList<CashAmount>();

		fiscalSettings = new PaymentDetails();
		deviceSettings = new ReceiptData();
		syncSettings = new Store();
		foundPrinters = new ArrayList<PrinterInfo>();

		foundPinpads = new ArrayList<PinpadDevice>();

		foundScales = new ArrayList<String>();

		screenDevices = new ArrayList<ScreenDeviceEntry>();

		remoteMacAddresses = new ArrayList<StringPair>();

		discoveredServices = new ArrayList<DiscoveredDevice>();

		// loadFiscalConfig and loadConfigXml must run before checkLicense, which reads both
		// baseGroupConfig and configXml.
		loadFiscalConfig();
		loadConfigXml();
		checkLicense();
		initPendingIds();
		// loadEnterprise sets enterpriseId before checkFirstRun and loadBanks run, because both
		// filter their queries by it.
		loadEnterprise();
		// checkFirstRun may authenticate with credentials from deviceSettings. At this point
		// deviceSettings is still the empty object created above.
		checkFirstRun();
		loadBanks();

		// macAddress is assigned only after all the loaders above have run.
		macAddress = NetworkUtils.getDeviceId(context);
	}

	/**
	 * Builds SalesRecord objects from this enterprise's IBPT rows. A null EX becomes 0, and a
	 * LastUpdate of null or "0" becomes a null date. Any exception, a date parse error included,
	 * ends the loop, and ibptEntries gets the records built before it, because the assignment sits
	 * outside the try.
	 */
	private void loadIbptTaxes() {
		ArrayList<SalesRecord> taxes = new ArrayList<SalesRecord>();
		try {
			String filter = String.format("WHERE %s = %d", "IdEnterprise", enterpriseId);
			ArrayList<ContentValues> rows = database.queryRows("IBPT", filter);
			// The same day/month/year hour:minute:second pattern is used for every stored date in
			// this class.
			DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			for(ContentValues row : rows)
				taxes.add(new SalesRecord(
						row.getAsInteger("IdIBPT"),
						row.getAsInteger("NCM"), 
						row.getAsString("Key"), 
						row.getAsInteger("EX") != null ? row.getAsInteger("EX") : 0, 
						row.getAsString("State"), 
						row.getAsString("Source"), 
						row.getAsDouble("StateTax"), 
						row.getAsDouble("MunicipalTax"), 
						row.getAsDouble("NationalTax"), 
						row.getAsDouble("ImportedTax"), 
						(row.getAsString("LastUpdate") != null && !row.getAsString("LastUpdate").equals("0")) ?sdf.parse(row.getAsString("LastUpdate")) : null,
								row.getAsInteger("IdEnterprise")
						));

		} catch (Exception e) {
			e.printStackTrace();
		}
		ibptEntries = taxes;
	}

	private void loadMva() {
		ArrayList<Terminal> mva = new ArrayList<Terminal>();
		String filter = "";
		// The empty filter reads the whole MVA table, not just the current enterprise's rows.
		ArrayList<ContentValues> rows = database.queryRows("MVA", filter);
		// Only the first MVA row is used, so mvaList holds at most one entry. A null tribute
		// Value becomes 0.
		if (rows.size() > 0) {
			ContentValues row = rows.get(0);
			if (row != null) {
				int idMva = row.getAsInteger("IdMva");
				ArrayList<BenefitRate> mvaTributes = new ArrayList<BenefitRate>();
				// Tribute rows are fetched for the chosen MVA row only, by its IdMva.
				String filter2 = String.format("WHERE %s = %d", "IdMva", idMva);
				ArrayList<ContentValues> rows2 = database.queryRows("MVATributes", filter2);
				for (ContentValues row2 : rows2) {
					mvaTributes.add(new BenefitRate(row2.getAsInteger("IdMvaTribute"),
							row2.getAsString("State"),
							row2.getAsDouble("Value") != null ? row2.getAsDouble("Value") : 0d,
									idMva));
				}
				mva.add(new Terminal(idMva, row.getAsInteger("NCM"),
						row.getAsString("Description"),
						row.getAsInteger("ClientType"),
						row.getAsString("State"),
						mvaTributes));
			}
		}
		mvaList = mva;
	}

	/**
	 * Reads only the Ncm and ExTipi columns of every NCM row. A null ExTipi becomes 0. The table
	 * is not filtered by enterprise.
	 */
	private void loadNcmTable() {
		ArrayList<NcmEntry> ncm = new ArrayList<NcmEntry>();
		String query = String.format("SELECT Ncm, ExTipi FROM %s", "NCM");
		ArrayList<ContentValues> rows = database.rawQueryRows(query);
		for (ContentValues row : rows) {
			ncm.add(new NcmEntry(row.getAsInteger("Ncm"), row.getAsInteger("ExTipi") != null ? row.getAsInteger("ExTipi") : 0));
		}
		ncmList = ncm;

	}

	/**
	 * Always replaces the list with the same six ids, 130 through 135.
	 */
	private void initPendingIds() {
		pendingIds = new ArrayList<Integer>();
		pendingIds.add(130);
		pendingIds.add(131);
		pendingIds.add(132);
		pendingIds.add(133);
		pendingIds.add(134);
		pendingIds.add(135);
	}

	/**
	 * loaded changes only when the Owner preference, read through getCertificateKey, is non-empty.
	 * With an owner key but no license data in configXml, loaded becomes false. An exception is
	 * only logged and leaves loaded as it was.
	 */
	private void checkLicense() {
		try {
			if (baseGroupConfig != null && !baseGroupConfig.getCertificateKey().isEmpty()) {
				boolean enable = false;
				if (FiscalLicense.hasConfig(configXml)) {
					if (FiscalLicense.checkLicense(context, configXml)) {
						enable = true;
						LogFiles.writeLog(context, "Initializations", "License OK.");
					}
					else {
						enable = false;
						LogFiles.writeLog(context, "Initializations", "License problem. App is now on free/limited version.");
					}
				}
				loaded = enable;
			}
		} catch (Exception e) {
			LogFiles.writeLog(context, "Initializations", e.getMessage());
		}
	}

	/**
	 * Reads the configs.xml file from the app's files directory into configXml.
	 */
	private void loadConfigXml() {
		try {
			// The file read here is configs.xml, a different file from the config.xml that
			// updateBaseGroup, configContains and loadConfig use.
			File file = new File(context.getFilesDir() + File.separator + "configs.xml");
			if (file.exists()) {
				InputStream inputStream = new FileInputStream(file);
				BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					// Every line, the last one included, gets a CRLF ending.
					sb.append(line).append("\r\n");
				}
				bufferedReader.close();
				inputStream.close();
				// When the file is missing or reading fails, configXml keeps its previous value,
				// which is null on first construction.
				configXml =  sb.toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}




	/**
	 * Groups rows by an integer column, so loadProducts can find each product's child rows in one
	 * map lookup instead of one query per product. Null input gives an empty map, and rows without
	 * the column are skipped. Rows in a bucket keep their input order. For example, rows whose
	 * IdProduct values are 7, 3 and 7 give 7 → [row0, row2] and 3 → [row1].
	 */
	private HashMap<Integer, ArrayList<ContentValues>> groupByKey(ArrayList<ContentValues> rows, String column) {
		HashMap<Integer, ArrayList<ContentValues>> group = new HashMap<Integer, ArrayList<ContentValues>>();
		if (rows == null) return group;
		for (ContentValues cv : rows) {
			try {
				Integer key = cv.getAsInteger(column);
				if (key == null) continue;
				ArrayList<ContentValues> list = group.get(key);
				if (list == null) {
					list = new ArrayList<ContentValues>();
					group.put(key, list);
				}
				list.add(cv);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return group;
	}

	/**
	 * Reads every TaxClassification row. Boolean columns go through getAsBoolean, and null or
	 * unreadable values reach TaxClassEntry as null.
	 */
	private void loadTaxClassifications() {
		ArrayList<TaxClassEntry> taxClass = new ArrayList<TaxClassEntry>();
		ArrayList<ContentValues> rows = database.queryRows("TaxClassification", "");
		for (ContentValues row : rows) {
			taxClass.add(new TaxClassEntry(row.getAsInteger("IdTaxClassification"),
					row.getAsInteger("Cst"),
					row.getAsString("DescriptionCst"),
					row.getAsBoolean("indIBSCBS"),
					row.getAsBoolean("indRedBC"),
					row.getAsBoolean("indRedAliq"),
					row.getAsBoolean("indTransfCred"),
					row.getAsBoolean("indDif"),
					row.getAsBoolean("indAjusteCompet"),
					row.getAsBoolean("indIBSCBSMono"),
					row.getAsBoolean("indCredPresIBSZFM"),
					row.getAsInteger("cClassTrib"),
					row.getAsString("descriptionClassTrib"),
					row.getAsDouble("pRedIBS"),
					row.getAsDouble("pRedCBS"),
					row.getAsBoolean("indTribRegular"),
					row.getAsBoolean("indCredPresOper"),
					row.getAsBoolean("indEstornoCred"),
					row.getAsBoolean("indMonoReten"),
					row.getAsBoolean("indMonoRet"),
					row.getAsBoolean("indMonoDif"),
					row.getAsBoolean("indMonoPadrao"),
					row.getAsBoolean("indNFe"),
					row.getAsBoolean("indNFCe"),
					row.getAsBoolean("indCTe"),
					row.getAsBoolean("indCTeOS"),
					row.getAsBoolean("indBPe"),
					row.getAsBoolean("indNF3e"),
					row.getAsBoolean("indNFCom"),
					row.getAsBoolean("indNFSE"),
					row.getAsBoolean("indBPeTM"),
					row.getAsBoolean("indBPeTA"),
					row.getAsBoolean("indNFAg"),
					row.getAsBoolean("indNFSVIA"),
					row.getAsBoolean("indNFABI"),
					row.getAsBoolean("indNFGas"),
					row.getAsBoolean("indDERE")));
					}
		taxClassifications = taxClass;
	}

	/**
	 * Authenticates with the credentials from the device settings when both are set.
	 */
	private void applyXmlConfig() {
		try {
			// Authentication needs both login user and password to be non-empty.
			if (deviceSettings.getLoginUser() != null && !deviceSettings.getLoginUser().isEmpty()) {
				if (deviceSettings.getLoginPass() != null && !deviceSettings.getLoginPass().isEmpty()) {
					// The boolean result is ignored. A failed login throws, and the exception is
					// only printed. A successful login also calls refreshCashSessions as a side
					// effect.
					authenticate(deviceSettings.getLoginUser(), deviceSettings.getLoginPass());
				}}} catch (Exception e) {
					e.printStackTrace();
				}
	}

	/**
	 * Finish automatic printer initialization.
	 */
	private void finishAutoPrinterSetup() {
		// Only writes a log line. Every exit from detectAutoPrinter, on the calling thread or on
		// the worker thread, ends here.
		LogFiles.writeLog(context, "Initializations", "Checking auto pinpad configuration.");
	}

	/**
	 * Check if there is printer configuration set as AUTO (Automatic), if there is, try to search for available printers and set first available as default printer. 
	 */
	private void detectAutoPrinter() {
		//Check if there is auto printer selected on XML.
		if (deviceSettings != null && deviceSettings.getPosPrinterName() != null && !deviceSettings.getPosPrinterName().isEmpty() && deviceSettings.getPosPrinterName().equalsIgnoreCase("AUTO")) {
			// Auto setup only runs when a session exists and has no printer set yet. Otherwise it
			// goes straight to finish.
			if (deviceConfig != null && (deviceConfig.getSubtitle() == null || deviceConfig.getSubtitle().isEmpty())) {
				// Reached only when the printer name in settings is AUTO, deviceConfig exists and
				// no printer is stored in its subtitle, which loadDevices fills from the Printers
				// row.
				LogFiles.writeLog(context, "Initializations", "Auto printer detected.");
				/**
				 * Check for printers available on device MAC Address
				 */
				try {
					// The search targets this device's own identifier. The thread below captures
					// it, so a later change to the field does not affect the search in progress.
					String mac = this.macAddress;
					if (mac == null || mac.isEmpty()) {
						finishAutoPrinterSetup();
						return;
					} else {
						ArrayList<PrinterInfo> printersFound = new ArrayList<PrinterInfo>();
						// Port 30000 and request "101" are the same values searchPrinters sends
						// for a printer search.
						int port = 30000;
						String request = "101";

						// The search runs on a new thread, so detectAutoPrinter returns before any
						// printer is chosen. On this path the thread itself calls
						// finishAutoPrinterSetup.
						Thread t = new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									LogFiles.writeLog(context, "Initializations", String.format("Searching for printers on MAC Address: %s", mac));
									ServiceClient sysClient = new ServiceClient(context,mac, request, port);
									sysClient.sendTcpRequest();
									String response = sysClient.getResponse();
									if (response == null) response = "";
									sysClient.disconnect();
									LogFiles.writeLog(context, "Initializations", String.format("Finished searching for printers on MAC Address: %s", mac));
									if (!response.isEmpty()) {
										// The answer is a list of entries separated by '|'. Each
										// entry is "name=type" or "name=type=model", and any other
										// shape uses the SHARED connection type. For example,
										// "A=2|B=3=M" gives A with type 2 and B with type 3 and
										// model M.
										String[] printers = response.split("\\|");
										if (printers.length > 0) {
											for (String printer : printers) {
												if (!printer.isEmpty()) {
													LogFiles.writeLog(context, "Initializations", String.format("Printer %s found on MAC Address: %s", printer, mac));
													String[] parts = printer.split("=");
													if (parts.length == 2) {
														// A non-numeric type makes parseInt throw. That
														// leaves the loop, and the catch still calls
														// finishAutoPrinterSetup.
														printersFound.add(new PrinterInfo(parts[0], Integer.parseInt(parts[1]), "", ""));
													} else if (parts.length == 3) {
														printersFound.add(new PrinterInfo(parts[0], Integer.parseInt(parts[1]), parts[2], ""));
													} else {
														printersFound.add(new PrinterInfo(parts[0], PosConstants.SharedConnectionType.SHARED.getCode(), "", ""));
													}
												}

											}
											if (printersFound.size() > 0) {
												//Getting first available printer on list.
												PrinterInfo found = printersFound.get(0);
												//If not null, try to save it as default printer.
												if (found != null) {
													LogFiles.writeLog(context, "Initializations", String.format("Setting first printer found on device: %s.", found.getName()));
													ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();
													values.add(new ColumnValue("MACDestination", mac));
													values.add(new ColumnValue("Printer", found.getName()));
													int type = found.getConnectionType();
													String model = found.getModel();
													values.add(new ColumnValue("Type", String.valueOf(type)));
													values.add(new ColumnValue("Location", String.valueOf(model)));
													// saveDevice updates or inserts this device's
													// Printers row with the destination, name, type and
													// model, and returns the reloaded device config,
													// which replaces deviceConfig.
													deviceConfig = PosSession.getInstance(context).saveDevice(values, "Printers");
													// Pushes the newly stored printer to the service on
													// yet another thread.
													sendPrinterConfig();
												}
											} else
												LogFiles.writeLog(context, "Initializations", "Unable to set auto printer. No printers found on device.");
										} else
											LogFiles.writeLog(context, "Initializations", "Unable to set auto printer. No printers found on device.");
									} else
										LogFiles.writeLog(context, "Initializations", "Unable to set auto printer. No response from service.");
									finishAutoPrinterSetup();
								} catch (Exception e) {
									e.printStackTrace();
									finishAutoPrinterSetup();
								}
							}
						});
						t.start();
					}
				} catch (Exception e) {
					e.printStackTrace();
					finishAutoPrinterSetup();
				}
			} else {
				finishAutoPrinterSetup();
			}
		} else {
			finishAutoPrinterSetup();
		}
	}


	/**
	 * Returns true when some entry's label equals the text exactly, with case counted. Null or
	 * empty text, or an empty list, gives false. loadProducts uses it to keep each barcode in the
	 * barcode list only once.
	 */
	private boolean hasPaymentForm(String payMethod, ArrayList<IdLabel> payForms) {
		boolean contains = false;
		if (payMethod != null && !payMethod.isEmpty() && payForms.size() > 0) {
			for (IdLabel payForm : payForms) {
				if (payForm.getLabel().equals(payMethod)) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}

	/**
	 * Returns true when any option's father id equals the code. 00 is the integer zero, so code 0
	 * always gives false, and loadProducts then adds an option for every product whose father id
	 * is 0.
	 */
	private boolean hasCstCode(int code, ArrayList<ProductOption> cstTaxes) {
		boolean contains = false;
		if (code != 00 && cstTaxes.size() > 0) {
			for (ProductOption mCst : cstTaxes) {
				if (mCst.getFatherId() == code) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}

	/**
	 * Applies the series and decimal place settings found in the configuration XML.
	 */
	private void applyCustomOptions() {
		try {
			if (deviceSettings != null) {
				LogFiles.writeLog(context, "Initializations", "Checking custom options.");
				boolean save = false;
				ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();

				// Each of the three XML values applies only when it is non-zero. Each is compared
				// with a field of syncSettings, which saveSyncSettings rewrites and reloads, and
				// with a field of enterprise, which is changed in memory and queued for one
				// database update.
				if (deviceSettings.getSerieNfce() != 0) {
					LogFiles.writeLog(context, "Initializations", "Found SerieNFCe on XML.");
					if (deviceSettings.getSerieNfce() != syncSettings.getPlan()) {
						// saveSyncSettings returns the reloaded object, so the comparisons below
						// already see the new value.
						syncSettings = saveSyncSettings("PosSeries", String.valueOf(deviceSettings.getSerieNfce()));
					}
					// Needs a loaded enterprise. Without one, this line throws, and the catch
					// skips every remaining option.
					if (deviceSettings.getSerieNfce() != enterprise.getSequence()) {
						enterprise.setSequence(deviceSettings.getSerieNfce());
						save = true;
						values.add(new ColumnValue("PosSeries",String.valueOf(deviceSettings.getSerieNfce())));}}
				if (deviceSettings.getValueDecimalPlaces() != 0) {
					LogFiles.writeLog(context, "Initializations", "Found ValueDecimalPlaces on XML.");
					// ValueDecimalPlaces is compared with getCityCode, the syncSettings field that
					// holds it.
					if (deviceSettings.getValueDecimalPlaces() != syncSettings.getCityCode()) {
						syncSettings = saveSyncSettings("ValueDecimalPlaces", String.valueOf(deviceSettings.getValueDecimalPlaces()));
					}
					// On the enterprise, the value-decimals setting lives in quantity, which
					// getValueDecimalPlaces returns.
					if (deviceSettings.getValueDecimalPlaces() != enterprise.getQuantity()) {
						enterprise.setQuantity(deviceSettings.getValueDecimalPlaces());
						save = true;
						values.add(new ColumnValue("ValueDecimalPlaces",String.valueOf(deviceSettings.getValueDecimalPlaces())));
					}
				}
				if (deviceSettings.getQuantityDecimalPlaces() != 0) {
					LogFiles.writeLog(context, "Initializations", "Found QuantityDecimalPlaces on XML.");
					// QuantityDecimalPlaces is compared with getStateCode on syncSettings and with
					// getItemCount on the enterprise, which getQuantityDecimalPlaces returns.
					if (deviceSettings.getQuantityDecimalPlaces() != syncSettings.getStateCode()) {
						syncSettings = saveSyncSettings("QuantityDecimalPlaces", String.valueOf(deviceSettings.getQuantityDecimalPlaces()));
					}
					if (deviceSettings.getQuantityDecimalPlaces() != enterprise.getItemCount()) {
						enterprise.setItemCount(deviceSettings.getQuantityDecimalPlaces());
						save = true;
						values.add(new ColumnValue("QuantityDecimalPlaces",String.valueOf(deviceSettings.getQuantityDecimalPlaces())));
					}
				}
				if (deviceSettings.getDecimalPlacesMode() != 0) {
					LogFiles.writeLog(context, "Initializations", "Found DecimalPlacesMode on XML.");
					// DecimalPlacesMode is saved only to SyncSettings, under the DecimalSeparator
					// column. It has no Enterprises column.
					if (deviceSettings.getDecimalPlacesMode() != syncSettings.getType()) {
						syncSettings = saveSyncSettings("DecimalSeparator", String.valueOf(deviceSettings.getDecimalPlacesMode()));
					}
				}
				// One update writes all changed Enterprises columns together, and only when at
				// least one of them differed.
				if (save) {
					DatabaseHelper.getInstance(context).updateById(enterprise.getId(), values, "Enterprises", "IdEnterprise", false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true only when an enterprise exists, its getCfop bitmask has bit 0x100 set in NORMAL
	 * mode or bit 0x200 in DEMO mode, and its priority equals HIDE_BLOCK. Any other mode gives
	 * false. For example, 0x300 satisfies both modes and 0x100 only NORMAL. loadProducts uses the
	 * result to drop products with no stock.
	 */
	private boolean isFullyEnabled() {
		return enterprise != null
				&& (serverMode == PosConstants.ServerMode.NORMAL.getCode() ? (enterprise.getCfop() & 0x100) == 256 : serverMode == PosConstants.ServerMode.DEMO.getCode() && (enterprise.getCfop() & 0x200) == 512)
				&& enterprise.getPriority() == PosConstants.AlertMode.HIDE_BLOCK.getCode();
	}

	/**
	 * Hide Splash Screen Activity
	 */
	private void hideSplashScreen() {
		// Does nothing when no splash activity is current. The search methods call it from their
		// worker threads, and any exception is only printed.
		try {
			if (SplashScreenActivity.currentActivity != null) {
				DialogHelper.showMessage("Initializations","SplashScreen hide", Log.VERBOSE);
				SplashScreenActivity.currentActivity.finish();
				SplashScreenActivity.setForceHide(true);			
			}} catch (Exception e) {
				e.printStackTrace();
			}
	}

	/**
	 * The first call creates the session with the given context. Later calls ignore their argument
	 * and return the same object.
	 */
	public static PosSession getInstance(Context context) {
		if(instance == null) instance = new PosSession(context);
		return instance;
	}

    /**
     * Picks the code for the current sale. The candidate is the enterprise's stored code for the
     * mode (getNote for NORMAL, getCancelReason for DEMO), or "000000001". If a live POS row in
     * the same series already uses that code, the next number after the most recent row is used.
     */
    private void initPosCode(){
        LogFiles.writeLog(context,"Initilizations","Initializing PosCode...");
        String code = "000000001";
        int dataSize = 1;
        if(enterprise != null) {
            if(serverMode == PosConstants.ServerMode.NORMAL.getCode() && enterprise.getNote() != null){
                code = enterprise.getNote();
            }else if(serverMode == PosConstants.ServerMode.DEMO.getCode() && enterprise.getCancelReason() != null){
                code = enterprise.getCancelReason();
            }
            // The series is the enterprise's getSequence, which applyCustomOptions keeps equal to
            // the XML NFC-e series, or 1 when there is no enterprise.
            dataSize = enterprise.getSequence();
        }

        // Single quotes are doubled so the code cannot break out of the SQL literal
        ArrayList<ContentValues> rows = database.queryRows("POS", String.format("WHERE IdEnterprise = %d AND Type = %d AND Status <> 9999 AND Code = '%s' AND Series = %d", enterpriseId, serverMode, code.replace("'", "''"), dataSize));
        // A taken code is cleared so the branches below build a new one. If serverMode matches
        // neither mode, nothing refills it and the sale gets an empty code.
        if(rows.size() > 0) code = "";
        if(code.isEmpty()) {
            if (serverMode == PosConstants.ServerMode.NORMAL.getCode()) {
                int number = 0;
                try {
                    // A first query checks that the series has any live rows. Only then is the
                    // code of the row with the highest IdPos read.
                    rows = database.queryRows("POS", String.format("WHERE IdEnterprise = %d AND Type = %d AND Status <> 9999 AND Series = %d", enterpriseId, PosConstants.ServerMode.NORMAL.getCode(), dataSize));
                    if (rows.size() > 0) {
                        rows = database.rawQueryRows(String.format("SELECT Code FROM POS WHERE IdEnterprise = %d AND Type = %d AND Status <> 9999 AND Series = %d ORDER BY IdPos DESC LIMIT 1", enterpriseId, PosConstants.ServerMode.NORMAL.getCode(), dataSize));
                        if (rows != null && rows.size() > 0) {
                            // The stored code is parsed as a number. A non-numeric code throws,
                            // leaves number at 0 and so yields 1. For example, a last code of
                            // "000000041" gives 42.
                            int posCode = Integer.parseInt(rows.get(0).getAsString("Code"));
                            number = ++posCode; // On atualiza o número
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An empty series, or a failed lookup, starts the numbering at 1.
                if (number == 0) number++;

                // Zero-padded to nine digits, so 42 becomes "000000042". Numbers wider than nine
                // digits print unpadded.
                code = String.format("%09d", number);
            } else if (serverMode == PosConstants.ServerMode.DEMO.getCode()) {
                int number = 0;
                try {
                    rows = database.queryRows("POS", String.format("WHERE IdEnterprise = %d AND Type = %d AND Status <> 9999 AND Series = %d", enterpriseId, PosConstants.ServerMode.DEMO.getCode(), dataSize));
                    if (rows.size() > 0) {
                        rows = database.rawQueryRows(String.format("SELECT Code FROM POS WHERE IdEnterprise = %d AND Type = %d AND Status <> 9999 AND Series = %d ORDER BY IdPos DESC LIMIT 1", enterpriseId, PosConstants.ServerMode.DEMO.getCode(), dataSize));
                        if (rows != null && rows.size() > 0) {
                            int posCode = Integer.parseInt(rows.get(0).getAsString("Code"));
                            int value = ++posCode; // On atualiza o número
                            number = value;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (number == 0) number++;

                code = String.format("%09d", number);
            }
        }
        LogFiles.writeLog(context,"Initializations",String.format("PosSeries: %s",dataSize));
        LogFiles.writeLog(context,"Initializations",String.format("PosCode: %s",code));
        // Needs an existing sale. initializeSale creates one before calling this.
        sale.setCode(code);
        sale.setSeries(dataSize);
    }

    /**
     * Reads each summary's image from the images folder under the app's files directory, named
     * <message>_<enterpriseId>.png, and stores the bytes as the summary's signature. Items without
     * a file are skipped. shutdown does not wait, so images keep arriving after this method and
     * loadProducts have returned.
     */
    private void loadProductImages(ArrayList<TransactionResponse> items){
        LogFiles.writeLog(context,"Initializations","Loading products image...");
        if(items == null || items.isEmpty()) return;
        // Cria um pool de threads (de acordo com a quantidade de núcleos do dispositivo)
        int numThreads = Math.min(4, Runtime.getRuntime().availableProcessors()); // Máximo de 4 threads
        // For example, a device with 8 processors gets 4 threads and one with 2 gets 2.
        ExecutorService executor = Executors.newFixedThreadPool(numThreads);
        for (final TransactionResponse item : items) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        String filePath = context.getFilesDir() + "/images/" + item.getMessage() + "_" + enterpriseId + ".png";
                        File file = new File(filePath);
                        if (!file.exists()) return;
                        byte[] array = readFileBytes(file);
                        if (array != null) {
                            synchronized (item) { // Garante segurança na atualização do item
                                item.setSignature(array);
                                // The callback runs on a pool thread. UI updates in it must be
                                // posted to the main thread by the listener.
                                if (callback != null) callback.onImageLoaded(item.getCode(), array);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        // Encerra o executor após a conclusão das tarefas
        executor.shutdown();
    }

    private String escapeXmlInQuotes(String xml) {
        String unescapedValues = xml;
        try {
            // Usando regex para encontrar cada valor entre aspas e escapar < e > dentro dele
            Pattern pattern = Pattern.compile("\"([^\"]*)\"");
            Matcher matcher = pattern.matcher(unescapedValues);
            while (matcher.find()) {
                // group(0) includes the surrounding quotes, so only quoted text is touched.
                // Example: a="x<y" becomes a="x&lt;y".
                String value = matcher.group(0);
                if(value != null && !value.isEmpty()) {
                    String escapedValues = value.replace("<", "&lt;").replace(">", "&gt;");
                    // replace swaps every occurrence of that quoted text in the whole string, so a
                    // repeated value is escaped on its first match. The matcher keeps scanning the
                    // original, unescaped text.
                    unescapedValues = unescapedValues.replace(value, escapedValues);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // If an exception occurs, the string returned holds only the replacements made before it.
        return unescapedValues;
    }

    /**
     * Returns null for a null or missing file and after any read error. Otherwise it returns the
     * whole content.
     */
    private byte[] readFileBytes(File file) {
        if (file == null || !file.exists()) return null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[8192]; // Buffer maior para eficiência
            int bytesRead;
            // Copies in 8 KiB chunks until read returns -1 at end of file.
            while ((bytesRead = bis.read(buffer)) != -1)
                bos.write(buffer, 0, bytesRead);
            // The finally block still closes both streams after the array has been produced.
            return bos.toByteArray();
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            try {
                if (bis != null) bis.close();
                bos.close();
            } catch (IOException e) { /* Ignorar */ }
        }
        return null;
    }

    /**
     * For the active payment method with the given id, appends to the caller's list every
     * CASH-type bank account linked to it. A link is either the method's direct bank id or a code
     * from the comma-separated list configured under XML/BANKCODE for its bank code. An id already
     * in the list is not added again. An exception stops the scan, and the list keeps what was
     * added.
     */
    private void addCashAccounts(int accountId, ArrayList<Product> cashAccounts) {
        try {
            for (PaymentMethod acc : paymentConditions) {
                if (acc.isActive() && acc.getId() == accountId) {
                    // A bank id of 0 means the method has no direct link.
                    if (acc.getBankId() != 0) {
                        for (BankEntry cash : bankAccounts) {
                            if (cash.getType() == PosConstants.CashType.CASH.getCode() && cash.getId() == acc.getBankId()) {
                                Product obj = new Product(cash.getId(), cash.getDescription());
                                boolean exists = false;
                                for (Product temp : cashAccounts) {
                                    // The Product code holds the bank account id, so duplicates
                                    // are detected by id.
                                    if (temp.getCode() == obj.getCode()) {
                                        exists = true;
                                        break;
                                    }
                                }
                                if (!exists) cashAccounts.add(obj);
                            }
                        }
                    }
                    if (acc.getBankCode() != null && !acc.getBankCode().isEmpty()) {
                        String xml = XmlValueReader.selectValue(context, "XML/BANKCODE", acc.getBankCode());
                        if (!xml.isEmpty()) {
                            // A configured value such as "01, 02" is split on commas and each part
                            // trimmed, giving the codes 01 and 02.
                            String[] values = xml.split(",");
                            if (values.length > 0) {
                                for (String value : values) {
                                    value = value.trim();
                                    if (!value.isEmpty()) {
                                        for (BankEntry cash : bankAccounts) {
                                            if (cash.getType() == PosConstants.CashType.CASH.getCode() && cash.getCode().equals(value)) {
                                                Product obj = new Product(cash.getId(), cash.getDescription());
                                                boolean exists = false;
                                                for (Product temp : cashAccounts) {
                                                    if (temp.getCode() == obj.getCode()) {
                                                        exists = true;
                                                        break;
                                                    }
                                                }
                                                if (!exists) cashAccounts.add(obj);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads every Aliquots row: one origin per row and one rate per state column plus EX. Null
     * cells reach AliquotEntry as null. The table is not filtered by enterprise.
     */
    private void loadAliquots(){
        ArrayList<AliquotEntry> lst = new ArrayList<>();
        for (ContentValues row : database.queryRows("Aliquots","")) {
            AliquotEntry obj = new AliquotEntry(row.getAsInteger("IdAliquot"), row.getAsString("Origin"),
                    row.getAsDouble("AC"), row.getAsDouble("AL"),
                    row.getAsDouble("AM"), row.getAsDouble("AP"),
                    row.getAsDouble("BA"), row.getAsDouble("CE"),
                    row.getAsDouble("DF"), row.getAsDouble("ES"),
                    row.getAsDouble("GO"), row.getAsDouble("MA"),
                    row.getAsDouble("MT"), row.getAsDouble("MS"),
                    row.getAsDouble("MG"), row.getAsDouble("PA"),
                    row.getAsDouble("PB"), row.getAsDouble("PR"),
                    row.getAsDouble("PE"), row.getAsDouble("PI"),
                    row.getAsDouble("RN"), row.getAsDouble("RS"),
                    row.getAsDouble("RJ"), row.getAsDouble("RO"),
                    row.getAsDouble("RR"), row.getAsDouble("SC"),
                    row.getAsDouble("SP"), row.getAsDouble("SE"),
                    row.getAsDouble("TO"), row.getAsDouble("EX"));
            lst.add(obj);
        }
        aliquots = lst;
    }

    /**
     * Same layout as loadAliquots, except that each row is keyed by NCM instead of by origin.
     */
    private void loadAliquotsFcp(){
        ArrayList<AliquotFcpEntry> lst = new ArrayList<>();
        for (ContentValues row : database.queryRows("AliquotsFCP","")) {
            AliquotFcpEntry obj = new AliquotFcpEntry(row.getAsInteger("IdAliquotFCP"), row.getAsInteger("NCM"),
                    row.getAsDouble("AC"), row.getAsDouble("AL"),
                    row.getAsDouble("AM"), row.getAsDouble("AP"),
                    row.getAsDouble("BA"), row.getAsDouble("CE"),
                    row.getAsDouble("DF"), row.getAsDouble("ES"),
                    row.getAsDouble("GO"), row.getAsDouble("MA"),
                    row.getAsDouble("MT"), row.getAsDouble("MS"),
                    row.getAsDouble("MG"), row.getAsDouble("PA"),
                    row.getAsDouble("PB"), row.getAsDouble("PR"),
                    row.getAsDouble("PE"), row.getAsDouble("PI"),
                    row.getAsDouble("RN"), row.getAsDouble("RS"),
                    row.getAsDouble("RJ"), row.getAsDouble("RO"),
                    row.getAsDouble("RR"), row.getAsDouble("SC"),
                    row.getAsDouble("SP"), row.getAsDouble("SE"),
                    row.getAsDouble("TO"), row.getAsDouble("EX"));
            lst.add(obj);
        }
        aliquotsFcp = lst;
    }

    /**
     * Always replaces baseGroupConfig with a new object. The preference keys map onto setters with
     * different names, and other methods read them back through the matching getters. For example,
     * BaseGroupCode is read back with getTaxId and VolumeMensal with getNumberingSeries.
     */
    private void loadFiscalConfig(){
        baseGroupConfig = new CompanySettings();
        SharedPreferences preferences = context.getSharedPreferences("app.config", Context.MODE_PRIVATE);
        if(preferences != null) {
            baseGroupConfig.setCertificateKey(preferences.getString("Owner", ""));
            baseGroupConfig.setAddress(preferences.getString("CupomValorMaximoMensal", ""));
            baseGroupConfig.setFantasyName(preferences.getString("CupomValorMaximoAnual", ""));
            baseGroupConfig.setNumberingSeries(preferences.getString("VolumeMensal", ""));
            baseGroupConfig.setName(preferences.getString("VolumeAnual", ""));
            baseGroupConfig.setCertificatePath(preferences.getString("UFsResponsavelTecnico", ""));
            // TipoAmbiente defaults to 2, the port to 587 and SSL to false when those preferences
            // were never saved.
            baseGroupConfig.setZipCode(preferences.getInt("TipoAmbiente", 2));
            baseGroupConfig.setTaxId(preferences.getString("BaseGroupCode", ""));
            baseGroupConfig.setCity(preferences.getString("EmailServer", ""));
            baseGroupConfig.setRegime(preferences.getInt("EmailPort", 587));
            baseGroupConfig.setPhone(preferences.getString("EmailAccount", ""));
            baseGroupConfig.setEmail(preferences.getString("EmailPassword", ""));
            baseGroupConfig.setActive(preferences.getBoolean("EmailSSL", false));
            // environment follows the stored TipoAmbiente, so updateOperationMode sees the
            // preference rather than the constructor's default.
            environment = baseGroupConfig.getZipCode();
        }
    }

    /**
     * Reads five columns of every CFOP row. The indNFe and indStock indicators stay integers here.
     */
    private void loadCfops() {
        ArrayList<OperationNature> list = new ArrayList<>();
        ArrayList<ContentValues> rows = database.rawQueryRows(String.format("SELECT Cfop, Resume, Type, indNFe, indStock FROM %s","CFOP"));
        for (ContentValues row : rows) {
            OperationNature item = new OperationNature(row.getAsInteger("Cfop"), row.getAsString("Resume"),
                    row.getAsInteger("Type"), row.getAsInteger("indNFe"),
                    row.getAsInteger("indStock"));
            list.add(item);
        }
        cfops = list;
    }

    /**
     * ICMS, Normal and Simple become booleans that are true only for the value 1. FCPXML is kept
     * as text.
     */
    private void loadCsts(){
        ArrayList<TaxRuleEntry> list = new ArrayList<>();
        ArrayList<ContentValues> rows = database.rawQueryRows(String.format("SELECT Cst, ICMS, Normal, Simple, FCPXML FROM %s","CST"));
        for (ContentValues row : rows){
            TaxRuleEntry item = new TaxRuleEntry(row.getAsInteger("Cst"), row.getAsInteger("ICMS") == 1, row.getAsInteger("Normal") == 1, row.getAsInteger("Simple") == 1, row.getAsString("FCPXML"));
            list.add(item);
        }
        csts = list;
    }

    /**
     * With a non-empty code, an existing BaseGroupCode tag has its content replaced through a
     * regular expression. Otherwise a new tag is inserted right after the opening ProductWindow
     * tag. Without either tag, or with an empty code, the text comes back unchanged. For example,
     * content 10 with code 20 becomes content 20.
     */
    private String updateBaseGroupInXml(String xml, String baseGroupCode) {
        try {
            if (!baseGroupCode.isEmpty()) {
                LogFiles.writeLog(context,"Initializations", String.format("Updating base group: %s in XML.", baseGroupCode));
                // Verifica se a tag já existe
                if (xml.contains("<BaseGroupCode>")) {
                    // Substitui o valor existente da tag
                    xml = xml.replaceAll("(<BaseGroupCode>)[^&]*(</BaseGroupCode>)", "$1" + baseGroupCode + "$2");
                } else {
                    // Insere a tag no local correto
                    xml = xml.replace("<ProductWindow>", String.format("<ProductWindow>\n\t\t<BaseGroupCode>%s</BaseGroupCode>", baseGroupCode));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xml;
    }

    /**
     * Reads every ErrorCodes row. Offline becomes true only for the value 1.
     */
    private void loadErrorCodes() {
        ArrayList<ErrorCodeEntry> list = new ArrayList<>();
        for (ContentValues row : database.queryRows("ErrorCodes","")) {
            ErrorCodeEntry obj = new ErrorCodeEntry(row.getAsInteger("IdErrorCode"),row.getAsInteger("ErrorCode"), row.getAsString("Error"), row.getAsString("Solution"), row.getAsInteger("Offline") == 1, row.getAsInteger("Document"), row.getAsInteger("Action"));
            list.add(obj);
        }
        errorCodes = list;
    }

    /**
     * Every flag column becomes true only for the value 1, one per state plus vICMS, vFCP and EX.
     */
    private void loadFcpUfs(){
        ArrayList<FcpUfEntry> list = new ArrayList<>();
        for (ContentValues row : database.queryRows("FCPUF","")) {
            FcpUfEntry obj = new FcpUfEntry(row.getAsInteger("IdFcpUf"), row.getAsString("Origin"),
                    row.getAsInteger("vICMS") == 1, row.getAsInteger("vFCP") == 1,
                    row.getAsInteger("AC") == 1, row.getAsInteger("AL") == 1,
                    row.getAsInteger("AM") == 1, row.getAsInteger("AP") == 1,
                    row.getAsInteger("BA") == 1, row.getAsInteger("CE") == 1,
                    row.getAsInteger("DF") == 1, row.getAsInteger("ES") == 1,
                    row.getAsInteger("GO") == 1, row.getAsInteger("MA") == 1,
                    row.getAsInteger("MT") == 1, row.getAsInteger("MS") == 1,
                    row.getAsInteger("MG") == 1, row.getAsInteger("PA") == 1,
                    row.getAsInteger("PB") == 1, row.getAsInteger("PR") == 1,
                    row.getAsInteger("PE") == 1, row.getAsInteger("PI") == 1,
                    row.getAsInteger("RN") == 1, row.getAsInteger("RS") == 1,
                    row.getAsInteger("RJ") == 1, row.getAsInteger("RO") == 1,
                    row.getAsInteger("RR") == 1, row.getAsInteger("SC") == 1,
                    row.getAsInteger("SP") == 1, row.getAsInteger("SE") == 1,
                    row.getAsInteger("TO") == 1, row.getAsInteger("EX") == 1);
            list.add(obj);
        }
        fcpUfs = list;
    }

    /**
     * Builds a tree at most six levels deep. Children below level six are dropped. Invalid JSON
     * leaves an empty list, and groupTree is always replaced.
     */
    private void parseGroupTree(String json) {
        ArrayList<TreeNode> list = new ArrayList<>();
        try {
            JSONArray array1 = new JSONArray(json);
            for (int i = 0; i < array1.length(); i++) {
                JSONObject object1 = array1.optJSONObject(i);

                // ## Nível 1: Raiz ##
                int title1 = object1.optInt("id", 0);
                if (title1 != 0) {

                    // ## Nível 2 ##
                    ArrayList<TreeNode> subTitles1 = new ArrayList<>();
                    JSONArray array2 = object1.optJSONArray("children");
                    if (array2 != null) {
                        for (int j = 0; j < array2.length(); j++) {
                            JSONObject object2 = array2.optJSONObject(j);
                            int title2 = object2.optInt("id", 0);
                            if (title2 != 0) {

                                // ## Nível 3 ##
                                ArrayList<TreeNode> subTitles2 = new ArrayList<>();
                                JSONArray array3 = object2.optJSONArray("children");
                                if (array3 != null) {
                                    for (int k = 0; k < array3.length(); k++) {
                                        JSONObject object3 = array3.optJSONObject(k);
                                        int title3 = object3.optInt("id", 0);
                                        if (title3 != 0) {

                                            // ## Nível 4 ##
                                            ArrayList<TreeNode> subTitles3 = new ArrayList<>();
                                            JSONArray array4 = object3.optJSONArray("children");
                                            if (array4 != null) {
                                                for (int l = 0; l < array4.length(); l++) {
                                                    JSONObject object4 = array4.optJSONObject(l);
                                                    int title4 = object4.optInt("id", 0);
                                                    if (title4 != 0) {

                                                        // ## Nível 5 ##
                                                        ArrayList<TreeNode> subTitles4 = new ArrayList<>();
                                                        JSONArray array5 = object4.optJSONArray("children");
                                                        if (array5 != null) {
                                                            for (int m = 0; m < array5.length(); m++) {
                                                                JSONObject object5 = array5.optJSONObject(m);
                                                                int title5 = object5.optInt("id", 0);
                                                                if (title5 != 0) {

                                                                    // ## Nível 6 ##
                                                                    ArrayList<TreeNode> subTitles5 = new ArrayList<>();
                                                                    JSONArray array6 = object5.optJSONArray("children");
                                                                    if (array6 != null) {
                                                                        for (int n = 0; n < array6.length(); n++) {
                                                                            // Level-six nodes become leaves with empty child
                                                                            // lists, and their own children are never read. For
                                                                            // example, input of the form
                                                                            // [{"id":5,"children":[{"id":0,"children":[{"id":9}]}]}]
                                                                            // gives node 5 with no children.
                                                                            int title6 = array6.optJSONObject(n).optInt("id", 0);
                                                                            if (title6 != 0) {
                                                                                subTitles5.add(new TreeNode(title6, new ArrayList<>()));
                                                                            }
                                                                        }
                                                                    }

                                                                    subTitles4.add(new TreeNode(title5, subTitles5));
                                                                }
                                                            }
                                                        }

                                                        subTitles3.add(new TreeNode(title4, subTitles4));
                                                    }
                                                }
                                            }

                                            subTitles2.add(new TreeNode(title3, subTitles3));
                                        }
                                    }
                                }

                                subTitles1.add(new TreeNode(title2, subTitles2));
                            }
                        }
                    }

                    // Each top-level node is added only after its whole subtree is built, so a
                    // failure inside one drops that node but keeps the nodes finished before it.
                    list.add(new TreeNode(title1, subTitles1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        groupTree = list;
    }

    /**
     * Fills bankAccounts with this enterprise's bank rows only while the list is empty. Call it after
     * enterpriseId is set, or the list keeps another enterprise's banks until it is cleared.
     */
    public void loadBanks() {
        // initialize replaces bankAccounts with an empty list before calling this, which is what
        // forces a reload from the database.
        if (this.bankAccounts.size() == 0) {
            ArrayList<ContentValues> banks = database.queryRows("Banks",
                    String.format("WHERE %s = %d", "IdEnterprise", this.enterpriseId));
            for (ContentValues value : banks) {
                BankEntry bank = new BankEntry(
                    value.getAsInteger("IdBank"),
                    value.getAsString("Code"),
                    value.getAsString("Description"),
                    value.getAsInteger("IdEnterprise"),
                    value.getAsString("BankCode"),
                    value.getAsString("Office"),
                    value.getAsString("Account"),
                    value.getAsInteger("PaymentLimit"),
                    value.getAsString("Notes"),
                    value.getAsString("Certificate"),
                    value.getAsByteArray("CertificateFile"),
                    value.getAsString("CertificateKey"),
                    value.getAsByteArray("CertificateKeyFile"),
                    value.getAsInteger("Type"));
                this.bankAccounts.add(bank);
            }
        }
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public Invoice getEnterprise() {
        return this.enterprise;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getEnterpriseId() {
        return this.enterpriseId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getEnterpriseName() {
        return this.enterpriseName;
    }

    /**
     * Rebuilds cashAmounts and the selected cash id from the enterprise's cash records, closing or
     * flagging open cashes according to the configured close mode. deviceSettings, paymentConditions,
     * bankAccounts and cashRecords must be non-null.
     */
    public void refreshCashSessions() {
        try {
            // Variaveis auxiliares.
            this.cashId = 0;
            this.bankMatched = false;

            // Carregar informacoes.
            if (this.cashRecords.size() == 0) {
                // Cash rows are read only while cashRecords is empty. Later calls reuse the
                // in-memory records, including the changes made below.
                ArrayList<ContentValues> cashes = this.database.queryRows("Cash",
                        String.format("WHERE %s = %d", "IdEnterprise", this.enterpriseId));
                if (cashes != null && cashes.size() > 0) {
                    for (ContentValues value : cashes) {
                        DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                        CashRecord cash = new CashRecord(
                            value.getAsInteger("IdCash"),
                            value.getAsDouble("Value"),
                            value.getAsInteger("CashStatus") == 1,
                            value.getAsInteger("IdUser"),
                            value.getAsInteger("IdEnterprise"),
                            value.getAsString("OpenDate") != null ?
                                    (value.getAsString("OpenDate").equals("0") ? null : df.parse(value.getAsString("OpenDate"))) : null,
                            value.getAsString("CloseDate") != null ?
                                    (value.getAsString("CloseDate").equals("0") ? null : df.parse(value.getAsString("CloseDate"))) : null,
                            value.getAsInteger("Payment"),
                            value.getAsInteger("CashId"));

                        this.cashRecords.add(cash);
                    }
                }
            }

            // Pending amounts are rebuilt from scratch on every call, while cashRecords is loaded
            // only once.
            this.cashAmounts = new ArrayList<CashAmount>();

            // Recuperar configuracoes.
            int closeCashMode = this.deviceSettings.getOpenCloseMode();
            // In the blind modes, reported totals are forced to 0.0. Closing on refresh happens in
            // AUTO_CLOSE_VISIBLE and AUTO_CLOSE_BLIND. The overdue check applies in
            // DAILY_CLOSE_BLIND, and in DAILY_CLOSE_VISIBLE only when the license is loaded.
            boolean closeOpenCashesBlind = (closeCashMode == PosConstants.CloseMode.AUTO_CLOSE_BLIND.getCode() ||
                    closeCashMode == PosConstants.CloseMode.MANUAL_CLOSE_BLIND.getCode() ||
                    closeCashMode == PosConstants.CloseMode.DAILY_CLOSE_BLIND.getCode());
            boolean closeOpenCashesVisible = (closeCashMode == PosConstants.CloseMode.AUTO_CLOSE_VISIBLE.getCode() ||
                    closeCashMode == PosConstants.CloseMode.AUTO_CLOSE_BLIND.getCode());
            boolean mustCloseYesterday = (this.loaded && closeCashMode == PosConstants.CloseMode.DAILY_CLOSE_VISIBLE.getCode()) ||
                    (closeCashMode == PosConstants.CloseMode.DAILY_CLOSE_BLIND.getCode());

            // Fechar caixas em aberto.
            Date now = new Date(System.currentTimeMillis());
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            // This pass closes open records of any enterprise or user held in cashRecords, not
            // only the current ones.
            if (closeOpenCashesVisible) {
                for (CashRecord cash : this.cashRecords) {
                    // An open record is closed when it opened before now, both in memory and in
                    // its Cash row.
                    if (cash.isCashStatus() && cash.getOpenDate().compareTo(now) < 0) {
                        cash.setCashStatus(false);
                        cash.setCloseDate(now);

                        ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();
                        values.add(new ColumnValue("CashStatus", cash.isCashStatus() ? "1" : "0"));
                        values.add(new ColumnValue("CloseDate", df.format(cash.getCloseDate())));
                        this.database.updateById(cash.getIdCash(), values, "Cash", "IdCash", true);
                    }
                }
            }

            // Montar contas de caixa.
            this.cashAccounts = new ArrayList<Product>();
            // cashAccounts is rebuilt from each payment method's cash accounts. Its size drives the
            // single-account and default-cash steps below.
            for (PaymentMethod method : this.paymentConditions) {
                // Each payment method contributes its linked CASH-type accounts, and
                // addCashAccounts skips an account that is already listed.
                this.addCashAccounts(method.getId(), this.cashAccounts);
            }
            // hasCashAccounts records whether any cash account exists. When it is false, the
            // default-cash step at the end reopens or creates a record.
            boolean hasCashAccounts = this.cashAccounts.size() > 0;
            int fixedCashId = 0;
            // fixedCashId is set only when exactly one cash account exists. With none or several it
            // stays 0 unless the XML bank code below matches.
            if (this.cashAccounts.size() == 1)
            {
                fixedCashId = this.cashAccounts.get(0).getCode();
                this.cashId = fixedCashId;
            }
            else
            {
                fixedCashId = 0;
            }

            // Armazenado no XML.
            String result = XmlValueReader.selectValue(this.context, "XML/BANKCODE", this.bankKey);
            // A non-blank configured bank code overrides fixedCashId and cashId. It uses the
            // first CASH-type account whose code matches the trimmed value exactly, and bankMatched
            // marks that the override happened.
            if (result != null && !result.isEmpty()) {
                result = result.trim();

                if (!result.isEmpty()) {
                    for (int i = 0; i < this.bankAccounts.size(); i++) {
                        BankEntry account = this.bankAccounts.get(i);
                        if (account.getCode().equals(result) && account.getType() == PosConstants.CashType.CASH.getCode()) {
                            this.cashId = account.getId();
                            fixedCashId = account.getId();
                            this.bankMatched = true;
                            break;
                        }
                    }
                }
            }
            boolean cashSelected = fixedCashId != 0;
            int cashId = cashSelected ? fixedCashId : 0;

            // Montar caixas em memoria.
            for (PaymentMethod method : this.paymentConditions) {
                // getBankIds receives the method id and compares it with each condition's getType,
                // returning the CASH-type bank ids those conditions link to.
                for (int bankId : this.getBankIds(method.getId())) {
                    for (CashRecord cash : this.cashRecords) {
                        // A record counts only when its enterprise, payment method, user and cash
                        // id all match the current loop values.
                        if (cash.getIdEnterprise() == this.enterpriseId && cash.getPayment() == method.getId() && cash.getIdUser() == this.userId && cash.getCashId() == bankId) {
                            // When there is no single account and no XML match, the first matching
                            // record's CashId becomes the selected cash id. The iteration order of
                            // paymentConditions, getBankIds and cashRecords therefore decides which one it is.
                            if (cashId == 0) {
                                cashId = cash.getCashId();
                                cashSelected = true;
                            }

                            double total;
                            // The blind modes hide the stored value, so both the close log and the
                            // pending amount carry 0.0.
                            if (closeOpenCashesBlind) {
                                total = 0.0d;
                            } else {
                                total = cash.getValue();
                            }

                            if (cash.isCashStatus()) {
                                if (closeOpenCashesVisible) {
                                    cash.setCashStatus(false);
                                    cash.setCloseDate(now);

                                    ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();
                                    values.add(new ColumnValue("CashStatus", cash.isCashStatus() ? "1" : "0"));
                                    values.add(new ColumnValue("CloseDate", df.format(cash.getCloseDate())));
                                    // Closing writes the Cash row first, then a POSLogs entry with
                                    // the total, a zero balance, the CLOSE_CASH status and the
                                    // user name in its Email column.
                                    this.database.updateById(cash.getIdCash(), values, "Cash", "IdCash", true);

                                    ArrayList<ColumnValue> values2 = new ArrayList<ColumnValue>();
                                    values2.add(new ColumnValue("Date", cash.getCloseDate() != null ? df.format(cash.getCloseDate()) : df.format(now)));
                                    values2.add(new ColumnValue("Email", this.userName));
                                    values2.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                                    values2.add(new ColumnValue("Type", String.valueOf(PosConstants.ReportType.CASH.getCode())));
                                    values2.add(new ColumnValue("Total", String.valueOf(total)));
                                    values2.add(new ColumnValue("Balance", "0"));
                                    values2.add(new ColumnValue("Status", String.valueOf(PosConstants.LogType.CLOSE_CASH.getCode())));
                                    values2.add(new ColumnValue("Payment", String.valueOf(cash.getPayment())));
                                    this.database.insertGetSequence(values2, "POSLogs", true);
                                }

                                if (mustCloseYesterday) {
                                    // Whole days come from integer division by the milliseconds in
                                    // a day. A cash opened 30 hours ago gives 1 and is flagged as
                                    // overdue; one opened 23 hours ago gives 0.
                                    int diffDays = (int)((now.getTime() - cash.getOpenDate().getTime()) / 86400000L);
                                    if (diffDays >= 1) {
                                        this.hasOverdueCash = true;
                                    }
                                }
                            }

                            // Only records for the one selected cash id, cashId, become pending
                            // items. Matches for other bank ids are still checked and closed, but
                            // they are not listed.
                            if (cashSelected && cashId == bankId) {
                                // For example, with a selected cash id of 4, a record for bank 4
                                // and payment method 2 adds the amount (4, 2, total), and a record
                                // for bank 5 adds nothing.
                                this.cashAmounts.add(new CashAmount(bankId, method.getId(), total));
                            }
                        }
                    }
                }
            }

            // cashSelected is still false only when no record matched above. This falls back to the
            // first bank id from getBankIds, with a zero total for every method that lists it.
            if (cashSelected == false && cashAmounts.size() == 0) {
                for (PaymentMethod method : this.paymentConditions) {
                    for (int bankId : this.getBankIds(method.getId())) {
                        if (cashId == 0) {
                            // The first bank id met becomes the selected cash, so the order of
                            // paymentConditions decides the fallback.
                            cashId = bankId;
                            cashSelected = true;
                        }

                        if (cashSelected && cashId == bankId) {
                            // Fallback amounts are always zero because no record supplied a value.
                            this.cashAmounts.add(new CashAmount(bankId, method.getId(), 0));
                        }
                    }
                }
            }

            // Vinculo entre contas bancarias e caixas.
            if (fixedCashId != 0) {
                // Active methods of this enterprise that point at bank fixedCashId are linked
                // first.
                ArrayList<PaymentMethod> methods = new ArrayList<PaymentMethod>();

                for (PaymentMethod method : this.paymentConditions) {
                    if (method.getBankId() == fixedCashId && method.getIdEnterprise() == this.enterpriseId && method.isActive()) {
                        methods.add(method);
                    }
                }

                // Only the first CASH-type account with id fixedCashId is used. The break ends the
                // search after it, even if no method was added.
                for (BankEntry account : this.bankAccounts) {
                    if (account.getId() == fixedCashId && account.getIdEnterprise() == this.enterpriseId && account.getType() == PosConstants.CashType.CASH.getCode()) {
                        for (PaymentMethod method2 : this.paymentConditions) {
                            if (method2.getIdEnterprise() == this.enterpriseId && method2.getBankCode() != null && !method2.getBankCode().isEmpty() && method2.isActive()) {
                                String cashXml = XmlValueReader.selectValue(this.context, "XML/BANKCODE", method2.getBankCode());
                                if (!cashXml.isEmpty()) {
                                    String[] split = cashXml.split(",");
                                    if (split.length > 0) {
                                        for (String bankCode : split) {
                                            bankCode = bankCode.trim();
                                            if (!bankCode.isEmpty() && bankCode.equals(account.getCode())) {
                                                boolean found = false;
                                                for (PaymentMethod method3 : methods) {
                                                    if (method3.getId() == method2.getId()) {
                                                        found = true;
                                                        break;
                                                    }
                                                }

                                                if (!found) {
                                                    methods.add(method2);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                }

                for (PaymentMethod method3 : methods) {
                    boolean exists = false;
                    // Adds a zero-total pending item for each linked method not already paired
                    // with bank fixedCashId.
                    for (CashAmount item : this.cashAmounts) {
                        if (item.getBankId() == fixedCashId && item.getPaymentMethodId() == method3.getId()) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        this.cashAmounts.add(new CashAmount(fixedCashId, method3.getId(), 0));
                    }
                }
            }

            // Without a fixed account, the selected cash id follows the one chosen while building
            // pending items.
            if (fixedCashId == 0 && this.cashAmounts.size() > 0) {
                // When a fixed account exists, cashId was already set above and is left unchanged
                // here.
                this.cashId = cashId;
            }

            // Abrir caixa padrao.
            if (hasCashAccounts == false) {
                boolean hasCash = false;
                for (CashRecord cash : this.cashRecords) {
                    if (cash.getIdEnterprise() == this.enterpriseId && cash.getIdUser() == this.userId) {
                        hasCash = true;

                        // Every record of this enterprise and user is reopened with value 0,
                        // payment 0 and cash id 0, in memory and in its Cash row.
                        cash.setCashStatus(true);
                        cash.setValue(0.0d);
                        cash.setOpenDate(now);
                        cash.setIdEnterprise(this.enterpriseId);
                        cash.setIdUser(this.userId);
                        cash.setPayment(0);
                        cash.setCashId(0);

                        ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();
                        values.add(new ColumnValue("CashStatus", cash.isCashStatus() ? "1" : "0"));
                        values.add(new ColumnValue("Value", "0"));
                        values.add(new ColumnValue("OpenDate", df.format(cash.getOpenDate())));
                        values.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                        values.add(new ColumnValue("IdUser", String.valueOf(this.userId)));
                        values.add(new ColumnValue("Payment", "0"));
                        values.add(new ColumnValue("CashId", "0"));
                        this.database.updateById(cash.getIdCash(), values, "Cash", "IdCash", true);
                    }
                }

                // This new record lives only in cashRecords; nothing in this method inserts it
                // into the Cash table.
                if (!hasCash) {
                    CashRecord cash = new CashRecord();
                    cash.setCashStatus(true);
                    cash.setValue(0.0d);
                    cash.setOpenDate(now);
                    cash.setIdEnterprise(this.enterpriseId);
                    cash.setIdUser(this.userId);
                    cash.setPayment(0);
                    cash.setCashId(0);
                    this.cashRecords.add(cash);
                }
            }
        } catch (Exception ex) {
            // Any exception stops the refresh midway, including a ParseException while loading
            // rows. cashAmounts may then be empty, and some records may already be closed in the
            // database.
            ex.printStackTrace();
        }
    }

    /**
     * Writes a non-empty base group to three places in turn: deviceSettings and the Settings
     * table, then the BaseGroupCode preference together with baseGroupConfig, then config.xml.
     * Each stage has its own catch, so a failure in the preferences stage still lets the file be
     * updated. A null or empty argument only writes the log line.
     */
    public void updateBaseGroup(String productGroup) {
        try {
            LogFiles.writeLog(this.context, "Initializations", String.format("Updating base group: %s.", productGroup));

            if (productGroup != null && !productGroup.isEmpty()) {
                this.deviceSettings.setProductWindowBaseGroupCode(productGroup);

                // Atualizar a informacao no banco de dados local.
                ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();
                values.add(new ColumnValue("ProductWindowBaseGroupCode", productGroup));
                // updateRows is given no row filter, so the column is written on every Settings
                // row.
                this.database.updateRows(values, "Settings", false);

                // Atualizar o grupo base no SharedPreferences.
                try {
                    LogFiles.writeLog(this.context, "Initializations", String.format("Updating base group: %s in shared preferences.", productGroup));
                    SharedPreferences preferences = this.context.getSharedPreferences("app.config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("BaseGroupCode", productGroup);
                    // apply stores the preference without waiting for the write to finish.
                    // baseGroupConfig is updated right after, so this session sees the new value
                    // at once.
                    editor.apply();

                    this.baseGroupConfig.setTaxId(productGroup);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Atualizar o grupo base em config.xml.
                try {
                    File xml = new File(this.context.getFilesDir() + File.separator + "config.xml");
                    if (!xml.exists()) {
                        // Without config.xml the method ends here, after the database and
                        // preferences were already updated.
                        return;
                    }

                    FileInputStream inputStream = new FileInputStream(xml);
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                        sb.append("\r\n");
                    }
                    br.close();
                    inputStream.close();

                    // The tag is replaced or inserted through updateBaseGroupInXml, and the rest
                    // of the file is kept as read, with CRLF line endings.
                    String content = this.updateBaseGroupInXml(sb.toString(), productGroup);

                    // The file is overwritten in full with the edited text.
                    FileOutputStream outputStream = new FileOutputStream(xml);
                    OutputStreamWriter outputWriter = new OutputStreamWriter(outputStream);
                    outputWriter.append(content);
                    outputWriter.close();
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getEnterpriseNumber() {
        return this.enterpriseNumber;
    }

    /**
     * Only the first Enterprises row is used. With no rows, enterprise, enterpriseId and the name
     * fields keep their earlier values: null, 1 and the demo defaults on first load.
     */
    public void loadEnterprise() {
        // Montar objeto.
        ArrayList<ContentValues> enterprises = database.queryRows("Enterprises", "");
        if (enterprises.size() > 0) {
            ContentValues enterpriseValue = enterprises.get(0);
            if (enterpriseValue != null) {
                int enterpriseId = enterpriseValue.getAsInteger("IdEnterprise");

                // Carregar impostos aplicados nas transacoes da empresa.
                ArrayList<TaxApplied> transactionTaxes = new ArrayList<TaxApplied>();
                // Applied taxes are read with the row's own id, before this.enterpriseId is
                // updated below.
                ArrayList<ContentValues> taxes = database.queryRows("EnterpriseTributesApplied",
                        String.format("WHERE %s = %d", "IdEnterprise", enterpriseId));
                for (ContentValues value : taxes) {
                    int tax = value.getAsInteger("Tax");
                    int transaction = value.getAsInteger("Transaction");
                    // Recoverable is true only for the value 1.
                    boolean recoverable = value.getAsInteger("Recoverable") == 1;
                    double valuePercent = value.getAsDouble("Value");

                    transactionTaxes.add(new TaxApplied(
                            value.getAsInteger("IdEnterpriseTributeApplied"),
                            transaction,
                            tax,
                            recoverable,
                            valuePercent,
                            enterpriseId));
                }

                // Montar objeto.
                this.enterprise = new Invoice(
                        enterpriseId,
                        enterpriseValue.getAsString("Name"),
                        enterpriseValue.getAsString("Fantasy"),
                        enterpriseValue.getAsInteger("RegistrationType"),
                        enterpriseValue.getAsString("Number"),
                        enterpriseValue.getAsString("MunicipalRegistration"),
                        enterpriseValue.getAsString("StateRegistration"),
                        enterpriseValue.getAsString("TaxRegistration"),
                        enterpriseValue.getAsString("ActivityRegistration"),
                        enterpriseValue.getAsString("Address"),
                        enterpriseValue.getAsString("Neighborhood"),
                        enterpriseValue.getAsString("ZipCode"),
                        enterpriseValue.getAsString("City"),
                        enterpriseValue.getAsString("State"),
                        enterpriseValue.getAsString("DoorNumber"),
                        enterpriseValue.getAsString("Complement"),
                        enterpriseValue.getAsInteger("CityCode"),
                        enterpriseValue.getAsString("PhoneNumber1"),
                        enterpriseValue.getAsString("PhoneNumber2"),
                        enterpriseValue.getAsString("CellphoneNumber"),
                        enterpriseValue.getAsString("Email"),
                        enterpriseValue.getAsString("Website"),
                        enterpriseValue.getAsString("Notes"),
                        enterpriseValue.getAsByteArray("Image"),
                        enterpriseValue.getAsInteger("QuantityDecimalPlaces"),
                        enterpriseValue.getAsInteger("ValuesDecimalPlaces"),
                        enterpriseValue.getAsInteger("TributeRegime"),
                        enterpriseValue.getAsInteger("SaleTributePriority1"),
                        enterpriseValue.getAsString("Certificate"),
                        enterpriseValue.getAsString("CertificatePassword"),
                        enterpriseValue.getAsInteger("RemoveStock"),
                        enterpriseValue.getAsInteger("NoStockAction"),
                        enterpriseValue.getAsString("Token"),
                        enterpriseValue.getAsInteger("IdCSC"),
                        enterpriseValue.getAsString("CSC"),
                        enterpriseValue.getAsInteger("TributeRegime2"),
                        enterpriseValue.getAsByteArray("CertificateFile"),
                        enterpriseValue.getAsInteger("PosSeries"),
                        enterpriseValue.getAsString("PosCode"),
                        enterpriseValue.getAsInteger("CertificateType"),
                        enterpriseValue.getAsString("CertificateMACAddress"),
                        enterpriseValue.getAsString("CertificateUserPassword"),
                        enterpriseValue.getAsString("CertificateUser"),
                        enterpriseValue.getAsInteger("ProductBarcode"),
                        enterpriseValue.getAsInteger("ProductBarcodeScale"),
                        enterpriseValue.getAsString("SellerId"),
                        enterpriseValue.getAsString("PosDemoCode"),
                        enterpriseValue.getAsString("Latitude"),
                        enterpriseValue.getAsString("Longitude"),
                        transactionTaxes);

                // Atribuir informacoes em variaveis auxiliares.
                this.enterpriseId = enterpriseId;
                // Name, number and certificate are copied into fields so their getters work
                // without dereferencing enterprise.
                this.enterpriseName = enterpriseValue.getAsString("Name");
                this.enterpriseNumber = enterpriseValue.getAsString("Number");
                this.certificate = enterpriseValue.getAsByteArray("CertificateFile");
            }
        }
    }

    public ArrayList<ErrorCodeEntry> getErrorCodes() {
        return this.errorCodes;
    }

    /**
     * Updates or inserts the device row keyed by this device's MAC address and enterprise in one
     * of six tables. An update goes to the first matching row's id. An insert appends MACAddress
     * and IdEnterprise to the caller's list, changing it in place. Any other table name skips the
     * write but still reloads the devices.
     */
    public OrderExtras saveDevice(ArrayList<ColumnValue> values, String deviceTable) {
        String MACAddress = this.getMacAddress();
        switch (deviceTable) {
            case "Printers":
                // The MAC address is inserted into the quoted WHERE clause as it stands.
                ArrayList<ContentValues> printers = this.database.queryRows(
                        deviceTable,
                        String.format("WHERE %s = '%s' AND %s = %d",
                                "MACAddress", MACAddress,
                                "IdEnterprise", this.enterpriseId));
                if (printers.size() > 0) {
                    this.database.updateById(
                            printers.get(0).getAsInteger("IdPrinter"),
                            values,
                            deviceTable,
                            "IdPrinter",
                            false);
                }
                else {
                    // Adding to values changes the list the caller passed in.
                    values.add(new ColumnValue("MACAddress", MACAddress));
                    values.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                    this.database.insertGetSequence(values, deviceTable, false);
                }

                break;

            case "PinPads":
                ArrayList<ContentValues> pinPads = this.database.queryRows(
                        deviceTable,
                        String.format("WHERE %s = '%s' AND %s = %d",
                                "MACAddress", MACAddress,
                                "IdEnterprise", this.enterpriseId));
                if (pinPads.size() > 0) {
                    this.database.updateById(
                            pinPads.get(0).getAsInteger("IdPinPad"),
                            values,
                            deviceTable,
                            "IdPinPad",
                            false);
                }
                else {
                    values.add(new ColumnValue("MACAddress", MACAddress));
                    values.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                    this.database.insertGetSequence(values, deviceTable, false);
                }

                break;

            case "ScaleDevices":
                ArrayList<ContentValues> scales = this.database.queryRows(
                        deviceTable,
                        String.format("WHERE %s = '%s' AND %s = %d",
                                "MACAddress", MACAddress,
                                "IdEnterprise", this.enterpriseId));
                if (scales.size() > 0) {
                    this.database.updateById(
                            scales.get(0).getAsInteger("IdScaleDevice"),
                            values,
                            deviceTable,
                            "IdScaleDevice",
                            false);
                }
                else {
                    values.add(new ColumnValue("MACAddress", MACAddress));
                    values.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                    this.database.insertGetSequence(values, deviceTable, false);
                }

                break;

            case "ScreenDevices":
                ArrayList<ContentValues> screens = this.database.queryRows(
                        deviceTable,
                        String.format("WHERE %s = '%s' AND %s = %d",
                                "MACAddress", MACAddress,
                                "IdEnterprise", this.enterpriseId));
                if (screens.size() > 0) {
                    this.database.updateById(
                            screens.get(0).getAsInteger("IdScreenDevice"),
                            values,
                            deviceTable,
                            "IdScreenDevice",
                            false);
                }
                else {
                    values.add(new ColumnValue("MACAddress", MACAddress));
                    values.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                    this.database.insertGetSequence(values, deviceTable, false);
                }

                break;

            case "RFIDDevices":
                ArrayList<ContentValues> rfids = this.database.queryRows(
                        deviceTable,
                        String.format("WHERE %s = '%s' AND %s = %d",
                                "MACAddress", MACAddress,
                                "IdEnterprise", this.enterpriseId));
                if (rfids.size() > 0) {
                    this.database.updateById(
                            rfids.get(0).getAsInteger("IdRFIDDevice"),
                            values,
                            deviceTable,
                            "IdRFIDDevice",
                            false);
                }
                else {
                    values.add(new ColumnValue("MACAddress", MACAddress));
                    values.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                    this.database.insertGetSequence(values, deviceTable, false);
                }

                break;

            case "ProductsPrinters":
                ArrayList<ContentValues> productsPrinters = this.database.queryRows(
                        deviceTable,
                        String.format("WHERE %s = '%s' AND %s = %d",
                                "MACAddress", MACAddress,
                                "IdEnterprise", this.enterpriseId));
                if (productsPrinters.size() > 0) {
                    this.database.updateById(
                            productsPrinters.get(0).getAsInteger("IdProductsPrinter"),
                            values,
                            deviceTable,
                            "IdProductsPrinter",
                            false);
                }
                else {
                    values.add(new ColumnValue("MACAddress", MACAddress));
                    values.add(new ColumnValue("IdEnterprise", String.valueOf(this.enterpriseId)));
                    this.database.insertGetSequence(values, deviceTable, false);
                }

                break;
        }
        // Reloading rebuilds deviceConfig from every device table, so the returned object reflects
        // all of them, not only the table just written.
        this.loadDevices();

        // Returns deviceConfig as it stands after loadDevices().
        return this.deviceConfig;
    }

    public ArrayList<FcpUfEntry> getFcpUfs() {
        return this.fcpUfs;
    }

    /**
     * Sets the image on the first summary whose code matches. With no match nothing changes.
     */
    public void setProductImage(int product, byte[] image) {
        for (TransactionResponse productTransaction : this.productSummaries) {
            if (productTransaction.getCode() == product) {
                productTransaction.setSignature(image);
                break;
            }
        }
    }

    public ArrayList<TreeNode> getGroupTree() {
        return this.groupTree;
    }

    /**
     * Writes one column. If SyncSettings has any rows, that column is updated on every row.
     * Otherwise a row is inserted with the column, this device's MAC address and the model name.
     * syncSettings is then reloaded and returned. For example, saveSyncSettings("Timeout", "30")
     * on an empty table creates the first row.
     */
    public Store saveSyncSettings(String key, String value) {
        ArrayList<ColumnValue> values = new ArrayList<ColumnValue>();
        values.add(new ColumnValue(key, value));
        if (this.database.queryRows("SyncSettings", "").size() > 0) {
            this.database.updateRows(values, "SyncSettings", false);
        }
        else {
            values.add(new ColumnValue("MACAddress", this.getMacAddress()));
            // Build.MODEL is the device model name. An empty string is stored if it is null.
            values.add(new ColumnValue("DeviceName", Build.MODEL != null ? Build.MODEL : ""));
            this.database.insertGetSequence(values, "SyncSettings", false);
        }

        this.loadSyncSettings();

        return this.syncSettings;
    }

	public int getNextItemNumber() {
		// Item numbers are 1-based and follow the item count: with two items the next is 3.
		// With no sale or no items it is 1.
		return sale != null && sale.getItems().size() > 0 ? sale.getItems().size() + 1 : 1;
	}

	/**
	 * Carrega as configurações de sincronização do banco
	 */
	public void loadSyncSettings() {
		// Every row is parsed, and the last row that parses replaces syncSettings. With no rows
		// syncSettings is left as it was. A row with a missing integer column throws while
		// unboxing, and only that row is skipped.
		ArrayList<ContentValues> rows = database.queryRows("SyncSettings", "");
		DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		for (ContentValues row : rows) {
			try {
				int idSyncSetting = row.getAsInteger("IdSyncSetting");
				int mode = row.getAsInteger("Mode");
				String server = row.getAsString("Server");
				String number = row.getAsString("Number");
				String schedule = row.getAsString("Schedule");
				int timeout = row.getAsInteger("Timeout");
				int quantityDecimalPlaces = row.getAsInteger("QuantityDecimalPlaces");
				int valueDecimalPlaces = row.getAsInteger("ValueDecimalPlaces");
				int posSeries = row.getAsInteger("PosSeries");
				String posCode = row.getAsString("PosCode");
				int startSync = row.getAsInteger("StartSync");
				String posDemoCode = row.getAsString("PosDemoCode");
				String baseGroup = row.getAsString("BaseGroup");
				String rowMacAddress = row.getAsString("MACAddress");
				String deviceName = row.getAsString("DeviceName");
				int decimalSeparator = row.getAsInteger("DecimalSeparator");
				// "0" ou nulo significa que nunca sincronizou
				Date lastSync;
				if (row.getAsString("LastSync") != null && !row.getAsString("LastSync").equals("0")) {
					lastSync = format.parse(row.getAsString("LastSync"));
				} else {
					lastSync = null;
				}
				syncSettings = new Store(idSyncSetting, mode, server, number, schedule, timeout,
						quantityDecimalPlaces, valueDecimalPlaces, posSeries, posCode, startSync, posDemoCode,
						baseGroup, rowMacAddress, deviceName, decimalSeparator, lastSync);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public ArrayList<PrinterInfo> getFoundPrinters() {
		return foundPrinters;
	}

	/**
	 * Retorna os endereços MAC e hostnames dos serviços remotos encontrados
	 *
	 * @return Lista
	 */
	public ArrayList<StringPair> getRemoteMacAddresses() {
		return remoteMacAddresses;
	}

	/**
	 * Carrega as unidades da empresa atual
	 */
	public void loadUnits() {
		// Reads the current enterprise's units and replaces the list.
		ArrayList<Unit> units = new ArrayList<>();
		for (ContentValues row : database.queryRows("Units",
				String.format("WHERE %s = %d", "IdEnterprise", Integer.valueOf(enterpriseId)))) {
			units.add(new Unit(row.getAsInteger("IdUnit").intValue(), row.getAsString("Code"),
					row.getAsString("Description"), row.getAsInteger("IdEnterprise").intValue()));
		}
		this.units = units;
	}

	public ArrayList<NcmEntry> getNcmCodes() {
		return ncmList;
	}

	/**
	 * Faz autenticaçao do usuario
	 *
	 * @param userName Usuario
	 * @param userPass Senha
	 */
	public boolean authenticate(String userName, String userPass) throws Exception {
		// Looks for the first user of this enterprise whose email or name equals the argument, and
		// only that user is checked. The password plus the stored salt is hashed with SHA-256 and
		// compared, as hex, with the stored password. A blocked user or a wrong password throws a
		// localized message, and no matching user throws the invalid-username message.
		for (ContentValues row : database.queryRows("Users",
				String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))) {
			if (row.getAsString("Email").equals(userName) ||
					row.getAsString("Name").equals(userName)) {
				// Compara senhas
				String userPassword = row.getAsString("Password");
				// For example, password abc with salt x1 is hashed as the text abcx1 in UTF-8.
				String requestPassword = userPass + row.getAsString("Salt");
				boolean isCorrect = false;
				try {
					// If the digest cannot be created, isCorrect stays false and the attempt fails
					// as a wrong password.
					isCorrect = userPassword.equals(ByteUtils.toHex(
							MessageDigest.getInstance("SHA256").digest(requestPassword.getBytes(StandardCharsets.UTF_8))));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (isCorrect) {
					// The blocked status is checked only after the password has matched.
					if (row.getAsString("Status").equals("BLOQUEADO")) {
						throw new Exception(context.getResources()
								.getString(br.com.torvelio.pdvdroid.R.string.error_user_blocked));
					} else {
						this.userName = row.getAsString("Name");
						loggedIn = true;
						userId = row.getAsInteger("IdUser");
						userEmail = row.getAsString("Email");
						// The user's Notes value becomes bankKey, which the refresh below uses to
						// choose a cash account.
						bankKey = row.getAsString("Notes");
						// The refresh runs with the new userId, so cash state follows the user who
						// just logged in.
						refreshCashSessions();
						return true;
					}
				} else {
					loggedIn = false;
					throw new Exception(context.getResources()
							.getString(br.com.torvelio.pdvdroid.R.string.error_incorrect_password));
				}
			}
		}
		throw new Exception(context.getResources()
				.getString(br.com.torvelio.pdvdroid.R.string.error_invalid_username));
	}

	/**
	 * Retorna lista de códigos tributários
	 *
	 * @return Lista
	 */
	public ArrayList<ProductOption> getProductOptions() {
		return productOptions;
	}

	/**
	 * Verifica se eh primeira vez q o sistema eh executado.
	 */
	public void checkFirstRun() {
		// Obtem numero de usuarios
		loggedIn = database.queryRows("Users",
				String.format("WHERE %s = %d", "IdEnterprise", enterpriseId)).size() == 0;

		// An enterprise with no users counts as logged in. The XML config is applied only once
		// users exist.
		if (!loggedIn) {
			applyXmlConfig();
		}
	}

	/**
	 * Verifica se o usuário atual tem algum lançamento de abertura ativo
	 *
	 * @return TRUE caso exista ou se não houver pendências
	 */
	public boolean hasAllocations() {
		// Returns true as soon as the current user has an open cash record in this enterprise.
		// Otherwise it returns true only when no pending amounts exist.
		for (CashRecord aux : cashRecords) {
			if (aux.getIdEnterprise() == enterpriseId &&
					aux.getIdUser() == userId &&
					aux.isCashStatus()) {
				return true;
			}
		}
		return cashAmounts.size() == 0;
	}

	/**
	 * Retorna lista de caixas
	 *
	 * @return Lista
	 */
	public ArrayList<PaymentTransaction> getProducts() {
		return products;
	}

	public boolean hasOverdueCash() {
		return hasOverdueCash;
	}

	/**
	 * Retorna o número de casas decimais das quantidades
	 *
	 * @return Casas decimais
	 */
	public int getQuantityDecimalPlaces() {
		return enterprise != null ? enterprise.getItemCount() : 2;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Builds pending payments for one bank from its own payment methods plus those mapped to its
	 * cash account. Any exception is only printed, leaving cashAmounts as far as it got.
	 */
	public void loadAllocations(int PAYID) {
		try {
			// Tipos de recebimento do banco informado
			ArrayList<Integer> sessions = new ArrayList<>();
			for (PaymentMethod paymentMethod : paymentConditions) {
				// Methods linked directly to the bank id are collected first.
				if (paymentMethod.getBankId() == PAYID) {
					sessions.add(paymentMethod.getId());
				}
			}
			// Inclui os tipos de recebimento cujos códigos de banco apontam para a conta em dinheiro
			for (BankEntry account2 : bankAccounts) {
				// Only the CASH-type account whose id equals the argument is examined, and the
				// break below ends the scan after it.
				if (account2.getId() != PAYID
						|| account2.getType() != PosConstants.CashType.CASH.getCode()) {
					continue;
				}
				for (PaymentMethod paymentMethod : paymentConditions) {
					if (paymentMethod.getCode() != null) {
						if (!paymentMethod.getCode().isEmpty()) {
							// Here each method's getCode is looked up under XML/BANKCODE, whereas
							// the other cash methods use getBankCode.
							String strCode = XmlValueReader.selectValue(context, "XML/BANKCODE", paymentMethod.getCode());
							if (!strCode.isEmpty()) {
								String[] aryCode = strCode.split(",");
								if (aryCode.length > 0) {
									for (String code : aryCode) {
										code = code.trim();
										if (!code.isEmpty() && code.equals(account2.getCode())
												&& !sessions.contains(paymentMethod.getId())) {
											sessions.add(paymentMethod.getId());
										}
									}
								}
							}
						}
					}
				}
				break;
			}
			// The pending list is replaced before being rebuilt for this bank only.
			cashAmounts = new ArrayList<>();
			for (Integer idPayment : sessions) {
				// Each payment id gets at most one pending entry. The first allocation examined
				// decides it: the allocation value when cash id, payment and user all match, and
				// 0.0 otherwise. Later cash records for the same id are skipped by the two inner
				// checks. With no cash records, no entry is made for that id.
				allocationLoop:
				for (CashRecord allocation : cashRecords) {
					if (allocation.getCashId() == PAYID
							&& allocation.getPayment() == idPayment.intValue()
							&& allocation.getIdUser() == userId) {
						for (CashAmount payment : cashAmounts) {
							if (payment.getBankId() == PAYID && payment.getPaymentMethodId() == idPayment.intValue()) {
								continue allocationLoop;
							}
						}
						CashAmount payment = new CashAmount(PAYID, idPayment, allocation.getValue());
						cashAmounts.add(payment);
						continue;
					}
					for (CashAmount payment : cashAmounts) {
						if (payment.getBankId() == PAYID && payment.getPaymentMethodId() == idPayment.intValue()) {
							continue allocationLoop;
						}
					}
					CashAmount payment = new CashAmount(PAYID, idPayment, 0.0);
					cashAmounts.add(payment);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public ArrayList<DiscoveredDevice> getDiscoveredServices() {
		return discoveredServices;
	}

	public boolean isCashMode() {
		return cashMode;
	}

	/**
	 * Verifica se senha de Administrador é válida
	 *
	 * @param strPassword Senha recebida
	 * @return TRUE se coincidir
	 */
	public boolean checkAdminPassword(String strPassword) {
		boolean isCorrect = false;

		// A non-empty login password in the settings replaces the database check and is compared as
		// plain text.
		if (deviceSettings != null && deviceSettings.getLoginPass() != null && !deviceSettings.getLoginPass().isEmpty()) {
			isCorrect = strPassword.equals(deviceSettings.getLoginPass());
		} else {
			// Verifica se a senha confere
			for (ContentValues row : database.queryRows("Users",
					String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))) {
				// Only the first user named admin is checked. Without one the result is false.
				if (row.getAsString("Name").equals("admin")) {
					String userPassword = row.getAsString("Password");
					String requestPassword = strPassword + row.getAsString("Salt");
					try {
						isCorrect = userPassword.equals(ByteUtils.toHex(
								MessageDigest.getInstance("SHA256").digest(requestPassword.getBytes(StandardCharsets.UTF_8))));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				}
			}
		}

		return isCorrect;
	}

	public SaleDocument getSale() {
		return sale;
	}

	/**
	 * With blCheckUser true, the enterprise and user ids and the cash lists are kept and a new
	 * sale is started. With false they are reset, cash sessions are refreshed, the current sale is
	 * kept with a new code, and the XML login is applied at the end. Any exception stops the
	 * sequence at that point.
	 */
	public void initialize(boolean blCheckUser) {
		LogFiles.writeLog(context, "Operations", "Resetting initializations...");
		try {
			database = DatabaseHelper.getInstance(context);

			// The server mode and environment go back to their defaults here, and loadFiscalConfig
			// below re-reads the environment.
			serverMode = PosConstants.ServerMode.DEMO.getCode();
			environment = 2;
			if (!blCheckUser) {
				enterpriseId = 1;
				userId = 1;
			}

			if (!blCheckUser) {
				cashRecords = new ArrayList<>();
				cashAccounts = new ArrayList<>();
				cashAmounts = new ArrayList<>();
			}
			fiscalSettings = new PaymentDetails();
			organizations = new ArrayList<>();
			cardBrands = new ArrayList<>();
			products = new ArrayList<>();
			productOptions = new ArrayList<>();
			ncmList = new ArrayList<>();
			organizations = new ArrayList<>();
			banks2 = new ArrayList<>();
			// Emptying these lists is what lets loadPaymentConditions and loadBanks reload, since
			// both load only into an empty list.
			paymentConditions = new ArrayList<>();
			bankAccounts = new ArrayList<>();
			foundPrinters = new ArrayList<>();
			foundPinpads = new ArrayList<>();
			foundScales = new ArrayList<>();
			screenDevices = new ArrayList<>();
			remoteMacAddresses = new ArrayList<>();
			discoveredServices = new ArrayList<>();

			loadFiscalConfig();
			loadConfigXml();
			checkLicense();
			loadEnterprise();

			// Verifica se eh a primeira vez que o sistema eh executado
			checkFirstRun();
			// Payment conditions and banks load before refreshCashSessions, which derives cash
			// state from both.
			loadPaymentConditions();
			// The cash records are built against the cash accounts, so these load first.
			loadBanks();

			if (!blCheckUser) {
				refreshCashSessions();
			}
			// Carrega em uma nova Thread
			new Thread() {
				@Override
				public void run() {
					loadOrganizations();
					loadGroups();
					loadProducts();
				}
			}.start();
			// reloadAll loads units, MVA and IBPT data for the enterprise set above.
			reloadAll();
			// The operation mode is computed after the enterprise and fiscal preferences are
			// loaded, because it reads both.
			updateOperationMode();
			loadPosOrders();

			if (!blCheckUser) {
				LogFiles.writeLog(context, "Operations", "Initializing sale...");
				// initializeSale keeps an existing sale and only recomputes its code. startNewSale
				// below drops the sale first.
				initializeSale();
			} else {
				LogFiles.writeLog(context, "Operations", "Resetting sale...");
				// Inicializa nova venda
				startNewSale();
			}

			// Overrides the value checkFirstRun set, so only the argument decides the login state
			// here.
			loggedIn = blCheckUser;

			if (!blCheckUser) {
				// Applying the XML config may authenticate and set loggedIn back to true.
				applyXmlConfig();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void markInitialized() {
		if (!initialized) {
			initialized = true;
		}
	}

	public PaymentDetails getFiscalSettings() {
		return fiscalSettings;
	}

	/**
	 * Inicializa nova venda
	 */
	public void startNewSale() {
		// Clearing the sale first makes initializeSale build a new one instead of keeping the old
		// one.
		sale = null;
		initializeSale();
	}

	/**
	 * Runs its check once per session. The warning appears for 5 time units when no products
	 * loaded, no base group came from the XML, an enterprise exists and the user is logged in.
	 * baseGroupCode must be non-null here.
	 */
	public void checkBaseGroup(int qtyLoaded) {
		if (!baseGroupChecked) {
			baseGroupChecked = true;
			if (qtyLoaded == 0 && baseGroupCode.isEmpty() && enterprise != null && loggedIn) {
				ViewUtils.showTimedMessage(context,
						context.getString(br.com.torvelio.pdvdroid.R.string.stBaseGroupError), 5);
			}
		}
	}

	/**
	 * Retorna lista de grupos (nomes)
	 *
	 * @return Lista
	 */
	public ArrayList<String> getFoundScales() {
		return foundScales;
	}

	/**
	 * Searches for pinpads and TEF services on the given MAC address
	 *
	 * @param mac            MAC address
	 * @param autoDismissBox Hides the splash screen after the search finishes (true/false)
	 */
	public void searchPinpads(String mac, boolean autoDismissBox) {
		// The mac argument must be non-null, because isEmpty is called on it first.
		try {
			// Gets MAC address
			String addressDevice;
			// Address order is the argument, then the device config's key name, then the local
			// MAC address. With none, nothing is searched.
			if (mac.isEmpty()) {
				// Gets MAC address string
				addressDevice = deviceConfig != null ? deviceConfig.getKeyName() : null;
				// If empty...
				if (addressDevice == null || addressDevice.isEmpty()) {
					// Uses local data
					addressDevice = macAddress;
				}
			} else {
				addressDevice = mac;
			}
			if (addressDevice != null && !addressDevice.isEmpty()) {
				// The list is replaced before the thread starts. Readers see it empty until the
				// worker appends the results.
				foundPinpads = new ArrayList<>();
				// Creates new thread
				final String finalDevice = addressDevice;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							LogFiles.writeLog(context, "Initializations",
									String.format("Searching for pinpads on MAC Address: %s", finalDevice));
							// Creates new service client
							ServiceClient client = new ServiceClient(context, finalDevice, "501", 30000);
							// Sends request
							client.sendTcpRequest();
							String strResult = client.getResponse();
							if (strResult == null) strResult = "";
							// Disconnects
							client.disconnect();
							LogFiles.writeLog(context, "Initializations",
									String.format("Finished searching for pinpads on MAC Address: %s", finalDevice));
							// If not empty...
							if (!strResult.isEmpty()) {
								// Entries are "name=type" or "name=type=extra". Other shapes are
								// ignored, and a non-numeric type throws and ends the search. For
								// example, "P1=2" gives pinpad P1 of type 2.
								String[] rows = strResult.split("\\|");
								// Fill in list
								if (rows.length > 0) {
									for (String row : rows) {
										// If valid, logs and adds pinpad
										if (!row.isEmpty()) {
											LogFiles.writeLog(context, "Initializations",
													String.format("Pinpad %s found on MAC Address: %s", row, finalDevice));

											String[] dataPinpads = row.split("=");
											if (dataPinpads.length == 2) {
												foundPinpads.add(
														new PinpadDevice(dataPinpads[0],
																Integer.parseInt(dataPinpads[1]),
																""));
											} else if (dataPinpads.length == 3) {
												foundPinpads.add(
														new PinpadDevice(dataPinpads[0],
																Integer.parseInt(dataPinpads[1]),
																dataPinpads[2]));
											}
										}
									}
								}
							}
							// The second query, "550", is sent only when the target is another
							// device, not this one.
							if (!finalDevice.equals(macAddress)) {
								// Searches for TEF services on the remote device
								ServiceClient clTEF = new ServiceClient(context, finalDevice, "550", 30000);
								// Sends request
								clTEF.sendTcpRequest();
								String strResTEF = clTEF.getResponse();
								if (strResTEF == null) strResTEF = "";
								// Disconnects
								clTEF.disconnect();
								LogFiles.writeLog(context, "Initializations", "PDVdroid TEF response: " + strResTEF);
								// If has valid response...
								if (!strResTEF.isEmpty()) {
									String[] rowsTEF = strResTEF.split("\\|");
									// Fill in list
									if (rowsTEF.length > 0) {
										for (String rowTEF : rowsTEF) {
											if (!rowTEF.isEmpty()) {
												// Only entries with exactly two parts separated by
												// '_' count, and the first part becomes a pinpad of
												// type 3.
												String[] enabledTEF = rowTEF.split("_");
												if (enabledTEF.length == 2) {
													foundPinpads.add(new PinpadDevice(enabledTEF[0], 3, ""));
												}
											}
										}
									}
								}
							}
							if (autoDismissBox) {
								hideSplashScreen();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							if (autoDismissBox) {
								hideSplashScreen();
							}
						}
					}
				}).start();
			}
			// Unable to retrieve MAC address...
			else if (autoDismissBox) {
				hideSplashScreen();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (autoDismissBox) {
				hideSplashScreen();
			}
		}
	}

	/**
	 * Shows the local MAC address once
	 */
	public void showMacAddress() {
		// The flag makes the message appear only on the first call.
		if (!macAddressShown) {
			macAddressShown = true;
			ViewUtils.showTimedMessage(context, String.format("MAC Address: %s", macAddress), 1);
		}
	}

	public ArrayList<ScreenDeviceEntry> getScreenDevices() {
		return screenDevices;
	}

	/**
	 * Searches for printers connected to the same network address
	 *
	 * @param mac            MAC address
	 * @param autoDismissBox Hides the splash screen after the search finishes (true/false)
	 */
	public void searchPrinters(String mac, boolean autoDismissBox) {
		try {
			// Gets MAC address
			String addressDevice;

			// Same fallback as searchPinpads, but it uses the device config's title instead of the key
			// name.
			if (mac.isEmpty()) {
				// Gets MAC address string
				addressDevice = deviceConfig != null ? deviceConfig.getTitle() : null;
				// If empty...
				if (addressDevice == null || addressDevice.isEmpty()) {
					// Uses local data
					addressDevice = macAddress;
				}
			} else {
				addressDevice = mac;
			}
			if (addressDevice != null && !addressDevice.isEmpty()) {
				// The list is replaced before the thread starts, and the worker appends to it as
				// results arrive.
				foundPrinters = new ArrayList<>();
				// Creates new thread
				final String finalDevice = addressDevice;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							LogFiles.writeLog(context, "Initializations",
									String.format("Searching for printers on MAC Address: %s", finalDevice));
							// Creates new service client
							ServiceClient client = new ServiceClient(context, finalDevice, "101", 30000);
							// Sends request
							client.sendTcpRequest();
							String strResult = client.getResponse();
							if (strResult == null) strResult = "";
							// Disconnects
							client.disconnect();
							LogFiles.writeLog(context, "Initializations",
									String.format("Finished searching for printers on MAC Address: %s", finalDevice));
							// If not empty...
							if (!strResult.isEmpty()) {
								String[] rows = strResult.split("\\|");
								// Fill in list
								if (rows.length > 0) {
									for (String row : rows) {
										// If valid, logs and adds printer
										if (!row.isEmpty()) {
											LogFiles.writeLog(context, "Initializations",
													String.format("Printer %s found on MAC Address: %s", row, finalDevice));

											// Entries are "name=type" or "name=type=model", and
											// any other shape uses the SHARED connection type. For
											// example, "Pr=1=M" gives printer Pr with type 1 and
											// model M.
											String[] dataPrinters = row.split("=");
											if (dataPrinters.length == 2) {
												foundPrinters.add(
														new PrinterInfo(dataPrinters[0],
																Integer.parseInt(dataPrinters[1]),
																"",
																""));
											} else if (dataPrinters.length == 3) {
												foundPrinters.add(
														new PrinterInfo(dataPrinters[0],
																Integer.parseInt(dataPrinters[1]),
																dataPrinters[2],
																""));
											} else {
												foundPrinters.add(
														new PrinterInfo(
																dataPrinters[0],
																PosConstants.SharedConnectionType.SHARED.getCode(),
																"",
																""));
											}
										}
									}
								}
							}
							if (autoDismissBox) {
								hideSplashScreen();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							if (autoDismissBox) {
								hideSplashScreen();
							}
						}
					}
				}).start();
			}
			// Unable to retrieve MAC address...
			else if (autoDismissBox) {
				hideSplashScreen();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			if (autoDismissBox) {
				hideSplashScreen();
			}
		}
	}

	/**
	 * Checks whether the configuration file is valid and contains the given value
	 *
	 * @param value Text to search for
	 * @return TRUE if found
	 */
	public boolean configContains(String value) {
		// The result is true only when the file holds the expected root tag and the given text,
		// both compared as plain substrings. A missing file or a read error gives false.
		try {
			String filesDir = String.valueOf(context.getFilesDir());
			String separator = File.separator;
			String path = filesDir + separator + "config.xml";
			// Without an enterprise, prefers the temporary configuration if present
			if (getEnterprise() == null) {
				// Before an enterprise exists, tempConfig.xml is checked in place of config.xml
				// when it is present.
				String tempPath = context.getFilesDir() + separator + "tempConfig.xml";
				if (new File(tempPath).exists()) {
					path = tempPath;
				}
			}
			File file = new File(path);
			if (file.exists()) {
				InputStream stream = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				StringBuilder builder = new StringBuilder();
				while (true) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					builder.append(line);
					builder.append("\r\n");
				}
				reader.close();
				stream.close();
				String content = builder.toString();
				return content.contains("<PDVdroid>") && content.contains(value);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public ReceiptData getSettings() {
		return deviceSettings;
	}

	/**
	 * The search runs on a new thread, so this method returns at once.
	 */
	public void searchRemoteServices(boolean autoDismissBox) {
		try {
			// Creates new thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					LogFiles.writeLog(context, "Initializations", "Searching for remote services...");
					// Searches for available remote devices on current network
					ArrayList<DiscoveredDevice> services = NetworkUtils.discoverDevices(PosSession.this.context);
					discoveredServices = services;
					if (services.size() == 0) {
						// Try again to find devices
						int iteraction = 0;
						// An empty first result triggers up to four more attempts, five in total.
						// The loop stops at the first non-empty result.
						do {
							iteraction++;
							services = NetworkUtils.discoverDevices(PosSession.this.context);
							discoveredServices = services;
						} while (services.size() <= 0 && iteraction <= 3);
					}
					// If found at least one device...
					if (services.size() > 0) {
						LogFiles.writeLog(context, "Initializations",
								String.format("%d remote services found.", Integer.valueOf(services.size())));
						// Iterates remote services found
						for (DiscoveredDevice service : services) {
							// Gets remote service MAC address
							String objMAC = service.getMac();
							// If empty...
							if (objMAC.isEmpty()) {
								// Gets MAC address
								objMAC = NetworkUtils.findMacByIp(service.getIp());
							}
							// Gets remote service hostname
							String objHostName = service.getName();
							// If empty...
							if (objHostName.isEmpty()) {
								// Resolves IP address into hostname
								objHostName = NetworkUtils.resolveHostName(service.getIp());
							}
							LogFiles.writeLog(context, "Initializations",
									String.format("Remote service found. MAC Address: %s Hostname: %s", objMAC, objHostName));
							// If MAC address was found, adds device to list
							if (!objMAC.isEmpty()) {
								// Verifica se MAC não existem e adiciona ao vetor (evita duplicidade)
								boolean macExists = false;
								// Found MAC addresses are added to the same list on every call.
								// The list is never cleared, and a MAC address already present is
								// skipped.
								for (StringPair pair : remoteMacAddresses) {
									// Search for duplication
									if (pair.getFirst().equals(objMAC)) {
										macExists = true;
										break;
									}
								}

								if (!macExists) {
									// Adds device to list
									remoteMacAddresses.add(new StringPair(objMAC, objHostName));
								}
							}
						}
						LogFiles.writeLog(context, "Initializations", "Finished searching for remote services.");
					}
					// The splash is hidden even when nothing was found.
					if (autoDismissBox) {
						hideSplashScreen();
					}
				}
			}).start();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (autoDismissBox) {
				hideSplashScreen();
			}
		}
	}

	public ArrayList<AliquotEntry> getAliquots() {
		return aliquots;
	}

	public Store getSyncSettings() {
		return syncSettings;
	}

    /**
     * Returns the PROD groups that loadGroups stores in this field.
     */
    public ArrayList<Category> getProductGroups() {
        return cardBrands;
    }

    /**
     * Uses only the first GroupsOrder row whose category trims to PROD, building groupOrders and
     * the group tree from its Order JSON. Without such a row groupOrders is empty and the tree is
     * left as it was. It then replaces the group list with this enterprise's PROD groups.
     */
    public void loadGroups() {
        ArrayList<CategoryTree> result = new ArrayList<>();

        for (ContentValues entry : database.queryRows("GroupsOrder", "")) {
            String category = entry.getAsString("Category");

            if (!category.isEmpty() && category.trim().equals("PROD")) {
                result.add(new CategoryTree(
                        entry.getAsInteger("IdGroupOrder").intValue(),
                        entry.getAsString("Category"),
                        entry.getAsString("Order")
                ));

                // The tree is parsed from the same Order text stored in the order entry.
                parseGroupTree(entry.getAsString("Order"));

                break;
            }
        }

        groupOrders = result;

        ArrayList<Category> groups = new ArrayList<>();

        for (ContentValues item : database.queryRows("Groups", String.format("WHERE %s = %d", "IdEnterprise", Integer.valueOf(enterpriseId)))) {
            String category = item.getAsString("Category");

            if (!category.isEmpty() && category.trim().equals("PROD")) {
                groups.add(new Category(
                        item.getAsInteger("IdGroup").intValue(),
                        item.getAsString("Code"),
                        item.getAsString("Description"),
                        item.getAsString("Category"),
                        null,
                        item.getAsByteArray("Image"),
                        item.getAsInteger("IdEnterprise").intValue()
                ));
            }
        }

        cardBrands = groups;
    }

    // Returns the first group order once the group tree has been built.
    public CategoryTree getFirstGroupOrder() {
        // A non-empty tree is taken as a sign that groupOrders was filled, because loadGroups
        // parses the tree right after adding the order.
        ArrayList<TreeNode> tree = groupTree;
        if (tree != null && tree.size() > 0) {
            return groupOrders.get(0);
        }
        return null;
    }

    /**
     * Builds a new device config from six tables for this device and enterprise. When several rows
     * match in a table, the last one wins, and a table with no rows leaves its fields at their
     * defaults. Each table fills its own setters, so column and field names differ.
     */
    public void loadDevices() {
        String macAddress = getMacAddress();

        deviceConfig = new OrderExtras();

        // Printers: MACDestination goes to the title, Printer to the subtitle, Type to the
        // position and Location to the text. sendPrinterConfig and detectAutoPrinter read the
        // title and subtitle.
        for (ContentValues item : database.queryRows("Printers", String.format("WHERE %s = '%s' AND %s = %d", "MACAddress", macAddress, "IdEnterprise", Integer.valueOf(enterpriseId)))) {
            deviceConfig.setTitle(item.getAsString("MACDestination"));
            deviceConfig.setSubtitle(item.getAsString("Printer"));
            deviceConfig.setPosition(item.getAsInteger("Type"));
            deviceConfig.setText(item.getAsString("Location"));
        }

        // ProductsPrinters fills suffix, format, width and prefix with the same four columns.
        for (ContentValues item : database.queryRows("ProductsPrinters", String.format("WHERE %s = '%s' AND %s = %d", "MACAddress", macAddress, "IdEnterprise", Integer.valueOf(enterpriseId)))) {
            deviceConfig.setSuffix(item.getAsString("MACDestination"));
            deviceConfig.setFormat(item.getAsString("Printer"));
            deviceConfig.setWidth(item.getAsInteger("Type"));
            deviceConfig.setPrefix(item.getAsString("Location"));
        }

        // ScaleDevices: MACDestination goes to the path, ScaleCom to the route and ScaleDevice to
        // the level. searchScales and sendScaleConfig read path and route, and sendPrinterConfig
        // reads route and level.
        for (ContentValues item : database.queryRows("ScaleDevices", String.format("WHERE %s = '%s' AND %s = %d", "MACAddress", macAddress, "IdEnterprise", Integer.valueOf(enterpriseId)))) {
            deviceConfig.setPath(item.getAsString("MACDestination"));
            deviceConfig.setRoute(item.getAsString("ScaleCom"));
            deviceConfig.setLevel(item.getAsInteger("ScaleDevice"));
        }

        // PinPads: MACDestination goes to the key name, Location to the label, Installed == 1 to
        // enabled, Bank to the depth, Type to the count, Name to the note and SerialNumber to the
        // hint. sendPinPadConfig uses all of these.
        for (ContentValues item : database.queryRows("PinPads", String.format("WHERE %s = '%s' AND %s = %d", "MACAddress", macAddress, "IdEnterprise", Integer.valueOf(enterpriseId)))) {
            deviceConfig.setKeyName(item.getAsString("MACDestination"));
            deviceConfig.setLabel(item.getAsString("Location"));
            deviceConfig.setEnabled(item.getAsInteger("Installed").intValue() == 1);
            deviceConfig.setDepth(item.getAsInteger("Bank"));
            deviceConfig.setCount(item.getAsInteger("Type"));
            deviceConfig.setNote(item.getAsString("Name"));
            deviceConfig.setHint(item.getAsString("SerialNumber"));
        }

        // RFIDDevices fills color with the destination and fontName with the device.
        for (ContentValues item : database.queryRows("RFIDDevices", String.format("WHERE %s = '%s' AND %s = %d", "MACAddress", macAddress, "IdEnterprise", Integer.valueOf(enterpriseId)))) {
            deviceConfig.setColor(item.getAsString("MACDestination"));
            deviceConfig.setFontName(item.getAsString("RFIDDevice"));
        }

        // ScreenDevices fills the tooltip with the destination and the icon with the screen
        // device, which searchScreenDevices and sendScreenConfig read.
        for (ContentValues item : database.queryRows("ScreenDevices", String.format("WHERE %s = '%s' AND %s = %d", "MACAddress", macAddress, "IdEnterprise", Integer.valueOf(enterpriseId)))) {
            deviceConfig.setTooltip(item.getAsString("MACDestination"));
            deviceConfig.setIcon(item.getAsString("ScreenDevice"));
        }
    }

    public OrderExtras getDeviceConfig() {
        return deviceConfig;
    }

    public ArrayList<Terminal> getMvaList() {
        return mvaList;
    }

    public boolean isLimitExceeded() {
        return limitExceeded;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * The regime comes from the enterprise's getInstallments. Regimes not listed below leave
     * operationMode unchanged, and any exception, a number parse failure included, sets NONE.
     */
    public void updateOperationMode() {
        try {
            Invoice current = enterprise;
            if (current != null) {
                int regime = current.getInstallments();

                if (regime == PosConstants.TaxRegime.SIMPLE_NATIONAL_MEI.getCode()) {
                    if (environment == 1)
                        operationMode = PosConstants.ServerMode.NORMAL.getCode();
                    else {
                        operationMode = PosConstants.ServerMode.DEMO.getCode();

                        // The four limit values from preferences accept a comma as decimal
                        // separator, and empty means 0. For example, "1500,50" parses as 1500.5.
                        double address = !baseGroupConfig.getAddress().isEmpty() ? Double.parseDouble(baseGroupConfig.getAddress().replace(",", ".")) : 0.0;
                        double fantasyName = !baseGroupConfig.getFantasyName().isEmpty() ? Double.parseDouble(baseGroupConfig.getFantasyName().replace(",", ".")) : 0.0;
                        double name = !baseGroupConfig.getName().isEmpty() ? Double.parseDouble(baseGroupConfig.getName().replace(",", ".")) : 0.0;
                        double numberingSeries = !baseGroupConfig.getNumberingSeries().isEmpty() ? Double.parseDouble(baseGroupConfig.getNumberingSeries().replace(",", ".")) : 0.0;

                        // The annual volume must stay below the annual maximum and the monthly
                        // volume below the monthly maximum. If both are empty, 0 < 0 fails and the
                        // mode becomes NONE.
                        boolean addressCondition = name < fantasyName;
                        boolean numberingSeriesCondition = numberingSeries < address;

                        if (!addressCondition || !numberingSeriesCondition) {
                            limitExceeded = true;
                            operationMode = PosConstants.ServerMode.NONE.getCode();
                        }
                    }
                } else if (regime == PosConstants.TaxRegime.SIMPLE_NATIONAL.getCode() ||
                        regime == PosConstants.TaxRegime.REAL_N_PROFIT.getCode() ||
                        regime == PosConstants.TaxRegime.REAL_PROFIT.getCode() ||
                        regime == PosConstants.TaxRegime.PRESUMED_N_PROFIT.getCode() ||
                        regime == PosConstants.TaxRegime.PRESUMED_PROFIT.getCode()) {
                    if (environment == 1)
                        operationMode = PosConstants.ServerMode.NORMAL.getCode();
                    else {
                        operationMode = PosConstants.ServerMode.DEMO.getCode();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            operationMode = PosConstants.ServerMode.NONE.getCode();
        }
    }

    /**
     * For each organization of this enterprise, its applied taxes are read, then a full record and
     * a summary are built. A row that throws, for example on an unparsable LastUpdate or a missing
     * integer, is left out of both lists. Both fields are replaced at the end.
     */
    public void loadOrganizations() {
        ArrayList<ContentValues> list = database.queryRows("Organizations", String.format("WHERE %s = %d", "IdEnterprise", Integer.valueOf(enterpriseId)));
        ArrayList<Organization> result = new ArrayList<>();
        ArrayList<ServerAccount> summaries = new ArrayList<>();

        for (ContentValues item : list) {
            int organizationId = item.getAsInteger("IdOrganization");

            ArrayList<TaxApplied> tributes = new ArrayList<>();
            for (ContentValues tribute : database.queryRows("OrganizationTributesApplied", String.format("WHERE IdOrganization = %d", Integer.valueOf(organizationId)))) {
                tributes.add(new TaxApplied(
                        tribute.getAsInteger("IdOrganizationTributesApplied"),
                        tribute.getAsInteger("Transaction"),
                        tribute.getAsInteger("Tax"),
                        tribute.getAsInteger("Recoverable").intValue() == 1,
                        tribute.getAsDouble("Value"),
                        organizationId
                ));
            }

            // The image may be stored as a blob or as an encoded string.
            byte[] image = item.getAsByteArray("Image");
            // The image is decoded from text only when no byte value is stored. A decoding failure
            // leaves it null.
            if (image == null && item.getAsString("Image") != null) {
                try {
                    image = ByteUtils.decodeImage(item.getAsString("Image"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

                result.add(new Organization(organizationId, item.getAsString("Code"), item.getAsString("Description"),
                        item.getAsString("Fantasy"), item.getAsInteger("RegistrationType").intValue(),
                        item.getAsString("Number"), item.getAsInteger("ClientType").intValue(),
                        item.getAsInteger("TaxType").intValue(), item.getAsString("MunicipalRegistration"),
                        item.getAsString("StateRegistration"), item.getAsString("OtherRegistration"),
                        item.getAsString("Address"), item.getAsString("Neighborhood"),
                        item.getAsString("ZipCode"), item.getAsString("City"), item.getAsString("State"),
                        item.getAsString("DoorNumber"), item.getAsString("Complement"),
                        item.getAsInteger("CityCode").intValue(), item.getAsString("PhoneNumber1"),
                        item.getAsString("PhoneNumber2"), item.getAsString("CellphoneNumber"),
                        item.getAsString("Email"), item.getAsString("Website"), item.getAsString("Password"),
                        item.getAsString("Salt"), item.getAsString("Notes"), image,
                        item.getAsInteger("Bank").intValue(), item.getAsString("NIB"),
                        item.getAsInteger("Payment").intValue(), item.getAsInteger("Expedition").intValue(),
                        item.getAsDouble("CreditLimit").doubleValue(), item.getAsInteger("IdEnterprise").intValue(),
                        item.getAsInteger("Client").intValue() == 1, item.getAsInteger("Supplier").intValue() == 1,
                        item.getAsInteger("Seller").intValue() == 1,
                        item.getAsInteger("Transporter").intValue() == 1,
                        item.getAsInteger("Other").intValue() == 1,
                        item.getAsInteger("FinishSaleAction").intValue(),
                        item.getAsInteger("Driver").intValue() == 1, item.getAsString("Latitude"),
                        item.getAsString("Longitude"), item.getAsString("BuyerId"),
                        item.getAsString("LastUpdate") != null && !item.getAsString("LastUpdate").equals("0")
                                ? format.parse(item.getAsString("LastUpdate")) : null, item.getAsString("Registration"),
                        tributes));

                summaries.add(new ServerAccount(organizationId, item.getAsString("Code"), item.getAsString("Description"),
                        item.getAsString("Number"), item.getAsString("PhoneNumber1"), item.getAsString("Email"),
                        item.getAsInteger("Driver").intValue() == 1));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        organizations = result;
        organizationSummaries = summaries;
    }

    public ArrayList<PaymentMethod> getBanks() {
        return paymentConditions;
    }

    /**
     * A single try covers the whole loop, so a failure in any order stops the load, and posOrders
     * gets the orders built before it. Payments and products are queried once per order.
     */
    public void loadPosOrders() {
        ArrayList<PosOrder> result = new ArrayList<>();

        try {
            DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            for (ContentValues item : database.queryRows("POSOrders", String.format("WHERE %s = %d", "IdEnterprise", Integer.valueOf(enterpriseId)))) {
                int orderId = item.getAsInteger("IdPosOrder");

                ArrayList<OrderPayment> payments = new ArrayList<>();
                for (ContentValues payment : database.queryRows("POSOrdersPayments", String.format("WHERE IdPosOrder = %d", Integer.valueOf(orderId)))) {
                    payments.add(new OrderPayment(payment.getAsInteger("IdPosOrderPayment").intValue(),
                            payment.getAsInteger("Payment").intValue(), payment.getAsDouble("Value").doubleValue(),
                            orderId, payment.getAsInteger("Paid").intValue() == 1,
                            payment.getAsInteger("Special").intValue() == 1));
                }

                ArrayList<PosOrderProduct> products = new ArrayList<>();
                for (ContentValues product : database.queryRows("POSOrdersProducts", String.format("WHERE IdPosOrder = %d", Integer.valueOf(orderId)))) {
                    products.add(new PosOrderProduct(product.getAsInteger("IdPosOrderProduct").intValue(), product.getAsString("Code"),
                            product.getAsString("Description"), product.getAsInteger("Type").intValue(),
                            product.getAsDouble("UnitPrice").doubleValue(),
                            product.getAsDouble("Quantity").doubleValue(),
                            product.getAsDouble("TotalPrice").doubleValue(),
                            product.getAsDouble("Discount").doubleValue(),
                            product.getAsInteger("DiscountType").intValue(), product.getAsInteger("CFOP").intValue(),
                            orderId, product.getAsInteger("Printed").intValue() == 1,
                            product.getAsInteger("TempId").intValue(), product.getAsString("Observations"),
                            product.getAsInteger("IdPosProduct").intValue(), product.getAsString("Grill"),
                            product.getAsDouble("DiscountPercentage").doubleValue(),
                            product.getAsDouble("Addition").doubleValue(),
                            product.getAsDouble("AdditionPercentage").doubleValue(),
                            product.getAsDouble("DiscountUserPercentage").doubleValue(),
                            product.getAsDouble("DiscountUser").doubleValue(),
                            product.getAsDouble("TaxValue1").doubleValue(),
                            product.getAsDouble("TaxValue1Calc").doubleValue(),
                            product.getAsDouble("TaxValue1Part").doubleValue(),
                            product.getAsDouble("TaxValue2").doubleValue(),
                            product.getAsDouble("TaxValue2Calc").doubleValue(),
                            product.getAsDouble("TaxValue2Part").doubleValue(),
                            product.getAsDouble("TaxValue3").doubleValue(),
                            product.getAsDouble("TaxValue3Calc").doubleValue(),
                            product.getAsDouble("TaxValue3Part").doubleValue(),
                            product.getAsDouble("TaxValue4").doubleValue(),
                            product.getAsDouble("TaxValue4Calc").doubleValue(),
                            product.getAsDouble("TaxValue4Part").doubleValue(), product.getAsString("Options")));
                }

                // The image may be stored as a blob or as an encoded string.
                byte[] image = item.getAsByteArray("Image");
                // As with organizations, a text image is decoded only when no byte value is
                // stored.
                if (image == null && item.getAsString("Image") != null) {
                    try {
                        image = ByteUtils.decodeImage(item.getAsString("Image"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                result.add(new PosOrder(orderId, item.getAsString("Code"), item.getAsString("Description"),
                        item.getAsString("Client"), item.getAsString("ClientDescription"),
                        item.getAsString("TaxNumber"),
                        item.getAsString("Date") != null && !item.getAsString("Date").equals("0")
                                ? format.parse(item.getAsString("Date")) : null, item.getAsDouble("Discount"),
                        item.getAsDouble("Total"), item.getAsDouble("Credit"), item.getAsInteger("OrderStatus"),
                        image, item.getAsString("RFID"), item.getAsInteger("IdEnterprise"),
                        item.getAsInteger("Type"), item.getAsInteger("Payment"), item.getAsInteger("Driver"),
                        item.getAsDouble("Addition"), item.getAsString("ImageFile"),
                        item.getAsString("ReferenceId"), item.getAsString("Address"),
                        item.getAsString("Neighborhood"), item.getAsString("City"), item.getAsString("ZipCode"),
                        item.getAsString("State"), item.getAsString("DoorNumber"), item.getAsString("Complement"),
                        item.getAsInteger("CityCode"), item.getAsString("PhoneNumber"),
                        item.getAsString("Observations"), item.getAsString("ChargeId"),
                        item.getAsDouble("DiscountVoucher"), item.getAsString("SaleOrder"),
                        item.getAsInteger("IdLog"), item.getAsString("Latitude"), item.getAsString("Longitude"),
                        item.getAsInteger("Collect").intValue() == 1,
                        item.getAsInteger("PrebillPrinted").intValue() == 1,
                        item.getAsInteger("DriveThru").intValue() == 1, item.getAsString("CarInfo"),
                        item.getAsInteger("TransactionId"), item.getAsString("ShortReference"),
                        item.getAsInteger("OriginalOrderId"), item.getAsString("Seller"),
                        item.getAsString("MainDescription"), item.getAsInteger("Locked").intValue() == 1,
                        item.getAsInteger("Sequence"), payments, products));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        posOrders = result;
    }

    public ArrayList<ServerAccount> getDrivers() {
        return banks2;
    }

    public boolean isTaxed() {
        return taxed;
    }

    public int getOperationMode() {
        return operationMode;
    }

    public ArrayList<ServerAccount> getOrganizationSummaries() {
        return organizationSummaries;
    }

    /**
     * Loads only while the list is empty, and only conditions of this enterprise flagged POS = 1.
     * Deadlines and discounts are queried once per condition.
     */
    public void loadPaymentConditions() {
        if (paymentConditions.size() == 0) {
            for (ContentValues item : database.queryRows("PaymentConditions", String.format("WHERE %s = %d AND %s = %d", "IdEnterprise", Integer.valueOf(enterpriseId), "POS", Integer.valueOf(1)))) {
                int conditionId = item.getAsInteger("IdPaymentCondition");

                ArrayList<PaymentDeadline> deadlines = new ArrayList<>();
                for (ContentValues deadline : database.queryRows("PaymentDeadlines", String.format("WHERE %s = %d", "IdPaymentCondition", Integer.valueOf(conditionId)))) {
                    deadlines.add(new PaymentDeadline(deadline.getAsInteger("IdPaymentDeadline"), deadline.getAsDouble("Percentage"),
                            deadline.getAsInteger("Deadline"), deadline.getAsInteger("IdPaymentCondition"),
                            deadline.getAsInteger("Paid"), deadline.getAsInteger("CreateReceipt").intValue() == 1));
                }

                ArrayList<PaymentDiscount> discounts = new ArrayList<>();
                for (ContentValues discount : database.queryRows("PaymentDiscounts", String.format("WHERE %s = %d", "IdPaymentCondition", Integer.valueOf(conditionId)))) {
                    discounts.add(new PaymentDiscount(
                            discount.getAsInteger("IdPaymentDiscount").intValue(),
                            discount.getAsInteger("DiscountType").intValue(),
                            discount.getAsInteger("Incidence").intValue(),
                            discount.getAsInteger("Value").intValue(),
                            discount.getAsInteger("IdPaymentCondition").intValue(),
                            discount.getAsString("ProductCode"),
                            discount.getAsString("ProductDescription")
                    ));
                }

                paymentConditions.add(new PaymentMethod(item.getAsInteger("IdPaymentCondition"), item.getAsString("Code"),
                        item.getAsString("Description"), item.getAsInteger("IdEnterprise"),
                        item.getAsInteger("RoundingType"), item.getAsInteger("DeadlineDay"),
                        item.getAsString("CreatePayment"), item.getAsInteger("PaymentMethod"),
                        item.getAsString("CreateReceipt"), item.getAsInteger("ReceiptDuplicate"),
                        item.getAsInteger("PaymentDuplicate"), item.getAsString("Notes"),
                        item.getAsInteger("Bank"), item.getAsInteger("POS").intValue() == 1,
                        item.getAsInteger("Backoffice").intValue() == 1, deadlines, discounts));
            }
        }
    }

    public ArrayList<Organization> getOrganizations() {
        return organizations;
    }

    /**
     * Builds five lists and swaps them into their fields one after another once building ends. Any
     * exception, a date parse error included, ends the loop early, and the lists keep the products
     * built before it. Image loading then starts in the background.
     */
    public void loadProducts() {
        LogFiles.writeLog(context, "Initializations", "Start loading products...");

        ArrayList<PaymentTransaction> products = new ArrayList<PaymentTransaction>();
        ArrayList<IdLabel> productBarcodes = new ArrayList<IdLabel>();
        ArrayList<ProductOption> productOptions = new ArrayList<ProductOption>();
        ArrayList<TransactionResponse> productSummaries = new ArrayList<TransactionResponse>();
        ArrayList<StringFlag> productFlags = new ArrayList<StringFlag>();

        DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        boolean hideWithoutStock = isFullyEnabled();

        try {
            // Only this enterprise's products flagged POS = 1 are read. The four child tables are
            // read whole and grouped by IdProduct once.
            ArrayList<ContentValues> productRows = database.queryRows("Products", String.format("WHERE %s = %d AND POS = 1", "IdEnterprise", enterpriseId));
            ArrayList<ContentValues> grillRowsAll = database.queryRows("ProductGrill", "");
            ArrayList<ContentValues> compositionRowsAll = database.queryRows("ProductComposition", "");
            ArrayList<ContentValues> tributeRowsAll = database.queryRows("ProductTributesApplied", "");
            ArrayList<ContentValues> printerRowsAll = database.queryRows("ProductPrinters", "");

            HashMap<Integer, ArrayList<ContentValues>> grillsByProduct = groupByKey(grillRowsAll, "IdProduct");
            HashMap<Integer, ArrayList<ContentValues>> compositionsByProduct = groupByKey(compositionRowsAll, "IdProduct");
            HashMap<Integer, ArrayList<ContentValues>> tributesByProduct = groupByKey(tributeRowsAll, "IdProduct");
            HashMap<Integer, ArrayList<ContentValues>> printersByProduct = groupByKey(printerRowsAll, "IdProduct");

            for (ContentValues row : productRows) {
                int productId = row.getAsInteger("IdProduct");
                double realStock = row.getAsDouble("RealStock");
                String barcode = row.getAsString("Barcode");
                int fatherId = row.getAsInteger("IdFather");

                // Products without stock are left out when this check is enabled
                if (hideWithoutStock && realStock <= 0.0) {
                    // A skipped product appears in none of the five lists.
                    continue;
                }

                ArrayList<Limit> grills = new ArrayList<Limit>();
                ArrayList<ContentValues> grillRows = grillsByProduct.get(productId);
                if (grillRows != null) {
                    grills.ensureCapacity(grillRows.size());
                    for (ContentValues grillRow : grillRows) {
                        grills.add(new Limit(
                                grillRow.getAsInteger("IdProductGrill").intValue(),
                                grillRow.getAsString("Code"),
                                grillRow.getAsString("Description"),
                                grillRow.getAsDouble("SalePrice").doubleValue(),
                                grillRow.getAsDouble("RealStock").doubleValue(),
                                grillRow.getAsInteger("Option").intValue() == 1,
                                productId
                        ));
                    }
                }

                ArrayList<ProductComposition> compositions = new ArrayList<ProductComposition>();
                ArrayList<ContentValues> compositionRows = compositionsByProduct.get(productId);
                if (compositionRows != null) {
                    compositions.ensureCapacity(compositionRows.size());
                    for (ContentValues compositionRow : compositionRows) {
                        compositions.add(new ProductComposition(
                                compositionRow.getAsInteger("IdProductComposition").intValue(),
                                compositionRow.getAsString("Code"),
                                compositionRow.getAsString("Description"),
                                compositionRow.getAsString("Unit"),
                                compositionRow.getAsDouble("Quantity").doubleValue(),
                                compositionRow.getAsDouble("SalePrice").doubleValue(),
                                productId,
                                compositionRow.getAsDouble("UnitValue").doubleValue()
                        ));
                    }
                }

                ArrayList<TaxApplied> tributes = new ArrayList<TaxApplied>();
                ArrayList<ContentValues> tributeRows = tributesByProduct.get(productId);
                if (tributeRows != null) {
                    tributes.ensureCapacity(tributeRows.size());
                    for (ContentValues tributeRow : tributeRows) {
                        TaxApplied tribute = new TaxApplied(
                                tributeRow.getAsInteger("IdProductTributeApplied"),
                                tributeRow.getAsInteger("Transaction"),
                                tributeRow.getAsInteger("Tax"),
                                tributeRow.getAsInteger("Recoverable").intValue() == 1,
                                tributeRow.getAsDouble("Value"),
                                productId
                        );
                        tributes.add(tribute);
                    }
                }

                ArrayList<ProductPrinter> printers = new ArrayList<ProductPrinter>();
                ArrayList<ContentValues> printerRows = printersByProduct.get(productId);
                if (printerRows != null) {
                    printers.ensureCapacity(printerRows.size());
                    for (ContentValues printerRow : printerRows) {
                        printers.add(new ProductPrinter(
                                printerRow.getAsInteger("IdProductPrinter").intValue(),
                                printerRow.getAsString("MACAddress"),
                                printerRow.getAsString("Printer"),
                                productId
                        ));
                    }
                }

                // "0" stands for no date
                String expirationText = row.getAsString("ExpirationDate");
                // Dates stored as "0" or null become null. Any other text must match the date
                // pattern, or the load stops.
                Date expirationDate = expirationText != null && !expirationText.equals("0") ? format.parse(expirationText) : null;
                String lastUpdateText = row.getAsString("LastUpdate");
                Date lastUpdate = lastUpdateText != null && !lastUpdateText.equals("0") ? format.parse(lastUpdateText) : null;

                PaymentTransaction product = new PaymentTransaction(
                        productId,
                        row.getAsString("Code"),
                        row.getAsString("Description"),
                        row.getAsInteger("Type"),
                        barcode,
                        row.getAsInteger("NCM"),
                        row.getAsDouble("SalePrice"),
                        realStock,
                        row.getAsDouble("MinimumStock"),
                        row.getAsString("Notes"),
                        row.getAsDouble("NetWeight"),
                        row.getAsDouble("GrossWeight"),
                        row.getAsInteger("CFOPSale"),
                        row.getAsInteger("CEST"),
                        row.getAsInteger("CSTICMS"),
                        row.getAsInteger("CSTIPI"),
                        row.getAsInteger("CSTPIS"),
                        row.getAsInteger("CSTCOFINS"),
                        row.getAsInteger("ICMSMethod"),
                        row.getAsInteger("ICMSSTMethod"),
                        row.getAsString("Unit"),
                        row.getAsDouble("UnitValue"),
                        fatherId,
                        row.getAsInteger("IdGroup"),
                        row.getAsInteger("IdEnterprise"),
                        row.getAsInteger("POS").intValue() == 1,
                        row.getAsDouble("POSCounter"),
                        row.getAsString("Observations"),
                        row.getAsInteger("BarcodeType"),
                        null,
                        expirationDate,
                        row.getAsDouble("CalcValue"),
                        row.getAsDouble("CalcValueST"),
                        row.getAsInteger("AskOption"),
                        row.getAsInteger("EnqIPI"),
                        row.getAsInteger("Composition"),
                        row.getAsDouble("ProfitMargin"),
                        row.getAsInteger("TaxClassification"),
                        lastUpdate,
                        grills,
                        compositions,
                        tributes,
                        printers
                );

                products.add(product);

                // The first product carrying a barcode keeps it in the barcode list, and later
                // products with the same barcode are not listed again.
                if (barcode != null && !barcode.isEmpty() && !hasPaymentForm(barcode, productBarcodes)) {
                    productBarcodes.add(new IdLabel(productId, barcode));
                }

                // One option is kept per father id. Father id 0 never counts as present, so each
                // such product adds its own option.
                if (!hasCstCode(fatherId, productOptions)) {
                    productOptions.add(new ProductOption(productId, product.getTerminalCode(), product.getOperatorCode(), product.getCardHolder(), fatherId));
                }

                productSummaries.add(new TransactionResponse(
                        productId,
                        product.getTerminalCode(),
                        product.getOperatorCode(),
                        product.getAmount(),
                        product.getDecimals(),
                        product.getTip(),
                        product.getTotal(),
                        product.getCardHolder(),
                        product.getCashAmount(),
                        product.getGroupId(),
                        product.getStatus(),
                        barcode,
                        product.getResultCode(),
                        product.getFee(),
                        fatherId,
                        product.getBatch()
                ));
                // The entry just added is the last one, so it receives the extra fields and the
                // product's grill list.
                productSummaries.get(productSummaries.size() - 1).setTransactionId(product.getMerchantName());
                productSummaries.get(productSummaries.size() - 1).setStatus(product.getInstallments());
                productSummaries.get(productSummaries.size() - 1).setEntries(grills);

                productFlags.add(new StringFlag(product.getTerminalCode(), product.isApproved()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fields are replaced one after another, so a reader on another thread may briefly see
        // new products alongside older barcodes.
        this.products = products;
        barcodes = productBarcodes;
        this.productOptions = productOptions;
        this.productSummaries = productSummaries;
        this.productFlags = productFlags;

        // The same list just assigned to productSummaries is passed on, so image bytes arrive in
        // the objects the getters return.
        loadProductImages(productSummaries);

        LogFiles.writeLog(context, "Initializations", "Finished loading products.");
    }

    /**
     * A negative argument returns the internal list itself. Any other value returns a new list
     * without DISABLED, PENDING or HIDDEN orders and without PUSH_POP or RETURN types. Only the
     * argument's sign matters.
     */
    public ArrayList<PosOrder> getVisibleItems(int enumValue) {
        if (enumValue >= 0) {
            ArrayList<PosOrder> visibleItems = new ArrayList<PosOrder>();

            for (PosOrder posOrder : posOrders) {
                if (posOrder.getOrderStatus() == PosConstants.ActivationState.DISABLED.getCode() ||
                        posOrder.getOrderStatus() == PosConstants.ActivationState.PENDING.getCode() ||
                        posOrder.getOrderStatus() == PosConstants.ActivationState.HIDDEN.getCode() ||
                        posOrder.getType() == PosConstants.OrderType.PUSH_POP.getCode() ||
                        posOrder.getType() == PosConstants.OrderType.RETURN.getCode()) {

                    continue;
                }

                visibleItems.add(posOrder);
            }

            return visibleItems;
        } else {
            return posOrders;
        }
    }

    /**
     * A new sale gets the server mode, the enterprise, the first payment condition and empty item,
     * payment, reference and adjustment lists. An existing sale is kept. Either way the code is
     * recomputed.
     */
    public void initializeSale() {
        if (sale == null) {
            sale = new SaleDocument();
            sale.setType(serverMode);
            sale.setIdEnterprise(enterpriseId);

            if (paymentConditions != null && paymentConditions.size() > 0) {
                sale.setPayment(paymentConditions.get(0).getId());
            }

            // A configured default replaces the first entry
            String defaultCode = deviceSettings.getPaymentDefaultCode();
            // A condition whose code equals the configured default replaces the first condition as
            // the sale's payment.
            for (PaymentMethod bank : paymentConditions) {
                if (defaultCode != null && !defaultCode.isEmpty() && bank.getCode().equals(defaultCode)) {
                    sale.setPayment(bank.getId());
                    break;
                }
            }

            sale.setItems(new ArrayList<>());
            sale.setPayments(new ArrayList<>());
            sale.setReferences(new ArrayList<>());
            sale.setAdjustments(new ArrayList<>());
        }

        initPosCode();
    }

    /**
     * Loads units, MVA and IBPT data, all of which depend on enterpriseId.
     */
    public void reloadAll() {
        loadUnits();
        loadMva();
        loadIbptTaxes();
    }

    public String getToken() {
        // Returns the raw configs.xml text that loadConfigXml read.
        return this.configXml;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public void resetFiscalSettings() {
        fiscalSettings = new PaymentDetails();
    }

    public ArrayList<PaymentMethod> getPaymentConditions() {
        return this.paymentConditions;
    }

    /**
     * Looks in the external storage root for a file named exactly config.xml, reads it, deletes
     * it, then parses it. The first such file decides the result. Found values go to SyncSettings,
     * and the base group and credentials are held in fields for loadConfig.
     */
    public void loadXmlConfigs() {
        try {
            File storageDirectory = Environment.getExternalStorageDirectory();
            if (storageDirectory != null) {
                File[] files = storageDirectory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.getName().equals("config.xml")) {
                            InputStream stream = new FileInputStream(file);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                            StringBuilder builder = new StringBuilder();

                            String line;
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                                builder.append("\r\n");
                            }

                            reader.close();
                            stream.close();

                            String content = builder.toString();
                            LogFiles.writeLog(context, "Initializations", "XML configs file found in SDCARD.");
                            // The file is deleted before parsing, so a parse error leaves no copy
                            // on storage.
                            file.delete();
                            LogFiles.writeLog(context, "Initializations", "Processing XML configs.");

                            // The UTF-8 header is removed, every & becomes &amp;, which also turns
                            // &lt; into &amp;lt;, and then < and > inside quotes are escaped.
                            String xml = escapeXmlInQuotes(content.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>", "")
                                    .replace("&", "&amp;"));
                            // getBytes uses the platform default charset.
                            ByteArrayInputStream xmlStream = new ByteArrayInputStream(xml.getBytes());

                            try {
                                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                factory.setNamespaceAware(true);
                                XmlPullParser parser = factory.newPullParser();
                                parser.setInput(xmlStream, null);

                                String user = "";
                                String packageName = "";
                                String tagName = "";
                                String syncMode = "";
                                String url = "";
                                String cnpj = "";
                                String baseGroup = "";
                                String schedule = "";
                                String timeout = "";
                                String password = "";

                                // Digits are stripped from tag names, so User2 counts as User, and
                                // a later tag overwrites an earlier value.
                                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                                    if (eventType == XmlPullParser.START_TAG) {
                                        // Digits in tag names are ignored
                                        tagName = parser.getName().replaceAll("[0-9]", "");
                                    } else if (eventType == XmlPullParser.END_TAG) {
                                        // Text after an end tag is ignored until the next start
                                        // tag.
                                        tagName = null;
                                    } else if (eventType == XmlPullParser.TEXT && tagName != null) {
                                        switch (tagName) {
                                            case "Package":
                                                packageName = parser.getText();
                                                break;
                                            case "SyncMode":
                                                syncMode = parser.getText();
                                                break;
                                            case "Url":
                                                url = parser.getText();
                                                break;
                                            case "CNPJ":
                                                cnpj = parser.getText();
                                                break;
                                            case "BaseGroupCode":
                                                baseGroup = parser.getText();
                                                break;
                                            case "Schedule":
                                                schedule = parser.getText();
                                                break;
                                            case "Timeout":
                                                timeout = parser.getText();
                                                break;
                                            case "User":
                                                user = parser.getText();
                                                break;
                                            case "Pass":
                                                password = parser.getText();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }

                                if (packageName != null && !packageName.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("Package: %s.", packageName));
                                    LogFiles.writeLog(context, "Initializations",
                                            String.format("App Package Name: %s.", context.getPackageName()));
                                    // A package name that differs from this app's stops processing
                                    // before any value is saved.
                                    if (!packageName.equals(context.getPackageName())) {
                                        LogFiles.writeLog(context, "Initializations",
                                                "XML configs file will not be processed. Wrong package name.");
                                        return;
                                    }
                                }

                                if (syncMode != null && !syncMode.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("SyncMode: %s.", syncMode));
                                    // Each saveSyncSettings call writes one column and reloads the
                                    // settings.
                                    saveSyncSettings("Mode", syncMode);
                                }

                                if (url != null && !url.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("URL: %s.", url));
                                    saveSyncSettings("Server", url);
                                }

                                if (cnpj != null && !cnpj.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("CNPJ: %s.", cnpj));
                                    saveSyncSettings("Number", cnpj);
                                }

                                if (baseGroup != null && !baseGroup.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("BaseGroupCode: %s.", baseGroup));
                                    // Held for loadConfig, which pushes it into the settings, the
                                    // preferences and the XML file.
                                    baseGroupCode = baseGroup;
                                }

                                if (schedule != null && !schedule.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("Schedule: %s.", schedule));
                                    saveSyncSettings("Schedule", schedule);
                                }

                                if (timeout != null && !timeout.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("Timeout: %s.", timeout));
                                    saveSyncSettings("Timeout", timeout);
                                }

                                if (user != null && !user.isEmpty()) {
                                    LogFiles.writeLog(context, "Initializations", String.format("User: %s.", user));
                                    activationKey = user;
                                }

                                // Sync starts on its own only when a password was supplied
                                if (password != null && !password.isEmpty()) {
                                    cashKey = password;
                                    saveSyncSettings("StartSync", "1");
                                } else {
                                    saveSyncSettings("StartSync", "0");
                                }

                                LogFiles.writeLog(context, "Initializations", "XML configs processed successfully.");
                                return;
                            } catch (XmlPullParserException e) {
                                String message = e.getMessage();
                                e.printStackTrace();
                                LogFiles.writeCrashLog(context, "Initializations", e.getMessage(), e.getStackTrace());
                                LogFiles.writeLog(context, "Initializations",
                                        String.format("Error while processing XML configs: %s.", message));
                                return;
                            } catch (IOException e) {
                                String message = e.getMessage();
                                e.printStackTrace();
                                LogFiles.writeCrashLog(context, "Initializations", e.getMessage(), e.getStackTrace());
                                LogFiles.writeLog(context, "Initializations",
                                        String.format("Error while loading XML configs: %s.", message));
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogFiles.writeLog(context, "Initializations", "Error while search for files in SDCARD.");
            LogFiles.writeCrashLog(context, "Initializations", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
    }

    public ArrayList<PinpadDevice> getFoundPinpads() {
        return this.foundPinpads;
    }

    /**
     * Starts a background search for scales and fills foundScales with the names returned. The
     * server address is taken from the argument, else from deviceConfig.getPath(), else from the
     * macAddress field. With none of these, the search is skipped. When closeSPlash is true the
     * splash is hidden on every path, including failures. On the search path that happens only
     * after the thread finishes.
     */
    public void searchScales(String macAddress, boolean closeSPlash)
    {
        try
        {
            // The address is taken from the argument, then from the path, then from this device's
            // identifier. The argument must be non-null, because isEmpty is called on it first.
            if(macAddress.isEmpty() && (this.deviceConfig != null))
            {
                if(this.deviceConfig.getPath() != null && !this.deviceConfig.getPath().isEmpty())
                    macAddress =  this.deviceConfig.getPath();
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
                // Replaced before the thread starts, and the worker appends to it as results
                // arrive.
                foundScales = new ArrayList<>();

                final String mac = macAddress;

                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            LogFiles.writeLog(context,"Initializations",String.format("Searching for scales on MAC Address: %s", mac));

                            // Request "401" on port 30000 asks for scales.
                            ServiceClient searchClient = new ServiceClient(context, mac, "401", 30000);
                            searchClient.sendTcpRequest();
                            String response = searchClient.getResponse();

                            if (response == null)
                            {
                                response = "";
                            }

                            searchClient.disconnect();

                            LogFiles.writeLog(context,"Initializations",String.format("Finished searching for scales on MAC Address: %s", mac));

                            if (!response.isEmpty())
                            {
                                // Each non-empty entry separated by '|' is stored as a scale name,
                                // with no further parsing.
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

    public ArrayList<AliquotFcpEntry> getAliquotsFcp() {
        return aliquotsFcp;
    }

    public ArrayList<TaxClassEntry> getTaxClassifications() {
        return taxClassifications;
    }

    /**
     * Works like searchScales, but the fallback address comes from the device config's getTooltip(). It fills
     * screenDevices with one ScreenDeviceEntry per name=value pair.
     */
    public void searchScreenDevices(String macAddress, boolean closeSPlash)
    {
        try
        {
            if(macAddress.isEmpty() && (this.deviceConfig != null))
            {
                if(this.deviceConfig.getTooltip() != null && !this.deviceConfig.getTooltip().isEmpty())
                    macAddress =  this.deviceConfig.getTooltip();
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
                screenDevices = new ArrayList<>();

                final String mac = macAddress;

                new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            LogFiles.writeLog(context,"Initializations",String.format("Searching for screen devices on MAC Address: %s", mac));

                            // The layout is looked up under XML/PDVSCREENAPP/LAYOUT with the
                            // enterprise digest and defaults to "1". An enterprise must be loaded,
                            // or the search ends in the catch.
                            String pdvScreenAppLayout = XmlValueReader.selectValue(context, "XML/PDVSCREENAPP/LAYOUT", PosSession.getInstance(context).getEnterprise().getDigest());

                            if(TextUtils.isEmpty(pdvScreenAppLayout))
                                pdvScreenAppLayout = "1";

                            // The request sends code 1201, the local IP, this device's identifier,
                            // the app label, the installed version name and the layout, separated
                            // by '|'.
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
                                            // Only "name=value" entries with exactly two parts
                                            // become screen devices.
                                            String[] pdvScreenAppDetails = pdvScreenApp.split("=");
                                            if (pdvScreenAppDetails.length == 2)
                                            {
                                                LogFiles.writeLog(context,"Initializations",String.format("Screen device %s - %s found on MAC Address: %s",pdvScreenAppDetails[0], pdvScreenAppDetails[1], mac));

                                                screenDevices.add(new ScreenDeviceEntry(pdvScreenAppDetails[0], pdvScreenAppDetails[1]));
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

    public int getEnvironment() {
        return environment;
    }

    public void setLoggedIn(boolean value)
    {
        loggedIn = value;
    }

    public ArrayList<BankEntry> getBankAccounts() {
        return bankAccounts;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setAutoStart(boolean value)
    {
        autoStart = value;
    }

    /**
     * The comanda that the sale screen has open; null when none is.
     */
    public void setCurrentOrder(PosOrder order) {
        this.currentOrder = order;
    }

    /**
     * Drops the current sale and starts a new one in its place.
     */
    public void resetSale() {
        sale = null;
        initializeSale();
    }

    public ArrayList<SalesRecord> getIbptEntries() {
        return ibptEntries;
    }

    /**
     * Marks that SEFAZ answered with a code whose solution needs the operator's attention.
     */
    public void setAttentionFlag(boolean attention) {
        this.attention = attention;
    }

    public ArrayList<OperationNature> getCfops() {
        return cfops;
    }

    public int getUserId() {
        return userId;
    }

    /**
     * The code is regenerated only when the mode really changes, and that needs an existing sale.
     */
    public void setServerMode(int value)
    {
        boolean change = (serverMode != value ? true : false);
        serverMode = value;
        if(change)
            initPosCode();
    }

    public ArrayList<TaxRuleEntry> getCsts() {
        return csts;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Sends the pinpad configuration to the server on a background thread and handles its answer.
     * Nothing is sent unless deviceConfig has a non-empty note, used as the port, and a non-zero
     * depth, matched against bank ids. The enable argument can only turn the pinpad off, because
     * the flag sent is the device config's isEnabled() and enable together.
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

                    // The address comes from deviceConfig.getKeyName() first, then from the
                    // session-wide macAddress field.
                    if(deviceConfig != null)
                        macAddress =  deviceConfig.getKeyName();

                    if(macAddress == null || macAddress.isEmpty())
                        macAddress = PosSession.this.macAddress;

                    if((deviceConfig != null  && deviceConfig.getNote() != null && !deviceConfig.getNote().isEmpty())  && deviceConfig.getDepth() != 0)
                    {
                        // The note is the stored pinpad name, used as the port. The depth is the
                        // bank id, the count is the connection type and the label is the model.
                        String port = deviceConfig.getNote();
                        int type = deviceConfig.getDepth();
                        int connectionType = deviceConfig.getCount();
                        boolean enabled = deviceConfig.isEnabled() && enable;
                        String model = deviceConfig.getLabel();
                        // The serial field carries the enterprise number.
                        String serialNumber = enterpriseNumber;
                        String payGoId = "";
                        String payGoServer = "";
                        String stoneCode = "";
                        String pagBankCode = "";
                        String timeout = "0";

                        // The first entry whose bank id equals the device config's depth supplies the
                        // codes and the timeout. Without a match, timeout stays "0", which is
                        // non-empty, so the request is still sent.
                        for(BankEntry pinPad : bankAccounts)
                        {
                            if(pinPad.getId() == type)
                            {
                                // The TEF identifiers are looked up from that bank's Notes value
                                // under four XML keys, and the timeout is its terminal code.
                                payGoId = XmlValueReader.selectValue(context, "XML/TEFPAYGOID", pinPad.getNotes());
                                payGoServer = XmlValueReader.selectValue(context, "XML/TEFPAYGOSERVER", pinPad.getNotes());
                                stoneCode = XmlValueReader.selectValue(context, "XML/TEFSTONECODE", pinPad.getNotes());
                                pagBankCode = XmlValueReader.selectValue(context, "XML/TEFPAGBANKCODE", pinPad.getNotes());

                                timeout = pinPad.getTerminalCode();
                                break;
                            }
                        }

                        // Non-empty TEF values in deviceSettings override the values found through
                        // the bank.
                        if(deviceSettings.getTefPayGoId() != null && !deviceSettings.getTefPayGoId().isEmpty())
                            payGoId = deviceSettings.getTefPayGoId();

                        if(deviceSettings.getTefStoneCode() != null && !deviceSettings.getTefStoneCode().isEmpty())
                            stoneCode = deviceSettings.getTefStoneCode();

                        if(deviceSettings.getTefPagBankCode() != null && !deviceSettings.getTefPagBankCode().isEmpty())
                            pagBankCode = deviceSettings.getTefPagBankCode();

                        // A PagBank code takes precedence over a Stone code
                        String tefCode = stoneCode != null && !stoneCode.isEmpty() ? stoneCode : "";

                        if(pagBankCode != null && !pagBankCode.isEmpty())
                            tefCode = pagBankCode;

                        String appName = "PDVDROID";

                        // The app name stays at its default unless the license is loaded and the
                        // config XML has a /Config/PinPadString node.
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

                        if(timeout != null && !timeout.isEmpty())
                        {
                            // The generic request has eleven '|'-separated fields, starting with
                            // code 502, the timeout and the port and ending with the enabled flag
                            // and the app name.
                            String serviceRequest = String.format("%s|%s|%s|%s|%s|%s|%s|%s|%s|%s|%s", "502", timeout, port, String.valueOf(connectionType), tefCode, serialNumber, payGoId, payGoServer, model, enabled ? "1" : "0", appName);

                            // A non-null command from TefManager replaces the generic request.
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

                            if(!dresponse.isEmpty())
                            {
                                // An error answer is expected as ERROR|code. The code is passed to
                                // ErrorMessages, and any solution is shown on the main thread for
                                // 7 time units.
                                if(dresponse.contains("ERROR"))
                                {
                                    String[] parts = dresponse.split("\\|");

                                    String code = parts[1];

                                    String solution = ErrorMessages.appendSolution(context,code,5);

                                    if(solution != null && !solution.isEmpty())
                                    {
                                        final String finalSolution = solution;
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            public void run() {
                                                ViewUtils.showTimedMessage(context, finalSolution, 7);
                                            }
                                        });
                                    }
                                }
                                else
                                {
                                    // INSTALL triggers a second request, 5020, with the serial,
                                    // the TEF identifiers and the app name.
                                    if(dresponse.equals("INSTALL"))
                                    {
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
                                                // Replaces deviceConfig with the saved record, so
                                                // later reads in this class see the updated device.
                                                deviceConfig = saveDevice(values,"PinPads");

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
                                        deviceConfig = saveDevice(values,"PinPads");

                                        String message = context.getString(R.string.stPinpadEnabled);

                                        // The success message names whichever of the two TEF codes
                                        // is set, checking the first one first.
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

                // The splash is hidden after each round, whether it succeeded or failed.
                if(closeSplash)
                    hideSplashScreen();
            }
        }).start();
    }

    public ArrayList<Product> getCashAccounts() {
        return cashAccounts;
    }

    public String getUserCode() {
        return bankKey;
    }

    /**
     * Sends printer settings. A non-empty customer document in deviceSettings takes precedence and
     * forces a network printer over TCP, with that document as the printer name. Otherwise
     * deviceConfig.getSubtitle() must be set. With neither, nothing is sent.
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

                    // The target comes from the title stored from the Printers row, then from this
                    // device's identifier.
                    if (deviceConfig != null)
                        macAddress = deviceConfig.getTitle();

                    if (macAddress == null || macAddress.isEmpty())
                        macAddress = PosSession.this.macAddress;

                    String printerModel = "";
                    String connectionType = "";
                    String printerName = "";
                    String leftMargin = "";
                    String topMargin = "";
                    String sColumns = "";
                    boolean send = false;

                    // An IP address in settings takes precedence and forces a network printer over
                    // TCP, with that address as the printer name.
                    if (deviceSettings != null && (deviceSettings.getPosPrinterIpAddress() != null && !deviceSettings.getPosPrinterIpAddress().isEmpty()))
                    {
                        PosConstants.SharedConnectionType.LOCAL.getCode();
                        printerModel = "NETWORK_PRINTER";
                        connectionType = String.valueOf(PosConstants.SharedConnectionType.TCP.getCode());
                        printerName = deviceSettings.getPosPrinterIpAddress();
                        // The port travels in the left-margin field and the printer width in the
                        // top-margin field. A zero sends an empty field.
                        leftMargin = deviceSettings.getPosPrinterPort() != 0 ? String.valueOf(deviceSettings.getPosPrinterPort()) : "";
                        topMargin = deviceSettings.getPosPrinterPrinterWidth() != 0 ? String.valueOf(deviceSettings.getPosPrinterPrinterWidth()) : "";
                        sColumns = "";
                        send = true;
                    }
                    else if(deviceConfig != null && (deviceConfig.getSubtitle() != null && !deviceConfig.getSubtitle().isEmpty()))
                    {
                        printerModel = deviceConfig.getSubtitle();
                        // The connection type and the TCP printer name come from getLevel and
                        // getRoute, the fields loadDevices fills.
                        connectionType = String.valueOf(deviceConfig.getLevel());
                        leftMargin = deviceSettings.getPosPrinterPort() != 0 ? String.valueOf(deviceSettings.getPosPrinterPort()) : "";

                        if(deviceSettings.getPosPrinterIpAddress() != null && !deviceSettings.getPosPrinterIpAddress().isEmpty())
                            printerName = deviceSettings.getPosPrinterIpAddress();
                        else if(deviceConfig.getLevel() == PosConstants.SharedConnectionType.TCP.getCode() && !deviceConfig.getRoute().isEmpty())
                            printerName = deviceConfig.getRoute();

                        // For a shared connection, the device config's title, which otherwise served as
                        // the target address, travels in the columns field. The request then goes
                        // to this session's own address instead.
                        if(deviceConfig.getLevel() == PosConstants.SharedConnectionType.SHARED.getCode())
                        {
                            sColumns = deviceConfig.getTitle();
                            macAddress = PosSession.this.macAddress;
                        }

                        if(deviceSettings.getPosPrinterPrinterWidth() != 0)
                            topMargin = String.valueOf(deviceSettings.getPosPrinterPrinterWidth());

                        send = true;
                    }

                    if(send)
                    {
                        String serviceRequest = String.format("%s|%s|%s|%s|%s|%s|%s", "1040", printerModel, connectionType, printerName, leftMargin, sColumns, topMargin);

                        ServiceClient searchClient = new ServiceClient(context, macAddress, serviceRequest, 30000);
                        searchClient.sendTcpRequest();

                        // The response is read only to complete the exchange, and its value is
                        // discarded.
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
     * For each active payment condition whose getType equals the argument, collects the ids of
     * CASH-type bank accounts linked directly or through XML/BANKCODE codes. Ids are listed in the
     * order first found, without duplicates. An exception returns the ids gathered so far.
     */
    public ArrayList<Integer> getBankIds(int type)
    {
        ArrayList<Integer> values = new ArrayList<>();

        try
        {
            for(PaymentMethod entry : paymentConditions)
            {
                if(entry.isActive() && entry.getType() == type)
                {
                    if(entry.getBankId() != 0)
                    {
                        for (BankEntry bankEntry : bankAccounts)
                        {
                            if (bankEntry.getType() == PosConstants.CashType.CASH.getCode() && bankEntry.getId() == entry.getBankId() && !values.contains(bankEntry.getId()))
                            {
                                values.add(bankEntry.getId());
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
                                        for (BankEntry bankEntry : bankAccounts)
                                        {
                                            if (bankEntry.getType() == PosConstants.CashType.CASH.getCode() && bankEntry.getCode().equals(bankCode) && !values.contains(bankEntry.getId()))
                                            {
                                                values.add(bankEntry.getId());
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

    public int getValueDecimalPlaces()
    {
        // Reads the enterprise's quantity field, which applyCustomOptions keeps equal to the
        // value-decimals setting, or 2 without an enterprise.
        return (enterprise != null ? enterprise.getQuantity() : 2);
    }

    public void setCashMode(boolean value)
    {
        cashMode = value;
    }

    public void setSale(SaleDocument sale) {
        this.sale = sale;
    }

    public int getCashId() {
        return cashId;
    }

    public void setFiscalSettings(PaymentDetails memoryData) {
        this.fiscalSettings = memoryData;
    }

    public ArrayList<CashAmount> getCashAmounts()
    {
        return cashAmounts;
    }

    /**
     * Sends the scale name and the stock code, and sends nothing when the device config has no scale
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

                    if(deviceConfig != null)
                        macAddress =  deviceConfig.getPath();

                    if(macAddress == null || macAddress.isEmpty())
                        macAddress = PosSession.this.macAddress;

                    // The scale timeout from settings is sent as given, and 0 when settings are
                    // missing.
                    int value = (deviceSettings != null && deviceSettings.getScaleTimeout() != 0 ? deviceSettings.getScaleTimeout() : 0);

                    if(deviceConfig != null && (deviceConfig.getRoute() != null && !deviceConfig.getRoute().isEmpty()))
                    {
                        // The request is 402 followed by the scale port from the route and the
                        // timeout.
                        String serviceRequest = String.format("%s|%s|%s", "402", deviceConfig.getRoute(), String.valueOf(value));

                        ServiceClient searchClient = new ServiceClient(context, macAddress, serviceRequest, 30000);
                        searchClient.sendTcpRequest();
                        // The connection is closed without reading any response.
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

    public boolean isBankMatched() {
        return bankMatched;
    }

    /**
     * Loads the shared tax and code tables, none of which is filtered by enterprise.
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
     * Sends the screen configuration only when deviceConfig has a non-empty icon. The address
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

                    if (deviceConfig != null)
                        macAddress = deviceConfig.getTooltip();

                    if (macAddress == null || macAddress.isEmpty())
                        macAddress = PosSession.this.macAddress;

                    if (deviceConfig != null && (deviceConfig.getIcon() != null && !deviceConfig.getIcon().isEmpty()))
                    {
                        // saveWelcomeScreen is called even when the request is replaced below.
                        String serviceRequest = String.format("%s|%s|%s", "1202", deviceConfig.getIcon(), PosScreenOperations.getInstance(context).saveWelcomeScreen());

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

    public ArrayList<CashRecord> getCashRecords() {
        return cashRecords;
    }

    // Loads the XML configuration into the settings tables and rebuilds the settings objects from them.
    public void loadConfig(String config) {
        String config2 = config;
        String configFileName = context.getFilesDir() + File.separator + "config.xml";

        // The asset copy happens only when no text was passed and no Settings row exists yet.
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

        // A null text, or an empty root element in any letter case, skips parsing. The rebuild
        // below still runs from the existing tables.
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
                // Each flag marks which row collection the current text belongs to. The TEXT
                // branch checks them in a fixed order, with layout buttons first.
                boolean layoutSettings = false, layoutButtonSettings = false, dialogSettings = false, productPrintersSettings = false, posEventsSettings = false, buttonSettings = false, macSettings = false;

                int eventData = 0, number = -1;

                // Setup parser input and event
                xmlPullParser.setInput(byteArrayInputStream, null);
                eventData = xmlPullParser.getEventType();

                while(eventData != XmlPullParser.END_DOCUMENT) {
                    if (eventData == XmlPullParser.START_TAG)
                    {
                        // Digits are stripped for matching, so Button12 matches Button and Dialog3
                        // matches Dialog.
                        switch(xmlPullParser.getName().replaceAll("[0-9]", "")) {
                            case "Layout":
                                layoutSettings = true;
                                break;
                            case "PDVdroid":
                                // The root clears tagName, so text directly inside it is not
                                // stored.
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
                                // A numbered Dialog is a custom dialog, and its full name becomes
                                // the context label. A plain Dialog only names the section.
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
                                // These sections prefix their children's column names. For
                                // example, POSPrinter with IPAddress gives POSPrinterIPAddress.
                                sectionName = xmlPullParser.getName();
                                break;
                            case "ProductPrinter":
                                arrayProductPrinters.add(new ArrayList<>());
                                sectionName = "";
                                productPrintersSettings = true;
                                break;
                            // Each MacAddress element starts a new row in the MAC collection.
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
                                // The button index comes from digits in the name: Button7 gives 7,
                                // and no digits gives -1. Inside a section, the button is a
                                // context button; outside one, it is a layout button style.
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
                                        // Index is a reserved word in SQL, so it is quoted to be
                                        // used as a column name.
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
                                // These names are appended to the current section. For example,
                                // MainWindow plus SearchProduct gives MainWindowSearchProduct, so
                                // a Mode child becomes MainWindowSearchProductMode.
                                sectionName += xmlPullParser.getName();
                                break;
                            default:
                                tagName = xmlPullParser.getName();
                                // Inside POSEvents, every element except Function starts an event
                                // row named after the element. tagName is cleared so the element's
                                // own text is not stored.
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
                                // Closing Settings or any Dialog clears the section. A numbered
                                // dialog also clears the dialog flag.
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
                                // Removes the appended part and restores the enclosing section
                                // name.
                                sectionName = sectionName.replace(st1, "");
                                break;
                            default:
                                // Other end tags clear tagName, so whitespace between elements is
                                // not stored.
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
                                // Text that belongs to no collection becomes a Settings column
                                // named section plus tag.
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

                // Repeated window functions are joined with ';'. For example, A and B give "A;B;".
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
                    // Credentials kept from loadXmlConfigs are added only when both are set and
                    // the XML has neither login column. Both fields are cleared afterwards either
                    // way.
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
                        // An empty row gets a placeholder column, so every insert has at least one
                        // value.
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

                    // Multiple Function values are joined with ';' into one column.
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

                    // For dialogs, Function values are joined with ';' and Text values with '|'.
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

                // The processed text is saved to files/config.xml. When it contains "]>", only the
                // trimmed text after the first one, up to any later one, is kept, which drops a
                // leading DOCTYPE block.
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
                // 5 | 2 evaluates to 7 and is passed as the message's duration argument.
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
        ArrayList<SettingsDialog> dialogs;
        ArrayList<ButtonStyle> layoutButtons;
        ArrayList<CodeLabel> mACAddresses;
        ArrayList<ReceiptPayment> eventList;
        ArrayList<ProductPrinterSetting> productPrinters;

        LayoutSettings layout;

        // The rebuild runs once per Settings row, and the child tables are read in full each time.
        // With several rows, the last row's values end up in deviceSettings.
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
                dialogs.add(new SettingsDialog(values2.getAsInteger("IdSettingDialog"), values2.getAsString("HeaderText"), values2.getAsInteger("IdContext"), values2.getAsString("ContextLabel"), values2.getAsInteger("Width"), values2.getAsInteger("Height"), values2.getAsInteger("Mode"), values2.getAsString("Function"), values2.getAsInteger("FontSize"), values2.getAsString("Text"), values2.getAsInteger("CloseTimer"), values2.getAsString("Icon"), values2.getAsString("Image")));
            }

            // Buttons Layout
            rows2 = database.queryRows("SettingsLayoutButtons", "");
            layoutButtons = new ArrayList<>();
            for(ContentValues values2 : rows2) {
                layoutButtons.add(new ButtonStyle(values2.getAsInteger("IdSettingLayoutButton"), values2.getAsInteger("Width"), values2.getAsInteger("Height"), values2.getAsString("TextColor"), values2.getAsInteger("Border"), values2.getAsString("BorderColor"), values2.getAsInteger("FontSize"), values2.getAsInteger("Index"), values2.getAsString("IconPosition"), values2.getAsInteger("IconSize"), values2.getAsString("TextPosition"), values2.getAsInteger("Round")));
            }

            // Layout
            sLayoutRows = database.queryRows("SettingsLayout", "");
            layout = new LayoutSettings();
            // The last layout row wins. With none, an empty LayoutSettings is used.
            for(ContentValues values2 : sLayoutRows) {
                layout = new LayoutSettings(values2.getAsInteger("IdSettingLayout"), values2.getAsInteger("Mode"), values2.getAsInteger("DialogBorder"), values2.getAsString("DialogHeaderColor"), values2.getAsString("DialogColor"), values2.getAsInteger("DialogFontSize"), values2.getAsInteger("DialogHeaderFontSize"), values2.getAsInteger("DialogCloseTimer"), values2.getAsInteger("ButtonProductMode"), values2.getAsInteger("ButtonProductWidth"), values2.getAsInteger("ButtonProductHeight"), values2.getAsInteger("ButtonProductBorder"), values2.getAsString("ButtonProductBorderColor"), values2.getAsString("ButtonProductTextColor"), values2.getAsInteger("ButtonProductFontSize"), values2.getAsString("ButtonProductColor"), values2.getAsString("ButtonProductOverlayColor"), values2.getAsInteger("ButtonOrderMode"), values2.getAsInteger("ButtonOrderWidth"), values2.getAsInteger("ButtonOrderHeight"), values2.getAsInteger("ButtonOrderBorder"), values2.getAsString("ButtonOrderBorderColor"), values2.getAsString("ButtonOrderTextColor"), values2.getAsInteger("ButtonOrderFontSize"), values2.getAsString("ButtonOrderColor"), values2.getAsString("ButtonOrderOverlayColor"), values2.getAsInteger("ButtonProductRound"), values2.getAsInteger("ButtonOrderRound"), layoutButtons);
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
                // Port comes from the product printer row. Width, left, right and font size are
                // read from the Settings row, and missing values become 0.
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
                // The base group from the XML is pushed into the settings, the preferences, the
                // file and SyncSettings. baseGroupCode is not cleared, so each later loadConfig
                // repeats this.
                updateBaseGroup(baseGroupCode);
                saveSyncSettings("BaseGroup", baseGroupCode);

                if(syncSettings != null) {
                    syncSettings.setAddress(baseGroupCode);
                }
            }

            // Fall back to the base group config value when the setting is empty
            if(deviceSettings.getProductWindowBaseGroupCode() == null || deviceSettings.getProductWindowBaseGroupCode().isEmpty()) {
                // An empty setting falls back to the BaseGroupCode preference.
                if(baseGroupConfig != null && baseGroupConfig.getTaxId() != null && !baseGroupConfig.getTaxId().isEmpty()) {
                    deviceSettings.setProductWindowBaseGroupCode(baseGroupConfig.getTaxId());
                }
            }

            // These three run after deviceSettings is rebuilt, because each reads it.
            // applyCustomOptions also needs a loaded enterprise.
            applyXmlConfig();

            detectAutoPrinter();

            applyCustomOptions();
        }

    }

    /**
     * The products' codes with their POS flags, which a product's menu is parsed against.
     */
    public ArrayList<StringFlag> getProductFlags() {
        return productFlags;
    }

    /**
     * The products' barcodes (product id, barcode) of the loaded products.
     */
    public ArrayList<IdLabel> getBarcodes() {
        return barcodes;
    }

    /**
     * The product summaries (code, description, price, image...) of the loaded products.
     */
    public ArrayList<TransactionResponse> getProductSummaries() {
        return productSummaries;
    }
}
