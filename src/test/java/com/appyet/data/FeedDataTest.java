/*
 * Tests the feed pipeline under Robolectric. Parsers read XML served by StubServer, the sync
 * manager fills the database, and the tests then query, sort, delete and mark items through
 * DatabaseHelper. A sync counts as done once setUp's receiver sees a new feedUpdateAction
 * broadcast. waitFor alternates short real sleeps with idling the main looper, so work that
 * background threads post to the main thread completes. The last test moves one enclosure download
 * through ExoPlayer's DownloadManager from queued to stopped, completed and removed.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.entity.FeedGroupSpec;
import app.parser.feed.AtomParser;
import app.parser.feed.FeedParseResult.ParseStatus;
import app.parser.feed.RdfParser;
import app.parser.feed.RssParser;
import stubs.StubServer;

/** The articles data (database, feed parsers, sync) and media downloads, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FeedDataTest {
    private ApplicationContext app;
    private DatabaseHelper db;
    /**
     * Number of feed-update broadcasts received so far; sync compares it with the count taken
     * before its request.
     */
    private int updates;

    @Before
    public void setUp() throws Exception {
        StubServer.ensureStarted();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        db = app.database;
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within the app; each
        // one counts as a finished sync.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates++;
            }
        }, new IntentFilter(app.feedUpdateAction), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Tries every parser on every format, three by three. Only the matching pair (p == f)
     * succeeds, and parsing the same Feed a second time reports NoChange.
     */
    @Test
    public void parsersReadOnlyTheirOwnFormat() {
        RssParser[] parsers = {new RssParser(app), new AtomParser(app), new RdfParser(app)};
        String[] files = {"rss.xml", "atom.xml", "rdf.xml"};
        // Title, link and guid of each format's first item, in the order of files; in the RDF row
        // the guid equals the link.
        String[][] first = {{"Spring Festival of Board Games announced", "http://localhost:8765/club/spring-festival", "club-101"},
                {"Card game league: week 5", "http://localhost:8765/league/week-5", "urn:spielhaus:league:5"},
                {"Dice statistics explained", "http://localhost:8765/notes/dice", "http://localhost:8765/notes/dice"}};
        for (int p = 0; p < 3; p++) {
            for (int f = 0; f < 3; f++) {
                Feed feed = feed("feeds/" + files[f]);
                assertEquals(p == f ? ParseStatus.Success : ParseStatus.Failed, parsers[p].parse(feed).getStatus());
                if (p == f) {
                    FeedItem item = feed.getFeedItems().get(0);
                    assertEquals(Arrays.asList(first[f]), Arrays.asList(item.getTitle(), item.getLink(), item.getGuid()));
                    // Only checks that some date was parsed, that is, a time after the epoch.
                    assertTrue(item.getPubDate().getTime() > 0);
                    assertEquals(ParseStatus.NoChange, parsers[p].parse(feed).getStatus());
                }
            }
        }
        // A file that the server doesn't have yields the Failed status rather than an exception.
        assertEquals(ParseStatus.Failed, parsers[0].parse(feed("feeds/missing.xml")).getStatus());
    }

    /**
     * Module 1 has one feed of each FeedTypeEnum value, in enum order, with ten items between
     * them. A second sync must still leave ten, so stored items are not inserted again. Module 2
     * stays empty because only module 1 was synced.
     */
    @Test
    public void moduleSyncStoresEachItemOnceAndBroadcasts() throws Exception {
        sync(1L);
        assertEquals(10, db.getFeedItemsByModule(1L, 100, 0).size());
        List<Feed.FeedTypeEnum> types = new ArrayList<>();
        db.getFeedsByModule(1L).forEach(f -> types.add(f.getFeedType()));
        assertEquals(Arrays.asList(Feed.FeedTypeEnum.values()), types);
        sync(1L);
        assertEquals(10, db.getFeedItemsByModule(1L, 100, 0).size());
        assertEquals(0, db.getFeedItemsByModule(2L, 100, 0).size());
    }

    /**
     * After a full sync there are 12 items in all, module 2 holds 2 and module 4's group selects
     * 7. getAllFeedItems(5, 5) equals items 5 to 9 of the full list, so the arguments are limit,
     * then offset.
     */
    @Test
    public void listsByModuleGroupAllSearchQueryDownloadsAndPages() throws Exception {
        sync(null);
        List<FeedItem> all = db.getAllFeedItems(100, 0);
        assertEquals(12, all.size());
        assertEquals(ids(all).subList(5, 10), ids(db.getAllFeedItems(5, 5)));
        assertEquals(2, db.getFeedItemsByModule(2L, 100, 0).size());
        // Module 4 stores its group definition as JSON, which Gson turns into the FeedGroupSpec
        // that the group query takes.
        FeedGroupSpec group = new Gson().fromJson(db.getModule(4L).getJsonData(), FeedGroupSpec.class);
        assertEquals(7, db.getFeedItemsByGroup(group, 100, 0).size());
        assertEquals(Arrays.asList("Dice statistics explained"), titles(db.searchFeedItems("seven", 100, 0)));
        assertEquals(Arrays.asList("Spring Festival of Board Games announced", "Festival map published",
                "Volunteers wanted for the Festival"), titles(app.metadataRepository.getQueryItems(db.getModule(3L), 100, 0)));
        List<FeedItem> media = db.getFeedItemsByModule(2L, 100, 0);
        // The first argument is an SQL condition, and the ids limit it to module 2's items; of
        // those two items, only the episode passes.
        assertEquals(Arrays.asList("Episode 12: Learning new rules fast"), titles(db.getDownloadedFeedItems(
                "EnclosureLink is not null AND IsDeleted = 0", ids(media), 100, 0)));
    }

    /**
     * Sort value 0 puts the festival article first, 1 the holiday notice and 2 the league post.
     * After that post is read, hideRead drops it, taking the list from 10 items to 9.
     */
    @Test
    public void listsFollowSortOrderAndHideRead() throws Exception {
        sync(1L);
        assertEquals("Spring Festival of Board Games announced", db.getAllFeedItems(1, 0).get(0).getTitle());
        // Each query reads the current settings, so a change applies to the next list without
        // re-creating anything.
        app.settings.setSortBy(1);
        assertEquals("Club hours during the holidays", db.getAllFeedItems(1, 0).get(0).getTitle());
        app.settings.setSortBy(2);
        FeedItem first = db.getAllFeedItems(1, 0).get(0);
        assertEquals("Card game league: week 5", first.getTitle());
        db.setRead(first, true);
        app.settings.setHideRead(true);
        assertEquals(9, db.getAllFeedItems(100, 0).size());
        assertFalse(ids(db.getAllFeedItems(100, 0)).contains(first.getFeedItemId()));
    }

    /**
     * Module 1 starts with 10 items. Deleting two with true leaves 8, and deleting one more leaves
     * 7. Calling deleteFeedItems(two, false) restores those two and returns 2, giving 9, while the
     * third item stays deleted.
     */
    @Test
    public void deleteUndoesAndMarkAllReadFollowsTheModuleRules() throws Exception {
        sync(null);
        List<FeedItem> two = db.getFeedItemsByModule(1L, 2, 0);
        assertEquals(2, db.deleteFeedItems(two, true));
        db.deleteFeedItem(db.getFeedItemsByModule(1L, 1, 0).get(0), true);
        assertEquals(7, db.getFeedItemsByModule(1L, 100, 0).size());
        assertEquals(2, db.deleteFeedItems(two, false));
        assertEquals(9, db.getFeedItemsByModule(1L, 100, 0).size());
        // Marks module 4's group items read, then the items matched by the first module SQL query
        // from the metadata; the four titles left unread are the ones neither rule reaches.
        db.markModuleFeedItemsRead(4L);
        db.markFeedItemsReadBySql(app.metadata.MetadataModuleFeedSqls.get(0).Query);
        List<String> unread = new ArrayList<>();
        for (FeedItem item : db.getAllFeedItems(100, 0)) {
            if (!item.getIsRead()) {
                unread.add(item.getTitle());
            }
        }
        assertEquals(Arrays.asList("Card game league: week 5", "Episode 12: Learning new rules fast",
                "Episode 11 show notes", "Club hours during the holidays"), unread);
    }

    /**
     * Downloads are paused on the manager first, so the new request stays QUEUED long enough to be
     * seen. pauseMedia must then move it to STOPPED. It reaches COMPLETED with 4044 bytes only
     * after both resumeMedia and resumeDownloads.
     */
    @Test
    public void enclosureDownloadsPausesResumesAndIsDeleted() throws Exception {
        sync(2L);
        FeedItem episode = db.getFeedItemsByModule(2L, 1, 0).get(0);
        assertEquals(Integer.valueOf(1), episode.getEnclosureDuration());
        DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
        DownloadManager manager = ExoDownLoadManger.getSingle().getDownloadManager();
        manager.pauseDownloads();
        // The feed item id goes in as the request id, which is compared with done.request.id
        // below.
        tracker.download(null, episode.getFeedItemId().toString(), episode.getTitle(), episode.getMediaUrl(), "mp4", null);
        waitFor(() -> state(tracker, episode) == Download.STATE_QUEUED);
        app.mediaManager.pauseMedia(episode);
        waitFor(() -> state(tracker, episode) == Download.STATE_STOPPED);
        app.mediaManager.resumeMedia(episode);
        manager.resumeDownloads();
        waitFor(() -> state(tracker, episode) == Download.STATE_COMPLETED);
        Download done = tracker.getDownloads().get(episode.getMediaUrl());
        assertEquals(4044, done.getBytesDownloaded());
        assertEquals(episode.getFeedItemId(), Long.valueOf(done.request.id));
        // Deleting the media must remove the download entry itself, not just mark it, so
        // getDownload returns null.
        app.mediaManager.deleteMedia(episode);
        waitFor(() -> tracker.getDownload(episode.getMediaUrl()) == null);
        assertNull(tracker.getDownloads().get(episode.getMediaUrl()));
    }

    /**
     * -1 means no download is known for the item's media URL; it matches none of the Download
     * state constants.
     */
    private static int state(DownloadTracker tracker, FeedItem item) {
        Download d = tracker.getDownload(item.getMediaUrl());
        return d == null ? -1 : d.state;
    }

    /**
     * The count is taken before the request starts, so a broadcast from an earlier sync cannot end
     * the wait; null syncs all modules. Once the broadcast arrives, no sync may still be running.
     */
    private void sync(Long moduleId) throws InterruptedException {
        int before = updates;
        if (moduleId == null) {
            app.syncManager.requestSyncAll(true);
        } else {
            app.syncManager.syncModule(moduleId, true);
        }
        waitFor(() -> updates > before);
        assertEquals(0, app.getRunningSyncCount());
    }

    /**
     * Tries up to 1000 rounds of 10 ms, about ten seconds, and idles the main looper each round.
     * The final assert fails the test on a timeout instead of returning quietly.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * A Feed with only its link set, pointing at the file under StubServer's files path; the
     * parsers fetch their content from this link.
     */
    private static Feed feed(String path) {
        Feed feed = new Feed();
        feed.setLink("http://localhost:" + StubServer.port() + "/files/" + path);
        return feed;
    }

    private static List<Long> ids(List<FeedItem> items) {
        List<Long> ids = new ArrayList<>();
        items.forEach(i -> ids.add(i.getFeedItemId()));
        return ids;
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        items.forEach(i -> titles.add(i.getTitle()));
        return titles;
    }
}
