// Stand-in for Minecraft's PlayerScreenHandler (intermediary class_1723): the player's own inventory menu (sync id 0).
package net.minecraft;

public class class_1723 extends class_1703 {
    public class_1723() {
        super(0);
        // No offhand slot is added, unlike Minecraft's.
        for (int i = 0; i < 9; i++) method_7621(new class_1735(i, 0, 0));
        addPlayerSlots(84);
    }
}
