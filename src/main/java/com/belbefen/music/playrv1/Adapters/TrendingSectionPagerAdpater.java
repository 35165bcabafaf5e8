/*
 * Supplies a two-page pager: page 0 lists category playlists and page 1 lists trending radio
 * stations. The adapter runs its own fragment transactions. instantiateItem builds a fresh
 * fragment through getItem, drops any restored page with the same tag, and adds the new one.
 * destroyItem removes the fragment and clears its slot. saveState returns null, so the adapter
 * keeps no page state.
 */
package com.belbefen.music.playrv1.Adapters;

import androidx.fragment.app.ListFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import android.content.Context;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Fragments.RadioStationsFragment;
import com.belbefen.music.playrv1.Fragments.SystemPlaylistsFragment;
import com.belbefen.music.playrv1.R;

public class TrendingSectionPagerAdpater extends FragmentStatePagerAdapter {

    public Context mContext;
    /**
     * Indexed by page position, each slot holds the currently attached fragment or null.
     */
    public ListFragment[] fragments;

    public TrendingSectionPagerAdpater(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
        this.fragmentManager = fm;

        this.fragments = new ListFragment[2];
    }

    // Returns a fragment corresponding to one of the tabs.
    @Override
    public Fragment getItem(int position) {
        // Every call creates a new fragment instance. Positions other than 0 and 1 return null.
        switch (position) {
            case 0:
                this.fragments[0] = SystemPlaylistsFragment.newInstance(Enums.SystemPlaylistFromType.CATEGORY);
                return this.fragments[0];
            case 1:
                this.fragments[1] = RadioStationsFragment.newInstance(Enums.StationsType.TRENDING);
                return this.fragments[1];
        }

        return null;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mContext.getString(R.string.TabButton_PLAYLISTS);

            case 1:
                return mContext.getString(R.string.MainPage_Radio);
        }
        return "";
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches a view only when the fragment's root view is that same view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FragmentTransaction trans = this.fragmentManager.beginTransaction();
        trans.remove(this.fragments[position]);
        // commitAllowingStateLoss lets the removal go through even after the host's state has been
        // saved.
        trans.commitAllowingStateLoss();
        this.fragments[position] = null;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    public FragmentManager fragmentManager;


    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
        // The cast requires both pages to be ListFragments.
        ListFragment fragment = (ListFragment) getItem(position);
        this.fragments[position] = fragment;

        FragmentTransaction trans = this.fragmentManager.beginTransaction();

        // The tags are "fragment:0" and "fragment:1". They let a page restored from a previous
        // state be found and removed before the new one is added.
        String tag = "fragment:" + position;
        UIManager.RemoveRestoredPage(this.fragmentManager, trans, tag, this.fragments[position]);
        trans.add(container.getId(), this.fragments[position], tag);

        trans.commitAllowingStateLoss();
        return fragments[position];
    }

}
