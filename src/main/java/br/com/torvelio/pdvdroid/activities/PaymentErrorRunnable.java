/*
 * Shows the activity's error dialog with an empty message when a Pix status check throws, unless
 * payment detection has been aborted meanwhile.
 */
package br.com.torvelio.pdvdroid.activities;

class PaymentErrorRunnable implements Runnable {
    final PaymentStatusPollRunnable pollRunnable;

    PaymentErrorRunnable(PaymentStatusPollRunnable pollRunnable) {
        this.pollRunnable = pollRunnable;
    }

    public void run() {
        if (!this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.running) {
            this.pollRunnable.starterRunnable.displayRunnable.pollThread.listener.activity.showErrorDialog("");
        }
    }
}
