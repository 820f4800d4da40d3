package app.dalretor.hud;

import app.dalretor.ClientGui;
import app.dalretor.DalreTorClientConfig;

import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * A vertical stack of your equipped armor (with durability) drawn to the right of the
 * hotbar. Hidden while any screen is open, while the HUD is hidden and while the
 * overlay toggle is off.
 */
public final class ArmorHudOverlay {
    public static final ArmorHudOverlay INSTANCE = new ArmorHudOverlay();

    private ArmorHudOverlay() {}

    public void render(class_310 client, class_332 g) {
        if (!DalreTorClientConfig.INSTANCE.armorHud) return;
        if (client == null || client.field_1724 == null || ClientGui.hudHidden(client)) return;
        if (ClientGui.screen(client) != null) return;
        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();
        // The x and y are derived from the scaled window size, so the stack follows GUI scale
        // changes.
        int x = sw / 2 + 95; // to the right of the hotbar
        int y = sh - 4 * 18; // four 18 px rows end at the bottom edge

        // The rows go top to bottom in this order. Each slot's row is fixed by its position, 18 px
        // apart.
        class_1304[] order = {class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166};
        int i = 0;
        for (class_1304 slot : order) {
            class_1799 stack = client.field_1724.method_6118(slot);
            if (stack.method_7960()) {
                // empty slots keep their row
                i++;
                continue;
            }
            int iy = y + i * 18;
            g.method_51427(stack, x, iy);
            if (stack.method_7963()) {
                int max = stack.method_7936();
                int dmg = stack.method_7919();
                int left = max - dmg;
                // A max of 0 counts as full. Below 15% is red, below 40% orange, else green, e.g.
                // 50 of 363 left is 13.8%, so red.
                float pct = max > 0 ? (float) left / max : 1f;
                int col = pct < 0.15f ? 0xFFFF5555 : pct < 0.4f ? 0xFFFFAA00 : 0xFF55FF55;
                g.method_51433(client.field_1772, String.valueOf(left), x + 18, iy + 4, col, true);
            }
            i++;
        }
    }
}
