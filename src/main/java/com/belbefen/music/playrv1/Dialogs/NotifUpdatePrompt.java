package com.belbefen.music.playrv1.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.belbefen.music.playrv1.Entities.Notification;
import com.belbefen.music.playrv1.R;

/**
 * Offers a newer version from a stored "Update" notification. Unlike BlockUpdatePrompt it can be
 * dismissed, with Back or the later button; it is shown again on the next launch of this version.
 */
public class NotifUpdatePrompt extends BlockUpdatePrompt {

    /**
     * notification must be set before Build, which reads it without a null check.
     */
    public static NotifUpdatePrompt newInstance(Notification notification) {
        NotifUpdatePrompt prompt = new NotifUpdatePrompt();
        prompt.notification = notification;
        prompt.eventLabel = "Update notification";
        return prompt;
    }

    @Override
    public Dialog Build(final Context context) {
        AlertDialog dialog = (AlertDialog) super.Build(context);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.Notification_Button_Later),
                (DialogInterface.OnClickListener) null);
        dialog.setCancelable(true);
        return dialog;
    }
}
