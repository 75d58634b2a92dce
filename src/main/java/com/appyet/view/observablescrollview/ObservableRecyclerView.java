/*
 * A RecyclerView that passes each touch event, together with its current vertical scroll offset,
 * to a ScrollGestureTracker before normal dispatch, exactly as ObservableListView does.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class ObservableRecyclerView extends RecyclerView {
    private final ScrollGestureTracker tracker = new ScrollGestureTracker();

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        // Null stops callbacks, because the tracker returns early while it has none.
        tracker.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The tracker runs before super, so callbacks see every event even when the list consumes
        // it.
        tracker.onTouchEvent(ev, computeVerticalScrollOffset());
        return super.dispatchTouchEvent(ev);
    }
}
