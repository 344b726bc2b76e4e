/*
 * Static helpers that read error text and error codes and either classify them or lengthen them
 * with a hint. The classifying methods lowercase the input and look for fixed lowercase phrases.
 * The lookup methods scan the ErrorCodeEntry list that the PosSession instance holds for the given
 * context, and they stop at the first entry that fits. Nothing is cached: each call reads the list
 * again. Failures inside the lookups are printed and swallowed, so the caller still gets a result.
 */
package app.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ErrorMessages {

    /**
     * True when the lowercased text holds any of three fixed phrases, two in Portuguese and one in
     * English. There is no null check, so a null value throws NullPointerException.
     */
    public static boolean isConnectionClosed(String value) {
        return (value.toLowerCase().contains("conexão subjacente estava fechada") ||
                value.toLowerCase().contains("underlying connection was closed") ||
                value.toLowerCase().contains("solicitação foi anulada"));
    }

    /**
     * Code 0 returns false without reading the session. Otherwise the first entry whose code
     * matches and whose attention flag is set gives true; the entry type is not compared. Any
     * exception while reading the list also yields false.
     */
    public static boolean hasAttentionAlert(Context context, int errorCode) {
        if (errorCode != 0) {
            try {
                for (ErrorCodeEntry errorCodeEntry : PosSession.getInstance(context).getErrorCodes()) {
                    if (errorCodeEntry.getCode() == errorCode &&
                            errorCodeEntry.isAttentionRequired()){
                        return true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Type 5 is matched by exact message text and gets only a newline plus the solution. Other
     * types first look for a rejection number. Only when there is none is the error-number pattern
     * tried, and only when that finds no entry is the text search used. A matched entry's solution
     * goes under the attention heading or the how-to heading, depending on its attention flag. On
     * an exception the message is returned as built so far.
     */
    public static String appendSolution(Context context, String errorMsg, int type) {
        try {
            ArrayList<ErrorCodeEntry> errorCodes = PosSession.getInstance(context).getErrorCodes();
            if (type == 5) {
                for (ErrorCodeEntry errorCodeEntry : errorCodes) {
                    if (errorCodeEntry.getText().equals(errorMsg) &&
                            errorCodeEntry.getType() == 5) {
                        errorMsg += String.format("\n%s", errorCodeEntry.getSolution());
                        break;
                    }
                }
            } else {
                // Rejection code, e.g. "Rejeição: 123"
                Pattern regrPattern = Pattern.compile("(?<=Rejeição:\\s)\\d{1,3}", Pattern.CASE_INSENSITIVE);
                // The lookbehind needs the exact prefix and one whitespace character right before
                // the digits. At most three digits are taken, so "Rejeição: 1234" yields 123.
                Matcher regrMatcher = regrPattern.matcher(errorMsg);
                // When a rejection number is present, a miss in the list leaves the message
                // unchanged; the error-number and text searches sit only in the else branch.
                if (regrMatcher.find()) {
                    int errorCode = Integer.parseInt(regrMatcher.group());
                    // A rejection number of 0 is skipped, so "Rejeição: 0" adds nothing.
                    if (errorCode > 0) {
                        for (ErrorCodeEntry errorCodeEntry : errorCodes) {
                            if (errorCodeEntry.getCode() == errorCode &&
                                    errorCodeEntry.getType() == type) {
                                if (errorCodeEntry.isAttentionRequired()){
                                    errorMsg += String.format("\n\nAtenção: %s", errorCodeEntry.getSolution());
                                }
                                else{
                                    errorMsg += String.format("\n\nComo resolver?\n%s", errorCodeEntry.getSolution());
                                }
                                break;
                            }
                        }
                    }
                } else {
                    boolean found = false;
                    // Error code, e.g. "Erro 12345-678"; the part after the dash is looked up
                    Pattern errPattern = Pattern.compile("(?<=Erro\\s)\\d{1,5}-\\d{1,4}", Pattern.CASE_INSENSITIVE);
                    Matcher errMatcher = errPattern.matcher(errorMsg);
                    if (errMatcher.find()) {
                        // For "Erro 12345-678" the group is "12345-678". The second pattern then
                        // takes "678" after the dash, and only that number, together with the
                        // type, is compared with the entries.
                        String finalErrorCode = errMatcher.group();
                        Pattern finalErrorPattern = Pattern.compile("(?<=-)\\d{1,4}", Pattern.CASE_INSENSITIVE);
                        Matcher finalErrorMatcher = finalErrorPattern.matcher(finalErrorCode);

                        if (finalErrorMatcher.find()) {
                            int finalErrorCodeInteger = Integer.parseInt(finalErrorMatcher.group());
                            if (finalErrorCodeInteger > 0) {
                                for (ErrorCodeEntry errorCodeEntry : errorCodes) {
                                    if (errorCodeEntry.getCode() == finalErrorCodeInteger && errorCodeEntry.getType() == type) {
                                        if (errorCodeEntry.isAttentionRequired()){
                                            errorMsg += String.format("\n\nAtenção: %s", errorCodeEntry.getSolution());
                                        }
                                        else{
                                            errorMsg += String.format("\n\nComo resolver?\n%s", errorCodeEntry.getSolution());
                                        }
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // No code matched: fall back to matching the message text
                    if (!found) {
                        for (ErrorCodeEntry errorCodeEntry : errorCodes) {
                            // The entry text must contain the whole message, not the other way
                            // round, and the type is not checked here. A message "Timeout" matches
                            // an entry whose text is "Connection Timeout".
                            if (errorCodeEntry.getText().contains(errorMsg)) {
                                if (errorCodeEntry.isAttentionRequired()){
                                    errorMsg += String.format("\n\nAtenção: %s", errorCodeEntry.getSolution());
                                }
                                else{
                                    errorMsg += String.format("\n\nComo resolver?\n%s", errorCodeEntry.getSolution());
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return errorMsg;
    }

    public static String appendContingencyHint(String errorMsg) {
        // Always appends the same fixed hint under the how-to heading, whatever the message says.
        return errorMsg + String.format("\n\nComo resolver?\n%s", "Tente finalizar novamente a operação. A NFC-e será emitida em modo de contingência.");
    }

    public static boolean isTimeoutError(String errorMsg) {
        // Lowercases the message and checks for either of two fixed phrases; as in
        // isConnectionClosed, a null message throws.
        return (errorMsg.toLowerCase().contains("o tempo limite da operação foi atingido") ||
                errorMsg.toLowerCase().contains("não é possível estabelecer ligação com o servidor remoto"));
    }
}
