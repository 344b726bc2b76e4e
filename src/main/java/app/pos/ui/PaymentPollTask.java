/*
 * Performs one blocking PIX confirmation query on the thread started by PaymentTimeoutTicker. It
 * uses the local id, value and transaction id of the transaction shown by PaymentQrUpdater, and
 * hands the boolean outcome to the main thread, where PaymentResultUpdater decides whether to poll
 * again.
 */
package app.pos.ui;

import app.sync.PaymentProcessor;

/**
 * Checks on a background thread whether the current PIX transaction has been paid. Posts a {@link PaymentResultUpdater} with the
 * result to the main thread, or a {@link PaymentErrorReset} if the check throws.
 */
class PaymentPollTask implements Runnable {
    final PaymentTimeoutTicker timeoutTicker;

    PaymentPollTask(PaymentTimeoutTicker timeoutTicker) {
        this.timeoutTicker = timeoutTicker;
    }

    @Override
    public void run() {
        if (this.timeoutTicker.qrUpdater.loadThread.listener.fragment.dismissedFlag || this.timeoutTicker.qrUpdater.loadThread.listener.fragment.getActivity() == null) {
            return;
        }

        try {
            // The call can take a while, so the fragment state is checked again afterwards before
            // anything is posted.
            boolean result = PaymentProcessor.getInstance(this.timeoutTicker.qrUpdater.loadThread.listener.fragment.getActivity()).confirmPixPayment(this.timeoutTicker.qrUpdater.pixTransaction.getLocalId(), this.timeoutTicker.qrUpdater.pixTransaction.getValue(), this.timeoutTicker.qrUpdater.pixTransaction.getIdPixTransaction());

            if (this.timeoutTicker.qrUpdater.loadThread.listener.fragment.dismissedFlag || this.timeoutTicker.qrUpdater.loadThread.listener.fragment.getActivity() == null) {
                return;
            }

            this.timeoutTicker.qrUpdater.loadThread.listener.fragment.getActivity().runOnUiThread(new PaymentResultUpdater(this, result));
        } catch (Exception ex) {
            ex.printStackTrace();
            // On an exception only PaymentErrorReset is posted; nothing reposts the delayed task
            // on this path, so polling stops here.
            if (!this.timeoutTicker.qrUpdater.loadThread.listener.fragment.dismissedFlag && this.timeoutTicker.qrUpdater.loadThread.listener.fragment.getActivity() != null)
                this.timeoutTicker.qrUpdater.loadThread.listener.fragment.getActivity().runOnUiThread(new PaymentErrorReset(this));
        }
    }
}
