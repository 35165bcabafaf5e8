/*
 * Shows a list of songs in one of two ways: a stored system playlist read on a worker thread when
 * the host intent carries a playlistId, or a search that queries two sources in parallel and
 * merges them without duplicates. Both paths replace songList and then call setAdapter, which
 * wraps a SongAdapter in a MoPub ad adapter, loads native ads and can scroll to the currently
 * played song. onResume builds the playlist header with its images, like counter and popup menu.
 * Three local broadcasts, registered in onActivityCreated and unregistered in onDestroy, refresh
 * the rows while playback changes. songList, songAdt and mAdAdapter are written from both worker
 * threads and the UI thread.
 */
package com.belbefen.music.playrv1.Fragments;

import androidx.fragment.app.ListFragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.orm.SugarRecord;

import g.a.a.a.e_2;

import com.mopub.nativeads.MoPubAdAdapter;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;
import com.belbefen.music.playrv1.Adapters.SongAdapter;
import com.belbefen.music.playrv1.AppData.DataHolder;
import com.belbefen.music.playrv1.CallableActions.ServerSongsSearchCallable;
import com.belbefen.music.playrv1.CallableActions.SoundCloudSearchCallable;
import com.belbefen.music.playrv1.Common.ParallaxStickyAnimator;
import com.belbefen.music.playrv1.Common.UIManager;
import com.belbefen.music.playrv1.Common.Utils;
import com.belbefen.music.playrv1.Entities.PlayList;
import com.belbefen.music.playrv1.Entities.PlayListData;
import com.belbefen.music.playrv1.Entities.Song;
import com.belbefen.music.playrv1.Entities.SystemPlayList;
import com.belbefen.music.playrv1.NewDrawerActivity;
import com.belbefen.music.playrv1.R;
import com.belbefen.music.playrv1.Runnable.ShareRunnable;
import com.belbefen.music.playrv1.SearchActivity;
import com.belbefen.music.playrv1.lazylist.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class SystemTracksListFragment extends ListFragment {
	/**
	 * The songs on screen; loadData, StartSearchSongs and ShowNoItemsToShow each replace it whole,
	 * setAdapter turns null into an empty list, and onListItemClick indexes it with the row's
	 * position_song tag.
	 */
	public ArrayList<Song> songList;
	/**
	 * Taken from DataHolder in the constructor, so header strings can be read without depending on
	 * getActivity().
	 */
	public Context mContext;
	public SongAdapter songAdt;
	/**
	 * Set from the intent extra "playlistId" in onResume; addPlayListHeader does nothing while it
	 * is null or below 1.
	 */
	public Long playlistId;
	public ImageLoader imageLoader;
	public ImageView mainImage;
	public ImageView centerImage;
	/**
	 * The adapter actually given to the ListView; it wraps songAdt and is destroyed before
	 * replacement and in onDestroy.
	 */
	public MoPubAdAdapter mAdAdapter;
	public String playListName = "";
	/**
	 * Seeded from the stored playlist each time the header is built and flipped by the like
	 * controls; loadLikeHeaderElement reads it to choose the icon and counter.
	 */
	public boolean isLiked;
	/**
	 * True only when the host is SearchActivity and a search advertiser id exists; it selects
	 * which ad id setAdapter loads and keeps the empty view from being added in search.
	 */
	public boolean isCustomAdEnabled = false;
	/**
	 * StartSearchSongs ignores a term equal to this one, ignoring case; clearLastSearchedTerm
	 * resets it so the same term can be searched again.
	 */
	public String lastTermTracks = "";

	/**
	 * Started on a new thread from onResume; it reads the playlist from the Sugar database, counts
	 * a view, takes its songs, then builds the adapter on the UI thread.
	 */
	public Runnable loadData = new Runnable() {
		@Override
		public void run() {
			if (getActivity() == null) {
				return;
			}

			final SystemPlayList systemPlayList = SugarRecord.findById(SystemPlayList.class, playlistId);
			if (systemPlayList == null) {
				return;
			}

			systemPlayList.IncreaseNumberOfViews();
			setPlayListName(systemPlayList.getName());
			// Computed before songList is replaced, so it tells whether anything was shown
			// earlier; true makes setAdapter build a fresh adapter instead of refreshing this one.
			final boolean isFirstLoading = (songList == null || songList.size() == 0);

			songList = (ArrayList<Song>) systemPlayList.getPlayList().getSongs();

			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// setSelection is true here, so after loading setAdapter scrolls to the
						// playing song when this playlist is the one being played.
						songAdt = new SongAdapter(getActivity(), getPlaylistData(), false, isCustomAdEnabled);
						setAdapter(isFirstLoading, true);
					}
				});
			}
		}
	};

	/**
	 * Only redraws the rows so the playing marker follows the music service; the adapter is kept.
	 */
	public BroadcastReceiver playStateChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (songAdt != null) {
				songAdt.notifyDataSetChanged();
			}
		}
	};
	/**
	 * Refreshes the adapter without scrolling, and only while a service and a current song exist;
	 * failures are logged so a broadcast cannot crash the fragment.
	 */
	public BroadcastReceiver closePlayerActionOccurred = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null){
				try {
					setAdapter(false, false);
				}
				catch (Exception ex){
					Log.e("SETLISTADAPTER", ex.toString());
				}
			}
		}
	};

	/**
	 * Same refresh as for a closed player, so the rows reflect a track the player has just
	 * processed as broken.
	 */
	public BroadcastReceiver brokenTrackProcessed = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (DataHolder.getMusicService() != null && DataHolder.getCurrentlyPlayed() != null){
				try {
					setAdapter(false, false);
				}
				catch (Exception ex){
					Log.e("SETLISTADAPTER", ex.toString());
				}
			}
		}
	};

	public SystemTracksListFragment() {
		mContext = DataHolder.getAppContext();
	}

	/**
	 * Gives the builder the header view, 70 dp converted to pixels for this screen and a
	 * ParallaxStickyAnimator, then calls a(); callers invoke it only while the list has no header
	 * views.
	 */
	private void applyHeaderAnimationPlugin(ListView listView, View headerView) {
		e_2 stickyHeaderBuilder = new e_2.a_2(listView);
		stickyHeaderBuilder.b = headerView;
		stickyHeaderBuilder.c = (int) Utils.ConvertDpToPixel(70, getActivity());
		stickyHeaderBuilder.d = new ParallaxStickyAnimator();
		stickyHeaderBuilder.a();
	}

	/**
	 * Runs the server and SoundCloud searches on a two-thread pool and merges the results.
	 * Example: server returns A(id 1), B(id 2) and SoundCloud returns C(id 2), D(id 3); the result
	 * is A, B, D with positions 1, 2, 3, because server futures come first and the first song with
	 * an id wins.
	 */
	public static ArrayList<Song> LoadSongsFromSearch(String term, Context context){
		ArrayList<Song> result = new ArrayList<>();

		// An empty term returns before any pool is created, so no threads start.
		if (term.isEmpty()) {
			return result;
		}

		Callable<ArrayList<Song>> soundCloudSearchCallable = new SoundCloudSearchCallable(term, context);
		Callable<ArrayList<Song>> serverSearchCallable = new ServerSongsSearchCallable(term, context);
		Collection<Callable<ArrayList<Song>>> tasks = new ArrayList<>();

		tasks.add(serverSearchCallable);
		tasks.add(soundCloudSearchCallable);

		int searchSources = 2;
		ExecutorService pool = Executors.newFixedThreadPool(searchSources);

		try
		{
			// Blocks until both tasks finish or 10 seconds pass; unfinished tasks are cancelled,
			// and their get() then throws CancellationException, so a slow source is dropped while
			// the other's songs are still kept.
			List<Future<ArrayList<Song>>> futures = pool.invokeAll(tasks, 10, TimeUnit.SECONDS);
			for (Future<ArrayList<Song>> futureTask : futures) {
				// Get the song items
				try {
					// get() no longer waits here because invokeAll has already returned; a source
					// that threw gives ExecutionException and is skipped.
					for (Song song : futureTask.get()) {
						boolean songExists = false;
						// Check if already exists in list
						for (Song existingSong : result) {
							// Linear scan over the songs gathered so far, so duplicates inside one
							// source are removed as well as across sources.
							if (existingSong.getSoundCloudId().equals(song.getSoundCloudId())) {
								songExists = true;
							}
						}
						// Add if not exists
						if (!songExists) {
							result.add(song);
						}

					}
				} catch(CancellationException | ExecutionException e) {
					e.printStackTrace();
				}
			}


			// Set positions
			int count = 0;
			// Positions are 1-based and follow result order; onListItemClick subtracts one before
			// passing it to the music service.
			for (Song song : result) {
				count ++;
				song.setPosition(count);
			}
		}
		catch(Exception ex) {
			// If invokeAll itself fails, for example by interruption, the empty result is
			// returned.
			ex.printStackTrace();
		}
		finally {
			// Shutdown the thread pool
			pool.shutdown();
		}

		return result;
	}

	//Adds more info to the header
	private void addPlayListHeader() {

		// Also stops when the fragment is not attached, since the header is read from the host
		// activity.
		if (playlistId == null || playlistId < 1 || !isAdded()) {
			return;
		}

		// If the record is missing, the first use below throws and the outer catch only prints it,
		// leaving the header unfilled.
		final SystemPlayList systemPlayList = SugarRecord.findById(SystemPlayList.class, playlistId);

		try {
			final ListView listView = getListView();

			if (listView == null || getActivity() == null) {
				return;
			}

			if (listView.getHeaderViewsCount() > 0) {
				// Removes the row with id playlist_title_layout if an earlier pass left one in the
				// list.
				listView.removeHeaderView(listView.findViewById(R.id.playlist_title_layout));
			}

			// The header is taken from the activity's layout, not inflated here, so the host must
			// contain playlist_header.
			final View headerView = getActivity().findViewById(R.id.playlist_header);
			ImageView playButton = headerView.findViewById(R.id.playlist_header_shuffle_button);
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					playAll(systemPlayList, true);
					Utils.SendGoogleEvent("", "Playlist", "Play All playlist header button", "", getActivity());
				}
			});
			// Replaces the button image with a shadowed copy of its current bitmap; the cast
			// requires a BitmapDrawable.
			playButton.setImageBitmap(ImageLoader.CreateShadowBitmap(((BitmapDrawable) playButton.getDrawable()).getBitmap()));

			// Regular menu for the other playlists
			ImageButton menuButton = getActivity().findViewById(R.id.playlist_header_menu);
			Utils.applyNewColor(menuButton.getDrawable(), getActivity().getString(R.string.light_gray_color));
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					PopupMenu popupMenu = new PopupMenu(headerView.getContext(), view);
					MenuInflater inflater = popupMenu.getMenuInflater();
					// Ids 1 to 4 are matched by the switch below: 1 play, 2 shuffle, 3 like
					// toggle, 4 share; items from menu_player_row reach the default branch.
					popupMenu.getMenu().add(1, 4, 4, R.string.AboutPage_Share);
					popupMenu.getMenu().add(1, 1, 1, R.string.Button_Play);
					popupMenu.getMenu().add(1, 2, 2, R.string.Button_Shuffle);
					popupMenu.getMenu().add(1, 3, 3, systemPlayList.isLiked() ? R.string.Button_Unlike : R.string.Button_Like);
					inflater.inflate(R.menu.menu_player_row, popupMenu.getMenu());
					popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
								case 1:
									playAll(systemPlayList, false);
									Utils.SendGoogleEvent("", "Playlist", "Play All click from dropdown menu", "", getActivity());
									break;
								case 2:
									playAll(systemPlayList, true);
									Utils.SendGoogleEvent("", "Playlist", "Shuffle Play click from dropdown menu", "", getActivity());
									break;
								case 3:
									// Liking needs a signed-in user; otherwise the login screen
									// opens and nothing changes.
									if (!DataHolder.getAuthService().isAuthorized()) {
										UIManager.OpenLoginActivity(getActivity());
										return false;
									}

									// Both the local flag and the stored playlist flip so the
									// redraw shows the new icon and counter.
									isLiked = !isLiked;
									systemPlayList.setIsLiked(!systemPlayList.isLiked());
									loadLikeHeaderElement(systemPlayList, headerView);
									break;
								case 4:
									// The link arrives in the runnable's link field; the activity
									// is checked again because the callback can come after it is
									// gone, and an empty link shows an error toast instead of the
									// chooser.
									systemPlayList.generateShareLink(getActivity(),new ShareRunnable() {
										@Override
										public void run() {
											if (getActivity() == null) {
												return;
											}
											if (link.isEmpty()) {
												Utils.ShowErrorToastMessage(getActivity());
												return;
											}
											Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
											shareIntent.setType("text/plain");
											String shareBody = String.format(getActivity().getString(R.string.Share_Playlist_Body), systemPlayList.getName());
											shareBody += " \n" + Uri.parse(link);
											shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getActivity().getString(R.string.Share_Song_Title), systemPlayList.getName()));
											shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
											getActivity().startActivity(Intent.createChooser(shareIntent, getContext().getString(R.string.AboutPage_Share)));
										}
									});
									return false;
								default:
									return false;
							}
							return false;
						}
					});
					popupMenu.show();
				}
			});

			TextView playlistTitle = headerView.findViewById(R.id.playlist_header_title);

			mainImage = headerView.findViewById(R.id.playlist_header_main_image);
			centerImage = headerView.findViewById(R.id.centerImage);
			TextView playListSummary = headerView.findViewById(R.id.playlist_header_summary);

			long totalSongs = systemPlayList.getTotalSongs();

			// Example: 12 songs gives "12 " plus the Tracks string and ", ", then the total
			// duration; exactly 1 song uses the single-track string.
			String description = (totalSongs == 1)
					? mContext.getResources().getString(R.string.PlayListOption_1Track) + ", "
					: String.valueOf(totalSongs) + " " + mContext.getResources().getString(R.string.PlayListOption_Tracks) + ", ";
			description += systemPlayList.getTotalDurationString();

			playListSummary.setText(description);

			// The same big image serves twice: blurred as the background here, and sharp in the
			// center below.
			imageLoader.DisplayBluredImage(systemPlayList.getBigImage(), mainImage, DataHolder.EmptyPlaceholderBluredImage);

			// Must follow the assignment of centerImage, because the frame fix reads its layout
			// params.
			applyImageFrameFix(headerView);

			imageLoader.DisplayImage(systemPlayList.getBigImage(), centerImage, DataHolder.EmptyPlaceholder);
			playlistTitle.setText(systemPlayList.getName());

			isLiked = systemPlayList.isLiked();
			loadLikeHeaderElement(systemPlayList, headerView);


			// Apply the animation header plugin
			try {
				// The header-count check keeps a repeated onResume from applying the sticky header
				// a second time.
				if (listView.getHeaderViewsCount() == 0) {
					applyHeaderAnimationPlugin(listView, headerView);
				}
			}
			catch (Exception ex) {
				// If header loading animation fails. we have to add again a moment later to prevent the duplicate display of the header
				final Handler handler = new Handler();
				// Posted on a Handler of the calling thread, so the retry runs once, 500 ms later,
				// on the UI thread; afterwards the handler's remaining callbacks are cleared.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							if (listView.getHeaderViewsCount() == 0) {
								applyHeaderAnimationPlugin(listView, headerView);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.removeCallbacksAndMessages(null);
					}
				}, 500);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Sizes the frame to 0.785 of the screen width and the center image to a square of that height
	 * minus 110 dp. Example: 1080 px width and 110 dp = 330 px give a 847 px frame, a 517 by 517
	 * center image and a 110 px top margin.
	 */
	private void applyImageFrameFix(View headerView) {
		FrameLayout imageFrame = headerView.findViewById(R.id.playlist_header_main_image_layout);
		ViewGroup.LayoutParams frameLayout = imageFrame.getLayoutParams();
		frameLayout.height = (int) (Utils.GetScreenWidthOnPx(getActivity().getWindowManager()) * 0.785F);
		imageFrame.setLayoutParams(frameLayout);

		// Set height of the center image too
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(centerImage.getLayoutParams());
		int heightToSubstract = (int) Utils.ConvertDpToPixel(110, this.getContext());
		layoutParams.height = frameLayout.height - heightToSubstract;
		layoutParams.width = layoutParams.height;
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		layoutParams.setMargins(0,heightToSubstract / 3,0,0);
		centerImage.setLayoutParams(layoutParams);
	}

	/**
	 * Builds the ad adapter around the current songAdt, so songAdt must be assigned first; ads are
	 * only requested later, by setAdapter through loadAds.
	 */
	private void createNativeAdRequest() {
		// Set up a native ad view binder. This allows you to specify the resource
		// IDs for the different elements (title, text, icon, etc).
		final ViewBinder viewBinder = new ViewBinder.Builder(R.layout.native_ad_layout_song)
				.iconImageId(R.id.native_ad_icon_image)
				.titleId(R.id.native_ad_title)
				.textId(R.id.native_ad_text)
				.addExtra("sponsoredtext", R.string.sponsored)
				.callToActionId(R.id.call_to_action_id)
				.privacyInformationIconImageId(R.id.native_ad_daa_icon_image)
				.build();

		// Create an ad renderer with the view binder. This allows the Mobile Ads SDK to knows how to display each
		// ad format element (title, text, icon, etc) contained in your view binder.
		final MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(viewBinder);

		// Ad positions come from the server configuration
		MoPubNativeAdPositioning.MoPubServerPositioning positioning = new MoPubNativeAdPositioning
				.MoPubServerPositioning();

		// The ad adapter of an earlier load is released before it is replaced.
		if (mAdAdapter != null) {
			mAdAdapter.destroy();
		}
		mAdAdapter = new MoPubAdAdapter(getActivity(), songAdt, positioning);

		mAdAdapter.registerAdRenderer(renderer);
	}

	private PlayListData getPlaylistData() {
		// A new PlayListData on every call, holding the current songList reference and name, with
		// -1 as its id.
		return new PlayListData(songList, playListName, -1L);
	}

	//New Instance
	public static SystemTracksListFragment newInstance() {
		return new SystemTracksListFragment();
	}

	/**
	 * Redraws the like icon, counter and button width, and installs the toggle listeners; each
	 * toggle calls this method again, and setOnClickListener replaces the earlier listener rather
	 * than adding one.
	 */
	private void loadLikeHeaderElement(final SystemPlayList systemPlayList, final View headerView) {
		final ImageView imgLike = headerView.findViewById(R.id.playlist_header_like_image);
		TextView tvLikes = headerView.findViewById(R.id.playlist_header_likes_counter);

		boolean isAuthorized = DataHolder.getAuthService().isAuthorized();

		int likesCounter = systemPlayList.getLikesCounter();

		if (isLiked && isAuthorized) {
			// The shown count is the stored counter plus one when the playlist is liked by a
			// signed-in user.
			likesCounter++;
			try {
				imgLike.setImageDrawable(Utils.getAssetImage(DataHolder.getAppContext(), "fullhearticon.png"));
			} catch (IOException e) {
				e.printStackTrace();
			}

		} else {
			try {
				imgLike.setImageDrawable(Utils.getAssetImage(DataHolder.getAppContext(), "emptyhearticon.png"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String formattedLikes = Utils.formatStringNumber(likesCounter);
		tvLikes.setText(Utils.ArabicToRegularNumbersString(formattedLikes));

		// Zero likes is sized as one character. Example: a formatted counter of 3 characters
		// widens the button to 75 dp plus 44 px, since 22 is raw pixels per extra character.
		int numberLenghCharacters = likesCounter > 0 ? formattedLikes.length() : 1;

		int initialWidth = (int) (Utils.ConvertDpToPixel(75, getActivity()));
		ImageView likeButton = headerView.findViewById(R.id.playlist_header_like_button);
		ViewGroup.LayoutParams layoutParams = likeButton.getLayoutParams();
		layoutParams.width = initialWidth + (22 * (numberLenghCharacters - 1));
		likeButton.setLayoutParams(layoutParams);

		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!DataHolder.getAuthService().isAuthorized()) {
					UIManager.OpenLoginActivity(getActivity());
					return;
				}

				isLiked = !isLiked;
				systemPlayList.setIsLiked(!systemPlayList.isLiked());
				loadLikeHeaderElement(systemPlayList, headerView);
			}
		});

		imgLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!DataHolder.getAuthService().isAuthorized()) {
					UIManager.OpenLoginActivity(getActivity());
					return;
				}

				isLiked = !isLiked;
				systemPlayList.setIsLiked(!systemPlayList.isLiked());
				loadLikeHeaderElement(systemPlayList, headerView);
			}
		});
	}

	/**
	 * Does nothing without a playlist or its PlayList; playback errors are only printed.
	 */
	private void playAll(SystemPlayList systemPlayList, boolean isShuffle) {
		if (systemPlayList == null) {
			return;
		}

		// Get play list and start play all
		PlayList currentPlayList = systemPlayList.getPlayList();
		if (currentPlayList == null) {
			return;
		}

		try {
			currentPlayList.StartPlayPlaylist(isShuffle);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Local broadcasts reach only receivers in this process; the same instances are removed in
	 * unregisterReceivers.
	 */
	private void registerReceivers() {
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brokenTrackProcessed, new IntentFilter("broken_track_processed"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(closePlayerActionOccurred, new IntentFilter("close_player_action_occurred"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playStateChanged, new IntentFilter("play_state_changed"));
	}

	/**
	 * Called from the search worker thread; the list or progress state changes only while the
	 * fragment is visible, and the change is posted to the UI thread.
	 */
	private void setListShownWithExceptionHandling(final boolean isShown) {

		if (getActivity() == null) {
			return;
		}

		try {
			if (isVisible()) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (getListView() != null) {
							setListShown(isShown);
						}
					}
				});
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	private void unregisterReceivers() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(closePlayerActionOccurred);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brokenTrackProcessed);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playStateChanged);
	}

	/**
	 * An empty list makes setAdapter clear the adapter and add the no-items view.
	 */
	public void ShowNoItemsToShow() {
		songList = new ArrayList<>();
		if (getActivity() != null) {
			setAdapter(true, false);
		}
	}

	/**
	 * Each call starts its own thread; the search blocks for up to 10 seconds, so it must stay off
	 * the UI thread.
	 */
	public void StartSearchSongs(final String term, final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (context == null || term.isEmpty()) {
					return;
				}

				// Validate if search term is different than the last one
				if (lastTermTracks.toLowerCase().equals(term.toLowerCase())) {
					return;
				}

				// Stored before the search starts, so a repeat of the same term while it runs is
				// ignored.
				lastTermTracks = term;

				setListShownWithExceptionHandling(false);

				songList = LoadSongsFromSearch(term, context);

				try {
					DataHolder.SaveLastSearchedTerm(term, context);
					// The result count is sent with the event, and history is saved only for
					// searches that found songs.
					Utils.SendGoogleEvent("SearchTab", "search", "term:" + term, String.valueOf(songList.size()), context);
					if (songList.size() > 0) {
						Utils.SaveHistory(term);
					}
					setListShownWithExceptionHandling(true);
					if (getActivity() != null && isAdded()) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// isFirstLoading is true so a search always gets a fresh adapter
								// and a new ad request.
								setAdapter(true, false);
							}
						});
					}
				}
				catch (Exception ex) {
					Log.e("SETLISTSHOWN", ex.toString());
				}
			}
		}).start();
	}

	public void clearLastSearchedTerm() {
		lastTermTracks = "";
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs before onResume, so imageLoader exists by the time addPlayListHeader uses it.
		super.onActivityCreated(savedInstanceState);
		registerReceivers();
		imageLoader = new ImageLoader(getActivity());

		// Detect if we are on search activity
		String searchAdId = DataHolder.GetNativeSearchAdvertiserId(getActivity().getApplicationContext());
		isCustomAdEnabled = (getActivity().getClass().equals(SearchActivity.class) && !searchAdId.isEmpty());

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceivers();
		if (mAdAdapter != null) {
			mAdAdapter.destroy();
		}
		if (imageLoader != null) {
			imageLoader.clearCache();
		}
		if (songAdt != null) {
			songAdt.ClearImagesCache();
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		try {
			Song currentSong = null;
			String holderType = "";

			if (v.getTag(R.string.holder_type)!= null){
				holderType = v.getTag(R.string.holder_type).toString();
			}

			switch (holderType) {
				case "ad":
					UIManager.GetThisRingtoneAction(v.getTag(R.string.holder_search_term).toString(), getActivity());
					break;
				default:
					if (v.getTag(R.string.position_song) != null) {
						currentSong = songList.get((Integer) v.getTag(R.string.position_song));
					}

					if (currentSong != null) {
						DataHolder.setPlayListData(new PlayListData(songList, Utils.CapitalizeString(playListName), currentSong.getPlayListId()));
						if (DataHolder.getMusicService() != null) {
							DataHolder.getMusicService().SongPicked(currentSong.getPosition() - 1);
						}
						setAdapter(false, false);
					} else {
						// A row without a song index, or a null song, shows the server error
						// toast.
						Utils.ShowToastMessage(getActivity(), getActivity().getResources().getString(R.string.ToastPrompt_SoundCloudServerError));
					}
					break;

			}



		} catch (Exception ex) {
			Utils.ShowErrorToastMessage(getActivity());
			ex.printStackTrace();
		}



	}

	@Override
	public void onResume() {
		super.onResume();
		// A null list becomes empty here, so setAdapter shows the empty state before any data
		// arrives.
		if (songList == null) {
			try {
				songList = new ArrayList<>();
				setAdapter(false, false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Check if we have a playlist id on the intent extras too
		if (getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null && getActivity().getIntent().getExtras().getLong("playlistId") > 0) {
			playlistId = getActivity().getIntent().getExtras().getLong("playlistId");
			if (songList == null || songList.size() == 0) {
				// Loads only while nothing is shown, so returning to the fragment neither reloads
				// nor counts another view.
				new Thread(loadData).start();
			}
		}

		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		addPlayListHeader();

		// Hide the keyboard on scroll in the search activity
		if (getActivity().getClass().equals(SearchActivity.class)) {
			getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView absListView, int scrollState) {
					// The keyboard hides as soon as scrolling starts, by touch or fling, not when
					// it stops.
					if (scrollState != SCROLL_STATE_IDLE) {
						try {
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(absListView.getWindowToken(), 0);
						}
						catch (NullPointerException ex) {
							ex.printStackTrace();
						}

					}
				}

				@Override
				public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				}
			});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The adapter's frame animation runs only between onStart and onStop.
		if (songAdt != null && songAdt.frameAnimation != null) {
			songAdt.frameAnimation.start();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (songAdt != null && songAdt.frameAnimation != null) {
			songAdt.frameAnimation.stop();
		}
	}

	/**
	 * Central refresh. It builds a new SongAdapter and ad adapter when none exists, on first
	 * loading, or when the current adapter holds no tracks; otherwise it passes fresh PlayListData
	 * to the existing one. With setSelection it scrolls to the playing song, and it always hides
	 * the host preloader.
	 */
	public void setAdapter(final boolean isFirstLoading, final boolean setSelection) {

		Activity activity = getActivity();

		if ((songAdt == null && songList == null) || !isAdded()) {
			return;
		}

		if (songList == null) {
			songList = new ArrayList<>();
		}

		if (getActivity() == null) {
			return;
		}

		// From the UI thread this block runs at once; from other threads it is queued, and the
		// code after it continues without waiting.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isDetached()) {
					return;
				}
				if (songList.size() == 0) {
					songAdt = null; //! Setting adapter to null
					setListAdapter(null);

					if (getActivity() != null &&
							(!getActivity().getClass().equals(SearchActivity.class) || !isCustomAdEnabled)) {
						Utils.AddNoItemsToShowView(getActivity(), getListView(), true);
					}

					return;
				}

				if (getListView().getHeaderViewsCount() > 0) {
					getListView().removeHeaderView(getListView().findViewById(R.id.playlist_title_layout));
				}
			}
		});

		PlayListData newPlaylist = getPlaylistData();

		// Check if adapter already been set
		if (songAdt == null || isFirstLoading || (songAdt != null && songAdt.getPlayListData() != null && songAdt.getPlayListData().getTracks() != null && songAdt.getPlayListData().getTracks().size() == 0)) {
			songAdt = new SongAdapter(activity, getPlaylistData(), false, isCustomAdEnabled);
			createNativeAdRequest();
			setListAdapter(mAdAdapter);

			final RequestParameters mRequestParameters = new RequestParameters.Builder().build();

			// With isCustomAdEnabled the search id is used, which is already known to be
			// non-empty; otherwise the general id is loaded only when non-empty, so no id means no
			// ad request.
			final String ADVERTISER_ID = DataHolder.GetNativeAdvertiserId(getActivity().getApplicationContext());
			final String ADVERTISER_SEARCH_ID = DataHolder.GetNativeSearchAdvertiserId(getActivity().getApplicationContext());

			if (mAdAdapter != null) {
				if (isCustomAdEnabled) {
					// Load search ads
					mAdAdapter.loadAds(ADVERTISER_SEARCH_ID, mRequestParameters);
				} else if (!ADVERTISER_ID.isEmpty()) {
					mAdAdapter.loadAds(ADVERTISER_ID, mRequestParameters);
				}
			}
		} else {
			songAdt.notifyDataSetChanged(newPlaylist);
		}

		if (setSelection) {
			if (!isAdded() || isDetached() || !isVisible()) {
				return;
			}

			// Scrolls only when the playlist being played has the same name as this one.
			if (DataHolder.getMusicService() != null
					&& DataHolder.getCurrentlyPlayed() != null
					&& DataHolder.getPlayListData() != null
					&& playListName.equals(DataHolder.getPlayListData().getName())) {
				try {
					if (mAdAdapter != null) {
						try {
							// The adjusted position counts ad rows inserted before the song.
							// Example: playing position 5 with no ads before it and one header
							// selects row 4 at the top.
							getListView().setSelectionFromTop(mAdAdapter.getAdjustedPosition(DataHolder.getCurrentlyPlayed().getPosition()) + getListView().getHeaderViewsCount() - 2, 0);
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}

					} else {
						getListView().setSelectionFromTop(DataHolder.getCurrentlyPlayed().getPosition() + getListView().getHeaderViewsCount() - 2, 0);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		if (getActivity() != null) {
			((NewDrawerActivity) getActivity()).HideCenterPreloader();
		}
	}

	/**
	 * The name is stored in every PlayListData built here and compared with the played playlist's
	 * name in setAdapter.
	 */
	public void setPlayListName(String playListName) {
		this.playListName = playListName;
	}
}
