package com.belbefen.music.playrv1.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.R;

/**
 * Confirms deleting a user playlist. Its songs and the playlist are marked for deletion on the
 * server, or removed at once if they were never synchronized, and the rest are renumbered.
 */
public class UserPlaylistDeleteDialog {

    public PlayList playList;
    public int position;

    public static UserPlaylistDeleteDialog newInstance(PlayList playList, int position) {
        UserPlaylistDeleteDialog userPlaylistDeleteDialog = new UserPlaylistDeleteDialog();
        userPlaylistDeleteDialog.playList = playList;
        userPlaylistDeleteDialog.position = position;
        return userPlaylistDeleteDialog;
    }

    public Dialog Build(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.MessageBox_DeletePlaylistConfirmation);
        builder.setPositiveButton(R.string.Button_Delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

                // The stored row is deleted: a synchronization may have given it a server uid since
                // the caller loaded its copy, and a copy without one would be removed unsynced.
                PlayList stored = PlayList.findById(PlayList.class, playList.getId());
                if (stored != null) {
                    playList = stored;
                }

                // A queue made from this playlist is stopped and the player removed, as
                // PlayList.baseDelete does.
                if (DataHolder.getPlayListData() != null && DataHolder.getMusicService() != null
                        && playList.getId().equals(DataHolder.getPlayListData().playLisId)) {
                    DataHolder.getMusicService().PausePlayer(true, false);
                    manager.sendBroadcast(new Intent("close_player_action_occurred"));
                    manager.sendBroadcast(new Intent("remove_player_event_occured"));
                }

                PlayList.deleteAndUpdatePosition(position, context, playList);

                // The lists reload, and an open tracks screen of this playlist closes.
                manager.sendBroadcast(new Intent("refresh_playlists"));
                manager.sendBroadcast(new Intent("change_playlists_counter_occured"));
            }
        });

        builder.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Reloading brings back a row that a fling already took off the list.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_playlists"));
            }
        });

        return builder.create();
    }
}
