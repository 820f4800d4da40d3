// Stand-in for Minecraft's ItemEnchantmentsComponent (intermediary class_9304): enchantments with their levels.
package net.minecraft;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.Set;

public final class class_9304 {
    private final Object2IntMap<class_6880<class_1887>> levels = new Object2IntLinkedOpenHashMap<>();

    /** Enchantments by id ("minecraft:sharpness") with their levels. */
    public class_9304(java.util.Map<String, Integer> byId) {
        // Takes enchantment ids, not the game's registry entries, and pairs each id with a new,
        // empty enchantment.
        byId.forEach((id, level) -> levels.put(new class_6880.class_6883<>(class_5321.of(class_2960.method_60654(id)), new class_1887()), (int) level));
    }

    public boolean method_57543() { return levels.isEmpty(); }

    public Set<Object2IntMap.Entry<class_6880<class_1887>>> method_57539() { return levels.object2IntEntrySet(); }
}
