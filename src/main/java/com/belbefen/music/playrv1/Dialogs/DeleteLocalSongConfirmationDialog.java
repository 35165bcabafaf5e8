/*
 * Builds a confirmation alert for deleting a song from the local playlist with the given id. On
 * confirm it deletes through LocalSong, which also updates positions, then sends two local
 * broadcasts so that in-app receivers refresh the play state and the player's data source. Cancel
 * closes the dialog with no change, and the caller shows the returned Dialog.
 */
package com.belbefen.music.playrv1.Dialogs;

import androidx.appcompat.app.AlertDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.Entities.LocalSong;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.R;

public class DeleteLocalSongConfirmationDialog {

    public Song song;
    public Long playlistId;

    public static DeleteLocalSongConfirmationDialog newInstance(Song song, Long playlistId){
        DeleteLocalSongConfirmationDialog deleteLocalSongConfirmationDialog = new DeleteLocalSongConfirmationDialog();
        deleteLocalSongConfirmationDialog.song = song;
        deleteLocalSongConfirmationDialog.playlistId = playlistId;
        return deleteLocalSongConfirmationDialog;
    }

    public Dialog Build(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.MessageBox_DeleteTrackConfirmation);
        builder.setPositiveButton(R.string.Button_Delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                LocalSong.DeleteAndUpdatePosition(song, playlistId, context);
                // These go through LocalBroadcastManager, so only receivers registered in this app
                // see them. They are sent after the delete call returns.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("play_state_changed"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
            }
        });

        builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        return builder.create();
    }
}
