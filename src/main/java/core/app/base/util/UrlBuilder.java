package core.app.base.util;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Registers in-app broadcast receivers.
 */
public class UrlBuilder {

    /**
     * Registers the receiver for the action; the caller unregisters it on the same manager.
     */
    public static void registerReceiver(String action, LocalBroadcastManager broadcastManager, BroadcastReceiver receiver) {
        broadcastManager.registerReceiver(receiver, new IntentFilter(action));
    }
}
