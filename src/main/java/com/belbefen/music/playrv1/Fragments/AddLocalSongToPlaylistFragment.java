/*
 * Shows the playlists stored on the device in a list so that a song passed in the host activity's
 * intent can be added to one of them. onCreate decodes that song from the "songToProcess" extra
 * and builds the adapter from the current playlists. Between onResume and onPause, a
 * "refresh_local_playlists" local broadcast reloads the playlists into the same adapter.
 */
package com.belbefen.music.playrv1.Fragments;

import androidx.fragment.app.ListFragment;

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

import com.belbefen.music.playrv1.Adapters.AddLocalSongsToPlaylistAdapter;
import com.belbefen.music.playrv1.Entities.LocalPlaylist;
import com.belbefen.music.playrv1.Entities.Song;

import java.util.ArrayList;

public class AddLocalSongToPlaylistFragment extends ListFragment {

    /**
     * Stays null when the intent has no extras or the songToProcess string is empty, and the
     * adapter is still built with the null value.
     */
    public Song song;
    public AddLocalSongsToPlaylistAdapter adapter;

    public AddLocalSongToPlaylistFragment() {}

    private ArrayList<LocalPlaylist> getLocalPlaylists(){
        return LocalPlaylist.GetListOfLocalPlayLists();
    }

    /**
     * Each broadcast reloads the whole playlist list instead of patching single rows. It relies on
     * adapter having been set in onCreate, which runs before onResume registers this receiver.
     */
    public BroadcastReceiver refreshPlaylist = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged(getLocalPlaylists());
        }
    };

    private void registerReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshPlaylist, new IntentFilter("refresh_local_playlists"));

    }

    private void unregisterReceivers(){
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshPlaylist);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getActivity().getIntent().getExtras();

        if (bundle != null) {
            // With this setting, Gson reads only the fields of Song that carry @Expose and ignores
            // every other key in the JSON.
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            String songJson = bundle.getString("songToProcess", "");

            if (!songJson.isEmpty()) {
                song = gson.fromJson(songJson, Song.class);
            }
        }
        adapter = new AddLocalSongsToPlaylistAdapter(getActivity(), getLocalPlaylists(), song);
        setListAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so refreshes reach the list only while it is
        // resumed. A change broadcast while the fragment is paused is not replayed when it
        // resumes.
        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceivers();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String name);
    }
}
