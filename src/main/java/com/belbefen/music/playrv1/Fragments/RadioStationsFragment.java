/*
 * Shows a list of radio stations in one of four modes set when the fragment is created: one
 * genre's stations, trending stations, liked stations, or search results. Stations are read from
 * the local Sugar database first. When a genre has none stored, a background thread downloads
 * them, merges them into the database and then reads them back. Each data path ends in
 * setListAdapterWithData, which on the UI thread builds the station adapter wrapped in a MoPub ad
 * adapter the first time and only refreshes it afterwards, then handles auto-play and scrolling.
 * The shared stations field is reassigned from worker threads and from the UI thread, and local
 * broadcasts registered between onResume and onPause trigger list refreshes.
 */
package com.belbefen.music.playrv1.Fragments;

import androidx.fragment.app.ListFragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.orm.SugarRecord;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.belbefen.music.playrv1.Adapters.RadioStationsAdapter;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.CallableActions.ServerStationsSearchCallable;
import com.belbefen.music.playrv1.CallableActions.ShoutcastStationsSearchCallable;
import com.belbefen.music.playrv1.Common.ApiParser;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.ShoutCastGenre;
import com.belbefen.music.playrv1.Entities.ShoutcastGenreStation;
import com.belbefen.music.playrv1.Entities.ShoutcastStation;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Network.NetworkResultWithCode;
import com.belbefen.music.playrv1.Network.RequestMaker;
import com.belbefen.music.playrv1.NewDrawerActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Runnable.StartPlayStationRunnable;
import com.belbefen.music.playrv1.SearchActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioStationsFragment extends ListFragment {

    /**
     * Title of the list. It is passed to StartPlayStationRunnable as the playlist name and
     * compared with the playing playlist's name in scrollToPosition.
     */
    public String radioGenreParentName = "";
    /**
     * Loaders replace the whole list rather than editing it. Click handlers and auto-play read it
     * by index.
     */
    public List<ShoutcastStation> stations;
    public RadioStationsAdapter stationsAdapter;
    /**
     * Becomes the ListView's adapter and wraps stationsAdapter, so ListView positions also count
     * inserted ad rows.
     */
    public MoPubAdAdapter mAdAdapter;
    /**
     * Selects the data source in FillDataSourceByType. TRENDING also sets the trending flag in the
     * genre queries.
     */
    public Enums.StationsType type = Enums.StationsType.REGULAR;
    /**
     * Search input looked up in the host activity's layout in onCreate. The search runnable reads
     * its text.
     */
    public AutoCompleteTextView myAutoComplete;

    /**
     * Downloads one genre's stations, stores them through MergeStationsWithDB, then shows them
     * after reading them back from the database on the UI thread.
     */
    public class LoadStationsThread implements Runnable {

        public String subgenreUid;

        public LoadStationsThread(String subgenreUid) {
            this.subgenreUid = subgenreUid;
        }

        @Override
        public void run() {
            // The genre uid is appended directly to the stations path, with no separator added
            // here.
            String url = UrlHelper.getShoutcastStationsPath(getContext()) + subgenreUid;

            try {

                NetworkResultWithCode results = RequestMaker.makeServiceCallWithStatus(url, Enums.Verbs.GET, null, getContext());
                // Any status other than 200 returns without touching the list or the database.
                if (results.getCode() != 200) {
                    return;
                }

                String response = results.getMessage();

                JSONObject object = new JSONObject(response);

                JSONArray stationsArray = object.getJSONArray("Stations");
                // This parsed list is used only for the merge; the UI step below replaces it with
                // the database copy.
                stations = ApiParser.ParseStations(stationsArray);

                MergeStationsWithDB(stations, subgenreUid);

                // The fragment may have been detached while the request ran, so nothing is posted
                // then.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Reading back from the database makes the list show stored rows,
                        // including stations that were already in the database, in the query's
                        // order.
                        stations = ShoutcastStation.GetStationsByGenreUid(subgenreUid, type == Enums.StationsType.TRENDING);
                        setListAdapterWithData();
                    }
                });
            } catch (TimeoutException e) {
                // Timeouts and malformed JSON are only logged, and the list stays as it was.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only inside SearchActivity when a search advertiser id is stored. It decides which ad
     * unit is loaded and is passed to RadioStationsAdapter.
     */
    public boolean isCustomAdEnabled = false;
    /**
     * Auto-play choice taken from the intent. startPlayByPlayMode sets it to Used after its first
     * run.
     */
    public Enums.AutoPlayMode mode = Enums.AutoPlayMode.Regular;
    /**
     * Set only in onCreate and cleared in onPause and in scrollToPosition, so scrolling to the
     * playing station happens at most once per creation.
     */
    public boolean scrollToPosition = false;
    /**
     * One-shot request to jump to the first row. Search sets it, and setListAdapterWithData
     * consumes it.
     */
    public boolean scrollToTop = false;

    /**
     * Kept so that onPause can cancel the repeating trending refresh.
     */
    public Handler refreshMetadataHandler = null;

    /**
     * Redraws the current rows without reloading data. Before the adapter exists it does nothing.
     */
    public BroadcastReceiver playStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (stationsAdapter != null) {
                stationsAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Reloads the whole list from its source for the current type.
     */
    public BroadcastReceiver dataSourceChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FillDataSourceByType();
        }
    };

    /**
     * Last term actually searched. Repeats of it are skipped until clearLastSearchedTerm resets
     * it.
     */
    public String lastSearchedTerm = "";

    public RadioStationsFragment() {
    }

    public static RadioStationsFragment newInstance(Enums.StationsType type) {
        RadioStationsFragment stationsFragment = new RadioStationsFragment();

        stationsFragment.type = type;

        return stationsFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stations = new ArrayList<>();

        // Custom ads need both the search activity and a non-empty search advertiser id.
        String advertiserID = DataHolder.GetNativeSearchAdvertiserId(getActivity().getApplicationContext());
        isCustomAdEnabled = getActivity().getClass().equals(SearchActivity.class) && !advertiserID.isEmpty();

        // The view belongs to the activity's action bar, not to this fragment's layout.
        myAutoComplete = (AutoCompleteTextView) getActivity().findViewById(R.id.action_bar_auto_complete_view);

        scrollToPosition = true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (stationsAdapter != null) {
            // Image cache and ad adapter are released together with the fragment.
            stationsAdapter.ClearImagesCache();
        }

        if (mAdAdapter != null) {
            mAdAdapter.destroy();
        }
    }

    /**
     * Rows are tagged with their holder type. A station row also carries its index in stations,
     * because ListView positions include ad rows.
     */
    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {

        super.onListItemClick(l, v, position, id);

        // An untagged row leaves the type as an empty string, which matches no case, so the click
        // does nothing.
        String holderType = "";
        if (v.getTag(R.string.holder_type) != null) {
            holderType = v.getTag(R.string.holder_type).toString();
        }

        switch (holderType) {

            case "station": {
                final int realPosition = Integer.parseInt(v.getTag(R.string.position_st).toString());
                ShoutcastStation station = stations.get(realPosition);

                // The callback runs after playback starts and adds one to the station's stored
                // view count, then refreshes the rows.
                StartPlayStationRunnable runnable = new StartPlayStationRunnable(station, radioGenreParentName, getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        ShoutcastStation theStation = stations.get(realPosition);
                        theStation.setViews(theStation.getViews() + 1);
                        theStation.save();

                        notifyDataSetChangedOnMainThread();
                    }
                });

                // Starting playback is done off the UI thread.
                new Thread(runnable).start();
                break;
            }

            case "ad":
                // Ad rows carry a search term tag that is handed to UIManager.
                UIManager.GetThisRingtoneAction(v.getTag(R.string.holder_search_term).toString(), getActivity());

                break;
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // After a pause the list no longer scrolls itself to the playing station.
        scrollToPosition = false;
        if (refreshMetadataHandler != null) {
            // Stops the 30-second trending refresh loop, and onResume starts a new one.
            refreshMetadataHandler.removeCallbacksAndMessages(null);
        }

        // Receivers are active only while the fragment is resumed.
        unregisterReceivers();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Each resume reloads the data for the current type.
        FillDataSourceByType();

        if (type == Enums.StationsType.TRENDING) {
            refreshMetadata();
        }

        registerReceivers();

        // Only in SearchActivity does the first scroll gesture hide the soft keyboard.
        if (getActivity().getClass().equals(SearchActivity.class)) {
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                    // Hide the keyboard as soon as the user starts scrolling the results
                    if (scrollState != SCROLL_STATE_IDLE) {
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }
    }

    /**
     * Loads the list for the current type. REGULAR and LIKE read the database on the calling
     * thread, TRENDING reads it on a new thread, and SEARCH just shows the current list.
     */
    public void FillDataSourceByType() {

        final Intent intent = getActivity().getIntent();
        Bundle extras = intent.getExtras();

        switch (type) {
            case REGULAR: {

                // Without extras, or without a GenreUid among them, a regular list shows nothing.
                if (getActivity().getIntent() == null || extras == null) return;

                String genreUid = extras.getString("GenreUid");
                if (genreUid == null) return;

                radioGenreParentName = extras.getString("GenreName");

                // The PlayMode extra is removed after it is read, so it applies once. For example,
                // a genre opened with MostLiked auto-plays on the first resume; later resumes find
                // no extra and use Regular.
                if (extras.get("PlayMode") != null) {
                    mode = (Enums.AutoPlayMode) extras.get("PlayMode");
                    getActivity().getIntent().removeExtra("PlayMode");
                } else {
                    mode = Enums.AutoPlayMode.Regular;
                }


                // Stored stations are used when present. An empty result starts a download, which
                // fills the list later.
                stations = ShoutcastStation.GetStationsByGenreUid(genreUid, false);
                if (stations.size() == 0) {
                    LoadStationsThread runnable = new LoadStationsThread(genreUid);
                    new Thread(runnable).start();
                } else {
                    setListAdapterWithData();
                }

                // A missing GenreName becomes an empty string before it reaches the drawer, and
                // scrollToPosition then skips scrolling.
                if (radioGenreParentName == null) radioGenreParentName = "";

                ((NewDrawerActivity) getActivity()).disableDrawerIndicator(radioGenreParentName);

                break;
            }

            case TRENDING:
                // The trending list is titled with the radio main page string.
                radioGenreParentName = getString(R.string.MainPage_Radio);

                // Database reads for trending run off the UI thread. setListAdapterWithData posts
                // its UI work itself.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        fillLocalTrendingStations();

                    }
                }).start();

                break;

            case LIKE:

                radioGenreParentName = getString(R.string.RadioPageTitle_LikedStations);

                // Liked stations come from the database only, with no network fallback.
                stations = ShoutcastStation.GetLikedStations();

                setListAdapterWithData();

                break;

            // Shows whatever the last search stored in stations.
            case SEARCH:
                setListAdapterWithData();
                break;
        }
    }

    /**
     * Makes the next adapter update jump to the top.
     */
    public void SetScrollToTopEnabled() {
        scrollToTop = true;
    }

    /**
     * Shows the trending genre's stored stations. If none are stored it downloads them, and if
     * there is no trending genre it shows an empty list.
     */
    private void fillLocalTrendingStations() {
        ShoutCastGenre trendingGenre = ShoutCastGenre.GetTrendingGenre();
        if (trendingGenre != null) {
            stations = ShoutcastStation.GetStationsByGenreUid(trendingGenre.getUid(), true);

            if (stations.size() == 0) {
                LoadStationsThread runnable = new LoadStationsThread(trendingGenre.getUid());
                new Thread(runnable).start();
                return;
            }
        } else {
            stations = new ArrayList<>();
        }

        setListAdapterWithData();
    }

    /**
     * Stores downloaded stations. Existing ones get their name updated only when it differs, new
     * ones are inserted, the genre's link rows are rebuilt from the loaded list, and the genre's
     * station count is updated.
     */
    private void MergeStationsWithDB(List<ShoutcastStation> loadedStations, String genreUid) {

        List<String> stationsUidsNew = new ArrayList<>();
        List<ShoutcastStation> stationsToSave = new ArrayList<>();
        List<ShoutcastGenreStation> shoutcastGenreStations = new ArrayList<>();

        for (ShoutcastStation station : loadedStations) {
            stationsUidsNew.add(station.getUid());
        }

        List<ShoutcastStation> existentStationsInDb = new ArrayList<>();
        // Uids are queried in batches of at most 999 bound parameters, the default SQLite limit.
        // For example, 2500 uids run as batches of 999, 999 and 502.
        for (int start = 0; start < stationsUidsNew.size(); start += 999) {
            List<String> batch = stationsUidsNew.subList(start, Math.min(start + 999, stationsUidsNew.size()));
            List<String> placeholders = new ArrayList<>();
            for (int i = 0; i < batch.size(); i++) {
                placeholders.add("?");
            }
            // Builds "UID in (?,?,…)" with one placeholder per uid and binds the uids as
            // arguments.
            existentStationsInDb.addAll(SugarRecord.find(ShoutcastStation.class, String.format("UID in (%s)", Utils.strJoin(placeholders, ",")), batch.toArray(new String[0])));
        }
        // Linear search per loaded station, stopping at the first stored station with the same
        // uid.
        for (ShoutcastStation stationNew : loadedStations) {
            boolean isInDb = false;
            for (ShoutcastStation stationInDb : existentStationsInDb) {
                if (stationNew.getUid().equals(stationInDb.getUid())) {
                    isInDb = true;
                    if (!stationInDb.getName().equals(stationNew.getName())) {
                        stationInDb.setName(stationNew.getName());
                        stationInDb.save();
                    }
                    break;
                }
            }
            if (!isInDb) {
                stationsToSave.add(stationNew);
            }
        }

        // Deleting all of the genre's links first makes its membership match exactly the
        // downloaded list.
        SugarRecord.deleteAll(ShoutcastGenreStation.class, "GENRE_UID == ?", genreUid);
        for (ShoutcastStation station : loadedStations) {
            shoutcastGenreStations.add(new ShoutcastGenreStation(station.getUid(), genreUid));
        }

        // Both lists are saved in transactions. Links are recreated for every loaded station, new
        // or existing.
        SugarRecord.saveInTx(stationsToSave);
        SugarRecord.saveInTx(shoutcastGenreStations);

        ShoutCastGenre shoutCastGenre = ShoutCastGenre.GetGenreByUid(genreUid);
        // An empty download keeps the genre's previous station count.
        if (shoutCastGenre != null && loadedStations.size() > 0) {
            shoutCastGenre.setTotalStations(loadedStations.size());
            shoutCastGenre.save();
        }
    }

    /**
     * Must run after stationsAdapter exists, because the ad adapter wraps it. Ad placement comes
     * from MoPub server positioning, and ad views use the playlist ad layout.
     */
    private void initMopubAdapter() {
        ViewBinder adViewBinder = new ViewBinder
                .Builder(R.layout.native_ad_layout_playlist)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .addExtra("sponsoredtext", R.string.sponsored)
                .callToActionId(R.id.call_to_action_id)
                .privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
                .build();

        MoPubNativeAdPositioning.MoPubServerPositioning serverPositioning = MoPubNativeAdPositioning.serverPositioning();

        MoPubStaticNativeAdRenderer moPubAdRenderer = new MoPubStaticNativeAdRenderer(adViewBinder);

        mAdAdapter = new MoPubAdAdapter(getActivity(), stationsAdapter, serverPositioning);
        mAdAdapter.registerAdRenderer(moPubAdRenderer);
    }

    /**
     * Empties the list and redraws it. With no adapter yet, only the field is cleared.
     */
    public void ShowNoItemsToShow() {

        if (getActivity() == null) {
            return;
        }

        stations = new ArrayList<>();
        notifyDataSetChangedOnMainThread();
    }

    /**
     * The search runs on a new thread, since LoadStationsBySearch blocks for up to 10 seconds.
     */
    public void StartSearch() {
        new Thread(searchStationsFromShoutcast).start();
    }

    /**
     * Skips a term equal to the last one ignoring case and surrounding spaces, so " Jazz" after
     * "jazz" does nothing. Otherwise it hides the list, runs the search, and shows the results or
     * an empty list.
     */
    public Runnable searchStationsFromShoutcast = new Runnable() {
        @Override
        public void run() {

            final Activity activity = getActivity();
            if (activity == null) return;

            String term = myAutoComplete.getText().toString().trim();
            if (term.toLowerCase().equals(lastSearchedTerm.toLowerCase())) {
                return;
            }
            scrollToTop = true;
            lastSearchedTerm = term;

            // Cleared before the search so that the old results are not reused.
            stations = new ArrayList<>();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // With the list hidden, ListFragment shows its progress indicator until
                    // setListShown(true).
                    setListShown(false);
                }
            });
            DataHolder.SaveLastSearchedTerm(term, getActivity());
            stations = LoadStationsBySearch(lastSearchedTerm, getContext());

            if (stations.size() > 0) {
                // History is saved only for searches that found stations.
                Utils.SaveHistory(term);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        setListAdapterWithData();
                    }
                });
            } else {
                ShowNoItemsToShow();
            }

        }
    };

    public void clearLastSearchedTerm() {
        lastSearchedTerm = "";
    }

    /**
     * Searches two sources in parallel and merges their results by Shoutcast id. Futures keep the
     * order of the callables, so Shoutcast results come first: for example A,B plus B,C gives
     * A,B,C. An empty term returns an empty list without any event or request.
     */
    public static ArrayList<ShoutcastStation> LoadStationsBySearch(String searchTerm, Context context) {

        ArrayList<ShoutcastStation> stations = new ArrayList<>();
        if (searchTerm.isEmpty()) {
            return stations;
        }

        Utils.SendGoogleEvent("Radio SearchTab", "Radio Search", "term:" + searchTerm, "", context);


        ShoutcastStationsSearchCallable callableShoutcast = new ShoutcastStationsSearchCallable(searchTerm, context);
        ServerStationsSearchCallable serverStationsSearchCallable = new ServerStationsSearchCallable(searchTerm, context);

        Collection<Callable<List<ShoutcastStation>>> callables = new ArrayList<>();
        callables.add(callableShoutcast);
        callables.add(serverStationsSearchCallable);

        // Two threads so that both searches run at once. The pool is shut down in finally on every
        // path.
        ExecutorService threadPool = Executors.newFixedThreadPool(2);

        try {
            // Runs both sources in parallel and waits at most 10 seconds in total. A source still
            // running at the deadline is cancelled, and its get() throws CancellationException.
            // That exception is caught per future, so the other source's results are still merged.
            List<Future<List<ShoutcastStation>>> futures = threadPool.invokeAll(callables, 10L, TimeUnit.SECONDS);

            for (Future<List<ShoutcastStation>> future : futures) {
                try {

                    // Merge results of both sources, skipping stations already added
                    List<ShoutcastStation> stationsFromCallable = future.get();
                    for (ShoutcastStation sStation : stationsFromCallable) {
                        boolean isAdded = false;
                        // Scans the whole merged list, because the flag only needs one match.
                        for (ShoutcastStation searchedStation : stations) {
                            if (searchedStation.getShoutcastId().equals(sStation.getShoutcastId())) {
                                isAdded = true;
                            }
                        }
                        if (!isAdded) {
                            stations.add(sStation);
                        }
                    }

                } catch (CancellationException | ExecutionException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception ex) {
            // Also catches an interrupt of invokeAll. The stations merged so far are still
            // returned.
            ex.printStackTrace();
        } finally {
            threadPool.shutdown();
        }

        return stations;
    }

    /**
     * Does all adapter work on the UI thread and returns at once when the fragment has no activity
     * or is detached.
     */
    private void setListAdapterWithData() {

        if (getActivity() == null || isDetached()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {

                    if (getActivity() == null) return;

                    // The first call creates both adapters and requests ads. Later calls only hand
                    // the current list to the station adapter.
                    if (stationsAdapter == null) {
                        stationsAdapter = new RadioStationsAdapter(getActivity(), stations, isCustomAdEnabled, type);

                        initMopubAdapter();

                        setListAdapter(mAdAdapter);

                        RequestParameters requestParameters = new RequestParameters.Builder().build();
                        String advertiserId = DataHolder.GetNativeAdvertiserId(getActivity());
                        String searchAdvertiserId = DataHolder.GetNativeSearchAdvertiserId(getActivity().getApplicationContext());
                        // The search ad unit is used when custom ads are on, otherwise the regular
                        // one if it is set. When neither applies, no ads are loaded.
                        if (mAdAdapter != null) {
                            if (isCustomAdEnabled) {
                                mAdAdapter.loadAds(searchAdvertiserId, requestParameters);
                            } else if (!advertiserId.isEmpty()) {
                                mAdAdapter.loadAds(advertiserId, requestParameters);
                            }
                        }
                    } else {
                        stationsAdapter.notifyDataSetChanged(stations);
                    }

                    if (getActivity() != null && !isDetached()) {
                        setListShown(true);
                    }

                    // Auto-play takes precedence over scrolling; after auto-play, scrolling
                    // happens in its delayed callback.
                    if (!startPlayByPlayMode()) {
                        if (scrollToTop) {
                            scrollToTop = false;
                            getListView().setSelectionFromTop(0, 0);
                        } else if (scrollToPosition) {
                            scrollToPosition();
                        }
                    }

                    // An empty non-search list gets the no-items view. Any other list has the
                    // playlist title header removed.
                    if (stations.size() == 0 && !(type == Enums.StationsType.SEARCH)) {
                        Utils.AddNoItemsToShowView(getActivity(), getListView(), true);
                    } else {

                        View header = getListView().findViewById(R.id.playlist_title_layout);
                        getListView().removeHeaderView(header);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Picks a station to auto-play according to mode and starts it on a new thread. It returns
     * true only when a station was picked.
     */
    private boolean startPlayByPlayMode() {

        if ((stations.size() == 0)) return false;
        if (mode == Enums.AutoPlayMode.Regular && mode == Enums.AutoPlayMode.Used) return false;

        boolean isStationChosen = false;

        ShoutcastStation theStation = null;
        switch (mode) {
            case Regular:
                break;
            case MostLiked:
                // Uses strict comparison, so ties keep the earliest station. For example, likes
                // 3,7,7 pick the station at index 1. MostViewed works the same way.
                theStation = stations.get(0);
                for (ShoutcastStation station : stations) {
                    if (station.getLikes() > theStation.getLikes()) {
                        theStation = station;
                    }
                }
                isStationChosen = true;
                break;
            case MostViewed:
                theStation = stations.get(0);
                for (ShoutcastStation station : stations) {
                    if (station.getViews() > theStation.getViews()) {
                        theStation = station;
                    }
                }
                isStationChosen = true;
                break;
            case Random:
                // Uniform pick over every index in the list.
                int positionRand = new Random().nextInt(stations.size());
                theStation = stations.get(positionRand);
                isStationChosen = true;
                break;
            case Used:
                break;
        }

        // Auto play happens only once per opened genre
        mode = Enums.AutoPlayMode.Used;
        if (isStationChosen && theStation != null) {

            StartPlayStationRunnable runnable = new StartPlayStationRunnable(theStation, radioGenreParentName, getActivity(), new Runnable() {
                @Override
                public void run() {
                    // The fragment may be gone by the time playback has started.
                    if (!isAdded()) return;
                    if (getActivity() == null) return;

                    try {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Waits one second on a main-thread handler, then scrolls to the
                                // playing station and clears the handler.
                                final Handler scrollHandler = new Handler();
                                scrollHandler.postDelayed(new Runnable() {
                                    public void run() {
                                        scrollToPosition();
                                        scrollHandler.removeCallbacksAndMessages(null);

                                    }
                                }, 1000);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            new Thread(runnable).start();
        }
        return isStationChosen;
    }

    /**
     * Redraws the list with the current stations on the UI thread. It does nothing until the
     * adapter exists.
     */
    private void notifyDataSetChangedOnMainThread() {

        if (getActivity() == null || isDetached()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(stationsAdapter!=null) {
                    stationsAdapter.notifyDataSetChanged(stations);
                    setListShown(true);
                }
            }
        });
    }

    /**
     * Every 30 seconds, while the network is available, it clears each station's currently-played
     * text and refreshes the list. The finally block reschedules it even after an error, so only
     * onPause's removeCallbacks stops the loop.
     */
    private void refreshMetadata() {
        // Created in onResume on the main thread, so the loop runs on the main looper.
        final Handler handler = new Handler();
        refreshMetadataHandler = handler;

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {

                    if (Utils.IsNetworkAvailable()) {
                        if (stations != null) {

                            for (ShoutcastStation station : stations) {
                                station.setCurrentlyPlayed("");
                            }
                            setListAdapterWithData();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {

                    refreshMetadataHandler.postDelayed(this, 30000);
                }
            }
        }, 30000);
    }

    private void scrollToPosition() {

        // Cleared first, so a failed check below still ends the one-time scroll.
        scrollToPosition = false;

        // Scrolling happens only while the fragment is visible, and only when the playing
        // playlist's name equals this list's title, capitalized as StartPlayStationRunnable names it.
        if ((DataHolder.getPlayListData() == null) || !isVisible()) return;

        if ((radioGenreParentName == null) || radioGenreParentName.isEmpty()) return;

        if (DataHolder.getMusicService() == null) {
            return;
        }

        if (DataHolder.getCurrentlyPlayed() == null) return;

        // The playing station's index is mapped through the ad adapter so that ad rows are
        // counted. Above 5, the row three earlier goes to the top. For example, with no ads, index
        // 9 gives 10, and row 7 is placed at the top.
        if ((DataHolder.getPlayListData() != null) && Utils.CapitalizeString(radioGenreParentName).equals(DataHolder.getPlayListData().getName())) {

            try {
                int pos = 0;
                if(mAdAdapter != null){
                    pos = mAdAdapter.getAdjustedPosition(findPositionOfCurrentlyPlayed());
                }
                else {
                    pos = findPositionOfCurrentlyPlayed();
                }
                
                if (pos > 5) {

                    getListView().setSelectionFromTop(pos-3, 0);

                } else {

                    getListView().setSelectionFromTop(0, 0);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Returns the 1-based position of the playing station, or 0 if it is not in the list
    private int findPositionOfCurrentlyPlayed() {

        // Matches the first station whose Shoutcast id equals the current song's getSoundCloudId
        // value.
        if ((stations == null) || (stations.size() == 0)) return 0;

        Song currentlyPlayed = DataHolder.getCurrentlyPlayed();

        int pos = 0;

        for (int i = 0; i < stations.size(); i++) {

            if (stations.get(i).getShoutcastId().equals(currentlyPlayed.getSoundCloudId())) {

                pos = i + 1;
                break;

            }
        }

        return pos;
    }

    /**
     * Listens for the "play_state_changed" and "stations_data_source_changed" local broadcasts
     * while the fragment is resumed.
     */
    private void registerReceivers() {

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playStateChanged, new IntentFilter("play_state_changed"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dataSourceChanged, new IntentFilter("stations_data_source_changed"));
    }

    private void unregisterReceivers() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playStateChanged);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dataSourceChanged);
    }

}
