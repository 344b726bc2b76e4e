/*
 * Supplies the settings pages to a ViewPager: position 0 is a sync settings page chosen by mode,
 * followed by the XML configuration, hardware and info pages. Each getItem call builds a new
 * fragment, and FragmentStatePagerAdapter keeps their saved state as pages are removed and
 * restored.
 */
package app.grid;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.pos.ui.ConfigXmlFragment;
import app.pos.ui.HardwarePreferenceFragment;
import app.pos.ui.InfoFragment;
import app.pos.ui.SyncSettingsFragment;
import app.pos.ui.AutoSyncSettingsFragment;

public class ConditionalPagerAdapter extends FragmentStatePagerAdapter {

    Context context;
    int count;
    String mode;

    public ConditionalPagerAdapter(Context context,
                              FragmentManager fm, int count, String mode){
        super(fm);
        this.context=context;
        this.mode=mode;
        // The pager asks only for positions below count, so count decides how many of the four
        // pages appear; a count of 2, for example, shows only the sync page and the XML page.
        this.count=count;
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public Fragment getItem(int pos) {

        switch(pos){

            case 0 : {
                // Only the exact mode "1" picks AutoSyncSettingsFragment. A null, empty or any other
                // mode gets SyncSettingsFragment.
                if(mode!=null && !mode.isEmpty() && mode.equals("1")){
                    return new AutoSyncSettingsFragment();
                }else{
                    return new SyncSettingsFragment();
                }
            }

            case 1 :
                return new ConfigXmlFragment();
            case 2 :
                return new HardwarePreferenceFragment();
            case 3 :
                return new InfoFragment();

        }

        return null;
    }

}
