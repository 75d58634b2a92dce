/*
 * Holds one feed as a plain bean: its row ids, its identity and links, the syndication format it
 * was read as, the Last-Modified value of its last fetch, and the list of its items. Every field
 * starts null except the item list.
 */
package com.appyet.data;

import java.util.ArrayList;
import java.util.List;

public class Feed {
    /**
     * Only three formats have a value; feedType stays null until one is set.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private FeedTypeEnum feedType;
    /**
     * Starts as an empty list, so items can be added without a null check; setFeedItems swaps in
     * the given list object, null included.
     */
    private List<FeedItem> feedItems = new ArrayList<>();
    /** The server's Last-Modified of the feed's last fetch. */
    private String lastModified;

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    public List<FeedItem> getFeedItems() { return feedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { this.feedItems = feedItems; }
    public String getLastModified() { return lastModified; }
    public void setLastModified(String lastModified) { this.lastModified = lastModified; }
}
