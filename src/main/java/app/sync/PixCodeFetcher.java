package app.sync;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Both methods block the calling thread until the HTTP response arrives, and return null on any
 * failure instead of throwing. The system property pdvdroid.pix.url (e.g. http://127.0.0.1:8790),
 * when set, takes the place of the QR service's address.
 */
public class PixCodeFetcher {

    // --- Método para Payload (brcode) ---
    // Retorna o payload Pix (brcode) ou null em caso de erro.
    public static String fetchPixCode(String nome, String cidade, String location) {

        String apiEndpoint = System.getProperty("pdvdroid.pix.url", "https://gerarqrcodepix.com.br") + "/api/v1?";

        // ... (construção da URL com parâmetros nome, cidade, location) ...
        apiEndpoint += String.format("nome=%s", Uri.encode(nome));
        apiEndpoint += String.format("&cidade=%s", Uri.encode(cidade));
        apiEndpoint += "&saida=br"; //NÃO ALTERAR, ajustar a função qr para pegar a imagem;
        apiEndpoint += String.format("&location=%s", Uri.encode(location));

        HttpURLConnection httpClient = null;
        BufferedReader br = null;
        String payloadCode = null; // Variável para guardar o resultado

        try {
            URL api = new URL(apiEndpoint);
            // permitAll lets the request run even on the main thread, where Android would
            // otherwise throw NetworkOnMainThreadException. The policy stays set on this thread
            // after the method returns.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            httpClient = (HttpURLConnection) api.openConnection();
            httpClient.setDoInput(true);
            httpClient.connect();

            // Any status other than 200 skips the body entirely, so the result stays null.
            if (httpClient.getResponseCode() == 200) {
                br = new BufferedReader(new InputStreamReader(httpClient.getInputStream(), "UTF-8"));
                StringBuffer strBuffer = new StringBuffer();
                String textoApi;
                // readLine drops line breaks. The JSON still parses because breaks between tokens
                // are only whitespace.
                while ((textoApi = br.readLine()) != null) {
                    strBuffer.append(textoApi);
                }
                br.close();
                br = null; // Evitar fechar duas vezes no finally

                // Processar a resposta JSON para obter o payload
                JSONObject json = new JSONObject(strBuffer.toString());
                // Falls back to null when the response has no "brcode" key.
                payloadCode = json.optString("brcode", null); // Pega a string do campo "brcode"
            }
        } catch (Exception e) {
             // Connection, stream and JSON parse failures all end here and leave payloadCode null.
             e.printStackTrace();
        } finally {
            try {
                 if (br != null) br.close(); // Garante fechar no finally
            } catch (Exception e) {e.printStackTrace();}
            if (httpClient != null) httpClient.disconnect();
        }
        return payloadCode; // Retorna o payload ou null em caso de erro
    }

    // --- Método para Imagem (qr) ---
    // Retorna um array de bytes da imagem (PNG) ou null em caso de erro.
    public static byte[] fetchQrCodeImage(String nome, String cidade, String location) {

        String apiEndpoint = System.getProperty("pdvdroid.pix.url", "https://gerarqrcodepix.com.br") + "/api/v1?";

        // ... (construção da URL com parâmetros nome, cidade, location) ...
        apiEndpoint += String.format("nome=%s", Uri.encode(nome));
        apiEndpoint += String.format("&cidade=%s", Uri.encode(cidade));

        apiEndpoint += "&saida=qr";//obter imagem png

        apiEndpoint += String.format("&location=%s", Uri.encode(location));

        HttpURLConnection httpClient = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null; // Para converter InputStream em byte[]
        byte[] imageResultBytes = null; // Variável para guardar o resultado

        try {
            URL api = new URL(apiEndpoint);
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            httpClient = (HttpURLConnection) api.openConnection();
            httpClient.setDoInput(true);
            httpClient.connect();

            if (httpClient.getResponseCode() == 200) {
                is = httpClient.getInputStream();

                // Decodificar o stream em um Bitmap e converter para byte[]
                 Bitmap bitmap = BitmapFactory.decodeStream(is);
                 is.close(); // Fechar stream de entrada aqui
                 is = null;

                 // decodeStream returns null for data it cannot decode, which leaves the result
                 // null.
                 if (bitmap != null) {
                     baos = new ByteArrayOutputStream();
                     // Re-encoding gives PNG bytes whatever format the server sent. PNG is
                     // lossless, so the quality value 100 is ignored.
                     bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                     imageResultBytes = baos.toByteArray();
                     // Recycle only after compress has finished reading the pixels.
                     bitmap.recycle(); // Liberar memória do bitmap
                     bitmap = null;
                 }
            }
        } catch (Exception e) {
             e.printStackTrace();
        } finally {
            try { if (is != null) is.close(); } catch (Exception e) {e.printStackTrace();}
            // Closing a ByteArrayOutputStream has no effect, so only the input stream matters
            // here.
            try { if (baos != null) baos.close(); } catch (Exception e) {e.printStackTrace();}
            if (httpClient != null) httpClient.disconnect();
        }
        return imageResultBytes; // Retorna os bytes da imagem ou null
    }
}
