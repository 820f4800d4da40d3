/*
 * Holds the waiting viewer events of one account and remembers event ids. A caller asks remember
 * to reject duplicates, then add to queue the event. next, skip and clear take entries out, retain
 * ages out chat and old ids, and saved and restore move the whole state to and from storage. The
 * waiting list and the seen map are separate, so an event leaving the queue does not forget its
 * id.
 */
package app.dalretor.payments;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream-event waiting queue of one Minecraft account: viewer events wait here until the host
 * admits, skips or clears them. Every id is remembered for the retention window, so a replayed or
 * cleared event is never queued twice. Used on the client thread only.
 */
public final class LiveQueue {
    /** Waiting entries past this bound are dropped and counted. */
    private static final int LIMIT = 256;
    /** Ids stay deduplicated, and saved chat is kept, for at most one hour. */
    public static final long RETENTION_MS = 3_600_000L;

    /**
     * One viewer event as a provider connection delivers it. {@code id} is the provider's event id
     * (deduplication), {@code quantity} the provider's count or combo count, {@code value} a plain
     * decimal in the native {@code unit} (bits, kicks, diamonds, USD…; both empty when the event has
     * none), {@code at} epoch ms, and {@code emotes} maps an emote's text in {@code detail} to its
     * image address.
     */
    public record Event(String id, String platform, String kind, String user, String detail,
                        long quantity, String value, String unit, long at, Map<String, String> emotes) {
        /**
         * Null text fields become "" and emotes becomes an unmodifiable copy, so readers need no
         * null checks there.
         */
        public Event {
            id = id == null ? "" : id;
            detail = detail == null ? "" : detail;
            value = value == null ? "" : value;
            unit = unit == null ? "" : unit;
            emotes = emotes == null ? Map.of() : Map.copyOf(emotes);
        }
    }

    /** A waiting event; {@code alert} is the rule's alert switch when it was queued. */
    public record Entry(Event event, boolean alert) {}

    /** What is saved on this device: the waiting entries and the remembered ids with their time. */
    public record Saved(List<Entry> waiting, Map<String, Long> seen) {}

    /**
     * Oldest first; index 0 is the next entry handed out.
     */
    private final List<Entry> waiting = new ArrayList<>();
    /**
     * Maps each event id to the time it was first remembered, in insertion order.
     */
    private final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();
    /**
     * How many events add turned away since construction or the last restore.
     */
    private long dropped;

    /** Remembers the id; false when it was already seen (a duplicate). */
    public boolean remember(Event event, long now) {
        // An event without an id cannot be deduplicated, so it always counts as new and nothing is
        // stored.
        if (event.id().isBlank()) return true;
        // putIfAbsent keeps the first time, so a replay does not extend how long the id is
        // remembered.
        return seen.putIfAbsent(event.id(), now) == null;
    }

    /** Queues the event, or drops and counts it when the queue is full. */
    public void add(Event event, boolean alert) {
        // The new event is the one dropped; entries already waiting keep their place.
        if (waiting.size() >= LIMIT) dropped++;
        else waiting.add(new Entry(event, alert));
    }

    /** Removes and returns the oldest gift when {@code giftsFirst} and one waits, else the oldest entry. */
    public Entry next(boolean giftsFirst) {
        if (waiting.isEmpty()) return null;
        int index = 0;
        // Only the first gift is taken. With no gift waiting, index stays 0 and the oldest entry
        // comes out.
        if (giftsFirst) for (int i = 0; i < waiting.size(); i++)
            if (waiting.get(i).event().kind().equals("gift")) { index = i; break; }
        return waiting.remove(index);
    }

    public boolean skip(Event event) {
        // Matches by record equality on the whole event and removes every equal entry.
        return waiting.removeIf(entry -> entry.event().equals(event));
    }

    public void clear() {
        // Ids stay in seen, so remember still rejects cleared events until retain forgets their
        // ids.
        waiting.clear();
    }

    public List<Entry> waiting() {
        // A copy, so callers cannot change the queue through it.
        return List.copyOf(waiting);
    }

    public int size() {
        return waiting.size();
    }

    public long dropped() {
        return dropped;
    }

    /**
     * Applies the retention rules: waiting chat goes unless {@code keepChat}; chat older than the
     * retention window and ids past it are forgotten.
     */
    public void retain(boolean keepChat, long now) {
        // Chat goes when keepChat is false or when it is over an hour old by its own time at.
        // Other kinds are never removed here.
        waiting.removeIf(entry -> entry.event().kind().equals("chat")
                && (!keepChat || now - entry.event().at() > RETENTION_MS));
        // An id first remembered at 0 is forgotten by a call with now of 3,600,001 or later.
        seen.values().removeIf(at -> now - at > RETENTION_MS);
    }

    /** The state to save; chat entries are left out unless {@code saveChat}. */
    public Saved saved(boolean saveChat) {
        // The seen map is copied, so later changes here do not alter a Saved already handed out.
        return new Saved(waiting.stream().filter(e -> saveChat || !e.event().kind().equals("chat")).toList(),
                new LinkedHashMap<>(seen));
    }

    /** Replaces the state with a saved one (a null one empties the queue). */
    public void restore(Saved saved) {
        waiting.clear();
        seen.clear();
        // dropped is not part of Saved, so it restarts at zero.
        dropped = 0;
        if (saved == null) return;
        // Null parts of a Saved are treated as empty.
        if (saved.waiting() != null) waiting.addAll(saved.waiting());
        if (saved.seen() != null) seen.putAll(saved.seen());
    }
}
