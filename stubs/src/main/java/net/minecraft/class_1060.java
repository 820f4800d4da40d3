// Stand-in for Minecraft's TextureManager (intermediary class_1060): textures are registered and released by id; the stand-in draws none, so keeps none.
package net.minecraft;

public class class_1060 {
    /**
     * Drops the texture; Minecraft's stores it under the id.
     */
    public void method_4616(class_2960 id, class_1044 texture) {}

    public void method_4615(class_2960 id) {}
}
