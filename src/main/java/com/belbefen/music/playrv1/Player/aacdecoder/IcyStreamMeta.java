package com.belbefen.music.playrv1.Player.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the now-playing title of a Shoutcast/Icecast stream from its ICY metadata: the stream is
 * requested with "Icy-MetaData: 1", the server names the audio block size in "icy-metaint", and
 * after that many audio bytes comes one length byte (times 16) and the metadata text, e.g.
 * "StreamTitle='Artist - Title';StreamUrl='';". Blocks on the network, so it runs on worker
 * threads.
 */
public class IcyStreamMeta {

    private static final int TIMEOUT_MS = 10000;
    private static final Pattern METADATA_PATTERN = Pattern.compile("(\\w+)='(.*?)';");

    private URL streamUrl;
    private Map<String, String> metadata;

    public void setStreamUrl(URL streamUrl) {
        this.streamUrl = streamUrl;
    }

    /**
     * The StreamTitle of the metadata refreshMeta read, or "" when the stream sends none.
     */
    public String getStreamTitle() {
        String title = metadata.get("StreamTitle");
        return title != null ? title.trim() : "";
    }

    /**
     * Connects to the stream and reads its current metadata block.
     */
    public void refreshMeta() throws IOException {
        Map<String, String> result = new HashMap<>();

        URLConnection connection = streamUrl.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("Icy-MetaData", "1");
        connection.connect();

        InputStream stream = connection.getInputStream();
        try {
            int metaDataOffset = parseMetaInt(connection.getHeaderField("icy-metaint"));

            if (metaDataOffset > 0) {
                skipFully(stream, metaDataOffset);

                int length = stream.read();
                if (length > 0) {
                    byte[] block = new byte[length * 16];
                    readFully(stream, block);
                    result = parseMetadata(new String(block, Charset.forName("UTF-8")));
                }
            }
        } finally {
            stream.close();
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }

        metadata = result;
    }

    private static int parseMetaInt(String value) {
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, String> parseMetadata(String text) {
        Map<String, String> values = new HashMap<>();
        Matcher matcher = METADATA_PATTERN.matcher(text);
        while (matcher.find()) {
            values.put(matcher.group(1), matcher.group(2));
        }
        return values;
    }

    private static void skipFully(InputStream stream, long count) throws IOException {
        byte[] buffer = new byte[4096];
        while (count > 0) {
            int read = stream.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (read == -1) {
                throw new IOException("Stream ended before its metadata");
            }
            count -= read;
        }
    }

    private static void readFully(InputStream stream, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int read = stream.read(buffer, offset, buffer.length - offset);
            if (read == -1) {
                throw new IOException("Stream ended inside its metadata");
            }
            offset += read;
        }
    }
}
