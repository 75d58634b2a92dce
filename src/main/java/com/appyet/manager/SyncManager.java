/*
 * Syncs feeds on a background thread named "sync". The thread loads every feed, or a module's
 * feeds, from the database and parses each feed. It saves each parsed item, marks new items, and
 * can broadcast feedUpdateAction to this package when finished. A shared AtomicInteger counts the
 * running syncs, and callers such as tests poll it until it reaches zero. Items saved outside a
 * sync go through saveFeedItem(s) as well, so marking of new items stays the same.
 */
package com.appyet.manager;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.util.AppLogger;
import app.parser.feed.AtomParser;
import app.parser.feed.FeedParseResult;
import app.parser.feed.RdfParser;
import app.parser.feed.RssParser;

/** Fetches the feeds of a module (or of all modules) on a thread of its own and stores their new items. */
public class SyncManager {
    private final ApplicationContext app;
    /**
     * Incremented before a thread starts and decremented in its finally block, so the count is
     * never left high after an exception.
     */
    private final AtomicInteger running = new AtomicInteger();

    public SyncManager(ApplicationContext app) {
        this.app = app;
    }

    /** Syncs every feed; with notify, sends feedUpdateAction when done. */
    public void requestSyncAll(boolean notify) {
        start(null, notify);
    }

    public void syncModule(Long moduleId, boolean notify) {
        start(moduleId, notify);
    }

    public int getRunningCount() {
        return running.get();
    }

    private void start(Long moduleId, boolean notify) {
        // Counting before start() means getRunningCount is already 1 when the call returns. A poll
        // for 0 right afterwards therefore cannot pass before the thread has begun.
        running.incrementAndGet();
        new Thread(() -> {
            try {
                // A null moduleId selects every feed. An exception from any feed ends this run for
                // the remaining feeds.
                for (Feed feed : moduleId == null ? app.database.getFeeds() : app.database.getFeedsByModule(moduleId)) {
                    syncFeed(feed);
                }
            } catch (Exception ex) {
                AppLogger.logException(ex);
            } finally {
                // The count drops before the broadcast is sent, so a receiver that checks the
                // count sees this sync as finished.
                running.decrementAndGet();
            }
            if (notify) {
                sendUpdate();
            }
        }, "sync").start();
    }

    /** Reads the feed with the parser of its type, or while the type is unknown with each parser in turn. */
    private void syncFeed(Feed feed) {
        // Parser i pairs with FeedTypeEnum.values()[i]. This array's order must match the enum's
        // declaration order, or a feed would be parsed with the wrong type.
        RssParser[] parsers = {new RssParser(app), new AtomParser(app), new RdfParser(app)};
        for (int i = 0; i < parsers.length; i++) {
            Feed.FeedTypeEnum type = Feed.FeedTypeEnum.values()[i];
            // With a known type only the matching parser runs. With a null type each one is tried:
            // e.g. parser 0 fails, parser 1 succeeds, and the feed is stored with the second enum
            // constant.
            if (feed.getFeedType() != null && feed.getFeedType() != type) {
                continue;
            }
            // The parser is expected to fill feed.getFeedItems(), which are saved right below.
            FeedParseResult result = parsers[i].parse(feed);
            if (result.getStatus() == FeedParseResult.ParseStatus.Success) {
                for (FeedItem item : feed.getFeedItems()) {
                    saveFeedItem(feed, item);
                }
                // The detected type is kept, so the next sync skips the other parsers.
                feed.setFeedType(type);
                app.database.updateFeedState(feed);
            }
            // Only Failed moves on to the next parser. Success or any other status ends the
            // attempt for this feed.
            if (result.getStatus() != FeedParseResult.ParseStatus.Failed) {
                return;
            }
        }
    }

    /** Stores the item under its feed unless the feed already has it; either way the item gets its row id. */
    public void saveFeedItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        // A true result from saveFeedItem marks the item New. Duplicates stay unflagged.
        if (app.database.saveFeedItem(feed.getFeedId(), item)) {
            item.setFlag(FeedItem.FlagEnum.New);
        }
    }

    /** Stores each item under its own feed; with notify, sends feedUpdateAction after. */
    public void saveFeedItems(List<FeedItem> items, boolean notify) {
        for (FeedItem item : items) {
            // Each item must already carry its feed, since it is saved under item.getFeed().
            saveFeedItem(item.getFeed(), item);
        }
        if (notify) {
            sendUpdate();
        }
    }

    private void sendUpdate() {
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(new Intent(app.feedUpdateAction).setPackage(app.getPackageName()));
    }
}
