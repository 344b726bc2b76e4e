/*
 * Both contexts share one handler. It parses the SOAP body, picks the service by the message's
 * root element and wraps the answer in a SOAP 1.2 envelope. Keys are stored prefixed with the
 * tpAmb digit, so the same key is independent in each environment, and one counter numbers the
 * protocols of both environments and of cancel events.
 */
package stubs.sefaz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the SEFAZ NFC-e web services (NF-e layout 4.00, SOAP 1.2), for tests and runs: an
 * HTTP server on 127.0.0.1 with the services of each environment under their own path, production
 * (tpAmb 1) under /producao and homologation (tpAmb 2) under /homologacao; each reads a request and
 * answers it in one line, as the services would, rejecting a tpAmb of the other environment (252): service status (consStatServ, 107);
 * synchronous authorisation (enviNFe: it checks tpAmb, the access key's check digit and the XML
 * signature, then answers 100 with a protocol number, or the rejection); consult by key
 * (consSitNFe: 100, or 101 once cancelled); cancel event (envEvento, 135 inside 128). Authorised
 * and cancelled keys are kept in memory, apart for each environment. The app reaches the services
 * of its environment through the system property pdvdroid.sefaz.url = getUrl(tpAmb).
 */
public class SefazServer {

    private static final String NAMESPACE = "http://www.portalfiscal.inf.br/nfe";

    private final HttpServer server;
    private final Map<String, String> protocols = new HashMap<>();
    private final Set<String> cancelled = new HashSet<>();
    private int sequence;

    public SefazServer() throws IOException {
        Init.init();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/producao/", exchange -> handle(exchange, "1"));
        server.createContext("/homologacao/", exchange -> handle(exchange, "2"));
        server.start();
    }

    /** The base address of the services of the environment (tpAmb 1 production, 2 homologation). */
    public String getUrl(int environment) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + (environment == 1 ? "/producao" : "/homologacao");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, String environment) throws IOException {
        String service, answer;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // The service is chosen from the message, not the URL, so any path under an
            // environment reaches all four services, whereas SEFAZ gives each service its own
            // address.
            Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody()).getElementsByTagNameNS("*", "nfeDadosMsg").item(0);
            service = body.getNamespaceURI();
            Element message = firstElement(body);
            switch (message.getLocalName()) {
                case "consStatServ": answer = status(message, environment); break;
                case "enviNFe": answer = authorise(message, environment); break;
                case "consSitNFe": answer = consult(message, environment); break;
                case "envEvento": answer = cancel(message, environment); break;
                default: throw new IllegalArgumentException(message.getLocalName());
            }
        } catch (Exception e) {
            service = NAMESPACE;
            answer = "<cStat>999</cStat><xMotivo>Rejeicao: Erro nao catalogado (" + e.getMessage() + ")</xMotivo>";
        }
        byte[] reply = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><nfeResultMsg xmlns=\""
                + service + "\">" + answer + "</nfeResultMsg></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String status(Element request, String environment) {
        boolean ours = text(request, "tpAmb").equals(environment);
        return "<retConsStatServ versao=\"4.00\" xmlns=\"" + NAMESPACE + "\"><tpAmb>" + environment + "</tpAmb><verAplic>STUB</verAplic>"
                + (ours ? "<cStat>107</cStat><xMotivo>Servico em Operacao</xMotivo>" : wrongEnvironment())
                + "<cUF>" + text(request, "cUF") + "</cUF><dhRecbto>" + now() + "</dhRecbto></retConsStatServ>";
    }

    /**
     * Only the environment, the key's check digit, the signature and a repeated key are checked.
     * SEFAZ's schema validation and business rules, such as the issuer's registration and the
     * totals, are not checked, so any correctly signed note with a valid key is authorised.
     */
    private String authorise(Element request, String environment) throws Exception {
        Element nfe = firstElement(request, "NFe");
        Element infNfe = firstElement(nfe, "infNFe");
        String key = infNfe.getAttribute("Id").replaceFirst("^NFe", "");
        String result;
        if (!text(infNfe, "tpAmb").equals(environment)) {
            result = wrongEnvironment();
        } else if (!key.matches("[0-9]{44}") || checkDigit(key.substring(0, 43)) != key.charAt(43) - '0') {
            result = "<cStat>253</cStat><xMotivo>Rejeicao: Digito Verificador da chave de acesso composta invalida</xMotivo>";
        } else if (!signatureHolds(nfe, infNfe)) {
            result = "<cStat>297</cStat><xMotivo>Rejeicao: Assinatura difere do calculado</xMotivo>";
        } else if (protocols.containsKey(environment + key)) {
            result = "<cStat>204</cStat><xMotivo>Rejeicao: Duplicidade de NF-e [nProt:" + protocols.get(environment + key) + "]</xMotivo>";
        } else {
            protocols.put(environment + key, String.format("1%s%s%010d", key.substring(0, 2), key.substring(2, 4), ++sequence));
            result = "<nProt>" + protocols.get(environment + key) + "</nProt><cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo>";
        }
        return "<retEnviNFe versao=\"4.00\" xmlns=\"" + NAMESPACE + "\"><tpAmb>" + environment + "</tpAmb><verAplic>STUB</verAplic><cStat>104</cStat><xMotivo>Lote processado</xMotivo><cUF>"
                + key.substring(0, Math.min(2, key.length())) + "</cUF><dhRecbto>" + now() + "</dhRecbto><protNFe versao=\"4.00\"><infProt><tpAmb>" + environment + "</tpAmb><verAplic>STUB</verAplic><chNFe>"
                + key + "</chNFe><dhRecbto>" + now() + "</dhRecbto>" + result.replace("<nProt>", "<digVal>" + text(nfe, "DigestValue") + "</digVal><nProt>")
                + "</infProt></protNFe></retEnviNFe>";
    }

    private String consult(Element request, String environment) {
        String key = text(request, "chNFe");
        String protocol = protocols.get(environment + key);
        String result = !text(request, "tpAmb").equals(environment) ? wrongEnvironment()
                : protocol == null ? "<cStat>217</cStat><xMotivo>Rejeicao: NF-e nao consta na base de dados da SEFAZ</xMotivo>"
                : cancelled.contains(environment + key) ? "<cStat>101</cStat><xMotivo>Cancelamento de NF-e homologado</xMotivo>"
                : "<cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo>";
        return "<retConsSitNFe versao=\"4.00\" xmlns=\"" + NAMESPACE + "\"><tpAmb>" + environment + "</tpAmb><verAplic>STUB</verAplic>" + result + "<cUF>" + key.substring(0, 2) + "</cUF><dhRecbto>"
                + now() + "</dhRecbto><chNFe>" + key + "</chNFe>" + (protocol != null ? "<protNFe versao=\"4.00\"><infProt><tpAmb>" + environment + "</tpAmb><verAplic>STUB</verAplic><chNFe>"
                + key + "</chNFe><dhRecbto>" + now() + "</dhRecbto><nProt>" + protocol + "</nProt><cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo></infProt></protNFe>" : "")
                + "</retConsSitNFe>";
    }

    /**
     * The event type is echoed but never checked, so any event with a matching protocol number is
     * registered as a cancellation, unlike SEFAZ, which handles each event type by its own rules.
     */
    private String cancel(Element request, String environment) throws Exception {
        Element event = firstElement(request, "evento");
        Element infEvento = firstElement(event, "infEvento");
        String key = text(infEvento, "chNFe");
        String result, protocol = "";
        if (!text(infEvento, "tpAmb").equals(environment)) {
            result = wrongEnvironment();
        } else if (!signatureHolds(event, infEvento)) {
            result = "<cStat>297</cStat><xMotivo>Rejeicao: Assinatura difere do calculado</xMotivo>";
        } else if (!protocols.containsKey(environment + key)) {
            result = "<cStat>217</cStat><xMotivo>Rejeicao: NF-e nao consta na base de dados da SEFAZ</xMotivo>";
        } else if (!protocols.get(environment + key).equals(text(infEvento, "nProt"))) {
            result = "<cStat>222</cStat><xMotivo>Rejeicao: Protocolo de Autorizacao de Uso difere do cadastrado</xMotivo>";
        } else if (!cancelled.add(environment + key)) {
            result = "<cStat>573</cStat><xMotivo>Rejeicao: Duplicidade de Evento</xMotivo>";
        } else {
            result = "<cStat>135</cStat><xMotivo>Evento registrado e vinculado a NF-e</xMotivo>";
            protocol = String.format("1%s%s%010d", key.substring(0, 2), key.substring(2, 4), ++sequence);
        }
        return "<retEnvEvento versao=\"1.00\" xmlns=\"" + NAMESPACE + "\"><idLote>" + text(request, "idLote") + "</idLote><tpAmb>" + environment + "</tpAmb><verAplic>STUB</verAplic><cOrgao>"
                + text(infEvento, "cOrgao") + "</cOrgao><cStat>128</cStat><xMotivo>Lote de Evento Processado</xMotivo><retEvento versao=\"1.00\"><infEvento><tpAmb>" + environment + "</tpAmb><verAplic>STUB</verAplic><cOrgao>"
                + text(infEvento, "cOrgao") + "</cOrgao>" + result + "<chNFe>" + key + "</chNFe><tpEvento>" + text(infEvento, "tpEvento") + "</tpEvento><nSeqEvento>"
                + text(infEvento, "nSeqEvento") + "</nSeqEvento><dhRegEvento>" + now() + "</dhRegEvento><nProt>" + protocol + "</nProt></infEvento></retEvento></retEnvEvento>";
    }

    /**
     * Checks the enveloped signature of signed (its reference must be signed's Id) with the
     * certificate in its KeyInfo. The document is verified on its own, as it was signed, out of the
     * SOAP envelope whose namespaces would enter the canonical form.
     */
    private static boolean signatureHolds(Element document, Element signed) {
        try {
            Document alone = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            alone.appendChild(alone.importNode(document, true));
            Element element = (Element) alone.getElementsByTagNameNS(NAMESPACE, signed.getLocalName()).item(0);
            element.setIdAttribute("Id", true);
            XMLSignature signature = new XMLSignature((Element) alone.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0), "");
            // Only the signature value is checked, against whichever certificate the document
            // carries; its chain, its validity and its match with the issuer, which SEFAZ
            // verifies, are not.
            return signature.getSignedInfo().item(0).getURI().equals("#" + element.getAttribute("Id"))
                    && signature.checkSignatureValue(signature.getKeyInfo().getX509Certificate());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Modulo 11 with weights 2 to 9 from the right; a remainder of 0 or 1 gives 0.
     */
    private static int checkDigit(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            sum += (digits.charAt(digits.length() - 1 - i) - '0') * (2 + i % 8);
        }
        return sum % 11 < 2 ? 0 : 11 - sum % 11;
    }

    private static String wrongEnvironment() {
        return "<cStat>252</cStat><xMotivo>Rejeicao: Ambiente informado diverge do Ambiente de recebimento</xMotivo>";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
    }

    private static Element firstElement(Element parent, String name) {
        return (Element) parent.getElementsByTagNameNS(NAMESPACE, name).item(0);
    }

    private static Element firstElement(Element parent) {
        Node node = parent.getFirstChild();
        while (!(node instanceof Element)) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String text(Element parent, String name) {
        Node node = parent.getElementsByTagNameNS("*", name).item(0);
        return node == null ? "" : node.getTextContent();
    }
}
