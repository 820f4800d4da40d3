/*
 * Null-tolerant wrappers over the client's current screen field, its screen setter and the
 * HUD-hidden option: a missing client gives null, false or no effect instead of an exception.
 */
package app.dalretor;

import net.minecraft.class_310;
import net.minecraft.class_437;

/** The client's screen and HUD state, in one place for every screen and overlay. */
public final class ClientGui {
    private ClientGui() {}

    /** The current screen, or null in game or without a client. */
    public static class_437 screen(class_310 client) {
        return client == null ? null : client.field_1755;
    }

    public static void setScreen(class_310 client, class_437 screen) {
        // A null client turns this into a no-op, so callers need no guard of their own.
        if (client != null) client.method_1507(screen);
    }

    /** True while the player has hidden the HUD (F1). */
    public static boolean hudHidden(class_310 client) {
        return client != null && client.field_1690.field_1842;
    }
}
