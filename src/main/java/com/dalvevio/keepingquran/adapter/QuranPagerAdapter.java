/*
 * Serves one PageFragment per page to a view pager and lays the pages out in reverse, so position
 * 0 shows the highest page. Each fragment it creates is tracked in a map, so selectItem,
 * clearSelection, getPageInfo and setNightMode can reach live pages; destroyItem drops entries as
 * the pager discards them. The selection calls share selectedKey and lock on the adapter. A
 * selection only takes hold when the target page's fragment is in the map at that moment.
 */
package com.dalvevio.keepingquran.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.dalvevio.keepingquran.fragment.PageFragment;
import com.dalvevio.keepingquran.util.AnchorRect;

import java.util.HashMap;
import java.util.Map;

public class QuranPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Keyed by the zero-based page number that PageFragment.newInstance takes (page - 1), not by
     * position. getItem adds entries and destroyItem removes them.
     */
    private final Map<Integer, PageFragment> fragments = new HashMap<Integer, PageFragment>();

    /**
     * Zero-based number of the lowest page; the count pages run from firstPage to firstPage +
     * count - 1.
     */
    private final int firstPage;
    private final int count;

    public QuranPagerAdapter(FragmentManager fm, int count, int firstPage) {
        super(fm);
        this.count = count;
        this.firstPage = firstPage;
    }

    @Override
    public Fragment getItem(int position) {
        // Reverses the order: with firstPage 0 and count 604, position 0 gives page 603 and
        // position 603 gives page 0.
        int page = firstPage + count - 1 - position;
        PageFragment f = PageFragment.newInstance(page);
        fragments.put(page, f);
        return f;
    }

    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object){
        if(position <= getCount() && object!=null) {
            Fragment f = (Fragment) object;
            FragmentManager manager = f.getFragmentManager();
            if(manager!=null){
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove(f);
                trans.commit();

                // Same reversed formula as getItem, so the key removed is the one getItem stored
                // for this position.
                int page = firstPage + count - 1 - position;
                fragments.remove(page);
            }
        }

        super.destroyItem(container, position, object);
    }

    /**
     * Zero-based map key of the highlighted page, or -1 when nothing is selected.
     */
    private int selectedKey = -1;

    public synchronized boolean hasSelection() {
        return selectedKey != -1;
    }

    private synchronized void setSelectedKey(int key) {
        this.selectedKey = key;
    }

    public synchronized void clearSelection() {
        // If the fragment is gone or not added, selectedKey keeps its value and hasSelection still
        // returns true.
        if (fragments.containsKey(selectedKey)) {
            if (fragments.get(selectedKey).isAdded()) {
                fragments.get(selectedKey).restoreOriginal();
                setSelectedKey(-1);
            }
        }
    }

    public synchronized void selectItem(int page, int verse, boolean smoothScroll) {
        // Callers pass a one-based page, which is turned into the map's zero-based key; page 5
        // gives key 4.
        int key = page - 1;
        if (hasSelection()) {
            if (key != selectedKey) {
                clearSelection();
            }
        }
        // With no fragment for this page nothing is highlighted, and selectedKey stays as
        // clearSelection left it.
        if (fragments.containsKey(key)) {
            setSelectedKey(key);
            fragments.get(key).scheduleHighlight(verse, smoothScroll, page);
        }
    }

    public synchronized AnchorRect getPageInfo(int page, int verse) {
        int key = page - 1;
        if (fragments.containsKey(key)) {
            // Returns null when the page has no fragment in the map.
            return fragments.get(key).getHighlight(verse, page);
        }
        return null;
    }

    public void setNightMode(boolean nightMode) {
        // Only fragments in the map right now get the new mode; pages created later are not
        // reached from here.
        for (Map.Entry<Integer, PageFragment> entry : fragments.entrySet()) {
            entry.getValue().setNightMode(nightMode);
        }
    }

    /**
     * POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page through destroyItem
     * and getItem, which also refills the map.
     */
    @Override
    public int getItemPosition(Object object)
    {
        // pages are always recreated when the data set changes
        return POSITION_NONE;
    }
}
