// Stand-in for the site's Kick/TikTok relay (POST /api/account/live: claim, events, release) and its connection pages (/connections/kick, /connections/tiktok) where a run links a channel, sets it live and pushes events.
package standin.site;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInHttp;

public final class LiveRelay implements HttpHandler {
    private static final class Link {
        final String channel;
        final List<JsonObject> events = new CopyOnWriteArrayList<>();
        volatile boolean live;
        volatile String session = "";
        volatile long polledAt;
        Link(String channel) { this.channel = channel; }
    }

    private final AccountService account;
    private final Map<String, Link> links = new ConcurrentHashMap<>();
    /** Milliseconds the relay asks a receiver to wait between polls. */
    public volatile long waitMillis = 2000;

    public LiveRelay(AccountService account) {
        this.account = account;
    }

    /** Links the account's provider channel, as the connection page does after the provider's sign-in. */
    public void link(String platform, UUID profile, String channel) { links.put(platform + "/" + profile, new Link(channel)); }
    public void live(String platform, UUID profile, boolean live) { link(platform, profile).live = live; }

    /** Adds an event ({"kind","user","detail","quantity","value","unit","emotes"}) to the account's feed. */
    public void push(String platform, UUID profile, JsonObject event) {
        if (!event.has("id")) event.addProperty("id", UUID.randomUUID().toString());
        link(platform, profile).events.add(event);
    }

    private Link link(String platform, UUID profile) {
        Link l = links.get(platform + "/" + profile);
        if (l == null) throw new IllegalArgumentException("Not linked: " + platform + " " + profile);
        return l;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/connections/")) { page(exchange); return; }
        UUID profile = account.device(exchange);
        if (profile == null) return;
        JsonObject body = SiteStandIn.body(exchange), reply = new JsonObject();
        Link l = links.get(body.get("platform").getAsString() + "/" + profile);
        String session = body.get("session").getAsString();
        if (l == null) { SiteStandIn.fail(exchange, 404, "not_linked", "No provider account is linked."); return; }
        switch (body.get("action").getAsString()) {
            case "claim" -> {
                boolean held = !l.session.isEmpty() && !l.session.equals(session) && System.currentTimeMillis() - l.polledAt < 30_000;
                if (held && !body.get("takeover").getAsBoolean()) { SiteStandIn.fail(exchange, 409, "busy", "Another session receives."); return; }
                l.session = session;
                l.polledAt = System.currentTimeMillis();
                reply.addProperty("channel", l.channel);
                reply.addProperty("next", l.events.size());
            }
            case "release" -> { if (l.session.equals(session)) l.session = ""; }
            case "events" -> {
                if (!l.session.equals(session)) { SiteStandIn.fail(exchange, 409, "replaced", "Another session took over."); return; }
                l.polledAt = System.currentTimeMillis();
                int after = body.get("after").getAsInt(), size = l.events.size();
                boolean live = l.live;
                reply.addProperty("live", live);
                reply.addProperty("wait", waitMillis);
                reply.addProperty("next", live ? size : after);
                reply.add("events", new Gson().toJsonTree(live ? l.events.subList(Math.min(after, size), size) : List.of()));
            }
            default -> { SiteStandIn.fail(exchange, 400, "bad_request", "Unknown action."); return; }
        }
        SiteStandIn.reply(exchange, 200, reply);
    }

    /** The connection page: a run links an account's channel, sets it live and pushes an event by hand. */
    private void page(HttpExchange exchange) throws IOException {
        String platform = exchange.getRequestURI().getPath().substring("/connections/".length());
        JsonObject f = new JsonObject();
        StandInHttp.form(StandInHttp.body(exchange)).forEach((name, value) -> { if (!value.isBlank()) f.addProperty(name, value); });
        if (f.has("profile")) {
            UUID profile = UUID.fromString(f.remove("profile").getAsString());
            if (f.has("channel")) link(platform, profile, f.remove("channel").getAsString());
            live(platform, profile, f.remove("live") != null);
            if (f.has("user")) push(platform, profile, f);
        }
        StringBuilder html = new StringBuilder("<!doctype html><title>" + platform + " connection (stand-in)</title><form method=post>");
        for (String field : List.of("profile", "channel", "kind", "user", "detail", "quantity", "value", "unit"))
            html.append(field).append(" <input name=").append(field).append("><br>");
        html.append("<label><input type=checkbox name=live checked> live</label> <button>Save / push</button></form>");
        StandInHttp.send(exchange, 200, "text/html; charset=utf-8", html.toString());
    }
}
