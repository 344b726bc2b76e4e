package app.pos.ui;

/**
 * Posted with a 5 second delay by {@link PaymentQrUpdater} and {@link PaymentResultUpdater}. If the fragment is still active,
 * starts a {@link PaymentPollTask} on a new background thread.
 */
class PaymentTimeoutTicker implements Runnable {
    final PaymentQrUpdater qrUpdater;

    PaymentTimeoutTicker(PaymentQrUpdater qrUpdater) {
        this.qrUpdater = qrUpdater;
    }

    @Override
    public void run() {
        if (this.qrUpdater.loadThread.listener.fragment.dismissedFlag || this.qrUpdater.loadThread.listener.fragment.getActivity() == null) {
            return;
        }

        // The ticker is delivered on the main thread, so the blocking check needs its own thread;
        // a new one is started on every tick.
        new Thread(new PaymentPollTask(this)).start();
    }
}
