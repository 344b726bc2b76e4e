package app.sync;
import android.content.ContentValues;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.json.JSONObject;
import app.pos.ui.SyncSettingsFragment;

/**
 * Sends sync requests to the configured server. Every public request reloads the sync settings
 * first and carries a key built from the enterprise number and today's local date.
 */
public class SyncManager {
	Context context;
	boolean autoStart;

	String enterpriseNumber;

	private String serverAddress;
	private int timeout;
	private ImageLoadListener callback;
	private DatabaseHelper database;

	public void sendSyncInfo() {
		loadSyncSettings();
		try {
			final String mac = PosSession.getInstance(context).getMacAddress();
			final String entNumber = enterpriseNumber;
			final String serverDir = serverAddress;
			final int serverTimeout = timeout;
			final Date now = new Date();

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);

			// The key joins the enterprise number padded to 14, the day and month each padded to
			// 2, and the year padded to 4. Calendar.MONTH is zero-based, so March reads 2 and is
			// sent as 3. The key uses the device's local date, so it changes at local midnight.
			final String code = new CodeEncoder().encodeWithChecksum(
					String.format("%s%s%s%s"
							, AppUtils.padLeft(entNumber, 14)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1), 2)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.YEAR)), 4))
					, 1
			);

			// This sets a process-wide system property, not one tied to this request.
			System.setProperty("https.protocols", "TLSv1.2");

			// The literal 'Z' is correct only because this format is set to UTC on the next line.
			DateFormat serializationFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			serializationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			ArrayList<ContentValues> rows = database.queryRows("SyncSettings", "");
			Date lastSync = null;

			if (rows.size() > 0) {
				ContentValues row = rows.get(0);
				if (row != null) {
					String lastSyncString = row.getAsString("LastSync");
					// An empty value or "0" means there was no previous sync. A value that fails
					// to parse also leaves lastSync null, so an empty string is sent.
					if (lastSyncString != null && !lastSyncString.isEmpty() && !lastSyncString.equals("0")) {
						try {
							// LastSync is parsed as device local time and converted to UTC when it
							// is serialized below.
							lastSync = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(lastSyncString);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			// With no settings row, both codes are empty and the series is 0.
			final String posCode = rows.size() > 0 && rows.get(0) != null ? rows.get(0).getAsString("PosCode") : "";
			final String posDemoCode = rows.size() > 0 && rows.get(0) != null ? rows.get(0).getAsString("PosDemoCode") : "";
			final int posSeries = rows.size() > 0 && rows.get(0) != null ? rows.get(0).getAsInteger("PosSeries") : 0;
			final String serializedNow = serializationFormat.format(now);
			final String serializedLastSync = lastSync != null ? serializationFormat.format(lastSync) : "";

			// The lambda can capture only effectively final locals. Copying the fields into finals
			// above gives it this call's values even if the fields change later.
			findLocation(context, 60000L, location ->
					postSyncInfo(
							serializedNow
							, serializedLastSync
							, posCode
							, posDemoCode
							, posSeries
							, serverDir
							, serverTimeout
							, mac
							, entNumber
							, code
							, location
			));
		}
		catch(Exception ex){
			LogFiles.logSync(context, "Error while sending sync info.");
			LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
			ex.printStackTrace();
		}
	}

	public void sendLogFile(final String filename) {
		loadSyncSettings();
		try {
			final String mac = PosSession.getInstance(context).getMacAddress();
			final String entNumber = enterpriseNumber;
			final String serverDir = serverAddress;
			final int serverTimeout = timeout;
			final Date now = new Date();

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);

			final String code = new CodeEncoder().encodeWithChecksum(
					String.format("%s%s%s%s"
							, AppUtils.padLeft(entNumber, 14)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1), 2)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.YEAR)), 4))
					, 1
			);

			System.setProperty("https.protocols", "TLSv1.2");

			// Removing the separators turns dd/MM/yyyy HH:mm:ss into a 14-digit ddMMyyyyHHmmss
			// stamp.
			String dateString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()).replace("/", "").replace("-", "").replace(" ", "").replace(":", "");
			// For "app.log" this gives "app.<mac>-<stamp>.log". Every ".log" in the name is
			// removed, not only the suffix.
			final String syncLogFile = String.format("%s.%s-%s.log", filename.replace(".log", ""), mac, dateString);
			String path = context.getExternalFilesDir("/").getParent() + "/logs/" + filename;
			File file = new File(path);
			// A missing log file gives a zero-length array, and the request is still sent.
			byte[] bytes = new byte[(int) file.length()];

			try {
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
				bis.read(bytes, 0, bytes.length);
				bis.close();
			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			SyncTask syncTask = new SyncTask(context, serverDir, "POST_LOG_FILE", serverTimeout, bytes
					, new SyncCallback() {
				@Override
				public void onCancelled() {
				}

				@Override
				public void onPostExecute(Object result) {
					try {
						// Only the exact reply "OK" is logged as success. Any other reply is
						// ignored silently.
						if (result != null && !result.toString().isEmpty() && result.toString().equals("OK")) {
							LogFiles.logSync(context, "Sync log file sent successfully.");
						}
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			);
			syncTask.execute(new RequestParam("op", "synclogs")
					, new RequestParam("file", syncLogFile)
					, new RequestParam("ent", entNumber)
					, new RequestParam("mac", mac)
					, new RequestParam("key", code));
		}
		catch(Exception ex){
			LogFiles.logSync(context, "Error while parsing data from sync log.");
			LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
			ex.printStackTrace();
		}
	}

	public void uploadData(boolean uploadOrders, boolean uploadProducts, boolean uploadCustomers
			, boolean uploadPrices, int mode) {
		loadSyncSettings();
		try {
			String mac = PosSession.getInstance(context).getMacAddress();
			ArrayList<CodeLabel> allowedAccounts = PosSession.getInstance(context).getServer().getAccounts();
			// When accounts are listed, only a device whose MAC address is among them may sync
			if(allowedAccounts.size() > 0) {
				boolean allowed = false;
				for (CodeLabel account : allowedAccounts) {
					// The label must equal the MAC string exactly, including case.
					if(account.getLabel().equals(mac)) {
						allowed = true;
						break;
					}
				}
				// A blocked device also has payments disabled, and it returns without reporting a
				// status.
				if(!allowed) {
					hideSplashScreen();
					LogFiles.logSync(context, "Synchronization blocked by MAC Address.");
					PaymentProcessor.getInstance(context).setEnabled(false);
					return;
				}
			}
			final boolean syncOrders = uploadOrders;
			final boolean syncProducts = uploadProducts;
			final boolean syncCustomers = uploadCustomers;
			final boolean syncPrices = uploadPrices;

			final String entNumber = enterpriseNumber;
			final String serverDir = serverAddress;
			final int serverTimeout = timeout;
			String productsChecksum = "";
			// If the Checksums table has no Products row, an empty checksum is sent.
			ContentValues record = database.queryFirstRow("Checksums", String.format("WHERE %s = '%s'", "TableLabel", "Products"));
			if(record != null) {
				productsChecksum = record.getAsString("Checksum");
			}
			final String checksum = productsChecksum;
			final Date now = new Date();

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);

			final String code = new CodeEncoder().encodeWithChecksum(
					String.format("%s%s%s%s"
							, AppUtils.padLeft(entNumber, 14)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1), 2)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.YEAR)), 4))
					, 1
			);

			System.setProperty("https.protocols", "TLSv1.2");

			LogFiles.logSync(context, "Requesting data from server...");

			try {
				database.vacuum();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// Vacuuming first means a compacted file is uploaded. A failed vacuum is only printed
			// and the upload goes on. The helper is closed before its raw file is read.
			database.close();

			String path = DatabaseHelper.databasePath + DatabaseHelper.databaseFileName;
			File file = new File(path);
			// File.length() is 0 for a missing file, so a missing database posts an empty body
			// instead of failing.
			byte[] bytes = new byte[(int) file.length()];

			try {
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
				bis.read(bytes, 0, bytes.length);
				bis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// A mode other than 1 or 2 sets neither flag, but it is still sent as the type.
			final boolean wasFastSync = mode == 1;
			final boolean wasTotalSync = mode == 2;
			SyncTask syncTask = new SyncTask(context, serverDir, "POST_FILE", serverTimeout, bytes
					, new SyncOutCallback(this, syncPrices, wasTotalSync, serverDir, checksum, syncProducts, wasFastSync, syncCustomers, mac, syncOrders)
			);
			syncTask.execute(new RequestParam("op", "syncoutm")
					, new RequestParam("ent", entNumber)
					, new RequestParam("mac", mac)
					, new RequestParam("key", code)
					, new RequestParam("type", String.valueOf(mode)));
		}
		catch(Exception ex){
			// On any failure, StartSync is reset to "0", the setting is unchecked in the UI,
			// status 0 is reported and payments are disabled.
			hideSplashScreen();
			PosSession.getInstance(context).saveSyncSettings("StartSync", "0");
			LogFiles.logSync(context, "Error while parsing data from sync out.");
			LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
			ex.printStackTrace();
			SyncSettingsFragment.setStartSyncChecked(false);
			sendStatus(false);
			PaymentProcessor.getInstance(context).setEnabled(false);
		}
	}

	public void pullData() {
		loadSyncSettings();
		try {
			final String mac = PosSession.getInstance(context).getMacAddress();
			final String entNumber = enterpriseNumber;
			final String serverDir = serverAddress;
			final int serverTimeout = timeout;
			final Date now = new Date();

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);

			final String code = new CodeEncoder().encodeWithChecksum(
					String.format("%s%s%s%s"
							, AppUtils.padLeft(entNumber, 14)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1), 2)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.YEAR)), 4))
					, 1
			);

			System.setProperty("https.protocols", "TLSv1.2");

			SyncTask syncTask = new SyncTask(context, serverDir, "GET", serverTimeout
					, new SyncCallback() {
						@Override
						public void onCancelled() {
						}

						@Override
						public void onPostExecute(Object result) {
							try {
								// A null or empty reply is treated as "0". A non-numeric reply
								// throws inside this try, so no command runs.
								String stringResult = (result != null && !result.toString().isEmpty() ? result.toString().trim() : "0");
								int queryResult = Integer.parseInt(stringResult);
								executeSyncCommand(queryResult);
							}
							catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
			);
			syncTask.execute(new RequestParam("op", "pull")
					, new RequestParam("mac", mac)
					, new RequestParam("ent", entNumber)
					, new RequestParam("key", code)
			);
		}
		catch(Exception ex){
			LogFiles.logSync(context, "Error while parsing data from sync pull.");
			LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
			ex.printStackTrace();
		}
	}

	public void sendStatus(boolean status) {
		loadSyncSettings();
		System.setProperty("https.protocols", "TLSv1.2");
		try {
			final String entNumber = enterpriseNumber;
			final String serverDir = serverAddress;
			final int serverTimeout = timeout;
			final Date now = new Date();

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);

			final String code = new CodeEncoder().encodeWithChecksum(
					String.format("%s%s%s%s"
							, AppUtils.padLeft(entNumber, 14)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1), 2)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.YEAR)), 4))
					, 1
			);

			System.setProperty("https.protocols", "TLSv1.2");
			String mac = PosSession.getInstance(context).getMacAddress();
			String deviceName = AppUtils.getDeviceName();
			JSONObject obj = new JSONObject();
			// The server receives the status as 1 or 0.
			obj.put("Status", status ? 1 : 0);
			obj.put("MACAddress", mac);
			obj.put("DeviceName", deviceName);

			SyncTask syncTask = new SyncTask(context, serverDir, "POST", serverTimeout
					, new SyncCallback() {
						@Override
						public void onCancelled() {}

						@Override
						public void onPostExecute(Object result) {}
					}
			);
			syncTask.execute(new RequestParam("op", "syncstatus")
					, new RequestParam("ent", entNumber)
					, new RequestParam("key", code)
					, new RequestParam("data", obj.toString())
			).get();
		}
		catch(Exception ex){
			LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
			ex.printStackTrace();
		}
	}

	public void setEnabled(boolean status) {
		autoStart = status;
	}

	public String resolveServer(final String defaultServerDir, final int defaultServerTimeout) {
		this.loadSyncSettings();
		String serverDir = this.serverAddress;
		// A non-empty argument overrides the saved server, and a timeout above zero overrides the
		// saved timeout.
		if (defaultServerDir.isEmpty() == false) {
			serverDir = defaultServerDir;
		}

		int serverTimeout = this.timeout;
		if (defaultServerTimeout > 0) {
			serverTimeout = defaultServerTimeout;
		}

		if (serverDir.isEmpty()) {
			return "";
		}

		// Only a numeric reply counts as a working server, and that reply is what gets returned.
		String response = this.requestServerConnection(serverDir, serverTimeout).trim();
		if (this.isNumeric(response)) {
			return response;
		}

		// A reply that isn't numeric is final when the address already has a ":digits" port, such
		// as "host:8080", or is an IP address. Only a bare host name gets the retry below.
		if (serverDir.matches(".*:\\d+.*") || isIpAddress(serverDir)) {
			return "";
		}

		// Retry on the default port when no port was given
		String ip = String.format("%s:%d", serverDir, 82);
		// If the retry works, the address with ":82" replaces the server in this object and in the
		// saved settings, so later calls use it directly.
		String response2 = this.requestServerConnection(ip, serverTimeout).trim();
		if (this.isNumeric(response2)) {
			this.serverAddress = ip;
			PosSession.getInstance(this.context).saveSyncSettings("Server", ip);
			return response2;
		}

		return "";
	}

	public void setCallback(ImageLoadListener callback) {
		this.callback = callback;
	}

}
