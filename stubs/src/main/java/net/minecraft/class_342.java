// Stand-in for Minecraft's TextFieldWidget (intermediary class_342): a one-line text box that takes typed text.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_342 extends class_339 {
    private String text = "";

    public class_342(int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
    }

    public void method_1852(String text) { this.text = text; }

    public String method_1882() { return text; }

    @Override public boolean method_25400(class_11905 input) {
        if (!method_25370() || !input.method_74227()) return false;
        // Text always goes at the end with no length limit, while Minecraft inserts at the cursor
        // and caps length at 32 by default.
        text += input.method_74226();
        return true;
    }

    @Override public boolean method_25404(class_11908 key) {
        if (!method_25370() || key.comp_4795() != GLFW.GLFW_KEY_BACKSPACE || text.isEmpty()) return false;
        text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
        return true;
    }

    @Override public void method_25348(class_11909 click, boolean doubled) { method_25365(true); }

    @Override public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        g.method_25294(method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364(), 0xFF000000);
        g.method_51433(class_310.method_1551().field_1772, text, method_46426() + 4, method_46427() + (method_25364() - 8) / 2, 0xFFE0E0E0, true);
    }
}
