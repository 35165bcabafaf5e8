/*
 * Builds a confirmation alert for clearing search history. Confirming clears the history list
 * fragment and empties the search box, skipping whichever of the two is null. The class is not a
 * fragment, so the caller gets the Dialog from Build and must show it; Cancel only closes it.
 */
package com.belbefen.music.playrv1.Dialogs;

import androidx.appcompat.app.AlertDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;

import com.belbefen.music.playrv1.Fragments.HistoryListFragment;
import com.belbefen.music.playrv1.R;

public class DeleteHistoryConfirmationDialog {

    public HistoryListFragment historyListFragment;
    public AutoCompleteTextView myAutoComplete;

    /**
     * Both references are stored as given, and either may be null, because the positive button
     * checks each one before use.
     */
    public static DeleteHistoryConfirmationDialog newInstance(HistoryListFragment historyListFragment, AutoCompleteTextView autoComplete) {
        DeleteHistoryConfirmationDialog deleteHistoryConfirmationDialog = new DeleteHistoryConfirmationDialog();
        deleteHistoryConfirmationDialog.historyListFragment = historyListFragment;
        deleteHistoryConfirmationDialog.myAutoComplete = autoComplete;
        return deleteHistoryConfirmationDialog;
    }

    public Dialog Build(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.SearchPage_ClearSearchHistory);
        builder.setPositiveButton(R.string.Button_Clear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (historyListFragment != null) {
                    historyListFragment.clearHistory();
                }
                // The box text is cleared too, so the search field no longer shows a term that was
                // just removed from history.
                if (myAutoComplete != null) {
                    myAutoComplete.setText("");
                }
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
