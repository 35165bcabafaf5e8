/*
 * Lists user playlists as rows with a cover, name, track count, play-all image and an overflow
 * menu. It works with a PlayListsFragment, which supplies the activity for the rename dialog and
 * opens a playlist's tracks screen. Rows reuse a VeiwHolders.ViewHolderUserPlaylist from a view
 * tag, and listeners are set again on each call so they act on the row's current playlist.
 * notifyDataSetChanged reloads the whole list from PlayList.GetAllUserPlaylistsByPositionDesc
 * before redrawing.
 */
package com.belbefen.music.playrv1.Adapters;

import android.app.Dialog;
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
import com.belbefen.music.playrv1.Dialogs.RenamePlaylistDialog;
import com.belbefen.music.playrv1.Dialogs.UserPlaylistDeleteDialog;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Fragments.PlayListsFragment;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.ViewHolders.VeiwHolders;
import com.belbefen.music.playrv1.lazylist.ImageLoader;

import java.util.List;

public class PlayListAdapter extends BaseAdapter {
    public List<PlayList> playLists;
    public LayoutInflater playListInf;
    public ImageLoader imageLoader; 
    public Context context;
    /**
     * The fragment hosting the list; its activity builds the rename dialog and its
     * openTracksActivity runs after playback starts.
     */
    public PlayListsFragment caller;
    
    public PlayListAdapter(Context context, List<PlayList> playLists, PlayListsFragment caller){
        this.playLists = playLists;
        this.playListInf = LayoutInflater.from(context);
        
        imageLoader = new ImageLoader(context); 
        
        this.context = context;
        this.caller = caller;
    }

    /**
     * Lets the host clear the cover images cached by this adapter's image loader.
     */
    public void ClearImageLoaderCache(){
        this.imageLoader.clearCache();
    }
    
    @Override
    public int getCount() {
        return playLists.size();
    }
    @Override
    public Object getItem(int position) {
        return playLists.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Row IDs are the playlists' IDs, not positions.
        return playLists.get(position).getId();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View playListLay = convertView;
        VeiwHolders.ViewHolderUserPlaylist holder;
        final PlayList playList = playLists.get(position);

        // Holder and tags are created only for a new row; a recycled row gets its holder back from
        // the holder_pl tag.
        if (convertView == null) {
            playListLay = playListInf.inflate(R.layout.user_playlists_row_item, parent, false);
            holder = new VeiwHolders.ViewHolderUserPlaylist();
            holder.position = position;
            holder.mainImage = (ImageView) playListLay.findViewById(R.id.play_list_artwork_image);
            holder.playlistName  = (TextView) playListLay.findViewById(R.id.play_list_name);
            holder.rowActionButton  = (ImageView) playListLay.findViewById(R.id.rowActionButton);
            holder.totalTracksView = (TextView) playListLay.findViewById(R.id.system_playlist_total_tracks);
            holder.playAllViewImage = (ImageView) playListLay.findViewById(R.id.play_all_image_view);

            playListLay.setTag(R.string.position_pl, position);
            playListLay.setTag(R.string.holder_pl, holder);
            
            // Gives the row the theme's selectableItemBackground; a failure is printed and the row
            // is still used.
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
            holder = (VeiwHolders.ViewHolderUserPlaylist) playListLay.getTag(R.string.holder_pl);
        }
        // Set on every bind so a recycled row plays the playlist now at this position.
        holder.playAllViewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playAll(playList, false);
            }
        });
        final View fPlayListLay = playListLay;
        holder.rowActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(fPlayListLay.getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                // Playlists with no songs get menu_play_list_empty instead of menu_play_list.
                inflater.inflate((playList.totalSongs() > 0) ? R.menu.menu_play_list : R.menu.menu_play_list_empty, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Only edit and delete build a dialog; every other branch, default
                        // included, returns before dialog.show, so show is reached only once a
                        // dialog has been set.
                        Dialog dialog = null;
                        switch (item.getItemId()) {
                            case R.id.action_search:
                                UIManager.OpenSearchActivity(context);
                                return false;
                            case R.id.action_play:
                                playAll(playList, false);
                                return false;   // can return immediately
                            case R.id.action_play_random:
                                playAll(playList, true);
                                return false;   // can return immediately
                            case R.id.action_edit:        
                                dialog = RenamePlaylistDialog.newInstance(playList).Build(caller.getActivity());
                                break;
                            case R.id.action_delete:
                                // The delete dialog receives the playlist along with the row
                                // position captured when this row was bound.
                                dialog = UserPlaylistDeleteDialog.newInstance(playList, position).Build(context);
                                break;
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

        
        holder.playlistName.setText(playList.getName());
        
        String coverImageUrl = playList.getCoverUrl();
        // Cover loading is wrapped so an exception or OutOfMemoryError is printed and the row
        // still gets its name and track count.
        try {
            imageLoader.DisplayImage(coverImageUrl, holder.mainImage);

        } catch (Exception e){
            e.printStackTrace();
            
        } catch (OutOfMemoryError error){
            error.printStackTrace();
        }
        
        // set total tracks
        String totalTracksLabel = "";
        long totalSongs = playList.totalSongs();
        // Label examples: 0 songs gives PlayListOption_NoTracks, 1 gives PlayListOption_1Track,
        // and 5 gives "5 " followed by PlayListOption_Tracks.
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
     * Always sends an analytics event whose action reads "Play All click from playlist row" or
     * "Shuffle Play click from playlist row". It then starts the playlist and asks the caller
     * fragment to open its tracks, passing false as the second argument.
     */
    private void playAll(PlayList playlist, boolean isShuffle){
        String ACTION = "";
        if(!isShuffle){
            ACTION = "Play All";
        } else {
            ACTION = "Shuffle Play";
        }
        ACTION += " click from playlist row";
        Utils.SendGoogleEvent("", "User Playlist", ACTION, "", context);
        playlist.StartPlayPlaylist(isShuffle);
        
        caller.openTracksActivity(playlist.getId(), false);
    }

    @Override
    public void notifyDataSetChanged(){
        // Replaces whatever list the adapter holds with all user playlists, in the order
        // GetAllUserPlaylistsByPositionDesc returns them, so every notify redraws from freshly
        // loaded data.
        this.playLists = PlayList.GetAllUserPlaylistsByPositionDesc();
        super.notifyDataSetChanged();
    }
}
