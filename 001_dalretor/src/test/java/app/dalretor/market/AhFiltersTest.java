/*
 * Checks AhFilters.passes against two fixed rows, a priced 64-item stack and a filled shulker box
 * with no price, under different filter sets and query strings.
 */
package app.dalretor.market;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

/** Which auction rows the search panel's filters and query keep. */
class AhFiltersTest {
    /**
     * 100 and 6400 agree as 64 × 100, and the display name begins with a colour code that the
     * query "DIAMOND blo" still matches, in any case and on part of a word.
     */
    static final AhPageListing STACK = new AhPageListing(3, "diamond_block", "§bDiamond Block", 64, 64, 100, 6400,
            false, false, 0, 0, "");
    static final AhPageListing BOX = new AhPageListing(5, "shulker_box", "Shulker Box", 1, 1, 0, 0,
            true, true, 1, 1728, "minecraft:emerald_block");

    @Test
    void everyActiveFilterAndEveryQueryWordMustMatch() {
        // A blank query with no filters keeps the row.
        assertTrue(AhFilters.passes(STACK, EnumSet.noneOf(AhFilters.class), " "));
        assertTrue(AhFilters.passes(STACK, EnumSet.of(AhFilters.STACKS, AhFilters.PRICED), "DIAMOND blo"));
        // STACKS and SHULKERS together drop the row, since every active filter must hold.
        assertFalse(AhFilters.passes(STACK, EnumSet.of(AhFilters.STACKS, AhFilters.SHULKERS), ""));
        // "sword" is not in the row, and one unmatched word is enough to drop it.
        assertFalse(AhFilters.passes(STACK, EnumSet.noneOf(AhFilters.class), "diamond sword"));
        // A filled shulker box is found by what it holds; it has no readable price here.
        assertTrue(AhFilters.passes(BOX, EnumSet.of(AhFilters.BULK), "emerald_block"));
        // PRICED alone is enough to drop the box.
        assertFalse(AhFilters.passes(BOX, EnumSet.of(AhFilters.PRICED), ""));
    }
}
