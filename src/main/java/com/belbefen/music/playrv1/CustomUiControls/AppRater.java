/*
 * Shows a star-rating prompt after a set number of app launches. appLaunch counts launches in the
 * "appRater" preferences and calls showDialog once the count reaches the threshold from
 * DataHolder. showDialog resets the count, and a user rating marks the prompt done, with 4 or 5
 * stars sending the user to the store page. Both methods write through the same editor, so
 * appLaunch's final commit keeps whatever showDialog put last.
 */
package com.belbefen.music.playrv1.CustomUiControls;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.R;

public class AppRater {
    public static void appLaunch(final Context context) {
        final SharedPreferences preferences = context.getSharedPreferences("appRater", 0);
        final SharedPreferences.Editor editor = preferences.edit();
        int REMIND_LATER_INTERVAL = DataHolder.GetRaterShowAfterAppLaunches(context);

        // A zero threshold turns the prompt off. Once a rating has been given, the flag stays
        // true, because nothing here sets it back to false.
        if (preferences.getBoolean("isRateProcessed", false) || REMIND_LATER_INTERVAL == 0) {
            return;
        }

        Long launchCount = preferences.getLong("launchCount", 0) + 1;
        editor.putLong("launchCount", launchCount);
        // With a threshold of 5, launches 1 to 4 only count up; the fifth shows the dialog, which
        // resets the count to 0, so the next prompt needs five more launches. If showDialog throws
        // first, the incremented count is still committed and the prompt is tried again on the
        // next launch.
        if (launchCount >= REMIND_LATER_INTERVAL) {
            try {
                showDialog(context, editor);
            } catch (Exception e) {
                Log.e("RATER", e.toString());
            }
        }
        editor.commit();
    }

    public static void showDialog(final Context context, final SharedPreferences.Editor editor) {
        final String appPackageName = context.getPackageName();

        final Dialog alertDialog = new Dialog(context);
        alertDialog.setCanceledOnTouchOutside(false);

        View alertView;
        LayoutInflater li = LayoutInflater.from(context);
        alertView = li.inflate(R.layout.app_rating, null);

        LinearLayout layout = alertView.findViewById(R.id.rater_layout);
        RatingBar ratingBar = alertView.findViewById(R.id.rating_bar);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (!fromUser)
                    return;

                // Only 4 or 5 stars open the store. The market URI is tried first, and the web
                // store page is used when no app handles it.
                if (rating >= 4) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
                    // Any rating the user picks, low ones included, marks the prompt processed, so
                    // appLaunch stops counting.
                    editor.putBoolean("isRateProcessed", true);
                    editor.commit();

                alertDialog.dismiss();
                Utils.SendGoogleEvent("", "App Rater", "Rater click", String.valueOf(rating), context);
            }
        });

        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);

        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(layout);
        alertDialog.show();

        // This reset restarts the launch cycle when the dialog is closed without a rating, because
        // isRateProcessed then stays false.
        editor.putLong("launchCount", 0);
        editor.commit();

        Utils.SendGoogleEvent("", "App Rater", "Rater show", "X", context);
    }
}
