package app.sync;

/**
 * A row of the ErrorCodes table: a SEFAZ status code, its text and solution, whether it allows
 * offline issue, and the document and action it applies to.
 */
public record ErrorCodeEntry(int id, int errorCode, String error, String solution, boolean offline, int document,
        int action) {

    public int getCode() {
        return errorCode;
    }

    public String getText() {
        return error;
    }

    public String getSolution() {
        return solution;
    }

    /** The kind of message the code applies to (Document). */
    public int getType() {
        return document;
    }

    /** Action 1 marks a code whose solution is shown as a warning. */
    public boolean isAttentionRequired() {
        return action == 1;
    }
}
