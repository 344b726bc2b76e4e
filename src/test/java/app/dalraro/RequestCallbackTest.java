/*
 * Runs RequestCallback against a local SefazServer stub, reached through the pdvdroid.sefaz.url
 * system property. The property is set before the tests and cleared after them. One test checks
 * the service status. The other sends a signed NFC-e, cancels it with an event carrying the
 * returned protocol, then consults the key.
 */
package app.dalraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.sefaz.SefazServer;

public class RequestCallbackTest {

    private static SefazServer sefaz;

    @BeforeClass
    public static void startSefaz() throws Exception {
        sefaz = new SefazServer();
        // Every RequestCallback in this class reaches the stub through this property while it is
        // set.
        System.setProperty("pdvdroid.sefaz.url", sefaz.getUrl(2));
    }

    @AfterClass
    public static void stopSefaz() {
        System.clearProperty("pdvdroid.sefaz.url");
        sefaz.stop();
    }

    @Test
    public void serviceStatusIs107() throws Exception {
        RequestCallback client = new RequestCallback(null, "43", "2");
        client.checkService();
        // The stub answers the status request with cStat 107.
        assertEquals(107, client.getStatus());
    }

    @Test
    public void signedNfceIsAuthorisedThenCancelled() throws Exception {
        RequestCallback client = new RequestCallback(null, "43", "2");
        client.setCredentials(DalraRoTest.credentials());
        String key = new ConfigData("1", "000000123", "00004567", "26", "03", "43", "11222333000181", "65", "001").getAccessKey();
        client.sendInvoice(DalraRo.signXml("<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe versao=\"4.00\" Id=\"NFe" + key
                + "\"><ide><cUF>43</cUF><tpAmb>2</tpAmb></ide></infNFe></NFe>", "infNFe", client.getCredentials()));
        // 104 is the status of the whole submission. The invoice's own result is nested, hence the
        // search for a 15-digit nProt directly followed by cStat 100.
        assertEquals(104, client.getStatus());
        Matcher protocol = Pattern.compile("<nProt>([0-9]{15})</nProt><cStat>100</cStat>").matcher(client.getResponse());
        assertTrue(client.getResponse(), protocol.find());

        // The event Id is ID, the event type 110111, the 44-digit key and the two-digit sequence
        // 01. The nProt ties the cancel to the authorisation just received.
        client.sendCancel(DalraRo.signXml("<evento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infEvento Id=\"ID110111" + key + "01\"><cOrgao>43</cOrgao><tpAmb>2</tpAmb><chNFe>" + key
                + "</chNFe><tpEvento>110111</tpEvento><nSeqEvento>1</nSeqEvento><detEvento versao=\"1.00\"><descEvento>Cancelamento</descEvento><nProt>" + protocol.group(1)
                + "</nProt><xJust>Venda cancelada pelo cliente</xJust></detEvento></infEvento></evento>", "infEvento", client.getCredentials()));
        // The response text is the failure message, so a rejection shows the stub's reason.
        assertEquals(client.getResponse(), 135, client.getStatus());

        client.consult(key);
        // Consulting the key after the cancel event gives 101.
        assertEquals(101, client.getStatus());
    }
}
