package com.dalvevio.keepingquran.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.l;
import android.view.ViewGroup;

import com.dalvevio.keepingquran.fragment.RosesCountingFragment;
import com.dalvevio.keepingquran.fragment.RosesFragment;

public class TitledPagerAdapter extends l {
    private final String[] titles;

    public TitledPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result;
        // Positions other than 0 and 1 yield null.
        switch(position) {
            case 0:
                result = new RosesFragment();
                break;
            case 1:
                result = new RosesCountingFragment();
                break;
            default:
                result = null;
                break;
        }
        return result;

    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles needs at least getCount() entries, or this throws ArrayIndexOutOfBoundsException.
        return titles[position];
    }

    @Override
    public void a(ViewGroup container, int position, Object object){
        // Here super.a runs before the transaction, the reverse of the order in MainPagerAdapter.
        super.a(container, position, object);
        if(position <= getCount()) {
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            FragmentTransaction trans = manager.a();
            trans.a((Fragment) object);
            trans.d();
        }
    }

    @Override
    public int getCount() {
        // Only position 0 is requested while this returns 1.
        return 1;
    }

}
