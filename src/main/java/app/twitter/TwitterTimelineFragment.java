/*
 * Shows one configured module's tweet timeline through the Twitter Kit tweet UI. onCreate captures
 * the activity, the application context and a tweet action callback. onViewCreated then looks up
 * the module from the "ModuleId" argument, colours the action bar title, loads the module's
 * Twitter metadata, wires the views and starts TimelineLoadTask. That task initializes the library
 * off the main thread, builds an adapter for one of four timeline types, and on the main thread
 * attaches the adapter or shows an error toast. Menu refresh and pull-to-refresh reload the
 * adapter and swap the list and empty views on the outcome, while scroll gestures hide or show the
 * toolbar and banner together.
 */
package app.twitter;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleTwitter;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.system.dz.specialspiel.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.CollectionTimeline;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;
import com.twitter.sdk.android.tweetui.TwitterListTimeline;
import com.twitter.sdk.android.tweetui.UserTimeline;

import app.feeditem.ContainerFragment;
import app.core.util.AppLogger;
import app.core.util.ColorUtils;
import app.core.util.DimensionUtils;
import app.common.FeedTitleFormatter;

public class TwitterTimelineFragment extends Fragment implements ObservableScrollViewCallbacks {

	public MainActivity mainActivity;
	public ApplicationContext appContext;
	public long moduleId;
	public Module module;
	public ProgressBar progressBar;
	public TextView emptyView;
	public ObservableListView listView;
	public TweetTimelineListAdapter adapter;
	public MetadataModuleTwitter twitterMetadata;
	public Callback<Tweet> tweetCallback;


	/**
	 * Reads the actionBarSize attribute from the activity theme and returns it in pixels, or -1
	 * when the theme does not define it; the array is recycled before returning.
	 */
	public int getActionBarSize() {
		TypedValue typedValue = new TypedValue();
		int[] attrs = new int[] { R.attr.actionBarSize };
		TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, attrs);
		int actionBarSize = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarSize;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both side panels are hidden while the timeline is shown; when the parent is not a
		// ContainerFragment the activity is also switched to standalone mode.
		mainActivity.setPrimaryPanelVisibility(View.GONE);
		mainActivity.setSecondaryPanelVisibility(View.GONE);

		if (!(getParentFragment() instanceof ContainerFragment)) {
			mainActivity.setupStandaloneMode();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host activity must be a MainActivity, otherwise this cast throws.
		mainActivity = (MainActivity) getActivity();
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		
		// Passed to every adapter built in TimelineLoadTask as its action callback; a failed tweet
		// action replaces the list with the empty view, and a success restores the list.
		tweetCallback = new Callback<Tweet>() {
			@Override
			public void failure(TwitterException exception) {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}

			@Override
			public void success(Result<Tweet> result) {
				listView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
			
		};

		// Without this call onCreateOptionsMenu is never invoked and the refresh item does not
		// appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.twitter_option_menu, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.twitter, null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The adapter is null until TimelineLoadTask finishes, and it stays null if building it
	    // failed, so refresh is ignored in those cases; the item is still handed to super in every
	    // case.
	    if (item.getItemId() == R.id.menu_refresh && adapter != null) {
	    	adapter.refresh(new Callback<TimelineResult<Tweet>>() {
	    		
	    		@Override
	    		public void failure(TwitterException exception) {
	    			listView.setVisibility(View.GONE);
	    			emptyView.setVisibility(View.VISIBLE);
	    		}
	    		
	    		@Override
	    		public void success(Result<TimelineResult<Tweet>> result) {
	    			listView.setVisibility(View.VISIBLE);
	    			emptyView.setVisibility(View.GONE);
	    		}
	    	});
	    }
    	return super.onOptionsItemSelected(item);
	}

	/**
	 * Required by ObservableScrollViewCallbacks; only the up or cancel event is acted on here.
	 */
	@Override
	public void onDownMotionEvent() {
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		// Each branch acts only on a change of state, so repeated scrolls in one direction do
		// nothing; any state other than UP or DOWN leaves the toolbar and banner as they are.
		if (scrollState == ScrollState.UP) {
			if (mainActivity.isToolbarShown()) {
				mainActivity.hideToolbar(null);
				appContext.bannerController.hide();
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (!mainActivity.isToolbarShown()) {
				mainActivity.showToolbar(null);
				appContext.bannerController.show();
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Any exception below is logged and skips the rest of the setup, including the load task;
		// for instance, if getModule yields null, getName() throws before any view is wired.
		try {
			// Get module and set its name as title
			Bundle bundle = getArguments();
			// A missing "ModuleId" argument reads as 0.
			moduleId = bundle.getLong("ModuleId");
			module = appContext.moduleManager.getModule(moduleId);
			
			androidx.appcompat.app.ActionBar actionBar = mainActivity.getSupportActionBar();
			SpannableString ts = new SpannableString(FeedTitleFormatter.format(appContext, module.getName()));
			// The title colour is what ColorUtils picks for the theme's action bar background;
			// parseColor throws on a malformed colour string, which the catch below handles.
			ts.setSpan(new ForegroundColorSpan(ColorUtils.getForegroundColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor))),
					0, ts.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(ts);

			// Twitter data
			twitterMetadata = appContext.metadataRepository.getTwitterMetadata(module.getGuid());

			// Views

            final MultiSwipeRefreshLayout swipeRefresh = getView().findViewById(R.id.swipe_container);
            
			// These views must be found before the load task starts, because execute() calls
			// onPreExecute on this thread at once and that method uses progressBar.
			progressBar = getView().findViewById(R.id.progress);
			emptyView = getView().findViewById(R.id.empty);

			listView = getView().findViewById(android.R.id.list);
			listView.setScrollViewCallbacks(this);
			listView.setVerticalFadingEdgeEnabled(false);

			// load Adapter
			new TimelineLoadTask().execute();

			// top padding listview
			View headerSpaceView = new View(getActivity());
			// The spacer is the action bar height plus 2 dp, so the first tweet starts below the
			// overlaid toolbar; with a 168 px bar, for example, it is 168 px plus the pixel size
			// of 2 dp.
			headerSpaceView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarSize() + DimensionUtils.dpToPx(appContext, 2.0F)));
			headerSpaceView.setMinimumHeight(getActionBarSize());
			headerSpaceView.setClickable(true);
			// As a header the spacer takes list position 0, so item click positions are one higher
			// than adapter positions. onPostExecute always runs after this method returns, so the
			// header is in place before the adapter is set.
			listView.addHeaderView(headerSpaceView);

			// listview
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Toast.makeText(getActivity(), "Click", Toast.LENGTH_LONG).show();
				}
			});
			
	        // pull to refresh
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                	// With no adapter yet there is nothing to reload, so the spinner is stopped
                	// straight away.
                	if (adapter == null) {
                		swipeRefresh.setRefreshing(false);
                		return;
                	}
                	swipeRefresh.setRefreshing(true);
                	// Whichever way the reload ends, the spinner is stopped and one of the list or
                	// empty views is made visible.
                	adapter.refresh(new Callback<TimelineResult<Tweet>>() {
			    		
			    		@Override
			    		public void failure(TwitterException exception) {
			    			swipeRefresh.setRefreshing(false);
			    			listView.setVisibility(View.GONE);
			    			emptyView.setVisibility(View.VISIBLE);
			    		}
			    		
			    		@Override
			    		public void success(Result<TimelineResult<Tweet>> result) {
			    			swipeRefresh.setRefreshing(false);
			    			listView.setVisibility(View.VISIBLE);
			    			emptyView.setVisibility(View.GONE);
			    		}
			    	});
                }
            });
	
            // set colors
            swipeRefresh.setColorSchemeResources(
                    android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            int swipeRefreshOffsetStart = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
            int swipeRefreshOffsetEnd = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
            int actionBarSize = getActionBarSize();
            // Both offsets are moved down by the action bar height so the spinner appears below
            // the toolbar; with a start margin of 16 px and a 168 px bar it starts at 184 px.
            swipeRefresh.setProgressViewOffset(false, swipeRefreshOffsetStart + actionBarSize, swipeRefreshOffsetEnd + actionBarSize);
            // The list and the empty view are both registered because the refresh callbacks swap
            // one for the other.
            swipeRefresh.setSwipeableChildren(android.R.id.list, R.id.empty);
            
		} catch (Exception ex) {
			AppLogger.logException(ex);
		}
	}

	/**
	 * An inner class that reads and writes the fragment's fields. doInBackground assigns adapter
	 * off the main thread, and onPostExecute reads it back on the main thread.
	 */
	public class TimelineLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... params) {
			try {
				
				@SuppressWarnings("deprecation")
				TwitterAuthConfig authConfig = new TwitterAuthConfig(twitterMetadata.ConsumerKey, twitterMetadata.ConsumerSecret);
				// The library is initialized again on every load, before any timeline is built.
				Twitter.initialize(new TwitterConfig.Builder(appContext)
		        .logger(new DefaultLogger(Log.ERROR))
		        .twitterAuthConfig(authConfig)
		        .debug(false)
		        .build());
				
				// TimelineType is compared exactly and case-sensitively. An unknown type leaves
				// adapter null, and a null type throws into the catch below; both end in the error
				// toast. In each of the four branches the dark or light tweet style follows the
				// app theme.
				if (twitterMetadata.TimelineType.equals("User")) {
					// The screen name comes from TimelineTypeValue1, and each request asks for at
					// most 200 tweets.
					UserTimeline userTimeline = new UserTimeline.Builder().screenName(twitterMetadata.TimelineTypeValue1).maxItemsPerRequest(200).build();
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(userTimeline).setViewStyle(com.twitter.sdk.android.R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
					} else {
						adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(userTimeline).setViewStyle(com.twitter.sdk.android.R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
					}
				}

				else if (twitterMetadata.TimelineType.equals("Search")) {
					// TimelineTypeValue1 is used as the search query.
					SearchTimeline searchTimeline = new SearchTimeline.Builder().query(twitterMetadata.TimelineTypeValue1).build();
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(searchTimeline).setViewStyle(com.twitter.sdk.android.R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
					} else {
						adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(searchTimeline).setViewStyle(com.twitter.sdk.android.R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
					}
				}

				else if (twitterMetadata.TimelineType.equals("Collection")) {
					// TimelineTypeValue1 must be a numeric collection id; otherwise parseLong
					// throws, adapter stays null and the error toast is shown.
					CollectionTimeline collectionTimeline = new CollectionTimeline.Builder().id(Long.parseLong(twitterMetadata.TimelineTypeValue1)).build();
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(collectionTimeline).setViewStyle(com.twitter.sdk.android.R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
					} else {
						adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(collectionTimeline).setViewStyle(com.twitter.sdk.android.R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
					}
				}

				else if (twitterMetadata.TimelineType.equals("List")) {
					// The list slug comes from TimelineTypeValue2 and the owner's screen name from
					// TimelineTypeValue1.
					TwitterListTimeline twitterListTimeline = new TwitterListTimeline.Builder().slugWithOwnerScreenName(twitterMetadata.TimelineTypeValue2, twitterMetadata.TimelineTypeValue1).build();
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(twitterListTimeline).setViewStyle(com.twitter.sdk.android.R.style.tw__TweetDarkStyle).setOnActionCallback(tweetCallback).build();
					} else {
						adapter = new TweetTimelineListAdapter.Builder(getActivity()).setTimeline(twitterListTimeline).setViewStyle(com.twitter.sdk.android.R.style.tw__TweetLightStyle).setOnActionCallback(tweetCallback).build();
					}
				}

			} catch (Exception ex) {
				AppLogger.logException(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			try {
				
				// If the fragment was removed while loading, its views are left untouched.
				if (!isAdded())
					return;
				
				// A null adapter means no branch matched or building the adapter threw.
				if (adapter != null) {
					listView.setAdapter(adapter);
				} else {
					Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
				}

				// The progress bar is hidden whether or not an adapter was attached.
				progressBar.setVisibility(View.GONE);

			} catch (Exception ex) {
				AppLogger.logException(ex);
			}
		}

		@Override
		public void onPreExecute() {
			// Runs on the thread that called execute(), before doInBackground starts.
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}
}
