/*
 * Asks for a name and creates a device playlist with it in the MediaStore. Build shows the dialog
 * itself before returning, then replaces the OK button's click handling so that a rejected name
 * keeps the dialog open; the keyboard's Done action runs the same checks. Names are trimmed,
 * capped at 50 characters, and rejected when empty or already used by a LocalPlaylist.
 * createPlaylist inserts the row and broadcasts "refresh_local_playlists" when the insert returns
 * a uri.
 */
package com.belbefen.music.playrv1.Dialogs;

import androidx.appcompat.app.AlertDialog;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.LocalPlaylist;
import com.belbefen.music.playrv1.R;

public class LocalPlaylistCreateDialog  {

    public static LocalPlaylistCreateDialog newInstance() {
        return new LocalPlaylistCreateDialog();
    }

    public Dialog Build(final Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.prompt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setView(view);

        final EditText userInput = view.findViewById(R.id.editTextDialogUserInput);

        // Done as the IME action, together with single-line input, makes the enter key raise
        // IME_ACTION_DONE for the listener below instead of inserting a newline.
        userInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        userInput.setSingleLine(true);

        alertDialogBuilder.setCancelable(false);
        // A null listener still creates the button. Its real handler is attached after show, so
        // the dialog is not closed automatically on every press.
        alertDialogBuilder.setPositiveButton(context.getString(R.string.Button_OK), null);
        alertDialogBuilder.setNegativeButton(context.getString(R.string.Button_Cancel), null);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        // show must come first, because getButton returns null until the dialog has been shown.
        alertDialog.show();

        Button positiveBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming turns "   " into an empty name, which is rejected with a toast while
                // the dialog stays open.
                String playlistName = userInput.getText().toString().trim();
                if (playlistName.length() < 1) {
                    Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                    return;
                }
                // The duplicate check uses the trimmed name, so "Rock " clashes with an existing
                // "Rock".
                if (LocalPlaylist.FindByName(playlistName) != null) {
                    Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                    return;
                }
                createPlaylist(playlistName, context);
                alertDialog.dismiss();
            }
        });

        userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // After a rejected name, returning true consumes the Done action. After a
                // successful create, the dialog is cancelled and false is returned.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String playlistName = userInput.getText().toString().trim();
                    if (playlistName.length() < 1) {
                        Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                    } else {
                        if (LocalPlaylist.FindByName(playlistName) == null) {
                            createPlaylist(playlistName, context);
                            alertDialog.cancel();
                            return false;
                        }
                        Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                    }
                    return true;
                }
                return false;
            }
        });
        // Longer input cannot be typed or pasted in, so both submit paths see at most 50
        // characters before trimming.
        userInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(50)});

        // The keyboard is requested 200 ms after show, once the field belongs to a displayed
        // window.
        userInput.postDelayed(new Runnable() {

            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(userInput, 0);
            }
        }, 200);

        return alertDialog;
    }

    /**
     * Inserts a row holding only the playlist name into the external audio playlists table. An
     * UnsupportedOperationException from the insert, or any other exception, shows an error toast
     * instead of propagating.
     */
    private void createPlaylist(String playlistName, Context context) {
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues cv = new ContentValues(1);
            cv.put(MediaStore.Audio.Playlists.NAME, playlistName);
            Uri uri = null;
            try {
                uri = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cv);
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
                Utils.ShowErrorToastMessage(context);
            }
            // A null uri means no row was created, so no refresh is broadcast. This includes the
            // case where the insert threw and uri kept its initial null.
            if (uri != null) {
                LocalBroadcastManager
                        .getInstance(context)
                        .sendBroadcast(new Intent("refresh_local_playlists"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.ShowErrorToastMessage(context);
        }
    }
}
