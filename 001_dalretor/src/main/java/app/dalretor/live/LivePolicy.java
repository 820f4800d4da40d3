/*
 * Rule validates a filter in its constructor and supplies per-kind defaults. passes() applies its
 * quantity, value and keyword filters to one event. Cooldowns are left to the caller. The checks
 * run in order and any failure rejects.
 */
package app.dalretor.live;

import app.dalretor.payments.LiveQueue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Admission rules for viewer events, one per platform and event type, kept per Minecraft account. */
public final class LivePolicy {
    /**
     * Non-currency units. Any three capital letters are also accepted as a currency code.
     */
    private static final Set<String> UNITS = Set.of("bits", "memberships", "kicks", "jewels", "diamonds");

    private LivePolicy() {}

    /**
     * The filters of one platform/event type. Out-of-range values are refused with a message the
     * filter screen shows; blank keywords are left out.
     */
    public record Rule(boolean queue, boolean alert, long minimumQuantity, Map<String, String> minimumValues,
                       boolean showMissing, int viewerCooldownSeconds, List<String> keywords,
                       int eventCooldownSeconds) {
        public Rule {
            if (minimumQuantity < 1 || minimumQuantity > 1_000_000_000L)
                throw new IllegalArgumentException("Minimum quantity must be from 1 to 1,000,000,000.");
            // Copies the map into a sorted, unmodifiable one before checking it; null becomes
            // empty.
            minimumValues = Collections.unmodifiableMap(new TreeMap<>(minimumValues == null ? Map.of() : minimumValues));
            if (minimumValues.size() > 32) throw new IllegalArgumentException("Use at most 32 units.");
            minimumValues.forEach((unit, value) -> {
                if (!UNITS.contains(unit) && !unit.matches("[A-Z]{3}"))
                    throw new IllegalArgumentException("Unknown unit " + unit + ": use bits, memberships, kicks, jewels, diamonds or a currency such as USD.");
                // Allows up to 12 whole digits and up to 6 decimals. "2.50" passes; "-1" and "1e3"
                // are refused.
                if (value == null || !value.matches("\\d{1,12}(\\.\\d{1,6})?"))
                    throw new IllegalArgumentException("Minimum values are non-negative with at most 6 decimals.");
            });
            if (viewerCooldownSeconds < 0 || viewerCooldownSeconds > 3600 || eventCooldownSeconds < 0 || eventCooldownSeconds > 3600)
                throw new IllegalArgumentException("Cooldowns are whole seconds from 0 to 3600.");
            // Blank keywords are removed after stripping and before the 16-keyword limit is
            // checked.
            keywords = keywords == null ? List.of() : keywords.stream().map(String::strip).filter(k -> !k.isEmpty()).toList();
            if (keywords.size() > 16 || keywords.stream().anyMatch(k -> k.length() > 64))
                throw new IllegalArgumentException("Use at most 16 keywords of at most 64 characters.");
        }

        /**
         * Queue on; alert on except chat; quantity 1; no value minimums; missing units shown;
         * viewer cooldown likes/shares 30 s, follows 60 s, chat 2 s; likes 10 s across viewers.
         */
        public static Rule defaults(String kind) {
            int viewer = switch (kind) {
                case "like", "share" -> 30;
                case "follow" -> 60;
                case "chat" -> 2;
                default -> 0;
            };
            // LiveRuntime compares stored rules with these defaults and drops the equal ones.
            return new Rule(true, !kind.equals("chat"), 1, Map.of(), true, viewer, List.of(),
                    kind.equals("like") ? 10 : 0);
        }
    }

    /**
     * The rule's quantity, value and keyword filters (cooldowns are the runtime's). An event whose
     * unit has no minimum, or that carries no value, passes only when the rule shows missing units;
     * units are never converted.
     */
    public static boolean passes(Rule rule, LiveQueue.Event event) {
        if (event.quantity() < rule.minimumQuantity()) return false;
        if (!rule.minimumValues().isEmpty()) {
            String minimum = rule.minimumValues().get(event.unit());
            BigDecimal value;
            // An empty or unparsable value counts as missing, like a unit without a minimum.
            try { value = new BigDecimal(event.value()); } catch (NumberFormatException e) { value = null; }
            if (minimum == null || value == null) {
                if (!rule.showMissing()) return false;
            } else if (value.compareTo(new BigDecimal(minimum)) < 0) return false;
        }
        // Keywords match as case-insensitive substrings. For example, keyword "GG" matches detail
        // "ggwp".
        String detail = event.detail().toLowerCase(Locale.ROOT);
        return rule.keywords().isEmpty()
                || rule.keywords().stream().anyMatch(k -> detail.contains(k.toLowerCase(Locale.ROOT)));
    }
}
