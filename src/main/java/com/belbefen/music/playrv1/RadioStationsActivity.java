/*
 * Hosts the radio stations fragment, with a sort menu behind a sort icon in the toolbar overflow.
 * The fragment reference is captured in onAttachFragment. Picking a sort item stores the new order
 * in DataHolder, then asks the fragment to scroll to the top and reload its data by type.
 */
package com.belbefen.music.playrv1;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Fragments.RadioStationsFragment;

public class RadioStationsActivity extends NewDrawerActivity {


    public RadioStationsFragment radioStationsFragment;

    @Override
    public void onAttachFragment(Fragment fragment)
    {
        super.onAttachFragment(fragment);
        // The class is matched exactly, so a subclass of RadioStationsFragment would not be
        // captured.
        if (fragment.getClass().equals(RadioStationsFragment.class)){
            radioStationsFragment = (RadioStationsFragment)fragment;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station);

        // If setting the overflow icon fails, the error is printed and the toolbar keeps its
        // default icon.
        try
        {
            Drawable sortIcon = ContextCompat.getDrawable(getApplicationContext(),R.drawable.sort);
            toolbar.setOverflowIcon(sortIcon);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_radio_subgenres_sort, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String orderByString = null;
        switch (item.getItemId())
        {
            case R.id.sort_by_name: orderByString = "NAME";break;
            case R.id.sort_by_like_count: orderByString = "LIKES"; break;
            case R.id.sort_by_view_count: orderByString = "VIEWS"; break;
        }

        // other items keep the current order
        if (orderByString != null)
            DataHolder.setRadioStationsOrderByString(orderByString);
        // The scroll reset and reload run for every item, and true is returned for all of them, so
        // no item reaches the base handler.
        radioStationsFragment.SetScrollToTopEnabled();
        radioStationsFragment.FillDataSourceByType();

        return true;
    }
}
