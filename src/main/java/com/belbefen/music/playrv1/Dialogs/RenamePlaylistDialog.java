package com.belbefen.music.playrv1.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.R;

/**
 * Prompts for a new name of a user playlist. The name is checked as on creation. Saving marks the
 * playlist for upload, so the new name reaches the server on the next synchronization. The caller
 * shows the dialog.
 */
public class RenamePlaylistDialog {

    public PlayList playList;

    public static RenamePlaylistDialog newInstance(PlayList playList) {
        RenamePlaylistDialog renamePlaylistDialog = new RenamePlaylistDialog();
        renamePlaylistDialog.playList = playList;
        return renamePlaylistDialog;
    }

    public Dialog Build(final Context context) {
        return buildPrompt(context, playList.getName());
    }

    /**
     * The name prompt of the rename dialogs: OK and the keyboard's Done run rename, and the dialog
     * closes only when it accepts the name.
     */
    Dialog buildPrompt(final Context context, String currentName) {
        View view = LayoutInflater.from(context).inflate(R.layout.prompt, null);

        final EditText userInput = view.findViewById(R.id.editTextDialogUserInput);
        userInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        userInput.setSingleLine(true);
        userInput.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(50)});
        userInput.setText(currentName);
        userInput.setSelection(userInput.getText().length());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setCancelable(false);
        // OK gets no builder listener. Validation runs in the button handler set once the dialog
        // is shown, which dismisses only on success.
        builder.setPositiveButton(R.string.Button_OK, null);
        builder.setNegativeButton(R.string.Button_Cancel, null);

        final AlertDialog alertDialog = builder.create();

        // The button exists only once the dialog is shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (rename(userInput.getText().toString(), context)) {
                            alertDialog.dismiss();
                        }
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
            }
        });

        userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (rename(userInput.getText().toString(), context)) {
                        alertDialog.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });

        return alertDialog;
    }

    /**
     * Returns false, after a toast, when the name is empty or another playlist has it.
     */
    boolean rename(String name, Context context) {
        name = name.trim();

        if (name.length() < 1) {
            Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
            return false;
        }

        // Apostrophes are removed, as on creation, because names are matched in SQL text.
        name = name.replace("'", "");

        if (name.length() == 0) {
            Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_NameYourPlaylist));
            return false;
        }

        PlayList samePlayList = PlayList.findByName(name);

        if (samePlayList != null && !samePlayList.getId().equals(playList.getId())) {
            Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
            return false;
        }

        // The caller's copy shows the new name, but the stored row is the one saved: a
        // synchronization may have given it a server uid since the caller loaded its copy, and
        // saving that copy would drop the uid.
        playList.setName(name);
        PlayList stored = PlayList.findById(PlayList.class, playList.getId());
        if (stored != null) {
            stored.setName(name);
            stored.save();
        }

        // A queue made from this playlist shows the new name too.
        if (DataHolder.getPlayListData() != null && playList.getId().equals(DataHolder.getPlayListData().playLisId)) {
            DataHolder.getPlayListData().setName(name);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_playlists"));
        return true;
    }
}
