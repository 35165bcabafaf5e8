/*
 * Lists radio genres as rows showing a name, a station total and an image, and gives each row a
 * popup menu that starts autoplay in one of three modes. getView binds a row, reusing convertView
 * when one is given. Choosing a menu item shows the activity's center preloader on the UI thread.
 * A background thread then loads the genre's sub-genres and picks one for the chosen mode. If none
 * is found it hides the preloader; otherwise it opens the station screen with that sub-genre and
 * mode. The context must be a NewDrawerActivity, because the menu handler casts it to that type.
 */
package com.belbefen.music.playrv1.Adapters;

import android.app.Activity;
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

import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.ShoutCastGenre;
import com.belbefen.music.playrv1.NewDrawerActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.lazylist.ImageLoader;

import java.util.List;
import java.util.Random;

public class RadioGenreAdapter extends BaseAdapter {

    /**
     * Backing data: its size is the row count and its order is the row order.
     */
    public final List<ShoutCastGenre> genres;
    public LayoutInflater radioGenreInf;
    public Context context;
    public ImageLoader imageLoader;

    public RadioGenreAdapter(Context context, List<ShoutCastGenre> genres) {
        this.genres = genres;
        this.radioGenreInf = LayoutInflater.from(context);
        this.context = context;
        imageLoader = new ImageLoader(this.context);
    }

    @Override
    public int getCount() {
        return genres.size();
    }

    @Override
    public Object getItem(int i) {
        // Rows are not exposed through getItem or getItemId; getView reads the genres list
        // directly.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final ShoutCastGenre genre = genres.get(position);

        //map to radio genre layout
        if (convertView == null) {
            convertView = radioGenreInf.inflate
                    (R.layout.radio_genre_row_item, viewGroup, false);
            // Only a newly inflated row gets the theme's selectableItemBackground; a recycled row
            // already has it. A failure to resolve it is printed and the row keeps its default
            // background.
            if (context != null) {
                try {
                    TypedValue outValue = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    convertView.setBackgroundResource(outValue.resourceId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        //get radio genre name view
        TextView genreView = convertView.findViewById(R.id.radio_genre_name);
        //set radio genre name
        genreView.setText(genre.getName());
        //set the total stations
        TextView stationsView = convertView.findViewById(R.id.radio_stations_counter_view);
        // The label and the count are joined with a space, so 42 stations shows the label followed
        // by " 42".
        stationsView.setText(context.getString(R.string.RadioGenreOption_TotalStations) + " " + String.valueOf(genre.getTotalStations()));

        //set the genre Image
        ImageView genreImage = convertView.findViewById(R.id.radio_gennre_image);
        // The genre's image path is appended to the API root to form the URL.
        String imageAdress = UrlHelper.getApiRoot(context) + genre.getImage();
        imageLoader.DisplayImage(imageAdress, genreImage);

        // Final copy, so the click listener can reach the row's context.
        final View radioGenreLay = convertView;

        ImageView menuButton = radioGenreLay.findViewById(R.id.category_row_item_button);
        // A new listener is set on every bind, so a recycled row's button acts on the genre now at
        // its position.
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popup = new PopupMenu(radioGenreLay.getContext(), v);

                MenuInflater inflater = popup.getMenuInflater();

                // Item ids 1, 2 and 3 select random, most popular and most liked; the switch below
                // depends on these ids.
                popup.getMenu().add(1, 1, 1, R.string.GenreOption_PlayRandom);
                popup.getMenu().add(1, 2, 2, R.string.GenreOption_PlayMostPopular);
                popup.getMenu().add(1, 3, 3, R.string.GenreOption_PlayMostLiked);

                // The player row menu's items are added after the three genre options.
                inflater.inflate(R.menu.menu_player_row, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {

                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((NewDrawerActivity) context).ShowCenterPreloader();
                                popup.dismiss();
                            }
                        });

                        // The preloader is shown and the popup dismissed on the UI thread first.
                        // The sub-genre lookup then runs on a new thread, off the UI thread.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                ShoutCastGenre subGenre = null;
                                Enums.AutoPlayMode mode = Enums.AutoPlayMode.Regular;
                                // This list is used only by the random mode; the other two modes
                                // ask the genre itself.
                                List<ShoutCastGenre> subGenres = ShoutCastGenre.GetSubGenresOfTopGenre(genre.getUid());

                                switch (item.getItemId()){
                                    case 1: //random autoplay
                                        // nextInt needs a positive bound, so an empty list picks
                                        // no sub-genre.
                                        if(subGenres.size() == 0){
                                            break;
                                        }

                                        mode = Enums.AutoPlayMode.Random;
                                        int subGenreCount = subGenres.size();
                                        // With 4 sub-genres, nextInt(4) returns 0 to 3, which is
                                        // always a valid index.
                                        int randomIndex = new Random().nextInt(subGenreCount);

                                        subGenre = subGenres.get(randomIndex);

                                        Utils.SendGoogleEvent("", "Radio", "Play random", "Click", context);

                                        break;
                                    case 2: //most viewed autoplay

                                        mode = Enums.AutoPlayMode.MostViewed;
                                        // Most popular picks the sub-genre that holds the genre's
                                        // top-viewed station.
                                        subGenre = genre.GetSubGenreWithTopViewedStation();

                                        Utils.SendGoogleEvent("", "Radio", "Play most popular", "Click", context);

                                        break;
                                    case 3: //most liked autoplay

                                        mode = Enums.AutoPlayMode.MostLiked;
                                        // Most liked picks the sub-genre that holds the top-liked
                                        // station.
                                        subGenre = genre.GetSubGenreWithTopLikedStation();

                                        Utils.SendGoogleEvent("", "Radio", "Play most liked", "Click", context);

                                        break;
                                }

                                // A null here means the item id was not 1 to 3 or no sub-genre
                                // was found; the preloader is hidden again.
                                if(subGenre == null){
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((NewDrawerActivity) context).HideCenterPreloader();
                                        }
                                    });
                                    return;
                                }

                                // Called with the picked sub-genre's uid and name and the mode set
                                // by the switch.
                                UIManager.OpenStaionActivityWithPlayMode(context,
                                        subGenre.getUid(), subGenre.getName(), mode);
                            }
                        });
                        t.start();

                        // Returning false leaves the click unconsumed; the popup was already
                        // dismissed on the UI thread above.
                        return false;
                    }
                });
                popup.show();
            }
        });
        return convertView;
    }
}
