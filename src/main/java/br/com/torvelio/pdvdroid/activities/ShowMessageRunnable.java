/*
 * Opens the activity's error dialog after the card payment threw. An exception message of exactly
 * "ABORT" skips the dialog, while a null or any other message shows it.
 */
package br.com.torvelio.pdvdroid.activities;

class ShowMessageRunnable implements Runnable
{
    final SelfCheckoutPaymentPollThread poll;
    final String message;

    ShowMessageRunnable(SelfCheckoutPaymentPollThread poll, String message)
    {
        this.poll = poll;
        this.message = message;
    }

    @Override
    public void run()
    {
        if (message == null || !message.equals("ABORT"))
        {
            poll.listener.activity.showErrorDialog("");
        }
    }
}
