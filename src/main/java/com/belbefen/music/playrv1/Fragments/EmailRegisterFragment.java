/*
 * Runs the email sign-up form. It checks the email and password locally, then calls the auth
 * service's EmailRegistration and switches the UI into a busy state: the button is faded and
 * disabled, and in NewDrawerActivity a center preloader is shown. A "login_error" local broadcast,
 * registered from onCreate to onDestroy, reverses that busy state. The log-in link either leaves
 * AppLoginActivity for the login activity or swaps an AuthFragment into the tour login frame of
 * another host.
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
import androidx.fragment.app.FragmentManager;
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

public class EmailRegisterFragment extends Fragment {
    /**
     * Assigned in onCreateView. The loginError receiver also uses it to restore the button.
     */
    public Button emailRegisterSignIn = null;

    /**
     * Reverses what a successful submit does: it fades the button back up, enables it again and
     * hides the drawer preloader. The work is posted to the UI thread because these are view calls
     * and onReceive gives no thread guarantee to rely on here.
     */
    public BroadcastReceiver loginError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the update when the fragment is not attached to an activity, because
            // getActivity() would return null.
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        emailRegisterSignIn.startAnimation(new ButtonAnimations().GetAlphaUp());
                        emailRegisterSignIn.setEnabled(true);

                        // Compares the exact class, so the preloader is hidden only when the host
                        // is NewDrawerActivity itself and not a subclass of it.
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
        // Registered in onCreate, not onResume, so login errors are received for the whole life of
        // the fragment, including while it is paused.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginError, new IntentFilter("login_error"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_email_register, container, false);
        TextView emailRegisterLogIn = (TextView) view.findViewById(R.id.email_register_log_in);
        emailRegisterLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Open login page
                if(getActivity().getClass().equals(AppLoginActivity.class)){
                    // Inside AppLoginActivity, the current activity is closed and the login
                    // activity is launched from it.
                    getActivity().finish();
                    UIManager.OpenLoginActivity(getActivity());
                } else {

                    Fragment fragment = AuthFragment.newInstance();

                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 0);
                    fragment.setArguments(bundle);

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragTransaction = fm.beginTransaction();
                    fragTransaction.replace(R.id.tour_login_frame_layout, fragment);
                    // commitAllowingStateLoss lets the replacement go ahead even after the
                    // activity has saved its state. The cost is that this change can be lost if
                    // that saved state is later restored.
                    fragTransaction.commitAllowingStateLoss();
                }
            }
        });
        final EditText emailField = (EditText)view.findViewById(R.id.email_register_email);
        final EditText passwordField = (EditText)view.findViewById(R.id.email_register_password);
        emailRegisterSignIn = (Button)view.findViewById(R.id.email_register_sign_in);
        // Pressing Done on the keyboard in the password field submits the form just like tapping
        // the button. Returning false leaves the default handling of the key in place.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    emailRegisterSignIn.callOnClick();
                }
                return false;
            }
        });
        emailRegisterSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the email is trimmed, so spaces in the password count toward its content
                // and its length.
                String password = passwordField.getText().toString();
                String emailAddress = emailField.getText().toString().trim();
                // The checks run in order and only the first failure is kept: empty email, empty
                // password, malformed email, then a password shorter than 6 characters. For
                // example, an empty email and an empty password together show only the
                // invalid-email message.
                String errorMessage = "";
                if(emailAddress.isEmpty()){
                    errorMessage = view.getContext().getString(R.string.UserLoginPage_InvalidEmailAddress);
                }

                if(password.isEmpty() && errorMessage.isEmpty()){
                    errorMessage = view.getContext().getString(R.string.PeaseEnterYourPassword);
                }

                if(!Utils.isValidEmail(emailAddress) && errorMessage.isEmpty()){
                    errorMessage = view.getContext().getString(R.string.UserLoginPage_InvalidEmailAddress);
                }

                if(password.length() < 6 && errorMessage.isEmpty()){
                    errorMessage = view.getContext().getString(R.string.YourPasswordMustHaveAtLeastXCharacters);
                }

                if(!errorMessage.isEmpty()){
                    // The message is already text resolved from resources, and it goes through
                    // getLocalizedString before it is shown.
                    Utils.ShowToastMessage(getActivity(), AppLocalStrings.getLocalizedString(errorMessage));
                } else {
                    //Email registration
                    //Disable the button
                    DataHolder.getAuthService().EmailRegistration(emailAddress, password);
                    // In the code shown, the disabled state set here is undone only by the
                    // loginError receiver.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            emailRegisterSignIn.startAnimation(new ButtonAnimations().GetAlphaDown());
                            emailRegisterSignIn.setEnabled(false);
                            if (getActivity().getClass().equals(NewDrawerActivity.class)) {
                                ((NewDrawerActivity) getActivity()).ShowCenterPreloader();
                            }
                        }
                    });
                }
            }
        });
        return view;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate, matching that registration.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginError);
    }
}
