/*
 * Email-and-password sign-in form. The login button validates the input locally and shows a toast
 * for the first failed check. Otherwise it disables itself, shows a loading indicator when hosted
 * by NewDrawerActivity, and hands the credentials to the auth service. A failure comes back later
 * as a local "login_error" broadcast, whose receiver re-enables the button and hides the
 * indicator. That receiver lives from onCreate to onDestroy, so it outlasts the view. The sign-up
 * link depends on the host: from AppLoginActivity it opens the sign-up screen, and from any other
 * host it swaps an AuthFragment into the tour frame.
 */
package com.belbefen.music.playrv1.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.AppLoginActivity;
import com.belbefen.music.playrv1.Common.AppLocalStrings;
import com.belbefen.music.playrv1.Common.ButtonAnimations;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.NewDrawerActivity;
import com.belbefen.music.playrv1.R;

public class PasswordLoginFragment extends Fragment {

    /**
     * Assigned in onCreateView; the editor listeners and the loginError receiver use it, so they
     * rely on the view having been created.
     */
    public Button passwordLogin;

    public PasswordLoginFragment() {
    }

    /**
     * Undoes the disabled state that is set when a login attempt starts, so the user can try
     * again.
     */
    public BroadcastReceiver loginError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive after the fragment has detached; getActivity is then null
            // and the reset is skipped.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        passwordLogin.startAnimation(new ButtonAnimations().GetAlphaUp());
                        passwordLogin.setEnabled(true);
                        // The check is for an exact class match, so only a host whose class is
                        // exactly NewDrawerActivity gets its preloader hidden.
                        if (getActivity().getClass().equals(NewDrawerActivity.class)) {
                            ((NewDrawerActivity) getActivity()).HideCenterPreloader();
                        }

                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so errors are still received while the
        // view is being recreated.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginError, new IntentFilter("login_error"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_password_login, container, false);

        TextView signUpButton = (TextView) view.findViewById(R.id.password_login_sign_in);
        TextView resetPassword = (TextView) view.findViewById(R.id.password_login_forgot_password);
        resetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIManager.OpenResetPasswordActivity(getActivity());
            }
        });
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From the dedicated login activity, that activity is finished and the sign-up
                // activity is opened.
                if (getActivity().getClass().equals(AppLoginActivity.class)){
                    getActivity().finish();
                    UIManager.OpenSignUpActivity(getActivity());
                }else {
                    // From any other host, the sign-up form replaces this fragment in the tour
                    // login frame, with "type" 1 passed as an argument. commitAllowingStateLoss
                    // lets the swap go ahead even after state has been saved.
                    Fragment fragment = AuthFragment.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 1);
                    fragment.setArguments(bundle);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.tour_login_frame_layout, fragment);
                    ft.commitAllowingStateLoss();
                }
            }
        });

        final EditText emailEditText = (EditText) view.findViewById(R.id.password_login_email);
        final EditText passwordEditText = (EditText) view.findViewById(R.id.password_login_password);
        // Pressing Done on the keyboard in either field takes the same path as tapping the login
        // button. Returning false leaves the action unconsumed, so the default handling still
        // runs.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    passwordLogin.callOnClick();
                }
                return false;
            }
        });

        // Prefills the last email used to sign in; isEmpty is called on the result, so it is
        // expected to be non-null.
        String email = DataHolder.GetUserLastLoginEmail(getActivity());
        if(!email.isEmpty()) {
            emailEditText.setText(email);
        }
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    passwordLogin.callOnClick();
                }
                return false;
            }
        });

        // The editor listeners above read passwordLogin only when they fire, which is after this
        // assignment.
        passwordLogin = (Button) view.findViewById(R.id.password_login_login);
        passwordLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The password is not trimmed, so spaces count toward the 6-character minimum; the
                // email below is trimmed.
                final String password = passwordEditText.getText().toString();

                // Only the first failure is kept: an invalid email wins over an empty password,
                // which wins over a short one. For example, a valid email with an empty password
                // sets the empty-password message, and the length check is then skipped because
                // errors is no longer empty.
                String errors = "";

                String email = emailEditText.getText().toString().trim();
                if ((email == null || email.isEmpty()) || !Utils.isValidEmail(email)) {
                    errors = getActivity().getString(R.string.UserLoginPage_InvalidEmailAddress);
                }

                if (password.isEmpty() && errors.isEmpty()) {
                    errors = getActivity().getString(R.string.PleaseEnterYourPassword);
                }

                if (password.length() < 6 && errors.isEmpty()) {
                    errors = getActivity().getString(R.string.YourPasswordMustHaveAtLeastXCharacters);
                }

                if(!errors.isEmpty()){
                    Utils.ShowToastMessage(getActivity(), AppLocalStrings.getLocalizedString(errors));
                    return;
                }

                // Disables the button and shows the preloader before the sign-in call, so a second
                // tap cannot start another attempt while this one is pending.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        passwordLogin.startAnimation(new ButtonAnimations().GetAlphaDown());
                        passwordLogin.setEnabled(false);
                        if (getActivity().getClass().equals(NewDrawerActivity.class)) {
                            ((NewDrawerActivity) getActivity()).ShowCenterPreloader();
                        }
                    }
                });

                // No result is read here; the outcome arrives later as a broadcast, and this
                // fragment handles only "login_error".
                DataHolder.getAuthService().PasswordSignIn(email, password);
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginError);
    }
}
