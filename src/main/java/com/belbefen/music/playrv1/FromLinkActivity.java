/*
 * Shows the from-link layout and holds testGenerateLink. That method fills fields of a
 * BranchUniversalObject with fixed sample content, puts two custom key-value pairs into its f_4
 * map and sets two fields of a LinkProperties. It then asks Branch for a short URL and logs it if
 * creation succeeds.
 */
package com.belbefen.music.playrv1;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Bundle;
import android.util.Log;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

public class FromLinkActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_from_link);
    }

    private void testGenerateLink() {
        BranchUniversalObject buo = new BranchUniversalObject();
        buo.a = "item/12345";
        buo.c_4 = "My Content Title";
        buo.d = "My Content Description";
        buo.e = "https://example.com/mycontent-12345.png";
        buo.h = BranchUniversalObject.b_2.PUBLIC;
        buo.f_4.put("song_uid", "123123");
        buo.f_4.put("property2", "red");

        LinkProperties linkProperties = new LinkProperties();
        linkProperties.g = "facebook";
        linkProperties.b = "sharing";

        // generateShortUrl reports back later through the listener, and only a null error leads to
        // the URL being logged.
        buo.generateShortUrl(this, linkProperties, new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                if (error == null) {
                    Log.i("MyApp", "got my Branch link to share: " + url);
                }
            }
        });
    }
}
