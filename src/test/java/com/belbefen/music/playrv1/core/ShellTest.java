package com.belbefen.music.playrv1.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.belbefen.music.playrv1.*;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Entities.Notification;
import com.belbefen.music.playrv1.Fragments.AuthFragment;
import com.belbefen.music.playrv1.Services.ApiSynchronizer;
import com.belbefen.music.playrv1.Services.MusicService;
import com.belbefen.music.playrv1.Services.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** The app's shell: splash, home screen prompts, tour, About, the web page, dev mode and network changes. */
public class ShellTest extends AppTest {

    /** How many of the activities started since the last call are of the given class. */
    private int started(Class<? extends Activity> type) {
        int n = 0;
        for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) n++;
        return n;
    }

    /** Starts a splash; a splash that finished is destroyed, as the system does, before the next one. */
    private SplashActivity splash(Intent intent) {
        if (splash != null && splash.get().isFinishing()) splash.pause().stop().destroy();
        splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        return splash.get();
    }

    private ActivityController<SplashActivity> splash;

    @Test
    public void splashWithoutNetworkOpensHomeOnceAndServesAsWaitScreen() throws Exception {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        splash(new Intent(Intent.ACTION_MAIN));
        // Time for a second opening, had the splash gone on to fetch the settings.
        for (int i = 0; i < 20; i++) { later(100); Thread.sleep(50); }
        assertEquals(1, started(MainActivity.class));
        assertEquals(0, DataHolder.GetLastSynchronizerRunTime(app()).getTime());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // A failed sign-in closes the wait screen without opening home; a sign-out opens home.
        Intent wait = new Intent().putExtra("to_show_ad", false);
        SplashActivity signingIn = splash(wait);
        DataHolder.getAuthService().PasswordSignIn("test@example.com", "wrong-password");
        waitFor("the wait screen to close", signingIn::isFinishing);
        assertEquals(0, started(MainActivity.class));
        SplashActivity signingOut = splash(wait);
        DataHolder.getAuthService().SignOut(false);
        waitFor("home after sign-out", signingOut::isFinishing);
        assertEquals(1, started(MainActivity.class));
        // Without an answer the wait screen gives up after 8 s and opens home.
        SplashActivity stuck = splash(wait);
        later(7900);
        assertFalse(stuck.isFinishing());
        later(200);
        assertTrue(stuck.isFinishing());
        assertEquals(1, started(MainActivity.class));
    }

    /** Closes home (whose destroy stops the sync service) and launches it again. */
    private MainActivity reopenHome() {
        homeController.pause().stop().destroy();
        shadowOf(app()).clearStartedServices();
        while (shadowOf(app()).getNextStoppedService() != null) ;
        homeController = Robolectric.buildActivity(MainActivity.class, new Intent(app(), MainActivity.class)).setup();
        return homeController.get();
    }

    private void notice(String type) {
        new Notification("New Version Out Now", "Please update", "", "Update Now", type, "1.0", type + "-1", "2024-05-01").save();
    }

    @Test
    public void homeShowsBlockAndUpdateNoticesTourRaterAndExit() {
        MainActivity home = launchHome();
        assertFalse(MainActivity.paused);
        // First launch: the tour, whose last page holds the sign-in form.
        ViewFlipperSampleActivity tour = open(ViewFlipperSampleActivity.class, nextStarted(ViewFlipperSampleActivity.class));
        screenshot(tour, "home-tour");
        for (int i = 0; i < 3; i++) tour.nextButton.performClick();
        assertEquals(View.INVISIBLE, tour.nextButton.getVisibility());
        assertTrue(tour.getSupportFragmentManager().findFragmentById(R.id.tour_login_frame_layout) instanceof AuthFragment);
        screenshot(tour, "home-tour-sign-in");
        tour.findViewById(R.id.tour_skip_button).performClick();
        assertTrue(tour.isFinishing());

        // Back asks before leaving; OK stops the music service and closes home.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        assertFalse(home.isFinishing());
        screenshot(home, exit, "home-exit");
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(0);
        assertTrue(home.isFinishing());
        assertEquals(MusicService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // A Block notice for this version: a prompt that cannot be dismissed, and the sync service stops.
        notice("Block");
        home = reopenHome();
        AlertDialog block = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(block.isShowing());
        assertFalse(shadowOf(block).isCancelable());
        screenshot(home, block, "home-block-notice");
        assertEquals(0, started(ViewFlipperSampleActivity.class));
        boolean syncStopped = false;
        for (Intent i; (i = shadowOf(app()).getNextStoppedService()) != null; )
            syncStopped |= i.getComponent().getClassName().equals(ApiSynchronizer.class.getName());
        assertTrue(syncStopped);
        block.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        later(0);
        assertEquals("market://details?id=" + app().getPackageName(), shadowOf(app()).getNextStartedActivity().getDataString());

        // An Update notice: a prompt that can be put off. With song notifications on, their service starts too.
        Notification.deleteAll(Notification.class);
        notice("Update");
        DataHolder.SetIsSongNotificationsEnabled(true, app());
        home = reopenHome();
        boolean notificationsStarted = false;
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
            notificationsStarted |= i.getComponent().getClassName().equals(NotificationService.class.getName());
        assertTrue(notificationsStarted);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Later", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(shadowOf(prompt).isCancelable());
        screenshot(home, prompt, "home-update-notice");

        // The rater shows every 5th launch (the platforms/ setting); 5 stars open the store.
        Notification.deleteAll(Notification.class);
        app().getSharedPreferences("appRater", 0).edit().putLong("launchCount", 4).commit();
        home = reopenHome();
        Dialog rater = ShadowDialog.getLatestDialog();
        assertTrue(rater.isShowing());
        screenshot(home, rater, "home-rater");
        RatingBar stars = rater.findViewById(R.id.rating_bar);
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 5, true);
        assertFalse(rater.isShowing());
        assertEquals("market://details?id=" + app().getPackageName(), shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(app().getSharedPreferences("appRater", 0).getBoolean("isRateProcessed", false));
    }

    @Test
    public void aboutOpensTheCopyrightPageInTheWebView() {
        MainActivity home = launchHome();
        AboutActivity about = open(AboutActivity.class, new Intent(home, AboutActivity.class));
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_copyright).performClick();
        Intent pageIntent = nextStarted(WebViewActivity.class);
        WebViewActivity page = open(WebViewActivity.class, pageIntent);
        WebView web = page.findViewById(R.id.web_view);
        // The server has the page, so it is shown rather than the fallback copy.
        waitFor("the copyright page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertEquals(UrlHelper.getApiRoot() + "copyrights_issues.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Copyright issues", page.getSupportActionBar().getTitle().toString());
        screenshot(page, "about-copyright-page");

        // http links go out to the browser, mailto builds an email, https pages stay in the view.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.com/x"));
        assertEquals("http://example.com/x", shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:copyright@musicapi.example?subject=Hi"));
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("copyright@musicapi.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api-v2.soundcloud.com/x"));

        // A copyright page the host lacks falls back to the built-in address; a later link still loads.
        pageIntent.putExtra("web_view_link", "https://apiv1.musicapi.example/legal/copyrights_issues.html");
        page.onNewIntent(pageIntent);
        waitFor("the fallback page", () -> "https://www.vendor.example/copyrights_issues.html".equals(shadowOf(web).getLastLoadedUrl()));
        page.onNewIntent(new Intent(pageIntent).putExtra("web_view_link", "https://api-v2.soundcloud.com/tracks/300101"));
        assertEquals("https://api-v2.soundcloud.com/tracks/300101", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void devModeSavesSettingsAndAnApiRootThatIsThenUsed() {
        MainActivity home = launchHome();
        SearchActivity search = open(SearchActivity.class, new Intent(home, SearchActivity.class).putExtra("selectedIndex", 0));
        AutoCompleteTextView field = search.findViewById(R.id.action_bar_auto_complete_view);
        field.setText("dev_mode");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        DevMode dev = open(DevMode.class, nextStarted(DevMode.class));
        EditText screens = dev.findViewById(R.id.ad_show_after_screens);
        EditText root = dev.findViewById(R.id.sync_api_root);
        assertEquals("3", screens.getText().toString());
        assertEquals(UrlHelper.getApiRoot(), root.getText().toString());
        screenshot(dev, "dev-mode");

        screens.setText("7");
        root.setText("http://apiv1.musicapi.example/");
        Toolbar bar = dev.findViewById(R.id.app_bar);
        // A cleared number field: nothing is saved and the screen stays open to correct it.
        EditText sync = dev.findViewById(R.id.sync_time_seconds);
        String syncSeconds = sync.getText().toString();
        sync.setText("");
        dev.onOptionsItemSelected(bar.getMenu().findItem(R.id.save_menu_item));
        assertFalse(dev.isFinishing());
        assertEquals(3, DataHolder.GetAdShowAfterScreens(app()));
        sync.setText(syncSeconds);
        dev.onOptionsItemSelected(bar.getMenu().findItem(R.id.save_menu_item));
        assertTrue(dev.isFinishing());
        // The stored values are read back by the reopened screen.
        Intent reopened = nextStarted(DevMode.class);
        DevMode again = open(DevMode.class, reopened);
        assertEquals("7", ((EditText) again.findViewById(R.id.ad_show_after_screens)).getText().toString());
        assertEquals("http://apiv1.musicapi.example/", ((EditText) again.findViewById(R.id.sync_api_root)).getText().toString());
        assertEquals(7, DataHolder.GetAdShowAfterScreens(app()));

        // Requests are built on the new root, and a fresh settings fetch through it succeeds.
        assertTrue(UrlHelper.getApiPlatformsPath(app()).startsWith("http://apiv1.musicapi.example/platforms"));
        homeController.pause().stop();
        DataHolder.ClearLastSynchronizerRunTime(app());
        launchHome();
        assertTrue(DataHolder.GetLastSynchronizerRunTime(app()).getTime() > 0);
    }

    @Test
    public void networkChangesReachTheOpenScreen() {
        MainActivity home = launchHome();
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        later(100);
        assertEquals(home.getString(R.string.MainPage_NoInternetConnetion), ShadowToast.getTextOfLatestToast());
    }
}
