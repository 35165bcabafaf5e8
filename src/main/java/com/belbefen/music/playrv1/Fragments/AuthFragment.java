/*
 * Hosts a sign-in page: onCreateView puts the email or password form into a child container and
 * wires the Facebook button. The Facebook result comes back through onActivityResult into
 * callbackManager, which calls facebookCallback. On success the token is saved and the auth
 * service signs in with it. The loginSuccess receiver, registered from onCreate until onDestroy,
 * finishes the host activity whenever a login_success broadcast arrives.
 */
package com.belbefen.music.playrv1.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.LocalAccountData;
import com.belbefen.music.playrv1.R;

import java.util.Arrays;

/**
 * Sign-in page for AppLoginActivity and the tour. The "type" argument picks the form: 1 shows
 * EmailRegisterFragment, any other value PasswordLoginFragment. Facebook sign-in stores the
 * Facebook token as the external account and signs in with it. The host is closed once a sign-in
 * succeeds.
 */
public class AuthFragment extends Fragment {

    /**
     * Created in onCreate; onActivityResult must forward each result to it, or facebookCallback is
     * never called.
     */
    public CallbackManager callbackManager;

    public AuthFragment() {
    }

    public static AuthFragment newInstance() {
        return new AuthFragment();
    }

    /**
     * Kept in a field so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    public BroadcastReceiver loginSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    };

    public FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // The token is stored before TokenSignIn is called, since TokenSignIn gets no
            // arguments.
            LocalAccountData.save(getActivity(), new LocalAccountData(loginResult.getAccessToken().getToken(), Enums.AccountType.FacebookAccountSettings));
            DataHolder.getAuthService().TokenSignIn();
        }

        // A cancelled Facebook login leaves the page as it is.
        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException error) {
            Utils.ShowErrorToastMessage(getActivity());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        // The callback is registered on the shared LoginManager each time this fragment is
        // created.
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);

        // Registered until onDestroy, so a sign-in that ends while the host is paused still
        // closes it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginSuccess, new IntentFilter("login_success"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth, container, false);

        // The child fragment manager keeps the form across view re-creation, so it is added once.
        if (getChildFragmentManager().findFragmentById(R.id.auth_form_frame_layout) == null) {
            // Without arguments the type is 0, so the password form is shown.
            int type = getArguments() != null ? getArguments().getInt("type") : 0;
            Fragment form = type == 1 ? new EmailRegisterFragment() : new PasswordLoginFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.auth_form_frame_layout, form)
                    .commit();
        }

        Button facebookButton = (Button) view.findViewById(R.id.auth_facebook_sign_in);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing this fragment, not the activity, makes the Facebook result arrive in
                // this fragment's onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(AuthFragment.this, Arrays.asList("public_profile", "email"));
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy, while getActivity still returns the host.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginSuccess);
    }
}
