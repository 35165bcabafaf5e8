package com.belbefen.music.playrv1;

import android.os.Bundle;

/**
 * Tracks of one system playlist. The layout holds SystemTracksListFragment, which reads the
 * "playlistId" extra itself, and the playlist header it fills. The "playlistActivityTitle" extra
 * is shown as the title.
 */
public class SystemSongsActivity extends NewDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_songs);

        String title = "";
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("playlistActivityTitle") != null) {
            title = getIntent().getExtras().getString("playlistActivityTitle");
        }
        disableDrawerIndicator(title);
    }
}
