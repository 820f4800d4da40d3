// Stand-in for Fabric API's ScreenMouseEvents: per-screen allow events for clicks, releases, drags and scrolls; the first false cancels.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_11909;
import net.minecraft.class_437;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {}

    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        // Only allow events here; Fabric API also has before and after events for each one.
        return PerScreen.of(screen, "allowMouseClick", () -> EventFactory.createArrayBacked(AllowMouseClick.class, ls -> (s, click) -> {
            for (AllowMouseClick l : ls) if (!l.allowMouseClick(s, click)) return false;
            return true;
        }));
    }

    public static Event<AllowMouseRelease> allowMouseRelease(class_437 screen) {
        return PerScreen.of(screen, "allowMouseRelease", () -> EventFactory.createArrayBacked(AllowMouseRelease.class, ls -> (s, click) -> {
            for (AllowMouseRelease l : ls) if (!l.allowMouseRelease(s, click)) return false;
            return true;
        }));
    }

    public static Event<AllowMouseDrag> allowMouseDrag(class_437 screen) {
        return PerScreen.of(screen, "allowMouseDrag", () -> EventFactory.createArrayBacked(AllowMouseDrag.class, ls -> (s, click, h, v) -> {
            for (AllowMouseDrag l : ls) if (!l.allowMouseDrag(s, click, h, v)) return false;
            return true;
        }));
    }

    public static Event<AllowMouseScroll> allowMouseScroll(class_437 screen) {
        return PerScreen.of(screen, "allowMouseScroll", () -> EventFactory.createArrayBacked(AllowMouseScroll.class, ls -> (s, x, y, h, v) -> {
            for (AllowMouseScroll l : ls) if (!l.allowMouseScroll(s, x, y, h, v)) return false;
            return true;
        }));
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, class_11909 click);
    }

    @FunctionalInterface
    public interface AllowMouseRelease {
        boolean allowMouseRelease(class_437 screen, class_11909 click);
    }

    @FunctionalInterface
    public interface AllowMouseDrag {
        boolean allowMouseDrag(class_437 screen, class_11909 click, double horizontalAmount, double verticalAmount);
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(class_437 screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }
}
