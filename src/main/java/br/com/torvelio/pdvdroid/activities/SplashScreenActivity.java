package br.com.torvelio.pdvdroid.activities;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import br.com.torvelio.pdvdroid.R;

/**
 * The "synchronizing" screen shown over the app while a sync runs. The sync code starts it and
 * finishes the one in currentActivity when the sync ends. Back closes it only once a sync has
 * marked it to be hidden (setForceHide(true)); during a sync (false) Back is ignored.
 */
public class SplashScreenActivity extends AppCompatActivity {

    public static Activity currentActivity;

    private static boolean forceHide;

    public static void setForceHide(boolean hide) {
        forceHide = hide;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        currentActivity = this;
    }

    @Override
    public void onBackPressed() {
        if (forceHide) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }
}
