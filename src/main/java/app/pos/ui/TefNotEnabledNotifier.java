package app.pos.ui;

import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;

import app.sync.ViewUtils;

/**
 * Shows a toast telling the user that TEF is not enabled, used when
 * {@link app.sync.PaymentProcessor#isPinpadReady()} returns false. Runs on the main thread.
 */
class TefNotEnabledNotifier implements Runnable {
    final PaymentLoadThread loadThread;

    TefNotEnabledNotifier(PaymentLoadThread loadThread) {
        this.loadThread = loadThread;
    }

    @Override
    public void run() {
        // The activity can detach between posting and running on the main thread, so it is checked
        // again before the toast is shown.
        if (this.loadThread.listener.fragment.getActivity() != null) ViewUtils.showToast(this.loadThread.listener.fragment.getActivity(), this.loadThread.listener.fragment.getString(R.string.stTEFNotEnabled), Toast.LENGTH_LONG);
    }
}
