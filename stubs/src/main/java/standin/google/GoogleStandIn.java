// Stand-in for Google's OAuth (authorization page, PKCE token exchange) and YouTube's liveBroadcasts and liveChat/messages, on 127.0.0.1; a run approves or refuses a link, starts broadcasts and posts chat.
package standin.google;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import standin.StandInHttp;

import static standin.StandInHttp.form;

public final class GoogleStandIn {
    private record Code(String challenge, String redirect) {}
    private record Broadcast(String id, String title, String chatId, List<JsonObject> messages) {}

    private final HttpServer http;
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<Broadcast> broadcasts = new CopyOnWriteArrayList<>();
    /** The polling interval the chat endpoint asks clients to keep. */
    public volatile int pollingMillis = 2000;

    public GoogleStandIn(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    /** Acts as the user's browser: consents to the authorization link and follows the redirect. */
    public int approve(String authorizationUrl) throws Exception { return follow(consent(query(authorizationUrl), true)); }
    public int deny(String authorizationUrl) throws Exception { return follow(consent(query(authorizationUrl), false)); }

    /** Starts an active broadcast of the authorized channel and returns its id. */
    public String broadcast(String title) {
        Broadcast b = new Broadcast(UUID.randomUUID().toString(), title, UUID.randomUUID().toString(), new CopyOnWriteArrayList<>());
        broadcasts.add(b);
        return b.id;
    }

    /** Posts a chat item ({"snippet":{...},"authorDetails":{...}}) to a broadcast's live chat. */
    public void message(String broadcastId, JsonObject item) {
        Broadcast b = broadcasts.stream().filter(x -> x.id.equals(broadcastId)).findFirst().orElseThrow();
        item.addProperty("kind", "youtube#liveChatMessage");
        item.addProperty("id", UUID.randomUUID().toString());
        item.getAsJsonObject("snippet").addProperty("liveChatId", b.chatId);
        item.getAsJsonObject("snippet").addProperty("publishedAt", Instant.now().toString());
        b.messages.add(item);
    }

    private String consent(Map<String, String> q, boolean allow) {
        String redirect = q.get("redirect_uri"), state = URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8);
        if (!allow) return redirect + "?error=access_denied&state=" + state;
        String code = UUID.randomUUID().toString();
        codes.put(code, new Code(q.get("code_challenge"), redirect));
        return redirect + "?code=" + code + "&scope=" + URLEncoder.encode(q.getOrDefault("scope", ""), StandardCharsets.UTF_8) + "&state=" + state;
    }

    private static int follow(String location) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(location)).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        String body = StandInHttp.body(ex);
        switch (path) {
            // Shows no sign-in and checks no client_id or scope, unlike Google's page; both links
            // pass the whole query on.
            case "/o/oauth2/v2/auth" -> {
                String html = "<!doctype html><title>Google stand-in</title><p>Allow read access to your YouTube channel?</p>"
                        + "<a href='/standin/consent?allow=1&" + ex.getRequestURI().getRawQuery().replace("'", "%27")
                        + "'>Allow</a> <a href='/standin/consent?" + ex.getRequestURI().getRawQuery().replace("'", "%27") + "'>Deny</a>";
                StandInHttp.send(ex, 200, "text/html; charset=utf-8", html);
            }
            case "/standin/consent" -> {
                ex.getResponseHeaders().set("Location", consent(q, q.containsKey("allow")));
                ex.sendResponseHeaders(302, -1);
                ex.close();
            }
            // Ignores client_id, client_secret and grant_type, which Google's token endpoint
            // checks; only the code, the redirect URI and the PKCE verifier are compared.
            case "/token" -> {
                q.putAll(form(body));
                Code c = codes.remove(q.getOrDefault("code", ""));
                if (c == null || !c.redirect.equals(q.get("redirect_uri")) || !c.challenge.equals(challenge(q.getOrDefault("code_verifier", "")))) {
                    reply(ex, 400, Map.of("error", "invalid_grant", "error_description", "Bad Request"));
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                // The reply gives expires_in 3599, but the token never expires here, and the scope
                // is fixed whatever scope was asked for.
                reply(ex, 200, Map.of("access_token", token, "expires_in", 3599, "token_type", "Bearer",
                        "scope", "https://www.googleapis.com/auth/youtube.readonly"));
            }
            case "/standin/broadcast" -> reply(ex, 200, Map.of("id", broadcast(q.getOrDefault("title", "Live"))));
            case "/standin/chat" -> {
                message(q.getOrDefault("broadcast", ""), JsonParser.parseString(body).getAsJsonObject());
                reply(ex, 200, Map.of());
            }
            default -> api(ex, path, q);
        }
    }

    private void api(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
            reply(ex, 401, Map.of("error", Map.of("code", 401, "message", "Request had invalid authentication credentials.")));
            return;
        }
        JsonObject out = new JsonObject();
        JsonArray items = new JsonArray();
        out.add("items", items);
        // Lists every broadcast and ignores the part, id, mine and status parameters, which
        // YouTube requires and applies.
        if (path.equals("/youtube/v3/liveBroadcasts")) {
            for (Broadcast b : broadcasts) {
                JsonObject item = new JsonObject(), snippet = new JsonObject();
                item.addProperty("kind", "youtube#liveBroadcast");
                item.addProperty("id", b.id);
                snippet.addProperty("title", b.title);
                snippet.addProperty("liveChatId", b.chatId);
                item.add("snippet", snippet);
                items.add(item);
            }
        } else if (path.equals("/youtube/v3/liveChat/messages")) {
            Broadcast b = broadcasts.stream().filter(x -> x.chatId.equals(q.get("liveChatId"))).findFirst().orElse(null);
            if (b == null) {
                reply(ex, 404, Map.of("error", Map.of("code", 404, "message", "The live chat that you are trying to retrieve cannot be found.")));
                return;
            }
            // The page token is the index of the next message not yet returned, not an opaque
            // YouTube token, and no page size limit applies: with 5 messages and token 2, items 2
            // to 4 come back with nextPageToken 5.
            int from = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0, to = b.messages.size();
            b.messages.subList(from, to).forEach(items::add);
            out.addProperty("nextPageToken", Integer.toString(to));
            out.addProperty("pollingIntervalMillis", pollingMillis);
        } else {
            reply(ex, 404, Map.of("error", Map.of("code", 404, "message", "Not Found")));
            return;
        }
        send(ex, 200, out.toString());
    }

    private static String challenge(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static Map<String, String> query(String url) { return form(URI.create(url).getRawQuery()); }

    private static void reply(HttpExchange ex, int code, Object body) throws IOException { send(ex, code, new Gson().toJson(body)); }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        StandInHttp.send(ex, code, "application/json; charset=UTF-8", text);
    }

    /** Starts the stand-in (port from the first argument, default 8782) and prints the mod's settings for it. */
    public static void main(String[] args) throws IOException {
        GoogleStandIn s = new GoogleStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8782);
        System.out.println("Google/YouTube stand-in. In <config>/dalretor/client.json set:\n  \"googleAuthUrl\": \"" + s.url()
                + "/o/oauth2/v2/auth\", \"googleTokenUrl\": \"" + s.url() + "/token\", \"youtubeApiUrl\": \"" + s.url()
                + "/youtube/v3\"\nStart a broadcast: curl -X POST '" + s.url() + "/standin/broadcast?title=Live'\n"
                + "Chat: curl -d '{\"snippet\":{\"type\":\"textMessageEvent\",\"displayMessage\":\"hi\"},"
                + "\"authorDetails\":{\"displayName\":\"viewer\"}}' '" + s.url() + "/standin/chat?broadcast=<id>'");
    }
}
