package com.belbefen.music.playrv1.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Entities.Notification;
import com.belbefen.music.playrv1.R;

/**
 * Shows a stored "Ad" notification; its button opens the notice's store package, or the PRO app.
 * Each one is shown once: building the dialog marks it used and records when an ad notification
 * was last seen.
 */
public class NotifAdsDialog extends BlockUpdatePrompt {

    /**
     * notification must be set before Build, which reads it without a null check.
     */
    public static NotifAdsDialog newInstance(Notification notification) {
        NotifAdsDialog dialog = new NotifAdsDialog();
        dialog.notification = notification;
        dialog.eventLabel = "Ad notification";
        return dialog;
    }

    @Override
    String fallbackPackage(Context context) {
        return UrlHelper.getProPackageString();
    }

    @Override
    public Dialog Build(final Context context) {
        AlertDialog dialog = (AlertDialog) super.Build(context);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.Button_Cancel),
                (DialogInterface.OnClickListener) null);
        dialog.setCancelable(true);

        notification.setIsUsed(true);
        notification.save();
        DataHolder.UpdateLastSeenAdNotificationTime(context);
        return dialog;
    }
}
