/*
 * Starts a host with no saved UI prefs, opens an auction page so the Market side panel draws, and
 * works its title strip through the minimise, drag and lock controls, checking drawn positions and
 * the saved prefs file.
 */
package app.dalretor.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.host.StandInHost.stack;

import app.dalretor.TestHost;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_332;

import org.junit.jupiter.api.Test;

import standin.host.StandInHost;

/** The title strip of the market panels, through the side panel of an auction page. */
class AhPanelChromeTest {
    static StandInHost host;

    /**
     * A y below zero takes the first drawn text anywhere; otherwise only one on that row counts,
     * which picks the "-" and "L" of the Market strip. orElseThrow fails the test when nothing
     * matches.
     */
    static class_332.Drawn drawn(String text, int y) {
        return TestHost.drawn(host, text).stream().filter(d -> y < 0 || d.y() == y).findFirst().orElseThrow();
    }

    @Test
    void theSidePanelMinimisesKeepsItsDraggedPlaceAndStaysPutWhenLocked() throws Exception {
        Path config = Path.of("target", "config", "AhPanelChromeTest");
        // Deleting the prefs file first means the panel starts in its default place and unlocked.
        Files.deleteIfExists(config.resolve("dalretor/ui-prefs.json"));
        host = StandInHost.start(config);
        host.openContainer("Auction House (Page 1)", 6, stack("diamond", 1, null, "Price: $150"));
        class_332.Drawn title = drawn("Market", -1);

        class_332.Drawn minimise = drawn("-", title.y());
        host.click(minimise.x(), minimise.y());
        // The " in book" line is hidden only while minimised; the second click brings it back.
        assertFalse(host.frameText().stream().anyMatch(t -> t.endsWith(" in book")));
        host.click(minimise.x(), minimise.y());
        assertTrue(host.frameText().stream().anyMatch(t -> t.endsWith(" in book")));

        // Grabbed 10 right of and 2 below the title's corner and dropped at (110, 52), the title
        // lands at (100, 50), so the grab offset is kept.
        host.drag(title.x() + 10, title.y() + 2, 110, 52);
        assertEquals(List.of(100, 50), List.of(drawn("Market", -1).x(), drawn("Market", -1).y()));
        var saved = JsonParser.parseString(Files.readString(config.resolve("dalretor/ui-prefs.json"))).getAsJsonObject();
        // The saved panelX for MARKET is 94, six left of the drawn title x of 100.
        assertEquals(94, saved.getAsJsonArray("panelX").get(AhPanelChrome.Id.MARKET.ordinal()).getAsInt());

        class_332.Drawn lock = drawn("L", 50);
        host.click(lock.x(), lock.y());
        assertTrue(UiPrefs.INSTANCE.panelsLocked);
        // Once locked, the same drag from the title's new place leaves it at (100, 50).
        host.drag(110, 52, 200, 120);
        assertEquals(List.of(100, 50), List.of(drawn("Market", -1).x(), drawn("Market", -1).y()));
    }
}
