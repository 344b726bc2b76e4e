package app.pos.ui;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Listener triggered when a payment dialog is shown on screen. Creates and starts a {@link PaymentLoadThread} for the PIX or
 * TEF payment flow.
 */
class PaymentDialogShowListener implements DialogInterface.OnShowListener {
    final SaleFragment fragment;
    final boolean pixMode;
    /**
     * Raw list shared with the updaters, which remove its head each time a payment completes.
     */
    final ArrayList pendingPayments;
    final boolean checkTef;

    PaymentDialogShowListener(SaleFragment fragment, boolean pixMode, ArrayList pendingPayments, boolean checkTef) {
        this.fragment = fragment;
        this.pixMode = pixMode;
        this.pendingPayments = pendingPayments;
        this.checkTef = checkTef;
    }

    /**
     * Starts the payment loader worker thread when the dialog is shown.
     *
     * @param dialog The dialog that is now displayed on screen.
     */
    @Override
    public void onShow(android.content.DialogInterface dialog) {
        // A new thread is started every time onShow fires; the previous worker reference is
        // overwritten, not stopped.
        this.fragment.worker = new PaymentLoadThread(this);
        this.fragment.worker.start();
    }
}
