// Stand-in for a Discord webhook and the auction cards' bot-ingest endpoint, on 127.0.0.1: keeps posted messages, applies PATCH edits, keeps ingest events and shows them all at GET /held.
package standin.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.StandInHttp;

public final class DiscordStandIn {
    private final HttpServer server;
    private final Map<String, JsonObject> messages = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private long nextId = 1;

    private DiscordStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in; port 0 picks a free one. */
    public static DiscordStandIn start(int port) throws IOException {
        return new DiscordStandIn(port);
    }

    public String webhookUrl() {
        return base() + "/api/webhooks/1/standin-token";
    }

    public String ingestUrl() {
        return base() + "/ingest";
    }

    /** Copies of the held messages, in posting order, each with its id and edit count. */
    public synchronized List<JsonObject> messages() {
        return messages.values().stream().map(JsonObject::deepCopy).toList();
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String[] part = path.split("/");
        try (ex) {
            if (method.equals("GET") && path.equals("/held")) {
                JsonObject held = new JsonObject();
                JsonArray m = new JsonArray();
                messages.values().forEach(m::add);
                JsonArray e = new JsonArray();
                events.forEach(e::add);
                held.add("messages", m);
                held.add("events", e);
                reply(ex, 200, held);
            } else if (method.equals("POST") && path.equals("/ingest")) {
                JsonObject event = body(ex);
                event.addProperty("secretHeader", String.valueOf(ex.getRequestHeaders().getFirst("X-DalreTor-Secret")));
                events.add(event);
                reply(ex, 204, null);
            } else if (method.equals("POST") && part.length == 5 && part[1].equals("api") && part[2].equals("webhooks")) {
                JsonObject message = body(ex);
                String id = Long.toString(nextId++);
                message.addProperty("id", id);
                // Discord's messages have no edits field; it is added here to count PATCH calls.
                message.addProperty("edits", 0);
                messages.put(id, message);
                String query = ex.getRequestURI().getQuery();
                reply(ex, query != null && query.contains("wait=true") ? 200 : 204, message);
            } else if (method.equals("PATCH") && part.length == 7 && part[5].equals("messages")) {
                JsonObject message = messages.get(part[6]);
                if (message == null) {
                    reply(ex, 404, null);
                    return;
                }
                // An edit replaces each top-level field it carries and keeps the others.
                for (Map.Entry<String, JsonElement> field : body(ex).entrySet()) message.add(field.getKey(), field.getValue());
                message.addProperty("id", part[6]);
                message.addProperty("edits", message.get("edits").getAsInt() + 1);
                reply(ex, 200, message);
            } else {
                reply(ex, 404, null);
            }
        } catch (RuntimeException bad) {
            reply(ex, 400, null);
        }
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(StandInHttp.body(ex)).getAsJsonObject();
    }

    private static void reply(HttpExchange ex, int status, JsonObject json) throws IOException {
        StandInHttp.send(ex, status, "application/json", json == null || status == 204 ? "" : json.toString());
    }

    /** Starts on the given port (default 8792) and prints the URLs to put in auction-prefs.json. */
    public static void main(String[] args) throws IOException {
        DiscordStandIn d = start(args.length > 0 ? Integer.parseInt(args[0]) : 8792);
        System.out.println("discordWebhookUrl: " + d.webhookUrl());
        System.out.println("botIngestUrl: " + d.ingestUrl());
        System.out.println("held: " + d.base() + "/held");
    }
}
