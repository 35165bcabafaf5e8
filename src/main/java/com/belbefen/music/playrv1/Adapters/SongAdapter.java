/*
 * Backs a list of the tracks in one playlist and can put a single promotional row in front of
 * them, which shifts every track row down by one. getCount, getItem, getItemId,
 * getTextToShowInBubble and getView all apply the same offset, so that row k shows track k - 1
 * whenever the ad row is on. getView reuses row views by checking a type tag, loads artwork
 * through the shared ImageLoader, and attaches a popup menu whose entries hand off to UIManager,
 * the delete dialogs or a share chooser. It also compares each track with the player state in
 * DataHolder to show a playing animation or a paused icon. notifyDataSetChanged(PlayListData)
 * replaces the playlist and redraws the list.
 */
package com.belbefen.music.playrv1.Adapters;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Dialogs.DeleteLocalSongConfirmationDialog;
import com.belbefen.music.playrv1.Dialogs.DeleteSongConfirmationDialog;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Interfaces.BubbleTextGetter;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Runnable.ShareRunnable;
import com.belbefen.music.playrv1.ViewHolders.VeiwHolders;
import com.belbefen.music.playrv1.lazylist.ImageLoader;

/**
 * Also supplies the letter shown in the fast-scroll bubble through BubbleTextGetter.
 */
public class SongAdapter extends BaseAdapter implements BubbleTextGetter {
    /**
     * The playlist whose tracks are listed. It is replaced by notifyDataSetChanged(PlayListData)
     * and handed to the delete dialogs.
     */
    public PlayListData playListData;
    public LayoutInflater songInf;
    public Context context;
    public ImageLoader imageLoader;
    /**
     * When false, getView removes the drag handle from each song row it binds.
     */
    public boolean isDragActionIncluded ;
    /**
     * Paused indicator, tinted once in init and shown beside the current track while the player is
     * not in the IsPng state.
     */
    public Drawable pause;
    /**
     * Starts as the tinted spin animation from init. getView overwrites it with a freshly loaded,
     * untinted copy each time a playing row is bound.
     */
    public Drawable animationDrawable;
    /**
     * The animation most recently started by getView.
     */
    public AnimationDrawable frameAnimation;
    /**
     * Indicator view of the row bound most recently. getView reassigns it on every song row before
     * using it.
     */
    public ImageView spinnerImage    ;

    /**
     * When true, list position 0 is the ad row and all track positions shift by one.
     */
    public boolean isCustomAdEnabled = false;


    /**
     * Builds an adapter with no ad row.
     */
    public SongAdapter(Context c,PlayListData tracks,boolean isDragActionIncluded) {
        init(c,tracks,isDragActionIncluded);
    }


    /**
     * The ad flag is set before init so that it is in place before any list call reads it.
     */
    public SongAdapter(Context c,PlayListData tracks,boolean isDragActionIncluded,boolean isCustomAdEnabled) {
        this.isCustomAdEnabled = isCustomAdEnabled;
        init(c,tracks,isDragActionIncluded);
    }

    /**
     * Shared setup for both constructors. It loads and tints the two indicator drawables and
     * creates the image loader.
     */
    private void init(Context c,PlayListData tracks,boolean isDragActionIncluded)
    {
        // With a null context nothing is assigned, so every field keeps its default value.
        if(c == null)
            return;

        this.playListData = tracks;

        songInf=LayoutInflater.from(c);
        this.isDragActionIncluded = isDragActionIncluded;
        context = c ;
        pause = ResourcesCompat.getDrawable(context.getResources(), R.drawable.eq_empty, null);
        // Both indicator drawables get the same colour, read from a string resource.
        Utils.applyNewColor(pause,this.context.getString(R.string.base_blue_color));
        imageLoader = new ImageLoader(this.context);
        animationDrawable =  ResourcesCompat.getDrawable(context.getResources(), R.drawable.spin_animation, null);
        Utils.applyNewColor(animationDrawable,this.context.getString(R.string.base_blue_color));
    }

    /**
     * Lets the owner free cached artwork, for example under memory pressure.
     */
    public void ClearImagesCache()
    {
        imageLoader.clearCache();
    }

    /**
     * Row count is the track count, plus one for the ad row. For example, 5 tracks with ads on
     * give 6 rows.
     */
    public int getCount() {
        int results =  playListData.getTracks().size();

        if(isCustomAdEnabled)
        {
                results ++ ;
        }


        return results;
    }

    public Object getItem(int position) {
        // The ad row has no backing track, so callers get null for position 0.
        if(isCustomAdEnabled && position == 0)
        {
            return null;
        }

        // With the ad row, list row k shows track k - 1.
        return playListData.getTracks().get(isCustomAdEnabled ? position - 1 : position);
    }

    public long getItemId(int position) {
        // Out-of-range positions and the ad row both report -1 instead of throwing. With the ad
        // row, list row k shows track k - 1.
        int index = isCustomAdEnabled ? position - 1 : position;
        if(playListData != null  && playListData.getTracks() != null && playListData.getTracks().size() > index)
        {
            if(isCustomAdEnabled && position == 0)
            {
                return  -1;
            }

            return playListData.getTracks().get(index).getId();
        }

        return -1;
    }

    public PlayListData getPlayListData() {
        return this.playListData;
    }

    /**
     * Returns the fast-scroll letter for a row: the first character of the track title, or "#"
     * when that character is a digit. For example, "7 Rings" gives "#" and "hello" gives "h".
     */
    @Override
    public String getTextToShowInBubble(final int pos) {

        // Returns an empty string when there are no tracks, before any index is read.
        if(playListData == null || playListData.getTracks().size() ==0)
            return "";

        // With the ad row, list row k shows track k - 1, and the ad row takes the first track's
        // letter.
        Character c = playListData.getTracks().get(isCustomAdEnabled ? Math.max(pos - 1, 0) : pos).getTitle().charAt(0);
        if(Character.isDigit(c))
            return "#";
        else
            return Character.toString(c);
    }

    /**
     * Binds either the ad row or a song row. A reused view is kept only when its holder_type tag
     * matches the kind of row needed; otherwise a new row is inflated.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if(isCustomAdEnabled && position == 0)
        {
            // A reused ad view is returned unchanged, so its title keeps the search term it was
            // built with.
            if(convertView != null && convertView.getTag(R.string.holder_type) == "ad")
            {
                return convertView;
            }

            //Displaying Custom Ads
            convertView = songInf.inflate(R.layout.custom_ad_layout_song, parent, false);

            // The type tag is what lets the song branch tell that this view holds no song holder.
            convertView.setTag(R.string.holder_type,"ad");

            ImageView adIcon = (ImageView) convertView.findViewById(R.id.native_ad_icon_image);
            imageLoader.DisplayImage("",adIcon);

            TextView callToAction = (TextView) convertView.findViewById(R.id.call_to_action_id);
            callToAction.setText("[ad]");

            TextView title = (TextView) convertView.findViewById(R.id.native_ad_title);
            // The ad row title is the last search term, capitalized. The raw term is also kept in
            // a tag on the view.
            String term = DataHolder.GetLastSearchedTerm(convertView.getContext());
            title.setText(Utils.CapitalizeString(term));

            convertView.setTag(R.string.holder_search_term,term);

            return convertView;
        }

        // From here on, position is a track index. With ads on, row 3 binds track 2.
        if(isCustomAdEnabled)
            position--;


        TextView songTitle ;
        ImageView dragImg = null;
        ImageView artworkImage ;
        ImageView rowActionButton;
        VeiwHolders.ViewHolderSongItem viewHolderSongItem;

        // Reuse is allowed only for views tagged "song", because only those carry a
        // ViewHolderSongItem under holder_song.
        if(convertView != null && convertView.getTag(R.string.holder_type) == "song")
        {
            viewHolderSongItem = (VeiwHolders.ViewHolderSongItem) convertView.getTag(R.string.holder_song);
        }
        else{
            convertView = songInf.inflate(R.layout.song_row_item, parent, false);
            viewHolderSongItem = new  VeiwHolders.ViewHolderSongItem();
            viewHolderSongItem.songTitle = (TextView)convertView.findViewById(R.id.song_title);
            viewHolderSongItem.dragImage = (ImageView)convertView.findViewById(R.id.drag_handle);
            viewHolderSongItem.durationView = (TextView)convertView.findViewById(R.id.songsCounter);
            viewHolderSongItem.rowActionButton = (ImageView)convertView.findViewById(R.id.track_row_action_open_menu);
            viewHolderSongItem.sppinnerImage = (ImageView)convertView.findViewById(R.id.animation_frame_id);
            viewHolderSongItem.artworkImage = (ImageView)convertView.findViewById(R.id.artworkImage);
            // Records the position at creation only. The current position is stored separately in
            // the position_song tag below.
            viewHolderSongItem.position = position;

            if(context != null) {
                // Gives the row the theme's pressed and selected feedback. A failure here is
                // printed, and the row keeps its default background.
                try {
                    TypedValue typedValue = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
                    convertView.setBackgroundResource(typedValue.resourceId);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }


        final View songLay = convertView;

        songTitle  = viewHolderSongItem.songTitle;
        dragImg  = viewHolderSongItem.dragImage;
        spinnerImage = viewHolderSongItem.sppinnerImage;

        // Taking the handle out of its parent is permanent for that view. Reused rows therefore
        // stay without a handle, and a later rebind does not restore it.
        if(!isDragActionIncluded && dragImg != null)
        {
            ViewGroup parentView = (ViewGroup) dragImg.getParent();
            if (parentView != null) {
                parentView.removeView(dragImg);
            }
        }


        artworkImage = viewHolderSongItem.artworkImage;
        rowActionButton = viewHolderSongItem.rowActionButton;

        //get song using position
        final Song currSong = playListData.getTracks().get(position);
        // These tags are refreshed on every bind, so a reused view always points at the track it
        // now shows.
        convertView.setTag(R.string.holder_song,viewHolderSongItem);
        convertView.setTag(R.string.position_song,position);
        convertView.setTag(R.string.holder_type,"song");

        songTitle.setText(currSong.getClearTitle());
        String currentImageUrl = currSong.getSmallImage();

        try {

            // Streamed tracks load artwork from their small image URL. Local tracks load it from
            // an album image URI built from their album id.
            if(currSong.getType() != Enums.SongType.Local)
            {
                imageLoader.DisplayImage(currentImageUrl, artworkImage);
            }
            else
            {
                imageLoader.DisplayLocalAlbumImage(Utils.GetAlbumImageUrl(currSong.getAlbumId()).toString(), artworkImage,"");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError ex){
            ex.printStackTrace();
            imageLoader.clearCache();
        }

        // The listener captures this row's currSong, so each button acts on the track bound at the
        // time the listener was set.
        rowActionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(songLay.getContext(), v);
                MenuInflater inflater = popup.getMenuInflater();
                // Item ids double as sort orders, so the menu lists its entries in id order: add
                // to playlist (1), ringtone (2), lyrics (3), video (4), more versions (5), delete
                // (6), share (7).
                popup.getMenu().add(1, 1, 1, context.getString(R.string.Button_AddToPlaylist));
                popup.getMenu().add(1, 5, 5, R.string.Button_HearMoreVersions);
                // Delete is offered for a local track that has a playlist id above zero. It is
                // also offered for a non-local track that has a playlist id above zero and a
                // playlist of type USER.
                if(currSong.getType() == Enums.SongType.Local && currSong.getPlayListId()>0  || currSong.getType() !=  Enums.SongType.Local && currSong.getPlayListId()>0 && currSong.getPlaylist() != null && currSong.getPlaylist().getType() == Enums.PlaylistType.USER)
                    popup.getMenu().add(1, 6, 6, context.getString(R.string.Button_DeleteFromPlaylist));
                // The ringtone, video and lyric entries appear only when their DataHolder switches
                // are on for this context.
                if(DataHolder.GetThisRingtoneButtonEnabled(context))
                    popup.getMenu().add(1, 2, 2, context.getString(R.string.Button_GetThisRingtone));
                if(DataHolder.GetWatchThisVideoButtonEnabled(context))
                    popup.getMenu().add(1, 4, 4, context.getString(R.string.Button_WatchThisVideo));
                if(DataHolder.GetFindThisLyricButtonEnabled(context))
                    popup.getMenu().add(1, 3, 3, context.getString(R.string.Button_FindLyric));

                // Only SoundCloudSong tracks can be shared.
                if(currSong.getType() == Enums.SongType.SoundCloudSong)
                    popup.getMenu().add(1, 7, 7, context.getString(R.string.AboutPage_Share));

                // The XML menu items are added to the same menu after the coded entries. This
                // switch handles ids 1 to 7 only.
                inflater.inflate(R.menu.menu_player_row, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        //respond to menu item selection
                        switch (item.getItemId()) {
                            // Adding to a playlist opens a different screen for local tracks than
                            // for other tracks.
                            case 1:
                                if(currSong.getType() != Enums.SongType.Local)
                                    UIManager.OpenConnectPlayLists(context,currSong);
                                else
                                    UIManager.OpenAddLocalSongToPlaylistActivity(context,currSong);
                                break;
                            case 2:
                                UIManager.GetThisRingtoneAction(currSong,context);
                                Utils.SendGoogleEvent("","Toneshub","Get this ringtone","Dropdown menu",context);
                                break;
                            case 3:
                                UIManager.FindThisLyricsAction(currSong,context);
                                Utils.SendGoogleEvent("","Toneshub","Find This Lyrics","Dropdown menu",context);
                                break;
                            case 4:
                                UIManager.FindThisVideoAction(currSong,context);
                                Utils.SendGoogleEvent("","Toneshub","Watch this video","Dropdown menu",context);
                                break;

                            case 5:
                                UIManager.OpenSearchActivity(context,currSong.getClearTitle());
                                break;
                            // Deleting a non-local track passes the whole playlist to the dialog.
                            // A local track passes only the playlist id.
                            case 6:
                                if(currSong.getType() != Enums.SongType.Local)
                                {
                                    DeleteSongConfirmationDialog.newInstance(currSong  , playListData ).Build(context).show();
                                }
                                else
                                {
                                    DeleteLocalSongConfirmationDialog.newInstance(currSong,playListData.playLisId).Build(context).show();
                                }
                                break;
                            case  7:
                                 // The share link is produced asynchronously and delivered to the
                                 // runnable, which reads it from its link field.
                                 currSong.generateShareLink(context, new ShareRunnable() {
                                     @Override
                                     public void run() {

                                         // An empty link counts as a failure. The error toast is
                                         // shown only when a context exists to show it.
                                         if(context == null || link.isEmpty())
                                         {
                                             if(context != null  )
                                                Utils.ShowErrorToastMessage(context);

                                             return;
                                         }

                                         // Sends a plain-text share whose subject and body come
                                         // from formatted string resources. The body is followed
                                         // by the link on a new line.
                                         Intent sendIntent = new Intent();
                                         sendIntent.setAction(Intent.ACTION_SEND);
                                         String body =String.format(context.getString(R.string.Share_Song_Body) , Utils.CapitalizeString(currSong.getTitle()))+" \n"+ Uri.parse(link);
                                         sendIntent.putExtra(Intent.EXTRA_SUBJECT, (String.format(context.getString(R.string.Share_Song_Title) , Utils.CapitalizeString(currSong.getTitle()))));
                                         sendIntent.putExtra(Intent.EXTRA_TEXT, body );
                                         sendIntent.setType("text/plain");
                                         context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.AboutPage_Share)));
                                     }
                                 });
                        }
                        // Returning false for every item, handled or not, reports the click as not
                        // consumed.
                        return false;
                    }
                });

                popup.show();
            }
        });


        // A row counts as current when the player service exists and the playing track's path
        // equals this track's path.
        if(DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null && DataHolder.getCurrentlyPlayed().getPath().equals(currSong.getPath()))
        {

            // The indicator also requires this adapter's playlist name to match the playing
            // playlist's name, ignoring case, so the same track in another list shows no
            // indicator.
            if(DataHolder.getPlayListData() != null && playListData.getName().toLowerCase().equals(DataHolder.getPlayListData().getName().toLowerCase())) {
                this.spinnerImage.setVisibility(View.VISIBLE);
                // In the IsPng state, the row gets a newly loaded spin animation that is started
                // at once.
                if(DataHolder.getMusicService().IsPng())
                {
                    animationDrawable =  ContextCompat.getDrawable(context, R.drawable.spin_animation);
                    this.spinnerImage.setBackground(animationDrawable);
                    frameAnimation = (AnimationDrawable)this.spinnerImage.getBackground();
                    frameAnimation.start();
                }
                else
                {
                    // Otherwise the tinted paused icon from init is shown.
                    this.spinnerImage.setBackground(pause);
                }
            }else
                this.spinnerImage.setBackground(null);

        }
        else
        {
            // Non-current rows clear the background but do not change visibility, so a view reused
            // from a current row stays visible with an empty indicator.
            this.spinnerImage.setBackground(null);

        }


        // The duration is converted from milliseconds to display text by the shared formatter.
        viewHolderSongItem.durationView.setText(Utils.FormatTimeFromMs(currSong.getDuration()));



        return convertView;
    }

    /**
     * Swaps in a new playlist before notifying, so the redraw and every later count and index use
     * the new tracks.
     */
    public void notifyDataSetChanged(PlayListData playListData) {
        this.playListData = playListData;
        super.notifyDataSetChanged();
    }
}
