/*
 * Shows system playlists from one of three sources, with native ads inserted through an ad
 * adapter. The sources are a category (trending by default), the liked playlists, or search
 * results. The loadData runnable runs on a worker thread and fills systemPlayLists according to
 * playlistFromType. On the UI thread it then shows an empty-state view or removes the title
 * header, and either builds the adapter and ad adapter or pushes the list into the existing
 * adapter. A search goes through loadPlaylistsData, which calls the search API, parses the
 * results, clears the adapter and reruns loadData. onResume reloads and registers a local
 * broadcast receiver that reloads again; onPause unregisters it.
 */
package com.belbefen.music.playrv1.Fragments;

import androidx.fragment.app.ListFragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.belbefen.music.playrv1.Adapters.SystemPlaylistAdapter;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.ApiParser;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.Category;
import com.belbefen.music.playrv1.Entities.SystemPlayList;
import com.belbefen.music.playrv1.Network.NetworkResultWithCode;
import com.belbefen.music.playrv1.Network.RequestMaker;
import com.belbefen.music.playrv1.NewDrawerActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.SearchActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;

public class SystemPlaylistsFragment extends ListFragment
{
    /**
     * Source for CATEGORY mode. When it is null in that mode, loadData falls back to the trending
     * category.
     */
    public Category category;
    public String uid;
    /**
     * Chooses the branch loadData takes. It is set by newInstance or by a UID extra in onCreate,
     * and loadData defaults it to CATEGORY when it is still null.
     */
    public Enums.SystemPlaylistFromType playlistFromType;
    /**
     * Looked up in the host activity's layout in onCreate; loadPlaylistsData reads the search term
     * from it.
     */
    public AutoCompleteTextView myAutoComplete;

    /**
     * Shared between worker threads and the UI thread. loadData, loadPlaylistsData and
     * ShowNoItemsToShow write it, and clicks read it by the row's position tag.
     */
    public List<SystemPlayList> systemPlayLists;
    /**
     * A null value makes the next loadData run build a fresh adapter and ad adapter; search and
     * ShowNoItemsToShow rely on this to rebuild the list.
     */
    public SystemPlaylistAdapter adapter;

    public MoPubAdAdapter mAdAdapter;
    /**
     * True only inside SearchActivity with a non-empty search advertiser id. It selects the search
     * ad id and suppresses the empty-state view.
     */
    public boolean isCustomAdEnabled = false;

    /**
     * Runs on a background thread, started from LoadData, ShowNoItemsToShow and loadPlaylistsData,
     * and hands all view work to the UI thread.
     */
    public Runnable loadData = new Runnable()
    {
        @Override
        public void run()
        {
            // The fragment may have detached before the thread started.
            if (getActivity() == null)
            {
                return;
            }

            // A fragment created without a source type shows the trending category.
            if(playlistFromType == null)
            {
                playlistFromType = Enums.SystemPlaylistFromType.CATEGORY;
                category = Category.SearchByType("TRENDING");
            }

            // Covers CATEGORY mode with no category set, for example when the UID extra matched no
            // category.
            if (category == null && playlistFromType == Enums.SystemPlaylistFromType.CATEGORY) {
                category = Category.SearchByType("TRENDING");
            }

            switch (playlistFromType)
            {
                case CATEGORY:
                    if (category != null)
                    {
                        // Mood and genre categories also send an analytics event naming the
                        // category; other category types send none.
                        systemPlayLists = category.getAllPlaylists(getActivity());

                        switch (category.getType())
                        {
                            case MOOD:
                                Utils.SendGoogleEvent("Genre or Mood List Click", "Mood " + category.getName(), "", "", getActivity());
                                break;

                            case GENRE:
                                Utils.SendGoogleEvent("Genre or Mood List Click", "Genre " + category.getName(), "", "", getActivity());
                                break;
                        }
                    }
                    else
                    {
                        systemPlayLists = new ArrayList<>();
                    }
                    break;

                case LIKE:
                    systemPlayLists = SystemPlayList.GetLikedPlaylists();
                    break;

                case SEARCH:
                    // The for-each loop gives no index, so i tracks the slot of each result being
                    // replaced.
                    int i = 0;
                    for (SystemPlayList systemPlayList : systemPlayLists)
                    {
                        // Each search result that is already stored is replaced in place by its
                        // stored copy, found by uid. Results with no stored copy stay as parsed.
                        SystemPlayList storedPlayList = SystemPlayList.FindByUID(systemPlayList.getUid());
                        if (storedPlayList != null)
                        {
                            systemPlayLists.set(i, storedPlayList);
                        }
                        i++;
                    }
                    break;
            }

            // Checked again because the fragment can detach while the branch above runs.
            if (getActivity() == null)
            {
                return;
            }

            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getActivity() != null) {
                        // An empty list gets the empty-state view, except in SearchActivity with
                        // custom ads. A non-empty list drops the title header if one was added.
                        if (systemPlayLists.size() == 0) {
                            if (getActivity().getClass().equals(SearchActivity.class) && isCustomAdEnabled) {
                                // Do nothing
                            } else {
                                Utils.AddNoItemsToShowView(getActivity(), getListView(), systemPlayLists.size() == 0);
                            }
                        } else {
                            if (getListView().getHeaderViewsCount() > 0) {
                                getListView().removeHeaderView(getListView().findViewById(R.id.playlist_title_layout));
                            }
                        }

                        // This branch is a first load or a forced rebuild. setListShown(true)
                        // undoes the setListShown(false) made when a search starts.
                        if (adapter == null) {
                            setListShown(true);
                            // The cast requires systemPlayLists to be an ArrayList at runtime, or
                            // it throws ClassCastException.
                            adapter = new SystemPlaylistAdapter(getActivity(), (ArrayList) systemPlayLists, playlistFromType, isCustomAdEnabled);

                            initMopubAdapter();
                            // Unlike the plain adapter path, the ad adapter is always the list
                            // adapter here, even when no ad id is configured and no ads load.
                            setListAdapter(mAdAdapter);

                            RequestParameters adParameters = new RequestParameters.Builder().build();

                            String playlistAdvertiserId = DataHolder.GetNativeAdvertiserId(getActivity());
                            String searchAdvertiserId = DataHolder.GetNativeSearchAdvertiserId(getActivity().getApplicationContext());

                            if (mAdAdapter != null) {
                                // The search ad id wins when custom ads are enabled; otherwise the
                                // playlist ad id is used if it is non-empty.
                                if (isCustomAdEnabled && !searchAdvertiserId.isEmpty()) {
                                    mAdAdapter.loadAds(searchAdvertiserId, adParameters);
                                } else if (!playlistAdvertiserId.isEmpty()) {
                                    mAdAdapter.loadAds(playlistAdvertiserId, adParameters);
                                }
                            }
                        } else {
                            adapter.notifyDataSetChanged(systemPlayLists);
                        }
                    }
                }
            });
        }
    };

    public OnFragmentInteractionListener mListener;

    public SystemPlaylistsFragment()
    {
        // Required empty public constructor
    }

    /**
     * Wraps the current adapter, so it must run after adapter is assigned; each rebuild creates a
     * new ad adapter.
     */
    private void initMopubAdapter() {
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_layout_playlist)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .addExtra("sponsoredtext", R.string.sponsored)
                .callToActionId(R.id.call_to_action_id)
                .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                .build();

        final MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning =
                MoPubNativeAdPositioning.serverPositioning();

        final MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(viewBinder);

        mAdAdapter = new MoPubAdAdapter(getActivity(), adapter, serverPositioning);
        mAdAdapter.registerAdRenderer(renderer);
    }

    public static SystemPlaylistsFragment newInstance(Enums.SystemPlaylistFromType playlistFromType) {
        SystemPlaylistsFragment fragment = new SystemPlaylistsFragment();
        fragment.playlistFromType = playlistFromType;
        return fragment;
    }

    /**
     * Starts loadData on a new thread from the UI thread. With resetScrollOnUI true the list also
     * jumps to its first row. An OutOfMemoryError from starting the thread is caught and only
     * printed.
     */
    public void LoadData(final boolean resetScrollOnUI)
    {
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                try
                {
                    new Thread(loadData).start();
                    if (resetScrollOnUI)
                    {
                        getListView().setSelectionFromTop(0, 0);
                    }
                }
                catch (OutOfMemoryError e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Clears the list and the adapter, then reruns loadData so a new adapter is built. In SEARCH
     * mode the empty list stays empty and the empty-state view appears, while CATEGORY and LIKE
     * modes refill the list.
     */
    public void ShowNoItemsToShow()
    {
        if (getActivity() == null)
        {
            return;
        }
        systemPlayLists = new ArrayList<>();
        adapter = null;
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new Thread(loadData).start();
            }
        });
    }

    /**
     * The host context must implement OnFragmentInteractionListener, or attaching throws. Clicks
     * are handled only while a listener is set.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            mListener = (OnFragmentInteractionListener) context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        myAutoComplete = getActivity().findViewById(R.id.action_bar_auto_complete_view);

        systemPlayLists = new ArrayList<SystemPlayList>();
        // A UID extra forces CATEGORY mode with the category of that uid, overriding any type set
        // by newInstance.
        if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getString("UID") != null)
        {
            uid = getActivity().getIntent().getExtras().getString("UID");
            category = Category.GetCategoryByUid(uid);
            playlistFromType = Enums.SystemPlaylistFromType.CATEGORY;

        }
        String searchAdvertiserId = DataHolder.GetNativeSearchAdvertiserId(getActivity().getApplicationContext());
        // Custom ads need both the search screen and a configured search ad id.
        isCustomAdEnabled = getActivity().getClass().equals(SearchActivity.class) && !searchAdvertiserId.isEmpty();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the adapter's image cache and releases the ad adapter.
        if (adapter != null) {
            adapter.ClearImagesCache();
        }

        if (mAdAdapter != null) {
            mAdAdapter.destroy();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        if (null != mListener) {
            // Rows tagged "ad" carry a search term and start the ringtone action. Any other row
            // uses its position_pl tag, which must hold an Integer, as an index into
            // systemPlayLists.
            String holderType = v.getTag(R.string.holder_type) != null ? v.getTag(R.string.holder_type).toString() : "";
            switch (holderType) {
                case "ad":
                    String searchTerm = v.getTag(R.string.holder_search_term).toString();
                    UIManager.GetThisRingtoneAction(searchTerm, getActivity());
                    break;
                default:
                    SystemPlayList selectedItem = null;
                    if (v.getTag(R.string.position_pl) != null) {
                        int pos = ((Integer) v.getTag(R.string.position_pl));
                        selectedItem = systemPlayLists.get(pos);
                    }
                    if (selectedItem != null) {
                        // If the selected playlist is not stored yet, it and its PlayList are
                        // saved, then reloaded by its uid so a stored id can be opened.
                        SystemPlayList systemPlayList = SystemPlayList.FindByUID(selectedItem.getUid());
                        if (systemPlayList == null) {

                            selectedItem.save();
                            selectedItem.getPlayList().save();

                            systemPlayList = SystemPlayList.FindByUID(selectedItem.getUid());
                        }
                        // Any exception from showing the preloader is caught and printed, so
                        // opening the playlist still goes ahead.
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((NewDrawerActivity) getActivity()).ShowCenterPreloader();
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // LIKE and SEARCH modes use fixed titles; other modes reuse the current
                        // action bar title.
                        String title = "";
                        switch (playlistFromType) {
                            case LIKE:
                                title = getString(R.string.PlayListPageTitle_LikedPlaylists);
                                break;
                            case SEARCH:
                                title = getString(R.string.Button_Search);
                                break;
                            default:
                                title = ((NewDrawerActivity) getActivity()).getSupportActionBar().getTitle().toString();
                        }

                        // Opens the tracks screen with the stored playlist's id, which is why the
                        // playlist is saved above when it is new.
                        UIManager.OpenSystemTracksActivity(getActivity(), systemPlayList.getId(), title);
                    } else {
                        // Reached when the tapped row has no position tag.
                        Utils.ShowToastMessage(getActivity(), getActivity().getResources().getString(R.string.ToastPrompt_SoundCloudServerError));
                    }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceivers();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on every resume, keeping the scroll position.
        LoadData(false);
        registerReceivers();

        // close soft input keyboard on list scroll
        if (getActivity().getClass().equals(SearchActivity.class)) {
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }

                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            });
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    public void StartSearch()
    {
        // Runs the search on a new thread, because it makes a blocking network call.
        new Thread(loadPlaylistsData).start();
    }
    /**
     * Last term sent to the API. It is cleared on failure so that the same term can be retried.
     */
    public String lastTermPlaylists = "";

    public Runnable loadPlaylistsData = new Runnable()
    {
        @Override
        public void run()
        {
            Activity activity = getActivity();
            if (activity != null)
            {
                String term = myAutoComplete.getText().toString().trim();

                // Repeat searches are skipped ignoring case and outer spaces: after "rock", typing
                // "Rock " trims to "Rock", compares equal in lower case, and returns without a
                // request.
                if (term.toLowerCase().equals(lastTermPlaylists.toLowerCase()))
                {
                    return;
                }

                // Recorded before the request, so a second call with the same term while this one
                // runs is skipped.
                lastTermPlaylists = term;

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        // Hides the list until loadData rebuilds the adapter and calls
                        // setListShown(true).
                        setListShown(false);
                    }
                });


                DataHolder.SaveLastSearchedTerm(term, getActivity());

                String url = null;

                String encodedQuery;
                try {
                    // Spaces and symbols are escaped for the query string; for example "hip hop"
                    // becomes "hip+hop", giving a url that ends in me/search?term=hip+hop.
                    encodedQuery = URLEncoder.encode(term, "UTF8");
                    url = UrlHelper.getApiRoot(getActivity()) + "me/search" + "?term=" + encodedQuery;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                NetworkResultWithCode networkResultWithCode = null;
                String result = "";
                try {
                    // Blocks this worker thread. Timeouts and JSON parse errors are caught below
                    // and lead to the same recovery as a non-200 status.
                    networkResultWithCode = RequestMaker.makeServiceCallWithStatus(url, Enums.Verbs.GET, null, activity);

                    int resultCode = networkResultWithCode.getCode();

                    // Any status other than 200 ends the run with the empty list shown, and the same
                    // term can be searched again.
                    switch (resultCode)
                    {
                        case 200:
                            break;
                        default:
                            clearLastSearchedTerm();
                            ShowNoItemsToShow();
                            return;
                    }

                    result = networkResultWithCode.getMessage();

                    // The response body must be a JSON array; its parsed playlists replace the
                    // current list.
                    systemPlayLists = ApiParser.ParseSystemSearchPlaylist(new JSONArray(result));

                    if (systemPlayLists.size() > 0) {
                        // Only searches that found playlists are added to the history.
                        Utils.SaveHistory(term);
                    }

                    // Forces loadData to build a new adapter and ad adapter for the results.
                    adapter = null;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // loadData keeps these results only in SEARCH mode; CATEGORY and LIKE
                            // modes replace them with their own lists.
                            new Thread(loadData).start();
                        }
                    });


                } catch (TimeoutException | JSONException e) {
                    e.printStackTrace();
                    clearLastSearchedTerm();
                    ShowNoItemsToShow();
                }
            }
        }
    };

    public void clearLastSearchedTerm() {
        lastTermPlaylists = "";
    }

    public interface OnFragmentInteractionListener
    {
        void onFragmentInteraction(String id);
    }

    /**
     * Reloads the list, without resetting scroll, whenever a playlist counter change is broadcast
     * locally. It is registered only between onResume and onPause.
     */
    public BroadcastReceiver refresh_data = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LoadData(false);
        }
    };

    private void registerReceivers()
    {
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refresh_data, new IntentFilter("change_playlists_counter_occured"));
    }

    private void unregisterReceivers()
    {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refresh_data);
    }
}
