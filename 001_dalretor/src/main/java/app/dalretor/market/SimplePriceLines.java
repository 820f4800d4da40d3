/*
 * Builds short coloured tooltip lines that show local market prices for an item stack. The two
 * entry points are forOrderStack, which shows the order bid, and forStack. forStack reads going
 * unit, stack and shulker prices from MarketLocalDb and fills in any that are missing by scaling
 * by 64 and 27. It then adds one flip ROI line, a craft line from CraftSimple and enchantment
 * labels. Shulker boxes go instead to shulkerLines, which values their contents.
 */
package app.dalretor.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1799;
import net.minecraft.class_1887;
import net.minecraft.class_2561;
import net.minecraft.class_6880;
import net.minecraft.class_9304;
import net.minecraft.class_9334;

public final class SimplePriceLines {

    private SimplePriceLines() {
    }

    /**
     * Empty stacks and UI junk give no lines. A bid that is zero, negative or NaN gives one
     * "unknown" line, because the !(best > 0) form also rejects NaN. Any other bid gives a price
     * line and an age line.
     */
    public static List<class_2561> forOrderStack(class_1799 stack) {
        if (stack == null || stack.method_7960()) return List.of();
        String id = ItemStacks.idOf(stack);
        if (ItemStacks.isAhUiJunk(id, ItemStacks.prettyName(stack))) return List.of();
        double best = MarketLocalDb.INSTANCE.orderGoingBid(id);
        if (!(best > 0)) return List.of(class_2561.method_43470("§7Orders price unknown"));
        return List.of(
                class_2561.method_43470("§d" + MoneyFmt.format(best) + " §7/ea Orders · first listed"),
                class_2561.method_43470("§8Seen " + MarketLocalDb.INSTANCE.orderPriceAge(id))
        );
    }

    public static List<class_2561> forStack(class_1799 stack) {
        List<class_2561> lines = new ArrayList<>();
        if (stack == null || stack.method_7960()) return lines;
        // Anything thrown below is swallowed, so the caller still gets whatever lines were added
        // before the failure.
        try {
        String id = ItemStacks.idOf(stack);
        String pretty = ItemStacks.prettyName(stack);
        if (ItemStacks.isAhUiJunk(id, pretty)) return lines;
        if (ItemStacks.isShulker(stack)) {
            return shulkerLines(stack, lines);
        }

        double stackVal = MarketLocalDb.INSTANCE.goingStack(id);
        double unitVal = MarketLocalDb.INSTANCE.goingUnit(id);
        // When the going unit price is unusable, the book unit price is used in its place, but
        // only if it passes the same sanity check.
        if (!MoneyFmt.isSaneUnit(unitVal)) {
            Double book = MarketLocalDb.INSTANCE.unit(id);
            if (book != null && MoneyFmt.isSaneUnit(book)) unitVal = book;
        }
        boolean eachItem = ItemStacks.isPricedEachNotStack(id);
        // Items priced each always derive the stack price from the unit price, even when a going
        // stack price exists. For example, a unit price of 2.5 gives 160 per stack.
        if (eachItem && MoneyFmt.isSaneUnit(unitVal)) {
            stackVal = unitVal * 64;
        } else if (!MoneyFmt.isSaneUnit(stackVal) && MoneyFmt.isSaneUnit(unitVal)) {
            stackVal = unitVal * 64;
        } else if (!eachItem && !MoneyFmt.isSaneUnit(unitVal) && MoneyFmt.isSaneUnit(stackVal)) {
            unitVal = stackVal / 64;
        }
        // With neither price usable, only the enchantment line can appear.
        if (!MoneyFmt.isSaneUnit(unitVal) && !MoneyFmt.isSaneUnit(stackVal)) {
            appendEnchantsShort(stack, lines);
            return lines;
        }

        double shulkVal = MarketLocalDb.INSTANCE.goingShulk(id);
        // A missing shulker price is taken as 27 stacks. For example, a stack price of 160 gives
        // 4320.
        if (!MoneyFmt.isSaneUnit(shulkVal) && MoneyFmt.isSaneUnit(stackVal)) {
            shulkVal = stackVal * 27;
        }

        if (MoneyFmt.isSaneUnit(unitVal)) {
            lines.add(class_2561.method_43470("§d" + MoneyFmt.format(unitVal) + " §7/ea §8going"));
        }
        if (MoneyFmt.isSaneUnit(stackVal)) {
            lines.add(class_2561.method_43470("§d" + MoneyFmt.format(stackVal) + " §7/64 §8going"));
        }
        if (MoneyFmt.isSaneUnit(shulkVal)) {
            lines.add(class_2561.method_43470("§d" + MoneyFmt.format(shulkVal) + " §7/shulk §8going"));
        }

        // One best flip ROI (skip under-1% noise and >250% suspect math)
        MarketLocalDb.FlipRoi best = null;
        // Keeps the ROI with the largest absolute percentage inside 1 to 250. Because the
        // comparison is strict, a tie keeps the entry seen first.
        for (MarketLocalDb.FlipRoi roi : MarketLocalDb.INSTANCE.flipRois(id)) {
            if (Math.abs(roi.pnlPct()) < 1.0) continue;
            if (Math.abs(roi.pnlPct()) > 250) continue;
            if (best == null || Math.abs(roi.pnlPct()) > Math.abs(best.pnlPct())) {
                best = roi;
            }
        }
        if (best != null) {
            // The colour follows the sign of pnl, not of pnlPct.
            String sign = best.pnl() >= 0 ? "§a" : "§c";
            lines.add(class_2561.method_43470(
                    "§8" + shortRoiLabel(best.label()) + " " + sign + MoneyFmt.formatPct(best.pnlPct()) + " §8"
                            + MoneyFmt.format(best.cost()) + "→" + MoneyFmt.format(best.sell())));
        }

        appendCraftShort(lines, id, stackVal, unitVal);
        appendEnchantsShort(stack, lines);
        } catch (Throwable ignored) {
        }
        return lines;
    }

    /**
     * Order matters here: a label that starts with "buy stack" and has both "stack" and "/ea" is
     * caught before the general "/ea" plus "stack" rule. Labels longer than 12 characters become
     * their first 11 characters plus an ellipsis.
     */
    private static String shortRoiLabel(String label) {
        if (label == null) return "ROI";
        if (label.contains("stack") && label.contains("/ea") && label.startsWith("buy stack")) return "stk→ea";
        if (label.contains("/ea") && label.contains("stack")) return "ea→stk";
        if (label.startsWith("buy shulk") && label.contains("stack")) return "box→stk";
        if (label.contains("stack") && label.contains("shulk")) return "stk→box";
        if (label.length() > 12) return label.substring(0, 11) + "…";
        return label;
    }

    private static List<class_2561> shulkerLines(class_1799 stack, List<class_2561> lines) {
        Map<String, Integer> contents;
        // If reading the contents fails, a single "preview unavailable" line is returned.
        try {
            contents = ItemStacks.containerContents(stack);
        } catch (Throwable t) {
            lines.add(class_2561.method_43470("§8box (preview unavailable)"));
            return lines;
        }
        if (contents.isEmpty()) {
            lines.add(class_2561.method_43470("§8empty / sealed box"));
            return lines;
        }
        if (contents.size() == 1) {
            var e = contents.entrySet().iterator().next();
            String cid = e.getKey();
            int c = e.getValue();
            double sh = MarketLocalDb.INSTANCE.goingShulk(cid);
            double tot = MarketLocalDb.INSTANCE.valueAmount(cid, c);
            // A near-full box of one item, at least 24 stacks (1536 items), is valued from the
            // shulker price. From 26 stacks (1664) up it gets the full box price. Below that it
            // gets a share of 1728. For example, 1600 items with a box price of 2700 give 2500.
            if (c >= 24 * 64 && MoneyFmt.isSaneUnit(sh) && sh > 0) {
                if (c >= 26 * 64) tot = sh;
                else tot = sh * (c / (double) (27 * 64));
            }
            // A total that is not positive is shown as 0 on this line, and the "box val" line
            // below is added only when the total passes the sanity check.
            lines.add(class_2561.method_43470("§7" + shortName(cid) + " §f×" + c + " §d" + MoneyFmt.format(tot > 0 ? tot : 0)));
            if (MoneyFmt.isSaneUnit(tot)) {
                lines.add(class_2561.method_43470("§d" + MoneyFmt.format(tot) + " §7box val"));
            }
            CraftSimple.Edge edge = CraftSimple.edge(cid);
            // The craft line needs at least one stack of input. Its percentage is relative to the
            // box value computed above.
            if (edge != null && c >= 64 && MoneyFmt.isSaneUnit(tot)) {
                int out = CraftSimple.outCount(edge, c);
                double outU = MarketLocalDb.INSTANCE.goingUnit(edge.toId());
                double outS = MarketLocalDb.INSTANCE.goingStack(edge.toId());
                if (!MoneyFmt.isSaneUnit(outS) && MoneyFmt.isSaneUnit(outU)) outS = outU * 64;
                if (out > 0 && (MoneyFmt.isSaneUnit(outU) || MoneyFmt.isSaneUnit(outS))) {
                    double sell = sellValue(out, outU, outS);
                    double pnl = sell - tot;
                    lines.add(class_2561.method_43470("§7→" + edge.toLabel() + " "
                            + (pnl >= 0 ? "§a" : "§c")
                            + MoneyFmt.formatPct(tot > 0 ? (pnl / tot) * 100 : 0) + " §8" + MoneyFmt.format(pnl)));
                }
            }
            return lines;
        }
        // With several items, only positive values are summed. The first three priced entries in
        // map iteration order are listed. The "+N more" count covers every entry not listed,
        // including unpriced ones.
        double grand = 0;
        int show = 0;
        for (var e : contents.entrySet()) {
            double tot = MarketLocalDb.INSTANCE.valueAmount(e.getKey(), e.getValue());
            if (tot > 0) {
                grand += tot;
                if (show < 3) {
                    lines.add(class_2561.method_43470("§7" + shortName(e.getKey()) + "×" + e.getValue() + " §d" + MoneyFmt.format(tot)));
                    show++;
                }
            }
        }
        if (contents.size() > show) lines.add(class_2561.method_43470("§8+" + (contents.size() - show) + " more"));
        if (grand > 0) lines.add(class_2561.method_43470("§d" + MoneyFmt.format(grand) + " §7total"));
        return lines;
    }

    /**
     * Compares the cost of one stack of the input with the sell value of what crafting 64 of the
     * input yields. The caller only gets here when the unit or stack price is usable, so the cost
     * falls back to unitVal * 64 when stackVal is not.
     */
    private static void appendCraftShort(List<class_2561> lines, String id, double stackVal, double unitVal) {
        CraftSimple.Edge edge = CraftSimple.edge(id);
        if (edge == null) return;
        double outU = MarketLocalDb.INSTANCE.goingUnit(edge.toId());
        double outS = MarketLocalDb.INSTANCE.goingStack(edge.toId());
        // The output unit price falls back to the book price, or to 0 if that is unusable too.
        // Only then is the stack price derived from it.
        if (!MoneyFmt.isSaneUnit(outU)) {
            Double bo = MarketLocalDb.INSTANCE.unit(edge.toId());
            outU = bo != null && MoneyFmt.isSaneUnit(bo) ? bo : 0;
        }
        if (!MoneyFmt.isSaneUnit(outS) && MoneyFmt.isSaneUnit(outU)) outS = outU * 64;
        if (!MoneyFmt.isSaneUnit(outU) && !MoneyFmt.isSaneUnit(outS)) return;
        int outFromStack = CraftSimple.outCount(edge, 64);
        // An edge that yields nothing from 64 inputs gives no line.
        if (outFromStack <= 0) return;
        double cost = MoneyFmt.isSaneUnit(stackVal) ? stackVal : unitVal * 64;
        double sell = sellValue(outFromStack, outU, outS);
        double pnl = sell - cost;
        String sign = pnl >= 0 ? "§a" : "§c";
        lines.add(class_2561.method_43470("§7craft→" + edge.toLabel() + " " + sign
                + MoneyFmt.formatPct(cost > 0 ? (pnl / cost) * 100 : 0) + " §8"
                + MoneyFmt.format(cost) + "→" + MoneyFmt.format(sell)));
    }

    // Whole stacks sell at the stack price and the rest at the unit price (the stack price over 64
    // when the unit price is unusable). For example, 150 items are 2 stacks plus 22 units, where
    // the integer division drops the remainder. Under one stack, every item sells at the unit price.
    private static double sellValue(int n, double outU, double outS) {
        double unit = MoneyFmt.isSaneUnit(outU) ? outU : outS / 64;
        return MoneyFmt.isSaneUnit(outS) && n >= 64 ? (n / 64) * outS + (n % 64) * unit : unit * n;
    }

    private static void appendEnchantsShort(class_1799 stack, List<class_2561> lines) {
        List<String> ench = enchantLabels(stack);
        if (ench.isEmpty()) return;
        String joined = String.join(", ", ench);
        // A joined text over 28 characters is cut to 26 characters plus an ellipsis.
        if (joined.length() > 28) joined = joined.substring(0, 26) + "…";
        lines.add(class_2561.method_43470("§b" + joined));
    }

    private static List<String> enchantLabels(class_1799 stack) {
        List<String> out = new ArrayList<>();
        try {
            // Reads two components of the same enchantment-list type from the stack into one list.
            // A failure keeps whatever labels were already collected.
            collectEnchants(stack.method_58694(class_9334.field_49633), out);
            collectEnchants(stack.method_58694(class_9334.field_49643), out);
        } catch (Throwable ignored) {
        }
        return out;
    }

    /**
     * For each entry the key is taken from method_55840, and if that is null or blank, from the
     * registry key's path. The namespace is stripped, underscores become spaces, a key longer than
     * 14 characters is cut to 12 plus an ellipsis, and the level is appended only above 1. For
     * example, "minecraft:fire_aspect" at level 2 becomes "fire aspect 2".
     */
    private static void collectEnchants(class_9304 ench, List<String> out) {
        if (ench == null || ench.method_57543()) return;
        try {
            ench.method_57539().forEach(entry -> {
                // Each entry has its own try, so one unreadable enchantment is skipped without
                // losing the others.
                try {
                    class_6880<class_1887> holder = entry.getKey();
                    int lvl = entry.getIntValue();
                    String key = null;
                    try {
                        key = holder.method_55840();
                    } catch (Throwable ignored) {
                    }
                    if (key == null || key.isBlank()) {
                        try {
                            key = holder.method_40230().map(k -> k.method_29177().method_12832()).orElse(null);
                        } catch (Throwable ignored) {
                        }
                    }
                    if (key == null) return;
                    if (key.contains(":")) key = key.substring(key.indexOf(':') + 1);
                    key = key.replace('_', ' ');
                    if (key.length() > 14) key = key.substring(0, 12) + "…";
                    if (lvl > 1) key += " " + lvl;
                    out.add(key);
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unlike the enchantment labels, the namespace is kept here. For example, "minecraft:diamond"
     * (17 characters) becomes "minecraft:di…".
     */
    private static String shortName(String id) {
        if (id == null) return "?";
        String s = id.replace('_', ' ');
        if (s.length() > 14) s = s.substring(0, 12) + "…";
        return s;
    }
}
