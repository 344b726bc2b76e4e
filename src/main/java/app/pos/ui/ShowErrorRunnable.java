/*
 * Reports a TEF processing exception on the UI thread: any message except exactly ABORT, including
 * null, leads to showErrorDialog with an empty message, while ABORT shows nothing.
 */
package app.pos.ui;

class ShowErrorRunnable implements Runnable {

    private final PaymentPollThread pollThread;
    private final String message;

    ShowErrorRunnable(PaymentPollThread pollThread, String message) {
        this.pollThread = pollThread;
        this.message = message;
    }

    public void run() {
        if (pollThread.listener.dialog.getActivity() != null) {
            if (!(this.message != null && this.message.equals("ABORT"))) {
                pollThread.listener.dialog.showErrorDialog("");
            }
        }
    }
}
