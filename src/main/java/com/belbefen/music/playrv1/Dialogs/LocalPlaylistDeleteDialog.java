package com.belbefen.music.playrv1.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.LocalPlaylist;
import com.belbefen.music.playrv1.LocalPlaylistSongsActivity;
import com.belbefen.music.playrv1.R;

/**
 * Confirms deleting a device playlist from MediaStore. The songs themselves stay on the device.
 */
public class LocalPlaylistDeleteDialog {

    /**
     * Set by newInstance and read only when Delete is pressed, so it must be non-null by then.
     */
    public LocalPlaylist playlist;

    public static LocalPlaylistDeleteDialog newInstance(LocalPlaylist playlist) {
        LocalPlaylistDeleteDialog localPlaylistDeleteDialog = new LocalPlaylistDeleteDialog();
        localPlaylistDeleteDialog.playlist = playlist;
        return localPlaylistDeleteDialog;
    }

    public Dialog Build(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.MessageBox_DeletePlaylistConfirmation);
        builder.setPositiveButton(R.string.Button_Delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The id goes in as a selection argument, so id 42 matches only the row whose _id
                // is 42; a delete that matches no row returns 0 without throwing, and the steps
                // below still run.
                try {
                    ContentResolver resolver = context.getContentResolver();
                    resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "_id = ?",
                            new String[]{String.valueOf(playlist.getPlaylistId())});
                    resolver.notifyChange(Uri.parse("content://media"), null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.ShowErrorToastMessage(context);
                    return;
                }

                // One manager sends every broadcast below, all within this process.
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

                // A queue made from this playlist is stopped and the player removed, as
                // PlayList.baseDelete does for user playlists.
                if (DataHolder.getPlayListData() != null && DataHolder.getMusicService() != null
                        && playlist.getPlaylistId().equals(DataHolder.getPlayListData().playLisId)) {
                    DataHolder.getMusicService().PausePlayer(true, false);
                    manager.sendBroadcast(new Intent("close_player_action_occurred"));
                    manager.sendBroadcast(new Intent("remove_player_event_occured"));
                }

                // Sent on each delete that did not throw, whether or not a queue was playing the
                // playlist.
                manager.sendBroadcast(new Intent("refresh_local_playlists"));

                // Deleted from its own songs screen, that screen has nothing left to show.
                if (context.getClass().equals(LocalPlaylistSongsActivity.class)) {
                    ((Activity) context).finish();
                }
            }
        });

        builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        // Returned unshown; the caller shows it.
        return builder.create();
    }
}
