// Stand-in for Minecraft's RenderTickCounter (intermediary class_9779): what HUD callbacks are given with each frame.
package net.minecraft;

/**
 * Has no members, whereas the game's counter gives the tick progress of each frame.
 */
public final class class_9779 {}
