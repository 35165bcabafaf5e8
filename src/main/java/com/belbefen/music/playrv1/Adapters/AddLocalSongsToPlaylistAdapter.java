/*
 * Lists local playlists as rows, and each row toggles whether one song belongs to that playlist. A
 * map of playlist id to a selected flag is seeded from playlist membership when the adapter is
 * built and again whenever the list is replaced. Row clicks flip that flag and add or remove the
 * song through the playlist itself. Replacing the list through the overloaded notify method also
 * adds the song to the first playlist if it was not already marked, then redraws the rows.
 */
package com.belbefen.music.playrv1.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.LocalPlaylist;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddLocalSongsToPlaylistAdapter extends BaseAdapter{

	public ArrayList<LocalPlaylist> playLists;
	public Song song;
	public LayoutInflater inflater;
    public Context context;
    /**
     * Keyed by playlist id; a missing key and false both mean unselected, and fillSelected only
     * ever puts true.
     */
    public Map<Long, Boolean> selected;

	public AddLocalSongsToPlaylistAdapter(Context context, ArrayList<LocalPlaylist> playLists, Song song) {
		this.playLists = playLists;
		this.song = song;
        this.context = context;
        // fillSelected passes context to isExist, so context has to be assigned before this call.
        fillSelected();
		this.inflater = LayoutInflater.from(context);
	}

    /**
     * Builds a new map each time, so toggles made before a rebuild are dropped; playLists must be
     * non-null here.
     */
    private void fillSelected() {
        selected = new HashMap<Long, Boolean>();
        for (LocalPlaylist playList : playLists) {
            if (playList.isExist(song, context))
                selected.put(playList.getPlaylistId(), true);
        }
    }

	@Override
	public int getCount() {
		return playLists.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows read their playlist straight from playLists by position, not through getItem or
		// getItemId.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LocalPlaylist playList = playLists.get(position);

		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.add_to_playlist_row_item, parent, false);
            // Only freshly inflated rows get the theme's selectableItemBackground press highlight;
            // recycled rows already carry it.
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

        int activeColor = Color.parseColor(context.getString(R.string.base_blue_color));

        final TextView title = (TextView)view.findViewById(R.id.add_to_playlist_title);
        title.setText(playList.getName());
        final ImageView selectIcon = (ImageView)view.findViewById(R.id.add_to_playlist_select_icon);
        // A row shows as selected when the song is in the playlist or the map says true, so a
        // false flag does not hide a song that isExist still reports.
        if (playList.isExist(song, context) || Boolean.TRUE.equals(selected.get(playList.getPlaylistId()))) {
            selectIcon.setVisibility(View.VISIBLE);
            title.setTextColor(activeColor);
        }
        else {
            selectIcon.setVisibility(View.INVISIBLE);
            title.setTextColor(Color.BLACK);
        }

        // A new listener replaces the old one on recycled views, so the click always acts on this
        // position's playlist and song.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing key counts as unselected. For example, map {} adds the song and gives
                // {id: true}, and the next click removes it and gives {id: false}.
                if (!selected.containsKey(playList.getPlaylistId()) || !selected.get(playList.getPlaylistId())) {
                    selectIcon.setVisibility(View.VISIBLE);
                    title.setTextColor(activeColor);
                    selected.put(playList.getPlaylistId(), true);
                    playList.AddSong(song, context);
                    Utils.ShowToastMessage(context, view.getContext().getString(R.string.AddToMyPlayListPage_Added));
                }
                else {
                    selectIcon.setVisibility(View.INVISIBLE);
                    title.setTextColor(Color.BLACK);
                    selected.put(playList.getPlaylistId(), false);
                    playList.RemoveSongAndUpdatePositions(song, context);
                }
            }
        });

		return view;
	}

	/**
	 * The first playlist of the new list is treated as just created. For example, with [P9, P1]
	 * where only P1 holds the song, P9 is not in the rebuilt map, so the song is added to P9 and
	 * the toast is shown.
	 */
	public void notifyDataSetChanged(ArrayList<LocalPlaylist> playLists) {
		this.playLists = playLists;
        fillSelected();

        if (this.playLists != null && this.playLists.size() > 0 && selected != null) {
            Long newAddedPlaylistId = playLists.get(0).getPlaylistId();
            if (!selected.containsKey(newAddedPlaylistId)) {
                selected.put(newAddedPlaylistId, true);
                LocalPlaylist newPlayList = this.playLists.get(0);
                newPlayList.AddSong(song, context);
                Utils.ShowToastMessage(context, context.getString(R.string.AddToMyPlayListPage_Added));
            }
        }

		// Calls the base notify so the list view re-binds every row with the new list and map.
		super.notifyDataSetChanged();
	}
}
