/*
 * Pairs a parse outcome with its feed. NoChange means the server answered not-modified, and Failed
 * covers every error.
 */
package app.parser.feed;

import com.appyet.data.Feed;

public class FeedParseResult {
    public enum ParseStatus { Success, Failed, NoChange }

    private final ParseStatus status;
    private final Feed feed;

    public FeedParseResult(ParseStatus status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public ParseStatus getStatus() { return status; }
    public Feed getFeed() { return feed; }
}
