package app.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuIconTinter {
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item == null ? null : item.getIcon();
        if (icon == null) {
            return;
        }
        // mutate() keeps the tint off other icons that share this drawable's state, and wrap()
        // lets DrawableCompat tint it on older platform versions.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
