/*
 * Receives a SyncTask's outcome: either its result object or notice of cancellation.
 */
package app.sync;

public interface SyncCallback {
    void onCancelled();

    void onPostExecute(Object obj);
}
