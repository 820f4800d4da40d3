/*
 * Keeps receipts of chat payments and, per receipt, at most one repayment action, each in an
 * insertion-ordered map keyed by receipt id and guarded by the instance lock. receive records a
 * receipt, command checks a receipt and builds its /pay text, and begin checks the latch, calls
 * command and stores a DISPATCHED action. uncertain rewrites that action's state, and action looks
 * it up. snapshot and restore copy both maps to and from the Gson-shaped Snapshot. expire drops
 * old receipts and every action left without its receipt.
 */
package app.dalretor.payments;

import app.dalretor.auction.PayCommandHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Receipts of chat payments per account and server scope, and the repayment sent for each. A
 * receipt is repaid at most once: begin is the latch, and its mark is kept in the snapshot.
 * Every method is synchronized, since the client thread and the payments thread both use it.
 */
public final class PaymentBook {
    /** Receipts older than this are dropped by expire, with their actions. */
    public static final long KEEP_MS = 30L * 24 * 60 * 60 * 1000;

    /**
     * IN is a payment received and OUT one sent; command repays only IN receipts.
     */
    public enum Direction { IN, OUT }

    /** DISPATCHED once the repayment is handed to the sender; UNCERTAIN when its outcome is unknown. */
    public enum State { DISPATCHED, UNCERTAIN }

    /**
     * amount is a decimal string, parsed with BigDecimal wherever it is checked or multiplied; at
     * is the epoch-millisecond time given to receive.
     */
    public record Receipt(String id, String scope, String player, String amount, Direction direction, long at) {}

    /**
     * receipt holds the id of the repaid receipt, so it is also the action's key after restore; at
     * is the time of begin and is kept by uncertain.
     */
    public record Action(String receipt, int multiplier, String command, State state, long at) {}

    public record Dispatch(String command) {}

    /** The whole book as plain Gson data. */
    public static final class Snapshot {
        public List<Receipt> receipts = new ArrayList<>();
        public List<Action> actions = new ArrayList<>();
    }

    /**
     * Insertion order makes the snapshot list receipts in the order received; recent sorts them
     * newest first.
     */
    private final Map<String, Receipt> receipts = new LinkedHashMap<>();
    /**
     * A key present here means the receipt is already repaid, so this map is the latch that
     * command and begin check.
     */
    private final Map<String, Action> actions = new LinkedHashMap<>();

    public synchronized Receipt receive(String scope, String player, String amount, Direction dir, long nowMs) {
        if (scope == null || scope.isBlank() || player == null || player.isBlank() || dir == null)
            throw new IllegalArgumentException("Incomplete payment");
        // A malformed amount fails in the BigDecimal constructor before any receipt is stored; "0"
        // has signum 0 and is refused like a negative amount.
        if (new BigDecimal(amount).signum() <= 0) throw new IllegalArgumentException("Amount must be positive");
        Receipt r = new Receipt(UUID.randomUUID().toString(), scope, player, amount, dir, nowMs);
        receipts.put(r.id(), r);
        return r;
    }

    /** The scope's receipts, newest first. */
    public synchronized List<Receipt> recent(String scope) {
        // The sort is stable on this ordered stream, so receipts with the same time stay in the
        // order they were received.
        return receipts.values().stream().filter(r -> r.scope().equals(scope))
                .sorted(Comparator.comparingLong(Receipt::at).reversed()).toList();
    }

    public synchronized boolean expire(long nowMs) {
        // The test is strictly greater than, so a receipt exactly KEEP_MS old stays until the next
        // call.
        boolean removed = receipts.values().removeIf(r -> nowMs - r.at() > KEEP_MS);
        // Also removes actions restored from a snapshot whose receipt was not in it.
        actions.keySet().retainAll(receipts.keySet());
        return removed;
    }

    /** The /pay command that pays the receipt's player its amount × multiplier (1 or 2). */
    public synchronized String command(String id, int multiplier, String scope) {
        Receipt r = receipts.get(id);
        if (r == null) throw new IllegalArgumentException("Receipt unavailable");
        if (!r.scope().equals(scope)) throw new IllegalArgumentException("Receipt belongs to another account or server");
        if (r.direction() != Direction.IN) throw new IllegalArgumentException("Only received payments can be repaid");
        // This check comes before the multiplier check, so a repaid receipt is always refused as
        // repaid, whatever multiplier is asked for.
        if (actions.containsKey(id)) throw new IllegalArgumentException("Already repaid — check payment history");
        if (multiplier < 1 || multiplier > 2) throw new IllegalArgumentException("Repay 1:1 or 2× only");
        if (PayCommandHelper.sanitizeIgn(r.player()).isBlank()) throw new IllegalArgumentException("Player name unusable");
        // The amount is multiplied exactly in BigDecimal and only then converted: "3500" × 2 gives
        // 7000, passed on as 7000.0.
        return PayCommandHelper.payCommand(r.player(), new BigDecimal(r.amount()).multiply(BigDecimal.valueOf(multiplier)).doubleValue());
    }

    /** Marks the receipt dispatched; null when it already was. */
    public synchronized Dispatch begin(String id, int multiplier, String scope, long nowMs) {
        // A second begin returns null here and does not reach command's throwing latch check.
        if (actions.containsKey(id)) return null;
        // Any failed check throws from command before the put, so a refused repayment leaves no
        // action.
        String command = command(id, multiplier, scope);
        actions.put(id, new Action(id, multiplier, command, State.DISPATCHED, nowMs));
        return new Dispatch(command);
    }

    public synchronized void uncertain(String id) {
        Action a = actions.get(id);
        // Does nothing when the receipt has no action; otherwise the record is replaced, because
        // records cannot be changed in place.
        if (a != null) actions.put(id, new Action(id, a.multiplier(), a.command(), State.UNCERTAIN, a.at()));
    }

    public synchronized Action action(String id) {
        return actions.get(id);
    }

    public synchronized Snapshot snapshot() {
        Snapshot s = new Snapshot();
        // The lists hold the same record instances, which cannot change, so later book changes
        // don't reach the snapshot.
        s.receipts.addAll(receipts.values());
        s.actions.addAll(actions.values());
        return s;
    }

    public synchronized void restore(Snapshot s) {
        receipts.clear();
        actions.clear();
        // Both maps are already cleared, so a null snapshot leaves the book empty.
        if (s == null) return;
        // Null entries and entries without an id are skipped; where an id repeats, the later entry
        // wins.
        if (s.receipts != null) for (Receipt r : s.receipts) if (r != null && r.id() != null) receipts.put(r.id(), r);
        if (s.actions != null) for (Action a : s.actions) if (a != null && a.receipt() != null) actions.put(a.receipt(), a);
    }
}
