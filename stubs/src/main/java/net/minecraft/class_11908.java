// Stand-in for Minecraft's KeyInput (intermediary class_11908): a GLFW key code and modifier bits.
package net.minecraft;

/**
 * Has no scancode, unlike Minecraft's.
 */
public record class_11908(int comp_4795, int comp_4797) implements class_11907 {
    @Override public int keycode() { return comp_4795; }

    @Override public int modifiers() { return comp_4797; }
}
