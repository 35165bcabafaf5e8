/*
 * Builds the rows of a navigation drawer list, one per menu title, each with an icon, a label and
 * a small marker image. The constructor loads every icon twice: once as is, and once as a separate
 * copy recolored blue. getView therefore only swaps cached drawables. getView picks the icon by
 * row position, turns row 6 into a blank spacer sized from the screen height, and then highlights
 * the one row that matches the layout resource ID passed in as the current screen. The icon
 * switch, isEnabled and the highlight switch all rely on the same fixed row numbering.
 */
package com.belbefen.music.playrv1.Adapters;

import androidx.core.content.res.ResourcesCompat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.R;

import java.util.ArrayList;
import java.util.Collections;

public class DrawerListAdapter extends BaseAdapter {
    /**
     * Filled from the constructor's title array; getCount returns its size, so the drawer has
     * exactly as many rows as titles given.
     */
    public ArrayList<String> menuTitles;
    /**
     * Layout resource ID of the screen now shown; getView compares it against known layouts to
     * decide which row, if any, is highlighted.
     */
    public int currentLayoutResID;
    /**
     * The blue is kept as a string for Utils.applyNewColor and parsed once into blueColor for
     * setTextColor.
     */
    public String blueColorString;
    public int blueColor;
    /**
     * Each white/blue pair holds the normal and highlighted icon for one row; the blue one is
     * derived from the white one in the constructor.
     */
    public Drawable whitePlaylists;
    public Drawable bluePlaylists;
    public Drawable whiteSearch;
    public Drawable blueSearch;
    public Drawable whiteExplore;
    public Drawable blueExplore;
    public Drawable whiteTrending;
    public Drawable blueTrending;
    public Drawable whiteAbout;
    public Drawable blueAbout;
    public Drawable whiteMyMusic;
    public Drawable blueMyMusic;
    public Drawable whiteRadio;
    public Drawable blueRadio;
    public LayoutInflater drawerInf;
    public Context context;
    
    public DrawerListAdapter(Context c, int currentLayout, String[] titles) {
        drawerInf = LayoutInflater.from(c);
        this.context = c;
        
        this.blueColorString = this.context.getString(R.string.base_blue_color);
        // Color.parseColor throws IllegalArgumentException when the string is not a color it
        // understands, so the base_blue_color resource must hold a value such as a #RRGGBB code.
        this.blueColor = Color.parseColor(blueColorString);
        this.currentLayoutResID = currentLayout;
        
        menuTitles = new ArrayList<>();
        Collections.addAll(menuTitles, titles);
        
        // нужно закэшировать иконки в пимите и в блю
        
        whitePlaylists = ResourcesCompat.getDrawable(c.getResources(), R.drawable.playlist, null);
        // Drawables loaded from one resource share their state, so newDrawable().mutate() gives
        // the blue copy its own state and recoloring it leaves the white icon as it was; this also
        // needs the resource to load non-null.
        bluePlaylists = whitePlaylists.getConstantState().newDrawable().mutate();
        Utils.applyNewColor(bluePlaylists, blueColorString);
        
        whiteSearch = ResourcesCompat.getDrawable(c.getResources(), R.drawable.search_gray, null);
        // Same copy-then-recolor step as for the playlist icon, repeated for each of the other
        // icons.
        blueSearch = whiteSearch.getConstantState().newDrawable().mutate();
        Utils.applyNewColor(blueSearch, blueColorString);
        
        whiteExplore = ResourcesCompat.getDrawable(c.getResources(), R.drawable.explore, null);
        blueExplore = whiteExplore.getConstantState().newDrawable().mutate();
        Utils.applyNewColor(blueExplore, blueColorString);
        
        whiteTrending = ResourcesCompat.getDrawable(c.getResources(), R.drawable.trending, null);
        blueTrending = whiteTrending.getConstantState().newDrawable().mutate();
        Utils.applyNewColor(blueTrending, blueColorString);
        
        whiteAbout = ResourcesCompat.getDrawable(c.getResources(), R.drawable.about, null);
        blueAbout = whiteAbout.getConstantState().newDrawable().mutate();
        Utils.applyNewColor(blueAbout, blueColorString);
        
        whiteMyMusic = ResourcesCompat.getDrawable(c.getResources(), R.drawable.my_music, null);
        blueMyMusic = whiteMyMusic.getConstantState().newDrawable().mutate();
        Utils.applyNewColor(blueMyMusic, blueColorString);
        
        whiteRadio = ResourcesCompat.getDrawable(c.getResources(), R.drawable.broadcast, null);
        blueRadio = whiteRadio.getConstantState().newDrawable().mutate();
        Utils.applyNewColor(blueRadio, blueColorString);
    }

    @Override
    public int getCount() {
        return menuTitles.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem returns null and getItemId returns 0 for every row, so callers can tell rows
        // apart only by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public boolean isEnabled(int position) {
        // Row 6 is the spacer built in getView; returning false keeps the list from treating it as
        // a selectable item.
        return ((position != 6));
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not used, so nothing from an
        // earlier position carries over; this is why the branches below only set values and never
        // reset them.
        LinearLayout drawerRowLay = (LinearLayout) drawerInf.inflate(R.layout.drawer_list_item, parent, false);
        
        ImageView selectedImageView = (ImageView) drawerRowLay.findViewById(R.id.drawer_select_icon);
        // Row 1 shows the new_icon badge until DataHolder.GetIsRadioNewUsed returns true for this
        // context; every other row starts with its marker hidden, and the highlight step below may
        // show it again.
        if (position == 1 && !DataHolder.GetIsRadioNewUsed(context)) {
            selectedImageView.setVisibility(View.VISIBLE);
            selectedImageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.new_icon, null));
        }
        else
            selectedImageView.setVisibility(View.INVISIBLE);

        TextView drawerTextView = (TextView) drawerRowLay.findViewById(R.id.drawer_text_view);
        ImageView drawerImageView = (ImageView) drawerRowLay.findViewById(R.id.drawer_image_view);
        
        drawerRowLay.setSelected(false);

        // Rows past the end of the title list keep the inflated layout's default text.
        if (menuTitles.size() > position)
            drawerTextView.setText(menuTitles.get(position));
        
        // определяем индекс, в зависимлости от него подставляем нужный текст и картинку
        switch(position) {
            case 0:
                drawerImageView.setImageDrawable(whiteTrending);
                break;
            case 2:
                drawerImageView.setImageDrawable(whiteExplore);
                break;
            case 3:
                drawerImageView.setImageDrawable(whitePlaylists);
                break;
            case 4:
                drawerImageView.setImageDrawable(whiteSearch);
                break;
            case 5:
                drawerImageView.setImageDrawable(whiteMyMusic);
                break;
            case 6:
                // The spacer gets no icon; its height is what is left of the screen after a 420 dp
                // block, a 147 dp block and the status bar. Example: a 1920 px screen with a 72 px
                // status bar, where the two dp sizes convert to 1260 and 441 px, gives 1920 - 1260
                // - 441 - 72 = 147 px.
                AbsListView.LayoutParams param = (AbsListView.LayoutParams) drawerRowLay.getLayoutParams();
                // The cast means the context must be an Activity whenever the list reaches row 6.
                int screen_height = Utils.GetScreenHeightOnPx(((Activity) context).getWindowManager());
                int status_bar_height = Utils.GetStatusBarHeight(context);
                int radio_card_height = (int) Utils.ConvertDpToPixel(420, context);
                int footer_height = (int) Utils.ConvertDpToPixel(147, context);
            
                param.height = screen_height - radio_card_height - footer_height - status_bar_height;
                // On short screens the result goes negative; clamping to 0 collapses the spacer
                // instead of setting a negative height.
                if (param.height < 0)
                    param.height = 0;
                drawerRowLay.setLayoutParams(param);
                break;
            case 7:
                drawerImageView.setImageDrawable(whiteAbout);
                break;
            case 1:
                drawerImageView.setImageDrawable(whiteRadio);
                break;
        }
        
        // делаем текс черным
        drawerTextView.setTextColor(Color.BLACK);
        
        // в зависимости от текущей вкладки мы должны красить тот инстанс, который включен в данную вкладку
        switch (currentLayoutResID) {
            // Only the row whose position matches the current layout is recolored blue and has its
            // marker shown. All other rows keep the white icon and the black text set above. A
            // layout not listed here leaves every row unhighlighted.
            case R.layout.trending_playlists:
                if (position==0) {
                    selectedImageView.setVisibility(View.VISIBLE);
                    
                    drawerImageView.setImageDrawable(blueTrending);
                    
                    drawerTextView.setTextColor(blueColor);
                }
                break;
            case R.layout.activity_explore:
                if (position==2) {
                    selectedImageView.setVisibility(View.VISIBLE);
                    
                    drawerImageView.setImageDrawable(blueExplore);
                    
                    drawerTextView.setTextColor(blueColor);
                }
                break;
            case R.layout.activity_play_lists:
                if (position==3) {
                    selectedImageView.setVisibility(View.VISIBLE);
                    
                    drawerImageView.setImageDrawable(bluePlaylists);
                    
                    drawerTextView.setTextColor(blueColor);
                }
                break;
            case R.layout.activity_search:
                if (position==4) {
                    selectedImageView.setVisibility(View.VISIBLE);
                    
                    drawerImageView.setImageDrawable(blueSearch);
                    
                    drawerTextView.setTextColor(blueColor);
                }
                break;
            case R.layout.activity_my_music:
                if (position==5) {
                    selectedImageView.setVisibility(View.VISIBLE);
                    
                    drawerImageView.setImageDrawable(blueMyMusic);
                    
                    drawerTextView.setTextColor(blueColor);
                }
                break;
            case R.layout.activity_about:
                if (position==7) {
                    selectedImageView.setVisibility(View.VISIBLE);
                    
                    drawerImageView.setImageDrawable(blueAbout);
                    
                    drawerTextView.setTextColor(blueColor);
                }
                break;
            case R.layout.activity_radio_genres:
                if (position==1) {
                    selectedImageView.setVisibility(View.VISIBLE);
                    // For the radio row the marker is switched to the select drawable, which
                    // replaces any new_icon badge set earlier. The other highlighted rows only
                    // make the marker visible without setting its image.
                    selectedImageView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.select, null));
                    
                    drawerImageView.setImageDrawable(blueRadio);
                    
                    drawerTextView.setTextColor(blueColor);
                }
                break;
        }
        return drawerRowLay;
    }
}
