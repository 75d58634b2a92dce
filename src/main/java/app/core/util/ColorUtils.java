/*
 * Chooses black or white text for a background by its weighted brightness.
 */
package app.core.util;

import android.graphics.Color;

public class ColorUtils {
    /** Color.WHITE where white reads on that background, Color.BLACK where it does not. */
    public static int getContrastColor(String background) {
        int c = Color.parseColor(background);
        // Weights 0.299, 0.587 and 0.114 give a 0..1 scale; pure yellow FFFF00 gives 0.886, which
        // is above 0.6, so black is chosen.
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.6 ? Color.BLACK : Color.WHITE;
    }

    /** The title colour on that background. */
    public static int getForegroundColor(int background) {
        // Alpha is masked off, so 0x80FF0000 is judged as opaque red.
        return getContrastColor(String.format("#%06X", 0xFFFFFF & background));
    }
}
