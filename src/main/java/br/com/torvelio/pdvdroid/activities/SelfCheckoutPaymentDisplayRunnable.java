/*
 * Shows one Pix charge in the wait dialog and starts its status polling, all on the UI thread. It
 * puts the QR image into infoIcon, fills the {VALUE} placeholder of infoText with the formatted
 * amount and stores the deadline in the activity's lastTapTime. It then posts a
 * PaymentStatusThreadStarter on a main-looper Handler, to run 5 seconds later. The handler and
 * runnable are kept on the activity so PaymentResultRunnable can repost the same starter.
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

class SelfCheckoutPaymentDisplayRunnable implements Runnable
{
    final SelfCheckoutPaymentPollThread pollThread;
    final Bitmap bitmap;
    final PixTransaction pix;

    SelfCheckoutPaymentDisplayRunnable(SelfCheckoutPaymentPollThread pollThread, Bitmap bitmap, PixTransaction pix)
    {
        this.pollThread = pollThread;
        this.bitmap = bitmap;
        this.pix = pix;
    }

    @Override
    public void run()
    {
        if (pollThread.listener.activity.infoDismissed)
        {
            return;
        }

        if (pollThread.listener.activity.infoIcon != null && bitmap != null)
        {
            // The QR image is scaled to a fixed 500 by 500 pixels without filtering. A null
            // bitmap, from missing or undecodable QR bytes, leaves the icon unchanged.
            pollThread.listener.activity.infoIcon.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 500, 500, false));
        }

        if (pollThread.listener.activity.infoText != null)
        {
            ReceiptTemplate template = new ReceiptTemplate();
            // The amount is formatted with the session's number of value decimal places. It then
            // replaces {VALUE} in the text already shown.
            template.setPlaceholder("{VALUE}", AppUtils.formatDecimal(pix.getValue(), PosSession.getInstance(pollThread.listener.activity).getValueDecimalPlaces()));

            String data = pollThread.listener.activity.infoText.getText().toString();
            data = ViewUtils.applyReplacements(data, template);
            pollThread.listener.activity.infoText.setText(data);
        }

        long currentTime = System.currentTimeMillis();
        long timeout = ViewUtils.getTimeoutMillis(PosSession.getInstance(pollThread.listener.activity).getSettings(), "WaitPaymentDialog");
        // A timeout of 0 is replaced by 60000 ms. For example, a start at t = 1,000,000 ms gives a
        // deadline of 1,060,000. That allows at most about twelve checks at 5-second spacing
        // before the deadline passes.
        if (timeout == 0)
        {
            timeout = 60000;
        }
        pollThread.listener.activity.lastTapTime = currentTime + timeout;

        // Check the payment status every 5 seconds until the deadline above
        pollThread.listener.activity.timeoutHandler = new Handler(Looper.getMainLooper());
        pollThread.listener.activity.timeoutRunnable = new PaymentStatusThreadStarter(this);
        pollThread.listener.activity.timeoutHandler.postDelayed(pollThread.listener.activity.timeoutRunnable, 5000);
    }
}
