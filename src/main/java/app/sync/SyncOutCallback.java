/*
 * Acts on the result of a sync-out run. A null result, a cancel, or an exception while handling
 * the result all take the same failure path: hide the splash screen, store StartSync as "0", log,
 * uncheck the start-sync setting, report failure and disable the payment processor. A non-null
 * result is cast to SyncConfigs and applied in order: images, temporary config, configs or
 * activity recreation, POS code and session start, then a toast, registration check and device
 * searches, and last status, sync info and an optional restart.
 */
package app.sync;

import android.annotation.SuppressLint;
import android.widget.Toast;

import app.pos.ui.SyncSettingsFragment;
import app.registration.ConfigFetcher;
import br.com.torvelio.pdvdroid.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class SyncOutCallback implements SyncCallback
{
    final SyncManager manager;
    final boolean restart;
    final boolean quiet;
    final String baseUrl;
    final String imagePath;
    final boolean useTempConfig;
    final boolean recreate;
    final boolean initFlag;
    /**
     * Passed to ConfigFetcher and, through RegistrationCallback, on to configureAutoSync.
     */
    final String host;
    final boolean searchEnabled;

    SyncOutCallback(SyncManager syncManager, boolean shouldRestart, boolean isQuiet,
                    String configUrl, String url, boolean useTemp, boolean recreateApp, boolean init, String config, boolean search) {
        manager = syncManager;
        restart = shouldRestart;
        quiet = isQuiet;
        baseUrl = configUrl;
        imagePath = url;
        useTempConfig = useTemp;
        recreate = recreateApp;
        initFlag = init;
        host = config;
        searchEnabled = search;
    }

    @Override
    public void onCancelled() {
        manager.hideSplashScreen();

        PosSession.getInstance(manager.context)
                .saveSyncSettings("StartSync", "0");

        LogFiles.logSync(manager.context, "Error on sync out.");
        SyncSettingsFragment.setStartSyncChecked(false);
        manager.sendStatus(false);
        PaymentProcessor.getInstance(manager.context).setEnabled(false);
    }

    @Override
    public void onPostExecute(Object result) {
        String dateStr;
        try {
            if(result != null) {
                // A result of any other type throws ClassCastException here and ends in the outer
                // catch's failure path.
                SyncConfigs configs = (SyncConfigs) result;

                // Product images are refreshed only for a sync that neither restarts nor runs
                // quietly.
                if(!restart && !quiet)
                    manager.updateProductImages(baseUrl, imagePath);

                // The temporary config is loaded before anything from the result is saved or
                // applied.
                if(useTempConfig) {
                    manager.loadTempConfig();
                }

                // Normally the configs, layout XML and app config are saved, then logo, CSV files
                // and screen content are downloaded from baseUrl; with recreate none of that
                // happens, and cash mode is set before the activity is recreated.
                if(!recreate) {
                    manager.saveConfigsXml(configs.getConfigs());
                    manager.applyXmlLayout(configs.getLayoutXml());
                    manager.saveConfig(configs.getAppConfig());

                    manager.downloadLogo(baseUrl);
                    manager.downloadCsvFiles(baseUrl);
                    manager.downloadAppContent(baseUrl, "Screen");
                }
                else {
                    PosSession.getInstance(manager.context).setCashMode(true);
                    manager.recreateActivity();
                }

                manager.updateEnterprisePosCode();

                // Runs in both cases, after the configs were saved or the activity recreation was
                // requested.
                PosSession.getInstance(manager.context).initialize(initFlag);

                // Failures from here through the searches are only printed, so success is still
                // reported below.
                try {
                    ViewUtils.showToast(manager.context, manager.context.getString(R.string.stSyncSuccess), Toast.LENGTH_SHORT);

                    if (!restart) {
                        try {
                            // The last-sync time is stored only when the sync neither recreates
                            // nor runs quietly, as day/month/year and 24-hour time.
                            if (!recreate && !quiet) {
                                //last sync date
                                @SuppressLint("SimpleDateFormat")
                                DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                Date dt = new Date(System.currentTimeMillis());
                                dateStr = df.format(dt);
                                PosSession.getInstance(manager.context).saveSyncSettings("LastSync", dateStr);
                            }

                            // Pauses the calling thread for 500 ms before the registration check.
                            Thread.sleep(500);

                            // Create a new instance of config fetcher
                            ConfigFetcher fetcher = new ConfigFetcher(manager.context, host, "PDVdroid2", 1);

                            // Check if registration already exists
                            if (!fetcher.isRegistered() || manager.autoStart) {
                                manager.autoStart = false;
                                LogFiles.logSync(manager.context, "App is not fully registered. Checking...");
                                fetcher.checkRegistration(manager.enterpriseNumber, new RegistrationCallback(this));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Device searches start only when enabled and the activity is not being
                    // recreated; only the other path hides the splash screen here.
                    if(searchEnabled && !recreate) {
                        PosSession.getInstance(manager.context).searchRemoteServices(false);
                        PosSession.getInstance(manager.context).searchPrinters("", useTempConfig);
                        PosSession.getInstance(manager.context).searchScales("", useTempConfig);
                        PosSession.getInstance(manager.context).searchPinpads("", useTempConfig);
                    }
                    else {
                        manager.hideSplashScreen();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Reached after every applied non-null result, even when the toast, registration
                // or search step threw.
                manager.sendStatus(true);
                manager.sendSyncInfo();
                // The payment processor is disabled on success as on every failure path.
                PaymentProcessor.getInstance(manager.context).setEnabled(false);
                // The restart comes last, after status and sync info are sent.
                if(restart) {
                    manager.restartApp();
                }
            }
            else {
                // No data counts as a failure and is handled like a cancel.
                manager.hideSplashScreen();
                PosSession.getInstance(manager.context)
                        .saveSyncSettings("StartSync", "0");
                LogFiles.logSync(manager.context, "Error while parsing data from sync out. No data.");
                SyncSettingsFragment.setStartSyncChecked(false);
                manager.sendStatus(false);
                PaymentProcessor.getInstance(manager.context).setEnabled(false);
            }
        } catch (Exception ex) {
            // Any exception in applying the result, the cast included, also writes a crash log
            // before the common failure steps.
            manager.hideSplashScreen();
            PosSession.getInstance(manager.context)
                    .saveSyncSettings("StartSync", "0");
            LogFiles.logSync(manager.context, "Error while parsing data from sync out.");
            LogFiles.writeCrashLog(manager.context, "Sync", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
            SyncSettingsFragment.setStartSyncChecked(false);
            manager.sendStatus(false);
            PaymentProcessor.getInstance(manager.context).setEnabled(false);
        }
    }
}
