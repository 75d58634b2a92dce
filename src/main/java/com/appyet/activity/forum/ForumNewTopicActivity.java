/*
 * Posts a new topic. The forum id is read from the intent at send time, so it is null if the extra
 * is missing.
 */
package com.appyet.activity.forum;

import com.system.dz.specialspiel.R;

import app.core.api.ForumRepository.ForumPage;

/** A new topic (subject and text) in the forum of extra ARG_FORUM_ID. */
public class ForumNewTopicActivity extends ForumFormActivity {
    @Override
    protected int[] hints() {
        return new int[]{R.string.forum_subject, R.string.forum_text};
    }

    @Override
    protected ForumPage<?> send(String[] values) {
        return app.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }
}
