/*
 * Posted to the UI thread when card payment processing throws, it shows the activity's error
 * dialog with an empty message unless the exception message is exactly ABORT.
 */
package br.com.torvelio.pdvdroid.activities;

class AbortCheckRunnable implements Runnable {
    final PaymentPollThread pollThread;
    final String message;

    AbortCheckRunnable(PaymentPollThread pollThread, String message) {
        this.pollThread = pollThread;
        this.message = message;
    }

    public void run() {
        if (this.message == null || !this.message.equals("ABORT")) {
            this.pollThread.listener.activity.showErrorDialog("");
        }
    }
}
