/*
 * Forwards each broadcast it receives to the callbacks given at construction, with the intent
 * unchanged. The registering screen implements FragmentRefreshCallbacks and decides what the
 * intent means.
 */
package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Passes the broadcast a sync sends after it stored items on to the screen that registered it. */
public class FeedUpdateReceiver extends BroadcastReceiver {
    private final FragmentRefreshCallbacks callbacks;

    public FeedUpdateReceiver(FragmentRefreshCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callbacks.onFeedUpdateReceived(intent);
    }
}
