package com.belbefen.music.playrv1.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.ResetPasswordAccessCodeActivity;

/**
 * Confirms that the reset email with the access code was sent, then leads on to the screen where
 * the code and the new password are entered. When the code was sent again from that screen, it
 * stays where it is.
 */
public class PasswordResetSubmitDialog extends DialogFragment {

    public static PasswordResetSubmitDialog newInstance() {
        return new PasswordResetSubmitDialog();
    }

    public Dialog Build(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.ResetPasswordPage_EmailSent);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (!context.getClass().equals(ResetPasswordAccessCodeActivity.class)) {
                    UIManager.OpenResetPasswordEnterCodedActivity(context);
                }
            }
        });

        return builder.create();
    }
}
