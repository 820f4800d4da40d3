/*
 * Turns one chat line into a Payment. It strips colour codes, tries the received pattern and then
 * the sent pattern, and scales the captured number by its suffix.
 */
package app.dalretor.auction;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the server's money chat lines: "<player> paid you $<amount>." (money received) and
 * "You paid <player> $<amount>." (money sent). Amounts take thousands separators and a K/M/B
 * suffix. Any other line is not a payment.
 */
public final class PaymentChatParser {
    public enum Kind { PAID_YOU, YOU_PAID }

    public static final class Payment {
        public final Kind kind;
        public final String player;
        public final double amount;

        public Payment(Kind kind, String player, double amount) {
            this.kind = kind;
            this.player = player;
            this.amount = amount;
        }
    }

    private static final String PLAYER = "(\\.?[A-Za-z0-9_]{1,16})";
    /**
     * Group 2 is the number, either correctly comma-grouped or plain digits, with optional
     * decimals. Group 3 is the optional suffix. The trailing period is required.
     */
    private static final String AMOUNT = "\\$((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?:\\.\\d+)?)([KkMmBb]?)\\.";
    private static final Pattern PAID_YOU = Pattern.compile(PLAYER + " paid you " + AMOUNT);
    private static final Pattern YOU_PAID = Pattern.compile("You paid " + PLAYER + " " + AMOUNT);

    private PaymentChatParser() {}

    public static String stripColor(String s) {
        // Drops each § together with the character after it. A null line becomes empty, so parse
        // returns null for it.
        return s == null ? "" : s.replaceAll("§.", "");
    }

    /** The payment of a whole chat line, colour codes ignored, or null. */
    public static Payment parse(String line) {
        String plain = stripColor(line).trim();
        Matcher m = PAID_YOU.matcher(plain);
        Kind kind = Kind.PAID_YOU;
        // matches() needs the whole trimmed line, so a payment phrase inside longer text is not a
        // payment.
        if (!m.matches()) {
            m = YOU_PAID.matcher(plain);
            kind = Kind.YOU_PAID;
            if (!m.matches()) return null;
        }
        String suffix = m.group(3).toUpperCase();
        BigDecimal amount = new BigDecimal(m.group(2).replace(",", ""))
                .movePointRight(suffix.isEmpty() ? 0 : 3 * ("KMB".indexOf(suffix) + 1));
        return new Payment(kind, m.group(1), amount.doubleValue());
    }
}
