/*
 * Classifies integer result codes into named groups by exact membership tests; the groups can
 * overlap, for example 420 is both a primary and a special code, and 128 is both a failure and a
 * special code.
 */
package app.dalraro;

public class ResultCodes {
    public static boolean isCancelCode(int n) { return n == 103; }
    public static boolean isFailureCode(int n) { return n == 104 | n == 128; }
    public static boolean isGroupTwoCode(int n) { return n == 100 | n == 150; }
    public static boolean isNotifyCode(int n) { return n == 9005 | n == 9006; }
    public static boolean isPaymentCode(int n) { return n == 9001 | n == 9002 | n == 9003 | n == 9004; }
    public static boolean isPrimaryCode(int n) { return n == 101 | n == 151 | n == 218 | n == 420; }
    public static boolean isRejectCode(int n) { return n == 110 | n == 301 | n == 302 | n == 303; }
    public static boolean isRetryCode(int n) { return n == 102 | n == 206 | n == 256 | n == 563; }
    public static boolean isSpecialCode(int n) { return n == 101 | n == 151 | n == 218 | n == 420 | n == 128 | n == 135 | n == 573; }
    public static boolean isTimeoutCode(int n) { return n == 9000; }
    // Codes from 201 upward that fall in none of the other groups
    public static boolean isUnknownCode(int n) { return (n >= 201 & !ResultCodes.isGroupTwoCode(n) & !ResultCodes.isSpecialCode(n) & !ResultCodes.isRejectCode(n)) & !ResultCodes.isRetryCode(n) & !ResultCodes.isTimeoutCode(n) & !ResultCodes.isPaymentCode(n) & !ResultCodes.isNotifyCode(n); }
}
