package app.sync;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.SwitchPreferenceCompat;

import br.com.torvelio.pdvdroid.R;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import compat.DrawableLoader;

/**
 * Sends sync requests to the server (admin password, enterprise check, order upload, auto sync)
 * and looks up the device location. Server, enterprise and timeout defaults come from
 * loadSyncSettings().
 */
public class SyncManager {

    Context context;

    private int timeout;


    //region Default sync settings
    private String serverAddress;
    String enterpriseNumber;
    boolean autoStart;

    //endregion

    private ImageLoadListener callback = null;

    private static SyncManager instance = null;
    private DatabaseHelper database;

    // Verifica senha de administrador
    public boolean checkAdminPassword(String adminPassword, final EditText textView) {

        loadSyncSettings();
        // This system property is process-wide, so every later HTTPS connection in the app is
        // affected too.
        System.setProperty("https.protocols", "TLSv1.2");

        LogFiles.logSync(context, "Checking admin password...");

        try {

            // Obtém dados de configuração
            final String address = serverAddress;
            final int requestTimeout = timeout;

            // Monta url
            String url = withDefaultPort(address);

            // Codifica senha
            byte[] format = adminPassword.getBytes();
            String encodedPassword = TextEncoder.encode(format);
            // Line breaks are stripped so the encoded password is sent as a single-line value.
            encodedPassword = encodedPassword.replace("\n", "");

            // Verifica senha no servidor
            Object response = new SyncTask(context, url, "POST", requestTimeout, new SyncCallback() {
                @Override
                public void onPostExecute(Object result) {
                }

                @Override
                public void onCancelled() {
                }
            }).execute(
                    new RequestParam("op", "admin"),
                    new RequestParam("data", encodedPassword)
            ).get();


            // Se a senha estiver correta
            if (response != null) {
                // An empty or non-OK reply falls through to the incorrect password message. Only a
                // null reply is reported as the admin password error.
                if (!response.toString().isEmpty()) {
                    if (response.toString().equals("OK")) {
                        LogFiles.logSync(context, "Admin password OK.");
                        return true;
                    }
                }
            } else {
                if (textView != null) {
                    textView.setError(context.getString(R.string.AdminPasswordError));
                    textView.requestFocus();
                } else {
                    ViewUtils.showToast(context, context.getString(R.string.AdminPasswordError), Toast.LENGTH_LONG);
                }
                return false;
            }

            // Se chegou até aqui é porque a senha está incorreta
            if (textView != null) {
                textView.setError(context.getString(R.string.error_incorrect_password));
                textView.requestFocus();
            } else {
                ViewUtils.showToast(context, context.getString(R.string.error_incorrect_password), Toast.LENGTH_LONG);
            }

        } catch (Exception ex) {
            // On an exception nothing is shown to the user. The splash is hidden and false is
            // returned.
            hideSplashScreen();
            LogFiles.logSync(context, "Unable to check admin password.");
            LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }

        return false;
    }

    // Verifica senha de administrador
    public void confirmAdminAndSave(String adminPassword, final Store store, final androidx.appcompat.app.g_2 dialog, final SwitchPreferenceCompat switchPreference, final EditText textView, final SharedPreferences.Editor editor) {

        loadSyncSettings();
        System.setProperty("https.protocols", "TLSv1.2");

        LogFiles.logSync(context, "Checking admin password...");

        try {

            // Obtém dados de configuração
            int requestTimeout = timeout;

            // Usa o timeout da loja, se houver
            int quantity = store.getCountryCode();
            // A positive value from the store replaces the saved timeout. Zero or a negative value
            // keeps the saved one.
            if (quantity > 0)
                requestTimeout = store.getCountryCode();

            // Codifica senha
            byte[] format = adminPassword.getBytes();
            String encodedPassword = TextEncoder.encode(format);
            encodedPassword = encodedPassword.replace("\n", "");

            // Monta url
            String url = withDefaultPort(store.getName());

            // Verifica se senha é válida
            SyncTask syncTask = new SyncTask(context, url, "POST", requestTimeout, new SyncCallback() {

                @Override
                public void onPostExecute(Object result) {

                    // Se a senha estiver correta
                    if (result != null) {
                        if (!result.toString().isEmpty()) {
                            if (result.toString().equals("OK")) {
                                dialog.dismiss();
                                LogFiles.logSync(context, "Admin password OK.");

                                // Salva configurações
                                LogFiles.logSync(context, "Saving server enterprise settings...");
                                LogFiles.logSync(context, String.format("PosSeries: %s", store.getPlan()));
                                // The log shows an empty string for a null PosCode, but the raw
                                // value is what gets saved below.
                                LogFiles.logSync(context, String.format("PosCode: %s", store.getEmail() != null ? store.getEmail() : ""));
                                LogFiles.logSync(context, String.format("QuantityDecimalPlaces: %s", store.getStateCode()));
                                LogFiles.logSync(context, String.format("ValueDecimalPlaces: %s", store.getCityCode()));

                                PosSession.getInstance(context).saveSyncSettings("PosCode", store.getEmail()); // Número do caixa
                                PosSession.getInstance(context).saveSyncSettings("PosSeries", String.valueOf(store.getPlan())); // Número de série do caixa
                                PosSession.getInstance(context).saveSyncSettings("PosDemoCode", store.getPhone()); // Número do caixa modo demo
                                PosSession.getInstance(context).saveSyncSettings("QuantityDecimalPlaces", String.valueOf(store.getStateCode())); // Número de casas decimais para quantidade
                                PosSession.getInstance(context).saveSyncSettings("ValueDecimalPlaces", String.valueOf(store.getCityCode())); // Número de casas decimais para valor

                                // Reabilita a partida automática da sincronização
                                PosSession.getInstance(context).saveSyncSettings("StartSync", "1");

                                // Se nenhum detalhe da empresa foi configurado
                                if (PosSession.getInstance(context).getEnterprise() == null) {

                                    // Faz a partida inicial do sistema
                                    uploadData(true, true, false, false, 0);
                                } else {
                                    // Atualiza dados da empresa
                                    boolean updateEnterprise = syncData(false);

                                    // Se atualizou sem problemas
                                    if (updateEnterprise) {

                                        // Faz a partida inicial do sistema
                                        uploadData(true, true, false, false, 0);
                                    } else {
                                        hideSplashScreen();
                                    }
                                }

                                // Atualiza o switch
                                switchPreference.E0(true);
                                return;
                            }
                        }
                    }

                    hideSplashScreen();

                    // Se chegou até aqui é porque a senha está inválida ou houve um erro de conexão
                    if (dialog != null && dialog.isShowing()) {

                        if (result != null)
                            textView.setError(context.getString(R.string.error_incorrect_password));
                        else
                            textView.setError(context.getString(R.string.SyncConnectError));
                    } else {

                        if (result != null)
                            ViewUtils.showToast(context, context.getString(R.string.error_incorrect_password), Toast.LENGTH_LONG);
                        else
                            ViewUtils.showToast(context, context.getString(R.string.SyncConnectError), Toast.LENGTH_LONG);
                    }

                    // Atualiza o switch para falso
                    switchPreference.E0(false);

                    // Marca a primeira sincronização como pendente
                    editor.putBoolean("br.com.torvelio.pdvdroid.FIRST_SYNC", true);
                    editor.apply();
                }

                @Override
                public void onCancelled() {
                    hideSplashScreen();

                    // Atualiza o switch para falso
                    switchPreference.E0(false);
                }
            });

            // Envia requisição ao servidor para verificar se senha é correta
            syncTask.execute(
                    new RequestParam("op", "admin"),
                    new RequestParam("data", encodedPassword)
            );


        } catch (Exception ex) {
            // A failure while building or starting the request clears the switch the same way a
            // cancellation does.
            hideSplashScreen();

            // Atualiza o switch para falso
            switchPreference.E0(false);

            LogFiles.logSync(context, "Unable to check admin password.");
            LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

    /**
     * Conecta ao servidor.
     */
    public void connect(Store store) {

        loadSyncSettings();

        // Obtém endereço do servidor
        String url = serverAddress;
        if (!store.getName().isEmpty()) url = store.getName();

        // Monta url
        url = withDefaultPort(url);

        // Força o protocolo TLSv1.2
        System.setProperty("https.protocols", "TLSv1.2");

        LogFiles.logSync(context, String.format("Connecting to server %s...", url));

        // Usa o timeout da loja, se houver
        int requestTimeout = timeout;
        int quantity = store.getCountryCode();
        if (quantity > 0)
            requestTimeout = store.getCountryCode();

        // Conecta ao servidor
        connectToServer(url, requestTimeout, true, store);
    }

    @SuppressLint("MissingPermission")
    public void findLocation(Context context, long timeoutMillis, LocationCallback callback) {
        boolean hasFine = DrawableLoader.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = DrawableLoader.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!hasFine && !hasCoarse) {
            LogFiles.logSync(context, "Location permission not granted.");
            callback.onLocation(null);
            return;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        // The passive provider only relays fixes that other requests produce, so listening to it
        // alone would never start a fix.
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        LogFiles.logSync(context, "Location providers: " + providers);
        Location best = null;

        // Obtém a localização conhecida mais recente
        for (String provider : providers) {
            try {
                Location loc = locationManager.getLastKnownLocation(provider);
                // Keeps the newest fix by timestamp across all enabled providers.
                if (loc != null && (best == null || loc.getTime() > best.getTime()))
                    best = loc;
            } catch (SecurityException ex) {
                // A provider that refuses access is skipped, so the others are still checked.
                continue;
            }
        }

        // 10 * 60 * 1000 = 600,000 ms, so a cached fix younger than ten minutes is returned
        // without starting any listener.
        long maxAge = 10 * 60 * 1000L;
        if (best != null && System.currentTimeMillis() - best.getTime() < maxAge) {
            callback.onLocation(best);
            return;
        }
        if (providers.isEmpty()) {
            LogFiles.logSync(context, "No location provider available.");
            callback.onLocation(best);
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        List<LocationListener> listeners = new ArrayList<>();
        // A one-element array lets the anonymous listeners and the timeout task share a flag they
        // can change. All of them run on the main looper, so they never race.
        boolean[] done = new boolean[]{false};
        Runnable removeTask = () -> removeLocationListeners(listeners, locationManager);
        Runnable timeoutTask = new LocationTimeoutTask(done, removeTask, context, callback, best);

        for (String provider : providers) {
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Several providers can report fixes, so the shared flag lets only the first
                    // one through and later fixes are dropped.
                    if (done[0]) return;
                    done[0] = true;
                    // The pending timeout is cancelled before reporting, so the timeout task
                    // cannot call the callback a second time.
                    handler.removeCallbacks(timeoutTask);
                    removeTask.run();
                    LogFiles.logSync(context, "Location found from " + provider + ": "
                            + location.getLatitude() + "," + location.getLongitude());
                    callback.onLocation(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            try {
                // A minimum time of 0 and distance of 0 asks for the first available fix. Updates
                // come on the main looper, the same thread as the timeout handler.
                locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
                // Only listeners that registered without error are kept, so the removal task
                // unregisters exactly those.
                listeners.add(listener);
            } catch (SecurityException | IllegalArgumentException ex) {
                LogFiles.logSync(context, "Error on location provider " + provider + ": " + ex.getMessage());
            }
        }

        // No listener could be registered, so no timeout is posted and the stale best fix (or
        // null) is reported at once.
        if (listeners.isEmpty()) {
            done[0] = true;
            callback.onLocation(best);
            return;
        }
        // The timeout is posted only after registration, and it receives the stale best fix from
        // the lookup above.
        handler.postDelayed(timeoutTask, timeoutMillis);
    }

    /**
     * Conecta ao servidor.
     */
    public void connectWithPreference(Store store, SwitchPreferenceCompat switchPreference) {

        loadSyncSettings();

        // Obtém endereço do servidor
        String url = serverAddress;
        if (!store.getName().isEmpty()) url = store.getName();

        // Monta url
        url = withDefaultPort(url);

        // Força o protocolo TLSv1.2
        System.setProperty("https.protocols", "TLSv1.2");

        LogFiles.logSync(context, String.format("Connecting to server %s...", url));

        // Usa o timeout da loja, se houver
        int requestTimeout = timeout;
        int quantity = store.getCountryCode();
        if (quantity > 0)
            requestTimeout = store.getCountryCode();

        // Conecta ao servidor
        connectToServer(url, requestTimeout, true, store, switchPreference);
    }

    /**
     * Blocks on get(). Empty parameters fall back to the saved address and enterprise number, and
     * a timeout of zero or less falls back to the saved one. Returns true only when the reply is
     * exactly "OK". Every failure is logged and returns false.
     */
    public boolean checkEnterpriseExists(String serverAddressParam, String enterprise, int timeoutParam) {

        loadSyncSettings();

        // Obtém dados de configuração
        String serverAddress = this.serverAddress;
        String enterpriseNumber = this.enterpriseNumber;

        if (!serverAddressParam.isEmpty())
            serverAddress = serverAddressParam;

        if (!enterprise.isEmpty())
            enterpriseNumber = enterprise;

        // Monta url
        String url = withDefaultPort(serverAddress);

        // Força o protocolo TLSv1.2
        System.setProperty("https.protocols", "TLSv1.2");

        LogFiles.logSync(context, String.format("Checking if enterprise %s exists on server %s...", enterpriseNumber, url));

        try {
            final int requestTimeout = timeoutParam > 0 ? timeoutParam : timeout;

            // Verifica se a empresa existe
            Object response = new SyncTask(context, url, "GET", requestTimeout, new SyncCallback() {
                @Override
                public void onPostExecute(Object result) {
                }

                @Override
                public void onCancelled() {
                }
            }).execute(
                    new RequestParam("op", "enterprise"),
                    new RequestParam("ent", enterpriseNumber)
            ).get();

            // Se a empresa foi encontrada
            if (response != null) {
                if (!response.toString().isEmpty()) {
                    if (response.toString().equals("OK")) {

                        LogFiles.logSync(context, String.format("Enterprise %s exists on server %s.", enterpriseNumber, url));
                        return true;

                    }
                    // Se não existir
                    else
                        LogFiles.logSync(context, String.format("Enterprise %s doesn't exist on server %s.", enterpriseNumber, url));
                } else
                    LogFiles.logSync(context, "Enterprise check error. No data.");
            } else
                LogFiles.logSync(context, "Enterprise check error. No data.");

        } catch (Exception ex) {

            LogFiles.logSync(context, String.format("Unable to check if enterprise %s exists on server %s.", enterpriseNumber, url));
            LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Fire-and-forget: the callback ignores the result, and failures are only written to the crash
     * log.
     */
    public void sendPosOrders(PosOrder order, ArrayList<DeliveryLog> deliveryLogs) {

        loadSyncSettings();

        try {
            // Obtém código cnpj e autenticação
            String posCode = enterpriseNumber;
            // The saved address is used as it is here, without passing through withDefaultPort.
            String url = serverAddress;
            final int requestTimeout = timeout;

            // Obtém autenticação
            Date date = new Date();

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The key source is the enterprise number padded to 14, then day (2), month (2) and
            // year (4): 22 characters when each part fits. Calendar.MONTH counts from 0, hence the
            // + 1. The key changes with the device's local date.
            String h = String.format("%s%s%s%s", AppUtils.padLeft(posCode, 14), AppUtils.padLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2), AppUtils.padLeft(String.valueOf((calendar.get(Calendar.MONTH) + 1)), 2), AppUtils.padLeft(String.valueOf(calendar.get(Calendar.YEAR)), 4));
            CodeEncoder codeEncoder = new CodeEncoder();
            String code = codeEncoder.encodeWithChecksum(h, 1);

            System.setProperty("https.protocols", "TLSv1.2");

            // Envia as vendas ao servidor com o operador "posordersync"
            SyncTask syncTask = new SyncTask(context, url, "POST", requestTimeout, new SyncCallback() {

                @Override
                public void onPostExecute(Object result) {
                }

                @Override
                public void onCancelled() {
                }
            });

            // Monta json de acordo com os dados de checkout
            JSONObject jsonObject = new PosOrderBundle(order, order.getProducts(), order.getPayments(), deliveryLogs).toJson();

            // Envia requisição iniciando com o operador "posordersync"
            syncTask.execute(
                    new RequestParam("op", "posordersync"),
                    new RequestParam("ent", posCode),
                    new RequestParam("key", code),
                    new RequestParam("data", jsonObject.toString())
            );

        } catch (Exception ex) {

            LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();

        }
    }

    /**
     * The address comes only from the parameter, with no fallback to the saved server address.
     * Returns null when both attempts fail.
     */
    public SyncData fetchPreview(String serverAddressParam, String enterprise, int timeoutParam) {
        loadSyncSettings();
        System.setProperty("https.protocols", "TLSv1.2");

        String serverAddress = withDefaultPort(serverAddressParam);
        SyncData data = fetchEnterpriseGroups(serverAddress, enterprise, timeoutParam);
        // Tenta novamente com a porta 82 se o endereço não tiver porta nem for um IP
        if (data == null && !serverAddress.matches(".*:\\d+.*") && !isIpAddress(serverAddress)) {
            String fallbackServer = String.format("%s:%d", serverAddress, 82);
            LogFiles.logSync(context, String.format("Retrying preview with port: %s", fallbackServer));
            data = fetchEnterpriseGroups(fallbackServer, enterprise, timeoutParam);
        }
        return data;
    }

    /**
     * Inicia a sincronização automática com os dados recebidos.
     */
    public void runAutoSync(final SaleRecord sale, String mac) {

        // Mostra sincronização automática
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.showToast(context, context.getString(R.string.AutoSyncStarting), Toast.LENGTH_LONG);
            }
        });

        // Obtém endereço do servidor
        final String url = withDefaultPort(sale.getName());

        // Força o protocolo TLSv1.2
        System.setProperty("https.protocols", "TLSv1.2");

        LogFiles.logSync(context, String.format("Connecting to server %s...", url));

        try {

            // This local timeout shadows the field, so the saved timeout is not used for this
            // request.
            final int timeout = sale.getType();
            final String posCode = sale.getCode();

            // Obtém data atual
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final Date date = new Date(System.currentTimeMillis());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // The space in the timestamp is sent as %20, giving the pattern yyyy-MM-dd%20HH:mm:ss.
            // The timestamp uses the device clock, which the server checks (status -3).
            final String dateString = dateFormat.format(date).replace(" ", "%20");

            // Obtém autenticação
            String h = String.format("%s%s%s%s", AppUtils.padLeft(posCode, 14), AppUtils.padLeft(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 2), AppUtils.padLeft(String.valueOf((calendar.get(Calendar.MONTH) + 1)), 2), AppUtils.padLeft(String.valueOf(calendar.get(Calendar.YEAR)), 4));
            CodeEncoder codeEncoder = new CodeEncoder();
            String key = codeEncoder.encodeWithChecksum(h, 1);

            LogFiles.logSync(context, String.format("Date: %s", dateString));

            // Valida os dados no servidor
            SyncTask syncTask = new SyncTask(context, url, "GET", timeout, new SyncCallback() {

                @Override
                public void onPostExecute(Object result) {
                    // Se os dados foram obtidos
                    if (result != null) {
                        // A null result ends this callback without hiding the splash or showing a
                        // message.
                        PrintLabel validation = (PrintLabel) result;

                        // Se houve algum erro
                        if (validation.getX() <= 0) {
                            hideSplashScreen();
                            int status = validation.getX();

                            // Se houve diferença de datas entre o sincronizador e o servidor
                            if (status == -3) {
                                // Mostra erro
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.showToast(context, context.getString(R.string.SyncVersionTimeError), Toast.LENGTH_LONG);
                                    }
                                });
                                LogFiles.logSync(context, "PDVdroid has a different date/time from the server. Synchronization will not work.");
                                return;
                            }
                            // Se houve erro compatibilidade do cnpj
                            if (status == -2) {
                                // Mostra erro
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.showToast(context, context.getString(R.string.SyncEnterpriseError), Toast.LENGTH_LONG);
                                    }
                                });
                                LogFiles.logSync(context, "Unable to find the enterprise CNPJ on the configured remote server.");
                                return;
                            }
                            // Se houve versão do parceiro incompatível
                            if (status == -1) {
                                // Mostra erro
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.showToast(context, context.getString(R.string.SyncVersionPartnerError), Toast.LENGTH_LONG);
                                    }
                                });
                                LogFiles.logSync(context, "This feature is not available on the remote server! Contact the representative closest to you.");
                                return;
                            }
                            // Se dados da sincronização forem inválidos
                            if (status == 0) {
                                // Mostra erro
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewUtils.showToast(context, context.getString(R.string.AutoSyncDataError), Toast.LENGTH_LONG);
                                    }
                                });
                                LogFiles.logSync(context, "Error while validating automatic synchronization data.");
                                return;
                            }
                        }
                        // Se a versão atual do sincronizador for diferente da do servidor
                        else if (validation.getFontSize() != 31) {
                            hideSplashScreen();

                            // Mostra erro
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ViewUtils.showToast(context, String.format(context.getString(R.string.SyncVersionError), 31, validation.getFontSize()), Toast.LENGTH_LONG);
                                }
                            });

                            LogFiles.logSync(context, String.format("Connection failure. The PDVdroid sync V%d does not match the server V%d.", 31, validation.getFontSize()));
                            return;
                        }

                        // Settings are written only after validation has passed, and each one
                        // takes its value from the request data or from the server's answer.
                        PosSession.getInstance(context).saveSyncSettings("Mode", String.valueOf(sale.getId()));
                        PosSession.getInstance(context).saveSyncSettings("Number", posCode);
                        PosSession.getInstance(context).saveSyncSettings("Server", sale.getName());
                        PosSession.getInstance(context).saveSyncSettings("Schedule", sale.getDescription());
                        PosSession.getInstance(context).saveSyncSettings("Timeout", String.valueOf(sale.getType()));
                        PosSession.getInstance(context).saveSyncSettings("PosCode", validation.getText()); // Número do caixa
                        int quantity = validation.getHeight();
                        // A non-zero quantity from the request overrides the series number
                        // returned by the server.
                        if (sale.getQuantity() != 0)
                            quantity = sale.getQuantity();
                        PosSession.getInstance(context).saveSyncSettings("PosSeries", String.valueOf(quantity)); // Número de série do caixa
                        PosSession.getInstance(context).saveSyncSettings("PosDemoCode", validation.getFontName()); // Número do caixa modo demo
                        PosSession.getInstance(context).saveSyncSettings("QuantityDecimalPlaces", String.valueOf(validation.getWidth())); // Número de casas decimais para quantidade
                        PosSession.getInstance(context).saveSyncSettings("ValueDecimalPlaces", String.valueOf(validation.getY())); // Número de casas decimais para valor

                        // Reabilita a partida automática da sincronização
                        PosSession.getInstance(context).saveSyncSettings("StartSync", "1");

                        // Salva o grupo base
                        PosSession.getInstance(context).saveSyncSettings("BaseGroup", sale.getObservations());
                        PosSession.getInstance(context).updateBaseGroup(sale.getObservations());

                        // Settings are reloaded after being saved, so the layout and the upload
                        // below run with the new values.
                        loadSyncSettings();

                        // Define novo layout
                        applyXmlLayout(sale.getOptions());

                        // Faz a partida inicial do sistema
                        uploadData(true, true, false, true, 0);
                    }
                }
            });

            // Envia requisição ao servidor com o operador "autosync"
            syncTask.execute(
                    new RequestParam("op", "autosync"),
                    new RequestParam("date", dateString),
                    new RequestParam("ent", posCode),
                    new RequestParam("mac", mac),
                    new RequestParam("key", key)
            );

        } catch (Exception ex) {
            LogFiles.logSync(context, String.format("Unable to connect to server %s.", url));
            LogFiles.writeCrashLog(context, "Sync", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
    }

}
