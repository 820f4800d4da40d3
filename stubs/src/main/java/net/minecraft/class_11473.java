// Stand-in for Minecraft's DialogScreen (intermediary class_11473): a server dialog showing the widgets it is given.
package net.minecraft;

import java.util.List;

public class class_11473 extends class_437 {
    private final List<class_339> widgets;

    /**
     * Takes ready-made widgets; Minecraft's builds them from a dialog.
     */
    public class_11473(class_2561 title, List<class_339> widgets) {
        super(title);
        this.widgets = widgets;
    }

    @Override protected void method_25426() {
        for (class_339 widget : widgets) method_37063(widget);
    }

    @Override public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_51433(field_22793, field_22785.getString(), field_22789 / 2 - field_22793.method_1727(field_22785.getString()) / 2, 20, 0xFFFFFFFF, true);
        super.method_25394(g, mouseX, mouseY, delta);
    }
}
