/*
 * Implements SyncCallback with handlers that ignore both cancellation and the result, so a sync
 * run with it has no follow-up.
 */
package app.sync;

class NoOpSyncCallback implements SyncCallback {

    final SyncManager manager;

    NoOpSyncCallback(SyncManager syncManager) {
        manager = syncManager;
    }

    @Override
    public void onCancelled() {}

    @Override
    public void onPostExecute(Object result) {}
}
