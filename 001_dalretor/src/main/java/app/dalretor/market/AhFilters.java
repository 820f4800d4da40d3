/*
 * Defines the search panel's filter chips, each with a label, a tooltip and a row predicate, and
 * combines them with a free-text query in passes. The active filters must all hold, and then every
 * query word must occur in the row's searchable text.
 */
package app.dalretor.market;

import java.util.EnumSet;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Filter chips of the search panel. The constant names are the saved form (UiPrefs.filters).
 */
public enum AhFilters {
    /**
     * Unstackable items (maxStack 1) never count as full stacks.
     */
    STACKS("Stacks", "Full stacks only", row -> row.maxStack > 1 && row.count >= row.maxStack),
    SHULKERS("Shulkers", "Shulker boxes only", row -> row.shulker),
    BULK("Bulk", "Filled shulker boxes (1664+ items)", row -> row.shulker && row.shulkerFilled),
    PRICED("Priced", "Listings with a readable price", row -> MoneyFmt.isSaneUnit(row.unitPrice));

    /** Chip label. */
    public final String chip;
    private final String tip;
    private final Predicate<AhPageListing> test;

    AhFilters(String chip, String tip, Predicate<AhPageListing> test) {
        this.chip = chip;
        this.tip = tip;
        this.test = test;
    }

    public String tip() {
        return tip;
    }

    /**
     * True when the row passes every active filter and holds every word of the query in its name,
     * item id or shulker contents (case and "_" ignored). A blank query matches every row.
     */
    public static boolean passes(AhPageListing row, EnumSet<AhFilters> active, String query) {
        // A null row never passes, whatever the filters or query.
        if (row == null) return false;
        for (AhFilters f : active) {
            if (!f.test.test(row)) return false;
        }
        if (query == null || query.isBlank()) return true;
        // "§." removes each formatting code together with the character after it, and a null name
        // counts as empty. "_" becomes a space in both the text and the query, so "diamond_block"
        // matches "diamond block".
        String text = ((row.name == null ? "" : row.name.replaceAll("§.", "")) + " " + row.itemId + " "
                + row.contentIds).toLowerCase(Locale.ROOT).replace('_', ' ');
        // The query is trimmed before splitting, so leading or trailing spaces add no words.
        for (String word : query.toLowerCase(Locale.ROOT).replace('_', ' ').trim().split("\\s+")) {
            if (!text.contains(word)) return false;
        }
        return true;
    }
}
