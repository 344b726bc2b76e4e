/*
 * Runs on the UI thread after a Pix collection failure and calls showErrorDialog with an empty
 * message unless the dialog is dismissed or detached.
 */
package app.pos.ui;

class ClearStatusRunnable implements Runnable {

    private final PaymentPollThread pollThread;

    ClearStatusRunnable(PaymentPollThread pollThread) {
        this.pollThread = pollThread;
    }

    public void run() {
        if (pollThread.listener.dialog.dismissed == true || pollThread.listener.dialog.getActivity() == null) return;
        pollThread.listener.dialog.showErrorDialog("");
    }
}
