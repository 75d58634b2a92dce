/*
 * Implemented by a screen that receives intents from FeedUpdateReceiver.
 */
package app.receiver;

import android.content.Intent;

public interface FragmentRefreshCallbacks {
    void onFeedUpdateReceived(Intent intent);
}
