/*
 * Starts the game host, enables the armorHud feature, equips a damaged helmet and pair of boots,
 * and checks the frame after one tick. The helmet built with 165 and damaged by 15 must show 150;
 * the boots built with 195 and damaged by 180 show 15, about 7.7 %, so that row must be drawn red
 * and fully inside the window.
 */
package app.dalretor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;

import standin.host.StandInHost;

/** The start: the loader runs the entrypoint named in fabric.mod.json, which joins the Armor HUD to the game's HUD. */
class DalreTorModTest {
    @Test
    void theArmorHudJoinedAtStartDrawsTheDurabilityLeftOfEachWornPiece() {
        StandInHost host = StandInHost.start(Path.of("target", "config", "DalreTorModTest"));
        // The feature is switched on before the pieces are worn, so the first tick draws the HUD.
        DalreTorClientConfig.INSTANCE.setLocalFeature("armorHud", true);
        class_1799 helmet = new class_1799(new class_1792(class_2960.method_60655("minecraft", "iron_helmet"), 1, 165), 1);
        helmet.method_7974(15);
        host.client().field_1724.method_5673(class_1304.field_6169, helmet);
        class_1799 boots = new class_1799(new class_1792(class_2960.method_60655("minecraft", "iron_boots"), 1, 195), 1);
        boots.method_7974(180);
        host.client().field_1724.method_5673(class_1304.field_6166, boots);
        host.tick(1);
        assertTrue(host.frameText().contains("150"), () -> host.frameText().toString());
        // The boots' row, the lowest, is drawn inside the window, in red below 15% left.
        class_332.Drawn left = TestHost.first(host, "15");
        // y + 9 is the bottom of one text line, which must not pass the window's height.
        assertTrue(left.y() + 9 <= host.client().method_22683().method_4502() && left.color() == 0xFFFF5555, left::toString);
    }
}
