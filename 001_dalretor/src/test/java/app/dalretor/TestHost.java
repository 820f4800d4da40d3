/*
 * Gathers the steps the mod's tests share on a StandInHost: preparing the config folder and
 * client.json, setting licence flags and the game session by reflection, reading and clicking the
 * drawn frame, and polling for conditions. Every polling helper ends in the private await loop,
 * which sleeps 50 ms between looks and asserts at the end, so a timeout fails with the caller's
 * message instead of hanging. pair runs a full device pairing through the Wait the test supplies.
 * The reflective setters change live singletons, so their effect carries over into later tests.
 */
package app.dalretor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.account.AccountConnection;
import app.dalretor.account.AccountRuntime;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_476;

import standin.host.StandInHost;
import standin.site.SiteStandIn;

/** What the tests do the same way on the stand-in host, kept once here. */
public final class TestHost {
    private TestHost() {
    }

    /** Deletes the config folder with all in it, so the test starts with no saved file. */
    public static void wipe(Path config) throws IOException {
        // Files.walk yields a folder before its contents, so reverse order deletes children before
        // their parent, since Files.delete refuses a non-empty directory. A folder that does not
        // exist is left alone, so a first run passes.
        if (Files.exists(config)) try (Stream<Path> files = Files.walk(config)) {
            for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /** Writes the mod's dalretor/client.json in the config folder. */
    public static void clientJson(Path config, String json) throws IOException {
        // createDirectories does nothing when the folder is already there, so repeated calls are
        // fine; writeString replaces any earlier file.
        Files.createDirectories(config.resolve("dalretor"));
        Files.writeString(config.resolve("dalretor/client.json"), json);
    }

    /** Writes a dalretor/client.json that points the mod at the site stand-in. */
    public static void siteConfig(Path config, String siteUrl) throws IOException {
        // The URL is spliced into the JSON text without escaping; the tests pass the value of
        // SiteStandIn.baseUrl.
        clientJson(config, "{\"siteUrl\": \"" + siteUrl + "\"}");
    }

    /** Puts the state a licence granting (or withdrawing) these features would give, from the test itself. */
    public static void features(boolean granted, String... names) throws ReflectiveOperationException {
        // Each name must be a declared boolean field of Entitlements: an unknown name throws
        // NoSuchFieldException, and setBoolean fails on another field type. The value stays on the
        // shared INSTANCE until a later call changes it.
        for (String name : names) {
            Field field = Entitlements.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(Entitlements.INSTANCE, granted);
        }
    }

    /** Puts an offline session of the named player in the game, as a restart with another account would. */
    public static void signIn(StandInHost host, String name) throws ReflectiveOperationException {
        // The session field of host.client() is replaced directly, and no tick is run here;
        // callers tick when the mod has to notice the change before they look.
        Field session = class_310.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(host.client(), class_310.offlineSession(name));
    }

    /** The frame's text, a line for each piece drawn, as a failed assertion shows it. */
    public static String screen(StandInHost host) {
        return String.join("\n", host.frameText());
    }

    /** Every piece the frame draws with exactly this text. */
    public static List<class_332.Drawn> drawn(StandInHost host, String text) {
        // Exact, case-sensitive match on the whole text; gives an empty list when nothing matches.
        return host.frame().stream().filter(d -> d.text().equals(text)).toList();
    }

    /** The first piece the frame draws with exactly this text. */
    public static class_332.Drawn first(StandInHost host, String text) {
        // The AssertionError carries the whole frame, so a missing label shows what was drawn in
        // its place.
        return drawn(host, text).stream().findFirst().orElseThrow(() -> new AssertionError(text + " not in " + screen(host)));
    }

    /** Clicks the first piece drawn with this text, the offset right of and below its corner. */
    public static void click(StandInHost host, String text, int offset) {
        class_332.Drawn drawn = first(host, text);
        // The offset moves the click inside the piece rather than onto its corner; the tests pass
        // 1 or 2.
        host.click(drawn.x() + offset, drawn.y() + offset);
    }

    /** The server opens a menu; the indexer reads it on the next tick, once its scan pause (0.4 s, or 0.5 s for order bids) is over. */
    public static class_476 menu(StandInHost host, String title, class_1799... stacks) throws InterruptedException {
        class_476 screen = host.openContainer(title, 6, stacks);
        // 520 ms outlasts the longer 0.5 s pause, so the single tick that follows is the one that
        // reads the menu.
        Thread.sleep(520);
        host.tick(1);
        return screen;
    }

    /** Looks for the condition every 50 ms, 200 times at most, then asserts it. */
    public static void await(BooleanSupplier done, Supplier<String> message) throws InterruptedException {
        // Nothing runs between looks, so the condition must come true without game ticks; 200
        // tries is about 10 s of sleeping.
        await(200, () -> { }, done, message);
    }

    /** Looks for the condition every 50 ms, ticking the game before each look, the given times at most, then asserts it. */
    public static void awaitTicking(StandInHost host, int tries, BooleanSupplier done, Supplier<String> message) throws InterruptedException {
        await(tries, () -> host.tick(1), done, message);
    }

    /** A test's own wait for a condition, with its bounds, ticking the game or not. */
    public interface Wait {
        void until(BooleanSupplier done) throws InterruptedException;
    }

    /** Pairs the signed-in account with the site stand-in: a code, approved on the site, then the device credential. */
    public static void pair(StandInHost host, SiteStandIn site, Wait await) throws InterruptedException {
        // The connection is read once, before connect, and both waits poll that object.
        AccountConnection connection = AccountRuntime.INSTANCE.connection();
        AccountRuntime.INSTANCE.connect(host.client());
        // A blank user code means none has been issued yet.
        await.until(() -> !connection.status().userCode().isBlank());
        // approve returns whether the site accepted the code; false fails here, before the second
        // wait.
        assertTrue(site.account.approve(connection.status().userCode()));
        await.until(() -> connection.profile() != null);
    }

    /**
     * Looks before the first sleep, so a condition already met returns at once with no tick. The
     * last assert reads done again, so a condition met by the last run of between still passes.
     * Example: 200 tries means at most 200 sleeps of 50 ms, about 10 s.
     */
    private static void await(int tries, Runnable between, BooleanSupplier done, Supplier<String> message) throws InterruptedException {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            between.run();
        }
        assertTrue(done.getAsBoolean(), message);
    }
}
