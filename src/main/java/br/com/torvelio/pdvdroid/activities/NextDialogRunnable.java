/*
 * Runs on the UI thread after a card payment succeeds and moves the flow on: it closes the wait
 * dialog if it is still showing, then opens the wait dialog for the next queued payment or, when
 * the queue is empty, shows the activity's OK dialog.
 */
package br.com.torvelio.pdvdroid.activities;

import app.sync.PendingPayment;

class NextDialogRunnable implements Runnable
{
    final SelfCheckoutPaymentPollThread poll;

    NextDialogRunnable(SelfCheckoutPaymentPollThread poll)
    {
        this.poll = poll;
    }

    @Override
    public void run()
    {
        if ((poll.listener.activity.infoDialog != null) && (poll.listener.activity.infoDialog.isShowing()))
        {
            poll.listener.activity.infoDialog.dismiss();
        }

        if (poll.listener.pendingPayments.size() > 0)
        {
            // The head of the raw list is cast to PendingPayment, so any other element type would
            // throw ClassCastException here.
            String id = ((PendingPayment) poll.listener.pendingPayments.get(0)).getId();
            double amount = ((PendingPayment) poll.listener.pendingPayments.get(0)).getAmount();
            boolean isPix = ((PendingPayment) poll.listener.pendingPayments.get(0)).isPix();
            boolean isCard = ((PendingPayment) poll.listener.pendingPayments.get(0)).isCard();
            // The dialog tag is the prefix followed by the payment id; for example, id "17" gives
            // "WaitPaymentDialog17".
            String dialog = String.format("%s%s", "WaitPaymentDialog", id);

            // The head is removed before showInfoDialog, so the list handed on no longer contains
            // the payment now being shown.
            poll.listener.pendingPayments.remove(0);
            poll.listener.activity.showInfoDialog(dialog, amount, poll.listener.pendingPayments, isPix, isCard);
        }

        else
        {
            poll.listener.activity.showOkDialog();
        }
    }
}
