/*
 * Keeps up to 128 quotes in insertion order. CommunityMarketRuntime fills it from sync replies,
 * and callers read it back through that runtime.
 */
package app.dalretor.market.sync;

import app.dalretor.market.MoneyFmt;

import java.util.LinkedHashMap;
import java.util.List;

/** Shared quotes downloaded from the community market, oldest first, one per market, item and variant. */
public final class CommunityQuoteCache {
    /** A quote older than this is shown and used nowhere, as local prices go stale after 30 minutes too. */
    public static final long MAX_AGE_MS = 30 * 60_000L;
    /**
     * The 129th put evicts the quote that was put longest ago.
     */
    private static final int LIMIT = 128;

    /** market is "auction" or "orders"; variant is "base" for the standard item. */
    public record Key(String market, String item, String variant) {}

    public record Quote(Key key, double unit, String sourceLabel, long observedAt) {
        /**
         * Age is measured from observedAt, so a quote observed 31 minutes before nowMs is no
         * longer usable.
         */
        public boolean usable(long nowMs) {
            return MoneyFmt.isSaneUnit(unit) && nowMs - observedAt <= MAX_AGE_MS;
        }
    }

    private final LinkedHashMap<Key, Quote> quotes = new LinkedHashMap<>();

    /** A newer quote for the same key replaces the old one and moves to the end. */
    synchronized void put(Quote quote) {
        // Removing first is what moves a replaced key to the end; a plain put would keep its old
        // place.
        quotes.remove(quote.key());
        quotes.put(quote.key(), quote);
        if (quotes.size() > LIMIT) quotes.remove(quotes.keySet().iterator().next());
    }

    synchronized void clear() { quotes.clear(); }

    /**
     * A copy, so callers can read it outside the lock.
     */
    synchronized List<Quote> list() { return List.copyOf(quotes.values()); }

    synchronized Quote get(Key key) { return quotes.get(key); }
}
