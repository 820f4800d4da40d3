// Stand-in for Minecraft's GameOptions (intermediary class_315): advanced tooltips and the hidden-HUD switch.
package net.minecraft;

public class class_315 {
    public boolean field_1827;
    public boolean field_1842;
}
