// Stand-in for Minecraft's RenderTickCounter (intermediary class_9779): the partial tick of a frame.
package net.minecraft;

public final class class_9779 {
    public float method_60637(boolean ignoreFreeze) { return 1f; }
}
