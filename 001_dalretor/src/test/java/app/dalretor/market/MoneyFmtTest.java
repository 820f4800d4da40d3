/*
 * Checks MoneyFmt's parse, format and formatPct and its isSaneUnit, isLegitUnit and isMicroJunk
 * bounds on fixed inputs.
 */
package app.dalretor.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Money read from names and lore, compact money labels, and the plausibility rules. */
class MoneyFmtTest {
    @Test
    void parseReadsSuffixesThousandsAndColourCodedLore() {
        // § codes are skipped and the comma is a thousands mark, so "$1,200.50" reads 1200.5; k, M
        // and B multiply by a thousand, a million and a billion, with or without a space.
        assertEquals(1200.5, MoneyFmt.parse("§7Price: §a$1,200.50 §7each"));
        assertEquals(2500.0, MoneyFmt.parse("2.5k"));
        assertEquals(3_000_000.0, MoneyFmt.parse("3 M"));
        assertEquals(1.5e9, MoneyFmt.parse("§61.5B"));
        // A "$" amount wins over a count before it; a word after a number is no suffix.
        assertEquals(500.0, MoneyFmt.parse("Diamond x64 $500"));
        assertEquals(300.0, MoneyFmt.parse("Cost: 5 coins, $300"));
        // "bags" is no suffix, so 5 stays 5.
        assertEquals(5.0, MoneyFmt.parse("5 bags"));
    }

    @Test
    void parseFindsNoAmountInNamesVersionsOrPlainText() {
        // A name with digits and a version such as v1.5 give null, as do plain text and null.
        assertNull(MoneyFmt.parse("Steve123 v1.5"));
        assertNull(MoneyFmt.parse("Click to buy"));
        assertNull(MoneyFmt.parse(null));
    }

    @Test
    void formatIsCompactWithKmbSuffixes() {
        assertEquals("$999", MoneyFmt.format(999));
        assertEquals("$1.5K", MoneyFmt.format(1500));
        assertEquals("$12.3K", MoneyFmt.format(12_345));
        assertEquals("$2.4M", MoneyFmt.format(2_400_000));
        // 999,600 is shown as $1M, not as a thousand K.
        assertEquals("$1M", MoneyFmt.format(999_600));
        // Below a thousand a fraction is kept: 12.5 keeps its .5, while 999 shows none.
        assertEquals("$12.5", MoneyFmt.format(12.5));
        // The sign goes before the $.
        assertEquals("-$2.5K", MoneyFmt.format(-2500));
        // formatPct adds a plus sign and rounds to one decimal.
        assertEquals("+12.3%", MoneyFmt.formatPct(12.34));
    }

    @Test
    void boundsAndJunk() {
        // 1e15 passes while 1.1e15, 0 and NaN fail.
        assertTrue(MoneyFmt.isSaneUnit(1e15));
        assertFalse(MoneyFmt.isSaneUnit(1.1e15));
        assertFalse(MoneyFmt.isSaneUnit(0));
        assertFalse(MoneyFmt.isSaneUnit(Double.NaN));
        assertTrue(MoneyFmt.isLegitUnit("diamond", 50));
        // An empty item id fails even at a price of 50.
        assertFalse(MoneyFmt.isLegitUnit("", 50));
        // 1 counts as micro junk and 250 does not.
        assertTrue(MoneyFmt.isMicroJunk(1));
        assertFalse(MoneyFmt.isMicroJunk(250));
    }
}
