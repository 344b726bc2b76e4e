/*
 * Posted to the UI thread by SelfCheckoutPaymentPollThread when collecting Pix payments throws;
 * unless the wait dialog was already dismissed, it opens the activity's error dialog.
 */
package br.com.torvelio.pdvdroid.activities;

class ClearMessageRunnable implements Runnable
{
    final SelfCheckoutPaymentPollThread poll;

    ClearMessageRunnable(SelfCheckoutPaymentPollThread poll)
    {
        this.poll = poll;
    }

    @Override
    public void run()
    {
        if (!poll.listener.activity.infoDismissed)
        {
            poll.listener.activity.showErrorDialog("");
        }
    }
}
