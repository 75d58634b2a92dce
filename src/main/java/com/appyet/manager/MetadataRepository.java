package com.appyet.manager;

import com.appyet.data.Feed;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleTwitter;

import java.util.Hashtable;
import java.util.List;

/** The metadata looked up by the lists: feed settings by feed id, the feeds, Twitter settings by module guid. */
public class MetadataRepository {
    private final Metadata metadata;
    public Hashtable<Long, MetadataModuleFeed> feedMetadataById;
    public List<Feed> feeds;
    public Hashtable<Long, Feed> feedsById = new Hashtable<>();

    public MetadataRepository(Metadata metadata) {
        this.metadata = metadata;
    }

    public MetadataModuleTwitter getTwitterMetadata(String guid) {
        for (MetadataModuleTwitter t : metadata.MetadataModuleTwitters) {
            if (t.Guid.equals(guid)) {
                return t;
            }
        }
        return null;
    }
}
