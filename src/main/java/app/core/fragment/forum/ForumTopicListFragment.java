/*
 * Shows a paged list of forum topics for one forum module, with the fetch chosen by the display
 * mode passed in the arguments; in Subscribed mode the user's subscribed forums appear as rows
 * above the first page of topics. onCreate and onViewCreated obtain the application context and
 * set up pull-to-refresh. onActivityCreated then reads the arguments, builds the list with its
 * spacer header and loading footer, and starts a LoadTopicsTask unless one already exists. Each
 * task fetches one page off the main thread, and its onPostExecute turns the TopicRecord results
 * into TopicItem rows appended to TopicAdapter; scrolling to the end of the list starts the next
 * task. The fields page, hasMore, loading, loadTask and adapter carry the paging state between
 * tasks, and pull-to-refresh, the refresh menu item and a new-topic result reset them to reload
 * from the first page.
 */
package app.core.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableListView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.system.dz.specialspiel.R;

import app.core.api.ForumRepository;
import app.core.api.ForumRepository.ForumPage;
import app.core.api.ForumRepository.SubscribeResult;
import app.core.common.type.DisplayMode;
import app.model.types.ScreenType;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicItem;
import app.core.data.forum.TopicItem.ItemType;
import app.core.data.forum.TopicRecord;
import app.core.support.ColorShader;
import app.common.MenuIconTinter;
import app.core.util.AppLogger;
import app.core.util.ColorUtils;
import app.core.util.DateFormatter;
import app.core.util.DimensionUtils;
import app.forum.topic.ForumBrowseFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicListFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs the
     * fragment. Only onRefresh uses it, to stop the swipe spinner one second after a pull.
     */
    public final Handler handler = new Handler();
    public SearchView searchView;
    public MenuItem searchMenuItem = null;
    /**
     * Assigned in onAttach by casting the host activity; openTopicItem reports each tapped topic
     * here as module, forum and topic ids.
     */
    public ForumSelectionListener listener;
    public long moduleId;
    public ForumModule forumModule;
    /**
     * Stays null until the first successful LoadTopicsTask.onPostExecute creates it, and is then
     * reused for every later page, including after the fragment's view is rebuilt. Refreshes clear
     * it rather than replace it.
     */
    public TopicAdapter adapter;
    /**
     * Set only when the arguments contain ARG_FORUM_ID. Browse mode passes it to every getTopics
     * call, and the new-topic intents pass it as ARG_FORUM_ID.
     */
    public String forumId;
    public ObservableListView listView;
    public View footerView;
    public View headerView;
    /**
     * Equals 1 when onActivityCreated adds the spacer header view, otherwise 0. ListView positions
     * count the header, so every click and context-menu position has this subtracted to get an
     * adapter index. Example: with the header, a tap on the first topic gives position 1 and
     * adapter index 0.
     */
    public int headerOffset;
    public TextView emptyView;
    /**
     * Stays true until a page returns fewer than pageSize topics or a StartedBy/RepliedBy load
     * runs. While true, onScroll may start another page, and onActivityCreated adds the loading
     * footer.
     */
    public boolean hasMore = true;
    /**
     * Set when a load starts and cleared when a page is added or fails to load. It keeps onScroll
     * from starting another load.
     */
    public boolean loading = false;
    /**
     * The most recently started load, or null before the first one. An AsyncTask runs once, so
     * each load creates a new instance. onScroll needs an existing FINISHED task, while refresh
     * also accepts null.
     */
    public LoadTopicsTask loadTask;
    /**
     * Index of the last page appended, with -1 meaning none yet. doInBackground requests page + 1,
     * and only a successful onPostExecute increments it, so a failed page is requested again.
     * Example: after the first page it is 0, and the next task asks for page 1.
     */
    public int page = -1;
    /**
     * Sent as the page size to every paged fetch. A returned page with fewer topics than this ends
     * paging in onPostExecute.
     */
    public int pageSize = 20;
    /**
     * userName, userId and searchQuery come from the arguments. The Participated, StartedBy and
     * RepliedBy fetches use the user pair, and the Search fetch uses the query.
     */
    public String userName;
    public String userId;
    public String searchQuery;
    public MainActivity mainActivity;
    public ApplicationContext appContext;
    public MultiSwipeRefreshLayout swipeRefresh;
    /**
     * Read from ARG_DISPLAY_MODE. It selects the fetch in doInBackground, shows or hides the
     * new-thread item, and in Subscribed mode makes refresh clear the cached subscribed topics
     * first.
     */
    public DisplayMode displayMode;
    public FloatingActionButton fab;
    /**
     * Starts false and is set in onCreateOptionsMenu to displayMode == Browse. onActivityCreated,
     * onCreateOptionsMenu and onUpOrCancelMotionEvent show or hide the fab from it.
     */
    public boolean browseMode = false;

    public ForumTopicListFragment() {
    }

    /**
     * Resolves the actionBarSize attribute from the activity's theme in pixels and returns -1 when
     * the attribute is not defined. The header height and the swipe spinner offset are both built
     * on it.
     */
    public int getActionBarHeight() {
        final TypedValue tv = new TypedValue();
        final int[] attr = new int[]{R.attr.actionBarSize};
        final TypedArray array = this.getActivity().obtainStyledAttributes(tv.data, attr);
        final int defaultHeight = -1;
        final int actionBarHeight = array.getDimensionPixelSize(0, defaultHeight);
        // The TypedArray must be recycled after reading, since obtainStyledAttributes hands out
        // shared instances.
        array.recycle();
        return actionBarHeight;
    }

    /**
     * Maps an adapter index to the row view currently on screen. It adds headerOffset to get the
     * list position, returns null outside the visible range, and otherwise subtracts the first
     * visible position. Example: headerOffset 1, index 4 and first visible position 3 give child
     * index 2.
     */
    public final View getChildViewAt(final int position) {
        try {
            final int firstChildPosition = listView.getFirstVisiblePosition();
            final int lastChildPosition = listView.getLastVisiblePosition();
            // ListView keeps children only for visible rows, so a position outside first..last has
            // no view to return.
            if (position + headerOffset < firstChildPosition || position + headerOffset > lastChildPosition) {
                return null;
            }
            return listView.getChildAt(position + headerOffset - firstChildPosition);
        } catch (final Exception ex) {
            AppLogger.logException(ex);
        }
        return null;
    }

    /**
     * Fades the progress bar out and relies on ProgressHideListener to set it GONE once the
     * animation ends. Nothing happens when the fragment has no view, for example when a task
     * finishes after the view was destroyed.
     */
    public final void hideProgress() {
        try {
            if (this.getView() != null) {
                final ProgressBar progress = this.getView().findViewById(R.id.progress);
                final Animation anim = AnimationUtils.loadAnimation(this.getActivity(), R.anim.fade_out_fast);
                // A view animation does not change visibility by itself, so without this listener
                // the bar would reappear after the fade.
                anim.setAnimationListener(new ProgressHideListener(progress));
                progress.startAnimation(anim);
            }
        } catch (final Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * Resolves the module and the chosen forum from forumManager, then replaces the parent
     * fragment's child container with either a new topic list or a ForumBrowseFragment. An unknown
     * forum id does nothing, and lookup failures are logged without navigating.
     */
    public void navigateToForum(final Long moduleId, final String subForumId, final String rootForumId) {
        try {
            final ForumModule module = appContext.forumManager.getForumModule(moduleId);
            final ForumItem selected = appContext.forumManager.getForumItem(moduleId, subForumId);
            if (selected != null) {
                boolean isParent = false;
                // Root forums skip the child scan. isParent becomes true when any forum in the
                // module names subForumId as its parent.
                if (!selected.isRoot) {
                    for (final ForumItem fi : module.items) {
                        if (fi.parentId.equals(subForumId)) { //direct sub node
                            isParent = true;
                            break;
                        }
                    }
                }
                // A forum opens as a topic list when it is not sub-only and has no direct child
                // forums, or when rootForumId equals subForumId.
                // Otherwise it opens in ForumBrowseFragment, whose argument keys are "ForumId" and
                // "ModuleId", not the ARG_ keys.
                if ((!selected.isRoot && isParent == false) || subForumId.equals(rootForumId)) {
                    final Bundle bundle = new Bundle();
                    bundle.putString("ARG_FORUM_ID", subForumId);
                    bundle.putLong("ARG_MODULE_ID", moduleId);
                    // The new list always opens in Browse mode and carries no user or search
                    // arguments, so only forumId and moduleId drive its fetch.
                    bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                    final ForumTopicListFragment fragment = new ForumTopicListFragment();
                    fragment.setArguments(bundle);
                    // Both branches commit to the parent fragment's child manager and add to the
                    // back stack, so Back pops to this list. When the list has no parent fragment
                    // this throws, and the exception is logged.
                    final FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                    transaction.addToBackStack("ForumTopicFragment");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                } else {
                    final ForumBrowseFragment fragment = new ForumBrowseFragment();
                    final Bundle bundle = new Bundle();
                    bundle.putString("ForumId", subForumId);
                    bundle.putLong("ModuleId", moduleId);
                    fragment.setArguments(bundle);
                    final FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                    transaction.addToBackStack("ForumBrowseFragment");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                }

            }
        } catch (final Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * Receives an adapter index with the header already removed. Only called for Forum rows, which
     * come from subscribedForums.
     */
    public final void openForumItem(final int position) {
        try {
            final TopicItem item = adapter.getItem(position);
            // Passing "-1" as rootForumId means the equality shortcut in navigateToForum applies
            // only if the forum id itself is "-1".
            navigateToForum(moduleId, item.forumId, "-1");
        } catch (final Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * Rows that are missing or not of type Topic are ignored. Forum rows go through openForumItem
     * instead.
     */
    public final void openTopicItem(final int position) {
        try {
            final TopicItem topic = adapter.getItem(position);
            if (topic == null) {
                return;
            }
            if (topic.type != ItemType.Topic) {
                return;
            }

            // The listener receives only ids; the full TopicItem is placed in forumSession before
            // the call, so it is already set when the receiver runs.
            appContext.forumSession.selectedItem = topic;
            listener.onTopicSelected(moduleId, topic.forumId, topic.topicId);
        } catch (final Exception ex) {
            AppLogger.logException(ex);
        }
    }

    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * setHasOptionsMenu is needed for onCreateOptionsMenu to be called. mainActivity stays null in
     * other hosts, which turns off toolbar and banner hiding in onUpOrCancelMotionEvent.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (this.getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) this.getActivity();
        }
        appContext = (ApplicationContext) getActivity().getApplicationContext();


    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's own root layout parameters are not applied
        // against a container.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            final Bundle args = getArguments();
            moduleId = args.getLong("ARG_MODULE_ID");
            userName = args.getString("ARG_USER_NAME");
            userId = args.getString("ARG_USER_ID");
            searchQuery = args.getString("ARG_SEARCH_QUERY");
            // Makes this module current in moduleManager before forumModule is fetched for it.
            appContext.moduleManager.setCurrentModule(moduleId);
            forumModule = appContext.forumManager.getForumModule(moduleId);
            displayMode = (DisplayMode) args.getSerializable("ARG_DISPLAY_MODE");
            if (args.containsKey("ARG_FORUM_ID")) {
                forumId = args.getString("ARG_FORUM_ID");
            }


            final View view = this.getView();

            emptyView = view.findViewById(R.id.empty);
            listView = view.findViewById(R.id.list);
            headerOffset = 0;
            // The spacer header is added only in ForumSearchActivity and MainActivity. Its height
            // is the action bar height plus (extraOffset + 4) dp. Example: in MainActivity that is
            // the bar plus 54 dp; in ForumSearchActivity it is the bar plus 4 dp.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerOffset = 1;
                int extraOffset = 0;
                if (getActivity() instanceof MainActivity) {
                    extraOffset = 50;
                }
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, extraOffset + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);

                listView.addHeaderView(headerView);
            }

            // Connects the list's scroll gestures to onUpOrCancelMotionEvent, which hides or shows
            // the fab and toolbar.
            listView.setScrollViewCallbacks(this);
            fab = view.findViewById(R.id.float_action_button);
            try {
                // The pressed colour is the theme colour shaded by 0.2. A colour string that fails
                // to parse is logged and leaves the fab's existing colours in place.
                fab.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                fab.setColorPressed(ColorShader.shade(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (final Exception ex) {
                AppLogger.logException(ex);
            }

            if (browseMode == true) {
                fab.setVisibility(View.VISIBLE);
                fab.show(false);
            } else {
                fab.setVisibility(View.GONE);
                fab.hide(false);
            }
            // Signed-out users get the sign-in activity, started from the application context with
            // no result expected. Signed-in users get the new-topic activity with request code 4,
            // which onActivityResult checks. onOptionsItemSelected repeats the same branch for
            // menu_new_thread.
            fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    if (forumModule.isSignedIn() == false) {
                        final Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        final Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both stay hidden until a load finishes; meanwhile LoadTopicsTask.onPreExecute shows
            // the progress bar.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            // Long presses on rows then go to onCreateContextMenu and onContextItemSelected.
            registerForContextMenu(listView);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            // The row type decides between opening a sub-forum and opening a topic. Both helpers
            // take an adapter index, so the header offset is removed here.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> adapterView, final View view, final int position,
                                        final long id) {

                    final TopicItem item = (TopicItem) adapterView.getItemAtPosition(position);
                    if (item.type == ItemType.Forum) {
                        openForumItem(position - headerOffset);
                    } else {
                        openTopicItem(position - headerOffset);
                    }
                }

            });
            // Triggers the next page when the last row, counted with the header and footer, is on
            // screen. Example: header, 20 topics and footer make 22 rows; first visible 15 with 7
            // visible gives 22, so a load starts.
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                                     final int totalItemCount) {
                    if (hasMore && (visibleItemCount > 0) && (totalItemCount > 0)
                            && (totalItemCount == (firstVisibleItem + visibleItemCount))) {

                        if (!loading) {
                            // Only replaces a task that has finished, so this path never starts
                            // the first load; onActivityCreated and the refresh paths do that.
                            if (loadTask != null
                                    && loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                                loadTask = new LoadTopicsTask();
                                loadTask.execute();
                            }
                        }
                    }

                }

                @Override
                public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                }
            });

            // The footer is added only while more pages are expected. onPostExecute removes it
            // when the last page arrives. It holds no item, so it is not selectable and a tap on
            // it reaches no click listener.
            if (hasMore) {
                final LayoutInflater li = LayoutInflater.from(this.getActivity());
                footerView = li.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A loadTask already existing means the view is being rebuilt for a live fragment. A
            // finished task has its adapter rebound and the list or empty view shown from its
            // count; a running task binds the adapter itself in onPostExecute.
            if (loadTask != null) {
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
                        // With no adapter there are no rows, so the empty view is shown and the
                        // adapter is set to null.
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // Load first page
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }

        } catch (final Exception ex) {
            AppLogger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request or result code leaves the list unchanged.
        if (requestCode == 4 && resultCode == 1) {
            // refresh
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                // Hide list
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            // reset page number
            page = -1;
            hasMore = true;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            listener = (ForumSelectionListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ForumSelectionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(final String query) {
        return false;
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // The same reset as the refresh menu item: clear and hide the rows, set page to -1 and
        // hasMore to true, then fetch the first page.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            // In Subscribed mode the subscribed topics held by forumManager for this module are
            // cleared before the reload.
            if (displayMode == DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscribedTopics(moduleId);
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                // Hide list
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }

            // reset page number
            page = -1;
            hasMore = true;
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        appContext.screenTracker.setScreen(ScreenType.FeedArticleView);

        final TextView dummySearch = getActivity().findViewById(R.id.app_bar_search);
        if (dummySearch != null) {
            dummySearch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    searchMenuItem.expandActionView();
                }

            });
            // The text view is shown only when the search mode is 2 and hidden otherwise.
            if (appContext.searchConfig.getSearchMode() == 2) {
                dummySearch.setVisibility(View.VISIBLE);
            } else {
                dummySearch.setVisibility(View.GONE);
            }
        }

        // Makes the options menu visible each time the fragment resumes.
        setMenuVisibility(true);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        if (this.getUserVisibleHint()) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    // info.position counts the header, so headerOffset is removed before indexing
                    // the adapter.
                    toggleSubscribe(info.position - headerOffset);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position - headerOffset);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    // The three jump items are consumed without any action.
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }

                return super.onContextItemSelected(item);
            } catch (final Exception ex) {
                AppLogger.logException(ex);
                return super.onContextItemSelected(item);
            }
        } else {
            return false;
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {

            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // The long-pressed position includes the header row, hence the offset.
            final TopicItem item = adapter.getItem(info.position - headerOffset);
            if (item.title != null) {
                menu.setHeaderTitle(item.title);
            }

            final MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);
            final MenuItem subMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            if (forumModule.isSignedIn() == false) {
                subMenuItem.setVisible(false);
            }
        } catch (final Exception ex) {
            AppLogger.logException(ex);
        }

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.searchConfig.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            // This check and its branches decide the search item's final visibility, after the
            // search-mode check above.
            if (forumModule.isSignedIn() == false && forumModule.isGuestSearchAllowed() == false) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);
                if (this.getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            final MenuItem refreshMenuItem = menu.findItem(R.id.menu_refresh);
            final MenuItem newThreadMenuItem = menu.findItem(R.id.menu_new_thread);
            if (displayMode == DisplayMode.Browse) {
                newThreadMenuItem.setVisible(true);
            } else {
                newThreadMenuItem.setVisible(false);
            }

            // browseMode is set here from displayMode, and the fab is shown or hidden right away
            // without animation.
            browseMode = displayMode == DisplayMode.Browse;
            if (browseMode == true) {
                fab.show(false);
            } else {
                fab.hide(false);
            }

            //Fix icon theme
            {
                // Icons are tinted white when the contrast colour for the action bar background is
                // white, and grey600 otherwise.
                final int color = ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor);
                if (color == Color.WHITE) {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshMenuItem, R.color.white);

                    newThreadMenuItem.setIcon(R.drawable.pencil_outline);
                    MenuIconTinter.tint(appContext, newThreadMenuItem, R.color.white);

                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);

                } else {
                    refreshMenuItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshMenuItem, R.color.grey600);

                    newThreadMenuItem.setIcon(R.drawable.pencil_outline);
                    MenuIconTinter.tint(appContext, newThreadMenuItem, R.color.grey600);

                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);

                }
            }

            // The subscribe toggle is kept for the context menu only and is always hidden in the
            // options menu.
            menu.findItem(R.id.menu_toggle_subscribe).setVisible(false);
        } catch (Exception ex) {
            AppLogger.logException(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.menu_new_thread) {
            if (forumModule.isSignedIn() == false) {
                final Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            } else {
                final Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        } else if (id == R.id.menu_refresh) {
            if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                if (displayMode == DisplayMode.Subscribed) {
                    appContext.forumManager.clearSubscribedTopics(moduleId);
                }
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    // Hide list
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                // reset page number
                page = -1;
                hasMore = true;
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        }
        // The result of super is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onScrollChanged(final int scrollY, final boolean firstScroll, final boolean dragging) {

    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        final Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }
        // Returning true tells SearchView the submit is handled, so it does not fire its own
        // search intent.
        return true;
    }

    /**
     * Requires searchView to be set; onCreateOptionsMenu assigns it right before calling this. The
     * searchable configuration is looked up for the host activity's component, and this fragment
     * receives both the query events and the close events.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            final SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // With no search manager service the view simply has no searchable info attached.
                final SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (final Exception ex) {
            AppLogger.logException(ex);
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
    public void onUpOrCancelMotionEvent(final ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (browseMode) {
                if (!fab.isHidden()) {
                    fab.hide(true);
                }
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (browseMode) {
                if (fab.isHidden()) {
                    fab.show(true);
                }
            }
        }

        // Toolbar and banner are controlled only when the host is MainActivity.
        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarShown()) {
                    mainActivity.hideToolbar(null);
                    appContext.bannerController.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (mainActivity.isToolbarShown() == false) {
                    mainActivity.showToolbar(null);
                    appContext.bannerController.show();
                }
            }
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.swipeRefresh = view.findViewById(R.id.swipe_container);
        this.swipeRefresh.setOnRefreshListener(this);
        this.swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);

        final int progressViewStartMargin = getResources()
                .getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        final int progressViewEndMargin = getResources()
                .getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The spinner is moved down by the action bar height plus 50 dp. Its start offset is the
        // start margin plus that amount, and its end offset is that amount plus the end margin.
        final int actionBarOffSet = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0f);
        this.swipeRefresh.setProgressViewOffset(false, progressViewStartMargin + actionBarOffSet,
                actionBarOffSet + progressViewEndMargin);

        // Passes the list and empty view ids to the refresh layout, so a pull works whichever of
        // the two is shown.
        this.swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            this.swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            this.swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Fetches one page per instance: the background step fills the fields below and onPostExecute
     * reads them on the main thread. A new instance is created for each page because an AsyncTask
     * runs once.
     */
    public class LoadTopicsTask extends AsyncTask<Void, Void, Boolean> {
        public List<TopicRecord> topics;
        public List<ForumItem> subscribedForums;

        public List<TopicRecord> topStickyTopics;
        public List<TopicRecord> annTopics;

        public String errorMessage;
        /**
         * Starts true, and only the StartedBy and RepliedBy branches can set it to false, from the
         * server page's success flag.
         */
        public boolean pageSucceeded = true;

        @Override
        public void onPreExecute() {
            loading = true;
            if (adapter == null || adapter.getCount() == 0) {
                showProgress();
            }
        }

        @Override
        public Boolean doInBackground(final Void... params) {

            try {
                // Computed from page without changing it; onPostExecute advances page only after a
                // success.
                final int thisPage = page + 1;


                // Module configuration and user info are fetched lazily on the first load that
                // finds them missing. Authentication runs first when no user info exists and
                // forumManager is not yet authenticated.
                if (forumModule.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }
                if (forumModule.userInfo == null) {
                    if (appContext.forumManager.isAuthenticated() == false) {
                        final String authUrl = appContext.accountStore.getAuthUrl(forumModule);
                        final String tokenUrl = appContext.accountStore.getTokenUrl(forumModule);
                        appContext.forumManager.authenticate(authUrl, tokenUrl);
                    }
                    appContext.forumManager.loadUserInfo(moduleId);
                }
                if (displayMode == DisplayMode.Browse) {
                    // On the first page Browse mode also fetches the TOP and ANN lists with the
                    // same page size; onPostExecute puts them above the ordinary topics.
                    if (thisPage == 0) {
                        topStickyTopics = appContext.forumManager.getTopics(moduleId, forumId, thisPage, pageSize, "TOP");
                        annTopics = appContext.forumManager.getTopics(moduleId, forumId, thisPage, pageSize, "ANN");
                    }

                    topics = appContext.forumManager.getTopics(moduleId, forumId, thisPage, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, thisPage, pageSize);
                    // Subscribed forums are loaded only with page 0, so forum rows appear once,
                    // above the first page of topics.
                    if (thisPage == 0) {
                        appContext.forumManager.loadSubscribedForums(moduleId);
                        subscribedForums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, thisPage, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, thisPage, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, thisPage, pageSize);
                } else if (displayMode == DisplayMode.StartedBy) {
                    // StartedBy and RepliedBy make a single unpaged request, and hasMore is
                    // cleared so scrolling never requests more. A null page leaves topics null.
                    final ForumPage<List<TopicRecord>> fp = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (fp != null) {
                        topics = fp.data;
                        pageSucceeded = fp.success;
                        errorMessage = fp.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy) {
                    final ForumPage<List<TopicRecord>> fp = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (fp != null) {
                        topics = fp.data;
                        pageSucceeded = fp.success;
                        errorMessage = fp.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, thisPage, pageSize, searchQuery);
                }


            } catch (final Exception ex) {
                // Any failure while fetching turns into result false, which shows the standard
                // error toast, and the empty view when no rows are shown.
                AppLogger.logException(ex);
                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(final Boolean result) {
            try {
                // A fragment that is no longer added has no views to update, so the result is
                // dropped.
                if (!isAdded()) {
                    return;
                }
                // pageSucceeded is false only when StartedBy or RepliedBy returned a page with
                // success false. The server message, if any, is shown, and whatever the adapter
                // already holds stays visible.
                if (pageSucceeded == false) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    hideProgress();
                    return;
                }
                if ((result != null) && result) {
                    // Neither list came back, so there is nothing to append. If only
                    // subscribedForums is present the method goes on with no topics.
                    if (topics == null && subscribedForums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        hideProgress();
                        return;
                    }
                    // Only subscribedForums arrived, so an empty topic list lets the forum rows
                    // still be added.
                    if (topics == null) {
                        topics = new ArrayList<TopicRecord>();
                    }

                    // page becomes 0 on the first success, which is what the sticky merge and the
                    // scroll-to-top below check.
                    page++;
                    if (page == 0) {
                        // Each sticky and announcement record is inserted at index 0 in turn,
                        // which reverses each list, and announcements are added after stickies so
                        // they end up on top. Deleted records are skipped. Example: stickies [A,
                        // B], announcements [X, Y] and topics [T] give [Y, X, B, A, T].
                        if (topStickyTopics != null && topStickyTopics.size() > 0) {
                            for (final TopicRecord tr : topStickyTopics) {
                                if (tr.deleted == true) {
                                    continue;
                                }
                                tr.sticky = true;
                                topics.add(0, tr);
                            }
                        }

                        if (annTopics != null && annTopics.size() > 0) {
                            for (final TopicRecord tr : annTopics) {
                                if (tr.deleted == true) {
                                    continue;
                                }
                                tr.announcement = true;
                                topics.add(0, tr);
                            }
                        }
                    }

                    // Fill data into adapter
                    final List<TopicItem> items = new ArrayList<TopicItem>();

                    // Forum rows come before the topic rows, and subscribedForums is set only for
                    // page 0.
                    if (subscribedForums != null && subscribedForums.size() > 0) {
                        for (final ForumItem forum : subscribedForums) {
                            final TopicItem item = new TopicItem();
                            item.type = ItemType.Forum;
                            item.forumId = forum.forumId;
                            item.forumName = forum.title;
                            item.hasNewPost = forum.hasNewPost;
                            items.add(item);
                        }
                    }

                    // Copies each record into a TopicItem, the type the adapter and click handlers
                    // work with.
                    for (final TopicRecord topic : topics) {
                        final TopicItem item = new TopicItem();
                        item.type = ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.sticky = topic.sticky;
                        item.announcement = topic.announcement;
                        item.closed = topic.closed;
                        item.deleted = topic.deleted;
                        item.replyCount = topic.replyCount;
                        item.hasNewPost = topic.hasNewPost;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.postAuthorName = topic.postAuthorName;
                        item.authorUserName = topic.authorUserName;
                        item.likeCount = topic.likeCount;
                        item.lastReplyTime = topic.lastReplyTime;
                        item.postTime = topic.postTime;
                        item.shortContent = topic.shortContent;
                        item.avatarUrl = topic.avatarUrl;
                        item.subscribed = topic.subscribed;
                        item.authorId = topic.authorId;
                        item.forumTitle = topic.forumTitle;
                        item.prefix = topic.prefix;
                        item.canSubscribe = topic.canSubscribe;
                        item.canDelete = topic.canDelete;
                        item.canClose = topic.canClose;
                        item.approved = topic.approved;

                        items.add(item);
                    }

                    // The first page creates the adapter with a dark or light item layout chosen
                    // by theme. Later pages append to it, and the adapter is rebound when a
                    // rebuilt list view does not have it.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items,
                                    R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items,
                                    R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(items);

                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }
                    // On page 0 the sticky and announcement rows count towards this size, but
                    // forum rows do not. Example: 18 ordinary topics plus 3 stickies make 21,
                    // which is not below 20, so hasMore stays true.
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }

                    // With no more pages the loading footer is removed, so the end of the list no
                    // longer shows it.
                    if (hasMore == false) {
                        listView.removeFooterView(footerView);
                    }
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        // Show list
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // If this is the first page, scroll to first article
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }
                    // Cleared before hiding progress so that the next scroll to the end may start
                    // the following page.
                    loading = false;
                    hideProgress();
                } else {
                    Toast.makeText(ForumTopicListFragment.this.getActivity(),
                            ForumTopicListFragment.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // Rows of earlier pages stay shown, and the next scroll to the end tries again.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    loading = false;
                    hideProgress();
                }
            } catch (final Exception ex) {
                AppLogger.logException(ex);
            }
        }

        @Override
        public void onProgressUpdate(final Void... values) {
        }
    }

    /**
     * Shows the progress bar at once, without a fade. A missing view makes the lookup throw, and
     * the exception is logged.
     */
    public final void showProgress() {
        try {
            final ProgressBar progress = this.getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (final Exception ex) {
            AppLogger.logException(ex);
        }
    }

    /**
     * Holds the progress bar passed in by hideProgress and sets it GONE when the fade-out ends.
     */
    public class ProgressHideListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHideListener(final ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            // Without this, the bar would return to full opacity once the animation finished.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
            // Nothing to do here
        }

        @Override
        public void onAnimationStart(final Animation animation) {
            // Nothing to do here
        }
    }

    /**
     * Updates the subscribe icon on the visible row right away from the current flag, then starts
     * SubscribeTask, which flips the item's flag and calls the server. If the row is off screen,
     * getChildViewAt returns null, the lookup throws, the exception is logged and no request is
     * sent.
     */
    public final void toggleSubscribe(final int position) {
        try {
            final TopicItem item = adapter.getItem(position);
            // The icon shows the state after the toggle, so a subscribed item has its icon hidden.
            if (item.subscribed) {
                final ImageView subscribeView =
                        getChildViewAt(position).findViewById(R.id.subscribe_icon);
                subscribeView.setVisibility(View.GONE);
            } else {
                final ImageView subscribeView =
                        getChildViewAt(position).findViewById(R.id.subscribe_icon);
                subscribeView.setVisibility(View.VISIBLE);
            }

            final SubscribeTask task = new SubscribeTask(position);
            task.execute();
        } catch (final Exception ex) {
            AppLogger.logException(ex);
        } catch (final Error ex) {
            AppLogger.logError(ex);
        }
    }

    /**
     * Ignores rows that are missing or not of type Topic. The text is the title, a blank line,
     * then the share text built by ForumRepository for this topic. A chooser titled with the share
     * string lets the user pick the target app.
     */
    public final void shareTopic(final int position) {
        try {
            final TopicItem topic = adapter.getItem(position);
            if (topic == null) {
                return;
            }
            if (topic.type != ItemType.Topic) {
                return;
            }

            final String url = ForumRepository.buildShareText(forumModule, topic.topicId, topic.title, topic.forumId, topic.announcement);
            final Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, topic.title);
            sendIntent.putExtra(Intent.EXTRA_TEXT, topic.title + "\n\n" + url);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        } catch (final Exception ex) {
            AppLogger.logException(ex);
        } catch (final Error ex) {
            AppLogger.logError(ex);
        }
    }

    /**
     * Implemented by the host activity and assigned in onAttach; it receives the ids of a tapped
     * topic.
     */
    public static interface ForumSelectionListener {
        public void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    /**
     * Binds two row kinds: Forum rows with a name and icon, and Topic rows with title, author,
     * counts, time, avatar and status icons. Both kinds share ViewHolder, and views are recycled
     * per type.
     */
    public class TopicAdapter extends ArrayAdapter<TopicItem> {

        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int itemLayout;

        /**
         * resourceId goes to ArrayAdapter, but getView inflates its own layouts. itemLayout is the
         * themed topic-row layout.
         */
        public TopicAdapter(final Context context, final int resourceId, final List<TopicItem> topics, final int itemLayout) {
            super(context, resourceId, topics);
            appContext = (ApplicationContext) context.getApplicationContext();

            this.itemLayout = itemLayout;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // ListView requires each value to be below getViewTypeCount, so the ordinals of the
            // ItemType values that reach here must be 0 or 1. It reads through the fragment's
            // adapter field, which must refer to this instance.
            return adapter.getItem(position).type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep recycled forum rows and topic rows apart, so each holder tag
            // always matches its layout.
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // A recycled convertView for this position always comes from rows of the same type, so
            // its holder has the fields filled for that type.
            if (getItemViewType(position) == ItemType.Forum.ordinal()) {

                ViewHolder holder;
                try {
                    if (convertView == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        holder = new ViewHolder();
                        holder.forumIconView = convertView.findViewById(R.id.icon);
                        holder.forumNameView = convertView.findViewById(R.id.title);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    final TopicItem item = adapter.getItem(position);

                    holder.forumNameView.setText(item.forumName);

                    if (appContext.themeManager.isDarkTheme()) {
                        // When the module supports new-post flags and the user is signed in,
                        // forums without new posts are dimmed with the footer colour; otherwise
                        // the title colour is used. Topic titles below follow the same rule.
                        if (forumModule.isNewPostSupported() && forumModule.isSignedIn() && !item.hasNewPost) {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_dark_title));
                            holder.forumIconView.setColorFilter(appContext.getResources()
                                    .getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.isNewPostSupported() && forumModule.isSignedIn() && !item.hasNewPost) {
                            holder.forumNameView.setTextColor(
                                    appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIconView.setColorFilter(
                                    appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_light_title));
                            holder.forumIconView.setColorFilter(appContext.getResources()
                                    .getColor(R.color.theme_light_title));
                        }
                    }

                } catch (final Exception ex) {
                    AppLogger.logException(ex);
                }


            } else {
                ViewHolder holder;
                try {
                    if (convertView == null) {
                        // Topic rows use itemLayout, the dark or light card picked when the
                        // adapter was created.
                        convertView = inflater.inflate(itemLayout, null, false);
                        holder = new ViewHolder();

                        holder.titleView = convertView.findViewById(R.id.topictitle);
                        holder.replyCountView = convertView.findViewById(R.id.reply_num);
                        holder.replyIconView = convertView.findViewById(R.id.reply_icon);
                        holder.breakerView = convertView.findViewById(R.id.breaker);
                        holder.likeCountView = convertView.findViewById(R.id.like_num);
                        holder.likeIconView = convertView.findViewById(R.id.like_icon);
                        holder.breaker3View = convertView.findViewById(R.id.breaker3);
                        holder.viewCountView = convertView.findViewById(R.id.view_num);
                        holder.viewIconView = convertView.findViewById(R.id.view_icon);
                        holder.breaker2View = convertView.findViewById(R.id.breaker2);

                        holder.subscribeIconView = convertView.findViewById(R.id.subscribe_icon);
                        holder.authorView = convertView.findViewById(R.id.topicauthor);
                        holder.shortContentView = convertView.findViewById(R.id.shortcontent);
                        holder.timeView = convertView.findViewById(R.id.topictime);
                        holder.userIconView = convertView.findViewById(R.id.usericon);
                        holder.stickyIconView = convertView.findViewById(R.id.topic_sticky);
                        holder.announcementIconView = convertView.findViewById(R.id.topic_ann);
                        holder.closedIconView = convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleView = convertView.findViewById(R.id.forumtitle);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    // Each field is set or hidden in both branches so a recycled row keeps nothing
                    // from the topic it showed before.
                    final TopicItem item = adapter.getItem(position);
                    if (appContext.themeManager.isDarkTheme()) {
                        if (forumModule.isNewPostSupported() && forumModule.isSignedIn() && !item.hasNewPost) {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.isNewPostSupported() && forumModule.isSignedIn() && !item.hasNewPost) {
                            holder.titleView.setTextColor(
                                    appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources()
                                    .getColor(R.color.theme_light_title));
                        }
                    }
                    // The strike-through bit is OR-ed in for deleted topics and masked out
                    // otherwise, which leaves the other paint flags untouched.
                    if (item.deleted) {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    holder.titleView.setText(item.title);
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.authorView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCountView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCountView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCountView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.timeView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContentView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.authorView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCountView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCountView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCountView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.timeView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContentView.setTextColor(
                                appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // Uses authorName first, then postAuthorName, then authorUserName; when all
                    // three are null the author text is blank.
                    final String authorName =
                            item.authorName != null ? item.authorName : item.postAuthorName != null ? item.postAuthorName : item.authorUserName;
                    if (authorName == null) {
                        holder.authorView.setText("");
                    } else {
                        holder.authorView.setText(authorName);
                    }

                    // Counts of zero or below are hidden together with their icon, so a new topic
                    // with no views or replies shows neither.
                    if (item.viewCount > 0) {
                        holder.viewCountView.setText(String.valueOf(item.viewCount));
                        holder.viewCountView.setVisibility(View.VISIBLE);
                        holder.viewIconView.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCountView.setVisibility(View.GONE);
                        holder.viewIconView.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCountView.setText(String.valueOf(item.replyCount));
                        holder.replyCountView.setVisibility(View.VISIBLE);
                        holder.replyIconView.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCountView.setVisibility(View.GONE);
                        holder.replyIconView.setVisibility(View.GONE);
                    }

                    // The like group has its own separator, breaker3, which is shown and hidden
                    // with it.
                    if (item.likeCount > 0) {
                        holder.likeCountView.setText(String.valueOf(item.likeCount));
                        holder.likeCountView.setVisibility(View.VISIBLE);
                        holder.likeIconView.setVisibility(View.VISIBLE);
                        holder.breaker3View.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCountView.setVisibility(View.GONE);
                        holder.likeIconView.setVisibility(View.GONE);
                        holder.breaker3View.setVisibility(View.GONE);
                    }

                    // Uses the last reply time, falling back to the post time. A date on the
                    // current day shows only the time, and any other date is shown as a date, both
                    // in the default time zone.
                    Date itemDate =
                            item.lastReplyTime != null ? item.lastReplyTime : item.postTime != null ? item.postTime : null;
                    if (itemDate != null) {
                        holder.timeView.setVisibility(View.VISIBLE);

                        if (DateFormatter.isSameDay(itemDate, new Date())) {
                            holder.timeView.setText(
                                    DateFormatter.formatTime(appContext, itemDate, TimeZone.getDefault()));
                        } else {
                            holder.timeView.setText(
                                    DateFormatter.formatDate(appContext, itemDate, TimeZone.getDefault()));
                        }
                    } else {
                        // With no date the time view stays visible with empty text, so it still
                        // counts in the separator logic below.
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContentView.setText(item.shortContent);
                        holder.shortContentView.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContentView.setVisibility(View.GONE);
                    }

                    // A non-empty avatar URL is loaded into the drawee; otherwise a theme-matched
                    // default avatar is shown.
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        final Uri imageUri = Uri.parse(item.avatarUrl);
                        holder.userIconView.setImageURI(imageUri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIconView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIconView.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.closed) {
                        holder.closedIconView.setVisibility(View.VISIBLE);
                    } else {
                        holder.closedIconView.setVisibility(View.GONE);
                    }

                    if (item.sticky) {
                        holder.stickyIconView.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIconView.setVisibility(View.GONE);
                    }
                    if (item.announcement) {
                        holder.announcementIconView.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIconView.setVisibility(View.GONE);
                    }

                    // Separators depend on how many of reply count, view count and time are
                    // visible. Three shows both separators; two with reply and view visible and
                    // time GONE shows breakerView only; any other pair shows breaker2View only;
                    // fewer than two shows neither. Example: 5 replies, 0 views and a date give a
                    // pair without view count, so only breaker2View is shown.
                    holder.breakerView.setVisibility(View.GONE);
                    holder.breaker2View.setVisibility(View.GONE);
                    int secondLineItemCount = 0;

                    if (holder.replyCountView.getVisibility() == View.VISIBLE) {
                        secondLineItemCount++;
                    }
                    if (holder.viewCountView.getVisibility() == View.VISIBLE) {
                        secondLineItemCount++;
                    }
                    if (holder.timeView.getVisibility() == View.VISIBLE) {
                        secondLineItemCount++;
                    }

                    if (secondLineItemCount == 3) {
                        holder.breakerView.setVisibility(View.VISIBLE);
                        holder.breaker2View.setVisibility(View.VISIBLE);
                    } else if (secondLineItemCount == 2) {
                        if (holder.replyCountView.getVisibility() == View.VISIBLE
                                && holder.viewCountView.getVisibility() == View.VISIBLE && holder.timeView.getVisibility() == View.GONE) {
                            holder.breakerView.setVisibility(View.VISIBLE);
                            holder.breaker2View.setVisibility(View.GONE);
                        } else {
                            holder.breakerView.setVisibility(View.GONE);
                            holder.breaker2View.setVisibility(View.VISIBLE);
                        }
                    }

                    // Reflects the flag that SubscribeTask flips, so a rebound row shows the
                    // toggled state.
                    if (item.subscribed) {
                        holder.subscribeIconView.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIconView.setVisibility(View.GONE);
                    }
                } catch (final Exception ex) {
                    AppLogger.logException(ex);
                }
            }

            return convertView;
        }
    }

    /**
     * Holds the looked-up child views of one row, stored as the row's tag. Forum rows fill only
     * forumNameView and forumIconView; topic rows fill the rest.
     */
    public class ViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView replyCountView;
        public ImageView replyIconView;
        public ImageView breakerView;
        public TextView likeCountView;
        public ImageView likeIconView;
        public ImageView breaker3View;

        public TextView viewCountView;
        public ImageView viewIconView;
        public ImageView breaker2View;
        public ImageView subscribeIconView;
        public SimpleDraweeView userIconView;
        public TextView shortContentView;
        public TextView timeView;
        public ImageView stickyIconView;
        public ImageView announcementIconView;
        public ImageView closedIconView;

        public RelativeLayout forumTitleLayout;
        public TextView forumTitleView;

        public TextView forumNameView;
        public ImageView forumIconView;
    }

    /**
     * Toggles the subscription of the topic at an adapter index. It flips the local flag, calls
     * the server and reports failures with a toast.
     */
    public class SubscribeTask extends AsyncTask<Void, Void, SubscribeResult> {

        public TopicItem topic;
        public int position;

        public SubscribeTask(final int position) {
            super();
            this.position = position;
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            showProgress();
            try {
                topic = adapter.getItem(position);
                if (topic == null) {
                    // A missing item or a forum row cannot be subscribed to, so the task is
                    // cancelled.
                    cancel(false);
                    return;
                }
                if (topic.type != ItemType.Topic) {
                    cancel(false);
                    return;
                }

            } catch (final Exception ex) {
                AppLogger.logException(ex);
            }
        }

        @Override
        public SubscribeResult doInBackground(final Void... args) {
            try {
                // The current flag chooses the request: a subscribed topic is unsubscribed and an
                // unsubscribed one is subscribed.
                if (topic.subscribed) {
                    topic.subscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, topic.topicId);
                } else {
                    topic.subscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, topic.topicId);
                }
            } catch (final Exception ex) {
                AppLogger.logException(ex);
            }
            // Returning null after an exception makes onPostExecute show the standard error
            // message.
            return null;
        }

        @Override
        public void onPostExecute(final SubscribeResult result) {
            hideProgress();

            // Shows the server's message when a failed result has one, and the standard error
            // message for a null result or an empty message.
            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(ForumTopicListFragment.this.getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ForumTopicListFragment.this.getActivity(),
                            ForumTopicListFragment.this.getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }

    }

}
