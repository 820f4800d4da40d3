// Stand-in for Minecraft's ComponentChanges (intermediary class_9326): the data components set on a stack, with their codec.
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public final class class_9326 {
    /** Encodes the changes as a map from component id to the component's own encoding. */
    public static final Codec<class_9326> field_49589 = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_9326 changes) {
            Map<T, T> out = new LinkedHashMap<>();
            for (Map.Entry<class_9331<?>, Object> e : changes.changes.entrySet()) {
                out.put(ops.createString(e.getKey().toString()), encode(ops, e.getKey(), e.getValue()).result().orElseThrow());
            }
            return DataResult.success(ops.createMap(out));
        }
    };
    private final Map<class_9331<?>, Object> changes;

    class_9326(Map<class_9331<?>, Object> changes) {
        this.changes = new LinkedHashMap<>(changes);
    }

    @SuppressWarnings("unchecked")
    private static <T, V> DataResult<T> encode(DynamicOps<T> ops, class_9331<V> type, Object value) {
        return type.codec().encodeStart(ops, (V) value);
    }

    public class_9326 method_58757(Predicate<class_9331<?>> removed) {
        Map<class_9331<?>, Object> kept = new LinkedHashMap<>(changes);
        kept.keySet().removeIf(removed);
        return new class_9326(kept);
    }
}
