/*
 * Handles the answer of one Pix status check on the UI thread. A confirmed payment closes the wait
 * dialog and advances to the next queued payment or to the OK dialog, the same step
 * NextDialogRunnable takes for cards. An unconfirmed one has two outcomes. While the deadline in
 * the activity's lastTapTime has not passed, the next check is scheduled 5 seconds later.
 * Otherwise the wait ends with a timeout toast and an error dialog. The activity is reached
 * through the chain checker, starter, display, pollThread, listener.
 */
package br.com.torvelio.pdvdroid.activities;

import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;

import app.sync.PendingPayment;
import app.sync.ViewUtils;

class PaymentResultRunnable implements Runnable
{
    final PaymentStatusCheckThread checker;
    final boolean confirmed;

    PaymentResultRunnable(PaymentStatusCheckThread checker, boolean confirmed)
    {
        this.checker = checker;
        this.confirmed = confirmed;
    }

    @Override
    public void run()
    {
        // The check ran on a background thread, so the user may have dismissed the dialog in the
        // meantime. Stopping here keeps a dismissed flow from showing new dialogs or scheduling
        // further checks.
        if (checker.starter.display.pollThread.listener.activity.infoDismissed)
        {
            return;
        }

        if (confirmed)
        {
            if ((checker.starter.display.pollThread.listener.activity.infoDialog != null) && (checker.starter.display.pollThread.listener.activity.infoDialog.isShowing()))
            {
                checker.starter.display.pollThread.listener.activity.infoDialog.dismiss();
            }

            // This is the same step as in NextDialogRunnable: the head of the pending list is read
            // and removed, and its wait dialog is shown with the rest of the list. An empty list
            // ends in the OK dialog.
            if (checker.starter.display.pollThread.listener.pendingPayments.size() > 0)
            {
                String id = ((PendingPayment) checker.starter.display.pollThread.listener.pendingPayments.get(0)).getId();
                double amount = ((PendingPayment) checker.starter.display.pollThread.listener.pendingPayments.get(0)).getAmount();
                boolean isPix = ((PendingPayment) checker.starter.display.pollThread.listener.pendingPayments.get(0)).isPix();
                boolean isCard = ((PendingPayment) checker.starter.display.pollThread.listener.pendingPayments.get(0)).isCard();
                String dialog = String.format("%s%s", "WaitPaymentDialog", id);

                checker.starter.display.pollThread.listener.pendingPayments.remove(0);
                checker.starter.display.pollThread.listener.activity.showInfoDialog(dialog, amount, checker.starter.display.pollThread.listener.pendingPayments, isPix, isCard);
            }

            else
            {
                checker.starter.display.pollThread.listener.activity.showOkDialog();
            }
        }

        else
        {
            // lastTapTime holds the deadline set by SelfCheckoutPaymentDisplayRunnable, which is
            // the start time plus the dialog timeout. For example, with the 60000 ms default and a
            // start at t, a check answered at t + 40000 falls before it and reposts. One answered
            // at t + 61000 falls after it and times out.
            if (System.currentTimeMillis() < checker.starter.display.pollThread.listener.activity.lastTapTime)
            {
                if (!checker.starter.display.pollThread.listener.activity.infoDismissed)
                {
                    if (checker.starter.display.pollThread.listener.activity.timeoutHandler != null)
                    {
                        // Reposting the same PaymentStatusThreadStarter keeps the loop going:
                        // starter, new check thread, this runnable, and again until confirmation,
                        // dismissal or the deadline. A null handler ends the loop without an error
                        // dialog.
                        checker.starter.display.pollThread.listener.activity.timeoutHandler.postDelayed(checker.starter.display.pollThread.listener.activity.timeoutRunnable, 5000);
                    }
                }
            }
            else
            {
                // On timeout the wait dialog is closed first. The same timeout text is then shown
                // both as a short toast and in the error dialog.
                if ((checker.starter.display.pollThread.listener.activity.infoDialog != null) && (checker.starter.display.pollThread.listener.activity.infoDialog.isShowing()))
                {
                    checker.starter.display.pollThread.listener.activity.infoDialog.dismiss();
                }

                ViewUtils.showToast(checker.starter.display.pollThread.listener.activity, checker.starter.display.pollThread.listener.activity.getString(R.string.PixPaymentTimeoutError), Toast.LENGTH_SHORT);
                checker.starter.display.pollThread.listener.activity.showErrorDialog(checker.starter.display.pollThread.listener.activity.getString(R.string.PixPaymentTimeoutError));
            }
        }
    }
}
