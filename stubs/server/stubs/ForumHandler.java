// Stand-in for the forum's XML-RPC service, which is not to be had here: the methods ForumManager
// calls, answered from stubs/data/forum.json. Sessions, subscriptions, new topics and new
// conversations are kept in memory while the server runs.
package stubs;

import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.ws.commons.serialize.XMLWriterImpl;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.common.TypeFactory;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.apache.xmlrpc.util.SAXParsers;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

public class ForumHandler implements HttpHandler {
    static class User { String userId, userName, name, password, avatarUrl; }

    static class Topic {
        String topicId, forumId, title, kind, authorId, lastReplyId, shortContent;
        Date postTime, lastReplyTime;
        int replyCount, viewCount, likeCount;
        boolean closed;
        List<String> repliers = new ArrayList<>();
    }

    static class Conversation { String id, title, author; Date date; List<String> participants; }

    static class Data {
        Map<String, Object> config;
        List<User> users;
        List<Map<String, Object>> forums;
        List<Topic> topics;
        List<Conversation> conversations;
        Map<String, Set<String>> subscribedTopics, subscribedForums, unread;
    }

    private static final Set<String> SIGNED_IN_ONLY = Set.of("get_subscribed_forum", "get_subscribed_topic",
            "get_unread_topic", "subscribe_topic", "unsubscribe_topic", "new_topic", "get_conversations", "new_conversation");
    private final XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
    private final TypeFactory types = new TypeFactoryImpl(new XmlRpcClient());
    private final Map<String, User> sessions = new HashMap<>();
    private final Data data;

    public ForumHandler(File file) throws IOException {
        try (FileReader in = new FileReader(file, StandardCharsets.UTF_8)) {
            data = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm").create().fromJson(in, Data.class);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            XmlRpcRequestParser request = new XmlRpcRequestParser(config, types);
            XMLReader reader = SAXParsers.newXMLReader();
            reader.setContentHandler(request);
            reader.parse(new InputSource(exchange.getRequestBody()));
            String query = exchange.getRequestURI().getQuery();
            User user = query == null ? null : sessions.get(query.replace("token=", ""));
            String site = "http://" + exchange.getRequestHeaders().getFirst("Host");
            Object result = user == null && SIGNED_IN_ONLY.contains(request.getMethodName())
                    ? refuse("Please sign in first") : answer(request.getMethodName(), request.getParams(), user, site);
            StringWriter out = new StringWriter();
            XMLWriterImpl xml = new XMLWriterImpl();
            xml.setEncoding("UTF-8");
            xml.setWriter(out);
            new XmlRpcWriter(config, xml, types).write(config, result);
            byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception ex) {
            exchange.sendResponseHeaders(500, -1);
        }
        exchange.close();
    }

    private Object answer(String method, List<?> p, User user, String site) {
        String me = user == null ? "" : user.userId;
        switch (method) {
            case "get_config":
                HashMap<String, Object> config = new HashMap<>(data.config);
                config.put("result", true);
                return config;
            case "login":
                for (User u : data.users) {
                    if (u.userName.equals(p.get(0)) && u.password.equals(p.get(1))) {
                        String token = UUID.randomUUID().toString();
                        sessions.put(token, u);
                        return ok("token", token, "userId", u.userId, "userName", u.userName);
                    }
                }
                return refuse("Wrong user name or password");
            case "get_user_info":
                return user == null ? refuse("Not signed in") : ok("userId", user.userId, "userName", user.userName);
            case "get_forum":
                return ok("forums", forums(data.forums.stream(), me, site));
            case "get_subscribed_forum":
                return ok("forums", forums(data.forums.stream().filter(f -> set(data.subscribedForums, me).contains(f.get("forumId"))), me, site));
            case "get_topic":
                return topics(data.topics.stream().filter(t -> t.forumId.equals(p.get(0))
                        && p.get(3).equals(t.kind == null ? "" : t.kind)), me, p, 1);
            case "get_subscribed_topic":
                return topics(data.topics.stream().filter(t -> set(data.subscribedTopics, me).contains(t.topicId)), me, p, -1);
            case "get_unread_topic":
                return topics(data.topics.stream().filter(t -> set(data.unread, me).contains(t.topicId)), me, p, 0);
            case "get_latest_topic":
                return topics(data.topics.stream(), me, p, 0);
            case "get_participated_topic":
            case "get_user_topic":
            case "get_user_reply_post":
                User u = data.users.stream().filter(x -> x.userId.equals(p.get(1)) || x.userName.equals(p.get(0))).findFirst().orElse(null);
                if (u == null) {
                    return refuse("No such user");
                }
                boolean started = !method.equals("get_user_reply_post"), replied = !method.equals("get_user_topic");
                return topics(data.topics.stream().filter(t -> started && t.authorId.equals(u.userId)
                        || replied && t.repliers.contains(u.userId)), me, p, method.equals("get_participated_topic") ? 2 : -1);
            case "search_topic":
                if (user == null && !Boolean.TRUE.equals(data.config.get("guestSearch"))) {
                    return refuse("Guests may not search this forum");
                }
                String words = ((String) p.get(0)).toLowerCase();
                return topics(data.topics.stream().filter(t -> t.title.toLowerCase().contains(words)), me, p, 1);
            case "subscribe_topic":
            case "unsubscribe_topic":
                Set<String> subscribed = data.subscribedTopics.computeIfAbsent(me, k -> new LinkedHashSet<>());
                boolean changed = method.equals("subscribe_topic") ? subscribed.add((String) p.get(0)) : subscribed.remove(p.get(0));
                return changed ? ok() : refuse(method.equals("subscribe_topic") ? "Already subscribed" : "Not subscribed");
            case "new_topic":
                if (((String) p.get(1)).trim().isEmpty()) {
                    return refuse("The subject is empty");
                }
                Topic t = new Topic();
                t.topicId = String.valueOf(1000 + data.topics.size());
                t.forumId = (String) p.get(0);
                t.title = (String) p.get(1);
                t.shortContent = (String) p.get(2);
                t.authorId = me;
                t.postTime = new Date();
                data.topics.add(t);
                return ok("topicId", t.topicId);
            case "get_conversations":
                List<Object> list = new ArrayList<>();
                data.conversations.stream().filter(c -> c.participants.contains(me))
                        .sorted(Comparator.comparing((Conversation c) -> c.date).reversed())
                        .skip((long) (Integer) p.get(0) * (Integer) p.get(1)).limit((Integer) p.get(1))
                        .forEach(c -> list.add(conversation(c)));
                return ok("conversations", list.toArray());
            case "new_conversation":
                Conversation c = new Conversation();
                c.participants = new ArrayList<>(List.of(me));
                for (Object name : (Object[]) p.get(0)) {
                    User to = data.users.stream().filter(x -> x.userName.equals(name)).findFirst().orElse(null);
                    if (to == null) {
                        return refuse("Unknown user: " + name);
                    }
                    c.participants.add(to.userId);
                }
                c.id = "c" + (data.conversations.size() + 1);
                c.title = (String) p.get(1);
                c.author = me;
                c.date = new Date();
                data.conversations.add(c);
                return ok("conversationId", c.id);
            default:
                return refuse("Unknown method " + method);
        }
    }

    private static Set<String> set(Map<String, Set<String>> sets, String userId) {
        return sets.getOrDefault(userId, Set.of());
    }

    private Object[] forums(Stream<Map<String, Object>> forums, String me, String site) {
        return forums.map(f -> {
            HashMap<String, Object> forum = new HashMap<>(f);
            if (f.containsKey("url")) {
                forum.put("url", site + f.get("url"));
            }
            forum.put("hasNewPost", data.topics.stream().anyMatch(t -> t.forumId.equals(f.get("forumId"))
                    && set(data.unread, me).contains(t.topicId)));
            return forum;
        }).toArray();
    }

    /** The topics, latest activity first; paged by the page and page size at p[at], all when at < 0. */
    private HashMap<String, Object> topics(Stream<Topic> topics, String me, List<?> p, int at) {
        Stream<Topic> sorted = topics.sorted(Comparator.comparing((Topic t) -> t.lastReplyTime != null ? t.lastReplyTime : t.postTime).reversed());
        if (at >= 0) {
            int size = (Integer) p.get(at + 1);
            sorted = sorted.skip((long) (Integer) p.get(at) * size).limit(size);
        }
        return ok("topics", sorted.map(t -> topic(t, me)).toArray());
    }

    private HashMap<String, Object> topic(Topic t, String me) {
        User author = user(t.authorId);
        HashMap<String, Object> m = map("topicId", t.topicId, "forumId", t.forumId, "title", t.title, "authorId", t.authorId,
                "authorName", author.name, "authorUserName", author.userName, "avatarUrl", author.avatarUrl,
                "postTime", t.postTime, "replyCount", t.replyCount, "viewCount", t.viewCount, "likeCount", t.likeCount,
                "closed", t.closed, "approved", true, "canSubscribe", !me.isEmpty(),
                "subscribed", set(data.subscribedTopics, me).contains(t.topicId), "hasNewPost", set(data.unread, me).contains(t.topicId),
                "forumTitle", data.forums.stream().filter(f -> f.get("forumId").equals(t.forumId)).findFirst().get().get("title"));
        if (t.shortContent != null) {
            m.put("shortContent", t.shortContent);
        }
        if (t.lastReplyId != null) {
            m.put("lastReplyTime", t.lastReplyTime);
            m.put("postAuthorName", user(t.lastReplyId).name);
        }
        return m;
    }

    private HashMap<String, Object> conversation(Conversation c) {
        HashMap<String, Object> participants = new HashMap<>();
        for (String id : c.participants) {
            User u = user(id);
            participants.put(id, Map.of("username", u.userName.getBytes(StandardCharsets.UTF_8), "icon_url", u.avatarUrl));
        }
        return map("id", c.id, "title", c.title, "author", c.author, "date", c.date, "participants", participants);
    }

    private User user(String id) {
        return data.users.stream().filter(u -> u.userId.equals(id)).findFirst().get();
    }

    private static HashMap<String, Object> map(Object... pairs) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    private static HashMap<String, Object> ok(Object... pairs) {
        HashMap<String, Object> m = map(pairs);
        m.put("result", true);
        return m;
    }

    private static HashMap<String, Object> refuse(String message) {
        return map("result", false, "message", message);
    }
}
