/*
 * Hosts every screen of the app in one content frame and routes navigation into it. onCreate binds
 * the views and builds the drawer from the module list. It then opens either what the launching
 * intent asks for or the first module. Drawer taps run each NavEntry's Runnable, which ends in
 * openModule or openList and then showFragment. createModuleFragment maps module types to
 * fragments: feed-like types share FeedItemListFragment, forums get a tab container, and Twitter
 * gets its timeline. The hosted fragments call back into the public methods to set the title and
 * to toggle the toolbar, bottom bar, tab strip and search bar.
 */
package com.appyet.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.twitter.TwitterTimelineFragment;

import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.system.dz.specialspiel.R;

import java.util.ArrayList;
import java.util.List;

import app.core.common.type.DisplayMode;
import app.core.fragment.forum.ForumTopicListFragment;
import app.core.menu.ActivityMenuBinder;
import app.feeditem.ContainerFragment;
import app.feeditem.FeedItemListFragment;
import app.feeditem.SearchHostFragment;
import app.forum.topic.ForumBrowseFragment;
import app.forum.topic.ForumBrowseHostFragment;
import app.forum.topic.ForumConversationBoxFragment;
import app.forum.topic.ForumTopicHostFragment;
import app.model.types.DisplayType;

/** The app's one screen: toolbar, tab strip, the module on show, bottom bar, and a drawer listing the modules. */
public class MainActivity extends AppCompatActivity implements FeedItemListFragment.FeedListHost,
        ForumTopicListFragment.ForumSelectionListener, ForumConversationBoxFragment.OnConversationSelectedListener,
        ForumBrowseFragment.HeadlineSelectedListener {
    /** One line of the navigation drawer. */
    public static class NavEntry {
        public final String title;
        /**
         * Runs when the row is tapped, after the drawer has started closing.
         */
        public final Runnable open;

        public NavEntry(String title, Runnable open) {
            this.title = title;
            this.open = open;
        }

        /**
         * ArrayAdapter with simple_list_item_1 shows each row through toString, so this is the
         * drawer row text.
         */
        @Override
        public String toString() {
            return title;
        }
    }

    private ApplicationContext app;
    private DrawerLayout drawerLayout;
    private ListView navigationList;
    private AppBarLayout appBarLayout;
    private View tabFrame;
    private TabLayout tabLayout;
    private View searchBar;
    private View bottomBar;
    /**
     * Tracks the last hideToolbar or showToolbar call, not the app bar's actual scroll state.
     */
    private boolean toolbarShown = true;
    /**
     * Set by onSearchRequested and cleared only by closeSearch.
     */
    private boolean searchOpen;
    /**
     * Holds the last fragment passed to registerFragment; each call replaces it.
     */
    private Fragment registeredFragment;
    /**
     * The binder handed to the previous setMenuBinder call; null until the first call.
     */
    private ActivityMenuBinder menuBinder;
    /**
     * Index-aligned with the drawer rows: the click listener looks up entries by row position, so
     * the adapter must be built over this same list.
     */
    public final List<NavEntry> navEntries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Must run before any setActionBarTitle call, which otherwise finds no action bar and
        // drops the title.
        setSupportActionBar(toolbar);
        app.themeManager.applyTheme(this);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationList = findViewById(R.id.navigation_list);
        appBarLayout = findViewById(R.id.appBarLayout);
        tabFrame = findViewById(R.id.home_tab_frame);
        tabLayout = findViewById(R.id.home_tab_pager_tab);
        searchBar = findViewById(R.id.app_bar_search);
        bottomBar = findViewById(R.id.bottom_bar);
        app.bannerController.attach(findViewById(R.id.banner_frame));
        app.mediaManager.attach(findViewById(R.id.mini_player));
        // The search bar shows only in search mode 2; setupStandaloneMode and
        // setSecondaryPanelVisibility can change it later.
        searchBar.setVisibility(app.searchConfig.getSearchMode() == 2 ? View.VISIBLE : View.GONE);
        searchBar.setOnClickListener(v -> onSearchRequested());
        navigationList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            navEntries.get(position).open.run();
        });
        // Built before any module opens, so the drawer is filled when it is first shown.
        refreshNavigation();
        // Only on a fresh start: after recreation the fragment manager restores the shown fragment
        // itself, and opening again would replace it. An intent that opens a preview or a search
        // wins over the default module.
        if (savedInstanceState == null && !openIntent(getIntent())) {
            List<Module> modules = app.moduleManager.getModules();
            if (!modules.isEmpty()) {
                Module first = modules.get(0);
                // The first module by SortOrder, kept off the back stack so Back from it leaves
                // the activity; with no modules the frame stays empty.
                openModule(first.getType(), first.getModuleId(), first.getGuid(), false, false);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reuses this activity for a new view or search intent; other actions are ignored.
        openIntent(intent);
    }

    /** A feed address (ACTION_VIEW) opens its preview, a search (ACTION_SEARCH) its results; false for other intents. */
    private boolean openIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // Preview lists use module id 0 and carry the intent's data string as PreviewLink;
            // they are kept off the back stack.
            Bundle args = feedListArgs("Preview", 0L);
            args.putString("PreviewLink", intent.getDataString());
            showFragment(feedList(args), false);
            return true;
        }
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Search results go on the back stack, so Back returns to the previous screen.
            showFragment(SearchHostFragment.newInstance(intent.getStringExtra(SearchManager.QUERY)), true);
            return true;
        }
        return false;
    }

    /** Rebuilds the drawer's list: the modules in their order, then all articles and the downloads with their count. */
    public void refreshNavigation() {
        navEntries.clear();
        for (Module m : app.moduleManager.getModules()) {
            // Module entries close the drawer and join the back stack.
            navEntries.add(new NavEntry(m.getName(), () -> openModule(m.getType(), m.getModuleId(), m.getGuid(), true, true)));
        }
        navEntries.add(new NavEntry(getString(R.string.all_articles), () -> openList(new Bundle(), R.string.all_articles)));
        // The count is taken when the list is built, so it changes only when refreshNavigation
        // runs again, as updateUnreadCount does.
        int downloads = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().size();
        navEntries.add(new NavEntry(getString(R.string.downloads) + " (" + downloads + ")",
                () -> openList(feedListArgs("Download", 0L), R.string.downloads)));
        // A new adapter each time, over navEntries, so row positions keep matching entries.
        navigationList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, navEntries));
    }

    public void updateUnreadCount() {
        refreshNavigation();
    }

    /** Puts the module's screen into the content frame. */
    public void openModule(String type, Long moduleId, String guid, boolean closeDrawer, boolean addToBackStack) {
        Fragment fragment = createModuleFragment(type, moduleId, guid);
        // Unknown types give null; returning here leaves the current module and the title
        // unchanged.
        if (fragment == null) {
            return;
        }
        // The current module is set before the fragment is shown. A module missing from the
        // database leaves the title null.
        app.moduleManager.setCurrentModule(moduleId);
        Module module = app.moduleManager.getModule(moduleId);
        setActionBarTitle(module != null ? module.getName() : null);
        showFragment(fragment, addToBackStack);
        if (closeDrawer) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * For drawer lists that have no module: sets the title from the string resource, puts the list
     * on the back stack and closes the drawer.
     */
    private void openList(Bundle args, int title) {
        setActionBarTitle(getString(title));
        showFragment(feedList(args), true);
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Arguments read by FeedItemListFragment: the display type name and the module id, 0 where
     * none applies.
     */
    private static Bundle feedListArgs(String displayType, Long moduleId) {
        Bundle args = new Bundle();
        args.putString("DisplayType", displayType);
        args.putLong("ModuleId", moduleId);
        return args;
    }

    private static Fragment feedList(Bundle args) {
        Fragment fragment = new FeedItemListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void openFeedList(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm,
                             int pageIndex, boolean allLoaded, int position, Long moduleId) {
        // Opens the tapped item's link in the browser. A position outside the list, or an item
        // without a link, does nothing. The other arguments are not used here.
        FeedItem item = position >= 0 && position < items.size() ? items.get(position) : null;
        if (item != null && item.getLink() != null) {
            app.openUrl(item.getLink());
        }
    }

    public void startSync() {
        Toast.makeText(this, R.string.sync_started, Toast.LENGTH_LONG).show();
        app.syncManager.requestSyncAll(true);
    }

    private Fragment createModuleFragment(String type, Long moduleId, String guid) {
        // type must not be null, because a switch on a null String throws NullPointerException.
        // Feed, Media, FeedQuery and FeedGroup all use the article list, told apart by a
        // DisplayType equal to the type name.
        switch (type) {
            case "Feed":
            case "Media":
            case "FeedQuery":
            case "FeedGroup":
                return feedList(feedListArgs(type, moduleId));
            case "Forum":
                return forumTabs(moduleId);
            case "Twitter": {
                // The timeline reads its module from the ModuleId argument.
                Fragment twitter = new TwitterTimelineFragment();
                Bundle args = new Bundle();
                args.putLong("ModuleId", moduleId);
                twitter.setArguments(args);
                return twitter;
            }
            default:
                return null;
        }
    }

    /** The forum's sections as tabs: the forum tree, the topic lists and the conversations. */
    private Fragment forumTabs(Long moduleId) {
        // The array needs at least eight titles: index 0 for the forum tree, 1 to 6 for the modes
        // in order, and 7 for conversations.
        String[] titles = getResources().getStringArray(R.array.forum_tabs);
        DisplayMode[] modes = {DisplayMode.Unread, DisplayMode.Subscribed, DisplayMode.Participated, DisplayMode.Timeline,
                DisplayMode.StartedBy, DisplayMode.RepliedBy};
        Bundle args = new Bundle();
        // The tree tab reads ModuleId; the other tabs use ARG_MODULE_ID.
        args.putLong("ModuleId", moduleId);
        ContainerFragment tabs = new ContainerFragment().addTab(titles[0], ForumBrowseHostFragment.class, args);
        for (int i = 0; i < modes.length; i++) {
            // A fresh Bundle for each tab, so no two tabs share arguments or overwrite each
            // other's. User name and id are read once, when the tabs are built.
            args = new Bundle();
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", modes[i]);
            args.putString("ARG_USER_NAME", app.accountStore.getUserName(moduleId));
            args.putString("ARG_USER_ID", app.accountStore.getUserId(moduleId));
            // titles[i + 1] pairs mode i with its title; for example, i = 0 gives titles[1] for
            // Unread.
            tabs.addTab(titles[i + 1], ForumTopicHostFragment.class, args);
        }
        args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        return tabs.addTab(titles[7], ForumConversationBoxFragment.class, args);
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        ForumSearchActivity.openTopic(app, moduleId, forumId, topicId);
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        String address = app.forumManager.getForumModule(moduleId).address;
        // Keeps the forum address up to and including its last slash, then appends the
        // conversation path: address a/b/c with id 42 gives a/b/conversation?c=42. An address with
        // no slash keeps nothing before the path.
        app.openUrl(address.substring(0, address.lastIndexOf('/') + 1) + "conversation?c=" + conversationId);
    }

    public void setMenuBinder(ActivityMenuBinder binder) {
        // The new binder receives the previous one (null on the first call) before it takes its
        // place.
        binder.bind(menuBinder);
        menuBinder = binder;
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        // Replacing the frame removes the fragment shown there; with addToBackStack, Back brings
        // it back.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // commit runs asynchronously. Called after the activity has saved its state, it throws
        // IllegalStateException.
        ft.commit();
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    public void registerFragment(Fragment fragment) {
        registeredFragment = fragment;
    }

    @Override
    public boolean onSearchRequested() {
        // The flag is set before the system search opens; only closeSearch clears it.
        searchOpen = true;
        return super.onSearchRequested();
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void closeSearch(View focused, boolean hideKeyboard) {
        searchOpen = false;
        // The keyboard is hidden only when asked and when a focused view is given for its window
        // token.
        if (hideKeyboard && focused != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    public String getCardStyle() {
        return app.metadata.MetadataSetting.CardStyle;
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(View source) {
        toolbarShown = false;
        // Collapses the app bar with animation; the source view is not used.
        appBarLayout.setExpanded(false, true);
    }

    public void showToolbar(View source) {
        toolbarShown = true;
        appBarLayout.setExpanded(true, true);
    }

    public boolean isBottomBarVisible() {
        // Read from the view itself, so it reflects visibility set anywhere.
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    public void hideBottomBar(View source) {
        bottomBar.setVisibility(View.GONE);
    }

    public void showBottomBar(View source) {
        bottomBar.setVisibility(View.VISIBLE);
    }

    public void setTabStripVisibility(int visibility) {
        // Shows or hides the same frame as setPrimaryPanelVisibility.
        tabFrame.setVisibility(visibility);
    }

    /** The tab strip of the module on show; a screen outside a ContainerFragment clears it. */
    public TabLayout setupTabs() {
        // Listeners are removed along with the tabs, so the previous screen's handlers stop
        // firing. The caller adds its own tabs to the returned strip.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        return tabLayout;
    }

    /** A screen shown alone: no tabs, no search bar. */
    public void setupStandaloneMode() {
        setupTabs();
        // Hides the tab frame and the search bar; only setSecondaryPanelVisibility brings the
        // search bar back.
        setPrimaryPanelVisibility(View.GONE);
        setSecondaryPanelVisibility(View.GONE);
    }

    public void setPrimaryPanelVisibility(int visibility) {
        tabFrame.setVisibility(visibility);
    }

    public void setSecondaryPanelVisibility(int visibility) {
        searchBar.setVisibility(visibility);
    }
}
