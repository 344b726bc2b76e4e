/*
 * After a successful TEF payment, closes the info dialog and advances the pending-payment queue on
 * the UI thread, the same steps PollResultRunnable takes for a paid Pix result.
 */
package app.pos.ui;

import app.sync.PendingPayment;

class ShowNextPendingRunnable implements Runnable {

    private final PaymentPollThread pollThread;

    ShowNextPendingRunnable(PaymentPollThread pollThread) {
        this.pollThread = pollThread;
    }

    public void run() {
        if (pollThread.listener.dialog.getActivity() == null) return;
        if (pollThread.listener.dialog.infoDialog != null && pollThread.listener.dialog.infoDialog.isShowing()) {
            pollThread.listener.dialog.infoDialog.dismiss();
        }
        // The head is read then removed, so the list given to showInfoDialog excludes it; an empty
        // queue shows the OK dialog instead.
        if (pollThread.listener.pendingPayments.size() > 0) {
            String valueStr = ((PendingPayment) pollThread.listener.pendingPayments.get(0)).getId();
            double value = ((PendingPayment) pollThread.listener.pendingPayments.get(0)).getAmount();
            boolean paymentToCancel = ((PendingPayment) pollThread.listener.pendingPayments.get(0)).isPix();
            boolean paymentToConfirm = ((PendingPayment) pollThread.listener.pendingPayments.get(0)).isCard();
            // For example id 7 yields the tag WaitPaymentDialog7.
            String valueTag = String.format("%s%s", "WaitPaymentDialog", valueStr);
            pollThread.listener.pendingPayments.remove(0);
            pollThread.listener.dialog.showInfoDialog(
                    valueTag, value, pollThread.listener.pendingPayments, paymentToCancel, paymentToConfirm);
        } else {
            pollThread.listener.dialog.showOkDialog();
        }
    }
}
