// Stand-in for Minecraft's SoundInstance (intermediary class_1113): a sound to play, with its category and id.
package net.minecraft;

public interface class_1113 {
    class_3419 method_4774();

    class_2960 method_4775();
}
