package com.appyet.data;

/** An article of a feed (the feed-data work fills in its members). */
public class FeedItem {
}
