package app.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the registration client library (ConfigFetcher, its listener and RegistrationInfo),
 * which can't be had. It asks the registration server, on a thread of its own, for the sync
 * configuration registered for this device (GET {host}/api/registration?app=&version=&device=
 * &taxNumber=, a JSON object) and remembers a device found registered; it calls its listener back on
 * the main thread, as the pages that use it touch their views there. The host is the system
 * property pdvdroid.registration.url (e.g. http://127.0.0.1:8770); when it is unset the check
 * fails with a registration error.
 */
public class ConfigFetcher {

    /** The outcome of checkRegistration, called on the main thread. */
    public interface RegistrationListener {
        void onRegistered(RegistrationInfo registrationInfo);

        /** The server has no configuration for this device. */
        void onConfigError();

        void onRegistrationError(Exception exception);

        /** The device is registered under another tax number, the one given. */
        void onTaxNumberMismatch(String expectedTaxNumber);
    }

    private final SharedPreferences preferences;
    private final String deviceId;
    private final String app;
    private final int version;

    public ConfigFetcher(Context context, String deviceId, String app, int version) {
        this.preferences = context.getSharedPreferences("app.registration", Context.MODE_PRIVATE);
        this.deviceId = deviceId;
        this.app = app;
        this.version = version;
    }

    public boolean isRegistered() {
        return preferences.getBoolean(app + "." + deviceId, false);
    }

    public void checkRegistration(final String taxNumber, final RegistrationListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            RegistrationInfo info;
            try {
                String host = System.getProperty("pdvdroid.registration.url");
                if (host == null || host.isEmpty())
                    throw new IOException("No registration server set (pdvdroid.registration.url).");
                String query = String.format("app=%s&version=%d&device=%s&taxNumber=%s", encode(app), version,
                        encode(deviceId), encode(taxNumber));
                HttpURLConnection connection = (HttpURLConnection) new URL(host + "/api/registration?" + query).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    main.post(listener::onConfigError);
                    return;
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("Registration server answered " + connection.getResponseCode());
                JSONObject json = new JSONObject(read(connection.getInputStream()));
                info = new RegistrationInfo();
                info.mode = json.optInt("Mode");
                info.server = json.optString("Server", null);
                info.taxNumber = json.optString("TaxNumber", null);
                info.posSeries = json.has("PosSeries") ? json.optInt("PosSeries") : null;
                info.schedule = json.optString("Schedule", null);
                info.timeout = json.optInt("Timeout");
                info.baseGroup = json.optString("BaseGroup", null);
                info.xmlLayout = json.optString("XmlLayout", null);
            } catch (Exception e) {
                main.post(() -> listener.onRegistrationError(e));
                return;
            }
            if (taxNumber != null && !taxNumber.isEmpty() && info.taxNumber != null
                    && !info.taxNumber.replaceAll("[^0-9]", "").equals(taxNumber.replaceAll("[^0-9]", ""))) {
                final String expected = info.taxNumber;
                main.post(() -> listener.onTaxNumberMismatch(expected));
                return;
            }
            preferences.edit().putBoolean(app + "." + deviceId, true).apply();
            final RegistrationInfo registered = info;
            main.post(() -> listener.onRegistered(registered));
        }).start();
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value != null ? value : "", "UTF-8");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
