/*
 * Background thread started when the wait dialog shows; it begins one payment attempt by Pix or by
 * card. With Pix enabled and configured, it collects the Pix charges and hands each one, with its
 * decoded QR image, to SelfCheckoutPaymentDisplayRunnable. Otherwise, with card enabled, it runs
 * the pinpad payment. It posts NextDialogRunnable on success, ShowMessageRunnable on an exception,
 * or SelfCheckoutTefNotEnabledRunnable when the pinpad is not ready. All UI work goes through
 * runOnUiThread, and infoDismissed is checked between the slow steps.
 */
package br.com.torvelio.pdvdroid.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.sync.PaymentProcessor;
import app.sync.PixTransaction;

class SelfCheckoutPaymentPollThread extends Thread
{
    final DialogShowListener listener;

    SelfCheckoutPaymentPollThread(DialogShowListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        if (listener.activity.infoDismissed)
        {
            return;
        }

        // Pix takes precedence: when both flags are set and a Pix configuration exists, the card
        // path is not tried. With neither path available, the thread ends without posting
        // anything.
        if (listener.pixEnabled && PaymentProcessor.getInstance(listener.activity).hasPixConfig())
        {
            try
            {
                if (listener.activity.infoDismissed)
                {
                    return;
                }

                // collectPayments is called with -1, and each returned transaction is shown in
                // turn. The dismissal check inside the loop stops before anything is posted for a
                // dismissed dialog.
                for (PixTransaction pix : PaymentProcessor.getInstance(listener.activity).collectPayments(-1))
                {
                    if (listener.activity.infoDismissed)
                    {
                        return;
                    }

                    // The local id and transaction id are stored on the activity as
                    // pendingProductId and pendingOrderId. Each transaction in the loop overwrites
                    // them.
                    listener.activity.pendingProductId = pix.getLocalId();
                    listener.activity.pendingOrderId = pix.getIdPixTransaction();

                    Bitmap image = null;
                    // Only non-empty QR bytes are decoded. Otherwise image stays null, and the
                    // display runnable leaves the icon as it is.
                    if ((pix.getQrCode() != null) && (pix.getQrCode().length > 0))
                    {
                        image = BitmapFactory.decodeByteArray(pix.getQrCode(), 0, pix.getQrCode().length);
                    }

                    listener.activity.runOnUiThread(new SelfCheckoutPaymentDisplayRunnable(this, image, pix));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

                if (!listener.activity.infoDismissed)
                {
                    listener.activity.runOnUiThread(new ClearMessageRunnable(this));
                }
            }
        }
        else if (listener.cardEnabled)
        {
            if (PaymentProcessor.getInstance(listener.activity).isPinpadReady())
            {
                try
                {
                    // A false result posts nothing, so the dialog stays as it is.
                    if (PaymentProcessor.getInstance(listener.activity).processPayment())
                    {
                        listener.activity.runOnUiThread(new NextDialogRunnable(this));
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // The exception message is passed on unchanged, even when null.
                    // ShowMessageRunnable uses it only to recognise "ABORT".
                    String data = e.getMessage();
                    listener.activity.runOnUiThread(new ShowMessageRunnable(this, data));
                }
            }
            else
            {
                listener.activity.runOnUiThread(new SelfCheckoutTefNotEnabledRunnable(this));
            }
        }
    }
}
