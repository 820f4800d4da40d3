// Stand-in for Minecraft's SoundEvent (intermediary class_3414): a sound named by id.
package net.minecraft;

public record class_3414(class_2960 id) {}
