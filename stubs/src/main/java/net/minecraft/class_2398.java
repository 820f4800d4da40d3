// Stand-in for Minecraft's ParticleTypes (intermediary class_2398): the particles the mod spawns.
package net.minecraft;

public final class class_2398 {
    public static final class_2400 field_11248 = new class_2400("minecraft:firework");
    public static final class_2400 field_11207 = new class_2400("minecraft:end_rod");

    private class_2398() {}
}
