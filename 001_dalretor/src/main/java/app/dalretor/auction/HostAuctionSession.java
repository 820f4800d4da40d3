/*
 * Singleton that runs one auction round as a small state machine: start() moves IDLE to RUNNING,
 * tick() or stop() ends the round into ENDED, and tick() or dismissEnded() returns it to IDLE once
 * the winner panel's hold time passes; cancel() drops to IDLE from any state. PAID_YOU payments
 * arrive through onPayment, which keeps one Bid per lowercased player name holding that player's
 * highest amount. Each start, end and payment posts a snapshot to MarketBridge, and start and end
 * also announce to the chat overlay and the Discord notifier. Mutators are synchronized, while the
 * plain getters read fields without locking.
 */
package app.dalretor.auction;

import app.dalretor.ClientMessages;
import app.dalretor.DalreTorMod;
import app.dalretor.Entitlements;
import app.dalretor.MarketBridge;
import app.dalretor.market.MoneyFmt;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Tracks a live auction round while the host counts down.
 *
 * <p>Flow: configure lots + min bid -> Start -> bids auto-tick while timer runs ->
 * at zero, announce winner -> host taps /tpa winner or /order winner.</p>
 */
public final class HostAuctionSession {
    public enum State { IDLE, RUNNING, ENDED }

    /**
     * Single shared instance; the private constructor keeps it the only one.
     */
    public static final HostAuctionSession INSTANCE = new HostAuctionSession();

    private State state = State.IDLE;
    private long startedAt;
    private long endsAt;
    private int durationSec;
    private double minBid;
    private String notes = "";
    private final List<AuctionItem> lots = new ArrayList<>();
    /**
     * Keyed by the player name lowercased with Locale.ROOT, so "Steve" and "steve" share one
     * entry; insertion order is kept, but topBids re-sorts anyway.
     */
    private final Map<String, Bid> bids = new LinkedHashMap<>();
    private String winner;
    private double winningBid;
    private String lastNote = "";
    private boolean tpaSent;
    /** When non-zero, HUD lingers after auto-end; host can click WIN to TPA anytime. */
    private long endedAt;
    private String pendingTpaName;
    private long pendingTpaAt;
    /** Set once the winner command is sent; the panel auto-dismisses at this time. */
    private long winnerActionDismissAt;
    private String sessionId = "";
    /**
     * Counts every PAID_YOU payment during a RUNNING round, including ones under the minimum or
     * ones that do not beat the payer's earlier bid.
     */
    private int totalPaidYou;

    private HostAuctionSession() {}

    public State state() { return state; }

    public double minBid() { return minBid; }

    public String notes() { return notes; }

    /**
     * Returns an unmodifiable copy, so callers cannot change the round's lot list.
     */
    public List<AuctionItem> lots() { return List.copyOf(lots); }

    /**
     * Joins lot labels with ", " for announcements and the bridge snapshot; a round with no lots
     * shows "—".
     */
    public String lotsSummary() {
        if (lots.isEmpty()) return "—";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lots.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(lots.get(i).label());
        }
        return sb.toString();
    }

    public String winner() { return winner; }

    public double winningBid() { return winningBid; }

    public String lastNote() { return lastNote; }

    /**
     * Null when nobody has bid; otherwise the first entry of topBids(1).
     */
    public Bid highest() {
        List<Bid> top = topBids(1);
        return top.isEmpty() ? null : top.get(0);
    }

    /**
     * Zero unless RUNNING, and clamped at zero, so a deadline passed between ticks never gives a
     * negative value.
     */
    public long remainingMs() {
        if (state != State.RUNNING) return 0;
        return Math.max(0, endsAt - System.currentTimeMillis());
    }

    /**
     * Orders by amount descending, then by earlier bid time, so equal amounts go to whoever
     * reached that amount first: 500 at t=5 ranks above 500 at t=10. The returned Bid objects are
     * the map's own entries, so later raises change them in place.
     */
    public List<Bid> topBids(int limit) {
        ArrayList<Bid> list = new ArrayList<>(bids.values());
        list.sort(Comparator.comparingDouble((Bid b) -> b.amount).reversed().thenComparingLong(b -> b.at));
        if (list.size() > limit) return list.subList(0, limit);
        return list;
    }

    public int bidderCount() { return bids.size(); }

    public int totalPaidYou() { return totalPaidYou; }

    public int durationSec() { return durationSec; }

    public long endsAt() { return endsAt; }

    public long startedAt() { return startedAt; }

    public String sessionId() { return sessionId == null ? "" : sessionId; }

    /**
     * Changes the minimum mid-round and persists it to AuctionPrefs; negative values are ignored,
     * and bids already accepted are not re-checked against the new floor.
     */
    public synchronized void setMinBidLive(double min) {
        if (min < 0) return;
        minBid = min;
        AuctionPrefs.INSTANCE.minBid = min;
        AuctionPrefs.INSTANCE.save();
        lastNote = "min → " + MoneyFmt.format(min);
    }

    /**
     * Refuses without the liveAuction entitlement. Otherwise it resets all round fields, even from
     * RUNNING or ENDED, snapshots settings from AuctionPrefs and posts the first snapshot.
     */
    public synchronized boolean start() {
        if (!Entitlements.liveAuction()) return false;
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        state = State.RUNNING;
        endedAt = 0;
        pendingTpaName = null;
        pendingTpaAt = 0;
        winnerActionDismissAt = 0;
        tpaSent = false;
        startedAt = System.currentTimeMillis();
        // Duration has a floor of five seconds: a stored 3 becomes 5, giving endsAt = startedAt +
        // 5000.
        durationSec = Math.max(5, p.durationSec);
        endsAt = startedAt + durationSec * 1000L;
        // The session id comes from the start time in milliseconds, so each start yields a new
        // one.
        sessionId = "auc-" + startedAt;
        minBid = Math.max(0, p.minBid);
        notes = p.notes == null ? "" : p.notes;
        // Lots are copied into new AuctionItem objects so later edits to the prefs list do not
        // alter the running round.
        lots.clear();
        for (AuctionItem it : p.items) {
            lots.add(new AuctionItem(it.itemId, it.name, it.qty));
        }
        bids.clear();
        totalPaidYou = 0;
        winner = null;
        winningBid = 0;
        tpaSent = false;
        // Setting hudX and hudY to -1 and saving clears the stored HUD position each round.
        AuctionPrefs.INSTANCE.hudX = -1;
        AuctionPrefs.INSTANCE.hudY = -1;
        AuctionPrefs.INSTANCE.save();
        AuctionFx.INSTANCE.resetRound();
        lastNote = "live · " + durationSec + "s";
        announce("§dAuction §f" + lotsSummary() + " §7· min " + MoneyFmt.format(minBid)
                + " · " + durationSec + "s");
        AuctionDiscordNotify.INSTANCE.onStart(this);
        pushAuction(null, null);
        return true;
    }

    /**
     * Only moves the deadline while RUNNING; a value below 1 still adds one second.
     */
    public synchronized void extend(int extraSec) {
        if (state != State.RUNNING) return;
        endsAt += Math.max(1, extraSec) * 1000L;
        lastNote = "+" + extraSec + "s";
    }

    /**
     * Called repeatedly by the host loop; it ends a RUNNING round once the clock passes endsAt,
     * and for an ENDED round it decides when to clear the panel.
     */
    public synchronized void tick() {
        AuctionFx.INSTANCE.tickSparks();
        if (state == State.RUNNING) {
            long rem = remainingMs();
            if (AuctionPrefs.INSTANCE.auctionEffects || AuctionPrefs.INSTANCE.auctionSounds) {
                AuctionFx.INSTANCE.onTimerTick(rem, AuctionPrefs.INSTANCE.accentColor);
            }
            if (System.currentTimeMillis() >= endsAt) {
                end(true);
            }
        } else if (state == State.ENDED) {
            long now = System.currentTimeMillis();
            // After a winner command, the dismiss time set by deliverWinner takes precedence;
            // otherwise the panel stays 25 s when there is a winner and 5 s when there is none,
            // counted from endedAt.
            if (winnerActionDismissAt > 0) {
                if (now >= winnerActionDismissAt) {
                    dismissEnded();
                }
            } else {
                long holdMs = winner != null ? 25000L : 5000L;
                if (endedAt > 0 && now - endedAt >= holdMs) {
                    dismissEnded();
                }
            }
        }
    }

    /** Clear the winner HUD after a round has ended. */
    public synchronized void dismissEnded() {
        if (state != State.ENDED) return;
        state = State.IDLE;
        endedAt = 0;
        winnerActionDismissAt = 0;
        lastNote = "";
    }

    /**
     * Ends early through the same path as a natural timeout, announcing the winner; it does
     * nothing unless RUNNING.
     */
    public synchronized void stop() {
        if (state == State.RUNNING) end(true);
    }

    /**
     * Discards the round without announcing or posting a snapshot; minBid, lots and sessionId are
     * left as they were.
     */
    public synchronized void cancel() {
        state = State.IDLE;
        endedAt = 0;
        winnerActionDismissAt = 0;
        pendingTpaName = null;
        pendingTpaAt = 0;
        bids.clear();
        totalPaidYou = 0;
        winner = null;
        winningBid = 0;
        lastNote = "cancelled";
        tpaSent = false;
    }

    /**
     * Expects the caller to hold the lock, as tick() and stop() do. It also sets endsAt to now so
     * the deadline reflects the real finish time.
     */
    private void end(boolean announceWinner) {
        state = State.ENDED;
        endedAt = endsAt = System.currentTimeMillis();
        winnerActionDismissAt = 0;
        List<Bid> top = topBids(1);
        if (!top.isEmpty()) {
            winner = top.get(0).player;
            winningBid = top.get(0).amount;
        } else {
            winner = null;
            winningBid = 0;
        }
        // When the winner is announced below, this note is replaced with a prompt to pick TPA or
        // ORDERS.
        lastNote = winner == null ? "ended · no bids" : "WIN " + winner;
        if (announceWinner) {
            if (winner != null) {
                announce("§dAuction §aWINNER §f" + winner + " §7· " + MoneyFmt.format(winningBid)
                        + " §8· " + lotsSummary());
                if (AuctionPrefs.INSTANCE.copyWinnerOnEnd) {
                    PayCommandHelper.copyClipboard(winner);
                }
                if (AuctionPrefs.INSTANCE.auctionEffects || AuctionPrefs.INSTANCE.auctionSounds) {
                    AuctionFx.INSTANCE.onWin(winner, winningBid, AuctionPrefs.INSTANCE.accentColor);
                }
                AuctionDiscordNotify.INSTANCE.onWin(this);
                lastNote = "WIN " + winner + " · pick TPA or ORDERS";
            } else {
                announce("§dAuction §7ended — no valid bids");
                AuctionFx.INSTANCE.onNoWinner(AuctionPrefs.INSTANCE.accentColor);
                AuctionDiscordNotify.INSTANCE.onNoBid(this);
            }
        }
        pushAuction(null, null);
    }

    /** Sends /tpa or /order for the winner, then schedules the panel to dismiss. */
    public synchronized boolean deliverWinner(String kind) {
        if (winner == null || winner.isBlank()) return false;
        // The name is sanitized first; a blank result or "." is rejected with an overlay message.
        String ign = PayCommandHelper.sanitizeIgn(winner);
        if (ign.isBlank() || ".".equals(ign)) {
            announce("§dAuction §cbad winner IGN");
            return false;
        }
        // Only kind "order", in any case, sends /order; any other value sends /tpa.
        boolean order = "order".equalsIgnoreCase(kind);
        // The command is built without a leading slash and sent through
        // method_1562().method_45730, then echoed locally with the slash added.
        String bare = (order ? "order " : "tpa ") + ign;
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null || client.method_1562() == null) {
            DalreTorMod.LOGGER.warn("Auction winner button: no connection for /{}", bare);
            return false;
        }
        try {
            client.method_1562().method_45730(bare);
            lastNote = (order ? "ORDERS " : "TPA ") + ign;
            long now = System.currentTimeMillis();
            // Restarts endedAt and sets a 10 s dismiss time, which tick() then uses instead of the
            // 25 s or 5 s hold.
            endedAt = now;
            winnerActionDismissAt = now + 10_000L;
            DalreTorMod.LOGGER.info("Auction winner button silent /{}; panel closes in 10s", bare);
            announce("§7/" + bare);
            return true;
        } catch (Exception e) {
            DalreTorMod.LOGGER.warn("Auction winner button failed: {}", e.toString());
            announce("§dAuction §c/" + bare + " failed");
            return false;
        }
    }

    /**
     * Returns true only when the payment created or raised a bid. Only PAID_YOU payments during
     * RUNNING count, and the snapshot is posted before the minimum check, so the bridge sees every
     * such payment.
     */
    public synchronized boolean onPayment(PaymentChatParser.Payment pay) {
        if (pay == null || pay.kind != PaymentChatParser.Kind.PAID_YOU) return false;
        if (state != State.RUNNING) return false;
        totalPaidYou++;
        pushAuction(pay.player, pay.amount);
        // A 1e-6 tolerance lets an amount a hair below the minimum still count: with minBid 1000,
        // 999.9999995 passes.
        if (pay.amount + 1e-6 < minBid) {
            lastNote = pay.player + " under min";
            return false;
        }
        String key = pay.player.toLowerCase(Locale.ROOT);
        Bid existing = bids.get(key);
        if (existing == null) {
            bids.put(key, new Bid(pay.player, pay.amount, System.currentTimeMillis()));
        } else if (pay.amount > existing.amount) {
            existing.amount = pay.amount;
            existing.at = System.currentTimeMillis();
        } else {
            return false;
        }
        lastNote = pay.player + " " + MoneyFmt.format(pay.amount);
        if (AuctionPrefs.INSTANCE.auctionEffects || AuctionPrefs.INSTANCE.auctionSounds) {
            AuctionFx.INSTANCE.onBid(pay.player, pay.amount, AuctionPrefs.INSTANCE.accentColor);
        }
        // A bid landing with less than streamDelaySeconds left pushes the deadline to now plus
        // that delay. With 10 s set and 4 s left, the round ends 10 s after this bid; with 0 set,
        // the deadline never moves.
        int softSec = Math.max(0, AuctionPrefs.INSTANCE.streamDelaySeconds);
        if (softSec > 0) {
            long softMs = softSec * 1000L;
            if (endsAt - System.currentTimeMillis() < softMs) {
                endsAt = System.currentTimeMillis() + softMs;
                lastNote += " · +" + softSec + "s";
            }
        }
        AuctionDiscordNotify.INSTANCE.onBid(this, pay.player, pay.amount);
        return true;
    }

    /**
     * bidder and amount are null except for payment snapshots. The host name stays empty when
     * client.field_1724 is absent.
     */
    private void pushAuction(String bidder, Double amount) {
        String host = "";
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1724 != null) {
            host = client.field_1724.method_5477().getString();
        }
        MarketBridge.INSTANCE.postAuctionRound(
                sessionId,
                state == null ? "" : state.name(),
                host,
                totalPaidYou,
                bids.size(),
                minBid,
                winningBid,
                winner,
                lotsSummary(),
                bidder,
                amount,
                startedAt,
                endsAt);
    }

    /**
     * Does nothing unless announceToChat is on, and is skipped when there is no client field_1724.
     */
    private static void announce(String msg) {
        if (!AuctionPrefs.INSTANCE.announceToChat) return;
        class_310 client = class_310.method_1551();
        if (client != null && client.field_1724 != null) {
            ClientMessages.overlay(client.field_1724, class_2561.method_43470(msg));
        }
    }

    /**
     * Mutable so onPayment can raise an existing bid in place; at is the time the player's current
     * highest amount arrived.
     */
    public static final class Bid {
        public final String player;
        public double amount;
        public long at;

        public Bid(String player, double amount, long at) {
            this.player = player;
            this.amount = amount;
            this.at = at;
        }
    }
}
