// Stand-in for Minecraft's Packet (intermediary class_2596): something the client sends to the server.
package net.minecraft;

public interface class_2596 {}
