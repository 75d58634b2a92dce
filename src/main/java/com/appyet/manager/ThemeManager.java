/*
 * Takes the app colours and the dark/light choice from the metadata settings and applies them to a
 * Snackbar or to an activity's toolbar. The colour strings are copied into Theme once, at
 * construction. isDarkTheme reads the setting on every call. Colour strings must be in a form
 * Color.parseColor accepts, such as "#RRGGBB".
 */
package com.appyet.manager;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.appyet.metadata.MetadataSetting;
import com.google.android.material.snackbar.Snackbar;
import com.system.dz.specialspiel.R;

/** The app's colours, from the metadata's settings. */
public class ThemeManager {
    /**
     * Mutable colour holder returned by getTheme. Changes made to it are seen by later applyTheme
     * calls.
     */
    public static class Theme {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    private final MetadataSetting setting;
    private final Theme theme = new Theme();

    public ThemeManager(MetadataSetting setting) {
        this.setting = setting;
        theme.ActionBarBgColor = setting.ActionBarBgColor;
        theme.FloatActionButtonBgColor = setting.FloatActionButtonBgColor;
    }

    public boolean isDarkTheme() {
        // Only the exact, case-sensitive "Dark" selects the dark theme. Null or any other value
        // means light.
        return "Dark".equals(setting.Theme);
    }

    public Theme getTheme() {
        return theme;
    }

    public void applyTheme(Snackbar snackbar) {
        // The dark theme gets the lighter grey, #424242, so the bar stays visible against a dark
        // background. The light theme gets #323232.
        snackbar.getView().setBackgroundColor(isDarkTheme() ? Color.parseColor("#424242") : Color.parseColor("#323232"));
        // The action text reuses the floating action button colour.
        snackbar.setActionTextColor(Color.parseColor(theme.FloatActionButtonBgColor));
    }

    public void applyTheme(Activity activity) {
        View toolbar = activity.findViewById(R.id.toolbar);
        // Activities without a view with id toolbar are left unchanged.
        if (toolbar != null) {
            toolbar.setBackgroundColor(Color.parseColor(theme.ActionBarBgColor));
        }
    }
}
