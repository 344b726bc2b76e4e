/*
 * Starts the payment work only once the wait dialog is on screen: onShow builds a
 * SelfCheckoutPaymentPollThread around this listener, keeps it in the activity's worker field and
 * starts it. The thread and the runnables it posts read the activity, the two payment-type flags
 * and the pending list back through this listener, so every later step sees the same activity and
 * the same list object.
 */
package br.com.torvelio.pdvdroid.activities;

import android.content.DialogInterface;

import java.util.ArrayList;

class DialogShowListener implements DialogInterface.OnShowListener
{
    final WaitPaymentActivity activity;
    final boolean pixEnabled;
    final ArrayList pendingPayments;
    final boolean cardEnabled;

    DialogShowListener(WaitPaymentActivity activity, boolean pixEnabled, ArrayList pendingPayments, boolean cardEnabled)
    {
        this.activity = activity;
        this.pixEnabled = pixEnabled;
        this.pendingPayments = pendingPayments;
        this.cardEnabled = cardEnabled;
    }

    @Override
    public void onShow(DialogInterface dialog)
    {
        activity.worker = new SelfCheckoutPaymentPollThread(this);
        activity.worker.start();
    }
}
