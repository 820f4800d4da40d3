/*
 * Computes where the live dock goes and how much it scales. The requested percentage shrinks until
 * the dock fits inside 4 px margins, but never below 0.1.
 */
package app.dalretor.live;

/** Places the live queue dock: scaled to fit the screen, kept inside it, −1 = default top right. */
public final class LiveDockLayout {
    /** Unscaled height: a title and two lines. */
    public static final int HEIGHT = 52;
    private static final int MARGIN = 4;

    private LiveDockLayout() {}

    /** Screen position and scale; width and height are unscaled. */
    public record Box(float x, float y, float scale, int width, int height) {}

    public static Box fit(int screenW, int screenH, int width, int scalePercent, int x, int y) {
        int w = Math.max(40, width);
        // For example, a 320×240 screen with width 400 at 100 % gives min(1, 312/400, 232/52) =
        // 0.78.
        float scale = Math.min(Math.max(scalePercent, 1) / 100f,
                Math.min((screenW - 2f * MARGIN) / w, (screenH - 2f * MARGIN) / HEIGHT));
        scale = Math.max(scale, 0.1f);
        float maxX = Math.max(0, screenW - w * scale), maxY = Math.max(0, screenH - HEIGHT * scale);
        // A negative x puts the dock's right edge 4 px in from the screen edge.
        float left = x < 0 ? maxX - MARGIN : x, top = y < 0 ? MARGIN : y;
        return new Box(Math.clamp(left, 0, maxX), Math.clamp(top, 0, maxY), scale, w, HEIGHT);
    }
}
