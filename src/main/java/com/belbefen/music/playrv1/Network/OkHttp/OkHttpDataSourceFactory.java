/*
 * Supplies the player with HTTP data sources built on an OkHttp call factory, each sharing the
 * factory's call factory, user agent and optional listener. A source's open builds one request
 * from its stored properties, the DataSpec headers, a Range header and the user agent. It runs the
 * request synchronously, rejects a non-2xx status, and sets how many bytes may be read. read then
 * serves bytes until that count or the end of the stream, and close releases the response and ends
 * the transfer. Each open replaces the response field, so a source serves one request at a time.
 */
package com.belbefen.music.playrv1.Network.OkHttp;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Data source factory for the player's online streams (SoundCloud and radio). Each data source
 * reads its http(s) stream through the OkHttp client, sends the user agent, and reports its
 * transfers to the listener (the bandwidth meter), which may be null.
 */
public class OkHttpDataSourceFactory implements DataSource.Factory {
    /**
     * Shared by every source this factory creates.
     */
    private final Call.Factory callFactory;
    private final String userAgent;
    private final TransferListener listener;

    public OkHttpDataSourceFactory(Call.Factory callFactory, String userAgent, TransferListener listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public HttpDataSource createDataSource() {
        OkHttpDataSource dataSource = new OkHttpDataSource(callFactory, userAgent);
        // Each source gets the same listener instance, so all streams report to one meter.
        if (listener != null) {
            dataSource.addTransferListener(listener);
        }
        return dataSource;
    }

    /**
     * HTTP data source over OkHttp. It asks for the DataSpec's byte range (position and length),
     * sends the DataSpec's headers, its own request properties and the user agent, and throws
     * InvalidResponseCodeException for a status outside 2xx, which the player's error handling
     * reads. OkHttp follows redirects and accepts ICY status lines.
     */
    public static class OkHttpDataSource extends BaseDataSource implements HttpDataSource {
        private final Call.Factory callFactory;
        private final String userAgent;
        /**
         * Properties set here apply to every later open, while the DataSpec headers come with each
         * open.
         */
        private final RequestProperties requestProperties = new RequestProperties();

        private DataSpec dataSpec;
        private Response response;
        private InputStream responseStream;
        private boolean opened;
        private long bytesToRead;
        private long bytesRead;

        public OkHttpDataSource(Call.Factory callFactory, String userAgent) {
            // true marks the source as a network source; BaseDataSource passes that flag to its
            // listeners with each transfer event.
            super(true);
            this.callFactory = callFactory;
            this.userAgent = userAgent;
        }

        @Override
        public long open(DataSpec dataSpec) throws HttpDataSourceException {
            // The counters are reset first, so bytes read by an earlier open do not cut this one
            // short.
            this.dataSpec = dataSpec;
            bytesRead = 0;
            bytesToRead = 0;
            // Listeners see the transfer start to initialize even when the open fails below;
            // transferInitializing must come before transferStarted.
            transferInitializing(dataSpec);

            // A path that is not an http(s) URL fails like any other stream error.
            HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
            if (url == null) {
                throw new HttpDataSourceException("Malformed URL: " + dataSpec.uri, dataSpec,
                        PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_OPEN);
            }

            Request.Builder request = new Request.Builder().url(url);
            // The DataSpec headers are applied after the stored properties, so on a name clash
            // header() replaces the property's value; the user agent, set later, replaces both.
            for (Map.Entry<String, String> header : requestProperties.getSnapshot().entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            for (Map.Entry<String, String> header : dataSpec.httpRequestHeaders.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            // For example position 100 with length 50 asks for "bytes=100-149", and position 100
            // with no length for "bytes=100-".
            if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
                String range = "bytes=" + dataSpec.position + "-";
                if (dataSpec.length != C.LENGTH_UNSET) {
                    range += dataSpec.position + dataSpec.length - 1;
                }
                request.header("Range", range);
            }
            if (userAgent != null) {
                request.header("User-Agent", userAgent);
            }
            // Without gzip the byte counts match the stream's own length.
            if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
                request.header("Accept-Encoding", "identity");
            }
            // The method and body come from the DataSpec; no body is sent when httpBody is null.
            request.method(dataSpec.getHttpMethodString(),
                    dataSpec.httpBody == null ? null : RequestBody.create(null, dataSpec.httpBody));

            try {
                // execute blocks until the response headers arrive, so open must run off the main
                // thread.
                response = callFactory.newCall(request.build()).execute();
            } catch (IOException e) {
                throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }

            int responseCode = response.code();
            if (responseCode < 200 || responseCode > 299) {
                // The headers and body are read before closeResponse clears response, so the
                // exception carries them.
                Map<String, List<String>> headers = getResponseHeaders();
                String message = response.message();
                byte[] body;
                try {
                    // A body that cannot be read becomes empty, and the status error is still
                    // thrown.
                    body = response.body() == null ? new byte[0] : response.body().bytes();
                } catch (IOException e) {
                    body = new byte[0];
                }
                closeResponse();
                throw new InvalidResponseCodeException(responseCode, message, null, headers, dataSpec, body);
            }

            ResponseBody body = response.body();
            responseStream = body.byteStream();
            // A server that ignores the range answers 200 with the whole stream, so the bytes before
            // the position are skipped here.
            long bytesToSkip = responseCode == 200 ? dataSpec.position : 0;
            if (dataSpec.length != C.LENGTH_UNSET) {
                // A requested length is used as is; if the server sends less, read ends when the
                // stream ends.
                bytesToRead = dataSpec.length;
            } else {
                long contentLength = body.contentLength();
                // For example, position 1000 answered with 200 and Content-Length 5000 leaves 4000
                // to read, and a 206 with Content-Length 4000 skips nothing and also leaves 4000.
                // A length of -1 leaves bytesToRead unset, so read goes on until the stream ends.
                bytesToRead = contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
            }

            // opened is set before the skip, so a later close still reports transferEnded if
            // skipping fails.
            opened = true;
            transferStarted(dataSpec);
            // Skipping comes after transferStarted, so the discarded bytes are reported as
            // transferred but not counted in bytesRead.
            skip(bytesToSkip);
            return bytesToRead;
        }

        /**
         * Discards bytes in chunks of up to 4096; when the stream fills each read, skipping 10000
         * bytes takes reads of 4096, 4096 and 1808.
         */
        private void skip(long bytesToSkip) throws HttpDataSourceException {
            byte[] skipBuffer = new byte[4096];
            try {
                while (bytesToSkip > 0) {
                    int read = responseStream.read(skipBuffer, 0, (int) Math.min(bytesToSkip, skipBuffer.length));
                    // The stream ends before the requested position, so the position lies past the
                    // content.
                    if (read == -1) {
                        throw new HttpDataSourceException(dataSpec,
                                PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE, HttpDataSourceException.TYPE_OPEN);
                    }
                    bytesToSkip -= read;
                    bytesTransferred(read);
                }
            } catch (HttpDataSourceException e) {
                // Either way the response is released before the exception leaves open.
                closeResponse();
                throw e;
            } catch (IOException e) {
                closeResponse();
                throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
            // A zero-length request returns 0 without touching the stream.
            if (length == 0) {
                return 0;
            }
            if (bytesToRead != C.LENGTH_UNSET) {
                // For example, bytesToRead 4000 and bytesRead 3900 cut a 4096-byte request to 100
                // bytes, and the next call returns end of input.
                long bytesRemaining = bytesToRead - bytesRead;
                if (bytesRemaining == 0) {
                    return C.RESULT_END_OF_INPUT;
                }
                length = (int) Math.min(length, bytesRemaining);
            }
            int read;
            try {
                read = responseStream.read(buffer, offset, length);
            } catch (IOException e) {
                throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_READ);
            }
            if (read == -1) {
                // With an unset length this is the only signal that the stream has ended.
                return C.RESULT_END_OF_INPUT;
            }
            bytesRead += read;
            bytesTransferred(read);
            return read;
        }

        @Override
        public Uri getUri() {
            // After a redirect this is the final URL.
            return response == null ? null : Uri.parse(response.request().url().toString());
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            // Before open and after close there is no response, so no headers are returned.
            if (response == null) {
                return Collections.emptyMap();
            }
            // Header names are matched without case, as HTTP defines them (e.g. "icy-metaint").
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            headers.putAll(response.headers().toMultimap());
            return headers;
        }

        @Override
        public int getResponseCode() {
            // Returns -1 before open and after close, because closeResponse clears response.
            return response == null ? -1 : response.code();
        }

        @Override
        public void close() {
            // Can be called more than once: the response is closed once, and transferEnded is
            // reported only for a source that was opened.
            closeResponse();
            if (opened) {
                opened = false;
                transferEnded();
            }
        }

        private void closeResponse() {
            if (response != null) {
                response.close();
                response = null;
            }
            responseStream = null;
        }

        @Override
        public void setRequestProperty(String name, String value) {
            // Takes effect on the next open, not on a request already made.
            requestProperties.set(name, value);
        }

        @Override
        public void clearRequestProperty(String name) {
            requestProperties.remove(name);
        }

        @Override
        public void clearAllRequestProperties() {
            requestProperties.clear();
        }
    }
}
