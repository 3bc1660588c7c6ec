/*
 * Feeds a fragment pager with one UsersListFragment per position, each told which list to show
 * through a "list_id" argument, and remembers which page the pager last made primary. Fragments
 * are built lazily in getItem and cached in an array sized by the constructor's count, so a
 * position's fragment and its arguments are created once per adapter. setPrimaryItem records the
 * visible position and fragment, which getCurrentPosition and getCurrentFragment then report.
 */
package com.solravex.adminconsole;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.solravex.fragments.UsersListFragment;

public class AdminPagerAdapter extends FragmentPagerAdapter {
    /**
     * The default of 3 is always overwritten by the constructor argument.
     */
    int count = 3;
    Fragment[] fragments;
    private String[] titles = { "Vehicles", "Users", "Admins" };
    private Fragment currentFragment;

    private int currentPosition;

    public AdminPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
        fragments = new Fragment[count];
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        // A cached instance is returned as is, so arguments are only set when the fragment is
        // first created.
        Fragment fragment = fragments[position];
        if(fragment == null) {
            Bundle args = new Bundle();
            // Position 0 gets list_id 3, position 1 gets 1 and position 2 gets 2; the fragment
            // class is the same in every case.
            switch (position) {
                case 0: {
                    args.putInt("list_id", 3);
                    fragment = new UsersListFragment();
                    fragment.setArguments(args);
                    break;
                }
                case 1: {
                    args.putInt("list_id", 1);
                    fragment = new UsersListFragment();
                    fragment.setArguments(args);
                    break;
                }
                case 2: {
                    args.putInt("list_id", 2);
                    fragment = new UsersListFragment();
                    fragment.setArguments(args);
                    break;
                }
            }
            fragments[position] = fragment;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager calls this with the page now shown; the position is recorded on every call,
        // the fragment only when the object differs by reference.
        currentPosition = position;
        if (getCurrentFragment() != object) {
            currentFragment = ((Fragment) object);
        }
        super.setPrimaryItem(container, position, object);
    }
}
