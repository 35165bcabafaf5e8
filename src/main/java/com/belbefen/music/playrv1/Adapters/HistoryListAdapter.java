/*
 * Shows search history entries as rows with their text and a delete button. Tapping delete calls
 * delete() on the entry and drops it from the in-memory list; clearAll empties what the adapter
 * shows. Each change ends with notifyDataSetChanged so the attached list redraws.
 */
package com.belbefen.music.playrv1.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belbefen.music.playrv1.Entities.SearchHistoryItem;
import com.belbefen.music.playrv1.R;

import java.util.ArrayList;
import java.util.List;

//the adapter
public class HistoryListAdapter extends BaseAdapter implements ListAdapter {
    //the list values in the List of type item
    public List<SearchHistoryItem> items;
    
    public Context context;
    
    /**
     * Holds this adapter so the click listener created in getView can call notifyDataSetChanged on
     * it.
     */
    public HistoryListAdapter me;
    
    public HistoryListAdapter(List<SearchHistoryItem> list, Context context) {
        this.items = list;
        this.context = context;
        me = this;
    }
    
    /**
     * Swaps in a new empty list rather than clearing the old one, so the list passed to the
     * constructor keeps its entries; only the adapter stops showing them.
     */
    public void clearAll(){
        items = new ArrayList<>();
        me.notifyDataSetChanged();
    }
        
    
    @Override
    public int getCount() {
        return items.size();
    }
    
    @Override
    public Object getItem(int pos) {
        return items.get(pos);
    }
    
    @Override
    public long getItemId(int pos) {
        return 0;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses a recycled row when one is given and inflates history_list_item only for a new
        // one.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.history_list_item, null);
        }
        
        if (items != null) {
            if (position > items.size()+1) {
                return view;
            }
            final SearchHistoryItem item = items.get(position);

            TextView listItemText = (TextView) view.findViewById(R.id.history_search_textview);
            listItemText.setText(item.getText());

            ImageView deleteButton = (ImageView) view.findViewById(R.id.history_delete_button);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The entry is deleted first, then removed from items only if the position
                    // fixed when this row was bound still lies inside the list.
                    item.delete();
                    if(position < items.size()){
                        items.remove(position);
                        me.notifyDataSetChanged();
                    }
                }
            });
        }
        
        return view;
    }
}
