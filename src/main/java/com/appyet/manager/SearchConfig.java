/*
 * Normalises the metadata's SearchMode to the two supported values.
 */
package com.appyet.manager;

import com.appyet.metadata.MetadataSetting;

/** Where search is offered: 1 a search icon in the toolbar, 2 a search field in the app bar. */
public class SearchConfig {
    private final MetadataSetting setting;

    public SearchConfig(MetadataSetting setting) {
        this.setting = setting;
    }

    public int getSearchMode() {
        // Anything other than 2, including an unset 0, falls back to mode 1.
        return setting.SearchMode == 2 ? 2 : 1;
    }
}
