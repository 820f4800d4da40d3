/*
 * Keeps one shared owner: a claim replaces whoever held it, and a release clears it only for the
 * object that holds it, compared by identity.
 */
package app.dalretor;

import net.minecraft.class_310;

/** Which screen or overlay of the mod holds text input, so one owner's release does not clear another's claim. */
public final class TextInputFocus {
    private static Object owner;

    private TextInputFocus() {}

    public static synchronized void update(class_310 client, Object who, boolean focused) {
        if (focused) owner = who;
        else if (owner == who) owner = null;
    }
}
