package com.belbefen.music.playrv1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.core.view.GravityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Services.MusicService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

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
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what the main looper has due now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run on, running the main looper's delayed posts (drawer clicks, layout frames, time-outs). */
    protected static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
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

    /** Taps the row of the screen's drawer; the drawer closes before the row's screen starts. */
    protected static void tapDrawerRow(Activity screen, int row) {
        ListView drawer = screen.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        later(300);
    }

    /** Picks the item of the popup menu the last tap opened. */
    protected static void pickMenuItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        later(50);
    }

    /** The dialog the last step opened; it is showing. */
    protected static Dialog shownDialog() {
        later(50);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Taps the dialog's button. */
    protected static void press(Dialog dialog, int which) {
        (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        later(100);
    }

    /** Types the name into a playlist's name prompt (create or rename) and taps OK. */
    protected static void enterName(Dialog prompt, String name) {
        ((EditText) prompt.findViewById(R.id.editTextDialogUserInput)).setText(name);
        press(prompt, DialogInterface.BUTTON_POSITIVE);
    }

    /** Signs the server's seeded account in through the app's Auth and waits for its data. */
    protected void signIn() {
        DataHolder.getAuthService().PasswordSignIn("test@example.com", "secret1");
        waitForSignIn();
    }

    /** Waits until a sign-in has downloaded the user's data (the app's toast says so). */
    protected void waitForSignIn() {
        String signedIn = app().getString(R.string.ToastPrompt_LoggedIn);
        waitFor("sign-in and download", () -> signedIn.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** The replacement server's log: a line a request, and the reset codes it made. */
    protected static String serverLog() {
        try {
            return new String(Files.readAllBytes(Paths.get("stubs/server/.run/server.log")), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** How often the text occurs in the server's log. */
    protected static int serverLogCount(String text) {
        return serverLog().split(Pattern.quote(text), -1).length - 1;
    }

    /** A mono 16-bit PCM WAV file of a tone, the given seconds at 8 kHz. */
    protected static File writeWav(File file, int seconds) throws IOException {
        int samples = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) wav.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        Files.write(file.toPath(), wav.array());
        return file;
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
        DataHolder.systemPlaylistsOrderByString = "LAST_MODIFIED";
        DataHolder.radioStationsOrderByString = "NAME";
        // The broadcast manager is a singleton too: its receivers would be earlier tests' screens.
        org.robolectric.util.ReflectionHelpers.setStaticField(
                androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
    }

    /** Saves a PNG of the screen with its drawer open. */
    protected void drawerShot(NewDrawerActivity screen, String name) {
        screen.fullLayout.openDrawer(GravityCompat.START, false);
        screenshot(screen, name);
        screen.fullLayout.closeDrawer(GravityCompat.START, false);
    }

    /** Saves a PNG of the activity's window under target/screenshots/. */
    protected void screenshot(Activity activity, String name) {
        screenshot(activity, null, name);
    }

    /** Saves a PNG of the activity's window with the dialog's window drawn over its middle, when one is given. */
    protected void screenshot(Activity activity, Dialog dialog, String name) {
        idle();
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

    /**
     * Waits until the music service plays the song at this path, told by its play-state broadcast (a song ends soon
     * under Robolectric, so the state is read when the broadcast arrives), and pauses it there as the user would: the
     * service repeats the whole queue by default.
     */
    protected void waitUntilPlaying(String path, String name) {
        boolean[] played = {false};
        BroadcastReceiver playState = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MusicService service = DataHolder.getMusicService();
                Song song = DataHolder.getCurrentlyPlayed();
                if (!played[0] && service.IsPng() && song != null && path.equals(song.getPath())) {
                    played[0] = true;
                    service.PausePlayer(true, true);
                }
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app());
        broadcasts.registerReceiver(playState, new IntentFilter("play_state_changed"));
        try {
            waitFor("playing " + name, () -> {
                if (!played[0]) later(5);
                return played[0];
            });
        } finally {
            broadcasts.unregisterReceiver(playState);
        }
    }
}
