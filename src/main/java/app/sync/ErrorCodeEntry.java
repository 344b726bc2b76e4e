package app.sync;

/**
 * A row of the ErrorCodes table: a SEFAZ status code, its text and solution, whether it allows
 * offline issue, and the document and action it applies to.
 */
public record ErrorCodeEntry(int id, int errorCode, String error, String solution, boolean offline, int document,
        int action) {
}
