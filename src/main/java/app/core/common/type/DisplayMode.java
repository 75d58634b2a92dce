/*
 * Names the display modes, one constant for each kind of listing, with no data or behaviour
 * attached.
 */
package app.core.common.type;

public enum DisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
