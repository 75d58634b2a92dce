/*
 * Hands the activity's options menu to one fragment at a time, with bind taking the binding that
 * held the menu before.
 */
package app.core.menu;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/** Gives the activity's options menu to one screen: the one bound last. */
public class ActivityMenuBinder {
    public final MainActivity activity;
    public final Fragment fragment;

    public ActivityMenuBinder(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /** Hides the items of the screen bound before and rebuilds the menu for this one. */
    public void bind(ActivityMenuBinder previous) {
        // The previous fragment is hidden only when it differs, so rebinding the same fragment
        // keeps its items; a null previous means nothing was bound.
        if (previous != null && previous.fragment != fragment) {
            previous.fragment.setMenuVisibility(false);
        }
        // Makes the activity rebuild its menu, so the fragments that are still visible add their
        // items again.
        activity.invalidateOptionsMenu();
    }
}
