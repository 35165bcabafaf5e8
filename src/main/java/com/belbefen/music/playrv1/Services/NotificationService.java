/*
 * Checks once a minute whether to post a reminder notification that opens the main activity on a
 * chosen song. The handler loop checks the time since the user was last seen and since the last
 * reminder. If both are long enough, a worker thread picks a song and shows it. The song source
 * rotates through the saved last-shown type: the paused current song, a random song from a user
 * playlist, or one of the first ten songs of a random trending list. The chosen list is kept in
 * playListData so that Show can put it in the notification's intent.
 */
package com.belbefen.music.playrv1.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.google.gson.GsonBuilder;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Entities.SystemPlayList;
import com.belbefen.music.playrv1.MainActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class NotificationService extends Service {
    /**
     * A user playlist is a candidate only with at least this many songs.
     */
    public static final int MINIMUM_SONGS_COUNTER = 3;
    public ImageLoader imageLoader;
    public Handler myHandler;
    public Runnable myRunnable;

    /**
     * Written by findSongForNotification on the worker thread and read by Show right after, on
     * that same thread.
     */
    public PlayListData playListData;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The first check is only queued here and runs after onCreate returns, so imageLoader is
        // set before Show can use it.
        startMessagesTask();
        imageLoader = new ImageLoader(getContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which restarts
        // the reminder loop through onCreate.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stops the minute loop; a worker thread that has already started still runs to the
            // end.
            myHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void startMessagesTask() {
        final long delayTime = 60000;
        myHandler = new Handler();
        myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (calculateIfShowNotification(getApplicationContext())) {

                        // Song lookup and Show run on a new thread; finally reschedules the loop
                        // without waiting for that thread.
                        new Thread(new Runnable() {
                            public void run() {
                                Show(findSongForNotification());
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    myHandler.postDelayed(myRunnable, delayTime);
                }
            }
        };
        myHandler.postDelayed(myRunnable, 0); // start
    }

    private boolean calculateIfShowNotification(Context context) {
        long notificationStartInMs = DataHolder.GetNotificationStartInMs(context);
        // A zero start setting means this check never allows a notification.
        if (notificationStartInMs == 0) {
            return false;
        }

        // Both thresholds are truncated to whole minutes; for example, 150000 ms becomes 2
        // minutes.
        long minutesToStart = notificationStartInMs / 1000 / 60;
        long minutesToRemindInBetween = DataHolder.GetNotificationReminderInMs(context) / 1000 / 60;
        Date lastSeenTime = DataHolder.GetLastSeenTime(context);
        Date lastNotificationShowTime = DataHolder.GetLastNotificationShow(context);
        Date nowTime = new Date();

        long diffInMsSinceLastSeen = nowTime.getTime() - lastSeenTime.getTime();
        long diffInMsSinceLastNotificationShown = nowTime.getTime() - lastNotificationShowTime.getTime();

        long minutes = diffInMsSinceLastSeen / (60 * 1000);
        long minutesInBetweenNotificationShown = diffInMsSinceLastNotificationShown / (60 * 1000);

        // Example: with a 60-minute start and a 120-minute reminder gap, if the user was last seen
        // 90 minutes ago and the last reminder was 130 minutes ago, both tests pass and true is
        // returned.
        if (minutes >= minutesToStart && minutesInBetweenNotificationShown >= minutesToRemindInBetween) {
            return true;
        }

        return false;
    }

    private Song findSongForNotification() {
        if (!DataHolder.GetIsSongNotificationsEnabled(getApplicationContext())) {
            return null;
        }

        Song randomSong = null;
        ArrayList<Song> arrSong = new ArrayList<>();
        String playListName = "";
        Long playListId = (long) -1;
        // The saved type decides the source. A paused song is offered only after type 1, and
        // playlists are skipped after type 3.
        String lastShownType = DataHolder.GetLastShowedNotificationType(getApplicationContext());
        // PauseResume
        if (lastShownType.equals("com.belbefen.music.playrv1.Notification1") && DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null) {
            // Only a paused song qualifies, and the current shared play list is carried along so
            // the notification reopens it.
            if (askMusicService(isPlaybackPaused)) {
                DataHolder.SaveLastShowedNotificationType(getContext(), "com.belbefen.music.playrv1.Notification2");

                randomSong = DataHolder.getCurrentlyPlayed();
                arrSong = (ArrayList<Song>) DataHolder.getPlayListData().getTracks();
                playListName = DataHolder.getPlayListData().getName();
                playListId = DataHolder.getPlayListData().playLisId;
            }
        }

        // Playlist songs
        if (randomSong == null && !lastShownType.equals("com.belbefen.music.playrv1.Notification3")) {

            List<PlayList> listPlayListsFull = PlayList.GetAllUserPlaylistsByPositionDesc();
            List<PlayList> listPlayListsFiltered = new ArrayList<PlayList>();
            for (PlayList item : listPlayListsFull) {
                if (item.totalSongs() >= MINIMUM_SONGS_COUNTER) {
                    listPlayListsFiltered.add(item);
                }
            }

            if (listPlayListsFiltered.size() > 0) {
                PlayList chosenPlayList = null;
                if (listPlayListsFiltered.size() > 1) {
                    chosenPlayList = listPlayListsFiltered.get(new Random().nextInt(listPlayListsFiltered.size())); // pick random playlist
                } else {
                    chosenPlayList = listPlayListsFiltered.get(0); // pick first one
                }
                // The song index is drawn from 0 up to totalSongs, which is at least
                // MINIMUM_SONGS_COUNTER here.
                randomSong = chosenPlayList.getSongs().get(new Random().nextInt((int) chosenPlayList.totalSongs())); // pick random song in playlist
                arrSong = (ArrayList<Song>) chosenPlayList.getSongs();
                playListName = chosenPlayList.getName();
                playListId = chosenPlayList.getId();
            }

            DataHolder.SaveLastShowedNotificationType(getContext(), "com.belbefen.music.playrv1.Notification3");
        }

        // Trending songs
        if (randomSong == null) {
            // Pick a random song among the first ten that differs from the paused one
            List<SystemPlayList> trendingPlayLists = DataHolder.GetTrendingPlaylists(getContext());
            if (trendingPlayLists != null && trendingPlayLists.size() != 0) {
                SystemPlayList trendingPlayList = trendingPlayLists.get(new Random().nextInt(trendingPlayLists.size()));
                List<Song> localSongs = trendingPlayList.getPlayList().getSongs();
                // A list of fewer than ten songs leaves randomSong null without changing the saved
                // type, so Show returns without posting.
                if (localSongs.size() >= 10) {
                    Song currentlyPlayed = new Song();
                    Song candidateSong = new Song();

                    // currentlyPlayed is replaced only when playback is paused; otherwise the new
                    // empty Song is used for the comparison below.
                    if (DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null) {
                        if (askMusicService(isPlaybackPaused)) {
                            currentlyPlayed = DataHolder.getCurrentlyPlayed();
                        }
                    }
                    // Draws from indexes 0 to 9 until the candidate has a non-null SoundCloud id
                    // that differs from currentlyPlayed's.
                    while (candidateSong.getSoundCloudId() == null || candidateSong.getSoundCloudId().equals(currentlyPlayed.getSoundCloudId())) {
                        candidateSong = localSongs.get(new Random().nextInt(10));
                    }
                    randomSong = candidateSong;
                    arrSong = (ArrayList<Song>) localSongs;
                    playListName = trendingPlayList.getName();
                    // Songs picked from trending lists are given play list id -1.
                    playListId = (long) -1;

                    DataHolder.SaveLastShowedNotificationType(getApplicationContext(), "com.belbefen.music.playrv1.Notification1");
                }
            } else {
                // With no trending lists, type 1 is saved and null is returned, so nothing is
                // shown this round.
                DataHolder.SaveLastShowedNotificationType(getContext(), "com.belbefen.music.playrv1.Notification1");
                return null;
            }
        }
        // Built on every path that reaches this line, including when no song was found.
        playListData = new PlayListData(arrSong, playListName, playListId);

        return randomSong;
    }

    public void Show(Song randomSong) {
        // The notification is skipped if the music service runs in the foreground, there is no
        // network, no song was found, reminders are off, or music is playing.
        if (Utils.isServiceRunningOnForeground(MusicService.class, getApplicationContext())) {
            return;
        }
        if (!Utils.IsNetworkAvailable()) {
            return;
        }
        if (randomSong == null) {
            return;
        }
        if (!DataHolder.GetIsSongNotificationsEnabled(getApplicationContext())) {
            return;
        }
        if (DataHolder.getMusicService() != null && askMusicService(isPlaying)) {
            return;
        }

        // The type saved by findSongForNotification becomes the intent action and selects the
        // texts below.
        final String lastShownNotificationType = DataHolder.GetLastShowedNotificationType(getApplicationContext());
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.setAction(lastShownNotificationType);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only fields marked with @Expose go into the JSON extra.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        intent.putExtra("notificationData", gsonBuilder.create().toJson(playListData));
        // The extra holds the song's position minus one; for example, position 3 is sent as 2.
        intent.putExtra("notificationDataSongPosition", randomSong.getPosition() - 1);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras with the newest song.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = new Notification.Builder(getApplicationContext());
        // From API 26 a notification shows only on a channel; the reminders have their own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("com.belbefen.music.playrv1.reminders", "Song reminders", NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId("com.belbefen.music.playrv1.reminders");
        }
        // Only a cached image is used; when the cache has none, no large icon is set below.
        Bitmap bigImage = imageLoader.getImageFromCache(randomSong.getBigImage());
        builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notif_logo_play)
                .setAutoCancel(false)
                .setStyle(new Notification.BigPictureStyle().bigPicture(bigImage).bigLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.app_icon)).getBitmap()));
        if (bigImage != null) {
            builder.setLargeIcon(bigImage);
        }

        // At most one of the three blocks applies, chosen by the saved type; each sets the texts
        // and sends a show event.
        if (lastShownNotificationType.equals("com.belbefen.music.playrv1.Notification1")) {
            builder.setContentText(randomSong.getClearTitle())
                    .setContentTitle(getContext().getString(R.string.Notification_Title3))
                    .setSubText("");
            // sendLog
            Utils.SendGoogleEvent("", "Song Notifications", "Trending song", "Show", getApplicationContext());
        }

        if (lastShownNotificationType.equals("com.belbefen.music.playrv1.Notification2")) {
            builder.setContentText(randomSong.getClearTitle())
                    .setContentTitle(getContext().getString(R.string.Notification_Description1))
                    .setSubText("");
            // sendLog
            Utils.SendGoogleEvent("", "Song Notifications", "Pause resume", "Show", getApplicationContext());
        }

        if (lastShownNotificationType.equals("com.belbefen.music.playrv1.Notification3")) {
            // The playlist line is formatted with the name of the song's own playlist.
            builder.setContentText(String.format(getContext().getString(R.string.Notification_Title2), randomSong.getPlaylist().getName()))
                    .setContentTitle(getContext().getString(R.string.Notification_Title1))
                    .setSubText(randomSong.getClearTitle());

            // sendLog
            Utils.SendGoogleEvent("", "Song Notifications", "Playlist song", "Show", getApplicationContext());
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The old notification under the same id is cancelled first, so only the newest reminder
        // is shown.
        notificationManager.cancel(DataHolder.NOTIFY_ID);
        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notificationManager.notify(DataHolder.NOTIFY_ID, notification);

        // Recording the time restarts the reminder gap that calculateIfShowNotification checks.
        DataHolder.UpdateLastNotificationShow(getApplicationContext());
    }

    public Context getContext() {
        return this;
    }

    /**
     * Every caller checks getMusicService for null before asking, and the call runs on the
     * player's looper.
     */
    private final Callable<Boolean> isPlaybackPaused = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            return DataHolder.getMusicService().IsPlaybackPaused();
        }
    };

    private final Callable<Boolean> isPlaying = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            return DataHolder.getMusicService().IsPng();
        }
    };

    /**
     * The song lookup and Show run on the worker thread, but the player may be used only on its own
     * looper: the question is posted there and the worker waits for the answer.
     */
    private boolean askMusicService(Callable<Boolean> question) {
        // The question is wrapped so that its result can be waited on from this thread.
        FutureTask<Boolean> answer = new FutureTask<>(question);
        new Handler(DataHolder.getMusicService().getPlayerLooper()).post(answer);
        try {
            // Blocks the worker until the player's looper has run the question; any failure or
            // interruption counts as false.
            return answer.get();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
