/*
 * Sends a new conversation. Values arrive in hint order: index 0 is the recipients text, 1 the
 * subject and 2 the text.
 */
package com.appyet.activity.forum;

import com.system.dz.specialspiel.R;

import app.core.api.ForumRepository.ForumPage;

/** A new conversation: recipients (user names, comma separated), subject and text. */
public class ForumNewConversationActivity extends ForumFormActivity {
    @Override
    protected int[] hints() {
        return new int[]{R.string.forum_recipients, R.string.forum_subject, R.string.forum_text};
    }

    @Override
    protected ForumPage<?> send(String[] values) {
        return app.forumManager.newConversation(moduleId, values[0], values[1], values[2]);
    }
}
