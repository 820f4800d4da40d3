/*
 * Writes payment-display-v2.json with every ranged setting out of bounds, starts the host from
 * that folder, and checks the clamped values in PaymentPreferences.INSTANCE.
 */
package app.dalretor.payments;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.host.StandInHost;

/** Out-of-range dock settings in payment-display-v2.json are brought into range at start. */
class PaymentPreferencesTest {
    @Test
    void loadingClampsEveryRangedValue() throws Exception {
        Path config = Path.of("target", "config", "PaymentPreferencesTest");
        Path file = config.resolve("dalretor/payment-display-v2.json");
        Files.createDirectories(file.getParent());
        // Anchor 9 falls to 4, animation -1 and visible 0 rise to 0 and 1, width 5000 falls to
        // 360, opacity 3 falls to 1.0, and incomingColor -1 becomes 0xFFFFFF.
        Files.writeString(file, "{\"anchor\": 9, \"animation\": -1, \"visible\": 0, \"width\": 5000, \"opacity\": 3, \"incomingColor\": -1}");
        // The file must exist before this call, because start is when the preferences are loaded.
        StandInHost.start(config);
        PaymentPreferences p = PaymentPreferences.INSTANCE;
        assertEquals(4, p.anchor);
        assertEquals(0, p.animation);
        assertEquals(1, p.visible);
        assertEquals(360, p.width);
        assertEquals(1.0, p.opacity);
        assertEquals(0xFFFFFF, p.incomingColor);
    }
}
