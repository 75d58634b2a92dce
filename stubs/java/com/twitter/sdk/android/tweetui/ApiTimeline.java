// Stand-in for the Twitter SDK: a timeline read from the Twitter API at the address in the system property
// twitter.api (default: the stand-in server on this machine, port -Dstub.port or 8765), with the app's keys.
package com.twitter.sdk.android.tweetui;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

abstract class ApiTimeline implements Timeline<Tweet> {
    private final String request;

    /** request: the API path and query, e.g. "statuses/user_timeline.json?screen_name=x". */
    ApiTimeline(String request) {
        this.request = request;
    }

    @Override
    public void next(Long minPosition, Callback<TimelineResult<Tweet>> cb) {
        String base = System.getProperty("twitter.api", "http://localhost:" + Integer.getInteger("stub.port", 8765) + "/twitter");
        String url = base + "/1.1/" + request + (minPosition != null ? "&since_id=" + minPosition : "");
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                List<Tweet> items = Arrays.asList(get(url));
                main.post(() -> cb.success(new Result<>(new TimelineResult<>(items))));
            } catch (Exception e) {
                Twitter.getConfig().logger.e("Twitter", url, e);
                main.post(() -> cb.failure(new TwitterException(url, e)));
            }
        }).start();
    }

    private static Tweet[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        TwitterAuthConfig auth = Twitter.getConfig().authConfig;
        String key = auth.consumerKey + ":" + auth.consumerSecret;
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(key.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new TwitterException("HTTP " + connection.getResponseCode());
        }
        try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Tweet[].class);
        }
    }
}
