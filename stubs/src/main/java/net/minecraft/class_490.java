// Stand-in for Minecraft's InventoryScreen (intermediary class_490): the player's own inventory screen.
package net.minecraft;

public class class_490 extends class_465<class_1723> {
    public class_490(class_746 player) {
        super(player.field_7498, class_2561.method_43471("container.crafting"));
    }
}
