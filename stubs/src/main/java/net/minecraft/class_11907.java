// Stand-in for Minecraft's AbstractInput (intermediary class_11907): key tests shared by key and click inputs.
package net.minecraft;

public interface class_11907 {
    int keycode();

    int modifiers();

    default boolean method_74231() { return keycode() == 256; }

    default boolean method_74230() { return keycode() == 257 || keycode() == 335; }

    default boolean method_74236() { return keycode() == 258; }

    default boolean method_74239() { return (modifiers() & 1) != 0; }

    default boolean method_74241() { return keycode() == 65 && (modifiers() & 2) != 0; }

    default boolean method_74243() { return keycode() == 86 && (modifiers() & 2) != 0; }
}
