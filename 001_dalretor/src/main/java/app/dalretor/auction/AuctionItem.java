/*
 * Holds an auctioned item as a normalized item id, a display name and a quantity. It supplies a
 * text label and an icon stack, built through the `AhItemSuggest` lookup.
 */
package app.dalretor.auction;

import app.dalretor.market.AhItemSuggest;

import net.minecraft.class_1799;

/** Item in an auction — AH-style name + qty. */
public final class AuctionItem {
    public String itemId;
    public String name;
    public int qty;

    public AuctionItem() {
        this("dirt", "dirt", 1);
    }

    public AuctionItem(String name, int qty) {
        this(guessId(name), name, qty);
    }

    public AuctionItem(String itemId, String name, int qty) {
        // A blank id is derived from the name. Otherwise the id is trimmed, lowercased and
        // stripped of the "minecraft:" prefix, so " Minecraft:Oak_Log" becomes "oak_log".
        this.itemId = itemId == null || itemId.isBlank() ? guessId(name) : itemId.trim().toLowerCase().replace("minecraft:", "");
        this.name = name == null || name.isBlank() ? this.itemId.replace('_', ' ') : name.trim();
        // Quantities below 1 become 1.
        this.qty = Math.max(1, qty);
    }

    public String label() {
        return pretty() + " x" + qty;
    }

    public String pretty() {
        if (name != null && !name.isBlank()) return name;
        return itemId == null ? "item" : itemId.replace('_', ' ');
    }

    public class_1799 icon() {
        class_1799 stack = AhItemSuggest.stackOf(itemId);
        // The stack count is clamped to 1–64. If the id lookup fails the `method_7960` check, a
        // second lookup uses an id guessed from the name and keeps its default count.
        if (!stack.method_7960()) {
            stack.method_7939(Math.min(64, Math.max(1, qty)));
            return stack;
        }
        return AhItemSuggest.stackOf(guessId(name));
    }

    /**
     * "Oak Log" becomes "oak_log"; a missing name falls back to "dirt".
     */
    private static String guessId(String name) {
        if (name == null || name.isBlank()) return "dirt";
        return name.trim().toLowerCase().replace(' ', '_').replace("minecraft:", "");
    }

    @Override public String toString() { return label(); }
}
