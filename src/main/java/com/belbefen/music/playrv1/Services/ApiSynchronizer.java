/*
 * Runs two repeating syncs while the service exists. One uploads and then downloads user data when
 * the user is authorized; the other reloads the app settings. Each loop is a runnable on the
 * service's handler that starts a new AsyncTask and then reposts itself after the sync interval.
 * Both tasks skip their work when no network is available, and they print any exception instead of
 * passing it on.
 */
package com.belbefen.music.playrv1.Services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Utils;

public class ApiSynchronizer extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both intervals come from the same account-sync setting, converted from seconds to
        // milliseconds; for example, 600 s gives 600000 ms.
        final int TIME_USER_DATA_SYNC_INTERVAL = (DataHolder.GetAccountSyncTimeInSeconds(getApplicationContext()) * 1000); // in milliseconds
        final int TIME_SYSTEM_DATA_SYNC_INTERVAL = (DataHolder.GetAccountSyncTimeInSeconds(getApplicationContext()) * 1000); // in milliseconds


        // The handler is bound to the thread running onCreate, so both loops run there, and the
        // AsyncTasks are started from that thread.
        handler = new Handler();
        final Runnable runnableUserData = new Runnable() {
            public void run() {
                try {
                    SynchronizeUserData();
                } finally {
                    // Reposting in finally keeps the loop scheduled even if starting the task
                    // throws.
                    handler.postDelayed(this, TIME_USER_DATA_SYNC_INTERVAL);
                }
            }
        };
        final Runnable runnableSystemData = new Runnable() {
            public void run() {
                try {
                    SynchronizeSystemData();
                } finally {
                    handler.postDelayed(this, TIME_SYSTEM_DATA_SYNC_INTERVAL);
                }
            }
        };

        // start
        handler.postDelayed(runnableUserData, 0);
        // The user sync runs at once, while the system sync first runs one interval later.
        handler.postDelayed(runnableSystemData, TIME_SYSTEM_DATA_SYNC_INTERVAL);
    }

    /**
     * Both loops repost themselves on handler, so they are removed when the service stops.
     */
    public Handler handler;

    @Override
    public void onDestroy() {
        // A null token clears every pending callback and message; AsyncTasks already started are
        // not stopped by this.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void SynchronizeUserData() {
        // A new task object is made each round because an AsyncTask instance can be executed only
        // once.
        new SyncUserDataOperation().execute();
    }

    private void SynchronizeSystemData() {
        new SyncSystemDataOperation().execute();
    }


    public class SyncSystemDataOperation extends AsyncTask<String, Void, String> {
        private SyncSystemDataOperation() {}

        @Override
        public String doInBackground(String... params) {
            try {
                // With no network the round is skipped, and the next round still comes on the
                // handler's schedule.
                if (!Utils.IsNetworkAvailable()) {
                    return "";
                }
                DataHolder.getSynchronizerInstance().ParseAppSettingsAndWait();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }
    }

    public class SyncUserDataOperation extends AsyncTask<String, Void, String> {
        private SyncUserDataOperation() {}

        @Override
        public String doInBackground(String... params) {
            try {
                if (!Utils.IsNetworkAvailable()) {
                    return "";
                }

                if (DataHolder.getAuthService().isAuthorized()) {
                    // Upload is called before Download on this background thread; an exception
                    // from Upload skips Download for this round.
                    com.belbefen.music.playrv1.Common.ApiSynchronizer apiSynchronizerService = DataHolder.getSynchronizerInstance();
                    apiSynchronizerService.Upload();
                    apiSynchronizerService.Download();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return "";
        }
    }
}
