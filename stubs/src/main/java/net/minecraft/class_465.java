// Stand-in for Minecraft's HandledScreen (intermediary class_465): a container screen drawing its title, slots and hovered tooltip; a click on a slot goes to the interaction manager.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public abstract class class_465<T extends class_1703> extends class_437 {
    protected final T field_2797;
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_2776;
    protected int field_2800;
    protected class_1735 field_2787;

    protected class_465(T handler, class_2561 title) {
        super(title);
        this.field_2797 = handler;
    }

    public T method_17577() { return field_2797; }

    @Override protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    private class_1735 slotAt(double x, double y) {
        for (class_1735 slot : field_2797.field_7761) {
            double sx = x - field_2776 - slot.field_7873;
            double sy = y - field_2800 - slot.field_7872;
            if (sx >= -1 && sx < 17 && sy >= -1 && sy < 17) return slot;
        }
        return null;
    }

    @Override public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        g.method_25294(field_2776, field_2800, field_2776 + field_2792, field_2800 + field_2779, 0xFFC6C6C6);
        g.method_51433(field_22793, field_22785.getString(), field_2776 + 8, field_2800 + 6, 0xFF404040, false);
        for (class_1735 slot : field_2797.field_7761) {
            g.method_51427(slot.method_7677(), field_2776 + slot.field_7873, field_2800 + slot.field_7872);
        }
        field_2787 = slotAt(mouseX, mouseY);
        if (field_2787 != null && field_2787.method_7681()) {
            class_1799 stack = field_2787.method_7677();
            class_1836 type = field_22787.field_1690.field_1827 ? class_1836.field_41071 : class_1836.field_41070;
            g.method_51434(field_22793, stack.method_7950(class_1792.class_9635.method_59528(field_22787.field_1687), field_22787.field_1724, type), mouseX, mouseY);
        }
    }

    @Override public boolean method_25402(class_11909 click, boolean doubled) {
        class_1735 slot = slotAt(click.comp_4798(), click.comp_4799());
        if (slot == null) return super.method_25402(click, doubled);
        // Every slot click goes as a plain pickup with the mouse button, while Minecraft turns
        // shift-clicks into quick moves and clicks outside the panel into drops.
        field_22787.field_1761.method_2906(field_2797.field_7763, slot.field_7874, click.method_74245(), class_1713.field_7790, field_22787.field_1724);
        return true;
    }

    @Override public boolean method_25404(class_11908 key) {
        // E is fixed here, while Minecraft uses the key bound to the inventory.
        if (key.method_74231() || key.comp_4795() == GLFW.GLFW_KEY_E) {
            method_25419();
            return true;
        }
        return super.method_25404(key);
    }

    @Override public void method_25419() {
        field_22787.field_1724.method_7346();
        super.method_25419();
    }
}
