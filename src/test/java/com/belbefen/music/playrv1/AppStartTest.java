package com.belbefen.music.playrv1;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

/** The start: the launcher's SplashActivity fetches the settings and catalogue, then the home screen shows them. */
public class AppStartTest extends AppTest {

    @Test
    public void launchReachesHomeWithTrendingPlaylists() {
        MainActivity home = launchHome();
        ViewPager pager = home.findViewById(R.id.pager);
        waitFor("trending playlists", () -> {
            ListView list = pager.findViewById(android.R.id.list);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        screenshot(home, "home");
        assertTrue(pager.getAdapter().getCount() == 2);
    }
}
