/*
 * Draws a fixed text mark horizontally centred near the bottom edge of a panel rectangle, leaving
 * it out when the panel is too narrow.
 */
package app.dalretor;

import net.minecraft.class_310;
import net.minecraft.class_332;

/** The DonutSMP mark centred in the footer of the mod's panels. */
public final class DonutStamp {
    private static final String MARK = "DonutSMP";

    private DonutStamp() {}

    public static void panelFooter(class_332 g, int x, int y, int w, int h) {
        class_310 client = class_310.method_1551();
        if (g == null || client == null) return;
        int width = client.field_1772.method_1727(MARK);
        // Requires 4 pixels of margin on each side; for example, a 50-pixel-wide mark needs w of
        // at least 58.
        if (width > w - 8) return;
        // Integer division centres the mark, so an odd leftover width places it one pixel left of
        // true centre.
        g.method_51433(client.field_1772, MARK, x + (w - width) / 2, y + h - 11, 0x80FFFFFF, false);
    }
}
