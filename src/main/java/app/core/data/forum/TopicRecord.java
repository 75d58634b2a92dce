/*
 * Plain public fields for one topic: its forum, ids and title, author, times, counters and state
 * flags. Zero, false and null stand for any value that was never set.
 */
package app.core.data.forum;

import java.util.Date;

public class TopicRecord {
    public String forumId;
    public String forumTitle;
    public String topicId;
    public String title;
    public String prefix;
    public String shortContent;
    public String authorId;
    public String authorName;
    public String authorUserName;
    public String postAuthorName;
    public String avatarUrl;
    public Date postTime;
    public Date lastReplyTime;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public boolean sticky;
    public boolean announcement;
    public boolean closed;
    public boolean deleted;
    public boolean approved;
    public boolean hasNewPost;
    public boolean subscribed;
    public boolean canSubscribe;
    public boolean canDelete;
    public boolean canClose;
}
