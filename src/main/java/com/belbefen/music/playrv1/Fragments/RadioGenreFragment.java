/*
 * Shows the top radio genres as a list and opens the subgenre screen for the genre that is tapped.
 * The genres are loaded once in onActivityCreated and kept in genres, which the click handler
 * indexes by list position.
 */
package com.belbefen.music.playrv1.Fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.belbefen.music.playrv1.Adapters.RadioGenreAdapter;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Entities.ShoutCastGenre;

import java.util.List;

public class RadioGenreFragment extends ListFragment {
    public RadioGenreFragment() {
    }

    public static RadioGenreFragment newInstance() {
        return new RadioGenreFragment();
    }

    public List<ShoutCastGenre> genres;
    public RadioGenreAdapter radioGenreAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        genres = ShoutCastGenre.GetTopGenres();
        radioGenreAdapter = new RadioGenreAdapter(getActivity(), genres);
        setListAdapter(radioGenreAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // No header views are added, so the list position maps straight to the genres index; the
        // genre's uid and name are passed to the subgenre screen.
        ShoutCastGenre genre = genres.get(position);
        UIManager.OpenRadioSubgenersActivity(getActivity(), genre.getUid(), genre.getName());
    }
}
