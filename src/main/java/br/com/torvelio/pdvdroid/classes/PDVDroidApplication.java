/*
 * Remembers which activity is in front by registering lifecycle callbacks once in onCreate. The
 * field is set on every resume and cleared only when that same activity is destroyed, so
 * getCurrentActivity returns null before the first resume and after the front activity goes away.
 */
package br.com.torvelio.pdvdroid.classes;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The app's Application: it keeps the activity that is in front, so that code without an activity
 * of its own (a sync finishing) can reach it.
 */
public class PDVDroidApplication extends Application {

    /**
     * Stays set while the activity is paused or stopped. Only a resume of another activity or the
     * destruction of this one replaces it.
     */
    private Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // A newer activity can resume before the old one is destroyed. The identity check
                // keeps the newer one instead of wiping it.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
