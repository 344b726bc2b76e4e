/*
 * Fades a full-screen progress holder in or out over 200 ms. The constructor casts context to
 * Activity and looks up the view with id progressBarHolder, so it must be given an activity whose
 * content view is already set and contains that view; otherwise the cast fails or later calls hit
 * a null view.
 */
package app.sync;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import br.com.torvelio.pdvdroid.R;

public class ProgressOverlay {

    private FrameLayout progressHolder;

    public ProgressOverlay(Context context)
    {
        progressHolder = (FrameLayout)((Activity)context).findViewById(R.id.progressBarHolder);
    }

    public void hide()
    {
        Animation anAlpha = new AlphaAnimation(1f, 0f);
        anAlpha.setDuration(200);
        progressHolder.setAnimation(anAlpha);
        progressHolder.setVisibility(View.GONE);
    }

    public void show()
    {
        Animation anAlpha = new AlphaAnimation(0f, 1f);
        anAlpha.setDuration(200);
        progressHolder.setAnimation(anAlpha);
        progressHolder.setVisibility(View.VISIBLE);
    }
}
