/*
 * Posted on the main looper each polling round; unless detection is aborted, it starts a new
 * background thread for one Pix status check, so the check does not run on the UI thread.
 */
package br.com.torvelio.pdvdroid.activities;

class PaymentPollStarterRunnable implements Runnable {                                                                                                                      //payments detection
    final PaymentDisplayRunnable displayRunnable;

    PaymentPollStarterRunnable(PaymentDisplayRunnable displayRunnable) {
        this.displayRunnable = displayRunnable;
    }

    public void run() {
        if (this.displayRunnable.pollThread.listener.activity.running) {
            return;
        } else {
            new Thread(new PaymentStatusPollRunnable(this)).start();
        }
    }
}
