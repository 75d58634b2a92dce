/*
 * Reuses RssParser's loop and accepts only documents whose root element is RDF.
 */
package app.parser.feed;

import android.content.Context;

/** Downloads a feed's link and reads it as RDF Site Summary (RSS 1.0, see RssParser). */
public class RdfParser extends RssParser {
    public RdfParser(Context context) {
        super("RDF");
    }
}
