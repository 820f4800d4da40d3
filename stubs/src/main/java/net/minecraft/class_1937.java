// Stand-in for Minecraft's World (intermediary class_1937): only its registries are read.
package net.minecraft;

public abstract class class_1937 {
    private final class_5455 registries = new class_5455() {};

    public class_5455 method_30349() { return registries; }
}
