package app.sync;

import android.text.TextUtils;
import android.util.Patterns;

public class Validators {

    /**
     * Validates the check digit of an 8 or 13 digit code. The last digit is compared with the
     * value derived from the weighted sum of the preceding digits, whose weights alternate 3, 1
     * from the digit next to the check digit leftwards (1, 3, 1, 3, ... from the left for EAN-13,
     * 3, 1, 3, ... for EAN-8).
     *
     * @param document the code to be validated
     *
     * @return true if the check digit matches, and false otherwise
     */
    public static boolean isValidDocument(String document) {
        // Other lengths return false without parsing. A null code throws, and so does a non-digit
        // character (NumberFormatException).
        if (document.length() == 8 || document.length() == 13) {
            int controlDigit = Integer.parseInt(document.charAt(document.length() - 1) + "");
            document = document.substring(0, document.length() - 1);

            String mask = "131313131313".substring(12 - document.length());
            int sum = 0;
            for (int i = 0; i <= document.length() - 1; i++) {
                sum += Integer.parseInt(document.charAt(i) + "") * Integer.parseInt(mask.charAt(i) + "");
            }

            // The outer modulo turns a sum ending in 0 into check digit 0 rather than 10. For
            // example, prefix 400638133393 weighs to 89, so the last digit must be 1.
            return controlDigit == (10 - (sum % 10)) % 10;
        } else {
            return false;
        }
    }

    /**
     * Validates an email address.
     *
     * @param email the email address to be validated
     *
     * @return true if the email address is not empty and matches the email pattern, and false otherwise
     */
    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
