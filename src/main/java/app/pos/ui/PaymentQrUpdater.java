/*
 * Runs on the main thread for one PIX transaction. It puts the QR image and the formatted value
 * into the fragment's views, stores the payment deadline in lastRefreshTime, and starts the
 * five-second polling cycle through a Handler on the main looper. The Handler and delayedTask are
 * stored on the fragment so that PaymentResultUpdater can repost the same ticker while the
 * deadline has not passed.
 */
package app.pos.ui;

import android.graphics.Bitmap;

import app.sync.AppUtils;
import app.sync.ViewUtils;
import app.sync.PixTransaction;
import app.sync.PosSession;
import app.sync.ReceiptTemplate;

/**
 * Shows the PIX QR code and the formatted value in the fragment's information views on the main thread, sets the wait deadline
 * and schedules the first {@link PaymentTimeoutTicker} that checks for payment confirmation.
 */
class PaymentQrUpdater implements Runnable {
    final PaymentLoadThread loadThread;
    final Bitmap qrBitmap;
    final PixTransaction pixTransaction;

    PaymentQrUpdater(PaymentLoadThread loadThread, Bitmap qrBitmap, PixTransaction pixTransaction) {
        this.loadThread = loadThread;
        this.qrBitmap = qrBitmap;
        this.pixTransaction = pixTransaction;
    }

    @Override
    public void run() {
        if (this.loadThread.listener.fragment.dismissedFlag || this.loadThread.listener.fragment.getActivity() == null) {
            return;
        }

        if (this.loadThread.listener.fragment.informationImage != null && qrBitmap != null) {
            // Scales the image to 500 by 500 pixels without filtering, whatever its decoded size.
            this.loadThread.listener.fragment.informationImage.setImageBitmap(Bitmap.createScaledBitmap(qrBitmap, 500, 500, false));
        }

        if (this.loadThread.listener.fragment.informationText != null) {
            ReceiptTemplate template = new ReceiptTemplate();

            template.setPlaceholder("{VALUE}", AppUtils.formatDecimal(pixTransaction.getValue(), PosSession.getInstance(this.loadThread.listener.fragment.getActivity()).getValueDecimalPlaces()));
            // The {VALUE} placeholder is replaced in the view's current text, so that text must
            // already contain it for the amount to appear.
            this.loadThread.listener.fragment.informationText.setText(ViewUtils.applyReplacements(this.loadThread.listener.fragment.informationText.getText().toString(), template));
        }

        // Wait time configured for the dialog, 60 seconds when none is set
        long tmpCurrent = System.currentTimeMillis();
        long tmpTimeout = ViewUtils.getTimeoutMillis(SaleFragment.settings, "WaitPaymentDialog");
        if (tmpTimeout == 0) tmpTimeout = 60000;
        // Example: at time 1,000,000 ms with no configured wait, the deadline becomes 1,060,000
        // ms.
        this.loadThread.listener.fragment.lastRefreshTime = tmpCurrent + tmpTimeout;

        this.loadThread.listener.fragment.handler = new android.os.Handler(android.os.Looper.getMainLooper());
        this.loadThread.listener.fragment.delayedTask = new PaymentTimeoutTicker(this);
        // The first confirmation check runs 5000 ms after the QR code is shown.
        this.loadThread.listener.fragment.handler.postDelayed(this.loadThread.listener.fragment.delayedTask, 5000);
    }
}
