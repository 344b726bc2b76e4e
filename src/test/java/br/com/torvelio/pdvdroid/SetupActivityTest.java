/*
 * Tests the settings screen's tabs, the login screen and the TEF layout under Robolectric against
 * a back-office stub. Before each test the app's singletons are cleared and the stub starts from a
 * fresh copy of its data in a temporary folder; some tests run the first sync through StartApp
 * before they launch anything. Settings are opened through Screens.launch and a tab is selected;
 * the tab's fragment is then looked up, and its preferences are driven through their change
 * listeners or clicks. The TEF test sends a request to the hardware service over a local socket
 * and reads the screen it updates.
 */
package br.com.torvelio.pdvdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import com.google.android.material.tabs.TabLayout;

import app.pos.ui.ConfigXmlFragment;
import app.pos.ui.HardwarePreferenceFragment;
import app.pos.ui.InfoFragment;
import app.pos.ui.SyncSettingsFragment;
import app.sync.ColumnValue;
import app.sync.DatabaseHelper;
import app.sync.OrderOperations;
import app.sync.PaymentProcessor;
import app.sync.PosSession;
import app.sync.SyncManager;
import br.com.torvelio.pdvdroid.activities.LoginActivity;
import br.com.torvelio.pdvdroid.activities.MainActivity;
import br.com.torvelio.pdvdroid.activities.SetupActivity;
import br.com.torvelio.pdvdroid.activities.TefLayoutActivity;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import stubs.backoffice.BackOfficeServer;

/**
 * Native graphics mode makes Robolectric lay out and draw views with real graphics.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetupActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set in freshInstall to the Robolectric application, whose database and preferences each test
     * reads.
     */
    private Context context;
    private BackOfficeServer backOffice;
    private final Screens screens = new Screens();

    /** Each test is a fresh install. */
    @Before
    public void freshInstall() throws Exception {
        // Setting each class's private static instance field to null makes the next getInstance
        // build a fresh object, so no state from an earlier test carries over.
        for (Class<?> type : new Class<?>[] {PosSession.class, DatabaseHelper.class, SyncManager.class, PaymentProcessor.class, OrderOperations.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        // Copies the stub's data into this test's own folder, so edits made during the test leave
        // the source files as they are.
        for (File file : new File("stubs/test/stubs/backoffice/data").listFiles())
            Files.copy(file.toPath(), new File(folder.getRoot(), file.getName()).toPath());
        // The server is started for every test, including those that never sync, so stop can shut
        // it down without a null check.
        backOffice = new BackOfficeServer(folder.getRoot());
    }

    @After
    public void stop() {
        System.clearProperty("pdvdroid.registration.url");
        // The TEF test sets the service address; clearing it here keeps that setting out of later
        // tests.
        System.clearProperty("pdvdroid.service.address");
        screens.stopServices();
        backOffice.stop();
    }

    /** The settings as the "Settings" command opens them, on the tab of the position given. */
    private SetupActivity settingsOnTab(int position) throws Exception {
        // The cast fails if launching ends on some other screen.
        SetupActivity setup = (SetupActivity) screens.launch(new Intent(context, SetupActivity.class));
        ((TabLayout) setup.findViewById(R.id.tabLayout)).getTabAt(position).select();
        // Idling runs the tab's pending fragment work before the page is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return setup;
    }

    /**
     * Returns the first attached fragment of the type, and fails with its name when there is none.
     */
    private static <T extends Fragment> T page(SetupActivity setup, Class<T> type) {
        for (Fragment fragment : setup.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment)) return type.cast(fragment);
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void eachTabShowsItsPage() throws Exception {
        SetupActivity setup = settingsOnTab(2);
        // Indexed by tab position: 0 sync, 1 layout file, 2 hardware, 3 info.
        Class<?>[] pages = {SyncSettingsFragment.class, ConfigXmlFragment.class, HardwarePreferenceFragment.class, InfoFragment.class};
        // The tabs are visited out of order, so each page is reached from a different one.
        for (int position : new int[] {2, 0, 3, 1}) {
            ((TabLayout) setup.findViewById(R.id.tabLayout)).getTabAt(position).select();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = page(setup, pages[position].asSubclass(Fragment.class));
            // Both the visible hint and a shown view are required, so a page that is attached but
            // hidden fails.
            assertTrue(pages[position].getSimpleName(), shown.getUserVisibleHint() && shown.getView().isShown());
        }
        assertTrue(Screens.texts(page(setup, InfoFragment.class).getView()).contains("Endereço MAC: 000000000000"));
    }

    @Test
    public void theHardwareTabSavesTheScaleProtocol() throws Exception {
        ListPreference protocol = page(settingsOnTab(2), HardwarePreferenceFragment.class).findPreference("balanceProtocol");

        // callChangeListener returns true only when the listener accepts the value; the asserts
        // below check what the listener stored.
        assertTrue(protocol.callChangeListener("2"));

        assertEquals("2", DatabaseHelper.getInstance(context).queryFirstRow("ScaleDevices", "").getAsString("ScaleDevice"));
        assertEquals("Protocolo 2", protocol.getSummary().toString());
    }

    @Test
    public void theSyncTabRunsTheFirstSyncAndTheRestartedAppAsksForTheLogin() throws Exception {
        shadowOf(context.getPackageManager()).removeActivity(new android.content.ComponentName(context, MainActivity.class));
        SyncSettingsFragment sync = page(settingsOnTab(0), SyncSettingsFragment.class);
        ((EditTextPreference) sync.findPreference("server")).callChangeListener(backOffice.getAddress());
        ((EditTextPreference) sync.findPreference("cnpj")).callChangeListener("11222333000181");
        // The click starts the sync with the server and the number the two listeners above just
        // set.
        sync.findPreference("startSync").performClick();
        StartApp.awaitFirstSync(context);
        // the restart clears the task
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;

        // After the sync, launching the main activity must stop at the login screen.
        Activity shown = screens.launch(new Intent(Intent.ACTION_MAIN).setClass(context, MainActivity.class));

        assertTrue(shown.getClass().getName(), shown instanceof LoginActivity);
    }

    @Test
    public void theLayoutXmlTabLoadsTheFilePickedAfterTheAdminPassword() throws Exception {
        StartApp.firstSync(context, backOffice);
        SetupActivity setup = settingsOnTab(1);
        // The load button first asks for the admin password in a dialog.
        setup.findViewById(R.id.btLoadConfigXml).performClick();
        AlertDialog password = (AlertDialog) Screens.dialog();
        // Types into the first text field found in the dialog's views.
        editText(password.getWindow().getDecorView()).setText("admin");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker;
        // the file picker, past the "synchronizing" screen that the sync's end may still start
        do picker = shadowOf(setup).getNextStartedActivityForResult(); while (!Intent.ACTION_CHOOSER.equals(picker.intent.getAction()));
        // The chooser carries the actual GET_CONTENT request in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        File xml = folder.newFile("caixa2.xml");
        String layout = new String(Files.readAllBytes(new File(folder.getRoot(), "layout.xml").toPath()));
        // Writes a copy of the synced layout whose mode is changed from 21 to 23, so loading it
        // can be detected.
        Files.write(xml.toPath(), layout.replace("<Mode>21</Mode>", "<Mode>23</Mode>").getBytes());
        // Gives the activity the picked file's URI as the result of the chooser request.
        shadowOf(setup).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xml)));

        assertEquals(23, PosSession.getInstance(context).getSettings().getLayout().getMode());
        assertEquals("caixa2.xml", context.getSharedPreferences("app.config", 0).getString("ConfigFileName", null));
        // After loading the file the settings screen finishes.
        assertTrue(setup.isFinishing());
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (editText(((ViewGroup) view).getChildAt(i)) != null) return editText(((ViewGroup) view).getChildAt(i));
        return null;
    }

    @Test
    public void loginErrorsShowOnTheirField() throws Exception {
        StartApp.firstSync(context, backOffice);
        Activity login = screens.launch(new Intent(Intent.ACTION_MAIN).setClass(context, MainActivity.class));
        EditText user = login.findViewById(R.id.etUser);
        EditText password = login.findViewById(R.id.etPassword);

        // The right user with a wrong password must mark only the password field.
        StartApp.logIn(screens, login, "caixa", "4321");
        assertEquals(login.getString(R.string.error_incorrect_password), String.valueOf(password.getError()));
        assertNull(user.getError());

        // Each error is cleared before the next attempt, so the null checks see only what that
        // attempt set.
        password.setError(null);
        StartApp.logIn(screens, login, "gerente", "1234");
        assertEquals(login.getString(R.string.error_invalid_username), String.valueOf(user.getError()));

        user.setError(null);
        // Sets the Status of the Users row with IdUser 1 to BLOQUEADO; the next login as caixa
        // must then get the blocked-user error.
        DatabaseHelper.getInstance(context).updateById(1, new ArrayList<>(Collections.singletonList(new ColumnValue("Status", "BLOQUEADO"))), "Users", "IdUser", false);
        StartApp.logIn(screens, login, "caixa", "1234");
        assertEquals(login.getString(R.string.error_user_blocked), String.valueOf(user.getError()));
        assertNull(password.getError());
        // The same login instance must remain on top and not be finishing.
        assertTrue(login == screens.settle() && !login.isFinishing());
    }

    @Test
    public void theTefLayoutShowsTheTefRequestsSentToTheHardwareService() throws Exception {
        System.setProperty("pdvdroid.service.address", "127.0.0.1");
        String layout = new String(Files.readAllBytes(new File(folder.getRoot(), "layout.xml").toPath()));
        // Loads the layout with mode 51 straight into the session, with no sync.
        PosSession.getInstance(context).loadConfig(layout.replace("<Mode>21</Mode>", "<Mode>51</Mode>"));
        Activity tef = screens.launch(new Intent(Intent.ACTION_MAIN).setClass(context, MainActivity.class));
        assertTrue(tef.getClass().getName(), tef instanceof TefLayoutActivity);

        long end = System.currentTimeMillis() + 10000;
        // Retries every 50 ms until the hardware service listens on port 8888, since a
        // ConnectException only means it has not opened yet; the assert stops the wait after 10 s.
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 8888)) {
                // With autoflush on, println sends the whole framed line at once.
                new PrintWriter(socket.getOutputStream(), true).println("ANDROID_START|551|1|Aproxime o cartão|R$ 12,50|00020101|ANDROID_END");
                // Waits until the service answers or closes the connection, so the request has
                // been handled before the socket closes.
                socket.getInputStream().read();
                break;
            } catch (java.net.ConnectException notListeningYet) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
        // Idling runs the screen updates posted to the main looper before they are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Aproxime o cartão", ((TextView) tef.findViewById(R.id.tvTefMessage)).getText().toString());
        assertEquals("R$ 12,50", ((TextView) tef.findViewById(R.id.tvTefValue)).getText().toString());
        assertEquals(View.VISIBLE, tef.findViewById(R.id.ivTefQrCode).getVisibility());
    }
}
