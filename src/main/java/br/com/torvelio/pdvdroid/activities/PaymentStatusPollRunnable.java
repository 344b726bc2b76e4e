/*
 * Runs one Pix status check on a background thread, asking the payment processor to confirm the
 * displayed charge by its local id, value and Pix transaction id, then hands the result to
 * PaymentStatusUiRunnable on the UI thread; an exception leads to PaymentErrorRunnable instead.
 */
package br.com.torvelio.pdvdroid.activities;

import app.sync.PaymentProcessor;

class PaymentStatusPollRunnable implements Runnable {
    final PaymentPollStarterRunnable starterRunnable;

    PaymentStatusPollRunnable(PaymentPollStarterRunnable starterRunnable) {
        this.starterRunnable = starterRunnable;
    }

    public void run() {
        if (this.starterRunnable.displayRunnable.pollThread.listener.activity.running) {//payment detection aborted
            return;
        } else {
            try {
                boolean confirmed = PaymentProcessor.getInstance(this.starterRunnable.displayRunnable.pollThread.listener.activity).confirmPixPayment(
                        this.starterRunnable.displayRunnable.pixCharge.getLocalId(),
                        this.starterRunnable.displayRunnable.pixCharge.getValue(),
                        this.starterRunnable.displayRunnable.pixCharge.getIdPixTransaction());

                // Checked again after the confirmation call, since detection can be aborted while
                // it runs, and then no UI update follows.
                if (this.starterRunnable.displayRunnable.pollThread.listener.activity.running) {
                    return;
                }

                this.starterRunnable.displayRunnable.pollThread.listener.activity.runOnUiThread(new PaymentStatusUiRunnable(this, confirmed));
            } catch (Exception ex) {
                ex.printStackTrace();
                if (!this.starterRunnable.displayRunnable.pollThread.listener.activity.running) {//payment detection aborted
                    this.starterRunnable.displayRunnable.pollThread.listener.activity.runOnUiThread(new PaymentErrorRunnable(this));
                }
            }
        }
    }
}
