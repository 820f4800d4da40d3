// Stand-in for Minecraft's PressableWidget (intermediary class_4264): a widget that is pressed by a click or a key.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public abstract class class_4264 extends class_339 {
    protected class_4264(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public abstract void method_25306(class_11907 input);

    @Override public void method_25348(class_11909 click, boolean doubled) { method_25306(click); }

    @Override public boolean method_25404(class_11908 key) {
        if (!field_22764 || !method_25370() || !(key.method_74230() || key.comp_4795() == GLFW.GLFW_KEY_SPACE)) return false;
        method_25306(key);
        return true;
    }
}
