// Stand-in for Minecraft's ComponentType (intermediary class_9331): the id and codec of one kind of item data.
package net.minecraft;

import com.mojang.serialization.Codec;

public final class class_9331<T> {
    private final String id;
    private final Codec<T> codec;

    class_9331(String id, Codec<T> codec) {
        this.id = id;
        this.codec = codec;
    }

    public Codec<T> codec() { return codec; }

    @Override public String toString() { return id; }
}
