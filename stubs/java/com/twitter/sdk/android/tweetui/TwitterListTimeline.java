// Stand-in for the Twitter SDK: the tweets of the members of a user's list, newest first.
package com.twitter.sdk.android.tweetui;

import android.net.Uri;

public class TwitterListTimeline extends ApiTimeline {
    TwitterListTimeline(String slug, String ownerScreenName) {
        super("lists/statuses.json?slug=" + Uri.encode(slug) + "&owner_screen_name=" + Uri.encode(ownerScreenName) + "&count=30");
    }

    public static class Builder {
        private String slug;
        private String ownerScreenName;

        public Builder slugWithOwnerScreenName(String slug, String ownerScreenName) {
            this.slug = slug;
            this.ownerScreenName = ownerScreenName;
            return this;
        }

        public TwitterListTimeline build() {
            return new TwitterListTimeline(slug, ownerScreenName);
        }
    }
}
