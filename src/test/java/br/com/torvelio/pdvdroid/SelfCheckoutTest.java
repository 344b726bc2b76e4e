/*
 * Runs the self-checkout screens end to end under Robolectric against a local back-office stub.
 * Each test clears the app's singletons, copies the stub's data into a temporary folder, rewrites
 * the layout and data there, runs the first sync, launches the main activity through Screens and
 * logs in. Barcodes are typed as key events, dialog buttons are found by their label and clicked,
 * and Screens.settle follows each step so that started activities and services exist before
 * anything is asserted. Results are read from the session's sale, the POS tables, the hardware
 * service's log, toasts and the texts of the shown views.
 */
package br.com.torvelio.pdvdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import app.sync.DatabaseHelper;
import app.sync.OrderOperations;
import app.sync.PaymentProcessor;
import app.sync.PosSession;
import app.sync.SyncManager;
import br.com.torvelio.pdvdroid.activities.MainActivity;
import br.com.torvelio.pdvdroid.activities.SelfCheckoutActivity;
import br.com.torvelio.pdvdroid.activities.SimpleSelfCheckoutActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.backoffice.BackOfficeServer;

/**
 * Native graphics mode makes Robolectric measure and draw views with real graphics instead of its
 * stubbed ones.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfCheckoutTest {

    /**
     * JUnit gives each test a new empty folder and deletes it afterwards, so the data edits never
     * reach the stub's own files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    /**
     * Stays null until kiosk starts the server, which is why the cleanup checks it.
     */
    private BackOfficeServer backOffice;
    /**
     * Holds this test's activity stack and the services its screens started; stopServices relies
     * on the same instance.
     */
    private final Screens screens = new Screens();

    @Before
    public void freshInstall() throws Exception {
        // Each of these five classes keeps its single instance in a private static field named
        // instance; setting it to null makes the next getInstance build a fresh one, so no
        // session, database or sync state from an earlier test in the same JVM carries over.
        for (Class<?> type : new Class<?>[] {PosSession.class, DatabaseHelper.class, SyncManager.class, PaymentProcessor.class, OrderOperations.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackOffice() {
        // Clears the registration URL property so that no value set during a test can reach the
        // next one.
        System.clearProperty("pdvdroid.registration.url");
        // Destroys every service the screens built, such as the one that writes the print log, so
        // that none keeps running after the test.
        screens.stopServices();
        // The server is null when a test failed before kiosk created it.
        if (backOffice != null) backOffice.stop();
    }

    /**
     * The back office's layout made a kiosk of the given mode (product tiles, a dialog close timer,
     * a pay button, the item dialog's Ok and + and a cash button) with the given edits (pairs of a
     * text and what replaces it, in the layout and the data); its first sync, the launch and the login.
     */
    private Activity kiosk(int mode, String... edits) throws Exception {
        // The path is resolved against the working directory; copying into the fresh folder never
        // meets an existing file.
        for (File file : new File("stubs/test/stubs/backoffice/data").listFiles())
            Files.copy(file.toPath(), new File(folder.getRoot(), file.getName()).toPath());
        File layout = new File(folder.getRoot(), "layout.xml");
        // Three replacements build the kiosk: the Mode element takes the given mode plus the
        // product-button mode, a 10 s dialog close timer and two 60-high buttons; the main window
        // gains a Pagar button; item and payment dialogs are appended before the root closes. For
        // kiosk(41), <Mode>21</Mode> becomes <Mode>41</Mode> followed by those elements.
        Files.writeString(layout.toPath(), Files.readString(layout.toPath())
                .replace("<Mode>21</Mode>", "<Mode>" + mode + "</Mode><ButtonProduct><Mode>1</Mode></ButtonProduct>"
                        + "<Dialog><CloseTimer>10</CloseTimer></Dialog><Button1><Height>60</Height></Button1><Button2><Height>60</Height></Button2>")
                .replace("</MainWindow>", "<Button1><Label>Pagar</Label><Function>PaymentDialog</Function></Button1></MainWindow>")
                .replace("</PDVdroid>", "<ItemDialog><Button1><Label>Adicionar</Label><Function>Ok</Function></Button1>"
                        + "<Button2><Label>+</Label><Function>AddQuantity,1</Function></Button2></ItemDialog>"
                        + "<PaymentDialog><Button1><Label>Dinheiro</Label><Function>SelectPayment,DINHEIRO;CreateNFCeDemo;PrintNFCeDemo;CutPaper</Function></Button1>"
                        + "<Button2><Label>Cartão</Label><Function>SelectPayment,CARTAO DE CREDITO;WaitPaymentDialog</Function></Button2></PaymentDialog></PDVdroid>"));
        // The pairs are applied to both files in order, so a later pair sees the text an earlier
        // one wrote; a text found in neither file changes nothing, and an odd number of arguments
        // throws on edits[i + 1].
        for (File file : new File[] {layout, new File(folder.getRoot(), "backoffice.json")})
            for (int i = 0; i < edits.length; i += 2)
                Files.writeString(file.toPath(), Files.readString(file.toPath()).replace(edits[i], edits[i + 1]));
        // The server reads the folder, so it starts only after every edit is written.
        backOffice = new BackOfficeServer(folder.getRoot());
        StartApp.firstSync(context, backOffice);
        // launch follows whatever the main activity starts until one screen stays, which logIn
        // then receives.
        Activity login = screens.launch(new Intent(Intent.ACTION_MAIN).setClass(context, MainActivity.class));
        return StartApp.logIn(screens, login, "caixa", "1234");
    }

    /** A barcode reader types the code and Enter; in the item dialog that opens the taps are made and it is confirmed. */
    private void scan(Activity kiosk, String barcode, String... taps) throws Exception {
        for (char digit : (barcode + "\n").toCharArray()) {
            // '\n' becomes Enter and each digit an offset from KEYCODE_0, since the digit key
            // codes are consecutive; '4' gives KEYCODE_0 + 4, which is KEYCODE_4.
            int code = digit == '\n' ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + digit - '0';
            // A down and an up event make one full key press per character.
            kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        // Each tap clicks the dialog button with that exact label; a missing label or dialog ends
        // in a NullPointerException.
        for (String tap : taps) button(Screens.dialog().getWindow().getDecorView(), tap).performClick();
        // Adicionar is the item dialog's Ok button from kiosk's layout, and it confirms the item.
        button(Screens.dialog().getWindow().getDecorView(), "Adicionar").performClick();
        screens.settle();
    }

    /**
     * Depth-first search that returns the first button, in child order, whose whole label equals
     * the text, or null.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theKioskOpensOnItsScanScreenAndATapShowsTheProducts() throws Exception {
        Activity kiosk = kiosk(41);
        assertTrue(kiosk.getClass().getName(), kiosk instanceof SelfCheckoutActivity);
        assertTrue(Screens.texts(kiosk.getWindow().getDecorView()).contains("Passe o código de barras do produto"));

        // A tap on the scan hint switches the kiosk to its product grid.
        kiosk.findViewById(R.id.llScanInfo).performClick();
        screens.settle();

        GridView products = kiosk.findViewById(R.id.gvProducts);
        assertTrue(products.isShown());
        assertTrue(Screens.texts(products).contains("CAFE TORRADO 500G"));
    }

    @Test
    public void aScannedProductIsAddedToTheSale() throws Exception {
        Activity kiosk = kiosk(41);

        scan(kiosk, "4006381333931");

        assertEquals(1, PosSession.getInstance(context).getSale().getItems().size());
        // A delta of 0 compares the double quantity exactly.
        assertEquals(1, PosSession.getInstance(context).getSale().getItems().get(0).getQuantity(), 0);
        assertTrue(Screens.texts(kiosk.findViewById(R.id.lvItens)).contains("CAFE TORRADO 500G"));
    }

    /**
     * Scans the coffee, pays with the Dinheiro button, then checks the stored sale and that its
     * receipt was printed.
     */
    private void payInCash(Activity kiosk) throws Exception {
        scan(kiosk, "4006381333931");
        button(kiosk.getWindow().getDecorView(), "Pagar").performClick();
        button(Screens.dialog().getWindow().getDecorView(), "Dinheiro").performClick();
        screens.settle();

        // With an empty condition the first row of each table is read; after a fresh install that
        // row is this sale.
        ContentValues pos = DatabaseHelper.getInstance(context).queryFirstRow("POS", "");
        // One scanned item gives the 12.5 total.
        assertEquals(12.5, pos.getAsDouble("Total"), 0);
        assertEquals(9000, (int) pos.getAsInteger("Status"));
        assertEquals("7", DatabaseHelper.getInstance(context).queryFirstRow("POSProducts", "").getAsString("Code"));
        // the receipt goes to the spool, where the running hardware service prints and deletes it
        File log = new File(context.getExternalFilesDir("/").getParent(), "logs/PDVdroidService.log");
        // Polls the service's log every 100 ms until a line names a printed file PRINT with 17
        // digits, _0 and .png; (?s) lets .* cross line breaks, and the assert fails the test once
        // 10 s have passed.
        for (long end = System.currentTimeMillis() + 10000; !(log.exists()
                && new String(Files.readAllBytes(log.toPath())).matches("(?s).*Printed file PRINT\\d{17}_0.*\\.png.*")); Thread.sleep(100))
            assertTrue("printed", System.currentTimeMillis() < end);
        // With a limit of -1 the split keeps trailing pieces, so it yields one piece more than
        // there are occurrences: 2 means exactly one printed file.
        assertEquals(2, new String(Files.readAllBytes(log.toPath())).split("Printed file PRINT", -1).length);
    }

    @Test
    public void theSaleIsPaidInCashInDemoModeStoredAndPrinted() throws Exception {
        payInCash(kiosk(41));
    }

    /** Cash has no wait dialog: the wait step shows the ok dialog and the button's commands go on. */
    private static final String[] CASH_THROUGH_THE_WAIT_STEP = {"DINHEIRO;CreateNFCeDemo", "DINHEIRO;WaitPaymentDialog;CreateNFCeDemo"};

    @Test
    public void aCashSaleThroughTheWaitStepIsStoredAndPrinted() throws Exception {
        // The edit puts WaitPaymentDialog between DINHEIRO and CreateNFCeDemo in the cash button's
        // commands, and the same checks must still pass.
        payInCash(kiosk(41, CASH_THROUGH_THE_WAIT_STEP));
    }

    @Test
    public void anItemDialogWithAButtonBeyondTheLayoutsStylesAddsTheProduct() throws Exception {
        // A Button7 labelled Voltar is added to the item dialog; the scan must still find
        // Adicionar and add the item.
        Activity kiosk = kiosk(41, "</ItemDialog>", "<Button7><Label>Voltar</Label><Function>CloseDialog</Function></Button7></ItemDialog>");

        scan(kiosk, "4006381333931");

        assertEquals(1, PosSession.getInstance(context).getSale().getItems().size());
    }

    @Test
    public void aCardSaleShowsItsWaitDialogAndTheUnlicensedKioskSaysTefIsNotEnabled() throws Exception {
        Activity kiosk = kiosk(41);
        scan(kiosk, "4006381333931");
        button(kiosk.getWindow().getDecorView(), "Pagar").performClick();
        button(Screens.dialog().getWindow().getDecorView(), "Cartão").performClick();
        screens.settle();

        String shown = Screens.texts(Screens.dialog().getWindow().getDecorView());
        // The amount shown matches the 12.50 price of the scanned product.
        assertTrue(shown, shown.contains("Pague R$ 12.50 no pinpad"));
        // the pinpad is a licensed feature, and this install has no licence
        long end = System.currentTimeMillis() + 10000;
        // Polls the latest toast every 50 ms and settles the screens between polls, so the refusal
        // has time to appear; the assert ends the test after 10 s.
        while (!context.getString(R.string.stTEFNotEnabled).equals(ShadowToast.getTextOfLatestToast())) {
            assertTrue("the TEF refusal shows", System.currentTimeMillis() < end);
            Thread.sleep(50);
            screens.settle();
        }
    }

    @Test
    public void aKeyOfAButtonPressedInTheQuantityDialogRunsItOnce() throws Exception {
        // Adds a Quantidade button to the main window and a quantity dialog whose Mais um button
        // is bound to the F2 key.
        Activity kiosk = kiosk(41, "</MainWindow>", "<Button7><Label>Quantidade</Label><Function>EditQuantityDialog</Function></Button7></MainWindow>",
                "</PDVdroid>", "<EditQuantityDialog><Width>400</Width><Button1><Label>Confirmar</Label><Function>Ok</Function></Button1>"
                        + "<Button2><Label>Mais um</Label><Function>AddQuantity,1</Function><Key>F2</Key></Button2></EditQuantityDialog></PDVdroid>");
        scan(kiosk, "4006381333931");
        button(kiosk.getWindow().getDecorView(), "Quantidade").performClick();
        screens.settle();
        Dialog dialog = Screens.dialog();

        // a keyboard's F2 pressed and let go in the quantity field
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Marks the event as coming from a keyboard, like a physical F2 key.
            KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_F2);
            key.setSource(InputDevice.SOURCE_KEYBOARD);
            dialog.dispatchKeyEvent(key);
        }
        button(dialog.getWindow().getDecorView(), "Confirmar").performClick();
        screens.settle();

        // The scan gives 1 and the F2 press adds 1; running the button on both the down and the up
        // event would give 3.
        assertEquals(2, PosSession.getInstance(context).getSale().getItems().get(0).getQuantity(), 0);
    }

    @Test
    public void aNumberedDialogTakesItsOwnCloseTimer() throws Exception {
        // Adds an Ajuda button that opens Dialog5, which has its own text and a CloseTimer of 1.
        Activity kiosk = kiosk(41, "</MainWindow>", "<Button7><Label>Ajuda</Label><Function>Dialog5</Function></Button7></MainWindow>",
                "</PDVdroid>", "<Dialog5><Text>Chame o atendente</Text><CloseTimer>1</CloseTimer></Dialog5></PDVdroid>");
        scan(kiosk, "4006381333931");
        button(kiosk.getWindow().getDecorView(), "Ajuda").performClick();
        // No settle is needed: the dialog shows as soon as the button is clicked.
        Dialog dialog = Screens.dialog();
        assertTrue(Screens.texts(dialog.getWindow().getDecorView()).contains("Chame o atendente"));

        // with a timer of its own a touch outside does not close it, and it closes after its
        // second, not after the layout's 10 s
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        // Each round moves the main looper's clock on by one second and then waits 100 ms; the
        // test fails if the dialog still shows after 5 s of real time.
        for (long end = System.currentTimeMillis() + 5000; dialog.isShowing(); Thread.sleep(100)) {
            assertTrue("closed by its own timer", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void aCategoryWhoseSubcategoryHasProductsShowsThoughTheSubcategorysChildHasNone() throws Exception {
        // under the product screen's base group LOJA: BEBIDAS (the water) and ALIMENTOS > MERCEARIA (the coffee) > DOCES (no product)
        Activity kiosk = kiosk(41, "</ProductWindow>", "<BaseGroupCode>LOJA</BaseGroupCode><Groups><Height>60</Height></Groups></ProductWindow>",
                "\"Description\": \"MERCEARIA\", \"Category\": \"PROD\"}", "\"Description\": \"MERCEARIA\", \"Category\": \"PROD\"},"
                        + "{\"IdGroup\": 3, \"IdEnterprise\": 1, \"Code\": \"3\", \"Description\": \"LOJA\", \"Category\": \"PROD\"},"
                        + "{\"IdGroup\": 4, \"IdEnterprise\": 1, \"Code\": \"4\", \"Description\": \"ALIMENTOS\", \"Category\": \"PROD\"},"
                        + "{\"IdGroup\": 5, \"IdEnterprise\": 1, \"Code\": \"5\", \"Description\": \"DOCES\", \"Category\": \"PROD\"}",
                "[{\\\"id\\\":1},{\\\"id\\\":2}]", "[{\\\"id\\\":3,\\\"children\\\":[{\\\"id\\\":1},"
                        + "{\\\"id\\\":4,\\\"children\\\":[{\\\"id\\\":2,\\\"children\\\":[{\\\"id\\\":5}]}]}]}]");

        kiosk.findViewById(R.id.llScanInfo).performClick();
        screens.settle();

        // only one entry is laid out on the test screen, so the entries are drawn from the bar's adapter
        GridView bar = kiosk.findViewById(R.id.gvGroups);
        StringBuilder groups = new StringBuilder();
        // getView with no view to reuse builds each entry fresh from the adapter, so entries that
        // were never laid out are read too.
        for (int i = 0; i < bar.getAdapter().getCount(); i++) groups.append(Screens.texts(bar.getAdapter().getView(i, null, bar)));
        assertTrue(groups.toString(), groups.toString().contains("BEBIDAS") && groups.toString().contains("ALIMENTOS"));
    }

    @Test
    public void theSimpleKioskSellsAScannedProductForCash() throws Exception {
        // Mode 42 must open the simple kiosk instead of the full one that mode 41 opens.
        Activity kiosk = kiosk(42);
        assertTrue(kiosk.getClass().getName(), kiosk instanceof SimpleSelfCheckoutActivity);

        payInCash(kiosk);
    }

    @Test
    public void theSimpleKioskSellsForCashThroughTheWaitStep() throws Exception {
        payInCash(kiosk(42, CASH_THROUGH_THE_WAIT_STEP));
    }

    @Test
    public void theSimpleKioskSellsTheQuantityRaisedInTheItemDialog() throws Exception {
        Activity kiosk = kiosk(42);

        // Two taps on + are made in the item dialog before Adicionar confirms it.
        scan(kiosk, "4006381333931", "+", "+");

        assertEquals(1, PosSession.getInstance(context).getSale().getItems().size());
        assertEquals(2, PosSession.getInstance(context).getSale().getItems().get(0).getQuantity(), 0);
        // The total is the quantity of 2 times the 12.50 unit price, which gives 25.
        assertEquals(25, PosSession.getInstance(context).getSale().getItems().get(0).getTotalPrice(), 0);
    }
}
