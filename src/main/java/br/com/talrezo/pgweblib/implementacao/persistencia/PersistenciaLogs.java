/*
 * Uploads the device's log files to the configured server. The constructor reads the client type,
 * its string and the pdc identifier from preferences. extraiLogs then lists files through
 * LeituraLogs and calls enviaLog once per file. Each call parses one file, builds a Retrofit
 * client whose TLS trust comes from a certificate under assets/certif, and queues the POST; the
 * file is deleted only when the server answers 200. A true result from extraiLogs means every
 * request was queued, not that any succeeded.
 */
package br.com.talrezo.pgweblib.implementacao.persistencia;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PersistenciaLogs extends ParametrosExtracao{

    private Context context;
    private Configuracao configuracao;
    private LeituraLogs leituraLogs;
    private String pdc;
    /**
     * Numeric code written by Versao; 21 when nothing is stored.
     */
    private int cliType;
    /**
     * Sent as cli_type in every entry; empty when nothing is stored.
     */
    private String cliTypeString;
    private final String TAG = "ExtracaoLogs";

    public PersistenciaLogs(Context contexto, Configuracao configuracao) {
        this.configuracao = configuracao;
        this.context = contexto;
        obtemPrefs();
    }

    /**
     * Builds a fresh client, and reloads the certificate, for every file. Retrofit rejects a base
     * URL that does not end in "/" with IllegalArgumentException, which enviaLog catches and turns
     * into false.
     */
    private LogService createInstance() {

        Gson gson = new GsonBuilder().setLenient().create();
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(this.configuracao.getEndpoint())
                .addConverterFactory(GsonConverterFactory.create(gson));

        TrustManagerFactory trustManager = getTrustManager();
        // OkHttp needs the X509TrustManager next to the socket factory; the first manager of the
        // factory is used.
        X509TrustManager x509TrustManager = (X509TrustManager) trustManager.getTrustManagers()[0];

        OkHttpClient client = new OkHttpClient.Builder()
                .hostnameVerifier((hostname, session) -> {
                    String hostnameCurto = HttpUrl.get(configuracao.getEndpoint()).host();

                    if(hostnameCurto.endsWith("/")){
                        hostnameCurto = hostnameCurto.substring(0,hostnameCurto.length()-1);
                    }

                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                    return hv.verify(hostnameCurto, session);
                })
                .sslSocketFactory(getSSLConfig(trustManager).getSocketFactory(), x509TrustManager)
                .build();

        return builder
                .client(client)
                .baseUrl(this.configuracao.getEndpoint())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build().create(LogService.class);

    }

    /**
     * Parsing, key conversion and client setup run before the request is queued, so a failure in
     * any of them returns false and leaves the file. This includes the RuntimeException that
     * LeituraLogs.obtemLog throws for a partly read file. Once queued, the method returns true;
     * the callbacks run later, and any code other than 200, or a network failure, also keeps the
     * file for the next run.
     */
    private boolean enviaLog(String filePath, String pdc) {
        try {
            Log.d(TAG, "enviaLog: "+filePath);
            ArrayList<LogModel> logModels = leituraLogs.obtemLog(filePath, pdc, cliTypeString);
            // The stored API value goes through ROT's character rotation before being sent as
            // guid.
            String chave = ROT.obtemDado(configuracao.getApiGuid());
            LogBody logBody = new LogBody(chave, logModels);
            LogService logService = createInstance();

            Call<Void> baseCall = logService.enviaLog(logBody);
            baseCall.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    Log.d(TAG, "Responde code: "+response.code());
                    if (response.code() == 200) {
                        File del = new File(filePath);
                        del.delete();
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Log.d(TAG, "Falhou: " + t.getMessage());
                    t.printStackTrace();
                }
            });
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Passing null key managers means no client certificate is offered; checked exceptions are
     * rethrown unwrapped through relancaExcecao.
     */
    private static SSLContext getSSLConfig(TrustManagerFactory tmf) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (KeyManagementException | NoSuchAlgorithmException a) {
            throw relancaExcecao(a);
        }
    }

    /**
     * Trusts only one certificate: the first name AssetManager.list returns under certif, placed
     * as the single "ca" entry of an in-memory KeyStore.
     */
    private TrustManagerFactory getTrustManager() {
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            String[] certificados = context.getAssets().list("certif");
            String caminhoCert = "";

            if (certificados != null && certificados.length > 0) {
                if (certificados.length > 0) {
                    caminhoCert = "certif/" + certificados[0];
                }
            }

            Certificate certificado;

            try (InputStream caInput = this.context.getAssets().open(caminhoCert)) {
                certificado = certificateFactory.generateCertificate(caInput);
            }
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // load(null, null) initialises an empty keystore; setCertificateEntry throws
            // KeyStoreException on one that was never loaded.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", certificado);
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            return tmf;
        } catch (CertificateException | KeyStoreException | IOException | NoSuchAlgorithmException a) {
            throw relancaExcecao(a);
        }
    }

    /**
     * Reads what Versao and ExtracaoLogs.escrevePreferencias stored; leituraLogs is created here,
     * so this must run before any enviaLog.
     */
    private void obtemPrefs(){
        SharedPreferences preference = context.getSharedPreferences("InfoDispositivo", 0);
        cliType = preference.getInt("cliType", 21);
        cliTypeString = preference.getString("cliTypeString", "");
        SharedPreferences preferencePdc = context.getSharedPreferences("InfoPdc", 0);
        pdc = preferencePdc.getString("pdc", null);
        leituraLogs = new LeituraLogs(context);
    }

    /**
     * Code 27 skips upload entirely, and a missing pdc stops it before any file is read. Files go
     * in the order LeituraLogs returns them; the first false from enviaLog ends the loop and
     * leaves later files for another call, while requests already queued still complete.
     */
    public boolean extraiLogs(){
        // 27 = EP5855
        if(cliType == 27){
            return false;
        } else if (pdc == null){
            Log.d(TAG, "Não foi possível obter o pdc.");
            return false;
        } else {
            Log.d(TAG, "Extração de logs chamada!");
            List<String> listaArquivos = leituraLogs.buscaArquivos();
            for (String arquivo: listaArquivos ) {
                if(!enviaLog(arquivo, pdc))
                    return false;
            }
            return true;
        }
    }

    // Relança a exceção original sem encapsulá-la
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relancaExcecao(Throwable erro) throws T {
        // The cast to the inferred T is unchecked and erased at runtime, so a checked exception
        // escapes without being declared; the RuntimeException return type only lets callers write
        // throw relancaExcecao(a), since the method never returns.
        throw (T) erro;
    }
}
