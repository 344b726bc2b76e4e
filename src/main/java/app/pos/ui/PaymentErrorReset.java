package app.pos.ui;

/**
 * Clears the error message of the SaleFragment on the main thread after a failed PIX payment confirmation check, provided the
 * fragment is still active.
 */
class PaymentErrorReset implements Runnable {
    final PaymentPollTask pollTask;

    PaymentErrorReset(PaymentPollTask pollTask) {
        this.pollTask = pollTask;
    }

    @Override
    public void run() {
        // Skips view access when the fragment is dismissed or has lost its activity.
        if (this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.dismissedFlag || this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.getActivity() == null) return;
        // No ticker is reposted here, so a thrown check ends polling.
        this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.showError("");
    }
}
