/*
 * Produces the HTML for each customer screen from template files. Each render method builds
 * TemplateValues from the Order with buildValues and reads the matching template from the folder.
 * The template name is the variant prefix plus a fixed suffix. Both are handed to TemplateEngine,
 * and a missing or unreadable template makes the method return null. The payment screen may embed
 * a check or loader image from the same folder as a data URI.
 */
package app.screen;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import app.sync.LogFiles;

public class TemplateRenderer {
    private Context context;

    private String variant;
    private String folder;

    public TemplateRenderer(Context context, String screenDisplay, String fileLocation)
    {
        this.context = context;
        this.variant = screenDisplay;
        this.folder = fileLocation;
    }


    /**
     * Reads the file as UTF-8 line by line and ends each line with a newline, which fill later
     * turns into a space.
     */
    private String readTemplate(String templatePath) {
        try {
            File templateFile = new File(templatePath);
            if (!templateFile.exists()) {
                LogFiles.logScreen(context, "Template file not found: " + templatePath);
                return null;
            }

            try (FileInputStream fis = new FileInputStream(templateFile);
                 InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
                 BufferedReader reader = new BufferedReader(isr)) {

                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                return builder.toString();
            }
        } catch (IOException e) {
            LogFiles.writeCrashLog(context, "ScreenHTML", "Error reading template file: " + templatePath, e.getStackTrace());
            return null;
        }
    }

    /**
     * Joins folder, variant and suffix: folder screens, variant 2 and suffix _payment.html give
     * screens/2_payment.html, and an empty or null variant uses 1 as the prefix.
     */
    private String templatePath(String suffix) {
        if (!TextUtils.isEmpty(variant))
        {
            return folder + File.separator + variant + suffix;
        }
        else
        {
            return folder + File.separator + "1" + suffix;
        }
    }

    /**
     * Same rule as TemplateEngine.formatNumber: 2.5 with 2 decimals gives "2.50", never with a
     * comma.
     */
    public static String formatDecimal(double value, int decimals) {
        String formatString = "%." + decimals + "f";
        return String.format(formatString, value).replace(",", ".");
    }

    private TemplateValues buildValues(Order order, String image, String message)
    {
        TemplateValues values = new TemplateValues();
        // A null order leaves the order fields at their defaults; putValue turns null values into
        // empty strings.
        if (order != null) {
            values.putValue("{{LOGO}}", order.getLogo());
            values.putValue("{{IFRAME}}", order.getIframe());
            values.putValue("{{TOTAL_PRICE}}", order.getTotal());
            values.putValue("{{CHANGE}}", order.getChange());
            values.putValue("{{PAID}}", order.getPaid());
        }
        values.putValue("{{MESSAGE}}", message);
        // The same message fills both MESSAGE and PAYMENT_TYPE.
        values.putValue("{{PAYMENT_TYPE}}", message);
        values.putValue("{{PAYMENT_IMAGE}}", image);
        if (order != null && order.getItem() != null) {
            OrderItem item = order.getItem();
            values.putValue("{{PRODUCT_NAME}}", item.getName());
            values.putValue("{{PRODUCT_IMAGE}}", item.getImage());
            // Price and quantity are formatted with their own decimal counts, and the line total
            // uses the price decimals.
            values.putValue("{{PRODUCT_PRICE}}", formatDecimal(item.getPrice(), item.getPriceDecimals()));
            values.putValue("{{PRODUCT_QUANTITY}}", formatDecimal(item.getQuantity(), item.getQuantityDecimals()));
            values.putValue("{{TOTAL_QUANTITY_PRICE}}", formatDecimal(item.getTotal(), item.getPriceDecimals()));
        }
        return values;
    }

    public String renderScreen(Order order, ScreenEvent event)
    {
        TemplateValues values;
        // The order must not be null here; WELCOME shows the welcome message and any other event
        // shows the exit message.
        if (event == ScreenEvent.WELCOME) {
            values = buildValues(order, order.getLogo(), order.getWelcomeMessage());
        }
        else
        {
            values = buildValues(order, order.getLogo(), order.getExitMessage());
        }
        String path = templatePath("_defaultScreen.html");
        String template = readTemplate(path);
        if (template == null)
            return null;
        return TemplateEngine.fill(template, values);
    }

    public String renderNewItem(Order order, int x, int y)
    {
        // The image placeholder stays empty, and the message is the current item's name, or empty
        // when there is no current item.
        TemplateValues values = buildValues(order, null, order.getItem() != null ? order.getItem().getName() : null);
        String path = templatePath("_newItem.html");
        String template = readTemplate(path);
        if (template == null)
            return null;
        return TemplateEngine.fill(template, values);
    }

    public String renderPayment(Order order, PaymentIndicator pixQRCode)
    {
        // Step 0 selects the .gif images.
        return renderPaymentStep(order, pixQRCode, 0);
    }

    public String renderPaymentStep(Order order, PaymentIndicator pixQRCode, int step)
    {
        TemplateValues values;
        // QRCODE uses the order's payment image as given. CHECK and LOADER load an image file from
        // the template folder and embed it as a data URI, so variant 2 with CHECK and step 1 reads
        // <folder>/2_check.png.
        if (pixQRCode == PaymentIndicator.QRCODE) {
            values = buildValues(order, order.getPaymentImage(), order.getMessage());
        }
        else if (pixQRCode == PaymentIndicator.CHECK) {
            String imageFile = "_check.gif";
            // Only step 1 selects the .png file; every other step keeps the .gif.
            if (step == 1)
            {
                imageFile = "_check.png";
            }
            values = buildValues(order, ImageEncoder.encodeImage(templatePath(imageFile)), order.getMessage());
        }
        else
        {
            String imageFile = "_loader.gif";
            if (step == 1)
            {
                imageFile = "_loader.png";
            }
            values = buildValues(order, ImageEncoder.encodeImage(templatePath(imageFile)), order.getMessage());
        }
        String path = templatePath("_payment.html");
        // When both change and paid are set, the change variant of the payment template is used.
        if (!TextUtils.isEmpty(order.getChange()) && !TextUtils.isEmpty(order.getPaid()))
        {
            path = templatePath("_paymentChange.html");
        }
        String template = readTemplate(path);
        if (template == null)
            return null;
        return TemplateEngine.fill(template, values);
    }

    public String renderShoppingList(Order order)
    {
        TemplateValues values = buildValues(order, null,null);
        String path = templatePath("_shoppingList.html");
        String template = readTemplate(path);
        if (template == null)
            return null;
        // Rows are expanded before fill, because fill would otherwise replace the list key with an
        // empty string first.
        template = TemplateEngine.fillProductRows(template, values, order.getItems());
        return TemplateEngine.fill(template, values);
    }

}
