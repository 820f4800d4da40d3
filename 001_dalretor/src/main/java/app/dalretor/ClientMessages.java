/*
 * A single null-guarded helper that puts a status text on the local player's action bar.
 */
package app.dalretor;

import net.minecraft.class_2561;
import net.minecraft.class_746;

/** Client-only status lines for the player. */
public final class ClientMessages {
    private ClientMessages() {}

    /** Shows the text in the action bar; nothing is sent to the server. Without a player it is dropped. */
    public static void overlay(class_746 player, class_2561 text) {
        if (player != null) player.method_7353(text, true);
    }
}
