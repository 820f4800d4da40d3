// Stand-in for Minecraft's RegistryKey (intermediary class_5321): the id of an entry in a registry.
package net.minecraft;

public record class_5321<T>(class_2960 id) {
    public static <T> class_5321<T> of(class_2960 id) { return new class_5321<>(id); }

    public class_2960 method_29177() { return id; }
}
