/*
 * Decides whether an XML configuration carries a valid license. checkLicense parses the text,
 * reads the CNPJ and KEY elements under the Config root, passes the trimmed key through
 * CodeEncoder, and compares fixed-position slices of the result with the configured CNPJ, a
 * product tag and, for one license type, an expiry date. hasConfig only checks that both elements
 * exist and are non-empty. Both methods return false on any failure instead of throwing.
 */
package app.sync;

import android.content.Context;

import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class FiscalLicense {
    /**
     * Returns true only when every nested check passes; any exception from parsing, slicing or
     * number conversion is caught and leaves the result false. The context is used only to write
     * an expiry log entry.
     */
    public static boolean checkLicense(Context context, String configString) {
        boolean success = false;

        try {
            if (configString != null && !configString.isEmpty()) {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                docBuilderFactory.setNamespaceAware(true);
                // Entity references are kept as nodes rather than replaced by their text while
                // parsing.
                docBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                Document config = docBuilder.parse(new InputSource(new StringReader(configString)));
                XPath xPath = XPathFactory.newInstance().newXPath();

                Node cnpjNode = (Node) xPath.evaluate("/Config/CNPJ", config, XPathConstants.NODE);

                if (cnpjNode != null) {
                    String configCnpj = cnpjNode.getTextContent();

                    if (!configCnpj.isEmpty()) {
                        // Punctuation such as dots, slashes and dashes is removed so that a
                        // formatted CNPJ compares by its digits alone with the slice taken from
                        // the key.
                        configCnpj = configCnpj.replaceAll("[^0-9]", "");
                        Node chaveNode = (Node) xPath.evaluate("/Config/KEY", config, XPathConstants.NODE);

                        if (chaveNode != null) {
                            String chave = chaveNode.getTextContent();

                            if (!chave.isEmpty()) {
                                chave = chave.trim();

                                CodeEncoder encoder = new CodeEncoder();
                                // The comparison below uses this result, not the raw key text; a
                                // null or empty result skips every remaining check.
                                chave = encoder.encode(chave);

                                if (chave != null && !chave.isEmpty()) {
                                    // The decoded key holds the license type, expiry date, CNPJ and product tag at fixed positions
                                    String chaveCnpj = chave.substring(19, Math.min(33, chave.length()));
                                    // substring throws when the result is shorter than its start
                                    // index; the catch turns that into false. A result shorter
                                    // than the end index gives a short slice that fails the
                                    // equality checks below.
                                    String quantMoedas = chave.substring(6, Math.min(8, chave.length()));
                                    String chaveDia = chave.substring(8, Math.min(10, chave.length()));
                                    String chaveMes = chave.substring(10, Math.min(12, chave.length()));
                                    String chaveAno = chave.substring(12, Math.min(16, chave.length()));
                                    String lockItem = chave.substring(33, Math.min(46, chave.length()));

                                    // Both the CNPJ slice at positions 19–32 and the 13-character
                                    // tag at positions 33–45 must match; a mismatch leaves the
                                    // result false without any log entry.
                                    if (configCnpj.equals(chaveCnpj) && lockItem.equals("EMISSORFISCAL")) {
                                        // Any number other than 1 in positions 6–7 passes without
                                        // looking at the date. Text that is not a number throws
                                        // and yields false.
                                        if (Integer.parseInt(quantMoedas) != 1) {
                                            success = true;
                                        } else {
                                            Date now = new Date(System.currentTimeMillis());
                                            Calendar expiration = Calendar.getInstance();
                                            // Calendar months start at zero, so a month slice of
                                            // "03" becomes 2. Hour and minute are set to zero, so
                                            // the key stops passing from the start of the encoded
                                            // day.
                                            expiration.set(Integer.parseInt(chaveAno), Integer.parseInt(chaveMes) - 1, Integer.parseInt(chaveDia), 0, 0);
                                            Date expirationDate = expiration.getTime();

                                            if (expirationDate.compareTo(now) > 0) {
                                                success = true;
                                            } else {
                                                // Only this failure path is logged; every other
                                                // rejection is silent apart from a printed stack
                                                // trace.
                                                LogFiles.writeLog(context, "License", "License expired.");
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Parses the same way as checkLicense but only checks that both elements are present with
     * non-empty text; the key is neither decoded nor validated.
     */
    public static boolean hasConfig(String configString) {
        boolean success = false;

        try {
            if (configString != null && !configString.isEmpty()) {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                docBuilderFactory.setNamespaceAware(true);
                docBuilderFactory.setExpandEntityReferences(false);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                Document config = docBuilder.parse(new InputSource(new StringReader(configString)));
                XPath xPath = XPathFactory.newInstance().newXPath();
                Node cnpjNode = (Node) xPath.evaluate("/Config/CNPJ", config, XPathConstants.NODE);
                Node keyNode = (Node) xPath.evaluate("/Config/KEY", config, XPathConstants.NODE);
                if (cnpjNode != null && !cnpjNode.getTextContent().isEmpty() && keyNode != null && !keyNode.getTextContent().isEmpty()) {
                    success = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }
}
