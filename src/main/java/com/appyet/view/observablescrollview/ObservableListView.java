/*
 * A ListView that passes each touch event, together with its current vertical scroll offset, to a
 * ScrollGestureTracker before normal dispatch. The tracker turns these into the registered
 * callbacks.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ObservableListView extends ListView {
    private final ScrollGestureTracker tracker = new ScrollGestureTracker();

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        // Null stops callbacks, because the tracker ignores events while it has no callbacks.
        tracker.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The tracker runs first so callbacks see the gesture even if the list consumes it. The
        // offset is taken before the list scrolls for this event.
        tracker.onTouchEvent(ev, computeVerticalScrollOffset());
        return super.dispatchTouchEvent(ev);
    }
}
