/*
 * Converts between XML text and DOM documents with two static helpers that share no state, so a
 * text can be parsed, changed as a DOM and written back as text.
 */
package app.dalraro;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XmlDocuments {

    /**
     * Namespace-aware, as the XML signature's canonicalization needs.
     */
    public static Document parse(String xml) throws Exception {
        // A new factory is made on each call, so no setting carries over from one call to the
        // next.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // The text reaches the parser as characters through the StringReader, so an encoding named
        // in its declaration does not change how it is decoded.
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * The document as text, with no XML declaration and no indentation.
     */
    public static String toXmlString(Document document) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        // The writer receives characters, so this setting encodes no bytes here.
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
