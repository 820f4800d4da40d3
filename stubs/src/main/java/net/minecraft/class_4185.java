// Stand-in for Minecraft's ButtonWidget (intermediary class_4185): a pressable widget that runs an action.
package net.minecraft;

import java.util.function.Consumer;

public class class_4185 extends class_4264 {
    private final Consumer<class_4185> onPress;

    public class_4185(int x, int y, int width, int height, class_2561 message, Consumer<class_4185> onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    @Override public void method_25306(class_11907 input) { onPress.accept(this); }
}
