/*
 * Turns a view's masked touch actions into callbacks: down records the raw Y, each move reports
 * the scroll offset, and up or cancel reports the direction of the whole gesture. State carries
 * from one event to the next, so events must arrive in their normal order.
 */
package com.appyet.view.observablescrollview;

import android.view.MotionEvent;

/** Turns the touch events of a scrolling view into the callbacks: a gesture whose finger went up is UP. */
class ScrollGestureTracker {
    /**
     * Package-private so the observable views can set it directly. Null makes every event a no-op.
     */
    ObservableScrollViewCallbacks callbacks;
    private float downY;
    private boolean dragging;

    void onTouchEvent(MotionEvent ev, int scrollY) {
        if (callbacks == null) {
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getRawY();
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_MOVE:
                // firstScroll is true only for the first move after the previous gesture ended,
                // because dragging is cleared on up or cancel rather than on down.
                callbacks.onScrollChanged(scrollY, !dragging, true);
                dragging = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Raw Y is measured on the screen, not within the view, so the value holds steady
                // while the view scrolls. E.g. a down at 400 and an up at 100 gives -300, which is
                // UP.
                float dy = ev.getRawY() - downY;
                dragging = false;
                // Negative (finger moved up) gives UP, positive gives DOWN, and exactly 0 gives
                // STOP.
                callbacks.onUpOrCancelMotionEvent(dy < 0 ? ScrollState.UP : dy > 0 ? ScrollState.DOWN : ScrollState.STOP);
                break;
        }
    }
}
