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

// Session state and startup work: loading reference tables from the local database, checking the
// license, applying settings from the configuration XML, and detecting and setting up an automatic printer.
public class PosSession {
	private static PosSession instance;

	private int enterpriseId, userId, deviceId, environment;
	private Invoice enterprise;
	private String bankKey = "";
	private String demoUser = "demo";
	private String demoEmail = "demo@mail.com";
	private String demoEnterpriseName = "EMPRESA DEMO";
	private String demoCode = "demo";
	private boolean flagO = false;
	private boolean flagP = false;
	private boolean baseGroupChecked = false;
	private OrderExtras currentSession;
	private CompanySettings baseGroupConfig;

	private String configXml, baseGroupCode = "";
	private Context context;
	private DatabaseHelper database;
	private ArrayList<Integer> pendingIds;
	private ArrayList<TaxClassEntry> deviceList;
	private ArrayList<DiscoveredService> discoveredServices;
	private ReceiptData deviceSettings;
	private ArrayList<BankEntry> accounts2;
	private ArrayList<IdLabel> barcodes;
	private ArrayList<TreeNode> customers;
	private ArrayList<Terminal> displays;
	private ArrayList<ScreenDeviceEntry> deviceVersions;
	private ArrayList<FcpUfEntry> cbsRules;
	private ArrayList<TaxDetail> fiscalDevices;
	private ArrayList<PinpadDevice> paymentConfigs;
	private ArrayList<PaymentTransaction> cashProviders;
	private ArrayList<PaymentMethod> banks;
	private PaymentDetails fiscalSettings;
	private ArrayList<Category> cardBrands;
	private ArrayList<AliquotEntry> accounts;
	private ArrayList<ProductOption> cstTaxes;
	private ArrayList<Organization> invoiceTypes;
	private ArrayList<StringFlag> customerFields;
	private ArrayList<OperationNature> cashDrawers;
	private ArrayList<Product> cstRules;
	private ArrayList<TransactionResponse> ncmTaxes;
	private ArrayList<CategoryTree> groupOrders;
	private ArrayList<String> foundScales;
	private ArrayList<NcmEntry> ncmList;
	private ArrayList<SaleItem2> pendingItems;
	private ArrayList<AliquotFcpEntry> aliquotsFcp;
	private ArrayList<CashRecord> allocations;
	private ArrayList<SalesRecord> ibptEntries;
	private ArrayList<PosOrder> ipiClasses;
	private Store syncSettings;
	private ArrayList<TaxRuleEntry> csts;
	private ArrayList<PrinterInfo> printerConfigs;
	private ArrayList<ServerAccount> banks2;
	private String macAddress;
	private ArrayList<ErrorCodeEntry> errorCodes;
	private SaleDocument sale;
	private int pinpadPort;
	private String cashKey;
	private String activationKey;
	private ArrayList<StringPair> foundPorts;
	private boolean loaded;
	private byte[] certificate;
	private boolean bankMatched;
	private boolean autoStart;
	private ImageLoadListener callback;
	private boolean cashMode = false;
	private boolean hasOverdueCash;
	private boolean debugMode;
	private boolean limitExceeded;


	public PosSession(Context context){
		database = DatabaseHelper.getInstance(context);
		// Icon sets and asset copying run in the background, and the constructor does not wait for
		// them. They may not be ready when it returns.
		new Thread() {

			@Override
			public void run() {
				IconFonts.loadIconSets(context);
				AppUtils.copyAssets(context, "custom");
			}

		}.start();

		// Lists start out empty so they are never null before the loading steps replace them.
		customers = new ArrayList<TreeNode>();
		groupOrders = new ArrayList<CategoryTree>();
		cardBrands = new ArrayList<Category>();
		cashProviders = new ArrayList<PaymentTransaction>();
		barcodes = new ArrayList<IdLabel>();
		cstTaxes = new ArrayList<ProductOption>();
		ncmTaxes = new ArrayList<TransactionResponse>();
		customerFields = new ArrayList<StringFlag>();
		banks = new ArrayList<PaymentMethod>();
		invoiceTypes = new ArrayList<Organization>();
		banks2 = new ArrayList<ServerAccount>();
		fiscalDevices = new ArrayList<TaxDetail>();
		cashDrawers = new ArrayList<OperationNature>();

		ncmList = new ArrayList<NcmEntry>();

		displays = new ArrayList<Terminal>();


		csts = new ArrayList<TaxRuleEntry>();
		accounts = new ArrayList<AliquotEntry>();
		cbsRules = new ArrayList<FcpUfEntry>();
		aliquotsFcp = new ArrayList<AliquotFcpEntry>();
		ibptEntries = new ArrayList<SalesRecord>();
		accounts2 = new ArrayList<BankEntry>();

		ipiClasses = new ArrayList<PosOrder>();


		this.context = context;
		// Defaults of demo mode, environment 2, enterprise 1 and user 1 are set before the loading
		// steps, which read these fields.
		this.deviceId = PosConstants.ServerMode.DEMO.getCode();
		this.environment = 2;
		this.enterpriseId = 1;
		this.userId = 1;
		allocations =  new ArrayList<CashRecord>();
		cstRules = new ArrayList<Product>();
		pendingItems = new ArrayList<SaleItem2>();

		fiscalSettings = new PaymentDetails();
		deviceSettings = new ReceiptData();
		syncSettings = new Store();
		printerConfigs = new ArrayList<PrinterInfo>();

		paymentConfigs = new ArrayList<PinpadDevice>();

		foundScales = new ArrayList<String>();

		deviceVersions = new ArrayList<ScreenDeviceEntry>();

		foundPorts = new ArrayList<StringPair>();

		discoveredServices = new ArrayList<DiscoveredService>();

		// configXml must be read before checkLicense, which passes it on. If configs.xml is
		// missing, configXml stays null at that point.
		loadFiscalConfig();
		loadConfigXml();
		checkLicense();
		initPendingIds();
		loadEnterprise();
		checkFirstRun();
		loadBanks();

		// The MAC address is set last, so any step above that reads macAddress sees null.
		macAddress = NetworkUtils.getDeviceId(context);
	}

	private void loadIbptTaxes() {
		ArrayList<SalesRecord> taxes = new ArrayList<SalesRecord>();
		try {
			// With enterpriseId 1 this gives "WHERE IdEnterprise = 1".
			String filter = String.format("WHERE %s = %d", "IdEnterprise", enterpriseId);
			ArrayList<ContentValues> rows = database.queryRows("IBPT", filter);
			// LastUpdate is parsed with this pattern. A null or "0" value gives a null date
			// instead of being parsed.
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
		// Assigned even after an exception, so a bad row or date leaves the rows read before it in
		// place rather than an empty list.
		ibptEntries = taxes;
	}

	private void loadMva() {
		ArrayList<Terminal> mva = new ArrayList<Terminal>();
		String filter = "";
		ArrayList<ContentValues> rows = database.queryRows("MVA", filter);
		// Only the first MVA row is used, so displays holds at most one entry. A null tribute
		// Value becomes 0.
		if (rows.size() > 0) {
			ContentValues row = rows.get(0);
			if (row != null) {
				int idMva = row.getAsInteger("IdMva");
				ArrayList<BenefitRate> mvaTributes = new ArrayList<BenefitRate>();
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
		displays = mva;
	}

	private void loadNcmTable() {
		ArrayList<NcmEntry> ncm = new ArrayList<NcmEntry>();
		String query = String.format("SELECT Ncm, ExTipi FROM %s", "NCM");
		ArrayList<ContentValues> rows = database.rawQueryRows(query);
		for (ContentValues row : rows) {
			// A null ExTipi is stored as 0.
			ncm.add(new NcmEntry(row.getAsInteger("Ncm"), row.getAsInteger("ExTipi") != null ? row.getAsInteger("ExTipi") : 0));
		}
		ncmList = ncm;

	}

	private void initPendingIds() {
		pendingIds = new ArrayList<Integer>();
		// Fixed ids 130 to 135. The list is rebuilt on every call.
		pendingIds.add(130);
		pendingIds.add(131);
		pendingIds.add(132);
		pendingIds.add(133);
		pendingIds.add(134);
		pendingIds.add(135);
	}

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
				// When the XML has no license config, enable stays false and the app is left not
				// loaded. When there is no certificate key, loaded is not touched at all.
				loaded = enable;
			}
		} catch (Exception e) {
			// A failure here only logs and leaves loaded as it was.
			LogFiles.writeLog(context, "Initializations", e.getMessage());
		}
	}

	/**
	 * Reads the configs.xml file from the app's files directory into configXml.
	 */
	private void loadConfigXml() {
		try {
			File file = new File(context.getFilesDir() + File.separator + "configs.xml");
			if (file.exists()) {
				InputStream inputStream = new FileInputStream(file);
				BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					// Lines are rejoined with CRLF whatever the file used, and a CRLF is added
					// after the last line too.
					sb.append(line).append("\r\n");
				}
				bufferedReader.close();
				inputStream.close();
				configXml =  sb.toString();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}




	/**
	 * Groups rows by an integer column. Null rows give an empty map, and rows whose column is
	 * missing or not an integer are skipped. Rows keep their original order within each key.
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

	private void loadTaxClassifications() {
		ArrayList<TaxClassEntry> taxClass = new ArrayList<TaxClassEntry>();
		// Every TaxClassification row is loaded, with no enterprise filter.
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
		deviceList = taxClass;
	}

	/**
	 * Authenticates with the credentials from the device settings when both are set.
	 */
	private void applyXmlConfig() {
		try {
			// Authentication needs both name and label to be non-empty.
			if (deviceSettings.getName() != null && !deviceSettings.getName().isEmpty()) {
				if (deviceSettings.getLabel() != null && !deviceSettings.getLabel().isEmpty()) {
					authenticate(deviceSettings.getName(), deviceSettings.getLabel());
				}}} catch (Exception e) {
					e.printStackTrace();
				}
	}

	/**
	 * Finish automatic printer initialization.
	 */
	private void finishAutoPrinterSetup() {
		LogFiles.writeLog(context, "Initializations", "Checking auto pinpad configuration.");
	}

	/**
	 * Check if there is printer configuration set as AUTO (Automatic), if there is, try to search for available printers and set first available as default printer. 
	 */
	private void detectAutoPrinter() {
		//Check if there is auto printer selected on XML.
		if (deviceSettings != null && deviceSettings.getDescription() != null && !deviceSettings.getDescription().isEmpty() && deviceSettings.getDescription().equalsIgnoreCase("AUTO")) {
			// Auto setup only runs when a session exists and has no Depth set yet. Otherwise it
			// goes straight to finish.
			if (currentSession != null && (currentSession.getDepth() == null || currentSession.getDepth().isEmpty())) {
				LogFiles.writeLog(context, "Initializations", "Auto printer detected.");
				/**
				 * Check for printers available on device MAC Address
				 */
				try {
					String mac = this.macAddress;
					// Without a MAC address there is nothing to query, so setup finishes at once.
					if (mac == null || mac.isEmpty()) {
						finishAutoPrinterSetup();
						return;
					} else {
						ArrayList<PrinterInfo> printersFound = new ArrayList<PrinterInfo>();
						int port = 30000;
						String request = "101";

						// The TCP search runs on its own thread, so this method returns before any
						// printer is found. finishAutoPrinterSetup then runs once at the end of
						// that thread instead of here.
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
										// Entries are separated by '|'. "P1=2|P2=3=TM" yields P1
										// with type 2 and no model, and P2 with type 3 and model
										// TM. One part, or more than three, gets the SHARED type.
										// A non-numeric type throws, which stops the search with
										// no printer saved.
										String[] printers = response.split("\\|");
										// This check is not redundant. A response made only of
										// separators, such as "|", splits into an empty array,
										// because Java drops trailing empty strings.
										if (printers.length > 0) {
											for (String printer : printers) {
												if (!printer.isEmpty()) {
													LogFiles.writeLog(context, "Initializations", String.format("Printer %s found on MAC Address: %s", printer, mac));
													String[] parts = printer.split("=");
													if (parts.length == 2) {
														printersFound.add(new PrinterInfo(parts[0], Integer.parseInt(parts[1]), "", ""));
													} else if (parts.length == 3) {
														printersFound.add(new PrinterInfo(parts[0], Integer.parseInt(parts[1]), parts[2], ""));
													} else {
														printersFound.add(new PrinterInfo(parts[0], PosConstants.SharedConnectionType.SHARED.getCode(), "", ""));
													}
												}

											}
											// Only the first entry found becomes the default
											// printer; the others are ignored.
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
													currentSession = PosSession.getInstance(context).saveDevice(values, "Printers");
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


	private boolean hasPaymentForm(String payMethod, ArrayList<IdLabel> payForms) {
		boolean contains = false;
		if (payMethod != null && !payMethod.isEmpty() && payForms.size() > 0) {
			for (IdLabel payForm : payForms) {
				// The match is exact and case-sensitive. A null or empty method always gives
				// false.
				if (payForm.getLabel().equals(payMethod)) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}

	private boolean hasCstCode(int code, ArrayList<ProductOption> cstTaxes) {
		boolean contains = false;
		// 00 is an octal literal equal to 0, so a code of 0 never matches.
		if (code != 00 && cstTaxes.size() > 0) {
			for (ProductOption mCst : cstTaxes) {
				if (mCst.getCode() == code) {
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

				// A value of 0 means the XML does not set this option. Sync settings and the
				// enterprise are compared and updated separately, so either one may change without
				// the other.
				if (deviceSettings.getSortOrder() != 0) {
					LogFiles.writeLog(context, "Initializations", "Found SerieNFCe on XML.");
					if (deviceSettings.getSortOrder() != syncSettings.getPlan()) {
						syncSettings = saveSyncSettings("PosSeries", String.valueOf(deviceSettings.getSortOrder()));
					}
					// enterprise must be loaded by now. Any exception ends the remaining options,
					// but sync settings already saved stay saved.
					if (deviceSettings.getSortOrder() != enterprise.getSequence()) {
						enterprise.setSequence(deviceSettings.getSortOrder());
						save = true;
						values.add(new ColumnValue("PosSeries",String.valueOf(deviceSettings.getSortOrder())));}}
				if (deviceSettings.getMinQuantity() != 0) {
					LogFiles.writeLog(context, "Initializations", "Found ValueDecimalPlaces on XML.");
					if (deviceSettings.getMinQuantity() != syncSettings.getCityCode()) {
						syncSettings = saveSyncSettings("ValueDecimalPlaces", String.valueOf(deviceSettings.getMinQuantity()));
					}
					if (deviceSettings.getMinQuantity() != enterprise.getQuantity()) {
						enterprise.setQuantity(deviceSettings.getMinQuantity());
						save = true;
						values.add(new ColumnValue("ValueDecimalPlaces",String.valueOf(deviceSettings.getMinQuantity())));
					}
				}
				if (deviceSettings.getMaxQuantity() != 0) {
					LogFiles.writeLog(context, "Initializations", "Found QuantityDecimalPlaces on XML.");
					if (deviceSettings.getMaxQuantity() != syncSettings.getStateCode()) {
						syncSettings = saveSyncSettings("QuantityDecimalPlaces", String.valueOf(deviceSettings.getMaxQuantity()));
					}
					if (deviceSettings.getMaxQuantity() != enterprise.getItemCount()) {
						enterprise.setItemCount(deviceSettings.getMaxQuantity());
						save = true;
						values.add(new ColumnValue("QuantityDecimalPlaces",String.valueOf(deviceSettings.getMaxQuantity())));
					}
				}
				// This option goes only to sync settings, under "DecimalSeparator", and is never
				// written to the enterprise.
				if (deviceSettings.getPriority() != 0) {
					LogFiles.writeLog(context, "Initializations", "Found DecimalPlacesMode on XML.");
					if (deviceSettings.getPriority() != syncSettings.getType()) {
						syncSettings = saveSyncSettings("DecimalSeparator", String.valueOf(deviceSettings.getPriority()));
					}
				}
				if (save) {
					// Every changed enterprise column is written in one update, and only when at
					// least one changed.
					DatabaseHelper.getInstance(context).updateById(enterprise.getId(), values, "Enterprises", "IdEnterprise", false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean isFullyEnabled() {
		// Both masks test a single bit: 0x100 is 256 and 0x200 is 512. For example, a Cfop of 768
		// (0x300) passes in either mode, while 256 passes only in NORMAL. Any other server mode
		// gives false.
		return enterprise != null
				&& (deviceId == PosConstants.ServerMode.NORMAL.getCode() ? (enterprise.getCfop() & 0x100) == 256 : deviceId == PosConstants.ServerMode.DEMO.getCode() && (enterprise.getCfop() & 0x200) == 512)
				&& enterprise.getPriority() == PosConstants.AlertMode.HIDE_BLOCK.getCode();
	}

	/**
	 * Hide Splash Screen Activity
	 */
	private void hideSplashScreen() {
		try {
			// Nothing happens unless the splash activity is currently present. It is finished
			// first, then the force-hide flag is set.
			if (SplashScreenActivity.currentActivity != null) {
				DialogHelper.showMessage("Initializations","SplashScreen hide", Log.VERBOSE);
				SplashScreenActivity.currentActivity.finish();
				SplashScreenActivity.setForceHide(true);			
			}} catch (Exception e) {
				e.printStackTrace();
			}
	}

	public static PosSession getInstance(Context context) {
		// Created lazily on the first call, and that call's context is the one kept. Contexts
		// passed later are ignored.
		if(instance == null) instance = new PosSession(context);
		return instance;
	}




}
