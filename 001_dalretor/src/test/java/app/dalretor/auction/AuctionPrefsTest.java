/*
 * Checks AuctionPrefs two ways: the pure stepMoney function on fixed amounts, and loading and
 * saving auction-prefs.json through a StandInHost started on a folder prepared first.
 */
package app.dalretor.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.host.StandInHost;

/** The auction prefs file, loaded at start, and the money steps of the auction setup screen. */
class AuctionPrefsTest {
    @Test
    void stepMoneyClimbsRoundStepsAndStepsDownToOff() {
        // Up from each round amount goes to the next one: 1000, 2500, 5000, 10000.
        assertEquals(2500, AuctionPrefs.stepMoney(1000, true));
        assertEquals(5000, AuctionPrefs.stepMoney(2500, true));
        assertEquals(10_000, AuctionPrefs.stepMoney(5000, true));
        // A typed amount between steps moves to the next step either way.
        assertEquals(2500, AuctionPrefs.stepMoney(1234, true));
        assertEquals(1000, AuctionPrefs.stepMoney(1234, false));
        // Down from the smallest step gives 0, shown as "off"; up from the top stays there.
        assertEquals(0, AuctionPrefs.stepMoney(1000, false));
        // 5e10 is the top step, so stepping up returns it unchanged.
        assertEquals(5e10, AuctionPrefs.stepMoney(5e10, true));
    }

    @Test
    void savedPrefsAreKeyedByFieldNameAndComeBackInRange() throws Exception {
        Path config = Path.of("target", "config", "AuctionPrefsTest");
        Path file = config.resolve("dalretor/auction-prefs.json");
        Files.createDirectories(file.getParent());
        // The file must exist before StandInHost.start, which loads it into INSTANCE;
        // liveToastSound is written as 9 and comes back as 4.
        Files.writeString(file, "{\"minBid\": 25000, \"items\": [{\"itemId\": \"elytra\", \"name\": \"Elytra\", \"qty\": 2}], \"liveToastSound\": 9}");
        StandInHost.start(config);
        AuctionPrefs prefs = AuctionPrefs.INSTANCE;
        assertEquals(25000, prefs.minBid);
        // An item's label joins its name and quantity with an x.
        assertEquals("Elytra x2", prefs.items.get(0).label());
        assertEquals(4, prefs.liveToastSound);

        // A null field is saved as JSON null rather than left out of the file.
        prefs.notes = null;
        prefs.save();
        var saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("elytra", saved.getAsJsonArray("items").get(0).getAsJsonObject().get("itemId").getAsString());
        assertTrue(saved.get("notes").isJsonNull());
    }
}
