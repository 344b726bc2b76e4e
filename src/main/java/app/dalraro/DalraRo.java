/*
 * Produces an enveloped XML digital signature over one element of a document, using the key and
 * certificate from a PKCS#12 bundle and the Apache XML Security library. The static initializer
 * sets up the library at class load, before any signXml call. signXml parses the text and removes
 * an earlier Signature element. It then loads the key store, builds an RSA-SHA1 signature with a
 * SHA-1 digest that references the element by its Id, appends the signature to the root, signs,
 * and serializes the result. Each successful signing stores the document's DigestValue in a static
 * field that getLastDigest returns. On failure, signXml shows a message dialog and throws an
 * Exception with a short Portuguese text.
 */
package app.dalraro;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.sync.DialogHelper;
import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.ElementProxy;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DalraRo {

    /**
     * Null until a signing succeeds with a non-empty DigestValue; shared by all callers and
     * overwritten by each such signing.
     */
    private static String lastDigest;

    static {
        // Library initialization has to precede building any signature objects, and running it in
        // the static block makes that hold.
        Init.init();
        // Keep encoded values in the signed XML free of line breaks
        try {
            Field declaredField = XMLUtils.class.getDeclaredField("ignoreLineBreaks");
            declaredField.setAccessible(true);
            // Sets a static field, so the setting applies to every XMLUtils use in the process; if
            // reflection fails, the stack trace is printed and signing proceeds with the library's
            // default line-break behavior.
            declaredField.set(null, Boolean.TRUE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String signXml(String xml, String tagName, KeyCredentials keyCredentials) throws Exception {
        String message = "";
        try {
            // An empty prefix for the XML Signature namespace writes signature elements
            // unprefixed, such as <DigestValue>, which is the form rememberDigest searches for.
            ElementProxy.setDefaultPrefix("http://www.w3.org/2000/09/xmldsig#", "");
            Document xmDocuments = XmlDocuments.parse(xml);
            // Drop any previous signature before signing again
            try {
                // Only the first element named Signature is removed; a failure here is printed and
                // signing continues.
                Node node = (Element) xmDocuments.getElementsByTagName("Signature").item(0);
                if (node != null && node.getParentNode() != null) {
                    node.getParentNode().removeChild(node);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            KeyStore instance = KeyStore.getInstance("pkcs12");
            InputStream byteArrayInputStream = new ByteArrayInputStream(keyCredentials.getCertificateData());
            // The same password opens the store and the private key entry.
            char[] charArray = keyCredentials.getPassword().toCharArray();
            instance.load(byteArrayInputStream, charArray);
            byteArrayInputStream.close();
            Enumeration<String> aliases = instance.aliases();
            String keyAlias = "";
            // Picks the first alias that holds a key; if none does, keyAlias is left at the last
            // alias seen, or empty for an empty store, and the entry lookup below then fails into
            // the catch block.
            while (aliases.hasMoreElements()) {
                keyAlias = aliases.nextElement();
                if (instance.isKeyEntry(keyAlias)) {
                    break;
                }
            }
            PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) instance.getEntry(keyAlias, new KeyStore.PasswordProtection(charArray))).getPrivateKey();
            X509Certificate x509Certificate = (X509Certificate) instance.getCertificate(keyAlias);
            // Inclusive canonicalization without comments, used for SignedInfo.
            Element element = XMLUtils.createElementInSignatureSpace(xmDocuments, "CanonicalizationMethod");
            element.setAttributeNS(null, "Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
            XMLSignature signature = new XMLSignature(xmDocuments, null, new SignatureAlgorithm(xmDocuments, "http://www.w3.org/2000/09/xmldsig#rsa-sha1").getElement(), element);
            // The signature becomes the last child of the root element, so the enveloped-signature
            // transform is needed to leave the Signature element out of the digest of the content
            // that contains it.
            xmDocuments.getDocumentElement().appendChild(signature.getElement());
            Transforms transforms = new Transforms(xmDocuments);
            transforms.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
            transforms.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
            Element signedElement = (Element) xmDocuments.getElementsByTagName(tagName).item(0);
            // Registers Id as an ID attribute so the '#' reference below resolves to this element;
            // the element named tagName must exist and carry an Id attribute, and a missing
            // element ends in the catch block.
            signedElement.setIdAttribute("Id", true);
            signature.addDocument("#" + signedElement.getAttribute("Id"), transforms, "http://www.w3.org/2000/09/xmldsig#sha1");
            // Embeds the X.509 certificate in KeyInfo so a verifier can take the public key from
            // the document itself.
            signature.addKeyInfo(x509Certificate);
            signature.sign(privateKey);
            String signedXml = XmlDocuments.toXmlString(xmDocuments);
            // Read from the serialized text after signing, so getLastDigest reflects this
            // document.
            rememberDigest(signedXml);
            return signedXml;
        } catch (Exception ex) {
            // Without a message the text stays empty, and only the generic exception can apply.
            if (ex.getMessage() != null) {
                message = ex.getMessage();
            }
            DialogHelper.showMessage("Signature", "Falha na assinatura: " + message, 0);
            // Known message fragments map to specific texts: ENOENT or EISDIR to certificate not
            // found, wrong password to incorrect certificate password; anything else gets the
            // generic signing failure, and the new exception carries only that text.
            if (message.contains("ENOENT") || message.contains("EISDIR")) {
                throw new Exception("Certificado não encontrado.");
            }
            if (message.contains("wrong password")) {
                throw new Exception("Senha do certificado incorreta.");
            }
            throw new Exception("Falha na assinatura do XML.");
        }
    }

    public static String getLastDigest() {
        return lastDigest;
    }

    private static void rememberDigest(String str) {
        try {
            if (str != null && !str.isEmpty()) {
                // Lookbehind and lookahead keep the tags out of the match; '.' stops at line
                // breaks, and the greedy group ends at the last closing tag on that line. Example:
                // <DigestValue>abc=</DigestValue> yields abc=.
                Matcher m = Pattern.compile("(?<=<DigestValue>)(.*)(?=</DigestValue>)", Pattern.CASE_INSENSITIVE).matcher(str);
                if (m.find()) {
                    String aux = m.group();
                    // An empty or missing match leaves the previous digest in place.
                    if (!aux.isEmpty()) {
                        lastDigest = aux;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
