/*
 * Launches MainActivity through a Screens helper on a fresh install and follows where the app
 * leads. With no setup, it shows PhoneLayoutActivity with a ready dialog that leads to the first
 * sync, after which a new launch lands on LoginActivity. After a first sync, logging in opens the
 * layout's sale screen. Each test clears the five singletons first, and teardown stops the
 * services Screens started and any back office.
 */
package br.com.torvelio.pdvdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import app.pos.ui.SaleFragment;
import app.sync.DatabaseHelper;
import app.sync.OrderOperations;
import app.sync.PaymentProcessor;
import app.sync.PosSession;
import app.sync.SyncManager;
import br.com.torvelio.pdvdroid.activities.LoginActivity;
import br.com.torvelio.pdvdroid.activities.MainActivity;
import br.com.torvelio.pdvdroid.activities.PhoneLayoutActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.backoffice.BackOfficeServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    private BackOfficeServer backOffice;
    /**
     * Tracks what it launches, so teardown can stop the services those activities started.
     */
    private final Screens screens = new Screens();

    /** Each test is a fresh install. */
    @Before
    public void freshInstall() throws Exception {
        for (Class<?> type : new Class<?>[] {PosSession.class, DatabaseHelper.class, SyncManager.class, PaymentProcessor.class, OrderOperations.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackOffice() {
        System.clearProperty("pdvdroid.registration.url");
        screens.stopServices();
        if (backOffice != null) backOffice.stop();
    }

    private Activity launch() throws Exception {
        // Starts MainActivity the way the launcher does. screens.launch returns the activity that
        // ends up shown, which can be a different one.
        return screens.launch(new Intent(Intent.ACTION_MAIN).setClass(context, MainActivity.class));
    }

    private void startBackOffice() throws Exception {
        // Copies the data files into the temporary folder, so each server starts from the same
        // data.
        for (File file : new File("stubs/test/stubs/backoffice/data").listFiles())
            Files.copy(file.toPath(), new File(folder.getRoot(), file.getName()).toPath());
        backOffice = new BackOfficeServer(folder.getRoot());
    }

    @Test
    public void onAFreshInstallTheSaleScreensReadyDialogLeadsThroughTheSyncTabToTheFirstSyncAndTheLogin() throws Exception {
        startBackOffice();
        Activity shown = launch();
        assertTrue(shown.getClass().getName(), shown instanceof PhoneLayoutActivity);
        // The ready dialog must show both Pronto and Configurar o PDV.
        String ready = Screens.texts(Screens.dialog().getWindow().getDecorView());
        assertTrue(ready, ready.contains("Pronto") && ready.contains("Configurar o PDV"));

        // This overload of firstSync drives the sync from the shown activity and returns the
        // StartSync switch.
        assertTrue(StartApp.firstSync(screens, shown, backOffice).isChecked());

        assertEquals("LOJA TESTE LTDA", PosSession.getInstance(context).getEnterpriseName());
        // Once an enterprise exists, a new launch goes to LoginActivity instead of the setup
        // screen.
        Activity restarted = launch();
        assertTrue(restarted.getClass().getName(), restarted instanceof LoginActivity);
    }

    @Test
    public void afterTheFirstSyncItsUserLogsInAndTheSaleScreenOfTheLayoutOpens() throws Exception {
        startBackOffice();
        StartApp.firstSync(context, backOffice);

        Activity login = launch();
        assertTrue(login.getClass().getName(), login instanceof LoginActivity);
        // logIn fills in the login screen and returns the activity shown afterwards.
        Activity shown = StartApp.logIn(screens, login, "caixa", "1234");

        assertEquals("caixa", PosSession.getInstance(context).getUserName());
        assertTrue("layout 21, portrait: " + shown.getClass().getName(), shown instanceof PhoneLayoutActivity);
        // The first fragment of that activity is the sale screen.
        assertTrue(((PhoneLayoutActivity) shown).getSupportFragmentManager().getFragments().get(0) instanceof SaleFragment);
    }
}
