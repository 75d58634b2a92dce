/*
 * Shows a paged, pull-to-refresh list of feed articles for a module, a search, a feed group, a
 * query, downloads or a parsed preview feed, with actions on each item. The arguments pick a
 * DisplayType. RefreshTask loads the first page in the background, applyLayout builds the adapter
 * and grid, and LoadMoreTask appends 50-row pages as EndlessScrollListener nears the end. The item
 * list keeps a null header at index 0, plus null spacers from insertSpacerItems for non-premium
 * users, and counts and offsets must allow for both. Action tasks wrap their work in
 * startRefreshing and stopRefreshing, and a one-second loop refreshes the download and playback
 * state of visible rows.
 */
package app.feeditem;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.system.dz.specialspiel.R;

import app.ui.FeedListCallbacks;
import app.model.types.DisplayType;
import app.model.types.ScreenType;
import app.entity.FeedGroupSpec;
import app.parser.feed.AtomParser;
import app.parser.feed.FeedParseResult;
import app.parser.feed.RdfParser;
import app.parser.feed.RssParser;
import app.core.util.AppLogger;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.receiver.FeedUpdateReceiver;
import app.receiver.FragmentRefreshCallbacks;
import app.common.FeedTitleFormatter;
import app.common.MenuIconTinter;
import bottomsheet.menu.BottomSheetMenu;
import app.feeditem.adapter.FeedItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FeedItemListFragment extends Fragment implements
		FragmentRefreshCallbacks, SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		SearchView.OnSuggestionListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks,
		FeedListCallbacks, LayoutPickerDialog.OnLayoutSelectedListener {

	public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");
	private com.appyet.data.Module module;
	private ApplicationContext app;
	private ObservableRecyclerView recyclerView;
	private FeedItemAdapter adapter;
	/**
	 * Only times the spinner hide after a swipe. The repeating row-state loop runs on
	 * delayedHandler instead, so onPause can clear every callback on that handler without touching
	 * this one.
	 */
	private final Handler handler = new Handler();
	private TextView emptyView;
	private String searchTerm;
	private MainActivity mainActivity;
	private Long moduleId = null;
	private DisplayType displayType;
	private TextView searchBarView;
	private MenuItem searchMenuItem = null;
	private SearchView searchView;
	private boolean pauseOnScroll = false;
	private boolean pauseOnFling = true;
	private RefreshTask refreshTask;
	/**
	 * Counts background tasks started since the last stopRefreshing. The spinner appears only if
	 * this is above zero after a 500 ms wait, and stopRefreshing sets it back to 0 instead of
	 * decrementing it.
	 */
	private int pendingRefreshes = 0;
	private MultiSwipeRefreshLayout swipeRefreshLayout;
	private UpdateItemsTask updateTask;

	private TabLayout tabLayout;
	private RelativeLayout tabFrame;
	private int orientation = -1;
	private LoadMoreTask loadMoreTask = null;
	private EndlessScrollListener endlessScrollListener;
	private FeedUpdateReceiver feedReceiver;
	/**
	 * Lookup tables that RefreshTask rebuilds and hands to each new FeedItemAdapter; feedsById is
	 * also published on app.metadataRepository for the rest of the app.
	 */
	private Hashtable<Long, Feed> feedsById;
	private Hashtable<Long, com.appyet.data.Module> modulesById;
	/**
	 * Paging state: pageSize is the row count of the first load, pageIndex counts load-more pages
	 * after it, and allLoaded stops further loads once a short or empty page arrives.
	 */
	private long pageSize;
	private int pageIndex = 0;
	private int itemCount;
	private boolean allLoaded = true;

	/**
	 * Set in onPause, so the next onResume reloads the shown rows in place through updateItems
	 * instead of starting a new paged load.
	 */
	private boolean paused = false;
	private Handler delayedHandler = new Handler();
	/**
	 * Id of an article to bring back into view after the layout manager is rebuilt;
	 * scrollToFeedItem clears it whether or not it finds the item.
	 */
	private Long scrollFeedItemId;
	private String previewLink;
	private String previewTitle;
	private List<String> previewImages;
	private boolean hideTabStrip = true;
	/**
	 * Saved layout-manager state. applyLayout restores it into the next GridLayoutManager it
	 * creates and then sets it to null, so it is applied only once.
	 */
	private Parcelable listState;
	private FeedListHost listener;
	private int listSpacing;
	private AppBarLayout appBarLayout;

	/**
	 * Reloads the list when the activity's bottom sheet settles hidden or collapsed. It is
	 * attached in onResume and removed in onPause, so it fires only while this fragment is
	 * resumed.
	 */
	private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
		@Override
		public void onStateChanged(View bottomSheet, int newState) {
			try {
				if (newState == BottomSheetBehavior.STATE_HIDDEN) {
					refreshFeeds();
				} else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
					refreshFeeds();
				}
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
		}

		@Override
		public void onSlide(View bottomSheet, float slideOffset) {
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			View v = getView();
			appBarLayout = getActivity().findViewById(R.id.appBarLayout);
			tabLayout = getActivity().findViewById(
					R.id.home_tab_pager_tab);
			tabFrame = getActivity().findViewById(
					R.id.home_tab_frame);

			emptyView = v.findViewById(R.id.empty);
			if (app.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(
						R.color.theme_dark_footer));
			} else {
				emptyView.setTextColor(getResources().getColor(
						R.color.theme_light_footer));
			}

			// list view
			recyclerView = v
					.findViewById(R.id.feeditem_recycler);
			recyclerView.setHasFixedSize(true);
			recyclerView.setScrollViewCallbacks(this);
			recyclerView.setVerticalFadingEdgeEnabled(false);
			recyclerView.setRecycledViewPool(app.recycledViewPool);

			swipeRefreshLayout = v
					.findViewById(R.id.swipe_container);
			swipeRefreshLayout.setOnRefreshListener(this);
			swipeRefreshLayout.setColorSchemeResources(
					android.R.color.holo_red_light,
					android.R.color.holo_blue_light,
					android.R.color.holo_orange_light,
					android.R.color.holo_green_light);

			swipeRefreshLayout.setSwipeableChildren(
					R.id.feeditem_recycler,
					R.id.feeditem_empty_container,
					R.id.empty);

			// Maps the DisplayType argument string to the enum. "Feed" is shown as a Module, an
			// unmatched string leaves displayType unset, and only a missing bundle or key falls
			// back to All. ModuleId is read in every mode, and Bundle.getLong gives 0 when it is
			// absent.
			Bundle args = getArguments();
			if (args != null && args.containsKey("DisplayType")) {
				String argSource = args.getString("DisplayType");
				moduleId = args.getLong("ModuleId");
				if (argSource.equals("Module"))
					displayType = DisplayType.Module;
				else if (argSource.equals("Search")) {
					displayType = DisplayType.Search;
					searchTerm = args.getString("SearchTerm");
				} else if (argSource.equals("FeedQuery"))
					displayType = DisplayType.FeedQuery;
				else if (argSource.equals("Feed"))
					displayType = DisplayType.Module;
				else if (argSource.equals("FeedGroup"))
					displayType = DisplayType.FeedGroup;
				else if (argSource.equals("Preview")) {
					displayType = DisplayType.Preview;
					previewLink = args.getString("PreviewLink");
					previewTitle = args.getString("PreviewTitle");
					previewImages = args.getStringArrayList("PreviewImages");
				} else if (argSource.equals("Download"))
					displayType = DisplayType.Download;
				else if (argSource.equals("Media"))
					displayType = DisplayType.Media;

			} else
				displayType = DisplayType.All;

			if (args != null && args.containsKey("HideTabStrip")) {
				hideTabStrip = args.getBoolean("HideTabStrip");
			} else
				hideTabStrip = true;

			if (hideTabStrip)
				mainActivity.setTabStripVisibility(View.GONE);

			// The activity sets up its tabs only when this list is not hosted inside a
			// ContainerFragment.
			if (!(getParentFragment() instanceof ContainerFragment))
				mainActivity.setupTabs();

			// Restore Listview state
			if (savedInstanceState != null) {
				// pause on scroll?
				if (savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL"))
					pauseOnScroll = savedInstanceState.getBoolean(
							"STATE_PAUSE_ON_SCROLL", false);

				// pause on fling?
				if (savedInstanceState.containsKey("STATE_PAUSE_ON_FLING"))
					pauseOnFling = savedInstanceState.getBoolean(
							"STATE_PAUSE_ON_FLING", true);
			}

			// Analytics
			app.analytics.trackScreen("FeedArticleList");

			orientation = getActivity().getResources().getConfiguration().orientation;

			// A null adapter means nothing was ever loaded for this instance. Otherwise the kept
			// adapter is reused: applyLayout(false, ...) only builds a layout manager for the new
			// RecyclerView, and a count of 0 shows the empty view.
			if (adapter == null)
				refreshFeeds();
			else {
				applyLayout(false, null, false, false);
				if (adapter.getItemCount() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);

					if (recyclerView.getAdapter() == null)
						recyclerView.setAdapter(adapter);
					recyclerView.setVisibility(View.VISIBLE);
				}
			}

			paused = false;

		} catch (Exception e) {
			AppLogger.logException(e);
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		try {
			// The host activity must implement FeedListHost because openFeedItem hands the list to
			// it; any other activity fails fast with a ClassCastException that names it.
			this.listener = (FeedListHost) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FeedListHost");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			// refresh theme
			app.themeManager.applyTheme(getActivity());

			// remember the first visible item
			if (recyclerView.getLayoutManager() != null && adapter != null) {
				// Remembers the first fully visible article so scrollToFeedItem can find it again
				// after the reflow; if that position holds a header or spacer, nothing is
				// remembered.
				FeedItem feedItem = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager())
						.findFirstCompletelyVisibleItemPosition());
				if (feedItem != null)
					scrollFeedItemId = feedItem.getFeedItemId();
			}
			// On a real rotation the scroll state is saved and the layout manager dropped, so the
			// applyLayout call below builds a new one. Spacers are stripped and placed again
			// because their pitch depends on the screen width. Passing true removes the header as
			// well, which is why a null is re-added at index 0.
			if (newConfig.orientation != orientation) {
				orientation = newConfig.orientation;
				if (recyclerView != null && recyclerView.getLayoutManager() != null)
					listState = recyclerView.getLayoutManager().onSaveInstanceState();
				// remove spacer items and insert them again for the new width
				recyclerView.setLayoutManager(null);
				if (!(adapter == null || adapter.getItems() == null) && !app.isPremium) {
					insertSpacerItems(adapter.getItems(), true, false);
					adapter.getItems().add(0, null);
				}
			}
			applyLayout(false, null, false, false);

		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Dispatches the chosen context action by menu id to the same toggle and delete paths that
		// the bottom-sheet menu uses, keyed by the adapter position from the menu info.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		try {
			// Case statement on the ContextMenu item ID, to get what the user
			// selected.
			int position = info.position;
			normalizePosition(position);
			if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
				toggleStar(position);
				return true;
			} else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
				toggleRead(position);
				return true;
			} else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
				togglePlayed(position);
				return true;
			} else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
				deleteItem(position);
				return true;
			} else
				return super.onContextItemSelected(item);
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both casts tie this fragment to ApplicationContext and MainActivity; later code uses app
		// and mainActivity without null checks.
		app = (ApplicationContext) getActivity().getApplicationContext();
		mainActivity = (MainActivity) getActivity();

		// Paging starts at the first page with nothing loaded yet; allLoaded false lets the
		// endless scroll listener ask for more rows.
		pageIndex = 0;
		allLoaded = false;
		scrollFeedItemId = null;
		setHasOptionsMenu(true);

		app.settings.initSettings();
		TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				app.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130,
				app.getResources().getDisplayMetrics());

		// listSpacing enters the column-width thresholds in applyLayout and insertSpacerItems.
		listSpacing = DimensionUtils.dpToPx(app, 0f);
		DimensionUtils.dpToPx(app, 2f);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			// Builds the long-press context menu for the row. The article title becomes the
			// header, and the delete entry is shown when the feed's metadata allows deletion or
			// when the feed has no metadata entry.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			// Setup the menu header
			int p = normalizePosition(info.position);
			FeedItem feedItem = getFeedItem(p);
			if (feedItem == null) return;
			if (feedItem.getTitle() != null) {
				menu.setHeaderTitle(feedItem.getTitle());
			}
			// Show context menu
			MetadataModuleFeed moduleFeed = app.metadataRepository.feedMetadataById
					.get(feedItem.getFeed().getFeedId());
			getActivity().getMenuInflater().inflate(
					R.menu.feeditem_context_menu, menu);
			MenuItem menuDelete = menu
					.findItem(R.id.feeditem_context_menu_delete);
			if (moduleFeed != null)
				menuDelete.setVisible(moduleFeed.IsAllowDelete);
			else
				menuDelete.setVisible(true);
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.feeditem_option_menu, menu);

		try {
			// The search item is made visible here only in search mode 1; mode 2 uses the app-bar
			// search field set up in onResume. The magnifier icon is tinted white or grey600
			// according to the contrast color of the theme's action bar background.
			searchMenuItem = menu.findItem(R.id.menu_search);
			if (app.searchConfig.getSearchMode() == 1) {
				searchMenuItem.setVisible(true);
			}

			searchView = (SearchView) searchMenuItem.getActionView();
			setupSearchView();
			if (ColorUtils.getContrastColor(app.themeManager
					.getTheme().ActionBarBgColor) == Color.WHITE) {
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(app, searchMenuItem, R.color.white);
			} else {
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(app, searchMenuItem, R.color.grey600);
			}
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflates without a parent, so layout params from the container are not applied to the
		// root view.
		return inflater.inflate(R.layout.feeditem, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (recyclerView != null)
				recyclerView.setAdapter(null);
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}

	@Override
	public void onLowMemory() {
		app.releaseMemory();
		super.onLowMemory();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each option either opens a dialog or changes a setting and reloads; the show and hide
		// read entries store the preference first, so refreshFeeds queries with it. The superclass
		// result is returned in every case.
		switch (item.getItemId()) {
			case R.id.menu_unsubscribe:
				showUnsubscribeConfirm();
				break;
			case R.id.menu_search:
				getActivity().onSearchRequested();
				break;
			case R.id.menu_mark_all_read:
				markAllRead();
				break;
			case R.id.menu_delete_all:
				showDeleteAllConfirm(false);
				break;
			case R.id.menu_deleteallread:
				showDeleteAllConfirm(true);
				break;
			case R.id.menu_sortby:
				showSortDialog();
				break;
			case R.id.menu_layout:
				showLayoutPickerDialog();
				break;
			case R.id.menu_show_read:
				app.settings.setHideRead(false);
				refreshFeeds();
				break;
			case R.id.menu_hide_read:
				app.settings.setHideRead(true);
				refreshFeeds();
				break;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pauses the adapter, stops listening for feed updates and stops the row-state loop;
		// onResume undoes each of these, so the two methods must stay paired. The layout state is
		// kept so the next applyLayout can restore the scroll position.
		if (adapter != null)
			adapter.setActive(false);

		unregisterFeedReceiver();

		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}

		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			listState = recyclerView.getLayoutManager().onSaveInstanceState();
		}

		paused = true;
		delayedHandler.removeCallbacksAndMessages(null);
		BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame)).removeBottomSheetCallback(bottomSheetCallback);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Sets option visibility by display mode and app metadata. A preview hides the list
		// actions and leaves the layout item as inflated. Otherwise only the show/hide read entry
		// that changes the current state is offered, unsubscribe is hidden, and the layout item
		// needs a module id and layout switching to be allowed.
		MenuItem showRead = menu.findItem(R.id.menu_show_read);
		MenuItem hideRead = menu.findItem(R.id.menu_hide_read);
		MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
		MenuItem search = menu.findItem(R.id.menu_search);
		MenuItem markAllRead = menu.findItem(R.id.menu_mark_all_read);
		MenuItem deleteAll = menu.findItem(R.id.menu_delete_all);
		MenuItem deleteAllRead = menu.findItem(R.id.menu_deleteallread);
		MenuItem sortby = menu.findItem(R.id.menu_sortby);
		MenuItem layout = menu.findItem(R.id.menu_layout);

		if (displayType == DisplayType.Preview) {
			showRead.setVisible(false);
			hideRead.setVisible(false);
			search.setVisible(false);
			markAllRead.setVisible(false);
			deleteAll.setVisible(false);
			deleteAllRead.setVisible(false);
			sortby.setVisible(false);
			unsubscribe.setVisible(false);
		} else {

			showRead.setEnabled(true);
			hideRead.setEnabled(true);
			if (app.settings.isHideRead()) {
				showRead.setVisible(true);
				hideRead.setVisible(false);
			} else {
				showRead.setVisible(false);
				hideRead.setVisible(true);
			}

			if (!app.metadata.MetadataSetting.IsAllowHideRead) {
				showRead.setVisible(false);
				hideRead.setVisible(false);
			}

			if (!app.metadata.MetadataSetting.IsAllowDelete) {
				deleteAll.setVisible(false);
				deleteAllRead.setVisible(false);
			}

			unsubscribe.setVisible(false);
			layout.setVisible(moduleId == null ? false : true);
			if (!app.metadata.MetadataSetting.IsAllowSwitchLayout)
				layout.setVisible(false);
		}

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		// Restores what onPause stopped and refreshes the chrome: registers with the activity,
		// shows a hint when read items are hidden, expands the app bar and closes an open activity
		// search.
		super.onResume();
		mainActivity.registerFragment(this);

		if (adapter != null)
			adapter.setActive(true);

		if (app.settings.isHideRead()) {
			Toast.makeText(app, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
		}
		setMenuVisibility(true);
		appBarLayout.setExpanded(true);
		if (mainActivity.isSearchOpen()) {
			mainActivity.closeSearch(null, false);
		}

		// update search bar
		searchBarView = getActivity().findViewById(
				R.id.app_bar_search);
		// The app-bar search field is hidden inside a SearchHostFragment and for previews.
		// Otherwise tapping it expands the search menu item, and it is visible only in search mode
		// 2.
		if ((getParentFragment() instanceof SearchHostFragment) || displayType == DisplayType.Preview) {
			searchBarView.setVisibility(View.GONE);
		} else if (searchBarView != null) {
			searchBarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					searchMenuItem.expandActionView();
				}
			});

			if (app.searchConfig.getSearchMode() == 2)
				searchBarView.setVisibility(View.VISIBLE);
			else
				searchBarView.setVisibility(View.GONE);
		}

		// register feed news broadcast receiver
		registerFeedReceiver();

		// set screen
		app.screenTracker.setScreen(ScreenType.FeedArticleView);

		// An orientation change that happened while stopped is handled as in
		// onConfigurationChanged, except that spacers are not placed again.
		if (orientation != getActivity().getResources().getConfiguration().orientation) {
			if (recyclerView != null && recyclerView.getLayoutManager() != null)
				listState = recyclerView.getLayoutManager().onSaveInstanceState();
			applyLayout(false, null, false, false);
			orientation = getActivity().getResources().getConfiguration().orientation;
		}
		updateTitle();
		// Coming back from onPause reloads the shown rows in place instead of starting a new paged
		// load.
		if (paused) {
			updateItems();
			paused = false;
		}

		BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame)).addBottomSheetCallback(bottomSheetCallback);
		// Starts the once-a-second check of the visible rows, one second after resume.
		delayedHandler.postDelayed(refreshRunnable, 1000);
		// The pull spinner's start and end positions are pushed down by getToolbarOffset. For
		// example, in portrait with no parent fragment, 56 dp in pixels is added to both margins.
		int swipeStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int swipeEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		int actionBarHeight = getToolbarOffset();
		swipeRefreshLayout.setProgressViewOffset(false, swipeStart + actionBarHeight, actionBarHeight + swipeEnd);

		if (!app.isPremium) {
			mainActivity.refreshNavigation();
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The list state saved under LIST_STATE_KEY is read back in onViewStateRestored and
		// applied by applyLayout to the next layout manager.
		super.onSaveInstanceState(outState);

		// Saves the pause on scroll, pause on fling states
		outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
		outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
		//save listview
		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			listState = recyclerView.getLayoutManager().onSaveInstanceState();
			outState.putParcelable("LIST_STATE_KEY", listState);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedState) {
		super.onViewStateRestored(savedState);
		if (savedState != null) {
			listState = savedState.getParcelable("LIST_STATE_KEY");
		}
	}

	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
			}
		}, 1000);
		refreshFeeds();
		if (displayType != DisplayType.Preview) {
			if (module != null && module.getType().equals("Feed")) {
				requestFeedSync();
			} else if (app.getRunningSyncCount() == 0) {
				Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();
				app.syncManager.requestSyncAll(true);
			} else {
				Toast.makeText(app, R.string.sync_started, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onFeedUpdateReceived(Intent intent) {
		try {
			// Feed-update broadcasts reload the list only while the fragment is visible.
			if (isVisible())
				refreshFeeds();
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}

	/**
	 * Shows the long-press bottom sheet for a row. Entries are inflated from feeditem_context_menu
	 * and then hidden by rules: delete by feed and app metadata, go-to-channel outside FeedQuery
	 * and FeedGroup modules, and the media entries by the current ExoPlayer download state.
	 */
	private void showItemMenu(final int position) {
		// Nothing is shown before RefreshTask has set the module, or for preview lists.
		if (module == null) return;
		if (displayType == DisplayType.Preview) return;

		int p = normalizePosition(position);
		final FeedItem feedItem = getFeedItem(p);
		if (feedItem == null) return;
		final MetadataModuleFeed moduleFeed = app.metadataRepository.feedMetadataById
				.get(feedItem.getFeed().getFeedId());
		int theme = app.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;

		final BottomSheetDialog dialog = new BottomSheetDialog(getActivity(), theme);
		BottomSheetMenu bottomSheetMenu = new BottomSheetMenu(getActivity(),
															  BottomSheetMenu.MenuStyle.LIST, null,
															  new BottomSheetMenu.OnMenuItemClickListener() {
																  @Override
																  public boolean onMenuItemClick(MenuItem item) {
																	  // The sheet is dismissed first. Toggles, delete,
																	  // channel and download then work from the row
																	  // position, while media delete, resume and pause act
																	  // on the captured item and redraw only its row.
																	  if (dialog.isShowing())
																		  dialog.dismiss();

																	  if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
																		  toggleStar(position);
																		  return true;
																	  } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
																		  toggleRead(position);
																		  return true;
																	  } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
																		  openChannel(position);
																		  return true;
																	  } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
																		  togglePlayed(position);
																		  return true;
																	  } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
																		  deleteItem(position);
																		  return true;
																	  }
																	  if (item.getItemId() == R.id.menu_media_download) {
																		  downloadItem(position);
																		  return true;
																	  }
																	  if (item.getItemId() == R.id.menu_delete) {
																		  app.mediaManager.deleteMedia(feedItem);
																		  adapter.refreshItem(feedItem);
																		  return true;
																	  }
																	  if (item.getItemId() == R.id.menu_resume) {
																		  app.mediaManager.resumeMedia(feedItem);
																		  adapter.refreshItem(feedItem);
																		  return true;
																	  }
																	  if (item.getItemId() == R.id.menu_pause) {
																		  app.mediaManager.pauseMedia(feedItem);
																		  adapter.refreshItem(feedItem);
																	  }
																	  return true;
																  }
															  },
															  app.themeManager.isDarkTheme());
		List<Integer> hiddenItems = new ArrayList<>();
		// Delete is hidden only when a metadata entry exists and either that entry or the app
		// setting forbids deletion; an item without metadata keeps the entry here.
		if (moduleFeed != null && (!moduleFeed.IsAllowDelete ||
				!app.metadata.MetadataSetting.IsAllowDelete)) {
			hiddenItems.add(R.id.feeditem_context_menu_delete);
		}

		if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup")) {
			hiddenItems.add(R.id.feeditem_context_menu_goto_channel);
		}

		// Items with an enclosure get the controls that fit their tracked download. With none
		// tracked, only download is offered. While downloading, resume is hidden. When failed,
		// stopped or queued, pause is hidden. When completed, both are hidden and delete remains.
		// Without a download manager the menu is not shown at all, and items without an enclosure
		// lose every media entry and toggle-played.
		if (feedItem.getEnclosureLink() != null) {
			if (ExoDownLoadManger.getSingle() != null) {
				Download d = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
				if (d == null) {
					hiddenItems.add(R.id.menu_resume);
					hiddenItems.add(R.id.menu_pause);
					hiddenItems.add(R.id.menu_delete);
				} else {
					hiddenItems.add(R.id.menu_media_download);

					if (d.state == Download.STATE_DOWNLOADING) {
						hiddenItems.add(R.id.menu_resume);
					}
					if (d.state == Download.STATE_FAILED ||
							d.state == Download.STATE_STOPPED ||
							d.state == Download.STATE_QUEUED) {
						hiddenItems.add(R.id.menu_pause);
					}
					if (d.state == Download.STATE_COMPLETED) {
						hiddenItems.add(R.id.menu_resume);
						hiddenItems.add(R.id.menu_pause);
					}
				}
			} else {
				return;
			}
		} else {
			hiddenItems.add(R.id.menu_resume);
			hiddenItems.add(R.id.menu_pause);
			hiddenItems.add(R.id.menu_delete);
			hiddenItems.add(R.id.menu_media_download);
			hiddenItems.add(R.id.feeditem_context_menu_toggle_played);
		}

		// menu_download is hidden when a download is tracked or the item has no enclosure; this
		// repeats the lookup above and likewise returns without a menu when the manager is
		// missing.
		boolean hideDownload = false;

		if (feedItem.getEnclosureLink() != null) {
			if (ExoDownLoadManger.getSingle() != null) {
				Download d = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
				if (d != null) {
					hideDownload = true;
				}
			} else {
				return;
			}
		} else {
			hideDownload = true;
		}
		if (hideDownload) {
			hiddenItems.add(R.id.menu_download);
		}

		// The app-wide setting removes the podcast download entries whatever the download state
		// is.
		if (!app.metadata.MetadataSetting.IsAllowPodcastDownload) {
			hiddenItems.add(R.id.menu_resume);
			hiddenItems.add(R.id.menu_pause);
			hiddenItems.add(R.id.menu_delete);
			hiddenItems.add(R.id.menu_media_download);
		}
		bottomSheetMenu.inflate(R.menu.feeditem_context_menu, hiddenItems);
		if (app.themeManager.isDarkTheme()) {
			bottomSheetMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
		} else {
			bottomSheetMenu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
		}
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Opens the sheet fully expanded and skips the collapsed state, so a single swipe
				// down dismisses it.
				BottomSheetDialog d = (BottomSheetDialog) dialog;
				FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
				BottomSheetBehavior mBehaviour = BottomSheetBehavior.from(bottomSheet);
				mBehaviour.setSkipCollapsed(true);
				mBehaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});
		dialog.setContentView(bottomSheetMenu);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();

	}

	@Override
	public void onLayoutSelected(String layout) {
		module.setLayout(layout);
		List<FeedItem> items = adapter.getItems();
		if (!app.isPremium) {
			insertSpacerItems(items, true, false);
			items.add(0, null);
		}
		recyclerView.setAdapter(null);
		recyclerView.setLayoutManager(null);
		applyLayout(true, items, false, true);

		// The header null at index 0 stays, so a list with no articles has one entry.
		if (adapter.getItemCount() == 1) {
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(adapter);
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	private void showLayoutPickerDialog() {
		// The dialog receives the module and this fragment as listener through fields, and the
		// chosen layout comes back through onLayoutSelected.
		LayoutPickerDialog dialog = LayoutPickerDialog.newInstance();
		dialog.moduleId = moduleId;
		dialog.module = module;
		dialog.listener = this;
		dialog.show(getActivity().getSupportFragmentManager(), "LayoutPickerDialog");
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface p1) {

			}
		});
	}

	/**
	 * Confirming runs UnsubscribeTask, which leaves this screen by popping the back stack when it
	 * finishes.
	 */
	private void showUnsubscribeConfirm() {
		try {
			SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);

			dialog.setContentText(getResources().getString(R.string.confirm_message));
			dialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
			dialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
			dialog.setCancelable(true);

			dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog p1) {
					new UnsubscribeTask().execute();
					p1.dismiss();
				}
			});

			dialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog p1) {
					p1.dismiss();
				}
			});

			dialog.show();

		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}

	private void requestFeedSync() {
		app.syncManager.syncModule(moduleId, true);
	}

	private void togglePlayed(int p) {
		try {
			new TogglePlayedTask(p).execute();
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}

	}

	/**
	 * Marks the item deleted at once, so a second request for the same row is ignored while the
	 * task runs; the task then removes the row and offers undo.
	 */
	public void deleteItem(int p) {
		FeedItem feedItem = getFeedItem(p);

		if (feedItem == null) return;

		if (!feedItem.getIsDeleted()) {
			feedItem.setIsDeleted(true);
			new DeleteItemTask(feedItem, true).execute();
		}
	}

	/**
	 * Starts a reload unless one is pending or running, in which case the call is dropped rather
	 * than queued. RefreshTask clears refreshTask when it finishes.
	 */
	public void refreshFeeds() {
		try {
			if (refreshTask == null
					|| refreshTask.getStatus() == AsyncTask.Status.FINISHED) {
				refreshTask = new RefreshTask();
				refreshTask.execute();
			}
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}

	/**
	 * Asks for confirmation when the confirm-actions setting is on, and only the positive button
	 * starts MarkAllReadTask; otherwise the task starts at once.
	 */
	public void markAllRead() {
		try {
			// confirmation (if we can get it)
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE)
						new MarkAllReadTask().execute();
				}

			};
			if (app.settings.isConfirmActions()) {
				new MaterialAlertDialogBuilder(getActivity())
						.setMessage(R.string.confirm_message)
						.setPositiveButton(getString(R.string.ok), dialogClickListener)
						.setNegativeButton(getString(R.string.cancel), dialogClickListener)
						.show();
			} else {
				new MarkAllReadTask().execute();
			}
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}

	/**
	 * Hands the whole list, header and spacer nulls included, to the host together with the paging
	 * state, so the article view can continue paging from where this list stopped; p is the
	 * adapter position.
	 */
	private void openFeedItem(int p) {
		listener.openFeedList(adapter.getItems(), module, displayType, searchTerm, pageIndex, allLoaded, p, moduleId);
	}

	private void openChannel(int p) {
		new GotoChannelTask(p).execute();
	}

	/**
	 * Confirming deletes the items of the current view, or only the read ones when onlyRead is
	 * true; DeleteItemsTask skips starred items and feeds that forbid deletion.
	 */
	public void showDeleteAllConfirm(boolean onlyRead) {
		try {
			SweetAlertDialog dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);

			dialog.setContentText(getResources().getString(
					R.string.confirm_message));
			dialog.setConfirmText(getResources().getString(R.string.yes)
					.toUpperCase());
			dialog.setCancelText(getResources().getString(R.string.cancel)
					.toUpperCase());
			dialog.setCancelable(true);

			dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
				@Override
				public void onClick(SweetAlertDialog p1) {
					new DeleteItemsTask(null, true, onlyRead).execute();
					p1.dismiss();
				}
			});

			dialog.setCancelButton(getResources().getString(R.string.cancel),
					new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog p1) {
							p1.dismiss();
						}

					});

			dialog.show();

		} catch (Exception ex) {
			AppLogger.logException(ex);
		}

	}

	@Override
	public boolean onSuggestionClick(int position) {
		String suggestionText = getSuggestionText(position);

		searchView.setQuery(suggestionText, true);
		return true;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	/**
	 * Binds the search view to the activity's searchable configuration for suggestions and routes
	 * query, close and suggestion events to this fragment. It needs searchView to be set, as
	 * onCreateOptionsMenu does before calling it.
	 */
	protected void setupSearchView() {
		searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
		searchView.setIconifiedByDefault(true);
		searchView.setQueryHint(getString(R.string.search));
		SearchManager searchManager = (SearchManager) app
				.getSystemService(Context.SEARCH_SERVICE);

		// setup suggestion
		if (searchManager != null) {
			SearchableInfo info = searchManager
					.getSearchableInfo(getActivity().getComponentName());
			searchView.setSearchableInfo(info);
		}

		// Listeners
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		searchView.setOnSuggestionListener(this);
	}

	@Override
	public boolean onClose() {
		return false;
	}

	/**
	 * Runs once a second for each visible row. The header, spacers, missing ids and negative ids
	 * are skipped, and remaining rows are compared against the download tracker and the app's
	 * playback state. A row is redrawn only when a compared value changed. For example, a row
	 * shown at 40% while the tracker reports 45% is updated and redrawn, and on the next tick it
	 * is left alone.
	 */
	private void updateVisibleItemStates() {
		try {
			DownloadTracker d = ExoDownLoadManger.getSingle().getExoDownloadTracker();
			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			if (layoutManager == null) {
				return;
			}
			int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
			int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

			for (int i = firstVisiblePosition; i <= lastVisiblePosition; i++) {

				FeedItem feedItem = adapter.getItem(i);
				if (feedItem == null || feedItem.getFeedItemId() == null ||
						(feedItem.getFeedItemId() < 0)) {
					continue;
				}

				if (feedItem.getEnclosureLink() != null && d != null) {
					Download download = d.getDownload(feedItem.getMediaUrl());
					// A tracked download copies its state and percent only when one of them
					// changed. An untracked one sets state -1 unless it is already -1 or -2, so
					// the row is redrawn once for that change.
					if (download != null) {
						if (feedItem.DownloadState != download.state
								|| feedItem.PercentDownloaded != download
								.getPercentDownloaded()) {
							feedItem.DownloadState = download.state;
							feedItem.PercentDownloaded = download
									.getPercentDownloaded();
							adapter.notifyItemChanged(i, feedItem);
							AppLogger.debug("mAdapter: " + i);
						}

					} else {
						// no download known for this item
						if (feedItem.DownloadState != -2
								&& feedItem.DownloadState != -1) {
							feedItem.DownloadState = -1;
							adapter.notifyItemChanged(i, feedItem);
							AppLogger.debug("mAdapter: " + i);
						}
					}
				}

				// A row is redrawn when its isPlaying flag disagrees with whether it is
				// app.playingFeedItemId, and a playing row is also redrawn when its playState
				// differs from app.playingState.
				if ((!feedItem.isPlaying && feedItem.getFeedItemId().equals(app.playingFeedItemId))||
				(feedItem.isPlaying && !feedItem.getFeedItemId().equals(app.playingFeedItemId))) {
					adapter.notifyItemChanged(i, feedItem);
					AppLogger.debug("mAdapter: " + i);
				}

				if (feedItem.isPlaying &&
						feedItem.getFeedItemId().equals(app.playingFeedItemId)) {
					if (feedItem.playState != app.playingState) {
						adapter.notifyItemChanged(i, feedItem);
						AppLogger.debug("mAdapter: " + i);
					}
				}
			}
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
		// The method re-posts itself on delayedHandler, so while the view exists the visible rows are
		// checked once a second. onResume starts this loop after 1 s, and onPause stops it.
		if (getView() != null)
			delayedHandler.postDelayed(refreshRunnable, 1000);
	}

	private FeedItem getFeedItem(int position) {
		return adapter.getItem(position);
	}

	/**
	 * Reads the clicked row of the search view's suggestion cursor and returns its
	 * SUGGEST_COLUMN_TEXT_1 value.
	 */
	private String getSuggestionText(int position) {
		Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
		return cursor.getString(cursor
				.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
	}

	private int normalizePosition(int position) {
		return position;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Save the query
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
				getActivity(), getActivity().getPackageName() + ".suggestion.provider",
				SearchSuggestionProvider.DATABASE_MODE_QUERIES);
		// Recent queries are saved under the authority made of the package name plus
		// ".suggestion.provider", in the provider's mode. This must match the suggestions provider
		// the app declares.
		suggestions.saveRecentQuery(query, null);

		// open the search results
		FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
		// Results open in a new FeedItemListFragment in Search mode, keeping this list's module id
		// when there is one. It goes on the back stack, so Back returns here. Retaining the
		// instance keeps its adapter field across configuration changes, which onActivityCreated
		// then reuses.
		Fragment fragment = new FeedItemListFragment();
		Bundle args = new Bundle();
		args.putString("DisplayType", "Search");
		if (moduleId != null) args.putLong("ModuleId", moduleId);
		args.putString("SearchTerm", query);
		args.putBoolean("HideTabStrip", true);// hide the tab
		fragment.setArguments(args);
		fragment.setRetainInstance(true);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

		// collapse the search
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}
		return true;
	}

	@Override
	public boolean onSearchCollapsed() {
		return false;
	}

	private void registerFeedReceiver() {
		// Registers a receiver built with this fragment as its callback for the app's feed-update
		// action; unregisterFeedReceiver in onPause is its counterpart.
		feedReceiver = new FeedUpdateReceiver(this);
		IntentFilter filter = new IntentFilter(app.feedUpdateAction);
		getActivity().registerReceiver(feedReceiver, filter);
	}

	private void setItemListeners() {
		// A tap opens the article list at that position, and a long press opens the bottom-sheet
		// menu. This runs each time applyLayout builds a layout manager.
		RecyclerClickHelper.attach(recyclerView).setOnItemClickListener((r, p, v) -> {
			openFeedItem(p);
		});

		RecyclerClickHelper.attach(recyclerView).setOnItemLongClickListener((r, p, v) -> {
			showItemMenu(p);
			return true;
		});
	}

	/**
	 * Picks the action bar title in order: the search term, then the preview title, then the
	 * module name formatted by FeedTitleFormatter. Nothing changes when none applies or when the
	 * search bar view has not been looked up yet, which happens in onResume.
	 */
	public void updateTitle() {
		try {
			if (searchBarView != null) {
				String title = null;
				if (!TextUtils.isEmpty(searchTerm))
					title = searchTerm;
				else if (!TextUtils.isEmpty(previewTitle))
					title = previewTitle;
				else if (module != null)
					title = FeedTitleFormatter.format(app, module.getName());
				if (title != null)
					mainActivity.setActionBarTitle(title);
			}
		} catch (Exception ex) {
			// Exceptions without a message are dropped without logging.
			if (ex.getMessage() != null)
				AppLogger.logException(ex);
		}
	}

	private void unregisterFeedReceiver() {
		getActivity().unregisterReceiver(feedReceiver);
	}

	/**
	 * Like refreshFeeds, but reloads the rows already shown instead of paging from the start; one
	 * UpdateItemsTask runs at a time and extra calls are dropped.
	 */
	public void updateItems() {
		try {
			if (updateTask == null
					|| updateTask.getStatus() == AsyncTask.Status.FINISHED) {
				updateTask = new UpdateItemsTask();
				updateTask.execute();
			}
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}


	private void showSortDialog() {
		try {
			CharSequence[] titles = getResources().getTextArray(
					R.array.sortarticleby_entries);
			new MaterialAlertDialogBuilder(getActivity())
					.setSingleChoiceItems(titles, app.settings.getSortBy(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									// Changing the sort drops the adapter, so RefreshTask's post
									// step rebuilds it from scratch through applyLayout(true, ...)
									// with the new order.
									app.settings.setSortBy(item);
									adapter = null;
									recyclerView.setAdapter(null);
									refreshFeeds();
									dialog.dismiss();
								}
							}).show();
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}

	}

	/**
	 * Starts an ExoPlayer download of the item's media only when none is tracked for its URL,
	 * passing the item id as text and a fixed "mp4" argument. It then shows a six-second snackbar
	 * and refreshes the navigation; a call while a download is tracked does nothing.
	 */
	public void downloadItem(int p) {
		FeedItem feedItem = getFeedItem(p);
		if (feedItem == null) return;
		if (ExoDownLoadManger.getSingle() == null) return;
		DownloadTracker d = ExoDownLoadManger.getSingle().getExoDownloadTracker();
		Download dd = d.getDownload(feedItem.getMediaUrl());
		if (dd == null) {
			d.download(getFragmentManager(),feedItem.getFeedItemId().toString(), feedItem.getTitle(),
					   feedItem.getMediaUrl(), "mp4",
					   new DefaultRenderersFactory(getContext()));
			Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout),
											  getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6000);
			app.themeManager.applyTheme(snackbar);
			snackbar.show();
			mainActivity.refreshNavigation();
		}

	}

	/**
	 * Returns the pixel height reserved above the list for the spinner: 56 dp in portrait or 48 dp
	 * in landscape for a top-level fragment, and 102 or 94 dp when nested in a parent fragment. It
	 * reads the orientation last stored in the field, not the live configuration.
	 */
	public int getToolbarOffset() {
		int result;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (getParentFragment() != null)
				result = DimensionUtils.dpToPx(app, 94);
			else
				result = DimensionUtils.dpToPx(app, 48);
		} else {
			if (getParentFragment() != null)
				result = DimensionUtils.dpToPx(app, 102);
			else
				result = DimensionUtils.dpToPx(app, 56);
		}
		return result;
	}


	/**
	 * Clears all pending refreshes at once, so the first task to finish hides the spinner even
	 * while others still run. The hide waits 500 ms and acts only if the spinner is showing.
	 */
	private void stopRefreshing() {
		pendingRefreshes = 0;

		swipeRefreshLayout.postDelayed(() -> {
			if (swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(false);
			}
		}, 500);
	}

	private void toggleRead(int p) {
		try {
			new ToggleReadTask(p).execute();
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}

	private void toggleStar(int p) {
		try {
			new ToggleStarTask(p).execute();
		} catch (Exception ex) {
			AppLogger.logException(ex);

		}
	}

	/**
	 * Shows the spinner only if work is still pending 500 ms later, so quick tasks never flash it.
	 * For example, a toggle that ends after 200 ms calls stopRefreshing, pendingRefreshes is 0 at
	 * the 500 ms check, and nothing shows.
	 */
	private void startRefreshing() {
		pendingRefreshes += 1;

		swipeRefreshLayout.postDelayed(new Runnable() {
			public void run() {
				if (pendingRefreshes > 0) {
					swipeRefreshLayout.setRefreshing(true);
				}
			}
		}, 500);
	}

	/**
	 * Picks templates and grid spans for the module's layout, builds a new FeedItemAdapter when
	 * reset is true, and builds a GridLayoutManager when none is attached or force is true. With
	 * reset false and a layout manager present, it only sets the background. An empty module
	 * layout is first replaced by the default-layout setting and kept on the module.
	 */
	private void applyLayout(boolean reset, List<FeedItem> items,
							 boolean jumpToFeedItem, boolean force) {

		// get screen metrics
		Display display = getActivity().getWindowManager()
				.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = getResources().getDisplayMetrics().density;
		float dpWidth = outMetrics.widthPixels / density;

		// numCols is 1, or 2 once the screen is at least listSpacing*2 + 660 dp wide; both width
		// tests set the same value.
		int numCols = 1;

		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (dpWidth >= listSpacing * 2 + 640 + 20) {
				numCols = 2;
			}
			if (dpWidth >= listSpacing * 2 + 960 + 20) {
				numCols = 2;
			}
		}

		if (module != null) {
			if (TextUtils.isEmpty(module.getLayout()))
				module.setLayout(app.settings.getDefaultLayout());

			if (module.getLayout().equals("GRID")
					|| module.getLayout().equals("GRID_COMPACT")
					|| module.getLayout().equals("TILE")) {
				if (app.themeManager.isDarkTheme())
					getView().setBackgroundResource(
							R.color.main_background_dark);
				else
					getView().setBackgroundResource(
							R.color.main_background_light);

				// Grid layouts use 3 spans per column and TILE uses 2, so GRID gets spanCount 3 on
				// a narrow screen and 6 on a wide one; only GRID_COMPACT and TILE switch template.
				int spanCount = numCols * 3;
				int templateId = R.layout.feeditem_grid_item_classic_simple;
				if (module.getLayout().equals("GRID_COMPACT")) {
					templateId = R.layout.feeditem_grid_item_classic_simple_compact;
				} else if (module.getLayout().equals("TILE")) {
					spanCount = numCols * 2;
					templateId = R.layout.feeditem_tile_item_classic_simple;
				}

				if (reset) {
					adapter = new FeedItemAdapter(app, items, module,
							feedsById, modulesById, templateId, -1,
							DimensionUtils.dpToPx(app, 6), true, false,
							module.getLayout(), mainActivity.getCardStyle(), spanCount + 1);
					adapter.setHasStableIds(false);
				}
				// Building a layout manager also reinstalls the scroll listener bound to it,
				// clears item decorations and re-attaches the click listeners.
				if (recyclerView.getLayoutManager() == null || force) {

					final int fullSpan = spanCount;
					GridLayoutManager lm = new GridLayoutManager(app, spanCount);
					// View types -2, -1 and 0 span the whole row and every other type takes one
					// span; before an adapter exists, every position gets one span.
					lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							if (adapter == null) {
								return 1;
							}
							// these view types take the whole row
							switch (adapter.getItemViewType(position)) {
								case -2:
								case -1:
								case 0:
									return fullSpan;
								default:
									return 1;
							}
						}
					});

					// The saved scroll state is restored into the new manager before it is
					// attached and then dropped, so a later rebuild does not jump back to it.
					if (listState != null) {
						lm.onRestoreInstanceState(listState);
						listState = null;
					}
					recyclerView.setLayoutManager(lm);

					setupScrollListener();
					clearItemDecorations();
					getToolbarOffset();
					setItemListeners();

					// scrollToFeedItem scrolls to the item's position minus this offset: spanCount
					// for grids, 0 for LIST layouts, and 1 for cards and the default list.
					if (jumpToFeedItem)
						scrollToFeedItem(spanCount);
				}
				return;
			}

			if (module.getLayout().equals("LIST")
					|| module.getLayout().equals("LIST_RICH")) {

				// LIST and LIST_RICH use one span per column; LIST_RICH swaps only the first
				// template, and the light theme uses the card background color here instead of the
				// main one.
				if (app.themeManager.isDarkTheme())
					getView().setBackgroundResource(
							R.color.main_background_dark);
				else
					getView().setBackgroundResource(
							R.color.card_background_light);

				if (reset) {
					adapter = new FeedItemAdapter(app, items, module,
							feedsById, modulesById, module
							.getLayout().equals("LIST_RICH") ? R.layout.feeditem_list_item_classic_rich_ex :
							R.layout.feeditem_list_item_classic_rich,
							R.layout.feeditem_list_item_classic_rich_3thumb,
							DimensionUtils.dpToPx(app, 4), false, true, module
							.getLayout(),
							mainActivity.getCardStyle(), numCols + 1);
					adapter.setHasStableIds(false);
				}
				if (recyclerView.getLayoutManager() == null || force) {

					final int fullSpan = numCols;
					GridLayoutManager lm = new GridLayoutManager(app, numCols);
					lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							if (adapter == null) {
								return 1;
							}
							switch (adapter.getItemViewType(position)) {
								case -2:
								case -1:
								case 0:
									return fullSpan;
								default:
									return 1;
							}
						}
					});

					if (listState != null) {
						lm.onRestoreInstanceState(listState);
						listState = null;
					}
					recyclerView.setLayoutManager(lm);

					setupScrollListener();
					clearItemDecorations();
					getToolbarOffset();
					setItemListeners();

					if (jumpToFeedItem)
						scrollToFeedItem(0);

				}
				return;
			}

			if (module.getLayout().equals("CARD_MAGAZINE")
					|| module.getLayout().equals("CARD_MAGAZINE_X2")
					|| module.getLayout().equals("CARD_MAGAZINE_X3")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

				if (app.themeManager.isDarkTheme())
					getView().setBackgroundResource(
							R.color.main_background_dark);
				else
					getView().setBackgroundResource(
							R.color.main_background_light);

				// The X2 and X3 card magazine variants multiply the column count by 2 or 3, and
				// the X3 variants also switch to their own x3 templates; plain and FLAT keep
				// spanCount equal to numCols. For example, CARD_MAGAZINE_FLAT_X3 on a two-column
				// screen gives spanCount 6 with the flat x3 template.
				int gridId = R.layout.feeditem_list_item_classic_mg_card_light;
				int templateId = R.layout.feeditem_list_item_classic_mg_card_light;
				int spanCount = numCols;
				if (module.getLayout().contains("FLAT")) {
					gridId = R.layout.feeditem_list_item_classic_mg_card_flat_light;
					templateId = R.layout.feeditem_list_item_classic_mg_card_flat_light;

					if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
						spanCount = numCols * 2;
					} else if (module.getLayout().equals(
							"CARD_MAGAZINE_FLAT_X3")) {
						spanCount = numCols * 3;
						gridId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
						templateId = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
					}
				} else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
					spanCount = numCols * 2;
				} else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
					spanCount = numCols * 3;
					gridId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
					templateId = R.layout.feeditem_list_item_classic_mg_card_x3_light;
				}

				if (reset) {
					adapter = new FeedItemAdapter(app, items,
							module, feedsById, modulesById, gridId, templateId,
							DimensionUtils.dpToPx(app, 4), false, false, module
							.getLayout(),
							mainActivity.getCardStyle(), spanCount + 1);
					adapter.setHasStableIds(false);
				}
				if (recyclerView.getLayoutManager() == null || force) {

					final int fullSpan = spanCount;
					GridLayoutManager lm = new GridLayoutManager(app, spanCount);
					lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							if (adapter == null) {
								return 1;
							}
							switch (adapter.getItemViewType(position)) {
								case -2:
								case -1:
								case 0:
									return fullSpan;
								default:
									return 1;
							}
						}
					});

					if (listState != null) {
						lm.onRestoreInstanceState(listState);
						listState = null;
					}
					recyclerView.setLayoutManager(lm);

					setupScrollListener();
					clearItemDecorations();
					getToolbarOffset();
					setItemListeners();

					if (jumpToFeedItem)
						scrollToFeedItem(1);
				}
				return;
			}

			// CARD_FLAT uses the stroked flat templates with one span per column.
			if (module.getLayout().equals("CARD_FLAT")) {

				if (app.themeManager.isDarkTheme())
					getView().setBackgroundResource(
							R.color.main_background_dark);
				else
					getView().setBackgroundResource(
							R.color.main_background_light);

				if (reset) {
					adapter = new FeedItemAdapter(app, items,
							module, feedsById, modulesById,
							R.layout.feeditem_list_item_classic_nice_flat_stroke,
							R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
							DimensionUtils.dpToPx(app, 4), false, false, module
							.getLayout(),
							mainActivity.getCardStyle(), numCols + 1);
					adapter.setHasStableIds(false);
				}
				if (recyclerView.getLayoutManager() == null || force) {

					final int fullSpan = numCols;
					GridLayoutManager lm = new GridLayoutManager(app, numCols);
					lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
						@Override
						public int getSpanSize(int position) {
							if (adapter == null) {
								return 1;
							}
							switch (adapter.getItemViewType(position)) {
								case -2:
								case -1:
								case 0:
									return fullSpan;
								default:
									return 1;
							}
						}
					});

					if (listState != null) {
						lm.onRestoreInstanceState(listState);
						listState = null;

					}
					recyclerView.setLayoutManager(lm);

					setupScrollListener();
					clearItemDecorations();
					getToolbarOffset();
					setItemListeners();

					if (jumpToFeedItem)
						scrollToFeedItem(1);

				}
				return;
			}
		}

		// Reached when there is no module yet, before the first load sets one, or when the layout
		// name matches none of the branches above; with no module, the adapter gets the "LIST"
		// layout name.
		if (app.themeManager.isDarkTheme())
			getView().setBackgroundResource(
					R.color.main_background_dark);
		else
			getView().setBackgroundResource(
					R.color.main_background_light);

		if (reset) {
			adapter = new FeedItemAdapter(app, items, module,
					feedsById, modulesById, R.layout.feeditem_list_item_classic_nice,
					R.layout.feeditem_list_item_classic_nice_3thumb,
					DimensionUtils.dpToPx(app, 4), false, true,
					module != null ? module.getLayout() : "LIST", mainActivity.getCardStyle(), numCols + 1);
			adapter.setHasStableIds(false);
		}
		if (recyclerView.getLayoutManager() == null || force) {

			final int fullSpan = numCols;
			GridLayoutManager lm = new GridLayoutManager(app, numCols);
			lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					if (adapter == null) {
						return 1;
					}
					switch (adapter.getItemViewType(position)) {
						case -2:
						case -1:
						case 0:
							return fullSpan;
						default:
							return 1;
					}
				}
			});

			if (listState != null) {
				lm.onRestoreInstanceState(listState);
				listState = null;
			}
			recyclerView.setLayoutManager(lm);

			setupScrollListener();
			clearItemDecorations();
			getToolbarOffset();
			setItemListeners();
			if (jumpToFeedItem)
				scrollToFeedItem(1);
		}
	}

	/**
	 * Removes every item decoration, always at index 0, because the remaining ones shift down
	 * after each removal.
	 */
	private void clearItemDecorations() {
		while(recyclerView.getItemDecorationCount() > 0)
			recyclerView.removeItemDecorationAt(0);
	}

	/**
	 * Scans the adapter for scrollFeedItemId and scrolls to its position minus offset. The scan
	 * does not stop at a match, so with duplicate ids the last one wins. The id is cleared in
	 * finally so the jump happens only once.
	 */
	private void scrollToFeedItem(int offset) {
		try {
			if (scrollFeedItemId != null && adapter != null) {
				for (int i = 0; i < adapter.getItemCount(); i++) {
					FeedItem item = adapter.getItem(i);
					if (item != null && item.getFeedItemId().equals(scrollFeedItemId)) {
						recyclerView.getLayoutManager().scrollToPosition(i - offset);
					}
				}
			}
		} catch (Exception ex) {
			AppLogger.logException(ex);
		} finally {
			scrollFeedItemId = null;
		}
	}

	/**
	 * Creates a fresh EndlessScrollListener bound to the current GridLayoutManager and makes it
	 * the only scroll listener on the RecyclerView. Load-more starts a new LoadMoreTask only when
	 * the previous one is null, still pending or finished.
	 */
	private void setupScrollListener() {
		// setup endless list view
		if (recyclerView != null && recyclerView.getLayoutManager() != null) {
			if (endlessScrollListener == null) {
				endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {

					@Override
					public void onLoadMore(int total) {
						if (loadMoreTask == null
								|| loadMoreTask.getStatus() == AsyncTask.Status.PENDING
								|| loadMoreTask.getStatus() == AsyncTask.Status.FINISHED) {
							loadMoreTask = new LoadMoreTask();
							loadMoreTask.execute();
						}
					}
				};
			} else {
				endlessScrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {

					@Override
					public void onLoadMore(int total) {
						if (loadMoreTask == null
								|| loadMoreTask.getStatus() == AsyncTask.Status.PENDING
								|| loadMoreTask.getStatus() == AsyncTask.Status.FINISHED) {
							loadMoreTask = new LoadMoreTask();
							loadMoreTask.execute();
						}
					}
				};

				// On a rebuild pageSize follows the loaded rows, the header and spacer nulls left
				// out, with a minimum of 50, as in RefreshTask, and paging starts again from it, so
				// the next load-more reads on from the last loaded row.
				pageIndex = 0;
				if (adapter != null && adapter.getItemCount() > 50) {
					pageSize = adapter.getItemCount() - Collections.frequency(adapter.getItems(), null);
				} else
					pageSize = 50;
			}
		}

		recyclerView.clearOnScrollListeners();
		recyclerView
				.addOnScrollListener(endlessScrollListener);
	}

	@Override
	public void onSyncRequested() {
		mainActivity.startSync();
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	@Override
	public void onDownMotionEvent() {

	}

	/**
	 * Scrolling up hides the bottom bar and mini player, and scrolling down shows them; each
	 * change happens only when the bar is in the opposite state.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// hide/show menu
		if (scrollState == ScrollState.UP) {
			if (mainActivity.isBottomBarVisible()) {
				mainActivity.hideBottomBar(null);
				app.mediaManager.hideMiniPlayer();
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (!mainActivity.isBottomBarVisible()) {
				mainActivity.showBottomBar(null);
				app.mediaManager.showMiniPlayer();
			}

		}
	}

	/**
	 * Implemented by the hosting activity to open the article view. It receives the list with
	 * header and spacer nulls plus the paging state, pageIndex and allLoaded, so it can keep
	 * loading.
	 */
	public interface FeedListHost {
		void openFeedList(List<FeedItem> items, com.appyet.data.Module module, DisplayType displayType, String searchTerm, int pageIndex, boolean allLoaded, int position, Long moduleId);
	}

	/**
	 * Deletes one article in the background when its feed allows it or has no metadata entry,
	 * passing showUndo on to the database as given. Afterwards it either removes the row and
	 * offers undo, or, on the undo run with showUndo false, reloads the list after 500 ms.
	 */
	private class DeleteItemTask extends
			AsyncTask<Void, Void, Void> {
		private FeedItem feedItem;
		private final boolean showUndo;

		public DeleteItemTask(FeedItem feedItem, boolean showUndo) {
			super();
			this.feedItem = feedItem;
			this.showUndo = showUndo;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				MetadataModuleFeed moduleFeed = app.metadataRepository.feedMetadataById
						.get(feedItem.getFeed().getFeedId());
				if (moduleFeed == null
						|| moduleFeed.IsAllowDelete) {
					app.database.deleteFeedItem(feedItem, showUndo);
				}
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isAdded())
				return;
			// Removes the row from the adapter and the same item from the adapter's list. The
			// snackbar's undo action runs this task again for the same item with showUndo false.
			if (showUndo) {
				// update the list
				adapter.removeItem(feedItem);

				// update pager
				List<FeedItem> items = adapter.getItems();
				if (app.metadataRepository != null && items != null)
					items.remove(feedItem);

				// pop a message for undo
				Snackbar snackbar = Snackbar
						.make(getActivity().findViewById(R.id.main_coordinator_layout),
								1 + " "
										+ getResources()
										.getString(
												R.string.deleted), 6000);
				app.themeManager.applyTheme(snackbar);
				snackbar.setAction(R.string.undo,
								   (View view) -> {
									   new DeleteItemTask(feedItem, false).execute();
								   });
				snackbar.show();
				mainActivity.refreshNavigation();
			} else {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						refreshFeeds();
					}
				}, 500);
			}
			stopRefreshing();
			mainActivity.updateUnreadCount();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startRefreshing();
		}
	}

	/**
	 * Bulk delete. With no preset list it loads up to 50000 items of the current view, keeps those
	 * that pass the filters, and deletes them. The undo action reruns the task with that kept list
	 * and showUndo false, which skips the load. deletedCount comes from the database call and is
	 * shown in the snackbar.
	 */
	private class DeleteItemsTask extends
			AsyncTask<Void, Void, Void> {
		private final boolean showUndo;
		private List<FeedItem> items, deletableItems;
		int deletedCount = 0;
		private boolean hasPresetItems;
		private boolean onlyRead;

		public DeleteItemsTask(List<FeedItem> preloadedItems,
							   boolean showUndo, boolean loadOnlyRead) {
			super();
			this.showUndo = showUndo;
			if (preloadedItems == null) {
				items = new ArrayList<FeedItem>();
				onlyRead = loadOnlyRead;
				hasPresetItems = false;
			} else {
				items = preloadedItems;
				onlyRead = loadOnlyRead;
				hasPresetItems = true;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				startRefreshing();
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (!hasPresetItems) {
					switch (displayType) {
						case Module:
						case Media:
							// 50000 caps how many rows one bulk delete loads for each display
							// type.
							deletableItems = app.database.getFeedItemsByModule(moduleId, 50000, 0);
							break;
						case FeedGroup:
							FeedGroupSpec moduleFeedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupSpec.class);
							if (moduleFeedGroup != null && moduleFeedGroup.feedIds != null && moduleFeedGroup.feedIds.size() > 0 ) {
								deletableItems = app.database.getFeedItemsByGroup(moduleFeedGroup, 50000, 0);
							}
							break;
						case All:
							deletableItems = app.database.getAllFeedItems(50000, 0);
							break;
						case Search:
							deletableItems = app.database.searchFeedItems(searchTerm, 50000, 0);
							break;
						case FeedQuery:
							deletableItems = app.metadataRepository.getQueryItems(module, 50000, 0);
							break;
						case Download:
							deletableItems = app.database.getDownloadedFeedItems("EnclosureLink is not null AND IsDeleted = 0",
                                    getDownloadIds(), 50000, 0);
							break;
						default:
							break;
					}
					// Filters in order: unread items when only read ones are wanted, then starred
					// items, then items whose feed metadata forbids deletion. For example, with
					// onlyRead true a read but starred item is still left out.
					for (FeedItem fi : deletableItems) {
						// only hide read
						if (onlyRead && !fi.getIsRead()) continue;

						// don't delete starred
						if (fi.getIsStar()) continue;

						// don't delete what shall not be deleted
						MetadataModuleFeed moduleFeed = app.metadataRepository.feedMetadataById
								.get(fi.getFeed().getFeedId());
						if ((moduleFeed != null && !moduleFeed.IsAllowDelete)) continue;

						// ok we can delete
						items.add(fi);
					}
				}

				if (items != null) {
					deletedCount = app.database.deleteFeedItems(items, showUndo);
				}
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded())
					return;
				// The first run reloads the list, updates the unread count and offers undo with
				// the number deleted; the undo run only reloads.
				if (showUndo) {
					refreshFeeds();
					stopRefreshing();
					mainActivity.updateUnreadCount();

					// pop a message for undo
					Snackbar snackbar = Snackbar
							.make(getActivity().findViewById(R.id.main_coordinator_layout),
									deletedCount
											+ " "
											+ getResources()
											.getString(
													R.string.deleted), 6000);
					app.themeManager.applyTheme(snackbar);
					snackbar.setAction(R.string.undo,
									   (View view) -> {
										   new DeleteItemsTask(items, false, onlyRead).execute();
									   });
					snackbar.show();
					mainActivity.refreshNavigation();
				} else {
					refreshFeeds();
				}
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
		}
	};

	/**
	 * Opens the module that owns the article's feed. The feed is found in feedsById, its module is
	 * loaded from the database in the background into this task's own module field, and openModule
	 * runs on the UI thread if one was found.
	 */
	private class GotoChannelTask extends
			AsyncTask<Void, Void, Void> {

		private final int position;

		private com.appyet.data.Module module;

		public GotoChannelTask(int position) {
			super();

			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				startRefreshing();
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// get the module
				FeedItem item = adapter.getItem(position);
				if (item != null && item.getFeed() != null) {
					Feed feed = feedsById.get(item.getFeed().getFeedId());
					if (feed != null) {
						module = app.database.getModule(feed.getModuleId());
					}
				}
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded())
					return;
				// open module
				if (module != null) {
					mainActivity.openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
				}
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}

		}
	}

	/**
	 * Collects the request id of each tracked download as a Long for the Download view's queries,
	 * skipping entries without a request; Long.valueOf throws on an id that is not a number.
	 */
	private List<Long> getDownloadIds() {
		List<Long> result = new ArrayList<>();
		for (Map.Entry<Uri, Download> entry :
				ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet()) {
			Download download = entry.getValue();
			if (download != null && download.request != null)
				result.add(Long.valueOf(download.request.id));
		}
		return result;
	}

	/**
	 * A single Runnable that both onResume and updateVisibleItemStates post on delayedHandler, so
	 * onPause clears it with one call.
	 */
	private final Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			updateVisibleItemStates();
		}

	};


	/**
	 * Inserts null spacer entries into items at a pitch that depends on screen width and layout:
	 * the first at index numCols, then one after every gridPages items. hasNull true first removes
	 * every null, the header included, so callers add the header back. addMore places nulls in a
	 * page about to be appended so that the pitch continues from the adapter's current list.
	 */
	private void insertSpacerItems(List<FeedItem> items, boolean hasNull, boolean addMore) {
		if (hasNull) {
			Iterator<FeedItem> itr = items.iterator();
			while (itr.hasNext()) {
				FeedItem o = itr.next();
				if (o == null) {
					itr.remove();
				}
			}
		}

		// Lists default to numPages 1 and gridPages 10, and a wide screen sets numPages and
		// numCols to 2. Grids set numCols to 3 times numPages and gridPages to 5 times numCols (15
		// narrow, 30 wide). TILE uses 2 times numPages for numCols and as the multiplier, giving
		// 10 on a narrow screen. Card magazine X2 and X3 scale numPages by 2 or 3 and set
		// gridPages to 5 times numPages.
		int numPages = 1;
		int gridPages = 10;

		Display display = getActivity().getWindowManager()
				.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float density = getResources().getDisplayMetrics().density;
		float dpWidth = outMetrics.widthPixels / density;

		int numCols = 1;

		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (dpWidth >= listSpacing * 2 + 640 + 20) {
				numPages = 2;
				numCols = 2;
			}
			if (dpWidth >= listSpacing * 2 + 960 + 20) {
				numPages = 2;
				numCols = 2;
			}
		}

		if (module != null) {
			if (TextUtils.isEmpty(module.getLayout()))
				module.setLayout(app.settings.getDefaultLayout());

			if (module.getLayout().equals("GRID")
					|| module.getLayout().equals("GRID_COMPACT")
					|| module.getLayout().equals("TILE")) {
				numCols = 3 * numPages;
				gridPages = 5 * numCols;
				if (module.getLayout().equals("TILE")) {
					numPages = 2 * numPages;
					gridPages = 5 * numPages;
					numCols = numPages;
				}
			} else if (module.getLayout().equals("CARD_MAGAZINE")
					|| module.getLayout().equals("CARD_MAGAZINE_X2")
					|| module.getLayout().equals("CARD_MAGAZINE_X3")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")
					|| module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {

				if (module.getLayout().contains("FLAT")) {
					if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
						numPages = 2 * numPages;
						gridPages = 5 * numPages;
					} else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
						numPages = 3 * numPages;
						gridPages = 5 * numPages;
					}
				} else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
					numPages = 2 * numPages;
					gridPages = 5 * numPages;
				} else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
					numPages = 3 * numPages;
					gridPages = 5 * numPages;
				}
				numCols = numPages;
			}
		}

		// Continues the pitch across pages, where i is how far the last run of items since a
		// spacer has got. For a narrow LIST, 50 items plus the header make 56 entries, with
		// spacers at 2, 13, 24, 35 and 46. Then i = (56 - 1 - 2) % 11 = 9 and j = 10 - 9 = 1, so
		// the new page's first spacer follows one item, keeping ten items between spacers.
		if (addMore && !hasNull) {
			int i = (adapter.getItems().size() - numCols - 2) % (gridPages + 1);
			if (items != null) {
				int j = gridPages - i;
				while (j <= items.size()) {
					items.add(j, null);
					j += gridPages;
					j += 1;
				}
			}
		} else {
			// On a first load the first spacer goes after numCols items, then one every
			// gridPages+1 positions while j stays within the list, so a list of exactly j items
			// still gets a trailing spacer. For example, a narrow LIST of 25 items gets nulls at
			// 1, 12 and 23, giving 28 entries, and 34 is past the end.
			int j = numCols;
			if (items != null) {
				while (j <= items.size()) {
					items.add(j, null);
					j += gridPages;
					j += 1;
				}
			}
		}
	}

	/**
	 * Full reload of the first page. onPreExecute resets paging and sets pageSize to the current
	 * row count, with a minimum of 50, so a refresh keeps as many rows as were loaded.
	 * doInBackground rebuilds the module and feed lookups, loads rows for the display type, clears
	 * their flags, and adds spacers and the header. onPostExecute then builds or updates the
	 * adapter.
	 */
	private class RefreshTask extends
			AsyncTask<Void, Void, Void> {
		List<FeedItem> items;

		public RefreshTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			startRefreshing();
			pageIndex = 0;
			allLoaded = false;
			if (endlessScrollListener != null)
				endlessScrollListener.resetState();
			if (adapter != null && adapter.getItemCount() > 50)
				pageSize = adapter.getItemCount();
			else
				pageSize = 50;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// get all modules
				List<com.appyet.data.Module> moduleList = app.database.getModules();
				if (modulesById == null)
					modulesById = new Hashtable<Long, com.appyet.data.Module>();
				if (moduleList != null) {
					for (com.appyet.data.Module module : moduleList)
						modulesById.put(module.getModuleId(),
								module);
				} else
					modulesById.clear();
				// The module is looked up by moduleId on each refresh; without an entry it becomes
				// null and applyLayout falls back to the default list.
				if (moduleId != null)
					module = modulesById.get(moduleId);
				else
					module = null;

				// get all feeds
				List<Feed> feedList = app.database.getFeeds();
				app.metadataRepository.feeds = feedList;
				if (feedsById == null)
					feedsById = new Hashtable<Long, Feed>();
				// feedMetadataById is cleared and refilled by matching each feed's Guid against
				// the app metadata, storing only the first match per feed; it is shared app-wide
				// through metadataRepository, like the feeds list.
				if (app.metadataRepository.feedMetadataById == null) {
					app.metadataRepository.feedMetadataById = new Hashtable<Long, MetadataModuleFeed>();
				} else
					app.metadataRepository.feedMetadataById.clear();
				if (feedList != null) {
					for (Feed feed : feedList) {
						feedsById.put(feed.getFeedId(), feed);

						for (MetadataModuleFeed f : app.metadata.MetadataModuleFeeds)
							if (f.Guid.equals(feed.getGuid())) {
								app.metadataRepository.feedMetadataById.put(feed.getFeedId(), f);
								break;
							}
					}
				} else
					feedsById.clear();
				app.metadataRepository.feedsById = feedsById;

				// get items
				long nextFeedItemId = 0;
				// pageIndex was reset to 0, so each query asks for pageSize rows from offset 0.
				switch (displayType) {
					case Module:
					case Media:
						items = app.database.getFeedItemsByModule(moduleId, pageSize *
								(pageIndex + 1), 0);
						break;
					case FeedGroup:
						FeedGroupSpec moduleFeedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupSpec.class);
						if (moduleFeedGroup != null && moduleFeedGroup.feedIds != null && moduleFeedGroup.feedIds.size() > 0 ) {
							items = app.database.getFeedItemsByGroup(moduleFeedGroup, pageSize *
									(pageIndex + 1), 0);
						}
						break;
					case Search:
						items = app.database.searchFeedItems(searchTerm, pageSize *
								(pageIndex + 1), 0);
						break;
					case FeedQuery:
						items = app.metadataRepository.getQueryItems(
								module, pageSize * (pageIndex + 1), 0);
						break;
					case Download:
						items = app.database.getDownloadedFeedItems("EnclosureLink is not null AND IsDeleted = 0",
								getDownloadIds(), pageSize *
										(pageIndex + 1), 0);
						break;
					case All:
						items = app.database.getAllFeedItems(pageSize *
								(pageIndex + 1), 0);
						break;
					case Preview:
						// Preview parses previewLink directly: RSS first, then Atom if the result
						// is missing or Failed, then RDF, and the parser that succeeds stores its
						// type on the feed. NoChange or a failure ends doInBackground early,
						// before the header is added.
						Feed feedObj = new Feed();
						feedObj.setLink(previewLink);
						try {
							RssParser rssParser = new RssParser(app);
							FeedParseResult feedResult = rssParser.parse(feedObj);

							if (feedResult != null
									&& feedResult.getStatus() == FeedParseResult.ParseStatus.Success)
								feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);

							if (feedResult == null
									|| feedResult.getStatus() == FeedParseResult.ParseStatus.Failed) {
								AtomParser atomParser = new AtomParser(app);
								feedResult = atomParser.parse(feedObj);
								if (feedResult != null
										&& feedResult.getStatus() == FeedParseResult.ParseStatus.Success)
									feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
							}

							if (feedResult == null
									|| feedResult.getStatus() == FeedParseResult.ParseStatus.Failed) {
								RdfParser rdfParser = new RdfParser(app);
								feedResult = rdfParser.parse(feedObj);
								if (feedResult != null
										&& feedResult.getStatus() == FeedParseResult.ParseStatus.Success)
									feedResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);

							}
							if (feedResult != null
									&& feedResult.getStatus() != FeedParseResult.ParseStatus.Failed
									&& feedResult.getFeed() != null
									&& feedResult.getFeed().getFeedItems() != null) {

								if (feedResult.getStatus() == FeedParseResult.ParseStatus.NoChange) {
									return null;
								}

								items = feedResult.getFeed()
										.getFeedItems();

								// Parsed items get a placeholder module, a feed with id -1
								// registered in feedsById, and ids counting up from 0, and are
								// then saved through the sync manager.
								com.appyet.data.Module newModule = new com.appyet.data.Module();
								module = newModule;

								Feed newFeed = new Feed();
								newFeed.setFeedId(-1L);
								newFeed.setLink(previewLink);
								newFeed.setTitle(previewTitle);

								if (previewImages != null && previewImages.size() > 0)
									newFeed.setImageLink(previewImages.get(0));

								app.metadataRepository.feedsById.put(newFeed.getFeedId(), newFeed);
								for (FeedItem feedItem : items) {
									feedItem.setFeed(newFeed);
									feedItem.setFeedItemId(nextFeedItemId);
									app.syncManager.saveFeedItem(newFeed, feedItem);
									nextFeedItemId++;
								}
								app.syncManager.saveFeedItems(items, false);

							} else {
								return null;
							}
						} catch (Exception ex) {
							AppLogger.logException(ex);
						}
						break;
					default:
						break;
				}

				if (items == null)
					items = new ArrayList<FeedItem>();

				// itemCount is the number of rows before spacers and the header are added.
				itemCount = items.size();
				if (items != null) {
					for (int i = 0; i < items.size(); i++) {
						FeedItem feedItem = items.get(i);
						feedItem.setFlag(FeedItem.FlagEnum.None);
					}
				}

				if (!app.isPremium) {
					insertSpacerItems(items, false, false);
				}

				// The leading null is the header entry. It is added for premium users too, so an
				// empty result still has one entry.
				items.add(0, null);

			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded())
					return;

				// stop refreshing
				stopRefreshing();

				// set title
				if (!(getParentFragment() instanceof ContainerFragment))
					updateTitle();

				// update adapter
				if (adapter == null
						|| recyclerView.getAdapter() == null)
					applyLayout(true, items, false, false);
				else {
					// An existing attached adapter just takes the new list; otherwise applyLayout
					// builds a new adapter from it.
					adapter.setItems(items);
				}

				// show/hide empty view
				if (adapter.getItemCount() == 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null)
						recyclerView.setAdapter(adapter);
					recyclerView.setVisibility(View.VISIBLE);
				}
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}

			// Cleared last, even after an exception, so refreshFeeds treats this task as done.
			refreshTask = null;
		}

	}

	/**
	 * Flips the starred flag of the row's item. The item is read from the adapter on the UI thread
	 * in onPreExecute, changed in memory and in the database in the background, and its row is
	 * redrawn afterwards.
	 */
	private class ToggleStarTask extends
			AsyncTask<Void, Void, Void> {

		private FeedItem feedItem;

		private final int position;

		public ToggleStarTask(int position) {
			super();

			this.position = position;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (feedItem == null) return null;

				if (feedItem.getIsStar()) {
					feedItem.setIsStar(false);
					app.database.setStarred(feedItem.getFeedItemId(), false);
				} else {
					feedItem.setIsStar(true);
					app.database.setStarred(feedItem.getFeedItemId(), true);
					if (app.settings.isMarkReadOnStar()) {
						feedItem.setIsRead(false);
						app.database.setRead(feedItem, false);
					}
				}
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isAdded())
				return;
			stopRefreshing();
			adapter.refreshItem(feedItem);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startRefreshing();
			try {
				feedItem = getFeedItem(position);
				if (feedItem == null) return;
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
		}
	}

	/**
	 * Flips read or unread for the row's item in memory and in the database, then redraws the row
	 * and updates the unread count; the item is fetched in onPreExecute on the UI thread.
	 */
	private class ToggleReadTask extends
			AsyncTask<Void, Void, Void> {

		private final int position;
		private FeedItem feedItem;

		public ToggleReadTask(int position) {
			super();

			this.position = position;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (feedItem.getIsRead()) {
					feedItem.setIsRead(false);
					app.database.setRead(feedItem, false);
				} else {
					feedItem.setIsRead(true);
					app.database.setRead(feedItem, true);
				}
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isAdded())
				return;
			stopRefreshing();
			adapter.refreshItem(feedItem);
			mainActivity.updateUnreadCount();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startRefreshing();
			try {
				feedItem = getFeedItem(position);
				if (feedItem == null) return;
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
		}

	}

	/**
	 * Toggles played state through the saved playback position. With a known duration, a position
	 * equal to the duration counts as played: it is reset to 0 and the item marked unread, while
	 * any other position moves to the duration and the item is marked read. Without a duration, a
	 * positive position resets to 0 (unread) and 0 or none becomes 1 (read). For example, duration
	 * 300 at position 120 becomes 300 and read, and a second toggle resets it to 0 and unread.
	 */
	private class TogglePlayedTask extends
			AsyncTask<Void, Void, Void> {
		private FeedItem feedItem;
		private final int position;

		public TogglePlayedTask(int position) {
			super();

			this.position = position;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (feedItem.getEnclosureCurrentPosition() != null &&
						feedItem.getEnclosureDuration() != null
						&& feedItem.getEnclosureDuration() > 0
						&& feedItem.getEnclosureDuration().equals(
						feedItem.getEnclosureCurrentPosition())) {
					//set unread
					if (feedItem.getIsRead()) {
						feedItem.setIsRead(false);
						app.database.setRead(feedItem, false);
					}
					//reset the playing position
					feedItem.setEnclosureCurrentPosition(0);
					app.database.setPlayPosition(feedItem
							.getFeedItemId(), 0);
				} else {
					if (feedItem.getEnclosureDuration() != null
							&& feedItem.getEnclosureDuration() != 0) {
						//set the playing position to the end to mark the item as played
						feedItem.setEnclosureCurrentPosition(feedItem
								.getEnclosureDuration());
						//set read if it was not read
						if (!feedItem.getIsRead()) {
							feedItem.setIsRead(true);
							app.database.setRead(feedItem, true);
						}
					} else {
						if (feedItem.getEnclosureCurrentPosition() != null
								&& feedItem.getEnclosureCurrentPosition() > 0) {
							feedItem.setEnclosureCurrentPosition(0);
							//set IsRead back to false
							if (feedItem.getIsRead()) {
								feedItem.setIsRead(false);
								app.database.setRead(feedItem, false);
							}
						} else {
							feedItem.setEnclosureCurrentPosition(1);
							if (!feedItem.getIsRead()) {
								feedItem.setIsRead(true);
								app.database.setRead(feedItem, true);
							}
						}
					}

					app.database.setPlayPosition(feedItem
							.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
				}
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isAdded())
				return;
			stopRefreshing();
			adapter.refreshItem(feedItem);
			mainActivity.updateUnreadCount();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startRefreshing();

			try {
				feedItem = getFeedItem(position);
				if (feedItem == null) return;
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
		}

	}

	/**
	 * Unsubscribes this module, compacts the database, and leaves the screen by popping the back
	 * stack if the fragment is still added.
	 */
	private class UnsubscribeTask extends
			AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			app.database.unsubscribeModule(moduleId, false);
			app.database.compact();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (!isAdded())
				return;
			getActivity().getSupportFragmentManager().popBackStack();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Appends the next 50-row page at offset pageSize plus 50 for each earlier load-more page.
	 * With pageSize 50, the first call reads from 50 and the second from 100. pageIndex advances
	 * even when no query runs because allLoaded is set.
	 */
	public class LoadMoreTask extends
			AsyncTask<Void, Void, Void> {
		List<FeedItem> items;

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				pageIndex += 1;
				if (adapter != null && !allLoaded) {
					switch (displayType) {
						case Module:
						case Media:
							items = app.database.getFeedItemsByModule
									(moduleId, 50,
											pageSize + (pageIndex - 1) *
													50);
							break;
						case FeedGroup:
							FeedGroupSpec moduleFeedGroup = new Gson().fromJson(module.getJsonData(), FeedGroupSpec.class);
							if (moduleFeedGroup != null && moduleFeedGroup.feedIds != null && moduleFeedGroup.feedIds.size() > 0 ) {
								items = app.database.getFeedItemsByGroup(moduleFeedGroup, 50,
										pageSize + (pageIndex - 1) * 50);
							}
							break;
						case All:
							items = app.database.getAllFeedItems(50,
									pageSize + (pageIndex - 1) *
											50);
							break;
						case Search:
							items = app.database.searchFeedItems
									(searchTerm, 50, pageSize
													+ (pageIndex - 1) *
													50);
							break;
						case FeedQuery:
							items = app.metadataRepository.getQueryItems(
									module, 50, pageSize + (pageIndex - 1) *
											50);
							break;
						case Download:
							items = app.database.getDownloadedFeedItems("EnclosureLink is not null AND IsDeleted = 0",
									getDownloadIds(), 50, pageSize + (pageIndex - 1) *
											50);
							break;
						default:
							break;
					}
				}
				// Spacers are placed in the new page before it is appended, continuing the pitch
				// of the list already shown.
				if (!app.isPremium)
					insertSpacerItems(items, false, true);
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded())
					return;
				// A null or empty page sets allLoaded so the listener stops loading until
				// RefreshTask clears it. The size test below counts the spacers just inserted
				// along with the rows.
				if (items == null || items.size() == 0) {
					allLoaded = true;
				} else {
					adapter.addItems(items);

					itemCount = adapter.getItemCount();

					// fewer items than a full page means there is nothing more to load
					if (items.size() < 50) {
						allLoaded = true;
					}
				}
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

	}

	/**
	 * Re-reads the items currently shown from the database and copies changes into the existing
	 * objects, so positions stay the same and a single notifyDataSetChanged covers any change.
	 * updateItems starts it when the fragment resumes after a pause.
	 */
	private class UpdateItemsTask extends
			AsyncTask<Void, Void, Void> {
		Hashtable<Long, FeedItem> itemsById;
		List<FeedItem> items;
		boolean changed;

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// reloadFeedItems receives the adapter's list, nulls included. The reloaded items
				// are indexed by id, and shown rows whose compare reports a difference take the
				// new values through applyChange.
				items = app.database.reloadFeedItems(adapter.getItems());
				itemsById = new Hashtable<Long, FeedItem>();
				for (FeedItem item : items)
					itemsById.put(item.getFeedItemId(), item);

				for (int i = 0; i < adapter.getItemCount(); i++) {
					FeedItem item = adapter.getItem(i);
					if (item == null || item.getFeedItemId() == null ||
							(item.getFeedItemId() < 0))
						continue;

					FeedItem reloadedItem = itemsById.get(item.getFeedItemId());
					if (reloadedItem != null && !reloadedItem.compare(item, app)) {
						item.applyChange(reloadedItem);
						changed = true;
					}
				}
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				if (!isAdded())
					return;
				// stop refreshing
				stopRefreshing();

				// set title
				if (!(getParentFragment() instanceof ContainerFragment))
					updateTitle();

				// update adapter
				if (adapter != null && recyclerView.getAdapter() != null && changed) {
					adapter.notifyDataSetChanged();
				}

				// show/hide empty view
				if (adapter.getItemCount() == 1) {
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				} else {
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null)
						recyclerView.setAdapter(adapter);
					recyclerView.setVisibility(View.VISIBLE);
				}
				// applyLayout(false, ...) builds a layout manager only when none is attached;
				// otherwise it just sets the background.
				applyLayout(false, null, false, false);
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}

			updateTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			emptyView.setVisibility(View.GONE);
			startRefreshing();
		}

	}

	/**
	 * Marks the current view read. Feed, Media and FeedGroup modules are marked by module id. For
	 * a FeedQuery module, it runs the first metadata SQL whose module matches this module's Guid.
	 * Any other case marks only the rows loaded in the adapter. Afterwards the list is reloaded
	 * and the unread count updated.
	 */
	private class MarkAllReadTask extends
			AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				if (module != null && (module.getType().equals("Feed") ||
						module.getType().equals("Media") ||
						module.getType().equals("FeedGroup"))) {
					// mark all read by rules
					app.database.markModuleFeedItemsRead(moduleId);
				} else if (module != null && module.getType().equals("FeedQuery")) {
					// mark in db by rules
					for (MetadataModuleFeedSql f : app.metadata.MetadataModuleFeedSqls) {
						for (MetadataModule m : app.metadata.MetadataModules) {
							if (m.Id == f.ModuleId && m.Guid.equals(module.getGuid())) {
								app.database.markFeedItemsReadBySql(f.Query);
								return null;
							}
						}
					}
				} else {
					List<FeedItem> items = adapter.getItems();
					app.database.markFeedItemsRead(items);
				}
			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isAdded())
				return;
			refreshFeeds();
			stopRefreshing();
			mainActivity.updateUnreadCount();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startRefreshing();
		}

	}

}
