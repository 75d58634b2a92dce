/*
 * Looks up metadata-driven list content by walking the lists held in the Metadata object, and runs
 * a module's SQL through the DatabaseHelper. The public maps and feed list are only declared here
 * and are filled from outside. Only feedsById is created up front, so it is an empty table rather
 * than null. Lookups are linear scans, and the first match wins when duplicates exist.
 */
package com.appyet.manager;

import com.appyet.data.DatabaseHelper;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.metadata.MetadataModuleTwitter;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The metadata looked up by the lists: feed settings by feed id, the feeds, Twitter settings by module guid. */
public class MetadataRepository {
    private final Metadata metadata;
    private final DatabaseHelper database;
    /**
     * Left null until assigned from outside. Readers must check for null or know it has been set.
     */
    public Hashtable<Long, MetadataModuleFeed> feedMetadataById;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();

    public MetadataRepository(Metadata metadata, DatabaseHelper database) {
        this.metadata = metadata;
        this.database = database;
    }

    /** The items a FeedQuery module's SQL condition (from the metadata) selects. */
    public List<FeedItem> getQueryItems(Module module, long limit, long offset) {
        // Only the first SQL entry whose ModuleId matches the module is run. Later entries with
        // the same ModuleId are never used.
        for (MetadataModuleFeedSql sql : metadata.MetadataModuleFeedSqls) {
            if (sql.ModuleId == module.getModuleId()) {
                // limit and offset pass straight to the database, so paging works as for other
                // lists (e.g. limit 50, offset 50 gives the second page).
                return database.getFeedItemsBySql(sql.Query, limit, offset);
            }
        }
        // A module with no SQL entry gives an empty, mutable list rather than null.
        return new ArrayList<>();
    }

    public MetadataModuleTwitter getTwitterMetadata(String guid) {
        for (MetadataModuleTwitter t : metadata.MetadataModuleTwitters) {
            // Guid is compared case-sensitively, and the first matching entry is returned. Null
            // means no Twitter settings exist for that guid.
            if (t.Guid.equals(guid)) {
                return t;
            }
        }
        return null;
    }
}
