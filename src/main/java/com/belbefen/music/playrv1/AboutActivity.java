package com.belbefen.music.playrv1;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.UrlHelper;

/**
 * Shows the installed version and a link to the copyright issues page. The page is opened in
 * WebViewActivity, which probes the link on the API host and falls back to its own copy.
 */
public class AboutActivity extends NewDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setTitle(getString(R.string.AboutPage_Title));

        TextView versionView = (TextView) findViewById(R.id.about_version);
        versionView.setText(String.format(getString(R.string.AboutPage_Version), DataHolder.getVersionName(this)));

        TextView copyrightView = (TextView) findViewById(R.id.about_copyright);
        copyrightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link must contain "copyrights_issues.html" for WebViewActivity to probe it.
                String link = UrlHelper.getApiUrl(AboutActivity.this, "copyrights_issues.html");
                UIManager.OpenWebViewActivity(AboutActivity.this, link, getString(R.string.AboutPage_CopyrightIssues));
            }
        });
    }
}
