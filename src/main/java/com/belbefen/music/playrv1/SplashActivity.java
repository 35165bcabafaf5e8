/*
 * Shows a full-screen splash with a spinning line while app settings are fetched and, when asked
 * for, an interstitial ad is loaded, then opens the main activity and finishes. onCreate registers
 * two local-broadcast receivers that can end the splash early, starts the rotation loop and the
 * deep-link session, and then picks a path. With no network it closes at once, a launch without an
 * ad closes after an 8-second timer, and a launch with an ad runs parseAppSettings on a worker
 * thread. That method blocks until settings are parsed, then polls every 50 ms on the main looper
 * until an ad listener callback sets isAdFinishedToLoad or its 15-second budget runs out.
 * onDestroy cancels every pending handler and releases the splash bitmaps.
 */
package com.belbefen.music.playrv1;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.ApiSynchronizer;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Locale;

import org.json.JSONObject;

public class SplashActivity extends Activity implements MoPubInterstitial.InterstitialAdListener {

    /**
     * Defaults to true; onCreate overrides it only when the launching intent carries a
     * "to_show_ad" extra.
     */
    public boolean isToShowAd = true;

    public Handler forceCloseAfterTimeOut = null;
    public Handler closeAfterAdWaiting = null;

    /**
     * Local broadcast "close_splash_event" finishes the splash without opening any other screen;
     * it is registered in onCreate and unregistered in onDestroy.
     */
    public BroadcastReceiver closeSplashEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    /**
     * Local broadcast "close_splash_and_open_activity_event" opens the main activity and finishes,
     * the same end step as closeAction.
     */
    public BroadcastReceiver closeSplashAndOpenMainActivityEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UIManager.OpenMainActivity(getContext());
            finish();
        }
    };

    /**
     * Set by either interstitial callback, whether the ad loaded or failed, or set directly in
     * onCreate when no load is started; the polling runnable in parseAppSettings reads it.
     */
    public boolean isAdFinishedToLoad = false;
    public MoPubInterstitial mInterstitial;
    /**
     * Milliseconds left in the ad wait: parseAppSettings sets it to 15000 and each 50 ms poll
     * subtracts 50, so the poll gives up after about 300 rounds.
     */
    public int waitTimeLeft;

    private Context getContext() {
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(closeSplashEvent,
                new IntentFilter("close_splash_event"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(closeSplashAndOpenMainActivityEvent,
                new IntentFilter("close_splash_and_open_activity_event"));

        // Take the ad flag from the extras when it is given
        Bundle extras = this.getIntent().getExtras();
        // The presence check matters, because getBoolean's default of false would otherwise turn
        // ads off for every launch that lacks the extra.
        if (extras != null && extras.get("to_show_ad") != null) {
            isToShowAd = extras.getBoolean("to_show_ad", false);
        }

        String adUnitId = DataHolder.GetAdvertiserId(this);
        // The interstitial is created on every launch, whether or not an ad will be shown, so
        // onDestroy finds it non-null.
        mInterstitial = new MoPubInterstitial(this, adUnitId);
        mInterstitial.setInterstitialAdListener(this);

        DataHolder.setAppContext(this.getApplicationContext());
        try {
            // requestWindowFeature has to run before setContentView, which is why it comes first
            // inside the try.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.splash);

            //Set spash line to rotate
            final ImageView splashLineToRotate = findViewById(R.id.splash_image_line);
            // step is a one-element array so the anonymous runnable can change it. Each tick, 50
            // ms apart, turns the line by step*4 degrees. step climbs from 0 to 361 and then
            // resets, so the angle runs from 0 to 1444 degrees, about four turns, before wrapping
            // to 0.
            final int[] step = {0};
            rotationHandler = new Handler(Looper.getMainLooper());
            rotationRunnable = new Runnable() {
                public void run() {
                    splashLineToRotate.setRotation(step[0] * 4);
                    if (step[0] > 360) step[0] = 0;
                    else step[0]++;
                    rotationHandler.postDelayed(this, 50);
                }
            };
            // The loop reposts itself without end; only onDestroy, by clearing rotationHandler,
            // stops it.
            rotationHandler.postDelayed(rotationRunnable, 0);

            //Set BranchIO
            Branch branch = Branch.a(getApplicationContext(), true);
            // Logs the referring parameters only when initialization reports no error.
            Branch.BranchReferralInitListener initListener = new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {
                    if (error == null) {
                        Log.i("BranchConfigTest", new StringBuilder("deep link data: ")
                                .append(referringParams.toString()).toString());
                    }
                }
            };

            // The session is started twice: once with the intent's data URI and once with the
            // listener that logs the result.
            branch.initSession(getIntent().getData(), this);
            branch.initSession(initListener, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Without a network the splash skips both the ad and the settings and moves straight on.
        if (!Utils.IsNetworkAvailable()) {
            closeAction();
            return;
        }
        if (!isToShowAd) {
            // Without an ad the splash stays up for a fixed 8 seconds. Handler() binds to the
            // current looper, which is the main one because onCreate runs there.
            forceCloseAfterTimeOut = new Handler();
            forceCloseAfterTimeOut.postDelayed(new Runnable() {
                @Override
                public void run() {
                    forceCloseAfterTimeOut.removeCallbacksAndMessages(null);
                    closeAction();
                }
            }, 8000);
        } else {
            // When the first ad is disabled no load starts and no ad callback will arrive, so the
            // flag is set here to mark the ad step as done.
            if (DataHolder.GetIsFirstAdEnabled(SplashActivity.this) && isToShowAd) {
                mInterstitial.load();
            } else {
                isAdFinishedToLoad = true;
            }

            final Runnable parseSettings = new Runnable() {
                public void run() {
                    parseAppSettings();
                }
            };
            // Parsing the settings blocks, so it runs on a plain worker thread; parseAppSettings
            // posts its follow-up work back to the main looper.
            new Thread(parseSettings).start();
        }
    }

    /**
     * Runs on the worker thread started in onCreate. It waits for ApiSynchronizer to finish
     * parsing settings, and its finally block picks the exit path whether the wait completed or
     * was interrupted. The first-ad setting is read again here, not taken from onCreate.
     */
    private void parseAppSettings() {
        waitTimeLeft = 15000;
        ApiSynchronizer apiSynchronizerRef = DataHolder.getSynchronizerInstance();
        try {
            apiSynchronizerRef.ParseAppSettingsAndWait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Checking for ads, if there is need to show ad, then program it
            if (DataHolder.GetIsFirstAdEnabled(SplashActivity.this)) {
                closeAfterAdWaiting = new Handler(Looper.getMainLooper());
                // The poll runs on the main looper. When the ad step is done and the ad is ready,
                // it shows the ad. While loading is still running it reposts every 50 ms as long
                // as time remains. In every other case (failed, not ready, or timed out) it just
                // moves on. For example, if the ad loads after 1.2 s, about 24 rounds have run and
                // waitTimeLeft is 13800.
                closeAfterAdWaiting.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdFinishedToLoad) {
                            if (mInterstitial != null && mInterstitial.isReady()) {
                                // This runs on the main thread, where runOnUiThread executes at
                                // once, so the main activity is started and finish is called
                                // before show().
                                closeAction();
                                mInterstitial.show();
                                return;
                            }
                        } else if (waitTimeLeft > 0) {
                            closeAfterAdWaiting.postDelayed(this, 50);
                            waitTimeLeft -= 50;
                            return;
                        }
                        closeAction();
                    }
                }, 0);
                // If is not, then just take action to move ahead with another activity
            } else {
                closeAction();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Receivers are unregistered here to match their registration in onCreate.
        if (mInterstitial != null) {
            mInterstitial.destroy();
        }
        
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.closeSplashEvent);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.closeSplashAndOpenMainActivityEvent);
        try {
            UIManager.UnbindDrawables(findViewById(R.id.splash_layout));
            ImageView splash_image_center = findViewById(R.id.splash_image_center);
            ImageView splash_image_line = findViewById(R.id.splash_image_line);
            ImageView splash_image_logo = findViewById(R.id.splash_image_logo);
            ImageView splash_image_pla = findViewById(R.id.splash_image_pla);
            ImageView splash_image_yo = findViewById(R.id.splash_image_yo);
            ImageView splash_image_text = findViewById(R.id.splash_image_text);
            // Each image's bitmap is recycled after unbinding. The casts expect BitmapDrawable,
            // and any exception is caught below, so the handler cleanup after the try still runs.
            if (splash_image_center != null) {
                ((BitmapDrawable) splash_image_center.getDrawable()).getBitmap().recycle();
            }
            if (splash_image_line != null) {
                ((BitmapDrawable) splash_image_line.getDrawable()).getBitmap().recycle();
            }
            if (splash_image_logo != null) {
                ((BitmapDrawable) splash_image_logo.getDrawable()).getBitmap().recycle();
            }
            if (splash_image_pla != null) {
                ((BitmapDrawable) splash_image_pla.getDrawable()).getBitmap().recycle();
            }
            if (splash_image_yo != null) {
                ((BitmapDrawable) splash_image_yo.getDrawable()).getBitmap().recycle();
            }
            if (splash_image_text != null) {
                ((BitmapDrawable) splash_image_text.getDrawable()).getBitmap().recycle();
            }
            Runtime.getRuntime().gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Clearing each handler keeps the 8-second timer, the ad poll and the rotation loop from
        // firing after the activity is destroyed.
        if (forceCloseAfterTimeOut != null) {
            forceCloseAfterTimeOut.removeCallbacksAndMessages(null);
        }
        if (closeAfterAdWaiting != null) {
            closeAfterAdWaiting.removeCallbacksAndMessages(null);
        }
        if (this.rotationHandler != null) {
            this.rotationHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Skips Activity's own key handling by not calling super, and reports every key as
        // unhandled.
        return false;
    }

    /**
     * The widget opens the app here asking for the player (to_open_player); the request goes on to
     * the home screen.
     */
    @Override
    public void startActivity(Intent intent) {
        if (getIntent().getBooleanExtra("to_open_player", false)) intent.putExtra("to_open_player", true);
        super.startActivity(intent);
    }

    private void closeAction() {
        // closeAction can be reached from the worker thread in parseAppSettings, so it hops to the
        // UI thread; when it is called on the main thread, the runnable executes immediately.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIManager.OpenMainActivity(getContext());
                finish();
            }
        });
    }

    public Runnable rotationRunnable;
    public Handler rotationHandler;

    private void changeLanguage(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, null);
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // Both success and failure only mark loading as finished; the poll calls isReady to tell
        // the two apart.
        isAdFinishedToLoad = true;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

        isAdFinishedToLoad = true;
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        // NOTE: Update the time on which ad was displayed
        DataHolder.UpdateLastAdAppearanceTime(this.getContext());
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {

    }
}
