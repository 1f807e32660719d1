/*
 * Supplies the three main tab fragments to a view pager. Position 0 builds a SurahFragment, 1 a
 * BookmarksFragment and 2 an AudioDownloadFragment, and each getItem call creates a new instance.
 * Tab titles come from the array passed in, indexed by the same position. When the pager drops a
 * page, destroyItem removes the fragment through the fragment's own FragmentManager and then hands
 * off to the superclass.
 */
package com.dalvevio.keepingquran.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.dalvevio.keepingquran.fragment.AudioDownloadFragment;
import com.dalvevio.keepingquran.fragment.BookmarksFragment;
import com.dalvevio.keepingquran.fragment.SurahFragment;

/**
 *
 * Main tabs
 */
public class MainPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Read by position in getPageTitle, so it needs an entry for each of the getCount positions, 0
     * to 2.
     */
    private final String[] titles;

    public MainPagerAdapter(FragmentManager fm, String[] titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment result;
        switch(position) {
            case 0:
                result = new SurahFragment();
                break;
            case 1:
                result = new BookmarksFragment();
                break;
            case 2:
                result = new AudioDownloadFragment();
                break;
            // Other positions yield null; getCount keeps the pager to positions 0 to 2, the three
            // cases above.
            default:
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
        // With a null object or no manager, the transaction is skipped but super.destroyItem still runs.
        if(position <= getCount() && object!=null) {
            Fragment f = (Fragment) object;
            FragmentManager manager = f.getFragmentManager();
            if(manager!=null){
                // commit schedules the removal on the fragment's own manager rather than running
                // it at once.
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove(f);
                trans.commit();
            }

        }
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return 3;
    }

}
