package com.belbefen.music.playrv1.Dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belbefen.music.playrv1.Common.AppLocalStrings;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.Notification;
import com.belbefen.music.playrv1.R;

/**
 * Offers a newer version from a stored "Update" notification. Unlike BlockUpdatePrompt it can be
 * dismissed, with Back or the later button.
 */
public class NotifUpdatePrompt extends DialogFragment {

    public Notification notification;

    /**
     * notification must be set before Build, which reads it without a null check.
     */
    public static NotifUpdatePrompt newInstance(Notification notification) {
        NotifUpdatePrompt prompt = new NotifUpdatePrompt();
        prompt.notification = notification;
        return prompt;
    }

    public Dialog Build(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(AppLocalStrings.getLocalizedString(notification.getTitle()));
        builder.setMessage(AppLocalStrings.getLocalizedString(notification.getMessage()));

        builder.setPositiveButton(AppLocalStrings.getLocalizedString(notification.getActionButtonName()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String packageName;

                // A non-empty notification URL is used as the store package id; otherwise the
                // app's own package opens.
                if (notification.getUrl() != null && !notification.getUrl().isEmpty()) {
                    packageName = notification.getUrl();
                } else {
                    packageName = context.getPackageName();
                }

                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                } finally {
                    Utils.SendGoogleEvent("", "System Notifications", "Update notification", "Click", context);
                }
            }
        });

        builder.setNegativeButton(R.string.Notification_Button_Later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The notice is shown again on the next launch of this version.
            }
        });

        builder.setCancelable(true);
        Utils.SendGoogleEvent("", "System Notifications", "Update notification", "Show", context);
        return builder.create();
    }
}
