// Stand-in for Minecraft's GenericContainerScreen (intermediary class_476): the screen of a chest menu, sized by its rows.
package net.minecraft;

public class class_476 extends class_465<class_1707> {
    public class_476(class_1707 handler, class_2561 title) {
        super(handler, title);
        field_2779 = 114 + handler.method_17388() * 18;
    }
}
