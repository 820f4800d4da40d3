/*
 * Provides one shared instance whose tick method accepts a client and does nothing.
 */
package app.dalretor.market;

import net.minecraft.class_310;

public final class AhAutoFlip {

    public static final AhAutoFlip INSTANCE = new AhAutoFlip();

    private AhAutoFlip() {}

    /** No-op. */
    public void tick(class_310 client) {
    }
}
