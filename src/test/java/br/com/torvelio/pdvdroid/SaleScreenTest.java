/*
 * Drives the app's sale screens under Robolectric against a local back office server that serves a
 * per-test copy of its data files, covering scanning, item edits, payment, orders, the cash
 * register and fiscal documents. Each test edits that copy with backOfficeData before logIn,
 * because logIn runs the first sync that reads the server. logIn then picks the screen layout and
 * leaves the activity it reaches in the sale field. Helpers click views found by their text and
 * idle the main looper after each step so that posted work runs before the asserts. Results are
 * read from the app's singletons, its database, its toasts and its log files.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.printing.PrintConfig;
import app.receipt.DocumentPrintData;
import app.sync.AppUtils;
import app.sync.ByteUtils;
import app.sync.ColumnValue;
import app.sync.DatabaseHelper;
import app.sync.OrderOperations;
import app.sync.PaymentProcessor;
import app.sync.PosConstants;
import app.sync.PosPayment;
import app.sync.PosSession;
import app.sync.SyncManager;
import br.com.torvelio.pdvdroid.activities.MainActivity;
import br.com.torvelio.pdvdroid.activities.PhoneLayoutActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import stubs.backoffice.BackOfficeServer;
import stubs.sefaz.SefazServer;

/** The counter sale screens of the back office's layout, after the first sync and its user's login. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaleScreenTest {

    /**
     * A fresh directory for each test, holding the back office data copy that the test may
     * rewrite.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The Robolectric application context, used for the singletons, resources and file paths.
     */
    private Context context;
    /**
     * The server over the folder's copy; backOfficeData replaces it with a new one after each
     * edit.
     */
    private BackOfficeServer backOffice;
    /**
     * Launches the app's activities and finds the latest dialog; its services are stopped after
     * each test.
     */
    private final Screens screens = new Screens();
    /**
     * The activity reached by the latest login; later logins in a test replace it.
     */
    private Activity sale;

    /**
     * Runs before every test so that each one starts as an empty install with its own data copy.
     */
    @Before
    public void freshInstall() throws Exception {
        // Each listed class keeps a static field named instance; setting it to null through
        // reflection makes the next getInstance build a new object, so no state carries over from
        // an earlier test.
        for (Class<?> type : new Class<?>[] {PosSession.class, DatabaseHelper.class, SyncManager.class, PaymentProcessor.class, OrderOperations.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        // Copying the shipped data into the temporary folder lets the tests rewrite files without
        // touching the originals.
        for (File file : new File("stubs/test/stubs/backoffice/data").listFiles())
            Files.copy(file.toPath(), new File(folder.getRoot(), file.getName()).toPath());
        backOffice = new BackOfficeServer(folder.getRoot());
    }

    /** Synced with the back office's layout in the given screen layout; its user logs in and leaves a first-start choice on demo mode. */
    private void logIn(int screenLayout) throws Exception {
        // The screen layout is chosen by rewriting the Mode tag in layout.xml before the sync;
        // with 21 the text is unchanged.
        File layout = new File(folder.getRoot(), "layout.xml");
        Files.write(layout.toPath(), new String(Files.readAllBytes(layout.toPath())).replace("<Mode>21</Mode>", "<Mode>" + screenLayout + "</Mode>").getBytes());
        // The first sync pulls the layout and data, so every data edit has to be made before this
        // call.
        StartApp.firstSync(context, backOffice);
        Activity login = screens.launch(new Intent(Intent.ACTION_MAIN).setClass(context, MainActivity.class));
        sale = StartApp.logIn(screens, login, "caixa", "1234");
        // A dialog may show after login; its first button is pressed, and when none shows the step
        // is skipped.
        if (Screens.dialog() != null) Screens.dialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs after each test, even a failed one, so no property, service or server carries over to
     * the next.
     */
    @After
    public void stopBackOffice() {
        // Clears a system property that the test code may have set, so the next test starts
        // without it.
        System.clearProperty("pdvdroid.registration.url");
        screens.stopServices();
        backOffice.stop();
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the given text
     * exactly. Parents come before their children, and children are searched in index order.
     * Returns null when nothing matches.
     */
    private static View withText(View view, String text) {
        // contentEquals compares against the CharSequence that getText returns, without converting
        // it to a String first.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The barcode typed in the product search, then Enter. */
    private void scan(String barcode) {
        // Works on any screen whose layout holds the product search view, so the sale and products
        // layouts both use it.
        TextView search = sale.findViewById(R.id.actvSearchProduct);
        search.setText(barcode);
        // Only the key-down event is sent, and that is enough to submit the search as a scan.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Idling the main looper runs the work the key event posted, so the item is in the sale
        // when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks that the scan adds the product with code 7, as one unit, in one list row.
     */
    @Test
    public void aBarcodeTypedInTheProductSearchAddsItsProductToTheSale() throws Exception {
        logIn(21);
        scan("4006381333931");

        assertEquals("7", PosSession.getInstance(context).getSale().getItems().get(0).getCode());
        // The delta of 0 requires exactly one unit, so the quantity is not taken from the
        // product's stock.
        assertEquals("one unit, not the stock", 1, PosSession.getInstance(context).getSale().getItems().get(0).getQuantity(), 0);
        assertEquals(1, ((ListView) sale.findViewById(R.id.lvItens)).getAdapter().getCount());
    }

    /**
     * The cancel-sale button is relabelled Editar and wired to the item edit dialog, and that
     * dialog gets a Salvar button that confirms it.
     */
    @Test
    public void anItemEditedToTwoUnitsShowsAndKeepsTwiceItsPrice() throws Exception {
        backOfficeData("layout.xml", "<Label>Cancelar venda</Label><Function>CancelSaleDialog</Function>", "<Label>Editar</Label><Function>EditItemDialog</Function>");
        // Inserting before OpenPosDialog places the new dialog's definition among the layout's
        // other dialog entries.
        backOfficeData("layout.xml", "<OpenPosDialog>", "<EditItemDialog><Button1><Label>Salvar</Label><Function>Ok</Function></Button1></EditItemDialog><OpenPosDialog>");
        logIn(21);
        scan("4006381333931");
        withText(sale.getWindow().getDecorView(), "Editar").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog edit = Screens.dialog();

        ((EditText) edit.findViewById(R.id.etQuantity)).setText("2");
        shadowOf(Looper.getMainLooper()).idle();
        // One coffee costs 12.50, so two units total 2 × 12.50 = 25.00 in the dialog while it is
        // still open.
        assertEquals("25.00", ((TextView) edit.findViewById(R.id.tvTotal)).getText().toString());
        withText(edit.getWindow().getDecorView(), "Salvar").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After Salvar the sale's item holds the same 25 as its total price.
        assertEquals(25, PosSession.getInstance(context).getSale().getItems().get(0).getTotalPrice(), 0);
    }

    /** The main window's "Pagar": its payment dialog, on the payment method at the position given. */
    private Dialog paymentDialog(int method) {
        // Clicks the first view labelled Pagar in the main window and returns the dialog it
        // opened.
        withText(sale.getWindow().getDecorView(), "Pagar").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog payment = Screens.dialog();
        ((Spinner) payment.findViewById(R.id.spinnerPaymentMode)).setSelection(method);
        return payment;
    }

    @Test
    public void twoProductsMakeTwoLinesAndACashSaleAboveTheirSumIsStoredAndPrintedWithTheChangeAndTheNextSaleHoldsOnlyItsOwn() throws Exception {
        logIn(21);
        scan("4006381333931");
        scan("7891234567895");
        // Two different barcodes give two list rows, one per product.
        assertEquals(2, ((ListView) sale.findViewById(R.id.lvItens)).getAdapter().getCount());

        Dialog payment = paymentDialog(0);
        ((EditText) payment.findViewById(R.id.etPaidValue)).setText("20");
        assertEquals("4.00", ((TextView) payment.findViewById(R.id.tvChange)).getText().toString());
        withText(payment.getWindow().getDecorView(), "Finalizar").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With an empty clause the first POS row is read, which is the only sale finished so far.
        ContentValues pos = DatabaseHelper.getInstance(context).queryFirstRow("POS", "");
        assertEquals(16, pos.getAsDouble("Total"), 0);
        assertEquals(20, pos.getAsDouble("Paid"), 0);
        // Choosing position 0 in the spinner stores 1 in the Payment column.
        assertEquals(1, (int) pos.getAsInteger("Payment"));
        // each item keeps its product's sale CFOP
        assertEquals(5102, (int) DatabaseHelper.getInstance(context).queryFirstRow("POSProducts", "WHERE Code = '7'").getAsInteger("CFOP"));
        assertEquals(5405, (int) DatabaseHelper.getInstance(context).queryFirstRow("POSProducts", "WHERE Code = '8'").getAsInteger("CFOP"));
        // The printed page is read from PaymentProcessor's private currentPage field through
        // reflection, and its palette holds the values the receipt shows.
        Field printed = PaymentProcessor.class.getDeclaredField("currentPage");
        printed.setAccessible(true);
        DocumentPrintData receipt = ((PrintConfig) printed.get(PaymentProcessor.getInstance(context))).getPalette();
        assertEquals("16.00", receipt.getAmountDue());
        assertEquals("4.00", receipt.getChange());
        // Waiting for the print here keeps the first sale's printing from overlapping the second
        // sale.
        awaitPrinted();

        // the next customer's sale holds only its own product
        scan("7891234567895");
        assertEquals(1, ((ListView) sale.findViewById(R.id.lvItens)).getAdapter().getCount());
        // The list has one row again, so finishing the first sale cleared its items.
        payment = paymentDialog(0);
        ((EditText) payment.findViewById(R.id.etPaidValue)).setText("5");
        withText(payment.getWindow().getDecorView(), "Finalizar").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second sale is stored as IdPos 2 with only the water's 3.50, and one product row.
        assertEquals(3.5, DatabaseHelper.getInstance(context).queryFirstRow("POS", "WHERE IdPos = 2").getAsDouble("Total"), 0);
        assertEquals(1, DatabaseHelper.getInstance(context).queryRows("POSProducts", "WHERE IdPos = 2").size());
    }

    @Test
    public void aCardSaleShowsItsWaitDialogAndTheUnlicensedAppSaysTefIsNotEnabled() throws Exception {
        logIn(21);
        scan("4006381333931");
        // Position 1 of the spinner is the card or PIX method, and its button opens the wait
        // dialog.
        Dialog payment = paymentDialog(1);
        withText(payment.getWindow().getDecorView(), "Cartão ou PIX").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The wait dialog shows the amount to pay on the pinpad, the coffee's 12.50; the failure
        // message lists the dialog's texts.
        assertTrue(Screens.texts(Screens.dialog().getWindow().getDecorView()), Screens.texts(Screens.dialog().getWindow().getDecorView()).contains("Pague R$ 12.50 no pinpad"));
        // the pinpad is a licensed feature, and this install has no licence
        long end = System.currentTimeMillis() + 10000;
        while (!context.getString(R.string.stTEFNotEnabled).equals(ShadowToast.getTextOfLatestToast())) {
            assertTrue("the TEF refusal shows", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Idling the looper inside the loop lets the toast that was posted to the main thread
            // actually show.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The refused card payment stores no sale.
        assertEquals(0, DatabaseHelper.getInstance(context).queryRows("POS", "").size());
    }

    /**
     * The search lists description and price, and the back office has the water as a variant of
     * the coffee and a third product, the juice: the search lists the coffee and the juice.
     */
    private void searchWithPricesOverAVariant() throws Exception {
        // Adds Mode 2 after the EAN tag of the layout, the setting that makes the product search
        // list description and price.
        backOfficeData("layout.xml", "<EAN>1</EAN>", "<EAN>1</EAN><Mode>2</Mode>");
        // Setting IdFather to 1 makes product 2, the water, a variant of product 1, the coffee.
        backOfficeData("backoffice.json", "\"IdProduct\": 2, \"IdFather\": 2", "\"IdProduct\": 2, \"IdFather\": 1");
        // The juice is appended after the object that ends with this text; String.replace acts on
        // every occurrence.
        backOfficeData("backoffice.json", "\"CSTICMS\": 500, \"CSTPIS\": 49, \"CSTCOFINS\": 49}",
                "\"CSTICMS\": 500, \"CSTPIS\": 49, \"CSTCOFINS\": 49},\n"
                + "{\"IdProduct\": 3, \"IdFather\": 3, \"IdEnterprise\": 1, \"IdGroup\": 1, \"POS\": 1, \"Code\": \"9\", \"Description\": \"SUCO DE UVA 1L\", \"Unit\": \"UN\",\n"
                + " \"SalePrice\": 6.0, \"RealStock\": 12, \"Barcode\": \"7894900011517\", \"BarcodeType\": 0, \"NCM\": 20096100, \"CEST\": 0,\n"
                + " \"CFOPSale\": 5102, \"CSTICMS\": 102, \"CSTPIS\": 49, \"CSTCOFINS\": 49}");
    }

    /**
     * The client is picked from the search dropdown, and the sale is then saved through the Pedido
     * button instead of being finished.
     */
    @Test
    public void aSaleSavedAsAnOrderKeepsTheZipCodeOfTheClientPickedInTheClientSearch() throws Exception {
        // a client of the back office, a client search by name on the sale screen and an order
        // button on the payment dialog
        backOfficeData("backoffice.json", "\"PaymentConditions\": [",
                "\"Organizations\": [{\"IdOrganization\": 1, \"IdEnterprise\": 1, \"Code\": \"1\", \"Description\": \"MARIA DA SILVA\", \"Number\": \"52998224725\",\n"
                + " \"Client\": 1, \"Address\": \"RUA DA PRAIA\", \"DoorNumber\": \"50\", \"Neighborhood\": \"CENTRO\", \"City\": \"PORTO ALEGRE\", \"State\": \"RS\",\n"
                + " \"ZipCode\": \"90010-000\", \"CityCode\": 4314902}],\n    \"PaymentConditions\": [");
        // Adds a client search by name, placed after the store's text in the layout.
        backOfficeData("layout.xml", "<Text>LOJA TESTE</Text>", "<Text>LOJA TESTE</Text><SearchClient><Mode>1</Mode><Description>1</Description></SearchClient>");
        backOfficeData("layout.xml", "<Label>Cartão ou PIX</Label><Function>WaitPaymentDialog</Function></Button2>",
                "<Label>Cartão ou PIX</Label><Function>WaitPaymentDialog</Function></Button2><Button3><Label>Pedido</Label><Function>CreateRequest</Function></Button3>");
        logIn(21);
        scan("4006381333931");
        AutoCompleteTextView client = sale.findViewById(R.id.actvSearchClient);
        // The dropdown is opened without typing, and performItemClick(0) picks its first entry,
        // the only client.
        client.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowListPopupWindow.getLatestListPopupWindow().performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MARIA DA SILVA", client.getText().toString());

        Dialog payment = paymentDialog(0);
        ((EditText) payment.findViewById(R.id.etPaidValue)).setText("12.50");
        withText(payment.getWindow().getDecorView(), "Pedido").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ContentValues order = DatabaseHelper.getInstance(context).queryFirstRow("Orders", "");
        // The order stores the client's code, 1, and the zip code copied from the client's record.
        assertEquals("1", order.getAsString("Client"));
        assertEquals("90010-000", order.getAsString("ZipCode"));
    }

    @Test
    public void theSearchOfTheSaleScreenListsEachProductWithItsOwnPrice() throws Exception {
        // The data is edited before logIn so that the first sync brings in the variant and the
        // juice.
        searchWithPricesOverAVariant();
        logIn(21);
        AutoCompleteTextView search = sale.findViewById(R.id.actvSearchProduct);

        // Layout 21 lists code and price: the coffee (code 7) at 12.50 and then the juice (code 9)
        // at 6.00. The water is left out because it is a variant.
        assertEquals("7 - 12.50 R$", search.getAdapter().getItem(0));
        assertEquals("9 - 6.00 R$", search.getAdapter().getItem(1));
    }

    @Test
    public void theSearchOfTheProductsScreenListsEachProductWithItsOwnPrice() throws Exception {
        searchWithPricesOverAVariant();
        logIn(26);
        AutoCompleteTextView search = sale.findViewById(R.id.actvSearchProduct);

        // Layout 26 lists description and price for the same two products.
        assertEquals("CAFE TORRADO 500G - 12.50 R$", search.getAdapter().getItem(0));
        assertEquals("SUCO DE UVA 1L - 6.00 R$", search.getAdapter().getItem(1));
    }

    @Test
    public void theProductsScreenShowsTheSyncedProductsAndATapAddsOneToTheSale() throws Exception {
        logIn(26);
        GridView products = sale.findViewById(R.id.gvProducts);
        // The grid shows two products, the coffee and the water.
        assertEquals(2, products.getAdapter().getCount());

        // The view for position 1 is built by the adapter and passed in with position 1 and id 1;
        // that is the water.
        products.performItemClick(products.getAdapter().getView(1, null, products), 1, 1);

        assertEquals("AGUA MINERAL 500ML", PosSession.getInstance(context).getSale().getItems().get(0).getDescription());
    }

    /** The print batches opened so far, as the app's log records them. */
    private int printBatches() throws Exception {
        // The app's log sits in a logs folder next to the external files directory.
        File log = new File(context.getExternalFilesDir("/").getParent(), "logs/PDVdroid.log");
        // split with a limit of −1 keeps empty trailing parts, so the result is the number of
        // StartPrint lines plus one; callers take differences, which cancels the extra one.
        return new String(Files.readAllBytes(log.toPath())).split("Operations: StartPrint", -1).length;
    }

    /** The print batches that F9 opens, as the sale screens broadcast it for a hardware keyboard. */
    private int batchesOfF9() throws Exception {
        int before = printBatches();
        // The key is sent the way the sale screens receive it: a local KEY_DOWN broadcast carrying
        // the key's name as built by AppUtils.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("KEY_DOWN").putExtra("PARAM_KEY", AppUtils.keyEventToName(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F9))));
        shadowOf(Looper.getMainLooper()).idle();
        // Any batches opened before the broadcast are subtracted, so only F9's batches are
        // counted.
        return printBatches() - before;
    }

    @Test
    public void aKeyOnTheProductsScreenRunsItsButtonAsOftenAfterTheScreenIsRecreated() throws Exception {
        // F9 presses a button that cuts the paper, which opens one print batch each time it runs
        backOfficeData("layout.xml", "<Label>Sangria</Label><Function>WithdrawDialog</Function>", "<Label>Cortar</Label><Function>CutPaper</Function><Key>F9</Key>");
        logIn(26);
        int batches = batchesOfF9();
        assertTrue("F9 runs its button", batches > 0);

        // Recreating the activity builds the screen again. The equal count checked below means F9
        // still runs its button as many times as before, not more and not fewer.
        sale.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(batches, batchesOfF9());
    }

    /**
     * A button of the window given opens the ok dialog, whose own button confirms and then cuts
     * the paper; pressed once, it closes the dialog and cuts once.
     */
    private void okThenCutOnTheOkDialog(int screenLayout, String window) throws Exception {
        // Adds a fourth button, Aviso, right after the given window's opening tag; it opens the ok
        // dialog.
        backOfficeData("layout.xml", "<" + window + ">", "<" + window + "><Button4><Label>Aviso</Label><Function>OkDialog</Function></Button4>");
        // The Ciente button runs two commands in order, separated by a semicolon: Ok and then
        // CutPaper.
        backOfficeData("layout.xml", "<OpenPosDialog>", "<OkDialog><Button1><Label>Ciente</Label><Function>Ok;CutPaper</Function></Button1></OkDialog><OpenPosDialog>");
        logIn(screenLayout);
        withText(sale.getWindow().getDecorView(), "Aviso").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ok = Screens.dialog();
        // The count is taken after the dialog is open, so only Ciente's cut is counted.
        int before = printBatches();

        withText(ok.getWindow().getDecorView(), "Ciente").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse("the ok dialog closes", ok.isShowing());
        assertEquals("the paper is cut once", 1, printBatches() - before);
    }

    @Test
    public void okThenACommandOnTheOkDialogOfTheSaleScreenClosesItAndRunsTheCommandOnce() throws Exception {
        okThenCutOnTheOkDialog(21, "MainWindow");
    }

    @Test
    public void okThenACommandOnTheOkDialogOfTheProductsScreenClosesItAndRunsTheCommandOnce() throws Exception {
        okThenCutOnTheOkDialog(26, "ProductWindow");
    }

    @Test
    public void onTheProductsScreenADialogWithThePaymentListShowsThePaidValue() throws Exception {
        // a button of the payment dialog opens dialog 3, whose text is the payment list
        backOfficeData("layout.xml", "<ProductWindow>", "<ProductWindow><Button1><Label>Pagar</Label><Function>PaymentDialog</Function></Button1>");
        backOfficeData("layout.xml", "<Label>Cartão ou PIX</Label><Function>WaitPaymentDialog</Function></Button2>",
                "<Label>Cartão ou PIX</Label><Function>WaitPaymentDialog</Function></Button2><Button3><Label>Resumo</Label><Function>Dialog3</Function></Button3>");
        // {PAYMENT_LIST} in the dialog's text is replaced by the sale's payments when the dialog
        // shows.
        backOfficeData("layout.xml", "<OpenPosDialog>", "<Dialog3><Text>{PAYMENT_LIST}</Text></Dialog3><OpenPosDialog>");
        logIn(26);
        scan("4006381333931");
        Dialog payment = paymentDialog(0);
        ((EditText) payment.findViewById(R.id.etPaidValue)).setText("20");

        withText(payment.getWindow().getDecorView(), "Resumo").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // A cash payment of 20 shows as DINHEIRO 20; trim drops any surrounding whitespace or line
        // breaks.
        assertEquals("DINHEIRO 20", ((TextView) Screens.dialog().findViewById(R.id.tvDialog)).getText().toString().trim());
    }

    @Test
    public void layout24ReachesItsProductsPageAfterOneLoginAndATapAddsAProduct() throws Exception {
        logIn(24);
        // Layout 24 reaches the phone layout activity straight after the login, with no second
        // login screen.
        assertTrue("one login screen: " + sale.getClass().getName(), sale instanceof PhoneLayoutActivity);
        ((ViewPager) sale.findViewById(R.id.viewPager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        GridView products = sale.findViewById(R.id.gvProducts);

        products.performItemClick(products.getAdapter().getView(1, null, products), 1, 1);

        assertEquals("AGUA MINERAL 500ML", PosSession.getInstance(context).getSale().getItems().get(0).getDescription());
    }

    @Test
    public void anOrderSlotGivenTwoProductsKeepsBothAndOpeningItAgainRestoresThem() throws Exception {
        // Layout 23 shows the back office's tables as order slots, two of them.
        logIn(23);
        GridView orders = sale.findViewById(R.id.gvOrders);
        assertEquals("the back office's tables", 2, orders.getAdapter().getCount());
        // Tapping slot 0 makes it the current order, so the scans that follow are also stored
        // under IdPosOrder 1.
        orders.performItemClick(orders.getAdapter().getView(0, null, orders), 0, 0);
        scan("4006381333931");
        scan("7891234567895");
        assertEquals(2, DatabaseHelper.getInstance(context).queryRows("POSOrdersProducts", "WHERE IdPosOrder = 1").size());
        // Switching to slot 1 leaves an empty sale.
        orders.performItemClick(orders.getAdapter().getView(1, null, orders), 1, 1);
        assertEquals(0, PosSession.getInstance(context).getSale().getItems().size());
        // Going back to slot 0 reloads its two items: 12.50 + 3.50 = 16.
        orders.performItemClick(orders.getAdapter().getView(0, null, orders), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, ((ListView) sale.findViewById(R.id.lvItens)).getAdapter().getCount());
        assertEquals(16, PosSession.getInstance(context).getSale().getItems().get(0).getTotalPrice() + PosSession.getInstance(context).getSale().getItems().get(1).getTotalPrice(), 0);
    }

    @Test
    public void onTheProductsScreenWithOrdersAProductScannedAfterTappingASlotStaysInTheSaleAndTheSlot() throws Exception {
        // Layout 27 is the products screen with order slots.
        logIn(27);
        GridView orders = sale.findViewById(R.id.gvOrders);
        orders.performItemClick(orders.getAdapter().getView(0, null, orders), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        scan("4006381333931");

        assertEquals("7", PosSession.getInstance(context).getSale().getItems().get(0).getCode());
        // The scanned product is kept both in the sale and in the rows of order slot 1.
        assertEquals("7", DatabaseHelper.getInstance(context).queryFirstRow("POSOrdersProducts", "WHERE IdPosOrder = 1").getAsString("Code"));
    }

    @Test
    public void theCashOpensAndClosesWhileItsReportsAndSupplyWaitForTheLicence() throws Exception {
        // cash is paid into the back office's cash account, which must then be opened before selling
        backOfficeData("backoffice.json", "\"PaymentMethod\": 1}", "\"PaymentMethod\": 1, \"Bank\": 1}");
        logIn(21);
        withText(sale.getWindow().getDecorView(), "Abrir caixa").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog open = Screens.dialog();
        ((EditText) open.findViewById(R.id.etValue)).setText("50");
        withText(open.getWindow().getDecorView(), "Abrir").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ContentValues cash = DatabaseHelper.getInstance(context).queryFirstRow("Cash", "");
        // The opening stores the cash with value 50 and status 1, and logs the same 50.
        assertEquals(50, cash.getAsDouble("Value"), 0);
        assertEquals(1, (int) cash.getAsInteger("CashStatus"));
        assertEquals(50, DatabaseHelper.getInstance(context).queryFirstRow("POSLogs", "").getAsDouble("Total"), 0);
        // the opening's report (PrintOpen) and the supply are licensed features, and this install has no licence
        assertEquals(context.getString(R.string.error_partner), ShadowToast.getTextOfLatestToast());
        // Reset clears the recorded toasts, so the next assert can only pass on a toast raised by
        // Suprimento.
        ShadowToast.reset();
        withText(sale.getWindow().getDecorView(), "Suprimento").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.error_partner), ShadowToast.getTextOfLatestToast());

        withText(sale.getWindow().getDecorView(), "Fechar caixa").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        cash = DatabaseHelper.getInstance(context).queryFirstRow("Cash", "");
        assertEquals(0, (int) cash.getAsInteger("CashStatus"));
        // The close date uses the day/month/year and hours:minutes:seconds format; the failure
        // message shows the stored value.
        assertTrue(cash.getAsString("CloseDate"), cash.getAsString("CloseDate").matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}"));
        // Closing the cash ends the session, so the sale activity is finishing.
        assertTrue("the user is logged out", sale.isFinishing());
    }

    /** "Fechar caixa", with no cash account: its dialog takes the counted value and "Fechar" closes. */
    private void closeCashFromItsDialog(String counted, String openDate) throws Exception {
        // Without a cash account, Fechar caixa opens a dialog that asks for the counted value.
        withText(sale.getWindow().getDecorView(), "Fechar caixa").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog close = Screens.dialog();
        ((EditText) close.findViewById(R.id.etValue)).setText(counted);
        // the close falls in a later second than the opening
        while (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date()).equals(openDate)) Thread.sleep(50);
        withText(close.getWindow().getDecorView(), "Fechar").performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCashReopenedAtTheNextLoginIsClosedAtTheClosingTime() throws Exception {
        logIn(21);
        // The empty openDate skips the wait, since this cash has no opening that the test compares
        // against.
        closeCashFromItsDialog("30", "");
        assertTrue("the user is logged out", sale.isFinishing());
        // without a cash account, the next login opens the user's closed cash again
        sale = StartApp.logIn(screens, screens.launch(new Intent(Intent.ACTION_MAIN).setClass(context, MainActivity.class)), "caixa", "1234");
        if (Screens.dialog() != null) Screens.dialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        ContentValues reopened = db.queryFirstRow("Cash", "");
        // The next login reopens the user's closed cash, so the first Cash row has status 1 again.
        assertEquals(1, (int) reopened.getAsInteger("CashStatus"));

        // Passing the reopened cash's open date keeps the close in a later second, so a close
        // dated at the opening would be caught.
        closeCashFromItsDialog("30", reopened.getAsString("OpenDate"));

        // The reopened cash is read again by its id after the close.
        ContentValues closed = db.queryFirstRow("Cash", "WHERE IdCash = " + reopened.getAsInteger("IdCash"));
        assertEquals(0, (int) closed.getAsInteger("CashStatus"));
        // the record the close adds for the counted value is dated at the closing time
        assertEquals(db.queryFirstRow("Cash", "ORDER BY IdCash DESC").getAsString("CloseDate"), closed.getAsString("CloseDate"));
    }

    /**
     * Cash opened with 50 into the cash account; the coffee paid in two cash parts, 5 and 7.50, and
     * finished by a main window button of the given command; the sale then cancelled from the
     * cancel dialog. Each part is stored and taken back as it is, not merged into the first.
     */
    private void aSaleInTwoCashPartsIsStoredAndCancelled(String finish, int cancelled) throws Exception {
        // With the bank account on cash, the sale's parts add to the opening's 50.
        backOfficeData("backoffice.json", "\"PaymentMethod\": 1}", "\"PaymentMethod\": 1, \"Bank\": 1}");
        // The Sangria button becomes Concluir and runs the given finish command.
        backOfficeData("layout.xml", "<Label>Sangria</Label><Function>WithdrawDialog</Function>", "<Label>Concluir</Label><Function>" + finish + "</Function>");
        logIn(21);
        withText(sale.getWindow().getDecorView(), "Abrir caixa").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) Screens.dialog().findViewById(R.id.etValue)).setText("50");
        withText(Screens.dialog().getWindow().getDecorView(), "Abrir").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        scan("4006381333931");
        // the payment dialog has no rows for more payments: the two parts are set as the kiosks set theirs
        ArrayList<PosPayment> parts = new ArrayList<>();
        // Two parts of method 1: 5 and 7.50, which add up to the coffee's 12.50.
        parts.add(new PosPayment(1, 5));
        parts.add(new PosPayment(1, 7.5));
        // The parts are handed to the payment processor directly, so Concluir finishes with them
        // and the payment dialog is not used.
        PaymentProcessor.getInstance(context).assignPayments(parts);
        withText(sale.getWindow().getDecorView(), "Concluir").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DatabaseHelper db = DatabaseHelper.getInstance(context);
        ArrayList<ContentValues> stored = db.queryRows("POSPayments", "ORDER BY IdPosPayment");
        assertEquals(2, stored.size());
        // The parts are stored in order as two rows, 5 and 7.50, not merged into one.
        assertEquals(5, stored.get(0).getAsDouble("Value"), 0);
        assertEquals(7.5, stored.get(1).getAsDouble("Value"), 0);
        // The cash account rises from 50 by 5 + 7.50 = 62.50.
        assertEquals(62.5, db.queryFirstRow("Cash", "").getAsDouble("Value"), 0);

        withText(sale.getWindow().getDecorView(), "Cancelar venda").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        withText(Screens.dialog().getWindow().getDecorView(), "Cancelar").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The sale's status after the cancel must equal the code the caller expects for its finish
        // command.
        assertEquals(cancelled, (int) db.queryFirstRow("POS", "").getAsInteger("Status"));
        // The cancel takes back both parts, 62.50 − 12.50 = 50.
        assertEquals("the opening's 50 again", 50, db.queryFirstRow("Cash", "").getAsDouble("Value"), 0);
    }

    @Test
    public void aSalePaidInTwoCashPartsStoresEachPartAndItsCancelTakesBackOnlyTheSale() throws Exception {
        // In demo mode the finish command is CreateNFCeDemo and the cancelled status is 9998.
        aSaleInTwoCashPartsIsStoredAndCancelled("CreateNFCeDemo", 9998);
    }

    @Test
    public void inNormalModeASalePaidInTwoCashPartsStoresEachPartAndItsCancelTakesBackOnlyTheSale() throws Exception {
        // TipoAmbiente 1 takes the app out of demo mode, so the finish reaches the SEFAZ server
        // started here.
        backOfficeData("backoffice.json", "\"TipoAmbiente\": 2", "\"TipoAmbiente\": 1");
        SefazServer sefaz = new SefazServer();
        // The property points the app at this local server; it is cleared and the server stopped
        // in finally, even when the test fails.
        System.setProperty("pdvdroid.sefaz.url", sefaz.getUrl(1));
        try {
            aSaleInTwoCashPartsIsStoredAndCancelled("CreateNFCe", 101);
        } finally {
            System.clearProperty("pdvdroid.sefaz.url");
            sefaz.stop();
        }
    }

    /** The back office's data copy edited (the text replaced in the file), served again. */
    private void backOfficeData(String file, String text, String replacement) throws Exception {
        File data = new File(folder.getRoot(), file);
        // String.replace changes every occurrence of the text and leaves the file unchanged when
        // the text is absent, with no error.
        Files.write(data.toPath(), new String(Files.readAllBytes(data.toPath())).replace(text, replacement).getBytes());
        // The running server is replaced by a new one over the same folder, so later requests get
        // the edited file.
        backOffice.stop();
        backOffice = new BackOfficeServer(folder.getRoot());
    }

    /**
     * Out of demo mode (the back office sets the production environment and its payment dialog
     * prints the NFC-e), a cash sale of the coffee finished from the payment dialog; the SEFAZ
     * stand-in that the app then reaches is returned.
     */
    private SefazServer productionSale() throws Exception {
        // The payment dialog's chain prints with PrintNFCe instead of PrintNFCeDemo.
        backOfficeData("layout.xml", "Ok;PrintNFCeDemo;CutPaper", "Ok;PrintNFCe;CutPaper");
        backOfficeData("backoffice.json", "\"TipoAmbiente\": 2", "\"TipoAmbiente\": 1");
        SefazServer sefaz = new SefazServer();
        System.setProperty("pdvdroid.sefaz.url", sefaz.getUrl(1));
        logIn(21);
        scan("4006381333931");
        Dialog payment = paymentDialog(0);
        ((EditText) payment.findViewById(R.id.etPaidValue)).setText("20");
        withText(payment.getWindow().getDecorView(), "Finalizar").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The server stays running. Callers stop it and clear the SEFAZ URL property in finally.
        return sefaz;
    }

    /** Waits for the hardware service's log of a printed receipt. */
    private void awaitPrinted() throws Exception {
        // The hardware service writes its own log next to the app's log.
        File log = new File(context.getExternalFilesDir("/").getParent(), "logs/PDVdroidService.log");
        long end = System.currentTimeMillis() + 10000;
        // Polls every 100 ms for up to 10 seconds. (?s) lets .* cross line breaks, so the line can
        // be anywhere in the log.
        while (!(log.exists() && new String(Files.readAllBytes(log.toPath())).matches("(?s).*Printed file PRINT\\d{17}_0-CUT\\.png.*"))) {
            assertTrue("printed", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void aSaleFinishedInNormalModeIsAuthorisedBySefazAndPrintedWithItsKey() throws Exception {
        SefazServer sefaz = productionSale();
        try {
            ContentValues pos = DatabaseHelper.getInstance(context).queryFirstRow("POS", "");
            // The stored sale has the NORMAL server mode's code as its type and status 100.
            assertEquals(PosConstants.ServerMode.NORMAL.getCode(), (int) pos.getAsInteger("Type"));
            assertEquals(100, (int) pos.getAsInteger("Status"));
            // The stored access key must match this fixed pattern, and the failure message shows
            // the stored key.
            assertTrue(pos.getAsString("PosKey"), pos.getAsString("PosKey").matches("43\\d{4}11222333000181650010000000011\\d{9}"));
            // The XML is stored Base64-encoded and is decoded before the checks.
            String xml = ByteUtils.decodeBase64(pos.getAsString("XML"));
            // The XML must carry tpAmb 1 and the same protocol number the sale row stores.
            assertTrue(xml, xml.contains("<tpAmb>1</tpAmb>") && xml.contains("<nProt>" + pos.getAsString("ProtocolNumber") + "</nProt>"));
            // PrintNFCe prints the DANFE of a sale that holds its access key, and nothing for one without
            awaitPrinted();
        } finally {
            System.clearProperty("pdvdroid.sefaz.url");
            sefaz.stop();
        }
    }

    @Test
    public void theSaleJustFinishedIsCancelledFromTheCancelDialogAndItsEventReachesSefaz() throws Exception {
        SefazServer sefaz = productionSale();
        try {
            withText(sale.getWindow().getDecorView(), "Cancelar venda").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog cancel = Screens.dialog();
            // The cancel dialog's list holds one entry, the sale just finished.
            assertEquals("the sale just finished", 1, ((Spinner) cancel.findViewById(R.id.spinnerCancelSale)).getAdapter().getCount());
            withText(cancel.getWindow().getDecorView(), "Cancelar").performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // The status must be 101, which the assert message calls cancelled.
            assertEquals("cancelled", 101, (int) DatabaseHelper.getInstance(context).queryFirstRow("POS", "").getAsInteger("Status"));
            // The first cancel event's XML is read from its row and decoded from Base64.
            String event = ByteUtils.decodeBase64(DatabaseHelper.getInstance(context).queryFirstRow("SalesEvents", "").getAsString("XML"));
            assertTrue(event, event.contains("<tpEvento>110111</tpEvento>") && event.contains("<cStat>135</cStat>"));
            // the cancelled NFC-e's print is a licensed feature, and this install has no licence
            assertEquals(context.getString(R.string.error_partner), ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("pdvdroid.sefaz.url");
            sefaz.stop();
        }
    }

    @Test
    public void aSaleWithTwoCancelEventsOnRecordIsCancelledUnderTheNextSequence() throws Exception {
        SefazServer sefaz = productionSale();
        try {
            DatabaseHelper db = DatabaseHelper.getInstance(context);
            ContentValues pos = db.queryFirstRow("POS", "");
            // Two earlier events, numbered 1 and 2, are inserted for this sale; the loop counter
            // also sets the minute of each date, 10:01 and 10:02.
            for (int event = 1; event <= 2; event++) {
                ArrayList<ColumnValue> row = new ArrayList<>();
                row.add(new ColumnValue("Date", "01/01/2025 10:0" + event + ":00"));
                row.add(new ColumnValue("Event", String.valueOf(event)));
                row.add(new ColumnValue("Description", "Pedido de cancelamento de última venda através do PDV"));
                row.add(new ColumnValue("Document", "3"));
                // The events point at the sale through its id, enterprise and code taken from its
                // POS row.
                row.add(new ColumnValue("IdDocument", pos.getAsString("IdPos")));
                row.add(new ColumnValue("IdEnterprise", pos.getAsString("IdEnterprise")));
                row.add(new ColumnValue("Type", "1"));
                row.add(new ColumnValue("Code", pos.getAsString("Code")));
                db.insertGetSequence(row, "SalesEvents", true);
            }
            withText(sale.getWindow().getDecorView(), "Cancelar venda").performClick();
            shadowOf(Looper.getMainLooper()).idle();
            withText(Screens.dialog().getWindow().getDecorView(), "Cancelar").performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals("cancelled", 101, (int) db.queryFirstRow("POS", "").getAsInteger("Status"));
            // The newest event, the highest IdSaleEvent, is the one the cancel added.
            ContentValues last = db.queryFirstRow("SalesEvents", "ORDER BY IdSaleEvent DESC");
            assertEquals(3, (int) last.getAsInteger("Event"));
            String event = ByteUtils.decodeBase64(last.getAsString("XML"));
            // The new event gets number 3, the next after the two on record, and its XML carries
            // the same sequence.
            assertTrue(event, event.contains("<nSeqEvento>3</nSeqEvento>") && event.contains("<cStat>135</cStat>"));
        } finally {
            System.clearProperty("pdvdroid.sefaz.url");
            sefaz.stop();
        }
    }
}
