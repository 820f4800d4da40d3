// Stand-in for Minecraft's DrawContext (intermediary class_332): instead of drawing, it records each visible string with its position and colour.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class class_332 {
    /** A string that was drawn, at its position on the GUI after the matrix transform. */
    public record Drawn(String text, int x, int y, int color) {}

    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<Drawn> drawn = new ArrayList<>();
    private List<class_5481> tooltip;
    private int tooltipX;
    private int tooltipY;

    public List<Drawn> drawn() { return drawn; }

    public Matrix3x2fStack method_51448() { return matrices; }

    /**
     * Fills draw nothing here, unlike Minecraft, which paints the rectangle.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {}

    public void method_44379(int x1, int y1, int x2, int y2) {
        Vector2f a = matrices.transformPosition(new Vector2f(x1, y1));
        Vector2f b = matrices.transformPosition(new Vector2f(x2, y2));
        int[] box = {(int) a.x, (int) a.y, (int) b.x, (int) b.y};
        int[] outer = scissors.peek();
        if (outer != null) box = new int[]{Math.max(box[0], outer[0]), Math.max(box[1], outer[1]), Math.min(box[2], outer[2]), Math.min(box[3], outer[3])};
        scissors.push(box);
    }

    public void method_44380() { scissors.pop(); }

    /** Text whose colour has no alpha is not drawn, as in the game. */
    public void method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        if (text == null || text.isEmpty() || (color >>> 24) == 0) return;
        Vector2f at = matrices.transformPosition(new Vector2f(x, y));
        int[] box = scissors.peek();
        // A string is dropped whole when its start point lies outside the innermost scissor box,
        // whereas Minecraft clips the pixels.
        if (box != null && (at.x < box[0] || at.y < box[1] || at.x >= box[2] || at.y >= box[3])) return;
        drawn.add(new Drawn(text, Math.round(at.x), Math.round(at.y), color));
    }

    public void method_51430(class_327 font, class_5481 text, int x, int y, int color, boolean shadow) {
        method_51433(font, text.string(), x, y, color, shadow);
    }

    public void method_35720(class_327 font, class_5481 text, int x, int y, int color) {
        method_51433(font, text.string(), x, y, color, true);
    }

    /** Draws tooltip lines beside the point, 10 px apart. */
    public void method_51447(class_327 font, List<class_5481> lines, int x, int y) {
        // Unlike Minecraft, no background is drawn and the lines are not moved to stay on screen.
        for (int i = 0; i < lines.size(); i++) method_51433(font, lines.get(i).string(), x + 12, y - 12 + i * 10, 0xFFFFFFFF, true);
    }

    /** Asks for a tooltip of text lines, drawn after the screen. */
    public void method_51434(class_327 font, List<class_2561> lines, int x, int y) {
        tooltip = lines.stream().map(class_2561::method_30937).toList();
        tooltipX = x;
        tooltipY = y;
    }

    public void drawDeferredTooltip() {
        if (tooltip == null) return;
        method_51447(class_310.method_1551().field_1772, tooltip, tooltipX, tooltipY);
        tooltip = null;
    }

    public void method_51427(class_1799 stack, int x, int y) {}

    public void method_70845(class_2960 texture, int x1, int y1, int x2, int y2, float u1, float u2, float v1, float v2) {}
}
