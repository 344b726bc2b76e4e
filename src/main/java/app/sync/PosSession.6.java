package app.sync;

import android.content.ContentValues;
import android.content.Context;
import app.screen.ScreenDeviceEntry;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import pinpad.PinpadDevice;
import printer.PrinterInfo;

/**
 * Session state for the POS: loaded lists, current user and enterprise, the current sale and
 * devices found on the network.
 */
public class PosSession {

	private static PosSession instance;
	private SaleDocument sale;
	private Invoice enterprise;
	private boolean debugMode;
	private byte[] rawBytes;
	private boolean hasOverdueCash;
	private String configXml;
	private boolean limitExceeded;
	private SessionConfig sessionConfig;
	private boolean autoStart;
	private OrderExtras currentSession;
	private String userName = "demo";
	private String userEmail = "demo@mail.com";
	private String companyName = "EMPRESA DEMO";
	private String demoCode = "demo";
	private String bankKey = "";
	private String baseGroupCode = "";
	private boolean initialized = false;
	private boolean macAddressShown = false;
	private boolean baseGroupChecked = false;
	private boolean cashMode = false;
	private DatabaseHelper database;
	private ArrayList<Organization> organizationList;
	private ArrayList<Category> categoryList;
	private ArrayList<CreditCard> customerCreditCardList;
	private ArrayList<PaymentTransaction> cashRegisterList;
	private ArrayList<Product> productList;
	private ArrayList<ProductOption> cestList;
	private ArrayList<NcmEntry> ncmList;
	private ArrayList<BankCode> bankCodeList;
	private ArrayList<PaymentMethod> banks;
	private ArrayList<InvoiceType> invoiceTypes;
	private ArrayList<ServerAccount> serverAccounts;
	private ArrayList<Unit> fiscalDevices;
	private ArrayList<OperationNature> cashDrawers;
	private ArrayList<AliquotEntry> accounts;
	private ArrayList<CategoryTree> groupOrders;
	private ArrayList<BankEntry> bankEntries;
	private Context context;
	private int deviceId;
	private int environment;
	private int enterpriseId;
	private int userId;
	private ArrayList<CashRecord> allocations;
	private ArrayList<CstRule> cstRules;
	private ArrayList<PendingPayment> pendingItems;
	private PaymentDetails fiscalSettings;
	private ReceiptData receiptData;
	private Store syncSettings;
	private ArrayList<PrinterInfo> printerConfigs;
	private ArrayList<PinpadDevice> paymentConfigs;
	private ArrayList<String> foundScales;
	private ArrayList<ScreenDeviceEntry> deviceVersions;
	private ArrayList<StringPair> foundPorts;
	private ArrayList<RemoteService> discoveredServices;
	private String macAddress;

	public int getNextItemNumber() {
		// Item numbers are 1-based and follow the payment count: with two payments the next is 3.
		// With no sale or no payments it is 1.
		return sale != null && sale.getPayments().size() > 0 ? sale.getPayments().size() + 1 : 1;
	}

	/**
	 * Carrega as configurações de sincronização do banco
	 */
	public void loadSyncSettings() {
		ArrayList<ContentValues> rows = database.queryRows("SyncSettings", "");
		DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		for (ContentValues row : rows) {
			try {
				// getAsInteger returns an Integer, so a null column fails on unboxing. The
				// exception is caught below and that row is skipped.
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
				// With several rows, the last row that parses completely wins. A failing row keeps
				// the settings from an earlier row.
				syncSettings = new Store(idSyncSetting, mode, server, number, schedule, timeout,
						quantityDecimalPlaces, valueDecimalPlaces, posSeries, posCode, startSync, posDemoCode,
						baseGroup, rowMacAddress, deviceName, decimalSeparator, lastSync);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public ArrayList<PrinterInfo> getPrinters() {
		return printerConfigs;
	}

	/**
	 * Retorna lista de produtos (produtos)
	 *
	 * @return Lista
	 */
	public ArrayList<Product> getProducts() {
		return productList;
	}

	/**
	 * Carrega as unidades da empresa atual
	 */
	public void loadUnits() {
		ArrayList<Unit> units = new ArrayList<>();
		for (ContentValues row : database.queryRows("Units",
				String.format("WHERE %s = %d", "IdEnterprise", Integer.valueOf(enterpriseId)))) {
			units.add(new Unit(row.getAsInteger("IdUnit").intValue(), row.getAsString("Code"),
					row.getAsString("Description"), row.getAsInteger("IdEnterprise").intValue()));
		}
		fiscalDevices = units;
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
		for (ContentValues row : database.queryRows("Users",
				String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))) {
			// The first row whose email or name matches decides the outcome. A wrong password
			// throws here and no later row is tried.
			if (row.getAsString("Email").equals(userName) ||
					row.getAsString("Name").equals(userName)) {
				// Compara senhas
				String userPassword = row.getAsString("Password");
				// The stored value is the hex of SHA-256 over the password followed by the salt,
				// encoded as UTF-8. equals is case sensitive, so the hex case must match the
				// stored values.
				String requestPassword = userPass + row.getAsString("Salt");
				boolean isCorrect = false;
				// If the digest cannot be computed, isCorrect stays false and the attempt is
				// reported as a wrong password.
				try {
					isCorrect = userPassword.equals(ByteUtils.toHex(
							MessageDigest.getInstance("SHA256").digest(requestPassword.getBytes(StandardCharsets.UTF_8))));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (isCorrect) {
					// Blocked status is checked only after the password matches, so a blocked user
					// with a wrong password gets the incorrect-password error.
					if (row.getAsString("Status").equals("BLOQUEADO")) {
						throw new Exception(context.getResources()
								.getString(br.com.torvelio.pdvdroid.R.string.error_user_blocked));
					} else {
						this.userName = row.getAsString("Name");
						// debugMode is the flag that isLoggedIn returns.
						debugMode = true;
						userId = row.getAsInteger("IdUser");
						userEmail = row.getAsString("Email");
						bankKey = row.getAsString("Notes");
						refreshCashSessions();
						return true;
					}
				} else {
					debugMode = false;
					throw new Exception(context.getResources()
							.getString(br.com.torvelio.pdvdroid.R.string.error_incorrect_password));
				}
			}
		}
		// Reached when no user of this enterprise matches, including when the enterprise has no
		// users.
		throw new Exception(context.getResources()
				.getString(br.com.torvelio.pdvdroid.R.string.error_invalid_username));
	}

	/**
	 * Retorna lista de códigos tributários
	 *
	 * @return Lista
	 */
	public ArrayList<ProductOption> getCestCodes() {
		return cestList;
	}

	/**
	 * Verifica se eh primeira vez q o sistema eh executado.
	 */
	public void checkFirstRun() {
		// Obtem numero de usuarios
		debugMode = database.queryRows("Users",
				String.format("WHERE %s = %d", "IdEnterprise", enterpriseId)).size() == 0;

		// An enterprise with no users counts as logged in, because debugMode is also the logged-in
		// flag. The XML config is applied only once users exist.
		if (!debugMode) {
			applyXmlConfig();
		}
	}

	public ArrayList<BankCode> getBankCodes() {
		return bankCodeList;
	}

	/**
	 * Verifica se o usuário atual tem algum lançamento de abertura ativo
	 *
	 * @return TRUE caso exista ou se não houver pendências
	 */
	public boolean hasAllocations() {
		// True when the current user has an active record in the current enterprise. Otherwise it
		// is true only when there are no pending items, so an empty pending list never blocks.
		for (CashRecord aux : allocations) {
			if (aux.getEnterpriseId() == enterpriseId &&
					aux.getIdUser() == userId &&
					aux.isActive()) {
				return true;
			}
		}
		return pendingItems.size() == 0;
	}

	/**
	 * Retorna lista de caixas
	 *
	 * @return Lista
	 */
	public ArrayList<PaymentTransaction> getCashBoxes() {
		return cashRegisterList;
	}

	public boolean isReady() {
		return hasOverdueCash;
	}

	/**
	 * Retorna status do POS
	 *
	 * @return Status
	 */
	public int getDeviceStatus() {
		// Returns 2 when no enterprise is loaded.
		return enterprise != null ? enterprise.getItemCount() : 2;
	}

	public boolean isLoggedIn() {
		return debugMode;
	}

	/**
	 * Builds pending payments for one bank from its own payment methods plus those mapped to its
	 * cash account. Any exception is only printed, leaving pendingItems as far as it got.
	 */
	public void loadAllocations(int PAYID) {
		try {
			// Tipos de recebimento do banco informado
			ArrayList<Integer> sessions = new ArrayList<>();
			for (PaymentMethod paymentMethod : banks) {
				if (paymentMethod.getBankId() == PAYID) {
					sessions.add(paymentMethod.getId());
				}
			}
			// Inclui os tipos de recebimento cujos códigos de banco apontam para a conta em dinheiro
			for (BankEntry account2 : bankEntries) {
				if (account2.getBankId() != PAYID
						|| account2.getType() != PosConstants.CashType.CASH.getCode()) {
					continue;
				}
				for (PaymentMethod paymentMethod : banks) {
					if (paymentMethod.getCode() != null) {
						if (!paymentMethod.getCode().isEmpty()) {
							// The XML value is read as a comma-separated list of bank codes. Each
							// code is trimmed, and a payment method is added once when any code
							// equals the cash entry's code.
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
			// Replaced on every call, so pending items only describe the bank passed in.
			pendingItems = new ArrayList<>();
			for (Integer idPayment : sessions) {
				// Each payment id gets at most one pending entry. The first allocation examined
				// decides it: the allocation value when cash id, payment and user all match, and
				// 0.0 otherwise. Later allocations for the same id are skipped by the two inner
				// checks. With no allocations, no entry is made for that id.
				allocationLoop:
				for (CashRecord allocation : allocations) {
					if (allocation.getCashId() == PAYID
							&& allocation.getPayment() == idPayment.intValue()
							&& allocation.getIdUser() == userId) {
						for (PendingPayment payment : pendingItems) {
							if (payment.getBankId() == PAYID && payment.getPaymentMethodId() == idPayment.intValue()) {
								continue allocationLoop;
							}
						}
						PendingPayment payment = new PendingPayment(PAYID, idPayment, allocation.getValue());
						pendingItems.add(payment);
						continue;
					}
					for (PendingPayment payment : pendingItems) {
						if (payment.getBankId() == PAYID && payment.getPaymentMethodId() == idPayment.intValue()) {
							continue allocationLoop;
						}
					}
					PendingPayment payment = new PendingPayment(PAYID, idPayment, 0.0);
					pendingItems.add(payment);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public ArrayList<RemoteService> getDiscoveredServices() {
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

		// A non-empty label on the receipt data replaces the database check and is compared as
		// plain text.
		if (receiptData != null && receiptData.getLabel() != null && !receiptData.getLabel().isEmpty()) {
			isCorrect = strPassword.equals(receiptData.getLabel());
		} else {
			// Verifica se a senha confere
			for (ContentValues row : database.queryRows("Users",
					String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))) {
				// Only the first user named "admin" in the current enterprise is checked. Without
				// one the result is false.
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

	public void initialize(boolean blCheckUser) {
		LogFiles.writeLog(context, "Operations", "Resetting initializations...");
		try {
			database = DatabaseHelper.getInstance(context);

			// Server mode is set to demo and environment to 2 on every initialization.
			deviceId = PosConstants.ServerMode.DEMO.getCode();
			environment = 2;
			// Without the user check the session restarts as enterprise 1 and user 1, and the
			// allocation, CST and pending lists are cleared. With it they are kept.
			if (!blCheckUser) {
				enterpriseId = 1;
				userId = 1;
			}

			if (!blCheckUser) {
				allocations = new ArrayList<>();
				cstRules = new ArrayList<>();
				pendingItems = new ArrayList<>();
			}
			fiscalSettings = new PaymentDetails();
			organizationList = new ArrayList<>();
			categoryList = new ArrayList<>();
			customerCreditCardList = new ArrayList<>();
			cashRegisterList = new ArrayList<>();
			productList = new ArrayList<>();
			cestList = new ArrayList<>();
			ncmList = new ArrayList<>();
			bankCodeList = new ArrayList<>();
			invoiceTypes = new ArrayList<>();
			serverAccounts = new ArrayList<>();
			banks = new ArrayList<>();
			bankEntries = new ArrayList<>();
			printerConfigs = new ArrayList<>();
			paymentConfigs = new ArrayList<>();
			foundScales = new ArrayList<>();
			deviceVersions = new ArrayList<>();
			foundPorts = new ArrayList<>();
			discoveredServices = new ArrayList<>();

			// Each step runs only if the earlier ones did not throw. An exception stops the rest
			// and is only printed.
			loadFiscalConfig();
			loadConfigXml();
			checkLicense();
			loadEnterprise();

			// Verifica se eh a primeira vez que o sistema eh executado
			checkFirstRun();
			loadPaymentConditions();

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
			reloadAll();
			updateOperationMode();
			loadBanks();
			loadPosOrders();

			if (!blCheckUser) {
				LogFiles.writeLog(context, "Operations", "Initializing sale...");
				initSession();
			} else {
				LogFiles.writeLog(context, "Operations", "Resetting sale...");
				// Inicializa nova venda
				startNewSale();
			}

			// Overrides the flag set by checkFirstRun: once this line is reached, the session is
			// logged in exactly when blCheckUser is true.
			debugMode = blCheckUser;

			// On a full reset checkFirstRun may already have applied the XML config earlier in
			// this call.
			if (!blCheckUser) {
				applyXmlConfig();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void markInitialized() {
		// One-way: nothing in this class sets it back to false.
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
		// An existing sale is kept, not cleared. The POS code is initialized either way.
		if (sale == null) {
			sale = new SaleDocument();
		}
		initPosCode();
	}

	public void checkBaseGroup(int qtyLoaded) {
		// Runs once per instance. The error shows only when nothing was loaded, no base group code
		// is set, an enterprise exists and a user is logged in.
		if (!baseGroupChecked) {
			baseGroupChecked = true;
			if (qtyLoaded == 0 && baseGroupCode.isEmpty() && enterprise != null && debugMode) {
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
	public ArrayList<String> getGroupNames() {
		return foundScales;
	}

	/**
	 * Searches for pinpads and TEF services on the given MAC address
	 *
	 * @param mac            MAC address
	 * @param autoDismissBox Hides the splash screen after the search finishes (true/false)
	 */
	public void searchPinpads(String mac, boolean autoDismissBox) {
		try {
			// Gets MAC address
			String addressDevice;
			// Address order is the argument, then the current session's key name, then the local
			// MAC address. With none, nothing is searched.
			if (mac.isEmpty()) {
				// Gets MAC address string
				addressDevice = currentSession != null ? currentSession.getKeyName() : null;
				// If empty...
				if (addressDevice == null || addressDevice.isEmpty()) {
					// Uses local data
					addressDevice = macAddress;
				}
			} else {
				addressDevice = mac;
			}
			if (addressDevice != null && !addressDevice.isEmpty()) {
				// The list is replaced before the thread starts and is filled from it, so readers
				// see an empty list until results arrive.
				paymentConfigs = new ArrayList<>();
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
								// Rows are separated by '|' and have the form name=number or
								// name=number=extra. Other shapes are ignored. A non-numeric
								// number throws, which ends parsing of the remaining rows.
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
												paymentConfigs.add(
														new PinpadDevice(dataPinpads[0],
																Integer.parseInt(dataPinpads[1]),
																""));
											} else if (dataPinpads.length == 3) {
												paymentConfigs.add(
														new PinpadDevice(dataPinpads[0],
																Integer.parseInt(dataPinpads[1]),
																dataPinpads[2]));
											}
										}
									}
								}
							}
							// Services are only queried on a remote device, never on the local MAC
							// address.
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
												// Only rows that split into exactly two parts on '_'
												// are added, using the first part as the name and
												// fixed type 3.
												String[] enabledTEF = rowTEF.split("_");
												if (enabledTEF.length == 2) {
													paymentConfigs.add(new PinpadDevice(enabledTEF[0], 3, ""));
												}
											}
										}
									}
								}
							}
							// When autoDismissBox is set, the splash screen is hidden on every
							// exit path, including failures.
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
		// Shown at most once per instance.
		if (!macAddressShown) {
			macAddressShown = true;
			ViewUtils.showMessage(context, String.format("MAC Address: %s", macAddress), 1);
		}
	}

	public ArrayList<ScreenDeviceEntry> getPosDevices() {
		return deviceVersions;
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

			// Same fallback as searchPinpads, but it uses the session title instead of the key
			// name.
			if (mac.isEmpty()) {
				// Gets MAC address string
				addressDevice = currentSession != null ? currentSession.getTitle() : null;
				// If empty...
				if (addressDevice == null || addressDevice.isEmpty()) {
					// Uses local data
					addressDevice = macAddress;
				}
			} else {
				addressDevice = mac;
			}
			if (addressDevice != null && !addressDevice.isEmpty()) {
				printerConfigs = new ArrayList<>();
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

											String[] dataPrinters = row.split("=");
											if (dataPrinters.length == 2) {
												printerConfigs.add(
														new PrinterInfo(dataPrinters[0],
																Integer.parseInt(dataPrinters[1]),
																"",
																""));
											} else if (dataPrinters.length == 3) {
												printerConfigs.add(
														new PrinterInfo(dataPrinters[0],
																Integer.parseInt(dataPrinters[1]),
																dataPrinters[2],
																""));
											} else {
												printerConfigs.add(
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
		try {
			String filesDir = String.valueOf(context.getFilesDir());
			String separator = File.separator;
			String path = filesDir + separator + "config.xml";
			// Without an enterprise, prefers the temporary configuration if present
			if (getEnterprise() == null) {
				String tempPath = context.getFilesDir() + separator + "tempConfig.xml";
				if (new File(tempPath).exists()) {
					path = tempPath;
				}
			}
			File file = new File(path);
			if (file.exists()) {
				InputStream stream = new FileInputStream(file);
				// Read with the platform default charset.
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				StringBuilder builder = new StringBuilder();
				while (true) {
					String line = reader.readLine();
					if (line == null) {
						break;
					}
					builder.append(line);
					// Lines are rejoined with CRLF, so a value spanning lines only matches if it
					// uses "\r\n".
					builder.append("\r\n");
				}
				reader.close();
				stream.close();
				String content = builder.toString();
				// Both the "<PDVdroid>" marker and the value must appear. A missing file or a read
				// error returns false.
				return content.contains("<PDVdroid>") && content.contains(value);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public ReceiptData getServer() {
		return receiptData;
	}

	public void searchRemoteServices(boolean autoDismissBox) {
		try {
			// Creates new thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					LogFiles.writeLog(context, "Initializations", "Searching for remote services...");
					// Searches for available remote devices on current network
					ArrayList<RemoteService> services = NetworkUtils.discoverDevices(PosSession.this.context);
					discoveredServices = services;
					if (services.size() == 0) {
						// Try again to find devices
						int iteraction = 0;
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
						for (RemoteService service : services) {
							// Gets remote service MAC address
							String objMAC = service.getMacAddress();
							// If empty...
							if (objMAC.isEmpty()) {
								// Gets MAC address
								objMAC = NetworkUtils.findMacByIp(service.getIp());
							}
							// Gets remote service hostname
							String objHostName = service.getHostname();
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
								for (StringPair pair : foundPorts) {
									// Search for duplication
									if (pair.getFirst().equals(objMAC)) {
										macExists = true;
										break;
									}
								}

								if (!macExists) {
									// Adds device to list
									foundPorts.add(new StringPair(objMAC, objHostName));
								}
							}
						}
						LogFiles.writeLog(context, "Initializations", "Finished searching for remote services.");
					}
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

	public ArrayList<AliquotEntry> getAccounts() {
		return accounts;
	}

	public Store getSyncSettings() {
		return syncSettings;
	}

}
