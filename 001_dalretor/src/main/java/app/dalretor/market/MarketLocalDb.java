/*
 * Keeps the observed-price book in memory and on disk. Each item has a row of recent auction
 * sample prices for each-priced, stack and shulker-box listings, and a separate list of Orders
 * bids. Page readers feed observe*, noteLiveAsks and replaceOrderBids, which mark the book dirty,
 * and saveIfNeeded or flushOrderBids then write it as JSON, either at once or at most every 30 s.
 * Readers get a going price as the lower median of the distinct samples, value amounts from it,
 * compare buy and sell routes, and pick a market price, where a newer usable community quote
 * replaces the local one. The book is read and changed only inside methods synchronized on the
 * instance.
 */
package app.dalretor.market;

import app.dalretor.DalreTorMod;
import app.dalretor.market.sync.CommunityMarketRuntime;
import app.dalretor.market.sync.CommunityQuoteCache;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The local observed-price book: auction asks (per each, per full stack, per shulker box) and
 * Orders bids, kept apart and saved in {@code <config>/dalretor/market-book.json}.
 */
public final class MarketLocalDb {
    public static final MarketLocalDb INSTANCE = new MarketLocalDb();

    /** Recent distinct prices kept per item and kind; the going price is their lower median. */
    private static final int SAMPLES = 24;
    /**
     * Minimum gap between unforced saves.
     */
    private static final long SAVE_EVERY_MS = 30_000L;

    /** One auction item: its latest name and page ask, and its recent distinct sample prices. */
    public static final class PriceRow {
        public String itemId;
        public String name;
        /** Cheapest ask each on the last page that showed the item. */
        public double lowestUnit;
        /**
         * Set on every observation of the item. selectedPrice uses it as the local price's age,
         * and hot and recent sort by it.
         */
        public long lastSeen;
        /**
         * Counts every observation of the item, even when its price was rejected; hot ranks items
         * by it.
         */
        public int observations;
        /**
         * One list per listing kind: price each, stack total and shulker-box price. Each list
         * holds distinct values, oldest first.
         */
        public List<Double> unitSamples = new ArrayList<>();
        public List<Double> stackSamples = new ArrayList<>();
        public List<Double> shulkSamples = new ArrayList<>();
    }

    /** A price picked for one market, with when it was seen and where it came from. */
    public record SelectedPrice(double unit, long seen, String source) {}

    /** A flip between the ways an item is sold on the auction (each, stack, shulker box). */
    public record FlipRoi(String label, double pnl, double pnlPct, double cost, double sell) {}

    /**
     * The bids in page order and the time that page was read.
     */
    private record Bids(List<Double> bids, long seenAt) {}

    private static final class Book {
        /**
         * LinkedHashMap keeps insertion order, which snapshot and the JSON file follow.
         */
        LinkedHashMap<String, PriceRow> rows = new LinkedHashMap<>();
        LinkedHashMap<String, Bids> orders = new LinkedHashMap<>();
    }

    private Book book = new Book();
    /**
     * Set by every change and cleared only by a successful save, so a failed write is retried on
     * the next call.
     */
    private boolean dirty;
    private long savedAt;

    /** Own listings on the last "your items" page; negative while unknown. */
    public int activeOrders = -1;
    public double lastPageTotal;
    public int lastPageItems;
    public String lastPageTitle = "";
    public List<String> lastPageLines = List.of();
    public long lastScanAt;
    public int lastScanSeen;
    public int lastScanPriced;
    public long lastOrderBidScanAt;
    public int lastOrderBidPriced;

    private MarketLocalDb() {}

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("dalretor").resolve("market-book.json");
    }

    public synchronized void init() {
        // The book is reset first, so a failed load leaves an empty book rather than an older one.
        book = new Book();
        dirty = false;
        try {
            Path file = file();
            if (Files.exists(file)) {
                Book loaded = new Gson().fromJson(Files.readString(file), Book.class);
                // A file missing either map is ignored and the book stays empty.
                if (loaded != null && loaded.rows != null && loaded.orders != null) book = loaded;
            }
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("DalreTor market book could not load: {}", e.toString());
        }
    }

    private synchronized void saveWhen(boolean now) {
        // Nothing is written while the book is clean. Unforced saves wait 30 s after the last
        // successful one: for example, savedAt 100 000 and now 120 000 give 20 000 < 30 000, so no
        // save. savedAt starts at 0, so the first save is never held back.
        if (!dirty || (!now && System.currentTimeMillis() - savedAt < SAVE_EVERY_MS)) return;
        try {
            Path file = file();
            Files.createDirectories(file.getParent());
            Files.writeString(file, new Gson().toJson(book));
            dirty = false;
            savedAt = System.currentTimeMillis();
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("DalreTor market book could not save: {}", e.toString());
        }
    }

    /** Saves at once when the page changed, otherwise at most every 30 s. */
    public void saveIfNeeded(boolean changed) { saveWhen(changed); }

    /** Saves the order bids at once when forced, otherwise at most every 30 s. */
    public void flushOrderBids(boolean force) { saveWhen(force); }

    private PriceRow row(String id, String display) {
        // The row is created on first sight. Every call counts an observation and marks the book
        // dirty.
        PriceRow row = book.rows.computeIfAbsent(id, k -> new PriceRow());
        row.itemId = id;
        // A blank or null display keeps the previous name.
        if (display != null && !display.isBlank()) row.name = display;
        row.lastSeen = System.currentTimeMillis();
        row.observations++;
        dirty = true;
        return row;
    }

    private static void sample(List<Double> samples, double price) {
        // Prices that MoneyFmt rejects are not sampled.
        if (!MoneyFmt.isSaneUnit(price)) return;
        // The double is boxed, so this removes an equal value rather than an index. A repeated
        // price therefore moves to the newest end instead of appearing twice.
        samples.remove(price);
        samples.add(price);
        // Past 24 samples, the oldest one at index 0 is dropped.
        if (samples.size() > SAMPLES) samples.remove(0);
    }

    private static double going(List<Double> samples) {
        if (samples == null || samples.isEmpty()) return Double.NaN;
        List<Double> sorted = samples.stream().sorted().toList();
        // Lower median: four samples [1, 2, 3, 4] give index (4−1)/2 = 1, so 2. Five samples give
        // index 2, the true middle.
        return sorted.get((sorted.size() - 1) / 2);
    }

    /** A per-each ask; a full stack at that price also gives a stack total (0 = none). */
    public synchronized void observe(String id, String display, double unit, int count, double stackTotalOr0) {
        PriceRow row = row(id, display);
        sample(row.unitSamples, unit);
        if (stackTotalOr0 > 0) sample(row.stackSamples, stackTotalOr0);
    }

    /** A listing priced for the whole stack: it never becomes a price each. */
    public synchronized void observeStackTotal(String id, String display, double stackTotal) {
        sample(row(id, display).stackSamples, stackTotal);
    }

    /** A shulker box filled with one item kind. */
    public synchronized void observeShulk(String contentId, double boxPrice, int contentCount) {
        // The sample goes to the row of the item inside the box, and the box's total price is what
        // is stored.
        sample(row(contentId, null).shulkSamples, boxPrice);
    }

    /** The cheapest ask each per item on the visible page. */
    public synchronized void noteLiveAsks(Map<String, Double> asks) {
        asks.forEach((id, ask) -> {
            PriceRow row = book.rows.get(id);
            // Only items already in the book get a page ask; unknown ids are skipped.
            if (row != null) row.lowestUnit = ask;
        });
    }

    public synchronized double unitSamplesGoing(String id) {
        PriceRow row = book.rows.get(id);
        return row == null ? Double.NaN : going(row.unitSamples);
    }

    public synchronized double stackSamplesGoing(String id) {
        PriceRow row = book.rows.get(id);
        return row == null ? Double.NaN : going(row.stackSamples);
    }

    public double goingUnit(String id) { return unitSamplesGoing(id); }

    public double goingStack(String id) { return stackSamplesGoing(id); }

    public synchronized double goingShulk(String id) {
        PriceRow row = book.rows.get(id);
        return row == null ? Double.NaN : going(row.shulkSamples);
    }

    /** The last page ask each, or null. */
    public synchronized Double unit(String id) {
        PriceRow row = book.rows.get(id);
        // A missing row and a non-positive ask both give null.
        return row != null && row.lowestUnit > 0 ? row.lowestUnit : null;
    }

    /** Value of count items from the going price each, else per stack, else per box. */
    public double valueAmount(String id, int count) {
        double unit = goingUnit(id);
        // Falls back to a stack price over 64, then a box price over 27 × 64 = 1728. For example,
        // a going stack of 640 gives 10 each, so 5 items are worth 50.
        if (!MoneyFmt.isSaneUnit(unit)) unit = goingStack(id) / 64;
        if (!MoneyFmt.isSaneUnit(unit)) unit = goingShulk(id) / (27 * 64);
        return MoneyFmt.isSaneUnit(unit) ? unit * count : 0;
    }

    public synchronized Iterable<FlipRoi> flipRois(String id) {
        // each is the cost of 64 items bought one by one. stacks is 27 stacks, which is one box's
        // worth of stack listings.
        double each = goingUnit(id) * 64, stack = goingStack(id), box = goingShulk(id), stacks = stack * 27;
        List<FlipRoi> out = new ArrayList<>();
        roi(out, "buy stack → sell /ea", stack, each);
        roi(out, "buy /ea → sell stack", each, stack);
        roi(out, "buy shulk → sell stack", box, stacks);
        roi(out, "buy stack → sell shulk", stacks, box);
        return out;
    }

    private static void roi(List<FlipRoi> out, String label, double cost, double sell) {
        if (MoneyFmt.isSaneUnit(cost) && MoneyFmt.isSaneUnit(sell)) {
            // pnlPct is relative to cost. For example, cost 600 and sell 640 give pnl 40 and about
            // 6.67 %.
            out.add(new FlipRoi(label, sell - cost, (sell - cost) / cost * 100, cost, sell));
        }
    }

    /** This page's bids for one item, in page order, replace the stored ones. */
    public synchronized void replaceOrderBids(String id, List<Double> bids) {
        // A page's bids replace the whole stored list with a new timestamp; an empty list makes
        // orderGoingBid return 0.
        book.orders.put(id, new Bids(List.copyOf(bids), System.currentTimeMillis()));
        dirty = true;
    }

    /** The first listed Orders bid each; 0 when unknown. */
    public synchronized double orderGoingBid(String id) {
        Bids bids = book.orders.get(id);
        // Returns the first bid in page order, not the highest one.
        return bids == null || bids.bids().isEmpty() ? 0 : bids.bids().get(0);
    }

    public synchronized long orderPriceSeenAt(String id) {
        Bids bids = book.orders.get(id);
        return bids == null ? 0 : bids.seenAt();
    }

    public String orderPriceAge(String id) {
        long seen = orderPriceSeenAt(id);
        // A seen time of 0 means no bids were ever read, which is shown as "never".
        return seen <= 0 ? "never" : MarketOpportunities.age(seen, System.currentTimeMillis()) + " ago";
    }

    /** The price to place an order at: the Orders bid, never an auction ask. */
    public double placeSuggestUnit(String id) { return orderGoingBid(id); }

    /** Items with an Orders bid, newest observations first. */
    public synchronized List<String> orderItemIds() {
        return book.orders.entrySet().stream()
                .sorted(Comparator.comparingLong((Map.Entry<String, Bids> e) -> e.getValue().seenAt()).reversed())
                .map(Map.Entry::getKey).toList();
    }

    /** "auction" or "orders" price of an item; unit 0 and seen 0 when unknown. */
    public synchronized SelectedPrice selectedPrice(String market, String id) {
        if ("orders".equals(market)) {
            double bid = orderGoingBid(id);
            // A positive local bid is tagged "Local Orders"; otherwise the local price is "none"
            // with seen 0.
            return community(market, id, bid > 0 ? new SelectedPrice(bid, orderPriceSeenAt(id), "Local Orders") : new SelectedPrice(0, 0, "none"));
        }
        double unit = goingUnit(id);
        PriceRow row = book.rows.get(id);
        // Any market other than "orders" uses the auction going price, dated by the row's last
        // observation.
        return community(market, id, MoneyFmt.isSaneUnit(unit) ? new SelectedPrice(unit, row.lastSeen, "Local AH") : new SelectedPrice(0, 0, "none"));
    }

    /** A usable shared quote of the standard item wins over a local price that is older or unknown. */
    private static SelectedPrice community(String market, String id, SelectedPrice local) {
        long now = System.currentTimeMillis();
        CommunityQuoteCache.Quote quote = CommunityMarketRuntime.instance().quote(new CommunityQuoteCache.Key(market, id, "base"));
        // A local price of "none" has seen 0, so any usable quote wins. A known local price wins
        // unless the quote was observed after it.
        if (quote != null && quote.usable(now) && quote.observedAt() > local.seen())
            return new SelectedPrice(quote.unit(), quote.observedAt(), quote.sourceLabel());
        return local;
    }

    public synchronized void setActiveOrders(int count, String title) {
        activeOrders = count;
    }

    public String activeOrdersLabel() {
        // Negative means unknown and is shown as "?".
        return activeOrders < 0 ? "Listings ?" : "Listings " + activeOrders;
    }

    public synchronized int size() { return book.rows.size(); }

    /**
     * The returned list is new, but the PriceRow objects in it are the book's own.
     */
    public synchronized List<PriceRow> snapshot() { return List.copyOf(book.rows.values()); }

    public synchronized Map<String, PriceRow> all() { return Map.copyOf(book.rows); }

    /** The most observed items. */
    public synchronized List<PriceRow> hot(int limit) {
        // Most observed first; ties go to the item seen most recently.
        return book.rows.values().stream().sorted(Comparator.comparingInt((PriceRow r) -> r.observations).reversed()
                .thenComparing(Comparator.comparingLong((PriceRow r) -> r.lastSeen).reversed())).limit(limit).toList();
    }

    /** The most recently seen items. */
    public synchronized List<PriceRow> recent(int n) {
        return book.rows.values().stream().sorted(Comparator.comparingLong((PriceRow r) -> r.lastSeen).reversed())
                .limit(n).toList();
    }
}
