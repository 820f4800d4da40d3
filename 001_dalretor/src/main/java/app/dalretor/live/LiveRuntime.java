/*
 * Drives live events for the signed-in account. Provider connections call receive from any thread,
 * and tick drains that inbox on the client thread. accept drops duplicates, applies the account's
 * rule, cooldowns and general queue switches, then queues the event or sends it straight to the
 * alert toast. admit takes the next entry as current and alerts if it asked to. ensure() reloads
 * rules and the saved queue whenever the account changes. Writes run in order on one daemon
 * thread. The synchronized methods share the queue and rule state, and the problem strings are
 * volatile because that thread sets them.
 */
package app.dalretor.live;

import app.dalretor.DalreTorMod;
import app.dalretor.Entitlements;
import app.dalretor.account.AccountRuntime;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.hud.ClientLiveEffects;
import app.dalretor.payments.LiveQueue;
import app.dalretor.payments.PaymentRuntime;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * The live stream runtime: the intake of viewer events from the provider connections, their
 * admission through the account's rules into the waiting queue, the host's admission of the next
 * viewer, and the rules per Minecraft account in {@code <config>/dalretor/live-rules-v1/<uuid>.json}.
 * The queue is saved per account in {@code live-queue-v1/<uuid>.json}, chat only while Queue chat and
 * Save chat on this device are on, for at most an hour.
 */
public final class LiveRuntime {
    public static final LiveRuntime INSTANCE = new LiveRuntime();
    private static final Gson GSON = new Gson();
    /**
     * Maps platform to kind to rule, both sorted, so the rules file has a stable order.
     */
    private static final java.lang.reflect.Type RULES =
            new TypeToken<TreeMap<String, TreeMap<String, LivePolicy.Rule>>>() {}.getType();

    /** The provider connections, driven by the stream connections screen through the actions below. */
    public final TwitchConnection twitch = new TwitchConnection();
    public final YouTubeConnection youtube = new YouTubeConnection();
    public final KickConnection kick = new KickConnection();
    public final TikTokConnection tiktok = new TikTokConnection();
    /**
     * A lock-free queue lets receive run without taking the runtime's monitor.
     */
    private final ConcurrentLinkedQueue<LiveQueue.Event> inbox = new ConcurrentLinkedQueue<>();
    private final LiveQueue queue = new LiveQueue();
    private TreeMap<String, TreeMap<String, LivePolicy.Rule>> rules = new TreeMap<>();
    /** Last accepted event per "platform/kind" and per "platform/kind/viewer", for the cooldowns. */
    private final Map<String, Long> accepted = new HashMap<>();
    /**
     * One daemon thread writes files in submission order and does not keep the JVM running.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DalreTor-live");
        t.setDaemon(true);
        return t;
    });
    /**
     * Tells the first load apart from a loaded signed-out state, where loadedOwner is also null.
     */
    private boolean loadedOnce;
    private UUID loadedOwner;
    private boolean rulesBroken;
    private volatile String rulesProblem = "";
    private volatile String problem = "";
    private boolean paused;
    /**
     * Set when the queue or cooldowns changed; tick saves at most once a second while it is set.
     */
    private boolean dirty;
    private long lastSave;
    private LiveQueue.Event current;
    private long admittedAt;
    private String admissionStatus = "";

    private LiveRuntime() {}

    /** Intake for the provider connections, from any thread: the event is checked on the next client tick. */
    public void receive(LiveQueue.Event event) {
        inbox.add(Objects.requireNonNull(event));
    }

    public void connect() { twitch.connect(); }
    public void disconnect() { twitch.disconnect(); }
    public void connectYouTube() { youtube.connect(); }
    public void disconnectYouTube() { youtube.disconnect(); }
    public void connectKick() { kick.connect(); }
    public void disconnectKick() { kick.disconnect(); }
    public void connectTikTok() { tiktok.connect(); }
    public void disconnectTikTok() { tiktok.disconnect(); }

    /** The signed-in Minecraft account, or null. */
    public UUID profile() {
        class_310 client = class_310.method_1551();
        // Null without a client or a session.
        return client == null || client.method_1548() == null ? null : client.method_1548().method_44717();
    }

    public synchronized void tick(class_310 client) {
        // ensure runs first, so waiting events are judged by the current account's rules.
        ensure();
        long now = System.currentTimeMillis();
        for (LiveQueue.Event event; (event = inbox.poll()) != null; ) accept(event, now);
        // A linked TikTok account connects by itself once the account connection holds a credential.
        if (Entitlements.liveAuction() && AccountRuntime.INSTANCE.connection().profile() != null) tiktok.automatic();
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        // admittedAt starts at 0, so admission is due immediately. After that, current clears and
        // auto-advance may admit again only once the alert duration has passed since the last
        // admission.
        boolean due = now - admittedAt >= LiveAppearance.number("liveToastDurationMs");
        if (due) current = null;
        if (due && p.autoAdvanceLiveEvents && !paused && queue.size() > 0) admit();
        if (dirty && now - lastSave >= 1000) saveQueue(now);
    }

    private void accept(LiveQueue.Event e, long now) {
        // Events that queue.remember refuses are ignored. Every other event marks the queue dirty,
        // even if the filters then reject it.
        if (!queue.remember(e, now)) return;
        dirty = true;
        LivePolicy.Rule rule = rule(e.platform(), e.kind());
        // The viewer name is lowercased, so "Alice" and "alice" share one cooldown.
        String all = e.platform() + "/" + e.kind(), viewer = all + "/" + e.user().toLowerCase(Locale.ROOT);
        // Both cooldowns are checked before either time is recorded. With a 2 s chat cooldown, the
        // same viewer at 0 s and 1.5 s is rejected the second time, and passes again from 2 s.
        if (!LivePolicy.passes(rule, e) || cooling(viewer, rule.viewerCooldownSeconds(), now)
                || cooling(all, rule.eventCooldownSeconds(), now)) return;
        // Only accepted events restart the cooldowns; rejected ones do not extend them.
        accepted.put(all, now);
        accepted.put(viewer, now);
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        boolean general = switch (e.kind()) {
            case "gift" -> p.queueGifts;
            case "follow" -> p.queueFollows;
            case "chat" -> p.queueChat;
            default -> true;
        };
        // An event the rule or a general switch keeps out of the queue can still alert directly.
        // For example, a gift with queueGifts off alerts if its rule allows.
        if (rule.queue() && general) queue.add(e, rule.alert());
        else if (rule.alert()) ClientLiveEffects.INSTANCE.alert(e);
    }

    private boolean cooling(String key, int seconds, long now) {
        Long last = accepted.get(key);
        // Cooldowns are computed in long milliseconds; 0 seconds never cools.
        return last != null && now - last < seconds * 1000L;
    }

    /** Admits the next waiting event (the oldest gift first when gifts first is chosen) unless paused. */
    public synchronized LiveQueue.Event admit() {
        ensure();
        if (paused) {
            admissionStatus = "Paused: resume to show the next viewer.";
            return null;
        }
        LiveQueue.Entry entry = queue.next(AuctionPrefs.INSTANCE.giftsFirst);
        if (entry == null) {
            admissionStatus = "No viewer events are waiting.";
            return null;
        }
        current = entry.event();
        // This restarts the duration that tick waits for before clearing current.
        admittedAt = System.currentTimeMillis();
        dirty = true;
        admissionStatus = "Showing " + current.user() + " · " + current.kind();
        if (entry.alert()) ClientLiveEffects.INSTANCE.alert(current);
        return current;
    }

    /** The admitted event, until the alert duration has passed. */
    public synchronized LiveQueue.Event current() { return current; }
    public synchronized boolean paused() { return paused; }
    /**
     * Each call flips the paused state.
     */
    public synchronized void pause() { paused = !paused; }
    /** True while received events still wait for their rule check. */
    public boolean admissionPending() { return !inbox.isEmpty(); }
    public synchronized String admissionStatus() { return admissionStatus; }
    /**
     * True before the first load, and after an account change until the next ensure.
     */
    public synchronized boolean loading() { return !loadedOnce || !Objects.equals(profile(), loadedOwner); }
    public synchronized int size() { return queue.size(); }
    public synchronized long dropped() { return queue.dropped(); }
    public synchronized List<LiveQueue.Entry> waiting() { return queue.waiting(); }
    public String problem() { return problem; }

    public synchronized void skip(LiveQueue.Event event) {
        // The queue is marked dirty only when skip removed something.
        dirty |= queue.skip(event);
    }

    /** Skips every waiting entry; their ids stay deduplicated. */
    public synchronized void clear() {
        queue.clear();
        dirty = true;
    }

    /** Re-applies chat retention after Queue chat or Save chat on this device changed, and saves. */
    public synchronized void chatRetentionChanged() {
        ensure();
        saveQueue(System.currentTimeMillis());
    }

    private void saveQueue(long now) {
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        queue.retain(p.queueChat, now);
        // Cooldown times older than the queue's retention are dropped at each save, so the map
        // does not grow without bound.
        accepted.values().removeIf(at -> now - at > LiveQueue.RETENTION_MS);
        dirty = false;
        lastSave = now;
        // When signed out, pruning happens in memory but no file is written.
        if (loadedOwner == null) return;
        // The JSON is built here under the lock, so the write thread never touches the queue.
        String text = GSON.toJson(queue.saved(p.queueChat && p.persistLiveChat));
        Path file = file("live-queue-v1", loadedOwner);
        io.execute(() -> {
            try {
                PaymentRuntime.writeReplacing(file, text);
            } catch (IOException e) {
                problem = "The waiting queue could not be saved on this device.";
                DalreTorMod.LOGGER.warn("{}: {}", problem, e.toString());
            }
        });
    }

    /** Loads the signed-in account's rules and saved queue when the account changed. */
    private void ensure() {
        UUID owner = profile();
        if (loadedOnce && Objects.equals(owner, loadedOwner)) return;
        // loadedOwner still names the previous account, so its unsaved changes go to its own file
        // before the switch.
        if (dirty) saveQueue(System.currentTimeMillis());
        loadedOnce = true;
        loadedOwner = owner;
        rules = new TreeMap<>();
        rulesBroken = false;
        rulesProblem = "";
        accepted.clear();
        current = null;
        // Starts from an empty queue; a failed read below leaves it empty.
        queue.restore(null);
        if (owner == null) return;
        Path file = file("live-rules-v1", owner);
        try {
            // Any failure marks the rules broken and keeps the file. Meanwhile the empty map makes
            // every rule fall back to its default.
            if (Files.exists(file)) rules = parse(JsonParser.parseString(Files.readString(file)).getAsJsonObject());
        } catch (Exception e) {
            rulesBroken = true;
            rulesProblem = "This account's live rules could not be read. Recover them to edit filters; the file is kept.";
            DalreTorMod.LOGGER.warn("{}: {}", rulesProblem, e.toString());
        }
        try {
            Path saved = file("live-queue-v1", owner);
            if (Files.exists(saved)) queue.restore(GSON.fromJson(Files.readString(saved), LiveQueue.Saved.class));
            // Retention is applied at once, so restored chat goes away when Queue chat is off.
            queue.retain(AuctionPrefs.INSTANCE.queueChat, System.currentTimeMillis());
        } catch (Exception e) {
            problem = "The saved waiting queue could not be read; it starts empty.";
            DalreTorMod.LOGGER.warn("{}: {}", problem, e.toString());
        }
    }

    private static TreeMap<String, TreeMap<String, LivePolicy.Rule>> parse(JsonObject policy) {
        // A missing or unknown version fails with a runtime exception; ensure and replaceRules
        // turn it into their own messages.
        if (policy.get("version").getAsInt() != 1) throw new IllegalArgumentException("Unknown live rules version.");
        TreeMap<String, TreeMap<String, LivePolicy.Rule>> parsed = GSON.fromJson(policy.get("rules"), RULES);
        // Null platform maps and null rules are refused, so rule() never returns a null from the
        // file.
        if (parsed.values().stream().anyMatch(kinds -> kinds == null || kinds.containsValue(null)))
            throw new IllegalArgumentException("A live rule is empty.");
        return parsed;
    }

    public synchronized LivePolicy.Rule rule(String platform, String kind) {
        ensure();
        LivePolicy.Rule rule = rules.getOrDefault(platform, new TreeMap<>()).get(kind);
        // A missing platform or kind falls back to the kind's defaults.
        return rule == null ? LivePolicy.Rule.defaults(kind) : rule;
    }

    /** Stores one rule for the signed-in account and saves; refused while the rules need recovery. */
    public synchronized void setRule(String platform, String kind, LivePolicy.Rule rule) {
        editable();
        TreeMap<String, LivePolicy.Rule> kinds = rules.computeIfAbsent(platform, p -> new TreeMap<>());
        // A rule equal to its defaults is removed, so the file holds only differences.
        if (rule.equals(LivePolicy.Rule.defaults(kind))) kinds.remove(kind);
        else kinds.put(kind, Objects.requireNonNull(rule));
        if (kinds.isEmpty()) rules.remove(platform);
        rulesSave();
    }

    private void editable() {
        ensure();
        // Broken rules are reported before the sign-in check.
        if (rulesBroken) throw new IllegalStateException(rulesProblem);
        if (loadedOwner == null) throw new IllegalStateException("Sign in to Minecraft to edit live rules.");
    }

    /** The rules that differ from the defaults, as saved in the rules file. */
    public synchronized JsonObject rulesSnapshot() {
        ensure();
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("version", 1);
        snapshot.add("rules", GSON.toJsonTree(rules, RULES));
        return snapshot;
    }

    /** Replaces every rule with a snapshot's (restoring a settings backup); rulesSave() writes them. */
    public synchronized void replaceRules(JsonObject policy) {
        // The old rules stay unless parsing succeeds. Nothing is written here, so the caller must
        // then call rulesSave.
        editable();
        try {
            rules = parse(policy);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("The live rules are invalid: " + e.getMessage(), e);
        }
    }

    /** Writes the rules file; the future completes once it is on disk. */
    public synchronized Future<?> rulesSave() {
        try {
            editable();
        } catch (IllegalStateException e) {
            // A refusal is returned as a failed future, so callers learn of it the same way they
            // learn of a failed write.
            return CompletableFuture.failedFuture(e);
        }
        // The text and path are captured under the lock, before the write thread runs.
        String text = rulesSnapshot().toString();
        Path file = file("live-rules-v1", loadedOwner);
        return io.submit(() -> {
            try {
                PaymentRuntime.writeReplacing(file, text);
                rulesProblem = "";
            } catch (IOException e) {
                rulesProblem = "Live rules could not be saved.";
                DalreTorMod.LOGGER.warn("{}: {}", rulesProblem, e.toString());
                // Rethrowing fails the future after rulesProblem has been set.
                throw e;
            }
            return null;
        });
    }

    public synchronized boolean rulesNeedRecovery() {
        ensure();
        return rulesBroken;
    }

    public String rulesProblem() { return rulesProblem; }

    /** Keeps the unreadable rules file beside a new default one for this account. */
    public synchronized void recoverRules() {
        ensure();
        if (!rulesBroken) return;
        Path file = file("live-rules-v1", loadedOwner);
        try {
            // The timestamp in the name keeps earlier set-aside files. If the move fails, the
            // rules stay broken.
            Files.move(file, file.resolveSibling(loadedOwner + ".unreadable-" + System.currentTimeMillis() + ".json"));
        } catch (IOException e) {
            throw new IllegalStateException("The unreadable rules file could not be kept aside.", e);
        }
        rulesBroken = false;
        rulesProblem = "";
        rules = new TreeMap<>();
        // Writes an empty rule set, so this account starts again on defaults.
        rulesSave();
    }

    private static Path file(String folder, UUID owner) {
        // Every per-account file is <config>/dalretor/<folder>/<uuid>.json.
        return FabricLoader.getInstance().getConfigDir().resolve("dalretor").resolve(folder).resolve(owner + ".json");
    }
}
