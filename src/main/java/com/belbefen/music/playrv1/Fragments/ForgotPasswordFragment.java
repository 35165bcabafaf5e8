/*
 * Starts a password reset by having the auth service send an email to the address the user enters.
 * The field is prefilled with the email saved in DataHolder. On send, the trimmed address is saved
 * back to DataHolder and the send runnable runs on a new thread. The button fades down when tapped
 * and fades back up after a send that was started has finished.
 */
package com.belbefen.music.playrv1.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.ButtonAnimations;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.R;

public class ForgotPasswordFragment extends Fragment {
    /**
     * Holds the address last sent to, or the saved one until the user sends.
     */
    public String email = "";
    public Button sendButton;

    public ForgotPasswordFragment() {
    }

    public static ForgotPasswordFragment newInstance(String param1, String param2) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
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
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_forgot_password,container, false);
        sendButton = (Button)view.findViewById(R.id.reset_password_reset_button);
        final EditText emailField = (EditText)view.findViewById(R.id.reset_password_email_field);
        // The saved email prefills the field only when it is not empty.
        email = DataHolder.GetUserEmail(getActivity());
        if(!email.isEmpty()){
            emailField.setText(email);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendButton.startAnimation(new ButtonAnimations().GetAlphaDown());
                // The empty check looks at the untrimmed text, while the trimmed text is what gets
                // saved and sent.
                if(emailField.getText().toString().isEmpty()){
                    Utils.ShowToastMessage(getActivity(), getActivity().getResources().getString(R.string.UserLoginPage_InvalidEmailAddress));
                    return;
                }
                email = emailField.getText().toString().trim();
                // Saved before the send, so EnterCodeFragment, which reads the email through
                // DataHolder.GetUserEmail, uses the same address.
                DataHolder.SaveUserEmail(email, getActivity());
                // The runnable is built on the UI thread with the current activity, but it runs on
                // emailThread so the send does not block the UI thread.
                final Runnable sendEmail = DataHolder.getAuthService().CreateSendEmailRunnable(email, getActivity());
                Thread emailThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendEmail.run();
                        // The button fades back up on the UI thread once the send runnable has
                        // finished; the UI thread does not wait for it.
                        sendButton.post(new Runnable() {
                            @Override
                            public void run() {
                                sendButton.startAnimation(new ButtonAnimations().GetAlphaUp());
                            }
                        });
                    }
                });
                emailThread.start();

            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
