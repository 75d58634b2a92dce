/*
 * Holds a forum entry's ids, parent link, title, address and flags as plain public fields.
 */
package app.core.data.forum;

public class ForumItem {
    public String forumId;
    public String parentId;
    public String title;
    public String url;
    public boolean isRoot;
    public boolean isSpecial;
    public boolean hasNewPost;
}
