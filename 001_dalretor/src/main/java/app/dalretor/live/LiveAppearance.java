/*
 * Reads and writes live settings in AuctionPrefs by reflection, using the setting name as the
 * public field name. set() accepts only known names with a value of the right kind and range.
 * number() clamps whatever is stored. text() fills an event's template. Field lookups are cached
 * in a concurrent map because number() runs every tick and several times a frame.
 */
package app.dalretor.live;

import app.dalretor.auction.AuctionPrefs;
import app.dalretor.payments.LiveQueue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checked access to the live alert and dock settings, which live in AuctionPrefs fields of the same
 * names. The caller saves AuctionPrefs.
 */
public final class LiveAppearance {
    public record Range(int min, int max) {}

    /**
     * set() refuses values outside these bounds. number() clamps stored values back into them, for
     * example ones edited in the preferences file.
     */
    public static final Map<String, Range> NUMBERS = Map.of("liveToastDurationMs", new Range(1000, 30000),
            "liveToastWidth", new Range(120, 400), "liveToastOpacity", new Range(0, 100),
            "liveToastVolume", new Range(0, 100), "liveToastSound", new Range(0, 4),
            "liveToastParticles", new Range(0, 64), "liveToastTextColor", new Range(0, 0xFFFFFF),
            "liveDockWidth", new Range(120, 400), "liveDockScale", new Range(50, 200),
            "liveDockOpacity", new Range(0, 100));
    /** The alert text templates for gift, follow, subscription, chat, cheer and other events. */
    public static final List<String> TEMPLATES = List.of("liveGiftTemplate", "liveFollowTemplate",
            "liveSubscribeTemplate", "liveChatTemplate", "liveCheerTemplate", "liveOtherTemplate");
    /**
     * Only these seven names are replaced. Any other text in braces is kept as written.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(user|detail|kind|quantity|value|unit|platform)}");
    private static final Set<String> SWITCHES = Set.of("liveToastMotion", "liveEmoteImages",
            "liveToastOverlayMessage", "liveToastCounters");

    /** The AuctionPrefs fields by name, each looked up once: number() runs every tick and several times a frame. */
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

    private LiveAppearance() {}

    private static Field lookup(String name) throws NoSuchFieldException {
        Field found = FIELDS.get(name);
        // getField finds only public fields. If two threads look up the same field at once, both
        // may reflect it, and the map keeps one.
        if (found == null) FIELDS.put(name, found = AuctionPrefs.class.getField(name));
        return found;
    }

    /** Sets one setting: a whole number within its range, a switch, or a template of at most 256 characters. */
    public static void set(String field, Object value) {
        Range range = NUMBERS.get(field);
        // The pattern test accepts only an Integer within range. A Long, a Double or
        // liveToastWidth 450 is refused.
        if (range != null && !(value instanceof Integer n && n >= range.min() && n <= range.max()))
            throw new IllegalArgumentException("Enter a whole value from " + range.min() + " to " + range.max() + ".");
        // A null template fails the instanceof test and is refused too.
        if (TEMPLATES.contains(field) && !(value instanceof String s && s.length() <= 256))
            throw new IllegalArgumentException("Templates are at most 256 characters.");
        if (SWITCHES.contains(field) && !(value instanceof Boolean))
            throw new IllegalArgumentException("Choose ON or OFF.");
        // Unknown names are refused before any reflection, so set can write only the listed
        // AuctionPrefs fields.
        if (range == null && !TEMPLATES.contains(field) && !SWITCHES.contains(field))
            throw new IllegalArgumentException("Unknown live appearance setting " + field + ".");
        try {
            lookup(field).set(AuctionPrefs.INSTANCE, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Live appearance setting " + field + " is unavailable.", e);
        }
    }

    /** The stored whole number, held within its range. */
    public static int number(String field) {
        // field must be a key of NUMBERS; its range is used without a check.
        Range range = NUMBERS.get(field);
        try {
            return Math.clamp(lookup(field).getInt(AuctionPrefs.INSTANCE), range.min(), range.max());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Live appearance setting " + field + " is unavailable.", e);
        }
    }

    /**
     * The alert text of an event: its type's template, or the default wording when that is empty,
     * with {user} {detail} {kind} {quantity} {value} {unit} {platform} filled in once.
     */
    public static String text(LiveQueue.Event e) {
        // The list ends with the event's own kind, so a known kind finds its earlier slot and any
        // other kind lands on index 5, the "other" template. For example, "raid" gives 5.
        int index = List.of("gift", "follow", "subscribe", "chat", "cheer", e.kind()).indexOf(e.kind());
        String template;
        try {
            template = (String) lookup(TEMPLATES.get(index)).get(AuctionPrefs.INSTANCE);
        } catch (ReflectiveOperationException failed) {
            throw new IllegalStateException(failed);
        }
        // A blank template falls back to the default wording at the same index.
        if (template == null || template.isBlank()) template = List.of("{user} sent {quantity} × {detail}",
                "{user} followed", "{user} subscribed", "{user}: {detail}", "{user} cheered {value} {unit}",
                "{user} · {kind} {detail}").get(index);
        // quoteReplacement makes $ and \ in viewer text literal. The single pass leaves a value
        // containing "{user}" unexpanded.
        return PLACEHOLDER.matcher(template).replaceAll(m -> Matcher.quoteReplacement(switch (m.group(1)) {
            case "user" -> e.user();
            case "detail" -> e.detail();
            case "kind" -> e.kind();
            case "quantity" -> Long.toString(e.quantity());
            case "value" -> e.value();
            case "unit" -> e.unit();
            default -> e.platform();
        })).strip();
    }
}
