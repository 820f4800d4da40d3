// Stand-in for Minecraft's DataComponentTypes (intermediary class_9334): the item data the mod reads, each with a codec.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_9334 {
    /**
     * Writes only the plain string and drops style and nesting, whereas the game writes the whole
     * text component.
     */
    private static final Codec<class_2561> TEXT = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, class_2561 text) {
            return DataResult.success(ops.createString(text.getString()));
        }
    };
    public static final class_9331<class_2561> field_49631 = new class_9331<>("minecraft:custom_name", TEXT);
    public static final class_9331<class_9290> field_49632 = new class_9331<>("minecraft:lore", new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, class_9290 lore) {
            return DataResult.success(ops.createList(lore.comp_2400().stream().map(line -> ops.createString(line.getString()))));
        }
    });
    public static final class_9331<class_9304> field_49633 = new class_9331<>("minecraft:enchantments", enchantments());
    public static final class_9331<class_9304> field_49643 = new class_9331<>("minecraft:stored_enchantments", enchantments());
    /**
     * Writes each non-empty stack's string form without its slot, whereas the game writes pairs of
     * slot and stack.
     */
    public static final class_9331<class_9288> field_49622 = new class_9331<>("minecraft:container", new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, class_9288 box) {
            return DataResult.success(ops.createList(box.method_59712().map(s -> ops.createString(s.toString()))));
        }
    });

    private class_9334() {}

    private static Codec<class_9304> enchantments() {
        return new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, class_9304 enchantments) {
                Map<T, T> levels = new LinkedHashMap<>();
                enchantments.method_57539().forEach(e -> levels.put(ops.createString(e.getKey().method_55840()), ops.createInt(e.getIntValue())));
                return DataResult.success(ops.createMap(levels));
            }
        };
    }
}
