/*
 * Keeps a point-of-sale device in step with a remote sync server. Connection settings (server,
 * enterprise number, timeout) come from the first SyncSettings row, which most public methods
 * reload through loadSyncSettings before each request. Most server calls are SyncTask requests
 * carrying an op name and usually a key built from the enterprise number and today's date. A
 * connect probe returns the server's sync version or a negative status; when it matches 31,
 * syncData pushes locally recorded sales, orders, cash and logs as one JSON payload, and
 * uploadData then posts the whole database file. Product images, reference CSV tables, a logo and
 * zipped app content download on plain background threads, while progress is shared through the
 * singleton's fields, the splash activity and PosSession settings such as StartSync, which failure
 * paths set back to 0.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.widget.Toast;
import androidx.preference.SwitchPreferenceCompat;
import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.activities.SplashScreenActivity;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import android.app.Activity;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import br.com.torvelio.pdvdroid.classes.PDVDroidApplication;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import org.json.JSONObject;
import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;
import app.pos.ui.SyncSettingsFragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import java.io.OutputStreamWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import app.registration.RegistrationInfo;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import androidx.core.content.ContextCompat;
import org.json.JSONArray;

/**
 * Provides methods to syncronize the local app with a remote server.
 */
public class SyncManager {

	/**
	 * Context given to the constructor; the singleton keeps the first one it was built with and
	 * uses it for files, preferences, database access, toasts and activity launches.
	 */
	Context context;
	/**
	 * Created on the first getInstance call and returned by every later one.
	 */
	private static SyncManager instance;
	/**
	 * Shared helper from DatabaseHelper.getInstance; the row-reading methods query it directly,
	 * and uploadData closes it before reading the database file from disk.
	 */
	private DatabaseHelper database;
	/**
	 * Saved server address as last loaded, already passed through withDefaultPort; the connect
	 * retries and resolveServer overwrite it with a ':82' form, the retries before trying it and
	 * resolveServer only after it answers.
	 */
	private String serverAddress;
	/**
	 * Request timeout from SyncSettings, handed to SyncTask as it is; loadSyncSettings turns 0
	 * into 5.
	 */
	private int timeout;
	/**
	 * Listener for downloaded product images; when null, images are still saved to disk and to the
	 * session but nobody is told.
	 */
	private ImageLoadListener callback;
	boolean autoStart;
	/**
	 * Enterprise number from the Number column of SyncSettings; sent as the ent parameter and
	 * padded to 14 characters at the start of the daily key.
	 */
	String enterpriseNumber;

    /**
     * Singleton dedicado a lógica de sincronizacao. Este singleton utiliza a PosSession para a configuracao de
     * sincronizacao.
     */

    private static final int SyncVersion = 31;


    /**
     * Takes the shared database helper and loads the saved settings at once, so the address,
     * enterprise number and timeout fields are filled before the first request; callers normally
     * go through getInstance.
     */
    public SyncManager(Context context) {
        this.database = DatabaseHelper.getInstance(context);
        this.context = context;

        loadSyncSettings();
    }

    /**
     * Applies the new XML layout from cloud.
     * 
     * @param newXml the new config
     */
    final void applyXmlLayout(String newXml) {
        // No layout from the server leaves the current configuration and screen untouched.
        if (newXml == null || newXml.isEmpty()) return;
        // A layout equal to config.xml after br unescaping and trimming is skipped, which also
        // avoids recreating the activity on every sync.
        if (configMatches(newXml)) return;

        LogFiles.logSync(this.context, "XML layout needs update.");
        LogFiles.writeLog(context, "Sync", "Applying new XML layout.");

        // save the new xml layout
        PosSession.getInstance(this.context).loadConfig(newXml);

        LogFiles.writeLog(context, "Sync", "Activity needs to be recreated.");
        PosSession.getInstance(this.context).setCashMode(true);

        try {
            // Records the origin of the active configuration in app.config; any failure here is
            // only printed and the activity is still recreated below.
            final SharedPreferences pref = this.context.getSharedPreferences("app.config",
                    Context.MODE_PRIVATE);
            if (pref != null) {
                final SharedPreferences.Editor editor = pref.edit();
                editor.putString("ConfigOrigin", "XML Notas Aplicativo (WebService)");
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogFiles.logSync(this.context, "XML layout updated.");
        // The visible screen is rebuilt so it renders with the configuration just loaded.
        this.recreateActivity();
    }

    /**
     * Try to load a saved temporary config file from cloud and apply it.
     */
    final void loadTempConfig() {
        // Sleeps five seconds first, blocking the calling thread, so this must be called off the
        // UI thread.
        try {
            Thread.sleep(5000);
            LogFiles.logSync(this.context, "Checking for tempConfig.xml.");
            // tempConfig.xml sits in the app's private files directory.
            final File tempConfig = new File(
                    this.context.getFilesDir() + File.separator + "tempConfig.xml");
            if (tempConfig.exists()) {
                LogFiles.logSync(this.context, "File tempConfig.xml found. Loading...");
                final InputStream inputStream = new FileInputStream(tempConfig);
                BufferedReader br;
                br = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuilder buffer;
                buffer = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    // Lines are rejoined with CRLF, the same way configMatches rebuilds
                    // config.xml.
                    buffer.append(line).append("\r\n");
                }
                br.close();
                inputStream.close();
                line = buffer.toString();
                // Only text containing the expected root tag is loaded; anything else stays on
                // disk and is checked again on the next call.
                if (line.contains("<PDVdroid>")) {
                    PosSession.getInstance(this.context).loadConfig(line);
                    // Deleted only after loadConfig returned, so a load that throws keeps the file
                    // for another attempt, while a loaded file is applied only once.
                    tempConfig.delete();
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    private String withDefaultPort(String address) {
        if (address == null || address.isEmpty()) return address;

        // do not modify when address has host and a port number
        if (address.matches(".*:\\d+.*")) return address;

        // Hostnames without a port are not changed here; the connect paths, resolveServer and
        // fetchPreview try '<host>:82' only after the plain address fails.
        if (isIpAddress(address)) {
            address = String.format("%s:%d", address, 82);
        }

        return address;
    }

    /**
     * Builds the checksum map sent with checksyncin: one key per known table label, each starting
     * empty and then replaced by the stored value from the Checksums table. A stored '0' is sent
     * as empty, so the server sees it the same as a table with no checksum row.
     */
    private Map<String, String> loadChecksums() {
        final Map<String, String> checksums = new HashMap<>();
        checksums.put("Banks", "");
        checksums.put("Units", "");
        checksums.put("Cash", "");
        checksums.put("Enterprises", "");
        checksums.put("EnterpriseTributesApplied", "");
        checksums.put("Groups", "");
        checksums.put("GroupsOrder", "");
        checksums.put("ItemGroup", "");
        checksums.put("MVA", "");
        checksums.put("MVATributes", "");
        checksums.put("Organizations", "");
        checksums.put("OrganizationTributesApplied", "");
        checksums.put("PaymentConditions", "");
        checksums.put("PaymentDeadlines", "");
        checksums.put("PaymentDiscounts", "");
        checksums.put("Products", "");
        checksums.put("ProductGrill", "");
        checksums.put("ProductComposition", "");
        checksums.put("ProductTributesApplied", "");
        checksums.put("ProductPrinters", "");
        checksums.put("Profiles", "");
        checksums.put("ProfilePermissions", "");
        checksums.put("ProfileTemplates", "");
        checksums.put("Users", "");
        checksums.put("UserPermissions", "");
        checksums.put("UserSettings", "");
        checksums.put("Receipts", "");
        checksums.put("SalesEvents", "");
        checksums.put("POS", "");
        checksums.put("POSLogs", "");
        checksums.put("UserLogs", "");
        checksums.put("Transactions", "");
        checksums.put("POSOrders", "");
        checksums.put("IBPT", "");
        checksums.put("Orders", "");
        checksums.put("ShOrders", "");
        checksums.put("Tributes", "");
        checksums.put("TributesApplied", "");
        checksums.put("POSOrdersLogs", "");
        checksums.put("PixTransactions", "");
        checksums.put("Templates", "");
        checksums.put("TemplateFields", "");
        checksums.put("TemplatePages", "");
        checksums.put("ProductPrices", "");
        checksums.put("ProductSearches", "");

        // Putting a value for a key that already exists does not change the HashMap's structure,
        // so updating entries while iterating its entry set does not throw.
        for (final Map.Entry<String, String> pair : checksums.entrySet()) {
            final String table = pair.getKey();

            // Queried once per label; if several rows share a label, the last one read wins.
            for (final ContentValues c : database.queryRows("Checksums",
                    String.format("WHERE %s = '%s'", "TableLabel", table))) {
                String checksum = c.getAsString("Checksum");
                if (checksum.equals("0")) {
                    checksum = "";
                }
                checksums.put(table, checksum);
            }
        }

        return checksums;
    }

    /**
     * Fills serverAddress, enterpriseNumber and timeout from the first SyncSettings row only. With
     * no row, or a null first row, the fields keep whatever they held before.
     */
    private void loadSyncSettings() {
        final ArrayList<ContentValues> rows = this.database.queryRows("SyncSettings", "");
        if (rows.size() > 0) {
            final ContentValues v = rows.get(0);
            if (v != null) {
                // The address is normalized on every load, so a saved bare IP is always used with
                // :82.
                serverAddress = withDefaultPort(v.getAsString("Server"));
                enterpriseNumber = v.getAsString("Number");
                timeout = v.getAsInteger("Timeout");
            }
        }

        // A zero timeout, including the initial field value when no settings row exists, becomes
        // 5.
        if (timeout == 0) {
            timeout = 5;
        }
    }

    /**
     * Only forwards to finishWithoutLocation: r runs, the lack of a location is logged and cb
     * receives the given location, all at most once for a given locationHandled array.
     */
    public static void runWithLocation(final boolean[] locationHandled, final Runnable r,
                                       final Context context, final LocationCallback cb,
                                       final Location location) {
        finishWithoutLocation(locationHandled, r, context, cb, location);
    }

    /**
     * Acts on the code returned by pullData: the four data sync codes probe the server and may run
     * syncData and uploadData, INFO sends the device info, LOGS uploads three log files, -1 shows
     * the blocked message, and 0 or any other value does nothing. Exceptions go to the sync and
     * crash logs and are not rethrown.
     */
    private void executeSyncCommand(final int command) {
        try {
        // Positive codes are commands; among the rest only -1 has an effect.
        if (command > 0) {
        	// This chain only logs the command name; the branches below choose the work.
        	if (command == PosConstants.SyncType.TOTAL_SYNC.getCode()){
        		LogFiles.logSync(this.context, "Executing sync command: TOTAL_SYNC.");
        	} else if (command == PosConstants.SyncType.PARTIAL_SYNC_SALES.getCode()){
        		LogFiles.logSync(this.context, "Executing sync command: PARTIAL_SYNC_SALES.");
        	} else if (command == PosConstants.SyncType.PARTIAL_SYNC_PRODUCTS.getCode()){
        		LogFiles.logSync(this.context, "Executing sync command: PARTIAL_SYNC_PRODUCTS.");
        	} else if (command == PosConstants.SyncType.CONFIG_SYNC.getCode()){
        		LogFiles.logSync(this.context, "Executing sync command: CONFIG_SYNC.");
        	} else if (command == PosConstants.SyncType.LOGS.getCode()){
        		LogFiles.logSync(this.context, "Executing sync command: LOGS.");
        	} else if (command == PosConstants.SyncType.INFO.getCode()){
        		LogFiles.logSync(this.context, "Executing sync command: INFO.");
        	}

                // The data sync codes share the server probe and the splash screen; INFO and LOGS
                // skip both.
                if (command == PosConstants.SyncType.TOTAL_SYNC.getCode() || command == PosConstants.SyncType.CONFIG_SYNC.getCode()
                    || command == PosConstants.SyncType.PARTIAL_SYNC_SALES.getCode()
                    || command == PosConstants.SyncType.PARTIAL_SYNC_PRODUCTS.getCode()) {
                final boolean partialSyncSales =
                        command == PosConstants.SyncType.PARTIAL_SYNC_SALES.getCode();
                final boolean partialSyncProducts =
                        command == PosConstants.SyncType.PARTIAL_SYNC_PRODUCTS.getCode();
                final boolean configSync =
                        command == PosConstants.SyncType.CONFIG_SYNC.getCode();
                // updateType becomes the upload mode: PARTIAL_SYNC_PRODUCTS gives 1, CONFIG_SYNC
                // gives 2, TOTAL_SYNC and PARTIAL_SYNC_SALES give 0.
                final int updateType =
                        partialSyncProducts ? 1 : configSync ? 2 : 0;

                final DatabaseHelper db = DatabaseHelper.getInstance(this.context);

                // resolveServer waits for the connect reply; empty means neither the saved address
                // nor its ':82' form answered with a number.
                final String message = this.resolveServer("", 0);

                if (!message.isEmpty()) {

                    // resolveServer returns only an optional minus followed by digits, so this is
                    // the server's sync version or a negative status code.
                    final int syncVersion = Integer.parseInt(message);
                    // 31 is the sync version this client supports
                    if (syncVersion == 31) {
                        // start splash screen
                        final Intent splashScreen =
                                new Intent(context, SplashScreenActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the application context rather than from an activity.
                        splashScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.getApplicationContext().startActivity(splashScreen);

                        // If a splash activity is already showing, its forced-hide flag is cleared
                        // for the duration of this sync.
                        if (SplashScreenActivity.currentActivity != null) {
                            DialogHelper.showMessage("SyncService", "SplashScreen hide", 2);
                            SplashScreenActivity.setForceHide(false);
                        }

                        // The local push runs only for TOTAL_SYNC and PARTIAL_SYNC_SALES, and only
                        // when an Enterprises row exists; every other case yields true. Example:
                        // TOTAL_SYNC with one enterprise runs syncData(false) and uses its result;
                        // PARTIAL_SYNC_SALES runs syncData(true), which leaves out organizations,
                        // cash and logs and reports through sendStatus; PARTIAL_SYNC_PRODUCTS
                        // never calls it.
                        final boolean shouldUpload =
                                !partialSyncProducts && !configSync && db.countRows("Enterprises") > 0
                                        ? this.syncData(partialSyncSales) : true;

                        // UPLOAD DATA EVEN SYNC FAILED
                        if (partialSyncProducts || configSync || (shouldUpload && !partialSyncSales)) {
                            // Runs for product and config syncs whatever happened above, and for
                            // TOTAL_SYNC only when shouldUpload is true; PARTIAL_SYNC_SALES never
                            // uploads the database here. The prices flag is set only for mode 0,
                            // which on this path means TOTAL_SYNC.
                            this.uploadData(false, false, false, updateType == 0, updateType);
                        }
                    } else {
                        // A positive version other than 31 is a mismatch; -1, -3 and -4 are logged
                        // with the server's reason, and any other negative value is not logged.
                        // StartSync is set back to 0 in every case.
                        if (syncVersion > 0){
                            LogFiles.logSync(this.context, "Error! The client and the server sync versions are not the same.");
                        } else if (syncVersion == -1) {
                            LogFiles.logSync(
                                this.context, "Error! The sync feature is not available on the remote server. Non proprietary version detected.");
                        } else if (syncVersion == -3) {
                            LogFiles.logSync(this.context, "Error! PDVdroid has a different date/time from the server.");
                        } else if (syncVersion == -4) {
                            LogFiles.logSync(this.context, "The app is locked on the remote server. Synchronization will not work.");
                        }

                        PosSession.getInstance(this.context).saveSyncSettings("StartSync", "0");
                    }
                } else {
                    // An empty reply means no server answered; StartSync goes back to 0 as for the
                    // version errors.
                    LogFiles.logSync(this.context, "Error! Unable to connect to server.");
                    PosSession.getInstance(this.context).saveSyncSettings("StartSync", "0");
                }
            } else if (command == PosConstants.SyncType.INFO.getCode()) {
                this.sendSyncInfo();
            } else if (command == PosConstants.SyncType.LOGS.getCode()) {
                this.sendLogFile("PDVdroid.log");
                this.sendLogFile("PDVdroidService.log");
                this.sendLogFile("PDVdroidSync.log");
            }
        } else if (command == -1) {
            // -1 from the pull request means the app is blocked on the server; only a short toast
            // and a log line follow.
            ViewUtils.showToast(this.context, this.context.getString(R.string.stBlocked),
                    Toast.LENGTH_SHORT);
            LogFiles.logSync(this.context, "Error! App blocked. Unable to sync.");
        }
        } catch (final Exception ex) {
            // Errors from the probe or the command end here and the method returns normally.
            LogFiles.logSync(this.context, "Error while checking sync pull command.");
            LogFiles.writeCrashLog(this.context, "Sync", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Compare the current enterprise config with the parameter.
     * 
     * @param newXml The xml to compare.
     * @return True if the config matches.
     */
    private boolean configMatches(final String newXml) {
        // Reads config.xml from private files, joining lines with CRLF, and compares it with
        // newXml after fixBrTags and trim on both sides. A missing or unreadable file gives false,
        // so applyXmlLayout treats the layout as new.
        try {
            final String configFile =
                    this.context.getFilesDir() + File.separator + "config.xml";

            final InputStream inputStream = new FileInputStream(new File(configFile));
            String line;
            final BufferedReader buffer;
            buffer = new BufferedReader(new InputStreamReader(inputStream));
            final StringBuilder builder;
            builder = new StringBuilder();

            while ((line = buffer.readLine()) != null) {
                builder.append(line).append("\r\n");
            }

            buffer.close();
            inputStream.close();

            final String currentXml = builder.toString();

            // Example: a new layout containing '&lt;br/&gt;' equals a stored one containing
            // '<br/>' at the same place; any other difference, including LF where the rebuilt
            // stored text has CRLF, makes them unequal.
            return fixBrTags(newXml).trim().equals(fixBrTags(currentXml).trim());
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Closes the tracked splash activity, if any, and sets its forced-hide flag; with no splash
     * showing nothing happens, and errors are only printed. Most failure paths and the end of a
     * sync call it.
     */
    final void hideSplashScreen() {
        try {
            if (SplashScreenActivity.currentActivity != null) {
                DialogHelper.showMessage("Sync", "SplashScreen hide", 2);
                SplashScreenActivity.currentActivity.finish();
                SplashScreenActivity.setForceHide(true);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Probes the server with op=connect and handles the reply in the callback. A reply of 31 leads
     * to a blocking enterprise check; if it passes, the store's POS settings are saved, StartSync
     * becomes 1, the first push and upload start and the switch is checked. A non-numeric reply on
     * a hostname without a port is retried once on port 82; every other failure hides the splash,
     * unchecks the switch and clears StartSync.
     */
    private void connectToServer(final String serverAddress, final int timeout,
                                 final boolean retry, final Store store,
                                 final SwitchPreferenceCompat autoStartPreference) {
        try {
            // Local time formatted as yyyy-MM-dd HH:mm:ss with the space replaced by %20, because
            // the value travels in a GET query string.
            final String dateUrlFriendly =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(new Date(System.currentTimeMillis())).replace(" ", "%20");
            LogFiles.logSync(this.context, String.format("Date: %s", dateUrlFriendly));
            final String mac = PosSession.getInstance(context).getMacAddress();

            new SyncTask(this.context, serverAddress, "GET", timeout, new SyncCallback() {
                @Override
                public void onPostExecute(final Object resultXml) {
                    final String resultId =
                            resultXml != null ? resultXml.toString().trim() : "";
                    // Only an optionally negative integer counts as a reply; an empty body, null
                    // or any other text fails this test.
                    boolean resultOk = !resultId.isEmpty() && resultId.matches("^-?\\d+$");

                    // At most one retry: the recursive call passes retry=false. Addresses that
                    // already carry a port, or dotted IPs that withDefaultPort already gave :82,
                    // are not retried. Example: 'myhost' gives no number, so 'myhost:82' is tried.
                    if (!resultOk && retry) {
                        if (!serverAddress.matches(".*:\\d+.*")
                                && !isIpAddress(serverAddress)) {
                            final String newServer =
                                    String.format("%s:%d", serverAddress, 82);
                            LogFiles.logSync(context,
                                    String.format("Retrying with port: %s", newServer));
                            // The field, the store name and the saved Server setting switch to the
                            // ':82' form before the retry is sent, so they keep it even if the
                            // retry fails too.
                            SyncManager.this.serverAddress = newServer;

                            store.setName(newServer);
                            // save the server address with the default port
                            PosSession.getInstance(context).saveSyncSettings("Server", newServer);

                            connectToServer(newServer, timeout, false, store, autoStartPreference);
                            return;
                        }
                    }

                    if (resultOk) {
                        LogFiles.logSync(context, String
                                .format("Connected to server %s.", store.getName()));
                        // Holds the server's numeric reply: its sync version, or a negative status
                        // code.
                        final int enterpriseExists = Integer.parseInt(resultId);
						// 31 equals SyncVersion, the version this client speaks; only then is the
						// enterprise looked up.
						if (enterpriseExists == 31) {
                            // checkEnterpriseExists waits on its own request, so this callback
                            // does not continue until that reply or its timeout arrives.
                            if (checkEnterpriseExists(SyncManager.this.serverAddress, enterpriseNumber, SyncManager.this.timeout)) {
                                LogFiles.logSync(context,
                                        "Saving server enterprise settings...");
                                LogFiles.logSync(context,
                                    String.format("PosSeries: %s", store.getPlan()));
                                LogFiles.logSync(context,
                                String.format("PosCode: %s", store.getEmail() != null ? store.getEmail() : ""));
                                LogFiles.logSync(context,
                                    String.format("QuantityDecimalPlaces: %s", store.getStateCode()));
                                LogFiles.logSync(context,
                                    String.format("ValueDecimalPlaces: %s", store.getCityCode()));
                                                                
                                // Store values are saved under SyncSettings keys whose names
                                // differ from the getters: getEmail to PosCode, getPlan to
                                // PosSeries, getPhone to PosDemoCode, getStateCode to
                                // QuantityDecimalPlaces and getCityCode to ValueDecimalPlaces.
                                PosSession.getInstance(context).saveSyncSettings("PosCode", store.getEmail());
                                PosSession.getInstance(context).saveSyncSettings("PosSeries", String.valueOf(store.getPlan()));
                                PosSession.getInstance(context).saveSyncSettings("PosDemoCode", store.getPhone());
                                PosSession.getInstance(context).saveSyncSettings("QuantityDecimalPlaces", String.valueOf(store.getStateCode()));
                                PosSession.getInstance(context).saveSyncSettings("ValueDecimalPlaces", String.valueOf(store.getCityCode()));
								// StartSync=1 is saved only after the enterprise check passed.
								PosSession.getInstance(context).saveSyncSettings("StartSync", "1");

                                // Without a local enterprise the upload starts straight away; with
                                // one, syncData(false) must return true first, otherwise only the
                                // splash is hidden.
                                if (PosSession.getInstance(context).getEnterprise() == null
                                        || syncData(false)) {
                                    // Only the products flag is set, with mode 0.
                                    uploadData(false, true, false, false, 0);
                                } else {
                                    hideSplashScreen();
                                }

                                // The switch is checked even when the push returned false, since
                                // reaching this line means the server version and the enterprise
                                // were accepted.
                                autoStartPreference.setChecked(true);
                            } else {
                                // The version matched but the enterprise was not found: the switch
                                // is unchecked and StartSync cleared.
                                hideSplashScreen();
                                autoStartPreference.setChecked(false);

                                ViewUtils.showToast(context,
                                        context.getString(R.string.SyncEnterpriseError),
									Toast.LENGTH_LONG);
								LogFiles.logSync(context, "Unable to find the enterprise CNPJ on the configured remote server.");
                                PosSession.getInstance(context).saveSyncSettings("StartSync", "0");
                            }
                        } else {
                            hideSplashScreen();
                            autoStartPreference.setChecked(false);

                            // Positive values other than 31 are version mismatches shown with both
                            // numbers; -1, -3 and -4 get their own toasts; other values show
                            // nothing but still clear StartSync.
                            if (enterpriseExists > 0) {
                                ViewUtils.showToast(SyncManager.this.context, String.format(
                                        SyncManager.this.context.getString(R.string.SyncVersionError),
										31, enterpriseExists), Toast.LENGTH_LONG);
								LogFiles.logSync(SyncManager.this.context, String.format("Connection failure. The PDVdroid sync V%d does not match the server V%d.", 31, enterpriseExists));
                            } else if (enterpriseExists == -1) {
								ViewUtils.showToast(SyncManager.this.context,
												SyncManager.this.context.getString(R.string.SyncVersionPartnerError),
												Toast.LENGTH_LONG);
								LogFiles.logSync(SyncManager.this.context, "This feature is not available on the remote server! Contact the representative closest to you.");
                            } else if (enterpriseExists == -3) {
								ViewUtils.showToast(SyncManager.this.context,
												SyncManager.this.context.getString(R.string.SyncVersionTimeError),
												Toast.LENGTH_LONG);
								LogFiles.logSync(SyncManager.this.context, "PDVdroid has a different date/time from the server. Synchronization will not work.");
                            } else if (enterpriseExists == -4) {
								ViewUtils.showToast(SyncManager.this.context,
									SyncManager.this.context.getString(R.string.stBlocked),
									Toast.LENGTH_LONG);
								LogFiles.logSync(SyncManager.this.context, "The app is locked on the remote server. Synchronization will not work.");
                            }

                            PosSession.getInstance(context).saveSyncSettings("StartSync", "0");
                        }
                    } else {
                        hideSplashScreen();
                        autoStartPreference.setChecked(false);

                        ViewUtils.showToast(context,
                                context.getString(R.string.SyncConnectError),
                                Toast.LENGTH_LONG);
                        LogFiles.logSync(context,
                                "An error occurred while trying to connect to the remote server for synchronization. Check if the remote server is active.");
                        PosSession.getInstance(context).saveSyncSettings("StartSync", "0");
                    }
                }

                @Override
                public void onCancelled() {
                    hideSplashScreen();
                    autoStartPreference.setChecked(false);
                    PosSession.getInstance(context).saveSyncSettings("StartSync", "0");
                }
            }).execute(new RequestParam("op", "connect"), new RequestParam("mac", mac),
                    new RequestParam("date", dateUrlFriendly));
        } catch (final Exception ex) {
            // Only errors thrown while preparing or starting the task land here; the reply, good
            // or bad, is handled in the callback.
            hideSplashScreen();
            autoStartPreference.setChecked(false);
            LogFiles.logSync(context,
                    String.format("Unable to connect to server %s.", serverAddress));
            LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    private boolean isIpAddress(String address) {
        return address.matches("^\\d{1,3}(\\.\\d{1,3}){3}$");
    }

    /**
     * True for an optional minus followed by digits; null, empty and padded text such as ' 31' are
     * false, so callers trim before testing.
     */
    private boolean isNumeric(String value) {
        return value != null && !value.isEmpty() && value.matches("^-?\\d+$");
    }

    /**
     * Variant used by connect: the same connect request and single port-82 retry as the overload
     * above, but a version match goes straight to the push and upload with no enterprise check and
     * no store settings saved, and every failure also disables PaymentProcessor.
     */
    private void connectToServer(String serverAddress, int timeout, boolean allowRetry, Store store) {
        try {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())).replace(" ", "%20");
            LogFiles.logSync(context, String.format("Date: %s", date));

            String macAddress = PosSession.getInstance(context).getMacAddress();

            new SyncTask(context, serverAddress, "GET", timeout, new SyncCallback() {
                @Override
                public void onPostExecute(Object result) {
                    String resultStr = (result != null) ? result.toString().trim() : "";
                    // isSer is true when the trimmed reply is an optionally negative integer.
                    boolean isSer = !resultStr.isEmpty() && resultStr.matches("^-?\\d+$");

                    // Fallback para tentar com a porta 82 se falhar a conexão inicial
                    if (!isSer && allowRetry && !serverAddress.matches(".*:\\d+.*") && !isIpAddress(serverAddress)) {
                        String addressWithPort = String.format("%s:%d", serverAddress, 82);
                        LogFiles.logSync(context, String.format("Retrying with port: %s", addressWithPort));
                        // As in the other overload, the new address goes into the field, the store
                        // and the Server setting before the result of the retry is known.
                        SyncManager.this.serverAddress = addressWithPort;
                        store.setName(addressWithPort);
                        PosSession.getInstance(context).saveSyncSettings("Server", addressWithPort);
                        connectToServer(addressWithPort, timeout, false, store);
                        return;
                    }

                    if (isSer) {
                        LogFiles.logSync(context, String.format("Connected to server %s.", store.getName()));
                        // The server's sync version, or a negative status code.
                        int res = Integer.parseInt(resultStr);
                        if (res == SyncVersion) {
                            if (PosSession.getInstance(context).getEnterprise() == null || syncData(false)) {
                                // Only the customers flag is set here, with mode 0.
                                uploadData(false, false, true, false, 0);
                            } else {
                                // A failed push disables PaymentProcessor and hides the splash; no
                                // upload follows.
                                PaymentProcessor.getInstance(context).setEnabled(false);
                                hideSplashScreen();
                            }
                        } else {
                            // Any reply other than the matching version disables PaymentProcessor
                            // before the reason is shown.
                            PaymentProcessor.getInstance(context).setEnabled(false);
                            hideSplashScreen();

                            if (res > 0) {
                                ViewUtils.showToast(context, String.format(context.getString(R.string.SyncVersionError), SyncVersion, res), Toast.LENGTH_LONG);
                                LogFiles.logSync(context, String.format("Connection failure. The PDVdroid sync V%d does not match the server V%d.", SyncVersion, res));
                            } else if (res == -1) {
                                ViewUtils.showToast(context, context.getString(R.string.SyncVersionPartnerError), Toast.LENGTH_LONG);
                                LogFiles.logSync(context, "This feature is not available on the remote server! Contact the representative closest to you.");
                            } else if (res == -3) {
                                ViewUtils.showToast(context, context.getString(R.string.SyncVersionTimeError), Toast.LENGTH_LONG);
                                LogFiles.logSync(context, "PDVdroid has a different date/time from the server. Synchronization will not work.");
                            } else if (res == -4) {
                                ViewUtils.showToast(context, context.getString(R.string.stBlocked), Toast.LENGTH_LONG);
                                LogFiles.logSync(context, "The app is locked on the remote server. Synchronization will not work.");
                            }
                            PosSession.getInstance(context).saveSyncSettings("StartSync", "0");
                        }
                    } else {
                        // A non-numeric reply after the retry, or on an address that could not be
                        // retried, ends here.
                        PaymentProcessor.getInstance(context).setEnabled(false);
                        hideSplashScreen();
                        ViewUtils.showToast(context, context.getString(R.string.SyncConnectError), Toast.LENGTH_LONG);
                        LogFiles.logSync(context, "An error occurred while trying to connect to the remote server for synchronization. Check if the remote server is active.");

                        PosSession.getInstance(context).saveSyncSettings("StartSync", "0");
                    }
                }

                @Override
                public void onCancelled() {
                    // Cancellation disables PaymentProcessor, hides the splash and clears
                    // StartSync, as a failed probe does.
                    PaymentProcessor.getInstance(context).setEnabled(false);
                    hideSplashScreen();
                    PosSession.getInstance(context).saveSyncSettings("StartSync", "0");
                }
            }).execute(new RequestParam("op", "connect"), new RequestParam("mac", macAddress), new RequestParam("date", date));

        } catch (Exception e) {
            // Only errors thrown while preparing or starting the task land here; the reply itself
            // is handled in the callback.
            PaymentProcessor.getInstance(context).setEnabled(false);
            hideSplashScreen();
            LogFiles.logSync(context, String.format("Unable to connect to server %s.", serverAddress));
            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for an enterprise preview with op=preview, the enterprise number and the
     * daily key, and waits for it with get(). The result must already be a SyncData object; null
     * comes back when the server returns nothing or anything fails, including a cast to the wrong
     * type. Because it waits, it blocks its caller for up to the request time.
     */
    private SyncData fetchEnterpriseGroups(String serverAddress, String enterpriseNumber, int timeoutOverride) {
        LogFiles.logSync(context, String.format("Checking enterprise %s groups on server %s...", enterpriseNumber, serverAddress));

        try {
            SyncData syncData = null;
            // A positive override wins; otherwise the saved timeout is used.
            int currentTimeout = (timeoutOverride > 0) ? timeoutOverride : timeout;
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Key source: the enterprise number padded to width 14, then the day, month and year
            // padded to widths 2, 2 and 4. Calendar.MONTH is zero-based, so +1 gives 1 to 12.
            String key = String.format("%s%s%s%s",
                    AppUtils.padLeft(enterpriseNumber, 14),
                    AppUtils.padLeft(String.valueOf(calendar.get(Calendar.DATE)), 2),
                    AppUtils.padLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1), 2),
                    AppUtils.padLeft(String.valueOf(calendar.get(Calendar.YEAR)), 4)
            );

            CodeEncoder codeCovert = new CodeEncoder();
            // The encoded key goes in the key parameter; every request method here builds it from
            // the same parts, so for one enterprise it changes only when the calendar day changes.
            key = codeCovert.encodeWithChecksum(key, 1);

            AsyncTask<RequestParam, Void, Object> asyncTask = new SyncTask(context, serverAddress, "GET", currentTimeout, new SyncCallback() {

                @Override
                public void onPostExecute(Object result) {
                }

                @Override
                public void onCancelled() {
                }
            }).execute(new RequestParam("op", "preview"), new RequestParam("ent", enterpriseNumber), new RequestParam("key", key));

            // get() blocks until the task finishes; the empty callbacks exist only because
            // SyncTask takes one.
            Object result = asyncTask.get();
            if (result != null) {
                LogFiles.logSync(context, "Groups data exists on server. Parsing...");
                // The cast assumes SyncTask turned the preview reply into SyncData; any other type
                // throws and is caught below.
                syncData = (SyncData) result;
                LogFiles.logSync(context, "Groups data parsing OK.");
            } else {
                LogFiles.logSync(context, "Groups data parsing error. No data.");
            }

            return syncData;
        } catch (Exception e) {
            LogFiles.logSync(context, String.format("Unable to check enterprise %s groups on server %s.", enterpriseNumber, serverAddress));
            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends op=connect with the MAC and current local time and waits for the reply. An empty
     * address means the saved one, and a bare IP gets :82. Returns the reply text, or empty when
     * the reply is null, empty or the request fails.
     */
    private String requestServerConnection(String serverAddress, int timeout) {
        // Also refreshes this.serverAddress and this.timeout from storage, replacing any unsaved
        // change to them.
        loadSyncSettings();

        serverAddress = serverAddress.isEmpty() ? this.serverAddress : serverAddress;
        serverAddress = withDefaultPort(serverAddress);
        // https.protocols is a process-wide system property; each request method here sets the
        // same TLSv1.2 value before connecting.
        System.setProperty("https.protocols", "TLSv1.2");
        LogFiles.logSync(context, String.format("Connecting to server %s...", serverAddress));

        try {
            String result = "";
            String macAddress = PosSession.getInstance(context).getMacAddress();
            // A positive argument wins over the saved timeout.
            int currentTimeout = (timeout > 0) ? timeout : this.timeout;
            String data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())).replace(" ", "%20");
            LogFiles.logSync(context, String.format("Date: %s", data));

            AsyncTask<RequestParam, Void, Object> asyncTask = new SyncTask(context, serverAddress, "GET", currentTimeout, new SyncCallback() {

                @Override
                public void onPostExecute(Object result) {
                }

                @Override
                public void onCancelled() {
                }
            }).execute(new RequestParam("op", "connect"), new RequestParam("mac", macAddress), new RequestParam("date", data));

            // Blocks the calling thread until the task completes.
            Object rawResult = asyncTask.get();
            // Any non-empty text is returned, numeric or not; resolveServer checks that.
            if (rawResult != null && !rawResult.toString().isEmpty()) {
                LogFiles.logSync(context, String.format("Connected to server %s.", serverAddress));
                result = rawResult.toString();
            }

            return result;
        } catch (Exception e) {
            LogFiles.logSync(context, String.format("Unable to connect to server %s.", serverAddress));
            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Decides whether product images must be refreshed: when the stored Products checksum differs
     * from imageTableData, or the images folder is missing, a new thread downloads one PNG per
     * product of the current enterprise. Each image is saved to images/<code>_<enterprise>.png,
     * handed to the image listener and stored in PosSession. Without a Products checksum row
     * nothing happens.
     */
    final void updateProductImages(String serverAddress, String imageTableData) {
        try {
            ContentValues product;
            String syncStatus;
            File imagesDir;

            String whereClause = String.format("WHERE %s = '%s'", "TableLabel", "Products");
            product = database.queryFirstRow("Checksums", whereClause);
            if (product != null) {
                syncStatus = product.getAsString("Checksum");
                imagesDir = new File(context.getFilesDir(), "images");
                // Example: stored 'abc' and incoming 'abc' with the folder present skip the
                // download; deleting the folder forces it even when the checksums agree.
                if (!syncStatus.equals(imageTableData) || !imagesDir.exists()) {
                    LogFiles.logSync(context, "Products images update needed.");

                    // Certifique-se de que o diretório de imagens exista
                    if (!imagesDir.exists()) {
                        imagesDir.mkdirs();
                    }

                    // Inicie uma thread para fazer o download das imagens
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Read on the worker thread when it starts, so an enterprise change
                            // between this call and the thread start is picked up.
                            int idEnterprise = PosSession.getInstance(context).getEnterpriseId();
                            String selection = String.format("WHERE %s = %d", "IdEnterprise", idEnterprise);
                            List<ContentValues> products = database.queryRows("Products", selection);
                            for (ContentValues product : products) {
                                HttpURLConnection connection = null;
                                try {
                                    int idProduct = product.getAsInteger("IdProduct");
                                    String code = product.getAsString("Code");
                                    // Plain HTTP GET to the getimage endpoint with type=0, the
                                    // product code and the enterprise id, inserted into the query
                                    // as they are.
                                    String url = String.format("http://%s/api/sync/getimage?type=0&id=%s&ent=%s", serverAddress, code, idEnterprise);

                                    URL server = new URL(url);
                                    connection = (HttpURLConnection) server.openConnection();
                                    connection.setRequestMethod("GET");

                                    // Products whose request does not return 200 are skipped
                                    // without a log entry and keep any earlier image file.
                                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                        // Caminho do arquivo onde a imagem será salva no armazenamento interno
                                        String imagePath = context.getFilesDir() + "/images/" + code + "_" + idEnterprise + ".png";
                                        File imageFile = new File(imagePath);
                                        // The file must resolve inside images/. Example: code
                                        // '../x' with enterprise 1 resolves to files/x_1.png,
                                        // outside the folder, so that product is skipped.
                                        if (!isInsideDirectory(new File(context.getFilesDir(), "images"), imageFile)) {
                                            connection.disconnect();
                                            continue;
                                        }

                                        // Entrada para baixar a imagem
                                        try (InputStream inputStream = connection.getInputStream();
                                             FileOutputStream outputStream = new FileOutputStream(imageFile)) {

                                        // Buffer para armazenar a imagem
                                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                        byte[] bufferArray = new byte[8192];
                                        int bytesRead;
                                        // Each chunk goes both to the file and to memory, so the
                                        // whole image is available to the listener without reading
                                        // the file back.
                                        while ((bytesRead = inputStream.read(bufferArray)) != -1) {
                                            outputStream.write(bufferArray, 0, bytesRead);
                                            buffer.write(bufferArray, 0, bytesRead);
                                        }

                                        byte[] imageData = buffer.toByteArray();

                                        // Fechar os streams
                                        outputStream.close();
                                        inputStream.close();

                                        // Notificar o ouvinte com a nova imagem
                                        notifyImageReceived(idProduct, imageData);
                                        PosSession.getInstance(context).setProductImage(idProduct, imageData);
                                        }
                                    }
                                } catch (Exception e) {
                                    // A failure on one product is logged and the loop moves on to
                                    // the next.
                                    LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
                                    e.printStackTrace();
                                } finally {
                                    // The connection is closed for every product, including
                                    // skipped and failed ones.
                                    if (connection != null) {
                                        connection.disconnect();
                                    }
                                }
                            }
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
    }

    /**
     * Recreates the application's current activity on the UI thread, but only when it exists and
     * is neither finishing nor destroyed; otherwise nothing happens. Failures go to the crash log.
     */
    final void recreateActivity() {
        try {
            // The application object must be of the class cast to here to know the current
            // activity; a different class throws and is caught below.
            PDVDroidApplication appInstance = ((PDVDroidApplication) context.getApplicationContext());
            Activity currentActivity = appInstance.getCurrentActivity();

            // Checa se a atividade ainda está válida
            if (currentActivity != null && !currentActivity.isFinishing() && !currentActivity.isDestroyed()) {
                LogFiles.writeLog(context, "Sync", "Recreating activity.");
                // Recria a atividade na thread de UI
                currentActivity.runOnUiThread(() -> {
                    currentActivity.recreate();
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Starts the app's launch activity in a new, cleared task and then ends the process with
     * exit(0), so code after this call does not run. If the package has no launch intent, nothing
     * happens.
     */
    final void restartApp() {
        // Obtém o contexto da aplicação
        Context appContext = context.getApplicationContext();

        // Obtém o Intent da Activity inicial do app
        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());

        if (intent != null) {
            // NEW_TASK is needed when starting from the application context, and CLEAR_TASK drops
            // the existing activity stack so the app starts fresh.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);
            Runtime.getRuntime().exit(0);
        }
    }

    /**
     * Copies CompanySettings values into the app.config preferences. The first four keys are
     * written only for non-empty values, so an empty value keeps what was stored; the other keys
     * are always overwritten. Keys follow a different naming than the getters, e.g. getFantasyName
     * is stored under CupomValorMaximoAnual and getZipCode under TipoAmbiente. A null argument
     * does nothing.
     */
    final void saveConfig(CompanySettings configValues) {
        if (configValues != null) {
            try {
                SharedPreferences sharedPref = context.getSharedPreferences("app.config", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                if (!configValues.getCertificateKey().isEmpty())
                    editor.putString("Owner", configValues.getCertificateKey());

                if (!configValues.getFantasyName().isEmpty())
                    editor.putString("CupomValorMaximoAnual", configValues.getFantasyName());

                if (!configValues.getAddress().isEmpty())
                    editor.putString("CupomValorMaximoMensal", configValues.getAddress());

                if (!configValues.getCertificatePath().isEmpty())
                    editor.putString("UFsResponsavelTecnico", configValues.getCertificatePath());

                editor.putString("VolumeAnual", configValues.getName());
                editor.putString("VolumeMensal", configValues.getNumberingSeries());
                editor.putInt("TipoAmbiente", configValues.getZipCode());
                editor.putString("EmailServer", configValues.getCity());
                editor.putInt("EmailPort", configValues.getRegime());
                editor.putString("EmailAccount", configValues.getPhone());
                editor.putString("EmailPassword", configValues.getEmail());
                editor.putBoolean("EmailSSL", configValues.isActive());

                // apply() updates the in-memory preferences at once and writes them to disk in the
                // background.
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the single instance, creating it with the first context passed; later arguments are
     * ignored.
     */
    public static SyncManager getInstance(Context context) {
        if (instance == null)
            instance = new SyncManager(context);
        return instance;
    }

    /**
     * Sends the device info JSON with op=info, the MAC, enterprise number and key; the reply goes
     * to NoOpSyncCallback. It is the second half of sendSyncInfo(), called from findLocation's
     * callback with values captured before the location wait.
     */
    private void sendSyncInfo(String date, String lastSync, String posCode, String posDemoCode, int posSeries, String addressServer, int timeout, String macAddress, String enterpriseNumber, String key, Location location) {
        if (location != null) {
            LogFiles.logSync(context, String.format("Latitude: %s Longitude: %s", location.getLatitude(), location.getLongitude()));
        } else {
            LogFiles.logSync(context, "Unable to get location.");
        }

        try {
            // Monta o JSON com os dados de sincronização
            JSONObject jsonObject = new JSONObject();

            // A missing location is sent as JSON null rather than left out, so both keys are
            // always present.
            jsonObject.put("Latitude", (location != null) ? String.valueOf(location.getLatitude()) : JSONObject.NULL);
            jsonObject.put("Longitude", (location != null) ? String.valueOf(location.getLongitude()) : JSONObject.NULL);
            jsonObject.put("DeviceName", AppUtils.getDeviceName());
            jsonObject.put("AppVersion", AppUtils.getAppVersion(context));
            jsonObject.put("AndroidVersion", AppUtils.getOsVersion());
            jsonObject.put("SyncVersion", SyncVersion);
            jsonObject.put("LastUpdate", date);
            // An empty lastSync, meaning never synced or not parseable, is also sent as JSON null.
            jsonObject.put("LastSync", !lastSync.equals("") ? lastSync : JSONObject.NULL);
            jsonObject.put("PosCode", posCode);
            jsonObject.put("PosDemoCode", posDemoCode);
            jsonObject.put("PosSeries", posSeries);

            new SyncTask(context, addressServer, "POST", timeout, new NoOpSyncCallback(this)).execute(new RequestParam("op", "info"), new RequestParam("mac", macAddress),
                    new RequestParam("ent", enterpriseNumber), new RequestParam("key",
                            key), new RequestParam("data", jsonObject.toString()));
        } catch (Exception e) {
            LogFiles.logSync(context, "Error while sending sync info.");
            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
    }

    /**
     * Unregisters each listener and empties the list, so a second run removes nothing.
     */
    private static void removeLocationUpdates(List listeners, LocationManager manager) {
        for (LocationListener listener : (List<LocationListener>) listeners) {
            manager.removeUpdates(listener);
        }
        listeners.clear();
    }

    // Garante que o callback de localização seja chamado apenas uma vez
    private static void finishWithoutLocation(boolean[] finished, Runnable cleanup, Context context, LocationCallback callback, Location location) {
        // The one-element array is shared with the location listeners; whichever of them or the
        // timeout sets it first is the only one to call back.
        if (finished[0]) {
            return;
        }
        finished[0] = true;
        // Listeners are removed before the callback so no later update can arrive.
        cleanup.run();
        LogFiles.logSync(context, "No location found.");
        // location is whatever the caller passed: the last known reading, possibly stale, or null.
        callback.onLocation(location);
    }

    /**
     * Compares canonical paths, which resolve '..' and symbolic links. Requiring base plus a
     * separator keeps a sibling such as 'images2/x' from counting as inside 'images'.
     */
    private boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base + File.separator);
    }

    /**
     * The field is read once into a local, so a setCallback(null) from another thread between the
     * check and the call cannot make it call null.
     */
    private void notifyImageReceived(int productId, byte[] image) {
        ImageLoadListener listener = callback;
        if (listener != null) {
            listener.onImageLoaded(productId, image);
        }
    }

	/**
	 * Collects the settings, the daily key, the current time and the last sync time on the calling
	 * thread, then waits up to 60 seconds for a location and sends the info from that callback.
	 * Errors while collecting are logged here; errors while sending are handled by the other
	 * overload.
	 */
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

			final String code = new CodeEncoder().encodeWithChecksum(
					String.format("%s%s%s%s"
							, AppUtils.padLeft(entNumber, 14)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1), 2)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.YEAR)), 4))
					, 1
			);

			System.setProperty("https.protocols", "TLSv1.2");

			// Dates go out in UTC with milliseconds and a literal Z; e.g. 14:03:09.120 local time
			// at UTC-3 becomes 17:03:09.120Z. Locale.US keeps the digits ASCII.
			DateFormat serializationFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
			serializationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			ArrayList<ContentValues> rows = database.queryRows("SyncSettings", "");
			Date lastSync = null;

			if (rows.size() > 0) {
				ContentValues row = rows.get(0);
				if (row != null) {
					String lastSyncString = row.getAsString("LastSync");
					// LastSync is stored as dd/MM/yyyy HH:mm:ss local time; empty, '0' or
					// unparsable values leave lastSync null, which is later sent as JSON null.
					if (lastSyncString != null && !lastSyncString.isEmpty() && !lastSyncString.equals("0")) {
						try {
							lastSync = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(lastSyncString);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Without a settings row the codes are empty and the series is 0.
			final String posCode = rows.size() > 0 && rows.get(0) != null ? rows.get(0).getAsString("PosCode") : "";
			final String posDemoCode = rows.size() > 0 && rows.get(0) != null ? rows.get(0).getAsString("PosDemoCode") : "";
			final int posSeries = rows.size() > 0 && rows.get(0) != null ? rows.get(0).getAsInteger("PosSeries") : 0;
			final String serializedNow = serializationFormat.format(now);
			final String serializedLastSync = lastSync != null ? serializationFormat.format(lastSync) : "";

			// findLocation may answer at once or up to 60000 ms later on the main looper; the
			// values sent are the ones captured above, not reloaded.
			findLocation(context, 60000L, location ->
					sendSyncInfo(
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

	/**
	 * Reads one log file from the logs folder into memory and posts it with op=synclogs under a
	 * name made of the base name, MAC and a timestamp. Example: 'app.log' with MAC 'aa:bb' is sent
	 * as 'app.aa:bb-' followed by the 14-digit time and '.log'. Only an 'OK' reply is logged.
	 */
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

			// Same daily key as the other requests.
			final String code = new CodeEncoder().encodeWithChecksum(
					String.format("%s%s%s%s"
							, AppUtils.padLeft(entNumber, 14)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1), 2)
							, AppUtils.padLeft(String.valueOf(calendar.get(Calendar.YEAR)), 4))
					, 1
			);

			System.setProperty("https.protocols", "TLSv1.2");

			// Removing the separators leaves 14 digits, day first: ddMMyyyyHHmmss.
			String dateString = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()).replace("/", "").replace("-", "").replace(" ", "").replace(":", "");
			final String syncLogFile = String.format("%s.%s-%s.log", filename.replace(".log", ""), mac, dateString);
			// getParent of the external files folder, so logs/ is a sibling of files/ in the app's
			// external storage.
			String path = context.getExternalFilesDir("/").getParent() + "/logs/" + filename;
			File file = new File(path);
			// Sized from file.length(), which is 0 for a missing file; the not-found error is
			// printed and an empty body is still sent.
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
						// Replies other than exactly 'OK' are ignored without a log entry.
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

	/**
	 * Uploads the whole database file. It checks the MAC allow-list, closes the database, reads
	 * the file into memory and posts it with op=syncoutm and type=mode; SyncOutCallback gets the
	 * four flags, the two mode flags, server, MAC and the current Products checksum and handles
	 * the reply. Failures before sending reset StartSync and the settings switch, report status
	 * false and disable PaymentProcessor.
	 */
	public void uploadData(boolean uploadOrders, boolean uploadProducts, boolean uploadCustomers
			, boolean uploadPrices, int mode) {
		loadSyncSettings();
		try {
			String mac = PosSession.getInstance(context).getMacAddress();
			// The allow-list comes from the session settings; each entry's label is compared with
			// this device's MAC.
			ArrayList<CodeLabel> allowedAccounts = PosSession.getInstance(context).getSettings().getMacAddresses();
			// When accounts are listed, only a device whose MAC address is among them may sync
			if(allowedAccounts.size() > 0) {
				boolean allowed = false;
				for (CodeLabel account : allowedAccounts) {
					// Labels are compared with the MAC exactly, including case.
					if(account.getLabel().equals(mac)) {
						allowed = true;
						break;
					}
				}
				// A blocked device stops here; StartSync is left as it was.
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
			// Empty when the Products table has no checksum row; the value is read before the
			// upload and handed to the callback.
			ContentValues record = database.queryFirstRow("Checksums", String.format("WHERE %s = '%s'", "TableLabel", "Products"));
			if(record != null) {
				productsChecksum = record.getAsString("Checksum");
			}
			final String checksum = productsChecksum;
			final Date now = new Date();

			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);

			// Same daily key construction as the other requests.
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
				// vacuum() runs first; if it throws, the file is sent as it is.
				database.vacuum();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The helper is closed before its file is read, so no open connection writes to it
			// during the copy.
			database.close();

			String path = DatabaseHelper.databasePath + DatabaseHelper.databaseFileName;
			File file = new File(path);
			// The whole file is held in memory, its length cast to int.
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

			// Mode 1 sets wasFastSync and mode 2 sets wasTotalSync; executeSyncCommand passes 1
			// for the products partial sync and 2 for the config sync, and 0 sets neither.
			final boolean wasFastSync = mode == 1;
			final boolean wasTotalSync = mode == 2;
			SyncTask syncTask = new SyncTask(context, serverDir, "POST_FILE", serverTimeout, bytes
					, new SyncOutCallback(this, syncPrices, wasTotalSync, serverDir, checksum, syncProducts, wasFastSync, syncCustomers, mac, syncOrders)
			);
			// mode also reaches the server as the type parameter.
			syncTask.execute(new RequestParam("op", "syncoutm")
					, new RequestParam("ent", entNumber)
					, new RequestParam("mac", mac)
					, new RequestParam("key", code)
					, new RequestParam("type", String.valueOf(mode)));
		}
		catch(Exception ex){
			// Preparation failures undo the sync state: splash hidden, StartSync 0, switch
			// unchecked, status false sent and PaymentProcessor disabled.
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

	/**
	 * Polls the server with op=pull and hands the reply to executeSyncCommand. A null or empty
	 * reply becomes 0, which runs nothing; a non-numeric reply throws in parseInt and is only
	 * printed.
	 */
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

			// Same daily key as the other requests.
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
								String stringResult = (result != null && !result.toString().isEmpty() ? result.toString().trim() : "0");
								int queryResult = Integer.parseInt(stringResult);
								// Runs inside this callback; resolveServer and syncData then wait
								// for their own requests with get().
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

	/**
	 * Posts op=syncstatus with a JSON of Status (1 for true, 0 for false), MAC address and device
	 * name. The reply itself is not used, and errors only reach the crash log.
	 */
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
			// get() makes callers wait until the status has been sent or the request failed.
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

	/**
	 * Finds a server address that answers op=connect with a number and returns that number as
	 * text, or empty. An empty defaultServerDir or a defaultServerTimeout of 0 or less means the
	 * saved value. If the first try fails and the address has no port and is not a dotted IP,
	 * '<address>:82' is tried and, when it answers, saved as the server.
	 */
	public String resolveServer(final String defaultServerDir, final int defaultServerTimeout) {
		// Reloads settings so the saved address and timeout are current.
		this.loadSyncSettings();
		String serverDir = this.serverAddress;
		if (defaultServerDir.isEmpty() == false) {
			serverDir = defaultServerDir;
		}

		int serverTimeout = this.timeout;
		if (defaultServerTimeout > 0) {
			serverTimeout = defaultServerTimeout;
		}

		// No configured server means no request is made.
		if (serverDir.isEmpty()) {
			return "";
		}

		// requestServerConnection also applies withDefaultPort, so a bare IP is already tried on
		// :82.
		String response = this.requestServerConnection(serverDir, serverTimeout).trim();
		if (this.isNumeric(response)) {
			return response;
		}

		// Addresses with a port or in IP form get no second try.
		if (serverDir.matches(".*:\\d+.*") || isIpAddress(serverDir)) {
			return "";
		}

		// Retry on the default port when no port was given
		String ip = String.format("%s:%d", serverDir, 82);
		String response2 = this.requestServerConnection(ip, serverTimeout).trim();
		if (this.isNumeric(response2)) {
			// Example: 'myhost' gives no number but 'myhost:82' gives '31'; the field and the
			// Server setting become 'myhost:82' and '31' is returned.
			this.serverAddress = ip;
			PosSession.getInstance(this.context).saveSyncSettings("Server", ip);
			return response2;
		}

		return "";
	}

	/**
	 * The listener is called on the image download thread.
	 */
	public void setCallback(ImageLoadListener callback) {
		this.callback = callback;
	}

    /**
     * On a new thread, downloads a zip from the appcontent endpoint with 30-second connect and
     * read timeouts and unpacks it into AppContent/<contentFileName> under the external files
     * folder. A non-200 status is logged and nothing is written; other errors are printed, and the
     * streams and connection are closed in finally.
     */
    final void downloadAppContent(final String server, final String contentFileName) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                ZipInputStream zis = null;

                try {

                    // contentFileName is both the folder query value and the local folder name.
                    URL url = new URL(String.format("http://%s/api/sync/appcontent?folder=%s", server, contentFileName));
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);

                    int responseCode = conn.getResponseCode();
                    if(responseCode != HttpURLConnection.HTTP_OK) {
                        LogFiles.logSync(context, "Error while downloading app content files: " + responseCode);
                        return;
                    }

                    is = conn.getInputStream();

                    File appContentFolder = new File(context.getExternalFilesDir(null), "AppContent/" + contentFileName);
                    if(!appContentFolder.exists()) {
                        appContentFolder.mkdirs();
                    }

                    zis = new ZipInputStream(is);
                    ZipEntry entry;
                    while ((entry = zis.getNextEntry()) != null) {

                        // Each entry is resolved under the target folder by canonical path; an
                        // entry leaving it, such as '../x', throws and ends the extraction,
                        // keeping files already written.
                        File targetFile = new File(appContentFolder, entry.getName());
                        String entryPath = targetFile.getCanonicalPath();
                        String targetDirPath = appContentFolder.getCanonicalPath();
                        if (!entryPath.startsWith(targetDirPath)) {
                            throw new SecurityException("Path traversal detected");
                        }

                        if (entry.isDirectory()) {
                            // Directory entries only create the folder.
                            targetFile.mkdirs();
                            zis.closeEntry();
                            continue;
                        }
                        // Parent folders are created for file entries that come before, or
                        // without, their directory entry.
                        targetFile.getParentFile().mkdirs();

                        // fos is replaced for each entry and closed after it; the finally block
                        // closes the last one again, which matters only when an exception
                        // interrupted its copy.
                        fos = new FileOutputStream(targetFile);
                        byte[] buffer = new byte[4096];
                        int len;
                        // read returns -1 at the end of the current entry, which ends this loop
                        // for that entry.
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }

                        fos.close();
                        zis.closeEntry();
                    }

                    LogFiles.logSync(context, "App content files downloaded to " + appContentFolder.getPath());

                } catch(Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if(zis != null) {
                            zis.close();
                        }
                        if(is != null) {
                            is.close();
                        }
                        if(fos != null) {
                            fos.close();
                        }
                        if(conn != null) {
                            conn.disconnect();
                        }
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }


    /**
     * On a new thread, refreshes eight reference CSV files: cfop, ncm, cst, aliquotas, fcp-uf,
     * fcp-ncm, errorcodes and classtrib. For each, the Last-Modified header decides whether the
     * file is downloaded into private storage, and a downloaded file empties its matching table.
     * TaxTableImporter then imports the CSVs and PosSession reinitializes. An exception ends the
     * run, skipping the remaining files and the import.
     */
    final void downloadCsvFiles(final String server) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    URL url = new URL(String.format("http://%s/content/files/cfop.csv", server));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    // getLastModified sends a request and reads only the Last-Modified header; 0
                    // means it was absent, and the file is then skipped.
                    long lastModified = connection.getLastModified();
                    connection.disconnect();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "cfop.csv");
                        // Download when there is no local file, its time is unknown, or the
                        // server's time is later. The local time is that of the last download, so
                        // the same remote file is not fetched again.
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            // openStream makes a second request, this time for the body.
                            try (InputStream in = url.openStream();
                                 FileOutputStream fout = context.openFileOutput("cfop.csv", context.MODE_PRIVATE)) {

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();
                            }

                            // Only the tables of downloaded files are cleared; tables of unchanged
                            // files keep their rows when importCsvTables runs.
                            database.clearTable("CFOP", false);
                        }
                    }


                    // Same check and download for ncm.csv; a new copy clears NCM.
                    url = new URL(String.format("http://%s/content/files/ncm.csv", server));
                    connection = (HttpURLConnection) url.openConnection();
                    lastModified = connection.getLastModified();
                    connection.disconnect();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "ncm.csv");
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            try (InputStream in = url.openStream();
                                 FileOutputStream fout = context.openFileOutput("ncm.csv", context.MODE_PRIVATE)) {

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();
                            }

                            database.clearTable("NCM", false);
                        }
                    }

                    // Same for cst.csv and the CST table.
                    url = new URL(String.format("http://%s/content/files/cst.csv", server));
                    connection = (HttpURLConnection) url.openConnection();
                    lastModified = connection.getLastModified();
                    connection.disconnect();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "cst.csv");
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            try (InputStream in = url.openStream();
                                 FileOutputStream fout = context.openFileOutput("cst.csv", context.MODE_PRIVATE)) {

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();
                            }

                            database.clearTable("CST", false);
                        }
                    }

                    // Same for aliquotas.csv, which clears the Aliquots table.
                    url = new URL(String.format("http://%s/content/files/aliquotas.csv", server));
                    connection = (HttpURLConnection) url.openConnection();
                    lastModified = connection.getLastModified();
                    connection.disconnect();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "aliquotas.csv");
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            try (InputStream in = url.openStream();
                                 FileOutputStream fout = context.openFileOutput("aliquotas.csv", context.MODE_PRIVATE)) {

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();
                            }

                            database.clearTable("Aliquots", false);
                        }
                    }


                    // Same for fcp-uf.csv and the FCPUF table.
                    url = new URL(String.format("http://%s/content/files/fcp-uf.csv", server));
                    connection = (HttpURLConnection) url.openConnection();
                    lastModified = connection.getLastModified();
                    connection.disconnect();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "fcp-uf.csv");
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            try (InputStream in = url.openStream();
                                 FileOutputStream fout = context.openFileOutput("fcp-uf.csv", context.MODE_PRIVATE)) {

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();
                            }

                            database.clearTable("FCPUF", false);
                        }
                    }


                    // Same for fcp-ncm.csv, which clears AliquotsFCP.
                    url = new URL(String.format("http://%s/content/files/fcp-ncm.csv", server));
                    connection = (HttpURLConnection) url.openConnection();
                    lastModified = connection.getLastModified();
                    connection.disconnect();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "fcp-ncm.csv");
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            try (InputStream in = url.openStream();
                                 FileOutputStream fout = context.openFileOutput("fcp-ncm.csv", context.MODE_PRIVATE)) {

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();
                            }

                            database.clearTable("AliquotsFCP", false);
                        }
                    }

                    // Same for errorcodes.csv and the ErrorCodes table.
                    url = new URL(String.format("http://%s/content/files/errorcodes.csv", server));
                    connection = (HttpURLConnection) url.openConnection();
                    lastModified = connection.getLastModified();
                    connection.disconnect();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "errorcodes.csv");
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            try (InputStream in = url.openStream();
                                 FileOutputStream fout = context.openFileOutput("errorcodes.csv", context.MODE_PRIVATE)) {

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();
                            }

                            database.clearTable("ErrorCodes", false);
                        }
                    }

                    // Same for classtrib.csv, which clears TaxClassification.
                    url = new URL(String.format("http://%s/content/files/classtrib.csv", server));
                    connection = (HttpURLConnection) url.openConnection();
                    lastModified = connection.getLastModified();
                    connection.disconnect();
                    if (lastModified > 0) {
                        Date remoteModifiedDate = new Date(lastModified);
                        File localFile = new File(context.getFilesDir() + File.separator + "classtrib.csv");
                        if(!localFile.exists() || localFile.lastModified() <= 0 || remoteModifiedDate.compareTo(new Date(localFile.lastModified())) > 0) {
                            try (InputStream in = url.openStream();
                                 FileOutputStream fout = context.openFileOutput("classtrib.csv", context.MODE_PRIVATE)) {

                            final int bufferSize = 4096;
                            byte[] buffer = new byte[bufferSize];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                fout.write(buffer, 0, len);
                            }

                            fout.close();
                            in.close();
                            }

                            database.clearTable("TaxClassification", false);
                        }
                    }

                    // Runs after all eight checks, whether or not any file changed.
                    TaxTableImporter taxTableImporter = new TaxTableImporter(context);
                    taxTableImporter.importCsvTables();

                    PosSession.getInstance(context).initAll();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Overwrites configs.xml in private storage with the given text; empty text leaves the file as
     * it was, and write errors are only printed.
     */
    final void saveConfigsXml(final String configs) {
        if(configs.isEmpty()) {
            return;
        }
        try {
            OutputStreamWriter os = new OutputStreamWriter(context.openFileOutput("configs.xml", context.MODE_PRIVATE));
            os.write(configs);
            os.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On a new thread, fetches logo-black.png over HTTP, decodes it and writes it back as PNG into
     * private storage. A reply that does not decode to a bitmap leaves any existing file
     * untouched; errors are only printed.
     */
    final void downloadLogo(final String server)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String logoFile = "logo-black.png";
                    String fullUrl = String.format("http://%s/content/img/%s", server, logoFile);
                    URL url = new URL(fullUrl);
                    try (InputStream is = url.openStream()) {
                        Bitmap bm = BitmapFactory.decodeStream(is);
                        if (bm != null) {
                            try (FileOutputStream os = context.openFileOutput(logoFile, context.MODE_PRIVATE)) {
                                // PNG is lossless, so the quality value 100 has no effect.
                                bm.compress(Bitmap.CompressFormat.PNG, 100, os);
                                os.close();
                            }
                        }
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Turns the three escaped br forms back into tags so that an escaped and an unescaped copy of
     * the same layout compare equal; other escapes stay as they are. Example: 'a&lt;br/&gt;b'
     * becomes 'a<br/>b'. Null stays null.
     */
    private String fixBrTags(String originalXml) {
        if (originalXml == null) {
            return null;
        }

        String fixedXml = originalXml;
    
        fixedXml = fixedXml.replace("&lt;br/&gt;", "<br/>");
        fixedXml = fixedXml.replace("&lt;br /&gt;", "<br />");
        fixedXml = fixedXml.replace("&lt;br&gt;", "<br>");
        
        return fixedXml;
    }

    /**
     * Copies PosSeries, PosCode and PosDemoCode from the first SyncSettings row onto the current
     * enterprise object and its Enterprises row. Nothing changes without an enterprise or when
     * PosSeries is 0; empty codes are left out, while PosSeries is always written.
     */
    final void updateEnterprisePosCode() {

        try {
            LogFiles.logSync(context, "Checking if Enterprise PosCode needs update...");
            Invoice enterprise = PosSession.getInstance(context).getEnterprise();
            if(enterprise != null)
            {
                String localPosCode = "";
                String localPosDemoCode = "";
                int localPosSeries = 0;
                ArrayList<ContentValues> sync = database.queryRows("SyncSettings", "");
                if(sync.size() > 0) {
                    ContentValues cv = sync.get(0);
                    if(cv != null) {
                        localPosSeries = cv.getAsInteger("PosSeries");
                        localPosCode = cv.getAsString("PosCode");
                        localPosDemoCode = cv.getAsString("PosDemoCode");
                        LogFiles.logSync(context, String.format("Sync settings PosCode: %s", localPosCode));
                    }
                }
                
                if(localPosSeries > 0) {
                    enterprise.setSequence(localPosSeries);

                    if(!localPosCode.isEmpty()) {
                        LogFiles.logSync(context, String.format("Enterprise PosCode: %s", localPosCode));
                        // In memory the code goes through setNote and the demo code through
                        // setCancelReason, matching the PosCode and PosDemoCode columns written
                        // below.
                        enterprise.setNote(localPosCode);
                    }

                    if(!localPosDemoCode.isEmpty()) {
                        enterprise.setCancelReason(localPosDemoCode);
                    }

                    ArrayList<ColumnValue> updateCommands = new ArrayList<>();
                    if(!localPosCode.isEmpty()) {
                        updateCommands.add(new ColumnValue("PosCode", localPosCode));
                    }
                    if(!localPosDemoCode.isEmpty()) {
                        updateCommands.add(new ColumnValue("PosDemoCode", localPosDemoCode));
                    }
                    updateCommands.add(new ColumnValue("PosSeries", String.valueOf(localPosSeries)));
                    // Updates the enterprise row by IdEnterprise with only the columns collected
                    // above.
                    DatabaseHelper.getInstance(context).updateById(enterprise.getId(), updateCommands, "Enterprises", "IdEnterprise", false);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies auto-sync registration data. With no local enterprise it checks the data (mode,
     * server, tax number, schedule and base group are required; a missing layout is only logged),
     * opens the splash screen and starts runAutoSync. With an enterprise it saves only the
     * SyncSettings fields that changed and applies the layout. A cancelled registration is ignored
     * only when no enterprise exists.
     */
    public void configureAutoSync(String server, RegistrationInfo registrationInfo, boolean cancelled){
        try {
            Invoice enterprise = PosSession.getInstance(context).getEnterprise();
            if(enterprise == null)
            {
                if(cancelled) {
                    return;
                }

                // SaleRecord only carries the values to runAutoSync: id holds the mode, name the
                // server, code the tax number, quantity the POS series, description the schedule,
                // type the timeout, observations the base group and options the layout.
                SaleRecord syncConfig = new SaleRecord();
                syncConfig.setId(registrationInfo.mode);
                syncConfig.setName(registrationInfo.server);
                syncConfig.setCode(registrationInfo.taxNumber);
                syncConfig.setQuantity(registrationInfo.posSeries != null ? registrationInfo.posSeries : 0);
                syncConfig.setDescription(registrationInfo.schedule);
                syncConfig.setType(registrationInfo.timeout);
                syncConfig.setObservations(registrationInfo.baseGroup);
                syncConfig.setOptions(registrationInfo.xmlLayout);

                // Each missing required value logs its reason and stops before anything is
                // started.
                if (syncConfig.getId() == 0) {
                    LogFiles.logSync(context, "Auto sync configuration error. Mode = 0.");
                    return;
                }
                if (syncConfig.getName() == null || syncConfig.getName().isEmpty()) {
                    LogFiles.logSync(context, "Auto sync configuration error. Missing server.");
                    return;
                }
                if (syncConfig.getCode() == null || syncConfig.getCode().isEmpty()) {
                    LogFiles.logSync(context, "Auto sync configuration error. Missing tax number.");
                    return;
                }
                if (syncConfig.getDescription() == null || syncConfig.getDescription().isEmpty()) {
                    LogFiles.logSync(context, "Auto sync configuration error. Missing schedule.");
                    return;
                }
                if (syncConfig.getObservations() == null || syncConfig.getObservations().isEmpty()) {
                    LogFiles.logSync(context, "Auto sync configuration error. Missing base group.");
                    return;
                }
                // A missing layout is only logged; applyXmlLayout later ignores it.
                if (syncConfig.getOptions() == null || syncConfig.getOptions().isEmpty()) {
                    LogFiles.logSync(context, "Auto sync. Missing XML layout.");
                }

                // Started from the application context, hence NEW_TASK.
                Intent intent = new Intent(context, SplashScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.getApplicationContext().startActivity(intent);

                if(SplashScreenActivity.currentActivity != null) {
                    DialogHelper.showMessage("SyncService", "SplashScreen hide", 2);
                    SplashScreenActivity.setForceHide(false);
                }

                try {
                    // One-second pause between opening the splash and starting the request.
                    Thread.sleep(1000);
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                }
                // The server argument is passed as runAutoSync's mac parameter and sent as the mac
                // value of the request.
                this.runAutoSync(syncConfig, server);
            }
            else 
            {
                // Enterprise already registered, check RegistrationInfo
                int mode = registrationInfo.mode;
                String schedule = registrationInfo.schedule;
                int timeout = registrationInfo.timeout;
                int posSeries = registrationInfo.posSeries != null ? registrationInfo.posSeries : 0;
                String baseGroup = registrationInfo.baseGroup;
                String xmlLayout = registrationInfo.xmlLayout;

                // Store getters map to settings here: getLevel to StartSync, getStatus to Mode,
                // getTaxNumber to Schedule, getCountryCode to Timeout, getPlan to PosSeries and
                // getAddress to BaseGroup.
                Store syncConfig = PosSession.getInstance(context).getSyncSettings();
                if(syncConfig != null) 
                {
                    // A level of 0 is raised to 1 and StartSync saved as 1.
                    if(syncConfig.getLevel() == 0) {
                        syncConfig.setLevel(1);
                        PosSession.getInstance(context).saveSyncSettings("StartSync", "1");
                    }
                    // Each value is saved only when it differs from the stored one, so unchanged
                    // settings cause no writes.
                    if (syncConfig.getStatus() != mode) {
                        syncConfig.setStatus(mode);
                        PosSession.getInstance(context).saveSyncSettings("Mode", String.valueOf(mode));
                    }
                    if (!syncConfig.getTaxNumber().equals(schedule)) {
                        syncConfig.setTaxNumber(schedule);
                        PosSession.getInstance(context).saveSyncSettings("Schedule", schedule);
                    }
                    if (syncConfig.getCountryCode() != timeout) {
                        syncConfig.setStatus(timeout);
                        PosSession.getInstance(context).saveSyncSettings("Timeout", String.valueOf(timeout));
                    }
                    // A posSeries of 0, which includes a null in the registration, never replaces
                    // the stored series.
                    if(syncConfig.getPlan() != posSeries && posSeries != 0) {
                        syncConfig.setPlan(posSeries);
                        PosSession.getInstance(context).saveSyncSettings("PosSeries", String.valueOf(posSeries));
                    }
                    if(!syncConfig.getAddress().equals(baseGroup)) {
                        syncConfig.setAddress(baseGroup);
                        PosSession.getInstance(context).saveSyncSettings("BaseGroup", String.valueOf(baseGroup));

                        // A changed base group is also applied to the session at once.
                        PosSession.getInstance(context).updateBaseGroup(baseGroup);
                    }

                    // Called on every pass; applyXmlLayout itself skips empty and unchanged
                    // layouts.
                    applyXmlLayout(xmlLayout);
                }

            }
        }
        catch(Exception e)
        {
            LogFiles.logSync(context, "Error while checking auto sync.");
            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
    }

    // Verifica senha de administrador
    public boolean checkAdminPassword(String adminPassword, final EditText textView) {

        // Blocking password check: the password is encoded with ByteUtils, line breaks removed,
        // and sent with op=admin to the saved server (a bare IP gets :82), waiting for the reply.
        // Returns true only for exactly 'OK'. A null reply shows the admin-password error, any
        // other reply the incorrect-password error, on the text field when one is given, else as a
        // toast.
        loadSyncSettings();
        System.setProperty("https.protocols", "TLSv1.2");

        LogFiles.logSync(context, "Checking admin password...");

        try {

            // Obtém dados de configuração
            final String address = serverAddress;
            final int requestTimeout = timeout;

            // Monta url
            String url = withDefaultPort(address);

            // Codifica senha
            byte[] format = adminPassword.getBytes();
            String encodedPassword = ByteUtils.encode(format);
            encodedPassword = encodedPassword.replace("\n", "");

            // Verifica senha no servidor
            Object response = new SyncTask(context, url, "POST", requestTimeout, new SyncCallback() {
                @Override
                public void onPostExecute(Object result) {
                }

                @Override
                public void onCancelled() {
                }
            }).execute(
                    new RequestParam("op", "admin"),
                    new RequestParam("data", encodedPassword)
            ).get();


            // Se a senha estiver correta
            if (response != null) {
                // An empty reply falls through to the incorrect-password message, like any non-OK
                // text.
                if (!response.toString().isEmpty()) {
                    if (response.toString().equals("OK")) {
                        LogFiles.logSync(context, "Admin password OK.");
                        return true;
                    }
                }
            } else {
                if (textView != null) {
                    textView.setError(context.getString(R.string.AdminPasswordError));
                    textView.requestFocus();
                } else {
                    ViewUtils.showToast(context, context.getString(R.string.AdminPasswordError), Toast.LENGTH_LONG);
                }
                return false;
            }

            // Se chegou até aqui é porque a senha está incorreta
            if (textView != null) {
                textView.setError(context.getString(R.string.error_incorrect_password));
                textView.requestFocus();
            } else {
                ViewUtils.showToast(context, context.getString(R.string.error_incorrect_password), Toast.LENGTH_LONG);
            }

        } catch (Exception ex) {
            // Failures hide the splash and return false without any message to the user.
            hideSplashScreen();
            LogFiles.logSync(context, "Unable to check admin password.");
            LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }

        return false;
    }

    // Verifica senha de administrador
    public void confirmAdminAndSave(String adminPassword, final Store store, final androidx.appcompat.app.AppCompatDialog dialog, final SwitchPreferenceCompat switchPreference, final EditText textView, final SharedPreferences.Editor editor) {

        // Asynchronous password check before saving the store's settings; the request goes to the
        // store's server with its timeout when positive. On 'OK' the dialog closes, the POS
        // settings are saved, StartSync becomes 1, the first upload starts (after a successful
        // syncData(false) when an enterprise exists) and the switch is checked. Any other reply
        // hides the splash, shows an error, unchecks the switch and marks the first sync as
        // pending.
        loadSyncSettings();
        System.setProperty("https.protocols", "TLSv1.2");

        LogFiles.logSync(context, "Checking admin password...");

        try {

            // Obtém dados de configuração
            int requestTimeout = timeout;

            // Usa o timeout da loja, se houver
            int quantity = store.getCountryCode();
            // A positive store timeout replaces the saved one.
            if (quantity > 0)
                requestTimeout = store.getCountryCode();

            // Codifica senha
            byte[] format = adminPassword.getBytes();
            String encodedPassword = ByteUtils.encode(format);
            encodedPassword = encodedPassword.replace("\n", "");

            // Monta url
            String url = withDefaultPort(store.getName());

            // Verifica se senha é válida
            SyncTask syncTask = new SyncTask(context, url, "POST", requestTimeout, new SyncCallback() {

                @Override
                public void onPostExecute(Object result) {

                    // Se a senha estiver correta
                    if (result != null) {
                        if (!result.toString().isEmpty()) {
                            if (result.toString().equals("OK")) {
                                // The dialog is dismissed only on success; on failure it stays
                                // open to show the error on the text field.
                                dialog.dismiss();
                                LogFiles.logSync(context, "Admin password OK.");

                                // Salva configurações
                                LogFiles.logSync(context, "Saving server enterprise settings...");
                                LogFiles.logSync(context, String.format("PosSeries: %s", store.getPlan()));
                                LogFiles.logSync(context, String.format("PosCode: %s", store.getEmail() != null ? store.getEmail() : ""));
                                LogFiles.logSync(context, String.format("QuantityDecimalPlaces: %s", store.getStateCode()));
                                LogFiles.logSync(context, String.format("ValueDecimalPlaces: %s", store.getCityCode()));

                                PosSession.getInstance(context).saveSyncSettings("PosCode", store.getEmail()); // Número do caixa
                                PosSession.getInstance(context).saveSyncSettings("PosSeries", String.valueOf(store.getPlan())); // Número de série do caixa
                                PosSession.getInstance(context).saveSyncSettings("PosDemoCode", store.getPhone()); // Número do caixa modo demo
                                PosSession.getInstance(context).saveSyncSettings("QuantityDecimalPlaces", String.valueOf(store.getStateCode())); // Número de casas decimais para quantidade
                                PosSession.getInstance(context).saveSyncSettings("ValueDecimalPlaces", String.valueOf(store.getCityCode())); // Número de casas decimais para valor

                                // Reabilita a partida automática da sincronização
                                PosSession.getInstance(context).saveSyncSettings("StartSync", "1");

                                // Se nenhum detalhe da empresa foi configurado
                                if (PosSession.getInstance(context).getEnterprise() == null) {

                                    // Faz a partida inicial do sistema
                                    uploadData(true, true, false, false, 0);
                                } else {
                                    // Atualiza dados da empresa
                                    boolean updateEnterprise = syncData(false);

                                    // Se atualizou sem problemas
                                    if (updateEnterprise) {

                                        // Faz a partida inicial do sistema
                                        uploadData(true, true, false, false, 0);
                                    } else {
                                        hideSplashScreen();
                                    }
                                }

                                // Atualiza o switch
                                switchPreference.setChecked(true);
                                return;
                            }
                        }
                    }

                    // Reached for null, empty or non-OK replies.
                    hideSplashScreen();

                    // Se chegou até aqui é porque a senha está inválida ou houve um erro de conexão
                    if (dialog != null && dialog.isShowing()) {

                        // A non-null reply means the server answered, so the password is reported
                        // as wrong; null means no answer and is shown as a connection error.
                        if (result != null)
                            textView.setError(context.getString(R.string.error_incorrect_password));
                        else
                            textView.setError(context.getString(R.string.SyncConnectError));
                    } else {

                        if (result != null)
                            ViewUtils.showToast(context, context.getString(R.string.error_incorrect_password), Toast.LENGTH_LONG);
                        else
                            ViewUtils.showToast(context, context.getString(R.string.SyncConnectError), Toast.LENGTH_LONG);
                    }

                    // Atualiza o switch para falso
                    switchPreference.setChecked(false);

                    // Marca a primeira sincronização como pendente
                    editor.putBoolean("br.com.torvelio.pdvdroid.FIRST_SYNC", true);
                    // apply() stores the pending first-sync flag in the background.
                    editor.apply();
                }

                @Override
                public void onCancelled() {
                    hideSplashScreen();

                    // Atualiza o switch para falso
                    switchPreference.setChecked(false);
                }
            });

            // Envia requisição ao servidor para verificar se senha é correta
            syncTask.execute(
                    new RequestParam("op", "admin"),
                    new RequestParam("data", encodedPassword)
            );


        } catch (Exception ex) {
            hideSplashScreen();

            // Atualiza o switch para falso
            switchPreference.setChecked(false);

            LogFiles.logSync(context, "Unable to check admin password.");
            LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Conecta ao servidor.
     */
    public void connect(Store store) {

        // Starts the four-argument connectToServer and returns before the reply. A non-empty store
        // name replaces the saved server, a bare IP gets :82, and a positive store timeout
        // replaces the saved one.
        loadSyncSettings();

        // Obtém endereço do servidor
        String url = serverAddress;
        if (!store.getName().isEmpty()) url = store.getName();

        // Monta url
        url = withDefaultPort(url);

        // Força o protocolo TLSv1.2
        System.setProperty("https.protocols", "TLSv1.2");

        LogFiles.logSync(context, String.format("Connecting to server %s...", url));

        // Usa o timeout da loja, se houver
        int requestTimeout = timeout;
        int quantity = store.getCountryCode();
        if (quantity > 0)
            requestTimeout = store.getCountryCode();

        // Conecta ao servidor
        connectToServer(url, requestTimeout, true, store);
    }

    /**
     * Delivers one location to callback. Without permission it passes null, and a last known
     * reading younger than ten minutes is passed at once. Otherwise it listens on every enabled
     * provider except passive and passes the first new reading, or after timeoutMillis the stale
     * best reading or null. Listeners run on the main looper and the done flag limits the callback
     * to a single call.
     */
    @SuppressLint("MissingPermission")
    public void findLocation(Context context, long timeoutMillis, LocationCallback callback) {
        // Either fine or coarse permission is enough to go on.
        boolean hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasFine && !hasCoarse) {
            LogFiles.logSync(context, "Location permission not granted.");
            callback.onLocation(null);
            return;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        // The passive provider only relays readings requested by others, so it is left out of both
        // the lookup and the update requests.
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        LogFiles.logSync(context, "Location providers: " + providers);
        Location best = null;

        // Obtém a localização conhecida mais recente
        for (String provider : providers) {
            try {
                Location loc = locationManager.getLastKnownLocation(provider);
                // Keeps the newest reading across providers, compared by its time.
                if (loc != null && (best == null || loc.getTime() > best.getTime()))
                    best = loc;
            } catch (SecurityException ex) {
                continue;
            }
        }

        // Ten minutes: 10 × 60 × 1000 = 600000 ms.
        long maxAge = 10 * 60 * 1000L;
        // Example: a reading 5 minutes old is used at once; one 15 minutes old is kept only as the
        // fallback passed on timeout.
        if (best != null && System.currentTimeMillis() - best.getTime() < maxAge) {
            callback.onLocation(best);
            return;
        }
        // No enabled provider: the stale best reading or null is passed immediately.
        if (providers.isEmpty()) {
            LogFiles.logSync(context, "No location provider available.");
            callback.onLocation(best);
            return;
        }

        // Handler on the main looper, the same one the listeners use, so the timeout and the
        // listeners never run at the same time.
        Handler handler = new Handler(Looper.getMainLooper());
        List<LocationListener> listeners = new ArrayList<>();
        // A one-element array lets the lambdas and the anonymous listeners share one mutable flag.
        boolean[] done = new boolean[]{false};
        Runnable removeTask = () -> removeLocationUpdates(listeners, locationManager);
        final Location lastKnown = best;
        // The timeout hands over lastKnown, so a stale reading still reaches the callback when no
        // new one arrives.
        Runnable timeoutTask = () -> finishWithoutLocation(done, removeTask, context, callback, lastKnown);

        for (String provider : providers) {
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Only the first reading from any provider is used; later ones return here.
                    if (done[0]) return;
                    done[0] = true;
                    // Cancels the pending timeout, which would otherwise still run and return
                    // early because done is set.
                    handler.removeCallbacks(timeoutTask);
                    removeTask.run();
                    LogFiles.logSync(context, "Location found from " + provider + ": "
                            + location.getLatitude() + "," + location.getLongitude());
                    callback.onLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            try {
                // minTime 0 and minDistance 0 ask for readings as soon as they are available; the
                // first one ends the wait.
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
                listeners.add(listener);
            } catch (SecurityException | IllegalArgumentException ex) {
                LogFiles.logSync(context, "Error on location provider " + provider + ": " + ex.getMessage());
            }
        }

        // No provider accepted the request, so the best known reading or null is passed now
        // instead of waiting.
        if (listeners.isEmpty()) {
            done[0] = true;
            callback.onLocation(best);
            return;
        }
        handler.postDelayed(timeoutTask, timeoutMillis);
    }

    /**
     * Conecta ao servidor.
     */
    public void connectWithPreference(Store store, SwitchPreferenceCompat switchPreference) {

        // Same address and timeout choice as connect, but uses the five-argument connectToServer,
        // which also checks the enterprise, saves the store's settings and sets the switch from
        // the outcome.
        loadSyncSettings();

        // Obtém endereço do servidor
        String url = serverAddress;
        if (!store.getName().isEmpty()) url = store.getName();

        // Monta url
        url = withDefaultPort(url);

        // Força o protocolo TLSv1.2
        System.setProperty("https.protocols", "TLSv1.2");

        LogFiles.logSync(context, String.format("Connecting to server %s...", url));

        // Usa o timeout da loja, se houver
        int requestTimeout = timeout;
        int quantity = store.getCountryCode();
        if (quantity > 0)
            requestTimeout = store.getCountryCode();

        // Conecta ao servidor
        connectToServer(url, requestTimeout, true, store, switchPreference);
    }

    /**
     * Blocking check with op=enterprise that returns true only when the server answers exactly
     * 'OK'. An empty serverAddressParam or enterprise means the saved value, a timeoutParam of 0
     * or less means the saved timeout, and a bare IP gets :82. Every other outcome is logged and
     * gives false.
     */
    public boolean checkEnterpriseExists(String serverAddressParam, String enterprise, int timeoutParam) {

        // Refreshes the saved values used as defaults below.
        loadSyncSettings();

        // Obtém dados de configuração
        String serverAddress = this.serverAddress;
        String enterpriseNumber = this.enterpriseNumber;

        if (!serverAddressParam.isEmpty())
            serverAddress = serverAddressParam;

        if (!enterprise.isEmpty())
            enterpriseNumber = enterprise;

        // Monta url
        String url = withDefaultPort(serverAddress);

        // Força o protocolo TLSv1.2
        System.setProperty("https.protocols", "TLSv1.2");

        LogFiles.logSync(context, String.format("Checking if enterprise %s exists on server %s...", enterpriseNumber, url));

        try {
            final int requestTimeout = timeoutParam > 0 ? timeoutParam : timeout;

            // Verifica se a empresa existe
            Object response = new SyncTask(context, url, "GET", requestTimeout, new SyncCallback() {
                @Override
                public void onPostExecute(Object result) {
                }

                @Override
                public void onCancelled() {
                }
            }).execute(
                    new RequestParam("op", "enterprise"),
                    new RequestParam("ent", enterpriseNumber)
            ).get();

            // Se a empresa foi encontrada
            if (response != null) {
                if (!response.toString().isEmpty()) {
                    if (response.toString().equals("OK")) {

                        LogFiles.logSync(context, String.format("Enterprise %s exists on server %s.", enterpriseNumber, url));
                        return true;

                    }
                    // Se não existir
                    else
                        LogFiles.logSync(context, String.format("Enterprise %s doesn't exist on server %s.", enterpriseNumber, url));
                } else
                    LogFiles.logSync(context, "Enterprise check error. No data.");
            } else
                LogFiles.logSync(context, "Enterprise check error. No data.");

        } catch (Exception ex) {

            LogFiles.logSync(context, String.format("Unable to check if enterprise %s exists on server %s.", enterpriseNumber, url));
            LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Posts one order, with its products, payments and the given delivery logs, as the JSON built
     * by PosOrderBundle with op=posordersync to the saved server. It does not wait, the reply is
     * ignored, and errors go to the crash log.
     */
    public void sendPosOrders(PosOrder order, ArrayList<DeliveryLog> deliveryLogs) {

        loadSyncSettings();

        try {
            // Obtém código cnpj e autenticação
            String posCode = enterpriseNumber;
            String url = serverAddress;
            final int requestTimeout = timeout;

            // Obtém autenticação
            Date date = new Date();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Same daily key construction as the other requests.
            String h = String.format("%s%s%s%s", AppUtils.padLeft(posCode, 14), AppUtils.padLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2), AppUtils.padLeft(String.valueOf((calendar.get(Calendar.MONTH) + 1)), 2), AppUtils.padLeft(String.valueOf(calendar.get(Calendar.YEAR)), 4));
            CodeEncoder codeEncoder = new CodeEncoder();
            String code = codeEncoder.encodeWithChecksum(h, 1);

            System.setProperty("https.protocols", "TLSv1.2");

            // Envia as vendas ao servidor com o operador "posordersync"
            SyncTask syncTask = new SyncTask(context, url, "POST", requestTimeout, new SyncCallback() {

                @Override
                public void onPostExecute(Object result) {
                }

                @Override
                public void onCancelled() {
                }
            });

            // Monta json de acordo com os dados de checkout
            JSONObject jsonObject = new PosOrderBundle(order, order.getProducts(), order.getPayments(), deliveryLogs).toJson();

            // Envia requisição iniciando com o operador "posordersync"
            syncTask.execute(
                    new RequestParam("op", "posordersync"),
                    new RequestParam("ent", posCode),
                    new RequestParam("key", code),
                    new RequestParam("data", jsonObject.toString())
            );

        } catch (Exception ex) {

            LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();

        }
    }

    /**
     * Asks for an enterprise preview through fetchEnterpriseGroups; a bare IP gets :82 first. When
     * that returns null for a hostname without a port, it tries once more on ':82'. Unlike
     * resolveServer, the working port is not saved.
     */
    public SyncData fetchPreview(String serverAddressParam, String enterprise, int timeoutParam) {
        loadSyncSettings();
        System.setProperty("https.protocols", "TLSv1.2");

        String serverAddress = withDefaultPort(serverAddressParam);
        SyncData data = fetchEnterpriseGroups(serverAddress, enterprise, timeoutParam);
        // Tenta novamente com a porta 82 se o endereço não tiver porta nem for um IP
        if (data == null && !serverAddress.matches(".*:\\d+.*") && !isIpAddress(serverAddress)) {
            String fallbackServer = String.format("%s:%d", serverAddress, 82);
            LogFiles.logSync(context, String.format("Retrying preview with port: %s", fallbackServer));
            data = fetchEnterpriseGroups(fallbackServer, enterprise, timeoutParam);
        }
        return data;
    }

    /**
     * Inicia a sincronização automática com os dados recebidos.
     */
    public void runAutoSync(final SaleRecord sale, String mac) {

        // Mostra sincronização automática
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Posted to the main looper so the toast is shown from the UI thread whatever
                // thread calls this.
                ViewUtils.showToast(context, context.getString(R.string.AutoSyncStarting), Toast.LENGTH_LONG);
            }
        });

        // Obtém endereço do servidor
        final String url = withDefaultPort(sale.getName());

        // Força o protocolo TLSv1.2
        System.setProperty("https.protocols", "TLSv1.2");

        LogFiles.logSync(context, String.format("Connecting to server %s...", url));

        // Sends op=autosync with the date, the enterprise code, mac and the daily key, and handles
        // the reply in the callback. The reply must be a PrintLabel whose X is a status; only a
        // positive X together with FontSize 31 goes on to saving the settings, applying the layout
        // and starting the upload.
        try {

            // The timeout comes from the registration's type field and the enterprise code from
            // its code field, as packed in configureAutoSync.
            final int timeout = sale.getType();
            final String posCode = sale.getCode();

            // Obtém data atual
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final Date date = new Date(System.currentTimeMillis());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            final String dateString = dateFormat.format(date).replace(" ", "%20");

            // Obtém autenticação
            String h = String.format("%s%s%s%s", AppUtils.padLeft(posCode, 14), AppUtils.padLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2), AppUtils.padLeft(String.valueOf((calendar.get(Calendar.MONTH) + 1)), 2), AppUtils.padLeft(String.valueOf(calendar.get(Calendar.YEAR)), 4));
            CodeEncoder codeEncoder = new CodeEncoder();
            String key = codeEncoder.encodeWithChecksum(h, 1);

            LogFiles.logSync(context, String.format("Date: %s", dateString));

            // Valida os dados no servidor
            SyncTask syncTask = new SyncTask(context, url, "GET", timeout, new SyncCallback() {

                @Override
                public void onPostExecute(Object result) {
                    // Se os dados foram obtidos
                    if (result != null) {
                        // The reply object only carries values: X is the status, FontSize the
                        // server's sync version, Text the POS code, Height the POS series,
                        // FontName the demo code, Width and Y the quantity and value decimal
                        // places.
                        PrintLabel validation = (PrintLabel) result;

                        // Se houve algum erro
                        if (validation.getX() <= 0) {
                            hideSplashScreen();
                            int status = validation.getX();

                            // Se houve diferença de datas entre o sincronizador e o servidor
                            if (status == -3) {
                                // Mostra erro
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.showToast(context, context.getString(R.string.SyncVersionTimeError), Toast.LENGTH_LONG);
                                    }
                                });
                                LogFiles.logSync(context, "PDVdroid has a different date/time from the server. Synchronization will not work.");
                                return;
                            }
                            // Se houve erro compatibilidade do cnpj
                            if (status == -2) {
                                // Mostra erro
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.showToast(context, context.getString(R.string.SyncEnterpriseError), Toast.LENGTH_LONG);
                                    }
                                });
                                LogFiles.logSync(context, "Unable to find the enterprise CNPJ on the configured remote server.");
                                return;
                            }
                            // Se houve versão do parceiro incompatível
                            if (status == -1) {
                                // Mostra erro
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.showToast(context, context.getString(R.string.SyncVersionPartnerError), Toast.LENGTH_LONG);
                                    }
                                });
                                LogFiles.logSync(context, "This feature is not available on the remote server! Contact the representative closest to you.");
                                return;
                            }
                            // Se dados da sincronização forem inválidos
                            if (status == 0) {
                                // Mostra erro
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.showToast(context, context.getString(R.string.AutoSyncDataError), Toast.LENGTH_LONG);
                                    }
                                });
                                LogFiles.logSync(context, "Error while validating automatic synchronization data.");
                                return;
                            }
                            return;
                        }
                        // Se a versão atual do sincronizador for diferente da do servidor
                        else if (validation.getFontSize() != 31) {
                            // A positive status with a server version other than 31 is reported
                            // with both numbers and stops.
                            hideSplashScreen();

                            // Mostra erro
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ViewUtils.showToast(context, String.format(context.getString(R.string.SyncVersionError), 31, validation.getFontSize()), Toast.LENGTH_LONG);
                                }
                            });

                            LogFiles.logSync(context, String.format("Connection failure. The PDVdroid sync V%d does not match the server V%d.", 31, validation.getFontSize()));
                            return;
                        }

                        // Saves mode, number, server, schedule and timeout from the registration,
                        // then the POS values from the reply.
                        PosSession.getInstance(context).saveSyncSettings("Mode", String.valueOf(sale.getId()));
                        PosSession.getInstance(context).saveSyncSettings("Number", posCode);
                        PosSession.getInstance(context).saveSyncSettings("Server", sale.getName());
                        PosSession.getInstance(context).saveSyncSettings("Schedule", sale.getDescription());
                        PosSession.getInstance(context).saveSyncSettings("Timeout", String.valueOf(sale.getType()));
                        PosSession.getInstance(context).saveSyncSettings("PosCode", validation.getText()); // Número do caixa
                        // A non-zero series from the registration wins over the one from the
                        // server.
                        int quantity = validation.getHeight();
                        if (sale.getQuantity() != 0)
                            quantity = sale.getQuantity();
                        PosSession.getInstance(context).saveSyncSettings("PosSeries", String.valueOf(quantity)); // Número de série do caixa
                        PosSession.getInstance(context).saveSyncSettings("PosDemoCode", validation.getFontName()); // Número do caixa modo demo
                        PosSession.getInstance(context).saveSyncSettings("QuantityDecimalPlaces", String.valueOf(validation.getWidth())); // Número de casas decimais para quantidade
                        PosSession.getInstance(context).saveSyncSettings("ValueDecimalPlaces", String.valueOf(validation.getY())); // Número de casas decimais para valor

                        // Reabilita a partida automática da sincronização
                        PosSession.getInstance(context).saveSyncSettings("StartSync", "1");

                        // Salva o grupo base
                        PosSession.getInstance(context).saveSyncSettings("BaseGroup", sale.getObservations());
                        PosSession.getInstance(context).updateBaseGroup(sale.getObservations());

                        // Reloads the fields so the upload below uses the server, number and
                        // timeout just saved; uploadData then runs with the orders, products and
                        // prices flags and mode 0.
                        loadSyncSettings();

                        // Define novo layout
                        applyXmlLayout(sale.getOptions());

                        // Faz a partida inicial do sistema
                        uploadData(true, true, false, true, 0);
                    }
                }

                @Override
                public void onCancelled() {
                }
            });

            // Envia requisição ao servidor com o operador "autosync"
            syncTask.execute(
                    new RequestParam("op", "autosync"),
                    new RequestParam("date", dateString),
                    new RequestParam("ent", posCode),
                    new RequestParam("mac", mac),
                    new RequestParam("key", key)
            );

        } catch (Exception ex) {
            LogFiles.logSync(context, String.format("Unable to connect to server %s.", url));
            LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }
    // endregion

    // region ===== Sync in (POST to server) =====

    /**
     * Runs a sync-in cycle: asks the server what it needs, then uploads the
     * corresponding local data. Returns false on error or when the server
     * does not accept the data, true otherwise.
     *
     * @param shouldShowMessages when true, the result is reported through
     *                           sendStatus and hideSplashScreen, and
     *                           organizations, cash and logs are not sent.
     */
    public boolean syncData(boolean shouldShowMessages){

        // Load the saved sync settings before running.
        loadSyncSettings();

        try {

            // Only the listed MAC addresses may synchronize.
            ArrayList<CodeLabel> allowedList = PosSession.getInstance(context).getSettings().getMacAddresses();

            // An empty allow-list lets every device sync.
            if (allowedList.size() > 0){

                String macAddress = PosSession.getInstance(context).getMacAddress();

                boolean allowed = false;
                for (CodeLabel item : allowedList){
                    if (item.getLabel().equals(macAddress)) {
                        allowed = true;
                        break;
                    }
                }

                if (!allowed) {

                    LogFiles.logSync(context, "Synchronization blocked by MAC Address.");

                    if (shouldShowMessages) {
                        sendStatus(false);

                        hideSplashScreen();
                    }

                    // A blocked device returns true, so callers go on to uploadData, which checks
                    // the same list and stops there.
                    return true;
                }
            }

            int enterpriseId = 0;

            // Resolve the local enterprise ID from the enterprise number.
            String quotedNumber = enterpriseNumber == null ? null : enterpriseNumber.replace("'", "''");
            ArrayList<ContentValues> enterprises = database.queryRows("Enterprises", String.format("WHERE %s = '%s'",
                    "Number",
                    quotedNumber));
            // With no matching enterprise, enterpriseId stays 0 and the enterprise-filtered
            // queries below find only rows whose IdEnterprise is 0.
            if (enterprises.size() > 0){

                enterpriseId = enterprises.get(0).getAsInteger("IdEnterprise");

            }

            // Build the key from the enterprise number and today's date (DDMMYYYY).
            Date currentDate = new Date();

            Calendar c = Calendar.getInstance();
            c.setTime(currentDate);

            String caption = String.format("%s%s%s%s", AppUtils.padLeft(enterpriseNumber, 14), AppUtils.padLeft(String.valueOf(c.get(Calendar.DATE)), 2), AppUtils.padLeft(String.valueOf(c.get(Calendar.MONTH) + 1), 2), AppUtils.padLeft(String.valueOf(c.get(Calendar.YEAR)), 4));

            CodeEncoder encoder = new CodeEncoder();
            String key = encoder.encodeWithChecksum(caption, 1);

            System.setProperty("https.protocols", "TLSv1.2");

            LogFiles.logSync(context, "Checking if this client has data to send to server...");

            // Ask the server whether this client has data to send.
            SyncTask syncTask = new SyncTask(context, serverAddress, "POST", timeout, new SyncCallback() {
                @Override
                public void onPostExecute(Object result) {

                }

                @Override
                public void onCancelled() {

                }
            });

            // Sent to the server with the check request.
            Map<String, String> checksums = loadChecksums();

            // The map becomes a JSON object of table label to checksum, such as
            // {"Products":"","Banks":"",...}.
            JSONObject checksumJson = new JSONObject(checksums);

            // Blocks until the server answers; the reply is expected to list the table labels it
            // wants from this client.
            Object returnedObject = syncTask.execute(new RequestParam("op", "checksyncin"), new RequestParam("ent", enterpriseNumber), new RequestParam("key", key), new RequestParam("data", checksumJson.toString())).get();

            ArrayList returnList;

            // No reply is treated as nothing to send and returns true.
            if (returnedObject == null) {

                LogFiles.logSync(context, "Client has nothing to sync in.");

                if (shouldShowMessages) {
                    sendStatus(false);

                    hideSplashScreen();
                }

                return true;
            }

            // The cast assumes SyncTask returns an ArrayList for this op; any other type throws
            // and is handled below as an error.
            returnList = ((ArrayList) returnedObject);

            if (returnList.size() > 0){

                // Each flag is set when its label is in the server's list; unlisted tables are not
                // read at all.
                boolean pos = returnList.contains("POS");

                // Organizations, cash and logs are only sent when no messages are shown.
                boolean organizations = !shouldShowMessages && returnList.contains("Organizations");

                // Receipts, sales events, transactions, Pix transactions, POS sales and the order
                // tables are sent in both modes.
                boolean receipts = returnList.contains("Receipts");

                boolean salesEvents = returnList.contains("SalesEvents");

                boolean cash = !shouldShowMessages && returnList.contains("Cash");

                boolean posLogs = !shouldShowMessages && returnList.contains("POSLogs");

                boolean userLogs = !shouldShowMessages && returnList.contains("UserLogs");

                boolean transactions = returnList.contains("Transactions");

                boolean pixTransactions = returnList.contains("PixTransactions");

                boolean orders = returnList.contains("Orders");

                boolean posOrders = returnList.contains("POSOrders");

                boolean posOrdersLogs = returnList.contains("POSOrdersLogs");

                boolean shOrders = returnList.contains("ShOrders");

                LogFiles.logSync(context, "Client has data to send to server. Sending...");

                // Taken before the rows are read, so rows created during the upload are sent next time.
                long syncStartTime = System.currentTimeMillis();

                // Fetch the last sync timestamp to filter rows changed since then.
                ArrayList<ContentValues> results = database.queryRows("SyncSettings", "");
                Date lastSync = null;

                try {

                    if (results.size() > 0){
                        ContentValues cv = results.get(0);

                        if (cv != null){


                            String lastSyncStr = cv.getAsString("LastSync");
                            // LastSync is dd/MM/yyyy HH:mm:ss local time. Empty, '0' or unparsable
                            // leaves lastSync null, and then every row of each requested table is
                            // sent.
                            if (lastSyncStr != null && !lastSyncStr.isEmpty() && !lastSyncStr.equals("0")){

                                String format = "dd/MM/yyyy HH:mm:ss";

                                try {
                                    SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                                    lastSync = dateFormat.parse(lastSyncStr);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }

                    // One list per payload array; rows are collected first and turned into JSON
                    // after all queries.
                    ArrayList<SaleDocument> sales = new ArrayList<SaleDocument>();
                    ArrayList<SaleItem> products = new ArrayList<SaleItem>();
                    ArrayList<PosPayment> rows = new ArrayList<PosPayment>();
                    ArrayList<TransactionInfo> trans = new ArrayList<TransactionInfo>();
                    ArrayList<PixPayment> pixs = new ArrayList<PixPayment>();
                    ArrayList<CardTransaction> cts = new ArrayList<CardTransaction>();
                    ArrayList<PixTransaction> pts = new ArrayList<PixTransaction>();
                    ArrayList<Organization> orgs = new ArrayList<Organization>();
                    ArrayList<Receipt> rec = new ArrayList<Receipt>();
                    ArrayList<SaleEvent> sevs = new ArrayList<SaleEvent>();
                    ArrayList<CashRecord> crs = new ArrayList<CashRecord>();
                    ArrayList<CashRemoval> crms = new ArrayList<CashRemoval>();
                    ArrayList<Supply> sus = new ArrayList<Supply>();
                    ArrayList<PosLog> pls = new ArrayList<PosLog>();
                    ArrayList<UserLog> uls = new ArrayList<UserLog>();
                    ArrayList<SaleOrder> ors = new ArrayList<SaleOrder>();
                    ArrayList<SaleOrderProduct> osphs = new ArrayList<SaleOrderProduct>();
                    ArrayList<Order> shOrs = new ArrayList<Order>();
                    ArrayList<OrderProduct> shOsphs = new ArrayList<OrderProduct>();
                    ArrayList<PosOrder> posOrs = new ArrayList<PosOrder>();
                    ArrayList<DeliveryLog> pols = new ArrayList<DeliveryLog>();
                    ArrayList<PosOrderProduct> pospds = new ArrayList<PosOrderProduct>();
                    ArrayList<OrderPayment> poppds = new ArrayList<OrderPayment>();

                    String dateFormatString = "dd/MM/yyyy HH:mm:ss";
                    // This formatter parses every stored date below; a date that does not parse
                    // throws and ends the whole sync with false.
                    SimpleDateFormat format = new SimpleDateFormat(dateFormatString);

                    // Gather POS sales (and their line items and payment rows) newer than lastSync.
                    if (pos){
                        // Get POS table items
                        for (ContentValues cv : database.queryRows("POS", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            // Rows with no date are always sent, as are all rows when there is no
                            // last sync; otherwise only strictly later ones. Example: with
                            // lastSync at 10:00:00 on the same day, a sale at 10:00:00 is skipped
                            // and one at 10:00:01 is sent.
                            Date date = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? format.parse(cv.getAsString("Date")) : null;

                            if (date == null || lastSync == null || date.after(lastSync)){

                                int id = cv.getAsInteger("IdPos");
                                int series = cv.getAsInteger("Series");
                                String number = cv.getAsString("Code");
                                String client = cv.getAsString("Client");
                                String clientDesc = cv.getAsString("ClientDescription");
                                String taxNumber = cv.getAsString("TaxNumber");
                                String address = cv.getAsString("Address");
                                String neighborhood = cv.getAsString("Neighborhood");
                                String city = cv.getAsString("City");
                                String zipCode = cv.getAsString("ZipCode");
                                String state = cv.getAsString("State");
                                String doorNumber = cv.getAsString("DoorNumber");
                                String complement = cv.getAsString("Complement");
                                long cityCode = cv.getAsLong("CityCode");
                                int payment = cv.getAsInteger("Payment");
                                double total = cv.getAsDouble("Total");
                                double paid = cv.getAsDouble("Paid");
                                double balance = cv.getAsDouble("Balance");
                                double discount = cv.getAsDouble("Discount");
                                double addition = cv.getAsDouble("Addition");
                                int cfop = cv.getAsInteger("CFOP");
                                String xml = cv.getAsString("XML");
                                Date authorizationDate = cv.getAsString("AuthorizationDate") != null && !cv.getAsString("AuthorizationDate").equals("0") ? format.parse(cv.getAsString("AuthorizationDate")) : null;
                                String authorizationProtocol = cv.getAsString("ProtocolNumber");
                                Date authorizationProtocolDate = cv.getAsString("ProtocolDate") != null && !cv.getAsString("ProtocolDate").equals("0") ? format.parse(cv.getAsString("ProtocolDate")) : null;
                                int status = cv.getAsInteger("Status");
                                int docType = cv.getAsInteger("Type");
                                String posKey = cv.getAsString("PosKey");
                                String observations = cv.getAsString("Observations");

                                int idEnterprise = cv.getAsInteger("IdEnterprise");

                                // The trailing nulls leave the nested lists unset; items and
                                // payments travel in their own arrays, linked by the sale id.
                                SaleDocument sale = new
                                        SaleDocument
                                        (id, series, number, client, clientDesc, taxNumber, date, address, neighborhood, city, zipCode, state, doorNumber, complement, cityCode, payment, total, paid, balance, discount, addition, cfop, xml, authorizationDate, authorizationProtocol, authorizationProtocolDate, status, docType, posKey, observations, idEnterprise, null, null, null, null);

                                sales.add(sale);

                                // And each item
                                for (ContentValues product : database.queryRows("POSProducts", String.format("WHERE %s = %d", "IdPos", id))){

                                    // Every line item of an included sale is sent, with no date
                                    // check of its own.
                                    int idP = product.getAsInteger("IdPosProduct");

                                    String code = product.getAsString("Code");
                                    String grill = product.getAsString("Grill");
                                    String productDesc = product.getAsString("Description");
                                    int type = product.getAsInteger("Type");

                                    double unitPrice = product.getAsDouble("UnitPrice");
                                    double quantity = product.getAsDouble("Quantity");
                                    double totalPrice = product.getAsDouble("TotalPrice");
                                    double discountP = product.getAsDouble("Discount");
                                    int discountType = product.getAsInteger("DiscountType");
                                    double discountPercentage = product.getAsDouble("DiscountPercentage");
                                    double additionP = product.getAsDouble("Addition");
                                    double additionPercentage = product.getAsDouble("AdditionPercentage");
                                    double discountUser = product.getAsDouble("DiscountUser");
                                    double discountPercentageUser = product.getAsDouble("DiscountUserPercentage");

                                    double taxValue1 = product.getAsDouble("TaxValue1");
                                    double taxValue1Calc = product.getAsDouble("TaxValue1Calc");
                                    double taxValue1Part = product.getAsDouble("TaxValue1Part");

                                    double taxValue2 = product.getAsDouble("TaxValue2");
                                    double taxValue2Calc = product.getAsDouble("TaxValue2Calc");
                                    double taxValue2Part = product.getAsDouble("TaxValue2Part");

                                    double taxValue3 = product.getAsDouble("TaxValue3");
                                    double taxValue3Calc = product.getAsDouble("TaxValue3Calc");
                                    double taxValue3Part = product.getAsDouble("TaxValue3Part");

                                    double taxValue4 = product.getAsDouble("TaxValue4");
                                    double taxValue4Calc = product.getAsDouble("TaxValue4Calc");
                                    double taxValue4Part = product.getAsDouble("TaxValue4Part");

                                    int cfopP = product.getAsInteger("CFOP");
                                    String observationsP = product.getAsString("Observations");
                                    String optionsP = product.getAsString("Options");

                                    SaleItem item = new
                                            SaleItem
                                            (idP, code, grill, productDesc, type, unitPrice, quantity, totalPrice, discountP, discountType, discountPercentage, additionP, additionPercentage, discountUser, discountPercentageUser, taxValue1, taxValue1Calc, taxValue1Part, taxValue2, taxValue2Calc, taxValue2Part, taxValue3, taxValue3Calc, taxValue3Part, taxValue4, taxValue4Calc, taxValue4Part, cfopP, observationsP, optionsP, id);

                                    products.add(item);


                                }

                                //***** Payment *****
                                for (ContentValues payments : database.queryRows("POSPayments", String.format("WHERE %s = %d", "IdPos", id))) {

                                    // Payment rows, card links and Pix links of the sale follow
                                    // the same rule: all rows of an included sale.
                                    int idPayment = payments.getAsInteger("IdPosPayment");

                                    int paymentType = payments.getAsInteger("Payment");

                                    double value = payments.getAsDouble("Value");

                                    PosPayment row = new PosPayment(idPayment, paymentType, value, id);

                                    rows.add(row);

                                }

                                // Payment with cards
                                for (ContentValues payments : database.queryRows("POSTransactions", String.format("WHERE %s = %d", "IdPos", id))) {

                                    int idPayment = payments.getAsInteger("IdPosTransaction");

                                    int paymentType = payments.getAsInteger("Payment");

                                    int idCT = payments.getAsInteger("IdTransaction");

                                    TransactionInfo row = new TransactionInfo(idPayment, paymentType, idCT, id);

                                    trans.add(row);

                                }

                                // Payment with Pix
                                for (ContentValues payments : database.queryRows("POSPixTransactions", String.format("WHERE %s = %d", "IdPos", id))) {

                                    int idPayment = payments.getAsInteger("IdPosPixTransaction");

                                    int paymentType = payments.getAsInteger("Payment");

                                    int idCT = payments.getAsInteger("IdPixTransaction");

                                    PixPayment row = new PixPayment(idPayment, paymentType, idCT, id);

                                    pixs.add(row);

                                }

                            }

                        }
                    }

                    // Card transactions are always fully resent when requested.
                    if (transactions){
                        for (ContentValues t : database.queryRows("Transactions", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            int idT = t.getAsInteger("IdTransaction");
                            String itk = t.getAsString("ITK");
                            String aid = t.getAsString("AID");
                            String cardBrand = t.getAsString("CardBrand");
                            String pinPad = t.getAsString("PinPad");
                            String certAuth = t.getAsString("CertAuth");
                            double amount = t.getAsDouble("Amount");
                            int tenantId = t.getAsInteger("IdEnterprise");
                            int status = t.getAsInteger("Status");
                            String atk = t.getAsString("ATK");
                            String cardNumber = t.getAsString("CardNumber");
                            String date = t.getAsString("Date");
                            String ncv = t.getAsString("Code");
                            String arqc = t.getAsString("ARQC");
                            String responseCode = t.getAsString("ResponseCode");

                            CardTransaction row = new CardTransaction(idT, itk, aid, cardBrand, pinPad, certAuth, amount, tenantId, status, atk, cardNumber, date, ncv, arqc, responseCode);

                            cts.add(row);

                        }
                    }

                    // Pix transactions, like card transactions, are sent in full for the
                    // enterprise with no date check.
                    if (pixTransactions){
                        for (ContentValues pix : database.queryRows("PixTransactions", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            int idPix = pix.getAsInteger("IdPixTransaction");
                            String chargeId = pix.getAsString("ChargeId");
                            String pixPaymentId = pix.getAsString("PixPaymentId");
                            Date creationDate = pix.getAsString("CreationDate") != null && !pix.getAsString("CreationDate").equals("0") ? format.parse(pix.getAsString("CreationDate")) : null;
                            Date paymentDate = pix.getAsString("PaymentDate") != null && !pix.getAsString("PaymentDate").equals("0") ? format.parse(pix.getAsString("PaymentDate")) : null;
                            Date expirationDate = pix.getAsString("DueDate") != null && !pix.getAsString("DueDate").equals("0") ? format.parse(pix.getAsString("DueDate")) : null;
                            String description = pix.getAsString("Description");
                            double amount = pix.getAsDouble("Value");
                            int status = pix.getAsInteger("Status");
                            String qrCodeLocation = pix.getAsString("QRCodeLocation");
                            byte[] qrCode = pix.getAsByteArray("QRCode");
                            String emvCode = pix.getAsString("BRCode");
                            String pixKey = pix.getAsString("PixKey");

                            int tenantId = pix.getAsInteger("IdEnterprise");

                            PixTransaction row = new PixTransaction(idPix, chargeId, pixPaymentId, creationDate, paymentDate, expirationDate, description, amount, status, qrCodeLocation, qrCode, emvCode, pixKey, tenantId);

                            pts.add(row);

                        }
                    }

                    // The shouldShowMessages test repeats the one folded into the flag;
                    // organizations are sent in full, with no date check.
                    if (!shouldShowMessages && organizations){
                        for (ContentValues cv : database.queryRows("Organizations", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            int id = cv.getAsInteger("IdOrganization");
                            String code = cv.getAsString("Code");
                            String description = cv.getAsString("Description");
                            String fantasy = cv.getAsString("Fantasy");
                            int registrationType = cv.getAsInteger("RegistrationType");
                            String number = cv.getAsString("Number");
                            int clientType = cv.getAsInteger("ClientType");
                            int taxType = cv.getAsInteger("TaxType");
                            String municipalRegistration = cv.getAsString("MunicipalRegistration");
                            String stateRegistration = cv.getAsString("StateRegistration");
                            String otherRegistration = cv.getAsString("OtherRegistration");
                            String address = cv.getAsString("Address");
                            String neighborhood = cv.getAsString("Neighborhood");
                            String zipCode = cv.getAsString("ZipCode");
                            String city = cv.getAsString("City");
                            String state = cv.getAsString("State");
                            String doorNumber = cv.getAsString("DoorNumber");
                            String complement = cv.getAsString("Complement");
                            int cityCode = cv.getAsInteger("CityCode");
                            String phoneNumber1 = cv.getAsString("PhoneNumber1");
                            String phoneNumber2 = cv.getAsString("PhoneNumber2");
                            String cellphoneNumber = cv.getAsString("CellphoneNumber");
                            String email = cv.getAsString("Email");
                            String website = cv.getAsString("Website");
                            String password = cv.getAsString("Password");
                            String salt = cv.getAsString("Salt");
                            String notes = cv.getAsString("Notes");
                            byte[] image = cv.getAsByteArray("Image");
                            int bank = cv.getAsInteger("Bank");
                            String nib = cv.getAsString("NIB");
                            int payment = cv.getAsInteger("Payment");
                            int expedition = cv.getAsInteger("Expedition");
                            double creditLimit = cv.getAsDouble("CreditLimit");

                            int idEnterprise = cv.getAsInteger("IdEnterprise");

                            boolean isClient = cv.getAsInteger("Client") == 1;
                            boolean isSupplier = cv.getAsInteger("Supplier") == 1;
                            boolean isSeller = cv.getAsInteger("Seller") == 1;
                            boolean isTransporter = cv.getAsInteger("Transporter") == 1;
                            boolean isOther = cv.getAsInteger("Other") == 1;
                            int finishSaleAction = cv.getAsInteger("FinishSaleAction");
                            boolean isDriver = cv.getAsInteger("Driver") == 1;
                            String latitude = cv.getAsString("Latitude");
                            String longitude = cv.getAsString("Longitude");
                            String buyerId = cv.getAsString("BuyerId");
                            Date lastUpdate = cv.getAsString("LastUpdate") != null && !cv.getAsString("LastUpdate").equals("0") ? format.parse(cv.getAsString("LastUpdate")) : null;
                            String registration = cv.getAsString("Registration");

                            Organization row = new Organization(id, code, description, fantasy, registrationType, number, clientType, taxType, municipalRegistration, stateRegistration, otherRegistration, address, neighborhood, zipCode, city, state, doorNumber, complement, cityCode, phoneNumber1, phoneNumber2, cellphoneNumber, email, website, password, salt, notes, image, bank, nib, payment, expedition, creditLimit, idEnterprise, isClient, isSupplier, isSeller, isTransporter, isOther, finishSaleAction, isDriver, latitude, longitude, buyerId, lastUpdate, registration, null);

                            orgs.add(row);

                        }
                    }

                    // Send only receipts changed after lastSync.
                    if (receipts){
                        for (ContentValues cv : database.queryRows("Receipts", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            Date docDate = cv.getAsString("DocumentDate") != null && !cv.getAsString("DocumentDate").equals("0") ? format.parse(cv.getAsString("DocumentDate")) : null;

                            if (docDate == null || lastSync == null || docDate.after(lastSync)){

                                int id = cv.getAsInteger("IdReceipt");
                                String number = cv.getAsString("Code");
                                int type = cv.getAsInteger("Type");
                                String client = cv.getAsString("Client");
                                String clientDesc = cv.getAsString("ClientDescription");
                                double value = cv.getAsDouble("Value");
                                int payment = cv.getAsInteger("Payment");
                                String observations = cv.getAsString("Observations");
                                int status = cv.getAsInteger("Status");
                                Date dueDate = cv.getAsString("DueDate") != null && !cv.getAsString("DueDate").equals("0") ? format.parse(cv.getAsString("DueDate")) : null;
                                Date paymentDate = cv.getAsString("PaymentDate") != null && !cv.getAsString("PaymentDate").equals("0") ? format.parse(cv.getAsString("PaymentDate")) : null;

                                int idEnterprise = cv.getAsInteger("IdEnterprise");

                                int idDocument = cv.getAsInteger("IdDocument");
                                String document = cv.getAsString("Document");
                                String ticket = cv.getAsString("Ticket");
                                String chargeId = cv.getAsString("ChargeId");
                                String ticketURL = cv.getAsString("TicketURL");
                                String ticketId = cv.getAsString("TicketId");
                                String paymentLink = cv.getAsString("PaymentLink");
                                int transactionId = cv.getAsInteger("TransactionId");

                                Receipt row = new Receipt(id, number, type, client, clientDesc, value, payment, observations, status, dueDate, paymentDate, idEnterprise, idDocument, document, docDate, ticket, chargeId, ticketURL, ticketId, paymentLink, transactionId);

                                rec.add(row);

                            }

                        }
                    }

                    if (salesEvents){
                        for (ContentValues cv : database.queryRows("SalesEvents", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            Date docDate = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? format.parse(cv.getAsString("Date")) : null;

                            if (docDate == null || lastSync == null || docDate.after(lastSync)){

                                int id = cv.getAsInteger("IdSaleEvent");
                                int event = cv.getAsInteger("Event");
                                String code = cv.getAsString("Code");
                                int type = cv.getAsInteger("Type");
                                int document = cv.getAsInteger("Document");
                                String description = cv.getAsString("Description");
                                String xml = cv.getAsString("XML");

                                int idDocument = cv.getAsInteger("IdDocument");
                                int idEnterprise = cv.getAsInteger("IdEnterprise");

                                SaleEvent row = new SaleEvent(id, event, code, type, document, description, docDate, xml, idDocument, idEnterprise);

                                sevs.add(row);

                            }

                        }
                    }

                    // Cash sessions are all sent; only their supplies and removals are filtered by
                    // date.
                    if (!shouldShowMessages && cash){
                        for (ContentValues cv : database.queryRows("Cash", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            int id = cv.getAsInteger("IdCash");
                            double value = cv.getAsDouble("Value");
                            boolean isOpen = cv.getAsInteger("CashStatus") == 1;
                            int idUser = cv.getAsInteger("IdUser");

                            int idEnterprise = cv.getAsInteger("IdEnterprise");

                            Date openDate = cv.getAsString("OpenDate") != null && !cv.getAsString("OpenDate").equals("0") ? format.parse(cv.getAsString("OpenDate")) : null;
                            Date closeDate = cv.getAsString("CloseDate") != null && !cv.getAsString("CloseDate").equals("0") ? format.parse(cv.getAsString("CloseDate")) : null;

                            int payment = cv.getAsInteger("Payment");
                            int cashId = cv.getAsInteger("CashId");

                            CashRecord row = new CashRecord(id, value, isOpen, idUser, idEnterprise, openDate, closeDate, payment, cashId);

                            crs.add(row);

                            // Supplies and removals are read per cash session by IdCash.
                            for (ContentValues sv : database.queryRows("Supplies", String.format("WHERE %s = %d", "IdCash", id))){

                                Date dateS = sv.getAsString("Date") != null && !sv.getAsString("Date").equals("0") ? format.parse(sv.getAsString("Date")) : null;

                                  if (dateS == null || lastSync == null || dateS.after(lastSync)){

                                      int supplyId = sv.getAsInteger("IdSupply");
                                      int paymentS = sv.getAsInteger("Payment");
                                      double valueS = sv.getAsDouble("Value");
                                      String justification = sv.getAsString("Justification");
                                      int idUserS = sv.getAsInteger("IdUser");

                                      int idEnterpriseS = sv.getAsInteger("IdEnterprise");

                                      Supply sup = new Supply(supplyId, paymentS, valueS, justification, dateS, idUserS, idEnterpriseS, id);

                                      sus.add(sup);

                                  }
                            }

                            for (ContentValues rv : database.queryRows("Removals", String.format("WHERE %s = %d", "IdCash", id))){

                                Date dateS = rv.getAsString("Date") != null && !rv.getAsString("Date").equals("0") ? format.parse(rv.getAsString("Date")) : null;

                                if (dateS == null || lastSync == null || dateS.after(lastSync)){

                                    int supplyId = rv.getAsInteger("IdRemoval");
                                    int paymentS = rv.getAsInteger("Payment");
                                    double valueS = rv.getAsDouble("Value");
                                    String justification = rv.getAsString("Justification");
                                    int idUserS = rv.getAsInteger("IdUser");

                                    int idEnterpriseS = rv.getAsInteger("IdEnterprise");

                                    CashRemoval sup = new CashRemoval(supplyId, paymentS, valueS, justification, dateS, idUserS, idEnterpriseS, id);

                                    crms.add(sup);

                                }
                            }

                        }
                    }

                    // POS logs use the same date rule as sales.
                    if (!shouldShowMessages && posLogs){
                        for (ContentValues cv : database.queryRows("POSLogs", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            Date docDate = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? format.parse(cv.getAsString("Date")) : null;

                            if (docDate == null || lastSync == null || docDate.after(lastSync)){

                                int id = cv.getAsInteger("IdPOSLog");
                                String code = cv.getAsString("Code");

                                String email = cv.getAsString("Email");

                                int status = cv.getAsInteger("Status");
                                int payment = cv.getAsInteger("Payment");
                                int posOrder = cv.getAsInteger("PosOrder");
                                int posOrderDest = cv.getAsInteger("PosOrderDest");

                                int type = cv.getAsInteger("Type");
                                double total = cv.getAsDouble("Total");
                                double balance = cv.getAsDouble("Balance");

                                int idEnterprise = cv.getAsInteger("IdEnterprise");

                                PosLog row = new PosLog(id, code, docDate, email, status, payment, posOrder, posOrderDest, type, total, balance, idEnterprise);

                                pls.add(row);

                            }

                        }
                    }

                    if (!shouldShowMessages && userLogs){
                        // User logs are read without an enterprise filter.
                        for (ContentValues cv : database.queryRows("UserLogs", "")){

                            Date docDate = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? format.parse(cv.getAsString("Date")) : null;

                            if (docDate == null || lastSync == null || docDate.after(lastSync)){

                                int id = cv.getAsInteger("IdUserLog");

                                String activity = cv.getAsString("Activity");
                                int type = cv.getAsInteger("Type");
                                int idUser = cv.getAsInteger("IdUser");
                                boolean isSystem = cv.getAsInteger("System") == 1;

                                int idPage = cv.getAsInteger("IdPage");
                                int pageid = cv.getAsInteger("Id");

                                UserLog row = new UserLog(id, docDate, activity, type, idUser, isSystem, idPage, pageid);

                                uls.add(row);

                            }

                        }
                    }

                    // Sales orders use the date rule, and each included order brings all its
                    // products.
                    if (orders){
                        // Get Orders table items
                        for (ContentValues cv : database.queryRows("Orders", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            Date docDate = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? format.parse(cv.getAsString("Date")) : null;

                            if (docDate == null || lastSync == null || docDate.after(lastSync)){

                                int id = cv.getAsInteger("IdOrder");
                                String number = cv.getAsString("Code");
                                String client = cv.getAsString("Client");
                                String clientDesc = cv.getAsString("ClientDescription");
                                String taxNumber = cv.getAsString("TaxNumber");
                                String address = cv.getAsString("Address");
                                String neighborhood = cv.getAsString("Neighborhood");
                                String city = cv.getAsString("City");
                                String zipCode = cv.getAsString("ZipCode");
                                String state = cv.getAsString("State");
                                String doorNumber = cv.getAsString("DoorNumber");
                                String complement = cv.getAsString("Complement");
                                long cityCode = cv.getAsLong("CityCode");
                                int payment = cv.getAsInteger("Payment");
                                int orderState = cv.getAsInteger("OrderStatus");
                                int tribute = cv.getAsInteger("Tribute");
                                double discount = cv.getAsDouble("Discount");
                                double total = cv.getAsDouble("Total");
                                double paid = cv.getAsDouble("Paid");
                                double balance = cv.getAsDouble("Balance");
                                String internalObservations = cv.getAsString("InternalObservations");
                                String externalObservations = cv.getAsString("ExternalObservations");
                                double addition = cv.getAsDouble("Addition");
                                double discountUser = cv.getAsDouble("DiscountUser");
                                double discountUserPercentage = cv.getAsDouble("DiscountUserPercentage");
                                double additionUser = cv.getAsDouble("AdditionUser");
                                double additionUserPercentage = cv.getAsDouble("AdditionUserPercentage");

                                int status = cv.getAsInteger("Status");

                                int idEnterprise = cv.getAsInteger("IdEnterprise");

                                String seller2 = cv.getAsString("Seller2");

                                SaleOrder order =
                                        new
                                                SaleOrder
                                                (id, number, client, clientDesc, taxNumber, docDate, address, neighborhood, city, zipCode, state, doorNumber, complement, cityCode, payment, orderState, tribute, discount, total, paid, balance, internalObservations, externalObservations, addition, discountUser, discountUserPercentage, additionUser, additionUserPercentage, status, idEnterprise, seller2, null);

                                ors.add(order);

                                for (ContentValues product : database.queryRows("OrderProducts", String.format("WHERE %s = %d", "IdOrder", id))){

                                    int idP = product.getAsInteger("IdOrderProduct");
                                    String code = product.getAsString("Code");
                                    String productDesc = product.getAsString("Description");
                                    int type = product.getAsInteger("Type");

                                    double unitPrice = product.getAsDouble("UnitPrice");
                                    double quantity = product.getAsDouble("Quantity");
                                    double totalPrice = product.getAsDouble("TotalPrice");

                                    double taxValue1 = product.getAsDouble("TaxValue1");
                                    double taxValue1Calc = product.getAsDouble("TaxValue1Calc");
                                    double taxValue1Part = product.getAsDouble("TaxValue1Part");

                                    double taxValue2 = product.getAsDouble("TaxValue2");
                                    double taxValue2Calc = product.getAsDouble("TaxValue2Calc");
                                    double taxValue2Part = product.getAsDouble("TaxValue2Part");

                                    double taxValue3 = product.getAsDouble("TaxValue3");
                                    double taxValue3Calc = product.getAsDouble("TaxValue3Calc");
                                    double taxValue3Part = product.getAsDouble("TaxValue3Part");

                                    double taxValue4 = product.getAsDouble("TaxValue4");
                                    double taxValue4Calc = product.getAsDouble("TaxValue4Calc");
                                    double taxValue4Part = product.getAsDouble("TaxValue4Part");

                                    double taxValue5 = product.getAsDouble("TaxValue5");
                                    double taxValue5Calc = product.getAsDouble("TaxValue5Calc");
                                    double taxValue5Part = product.getAsDouble("TaxValue5Part");

                                    double taxValue6 = product.getAsDouble("TaxValue6");
                                    double taxValue6Calc = product.getAsDouble("TaxValue6Calc");
                                    double taxValue6Part = product.getAsDouble("TaxValue6Part");

                                    double taxValue7 = product.getAsDouble("TaxValue7");
                                    double taxValue7Calc = product.getAsDouble("TaxValue7Calc");
                                    double taxValue7Part = product.getAsDouble("TaxValue7Part");

                                    int cfop = product.getAsInteger("CFOP");

                                    double discountP = product.getAsDouble("Discount");
                                    double discountPercentage = product.getAsDouble("DiscountPercentage");
                                    double additionP = product.getAsDouble("Addition");
                                    double additionPercentage = product.getAsDouble("AdditionPercentage");
                                    String grill = product.getAsString("Grill");

                                    double discountUserP = product.getAsDouble("DiscountUser");
                                    double discountUserPercentageP = product.getAsDouble("DiscountUserPercentage");
                                    double additionUserP = product.getAsDouble("AdditionUser");
                                    double additionUserPercentageP = product.getAsDouble("AdditionUserPercentage");

                                    SaleOrderProduct osph = new SaleOrderProduct(idP, code, productDesc, type, unitPrice, quantity, totalPrice, taxValue1, taxValue1Calc, taxValue1Part, taxValue2, taxValue2Calc, taxValue2Part, taxValue3, taxValue3Calc, taxValue3Part, taxValue4, taxValue4Calc, taxValue4Part, taxValue5, taxValue5Calc, taxValue5Part, taxValue6, taxValue6Calc, taxValue6Part, taxValue7, taxValue7Calc, taxValue7Part, cfop, discountP, discountPercentage, additionP, additionPercentage, grill, discountUserP, discountUserPercentageP, additionUserP, additionUserPercentageP, id);

                                    osphs.add(osph);

                                }
                            }

                        }
                    }

                    // Send Shop Orders table items newer than lastSync.
                    if (shOrders){
                        for (ContentValues cv : database.queryRows("ShOrders", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            Date docDate = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? format.parse(cv.getAsString("Date")) : null;

                            if (docDate == null || lastSync == null || docDate.after(lastSync)){

                                int id = cv.getAsInteger("IdOrder");
                                String number = cv.getAsString("Code");
                                String supplier = cv.getAsString("Supplier");
                                String supplierDesc = cv.getAsString("SupplierDescription");
                                String taxNumber = cv.getAsString("TaxNumber");
                                String address = cv.getAsString("Address");
                                String neighborhood = cv.getAsString("Neighborhood");
                                String city = cv.getAsString("City");
                                String zipCode = cv.getAsString("ZipCode");
                                String state = cv.getAsString("State");
                                String doorNumber = cv.getAsString("DoorNumber");
                                String complement = cv.getAsString("Complement");
                                long cityCode = cv.getAsLong("CityCode");
                                int payment = cv.getAsInteger("Payment");
                                int orderState = cv.getAsInteger("OrderStatus");
                                int tribute = cv.getAsInteger("Tribute");
                                double discount = cv.getAsDouble("Discount");
                                double total = cv.getAsDouble("Total");
                                double paid = cv.getAsDouble("Paid");
                                double balance = cv.getAsDouble("Balance");
                                String internalObservations = cv.getAsString("InternalObservations");
                                String externalObservations = cv.getAsString("ExternalObservations");
                                double addition = cv.getAsDouble("Addition");
                                double discountUser = cv.getAsDouble("DiscountUser");
                                double discountUserPercentage = cv.getAsDouble("DiscountUserPercentage");
                                double additionUser = cv.getAsDouble("AdditionUser");
                                double additionUserPercentage = cv.getAsDouble("AdditionUserPercentage");

                                int status = cv.getAsInteger("Status");

                                int idEnterprise = cv.getAsInteger("IdEnterprise");

                                Order order =
                                        new
                                                Order
                                                (id, number, supplier, supplierDesc, taxNumber, docDate, address, neighborhood, city, zipCode, state, doorNumber, complement, cityCode, payment, orderState, tribute, discount, total, paid, balance, internalObservations, externalObservations, addition, discountUser, discountUserPercentage, additionUser, additionUserPercentage, status, idEnterprise, null);

                                shOrs.add(order);

                                // Shop order products come from ShOrderProducts, keyed by the same
                                // IdOrder column.
                                for (ContentValues product : database.queryRows("ShOrderProducts", String.format("WHERE %s = %d", "IdOrder", id))){

                                    int idP = product.getAsInteger("IdOrderProduct");
                                    String code = product.getAsString("Code");
                                    String productDesc = product.getAsString("Description");
                                    int type = product.getAsInteger("Type");

                                    double unitPrice = product.getAsDouble("UnitPrice");
                                    double quantity = product.getAsDouble("Quantity");
                                    double totalPrice = product.getAsDouble("TotalPrice");

                                    double taxValue1 = product.getAsDouble("TaxValue1");
                                    double taxValue1Calc = product.getAsDouble("TaxValue1Calc");
                                    double taxValue1Part = product.getAsDouble("TaxValue1Part");

                                    double taxValue2 = product.getAsDouble("TaxValue2");
                                    double taxValue2Calc = product.getAsDouble("TaxValue2Calc");
                                    double taxValue2Part = product.getAsDouble("TaxValue2Part");

                                    double taxValue3 = product.getAsDouble("TaxValue3");
                                    double taxValue3Calc = product.getAsDouble("TaxValue3Calc");
                                    double taxValue3Part = product.getAsDouble("TaxValue3Part");

                                    double taxValue4 = product.getAsDouble("TaxValue4");
                                    double taxValue4Calc = product.getAsDouble("TaxValue4Calc");
                                    double taxValue4Part = product.getAsDouble("TaxValue4Part");

                                    double taxValue5 = product.getAsDouble("TaxValue5");
                                    double taxValue5Calc = product.getAsDouble("TaxValue5Calc");
                                    double taxValue5Part = product.getAsDouble("TaxValue5Part");

                                    double taxValue6 = product.getAsDouble("TaxValue6");
                                    double taxValue6Calc = product.getAsDouble("TaxValue6Calc");
                                    double taxValue6Part = product.getAsDouble("TaxValue6Part");

                                    double taxValue7 = product.getAsDouble("TaxValue7");
                                    double taxValue7Calc = product.getAsDouble("TaxValue7Calc");
                                    double taxValue7Part = product.getAsDouble("TaxValue7Part");

                                    int cfop = product.getAsInteger("CFOP");

                                    double discountP = product.getAsDouble("Discount");
                                    double discountPercentage = product.getAsDouble("DiscountPercentage");
                                    double additionP = product.getAsDouble("Addition");
                                    double additionPercentage = product.getAsDouble("AdditionPercentage");
                                    String grill = product.getAsString("Grill");

                                    double discountUserP = product.getAsDouble("DiscountUser");
                                    double discountUserPercentageP = product.getAsDouble("DiscountUserPercentage");
                                    double additionUserP = product.getAsDouble("AdditionUser");
                                    double additionUserPercentageP = product.getAsDouble("AdditionUserPercentage");

                                    OrderProduct osph = new OrderProduct(idP, code, productDesc, type, unitPrice, quantity, totalPrice, taxValue1, taxValue1Calc, taxValue1Part, taxValue2, taxValue2Calc, taxValue2Part, taxValue3, taxValue3Calc, taxValue3Part, taxValue4, taxValue4Calc, taxValue4Part, taxValue5, taxValue5Calc, taxValue5Part, taxValue6, taxValue6Calc, taxValue6Part, taxValue7, taxValue7Calc, taxValue7Part, cfop, discountP, discountPercentage, additionP, additionPercentage, grill, discountUserP, discountUserPercentageP, additionUserP, additionUserPercentageP, id);

                                    shOsphs.add(osph);

                                }
                            }

                        }
                    }

                    // Send POS Orders that are locked and changed after lastSync.
                    if (posOrders){
                        // Get POS Orders table items
                        for (ContentValues cv : database.queryRows("POSOrders", String.format("WHERE %s = %d", "IdEnterprise", enterpriseId))){

                            Date docDate = cv.getAsString("Date") != null && !cv.getAsString("Date").equals("0") ? format.parse(cv.getAsString("Date")) : null;

                            // Only orders with Locked = 1 qualify, and then only when they also
                            // pass the date rule.
                            boolean locked = cv.getAsInteger("Locked") == 1;

                            if (locked && (docDate == null || lastSync == null || docDate.after(lastSync))){

                                int id = cv.getAsInteger("IdPosOrder");
                                String number = cv.getAsString("Code");
                                String description = cv.getAsString("Description");
                                String client = cv.getAsString("Client");
                                String clientDesc = cv.getAsString("ClientDescription");
                                String taxNumber = cv.getAsString("TaxNumber");

                                double discount = cv.getAsDouble("Discount");

                                double total = cv.getAsDouble("Total");

                                double credit = cv.getAsDouble("Credit");

                                int orderState = cv.getAsInteger("OrderStatus");

                                String rfid = cv.getAsString("RFID");

                                int idEnterprise = cv.getAsInteger("IdEnterprise");

                                int type = cv.getAsInteger("Type");
                                int payment = cv.getAsInteger("Payment");
                                int driver = cv.getAsInteger("Driver");

                                double addition = cv.getAsDouble("Addition");

                                String imageFile = cv.getAsString("ImageFile");
                                String referenceId = cv.getAsString("ReferenceId");

                                // Address
                                String address = cv.getAsString("Address");
                                String neighborhood = cv.getAsString("Neighborhood");
                                String city = cv.getAsString("City");
                                String zipCode = cv.getAsString("ZipCode");
                                String state = cv.getAsString("State");
                                String doorNumber = cv.getAsString("DoorNumber");
                                String complement = cv.getAsString("Complement");
                                int cityCode = cv.getAsInteger("CityCode");

                                String phoneNumber = cv.getAsString("PhoneNumber");
                                String observations = cv.getAsString("Observations");

                                String chargeId = cv.getAsString("ChargeId");

                                double discountVoucher = cv.getAsDouble("DiscountVoucher");

                                String saleOrder = cv.getAsString("SaleOrder");

                                int idLog = cv.getAsInteger("IdLog");

                                String latitude = cv.getAsString("Latitude");
                                String longitude = cv.getAsString("Longitude");

                                boolean collect = cv.getAsInteger("Collect") == 1;

                                boolean printed = cv.getAsInteger("PrebillPrinted") == 1;

                                boolean driveThru = cv.getAsInteger("DriveThru") == 1;

                                String carInfo = cv.getAsString("CarInfo");

                                int transactionId = cv.getAsInteger("TransactionId");

                                String shortReference = cv.getAsString("ShortReference");

                                int originalOrderId = cv.getAsInteger("OriginalOrderId");

                                String seller = cv.getAsString("Seller");

                                String mainDescription = cv.getAsString("MainDescription");

                                int sequence = cv.getAsInteger("Sequence");

                                PosOrder order =
                                        new
                                                PosOrder
                                                (id, number, description, client, clientDesc, taxNumber, docDate, discount, total, credit, orderState, null, rfid, idEnterprise, type, payment, driver, addition, imageFile, referenceId, address, neighborhood, city, zipCode, state, doorNumber, complement, cityCode, phoneNumber, observations, chargeId, discountVoucher, saleOrder, idLog, latitude, longitude, collect, printed, driveThru, carInfo, transactionId, shortReference, originalOrderId, seller, mainDescription, locked, sequence, null, null);

                                posOrs.add(order);

                                // Products and payments of a qualifying order are all sent.
                                for (ContentValues product : database.queryRows("POSOrdersProducts", String.format("WHERE IdPosOrder = %d", id))){

                                    int idP = product.getAsInteger("IdPosOrderProduct");
                                    String code = product.getAsString("Code");
                                    String productDesc = product.getAsString("Description");
                                    int productType = product.getAsInteger("Type");

                                    double unitPrice = product.getAsDouble("UnitPrice");
                                    double quantity = product.getAsDouble("Quantity");
                                    double totalPrice = product.getAsDouble("TotalPrice");

                                    double discountP = product.getAsDouble("Discount");

                                    int discountType = product.getAsInteger("DiscountType");

                                    int cfop = product.getAsInteger("CFOP");

                                    boolean printedP = product.getAsInteger("Printed") == 1;
                                    int tempId = product.getAsInteger("TempId");

                                    String observationsP = product.getAsString("Observations");

                                    int idPosProduct = product.getAsInteger("IdPosProduct");

                                    String grill = product.getAsString("Grill");

                                    double discountPercentage = product.getAsDouble("DiscountPercentage");

                                    double addition2 = product.getAsDouble("Addition");

                                    double additionPercentage = product.getAsDouble("AdditionPercentage");

                                    double discountPercentageUser = product.getAsDouble("DiscountUserPercentage");

                                    double discountUser = product.getAsDouble("DiscountUser");

                                    double taxValue1 = product.getAsDouble("TaxValue1");
                                    double taxValue1Calc = product.getAsDouble("TaxValue1Calc");
                                    double taxValue1Part = product.getAsDouble("TaxValue1Part");

                                    double taxValue2 = product.getAsDouble("TaxValue2");
                                    double taxValue2Calc = product.getAsDouble("TaxValue2Calc");
                                    double taxValue2Part = product.getAsDouble("TaxValue2Part");

                                    double taxValue3 = product.getAsDouble("TaxValue3");
                                    double taxValue3Calc = product.getAsDouble("TaxValue3Calc");
                                    double taxValue3Part = product.getAsDouble("TaxValue3Part");

                                    double taxValue4 = product.getAsDouble("TaxValue4");
                                    double taxValue4Calc = product.getAsDouble("TaxValue4Calc");
                                    double taxValue4Part = product.getAsDouble("TaxValue4Part");

                                    String options = product.getAsString("Options");

                                    PosOrderProduct osph = new PosOrderProduct(idP, code, productDesc, productType, unitPrice, quantity, totalPrice, discountP, discountType, cfop, id, printedP, tempId, observationsP, idPosProduct, grill, discountPercentage, addition2, additionPercentage, discountPercentageUser, discountUser, taxValue1, taxValue1Calc, taxValue1Part, taxValue2, taxValue2Calc, taxValue2Part, taxValue3, taxValue3Calc, taxValue3Part, taxValue4, taxValue4Calc, taxValue4Part, options);

                                    pospds.add(osph);

                                }

                                // Payments of the order
                                for (ContentValues product : database.queryRows("POSOrdersPayments", String.format("WHERE IdPosOrder = %d", id))){

                                    int idP = product.getAsInteger("IdPosOrderPayment");

                                    int paymentType = product.getAsInteger("Payment");

                                    double value = product.getAsDouble("Value");

                                    boolean paid = product.getAsInteger("Paid") == 1;

                                    boolean special = product.getAsInteger("Special") == 1;

                                    OrderPayment osph = new OrderPayment(idP, paymentType, value, id, paid, special);

                                    poppds.add(osph);

                                }

                                // Logs are added only when the server asked for them, and only
                                // those matching both the order id and the order's current IdLog.
                                if (posOrdersLogs) {

                                    for (ContentValues log : database.queryRows("POSOrdersLogs", String.format("WHERE %s = %d AND %s = %d", "IdPosOrder", id, "IdLog", idLog))) {

                                        int idLog1 = log.getAsInteger("IdPOSOrderLog");
                                        Date date = log.getAsString("Date") != null && !log.getAsString("Date").equals("0") ? format.parse(log.getAsString("Date")) : null;
                                        String email = log.getAsString("Email");
                                        String status = log.getAsString("Status");
                                        String color = log.getAsString("Color");
                                        int idLog2 = log.getAsInteger("IdLog");
                                        int idEnt = log.getAsInteger("IdEnterprise");

                                        String client2 = log.getAsString("Client");
                                        int driver2 = log.getAsInteger("Driver");
                                        String saleOrder2 = log.getAsString("SaleOrder");
                                        String emailContent = log.getAsString("EmailContent");

                                        DeliveryLog item = new DeliveryLog(idLog1, date, email, status, color, id, idLog2, idEnt, client2, driver2, saleOrder2, emailContent);

                                        pols.add(item);

                                    }

                                }

                            }

                        }
                    }

                    // A new task sends the collected data.
                    SyncTask sendTask = new SyncTask(context, serverAddress, "POST", timeout, new SyncCallback() {
                        @Override
                        public void onPostExecute(Object result) {

                        }

                        @Override
                        public void onCancelled() {

                        }
                    });

                    JSONArray posArray = new JSONArray();

                    JSONArray posProductsArray = new JSONArray();

                    JSONArray posPaymentsArray = new JSONArray();

                    JSONArray posTransactionsArray = new JSONArray();

                    JSONArray transactionsArray = new JSONArray();

                    JSONArray posPixArray = new JSONArray();

                    JSONArray pixTransactionsArray = new JSONArray();

                    JSONArray organizationsArray = new JSONArray();

                    JSONArray receiptsArray = new JSONArray();

                    JSONArray salesEventsArray = new JSONArray();

                    JSONArray cashArray = new JSONArray();

                    JSONArray removalsArray = new JSONArray();

                    JSONArray suppliesArray = new JSONArray();

                    JSONArray posLogsArray = new JSONArray();

                    JSONArray userLogsArray = new JSONArray();

                    JSONArray ordersArray = new JSONArray();

                    JSONArray orderProductsArray = new JSONArray();

                    JSONArray shOrdersArray = new JSONArray();

                    JSONArray shOrderProductsArray = new JSONArray();

                    JSONArray posOrdersArray = new JSONArray();

                    JSONArray posOrdersProductsArray = new JSONArray();

                    JSONArray posOrdersPaymentsArray = new JSONArray();

                    JSONArray posOrdersLogsArray = new JSONArray();

                    // Count the sales by document type.
                    Map<Integer, Integer> countList = new HashMap<>();

                    // Counts sales per document type for the log line. Example: types 0, 0 and 2
                    // give {0=2, 2=1}.
                    for (SaleDocument sale : sales){

                        Integer count = countList.get(sale.getType());

                        countList.put(sale.getType(), count == null ? 1 : count + 1);

                    }

                    StringBuilder description = new StringBuilder();

                    // Only types 0 (NFCe) and 2 (NFCeDemo) are listed.
                    for (Map.Entry<Integer, Integer> entry : countList.entrySet()){

                        int docType = entry.getKey();

                        if (docType == 0){

                            if (description.length() > 0) description.append(", ");

                            description.append("NFCe").append(" = ").append(entry.getValue());

                        }
                        else if (docType == 2){

                            if (description.length() > 0) description.append(", ");

                            description.append("NFCeDemo").append(" = ").append(entry.getValue());

                        }

                    }

                    // Example output: 'Client has 3 sales to send to server: NFCe = 2, NFCeDemo =
                    // 1'. Other types count toward the total but are not named, and HashMap order
                    // sets the order of the parts.
                    LogFiles.logSync(context, String.format("Client has %d sales to send to server: %s", sales.size(), description));

                    for (SaleDocument sale : sales){

                        posArray.put(sale.toJson());

                    }

                    for (SaleItem item : products){

                        posProductsArray.put(item.toJson());

                    }

                    for (PosPayment row : rows){

                        posPaymentsArray.put(row.toJson());

                    }

                    for (TransactionInfo row : trans){

                        posTransactionsArray.put(row.toJson());

                    }

                    for (CardTransaction row : cts){

                        transactionsArray.put(row.toJson());

                    }

                    for (PixPayment row : pixs){

                        posPixArray.put(row.toJson());

                    }

                    for (PixTransaction row : pts){

                        pixTransactionsArray.put(row.toJson());

                    }

                    for (Organization row : orgs){

                        organizationsArray.put(row.toJson());

                    }

                    for (Receipt row : rec){

                        receiptsArray.put(row.toJson());

                    }

                    for (SaleEvent row : sevs){

                        salesEventsArray.put(row.toJson());

                    }

                    for (CashRecord row : crs){

                        cashArray.put(row.toJson());

                    }

                    for (CashRemoval row : crms){

                        removalsArray.put(row.toJson());

                    }

                    for (Supply row : sus){

                        suppliesArray.put(row.toJson());

                    }

                    for (PosLog row : pls){

                        posLogsArray.put(row.toJson());

                    }

                    for (UserLog row : uls){

                        userLogsArray.put(row.toJson());

                    }

                    for (SaleOrder row : ors){

                        ordersArray.put(row.toJson());

                    }

                    for (SaleOrderProduct row : osphs){

                        orderProductsArray.put(row.toJson());

                    }

                    for (Order row : shOrs){

                        shOrdersArray.put(row.toJson());

                    }

                    for (OrderProduct row : shOsphs){

                        shOrderProductsArray.put(row.toJson());

                    }

                    for (PosOrder row : posOrs){

                        posOrdersArray.put(row.toJson());

                    }

                    for (PosOrderProduct row : pospds){

                        posOrdersProductsArray.put(row.toJson());

                    }

                    for (OrderPayment row : poppds){

                        posOrdersPaymentsArray.put(row.toJson());

                    }

                    for (DeliveryLog row : pols){

                        posOrdersLogsArray.put(row.toJson());

                    }

                    // Every key is always present, as an empty array when its table was not asked
                    // for or had no new rows, so the payload has the same shape each time.
                    JSONObject objecToSync = new JSONObject();

                    objecToSync.put("POS", posArray);

                    objecToSync.put("POSProducts", posProductsArray);

                    objecToSync.put("POSPayments", posPaymentsArray);

                    objecToSync.put("POSTransactions", posTransactionsArray);

                    objecToSync.put("Transactions", transactionsArray);

                    objecToSync.put("POSPixTransactions", posPixArray);

                    objecToSync.put("PixTransactions", pixTransactionsArray);

                    objecToSync.put("Organizations", organizationsArray);

                    objecToSync.put("Receipts", receiptsArray);

                    objecToSync.put("SalesEvents", salesEventsArray);

                    objecToSync.put("Cash", cashArray);

                    objecToSync.put("Removals", removalsArray);

                    objecToSync.put("Supplies", suppliesArray);

                    objecToSync.put("POSLogs", posLogsArray);

                    objecToSync.put("UserLogs", userLogsArray);

                    objecToSync.put("Orders", ordersArray);

                    objecToSync.put("OrderProducts", orderProductsArray);

                    objecToSync.put("ShOrders", shOrdersArray);

                    objecToSync.put("ShOrderProducts", shOrderProductsArray);

                    objecToSync.put("POSOrders", posOrdersArray);

                    objecToSync.put("POSOrdersProducts", posOrdersProductsArray);

                    objecToSync.put("POSOrdersPayments", posOrdersPaymentsArray);

                    objecToSync.put("POSOrdersLogs", posOrdersLogsArray);

                    // The whole payload is one JSON string sent as the data parameter.
                    String data = objecToSync.toString();

                    // Second blocking request; its reply decides the return value.
                    returnedObject = sendTask.execute(new RequestParam("op", "syncin"), new RequestParam("ent", enterpriseNumber), new RequestParam("key", key), new RequestParam("data", data)).get();

                    if (returnedObject != null){

                        if (!returnedObject.toString().isEmpty()){

                            // Only exactly 'OK' counts as accepted.
                            if (returnedObject.toString().equals("OK")){

                                LogFiles.logSync(context, "Data sent to server.");

                                LogFiles.logSync(context, String.format("Client has sent %d sales to server: %s", sales.size(), description));

                                // LastSync is recorded only when messages are off; with messages
                                // on, the server is sent status true instead and LastSync stays
                                // unchanged.
                                if (!shouldShowMessages) {

                                    // Record the time of this sync.
                                    long currentTime = syncStartTime;
                                    // Saved in the same dd/MM/yyyy HH:mm:ss form that the next run
                                    // parses.
                                    Date currentTimeDate = new Date(currentTime);
                                    PosSession.getInstance(context).saveSyncSettings("LastSync", format.format(currentTimeDate));

                                }
                                else {

                                    sendStatus(true);

                                    hideSplashScreen();
                                }

                                return true;
                            }
                            else {

                                // A non-OK reply is the only answered case that returns false; it
                                // also clears StartSync and unchecks the switch.
                                LogFiles.logSync(context, "Error while sending data to server.");

                                // Reset the start-sync flag.
                                PosSession.getInstance(context).saveSyncSettings("StartSync", "0");

                                SyncSettingsFragment.setStartSyncChecked(false);

                                if (shouldShowMessages) {
                                    sendStatus(false);

                                    hideSplashScreen();
                                }

                                return false;
                            }

                        }
                        else {

                            // An empty reply is logged as an error but returns true, so callers
                            // still go on to the upload.
                            LogFiles.logSync(context, "Error while sending data to server.");

                            if (shouldShowMessages) {
                                sendStatus(false);

                                hideSplashScreen();
                            }

                            return true;

                        }
                    }
                    else {

                        // No reply at all is handled the same way and returns true.
                        LogFiles.logSync(context, "Error while sending data to server.");

                        if (shouldShowMessages) {
                            sendStatus(false);

                            hideSplashScreen();
                        }

                        return true;

                    }

                } catch (Exception ex) {

                    // Reset the start-sync flag.
                    PosSession.getInstance(context).saveSyncSettings("StartSync", "0");

                    LogFiles.logSync(context, "Error while sending data to server to sync in.");

                    LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());

                    ex.printStackTrace();

                    SyncSettingsFragment.setStartSyncChecked(false);

                    // Both exception handlers send status false whatever the mode, while the
                    // reply-based paths send it only when messages are on.
                    sendStatus(false);

                    if (shouldShowMessages) {
                        hideSplashScreen();
                    }

                    return false;
                }

            }
            else {

                // The server listed no tables: nothing is sent and true is returned.
                LogFiles.logSync(context, "Client has nothing to sync in.");

                if (shouldShowMessages) {
                    sendStatus(false);

                    hideSplashScreen();
                }

                return true;

            }

        } catch (Exception e) {

            // Reset the start-sync flag.
            PosSession.getInstance(context).saveSyncSettings("StartSync", "0");

            // Failures before the payload is built, such as in the checksum request, clear
            // StartSync, uncheck the switch, send status false and return false.
            LogFiles.logSync(context, "Error while sending data to server to sync in.");

            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());

            e.printStackTrace();

            SyncSettingsFragment.setStartSyncChecked(false);

            sendStatus(false);

            if (shouldShowMessages) {
                hideSplashScreen();
            }

            return false;

        }

    }
    // endregion


}
