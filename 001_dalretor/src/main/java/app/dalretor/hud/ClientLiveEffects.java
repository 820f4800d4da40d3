/*
 * Runs the alert toast on the client. alert() and preview() feed a bounded backlog. tick() moves
 * sparks, ends the toast after its duration and shows the next alert that has not expired. show()
 * applies one alert: it fixes the text, updates the session counters, sends the overlay line,
 * plays the sound and spawns screen sparks and world particles. render() draws the sparks, the
 * toast and the counters. Every public method synchronizes on the single instance, so backlog,
 * sparks and toast state change together.
 */
package app.dalretor.hud;

import app.dalretor.ClientGui;
import app.dalretor.ClientMessages;
import app.dalretor.DalreTorClientConfig;
import app.dalretor.Entitlements;
import app.dalretor.auction.AuctionFx;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.live.LiveAppearance;
import app.dalretor.market.UiPrefs;
import app.dalretor.payments.LiveQueue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_746;

/**
 * Alert toasts for live viewer events, with the chosen sound, screen and world particles and an
 * optional action-bar line, while Live effects is on and live auction is granted. Alerts wait for
 * the current toast: at most 64 wait, for at most two minutes, and a gift may replace waiting chat.
 */
public final class ClientLiveEffects {
    public static final ClientLiveEffects INSTANCE = new ClientLiveEffects();
    private static final int BACKLOG = 64;
    private static final long BACKLOG_MS = 120_000L;

    /**
     * at is the time the alert was queued, which tick compares with BACKLOG_MS. preview marks
     * local samples, which never count.
     */
    private record Alert(LiveQueue.Event event, long at, boolean preview) {}

    private final ArrayDeque<Alert> backlog = new ArrayDeque<>();
    private final List<AuctionFx.Spark> sparks = new ArrayList<>();
    /** Displayed gift, follow and subscription quantities of this session. */
    private final Map<String, Long> counters = new TreeMap<>();
    /**
     * The alert on screen, or null when there is no toast.
     */
    private Alert showing;
    /**
     * Keeps the last toast's filled text after the toast ends. Because it stays non-empty, the
     * disabled branch of tick still clears the emote images once some alert has been shown.
     */
    private String text = "";
    private long shownAt;
    /**
     * Counts alerts that were refused on a full backlog, pushed out by a preview, or expired while
     * waiting.
     */
    private int omitted;

    private ClientLiveEffects() {}

    private static boolean enabled() {
        return DalreTorClientConfig.INSTANCE.clientLiveEffects && Entitlements.liveAuction();
    }

    /** Queues the alert of an admitted (or alert-only) event. */
    public synchronized void alert(LiveQueue.Event event) {
        if (!enabled()) return;
        // On a full backlog only a gift gets in, and only by evicting the oldest waiting chat
        // alert. Every arrival at a full backlog adds to omitted, whether the gift replaced a chat
        // or nothing was dropped.
        if (backlog.size() >= BACKLOG) {
            Alert chat = !event.kind().equals("gift") ? null
                    : backlog.stream().filter(a -> a.event().kind().equals("chat")).findFirst().orElse(null);
            omitted++;
            if (chat == null) return;
            backlog.remove(chat);
        }
        backlog.add(new Alert(event, System.currentTimeMillis(), false));
    }

    /** Shows a local sample alert next; it creates no queue entry and no counter. */
    public synchronized void preview(String kind) {
        if (!DalreTorClientConfig.INSTANCE.clientLiveEffects)
            throw new IllegalStateException("Turn Live effects on to preview an alert.");
        if (!Entitlements.liveAuction()) throw new IllegalStateException("Auction or All Access is required.");
        boolean cheer = kind.equals("cheer");
        // addFirst puts the sample next in line. It carries quantity 5, and a cheer also gets
        // value "100" with unit "bits".
        backlog.addFirst(new Alert(new LiveQueue.Event("", "twitch", kind, "Preview viewer",
                kind.equals("chat") ? "Hello from the stream chat" : "Sample " + kind, 5,
                cheer ? "100" : "", cheer ? "bits" : "", System.currentTimeMillis(), Map.of()),
                System.currentTimeMillis(), true));
        // If the preview pushed the backlog past its limit, the newest queued alert at the tail is
        // dropped.
        if (backlog.size() > BACKLOG) { backlog.removeLast(); omitted++; }
    }

    public synchronized int pendingAlerts() { return backlog.size(); }
    public synchronized int omittedAlerts() { return omitted; }

    public synchronized void tick(class_310 client) {
        if (!enabled()) {
            // Turning Live effects off (or losing the licence) discards what waits and frees the emote images.
            if (!text.isEmpty() && client != null) LiveImageCache.INSTANCE.clear(client);
            text = "";
            backlog.clear();
            sparks.clear();
            showing = null;
            return;
        }
        long now = System.currentTimeMillis();
        // Sparks expire at their own until time. Survivors move by their velocity, and vy grows by
        // 0.04 each tick as a fall.
        sparks.removeIf(s -> now > s.until);
        for (AuctionFx.Spark s : sparks) {
            s.x += s.vx;
            s.y += s.vy;
            s.vy += 0.04;
        }
        // The toast lasts liveToastDurationMs, which LiveAppearance keeps between 1000 and 30000.
        if (showing != null && now - shownAt >= LiveAppearance.number("liveToastDurationMs")) showing = null;
        // The loop counts and drops alerts that waited over two minutes until one is shown. show
        // sets showing, which ends the loop.
        while (showing == null && !backlog.isEmpty()) {
            Alert next = backlog.poll();
            if (now - next.at() > BACKLOG_MS) omitted++;
            else show(client, next, now);
        }
    }

    private void show(class_310 client, Alert alert, long now) {
        showing = alert;
        shownAt = now;
        LiveQueue.Event e = alert.event();
        text = LiveAppearance.text(e);
        // Only real gift, follow and subscribe alerts count, and each adds at least 1, so a
        // quantity-0 follow still counts once.
        if (!alert.preview() && List.of("gift", "follow", "subscribe").contains(e.kind()))
            counters.merge(e.kind(), Math.max(1, e.quantity()), Long::sum);
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        class_746 player = client == null ? null : client.field_1724;
        if (player != null && p.liveToastOverlayMessage) ClientMessages.overlay(player, class_2561.method_43470(text));
        float volume = LiveAppearance.number("liveToastVolume") / 100f;
        // Selector 4 is silence. It is forced when there is no player or the volume is 0. Sound 0
        // layers three sounds at reduced volumes.
        switch (player == null || volume <= 0 ? 4 : LiveAppearance.number("liveToastSound")) {
            case 0 -> {
                play(player, class_3417.field_14627, 0.55f * volume, 1.35f);
                play(player, class_3417.field_26980, 0.4f * volume, 1.55f);
                play(player, class_3417.field_43154, 0.22f * volume, 1.7f);
            }
            case 1 -> play(player, class_3417.field_26980, volume, 1.2f);
            case 2 -> play(player, class_3417.field_15197, volume, 1.2f);
            case 3 -> play(player, class_3417.field_14709, volume, 1f);
            default -> {}
        }
        int count = LiveAppearance.number("liveToastParticles");
        // Screen sparks need the motion preference on and a particle count above 0.
        if (!p.liveToastMotion || count == 0 || client == null) return;
        int[] box = box(client);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int i = 0; i < count; i++) {
            double angle = random.nextDouble() * Math.PI * 2, speed = 0.6 + random.nextDouble() * 2;
            // Each spark starts at a random x along the toast's bottom edge. It gets a random
            // direction at speed 0.6–2.6 with an extra -0.8 upward push, lives 700–1399 ms, is 2
            // px and uses the accent colour.
            sparks.add(new AuctionFx.Spark(box[0] + random.nextDouble() * box[2], box[1] + box[3],
                    Math.cos(angle) * speed, Math.sin(angle) * speed - 0.8, 0xFF000000 | UiPrefs.INSTANCE.effectsAccent,
                    now + 700 + random.nextInt(700), 2));
        }
        if (player == null || client.field_1687 == null) return;
        // World particles are capped at 16 and spawn around the player's head height.
        for (int i = 0; i < Math.min(16, count); i++) {
            client.field_1687.method_8406(class_2398.field_11207, player.method_23317() + random.nextDouble() - 0.5,
                    player.method_23318() + 1.3 + random.nextDouble() * 0.4, player.method_23321() + random.nextDouble() - 0.5,
                    0, 0.06, 0);
        }
    }

    private static void play(class_746 player, class_3414 sound, float volume, float pitch) {
        // A sound that fails to play is ignored, so the alert still shows.
        try { player.method_5783(sound, volume, pitch); } catch (RuntimeException ignored) {}
    }

    /** x, y, width and height of the toast: centre top by default, kept on screen. */
    private int[] box(class_310 client) {
        int sw = client.method_22683().method_4486(), sh = client.method_22683().method_4502();
        // The toast is never wider than the screen minus 8.
        int w = Math.min(LiveAppearance.number("liveToastWidth"), sw - 8);
        // 45 px leaves room for the session counter row at y+33; without that row the toast is 34
        // px.
        int h = AuctionPrefs.INSTANCE.liveToastCounters ? 45 : 34;
        UiPrefs u = UiPrefs.INSTANCE;
        // A negative stored x centres the toast: for example, sw=400 and w=300 give x=50.
        // Math.max(0, …) keeps the clamp bounds ordered when the screen is narrower than the
        // toast.
        int x = u.effectsX < 0 ? (sw - w) / 2 : Math.clamp(u.effectsX, 0, Math.max(0, sw - w));
        // A negative stored y places the toast 6 px from the top.
        int y = u.effectsY < 0 ? 6 : Math.clamp(u.effectsY, 0, Math.max(0, sh - h));
        return new int[] {x, y, w, h};
    }

    public synchronized void render(class_310 client, class_332 g) {
        // Sparks keep moving in tick while the HUD is hidden; they are just not drawn.
        if (client == null || ClientGui.hudHidden(client)) return;
        for (AuctionFx.Spark s : sparks)
            g.method_25294((int) s.x, (int) s.y, (int) s.x + s.size, (int) s.y + s.size, s.color);
        if (showing == null) return;
        int[] box = box(client);
        int x = box[0], y = box[1], w = box[2];
        LiveQueue.Event e = showing.event();
        int accent = 0xFF000000 | UiPrefs.INSTANCE.effectsAccent;
        // The background alpha comes from the opacity percentage. For example, 50 gives 50 × 255 /
        // 100 = 127 in the top byte.
        g.method_25294(x, y, x + w, y + box[3], LiveAppearance.number("liveToastOpacity") * 255 / 100 << 24 | 0x161018);
        g.method_25294(x, y, x + w, y + 2, accent);
        int tx = x + 6;
        // The title moves right by 13 px when a platform icon was drawn.
        if (LiveTextRenderer.platform(g, e.platform(), tx, y + 6)) tx += 13;
        String title = (showing.preview() ? "PREVIEW · " : "") + e.kind().toUpperCase(Locale.ROOT) + " · " + e.user();
        // The title is trimmed to the width left between tx and the right padding of 6 px.
        g.method_51433(client.field_1772, client.field_1772.method_27523(title, x + w - 6 - tx), tx, y + 7, accent, false);
        LiveTextRenderer.text(client, g, text, e, x + 6, y + 21, w - 12,
                0xFF000000 | LiveAppearance.number("liveToastTextColor"));
        // This row is drawn only when liveToastCounters is on, which is also what makes box() 45
        // px tall.
        if (AuctionPrefs.INSTANCE.liveToastCounters)
            g.method_51433(client.field_1772, client.field_1772.method_27523("Session · " + counters.getOrDefault("gift", 0L)
                    + " gifts · " + counters.getOrDefault("follow", 0L) + " follows · "
                    + counters.getOrDefault("subscribe", 0L) + " subs", w - 12), x + 6, y + 33, 0xFFBBBBCC, false);
    }
}
