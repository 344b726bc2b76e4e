/*
 * Displays one collected Pix transaction on the UI thread and arms confirmation polling. It shows
 * the QR image, fills the value placeholder, stores an absolute deadline in lastRefreshTime and
 * posts a SchedulePollRunnable after 5 s, which PollResultRunnable later reposts until the
 * deadline passes.
 */
package app.pos.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.sync.AppUtils;
import app.sync.PixTransaction;
import app.sync.PosSession;
import app.sync.ReceiptTemplate;
import app.sync.ViewUtils;

class ShowPaymentRunnable implements Runnable {

    final PaymentPollThread pollThread;
    final Bitmap bitmap;
    final PixTransaction pixTransaction;

    ShowPaymentRunnable(PaymentPollThread pollThread, Bitmap bitmap, PixTransaction pixTransaction) {
        this.pollThread = pollThread;
        this.bitmap = bitmap;
        this.pixTransaction = pixTransaction;
    }

    public void run() {
        if (pollThread.listener.dialog.dismissed == true || pollThread.listener.dialog.getActivity() == null) return;

        if (pollThread.listener.dialog.infoIcon != null && bitmap != null) {
            // Scaled to 500 by 500 pixels without filtering.
            pollThread.listener.dialog.infoIcon.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 500, 500, false));
        }
        if (pollThread.listener.dialog.infoMessage != null) {
            ReceiptTemplate template = new ReceiptTemplate();
            // The value is formatted with the session's configured decimal places before replacing
            // {VALUE}.
            template.setPlaceholder("{VALUE}", AppUtils.formatDecimal(pixTransaction.getValue(), PosSession.getInstance(pollThread.listener.dialog.getActivity()).getValueDecimalPlaces()));
            pollThread.listener.dialog.infoMessage.setText(ViewUtils.applyReplacements(pollThread.listener.dialog.infoMessage.getText().toString(), template));
        }

        long newRefreshTime = System.currentTimeMillis();
        long refreshTimeMillis = ViewUtils.getTimeoutMillis(PosDialogFragment.settings, "WaitPaymentDialog");
        // A configured timeout of 0 falls back to 60 s, so the deadline becomes now plus 60000 ms.
        if (refreshTimeMillis == 0) {
            refreshTimeMillis = 60 * 1000; // 1min
        }
        pollThread.listener.dialog.lastRefreshTime = newRefreshTime + refreshTimeMillis;
        // Each call replaces the handler and pendingTask, so with several transactions these
        // dialog fields refer to the last one shown.
        pollThread.listener.dialog.uiHandler = new Handler(Looper.getMainLooper());
        pollThread.listener.dialog.pendingTask = new SchedulePollRunnable(this);
        pollThread.listener.dialog.uiHandler.postDelayed(pollThread.listener.dialog.pendingTask, 5000);
    }
}
