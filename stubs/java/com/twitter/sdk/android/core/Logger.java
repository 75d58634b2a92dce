// Stand-in for the Twitter SDK: where the SDK reports its errors.
package com.twitter.sdk.android.core;

public interface Logger {
    void e(String tag, String message, Throwable t);
}
