/*
 * Builds a non-cancelable alert from a Notification, with one button that opens a store page.
 * newInstance stores the notification on the fragment, and Build must run after that because it
 * reads the notification's title, message, button name and url. Building the dialog logs a "Show"
 * analytics event, and pressing the button logs "Click".
 */
package com.belbefen.music.playrv1.Dialogs;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belbefen.music.playrv1.Common.AppLocalStrings;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.Notification;

public class BlockUpdatePrompt extends DialogFragment {

    public Notification notification;

    // The analytics label of the notice, and the store package opened when it names none.
    String eventLabel = "Block notification";

    /**
     * The app's own package, used as the store target when the notification gives no url.
     */
    String fallbackPackage(Context context) {
        return context.getPackageName();
    }

    public static BlockUpdatePrompt newInstance(Notification notification){
        BlockUpdatePrompt prompt = new BlockUpdatePrompt();
        prompt.notification = notification;
        return prompt;
    }
    public Dialog Build(final Context context){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(notification.getMessage());

        builder.setPositiveButton(AppLocalStrings.getLocalizedString(notification.getActionButtonName()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String packageName;

                // The url is used as a package name, so "com.example.app" opens that app's store
                // page. A null or empty url falls back to this app's package.
                if(notification.getUrl() != null && !notification.getUrl().isEmpty()){
                    packageName = notification.getUrl();
                } else{
                    packageName = fallbackPackage(context);
                }

                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                } finally {
                    Utils.SendGoogleEvent("", "System Notifications", eventLabel, "Click", context);
                }
            }
        });
        builder.setTitle(AppLocalStrings.getLocalizedString(notification.getTitle()));
        // This second setMessage replaces the unlocalized message set at the start, so the
        // localized text is the one shown.
        builder.setMessage(AppLocalStrings.getLocalizedString(notification.getMessage()));
        builder.setCancelable(false);
        // Logged when the dialog is built, whether or not it is then shown.
        Utils.SendGoogleEvent("", "System Notifications", eventLabel, "Show", context);
        return builder.create();
    }
}
