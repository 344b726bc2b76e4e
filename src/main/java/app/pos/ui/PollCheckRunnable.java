/*
 * Runs on a plain background thread started by SchedulePollRunnable and asks PaymentProcessor
 * whether the displayed Pix transaction is confirmed, passing its local id, value and Pix id. The
 * boolean answer goes to PollResultRunnable on the UI thread; an exception goes to
 * PollErrorRunnable instead, which ends polling.
 */
package app.pos.ui;

import app.sync.PaymentProcessor;

class PollCheckRunnable implements Runnable {

    /**
     * Link back to the ShowPaymentRunnable holding the transaction and the poll thread.
     */
    final SchedulePollRunnable schedule;

    PollCheckRunnable(SchedulePollRunnable schedule) {
        this.schedule = schedule;
    }

    public void run() {
        if (schedule.showPayment.pollThread.listener.dialog.dismissed == true || schedule.showPayment.pollThread.listener.dialog.getActivity() == null) return;

        try {
            final boolean checkResult = PaymentProcessor.getInstance(schedule.showPayment.pollThread.listener.dialog.getActivity()).confirmPixPayment(
                    schedule.showPayment.pixTransaction.getLocalId(), schedule.showPayment.pixTransaction.getValue(), schedule.showPayment.pixTransaction.getIdPixTransaction());
            // Rechecked because confirmPixPayment may block while the dialog is closed.
            if (schedule.showPayment.pollThread.listener.dialog.dismissed == true || schedule.showPayment.pollThread.listener.dialog.getActivity() == null) return;
            schedule.showPayment.pollThread.listener.dialog.getActivity().runOnUiThread(new PollResultRunnable(this, checkResult));
        } catch (Exception e) {
            e.printStackTrace();
            if (schedule.showPayment.pollThread.listener.dialog.dismissed == false && schedule.showPayment.pollThread.listener.dialog.getActivity() != null) {
                schedule.showPayment.pollThread.listener.dialog.getActivity().runOnUiThread(new PollErrorRunnable(this));
            }
        }
    }
}
