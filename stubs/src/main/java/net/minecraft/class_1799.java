// Stand-in for Minecraft's ItemStack (intermediary class_1799): an item, a count, damage and data components; its tooltip passes through Fabric's ItemTooltipCallback.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;

public final class class_1799 {
    private static final class_1792 AIR = new class_1792(class_2960.method_60655("minecraft", "air"), 64, 0);
    public static final class_1799 field_8037 = new class_1799(AIR, 0);
    private final class_1792 item;
    private int count;
    private int damage;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_7960() { return item == AIR || count <= 0; }

    public class_1792 method_7909() { return method_7960() ? AIR : item; }

    public int method_7947() { return method_7960() ? 0 : count; }

    public void method_7939(int count) { if (this != field_8037) this.count = count; }

    public int method_7914() { return item.maxCount(); }

    public int method_7919() { return damage; }

    /**
     * Stored unclamped here; Minecraft clamps damage to between 0 and the maximum damage.
     */
    public void method_7974(int damage) { this.damage = damage; }

    public int method_7936() { return item.maxDamage(); }

    public boolean method_7963() { return item.maxDamage() > 0; }

    @SuppressWarnings("unchecked")
    public <T> T method_58694(class_9331<T> type) { return (T) components.get(type); }

    public <T> void method_57379(class_9331<T> type, T value) {
        if (value == null) components.remove(type);
        else components.put(type, value);
    }

    /** Every component of the stand-in's stacks is a change from the item's (empty) defaults. */
    public class_9326 method_57380() { return new class_9326(components); }

    public class_2561 method_7964() {
        class_2561 custom = method_58694(class_9334.field_49631);
        return custom != null ? custom : class_2561.method_43471(method_7909().method_7876());
    }

    public class_1799 method_7972() {
        // An empty stack is copied as a new object, while Minecraft returns the shared empty
        // stack.
        class_1799 copy = new class_1799(item, count);
        copy.damage = damage;
        copy.components.putAll(components);
        return copy;
    }

    /** Name, lore, then the id for advanced tooltips; Fabric's callback may add lines at the end. */
    public List<class_2561> method_7950(class_1792.class_9635 context, class_1657 player, class_1836 type) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(method_7964());
        class_9290 lore = method_58694(class_9334.field_49632);
        if (lore != null) lines.addAll(lore.comp_2400());
        // Only the id is added here; Minecraft's advanced tooltip also shows durability and the
        // component count.
        if (type == class_1836.field_41071) lines.add(class_2561.method_43470(method_7909().toString()));
        ItemTooltipCallback.EVENT.invoker().getTooltip(this, context, type, lines);
        return lines;
    }

    @Override public String toString() { return count + " " + item; }
}
