// Stand-in for Minecraft's NativeImageBackedTexture (intermediary class_1043): a texture made from an image in memory.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
    /**
     * Both arguments are ignored and nothing is uploaded, unlike Minecraft.
     */
    public class_1043(Supplier<String> name, class_1011 image) {}
}
