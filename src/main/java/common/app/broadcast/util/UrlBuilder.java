package common.app.broadcast.util;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Sends in-app broadcasts.
 */
public class UrlBuilder {

    public static void sendBroadcast(String action, LocalBroadcastManager broadcastManager) {
        broadcastManager.sendBroadcast(new Intent(action));
    }
}
