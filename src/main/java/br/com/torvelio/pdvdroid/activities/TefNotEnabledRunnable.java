/*
 * Shows a long toast with the TEF-not-enabled string when card payment is requested but the pinpad
 * is not ready.
 */
package br.com.torvelio.pdvdroid.activities;

import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;

import app.sync.ViewUtils;

class TefNotEnabledRunnable implements Runnable {
    final PaymentPollThread pollThread;

    TefNotEnabledRunnable(PaymentPollThread pollThread) {
        this.pollThread = pollThread;
    }

    public void run() {
        ViewUtils.showToast(this.pollThread.listener.activity, this.pollThread.listener.activity.getString(R.string.stTEFNotEnabled), Toast.LENGTH_LONG);
    }
}
