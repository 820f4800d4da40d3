// Stand-in for Minecraft's AbstractInput (intermediary class_11907): key tests shared by key and click inputs.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public interface class_11907 {
    int keycode();

    int modifiers();

    default boolean method_74231() { return keycode() == GLFW.GLFW_KEY_ESCAPE; }

    default boolean method_74230() { return keycode() == GLFW.GLFW_KEY_ENTER || keycode() == GLFW.GLFW_KEY_KP_ENTER; }

    default boolean method_74236() { return keycode() == GLFW.GLFW_KEY_TAB; }

    default boolean method_74239() { return (modifiers() & GLFW.GLFW_MOD_SHIFT) != 0; }

    /**
     * Checks Control only; Minecraft checks Command instead on macOS.
     */
    default boolean method_74241() { return keycode() == GLFW.GLFW_KEY_A && (modifiers() & GLFW.GLFW_MOD_CONTROL) != 0; }

    default boolean method_74243() { return keycode() == GLFW.GLFW_KEY_V && (modifiers() & GLFW.GLFW_MOD_CONTROL) != 0; }
}
