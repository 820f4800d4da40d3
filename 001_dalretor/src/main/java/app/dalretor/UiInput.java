/*
 * Reads mouse positions from input events and passes coordinates through unchanged. The screen
 * argument is ignored by every helper, a null event yields 0.0, and the scale helpers return their
 * input as is.
 */
package app.dalretor;

import net.minecraft.class_11909;
import net.minecraft.class_437;

/** Mouse coordinate helpers; event coordinates are used as given. */
public final class UiInput {

    private UiInput() {}

    public static double x(class_437 screen, class_11909 event) {
        return event == null ? 0.0 : event.comp_4798();
    }

    public static double y(class_437 screen, class_11909 event) {
        return event == null ? 0.0 : event.comp_4799();
    }

    public static double scaleX(class_437 screen, double x) {
        return x;
    }

    public static double scaleY(class_437 screen, double y) {
        return y;
    }
}
