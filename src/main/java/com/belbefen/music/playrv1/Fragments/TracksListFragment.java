/*
 * Shows the songs of one playlist in a drag-sortable list. The playlist is either a stored
 * playlist whose id comes in the activity intent, or, when the "InnerPlaylist" extra is set, the
 * playing queue held in DataHolder. onCreate reads that flag and registers receivers, onCreateView
 * inflates the list with a first drag controller, onActivityCreated resolves playListId and
 * playList and rebuilds the controller, and onResume adds the header, adapter and drop/remove
 * listeners. setListAdapter(boolean) is the shared refresh path that clicks, drops and every
 * receiver call. Reorders are written back into DataHolder and the music service when the shown
 * list is the one playing.
 */
package com.belbefen.music.playrv1.Fragments;

import androidx.fragment.app.ListFragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import g.a.a.a.e_2;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.belbefen.music.playrv1.Adapters.SongAdapter;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.ParallaxStickyAnimator;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Dialogs.DeleteSongConfirmationDialog;
import com.belbefen.music.playrv1.Dialogs.RenamePlaylistDialog;
import com.belbefen.music.playrv1.Dialogs.UserPlaylistDeleteDialog;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Entities.SystemPlayList;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TracksListFragment extends ListFragment
{
    /**
     * Built twice: once in onCreateView before the playlist is known, and again in
     * onActivityCreated so that removal can be enabled.
     */
    public DragSortController mController;
    /**
     * Set from the inflated layout in onCreateView and set again from getListView in onResume, so
     * the drop and remove listeners go on the view the fragment actually owns.
     */
    public DragSortListView mDslv;
    /**
     * Null until the first successful setListAdapter call, and reset to null when the list is
     * empty or the user is not authorized, so the next refresh builds a new adapter.
     */
    public SongAdapter songAdt;
    /**
     * -1 means no playlist is selected. Only values above zero are used to look up a stored
     * playlist.
     */
    public long playListId = -1;
    /**
     * Set in onCreate from the "InnerPlaylist" intent extra. When true, tracks come from
     * DataHolder instead of a stored playlist, and the header is not added.
     */
    public boolean isInnerPlayList = false;
    // drag and drop
    public int dragStartMode = 0;
    /**
     * Applied after the controller is constructed, so it takes effect over the removal mode passed
     * to the DragSortController constructor.
     */
    public int removeMode = 1; // flick
    public boolean sortEnabled = true;
    public boolean dragEnabled = true;
    public ImageLoader imageLoader;
    public ImageView mainImage;
    public ImageView centerImage;
    /**
     * Only created for the playing queue when it is not a user playlist. It wraps songAdt, so ad
     * rows sit between song rows.
     */
    public MoPubAdAdapter mAdAdapter;
    /**
     * Null for a queue of device songs, and also when no stored playlist matches playListId. Much
     * of the UI, such as removal, the like button and the header, depends on it.
     */
    public PlayList playList;
    /**
     * The data currently shown. For a stored playlist it is rebuilt on each setListAdapter call;
     * for the queue it is the instance held in DataHolder.
     */
    public PlayListData playListData;
    /**
     * Mirrors the system playlist's liked flag so that each click on the like button flips it.
     */
    public boolean isLiked = false;
    /**
     * True from onCreate until the first onPause, so scrollToFirst only jumps to the playing song
     * on the first resume after creation.
     */
    public boolean fromOnCreate = false;

    public TracksListFragment() {
    }

    /**
     * Subclasses can override this to inflate a different layout; onCreateView casts the inflated
     * root to DragSortListView.
     */
    public int getLayout()
    {
        return R.layout.dslv_fragment_main;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // For a stored playlist, Bundle.getLong returns 0 when the key is missing, so only a
        // positive id replaces the default -1. For the queue, the id comes from DataHolder's
        // playlist data.
        super.onActivityCreated(savedInstanceState);
        if (!isInnerPlayList) {
            final Bundle bundle = getActivity().getIntent().getExtras();
            if (bundle != null)
                if (bundle.getLong("PLAY_LIST_ID") > 0)
                    playListId = bundle.getLong("PLAY_LIST_ID");
        } else {
            if(DataHolder.getPlayListData() != null)
                playListId = DataHolder.getPlayListData().playLisId;
        }
        // A stored-playlist screen with no valid id closes its activity. The queue screen stays
        // open without an id.
        if (playListId < 1 && !isInnerPlayList) {
            getActivity().finish();
            return;
        }

        if (playListId > 0)
            playList = PlayList.findById(PlayList.class, playListId);
        // A queue of device songs carries a media store playlist id, which can match an unrelated
        // stored playlist, so no stored playlist is taken for it.
        if (isInnerPlayList && playList != null && !DataHolder.getPlayListData().getTracks().isEmpty()
                && DataHolder.getPlayListData().getTracks().get(0).getType() == Enums.SongType.Local)
            playList = null;

        // The controller built in onCreateView did not know the playlist yet, so it is built again
        // to enable the fling removal of user playlists.
        mController = buildController(mDslv);
        // The controller serves both as the float view manager and as the touch listener, so both
        // must be replaced together.
        mDslv.setFloatViewManager(mController);
        mDslv.setOnTouchListener(mController);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Marks that this resume follows creation; onPause clears it.
        fromOnCreate = true;
        imageLoader = new ImageLoader(getActivity());

        // Only a non-empty extras bundle can switch the fragment to the queue mode, and only then
        // is the click event sent.
        final Bundle bundle = getActivity().getIntent().getExtras();
        if(bundle != null && !bundle.isEmpty())
        {
            isInnerPlayList = bundle.getBoolean("InnerPlaylist", false);

            if(getActivity() != null)
                Utils.SendGoogleEvent("","Player","Playing queue listing click", "Click", getActivity());
        }

        // These four receivers stay registered from onCreate until onDestroy. refreshPlaylist is
        // handled separately, in onStart and onStop.
        registerReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the list view layout
        mDslv = (DragSortListView) inflater.inflate(getLayout(), container, false);

        // DragSortController controls whether a drag is initiated when a
        // drag-handle is touched. In the default implementation, you can
        // drag
        // anywhere on an item to initiate a drag. Here, we set it so that
        // dragging only begins when the drag handle is touched.
        mController = buildController(mDslv);
        mDslv.setFloatViewManager(mController);
        mDslv.setOnTouchListener(mController);
        // dragEnabled is read only here, so changing it later has no effect on an already created
        // view.
        mDslv.setDragEnabled(dragEnabled);
        return mDslv;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad adapter is destroyed before the receivers are removed and the adapter's image
        // cache is cleared.
        if(mAdAdapter != null) {
            mAdAdapter.destroy();
        }

        unregisterReceivers();

        if(songAdt != null)
            songAdt.ClearImagesCache();
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id)
    {
        super.onListItemClick(list, view, position, id);
        // Row 0 is the header when one exists, so tapping it does nothing. Other positions include
        // header and ad rows in the adapter's indexing.
        if(position == 0 && getListView().getHeaderViewsCount() > 0)
            return;

        Object item = getListView().getAdapter().getItem(position);
        // Only Song rows start playback. Any other row type, such as an ad row reaching this
        // method, shows the server error toast instead.
        if(item.getClass().equals(Song.class)) {

            Song selectedSong = (Song)item;
            if(DataHolder.getCurrentlyPlayed() != null && playListData != null)
            {
                Song playingSong = DataHolder.getCurrentlyPlayed();
                // Tapping the song that is already playing in the queue screen pauses it instead
                // of restarting it. This requires playListData to be set.
                if(playingSong.getPath().equals(selectedSong.getPath()) && isInnerPlayList && DataHolder.getMusicService().IsPng())
                {
                    DataHolder.getMusicService().PausePlayer(true, true);
                    return;
                }
            }
            // The shown list becomes the playing list before the service is told which song to
            // pick.
            DataHolder.setPlayListData(playListData);


            if (DataHolder.getMusicService() != null) {

                // The service receives the song's stored position less one. For example, a song
                // with position 3 is picked as index 2.
                DataHolder.getMusicService().SongPicked(selectedSong.getPosition()-1);
            }

            // Refreshes the rows, for example to mark the new playing song, without scrolling.
            setListAdapter(false);

        }else
        {
            Utils.ShowToastMessage(getActivity(), getActivity().getResources().getString(R.string.ToastPrompt_SoundCloudServerError));
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // After the first pause, later resumes no longer scroll to the playing song.
        fromOnCreate = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Only stored playlists get the header. addPlayListHeader also returns early if a header
        // is already attached.
        if(playListId > 0 && !isInnerPlayList)
            addPlayListHeader();

        // A full refresh: it re-checks the empty or unauthorized state and scrolls to the playing
        // song on the first resume.
        setListAdapter(true);

        mDslv = (DragSortListView) getListView();

        // Listeners are set here rather than in onCreateView because the list view is fetched
        // again after the adapter is set.
        mDslv.setDropListener(onDrop);
        mDslv.setRemoveListener(onRemove);

        mDslv.setBackgroundColor(Color.WHITE);

        if (isInnerPlayList) {
            // If DataHolder has no queue data, the title and like button are left unchanged.
            if (playListData == null)
                playListData = DataHolder.getPlayListData();
            if (playListData == null)
                return;

            ((TextView) getActivity().findViewById(R.id.title_view)).setText(playListData.getName());

            // Read once per resume. The click listener below keeps this value, so logging in later
            // only takes effect after the next resume.
            final boolean isAuthorized = DataHolder.getAuthService().isAuthorized();
            final ImageView likeImage = (ImageView) getActivity().findViewById(R.id.like_button);

            // Queues of device songs have no stored playlist, so there is nothing to like.
            if (playList == null) {
                likeImage.setVisibility(View.INVISIBLE);
                return;
            }

            switch (playList.getType()) {
                // A user's own playlists cannot be liked.
                case USER: {
                    likeImage.setVisibility(View.INVISIBLE);
                    break;
                }
                case SYSTEM: {
                    final SystemPlayList systemPlayList = playList.getSystemPlaylist();
                    likeImage.setVisibility(View.VISIBLE);
                    isLiked = systemPlayList.isLiked();
                    // The heart is only shown filled when the user is both authorized and has
                    // liked the playlist.
                    likeImage.setImageResource(isAuthorized && isLiked ? R.drawable.heart : R.drawable.heart_white);
                    likeImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Without authorization, a click opens the login screen instead of
                            // toggling the like.
                            if (!isAuthorized) {
                                UIManager.OpenLoginActivity(getActivity());
                                return;
                            }
                            // The icon is chosen from the old value before the flag is flipped, so
                            // both end up showing the new state.
                            likeImage.setImageResource(!isLiked ? R.drawable.heart : R.drawable.heart_white);
                            isLiked = !isLiked;
                            systemPlayList.setIsLiked(isLiked);
                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restarts the adapter's frame animation, if one exists, each time the fragment becomes
        // visible again.
        if(songAdt != null && songAdt.frameAnimation != null)
        {
            songAdt.frameAnimation.start();
        }
        // Registered only while the fragment is started. onStop removes it, so playlist changes
        // made meanwhile are only picked up by the refresh in the next onResume.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshPlaylist, new IntentFilter("refresh_playlists"));
    }

    /**
     * Reloads the stored playlist by id. If it is gone or marked DELETE, the activity closes;
     * otherwise only the header title, summary and cover are updated.
     */
    public BroadcastReceiver refreshPlaylist = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try
            {
                // A queue with no stored playlist has no header to refresh and nothing to close for.
                if (isInnerPlayList && playList == null)
                    return;
                final PlayList playlist = PlayList.findById(PlayList.class, playListId);
                if(playlist == null || playlist.getStatus() == Enums.EntityStatus.DELETE) {
                    getActivity().finish();
                    return;
                }
                loadTracksSummaryData(getActivity().findViewById(R.id.user_playlist_header), playlist);
            }
            catch (Exception e)
            {
                // Any failure, such as a null activity after detaching, is logged and otherwise
                // ignored.
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshPlaylist);
    }

    /**
     * Rebuilds the data, adapter and header summary. When scrollToFirst is true it also re-checks
     * the empty or unauthorized state and may scroll to the playing song. Note that
     * setListAdapter(songAdt) and setListAdapter(mAdAdapter) below call ListFragment's adapter
     * setter, not this method.
     */
    public void setListAdapter(boolean scrollToFirst)
    {
        if(isInnerPlayList) {
            // The queue always uses DataHolder's current instance, so reorders written there are
            // shown.
            playListData = DataHolder.getPlayListData();
        }
        else {
            // A stored-playlist screen without a loaded playlist has nothing to show.
            if(playList == null)
                return;
            final ArrayList<Song> musicTracks = (ArrayList<Song>) playList.getSongs();
            final String name = playList.getName();
            final Long id = playList.getId();
            // A new PlayListData is built on each call from the playlist's songs, name and id.
            playListData = new PlayListData(musicTracks, name, id);
        }


        if(getActivity() == null || playListData == null)
            return;

        if(scrollToFirst) {
            // An empty list or an unauthorized user clears the adapter and shows the no-items
            // view. The boolean tells that view whether the list was empty.
            if (playListData.getTracks().size() == 0 || !DataHolder.getAuthService().isAuthorized())
            {
                setListAdapter(null);
                songAdt = null;
                Utils.AddNoItemsToShowView(getActivity(), getListView(), playListData.getTracks().size() == 0);
            }
            // Otherwise a full refresh drops the no-items header from the list.
            else
            getListView().removeHeaderView(getListView().findViewById(R.id.playlist_title_layout));
        }
        // songAdt is null on the first call or after the empty or unauthorized branch above, which
        // also means the adapter is rebuilt here in the same call.
        if(songAdt == null)
        {
            // The third argument is true only for a stored user playlist.
            songAdt = new SongAdapter(getActivity(), playListData, playListData.playLisId>-1 && playList != null && playList.getType() == Enums.PlaylistType.USER);
            if(isInnerPlayList) {
                // A user playlist inside the queue shows plain rows. Any other queue is wrapped in
                // the ad adapter.
                if(playList != null && playList.getType() == Enums.PlaylistType.USER)
                    setListAdapter(songAdt);
                else {
                    createNativeAdRequest();
                    setListAdapter(mAdAdapter);
                    RequestParameters mRequestParameters = new RequestParameters.Builder()
                            .build();

                    // Ads are only requested when an advertiser id is configured, so an empty id
                    // leaves the wrapper showing songs only.
                    if(!DataHolder.GetNativeAdvertiserId(getActivity()).isEmpty() && mAdAdapter != null)
                        mAdAdapter.loadAds(DataHolder.GetNativeAdvertiserId(getActivity()), mRequestParameters);
                }
            }else
                setListAdapter(songAdt);
        }
        else
        {
            // An existing adapter receives the new data instead of being replaced, so the scroll
            // position is kept.
            songAdt.notifyDataSetChanged(playListData);
        }

        if(scrollToFirst)
        {
            scrollToFirst();
        }

        // Does nothing when the activity has no header view, as loadTracksSummaryData returns
        // early on a null view.
        loadTracksSummaryData(getActivity().findViewById(R.id.user_playlist_header), playList);
    }

    private void createNativeAdRequest()
    {
        // Maps the ad fields to the views in native_ad_layout_song; the renderer built from it
        // draws each ad row.
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_layout_song)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .addExtra("sponsoredtext", R.string.sponsored)
                .callToActionId(R.id.call_to_action_id)
                .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                .build();


        // Ad positions within the list come from the server's positioning and not from fixed
        // positions.
        final MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning = MoPubNativeAdPositioning.serverPositioning();
        // Setup the Native Ad Renderers
        final MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);

        // Wraps songAdt, so it must already be built before this is called.
        mAdAdapter = new MoPubAdAdapter(getActivity(), songAdt, serverPositioning);
        mAdAdapter.registerAdRenderer(adRenderer);
    }

    /**
     * Called in onCreateView. Override this to provide a custom
     * DragSortController.
     */
    public DragSortController buildController(DragSortListView dslv)
    {
        // Removal starts as a fling. The mode is then replaced by the removeMode field, and
        // removal is only enabled below for user playlists.
        final DragSortController controller = new DragSortController(dslv, 0, 0, DragSortController.FLING_REMOVE, 0, 0);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setClickRemoveId(R.id.click_remove);

        // Rows can only be removed from a stored user playlist, which is why the controller must
        // be rebuilt once playList is loaded.
        boolean canRemove = playListId > -1 && playList != null && playList.getType() == Enums.PlaylistType.USER;
        controller.setRemoveEnabled(canRemove);
        controller.setSortEnabled(sortEnabled);
        controller.setDragInitMode(dragStartMode);
        controller.setRemoveMode(removeMode);
        return controller;
    }

    public DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Dropping a row where it started does nothing.
                    if (from != to) {

                        // The reordered list from Song.changeIndex replaces the shown data's
                        // tracks.
                        final List<Song> tracks = Song.changeIndex(from, to, playListData.getTracks());
                        playListData.setTracks((ArrayList<Song>) tracks);

                        // The playing data is only updated when the reordered list has the same
                        // id, so that playback follows the new order.
                        if (DataHolder.getPlayListData() != null && playListData.playLisId.equals(DataHolder.getPlayListData().playLisId)) {
                            DataHolder.getPlayListData().setTracks(playListData.getTracks());

                            if(DataHolder.getCurrentlyPlayed() != null)
                            {

                                // The playing song's new position is found in the reordered list;
                                // the service gets that position less one and the song stores the
                                // position itself.
                                int position = Song.findNewPosition(playListData.getTracks(), DataHolder.getCurrentlyPlayed());

                                DataHolder.getMusicService().SetSong(position-1);
                                DataHolder.getCurrentlyPlayed().setPosition(position);
                            }

                        }

                        setListAdapter(false);

                        if(getActivity() != null)
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
                    }
                }
            };

    public DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {

                    // Removing a row only opens a confirmation dialog. The song at index which of
                    // playListData is passed along with the playlist data.
                    DeleteSongConfirmationDialog deleteSongConfirmationDialog = DeleteSongConfirmationDialog.newInstance(playListData.getTracks().get(which), playListData);
                    Dialog prompt = deleteSongConfirmationDialog.Build(getActivity());
                    prompt.show();
                }
            };


    /**
     * Refreshes the rows without scrolling after a broken track has been handled elsewhere.
     */
    public BroadcastReceiver brokenTrackProcessed = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                setListAdapter(false);
            }
            catch (Exception e)
            {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };

    /**
     * Runs a full refresh when the player is closed, so the empty or unauthorized state is checked
     * again.
     */
    public BroadcastReceiver closePlayerActionOccurred = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                setListAdapter(true);
            }
            catch (Exception e)
            {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };

    /**
     * Only redraws the existing rows; the data and adapter stay the same.
     */
    public BroadcastReceiver playStateChanged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if(songAdt != null)
                    songAdt.notifyDataSetChanged();
            }
            catch (Exception e)
            {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };

    /**
     * Refreshes the rows without scrolling after the tracks have been updated.
     */
    public BroadcastReceiver updateTrackActionOccurred = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                setListAdapter(false);

            }
            catch (Exception e)
            {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };

    /**
     * Each receiver here must be unregistered in unregisterReceivers. refreshPlaylist is not
     * included, as onStart and onStop manage it.
     */
    private void registerReceivers()
    {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(closePlayerActionOccurred, new IntentFilter("close_player_action_occurred"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateTrackActionOccurred, new IntentFilter("update_tracks_action_occurred"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brokenTrackProcessed, new IntentFilter("broken_track_processed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playStateChanged, new IntentFilter("play_state_changed"));
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closePlayerActionOccurred);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brokenTrackProcessed);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playStateChanged);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateTrackActionOccurred);
    }


    /**
     * Binds the activity's existing user_playlist_header view to this playlist; it is looked up in
     * the activity, not inflated here. Any exception in the setup is printed and leaves the header
     * partly bound.
     */
    private void addPlayListHeader()
    {
        // The queue screen and an invalid id get no header.
        if(playListId < 1)
            return;
        // A header already attached ends the method here, so the header is only set up once.
        if (getListView().getHeaderViewsCount() > 0)
            return;

        final ListView listView = getListView();

        if (listView == null || getActivity() == null)
            return;

        if (listView.getHeaderViewsCount() > 0)
            listView.removeHeaderView(listView.findViewById(R.id.playlist_title_layout));

        try {
            final View view = getActivity().findViewById(R.id.user_playlist_header);

            // The shuffle button plays the whole playlist in random order.
            final ImageView shuffleImage = (ImageView) view.findViewById(R.id.playlist_header_shuffle_button);
            shuffleImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAll(playList, true);
                    Utils.SendGoogleEvent("","Playlist","Play All playlist header button", "", getActivity());
                }
            });
            // Replaces the button's image with a shadowed copy. This needs the current drawable to
            // be a BitmapDrawable; otherwise the cast throws and the outer catch skips the rest of
            // the setup.
            shuffleImage.setImageBitmap(ImageLoader.CreateShadowBitmap(((BitmapDrawable) shuffleImage.getDrawable()).getBitmap()));


            final ImageButton menuButton = ((ImageButton)getActivity().findViewById(R.id.playlist_header_menu));
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(view.getContext(), v);
                    MenuInflater inflater = popup.getMenuInflater();
                    // An empty playlist gets the menu_play_list_empty menu in place of
                    // menu_play_list.
                    inflater.inflate(playList.totalSongs() > 0 ? R.menu.menu_play_list : R.menu.menu_play_list_empty, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Dialog dialog = null;
                            switch (item.getItemId()) {
                                // Play, shuffle and search act directly and return. Edit and
                                // delete set a dialog that is shown after the switch.
                                case R.id.action_play:
                                    playAll(playList, false);
                                    Utils.SendGoogleEvent("","Playlist","Play All click from dropdown menu", "", getActivity());
                                    return false;
                                case R.id.action_play_random:
                                    playAll(playList, true);
                                    Utils.SendGoogleEvent("","Playlist","Shuffle Play click from dropdown menu", "", getActivity());
                                    return false;
                                case R.id.action_edit:
                                    dialog = RenamePlaylistDialog.newInstance(playList).Build(getActivity());
                                    break;
                                case R.id.action_delete:
                                    // The delete dialog receives the number of user playlists
                                    // minus this playlist's position. For example, 5 playlists and
                                    // position 2 give 3.
                                    dialog = UserPlaylistDeleteDialog.newInstance(playList, (int) PlayList.CountUserPlaylists() - playList.getPosition()).Build(getActivity());
                                    break;
                                case R.id.action_search: {
                                    UIManager.OpenSearchActivity(getActivity());
                                    return false;
                                }
                                default:
                                    return false;
                            }
                            dialog.show();
                            return false;
                        }
                    });
                    popup.show();
                }
            });

            mainImage = (ImageView) view.findViewById(R.id.playlist_header_main_image);
            centerImage = (ImageView) view.findViewById(R.id.centerImage);
            // Sizes the images before the summary and cover are loaded into them.
            applyImageFrameFix(view);
            loadTracksSummaryData(view, playList);

            // If attaching the header animation throws, it is tried once more after 500 ms. If
            // that retry throws too, the header stays without the animation.
            try {
                applyHeaderAnimationPlugin(listView, view);
            }catch (Exception e)
            {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            applyHeaderAnimationPlugin(listView, view);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        handler.removeCallbacksAndMessages(null);
                    }
                }, 500);
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Makes the cover frame 0.785 times the screen width, and the center image a square 110 dp
     * smaller, with a top margin of a third of that amount. For example, a 1080 px screen gives a
     * 847 px frame; at 3 px per dp the margin is 330 px, so the center image is 517 px square with
     * a 110 px top margin.
     */
    private void applyImageFrameFix(View view)
    {
        final FrameLayout frameLayout = (FrameLayout)view.findViewById(R.id.playlist_header_main_image_layout);
        final ViewGroup.LayoutParams params = frameLayout.getLayoutParams();

        final int screenWidth = Utils.GetScreenWidthOnPx(getActivity().getWindowManager());
        params.height = (int)(0.785f*screenWidth);

        frameLayout.setLayoutParams(params);

        // The center image keeps its other layout settings, but its size, gravity and margins are
        // replaced.
        FrameLayout.LayoutParams centerParams = new FrameLayout.LayoutParams(centerImage.getLayoutParams());
        int margin = (int)Utils.ConvertDpToPixel(110, getContext());
        centerParams.height = params.height - margin;
        centerParams.width = centerParams.height;
        centerParams.gravity = Gravity.CENTER_HORIZONTAL;
        centerParams.setMargins(0, margin/3,0,0);
        centerImage.setLayoutParams(centerParams);
    }

    private void applyHeaderAnimationPlugin(ListView listView, View view)
    {
        // Sticks the playlist header to the list with a parallax animation
        e_2 stickyHeaderBuilder = new e_2.a_2(listView);
        stickyHeaderBuilder.b = view;
        // The 70 dp value is converted to pixels before it is assigned.
        stickyHeaderBuilder.c = (int)Utils.ConvertDpToPixel(70,getActivity());
        stickyHeaderBuilder.d = new ParallaxStickyAnimator();
        stickyHeaderBuilder.a();
    }

    /**
     * Fills the header's title and the "count, duration" summary, then loads the cover images. It
     * uses the playList passed in, which in refreshPlaylist is the freshly loaded copy.
     */
    private void loadTracksSummaryData(final View view, PlayList playList)
    {
        if(view == null)
            return;

        final TextView header = (TextView)view.findViewById(R.id.playlist_header_title);
        header.setText(playList.getName());

        final TextView headerTracksCount = ((TextView)view.findViewById(R.id.playlist_header_summary));

        long totalSongs = playList.totalSongs();
        String duration = playList.getTotalDurationString();
        String headerNote = "";
        // A single song uses its own string. Any other count, including 0, is written as the
        // number followed by the tracks string; for example 12 gives "12 <tracks>, <duration>".
        if(totalSongs == 1)
        {
            headerNote = getActivity().getResources().getString(R.string.PlayListOption_1Track) + ", ";
        }
        else
        {
            headerNote = String.valueOf(totalSongs) + " " + getActivity().getResources().getString(R.string.PlayListOption_Tracks) + ", ";
        }
        headerNote += duration;

        headerTracksCount.setText(headerNote);

        // Covers always come from the playList field, not from the parameter.
        loadImages();
    }
    /**
     * Scrolls to the playing song only on the first resume, and only when this list has the same
     * name as the playing list.
     */
    private void scrollToFirst()
    {
        if(fromOnCreate && DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null && playListData != null && DataHolder.getPlayListData() != null && playListData.getName().equals(DataHolder.getPlayListData().getName())) {
            Song starting = DataHolder.getCurrentlyPlayed();
            // The row is the song's position plus the number of headers minus 2. For example,
            // position 5 with one header selects row 4 and places it at the top.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                mDslv.setSelectionFromTop(starting.getPosition() + mDslv.getHeaderViewsCount()-2,0);
            else
                mDslv.setSelectionFromTop(starting.getPosition() + mDslv.getHeaderViewsCount()-2,0);
        }
    }

    /**
     * Exceptions from starting playback are only printed; the user gets no message.
     */
    private void playAll(PlayList playList, boolean shuffle)
    {
        try {
            playList.StartPlayPlaylist(shuffle);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadImages()
    {
        String url = playList.getBigCoverUrl();
        // The center image's tag remembers the last cover url, so repeated header refreshes do not
        // reload the same images.
        if(centerImage.getTag() != null && centerImage.getTag().equals(url))
            return;

        centerImage.setTag(url);

        // The same url is shown blurred in the large background image and plain in the center
        // image, each with its own placeholder.
        imageLoader.DisplayBluredImage(url, mainImage, DataHolder.EmptyPlaceholderBluredImage);
        imageLoader.DisplayImage(url, centerImage, DataHolder.EmptyPlaceholder);
    }

}
