/*
 * Hosts the system playlists fragment under a toolbar whose overflow button, drawn with a sort
 * icon, offers sort orders. Choosing one stores an order key in DataHolder, sends an analytics
 * event and makes the fragment reload. The fragment reference is captured in onAttachFragment, so
 * the fragment has to be attached before a menu choice is handled.
 */
package com.belbefen.music.playrv1;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Fragments.SystemPlaylistsFragment;

public class SystemPlaylistsActivity extends NewDrawerActivity implements SystemPlaylistsFragment.OnFragmentInteractionListener {

    public SystemPlaylistsFragment systemPlaylistsFragment;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // The class comparison is exact, so a subclass of SystemPlaylistsFragment would not be
        // captured.
        if(fragment.getClass().equals(SystemPlaylistsFragment.class)) {
            systemPlaylistsFragment =   (SystemPlaylistsFragment) fragment;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_playlists);

        // disableDrawerIndicator is called, with the name as its argument, only when a
        // CategoryName extra is present.
        if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("CategoryName") != null)
        {
            disableDrawerIndicator(getIntent().getExtras().getString("CategoryName"));
        }


        try {
            // toolbar comes from NewDrawerActivity; if setting the icon fails, the error is
            // printed and the default overflow icon remains.
            Drawable sortIcon = ContextCompat.getDrawable(getApplicationContext(), R.drawable.sort);
            toolbar.setOverflowIcon(sortIcon);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // This will create the sort options menu in Action Bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_explore_with_sort, menu);
        return  true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Each sort item stores its own order key. An item id not listed here leaves the key
        // unchanged but still reaches the reload below.
        switch (menuItem.getItemId())
        {
            case R.id.sort_by_date:
            {
                DataHolder.setSystemPlaylistsOrderByString("LAST_MODIFIED");
                Utils.SendGoogleEvent("Playlists", "Playlists Sort BY", "BY LAST_MODIFIED", "x", this);
                break;
            }
            case R.id.sort_by_like_count:
            {
                DataHolder.setSystemPlaylistsOrderByString("LIKES_COUNTER");
                Utils.SendGoogleEvent("", "Playlists Sort BY", "BY LIKES_COUNTER", "x", this);
                break;
            }
            case R.id.sort_by_playlist_name:
            {
                DataHolder.setSystemPlaylistsOrderByString("NAME");
                Utils.SendGoogleEvent("", "Playlists Sort BY", "BY NAME", "x", this);
                break;
            }
            case R.id.sort_by_view_count:
            {
                DataHolder.setSystemPlaylistsOrderByString("NUMBER_OF_VIEWS");
                Utils.SendGoogleEvent("", "Playlists Sort BY", "BY NUMBER_OF_VIEWS", "x", this);
                break;
            }
        }
        // Reloads using the stored order key. systemPlaylistsFragment stays null until
        // onAttachFragment has seen the fragment. Returning true marks the selection as handled.
        systemPlaylistsFragment.LoadData(true);
        return true;
    }
    @Override
    public void onFragmentInteraction(String id) {

    }
}
