/*
 * Supplies two ViewPager pages, orders at position 0 and sale at 1, building a new fragment on
 * each getItem call.
 */
package app.grid;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.pos.ui.OrdersFragment;
import app.pos.ui.SaleFragment;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private int count;

    public TabPagerAdapter(Context context,
                           FragmentManager fm, int count){
        super(fm);
        this.context=context;
        // The pager requests only positions below count; a count of 1 shows orders alone, and 2
        // shows both.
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
                return new OrdersFragment();
            case 1 :
                return new SaleFragment();
        }

        return null;
    }

}
