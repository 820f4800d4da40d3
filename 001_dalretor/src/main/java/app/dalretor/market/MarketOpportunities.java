/*
 * Turns locally recorded prices into ranked trade suggestions. findRoutes feeds each recipe and
 * buy/sell market pair to OpportunityEngine through a price lookup that is memoized for that call,
 * while find and calculate do the single-input version against the same MarketLocalDb. The recipe
 * and route catalogs are read once, from bundled JSON resources, when the class loads, and a
 * failed load leaves an empty list. Both search paths drop unusable or filtered results, sort by
 * return percentage descending with name tie-breaks, and return unmodifiable lists. age, name,
 * market and routeLabel format values for display.
 */
package app.dalretor.market;

import app.dalretor.DalreTorMod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds flip and crafting opportunities between the Orders and auction markets
 * from locally observed prices.
 */
public final class MarketOpportunities {
    /** A single-input recipe: inputCount of input yields outputCount of output. */
    public record Recipe(String input, int inputCount, String output, int outputCount) {}

    /**
     * unit is a per-item price and seen is the observation time in epoch milliseconds; calculate
     * treats a seen of zero or less as missing.
     */
    public record Quote(double unit, long seen) {}

    /**
     * Counts are totals over all batches; multiple is revenue divided by cost, and percent is
     * (multiple − 1) × 100, so 1.25 becomes 25.
     */
    public record Opportunity(String input, int inputCount, String output, int outputCount,
                              double cost, double revenue, double profit, double multiple,
                              double percent, long orderSeen, long auctionSeen, boolean stale) {}

    /**
     * Both catalogs are built during class initialization, so each resource is read once and every
     * caller shares the same list.
     */
    private static final List<Recipe> RECIPES = loadRecipes();
    private static final List<OpportunityEngine.Recipe> ROUTES = loadRoutes();

    private MarketOpportunities() {
    }

    public static List<Recipe> recipes() {
        return RECIPES;
    }

    public static List<OpportunityEngine.Recipe> craftRoutes() {
        return ROUTES;
    }

    /**
     * route 0 keeps every market pair, and 1 to 4 pick one pair from allowed by position; only 1
     * and 2 exist when crafts is false. For example, route 2 with flips checks only buying on
     * AUCTION and selling on ORDERS, with a fee of zero.
     */
    public static List<OpportunityEngine.Estimate> findRoutes(
            MarketLocalDb db, boolean crafts, int batch, double sellFee,
            boolean profitableOnly, boolean freshOnly, int route) {
        long now = System.currentTimeMillis();
        // Memoizes quotes per "market:item" key for this call only, so an item shared by several
        // recipes or routes queries the database once.
        HashMap<String, OpportunityEngine.Quote> cache = new HashMap<>();
        OpportunityEngine.Prices prices = (market, item) -> cache.computeIfAbsent(
                market + ":" + item, ignored -> {
                    MarketLocalDb.SelectedPrice selected = db.selectedPrice(
                            market == OpportunityEngine.Market.ORDERS ? "orders" : "auction", item);
                    return new OpportunityEngine.Quote(
                            selected.unit(), selected.seen(), null, selected.source());
                });
        // Without crafts, each Orders item becomes an identity recipe (one of itself in, one out),
        // so the engine compares the same item across two markets.
        List<OpportunityEngine.Recipe> recipes = crafts
                ? ROUTES
                : db.orderItemIds().stream().map(item -> new OpportunityEngine.Recipe(
                item, List.of(new OpportunityEngine.Requirement(List.of(item), 1)), item, 1)).toList();
        ArrayList<OpportunityEngine.Estimate> out = new ArrayList<>();
        List<List<OpportunityEngine.Market>> allowed = List.of(
                List.of(OpportunityEngine.Market.ORDERS, OpportunityEngine.Market.AUCTION),
                List.of(OpportunityEngine.Market.AUCTION, OpportunityEngine.Market.ORDERS),
                List.of(OpportunityEngine.Market.AUCTION, OpportunityEngine.Market.AUCTION),
                List.of(OpportunityEngine.Market.ORDERS, OpportunityEngine.Market.ORDERS));
        // Flips walk only the two cross-market pairs at positions 0 and 1; the same-market pairs
        // at 2 and 3 are tried only for crafts.
        for (int routeIndex = 0; routeIndex < (crafts ? 4 : 2); routeIndex++) {
            if (route > 0 && route != routeIndex + 1) continue;
            List<OpportunityEngine.Market> markets = allowed.get(routeIndex);
            for (OpportunityEngine.Recipe recipe : recipes) {
                OpportunityEngine.Estimate estimate = OpportunityEngine.calculate(
                        recipe, prices, markets.get(0), markets.get(1), batch,
                        markets.get(1) == OpportunityEngine.Market.AUCTION ? sellFee : 0.0, now);
                // The negated profit test also drops a NaN profit, which a plain profit <= 0 check
                // would keep.
                if (estimate == null || (profitableOnly && !(estimate.profit() > 0.0))
                        || (freshOnly && estimate.stale())) continue;
                out.add(estimate);
            }
        }
        // Highest percent first, then recipe, buy-market name and sell-market name, so equal
        // returns keep the same order across calls.
        out.sort(Comparator.comparingDouble(OpportunityEngine.Estimate::percent).reversed()
                .thenComparing(OpportunityEngine.Estimate::recipe)
                .thenComparing(e -> e.buy().name()).thenComparing(e -> e.sell().name()));
        return List.copyOf(out);
    }

    public static String market(OpportunityEngine.Market market) {
        return market == OpportunityEngine.Market.AUCTION ? "AH" : "Orders";
    }

    public static String routeLabel(int route) {
        return switch (route) {
            case 1 -> "Orders → AH";
            case 2 -> "AH → Orders";
            case 3 -> "AH → AH";
            case 4 -> "Orders → Orders";
            default -> "All routes";
        };
    }

    /**
     * Returns an empty list when the resource is absent, when its "minecraft" field differs from
     * the pinned string, or when any read or parse step throws; only the last case logs a warning.
     * Each input slot becomes a Requirement holding alternative item ids and one count.
     */
    private static List<OpportunityEngine.Recipe> loadRoutes() {
        try (InputStream in = MarketOpportunities.class
                .getResourceAsStream("/dalretor/craft-routes-v2.json")) {
            if (in == null) return List.of();
            JsonObject catalog = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!"1.21.11".equals(catalog.get("minecraft").getAsString())) return List.of();
            ArrayList<OpportunityEngine.Recipe> out = new ArrayList<>();
            for (JsonElement element : catalog.getAsJsonArray("routes")) {
                JsonObject row = element.getAsJsonObject();
                ArrayList<OpportunityEngine.Requirement> inputs = new ArrayList<>();
                for (JsonElement slot : row.getAsJsonArray("inputs")) {
                    JsonObject value = slot.getAsJsonObject();
                    ArrayList<String> options = new ArrayList<>();
                    for (JsonElement option : value.getAsJsonArray("options")) options.add(option.getAsString());
                    inputs.add(new OpportunityEngine.Requirement(options, value.get("count").getAsInt()));
                }
                out.add(new OpportunityEngine.Recipe(row.get("id").getAsString(), inputs,
                        row.get("output").getAsString(), row.get("outputCount").getAsInt()));
            }
            return List.copyOf(out);
        } catch (Exception error) {
            DalreTorMod.LOGGER.warn("Craft route catalog could not load: {}", error.toString());
            return List.of();
        }
    }

    /** Pure calculation; returns null when any input is missing, out of range or not finite. */
    public static Opportunity calculate(Recipe recipe, Quote input, Quote output, int batches,
                                        double feePercent, long now) {
        // Rejects out-of-range counts and batches, prices that MoneyFmt.isLegitUnit refuses,
        // missing timestamps, and fees outside 0 (inclusive) to 100 (exclusive), since 100 would
        // zero all revenue.
        if (recipe == null || input == null || output == null || batches < 1 || batches > 4096
                || recipe.inputCount <= 0 || recipe.outputCount <= 0 || recipe.inputCount > 4096
                || recipe.outputCount > 4096 || !MoneyFmt.isLegitUnit(recipe.input, input.unit)
                || !MoneyFmt.isLegitUnit(recipe.output, output.unit) || input.seen <= 0
                || output.seen <= 0 || !Double.isFinite(feePercent) || feePercent < 0
                || feePercent >= 100) return null;
        // Counts and batches are capped at 4096, so consumed and produced are at most 16,777,216
        // and multiplyExact cannot overflow.
        int consumed = Math.multiplyExact(recipe.inputCount, batches);
        int produced = Math.multiplyExact(recipe.outputCount, batches);
        // Worked case: 9 inputs to 1 output, 8 batches, input 10, output 100, fee 5 gives consumed
        // 72, produced 8, cost 720, gross 800, revenue 760, multiple about 1.056, profit 40 and
        // percent about 5.6.
        double cost = input.unit * consumed;
        double gross = output.unit * produced;
        double revenue = gross * (1.0 - feePercent / 100.0);
        double multiple = revenue / cost;
        // A zero cost gives an infinite or NaN multiple, so that case returns null here.
        if (!Double.isFinite(cost) || !Double.isFinite(revenue) || !Double.isFinite(multiple)) return null;
        // Staleness follows the older quote: if either was seen more than 30 minutes (1,800,000
        // ms) before now, the result is marked stale.
        boolean stale = now - Math.min(input.seen, output.seen) > 30 * 60_000L;
        return new Opportunity(recipe.input, consumed, recipe.output, produced, cost, revenue,
                revenue - cost, multiple, (multiple - 1.0) * 100.0, input.seen, output.seen, stale);
    }

    public static List<Opportunity> find(MarketLocalDb db, boolean crafts, int batches,
                                         double fee, boolean profitableOnly, boolean freshOnly) {
        List<Opportunity> active = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Flips use an identity recipe for every snapshot row, buying at the Orders bid and
        // selling at the auction price.
        List<Recipe> recipes = crafts ? RECIPES : db.snapshot().stream()
                .map(row -> new Recipe(row.itemId, 1, row.itemId, 1)).toList();
        Map<String, MarketLocalDb.PriceRow> prices = db.all();
        for (Recipe recipe : recipes) {
            MarketLocalDb.PriceRow sell = prices.get(recipe.output);
            // An output with no auction price row is skipped before any quote is built.
            if (sell == null) continue;
            Opportunity result = calculate(recipe,
                    new Quote(db.orderGoingBid(recipe.input), db.orderPriceSeenAt(recipe.input)),
                    new Quote(db.goingUnit(recipe.output), sell.lastSeen), batches, fee, now);
            if (result == null || (profitableOnly && result.profit <= 0)
                    || (freshOnly && result.stale)) continue;
            active.add(result);
        }
        active.sort(Comparator.comparingDouble(Opportunity::percent).reversed()
                .thenComparing(Opportunity::output));
        return List.copyOf(active);
    }

    public static String age(long seen, long now) {
        if (seen <= 0) return "unknown";
        // Future timestamps clamp to 0s, and each unit truncates: 125,000 ms gives 125 s and
        // prints 2m, while 90,000 s prints 1d.
        long seconds = Math.max(0, now - seen) / 1000;
        return seconds < 60 ? seconds + "s" : seconds < 3600 ? seconds / 60 + "m"
                : seconds < 86400 ? seconds / 3600 + "h" : seconds / 86400 + "d";
    }

    public static String name(String id) {
        return AhItemSuggest.donutLabel(id, id.replace('_', ' '));
    }

    /**
     * Follows the same loading rules as loadRoutes but with no version check; the resource is a
     * top-level array of single-input rows.
     */
    private static List<Recipe> loadRecipes() {
        try (InputStream in = MarketOpportunities.class.getResourceAsStream("/dalretor/craft-flips.json")) {
            if (in == null) return List.of();
            List<Recipe> out = new ArrayList<>();
            for (JsonElement element : JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject row = element.getAsJsonObject();
                out.add(new Recipe(row.get("input").getAsString(), row.get("inputCount").getAsInt(),
                        row.get("output").getAsString(), row.get("outputCount").getAsInt()));
            }
            return List.copyOf(out);
        } catch (Exception error) {
            DalreTorMod.LOGGER.warn("Craft flip recipes could not load: {}", error.toString());
            return List.of();
        }
    }
}
