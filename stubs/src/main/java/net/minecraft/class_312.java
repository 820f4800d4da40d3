// Stand-in for Minecraft's Mouse (intermediary class_312): cursor position and lock; clicks, drags, releases and scrolls reach the screen after Fabric's allow events.
package net.minecraft;

import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;

public class class_312 {
    private final class_310 client;
    private double x;
    private double y;
    private boolean locked;
    private int held = -1;

    public class_312(class_310 client) {
        this.client = client;
    }

    public double method_1603() { return x; }

    public double method_1604() { return y; }

    public boolean method_1608() { return held == 0; }

    public boolean method_1613() { return locked; }

    /** Grabs the cursor for the game: it is hidden and held at the centre. */
    public void method_1612() {
        if (locked) return;
        locked = true;
        center();
    }

    public void method_1610() {
        if (!locked) return;
        locked = false;
        center();
    }

    private void center() {
        x = client.method_22683().method_4480() / 2.0;
        y = client.method_22683().method_4507() / 2.0;
    }

    private double scale() { return client.method_22683().method_4495(); }

    private class_11909 click(class_11910 input) { return new class_11909(x / scale(), y / scale(), input); }

    /** A press (action 1) or release (action 0) of a button at the cursor. */
    public void method_22686(long window, class_11910 input, int action) {
        class_437 screen = client.field_1755;
        boolean press = action == 1;
        held = press ? input.button() : -1;
        // With the cursor locked, the click is dropped; Minecraft sends it to key bindings such as
        // attack and use.
        if (screen == null || locked) return;
        class_11909 click = click(input);
        if (press) {
            // No screen of the mod tells a double click from two clicks, so none is counted as one.
            if (ScreenMouseEvents.allowMouseClick(screen).invoker().allowMouseClick(screen, click)) screen.method_25402(click, false);
        } else if (ScreenMouseEvents.allowMouseRelease(screen).invoker().allowMouseRelease(screen, click)) {
            screen.method_25406(click);
        }
    }

    /** Moves the cursor (window pixels); with a button held over a screen, that is a drag. */
    public void method_22689(long window, double toX, double toY) {
        double dx = (toX - x) / scale();
        double dy = (toY - y) / scale();
        x = toX;
        y = toY;
        class_437 screen = client.field_1755;
        // No mouseMoved call reaches the screen here, unlike Minecraft.
        if (screen == null || held < 0 || locked) return;
        class_11909 click = click(new class_11910(held, 0));
        if (ScreenMouseEvents.allowMouseDrag(screen).invoker().allowMouseDrag(screen, click, dx, dy)) screen.method_25403(click, dx, dy);
    }

    public void method_22684(long window, double horizontal, double vertical) {
        class_437 screen = client.field_1755;
        if (screen == null || locked) return;
        double gx = x / scale();
        double gy = y / scale();
        // Raw offsets go to the screen; Minecraft first applies scroll sensitivity, and with no
        // screen open it scrolls the hotbar.
        if (ScreenMouseEvents.allowMouseScroll(screen).invoker().allowMouseScroll(screen, gx, gy, horizontal, vertical)) {
            screen.method_25401(gx, gy, horizontal, vertical);
        }
    }
}
