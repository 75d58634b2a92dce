// Stand-in for the Twitter SDK: holds the configuration the timelines read their keys and logger from.
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig config;

    public static void initialize(TwitterConfig config) {
        Twitter.config = config;
    }

    public static TwitterConfig getConfig() {
        return config;
    }
}
