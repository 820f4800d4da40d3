/*
 * Keeps the dock's cards in one newest-first list shared by add and visible under the instance
 * lock. add merges a new receipt into the newest card that matches it, or starts a card; visible
 * ages cards out and picks the scope's newest. layout is stateless and turns the screen size and
 * display settings into the dock's position, scale and row count.
 */
package app.dalretor.payments;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The payment dock's cards. Receipts of one player and direction that arrive within the group
 * window share a card (at most 20 each); a card lives for the dock's duration after its last
 * receipt. Layout places the dock's 40 px card slots at one of the five anchors.
 */
public final class PaymentNotifications {
    public static final int MAX_GROUP = 20;
    /**
     * SLOT is CARD plus a 5 px gap to the next card.
     */
    private static final int SLOT = 40;
    private static final int CARD = 35;
    private static final int MARGIN = 6;

    /**
     * receipts lists receipt ids oldest first; at is the time of the card's last receipt, so each
     * merge moves the card's expiry.
     */
    public record Card(String scope, String player, boolean incoming, boolean preview, BigDecimal total,
                       List<String> receipts, long at) {}

    /** x and y on screen; width and height are the scaled size of the rows that fit. */
    public record Box(int x, int y, float scale, int rows, int width, int height) {}

    /** Newest first. */
    private final List<Card> cards = new ArrayList<>();

    public synchronized void add(String scope, String receiptId, String player, BigDecimal amount, boolean incoming,
                                 boolean preview, long now, int groupSeconds) {
        List<String> ids = new ArrayList<>();
        if (receiptId != null && !receiptId.isBlank()) ids.add(receiptId);
        // Previews never merge, and a groupSeconds of 0 turns grouping off by skipping the search.
        for (int i = 0; i < cards.size() && !preview && groupSeconds > 0; i++) {
            Card c = cards.get(i);
            // The player name is compared ignoring case, and a card already holding MAX_GROUP
            // receipts is passed over, so the new receipt starts a card.
            if (!c.preview() && c.scope().equals(scope) && c.player().equalsIgnoreCase(player) && c.incoming() == incoming
                    && now - c.at() <= groupSeconds * 1000L && c.receipts().size() < MAX_GROUP) {
                // The matched card is taken out and rebuilt below at the front. With $1K then $2K
                // from one player 3 s apart and a window of 5 s, the new card holds both ids and a
                // total of 3000.
                cards.remove(i);
                ids.addAll(0, c.receipts());
                amount = amount.add(c.total());
                break;
            }
        }
        // List.copyOf makes each card's receipt list unmodifiable.
        cards.addFirst(new Card(scope, player, incoming, preview, amount, List.copyOf(ids), now));
    }

    /** Drops expired cards and returns the scope's newest ones. */
    public synchronized List<Card> visible(String scope, long now, int durationSec, int maxVisible) {
        // Expiry covers every scope, not only the one asked for, and a card is gone once exactly
        // durationSec seconds old.
        cards.removeIf(c -> now - c.at() >= durationSec * 1000L);
        // A negative maxVisible is treated as 0, giving an empty list instead of an exception from
        // limit.
        return cards.stream().filter(c -> c.scope().equals(scope)).limit(Math.max(0, maxVisible)).toList();
    }

    /**
     * Anchors: 0 top right, 1 top left, 2 bottom right, 3 bottom left, 4 custom (customX/customY
     * as fractions of the free space). The scale shrinks when the width or one card does not fit,
     * and rows are cut to what fits the height.
     */
    public static Box layout(int screenW, int screenH, int width, int rows, double scale, int anchor,
                             double customX, double customY) {
        // For a 960×540 screen, width 220 and scale 1.0 the limits are 948/220 ≈ 4.3 and 528/35 ≈
        // 15.1, so s stays 1.0.
        float s = (float) Math.min(scale, Math.min((screenW - 2.0 * MARGIN) / width, (screenH - 2.0 * MARGIN) / CARD));
        // The floor keeps s positive, so the divisions below stay finite on a tiny screen.
        s = Math.max(0.1f, s);
        // Adding SLOT − CARD counts the last card without its gap: (528 + 5) / 40 gives 13 rows
        // that fit, cut to rows (4 in that example); at least one row is always kept.
        int fit = Math.clamp((int) (((screenH - 2 * MARGIN) / s + SLOT - CARD) / SLOT), 1, Math.max(1, rows));
        // The height drops the gap after the last card: 4 rows at scale 1 give 4 × 40 − 5 = 155
        // px.
        int w = Math.round(width * s), h = Math.round((fit * SLOT - (SLOT - CARD)) * s);
        int right = screenW - w - MARGIN, bottom = screenH - h - MARGIN;
        return switch (anchor) {
            case 1 -> new Box(MARGIN, MARGIN, s, fit, w, h);
            case 2 -> new Box(right, bottom, s, fit, w, h);
            case 3 -> new Box(MARGIN, bottom, s, fit, w, h);
            // customX 0.8 with that screen gives round(0.8 × (960 − 220)) = 592; when the dock is
            // wider than the screen, the free space is 0 and x is 0.
            case 4 -> new Box((int) Math.round(Math.clamp(customX, 0, 1) * Math.max(0, screenW - w)),
                    (int) Math.round(Math.clamp(customY, 0, 1) * Math.max(0, screenH - h)), s, fit, w, h);
            // Anchor 0 and any value outside 1–4 both place the dock top right.
            default -> new Box(right, MARGIN, s, fit, w, h);
        };
    }
}
