/*
 * Two requests the main screen makes of its list: search collapsed, sync.
 */
package app.ui;

/** What the main screen asks of the article list it shows. */
public interface FeedListCallbacks {
    boolean onSearchCollapsed();

    void onSyncRequested();
}
