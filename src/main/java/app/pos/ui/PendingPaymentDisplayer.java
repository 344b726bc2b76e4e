/*
 * Runs on the main thread after the TEF payment succeeds and advances the same pending payment
 * chain that a confirmed PIX payment advances in PaymentResultUpdater. It takes the first entry of
 * the listener's pendingPayments, removes it, and opens a wait dialog tagged WaitPaymentDialog
 * plus that entry's id, passing the remaining list.
 */
package app.pos.ui;

import app.sync.PendingPayment;

/**
 * Runs on the main thread after the TEF payment was processed successfully. Dismisses the loading dialog and opens the wait
 * dialog for the next pending payment, or calls {@code okDialog()} if none remain.
 */
class PendingPaymentDisplayer implements Runnable {
    final PaymentLoadThread loadThread;

    PendingPaymentDisplayer(PaymentLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        if (this.loadThread.listener.fragment.getActivity() == null) {
            return;
        }

        // The loading dialog is dismissed whether or not more payments remain.
        if (this.loadThread.listener.fragment.loadingDialog != null && this.loadThread.listener.fragment.loadingDialog.isShowing()) this.loadThread.listener.fragment.loadingDialog.dismiss();

        String waitDialogTag = null;
        double waitDialogAmount = 0;
        boolean waitDialogCloseAfter = false;
        boolean waitDialogShowQr = false;

        if (this.loadThread.listener.pendingPayments.size() > 0) {
            waitDialogTag = ((PendingPayment) this.loadThread.listener.pendingPayments.get(0)).getId();
            waitDialogAmount = ((PendingPayment) this.loadThread.listener.pendingPayments.get(0)).getAmount();
            waitDialogCloseAfter = ((PendingPayment) this.loadThread.listener.pendingPayments.get(0)).isPix();
            waitDialogShowQr = ((PendingPayment) this.loadThread.listener.pendingPayments.get(0)).isCard();

            waitDialogTag = String.format("%s%s", "WaitPaymentDialog", waitDialogTag);
            // Removing the entry before showWaitDialog means the next dialog receives the list
            // without the payment it is showing; an empty list goes to okDialog instead.
            this.loadThread.listener.pendingPayments.remove(0);
            this.loadThread.listener.fragment.showWaitDialog(waitDialogTag, waitDialogAmount, this.loadThread.listener.pendingPayments, waitDialogCloseAfter, waitDialogShowQr);
        } else {
            this.loadThread.listener.fragment.okDialog();
        }
    }
}
