/*
 * Appends each screen name passed to trackScreen, duplicates included, to a public list kept in
 * call order.
 */
package com.appyet.manager;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the analytics service: records the names of the screens shown, sends nothing. */
public class Analytics {
    public final List<String> screens = new ArrayList<>();

    public void trackScreen(String name) {
        screens.add(name);
    }
}
