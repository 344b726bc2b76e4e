package app.sync;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 and hexadecimal conversions of the texts, images and digests the app stores.
 */
public class ByteUtils {

    /** The Base64 text of the bytes; null for null. */
    public static String encode(byte[] bytes) {
        if (bytes == null) return null;
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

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

    /** Lower-case hexadecimal of the bytes, two digits each. */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
