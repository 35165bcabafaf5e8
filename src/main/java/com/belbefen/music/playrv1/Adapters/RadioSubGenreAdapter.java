/*
 * Binds a list of ShoutCastGenre entries to list rows. Each row shows the genre name, a station
 * count label and an image loaded through ImageLoader. Each row also gets an overflow button that
 * opens a popup of play modes. Choosing a mode shows a preloader on the UI thread, then a
 * background thread maps the menu id to an AutoPlayMode, sends an analytics event and opens the
 * station screen for that genre. The context is cast to Activity and to NewDrawerActivity inside
 * the menu handler, so it must be a NewDrawerActivity.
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
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.ShoutCastGenre;
import com.belbefen.music.playrv1.NewDrawerActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.lazylist.ImageLoader;

import java.util.List;

public class RadioSubGenreAdapter extends BaseAdapter {


    public List<ShoutCastGenre> subgenres;
    public LayoutInflater radioSubGenreInf;
    public Context  context;
    public  ImageLoader imageLoader;

    /**
     * The inflater and ImageLoader are built once from the given context and reused for every row.
     */
    public RadioSubGenreAdapter(Context context, List<ShoutCastGenre> subgenres) {
        this.subgenres=subgenres;
        radioSubGenreInf=LayoutInflater.from(context);
        this.context = context;
        imageLoader=new ImageLoader(this.context);
    }

    /**
     * Swaps in the new list reference and redraws; getCount and getView read this field directly,
     * so later changes to the passed list show up too.
     */
    public void NotifyDataSetChanged(List<ShoutCastGenre> subgenres) {
        this.subgenres = subgenres;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return subgenres.size();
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
        View view=convertView;
        ShoutCastGenre genre=subgenres.get(position);
        // Only freshly inflated views get the theme's selectable background; recycled views keep
        // theirs, while the text, image, tag and click listener below are rebound on every call.
        if(view==null) {
            //Inflating our view
            view=radioSubGenreInf.inflate(R.layout.subgenre_row_item,parent,false);
            if (context!=null) {
                try {
                    TypedValue outValue = new TypedValue();
                    // With resolveRefs true, resourceId holds the drawable behind the theme
                    // attribute; any exception is printed and the row keeps its layout background.
                    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    view.setBackgroundResource(outValue.resourceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // A final copy so the anonymous listener can reach the row's context when building the
        // popup.
        final View radioGenreLay = view;
        // The tag keyed by a string resource id holds the row's current position, which changes
        // each time the view is recycled.
        view.setTag(R.string.position_subgenre,position);
        //Initializing our TextView and putting genre name on it
        TextView radioGenreNameView =(TextView)view.findViewById(R.id.radio_genre_name);
        radioGenreNameView.setText(genre.getName());
        TextView radioGenreStaionsCounterView=(TextView)view.findViewById(R.id.radio_stations_counter_view);
        // The label resource is followed by a space and the count, so a genre with 42 stations
        // shows the label then "42".
        String totalStationsText = context.getString(R.string.RadioGenreOption_TotalStations) + " " + String.valueOf(genre.getTotalStations());
        radioGenreStaionsCounterView.setText(totalStationsText);
        ImageView radioGenreImageView =(ImageView)view.findViewById(R.id.radio_gennre_image);
        imageLoader.DisplayImage(genre.getImage(),radioGenreImageView);

        // A new listener replaces the previous one on every bind, so the popup always acts on the
        // genre at this position rather than the one a recycled view showed before.
        view.findViewById(R.id.category_row_item_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view) {

                PopupMenu popup = new PopupMenu(radioGenreLay.getContext(), view);
                MenuInflater inflater = popup.getMenuInflater();
                // Three items with ids 1 to 3 in group 1 are added first, and the menu resource
                // inflated below appends its own items after them.
                popup.getMenu().add(1,1,1,R.string.GenreOption_PlayRandom);
                popup.getMenu().add(1,2,2,R.string.GenreOption_PlayMostPopular);
                popup.getMenu().add(1,3,3,R.string.GenreOption_PlayMostLiked);
                inflater.inflate(R.menu.menu_player_row, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {

                        ((Activity) RadioSubGenreAdapter.this.context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((NewDrawerActivity) RadioSubGenreAdapter.this.context).ShowCenterPreloader();
                                popup.dismiss();
                            }
                        });
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // Stays Regular when the clicked item's id is not 1, 2 or 3, such
                                // as any item from the inflated menu resource.
                                Enums.AutoPlayMode autoPlayMode = Enums.AutoPlayMode.Regular;
                                switch (item.getItemId()) {
                                    case 1:
                                        autoPlayMode = Enums.AutoPlayMode.Random;
                                        Utils.SendGoogleEvent("", "Radio", "Play random", "Click", RadioSubGenreAdapter.this.context);
                                        break;
                                    case 2:
                                        autoPlayMode = Enums.AutoPlayMode.MostViewed;
                                        Utils.SendGoogleEvent("", "Radio", "Play most popular", "Click", RadioSubGenreAdapter.this.context);
                                        break;
                                    case 3:
                                        autoPlayMode = Enums.AutoPlayMode.MostLiked;
                                        Utils.SendGoogleEvent("", "Radio", "Play most liked", "Click", RadioSubGenreAdapter.this.context);
                                        break;
                                }

                                // Opens the station screen for this genre's uid and name with the
                                // chosen mode, called from the background thread.
                                UIManager.OpenStaionActivityWithPlayMode(RadioSubGenreAdapter.this.context, genre.getUid(), genre.getName(), autoPlayMode);
                            }
                        }).start();

                        // Returning false reports the click as not consumed.
                        return false;
                    }
                });

                popup.show();

            }

        });


        return view;
    }

}
