/*
 * Picks the toolbar title for a feed screen and falls back to the application's label when the
 * given name is null or blank.
 */
package app.common;

import android.content.Context;

public class FeedTitleFormatter {
    /** The title shown in the toolbar: the name trimmed, or the app's name where there is none. */
    public static String format(Context context, String name) {
        if (name == null || name.trim().isEmpty()) {
            return context.getString(context.getApplicationInfo().labelRes);
        }
        return name.trim();
    }
}
