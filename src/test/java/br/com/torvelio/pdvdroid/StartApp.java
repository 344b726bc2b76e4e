package br.com.torvelio.pdvdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.SwitchPreferenceCompat;

import app.pos.ui.SyncSettingsFragment;
import app.sync.DatabaseHelper;
import br.com.torvelio.pdvdroid.activities.LoginActivity;
import br.com.torvelio.pdvdroid.activities.MainActivity;
import br.com.torvelio.pdvdroid.activities.SetupActivity;
import br.com.torvelio.pdvdroid.activities.SplashScreenActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.backoffice.BackOfficeServer;

/**
 * "Starts the program": launches the manifest's MAIN/LAUNCHER activity under Robolectric, follows
 * the screens it opens, prints the one that shows with its texts and saves its window to
 * target/screenshots/app.png. Not named *Test, so a plain `mvn test` skips it: `mvn -B test -Pstart`.
 * With -Dstart.backoffice=true it first starts the back office's stand-in, runs the first sync
 * against it and logs in its user (-Dstart.user, -Dstart.password).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        String launcher = found.get(0).activityInfo.name;
        BackOfficeServer backOffice = null;
        if (Boolean.getBoolean("start.backoffice")) {
            File data = Files.createTempDirectory("backoffice").toFile();
            for (File file : new File("stubs/test/stubs/backoffice/data").listFiles())
                Files.copy(file.toPath(), new File(data, file.getName()).toPath());
            backOffice = new BackOfficeServer(data);
            firstSync(context, backOffice);
        }
        System.out.println("StartApp: launching " + launcher);
        Screens screens = new Screens();
        Activity shown = screens.launch(new Intent(main).setClassName(context, launcher));
        // the "synchronizing" screen shows while the sync that the start runs lasts
        long end = System.currentTimeMillis() + 60000;
        while (shown instanceof SplashScreenActivity && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shown = screens.settle();
        }
        if (backOffice != null && shown instanceof LoginActivity) {
            System.out.println("StartApp: logging in on " + shown.getClass().getName());
            shown = logIn(screens, shown, System.getProperty("start.user", "caixa"), System.getProperty("start.password", "1234"));
        }
        System.out.println("StartApp: shows " + shown.getClass().getName() + "\n" + Screens.texts(shown.getWindow().getDecorView()));
        if (Screens.dialog() != null)
            System.out.println("StartApp: with the dialog\n" + Screens.texts(Screens.dialog().getWindow().getDecorView()));
        File png = Screens.save(shown, new File("target/screenshots/app.png"));
        System.out.println("StartApp: screenshot " + png.getAbsolutePath());
        screens.stopServices();
        if (backOffice != null) backOffice.stop();
    }

    /**
     * Runs the main looper until the first sync has stored its date. The sync swaps the database
     * under it (the upload round trip), and a read then may find it closed or the row missing: it reads again.
     */
    public static void awaitFirstSync(Context context) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                ContentValues settings = DatabaseHelper.getInstance(context).queryFirstRow("SyncSettings", "");
                if (settings != null && settings.getAsString("LastSync") != null) return;
            } catch (IllegalStateException closed) {
                // the database is being swapped
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("the first sync did not end");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** The login screen's fields filled and its button pressed: the screen that shows then. */
    static Activity logIn(Screens screens, Activity login, String user, String password) throws Exception {
        ((EditText) login.findViewById(R.id.etUser)).setText(user);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.rlLogin).performClick();
        return screens.settle();
    }

    /**
     * The first sync as a user runs it on a fresh install (firstSync from the launcher's screen on),
     * the launcher opened by screens of its own, whose services stop after it.
     */
    public static SwitchPreferenceCompat firstSync(Context context, BackOfficeServer backOffice) throws Exception {
        Screens screens = new Screens();
        try {
            return firstSync(screens, screens.launch(new Intent(Intent.ACTION_MAIN).setClass(context, MainActivity.class)), backOffice);
        } finally {
            screens.stopServices();
        }
    }

    /**
     * From the sale screen that the launcher opens on a fresh install: its "Pronto" dialog's
     * "Configurar o PDV" opens the settings on their sync tab, where the back office's address, the
     * enterprise's CNPJ and the switch (returned) start the first sync; then waits for it
     * (awaitFirstSync). The launcher is taken out of the package first: the app's restart after its
     * first sync (SyncManager.restartApp) would end the JVM; the launch that follows stands for it.
     */
    static SwitchPreferenceCompat firstSync(Screens screens, Activity sale, BackOfficeServer backOffice) throws Exception {
        Context context = sale.getApplicationContext();
        Dialog ready = Screens.dialog();
        withText(ready.getWindow().getDecorView(), "Configurar o PDV").performClick();
        ready.findViewById(android.R.id.button1).performClick();
        SetupActivity setup = (SetupActivity) screens.settle();
        SyncSettingsFragment page = null;
        for (Fragment fragment : setup.getSupportFragmentManager().getFragments())
            if (fragment instanceof SyncSettingsFragment) page = (SyncSettingsFragment) fragment;
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName(context, MainActivity.class));
        System.setProperty("pdvdroid.registration.url", backOffice.getUrl());
        ((EditTextPreference) page.findPreference("server")).callChangeListener(backOffice.getAddress());
        ((EditTextPreference) page.findPreference("cnpj")).callChangeListener("11222333000181");
        SwitchPreferenceCompat startSync = page.findPreference("startSync");
        startSync.performClick();
        awaitFirstSync(context);
        // the restart clears the task: the screens the sync opened go with it
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        return startSync;
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = withText(((ViewGroup) view).getChildAt(i), text);
        return found;
    }
}
