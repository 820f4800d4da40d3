// Stand-in for Fabric API's per-screen event storage: each screen gets new events at every init.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;

final class PerScreen {
    private static final Map<class_437, Map<String, Event<?>>> EVENTS = new WeakHashMap<>();

    private PerScreen() {}

    static synchronized void reset(class_437 screen) { EVENTS.put(screen, new HashMap<>()); }

    @SuppressWarnings("unchecked")
    static synchronized <T> Event<T> of(class_437 screen, String kind, Supplier<Event<T>> make) {
        // A null screen, or one never initialised, still gets events here; Fabric API throws for
        // both.
        return (Event<T>) EVENTS.computeIfAbsent(screen, s -> new HashMap<>()).computeIfAbsent(kind, k -> make.get());
    }
}
