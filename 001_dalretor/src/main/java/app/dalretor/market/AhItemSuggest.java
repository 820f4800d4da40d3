/*
 * Builds ranked item suggestions for an AH search box from two sources, the rows in MarketLocalDb
 * and every id in the field_41178 registry, and turns item ids into search phrases and labels. A
 * blank query returns hot items from the database, padded with a fixed list of valuable items. Any
 * other query runs each candidate through scoreAdd, which shares one result list and one seen-id
 * set. The database rows go first so their stored names win for ids they share with the registry.
 * The results are then sorted and cut to the limit. Prices come from the "auction" book, or from
 * the "orders" book through withOrderPrice.
 */
package app.dalretor.market;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

/** Suggests AH search terms from the local price DB + Minecraft item registry. */
public final class AhItemSuggest {

    /**
     * bookUnit is null when no usable price exists; score is 0 for the blank-query defaults and
     * from 50 up to 105 for matched queries.
     */
    public record Hit(String itemId, String label, class_1799 icon, Double bookUnit, int score) {}

    /** Ids that end with {@code _block} but should not use Donut's {@code block of} phrasing. */
    private static final Set<String> NOT_BLOCK_OF = Set.of(
            "grass_block", "dirt", "coarse_dirt", "rooted_dirt", "podzol", "mycelium", "farmland",
            "dirt_path", "note_block", "command_block", "chain_command_block", "repeating_command_block",
            "structure_block", "jigsaw", "bedrock", "magma_block", "slime_block", "honey_block",
            "tnt", "observer", "dispenser", "dropper", "hopper", "barrel", "composter", "lectern",
            "loom", "smithing_table", "fletching_table", "cartography_table", "crafting_table",
            "furnace", "blast_furnace", "smoker", "brewing_stand", "enchanting_table", "anvil",
            "chipped_anvil", "damaged_anvil", "grindstone", "stonecutter", "beacon", "conduit",
            "spawner", "trial_spawner", "vault", "crafter", "decorated_pot", "suspicious_sand",
            "suspicious_gravel");

    private AhItemSuggest() {}

    /**
     * Search phrase for an item. Ids ending in {@code _block} (outside {@link #NOT_BLOCK_OF}) use
     * {@code block of …}; everything else uses the lower-cased name, or the id with spaces.
     */
    public static String donutSearchPhrase(String itemId, String fallbackName) {
        // Ids are compared without the "minecraft:" namespace and in lower case, so
        // "minecraft:Gold_Block" and "gold_block" give the same phrase.
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "").trim();
        if (id.isEmpty()) {
            return fallbackName == null ? "" : fallbackName.trim().toLowerCase(Locale.ROOT);
        }
        // For example, "raw_copper_block" gives "block of raw copper", while "magma_block" is
        // listed, skips this branch and ends up as "magma block".
        if (id.endsWith("_block") && !NOT_BLOCK_OF.contains(id)) {
            // An id that is only "_block" leaves an empty core and falls through to the name-based
            // rules below.
            String core = id.substring(0, id.length() - "_block".length()).replace('_', ' ').trim();
            if (!core.isEmpty()) {
                return "block of " + core;
            }
        }
        if (fallbackName != null && !fallbackName.isBlank()) {
            String n = fallbackName.trim();
            if (n.toLowerCase(Locale.ROOT).startsWith("block of ")) {
                return n.toLowerCase(Locale.ROOT);
            }
            // "Copper Block" -> "block of copper" (not "copper block" for unlisted blocks)
            if (n.toLowerCase(Locale.ROOT).endsWith(" block") && !NOT_BLOCK_OF.contains(id) && id.endsWith("_block")) {
                String core = n.substring(0, n.length() - " block".length()).trim().toLowerCase(Locale.ROOT);
                return "block of " + core;
            }
        }
        // The display name wins over the id whenever one is given, for example "Totem of Undying"
        // becomes "totem of undying".
        if (fallbackName != null && !fallbackName.isBlank()) {
            return fallbackName.trim().toLowerCase(Locale.ROOT).replace('_', ' ');
        }
        return id.replace('_', ' ');
    }

    /** Same as {@link #donutSearchPhrase} without a display name. */
    public static String orderSearchPhrase(String itemId) {
        return donutSearchPhrase(itemId, null);
    }

    /** Human-facing label matching Donut phrasing where applicable. */
    public static String donutLabel(String itemId, String name) {
        // Title-cases each word after "Block of", so the phrase "block of raw copper" becomes the
        // label "Block of Raw Copper"; a null id with a name falls back to that name.
        String phrase = donutSearchPhrase(itemId, name);
        if (phrase.startsWith("block of ")) {
            String rest = phrase.substring("block of ".length()).trim();
            StringBuilder sb = new StringBuilder("Block of");
            for (String p : rest.split(" ")) {
                if (!p.isEmpty()) {
                    sb.append(' ').append(Character.toUpperCase(p.charAt(0))).append(p.length() > 1 ? p.substring(1) : "");
                }
            }
            return sb.toString();
        }
        if (name != null && !name.isBlank()) {
            return name;
        }
        return itemId == null ? "?" : itemId.replace('_', ' ');
    }

    /**
     * Keeps the ranking that suggest produced from auction prices and only swaps each hit's price
     * for its "orders" price.
     */
    public static List<Hit> suggestOrders(String raw, int limit) {
        return suggest(raw, limit).stream()
                .map(AhItemSuggest::withOrderPrice)
                .toList();
    }

    public static Hit withOrderPrice(Hit hit) {
        double price = MarketLocalDb.INSTANCE.selectedPrice("orders", hit.itemId()).unit();
        // A price of zero or less becomes null, so the hit shows as unpriced.
        return new Hit(hit.itemId(), hit.label(), hit.icon(), price > 0 ? price : null, hit.score());
    }

    public static List<Hit> suggest(String raw, int limit) {
        if (raw == null) return List.of();
        // q uses underscores to match ids, and qSpaces uses spaces to match phrases and labels.
        // For example, "Iron Block" gives "iron_block" and "iron block".
        String qRaw = raw.toLowerCase(Locale.ROOT).trim();
        String q = qRaw.replace(' ', '_');
        String qSpaces = qRaw.replace('_', ' ');
        // Input made only of whitespace also lands here, because it is trimmed before the check.
        if (q.isEmpty()) {
            return hotDefaults(limit);
        }

        String qBlockId = null;
        // Maps both "block of gold" and "gold block" to the id "gold_block", so block ids match
        // whichever word order the user types.
        if (qSpaces.startsWith("block of ")) {
            qBlockId = qSpaces.substring("block of ".length()).trim().replace(' ', '_') + "_block";
        } else if (qSpaces.endsWith(" block")) {
            qBlockId = qSpaces.substring(0, qSpaces.length() - " block".length()).trim().replace(' ', '_') + "_block";
        }

        List<Hit> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();

        // Local DB names first
        for (MarketLocalDb.PriceRow row : MarketLocalDb.INSTANCE.snapshot()) {
            if (row == null || row.itemId == null || row.itemId.isBlank()) continue;
            scoreAdd(out, seen, row.itemId, row.name, null, q, qSpaces, qBlockId);
        }

        // Full vanilla registry by item id and English-ish name
        for (class_2960 id : class_7923.field_41178.method_10235()) {
            if (id == null) continue;
            String path = id.method_12832();
            if (path == null || path.isEmpty()) continue;
            scoreAdd(out, seen, path, path.replace('_', ' '), null, q, qSpaces, qBlockId);
        }

        // Sorts by score from high to low, puts priced hits before unpriced ones at equal score,
        // then orders by id alphabetically.
        out.sort(Comparator.comparingInt(Hit::score).reversed()
                .thenComparing(h -> h.bookUnit == null ? 1 : 0)
                .thenComparing(Hit::itemId));
        // The limit must be zero or more, because a negative limit makes subList throw.
        if (out.size() > limit) return out.subList(0, limit);
        return out;
    }

    private static List<Hit> hotDefaults(int limit) {
        List<Hit> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Rows whose id yields an icon for which method_7960 is true are skipped, and they do not
        // count toward the limit.
        for (MarketLocalDb.PriceRow row : MarketLocalDb.INSTANCE.hot(limit)) {
            class_1799 icon = stackOf(row.itemId);
            if (icon.method_7960()) continue;
            String label = donutLabel(row.itemId, row.name);
            out.add(new Hit(row.itemId, label, icon, liveBookPrice(row.itemId), 0));
            seen.add(row.itemId);
        }
        // Fills any remaining room from the fixed list in order, skipping ids already taken from
        // the database.
        if (out.size() < limit) {
            for (String id : new String[]{
                    "diamond_block", "iron_block", "gold_block", "netherite_block",
                    "diamond", "netherite_ingot", "elytra", "shulker_box", "totem_of_undying",
                    "beacon", "emerald", "gold_ingot", "iron_ingot"
            }) {
                if (seen.contains(id)) continue;
                class_1799 icon = stackOf(id);
                if (icon.method_7960()) continue;
                out.add(new Hit(id, donutLabel(id, null), icon, liveBookPrice(id), 0));
                if (out.size() >= limit) break;
            }
        }
        return out;
    }

    /**
     * Returns the selected "auction" unit price only when MoneyFmt.isSaneUnit accepts it and it is
     * above zero; otherwise returns null, so callers treat the item as unpriced.
     */
    private static Double liveBookPrice(String itemId) {
        if (itemId == null) return null;
        if (ItemStacks.isPricedEachNotStack(itemId)) {
            double each = MarketLocalDb.INSTANCE.selectedPrice("auction", itemId).unit();
            if (MoneyFmt.isSaneUnit(each) && each > 0) return each;
            return null;
        }
        double unit = MarketLocalDb.INSTANCE.selectedPrice("auction", itemId).unit();
        if (MoneyFmt.isSaneUnit(unit) && unit > 0) return unit;
        return null;
    }

    private static void scoreAdd(List<Hit> out, Set<String> seen, String itemId, String name,
                                 Double unit, String q, String qSpaces, String qBlockId) {
        if (itemId == null || itemId.isBlank()) return;

        String id = itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        // An id that already produced a hit is ignored, so the first source to match an id fixes
        // its name.
        if (seen.contains(id)) return;
        // Live AH book price overrides the passed-in unit price
        Double resolved = liveBookPrice(id);
        if (resolved != null) {
            unit = resolved;
        } else if (ItemStacks.isPricedEachNotStack(id)) {
            unit = null;
        }
        String label = donutLabel(id, name);
        String phrase = donutSearchPhrase(id, name);
        String pretty = label.toLowerCase(Locale.ROOT);

        // Tiers run from exact match (100), through a block-of id match (98), a phrase or label
        // prefix (85), an id prefix (80) and a phrase or label substring (55), down to an id
        // substring (50). For example, "iron" gives iron_ingot 85 and iron_block 80, because
        // "block of iron" does not start with "iron".
        int score = 0;
        if (id.equals(q) || pretty.equals(qSpaces) || phrase.equals(qSpaces)) {
            score = 100;
        } else if (qBlockId != null && id.equals(qBlockId)) {
            score = 98;
        } else if (phrase.startsWith(qSpaces) || pretty.startsWith(qSpaces)) {
            score = 85;
        } else if (id.startsWith(q)) {
            score = 80;
        } else if (phrase.contains(qSpaces) || pretty.contains(qSpaces)) {
            score = 55;
        } else if (id.contains(q)) {
            score = 50;
        } else {
            return;
        }
        // The priced bonus can lift a 98 hit to 103, above an unpriced exact match at 100.
        if (unit != null && unit > 0) score += 5;

        class_1799 icon = stackOf(id);
        if (icon.method_7960()) return;

        // The id is marked as seen only after the icon check passes, so ids without a usable stack
        // never block later candidates.
        seen.add(id);
        out.add(new Hit(id, label, icon, unit, score));
    }

    public static class_1799 stackOf(String itemId) {
        if (itemId == null || itemId.isBlank()) return class_1799.field_8037;
        // The name is always looked up in the "minecraft" namespace. A missing entry, or any
        // exception while building the identifier or looking it up, returns field_8037.
        String path = itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        try {
            Optional<class_6880.class_6883<class_1792>> opt = class_7923.field_41178.method_10223(
                    class_2960.method_60655("minecraft", path));
            if (opt.isEmpty()) return class_1799.field_8037;
            class_1792 item = opt.get().comp_349();
            return item.method_7854();
        } catch (Exception ignored) {
            return class_1799.field_8037;
        }
    }
}
