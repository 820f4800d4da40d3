// Stand-in for Minecraft's SimpleParticleType (intermediary class_2400): a particle kind named by id.
package net.minecraft;

public record class_2400(String id) implements class_2394 {}
