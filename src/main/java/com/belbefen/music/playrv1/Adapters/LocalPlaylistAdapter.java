/*
 * Lists local playlists as rows with a cover image, name, track count, a play-all image and an
 * overflow menu. Rows reuse a VeiwHolders.ViewHolderLocalAlbums kept in a view tag, while click
 * listeners are set again on every call so they act on the playlist at the current position. Both
 * the play-all image and the menu's play entries go through playAll, which starts playback and
 * then opens that playlist's songs screen. NotifyDataSetChanged swaps in a new list before
 * redrawing.
 */
package com.belbefen.music.playrv1.Adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Dialogs.LocalPlaylistDeleteDialog;
import com.belbefen.music.playrv1.Dialogs.LocalPlaylistRenameDialog;
import com.belbefen.music.playrv1.Entities.LocalPlaylist;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.ViewHolders.VeiwHolders;
import com.belbefen.music.playrv1.lazylist.ImageLoader;

import java.util.List;

public class LocalPlaylistAdapter extends BaseAdapter {
    public List<LocalPlaylist> playlists;
    public LayoutInflater playListInf;
    /**
     * Created once per adapter from the context; getView hands it each row's cover image view.
     */
    public ImageLoader imageLoader; 
    public Context context;
    
    public LocalPlaylistAdapter(Context context, List<LocalPlaylist> playLists){
        this.playlists = playLists;
        this.playListInf = LayoutInflater.from(context);
        
        imageLoader = new ImageLoader(context); 
        
        this.context = context;
    }
    
    /**
     * Unlike the inherited notifyDataSetChanged, this first replaces the list with the one given,
     * so callers pass in the freshly loaded playlists.
     */
    public void NotifyDataSetChanged(List<LocalPlaylist> playLists){
        this.playlists = playLists;
        super.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return playlists.size();
    }
    @Override
    public Object getItem(int position) {
        return playlists.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Row IDs are the playlists' own IDs, not positions.
        return playlists.get(position).getPlaylistId();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View playListLay = convertView;
        VeiwHolders.ViewHolderLocalAlbums holder;
        final LocalPlaylist playlist = playlists.get(position);

        // The holder and tags are created only for a newly inflated row; a recycled row gets its
        // holder back from the holder_pl tag, so both branches must use that same key.
        if (convertView == null) {
            playListLay = playListInf.inflate(R.layout.user_playlists_row_item, parent, false);
            holder = new VeiwHolders.ViewHolderLocalAlbums();
            holder.position = position;
            holder.mainImage = (ImageView) playListLay.findViewById(R.id.play_list_artwork_image);
            holder.albumName = (TextView) playListLay.findViewById(R.id.play_list_name);
            holder.rowActionButton = (ImageView) playListLay.findViewById(R.id.rowActionButton);
            holder.totalTracksView = (TextView) playListLay.findViewById(R.id.system_playlist_total_tracks);
            holder.playAllViewImage = (ImageView) playListLay.findViewById(R.id.play_all_image_view);

            playListLay.setTag(R.string.position_pl, position);
            playListLay.setTag(R.string.playlist_id, playlist.getPlaylistId());
            playListLay.setTag(R.string.holder_pl, holder);
            
            // Gives the row the theme's selectableItemBackground for touch feedback; if that
            // fails, the error is printed and the row is returned without it.
            if(context != null){
                try {
                    // add press effect
                    TypedValue outValue = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    playListLay.setBackgroundResource(outValue.resourceId);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        } else {
            holder = (VeiwHolders.ViewHolderLocalAlbums) playListLay.getTag(R.string.holder_pl);
        }
        // Listeners are set on every bind, not only at inflation, because a recycled row must act
        // on the playlist now at this position.
        holder.playAllViewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAll(playlist, false, false);
                // playAll is called with its analytics flag off and this event is sent here
                // instead, so a tap on the cover records exactly one event under its own label.
                Utils.SendGoogleEvent("", "Local Playlist", "Play All playlist cover image", "", context);
            }
        });
        final View fPlayListLay = playListLay;
        holder.rowActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(fPlayListLay.getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                // Playlists with no songs get menu_local_playlist_empty instead of
                // menu_local_playlist.
                inflater.inflate((playlist.getTotalSongs() > 0) ? R.menu.menu_local_playlist : R.menu.menu_local_playlist_empty, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_play:
                                playAll(playlist, false, true);
                                break;
                            case R.id.action_play_random:
                                playAll(playlist, true, true);
                                break;
                            case R.id.action_edit:        
                                LocalPlaylistRenameDialog.newInstance(playlist, null).Build(context);
                                break;
                            case R.id.action_delete:
                                LocalPlaylistDeleteDialog.newInstance(playlist).Build(context).show();
                                break;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });

        
        holder.albumName.setText(playlist.getName());
        
        String coverImageUrl = "";

        imageLoader.DisplayImage(coverImageUrl, holder.mainImage);
        
        
        // set total tracks
        String totalTracksLabel = "";
        long totalSongs = playlist.getTotalSongs();
        // Label examples: 0 songs gives PlayListOption_NoTracks, 1 gives PlayListOption_1Track,
        // and 12 gives "12 " followed by PlayListOption_Tracks.
        if(totalSongs == 0){
            totalTracksLabel = context.getString(R.string.PlayListOption_NoTracks);
        } else if (totalSongs == 1){
            totalTracksLabel = context.getString(R.string.PlayListOption_1Track);
        } else { 
            totalTracksLabel = String.valueOf(totalSongs) + " " + context.getString(R.string.PlayListOption_Tracks);
        }
        holder.totalTracksView.setText(totalTracksLabel);
        
        return playListLay;
    }
    
    /**
     * Sends an analytics event only when isSendGoogleAnalytics is set, naming either plain or
     * shuffle play. It then starts the playlist and, after that, opens its songs screen by
     * playlist ID.
     */
    private void playAll(LocalPlaylist playlist, boolean isShuffle, boolean isSendGoogleAnalytics){
        if(isSendGoogleAnalytics){
            String ACTION = "";
            if(!isShuffle){
                ACTION = "Play All click from  playlist row";
            } else {
                ACTION = "Shuffle Play click from playlist row";
            }
            Utils.SendGoogleEvent("", "Local Playlist", ACTION, "", context);
        }
        playlist.StartPlayPlaylist(isShuffle);
        UIManager.OpenLocalPlaylistSongsActivity(context, playlist.getPlaylistId());
    }
}
