/*
 * Holds one forum module's connection and cached data. The token doubles as the sign-in state:
 * non-null means signed in, and ForumRepository adds it to every call. The capability checks all
 * read the config map, where only Boolean.TRUE under the key counts. A missing map, a missing key
 * or a value of another type reads as false.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/** A forum module's state: its XML-RPC address, the session and what was fetched from the forum. */
public class ForumModule {
    public long moduleId;
    public String address;
    public String token;
    public HashMap<String, Object> config;
    public HashMap<String, Object> userInfo;
    public List<ForumItem> items;
    public List<ForumItem> syncedForums;
    public Date syncedAt;
    public List<ForumItem> subscribedForums;
    public List<TopicRecord> subscribedTopics;

    public boolean isSignedIn() {
        return token != null;
    }

    public boolean isBrowsable() {
        return flag("guestBrowse");
    }

    public boolean isSearchable() {
        return flag("search");
    }

    public boolean isTopicSearchable() {
        return flag("topicSearch");
    }

    public boolean isGuestSearchAllowed() {
        return flag("guestSearch");
    }

    public boolean isNewPostSupported() {
        return flag("newPost");
    }

    private boolean flag(String key) {
        return config != null && Boolean.TRUE.equals(config.get(key));
    }
}
