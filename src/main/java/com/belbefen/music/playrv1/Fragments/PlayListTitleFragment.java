/*
 * Shows a static playlist title layout and holds no state or listeners.
 */
package com.belbefen.music.playrv1.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belbefen.music.playrv1.R;

public class PlayListTitleFragment extends Fragment {

    public PlayListTitleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_play_list_title, container, false);
    }
}
