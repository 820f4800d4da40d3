// Stand-in for Minecraft's Style (intermediary class_2583): colour, underline, click and hover events of a text.
package net.minecraft;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null);
    private final Integer color;
    private final Boolean underline;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(Integer color, Boolean underline, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.underline = underline;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public class_2583 method_36139(int rgb) { return new class_2583(rgb & 0xFFFFFF, underline, clickEvent, hoverEvent); }

    public class_2583 method_30938(Boolean underline) { return new class_2583(color, underline, clickEvent, hoverEvent); }

    public class_2583 method_10958(class_2558 clickEvent) { return new class_2583(color, underline, clickEvent, hoverEvent); }

    public class_2583 method_10949(class_2568 hoverEvent) { return new class_2583(color, underline, clickEvent, hoverEvent); }

    public class_2558 method_10970() { return clickEvent; }

    /** The RGB colour, or null when unset. */
    public Integer color() { return color; }

    class_2583 withParent(class_2583 parent) {
        return new class_2583(color != null ? color : parent.color, underline != null ? underline : parent.underline,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }
}
