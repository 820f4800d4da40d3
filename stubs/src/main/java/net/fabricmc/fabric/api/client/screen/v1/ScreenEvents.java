// Stand-in for Fabric API's ScreenEvents: before and after a screen's init, and after it renders.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    /**
     * Only the two init events and afterRender here; Fabric API also has remove, tick and
     * beforeRender events.
     */
    public static final Event<BeforeInit> BEFORE_INIT = EventFactory.createArrayBacked(BeforeInit.class, ls -> (client, screen, w, h) -> {
        for (BeforeInit l : ls) l.beforeInit(client, screen, w, h);
    });
    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class, ls -> (client, screen, w, h) -> {
        for (AfterInit l : ls) l.afterInit(client, screen, w, h);
    });

    private ScreenEvents() {}

    /** Called by the screen as its init starts: the screen's own events begin anew. */
    public static void reset(class_437 screen) { PerScreen.reset(screen); }

    public static Event<AfterRender> afterRender(class_437 screen) {
        return PerScreen.of(screen, "afterRender", () -> EventFactory.createArrayBacked(AfterRender.class, ls -> (s, g, mx, my, delta) -> {
            for (AfterRender l : ls) l.afterRender(s, g, mx, my, delta);
        }));
    }

    @FunctionalInterface
    public interface BeforeInit {
        void beforeInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
