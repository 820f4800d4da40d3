// Stand-in for Minecraft's Enchantment (intermediary class_1887): only its registry entry is read.
package net.minecraft;

public final class class_1887 {}
