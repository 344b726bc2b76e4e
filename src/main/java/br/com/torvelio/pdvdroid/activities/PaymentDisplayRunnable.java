/*
 * On the UI thread, shows one collected Pix charge, its QR code image and its value in the detail
 * text, then sets a payment deadline and schedules the first status check five seconds later
 * through the activity's dismiss handler. A true running flag on the activity makes it do nothing.
 */
package br.com.torvelio.pdvdroid.activities;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.sync.AppUtils;
import app.sync.PixTransaction;
import app.sync.PosSession;
import app.sync.ReceiptTemplate;
import app.sync.ViewUtils;

class PaymentDisplayRunnable implements Runnable {                                                                                                                          //payments detection
    final PaymentPollThread pollThread;
    final Bitmap qrBitmap;
    final PixTransaction pixCharge;

    PaymentDisplayRunnable(PaymentPollThread thread, Bitmap bitmap, PixTransaction charge) {
        this.pollThread = thread;
        qrBitmap = bitmap;
        pixCharge = charge;
    }

    public void run() {
        if (pollThread.listener.activity.running) {
            return;
        } else {
            if (pollThread.listener.activity.infoIcon != null && qrBitmap != null) {
                // Scaled to 500 by 500 pixels without filtering; a null bitmap leaves the icon
                // untouched.
                pollThread.listener.activity.infoIcon.setImageBitmap(Bitmap.createScaledBitmap(qrBitmap, 500, 500, false));
            }

            if (pollThread.listener.activity.infoDetail != null) {
                ReceiptTemplate template = new ReceiptTemplate();
                String value = AppUtils.formatDecimal(pixCharge.getValue(), PosSession.getInstance(pollThread.listener.activity).getValueDecimalPlaces());
                // The {VALUE} placeholder in the current text becomes the charge value at the
                // session's decimal places; once replaced, later runs find nothing to change.
                template.setPlaceholder("{VALUE}", value);
                String text = ViewUtils.applyReplacements(pollThread.listener.activity.infoDetail.getText().toString(), template);
                pollThread.listener.activity.infoDetail.setText(text);
            }

            long time = System.currentTimeMillis();
            long timeout = ViewUtils.getTimeoutMillis(MainActivity.settings, "WaitPaymentDialog");
            // A configured timeout of 0 means the default of 60000 ms, so the deadline becomes now
            // plus one minute.
            if (timeout == 0) {
                timeout = 60000;
            }
            pollThread.listener.activity.lastSyncTime = time + timeout;
            pollThread.listener.activity.dismissHandler = new Handler(Looper.getMainLooper());
            pollThread.listener.activity.dismissRunnable = new PaymentPollStarterRunnable(this);
            // The starter runnable is stored on the activity, so each status result can reschedule
            // it on this handler every 5000 ms until the deadline.
            pollThread.listener.activity.dismissHandler.postDelayed(pollThread.listener.activity.dismissRunnable, 5000);
        }
    }
}
