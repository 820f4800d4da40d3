// Stand-in for Fabric API's KeyBindingHelper: adds a mod's key binding to the game's controls.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 binding) {
        // Repeats are not rejected here; Fabric API throws on a duplicate binding.
        REGISTERED.add(binding);
        return binding;
    }

    public static List<class_304> registered() { return REGISTERED; }
}
