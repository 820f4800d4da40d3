// Stand-in for Fabric API's Event: listeners run in registration order through an invoker rebuilt at each registration.
package net.fabricmc.fabric.api.event;

import java.util.Arrays;
import java.util.function.Function;

public final class Event<T> {
    private final Function<T[], T> invokerFactory;
    private T[] listeners;
    private volatile T invoker;

    Event(T[] empty, Function<T[], T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        this.listeners = empty;
        this.invoker = invokerFactory.apply(empty);
    }

    /**
     * No phases here; Fabric API can also register listeners by phase.
     */
    public synchronized void register(T listener) {
        listeners = Arrays.copyOf(listeners, listeners.length + 1);
        listeners[listeners.length - 1] = listener;
        invoker = invokerFactory.apply(listeners);
    }

    public T invoker() { return invoker; }
}
