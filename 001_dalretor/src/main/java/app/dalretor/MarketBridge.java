/*
 * Serializes three kinds of data with Gson and sends each as a JSON POST to its own path under the
 * site's bridge API. Every send goes through post, which checks the syncToSite switch at send
 * time, so toggling it affects the next post. Responses are discarded, and only transport failures
 * reach the log, at debug level.
 */
package app.dalretor;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.List;

/**
 * Pushes the auction pages read in game, the local price book and the hosted auction's rounds to the
 * site's market bridge, while "syncToSite" is on. Posts run off the game thread.
 */
public final class MarketBridge {
    public static final MarketBridge INSTANCE = new MarketBridge();
    private static final Gson GSON = new Gson();

    /**
     * Its component names become the JSON keys of each entry in the listings array.
     */
    public record Listing(String itemId, String name, double unit, double stackTotal, int count) {}

    /**
     * One client for all posts: connecting may take 4 seconds, and each request may take 8 more.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build();

    private MarketBridge() {}

    public void postListings(List<Listing> listings) {
        JsonObject body = new JsonObject();
        // The body is built before post checks syncToSite, so this work is done even while syncing
        // is off.
        body.add("listings", GSON.toJsonTree(listings));
        post("listings", body);
    }

    /** rows are the book's price rows, sent with all their fields. */
    public void postFullBook(Collection<?> rows) {
        JsonObject body = new JsonObject();
        body.add("book", GSON.toJsonTree(rows));
        post("book", body);
    }

    /** bidder and amount are set only for a payment; state is IDLE, RUNNING or ENDED. */
    public void postAuctionRound(String sessionId, String state, String host, int totalPayments,
            int uniqueBidders, double minBid, double winningBid, String winner, String lotsSummary, String bidder,
            Double amount, long startedAt, long endsAt) {
        // The round is sent as the top-level object, not wrapped under a key like listings or
        // book.
        post("auction", GSON.toJsonTree(new Round(sessionId, state, host, totalPayments, uniqueBidders, minBid,
                winningBid, winner, lotsSummary, bidder, amount, startedAt, endsAt)));
    }

    /**
     * Gson's default settings leave null fields out, so bidder and amount are absent from the JSON
     * unless a payment is being reported.
     */
    private record Round(String sessionId, String state, String host, int totalPayments, int uniqueBidders, double minBid,
            double winningBid, String winner, String lotsSummary, String bidder, Double amount, long startedAt, long endsAt) {}

    private void post(String kind, JsonElement body) {
        // Reading the switch here means a change made at runtime applies to the very next post.
        if (!DalreTorClientConfig.INSTANCE.syncToSite) return;
        // The path is siteUrl followed by /api/bridge/ and the kind, such as /api/bridge/book; a
        // siteUrl that is not a valid URI makes URI.create throw on the caller's thread.
        HttpRequest request = HttpRequest.newBuilder(URI.create(DalreTorClientConfig.INSTANCE.siteUrl + "/api/bridge/" + kind))
                .timeout(Duration.ofSeconds(8)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body), StandardCharsets.UTF_8)).build();
        // The status code is never looked at; only an exception from the transport reaches the
        // handler, and returning null ends the chain quietly.
        http.sendAsync(request, HttpResponse.BodyHandlers.discarding()).exceptionally(error -> {
            DalreTorMod.LOGGER.debug("Market bridge post {} failed", kind, error);
            return null;
        });
    }
}
