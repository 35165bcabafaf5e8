package com.belbefen.music.playrv1.Dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.AppLocalStrings;
import com.belbefen.music.playrv1.Common.UrlHelper;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.Notification;
import com.belbefen.music.playrv1.R;

/**
 * Shows a stored "Ad" notification. Each one is shown once: building the dialog marks it used and
 * records when an ad notification was last seen.
 */
public class NotifAdsDialog extends DialogFragment {

    public Notification notification;

    /**
     * notification must be set before Build, which reads it without a null check.
     */
    public static NotifAdsDialog newInstance(Notification notification) {
        NotifAdsDialog dialog = new NotifAdsDialog();
        dialog.notification = notification;
        return dialog;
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
                // PRO app opens.
                if (notification.getUrl() != null && !notification.getUrl().isEmpty()) {
                    packageName = notification.getUrl();
                } else {
                    packageName = UrlHelper.getProPackageString();
                }

                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                } finally {
                    Utils.SendGoogleEvent("", "System Notifications", "Ad notification", "Click", context);
                }
            }
        });

        builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        notification.setIsUsed(true);
        notification.save();
        DataHolder.UpdateLastSeenAdNotificationTime(context);

        Utils.SendGoogleEvent("", "System Notifications", "Ad notification", "Show", context);
        return builder.create();
    }
}
