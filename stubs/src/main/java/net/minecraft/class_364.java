// Stand-in for Minecraft's Element (intermediary class_364): something on a screen that takes input.
package net.minecraft;

public interface class_364 {
    default boolean method_25402(class_11909 click, boolean doubled) { return false; }

    default boolean method_25406(class_11909 click) { return false; }

    default boolean method_25403(class_11909 click, double dx, double dy) { return false; }

    default boolean method_25401(double x, double y, double horizontal, double vertical) { return false; }

    default boolean method_25404(class_11908 key) { return false; }

    default boolean method_25400(class_11905 input) { return false; }

    default void method_25365(boolean focused) {}
}
