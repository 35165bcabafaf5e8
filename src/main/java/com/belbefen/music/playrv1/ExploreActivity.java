/*
 * Explore screen: onCreate inflates the layout, then initPager puts a SectionPageAdapter into the
 * ViewPager and links the tab strip to the pager, which gives the strip its tabs. The category
 * pages report back through onFragmentInteraction, which does nothing here.
 */
package com.belbefen.music.playrv1;

import android.graphics.Color;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.belbefen.music.playrv1.Adapters.SectionPageAdapter;
import com.belbefen.music.playrv1.Fragments.CategoryFragment;

/**
 * Explore screen with two tabs, genres and moods, each listing its categories.
 */
public class ExploreActivity extends NewDrawerActivity
        implements CategoryFragment.OnFragmentInteractionListener {

    public SectionPageAdapter mSectionsPagerAdapter;
    public PagerSlidingTabStrip tabs;
    public ViewPager mViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore);

        // Must follow setContentView, because initPager looks up the tab strip and pager views.
        initPager();

        setTitle(getString(R.string.ExplorePage_Title));
    }

    /**
     * When the layout has no pager view, the adapter is built but never attached, and the strip
     * gets no pager and keeps its default indicator color.
     */
    public void initPager() {
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // The colors come from string resources parsed at run time, so each must be in a form
        // Color.parseColor accepts, such as #RRGGBB, or it throws IllegalArgumentException.
        tabs.setUnderlineColor(Color.parseColor(getString(R.string.base_blue_color)));
        tabs.setShouldExpand(true);
        tabs.setUnderlineHeight(1);
        tabs.setIndicatorHeight(8);

        mSectionsPagerAdapter = new SectionPageAdapter(getSupportFragmentManager(), this);

        mViewPager = (ViewPager) findViewById(R.id.pager);

        if (mViewPager != null) {
            mViewPager.setAdapter(mSectionsPagerAdapter);

            tabs.setViewPager(mViewPager);
            tabs.setIndicatorColor(Color.parseColor(getString(R.string.yellow_color)));
        }
    }

    @Override
    public void onFragmentInteraction(String name) {

    }
}
