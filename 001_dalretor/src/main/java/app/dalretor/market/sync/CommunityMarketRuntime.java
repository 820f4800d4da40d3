/*
 * Collects market observations, exchanges them with the account service and keeps the quotes that
 * come back. offer queues a deduplicated observation plus the key it wants a quote for. sync then
 * sends at most one request at a time, carrying up to 100 observations and every wanted key.
 * synced trims what was sent, adopts the consent from the reply, fills CommunityQuoteCache and
 * calls sync again to drain the rest. All state lives in the one instance and is guarded by its
 * lock, which the reply handler takes too.
 */
package app.dalretor.market.sync;

import app.dalretor.DalreTorMod;
import app.dalretor.account.AccountConnection;
import app.dalretor.account.AccountRuntime;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;

/**
 * Queues public market observations, delivers them to the site's community sync service with the
 * verified device's credential, and keeps the shared quotes it sends back. The account's consent
 * comes with every reply: without upload consent captures are skipped, without download consent no
 * quote is kept.
 */
public final class CommunityMarketRuntime {
    private static final CommunityMarketRuntime INSTANCE = new CommunityMarketRuntime();
    private static final Gson GSON = new Gson();
    /**
     * MAX_PENDING caps the queue; BATCH caps the observations in one request.
     */
    private static final int MAX_PENDING = 256, BATCH = 100;
    /** The same price of the same listing is queued again only after 10 minutes; a quote is asked again after a minute. */
    private static final long REPEAT_MS = 10 * 60_000L, ASK_MS = 60_000L, RETRY_MS = 30_000L;

    public record Consent(boolean upload, boolean download) {}
    /**
     * A snapshot for display; quotes is a copy of the cache's contents.
     */
    public record View(String state, int pending, int skipped, Consent consent, List<CommunityQuoteCache.Quote> quotes) {}
    private record Observation(String market, String item, String variant, double unit, long observedAt) {}
    private record Shared(String market, String item, String variant, double unit, int samples, long observedAt) {}

    private final CommunityQuoteCache cache = new CommunityQuoteCache();
    private final List<Observation> pending = new ArrayList<>();
    private final LinkedHashSet<CommunityQuoteCache.Key> wanted = new LinkedHashSet<>();
    /**
     * Insertion-ordered and capped at 1024 entries: adding the 1025th drops the oldest, which then
     * counts as new again. It holds both Observation and Key signatures.
     */
    private final Map<Object, Long> seen = new LinkedHashMap<>(64, 0.75f, false) {
        @Override protected boolean removeEldestEntry(Map.Entry<Object, Long> eldest) { return size() > 1024; }
    };
    /**
     * Both are allowed until the first reply replaces them.
     */
    private Consent consent = new Consent(true, true);
    private int skipped;
    /**
     * True while a request is out, so sync never starts a second one.
     */
    private boolean syncing;
    /**
     * Epoch ms before which sync does nothing after a failed delivery; 0 means no wait.
     */
    private long retryAt;
    private String state = "No market observation captured yet.";

    private CommunityMarketRuntime() {}

    public static CommunityMarketRuntime instance() { return INSTANCE; }

    /** Also delivers what is waiting, so the count drops once the device is verified. */
    public synchronized View view() {
        // sync returns at once while a request is out or a retry wait runs, so calling this often
        // still starts at most one request.
        sync();
        return new View(state, pending.size(), skipped, consent, cache.list());
    }

    /** The kept quote of one market, item and variant, or null; like view(), it delivers what is waiting first. */
    public synchronized CommunityQuoteCache.Quote quote(CommunityQuoteCache.Key key) {
        sync();
        return cache.get(key);
    }

    synchronized void skip() { skipped++; }

    synchronized void offer(String market, String item, String variant, double unit, long nowMs) {
        CommunityQuoteCache.Key key = new CommunityQuoteCache.Key(market, item, variant);
        // The signature carries 0 as its time so that equal records match. The same market, item,
        // variant and unit within 10 minutes is ignored, while a changed unit counts as new.
        if (fresh(new Observation(market, item, variant, unit, 0), nowMs, REPEAT_MS)) {
            // Without upload consent, or with 256 already waiting, the observation is counted as
            // skipped instead of queued.
            if (!consent.upload() || pending.size() >= MAX_PENDING) skipped++;
            else pending.add(new Observation(market, item, variant, unit, nowMs));
        }
        // A key is asked for at most once a minute, with no more than 64 keys waiting. It is asked
        // even when the observation itself was a repeat.
        if (wanted.size() < 64 && fresh(key, nowMs, ASK_MS)) wanted.add(key);
        sync();
    }

    private boolean fresh(Object signature, long nowMs, long repeatMs) {
        Long last = seen.get(signature);
        // A signature seen within repeatMs is not fresh, and its stored time stays unchanged, so
        // the window counts from the first sighting. Otherwise the new time is stored.
        if (last != null && nowMs - last < repeatMs) return false;
        seen.put(signature, nowMs);
        return true;
    }

    private void sync() {
        long now = System.currentTimeMillis();
        // With nothing queued or wanted, no request is made at all.
        if (syncing || now < retryAt || pending.isEmpty() && wanted.isEmpty()) return;
        // These are copies, because pending and wanted can change while the request is out; synced
        // later removes exactly these.
        List<Observation> batch = List.copyOf(pending.subList(0, Math.min(BATCH, pending.size())));
        List<CommunityQuoteCache.Key> asked = List.copyOf(wanted);
        JsonObject body = new JsonObject();
        body.add("observations", GSON.toJsonTree(batch));
        body.add("want", GSON.toJsonTree(asked));
        syncing = true;
        // synced is synchronized, so the reply is applied under the same lock as offer and view.
        AccountRuntime.INSTANCE.connection().market(body).whenComplete((reply, error) -> synced(batch, asked, reply, error));
    }

    private synchronized void synced(List<Observation> batch, List<CommunityQuoteCache.Key> asked, JsonObject reply, Throwable error) {
        syncing = false;
        if (error != null) {
            Throwable cause = error instanceof CompletionException ? error.getCause() : error;
            // A not_connected failure sets no new retry wait, so the next offer or view tries
            // again at once.
            if (cause instanceof AccountConnection.ProviderFailure failure && failure.code().equals("not_connected")) {
                state = "Verify this device to deliver its queued observations and receive shared quotes.";
                return;
            }
            DalreTorMod.LOGGER.debug("Community market sync failed", error);
            state = "Delivery failed; observations stay queued and are sent again shortly.";
            // Other failures pause sending for 30 seconds; the batch stays at the front of
            // pending.
            retryAt = System.currentTimeMillis() + RETRY_MS;
            return;
        }
        int accepted = reply.get("accepted").getAsInt();
        // Only the first batch.size() entries are removed. They are the ones that were sent, since
        // new observations are only appended.
        pending.subList(0, batch.size()).clear();
        // Sent observations that were not accepted count as skipped: if 100 are sent and 97
        // accepted, 3 more are skipped.
        skipped += batch.size() - accepted;
        // Keys added while the request was out stay wanted for the next round.
        wanted.removeAll(asked);
        consent = GSON.fromJson(reply.get("consent"), Consent.class);
        // Withdrawn upload consent drops everything still queued and counts it as skipped.
        if (!consent.upload()) { skipped += pending.size(); pending.clear(); }
        // Withdrawn download consent empties the cache, and the reply's quotes are ignored.
        if (!consent.download()) cache.clear();
        else for (JsonElement element : reply.getAsJsonArray("quotes")) {
            Shared s = GSON.fromJson(element, Shared.class);
            // The label carries the sample count: 1 gives "Community · 1 report" and 3 gives
            // "Community · 3 reports".
            cache.put(new CommunityQuoteCache.Quote(new CommunityQuoteCache.Key(s.market(), s.item(), s.variant()), s.unit(),
                    "Community · " + s.samples() + (s.samples() == 1 ? " report" : " reports"), s.observedAt()));
        }
        state = !consent.upload() ? "Market contributions are turned off for this account."
                : "Connected · delivered " + accepted + " observations.";
        // Sends the next batch at once if more is waiting, under the lock this method already
        // holds.
        sync();
    }
}
