// Stand-in server, Twitter API part (under /twitter/1.1/): user, search, collection and list timelines computed
// from stubs/data/tweets.json, newest first, newer than since_id, at most count; 401 without an Authorization.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class TwitterApi implements HttpHandler {
    private final JsonObject data;

    public TwitterApi() throws IOException {
        try (Reader reader = new FileReader(new File(StubServer.DATA, "tweets.json"))) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        // Only checks that an Authorization header is present; Twitter also verifies the OAuth
        // credentials it carries.
        if (ex.getRequestHeaders().getFirst("Authorization") == null) {
            StubServer.send(ex, 401, "application/json", "{\"errors\":[{\"code\":89}]}".getBytes());
            return;
        }
        Predicate<JsonObject> match;
        switch (ex.getRequestURI().getPath()) {
            case "/twitter/1.1/statuses/user_timeline.json":
                match = t -> t.getAsJsonObject("user").get("screen_name").getAsString().equalsIgnoreCase(q.get("screen_name"));
                break;
            case "/twitter/1.1/search/tweets.json":
                String term = q.getOrDefault("q", "").toLowerCase();
                // Plain case-insensitive substring match, unlike Twitter, which parses query
                // operators and wraps search results in an object with a statuses field rather
                // than the bare array sent here.
                match = t -> t.get("text").getAsString().toLowerCase().contains(term);
                break;
            case "/twitter/1.1/collections/entries.json":
                JsonArray ids = data.getAsJsonObject("collections").getAsJsonArray(q.get("id"));
                match = ids == null ? null : t -> ids.contains(t.get("id"));
                break;
            case "/twitter/1.1/lists/statuses.json":
                JsonArray members = data.getAsJsonObject("lists").getAsJsonArray(q.get("owner_screen_name") + "/" + q.get("slug"));
                match = members == null ? null : t -> members.contains(t.getAsJsonObject("user").get("screen_name"));
                break;
            default:
                match = null;
        }
        if (match == null) {
            StubServer.send(ex, 404, "application/json", "{\"errors\":[{\"code\":34}]}".getBytes());
            return;
        }
        long sinceId = Long.parseLong(q.getOrDefault("since_id", "0"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("tweets")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("id").getAsLong() > sinceId && match.test(t)) {
                found.add(t);
            }
        }
        found.sort(Comparator.comparingLong((JsonObject t) -> t.get("id").getAsLong()).reversed());
        JsonArray out = new JsonArray();
        // count has no upper limit here, unlike Twitter, which caps it per endpoint.
        found.stream().limit(Long.parseLong(q.getOrDefault("count", "20"))).forEach(out::add);
        StubServer.send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }
}
