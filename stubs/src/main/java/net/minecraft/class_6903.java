// Stand-in for Minecraft's RegistryOps (intermediary class_6903): DynamicOps for a world's registries; the stand-in's codecs look none up, so it passes each call on.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.stream.Stream;

public final class class_6903<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    private class_6903(DynamicOps<T> delegate) {
        this.delegate = delegate;
    }

    public static <T> class_6903<T> method_46632(DynamicOps<T> delegate, class_7225.class_7874 registries) {
        // The registries are dropped, so nothing can look entries up through these ops, unlike
        // Minecraft.
        return new class_6903<>(delegate);
    }

    @Override public T createString(String value) { return delegate.createString(value); }

    @Override public T createInt(int value) { return delegate.createInt(value); }

    @Override public T createList(Stream<T> values) { return delegate.createList(values); }

    @Override public T createMap(Map<T, T> values) { return delegate.createMap(values); }
}
