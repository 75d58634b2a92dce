// Stand-in for the Twitter SDK: the app's consumer key and secret, sent with each API request.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {
    public final String consumerKey;
    public final String consumerSecret;

    /**
     * Keeps the values as given, while Twitter Kit throws on a null key or secret and trims both.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
