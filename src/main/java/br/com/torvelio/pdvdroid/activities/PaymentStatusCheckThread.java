/*
 * Asks the payment processor, off the UI thread, whether the Pix transaction held by the display
 * runnable has been paid. It hands the answer to PaymentResultRunnable on the UI thread. A thrown
 * exception is logged and turned into a SelfCheckoutPaymentErrorRunnable instead.
 */
package br.com.torvelio.pdvdroid.activities;

import app.sync.PaymentProcessor;

class PaymentStatusCheckThread implements Runnable
{
    final PaymentStatusThreadStarter starter;

    PaymentStatusCheckThread(PaymentStatusThreadStarter starter)
    {
        this.starter = starter;
    }

    @Override
    public void run()
    {
        if (starter.display.pollThread.listener.activity.infoDismissed)
        {
            return;
        }

        try
        {
            boolean confirmed = PaymentProcessor.getInstance(starter.display.pollThread.listener.activity).confirmPixPayment(starter.display.pix.getLocalId(), starter.display.pix.getValue(), starter.display.pix.getIdPixTransaction());

            // confirmPixPayment may take a while, so dismissal is checked again before any result
            // is posted.
            if (starter.display.pollThread.listener.activity.infoDismissed)
            {
                return;
            }

            starter.display.pollThread.listener.activity.runOnUiThread(new PaymentResultRunnable(this, confirmed));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            // Once the dialog is dismissed, neither a result nor an error is posted. This also
            // ends the polling loop, since only PaymentResultRunnable reposts the timer.
            if (!starter.display.pollThread.listener.activity.infoDismissed)
            {
                starter.display.pollThread.listener.activity.runOnUiThread(new SelfCheckoutPaymentErrorRunnable(this));
            }
        }
    }
}
