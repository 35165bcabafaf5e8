/*
 * Marks the app as being in developer mode whenever this screen is created. On resume it loads
 * rater, ad, notification, sync and API-root settings from DataHolder and UrlHelper into the text
 * fields and shows the SoundCloud id. The save menu item first checks that every number field
 * parses. It then stores each value, resets the rater's state when its launch threshold changed,
 * restarts ApiSynchronizer, calls UIManager.OpenDevModeActivity and finishes.
 */
package com.belbefen.music.playrv1;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Services.ApiSynchronizer;

/**
 * Developer settings screen: onResume fills the fields and saveChanges() writes them back.
 */
public class DevMode extends NewDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dev_mode);

        //Run in Developer mode.
        DataHolder.setIsDeveloperMode(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dev_mode, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        // Saves, then still hands the item to the default handler. Every item other than settings
        // and save is reported as handled.
        if (id == R.id.save_menu_item) {
            saveChanges();

            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void saveChanges() {
        // Every number field must hold a number that fits, else nothing is saved and the screen
        // stays open to correct it.
        try {
            // Parsed values are thrown away, since this loop only checks them. The five fields
            // here must fit an int and the two millisecond fields a long, so "3000000000" in
            // sync_time_seconds or "12a" in any field stops the save. sync_api_root is not
            // checked.
            for (int id : new int[] {R.id.rater_app_launches, R.id.ad_duration_in_seconds_between, R.id.ad_show_after_days, R.id.ad_show_after_screens, R.id.sync_time_seconds})
                Integer.parseInt(((EditText) findViewById(id)).getText().toString());
            Long.parseLong(((EditText) findViewById(R.id.notif_reminder_in_ms)).getText().toString());
            Long.parseLong(((EditText) findViewById(R.id.notif_start_in_ms)).getText().toString());
        } catch (NumberFormatException e) {
            Utils.ShowToastMessage(this, "Numbers only, please");
            return;
        }

        EditText editText = (EditText) findViewById(R.id.rater_app_launches);
        // Compares the stored threshold as text with the field. Any textual difference counts as a
        // change, even "05" against "5".
        if (!(String.valueOf(DataHolder.GetRaterShowAfterAppLaunches(getApplicationContext()))).equals(editText.getText().toString())) {

            // apply() writes in the background.
            SharedPreferences settings = getApplicationContext().getSharedPreferences("appRater", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Clears the processed flag and the launch count in the appRater preferences, so
            // launches are counted from zero under the new threshold.
            editor.putBoolean("isRateProcessed", false);
            editor.putLong("launchCount", 0);
            editor.apply();
        }

        // Stored whether or not it changed, and only after the reset above.
        DataHolder.SetRaterShowAfterAppLaunches(editText.getText().toString(), getApplicationContext());

        editText = (EditText) findViewById(R.id.ad_duration_in_seconds_between);
        DataHolder.SetAdDurationInSecondsBetween(editText.getText().toString(), this);

        editText = (EditText) findViewById(R.id.ad_show_after_days);
        DataHolder.SetAdShowAfterDays(editText.getText().toString(), this);

        editText = (EditText) findViewById(R.id.ad_show_after_screens);
        DataHolder.SetAdShowAfterScreens(editText.getText().toString(), this);

        editText = (EditText) findViewById(R.id.notif_reminder_in_ms);
        DataHolder.SetNotificationReminderInMs(editText.getText().toString(), this);

        editText = (EditText) findViewById(R.id.notif_start_in_ms);
        DataHolder.SetNotificationStartInMs(editText.getText().toString(), this);

        editText = (EditText) findViewById(R.id.sync_time_seconds);
        // The text is a number, checked at the top.
        DataHolder.SetAccountSyncTimeInSeconds(Integer.parseInt(editText.getText().toString()), this);

        editText = (EditText) findViewById(R.id.sync_api_root);
        // The API root is saved exactly as typed.
        UrlHelper.setApiRoot(editText.getText().toString(), this);

        Utils.ShowToastMessage(this, "All good!:)");

        UIManager.OpenDevModeActivity(this);

        // Stopping before starting replaces a running ApiSynchronizer with a new instance instead
        // of sending a second start to the old one.
        stopService(new Intent(this, ApiSynchronizer.class));
        startService(new Intent(this, ApiSynchronizer.class));

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs each time the screen returns to the front, so unsaved edits are overwritten by the
        // stored values.
        EditText editText = (EditText) findViewById(R.id.ad_duration_in_seconds_between);
        editText.setText(String.valueOf(DataHolder.GetAdDurationInSecondsBetween(this)));

        editText = (EditText) findViewById(R.id.ad_show_after_days);
        editText.setText(String.valueOf(DataHolder.GetAdShowAfterDays(this)));

        editText = (EditText) findViewById(R.id.ad_show_after_screens);
        editText.setText(String.valueOf(DataHolder.GetAdShowAfterScreens(this)));

        editText = (EditText) findViewById(R.id.notif_reminder_in_ms);
        editText.setText(String.valueOf(DataHolder.GetNotificationReminderInMs(this)));

        editText = (EditText) findViewById(R.id.notif_start_in_ms);
        editText.setText(String.valueOf(DataHolder.GetNotificationStartInMs(this)));

        editText = (EditText) findViewById(R.id.sync_time_seconds);
        editText.setText(String.valueOf(DataHolder.GetAccountSyncTimeInSeconds(getApplicationContext())));

        editText = (EditText) findViewById(R.id.sync_api_root);
        editText.setText(String.valueOf(UrlHelper.getApiRoot(getApplicationContext())));

        // The text put here is what saveChanges() compares against the stored launch count.
        editText = (EditText) findViewById(R.id.rater_app_launches);
        editText.setText(String.valueOf(DataHolder.GetRaterShowAfterAppLaunches(getApplicationContext())));

        TextView textView = (TextView) findViewById(R.id.sc_key_id);
        // Only displayed, and saveChanges never reads it back.
        textView.setText(DataHolder.GetSoundCloudId());
    }
}
