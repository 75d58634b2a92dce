/*
 * Stores recent article search queries so the search box can offer them as suggestions.
 */
package app.feeditem;

import android.content.SearchRecentSuggestionsProvider;

/** Keeps the article searches as recent suggestions (authority: package name + ".suggestion.provider"). */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public SearchSuggestionProvider() {
        // DATABASE_MODE_QUERIES saves only the query text.
        setupSuggestions("com.system.dz.specialspiel.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
