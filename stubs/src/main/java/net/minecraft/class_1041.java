// Stand-in for Minecraft's Window (intermediary class_1041): a 1920x1080 window at GUI scale 2; nothing is opened.
package net.minecraft;

public class class_1041 {
    private final int width = 1920;
    private final int height = 1080;
    private final int scale = 2;

    /**
     * Always 1 here, not a GLFW window handle as in Minecraft.
     */
    public long method_4490() { return 1L; }

    public int method_4480() { return width; }

    public int method_4507() { return height; }

    public int method_4489() { return width; }

    public int method_4506() { return height; }

    public int method_4486() { return width / scale; }

    public int method_4502() { return height / scale; }

    public double method_4495() { return scale; }
}
