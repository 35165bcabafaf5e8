/*
 * Runs the app's audio playback as an Android service that owns one ExoPlayer at a time, picks
 * tracks by index from the shared playlist in DataHolder, and reports state to the UI through
 * local broadcasts. A request (bind, notification button, media session callback or UI call) sets
 * songPosn, then prepareSong resolves the Song and either resumes the loaded source or builds a
 * new one; for SoundCloud tracks it first goes through SearchAPIV2Url to fetch a stream URL. The
 * player's state callbacks drive the UI intents, the media session and the notification, and on
 * ENDED they apply the repeat mode. Errors are handled on a worker thread: SoundCloud streams
 * retry by swapping the API key or searching for a replacement track, with counters capped at
 * retriesNumber, while radio and local errors pause. playSong and PausePlayer repost themselves to
 * the player's looper when called from another thread, and two main-looper runnables poll the
 * position each second and read radio titles every 10 s.
 */
package com.belbefen.music.playrv1.Services;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import com.google.android.exoplayer2.DefaultRenderersFactory;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.ApplicationListeners.AudioFocusChangeListenerImpl;
import com.belbefen.music.playrv1.ApplicationListeners.MusicIntentReceiver;
import com.belbefen.music.playrv1.ApplicationListeners.PhoneListener;
import com.belbefen.music.playrv1.Common.ApiParser;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.MainActivity;
import com.belbefen.music.playrv1.Network.OkHttp.DefaultDataSourceFactory;
import com.belbefen.music.playrv1.Network.OkHttp.OkHttpDataSourceFactory;
import com.belbefen.music.playrv1.Network.RequestMaker;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Runnable.MetaDataCallbackRunnable;
import com.belbefen.music.playrv1.Runnable.MetaDataRunnable;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own player through Player.Listener and to audio capability changes; onCreate
 * stores this instance in DataHolder so other parts of the app reach it.
 */
public class MusicService extends Service
        implements Player.Listener, AudioCapabilitiesReceiver.Listener{
    /**
     * Actions handled in onStartCommand; buildNotification wraps them in PendingIntents aimed at
     * this service, so each notification button restarts the service with one of them.
     */
    public static final String
            ACTION_TOGGLE_PLAYBACK = "com.belbefen.music.playrv1.TOGGLE_PLAYBACK";                                                 // Toggle the playing and paused states
    public static final String
            ACTION_CLOSE = "com.belbefen.music.playrv1.CLOSE";                                                                     // Stop the service
    public static final String
            ACTION_NEXT = "com.belbefen.music.playrv1.NEXT";                                                // Skip to the next track
    public static final String
            ACTION_PREV = "com.belbefen.music.playrv1.PREV";
    /**
     * Selectors passed to updateMediaSession: META_CHANGED sets metadata and playback state,
     * PLAYSTATE_CHANGED sets only the playback state.
     */
    public static final String
            META_CHANGED = "playo_metachanged";
    public static final String
            PLAYSTATE_CHANGED = "playo_playstatechanged";
    /**
     * Cap shared by numberOfKeyReplaceRetries and numberOfTrackReplaceRetries in
     * handleStreamException; both counters are reset when the player reaches STATE_READY.
     */
    public static final int
            retriesNumber = 5;
	public static final int
			slowInternetConnectionTimeOut = 5000;
	/**
	 * Static, so it is shared across instances; this service clears it when playback reaches
	 * STATE_READY.
	 */
	public static boolean
			isSlowInternetConnectionRetried = false;
	public AudioManager
            mAudioManager;
    public  AudioFocusChangeListenerImpl
            mAudioFocusChangeListener;
    public NotificationManagerCompat mNotificationManager;
    public MediaSessionCompat
            mSession;
    public Random
            rand;                                                                                                              // Used by the shuffle mode
    /**
     * Reused Intent objects sent through LocalBroadcastManager; extras put on playerStateIntent,
     * durationPositionIntent and bufferProgressIntent replace the previous value, so each send
     * carries the latest one.
     */
    public Intent
            playerStateIntent,                                                                                                 // Play\pause intents
            durationPositionIntent,                                                                                            // player position and duration update intent
            bufferProgressIntent,
            openPlayerActionIntent,
            brokenTrackProcessed,
            onDataSourceChangedIntent,
            hidePreloaderIntent,
            showPreloaderIntent;
    /**
     * Built once in onCreate; preparePlayer picks localDataSourceFactory for Local songs and
     * onlineDataSourceFactory, backed by OkHttp, for every other type.
     */
    public DataSource.Factory
            localDataSourceFactory,
            onlineDataSourceFactory;
    /**
     * Parsed from currentlyPlayedPath in preparePlayerWithStreamUrl, which stores it as the single
     * entry of streams.
     */
    public Uri
            contentUri;
    public ExoPlayer newPlayer;                                                                                                    // Player instance
    public PlayListData
            currentPlayListData;                                                                                               // Currently playing playlist
    public Song
            playedSong;
    /**
     * Path of the loaded source, compared in prepareSong with contains() to skip reloading the
     * same song; while SearchAPIV2Url finishes it briefly holds the fetched stream URL. Empty
     * means nothing is loaded (see ClearCurrentlyPlayed).
     */
    public String
            currentlyPlayedPath = "";                                                                                          // Currently playing file
    /**
     * Zero-based, while Song.getPosition() is one-based (onBind subtracts 1); -1 means no song
     * chosen, which prepareSong rejects as out of range.
     */
    public int
            songPosn=-1;                                                                                                        // Index of the current song in the playlist
    /**
     * playerNeedsSource is set when preparePlayer builds a player and cleared once a source is
     * prepared; wasBrokenTrack is set by onPlayerError and cleared at STATE_READY; mFocusGranted
     * holds the result of the last audio focus request.
     */
    public boolean
            playerNeedsSource,
            isSongPickedByUser = false,
            isShowNotification = true,
            wasBrokenTrack = false,
            shuffle = false,                                                                                                   // shuffle mode
            IsBufferStarted = false,
            mFocusGranted;
    /**
     * Background thread whose looper backs mainHandler, which receives the media source event
     * callbacks; onDestroy quits it.
     */
    public HandlerThread
            mHandlerThread;
    /**
     * mainHandler runs on mHandlerThread, not the main thread; positionUpdateHandler is on the
     * main looper and runs the position and radio title runnables.
     */
    public Handler
            mainHandler,
            positionUpdateHandler = null;
    /**
     * mNotifyMode keeps the mode applied by the last updateNotification call, so a move out of
     * foreground can be detected; the two retry counters are checked against retriesNumber.
     */
    public int
			mNotifyMode = 0,
            numberOfKeyReplaceRetries = 0,
            numberOfTrackReplaceRetries = 0;
    /**
     * Grows for the life of the service: SearchTrackTask adds the failing track before searching
     * and skips any result already listed, so a track that broke once is not chosen again as a
     * replacement.
     */
    public ArrayList<Long>
            brokenStreamsIds;                                                                                                  // SoundCloud ids of the broken streams
    /**
     * Created in the constructor, so every bind returns the same binder instance.
     */
    public final IBinder
            musicBind;
    /**
     * Read at STATE_ENDED in onPlayerStateChanged; the default All makes the list wrap to the
     * start.
     */
    public Enums.RepeatState
            repeatState = Enums.RepeatState.All;                                                                               // Repeat mode flags

    public Timer
            timerScheduler;

	//ExoPlayer
	public Uri[]
			streams;
	/**
	 * Cleared by releasePlayer; preparePlayer builds its own local DefaultTrackSelector and does
	 * not store it here.
	 */
	public TrackSelector
			trackSelector;
	public EventLogger
			eventLogger;
	/**
	 * Last capabilities seen by onAudioCapabilitiesChanged, compared with the next report to
	 * decide on a rebuild.
	 */
	public AudioCapabilities
			audioCapabilities;

	/**
	 * One meter shared by both data source factories and every player, static so its estimate
	 * outlives a player; it is not reset on network type changes, and its sliding window weight is
	 * capped at 2000.
	 */
	public static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter.Builder(null).setSlidingWindowMaxWeight(2000).setClock(Clock.DEFAULT).setResetOnNetworkTypeChange(false).build();

	/**
	 * Updated on each player state change and when preparePlayer starts with autoPlay;
	 * recentlyPlayed compares it with IDLE_DELAY.
	 */
	public long
			mLastPlayedTime = 0L;

	/**
	 * 5 * 1000 * 60 = 300000 ms, five minutes; after this long without activity updateNotification
	 * drops to NOTIFY_MODE_NONE.
	 */
	public static final int IDLE_DELAY = 5*1000*60;

    /**
     * FOREGROUND while playing (startForeground), BACKGROUND when paused within IDLE_DELAY (a
     * plain notification), NONE after that.
     */
    public static final int
            NOTIFY_MODE_NONE = 0,
            NOTIFY_MODE_FOREGROUND = 1,
            NOTIFY_MODE_BACKGROUND = 2;
    public final static String NAVIGATE_NOWPLAYING = "navigate_nowplaying";

	public static final String
			TAG = "PlayerActivity";

    /**
     * The binder exists before onCreate runs, so onBind can return it at any time.
     */
    public MusicService() {
        musicBind = new MusicBinder();
    }

    /**
     * Clients in the same process cast the returned IBinder to this class and call getService to
     * reach the service directly.
     */
    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * If DataHolder holds a played song, its one-based position becomes songPosn (position 3 gives
     * index 2) and the song is prepared without starting, so a client that binds finds the last
     * track loaded.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if(DataHolder.getCurrentlyPlayed()!=null){
            songPosn = DataHolder.getCurrentlyPlayed().getPosition() - 1;
            prepareSong(false, false);
        }
        return musicBind;
    }

    /**
     * Returning false asks the system not to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * A null intent is ignored; START_NOT_STICKY means the system does not recreate the service
     * after killing it unless a new start arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return START_NOT_STICKY;

        try {
            // A missing action becomes an empty string, so the switch on String cannot throw and
            // falls to default.
            String action = intent.getAction() == null ? "" : intent.getAction();
            switch (action) {
                // IsPlaybackPaused also reports true when there is no player, so the toggle then
                // starts playback through ForceStartPlay.
                case ACTION_TOGGLE_PLAYBACK: {
                    if (IsPlaybackPaused()) {
                        ForceStartPlay();
                    } else {
                        PausePlayer(true, true);
                    }
                    break;
                }
                case ACTION_PREV:
                    PlayPrev();
                    break;
                case ACTION_NEXT:
                    PlayNext(true);
                    break;
                // Sent by the notification's delete intent: the service leaves the foreground with
                // its notification removed, then pauses with needToUpdateNotification false, so
                // PausePlayer does not post the notification again.
                case ACTION_CLOSE:
                    isShowNotification = false;
                    stopForeground(true);
                    PausePlayer(true, false);
                    break;
                default:
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return START_NOT_STICKY;
    }

    /**
     * The media session is set up first because preparePlayer and buildNotification both use
     * mSession, and the service is registered in DataHolder before the playlist is restored.
     */
    @Override
    public void onCreate(){
        //create the service
        super.onCreate();

        // Session setup errors are caught so the rest of onCreate still runs.
        try {
            setUpMediaSession();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        mNotificationManager = NotificationManagerCompat.from(this);

        brokenStreamsIds = new ArrayList<>();

        // Starts the one-second position polling and gets the audio manager and focus listener.
        initMusicPlayer();
        rand = new Random();
        // Action names the UI registers for through LocalBroadcastManager; each Intent is reused
        // for every send.
        playerStateIntent = new Intent("play_state_changed");
        durationPositionIntent = new Intent("duration_position_changed");
        bufferProgressIntent = new Intent("buffer_progress_changed");
        openPlayerActionIntent = new Intent("open_player_action_occurred");
        brokenTrackProcessed = new Intent("broken_track_processed");
        onDataSourceChangedIntent = new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED");
        hidePreloaderIntent = new Intent("hide_preloader_action");
        showPreloaderIntent = new Intent("show_preloader_action");

        // Headset plug and becoming-noisy broadcasts go to the receiver held in DataHolder;
        // onDestroy unregisters the receiver DataHolder returns then.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        //Register mReceiver
        registerReceiver(DataHolder.getMusicIntentReceiver(), filter);
        DataHolder.setMusicService(this);
        // Calls pause the playback (PhoneListener); listening needs the phone state permission.
        try {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(new PhoneListener(this), PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // With no playlist loaded, Utils.fillDefaultPlaylistData fills one; the second check
        // covers the case where none is set even after that.
        if (DataHolder.getPlayListData() == null) {
            Utils.fillDefaultPlaylistData();
        }

        if (DataHolder.getPlayListData() != null) {
            SetCurrentPlayListData(DataHolder.getPlayListData());
        }

        // Restores the last song so the notification and media session have something to show
        // before any prepare.
        if(DataHolder.getCurrentlyPlayed() != null)
        {
            playedSong = DataHolder.getCurrentlyPlayed();
        }

        Utils.UpdateWidget(this);

	    // Background-priority thread; its looper backs mainHandler for media source events.
	    mHandlerThread = new HandlerThread("MusicPlayerHandler", Process.THREAD_PRIORITY_BACKGROUND);
	    mHandlerThread.start();
	    mainHandler = new Handler(mHandlerThread.getLooper());

	    // Both factories get the shared meter; the first, OkHttp-based, serves network streams and
	    // the second serves local content.
	    onlineDataSourceFactory = buildDataSourceFactory(true, false);
	    localDataSourceFactory = buildDataSourceFactory(true, true);
    }

	/**
	 * Picks the factory kind by isLocal and passes the shared BANDWIDTH_METER when
	 * useBandwidthMeter is true, null otherwise.
	 */
	private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter, boolean isLocal) {
		return isLocal ?
				buildDefaultDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null) :
				buildOkHttpDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
	}

	/**
	 * Uses the app's DefaultDataSourceFactory with a user agent that Util.getUserAgent builds from
	 * the given application name.
	 */
	public DataSource.Factory buildDefaultDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
		return new  DefaultDataSourceFactory(getContext(), Util.getUserAgent(this,
				"PlayoApp"), bandwidthMeter);
	}

	/**
	 * Each call creates a new OkHttpClient; onCreate calls it once, so one client serves the
	 * service's online streams.
	 */
	public DataSource.Factory buildOkHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
		return new OkHttpDataSourceFactory(new OkHttpClient(), Util.getUserAgent(this, "PlayoApp"), bandwidthMeter);
    }

	/**
	 * 0 with no player; otherwise ExoPlayer's estimate of how much of the media is buffered, from
	 * 0 to 100.
	 */
	public int getBufferPercentage(){
		return newPlayer == null ? 0 : newPlayer.getBufferedPercentage();
    }

	@Override
	public void onRepeatModeChanged(int repeatMode) {
		Player.Listener.super.onRepeatModeChanged(repeatMode);
	}

	@Override
	public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

	}

	/**
	 * A new track set follows a new source, so the session metadata (title, art, duration) is
	 * rebuilt; exceptions are caught because updateMediaSession reads the player and the image
	 * cache.
	 */
	@Override
	public void onTracksChanged(Tracks tracks) {
		try {
			updateMediaSession(META_CHANGED);
		} catch (Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onLoadingChanged(boolean isLoading) {

	}

	/**
	 * Builds a log string, sends play/pause and preloader broadcasts, resets failure bookkeeping
	 * on READY and applies the repeat mode on ENDED. It ends by refreshing the session's playback
	 * state and stamping mLastPlayedTime, which the early return at ENDED skips.
	 */
	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		String text = "playWhenReady=" + playWhenReady + ", playbackState=";
		switch (playbackState) {
			case Player.STATE_IDLE:
				text += "idle";
				// Idle follows a release or stop, so the UI is shown paused.
				sendPauseIntent();
				
				break;
			case Player.STATE_BUFFERING:
				text += "buffering";
                // The broadcast carries the buffered percentage; the UI shows paused with a
                // preloader until READY hides it.
                bufferProgressIntent.putExtra("player_buffer_progress", newPlayer.getBufferedPercentage());
				LocalBroadcastManager.getInstance(this).sendBroadcast(bufferProgressIntent);

                sendPauseIntent();
				showPreloadAnimation();
				
				break;
			case Player.STATE_READY:
				// The stream loads, so failure bookkeeping resets: the slow-connection flag,
				// wasBrokenTrack and both retry counters, giving a later failure the full five
				// attempts again.
				isSlowInternetConnectionRetried = false;
				text += "ready";
				wasBrokenTrack = false;
				if (numberOfKeyReplaceRetries != 0) numberOfKeyReplaceRetries = 0;
				if (numberOfTrackReplaceRetries != 0) numberOfTrackReplaceRetries = 0;

				// READY with playWhenReady false is a loaded track that is paused.
				if (!playWhenReady) {
					sendPauseIntent();

} else {
                    sendPlayIntent();
					// A station starts the reading of its title on air (radioMetaDataRunnable).
					if (playedSong.getType() == Enums.SongType.Radio && radioMetaDataSong != playedSong) {
						// radioMetaDataSong marks the station already being read, so repeated
						// READY reports for the same station do not start a second reading loop;
						// removeCallbacks drops any pending run before a fresh one is posted.
						radioMetaDataSong = playedSong;
						positionUpdateHandler.removeCallbacks(radioMetaDataRunnable);
						positionUpdateHandler.post(radioMetaDataRunnable);
					}
				}
				hidePreloadAnimation();
				// Position 0 at READY marks the start of a track rather than a resume or seek, so
				// the play events are sent once per start: a type-specific one for local songs and
				// radio, then a general one.
				if (newPlayer.getCurrentPosition() == 0) {
					switch (playedSong.getType()) {
						case Local:
							Utils.SendGoogleEvent("Player", "play local song", playedSong.getClearTitle(), playedSong.getClearTitle(), MusicService.this);
							break;
						case Radio:
							Utils.SendGoogleEvent("Player", "play radio", playedSong.getClearTitle(), playedSong.getClearTitle(), MusicService.this);
							break;
						default:
							break;
					}
					Utils.SendGoogleEvent("Player", "play song", playedSong.getClearTitle(), playedSong.getClearTitle(), MusicService.this);
				}
				break;
			case Player.STATE_ENDED:
				text += "ended";
				// ENDED is ignored with no tracks or after an error, since onPlayerError decides
				// what plays next; this return also skips the session update and mLastPlayedTime
				// below.
				if (GetCurrentPlayListData() == null || GetCurrentPlayListData().getTracks().size() == 0 || wasBrokenTrack) {
					return;
				}
				// Pausing a player that has already ended reports ended again; only the report of
				// the track running out moves on.
				if (!playWhenReady) break;

				// None: after the last index, the list goes back to index 0, which is prepared
				// without starting. One stays on the current track. All always advances.
				switch (repeatState) {
					case None:
						// Example with 4 tracks: at songPosn 3 the index resets to 0 and track 0
						// is loaded paused; at songPosn 1 PlayNext moves to 2 and plays it.
						if (songPosn >= GetCurrentPlayListData().getTracks().size() - 1) {
							songPosn = 0;

							prepareSong(false, false);
						} else {
							PlayNext(false);
						}
						break;
					case One:
						// Seeking to 1 ms restarts the same source, and playWhenReady is still
						// true, so the track plays again.
						newPlayer.seekTo(1L);

						break;
					case All:
						PlayNext(false);
						break;
					default:
						break;
				}
				break;
			default:
				text += "unknown";
				break;
		}
		Log.d("Player State", text);

		try {
			// Runs for every state, so the session's play/pause state and position follow the
			// player.
			updateMediaSession(PLAYSTATE_CHANGED);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Any state change counts as activity for the IDLE_DELAY check in recentlyPlayed.
		mLastPlayedTime = System.currentTimeMillis();
	}

	@Override
	public void onTimelineChanged(Timeline timeline, int reason) {
		Player.Listener.super.onTimelineChanged(timeline, reason);
    }

	/**
	 * Each member is created only while still null, so repeated calls do not start a second
	 * polling chain.
	 */
	private void initMusicPlayer() {

	    if (positionUpdateHandler == null) {
			positionUpdateHandler = new Handler(Looper.getMainLooper());
            // First position poll after 1000 ms; positionUpdateRunnable reposts itself from then
            // on.
            positionUpdateHandler.postDelayed(positionUpdateRunnable, 1000);
        }

        if (mAudioManager == null)
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (mAudioFocusChangeListener == null)
            mAudioFocusChangeListener = new AudioFocusChangeListenerImpl();
	}

	/**
	 * Prepares the current song and starts playing it
	 */
	private void playSong(boolean needToResetSystemPaused) {
		// Called off the player's looper, for example from the error thread or an AsyncTask
		// result, the same call is reposted there and this one returns; on the looper it goes on
		// to prepareSong with startPlayingOnReady true.
		if (handToPlayerThread(new Runnable() {
			@Override
			public void run() {
				playSong(needToResetSystemPaused);
			}
		})) return;
		prepareSong(needToResetSystemPaused, true);
	}


	/**
	 * Turns currentlyPlayedPath into a single-entry streams array and builds a player for it. An
	 * empty path shows the error toast and stops. On IllegalStateException the player is rebuilt,
	 * a toast shows the message and playSong retries with the paused state reset; otherwise the
	 * preloader shows and the UI gets the data-source-changed broadcast.
	 */
	private void preparePlayerWithStreamUrl(boolean startPlaying) {
		if (currentlyPlayedPath.isEmpty()) {
			Utils.ShowErrorToastMessage(getContext());
			return;
		}

		try {
			contentUri = Uri.parse(currentlyPlayedPath);
			streams = new Uri[]{contentUri};
			preparePlayer(startPlaying);
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			releasePlayer();
			preparePlayer(startPlaying);
			Utils.ShowToastMessage(MusicService.this, ex.getMessage());
			playSong(true);
			return;
		}

		// The preloader stays until onPlayerStateChanged reaches READY and hides it.
		showPreloadAnimation();
		LocalBroadcastManager.getInstance(this).sendBroadcast(onDataSourceChangedIntent);
		isSongPickedByUser = false;


	}

	/**
	 * Loads the song at songPosn from DataHolder's playlist. needToResetPausedState allows a
	 * shortcut: when the same path of the same playlist is loaded and not broken, it resumes (or
	 * opens the player screen if already playing) instead of reloading. startPlayingOnReady
	 * decides whether a new source plays once ready.
	 */
	private void prepareSong(boolean needToResetPausedState, boolean startPlayingOnReady) {
		// DataHolder's system-paused flag is cleared on every prepare, whatever
		// needToResetPausedState says.
		DataHolder.setSystemPaused(false);
		// The old playlist id is read before the playlist is swapped, so the same-song check can
		// tell whether the playlist changed; 0 when there was none.
		long playListId = GetCurrentPlayListData() != null ? GetCurrentPlayListData().playLisId : 0;

		// Picks up any playlist the UI put into DataHolder since the last call.
		SetCurrentPlayListData(DataHolder.getPlayListData());

		IsBufferStarted = false;

		// No playlist or an index out of range (-1 before a song is chosen, or 5 in a four-track
		// list) loads nothing and hides the preloader.
		if (GetCurrentPlayListData() == null || songPosn < 0 || songPosn > (GetCurrentPlayListData().getTracks().size() - 1)) {
			hidePreloadAnimation();
			return;
		}

		//SAVE THE CURRENTLY PLAYED SONGE TO GLOBAL VARIABLES
		//WE NEED THE DATA TO BE ABLE TO BUILD NOTIFICATIONS ETC...
		playedSong = ((Song) GetCurrentPlayListData().getTracks().get(songPosn));

		// Online types need a network, local files do not; without one a toast shows and the UI is
		// told the source changed so it stops waiting.
		if (!Utils.IsNetworkAvailable() && playedSong.getType() != Enums.SongType.Local) {
			Utils.ShowToastMessage(MusicService.this, getString(R.string.MainPage_NoInternetConnetion));
			LocalBroadcastManager.getInstance(this).sendBroadcast(onDataSourceChangedIntent);
			return;
		}

		try {
			// The notification shows the new song before its source loads.
			updateNotification();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// DataHolder now records the song, so onBind and a restarted service can restore it.
		DataHolder.setCurrentlyPlayed(playedSong);

		//CHECK IF SELECTED SONG IS ALREADY PLAYING
		if (currentlyPlayedPath == null) {
			currentlyPlayedPath = "";
		}
		// contains() is a substring test on the loaded path. Example: with needToResetPausedState
		// true, tapping the current track of the same playlist resumes it instead of reloading.
		if (currentlyPlayedPath.contains(playedSong.getPath())
				&& playListId == GetCurrentPlayListData().playLisId
				&& !wasBrokenTrack
				&& needToResetPausedState) {
			// When already playing, the UI is only asked to open the player.
			if (!IsPng()) {
				go(startPlayingOnReady);
			} else {
				LocalBroadcastManager.getInstance(this).sendBroadcast(openPlayerActionIntent);
			}
			return;
		}

		//IT IS A NEW SONG -> PROCESS IT AND PLAY IT
		currentlyPlayedPath = playedSong.getPath();

		// SoundCloud tracks need a stream URL fetched first: the old song is paused and
		// SearchAPIV2Url prepares the source in onPostExecute; other types play their path
		// directly.
		if (playedSong.getType() == Enums.SongType.SoundCloudSong) {
			//PAUSE THE OLD SONG
			PausePlayer(true, true);

			//START EXECUTE ASYNCHRONOUS TASK
			new SearchAPIV2Url(startPlayingOnReady).execute();
		} else {
			preparePlayerWithStreamUrl(startPlayingOnReady);
		}
	}

	/**
	 * Does nothing when there is no player; stop before release ends loading and playback, and
	 * clearing newPlayer makes the next preparePlayer build a new one.
	 */
	private void releasePlayer() {
		if (newPlayer != null) {
			// Release and remove this service's listener holders
			// This service is removed as a listener before release. The released
			// player then no longer reports to this service, and preparePlayer can register a
			// listener again.
			newPlayer.removeListener(this);
			newPlayer.stop();
			newPlayer.release();
			newPlayer = null;
			// The track selector goes with the player it belonged to.
			if (trackSelector != null) trackSelector = null;
        }

	}

	/**
	 * Application context, used for toasts, resources and the data source factory.
	 */
	private Context getContext() {
		return getApplicationContext();
	}

	/**
	 * The looper the player may be used from: its own application looper, or the main looper, where
	 * preparePlayer builds it, while there is no player.
	 */
	public Looper getPlayerLooper() {
		// The field is read once so the null check and the call use the same player even if
		// another thread clears it.
		ExoPlayer player = newPlayer;
		return player != null ? player.getApplicationLooper() : Looper.getMainLooper();
	}

	/**
	 * Posts the task to the player's looper and returns true when called from another thread, for
	 * example the error thread; returns false on the player's looper, where the caller goes on.
	 */
	private boolean handToPlayerThread(Runnable task) {
		Looper playerLooper = getPlayerLooper();
		if (Looper.myLooper() == playerLooper) {
			return false;
		}
		// A Handler made for this post queues the task on the player's looper, and the calling
		// thread returns at once.
		new Handler(playerLooper).post(task);
		return true;
	}

	/**
	 * Rebuilds the player, paused, when there is none or the capabilities differ from the last
	 * report; the new value is stored first so the next report compares with it.
	 */
	public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
	    boolean audioCapabilitiesChanged = !audioCapabilities.equals(this.audioCapabilities);
	    if (newPlayer == null || audioCapabilitiesChanged) {
	        this.audioCapabilities = audioCapabilities;
	        releasePlayer();
	        preparePlayer(false);
        }
    }

	/**
	 * Requests audio focus first: without it the session is inactive and playWhenReady stays false
	 * even with autoPlay. ExoPlayer takes the calling thread's looper, or the main one, as the new
	 * player's application looper (see getPlayerLooper).
	 */
	private void preparePlayer(boolean autoPlay) {
		if (autoPlay) mLastPlayedTime = System.currentTimeMillis();
		// releasePlayer sets newPlayer to null, so the block below builds a player and
		// playerNeedsSource is true each time.
		releasePlayer();
		requestAudiFocus();
		mSession.setActive(mFocusGranted);
		if (newPlayer == null) {
			DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);

			newPlayer = new ExoPlayer.Builder(this, new DefaultRenderersFactory(this)).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl()).build();

			// Register this service as a player listener
			newPlayer.addListener(this);
			newPlayer.setPlayWhenReady(mFocusGranted && autoPlay);
			playerNeedsSource = true;
        }

		if (playerNeedsSource) {
			// Each URI gets a progressive source using the local factory for Local songs and the
			// OkHttp one otherwise; load events go to mainHandler's background thread.
			MediaSource[] mediaSources = new MediaSource[streams.length];
			for (int i = 0; i < streams.length; i++) {
				MediaSource extractorMediaSource =  new ProgressiveMediaSource.Factory(
						playedSong.getType() == Enums.SongType.Local ? localDataSourceFactory : onlineDataSourceFactory, new DefaultExtractorsFactory()).createMediaSource(MediaItem.fromUri(streams[i]));
				extractorMediaSource.addEventListener(mainHandler,
						new MediaSourceEventListener() {
							@Override
							public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
							}
						});
				mediaSources[i] = extractorMediaSource;
			}

			// A single URI is prepared directly; several would play back to back through
			// ConcatenatingMediaSource.
			MediaSource mediaSource = mediaSources.length == 1 ? mediaSources[0]
					: new ConcatenatingMediaSource(mediaSources);
			// With resetPosition and resetState both true, playback starts from the beginning and
			// the old timeline is dropped.
			newPlayer.prepare(mediaSource, true, true);

			playerNeedsSource = false;

		}
	}

	/**
	 * Broadcast failures are only logged, so a preloader problem does not interrupt playback
	 * logic.
	 */
	private void showPreloadAnimation() {
		try {
            LocalBroadcastManager.getInstance(this).sendBroadcast(showPreloaderIntent);
		} catch (Exception ex) {
			Log.e("SHOW_PRELOADER_ERROR", ex.getMessage());
		}
	}

	private void hidePreloadAnimation() {
		try {
			LocalBroadcastManager.getInstance(this).sendBroadcast(hidePreloaderIntent);
		} catch (Exception ex) {
			Log.e("HIDE_PRELOADER_ERROR", ex.getMessage());
		}
	}

	/**
	 * Moves songPosn forward and plays. With shuffle and more than one track it draws random
	 * indexes until one differs from the current; with one track the index just advances and
	 * wraps. Example: 3 tracks, songPosn 2, no shuffle: 3 wraps to 0.
	 */
	public void PlayNext(boolean needToResetSystemPaused) {
		if (GetCurrentPlayListData() == null)
			return;
		sendPauseIntent();
		int nextSong;
		int currentPlayListMax = GetCurrentPlayListData().getTracks().size();

		if (shuffle && currentPlayListMax > 1) {
			nextSong = songPosn;
			// With at least two tracks some index differs from songPosn, so the loop ends.
			while (nextSong == songPosn)
				nextSong = rand.nextInt(currentPlayListMax);

			songPosn = nextSong;
		} else {
			songPosn++;
		}

		// The wrap covers the sequential step and an index left past the end of a shorter
		// playlist.
		if (songPosn >= GetCurrentPlayListData().getTracks().size())
			songPosn = 0;

		playSong(needToResetSystemPaused);
	}

	/**
	 * Ignored with no player. Shuffle keeps no history, so previous picks another random track.
	 * Otherwise, more than 5000 ms into a track it restarts (seek to 1 ms); within the first 5 s
	 * it steps back one index.
	 */
	public void PlayPrev() {
		if (newPlayer == null) {
			return;
		}

		if (shuffle) {
		    PlayNext(true);
		} else {
			sendPauseIntent();
            long position = 0;
            try {
                position = newPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
            }
			if ( position > 5000) {
		        Seek(1);
            }
			else {
				songPosn--;
				// Example: songPosn 0 in a 4-track list becomes -1, then 3; with no playlist it
				// becomes 0.
				songPosn = songPosn < 0
						? (GetCurrentPlayListData() != null
								? (GetCurrentPlayListData().getTracks().size() -1)
								: 0) : songPosn;

				playSong(true);
            }
		}
	}

	/**
	 * Player volume from 0 to 1, separate from the device's stream volume.
	 */
	public void SetVolume(float volume) {
		if (newPlayer == null) {
			return;
		}
		newPlayer.setVolume(volume);
	}

	/**
	 * 0 with no player; ExoPlayer returns C.TIME_UNSET when the duration is unknown, as for a live
	 * radio stream, and that value passes through.
	 */
	public long GetDur() {
		long duration = 0;
        if (newPlayer != null) {
            duration = newPlayer.getDuration();
        }
		return duration;
	}

	/**
	 * Position in ms, 0 with no player; with updateUi the value is also broadcast. Exceptions are
	 * logged and the value read so far is returned.
	 */
	public long GetPosn(boolean updateUi) {

		if (newPlayer == null) {
			return 0;
		}

		long position = 0;
        try {
            position = newPlayer.getCurrentPosition();
           if (updateUi) {
               durationPositionIntent.putExtra("player_position_value", position);
               LocalBroadcastManager.getInstance(this).sendBroadcast(durationPositionIntent);
           }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

		return position;
	}

	/**
	 * Seeks within the current media item, shows the preloader until READY, and resumes a paused
	 * player, so a seek also starts playback.
	 */
	public void Seek(long seek) {
		if (newPlayer == null) {
			return;
		}

        newPlayer.seekTo(newPlayer.getCurrentMediaItemIndex(), seek);
		showPreloadAnimation();
		if (IsPlaybackPaused()) newPlayer.setPlayWhenReady(true);

	}

	/**
	 * Playing means loaded (READY) and set to play, so buffering counts as not playing.
	 */
	public boolean IsPng() {
	    try {
            return newPlayer != null && newPlayer.getPlaybackState() == Player.STATE_READY && newPlayer.getPlayWhenReady();
        } catch (IllegalStateException ex) {
	        ex.printStackTrace();
	        return false;
        }
    }

	public void ForceStartPlay() {
		go(true);
	}

	/**
	 * Resumes an existing player if focus is granted, or builds one from the current streams; the
	 * notification is updated either way. The two steps catch exceptions separately, so the
	 * notification still updates when starting fails.
	 */
	private void go(boolean needPlay) {
		requestAudiFocus();

		try{
		if (newPlayer != null) { // resume playing
				// Without focus playWhenReady becomes false and the player stays paused.
				newPlayer.setPlayWhenReady(mFocusGranted);
		} else { // initial play
			showPreloadAnimation();
			preparePlayer(needPlay);
		}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		try{
			updateNotification();
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	/**
	 * Reposted to the player's looper like playSong. Radio players are released on pause, so
	 * resuming a station goes through go with no player and builds a new one.
	 */
	public void PausePlayer(boolean needToResetSystemPaused, boolean needToUpdateNotification) {
		if (handToPlayerThread(new Runnable() {
			@Override
			public void run() {
				PausePlayer(needToResetSystemPaused, needToUpdateNotification);
			}
		})) return;
		hidePreloadAnimation();
	    sendPauseIntent();
		 if (needToResetSystemPaused) DataHolder.setSystemPaused(false);

		if (newPlayer != null) {
			newPlayer.setPlayWhenReady(false);
            if (playedSong!=null && playedSong.getType() == Enums.SongType.Radio){
                releasePlayer();
            }
		}
        // Exceptions from the notification are swallowed here.
        if (needToUpdateNotification) {
            try {
                updateNotification();
            } catch (Exception ex) {
            }
        }
	}

    /**
     * Buffering, ended and idle report false while a player exists, so the notification toggle
     * then pauses instead of starting.
     */
    public boolean IsPlaybackPaused() {
        // With no player the service reports paused, and GetPlayerState reports STATE_IDLE.
        if (newPlayer == null) {
            return true;
        } else {
            // Paused only when ready and not set to play
            return newPlayer.getPlaybackState() == Player.STATE_READY && !newPlayer.getPlayWhenReady();
        }
    }

	public int GetPlayerState() {
		return newPlayer == null ? Player.STATE_IDLE : newPlayer.getPlaybackState();
    }

	/**
	 * Posts a pause to the main looper from any thread, without clearing the system-paused flag or
	 * updating the notification; removeCallbacksAndMessages(null) on this handler clears only what
	 * it posted.
	 */
	public void ForcePausePlay() {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			@Override
			public void run(){
				PausePlayer(false, false);
				handler.removeCallbacksAndMessages(null);
			}
		});
	}

	public void SetCurrentPlayListData(PlayListData currentPlayList) {
		this.currentPlayListData = currentPlayList;
	}

	public PlayListData GetCurrentPlayListData() {
		return currentPlayListData;
	}

	public void SetShuffle(boolean shuffle) {
		this.shuffle = shuffle;
	}

	public boolean GetShuffle() {
		return shuffle;
	}

	/**
	 * Takes effect at the next STATE_ENDED.
	 */
	public void SetRepeatState(Enums.RepeatState repeatState) {
		this.repeatState = repeatState;
	}

	public Enums.RepeatState GetRepeatState() {
		return repeatState;
	}

	/**
	 * Reloads the current index with the latest playlist: songPosn is stepped back so PlayNext
	 * lands on it again (2 becomes 1, then 2). In shuffle mode PlayNext picks a random index
	 * instead.
	 */
	public void PlaySameIndex(boolean needToResetSystemPaused) {
		SetCurrentPlayListData(DataHolder.getPlayListData());
		songPosn--;

        PlayNext(needToResetSystemPaused);
	}

	/**
	 * Reads the player directly, while GetPlayerState maps no player to STATE_IDLE.
	 */
	public int GetPlaybackState(){
		return newPlayer.getPlaybackState();
	}

	/**
	 * Loads the current index paused, with the same-song shortcut allowed.
	 */
	public void PrepareSongToPlay() {
		prepareSong(true, false);
	}


	/**
	 * Same checks as positionUpdateRunnable in TimerTask form for a Timer; it does not reschedule
	 * itself.
	 */
	public class positionUpdateTask extends TimerTask {
        @Override
        public void run() {
            try {
                long position = GetPosn(true);
                if (newPlayer != null && IsPng()) {
                    if (position > 0 && GetPosn(true) < 1900) {
                        try {
                                updateNotification();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

	/**
	 * Looks for a replacement after a 404 or 302 on a SoundCloud track: it takes the first search
	 * result that is not the failed track, not already broken and not already in the song's
	 * playlist, gives it the failed song's position and playlist, saves it and puts it in that
	 * playlist slot. Returns "true", "false", "last" or "exit" for onPostExecute.
	 */
	public class SearchTrackTask extends AsyncTask<String, Void, String> {
		private SearchTrackTask() {
		}

		@Override
		public String doInBackground(String... urls) {
			try {

				// Stops when the main activity has been destroyed.
				if (MainActivity.destroyed) {
					return "exit";
				}

				// Locks on the current Song object so two searches for it run one at a time; the
				// failed id is recorded before the search so it is skipped below.
				synchronized (playedSong) {
					// Store broken song
					brokenStreamsIds.add(playedSong.getSoundCloudId());
					String response = RequestMaker.makeServiceCall(urls[0], Enums.Verbs.GET, null, MusicService.this);
					// An empty response leads onPostExecute to skip to the next track.
					if (response.isEmpty()) return "false";

					List<Song> songs = ApiParser.ParseSoundCloudSongs(response, MusicService.this);
					Song song = null;

					for (Song nextSong : songs
							) {
						if (nextSong.getSoundCloudId() != playedSong.getSoundCloudId()
								&& !brokenStreamsIds.contains(nextSong.getSoundCloudId())) {
							// A playlist song accepts a result only if that playlist does not
							// already hold it; a song with no playlist takes the first candidate.
							if (playedSong.getPlayListId() <= 0 || playedSong.getPlaylist() == null
									|| playedSong.getPlaylist().findSongBySoundCloudIdInCurrentPlayList(nextSong.getSoundCloudId().toString()) == null) {
								song = nextSong;
								break;
							}
						}

					}

					if (song != null) {
						// Positions are one-based, so the slot set below is getPosition() - 1:
						// position 3 replaces track index 2.
						song.setPosition(playedSong.getPosition());
						song.setPlayListId(playedSong.getPlayListId());
						PlayList playlist = playedSong.getPlaylist();

						// A stored song (positive id) in a playlist is removed before the
						// replacement is saved: delete for USER playlists, superDelete for other
						// types.
						if (playedSong.getId() != null && playedSong.getId() > 0 && playlist != null) {
							if (playlist.getType() == Enums.PlaylistType.USER)
								playedSong.delete();
							else
								playedSong.superDelete();
						}

						song.baseSave();

						if (GetCurrentPlayListData() != null
								&& GetCurrentPlayListData().getTracks() != null) {
							GetCurrentPlayListData().getTracks().set(playedSong.getPosition() - 1, song);
						}
						return "true";
					} else {
						// A one-track playlist has nothing to skip to, so "last" leads to a pause
						// instead of PlayNext.
						Utils.ShowToastMessage(MusicService.this, getString(R.string.ToastPrompt_SoundCloudServerError));
						if (DataHolder.getPlayListData() != null && DataHolder.getPlayListData().getTracks().size() == 1)
							return "last";
						return "false";
					}
				}

			} catch (TimeoutException e) {
				e.printStackTrace();
			}

			return "false";
		}

		/**
		 * Runs on the main thread: "true" notifies the UI and replays the same index, which now
		 * holds the replacement; "last" pauses; "exit" does nothing; any other result moves to the
		 * next track.
		 */
		@Override
		public void onPostExecute(String result) {
			if (result == "exit") return;

			if (result == "last") {
				PausePlayer(false, true);
				return;
			} else if (result == "true") {
                LocalBroadcastManager.getInstance(MusicService.this).sendBroadcast(brokenTrackProcessed);
				playSong(true);
			} else {
				PlayNext(true);
			}
		}
	}

	/**
	 * With the path cleared, the next prepareSong cannot take the same-song shortcut and reloads.
	 */
	public void ClearCurrentlyPlayed() {
		currentlyPlayedPath = "";
	}

	public void SetSong(int songIndex) {
		songPosn = songIndex;
	}

	/**
	 * The index is set at once and playback starts on the main looper; playSong hands off again if
	 * the player's looper differs. preparePlayerWithStreamUrl clears isSongPickedByUser once a
	 * source is set.
	 */
	public void SongPicked(int songIndex) {
		try {
			SetSong(songIndex);
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					isSongPickedByUser = true;
					playSong(true);
					handler.removeCallbacksAndMessages(null);
				}
			});
		} catch (Exception ex) {
			Log.e("PLAY_SONG_ERROR", ex.toString());
		}
	}

	/**
	 * True while playing or within IDLE_DELAY of the last activity: paused 2 minutes ago gives
	 * true, 6 minutes ago gives false.
	 */
	private boolean recentlyPlayed() {
		return IsPng() || (System.currentTimeMillis() - mLastPlayedTime < IDLE_DELAY);
	}


	@Override
	public void onPlayerError(final PlaybackException error) {
	    // The failed track is marked broken until a stream reaches ready, so picking it again loads
	    // it anew. Error handling runs on a new thread because handleStreamException can block on
	    // network calls and on joining the key-replacement thread.
	    wasBrokenTrack = true;
	    new Thread(new Runnable() {
            @Override
            public void run() {
                // playedSong is read again on the worker thread; with none there is nothing to
                // recover.
                if (playedSong == null) {
                    return;
                }

                switch (playedSong.getType()) {
                    case SoundCloudSong:
                        handleStreamException(error);
                        break;
                    case Radio:
                        handleRadioStreamException(error);
                        break;
                    // Local file errors are not retried: the player pauses and the key counter
                    // resets.
                    case Local:
                        Utils.ShowToastMessage(MusicService.this, getString(R.string.ToastPrompt_SoundCloudServerError));
                        PausePlayer(false, true);
                        hidePreloadAnimation();
                        numberOfKeyReplaceRetries = 0;
                    default:
                        break;
                }
            }
        }).start();
	}

	/**
	 * Maps the failure to an HTTP-style code and picks a recovery: 429 swaps the SoundCloud client
	 * key and replays, 404 or 302 searches a replacement by title, any other code pauses with a
	 * toast. A cause other than InvalidResponseCodeException counts as 401, and a failure reading
	 * the cause gives 0.
	 */
	private void handleStreamException(PlaybackException error) {
		int responseCode;
	
		try {
			Throwable rootCause = error.getCause();
			// The class must match exactly, so a subclass of InvalidResponseCodeException falls
			// into the 401 branch.
			if (rootCause.getClass().equals(HttpDataSource.InvalidResponseCodeException.class)) {
                responseCode = ((HttpDataSource.InvalidResponseCodeException) rootCause).responseCode;
			} else {
				responseCode = 401;
			}
		} catch (Exception ex) {
		    ex.printStackTrace();
		    responseCode = 0;
		}
		Utils.SendGoogleEvent("", "Stream exception", "Code : " + String.valueOf(responseCode) + "; Message : "
				+ error.getMessage(), "", MusicService.this);

		if (responseCode == 401) {
			// SoundCloud return unauthorised error
			if (Utils.CheckIfKeyIsAuthorized(DataHolder.GetSoundCloudId(), MusicService.this)) {
				// Probably song is not authorised
				responseCode = 404;
			} else {
				// SoundCloud API key is invalid, need to be replaced
				responseCode = 429;
			}
		}

		if (responseCode == 429) {
			// Key replacement stops after retriesNumber (5) attempts. The counter is increased
			// inside replaceSoundCloudKey and cleared when the player reaches the ready state, so five
			// failures in a row end in a paused player.
			if (numberOfKeyReplaceRetries >= retriesNumber) {
				Utils.ShowToastMessage(MusicService.this, getString(R.string.ToastPrompt_SoundCloudServerError));
				PausePlayer(false, true);
				hidePreloadAnimation();
				numberOfKeyReplaceRetries = 0;
				return;
			}
			// Replace the SoundCloud key on a separate thread
			Thread t = new Thread(replaceSoundCloudKey);
			// join blocks this error thread until the new key is stored, so the replay uses it;
			// playSong(false) reposts to the player's looper and reloads, since the same-song
			// shortcut needs needToResetPausedState.
			t.start();
			try {
                t.join();
				playSong(false);
			} catch (InterruptedException ex) {
	            ex.printStackTrace();
			}
		} else if (responseCode == 404 || responseCode == 302) {
			// Unlike the key counter, this one is not reset on giving up; STATE_READY clears it.
			if(numberOfTrackReplaceRetries >= retriesNumber) {
				Utils.ShowToastMessage(MusicService.this, getString(R.string.ToastPrompt_SoundCloudServerError));
				PausePlayer(false, true);
				hidePreloadAnimation();
				return;
			}
			numberOfTrackReplaceRetries++;
			String request;
			String title = playedSong.getTitle();
			// Remove the first parenthesized part from the title
			try{
				// Example: "Artist - Song (Remix)" becomes "Artist - Song" before the search.
				int indexOfStart = title.indexOf('(');
				int indexOfEnd = title.indexOf(')');
				if(indexOfStart >= 0 && indexOfEnd > 0){
                    String textToBeReplaced = title.substring(indexOfStart, indexOfEnd+1);
                    title = title.replace(textToBeReplaced, "").trim();
				}
			}catch(Exception ex){
                ex.printStackTrace();
			}
			try {
				// Searches public tracks of 2 to 10 minutes (120000 to 600000 ms), up to 100
				// results, with the cleaned title URL-encoded as q.
				request = "https://api-v2.soundcloud.com/search?client_id=" + DataHolder.GetSoundCloudId() + "&offset=0&limit=100&filter=public&duration[from]=120000&duration[to]=600000&q=" + URLEncoder.encode(title, "UTF8");
			} catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                request = null;
			}

			new SearchTrackTask().execute(request);
		} else {
			Utils.ShowToastMessage(MusicService.this, getString(R.string.ToastPrompt_SoundCloudServerError));
			PausePlayer(false, true);
			hidePreloadAnimation();
		}
    }

	/**
	 * Station errors are not retried: an error toast, a pause (which releases the radio player)
	 * and a reset key counter.
	 */
	private void handleRadioStreamException(PlaybackException error) {

		Utils.ShowErrorToastMessage(getContext());
		PausePlayer(false, true);
		hidePreloadAnimation();
		numberOfKeyReplaceRetries = 0;
	}

	/**
	 * For a station the on-air title is stored as the song's artist, which buildNotification shows
	 * as the content text.
	 */
	public void UpdateMetaData(String stationName){
		if(playedSong != null){
			playedSong.setArtist(stationName);
		}
	}

	/**
	 * Intent behind the notification's content tap, opening the main screen.
	 */
	public static Intent getNowPlayingIntent(Context context) {
        Intent nowPlayingIntent = new Intent(context, MainActivity.class);
        nowPlayingIntent.setAction(NAVIGATE_NOWPLAYING);
        // The screen opens with the player panel up.
        nowPlayingIntent.putExtra("to_open_player", true);
        return nowPlayingIntent;
    }

    /**
     * FOREGROUND while playing, BACKGROUND while paused but active within IDLE_DELAY, NONE
     * otherwise. Leaving FOREGROUND calls stopForeground: on Lollipop and later the notification
     * is removed only when going to NONE, before Lollipop in both cases. Going to NONE from
     * BACKGROUND cancels notification 1.
     */
    public void updateNotification() {

        int mode = IsPng() ? NOTIFY_MODE_FOREGROUND : recentlyPlayed() ? NOTIFY_MODE_BACKGROUND : NOTIFY_MODE_NONE;

        if (mNotifyMode != mode) {
            if (mNotifyMode == NOTIFY_MODE_FOREGROUND) {
                stopForeground(Utils.isLollipop()
                        ? mode == NOTIFY_MODE_NONE
                        : (mode == NOTIFY_MODE_BACKGROUND || mode == NOTIFY_MODE_NONE));
            } else if (mode == NOTIFY_MODE_NONE) {
                mNotificationManager.cancel(1);
            }
        }

        // Id 1 is used for both the foreground and the plain notification, so a mode change
        // replaces one with the other.
        if (playedSong != null) {
            if (mode == NOTIFY_MODE_FOREGROUND) {
                startForeground(1, buildNotification());
            } else if (mode == NOTIFY_MODE_BACKGROUND) {
                mNotificationManager.notify(1, buildNotification());
            }
        }

        Utils.UpdateWidget(this);
        // Stored last so the next call compares against what was just applied.
        mNotifyMode = mode;
    }

	/**
	 * Leaves the foreground, removing its notification, and sets the mode to NONE so the next
	 * updateNotification starts from there.
	 */
	private void cancelNotification() {
		stopForeground(true);
		mNotificationManager.cancel(hashCode());

		mNotifyMode = NOTIFY_MODE_NONE;
	}

	private void setUpMediaSession() {
        // The media button receiver's PendingIntent is given here: the session would make it with
        // no mutability flag, which API 31 refuses. It is mutable, as the system adds the key event.
        ComponentName mediaButtonReceiver = new ComponentName(this, MusicIntentReceiver.class);
        mSession = new MediaSessionCompat(this, "AllInOneSession", mediaButtonReceiver, PendingIntent.getBroadcast(this, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mediaButtonReceiver), Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
        // Media buttons and system controls map onto the same calls as the notification; skipping
        // is ignored for radio stations, and stop only pauses.
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                ForceStartPlay();
            }

            @Override
            public void onPause() {
                PausePlayer(true, true);
            }

            @Override
            public void onSkipToNext() {
                if (playedSong != null && playedSong.getType() != Enums.SongType.Radio) {
                    PlayNext(true);
                }
            }

            @Override
            public void onSkipToPrevious() {
                if (playedSong != null && playedSong.getType() != Enums.SongType.Radio) {
                    PlayPrev();
                }
            }

            @Override
            public void onStop() {
               PausePlayer(true, true);
            }
        });
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
    }

    /**
     * Sends the state to the session: PLAYSTATE_CHANGED sets playing or paused with the current
     * position at speed 1; META_CHANGED also sets title, cached artwork and, for non-radio songs,
     * the duration. Nothing happens with no song, and buffering reports as paused since IsPng
     * needs READY.
     */
    private void updateMediaSession(String what) {
		if (playedSong == null) return;

        int playState = IsPng() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;

        // Art comes from the image cache only, so an image not loaded yet gives null art.
        Bitmap albumArt = DataHolder.GetImageLoader(DataHolder.getAppContext()).getImageFromCache(playedSong.getSmallImage());
        if (what.equals(PLAYSTATE_CHANGED)) {
            mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(playState, newPlayer.getCurrentPosition(), 1)
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                    .build());
        } else   if (what.equals(META_CHANGED)) {
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, playedSong.getTitle())
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);


            // A station has no duration, so the key is left out.
            if (playedSong.getType() != Enums.SongType.Radio)
                builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, playedSong.getDuration());

            mSession.setMetadata(builder.build());
            mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(playState, newPlayer.getCurrentPosition(), 1)
                    .setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
                    .build());
        }
    }

	/**
	 * Reuses playerStateIntent, replacing its player_state extra.
	 */
	private void sendPauseIntent() {
		playerStateIntent.putExtra("player_state", Enums.PlayerState.Pause);
		LocalBroadcastManager.getInstance(this).sendBroadcast(playerStateIntent);
	}

	private void sendPlayIntent() {
		playerStateIntent.putExtra("player_state", Enums.PlayerState.Play);
		LocalBroadcastManager.getInstance(this).sendBroadcast(playerStateIntent);
	}

    /**
     * Releases the session, handler thread, pending position poll, player, receiver and audio
     * focus, cancels all of the app's notifications and clears DataHolder's playlist and current
     * song. Failures in the second half are logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
	    if (mSession != null) mSession.release();
	    // quitSafely, from API 18, lets messages already due run before the looper stops; quit
	    // drops the whole queue.
	    if (Utils.isJellyBeanMR2()){
		    mHandlerThread.quitSafely();
	    } else {
		    mHandlerThread.quit();
	    }
	    mainHandler.removeCallbacksAndMessages(null);
	    positionUpdateHandler.removeCallbacks(positionUpdateRunnable);
        try {
            stopForeground(true);
            if (newPlayer != null) {
                newPlayer.release();
                newPlayer = null;
            }

            //UNREGISTER RECIEVER
            unregisterReceiver(DataHolder.getMusicIntentReceiver());

            //UNREGISTER FOR AUDIO FOCUS
            mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);

            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            // Cleared before the widget refresh below, which then has no song to show.
            DataHolder.setPlayListData(null);
            DataHolder.setCurrentlyPlayed(null);
            Utils.UpdateWidget(this);

       } catch (Exception ex) {
           ex.printStackTrace();
	    }
    }

    /**
     * The station whose title on air is read: while it is played, its stream's ICY metadata is read
     * (MetaDataRunnable) at once and then every 10 s, and a new title becomes the song's artist
     * (UpdateMetaData) and goes to the player with radio_metadata_action.
     */
    public Song radioMetaDataSong;
    /**
     * Stops, clearing radioMetaDataSong, once another song plays or the player is gone or paused;
     * the next READY starts it again. Each run reads on a new thread and reposts itself 10 s later
     * on positionUpdateHandler.
     */
    public Runnable radioMetaDataRunnable = new Runnable() {
        @Override
        public void run() {
            // The song is captured so the callback, which runs later, can tell whether playback
            // moved on.
            final Song song = radioMetaDataSong;
            if (song != playedSong || newPlayer == null || !newPlayer.getPlayWhenReady()) {
                radioMetaDataSong = null;
                return;
            }
            ShoutcastStation stream = new ShoutcastStation();
            stream.setSources(song.getPath());
            new Thread(new MetaDataRunnable(stream, song.getPosition(), new MetaDataCallbackRunnable() {
                @Override
                public void run() {
                    // Empty or unchanged titles are skipped, so the UI gets a broadcast only when
                    // the on-air title changes.
                    if (song != playedSong || title.isEmpty() || title.equals(song.getArtist())) return;
                    UpdateMetaData(title);
                    LocalBroadcastManager.getInstance(MusicService.this).sendBroadcast(new Intent("radio_metadata_action").putExtra("radioMetadata", title));
                }
            })).start();
            positionUpdateHandler.postDelayed(this, 10000);
        }
    };

    /**
     * Reschedules itself every 1000 ms until the service is destroyed. Each
     * GetPosn(true) call also broadcasts the position. While playing, the notification is
     * refreshed during the first 1.9 s of a track.
     */
    public Runnable positionUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                long position = GetPosn(true);
                if (newPlayer != null) {
                    if (IsPng()) {
                        // Example: at 1200 ms of playback the notification is rebuilt on this
                        // tick; from 1900 ms on it is left alone.
                        if (position > 0 && GetPosn(true) < 1900) {
                            try {
                                    updateNotification();
                            } catch (Exception ex) {
								ex.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
				ex.printStackTrace();
            } finally {
                // finally keeps the chain alive after an exception; onDestroy removes the pending
                // run.
                if (positionUpdateHandler != null)
                    positionUpdateHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * The intents differ by action, so each action gets its own PendingIntent despite the shared
     * request code 0; immutable because the system adds nothing.
     */
    private final PendingIntent retrievePlaybackAction(final String action) {
        final ComponentName serviceName = new ComponentName(this, MusicService.class);
        Intent intent = new Intent(action);
        intent.setComponent(serviceName);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns null with no song. Radio gets a stop icon in place of pause and icon 0 for next and
     * previous. The title is split on '-': "Artist - Song" gives title "Artist " and author "
     * Song", both trimmed later; "A - B - C" gives author " B - C".
     */
    private Notification buildNotification() {
		if (playedSong == null) return null;
        Enums.SongType type = playedSong.getType();
        int playButtonResId = IsPlaybackPaused() ? R.drawable.play_icon : //
                (type == Enums.SongType.Radio ? R.drawable.stop_icon : R.drawable.pause_icon);

	    int nextButtonResId = (playedSong.getType() == Enums.SongType.Radio ? 0 : R.drawable.next_icon);
	    int prevButtonResId = (playedSong.getType() == Enums.SongType.Radio ? 0 : R.drawable.prev_icon);

        Bitmap artwork = DataHolder.GetImageLoader(DataHolder.getAppContext()).getImageFromCache(playedSong.getSmallImage());
        if (artwork == null)
            artwork = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.placeholder_bw_100);

        Intent nowPlayingIntent = getNowPlayingIntent(this);
        PendingIntent clickIntent = PendingIntent.getActivity(this, 0, nowPlayingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = playedSong.getTitle();
        String author = "";
        List<String> songTitleParts = Arrays.asList(playedSong.getTitle().split("-"));
        if (songTitleParts.size() > 1) {
            title = songTitleParts.get(0);
            String[] authorParts = new String[songTitleParts.size() - 1];
            for (int i = 0; i < authorParts.length; i++) {
                authorParts[i] = songTitleParts.get(i + 1);
            }
            author = Utils.strJoin(authorParts, "-");
        }

		// Creating a channel with an existing id does not change its importance, so this can run
		// on every build.
		String channelId = "com.belbefen.music.playrv1"; // The id of the channel.

	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

		    NotificationManager notificationManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    CharSequence name = "Playr Service";
		    int importance = NotificationManager.IMPORTANCE_LOW;
		    NotificationChannel mChannel =
				    new NotificationChannel(channelId, name,importance);
		    mChannel.setLightColor(Color.BLUE);
		    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		    notificationManager.createNotificationChannel(mChannel);
	    }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

		int smallIconId = IsPlaybackPaused() ? R.drawable.notif_logo_pause : R.drawable.notif_logo_play;
		builder.setSmallIcon(smallIconId);

		// Scale the large icon down to the notification's maximum size
		if (artwork != null && Build.VERSION.SDK_INT < 27) {
			Resources resources = builder.mContext.getResources();
			int maxWidth = resources.getDimensionPixelSize(androidx.core.R.dimen.compat_notification_large_icon_max_width);
			int maxHeight = resources.getDimensionPixelSize(androidx.core.R.dimen.compat_notification_large_icon_max_height);
			if (artwork.getWidth() > maxWidth || artwork.getHeight() > maxHeight) {
				// The scale keeps the aspect ratio: a 400x200 image with a 128x128 limit gives
				// min(0.32, 0.64) = 0.32, so 128x64 after ceil; Math.max(1, ...) avoids dividing
				// by zero for a zero-sized bitmap.
				double scale = Math.min((double) maxWidth / Math.max(1, artwork.getWidth()),
						(double) maxHeight / Math.max(1, artwork.getHeight()));
				artwork = Bitmap.createScaledBitmap(artwork,
						(int) Math.ceil(artwork.getWidth() * scale),
						(int) Math.ceil(artwork.getHeight() * scale), true);
			}
		}
		builder.setLargeIcon(artwork);
		builder.setContentIntent(clickIntent);
		// Dismissing the paused notification closes the player's notifications.
		builder.setDeleteIntent(retrievePlaybackAction(ACTION_CLOSE));
		builder.setContentTitle(Utils.CapitalizeString(title.trim()));
		builder.setWhen(System.currentTimeMillis());
		// Actions are added in the order previous, play/pause, next, giving them indexes 0, 1 and
		// 2.
		builder.addAction(prevButtonResId, "", retrievePlaybackAction(ACTION_PREV));
		builder.addAction(playButtonResId, "", retrievePlaybackAction(ACTION_TOGGLE_PLAYBACK));
		builder.addAction(nextButtonResId, "", retrievePlaybackAction(ACTION_NEXT));

		// Songs show their formatted duration as subtext and the author part as text; stations
		// show the on-air title stored as the artist.
		if (type != Enums.SongType.Radio) {
			builder.setSubText(Utils.FormatTimeFromMs(playedSong.getDuration()));
			if (!author.isEmpty()) {
                builder.setContentText(Utils.CapitalizeString(author.trim()));

            }
		} else {
			if (!playedSong.getArtist().isEmpty()) {
				builder.setContentText(Utils.CapitalizeString(playedSong.getArtist()));
			}
		}

		if (Utils.isJellyBeanMR1()) {
			 builder.setShowWhen(false);
		}

        // From Lollipop the media style links the notification to the session token, and public
        // visibility shows it on the lock screen.
        if (Utils.isLollipop()) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
			MediaStyle style = new MediaStyle();
            style.setMediaSession(mSession.getSessionToken());
			style.setShowActionsInCompactView(0, 1, 2, 3);
            builder.setStyle(style);


        }

        return builder.build();
    }

	/**
	 * Requests lasting music focus; results other than granted or failed leave mFocusGranted
	 * unchanged.
	 */
	private void requestAudiFocus(){

		int requestResult = mAudioManager.requestAudioFocus(mAudioFocusChangeListener,
				AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN);

		switch (requestResult){
			case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
				mFocusGranted = false;
				break;
			case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
				mFocusGranted = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Resolves a SoundCloud track to a playable stream URL: fetches the track by id, asks each
	 * "/progressive" transcoding URL for its "url" field, and hands the result to
	 * preparePlayerWithStreamUrl on the main thread.
	 */
	public class SearchAPIV2Url extends AsyncTask<String, Void, String> {

	    public boolean isStartToPlay;

        private SearchAPIV2Url(boolean isStartToPlay) {
            this.isStartToPlay = isStartToPlay;
        }

        @Override
        public String doInBackground(String... urls) {
            // dummy value
            String streamUrl = "abracadabra";
            try {
                // Uses the current client key from DataHolder, so a key replaced after an error
                // applies to the next fetch.
                String response = RequestMaker.makeServiceCall(("https://api-v2.soundcloud.com/tracks?ids=" + playedSong.getSoundCloudId() + "&client_id=" + DataHolder.GetSoundCloudId()), Enums.Verbs.GET, null, MusicService.this);
                if (response.isEmpty()) {
                    return "abracadabra";
                }

                List<String> progressiveUrls = ApiParser.ParseAPIV2Urls(response, MusicService.this);

                if (progressiveUrls.size() > 0) {
                    // The loop has no break, so the URL from the last "/progressive" entry that
                    // returns a "url" field wins. If none does, the fallback string from above is
                    // returned and handed to the player.
                    for (String progressiveApiUrl : progressiveUrls
                            ) {
                        if (progressiveApiUrl.contains("/progressive")) {
                            response = RequestMaker.makeServiceCall(progressiveApiUrl + "?client_id=" + DataHolder.GetSoundCloudId(), Enums.Verbs.GET, null, MusicService.this);
                            if (!TextUtils.isEmpty(response)) {
                                JSONObject jsonObj = new JSONObject(response);
                                if (jsonObj.has("url")) {
                                    streamUrl = jsonObj.getString("url");
                                    Log.d("SCStreamUrl", streamUrl);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return streamUrl;
        }

        @Override
        public void onPostExecute(String result) {
            // preparePlayerWithStreamUrl reads the stream URL from currentlyPlayedPath, so it is
            // placed there first.
            currentlyPlayedPath = result;
			preparePlayerWithStreamUrl(isStartToPlay);
			// The player has the stream URL now; the song's own path tells the same-song check in
			// prepareSong what is playing.
			currentlyPlayedPath = playedSong.getPath();
			
        }
    }

	/**
	 * The attempt is counted before the request, so failures during it still count toward
	 * retriesNumber; the fetched key replaces the current one in DataHolder. Timeouts and bad JSON
	 * are logged and the old key stays.
	 */
	public Runnable replaceSoundCloudKey = new Runnable() {
		@Override
		public void run() {
			try {
				numberOfKeyReplaceRetries++;

				//SEND REQUEST AND GET JSON RESPONSE
				String response = RequestMaker.makeServiceCall(UrlHelper.getAdditionalSoundCloudKeyPath(MusicService.this), Enums.Verbs.GET, null, MusicService.this);

				//FIRST PARSE THE JSON
				JSONObject jsonObj = new JSONObject(response);
				String soundCloudKey = jsonObj.getString("SoundCloudKey");

				DataHolder.ReplaceCurrentSoundCloudKey(soundCloudKey);
				Utils.SendGoogleEvent("", "Player", "Broken SoundCloud Key", soundCloudKey, MusicService.this);

			} catch (TimeoutException ex) {
                ex.printStackTrace();
			} catch (JSONException ex) {
                ex.printStackTrace();
			}
		}
	};

}
