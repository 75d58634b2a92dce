/*
 * Holds one feed article's stored columns next to public fields for live download and playback
 * state. compare and applyChange work over the same six fields: title, read, star, deleted,
 * enclosure duration and enclosure position. A freshly read copy can be checked for a change and,
 * if one is found, taken over. Ids, links, text, dates, the flag and the public fields are left as
 * they are.
 */
package com.appyet.data;

import android.net.Uri;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/** An article of a feed, as stored in the FeedItem table. */
public class FeedItem {
    public enum FlagEnum { None, New }

    /** The state of the item's media download (a Download.STATE_* value); -1 none, -2 not looked up yet. */
    public int DownloadState = -2;
    /**
     * Like DownloadState, these three fields are outside compare and applyChange: they keep their
     * values through applyChange and never make two copies differ.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    private Long feedItemId;
    /**
     * The owning feed; applyChange leaves it as it is.
     */
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String author;
    private Date pubDate;
    private String enclosureLink;
    private String enclosureType;
    /**
     * Boxed, so null and 0 are distinct values; compare uses Objects.equals, so two nulls match.
     */
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * Starts at None and is outside compare, so a New flag survives applyChange.
     */
    private FlagEnum flag = FlagEnum.None;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { this.enclosureCurrentPosition = position; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public FlagEnum getFlag() { return flag; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /** The enclosure's address, the key of its download; null without an enclosure. */
    public Uri getMediaUrl() {
        // Parses anew on each call. Uri equality compares the string form, so a DownloadTracker
        // lookup finds the download only when this string is exactly the address it was requested
        // with.
        return enclosureLink == null ? null : Uri.parse(enclosureLink);
    }

    /** True when the stored state shown in a row (title, read, star, deleted, play position) is the same. */
    public boolean compare(FeedItem other, ApplicationContext app) {
        // other must not be null. A change to only the description, link, author, pub date or
        // enclosure link leaves the result true.
        return Objects.equals(title, other.title) && isRead == other.isRead && isStar == other.isStar
                && isDeleted == other.isDeleted && Objects.equals(enclosureDuration, other.enclosureDuration)
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /** Takes over the stored state of a freshly read copy of this item. */
    public void applyChange(FeedItem fresh) {
        // Copies exactly the fields compare checks, so right after this call compare with fresh is
        // true; fresh must not be null.
        title = fresh.title;
        isRead = fresh.isRead;
        isStar = fresh.isStar;
        isDeleted = fresh.isDeleted;
        enclosureDuration = fresh.enclosureDuration;
        enclosureCurrentPosition = fresh.enclosureCurrentPosition;
    }
}
