/*
 * Darkens a colour by scaling each RGB channel and keeping alpha.
 */
package app.core.support;

import android.graphics.Color;

public class ColorShader {
    /** The colour darkened by the given fraction (0 keeps it, 1 gives black), for a pressed state. */
    public static int shade(int color, double amount) {
        // With amount 0.2, a red of 200 becomes (int)(200 * 0.8) = 160; fractions are truncated.
        double keep = 1 - amount;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep),
                (int) (Color.blue(color) * keep));
    }
}
