package com.belbefen.music.playrv1.Dialogs;

import a.b.k.k_2;
import a.k.a.b_2;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belbefen.music.playrv1.Common.AppLocalStrings;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.Notification;

public class BlockUpdatePrompt extends b_2 {

    public Notification notification;

    /**
     * notification must be set before Build, which reads it without a null check.
     */
    public static BlockUpdatePrompt newInstance(Notification notification){
        BlockUpdatePrompt prompt = new BlockUpdatePrompt();
        prompt.notification = notification;
        return prompt;
    }
    public Dialog Build(final Context context){
        final k_2.a_2 builder = new k_2.a_2(context);
        builder.a_5.h = notification.getMessage();

        builder.a(AppLocalStrings.getLocalizedString(notification.getActionButtonName()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String packageName;

                // A non-empty notification URL is used as the store package id; otherwise the
                // app's own package opens.
                if(notification.getUrl() != null && !notification.getUrl().isEmpty()){
                    packageName = notification.getUrl();
                } else{
                    packageName = context.getPackageName();
                }

                try {
                    // Market scheme first, web page as fallback when no app handles it.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                } finally {
                    // Runs even if the fallback launch also throws, so every click is logged.
                    Utils.SendGoogleEvent("", "System Notifications", "Block notification", "Click", context);
                }
            }
        });
        builder.a_5.f = AppLocalStrings.getLocalizedString(notification.getTitle());
        builder.a_5.h = AppLocalStrings.getLocalizedString(notification.getMessage());
        builder.a_5.r = false;
        // Logged when the dialog is built, not when it is shown.
        Utils.SendGoogleEvent("", "System Notifications", "Block notification", "Show", context);
        return builder.a();
    }
}
