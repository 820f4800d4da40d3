// Stand-in for Minecraft's ClickEvent (intermediary class_2558) with its RunCommand record (class_10609).
package net.minecraft;

public interface class_2558 {
    record class_10609(String command) implements class_2558 {}
}
