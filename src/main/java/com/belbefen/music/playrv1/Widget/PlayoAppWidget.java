/*
 * Renders home-screen widget instances from the app's shared playback state. onUpdate calls
 * updateAppWidget for every id, and that method reads the current song and music service from
 * DataHolder. It picks a station layout for radio songs and the standard layout otherwise, then
 * wires the prev, next and play/pause buttons to MusicService actions and the widget body to
 * SplashActivity. The title, cover and button icon are filled in only when the song or service is
 * present, and the finished RemoteViews replace the widget's views. The other lifecycle callbacks
 * add no behaviour.
 */
package com.belbefen.music.playrv1.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Services.MusicService;
import com.belbefen.music.playrv1.SplashActivity;

/**
 * Implementation of App Widget functionality.
 */
public class PlayoAppWidget extends AppWidgetProvider {

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        for(int id : ids) {
        }
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId :appWidgetIds)
        {
            // Every id gets views built from the same shared state.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        RemoteViews views;
        // A null song means the standard layout is used and the title and image keep what the
        // layout defines.
        Song song = DataHolder.getCurrentlyPlayed();

        if (song == null) {
            views = new RemoteViews(context.getPackageName(), R.layout.playo_app_widget);
        }
        else if (song.getType()== Enums.SongType.Radio) {
            views = new RemoteViews(context.getPackageName(), R.layout.playo_app_widget_station);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.playo_app_widget);
        }

        MusicService musicService = DataHolder.getMusicService();

        // Previous button
        Intent intentPrev = new Intent(context, MusicService.class);
        intentPrev.setAction(MusicService.ACTION_PREV);

        // All three service PendingIntents use request code 0; they stay distinct because intent
        // matching compares their actions, which differ.
        PendingIntent pendingIntentPrev = PendingIntent.getService(context, 0, intentPrev, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_prev_button_id, pendingIntentPrev);

        // Next button
        Intent intentNext = new Intent(context, MusicService.class);
        intentNext.setAction(MusicService.ACTION_NEXT);

        PendingIntent pendingIntentNext = PendingIntent.getService(context, 0, intentNext, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_next_button_id, pendingIntentNext);

        // Play/Pause button.
        Intent intentPlay = new Intent(context, MusicService.class);
        intentPlay.setAction(MusicService.ACTION_TOGGLE_PLAYBACK);

        PendingIntent pendingIntentPlay = PendingIntent.getService(context, 0, intentPlay, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_play_pause, pendingIntentPlay);

        // Fills default playlist data when DataHolder has none, on every widget update.
        if (DataHolder.getPlayListData() == null) {
            Utils.fillDefaultPlaylistData();
        }

        // Set appWidget text and avatar
        if (song != null) {
            views.setTextViewText(R.id.appwidget_text, DataHolder.getCurrentlyPlayed().getTitle());
            // Uses only an image already in the cache; on a cache miss the placeholder drawable is
            // decoded instead.
            Bitmap bmImg = DataHolder.GetImageLoader(DataHolder.getAppContext()).getImageFromCache(song.getSmallImage());
            if (bmImg != null) {
                views.setImageViewBitmap(R.id.widget_avatar, bmImg);
            } else {
                views.setImageViewBitmap(R.id.widget_avatar, BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_bw_100));
            }
        }

        // Set button drawable.
        if (musicService != null) {
            if (musicService.IsPng()) {
                // When IsPng returns true, radio songs show a stop icon and other songs show a
                // pause icon.
                if (song != null && song.getType() == Enums.SongType.Radio) {
                    views.setImageViewResource(R.id.widget_play_pause, R.drawable.stop_icon);
                } else {
                    views.setImageViewResource(R.id.widget_play_pause, R.drawable.pause_icon);
                }
            } else {
                views.setImageViewResource(R.id.widget_play_pause, R.drawable.play_icon);
            }
        }

        // Set clickable widget
        try {
            // Builds an explicit launcher MAIN intent to SplashActivity, without a transition
            // animation and with the to_open_player extra set to true.
            Intent newIntent = new Intent(Intent.ACTION_MAIN);
            newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            newIntent.setComponent(new ComponentName(context.getPackageName(), SplashActivity.class.getName()));
            newIntent.putExtra("to_open_player", true);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, newIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.widget_layout_id, pendingIntent);

        } catch (ActivityNotFoundException e) {
            // If ActivityNotFoundException is thrown while building the launch intent, an error
            // toast is shown and the body is left without a click action.
            Toast.makeText(context.getApplicationContext(), context.getString(R.string.SomeErrorOccured), Toast.LENGTH_SHORT).show();
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

}
