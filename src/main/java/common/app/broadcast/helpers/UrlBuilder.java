package common.app.broadcast.helpers;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Registers receivers for, and sends, in-app broadcasts.
 */
public class UrlBuilder {

    /**
     * Registers the receiver for the action; the caller unregisters it on the same manager.
     */
    public static void registerEventReceiver(String action, LocalBroadcastManager broadcastManager, BroadcastReceiver receiver) {
        broadcastManager.registerReceiver(receiver, new IntentFilter(action));
    }

    public static void sendEvent(String action, LocalBroadcastManager broadcastManager) {
        broadcastManager.sendBroadcast(new Intent(action));
    }
}
