package app.dalretor.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.StandInHost;
import standin.site.SiteStandIn;

/** Issue 7: the account connection pairs through the site stand-in and is restored for its account on client ticks. */
class AccountConnectionTest {
    static SiteStandIn site;
    static StandInHost host;
    static Path config = Path.of("target", "config", "AccountConnectionTest");

    @BeforeAll
    static void start() throws Exception {
        site = SiteStandIn.start(0);
        Files.createDirectories(config.resolve("dalretor"));
        Files.writeString(config.resolve("dalretor/client.json"), "{\"siteUrl\": \"" + site.baseUrl() + "\"}");
        host = StandInHost.start(config);
    }

    static AccountConnection connection() {
        return AccountRuntime.INSTANCE.connection();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean(), () -> connection().status().toString());
    }

    /** Signs the game in as another player, as a restart with another account would. */
    static void signIn(String name) throws Exception {
        Field session = class_310.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(host.client(), class_310.offlineSession(name));
        host.tick(1);
    }

    static String pair() throws Exception {
        AccountRuntime.INSTANCE.connect(host.client());
        await(() -> !connection().status().userCode().isBlank());
        return connection().status().userCode();
    }

    @Test
    void pairsAfterApprovalAndIsRestoredForItsAccountOnly() throws Exception {
        signIn("Steve");
        UUID steve = host.client().method_1548().method_44717();
        assertEquals("Not connected", connection().status().phase());
        String code = pair();
        assertEquals("Waiting for approval", connection().status().phase());
        assertEquals(steve, host.sessionJoins().getLast().profileId());
        assertTrue(site.account.approve(code));
        await(() -> connection().status().phase().equals("Connected"));
        assertEquals(steve, connection().profile());

        signIn("Alex");
        assertEquals("Not connected", connection().status().phase());
        assertNull(connection().profile());
        signIn("Steve");
        await(() -> connection().status().phase().equals("Connected"));
        assertEquals(steve, connection().profile());

        connection().disconnect();
        assertFalse(Files.exists(config.resolve("dalretor/account-devices/" + steve + ".json")));
        assertEquals("Not connected", connection().status().phase());
    }

    @Test
    void anUnapprovedCodeExpiresAndACancelledOneIsDropped() throws Exception {
        signIn("Expiring");
        site.account.codeLifetimeMs = 1500;
        String code = pair();
        await(() -> connection().status().detail().contains("expired"));
        assertEquals("", connection().status().userCode());
        assertFalse(site.account.approve(code));
        site.account.codeLifetimeMs = 60_000;
        code = pair();
        connection().cancelPairing();
        assertTrue(site.account.approve(code));
        Thread.sleep(1500);
        assertEquals("Not connected", connection().status().phase());
    }
}
