/*
 * Runs a search screen: a text field in the action bar offers server-fetched suggestions as the
 * user types, and a submitted term is loaded into the currently selected tab of a paged results
 * view. Typing reaches afterTextChanged, which starts GetSuggestionsAsync; the task parses the
 * JSON reply and fills the drop-down. The keyboard search key, a picked suggestion, a history
 * item, a tab scroll or an incoming intent all lead to performSearchAction. That method checks the
 * network and a blocked-term list, then hands the lowercased term to the pager adapter. The text
 * field's tag is shared state: setting it to -1 around a programmatic setText stops that change
 * from fetching suggestions.
 */
package com.belbefen.music.playrv1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.belbefen.music.playrv1.Adapters.AutocompleteTableAdapter;
import com.belbefen.music.playrv1.Adapters.SearchPagerAdapter;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.Common.Enums;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Dialogs.DeleteHistoryConfirmationDialog;
import com.belbefen.music.playrv1.Fragments.HistoryListFragment;
import com.belbefen.music.playrv1.Fragments.SystemPlaylistsFragment;
import com.belbefen.music.playrv1.Network.RequestMaker;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own TextWatcher and receives clicks from the playlist and history fragments.
 */
public class SearchActivity extends NewDrawerActivity implements TextWatcher, SystemPlaylistsFragment.OnFragmentInteractionListener, HistoryListFragment.OnHistoryClick {

    public AutoCompleteTextView myAutoComplete;
    /**
     * Latest suggestion lines, replaced after each completed suggestion request; starts empty so
     * it is never null.
     */
    public String[] items = new String[0];
    public AutocompleteTableAdapter adapter;
    public PagerSlidingTabStrip tabs;
    public SearchPagerAdapter mSearchPagerAdapter;
    public ViewPager mViewPager;
    public RelativeLayout songsAutoCompleteFrameLayout;
    /**
     * Set only once the options menu is created, so code before that must null-check it.
     */
    public MenuItem clearText;
    public HistoryListFragment historyListFragment;

    /**
     * Gives the activity as a Context from anonymous listeners and the inner task, where a bare
     * this would mean the inner object.
     */
    private Context getContext() {
        return SearchActivity.this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // The results container; performSearchAction makes it visible and moves focus to it.
        songsAutoCompleteFrameLayout = (RelativeLayout) findViewById(R.id.search_pager_parent_layout);
        historyListFragment = HistoryListFragment.newInstance();

        //prepare the ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.action_bar_autocomplete, null);
        getSupportActionBar().setCustomView(v);

        myAutoComplete = (AutoCompleteTextView) findViewById(R.id.action_bar_auto_complete_view);
        // A positive tag lets afterTextChanged request suggestions; onHistoryClick and onNewIntent
        // set -1 while they fill the text themselves.
        myAutoComplete.setTag(1);
        myAutoComplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus, for example when performSearchAction focuses the results layout,
                // schedules the keyboard to hide.
                if (!hasFocus)
                    closeKeyPad();
            }
        });
        myAutoComplete.setBackgroundColor(Color.parseColor(getContext().getString(R.string.base_blue_color)));
        myAutoComplete.addTextChangedListener(this);
        myAutoComplete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                String term = myAutoComplete.getText().toString();

                // The raw, untrimmed text must be at least two characters, so a single letter
                // gives false and the editor's default handling applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && term.length() > 1) {
                    performSearchAction(term);
                    return true;
                }
                return false;
            }

        });

        myAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A suggestion row is searched as it stands; performSearchAction trims it.
                performSearchAction((String) parent.getItemAtPosition(position));
            }
        });
        myAutoComplete.setHintTextColor(Color.parseColor("#FF99CCDD"));
        // Caps typed or pasted input at 50 characters, which also bounds the term sent for
        // suggestions.
        myAutoComplete.setFilters(new InputFilter[] { new InputFilter.LengthFilter(50)});
        tabs = (PagerSlidingTabStrip) findViewById(R.id.search_tabs);
        tabs.setShouldExpand(true);

        // Must run before onNewIntent below, which uses mSearchPagerAdapter and mViewPager.
        initPager();

        if (getIntent() != null)
            onNewIntent(getIntent());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Builds the pager adapter and, only when the layout contains the pager, binds the tab strip,
     * its scroll listener and its colours.
     */
    public void initPager() {

        mSearchPagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), getContext());

        mViewPager = (ViewPager) findViewById(R.id.search_pager);

        if (null != mViewPager) {
            mViewPager.setAdapter(mSearchPagerAdapter);
            tabs.setViewPager(mViewPager);
            tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    // Whenever the pager reports scrolling with text present, the current text is
                    // searched again, so the tab being shown loads results for it.
                    if(!myAutoComplete.getText().toString().isEmpty())
                    performSearchAction(myAutoComplete.getText().toString());

                }

                @Override
                public void onPageSelected(int position) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            tabs.setIndicatorColor(Color.parseColor(getString(R.string.yellow_color)));
            tabs.setUnderlineColor(Color.parseColor(getString(R.string.base_blue_color)));
            tabs.setUnderlineHeight(1);
            tabs.setIndicatorHeight(8);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed length decides: "a" only shows the clear button, "ab" also starts a request, and
        // "  " hides the button again.
        String term = s.toString().trim();

        if (term.length() > 0) {

            if (clearText != null)
                clearText.setVisible(true);

            // we are trying to autocomplete. Only start getting suggestion from the cloud if user typed 2 letters or more
            if (term.length() > 1 && (int) myAutoComplete.getTag() > 0) {
                new GetSuggestionsAsync().execute(term);
            }

        } else {
            if (clearText != null)
                clearText.setVisible(false);
        }
    }

    @Override
    public void onFragmentInteraction(String id) {
        // The fragment's id must be a decimal integer string; anything else makes Integer.parseInt
        // throw NumberFormatException.
        UIManager.OpenSystemTracksActivity(SearchActivity.this, Integer.parseInt(id), getString(R.string.MainPage_Search));
    }

    @Override
    public void onHistoryClick(String itemName) {
        // The tag is cleared around setText because the watcher runs during that call, and it is
        // restored afterwards so later typing fetches suggestions again.
        myAutoComplete.setTag(-1);
        myAutoComplete.setText(itemName);
        myAutoComplete.setTag(1);
        performSearchAction(itemName);
    }

    /**
     * Fetches suggestions off the main thread and returns them as one string with a suggestion per
     * line, or an empty string on any failure.
     */
    public class GetSuggestionsAsync extends AsyncTask<String, Void, String> {

        private GetSuggestionsAsync() {}

        @Override
        public String doInBackground(String... params) {

            String response = "";
            try {
                List<String> list = new ArrayList<>();

                // Percent-encodes the term so spaces and symbols survive in the query string.
                String encodedTerm = URLEncoder.encode(params[0], "UTF8");

                response = RequestMaker.makeServiceCall(Utils.suggestQueryUrl + encodedTerm, Enums.Verbs.GET, null, getContext());

                // A null reply is treated as no reply.
                if (response == null)
                    response = "";

                // change result format from JSON to a string of one suggestion a line
                if (!response.isEmpty() && !response.startsWith("<!DOCTYPE")) {
                    JSONArray jsonArray = new JSONArray(response);
                    JSONArray itemsArray = jsonArray.getJSONArray(1);
                    // Element 0 comes first in the list. For ["ab",["ab c","  ","abd"]] the result
                    // is "ab\nab c\nabd", because the blank entry is skipped.
                    list.add(jsonArray.getString(0));

                    for (int i =0; i < itemsArray.length(); i++){
                        String itemName = itemsArray.getString(i);
                        if(!itemName.trim().isEmpty())
                            list.add(itemName);
                    }

                    response = TextUtils.join("\n", list);
                } else response = "";

            } catch (Exception e) {
                // Encoding, network or JSON errors all end here and yield an empty string, so
                // onPostExecute always gets a non-null value.
                Log.e("Search activity", "Error requesting suggestions", e);
                response = "";
            }

            return response;
        }

        @Override
        public void onPostExecute(String result) {

            // The text is joined and split on line breaks, so a suggestion with a comma stays whole.
            // An empty or unreadable response splits into a single empty item, and clicking it ends
            // in performSearchAction's empty-term check.
            items = result.split("\n");

            if (items.length > 0) {

                // A new adapter is built for each response rather than updating the old one.
                adapter = new AutocompleteTableAdapter(getContext(), R.layout.autocomplete_list_item, items);
                myAutoComplete.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // Assumes the clear-text action is the first item in the inflated menu.
        clearText = menu.getItem(0);

        // Hides the clear button when there is no field or its text is empty; afterTextChanged
        // toggles it from then on.
        if (myAutoComplete == null || (myAutoComplete != null && myAutoComplete.getText().toString().isEmpty()))
            clearText.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemID = item.getItemId();

        switch (itemID) {
            case R.id.action_clear_text:
                // setText runs afterTextChanged at once, which hides the clear button and makes no
                // request for the empty text.
                myAutoComplete.setText("");

                // Builds an adapter if none exists, so the calls below have one to work on.
                if (mSearchPagerAdapter == null)
                    mSearchPagerAdapter = new SearchPagerAdapter(getSupportFragmentManager(), getContext());
                
                mSearchPagerAdapter.clearLastSearchedTerm();
                Utils.ShowKeyPad(myAutoComplete, getApplicationContext());
                // Returns the screen to its idle state: history shown, last term forgotten,
                // results replaced by the empty view, keyboard opened.
                historyListFragment.ShowHistoryFragment(this);
                mSearchPagerAdapter.ShowNoItemsToShow();
                break;
            case R.id.action_search_menu:
                openSearchMenu();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // Three cases: a "term" extra starts a search for it, other extras show history and may
        // select a tab, and no extras just opens the keyboard.
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().getString("term") != null) {
                mSearchPagerAdapter.clearLastSearchedTerm();
                mSearchPagerAdapter.ShowNoItemsToShow();
                final String term = intent.getExtras().getString("term");
                // Same tag guard as onHistoryClick, so the incoming term does not fetch
                // suggestions.
                myAutoComplete.setTag(-1);
                myAutoComplete.setText(term);
                myAutoComplete.setTag(1);
                final Handler handler = new Handler();
                // The search runs 500 ms later in lowercase, after the code below has switched to
                // the first tab.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        performSearchAction(term.toLowerCase());
                        handler.removeCallbacksAndMessages(null);
                    }
                }, 500);

                mViewPager.setCurrentItem(0);
                closeKeyPad();
            }
            else {
                historyListFragment.ShowHistoryFragment(this);
                // Index 0 or a missing key, which getInt reads as 0, leaves the current tab
                // unchanged.
                if (intent.getExtras().getInt("selectedIndex") > 0)
                    mViewPager.setCurrentItem(intent.getExtras().getInt("selectedIndex"));
            }

        } else {
            Utils.ShowKeyPad(myAutoComplete, getApplicationContext());
        }
    }

    private void openSearchMenu() {
        View menuItemView = findViewById(R.id.action_search_menu);
        PopupMenu popup = new PopupMenu(this, menuItemView);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_search_inner, popup.getMenu());
        popup.show();

        // Every item of the popup menu opens the delete-history confirmation, given the history
        // fragment and the text field.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                DeleteHistoryConfirmationDialog.newInstance(historyListFragment, myAutoComplete)
                        .Build(SearchActivity.this).show();
                
                return true;
            }
        });
    }

    private void closeKeyPad() {
        // Hides the keyboard 600 ms later on the main thread, so it can be called from any focus
        // or search path.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Utils.HideKeypadGlobal(SearchActivity.this);
            }
        }, 600);
    }

    private void performSearchAction(String term){

        // History is hidden first, even when the search then stops for lack of network or an empty
        // term.
        historyListFragment.HideHistoryFragment(this);

        if (!Utils.IsNetworkAvailable()) {
            Utils.ShowToastMessage(getApplicationContext(), getApplicationContext().getString(R.string.MainPage_NoInternetConnetion));
            return;
        }

        if (term == null)
            return;

        term = term.trim();

        if (term.isEmpty())
            return;

        // The blocked list is a JSON array of strings. A match needs exact equality with the
        // lowercased, trimmed term: a blocked "abc" stops "ABC " but not "abcd".
        String strBlockedStrings = DataHolder.GetBlockedStringsArray(this);
        if (!strBlockedStrings.isEmpty()) {
            try {
                JSONArray arr = new JSONArray(strBlockedStrings);
                for (int i = 0; i < arr.length(); i++) {
                    if (arr.get(i).toString().equals(term.toLowerCase().trim())) {
                        mSearchPagerAdapter.ShowNoItemsToShow();
                        return;
                    }
                }
            } catch (JSONException e) {
                // A list that cannot be parsed is logged, and the search goes on unfiltered.
                e.printStackTrace();
            }
        }

        if (mSearchPagerAdapter != null) {
            final String lowerCaseTerm = term.toLowerCase();
            // This exact term opens the developer screen instead of searching.
            if (lowerCaseTerm.equals("dev_mode"))
                UIManager.OpenDevModeActivity(getContext());
            else {
                // Only the tab currently selected is loaded; its name comes from the capitalized
                // term.
                mSearchPagerAdapter.loadFragmentDataOnSection(lowerCaseTerm.trim(), getContext(), mViewPager.getCurrentItem());
                mSearchPagerAdapter.setPlayListName(Utils.CapitalizeString(lowerCaseTerm));
                songsAutoCompleteFrameLayout.setVisibility(View.VISIBLE);
                myAutoComplete.dismissDropDown();
                closeKeyPad();
                songsAutoCompleteFrameLayout.requestFocus();
            }
        }
    }
}
