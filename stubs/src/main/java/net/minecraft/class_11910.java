// Stand-in for Minecraft's MouseInput (intermediary class_11910): a mouse button and its modifier bits.
package net.minecraft;

public record class_11910(int button, int modifiers) {}
