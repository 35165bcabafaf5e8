package com.belbefen.music.playrv1;

import android.os.Bundle;

import com.belbefen.music.playrv1.Fragments.ForgotPasswordFragment;

/**
 * First password reset step: hosts ForgotPasswordFragment, a framework fragment, so it goes
 * through the framework fragment manager.
 */
public class ResetPasswordActivity extends NewDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        disableDrawerIndicator(getString(R.string.ResetPasswordPage_Title));

        getFragmentManager().beginTransaction()
                .replace(R.id.reset_password_frame_layout, new ForgotPasswordFragment())
                .commit();
    }
}
