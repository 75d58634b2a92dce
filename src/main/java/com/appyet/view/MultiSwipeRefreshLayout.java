package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A SwipeRefreshLayout over several children: the swipe works while a shown one of them is at its top. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableIds = new int[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableIds = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        for (int id : swipeableIds) {
            View child = findViewById(id);
            if (child != null && child.isShown() && !child.canScrollVertically(-1)) {
                return false;
            }
        }
        return true;
    }
}
