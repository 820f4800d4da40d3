/*
 * Turns money amounts into short labels and reads amounts back out of item text. format scales by
 * powers of 1000 into K/M/B. parse scans formatting-stripped text with the AMOUNT pattern and
 * prefers a "$"-marked amount over a bare number. The isSaneUnit, isLegitUnit and isMicroJunk
 * checks decide which parsed values count as prices. All members are static and keep no state.
 */
package app.dalretor.market;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Money text: compact labels such as "$1.5K" and amounts read from item names and lore lines.
 */
public final class MoneyFmt {
    /** Larger prices are misread numbers, not prices. */
    private static final double MAX_UNIT = 1e15;
    /**
     * An optional "$", a number with optional thousands commas and decimals that is not part of a
     * word, then an optional K/M/B suffix. "$1,200", "2.5k" and "3 M" match; "x64" and "v1.5" don't.
     */
    private static final Pattern AMOUNT = Pattern.compile(
            "(\\$\\s*)?(?<![\\w.,])(\\d{1,3}(?:,\\d{3})+|\\d+)(\\.\\d+)?(?:\\s*([kmb]))?(?![a-z\\d]|[.,]\\d)",
            Pattern.CASE_INSENSITIVE);
    /**
     * Indexed by how many times format divided by 1000. B at index 3 is the largest, so larger
     * amounts stay in B: 5e12 is divided three times to 5000 and shown as "$5000B".
     */
    private static final String[] SUFFIX = {"", "K", "M", "B"};

    private MoneyFmt() {
    }

    /**
     * "$" plus at most three significant decimals and K/M/B: 999 → "$999", 1500 → "$1.5K",
     * 2,400,000 → "$2.4M", 12.5 → "$12.5". Negative amounts get a leading "-".
     */
    public static String format(double amount) {
        // NaN and infinities have no digits to show, so a fixed placeholder is returned before any
        // scaling.
        if (!Double.isFinite(amount)) return "$?";
        double a = Math.abs(amount);
        int i = 0;
        // Divides by 1000 until the value is under 1000 or the B suffix is reached. The sign is
        // restored only at the end, so -1500 scales exactly like 1500.
        while (i < 3 && a >= 1000) {
            a /= 1000;
            i++;
        }
        // 999,600 would round to "1000K"; it is shown as "$1M" instead.
        if (i < 3 && Math.round(a) >= 1000) {
            a /= 1000;
            i++;
        }
        // Decimals shrink as the scaled value grows: 2 below 10, 1 below 100 and 0 from 100 up,
        // which keeps at most three significant digits. 1500 scales to 1.5 and prints "1.50" here.
        // Locale.ROOT keeps the decimal point a "." so the next line can find it.
        String num = String.format(Locale.ROOT, "%." + (a >= 100 ? 0 : a >= 10 ? 1 : 2) + "f", a);
        // Trailing zeros and a bare point are trimmed only when a point exists. So "100" keeps its
        // zeros, while "1.50" becomes "1.5" and "2.00" becomes "2".
        if (num.contains(".")) num = num.replaceAll("0+$", "").replaceAll("\\.$", "");
        // An amount that rounds to "0" gets no minus sign: -0.001 prints "0.00", trims to "0" and
        // returns "$0".
        return (amount < 0 && !num.equals("0") ? "-$" : "$") + num + SUFFIX[i];
    }

    /** A percentage that is already in percent: 12.34 → "+12.3%", -3 → "-3.0%". */
    public static String formatPct(double pct) {
        // Locale.ROOT keeps the decimal point a "." whatever the user's locale, and %+ always
        // prints the sign.
        return String.format(Locale.ROOT, "%+.1f%%", pct);
    }

    /**
     * The money amount in free text, after § codes are removed: the first "$" amount, else the
     * first standalone number; K/M/B multiply. Null when the text holds no amount.
     */
    public static Double parse(String text) {
        if (text == null) return null;
        // Formatting codes are removed before matching, so they cannot sit inside or beside the
        // digits the pattern reads.
        Matcher m = AMOUNT.matcher(ItemStacks.stripFormatting(text));
        Double first = null;
        while (m.find()) {
            // Group 2 is the integer part with its commas and group 3 the optional ".digits"
            // fraction. Joining them gives a plain decimal: "1,200.5" becomes 1200.5.
            double v = Double.parseDouble(m.group(2).replace(",", "") + (m.group(3) == null ? "" : m.group(3)));
            if (m.group(4) != null) {
                // The pattern admits only k, m or b, so the default branch stands for b. For
                // example, "2.5k" becomes 2500.
                v *= switch (Character.toLowerCase(m.group(4).charAt(0))) {
                    case 'k' -> 1e3;
                    case 'm' -> 1e6;
                    default -> 1e9;
                };
            }
            // A very long digit string can parse to infinity. Such a match is passed over and the
            // scan goes on.
            if (!Double.isFinite(v)) continue;
            // A "$" amount wins at once, so "x 64 for $1,200" yields 1200, not 64.
            if (m.group(1) != null) return v;
            // Otherwise only the first bare number is kept, as the fallback.
            if (first == null) first = v;
        }
        return first;
    }

    /** A plausible price: finite, above 0 and at most 1e15. */
    public static boolean isSaneUnit(double unit) {
        return Double.isFinite(unit) && unit > 0 && unit <= MAX_UNIT;
    }

    /** A plausible price for a named item. */
    public static boolean isLegitUnit(String itemId, double unit) {
        // Adds a non-blank item id to the isSaneUnit check, so a quote with no item never counts.
        return itemId != null && !itemId.isBlank() && isSaneUnit(unit);
    }

    /** A tiny number, such as a count or a rating, that lore shows beside the real price. */
    public static boolean isMicroJunk(double value) {
        // Anything at or below 1 counts as junk, zero and negatives included.
        return value <= 1;
    }
}
