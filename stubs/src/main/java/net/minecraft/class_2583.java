// Stand-in for Minecraft's Style (intermediary class_2583): colour and click event of a text; underline and hover are accepted but not kept.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null);
    private final Integer color;
    private final class_2558 clickEvent;

    private class_2583(Integer color, class_2558 clickEvent) {
        this.color = color;
        this.clickEvent = clickEvent;
    }

    public class_2583 method_36139(int rgb) { return new class_2583(rgb & 0xFFFFFF, clickEvent); }

    public class_2583 method_30938(Boolean underline) { return this; }

    public class_2583 method_10958(class_2558 clickEvent) { return new class_2583(color, clickEvent); }

    public class_2583 method_10949(class_2568 hoverEvent) { return this; }

    public class_2558 method_10970() { return clickEvent; }

    /** The RGB colour, or null when unset. */
    public Integer color() { return color; }

    /**
     * Inherits only colour and click event here; Minecraft's merges every style property.
     */
    class_2583 withParent(class_2583 parent) {
        return new class_2583(color != null ? color : parent.color, clickEvent != null ? clickEvent : parent.clickEvent);
    }
}
