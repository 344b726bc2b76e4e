package app.pos.ui;

/**
 * Handles an exception thrown while processing the TEF payment through {@link app.sync.PaymentProcessor}. Unless the exception
 * message is "ABORT", clears the error message of the fragment.
 */
class PaymentErrorDisplayer implements Runnable {
    final PaymentLoadThread loadThread;
    final String message;

    PaymentErrorDisplayer(PaymentLoadThread loadThread, String message) {
        this.loadThread = loadThread;
        this.message = message;
    }

    @Override
    public void run() {
        // A message of exactly "ABORT" leaves the error text as it is; a null message is treated
        // like any other and clears it.
        if (this.loadThread.listener.fragment.getActivity() != null && (this.message == null || !this.message.equals("ABORT"))) {
            this.loadThread.listener.fragment.showError("");
        }
    }
}
