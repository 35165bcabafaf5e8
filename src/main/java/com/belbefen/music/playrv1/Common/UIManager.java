/*
 * Static helpers that the app's screens call to open other screens, dialogs and external web
 * pages, and to tidy up views. The three external-link helpers turn a song's artist and title into
 * a link under a base URL from UrlHelper and hand it to whatever app handles ACTION_VIEW; any
 * failure shows an error toast instead. The screen openers build explicit Intents whose extra keys
 * must match what each target activity reads, and several first send unauthorized users to the
 * login screen. The playlist-creation dialog validates the typed name and then calls
 * performPositiveAction, which saves the playlist, optionally adds a song and broadcasts the
 * change.
 */
package com.belbefen.music.playrv1.Common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;

import com.belbefen.music.playrv1.AboutActivity;
import com.belbefen.music.playrv1.AddLocalSongToPlaylistActivity;
import com.belbefen.music.playrv1.AddToPlaylistActivity;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.AppLoginActivity;
import com.belbefen.music.playrv1.DevMode;
import com.belbefen.music.playrv1.Dialogs.LocalPlaylistCreateDialog;
import com.belbefen.music.playrv1.Entities.Category;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.ExploreActivity;
import com.belbefen.music.playrv1.InnerPlaylistActivity;
import com.belbefen.music.playrv1.LocalPlaylistSongsActivity;
import com.belbefen.music.playrv1.MainActivity;
import com.belbefen.music.playrv1.MyMusicActivity;
import com.belbefen.music.playrv1.PlayoProActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.RadioGenresActivity;
import com.belbefen.music.playrv1.RadioStationsActivity;
import com.belbefen.music.playrv1.RadioSubgenersActivity;
import com.belbefen.music.playrv1.ResetPasswordAccessCodeActivity;
import com.belbefen.music.playrv1.ResetPasswordActivity;
import com.belbefen.music.playrv1.SearchActivity;
import com.belbefen.music.playrv1.SplashActivity;
import com.belbefen.music.playrv1.SystemPlaylistsActivity;
import com.belbefen.music.playrv1.SystemSongsActivity;
import com.belbefen.music.playrv1.TracksActivity;
import com.belbefen.music.playrv1.UserPlayListsActivity;
import com.belbefen.music.playrv1.ViewFlipperSampleActivity;
import com.belbefen.music.playrv1.WebViewActivity;

public class UIManager {

    /**
     * Builds a lyrics link from the song and opens it externally; song must not be null. A local
     * song with a known artist gives base + "Artist_Name/song/Title_Words/"; any other song has
     * its artist guessed from a "-" split of its text.
     */
    public static void FindThisLyricsAction(Song song, Context context) {
        StringBuilder findThisLyricsLinkBuilder = new StringBuilder();
        String findThisLyricsBaseUrl = UrlHelper.getWorldofmusicLink();
        findThisLyricsLinkBuilder.append(findThisLyricsBaseUrl);
        String artistName = "";

        // A null artist or one containing "unknown" (case-sensitive) drops a local song into the
        // split-based guess below.
        if (song.getType() == Enums.SongType.Local &&
                song.getArtist() != null &&
                !song.getArtist().contains("unknown")) {

            // Replacing "  " with "" deletes each double-space run outright, so "A  B" becomes
            // "AB" before single spaces turn into underscores.
            String tempSongArtistTitle = song.getArtist().trim().replace("  ", "");
            artistName = tempSongArtistTitle.replace(" ", "_").trim() + "/song/";

            // Only the literal ".mp3" suffix is removed; other extensions stay in the title.
            String tempSongTitle = song.getTitle().replace(".mp3", "");
            tempSongTitle = tempSongTitle.trim().replace("  ", "");
            String songTitle = tempSongTitle.replace(" ", "_").trim() + "/";

            findThisLyricsLinkBuilder.append(artistName).append(songTitle);
        } else {
            // Radio entries are parsed from their artist text, every other type from the title
            // without ".mp3".
            String fullSearchTerm = song.getType() == Enums.SongType.Radio ? song.getArtist() : song.getTitle().replace(".mp3", "");
            String[] nameArray = fullSearchTerm.split("-");

            // Example "01 - Adele - Hello": parts are "01 ", " Adele ", " Hello"; the first part
            // is all digits, so the second part is taken as the artist and artistName becomes
            // "Adele".
            if (nameArray.length >= 2) {
                String convertedValueToCheck = nameArray[0].trim();
                // A leading track number such as "01" makes the second part the artist instead of
                // the first.
                boolean isNumber = TextUtils.isDigitsOnly(convertedValueToCheck);
                String tempArtistName = isNumber ? nameArray[1] : nameArray[0];
                artistName = tempArtistName.trim().replace("  ", "").replace(" ", "_").trim();
                // indexOf finds the untrimmed artist part, " Adele " at index 4 in the example, so
                // the substring from index 11 leaves "- Hello", the text after the artist.
                int idx = fullSearchTerm.indexOf(tempArtistName);
                fullSearchTerm = fullSearchTerm.substring(idx + tempArtistName.length());
                // The remainder still starts with the separator dash, which Utils.Trim is given
                // "-" to deal with before spaces become underscores.
                fullSearchTerm = Utils.Trim(fullSearchTerm, "-", true);
                fullSearchTerm = fullSearchTerm.trim().replace("  ", "");
                fullSearchTerm = fullSearchTerm.replace(" ", "_").trim()+"/";
                findThisLyricsLinkBuilder.append(artistName).append("/song/").append(fullSearchTerm);
            } else {
                // With no "-" in the text there is no artist to split out, so the link is just the
                // base URL plus "/".
                findThisLyricsLinkBuilder.append("/");
            }
        }

        String findThisLyricsLink = findThisLyricsLinkBuilder.toString();

        // Parse errors and a missing handler app (startActivity throws when nothing can view the
        // link) both end in the generic error toast.
        try {
            Intent findThisLyricsIntent = new Intent(Intent.ACTION_VIEW);
            findThisLyricsIntent.setData(Uri.parse(findThisLyricsLink));
            context.startActivity(findThisLyricsIntent);
        } catch (Exception e) {
            Utils.ShowErrorToastMessage(context);
        }
    }

    /**
     * Same link shape and parsing as FindThisLyricsAction but under the UrlHelper video base; song
     * must not be null.
     */
    public static void FindThisVideoAction(Song song, Context context) {
        StringBuilder findThisVideoLinkBuilder = new StringBuilder();
        String findThisVideoBaseUrl = UrlHelper.getYoPlayerLink();
        findThisVideoLinkBuilder.append(findThisVideoBaseUrl);

        String artistName = "";
        if (song.getType() == Enums.SongType.Local &&
                song.getArtist() != null &&
                !song.getArtist().contains("unknown")) {

            // Artist cleanup is the same chain as in the lyrics link: trim, drop double-space
            // runs, spaces to underscores.
            artistName = song.getArtist().trim().replace("  ", "").replace(" ", "_").trim();

            String tempSongTitle = song.getTitle().replace(".mp3", "");
            String songTitle = tempSongTitle.trim().replace("  ", "").replace(" ", "_").trim();

            findThisVideoLinkBuilder.append(artistName)
                    .append("/song/")
                    .append(songTitle)
                    .append("/");
        } else {
            // For non-local songs, or local ones with a null or "unknown" artist, the artist is
            // guessed from a "-" split of the radio artist text or the title.
            String fullSearchTerm = song.getType() == Enums.SongType.Radio ? song.getArtist() : song.getTitle().replace(".mp3", "");
            String[] nameArray = fullSearchTerm.split("-");

            if (nameArray.length >= 2) {
                String convertedValueToCheck = nameArray[0].trim();
                boolean isNumber = TextUtils.isDigitsOnly(convertedValueToCheck);
                // The digits-only check skips a leading track number, e.g. "07 - Artist - Song"
                // uses "Artist".
                String tempArtistName = isNumber ? nameArray[1] : nameArray[0];
                artistName = tempArtistName.trim().replace("  ", "").replace(" ", "_").trim();
                int idx = fullSearchTerm.indexOf(tempArtistName);
                fullSearchTerm = fullSearchTerm.substring(idx + tempArtistName.length());
                fullSearchTerm = Utils.Trim(fullSearchTerm, "-", true);
                // After the artist, the remainder is cleaned and ends with "/", giving base +
                // "Artist/song/Song/".
                fullSearchTerm = fullSearchTerm.trim().replace("  ", "").replace(" ", "_").trim()+"/";
                findThisVideoLinkBuilder.append(artistName).append("/song/").append(fullSearchTerm);
            } else {
                findThisVideoLinkBuilder.append("/");
            }
        }

        String findThisVideoLink = findThisVideoLinkBuilder.toString();

        try {
            Intent findThisVideoIntent = new Intent(Intent.ACTION_VIEW);
            findThisVideoIntent.setData(Uri.parse(findThisVideoLink));
            context.startActivity(findThisVideoIntent);
        } catch (Exception e) {
            Utils.ShowErrorToastMessage(context);
        }
    }

    /**
     * Entry point for ringtone search from a song; a null song shows the error toast. Local songs
     * with a known artist get separate encoded artist and song parameters here; all others are
     * reduced to one search string for the String overload.
     */
    public static void GetThisRingtoneAction(Song song, Context context){
        if (song == null) {
            Utils.ShowErrorToastMessage(context);
            return;
        }
        String searchTerm = "";
        switch (song.getType()) {
            case Local:
                // A known artist lets the link be built directly from the two fields, with no need
                // to guess from a "-" split.
                if (song.getArtist() != null &&
                        !song.getArtist().contains("unknown")) {
                    StringBuilder builder = new StringBuilder();
                    String baseToneshubLink = UrlHelper.getToneshubLink();
                    builder.append(baseToneshubLink);

                    String tempSongArtistTitle = song.getArtist().trim().replace("  ", "").replace(" ", "_").trim();
                    // Values are joined with underscores and then Uri.encode'd, unlike the String
                    // overload which uses "+" and no encoding.
                    builder.append("&artist=").append(Uri.encode(tempSongArtistTitle));

                    String tempSongTitle = song.getTitle().replace(".mp3", "");
                    String songTitle = tempSongTitle.trim().replace("  ", "").replace(" ", "_").trim();
                    builder.append("&song=").append(Uri.encode(songTitle));

                    String getThisRingtoneLink = builder.toString();
                    try {
                        Intent getThisRingtoneIntent = new Intent(Intent.ACTION_VIEW);
                        getThisRingtoneIntent.setData(Uri.parse(getThisRingtoneLink));
                        context.startActivity(getThisRingtoneIntent);
                    } catch (Exception e) {
                        Utils.ShowErrorToastMessage(context);
                    }
                    // Returning here keeps the local-song case from also running the String
                    // overload below.
                    return;
                }
                // A local song with a null or "unknown" artist falls back to parsing its title,
                // like every non-radio type.
                searchTerm = song.getTitle();
                break;
            default:
                searchTerm = song.getTitle();
                break;
            // The default label sits before this case but Java still matches Radio here, so radio
            // entries search by their artist text.
            case Radio:
                searchTerm = song.getArtist();
                break;
        }
        // Delegates the single search string to the overload, which does the artist/song split
        // itself.
        GetThisRingtoneAction(searchTerm, context);
    }

    /**
     * Builds a ringtone link from free text: "Artist - Song" becomes "&artist=Artist&song=Song"
     * after the base URL, while text with no "-" goes entirely into the artist parameter. A null
     * title returns silently with no toast.
     */
    public static void GetThisRingtoneAction(String songTitle, Context context) {
        if(songTitle == null)
            return;

        String fullSearchTerm = songTitle.replace(".mp3", "");

        StringBuilder getThisRingtoneLinkBuilder = new StringBuilder();

        String link = UrlHelper.getToneshubLink();
        getThisRingtoneLinkBuilder.append(link);
        String[] nameArray = fullSearchTerm.split("-");

        // Example "Adele - Hello World": first part "Adele " is not digits, so artist "Adele" and
        // song "Hello+World"; spaces become "+" as in a query string, and the values are not
        // Uri.encode'd.
        if (nameArray.length >= 2) {
            String convertedValueToCheck = nameArray[0].trim();
            boolean isNumber = TextUtils.isDigitsOnly(convertedValueToCheck);
            String tempArtistName = isNumber ? nameArray[1] : nameArray[0];
            String artistName = tempArtistName.trim().replace("  ", "").replace(" ", "+").trim();
            // The untrimmed part is searched so the cut lands just after the artist, leaving the
            // dash-led remainder for Utils.Trim.
            int idx = fullSearchTerm.indexOf(tempArtistName);
            fullSearchTerm = fullSearchTerm.substring(idx + tempArtistName.length());
            fullSearchTerm = Utils.Trim(fullSearchTerm, "-", true);
            fullSearchTerm = fullSearchTerm.trim().replace("  ", "");
            fullSearchTerm = fullSearchTerm.replace(" ", "+").trim();
            getThisRingtoneLinkBuilder.append("&artist=").append(artistName).append("&song=").append(fullSearchTerm);
        } else {
            // Without a dash the whole cleaned text becomes the artist value and no "&song=" is
            // added, e.g. "Hello World" gives "&artist=Hello+World".
            getThisRingtoneLinkBuilder.append("&artist=");
            fullSearchTerm = fullSearchTerm.trim().replace("  ", "");
            fullSearchTerm = fullSearchTerm.replace(" ", "+");
            getThisRingtoneLinkBuilder.append(fullSearchTerm);
        }

        String getThisRingtoneLink = getThisRingtoneLinkBuilder.toString();

        try {
            Intent getThisRingtoneIntent = new Intent(Intent.ACTION_VIEW);
            getThisRingtoneIntent.setData(Uri.parse(getThisRingtoneLink));
            context.startActivity(getThisRingtoneIntent);
        } catch (Exception e) {
            Utils.ShowErrorToastMessage(context);
        }
    }

    /**
     * A pager page that the manager restored under this tag (after the activity was recreated)
     * gives way to the given new page in the same transaction, so the container does not show both.
     */
    public static void RemoveRestoredPage(FragmentManager manager, FragmentTransaction transaction, String tag, Fragment page) {
        Fragment restored = manager.findFragmentByTag(tag);
        // The identity check keeps the restored page when the manager already holds this same
        // instance, so a page is never removed in the transaction meant to add it.
        if (restored != null && restored != page)
            transaction.remove(restored);
    }

    public static void OpenAboutActivity(Context context) {
        // The Intent targets AboutActivity through the application context but is started from the
        // given context.
        Intent aboutIntent = new Intent(context.getApplicationContext(), AboutActivity.class);
        context.startActivity(aboutIntent);
    }

    public static void OpenAddLocalSongToPlaylistActivity(Context context, Song songToProcess) {
        Intent addToPlaylistIntent = new Intent(context, AddLocalSongToPlaylistActivity.class);
        // Only fields marked with Gson's @Expose are written into the "songToProcess" JSON extra,
        // which the target activity must parse with the same key.
        GsonBuilder songConverter = new GsonBuilder();
        songConverter.excludeFieldsWithoutExposeAnnotation();
        addToPlaylistIntent.putExtra("songToProcess", songConverter.create().toJson(songToProcess));
        context.startActivity(addToPlaylistIntent);
    }

    public static void OpenAddToPlaylistActivity(Context context, Song songToProcess) {
        Intent addToPlaylistIntent = new Intent(context, AddToPlaylistActivity.class);
        // Same @Expose-only JSON serialization as the local variant, but for the account-backed
        // add-to-playlist screen.
        GsonBuilder songConverter = new GsonBuilder();
        songConverter.excludeFieldsWithoutExposeAnnotation();
        addToPlaylistIntent.putExtra("songToProcess", songConverter.create().toJson(songToProcess));
        context.startActivity(addToPlaylistIntent);
    }

    public static void OpenCategoriesActivity(Context context) {
        Intent categoriesIntent = new Intent(context.getApplicationContext(), ExploreActivity.class);
        context.startActivity(categoriesIntent);
    }

    public static void OpenConnectPlayLists(Context context, Song selectedSong) {
        // Users who are not signed in are sent to login instead and the song is not passed on.
        if (!DataHolder.getAuthService().isAuthorized()) {
            OpenLoginActivity(context);
            return;
        }
        OpenAddToPlaylistActivity(context,selectedSong);
    }

    public static void OpenCreateLocalPlaylistDialog(Context context) {
        LocalPlaylistCreateDialog createDialog = LocalPlaylistCreateDialog.newInstance();
        createDialog.Build(context).show();
    }

    /**
     * Shows a name prompt for a new user playlist and, once a valid name is confirmed, creates it
     * via performPositiveAction and adds selectedSong if not null. Requires a signed-in user and
     * an Activity-style context that can host a dialog.
     */
    public static void OpenCreatePlaylistDialog(Context context, Song selectedSong) {
        if (!DataHolder.getAuthService().isAuthorized()) {
            OpenLoginActivity(context);
            return;
        }
        LayoutInflater li =
                LayoutInflater.from(
                        context);
        // Inflated with a null root because the AlertDialog supplies the parent when it sets the
        // view.
        View promptsView = li.inflate(R.layout.prompt, null);

        final android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
                context);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);

        userInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        userInput.setSingleLine(true);


        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.Button_OK),
                        new DialogInterface.OnClickListener() {
                            // Left empty because AlertDialog dismisses on any button click; the
                            // real listener is set after show() so failed validation keeps the
                            // dialog open.
                            public void onClick(DialogInterface dialog, int id) {
                                // Handled by the button's own click listener set after show()
                            }
                        })
                .setNegativeButton(context.getString(R.string.Button_Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // cancel() closes the dialog without creating anything.
                                dialog.cancel();
                            }
                        });


        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // getButton only returns the button after show(), so this override must follow
        // alertDialog.show().
        alertDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String name = userInput.getText().toString().trim();

                // The dialog checks for empty and duplicate names before performPositiveAction,
                // which checks again after stripping apostrophes.
                if(name.length() < 1) {
                    Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                    return;
                }

                // A playlist with this exact name already exists, so the dialog stays open with a
                // duplicate message.
                PlayList playList = PlayList.findByName(name);

                if(playList != null)
                {
                    Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                    return;
                }

                // The dialog closes even when performPositiveAction refuses the name later, e.g.
                // over the playlist limit.
                performPositiveAction(name, context, selectedSong);
                alertDialog.dismiss();
            }
        });

        // The keyboard Done action repeats the OK button's checks so the user can submit without
        // tapping the button.
        userInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {

                    String name = userInput.getText().toString().trim();

                    if(name.length() < 1) {
                        Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateEmptyPlaylist));
                        // Returning true consumes the Done action, so the keyboard and dialog stay
                        // up while the user fixes the name.
                        return true;
                    }

                    PlayList playList = PlayList.findByName(name);

                    if(playList != null)
                    {
                        Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
                        return true;
                    }

                    performPositiveAction(name, context, selectedSong);

                    // This path closes with cancel() while the OK button uses dismiss(); no cancel
                    // listener is set here, so both just close it.
                    alertDialog.cancel();

                    return false;
                }
                return false;
            }
        });

        InputFilter[] filterArray = new InputFilter[1];
        // Names are capped at 50 characters while typing, so neither submit path sees longer
        // input.
        filterArray[0] = new InputFilter.LengthFilter(50);
        userInput.setFilters(filterArray);

        // The 200 ms delay lets the dialog window attach the field before the keyboard is
        // requested; showSoftInput needs an attached, focused view.
        userInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)
                        context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(userInput, 0);
            }
        }, 200);

    }

    public static void OpenDevModeActivity(Context context) {
        Intent intent = new Intent(context, DevMode.class);
        context.startActivity(intent);
    }

    public static void OpenGenrePlaylistsActivity(Context context, String categoryUid, String categoryName) {
        Intent categoriesIntent = new Intent(context.getApplicationContext(), SystemPlaylistsActivity.class);
        categoriesIntent.putExtra("UID", categoryUid);
        categoriesIntent.putExtra("CategoryName", categoryName);
        context.startActivity(categoriesIntent);
    }

    public static void OpenInnerTracksActivity(Context context) {
        Intent intent = new Intent(context, InnerPlaylistActivity.class);
        intent.putExtra("InnerPlaylist", true);
        context.startActivity(intent);
    }

    public static void OpenLocalPlaylistSongsActivity(Context context, Long playlistId) {

        Intent localPlaylistSongsIntent = new Intent(context.getApplicationContext(), LocalPlaylistSongsActivity.class);
        localPlaylistSongsIntent.putExtra("playlistId", playlistId);
        context.startActivity(localPlaylistSongsIntent);
    }

    public static void OpenLoginActivity(Context context) {
        Intent intent = new Intent(context, AppLoginActivity.class);
        // The page type travels as an enum ordinal, so reordering Enums.AuthPageType changes which
        // page opens.
        intent.putExtra("type", Enums.AuthPageType.Login.ordinal());
        context.startActivity(intent);
    }

    public static void OpenMainActivity(Context context) {

        // MainActivity.active is a static flag; while it is true no new Intent is sent, so the
        // trending category extra is not delivered again.
        if (MainActivity.active) {
            return;
        }

        Intent mainScreenIntent = new Intent(context, MainActivity.class);
        mainScreenIntent.putExtra("UID", Category.GetTrendingCategoryUID());
        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity in the task and removes the
        // activities above it instead of stacking a new copy.
        mainScreenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(mainScreenIntent);
    }

    public static void OpenMyMusicActivity(Context context) {
        Intent myMusicIntent = new Intent(context.getApplicationContext(), MyMusicActivity.class);
        context.startActivity(myMusicIntent);
    }

    public static void OpenPlayListsActivity(Context context) {
        // Only signed-in users see their playlists; others are routed to login.
        if (!DataHolder.getAuthService().isAuthorized()) {
            OpenLoginActivity(context);
            return;
        }
        Intent playListsIntent = new Intent(context.getApplicationContext(), UserPlayListsActivity.class);
        context.startActivity(playListsIntent);
    }

    public static void OpenPlayoProActivity(Context context) {
        // Skips launching when the Pro screen is already active, so repeated limit hits do not
        // stack copies of it.
        if(PlayoProActivity.active) {
            return;
        }
        Intent playoProIntent = new Intent(context.getApplicationContext(), PlayoProActivity.class);
        context.startActivity(playoProIntent);
    }

    public static void OpenRadioGenresActivity(Context context) {
        Intent radioGenresIntent = new Intent(context.getApplicationContext(), RadioGenresActivity.class);
        context.startActivity(radioGenresIntent);
    }

    public static void OpenRadioSubgenersActivity(Context context, String radioGenreParentUid, String radioGenreParenName) {
        Intent radioSubgenersIntent = new Intent(context.getApplicationContext(), RadioSubgenersActivity.class);
        radioSubgenersIntent.putExtra("RadioGenreParentUid", radioGenreParentUid);
        radioSubgenersIntent.putExtra("RadioGenreParenName", radioGenreParenName);
        context.startActivity(radioSubgenersIntent);
    }

    public static void OpenResetPasswordActivity(Context context) {
        Intent resetPasswordIntent = new Intent(context.getApplicationContext(), ResetPasswordActivity.class);
        context.startActivity(resetPasswordIntent);
    }

    public static void OpenResetPasswordEnterCodedActivity(Context context) {
        Intent resetPasswordEnterCodedAtivity = new Intent(context.getApplicationContext(), ResetPasswordAccessCodeActivity.class);
        context.startActivity(resetPasswordEnterCodedAtivity);
    }

    public static void OpenSearchActivity(Context context) {

        Intent searchIntent = new Intent(context, SearchActivity.class);
        // "selectedIndex" 0 opens the first search tab; OpenSearchActivityAndSelectTab passes
        // another index.
        searchIntent.putExtra("selectedIndex", 0);
        context.startActivity(searchIntent);
    }

    public static void OpenSearchActivity(Context context, String term) {

        Intent searchIntent = new Intent(context, SearchActivity.class);
        searchIntent.putExtra("term", term);
        searchIntent.putExtra("selectedIndex", 0);
        context.startActivity(searchIntent);
    }

    public static void OpenSearchActivityAndSelectTab(Context context, int tabNumber) {

        Intent searchIntent = new Intent(context, SearchActivity.class);
        searchIntent.putExtra("selectedIndex", tabNumber);
        context.startActivity(searchIntent);
    }

    public static void OpenSignUpActivity(Context context) {
        Intent intent = new Intent(context, AppLoginActivity.class);
        intent.putExtra("type", Enums.AuthPageType.SignUp.ordinal());
        context.startActivity(intent);
    }

    public static void OpenSplashActivity(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), SplashActivity.class);
        // "to_show_ad" false tells the splash screen not to show an ad on this launch.
        intent.putExtra("to_show_ad", false);
        context.startActivity(intent);
    }

    public static void OpenSplashActivityAsNewTask(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), SplashActivity.class);
        intent.putExtra("to_show_ad", false);
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context, such as a service or
        // the application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void OpenStaionActivity(Context context, String genreUid, String genreName) {
        Intent stationsIntent = new Intent(context.getApplicationContext(), RadioStationsActivity.class);
        stationsIntent.putExtra("GenreUid", genreUid);
        stationsIntent.putExtra("GenreName", genreName);
        context.startActivity(stationsIntent);
    }

    public static void OpenStaionActivityForShare(Context context, String stationJson) {
        Intent stationsIntent = new Intent(context.getApplicationContext(), RadioStationsActivity.class);
        stationsIntent.putExtra("IsForShare", true);
        stationsIntent.putExtra("StationJson", stationJson);
        context.startActivity(stationsIntent);
    }


    public static void OpenStaionActivityWithPlayMode(Context context, String genreUid, String genreName, Enums.AutoPlayMode playMode) {
        Intent stationsIntent = new Intent(context.getApplicationContext(), RadioStationsActivity.class);
        stationsIntent.putExtra("GenreUid", genreUid);
        stationsIntent.putExtra("GenreName", genreName);
        // The enum goes in as a Serializable extra, so the receiver must read it back with
        // getSerializableExtra.
        stationsIntent.putExtra("PlayMode", playMode);
        context.startActivity(stationsIntent);
    }

    public static void OpenSystemTracksActivity(Context context, long playlistId, String title) {
        Intent tracksIntent = new Intent(context.getApplicationContext(), SystemSongsActivity.class);
        tracksIntent.putExtra("playlistId", playlistId);
        // A null title is stored as "" so the target always gets a non-null string.
        tracksIntent.putExtra("playlistActivityTitle", title == null ? "" : title);

        context.startActivity(tracksIntent);
    }

    public static void OpenTour(Context context) {
        Intent tourIntent = new Intent(context.getApplicationContext(), ViewFlipperSampleActivity.class);
        context.startActivity(tourIntent);
        // startActivity returns before the tour is shown, so the flag is recorded at launch rather
        // than after the tour ends.
        DataHolder.SetFlipperPassed(context);
    }

    public static void OpenTracksList(Context context, boolean startPlay, long playListId) {

        Intent tracksIntent = new Intent(context.getApplicationContext(),TracksActivity.class);
        tracksIntent.putExtra("IS_START_PLAY", startPlay);
        tracksIntent.putExtra("PLAY_LIST_ID", playListId);
        context.startActivity(tracksIntent);
    }

    public static void OpenWebViewActivity(Context context, String link, String title) {

        Intent webViewIntent = new Intent(context.getApplicationContext(),WebViewActivity.class);
        webViewIntent.putExtra("web_view_link", link);
        webViewIntent.putExtra("title", title);
        context.startActivity(webViewIntent);
    }

    /**
     * Walks a view tree depth-first and detaches drawables and children so the views stop holding
     * image resources. Exceptions are only printed, so a failure partway leaves the rest of the
     * tree untouched.
     */
    public static void UnbindDrawables(View view) {
        if (view == null) {
            return;
        }

        try {
            if (view.getBackground() != null) {
                // Clearing the callback unlinks the background drawable from this view.
                view.getBackground().setCallback(null);
            }

            if (view instanceof ImageView
                    && ((ImageView)view).getDrawable() != null) {
                ((ImageView)view).setImageResource(0);
            }

            // AdapterView is skipped because its removeAllViews throws
            // UnsupportedOperationException; its children stay in place.
            if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    // Children are unbound before removeAllViews so each subtree is cleaned while
                    // it is still reachable.
                    UnbindDrawables(((ViewGroup) view).getChildAt(i));
                }

                ((ViewGroup) view).removeAllViews();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Treats a touch as a tap when it moved at most 5 units on both axes, e.g. (10,10) to (14,14)
     * is a click but (10,10) to (14,16) is not, since dy is 6.
     */
    public static boolean isAClick(float startX, float endX, float startY, float endY) {
        float differenceX = Math.abs(startX - endX);
        float differenceY = Math.abs(startY - endY);
        if (differenceX > 5 | differenceY > 5) {
            return false;
        }
        return true;
    }

    /**
     * Creates a user playlist named name and, when selectedSong is not null, adds that song to it.
     * Every refusal (empty name, duplicate, over the limit) shows a toast and returns, so callers
     * need not check first.
     */
    public static void performPositiveAction(String name, Context context, Song selectedSong) {
        // Apostrophes are removed before any check, so "'''" becomes empty and gets the
        // name-your-playlist toast even though the dialog accepted it.
        name = name.replace("'", "");

        if (name.length() == 0) {
            Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_NameYourPlaylist));
            return;
        }

        PlayList playList = PlayList.findByName(name);

        if(playList != null)
        {
            Utils.ShowToastMessage(context, context.getString(R.string.CreatePlayListPage_CreateDuplicatePlaylist));
            return;
        }

        // Example: with a limit of 5 and 5 user playlists already saved, the count check blocks
        // creation.
        long userPlaylistsCount = PlayList.CountUserPlaylists();

        if(userPlaylistsCount >= Constants.GetPlaylistsLimitNumber()) {
            Utils.ShowToastMessage(context, String.format(context.getString(R.string.PlaylistsLimit), Constants.GetPlaylistsLimitNumber()));

            // Only non-premium users are also taken to the Pro screen; premium users just see the
            // limit toast.
            if(!Constants.IsPremium()) {
                OpenPlayoProActivity(context);
            }
            return;
        }
        try {
            // Positions are repaired first so the new playlist goes after all existing ones, at
            // count + 1.
            PlayList.RepairPositions();
            int positionId = PlayList.GetAllByPositionAsc().size() + 1;
            // The id is passed as 0 and the type USER, so this playlist counts toward
            // CountUserPlaylists next time.
            PlayList newPlaylist = new PlayList(Long.valueOf(0), name, positionId, Enums.PlaylistType.USER);
            newPlaylist.save();
            // Sent through the application context so listeners for the playlist count update
            // whatever the calling screen.
            LocalBroadcastManager.getInstance(DataHolder.getAppContext()).sendBroadcast(new Intent("change_playlists_counter_occured"));
            if (selectedSong != null) {
                // The song is added to the playlist read back by name after save() rather than to
                // the in-memory object.
                newPlaylist = PlayList.findByName(name);
                newPlaylist.addNewSong(selectedSong, context);
                Utils.ShowToastMessage(context, context.getString(R.string.AddToMyPlayListPage_Added));
            } else {
                try {
                    // Playlist lists are only told to refresh when no song was added; the add path
                    // shows its own toast instead.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh_playlists"));
                } catch (Exception e) {
                    Log.e("SETPLAYLISTADAPTER", e.toString());
                }
            }
        } catch (Exception ex) {
            // Save or add failures are only printed, so a playlist can be saved even if adding the
            // song then fails.
            ex.printStackTrace();
        }
    }
}
