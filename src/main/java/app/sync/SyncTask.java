/*
 * Runs one HTTP exchange with a sync endpoint on an AsyncTask worker thread and hands the parsed
 * result to a SyncCallback when done. The method string given at construction makes doInBackground
 * pick one of four paths: a GET with query parameters, a JSON POST, a binary upload whose response
 * replaces the local database file, or a binary upload whose text reply is parsed. Each path
 * builds its URL from baseUrl and RequestParam values and logs the status code. On HTTP 200 it
 * passes the body to parseResponse, which uses the first parameter's value as the operation name
 * to choose the result type. Exceptions are caught inside each path, so failures, including a null
 * parse result, reach the listener as null.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTask extends AsyncTask<RequestParam, Void, Object> {
    private Context context;
    private SyncCallback listener;
    private final String baseUrl;
    /**
     * One of GET, POST, POST_FILE or POST_LOG_FILE; any other value makes doInBackground return
     * null without sending a request.
     */
    private final String method;
    /**
     * Seconds from the constructor times 1000, so 30 becomes 30000 ms.
     */
    private int timeoutMillis;
    /**
     * Request body for the two file modes; the first constructor leaves it null, and both file
     * modes read its length, so they need the second constructor.
     */
    private byte[] payload;

    public SyncTask(Context context, String host, String method, int timeoutSeconds, SyncCallback listener) {
        this.context = context;
        this.listener = listener;
        this.method = method;
        this.timeoutMillis = timeoutSeconds * 1000;
        this.baseUrl = String.format("http://%s%s", host, "/api/sync");
    }

    public SyncTask(Context context, String host, String method, int timeoutSeconds, byte[] payload, SyncCallback listener) {
        this.context = context;
        this.listener = listener;
        this.method = method;
        this.timeoutMillis = timeoutSeconds * 1000;
        this.baseUrl = String.format("http://%s%s", host, "/api/sync");
        this.payload = payload;
    }

    /**
     * Sends a GET with the same timeout for connecting and reading and returns the parsed body on
     * HTTP 200. Any other status leaves result null, which is turned into an exception so that the
     * shared catch handles it.
     */
    private Object executeGet(RequestParam... params) {
        Object result = null;
        HttpURLConnection httpURLConnection = null;
        try {
            String uri = this.baseUrl;

            // An "op" param adds a path segment and every other param a query pair, appended in
            // the given order, the first pair with '?' and later ones with '&'. op=configs then
            // ent=E gives .../api/sync/configs?ent=E, so op must come first to stay in the path.
            // Values are appended as given.
            for (RequestParam param : params) {
                String key = param.getKey();

                if (!key.equals("op")) {
                    uri += (!uri.contains("?") ? "?" : "&") + key + "=" + param.getValue();
                } else {
                    uri += "/" + param.getValue();
                }
            }

            URL url = new URL(uri);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setRequestProperty("Accept", "application/json");
            httpURLConnection.setRequestProperty("accept-charset", "UTF-8");
            httpURLConnection.setConnectTimeout(this.timeoutMillis);
            httpURLConnection.setReadTimeout(this.timeoutMillis);
            httpURLConnection.setRequestMethod("GET");

            int responseCode = httpURLConnection.getResponseCode();
            LogFiles.logSync(this.context, String.format("Sync GetRequest StatusCode: %s", String.valueOf(responseCode)));

            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuffer responseBuffer;
                String inputLine;

                BufferedReader bufferedReader = null;
                try {
                    // readLine strips line terminators, so a multi-line body is joined into one
                    // string without them.
                    bufferedReader = new BufferedReader((new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8")));
                    responseBuffer = new StringBuffer();
                    while ((inputLine = bufferedReader.readLine()) != null) {
                        responseBuffer.append(inputLine);
                    }
                } finally {
                    bufferedReader.close();
                }

                // The first param's value is taken as the operation name for parsing, so callers
                // put op first.
                result = this.parseResponse(String.valueOf(params[0].getValue()), responseBuffer.toString());
            }
            // Throwing here routes a non-200 status or an unparsed body into the catch; that
            // exception has no message, so it is printed but not written to the crash log.
            if (result == null) {
                throw new Exception();
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            if (ex.getMessage() != null && !ex.getMessage().isEmpty()) {
                LogFiles.writeCrashLog(this.context, "BackendRequest", ex.getMessage(), ex.getStackTrace());
            }
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Same URL and response handling as executeGet, except that "data" params stay out of the URL
     * and form the UTF-8 request body.
     */
    private Object executePostJson(RequestParam... params) {
        Object result = null;
        HttpURLConnection httpURLConnection = null;
        try {
            String uri = this.baseUrl;
            String data = "";

            for (RequestParam param : params) {
                String key = param.getKey();

                if (key.equals("op")) {
                    uri += "/" + param.getValue();
                } else if (key.equals("data")) {
                    // Several data params are concatenated in order: "ab" then "cd" sends "abcd".
                    data += param.getValue();
                } else {
                    uri += (!uri.contains("?") ? "?" : "&") + key + "=" + param.getValue();
                }
            }

            URL url = new URL(uri);

            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setConnectTimeout(this.timeoutMillis);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches (false);

            // The body is written and its streams closed before connect and getResponseCode send
            // the request and wait for the reply.
            OutputStream os = httpURLConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(data);
            writer.flush();
            writer.close();
            os.close();

            httpURLConnection.connect();

            int responseCode = httpURLConnection.getResponseCode();
            LogFiles.logSync(this.context, String.format("Sync PostRequest StatusCode: %s", String.valueOf(responseCode)));

            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuffer responseBuffer;
                String inputLine;

                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader((new InputStreamReader(httpURLConnection.getInputStream(), "UTF-8")));
                    responseBuffer = new StringBuffer();
                    while ((inputLine = bufferedReader.readLine()) != null) {
                        responseBuffer.append(inputLine);
                    }
                } finally {
                    bufferedReader.close();
                }

                result = this.parseResponse(String.valueOf(params[0].getValue()), responseBuffer.toString());
            }
            if (result == null) {
                throw new Exception();
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            if (ex.getMessage() != null && !ex.getMessage().isEmpty()) {
                LogFiles.writeCrashLog(this.context, "BackendRequest", ex.getMessage(), ex.getStackTrace());
            }
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Uploads payload as the request body. On HTTP 200, it writes the response to a file that
     * replaces the local database, then either fetches configs or returns an empty SyncConfigs.
     * The ent, key, mac and type values are saved in locals for that follow-up request and are
     * also appended to the query string like any other param.
     */
    private Object executePostFile(RequestParam... params) {
        Object result = null;
        // Set once the shared database is closed and cleared once it is reopened; the catch reads
        // it to reopen the database after a failure in between.
        boolean databaseClosed = false;
        HttpURLConnection urlConnection = null;
        try {
            String uri = this.baseUrl;
            String enterpriseGuid = "";
            String posCode = "";
            String demoCode = "";
            String syncVersion = "";

            for (RequestParam param : params) {
                String key = param.getKey();
                if (key.equals("op")) {
                    uri += "/" + param.getValue();
                } else {
                    String value = param.getValue();
                    if (key.equals("ent")) {
                        enterpriseGuid = value;
                    } else if (key.equals("key")) {
                        posCode = value;
                    } else if (key.equals("mac")) {
                        demoCode = value;
                    } else if (key.equals("type")) {
                        syncVersion = value;
                    }
                    uri += (!uri.contains("?") ? "?" : "&") + key + "=" + value;
                }
            }

            URL url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(this.timeoutMillis);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(this.payload.length));

            try {
                // Integer division truncates twice: 3,500,000 bytes gives 3417 KB and then 3 MB,
                // and anything under 1 MB logs 0. The surrounding try keeps a logging error from
                // stopping the upload.
                long fileSize = (this.payload.length / 1024) / 1024;
                LogFiles.logSync(this.context, String.format("Sending file with size: %d MB.", (int) fileSize));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            dos.write(this.payload);
            dos.flush();
            dos.close();
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            LogFiles.logSync(this.context, String.format("Sync PostRequest StatusCode: %s", String.valueOf(responseCode)));

            if (responseCode == HttpURLConnection.HTTP_OK) {
                LogFiles.logSync(this.context, "Downloading database from server.");

                InputStream stream = urlConnection.getInputStream();

                if (stream == null) {
                    throw new Exception();
                }

                LogFiles.logSync(this.context, "Closing local database...");

                // The database is closed before its file is replaced and reopened only after the
                // swap, so from here the catch relies on databaseClosed to reopen it.
                DatabaseHelper.getInstance(this.context).close();
                databaseClosed = true;

                String inputFile = DatabaseHelper.databasePath + DatabaseHelper.databaseFileName;
                // The download goes to a separate file next to the database, so a failed transfer
                // leaves the existing file in place, since the delete below is never reached.
                String outputFile = DatabaseHelper.databasePath + "new_data.db";

                LogFiles.logSync(this.context, String.format("Saving database to %s...", inputFile));

                boolean isEmptyInputStream = true;
                // Copies the body in 16 KB chunks; try-with-resources closes both streams even if
                // the copy fails, and isEmptyInputStream turns false once any bytes are written.
                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(stream)) {
                    try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                        int length;

                        byte[] bytes = new byte[16384];
                        while ((length = bufferedInputStream.read(bytes)) != -1) {
                            bufferedOutputStream.write(bytes, 0, length);
                            isEmptyInputStream = false;
                        }
                    }
                }

                // A zero-byte response counts as a failure before the old file is deleted; this
                // exception carries a message, so it also reaches the crash log.
                if (isEmptyInputStream) {
                    LogFiles.logSync(this.context, "Error while downloading database from server.");
                    throw new Exception("Error while downloading database from server.");
                }

                // The old file is deleted and the downloaded file renamed to its name; each step
                // only logs on success and the code continues either way.
                File oldFile = new File(inputFile);

                if (oldFile.exists()) {
                    if (oldFile.delete()) {
                        LogFiles.logSync(this.context, "Old database file deleted successfully.");
                    }
                }

                File newFile = new File(outputFile);

                if (newFile.exists()) {
                    if (newFile.renameTo(oldFile)) {
                        LogFiles.logSync(this.context, "Saving database OK.");
                    }
                }

                LogFiles.logSync(this.context, "Resetting database...");

                try {
                    // Waits 2.5 seconds on the worker thread before reopening the database; an
                    // interruption is printed and ignored.
                    Thread.sleep(2500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                DatabaseHelper.reopen(this.context);
                databaseClosed = false;

                LogFiles.logSync(this.context, "Database resetted.");

                // A missing, empty or "0" type triggers a synchronous configs GET on this same
                // thread with the saved ent, mac and key values, and its SyncConfigs or null
                // becomes the result; any other type returns an empty SyncConfigs.
                if (syncVersion == null || syncVersion.isEmpty() || syncVersion.equals("0")) {
                    result = this.executeGet(new RequestParam("op", "configs"), new RequestParam("ent", enterpriseGuid),
                            new RequestParam("mac", demoCode), new RequestParam("key", posCode));
                } else {
                    result = new SyncConfigs();
                }
            }
            if (result == null) {
                throw new Exception();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Reopens only if the failure came after the close and before the reopen, so an error
            // during the upload leaves the open database alone.
            if (databaseClosed) {
                DatabaseHelper.reopen(this.context);
            }

            if (ex.getMessage() != null && !ex.getMessage().isEmpty()) {
                LogFiles.writeCrashLog(this.context, "BackendRequest", ex.getMessage(), ex.getStackTrace());
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Uploads payload like executePostFile, with every non-op param in the query string, but on
     * HTTP 200 reads the reply as text and parses it by operation name as executeGet does.
     */
    private Object executePostLogFile(RequestParam... params) {
        Object result = null;
        HttpURLConnection urlConnection = null;
        try {
            String uri = this.baseUrl;

            for (RequestParam param : params) {
                String key = param.getKey();
                if (key.equals("op")) {
                    uri += "/" + param.getValue();
                } else {
                    String value = param.getValue();
                    uri += (!uri.contains("?") ? "?" : "&") + key + "=" + value;
                }
            }

            URL url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setConnectTimeout(this.timeoutMillis);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "UTF-8");
            urlConnection.setRequestProperty("Content-Length", String.valueOf(this.payload.length));

            try {
                // Size is logged in whole KB by integer division: 3,500,000 bytes logs 3417.
                long fileSize = (this.payload.length / 1024);
                LogFiles.logSync(this.context, String.format("Sending file with size: %d KB.", (int) fileSize));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
            dos.write(this.payload);
            dos.flush();
            dos.close();
            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();
            LogFiles.logSync(this.context, String.format("Sync PostRequest StatusCode: %s", String.valueOf(responseCode)));

            if (responseCode == HttpURLConnection.HTTP_OK) {
                LogFiles.logSync(this.context, "Sync file sent.");

                StringBuffer responseBuffer;
                String inputLine;

                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader((new InputStreamReader(urlConnection.getInputStream(), "UTF-8")));
                    responseBuffer = new StringBuffer();
                    while ((inputLine = bufferedReader.readLine()) != null) {
                        responseBuffer.append(inputLine);
                    }
                } finally {
                    bufferedReader.close();
                }

                result = this.parseResponse(String.valueOf(params[0].getValue()), responseBuffer.toString());
            }
            if (result == null) {
                throw new Exception();
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            if (ex.getMessage() != null && !ex.getMessage().isEmpty()) {
                LogFiles.writeCrashLog(this.context, "BackendRequest", ex.getMessage(), ex.getStackTrace());
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    /**
     * Picks the result shape by operation: text results lose every double quote, connect and pull
     * return the body as is, and the rest drop the first and last character before parsing JSON.
     * An empty body, an unknown operation, a body left empty after trimming, or a JSON error each
     * return null.
     */
    private Object parseResponse(String operation, String json) {
        try {
            // Every backslash is removed first: a quoted body "{\"A\":1}" becomes "{"A":1}", and
            // cutting its first and last character below leaves {"A":1}.
            json = json.replace("\\", "");

            LogFiles.logSync(this.context, String.format("Sync Operation: %s", operation));

            if (!json.isEmpty()) {
                switch (operation) {
                    case "admin":
                    case "enterprise":
                    case "syncin":
                    case "posorder":
                    case "posordersync":
                    case "syncstatus":
                    case "synclogs":
                    case "info":
                        // A quoted reply "OK" becomes OK; quotes inside the text are removed as
                        // well.
                        return json.replace("\"", "");

                    case "connect":
                    case "pull":
                        return json;

                    case "posnumber":
                    case "posnumbercheck":
                        // Drops the wrapping quote characters; if nothing is left, the case breaks
                        // out to the final null.
                        json = json.substring(1, json.length() - 1);
                        if (!json.isEmpty()) {
                            return new JSONObject(json);
                        }
                        break;

                    case "autosync":
                        json = json.substring(1, json.length() - 1);
                        if (!json.isEmpty()) {
                            return this.parseSyncResult(new JSONObject(json));
                        }
                        break;

                    case "preview":
                        json = json.substring(1, json.length() - 1);
                        if (!json.isEmpty()) {
                            return this.parsePosConfig(new JSONObject(json));
                        }
                        break;

                    case "checksyncin":
                        json = json.substring(1, json.length() - 1);
                        if (!json.isEmpty()) {
                            // parseList returns null on a parse error, which the calling request
                            // path then treats as failure.
                            return this.parseList(json);
                        }
                        break;

                    case "configs":
                        json = json.substring(1, json.length() - 1);
                        if (!json.isEmpty()) {
                            return this.parseConfigs(new JSONObject(json));
                        }
                        break;

                    default:
                        return null;
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            LogFiles.writeCrashLog(this.context, "BackendRequest", ex.getMessage(), ex.getStackTrace());
        }
        return null;
    }

    /**
     * Turns each array element into its toString form, so ["a",1] gives the strings a and 1, and a
     * nested object becomes its JSON text.
     */
    private ArrayList<String> parseList(String json) {
        ArrayList<String> list = new ArrayList<>();

        try {
            JSONArray array = new JSONArray(json);

            for (int i = 0; i < array.length(); i++) {
                list.add(array.get(i).toString());
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
        return list;
    }

    /**
     * Configs and LayoutXML are base64-decoded when present and not JSON null, otherwise left as
     * empty strings. AppConfig is mapped into a CompanySettings only if it is a JSON object.
     * Missing numbers read as 0 and a missing boolean as false. The first six string fields fall
     * back to an empty string and the last three to null. An exception is logged and the partly
     * filled SyncConfigs is still returned.
     */
    private SyncConfigs parseConfigs(JSONObject jsonObject) {
        SyncConfigs configs = new SyncConfigs();

        try {
            String appConfig = "";
            if (this.getStringOrNull(jsonObject, "Configs") != null) {
                appConfig = ByteUtils.decodeBase64(jsonObject.optString("Configs"));
            }

            String layoutXml = "";
            if (this.getStringOrNull(jsonObject, "LayoutXML") != null) {
                layoutXml = ByteUtils.decodeBase64(jsonObject.optString("LayoutXML"));
            }

            configs.setConfigs(appConfig);
            configs.setLayoutXml(layoutXml);

            JSONObject appConfigJsonObject = jsonObject.optJSONObject("AppConfig");

            if (appConfigJsonObject != null) {
                CompanySettings companySettings = new CompanySettings();
                companySettings.setCertificateKey(this.getStringOrNull(appConfigJsonObject, "Owner") != null ? appConfigJsonObject.optString("Owner") : "");
                companySettings.setFantasyName(this.getStringOrNull(appConfigJsonObject, "CupomValorMaximoAnual") != null ? appConfigJsonObject.optString("CupomValorMaximoAnual") : "");
                companySettings.setAddress(this.getStringOrNull(appConfigJsonObject, "CupomValorMaximoMensal") != null ? appConfigJsonObject.optString("CupomValorMaximoMensal") : "");
                companySettings.setName(this.getStringOrNull(appConfigJsonObject, "VolumeAnual") != null ? appConfigJsonObject.optString("VolumeAnual") : "");
                companySettings.setNumberingSeries(this.getStringOrNull(appConfigJsonObject, "VolumeMensal") != null ? appConfigJsonObject.optString("VolumeMensal") : "");
                companySettings.setCertificatePath(this.getStringOrNull(appConfigJsonObject, "UFsResponsavelTecnico") != null ? appConfigJsonObject.optString("UFsResponsavelTecnico") : "");
                companySettings.setZipCode(appConfigJsonObject.optInt("TipoAmbiente"));
                companySettings.setCity(this.getStringOrNull(appConfigJsonObject, "EmailServer"));
                companySettings.setRegime(appConfigJsonObject.optInt("EmailPort"));
                companySettings.setPhone(this.getStringOrNull(appConfigJsonObject, "EmailAccount"));
                companySettings.setEmail(this.getStringOrNull(appConfigJsonObject, "EmailPassword"));
                companySettings.setActive(appConfigJsonObject.optBoolean("EmailSSL"));

                configs.setAppConfig(companySettings);
            }
        } catch (Exception ex) {
            LogFiles.writeCrashLog(this.context, "BackendRequest", ex.getMessage(), ex.getStackTrace());
            ex.printStackTrace();
        }
        return configs;
    }

    /**
     * Missing or non-numeric values read as 0 through optInt, and missing or JSON-null strings as
     * null.
     */
    private PrintLabel parseSyncResult(JSONObject jsonObject) {
        int result = jsonObject.optInt("Result");
        int valuesPlaces = jsonObject.optInt("ValuesPlaces");
        int quantPlaces = jsonObject.optInt("QuantPlaces");
        int posSeries = jsonObject.optInt("PosSeries");
        String posCode = this.getStringOrNull(jsonObject, "PosCode");
        String posDemoCode = this.getStringOrNull(jsonObject, "PosDemoCode");
        int syncVersion = jsonObject.optInt("SyncVersion");

        return new PrintLabel(result, valuesPlaces, quantPlaces, posSeries, posCode, posDemoCode, syncVersion);
    }

    /**
     * Builds one Category per Groups element and one CategoryTree per GroupsOrder element, in
     * array order; a missing array yields an empty list rather than null. A missing szImage
     * reaches decodeImage as an empty string.
     */
    private SyncData parsePosConfig(JSONObject jsonObject) {
        int valuesPlaces = jsonObject.optInt("ValuesPlaces");
        int quantPlaces = jsonObject.optInt("QuantPlaces");
        int posSeries = jsonObject.optInt("PosSeries");
        String posCode = this.getStringOrNull(jsonObject, "PosCode");
        String posDemoCode = this.getStringOrNull(jsonObject, "PosDemoCode");

        JSONArray groups = jsonObject.optJSONArray("Groups");
        JSONArray groupsTree = jsonObject.optJSONArray("GroupsOrder");

        ArrayList<Category> categories = new ArrayList<>();

        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);

                categories.add(new Category(group.optInt("IdGroup"),
                        this.getStringOrNull(group, "Code"), this.getStringOrNull(group, "Description"), this.getStringOrNull(group, "Category"),
                        this.getStringOrNull(group, "URL"), ByteUtils.decodeImage(group.optString("szImage")), group.optInt("IdEnterprise"))
                );
            }
        }

        ArrayList<CategoryTree> categoryTree = new ArrayList<>();

        if (groupsTree != null) {
            for (int i = 0; i < groupsTree.length(); i++) {
                JSONObject tree = groupsTree.optJSONObject(i);
                categoryTree.add(new CategoryTree(tree.optInt("IdGroupOrder"), this.getStringOrNull(tree, "Category"),
                        this.getStringOrNull(tree, "Order"))
                );
            }
        }
        return new SyncData(valuesPlaces, quantPlaces, posSeries, posCode, posDemoCode, categories, categoryTree);
    }

    /**
     * Returns null both when the key is absent and when it holds JSON null, otherwise the value as
     * a string.
     */
    private String getStringOrNull(JSONObject json, String param) {
        return json.isNull(param) ? null : json.optString(param, null);
    }

    @Override
    protected Object doInBackground(RequestParam... params) {
        // Runs on the AsyncTask worker thread; the method string picks the request path, and an
        // unknown value returns null without any request.
        switch (this.method) {
            case "GET":
                return this.executeGet(params);

            case "POST":
                return this.executePostJson(params);

            case "POST_FILE":
                return this.executePostFile(params);

            case "POST_LOG_FILE":
                return this.executePostLogFile(params);

            default:
                return null;
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this on the main thread instead of onPostExecute when the task was
        // cancelled, so the listener gets one of the two callbacks.
        listener.onCancelled();
    }

    @Override
    protected void onPostExecute(Object obj) {
        // Runs on the main thread with doInBackground's return value, which is null on any
        // failure.
        listener.onPostExecute(obj);
    }
}
