/*
 * Fills HTML templates by plain text substitution. fill swaps each placeholder key for its value.
 * fillProductRows expands the list placeholder into one table row per order item and must run
 * first, since fill would blank that key.
 */
package app.screen;

import java.util.List;
import java.util.Map;

public final class TemplateEngine {

    public static String fill(String template, TemplateValues data) {
        if (template == null || template.isEmpty()) {
            return "";
        }

        Map<String, String> map = data.getValues();

        // Keys are replaced literally, not as patterns, in the map's insertion order; a value that
        // contains a later key has that key replaced too.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (template != null && template.length() > 0) {
                template = template.replace(entry.getKey(), entry.getValue());
            }
        }

        // Line breaks and tabs become spaces and the ends are trimmed, giving single-line HTML.
        return template.replace("\r\n", " ").replace("\r", " ").replace("\n", " ").replace("\t", " ").trim();
    }

    public static String fillProductRows(String innerHtml, TemplateValues values, List<OrderItem> items) {
        if (innerHtml == null || innerHtml.isEmpty()) {
            return "";
        }

        for (Map.Entry<String, String> entry : values.getValues().entrySet()) {
            String key = entry.getKey();

            // Only keys containing @ mark list placeholders; all other keys are left for fill.
            if (key.contains("@")) {
                if (innerHtml != null && innerHtml.length() > 0 && innerHtml.contains(key)) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < items.size(); i++) {
                        OrderItem item = items.get(i);

                        sb.append("<tr>");
                        // Each row holds quantity, name and quantity times price, the last with
                        // the price's decimals; quantity 2 at price 1.5 with 2 decimals gives
                        // 3.00.
                        sb.append(String.format("<td>%s</td>", formatNumber(item.getQuantity(), item.getQuantityDecimals())));
                        sb.append(String.format("<td>%s</td>", item.getName()));
                        sb.append(String.format("<td>%s</td>", formatNumber(item.getQuantity() * item.getPrice(), item.getPriceDecimals())));
                        sb.append("</tr>");
                    }

                    // Replace the template row holding the placeholder with the generated rows
                    int start = innerHtml.indexOf(key);
                    if (start != -1) {
                        // If the key sits inside a <tr> that closes after it, the whole row is cut
                        // out: in <table><tr><td>{{@PRODUCTS}}</td></tr></table>, start moves from
                        // 15 to 7 and end becomes 31, giving <table> + rows + </table>. Otherwise
                        // the cut starts at the key itself.
                        int rowStart = innerHtml.lastIndexOf("<tr", start);
                        if (rowStart != -1 && innerHtml.indexOf("</tr>", rowStart) > start) {
                            start = rowStart;
                        }
                        // Offset from the row start to just past the next "</tr>", which is 5
                        // characters. The whole row holding the key is removed.
                        int end = innerHtml.substring(start).indexOf("</tr>") + 5;
                        String before = innerHtml.substring(0, start);
                        String after = innerHtml.substring(end + start);
                        String removed = before + after;

                        // The generated rows go exactly where the removed row started.
                        before = removed.substring(0, start);
                        after = removed.substring(start);

                        innerHtml = before + sb.toString() + after;
                    }
                }
            }
        }

        return innerHtml;
    }

    public static String formatNumber(double value, int decimals) {
        // Builds a pattern such as %.2f, so 3.14159 prints as 3.14; a comma produced by the
        // locale's decimal separator is turned into a dot.
        String formatString = "%." + decimals + "f";
        return String.format(formatString, value).replace(",", ".");
    }
}
