/*
 * Supplies a ViewPager with one page, the POS dialog at position 0, created anew on each getItem
 * call.
 */
package app.grid;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.pos.ui.PosDialogFragment;

public class OptionsPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private int count;

    public OptionsPagerAdapter(Context context,
                              FragmentManager fm, int count){
        super(fm);
        this.context=context;
        // Only position 0 has a page, so with a count of 1 the pager shows just the POS dialog.
        this.count=count;
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public Fragment getItem(int pos) {

        switch(pos){
            case 0 :
                return new PosDialogFragment();
        }

        return null;
    }

}
