/*
 * Posted when TEF is enabled but the pinpad is not ready; shows a long toast with the
 * stTEFNotEnabled text if the fragment still has an activity.
 */
package app.pos.ui;

import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;

import app.sync.ViewUtils;

class ShowTefNotEnabledRunnable implements Runnable {

    private final PaymentPollThread pollThread;

    ShowTefNotEnabledRunnable(PaymentPollThread pollThread) {
        this.pollThread = pollThread;
    }

    public void run() {
        if (pollThread.listener.dialog.getActivity() != null) {
            ViewUtils.showToast(pollThread.listener.dialog.getActivity(),
                    pollThread.listener.dialog.getString(R.string.stTEFNotEnabled), Toast.LENGTH_LONG);
        }
    }
}
