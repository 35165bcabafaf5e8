/*
 * Builds the confirmation asked on Back from the main screen: Build returns an AlertDialog that
 * the caller shows, and its OK handler calls back into the MainActivity the dialog was built with,
 * stopping the music service before finishing that activity.
 */
package com.belbefen.music.playrv1.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belbefen.music.playrv1.MainActivity;
import com.belbefen.music.playrv1.R;

/**
 * Asks before leaving the app on Back from the main screen. Confirming stops the music service and
 * closes the main screen.
 */
public class ExitDialog extends DialogFragment {

    public static ExitDialog newInstance() {
        return new ExitDialog();
    }

    /**
     * Returns the dialog without showing it; the context must be a MainActivity, because the OK
     * handler casts it without a check and would throw ClassCastException otherwise.
     */
    public Dialog Build(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.ExitDialog_Message);
        builder.setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                MainActivity mainActivity = (MainActivity) context;
                mainActivity.stopMusicService();
                mainActivity.finish();
            }
        });

        // Cancel only closes the dialog, and Back does too, since the builder keeps its default
        // cancelable setting.
        builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        return builder.create();
    }
}
