package com.belbefen.music.playrv1.Dialogs;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.LocalPlaylist;
import com.belbefen.music.playrv1.R;

/**
 * Prompts for a new name of a device playlist and stores it through MediaStore. Build also shows
 * the dialog, because its callers do not. onRenamed, if given, runs after a successful rename.
 */
public class LocalPlaylistRenameDialog extends RenamePlaylistDialog {

    public LocalPlaylist playlist;
    public Runnable onRenamed;

    public static LocalPlaylistRenameDialog newInstance(LocalPlaylist playlist, Runnable onRenamed) {
        LocalPlaylistRenameDialog localPlaylistRenameDialog = new LocalPlaylistRenameDialog();
        localPlaylistRenameDialog.playlist = playlist;
        localPlaylistRenameDialog.onRenamed = onRenamed;
        return localPlaylistRenameDialog;
    }

    @Override
    public Dialog Build(final Context context) {
        Dialog dialog = buildPrompt(context, playlist.getName());
        dialog.show();
        return dialog;
    }

    /**
     * Returns false, after a toast, when the name is empty or another device playlist has it. A
     * failed update shows an error toast and still returns true, so the dialog closes.
     */
    @Override
    boolean rename(String name, Context context) {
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
