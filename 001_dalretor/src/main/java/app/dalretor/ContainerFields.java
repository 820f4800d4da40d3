/*
 * Turns the mixin accessor's methods into a lookup by field name plus a hovered-slot getter,
 * returning sentinel values when a screen does not implement the accessor interface.
 */
package app.dalretor;

import app.dalretor.mixin.ContainerScreenAccess;

import net.minecraft.class_1735;
import net.minecraft.class_465;

/** Reads a container screen's private geometry and hovered slot through the ContainerScreenAccess mixin. */
public final class ContainerFields {
    private ContainerFields() {}

    /**
     * Reads "leftPos", "topPos", "imageWidth" or "imageHeight" of a container screen. Anything
     * else, or a screen the accessor is not applied to, gives Integer.MIN_VALUE.
     */
    public static int read(Object screen, String name) {
        // Integer.MIN_VALUE is the not-found mark, so callers must test for it before using the
        // value as a coordinate or size.
        if (!(screen instanceof ContainerScreenAccess access)) return Integer.MIN_VALUE;
        // Names match exactly and case-sensitively in this string switch; "left" or "LeftPos" fall
        // to the default branch.
        return switch (name) {
            case "leftPos" -> access.dalretor$left();
            case "topPos" -> access.dalretor$top();
            case "imageWidth" -> access.dalretor$width();
            case "imageHeight" -> access.dalretor$height();
            default -> Integer.MIN_VALUE;
        };
    }

    /** The slot under the mouse, or null. */
    public static class_1735 hovered(class_465<?> screen) {
        // Screens without the accessor give null, the same as a screen with no slot under the
        // mouse.
        return screen instanceof ContainerScreenAccess access ? access.dalretor$hovered() : null;
    }
}
