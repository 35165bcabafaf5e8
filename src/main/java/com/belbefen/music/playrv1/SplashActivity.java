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

    public boolean isToShowAd = true;

    public Handler forceCloseAfterTimeOut = null;
    public Handler closeAfterAdWaiting = null;

    public BroadcastReceiver closeSplashEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
    public BroadcastReceiver closeSplashAndOpenMainActivityEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UIManager.OpenMainActivity(getContext());
            finish();
        }
    };

    public boolean isAddFinishedToLoad = false;
    public MoPubInterstitial mInterstitial;
    public int wait_time_offset;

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
        Bundle b = this.getIntent().getExtras();
        if (b != null && b.get("to_show_ad") != null) {
            isToShowAd = b.getBoolean("to_show_ad", false);
        }

        String id = DataHolder.GetAdvertiserId(this);
        mInterstitial = new MoPubInterstitial(this, id);
        mInterstitial.setInterstitialAdListener(this);

        DataHolder.setAppContext(this.getApplicationContext());
        try {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.splash);

            //Set spash line to rotate
            final ImageView splashLineToRotate = findViewById(R.id.splash_image_line);
            final int[] i = {0};
            myHandler = new Handler(Looper.getMainLooper());
            myRunnable = new Runnable() {
                public void run() {
                    splashLineToRotate.setRotation(i[0] * 4);
                    if (i[0] > 360) i[0] = 0;
                    else i[0]++;
                    myHandler.postDelayed(this, 50);
                }
            };
            myHandler.postDelayed(myRunnable, 0);

            //Set BranchIO
            Branch branch = Branch.a(getApplicationContext(), true);
            Branch.BranchReferralInitListener callbackUrl = new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {
                    if (error == null) {
                        Log.i("BranchConfigTest", new StringBuilder("deep link data: ")
                                .append(referringParams.toString()).toString());
                    }
                }
            };

            branch.initSession(getIntent().getData(), this);
            branch.initSession(callbackUrl, this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (!Utils.IsNetworkAvailable()) {
            closeAction();
            return;
        }
        if (!isToShowAd) {
            forceCloseAfterTimeOut = new Handler();
            forceCloseAfterTimeOut.postDelayed(new Runnable() {
                @Override
                public void run() {
                    forceCloseAfterTimeOut.removeCallbacksAndMessages(null);
                    closeAction();
                }
            }, 8000);
        } else {
            if (DataHolder.GetIsFirstAdEnabled(SplashActivity.this) && isToShowAd) {
                mInterstitial.load();
            } else {
                isAddFinishedToLoad = true;
            }

            final Runnable r = new Runnable() {
                public void run() {
                    parseAppSettings();
                }
            };
            new Thread(r).start();
        }
    }

    private void parseAppSettings() {
        wait_time_offset = 15000;
        ApiSynchronizer apiSynchronizerRef = DataHolder.getSynchronizerInstance();
        try {
            apiSynchronizerRef.ParseAppSettingsAndWait();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // Checking for ads, if there is need to show ad, then program it
            if (DataHolder.GetIsFirstAdEnabled(SplashActivity.this)) {
                closeAfterAdWaiting = new Handler(Looper.getMainLooper());
                closeAfterAdWaiting.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAddFinishedToLoad) {
                            if (mInterstitial != null && mInterstitial.isReady()) {
                                closeAction();
                                mInterstitial.show();
                                return;
                            }
                        } else if (wait_time_offset > 0) {
                            closeAfterAdWaiting.postDelayed(this, 50);
                            wait_time_offset -= 50;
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
        if (forceCloseAfterTimeOut != null) {
            forceCloseAfterTimeOut.removeCallbacksAndMessages(null);
        }
        if (closeAfterAdWaiting != null) {
            closeAfterAdWaiting.removeCallbacksAndMessages(null);
        }
        if (this.myHandler != null) {
            this.myHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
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
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIManager.OpenMainActivity(getContext());
                finish();
            }
        });
    }

    public Runnable myRunnable;
    public Handler myHandler;

    private void changeLanguage(String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getApplicationContext().getResources().updateConfiguration(config, null);
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        isAddFinishedToLoad = true;
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

        isAddFinishedToLoad = true;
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
