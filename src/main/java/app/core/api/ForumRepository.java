/*
 * Sends XML-RPC calls to a forum module and turns the replies into plain objects. The
 * module-taking call builds the endpoint from the module's address and its token query, then
 * passes it to the URL-taking call. That call creates a new client each time and wraps any failure
 * in IllegalStateException. toList maps an array of structs onto public fields by name, and
 * buildShareText derives the forum's web address from the same module address.
 */
package app.core.api;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.ForumModule;

/** XML-RPC client of the forum: structs arrive as HashMap, arrays as Object[], base64 as byte[]. */
public class ForumRepository {

    public static class ForumPage<T> {
        public boolean success;
        public T data;
        public String message;
    }

    public static class SubscribeResult {
        public boolean success;
        public String message;
    }

    /** The topic's address on the forum's web site; announcements belong to no forum. */
    public static String buildShareText(ForumModule module, String topicId, String title, String forumId,
                                        boolean announcement) {
        // Keeps everything up to and including the last slash of the address, so "x/forum/rpc"
        // becomes "x/forum/", to which "viewtopic?f=3&t=42" is appended; an announcement gets
        // "viewtopic?t=42".
        String site = module.address.substring(0, module.address.lastIndexOf('/') + 1);
        return site + "viewtopic?" + (announcement ? "" : "f=" + forumId + "&") + "t=" + topicId;
    }

    public String buildForumUrl(ForumModule module) {
        return module.address;
    }

    /** The query of each call: the session token of a signed-in module. */
    public String buildForumParams(ForumModule module) {
        // A signed-out module yields an empty query, so the URL built by call ends in a bare "?".
        return module.token == null ? "" : "token=" + module.token;
    }

    public HashMap<String, Object> call(ForumModule module, String method, Object... params) {
        return call(buildForumUrl(module) + "?" + buildForumParams(module), method, params);
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> call(String url, String method, Object... params) {
        try {
            XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
            config.setServerURL(new URL(url));
            XmlRpcClient client = new XmlRpcClient();
            client.setConfig(config);
            Object[] args = new Object[params.length];
            for (int i = 0; i < params.length; i++) {
                // Null arguments go out as empty strings, so every argument has a value to
                // serialise.
                args[i] = params[i] == null ? "" : params[i];
            }
            // The cast expects the method to answer with a struct; any other reply fails here with
            // ClassCastException, which the catch below also wraps.
            return (HashMap<String, Object>) client.execute(method, args);
        } catch (Exception ex) {
            // Every failure, whether a malformed URL, a network error, a fault reply or a wrong
            // reply type, reaches callers as an unchecked IllegalStateException.
            throw new IllegalStateException(ex);
        }
    }

    /** Each struct of the array into a new T, by public field name. */
    public static <T> List<T> toList(Object structs, Class<T> type) {
        // A missing array gives null, not an empty list, so callers must check for it.
        if (structs == null) {
            return null;
        }
        List<T> list = new ArrayList<>();
        try {
            for (Object struct : (Object[]) structs) {
                // T needs a no-argument constructor, and only public fields are matched, inherited
                // ones included.
                T item = type.getDeclaredConstructor().newInstance();
                for (Field f : type.getFields()) {
                    Object value = ((Map<?, ?>) struct).get(f.getName());
                    // An absent key leaves the field at its default. A value of the wrong type
                    // makes set throw IllegalArgumentException, which this catch does not handle.
                    if (value != null) {
                        f.set(item, value);
                    }
                }
                list.add(item);
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        return list;
    }
}
