/*
 * Lists radio stations, optionally preceded by one ad row at position 0. Each station row shows a
 * playing indicator, the current title, the name, like and view counts, artwork and a popup menu.
 * The menu offers like or unlike, or removal on the liked list, plus sharing. For trending
 * stations that have sources but no known current title, getView submits a metadata lookup to the
 * executor. Its callback writes the title into the row on the main thread only if the row still
 * shows the same station index. notifyDataSetChanged(List) swaps the list and replaces the
 * executor.
 */
package com.belbefen.music.playrv1.Adapters;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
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
import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Entities.SyncAction;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Runnable.MetaDataCallbackRunnable;
import com.belbefen.music.playrv1.Runnable.MetaDataRunnable;
import com.belbefen.music.playrv1.Runnable.ShareRunnable;
import com.belbefen.music.playrv1.lazylist.ImageLoader;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class RadioStationsAdapter extends BaseAdapter {

    public List<ShoutcastStation> stations;
    public LayoutInflater stationsInf;
    public Context context;
    public ImageLoader imageLoader;
    public Drawable pause;
    /**
     * When true, every station index is shifted by one to leave position 0 for the ad row.
     */
    public boolean isCustomAdEnabled = false;
    /**
     * Tinted in the constructor; getView replaces it with a newly loaded spin animation when the
     * bound station is playing.
     */
    public Drawable animationDrawable;
    public AnimationDrawable frameAnimation;
    /**
     * Holds the spinner view of the most recently bound row; each getView call overwrites it.
     */
    public ImageView spinnerImage;
    /**
     * Selects the menu (removal only for LIKE) and whether metadata lookups run (only for
     * TRENDING).
     */
    public Enums.StationsType type;
    /**
     * Cached pool for metadata lookups, replaced on every call to notifyDataSetChanged(List).
     */
    public ThreadPoolExecutor executor;

    public RadioStationsAdapter(Context context, List<ShoutcastStation> stations,
                                boolean isCustomAdEnabled, Enums.StationsType type) {
        this.stations = stations;
        this.stationsInf = LayoutInflater.from(context);
        this.context = context;
        this.isCustomAdEnabled = isCustomAdEnabled;
        this.imageLoader = new ImageLoader(this.context);
        this.pause = ResourcesCompat.getDrawable(context.getResources(), R.drawable.eq_empty, null);
        Utils.applyNewColor(pause, this.context.getString(R.string.base_blue_color));
        this.animationDrawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.spin_animation, null);
        Utils.applyNewColor(animationDrawable, this.context.getString(R.string.base_blue_color));
        this.type = type;
        this.executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    }

    public void ClearImagesCache(){
        if(imageLoader != null){
            imageLoader.clearCache();
        }
    }

    @Override
    public int getCount() {

        int count = stations.size();

        if(isCustomAdEnabled){
            // With the ad row enabled, 10 stations give 11 rows.
            count += 1;
        }

        return count;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        if (isCustomAdEnabled && position == 0) {
            // The ad row is inflated again on every call and never taken from convertView.
            View adView = stationsInf.inflate
                    (R.layout.custom_ad_layout_playlist, viewGroup, false);

            //get the custom ad image view
            ImageView imageView = adView.findViewById(R.id.native_ad_icon_image);

            imageLoader.DisplayImage("", imageView);

            // Tagging this view "ad" makes the station branch below inflate a new row rather than
            // reuse it.
            adView.setTag(R.string.holder_type, "ad");

            TextView textView = adView.findViewById(R.id.call_to_action_id);
            textView.setText("[ad]");

            TextView titleText = adView.findViewById(R.id.native_ad_title);

            // The title shows the last searched term, which is also stored on the view under
            // holder_search_term.
            String term = DataHolder.GetLastSearchedTerm(adView.getContext());
            titleText.setText(Utils.CapitalizeString(term));

            adView.setTag(R.string.holder_search_term, term);

            return adView;
        }

        // With the ad row enabled, position 3 maps to station index 2; without it, positions and
        // indexes match.
        final int finalPosition = isCustomAdEnabled ? position - 1 : position;

        final ShoutcastStation station = stations.get(finalPosition);
        //map to station layout

        final View stationLay;

        // The tag is compared by reference. It matches rows tagged with the same "station" literal
        // below, because Java interns string literals. Any other view, such as an ad row, is
        // replaced by a new inflation.
        if (convertView == null || convertView.getTag(R.string.holder_type) != "station") {
            stationLay = stationsInf.inflate
                    (R.layout.station_row_item, viewGroup, false);
        } else {
            stationLay = convertView;
        }

        if (context != null) {
            try {
                TypedValue outValue = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                stationLay.setBackgroundResource(outValue.resourceId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        stationLay.setTag(R.string.holder_type, "station");
        // Stores the station index, not the list position, on the row.
        stationLay.setTag(R.string.position_st, finalPosition);

        spinnerImage = stationLay.findViewById(R.id.animation_frame_id);
        //get the currently played title view
        TextView currentlyPlayed = stationLay.findViewById(R.id.radio_station_ct);

        Song nowPlayingSong = DataHolder.getCurrentlyPlayed();

        // The indicator is shown only when a music service exists and the current song's uid
        // equals this station's uid; otherwise its background is cleared.
        if(DataHolder.getMusicService() == null || nowPlayingSong == null ||
                !nowPlayingSong.getUid().equals(station.getUid())){
            spinnerImage.setBackground(null);
        } else {
            // A non-empty artist from the playing song becomes the station's current title, shown
            // below.
            if(!nowPlayingSong.getArtist().isEmpty()){
                station.setCurrentlyPlayed(nowPlayingSong.getArtist());
            }

            spinnerImage.setVisibility(View.VISIBLE);
            // IsPng selects the running spin animation; otherwise the tinted pause drawable is
            // shown.
            if(DataHolder.getMusicService().IsPng()) {
                animationDrawable = ContextCompat.getDrawable(context, R.drawable.spin_animation);
                spinnerImage.setBackground(animationDrawable);
                frameAnimation = (AnimationDrawable) spinnerImage.getBackground();
                frameAnimation.start();
            } else {
                spinnerImage.setBackground(pause);
            }
        }

        currentlyPlayed.setText(Utils.CapitalizeString(station.getCurrentlyPlayed()));
        // The metadata callback compares this station index with its own to tell whether the row
        // has since been rebound.
        currentlyPlayed.setTag(finalPosition);

        TextView stationName = stationLay.findViewById(R.id.station_name);
        stationName.setText(Utils.CapitalizeString(station.getName()));

        String likes = Utils.formatStringNumber(station.getLikes());
        TextView stationLikes = stationLay.findViewById(R.id.station_likes_counter);
        // Each count is formatted, then passed through ArabicToRegularNumbersString before it is
        // shown.
        stationLikes.setText(Utils.ArabicToRegularNumbersString(likes));

        String views = Utils.formatStringNumber(station.getViews());
        TextView stationViews = stationLay.findViewById(R.id.station_views_counter);
        stationViews.setText(Utils.ArabicToRegularNumbersString(views));

        ImageView radioImage = stationLay.findViewById(R.id.artworkImage);
        imageLoader.DisplayImage(station.getImage(), radioImage);

        ImageView menuButton = stationLay.findViewById(R.id.station_row_action_open_menu);
        // A new listener is set on every bind, capturing this row's station and finalPosition.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popup = new PopupMenu(stationLay.getContext(), v);

                MenuInflater inflater = popup.getMenuInflater();

                // On the liked list the only toggle is removal (id 3). Elsewhere, id 1 is labelled
                // Like or Unlike from the station's current state. Id 2, share, is always added.
                if(type == Enums.StationsType.LIKE){
                    popup.getMenu().add(1, 3, 3,
                            R.string.Button_RemoveStation);
                } else {
                    popup.getMenu().add(1, 1, 1,
                            station.IsLiked() ? stationLay.getContext().getString(R.string.Button_Unlike) :
                                    stationLay.getContext().getString(R.string.Button_Like));
                }

                popup.getMenu().add(1, 2, 2, R.string.AboutPage_Share);

                inflater.inflate(R.menu.menu_player_row, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        switch (item.getItemId()){
                            case 1:
                                // Liking needs an authorized user; otherwise the login screen
                                // opens and the like state is unchanged.
                                if (!DataHolder.getAuthService().isAuthorized()) {
                                    UIManager.OpenLoginActivity(context);
                                    break;
                                }

                                station.SetIsLikedWithEvent(!station.IsLiked());

                                break;
                            case 2:
                                // The link is made asynchronously. The runnable receives it in its
                                // link field and returns early if the context is gone or the link
                                // is empty.
                                station.GenerateShareLink(context, new ShareRunnable() {

                                    @Override
                                    public void run() {

                                        if(context == null){
                                            return;
                                        }

                                        if(link.isEmpty()){
                                            Utils.ShowErrorToastMessage(context);
                                            return;
                                        }

                                        Intent sendIntent = new Intent();
                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.setType("text/plain");

                                        String bodyFormat = context.getString(R.string.Share_Song_Body);
                                        // The body is the formatted share text, then a space and a
                                        // newline, then the link.
                                        String finalBody = String.format(bodyFormat, Utils.CapitalizeString(station.getName())) + " \n" + Uri.parse(link);

                                        String titleFormat = context.getString(R.string.Share_Song_Title);
                                        String finalTitle = String.format(titleFormat, Utils.CapitalizeString(station.getName()));

                                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, finalTitle);
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, finalBody);
                                        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.AboutPage_Share)));
                                    }
                                });
                                break;
                            case 3:
                                try{
                                    // Uses the index captured when this row was bound, then
                                    // updates the station's stored like action if one exists.
                                    ShoutcastStation currStation = stations.get(finalPosition);
                                    stations.remove(finalPosition);

                                    SyncAction likeAction = SyncAction.FindStationLikeActionByUid(currStation.getUid());

                                    if(likeAction != null){
                                        likeAction.setValue(1L);
                                        likeAction.setStatus(Enums.EntityStatus.NEW);
                                        likeAction.save();
                                    }

                                    // Rebinds the list and replaces the executor. The broadcast
                                    // then notifies receivers of "stations_data_source_changed".
                                    notifyDataSetChanged(stations);

                                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("stations_data_source_changed"));
                                } catch (Exception ex){
                                    ex.printStackTrace();
                                }
                                break;
                        }

                        return false;
                    }
                });
                popup.show();
            }
        });

        // Metadata is fetched only for trending stations that have sources, no current title yet,
        // and a running executor.
        if(type.equals(Enums.StationsType.TRENDING) && station.getSources() != null &&
                !station.getSources().isEmpty() && station.getCurrentlyPlayed().isEmpty() && !this.executor.isShutdown()){
            // The runnable gets the station and its index; the callback reads the fetched title
            // and that index from its own fields.
            MetaDataRunnable r = new MetaDataRunnable(station, finalPosition,
                    new MetaDataCallbackRunnable() {
                        @Override
                        public void run() {
                            super.run();

                            if(currentlyPlayed != null){

                                final String trimmedTitle = title;
                                final int position = this.position;
                                // only update the row if it still shows the same station
                                if((int)currentlyPlayed.getTag() == position){

                                    // The text view is changed on the main thread through a
                                    // handler on the main looper.
                                    final Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again here, as the row may have been bound to
                                            // another station since the check above.
                                            if((int)currentlyPlayed.getTag() == position)
                                                currentlyPlayed.setText(Utils.CapitalizeString(trimmedTitle));
                                            // After the update runs, this one-off handler's
                                            // remaining queued work is cleared.
                                            handler.removeCallbacksAndMessages(null);
                                        }
                                    });
                                }
                            }
                        }
                    });
            // The Thread is passed to the pool as a plain Runnable, and a pool thread runs it.
            executor.execute(new Thread(r));
        }

        return stationLay;
    }

    /**
     * Swaps in the given list, refreshes the views, then shuts down the old executor and creates a
     * new one. Any exception is printed and not rethrown.
     */
    public void notifyDataSetChanged(List<ShoutcastStation> stations){
        try{
            this.stations = stations;
            this.notifyDataSetChanged();

            //apply new data and reset everything..
            executor.shutdown();
            executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
