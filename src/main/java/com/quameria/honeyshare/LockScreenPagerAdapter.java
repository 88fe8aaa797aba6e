/*
 * Supplies the pages of a view pager: an empty Fragment at position 0, Fragment_01 at 1 and
 * Fragment_02 at 2. getCount reports 3 pages while hasAdvert is true. After setHasAdvert(false) it
 * reports 2, which drops the Fragment_02 page.
 */
package com.quameria.honeyshare;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class LockScreenPagerAdapter extends FragmentPagerAdapter {
    Fragment f = new Fragment();
    private boolean hasAdvert=true;
    public LockScreenPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setHasAdvert(boolean hasAdvert)
    {
        this.hasAdvert = hasAdvert;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new Fragment();
                break;
            case 1:
                fragment = Fragment_01.newInstance(null,null);
                break;
            case 2:
                fragment = Fragment_02.newInstance();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // The pager only asks getItem for positions below this count, so a count of 2 means
        // position 2 is never requested.
        return hasAdvert?3:2;
    }
}
