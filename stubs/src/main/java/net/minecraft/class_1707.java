// Stand-in for Minecraft's GenericContainerScreenHandler (intermediary class_1707): a chest menu of rows of 9 slots over the player's 36.
package net.minecraft;

public class class_1707 extends class_1703 {
    private final int rows;

    /**
     * Holds no inventory or menu type, unlike Minecraft's.
     */
    public class_1707(int syncId, int rows) {
        super(syncId);
        this.rows = rows;
        addRows(rows, 18);
        addPlayerSlots(18 + rows * 18 + 13);
    }

    public int method_17388() { return rows; }
}
