/*
 * Feeds a two-page radio pager: a genre list and the liked stations list. getItem creates each
 * page's ListFragment on first use and caches it. instantiateItem passes that fragment to
 * UIManager.RemoveRestoredPage and then adds it to the container under the tag
 * "fragment:<position>". destroyItem removes the fragment and clears its slot. Both
 * instantiateItem and destroyItem catch and print any exception rather than let it reach the
 * pager.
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
import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.Fragments.RadioGenreFragment;
import com.belbefen.music.playrv1.Fragments.RadioStationsFragment;
import com.belbefen.music.playrv1.R;

public class RadioSectionPagerAdapter extends FragmentStatePagerAdapter {

    public Context mContext;
    public FragmentManager fragmentManager;
    /**
     * Two slots indexed by page position; each holds the cached page fragment, or null after
     * destroyItem.
     */
    public ListFragment[] fragments;

    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {

        try{

            Fragment fragment = getItem(position);
            // The fragment is cast to ListFragment to fit the array. Any exception is printed, and the
            // position's fragment is still returned as the page.
            fragments[position] = (ListFragment) fragment;
            FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
            // Page 0, for example, is tagged "fragment:0" both here and in the add below.
            UIManager.RemoveRestoredPage(fragmentManager, fragTransaction, "fragment:"+position, fragments[position]);
            fragTransaction.add(container.getId(), fragments[position], "fragment:"+position);
            fragTransaction.commit();
            return fragments[position];

        } catch (Exception ex){
            ex.printStackTrace();
        }

        return fragments[position];
    }

    public RadioSectionPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
        fragmentManager = fm;
        fragments = new ListFragment[2];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        try{
            FragmentTransaction fragTransaction = fragmentManager.beginTransaction();
            fragTransaction.remove(fragments[position]);
            fragTransaction.commit();

            // Runs only after the commit succeeds. If the remove throws, the cached fragment stays
            // in its slot and getItem returns it again.
            fragments[position] = null;
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:
                if (fragments [position] == null) {
                    fragments[position] = RadioGenreFragment.newInstance();
                }
                return fragments[position];

            case 1:
                if (fragments [position] == null) {
                    // The second page shows only liked stations.
                    fragments[position] = RadioStationsFragment.newInstance(Enums.StationsType.LIKE);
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
                // The genres title carries no count.
                pageTitle = mContext.getString(R.string.GanerAndPopularPage_Genres);
                break;
            case 1:
                // With 5 liked stations the title ends in " (5)".
                pageTitle = String.format(mContext.getResources().getString(R.string.RadioPageTitle_LikedStations) + " (%s)",
                        ShoutcastStation.GetLikedStations().size());
                break;
        }

        return pageTitle;
    }
}
