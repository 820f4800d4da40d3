/*
 * Checks the licence flow in one run against a site server that refuses every key. A key saved by
 * a previous run is read and checked at start; a newly set key is trimmed, saved and refused; and
 * once the server is closed, a check yields "No answer". After each check both paid features must
 * be off even though the test forced them on first, and the key itself is never dropped.
 */
package app.dalretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import standin.host.StandInHost;
import standin.site.SiteStandIn;

/** The licence key is kept and checked again at start; the licence service refuses, and no answer is a refusal too. */
class EntitlementsTest {
    /**
     * Passes the licence status as the failure message, so a timeout shows the last status
     * reached.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        TestHost.await(done, Entitlements.INSTANCE::status);
    }

    @Test
    void aStoredKeyIsCheckedAtStartAndRefusalOrNoAnswerLeavesEveryFeatureUnavailable() throws Exception {
        // Port 0 lets the server pick a free port, which siteConfig then writes into the
        // configuration.
        SiteStandIn site = SiteStandIn.start(0);
        Path config = Path.of("target", "config", "EntitlementsTest");
        TestHost.siteConfig(config, site.baseUrl());
        // The key is written before the host starts, so it can only reach the licence through the
        // start-up read.
        Files.writeString(config.resolve("dalretor/license-key.txt"), "KEPT-FROM-LAST-RUN");
        StandInHost.start(config);

        Entitlements licence = Entitlements.INSTANCE;
        assertEquals("KEPT-FROM-LAST-RUN", licence.licenseKey());
        // The check runs in the background, so the status is polled rather than read at once.
        await(() -> licence.status().startsWith("Refused"));
        assertEquals("Refused: This licence key is not valid for this Minecraft account.", licence.status());

        // Features are forced on before each check, so the assertFalse below shows that the
        // refusal turned them off.
        TestHost.features(true, "placeOrder", "liveAuction");
        licence.setLicenseKey("  NEW-KEY-0001 ");
        // The saved file holds the key without the surrounding spaces.
        assertEquals("NEW-KEY-0001", Files.readString(config.resolve("dalretor/license-key.txt")));
        await(() -> licence.status().startsWith("Refused"));
        assertFalse(Entitlements.placeOrder() || Entitlements.liveAuction());
        assertEquals("None", licence.tier());

        // With the server closed the check gets no reply at all, which must count as a refusal.
        site.close();
        TestHost.features(true, "placeOrder", "liveAuction");
        licence.checkStoredKey();
        await(() -> licence.status().startsWith("No answer"));
        assertFalse(Entitlements.placeOrder() || Entitlements.liveAuction());
        assertEquals("NEW-KEY-0001", licence.licenseKey());
    }
}
