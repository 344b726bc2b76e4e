package app.sync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;
import br.com.torvelio.pdvdroid.classes.PDVDroidApplication;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;

public class SyncManager {

    /**
     * Singleton dedicado a lógica de sincronizacao. Este singleton utiliza a PosSession para a configuracao de
     * sincronizacao.
     */

    private static final int SyncVersion = 31;
    private int timeout;
    String enterpriseNumber;
    private String serverAddress;
    Context context;
    private DatabaseHelper database;
    private static SyncManager instance;
    private ImageLoadListener imageLoadListener;

    private boolean isIpAddress(String address) {
        return address.matches("^\\d{1,3}(\\.\\d{1,3}){3}$");
    }

    private boolean isNumeric(String value) {
        return value != null && !value.isEmpty() && value.matches("^-?\\d+$");
    }

    private void connectToServer(String serverAddress, int timeout, boolean allowRetry, Store store) {
        try {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())).replace(" ", "%20");
            LogFiles.logSync(context, String.format("Date: %s", date));

            String macAddress = PosSession.getInstance(context).getMacAddress();

            new SyncTask(context, serverAddress, "GET", timeout, new SyncCallback() {
                @Override
                public void onPostExecute(Object result) {
                    String resultStr = (result != null) ? result.toString().trim() : "";
                    boolean isSer = !resultStr.isEmpty() && resultStr.matches("^-?\\d+$");

                    // Fallback para tentar com a porta 82 se falhar a conexão inicial
                    if (!isSer && allowRetry && !serverAddress.matches(".*:\\d+.*") && !isIpAddress(serverAddress)) {
                        String addressWithPort = String.format("%s:%d", serverAddress, 82);
                        LogFiles.logSync(context, String.format("Retrying with port: %s", addressWithPort));
                        SyncManager.this.serverAddress = addressWithPort;
                        store.setName(addressWithPort);
                        PosSession.getInstance(context).saveSyncSettings("Server", addressWithPort);
                        connectToServer(addressWithPort, timeout, false, store);
                        return;
                    }

                    if (isSer) {
                        LogFiles.logSync(context, String.format("Connected to server %s.", store.getName()));
                        int res = Integer.parseInt(resultStr);
                        if (res == SyncVersion) {
                            if (PosSession.getInstance(context).getEnterprise() == null || syncData(false)) {
                                uploadData(false, false, true, false, 0);
                            } else {
                                PaymentProcessor.getInstance(context).setEnabled(false);
                                hideSplashScreen();
                            }
                        } else {
                            PaymentProcessor.getInstance(context).setEnabled(false);
                            hideSplashScreen();

                            if (res > 0) {
                                ViewUtils.showToast(context, String.format(context.getString(R.string.SyncVersionError), SyncVersion, res), Toast.LENGTH_LONG);
                                LogFiles.logSync(context, String.format("Connection failure. The PDVdroid sync V%d does not match the server V%d.", SyncVersion, res));
                            } else if (res == -1) {
                                ViewUtils.showToast(context, context.getString(R.string.SyncVersionPartnerError), Toast.LENGTH_LONG);
                                LogFiles.logSync(context, "This feature is not available on the remote server! Contact the representative closest to you.");
                            } else if (res == -3) {
                                ViewUtils.showToast(context, context.getString(R.string.SyncVersionTimeError), Toast.LENGTH_LONG);
                                LogFiles.logSync(context, "PDVdroid has a different date/time from the server. Synchronization will not work.");
                            } else if (res == -4) {
                                ViewUtils.showToast(context, context.getString(R.string.stBlocked), Toast.LENGTH_LONG);
                                LogFiles.logSync(context, "The app is locked on the remote server. Synchronization will not work.");
                            }
                            PosSession.getInstance(context).saveSyncSettings("StartSync", "0");
                        }
                    } else {
                        PaymentProcessor.getInstance(context).setEnabled(false);
                        hideSplashScreen();
                        ViewUtils.showToast(context, context.getString(R.string.SyncConnectError), Toast.LENGTH_LONG);
                        LogFiles.logSync(context, "An error occurred while trying to connect to the remote server for synchronization. Check if the remote server is active.");

                        PosSession.getInstance(context).saveSyncSettings("StartSync", "0");
                    }
                }

                @Override
                public void onCancelled() {
                    PaymentProcessor.getInstance(context).setEnabled(false);
                    hideSplashScreen();
                    PosSession.getInstance(context).saveSyncSettings("StartSync", "0");
                }
            }).execute(new RequestParam("op", "connect"), new RequestParam("mac", macAddress), new RequestParam("date", date));

        } catch (Exception e) {
            PaymentProcessor.getInstance(context).setEnabled(false);
            hideSplashScreen();
            LogFiles.logSync(context, String.format("Unable to connect to server %s.", serverAddress));
            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
    }

    private SyncData fetchEnterpriseGroups(String serverAddress, String enterpriseNumber, int timeoutOverride) {
        LogFiles.logSync(context, String.format("Checking enterprise %s groups on server %s...", enterpriseNumber, serverAddress));

        try {
            SyncData syncData = null;
            int currentTimeout = (timeoutOverride > 0) ? timeoutOverride : timeout;
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            String key = String.format("%s%s%s%s",
                    AppUtils.padLeft(enterpriseNumber, 14),
                    AppUtils.padLeft(String.valueOf(calendar.get(Calendar.DATE)), 2),
                    AppUtils.padLeft(String.valueOf(calendar.get(Calendar.MONTH) + 1), 2),
                    AppUtils.padLeft(String.valueOf(calendar.get(Calendar.YEAR)), 4)
            );

            CodeEncoder codeCovert = new CodeEncoder();
            key = codeCovert.encodeWithChecksum(key, 1);

            AsyncTask<RequestParam, Integer, Object> asyncTask = new SyncTask(context, serverAddress, "GET", currentTimeout, new SyncCallback() {

                @Override
                public void onPostExecute(Object result) {
                }

                @Override
                public void onCancelled() {
                }
            }).execute(new RequestParam("op", "preview"), new RequestParam("ent", enterpriseNumber), new RequestParam("key", key));

            Object result = asyncTask.get();
            if (result != null) {
                LogFiles.logSync(context, "Groups data exists on server. Parsing...");
                syncData = (SyncData) result;
                LogFiles.logSync(context, "Groups data parsing OK.");
            } else {
                LogFiles.logSync(context, "Groups data parsing error. No data.");
            }

            return syncData;
        } catch (Exception e) {
            LogFiles.logSync(context, String.format("Unable to check enterprise %s groups on server %s.", enterpriseNumber, serverAddress));
            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
            return null;
        }
    }

    private String requestServerConnection(String serverAddress, int timeout) {
        loadSyncSettings();

        serverAddress = serverAddress.isEmpty() ? this.serverAddress : serverAddress;
        serverAddress = withDefaultPort(serverAddress);
        System.setProperty("https.protocols", "TLSv1.2");
        LogFiles.logSync(context, String.format("Connecting to server %s...", serverAddress));

        try {
            String result = "";
            String macAddress = PosSession.getInstance(context).getMacAddress();
            int currentTimeout = (timeout > 0) ? timeout : this.timeout;
            String data = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())).replace(" ", "%20");
            LogFiles.logSync(context, String.format("Date: %s", data));

            AsyncTask<RequestParam, Integer, Object> asyncTask = new SyncTask(context, serverAddress, "GET", currentTimeout, new SyncCallback() {

                @Override
                public void onPostExecute(Object result) {
                }

                @Override
                public void onCancelled() {
                }
            }).execute(new RequestParam("op", "connect"), new RequestParam("mac", macAddress), new RequestParam("date", data));

            Object rawResult = asyncTask.get();
            if (rawResult != null && !rawResult.toString().isEmpty()) {
                LogFiles.logSync(context, String.format("Connected to server %s.", serverAddress));
                result = rawResult.toString();
            }

            return result;
        } catch (Exception e) {
            LogFiles.logSync(context, String.format("Unable to connect to server %s.", serverAddress));
            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
            return "";
        }
    }

    final void updateProductImages(String serverAddress, String imageTableData) {
        try {
            ContentValues product;
            String syncStatus;
            File imagesDir;

            String whereClause = String.format("WHERE %s = '%s'", "TableLabel", "Products");
            product = database.queryFirstRow("Checksums", whereClause);
            if (product != null) {
                syncStatus = product.getAsString("Checksum");
                imagesDir = new File(context.getFilesDir(), "images");
                if (!syncStatus.equals(imageTableData) || !imagesDir.exists()) {
                    LogFiles.logSync(context, "Products images update needed.");

                    // Certifique-se de que o diretório de imagens exista
                    if (!imagesDir.exists()) {
                        imagesDir.mkdirs();
                    }

                    // Inicie uma thread para fazer o download das imagens
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int idEnterprise = PosSession.getInstance(context).getEnterpriseId();
                            String selection = String.format("WHERE %s = %d", "IdEnterprise", idEnterprise);
                            List<ContentValues> products = database.queryRows("Products", selection);
                            for (ContentValues product : products) {
                                try {
                                    int idProduct = product.getAsInteger("IdProduct");
                                    String code = product.getAsString("Code");
                                    String url = String.format("http://%s/api/sync/getimage?type=0&id=%s&ent=%s", serverAddress, code, idEnterprise);

                                    URL server = new URL(url);
                                    HttpURLConnection connection = (HttpURLConnection) server.openConnection();
                                    connection.setRequestMethod("GET");

                                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                        // Caminho do arquivo onde a imagem será salva no armazenamento interno
                                        String imagePath = context.getFilesDir() + "/images/" + code + "_" + idEnterprise + ".png";
                                        File imageFile = new File(imagePath);
                                        if (!isInsideDirectory(new File(context.getFilesDir(), "images"), imageFile)) {
                                            connection.disconnect();
                                            continue;
                                        }

                                        // Entrada para baixar a imagem
                                        InputStream inputStream = connection.getInputStream();
                                        FileOutputStream outputStream = new FileOutputStream(imageFile);

                                        // Buffer para armazenar a imagem
                                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                        byte[] bufferArray = new byte[8192];
                                        int bytesRead;
                                        while ((bytesRead = inputStream.read(bufferArray)) != -1) {
                                            outputStream.write(bufferArray, 0, bytesRead);
                                            buffer.write(bufferArray, 0, bytesRead);
                                        }

                                        byte[] imageData = buffer.toByteArray();

                                        // Fechar os streams
                                        outputStream.close();
                                        inputStream.close();

                                        // Notificar o ouvinte com a nova imagem
                                        notifyImageReceived(idProduct, imageData);
                                        PosSession.getInstance(context).setProductImage(idProduct, imageData);
                                    }
                                } catch (Exception e) {
                                    LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
    }

    final void recreateActivity() {
        try {
            PDVDroidApplication appInstance = ((PDVDroidApplication) context.getApplicationContext());
            Activity currentActivity = appInstance.getCurrentActivity();

            // Checa se a atividade ainda está válida
            if (currentActivity != null && !currentActivity.isFinishing() && !currentActivity.isDestroyed()) {
                LogFiles.writeLog(context, "Sync", "Recreating activity.");
                // Recria a atividade na thread de UI
                currentActivity.runOnUiThread(() -> {
                    currentActivity.recreate();
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
        }
    }

    final void restartApp() {
        // Obtém o contexto da aplicação
        Context appContext = context.getApplicationContext();

        // Obtém o Intent da Activity inicial do app
        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);
            Runtime.getRuntime().exit(0);
        }
    }

    final void saveConfig(CompanySettings configValues) {
        if (configValues != null) {
            try {
                SharedPreferences sharedPref = context.getSharedPreferences("app.config", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                if (!configValues.getCertificateKey().isEmpty())
                    editor.putString("Owner", configValues.getCertificateKey());

                if (!configValues.getFantasyName().isEmpty())
                    editor.putString("CupomValorMaximoAnual", configValues.getFantasyName());

                if (!configValues.getAddress().isEmpty())
                    editor.putString("CupomValorMaximoMensal", configValues.getAddress());

                if (!configValues.getCertificatePath().isEmpty())
                    editor.putString("UFsResponsavelTecnico", configValues.getCertificatePath());

                editor.putString("VolumeAnual", configValues.getName());
                editor.putString("VolumeMensal", configValues.getNumberingSeries());
                editor.putInt("TipoAmbiente", configValues.getZipCode());
                editor.putString("EmailServer", configValues.getCity());
                editor.putInt("EmailPort", configValues.getRegime());
                editor.putString("EmailAccount", configValues.getPhone());
                editor.putString("EmailPassword", configValues.getEmail());
                editor.putBoolean("EmailSSL", configValues.isActive());

                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static SyncManager getInstance(Context context) {
        if (instance == null)
            instance = new SyncManager(context);
        return instance;
    }

    private void sendSyncInfo(String date, String lastSync, String posCode, String posDemoCode, int posSeries, String addressServer, int timeout, String macAddress, String enterpriseNumber, String key, Location location) {
        if (location != null) {
            LogFiles.logSync(context, String.format("Latitude: %s Longitude: %s", location.getLatitude(), location.getLongitude()));
        } else {
            LogFiles.logSync(context, "Unable to get location.");
        }

        try {
            // Monta o JSON com os dados de sincronização
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("Latitude", (location != null) ? String.valueOf(location.getLatitude()) : JSONObject.NULL);
            jsonObject.put("Longitude", (location != null) ? String.valueOf(location.getLongitude()) : JSONObject.NULL);
            jsonObject.put("DeviceName", AppUtils.getDeviceName());
            jsonObject.put("AppVersion", AppUtils.getAppVersion(context));
            jsonObject.put("AndroidVersion", AppUtils.getOsVersion());
            jsonObject.put("SyncVersion", SyncVersion);
            jsonObject.put("LastUpdate", date);
            jsonObject.put("LastSync", !lastSync.equals("") ? lastSync : JSONObject.NULL);
            jsonObject.put("PosCode", posCode);
            jsonObject.put("PosDemoCode", posDemoCode);
            jsonObject.put("PosSeries", posSeries);

            new SyncTask(context, addressServer, "POST", timeout, new NoOpSyncCallback(this)).execute(new RequestParam("op", "info"), new RequestParam("mac", macAddress),
                    new RequestParam("ent", enterpriseNumber), new RequestParam("key",
                            key), new RequestParam("data", jsonObject.toString()));
        } catch (Exception e) {
            LogFiles.logSync(context, "Error while sending sync info.");
            LogFiles.writeCrashLog(context, "Sync", e.getMessage(), e.getStackTrace());
            e.printStackTrace();
        }
    }

    private static void removeLocationUpdates(List listeners, LocationManager manager) {
        for (LocationListener listener : (List<LocationListener>) listeners) {
            manager.removeUpdates(listener);
        }
        listeners.clear();
    }

    // Garante que o callback de localização seja chamado apenas uma vez
    private static void finishWithoutLocation(boolean[] finished, Runnable cleanup, Context context, LocationCallback callback, Location location) {
        if (finished[0]) {
            return;
        }
        finished[0] = true;
        cleanup.run();
        LogFiles.logSync(context, "No location found.");
        callback.onLocation(location);
    }

    private boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base + File.separator);
    }

    private void notifyImageReceived(int productId, byte[] image) {
        ImageLoadListener listener = imageLoadListener;
        if (listener != null) {
            listener.onImageReceived(productId, image);
        }
    }

}
