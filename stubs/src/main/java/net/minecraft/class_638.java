// Stand-in for Minecraft's ClientWorld (intermediary class_638): particles added are dropped, as nothing is drawn.
package net.minecraft;

public class class_638 extends class_1937 {
    public void method_8406(class_2394 particle, double x, double y, double z, double vx, double vy, double vz) {}
}
