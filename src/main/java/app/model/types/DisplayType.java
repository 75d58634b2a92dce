/*
 * Names the display types; SearchHostFragment passes Search by its name as a string argument.
 */
package app.model.types;

public enum DisplayType {
    All, Module, Search, FeedQuery, FeedGroup, Preview, Download, Media
}
