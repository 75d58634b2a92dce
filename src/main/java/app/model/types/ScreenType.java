/*
 * Names the screen types, of which only the article view exists here.
 */
package app.model.types;

public enum ScreenType {
    FeedArticleView
}
