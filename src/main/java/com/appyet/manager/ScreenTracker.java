/*
 * Stores the current screen, then reports the enum constant's name to Analytics, so every change
 * is tracked in that order.
 */
package com.appyet.manager;

import app.model.types.ScreenType;

/** Keeps the screen on show and reports it to analytics. */
public class ScreenTracker {
    private final Analytics analytics;
    public ScreenType currentScreen;

    public ScreenTracker(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setScreen(ScreenType screen) {
        currentScreen = screen;
        // The screen must not be null, because name() is called on it after the field is already
        // set.
        analytics.trackScreen(screen.name());
    }
}
