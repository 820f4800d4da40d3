// Stand-in for Fabric API's ScreenKeyboardEvents: the per-screen allow event for key presses; the first false cancels.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_11908;
import net.minecraft.class_437;

public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {}

    public static Event<AllowKeyPress> allowKeyPress(class_437 screen) {
        // Only allowKeyPress here; Fabric API also has before, after and release events.
        return PerScreen.of(screen, "allowKeyPress", () -> EventFactory.createArrayBacked(AllowKeyPress.class, ls -> (s, key) -> {
            for (AllowKeyPress l : ls) if (!l.allowKeyPress(s, key)) return false;
            return true;
        }));
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(class_437 screen, class_11908 key);
    }
}
