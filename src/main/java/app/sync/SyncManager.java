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

/**
 * Provides methods to syncronize the local app with a remote server.
 */
public class SyncManager {
    Context context;

    private static SyncManager instance;
    private DatabaseHelper database;

    private String serverAddress;
    private int timeout;
    private ImageLoadListener callback;

    boolean autoStart;

    String enterpriseNumber;

    /**
     * The sync settings are read once, here. Later changes to SyncSettings are not seen by this
     * instance, apart from the address it updates itself in connectToServer.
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
        if (newXml == null || newXml.isEmpty()) return;
        // An identical layout is skipped, so the activity is not recreated for a config that has
        // not changed.
        if (configMatches(newXml)) return;

        LogFiles.logSync(this.context, "XML layout needs update.");
        LogFiles.writeLog(context, "Sync", "Applying new XML layout.");

        // save the new xml layout
        PosSession.getInstance(this.context).loadConfig(newXml);

        LogFiles.writeLog(context, "Sync", "Activity needs to be recreated.");
        // The flag is set before recreateActivity runs so that the recreated activity can see it.
        PosSession.getInstance(this.context).setFlagR(true);

        try {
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
        this.recreateActivity();
    }

    /**
     * Try to load a saved temporary config file from cloud and apply it.
     */
    final void loadTempConfig() {
        try {
            // This blocks the calling thread for five seconds before the file is checked.
            Thread.sleep(5000);
            LogFiles.logSync(this.context, "Checking for tempConfig.xml.");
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
                    // Every line is rejoined with "\r\n", whatever line endings the file
                    // originally used.
                    buffer.append(line).append("\r\n");
                }
                br.close();
                inputStream.close();
                line = buffer.toString();
                // Only a file containing the <PDVdroid> tag is loaded and then deleted. Any other
                // file stays in place and is checked again on the next call.
                if (line.contains("<PDVdroid>")) {
                    PosSession.getInstance(this.context).loadConfig(line);
                    tempConfig.delete();
                }
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    private String withDefaultPort(String address) {
        // A null or empty address is returned unchanged.
        if (address == null || address.isEmpty()) return address;

        // do not modify when address has host and a port number
        if (address.matches(".*:\\d+.*")) return address;

        if (isIpAddress(address)) {
            address = String.format("%s:%d", address, 82);
        }

        return address;
    }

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

        // Calling put on keys that already exist does not change the map's structure, so updating
        // values while iterating entrySet is allowed.
        for (final Map.Entry<String, String> pair : checksums.entrySet()) {
            final String table = pair.getKey();

            // The table label is formatted straight into the WHERE clause. The only labels used
            // are the fixed keys listed above.
            for (final ContentValues c : database.queryRows("Checksums",
                    String.format("WHERE %s = '%s'", "TableLabel", table))) {
                String checksum = c.getAsString("Checksum");
                // A stored "0" is treated the same as no checksum. A table with no Checksums row
                // keeps "", and if a table has several rows, the last one wins.
                if (checksum.equals("0")) {
                    checksum = "";
                }
                checksums.put(table, checksum);
            }
        }

        return checksums;
    }

    private void loadSyncSettings() {
        final ArrayList<ContentValues> rows = this.database.queryRows("SyncSettings", "");
        if (rows.size() > 0) {
            final ContentValues v = rows.get(0);
            if (v != null) {
                serverAddress = withDefaultPort(v.getAsString("Server"));
                enterpriseNumber = v.getAsString("Number");
                timeout = v.getAsInteger("Timeout");
            }
        }

        // The timeout falls back to 5 when there is no SyncSettings row or the stored value is 0.
        if (timeout == 0) {
            timeout = 5;
        }
    }

    /**
     * This only forwards to finishLocationOnce and exists so the call can be made from outside the
     * class.
     */
    public static void runWithLocation(final boolean[] locationHandled, final Runnable r,
                                       final Context context, final LocationCallback cb,
                                       final Location location) {
        finishLocationOnce(locationHandled, r, context, cb, location);
    }

    private void executeSyncCommand(final int command) {
        try {
        // A positive command runs one of the sync types, and -1 reports that the app is blocked.
        // Zero and every other negative value do nothing.
        if (command > 0) {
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

                if (command == PosConstants.SyncType.TOTAL_SYNC.getCode() || command == PosConstants.SyncType.CONFIG_SYNC.getCode()
                    || command == PosConstants.SyncType.PARTIAL_SYNC_SALES.getCode()
                    || command == PosConstants.SyncType.PARTIAL_SYNC_PRODUCTS.getCode()) {
                final boolean partialSyncSales =
                        command == PosConstants.SyncType.PARTIAL_SYNC_SALES.getCode();
                final boolean partialSyncProducts =
                        command == PosConstants.SyncType.PARTIAL_SYNC_PRODUCTS.getCode();
                final boolean configSync =
                        command == PosConstants.SyncType.CONFIG_SYNC.getCode();
                // 1 means products, 2 means config, and 0 covers both total and sales syncs. The
                // fourth uploadData argument is therefore true only for total and sales.
                final int updateType =
                        partialSyncProducts ? 1 : configSync ? 2 : 0;

                final DatabaseHelper db = DatabaseHelper.getInstance(this.context);

                final String message = this.resolveServer("", 0);

                if (!message.isEmpty()) {

                    // A non-numeric reply throws here and is caught by the handler at the end of
                    // the method. That path does not reset StartSync.
                    final int syncVersion = Integer.parseInt(message);
                    // 31 is the sync version this client supports
                    if (syncVersion == 31) {
                        // start splash screen
                        final Intent splashScreen =
                                new Intent(context, SplashScreenActivity.class);
                        splashScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.getApplicationContext().startActivity(splashScreen);

                        // setForceHide(false) here undoes the true that hideSplashScreen sets, so
                        // a splash screen that is already open stays visible for this sync.
                        if (SplashScreenActivity.currentActivity != null) {
                            DialogHelper.showMessage("SyncService", "SplashScreen hide", 2);
                            SplashScreenActivity.setForceHide(false);
                        }

                        // Only a total or sales sync, and only when at least one Enterprises row
                        // exists, runs syncData. Every other case counts as true, so that an empty
                        // database still goes on to upload.
                        final boolean shouldUpload =
                                !partialSyncProducts && !configSync && db.countRows("Enterprises") > 0
                                        ? this.syncData(partialSyncSales) : true;

                        // UPLOAD DATA EVEN SYNC FAILED
                        if (partialSyncProducts || configSync || (shouldUpload && !partialSyncSales)) {
                            this.uploadData(false, false, false, updateType == 0, updateType);
                        }
                    } else {
                        // Any positive value other than 31 is a version mismatch. Negative codes
                        // other than -1, -3 and -4 are not logged, but they still reset StartSync.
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
            ViewUtils.showToast(this.context, this.context.getString(R.string.stBlocked),
                    Toast.LENGTH_SHORT);
            LogFiles.logSync(this.context, "Error! App blocked. Unable to sync.");
        }
        } catch (final Exception ex) {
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

            // Both sides go through fixBrTags and trim before comparison, so leading or trailing
            // whitespace never causes a mismatch.
            return fixBrTags(newXml).trim().equals(fixBrTags(currentXml).trim());
        } catch (final Exception ex) {
            ex.printStackTrace();
        }

        // A missing or unreadable config.xml counts as a mismatch, so the new layout gets applied.
        return false;
    }

    final void hideSplashScreen() {
        try {
            if (SplashScreenActivity.currentActivity != null) {
                DialogHelper.showMessage("Sync", "SplashScreen hide", 2);
                SplashScreenActivity.currentActivity.finish();
                // setForceHide(true) is set after finishing the activity. executeSyncCommand
                // clears it again when a new sync starts.
                SplashScreenActivity.setForceHide(true);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    private void connectToServer(final String serverAddress, final int timeout,
                                 final boolean retry, final Store store,
                                 final SwitchPreferenceCompat autoStartPreference) {
        try {
            // The time is formatted in the device's default time zone, with the space encoded as
            // %20 because it is sent as a request parameter. The server's -3 reply reports a
            // date/time difference.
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
                    // A reply counts as valid only when it is a whole signed integer, such as "31"
                    // or "-4". Text such as "Error" or "3.1" fails, so the parseInt below never
                    // sees a non-numeric body.
                    boolean resultOk = !resultId.isEmpty() && resultId.matches("^-?\\d+$");

                    if (!resultOk && retry) {
                        // The retry happens at most once, because the recursive call passes retry
                        // as false. Only bare host names get the port appended. Addresses that
                        // already contain ":<digits>" are left alone, and so are IP addresses,
                        // since withDefaultPort gave those a port when the settings were loaded.
                        if (!serverAddress.matches(".*:\\d+.*")
                                && !isIpAddress(serverAddress)) {
                            final String newServer =
                                    String.format("%s:%d", serverAddress, 82);
                            LogFiles.logSync(context,
                                    String.format("Retrying with port: %s", newServer));
                            // The field is updated before reconnecting so that
                            // checkEnterpriseExists, which reads this field rather than the
                            // parameter, uses the address that actually answered.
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
                        final int enterpriseExists = Integer.parseInt(resultId);
						// 31 is the sync version this client supports. Any other positive value is
						// a version mismatch, while -1, -3 and -4 are the specific refusals logged
						// below.
						if (enterpriseExists == 31) {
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
                                                                
                                PosSession.getInstance(context).saveSyncSettings("PosCode", store.getEmail());
                                PosSession.getInstance(context).saveSyncSettings("PosSeries", String.valueOf(store.getPlan()));
                                PosSession.getInstance(context).saveSyncSettings("PosDemoCode", store.getPhone());
                                PosSession.getInstance(context).saveSyncSettings("QuantityDecimalPlaces", String.valueOf(store.getStateCode()));
                                PosSession.getInstance(context).saveSyncSettings("ValueDecimalPlaces", String.valueOf(store.getCityCode()));
								// This is the only place in this class that stores StartSync as
								// "1". Every failure path stores "0".
								PosSession.getInstance(context).saveSyncSettings("StartSync", "1");

                                // With no enterprise in the session, data is uploaded straight
                                // away. Otherwise the upload happens only if syncData succeeds,
                                // and a failed sync just hides the splash screen.
                                if (PosSession.getInstance(context).getEnterprise() == null
                                        || syncData(false)) {
                                    uploadData(false, true, false, false, 0);
                                } else {
                                    hideSplashScreen();
                                }

                                autoStartPreference.E0(true);
                            } else {
                                hideSplashScreen();
                                autoStartPreference.E0(false);

                                ViewUtils.showToast(context,
                                        context.getString(R.string.SyncEnterpriseError),
									Toast.LENGTH_LONG);
								LogFiles.logSync(context, "Unable to find the enterprise CNPJ on the configured remote server.");
                                PosSession.getInstance(context).saveSyncSettings("StartSync", "0");
                            }
                        } else {
                            hideSplashScreen();
                            autoStartPreference.E0(false);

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
                        autoStartPreference.E0(false);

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
                    autoStartPreference.E0(false);
                    PosSession.getInstance(context).saveSyncSettings("StartSync", "0");
                }
            }).execute(new RequestParam("op", "connect"), new RequestParam("mac", mac),
                    new RequestParam("date", dateUrlFriendly));
        } catch (final Exception ex) {
            // This handler only covers exceptions thrown while creating or starting the task.
            // Failures reported through the callback are handled in onPostExecute.
            hideSplashScreen();
            autoStartPreference.E0(false);
            LogFiles.logSync(context,
                    String.format("Unable to connect to server %s.", serverAddress));
            LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

}
