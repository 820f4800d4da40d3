// Stand-in for Minecraft's ParticleEffect (intermediary class_2394): a kind of particle.
package net.minecraft;

public interface class_2394 {}
