/*
 * Fetches a feed over HTTP and turns its XML into FeedItems stored on the Feed. parse makes a
 * conditional GET with the stored Last-Modified value, then checks the status and the root
 * element. It then walks every event in one pass: an item or entry start opens a FeedItem, child
 * start tags go to read, and the matching end tag closes the item. Every error becomes Failed
 * instead of an exception. Last-Modified is stored only after a successful parse.
 */
package app.parser.feed;

import android.content.Context;
import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Downloads a feed's link and reads it as RSS 2.0. AtomParser and RdfParser read their formats with the same
 * loop: only the root element differs, and the item elements of the three formats have distinct names.
 */
public class RssParser {
    /**
     * The formats are tried in order: the RSS pubDate form with a numeric zone, then the ISO form
     * with a colon offset. Text matching neither gives no date.
     */
    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ssXXX"};
    /**
     * The name the first element must have; because namespaces are processed, this is the local
     * name.
     */
    private final String root;

    public RssParser(Context context) {
        this("rss");
    }

    RssParser(String root) {
        this.root = root;
    }

    public FeedParseResult parse(Feed feed) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            if (feed.getLastModified() != null) {
                // Sends back the server's own Last-Modified text, so a 304 reply ends the parse
                // early.
                con.setRequestProperty("If-Modified-Since", feed.getLastModified());
            }
            int code = con.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new FeedParseResult(FeedParseResult.ParseStatus.NoChange, feed);
            }
            // Any status other than 200, with 304 already handled above, counts as a failure.
            if (code != HttpURLConnection.HTTP_OK) {
                return new FeedParseResult(FeedParseResult.ParseStatus.Failed, feed);
            }
            XmlPullParser p = Xml.newPullParser();
            // With namespaces on, getName returns local names, so dc:date and content:encoded
            // reach read as date and encoded.
            p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect it from the document.
            p.setInput(con.getInputStream(), null);
            // nextTag skips the prolog and whitespace; any other root, such as an Atom document
            // read by RssParser, fails.
            if (p.nextTag() != XmlPullParser.START_TAG || !root.equals(p.getName())) {
                return new FeedParseResult(FeedParseResult.ParseStatus.Failed, feed);
            }
            List<FeedItem> items = new ArrayList<>();
            FeedItem item = null;
            for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                // getName is null for text events, so they never count as item tags.
                boolean itemTag = "item".equals(p.getName()) || "entry".equals(p.getName());
                // An item or entry end tag closes the open item. Elements outside an item, such as
                // the channel's own title, are ignored because item is null there.
                if (e == XmlPullParser.END_TAG && itemTag && item != null) {
                    if (item.getGuid() == null) {
                        // Without a guid or id, the link is used instead, then the title; both can
                        // be null.
                        item.setGuid(item.getLink() != null ? item.getLink() : item.getTitle());
                    }
                    items.add(item);
                    item = null;
                } else if (e == XmlPullParser.START_TAG && itemTag) {
                    item = new FeedItem();
                } else if (e == XmlPullParser.START_TAG && item != null) {
                    // read may consume the element's text with nextText, which leaves the parser
                    // on its end tag, and the loop's next() then moves on.
                    read(p, item);
                }
            }
            feed.setFeedItems(items);
            // This is null when the server sends no such header, and then the next call makes an
            // unconditional request.
            feed.setLastModified(con.getHeaderField("Last-Modified"));
            return new FeedParseResult(FeedParseResult.ParseStatus.Success, feed);
        } catch (Exception e) {
            // Network, XML and number errors all end here, and any items read so far are not
            // stored on the feed.
            return new FeedParseResult(FeedParseResult.ParseStatus.Failed, feed);
        } finally {
            if (con != null) {
                // Runs on every path, including the early returns above.
                con.disconnect();
            }
        }
    }

    private static void read(XmlPullParser p, FeedItem item) throws Exception {
        // Read before the switch, because nextText moves the parser off the start tag and its
        // attributes.
        String href = p.getAttributeValue(null, "href");
        switch (p.getName()) {
            case "title":
                item.setTitle(p.nextText().trim());
                break;
            case "link":
                // An RSS link carries text, while an Atom link carries href.
                if (href == null) {
                    item.setLink(p.nextText().trim());
                } else if ("enclosure".equals(p.getAttributeValue(null, "rel"))) {
                    // An Atom link with rel enclosure becomes the media attachment; among other
                    // href links, the first one becomes the item's link.
                    item.setEnclosureLink(href);
                    item.setEnclosureType(p.getAttributeValue(null, "type"));
                } else if (item.getLink() == null) {
                    item.setLink(href);
                }
                break;
            case "enclosure":
                item.setEnclosureLink(p.getAttributeValue(null, "url"));
                item.setEnclosureType(p.getAttributeValue(null, "type"));
                break;
            // Accepts seconds, m:ss or h:mm:ss, so "1:02:03" gives (1 * 60 + 2) * 60 + 3 = 3723; a
            // part that is not a number fails the whole parse.
            case "duration":
                int seconds = 0;
                for (String part : p.nextText().trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part);
                }
                item.setEnclosureDuration(seconds);
                break;
            case "guid":
            // Atom's id fills the same guid field.
            case "id":
                item.setGuid(p.nextText().trim());
                break;
            case "description":
            case "summary":
            case "content":
            case "encoded":
                // The first of description, summary, content or encoded wins; later ones are
                // skipped without being read.
                if (item.getDescription() == null) {
                    item.setDescription(p.nextText().trim());
                }
                break;
            case "pubDate":
            case "date":
            case "published":
            case "updated":
                // The first date that parses wins. An unparsable date leaves pubDate null, so a
                // later date element can still fill it.
                if (item.getPubDate() == null) {
                    item.setPubDate(parseDate(p.nextText().trim()));
                }
                break;
            default:
                break;
        }
    }

    private static Date parseDate(String text) {
        for (String format : DATE_FORMATS) {
            try {
                // Locale.US lets English day and month names parse whatever the device language
                // is.
                return new SimpleDateFormat(format, Locale.US).parse(text);
            } catch (ParseException ignored) {
                // the next format
            }
        }
        // Null when no format matches, and the caller stores it as no date.
        return null;
    }
}
