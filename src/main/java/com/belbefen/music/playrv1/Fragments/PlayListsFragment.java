/*
 * Lists the user's playlists in a DragSortListView and opens a playlist's tracks when it is
 * tapped. onCreateView builds the view with a DragSortController configured from the public flags,
 * so those flags must be set before the view is created, as getNewDslvFragment does. The click,
 * drop and remove listeners and the two receivers are then wired in onActivityCreated.
 * setListAdapter is the single refresh point. It reloads the playlists from PlayList on creation,
 * after a drop, and on "refresh_playlists" or "close_player_action_occurred" broadcasts. It then
 * either shows an empty-state view or notifies the existing adapter. The receivers are released in
 * onDestroyView.
 */
package com.belbefen.music.playrv1.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.belbefen.music.playrv1.Adapters.PlayListAdapter;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Dialogs.UserPlaylistDeleteDialog;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.R;

import java.util.List;

public class PlayListsFragment extends ListFragment {

    /**
     * Sets the flags right after construction, before onCreateView reads them through
     * buildController, so dragging and sorting are off. The mode values are passed to the
     * controller unchanged.
     */
    public static Fragment getNewDslvFragment(){
        PlayListsFragment f = newInstance();
        // don't allow remove
        f.removeMode = 1;
        f.removeEnabled = false;
        
        // no drag
        f.dragStartMode = 1;
        f.sortEnabled = false;
        f.dragEnabled = false;
        return f;
    }


    public PlayListsFragment() {
    }

    public static PlayListsFragment newInstance() {
        PlayListsFragment fragment = new PlayListsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public DragSortListView mDslv;
    public DragSortController mController;

    /**
     * Read when the view is created in onCreateView and buildController; changing them later does
     * not reconfigure the existing controller.
     */
    public boolean sortEnabled;
    public boolean removeEnabled;
    public boolean dragEnabled;
    public int dragStartMode;
    public int removeMode;
    
    public PlayListAdapter playListAdapter;
    /**
     * Replaced on every setListAdapter call; click and remove positions are used as indexes into
     * it.
     */
    public List<PlayList> playLists;

    /**
     * Reloads the list when another component asks for a refresh; errors are logged instead of
     * propagated, so a failing reload does not crash the receiver.
     */
    public BroadcastReceiver refreshPlaylists = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                setListAdapter();
            } catch (Exception e) {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };

    public BroadcastReceiver closePlayerActionOccurred = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                setListAdapter();
            } catch (Exception e) {
                Log.e("SETLISTADAPTER", e.toString());
            }
        }
    };

    /**
     * removeEnabled is not read here; removal stays off on the controller, while the sort flag and
     * both modes come from the fields.
     */
    public DragSortController buildController(DragSortListView dslv) {
        DragSortController controller = new DragSortController(dslv, 0, 0, DragSortController.FLING_REMOVE, 0, 0);
        controller.setDragHandleId(R.id.drag_handle);
        controller.setClickRemoveId(R.id.click_remove);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(sortEnabled);
        controller.setDragInitMode(dragStartMode);
        controller.setRemoveMode(removeMode);
        return controller;
    }

    public int getLayout() {
        return R.layout.dslv_fragment_main;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getListView returns the view created in onCreateView, so this reassigns the same object.
        mDslv = (DragSortListView) getListView();
        
        mDslv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Click positions include header views, so the header count is subtracted to get
                // the playlist index. With one header, position 3 opens playLists.get(2). Tracks
                // open without edit permission.
                openTracksActivity(playLists.get(position - mDslv.getHeaderViewsCount()).getId(), false);
            }
        });

        mDslv.setDropListener(onDrop);
        mDslv.setRemoveListener(onRemove);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(closePlayerActionOccurred, new IntentFilter("close_player_action_occurred"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshPlaylists, new IntentFilter("refresh_playlists"));
        // The list is loaded before the check below, which only reads the playlist count.
        setListAdapter();

        // A signed-in user with no playlists is offered the create-playlist dialog right away.
        if (PlayList.CountUserPlaylists() == 0 && DataHolder.getAuthService().isAuthorized()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UIManager.OpenCreatePlaylistDialog(getActivity(), null);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDslv = (DragSortListView) inflater.inflate(getLayout(), container, false);
        mController = buildController(mDslv);
        mDslv.setFloatViewManager(mController);
        mDslv.setOnTouchListener(mController);
        mDslv.setDragEnabled(dragEnabled);
        return mDslv;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registrations made in onActivityCreated; the adapter's image cache is
        // cleared when the list view goes away.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closePlayerActionOccurred);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshPlaylists);
        if (playListAdapter != null) {
            playListAdapter.ClearImageLoaderCache();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            // A drop at its own position changes nothing. Otherwise PlayList.changeIndex reorders
            // the stored positions, and the list is reloaded so the display follows the new order.
            if (from != to) {
                PlayList.changeIndex(from, to);
                setListAdapter();
            }
        }
    };

    public DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
        @Override
        public void remove(int which) {

            // Removal goes through a confirmation dialog that receives both the playlist and its
            // index.
            PlayList list = playLists.get(which);
            UserPlaylistDeleteDialog.newInstance(list, which).Build(getActivity()).show();
        }
    };

    public void openTracksActivity(long id, boolean allowEdit)
    {
        UIManager.OpenTracksList(getActivity(), allowEdit, id);
    }

    /**
     * Rereads the playlists in descending position order. With no playlists or no signed-in user,
     * the adapter is dropped and an empty-state view is added, so a new adapter is then always
     * built over the fresh list, even when it is empty. Otherwise the title header is removed, and
     * an existing adapter is only notified.
     */
    public void setListAdapter() {
        playLists = PlayList.GetAllUserPlaylistsByPositionDesc();
        if(playLists.size() == 0 || !DataHolder.getAuthService().isAuthorized()){
            playListAdapter = null;
            setListAdapter(null);

            // The last argument is whether the list itself is empty, so a signed-out user who has
            // playlists passes false.
            Utils.AddNoItemsToShowView(getActivity(), getListView(), playLists.size() == 0);

        }else{
            getListView().removeHeaderView(getListView().findViewById(R.id.playlist_title_layout));
        }
        if(playListAdapter == null) {
            playListAdapter = new PlayListAdapter(getActivity(), playLists, this);
            setListAdapter(playListAdapter);
        } else {
            playListAdapter.notifyDataSetChanged();
        }
    }
}
