package com.appyet.view.observablescrollview;

/** The direction of a finished scroll gesture: UP moves toward the end of the content. */
public enum ScrollState {
    STOP, UP, DOWN
}
