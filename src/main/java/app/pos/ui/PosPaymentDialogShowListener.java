package app.pos.ui;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Listener principal chamado quando o diálogo é exibido na tela.
 * Inicia a thread de sondagem (PaymentPollThread) que verifica pagamentos PIX ou TEF.
 */
class PosPaymentDialogShowListener implements android.content.DialogInterface.OnShowListener {

    final PosDialogFragment dialog;
    final boolean pixEnabled;
    final ArrayList pendingPayments;
    final boolean tefEnabled;

    /**
     * The pendingPayments list is consumed in place: each completed payment removes its head
     * before the rest is handed on to showInfoDialog.
     */
    PosPaymentDialogShowListener(PosDialogFragment dialog, boolean pixEnabled, ArrayList pendingPayments, boolean tefEnabled) {
        this.dialog = dialog;
        this.pixEnabled = pixEnabled;
        this.pendingPayments = pendingPayments;
        this.tefEnabled = tefEnabled;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        // A new poll thread is started on every show and stored on the dialog as worker.
        dialog.worker = new PaymentPollThread(this);
        dialog.worker.start();
    }
}
