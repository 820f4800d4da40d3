// Stand-in for Minecraft's SoundSystem (intermediary class_1140): only its PlayResult (class_11518) is used.
package net.minecraft;

public final class class_1140 {
    private class_1140() {}

    public enum class_11518 {
        field_60954,
        field_60955
    }
}
