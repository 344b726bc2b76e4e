package app.dalraro;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The client of the SEFAZ NFC-e web services (NF-e layout 4.00, SOAP 1.2) of one state and
 * environment, at the addresses of NfceUrls; over HTTPS the A1 certificate is the client
 * certificate. Each call keeps the reply, as one line, for getResponse and its cStat for getStatus.
 * The system property pdvdroid.sefaz.url (e.g. http://127.0.0.1:8780/producao), when set, takes the
 * place of the scheme, host and port of every service address, its path going before the service's.
 */
public class RequestCallback {

    private static final String NAMESPACE = "http://www.portalfiscal.inf.br/nfe";

    private final String stateCode;
    private final String environment;
    private KeyCredentials credentials;
    private int status;
    private String response = "";

    public RequestCallback(Context context, String stateCode, String environment) {
        this.stateCode = stateCode;
        this.environment = environment;
    }

    public KeyCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(KeyCredentials credentials) {
        this.credentials = credentials;
    }

    public int getStatus() {
        return status;
    }

    public String getResponse() {
        return response;
    }

    /**
     * The state's address of the given UrlType code, or "" when it has none.
     */
    public String resolveUrl(int type) {
        for (QrCodeUrl url : NfceUrls.listQrCodeUrls(stateCode, environment)) {
            if (url.getType() == type) {
                return url.getUrl();
            }
        }
        return "";
    }

    /**
     * Sends one signed NFe for synchronous authorisation (indSinc 1).
     */
    public void sendInvoice(String signedNfe) throws Exception {
        post(Logger.AUTORIZACAO, "NFeAutorizacao4", "<enviNFe versao=\"4.00\" xmlns=\"" + NAMESPACE + "\"><idLote>" + System.currentTimeMillis() + "</idLote><indSinc>1</indSinc>" + signedNfe + "</enviNFe>");
    }

    /**
     * Asks for the result of a batch by its receipt. The status is then the protocol's cStat, or 0
     * while the batch is still being processed.
     */
    public void queryReceipt(String receipt) throws Exception {
        post(Logger.RET_AUTORIZACAO, "NFeRetAutorizacao4", "<consReciNFe versao=\"4.00\" xmlns=\"" + NAMESPACE + "\"><tpAmb>" + environment + "</tpAmb><nRec>" + receipt + "</nRec></consReciNFe>");
        int protocol = response.indexOf("<infProt");
        status = protocol < 0 ? 0 : statusOf(response.substring(protocol));
    }

    public void consult(String accessKey) throws Exception {
        post(Logger.CONSULTA, "NFeConsultaProtocolo4", "<consSitNFe versao=\"4.00\" xmlns=\"" + NAMESPACE + "\"><tpAmb>" + environment + "</tpAmb><xServ>CONSULTAR</xServ><chNFe>" + accessKey + "</chNFe></consSitNFe>");
    }

    public void checkService() throws Exception {
        post(Logger.STATUS_SERVICO, "NFeStatusServico4", "<consStatServ versao=\"4.00\" xmlns=\"" + NAMESPACE + "\"><tpAmb>" + environment + "</tpAmb><cUF>" + stateCode + "</cUF><xServ>STATUS</xServ></consStatServ>");
    }

    /**
     * Sends one signed event. The status is then the event's cStat (135 registered, 573 duplicate,
     * or its rejection), the one NfeManager.cancelEvent judges, or the batch's when no event came
     * back.
     */
    public void sendCancel(String signedEvent) throws Exception {
        post(Logger.RECEPCAO_EVENTO, "NFeRecepcaoEvento4", "<envEvento versao=\"1.00\" xmlns=\"" + NAMESPACE + "\"><idLote>" + System.currentTimeMillis() + "</idLote>" + signedEvent + "</envEvento>");
        int event = response.indexOf("<retEvento");
        if (event >= 0) {
            status = statusOf(response.substring(event));
        }
    }

    private void post(Logger service, String wsdl, String message) throws Exception {
        String address = "";
        for (ServiceUrl url : NfceUrls.listServiceUrls(stateCode, environment)) {
            if (url.getType() == service) {
                address = url.getUrl();
            }
        }
        String base = System.getProperty("pdvdroid.sefaz.url");
        if (base != null) {
            address = base + new URL(address).getPath();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        if (connection instanceof HttpsURLConnection) {
            char[] password = credentials.getPassword().toCharArray();
            KeyStore keyStore = KeyStore.getInstance("pkcs12");
            keyStore.load(new ByteArrayInputStream(credentials.getCertificateData()), password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(ssl.getSocketFactory());
        }
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
                + "<nfeDadosMsg xmlns=\"" + NAMESPACE + "/wsdl/" + wsdl + "\">" + message + "</nfeDadosMsg></soap12:Body></soap12:Envelope>";
        try (OutputStream out = connection.getOutputStream()) {
            out.write(envelope.getBytes("UTF-8"));
        }
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line);
            }
        }
        response = text.toString();
        status = statusOf(response);
    }

    private static int statusOf(String xml) {
        Matcher matcher = Pattern.compile("<cStat>(\\d+)</cStat>").matcher(xml);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }
}
