/*
 * Runs the first sync, sales, shop orders and the sync service against a local back office server.
 * The server works on per-test copies of its data files and is reached through the
 * pdvdroid.registration.url property. Each test clears five singletons by reflection and removes
 * MainActivity from the package manager. The sale and order tests push their records with
 * syncData(false), then read what the back office received for each table.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import androidx.preference.SwitchPreferenceCompat;

import app.registration.ConfigFetcher;
import br.com.torvelio.pdvdroid.StartApp;
import br.com.torvelio.pdvdroid.activities.MainActivity;
import br.com.torvelio.pdvdroid.services.SyncService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.backoffice.BackOfficeServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncManagerTest {

    /**
     * Gives each test's server its own copy of the data, so one test's changes never reach the
     * next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private BackOfficeServer backOffice;
    private Context context;

    /** Each test is a fresh install, with a back office of its own. */
    @Before
    public void freshInstall() throws Exception {
        // All five classes keep a static instance. Nulling each one makes getInstance rebuild it
        // from the empty database of this test.
        for (Class<?> type : new Class<?>[] {PosSession.class, DatabaseHelper.class, SyncManager.class, PaymentProcessor.class, OrderOperations.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        // no launcher, so the restart that follows the first sync (SyncManager.restartApp) ends no test JVM
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName(context, MainActivity.class));
        // Copies every file of the data directory, resolved from the tests' working directory, so
        // each server starts from the same data.
        for (File file : new File("stubs/test/stubs/backoffice/data").listFiles())
            Files.copy(file.toPath(), new File(folder.getRoot(), file.getName()).toPath());
        backOffice = new BackOfficeServer(folder.getRoot());
        // Set once the server is running and its URL is known, so the app's registration calls
        // reach it.
        System.setProperty("pdvdroid.registration.url", backOffice.getUrl());
    }

    @After
    public void stopBackOffice() {
        // Cleared and stopped after every test, because the next test starts a server of its own.
        System.clearProperty("pdvdroid.registration.url");
        backOffice.stop();
    }

    @Test
    public void firstSyncFillsTheEnterpriseUsersAndProductsAndItsUserLogsIn() throws Exception {
        // firstSync returns the StartSync switch. Being checked matches StartSync 1 in
        // SyncSettings below.
        SwitchPreferenceCompat startSync = StartApp.firstSync(context, backOffice);

        assertTrue(startSync.isChecked());
        PosSession session = PosSession.getInstance(context);
        assertEquals("LOJA TESTE LTDA", session.getEnterpriseName());
        assertEquals(2, session.getProducts().size());
        assertEquals(3, session.getPaymentConditions().size());
        // Although the enterprise, products and payment conditions are filled, isLoaded stays
        // false. The assertion message ties this to the licence.
        assertFalse("runs behind the licence", session.isLoaded());
        ContentValues settings = DatabaseHelper.getInstance(context).queryFirstRow("SyncSettings", "");
        assertEquals(1, (int) settings.getAsInteger("StartSync"));
        assertEquals(1, (int) settings.getAsInteger("PosSeries"));
        assertEquals("LOJA TESTE", DatabaseHelper.getInstance(context).queryFirstRow("Settings", "").getAsString("MainWindowText"));

        // The synced user logs in by name with the password from the back office data.
        assertTrue(session.authenticate("caixa", "1234"));
        assertEquals("caixa", session.getUserName());
    }

    /** Two of the back office's coffee, as the sale screens add them. */
    private static SaleItem twoCoffees() {
        // The total is quantity times unit price: 2 × 12.5 = 25. The CFOP is 5102.
        SaleItem item = new SaleItem();
        item.setCode("7");
        item.setDescription("CAFE TORRADO 500G");
        item.setQuantity(2);
        item.setUnitPrice(12.5);
        item.setTotalPrice(25);
        item.setCfop(5102);
        return item;
    }

    @Test
    public void cashSaleInDemoModeIsStoredPrintedAndSentBySyncIn() throws Exception {
        StartApp.firstSync(context, backOffice);
        PosSession session = PosSession.getInstance(context);
        session.authenticate("caixa@loja.example", "1234");
        // The back office data puts the session in DEMO mode, the case this test covers.
        assertEquals(PosConstants.ServerMode.DEMO.getCode(), session.getOperationMode());
        // sales are sent when stamped after the last sync, to the second
        Thread.sleep(1000);

        // initializeSale creates the sale that getSale returns. Items added to its list become the
        // sale's items.
        session.initializeSale();
        SaleDocument sale = session.getSale();
        sale.getItems().add(twoCoffees());
        // Payment condition 1 is paid with 30 against a total of 25. The stored POS row keeps both
        // figures.
        sale.setPayment(1);
        sale.setPaid(30);
        PaymentProcessor processor = PaymentProcessor.getInstance(context);
        // Returns true once the sale has been stored, which the POS and POSProducts rows below
        // confirm.
        assertTrue(processor.processSaleOrGiftOperation(true, session.getOperationMode()));
        // beginPrint, addCurrentPrint and printReceipts run in that order. The receipt ends up as
        // one PNG under filesDir/printer.
        processor.beginPrint();
        processor.addCurrentPrint("");
        processor.printReceipts();

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        ContentValues pos = db.queryFirstRow("POS", "");
        assertEquals(25, pos.getAsDouble("Total"), 0);
        assertEquals(30, pos.getAsDouble("Paid"), 0);
        assertEquals(9000, (int) pos.getAsInteger("Status"));
        assertEquals("7", db.queryFirstRow("POSProducts", "").getAsString("Code"));
        String[] prints = new File(context.getFilesDir(), "printer").list();
        assertEquals(1, prints.length);
        // File name: PRINT, then 17 digits, then _0, then anything, ending in .png.
        assertTrue(prints[0], prints[0].matches("PRINT\\d{17}_0.*\\.png"));

        // The last record received for POS carries the sale's total and code. The last record for
        // POSProducts carries the coffee's code.
        assertTrue(SyncManager.getInstance(context).syncData(false));
        List<Map<String, Object>> sent = backOffice.received("POS");
        assertEquals(25.0, sent.get(sent.size() - 1).get("Total"));
        assertEquals(pos.getAsString("Code"), sent.get(sent.size() - 1).get("Code"));
        List<Map<String, Object>> items = backOffice.received("POSProducts");
        assertEquals("7", items.get(items.size() - 1).get("Code"));
    }

    @Test
    public void shopOrderIsStoredAndSentBySyncInWithItsProducts() throws Exception {
        StartApp.firstSync(context, backOffice);
        PosSession session = PosSession.getInstance(context);
        session.authenticate("caixa@loja.example", "1234");
        // orders are sent when stamped after the last sync, to the second
        Thread.sleep(1000);

        session.initializeSale();
        session.getSale().getItems().add(twoCoffees());
        // saveOrder stores the sale as a shop order. The first order's code is nine digits with
        // leading zeros, 000000001.
        assertTrue(PaymentProcessor.getInstance(context).saveOrder());

        assertTrue(SyncManager.getInstance(context).syncData(false));
        List<Map<String, Object>> orders = backOffice.received("ShOrders");
        assertEquals("000000001", orders.get(orders.size() - 1).get("Code"));
        Map<String, Object> product = backOffice.received("ShOrderProducts").get(0);
        assertEquals("7", product.get("Code"));
        // the product's extra value and percentage, under the names of their columns
        assertEquals(0.0, product.get("AdditionUser"));
        assertEquals(0.0, product.get("AdditionUserPercentage"));
    }

    @Test
    public void syncServiceConfiguresARegisteredDeviceAndRunsItsFirstSync() throws Exception {
        PosSession session = PosSession.getInstance(context);
        // Registers the device's MAC address, so the service finds the device when it first
        // contacts the back office.
        backOffice.register(session.getMacAddress());
        // the app's start has loaded its layout
        session.loadConfig(null);

        // create and startCommand run the service's lifecycle. The sync it starts finishes
        // asynchronously, so the loop below waits for it.
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);

        // Polls for up to 60 seconds until the first sync sets the enterprise. Each pass idles the
        // main looper so posted callbacks run.
        long end = System.currentTimeMillis() + 60000;
        while (session.getEnterprise() == null) {
            assertTrue("the automatic sync ends", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        ContentValues settings = DatabaseHelper.getInstance(context).queryFirstRow("SyncSettings", "");
        // The service stored the back office address, the enterprise number, the BOOT;PULL
        // schedule and StartSync 1, and the products arrived.
        assertEquals(backOffice.getAddress(), settings.getAsString("Server"));
        assertEquals("11222333000181", settings.getAsString("Number"));
        assertEquals("BOOT;PULL", settings.getAsString("Schedule"));
        assertEquals(1, (int) settings.getAsInteger("StartSync"));
        assertEquals(2, session.getProducts().size());
        // A fresh ConfigFetcher for the same MAC address confirms that the back office keeps the
        // device registered.
        assertTrue(new ConfigFetcher(context, session.getMacAddress(), "PDVdroid2", 1).isRegistered());
    }
}
