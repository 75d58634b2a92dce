/*
 * Robolectric tests that drive a real MainActivity: they open navigation entries by title and
 * assert on the articles the list adapter holds. Shared fields keep the current activity
 * controller, activity and application, and start() replaces all three. Syncs run on real
 * background threads against the StubServer, so every check polls through waitFor. waitFor sleeps,
 * then advances the main looper between attempts, until the condition holds or roughly 500 tries
 * have passed. Helpers long-press rows, find dialog and snackbar entries by their exact text, and
 * simulate pulls and swipes.
 */
package app.feeditem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.sun.net.httpserver.HttpServer;
import com.system.dz.specialspiel.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.feeditem.adapter.FeedItemAdapter;
import stubs.StubServer;

/** The article screens and the list rules they rest on, each started from MainActivity and its navigation. */
@RunWith(RobolectricTestRunner.class)
public class FeedItemListFragmentTest {
    /**
     * These three are replaced whenever start() runs, so a test that restarts works with the new
     * activity from then on.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ApplicationContext app;

    @Before
    public void setUp() throws Exception {
        // Comes before start(null) because address() and the tests' syncs need the server's port.
        StubServer.ensureStarted();
        start(null);
    }

    /** A feed module shows the empty text, then after a pull to refresh its articles from all three feed kinds. */
    @Test
    public void feedModuleListsSyncedArticlesNewestFirst() {
        open("News");
        // No sync has run yet, so the module has no articles and shows its empty view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        pull();
        // 10 is the number of News articles the stub feeds provide.
        waitFor(() -> items().size() == 10);
        List<FeedItem> items = items();
        assertEquals("Spring Festival of Board Games announced", items.get(0).getTitle());
        // Checks newest-first order: no date is later than the one before it, and equal dates are
        // allowed.
        for (int i = 1; i < items.size(); i++)
            assertFalse(items.get(i).getPubDate().after(items.get(i - 1).getPubDate()));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    /** A pull on a list that is no feed module syncs everything; the list reloads on the sync's broadcast. */
    @Test
    public void pullOnAllArticlesSyncsAllModules() {
        open("All articles");
        pull();
        // pull() has already idled the looper, so the toast is checked before the sync finishes.
        assertEquals(activity.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        // 12 counts the articles of every module, compared with News's 10.
        waitFor(() -> items().size() == 12);
    }

    /** A feed address opens its preview whatever the feed's kind; a broken address shows the empty list. */
    @Test
    public void feedAddressOpensPreview() {
        String[][] feeds = {{"rss.xml", "Spring Festival of Board Games announced"},
                {"atom.xml", "Card game league: week 5"}, {"rdf.xml", "Dice statistics explained"}};
        for (String[] feed : feeds) {
            // Each pass builds a fresh activity from a VIEW intent, so the preview is the first
            // screen.
            start(new Intent(Intent.ACTION_VIEW, Uri.parse(address("feeds/" + feed[0]))));
            waitFor(() -> !items().isEmpty());
            assertEquals(feed[1], items().get(0).getTitle());
        }
        start(new Intent(Intent.ACTION_VIEW, Uri.parse(address("feeds/missing.xml"))));
        // A broken feed leaves no rows to wait for, so the test waits for the adapter to exist and
        // then checks that it is empty.
        waitFor(() -> recycler().getAdapter() != null);
        assertEquals(0, recycler().getAdapter().getItemCount());
    }

    /** All articles, a Media module, a FeedGroup (feeds of its JSON data) and a FeedQuery (its SQL). */
    @Test
    public void listsByKind() {
        syncAll();
        String[] lists = {"All articles", "Podcasts", "Science", "Headlines"};
        // Matched to lists by index: e.g. "Science" is expected to hold 7.
        int[] counts = {12, 2, 7, 3};
        for (int i = 0; i < lists.length; i++) {
            open(lists[i]);
            int count = counts[i];
            // count is copied into an effectively final local so the lambda can capture it.
            waitFor(() -> items().size() == count);
        }
        // items() now reflects the last list opened, Headlines, whose SQL selects the Festival
        // articles.
        for (FeedItem item : items())
            assertTrue(item.getTitle().contains("Festival"));
    }

    /** A submitted search (here from All articles) opens the results and is kept; a suggestion and ACTION_SEARCH search too. */
    @Test
    public void searchOpensResultsAndKeepsSuggestion() {
        syncAll();
        open("All articles");
        // true submits the query as well as setting it.
        searchView().setQuery("Festival", true);
        idle();
        waitFor(() -> items().size() == 3);
        Uri uri = Uri.parse("content://com.system.dz.specialspiel.suggestion.provider/search_suggest_query");
        // Waits until the submitted query is stored as exactly one suggestion.
        waitFor(() -> suggestionCount(uri) == 1);
        SearchView searchView = searchView();
        // A suggestions adapter over the provider's cursor gives the click listener a row 0 to
        // pick.
        searchView.setSuggestionsAdapter(new androidx.cursoradapter.widget.SimpleCursorAdapter(activity, android.R.layout.simple_list_item_1,
                suggestions(uri), new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        // The depth is noted so the check after the click can show that the suggestion pushed
        // exactly one new screen.
        int depth = activity.getSupportFragmentManager().getBackStackEntryCount();
        ((AutoCompleteTextView) searchView.findViewById(R.id.search_src_text)).getOnItemClickListener()
                .onItemClick(null, null, 0, 0);
        idle();
        assertEquals(depth + 1, activity.getSupportFragmentManager().getBackStackEntryCount());
        waitFor(() -> items().size() == 3);
        // An ACTION_SEARCH delivered through newIntent must replace the content with a
        // SearchHostFragment.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "seven"));
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof SearchHostFragment);
        waitFor(() -> items().size() == 1);
        assertEquals("Dice statistics explained", items().get(0).getTitle());
    }

    /** A tap on an article opens its link. */
    @Test
    public void tapOpensArticleLink() {
        syncAll();
        open("News");
        waitFor(() -> items().size() == 10);
        row(0).performClick();
        // Robolectric records started activities instead of launching them, so the intent can be
        // checked here.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(items().get(0).getLink(), opened.getDataString());
    }

    /** The item menu toggles star, read and played, deletes, and goes to the article's channel. */
    @Test
    public void itemMenuTogglesDeletesAndGoesToChannel() {
        syncAll();
        open("Podcasts");
        waitFor(() -> items().size() == 2);
        menu(0, "Played / not played");
        waitFor(() -> items().get(0).getIsRead());
        // Marking as played sets the playback position to the full enclosure duration.
        assertEquals(items().get(0).getEnclosureDuration(), items().get(0).getEnclosureCurrentPosition());
        open("Headlines");
        waitFor(() -> items().size() == 3);
        FeedItem first = items().get(0);
        menu(0, "Star / unstar");
        menu(0, "Read / unread");
        waitFor(() -> first.getIsStar() && first.getIsRead());
        // Reloading from the database shows that star and read were stored and not only changed in
        // memory.
        FeedItem stored = app.database.reloadFeedItems(Arrays.asList(first)).get(0);
        assertTrue(stored.getIsStar() && stored.getIsRead());
        menu(1, "Delete");
        waitFor(() -> items().size() == 2);
        // After the delete, each remaining item still reloads from the database and none is null.
        assertTrue(app.database.reloadFeedItems(items()).size() == 2 && !items().contains(null));
        menu(0, "Go to channel");
        // 9 is one less than News's usual 10, in line with the one article deleted above.
        waitFor(() -> "News".contentEquals(activity.getSupportActionBar().getTitle()) && items().size() == 9);
    }

    /** Mark all read (All articles: no module), the layout picker, delete all. */
    @Test
    public void optionsMenuMarksAllReadPicksLayoutDeletesAll() {
        syncAll();
        open("All articles");
        waitFor(() -> items().size() == 12);
        shadowOf(activity).clickMenuItem(R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // All 12 stay listed because hide read is off, and each must now be read.
        waitFor(() -> items().size() == 12 && items().stream().allMatch(FeedItem::getIsRead));
        open("News");
        waitFor(() -> items().size() == 10);
        shadowOf(activity).clickMenuItem(R.id.menu_layout);
        idle();
        // Entry 0 of the layout picker is the grid layout.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        idle();
        // Portrait grid uses 3 columns, and the choice is stored on module 1 as "GRID".
        assertEquals(3, ((GridLayoutManager) recycler().getLayoutManager()).getSpanCount());
        assertEquals("GRID", app.database.getModule(1L).getLayout());
        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        // The delete-all confirmation is answered through its "YES" text.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "YES");
        waitFor(() -> items().isEmpty());
        // A limit of 100 is enough to show that module 1 is left with no articles at all.
        assertTrue(app.database.getFeedItemsByModule(1L, 100, 0).isEmpty());
    }

    /**
     * Scrolling to the end loads the next 50; spacer rows sit in the list while the app is not bought. After a
     * rotation the next page reads on from the last loaded article.
     */
    @Test
    public void scrollingToTheEndLoadsMore() {
        // No sync runs in this test, so News holds only these 110 articles. Dates fall as i rises,
        // e.g. i=0 is at 110,000,000 ms and i=109 at 1,000,000 ms, so newest-first order matches
        // i.
        for (int i = 0; i < 110; i++) {
            FeedItem item = new FeedItem();
            item.setGuid("paging-" + i);
            item.setTitle("Paging article " + i);
            item.setPubDate(new Date(1000000L * (110 - i)));
            app.database.saveFeedItem(1L, item);
        }
        open("News");
        waitFor(() -> items().size() == 50);
        int entries = recycler().getAdapter().getItemCount();
        // More than 51 rows because header and spacer rows sit among the 50 articles.
        assertTrue(entries > 51);
        recycler().scrollToPosition(entries - 1);
        // Scrolling to the last row loads exactly one more page of 50.
        waitFor(() -> items().size() == 100);
        assertEquals("Paging article 99", items().get(99).getTitle());

        RuntimeEnvironment.setQualifiers("w800dp-h360dp-land");
        controller.configurationChange();
        idle();
        recycler().scrollToPosition(recycler().getAdapter().getItemCount() - 1);
        waitFor(() -> items().size() == 110);
        // After the rotation the list continues at article 100, showing that the rotated list
        // reads on from the last loaded article rather than from the start.
        assertEquals("Paging article 100", items().get(100).getTitle());
    }

    /** Download an enclosure from the item menu, pause, resume; the Downloads list shows it; delete it. */
    @Test
    public void itemMenuDownloadsPausesResumesAndDeletesMedia() throws Exception {
        byte[] media = Files.readAllBytes(new File(StubServer.DATA, "media/episode12.wav").toPath());
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Sends 250 bytes every 150 ms, about 1,667 bytes a second, so the download lasts long
        // enough to catch the Downloading and Paused states.
        slow.createContext("/", ex -> {
            ex.sendResponseHeaders(200, media.length);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < media.length; i += 250) {
                    out.write(media, i, Math.min(250, media.length - i));
                    out.flush();
                    Thread.sleep(150);
                }
            } catch (Exception stopped) {
                // A write fails when the client drops the connection, e.g. on pause. The exchange
                // is then closed.
                ex.close();
            }
        });
        slow.start();
        try {
            syncAll();
            // Points every enclosure at the slow server. The URL is passed as a bind argument
            // rather than built into the SQL.
            app.database.getWritableDatabase().execSQL("UPDATE FeedItem SET EnclosureLink = ? WHERE EnclosureLink IS NOT NULL",
                    new Object[]{"http://localhost:" + slow.getAddress().getPort() + "/episode12.wav"});
            open("Podcasts");
            waitFor(() -> items().size() == 2);
            menu(0, "Download");
            // startsWith is used because the state text can carry progress after "Downloading".
            waitFor(() -> state(0).startsWith("Downloading"));
            menu(0, "Pause download");
            waitFor(() -> state(0).equals("Paused"));
            menu(0, "Resume download");
            waitFor(() -> state(0).equals("Downloaded"));
            open("Downloads");
            waitFor(() -> items().size() == 1);
            assertEquals("Episode 12: Learning new rules fast", items().get(0).getTitle());
            // The Downloads navigation title includes the current download count.
            assertTrue(activity.navEntries.stream().anyMatch(e -> e.title.equals("Downloads (1)")));
            open("Podcasts");
            waitFor(() -> items().size() == 2);
            menu(0, "Delete download");
            waitFor(() -> state(0).isEmpty());
            open("Downloads");
            waitFor(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
            assertTrue(activity.navEntries.stream().anyMatch(e -> e.title.equals("Downloads (0)")));
        } finally {
            // The server is stopped even when an assertion fails, so its port and thread don't
            // outlive the test.
            slow.stop(0);
        }
    }

    /** A rotation rebuilds the layout for the new width; coming back refreshes the rows' states. */
    @Test
    public void rotationRebuildsLayoutAndReturnRefreshesRows() {
        syncAll();
        open("News");
        waitFor(() -> items().size() == 10);
        // Portrait gives 1 column and the landscape qualifiers give 2.
        assertEquals(1, ((GridLayoutManager) recycler().getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("w800dp-h360dp-land");
        controller.configurationChange();
        idle();
        assertEquals(2, ((GridLayoutManager) recycler().getLayoutManager()).getSpanCount());
        // In landscape the -2 row sits at position 3 instead of position 2 as in portrait.
        assertEquals(-2, recycler().getAdapter().getItemViewType(3));
        // The article is changed directly in the database, so only a reload on resume can show it.
        app.database.setRead(items().get(0), true);
        controller.pause().resume();
        waitFor(() -> items().get(0).getIsRead());
    }

    /** Scrolling up hides the bottom bar and the mini player, scrolling down shows them. */
    @Test
    public void scrollGesturesHideAndShowBottomBar() {
        syncAll();
        open("News");
        waitFor(() -> items().size() == 10);
        // With a playing item set, showMiniPlayer may make the player visible again on the
        // downward swipe.
        app.playingFeedItemId = items().get(0).getFeedItemId();
        // Finger from 400 to 100 gives a negative dy, which is UP, and hides both bars.
        swipe(400, 100);
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mini_player).getVisibility());
        swipe(100, 400);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mini_player).getVisibility());
    }

    /** Spacer rows: one after the first row, then after every tenth article; none once the app is bought. */
    @Test
    public void spacerRowsOnlyWhileNotBought() {
        syncAll();
        open("News");
        waitFor(() -> items().size() == 10);
        RecyclerView.Adapter<?> adapter = recycler().getAdapter();
        // 10 articles plus 2 non-article rows.
        assertEquals(12, adapter.getItemCount());
        assertEquals(Arrays.asList(-1, 1, -2, 1), Arrays.asList(adapter.getItemViewType(0), adapter.getItemViewType(1),
                adapter.getItemViewType(2), adapter.getItemViewType(3)));
        app.isPremium = true;
        pull();
        // Once bought, the reload leaves 11: the 10 articles plus a single non-article row.
        waitFor(() -> recycler().getAdapter().getItemCount() == 11);
    }

    /** Sort: the sort dialog's choice reorders the list (oldest first, by title). */
    @Test
    public void sortDialogReordersList() {
        syncAll();
        open("News");
        waitFor(() -> items().size() == 10);
        String[] firsts = {"Club hours during the holidays", "Card game league: week 5"};
        for (int i = 0; i < firsts.length; i++) {
            shadowOf(activity).clickMenuItem(R.id.menu_sortby);
            // i + 1 skips entry 0, newest first. It picks 1 (oldest first) and then 2 (by title).
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(i + 1);
            String first = firsts[i];
            waitFor(() -> items().size() == 10 && items().get(0).getTitle().equals(first));
        }
    }

    /** Hide read: read articles leave the list, the menu then offers to show them again. */
    @Test
    public void hideReadHidesReadArticles() {
        syncAll();
        // Marks one News article read in the database before the list loads, so hiding read
        // articles leaves 9.
        app.database.setRead(app.database.getFeedItemsByModule(1L, 1, 0).get(0), true);
        open("News");
        waitFor(() -> items().size() == 10);
        shadowOf(activity).clickMenuItem(R.id.menu_hide_read);
        waitFor(() -> items().size() == 9);
        assertTrue(items().stream().noneMatch(FeedItem::getIsRead));
        // The menu is rebuilt so the show-read entry reflects the new state.
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_show_read).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_show_read);
        waitFor(() -> items().size() == 10);
    }

    /** Undo: a deleted article and the deleted read articles come back from the snackbar. */
    @Test
    public void undoRestoresDeletedArticles() {
        syncAll();
        open("News");
        waitFor(() -> items().size() == 10);
        menu(0, "Delete");
        waitFor(() -> items().size() == 9);
        // "Undo" is searched inside the coordinator layout, where the snackbar is shown.
        click(activity.findViewById(R.id.main_coordinator_layout), "Undo");
        waitFor(() -> items().size() == 10);
        menu(0, "Read / unread");
        menu(1, "Read / unread");
        waitFor(() -> items().stream().filter(FeedItem::getIsRead).count() == 2);
        shadowOf(activity).clickMenuItem(R.id.menu_deleteallread);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "YES");
        waitFor(() -> items().size() == 8);
        // The snackbar text gives the number deleted, here the 2 articles marked read above.
        waitFor(() -> find(activity.findViewById(R.id.main_coordinator_layout), "2 deleted") != null);
        click(activity.findViewById(R.id.main_coordinator_layout), "Undo");
        waitFor(() -> items().size() == 10);
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume, and the intent may be null.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        app = (ApplicationContext) activity.getApplication();
        idle();
    }

    private void syncAll() {
        // false means no feedUpdateAction broadcast is sent, and the test simply polls until the
        // count returns to 0.
        app.syncManager.requestSyncAll(false);
        waitFor(() -> app.getRunningSyncCount() == 0);
    }

    private static String address(String file) {
        return "http://localhost:" + StubServer.port() + "/files/" + file;
    }

    private void open(String title) {
        ListView nav = activity.findViewById(R.id.navigation_list);
        int position = 0;
        // Matches by title prefix, so "Downloads" finds "Downloads (1)". A title that isn't there
        // runs past the end of the list and throws.
        while (!activity.navEntries.get(position).title.startsWith(title))
            position++;
        shadowOf(nav).performItemClick(position);
        idle();
    }

    private RecyclerView recycler() {
        return activity.findViewById(R.id.feeditem_recycler);
    }

    /** The articles the list holds, without the header and spacer rows. */
    private List<FeedItem> items() {
        List<FeedItem> items = new ArrayList<>();
        RecyclerView recycler = recycler();
        // With no list or no adapter yet the result is empty, so waitFor can poll before the
        // screen exists.
        FeedItemAdapter adapter = recycler == null ? null : (FeedItemAdapter) recycler.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // getItem is null for rows that are not articles, and those rows are skipped.
            if (adapter.getItem(i) != null)
                items.add(adapter.getItem(i));
        }
        return items;
    }

    /** The row of the list's article at that index (header and spacer rows not counted). */
    private View row(int article) {
        int position = recycler().getAdapter().getItemCount() - 1;
        // Walks back from the last row until it finds the one whose item sits at that index in
        // items(). It stops at row 0 if none matches.
        while (position > 0 && items().indexOf(((FeedItemAdapter) recycler().getAdapter()).getItem(position)) != article)
            position--;
        // The row is scrolled into view so that it has a view holder to return.
        recycler().scrollToPosition(position);
        idle();
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private String state(int article) {
        return ((TextView) row(article).findViewById(R.id.feeditem_state)).getText().toString();
    }

    /** Long-presses the article's row and taps the entry of its menu. */
    private void menu(int article, String entry) {
        row(article).performLongClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails early if the long-press opened no menu.
        assertTrue(dialog.isShowing());
        click(dialog.getWindow().getDecorView(), entry);
    }

    private SearchView searchView() {
        return (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search).getActionView();
    }

    private Cursor suggestions(Uri uri) {
        // The empty selection argument asks the provider for every stored suggestion.
        return activity.getContentResolver().query(uri, null, null, new String[]{""}, null);
    }

    private int suggestionCount(Uri uri) {
        try (Cursor cursor = suggestions(uri)) {
            return cursor.getCount();
        }
    }

    /** A pull to refresh: the swipe layout calls its listener, the list, once the spinner has settled. */
    private void pull() {
        ((FeedItemListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)).onRefresh();
        idle();
    }

    private void swipe(int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        // Down, one move at the midpoint, then up. The move reports a scroll and the up reports
        // the direction from fromY to toY.
        recycler().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        recycler().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        recycler().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
        idle();
    }

    private static void click(View root, String text) {
        // Waits first, since dialogs and snackbars can show their text only after the looper has
        // run.
        waitFor(() -> find(root, text) != null);
        View view = find(root, text);
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // Depth-first, returning the first TextView whose text matches exactly.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void idle() {
        // Advances the main looper's clock by 600 ms and runs the posted tasks and animations due
        // by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static void waitFor(BooleanSupplier done) {
        // Up to 500 tries, each sleeping 20 ms of real time and then idling the looper, which
        // gives about 10 s of real time for background syncs.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
        // Asserted once more, so a condition that never came true fails the test here.
        assertTrue(done.getAsBoolean());
    }
}
