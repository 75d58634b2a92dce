package com.appyet.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.ArrayList;
import java.util.List;

/** The app's SQLite database: modules, their feeds and the feeds' items. */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String MODULE_COLUMNS = "ModuleId, Guid, Name, Type, Layout, JsonData, SortOrder";
    private static final String FEED_COLUMNS = "FeedId, ModuleId, Guid, Title, Link, ImageLink, FeedType";

    public DatabaseHelper(Context context) {
        super(context, "specialspiel.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, Layout TEXT,"
                + " JsonData TEXT, SortOrder INTEGER)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT,"
                + " ImageLink TEXT, FeedType TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Fills the module and feed tables from the metadata, once: does nothing where modules exist. */
    public boolean seed(Metadata metadata) {
        SQLiteDatabase db = getWritableDatabase();
        if (android.database.DatabaseUtils.queryNumEntries(db, "Module") > 0) {
            return false;
        }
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
                f.setFeedType(c.isNull(6) ? null : Feed.FeedTypeEnum.valueOf(c.getString(6)));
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
}
