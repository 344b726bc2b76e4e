/*
 * Fired by the main-thread handler after each delay; starts a fresh thread per check so the
 * blocking confirmation call stays off the UI thread.
 */
package app.pos.ui;

class SchedulePollRunnable implements Runnable {

    final ShowPaymentRunnable showPayment;

    SchedulePollRunnable(ShowPaymentRunnable showpayment) {
        this.showPayment = showpayment;
    }

    public void run() {
        if (showPayment.pollThread.listener.dialog.dismissed == true || showPayment.pollThread.listener.dialog.getActivity() == null) return;
        new Thread(new PollCheckRunnable(this)).start();
    }
}
