/*
 * Background work started when the payment dialog is shown, choosing the Pix or TEF path from the
 * listener's flags. For Pix it collects transactions, decodes each QR image off the UI thread and
 * hands it to ShowPaymentRunnable, which starts the confirmation polling. For TEF it checks the
 * pinpad, runs processPayment and posts ShowNextPendingRunnable, ShowErrorRunnable or
 * ShowTefNotEnabledRunnable. The dismissed flag and getActivity() are rechecked between steps
 * because the dialog can close while this thread blocks.
 */
package app.pos.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

import app.sync.PaymentProcessor;
import app.sync.PixTransaction;

class PaymentPollThread extends Thread {

    /**
     * Shared with every runnable created here; they reach the dialog and the pending-payment list
     * through it.
     */
    final PosPaymentDialogShowListener listener;

    PaymentPollThread(PosPaymentDialogShowListener listener) {
        this.listener = listener;
    }

    public void run() {
        if (listener.dialog.dismissed || listener.dialog.getActivity() == null) return;

        // Pix wins when both flags are set and a Pix configuration exists; TEF is tried only
        // otherwise.
        if (listener.pixEnabled && PaymentProcessor.getInstance(listener.dialog.getActivity()).hasPixConfig()) {
            try {
                if (listener.dialog.dismissed || listener.dialog.getActivity() == null) return;
                // Any exception from collection or decoding skips the remaining transactions and
                // lands in the catch below.
                ArrayList<PixTransaction> transactions = PaymentProcessor.getInstance(listener.dialog.getActivity()).collectPayments(-1);
                for (final PixTransaction transaction : transactions) {
                    if (listener.dialog.dismissed || listener.dialog.getActivity() == null) return;
                    // Each transaction overwrites these, so after the loop they hold the last
                    // transaction's ids.
                    listener.dialog.lastRecordId = transaction.getLocalId();
                    listener.dialog.lastRecordSeq = transaction.getIdPixTransaction();

                    Bitmap localBitmap = null;
                    // A null or empty QR code leaves bitmap null, and ShowPaymentRunnable then
                    // leaves the image unchanged.
                    if (transaction.getQrCode() != null && transaction.getQrCode().length > 0) {
                        localBitmap = BitmapFactory.decodeByteArray(transaction.getQrCode(), 0, transaction.getQrCode().length);
                    }
                    final Bitmap bitmap = localBitmap;

                    if (listener.dialog.getActivity() == null) return;
                    listener.dialog.getActivity().runOnUiThread(new ShowPaymentRunnable(this, bitmap, transaction));
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (!listener.dialog.dismissed && listener.dialog.getActivity() != null) {
                    listener.dialog.getActivity().runOnUiThread(new ClearStatusRunnable(this));
                }
            }
        } else if (listener.tefEnabled) {
            if (listener.dialog.getActivity() == null) return;

            if(PaymentProcessor.getInstance(listener.dialog.getActivity()).isPinpadReady()) {
                try {
                    if (listener.dialog.getActivity() == null) return;
                    if (PaymentProcessor.getInstance(listener.dialog.getActivity()).processPayment()) {
                        if (listener.dialog.getActivity() == null) return;
                        listener.dialog.getActivity().runOnUiThread(new ShowNextPendingRunnable(this));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener.dialog.getActivity() != null) {
                        final String errMessage = e.getMessage();
                        listener.dialog.getActivity().runOnUiThread(new ShowErrorRunnable(this, errMessage));
                    }
                }
            }else{
                if (listener.dialog.getActivity() != null) {
                    listener.dialog.getActivity().runOnUiThread(new ShowTefNotEnabledRunnable(this));
                }
            }
        }
    }
}
