/*
 * Turns each system broadcast it receives into an in-app local broadcast named
 * network_state_changed, carrying the connectivity type from NetworkUtil under the key
 * network_state, so that receivers registered with LocalBroadcastManager learn of every
 * connectivity change.
 */
package com.belbefen.music.playrv1.Network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        int networkState = NetworkUtil.getConnectivityStatus(context);
        Intent newIntent = new Intent("network_state_changed");
        newIntent.putExtra("network_state", networkState);
        LocalBroadcastManager.getInstance(context).sendBroadcast(newIntent);
        if (networkState == NetworkUtil.TYPE_WIFI || networkState == NetworkUtil.TYPE_MOBILE) {
        } else if (networkState == NetworkUtil.TYPE_NOT_CONNECTED) {
        }
    }
}
