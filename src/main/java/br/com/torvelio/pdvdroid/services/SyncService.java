/*
 * Runs automatic sync with a server from an Android service, along two paths started by each
 * onStartCommand. A worker thread reads the first SyncSettings row. If the table is empty or the
 * row has no Server, it fetches registration config through syncFromServer. Otherwise it may run a
 * day-overdue catch-up, and when StartSync is 1 and Schedule contains BOOT it runs a server
 * handshake, data sync and printer, scale and pin pad config pushes. A Handler on a dedicated
 * HandlerThread polls every 30 s, running syncs whose HH:mm entry matches the current minute and
 * pullData for PULL entries. A failed handshake writes StartSync 0, which turns off both the boot
 * and the scheduled paths.
 */
package br.com.torvelio.pdvdroid.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import br.com.torvelio.pdvdroid.activities.SplashScreenActivity;

import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.registration.RegistrationInfo;
import app.registration.ConfigFetcher;

import app.sync.PosSession;
import app.sync.DialogHelper;
import app.sync.DatabaseHelper;
import app.sync.LogFiles;
import app.sync.SyncManager;
import app.sync.XmlValueReader;

public class SyncService extends Service {
    /**
     * Bound to pollThread's looper and created only once, on the first start; onDestroy clears its
     * queue.
     */
    private Handler handler;
    private HandlerThread pollThread;

    public SyncService() {
    }

    /**
     * Runs the registration check on a new thread, so callers (the start worker, the polling
     * thread or autoSyncIfDue) return at once. Nothing joins or stops that thread.
     */
    private void syncFromServer() {
        new Thread() {
            public void run() {
                // The same macAddress is passed to the fetcher and later to configureAutoSync in
                // the callback.
                String macAddress = PosSession.getInstance(SyncService.this).getMacAddress();
                ConfigFetcher fetcher = new ConfigFetcher(
                        SyncService.this,
                        macAddress,
                        "PDVdroid2",
                        1);

                // The serial is the license key of configs.xml when the license holds, else "".
                String serial = PosSession.getInstance(SyncService.this).isLoaded() ?
                        XmlValueReader.selectValue(SyncService.this, "CONFIG/KEY", PosSession.getInstance(SyncService.this).getToken()).toUpperCase() :
                        "";

                // Only a non-null config passed to onRegistered changes anything. Every other
                // outcome, including a null config, only logs or does nothing.
                fetcher.checkRegistration(serial, new ConfigFetcher.RegistrationListener() {
                    @Override
                    public void onRegistered(RegistrationInfo config) {
                        if (config != null) {
                            // A new SyncManager is built here, whereas the other sync paths use
                            // SyncManager.getInstance.
                            SyncManager syncManager = new SyncManager(SyncService.this);
                            syncManager.configureAutoSync(macAddress, config, false);
                        }
                    }

                    @Override
                    public void onConfigError() {
                        LogFiles.logSync(SyncService.this, "Auto sync configuration error. Unable to get config.");
                    }

                    @Override
                    public void onRegistrationError(Exception e) {
                        LogFiles.logSync(SyncService.this, String.format("Auto sync configuration error: %s.", e.getMessage()));
                    }

                    @Override
                    public void onTaxNumberMismatch(String tin) {
                        LogFiles.logSync(SyncService.this, String.format("Auto sync configuration error. TaxNumber mismatch. Expected: %s.", tin));
                    }
                });
            }
        }.start();
    }

    /**
     * Starts syncFromServer only when StartSync is 0 and LastSync parses and lies at least one
     * whole day away. For example, a LastSync 23 h 59 min ago truncates to 0 days and does
     * nothing, while one exactly 24 h ago gives 1 and triggers a sync.
     */
    private void autoSyncIfDue(ContentValues syncSettings) {

        // Null settings are ignored.
        if (syncSettings == null) return;

        // The outer catch also covers a missing StartSync, where getAsInteger returns null and
        // unboxing it to int throws.
        try{
        int startSync = syncSettings.getAsInteger("StartSync");
        String lastSyncStr = syncSettings.getAsString("LastSync");
        Date lastSyncDate = null;

        // An empty value or "0" marks that no sync has happened; lastSyncDate then stays null and
        // no sync is started.
        if ((lastSyncStr != null) && (!lastSyncStr.isEmpty()) && (!lastSyncStr.equals("0"))) {
            try {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                lastSyncDate = dateFormat.parse(lastSyncStr);
            } catch (Exception e) {
                // An unparseable date is swallowed and likewise leaves lastSyncDate null.
                e.printStackTrace();
            }
        }

        if ((lastSyncDate != null) && (startSync == 0)) {
            long now = new Date(System.currentTimeMillis()).getTime();
            // The absolute value makes a LastSync in the future count the same as one in the past.
            long diff = Math.abs(now - lastSyncDate.getTime());
            // Despite its name, diffSeconds holds whole days, truncated toward zero.
            long diffSeconds = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            if (diffSeconds >= 1) {
                syncFromServer();
            }
        }

    } catch (Exception e){e.printStackTrace();}
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through start requests.
        return null;
    }

    @Override
    public void onDestroy() {
        // Drops any pending polling ticks and then stops the polling looper. Threads started by
        // onStartCommand or syncFromServer are not stopped here.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (pollThread != null) {
            pollThread.quit();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs the database reads and network handshake on a worker thread, so onStartCommand
        // returns without blocking.
        Thread thread = new Thread() {
            public void run() {

                DatabaseHelper database = DatabaseHelper.getInstance(SyncService.this);
                // Only the first returned row is used as the settings.
                ArrayList<ContentValues> syncSettingsList = database.queryRows("SyncSettings", "");

                if( syncSettingsList.size() > 0 ) {
                    ContentValues settings = syncSettingsList.get(0);
                    // A row without Server falls through to the registration fetch, the same as an
                    // empty table does.
                    if (settings != null && settings.getAsString("Server") != null) {
                            // autoSyncIfDue acts only when StartSync is 0, while the branch below
                            // needs StartSync 1, so on this snapshot at most one of them proceeds.
                            autoSyncIfDue(settings);
                            // Stays 0 until the handshake succeeds, and decides below whether an
                            // exception still allows the config pushes.
                            int boot = 0;
                            if (settings.getAsInteger("StartSync") == 1) {
                                String schedule = settings.getAsString("Schedule");

                                if ((schedule != null) && (!schedule.isEmpty())) {
                                    SyncManager syncManager = SyncManager.getInstance(SyncService.this);

                                    // The BOOT match is case-insensitive; time entries in the same
                                    // Schedule are left to the polling runnable.
                                    if (schedule.toUpperCase().contains("BOOT")) {

                                        Date now = new Date(System.currentTimeMillis());
                                        Date lastSyncDate = null;

                                        try {
                                            String lastSyncStr = settings.getAsString("LastSync");
                                            if ((lastSyncStr != null) && (!lastSyncStr.isEmpty()) && (!lastSyncStr.equals("0"))) {
                                                try {
                                                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                                    lastSyncDate = dateFormat.parse(lastSyncStr);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            if (lastSyncDate != null) {
                                                long diff = Math.abs(now.getTime() - lastSyncDate.getTime());
                                                long diffSeconds = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
                                                // A sync less than one whole minute ago (59 s
                                                // truncates to 0) skips the boot sync and the config
                                                // pushes entirely.
                                                if (diffSeconds < 1) {
                                                    return;
                                                }
                                            }

                                            // An empty result means no connection. Otherwise the
                                            // result is parsed as a numeric code, and a
                                            // non-numeric result throws NumberFormatException into
                                            // the catch below, where boot is still 0.
                                            String result = syncManager.resolveServer("", 0);
                                            if (result.isEmpty()) {
                                                LogFiles.logSync(SyncService.this, "Error! Unable to connect to server.");
                                                PosSession.getInstance(SyncService.this).saveSyncSettings("StartSync", "0");
                                                return;
                                            } else {

                                                int serverResult = Integer.parseInt(result);
                                                // 31 is the sync version expected from the server
                                                if (serverResult != 31) {
                                                    // Any other non-31 code, such as 0 or -2, logs
                                                    // nothing but still resets StartSync.
                                                    if (serverResult > 0) {
                                                        LogFiles.logSync(SyncService.this, "Error! The client and the server sync versions are not the same.");
                                                    } else if (serverResult == -1) {
                                                        LogFiles.logSync(SyncService.this, "Error! The sync feature is not available on the remote server. Non proprietary version detected.");
                                                    } else if (serverResult == -3) {
                                                        LogFiles.logSync(SyncService.this, "Error! PDVdroid has a different date/time from the server.");
                                                    } else if (serverResult == -4) {
                                                        LogFiles.logSync(SyncService.this, "The app is locked on the remote server. Synchronization will not work.");
                                                    }

                                                    // With StartSync at 0, later boot and scheduled runs
                                                    // skip syncing, and autoSyncIfDue becomes eligible
                                                    // on later reads.
                                                    PosSession.getInstance(SyncService.this).saveSyncSettings("StartSync", "0");
                                                    return;
                                                }

                                                // From here on, an exception no longer prevents the
                                                // printer, scale and pin pad pushes after the catch.
                                                boot = 1;

                                                Intent it = new Intent(SyncService.this, SplashScreenActivity.class);
                                                // Starting an activity from a Service context
                                                // requires FLAG_ACTIVITY_NEW_TASK.
                                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(it);

                                                if( SplashScreenActivity.currentActivity != null ) {
                                                    DialogHelper.showMessage("SyncService", "SplashScreen hide", 2);
                                                    SplashScreenActivity.setForceHide(false);
                                                }

                                                // Waits one second after launching the splash screen
                                                // before counting rows; an interrupt is only
                                                // printed.
                                                try{ Thread.sleep(1000); } catch(Exception ex){ ex.printStackTrace(); }

                                                int enterprisesCount = database.countRows("Enterprises");

                                                // Upload runs when there are no Enterprises rows, or
                                                // when there are some and syncData(false) returns
                                                // true; a false result skips the upload.
                                                if( (enterprisesCount <=0) || ((enterprisesCount >0) && (syncManager.syncData(false))) ) {
                                                    syncManager.uploadData(false, false, false, false, 0);
                                                }
                                            }
                                        }
                                        catch (Exception e){
                                            e.printStackTrace();
                                            // A failure before the handshake succeeded ends the
                                            // worker without pushing configs. After it succeeded,
                                            // execution falls through to the pushes.
                                            if(boot == 0){
                                                return;
                                            }
                                        }

                                        // Reached only on the BOOT path after a successful
                                        // handshake, whether or not the data sync then threw.
                                        PosSession.getInstance(SyncService.this).sendPrinterConfig();
                                        PosSession.getInstance(SyncService.this).sendScaleConfig();
                                        PosSession.getInstance(SyncService.this).sendPinPadConfig(true, false);
                                    }
                                }
                            }
                    }
                    else {
                        syncFromServer();
                    }
                }
                else {
                    syncFromServer();
                }
            }
        };

        thread.start();

        // The Handler binds to the looper of a dedicated polling thread, so each tick of r runs
        // there and not on the thread running onStartCommand or the worker thread above.
        if (pollThread == null) {
            pollThread = new HandlerThread("SyncService");
            pollThread.start();
            handler = new Handler(pollThread.getLooper());
        }
        // One polling tick. It rereads the first SyncSettings row each time, so changes to
        // settings take effect on the next tick.
        final Runnable r = new Runnable() {
            public void run() {

                DatabaseHelper database = DatabaseHelper.getInstance(SyncService.this);
                ArrayList<ContentValues> syncSettingsList = database.queryRows("SyncSettings", "");

                if( syncSettingsList.size() > 0 ) {

                    ContentValues settings = syncSettingsList.get(0);

                    // Runs on every tick before the null check, which is fine because
                    // autoSyncIfDue handles null itself.
                    autoSyncIfDue(settings);

                    if( settings != null ) {

                        // Schedule entries are read as HH:mm; only hour and minute are compared
                        // later.
                        DateFormat df=new SimpleDateFormat("HH:mm");

                        if (settings.getAsInteger("StartSync") == 1) {
                            String schedule = settings.getAsString("Schedule");

                            if( (schedule != null) && (!schedule.isEmpty()) ) {

                                SyncManager syncManager = SyncManager.getInstance(SyncService.this);

                                // For example, "BOOT;08:30;PULL;18:00" becomes ";08:30;PULL;18:00"
                                // and splits into "", "08:30", "PULL" and "18:00". The empty first
                                // entry is skipped below.
                                String[] times = schedule.toUpperCase().replace("BOOT", "").split(";");

                                try{

                                    database = DatabaseHelper.getInstance(SyncService.this);

                                    Date now = new Date(System.currentTimeMillis());
                                    Date lastSyncDate = null;

                                    String lastSyncStr = settings.getAsString("LastSync");

                                    if( (lastSyncStr != null) && (!lastSyncStr.isEmpty()) && (!lastSyncStr.equals("0")) ) {

                                        try{
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                            lastSyncDate = dateFormat.parse(lastSyncStr);
                                        }
                                        catch(Exception e){
                                            e.printStackTrace();
                                        }
                                    }

                                    if(lastSyncDate != null) {
                                        long diff = Math.abs(now.getTime() - lastSyncDate.getTime());
                                        long diffSeconds = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
                                        // This early return needs its own postDelayed, since it
                                        // bypasses the reschedule at the end of run and the loop
                                        // would otherwise stop. It skips PULL entries too.
                                        if (diffSeconds < 1) {
                                            handler.postDelayed(this, 30000);
                                            return;
                                        }
                                    }

                                    for (String timeStr : times) {

                                        if( !timeStr.isEmpty() ) {

                                            // A PULL entry has no time, so pullData runs on every
                                            // tick that gets this far, roughly every 30 s.
                                            if( timeStr.toUpperCase().equals("PULL") ){
                                                LogFiles.logSync(SyncService.this, "PULL");
                                                syncManager.pullData();
                                            }
                                            else {

                                                // A malformed entry throws ParseException, which
                                                // ends the loop for this tick, so entries after it
                                                // are not processed until the next tick.
                                                Date time = df.parse(timeStr);
                                                Time timeOfDay = new Time(time.getTime());
                                                Time nowTime = new Time(now.getTime());

                                                // Matches on any tick that falls within the entry's
                                                // minute, using local hours and minutes. For
                                                // "08:30", that is any tick from 08:30:00 to
                                                // 08:30:59.
                                                if ((nowTime.getHours() == timeOfDay.getHours()) && (nowTime.getMinutes() == timeOfDay.getMinutes())) {

                                                    // This is the same handshake as the boot path, but a
                                                    // failure here does not return. The remaining
                                                    // entries in this tick are still processed with the
                                                    // old settings snapshot.
                                                    String result = syncManager.resolveServer("", 0);
                                                    if( result.isEmpty() ) {
                                                        LogFiles.logSync(SyncService.this, "Error! Unable to connect to server.");
                                                        PosSession.getInstance(SyncService.this).saveSyncSettings("StartSync", "0");
                                                    }
                                                    else {
                                                        int serverResult = Integer.parseInt(result);
                                                        // The same expected code, 31, as the boot path; only
                                                        // that value allows the data sync.
                                                        if(serverResult == 31) {

                                                            int enterprisesCount = database.countRows("Enterprises");

                                                            if( (enterprisesCount <=0) || ((enterprisesCount >0) && (syncManager.syncData(false))) ) {
                                                                syncManager.uploadData(false, false, false, false, 0);
                                                            }
                                                        }
                                                        else {
                                                            if( serverResult > 0 ) {
                                                                LogFiles.logSync(SyncService.this, "Error! The client and the server sync versions are not the same.");
                                                            }
                                                            else if( serverResult == -1 ) {
                                                                LogFiles.logSync(SyncService.this, "Error! The sync feature is not available on the remote server. Non proprietary version detected.");
                                                            }
                                                            else if( serverResult == -3 ) {
                                                                LogFiles.logSync(SyncService.this, "Error! PDVdroid has a different date/time from the server.");
                                                            }
                                                            else if( serverResult == -4 ) {
                                                                LogFiles.logSync(SyncService.this, "The app is locked on the remote server. Synchronization will not work.");
                                                            }

                                                            // The reset applies from the next tick, when the
                                                            // rows are reread.
                                                            PosSession.getInstance(SyncService.this).saveSyncSettings("StartSync", "0");
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                catch (Exception e){
                                    // Exceptions are swallowed so the tick still reaches the
                                    // reschedule below.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                // The runnable requeues itself, so polling continues until the handler's callbacks
                // are removed, either by a new start or by onDestroy.
                handler.postDelayed(this, 30000);
            }
        };

        // The first scheduled check runs 30 s after start, not immediately. A new start replaces
        // the pending loop on the polling thread itself, so only one loop stays queued.
        handler.post(new Runnable() {
            public void run() {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(r, 30000);
            }
        });

        // After the system kills the service, it is not recreated unless new start intents are
        // pending.
        return Service.START_NOT_STICKY;
    }
}
