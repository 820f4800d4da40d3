/*
 * Holds one lazily created Fabric event per screen object. Screens register listeners through
 * allow, and dispatch runs them, returning true when none exist. reset drops a screen's event so
 * the next init starts with no listeners.
 */
package app.dalretor;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_11905;
import net.minecraft.class_437;

/**
 * A per-screen allow event for typed characters, in the style of Fabric's allowKeyPress: the
 * keyboard mixin dispatches each character here before the screen gets it. Listeners run in
 * registration order, and the first false stops the rest and the screen.
 */
public final class ScreenCharacterEvents {
    /**
     * Weak keys let an entry go once its screen is no longer referenced elsewhere, so closed
     * screens do not pile up here.
     */
    private static final Map<class_437, Event<AllowChar>> EVENTS = new WeakHashMap<>();

    private ScreenCharacterEvents() {}

    @FunctionalInterface
    public interface AllowChar {
        boolean allowChar(class_437 screen, class_11905 input);
    }

    /** Drops the screen's listeners; called as the screen initialises again. */
    public static synchronized void reset(class_437 screen) {
        EVENTS.remove(screen);
    }

    /**
     * Created on first use; later calls for the same screen return the same event, so listeners
     * collect on it.
     */
    public static synchronized Event<AllowChar> allow(class_437 screen) {
        return EVENTS.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AllowChar.class, listeners -> (scr, input) -> {
            // Short-circuits: the first false stops the loop, and the listeners after it never see
            // the character.
            for (AllowChar listener : listeners) if (!listener.allowChar(scr, input)) return false;
            return true;
        }));
    }

    /** False when a listener refuses the character; a screen without listeners lets it through. */
    public static boolean dispatch(class_437 screen, class_11905 input) {
        Event<AllowChar> event;
        // Only the lookup holds the class lock; listeners run outside it.
        synchronized (ScreenCharacterEvents.class) {
            event = EVENTS.get(screen);
        }
        // No event for the screen means the character passes.
        return event == null || event.invoker().allowChar(screen, input);
    }
}
