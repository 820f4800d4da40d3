/*
 * Plays sounds, drives a timed border flash and spawns on-screen sparks and in-world particles in
 * response to auction events (bid, countdown, win, no winner). Each event handler calls `soft` for
 * sounds and `flashBorder` to set a deadline and colour. When the auction-effects preference is
 * on, it also calls `burstScreen` and `worldBurst`. The border state and the spark list are shared
 * with whatever draws them: it reads `borderFlashing`/`borderFlashStrength` and iterates
 * `sparks()`, and it must call `tickSparks` regularly to move and expire sparks. `resetRound`
 * should run between rounds so the countdown and win effects can fire again.
 */
package app.dalretor.auction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_2398;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_638;
import net.minecraft.class_746;

/** Sounds, border flashes and spark bursts for auction events. */
public final class AuctionFx {
    /**
     * Single shared instance; the constructor is private, so all event state lives here.
     */
    public static final AuctionFx INSTANCE = new AuctionFx();

    /**
     * Live list handed out by `sparks()`: bursts append to it and `tickSparks` moves and removes
     * entries, so a reader sees the current particles directly.
     */
    private final List<Spark> sparks = new ArrayList<>();
    /**
     * Absolute wall-clock time in milliseconds when the flash ends; 0 means no flash.
     */
    private long borderFlashUntil;
    private int borderFlashColor;
    /**
     * Last whole second announced by `onTimerTick`; -1 makes the first tick of a round always
     * count as new.
     */
    private int lastTimerSec = -1;
    /**
     * Latches after the first `onWin` so repeated win notifications in one round play once.
     */
    private boolean winBurstDone;

    private AuctionFx() {}

    /**
     * Clears the per-round latches so the next countdown and win are announced afresh.
     */
    public void resetRound() { lastTimerSec = -1; winBurstDone = false; borderFlashUntil = 0; }

    public void onBid(String player, double amount, int accent) {
        class_310 client = class_310.method_1551();
        soft(client, class_3417.field_14627, 0.55f, 1.35f);
        soft(client, class_3417.field_26980, 0.4f, 1.55f);
        soft(client, class_3417.field_43154, 0.22f, 1.7f);
        flashBorder(accent, 650);
        if (AuctionPrefs.INSTANCE.auctionEffects) {
            burstScreen(client, accent, 18);
            worldBurst(client, "spark");
        }
    }

    public void onTimerTick(long remainingMs, int accent) {
        if (remainingMs <= 0) return;
        // Rounds up to whole seconds, so 4001 ms counts as 5 and exactly 4000 ms as 4; the
        // countdown shows 5 until the last millisecond of that second.
        int sec = (int) ((remainingMs + 999) / 1000);
        // Ticks arrive more often than once a second, so effects fire only when the rounded second
        // changes.
        if (sec == lastTimerSec) return;
        lastTimerSec = sec;
        class_310 client = class_310.method_1551();
        if (sec == 10) {
            soft(client, class_3417.field_14627, 0.35f, 0.85f);
            soft(client, class_3417.field_26980, 0.22f, 1.3f);
            flashBorder(accent, 400);
        } else if (sec <= 5 && sec >= 1) {
            // Pitch rises as time runs out: 5 s gives 1.1, 3 s gives 1.34 and 1 s gives 1.58.
            float pitch = 1.1f + (5 - sec) * 0.12f;
            soft(client, class_3417.field_14627, 0.42f, pitch);
            soft(client, class_3417.field_26941, 0.28f, pitch);
            // The last three seconds switch the flash to a fixed red and add a small red spark
            // burst.
            flashBorder(sec <= 3 ? 0xFFFF5555 : accent, 350);
            if (sec <= 3 && AuctionPrefs.INSTANCE.auctionEffects) burstScreen(client, 0xFFFF5555, 10);
        }
    }

    public void onWin(String winner, double amount, int accent) {
        // Checked before any effect so a duplicate win event within the round is silent.
        if (winBurstDone) return;
        winBurstDone = true;
        class_310 client = class_310.method_1551();
        soft(client, class_3417.field_14709, 0.55f, 1.05f);
        soft(client, class_3417.field_26980, 0.5f, 1.25f);
        soft(client, class_3417.field_14627, 0.4f, 0.9f);
        soft(client, class_3417.field_43154, 0.35f, 0.95f);
        flashBorder(accent, 2800);
        if (AuctionPrefs.INSTANCE.auctionEffects) {
            burstScreen(client, accent, 42);
            burstScreen(client, 0xFFFFD76A, 24);
            worldBurst(client, "win");
        }
    }

    public void onNoWinner(int accent) {
        class_310 client = class_310.method_1551();
        soft(client, class_3417.field_14627, 0.28f, 0.65f);
        flashBorder(0xFF888899, 800);
    }

    public void flashBorder(int color, long ms) {
        borderFlashUntil = System.currentTimeMillis() + ms;
        borderFlashColor = color;
    }

    public boolean borderFlashing() { return System.currentTimeMillis() < borderFlashUntil; }
    public int borderFlashColor() { return borderFlashColor; }
    /**
     * Strength stays at 1 until the final 500 ms and then fades linearly; with 250 ms left it is
     * 0.5.
     */
    public float borderFlashStrength() {
        long left = borderFlashUntil - System.currentTimeMillis();
        if (left <= 0) return 0f;
        return Math.min(1f, left / 500f);
    }

    public List<Spark> sparks() { return sparks; }

    public void tickSparks() {
        long now = System.currentTimeMillis();
        Iterator<Spark> it = sparks.iterator();
        while (it.hasNext()) {
            Spark s = it.next();
            // Expired sparks are dropped through the iterator, which is required to remove while
            // iterating.
            if (now > s.until) { it.remove(); continue; }
            s.x += s.vx;
            s.y += s.vy;
            // Each call adds downward pull and damps horizontal speed by 2%, so motion speed
            // depends on how often this is called.
            s.vy += 0.04;
            s.vx *= 0.98;
        }
    }

    private void burstScreen(class_310 client, int color, int n) {
        if (client == null) return;
        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();
        double cx = sw / 2.0, cy = sh / 2.0;
        int hx = AuctionPrefs.INSTANCE.hudX, hy = AuctionPrefs.INSTANCE.hudY;
        // The burst centres on a point offset (86, 50) from the stored HUD position when both
        // coordinates are non-negative; otherwise it uses the screen centre.
        if (hx >= 0 && hy >= 0) { cx = hx + 86; cy = hy + 50; } else { cx = sw / 2.0; cy = sh / 2.0; }
        long now = System.currentTimeMillis();
        for (int i = 0; i < n; i++) {
            double ang = ThreadLocalRandom.current().nextDouble() * Math.PI * 2;
            // Speed 0.6–2.8 in a random direction, with 0.8 subtracted from vy so bursts lean
            // upward. Start points are jittered ±20 horizontally and ±10 vertically, lifetime is
            // 700–1599 ms and size is 2–4.
            double sp = 0.6 + ThreadLocalRandom.current().nextDouble() * 2.2;
            sparks.add(new Spark(cx + (ThreadLocalRandom.current().nextDouble() - 0.5) * 40,
                    cy + (ThreadLocalRandom.current().nextDouble() - 0.5) * 20,
                    Math.cos(ang) * sp, Math.sin(ang) * sp - 0.8, color,
                    now + 700 + ThreadLocalRandom.current().nextInt(900), 2 + ThreadLocalRandom.current().nextInt(3)));
        }
    }

    private void worldBurst(class_310 client, String style) {
        // Needs a client, its player and its level; without any of them, no world particles are
        // spawned.
        if (client == null || client.field_1724 == null || client.field_1687 == null) return;
        try {
            class_746 p = client.field_1724;
            // Particles originate 1.3 above the player's position.
            double x = p.method_23317(), y = p.method_23318() + 1.3, z = p.method_23321();
            class_638 lvl = client.field_1687;
            if ("win".equals(style)) {
                // The win style spawns 28 particles of one type spread ±0.7 around the player with
                // a slight upward drift, then 10 of a second type. Any other style spawns only 12
                // of that second type.
                for (int i = 0; i < 28; i++) {
                    lvl.method_8406(class_2398.field_11248,
                            x + (ThreadLocalRandom.current().nextDouble() - 0.5) * 1.4,
                            y + ThreadLocalRandom.current().nextDouble() * 0.8,
                            z + (ThreadLocalRandom.current().nextDouble() - 0.5) * 1.4,
                            (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.1, 0.08,
                            (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.1);
                }
                for (int i = 0; i < 10; i++) {
                    lvl.method_8406(class_2398.field_11207,
                            x + (ThreadLocalRandom.current().nextDouble() - 0.5), y,
                            z + (ThreadLocalRandom.current().nextDouble() - 0.5), 0, 0.1, 0);
                }
            } else {
                for (int i = 0; i < 12; i++) {
                    lvl.method_8406(class_2398.field_11207,
                            x + (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.8,
                            y + ThreadLocalRandom.current().nextDouble() * 0.4,
                            z + (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.8,
                            (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.05, 0.06,
                            (ThreadLocalRandom.current().nextDouble() - 0.5) * 0.05);
                }
            }
        } catch (Exception e) { }
    }

    private static void soft(class_310 client, class_3414 event, float vol, float pitch) {
        if (client == null || client.field_1724 == null || event == null) return;
        // The sound preference gates every sound played through this helper.
        if (!AuctionPrefs.INSTANCE.auctionSounds) return;
        try { client.field_1724.method_5783(event, vol, pitch); } catch (Exception ignored) {}
    }

    /**
     * Mutable screen-space particle: position, per-tick velocity, ARGB colour, expiry time in
     * wall-clock milliseconds, and size.
     */
    public static final class Spark {
        public double x, y, vx, vy;
        public int color;
        public long until;
        public int size;
        public Spark(double x, double y, double vx, double vy, int color, long until, int size) {
            this.x = x; this.y = y; this.vx = vx; this.vy = vy;
            this.color = color; this.until = until; this.size = size;
        }
    }
}
