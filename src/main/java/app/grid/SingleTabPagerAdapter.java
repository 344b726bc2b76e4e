package app.grid;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.n_2;
import androidx.fragment.app.s_2;

import app.pos.ui.SaleFragment;

public class SingleTabPagerAdapter extends s_2 {

    private Context context;
    private int count;

    public SingleTabPagerAdapter(Context context,
                              n_2 fm, int count){
        super(fm);
        this.context=context;
        this.count=count;
    }

    /**
     * Reports the count given by the caller.
     */
    @Override
    public int c() {
        return this.count;
    }

    @Override
    public Fragment p(int pos) {

        // Only position 0 has a page. Any other position returns null, so count must not exceed 1.
        switch(pos){
            case 0 :
                return new SaleFragment();
        }

        return null;
    }

}
