// Stand-in for the Twitter SDK: the tweets of one user, newest first.
package com.twitter.sdk.android.tweetui;

import android.net.Uri;

public class UserTimeline extends ApiTimeline {
    UserTimeline(String screenName, Integer maxItemsPerRequest) {
        super("statuses/user_timeline.json?screen_name=" + Uri.encode(screenName) + "&count=" + maxItemsPerRequest);
    }

    public static class Builder {
        private String screenName;
        private Integer maxItemsPerRequest = 30;

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder maxItemsPerRequest(Integer maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public UserTimeline build() {
            return new UserTimeline(screenName, maxItemsPerRequest);
        }
    }
}
