/*
 * Binds a list of SystemPlayList entries to list rows and can put one ad row at index 0, so every
 * playlist index is shifted by one while that row is on. Each playlist row shows its image through
 * the adapter's own ImageLoader, along with its name, track count, views and likes. Each row also
 * gets a cover tap and a popup menu that play, shuffle, like or unlike, remove or share the
 * playlist. playAll saves the playlist if no stored copy with its UID exists, then starts playback
 * and opens the tracks screen on the UI thread, with a title chosen by the host activity's class.
 */
package com.belbefen.music.playrv1.Adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.SyncAction;
import com.belbefen.music.playrv1.Entities.SystemPlayList;
import com.belbefen.music.playrv1.NewDrawerActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Runnable.ShareRunnable;
import com.belbefen.music.playrv1.SearchActivity;
import com.belbefen.music.playrv1.UserPlayListsActivity;
import com.belbefen.music.playrv1.ViewHolders.VeiwHolders;
import com.belbefen.music.playrv1.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SystemPlaylistAdapter extends BaseAdapter {
    public LayoutInflater playListInf;
    public ArrayList<SystemPlayList> playLists;
    public Context context;
    /**
     * When true, getCount grows by one and index 0 becomes the ad row. Only the four-argument
     * constructor sets it, and it does so before init.
     */
    public boolean isCustomAdEnabled = false;
    public ImageLoader imageLoader;
    /**
     * With LIKE, the popup menu offers remove (id 4) in place of like or unlike (id 3).
     */
    public Enums.SystemPlaylistFromType type;

    public SystemPlaylistAdapter(Context context, ArrayList<SystemPlayList> plylists, Enums.SystemPlaylistFromType type) {
        this.init(context, plylists, type);
    }

    public SystemPlaylistAdapter(Context context, ArrayList<SystemPlayList> plylists, Enums.SystemPlaylistFromType type, boolean isCustomAdEnabled) {
        this.isCustomAdEnabled = isCustomAdEnabled;
        this.init(context, plylists, type);

    }

    private void init(Context context, ArrayList<SystemPlayList> plylists, Enums.SystemPlaylistFromType type) {
        //map to song array
        this.playLists = plylists;
        //initialize object
        playListInf = LayoutInflater.from(context);
        this.context = context;
        // Each adapter owns its own ImageLoader, so ClearImagesCache clears only this instance's
        // cache.
        this.imageLoader = new ImageLoader(this.context);
        this.type = type;
    }

    public void ClearImagesCache() {
        this.imageLoader.clearCache();
    }

    @Override
    public int getCount() {
        // For example, 5 playlists with the ad row enabled give 6 rows, and row 3 shows playlist
        // 2.
        int adRowCount = isCustomAdEnabled ? 1 : 0;
        return playLists.size() + adRowCount;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for the ad row at index 0. With the ad row, row k holds playlist k - 1.
        if (isCustomAdEnabled && position == 0) {
            return null;
        } else if (isCustomAdEnabled) {
            return playLists.get(position - 1);
        }


        return playLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The ad row reports id -1. Other rows return the stored playlist id, using the same
        // one-step shift as getItem.
        if (isCustomAdEnabled && position == 0) {
            return -1;
        } else if (isCustomAdEnabled) {
            return playLists.get(position - 1).getId();
        }

        return playLists.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (isCustomAdEnabled && position == 0) {
            // A recycled view is reused only when its holder_type tag is the same "ad" literal;
            // otherwise a fresh ad layout is inflated. The ad views are filled only at inflation,
            // so a reused ad row keeps the term it was built with.
            if (convertView == null || convertView.getTag(R.string.holder_type) != "ad") {
                convertView = playListInf.inflate(R.layout.custom_ad_layout_playlist, parent, false);
                convertView.setTag(R.string.holder_type, "ad");

                ImageView imageNativeAdIconImage = convertView.findViewById(R.id.native_ad_icon_image);
                imageLoader.DisplayImage("", imageNativeAdIconImage);

                TextView onAdTextView = convertView.findViewById(R.id.call_to_action_id);
                onAdTextView.setText("[ad]");

                // The last searched term becomes the ad title and is also kept on the view under
                // holder_search_term.
                String term = DataHolder.GetLastSearchedTerm(convertView.getContext());
                TextView customNativeAdTitle = convertView.findViewById(R.id.native_ad_title);
                customNativeAdTitle.setText(Utils.CapitalizeString(term));

                convertView.setTag(R.string.holder_search_term, term);

            }
            return convertView;

        }

        // The ad row occupies index 0, so playlist rows are shifted by one
        final int finalPosition = isCustomAdEnabled ? position - 1 : position;
        VeiwHolders.ViewHolderSystemPlaylist playListHolder;

        // A new row is inflated when there is no view to recycle or the recycled one is not tagged
        // as a playlist row. Its child views are looked up once and kept in the holder.
        if (convertView == null || convertView.getTag(R.string.holder_type) != "playlist") {
            convertView = playListInf.inflate(R.layout.system_playlists_row_item, parent, false);
            playListHolder = new VeiwHolders.ViewHolderSystemPlaylist();
            // The holder's position is set only when the holder is created, so on reused rows it
            // keeps the first bound index. The position_pl tag below is refreshed on every bind.
            playListHolder.position = finalPosition;
            playListHolder.mainImage = convertView.findViewById(R.id.system_playlist_image);
            playListHolder.rowActionButton = convertView.findViewById(R.id.system_playlist_rowActionButton);
            playListHolder.playlistName = convertView.findViewById(R.id.system_playlist_name);
            playListHolder.totalTracksView = convertView.findViewById(R.id.system_playlist_total_tracks);
            playListHolder.viewsView = convertView.findViewById(R.id.system_playlist_views_counter);
            playListHolder.likeImageView = convertView.findViewById(R.id.system_playlist_like_image);
            playListHolder.likesTextViewCounter = convertView.findViewById(R.id.system_playlist_likes);

            // Resolving selectableItemBackground from the theme gives the row the standard pressed
            // feedback. Any failure is printed and the row keeps its default background.
            if (context != null) {
                try {
                    TypedValue outValue = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    convertView.setBackgroundResource(outValue.resourceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A recycled playlist row brings back the holder stored under holder_pl, which avoids
            // repeating the findViewById calls.
            playListHolder = (VeiwHolders.ViewHolderSystemPlaylist) convertView.getTag(R.string.holder_pl);
        }



        //get playlist using position
        SystemPlayList currPlayList = playLists.get(finalPosition);

        //set position as tag
        convertView.setTag(R.string.position_pl, finalPosition);
        // All three tags are rewritten on every bind, so a freshly inflated row ends up tagged
        // exactly like a reused one.
        convertView.setTag(R.string.holder_pl, playListHolder);
        convertView.setTag(R.string.holder_type, "playlist");

        String imageUrl = currPlayList.getImage();

        final ImageView imageView = playListHolder.mainImage;

        imageLoader.DisplayImage(imageUrl, imageView);

        final View playListLay = convertView;

        // The play-all cover is looked up on every bind rather than kept in the holder, and its
        // click listener is replaced each time.
        ImageView playAllImage = playListLay.findViewById(R.id.system_playlist_play_all);
        playAllImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The playlist is read from the list at tap time, not at bind time, so a change to
                // the list in between changes which playlist plays.
                SystemPlaylistAdapter.this.playAll(SystemPlaylistAdapter.this.playLists.get(finalPosition), Enums.PlaylistEventType.Cover);
            }
        });

        playListHolder.rowActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pl is captured when the menu opens, and every menu action below works on that
                // same object.
                final SystemPlayList pl = SystemPlaylistAdapter.this.playLists.get(finalPosition);
                PopupMenu popupMenu = new PopupMenu(playListLay.getContext(), v);
                MenuInflater inflater = popupMenu.getMenuInflater();
                // The menu ids 1 to 5 match the switch cases below. Only one of ids 3 and 4 is
                // added, depending on type.
                popupMenu.getMenu().add(1, 1, 1, R.string.Button_Play);
                popupMenu.getMenu().add(1, 2, 2, R.string.Button_Shuffle);
                if (SystemPlaylistAdapter.this.type == Enums.SystemPlaylistFromType.LIKE) {
                    popupMenu.getMenu().add(1, 4, 4, R.string.Button_RemovePlaylist);
                } else {
                    popupMenu.getMenu().add(1, 3, 3, pl.isLiked()?playListLay.getContext().getString(R.string.Button_Unlike):playListLay.getContext().getString(R.string.Button_Like));
                }
                popupMenu.getMenu().add(1, 5, 5, R.string.AboutPage_Share);


                // Items from menu_player_row are appended after the built-in ones. Any of them
                // whose id is not 1 to 5 falls to the default branch.
                inflater.inflate(R.menu.menu_player_row, popupMenu.getMenu());

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case 1:
                                SystemPlaylistAdapter.this.playAll(pl, Enums.PlaylistEventType.All);
                                break;
                            case 2:
                                SystemPlaylistAdapter.this.playAll(pl, Enums.PlaylistEventType.Shuffle);
                                break;
                            case 3:
                                // A user who is not signed in is sent to login, and the like state
                                // is left unchanged.
                                if(!DataHolder.getAuthService().isAuthorized()){
                                    UIManager.OpenLoginActivity(SystemPlaylistAdapter.this.context);
                                    break;
                                }

                                // If there is no stored copy with this UID, the playlist and its
                                // inner playlist are saved before the like flag is flipped.
                                SystemPlayList sp = SystemPlayList.FindByUID(pl.getUid());
                                if (sp == null) {
                                    pl.save();
                                    pl.getPlayList().save();

                                }

                                pl.setIsLiked(!pl.isLiked());

                                // Inside UserPlayListsActivity, unliking a playlist removes its
                                // row at once.
                                if (!pl.isLiked() && SystemPlaylistAdapter.this.context.getClass().equals(UserPlayListsActivity.class)) {
                                    SystemPlaylistAdapter.this.playLists.remove(pl);
                                }

                                // This overload reassigns the same list and then refreshes the
                                // rows.
                                SystemPlaylistAdapter.this.notifyDataSetChanged(playLists);

                                break;
                            case 4:
                                // This case is reachable only in LIKE mode. It drops the row by
                                // index, then sets the stored like SyncAction for this UID to
                                // value 1 with status NEW and saves it. A local
                                // change_playlists_counter_occured broadcast then lets listeners
                                // refresh their counters.
                                SystemPlayList p = SystemPlaylistAdapter.this.playLists.get(finalPosition);
                                SystemPlaylistAdapter.this.playLists.remove(finalPosition);
                                SystemPlaylistAdapter.this.notifyDataSetChanged();

                                SyncAction action = SyncAction.FindLikeActionByUid(p.getUid());
                                action.setValue(1L);
                                action.setStatus(Enums.EntityStatus.NEW);
                                action.save();
                                LocalBroadcastManager.getInstance(SystemPlaylistAdapter.this.context).sendBroadcast(new Intent("change_playlists_counter_occured"));
                                break;
                            case 5:
                                pl.generateShareLink(SystemPlaylistAdapter.this.context, new ShareRunnable() {
                                    @Override
                                    public void run() {
                                        // The share callback can run after the link request
                                        // finishes, so it checks that the context is still set.
                                        if (SystemPlaylistAdapter.this.context == null) {
                                            return;
                                        }

                                        // An empty link shows an error toast and shares nothing.
                                        if (link.isEmpty()) {
                                            Utils.ShowErrorToastMessage(SystemPlaylistAdapter.this.context);
                                            return;
                                        }



                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);

                                        String shareSub = SystemPlaylistAdapter.this.context.getString(R.string.Share_Playlist_Body);

                                        // Share_Playlist_Body is filled with the capitalized name,
                                        // then the link is appended on a new line.
                                        shareSub = String.format(shareSub, Utils.CapitalizeString(pl.getName()));

                                        shareSub += " \n" + Uri.parse(link);

                                        // The subject uses the Share_Song_Title format with the
                                        // same capitalized name.
                                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(SystemPlaylistAdapter.this.context.getString(R.string.Share_Song_Title), Utils.CapitalizeString(pl.getName())));
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareSub);
                                        sendIntent.setType("text/plain");
                                        SystemPlaylistAdapter.this.context.startActivity(Intent.createChooser(sendIntent, SystemPlaylistAdapter.this.context.getString(R.string.AboutPage_Share)));
                                    }
                                });
                                break;
                            default:
                                return false;
                        }

                        // Handled items also return false.
                        return false;
                    }
                });

                popupMenu.show();
            }
        });

        playListHolder.playlistName.setText(currPlayList.getName());
        // For example, 12 songs show as "12 " followed by the PlayListOption_Tracks string.
        playListHolder.totalTracksView.setText(currPlayList.getTotalSongs() + " " + convertView.getContext().getResources().getString(R.string.PlayListOption_Tracks));

        long numberOfViews = currPlayList.getNumberOfViews();

        TextView viewsTextView = playListHolder.viewsView;
        // The view count is formatted by formatStringNumber and then passed through
        // ArabicToRegularNumbersString before it is shown.
        String viewsText = Utils.formatStringNumber(numberOfViews);
        viewsText = Utils.ArabicToRegularNumbersString(viewsText);

        viewsTextView.setText(viewsText);

        TextView likesTextViewCounter = playListHolder.likesTextViewCounter;


        // A liked playlist shows its counter plus one, so a counter of 41 displays 42. This makes
        // the shown count follow the like toggle without changing the stored counter.
        String likesCount = Utils.formatStringNumber(currPlayList.isLiked() ? currPlayList.getLikesCounter() + 1 : currPlayList.getLikesCounter());
        likesCount = Utils.ArabicToRegularNumbersString(likesCount);

        likesTextViewCounter.setText(likesCount);

        return convertView;
    }

    private void playAll(final SystemPlayList pl, Enums.PlaylistEventType type) {
        // Only Shuffle plays out of order; All and Cover both play in sequence. Each type also
        // sends its own analytics event.
        boolean isShuffle = type == Enums.PlaylistEventType.Shuffle;
        switch (type) {
            case All:
                Utils.SendGoogleEvent("", "Playlist", "Play All click from playlist row", "", context);
                break;
            case Cover:
                Utils.SendGoogleEvent("", "Playlist", "Play All playlist cover image", "", context);
                break;
            case Shuffle:
                Utils.SendGoogleEvent("", "Playlist", "Shuffle Play click from playlist row", "", context);
                break;
        }

        if (this.context == null) {
            return;
        }

        // The cast assumes the host is a NewDrawerActivity. If it is not, the exception is printed
        // and playback still goes ahead.
        try {
            ((Activity) this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((NewDrawerActivity) SystemPlaylistAdapter.this.context).ShowCenterPreloader();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (this.context == null) {
            return;
        }

        ((Activity) this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On a first play the playlist is saved and then read back by UID, so p carries
                // the stored id that the tracks screen needs.
                SystemPlayList p = SystemPlayList.FindByUID(pl.getUid());

                if (p == null) {
                    pl.save();
                    pl.getPlayList().save();
                    p = SystemPlayList.FindByUID(pl.getUid());
                }

                p.StartPlayPlaylist(isShuffle);

                // The title is the liked-playlists title inside UserPlayListsActivity and the
                // search title inside SearchActivity. Elsewhere it is the playlist's category
                // name, or empty when there is no category.
                String title = "";
                if (SystemPlaylistAdapter.this.context.getClass().equals(UserPlayListsActivity.class)) {
                    title = SystemPlaylistAdapter.this.context.getResources().getString(R.string.PlayListPageTitle_LikedPlaylists);
                } else if (SystemPlaylistAdapter.this.context.getClass().equals(SearchActivity.class)) {
                    title = SystemPlaylistAdapter.this.context.getResources().getString(R.string.MainPage_Search);
                } else {
                    if (p.GetCategory() != null) {
                        title = p.GetCategory().getName();
                    }
                }

                UIManager.OpenSystemTracksActivity(SystemPlaylistAdapter.this.context, p.getId(), title);
            }
        });
    }

    public void notifyDataSetChanged(List<SystemPlayList> list) {
        // The cast requires callers to pass an ArrayList; any other List type throws
        // ClassCastException.
        this.playLists = (ArrayList<SystemPlayList>) list;
        super.notifyDataSetChanged();
    }
}
