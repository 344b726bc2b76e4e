/*
 * Receives the outcome of the registration check that SyncOutCallback starts after a successful
 * sync. Only onRegistered acts: it configures auto sync with the owner's host and the returned
 * registration info, passing true. The config error, registration error and tax-number mismatch
 * cases are only written to the sync log.
 */
package app.sync;

import app.registration.ConfigFetcher;
import app.registration.RegistrationInfo;

class RegistrationCallback implements ConfigFetcher.RegistrationListener {
    final SyncOutCallback owner;

    RegistrationCallback(SyncOutCallback syncOutCallback) {
        owner = syncOutCallback;
    }

    @Override
    public void onRegistered(RegistrationInfo registrationInfo) {
        LogFiles.logSync(owner.manager.context, "App is now fully registered.");
        owner.manager.configureAutoSync(owner.host, registrationInfo, true);
    }

    @Override
    public void onConfigError() {
        LogFiles.logSync(owner.manager.context, "Auto sync configuration error. Unable to get config.");
    }

    @Override
    public void onRegistrationError(Exception exception) {
        LogFiles.logSync(owner.manager.context, String.format("App registering error: %s.", exception.getMessage()));
    }

    @Override
    public void onTaxNumberMismatch(String expectedTaxNumber) {
        LogFiles.logSync(owner.manager.context, String.format("App registering error. TaxNumber mismatch. Expected: %s.", expectedTaxNumber));
    }
}
