/*
 * Pager adapter for two tabs, a local songs page and a local playlists page, with titles taken
 * from string resources. It keeps the page fragments in a two-slot array and adds and removes them
 * itself, through fragment transactions tagged "fragment:" plus the position. It does this in
 * instantiateItem and destroyItem without calling the superclass versions.
 */
package com.belbefen.music.playrv1.Adapters;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Fragments.LocalPlaylistsFragment;
import com.belbefen.music.playrv1.Fragments.LocalSongsFragment;
import com.belbefen.music.playrv1.R;

public class MyMusicPagerAgapter extends FragmentStatePagerAdapter {
    public FragmentManager fragmentManager;
    /**
     * The array length is also the page count, so adding a page means growing this array and
     * adding cases to getItem and getPageTitle.
     */
    public Fragment[] fragments;
    public Context mContext;


    public MyMusicPagerAgapter(final FragmentManager fm, final Context context) {
        super(fm);
        mContext = context;
        fragmentManager = fm;
        fragments = new Fragment[2];
    }

    @Override
    public Fragment getItem(int i) {
        // Each page is created on first request and the cached one is returned after that;
        // positions other than 0 and 1 give null.
        switch(i) {
            case 0:
                if(fragments[0] == null)
                fragments[0] = LocalSongsFragment.newInstance(true);
                return fragments[0];
            case 1:
                if(fragments[1] == null)
                fragments[1] = LocalPlaylistsFragment.newInstance();
                return fragments[1];
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        String menuName = "";
        switch(position) {
            case 0:
                menuName = mContext.getResources().getString(R.string.TabButton_TRACKS);
                break;
            case 1:
                menuName =  mContext.getResources().getString(R.string.TabButton_PLAYLISTS);
                break;
        }
        return menuName;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
        fragments[position] = getItem(position);
        FragmentTransaction trans = fragmentManager.beginTransaction();
        // UIManager.RemoveRestoredPage gets the same transaction and tag used by the add below, so
        // whatever it does is committed together with that add.
        UIManager.RemoveRestoredPage(fragmentManager, trans, "fragment:" + position, fragments[position]);
        // add the page fragment to the container under a per-position tag
        trans.add(container.getId(), fragments[position], "fragment:" + position);
        // commitAllowingStateLoss lets the transaction run even after the host's state has been
        // saved, at the cost that such a change may be lost on restore.
        trans.commitAllowingStateLoss();
        return fragments[position];
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.remove(fragments[position]);
        trans.commitAllowingStateLoss();
        // Clearing the slot makes the next getItem for this position build a new fragment.
        fragments[position] = null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object is what instantiateItem returned, always a Fragment, so it is matched by its
        // root view.
        return ((Fragment) object).getView() == view;
    }
}
