/*
 * Applies one Pix confirmation result on the UI thread and decides whether polling continues. A
 * paid result closes the info dialog and shows either the next pending payment or the OK dialog.
 * An unpaid result before the deadline reposts pendingTask after 5 s, restarting the
 * SchedulePollRunnable to PollCheckRunnable to PollResultRunnable cycle. Past the deadline it
 * shows a timeout toast and error dialog, ending the cycle.
 */
package app.pos.ui;

import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;

import app.sync.PendingPayment;
import app.sync.ViewUtils;

class PollResultRunnable implements Runnable {

    private final PollCheckRunnable pollCheck;
    private final boolean paid;

    PollResultRunnable(PollCheckRunnable pollCheck, boolean paid) {
        this.pollCheck = pollCheck;
        this.paid = paid;
    }

    public void run() {
        if (pollCheck.schedule.showPayment.pollThread.listener.dialog.dismissed == true ||
                pollCheck.schedule.showPayment.pollThread.listener.dialog.getActivity() == null) return;

        if (paid) {
            if (pollCheck.schedule.showPayment.pollThread.listener.dialog.infoDialog != null &&
                    pollCheck.schedule.showPayment.pollThread.listener.dialog.infoDialog.isShowing()) {
                pollCheck.schedule.showPayment.pollThread.listener.dialog.infoDialog.dismiss();
            }
            // The queue is consumed from the front: with three queued, the first is read and
            // removed, and the remaining two go to showInfoDialog.
            if (pollCheck.schedule.showPayment.pollThread.listener.pendingPayments.size() > 0) {
                String valueStr = ((PendingPayment) pollCheck.schedule.showPayment.pollThread.listener.pendingPayments.get(0)).getId();
                double value = ((PendingPayment) pollCheck.schedule.showPayment.pollThread.listener.pendingPayments.get(0)).getAmount();
                // isPix feeds the cancel flag and isCard the confirm flag of showInfoDialog.
                boolean paymentToCancel = ((PendingPayment) pollCheck.schedule.showPayment.pollThread.listener.pendingPayments.get(0)).isPix();
                boolean paymentToConfirm = ((PendingPayment) pollCheck.schedule.showPayment.pollThread.listener.pendingPayments.get(0)).isCard();
                // The tag is the literal prefix followed by the id, e.g. id 42 gives
                // WaitPaymentDialog42.
                String valueTag = String.format("%s%s", "WaitPaymentDialog", valueStr);
                // Removed after all fields are read and before showInfoDialog, so the list handed
                // over no longer contains this payment.
                pollCheck.schedule.showPayment.pollThread.listener.pendingPayments.remove(0);
                pollCheck.schedule.showPayment.pollThread.listener.dialog.showInfoDialog(
                        valueTag, value, pollCheck.schedule.showPayment.pollThread.listener.pendingPayments, paymentToCancel, paymentToConfirm);
            } else {
                pollCheck.schedule.showPayment.pollThread.listener.dialog.showOkDialog();
            }
        } else if (System.currentTimeMillis() < pollCheck.schedule.showPayment.pollThread.listener.dialog.lastRefreshTime) {
            if (pollCheck.schedule.showPayment.pollThread.listener.dialog.dismissed == false && pollCheck.schedule.showPayment.pollThread.listener.dialog.uiHandler != null) {
                // If uiHandler is null nothing is posted, so polling stops without a timeout
                // message.
                pollCheck.schedule.showPayment.pollThread.listener.dialog.uiHandler.postDelayed(pollCheck.schedule.showPayment.pollThread.listener.dialog.pendingTask, 5000);
            }
        } else {
            // Payment attempt timed out dismiss dialog
            if (pollCheck.schedule.showPayment.pollThread.listener.dialog.infoDialog != null &&
                    pollCheck.schedule.showPayment.pollThread.listener.dialog.infoDialog.isShowing()) {
                pollCheck.schedule.showPayment.pollThread.listener.dialog.infoDialog.dismiss();
            }
            ViewUtils.showToast(pollCheck.schedule.showPayment.pollThread.listener.dialog.getActivity(), pollCheck.schedule.showPayment.pollThread.listener.dialog.getString(R.string.PixPaymentTimeoutError), Toast.LENGTH_SHORT);
            pollCheck.schedule.showPayment.pollThread.listener.dialog.showErrorDialog(pollCheck.schedule.showPayment.pollThread.listener.dialog.getString(R.string.PixPaymentTimeoutError));
        }
    }
}
