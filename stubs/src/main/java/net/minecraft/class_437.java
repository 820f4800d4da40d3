// Stand-in for Minecraft's Screen (intermediary class_437): title, size, children and input handlers; init fires Fabric's screen events.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public abstract class class_437 implements class_4069 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789;
    public int field_22790;
    private final List<class_364> children = new ArrayList<>();
    private class_364 focused;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() { return field_22785; }

    /** Sets the client and size, then runs init between Fabric's BEFORE_INIT and AFTER_INIT. */
    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.field_1772;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        focused = null;
        ScreenEvents.reset(this);
        ScreenEvents.BEFORE_INIT.invoker().beforeInit(client, this, width, height);
        method_25426();
        ScreenEvents.AFTER_INIT.invoker().afterInit(client, this, width, height);
    }

    protected void method_25426() {}

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    /**
     * Draws nothing here, while Minecraft's default paints the screen background.
     */
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {}

    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        method_25420(g, mouseX, mouseY, delta);
        for (class_364 child : children) if (child instanceof class_339 widget) widget.method_25394(g, mouseX, mouseY, delta);
    }

    /** Renders the screen, then the tooltip it asked for. */
    public void method_47413(class_332 g, int mouseX, int mouseY, float delta) {
        method_25394(g, mouseX, mouseY, delta);
        g.drawDeferredTooltip();
    }

    @Override public List<? extends class_364> method_25396() { return children; }

    public void method_25395(class_364 element) {
        if (focused != null && focused != element) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    @Override public boolean method_25402(class_11909 click, boolean doubled) {
        for (class_364 child : children) {
            if (child.method_25402(click, doubled)) {
                method_25395(child);
                return true;
            }
        }
        return false;
    }

    @Override public boolean method_25406(class_11909 click) { return focused != null && focused.method_25406(click); }

    @Override public boolean method_25403(class_11909 click, double dx, double dy) {
        return focused != null && focused.method_25403(click, dx, dy);
    }

    @Override public boolean method_25404(class_11908 key) {
        // Escape closes even when method_25421 returns false, unlike Minecraft, which asks it
        // first, and Tab or arrow keys do not move focus here as they do in the game.
        if (key.method_74231()) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(key);
    }

    @Override public boolean method_25400(class_11905 input) { return focused != null && focused.method_25400(input); }

    public void method_25419() { field_22787.method_1507(null); }

    public boolean method_25421() { return true; }

    public void method_49589() {}

    public void method_25432() {}

    /** Runs the command of a clicked chat component (without its slash), then shows the screen after it. */
    public static void method_71844(class_746 player, String command, class_437 after) {
        String plain = command.startsWith("/") ? command.substring(1) : command;
        player.field_3944.method_45730(plain);
        class_310.method_1551().method_1507(after);
    }
}
