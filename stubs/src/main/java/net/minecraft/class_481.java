// Stand-in for Minecraft's CreativeInventoryScreen (intermediary class_481): the creative inventory screen.
package net.minecraft;

public class class_481 extends class_465<class_1723> {
    public class_481(class_746 player) {
        // Minecraft gives this screen its own creative handler, not the player's menu.
        super(player.field_7498, class_2561.method_43473());
    }
}
