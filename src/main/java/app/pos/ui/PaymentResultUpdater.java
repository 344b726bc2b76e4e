/*
 * Runs on the main thread with the outcome of one confirmation query and decides what the dialog
 * chain does next. Polling continues by reposting the fragment's delayedTask every 5000 ms until
 * lastRefreshTime passes. The total wait is therefore set by PaymentQrUpdater, and the real
 * spacing between attempts also includes the query time in PaymentPollTask. A confirmed payment
 * consumes the head of the shared pendingPayments list.
 */
package app.pos.ui;

import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;

import app.sync.ViewUtils;
import app.sync.PendingPayment;

/**
 * Handles the outcome of a PIX payment confirmation check on the main thread. When confirmed, dismisses the loading dialog and
 * either opens the wait dialog for the next pending payment or calls {@code okDialog()} if none remain. When not confirmed,
 * schedules another check while the wait time has not run out; otherwise shows the PIX timeout error.
 */
class PaymentResultUpdater implements Runnable {
    final PaymentPollTask pollTask;
    final boolean result;

    PaymentResultUpdater(PaymentPollTask pollTask, boolean result) {
        this.pollTask = pollTask;
        this.result = result;
    }

    @Override
    public void run() {
        String waitDialogTag = null;
        double waitDialogAmount = 0;
        boolean waitDialogCloseAfter = false;
        boolean waitDialogShowQr = false;

        if (this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.dismissedFlag || this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.getActivity() == null) {
            return;
        }

        if (result) {
            if (this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.loadingDialog != null && this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.loadingDialog.isShowing()) this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.loadingDialog.dismiss();

            if (this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.pendingPayments.size() > 0) {
                // The head of pendingPayments is read four times before it is removed; elements
                // are cast to PendingPayment, so any other type in the raw list throws
                // ClassCastException.
                waitDialogTag = ((PendingPayment) this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.pendingPayments.get(0)).getId();
                waitDialogAmount = ((PendingPayment) this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.pendingPayments.get(0)).getAmount();
                waitDialogCloseAfter = ((PendingPayment) this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.pendingPayments.get(0)).isPix();
                waitDialogShowQr = ((PendingPayment) this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.pendingPayments.get(0)).isCard();

                // Example: a payment id of 42 gives the tag WaitPaymentDialog42.
                waitDialogTag = String.format("%s%s", "WaitPaymentDialog", waitDialogTag);
                // Removal happens before showWaitDialog, so the list passed on holds only the
                // payments still to do and shrinks by one at each step until okDialog ends the
                // chain.
                this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.pendingPayments.remove(0);
                this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.showWaitDialog(waitDialogTag, waitDialogAmount, this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.pendingPayments, waitDialogCloseAfter, waitDialogShowQr);
            } else {
                this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.okDialog();
            }
        } else {
            // Example: with a deadline 60000 ms after the QR was shown, an unpaid result at 30000
            // ms reposts the ticker, while one at 61000 ms goes to the timeout branch.
            if (System.currentTimeMillis() < this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.lastRefreshTime) {
                // The same delayedTask instance is reposted, and each tick starts a new background
                // PaymentPollTask; a null handler ends polling without any message.
                if (!this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.dismissedFlag && this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.handler != null) this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.handler.postDelayed(this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.delayedTask, 5000);
            } else {
                if (this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.loadingDialog != null && this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.loadingDialog.isShowing()) this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.loadingDialog.dismiss();
                // The timeout message is shown both as a short toast and as the fragment's error
                // text.
                ViewUtils.showToast(this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.getActivity(), this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.getString(R.string.PixPaymentTimeoutError), Toast.LENGTH_SHORT);
                this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.showError(this.pollTask.timeoutTicker.qrUpdater.loadThread.listener.fragment.getString(R.string.PixPaymentTimeoutError));
            }
        }
    }
}
