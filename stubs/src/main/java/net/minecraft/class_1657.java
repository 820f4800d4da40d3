// Stand-in for Minecraft's PlayerEntity (intermediary class_1657): the type a player is passed as.
package net.minecraft;

public abstract class class_1657 {}
