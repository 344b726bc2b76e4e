/*
 * Requests are served one at a time, since handle is synchronized, and they share the server's
 * state: the checksums, the queued commands, the received rows and the counter that numbers the
 * files kept under received/. The order of calls matters. checksyncin records the checksum the app
 * offers for every app table, and only a later syncin adopts all of them as the last data
 * received, so a table is asked for again only after its checksum changes past a completed syncin.
 * syncoutm writes the upload to a temporary file. In one transaction it empties each reference
 * table, inserts the rows from backoffice.json and stores the CRC32 of those rows' JSON in
 * Checksums, then returns the file's bytes. Any exception becomes a 500 reply carrying its text.
 */
package stubs.backoffice;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the back office (the sync server and the registration server), for tests and runs:
 * an HTTP server on 127.0.0.1 that answers the app's sync protocol, /api/sync/{op}: connect (its
 * sync version, or -3 when the device's clock is off by more than five minutes), enterprise, admin,
 * preview, autosync, checksyncin (the app's tables whose checksum differs from the one of the last
 * data received), syncin, syncoutm (the uploaded SQLite database with the back office's reference
 * tables and their checksums written into it), configs, pull (the commands queued with command()),
 * syncstatus, info, synclogs, posordersync, getimage and appcontent; besides /content/files/*.csv,
 * /content/img/* and /api/registration (the sync configuration of a registered device). It works
 * from a data folder: backoffice.json ("Settings": sync version, admin password, POS codes and
 * series, decimal places, schedule, timeout, base group, registered devices; "AppConfig"; "Tables":
 * the reference tables as rows; a BLOB column of the app's schema names a file of the folder, whose
 * bytes it carries), layout.xml, and optionally configs.xml, csv/, img/, images/ and
 * AppContent/. What the app sends is kept under received/ in that folder. The app reaches it
 * through its server setting (SyncSettings.Server = getAddress()) and the registration client
 * through the system property pdvdroid.registration.url = getUrl().
 */
public class BackOfficeServer {

    /** The tables the app writes, which checksyncin may ask for. */
    private static final String[] APP_TABLES = {"POS", "Organizations", "Receipts", "SalesEvents", "Cash", "POSLogs", "UserLogs",
            "Transactions", "PixTransactions", "Orders", "POSOrders", "POSOrdersLogs", "ShOrders"};

    private final HttpServer server;
    private final File folder;
    private final File received;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, Object> settings;
    private final Map<String, Object> appConfig;
    private final Map<String, List<Map<String, Object>>> tables;
    private final Map<String, String> checksums = new HashMap<>();
    private final Map<String, String> offeredChecksums = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> syncedRows = new HashMap<>();
    private final List<Integer> commands = new ArrayList<>();
    private int files;

    public BackOfficeServer(File folder) throws IOException {
        this.folder = folder;
        this.received = new File(folder, "received");
        received.mkdirs();
        Map<String, Object> data = gson.fromJson(read(new File(folder, "backoffice.json")),
                new TypeToken<Map<String, Object>>() {}.getType());
        settings = map(data.get("Settings"));
        appConfig = map(data.get("AppConfig"));
        tables = gson.fromJson(gson.toJson(data.get("Tables")), new TypeToken<LinkedHashMap<String, List<Map<String, Object>>>>() {}.getType());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** host:port, as the app's server setting holds it. */
    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://" + getAddress();
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues a command for the next pull (1 total sync, 2 products, 3 sales, 4 logs, 5 config, 6 info, -1 blocked). */
    public synchronized void command(int command) {
        commands.add(command);
    }

    /** Registers a device (its MAC address) for the registration server. */
    @SuppressWarnings("unchecked")
    public synchronized void register(String device) {
        ((List<Object>) settings.computeIfAbsent("Devices", key -> new ArrayList<>())).add(device);
    }

    /** The rows of a table that syncin has received, oldest first. */
    public synchronized List<Map<String, Object>> received(String table) {
        return new ArrayList<>(syncedRows.getOrDefault(table, new ArrayList<>()));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith("/api/sync/")) {
                sync(exchange, path.substring("/api/sync/".length()), query, body);
            } else if (path.equals("/api/registration")) {
                registration(exchange, query);
            } else if (path.startsWith("/content/files/") || path.startsWith("/content/img/")) {
                File file = new File(new File(folder, path.startsWith("/content/files/") ? "csv" : "img"), new File(path).getName());
                if (file.isFile()) {
                    exchange.getResponseHeaders().add("Last-Modified", httpDate(file.lastModified()));
                    reply(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    reply(exchange, 404, new byte[0]);
                }
            } else {
                reply(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sync(HttpExchange exchange, String op, Map<String, String> query, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8);
        boolean known = enterpriseNumber().equals(digits(query.get("ent")));
        switch (op) {
            case "connect":
                text(exchange, clockOff(query.get("date")) ? "-3" : String.valueOf(number(settings.get("SyncVersion"))));
                break;
            case "enterprise":
                text(exchange, known ? "OK" : "NOT FOUND");
                break;
            case "admin":
                String password = new String(Base64.getMimeDecoder().decode(text.trim()), StandardCharsets.UTF_8);
                text(exchange, password.equals(settings.get("AdminPassword")) ? "OK" : "ERROR");
                break;
            case "preview":
                if (!known) {
                    reply(exchange, 404, new byte[0]);
                    break;
                }
                Map<String, Object> preview = posCodes();
                List<Map<String, Object>> groups = new ArrayList<>();
                for (Map<String, Object> group : tables.getOrDefault("Groups", new ArrayList<>())) {
                    Map<String, Object> copy = new LinkedHashMap<>(group);
                    if (copy.containsKey("Image"))
                        copy.put("szImage", copy.remove("Image"));
                    groups.add(copy);
                }
                // the tree goes as JSON, not as a string: the app drops every backslash of the reply
                List<Map<String, Object>> trees = new ArrayList<>();
                for (Map<String, Object> tree : tables.getOrDefault("GroupsOrder", new ArrayList<>())) {
                    Map<String, Object> copy = new LinkedHashMap<>(tree);
                    copy.put("Order", gson.fromJson(String.valueOf(tree.get("Order")), Object.class));
                    trees.add(copy);
                }
                preview.put("Groups", groups);
                preview.put("GroupsOrder", trees);
                json(exchange, preview);
                break;
            case "autosync":
                Map<String, Object> result = posCodes();
                result.put("Result", clockOff(query.get("date")) ? -3 : known ? 1 : -2);
                result.put("SyncVersion", number(settings.get("SyncVersion")));
                json(exchange, result);
                break;
            case "checksyncin":
                Map<String, String> offered = gson.fromJson(text, new TypeToken<Map<String, String>>() {}.getType());
                List<String> wanted = new ArrayList<>();
                for (String table : APP_TABLES) {
                    String checksum = offered.getOrDefault(table, "");
                    offeredChecksums.put(table, checksum);
                    if (!checksum.equals(checksums.getOrDefault(table, "")))
                        wanted.add(table);
                }
                json(exchange, wanted);
                break;
            case "syncin":
                keep("syncin", body);
                Map<String, List<Map<String, Object>>> rows = gson.fromJson(text, new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
                for (Map.Entry<String, List<Map<String, Object>>> table : rows.entrySet())
                    syncedRows.computeIfAbsent(table.getKey(), k -> new ArrayList<>()).addAll(table.getValue());
                checksums.putAll(offeredChecksums);
                text(exchange, "OK");
                break;
            case "syncoutm":
                keep("syncoutm", body);
                reply(exchange, 200, withReferenceTables(body));
                break;
            case "configs":
                Map<String, Object> configs = new LinkedHashMap<>();
                configs.put("Configs", base64(new File(folder, "configs.xml")));
                configs.put("LayoutXML", base64(new File(folder, "layout.xml")));
                configs.put("AppConfig", appConfig);
                json(exchange, configs);
                break;
            case "pull":
                text(exchange, String.valueOf(commands.isEmpty() ? 0 : commands.remove(0)));
                break;
            case "synclogs":
                Files.write(new File(received, new File(query.get("file")).getName()).toPath(), body);
                text(exchange, "OK");
                break;
            case "syncstatus":
            case "info":
            case "posordersync":
                keep(op, body);
                text(exchange, "OK");
                break;
            case "getimage":
                File image = new File(new File(folder, "images"), new File(query.get("id") + ".png").getName());
                reply(exchange, image.isFile() ? 200 : 404, image.isFile() ? Files.readAllBytes(image.toPath()) : new byte[0]);
                break;
            case "appcontent":
                File content = new File(new File(folder, "AppContent"), new File(String.valueOf(query.get("folder"))).getName());
                reply(exchange, content.isDirectory() ? 200 : 404, content.isDirectory() ? zip(content) : new byte[0]);
                break;
            default:
                reply(exchange, 404, new byte[0]);
        }
    }

    /** A registered device's sync configuration; 404 for a device not registered. */
    private void registration(HttpExchange exchange, Map<String, String> query) throws IOException {
        List<?> devices = (List<?>) settings.getOrDefault("Devices", new ArrayList<>());
        if (!devices.contains(query.get("device"))) {
            reply(exchange, 404, new byte[0]);
            return;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("Mode", number(settings.get("Mode")));
        info.put("Server", getAddress());
        info.put("TaxNumber", enterpriseNumber());
        info.put("PosSeries", number(settings.get("PosSeries")));
        info.put("Schedule", settings.get("Schedule"));
        info.put("Timeout", number(settings.get("Timeout")));
        info.put("BaseGroup", settings.get("BaseGroup"));
        info.put("XmlLayout", read(new File(folder, "layout.xml")));
        reply(exchange, 200, gson.toJson(info).getBytes(StandardCharsets.UTF_8));
    }

    /** The uploaded database with each reference table replaced by the back office's rows. */
    private byte[] withReferenceTables(byte[] database) throws Exception {
        File file = File.createTempFile("upload", ".db", received);
        Files.write(file.toPath(), database);
        try (Connection connection = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getPath(), new Properties())) {
            connection.setAutoCommit(false);
            for (Map.Entry<String, List<Map<String, Object>>> table : tables.entrySet()) {
                List<String> blobs = new ArrayList<>();
                try (ResultSet info = connection.createStatement().executeQuery("PRAGMA table_info(\"" + table.getKey() + "\")")) {
                    while (info.next())
                        if ("BLOB".equalsIgnoreCase(info.getString("type"))) blobs.add(info.getString("name"));
                }
                connection.createStatement().executeUpdate("DELETE FROM \"" + table.getKey() + "\"");
                for (Map<String, Object> row : table.getValue()) {
                    List<String> columns = new ArrayList<>(row.keySet());
                    StringBuilder names = new StringBuilder();
                    StringBuilder marks = new StringBuilder();
                    for (String column : columns) {
                        names.append(names.length() > 0 ? ", " : "").append('"').append(column).append('"');
                        marks.append(marks.length() > 0 ? ", ?" : "?");
                    }
                    try (PreparedStatement insert = connection.prepareStatement("INSERT INTO \"" + table.getKey() + "\" (" + names + ") VALUES (" + marks + ")")) {
                        for (int i = 0; i < columns.size(); i++) {
                            Object value = row.get(columns.get(i));
                            if (blobs.contains(columns.get(i)) && value != null)
                                insert.setBytes(i + 1, Files.readAllBytes(new File(folder, new File(String.valueOf(value)).getName()).toPath()));
                            else
                                insert.setObject(i + 1, value instanceof Double && (Double) value == Math.rint((Double) value) ? (Object) ((Double) value).longValue() : value);
                        }
                        insert.executeUpdate();
                    }
                }
                CRC32 crc = new CRC32();
                crc.update(gson.toJson(table.getValue()).getBytes(StandardCharsets.UTF_8));
                try (PreparedStatement delete = connection.prepareStatement("DELETE FROM Checksums WHERE TableLabel = ?")) {
                    delete.setString(1, table.getKey());
                    delete.executeUpdate();
                }
                try (PreparedStatement insert = connection.prepareStatement("INSERT INTO Checksums (TableLabel, Checksum) VALUES (?, ?)")) {
                    insert.setString(1, table.getKey());
                    insert.setLong(2, crc.getValue());
                    insert.executeUpdate();
                }
            }
            connection.commit();
        }
        byte[] result = Files.readAllBytes(file.toPath());
        file.delete();
        return result;
    }

    private Map<String, Object> posCodes() {
        Map<String, Object> codes = new LinkedHashMap<>();
        codes.put("ValuesPlaces", number(settings.get("ValuesPlaces")));
        codes.put("QuantPlaces", number(settings.get("QuantPlaces")));
        codes.put("PosSeries", number(settings.get("PosSeries")));
        codes.put("PosCode", settings.get("PosCode"));
        codes.put("PosDemoCode", settings.get("PosDemoCode"));
        return codes;
    }

    private String enterpriseNumber() {
        List<Map<String, Object>> enterprises = tables.getOrDefault("Enterprises", new ArrayList<>());
        return enterprises.isEmpty() ? "" : digits(String.valueOf(enterprises.get(0).get("Number")));
    }

    /** True when the device's date (yyyy-MM-dd HH:mm:ss) is more than five minutes off. */
    private static boolean clockOff(String date) throws Exception {
        Date device = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date);
        return Math.abs(device.getTime() - System.currentTimeMillis()) > 5 * 60 * 1000L;
    }

    private void keep(String op, byte[] body) throws IOException {
        Files.write(new File(received, String.format("%03d-%s%s", ++files, op, op.equals("syncoutm") ? ".db" : ".json")).toPath(), body);
    }

    /** A JSON reply as the app reads it: a JSON string literal holding the JSON. */
    private void json(HttpExchange exchange, Object value) throws IOException {
        text(exchange, gson.toJson(gson.toJson(value)));
    }

    private static void text(HttpExchange exchange, String text) throws IOException {
        reply(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        if (body.length > 0)
            exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] zip(File directory) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (File file : directory.listFiles()) {
                if (file.isFile()) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                }
            }
        }
        return out.toByteArray();
    }

    private static String base64(File file) throws IOException {
        return file.isFile() ? Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())) : null;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value != null ? (Map<String, Object>) value : new HashMap<>();
    }

    private static long number(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    private static String digits(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }
}
