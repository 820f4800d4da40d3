/*
 * Exercises LiveRuntime through its screens, queue and dock on one StandInHost started on a wiped
 * config folder, then checks LivePolicy.Rule validation and LiveDockLayout.fit on their own. The
 * runtime and AuctionPrefs are shared singletons, so each test clears the queue and sets the prefs
 * it depends on. Signing in switches the per-account rule and queue files, which are named by the
 * player's UUID. rulesSave returns a future; tests wait on it, up to 3 s, before reading any file.
 */
package app.dalretor.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.DalreTorClientConfig;
import app.dalretor.TestHost;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.payments.LiveQueue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.host.StandInHost;

/** The live jobs through their screens, queue and HUD on the stand-in host, then the rules they rest on. */
class LiveTest {
    static final Path CONFIG = Path.of("target", "config", "LiveTest");
    static final LiveRuntime LIVE = LiveRuntime.INSTANCE;
    static StandInHost host;

    @BeforeAll
    static void start() throws Exception {
        // Wiped so files from earlier runs cannot change what loads.
        TestHost.wipe(CONFIG);
        host = StandInHost.start(CONFIG);
    }

    static LiveQueue.Event event(String id, String platform, String kind, String user, String detail,
                                 long quantity, String value, String unit) {
        // The timestamp is now and the extra map empty; the id is what the queue uses to drop
        // repeats.
        return new LiveQueue.Event(id, platform, kind, user, detail, quantity, value, unit, System.currentTimeMillis(), Map.of());
    }

    static UUID signIn(String name) throws Exception {
        TestHost.signIn(host, name);
        // The UUID returned is the one file() uses to name this player's files.
        return host.client().method_1548().method_44717();
    }

    static Path file(String folder, UUID owner) {
        // Per-account files sit at dalretor/<folder>/<uuid>.json.
        return CONFIG.resolve("dalretor").resolve(folder).resolve(owner + ".json");
    }

    static void clickText(String text) {
        TestHost.click(host, text, 2);
    }

    static boolean drawn(String start) {
        // Prefix match, unlike TestHost.drawn's exact match, because some lines go on past the
        // part the tests know.
        return host.frameText().stream().anyMatch(t -> t.startsWith(start));
    }

    @Test
    void aRuleEditedOnTheFilterScreenIsSavedForThisMinecraftAccountOnly() throws Exception {
        UUID steve = signIn("Steve");
        host.open(new LiveFilterScreen(null));
        // This row turns off queueing for twitch follow events.
        clickText("Add to waiting queue");
        assertFalse(LIVE.rule("twitch", "follow").queue());
        // The save runs asynchronously; waiting on its future makes sure the file read below holds
        // the change.
        LIVE.rulesSave().get(3, TimeUnit.SECONDS);
        assertTrue(Files.readString(file("live-rules-v1", steve)).contains("\"queue\":false"));

        // Alex has no saved rules and gets the default, queue on, and the screen shows the
        // account-changed notice.
        signIn("Alex");
        assertTrue(LIVE.rule("twitch", "follow").queue());
        assertTrue(drawn("Minecraft account changed"), () -> host.frameText().toString());
        signIn("Steve");
        assertFalse(LIVE.rule("twitch", "follow").queue());
    }

    @Test
    void anAppearanceValueAndATemplateAreSetAndOutOfRangeOnesRefused() throws Exception {
        host.open(new LiveAppearanceScreen(null));
        clickText("Alert duration");
        host.type("8000");
        // Enter commits the value, and it is written to auction-prefs.json straight away.
        host.key(GLFW.GLFW_KEY_ENTER);
        assertEquals(8000, AuctionPrefs.INSTANCE.liveToastDurationMs);
        assertTrue(Files.readString(CONFIG.resolve("dalretor/auction-prefs.json")).contains("8000"));

        clickText("Alert opacity");
        host.type("150");
        // 150 is outside 0 to 100: the message is shown and the opacity stays at 85.
        host.key(GLFW.GLFW_KEY_ENTER);
        assertTrue(drawn("Enter a whole value from 0 to 100."), () -> host.frameText().toString());
        assertEquals(85, AuctionPrefs.INSTANCE.liveToastOpacity);
        host.key(GLFW.GLFW_KEY_ESCAPE);

        // Scrolls the list down so the lower rows can be clicked.
        host.scroll(480, 270, -40);
        clickText("Gift text");
        host.type("{user} gave {quantity} {detail}");
        host.key(GLFW.GLFW_KEY_ENTER);
        assertEquals("{user} gave {quantity} {detail}", AuctionPrefs.INSTANCE.liveGiftTemplate);
        // Placeholders are filled from the event in one pass, so the {user} inside the detail
        // "Rose {user}" stays as it is.
        assertEquals("ann gave 3 Rose {user}", LiveAppearance.text(event("", "tiktok", "gift", "ann", "Rose {user}", 3, "", "")));
        clickText("Chat text");
        // 257 characters, one over the limit, are refused and the chat template stays empty.
        host.type("x".repeat(257));
        host.key(GLFW.GLFW_KEY_ENTER);
        assertTrue(drawn("Templates are at most 256 characters."));
        assertEquals("", AuctionPrefs.INSTANCE.liveChatTemplate);
    }

    @Test
    void eventsAreQueuedAdmittedInPriorityOrderSkippedClearedAndChatKeptOnlyAsSet() throws Exception {
        UUID steve = signIn("Steve");
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        // These prefs stay set on the shared singleton for later tests.
        p.giftsFirst = true;
        p.queueChat = true;
        p.persistLiveChat = false;
        LIVE.clear();
        LIVE.receive(event("k1", "kick", "follow", "ann", "", 1, "", ""));
        LIVE.receive(event("k2", "kick", "gift", "bob", "Rose", 1, "", ""));
        LIVE.receive(event("k3", "kick", "chat", "cat", "hello", 1, "", ""));
        // The repeated id k1 is not queued again, so three events remain.
        LIVE.receive(event("k1", "kick", "follow", "ann", "", 1, "", ""));
        host.tick(1);
        assertEquals(3, LIVE.size());
        // With giftsFirst the gift from bob is admitted ahead of ann's follow; with it off, ann's
        // follow comes next.
        assertEquals("bob", LIVE.admit().user());
        p.giftsFirst = false;
        assertEquals("ann", LIVE.admit().user());
        // admit also makes the admitted event the current one.
        assertEquals("ann", LIVE.current().user());

        Path saved = file("live-queue-v1", steve);
        // chatRetentionChanged is called after each pref change so the saved queue is rewritten;
        // with persistLiveChat off the chat text stays out of the file.
        LIVE.chatRetentionChanged();
        LIVE.rulesSave().get(3, TimeUnit.SECONDS);
        assertFalse(Files.readString(saved).contains("hello"));
        p.persistLiveChat = true;
        LIVE.chatRetentionChanged();
        LIVE.rulesSave().get(3, TimeUnit.SECONDS);
        assertTrue(Files.readString(saved).contains("hello"));
        // Turning queueChat off also drops the waiting chat event, the last one left, so the queue
        // is empty.
        p.queueChat = false;
        LIVE.chatRetentionChanged();
        LIVE.rulesSave().get(3, TimeUnit.SECONDS);
        assertEquals(0, LIVE.size());
        assertFalse(Files.readString(saved).contains("hello"));

        LIVE.receive(event("k4", "kick", "subscribe", "dan", "", 1, "", ""));
        LIVE.receive(event("k5", "kick", "follow", "eve", "", 1, "", ""));
        host.tick(1);
        // Skipping dan's subscribe leaves eve first.
        LIVE.skip(LIVE.waiting().getFirst().event());
        assertEquals("eve", LIVE.waiting().getFirst().event().user());
        LIVE.clear();
        // k5 was received before the clear; receiving it again still adds nothing.
        LIVE.receive(event("k5", "kick", "follow", "eve", "", 1, "", ""));
        host.tick(1);
        assertEquals(0, LIVE.size());
    }

    @Test
    void aPreviewToastIsDrawnOnlyWithLiveEffectsAndTheLicence() throws Exception {
        TestHost.features(false, "liveAuction");
        host.tick(1); // without the licence, alerts of earlier tests are dropped
        DalreTorClientConfig.INSTANCE.clientLiveEffects = true;
        host.open(new LiveAppearanceScreen(null));
        host.frame();
        host.scroll(480, 270, -40);
        clickText("Preview alert");
        // Without the feature the preview shows the licence message instead of a toast.
        assertTrue(drawn("Auction or All Access is required."), () -> host.frameText().toString());

        TestHost.features(true, "liveAuction");
        clickText("Preview alert");
        // The tick brings the preview toast into the next frame and plays its sound.
        host.tick(1);
        assertTrue(drawn("PREVIEW · GIFT · Preview viewer"), () -> host.frameText().toString());
        assertFalse(host.soundsPlayed().isEmpty());
    }

    @Test
    void theDockShowsTheWaitingQueueOnlyWithTheLicence() throws Exception {
        signIn("Steve");
        host.open(null);
        // With auto-advance off the event stays waiting until admit is called.
        AuctionPrefs.INSTANCE.autoAdvanceLiveEvents = false;
        AuctionPrefs.INSTANCE.showLiveDock = true;
        TestHost.features(false, "liveAuction");
        LIVE.clear();
        LIVE.receive(event("d1", "youtube", "subscribe", "zed", "", 1, "", ""));
        host.tick(1);
        // Without liveAuction no part of the dock is drawn, even with an event waiting.
        assertFalse(drawn("Stream events"));

        TestHost.features(true, "liveAuction");
        // Granting the feature is enough for the dock to show its count, with no tick between.
        assertTrue(drawn("Stream events · 1 waiting"), () -> host.frameText().toString());
        LIVE.admit();
        // After admit the dock shows the current event.
        assertTrue(drawn("zed · subscribe"), () -> host.frameText().toString());
    }

    @Test
    void admissionAppliesQuantityValueAndKeywordFiltersAndBothCooldowns() throws Exception {
        signIn("Steve");
        LIVE.clear();
        LIVE.setRule("tiktok", "gift", new LivePolicy.Rule(true, true, 5, Map.of("diamonds", "10"), false, 0, List.of("rose"), 0));
        // Only t3 passes: t1 has quantity 4, below 5; t2 a value of 9.5, below 10; t4 a unit with
        // no threshold; t5 no rose in its detail. t3 passes with rose inside a longer detail.
        LIVE.receive(event("t1", "tiktok", "gift", "a", "Rose", 4, "10", "diamonds"));
        LIVE.receive(event("t2", "tiktok", "gift", "a", "Rose", 5, "9.5", "diamonds"));
        LIVE.receive(event("t3", "tiktok", "gift", "a", "Red rose", 5, "10", "diamonds"));
        LIVE.receive(event("t4", "tiktok", "gift", "a", "Rose", 5, "10", "USD"));
        LIVE.receive(event("t5", "tiktok", "gift", "a", "Lion", 5, "10", "diamonds"));
        // Shares: 30 s per viewer only; likes: also 10 s across viewers.
        LIVE.receive(event("s1", "tiktok", "share", "ann", "", 1, "", ""));
        LIVE.receive(event("s2", "tiktok", "share", "bob", "", 1, "", ""));
        // ann and bob pass the per-viewer share cooldown, and ANN is refused as the same viewer as
        // ann; of the likes, bob's is refused by the cooldown across viewers.
        LIVE.receive(event("s3", "tiktok", "share", "ANN", "", 1, "", ""));
        LIVE.receive(event("l1", "tiktok", "like", "ann", "", 1, "", ""));
        LIVE.receive(event("l2", "tiktok", "like", "bob", "", 1, "", ""));
        host.tick(1);
        assertEquals(List.of("t3", "s1", "s2", "l1"), LIVE.waiting().stream().map(e -> e.event().id()).toList());

        // The constructor refuses 0 as the third argument, a value with seven decimals, 3601 as
        // the sixth argument and a 65-character keyword.
        assertThrows(IllegalArgumentException.class, () -> new LivePolicy.Rule(true, true, 0, Map.of(), true, 0, List.of(), 0));
        assertThrows(IllegalArgumentException.class, () -> new LivePolicy.Rule(true, true, 1, Map.of("USD", "1.1234567"), true, 0, List.of(), 0));
        assertThrows(IllegalArgumentException.class, () -> new LivePolicy.Rule(true, true, 1, Map.of(), true, 3601, List.of(), 0));
        assertThrows(IllegalArgumentException.class, () -> new LivePolicy.Rule(true, true, 1, Map.of(), true, 0, List.of("x".repeat(65)), 0));
    }

    @Test
    void anUnreadableRulesFileIsKeptAndRecoveredToDefaults() throws Exception {
        // The UUID comes from an offline session for Bea, so the broken file is in place before
        // her rules load.
        UUID bea = class_310.offlineSession("Bea").method_44717();
        Path rules = file("live-rules-v1", bea);
        Files.createDirectories(rules.getParent());
        Files.writeString(rules, "{not json");
        signIn("Bea");
        assertTrue(LIVE.rulesNeedRecovery());
        // While recovery is pending, rule edits are refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> LIVE.setRule("kick", "chat", LivePolicy.Rule.defaults("gift")));

        host.open(new LiveFilterScreen(null));
        clickText("Recover unreadable / unsaved rules");
        assertFalse(LIVE.rulesNeedRecovery());
        LIVE.rulesSave().get(3, TimeUnit.SECONDS);
        // Recovery saves an empty rule set and keeps the unreadable file under a name starting
        // with the UUID and .unreadable-.
        assertEquals("{\"version\":1,\"rules\":{}}", Files.readString(rules));
        try (Stream<Path> kept = Files.list(rules.getParent())) {
            assertTrue(kept.anyMatch(f -> f.getFileName().toString().startsWith(bea + ".unreadable-")));
        }
        // Back to Steve so later tests do not run as Bea.
        signIn("Steve");
    }

    @Test
    void theDockStartsTopRightAndIsScaledAndKeptInsideTheScreen() {
        // With -1, -1 the 180-wide box goes to x 136 = 320 − 180 − 4 and y 4, at scale 1, with a
        // height of 52.
        assertEquals(new LiveDockLayout.Box(136, 4, 1f, 180, 52), LiveDockLayout.fit(320, 240, 180, 100, -1, -1));
        // A saved position past the edge is pulled back so the whole dock shows.
        assertEquals(new LiveDockLayout.Box(140, 188, 1f, 180, 52), LiveDockLayout.fit(320, 240, 180, 100, 900, 900));
        // Too large for a small screen: scaled down to fit, margins kept.
        LiveDockLayout.Box small = LiveDockLayout.fit(100, 200, 180, 200, 0, 0);
        // On a 100-wide screen the scale is 92/180, so the 180-wide dock takes 92 px, at x 0.
        assertEquals(92f / 180, small.scale(), 1e-6);
        assertEquals(0, small.x());
    }
}
