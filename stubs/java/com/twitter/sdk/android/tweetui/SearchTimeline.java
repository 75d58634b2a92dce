// Stand-in for the Twitter SDK: the tweets matching a search query, newest first.
package com.twitter.sdk.android.tweetui;

import android.net.Uri;

public class SearchTimeline extends ApiTimeline {
    SearchTimeline(String query) {
        super("search/tweets.json?q=" + Uri.encode(query) + "&count=30");
    }

    public static class Builder {
        private String query;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline(query);
        }
    }
}
