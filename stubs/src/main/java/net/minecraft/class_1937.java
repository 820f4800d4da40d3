// Stand-in for Minecraft's World (intermediary class_1937): only the type is used.
package net.minecraft;

public abstract class class_1937 {}
