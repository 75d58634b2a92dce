/*
 * Carries only the list of feed ids read from that JSON.
 */
package app.entity;

import java.util.List;

/** A FeedGroup module's JSON data: the feeds whose articles it lists. */
public class FeedGroupSpec {
    public List<Long> feedIds;
}
