/*
 * Background worker started when the payment dialog shows, which either collects Pix charges or
 * processes a card payment and hands each result to the UI thread through a small runnable. Pix is
 * tried first when the listener asks for it and Pix is configured; otherwise card processing runs
 * only if requested. The activity's running flag is checked before and during the work, and a true
 * value stops it without further UI updates.
 */
package br.com.torvelio.pdvdroid.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.sync.PaymentProcessor;
import app.sync.PixTransaction;

class PaymentPollThread extends Thread {
    final PaymentDialogShowListener listener;

    PaymentPollThread(PaymentDialogShowListener paymentDialogShowListener) {
        this.listener = paymentDialogShowListener;
    }

    public void run() {
        if (listener.activity.running) {
            return;
        } else if (listener.showPixCharges && PaymentProcessor.getInstance(listener.activity).hasPixConfig()) {
            try {
                if (listener.activity.running) {
                    return;
                }
                // A display runnable is posted per collected charge; lastSaleId and lastItemId are
                // overwritten each time, so after the loop they hold the last charge's ids.
                for (final PixTransaction charge : PaymentProcessor.getInstance(listener.activity).collectPayments(-1)) {
                    if (listener.activity.running) {
                        return;
                    }
                    listener.activity.lastSaleId = charge.getLocalId();
                    listener.activity.lastItemId = charge.getIdPixTransaction();

                    final Bitmap bitmap;
                    // A null or empty QR code gives a null bitmap, which PaymentDisplayRunnable
                    // skips.
                    if (charge.getQrCode() != null && charge.getQrCode().length > 0) {
                        bitmap = BitmapFactory.decodeByteArray(charge.getQrCode(), 0, charge.getQrCode().length);
                    } else {
                        bitmap = null;
                    }

                    listener.activity.runOnUiThread(new PaymentDisplayRunnable(this, bitmap, charge));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (!listener.activity.running) {
                    listener.activity.runOnUiThread(new ResetMessageRunnable(this));
                }
            }
        } else if (listener.processPayment) {
            if (PaymentProcessor.getInstance(listener.activity).isPinpadReady()) {
                try {
                    boolean paid = PaymentProcessor.getInstance(listener.activity).processPayment();
                    // A false result posts nothing, so the dialog stays as it is.
                    if (paid) {
                        listener.activity.runOnUiThread(new NextPaymentDialogRunnable(this));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    final String msg = ex.getMessage();
                    // The exception message goes to AbortCheckRunnable, which stays silent when it
                    // is ABORT.
                    listener.activity.runOnUiThread(new AbortCheckRunnable(this, msg));
                }
            } else {
                // Without a ready pinpad, only a toast is shown.
                listener.activity.runOnUiThread(new TefNotEnabledRunnable(this));
            }
        }
    }
}
