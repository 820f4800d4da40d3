// Stand-in for Minecraft's ClientWorld (intermediary class_638): counts the particles added, as nothing is drawn.
package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

public class class_638 extends class_1937 {
    private final AtomicInteger particles = new AtomicInteger();

    public void method_8406(class_2394 particle, double x, double y, double z, double vx, double vy, double vz) {
        particles.incrementAndGet();
    }

    public int particles() { return particles.get(); }
}
