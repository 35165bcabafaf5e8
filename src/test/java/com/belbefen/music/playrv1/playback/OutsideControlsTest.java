/*
 * Drives the service the way the system would. command() takes the intent a button would send,
 * checks that it names MusicService, hands it straight to onStartCommand and lets the clock run
 * 300 ms. notificationButton() also requires the PendingIntent to be immutable. playTwoSongs()
 * must run first in each test, because it fills the shared service and played fields. The tests
 * cover the notification and its buttons, pauses from a headset, calls, audio focus loss and a
 * media button, the widget's buttons, and a reminder notification that plays the paused song
 * again.
 */
package com.belbefen.music.playrv1.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.MainActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Services.MusicService;
import com.belbefen.music.playrv1.Services.NotificationService;
import com.belbefen.music.playrv1.SplashActivity;
import com.belbefen.music.playrv1.Widget.PlayoAppWidget;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/**
 * Jobs 6, 7 and 8, the player from outside the app: the playback notification and media session,
 * the system's pauses (headset out, phone call, sound taken by another app) and media buttons; the
 * home-screen widget; the reminder of a paused song.
 */
public class OutsideControlsTest extends PlaybackBase {
    /**
     * Both fields are null until playTwoSongs runs.
     */
    private MusicService service;
    private List<String> played;

    private void playTwoSongs() throws Exception {
        // The call-state pauses later in the test depend on phone state, so the permission is
        // granted before the service is bound.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        bindMusicService();
        service = service();
        played = playedTitles();
        pick("device songs", 0, deviceSong("Alpha - Band", 8), deviceSong("Beta - Band", 8));
        play("the first song", () -> !played.isEmpty());
    }

    /** The system hands a button's intent to the service. */
    private void command(Intent intent) {
        // The intent must name its component; an implicit intent fails here with a
        // NullPointerException.
        assertEquals(MusicService.class.getName(), intent.getComponent().getClassName());
        service.onStartCommand(intent, 0, 1);
        // The 300 ms of clock let the player act on the command before the caller asserts.
        playFor(300);
    }

    private void notificationButton(PendingIntent button) {
        // Every notification button is checked for an immutable PendingIntent before its intent is
        // run.
        assertTrue(shadowOf(button).isImmutable());
        command(shadowOf(button).getSavedIntent());
    }

    /**
     * Opens MainActivity with the given intent and requires the sliding panel to be expanded,
     * which means the player is showing.
     */
    private void playerOpens(Intent tap, String screenshot) {
        MainActivity main = open(MainActivity.class, tap);
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout_id);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        screenshot(main, screenshot);
    }

    private void playing() {
        // Puts the song back into playing before each system pause, so every pause starts from the
        // same state.
        service.ForceStartPlay();
        waitFor("the song to play", service::IsPng);
    }

    @Test
    public void notificationSessionAndSystemPauses() throws Exception {
        playTwoSongs();
        // The foreground notification only appears once the clock has run.
        play("the notification", () -> shadowOf(service).getLastForegroundNotification() != null);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The song title "Alpha - Band" is shown split at " - ": "Alpha" as the title and "Band"
        // as the text.
        assertEquals("Alpha", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Band", notification.extras.getString(Notification.EXTRA_TEXT));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(notification.getChannelId()).getImportance());
        assertTrue(service.mSession.isActive());
        // The notification carries the active session's token, which links it to the media
        // session.
        assertEquals(service.mSession.getSessionToken().getToken(), notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));

        // Its buttons: pause, play, next, previous; dismissing it closes.
        notificationButton(notification.actions[1].actionIntent);
        // actions[1] toggles: the first press pauses, the second plays. actions[2] is next and
        // actions[0] is previous.
        assertTrue(service.IsPlaybackPaused());
        notificationButton(notification.actions[1].actionIntent);
        assertTrue(service.IsPng());
        notificationButton(notification.actions[2].actionIntent);
        play("the next song", () -> played.size() == 2);
        assertEquals("Beta - Band", played.get(1));
        notificationButton(notification.actions[0].actionIntent);
        // Previous goes back to Alpha with a new player, so played grows to three titles.
        play("the previous song", () -> played.size() == 3);
        notificationButton(notification.deleteIntent);
        // Dismissing the notification pauses the song rather than ending the service.
        assertTrue(service.IsPlaybackPaused());
        playerOpens(shadowOf(notification.contentIntent).getSavedIntent(), "playback-from-notification");

        playing();
        // The becoming-noisy broadcast is the one the system sends when a headset is unplugged.
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        waitFor("the headset's pause", service::IsPlaybackPaused);
        playing();
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call pauses the song, and a return to idle resumes it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor("the call's pause", service::IsPlaybackPaused);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor("the song to go on after the call", service::IsPng);
        // A call picked up also mutes the song; once it ends, the song goes on at full volume.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        waitFor("the answered call's pause", service::IsPlaybackPaused);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor("the song to go on after the answered call", service::IsPng);
        // The volume must be exactly 1.0, with zero tolerance.
        assertEquals(1.0f, service.newPlayer.getVolume(), 0f);
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // This calls the listener of the last audio-focus request directly with a permanent loss.
        // The pause is asserted at once, without waiting.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.IsPlaybackPaused());
        // The broadcast is limited to the app's package and carries a key-down play/pause event,
        // which resumes the paused song.
        app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app().getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        waitFor("the media button's play", service::IsPng);
    }

    @Test
    public void widgetShowsTheSongAndControlsThePlayer() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        // The widget is created before any song plays, so it receives the updates from the first
        // song.
        int widget = shadowOf(widgets).createWidget(PlayoAppWidget.class, R.layout.playo_app_widget);
        playTwoSongs();
        View view = shadowOf(widgets).getViewFor(widget);
        TextView title = view.findViewById(R.id.appwidget_text);
        play("the widget to show the song", () -> "Alpha - Band".equals(title.getText().toString()));

        // Each widget click starts a service intent. getNextStartedService takes that intent and
        // command() delivers it.
        view.findViewById(R.id.widget_play_pause).performClick();
        command(shadowOf(app()).getNextStartedService());
        assertTrue(service.IsPlaybackPaused());
        view.findViewById(R.id.widget_play_pause).performClick();
        command(shadowOf(app()).getNextStartedService());
        assertTrue(service.IsPng());
        view.findViewById(R.id.widget_next_button_id).performClick();
        command(shadowOf(app()).getNextStartedService());
        // This waits until both the new player has played and the widget title has changed.
        play("the next song", () -> played.size() == 2 && "Beta - Band".equals(title.getText().toString()));
        view.findViewById(R.id.widget_prev_button_id).performClick();
        command(shadowOf(app()).getNextStartedService());
        play("the previous song", () -> played.size() == 3 && "Alpha - Band".equals(title.getText().toString()));

        // A tap opens the app through its splash screen, with the player up.
        view.findViewById(R.id.widget_layout_id).performClick();
        // The tap starts SplashActivity, which in turn starts MainActivity; that MainActivity must
        // open with the player up.
        open(SplashActivity.class, nextStarted(SplashActivity.class));
        playerOpens(nextStarted(MainActivity.class), "playback-from-widget");
    }

    @Test
    public void reminderOfThePausedSongPlaysItAgain() throws Exception {
        playTwoSongs();
        // The song is paused before reminders are set up.
        service.PausePlayer(true, true);
        // Reminders on; the user last seen four days ago, the last reminder of a trending song.
        Context context = app();
        DataHolder.SetIsSongNotificationsEnabled(true, context);
        // Four days in milliseconds is 4 × 24 × 3600 × 1000 = 345,600,000, subtracted from now.
        context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).edit()
                .putLong("LastSeenDate", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        DataHolder.SaveLastShowedNotificationType(context, "com.belbefen.music.playrv1.Notification1");
        // Creating NotificationService is what makes a reminder get posted.
        Robolectric.buildService(NotificationService.class).create();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the reminder", () -> reminder(manager) != null);
        Notification reminder = reminder(manager);
        assertEquals(context.getString(R.string.Notification_Description1), reminder.extras.getString(Notification.EXTRA_TITLE));
        // The channel must not be IMPORTANCE_NONE, which would mean it is blocked.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel(reminder.getChannelId()).getImportance());

        // Opening MainActivity with the reminder's content intent resumes the first song.
        open(MainActivity.class, shadowOf(reminder.contentIntent).getSavedIntent());
        play("the song to play again", service::IsPng);
        assertEquals("Alpha - Band", DataHolder.getCurrentlyPlayed().getTitle());
    }

    /**
     * Returns the first posted notification whose content intent holds the action string below, or
     * null. waitFor polls it until that notification appears.
     */
    private static Notification reminder(NotificationManager manager) {
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (notification.contentIntent != null
                    && "com.belbefen.music.playrv1.Notification2".equals(shadowOf(notification.contentIntent).getSavedIntent().getAction())) {
                return notification;
            }
        }
        return null;
    }
}
