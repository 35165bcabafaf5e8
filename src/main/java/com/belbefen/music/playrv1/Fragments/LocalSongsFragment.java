/*
 * Shows the device's local songs, or the songs of one local playlist when the hosting activity's
 * intent carries a playlistId, in a ListView whose adapter is a MoPub ad adapter wrapping a
 * SongAdapter. The lifecycle sets the order of work. onCreate marks a fresh start, onCreateView
 * inflates the list and its click handler, and onActivityCreated reads the playlist id and builds
 * both adapters. onResume, if storage reading is permitted, loads the songs, registers two local
 * broadcast receivers, builds the playlist header and attaches the adapter. A tapped song is
 * played by passing its zero-based index to the music service held in DataHolder. onPause clears
 * the fresh-start flag and unregisters the receivers.
 */
package com.belbefen.music.playrv1.Fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import g.a.a.a.e_2;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.belbefen.music.playrv1.Adapters.SongAdapter;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.ParallaxStickyAnimator;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Dialogs.LocalPlaylistDeleteDialog;
import com.belbefen.music.playrv1.Dialogs.LocalPlaylistRenameDialog;
import com.belbefen.music.playrv1.Entities.LocalPlaylist;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Widget.FastScroller;
import com.belbefen.music.playrv1.lazylist.ImageLoader;

import java.util.ArrayList;

public class LocalSongsFragment extends Fragment {

    public View rootView;
    public ListView localSongsListView;
    public FastScroller fastScroller;

    /**
     * Holds the song rows and is wrapped by mAdAdapter; reloads refresh it by passing the new
     * PlayListData to notifyDataSetChanged.
     */
    public SongAdapter songAdt;
    public PlayListData playListData;
    /**
     * Zero means all local songs; a value above zero selects one local playlist and enables the
     * header. getExternalParameter replaces it from the activity intent.
     */
    public Long playlistId = 0L;
    /**
     * Loaded only when playlistId is above zero; the header title, summary, shuffle button and
     * popup menu all read it.
     */
    public LocalPlaylist playlist;

    public ImageLoader imageLoader;
    /**
     * The same list that is wrapped in playListData; row tags and audio-intent matching index into
     * or search it.
     */
    public ArrayList<Song> songs;
    public ImageView mainImage;
    public ImageView centerImage;
    public Context mContext;

    /**
     * Path of the last audio intent whose song was started, so that later reloads with the same
     * intent do not pick that song again.
     */
    public String externalPath = "";

    /**
     * True from onCreate until the first onPause, so only the first resume after creation scrolls
     * the list to the current song.
     */
    public boolean fromOnCreate = false;

    public MoPubAdAdapter mAdAdapter;

    /**
     * Chooses the layout with a FastScroller in onCreateView and whether onResume attaches the
     * scroller to the list.
     */
    public boolean isUseFastScroll = false;

    /**
     * The flag is stored in a plain field before the fragment is attached, so it must be set here
     * rather than after onCreateView runs.
     */
    public static LocalSongsFragment newInstance(boolean isUseFastScroll) {
        LocalSongsFragment f = new LocalSongsFragment();
        f.isUseFastScroll = isUseFastScroll;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromOnCreate = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (isUseFastScroll) {
            // The fast-scroll layout is the only one that has a fastscroller view, so fastScroller
            // stays null in the other branch.
            rootView = inflater.inflate(R.layout.fragment_local_songs_fast_scroll, container, false);
            fastScroller = rootView.findViewById(R.id.fastscroller);
        } else {
            rootView = inflater.inflate(R.layout.fragment_local_songs, container, false);
        }
        localSongsListView = rootView.findViewById(R.id.fragment_local_songs_list_view);
        localSongsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Song song = null;

                // Song rows carry their index into songs under this tag; a row without the tag
                // leaves song null and shows the toast instead.
                if (view.getTag(R.string.position_song) != null) {
                    song = songs.get((int) view.getTag(R.string.position_song));
                }

                // The list is handed to DataHolder first, so the index passed to SongPicked is
                // read against this fragment's songs.
                DataHolder.setPlayListData(playListData);
                if (song != null) {
                    // Song positions are one-based, so position 3 is sent as index 2; with no
                    // service, the tap does nothing beyond setting the list.
                    if (DataHolder.getMusicService() != null)
                        DataHolder.getMusicService().SongPicked(song.getPosition() - 1);
                } else {
                    Utils.ShowToastMessage(getActivity(), getActivity().getResources().getString(R.string.ToastPrompt_SoundCloudServerError));
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume can run before a view exists; without a list there is nothing to fill.
        if (localSongsListView == null)
            return;

        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // The first resume after onCreate passes true and restores the scroll position; later
            // resumes pass false.
            reloadDataOnResume(fromOnCreate);
            registerReceivers();

            // Called from onResume on the main thread, so it runs right away, after
            // reloadDataOnResume has loaded playlist, which the header reads.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addPlayListHeader();
                }
            });

            // The adapter is set only once; later resumes refresh the existing SongAdapter through
            // reloadDataOnResume instead of replacing it.
            if (localSongsListView.getAdapter() == null) {
                localSongsListView.setAdapter(mAdAdapter);
                if (isUseFastScroll) {
                    if (fastScroller != null) {
                        fastScroller.setListView(localSongsListView);
                    }
                }
            }
        } else {
            // Without storage permission, the list gets a plain SongAdapter with no ads and no
            // songs, and shows the no-items view.
            playListData = new PlayListData(new ArrayList<Song>(), "", -1L);
            songAdt = new SongAdapter(mContext, new PlayListData(new ArrayList<Song>(), "", playlistId), false, false);
            localSongsListView.setAdapter(songAdt);
            Utils.AddNoItemsToShowView(getActivity(), localSongsListView, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the flag here makes every later resume skip scroll restoring until the fragment
        // is created again.
        fromOnCreate = false;
        unregisterReceivers();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView and before onResume, so the context, image loader, playlist id
        // and mAdAdapter are ready when onResume first uses them.
        mContext = getActivity();
        imageLoader = new ImageLoader(mContext);
        getExternalParameter();
        createAdaptersWithAds();
    }

    @Override
    public void onDestroy() {
        // Releases the ad adapter built in createNativeAdRequest; it is null only if
        // onActivityCreated never ran.
        if (mAdAdapter != null) {
            mAdAdapter.destroy();
        }
        super.onDestroy();
    }

    private void createAdaptersWithAds() {
        // Starts with an empty list; real songs arrive through notifyDataSetChanged in
        // reloadDataOnResume. It must exist before createNativeAdRequest wraps it.
        songAdt = new SongAdapter(mContext, new PlayListData(new ArrayList<Song>(), "", playlistId), false, false);

        // Create an ad-enabled adapter and place it into the ListView.
        createNativeAdRequest();

        final RequestParameters mRequestParameters = new RequestParameters.Builder()
                .build();

        // With an empty id, no ads are requested and the ad adapter shows only the wrapped song
        // rows.
        String adUnitId = DataHolder.GetNativeAdvertiserId(getContext());
        if (!adUnitId.isEmpty())
            mAdAdapter.loadAds(adUnitId, mRequestParameters);
    }

    private void createNativeAdRequest() {
        // Maps the native ad layout's views to the parts the renderer fills: icon, title, text,
        // sponsored label, call to action and privacy icon.
        final ViewBinder.Builder builder = new ViewBinder.Builder(R.layout.native_ad_layout_song)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .addExtra("sponsoredtext", R.string.sponsored)
                .callToActionId(R.id.call_to_action_id)
                .privacyInformationIconImageId(R.id.native_ad_daa_icon_image);

        final MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(builder.build());

        // Ad slots inside the list are placed by positions from the ad server rather than fixed
        // indexes.
        final MoPubNativeAdPositioning.MoPubServerPositioning adPositioning = MoPubNativeAdPositioning.serverPositioning();

        mAdAdapter = new MoPubAdAdapter(getActivity(), songAdt, adPositioning);
        mAdAdapter.registerAdRenderer(renderer);
    }

    private void getExternalParameter() {
        if (getActivity() != null) {
            Intent intent = getActivity().getIntent();
            if (intent != null && intent.getExtras() != null) {
                // Only a present extra changes the id; otherwise it keeps its value, zero for a
                // new fragment, meaning all songs.
                if (intent.getExtras().get("playlistId") != null) {
                    playlistId = intent.getExtras().getLong("playlistId");
                }
            }
        }
    }

    private void registerReceivers() {
        // Both receivers use the app-local broadcast manager, so they hear only this app's
        // broadcasts. They are registered only on a permitted resume.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                playStateChanged,
                new IntentFilter("play_state_changed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                closePlayerActionOccurred,
                new IntentFilter("close_player_action_occurred"));
    }

    ////RECEIVER CLOSE PLAYER ACTION
    public BroadcastReceiver closePlayerActionOccurred = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads without restoring the scroll position.
            reloadDataOnResume(false);
        }
    };

    private void unregisterReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                playStateChanged);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
                closePlayerActionOccurred);
    }

    private void fillPlaylistData() {

        String title = getString(R.string.MyMusic);
        // For a playlist id whose playlist no longer exists, the activity is finished and songs
        // and playListData keep their old values.
        if (playlistId > 0) {
            playlist = LocalPlaylist.GetPlaylistById(playlistId);
            if (playlist == null) {
                if (getActivity() == null)
                    return;
                getActivity().finish();
                return;
            }
            title = playlist.getName();

            songs = LocalPlaylist.GetSongsByPlaylistId(playlistId);
        } else {
            songs = LocalPlaylist.GetListOfSongs();
        }

        // Rebuilt on every call, so DataHolder and the adapter receive a fresh object each time.
        playListData = new PlayListData(songs, title, playlistId);

        Intent startingIntent = getActivity().getIntent();

        // Handles an activity started to open an audio file: the song whose media id or file path
        // matches the intent data is played once.
        if (startingIntent != null && startingIntent.getType() != null && startingIntent.getType().contains("audio") && startingIntent.getData() != null) {
            try {
                String path = startingIntent.getData().getPath();
                // The same intent is seen on every reload, so a path already handled is skipped.
                if (externalPath.equals(path))
                    return;

                // external/audio/media/536405

                if (path.contains("/external/audio/media/")) {
                    // The rest of the path must be a number; anything else makes Long.valueOf
                    // throw, and the catch below ignores the intent.
                    String intentAudioId = path.replace("/external/audio/media/", "");
                    for (Song song : songs) {
                        if (song.getId().equals(Long.valueOf(intentAudioId))) {
                            DataHolder.setPlayListData(playListData);
                            // Leaves externalPath unset when no service exists, so a later reload
                            // tries again.
                            if (DataHolder.getMusicService() == null)
                                return;
                            DataHolder.setCurrentlyPlayed(song);
                            externalPath = path;
                            DataHolder.getMusicService().SongPicked(song.getPosition() - 1);
                            break;
                        }
                    }
                } else {
                    // Other URIs are matched by comparing their path with each song's file path.
                    for (Song song : songs) {
                        if (song.getPath().equals(path)) {
                            DataHolder.setPlayListData(playListData);
                            if (DataHolder.getMusicService() == null)
                                return;
                            DataHolder.setCurrentlyPlayed(song);
                            externalPath = path;
                            DataHolder.getMusicService().SongPicked(song.getPosition() - 1);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Failures here, such as a non-numeric media id, are logged, and the list still
                // shows normally.
                e.printStackTrace();
            }
        }
    }

    private void reloadDataOnResume(boolean restorePosition) {
        fillPlaylistData();

        // The list was reloaded, but a detached fragment's adapter is not refreshed.
        if (isDetached()) {
            return;
        }

        songAdt.notifyDataSetChanged(playListData);

        // The adapter is already refreshed, but scrolling is skipped while the fragment is hidden.
        if (!isVisible())
            return;

        if (restorePosition) {
            if (localSongsListView != null) {
                // Scrolls only when the list DataHolder is playing has this fragment's playlist
                // id, so the current song's position is a row of this list.
                if (DataHolder.getPlayListData() != null && DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null &&
                        playlistId.equals(DataHolder.getPlayListData().playLisId)) {
                    try {
                        if (mAdAdapter != null) {
                            // Posted so the selection is applied after the list has laid out its
                            // new data.
                            localSongsListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The song position is made zero-based, then mapped through
                                    // the ad adapter so inserted ad rows are counted.
                                    localSongsListView.setSelectionFromTop(mAdAdapter.getAdjustedPosition(DataHolder.getCurrentlyPlayed().getPosition() - 1), 0);
                                }
                            });
                        } else {
                            localSongsListView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Without an ad adapter, the zero-based song index is used as
                                    // the row directly.
                                    localSongsListView.setSelectionFromTop(DataHolder.getCurrentlyPlayed().getPosition() - 1, 0);
                                }
                            });
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void applyImageFrameFix(View localPlaylistHeader) {
        FrameLayout frameLayout = localPlaylistHeader.findViewById(R.id.playlist_header_main_image_layout);
        ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
        // The header image frame is 0.785 of the screen width; on a 1080 px wide screen that is
        // 847 px, since the cast truncates 847.8.
        layoutParams.height = (int) (Utils.GetScreenWidthOnPx(getActivity().getWindowManager()) * 0.785f);

        frameLayout.setLayoutParams(layoutParams);
        // Copies the current params so that only size, gravity and margins change.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(centerImage.getLayoutParams());
        int containerOffset = (int) Utils.ConvertDpToPixel(110, getContext());
        // A square center image that is 110 dp shorter than the frame; if the offset converts to
        // 220 px, an 847 px frame gives a 627 by 627 image with a top margin of 73.
        params.height = (layoutParams.height - containerOffset);
        params.width = params.height;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, (containerOffset / 3), 0, 0);
        centerImage.setLayoutParams(params);
    }

    /**
     * LISTENER BROADCAST.
     */
    public BroadcastReceiver playStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (songAdt != null) {
                    // Reloads songs and refreshes the adapter without scrolling, then updates the
                    // header summary if the activity has the header view.
                    fillPlaylistData();
                    songAdt.notifyDataSetChanged(playListData);
                    updateSummaryView(getActivity().findViewById(R.id.local_playlist_header));
                }
            } catch (Exception e) {
                // Errors from the reload, such as a missing activity, are logged so the broadcast
                // does not crash the app.
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };

    private void addPlayListHeader() {
        // Only a real playlist, with an id of 1 or more, gets a header; the all-songs list has
        // none.
        if (playlistId == null || playlistId < 1)
            return;
        if (getActivity() == null)
            return;

        // Removes a header added on an earlier resume before the header is set up again.
        if (localSongsListView.getHeaderViewsCount() > 0) {
            localSongsListView.removeHeaderView(localSongsListView.findViewById(R.id.local_playlist_header));
        }

        try {
            // The header view is taken from the activity's layout, not from rootView; any missing
            // view throws and is logged by the outer catch.
            final View localPlaylistHeader = getActivity().findViewById(R.id.local_playlist_header);
            ImageView shuffleButton = localPlaylistHeader.findViewById(R.id.playlist_header_shuffle_button);
            shuffleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playlist.StartPlayPlaylist(true);

                    Utils.SendGoogleEvent("", "Local Playlist", "Shuffle playlist header button", "", getActivity());
                }
            });
            // Replaces the button's bitmap with a shadowed copy; this requires the drawable to be
            // a BitmapDrawable.
            shuffleButton.setImageBitmap(ImageLoader.CreateShadowBitmap(((BitmapDrawable) shuffleButton.getDrawable()).getBitmap()));

            ImageButton menuButton = getActivity().findViewById(R.id.playlist_header_menu);
            Utils.applyNewColor(menuButton.getDrawable(), getActivity().getString(R.string.light_gray_color));

            final TextView titleView = localPlaylistHeader.findViewById(R.id.playlist_header_title);
            menuButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Creating the instance of PopupMenu
                    PopupMenu popupMenu = new PopupMenu(localPlaylistHeader.getContext(), v);
                    //Inflating the Popup using xml file
                    popupMenu.getMenuInflater().inflate(playlist.getTotalSongs() > 0 ? R.menu.menu_local_playlist : R.menu.menu_local_playlist_empty, popupMenu.getMenu());
                    //registering popup with OnMenuItemClickListener

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_play:
                                    playlist.StartPlayPlaylist(false);
                                    Utils.SendGoogleEvent("", "Local Playlist", "Play All click from dropdown menu", "", getActivity());
                                    // Each menu action returns false after starting its work.
                                    return false;
                                case R.id.action_play_random:
                                    playlist.StartPlayPlaylist(true);
                                    Utils.SendGoogleEvent("", "Local Playlist", "Shuffle Play click from dropdown menu", "", getActivity());
                                    return false;
                                case R.id.action_edit:
                                    // After a rename, the playlist is loaded again and the header
                                    // title is refreshed from it.
                                    LocalPlaylistRenameDialog.newInstance(playlist, new Runnable() {
                                        @Override
                                        public void run() {
                                            playlist = LocalPlaylist.GetPlaylistById(playlistId);
                                            titleView.setText(playlist.getName());
                                        }
                                    }).Build(getActivity());
                                    return false;
                                case R.id.action_delete:
                                    // The dialog gets the playlist as currently loaded.
                                    LocalPlaylistDeleteDialog.newInstance(playlist).Build(getActivity()).show();
                                    return false;
                                default:
                                    return false;
                            }
                        }
                    });
                    popupMenu.show(); //showing popup menu
                }
            });

            mainImage = localPlaylistHeader.findViewById(R.id.playlist_header_main_image);
            centerImage = localPlaylistHeader.findViewById(R.id.centerImage);

            updateSummaryView(localPlaylistHeader);

            // Both header images use empty sources with placeholders, so they always show the
            // placeholder images.
            imageLoader.DisplayLocalBluredImage("", mainImage, DataHolder.EmptyPlaceholderBluredImage);
            imageLoader.DisplayImage("", centerImage, DataHolder.EmptyPlaceholder);

            // Must run after centerImage is assigned above, since it reads and replaces that
            // view's layout params.
            applyImageFrameFix(localPlaylistHeader);

            titleView.setText(playlist.getName());

            // The animation is applied only while the list has no header views; if it throws, it
            // is retried once after 500 ms.
            try {
                if (localSongsListView.getHeaderViewsCount() == 0) {
                    applyHeaderAnimationPlugin(localSongsListView, localPlaylistHeader);
                }
            } catch (Exception e) {
                // Created on the main thread, so the retry runs there too; the retry clears the
                // handler's queue once it has run.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (localSongsListView.getHeaderViewsCount() == 0) {
                                applyHeaderAnimationPlugin(localSongsListView, localPlaylistHeader);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        handler.removeCallbacksAndMessages(null);
                    }
                }, 500);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateSummaryView(View headerView) {
        if (headerView == null) {
            return;
        }
        TextView summaryView = headerView.findViewById(R.id.playlist_header_summary);
        // Counts from the playlist, while the duration is computed from the loaded songs.
        long totalItems = playlist.getTotalSongs();
        // One track reads as the single-track text, a comma and the duration; 5 tracks reads as 5,
        // the tracks text, a comma and the duration.
        String summary = (totalItems == 1 ? mContext.getResources().getString(R.string.PlayListOption_1Track) + ", " : String.valueOf(totalItems) + " " +
                mContext.getResources().getString(R.string.PlayListOption_Tracks) + ", ") + LocalPlaylist.GetTotalDurationString(songs);
        summaryView.setText(summary);
    }

    private void applyHeaderAnimationPlugin(ListView customList, View localPlaylistHeader) {
        // Configured with the header view, 70 dp converted to pixels and a ParallaxStickyAnimator
        // before a() is called.
        e_2 builder = new e_2.a_2(customList);
        builder.b = localPlaylistHeader;
        builder.c = (int) Utils.ConvertDpToPixel(70, getContext());
        builder.d = new ParallaxStickyAnimator();
        builder.a();
    }
}
