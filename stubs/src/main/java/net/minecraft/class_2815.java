// Stand-in for Minecraft's CloseHandledScreenC2SPacket (intermediary class_2815): tells the server a menu was closed.
package net.minecraft;

public record class_2815(int syncId) implements class_2596 {}
