/*
 * Posted when a Pix status check throws. On the UI thread, and only while the wait dialog has not
 * been dismissed, it opens the activity's error dialog, which ends the polling loop.
 */
package br.com.torvelio.pdvdroid.activities;

class SelfCheckoutPaymentErrorRunnable implements Runnable
{
    final PaymentStatusCheckThread checker;

    SelfCheckoutPaymentErrorRunnable(PaymentStatusCheckThread checker)
    {
        this.checker = checker;
    }

    @Override
    public void run()
    {
        if (!checker.starter.display.pollThread.listener.activity.infoDismissed)
        {
            checker.starter.display.pollThread.listener.activity.showErrorDialog("");
        }
    }
}
