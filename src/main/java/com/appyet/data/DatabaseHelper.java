/*
 * Stores modules, their feeds and the feeds' items in SQLite, and builds every query the lists
 * need. seed fills modules and feeds from the metadata once; items are then added through
 * saveFeedItem and feed state through updateFeedState. All item lists go through queryFeedItems,
 * which adds the visibility rules, sort order and paging. readFeedItems then turns the rows into
 * FeedItem objects with their Feed attached. The read, starred and deleted flags are stored as 0
 * or 1 and changed through updateItem.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.appyet.manager.SettingsManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.entity.FeedGroupSpec;

/** The app's SQLite database: modules, their feeds and the feeds' items. */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * These column orders must match the cursor indexes used in readModule, queryFeeds and
     * readFeedItems; changing one means changing the other.
     */
    private static final String MODULE_COLUMNS = "ModuleId, Guid, Name, Type, Layout, JsonData, SortOrder";
    private static final String FEED_COLUMNS = "FeedId, ModuleId, Guid, Title, Link, ImageLink, FeedType, LastModified";
    private static final String ITEM_COLUMNS = "FeedItemId, FeedId, Guid, Title, Link, Description, PubDate, EnclosureLink,"
            + " EnclosureType, EnclosureDuration, EnclosureCurrentPosition, IsRead, IsStar, IsDeleted";
    /** The orders of settings.getSortBy(), as sortarticleby_entries lists them: newest first, oldest first, title. */
    private static final String[] SORT_ORDERS = {"PubDate DESC", "PubDate ASC", "Title COLLATE NOCASE"};

    private final SettingsManager settings;

    public DatabaseHelper(Context context) {
        super(context, "specialspiel.db", null, 1);
        // This instance is consulted at every item query for hide-read and sort order.
        settings = new SettingsManager(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT,"
                + " JsonData TEXT, SortOrder INTEGER)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT,"
                + " ImageLink TEXT, FeedType TEXT, LastModified TEXT)");
        // UNIQUE (FeedId, Guid) lets saveFeedItem skip an item that a feed already has. SQLite
        // treats NULL values as distinct, so items with a null guid never conflict.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT,"
                + " Title TEXT, Link TEXT, Description TEXT, PubDate INTEGER, EnclosureLink TEXT, EnclosureType TEXT,"
                + " EnclosureDuration INTEGER, EnclosureCurrentPosition INTEGER, IsRead INTEGER DEFAULT 0,"
                + " IsStar INTEGER DEFAULT 0, IsDeleted INTEGER DEFAULT 0, UNIQUE (FeedId, Guid))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Fills the module and feed tables from the metadata, once: does nothing where modules exist. */
    public boolean seed(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        // Any module row means seeding already happened; returns false without writing anything.
        if (android.database.DatabaseUtils.queryNumEntries(db, "Module") > 0) {
            return false;
        }
        // One transaction: a failing insert, such as a duplicate id, throws before
        // setTransactionSuccessful. Then nothing is kept, and the next start seeds again.
        db.beginTransaction();
        try {
            int order = 0;
            for (MetadataModule m : metadata.MetadataModules) {
                ContentValues v = new ContentValues();
                v.put("ModuleId", m.Id);
                v.put("Guid", m.Guid);
                v.put("Name", m.Name);
                v.put("Type", m.Type);
                v.put("Layout", m.Layout);
                v.put("JsonData", m.JsonData);
                // SortOrder is the module's position in the metadata (0, 1, 2 ...), and getModules
                // lists modules by it.
                v.put("SortOrder", order++);
                db.insertOrThrow("Module", null, v);
            }
            for (MetadataModuleFeed f : metadata.MetadataModuleFeeds) {
                ContentValues v = new ContentValues();
                v.put("FeedId", f.Id);
                v.put("ModuleId", f.ModuleId);
                v.put("Guid", f.Guid);
                v.put("Title", f.Title);
                v.put("Link", f.Link);
                db.insertOrThrow("Feed", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return true;
    }

    public List<Module> getModules() {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MODULE_COLUMNS + " FROM Module ORDER BY SortOrder", null)) {
            while (c.moveToNext()) {
                modules.add(readModule(c));
            }
        }
        return modules;
    }

    public Module getModule(Long moduleId) {
        if (moduleId == null) {
            return null;
        }
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + MODULE_COLUMNS + " FROM Module WHERE ModuleId = ?",
                new String[]{String.valueOf(moduleId)})) {
            // ModuleId is the primary key, so there is at most one row; no row gives null.
            return c.moveToNext() ? readModule(c) : null;
        }
    }

    public void setModuleLayout(Long moduleId, String layout) {
        ContentValues v = new ContentValues();
        v.put("Layout", layout);
        getWritableDatabase().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public List<Feed> getFeeds() {
        return queryFeeds(null, null);
    }

    public List<Feed> getFeedsByModule(Long moduleId) {
        return queryFeeds("ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    private List<Feed> queryFeeds(String where, String[] args) {
        List<Feed> feeds = new ArrayList<>();
        // ORDER BY FeedId gives a stable order; a null where lists every feed.
        String sql = "SELECT " + FEED_COLUMNS + " FROM Feed" + (where == null ? "" : " WHERE " + where) + " ORDER BY FeedId";
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(0));
                f.setModuleId(c.getLong(1));
                f.setGuid(c.getString(2));
                f.setTitle(c.getString(3));
                f.setLink(c.getString(4));
                f.setImageLink(c.getString(5));
                // updateFeedState stores the enum name. A stored name that is no longer in the
                // enum throws IllegalArgumentException.
                f.setFeedType(c.isNull(6) ? null : Feed.FeedTypeEnum.valueOf(c.getString(6)));
                f.setLastModified(c.getString(7));
                feeds.add(f);
            }
        }
        return feeds;
    }

    private static Module readModule(Cursor c) {
        Module m = new Module();
        m.setModuleId(c.getLong(0));
        m.setGuid(c.getString(1));
        m.setName(c.getString(2));
        m.setType(c.getString(3));
        m.setLayout(c.getString(4));
        m.setJsonData(c.getString(5));
        m.setSortOrder(c.getInt(6));
        return m;
    }

    public List<FeedItem> getFeedItemsByModule(Long moduleId, long limit, long offset) {
        return queryFeedItems("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", limit, offset, moduleId);
    }

    public List<FeedItem> getFeedItemsByGroup(FeedGroupSpec group, long limit, long offset) {
        // One placeholder per feed id: three ids give IN (?,?,?). An empty group gives IN (NULL),
        // which matches no item.
        return queryFeedItems("FeedId IN (" + marks(group.feedIds.size()) + ")", limit, offset, group.feedIds.toArray());
    }

    public List<FeedItem> getAllFeedItems(long limit, long offset) {
        // The condition 1 matches every item, leaving only the rules that queryFeedItems adds.
        return queryFeedItems("1", limit, offset);
    }

    public List<FeedItem> searchFeedItems(String term, long limit, long offset) {
        // The term is wrapped in % for a contains match; any % or _ inside it act as LIKE
        // wildcards.
        String like = "%" + term + "%";
        return queryFeedItems("Title LIKE ? OR Description LIKE ?", limit, offset, like, like);
    }

    /** The items matching the where clause whose ids are among the given ones (the downloads' ids). */
    public List<FeedItem> getDownloadedFeedItems(String where, List<Long> ids, long limit, long offset) {
        // where is wrapped in parentheses so that an OR inside it stays under the AND with the id
        // list.
        return queryFeedItems("(" + where + ") AND FeedItemId IN (" + marks(ids.size()) + ")", limit, offset, ids.toArray());
    }

    /** The items matching a FeedQuery module's SQL condition. */
    public List<FeedItem> getFeedItemsBySql(String query, long limit, long offset) {
        // The condition goes into the SQL as given, with no arguments.
        return queryFeedItems(query, limit, offset);
    }

    /** Lists the shown items (not deleted, of a stored feed; unread only with hide-read) in the chosen order. */
    private List<FeedItem> queryFeedItems(String where, long limit, long offset, Object... values) {
        // limit and offset are appended after the caller's values because LIMIT ? OFFSET ? are the
        // last placeholders. For searchFeedItems with term x, limit 20 and offset 40, the
        // arguments are %x%, %x%, 20, 40.
        Object[] all = Arrays.copyOf(values, values.length + 2);
        all[values.length] = limit;
        all[values.length + 1] = offset;
        // Items of feeds no longer in Feed, which unsubscribeModule leaves with keepItems, are
        // excluded. FeedItemId breaks ties, so paging with OFFSET neither repeats nor skips rows
        // that have equal sort keys.
        String sql = "SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE IsDeleted = 0 AND FeedId IN (SELECT FeedId FROM Feed)"
                + (settings.isHideRead() ? " AND IsRead = 0" : "") + " AND (" + where + ") ORDER BY "
                + SORT_ORDERS[settings.getSortBy()] + ", FeedItemId LIMIT ? OFFSET ?";
        return readFeedItems(sql, args(all));
    }

    /** Fresh copies of the given items (nulls and negative ids skipped). */
    public List<FeedItem> reloadFeedItems(List<FeedItem> items) {
        List<Object> ids = new ArrayList<>();
        for (FeedItem item : items) {
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0) {
                ids.add(item.getFeedItemId());
            }
        }
        // No visibility filter and no ORDER BY here, so deleted items are returned too and the
        // order is SQLite's, not the input's. With no ids, IN (NULL) gives an empty list.
        return readFeedItems("SELECT " + ITEM_COLUMNS + " FROM FeedItem WHERE FeedItemId IN (" + marks(ids.size()) + ")",
                args(ids.toArray()));
    }

    private List<FeedItem> readFeedItems(String sql, String[] args) {
        // Feeds are loaded once per call into a map, so each row gets its Feed without another
        // query; an item whose feed is gone gets null.
        Map<Long, Feed> feeds = new HashMap<>();
        for (Feed f : getFeeds()) {
            feeds.put(f.getFeedId(), f);
        }
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                FeedItem i = new FeedItem();
                i.setFeedItemId(c.getLong(0));
                i.setFeed(feeds.get(c.getLong(1)));
                i.setGuid(c.getString(2));
                i.setTitle(c.getString(3));
                i.setLink(c.getString(4));
                i.setDescription(c.getString(5));
                // PubDate is stored as epoch milliseconds.
                i.setPubDate(new Date(c.getLong(6)));
                i.setEnclosureLink(c.getString(7));
                i.setEnclosureType(c.getString(8));
                // Null columns stay null rather than becoming 0.
                i.setEnclosureDuration(c.isNull(9) ? null : c.getInt(9));
                i.setEnclosureCurrentPosition(c.isNull(10) ? null : c.getInt(10));
                i.setIsRead(c.getInt(11) == 1);
                i.setIsStar(c.getInt(12) == 1);
                i.setIsDeleted(c.getInt(13) == 1);
                items.add(i);
            }
        }
        return items;
    }

    /** Stores an item of the feed unless the feed has one with its guid; sets the item's row id. True if stored. */
    public boolean saveFeedItem(Long feedId, FeedItem item) {
        ContentValues v = new ContentValues();
        v.put("FeedId", feedId);
        v.put("Guid", item.getGuid());
        v.put("Title", item.getTitle());
        v.put("Link", item.getLink());
        v.put("Description", item.getDescription());
        // A missing publication date is stored as the time of saving.
        v.put("PubDate", (item.getPubDate() != null ? item.getPubDate() : new Date()).getTime());
        v.put("EnclosureLink", item.getEnclosureLink());
        v.put("EnclosureType", item.getEnclosureType());
        v.put("EnclosureDuration", item.getEnclosureDuration());
        SQLiteDatabase db = getWritableDatabase();
        // CONFLICT_IGNORE returns -1 instead of throwing when the (FeedId, Guid) pair already
        // exists.
        long id = db.insertWithOnConflict("FeedItem", null, v, SQLiteDatabase.CONFLICT_IGNORE);
        boolean stored = id != -1;
        if (!stored) {
            // Looks up the existing row, so the item carries its stored id either way.
            try (Cursor c = db.rawQuery("SELECT FeedItemId FROM FeedItem WHERE FeedId = ? AND Guid = ?", args(feedId, item.getGuid()))) {
                c.moveToNext();
                id = c.getLong(0);
            }
        }
        item.setFeedItemId(id);
        return stored;
    }

    /** Keeps what a sync learnt of the feed: its type and the server's Last-Modified. */
    public void updateFeedState(Feed feed) {
        ContentValues v = new ContentValues();
        v.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        v.put("LastModified", feed.getLastModified());
        getWritableDatabase().update("Feed", v, "FeedId = ?", args(feed.getFeedId()));
    }

    /** Marks the item deleted (true) or restores it (false, the undo). */
    public void deleteFeedItem(FeedItem item, boolean deleted) {
        deleteFeedItems(Collections.singletonList(item), deleted);
    }

    /** Marks the items deleted (true) or restores them (false); returns how many rows changed. */
    public int deleteFeedItems(List<FeedItem> items, boolean deleted) {
        int count = 0;
        for (FeedItem item : items) {
            // The object's flag is set before the row, so it changes even when the id has no row.
            // The count only sums rows that were actually updated.
            item.setIsDeleted(deleted);
            count += updateItem(item.getFeedItemId(), "IsDeleted", deleted ? 1 : 0);
        }
        return count;
    }

    public void setStarred(Long feedItemId, boolean starred) {
        updateItem(feedItemId, "IsStar", starred ? 1 : 0);
    }

    public void setRead(FeedItem item, boolean read) {
        updateItem(item.getFeedItemId(), "IsRead", read ? 1 : 0);
    }

    public void setPlayPosition(Long feedItemId, Integer position) {
        updateItem(feedItemId, "EnclosureCurrentPosition", position);
    }

    private int updateItem(Long feedItemId, String column, Integer value) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        // Returns the rows changed: 1 for a stored id, otherwise 0.
        return getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", args(feedItemId));
    }

    /** Mark all read of a module: the items of its feeds, or for a FeedGroup module of the group's feeds. */
    public void markModuleFeedItemsRead(Long moduleId) {
        Module module = getModule(moduleId);
        // A FeedGroup module's feeds come from the feedIds in its JsonData, not from
        // Feed.ModuleId.
        if ("FeedGroup".equals(module.getType())) {
            FeedGroupSpec group = new Gson().fromJson(module.getJsonData(), FeedGroupSpec.class);
            markRead("FeedId IN (" + marks(group.feedIds.size()) + ")", args(group.feedIds.toArray()));
        } else {
            markRead("FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args(moduleId));
        }
    }

    /** Mark all read of a FeedQuery module: the items matching its SQL condition. */
    public void markFeedItemsReadBySql(String query) {
        // The condition is used as given, with no arguments.
        markRead(query, new String[0]);
    }

    /** Mark all read of the given (shown) items; nulls are skipped. */
    public void markFeedItemsRead(List<FeedItem> items) {
        for (FeedItem item : items) {
            if (item != null) {
                setRead(item, true);
            }
        }
    }

    private void markRead(String where, String[] args) {
        ContentValues v = new ContentValues();
        v.put("IsRead", 1);
        // Deleted items keep their read state.
        getWritableDatabase().update("FeedItem", v, "IsDeleted = 0 AND (" + where + ")", args);
    }

    /** Removes the module and its feeds, and unless keepItems the feeds' items. */
    public void unsubscribeModule(Long moduleId, boolean keepItems) {
        SQLiteDatabase db = getWritableDatabase();
        if (!keepItems) {
            // Items are deleted first, because their subquery finds the module's feeds only while
            // the Feed rows still exist.
            db.delete("FeedItem", "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", args(moduleId));
        }
        db.delete("Feed", "ModuleId = ?", args(moduleId));
        db.delete("Module", "ModuleId = ?", args(moduleId));
    }

    public void compact() {
        // VACUUM rebuilds the file to give back space freed by deletes; it cannot run inside a
        // transaction.
        getWritableDatabase().execSQL("VACUUM");
    }

    private static String marks(int count) {
        // Placeholders joined by commas, so 3 gives ?,?,?. A count of 0 gives NULL, so an empty IN
        // () never reaches SQLite as invalid syntax.
        return count == 0 ? "NULL" : TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Every value is bound as text through String.valueOf. SQLite converts numeric text
            // when comparing it with an INTEGER column, so ids still match.
            a[i] = String.valueOf(values[i]);
        }
        return a;
    }
}
