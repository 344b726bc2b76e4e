/*
 * Drives PixPaymentTask end to end against a local Pix server, started once per class and reached
 * through the pdvdroid.pix.url system property. Before each test, the PosSession and
 * DatabaseHelper singletons are cleared by reflection. An enterprise row and a bank row are then
 * stored; the bank's Notes carry the Pix client id, secret and key, and its certificate goes in as
 * a blob. The test creates a charge with PIXPAYMENT, then checks it with PIXPAYMENTCHECK before
 * and after the server marks it paid.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.pix.PixServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PixPaymentTaskTest {

    private static PixServer pix;
    private Context context;

    @BeforeClass
    public static void startPix() throws Exception {
        pix = new PixServer();
        // Set before any task is built, so every PixPaymentTask in this class reaches the local
        // server.
        System.setProperty("pdvdroid.pix.url", pix.getUrl());
    }

    @AfterClass
    public static void stopPix() {
        // Cleared after the class, so later test classes do not inherit the address.
        System.clearProperty("pdvdroid.pix.url");
        pix.stop();
    }

    @Before
    public void enterpriseWithAPixAccount() throws Exception {
        // Both classes keep a static instance. Nulling it makes getInstance build a new session
        // and database for this test.
        for (Class<?> type : new Class<?>[] {PosSession.class, DatabaseHelper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        ArrayList<ColumnValue> enterprise = new ArrayList<>();
        enterprise.add(new ColumnValue("Name", "Mercado Bom Preco Ltda"));
        enterprise.add(new ColumnValue("City", "Porto Alegre"));
        db.insertGetSequence(enterprise, "Enterprises", false);
        ArrayList<ColumnValue> bank = new ArrayList<>();
        bank.add(new ColumnValue("IdEnterprise", "1"));
        // IdEnterprise 1 points at the enterprise inserted just above, the first row of a fresh
        // table.
        bank.add(new ColumnValue("Notes", "<PIXCLIENTID>cliente</PIXCLIENTID><PIXSECRET>segredo</PIXSECRET><PIXKEY>11222333000181</PIXKEY>"));
        db.insertWithBlobs(bank, Map.of("CertificateFile", new byte[] {1, 2, 3}), "Banks", false);
    }

    private PixCharge check(String txid) throws Exception {
        // get() waits for the task's result. That result is null while the charge is unpaid.
        return new PixPaymentTask(context, 1, 1, txid).execute("PIXPAYMENTCHECK").get();
    }

    @Test
    public void aChargeForTheAmountIsCreatedAndReadPaidOnceThePayerPays() throws Exception {
        // The BR code must hold the amount 12.5 as tag 54 with length 05 (540512.50). It must also
        // hold the 22-character enterprise name as tag 59 and the 12-character city as tag 60.
        PixCharge charge = new PixPaymentTask(context, 1, 12.5, "NFC-e 15", 3600).execute("PIXPAYMENT").get();

        assertEquals(PixCharge.ChargeStatus.Active.getCode(), charge.getStatus());
        assertEquals("11222333000181", charge.getPixKey());
        assertTrue(charge.getBrCode(), charge.getBrCode().contains("540512.50"));
        assertTrue(charge.getBrCode(), charge.getBrCode().contains("5922Mercado Bom Preco Ltda6012Porto Alegre"));
        assertNotNull(BitmapFactory.decodeByteArray(charge.getQrCode(), 0, charge.getQrCode().length));
        // Before payment, the check returns null rather than a charge.
        assertNull(check(charge.getTxid()));

        // Once the server marks the charge paid, the check returns it as Concluded with an
        // end-to-end id starting with E.
        pix.pay(charge.getTxid());
        PixCharge paid = check(charge.getTxid());
        assertEquals(PixCharge.ChargeStatus.Concluded.getCode(), paid.getStatus());
        assertTrue(paid.getEndToEndId().startsWith("E"));
    }
}
