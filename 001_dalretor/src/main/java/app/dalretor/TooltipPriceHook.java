/*
 * Builds an optional extra tooltip line showing an item's local going price, per unit and per 64.
 * It returns null, meaning no line, when the hover-tooltip setting is off, the stack is null or
 * empty, or the looked-up price fails MoneyFmt.isSaneUnit.
 */
package app.dalretor;

import app.dalretor.market.MarketLocalDb;
import app.dalretor.market.MoneyFmt;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_7923;

/** Appends the local DalreTor going price to item tooltips. */
public final class TooltipPriceHook {

    public static final TooltipPriceHook INSTANCE = new TooltipPriceHook();

    private TooltipPriceHook() {}

    /** Returns the extra line, or null to skip (gated on DalreTorClientConfig.hoverTooltips). */
    public class_2561 priceLine(class_1799 stack) {
        if (!DalreTorClientConfig.INSTANCE.hoverTooltips) return null;
        if (stack == null || stack.method_7960()) return null;
        String id;
        try {
            // Keeps only the path of the item's registry id, so the market key carries no
            // namespace. If the lookup throws, the fallback lowercases the item's string form and
            // strips a "minecraft:" prefix to reach the same kind of key.
            id = class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        } catch (Exception ignored) {
            id = stack.method_7909().toString().toLowerCase().replace("minecraft:", "");
        }
        double goingEach = MarketLocalDb.INSTANCE.goingUnit(id);
        if (!MoneyFmt.isSaneUnit(goingEach)) return null;
        // The second figure is simply the unit price times 64; for example, 2.5 each gives 160/64.
        return class_2561.method_43470("§dDalreTor · " + MoneyFmt.format(goingEach) + "/ea · " + MoneyFmt.format(goingEach * 64) + "/64");
    }
}
