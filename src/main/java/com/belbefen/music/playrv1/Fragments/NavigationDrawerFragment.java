/*
 * Fills in and wires up the account header of the navigation drawer. The host activity passes its
 * DrawerLayout, toolbar and ImageLoader to setUp. setUp looks up the header views inside that
 * layout, attaches click handlers that open the login screen, and returns the toggle the activity
 * uses. The fragment's own inflated view plays no part in this: every view it updates is found
 * through mDrawerLayout, so setUp must run before onResume or an "auth_state_changed" broadcast
 * calls setUser. setUser sets the sign-in link's visibility from the auth service state and
 * refreshes the name and avatar, with the avatar read from the image cache on a background task.
 */
package com.belbefen.music.playrv1.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Entities.LocalAccountData;
import com.belbefen.music.playrv1.NewDrawerActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.lazylist.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Set in setUp; the header views are looked up inside this layout, not inside the fragment's
     * own view.
     */
    public DrawerLayout mDrawerLayout;

    public ActionBarDrawerToggle mDrawerToggle;
    /**
     * Supplied by the host in setUp and read by DownloadImageTask on its worker thread.
     */
    public ImageLoader imageLoader;
    public CircleImageView circleImageView;
    public TextView userNameTextView, mSignInButton;
    public LinearLayout userDataLayoutButton;

    /**
     * Listens for the local action "auth_state_changed"; on each broadcast it re-reads the stored
     * account and redraws the header.
     */
    public BroadcastReceiver authStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setUser(LocalAccountData.get(context));
        }
    };

    public NavigationDrawerFragment() {
    }

    /**
     * Local broadcasts stay inside this app's process; the activity is used as context, so the
     * fragment must be attached when this runs.
     */
    private void registerBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(authStateChanged, new IntentFilter("auth_state_changed"));
    }

    private void unRegisterBroadcastReceivers() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(authStateChanged);
    }

    /**
     * The inflated layout is returned unchanged; nothing in it is looked up here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs on the main thread, so runOnUiThread runs the Runnable at once; the header
        // is refreshed each time the fragment comes back to the front.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setUser(LocalAccountData.get(getActivity()));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the header only reacts to sign-in changes while
        // the fragment is started.
        registerBroadcastReceivers();
    }

    @Override
    public void onStop() {
        super.onStop();
        unRegisterBroadcastReceivers();
    }

    /**
     * Caches the drawer and loader, binds the header views and their clicks, then builds the
     * toggle that the caller attaches to its toolbar.
     */
    public ActionBarDrawerToggle setUp(DrawerLayout drawerLayout, Toolbar toolbar, ImageLoader imageLoader) {

        this.imageLoader = imageLoader;
        mDrawerLayout = drawerLayout;

        LinearLayout headerLayout = (LinearLayout) mDrawerLayout.findViewById(R.id.drawer_top_header_view);
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the header leads to login only when no user is signed in; for a
                // signed-in user the tap does nothing.
                if (!DataHolder.getAuthService().isAuthorized()){
                    UIManager.OpenLoginActivity(getActivity());
                }
            }
        });

        circleImageView = (CircleImageView) mDrawerLayout.findViewById(R.id.circleView);
        userNameTextView = (TextView) mDrawerLayout.findViewById(R.id.account_user_name);

        mSignInButton = (TextView) mDrawerLayout.findViewById(R.id.account_sign_in);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UIManager.OpenLoginActivity(getActivity());
            }
        });

        // Sets only the initial visibility; later changes come through setUser. INVISIBLE keeps
        // the link's space in the layout, unlike GONE.
        if(DataHolder.getAuthService().isAuthorized()) {
            mSignInButton.setVisibility(View.INVISIBLE);
        }

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
                }
                // Lets other local receivers know the drawer was opened; this is sent after the
                // menu is invalidated.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("open_drawer_action"));
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // The toolbar navigation click goes to the host activity, so this fragment must be hosted
        // by NewDrawerActivity for the cast to hold.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewDrawerActivity) getActivity()).cancelLastAction();
            }
        });

        // syncState is posted so that it runs after the layout pass and the indicator matches the
        // drawer's actual open or closed state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        registerBroadcastReceivers();

        return mDrawerToggle;

    }

    /**
     * data must be non-null. The name and avatar come from data, but the sign-in link's visibility
     * comes from the auth service.
     */
    public void setUser(LocalAccountData data){
        if (!DataHolder.getAuthService().isAuthorized()) {
            mSignInButton.setVisibility(View.VISIBLE);
        }else {
            mSignInButton.setVisibility(View.INVISIBLE);
        }
        setUserIcon(data.getAvatar());
        setUserName(data.getName());
    }

    /**
     * A null link becomes an empty string, which DownloadImageTask treats as no avatar, so the
     * default picture is shown.
     */
    public void setUserIcon(String link){
        String url = link;
        if(url == null)
            url = "";

        new DownloadImageTask().execute(url);
    }

    /**
     * Written by DownloadImageTask on its worker thread and read in onPostExecute on the main
     * thread.
     */
    public Bitmap userAvatar;

    /**
     * Returns a marker instead of the bitmap: "custom" after userAvatar has been filled from the
     * cache, "default" otherwise. onPostExecute chooses the image from that marker.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, String> {

        private DownloadImageTask() {
        }

        @Override
        public String doInBackground(String... urls) {
            try {
                // A missing stored token or an empty url, for example for a signed-out user, falls
                // back to the default picture; an exception during the lookup does the same.
                if(LocalAccountData.get(getActivity()).getToken() == null || urls[0].isEmpty())
                    return "default";
                userAvatar = imageLoader.getImageFromCache(urls[0]);
                return "custom";
            } catch (Exception e) {
                e.printStackTrace();
                return "default";
            }
        }

        @Override
        public void onPostExecute(String value) {
            // Runs on the main thread, so the view can be touched here; "custom" and "default" are
            // the only values doInBackground returns.
            switch (value){
                case "custom":
                    circleImageView.setImageBitmap(userAvatar);
                    break;
                case "default":
                    circleImageView.setImageResource(R.drawable.avatar_100);
                    break;
            }
        }
    }

    /**
     * A null name clears the text, so the previous user's name does not stay on screen.
     */
    public void setUserName(String userName){
        if(userName != null) {
            userNameTextView.setText(userName);
        }else {
            userNameTextView.setText("");
        }
    }

}
