/*
 * Runs the payment work off the main thread once the dialog appears, and hands every view change
 * to a Runnable posted with runOnUiThread. In PIX mode with a PIX configuration, it fetches the
 * transactions, decodes each QR code and posts a PaymentQrUpdater, which starts the polling chain.
 * Otherwise, when checkTef is set, it runs the TEF payment and posts PendingPaymentDisplayer,
 * PaymentErrorDisplayer or TefNotEnabledNotifier. The fragment's state is checked again before
 * each step because the fragment can be dismissed or detached while this thread runs.
 */
package app.pos.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.sync.PaymentProcessor;
import app.sync.PixTransaction;

/**
 * Background work started when the payment dialog is shown: loads the PIX transactions and their QR codes in PIX mode, or
 * processes the TEF payment when TEF checking is requested.
 */
class PaymentLoadThread extends Thread {
    /**
     * Holds the fragment, the mode flags and the pending payment list; every posted Runnable
     * reaches them through this field.
     */
    final PaymentDialogShowListener listener;

    PaymentLoadThread(PaymentDialogShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (this.listener.fragment.dismissedFlag) {
            return;
        }

        if (this.listener.fragment.getActivity() == null) {
            return;
        }

        // Because of the else-if, a PIX request without a PIX configuration falls through to the
        // TEF branch when checkTef is true, and does nothing when it is false.
        if (this.listener.pixMode && PaymentProcessor.getInstance(this.listener.fragment.getActivity()).hasPixConfig()) {
            try {
                if (this.listener.fragment.dismissedFlag) {
                    return;
                }

                if (this.listener.fragment.getActivity() == null) {
                    return;
                }

                // Each returned transaction posts its own PaymentQrUpdater, so with several
                // transactions the fragment's pixLocalId and pixTransactionId end up holding the
                // last one.
                for (PixTransaction pix : PaymentProcessor.getInstance(this.listener.fragment.getActivity()).collectPayments(-1)) {
                    if (this.listener.fragment.dismissedFlag || this.listener.fragment.getActivity() == null) {
                        return;
                    }

                    this.listener.fragment.pixLocalId = pix.getLocalId();
                    this.listener.fragment.pixTransactionId = pix.getIdPixTransaction();
                    Bitmap bmBitmap = null;

                    // A null or empty QR array leaves the bitmap null, and PaymentQrUpdater then
                    // leaves the image view unchanged; decodeByteArray also returns null for bytes
                    // it cannot decode.
                    if (pix.getQrCode() != null && pix.getQrCode().length > 0) {
                        bmBitmap = BitmapFactory.decodeByteArray(pix.getQrCode(), 0, pix.getQrCode().length);
                    }

                    if (this.listener.fragment.getActivity() == null) {
                        return;
                    }

                    this.listener.fragment.getActivity().runOnUiThread(new PaymentQrUpdater(this, bmBitmap, pix));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // requireActivity is reached only after the null check just before it.
                if (!this.listener.fragment.dismissedFlag && this.listener.fragment.getActivity() != null) this.listener.fragment.requireActivity().runOnUiThread(new PaymentMessageClearer(this));
            }
        } else if (this.listener.checkTef) {
            if (this.listener.fragment.getActivity() == null) {
                return;
            }

            if (PaymentProcessor.getInstance(this.listener.fragment.getActivity()).isPinpadReady()) {
                try {
                    if (this.listener.fragment.getActivity() == null) {
                        return;
                    }

                    // A false result posts nothing, so the dialog stays as it is; only true moves
                    // on to the next pending payment.
                    if (PaymentProcessor.getInstance(this.listener.fragment.getActivity()).processPayment()) {
                        if (this.listener.fragment.getActivity() == null) {
                            return;
                        }

                        this.listener.fragment.requireActivity().runOnUiThread(new PendingPaymentDisplayer(this));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (this.listener.fragment.getActivity() != null) {
                        String error = ex.getMessage();
                        // The exception message goes to PaymentErrorDisplayer, which skips
                        // clearing the error when the message equals ABORT.
                        this.listener.fragment.requireActivity().runOnUiThread(new PaymentErrorDisplayer(this, error));
                    }
                }
            } else {
                if (this.listener.fragment.getActivity() != null) {
                    this.listener.fragment.getActivity().runOnUiThread(new TefNotEnabledNotifier(this));
                }
            }
        }
    }
}
