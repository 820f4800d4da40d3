/*
 * Works out the profit of crafting one recipe batch from market quotes. calculate asks the Prices
 * callback for every option of every input on the buy market and takes the cheapest usable quote
 * per input. It then asks for the output on the sell market and turns the totals into an Estimate
 * with fees, net, profit, multiple and percent. usable gates every quote the same way. Any failure
 * along the way yields null instead of a partial result, and no state is kept between calls.
 */
package app.dalretor.market;

import java.util.ArrayList;
import java.util.List;

/**
 * Prices a recipe bought on one market and sold on another: batch totals, the sale fee taken from
 * the gross, no credit for left-over inputs, stale when the oldest quote is over 30 minutes old.
 */
public final class OpportunityEngine {
    public enum Market { ORDERS, AUCTION }

    /** A unit price, when it was seen (epoch ms), the depth behind it when known, and its source. */
    public record Quote(double unit, long seen, Integer depth, String source) {}

    /**
     * Supplies one quote per market and item. calculate treats null, an unseen quote (seen ≤ 0) or
     * an implausible unit as no price.
     */
    @FunctionalInterface
    public interface Prices {
        Quote quote(Market market, String item);
    }

    /** count of any one of options. */
    public record Requirement(List<String> options, int count) {}

    /**
     * outputCount is what one craft yields; calculate multiplies it, and every input count, by the
     * batch size.
     */
    public record Recipe(String id, List<Requirement> inputs, String output, int outputCount) {}

    /** One input as bought: the cheapest option and what the batch of it costs. */
    public record Material(int count, String item, double cost, String source) {}

    /**
     * cost, gross, fees, net and profit are batch totals. multiple is net over cost, percent is
     * the gain over 1.0 expressed in percent, and buySeen is the oldest input quote time.
     */
    public record Estimate(String recipe, Market buy, Market sell, String output, int outputCount,
                           List<Material> inputs, String saleSource, double cost, double gross, double fees,
                           double net, double profit, double multiple, double percent,
                           long buySeen, long sellSeen, boolean stale) {}

    private OpportunityEngine() {}

    /** Null when the recipe, batch, fee or any quote is missing, out of range or not finite. */
    public static Estimate calculate(Recipe recipe, Prices prices, Market buy, Market sell, int batch,
                                     double sellFeePercent, long nowMs) {
        // The 4096 bounds on batch and counts keep count × batch at most 16,777,216, well inside
        // int range. A fee of 100 or more would take the whole gross.
        if (recipe == null || batch < 1 || batch > 4096 || recipe.outputCount() <= 0 || recipe.outputCount() > 4096
                || !Double.isFinite(sellFeePercent) || sellFeePercent < 0 || sellFeePercent >= 100) return null;
        List<Material> inputs = new ArrayList<>();
        double cost = 0;
        // Starts at the largest long so Math.min takes the first input's time. With no inputs it
        // stays there, and the empty check below returns null.
        long buySeen = Long.MAX_VALUE;
        for (Requirement need : recipe.inputs()) {
            if (need.count() <= 0 || need.count() > 4096) return null;
            Quote best = null;
            String bestItem = null;
            for (String item : need.options()) {
                Quote q = prices.quote(buy, item);
                // Strict less-than keeps the earlier listed option when two prices tie.
                if (usable(item, q) && (best == null || q.unit() < best.unit())) {
                    best = q;
                    bestItem = item;
                }
            }
            // One input with no usable option makes the whole recipe unpriceable.
            if (best == null) return null;
            // For example, 3 per craft at batch 4 means 12 are bought; at a unit of 2.5 that
            // material costs 30.
            int count = need.count() * batch;
            inputs.add(new Material(count, bestItem, best.unit() * count, best.source()));
            cost += best.unit() * count;
            buySeen = Math.min(buySeen, best.seen());
        }
        Quote sale = prices.quote(sell, recipe.output());
        // A recipe without inputs would divide by a zero cost, so it is refused here.
        if (inputs.isEmpty() || !usable(recipe.output(), sale)) return null;
        int produced = recipe.outputCount() * batch;
        double gross = sale.unit() * produced;
        // The fee comes off the gross sale: 1000 gross at 2.5% gives 25 in fees and 975 net.
        double fees = gross * sellFeePercent / 100.0;
        double net = gross - fees;
        // For example, cost 800 and net 975 give multiple 1.21875, profit 175 and percent 21.875.
        double multiple = net / cost;
        // Sums of huge units can overflow to infinity; such results are refused instead of
        // returned.
        if (!Double.isFinite(cost) || !Double.isFinite(net) || !Double.isFinite(multiple)) return null;
        // Staleness follows the oldest of all quotes. If any input or the sale was seen more than
        // 1,800,000 ms before nowMs, the whole estimate is stale.
        boolean stale = nowMs - Math.min(buySeen, sale.seen()) > 30 * 60_000L;
        return new Estimate(recipe.id(), buy, sell, recipe.output(), produced, List.copyOf(inputs), sale.source(),
                cost, gross, fees, net, net - cost, multiple, (multiple - 1.0) * 100.0, buySeen, sale.seen(), stale);
    }

    private static boolean usable(String item, Quote q) {
        return q != null && q.seen() > 0 && MoneyFmt.isLegitUnit(item, q.unit());
    }
}
