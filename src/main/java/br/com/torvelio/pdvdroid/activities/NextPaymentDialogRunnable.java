/*
 * Runs on the UI thread after a card payment succeeds: dismisses any showing wait dialog, then
 * treats pendingCharges as a queue, opening the next WaitPaymentDialog for its head or the OK
 * dialog when none remain.
 */
package br.com.torvelio.pdvdroid.activities;

import app.sync.PendingPayment;

class NextPaymentDialogRunnable implements Runnable {
    final PaymentPollThread pollThread;

    NextPaymentDialogRunnable(PaymentPollThread pollThread) {
        this.pollThread = pollThread;
    }

    public void run() {
        if (pollThread.listener.activity.waitDialog != null && pollThread.listener.activity.waitDialog.isShowing()) {
            pollThread.listener.activity.waitDialog.dismiss();
        }

        if (pollThread.listener.pendingCharges.size() > 0) {
            String id = ((PendingPayment) pollThread.listener.pendingCharges.get(0)).getId();
            double value = ((PendingPayment) pollThread.listener.pendingCharges.get(0)).getValue();
            boolean pix = ((PendingPayment) pollThread.listener.pendingCharges.get(0)).isPix();
            boolean tef = ((PendingPayment) pollThread.listener.pendingCharges.get(0)).isTef();
            String dialogId = String.format("%s%s", "WaitPaymentDialog", id);
            // The head is removed before the dialog opens, so the list passed on holds only the
            // charges after it; the dialog id is WaitPaymentDialog followed by the charge id.
            pollThread.listener.pendingCharges.remove(0);
            pollThread.listener.activity.showWaitPaymentDialog(dialogId, value, pollThread.listener.pendingCharges, pix, tef);
        } else {
            pollThread.listener.activity.showOkDialog();
        }
    }
}
