// Stand-in for the MoPub native ads SDK (com.mopub.nativeads.MoPubAdAdapter): wraps the app's
// list adapter and, since native ads never fill, shows its rows unchanged at the same positions.
package com.mopub.nativeads;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public class MoPubAdAdapter extends BaseAdapter {

    private final Adapter original;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };
    private boolean observing;

    public MoPubAdAdapter(Activity activity, Adapter original,
                          MoPubNativeAdPositioning.MoPubServerPositioning positioning) {
        this.original = original;
        original.registerDataSetObserver(observer);
        observing = true;
    }

    public void registerAdRenderer(MoPubStaticNativeAdRenderer renderer) {
    }

    /** Asks for ads; none ever fill, so the rows stay as they are. */
    public void loadAds(String adUnitId, RequestParameters requestParameters) {
    }

    /** No ad rows are ever inserted, so a content position stays where it is. */
    public int getAdjustedPosition(int originalPosition) {
        return originalPosition;
    }

    public void destroy() {
        if (observing) {
            original.unregisterDataSetObserver(observer);
            observing = false;
        }
    }

    @Override
    public int getCount() {
        return original.getCount();
    }

    @Override
    public Object getItem(int position) {
        return original.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return original.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return original.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return original.getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        return original.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return original.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        return original.isEmpty();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return !(original instanceof ListAdapter) || ((ListAdapter) original).areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return !(original instanceof ListAdapter) || ((ListAdapter) original).isEnabled(position);
    }
}
