// Stand-in for Minecraft's Click (intermediary class_11909): GUI coordinates and the button of a mouse event.
package net.minecraft;

public record class_11909(double comp_4798, double comp_4799, class_11910 buttonInfo) implements class_11907 {
    public int method_74245() { return buttonInfo.button(); }

    @Override public int keycode() { return buttonInfo.button(); }

    @Override public int modifiers() { return buttonInfo.modifiers(); }
}
