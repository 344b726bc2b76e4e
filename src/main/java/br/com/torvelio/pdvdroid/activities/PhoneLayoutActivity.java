/*
 * Main screen for phone layouts. It goes fullscreen and immersive, fills a ViewPager with the
 * adapter chosen by the saved layout mode, and finishes MainActivity's current instance once
 * built. While running it hides the system bars again whenever they return or focus changes. It
 * also forwards hardware keyboard keys as local broadcasts and appends keypad button text to the
 * focused field. activeInstance holds the most recently created instance in a static field.
 */
package br.com.torvelio.pdvdroid.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import br.com.torvelio.pdvdroid.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.grid.FourTabPagerAdapter;
import app.grid.MixedPagerAdapter;
import app.grid.OptionsPagerAdapter;
import app.grid.SingleTabPagerAdapter;
import app.grid.TabPagerAdapter;
import app.grid.TwoTabPagerAdapter;

import app.sync.AppUtils;
import app.sync.PosConstants;
import app.sync.PosSession;
import app.sync.ReceiptData;

public class PhoneLayoutActivity extends androidx.appcompat.app.AppCompatActivity
{
    /**
     * This is set in onCreate and never cleared in this class, so it keeps pointing at the last
     * created instance even after that instance finishes.
     */
    public static Activity activeInstance;
    ViewPager viewPager;

    /**
     * Looks the pager up lazily. After onCreate the field is already set, so this just returns it.
     * If called before setContentView, findViewById finds nothing, the field stays null and the
     * next call tries again.
     */
    public ViewPager getViewPager()
    {
        if (viewPager == null)
        {
            viewPager = (ViewPager) findViewById(R.id.viewPager);
        }

        return viewPager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activeInstance = this;
        // requestWindowFeature must come before setContentView, which is called later in this
        // method; otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The display cutout mode exists only from API 28 (P). In short-edges mode the window may
        // extend into the cutout area, which matches the fullscreen flags set around it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
        {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Immersive sticky mode with the status and navigation bars hidden. A swipe from the edge
        // shows the bars only briefly, and they hide again by themselves.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                         View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                         View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                         View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                         View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                         View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Only a powerdown mode of 1 keeps the screen on.
        if (PosSession.getInstance(this).getSettings().getPowerdownMode() == 1)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                // A cleared fullscreen bit means the status bar has come back, so the same flag
                // set is applied again. These flags must stay in step with those in onCreate and
                // onWindowFocusChanged.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

                }
            }
        });

        setContentView(R.layout.activity_phone_layout);

        // The pager is stored here, so getViewPager returns this instance without a second lookup.
        viewPager = findViewById(R.id.viewPager);
        ReceiptData pdvServer = PosSession.getInstance(this).getSettings();

        // The layout Mode (getMode) is matched against the ScreenLayout codes. Each match picks an
        // adapter, a page count and a start page. With no match, no adapter is set and the pager
        // stays empty.
        if (pdvServer.getLayout().getMode() == PosConstants.ScreenLayout.PORTRAIT.getCode())
        {
            SingleTabPagerAdapter adapter = new SingleTabPagerAdapter(this, getSupportFragmentManager(), 1);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(0);
        }

        else if (pdvServer.getLayout().getMode() == PosConstants.ScreenLayout.PORTRAIT_ORDERS_SWIPE.getCode())
        {
            // Example: mode PORTRAIT_ORDERS_SWIPE builds TabPagerAdapter with 2 as its last
            // argument and opens the pager at index 1, the second position.
            TabPagerAdapter adapter = new TabPagerAdapter(this, getSupportFragmentManager(), 2);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(1);
        }

        else if (pdvServer.getLayout().getMode() == PosConstants.ScreenLayout.PORTRAIT_PRODUCTS_SWIPE.getCode())
        {
            TwoTabPagerAdapter adapter = new TwoTabPagerAdapter(this, getSupportFragmentManager(), 2);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(0);
        }

        else if (pdvServer.getLayout().getMode() == PosConstants.ScreenLayout.PORTRAIT_PRODUCTS_ORDERS_SWIPE.getCode())
        {
            FourTabPagerAdapter adapter = new FourTabPagerAdapter(this, getSupportFragmentManager(), 3);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(1);
        }

        else if (pdvServer.getLayout().getMode() == PosConstants.ScreenLayout.PORTRAIT_PRODUCTS_ONLY.getCode())
        {
            OptionsPagerAdapter adapter = new OptionsPagerAdapter(this, getSupportFragmentManager(), 1);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(0);
        }

        else if (pdvServer.getLayout().getMode() == PosConstants.ScreenLayout.PORTRAIT_PRODUCTS_ONLY_ORDERS_SWIPE.getCode())
        {
            MixedPagerAdapter adapter = new MixedPagerAdapter(this, getSupportFragmentManager(), 2);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(1);
        }

        try
        {
            // MainActivity's current instance is finished only after this activity's content has
            // been set. Any exception from that step is only logged, so onCreate still completes.
            Activity mainActivity = MainActivity.currentActivity;
            if (mainActivity != null)
            {
                mainActivity.finish();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back returns false without calling super.onKeyDown, so this method neither consumes the
        // key nor passes it on to the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            return false;
        }

        // Only with a hardware QWERTY keyboard is the key turned into a name by
        // AppUtils.keyEventToName and sent as a local "KEY_DOWN" broadcast, with the name in
        // "PARAM_KEY". The event still goes on to super afterwards, so normal key handling is
        // kept.
        if (getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY)
        {
            String name = AppUtils.keyEventToName(event);
            Intent localIntent = new Intent("KEY_DOWN");
            localIntent.putExtra("PARAM_KEY", name);
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The digit keys of the dialogs' keypad (android:onClick="clickButton" in dialog_price,
     * dialog_item_edit and dialog_tax_number, which the kiosks show too): the key's digit goes to
     * the end of the dialog's field in focus, as on the kiosks.
     */
    public void clickButton(View view)
    {
        // Focus is searched from the root of the button's window. If nothing has focus, or the
        // focused view is not an EditText, the tap does nothing. The clicked view is cast to
        // Button, so the method only fits views of that type.
        View focused = view.getRootView().findFocus();
        if (focused instanceof EditText)
        {
            ((EditText) focused).append(((Button) view).getText());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Passing 0, 0 turns off the enter and exit animations for this transition, so screens
        // switch without motion.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        overridePendingTransition(0, 0);
    }

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Reapplies the same immersive flags as onCreate on every focus change, whether focus is
        // gained or lost. This hides the bars again after another window had focus.
        super.onWindowFocusChanged(hasFocus);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                         View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                         View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                         View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                                         View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                         View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
