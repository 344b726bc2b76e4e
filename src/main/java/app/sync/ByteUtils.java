package app.sync;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 conversions of the texts and images that the back office sends.
 */
public class ByteUtils {

    /** The UTF-8 text that a Base64 string holds; null for null. */
    public static String decodeBase64(String text) {
        if (text == null) return null;
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    /** The bytes of a Base64 image; null when there is no image. */
    public static byte[] decodeImage(String text) {
        if (text == null || text.isEmpty()) return null;
        return Base64.decode(text, Base64.DEFAULT);
    }
}
