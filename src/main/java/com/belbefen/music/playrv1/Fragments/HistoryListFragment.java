/*
 * Shows the saved search history as a list that the host activity can add to or remove from
 * history_layout, and reports a tapped entry's text back to that host. The host must implement
 * OnHistoryClick: onAttach casts the context to it, and the click handler calls it. The list is
 * rebuilt from Utils.GetHistory on every resume and after clearHistory deletes each stored
 * SearchHistoryItem. historyItems is the same list given to the adapter, so a clicked position
 * picks out the entry shown in that row.
 */
package com.belbefen.music.playrv1.Fragments;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.orm.SugarRecord;

import com.belbefen.music.playrv1.Adapters.HistoryListAdapter;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.SearchHistoryItem;
import com.belbefen.music.playrv1.R;

import java.util.Iterator;
import java.util.List;

public class HistoryListFragment extends ListFragment {
    //Variables ---------------------------------------------------------------------------------------------------------------------------

    public OnHistoryClick mListener;
    /**
     * Replaced on every reload, so it always matches the rows the adapter currently shows.
     */
    public List<SearchHistoryItem> historyItems;

    //Constructors ------------------------------------------------------------------------------------------------------------------------
    public HistoryListFragment() {
    }

    public static HistoryListFragment newInstance() {

        HistoryListFragment fragment = new HistoryListFragment();

        return fragment;
    }

    //Private Methods ---------------------------------------------------------------------------------------------------------------------
    private void setHistoryListViewAdapter() {
        // A new adapter is built around the freshly read list rather than updating the old one.
        historyItems = Utils.GetHistory();
        HistoryListAdapter adapter = new HistoryListAdapter(historyItems, getActivity());
        setListAdapter(adapter);
    }

    //Public Methods ----------------------------------------------------------------------------------------------------------------------
    public void HideHistoryFragment(FragmentActivity activity) {
        // Skipped when the fragment is not attached, so a remove is never queued for a fragment
        // that is not there; commitAllowingStateLoss lets the transaction go through even after
        // the activity has saved its state.
        if (isAdded()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commitAllowingStateLoss();
        }
    }

    public void ShowHistoryFragment(FragmentActivity activity) {
        // Skipped when already added, so repeated calls never add this instance to history_layout
        // twice.
        if (!isAdded()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(R.id.history_layout, this);
            ft.commitAllowingStateLoss();
        }
    }

    public void clearHistory() {
        // Every stored record is loaded and deleted one at a time; the adapter is then rebuilt so
        // the list shows the now empty history.
        Iterator<SearchHistoryItem> items = SugarRecord.listAll(SearchHistoryItem.class).iterator();

        while (items.hasNext()) {
            SearchHistoryItem item = items.next();
            item.delete();
        }

        setHistoryListViewAdapter();
    }

    //Lifecycle Methods -------------------------------------------------------------------------------------------------------------------
    public interface OnHistoryClick {
        void onHistoryClick(String text);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement OnHistoryClick fails here, and the rethrown exception
            // includes the context's description.
            mListener = (OnHistoryClick) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The tapped entry's text goes to the host first, and only then does the fragment remove
        // itself.
        mListener.onHistoryClick(historyItems.get(position).getText());
        HideHistoryFragment(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        //set list view background color
        getListView().setBackgroundColor(Color.WHITE);
        // Rebuilt on each resume so entries saved while the fragment was paused appear.
        setHistoryListViewAdapter();
    }
}
