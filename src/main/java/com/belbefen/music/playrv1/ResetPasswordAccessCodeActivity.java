package com.belbefen.music.playrv1;

import android.os.Bundle;

import com.belbefen.music.playrv1.Fragments.EnterCodeFragment;

/**
 * Second password reset step: hosts EnterCodeFragment, a framework fragment, so it goes through
 * the framework fragment manager.
 */
public class ResetPasswordAccessCodeActivity extends NewDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        disableDrawerIndicator(getString(R.string.ResetPasswordPage_EnterCodeTitle));

        getFragmentManager().beginTransaction()
                .replace(R.id.reset_password_frame_layout, new EnterCodeFragment())
                .commit();
    }
}
