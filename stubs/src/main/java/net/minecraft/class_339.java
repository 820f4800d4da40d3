// Stand-in for Minecraft's ClickableWidget (intermediary class_339): a box with a message that can be clicked.
package net.minecraft;

public abstract class class_339 implements class_364 {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final class_2561 message;
    public boolean field_22764 = true;
    private boolean focused;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() { return x; }

    public int method_46427() { return y; }

    public int method_25368() { return width; }

    public int method_25364() { return height; }

    public class_2561 method_25369() { return message; }

    public boolean method_25370() { return focused; }

    @Override public void method_25365(boolean focused) { this.focused = focused; }

    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        g.method_25294(x, y, x + width, y + height, 0xFF555555);
        if (message != null) g.method_51433(class_310.method_1551().field_1772, message.getString(), x + 4, y + (height - 8) / 2, 0xFFFFFFFF, true);
    }

    @Override public boolean method_25402(class_11909 click, boolean doubled) {
        // Only visibility is checked here, while Minecraft also ignores clicks on an inactive
        // widget.
        if (!field_22764 || click.method_74245() != 0) return false;
        if (click.comp_4798() < x || click.comp_4799() < y || click.comp_4798() >= x + width || click.comp_4799() >= y + height) return false;
        class_310.method_1551().method_1483().method_4873(new class_1109(class_3417.field_15015, class_3419.field_61058));
        method_25348(click, doubled);
        return true;
    }

    /** Called when a click lands on the widget. */
    public void method_25348(class_11909 click, boolean doubled) {}
}
