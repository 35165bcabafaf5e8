package com.belbefen.music.playrv1;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.UrlHelper;

/**
 * Upsell screen for the PRO app. It has no options menu and a close icon instead of the drawer
 * indicator (see NewDrawerActivity). Showing it records the time the PRO notice was last seen;
 * taking the offer marks the notice as used, so the periodic notice stops.
 */
public class PlayoProActivity extends NewDrawerActivity {

    /**
     * True while the screen is started, so UIManager.OpenPlayoProActivity opens no second copy.
     */
    public static boolean active = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playo_pro);
        disableDrawerIndicator(getString(R.string.Notification_Title4));

        DataHolder.UpdateLastSeenPlayoProTime(this);

        Button upgradeButton = (Button) findViewById(R.id.playo_pro_upgrade_button);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DataHolder.SetProNotifUsed(PlayoProActivity.this);

                String packageName = UrlHelper.getProPackageString();
                try {
                    // Market scheme first, web page as fallback when no app handles it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                }
                finish();
            }
        });
    }

    @Override
    public void onStart() {
        active = true;
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        active = false;
    }
}
