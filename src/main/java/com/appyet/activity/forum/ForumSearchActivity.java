/*
 * Shows a forum search. onCreate puts a ForumTopicListFragment in Search mode into the content
 * view, passing on the module id and the query. A chosen topic goes to openTopic, which
 * MainActivity uses too.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;

import app.core.api.ForumRepository;
import app.core.common.type.DisplayMode;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicItem;
import app.core.fragment.forum.ForumTopicListFragment;

/** The topics of a forum module that match a search (extras ARG_MODULE_ID, ARG_SEARCH_QUERY). */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicListFragment.ForumSelectionListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        setTitle(query);
        // Only on first creation; after recreation the fragment manager restores the list.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            Fragment list = new ForumTopicListFragment();
            list.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, list).commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        openTopic((ApplicationContext) getApplicationContext(), moduleId, forumId, topicId);
    }

    /** Opens the topic chosen last (the session's selectedItem) on the forum's web site. */
    public static void openTopic(ApplicationContext app, Long moduleId, String forumId, String topicId) {
        // The title and announcement flag come from selectedItem, while the topic and forum ids
        // come from the arguments. selectedItem must be set before this runs; a null one throws
        // NullPointerException here.
        TopicItem topic = app.forumSession.selectedItem;
        ForumModule forum = app.forumManager.getForumModule(moduleId);
        // The text built by buildShareText is opened as a URL through openUrl.
        app.openUrl(ForumRepository.buildShareText(forum, topicId, topic.title, forumId, topic.announcement));
    }
}
