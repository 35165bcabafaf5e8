/*
 * Shows a list of categories for one data resource type and opens the genre playlists screen for
 * the category the user taps. The type comes from newInstance, or else from the
 * "data_resource_type" extra of the host activity's intent. onCreate loads the categories for that
 * type and sets the adapter only when the result is not null. onAttach requires the host to
 * implement OnFragmentInteractionListener, and onDestroy clears the adapter's image cache.
 */
package com.belbefen.music.playrv1.Fragments;

import androidx.fragment.app.ListFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.belbefen.music.playrv1.Adapters.CategoriesAdapter;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Entities.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryFragment extends ListFragment {

    public OnFragmentInteractionListener mListener;
    public CategoriesAdapter categoriesAdapter;
    public List<Category> categories;
    /**
     * Null means no type has been chosen yet, which makes onCreate look in the intent extras.
     */
    public Enums.DataResourceType type = null;

    public CategoryFragment() {

    }

    public static CategoryFragment newInstance(Enums.DataResourceType dataResourceType) {
        CategoryFragment fragment = new CategoryFragment();
        // The type is stored on the instance, not in the fragment arguments, so a fragment rebuilt
        // by the system through the empty constructor has a null type and reads it from the intent
        // instead.
        fragment.type = dataResourceType;
        // This empty list is only a placeholder; onCreate replaces it with the result of
        // GetCategories.
        fragment.categories = new ArrayList<>();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Missing extras, a missing key or an unknown enum name are only logged. The type then
        // stays null and is passed to GetCategories as it is.
        if(type == null){
            try {
                String typeString = getActivity().getIntent().getExtras().getString("data_resource_type");
                if (!typeString.isEmpty()) {
                    // valueOf needs the exact enum constant name. For any other text it throws
                    // IllegalArgumentException, which the catch below handles.
                    type = Enums.DataResourceType.valueOf(typeString);
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        categories = Category.GetCategories(type);

        // When GetCategories returns null, no adapter is set and categoriesAdapter stays null,
        // which is the case onDestroy checks for.
        if (categories != null) {
            categoriesAdapter = new CategoriesAdapter(getActivity(), (ArrayList<Category>) categories);
            setListAdapter(categoriesAdapter);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (categoriesAdapter != null) {
            // The adapter's image cache is released only when the fragment is destroyed, not on
            // pause or detach.
            categoriesAdapter.ClearImageLoaderCache();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The position is an index into categories, the same list given to the adapter in
        // onCreate, so each row maps to the category shown in it.
        Category category = categories.get(position);
        UIManager.OpenGenrePlaylistsActivity(getActivity(), category.getUid(), category.getName());
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String name);
    }
}
