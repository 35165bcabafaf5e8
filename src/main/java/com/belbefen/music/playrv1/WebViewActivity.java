package com.belbefen.music.playrv1;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Network.RequestMaker;

import java.util.concurrent.TimeoutException;

public class WebViewActivity extends NewDrawerActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		disableDrawerIndicator("");
		overridePendingTransition(R.anim.onen_push_down_in, R.anim.open_push_down_out);

		setContentView(R.layout.activity_web_view);
		loadWebView();
	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes loadWebView read the new extras rather than those of the first launch.
		setIntent(intent);
		loadWebView();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.menu_web_view, menu);
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
	    	case KeyEvent.KEYCODE_BACK: {
				// Only the first down event of a held back key closes the screen. Other keys are
				// not passed to super, and every key returns false.
				if (event.getRepeatCount() == 0) {
					this.finish();
					overridePendingTransition(R.anim.close_push_down_in, R.anim.close_push_down_out);
				}
				break;
	    	} // End of KeyEvent.KEYCODE_BACK:
	    } // End of switch
		return false;
	}

	private void loadWebView()
	{
		if (Utils.IsNetworkAvailable() == false)
		{
			Utils.ShowToastMessage(this, getString(R.string.MainPage_NoInternetConnetion));
			this.finish();
			return;
		}
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("web_view_link") != null) {
            final String link = getIntent().getExtras().getString("web_view_link");

            final WebView webView = findViewById(R.id.web_view);
			if(link.contains("copyrights_issues.html"))
			{
				// pageFound is an array so the runnable can set it; it stays false on a 404 or a
				// timeout, and that selects the fallback page.
				final boolean[] pageFound = {false};
				final Runnable checkPage = new Runnable() {
					public void run() {

						try {
							if (RequestMaker.makeServiceCallWithStatus(link, Enums.Verbs.GET, "", getApplicationContext()).getCode() == 404)
							{
								// Returning here still runs the finally block, so a 404 ends with
								// the fallback page being loaded.
								return;
							}
							else
							{
								pageFound[0] = true;
							}
						}
						catch (TimeoutException ex)
						{
							ex.printStackTrace();
						}
						finally
						{
							// The check runs off the main thread; the page, or the fallback copy when
							// the host lacks it, then loads on the main thread.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {
									webView.loadUrl(pageFound[0] ? link : "https://www.vendor.example/copyrights_issues.html");
								}
							});
						}
					}
				};
				Thread pageCheckThread = new Thread(checkPage);
				pageCheckThread.start();
			}

			if(webView.getTag() != null && webView.getTag().equals(1))
			{
				return;
			}
            String title = getIntent().getExtras().getString("title");
            if (title != null) {
                this.setTitle(title);
            }
            webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading (WebView view, String url) {
					if (url != null && url.startsWith("http://")) {
						view.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						return true;
					} else if (url.startsWith("mailto:")) {
						// The page is reloaded after the email intent starts, and returning true
						// keeps the mailto URL out of the WebView.
						MailTo mailTo = MailTo.parse(url);
						Intent emailIntent = newEmailIntent(WebViewActivity.this,
                                mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc());
						startActivity(emailIntent);
						view.reload();
						return true;
					} else {
						return false;
					}
				}
			});

            webView.getSettings().setJavaScriptEnabled(true);
			// A copyright page loads once its check is done (above).
			if (!link.contains("copyrights_issues.html")) webView.loadUrl(link);
	    }
        // The toolbar's navigation button closes with the same animation as the back key.
        Toolbar toolbar = this.findViewById(R.id.app_bar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.this.finish();
                overridePendingTransition(R.anim.close_push_down_in, R.anim.close_push_down_out);
            }
        });
	}

	private Intent newEmailIntent(Context context,String address, String subject, String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// The CC becomes a one-element array, or null when the mailto had no cc. The
		// message/rfc822 type lets the system offer email apps.
		intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
		intent.setType("message/rfc822");
		return intent;
	}
}
