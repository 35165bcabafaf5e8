/*
 * Lists the user's playlists, highest position first, so that the song passed in the host
 * activity's "songToProcess" extra can be added to one of them. onCreate decodes the song, loads
 * the playlists and builds the adapter. If the list is empty and the auth service reports an
 * authorized user, it first opens the create-playlist dialog. onAttach requires the host activity
 * to implement OnFragmentInteractionListener. Between onResume and onPause, a "refresh_playlists"
 * local broadcast reloads the adapter.
 */
package com.belbefen.music.playrv1.Fragments;

import androidx.fragment.app.ListFragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.belbefen.music.playrv1.Adapters.AddToPlaylistAdapter;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Entities.Song;

import java.util.ArrayList;

public class AddToPlaylistFragment extends ListFragment {

    /**
     * Holds the host activity from onAttach until onDetach and is null outside that span.
     */
    public OnFragmentInteractionListener mListener;
    public Song song;
    public long songId;
    public AddToPlaylistAdapter adapter;

    public AddToPlaylistFragment() {}

    public BroadcastReceiver refreshPlaylist = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the full list in the same order as onCreate. The adapter must already exist,
            // which holds because onCreate runs before onResume registers this receiver.
            adapter.notifyDataSetChanged((ArrayList<PlayList>)PlayList.GetAllUserPlaylistsByPositionDesc());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getActivity().getIntent().getExtras();

        if (bundle != null) {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String songJson = bundle.getString("songToProcess", "");

            if (!songJson.isEmpty()) {
                song = gson.fromJson(songJson, Song.class);
            }
        }

        // The cast requires the returned object to be an ArrayList at runtime, or a
        // ClassCastException is thrown here.
        ArrayList<PlayList> playLists = (ArrayList<PlayList>) PlayList.GetAllUserPlaylistsByPositionDesc();
        adapter = new AddToPlaylistAdapter(getActivity(), playLists, song);
        // A signed-in user with no playlists is offered the create dialog at once. A signed-out
        // user with no playlists just sees an empty list.
        if(playLists.size() == 0 && DataHolder.getAuthService().isAuthorized()){
            UIManager.OpenCreatePlaylistDialog(getActivity(), null);
        }
        setListAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters in the lifecycle step that mirrors onResume, so the receiver is registered
        // at most once at a time.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshPlaylist);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshPlaylist, new IntentFilter("refresh_playlists"));
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String name);
    }


    /**
     * Fails at attach time with a ClassCastException that names the activity when it does not
     * implement the listener, rather than failing later on first use.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
}
