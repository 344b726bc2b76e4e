/*
 * Pulls one text value out of an XML string with an XPath expression. It returns "" when the input
 * is empty, nothing matches, or any step throws. Both public methods first turn escape remnants
 * such as u003c back into markup and normalise tag case. They then pass the text through
 * FiscalTextUtils.extractXmlBody and parse it. The first matching node's text goes through
 * clearIfOptionDisabled, which blanks certain option paths while PosSession is not loaded.
 */
package app.sync;

import android.content.Context;

import java.io.StringReader;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlValueReader {
    public static String selectValue(Context context, String xpathExpr, String xmlString) {
        try {
            if (xmlString == null || xmlString.isEmpty()) {
                return "";
            }
            // Order matters here: u003ern is replaced before u003e, so that text becomes '>'
            // rather than '>rn'.
            xmlString=xmlString
                    .replace("u003c", "<")
                    .replace("u003ern", ">")
                    .replace("u003e", ">")
                    .replace("u0026", "&")
                    .replace("&quot;", "\"");

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder builder = dbf.newDocumentBuilder();
            // Every tag is upper-cased before parsing, so xpathExpr must name elements in
            // capitals, as in XML/DESCONTO.
            xmlString=upperCaseTags(xmlString);
            Document doc = builder.parse(new InputSource(new StringReader(FiscalTextUtils.extractXmlBody(xmlString))));
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList found = (NodeList) xpath.evaluate(xpathExpr, doc, XPathConstants.NODESET);
            // When several nodes match, only the first node's text is used.
            if (found != null && found.getLength() >= 1) {
                return clearIfOptionDisabled(context, found.item(0).getTextContent(), xpathExpr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static String selectValueIgnoringTag(Context context, String xPtah, String xmlString, String tagToReplace) {
        try {
            if (xmlString == null || xmlString.isEmpty()) {
                return "";
            }
            xmlString=xmlString
                    .replace("u003c", "<")
                    .replace("u003ern", ">")
                    .replace("u003e", ">")
                    .replace("u0026", "&")
                    .replace("&quot;", "\"");

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder builder = dbf.newDocumentBuilder();

            // Instead of upper-casing every tag, this rewrites only case variants of tagToReplace
            // to its given spelling, anywhere in the text. For example, tagToReplace XML turns
            // <xml> and </Xml> into <XML> and </XML>, while other tags keep their case.
            // tagToReplace is used both as a regex and as replacement text, so it must not contain
            // characters special to either.
            String newXML = xmlString.replaceAll(String.format("(?i)%s", tagToReplace), tagToReplace);
            Document doc = builder.parse(new InputSource(new StringReader(FiscalTextUtils.extractXmlBody(newXML))));
            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList found = (NodeList) xpath.evaluate(xPtah, doc, XPathConstants.NODESET);
            if (found != null && found.getLength() >= 1) {
                return clearIfOptionDisabled(context, found.item(0).getTextContent(), xPtah);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    private static String upperCaseTags(String xml) {
        // Matches '<' followed by a letter, '/' or '_', up to the next '>'. Declarations and
        // comments opening with <? or <! therefore keep their case. The whole tag is upper-cased,
        // attribute names and values included. Locale.ROOT keeps the mapping independent of the
        // device locale. quoteReplacement stops a '$' or '\' inside a tag from being read as a
        // group reference.
        Matcher m = Pattern.compile("<[/A-Za-z_][^>]*>").matcher(xml);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group().toUpperCase(Locale.ROOT)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String clearIfOptionDisabled(Context context, String value, String xpathExpr) {
        try {
            // The path is compared exactly and case-sensitively against nine fixed paths; any
            // other path returns the value unchanged.
            if (xpathExpr.equals("XML/ACRESCIMO")
                    || xpathExpr.equals("XML/DESCONTO")
                    || xpathExpr.equals("XML/VOUTRONAME")
                    || xpathExpr.equals("XML/DONTPRINTNULLVALUES")
                    || xpathExpr.equals("XML/SELLERCODE")
                    || xpathExpr.equals("XML/TEFPAYGOID")
                    || xpathExpr.equals("XML/TEFPAYGOSERVER")
                    || xpathExpr.equals("XML/TEFPAYGOAUTH")
                    || xpathExpr.equals("XML/ORDERSNAMEMODE")
                    ) {
                // While the session is not loaded, these options read as "". If getInstance or
                // isLoaded throws, the value is returned as found.
                if (!PosSession.getInstance(context).isLoaded()) {
                    value = "";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }
}
