/*
 * Plain holder the forum screens fill before opening the next screen, which reads the selected
 * topic and conversation.
 */
package com.appyet.manager;

import app.core.data.forum.ConversationItem;
import app.core.data.forum.TopicItem;

/** What the forum screens hand on to the screen they open. */
public class ForumSession {
    public TopicItem selectedItem;
    public ConversationItem currentConversation;
}
