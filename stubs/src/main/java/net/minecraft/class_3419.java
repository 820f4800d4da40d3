// Stand-in for Minecraft's SoundCategory (intermediary class_3419): players and UI sounds.
package net.minecraft;

public enum class_3419 {
    field_15248,
    field_61058
}
