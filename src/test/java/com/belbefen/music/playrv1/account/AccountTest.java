/*
 * Runs the app's account jobs against the server at ROOT: sign-in forms, registration, password
 * sign-in, password reset, token refresh and sign-out, each started from the launcher's home
 * screen. Results are checked through the stored LocalAccountData, DataHolder's auth service,
 * toasts, dialogs and the activities started. Static helpers talk to the server directly over HTTP
 * to make accounts, tokens and playlists, and read its log to count requests and learn reset
 * codes. Emails are made unique with a static counter plus System.nanoTime, so runs against the
 * same server do not collide. Many steps poll, because requests run off the UI thread.
 */
package com.belbefen.music.playrv1.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.AppLoginActivity;
import com.belbefen.music.playrv1.AppTest;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.DevMode;
import com.belbefen.music.playrv1.Entities.LocalAccountData;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Fragments.AuthFragment;
import com.belbefen.music.playrv1.Fragments.EmailRegisterFragment;
import com.belbefen.music.playrv1.Fragments.PasswordLoginFragment;
import com.belbefen.music.playrv1.MainActivity;
import com.belbefen.music.playrv1.Network.NetworkResultWithCode;
import com.belbefen.music.playrv1.Network.RequestMaker;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.ResetPasswordAccessCodeActivity;
import com.belbefen.music.playrv1.ResetPasswordActivity;
import com.belbefen.music.playrv1.SearchActivity;
import com.belbefen.music.playrv1.SplashActivity;
import com.belbefen.music.playrv1.ViewFlipperSampleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Account jobs from the launcher: the sign-in screen, register, password sign-in, reset, token refresh, sign-out. */
public class AccountTest extends AppTest {
    /**
     * API root used by every direct request; server-log lines are matched by its host.
     */
    static final String ROOT = "https://apiv1.musicapi.example/";
    /**
     * Incremented once for each account the tests make, and joined with nanoTime to form new
     * emails.
     */
    static int accounts;

    // ---- the jobs ----

    @Test
    public void signInScreenSwitchesFormsAndFacebookNeverSignsIn() {
        launchHome();
        // The first-run tour ends on the sign-in page; its forms swap by replacing AuthFragment in the tour's frame.
        ViewFlipperSampleActivity tour = open(ViewFlipperSampleActivity.class, nextStarted(ViewFlipperSampleActivity.class));
        // The tour frame's own fragment is kept, so that the check further down proves a form swap
        // replaced the outer AuthFragment itself.
        Fragment first = tour.getSupportFragmentManager().findFragmentById(R.id.tour_login_frame_layout);
        assertTrue(form(tour, R.id.tour_login_frame_layout) instanceof PasswordLoginFragment);
        // In the password form, this button swaps in the register form.
        tour.findViewById(R.id.password_login_sign_in).performClick();
        assertTrue(form(tour, R.id.tour_login_frame_layout) instanceof EmailRegisterFragment);
        assertNotEquals(first, tour.getSupportFragmentManager().findFragmentById(R.id.tour_login_frame_layout));
        tour.findViewById(R.id.email_register_log_in).performClick();
        assertTrue(form(tour, R.id.tour_login_frame_layout) instanceof PasswordLoginFragment);
        // The tour swaps forms in place and stays open.
        assertFalse(tour.isFinishing());
        tour.findViewById(R.id.tour_skip_button).performClick();

        // The drawer's sign-in screen swaps its forms by opening itself again with the other type.
        AppLoginActivity login = signInFromDrawer();
        assertEquals(app().getString(R.string.UserLoginPage_SignInTitle), login.getSupportActionBar().getTitle().toString());
        assertTrue(form(login, R.id.auth_buttons_layout) instanceof PasswordLoginFragment);
        screenshot(login, "account-sign-in");
        login.findViewById(R.id.password_login_sign_in).performClick();
        // Unlike the tour, the drawer's screen finishes itself. It then starts a new
        // AppLoginActivity whose title and form are the register ones.
        assertTrue(login.isFinishing());
        AppLoginActivity signUp = open(AppLoginActivity.class, nextStarted(AppLoginActivity.class));
        assertEquals(app().getString(R.string.Button_SignUp), signUp.getSupportActionBar().getTitle().toString());
        assertTrue(form(signUp, R.id.auth_buttons_layout) instanceof EmailRegisterFragment);
        screenshot(signUp, "account-sign-up");
        signUp.findViewById(R.id.email_register_log_in).performClick();
        login = open(AppLoginActivity.class, nextStarted(AppLoginActivity.class));
        assertTrue(form(login, R.id.auth_buttons_layout) instanceof PasswordLoginFragment);

        // The third-party sign-in button only shows the generic error toast. It neither signs in
        // nor closes the screen.
        login.findViewById(R.id.auth_facebook_sign_in).performClick();
        assertEquals(app().getString(R.string.SomeErrorOccured), toast());
        assertFalse(DataHolder.getAuthService().isAuthorized());
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerSignsInAutomatically() {
        AppLoginActivity login = openSignIn();
        login.findViewById(R.id.password_login_sign_in).performClick();
        AppLoginActivity signUp = open(AppLoginActivity.class, nextStarted(AppLoginActivity.class));
        // '+' in the email and "&=%+" in the password travel in the sign-in form that follows the registration.
        String email = "new+" + (++accounts) + System.nanoTime() + "@example.com", password = "p&ss=%+1";
        type(signUp, R.id.email_register_email, email);
        type(signUp, R.id.email_register_password, password);
        signUp.findViewById(R.id.email_register_sign_in).performClick();
        // The button is disabled as soon as the request starts, before any answer arrives.
        assertFalse(signUp.findViewById(R.id.email_register_sign_in).isEnabled());
        signedIn(signUp);
        assertEquals(email, LocalAccountData.get(app()).getEmail());
        // The drawer shows the part of the email before '@' as the user's name.
        assertEquals(email.substring(0, email.indexOf('@')), drawerName());
    }

    @Test
    public void passwordSignInStoresAccountSyncsDataAndClosesTheScreen() throws Exception {
        String email = newAccount("secret1");
        // A playlist is put on the server for the account before the app signs in, so the sync
        // after sign-in has exactly one to bring down.
        post("me/playlists/", "[{\"Name\":\"Road trip\",\"Position\":1}]", accessToken(email, "secret1"));

        AppLoginActivity login = openSignIn();
        type(login, R.id.password_login_email, email);
        type(login, R.id.password_login_password, "wrong12");
        Button button = login.findViewById(R.id.password_login_login);
        button.performClick();
        // The button comes back enabled only when the refusal arrives, which marks the end of the
        // request.
        waitFor("the wrong password to be refused", button::isEnabled);
        assertEquals(app().getString(R.string.UserLoginPage_WrongUsernameOrPassword), toast());
        assertFalse(DataHolder.getAuthService().isAuthorized());

        type(login, R.id.password_login_password, "secret1");
        button.performClick();
        signedIn(login);
        LocalAccountData account = LocalAccountData.get(app());
        assertEquals(email, account.getEmail());
        assertTrue(account.getLocalToken() != null && account.getRefreshToken() != null);
        // The password and the tokens stay out of the device log.
        for (ShadowLog.LogItem log : ShadowLog.getLogs())
            assertFalse(log.msg, log.msg.contains("secret1") || log.msg.contains(account.getLocalToken()) || log.msg.contains(account.getRefreshToken()));
        List<PlayList> lists = PlayList.getAllUserPlaylists();
        assertEquals(1, lists.size());
        assertEquals("Road trip", lists.get(0).getName());
        // Once signed in, the drawer hides its sign-in button (INVISIBLE).
        assertEquals(View.INVISIBLE, homeController.get().findViewById(R.id.account_sign_in).getVisibility());
        assertEquals(account.getName(), drawerName());
        drawerShot(homeController.get(), "account-signed-in");
    }

    @Test
    public void forgotPasswordResetsWithTheServersCodeAndSignsIn() throws Exception {
        String email = newAccount("secret1");
        AppLoginActivity login = openSignIn();
        login.findViewById(R.id.password_login_forgot_password).performClick();
        ResetPasswordActivity reset = open(ResetPasswordActivity.class, nextStarted(ResetPasswordActivity.class));
        type(reset, R.id.reset_password_email_field, email);
        // The latest dialog is remembered, so the wait can tell a newly shown dialog from it.
        Dialog before = ShadowDialog.getLatestDialog();
        reset.findViewById(R.id.reset_password_reset_button).performClick();
        // The email is sent off the UI thread; its dialog follows the server's answer.
        waitFor("the reset email sent", () -> ShadowDialog.getLatestDialog() != before);
        screenshot(reset, "account-reset-sent");
        Dialog sent = ShadowDialog.getLatestDialog();
        ((AlertDialog) sent).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ResetPasswordAccessCodeActivity code = open(ResetPasswordAccessCodeActivity.class, nextStarted(ResetPasswordAccessCodeActivity.class));

        // The real code is read from the server's log.
        String made = resetCode(email);
        // Types a code that surely differs from the real one: "1111" if the server made "0000",
        // otherwise "0000".
        type(code, R.id.reset_password_code_field, made.equals("0000") ? "1111" : "0000");
        type(code, R.id.reset_password_new_password, "newpass1");
        code.findViewById(R.id.reset_password_update_button).performClick();
        // The code is judged by the server, so the refusal toast is awaited rather than read at
        // once.
        waitFor("the wrong code to be refused", () -> app().getString(R.string.Error_CodeWasWrong).equals(toast()));

        type(code, R.id.reset_password_code_field, made);
        code.findViewById(R.id.reset_password_update_button).performClick();
        screenshot(code, "account-reset-code");
        waitFor("signed in with the new password", () -> DataHolder.getAuthService().isAuthorized());
        assertEquals(email, LocalAccountData.get(app()).getEmail());
        // A successful reset signs in and starts MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted(MainActivity.class).getComponent().getClassName());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheRequestRepeated() throws Exception {
        AppLoginActivity login = openSignIn();
        type(login, R.id.password_login_email, "short@example.com");
        type(login, R.id.password_login_password, "secret1");
        login.findViewById(R.id.password_login_login).performClick();
        signedIn(login);
        // Keeps the token that is about to expire, so its replacement can be detected.
        String expired = LocalAccountData.get(app()).getLocalToken();
        Thread.sleep(5500); // short@example.com's tokens last 5 s
        // Baselines of server-log counts are taken here, so later checks count only lines the sync
        // adds: successful token POSTs, any 401, and successful playlist fetches.
        int refreshes = serverLogCount("POST apiv1.musicapi.example/token -> 200"), refused = serverLogCount(" -> 401");
        int lists = serverLogCount("GET apiv1.musicapi.example/me/playlists/ -> 200");

        // Back later: the launch starts the account sync, whose first round finds the token expired.
        homeController.pause().stop();
        launchHome();
        // Robolectric records started services without creating them, so the sync service is found
        // in that record and created from the same intent.
        Intent sync = nextStartedService(com.belbefen.music.playrv1.Services.ApiSynchronizer.class);
        Robolectric.buildService(com.belbefen.music.playrv1.Services.ApiSynchronizer.class, sync).create();
        waitFor("the refreshed token", () -> !expired.equals(LocalAccountData.get(app()).getLocalToken()));
        waitFor("the repeated request", () -> serverLogCount("GET apiv1.musicapi.example/me/playlists/ -> 200") > lists);
        // Each request refused with the expired token refreshed it once.
        assertTrue(serverLogCount(" -> 401") > refused);
        // Each new 401 is matched by exactly one new successful token POST. For example, 2
        // refusals and 2 refreshes pass, while 2 refusals and 3 refreshes fail.
        assertEquals(serverLogCount(" -> 401") - refused, serverLogCount("POST apiv1.musicapi.example/token -> 200") - refreshes);
        assertNotEquals(expired, LocalAccountData.get(app()).getLocalToken());
        assertTrue(DataHolder.getAuthService().isAuthorized());
    }

    @Test
    public void signOutClearsUserDataAndShowsTheSignInButtonAgain() throws Exception {
        String email = newAccount("secret1");
        post("me/playlists/", "[{\"Name\":\"Road trip\",\"Position\":1}]", accessToken(email, "secret1"));
        MainActivity home = launchHome();
        // Signs in through the auth service directly; the forms are covered by the other tests.
        DataHolder.getAuthService().PasswordSignIn(email, "secret1");
        waitForSignIn();
        assertEquals(1, PlayList.getAllUserPlaylists().size());

        // Saving another API root in the developer screen, which a search for "dev_mode" opens, signs out.
        home.onOptionsItemSelected(((Toolbar) home.findViewById(R.id.app_bar)).getMenu().findItem(R.id.search));
        SearchActivity search = open(SearchActivity.class, nextStarted(SearchActivity.class));
        search.myAutoComplete.setText("dev_mode");
        search.myAutoComplete.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        homeController.pause().stop();
        DevMode dev = open(DevMode.class, nextStarted(DevMode.class));
        // This differs from ROOT only by the explicit port. Any change of the root saved here
        // signs the user out.
        type(dev, R.id.sync_api_root, "https://apiv1.musicapi.example:443/");
        shadowOf(dev).clickMenuItem(R.id.save_menu_item);
        // Signing out shows the splash screen, and the user data is already cleared when it
        // appears.
        SplashActivity splash = open(SplashActivity.class, nextStarted(SplashActivity.class));
        screenshot(splash, "account-signing-out");
        assertFalse(DataHolder.getAuthService().isAuthorized());
        assertEquals(null, LocalAccountData.get(app()).getEmail());
        assertEquals(0, PlayList.getAllUserPlaylists().size());
        // Runs the splash's 8 s timeout so the splash finishes.
        later(8000);
        assertTrue(splash.isFinishing());
        // Home returns from behind the splash and must show the sign-in button again.
        homeController.restart().resume();
        assertEquals(View.VISIBLE, home.findViewById(R.id.account_sign_in).getVisibility());
        drawerShot(home, "account-signed-out");
    }

    // ---- rules ----

    @Test
    public void fieldChecksReportTheFirstFailingRuleAndSendNothing() {
        AppLoginActivity login = openSignIn();
        int requests = requests();
        // Each case holds an email, a password and the name of the expected string resource. Every
        // case fails a different first rule; for example, an empty email with an empty password
        // reports the email.
        String[][] signIn = {
                {"", "", "UserLoginPage_InvalidEmailAddress"}, {"not-an-email", "secret1", "UserLoginPage_InvalidEmailAddress"},
                {"a@example.com", "", "PleaseEnterYourPassword"}, {"a@example.com", "12345", "YourPasswordMustHaveAtLeastXCharacters"}};
        for (String[] c : signIn) {
            type(login, R.id.password_login_email, c[0]);
            type(login, R.id.password_login_password, c[1]);
            login.findViewById(R.id.password_login_login).performClick();
            // The expected text is looked up by resource name, so the table can hold names.
            assertEquals(string(c[2]), toast());
            // The button stays enabled because nothing was sent.
            assertTrue(login.findViewById(R.id.password_login_login).isEnabled());
        }
        login.findViewById(R.id.password_login_sign_in).performClick();
        AppLoginActivity signUp = open(AppLoginActivity.class, nextStarted(AppLoginActivity.class));
        String[][] register = {
                {"", "", "UserLoginPage_InvalidEmailAddress"}, {"a@example.com", "", "PeaseEnterYourPassword"},
                {"not-an-email", "secret1", "UserLoginPage_InvalidEmailAddress"}, {"a@example.com", "12345", "YourPasswordMustHaveAtLeastXCharacters"}};
        for (String[] c : register) {
            type(signUp, R.id.email_register_email, c[0]);
            type(signUp, R.id.email_register_password, c[1]);
            signUp.findViewById(R.id.email_register_sign_in).performClick();
            assertEquals(string(c[2]), toast());
            assertTrue(signUp.findViewById(R.id.email_register_sign_in).isEnabled());
        }
        // Opened straight by intent, with no reset request before it.
        ResetPasswordAccessCodeActivity code = open(ResetPasswordAccessCodeActivity.class, new Intent(app(), ResetPasswordAccessCodeActivity.class));
        String[][] reset = {
                {"", "newpass1", "PleaseEnterYourAccessCode"}, {"123", "newpass1", "OopsThatCodeWasWrongTryAgain"},
                {"1234", "", "EmptyNewPasswordField"}, {"1234", "12345", "YourPasswordMustHaveAtLeastXCharacters"}};
        for (String[] c : reset) {
            // The toast record is cleared so that the wait below sees only this case's toast.
            ShadowToast.reset();
            type(code, R.id.reset_password_code_field, c[0]);
            type(code, R.id.reset_password_new_password, c[1]);
            code.findViewById(R.id.reset_password_update_button).performClick();
            waitFor(c[2], () -> toast() != null);
            assertEquals(string(c[2]), toast());
        }
        // None of the 12 cases sent a sign-in, registration or password request.
        assertEquals(requests, requests());
    }

    @Test
    public void serverErrorsAreLocalisedAndTheFormComesBack() throws Exception {
        String email = newAccount("secret1");
        AppLoginActivity login = openSignIn();
        login.findViewById(R.id.password_login_sign_in).performClick();
        AppLoginActivity signUp = open(AppLoginActivity.class, nextStarted(AppLoginActivity.class));
        Button register = signUp.findViewById(R.id.email_register_sign_in);
        // This email was registered by newAccount, so the server refuses it.
        type(signUp, R.id.email_register_email, email);
        type(signUp, R.id.email_register_password, "secret1");
        register.performClick();
        waitFor("the taken email to be refused", register::isEnabled);
        assertEquals(app().getString(R.string.Error_REgisteredEmail), toast());

        ResetPasswordActivity reset = open(ResetPasswordActivity.class, new Intent(app(), ResetPasswordActivity.class));
        Dialog before = ShadowDialog.getLatestDialog();
        // A nanoTime suffix makes an email the server surely does not know.
        type(reset, R.id.reset_password_email_field, "nobody" + System.nanoTime() + "@example.com");
        reset.findViewById(R.id.reset_password_reset_button).performClick();
        // The email is sent off the UI thread; the refusal follows the server's answer.
        waitFor("the unknown email refused", () -> app().getString(R.string.ResetPasswordPage_AccountNotFound).equals(toast()));
        assertEquals(app().getString(R.string.ResetPasswordPage_AccountNotFound), toast());
        // The refusal shows only a toast; no new dialog was opened.
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aRequestStillRefusedAfterARefreshIsNotRepeatedAgain() throws Exception {
        launchHome();
        // A stored account whose stored tokens the server refuses, so the request gets a 401 and
        // then the refresh fails too.
        LocalAccountData account = new LocalAccountData();
        account.setEmail(newAccount("secret1"));
        account.setLocalToken("at-expired");
        account.setRefreshToken("rt-revoked");
        LocalAccountData.save(app(), account);
        // Baseline of refused playlist fetches, so that only this request's refusals are counted.
        int refused = serverLogCount("GET apiv1.musicapi.example/me/playlists/ -> 401");

        // Off the main thread, as the app's requests run; the sign-out the refused refresh posts waits for the main looper.
        NetworkResultWithCode[] result = new NetworkResultWithCode[1];
        Thread request = new Thread(() -> {
            try {
                result[0] = RequestMaker.makeServiceCallWithStatus(ROOT + "me/playlists/", Enums.Verbs.GET, null, app());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        request.start();
        // The first join is bounded at 30 s. If the request is still waiting on the main looper,
        // idle() runs the queued main tasks and the second join then lets it end.
        request.join(30000);
        // Recorded before idle(), so the assertion shows the request ended without help from the
        // main looper.
        boolean ended = !request.isAlive();
        idle();
        request.join();
        assertTrue("the request ended", ended);
        assertEquals(401, result[0].getCode());
        // Exactly two refused fetches: the first request and a single repeat, with no third
        // attempt.
        assertEquals(refused + 2, serverLogCount("GET apiv1.musicapi.example/me/playlists/ -> 401"));
        assertFalse(DataHolder.getAuthService().isAuthorized());
        // The default of true means only an explicit false passes: the sign-out started the splash
        // without an ad.
        assertEquals(false, nextStarted(SplashActivity.class).getBooleanExtra("to_show_ad", true));
    }

    // ---- helpers ----

    Intent nextStartedService(Class<?> type) {
        Intent next;
        // Consumes the queue of started services, dropping any of other types, until one of this
        // type comes. It fails if the queue runs out first.
        while ((next = shadowOf(app()).getNextStartedService()) != null)
            if (next.getComponent().getClassName().equals(type.getName())) return next;
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    /** Launches the app and opens the sign-in screen from the drawer. */
    AppLoginActivity openSignIn() {
        launchHome();
        return signInFromDrawer();
    }

    /** Taps the drawer's sign-in button; the sign-in screen covers the home screen. */
    AppLoginActivity signInFromDrawer() {
        // The sign-in screen covers home, so home is paused and stopped before the screen opens.
        homeController.get().findViewById(R.id.account_sign_in).performClick();
        homeController.pause().stop();
        return open(AppLoginActivity.class, nextStarted(AppLoginActivity.class));
    }

    /** After a sign-in: the splash waits while the user's data comes down, then the sign-in screen closes. */
    void signedIn(AppLoginActivity login) {
        // The splash is opened right away so it is up while the data comes down.
        SplashActivity splash = open(SplashActivity.class, nextStarted(SplashActivity.class));
        waitFor("the sign-in", () -> DataHolder.getAuthService().isAuthorized());
        waitFor("the sign-in screen to close", login::isFinishing);
        waitFor("the user's data", () -> app().getString(R.string.ToastPrompt_LoggedIn).equals(toast()));
        // The sync's close event ends the splash; had it come before the splash was up, its own 8 s timeout does.
        if (!splash.isFinishing()) later(8000);
        assertTrue(splash.isFinishing());
        // Home comes back in front, as it does once the sign-in screen has closed.
        homeController.restart().resume();
    }

    String drawerName() {
        return ((TextView) homeController.get().findViewById(R.id.account_user_name)).getText().toString();
    }

    static Fragment form(FragmentActivity activity, int frame) {
        // Idling first lets pending fragment transactions commit. The form is then the child of
        // the AuthFragment placed in that frame.
        idle();
        Fragment auth = activity.getSupportFragmentManager().findFragmentById(frame);
        assertTrue(auth instanceof AuthFragment);
        return auth.getChildFragmentManager().findFragmentById(R.id.auth_form_frame_layout);
    }

    String string(String name) {
        // An unknown name gives id 0, and getString then throws Resources.NotFoundException.
        return app().getString(app().getResources().getIdentifier(name, "string", app().getPackageName()));
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    static String toast() {
        // Idling first lets toasts posted to the main looper be shown before the latest one is
        // read.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** A new account made on the server, with a lower-case email. */
    static String newAccount(String password) throws Exception {
        String email = "user" + (++accounts) + "-" + System.nanoTime() + "@example.com";
        // Registers through the API with a JSON body. Email and password are test-made, with no
        // quotes to escape.
        post("auth/register", "{\"Email\":\"" + email + "\",\"Password\":\"" + password + "\",\"ConfirmPassword\":\"" + password + "\"}", null);
        return email;
    }

    static String accessToken(String email, String password) throws Exception {
        // The password grant of the token endpoint, sent as a form body.
        String reply = post("token", "grant_type=password&username=" + email + "&password=" + password, null);
        // Keeps only the access_token value of the JSON reply. If the pattern does not match, the
        // reply comes back unchanged.
        return reply.replaceFirst(".*\"access_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
    }

    static String post(String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ROOT + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Any status but 200 fails the test, with the path as the message.
        assertEquals(path, 200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Sign-in, registration and password requests the server has had. */
    static int requests() {
        // Counts token POSTs plus every POST under auth/ in the server log.
        return serverLogCount("POST apiv1.musicapi.example/token") + serverLogCount("POST apiv1.musicapi.example/auth/");
    }

    /** The reset code the server made for the email, read from its log. */
    static String resetCode(String email) {
        String code = null;
        for (String line : serverLog().split("\n"))
            if (line.startsWith("RESET CODE " + email + " ")) code = line.substring(line.lastIndexOf(' ') + 1).trim();
        assertTrue("no reset code for " + email, code != null);
        return code;
    }
}
