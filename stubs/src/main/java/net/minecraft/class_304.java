// Stand-in for Minecraft's KeyBinding (intermediary class_304): a key that counts its presses while no screen is open.
package net.minecraft;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;

public class class_304 {
    private final int code;
    private int timesPressed;

    /**
     * The translation key and category are dropped; Minecraft's keeps both.
     */
    public class_304(String translationKey, int code, String category) {
        this.code = code;
    }

    public static void method_1420(int code) {
        for (class_304 binding : KeyBindingHelper.registered()) if (binding.code == code) binding.timesPressed++;
    }

    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public int code() { return code; }
}
