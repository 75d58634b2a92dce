/*
 * Shows one level of a module's forum tree as a tappable list. On first activity creation it reads
 * the module id and an optional forum id from its arguments and starts LoadForumTask. That task
 * loads or syncs the forum data in the background, then picks the children of the current forum
 * into a ForumAdapter. Tapping a row either opens the item's URL or swaps in a topic list or a
 * deeper ForumBrowseFragment inside the parent fragment's container, on the back stack. Menu and
 * swipe refresh clear the cached data and run a fresh task, and search submits go to a separate
 * search activity. The loadTask, adapter, forums and forumId fields are shared by the lifecycle
 * callbacks and the task, so a rebuilt view reuses a finished task's result instead of reloading.
 */
package app.forum.topic;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.system.dz.specialspiel.R;

import app.core.common.type.DisplayMode;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.common.FeedTitleFormatter;
import app.common.MenuIconTinter;
import app.core.fragment.forum.ForumTopicListFragment;
import app.core.util.AppLogger;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {

    public MultiSwipeRefreshLayout swipeRefresh;
	public MenuItem searchMenuItem = null;
	public SearchView searchView = null;
	public ApplicationContext app;
	public LoadForumTask loadTask;
	public ObservableListView listView;
	public ForumAdapter adapter;
	public long moduleId;
	public View headerView;
	public ForumModule forumData;
	/**
	 * "-1" marks the top level when no ForumId argument is given. Rows whose parentId equals this
	 * value are listed, and LoadForumTask may overwrite it with a detected root parent id.
	 */
	public String forumId = "-1";
	public ForumItem selectedForum = null;
	public TextView emptyView;
	public com.appyet.data.Module module;
	public List<ForumItem> forums;
	/**
	 * Adapter index of the tapped row, which is the list position minus one because the spacer
	 * header occupies position 0.
	 */
	public int selectedPosition;
	public MainActivity mainActivity;
	/**
	 * Created with the fragment and used only to delay clearing the swipe-refresh indicator in
	 * onRefresh.
	 */
	public final Handler handler = new Handler();
	
	/**
	 * Has no methods; onAttach only checks that the host activity implements it.
	 */
	public interface HeadlineSelectedListener
	{
	}

	/**
	 * Fade-out animations only change how the bar is drawn, so this listener sets it GONE when the
	 * fade ends to keep it hidden afterwards.
	 */
	public class ProgressHideListener implements Animation.AnimationListener{
		public ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override public void onAnimationRepeat(Animation animation) {}
		@Override public void onAnimationStart(Animation animation) {}
	}

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);

		// A host that does not implement the interface fails the cast, which is rethrown with a
		// clearer message so attaching to such an activity fails at once.
		try {
			HeadlineSelectedListener listener = (HeadlineSelectedListener)a;
		} catch (ClassCastException e) {
			throw new ClassCastException(a.toString() + " must implement HeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// The host must be a MainActivity; onUpOrCancelMotionEvent calls its toolbar methods.
		mainActivity = (MainActivity) getActivity();
		app = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			final Bundle bundle = getArguments();
			// If the fragment has no arguments, this throws, the catch below logs it, and every
			// later step in this method is skipped. A missing ModuleId key yields 0.
			moduleId = bundle.getLong("ModuleId");

			module = app.moduleManager.getModule(moduleId);
			forumData = app.forumManager.getForumModule(moduleId);

			// Without ForumId the fragment browses the top level, and a null selectedForum makes
			// updateTitle fall back to the module name.
			if (bundle.containsKey("ForumId")) {
				forumId = bundle.getString("ForumId");
				selectedForum = app.forumManager.getForumItem(moduleId, forumId);
			} else {
				forumId = "-1";
				selectedForum = null;
			}

			final View layout = getView();

			listView = layout.findViewById(R.id.list);

			/* Create headerview to compensate for actionbar */
			headerView = new View(getActivity());
			// The header is the action bar height plus 54 dp, so the first real row starts below
			// the toolbar that overlays the list.
			headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(app, 54)));
			headerView.setMinimumHeight(getActionBarHeight());
			headerView.setClickable(true);
			listView.addHeaderView(headerView);
			// The list stays hidden until a load result decides between showing it and showing the
			// empty view.
			listView.setVisibility(View.GONE);

			/* Set a scroll listener */
			listView.setScrollViewCallbacks(this);
			emptyView = layout.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);

			/* Set empty text color based on dark/light theme */
			if (app.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					// Subtracting one skips the header, so tapping the first forum row (position
					// 1) opens adapter index 0.
					selectedPosition = position - 1;
					openItem(selectedPosition);
				}
			});

			// A non-null task means this fragment instance already loaded once and is only
			// rebuilding its view. A still-running task is left alone; its onPostExecute later
			// sets the adapter on the listView field reassigned above.
			if (loadTask != null) {
				/* Load task was already started. Show its result if it has finished */
				if (loadTask.getStatus() == AsyncTask.Status.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						// A finished task leaves adapter null only if it failed before building
						// one, so the empty view is shown.
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				/* Load task was not started yet. Start task */
				loadTask = new LoadForumTask();
				loadTask.execute();
			}

			setUserVisibleHint(true);
		} catch (Exception ex) {
			AppLogger.logError(ex);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_browse_option_menu, menu);

		try {
			final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
			searchMenuItem = menu.findItem(R.id.menu_search);

			if (app.searchConfig.getSearchMode() == 1) {
				searchMenuItem.setVisible(true);
			}

			// The search entry follows the forum config. On the first menu build forumData may not
			// be loaded yet, which is why LoadForumTask invalidates the menu when it finishes.
			if (forumData.isTopicSearchable() || forumData.isSearchable()) {
				searchMenuItem.setVisible(true);

				searchView = (SearchView) searchMenuItem.getActionView();

				setupSearchView();
			} else {
				searchMenuItem.setVisible(false);
			}



			/* Adjust menu icon color based on theme */
			if (ColorUtils.getContrastColor(app.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(app, refreshItem, R.color.white);
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(app, searchMenuItem, R.color.white);
			} else {
				refreshItem.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(app, refreshItem, R.color.grey600);
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(app, searchMenuItem, R.color.grey600);
			}

		} catch (Exception ex) {
			AppLogger.logError(ex);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated without a parent, so any layout params on its root element are
		// not applied.
		return inflater.inflate(R.layout.forum_browse, null);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == R.id.menu_refresh) {
			// A new load starts only when none exists or the last one finished, so two loads never
			// overlap, and a running load keeps the items it lists.
			if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
				/* Delete cache and repopulate forum data */
				app.forumManager.deleteForumCache(moduleId);
				app.forumManager.deleteForumTopics(moduleId);
				// Nulling the in-memory items makes doInBackground's empty check true, so the new
				// task reloads the data instead of reusing the old list.
				forumData.items = null;

				loadTask = new LoadForumTask();
				loadTask.execute();
			}
		}

		// The super result is returned even for refresh, so the selection is not reported as
		// consumed here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {


		super.onPrepareOptionsMenu(menu);

	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			setMenuVisibility(true);

			updateTitle();

			// The activity's app_bar_search view acts as a shortcut that expands the search menu
			// item, and it is shown only in search mode 2.
			final TextView searchTextView = getActivity().findViewById(R.id.app_bar_search);
			searchTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					/* Expand searchview */
					searchMenuItem.expandActionView();
				}
			});
			if (app.searchConfig.getSearchMode() == 2) {
				searchTextView.setVisibility(View.VISIBLE);
			} else {
				searchTextView.setVisibility(View.GONE);
			}
		} catch (Exception ex) {
			AppLogger.logError(ex);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeRefresh = view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
		// Both the list and the empty view start the swipe gesture, so the user can refresh even
		// when nothing is listed.
		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

		/* Offset Swipe To Refresh progress bar */
		Resources r = getResources();
		int mSwipeProgressBarStartMargin = r.getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int mSwipeProgressBarEndMargin = r.getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		// The spinner is pushed down by the action bar height plus 50 dp, then by the start and
		// end margins, so it appears below the overlaid toolbar.
		final int mSwipeProgressBarTopMargin = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0F);
		swipeRefresh.setProgressViewOffset(false, mSwipeProgressBarTopMargin + mSwipeProgressBarStartMargin, mSwipeProgressBarTopMargin + mSwipeProgressBarEndMargin);

		// Set swipe to refresh color based on dark/light theme
		if (app.themeManager.isDarkTheme()) {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		} else {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}

	/**
	 * Picks the screen for a forum id. A non-root forum with no children opens its topics, and so
	 * does the forum already being browsed (the selectedForum row at the top of the list).
	 * Otherwise, meaning a root forum or one that has children, it opens another browse level. For
	 * example, a non-root forum "12" with some item whose parentId is "12" opens a
	 * ForumBrowseFragment with ForumId "12".
	 */
	public void openForumFragment(Long moduleId, String forumId, String currentForumId) {
		ForumModule forumModule = app.forumManager.getForumModule(moduleId);
		ForumItem forumItem = app.forumManager.getForumItem(moduleId, forumId);
		// An id unknown to the forum manager does nothing.
		if (forumItem == null)
			return;

		boolean isParent = false;

		if (!forumItem.isRoot) {
			for (ForumItem item : forumModule.items) {
				if (item.parentId.equals(forumId)) {
					isParent = true;
					break;
				}
			}
		}


		if ((!forumItem.isRoot && !isParent) || forumId.equals(currentForumId)) {
			// Create fragment and give it an argument for the selected forum
			final Fragment forumTopicListFragment = new ForumTopicListFragment();
			final Bundle args = new Bundle();
			args.putString("ARG_FORUM_ID", forumId);
			args.putLong("ARG_MODULE_ID", moduleId);

			// The topic list reads ARG_-prefixed keys, while a nested browse fragment reads
			// ForumId and ModuleId in onActivityCreated; each branch must use its target's keys.
			args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);

			forumTopicListFragment.setArguments(args);

			// This fragment must be a child of a parent fragment whose view holds
			// forum_browse_root_frame, since both branches replace that frame through the parent's
			// child manager.
			final FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();

			// Replace whatever is in the fragment_container view with this fragment,
			// and add the transaction to the backstack so the user can navigate back
			transaction.replace(R.id.forum_browse_root_frame, forumTopicListFragment, "ForumTopicFragment");
			transaction.addToBackStack("ForumTopicFragment");
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();
		} else {
			// Create fragment and give it an argument for the selected forum
			final Fragment forumBrowseFragment = new ForumBrowseFragment();
			final Bundle args = new Bundle();
			args.putString("ForumId", forumId);
			args.putLong("ModuleId", moduleId);
			forumBrowseFragment.setArguments(args);

			final FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();

			// Replace whatever is in the fragment_container view with this fragment,
			// and add the transaction to the backstack so the user can navigate back
			transaction.replace(R.id.forum_browse_root_frame, forumBrowseFragment, "ForumBrowseFragment");
			transaction.addToBackStack("ForumBrowseFragment");
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.commit();
		}
	}

	/* Open selected item */
	public final void openItem(int position) {
		// Takes an adapter index, not a list position. An item with a non-empty, valid URL is
		// opened as a link; any other item is treated as a forum and navigated into.
		final ForumItem item = adapter.getItem(position);

		try {
			if (item.url != null && item.url.length() > 0 && URLUtil.isValidUrl(item.url)) {
				app.openUrl(item.url);
			} else {
				openForumFragment(moduleId, item.forumId, forumId);
			}
		} catch (Exception ex) {
			AppLogger.logError(ex);
		}
	}


	/**
	 * Resolves actionBarSize from the activity's theme. getDimensionPixelSize falls back to -1
	 * when the attribute doesn't resolve, and callers add the result into offsets unchanged.
	 * recycle returns the TypedArray to the framework for reuse.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int[] attribute = new int[] { R.attr.actionBarSize };
		TypedArray styledAttributes = getActivity().obtainStyledAttributes(tv.data, attribute);
		int actionBarHeight = styledAttributes.getDimensionPixelSize(0, -1);
		styledAttributes.recycle();
		return actionBarHeight;
	}


	public void updateTitle() {
		try {
			SpannableString titleColored = null;
			if (selectedForum == null) {
				titleColored = new SpannableString(FeedTitleFormatter.format(app, this.module.getName()));
			} else {
				titleColored = new SpannableString(FeedTitleFormatter.format(app, this.selectedForum.title));
			}
			// The title is colored with the foreground color derived from the action bar
			// background, spanning the whole text.
			titleColored.setSpan(new ForegroundColorSpan(ColorUtils.getForegroundColor(Color.parseColor(app.themeManager.getTheme().ActionBarBgColor))), 0, titleColored.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(titleColored);
		} catch (Exception ex) {
			// Exceptions without a message are dropped without logging.
			if (ex.getMessage() != null) {
				AppLogger.logError(ex);
			}
		}
	}

	/* Setup Searchview */
	public final void setupSearchView() {
		try {
			// Setup textalign and textdirection for searchview
			searchView.setTextAlignment(android.view.View.TEXT_ALIGNMENT_VIEW_START);
			// Text direction follows the locale, and start alignment then places the query on the
			// correct side for right-to-left languages.
			searchView.setTextDirection(android.view.View.TEXT_DIRECTION_LOCALE);

			// Setup search hint
			searchView.setIconifiedByDefault(true);

			searchView.setQueryHint(getString(R.string.search));
			// The host activity's searchable configuration is attached to the SearchView; if the
			// search service is unavailable, this step is skipped.
			SearchManager searchManager = (SearchManager)app.getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				ComponentName cName = getActivity().getComponentName();
				SearchableInfo searchableInfo = searchManager.getSearchableInfo(cName);
				searchView.setSearchableInfo(searchableInfo);
			}

			// Setup OnQueryTextListener and OnCloseListener
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);

		} catch (Exception ex) {

			AppLogger.logError(ex);
		}

	}

	/**
	 * Runs one load: onPreExecute shows the spinner, doInBackground fetches data into forumData,
	 * and onPostExecute builds the adapter and fades the spinner.
	 */
	public class LoadForumTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		public Boolean doInBackground(Void... param) {
			try {
				// With items already in memory, nothing is fetched and the task returns true, so
				// onPostExecute just rebuilds the list from the existing items.
				if (forumData.items == null || forumData.items.size() == 0) {
					app.forumManager.loadForumModule(moduleId);

                    // A network sync runs only when syncedAt is null and the manager does not
                    // report itself synced. saveForumModule runs whenever syncedAt is null, and
                    // loadForumItems runs after either path.
                    if (forumData.syncedAt == null) {
                        if (!app.forumManager.isSynced()) {
                            // Get forum feed url + params
                            String url = app.forumApi.buildForumUrl(forumData);
                            String params = app.forumApi.buildForumParams(forumData);
                            app.forumManager.syncForums(url, params);

                        }
                        app.forumManager.saveForumModule(moduleId);
                    }
                    app.forumManager.loadForumItems(moduleId);
				}
			} catch (Exception ex) {
				AppLogger.logError(ex);
				// Any failure returns false, which makes onPostExecute show the empty view and an
				// error toast.
				return false;
			}

			return true;
		}

		@Override
		public void onProgressUpdate(Void... param) {
		}

		@Override
		public void onPostExecute(final Boolean result) {
			if (result != null && result) {
				try {
					if (forums == null) {
						forums = new ArrayList<>();
					} else {
						forums.clear();
					}

					// A non-root selected forum heads its own child list, so tapping it hits
					// openForumFragment's current-forum case and opens its topics.
					if (selectedForum != null && !selectedForum.isRoot) {
						forums.add(selectedForum);
					}

					for (ForumItem forum : forumData.items) {
						if (forum.parentId.equals(forumId)) {
							forums.add(forum);
						}
					}

					// Fallback for a top level with no "-1" children. It takes the first item
					// whose parentId matches no item's forumId, treats that parentId as the root
					// id, and lists that root's children. For example, with A (parent "0") and B
					// (parent "A"), "0" matches no forumId, so forumId becomes "0" and A is
					// listed.
					if (forumId.equals("-1") && forumData.items.size() > 0 && forums.size() == 0) {
						for (ForumItem forum : forumData.items) {
							boolean isParent = false;
							for (ForumItem otherForum : forumData.items) {
								if (forum.parentId.equals(otherForum.forumId)) {
									isParent = true;
									break;
								}
							}

							if (!isParent) {
								forumId = forum.parentId;
								for (ForumItem otherForum : forumData.items) {
									if (otherForum.parentId.equals(forumId)) {
										forums.add(otherForum);
									}
								}

								break;
							}
						}
					}

					// The adapter wraps the forums list object itself, which the next run clears
					// and refills before building a new adapter.
					adapter = new ForumAdapter(app, R.layout.forum_browse, forums, R.layout.forum_browse_item);
					listView.setAdapter(adapter);

					// Exactly one of the list and the empty view is visible after a load.
					if (adapter == null || adapter.getCount() == 0) {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					}
				} catch (Exception ex) {
					// Errors while building the list are shown like a failed load: empty view plus
					// an error toast, without logging.
					emptyView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();

				}
			} else {
				emptyView.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
			}

			// The spinner fades on every outcome, success or failure.
			fadeOutProgressBar();

			// The search entry follows the forum's config, which this task loads after the menu was built.
			if (isAdded()) {
				getActivity().invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Holds a row's icon and title views in the row's tag, so recycled rows skip findViewById.
	 */
	public class ViewHolder {
		public ImageView icon;
		public TextView title;
	}

	/**
	 * Backs the browse list: items is the same list given to ArrayAdapter, and layoutRes is the
	 * row layout inflated in getView.
	 */
	public class ForumAdapter extends ArrayAdapter<ForumItem> {
		public ApplicationContext app;
		public List<ForumItem> items;
		public LayoutInflater inflater;
		public int layoutRes;

		public ForumAdapter(final Context context, final int textViewResourceId, final List<ForumItem> items, int layoutRes) {
			super(context, textViewResourceId, items);

			app = (ApplicationContext) context.getApplicationContext();
			this.items = items;
			this.layoutRes = layoutRes;
			inflater = (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View view = convertView;
			try {
				// Set view to listview item style
				ViewHolder viewHolder;
				// A null convertView means a new row must be inflated; otherwise the recycled
				// row's holder is reused.
				if (view == null) {
					view = inflater.inflate(layoutRes, null, false);
					viewHolder = new ViewHolder();
					viewHolder.icon = view.findViewById(R.id.icon);
					viewHolder.title = view.findViewById(R.id.title);
					view.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) view.getTag();
				}

				ForumItem item = items.get(position);

				viewHolder.title.setText(item.title);

				if (app.themeManager.isDarkTheme()) {
					// Rows use the footer color only when the module is both browsable and
					// searchable and the item is not special; every other case uses the title
					// color. The icon is tinted to match the text.
					if (forumData.isBrowsable() && forumData.isSearchable() && !item.isSpecial) {
						viewHolder.title.setTextColor(app.getResources().getColor(R.color.theme_dark_footer));
						viewHolder.icon.setColorFilter(app.getResources().getColor(R.color.theme_dark_footer));
					} else {
						viewHolder.title.setTextColor(app.getResources().getColor(R.color.theme_dark_title));
						viewHolder.icon.setColorFilter(app.getResources().getColor(R.color.theme_dark_title));
					}
				} else {
					if (forumData.isBrowsable() && forumData.isSearchable() && !item.isSpecial) {
						viewHolder.title.setTextColor(app.getResources().getColor(R.color.theme_light_footer));
						viewHolder.icon.setColorFilter(app.getResources().getColor(R.color.theme_light_footer));
					} else {
						viewHolder.title.setTextColor(app.getResources().getColor(R.color.theme_light_title));
						viewHolder.icon.setColorFilter(app.getResources().getColor(R.color.theme_light_title));
					}
				}
			} catch (Exception ex) {
				AppLogger.logError(ex);
			}

			return view;
		}
	}

	/**
	 * Once the view is gone, getView() is null and the resulting exception is caught and logged.
	 */
	public final void showProgress() {
		try {
			final View progress = getView().findViewById(R.id.progress);
			progress.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			AppLogger.logError(ex);
		}
	}

	public final void fadeOutProgressBar() {
		try {
			// The task can finish after the view is destroyed; the fade is then skipped.
			if (getView() != null) {
				final ProgressBar progress = getView().findViewById(R.id.progress);

				// Create animation
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				anim.setAnimationListener(new ProgressHideListener(progress));

				// Start animation on the progressBar
				progress.startAnimation(anim);
			}
		} catch (Exception ex) {
			AppLogger.logError(ex);
		}

	}

	@Override
	public boolean onQueryTextChange(String queryText) {

		// Typing triggers nothing; search runs only on submit.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String searchQuery) {
		// The module id and query are passed as extras, and the expanded search item is collapsed
		// after launching.
		final Intent intent = new Intent(app, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", searchQuery);

		app.startActivity(intent);

		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}

		return true;
	}

	@Override
	public boolean onClose() {
		// Returning false lets the SearchView clear its text and collapse as usual.
		return false;
	}
	
	@Override
    public void onRefresh() {
        // The indicator is cleared after one second whatever the load does, since LoadForumTask
        // never touches swipeRefresh.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
				swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        try {
            // Unlike the menu refresh, swipe refresh reloads only when a previous task exists and
            // has finished. A running load keeps the items it lists.
            if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                /* Delete cache and repopulate forum data */
                app.forumManager.deleteForumCache(moduleId);
                app.forumManager.deleteForumTopics(moduleId);
                forumData.items = null;

                loadTask = new LoadForumTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            AppLogger.logError(ex);
        }
    }
	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// Scroll state UP hides the toolbar and banner, and DOWN shows them. The current toolbar
		// state is checked first, so repeated gestures in one direction cause no extra calls.
		if (scrollState == ScrollState.UP) {
			if (mainActivity.isToolbarShown()) {
				mainActivity.hideToolbar(null);
				app.bannerController.hide();
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (!mainActivity.isToolbarShown()) {
				mainActivity.showToolbar(null);
				app.bannerController.show();
			}
		}
	}
}
