package br.com.torvelio.pdvdroid.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import app.grid.SingleTabPagerAdapter;
import app.sync.PosConstants;
import app.sync.PosSession;

/**
 * The landscape sale screen (screen layouts 1, 11, 30 and 31): the portrait screen's window, pager
 * and keyboard handling with the sale page alone. The keyboard layouts (11 and 31) show no soft
 * keyboard.
 */
public class LandscapeLayoutActivity extends PhoneLayoutActivity
{
    public static Activity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        currentActivity = this;
        int layout = PosSession.getInstance(this).getSettings().getLayout().getMode();
        if (layout == PosConstants.ScreenLayout.LANDSCAPE_KEYBOARD.getCode()
                || layout == PosConstants.ScreenLayout.LANDSCAPE_BARCODE_KEYBOARD.getCode())
        {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        getViewPager().setAdapter(new SingleTabPagerAdapter(this, getSupportFragmentManager(), 1));
    }
}
