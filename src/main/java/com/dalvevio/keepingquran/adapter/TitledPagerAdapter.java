/*
 * Supplies two pager tabs: a RosesFragment at position 0 and a RosesCountingFragment at position
 * 1, each built new on every getItem call. Titles come from the given array by position.
 * destroyItem lets the superclass finish first, then removes the fragment through the fragment's
 * own FragmentManager.
 */
package com.dalvevio.keepingquran.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.dalvevio.keepingquran.fragment.RosesCountingFragment;
import com.dalvevio.keepingquran.fragment.RosesFragment;

public class TitledPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Read by position in getPageTitle, so it needs entries for positions 0 and 1.
     */
    private final String[] titles;

    public TitledPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result;
        switch(position) {
            case 0:
                result = new RosesFragment();
                break;
            case 1:
                result = new RosesCountingFragment();
                break;
            default:
                // Other positions yield null; getCount keeps the pager to positions 0 and 1.
                result = null;
                break;
        }
        return result;

    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        // Here super.destroyItem runs before the transaction, the reverse of the order in MainPagerAdapter.
        super.destroyItem(container, position, object);
        if(position <= getCount()) {
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove((Fragment) object);
            trans.commit();
        }
    }

    @Override
    public int getCount() {
        // Fixes the pager to the two positions that getItem handles.
        return 2;
    }

}
