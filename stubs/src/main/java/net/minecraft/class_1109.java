// Stand-in for Minecraft's PositionedSoundInstance (intermediary class_1109): a sound event played in a category.
package net.minecraft;

/**
 * Has no volume, pitch or position, unlike Minecraft's.
 */
public record class_1109(class_3414 sound, class_3419 category) implements class_1113 {
    @Override public class_3419 method_4774() { return category; }

    @Override public class_2960 method_4775() { return sound.id(); }
}
