// Stand-in for Minecraft's ClientPlayerInteractionManager (intermediary class_636): records each slot click sent to the server.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_636 {
    /** A slot click as the server receives it. */
    public record SlotClick(int syncId, int slot, int button, class_1713 action) {}

    private final List<SlotClick> clicks = new CopyOnWriteArrayList<>();

    public void method_2906(int syncId, int slot, int button, class_1713 action, class_1657 player) {
        // Records only, while Minecraft also applies the click to the open menu locally.
        clicks.add(new SlotClick(syncId, slot, button, action));
    }

    public List<SlotClick> clicks() { return clicks; }
}
