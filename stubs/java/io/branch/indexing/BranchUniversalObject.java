// Stand-in for the Branch deep-link SDK's shared content (io.branch.indexing.BranchUniversalObject),
// with the short field names the app sets. Its links are made here, without a
// server, from the object's metadata:
//   https://share.musicapi.example/link?<metadata key>=<value>...#/<key>
// Each value is URI-encoded; null values are left out. The query carries the link data that a
// session opened with the link reports; <key> is a short code derived from the query and stands as
// the last path-like part of the link, after a '#', so a "?key=<key>" the app appends lands in the
// fragment and leaves the query intact.
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {

    /** How the content may be indexed. */
    public enum b_2 {
        PUBLIC
    }

    /** Canonical id. */
    public String a;
    /** Title. */
    public String c_4;
    /** Description. */
    public String d;
    /** Image URL. */
    public String e;
    /** Metadata, carried in the link. */
    public final Map<String, String> f_4 = new LinkedHashMap<String, String>();
    public b_2 h;

    /** Makes the share link and hands it to the listener on the main looper. */
    public void generateShortUrl(Context context, LinkProperties properties,
                                 final Branch.BranchLinkCreateListener listener) {
        final String url = makeLink();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLinkCreate(url, null);
            }
        });
    }

    private String makeLink() {
        Uri.Builder builder = new Uri.Builder().scheme("https").authority("share.musicapi.example").path("/link");
        for (Map.Entry<String, String> entry : f_4.entrySet()) {
            if (entry.getValue() != null) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        String query = builder.build().getEncodedQuery();
        CRC32 crc = new CRC32();
        crc.update(String.valueOf(query).getBytes());
        return builder.encodedFragment("/" + Long.toString(crc.getValue(), 36)).build().toString();
    }
}
