/*
 * Calls a PIX provider's charge API through one OkHttp client, which the constructor builds with
 * an optional client certificate. request turns an endpoint name into a method and a path, gets a
 * new token from requestToken, and then sends the call. Both calls go through call, so a failed
 * token request throws before the charge is sent.
 */
package app.pix;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The PIX provider's API for immediate charges (cob): create, detail and update, each after an
 * OAuth2 client-credentials token (options client_id and client_secret). Over HTTPS the account's
 * certificate (PKCS#12, no password) is the client certificate. The system property
 * pdvdroid.pix.url (e.g. http://127.0.0.1:8790), when set, takes the place of the provider's
 * production address.
 */
public class PixApiClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final Map<String, Object> options;
    /**
     * This is read once per instance, so setting the property affects only clients built
     * afterwards.
     */
    private final String baseUrl = System.getProperty("pdvdroid.pix.url", "https://pix.api.efipay.com.br");
    private final OkHttpClient client;
    private final Gson gson = new Gson();

    public PixApiClient(Map<String, Object> options, byte[] certificate) throws Exception {
        this.options = options;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // With an http base the keystore is never loaded, so the certificate bytes go unread.
        if (baseUrl.startsWith("https:")) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(certificate), new char[0]);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, new char[0]);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null keystore selects the platform's default trust store for checking the server.
            trustManagers.init((KeyStore) null);
            X509TrustManager trust = (X509TrustManager) trustManagers.getTrustManagers()[0];
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), new TrustManager[] {trust}, null);
            builder.sslSocketFactory(ssl.getSocketFactory(), trust);
        }
        client = builder.build();
    }

    /**
     * Calls pixCreateImmediateCharge (POST /v2/cob), pixDetailCharge (GET /v2/cob/{txid}) or
     * pixUpdateCharge (PATCH /v2/cob/{txid}) and returns the JSON answer as a map. An answer other
     * than 2xx throws with its status and body.
     */
    public Map<String, Object> request(String endpoint, Map<String, String> params, Map<String, Object> body) throws IOException {
        String method;
        String path = "/v2/cob";
        switch (endpoint) {
            case "pixCreateImmediateCharge":
                method = "POST";
                break;
            case "pixDetailCharge":
                method = "GET";
                // The txid is appended as given, so it must already be valid as a URL path
                // segment.
                path += "/" + params.get("txid");
                break;
            case "pixUpdateCharge":
                method = "PATCH";
                path += "/" + params.get("txid");
                break;
            default:
                throw new IllegalArgumentException(endpoint);
        }
        // OkHttp's method() requires that GET carries no body and that POST and PATCH carry one.
        // Gson writes a null body as the text null.
        return call(new Request.Builder().url(baseUrl + path)
                .header("Authorization", "Bearer " + requestToken())
                .method(method, method.equals("GET") ? null : RequestBody.create(JSON, gson.toJson(body)))
                .build());
    }

    private String requestToken() throws IOException {
        return (String) call(new Request.Builder().url(baseUrl + "/oauth/token")
                .header("Authorization", Credentials.basic((String) options.get("client_id"), (String) options.get("client_secret")))
                .post(RequestBody.create(JSON, "{\"grant_type\":\"client_credentials\"}"))
                .build()).get("access_token");
    }

    private Map<String, Object> call(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status check so that the error message can include it.
            String text = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException(response.code() + " " + text);
            }
            // In an Object map, Gson reads JSON numbers as Double.
            return gson.fromJson(text, new TypeToken<Map<String, Object>>() {}.getType());
        }
    }
}
