package br.com.torvelio.pdvdroid.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ReceiptData;
import br.com.torvelio.pdvdroid.services.HardwareService;
import br.com.torvelio.pdvdroid.services.SyncService;

/**
 * The launcher. It loads the configuration, starts the hardware and sync services and opens the
 * sale screen that the configured screen layout names; that screen finishes it once it is set up.
 * A fresh install opens it too (the default configuration's layout), where its first-start dialog
 * leads to the sync settings.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity
{
    public static Activity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        currentActivity = this;

        // The configuration is loaded (from the settings tables, or the default one on a fresh
        // install) before SyncService starts a sync that reads it.
        PosSession session = PosSession.getInstance(this);
        session.loadConfig(null);
        ReceiptData settings = session.getSettings();
        // An install that counts as logged in (a fresh one: no users) gets the lists and the sale
        // that a login finds loaded by the last sync.
        if (session.isLoggedIn()) {
            session.loadOrganizations();
            session.loadGroups();
            session.loadProducts();
            session.initializeSale();
        }

        // A service that already runs (the app opened again) is not started a second time.
        if (!isServiceRunning(HardwareService.class.getName())) {
            startService(new Intent(this, HardwareService.class));
        }
        if (!isServiceRunning(SyncService.class.getName())) {
            startService(new Intent(this, SyncService.class));
        }

        // The layout's Mode is the screen layout code.
        int layout = settings.getLayout().getMode();
        Intent intent;
        if (layout == PosConstants.ScreenLayout.TEF.getCode()) {
            intent = new Intent(this, TefLayoutActivity.class);
        } else if (layout == PosConstants.ScreenLayout.SELFCHECKOUT.getCode()) {
            intent = new Intent(this, SelfCheckoutActivity.class);
        } else if (layout == PosConstants.ScreenLayout.SIMPLE_SELF_CHECKOUT.getCode()) {
            intent = new Intent(this, SimpleSelfCheckoutActivity.class);
        } else if (layout == PosConstants.ScreenLayout.LANDSCAPE.getCode()
                || layout == PosConstants.ScreenLayout.LANDSCAPE_KEYBOARD.getCode()
                || layout == PosConstants.ScreenLayout.LANDSCAPE_BARCODE.getCode()
                || layout == PosConstants.ScreenLayout.LANDSCAPE_BARCODE_KEYBOARD.getCode()) {
            intent = new Intent(this, LandscapeLayoutActivity.class);
        } else {
            intent = new Intent(this, PhoneLayoutActivity.class);
        }
        startActivity(intent);
    }

    private boolean isServiceRunning(String targetName)
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (targetName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy()
    {
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }
}
