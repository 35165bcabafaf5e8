/*
 * Sends synchronous HTTP requests on the calling thread and returns either the body alone or the
 * status code together with the body. Both paths build the connection the same way. JSON headers
 * are always set, and the app headers and bearer token are added only for URLs under the API root.
 * Then the verb is set and an optional body is written. A 401 from the API while signed in makes
 * the shared Auth service refresh the token, and the same call is then repeated once, guarded by a
 * thread-local flag. Timeouts surface as TimeoutException, while other failures are logged and
 * folded into the return value.
 */
package com.belbefen.music.playrv1.Network;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Auth;
import com.belbefen.music.playrv1.Common.Constants;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.LocalAccountData;
import com.belbefen.music.playrv1.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

/**
 * Holds only static methods, and its one piece of state is the per-thread repeat flag, so calls on
 * different threads never affect each other's retry.
 */
public class RequestMaker {

    /**
     * Set while a request is repeated after a token refresh, so a second 401 on that repeat is
     * returned as it is instead of refreshing again.
     */
    private static final ThreadLocal<Boolean> repeatingAfterRefresh = new ThreadLocal<Boolean>();

    /**
     * Runs one synchronous HTTP request and returns the body only on status 200. No network, any
     * other status and any exception other than a timeout all yield an empty string, so callers
     * cannot tell these cases apart. A connect or read timeout throws TimeoutException.
     */
    public static String makeServiceCall(String urlServer, Enums.Verbs type, String bodyValues, Context context) throws TimeoutException {
        // A non-empty result comes from reading a 200 body, because the error branch clears this
        // after logging and the repeat after a refresh returns directly.
        String response = "";

        try {
            // With no network the call returns before any connection is opened, and the toast is
            // shown only when a context is given.
            if (!Utils.IsNetworkAvailable()) {
                if (context != null)
                    Utils.ShowToastMessage(context, context.getString(R.string.MainPage_NoInternetConnetion));
                return "";
            }

            // A null body is treated as no body, so the write step below is skipped.
            if (bodyValues == null) {
                bodyValues = "";
            }

            URL url = new URL(urlServer);
            HttpURLConnection conn;
            // The scheme is chosen by a substring test on the whole URL, and a URL containing
            // https: gets the cast to HttpsURLConnection.
            if (urlServer.contains("https:")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            // The connect and read timeouts are 10 s each, so a stalled call can take about 20 s
            // before it ends in a TimeoutException.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // These two headers go on every request, including requests to hosts outside the API
            // root.
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");

            // The app identity headers and the token are added only when the URL contains the API
            // root, so requests to other hosts never carry the bearer token.
            if (urlServer.contains(UrlHelper.getApiRoot(context))) {
                conn.setRequestProperty("DeviceType", "AndroidDevice");
                conn.setRequestProperty("VersionName", DataHolder.getVersionName(context));
                conn.setRequestProperty("ClientId", context.getString(R.string.client_id));

                LocalAccountData myAccountData = LocalAccountData.get(context);
                // With no stored account or no token, the request goes out without an
                // Authorization header.
                if (myAccountData != null && myAccountData.getLocalToken() != null) {
                    conn.setRequestProperty("Authorization", "Bearer " + myAccountData.getLocalToken());
                }

                // Sends the device language code, for example en for an English default locale,
                // and a failure here is printed without stopping the request.
                try {
                    conn.setRequestProperty("local", Locale.getDefault().getLanguage());
                } catch (Exception ex) {
                    ex.printStackTrace(); }
            }

            // The method is set before any body is written, because opening the output stream
            // connects, and the method cannot be changed after that.
            switch (type) {
                case PUT:
                    conn.setRequestMethod("PUT");
                    break;
                case DELETE:
                    conn.setRequestMethod("DELETE");
                    break;
                case POST:
                    conn.setRequestMethod("POST");
                    break;
                case GET:
                    conn.setRequestMethod("GET");
                    break;
            }

            // A body is written only for verbs other than GET and only when it is non-empty, so
            // for GET any body string is ignored and query data must already be in the URL.
            if (!bodyValues.isEmpty() && type != Enums.Verbs.GET) {

                // setDoOutput has to come before getOutputStream, or opening the stream fails.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(bodyValues);
                writer.flush();
                writer.close();
                os.close();
            }

            // This does nothing when the body write above has already connected, and otherwise it
            // opens the connection here.
            conn.connect();

            int status;
            try{
                status = conn.getResponseCode();
            } catch (IOException ex) {
                status = conn.getResponseCode();
            }

            // Only status 200 counts as success, so codes such as 201 or 204 take the error branch
            // and yield an empty string.
            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while ((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line);
                }
                // readLine drops line breaks, so a body made of the lines a and b comes back as
                // ab.
                response = sb.toString();

                Log.d("Server request success", urlServer + " METHOD:" + type);

                InputStream responseStream = conn.getInputStream();
                responseStream.close();

                conn.disconnect();
                reader.close();

            } else {
                // The flag test makes the retry one-shot: inside the repeat the flag is already
                // set, so a second 401 falls through to the error read below.
                Auth authService = DataHolder.getAuthService();
                // On a 401 from the API while signed in, the token is refreshed. If the session is
                // still authorized, the whole request is repeated once and its result returned as is.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED && urlServer.contains(UrlHelper.getApiRoot(context)) && authService.isAuthorized() && repeatingAfterRefresh.get() == null){
                    Log.d("Server response error", urlServer + " METHOD:" + type
                            + "; http response code is " + conn.getResponseCode()
                            + "; http response  is " + response
                            + "; for url:" + urlServer
                            + "; body message:" + bodyValues);

                    Log.d("Server", "Server reauthorization");
                    // The refresh runs synchronously on this thread, and if the session is not
                    // authorized afterwards, control falls through and the original 401 body is
                    // read and discarded.
                    authService.RefreshToken();
                    if (authService.isAuthorized()){ //repeat request
                        conn.disconnect();
                        // The flag is set just before the recursive call and removed in finally,
                        // so it does not linger for later requests on the same thread, even when
                        // the repeat throws TimeoutException.
                        repeatingAfterRefresh.set(true);
                        try {
                            return makeServiceCall(urlServer, type, bodyValues, context);
                        } finally {
                            repeatingAfterRefresh.remove();
                        }
                    }
                }



                // For codes other than 200 the body comes from the error stream, and here it is
                // read only for logging.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line);
                }
                response = sb.toString();

                Log.d("Server response error", urlServer + " METHOD:" + type
                + "; http response code is " + conn.getResponseCode()
                + "; http response  is " + response
                + "; for url:" + urlServer
                + "; body message:" + bodyValues);

                conn.disconnect();
                reader.close();
                response = "";
            }

        } catch (TimeoutException e) {
            // Only the recursive repeat can throw TimeoutException here, and it is rethrown so
            // that the generic catch below does not swallow it.
            throw e;
        } catch (SocketTimeoutException e) {
            // Connect and read socket timeouts are converted to TimeoutException, with the
            // original kept as the cause for stack traces.
            throw (TimeoutException) new TimeoutException(e.getMessage()).initCause(e);
        } catch(Exception e){
            // Every other exception, such as a malformed URL or a dropped connection, is logged,
            // and the method then returns whatever response holds at that point.
            Log.e("Server response error", urlServer + " METHOD:"
                    + type + "; exception is " + e.getMessage()
                    + "; http response  is " + response
                    + "; for url:" + urlServer
                    + "; body message:" + bodyValues);
        } catch (OutOfMemoryError e) {
            // An OutOfMemoryError, for example from an oversized body in the StringBuilder, is
            // printed, and the method returns response as it stands.
            e.printStackTrace();
        }

        return response;

    }

    /**
     * Delegates to the full overload with no custom header.
     */
    public static NetworkResultWithCode makeServiceCallWithStatus(String urlServer, Enums.Verbs type, String bodyValues, Context context) throws TimeoutException {
        return makeServiceCallWithStatus(urlServer, type, bodyValues, null, context);
    }

    /**
     * Works like makeServiceCall, but returns the status together with the body, and error bodies
     * are kept. The status stays -1 when there is no network or the request fails before a code is
     * read. A connect or read timeout throws TimeoutException.
     */
    public static NetworkResultWithCode makeServiceCallWithStatus(String urlServer, Enums.Verbs type, String bodyValues, Pair<String, String> customHeader, Context context) throws TimeoutException {
        // Once the code has been read, a later exception still returns it, so if reading a 200
        // body fails the result is status 200 with an empty body.
        int status = -1;
        String response = "";

        try {
            if (!Utils.IsNetworkAvailable()) {
                if (context != null)
                    Utils.ShowToastMessage(context, context.getString(R.string.MainPage_NoInternetConnetion));
                return new NetworkResultWithCode(status, response);
            }

            if (bodyValues == null) {
                bodyValues = "";
            }

            URL url = new URL(urlServer);
            HttpURLConnection conn;
            if (urlServer.contains("https:")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            // The token endpoint gets a form-encoded Content-Type and no Accept header. The test
            // is exact equality, so the same path with a query string appended falls back to the
            // JSON headers.
            if (urlServer.equals(Constants.GoogleTokenPath)) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            else {
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
            }

            // The API-only headers and the bearer token are applied just as in makeServiceCall.
            if (urlServer.contains(UrlHelper.getApiRoot(context))) {
                conn.setRequestProperty("DeviceType", "AndroidDevice");
                conn.setRequestProperty("VersionName", DataHolder.getVersionName(context));
                conn.setRequestProperty("ClientId", context.getString(R.string.client_id));

                LocalAccountData myAccountData = LocalAccountData.get(context);
                if (myAccountData != null && myAccountData.getLocalToken() != null) {
                    conn.setRequestProperty("Authorization", "Bearer " + myAccountData.getLocalToken());
                }

                try {
                    conn.setRequestProperty("local", Locale.getDefault().getLanguage());
                } catch (Exception ex) {
                    ex.printStackTrace(); }
            }

            // The custom header is set after the standard ones, so a custom name such as
            // Authorization replaces the value set above.
            if (customHeader != null) {
                conn.setRequestProperty(customHeader.first, customHeader.second);
            }

            switch (type) {
                case PUT:
                    conn.setRequestMethod("PUT");
                    break;
                case DELETE:
                    conn.setRequestMethod("DELETE");
                    break;
                case POST:
                    conn.setRequestMethod("POST");
                    break;
                case GET:
                    conn.setRequestMethod("GET");
                    break;
            }

            // Same body rule as makeServiceCall: there is no body for GET or for an empty string.
            if (!bodyValues.isEmpty() && type != Enums.Verbs.GET) {

                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(bodyValues);
                writer.flush();
                writer.close();
                os.close();
            }

            conn.connect();

            try{
                status = conn.getResponseCode();
            } catch (IOException ex) {
                status = conn.getResponseCode();
            }

            if (status == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line);
                }
                response = sb.toString();

                Log.d("Server request success", urlServer + " METHOD:" + type);

                InputStream responseStream = conn.getInputStream();
                responseStream.close();

                conn.disconnect();

            } else {
                Auth authService = DataHolder.getAuthService();
                // As in makeServiceCall, the request is repeated at most once after a refresh.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED && urlServer.contains(UrlHelper.getApiRoot(context)) && authService.isAuthorized() && repeatingAfterRefresh.get() == null){
                    Log.d("Server response error", urlServer + " METHOD:" + type
                            + "; http response code is " + conn.getResponseCode()
                            + "; http response  is " + response
                            + "; for url:" + urlServer
                            + "; body message:" + bodyValues);

                    Log.d("Server", "Server reauthorization");
                    authService.RefreshToken();
                    if (authService.isAuthorized()){ //repeat request
                        conn.disconnect();
                        // Same flag handling as in makeServiceCall, so a 401 inside the repeat
                        // returns its status and error body instead of refreshing again.
                        repeatingAfterRefresh.set(true);
                        try {
                            return makeServiceCallWithStatus(urlServer, type, bodyValues, customHeader, context);
                        } finally {
                            repeatingAfterRefresh.remove();
                        }
                    }
                }

                // Error bodies are kept here, so a 400 with a JSON error message returns status
                // 400 together with that text.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line = null;

                // Read Server Response
                while((line = reader.readLine()) != null) {
                    // Append server response in string
                    sb.append(line);
                }
                response = sb.toString();

                NetworkResultWithCode result = new NetworkResultWithCode(status, response);

                Log.d("Server response error", urlServer + " METHOD:" + type
                        + "; http response code is " + conn.getResponseCode()
                        + "; http response  is " + result
                        + "; for url:" + urlServer
                        + "; body message:" + bodyValues);

                conn.disconnect();
                reader.close();
                // Results for codes other than 200 return from inside the try, so only the 200
                // path and the exception paths reach the final return.
                return result;
            }

        } catch (TimeoutException e) {
            throw e;
        } catch (SocketTimeoutException e) {
            throw (TimeoutException) new TimeoutException(e.getMessage()).initCause(e);
        } catch(Exception e){
            Log.e("Server response error", urlServer + " METHOD:"
                    + type + "; exception is " + e.getMessage()
                    + "; http response  is " + response
                    + "; for url:" + urlServer
                    + "; body message:" + bodyValues);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        // Reached after a 200 or after a caught exception or OutOfMemoryError, with status holding
        // the code read so far, or -1 if none was read.
        return new NetworkResultWithCode(status, response);

    }


}
