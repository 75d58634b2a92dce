// Stand-in for the Twitter SDK: a source of tweets the list adapter loads from.
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;

public interface Timeline<T> {
    /** Loads the newest items, those after minPosition when it is given. */
    void next(Long minPosition, Callback<TimelineResult<T>> cb);
}
