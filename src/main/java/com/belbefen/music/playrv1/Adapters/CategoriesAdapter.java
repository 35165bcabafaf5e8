/*
 * Shows music categories as rows with an image, name and playlist count. Each row has a popup menu
 * that starts a system playlist of that category: a random one, the most popular or the most
 * liked. A menu pick shows a preloader on the UI thread. A background thread then loads and picks
 * a playlist, starts playback and opens its tracks screen, or hides the preloader when no playlist
 * was picked. The context must be a NewDrawerActivity, since the menu code casts it to one.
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

import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.Category;
import com.belbefen.music.playrv1.Entities.SystemPlayList;
import com.belbefen.music.playrv1.NewDrawerActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CategoriesAdapter extends BaseAdapter{

	public ArrayList<Category> categories;
	public LayoutInflater categoryInf;
	public Context context;
    /**
     * A single loader is shared by all rows; ClearImageLoaderCache empties its cache.
     */
    public ImageLoader imageLoader;

    public CategoriesAdapter(Context context, ArrayList<Category> categories) {
		this.categories = categories;
		this.categoryInf= LayoutInflater.from(context);
		this.context = context;

        imageLoader = new ImageLoader(context);
	}

    public void ClearImageLoaderCache() {
        imageLoader.clearCache();
    }

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the category's own id.
		return categories.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Category category = categories.get(position);

        // The image URL is the API root followed by the category's relative image path.
        String imagePath = UrlHelper.getApiRoot(context) + category.getImage();

		View categoryLay = convertView;
		if (categoryLay == null) {
			categoryLay = categoryInf.inflate(R.layout.category_row_item, parent, false);

            if (context != null) {
                try {
                    TypedValue attribute = new TypedValue();
                    context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, attribute, true);
                    categoryLay.setBackgroundResource(attribute.resourceId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

		}

        // Final copy so the anonymous click listener can reach the row's context.
        final View finalCategoryView = categoryLay;

		ImageView categoryImage = (ImageView)categoryLay.findViewById(R.id.category_image);
        // Runs on every bind, including recycled rows, so a reused ImageView is pointed at this
        // category's image.
        imageLoader.DisplayImage(imagePath, categoryImage);

        ImageView popupBtn = (ImageView)categoryLay.findViewById(R.id.category_row_item_button);
        popupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final PopupMenu popup = new PopupMenu(finalCategoryView.getContext(), view);
                MenuInflater menuInflater = popup.getMenuInflater();

                // Item ids 1 to 3 are what the worker's switch matches; a click with any other id
                // leaves selectPlaylist null and only hides the preloader.
                popup.getMenu().add(1, 1, 1, R.string.GenreOption_PlayRandom);
                popup.getMenu().add(1, 2, 2, R.string.GenreOption_PlayMostPopular);
                popup.getMenu().add(1, 3, 3, R.string.GenreOption_PlayMostLiked);

                menuInflater.inflate(R.menu.menu_player_row, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((NewDrawerActivity) context).ShowCenterPreloader();
                                popup.dismiss();
                            }
                        });

                        // Loading and choosing the playlist runs on a new thread so the UI thread
                        // is not blocked; getAllPlaylists runs for every choice, though only the
                        // random case uses its result.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                List<SystemPlayList> playlists = category.getAllPlaylists(context);

                                SystemPlayList selectPlaylist = null;
                                switch (item.getItemId()) {
                                    case 1:
                                        int count = playlists.size();
                                        if (count != 0) {
                                            // nextInt(count) gives 0 to count minus 1. For
                                            // example, with 5 playlists the index is 0 to 4; with
                                            // 0 playlists nothing is picked.
                                            int rand = new Random().nextInt(count);
                                            selectPlaylist = playlists.get(rand);
                                            Utils.SendGoogleEvent("", "Explore", "Play random", "Click", context);
                                        }
                                        break;
                                    case 2:
                                        selectPlaylist = SystemPlayList.GetMostPopular(category.getUid());
                                        Utils.SendGoogleEvent("", "Explore", "Play most popular", "Click", context);
                                        break;
                                    case 3:
                                        selectPlaylist = SystemPlayList.GetMostLiked(category.getUid());
                                        Utils.SendGoogleEvent("", "Explore", "Play most liked", "Click", context);
                                        break;
                                }
                                // The most popular and most liked lookups may return null, in
                                // which case nothing starts and the preloader is hidden again.
                                if (selectPlaylist != null) {
                                    // Playback start and opening the tracks screen are called from
                                    // the worker thread, with the category name passed along as
                                    // the screen's title text.
                                    selectPlaylist.StartPlayPlaylist(false);
                                    UIManager.OpenSystemTracksActivity(context, selectPlaylist.getId(), category.getName());
                                } else {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((NewDrawerActivity) context).HideCenterPreloader();
                                        }
                                    });
                                }
                            }
                        }).start();

                        // Returning false reports the menu click as not consumed.
                        return false;
                    }
                });

                popup.show();
            }
        });

		TextView categoryName = (TextView)categoryLay.findViewById(R.id.category_name);
		categoryName.setText(category.getName());

        TextView playlistCountView = (TextView) categoryLay.findViewById(R.id.category_playlists_counter_view);
        // The label resource and the category total are joined with one space, for example the
        // label, a space, then 12.
        playlistCountView.setText(context.getString(R.string.GenreOption_TotalPlaylists) + " " +
                String.valueOf(category.getTotal()));

		return categoryLay;
	}
}
