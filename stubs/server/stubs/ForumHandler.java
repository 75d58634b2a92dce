// Stand-in for the forum's XML-RPC service, which is not to be had here: the methods ForumManager
// calls, answered from stubs/data/forum.json, and the topic and conversation pages that the app opens
// (GET viewtopic?f=..&t=.. and conversation?c=..). Sessions, subscriptions, new topics and new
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
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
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

    static class Message { String authorId, text; }

    static class Conversation {
        String id, title, author;
        Date date;
        List<String> participants;
        List<Message> messages = new ArrayList<>();
    }

    static class Data {
        Map<String, Object> config;
        List<User> users;
        List<Map<String, Object>> forums;
        List<Topic> topics;
        List<Conversation> conversations;
        Map<String, Set<String>> subscribedTopics, subscribedForums, unread;
    }

    private static final Set<String> SIGNED_IN_ONLY = Set.of("get_subscribed_forum", "get_subscribed_topic",
            "get_unread_topic", "subscribe_topic", "unsubscribe_topic", "new_topic", "get_conversations",
            "new_conversation");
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
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("GET")
                    && (path.endsWith("/viewtopic") || path.endsWith("/conversation"))) {
                String page = webPage(path.endsWith("/viewtopic"), exchange.getRequestURI());
                if (page == null) {
                    StubServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    StubServer.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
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
            StubServer.send(exchange, 200, "text/xml", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            StubServer.send(exchange, 500, "text/plain", String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object answer(String method, List<?> p, User user, String site) {
        String me = user == null ? "" : user.userId;
        switch (method) {
            case "get_config":
                HashMap<String, Object> config = new HashMap<>(data.config);
                config.put("result", true);
                return config;
            case "login":
                User u = find(x -> x.userName.equals(p.get(0)) && x.password.equals(p.get(1)));
                if (u == null) {
                    return refuse("Wrong user name or password");
                }
                String token = UUID.randomUUID().toString();
                sessions.put(token, u);
                return ok("token", token, "userId", u.userId, "userName", u.userName);
            case "get_user_info":
                return user == null ? refuse("Not signed in") : ok("userId", user.userId, "userName", user.userName);
            case "get_forum":
                return forums(data.forums.stream(), me, site);
            case "get_subscribed_forum":
                Set<String> forumIds = set(data.subscribedForums, me);
                return forums(data.forums.stream().filter(f -> forumIds.contains(f.get("forumId"))), me, site);
            case "get_topic":
                return topics(data.topics.stream().filter(t -> t.forumId.equals(p.get(0))
                        && p.get(3).equals(t.kind == null ? "" : t.kind)), me, p, 1);
            case "get_subscribed_topic":
                Set<String> topicIds = set(data.subscribedTopics, me);
                return topics(data.topics.stream().filter(t -> topicIds.contains(t.topicId)), me, p, -1);
            case "get_unread_topic":
                return topics(data.topics.stream().filter(t -> set(data.unread, me).contains(t.topicId)), me, p, 0);
            case "get_latest_topic":
                return topics(data.topics.stream(), me, p, 0);
            case "get_participated_topic":
            case "get_user_topic":
            case "get_user_reply_post":
                // No user named: the signed-in one (the topic lists do not pass the user on).
                User of = "".equals(p.get(0)) && "".equals(p.get(1)) ? user
                        : find(x -> x.userId.equals(p.get(1)) || x.userName.equals(p.get(0)));
                if (of == null) {
                    return refuse("No such user");
                }
                boolean started = !method.equals("get_user_reply_post"), replied = !method.equals("get_user_topic");
                return topics(data.topics.stream().filter(t -> started && t.authorId.equals(of.userId)
                        || replied && t.repliers.contains(of.userId)), me, p, started && replied ? 2 : -1);
            case "search_topic":
                if (user == null && !Boolean.TRUE.equals(data.config.get("guestSearch"))) {
                    return refuse("Guests may not search this forum");
                }
                String words = ((String) p.get(0)).toLowerCase();
                return topics(data.topics.stream().filter(t -> t.title.toLowerCase().contains(words)), me, p, 1);
            case "subscribe_topic":
                return data.subscribedTopics.computeIfAbsent(me, k -> new LinkedHashSet<>()).add((String) p.get(0))
                        ? ok() : refuse("Already subscribed");
            case "unsubscribe_topic":
                return set(data.subscribedTopics, me).remove(p.get(0)) ? ok() : refuse("Not subscribed");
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
                return ok("conversations", page(data.conversations.stream().filter(c -> c.participants.contains(me))
                        .sorted(Comparator.comparing((Conversation c) -> c.date).reversed()), p, 0)
                        .map(this::conversation).toArray());
            case "new_conversation":
                Conversation c = new Conversation();
                c.participants = new ArrayList<>(List.of(me));
                for (Object name : (Object[]) p.get(0)) {
                    User to = find(x -> x.userName.equals(name));
                    if (to == null) {
                        return refuse("Unknown user: " + name);
                    }
                    c.participants.add(to.userId);
                }
                c.id = "c" + (data.conversations.size() + 1);
                c.title = (String) p.get(1);
                c.author = me;
                c.date = new Date();
                Message m = new Message();
                m.authorId = me;
                m.text = (String) p.get(2);
                c.messages.add(m);
                data.conversations.add(c);
                return ok("conversationId", c.id);
            default:
                return refuse("Unknown method " + method);
        }
    }

    /** The page of a topic (query f and t, announcements without f) or a conversation (query c); null when unknown. */
    private String webPage(boolean isTopic, URI uri) {
        Map<String, String> q = new HashMap<>();
        for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        StringBuilder body = new StringBuilder();
        String title;
        if (isTopic) {
            Topic t = data.topics.stream().filter(x -> x.topicId.equals(q.get("t"))
                    && (!q.containsKey("f") || x.forumId.equals(q.get("f")))).findFirst().orElse(null);
            if (t == null) {
                return null;
            }
            title = t.title;
            body.append("<p>").append(html(find(u -> u.userId.equals(t.authorId)).name)).append("</p>\n<p>")
                    .append(html(t.shortContent == null ? "" : t.shortContent)).append("</p>\n");
        } else {
            Conversation c = data.conversations.stream().filter(x -> x.id.equals(q.get("c"))).findFirst().orElse(null);
            if (c == null) {
                return null;
            }
            title = c.title;
            List<String> names = new ArrayList<>();
            for (String id : c.participants) {
                names.add(html(find(u -> u.userId.equals(id)).name));
            }
            body.append("<p>").append(String.join(", ", names)).append("</p>\n");
            for (Message m : c.messages) {
                body.append("<p><b>").append(html(find(u -> u.userId.equals(m.authorId)).name)).append("</b>: ")
                        .append(html(m.text)).append("</p>\n");
            }
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + html(title)
                + "</title></head>\n<body>\n<h1>" + html(title) + "</h1>\n" + body + "</body></html>\n";
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Set<String> set(Map<String, Set<String>> sets, String userId) {
        return sets.getOrDefault(userId, new LinkedHashSet<>());
    }

    /** The items on the page at p[at] of the page size at p[at + 1]; all of them when at < 0. */
    private static <T> Stream<T> page(Stream<T> items, List<?> p, int at) {
        if (at < 0) {
            return items;
        }
        int size = (Integer) p.get(at + 1);
        return items.skip((long) (Integer) p.get(at) * size).limit(size);
    }

    private HashMap<String, Object> forums(Stream<Map<String, Object>> forums, String me, String site) {
        return ok("forums", forums.map(f -> {
            HashMap<String, Object> forum = new HashMap<>(f);
            if (f.containsKey("url")) {
                forum.put("url", site + f.get("url"));
            }
            forum.put("hasNewPost", data.topics.stream().anyMatch(t -> t.forumId.equals(f.get("forumId"))
                    && set(data.unread, me).contains(t.topicId)));
            return forum;
        }).toArray());
    }

    /** The topics, latest activity first. */
    private HashMap<String, Object> topics(Stream<Topic> topics, String me, List<?> p, int at) {
        return ok("topics", page(topics.sorted(Comparator.comparing((Topic t) -> t.lastReplyId != null ? t.lastReplyTime
                : t.postTime).reversed()), p, at).map(t -> topic(t, me)).toArray());
    }

    private HashMap<String, Object> topic(Topic t, String me) {
        User author = find(u -> u.userId.equals(t.authorId));
        Object forumTitle = data.forums.stream().filter(f -> f.get("forumId").equals(t.forumId))
                .findFirst().get().get("title");
        HashMap<String, Object> m = map("topicId", t.topicId, "forumId", t.forumId, "forumTitle", forumTitle,
                "title", t.title, "authorId", t.authorId, "authorName", author.name, "authorUserName", author.userName,
                "avatarUrl", author.avatarUrl, "postTime", t.postTime, "replyCount", t.replyCount,
                "viewCount", t.viewCount, "likeCount", t.likeCount, "closed", t.closed, "approved", true,
                "canSubscribe", !me.isEmpty(),
                "subscribed", set(data.subscribedTopics, me).contains(t.topicId),
                "hasNewPost", set(data.unread, me).contains(t.topicId));
        if (t.shortContent != null) {
            m.put("shortContent", t.shortContent);
        }
        if (t.lastReplyId != null) {
            m.put("lastReplyTime", t.lastReplyTime);
            m.put("postAuthorName", find(u -> u.userId.equals(t.lastReplyId)).name);
        }
        return m;
    }

    private HashMap<String, Object> conversation(Conversation c) {
        HashMap<String, Object> participants = new HashMap<>();
        for (String id : c.participants) {
            User u = find(x -> x.userId.equals(id));
            participants.put(id, map("username", u.userName.getBytes(StandardCharsets.UTF_8), "icon_url", u.avatarUrl));
        }
        return map("id", c.id, "title", c.title, "author", c.author, "date", c.date, "participants", participants);
    }

    private User find(Predicate<User> test) {
        return data.users.stream().filter(test).findFirst().orElse(null);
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
