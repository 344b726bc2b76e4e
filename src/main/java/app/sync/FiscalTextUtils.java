/*
 * Cleans and trims text for fiscal XML fields. Separate filters keep only certain character sets,
 * remove accents, collapse whitespace or wrap an XML fragment. truncateToFieldLength cuts a value
 * to the maximum length held in a static table keyed by field name. Most methods catch their own
 * exceptions and return the input unchanged.
 */
package app.sync;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

public class FiscalTextUtils {

    /**
     * Per-field maximum lengths used only by truncateToFieldLength; a field missing from the table
     * is not truncated.
     */
    private static Map<String, Integer> maxLengths = new HashMap<String, Integer>() {{
        put("natOp", 60);
        put("xFant", 60);
        put("xNome", 60);
        put("IM", 15);
        put("email", 60);
        put("cProd", 60);
        put("xProd", 120);
        put("uCom", 6);
        put("uTrib", 6);
        put("infAdProd", 500);
        put("xEnder", 60);
        put("infAdFisco", 2000);
        put("infCpl", 5000);
        put("xTexto", 60);
        put("xCampo", 20);
        put("xLgr", 60);
        put("nro", 60);
        put("xCpl", 60);
        put("xBairro", 60);
        put("xMun", 60);
        put("esp", 60);
        put("marca", 60);
        put("RNTRC", 8);
        put("Placa", 7);
        put("xNomeComp", 15);
        put("RNTC", 20);
        put("xCorrecao", 1000);
    }};

    public static String stripSpecialChars(String text) {
        try {
            // Drops everything except ASCII letters, digits and whitespace, then trims and merges
            // runs of plain spaces; tabs and newlines are left as they are. A null input is caught
            // and returned as null.
            text = text.replaceAll("[^0-9a-zA-Z\\s]+", "");
            text = text.trim().replaceAll(" +", " ");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    public static String removeAccents(String text) {
        try {
            StringBuilder builder = new StringBuilder(text.length());
            // NFD splits an accented letter into a base letter and a combining mark, so "ação"
            // becomes "acao" once characters above 0x7F are dropped. Non-ASCII characters with no
            // ASCII base, such as "ß", vanish entirely.
            text = Normalizer.normalize(text, Normalizer.Form.NFD);

            for (char ch : text.toCharArray()) {
                if (ch <= '\u007F') {
                    builder.append(ch);
                }
            }

            return builder.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return text;
    }

    public static String collapseSpaces(String text) {
        // Unlike the other filters this one has no catch, so a null input throws.
        return text.replaceAll("\\s+", " ");
    }

    public static String digitsOnly(String text) {
        StringBuilder builder = new StringBuilder();

        for (char ch : text.toCharArray()) {
            if ((ch >= '0' && ch <= '9')) {
                builder.append(ch);
            }
        }

        return builder.toString();
    }

    public static String alphanumericOnly(String text) {
        StringBuilder builder = new StringBuilder();

        for (char ch : text.toCharArray()) {
            if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || ch == ' ') {
                builder.append(ch);
            }
        }

        return builder.toString();
    }

    public static String fiscalCharsOnly(String text) {
        StringBuilder builder = new StringBuilder();

        for (char ch : text.toCharArray()) {
            // Keeps ç and Ç but drops other accented letters such as "ã", so callers needing those
            // must call removeAccents first.
            if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || ch == ' ' || ch == '-' || ch == '/' || ch == '.' || ch == 'ç' || ch == 'Ç' || ch == '(' || ch == ')') {
                builder.append(ch);
            }
        }

        return builder.toString();
    }

    public static String extractXmlBody(String xml) {
        try {
            if (xml != null && !xml.isEmpty()) {
                // Keeps text from the first '<' to the last '>' and wraps it; "abc<a>1</a>xyz"
                // becomes "<XML><a>1</a></XML>". With no '<' the index is -1, substring throws,
                // and the original string is returned.
                String body = xml.substring(xml.indexOf('<'));
                return "<XML>" + body.substring(0, body.lastIndexOf('>') + 1) + "</XML>";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return xml;
    }

    public static String truncateToFieldLength(String fieldName, String value) {
        try {
            // An unknown field name returns null, unboxing throws, and the value comes back
            // untouched and untrimmed.
            int maxLength = maxLengths.get(fieldName);

            if (maxLength != 0) {
                value = value.trim();
                String newValue;

                // For example, a 130-character xProd keeps its first 120 characters, then trailing
                // spaces are trimmed, so the result can be shorter than 120.
                if (value.length() > maxLength) {
                    newValue = value.substring(0, maxLength);

                    if (!newValue.isEmpty()) {
                        value = newValue.trim();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }
}
