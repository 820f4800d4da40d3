/*
 * Finds the first MarketOpportunities recipe that consumes an item and computes how many outputs a
 * given quantity yields.
 */
package app.dalretor.market;

/** The one craft edge out of an item (e.g. 9 iron ingots → 1 block of iron), from the craft-flips catalog. */
public final class CraftSimple {
    public record Edge(int inCount, String toId, int outCount) {
        public String toLabel() {
            return MarketOpportunities.name(toId);
        }
    }

    private CraftSimple() {}

    /** The first catalog recipe that takes this item, or null. */
    public static Edge edge(String inputId) {
        for (MarketOpportunities.Recipe r : MarketOpportunities.recipes()) {
            if (r.input().equals(inputId)) return new Edge(r.inputCount(), r.output(), r.outputCount());
        }
        return null;
    }

    /** Items made from inputCount inputs; whole crafts only. */
    public static int outCount(Edge edge, int inputCount) {
        // Dividing first drops leftover inputs. For example, 20 ingots on a 9→1 edge give 20/9 = 2
        // crafts, which is 2 outputs.
        return inputCount / edge.inCount() * edge.outCount();
    }
}
