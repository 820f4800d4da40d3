// Stand-in for Minecraft's Item (intermediary class_1792): an item id with its stack size and durability; TooltipContext is class_9635.
package net.minecraft;

public class class_1792 {
    private final class_2960 id;
    private final int maxCount;
    private final int maxDamage;

    public class_1792(class_2960 id, int maxCount, int maxDamage) {
        this.id = id;
        this.maxCount = maxCount;
        this.maxDamage = maxDamage;
    }

    /** The item of that id in the item registry, registered on first use (64 a stack, no durability). */
    public static class_1792 of(String id) {
        class_2960 key = class_2960.method_60654(id);
        return class_7923.field_41178.method_10223(key).map(class_6880::comp_349)
                .orElseGet(() -> class_7923.field_41178.register(key, new class_1792(key, 64, 0)));
    }

    /**
     * No default components are copied, unlike Minecraft.
     */
    public class_1799 method_7854() { return new class_1799(this, 1); }

    public String method_7876() { return "item." + id.method_12836() + "." + id.method_12832(); }

    public int maxCount() { return maxCount; }

    public int maxDamage() { return maxDamage; }

    @Override public String toString() { return id.toString(); }

    public interface class_9635 {
        /**
         * Returns an empty context; Minecraft's carries the world's registries.
         */
        static class_9635 method_59528(class_1937 world) { return new class_9635() {}; }
    }
}
