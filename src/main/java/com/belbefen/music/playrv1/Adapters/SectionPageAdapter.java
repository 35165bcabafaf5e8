/*
 * Pages two CategoryFragment lists, one for genres and one for moods, keeping each in a two-slot
 * array indexed by position. getItem builds a new fragment on every call rather than reusing the
 * slot. instantiateItem stores that fragment and adds it under the tag "fragment:" plus position.
 * destroyItem removes the fragment and clears its slot. Both transactions use plain commit, which
 * is not allowed once the host has saved its state.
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
import com.belbefen.music.playrv1.Fragments.CategoryFragment;
import com.belbefen.music.playrv1.R;

public class SectionPageAdapter extends FragmentStatePagerAdapter {

    public ListFragment[] fragments;
    public Context mContext;
    public FragmentManager fragmentManager;

    public SectionPageAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.mContext = context;
        fragmentManager=fm;
        fragments=new ListFragment[2];
    }

    @Override
    public int getCount() {
        return 2;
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
       return ((Fragment)object).getView()==view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FragmentTransaction trans= fragmentManager.beginTransaction();
        trans.remove(fragments[position]);
        // Plain commit here, unlike the search pager, so the removal must happen before the host
        // saves its state.
        trans.commit();
        fragments[position]=null;

    }

    @Override
    public Fragment instantiateItem(ViewGroup container, int position) {
        // Always a new instance, because getItem overwrites the slot on each call.
        Fragment fragment=getItem(position);
        fragments[position]=(ListFragment)fragment;
        FragmentTransaction trans= fragmentManager.beginTransaction();
        UIManager.RemoveRestoredPage(fragmentManager, trans, "fragment:" + position, fragments[position]);
        trans.add( container.getId(), fragments[position], "fragment:" + position);
        trans.commit();
        return fragments[position];
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mContext.getString(R.string.GanerAndPopularPage_Genres);
            case 1:
                return mContext.getString(R.string.TabButton_MOODS);
            default:
                return "";
        }
    }


    @Override
    public Fragment getItem(int i) {

        // Each call replaces the slot with a new fragment even if one exists; e.g. position 1
        // yields a MOOD category fragment stored in slot 1.
        switch (i) {
            case 0:
                fragments[0] = CategoryFragment.newInstance(Enums.DataResourceType.GENRE);
                return fragments[0];
            case 1:
                fragments[1] = CategoryFragment.newInstance(Enums.DataResourceType.MOOD);
                return fragments[1];
            default:
                // Any position other than 0 or 1 yields no fragment.
                return  null;
        }
    }
}
