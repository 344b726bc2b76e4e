/*
 * UI-thread handler for a failed confirmation check: if the dialog is still live it calls
 * showErrorDialog with an empty message, and no further poll is scheduled.
 */
package app.pos.ui;

class PollErrorRunnable implements Runnable {

    private final PollCheckRunnable pollCheck;

    PollErrorRunnable(PollCheckRunnable pollCheck) {
        this.pollCheck = pollCheck;
    }

    public void run() {
        if (pollCheck.schedule.showPayment.pollThread.listener.dialog.dismissed == true || pollCheck.schedule.showPayment.pollThread.listener.dialog.getActivity() == null) return;
        pollCheck.schedule.showPayment.pollThread.listener.dialog.showErrorDialog("");
    }
}
