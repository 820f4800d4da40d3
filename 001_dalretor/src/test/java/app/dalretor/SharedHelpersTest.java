package app.dalretor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.minecraft.class_476;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.host.StandInHost;

/** The rules of the helpers every screen and overlay goes through, on the stand-in host. */
class SharedHelpersTest {
    static StandInHost host;

    /** A screen that keeps the characters it receives. */
    static final class TypingScreen extends class_437 {
        final StringBuilder typed = new StringBuilder();

        TypingScreen() { super(class_2561.method_43470("Typing")); }

        @Override public boolean method_25400(class_11905 input) {
            typed.append(input.method_74226());
            return true;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        Path config = Path.of("target", "config", "SharedHelpersTest");
        Files.createDirectories(config.resolve("dalretor"));
        Files.writeString(config.resolve("dalretor").resolve("client.json"), "{\"armorHud\": true, \"siteUrl\": \"http://127.0.0.1:9\"}");
        host = StandInHost.start(config);
    }

    @Test
    void typedCharactersPassTheScreensListenersInOrderAndTheFirstRefusalStopsThem() {
        TypingScreen screen = new TypingScreen();
        host.open(screen);
        List<String> seen = new ArrayList<>();
        ScreenCharacterEvents.allow(screen).register((s, c) -> seen.add("first " + c.method_74226()) && !c.method_74226().equals("b"));
        ScreenCharacterEvents.allow(screen).register((s, c) -> seen.add("second " + c.method_74226()));
        host.type("abc");
        assertEquals("ac", screen.typed.toString());
        assertEquals(List.of("first a", "second a", "first b", "first c", "second c"), seen);

        ScreenCharacterEvents.reset(screen);
        host.type("b");
        assertEquals("acb", screen.typed.toString());
    }

    @Test
    void containerFieldsReadTheScreenGeometryAndHoveredSlot() {
        class_476 chest = host.openContainer("Auction House", 3, StandInHost.stack("diamond", 5, null));
        int left = ContainerFields.read(chest, "leftPos");
        int top = ContainerFields.read(chest, "topPos");
        assertEquals(176, ContainerFields.read(chest, "imageWidth"));
        assertEquals(114 + 3 * 18, ContainerFields.read(chest, "imageHeight"));
        assertEquals((chest.field_22789 - 176) / 2, left);
        assertEquals((chest.field_22790 - 168) / 2, top);

        host.hover(left + 8 + 4, top + 18 + 4);
        host.frame();
        assertSame(chest.method_17577().field_7761.get(0), ContainerFields.hovered(chest));

        assertEquals(Integer.MIN_VALUE, ContainerFields.read(chest, "guiLeft"));
        assertEquals(Integer.MIN_VALUE, ContainerFields.read(new TypingScreen(), "leftPos"));
    }

    @Test
    void configLoadsByFieldNameAndSetsFeaturesByName() {
        DalreTorClientConfig config = DalreTorClientConfig.INSTANCE;
        assertTrue(config.armorHud);
        assertEquals("http://127.0.0.1:9", config.siteUrl);
        assertTrue(config.ahSearch);

        config.setLocalFeature("ahSearch", false);
        assertFalse(config.ahSearch);
        assertThrows(IllegalArgumentException.class, () -> config.setLocalFeature("siteUrl", true));
        assertThrows(IllegalArgumentException.class, () -> config.setLocalFeature("noSuchFeature", true));
    }
}
