/*
 * One synchronized handler answers every route, so requests and pay never overlap on the shared
 * token set and charge map. A client gets a token and then creates a charge, and the QR route
 * finds that charge by its location to build the code.
 */
package stubs.pix;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the PIX provider's API and its QR service, for tests and runs: an HTTP server on
 * 127.0.0.1. API: OAuth2 client-credentials token (POST /oauth/token, Basic auth), then, with that
 * Bearer token, immediate charges (POST /v2/cob creates an ATIVA charge for the amount asked, with
 * a new txid and location; GET /v2/cob/{txid} answers it; PATCH /v2/cob/{txid} with status
 * REMOVIDA_PELO_USUARIO_RECEBEDOR cancels an active one). QR service: GET /api/v1?nome=&cidade=
 * &location=&saida=br|qr gives the charge's BR Code (the PIX copy-and-paste text: EMV fields with
 * the location, amount, name and city, and its CRC16) as {"brcode":...}, or that code as a QR PNG.
 * pay(txid) marks a charge paid (CONCLUIDA, with an endToEndId), as the payer's bank would.
 * Charges are kept in memory. The app reaches it through the system property pdvdroid.pix.url =
 * getUrl().
 */
public class PixServer {

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Map<String, Object>> charges = new HashMap<>();
    private int locations;

    public PixServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A real charge becomes CONCLUIDA when the payer's bank settles it; here that happens only
     * when a test calls this.
     */
    public synchronized void pay(String txid) {
        Map<String, Object> charge = charges.get(txid);
        charge.put("status", "CONCLUIDA");
        charge.put("endToEndId", "E00000000" + new SimpleDateFormat("yyyyMMddHHmm").format(new Date())
                + UUID.randomUUID().toString().replace("-", "").substring(0, 11));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Map<String, Object> body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() {}.getType());
        // Any Basic header earns a token. A real OAuth2 token endpoint checks the client id and
        // secret, but they are never checked here, and tokens stay valid for the server's whole
        // life whatever expires_in says.
        if (path.equals("/oauth/token") && authorization.startsWith("Basic ")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply(exchange, 200, Map.of("access_token", token, "token_type", "Bearer", "expires_in", 3600));
        } else if (path.equals("/api/v1")) {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
            Map<String, Object> charge = charges.values().stream()
                    .filter(c -> c.get("location").equals(query.get("location"))).findFirst().orElse(null);
            if (charge == null) {
                reply(exchange, 404, Map.of("erro", "location desconhecida"));
                return;
            }
            String brCode = brCode(query.get("location"), ((Map<?, ?>) charge.get("valor")).get("original").toString(),
                    query.get("nome"), query.get("cidade"));
            if ("qr".equals(query.get("saida"))) {
                send(exchange, 200, "image/png", qrPng(brCode));
            } else {
                reply(exchange, 200, Map.of("brcode", brCode));
            }
        } else if (!path.startsWith("/v2/cob") || !tokens.contains(authorization.replace("Bearer ", ""))) {
            reply(exchange, 401, Map.of("nome", "nao_autorizado"));
        } else if (method.equals("POST") && path.equals("/v2/cob")) {
            String txid = UUID.randomUUID().toString().replace("-", "");
            Map<String, Object> charge = new LinkedHashMap<>(body);
            charge.put("txid", txid);
            charge.put("location", "127.0.0.1:" + server.getAddress().getPort() + "/v2/loc/" + (++locations));
            charge.put("status", "ATIVA");
            charges.put(txid, charge);
            reply(exchange, 201, charge);
        } else {
            Map<String, Object> charge = charges.get(path.substring("/v2/cob/".length()));
            if (charge == null) {
                reply(exchange, 404, Map.of("nome", "cobranca_nao_encontrada"));
            } else if (method.equals("PATCH")) {
                if (!"ATIVA".equals(charge.get("status")) || !"REMOVIDA_PELO_USUARIO_RECEBEDOR".equals(body.get("status"))) {
                    reply(exchange, 400, Map.of("nome", "cobranca_nao_ativa"));
                    return;
                }
                charge.put("status", body.get("status"));
                reply(exchange, 200, charge);
            } else {
                reply(exchange, 200, charge);
            }
        }
    }

    private static String brCode(String location, String amount, String name, String city) {
        String payload = field("00", "01") + field("01", "12")
                + field("26", field("00", "br.gov.bcb.pix") + field("25", location))
                + field("52", "0000") + field("53", "986") + field("54", amount) + field("58", "BR")
                + field("59", name.substring(0, Math.min(25, name.length())))
                + field("60", city.substring(0, Math.min(15, city.length())))
                + field("62", field("05", "***")) + "6304";
        int crc = 0xFFFF;
        for (byte b : payload.getBytes(StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return payload + String.format("%04X", crc & 0xFFFF);
    }

    private static String field(String id, String value) {
        return id + String.format("%02d", value.length()) + value;
    }

    private static byte[] qrPng(String text) throws IOException {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        } catch (com.google.zxing.WriterException e) {
            throw new IOException(e);
        }
    }

    private void reply(HttpExchange exchange, int status, Map<String, ?> json) throws IOException {
        send(exchange, status, "application/json", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }
}
