/*
 * Writes a ui-prefs.json by hand, starts a host on its folder and runs UiPrefs.INSTANCE.init, then
 * checks the loaded filters, highlight mode and the armorHud switch in DalreTorClientConfig. A
 * change made through setFeature and toggleFilter is then read back from the rewritten file.
 */
package app.dalretor.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.dalretor.DalreTorClientConfig;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;

import standin.host.StandInHost;

/** UI prefs come back from ui-prefs.json, and a feature switch set there reaches the client config. */
class UiPrefsTest {
    @Test
    void savedPrefsAndFeatureSwitchesComeBackAtStart() throws Exception {
        Path config = Path.of("target", "config", "UiPrefsTest");
        Path file = config.resolve("dalretor/ui-prefs.json");
        // The file is written before StandInHost.start and init, which read it.
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"localFeatures\": {\"armorHud\": true}, \"filters\": [\"BULK\"], \"highlightMode\": \"dim\"}");
        StandInHost.start(config);
        UiPrefs prefs = UiPrefs.INSTANCE;
        prefs.init();
        assertTrue(DalreTorClientConfig.INSTANCE.armorHud);
        // Filters are stored by enum name, so "BULK" loads as AhFilters.BULK.
        assertEquals(EnumSet.of(AhFilters.BULK), prefs.filters);
        assertEquals("dim", prefs.highlightMode);

        // setFeature updates DalreTorClientConfig at once, and with toggleFilter adding STACKS the
        // file is rewritten.
        prefs.setFeature("armorHud", false);
        prefs.toggleFilter(AhFilters.STACKS);
        assertFalse(DalreTorClientConfig.INSTANCE.armorHud);
        // Saved keyed by field name in Gson's form, as the settings backup reads it back.
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(new Gson().toJsonTree(prefs.filters), saved.get("filters"));
        // The switch is saved as false under localFeatures rather than removed.
        assertFalse(saved.getAsJsonObject("localFeatures").get("armorHud").getAsBoolean());
    }
}
