package app.pos.ui;

/**
 * Clears the error message of the SaleFragment on the main thread after loading the PIX payment data failed, provided the
 * fragment is still active.
 */
class PaymentMessageClearer implements Runnable {
    final PaymentLoadThread loadThread;

    PaymentMessageClearer(PaymentLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        // Skips view access when the fragment is dismissed or detached.
        if (this.loadThread.listener.fragment.dismissedFlag || this.loadThread.listener.fragment.getActivity() == null) return;
        // After a load failure no QR code is shown and no polling starts.
        this.loadThread.listener.fragment.showError("");
    }
}
