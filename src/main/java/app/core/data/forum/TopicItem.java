/*
 * A TopicRecord row that type marks as either a forum or a topic.
 */
package app.core.data.forum;

public class TopicItem extends TopicRecord {
    public enum ItemType { Forum, Topic }

    public ItemType type;
    public String forumName;
}
