/*
 * Holds the fixed parts of Twitch's API that TwitchConnection needs and converts its data: the
 * scopes sent with the device grant, and the feed list that drives subscriptions and the screen's
 * per-feed states. It also builds the subscription request bodies and maps notification payloads
 * to LiveQueue events. activation checks the verification address before the screen opens it.
 */
package app.dalretor.live;

import app.dalretor.DalreTorClientConfig;
import app.dalretor.payments.LiveQueue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static app.dalretor.live.ProviderHttp.text;

/** Twitch's public protocol as the connection uses it: scopes, EventSub types and event mapping. */
public final class TwitchProtocol {
    /** Read-only scopes for follows, subscriptions and gifts, cheers and chat. */
    static final String SCOPES = "moderator:read:followers channel:read:subscriptions bits:read user:read:chat";
    /** EventSub type, version and the name the connections screen shows for it. */
    record Feed(String type, String version, String label) {}
    /**
     * List order is the order of subscription requests and of the screen's feed states, since the
     * connection records results in a LinkedHashMap.
     */
    static final List<Feed> FEEDS = List.of(new Feed("channel.follow", "2", "Follows"),
            new Feed("channel.subscribe", "1", "Subscriptions"), new Feed("channel.subscription.gift", "1", "Gifts"),
            new Feed("channel.cheer", "1", "Cheers"), new Feed("channel.chat.message", "1", "Chat"));

    private TwitchProtocol() {}

    /**
     * The device-code verification address, accepted only when it is the configured Twitch activation
     * page (same scheme, host, port and path), so a reply can never make the browser open another site.
     */
    public static URI activation(String url) {
        URI uri = URI.create(url), page = URI.create(DalreTorClientConfig.INSTANCE.twitchActivationUrl);
        // getPort is -1 when no port is written, so an explicit ":443" does not match a page given
        // without one. Query and fragment are not compared, and URI.create itself throws
        // IllegalArgumentException on text that is not a URI.
        if (!Objects.equals(uri.getScheme(), page.getScheme()) || !Objects.equals(uri.getHost(), page.getHost())
                || uri.getPort() != page.getPort() || !Objects.equals(uri.getPath(), page.getPath()) || uri.getUserInfo() != null)
            throw new IllegalArgumentException("Not a Twitch activation address: " + url);
        return uri;
    }

    /** The subscription request for one feed of the broadcaster on a WebSocket session. */
    static JsonObject subscription(Feed feed, String userId, String session) {
        JsonObject condition = new JsonObject(), transport = new JsonObject(), body = new JsonObject();
        condition.addProperty("broadcaster_user_id", userId);
        // Follow version 2 also names a moderator, and the chat feed a reading user; both are the
        // broadcaster, since the streamer reads their own channel.
        if (feed.type.equals("channel.follow")) condition.addProperty("moderator_user_id", userId);
        if (feed.type.equals("channel.chat.message")) condition.addProperty("user_id", userId);
        transport.addProperty("method", "websocket");
        transport.addProperty("session_id", session);
        body.addProperty("type", feed.type);
        body.addProperty("version", feed.version);
        body.add("condition", condition);
        body.add("transport", transport);
        return body;
    }

    /** A queue event for an EventSub notification, or null for types and gifted subscriptions it does not queue. */
    static LiveQueue.Event event(String id, String type, JsonObject e, long now) {
        String user = text(e, "user_name").isBlank() ? "Anonymous" : text(e, "user_name");
        // Only the tier's first character is kept, so "1000" becomes "Tier 1" and "3000" becomes
        // "Tier 3".
        String tier = text(e, "tier").isBlank() ? "" : "Tier " + text(e, "tier").charAt(0);
        return switch (type) {
            case "channel.follow" -> new LiveQueue.Event(id, "twitch", "follow", user, "", 1, "", "", now, null);
            // Gifted subscriptions are skipped; gifts reach the queue through
            // channel.subscription.gift, with total as the quantity.
            case "channel.subscribe" -> e.has("is_gift") && e.get("is_gift").getAsBoolean() ? null
                    : new LiveQueue.Event(id, "twitch", "subscribe", user, tier, 1, "", "", now, null);
            case "channel.subscription.gift" -> new LiveQueue.Event(id, "twitch", "gift", user,
                    tier, e.get("total").getAsLong(), "", "", now, null);
            // The quantity is the bit count as a number, and value holds the same count as text
            // with unit "bits".
            case "channel.cheer" -> new LiveQueue.Event(id, "twitch", "cheer", user, text(e, "message"),
                    e.get("bits").getAsLong(), text(e, "bits"), "bits", now, null);
            case "channel.chat.message" -> {
                JsonObject message = e.getAsJsonObject("message");
                Map<String, String> emotes = new HashMap<>();
                if (message.has("fragments")) for (JsonElement part : message.getAsJsonArray("fragments")) {
                    JsonObject fragment = part.getAsJsonObject();
                    // Each emote fragment maps its text as shown in chat to an image address built
                    // from the configured prefix and the emote id; a message without fragments
                    // gets an empty map.
                    if (text(fragment, "type").equals("emote")) emotes.put(text(fragment, "text"),
                            DalreTorClientConfig.INSTANCE.twitchEmoteUrl + text(fragment.getAsJsonObject("emote"), "id") + "/static/dark/1.0");
                }
                // Chat names the sender by chatter_user_name, so it is never replaced by
                // Anonymous.
                yield new LiveQueue.Event(id, "twitch", "chat", text(e, "chatter_user_name"), text(message, "text"), 1, "", "", now, emotes);
            }
            default -> null;
        };
    }
}
