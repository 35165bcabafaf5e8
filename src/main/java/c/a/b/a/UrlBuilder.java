package c.a.b.a;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Joins two strings and registers in-app broadcast receivers.
 */
public class UrlBuilder {

    public static String concat(String first, String second) {
        return first + second;
    }

    /**
     * Registers the receiver for the action; the caller unregisters it on the same manager.
     */
    public static void listenFor(String action, LocalBroadcastManager broadcastManager, BroadcastReceiver receiver) {
        broadcastManager.registerReceiver(receiver, new IntentFilter(action));
    }
}
