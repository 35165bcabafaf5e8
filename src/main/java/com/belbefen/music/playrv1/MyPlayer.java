/*
 * Drives the app's sliding music player panel: a collapsed mini player in the footer that expands
 * into a full player with cover art, a seek bar, transport buttons and a banner ad. initUiElements
 * looks up the views and must run before initializePlayer wires the listeners; both work on the
 * footer and drawer layouts passed to the constructor. Playback itself lives in the activity's
 * MusicService. This class mirrors the service's state through local broadcasts that update
 * progress, buffering, play/pause icons, preloaders and radio metadata, while rebuildUserInterface
 * refills every view from DataHolder's current song. Panel slide and state callbacks swap which
 * preloader, buttons and banner are visible. Flags such as isPlayerUp, isLoadFinished and
 * preventPlayerClosing are shared between those callbacks and the button handlers.
 */
package com.belbefen.music.playrv1;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Player;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.ApiSynchronizer;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.CustomUiControls.MySeekBar;
import com.belbefen.music.playrv1.Entities.Category;
import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Fragments.TracksListFragment;
import com.belbefen.music.playrv1.Network.NetworkUtil;
import com.belbefen.music.playrv1.Runnable.ShareRunnable;
import com.belbefen.music.playrv1.Services.MusicService;
import com.belbefen.music.playrv1.lazylist.ImageLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Acts as both the banner listener and the panel slide listener; initUiElements registers this
 * instance as the banner's listener itself.
 */
public class MyPlayer implements MoPubView.BannerAdListener, SlidingUpPanelLayout.PanelSlideListener {
    /**
     * Local copy of the service's shuffle flag; rebuildUserInterface overwrites it from the
     * service, and the shuffle button toggles it before pushing it back.
     */
    public boolean isShuffleOn = false;
    /**
     * Mirrors the service's repeat mode and is refreshed on every rebuild; All is only the value
     * until the first rebuild.
     */
    public Enums.RepeatState repeatState = Enums.RepeatState.All;
    /**
     * True while playback is paused; set from the service on rebuilds and progress ticks and from
     * play_state_changed broadcasts, flipped by startPlay and cleared by playNext and playPrev.
     */
    public boolean playbackPaused = false;
    /**
     * Both screen sizes are in pixels and are filled by initUiElements; they stay 0 until it runs.
     */
    public int screenHeight = 0;
    public int screenWidth = 0;
    public RelativeLayout playerHeader;
    /**
     * True only while the panel is fully expanded; several click handlers ignore presses while it
     * is false.
     */
    public boolean isPlayerUp = false;
    /**
     * False between showPreloader and hidePreloader; while false, play/pause presses in the
     * expanded player and the start of a user seek are ignored.
     */
    public boolean isLoadFinished = true;
    /**
     * Set when the user starts dragging the full seek bar after loading has finished, and cleared
     * on release in the expanded player; while set, progress changes update the elapsed-time
     * label.
     */
    public boolean isUserSeeking = false;
    /**
     * One-shot flag: actions that open another screen set it, and the next ScrollPlayerDown call
     * consumes it instead of collapsing the panel.
     */
    public boolean preventPlayerClosing = false;
    public ImageButton nextButton, previousButton, addToPlaylistButton;
    public TextView playerTitle;

    /**
     * Handler and self-reposting runnable that spin the preloader lines; both are created in
     * initUiElements.
     */
    public Handler animationHandler = null;
    public Runnable animationRunnable = null;
    public ImageView slideDownButton;
    public MoPubView moPubView;
    public TextView trackProgressTimeView, smallTitleView, trackDurationTimeView, trackNumberTextView;
    public ShoutcastStation playedStation;
    public ImageButton smallAvatarIcon, openPlaylistPlayerButton, smallMenuPlayerButton;


    public Activity mActivity;
    public DrawerLayout drawerLayout;
    public ImageView getThisRingtoneImageView, watchThisVideoImageView, findThisLyricsImageView;
    public RelativeLayout footer;
    public FrameLayout mContentFrame;
    public ImageLoader imageLoader;
    public SlidingUpPanelLayout slidingUpPanelLayout;
    public TracksListFragment tracksListFragment;
    /**
     * Close button laid over the banner; createCloseButton creates it lazily and reuses it for
     * later banners.
     */
    public ImageButton closeImageButton = null;

    public ImageButton stopPlayButton, repeatImageButton, shuffleImageButton, smallStopPlayButton;
    public ImageView iconPreloader, iconPreloaderLine, iconPreloaderLineBottom, iconPreloaderBottom, mainImage, mainImageBlured;

    /**
     * Button images loaded once in initUiElements and swapped by changePlayPauseButtonsState.
     */
    public Drawable pauseCircleDrawable, playCircleDrawable, stopCircleDrawable, pauseSmallCircleDrawable, stopSmallCircleDrawable, playSmallCircleDrawable;

    public MySeekBar playerDurationSeekBar, miniPlayerSeekBar;

    /**
     * The context must be an Activity, and getMusicService further casts it to NewDrawerActivity.
     * No views are looked up here, so initUiElements has to run before most other methods.
     */
    public MyPlayer(Context context, RelativeLayout footer, DrawerLayout drawerLayout, FrameLayout mContentFrame, ImageLoader imageLoader) {
        this.mActivity = (Activity) context;
        this.footer = footer;
        this.drawerLayout = drawerLayout;
        this.mContentFrame = mContentFrame;
        this.imageLoader = imageLoader;
    }

    @Override
    public void onBannerLoaded(final MoPubView banner) {
        // The handler uses the looper of the thread delivering the callback, and the close button
        // is added one second after the banner loads.
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                banner.addView(createCloseButton());
                // Clears anything else still queued on this one-off handler.
                handler.removeCallbacksAndMessages(null);
                // Tag 1 marks the banner as loaded, so loadMopubBanner skips further loadAd calls;
                // initUiElements sets the tag to 0.
                moPubView.setTag(1);
                // The banner is only shown in the expanded player, so a banner that arrives while
                // the panel is collapsed is hidden right away.
                if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    moPubView.setVisibility(View.INVISIBLE);
                }
            }
        }, 1000);
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        // A failed load hides the close button left over from an earlier banner; the button is
        // still null if no banner has loaded yet.
        if (closeImageButton != null) {
            closeImageButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {

    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {

    }


    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // slideOffset runs from 0 when collapsed to 1 when fully expanded.
        performAnimationOnMove(slideOffset);
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        // Only the two settled states trigger the open/close work; every other state, hidden
        // included, is ignored here.
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            performAfterCloseOpenAction(true);
        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            performAfterCloseOpenAction(false);
        }
    }

    /**
     * Returns the activity passed to the constructor; it serves as the context for views,
     * resources and launched screens.
     */
    final Activity getContext() {
        return mActivity;
    }

    /**
     * Registers the nine receivers that keep the player in step with the service. Pair each call
     * with UnregisterReceiversOnPause so no receiver is registered twice. removePlayerEventOccured
     * is not in this set; registerReceivers handles it.
     */
    public void RegisterReceiversOnResume() {
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(radioMetaDataIntent,
                new IntentFilter("radio_metadata_action"));

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(openPlayerActionOccurred,
                new IntentFilter("open_player_action_occurred"));

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mediaPlayerDataSourceChanged,
                new IntentFilter("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(hidePreloader,
                new IntentFilter("hide_preloader_action"));

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(showPreloader,
                new IntentFilter("show_preloader_action"));

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(playStateChanged,
                new IntentFilter("play_state_changed"));

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(trackDurationChanged,
                new IntentFilter("duration_position_changed"));

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(playerBufferChanged,
                new IntentFilter("buffer_progress_changed"));

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(networkStateChanged,
                new IntentFilter("network_state_changed"));
    }


    public void UnregisterReceiversOnPause() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(radioMetaDataIntent);
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(openPlayerActionOccurred);
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mediaPlayerDataSourceChanged);
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(showPreloader);
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(hidePreloader);
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(playStateChanged);
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(trackDurationChanged);
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(playerBufferChanged);
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(networkStateChanged);
        // Also stops the preloader spin, so the runnable does not keep reposting itself every 10
        // ms while the activity is paused.
        if (animationHandler == null) {
            return;
        }
        if (animationRunnable != null) {
            animationHandler.removeCallbacks(animationRunnable);
        }
    }

    /**
     * Ends the loading state: stops the spin, hides both preloaders whatever the panel state is,
     * and re-enables seeking.
     */
    public void hidePreloader() {
        if (animationHandler != null) {
            animationHandler.removeCallbacks(animationRunnable);
        }
        // Full alpha is restored only in the expanded player; while collapsed, the seek bar's
        // alpha follows the slide animation instead.
        if (playerDurationSeekBar != null && isPlayerUp) {
            playerDurationSeekBar.setAlpha(1f);
        }
        hideTopPreloader();
        hideBottomPreloader();
        if (playerDurationSeekBar != null) {
            playerDurationSeekBar.setEnabled(true);
        }
        isLoadFinished = true;
    }

    /**
     * Starts the loading state; initUiElements must already have created animationHandler and the
     * seek bar.
     */
    public void showPreloader() {
        // Removing before posting keeps a single chain of the runnable alive; two chains would
        // each advance the angle and spin the line twice as fast.
        animationHandler.removeCallbacks(animationRunnable);
        animationHandler.postDelayed(animationRunnable, 10);

        if (playerDurationSeekBar != null && isPlayerUp) {
            playerDurationSeekBar.setAlpha(0.4f);
        }
        // Only the preloader that belongs to the visible part of the panel is shown;
        // performAfterCloseOpenAction swaps them if the panel moves while loading.
        if (isPlayerUp) {
            showBottomPreloader();
        } else {
            showTopPreloader();
        }
        isLoadFinished = false;
        playerDurationSeekBar.setEnabled(false);
    }

    private void playPrev() {
        // Presses are ignored while the next button is below full alpha; rebuildUserInterface dims
        // next and previous to 0.5 for radio.
        if (nextButton.getAlpha() < 1) {
            return;
        }
        if (getMusicService() == null) {
            return;
        }
        getMusicService().PlayPrev();
        // The paused flag is cleared locally right after the service call; later broadcasts and
        // progress ticks re-read the service's real state.
        if (playbackPaused) {
            playbackPaused = false;
        }
    }

    /**
     * Cross-fades the expanded views in and the mini header out; for example, at offset 0.3 the
     * expanded views sit at alpha 0.3 and the header at 0.7.
     */
    private void performAnimationOnMove(float slideOffset) {
        trackProgressTimeView.setAlpha(slideOffset);
        trackDurationTimeView.setAlpha(slideOffset);
        playerDurationSeekBar.setAlpha(slideOffset);
        playerHeader.setAlpha(1 - slideOffset);
        mainImageBlured.setAlpha(slideOffset);
        mainImage.setAlpha(slideOffset);
        trackNumberTextView.setAlpha(slideOffset);
        // Past 90 percent expansion the header alpha drops below 0.1 (offset 0.95 gives 0.05), so
        // the header is made invisible and the track number takes its place.
        if (playerHeader.getAlpha() < 0.1) {
            playerHeader.setVisibility(View.INVISIBLE);
            trackNumberTextView.setVisibility(View.VISIBLE);
        } else {
            playerHeader.setVisibility(View.VISIBLE);
            trackNumberTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The top preloader pair belongs to the mini player and the bottom pair to the expanded
     * player; each pair is an icon plus the line that the animation rotates.
     */
    private void hideTopPreloader() {
        iconPreloader.setVisibility(View.INVISIBLE);
        iconPreloaderLine.setVisibility(View.INVISIBLE);
    }

    private void hideBottomPreloader() {
        iconPreloaderBottom.setVisibility(View.INVISIBLE);
        iconPreloaderLineBottom.setVisibility(View.INVISIBLE);
    }

    private void showTopPreloader() {
        iconPreloader.setVisibility(View.VISIBLE);
        iconPreloaderLine.setVisibility(View.VISIBLE);
    }

    private void showBottomPreloader() {
        iconPreloaderBottom.setVisibility(View.VISIBLE);
        iconPreloaderLineBottom.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the icons for both play buttons: pause while a non-radio item plays, stop while radio
     * plays, play while paused. Nothing changes before initUiElements has run or when no song is
     * current.
     */
    private void changePlayPauseButtonsState() {
        if (stopPlayButton != null && DataHolder.getCurrentlyPlayed() != null) {
            if (!playbackPaused) {
                if (DataHolder.getCurrentlyPlayed().getType() != Enums.SongType.Radio) {
                    stopPlayButton.setImageDrawable(pauseCircleDrawable);
                    smallStopPlayButton.setImageDrawable(pauseSmallCircleDrawable);
                } else {
                    stopPlayButton.setImageDrawable(stopCircleDrawable);
                    smallStopPlayButton.setImageDrawable(stopSmallCircleDrawable);
                }
            } else {
                stopPlayButton.setImageDrawable(playCircleDrawable);
                smallStopPlayButton.setImageDrawable(playSmallCircleDrawable);
            }
        }
    }

    /**
     * Returns the single close button for the banner, creating it on first use. It is 30 dp square
     * and pinned to the end edge with a raw 100 px top margin.
     */
    private ImageView createCloseButton() {
        if (closeImageButton == null) {
            closeImageButton = new ImageButton(getContext());
            closeImageButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_close_round));
            closeImageButton.setBackgroundColor(Color.WHITE);
            int dimension = Utils.DpToPx(30, getContext());
            FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(dimension, dimension);
            param.gravity = Gravity.END;
            param.topMargin = 100;
            param.rightMargin = 0;
            closeImageButton.setLayoutParams(param);
            closeImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the button destroys the banner view.
                    if (moPubView != null) {
                        moPubView.destroy();
                    }
                }
            });
        } else {
            // A view can have only one parent, so a reused button is detached from the previous
            // banner before it is added again; resetting visibility undoes onBannerFailed.
            if (closeImageButton.getParent() != null) {
                ((ViewGroup) closeImageButton.getParent()).removeView(closeImageButton);
            }
            closeImageButton.setVisibility(View.VISIBLE);
        }
        return closeImageButton;
    }

    /**
     * Requests a banner only when the view exists, the configured ad unit key is not empty and no
     * banner has loaded yet (tag not 1). initUiElements must have set the tag first, because a
     * null tag would fail the Integer unboxing.
     */
    private void loadMopubBanner() {
        if (moPubView != null && !DataHolder.GetMopubBannerKey().isEmpty()) {
            int currentStatus = (Integer) moPubView.getTag();
            if (currentStatus != 1) {
                moPubView.loadAd();
            }
        }
    }

    /**
     * Removes the in-player track list fragment if one is attached and drops the reference, so
     * repeated calls do nothing.
     */
    public void hideInnerPlayList() {
        if (tracksListFragment != null) {
            FragmentTransaction transaction = ((NewDrawerActivity) mActivity).getSupportFragmentManager().beginTransaction();
            transaction.remove(tracksListFragment);
            transaction.commit();
            tracksListFragment = null;
        }
    }

    /**
     * Tears down the mini player and stops playback. The work is posted to the main looper, so
     * callers on any thread, such as broadcast receivers, only touch views there.
     */
    public void removeMiniPlayer() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The current song is cleared first, so receivers that check
                    // DataHolder.getCurrentlyPlayed stop updating the player during teardown.
                    DataHolder.setCurrentlyPlayed(null);
                    MusicService mService = getMusicService();
                    if (mService != null && mService.IsPng()) {
                        mService.PausePlayer(true, false);
                        mService.ClearCurrentlyPlayed();
                    }
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mContentFrame.getLayoutParams();
                    // Removes the bottom margin that insertMiniPlayer reserved for the footer,
                    // then hides the footer.
                    if (params != null && params.bottomMargin != 0 || footer.getVisibility() == View.VISIBLE) {
                        params.bottomMargin = 0;
                        mContentFrame.setLayoutParams(params);
                        footer.setVisibility(View.INVISIBLE);
                    }
                    slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                    ((NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                    DataHolder.setPlayListData(null);
                    if (getMusicService() != null) {
                        // stopForeground(true) takes the service out of the foreground and removes
                        // its notification; the home screen widget is then refreshed.
                        getMusicService().stopForeground(true);
                        Utils.UpdateWidget(getMusicService());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // The handler is created for each call, so this only drops whatever is left in
                    // its own queue.
                    handler.removeCallbacksAndMessages(null);
                }
            }
        });
    }

    /**
     * Applies the end state of a panel move. Opening enables seeking, shows the expanded-only
     * buttons and the banner, and moves a running preloader to the bottom. Closing reverses that
     * and also removes the in-player track list.
     */
    private void performAfterCloseOpenAction(Boolean open) {
        try {
            if (open) {
                playerDurationSeekBar.setEnabled(true);
                isPlayerUp = true;
                openPlaylistPlayerButton.setOnTouchListener(null);
                // Alpha 0 hides these buttons visually, but they keep their layout space and still
                // receive touches, which is why handlers such as the playlist button's check
                // isPlayerUp.
                smallStopPlayButton.setAlpha(0);
                openPlaylistPlayerButton.setAlpha(1);
                smallMenuPlayerButton.setAlpha(1);
                trackDurationTimeView.setVisibility(View.VISIBLE);
                trackProgressTimeView.setVisibility(View.VISIBLE);
                hideTopPreloader();
                if (!isLoadFinished) {
                    showBottomPreloader();
                }
                moPubView.setVisibility(View.VISIBLE);
            } else {
                hideBottomPreloader();
                if (!isLoadFinished) {
                    showTopPreloader();
                }
                playerDurationSeekBar.setEnabled(false);
                smallStopPlayButton.setAlpha(1);
                openPlaylistPlayerButton.setAlpha(0);
                smallMenuPlayerButton.setAlpha(0);
                isPlayerUp = false;
                hideInnerPlayList();
                moPubView.setVisibility(View.INVISIBLE);
            }
            // isUp is only ever reset to null in this class.
            isUp = null;
            // Any on-screen keyboard is closed after each open or close.
            Utils.HideKeypadGlobal(mActivity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void playNext() {
        // Uses the same dimmed-button guard as playPrev.
        if (nextButton.getAlpha() < 1) {
            return;
        }
        if (getMusicService() == null) {
            return;
        }
        getMusicService().PlayNext(true);
        if (playbackPaused) {
            playbackPaused = false;
        }
    }

    /**
     * Requires the activity to be a NewDrawerActivity and returns whatever service it holds;
     * callers treat the result as possibly null.
     */
    private MusicService getMusicService() {
        return ((NewDrawerActivity) getContext()).GetService();
    }

    /**
     * Toggles between pause and play. While the expanded player is still loading, presses are
     * ignored; the collapsed mini button still works then.
     */
    private void startPlay() {
        if (isPlayerUp && !isLoadFinished) return;
        MusicService service = getMusicService();
        if (service != null) {
            if (!playbackPaused) {
                // The flag is flipped before the service call, so the next press toggles the other
                // way even before a state broadcast arrives.
                playbackPaused = true;
                service.PausePlayer(true, true);
            } else {
                playbackPaused = false;
                service.ForceStartPlay();
            }
        }
    }

    /**
     * Toggles shuffle and pushes it to the service. Both states use the same drawable; only the
     * tint differs. Without a bound service the press is ignored.
     */
    private void updateShuffleButton(ImageButton imageView) {
        if (getMusicService() == null) return;
        if (isShuffleOn) {
            isShuffleOn = false;
            imageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.shuffle));
            Utils.applyNewColor(imageView.getDrawable(), mActivity.getString(R.string.default_gray_color));
        } else {
            isShuffleOn = true;
            imageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.shuffle));
            Utils.applyNewColor(imageView.getDrawable(), mActivity.getString(R.string.base_blue_color));
        }
        getMusicService().SetShuffle(isShuffleOn);
    }

    /**
     * Pressing repeat cycles All, then One, then None, then back to All. Only None is tinted gray,
     * and the result is pushed to the service. Without a bound service the press is ignored.
     */
    private void updateRepeatButton(ImageButton imageView) {
        if (getMusicService() == null) return;
        switch (repeatState) {
            case One:
                repeatState = Enums.RepeatState.None;
                imageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.repeat));
                Utils.applyNewColor(imageView.getDrawable(), mActivity.getString(R.string.default_gray_color));
                break;
            case None:
                repeatState = Enums.RepeatState.All;
                imageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.repeat));
                Utils.applyNewColor(imageView.getDrawable(), mActivity.getString(R.string.base_blue_color));
                break;
            case All:
                repeatState = Enums.RepeatState.One;
                imageView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.repeat_one));
                Utils.applyNewColor(imageView.getDrawable(), mActivity.getString(R.string.base_blue_color));
                break;
        }
        getMusicService().SetRepeatState(repeatState);
    }

    /**
     * Expands the panel; the state callback then runs performAfterCloseOpenAction(true).
     */
    public void ScrollPlayerUp() {
        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Collapses the panel unless a preceding action set preventPlayerClosing; the flag is cleared
     * here, so only one close is skipped.
     */
    public void ScrollPlayerDown() {
        if (this.preventPlayerClosing) {
            this.preventPlayerClosing = false;
            return;
        }

        slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Registered by registerReceivers rather than RegisterReceiversOnResume, so pausing does not
     * unregister it.
     */
    public BroadcastReceiver removePlayerEventOccured = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            removeMiniPlayer();
        }
    };


    /**
     * Rebuilds the whole player when the service switches source, but only while the service is
     * bound and a song is current, since rebuildUserInterface relies on both.
     */
    public BroadcastReceiver mediaPlayerDataSourceChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (getMusicService() != null && DataHolder.getCurrentlyPlayed() != null) {
                rebuildUserInterface();
            }
        }
    };


    /**
     * Refills every player view from DataHolder's current song and the service's state, so callers
     * must make sure both are non-null. The mini player is inserted first so the footer and panel
     * are showing.
     */
    public void rebuildUserInterface() {
        insertMiniPlayer();
        Song playedSong = DataHolder.getCurrentlyPlayed();

        if (playedSong.getType() == Enums.SongType.Radio) {
            // A radio item is backed by a station found by the song's uid; the like button below
            // reads it.
            this.playedStation = ShoutcastStation.GetStationByUid(playedSong.getUid());
        }
        footer.setAlpha(1);

        // The duration is in milliseconds, the same unit as the service position used below.
        Long duration = playedSong.getDuration();

        trackDurationTimeView.setText(Utils.FormatTimeFromMs(duration));
        // Progress is a percentage of the track: a position of 45000 ms in a 180000 ms track gives
        // 25, and the int cast truncates a value such as 25.9 to 25. Buffered progress starts
        // again at 0 for the new source.
        float progressPercent = (float) getMusicService().GetPosn(false) / duration * 100;
        playerDurationSeekBar.setProgress((int) progressPercent);
        playerDurationSeekBar.setSecondaryProgress(0);
        miniPlayerSeekBar.setProgress((int) progressPercent);
        miniPlayerSeekBar.setSecondaryProgress(0);
        miniPlayerSeekBar.setClickable(false);
        // The counter line appears only when playlist data exists. For tracks it shows the
        // position, the localised word for "of" and the playlist size; for radio it shows the
        // cleaned title.
        if (DataHolder.getPlayListData() != null) {
            if (playedSong.getType() != Enums.SongType.Radio) {
                String nextString = String.format("%s %s %s",
                        playedSong.getPosition(),
                        getContext().getResources().getString(R.string.PlayerPage_Of),
                        DataHolder.getPlayListData().getTracks().size());
                trackNumberTextView.setText(nextString);
            } else {
                trackNumberTextView.setText(Utils.CapitalizeString(playedSong.getClearTitle()));
            }
        }
        // Radio shows the artist as the big title, and the mini title falls back to the cleaned
        // title when the artist is empty; other items use the cleaned title in both places.
        if (playedSong.getType() == Enums.SongType.Radio) {
            playerTitle.setText(Utils.CapitalizeString(playedSong.getArtist()));
            if (!playedSong.getArtist().isEmpty()) {
                smallTitleView.setText(Utils.CapitalizeString(playedSong.getArtist()));
            } else {
                smallTitleView.setText(Utils.CapitalizeString(playedSong.getClearTitle()));
            }
            // playedStation was set above for radio, and the heart icon mirrors its liked state;
            // other items get the add-to-playlist icon.
            if (!playedStation.IsLiked()) {
                addToPlaylistButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.heart_empty_radio));
            } else {
                addToPlaylistButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.heart_radio));
            }
        } else {
            smallTitleView.setText(Utils.CapitalizeString(playedSong.getClearTitle()));
            addToPlaylistButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.add_to_playlist));
            playerTitle.setText(Utils.CapitalizeString(playedSong.getClearTitle()));
        }
        // Selecting the TextView is what lets marquee ellipsizing scroll long titles, if the
        // layout enables it.
        playerTitle.setSelected(true);
        String currentSmallImageCover = playedSong.getSmallImage();
        // The image URL is cached in the view tag, so a rebuild for the same cover does not reload
        // it. Local songs load their album image instead of the URL.
        if (smallAvatarIcon.getTag() == null || !smallAvatarIcon.getTag().equals(currentSmallImageCover)) {
            smallAvatarIcon.setTag(currentSmallImageCover);
            try {
                if (playedSong.getType() != Enums.SongType.Local)
                    imageLoader.DisplayImage(currentSmallImageCover, smallAvatarIcon);
                else {
                    imageLoader.DisplayLocalAlbumImage(Utils.GetAlbumImageUrl(playedSong.getAlbumId()).toString(), smallAvatarIcon, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }
        String currentImageCover = playedSong.getBigImage();
        // The large cover uses the same tag check; the sharp and blurred copies load together,
        // each with its own placeholder asset.
        if (mainImage.getTag() == null || !mainImage.getTag().equals(currentImageCover)) {
            mainImage.setTag(currentImageCover);
            try {
                if (playedSong.getType() != Enums.SongType.Local) {
                    imageLoader.DisplayImage(currentImageCover, mainImage, "placeholder_bw_256.png");
                    imageLoader.DisplayBluredImage(currentImageCover, mainImageBlured, "cover_blur_default.jpg");
                } else {
                    imageLoader.DisplayLocalAlbumImage(Utils.GetAlbumImageUrl(playedSong.getAlbumId()).toString(), mainImage, "placeholder_bw_256.png");
                    imageLoader.DisplayLocalBluredImage(Utils.GetAlbumImageUrl(playedSong.getAlbumId()).toString(), mainImageBlured, "cover_blur_default.jpg");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The service is the source of truth for repeat, shuffle and pause, so the local fields
        // are overwritten on every rebuild.
        repeatState = getMusicService().GetRepeatState();
        isShuffleOn = getMusicService().GetShuffle();
        switch (repeatState) {
            // None sets the plain repeat image without a tint call; All and One are tinted blue.
            case None:
                repeatImageButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.repeat));
                break;
            case All:
                repeatImageButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.repeat));
                Utils.applyNewColor(repeatImageButton.getDrawable(), mActivity.getString(R.string.base_blue_color));
                break;
            case One:
                repeatImageButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.repeat_one));
                Utils.applyNewColor(repeatImageButton.getDrawable(), mActivity.getString(R.string.base_blue_color));
                break;
        }
        if (isShuffleOn) {
            shuffleImageButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.shuffle));
            Utils.applyNewColor(shuffleImageButton.getDrawable(), mActivity.getString(R.string.base_blue_color));
        } else {
            shuffleImageButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.shuffle));
            Utils.applyNewColor(shuffleImageButton.getDrawable(), mActivity.getString(R.string.default_gray_color));
        }
        playbackPaused = getMusicService().IsPlaybackPaused();
        changePlayPauseButtonsState();
        FrameLayout.LayoutParams ringToneParams = (FrameLayout.LayoutParams) getThisRingtoneImageView.getLayoutParams();
        // Radio has no position or playlist order. The seek bar gets zero width and the time
        // labels zero size, and next and previous are dimmed to 0.5, which playNext and playPrev
        // treat as disabled. Shuffle, repeat and the playlist button are hidden, and the ringtone
        // icon moves to an 8 dp end margin instead of 70 dp.
        if (playedSong.getType() == Enums.SongType.Radio) {
            this.playerDurationSeekBar.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT));
            trackProgressTimeView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            trackDurationTimeView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
            nextButton.setAlpha(0.5f);
            previousButton.setAlpha(0.5f);
            shuffleImageButton.setVisibility(View.INVISIBLE);
            repeatImageButton.setVisibility(View.INVISIBLE);
            openPlaylistPlayerButton.setVisibility(View.INVISIBLE);
            ringToneParams.rightMargin = Utils.DpToPx(8, getContext());
        } else {
            this.playerDurationSeekBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            trackProgressTimeView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
            trackDurationTimeView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
            nextButton.setAlpha(1f);
            previousButton.setAlpha(1f);
            shuffleImageButton.setVisibility(View.VISIBLE);
            repeatImageButton.setVisibility(View.VISIBLE);
            openPlaylistPlayerButton.setVisibility(View.VISIBLE);
            ringToneParams.rightMargin = Utils.DpToPx(70, getContext());
        }
        getThisRingtoneImageView.setLayoutParams(ringToneParams);
        // The listener is replaced on every rebuild and reads the current song when clicked, not
        // the song captured at rebuild time.
        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song playedSong = DataHolder.getCurrentlyPlayed();

                if (playedSong == null) return;

                switch (playedSong.getType()) {
                    case Radio:
                        // Liking a station requires a signed-in user; otherwise the login screen
                        // opens and nothing changes.
                        if (!DataHolder.getAuthService().isAuthorized()) {
                            UIManager.OpenLoginActivity(getContext());
                            return;
                        }
                        // The icon is chosen from the state before the toggle: a station that was
                        // liked now shows the empty heart.
                        boolean isAlreadyLiked = playedStation.IsLiked();
                        playedStation.SetIsLikedWithEvent(!isAlreadyLiked);
                        if (isAlreadyLiked) {
                            addToPlaylistButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.heart_empty_radio));
                        } else {
                            addToPlaylistButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.heart_radio));
                        }
                        break;
                    case Local:
                        // Opening another screen sets preventPlayerClosing, so the next
                        // ScrollPlayerDown call is skipped once.
                        preventPlayerClosing = true;
                        UIManager.OpenAddLocalSongToPlaylistActivity(getContext(), playedSong);
                        break;
                    default:
                        preventPlayerClosing = true;
                        UIManager.OpenConnectPlayLists(getContext(), playedSong);
                }
            }
        });
    }

    /**
     * Wires the click, seek and menu handlers. It does nothing unless initUiElements has already
     * found the views, which it checks through two of them.
     */
    public void initializePlayer() {

        if (openPlaylistPlayerButton != null && playerDurationSeekBar != null) {

            openPlaylistPlayerButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The playlist button is only alpha-hidden while collapsed and can still be
                    // clicked, so presses are ignored unless the panel is expanded.
                    if (isPlayerUp) {
                        preventPlayerClosing = true;
                        UIManager.OpenInnerTracksActivity(getContext());
                    }
                }
            });

            playerDurationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (isUserSeeking && isPlayerUp && DataHolder.getCurrentlyPlayed() != null) {
                        float thumbPosition = (float) DataHolder.getCurrentlyPlayed().getDuration() * progress / 100;
                        trackProgressTimeView.setText(Utils.FormatTimeFromMs((int) thumbPosition));
                    }

                    // Every progress change also refreshes the buffered portion of both bars from
                    // the service.
                    if (getMusicService() != null && playerDurationSeekBar != null && miniPlayerSeekBar != null) {
                        int bufferPercent = getMusicService().getBufferPercentage();
                        playerDurationSeekBar.setSecondaryProgress(bufferPercent);
                        miniPlayerSeekBar.setSecondaryProgress(bufferPercent);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // A drag that starts while loading never sets isUserSeeking.
                    if (isLoadFinished)
                        isUserSeeking = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (DataHolder.getCurrentlyPlayed() == null) return;
                    if (isPlayerUp) {
                        isUserSeeking = false;
                        // The percentage is turned back into milliseconds with long arithmetic,
                        // multiplying before dividing: 199999 ms at progress 33 gives 6599967 /
                        // 100 = 65999 ms. Seeks happen only in the expanded player.
                        long newPosition = DataHolder.getCurrentlyPlayed().getDuration() * seekBar.getProgress() / 100;
                        getMusicService().Seek(newPosition);
                    }
                }
            });

            smallMenuPlayerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is built afresh on each press from the current song and the feature
                    // switches. Item ids 0 to 6 select the actions below, and the order value, not
                    // the insertion order, sets each item's position, so lyrics (order 5) sits
                    // above video (order 6).
                    PopupMenu popup = new PopupMenu(getContext(), v);
                    MenuInflater inflater = popup.getMenuInflater();
                    final Song playedSong = DataHolder.getCurrentlyPlayed();
                    if (playedSong == null) return;
                    // Share and the two page links are offered only for non-local songs, and the
                    // page links only for SoundCloudSong items when that setting is enabled.
                    if (!playedSong.getType().equals(Enums.SongType.Local)) {
                        popup.getMenu().add(1, 0, 1, R.string.AboutPage_Share);
                        if (playedSong.getType().equals(Enums.SongType.SoundCloudSong) && DataHolder.GetCompanyAdButtonIsEnabled(getContext())) {
                            popup.getMenu().add(1, 1, 2, R.string.Button_GoToTrackPage);
                            popup.getMenu().add(1, 2, 3, R.string.Button_GoToUserPage);
                        }
                    }
                    if (DataHolder.GetThisRingtoneButtonEnabled(getContext())) {
                        popup.getMenu().add(1, 3, 4, R.string.Button_GetThisRingtone);
                    }
                    if (DataHolder.GetWatchThisVideoButtonEnabled(getContext())) {
                        popup.getMenu().add(1, 5, 6, R.string.Button_WatchThisVideo);
                    }
                    if (DataHolder.GetFindThisLyricButtonEnabled(getContext())) {
                        popup.getMenu().add(1, 4, 5, R.string.Button_FindLyric);
                    }
                    popup.getMenu().add(1, 6, 7, R.string.Button_HearMoreVersions);
                    // The menu resource is inflated into the same menu, adding its items alongside
                    // the ones above.
                    inflater.inflate(R.menu.menu_player_row, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case 0:
                                    switch (playedSong.getType()) {
                                        case SoundCloudSong:
                                            // The share link arrives later through the runnable's
                                            // link field; an empty link shows an error toast
                                            // instead of the share sheet.
                                            playedSong.generateShareLink(getContext(), new ShareRunnable() {
                                                public void run() {
                                                    // Returns early when there is no activity to start
                                                    // the share sheet from.
                                                    if (getContext() == null) return;
                                                    if (link.isEmpty()) {
                                                        Utils.ShowErrorToastMessage(getContext());
                                                    } else {
                                                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                                        sendIntent.setType("text/plain");
                                                        // The body is the formatted title line followed by
                                                        // the link on a new line; the title is read from the
                                                        // current song when the callback runs.
                                                        String body = String.format(getContext().getString(R.string.Share_Song_Body), Utils.CapitalizeString(DataHolder.getCurrentlyPlayed().getTitle())) + " \n" + Uri.parse(link);
                                                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getContext().getString(R.string.Share_Song_Title), Utils.CapitalizeString(DataHolder.getCurrentlyPlayed().getTitle())));
                                                        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                                                        getContext().startActivity(Intent.createChooser(sendIntent, getContext().getString(R.string.AboutPage_Share)));
                                                    }
                                                }
                                            });

                                            break;
                                        // Item 0 is never added for local songs, so this case has
                                        // nothing to do.
                                        case Local:
                                            break;
                                        case Radio:
                                            // Radio sharing looks up the station by uid and uses
                                            // its name in place of the song title.
                                            ShoutcastStation station = ShoutcastStation.GetStationByUid(playedSong.getUid());
                                            station.GenerateShareLink(getContext(), new ShareRunnable() {
                                                public void run() {
                                                    if (getContext() == null) return;
                                                    if (link.isEmpty()) {
                                                        Utils.ShowErrorToastMessage(getContext());
                                                    } else {
                                                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                                        sendIntent.setType("text/plain");
                                                        String body = String.format(getContext().getString(R.string.Share_Song_Body), Utils.CapitalizeString(station.getName())) + " \n" + Uri.parse(link);
                                                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getContext().getString(R.string.Share_Song_Title), Utils.CapitalizeString(station.getName())));
                                                        sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                                                        getContext().startActivity(Intent.createChooser(sendIntent, getContext().getString(R.string.AboutPage_Share)));
                                                    }
                                                }
                                            });

                                            break;
                                    }
                                    break;
                                case 1:
                                    // Each action that leaves the player sets preventPlayerClosing
                                    // first.
                                    preventPlayerClosing = true;
                                    UIManager.OpenWebViewActivity(getContext(), playedSong.getTrackSoundCloudLink(), "");
                                    break;
                                case 2:
                                    preventPlayerClosing = true;
                                    UIManager.OpenWebViewActivity(getContext(), playedSong.getUserSoundCloudLink(), "");
                                    break;
                                case 3:
                                    preventPlayerClosing = true;
                                    UIManager.GetThisRingtoneAction(playedSong, getContext());
                                    Utils.SendGoogleEvent("", "Toneshub", "Get this ringtone", "Player dropdown", getContext());
                                    break;
                                case 4:
                                    preventPlayerClosing = true;
                                    UIManager.FindThisLyricsAction(playedSong, getContext());
                                    Utils.SendGoogleEvent("", "Toneshub", "Find This Lyrics", "Player dropdown", getContext());
                                    break;
                                case 5:
                                    preventPlayerClosing = true;
                                    UIManager.FindThisVideoAction(playedSong, getContext());
                                    Utils.SendGoogleEvent("", "Toneshub", "Watch this video", "Player dropdown", getContext());
                                    break;
                                // "More versions" searches by the cleaned title for SoundCloudSong
                                // items. For radio it searches by the title currently shown, which
                                // may come from stream metadata, and an empty title shows an error
                                // toast instead.
                                case 6:
                                    switch (playedSong.getType()) {

                                        case SoundCloudSong:
                                            UIManager.OpenSearchActivity(getContext(), playedSong.getClearTitle());
                                            break;
                                        case Local:
                                            break;
                                        case Radio:
                                            if (playerTitle != null && playerTitle.getText() != null && !playerTitle.getText().toString().isEmpty()) {
                                                UIManager.OpenSearchActivity(getContext(), playerTitle.getText().toString());
                                            } else {
                                                Utils.ShowErrorToastMessage(getContext());
                                            }
                                            break;
                                    }
                                    break;
                            }
                            // Returning false reports the click as not handled by this listener.
                            return false;
                        }
                    });
                    popup.show();
                }
            });
            // Both play buttons share startPlay, next and previous go through their guarded
            // helpers, and repeat and shuffle use the update methods above.
            smallStopPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPlay();
                }
            });
            stopPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startPlay();
                }
            });
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playNext();
                }
            });
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playPrev();
                }
            });
            repeatImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateRepeatButton(repeatImageButton);
                }
            });
            shuffleImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateShuffleButton(shuffleImageButton);
                }
            });
        }
    }

    /**
     * Finds and prepares every view under the footer and drawer layouts, sizes the centre frame
     * and cover, loads the button images and builds the preloader animation. It must run before
     * initializePlayer, showPreloader or any receiver touches the views.
     */
    public void initUiElements() {
        screenHeight = Utils.GetScreenHeightOnPx(mActivity.getWindowManager());
        int actionBarHeightDp = Utils.GetActionBarHeightOnDp(getContext());
        playerHeader = footer.findViewById(R.id.player_header_layout);
        screenWidth = Utils.GetScreenWidthOnPx(mActivity.getWindowManager());
        float screenHeightDp = Utils.ConvertPixelsToDp(screenHeight, getContext());
        smallStopPlayButton = (ImageButton) footer.findViewById(R.id.smallPlayButton);
        slideDownButton = (ImageView) footer.findViewById(R.id.player_slide_down);
        // CreateShadowBitmap needs the layout's drawable to be a BitmapDrawable; any other
        // drawable type fails the cast.
        slideDownButton.setImageBitmap(ImageLoader.CreateShadowBitmap(((BitmapDrawable) slideDownButton.getDrawable()).getBitmap()));
        trackNumberTextView = (TextView) footer.findViewById(R.id.player_track_number);
        // The track number starts hidden; performAnimationOnMove reveals it near full expansion.
        trackNumberTextView.setAlpha(0);
        trackNumberTextView.setVisibility(View.INVISIBLE);
        smallTitleView = (TextView) footer.findViewById(R.id.small_title_view);

        smallAvatarIcon = footer.findViewById(R.id.smallCoverImageView);

        trackProgressTimeView = footer.findViewById(R.id.trackProgressTimeView);
        trackDurationTimeView = footer.findViewById(R.id.trackDurationTimeView);

        FrameLayout centerFrameLayout = (FrameLayout) this.drawerLayout.findViewById(R.id.centerFrame);
        ViewGroup.LayoutParams params = centerFrameLayout.getLayoutParams();
        // The centre frame is sized to the screen height minus the action bar, worked out in dp
        // and converted back to pixels: a 640 dp screen with a 56 dp bar gives 584 dp. The int
        // cast drops any fractional dp first.
        params.height = (int) Utils.ConvertDpToPixel(((int) screenHeightDp - actionBarHeightDp), getContext());
        centerFrameLayout.setLayoutParams(params);

        mainImage = footer.findViewById(R.id.playerCoverImage);
        mainImageBlured = footer.findViewById(R.id.playerCoverImageBlured);
        mainImageBlured.setAlpha(0);
        moPubView = footer.findViewById(R.id.bannerAdView);
        // The banner is configured and listened to here, and tag 0 marks it as not yet loaded for
        // loadMopubBanner.
        moPubView.setAdUnitId(DataHolder.GetMopubBannerKey());
        moPubView.setBannerAdListener(this);
        moPubView.setTag(0);

        FrameLayout.LayoutParams currentImageParams = new FrameLayout.LayoutParams(mainImage.getLayoutParams());
        // The large cover is square at half the screen width, for example 540 by 540 px on a 1080
        // px wide screen, and centred in its frame.
        currentImageParams.width = this.screenWidth / 2;
        currentImageParams.height = currentImageParams.width;
        currentImageParams.gravity = Gravity.CENTER;
        this.mainImage.setLayoutParams(currentImageParams);
        // Expanded-only views start at alpha 0 to match a collapsed panel; the slide animation
        // fades them in.
        mainImage.setAlpha(0);
        nextButton = (ImageButton) footer.findViewById(R.id.nexImageBtn);
        previousButton = (ImageButton) footer.findViewById(R.id.prevImageBtn);
        addToPlaylistButton = (ImageButton) footer.findViewById(R.id.playr_add_to_playlist);
        playerTitle = (TextView) footer.findViewById(R.id.playr_title);
        playerDurationSeekBar = (MySeekBar) footer.findViewById(R.id.playerDurationSeekBar);
        miniPlayerSeekBar = (MySeekBar) footer.findViewById(R.id.playerDurationSeekBarTop);
        Utils.applyNewColor(playerDurationSeekBar.getSeekBarThumb(), mActivity.getString(R.string.base_blue_color));
        // The mini seek bar only displays progress: consuming every touch stops the user from
        // dragging it.
        miniPlayerSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        slideDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlayerUp) {
                    ScrollPlayerDown();
                }
            }
        });
        // The full seek bar starts invisible and disabled; opening the panel enables it.
        playerDurationSeekBar.setAlpha(0);
        playerDurationSeekBar.setEnabled(false);
        this.openPlaylistPlayerButton = (ImageButton) footer.findViewById(R.id.open_playlists_player_button);
        openPlaylistPlayerButton.setAlpha(0);
        openPlaylistPlayerButton.setImageBitmap(ImageLoader.CreateShadowBitmap(((BitmapDrawable) openPlaylistPlayerButton.getDrawable()).getBitmap()));
        smallMenuPlayerButton = (ImageButton) footer.findViewById(R.id.small_menu_button);
        smallMenuPlayerButton.setAlpha(0);
        stopPlayButton = (ImageButton) footer.findViewById(R.id.stopPlayBtn);
        repeatImageButton = (ImageButton) footer.findViewById(R.id.repeatImageBtn);
        shuffleImageButton = (ImageButton) footer.findViewById(R.id.shuffleImageBtn);
        iconPreloader = (ImageView) footer.findViewById(R.id.icon_preloader);
        iconPreloaderLine = (ImageView) footer.findViewById(R.id.icon_preloader_line);
        iconPreloaderBottom = (ImageView) footer.findViewById(R.id.icon_preloader_b);
        iconPreloaderLineBottom = (ImageView) footer.findViewById(R.id.icon_preloader_line_b);
        // Empty click listeners make these areas clickable, so taps on them are consumed instead
        // of passing to the views behind them.
        footer.findViewById(R.id.buttons_area_linear_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        footer.findViewById(R.id.menu_bar_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        Utils.applyNewColor(addToPlaylistButton.getDrawable(), mActivity.getString(R.string.light_gray_color));
        Utils.applyNewColor(smallMenuPlayerButton.getDrawable(), mActivity.getString(R.string.light_gray_color));
        pauseCircleDrawable = ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.pause, null);
        pauseSmallCircleDrawable = ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.pause_white, null);
        playSmallCircleDrawable = ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.play_white, null);
        playCircleDrawable = ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.play_circled, null);
        stopCircleDrawable = ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.stop_circled, null);
        stopSmallCircleDrawable = ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.stop_white, null);

        // new Handler() binds to the calling thread's looper, so this method must run on the main
        // thread for the rotation to touch views.
        animationHandler = new Handler();
        // The angle lives in a one-element array because the anonymous runnable can only capture
        // effectively final locals but has to change it.
        final int[] angle = {0};
        // The runnable is created only once, so a second initUiElements call keeps the first
        // runnable and its angle array.
        if (animationRunnable == null) {
            animationRunnable = new Runnable() {
                @Override
                public void run() {
                    // The angle counts from 0 to 90 and the lines rotate by four times that. One
                    // turn therefore goes from 0 to 360 degrees in 4-degree steps, about 91 frames
                    // posted 10 ms apart, before the count wraps to 0.
                    if (angle[0] > 90) {
                        angle[0] = 0;
                    }

                    iconPreloaderLine.setRotation(angle[0] * 4);
                    iconPreloaderLineBottom.setRotation(angle[0] * 4);

                    angle[0]++;
                    // Reposting itself keeps the spin going until hidePreloader or
                    // UnregisterReceiversOnPause removes the callback.
                    animationHandler.postDelayed(this, 10);
                }
            };
        }
        this.getThisRingtoneImageView = footer.findViewById(R.id.player_get_this_ringtone);
        this.watchThisVideoImageView = footer.findViewById(R.id.player_watch_this_video);
        this.findThisLyricsImageView = footer.findViewById(R.id.player_get_song_lyrics);

        // Each optional shortcut is wired only when its feature is enabled, and its clicks are
        // ignored while the panel is collapsed. Only the ringtone icon is explicitly hidden when
        // disabled; the video and lyrics icons keep the visibility set in the layout.
        if (DataHolder.GetThisRingtoneButtonEnabled(getContext())) {
            getThisRingtoneImageView.setVisibility(View.VISIBLE);
            getThisRingtoneImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isPlayerUp) return;
                    preventPlayerClosing = true;
                    UIManager.GetThisRingtoneAction(DataHolder.getCurrentlyPlayed(), getContext());
                    Utils.SendGoogleEvent("", "Toneshub", "Get this ringtone", "Player icon", getContext());
                }
            });
            getThisRingtoneImageView.setImageBitmap(ImageLoader.CreateShadowBitmap(((BitmapDrawable) getThisRingtoneImageView.getDrawable()).getBitmap()));
        } else {
            getThisRingtoneImageView.setVisibility(View.INVISIBLE);
        }
        if (DataHolder.GetWatchThisVideoButtonEnabled(getContext())) {
            watchThisVideoImageView.setVisibility(View.VISIBLE);
            watchThisVideoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isPlayerUp) return;
                    preventPlayerClosing = true;
                    UIManager.FindThisVideoAction(DataHolder.getCurrentlyPlayed(), getContext());
                    Utils.SendGoogleEvent("", "Toneshub", "Watch this video", "Player icon", getContext());
                }
            });
            watchThisVideoImageView.setImageBitmap(ImageLoader.CreateShadowBitmap(((BitmapDrawable) watchThisVideoImageView.getDrawable()).getBitmap()));
        }

        if (DataHolder.GetFindThisLyricButtonEnabled(getContext())) {
            findThisLyricsImageView.setVisibility(View.VISIBLE);
            findThisLyricsImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isPlayerUp) return;
                    preventPlayerClosing = true;
                    UIManager.FindThisLyricsAction(DataHolder.getCurrentlyPlayed(), getContext());
                    Utils.SendGoogleEvent("", "Toneshub", "Find This Lyrics", "Player icon", getContext());
                }
            });
            findThisLyricsImageView.setImageBitmap(ImageLoader.CreateShadowBitmap(((BitmapDrawable) findThisLyricsImageView.getDrawable()).getBitmap()));
        }

        slidingUpPanelLayout = this.drawerLayout.findViewById(R.id.sliding_layout_id);
        slidingUpPanelLayout.a(this);
    }

    /**
     * Handles the periodic position ticks sent by the service.
     */
    public BroadcastReceiver trackDurationChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (footer == null) return;

            if (DataHolder.getCurrentlyPlayed() == null || getMusicService() == null) return;

            // The position is in milliseconds and defaults to 0 when the extra is missing; 30000
            // of 120000 ms gives 25 percent.
            long currentPosition = intent.getLongExtra("player_position_value", 0);

            float progressPercent = (float) currentPosition / DataHolder.getCurrentlyPlayed().getDuration() * 100;
            // Radio leaves its progress views untouched; only the ready check and the pause sync
            // below apply.
            if (DataHolder.getCurrentlyPlayed().getType() != Enums.SongType.Radio) {
                playerDurationSeekBar.setProgress((int) progressPercent);
                miniPlayerSeekBar.setProgress((int) progressPercent);
                trackProgressTimeView.setText(Utils.FormatTimeFromMs(currentPosition));
            }
            // Once the player is ready, the preloader is hidden.
            if (getMusicService().GetPlayerState() == Player.STATE_READY) {
                hidePreloader();
            }
            // Each tick also re-syncs the pause flag and the play buttons from the service.
            playbackPaused = getMusicService().IsPlaybackPaused();
            changePlayPauseButtonsState();
        }
    };

    public BroadcastReceiver playerBufferChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (footer == null) return;

            // The buffered amount uses the same 0 to 100 scale as the percentage progress and is 0
            // when the extra is missing.
            int bufferProgress = intent.getIntExtra("player_buffer_progress", 0);
            playerDurationSeekBar.setSecondaryProgress(bufferProgress);
            miniPlayerSeekBar.setSecondaryProgress(bufferProgress);
        }
    };

    /**
     * On reconnect, the trending playlists are refreshed when that category exists; otherwise the
     * app settings are parsed again on a worker thread. On disconnect, a toast is shown and any
     * preloader stops.
     */
    public BroadcastReceiver networkStateChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra reads as 0.
            int status = intent.getIntExtra("network_state", 0);
            if (status != NetworkUtil.TYPE_NOT_CONNECTED) {
                Category trendingCategory = Category.SearchByType("TRENDING");
                if (trendingCategory == null) {
                    final ApiSynchronizer service = DataHolder.getSynchronizerInstance();
                    // The settings load over the network, so the wait runs off the main thread.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                service.ParseAppSettingsAndWait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    trendingCategory.getAllPlaylists(getContext());
                }
            } else {
                Utils.ShowToastMessage(mActivity, mActivity.getString(R.string.MainPage_NoInternetConnetion));
                // Losing the connection also ends any loading state, so the spinner does not keep
                // running.
                hidePreloader();
            }
        }
    };

    public BroadcastReceiver playStateChanged = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (footer == null) return;
            Enums.PlayerState playerState = (Enums.PlayerState) intent.getSerializableExtra("player_state");
            // Only Pause counts as paused; any other state, including a null read from a missing
            // extra, shows the playing icons.
            playbackPaused = playerState == Enums.PlayerState.Pause;
            changePlayPauseButtonsState();
            if (playerState == Enums.PlayerState.Play) {
                // Starting playback triggers the banner request, which loadMopubBanner skips once
                // a banner has loaded.
                loadMopubBanner();
            }

        }
    };

    /**
     * Runs hidePreloader for broadcasts sent from elsewhere in the app.
     */
    public BroadcastReceiver hidePreloader = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            hidePreloader();
        }
    };

    /**
     * Runs showPreloader for broadcasts, so initUiElements must already have run when one arrives.
     */
    public BroadcastReceiver showPreloader = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            showPreloader();
        }
    };

    public BroadcastReceiver openPlayerActionOccurred = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The panel is expanded even when insertMiniPlayer returned early for an empty
            // playlist.
            insertMiniPlayer();
            ScrollPlayerUp();
        }
    };

    public BroadcastReceiver radioMetaDataIntent = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The latest stream metadata is kept in radioMetaData. An empty or missing value
            // clears only the big title and leaves the mini title as it was.
            radioMetaData = intent.getStringExtra("radioMetadata");

            if (radioMetaData == null || radioMetaData.isEmpty()) {
                playerTitle.setText("");
            } else {
                playerTitle.setText(Utils.CapitalizeString(radioMetaData));
                smallTitleView.setText(Utils.CapitalizeString(radioMetaData));
            }
        }
    };
    /**
     * The last radio metadata string received, empty until the first broadcast.
     */
    public String radioMetaData = "";
    public Boolean isUp;

    /**
     * Shows the footer player for a non-empty playlist: a hidden panel becomes collapsed, and the
     * content frame gets a bottom margin of player_offset so the footer does not cover it. A null
     * or empty playlist leaves everything unchanged.
     */
    public void insertMiniPlayer() {
        if (DataHolder.getPlayListData() == null || (DataHolder.getPlayListData() != null && DataHolder.getPlayListData().getTracks().size() == 0)) return;
        if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            slidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mContentFrame.getLayoutParams();
        if (params != null && params.bottomMargin == 0 || footer.getVisibility() == View.INVISIBLE) {
            params.bottomMargin = (int) getContext().getResources().getDimension(R.dimen.player_offset);
            mContentFrame.setLayoutParams(params);
            footer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counterpart of registerReceivers. It also destroys the banner, clearing the banner's
     * listener first so no further callbacks reach this object.
     */
    public void unregisterReceivers() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(removePlayerEventOccured);
        if (moPubView != null) {
            moPubView.setBannerAdListener(null);
            moPubView.destroy();
        }
    }

    /**
     * Registers the receiver that removes the mini player; it is kept apart from the resume/pause
     * set.
     */
    public void registerReceivers() {
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(removePlayerEventOccured,
                new IntentFilter("remove_player_event_occured"));
    }
}
