package support.media.receiver;

import android.content.BroadcastReceiver;

/**
 * Base of the media button receivers; subclasses handle the broadcast in onReceive.
 */
public abstract class BaseMediaReceiver extends BroadcastReceiver {
}
