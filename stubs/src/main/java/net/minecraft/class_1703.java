// Stand-in for Minecraft's ScreenHandler (intermediary class_1703): a menu's sync id and slots.
package net.minecraft;

public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = new class_2371<>();
    public final int field_7763;

    protected class_1703(int syncId) {
        this.field_7763 = syncId;
    }

    protected class_1735 method_7621(class_1735 slot) {
        field_7761.add(slot);
        return slot;
    }

    /** Adds rows of 9 slots, 18 pixels apart, the first row at y. */
    protected void addRows(int rows, int y) {
        for (int i = 0; i < rows * 9; i++) method_7621(new class_1735(field_7761.size(), 8 + (i % 9) * 18, y + (i / 9) * 18));
    }

    /** Adds the 27 inventory and 9 hotbar slots below a menu whose top row starts at y. */
    protected void addPlayerSlots(int y) {
        addRows(3, y);
        addRows(1, y + 58);
    }

    /** The stack carried on the cursor: nothing is ever picked up in the stand-in host. */
    public class_1799 method_34255() { return class_1799.field_8037; }
}
