/*
 * Direction of a finished gesture, as worked out by ScrollGestureTracker.
 */
package com.appyet.view.observablescrollview;

public enum ScrollState {
    STOP, UP, DOWN
}
