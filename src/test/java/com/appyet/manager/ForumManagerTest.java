/*
 * Runs ForumManager against the forum that StubServer serves. It uses the first database module of
 * type Forum. The tests cover refused and kept logins, syncing and clearing the forum tree, topic
 * lists by kind and page, and the lists that need an account. They also cover subscriptions,
 * conversations and new posts. Calls that need an account come after signIn, and the same calls
 * made before it show what a guest gets: a refusal message in the ForumPage or, for search, an
 * IllegalStateException.
 */
package com.appyet.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.appyet.context.ApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import app.core.api.ForumRepository.ForumPage;
import app.core.data.forum.ConversationItem;
import app.core.data.forum.ConversationList;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicRecord;
import stubs.StubServer;

/** ForumManager against the stand-in forum (stubs/data/forum.json). */
@RunWith(RobolectricTestRunner.class)
public class ForumManagerTest {
    private ApplicationContext app;
    private ForumManager forum;
    private long id;

    @Before
    public void setUp() throws Exception {
        StubServer.ensureStarted();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        forum = app.forumManager;
        // get() throws if no module of type Forum was seeded, which fails setup for every test.
        id = app.database.getModules().stream().filter(m -> m.getType().equals("Forum")).findFirst().get().getModuleId();
    }

    /**
     * Signs in with the account the test forum accepts; the test fails at once if the login is
     * refused.
     */
    private void signIn() {
        assertTrue(forum.login(id, "anna", "meeple42").success);
    }

    @Test
    public void loginIsRefusedWithTheForumsMessageOrKept() {
        ForumPage<HashMap<String, Object>> refused = forum.login(id, "anna", "wrong");
        assertFalse(refused.success);
        assertEquals("Wrong user name or password", refused.message);
        assertFalse(forum.getForumModule(id).isSignedIn());

        signIn();
        // After a successful login the account store keeps the user id under the module id.
        assertEquals("1", app.accountStore.getUserId(id));
        // A new start signs in again with the kept login.
        ForumManager restarted = new ForumManager(app);
        ForumModule module = restarted.getForumModule(id);
        restarted.authenticate(app.accountStore.getAuthUrl(module), app.accountStore.getTokenUrl(module));
        assertTrue(restarted.isAuthenticated());
    }

    /**
     * The module starts unsynced. syncForums fetches the tree from the URL and parameters that
     * forumApi builds, saveForumModule stores it, and loadForumItems reads it back. Items can be
     * looked up by id only after that sequence. deleteForumCache then clears syncedAt and the
     * synced flag.
     */
    @Test
    public void forumTreeIsSyncedAndCleared() {
        ForumModule module = forum.getForumModule(id);
        forum.loadForumModule(id);
        assertFalse(forum.isSynced());
        forum.syncForums(app.forumApi.buildForumUrl(module), app.forumApi.buildForumParams(module));
        forum.saveForumModule(id);
        forum.loadForumItems(id);
        assertTrue(forum.getForumItem(id, "1").isRoot);
        assertEquals("1", forum.getForumItem(id, "3").parentId);
        // Matched as a pattern, so the check holds whatever port the server uses.
        assertTrue(forum.getForumItem(id, "8").url.matches("http://localhost:\\d+/files/club.html"));
        assertTrue(module.isBrowsable() && !module.isGuestSearchAllowed());

        forum.deleteForumCache(id);
        assertNull(module.syncedAt);
        assertFalse(forum.isSynced());
    }

    /**
     * The last argument picks the kind: TOP gives the 2 top topics, ANN the announcements, and an
     * empty string the normal list. With 20 per page, forum 2's 25 normal topics give 20 on page 0
     * and 5 on page 1, so the page argument counts pages, not items.
     */
    @Test
    public void topicsOfAForumByPageAndKind() {
        assertEquals(2, forum.getTopics(id, "2", 0, 20, "TOP").size());
        assertEquals("Forum rules: read before posting", forum.getTopics(id, "2", 0, 20, "ANN").get(0).title);
        List<TopicRecord> first = forum.getTopics(id, "2", 0, 20, "");
        assertEquals(20, first.size());
        assertEquals("General discussion", first.get(0).forumTitle);
        assertEquals(5, forum.getTopics(id, "2", 1, 20, "").size());
    }

    @Test
    public void listModesOfASignedInUserAndAGuest() {
        try {
            forum.searchTopics(id, 0, 20, "game");
            fail();
        } catch (IllegalStateException refused) {
            assertEquals("Guests may not search this forum", refused.getMessage());
        }
        assertFalse(forum.getTopicsStartedBy(id, null, null).success);

        signIn();
        assertEquals("202", forum.getSubscribedTopics(id, 0, 20).get(0).topicId);
        forum.loadSubscribedForums(id);
        assertEquals("3", forum.getSubscribedForums(id).get(0).forumId);
        assertEquals(3, forum.getUnreadTopics(id, 0, 20).size());
        assertEquals(20, forum.getTimelineTopics(id, 0, 20).size());
        for (TopicRecord t : forum.getTopicsStartedBy(id, "anna", "1").data) {
            assertEquals("anna", t.authorUserName);
        }
        assertFalse(forum.getTopicsRepliedBy(id, "anna", "1").data.isEmpty());
        // The participated list must be longer than the started list alone.
        assertTrue(forum.getParticipatedTopics(id, 0, 20, "anna", "1").size()
                > forum.getTopicsStartedBy(id, "anna", "1").data.size());
        assertEquals("Games for a family of five", forum.searchTopics(id, 0, 20, "family").get(0).title);
    }

    /**
     * A guest gets a message instead of an exception. After sign-in, subscribing turns two
     * subscriptions into three, unsubscribing makes them two again, and a second unsubscribe is
     * refused with a message.
     */
    @Test
    public void subscribeAndUnsubscribe() {
        assertEquals("Please sign in first", forum.subscribeTopic(id, "205").message);
        signIn();
        assertTrue(forum.subscribeTopic(id, "205").success);
        assertEquals(3, forum.getSubscribedTopics(id, 0, 20).size());
        assertTrue(forum.unsubscribeTopic(id, "205").success);
        assertEquals(2, forum.getSubscribedTopics(id, 0, 20).size());
        assertEquals("Not subscribed", forum.unsubscribeTopic(id, "205").message);
    }

    @Test
    public void conversationsAndNewPosts() {
        signIn();
        ConversationList box = forum.getConversations(id, 0, 20).data;
        ConversationItem first = box.conversations.get(0);
        assertEquals("Game night at my place", first.title);
        // Participants map to their details under the author's key, and the user name arrives as
        // raw bytes, so it is turned into a String before comparing.
        assertEquals("ben", new String((byte[]) ((HashMap<?, ?>) first.participants.get(first.author)).get("username")));

        // Recipients are given as one comma-separated string, and a name the forum doesn't know is
        // named in the refusal message.
        assertEquals("Unknown user: zed", forum.newConversation(id, "ben, zed", "Dice", "Hi").message);
        assertTrue(forum.newConversation(id, "ben, carla", "Dice order", "Who brings dice?").success);
        assertEquals("Dice order", forum.getConversations(id, 0, 20).data.conversations.get(0).title);

        // On success, data holds the new topic's id, which then heads forum 7's topic list; a
        // subject of only a space is refused.
        ForumPage<String> topic = forum.newTopic(id, "7", "Snacks poll", "Chips or pretzels?");
        assertTrue(topic.success);
        assertEquals(topic.data, forum.getTopics(id, "7", 0, 20, "").get(0).topicId);
        assertEquals("The subject is empty", forum.newTopic(id, "7", " ", "x").message);
    }
}
