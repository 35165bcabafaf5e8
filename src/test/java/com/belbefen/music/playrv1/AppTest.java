package com.belbefen.music.playrv1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Services.MusicService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the app's tests: they run the app's own classes under Robolectric against the replacement
 * server (stubs/server), started around the test command by stubs/server/with-server.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and waits (background threads do the network work) until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Robolectric binds no service by itself: the app's bindService gets the real MusicService's binder. */
    protected MusicService bindMusicService() {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MusicService.class), service.onBind(new Intent()));
        return service;
    }

    /** The next activity the app started, of the given class, waiting for it. */
    protected Intent nextStarted(Class<? extends Activity> type) {
        final Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to start", () -> {
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The home screen's controller after launchHome(), e.g. to stop it when another screen covers it. */
    protected ActivityController<MainActivity> homeController;

    /** Launches the app from SplashActivity as the launcher does, and opens the home screen it leads to. */
    protected MainActivity launchHome() {
        bindMusicService();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        screenshot(splash, "splash");
        homeController = Robolectric.buildActivity(MainActivity.class, nextStarted(MainActivity.class)).setup();
        return homeController.get();
    }

    /**
     * Each test gets a new Application, but the app's static state stays in the JVM: it is cleared
     * so that a test starts as a fresh launch does (no screen marked active, no cached helpers that
     * hold an earlier test's context or service).
     */
    @Before
    public void clearAppStatics() {
        MainActivity.active = false;
        MainActivity.destroyed = true;
        PlayoProActivity.active = false;
        DataHolder.sinchronizerInstance = null;
        DataHolder.authService = null;
        DataHolder.imageLoader = null;
        DataHolder.serivce = null;
        DataHolder.playListData = null;
        DataHolder.currentlyPlayed = null;
        // The broadcast manager is a singleton too: its receivers would be earlier tests' screens.
        org.robolectric.util.ReflectionHelpers.setStaticField(
                androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
    }

    /** Saves a PNG of the activity's window under target/screenshots/. */
    protected void screenshot(Activity activity, String name) {
        screenshot(activity, null, name);
    }

    /** Saves a PNG of the activity's window with the dialog's window drawn over its middle, when one is given. */
    protected void screenshot(Activity activity, Dialog dialog, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
