/*
 * Runs NfeManager end to end under Robolectric with native graphics, so bitmaps are really drawn.
 * Each test starts from a database filled as a sync would fill it and loads a PosSession over it.
 * The session's sale holds two units at 12.50, so the total is 25.00, paid with 30.00. Invoices go
 * to a local SefazServer stub named by the pdvdroid.sefaz.url property. The tests cover issuing
 * and rendering an NFC-e, cancelling and consulting it, a rejected second cancel, the unsigned
 * demo XML, and ICMS under the normal tax regime.
 */
package app.nfe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;

import app.dalraro.DalraRoTest;
import app.dalraro.KeyCredentials;
import app.fiscal.CertificateType;
import app.printing.BitmapRenderer;
import app.printing.PrintConfig;
import app.sync.ByteUtils;
import app.sync.ColumnValue;
import app.sync.DatabaseHelper;
import app.sync.PosSession;
import app.sync.SaleDocument;
import app.sync.SaleItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.sefaz.SefazServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NfeManagerTest {

    /**
     * Shared by all tests and stopped once after the last one.
     */
    private static SefazServer sefaz;
    /**
     * Generated once for the class and reused by every test.
     */
    private static KeyCredentials certificate;
    private Context context;

    @BeforeClass
    public static void startSefaz() throws Exception {
        sefaz = new SefazServer();
        System.setProperty("pdvdroid.sefaz.url", sefaz.getUrl(2));
        certificate = DalraRoTest.credentials();
    }

    @AfterClass
    public static void stopSefaz() {
        System.clearProperty("pdvdroid.sefaz.url");
        sefaz.stop();
    }

    /**
     * Turns alternating name and value arguments into ColumnValue pairs, so it needs an even
     * count. For example, ("Ncm", "9012100") gives one pair.
     */
    private static ArrayList<ColumnValue> columns(String... pairs) {
        ArrayList<ColumnValue> list = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2) list.add(new ColumnValue(pairs[i], pairs[i + 1]));
        return list;
    }

    /**
     * A fresh install synchronised with one enterprise (Simples Nacional, A1 certificate, CSC), one
     * product with its fiscal data, cash as payment, the CFOP nature and the product's IBPT row;
     * the session is loaded as the app loads it, and its sale holds two units of the product.
     */
    @Before
    public void syncedInstall() throws Exception {
        // Both are singletons held in a static instance field. Nulling the fields makes each test
        // build a fresh database and session for the new Robolectric application instead of
        // reusing the previous test's.
        for (Class<?> type : new Class<?>[] {PosSession.class, DatabaseHelper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // The password goes in through ByteUtils.encode, and the PKCS12 bytes are stored as the
        // CertificateFile blob. TributeRegime 2 and the IdCSC and CSC values are set here, and the
        // last test changes the regime.
        db.insertWithBlobs(columns("Name", "LOJA TESTE LTDA", "Fantasy", "LOJA TESTE", "RegistrationType", "0", "Number", "11222333000181",
                "StateRegistration", "0960012345", "Address", "RUA DOS ANDRADAS", "DoorNumber", "100", "Neighborhood", "CENTRO", "City", "PORTO ALEGRE",
                "State", "RS", "ZipCode", "90020-000", "CityCode", "4314902", "QuantityDecimalPlaces", "3", "ValuesDecimalPlaces", "2", "TributeRegime", "2",
                "Certificate", "a1.p12", "CertificatePassword", ByteUtils.encode(certificate.getPassword().getBytes("UTF-8")),
                "CertificateType", String.valueOf(CertificateType.A1.getCode()), "IdCSC", "1", "CSC", "0123456789ABCDEF", "PosSeries", "1", "Notes", ""),
                Collections.singletonMap("CertificateFile", certificate.getCertificateData()), "Enterprises", false);
        // Product code 7 at 12.5 with barcode, NCM and CEST. Its barcode and CEST are asserted in
        // the XML later.
        db.insertGetSequence(columns("IdEnterprise", "1", "POS", "1", "Code", "7", "Description", "CAFE TORRADO 500G", "Unit", "UN", "SalePrice", "12.5",
                "RealStock", "10", "Barcode", "4006381333931", "BarcodeType", "0", "NCM", "9012100", "CEST", "2300100", "CFOPSale", "5102",
                "CSTICMS", "102", "CSTPIS", "49", "CSTCOFINS", "49"), "Products", false);
        db.insertGetSequence(columns("IdEnterprise", "1", "POS", "1", "Backoffice", "0", "Code", "1", "Description", "DINHEIRO", "PaymentMethod", "1"),
                "PaymentConditions", false);
        db.insertGetSequence(columns("Cfop", "5102", "Resume", "VENDA DE MERCADORIA", "Type", "1", "indNFe", "1", "indStock", "1"), "CFOP", false);
        db.insertGetSequence(columns("Ncm", "9012100", "ExTipi", "0"), "NCM", false);
        db.insertGetSequence(columns("IdEnterprise", "1", "NCM", "9012100", "State", "RS", "NationalTax", "4.2", "StateTax", "17", "MunicipalTax", "0"),
                "IBPT", false);

        PosSession session = PosSession.getInstance(context);
        // The session must not have loaded anything by itself. The loads below are done by hand in
        // this order.
        assertFalse("runs behind the licence", session.isLoaded());
        session.loadPaymentConditions();
        session.loadProducts();
        session.reloadAll();
        session.initAll();
        session.initializeSale();

        SaleDocument sale = session.getSale();
        SaleItem item = new SaleItem();
        item.setCode("7");
        item.setDescription("CAFE TORRADO 500G");
        item.setQuantity(2);
        item.setUnitPrice(12.5);
        item.setTotalPrice(25);
        item.setCfop(5102);
        sale.getItems().add(item);
        // With a total of 25 and 30 paid, the XML must show a change of 5.00.
        sale.setTotal(25);
        sale.setPaid(30);
        sale.setDate(new Date());
    }

    /**
     * configure must see the enterprise before sendInvoice uses it. The sale returned carries
     * status, key, protocol and the XML.
     */
    private SaleDocument issue(NfeManager nfe) throws Exception {
        PosSession session = PosSession.getInstance(context);
        nfe.configure(session.getEnterprise());
        return nfe.sendInvoice(session.getSale(), session.getEnterprise(), null);
    }

    @Test
    public void nfceIsSignedAuthorisedAndItsDanfeRendered() throws Exception {
        NfeManager nfe = new NfeManager(context);
        SaleDocument sale = issue(nfe);

        assertEquals(100, sale.getStatus());
        // The key must hold state 43, the issuer number, model 65, series 001, invoice number
        // 000000001 and the digit 1. The four-digit date part and the last nine digits vary, so
        // they are matched as digits only.
        assertTrue(sale.getPosKey(), sale.getPosKey().matches("43\\d{4}11222333000181650010000000011\\d{9}"));
        assertTrue(sale.getProtocolNumber(), sale.getProtocolNumber().matches("\\d{15}"));
        // The XML is kept Base64-encoded on the sale.
        String xml = ByteUtils.decodeBase64(sale.getXml());
        assertTrue(xml, xml.contains("<cEAN>4006381333931</cEAN>") && xml.contains("<CEST>2300100</CEST>") && xml.contains("<vNF>25.00</vNF>")
                && xml.contains("<vTroco>5.00</vTroco>") && xml.contains("<nProt>" + sale.getProtocolNumber() + "</nProt>"));
        // The key is read from getPosKey. getAccessKey stays null for an authorised invoice.
        assertNull("no rejection to raise", sale.getAccessKey());

        PrintConfig danfe = nfe.buildInvoice(PosSession.getInstance(context).getEnterprise(), sale, false, "0");
        // This value sets the rendered width, so the bitmap must come out 384 pixels wide.
        danfe.setMargin(384);
        Bitmap bitmap = new BitmapRenderer().render(danfe);
        assertEquals(384, bitmap.getWidth());
        assertTrue(bitmap.getHeight() > 400);
    }

    @Test
    public void authorisedNfceIsCancelledThenConsulted() throws Exception {
        NfeManager nfe = new NfeManager(context);
        SaleDocument sale = issue(nfe);
        StringBuilder event = new StringBuilder();

        // The arguments are event sequence 1, the justification, the authorisation protocol, the
        // key and the issuer number, which here has punctuation. The event XML is appended to the
        // builder Base64-encoded, and 135 is returned.
        assertEquals(135, nfe.cancelEvent(1, "Venda cancelada pelo cliente", sale.getProtocolNumber(), sale.getPosKey(), "11.222.333/0001-81", event));
        String stored = ByteUtils.decodeBase64(event.toString());
        assertTrue(stored, stored.contains("<cStat>135</cStat>") && stored.contains("<Signature"));

        // Consultation writes the stub's answer into the sale's status.
        nfe.handleConsultation(sale, sale.getPosKey());
        assertEquals(101, sale.getStatus());

        try {
            // A protocol other than the authorised one makes the stub reject with 222. cancelEvent
            // turns that into an exception whose message joins the code and reason.
            nfe.cancelEvent(2, "Venda cancelada pelo cliente", "143260000000999", sale.getPosKey(), "11222333000181", new StringBuilder());
            fail("a cancel under another protocol is accepted");
        } catch (Exception e) {
            assertEquals("Rejeição: 222 - Rejeicao: Protocolo de Autorizacao de Uso difere do cadastrado", e.getMessage());
        }
    }

    @Test
    public void demoNfceXmlIsKeptUnsignedWithStatus9000() throws Exception {
        PosSession session = PosSession.getInstance(context);
        // The demo manager builds the XML without signing it and marks the sale 9000.
        SaleDocument sale = new DemoNfeManager(context).buildNfeXml(session.getSale(), session.getEnterprise(), null);

        assertEquals(9000, sale.getStatus());
        String xml = ByteUtils.decodeBase64(sale.getXml());
        // The NCM stored as 9012100 is written zero-padded to eight digits, 09012100.
        assertTrue(xml, xml.contains("<NCM>09012100</NCM><CEST>2300100</CEST>") && xml.contains("<vNF>25.00</vNF>") && !xml.contains("<Signature"));
    }

    @Test
    public void normalRegimeItemTakesItsProductIcmsRate() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        // Switching the enterprise to regime 0 must make the XML carry CRT 3.
        db.updateById(1, columns("TributeRegime", "0"), "Enterprises", "IdEnterprise", false);
        // The product becomes CST 20, and its 18 percent rate comes from the
        // ProductTributesApplied row below.
        db.updateById(1, columns("CSTICMS", "20", "ICMSMethod", "3"), "Products", "IdProduct", false);
        db.getWritableDatabase().execSQL("INSERT INTO ProductTributesApplied (IdProduct, Tax, \"Transaction\", Value) VALUES (?, ?, ?, ?)", new Object[] {1, 1, 1, 18});
        db.insertGetSequence(columns("Cst", "20", "ICMS", "1", "Normal", "1", "Simple", "0", "FCPXML", ""), "CST", false);
        PosSession session = PosSession.getInstance(context);
        // The session holds what it loaded earlier, so enterprise and products are reloaded after
        // the database changes.
        session.loadEnterprise();
        session.loadProducts();
        session.initAll();

        SaleDocument sale = issue(new NfeManager(context));

        assertEquals(100, sale.getStatus());
        String xml = ByteUtils.decodeBase64(sale.getXml());
        // 25.00 at 18 percent gives 4.50, and the rate is written with four decimals. The same
        // base and tax appear again in the totals.
        assertTrue(xml, xml.contains("<CRT>3</CRT>") && xml.contains("<vBC>25.00</vBC><pICMS>18.0000</pICMS><vICMS>4.50</vICMS></ICMS20>")
                && xml.contains("<ICMSTot><vBC>25.00</vBC><vICMS>4.50</vICMS>"));
    }
}
