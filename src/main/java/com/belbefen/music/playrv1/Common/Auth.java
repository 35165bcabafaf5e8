/*
 * Signs a user in against the app's API (with a stored external-account token, with email and
 * password, or by registering and then signing in), refreshes the saved access token, sends
 * password-reset requests and signs the user out. Each sign-in path goes through RequestTaskV2,
 * which builds the request body in the background, posts it to the API root plus "token" or
 * "auth/register", and hands the result to parseLoginResult or parseRegistrationResult. Successful
 * logins and token refreshes both end in saveLoginResult, which writes the tokens and profile
 * fields into LocalAccountData and broadcasts "login_success". Registration is a two-step chain:
 * the password waits in pendingRegistrationPassword until the register call returns 200, and then
 * PasswordSignIn starts a second task. Every method reads the context field, so it must be set
 * before any call.
 */
package com.belbefen.music.playrv1.Common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.orm.SugarRecord;

import com.facebook.login.LoginManager;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Dialogs.PasswordResetSubmitDialog;
import com.belbefen.music.playrv1.Entities.LocalAccountData;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Entities.SyncAction;
import com.belbefen.music.playrv1.Network.NetworkResultWithCode;
import com.belbefen.music.playrv1.Network.RequestMaker;
import com.belbefen.music.playrv1.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class Auth extends Application {
    public Context context;

    /**
     * Written by the register branch of doInBackground and read once by parseRegistrationResult,
     * which clears it on both success and failure so the password is not held after the
     * registration answer.
     */
    private String pendingRegistrationPassword;

    public void setContext(Context context) {
        this.context = context;
    }

    //Constructors
    public Auth(Context context) {
        this.context = context;
    }

    //Methods

    private void saveLoginResult(String responseData) throws JSONException {
        JSONObject jResult = new JSONObject(responseData); //convert the string returned to a JSON object
        String localToken = jResult.getString("access_token");
        String refreshToken = jResult.getString("refresh_token");
        String email = "";
        String userName = "";
        String avatarPath = "";

        if (jResult.has("email")) {
            email = jResult.getString("email");
        }

        if (jResult.has("userName")) {
            userName = jResult.getString("userName");
        }

        if (jResult.has("avatar")) {
            avatarPath = jResult.getString("avatar");
        }

        LocalAccountData localAccountData = LocalAccountData.get(context);
        localAccountData.setLocalToken(localToken);
        localAccountData.setRefreshToken(refreshToken);
        localAccountData.setAvatar(avatarPath);
        localAccountData.setEmail(email);
        localAccountData.setName(userName);

        DataHolder.SaveUserEmail(email, context);

        LocalAccountData.save(context, localAccountData);

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("login_success"));
    }

    /**
     * Only code 200 counts as success. On success the tokens are saved before Download is called.
     * On failure the Facebook session is dropped and the server's error_description is shown. If
     * "error" is present but "error_description" is not, getString throws and the generic error
     * toast is shown instead. The finally block sends close_splash_event on every path, including
     * the early return for an empty body.
     */
    private void parseLoginResult(NetworkResultWithCode networkResultWithCode) {
        try {
            if (networkResultWithCode.getCode() == 200) {
                UIManager.OpenSplashActivityAsNewTask(context);

                //If user logged in then save auth token and account properties
                saveLoginResult(networkResultWithCode.getMessage());

                DataHolder.getSynchronizerInstance().Download();

                Utils.ShowToastMessage(context, context.getString(R.string.ToastPrompt_LoggedIn));
            } else {
                //If something not as expected were occurred
                Intent loginIntent = new Intent("login_error");
                LocalBroadcastManager.getInstance(context).sendBroadcast(loginIntent);

                LocalSignOut();

                if (networkResultWithCode.getMessage().isEmpty()) {
                    Utils.ShowErrorToastMessage(context);
                    return;
                }

                String loginErrorText = context.getString(R.string.SomeErrorOccured);

                JSONObject jResponse = new JSONObject(networkResultWithCode.getMessage());
                if (jResponse.has("error"))
                    loginErrorText = jResponse.getString("error_description");

                Utils.ShowToastMessage(context, AppLocalStrings.getLocalizedString(loginErrorText));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.ShowErrorToastMessage(context);
        } finally {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_splash_event"));
        }
    }

    /**
     * The body is parsed as JSON before the code is checked, so a 200 with a non-JSON body lands
     * in the catch and no sign-in follows. On 200 the email saved to LocalAccountData before the
     * request is paired with the held password and passed to PasswordSignIn, which starts a new
     * RequestTaskV2 for the login.
     */
    private void parseRegistrationResult(NetworkResultWithCode result) {
        if (result == null || result.getMessage().isEmpty()) {
            Utils.ShowErrorToastMessage(context);
            return;
        }

        try {
            JSONObject jResponse = new JSONObject(result.getMessage());

            if (result.getCode() == 200) {
                LocalAccountData localAccountData = LocalAccountData.get(context);
                String password = pendingRegistrationPassword;
                pendingRegistrationPassword = null;
                PasswordSignIn(localAccountData.getEmail(), password);
            } else {
                pendingRegistrationPassword = null;
                if (jResponse.has("Message")) {
                    String errorData = jResponse.getString("Message");
                    Utils.ShowToastMessage(context, AppLocalStrings.getLocalizedString(errorData));
                    Intent loginIntent = new Intent("login_error");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(loginIntent);
                } else {
                    Utils.ShowErrorToastMessage(context);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Utils.ShowErrorToastMessage(context);
        }
    }

    /**
     * A refresh response is stored exactly like a login response, including the login_success
     * broadcast. A JSON error is only logged, so the previously stored tokens stay in place.
     */
    private void parseRefreshTokenResult(String responseString) {
        try {
            saveLoginResult(responseString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks the calling thread until the refresh request and the token save have finished.
     * Exceptions, such as an interrupted join, are only printed.
     */
    public void RefreshToken() {
        try {
            Thread refreshThread = new Thread(refreshTokenTask);
            refreshThread.start();
            refreshThread.join();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Used only as a Runnable: RefreshToken wraps it in a new Thread on each call instead of
     * starting it, which is why repeated refreshes work. context is read when run() executes, not
     * when the field is created.
     */
    public Thread refreshTokenTask = new Thread(new Runnable() {
        @Override
        public void run() {
            LocalAccountData localAccountData = LocalAccountData.get(context);
            String data = "";
            String refreshToken = localAccountData.getRefreshToken();

            String clientSecret = context.getString(R.string.client_secret);
            String clientId = context.getString(R.string.client_id);

            String appRootUrl = UrlHelper.getApiRoot(context);


            String fullUrl = appRootUrl + "token";

            //Request body
            data = String.format("grant_type=%s&client_secret=%s&client_id=%s&refresh_token=%s", "refresh_token", formValue(clientSecret), formValue(clientId), formValue(refreshToken));

            try {
                final NetworkResultWithCode result = RequestMaker.makeServiceCallWithStatus(fullUrl, Enums.Verbs.POST, data, context);
                String responseMessage = result.getMessage();

                // A 400 while both tokens are still stored means the refresh was refused.
                // Sign-out, without backup, is posted to the main looper because SignOut opens
                // activities. The return keeps the 400 body from reaching parseRefreshTokenResult.
                // When not authorized, the 400 body falls through and is parsed like any other.
                if (result.getCode() == 400) {
                    if (isAuthorized()) {

                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                Auth.this.SignOut(false);

                                Log.d("Server", "I am the UI thread sign out");

                                // Clears any other work queued through this Handler instance after
                                // the sign-out has run.
                                handler.removeCallbacksAndMessages(null);
                            }
                        });
                        return;
                    }
                }

                parseRefreshTokenResult(responseMessage);

            } catch (TimeoutException e) {
                e.printStackTrace();
                Utils.ShowToastMessage(context, context.getString(R.string.ConnectionTimeOutError));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    });

    /**
     * Only logs out of the Facebook LoginManager. The local account and user data are cleared by
     * SignOut, not here.
     */
    public static void LocalSignOut() {
        if (LoginManager.getInstance() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Upload is called before DeleteAllUserData, so the backup is started while the playlists and
     * sync actions still exist. Saving a null account follows the data wipe, and the two
     * broadcasts go out last, after all state has changed.
     */
    public void SignOut(boolean backup) {
        LocalSignOut();
        UIManager.OpenSplashActivityAsNewTask(context);

        if (backup == true) {
            DataHolder.getSynchronizerInstance().Upload();
        }

        DeleteAllUserData();
        LocalAccountData.save(context, null);

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
        manager.sendBroadcast(new Intent("auth_state_changed"));
        manager.sendBroadcast(new Intent("close_splash_and_open_activity_event"));
    }

    /**
     * Songs are deleted before their playlist. All SyncAction rows are removed as well, so no
     * queued sync refers to deleted entities. The restore flag is set for the next session. A null
     * playlist list is skipped, but each playlist's song list is used without a null check.
     */
    public void DeleteAllUserData() {

        //Clean user playlists
        List<PlayList> allPlaylists = PlayList.getAllUserPlaylists();

        if (allPlaylists != null) {

            for (PlayList playlist : allPlaylists) {
                List<Song> songs = playlist.getAllSongs();

                for (Song song :
                        songs) {
                    song.superDelete();
                }

                playlist.baseDelete(context);
            }
        }

        SugarRecord.deleteAll(SyncAction.class);

        DataHolder.SetIsRestoreDataNeeded(context, true);
    }

    public void EmailRegistration(String email, String password) {
        // The first argument selects the branch in RequestTaskV2.doInBackground. Registration
        // sends the email exactly as given.
        new RequestTaskV2().execute("2", email, password);
    }

    public void PasswordSignIn(String email, String password) {
        // The email is trimmed here, so a stray space typed before or after the address does not
        // reach the server or the last-login email.
        new RequestTaskV2().execute("1", email.trim(), password);
    }

    public void TokenSignIn() {
        // No credentials are passed: the branch reads the token and account type from the stored
        // LocalAccountData.
        new RequestTaskV2().execute("0");
    }

    /**
     * The request runs inside run(), so the caller chooses the thread. Only the success dialog is
     * posted to the activity's UI thread, which requires activity to be an Activity. The email
     * goes URL-encoded in the query string with an empty body. On failure the server's "Message"
     * or else "Error" is shown; if neither is present, getString throws and the error is only
     * logged.
     */
    public Runnable CreateSendEmailRunnable(final String email, final Context activity) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    if (!(email.isEmpty()) && Utils.isValidEmail(email)) {
                        String serviceUrl = UrlHelper.getApiV2ResetPasswordPath(activity) + "?email=" + URLEncoder.encode(email, "UTF8");
                        NetworkResultWithCode result = RequestMaker.makeServiceCallWithStatus(serviceUrl, Enums.Verbs.POST, "", context);

                        if (result.getCode() == 200) {
                            if (context == null) {
                                return;
                            }
                            ((Activity) activity).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PasswordResetSubmitDialog.newInstance().Build(activity).show();
                                    return;
                                }
                            });
                        } else {

                            try {
                                JSONObject jResult = new JSONObject(result.getMessage());
                                String errorMessage = "";
                                if (jResult.has("Message")) {
                                    errorMessage = jResult.getString("Message");
                                    Utils.ShowToastMessage(context, AppLocalStrings.getLocalizedString(errorMessage));
                                } else {
                                    errorMessage = jResult.getString("Error");
                                    Utils.ShowToastMessage(context, AppLocalStrings.getLocalizedString(errorMessage));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Utils.ShowToastMessage(activity, activity.getString(R.string.UserLoginPage_InvalidEmailAddress));
                    }

                } catch (TimeoutException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        };
    }


    /**
     * Perform asynchronously REST call for the login/register management
     * Parameters should be passed as string array to execute method and only in the next sequence ["Login type", "Username", "Password"]
     * Login type., param = "0" = Sign in with the token of the stored external account
     * Login type., param = "1" = Sign in into registered account, using login/pass
     * Login type., param = "2" = Sign up with new account with login/email
     */
    public class RequestTaskV2 extends AsyncTask<String, String, String> {
        /**
         * The constructor is private, so only Auth starts these tasks. Being an inner class, each
         * task uses the enclosing Auth's context and pendingRegistrationPassword.
         */
        private RequestTaskV2() {
        }

        @Override
        public String doInBackground(String... args) {

            String responseString = "";

            String clientSecret = context.getString(R.string.client_secret);
            String clientId = context.getString(R.string.client_id);

            String appRootUrl = UrlHelper.getApiRoot(context);

            // Register switches this to "auth/register". The request is built from appRootUrl plus
            // this value.
            String localRequestUrl = "token";

            //Request Type
            Enums.Verbs verb = Enums.Verbs.POST;

            //Request body
            String data = "";

            try {

                //One of the request's parameters is login type that defines whether its a registered login or register.
                JSONObject jPost;

                switch (args[0]) {
                    case "0":
                        //OAuth Login
                        LocalAccountData localAccountData = LocalAccountData.get(context);
                        // Token sign-in needs a stored account with a type. Otherwise it shows the
                        // generic error and sends no request.
                        if (localAccountData == null || localAccountData.getType() == null) {
                            Utils.ShowErrorToastMessage(context);
                            return responseString;
                        }

                        String grantType = "password";
                        String token = localAccountData.getToken();
                        String accType = localAccountData.getType().toString();

                        data = String.format("grant_type=%s&client_secret=%s&client_id=%s&type=%s&token=%s", grantType, formValue(clientSecret), formValue(clientId), formValue(accType), formValue(token));
                        break;
                    case "1":
                        //Password login
                        grantType = "password";
                        String username = args[1];
                        String password = args[2];

                        data = String.format("grant_type=%s&client_secret=%s&client_id=%s&username=%s&password=%s", grantType, formValue(clientSecret), formValue(clientId), formValue(username), formValue(password));

                        // The email is saved before the request is sent, so it is kept even when
                        // the login fails.
                        DataHolder.SaveUserLastLoginEmail(username, context);

                        break;
                    case "2":
                        //Register
                        localRequestUrl = "auth/register";
                        String email = args[1];
                        password = args[2];

                        LocalAccountData localAccountDataInstance = LocalAccountData.get(context);

                        localAccountDataInstance.setEmail(email);
                        pendingRegistrationPassword = password;

                        LocalAccountData.save(context, localAccountDataInstance);

                        jPost = new JSONObject();
                        jPost.put("Email", email);
                        jPost.put("Password", password);
                        jPost.put("DeviceType", "AndroidDevice");
                        jPost.put("ConfirmPassword", password);


                        data = jPost.toString();

                        DataHolder.SaveUserLastLoginEmail(email, context);

                        break;
                    default:
                        // An unknown login type returns without any request.
                        return responseString;
                }

                // All three login types use the same POST call. Only the path and the body differ.
                NetworkResultWithCode networkResultWithCode = RequestMaker.makeServiceCallWithStatus(appRootUrl + localRequestUrl, verb, data, context);

                //Handle processed response
                switch (args[0]) {
                    case "0":
                        parseLoginResult(networkResultWithCode);
                        break;
                    case "1":
                        parseLoginResult(networkResultWithCode);
                        break;
                    case "2":
                        parseRegistrationResult(networkResultWithCode);
                        break;
                    default:
                        break;
                }
            } catch (TimeoutException e) {
                e.printStackTrace();
                Utils.ShowToastMessage(context, context.getString(R.string.ConnectionTimeOutError));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return responseString;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * A value for the form bodies sent to the token endpoint, URL-encoded (UTF-8), so '&', '=',
     * '+' and '%' in an email, password or token reach the server as typed. null stays null.
     */
    private static String formValue(String value) {
        try {
            return value == null ? null : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 must be supported by every Java platform, so this exception is not expected.
            throw new IllegalStateException(e);
        }
    }

    /**
     * True only when an account is stored and both its refresh token and its access token are
     * non-null.
     */
    public boolean isAuthorized() {
        return LocalAccountData.get(context) != null && LocalAccountData.get(context).getRefreshToken() != null && LocalAccountData.get(context).getLocalToken() != null;
    }
}
