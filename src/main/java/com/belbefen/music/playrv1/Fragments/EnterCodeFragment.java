/*
 * Completes a password reset. The user enters the emailed code and a new password, and a request
 * is sent to the resave-password endpoint. Each tap on the update button copies both fields into
 * instance fields and starts a new thread running performConnectNewPasswordRequest. That runnable
 * validates the input, posts the request with the email saved in DataHolder, and then works on the
 * UI thread: it signs in with the new password and opens the main screen on HTTP 200, or shows the
 * server's error text otherwise. The resend link sends the reset email again on its own thread.
 */
package com.belbefen.music.playrv1.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.AppLocalStrings;
import com.belbefen.music.playrv1.Common.ButtonAnimations;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Network.NetworkResultWithCode;
import com.belbefen.music.playrv1.Network.RequestMaker;
import com.belbefen.music.playrv1.R;

import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterCodeFragment extends Fragment {
    /**
     * Written by the click handler on the UI thread and read on the worker thread. Each click
     * overwrites both this field and newPassword before it starts its thread.
     */
    public String code = "";
    public String newPassword = "";
    public Button updateButton;

    public EnterCodeFragment() {
    }

    public static EnterCodeFragment newInstance(String param1, String param2) {
        EnterCodeFragment fragment = new EnterCodeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enter_code,container, false);
        final EditText codeField = (EditText) view.findViewById(R.id.reset_password_code_field);
        updateButton = (Button)view.findViewById(R.id.reset_password_update_button);
        final EditText newPasswordField = (EditText)view.findViewById(R.id.reset_password_new_password);

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                code = codeField.getText().toString();
                newPassword = newPasswordField.getText().toString();
                new Thread(performConnectNewPasswordRequest).start();
            }
        });

        TextView resendEmailText = (TextView)view.findViewById(R.id.reset_password_resend_email);
        resendEmailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The resend uses the email saved in DataHolder, not a field on this screen. The
                // runnable is created here and run on a new thread.
                new Thread(DataHolder.getAuthService().CreateSendEmailRunnable(DataHolder.GetUserEmail(getActivity()), getActivity())).start();
            }
        });
        return view;
    }

    /**
     * Runs on a fresh thread for each click, so the blocking network call stays off the UI thread.
     * All view changes are posted back with runOnUiThread.
     */
    public Runnable performConnectNewPasswordRequest = new Runnable() {
        @Override
        public void run() {
            String message = "";
            // The checks stop at the first failure: empty code, a code that is not exactly 4
            // characters, empty password, then a password shorter than 6 characters. For example,
            // the code "123" with an empty password reports only the wrong-code message.
            if(code.isEmpty()){
                message = getActivity().getString(R.string.PleaseEnterYourAccessCode);
            } else if(code.length() != 4){
                message = getActivity().getString(R.string.OopsThatCodeWasWrongTryAgain);
            } else if(newPassword.isEmpty()){
                message = getActivity().getString(R.string.EmptyNewPasswordField);
            } else if(newPassword.length() < 6){
                message = getActivity().getString(R.string.YourPasswordMustHaveAtLeastXCharacters);
            }

            if(!message.isEmpty()){
                Utils.ShowToastMessage(getActivity(), message);
                return;
            }

            // Fades the button down as a busy cue. The response handler fades it back up.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateButton.startAnimation(new ButtonAnimations().GetAlphaDown());
                }
            });

            try {
                JSONObject body = new JSONObject();
                body.put("Email",DataHolder.GetUserEmail(getActivity()));
                // The new password is sent as both Password and ConfirmPassword, and the entered
                // code is sent under Hash.
                body.put("Password", newPassword);
                body.put("ConfirmPassword",newPassword);
                body.put("DeviceType","AndroidDevice");
                body.put("Hash", code);
                // Blocks this worker thread until a result comes back. The result holds a status
                // code, and its message is parsed as JSON when the request fails.
                final NetworkResultWithCode result = RequestMaker.makeServiceCallWithStatus(UrlHelper.getApiV2ResavePasswordPath(getActivity()), Enums.Verbs.POST, body.toString(), getActivity());
                // Stops when the fragment was detached while the request was running.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateButton.startAnimation(new ButtonAnimations().GetAlphaUp());
                        // Only status 200 counts as success. In that case it signs in with the
                        // saved email and the new password, then opens the main screen.
                        if(result.getCode() == 200){
                            DataHolder.getAuthService().PasswordSignIn(DataHolder.GetUserEmail(getActivity()), newPassword);
                            UIManager.OpenMainActivity(getActivity());
                        } else {
                            try {
                                JSONObject errorObject = new JSONObject(result.getMessage());
                                // Uses the Message key when it is present and the Error key
                                // otherwise. If the text is not JSON, or Error is also missing,
                                // the JSONException is only printed and no toast is shown.
                                if (errorObject.has("Message")) {
                                    Utils.ShowToastMessage(getActivity(), AppLocalStrings.getLocalizedString(errorObject.getString("Message")));
                                } else {
                                    Utils.ShowToastMessage(getActivity(), AppLocalStrings.getLocalizedString(errorObject.getString("Error")));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
