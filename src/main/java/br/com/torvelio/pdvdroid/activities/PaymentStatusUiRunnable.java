/*
 * Acts on one Pix status result on the UI thread: a confirmed payment dismisses the wait dialog
 * and opens the next queued charge or the OK dialog, an unconfirmed one before the deadline
 * schedules another check, and an unconfirmed one past the deadline reports a timeout. Nothing
 * happens once detection has been aborted.
 */
package br.com.torvelio.pdvdroid.activities;

import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;

import app.sync.PendingPayment;
import app.sync.ViewUtils;

class PaymentStatusUiRunnable implements Runnable {
    final PaymentStatusPollRunnable pollRunnable;
    final boolean confirmed;

    PaymentStatusUiRunnable(PaymentStatusPollRunnable pollRunnable, boolean confirmed) {
        this.pollRunnable = pollRunnable;
        this.confirmed = confirmed;
    }

    public void run() {
        if (this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.running) {//payment detection aborted
            return;
        } else if (this.confirmed) {
            if (this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.waitDialog != null &&
                    this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.waitDialog.isShowing()) {
                this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.waitDialog.dismiss();
            }

            // pendingCharges works as a queue: the head's id, value and Pix and card flags are
            // read, the head is removed, and the rest goes to the next wait dialog, whose id is
            // WaitPaymentDialog followed by the charge id.
            if (this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.pendingCharges.size() > 0) {
                String id = ((PendingPayment) this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.pendingCharges.get(0)).getId();
                double value = ((PendingPayment) this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.pendingCharges.get(0)).getValue();
                boolean pix = ((PendingPayment) this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.pendingCharges.get(0)).isPix();
                boolean tef = ((PendingPayment) this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.pendingCharges.get(0)).isTef();
                String dialogId = String.format("%s%s", "WaitPaymentDialog", id);
                this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.pendingCharges.remove(0);
                this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.showWaitPaymentDialog(dialogId, value,
                        this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.pendingCharges, pix, tef);
            } else {
                this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.showOkDialog();
            }
        } else if (System.currentTimeMillis() < this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.lastSyncTime) {
            // Rescheduling reuses the stored starter runnable on the stored handler, so each round
            // starts a fresh status thread; a null handler ends polling silently.
            if (!this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.running && this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.dismissHandler != null) {
                this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.dismissHandler.postDelayed(
                        this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.dismissRunnable, 5000);//waits 5 seconds to make next try
            }
        } else {
            // Past the deadline the wait dialog is dismissed and the timeout message is shown both
            // as a toast and in the error dialog.
            if (this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.waitDialog != null
                    && this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.waitDialog.isShowing()) {
                this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.waitDialog.dismiss();
            }
            ViewUtils.showToast(this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity, this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.getString(R.string.PixPaymentTimeoutError), Toast.LENGTH_SHORT);
            this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.showErrorDialog(this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.getString(R.string.PixPaymentTimeoutError));
        }
    }
}
