/*
 * Shows the subgenres of one radio genre as a list, with native ads mixed in when an advertiser id
 * is set. On creation, LoadSubgenres reads the parent genre uid and name from the host activity's
 * intent extras, fetches that genre's subgenres and passes the name to the drawer activity. The
 * first call builds the list adapter and, when ads are configured, shows it through an ad adapter
 * that loads ads. Later calls only hand the new list to the existing adapter. A tap opens the
 * station screen for the tapped subgenre, and onDestroy releases the ad adapter.
 */
package com.belbefen.music.playrv1.Fragments;

import androidx.fragment.app.ListFragment;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.belbefen.music.playrv1.Adapters.RadioSubGenreAdapter;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Entities.ShoutCastGenre;
import com.belbefen.music.playrv1.NewDrawerActivity;
import com.belbefen.music.playrv1.R;

import java.util.ArrayList;
import java.util.List;

public class RadioSubGenreFragment extends ListFragment
{
    public List<ShoutCastGenre> subgenres;
    public RadioSubGenreAdapter radioSubGenreAdapter;

    public MoPubAdAdapter mAdAdapter;
    public boolean isCustomAdEnabled = false;

    /**
     * Wraps radioSubGenreAdapter, so it must run after that adapter is created. Ad slots come from
     * server positioning, and ads are drawn into native_ad_layout_playlist through the bound view
     * ids.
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

        mAdAdapter = new MoPubAdAdapter(getActivity(), radioSubGenreAdapter, serverPositioning);
        mAdAdapter.registerAdRenderer(renderer);
    }

    public static RadioSubGenreFragment newInstance(int sectionNumber)
    {
        RadioSubGenreFragment fragment = new RadioSubGenreFragment();
        return fragment;
    }

    public RadioSubGenreFragment()
    {
    }

    public void LoadSubgenres()
    {
        // Starts with an empty list so that, without intent extras, the adapter still receives a
        // non-null list.
        subgenres = new ArrayList<>();

        String radioGenreParentName = "";
        if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null)
        {
            String radioGenreParentUid = getActivity().getIntent().getExtras().getString("RadioGenreParentUid");
            radioGenreParentName = getActivity().getIntent().getExtras().getString("RadioGenreParenName");

            // The host activity must be a NewDrawerActivity, or the cast on the next line throws.
            subgenres = ShoutCastGenre.GetSubGenresOfTopGenre(radioGenreParentUid);

            ((NewDrawerActivity)getActivity()).disableDrawerIndicator(radioGenreParentName);
        }

        // The adapter is built only once; later calls reuse it and only swap its data.
        if (radioSubGenreAdapter == null)
        {
            radioSubGenreAdapter = new RadioSubGenreAdapter(getActivity(), subgenres);

            // The ad adapter is created even when no ads will load, so onDestroy always has one to
            // release after this branch has run.
            initMopubAdapter();

            String nativeAdvertiserId = DataHolder.GetNativeAdvertiserId(getActivity());

            BaseAdapter adapter = radioSubGenreAdapter;

            // With an empty advertiser id no ads are requested and the plain adapter is shown.
            // Otherwise the ad adapter, which wraps the plain one, becomes the list adapter.
            if(!nativeAdvertiserId.isEmpty()) {
                RequestParameters adParameters = new RequestParameters.Builder().build();

                mAdAdapter.loadAds(nativeAdvertiserId, adParameters);

                adapter = mAdAdapter;
            }

            setListAdapter(adapter);
        }
        else
        {
            radioSubGenreAdapter.NotifyDataSetChanged(subgenres);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LoadSubgenres();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releases the ad adapter created in LoadSubgenres.
        if (mAdAdapter != null)
        {
            mAdAdapter.destroy();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        // Rows without a subgenre position tag are ignored.
        if(v.getTag(R.string.position_subgenre) == null)
        {
            return;
        }

        // The tag, not the click position, indexes subgenres, because list positions also count ad
        // slots when the ad adapter wraps the list.
        int pos = Integer.parseInt(v.getTag(R.string.position_subgenre).toString());
        ShoutCastGenre selectedItem = subgenres.get(pos);
        UIManager.OpenStaionActivity(getActivity(), selectedItem.getUid(), selectedItem.getName());
    }
}
