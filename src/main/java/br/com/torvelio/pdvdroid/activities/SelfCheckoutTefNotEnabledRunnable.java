/*
 * Posted when the card path finds the pinpad not ready; on the UI thread it shows the
 * stTEFNotEnabled string as a long toast. Unlike the other runnables, it does not check
 * infoDismissed and opens no dialog.
 */
package br.com.torvelio.pdvdroid.activities;

import android.widget.Toast;

import br.com.torvelio.pdvdroid.R;

import app.sync.ViewUtils;

class SelfCheckoutTefNotEnabledRunnable implements Runnable
{
    final SelfCheckoutPaymentPollThread poll;

    SelfCheckoutTefNotEnabledRunnable(SelfCheckoutPaymentPollThread poll)
    {
        this.poll = poll;
    }

    @Override
    public void run()
    {
        ViewUtils.showToast(poll.listener.activity,
                            poll.listener.activity.getString(R.string.stTEFNotEnabled),
                            Toast.LENGTH_LONG);
    }
}
