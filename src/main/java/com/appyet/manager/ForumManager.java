/*
 * Keeps one ForumModule per module id, made lazily from the module's stored JSON, and sends each
 * forum method through app.forumApi with that module. Every getForumModule call, including the
 * ones the other methods make, also sets current. The no-argument methods must therefore follow a
 * call that named the intended module id. Lists are cached on the module: synced forums become
 * items, and subscribed topics are fetched once and paged locally until a clear or a subscription
 * change drops them. An answer counts as accepted only when its result entry is Boolean true.
 */
package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.api.ForumRepository;
import app.core.api.ForumRepository.ForumPage;
import app.core.api.ForumRepository.SubscribeResult;
import app.core.data.forum.ConversationItem;
import app.core.data.forum.ConversationList;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicRecord;

/**
 * The forum modules' state and the forum calls. A refused call answers result false with a message:
 * lists throw it, pages and results carry it.
 */
public class ForumManager {
    private final ApplicationContext app;
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /** The module the last lookup or load was for: isSynced, syncForums, isAuthenticated and authenticate act on it. */
    private ForumModule current;

    public ForumManager(ApplicationContext app) {
        this.app = app;
    }

    /**
     * The module's forum state, made once. Its address is the path in the module's JSON data on the forum host:
     * localhost at port -Dstub.port (8765).
     */
    public synchronized ForumModule getForumModule(long moduleId) {
        // synchronized, so one module is made per id and current is set under the same lock.
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule();
            module.moduleId = moduleId;
            // Throws when the JSON lacks a Path string; nothing is stored then, so the next call
            // tries again.
            String path = JsonParser.parseString(app.database.getModule(moduleId).getJsonData())
                    .getAsJsonObject().get("Path").getAsString();
            // Path is appended directly, so it carries its own leading slash: Path /forum with no
            // port property gives an address ending :8765/forum.
            module.address = "http://localhost:" + Integer.getInteger("stub.port", 8765) + path;
            modules.put(moduleId, module);
        }
        current = module;
        return module;
    }

    public ForumItem getForumItem(long moduleId, String forumId) {
        // Searches items only, which stays null until loadForumItems copies the synced list.
        // Returns null before then, or when no forum has that id.
        List<ForumItem> items = getForumModule(moduleId).items;
        if (items != null) {
            for (ForumItem item : items) {
                if (item.forumId.equals(forumId)) {
                    return item;
                }
            }
        }
        return null;
    }

    public void loadForumModule(long moduleId) {
        // config is fetched once per module; loadConfig itself always refetches.
        if (getForumModule(moduleId).config == null) {
            loadConfig(moduleId);
        }
    }

    public boolean isSynced() {
        // Throws while current is still null. True once syncForums has stored a list, even an
        // empty one; deleteForumCache makes it false again.
        return current.syncedForums != null;
    }

    public void syncForums(String url, String params) {
        // params must be a ready query string, joined to url with '?'. A refused answer throws,
        // and the old list stays.
        current.syncedForums = forums(app.forumApi.call(url + "?" + params, "get_forum"));
    }

    public void saveForumModule(long moduleId) {
        // Only records the sync time on the in-memory module.
        getForumModule(moduleId).syncedAt = new Date();
    }

    public void loadForumItems(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        // Shares the list object rather than copying it, so deleteForumCache nulls syncedForums
        // but leaves items as they were.
        module.items = module.syncedForums;
    }

    public void deleteForumCache(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        module.syncedForums = null;
        module.syncedAt = null;
    }

    public void deleteForumTopics(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        module.subscribedForums = null;
        module.subscribedTopics = null;
    }

    public void clearSubscribedTopics(long moduleId) {
        getForumModule(moduleId).subscribedTopics = null;
    }

    public void loadConfig(long moduleId) {
        // Throws on a refused answer, leaving config null so that loadForumModule tries again.
        getForumModule(moduleId).config = ok(call(moduleId, "get_config"));
    }

    public boolean isAuthenticated() {
        return current.isSignedIn();
    }

    /** Signs the current module in with its kept login: the kept session while the forum knows it, else a new login. */
    public void authenticate(String authUrl, String tokenUrl) {
        ForumModule module = current;
        long id = module.moduleId;
        // The kept session is reused only when get_user_info at tokenUrl answers true. Otherwise,
        // a rejected token included, a full login with the kept name and password follows if
        // authUrl is set. With both null, nothing happens.
        if (tokenUrl != null && isTrue(app.forumApi.call(tokenUrl, "get_user_info"))) {
            module.token = app.accountStore.getToken(id);
        } else if (authUrl != null) {
            signIn(module, authUrl, app.accountStore.getUserName(id), app.accountStore.getPassword(id));
        }
    }

    public void loadUserInfo(long moduleId) {
        HashMap<String, Object> result = call(moduleId, "get_user_info");
        // A refused answer keeps any earlier userInfo.
        if (isTrue(result)) {
            getForumModule(moduleId).userInfo = result;
        }
    }

    /** Signs in and keeps the login; data holds the user's userId and userName. */
    public ForumPage<HashMap<String, Object>> login(long moduleId, String userName, String password) {
        ForumModule module = getForumModule(moduleId);
        return signIn(module, app.forumApi.buildForumUrl(module), userName, password);
    }

    private ForumPage<HashMap<String, Object>> signIn(ForumModule module, String url, String userName,
                                                      String password) {
        HashMap<String, Object> result = app.forumApi.call(url, "login", userName, password);
        // Only an accepted login changes the module or the store. The token and user id come from
        // the answer; the name and password come from the arguments.
        if (isTrue(result)) {
            module.token = (String) result.get("token");
            module.userInfo = result;
            app.accountStore.save(module.moduleId, userName, (String) result.get("userId"), password, module.token);
        }
        // The answer map itself is the data, so it holds every field the forum returned.
        return page(result, result);
    }

    /** mode: "TOP" sticky topics, "ANN" announcements, "" the others. */
    public List<TopicRecord> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) {
        return topics(moduleId, "get_topic", forumId, page, pageSize, mode);
    }

    public List<TopicRecord> getSubscribedTopics(long moduleId, int page, int pageSize) {
        ForumModule module = getForumModule(moduleId);
        // Asks for all subscribed topics once; later pages slice this cache until
        // clearSubscribedTopics, deleteForumTopics or a subscription change drops it.
        if (module.subscribedTopics == null) {
            module.subscribedTopics = topics(moduleId, "get_subscribed_topic");
        }
        List<TopicRecord> all = module.subscribedTopics;
        // page counts from 0. With 45 topics and pageSize 20, page 1 gives topics 20 to 39 and
        // page 2 gives 40 to 44. Page 3 starts at min(60, 45) = 45 and returns an empty list. The
        // copy keeps callers from changing the cache.
        int from = Math.min(page * pageSize, all.size());
        return new ArrayList<>(all.subList(from, Math.min(from + pageSize, all.size())));
    }

    public void loadSubscribedForums(long moduleId) {
        getForumModule(moduleId).subscribedForums = forums(call(moduleId, "get_subscribed_forum"));
    }

    public List<ForumItem> getSubscribedForums(long moduleId) {
        return getForumModule(moduleId).subscribedForums;
    }

    public List<TopicRecord> getParticipatedTopics(long moduleId, int page, int pageSize, String userName,
                                                   String userId) {
        return topics(moduleId, "get_participated_topic", userName, userId, page, pageSize);
    }

    public List<TopicRecord> getUnreadTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "get_unread_topic", page, pageSize);
    }

    public List<TopicRecord> getTimelineTopics(long moduleId, int page, int pageSize) {
        return topics(moduleId, "get_latest_topic", page, pageSize);
    }

    public ForumPage<List<TopicRecord>> getTopicsStartedBy(long moduleId, String userName, String userId) {
        return topicPage(moduleId, "get_user_topic", userName, userId);
    }

    public ForumPage<List<TopicRecord>> getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return topicPage(moduleId, "get_user_reply_post", userName, userId);
    }

    public List<TopicRecord> searchTopics(long moduleId, int page, int pageSize, String query) {
        return topics(moduleId, "search_topic", query, page, pageSize);
    }

    public SubscribeResult subscribeTopic(long moduleId, String topicId) {
        return subscription(moduleId, "subscribe_topic", topicId);
    }

    public SubscribeResult unsubscribeTopic(long moduleId, String topicId) {
        return subscription(moduleId, "unsubscribe_topic", topicId);
    }

    public ForumPage<ConversationList> getConversations(long moduleId, int page, int pageSize) {
        HashMap<String, Object> result = call(moduleId, "get_conversations", page, pageSize);
        ConversationList list = new ConversationList();
        list.conversations = ForumRepository.toList(result.get("conversations"), ConversationItem.class);
        return page(result, list);
    }

    /** data holds the new topic's id. */
    public ForumPage<String> newTopic(long moduleId, String forumId, String subject, String text) {
        HashMap<String, Object> result = call(moduleId, "new_topic", forumId, subject, text);
        return page(result, (String) result.get("topicId"));
    }

    /** recipients: user names separated by commas; data holds the new conversation's id. */
    public ForumPage<String> newConversation(long moduleId, String recipients, String subject, String text) {
        // Trims the string and splits on commas with any spaces around them: ' a , b ' gives a and
        // b, and an empty string gives one empty name.
        String[] userNames = recipients.trim().split("\\s*,\\s*");
        HashMap<String, Object> result = call(moduleId, "new_conversation", userNames, subject, text);
        return page(result, (String) result.get("conversationId"));
    }

    private List<TopicRecord> topics(long moduleId, String method, Object... params) {
        // Refused answers throw here, while topicPage hands them back in a page.
        return ForumRepository.toList(ok(call(moduleId, method, params)).get("topics"), TopicRecord.class);
    }

    private ForumPage<List<TopicRecord>> topicPage(long moduleId, String method, Object... params) {
        HashMap<String, Object> result = call(moduleId, method, params);
        return page(result, ForumRepository.toList(result.get("topics"), TopicRecord.class));
    }

    private SubscribeResult subscription(long moduleId, String method, String topicId) {
        HashMap<String, Object> answer = call(moduleId, method, topicId);
        // Drops the cached subscribed topics whatever the answer, so the next getSubscribedTopics
        // asks again.
        clearSubscribedTopics(moduleId);
        SubscribeResult result = new SubscribeResult();
        result.success = isTrue(answer);
        result.message = (String) answer.get("message");
        return result;
    }

    private HashMap<String, Object> call(long moduleId, String method, Object... params) {
        return app.forumApi.call(getForumModule(moduleId), method, params);
    }

    private static List<ForumItem> forums(HashMap<String, Object> result) {
        return ForumRepository.toList(ok(result).get("forums"), ForumItem.class);
    }

    private static <T> ForumPage<T> page(HashMap<String, Object> result, T data) {
        ForumPage<T> page = new ForumPage<>();
        page.success = isTrue(result);
        // data is null on a refused call even if data was built; message is copied either way and
        // may be null.
        page.data = page.success ? data : null;
        page.message = (String) result.get("message");
        return page;
    }

    private static boolean isTrue(HashMap<String, Object> result) {
        // A missing result entry, or the string true, counts as refused.
        return Boolean.TRUE.equals(result.get("result"));
    }

    private static HashMap<String, Object> ok(HashMap<String, Object> result) {
        if (!isTrue(result)) {
            // A null message gives an exception with a null message.
            throw new IllegalStateException((String) result.get("message"));
        }
        return result;
    }
}
