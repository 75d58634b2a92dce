/*
 * Drives MainActivity's forum section under Robolectric against the forum that StubServer serves.
 * Tests select tabs, tap and long-press list rows, dispatch raw touch events and fill form
 * activities, then check adapters, started intents, toasts and forumManager state. openForum
 * routes AsyncTask work onto a PausedExecutorService, so background loads run only when settle
 * drains it together with the main looper; reset undoes that routing. The helpers build on each
 * other: tab finds the screen inside the main content frame, topicTab and browse go one fragment
 * deeper, and tap, pick, tapFooter, swipe and send all end in settle so assertions see loaded
 * data.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumFormActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.system.dz.specialspiel.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicItem;
import app.core.fragment.forum.ForumTopicListFragment;
import app.forum.topic.ForumBrowseFragment;
import app.forum.topic.ForumConversationBoxFragment;
import stubs.StubServer;

/** The forum screens from MainActivity's navigation and the forum's tabs, against the stand-in forum. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    /**
     * Module id passed to forumManager, accountStore and the ARG_MODULE_ID extra of the form
     * intents.
     */
    private static final long FORUM = 5;
    /**
     * AsyncTask work queues here until runAll is called, so each test decides when loads and posts
     * reach the server.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private MainActivity activity;
    private ApplicationContext app;
    private String site;

    @Before
    public void openForum() throws Exception {
        StubServer.ensureStarted();
        // Must come before the activity is built, so loads started during setup land in the paused
        // executor instead of running on their own.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = (ApplicationContext) activity.getApplication();
        // Base of the forum site's addresses, used to check the view-topic and conversation links
        // that rows open.
        site = "http://localhost:" + StubServer.port() + "/forum/";
        chooseForum();
    }

    /**
     * Clicks every navigation row whose text is exactly "Forum". With no such row nothing is
     * clicked, and the later tab lookups fail with a null pointer instead.
     */
    private void chooseForum() {
        ListView nav = activity.findViewById(R.id.navigation_list);
        for (int i = 0; i < nav.getCount(); i++) {
            if (nav.getItemAtPosition(i).toString().equals("Forum")) {
                nav.performItemClick(null, i, i);
            }
        }
        settle();
    }

    @After
    public void reset() {
        // Restores the normal AsyncTask executor before the next test overrides it again;
        // shutdownNow drops tasks still queued.
        ShadowPausedAsyncTask.reset();
        executor.shutdownNow();
    }

    /**
     * Alternates one simulated second of main-looper time with draining the executor, and stops
     * only when a drain ran no task. A finished load posts to the main thread, which may start
     * another task. For example: a tab select posts a load, runAll returns 1, the loop idles so
     * the result is delivered, runAll returns 0, and settle returns.
     */
    private void settle() {
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        } while (executor.runAll() > 0);
    }

    private void signIn(String user, String password) {
        // Logs in through forumManager directly, skipping the sign-in screen, and fails the test
        // at once if the forum refuses.
        assertTrue(app.forumManager.login(FORUM, user, password).success);
    }

    /** Selects tab i of the forum and returns the screen it shows. */
    private Fragment tab(int i) {
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(i).select();
        // Settling before the lookup lets the tab's fragment transaction commit; otherwise
        // container_frame could still hold the previous tab's screen.
        settle();
        // The tab's screen sits two fragment managers deep: the fragment in main_content_frame
        // holds it in its own container_frame.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame)
                .getChildFragmentManager().findFragmentById(R.id.container_frame);
    }

    /** The topic list of tab i (1 to 6). */
    private ForumTopicListFragment topicTab(int i) {
        // Topic tabs nest one level further, in forum_topic_root_frame. The cast throws for tab 0
        // and tab 7, which show other screens.
        return (ForumTopicListFragment) tab(i).getChildFragmentManager().findFragmentById(R.id.forum_topic_root_frame);
    }

    /** In the Forums tab, taps the given rows one after the other; returns the screen then shown. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T browse(int... rows) {
        // Rows are tapped on whatever tab 0 already shows, not from the tree's top. So consecutive
        // browse calls keep walking down, as browseTheForumTree relies on.
        Fragment host = tab(0);
        for (int row : rows) {
            // Each tap replaces the fragment in forum_browse_root_frame, so it is looked up again
            // per row. Every row but the last must lead to another browse list, or the cast fails.
            Fragment shown = host.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
            tap(((ForumBrowseFragment) shown).listView, row);
        }
        // The unchecked cast is only checked where the caller assigns the result, so a wrong
        // expected screen type fails there with ClassCastException.
        return (T) host.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
    }

    private void tap(ListView list, int row) {
        // Rows are data positions; adding the header count makes row 0 the first item, not a
        // header.
        list.performItemClick(null, row + list.getHeaderViewsCount(), 0);
        settle();
    }

    /** Long-presses the row: the items of the context menu it shows. */
    private ListView longPress(ListView list, int row) {
        // getChildAt counts only laid-out children, so the position is shifted by the first
        // visible one; the row must be on screen or this throws a null pointer.
        list.getChildAt(row + list.getHeaderViewsCount() - list.getFirstVisiblePosition()).performLongClick();
        // The context menu appears as an AlertDialog whose list holds MenuItems, which pick then
        // matches by id.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void pick(ListView menu, int itemId) {
        // Clicks every entry with the id; if none matches, nothing is clicked but settle still
        // runs.
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == itemId) {
                menu.performItemClick(null, i, 0);
            }
        }
        settle();
    }

    /** Scrolls to the last row, so the loading footer shows, taps the footer as a finger does, then lets the page come. */
    private void tapFooter(ListView list) {
        // Idling first finishes pending layout, so setSelection works on measured rows.
        shadowOf(Looper.getMainLooper()).idle();
        // getCount includes header and footer views, so count - 2 is the last topic row, and
        // selecting it brings the footer on screen as the last laid-out child.
        list.setSelection(list.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idle();
        View footer = list.getChildAt(list.getChildCount() - 1);
        float y = (footer.getTop() + footer.getBottom()) / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, form a tap that reaches the footer
        // through touch handling rather than performItemClick.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, y, 0));
        settle();
    }

    /**
     * Down, one move and up, 50 ms apart; a fromY larger than toY drags the content upward.
     */
    private void swipe(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, toY, 0));
        settle();
    }

    /** Starts the form, fills its fields and sends it. */
    private <T extends ForumFormActivity> T send(Class<T> form, Intent intent, String... values) {
        // Values fill fields in order, so they must follow the form's field order. Missing values
        // leave fields untouched; extra values throw ArrayIndexOutOfBoundsException.
        T activity = Robolectric.buildActivity(form, intent).setup().get();
        for (int i = 0; i < values.length; i++) {
            activity.fields[i].setText(values[i]);
        }
        // Settling after the click lets the send task finish and its answer come back, so
        // isFinishing and the message are final when checked.
        activity.findViewById(R.id.forum_send).performClick();
        settle();
        return activity;
    }

    private static String message(ForumFormActivity form) {
        // Reads the form's message view, where the forum's refusal text is shown.
        return ((TextView) form.findViewById(R.id.forum_message)).getText().toString();
    }

    private static List<String> titles(ForumBrowseFragment fb) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < fb.adapter.getCount(); i++) {
            titles.add(fb.adapter.getItem(i).title);
        }
        return titles;
    }

    private static List<String> ids(ForumTopicListFragment tl) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < tl.adapter.getCount(); i++) {
            TopicItem item = tl.adapter.getItem(i);
            // Forum rows become "forum " + forumId so they stay apart from topic ids in mixed
            // lists; for example, Subscribed gives "forum 3", "202", "210".
            ids.add(item.type == TopicItem.ItemType.Forum ? "forum " + item.forumId : item.topicId);
        }
        return ids;
    }

    /** The tree from the server; a category opens its sub-forums, a forum its topics, a link its address. */
    @Test
    public void browseTheForumTree() {
        ForumBrowseFragment top = browse();
        assertEquals(Arrays.asList("Community", "Off-topic", "Club website"), titles(top));
        // Row 2 is the link row "Club website", so tapping it starts a view intent for its address
        // instead of opening a screen.
        tap(top.listView, 2);
        assertEquals("http://localhost:" + StubServer.port() + "/files/club.html",
                shadowOf(app).getNextStartedActivity().getDataString());
        Object tree = top.forumData.items;
        // The menu refresh and onRefresh must each put a new items object in forumData;
        // assertNotSame compares identity, so a reload that kept the old list would fail even with
        // equal content.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        assertNotSame(tree, top.forumData.items);
        tree = top.forumData.items;
        top.onRefresh();
        settle();
        assertNotSame(tree, top.forumData.items);
        assertEquals(3, top.adapter.getCount());

        // browse(0) opens Community; the following browse(1) taps row 1 of that list, and the next
        // browse(1) taps "House rules" one level further, reaching its topic list.
        assertEquals(Arrays.asList("General discussion", "Rules questions"), titles(browse(0)));
        assertEquals(Arrays.asList("Rules questions", "House rules"), titles(browse(1)));
        ForumTopicListFragment houseRules = browse(1);
        assertEquals(Arrays.asList("232"), ids(houseRules));
        // Choosing Forum again rebuilds the section, whose eight tabs are indexes 0 to 7 as used
        // by tab and topicTab.
        chooseForum();
        assertEquals(8, ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabCount());
    }

    /**
     * Announcements, then sticky topics, then the others on page 0; the next page on scrolling, then no more. A
     * page that fails keeps the rows shown, and the next scroll loads it.
     */
    @Test
    public void topicsOfAForumPageByPage() {
        // Community, then General discussion: that forum's topic list, first page only.
        ForumTopicListFragment topics = browse(0, 0);
        assertEquals(Arrays.asList("201", "203", "202"), ids(topics).subList(0, 3));
        assertTrue(topics.adapter.getItem(0).announcement && topics.adapter.getItem(1).sticky);
        // Page 0 holds 23 rows, and the footer is kept because more pages may follow.
        assertEquals(23, topics.adapter.getCount());
        assertEquals(1, topics.listView.getFooterViewsCount());

        ForumModule forum = app.forumManager.getForumModule(FORUM);
        String address = forum.address;
        // An address with no forum behind it makes the next-page load fail; the list must stay
        // visible with its rows.
        forum.address = "http://localhost:" + StubServer.port() + "/files/none";
        tapFooter(topics.listView);
        assertEquals(View.VISIBLE, topics.listView.getVisibility());
        forum.address = address;
        // With the address back, scrolling to the end loads the failed page again: 23 + 5 = 28
        // rows, and the footer goes because no more remain.
        topics.listView.setSelection(topics.listView.getCount() - 2);
        settle();
        assertEquals(28, topics.adapter.getCount());
        assertEquals(0, topics.listView.getFooterViewsCount());
        // With no more pages, scrolling away and back to the end starts no new load, so loadTask
        // stays the same object.
        Object last = topics.loadTask;
        topics.listView.setSelection(0);
        settle();
        topics.listView.setSelection(topics.listView.getCount() - 1);
        settle();
        assertSame(last, topics.loadTask);
        // A refresh restarts from page 0; scrolling to the end again must give 28 rows, not pages
        // added twice.
        topics.onRefresh();
        settle();
        topics.listView.setSelection(topics.listView.getCount() - 1);
        settle();
        assertEquals(28, topics.adapter.getCount());
    }

    /** Unread, Subscribed (forums first), Participated, Timeline, My topics and My replies. */
    @Test
    public void theOtherLists() {
        // Tabs 1 to 6 list the user's own data, so sign in first.
        signIn("anna", "meeple42");
        assertEquals(Arrays.asList("203", "215", "229"), ids(topicTab(1)));
        assertEquals(Arrays.asList("forum 3", "202", "210"), ids(topicTab(2)));
        assertTrue(ids(topicTab(3)).containsAll(Arrays.asList("212", "229")));
        assertEquals(20, topicTab(4).adapter.getCount());
        ForumTopicListFragment mine = topicTab(5);
        for (int i = 0; i < mine.adapter.getCount(); i++) {
            assertEquals("anna", mine.adapter.getItem(i).authorUserName);
        }
        assertTrue(ids(topicTab(6)).containsAll(Arrays.asList("202", "229")));
    }

    /** A search submitted in a topic list's search field opens ForumSearchActivity with the results. */
    @Test
    public void searchTopics() {
        // The search item is on the browse screen even while signed out.
        assertTrue(this.<ForumBrowseFragment>browse().searchMenuItem.isVisible());
        signIn("anna", "meeple42");
        // Submitting starts ForumSearchActivity; Robolectric only records the intent, so the test
        // builds the activity from it.
        topicTab(4).searchView.setQuery("family", true);
        Intent search = shadowOf(app).getNextStartedActivity();
        ForumSearchActivity results = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        settle();
        Fragment list = results.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(Arrays.asList("212"), ids((ForumTopicListFragment) list));
    }

    /** A topic row opens the topic's page on the forum's site; a forum row opens that forum. */
    @Test
    public void openATopicOrAForumRow() {
        signIn("anna", "meeple42");
        browse();
        ForumTopicListFragment subscribed = topicTab(2);
        // Row 1 of Subscribed is topic 202 in forum 2, which opens the view-topic link instead of
        // a screen.
        tap(subscribed.listView, 1);
        assertEquals(site + "viewtopic?f=2&t=202", shadowOf(app).getNextStartedActivity().getDataString());
        // Row 0 is forum 3; it opens inside the Subscribed tab's forum_browse_root_frame, so
        // tab(2) is looked up again.
        tap(subscribed.listView, 0);
        Fragment host = tab(2);
        ForumBrowseFragment forum = (ForumBrowseFragment) host.getChildFragmentManager()
                .findFragmentById(R.id.forum_browse_root_frame);
        assertEquals(Arrays.asList("Rules questions", "House rules"), titles(forum));
        tap(forum.listView, 0);
        Fragment topics = host.getChildFragmentManager().findFragmentById(R.id.forum_browse_root_frame);
        assertEquals(Arrays.asList("231", "230", "229"), ids((ForumTopicListFragment) topics));
    }

    /** The context menu subscribes to a topic, unsubscribes and shares it. */
    @Test
    public void subscribeUnsubscribeAndShare() {
        signIn("ben", "dice-roll");
        ForumTopicListFragment timeline = topicTab(4);
        TopicItem topic = timeline.adapter.getItem(0);
        // The toggle changes the shown TopicItem itself and the server's subscriptions, read back
        // as page 0 of up to 20.
        pick(longPress(timeline.listView, 0), R.id.menu_toggle_subscribe);
        assertTrue(topic.subscribed);
        assertEquals(topic.topicId, app.forumManager.getSubscribedTopics(FORUM, 0, 20).get(0).topicId);
        // A second toggle removes it, which empties the list only because ben has no other
        // subscriptions.
        pick(longPress(timeline.listView, 0), R.id.menu_toggle_subscribe);
        assertTrue(app.forumManager.getSubscribedTopics(FORUM, 0, 20).isEmpty());

        pick(longPress(timeline.listView, 0), R.id.menu_share);
        // Sharing starts a chooser; the share intent travels in its EXTRA_INTENT, with the title,
        // a blank line, then the view-topic link.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(topic.title + "\n\n" + site + "viewtopic?f=" + topic.forumId + "&t=" + topic.topicId,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Signed out, the new-topic button asks for a sign-in; signed in, it posts the topic and the list reloads. */
    @Test
    public void newTopic() {
        // Community, Rules questions, then its first row: a topic list that shows the new-topic
        // button.
        ForumTopicListFragment rules = browse(0, 1, 0);
        assertFalse(rules.fab.isHidden());
        // Signed out, the button only starts ForumSignInActivity.
        rules.fab.performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
        send(ForumSignInActivity.class, signIn, "carla", "tile-layer");

        rules.fab.performClick();
        IntentForResult post = shadowOf(activity).getNextStartedActivityForResult();
        ForumNewTopicActivity form = send(ForumNewTopicActivity.class, post.intent, "Variant scoring", "Tried it?");
        // The form finishes with result code 1 when the forum accepts the topic.
        assertEquals(1, shadowOf(form).getResultCode());
        // Robolectric delivers no results by itself, so the result is fed back by hand; the list
        // then reloads with the new topic first.
        shadowOf(activity).receiveResult(post.intent, 1, null);
        settle();
        assertEquals("Variant scoring", rules.adapter.getItem(0).title);
    }

    /** A refused login shows the forum's message; a good one is kept. */
    @Test
    public void signIn() {
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", FORUM);
        // A refused login keeps the screen open with the forum's own message.
        ForumSignInActivity refused = send(ForumSignInActivity.class, intent, "anna", "wrong");
        assertFalse(refused.isFinishing());
        assertEquals("Wrong user name or password", message(refused));
        assertTrue(send(ForumSignInActivity.class, intent, "anna", "meeple42").isFinishing());
        assertEquals("anna", app.accountStore.getUserName(FORUM));
        assertTrue(app.forumManager.getForumModule(FORUM).isSignedIn());
    }

    /** Conversations page by page (sign-in first), open one, refresh; a new one reloads the list. */
    @Test
    public void conversations() {
        // Tab 7 is the conversation box; signed out, it only shows a toast.
        ForumConversationBoxFragment box = (ForumConversationBoxFragment) tab(7);
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
        send(ForumSignInActivity.class, signIn, "ben", "dice-roll");
        // One conversation per page makes even a short box need several pages.
        box.pageSize = 1;
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        executor.runAll();
        ForumModule forum = app.forumManager.getForumModule(FORUM);
        String token = forum.token;
        // Without a token the next-page load fails, and the list must stay visible.
        forum.token = null;
        tapFooter(box.listView);
        assertEquals(View.VISIBLE, box.listView.getVisibility());
        forum.token = token;
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        settle();
        int count = box.adapter.getCount();
        // After the refresh all pages are loaded: at least two rows, hasMore false and no footer.
        assertTrue(count >= 2);
        assertFalse(box.hasMore);
        assertEquals(0, box.listView.getFooterViewsCount());
        int row = 0;
        // Finds the row of c1; if c1 is missing, getItem eventually throws.
        while (!box.adapter.getItem(row).id.equals("c1")) {
            row++;
        }
        // Child row + 1 assumes one header and a list scrolled to the top.
        View c1 = box.listView.getChildAt(row + 1);
        assertEquals("ben", ((TextView) c1.findViewById(R.id.conversationauthor)).getText().toString());
        tap(box.listView, row);
        assertEquals(site + "conversation?c=c1", shadowOf(app).getNextStartedActivity().getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        IntentForResult post = shadowOf(activity).getNextStartedActivityForResult();
        // Values fill recipients, title and body in that order.
        send(ForumNewConversationActivity.class, post.intent, "carla", "Rulebook swap", "Bring yours");
        // As in newTopic, the result is fed back by hand; the box reloads with the new
        // conversation first and one more row.
        shadowOf(activity).receiveResult(post.intent, 1, null);
        settle();
        assertEquals("Rulebook swap", box.adapter.getItem(0).title);
        assertEquals(count + 1, box.adapter.getCount());
    }

    /** Scrolling up hides the new-topic button and the toolbar, scrolling down shows them. */
    @Test
    public void scrollingHidesAndShowsTheButtonAndTheToolbar() {
        ForumTopicListFragment topics = browse(0, 0);
        // Dragging from y 600 to y 200 scrolls the content up, which hides the button and the
        // toolbar; the reverse drag shows them.
        swipe(topics.listView, 600, 200);
        assertTrue(topics.fab.isHidden());
        assertFalse(activity.isToolbarShown());
        swipe(topics.listView, 200, 600);
        assertFalse(topics.fab.isHidden());
        assertTrue(activity.isToolbarShown());
    }

    /** Signed out: lists that need a user show the forum's message or the standard one; no subscribe item. */
    @Test
    public void signedOutPaths() {
        // Subscribed signed out: the forum gives no message, so the standard one is toasted; My
        // topics shows the forum's "No such user".
        topicTab(2);
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
        topicTab(5);
        assertEquals("No such user", ShadowToast.getTextOfLatestToast());
        ForumTopicListFragment topics = browse(0, 0);
        ListView menu = longPress(topics.listView, 0);
        // Four items, share first; the subscribe item is left out while signed out.
        assertEquals(4, menu.getCount());
        assertEquals(R.id.menu_share, ((MenuItem) menu.getItemAtPosition(0)).getItemId());
        shadowOf(activity).clickMenuItem(R.id.menu_new_thread);
        assertEquals(ForumSignInActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** What the forum refuses keeps the form open with the forum's message. */
    @Test
    public void refusedPostsShowTheForumsMessage() {
        signIn("dmitri", "worker-placement");
        Intent intent = new Intent(app, ForumNewTopicActivity.class).putExtra("ARG_MODULE_ID", FORUM)
                .putExtra("ARG_FORUM_ID", "7");
        // A subject of one space counts as empty, and the form stays open.
        ForumFormActivity topic = send(ForumNewTopicActivity.class, intent, " ", "text");
        assertEquals("The subject is empty", message(topic));
        assertFalse(topic.isFinishing());
        // The same intent is reused with a new class, keeping its module and forum extras.
        intent.setClass(app, ForumNewConversationActivity.class);
        ForumFormActivity conversation = send(ForumNewConversationActivity.class, intent, "ben, zed", "Hi", "Hello");
        assertEquals("Unknown user: zed", message(conversation));
    }
}
