/*
 * Reads what a client item stack carries: its id without namespace, its name and lore text, a
 * listing price parsed from that text, and the item counts inside a shulker box. Text comes either
 * from a light path (name, lore, custom name) or from the full client tooltip. The price picker
 * scores each line with MoneyFmt and keyword checks. Container counts come from the container
 * component, then from reflective copy accessors, then from lore patterns such as a name followed
 * by x64. Most readers catch their own failures and return an empty, zero, null or false result.
 */
package app.dalretor.market;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_7923;
import net.minecraft.class_9288;
import net.minecraft.class_9334;

/** Item identity + lore/price/container readers. */
public final class ItemStacks {
    private ItemStacks() {}

    /**
     * Returns an empty string for a null stack or one that method_7960 flags. Both the registry
     * lookup and the fallback give ids without the minecraft: namespace, and the id checks below
     * compare against that form.
     */
    public static String idOf(class_1799 stack) {
        if (stack == null || stack.method_7960()) return "";
        try {
            return class_7923.field_41178.method_10221(stack.method_7909()).method_12832();
        } catch (Exception e) {
            return stack.method_7909().toString().toLowerCase().replace("minecraft:", "");
        }
    }

    /** Light path — name, lore and custom name without building a tooltip. */
    public static List<String> lightLoreLines(class_1799 stack) {
        // Each of the three reads sits in its own try, so a failing part loses only its own lines.
        // A null or flagged stack gives an empty list, never null.
        List<String> out = new ArrayList<>();
        if (stack == null || stack.method_7960()) return out;
        try {
            out.add(stack.method_7964().getString());
        } catch (Throwable ignored) {
        }
        try {
            var lore = stack.method_58694(class_9334.field_49632);
            if (lore != null) {
                for (class_2561 line : lore.comp_2400()) {
                    if (line != null) out.add(line.getString());
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            class_2561 custom = stack.method_58694(class_9334.field_49631);
            // The name line already is the custom name when one is set, so it is not listed twice.
            if (custom != null && !out.contains(custom.getString())) out.add(custom.getString());
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** Client tooltip lines, falling back to the light lore lines. */
    public static List<String> loreLines(class_310 client, class_1799 stack) {
        // The light lines stay as the result when there is no client or no field_1687, or when the
        // tooltip call throws.
        List<String> out = lightLoreLines(stack);
        if (client == null || stack == null || stack.method_7960()) return out;
        try {
            if (client.field_1687 == null) return out;
            class_1792.class_9635 ctx = class_1792.class_9635.method_59528(client.field_1687);
            List<class_2561> tips = stack.method_7950(
                    ctx,
                    client.field_1724,
                    client.field_1690.field_1827 ? class_1836.field_41071 : class_1836.field_41070
            );
            // Clearing happens only after method_7950 has returned, so a failure there leaves the
            // light lines intact.
            out.clear();
            for (class_2561 t : tips) {
                if (t != null) out.add(t.getString());
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** Price plus whether lore marked each-mode. */
    public record ListingQuote(double amount, boolean perEach) {}

    /** Parse AH listing price from lore (light path). */
    public static Double listingPriceFromLore(class_310 client, class_1799 stack) {
        // Drops the each flag and returns only the amount, or null when no sane price was found.
        ListingQuote q = listingQuoteFromLore(stack);
        return q == null ? null : q.amount();
    }

    /** Fast quote from the light lore lines (no full tooltip). */
    public static ListingQuote listingQuoteFromLore(class_1799 stack) {
        return listingQuoteFromLines(lightLoreLines(stack));
    }
    /**
     * Order unit price: the listing price from lore (or the item name). If the
     * lore says each, or the stack holds one item, use it as is; otherwise divide
     * by the stack size.
     */
    public static Double orderUnitPrice(class_1799 stack) {
        if (stack == null || stack.method_7960()) return null;
        ListingQuote quote = listingQuoteFromLore(stack);
        // Without a lore quote the display name itself is parsed, so a stack whose name holds a
        // price still yields one.
        Double amount = quote == null ? MoneyFmt.parse(prettyName(stack)) : Double.valueOf(quote.amount());
        if (amount == null || !MoneyFmt.isSaneUnit(amount)) return null;
        // The && binds first, so the stack size divides the amount only when the quote is not
        // per-each and the count is above 1. Example: a lore price of 6400 on a 64-item stack
        // gives 100; the same lore marked each gives 6400.
        return quote != null && quote.perEach() || stack.method_7947() <= 1
                ? amount
                : amount / stack.method_7947();
    }


    /** Full tooltip parse. */
    public static Double listingPriceFromLoreFull(class_310 client, class_1799 stack) {
        // Makes the same choice as the light path, but over the full tooltip lines.
        ListingQuote q = listingQuoteFromLines(loreLines(client, stack));
        return q == null ? null : q.amount();
    }
    /** Parse AH lore for "Each" / per-piece listing flags. */
    public static boolean loreSaysEach(class_1799 stack) {
        ListingQuote q = listingQuoteFromLore(stack);
        return q != null && q.perEach();
    }

    /** Choose listing price and each-flag from title + lore. */
    private static ListingQuote listingQuoteFromLines(List<String> lines) {
        // Two candidates are tracked, each with its own each flag: the first line that looks like
        // a listing price, and the best plausible price across all lines.
        Double firstPriceLine = null;
        Double bestAny = null;
        boolean firstWasEach = false;
        boolean bestWasEach = false;
        for (String line : lines) {
            String s = stripFormatting(line).toLowerCase(Locale.ROOT);
            // The amount is parsed from the raw line, while the keywords are matched on the
            // stripped, lower-cased text.
            Double p = MoneyFmt.parse(line);
            if (p == null || !MoneyFmt.isSaneUnit(p)) continue;
            // A line with an each marker always counts as a price line too.
            boolean each = s.contains("each") || s.contains("/ea") || s.contains("per item");
            boolean priceLine = each || s.contains("price") || s.contains("buy it now")
                    || s.contains("bin") || s.matches(".*\\bbuy\\b.*") || s.contains("cost");
            if (priceLine && firstPriceLine == null) {
                firstPriceLine = p;
                firstWasEach = each;
            }
            if (bestAny == null) {
                bestAny = p;
                bestWasEach = each;
                continue;
            }
            // A micro-junk best is replaced by the first non-junk price, and a micro-junk price
            // never replaces a real one.
            if (MoneyFmt.isMicroJunk(bestAny) && !MoneyFmt.isMicroJunk(p)) {
                bestAny = p;
                bestWasEach = each;
                continue;
            }
            if (MoneyFmt.isMicroJunk(p)) continue;
            // A larger price replaces the best only if it is under 50000 times the best. Example:
            // lines parsing to 2, 500 and 200000000 keep 500, since 500 is under 100000 but
            // 200000000 exceeds 25000000.
            if (p > bestAny && p < bestAny * 50000.0) {
                bestAny = p;
                bestWasEach = each;
            }
        }
        // Prefer the first listing-price line, then fall back to best lore match
        Double best = firstPriceLine != null ? firstPriceLine : bestAny;
        boolean perEach = firstPriceLine != null ? firstWasEach : bestWasEach;

        // When no single line gave a sane price, all lines are joined with spaces and parsed once.
        // Here the each flag comes from each or /ea only, not from per item.
        if (best == null && !lines.isEmpty()) {
            best = MoneyFmt.parse(String.join(" ", lines));
            String joined = stripFormatting(String.join(" ", lines)).toLowerCase(Locale.ROOT);
            perEach = joined.contains("each") || joined.contains("/ea");
        }
        // The joined-text amount must still pass the sanity check, or the result is null.
        if (best != null && !MoneyFmt.isSaneUnit(best)) return null;
        if (best == null) return null;
        return new ListingQuote(best, perEach);
    }

    public static boolean isShulker(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        // A substring match covers every id that contains shulker_box, including the coloured
        // variants.
        return idOf(stack).contains("shulker_box");
    }

    /** Heads, skulls and a fixed set of rare items are priced per piece. */
    public static boolean isPricedEachNotStack(String itemId) {
        // Accepts any case, with or without the minecraft: prefix; null or blank gives false.
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "").trim();
        if (id.isEmpty()) return false;
        if (id.endsWith("_head") || id.endsWith("_skull")) return true;
        // Smithing template and armor trim ids match by substring; the rest match by exact id.
        return id.equals("elytra")
                || id.equals("dragon_egg")
                || id.equals("nether_star")
                || id.equals("totem_of_undying")
                || id.equals("enchanted_golden_apple")
                || id.equals("heavy_core")
                || id.equals("mace")
                || id.equals("trident")
                || id.equals("netherite_upgrade_smithing_template")
                || id.contains("smithing_template")
                || id.contains("armor_trim");
    }
    /** Slots/menu chrome on the real AH — never parse as listings. */
    public static boolean isAhUiJunk(String itemId, String displayName) {
        // A null name becomes an empty string through stripFormatting.
        String id = itemId == null ? "" : itemId.toLowerCase(Locale.ROOT).replace("minecraft:", "");
        String n = stripFormatting(displayName).toLowerCase(Locale.ROOT);
        // Menu-like names mark a slot as UI whatever the item is; the page patterns catch names
        // such as page 3 of 10.
        if (n.contains("next page") || n.contains("previous page") || n.contains("prev page")
                || n.contains("your items") || n.contains("go back") || n.contains("main menu")
                || n.contains("refresh") || n.contains("sort by") || n.contains("filter")
                || n.equals("next") || n.equals("back") || n.equals("info")
                || n.matches("page\\s*\\d+.*") || n.matches(".*\\bpage\\s*\\d+.*")) return true;
        // For these ids the name decides. Example: a hopper named Sort is UI, while a nether_star
        // named Nether Star is kept as a listing.
        if (id.equals("arrow") || id.equals("hopper") || id.equals("chest") || id.equals("ender_chest")
                || id.equals("barrier")
                || id.contains("glass_pane") || id.equals("nether_star") || id.equals("compass")
                || id.equals("paper")) {
            // chrome items with a short or menu-like name are UI
            if (n.length() < 4) return true;
            if (n.contains("page") || n.contains("menu") || n.contains("back") || n.contains("next")
                    || n.contains("your") || n.contains("sort") || n.contains("search")) return true;
        }
        return false;
    }

    public static String stripFormatting(String s) {
        if (s == null) return "";
        // Removes each § together with the one character after it, then trims, so the lower-cased
        // keyword checks see plain text.
        return s.replaceAll("§.", "").trim();
    }

    /** Non-empty shulker (any contents). */
    public static boolean isShulkerNonEmpty(class_1799 stack) {
        if (!isShulker(stack)) return false;
        // totalContents falls back to lore counts, so a shulker whose lore lists items also counts
        // as non-empty.
        return totalContents(stack) > 0;
    }
    /** Bulk shulker (1664+ items or 26+ stacks, from contents or lore). */
    public static boolean isShulkerBulkFilled(class_1799 stack) {
        if (!isShulker(stack)) return false;
        Map<String, Integer> c = containerContents(stack);
        int total = 0, stacks = 0;
        for (int n : c.values()) {
            total += n;
            // Slots are estimated per id as the count divided by 64 and rounded up, with a minimum
            // of 1. A count of 65 adds 2, and ten ids with one item each add 10.
            stacks += Math.max(1, (n + 63) / 64);
        }
        // 1664 is 26 full stacks of 64. Example: 1600 cobblestone (25 slots) plus one dirt (1
        // slot) reaches 26 stacks and qualifies.
        if (total >= 1664 || stacks >= 26) return true;
        // The lore count is read only when the contents fall short, and only its total is tested.
        int lore = loreBulkCount(stack);
        return lore >= 1664;
    }

    /** Summed count of contents whose id matches contentId. */
    public static int contentCountOf(class_1799 stack, String contentId) {
        if (stack == null || contentId == null || contentId.isBlank()) return 0;
        // Ids are compared without namespace and in lower case, with spaces turned into
        // underscores to match lore-derived names.
        String want = contentId.toLowerCase(Locale.ROOT).replace("minecraft:", "").replace(' ', '_');
        int n = 0;
        for (Map.Entry<String, Integer> e : containerContents(stack).entrySet()) {
            String id = e.getKey() == null ? "" : e.getKey().toLowerCase(Locale.ROOT).replace("minecraft:", "");
            // Matching is loose in both directions. A want of diamond adds both the diamond and
            // diamond_block counts, and a want of diamond_block also adds a stored diamond, since
            // any id of 3 or more chars inside want counts.
            if (id.equals(want) || id.contains(want)
                    || (want.contains(id) && id.length() >= 3)) {
                n += e.getValue();
            }
        }
        return n;
    }



    /** Alias of isShulkerBulkFilled. */
    public static boolean isShulkerFilled(class_1799 stack) {
        return isShulkerBulkFilled(stack);
    }

    /** Total item count across shulker slots / lore bulk tag. */
    public static int totalContents(class_1799 stack) {
        // Lore bulk counts are used only when the container yields nothing.
        int t = 0;
        for (int n : containerContents(stack).values()) t += n;
        if (t > 0) return t;
        return loreBulkCount(stack);
    }

    private static int loreBulkCount(class_1799 stack) {
        int total = 0;
        try {
            for (String line : lightLoreLines(stack)) {
                String s = stripFormatting(line).toLowerCase(Locale.ROOT);
                // Every ×N or xN in every line is added, up to six digits per match. Example: the
                // lines Diamond Block x64 and Iron ×2 give 66.
                java.util.regex.Matcher m = java.util.regex.Pattern
                        .compile("×\\s*(\\d{1,6})|[xX]\\s*(\\d{1,6})").matcher(s);
                while (m.find()) {
                    String g = m.group(1) != null ? m.group(1) : m.group(2);
                    try { total += Integer.parseInt(g); } catch (Exception ignored) {}
                }
            }
        } catch (Throwable ignored) {
        }
        return total;
    }

    /**
     * Tries the {@code itemCopies()} / {@code allItemsCopyStream()} accessors by
     * reflection, then falls back to copying the component's item stream.
     */
    private static java.util.stream.Stream<class_1799> itemCopyStream(class_9288 box) {
        // A null box gives an empty stream.
        if (box == null) return java.util.stream.Stream.empty();
        for (String method : new String[]{"itemCopies", "allItemsCopyStream"}) {
            try {
                // Each name is tried in turn; a missing method, a failing call or a result that is
                // not a Stream moves on to the next name.
                Object value = box.getClass().getMethod(method).invoke(box);
                if (!(value instanceof java.util.stream.Stream<?>)) continue;
                @SuppressWarnings("unchecked")
                java.util.stream.Stream<class_1799> stream = (java.util.stream.Stream<class_1799>) value;
                return stream;
            } catch (Throwable ignored) {
            }
        }
        try {
            // As a last resort, every element of method_59712 is mapped through method_7972; any
            // failure yields an empty stream.
            return box.method_59712().map(class_1799::method_7972);
        } catch (Throwable ignored) {
            return java.util.stream.Stream.empty();
        }
    }

    /** Shulker / container slot counts. */
    public static Map<String, Integer> containerContents(class_1799 stack) {
        // LinkedHashMap keeps ids in first-seen order, and counts for the same id across several
        // slots are summed.
        Map<String, Integer> map = new LinkedHashMap<>();
        if (stack == null || stack.method_7960()) return map;
        try {
            class_9288 box = stack.method_58694(class_9334.field_49622);
            if (box != null) {
                try {
                    box.method_59714().forEach(inner -> {
                        try {
                            if (inner == null || inner.method_7960()) return;
                            map.merge(idOf(inner), inner.method_7947(), Integer::sum);
                        } catch (Throwable ignored) {
                        }
                    });
                } catch (Throwable ignored) {
                }
                // The reflective copy stream is read only when the first pass produced nothing, so
                // no count is added twice.
                if (map.isEmpty()) itemCopyStream(box).forEach(inner -> {
                    try {
                        if (inner == null || inner.method_7960()) return;
                        map.merge(idOf(inner), inner.method_7947(), Integer::sum);
                    } catch (Throwable ignored) {
                    }
                });
            }
        } catch (Throwable ignored) {
        }
        // Lore fallback, e.g. "Diamond Block x64" / "Diamond Block ×2"
        if (map.isEmpty()) {
            try {
                for (String line : lightLoreLines(stack)) {
                    // Only the first match on each line is used, and the lazy name part takes 3 to
                    // 33 chars starting with a letter. Example: diamond block x64 yields
                    // diamond_block with 64.
                    String s = stripFormatting(line).toLowerCase(Locale.ROOT).trim();
                    var m = java.util.regex.Pattern
                            .compile("([a-z][a-z0-9_ ]{2,32}?)\\s*[×x]\\s*(\\d{1,6})")
                            .matcher(s);
                    if (m.find()) {
                        String name = m.group(1).trim().replace(' ', '_');
                        int qty = Integer.parseInt(m.group(2));
                        // Zero quantities and names that mention price are skipped.
                        if (qty > 0 && !name.contains("price") && !name.contains("$")) {
                            map.merge(name, qty, Integer::sum);
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return map;
    }

    public static String prettyName(class_1799 stack) {
        // A null stack or one that method_7960 flags reads as ?.
        if (stack == null || stack.method_7960()) return "?";
        return stack.method_7964().getString();
    }
}
