// Stand-in for Minecraft's Keyboard (intermediary class_309): clipboard, key presses (Fabric's allowKeyPress first) and typed characters for the screen.
package net.minecraft;

import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;

public class class_309 {
    private final class_310 field_1678;
    /**
     * Kept in memory here; Minecraft reads and writes the system clipboard through GLFW.
     */
    private String clipboard = "";

    public class_309(class_310 client) {
        this.field_1678 = client;
    }

    public void method_1455(String text) { clipboard = text; }

    public String method_1460() { return clipboard; }

    /** A key press or repeat goes to the screen unless a Fabric listener refuses it; with no screen, to the key bindings. */
    public void method_1466(long window, int action, class_11908 input) {
        // Releases are dropped here; Minecraft passes them to the screen's key-release handler.
        if (action == 0) return;
        class_437 screen = field_1678.field_1755;
        if (screen == null) {
            class_304.method_1420(input.comp_4795());
            return;
        }
        if (ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, input)) screen.method_25404(input);
    }

    /** A typed character goes to the current screen. */
    public void method_1457(long window, class_11905 input) {
        class_437 screen = field_1678.field_1755;
        if (screen == null) return;
        screen.method_25400(input);
    }
}
