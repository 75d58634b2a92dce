/*
 * Decides when the pull-to-refresh gesture may begin by checking a registered set of child view
 * ids instead of the layout's single target view. The ids are resolved with findViewById on every
 * check, so children that are added or swapped later are still found. An empty set keeps refresh
 * from ever starting by pull.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout whose pull starts while each shown swipeable child is at its top. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableChildren = new int[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        // The array is kept as passed, not copied. Ids not found under this layout are skipped.
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableChildren) {
            View view = findViewById(id);
            // The first child that is shown and can't scroll further up, because it is already at
            // its top, lets the pull start. Hidden or missing children are ignored.
            if (view != null && view.isShown() && !view.canScrollVertically(-1)) {
                return false;
            }
        }
        // True blocks the pull. This is also the result when no ids are registered.
        return true;
    }
}
