package app.shared.text.helpers;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.Common.UrlHelper;

/**
 * Builds the app's API URLs and small strings, and sends in-app broadcasts.
 */
public class UrlBuilder {

    /**
     * Appends the API root in use (UrlHelper.getApiRoot(context): the stored "api_root_url" or the
     * built-in root) and the path to the builder and returns the result. A path starting with "/"
     * does not double the root's trailing "/".
     */
    public static String buildPath(Context context, StringBuilder builder, String path) {
        String root = UrlHelper.getApiRoot(context);
        builder.append(root);
        if (root.endsWith("/") && path.startsWith("/")) {
            builder.append(path, 1, path.length());
        } else {
            builder.append(path);
        }
        return builder.toString();
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static String buildWithId(String prefix, long id) {
        return prefix + id;
    }

    public static void sendBroadcast(String action, LocalBroadcastManager broadcastManager) {
        broadcastManager.sendBroadcast(new Intent(action));
    }
}
