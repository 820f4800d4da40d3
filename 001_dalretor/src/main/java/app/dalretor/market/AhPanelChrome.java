/*
 * Draws and handles the title strip shared by the market panels. drawTitle fills the rects array
 * that onClick then hit-tests, so it must run before clicks are handled. onClick may start a drag,
 * onDrag moves the panel while that same panel is dragged, and onRelease ends the drag and saves
 * UiPrefs. Minimised state lives only in a static set for this session. Dragged positions go into
 * UiPrefs arrays indexed by Id ordinal, where a negative value means the caller's automatic
 * position.
 */
package app.dalretor.market;

import java.util.EnumSet;

import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * The 14 px title strip of the market panels: title, minimise and lock buttons, and dragging by
 * the strip. Dragged positions are kept in UiPrefs; a minimised panel shows only the strip.
 */
public final class AhPanelChrome {
    /**
     * The ordinal indexes UiPrefs.panelX and panelY, so reordering these constants changes which
     * saved position each panel gets.
     */
    public enum Id { SEARCH, ORDER, MARKET }

    private static final int TITLE_H = 14;
    /**
     * Not saved anywhere. dragging is one static field, so only one panel can be dragged at a
     * time.
     */
    private static final EnumSet<Id> MINIMIZED = EnumSet.noneOf(Id.class);
    private static Id dragging;
    /**
     * Offset of the grab point from the panel's corner, which keeps the clicked point under the
     * cursor during a drag.
     */
    private static double grabX, grabY;

    private AhPanelChrome() {
    }

    public static boolean isMinimized(Id id) {
        return MINIMIZED.contains(id);
    }

    /**
     * Draws the strip and writes the button boxes into rects as x, y, w, h: [0..3] minimise,
     * [4..7] lock.
     */
    public static void drawTitle(class_332 g, class_310 client, Id id, int x, int y, int w, String title, int[] rects) {
        boolean locked = UiPrefs.INSTANCE.panelsLocked;
        g.method_25294(x, y, x + w, y + TITLE_H, 0xFF1C1C2A);
        g.method_51433(client.field_1772, title, x + 6, y + 3, 0xFFFFFFFF, false);
        // The minimise box sits 13 px in from the right edge and the lock box 27 px in, both 12×12
        // and 1 px below the top. For example, x=100 and w=200 put minimise at x=287 and lock at
        // x=273.
        int[] boxes = {x + w - 13, y + 1, 12, 12, x + w - 27, y + 1, 12, 12};
        System.arraycopy(boxes, 0, rects, 0, boxes.length);
        g.method_25294(rects[0], rects[1], rects[0] + 12, rects[1] + 12, 0xFF2A2A3A);
        g.method_51433(client.field_1772, isMinimized(id) ? "+" : "-", rects[0] + 3, rects[1] + 2, 0xFFCCCCDD, false);
        g.method_25294(rects[4], rects[5], rects[4] + 12, rects[5] + 12, locked ? UiPrefs.INSTANCE.accentColor : 0xFF2A2A3A);
        g.method_51433(client.field_1772, "L", rects[4] + 3, rects[5] + 2, locked ? 0xFFFFFFFF : 0xFF777788, false);
    }

    public static boolean hitTitle(double mx, double my, int x, int y, int w) {
        return mx >= x && mx < x + w && my >= y && my < y + TITLE_H;
    }

    /** Minimise, lock, or the start of a drag (unless locked); true when the click was used. */
    public static boolean onClick(Id id, double mx, double my, int x, int y, int w, int[] rects) {
        if (inside(mx, my, rects, 0)) {
            // remove returns false when the panel was not minimised, and in that case it is added,
            // so each click toggles the state.
            if (!MINIMIZED.remove(id)) MINIMIZED.add(id);
            return true;
        }
        if (inside(mx, my, rects, 4)) {
            UiPrefs.INSTANCE.toggleLock();
            return true;
        }
        // A locked panel can still be minimised and unlocked; only dragging is refused.
        if (UiPrefs.INSTANCE.panelsLocked || !hitTitle(mx, my, x, y, w)) return false;
        dragging = id;
        grabX = mx - x;
        grabY = my - y;
        return true;
    }

    /** Moves the panel under the mouse, kept on screen; true while this panel is dragged. */
    public static boolean onDrag(Id id, double mx, double my, int screenW, int screenH, int panelW, int panelH) {
        if (dragging != id) return false;
        // A minimised panel is kept on screen by its strip height alone, so it can sit lower than
        // the full panel could.
        int h = isMinimized(id) ? TITLE_H : panelH;
        UiPrefs p = UiPrefs.INSTANCE;
        // Math.max(0, …) keeps the range valid when the panel is larger than the screen, which
        // pins it at 0. For example, screenW 400 and panelW 150 clamp a target of 300 to 250.
        p.panelX[id.ordinal()] = (int) Math.clamp(mx - grabX, 0, Math.max(0, screenW - panelW));
        p.panelY[id.ordinal()] = (int) Math.clamp(my - grabY, 0, Math.max(0, screenH - h));
        return true;
    }

    /** Ends a drag and saves the new position. */
    public static void onRelease() {
        if (dragging == null) return;
        dragging = null;
        // Saves only when a drag was active, so an ordinary release writes nothing.
        UiPrefs.INSTANCE.save();
    }

    public static int resolvedX(Id id, int autoX) {
        int v = UiPrefs.INSTANCE.panelX[id.ordinal()];
        // A negative saved coordinate means the panel was never dragged, so the automatic position
        // is used.
        return v < 0 ? autoX : v;
    }

    public static int resolvedY(Id id, int autoY) {
        int v = UiPrefs.INSTANCE.panelY[id.ordinal()];
        return v < 0 ? autoY : v;
    }

    private static boolean inside(double mx, double my, int[] r, int i) {
        // Reads the box at r[i..i+3] as x, y, w, h, with the right and bottom edges excluded.
        return mx >= r[i] && mx < r[i] + r[i + 2] && my >= r[i + 1] && my < r[i + 1] + r[i + 3];
    }
}
