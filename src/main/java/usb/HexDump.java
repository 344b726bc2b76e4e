/*
 * Static helper that formats a byte array as 0x-prefixed uppercase hex pairs, each followed by a
 * space, so {10, -1} gives "0x0A 0xFF ".
 */
package usb;

/**
 * Utility class to convert bytes to hex string.
 */
public class HexDump {

  public static String toHexString(byte[] buffer) {
    if (buffer == null) {
      return null;
    }

    StringBuilder sb = new StringBuilder(buffer.length * 2);
    for (int i = 0; i <= buffer.length - 1; i++) {
      byte b = buffer[i];

      sb.append("0x");
      // Masking removes the sign extension: -1 gives a high nibble of 15 and a low nibble of 15,
      // which prints as 0xFF. A null array returns null.
      sb.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4));
      sb.append("0123456789ABCDEF".charAt((b & 0x0F)));
      sb.append(" ");
    }
    return sb.toString();
  }

}
