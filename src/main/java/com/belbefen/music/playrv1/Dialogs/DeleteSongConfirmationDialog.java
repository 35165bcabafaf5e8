/*
 * Builds a confirmation alert for removing a song from the playlist held in PlayListData.
 * Confirming deletes the song, updates positions, then broadcasts that the player should close and
 * that its data source changed. Cancel sends only the close broadcast, so
 * "close_player_action_occurred" receivers hear from either button; the caller shows the returned
 * Dialog.
 */
package com.belbefen.music.playrv1.Dialogs;

import androidx.appcompat.app.AlertDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.R;

public class DeleteSongConfirmationDialog {

    public Song song;
    public PlayListData playListData;

    public static DeleteSongConfirmationDialog newInstance(Song song, PlayListData playListData) {
        DeleteSongConfirmationDialog deleteSongConfirmationDialog = new DeleteSongConfirmationDialog();
        deleteSongConfirmationDialog.song = song;
        deleteSongConfirmationDialog.playListData = playListData;
        return deleteSongConfirmationDialog;
    }

    public Dialog Build(final Context context) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.MessageBox_DeleteTrackConfirmation);
        builder.setPositiveButton(R.string.Button_Delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The song's position is reduced by one before it is passed, so a song at position
                // 3 is deleted with index 2.
                song.deleteAndUpdatePosition(song.getPosition() - 1, playListData, context);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_player_action_occurred"));
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("MEDIA_PLAYER_DATA_SOURCE_CHANGED"));
            }
        });

        builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("close_player_action_occurred"));
            }
        });

        return builder.create();
    }
}
