// Stand-in for the Twitter SDK: a tweet as the Twitter API sends it (the fields the timeline list shows).
package com.twitter.sdk.android.core.models;

public class Tweet {
    public long id;
    public String text;
    public User user;
}
