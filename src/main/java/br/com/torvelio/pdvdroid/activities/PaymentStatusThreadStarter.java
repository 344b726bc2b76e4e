/*
 * Runs on the main looper each time the 5-second timer fires. Unless the dialog was dismissed, it
 * starts a new thread running PaymentStatusCheckThread, so the status call never blocks the UI
 * thread.
 */
package br.com.torvelio.pdvdroid.activities;

class PaymentStatusThreadStarter implements Runnable
{
    final SelfCheckoutPaymentDisplayRunnable display;

    PaymentStatusThreadStarter(SelfCheckoutPaymentDisplayRunnable display)
    {
        this.display = display;
    }

    @Override
    public void run()
    {
        if (display.pollThread.listener.activity.infoDismissed)
        {
            return;
        }

        Thread thread = new Thread(new PaymentStatusCheckThread(this));
        thread.start();
    }
}
