/*
 * Binds autocomplete suggestion strings into rows of a custom layout, each row showing one string
 * on the theme's press-highlight background.
 */
package com.belbefen.music.playrv1.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbefen.music.playrv1.R;

/**
 *
 * Adapter for autocomplete row items
 *
 */
public class AutocompleteTableAdapter extends ArrayAdapter {
	public Drawable aboutIcon;
	public LayoutInflater tableListInf;
    public Context mContext;
	//row items
	public String[] items;

	public AutocompleteTableAdapter(Context context, int textViewResourceId, String[] items) {
		super(context, textViewResourceId, items);
		this.tableListInf = LayoutInflater.from(context);
        mContext = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so rows are never
		// recycled.
		LinearLayout outerView =
                (LinearLayout)tableListInf.inflate(R.layout.autocomplete_list_item, parent, false);

        // The theme's selectableItemBackground gives the row press feedback; if resolving it
        // throws, the trace is printed and the row keeps its default background.
        if (mContext != null) {
            try {
                TypedValue attribute = new TypedValue();
                mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, attribute, true);
                outerView.setBackgroundResource(attribute.resourceId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

		TextView itemView = (TextView)outerView.findViewById(R.id.text_item_id);
		// The row shows the adapter's item at position, which is the filtered list once the box has
		// filtered it.
		itemView.setText((String) getItem(position));
		return outerView;
	}
}
