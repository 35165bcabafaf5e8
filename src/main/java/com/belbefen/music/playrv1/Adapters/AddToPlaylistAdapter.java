/*
 * Lists playlists as rows, and each row toggles whether one song is in that playlist, with a cap
 * on how many songs a playlist may hold. A map of playlist id to a selected flag is seeded from
 * playlist contents, and row clicks flip it while adding or removing the song through the
 * playlist. Every add or remove made by a click also sends a local broadcast named
 * MEDIA_PLAYER_DATA_SOURCE_CHANGED so in-app receivers can react. Replacing the list through the
 * overloaded notify method adds the song to the first playlist if it was not already marked, then
 * redraws the rows.
 */
package com.belbefen.music.playrv1.Adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.Common.Constants;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddToPlaylistAdapter extends BaseAdapter{

	public ArrayList<PlayList> playLists;
	public Song song;
	public LayoutInflater inflater;
    /**
     * Keyed by playlist id; a missing key and false both mean unselected, and fillSelected only
     * ever puts true.
     */
    public Map<Long, Boolean> selected;
    public Context context;

	public AddToPlaylistAdapter(Context context, ArrayList<PlayList> playLists, Song song) {
		this.playLists = playLists;
		this.song = song;
        // fillSelected only uses playLists and song, because contains takes no context, so
        // assigning context after this call is fine.
        fillSelected();
		this.inflater = LayoutInflater.from(context);
        this.context = context;
	}

    /**
     * Rebuilds the map from scratch, so earlier toggles are dropped; playLists must be non-null.
     */
    private void fillSelected() {
        selected = new HashMap<Long, Boolean>();
        for (PlayList playList : playLists) {
            if (playList.contains(song))
                selected.put(playList.getId(), true);
        }
    }

	@Override
	public int getCount() {
		return playLists.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PlayList playList = playLists.get(position);

        View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.add_to_playlist_row_item, parent, false);
            // Only freshly inflated rows get the theme's press highlight background; recycled rows
            // keep theirs.
            if (context != null) {
                try {
                    TypedValue attribute = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, attribute, true);
                    view.setBackgroundResource(attribute.resourceId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
		}

        // The highlight color is parsed from a string resource on every bind.
        final int activeColor = Color.parseColor(context.getString(R.string.base_blue_color));

		final TextView title = (TextView)view.findViewById(R.id.add_to_playlist_title);
        title.setText(playList.getName());
        final ImageView selectIcon = (ImageView)view.findViewById(R.id.add_to_playlist_select_icon);

        // Shown as selected if the playlist contains the song or the map says true.
        if (playList.contains(song) || Boolean.TRUE.equals(selected.get(playList.getId()))) {
            selectIcon.setVisibility(View.VISIBLE);
            title.setTextColor(activeColor);
        }
        else {
            selectIcon.setVisibility(View.INVISIBLE);
            title.setTextColor(Color.BLACK);
        }

        // A new listener replaces the old one on recycled views, so each click acts on this
        // position's playlist.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing key means the song is not marked yet, so this branch is always an add.
                if (!selected.containsKey(playList.getId()) ) {
                    // Full playlists refuse the add and leave the map and row untouched. For
                    // example, with a limit of 100 and 100 songs already in the playlist, the
                    // limit toast is shown, and for non-premium users the pro screen opens.
                    if (playList.totalSongs() >= Constants.GetSongsLimitNumber()) {
                        Utils.ShowToastMessage(context, String.format(view.getContext().getString(R.string.AddToMyPlayListPage_SongsLimit),
                                Constants.GetSongsLimitNumber()));
                        if (!Constants.IsPremium())
                            UIManager.OpenPlayoProActivity(context);
                        return;
                    }

                    selectIcon.setVisibility(View.VISIBLE);
                    title.setTextColor(activeColor);
                    selected.put(playList.getId(), true);
                    playList.addNewSong(song, context);
                    Utils.ShowToastMessage(context, view.getContext().getString(R.string.AddToMyPlayListPage_Added));
                    // Sent through LocalBroadcastManager, so only receivers inside this app
                    // process get it.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
                }
                else {
                    // The key is present in this branch and the map only holds true or false, so
                    // unboxing cannot see null.
                    boolean isSelect = selected.get(playList.getId());

                    long totalSongs = playList.totalSongs();
                    // The limit is checked only when adding; removing is always allowed.
                    if (!isSelect) {
                        if (totalSongs >= Constants.GetSongsLimitNumber()) {
                            Utils.ShowToastMessage(context, String.format(view.getContext().getString(R.string.AddToMyPlayListPage_SongsLimit),
                                    Constants.GetSongsLimitNumber()));
                            if (!Constants.IsPremium())
                                UIManager.OpenPlayoProActivity(context);
                            return;
                        }
                    }

                    if (isSelect) {
                        selectIcon.setVisibility(View.INVISIBLE);
                        title.setTextColor(Color.BLACK);
                        selected.put(playList.getId(), false);
                        playList.removeSong(song, context);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
                    }
                    else {
                        selectIcon.setVisibility(View.VISIBLE);
                        title.setTextColor(activeColor);
                        selected.put(playList.getId(), true);
                        playList.addNewSong(song, context);
                        Utils.ShowToastMessage(context, view.getContext().getString(R.string.AddToMyPlayListPage_Added));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
                    }
                }
            }
        });

		return view;
	}

	/**
	 * If the first playlist's id is absent from the rebuilt map, the song is added to it and
	 * marked selected. Unlike a row click, this path does not check the song limit or send the
	 * broadcast.
	 */
	public void notifyDataSetChanged(ArrayList<PlayList> playLists) {
		this.playLists = playLists;
        fillSelected();

        if (this.playLists != null && this.playLists.size() > 0 && selected != null) {
            Long newAddedPlaylistId = playLists.get(0).getId();
            if (!selected.containsKey(newAddedPlaylistId)) {
                selected.put(newAddedPlaylistId, true);
                PlayList newPlayList = this.playLists.get(0);
                newPlayList.addNewSong(song, context);
                Utils.ShowToastMessage(context, context.getString(R.string.AddToMyPlayListPage_Added));
            }
        }

		// Calls the base notify so every row re-binds against the new list and map.
		super.notifyDataSetChanged();

	}
}
