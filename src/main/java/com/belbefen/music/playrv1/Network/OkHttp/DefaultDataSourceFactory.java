package com.belbefen.music.playrv1.Network.OkHttp;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.OkHttpClient;

/**
 * Data source factory for the player's local songs. Its data sources read files (the MediaStore
 * paths have no scheme, which counts as a file), content:// and asset URIs, and http(s) through
 * OkHttpDataSourceFactory with the user agent. Transfers are reported to the listener (the
 * bandwidth meter), which may be null.
 */
public class DefaultDataSourceFactory implements DataSource.Factory {
    private final DefaultDataSource.Factory factory;

    public DefaultDataSourceFactory(Context context, String userAgent, TransferListener listener) {
        // The listener goes to the DefaultDataSource, which passes it on to its inner sources, so
        // the http source gets none of its own.
        factory = new DefaultDataSource.Factory(context,
                new OkHttpDataSourceFactory(new OkHttpClient(), userAgent, null))
                .setTransferListener(listener);
    }

    @Override
    public DataSource createDataSource() {
        return factory.createDataSource();
    }
}
