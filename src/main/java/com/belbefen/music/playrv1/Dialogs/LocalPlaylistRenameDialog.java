package com.belbefen.music.playrv1.Dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.LocalPlaylist;
import com.belbefen.music.playrv1.R;

/**
 * Prompts for a new name of a device playlist and stores it through MediaStore. Build also shows
 * the dialog, because its callers do not. onRenamed, if given, runs after a successful rename.
 */
public class LocalPlaylistRenameDialog {

    public LocalPlaylist playlist;
    public Runnable onRenamed;

    public static LocalPlaylistRenameDialog newInstance(LocalPlaylist playlist, Runnable onRenamed) {
        LocalPlaylistRenameDialog localPlaylistRenameDialog = new LocalPlaylistRenameDialog();
        localPlaylistRenameDialog.playlist = playlist;
        localPlaylistRenameDialog.onRenamed = onRenamed;
        return localPlaylistRenameDialog;
    }

    public Dialog Build(final Context context) {
        final View view = LayoutInflater.from(context).inflate(R.layout.prompt, null);

        final EditText userInput = view.findViewById(R.id.editTextDialogUserInput);
        userInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        userInput.setSingleLine(true);
        userInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(50)});
        userInput.setText(playlist.getName());
        userInput.setSelection(userInput.getText().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setCancelable(false);
        // OK gets no builder listener. Validation runs in the button handler set below, which
        // dismisses only on success.
        builder.setPositiveButton(R.string.Button_OK, null);
        builder.setNegativeButton(R.string.Button_Cancel, null);

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        Button positiveBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rename(userInput.getText().toString(), context)) {
                    alertDialog.dismiss();
                }
            }
        });

        userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    if (rename(userInput.getText().toString(), context)) {
                        alertDialog.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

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
     * Returns false, after a toast, when the name is empty or another device playlist has it. A
     * failed update shows an error toast and still returns true, so the dialog closes.
     */
    private boolean rename(String name, Context context) {
        name = name.trim();

        if (name.length() < 1) {
            Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
            return false;
        }

        if (LocalPlaylist.FindByNameButNoThis(name, playlist.getPlaylistId()) != null) {
            Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
            return false;
        }

        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues cv = new ContentValues(1);
            cv.put(MediaStore.Audio.Playlists.NAME, name);
            resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cv, "_id = ?",
                    new String[]{String.valueOf(playlist.getPlaylistId())});
        } catch (Exception e) {
            e.printStackTrace();
            Utils.ShowErrorToastMessage(context);
            return true;
        }

        // The live queue is matched by name elsewhere, so it takes the new name too.
        if (DataHolder.getPlayListData() != null && playlist.getPlaylistId().equals(DataHolder.getPlayListData().playLisId)) {
            DataHolder.getPlayListData().setName(name);
        }
        playlist.setName(name);

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_local_playlists"));

        if (onRenamed != null) {
            onRenamed.run();
        }
        return true;
    }
}
