/*
 * Drives an external customer display by rendering an Order model through TemplateRenderer into an
 * HTML file under the app's external files directory, then sending that file's name to a display
 * server as a pipe-separated command. The show methods return at once and start a SendPaymentTask
 * on a new thread, while sendScreen runs sendScreenToServer directly, which picks the command by
 * stage and calls buildScreenFile. startSendingTerminalInfo first registers the terminal with a
 * 1203 command and then brings up the welcome screen. Terminal id and server address are re-read
 * from the session on every send.
 */
package app.sync;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import app.screen.Order;
import app.screen.OrderItem;
import app.screen.PaymentIndicator;
import app.screen.ScreenEvent;
import app.screen.ScreenStage;
import app.screen.TemplateRenderer;

/**
 * Operações de exibição da tela externa via motor de templates.
 * Gera arquivos HTML e envia seus nomes ao servidor de display.
 */
public class PosScreenOperations {
    /**
     * Shared instance created lazily by getInstance; the constructor is public, so other instances
     * can also exist.
     */
    private static PosScreenOperations instance;
    /**
     * Static, so numbers keep rising across every instance for the life of the process;
     * buildScreenFile appends the next value to each stage file name, starting at 1.
     */
    private static final AtomicInteger screenFileSequence = new AtomicInteger();
    private Context context;
    private String layoutId;
    /**
     * Relative to the external files directory; saveWelcomeScreen and buildScreenFile both write
     * here and create the folder when it is missing.
     */
    private String screenDirectory;
    private Invoice config;
    private int decimals;
    private String merchantId;
    /**
     * Passed to renderNewItem together with decimals.
     */
    private int screenWidth;

    /**
     * All settings are read once here, so session changes made after construction are not seen by
     * this object. merchantId comes from getMacAddress, decimals from getValueDecimalPlaces and
     * screenWidth from getQuantityDecimalPlaces.
     */
    public PosScreenOperations(Context context) {
        this.context = context;
        this.config = PosSession.getInstance(context).getEnterprise();
        this.merchantId = PosSession.getInstance(context).getMacAddress();
        this.decimals = PosSession.getInstance(context).getValueDecimalPlaces();
        this.screenWidth = PosSession.getInstance(context).getQuantityDecimalPlaces();

        if (config != null) {
            // The layout is looked up in the config digest only when an enterprise config exists.
            this.layoutId = XmlValueReader.selectValue(context,"XML/PDVSCREENAPP/LAYOUT", config.getDigest());
        }

        // With no config or no layout value, layout 1 is used, so layoutId is non-empty once
        // construction ends.
        if (TextUtils.isEmpty(layoutId)) {
            layoutId = "1";
        }

        this.screenDirectory = "AppContent/Screen";
    }

    /**
     * Envia a tela da etapa informada ao servidor de display
     */
    public static void sendScreen(PosScreenOperations operations, ScreenStage stage, Integer messageId,
                                  OrderItem item, double total, ArrayList<OrderItem> products,
                                  String message, double change, double paid, byte[] image) {
        // Does the whole render and send synchronously on the calling thread. The arguments follow
        // the same order that startScreenThread hands to SendPaymentTask.
        operations.sendScreenToServer(stage, messageId, item, total, products, message, change, paid, image);
    }

    public static PosScreenOperations getInstance(Context context) {
        // The context given on later calls is ignored; the first caller's context and settings
        // stay in use.
        if (instance == null) {
            instance = new PosScreenOperations(context);
        }
        return instance;
    }

    // ========== MÉTODOS PÚBLICOS ==========

    /**
     * Exibe a tela da etapa informada
     */
    public void showScreen(final ScreenStage stage, final Integer messageId) {
        // No item, list, text or image is passed, so sendScreenToServer chooses the content from
        // stage and messageId alone.
        startScreenThread(stage, messageId, null, null, 0, null, null, 0, 0);
    }

    /**
     * Exibe tela de pagamento
     */
    public void showPayment(final ScreenStage stage, final Integer messageId, final double total,
                            final String message, final double change, final double paid) {
        // Products go in as null, so the payment screen gets no product list.
        startScreenThread(stage, messageId, null, null, total, message, null, change, paid);
    }

    /**
     * Exibe tela com imagem (QR code)
     */
    public void showScreenWithImage(final ScreenStage stage, final Integer messageId, final double total,
                                    final String message, final byte[] image) {
        startScreenThread(stage, messageId, null, null, total, message, image, 0, 0);
    }

    /**
     * Exibe lista de compras
     */
    public void showShoppingList(final ScreenStage stage, final ArrayList<OrderItem> items, final double total) {
        // The -1 messageId is never read, because the list and new-item stages pass null to
        // buildScreenFile instead.
        startScreenThread(stage,  -1, null, items, total, null, null, 0, 0);
    }

    /**
     * Exibe novo item
     */
    public void showNewItem(final ScreenStage stage,final OrderItem item, final double total) {
        startScreenThread(stage, -1, item, null, total, null, null, 0, 0);
    }

    /**
     * Salva tela de boas-vindas em arquivo HTML
     */
    public String saveWelcomeScreen() {
        try {
            Order model = new Order();
            // The welcome text is fixed here, and this method always renders the WELCOME event
            // whatever the current stage.
            model.setWelcomeMessage("Seja bem-vindo!");

            // Adiciona logo se disponível
            byte[] xmlData = config != null ? config.getXmlData() : null;
            if (xmlData != null && xmlData.length > 0) {
                String encodedLogo = Base64.encodeToString(xmlData, Base64.NO_WRAP);
                // The data URI is HTML-escaped before it is set, unlike the logo built in
                // buildScreenFile.
                model.setLogo(TextUtils.htmlEncode(String.format("data:image/png;base64,%s", encodedLogo)));
            }

            // The layout is read again rather than taken from layoutId, with an empty digest when
            // there is no config, and falls back to 1 the same way.
            String layout = XmlValueReader.selectValue(context, "XML/PDVSCREENAPP/LAYOUT",
                    config != null ? config.getDigest() : "");
            if (TextUtils.isEmpty(layout)) {
                layout = "1";
            }

            File dir = new File(context.getExternalFilesDir(null), screenDirectory);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            TemplateRenderer renderer = new TemplateRenderer(context, layout, dir.getAbsolutePath());
            String html = renderer.renderScreen(model, ScreenEvent.WELCOME);

            // The name is "screen_", the layout, then 14 digits of day, month, year, hour, minute
            // and second; two calls in the same second give the same name and overwrite each
            // other.
            String timestamp = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.getDefault()).format(new Date());
            String fileName = String.format("screen_%s%s.html", layout, timestamp);
            File file = new File(dir, fileName);

            try (FileOutputStream fos = new FileOutputStream(file);
                 OutputStreamWriter writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                writer.write(html);
            }

            // Only the bare name is returned; the full path is the screen directory plus this
            // name.
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
            LogFiles.writeCrashLog(context, "POSScreenOperations", e.getMessage(), e.getStackTrace());
            // Any failure in render, directory creation or write gives an empty name after a crash
            // log.
            return "";
        }
    }

    /**
     * Inicia envio do terminal info para o servidor de display
     */
    public void startSendingTerminalInfo() {
        // Runs on its own thread because sendTerminalInfo blocks on the network and then sleeps
        // five seconds.
        new Thread(() -> {
            sendTerminalInfo();
        }).start();
    }

    // ========== MÉTODOS PRIVADOS ==========

    private void startScreenThread(final ScreenStage stage, final Integer messageId, final OrderItem item,
                                   final ArrayList<OrderItem> products, final double total,
                                   final String message, final byte[] image,
                                   final double change, final double paid) {
        if (TextUtils.isEmpty(layoutId)) {
            return;
        }

        // Note the order here: total comes before products, unlike this method's own parameters.
        SendPaymentTask task = new SendPaymentTask(this, stage, messageId, item, total, products,
                message, change, paid, image);
        // Each call gets a new thread, so screens sent in quick succession may reach the server in
        // any order.
        new Thread(task).start();
    }

    private void sendTerminalInfo() {
        try {
            if (TextUtils.isEmpty(layoutId)) {
                return;
            }

            // The terminal id (getIcon) and the server address (getTooltip) must both be
            // non-empty; otherwise nothing is sent and nothing is logged.
            String terminalId = PosSession.getInstance(context).getDeviceConfig().getIcon();
            // A missing terminal id or server address ends the method silently.
            if (TextUtils.isEmpty(terminalId)) {
                return;
            }

            String serverIp = PosSession.getInstance(context).getDeviceConfig().getTooltip();
            if (TextUtils.isEmpty(serverIp)) {
                return;
            }

            String localIp = NetworkUtils.getLocalIpAddress();
            String version = getAppVersion();

            // Fields are joined by bars; with layout 1 the command is 1203, local IP, merchantId,
            // PDVdroid, app version, 1 and the terminal id.
            String command = String.format("%s|%s|%s|%s|%s|%s|%s",
                    "1203",
                    localIp,
                    merchantId,
                    "PDVdroid",
                    version,
                    layoutId,
                    terminalId);

            // The response is not checked, so the welcome screen follows after the pause whether
            // or not registration worked.
            sendHttpRequest(serverIp, command);

            Thread.sleep(5000);
            // showScreen starts yet another thread, so this one ends right after the call.
            showScreen(ScreenStage.DEFAULT_SCREEN, ScreenEvent.WELCOME.getCode());
        } catch (Exception e) {
            // Failures here, including an interrupted sleep, are only printed and never written to
            // the crash log.
            e.printStackTrace();
        }
    }

    private void sendScreenToServer(ScreenStage stage, Integer messageId, OrderItem item,
                                    double total, ArrayList<OrderItem> products,
                                    String message, double change, double paid,
                                    byte[] image) {
        try {
            // Read on every call, so device config changes take effect without rebuilding this
            // object.
            String terminalId = PosSession.getInstance(context).getDeviceConfig().getIcon();
            String serverIp = PosSession.getInstance(context).getDeviceConfig().getTooltip();

            if (TextUtils.isEmpty(terminalId) || TextUtils.isEmpty(serverIp)) {
                return;
            }

            switch (stage) {
                case INIT:{
                    // INIT renders the DEFAULT_SCREEN welcome page but announces it with command
                    // 1202 instead of 1204.
                    String html = buildScreenFile(ScreenStage.DEFAULT_SCREEN, ScreenEvent.WELCOME.getCode(), null, null, null, 0,0,0,null);

                    // The third field is the file name that buildScreenFile returns, not markup.
                    String initCommand = String.format("%s|%s|%s",
                            "1202",
                            terminalId,
                            html);
                    sendHttpRequest(serverIp, initCommand);
                    break;
                }
                case DEFAULT_SCREEN: {
                    // With EXIT the thread waits five seconds, sends the farewell, waits five more
                    // and then shows welcome; a null messageId skips both waits.
                    if (messageId != null && messageId == ScreenEvent.EXIT.getCode()) {
                        Thread.sleep(5000);
                    }

                    String html = buildScreenFile(ScreenStage.DEFAULT_SCREEN, messageId, null, null, null, 0, 0, 0, null);
                    // If the file build failed, the empty name is still sent, leaving nothing
                    // after the last bar.
                    String content = String.format("%s|%s|%s",
                            "1204",
                            terminalId,
                            html);
                    sendHttpRequest(serverIp, content);

                    if (messageId != null && messageId == ScreenEvent.EXIT.getCode()) {
                        Thread.sleep(5000);
                        // Goes back through startScreenThread, so the welcome screen is rendered
                        // on a fresh thread.
                        showScreen(ScreenStage.DEFAULT_SCREEN, ScreenEvent.WELCOME.getCode());
                    }
                    break;
                }

                case SHOPPING_LIST: {
                    // products is null when it comes from any show method other than
                    // showShoppingList, which makes the build fail and return an empty name.
                    String html = buildScreenFile(stage, null, null, null, products, total,0,0,null);
                    String command = String.format("%s|%s|%s",
                            "1204",
                            terminalId,
                            html);
                    sendHttpRequest(serverIp, command);
                    break;
                }

                case NEW_ITEM: {
                    String html = buildScreenFile(stage, null, null, item, null, total,0,0,null);
                    String command = String.format("%s|%s|%s",
                            "1204",
                            terminalId, html);
                    sendHttpRequest(serverIp, command);
                    break;
                }

                case PAYMENT: {
                    // messageId and image are forwarded so buildScreenFile can choose the payment
                    // indicator and QR image.
                    String html = buildScreenFile(stage, messageId, message, null, products,
                            total, change, paid, image);
                    String command = String.format("%s|%s|%s",
                            "1204",
                            terminalId,
                            html);
                    sendHttpRequest(serverIp, command);
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, ends this send after a crash log.
            e.printStackTrace();
            LogFiles.writeCrashLog(context, "POSScreenOperations", e.getMessage(), e.getStackTrace());
        }
    }

    /**
     * Gera arquivo HTML baseado no layout ativo e retorna o nome do arquivo
     */
    private String buildScreenFile(ScreenStage stage, Integer messageId, String message,
                               OrderItem item, List<OrderItem> products, double total,
                               double change, double paid, byte[] image) {
        try {

            if (TextUtils.isEmpty(layoutId)) {
                return "";
            }

            // The mkdirs result is not checked; if the folder cannot be made, the write below
            // throws and an empty name is returned.
            File dir = new File(context.getExternalFilesDir(null), screenDirectory);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // A renderer is built for every file, with the active layout and the output directory.
            TemplateRenderer renderer = new TemplateRenderer(context, layoutId, dir.getAbsolutePath());
            Order model = new Order();

            // html starts empty, so a stage or indicator with no case writes an empty file.
            String html = "";

            switch (stage) {
                case DEFAULT_SCREEN:
                    model.setWelcomeMessage("Seja bem-vindo!");
                    model.setExitMessage("Obrigado pela preferência. Volte sempre!");

                    byte[] logo = config != null ? config.getXmlData() : null;
                    if (logo != null && logo.length > 0) {
                        String encodedLogo = Base64.encodeToString(logo, Base64.NO_WRAP);
                        // The logo is the config's raw bytes as a PNG data URI, not HTML-escaped
                        // here.
                        model.setLogo(String.format("data:image/png;base64,%s", encodedLogo));
                    }

                    ScreenEvent eventCode = ScreenEvent.WELCOME;
                    // Only EXIT switches to the farewell event; any other id, or null, renders the
                    // welcome.
                    if (messageId != null && messageId == ScreenEvent.EXIT.getCode()) {
                        eventCode = ScreenEvent.EXIT;
                    }

                    html = renderer.renderScreen(model, eventCode);
                    break;

                case SHOPPING_LIST:
                    // Null products throw here; the exception is caught below and an empty name is
                    // returned.
                    model.getProducts().addAll(products);
                    model.setTotal(AppUtils.formatDecimal(total, decimals));
                    html = renderer.renderShoppingList(model);
                    break;

                case NEW_ITEM:
                    model.setItem(item);
                    // The item is set on its own and also added as the only product.
                    model.getProducts().add(item);
                    // Amounts are formatted with the session's value decimal places.
                    model.setTotal(AppUtils.formatDecimal(total, decimals));
                    html = renderer.renderNewItem(model, decimals, screenWidth);
                    break;

                case PAYMENT:
                    model.setMessage(message);
                    model.setTotal(AppUtils.formatDecimal(total, decimals));
                    // Zero change or zero paid leaves that field unset rather than formatting it
                    // as zero.
                    if (change != 0)
                        model.setChange(AppUtils.formatDecimal(change, decimals));
                    if (paid != 0)
                        model.setPaid(AppUtils.formatDecimal(paid, decimals));

                    // With no messageId the loader is shown; otherwise fromCode maps the id to an
                    // indicator.
                    PaymentIndicator paymentStage = PaymentIndicator.LOADER;

                    if (messageId != null) {
                        paymentStage = PaymentIndicator.fromCode(messageId);
                    }

                    switch (paymentStage) {
                        case QRCODE:
                            // A missing or empty image still renders the QR layout, just with no
                            // payment image set.
                            if (image != null && image.length > 0) {
                                String encodedQrCode = Base64.encodeToString(image, Base64.NO_WRAP);
                                model.setPaymentImage(String.format("data:image/png;base64,%s", encodedQrCode));
                            }
                            html = renderer.renderPayment(model, PaymentIndicator.QRCODE);
                            break;
                        case CHECK:
                            html = renderer.renderPayment(model, PaymentIndicator.CHECK);
                            break;
                        case LOADER:
                            html = renderer.renderPayment(model, PaymentIndicator.LOADER);
                            break;
                    }
                    break;
            }

            // Salva HTML em arquivo
            String timestamp = new SimpleDateFormat("ddMMyyyyHHmmss", Locale.getDefault()).format(new Date());
            // Like saveWelcomeScreen's naming, plus a sequence number so that stage files written
            // in the same second get distinct names.
            String fileName = String.format(Locale.US, "screen_%s%s_%d.html", layoutId, timestamp,
                    screenFileSequence.incrementAndGet());
            // Resolved under the external files directory, the same folder created above.
            String filePath = screenDirectory + File.separator + fileName;
            File file = new File(context.getExternalFilesDir(null), filePath);

            try (FileOutputStream fos = new FileOutputStream(file)) {
                // The UTF-8 bytes are written straight to the stream without a writer.
                fos.write(html.getBytes(StandardCharsets.UTF_8));
            }

            // Callers put only this name, not the path, into the command they send.
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
            LogFiles.writeCrashLog(context, "POSScreenOperations", e.getMessage(), e.getStackTrace());
            return "";
        }
    }

    private String getAppVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            // If the lookup fails, the 1203 command reports 1.0.0.
            return "1.0.0";
        }
    }

    private String sendHttpRequest(String ip, String data) {
        try {
            // Despite the method name, this goes through ServiceClient's TCP request, with 30000
            // passed as its last argument.
            ServiceClient client = new ServiceClient(context, ip, data, 30000);
            client.sendTcpRequest();
            String response = client.getResponse();

            // Polls getResponse with no pause until it is non-null; an exception inside is printed
            // and polling goes on, so the calling thread stays here until a response arrives.
            while (response == null) {
                try {
                    response = client.getResponse();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Disconnects only after a response; every caller here ignores the returned text.
            client.disconnect();
            return response;
        } catch (Exception e) {
            // Failures to connect or send are crash-logged and give an empty string.
            LogFiles.writeCrashLog(context, "POSScreenOperations", e.getMessage(), e.getStackTrace());
            return "";
        }
    }
}
