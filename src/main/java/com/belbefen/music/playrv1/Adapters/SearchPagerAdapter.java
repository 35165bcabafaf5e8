/*
 * Pages three search result lists, for tracks, playlists and radio stations, keeping each page's
 * fragment in a three-slot array indexed by position. getItem creates a fragment only when its
 * slot is empty and returns the cached one otherwise. instantiateItem stores that fragment and
 * adds it under the tag "fragment:" plus position, after passing the same tag to
 * UIManager.RemoveRestoredPage. destroyItem removes the fragment and clears its slot. The fan-out
 * methods reach each page through getItem, so they create any missing fragment before forwarding
 * the call.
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
import com.belbefen.music.playrv1.Fragments.SystemTracksListFragment;
import com.belbefen.music.playrv1.R;

public class SearchPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Slot i holds the fragment for page i, or null before first use and after destroyItem.
     */
    public ListFragment[] fragments;
    public Context mContext;
    public FragmentManager fragmentManager;
    public String lastTermPlaylists = "";

    public SearchPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.mContext = context;
        fragmentManager=fm;
        fragments = new ListFragment[3];
    }

    /**
     * Forwards to all three pages in the order tracks, playlists, stations, creating any that are
     * not yet built.
     */
    public void ShowNoItemsToShow() {
        getTracksSearchFragment().ShowNoItemsToShow();
        getPlaylistsSearchFragment().ShowNoItemsToShow();
        getRadioStationsFragment().ShowNoItemsToShow();
    }

    public void clearLastSearchedTerm() {
        getTracksSearchFragment().clearLastSearchedTerm();
        getPlaylistsSearchFragment().clearLastSearchedTerm();
        getRadioStationsFragment().clearLastSearchedTerm();
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Parcelable saveState()
    {
        // Returning null gives the pager no saved state from this adapter.
        return null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // A page matches a view only when that view is the fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.remove(fragments[position]);
        // commitAllowingStateLoss lets the removal go ahead even after the host has saved its
        // state; nulling the slot makes the next getItem build a fresh fragment.
        trans.commitAllowingStateLoss();
        fragments[position] = null;

    }

    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
        // getItem returns the cached fragment for this slot if there is one, otherwise it creates
        // and caches a new one.
        Fragment fragment=getItem(position);
        fragments[position]=(ListFragment)fragment;
        FragmentTransaction trans = fragmentManager.beginTransaction();
        // The tag is built the same way for both calls, so RemoveRestoredPage and add refer to the
        // same page, e.g. "fragment:2" for stations.
        UIManager.RemoveRestoredPage(fragmentManager, trans, "fragment:" + position, fragments[position]);
        trans.add( container.getId(), fragments[position], "fragment:" + position);
        trans.commitAllowingStateLoss();
        return fragments[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mContext.getString(R.string.TabButton_TRACKS);
            case 1:
                return mContext.getString(R.string.MainPage_MyPlaylists);
            case 2:
                return mContext.getString(R.string.MainPage_Radio);
            default:
                // Positions outside 0 to 2 get an empty title.
                return "";
        }
    }


    @Override
    public Fragment getItem(int i) {
        Fragment f = null;
        switch (i) {
            case 0:
                if (fragments[0] == null)
                    fragments[0] = SystemTracksListFragment.newInstance();
                f = fragments[0];
                break;
            case 1:
                if (fragments[1] == null)
                    fragments[1] = SystemPlaylistsFragment.newInstance(Enums.SystemPlaylistFromType.SEARCH);
                f = fragments[1];
                break;
            case 2:
                if (fragments[2] == null)
                    fragments[2] = RadioStationsFragment.newInstance(Enums.StationsType.SEARCH);
                f = fragments[2];
                break;
        }
        // Stays null for positions other than 0, 1 and 2.
        return f;
    }

    private SystemPlaylistsFragment getPlaylistsSearchFragment() {
        return (SystemPlaylistsFragment)this.getItem(1);
    }

    private SystemTracksListFragment getTracksSearchFragment() {
        return (SystemTracksListFragment)this.getItem(0);
    }

    private RadioStationsFragment getRadioStationsFragment(){
        return (RadioStationsFragment)this.getItem(2);
    }

    /**
     * sectionNumber picks the page: 0 passes the phrase and context to the track search, 1 and 2
     * start their search with no arguments, and other numbers do nothing.
     */
    public void loadFragmentDataOnSection(String searchPhrase, Context context, int sectionNumber) {
        switch (sectionNumber) {
            case 0:
                getTracksSearchFragment().StartSearchSongs(searchPhrase, context);
                break;
            case 1:
                getPlaylistsSearchFragment().StartSearch();
                break;
            case 2:
                getRadioStationsFragment().StartSearch();
                break;
        }
    }

    public void setPlayListName(String playlistName) {
        // Always targets the tracks page, creating it first if its slot is empty.
        this.getTracksSearchFragment().setPlayListName(playlistName);
    }
}
