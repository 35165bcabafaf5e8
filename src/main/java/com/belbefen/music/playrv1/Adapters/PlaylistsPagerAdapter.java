/*
 * Feeds a two-page pager with list fragments for the user's playlists and the liked playlists.
 * getItem builds each page's fragment on first use and caches it in the fragments array.
 * instantiateItem takes that fragment and passes it with its "fragment:<position>" tag to
 * UIManager.RemoveRestoredPage, then adds it to the pager container in its own transaction.
 * destroyItem removes the fragment and empties its slot, so the next visit builds a new one. Page
 * titles add a live count to a string resource.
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
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Entities.SystemPlayList;
import com.belbefen.music.playrv1.Fragments.PlayListsFragment;
import com.belbefen.music.playrv1.Fragments.SystemPlaylistsFragment;
import com.belbefen.music.playrv1.R;

public class PlaylistsPagerAdapter extends FragmentStatePagerAdapter {

    public Context mContext;
    public FragmentManager fragmentManager;
    /**
     * Indexed by page position. The runtime array is a ListFragment[], so storing any fragment
     * that is not a ListFragment throws ArrayStoreException.
     */
    public Fragment[] fragments;

    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        fragments[position] = fragment;
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        // The same tag is used here and in the add below; page 1, for example, gets "fragment:1".
        UIManager.RemoveRestoredPage(fragmentManager, fragTransaction, "fragment:" + position, fragments[position]);
        fragTransaction.add(container.getId(), fragments[position], "fragment:"+position);
        fragTransaction.commit();
        return fragments[position];
    }

    public PlaylistsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
        fragmentManager = fm;
        // Two slots, one per page, matching getCount.
        fragments = new ListFragment[2];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
        fragTransaction.remove(fragments[position]);
        fragTransaction.commit();

        // Clearing the slot makes the next getItem for this position build a new fragment rather
        // than return the one just passed to fragTransaction.remove.
        fragments[position] = null;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:
                if (fragments [position] == null) {
                    fragments[position] = PlayListsFragment.getNewDslvFragment();
                }
                return fragments[position];

            case 1:
                if (fragments [position] == null) {
                    fragments[position] = SystemPlaylistsFragment.newInstance(Enums.SystemPlaylistFromType.LIKE);
                }
                return fragments[position];
            default:
                // Positions other than 0 and 1 have no page.
                return null;
        }
    }

    @Override
    public Parcelable saveState() {
        // Returning null means the adapter saves no fragment states for the pager to restore.
        return null;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page belongs to the view that is its fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String pageTitle = "";

        switch (position) {
            case 0:
                // The count fills the appended " (%s)"; with 3 user playlists the title ends in "
                // (3)".
                pageTitle = mContext.getResources().getString(R.string.PlayListPageTitle_MyPlaylists) + " (%s)";
                pageTitle = String.format(pageTitle, PlayList.CountUserPlaylists());
                break;
            case 1:
                pageTitle = String.format(mContext.getResources().getString(R.string.PlayListPageTitle_LikedPlaylists) + " (%s)",
                        SystemPlayList.GetLikedPlaylists().size());
                break;
        }

        // Any position other than 0 or 1 keeps the empty title.
        return pageTitle;
    }
}
