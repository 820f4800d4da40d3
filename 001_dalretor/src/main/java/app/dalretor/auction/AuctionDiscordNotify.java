/*
 * Sends auction start, bid, win and no-bid events for a hosted session to one target: a bot ingest
 * URL if one is set, otherwise a Discord webhook, both read from AuctionPrefs on each event. The
 * public on* methods hand the session to enqueue. That method snapshots the values on the caller's
 * thread, builds both the JSON event and the webhook embed body, and submits the network work to
 * one daemon worker thread, which runs jobs in submission order. A start POSTs a new webhook
 * message with wait=true and stores its id; later events PATCH that same message. Network failures
 * are logged at debug level and dropped, with no retry.
 */
package app.dalretor.auction;

import app.dalretor.DalreTorMod;
import app.dalretor.market.MoneyFmt;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_310;

/** Posts auction lifecycle events to a bot ingest URL or, when none is set, a Discord webhook. */
public final class AuctionDiscordNotify {

    public static final AuctionDiscordNotify INSTANCE = new AuctionDiscordNotify();

    /** Item icon CDN. */
    private static final String ITEM_CDN = "https://cdn.example/mc-items/";
    /** Brand mark for embed footers. */
    private static final String FOOTER_ICON = "https://cdn.example/brand/apple-touch-icon.png";
    private static final String FOOTER_TEXT = "DalreTor";
    /** Webhook profile avatar. */
    private static final String DONUT_HUB_AVATAR = "https://icons.example/icon.png";

    /**
     * Connect timeout is 2 seconds; each request sets its own total timeout (4 s for the waiting
     * POST, 3 s for PATCH and ingest POST).
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(2))
            .build();
    /**
     * A single thread keeps events in call order, so the start POST that stores the message id
     * finishes before any later bid job reads it. The daemon flag keeps this thread from holding
     * the game open at exit.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "hub-auction-discord");
        t.setDaemon(true);
        return t;
    });

    /**
     * These hold the id and query-free URL of the message created at the last start. Later events
     * PATCH that message instead of posting a new one. The fields are written and read on the
     * worker thread; onStart clears the id on the caller's thread.
     */
    private volatile String webhookMessageId = "";
    private volatile String webhookBaseUrl = "";

    /**
     * Time in milliseconds of the last bid that was queued; onBid uses it to throttle.
     */
    private volatile long lastBidPostAt;

    private AuctionDiscordNotify() {}

    public void onStart(HostAuctionSession s) {
        if (s == null) return;
        // The id is cleared before queuing. If the start POST then returns no id, later events
        // post fresh messages instead of editing the previous auction's message.
        webhookMessageId = "";
        enqueue("auction.start", s, null, s.minBid(), true);
    }

    public void onBid(HostAuctionSession s, String bidder, double amount) {
        if (s == null || bidder == null || bidder.isBlank()) return;
        long now = System.currentTimeMillis();
        // Bids closer than 400 ms to the last queued bid are dropped, not delayed. With bids at
        // 1000, 1300 and 1500 ms, only 1000 and 1500 are sent (300 < 400, 500 ≥ 400).
        if (now - lastBidPostAt < 400) return;
        lastBidPostAt = now;
        enqueue("auction.bid", s, bidder, amount, false);
    }

    public void onWin(HostAuctionSession s) {
        if (s == null) return;
        enqueue("auction.win", s, s.winner(), s.winningBid(), false);
    }

    public void onNoBid(HostAuctionSession s) {
        if (s == null) return;
        // Price 0 puts the embed in the lowest grey color tier.
        enqueue("auction.nobid", s, null, 0, false);
    }

    private void enqueue(String kind, HostAuctionSession s, String winner, double price,
                         boolean createWebhook) {
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        if (!p.discordNotify) return;
        String webhook = p.discordWebhookUrl == null ? "" : p.discordWebhookUrl.trim();
        String ingest = p.botIngestUrl == null ? "" : p.botIngestUrl.trim();
        // A configured ingest URL wins: the webhook is blanked, so each event reaches exactly one
        // of the two targets.
        if (!ingest.isBlank()) webhook = "";
        if (webhook.isBlank() && ingest.isBlank()) return;

        final String host = hostName();
        final String label = p.discordLabel == null || p.discordLabel.isBlank()
                ? "DalreTor" : p.discordLabel.trim();
        // Only the low 24 bits are kept, so an alpha byte in the stored color cannot reach
        // Discord's RGB field.
        final int accent = p.accentColor & 0xFFFFFF;
        final int durationSec = Math.max(0, s.durationSec());
        final int bidCount = s.totalPaidYou();
        final java.util.List<AuctionItem> lots = s.lots();
        final String lotsLine = s.lotsSummary();
        final String priceLabel = MoneyFmt.format(price);
        final long ts = System.currentTimeMillis();
        final long endsAt = s.endsAt();
        final String sessionId = s.sessionId();
        // These values are captured here on the caller's thread, so the worker sends what the
        // session held when the event fired, not what it holds later.
        final String secret = p.botIngestSecret == null ? "" : p.botIngestSecret;

        JsonObject event = buildEvent(kind, host, winner, price, priceLabel, lots, bidCount,
                durationSec, accent, label, ts, endsAt, sessionId);
        event.addProperty("totalBids", bidCount);
        event.addProperty("uniqueBidders", s.bidderCount());
        final JsonObject webhookBody = buildWebhookEmbed(kind, host, winner, price, priceLabel,
                lots, lotsLine, bidCount, accent, label, endsAt, durationSec);
        // Effectively-final copy of webhook, which is reassigned above and so cannot be captured
        // by the lambda directly.
        final String webhookSnap = webhook;

        pool.execute(() -> {
            // The message id is read on the worker, after the start POST queued before this event
            // has stored the id it returned, so a bid sent meanwhile still edits that message.
            final String msgIdSnap = webhookMessageId;
            final String baseSnap = webhookBaseUrl;
            try {
                if (!webhookSnap.isBlank()) {
                    // Edit the existing message unless this is a fresh start or no message exists yet.
                    if (!createWebhook && msgIdSnap != null && !msgIdSnap.isBlank()) {
                        patchWebhookMessage(baseSnap, msgIdSnap, webhookBody.toString());
                    } else {
                        // This path runs for a start, and for any event when no id is stored yet.
                        // The id and the query-free URL are saved only for a non-blank id, so
                        // after a failed POST the next event tries to create a message again.
                        String id = postWebhookWait(webhookSnap, webhookBody.toString());
                        if (id != null && !id.isBlank()) {
                            webhookMessageId = id;
                            webhookBaseUrl = stripWebhookQuery(webhookSnap);
                        }
                    }
                }
                // The secret goes with the ingest POST only. Because webhookSnap is blank whenever
                // ingest is set, the two branches never both run.
                if (!ingest.isBlank()) postJson(ingest, event.toString(), secret);
            } catch (Exception e) {
                DalreTorMod.LOGGER.debug("auction discord notify: {}", e.toString());
            }
        });
    }

    /**
     * The ingest payload is flat. winner is added only when non-blank, and a bid event also copies
     * it under "bidder". price is included even for no-bid events, where it is 0.
     */
    private static JsonObject buildEvent(String kind, String host, String winner, double price,
                                         String priceLabel,
                                         java.util.List<AuctionItem> lots, int bidCount,
                                         int durationSec, int accent, String label, long ts,
                                         long endsAt, String sessionId) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("host", host);
        if (winner != null && !winner.isBlank()) {
            o.addProperty("winner", winner);
            if ("auction.bid".equals(kind)) o.addProperty("bidder", winner);
        }
        o.addProperty("price", price);
        o.addProperty("priceLabel", priceLabel);
        o.add("items", itemsJson(lots));
        o.addProperty("bidCount", bidCount);
        o.addProperty("durationSec", durationSec);
        o.addProperty("endsAt", endsAt);
        o.addProperty("sessionId", sessionId == null ? "" : sessionId);
        o.addProperty("accent", accent);
        o.addProperty("label", label);
        o.addProperty("ts", ts);
        return o;
    }

    /**
     * A null list gives an empty array, null entries are skipped, and null ids or names become
     * empty strings.
     */
    private static JsonArray itemsJson(java.util.List<AuctionItem> lots) {
        JsonArray arr = new JsonArray();
        if (lots == null) return arr;
        for (AuctionItem it : lots) {
            if (it == null) continue;
            JsonObject row = new JsonObject();
            row.addProperty("itemId", it.itemId == null ? "" : it.itemId);
            row.addProperty("name", it.name == null ? "" : it.name);
            row.addProperty("qty", it.qty);
            arr.add(row);
        }
        return arr;
    }

    /**
     * The title and description are chosen by kind; any kind other than start, bid or win falls
     * into the NO BIDS branch. The body sets username and avatar_url for each message, so a PATCH
     * carries them as well.
     */
    private static JsonObject buildWebhookEmbed(String kind, String host, String winner, double price,
                                                String priceLabel,
                                                java.util.List<AuctionItem> lots,
                                                String lotsLine, int bidCount, int accent,
                                                String label, long endsAt, int durationSec) {
        String display = liveAuctionUsername(label);
        int color = tierColor(price, accent);
        // mega (100,000,000 or more) only adds the prefix to the SOLD title; the color comes from
        // tierColor.
        boolean mega = price >= 100_000_000;
        String endsDiscord = discordCountdown(endsAt);
        String title;
        String description;
        if ("auction.start".equals(kind)) {
            title = display + " · LIVE";
            description = host + " opened · " + lotsLine + " · min " + priceLabel
                    + "\nEnds " + endsDiscord;
        } else if ("auction.bid".equals(kind)) {
            title = display + " · NEW BID";
            description = "**" + (winner == null ? "?" : winner) + "** · " + priceLabel
                    + "\nEnds " + endsDiscord;
        } else if ("auction.win".equals(kind)) {
            title = (mega ? "✦ MEGA · " : "") + display + " · SOLD";
            description = (winner == null ? "?" : winner) + " won · " + lotsLine + " · " + priceLabel;
        } else {
            title = display + " · NO BIDS";
            description = host + " ended · " + lotsLine + " · no valid bids";
        }

        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        embed.addProperty("color", color);

        JsonObject author = new JsonObject();
        author.addProperty("name", host);
        author.addProperty("icon_url", avatarUrl(host));
        embed.add("author", author);

        String itemImg = firstItemImageUrl(lots);
        String lotText = lotsLine == null || lotsLine.isBlank() ? "—" : lotsLine;
        if (itemImg != null) {
            // When an icon exists, the lot text becomes a Markdown link to that image.
            lotText = "[" + lotText + "](" + itemImg + ")";
        }

        JsonArray fields = new JsonArray();
        // Field order depends on kind. A win gives Winner, Lot, Paid, Total bids. A bid gives High
        // bid, Lot, Bid, Total bids, Ends. A start gives Lot, Min, Total bids, Ends.
        if ("auction.win".equals(kind) && winner != null && !winner.isBlank()) {
            fields.add(field("Winner", winner, true));
        }
        if ("auction.bid".equals(kind) && winner != null && !winner.isBlank()) {
            fields.add(field("High bid", winner + " · " + priceLabel, true));
        }
        fields.add(field("Lot", lotText, false));
        if ("auction.win".equals(kind)) {
            fields.add(field("Paid", priceLabel, true));
        } else if ("auction.start".equals(kind)) {
            fields.add(field("Min", priceLabel, true));
        } else if ("auction.bid".equals(kind)) {
            fields.add(field("Bid", priceLabel, true));
        }
        fields.add(field("Total bids", String.valueOf(bidCount), true));
        if ("auction.start".equals(kind) || "auction.bid".equals(kind)) {
            // durationSec is shown as the base length; the countdown itself comes from endsAt.
            fields.add(field("Ends", endsDiscord + " (" + Math.max(0, durationSec) + "s base)",
                    true));
        }
        embed.add("fields", fields);

        // The same icon URL fills both the thumbnail and the large image.
        if (itemImg != null) {
            JsonObject thumbnail = new JsonObject();
            thumbnail.addProperty("url", itemImg);
            embed.add("thumbnail", thumbnail);
            JsonObject image = new JsonObject();
            image.addProperty("url", itemImg);
            embed.add("image", image);
        }

        JsonObject footer = new JsonObject();
        footer.addProperty("text", FOOTER_TEXT);
        footer.addProperty("icon_url", FOOTER_ICON);
        embed.add("footer", footer);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);
        body.addProperty("username", display);
        body.addProperty("avatar_url", DONUT_HUB_AVATAR);
        return body;
    }

    /** Discord relative timestamp tag for the end time. */
    static String discordCountdown(long endsAtMs) {
        // A non-positive end time shows "soon". Otherwise the milliseconds are cut to whole
        // seconds for the tag, e.g. 90,500 ms gives "<t:90:R>".
        if (endsAtMs <= 0) return "soon";
        long sec = Math.max(0, endsAtMs / 1000L);
        return "<t:" + sec + ":R>";
    }

    private static JsonObject field(String name, String value, boolean inline) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        // Null or blank values are shown as an em dash, so no field is sent empty.
        f.addProperty("value", value == null || value.isBlank() ? "—" : value);
        f.addProperty("inline", inline);
        return f;
    }

    /** Embed color tiers by price. */
    static int tierColor(double price, int accent) {
        // Lower bounds are inclusive at the next tier: 999,999 is grey, 1,000,000 and 5,000,000
        // use the accent, 50,000,000 is gold, and 100,000,000 or more is magenta.
        if (price < 1_000_000) return 0x9A9AAA;
        if (price < 10_000_000) return accent & 0xFFFFFF;
        if (price < 100_000_000) return 0xE8C46A;
        return 0xE040FB;
    }

    /** Item icon URL for webhook embeds; drops the {@code minecraft:} namespace. */
    static String itemImageUrl(String itemId) {
        if (itemId == null || itemId.isBlank()) return null;
        // After trimming and lowercasing, every "minecraft:" is removed. "
        // Minecraft:Diamond_Sword" becomes "diamond_sword", giving ITEM_CDN + "diamond_sword.png".
        // An id that is only the namespace yields null.
        String id = itemId.trim().toLowerCase().replace("minecraft:", "");
        if (id.isBlank()) return null;
        return ITEM_CDN + id + ".png";
    }

    /**
     * Only the first lot that produces a URL is used; lots without an item id are passed over.
     */
    private static String firstItemImageUrl(java.util.List<AuctionItem> lots) {
        if (lots == null) return null;
        for (AuctionItem it : lots) {
            if (it == null) continue;
            String url = itemImageUrl(it.itemId);
            if (url != null) return url;
        }
        return null;
    }

    /** Webhook display name, suffixed with " Live Auction" unless already present; capped at 80 chars. */
    static String liveAuctionUsername(String label) {
        String raw = label == null ? "" : label.trim();
        if (raw.isEmpty()) raw = "DalreTor";
        // The suffix check ignores case, so "Shop live auction" is kept as is, while "Shop"
        // becomes "Shop Live Auction". Both results are cut to 80 characters.
        if (raw.toLowerCase(Locale.ROOT).endsWith("live auction")) {
            return raw.length() > 80 ? raw.substring(0, 80) : raw;
        }
        String name = raw + " Live Auction";
        return name.length() > 80 ? name.substring(0, 80) : name;
    }

    /** Minecraft avatar by player name (mc-heads). */
    static String avatarUrl(String name) {
        String clean = name == null ? "Host" : name;
        while (clean.startsWith(".")) clean = clean.substring(1);
        if (clean.isBlank()) clean = "Host";
        return "https://mc-heads.net/avatar/" + clean + "/128";
    }

    /**
     * Falls back to "Host" when there is no client, no player, a blank name, or an exception.
     */
    private static String hostName() {
        try {
            class_310 client = class_310.method_1551();
            if (client == null || client.field_1724 == null) return "Host";
            String n = client.field_1724.method_5477().getString();
            return n == null || n.isBlank() ? "Host" : n;
        } catch (Exception e) {
            return "Host";
        }
    }

    private static String stripWebhookQuery(String url) {
        // Everything from the first '?' onward is dropped, so a URL ending in "?thread_id=5" loses
        // that parameter too.
        int q = url.indexOf('?');
        return q >= 0 ? url.substring(0, q) : url;
    }

    /** POST webhook with {@code ?wait=true} and return the created message id for later PATCHes. */
    private String postWebhookWait(String url, String json) {
        try {
            String base = stripWebhookQuery(url);
            // base never contains '?' after stripping, so this always appends "?wait=true". Any
            // query in the configured URL is not sent.
            String waitUrl = base + (base.contains("?") ? "&" : "?") + "wait=true";
            HttpRequest req = HttpRequest.newBuilder(URI.create(waitUrl))
                    .timeout(Duration.ofSeconds(4))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // A non-2xx status or an empty body returns null, and the caller then stores no id.
            if (res.statusCode() < 200 || res.statusCode() >= 300 || res.body() == null || res.body().isBlank()) {
                return null;
            }
            JsonObject o = JsonParser.parseString(res.body()).getAsJsonObject();
            if (!o.has("id")) return null;
            return o.get("id").getAsString();
        } catch (Exception e) {
            DalreTorMod.LOGGER.debug("auction webhook wait failed: {}", e.toString());
            return null;
        }
    }

    private void patchWebhookMessage(String webhookBase, String messageId, String json) {
        if (webhookBase == null || webhookBase.isBlank() || messageId == null || messageId.isBlank()) return;
        try {
            // A failed PATCH is only logged; the stored id stays, so later events keep trying to
            // edit the same message.
            String url = stripWebhookQuery(webhookBase) + "/messages/" + messageId;
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(3))
                    .header("Content-Type", "application/json")
                    .method("PATCH", HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();
            http.send(req, HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            DalreTorMod.LOGGER.debug("auction webhook patch failed: {}", e.toString());
        }
    }

    private void postJson(String url, String json, String secret) {
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(3))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
            // The header is added only for a non-blank secret; otherwise the ingest POST goes out
            // without it.
            if (secret != null && !secret.isBlank()) {
                b.header("X-DalreTor-Secret", secret);
            }
            http.send(b.build(), HttpResponse.BodyHandlers.discarding());
        } catch (Exception e) {
            DalreTorMod.LOGGER.debug("auction discord POST failed: {}", e.toString());
        }
    }
}
