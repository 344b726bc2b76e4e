/*
 * Shows the activity's error dialog with an empty message after Pix collection throws, unless
 * detection has been aborted.
 */
package br.com.torvelio.pdvdroid.activities;

class ResetMessageRunnable implements Runnable {
    final PaymentPollThread pollThread;

    ResetMessageRunnable(PaymentPollThread pollThread) {
        this.pollThread = pollThread;
    }

    public void run() {
        if (!this.pollThread.listener.activity.running) {
            this.pollThread.listener.activity.showErrorDialog("");
        }
    }
}
