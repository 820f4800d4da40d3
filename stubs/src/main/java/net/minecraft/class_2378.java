// Stand-in for Minecraft's Registry (intermediary class_2378): values by id, filled as the stand-in host meets them.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class class_2378<T> {
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new java.util.IdentityHashMap<>();

    /**
     * Takes values at any time and replaces a repeated id; Minecraft's registries refuse both.
     */
    public synchronized T register(class_2960 id, T value) {
        byId.put(id, new class_6880.class_6883<>(class_5321.of(id), value));
        ids.put(value, id);
        return value;
    }

    public synchronized class_2960 method_10221(T value) { return ids.get(value); }

    public synchronized Set<class_2960> method_10235() { return Set.copyOf(byId.keySet()); }

    public synchronized Optional<class_6880.class_6883<T>> method_10223(class_2960 id) { return Optional.ofNullable(byId.get(id)); }
}
