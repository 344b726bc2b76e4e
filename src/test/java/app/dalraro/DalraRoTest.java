/*
 * Tests XML signing with DalraRo. credentials generates a disposable PKCS12 certificate with
 * keytool, and other test classes reuse it. The test signs an infNFe element, then checks the
 * embedded digest and the signature itself.
 */
package app.dalraro;

import static org.junit.Assert.assertTrue;

import app.fiscal.CertificateType;

import java.io.File;
import java.nio.file.Files;

import org.apache.xml.security.signature.XMLSignature;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DalraRoTest {

    /**
     * A fresh A1 certificate (PKCS12, password "secret") made with the JDK's keytool.
     */
    public static KeyCredentials credentials() throws Exception {
        File store = File.createTempFile("cert", ".p12");
        // Only a unique path is wanted. The empty file is deleted so that keytool creates the
        // keystore there itself.
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "a1", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=EMPRESA TESTE:11222333000181", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret")
                .inheritIO().start();
        // A non-zero exit means keytool wrote no keystore.
        assertTrue(keytool.waitFor() == 0);
        byte[] data = Files.readAllBytes(store.toPath());
        // The keystore bytes are held in memory, so the temporary file can go at once.
        store.delete();
        return new KeyCredentials(CertificateType.A1, data, "secret");
    }

    @Test
    public void signedInfNfeVerifiesWithTheCertificateInKeyInfo() throws Exception {
        String signed = DalraRo.signXml("<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\"><infNFe versao=\"4.00\" Id=\"NFe1\"><ide><cUF>43</cUF></ide></infNFe></NFe>", "infNFe", credentials());
        // The digest written into the XML must equal the one DalraRo reports for its last signing.
        assertTrue(signed.contains("<DigestValue>" + DalraRo.getLastDigest() + "</DigestValue>"));

        Document document = XmlDocuments.parse(signed);
        ((Element) document.getElementsByTagName("infNFe").item(0)).setIdAttribute("Id", true);
        XMLSignature signature = new XMLSignature((Element) document.getElementsByTagName("Signature").item(0), "");
        // Verifies with the public key of the certificate carried in the signature's own KeyInfo.
        assertTrue(signature.checkSignatureValue(signature.getKeyInfo().getX509Certificate()));
    }
}
