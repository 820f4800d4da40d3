// Stand-in for Minecraft's SlotActionType (intermediary class_1713): how a slot is clicked.
package net.minecraft;

public enum class_1713 {
    field_7790
}
