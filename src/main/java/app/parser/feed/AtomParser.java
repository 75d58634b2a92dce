/*
 * Reuses RssParser's loop and accepts only documents whose root element is feed.
 */
package app.parser.feed;

import android.content.Context;

/** Downloads a feed's link and reads it as Atom (see RssParser). */
public class AtomParser extends RssParser {
    public AtomParser(Context context) {
        super("feed");
    }
}
