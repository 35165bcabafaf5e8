/*
 * Lists the locally stored playlists through a native ad adapter that inserts ads between the
 * playlist rows at positions set by the ad server. onCreate first builds the plain
 * LocalPlaylistAdapter with no items, then wraps it in the ad adapter, which becomes the
 * ListView's adapter. On each resume, if read-external-storage permission is granted, the
 * playlists are reloaded and a local receiver for "refresh_local_playlists" is registered. onPause
 * unregisters it, so refreshes only arrive between resume and pause. Without the permission, only
 * a no-items view is added. Tapping a playlist row opens its songs, and onDestroy releases the ad
 * adapter.
 */
package com.belbefen.music.playrv1.Fragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.belbefen.music.playrv1.Adapters.LocalPlaylistAdapter;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Constants;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.LocalPlaylist;
import com.belbefen.music.playrv1.R;

import java.util.ArrayList;

public class LocalPlaylistsFragment extends ListFragment {
    // Variabes --------------------------------------------------------------------------------------------
    public LocalPlaylistAdapter mAdapter;
    public MoPubAdAdapter mAdAdapter;
    /**
     * Set to the activity in onCreate.
     */
    public Context mContext;
    /**
     * Holds the most recently loaded playlists; it is empty until the first permitted resume.
     */
    public ArrayList<LocalPlaylist> playlists;

    // Constructor -----------------------------------------------------------------------------------------
    public static LocalPlaylistsFragment newInstance() {
        return new LocalPlaylistsFragment();
    }

    // Private methods -------------------------------------------------------------------------------------
    private void createAdaptersWithAds() {
        // Starts empty and is filled by reloadDataOnResume. It must exist before
        // createNativeAdRequest, because the ad adapter wraps it.
        mAdapter = new LocalPlaylistAdapter(getActivity(), new ArrayList<LocalPlaylist>());
        createNativeAdRequest();

        // mAdAdapter was created by the previous call, so the list shows the wrapped adapter, not
        // mAdapter directly.
        setListAdapter(mAdAdapter);
        RequestParameters mRequestParameters = new RequestParameters.Builder()
                .desiredAssets(Constants.desiredAssets)
                .build();

        String adUnitId = DataHolder.GetNativeAdvertiserId(getActivity().getApplicationContext());
        // When no ad unit id is configured, no ads are requested and the wrapper only passes the
        // playlist rows through.
        if (!adUnitId.isEmpty()) {
            mAdAdapter.loadAds(adUnitId, mRequestParameters);
        }
    }

    private void createNativeAdRequest() {
        // Maps the ad's icon, title, text and call-to-action onto the matching views in
        // native_ad_layout_song.
        final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_layout_song)
                .iconImageId(R.id.native_ad_icon_image)
                .titleId(R.id.native_ad_title)
                .textId(R.id.native_ad_text)
                .callToActionId(R.id.call_to_action_id)
                .build();

        final MoPubStaticNativeAdRenderer moPubRender = new MoPubStaticNativeAdRenderer(viewBinder);
        // Server positioning lets the ad service decide which list positions hold ads.
        final MoPubNativeAdPositioning.MoPubServerPositioning positioning = new MoPubNativeAdPositioning.MoPubServerPositioning();
        mAdAdapter = new MoPubAdAdapter(getActivity(), mAdapter, positioning);
        mAdAdapter.registerAdRenderer(moPubRender);
    }

    private void registerReceivers() {
        //Register receiver
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refresh_data, new IntentFilter("refresh_local_playlists"));
    }

    private void reloadDataOnResume() {
        playlists = LocalPlaylist.GetListOfLocalPlayLists();
        // The fresh list is handed to the inner adapter; the ad wrapper around it is not rebuilt.
        mAdapter.NotifyDataSetChanged(playlists);
        // With zero playlists, a no-items view is added. Otherwise, the header found by
        // R.id.playlist_title_layout is removed.
        if (playlists.size() == 0) {
            Utils.AddNoItemsToShowView(getActivity(), getListView(), true);
        } else {
            getListView().removeHeaderView(getListView().findViewById(R.id.playlist_title_layout));
        }
    }

    private void unregisterReceivers() {
        //Unregister receivers
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refresh_data);
    }

    // Public methods --------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        createAdaptersWithAds();
    }

    @Override
    public void onDestroy() {
        // Destroy the ad adapter
        if (mAdAdapter != null) {
            // Null-checked because the ad adapter is only assigned in onCreate; it is released
            // before the fragment's own teardown.
            mAdAdapter.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        //open local playlist songs activity
        //check if data exists
        if (v.getTag(R.string.playlist_id) != null) {
            UIManager.OpenLocalPlaylistSongsActivity(getActivity(), id);
        } else {
            Utils.ShowToastMessage(getActivity(),
                    getActivity().getResources().getString(R.string.ToastPrompt_SoundCloudServerError));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so no receiver stays registered while paused.
        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both the reload and the receiver registration depend on this permission. Without it, the
        // list stays empty apart from the no-items view.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            reloadDataOnResume();
            registerReceivers();
        } else {
            Utils.AddNoItemsToShowView(getActivity(), getListView(), true);
        }
    }

    // bradcast Receivers---------------------------------------------------------------------------------------
    public BroadcastReceiver refresh_data = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reload is posted to the UI thread because it changes the adapter and the
            // ListView's header views.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    reloadDataOnResume();
                }
            });
        }
    };
}
