/*
 * A layout editor that draws sample rows of the payment dock where PaymentPreferences currently
 * places it. The user can move the dock by dragging or with the arrow keys, lock it, or reset it.
 * The dock box is recomputed from the shared PaymentPreferences.INSTANCE on every render and input
 * event, so the screen itself never caches a position. Each move rewrites the preferences as
 * anchor 4 with relative customX/customY values. Preferences are saved on drag release, after each
 * key move, on lock or reset, and again when the screen returns to its parent.
 */
package app.dalretor.payments;

import app.dalretor.ClientGui;
import app.dalretor.market.UiPrefs;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

public final class PaymentDockLayoutScreen extends class_437 {
    private final class_437 parent;
    private boolean dragging;
    /**
     * dx/dy hold the offset from the dock's top-left corner to the point where the press landed.
     * Keeping this offset stops the dock from jumping so that its corner sits under the cursor
     * during a drag.
     */
    private double dx;
    private double dy;

    public PaymentDockLayoutScreen(class_437 parent) {
        super(class_2561.method_43470("Payment dock layout"));
        this.parent = parent;
    }

    /**
     * The box is derived from the current screen size and preferences on each call, so it reflects
     * any change made by a previous event.
     */
    private PaymentNotifications.Box box() {
        PaymentPreferences p = PaymentPreferences.INSTANCE;
        return PaymentNotifications.layout(field_22789, field_22790, p.width, p.visible, p.scale,
                p.anchor, p.customX, p.customY);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, 0xB0101018);
        PaymentPreferences p = PaymentPreferences.INSTANCE;
        PaymentNotifications.Box b = box();
        Matrix3x2fStack pose = g.method_51448();
        pose.pushMatrix();
        pose.translate(b.x(), b.y());
        pose.scale(b.scale(), b.scale());
        // Rows are spaced 40 units apart and are 35 tall, each with a 1-unit accent line on top.
        // They are drawn after the translate and scale, so p.width is measured in unscaled dock
        // units.
        for (int i = 0; i < b.rows(); i++) {
            int y = i * 40;
            g.method_25294(0, y, p.width, y + 35, 0xE6161018);
            g.method_25294(0, y, p.width, y + 1, UiPrefs.INSTANCE.accentColor);
            g.method_51433(field_22793, "PREVIEW · Received 1M", 7, y + 5, 0xFF88FFAA, false);
            g.method_51433(field_22793, "Example player · no payment", 7, y + 20, 0xFFEDEDF5, false);
        }
        pose.popMatrix();
        g.method_25294(0, 0, field_22789, 28, 0xF0161018);
        g.method_51433(field_22793, p.locked ? "Layout locked · L unlocks · R resets"
                : "Drag / arrows move · L locks · R resets", 8, 9, 0xFFFFFFFF, false);
        g.method_25294(0, field_22790 - 35, field_22789, field_22790, 0xF0161018);
        button(g, 8, p.locked ? "Unlock" : "Lock");
        button(g, 100, "Reset");
        button(g, field_22789 - 80, "Done");
        super.method_25394(g, mx, my, delta);
        String hint = null;
        // The hint hit-test reuses the button rectangles drawn by button() and checked in
        // method_25402: height-28 to height-8 vertically, and x ranges 8–80, 100–172 and width-80
        // to width-8.
        if (my >= field_22790 - 28 && my < field_22790 - 8) {
            if (mx >= 8 && mx < 80) hint = "Lock or unlock dock movement in this layout editor. Shortcut: L.";
            else if (mx >= 100 && mx < 172) hint = "Reset the dock position. Payment records and other display settings are preserved. Shortcut: R.";
            else if (mx >= field_22789 - 80 && mx < field_22789 - 8) hint = "Save the position and return. Enter or Escape also returns.";
        }
        if (hint != null) g.method_51447(field_22793, field_22793.method_1728(class_2561.method_43470(hint), Math.min(300, field_22789 - 24)), mx, my);
    }

    private void button(class_332 g, int x, String title) {
        g.method_25294(x, field_22790 - 28, x + 72, field_22790 - 8, 0xFF302A38);
        g.method_51433(field_22793, title, x + 7, field_22790 - 22, 0xFFFFFFFF, false);
    }

    @Override
    public boolean method_25402(class_11909 e, boolean doubled) {
        // Only button 0 is handled here; every other mouse button goes to the default handling.
        if (e.method_74245() != 0) return super.method_25402(e, doubled);
        PaymentPreferences p = PaymentPreferences.INSTANCE;
        if (e.comp_4799() >= field_22790 - 28 && e.comp_4799() < field_22790 - 8) {
            if (e.comp_4798() >= 8 && e.comp_4798() < 80) { p.locked = !p.locked; p.save(); return true; }
            // Reset sets anchor 0 and restores the custom fractions to 0.80 and 0.15, matching the
            // R key.
            if (e.comp_4798() >= 100 && e.comp_4798() < 172) { p.anchor = 0; p.customX = 0.80; p.customY = 0.15; p.save(); return true; }
            if (e.comp_4798() >= field_22789 - 80 && e.comp_4798() < field_22789 - 8) { method_25419(); return true; }
        }
        PaymentNotifications.Box b = box();
        // A drag starts only when the layout is unlocked and the press lands between the top bar
        // (28) and the bottom bar (height-35) and inside the box. Any other left click is still
        // consumed without effect.
        if (!p.locked && e.comp_4799() >= 28 && e.comp_4799() < field_22790 - 35
                && e.comp_4798() >= b.x() && e.comp_4798() < b.x() + b.width()
                && e.comp_4799() >= b.y() && e.comp_4799() < b.y() + b.height()) {
            dragging = true;
            dx = e.comp_4798() - b.x();
            dy = e.comp_4799() - b.y();
            return true;
        }
        return true;
    }

    private void move(double x, double y) {
        PaymentPreferences p = PaymentPreferences.INSTANCE;
        PaymentNotifications.Box b = box();
        // Anchor 4 places the dock at the custom relative position.
        p.anchor = 4;
        // Converts an absolute top-left position into a fraction of the free space. For example,
        // with width 800, box width 200 and x 300, the result is 300/600 = 0.5. Math.max(1, …)
        // avoids dividing by zero when the dock fills the screen, and the clamp keeps the dock on
        // screen. This method does not save; its callers do.
        p.customX = Math.clamp(x / Math.max(1, field_22789 - b.width()), 0.0, 1.0);
        p.customY = Math.clamp(y / Math.max(1, field_22790 - b.height()), 0.0, 1.0);
    }

    @Override
    public boolean method_25403(class_11909 e, double mx, double my) {
        if (dragging) {
            // Subtracting the press offset keeps the grabbed point under the cursor.
            move(e.comp_4798() - dx, e.comp_4799() - dy);
            return true;
        }
        return super.method_25403(e, mx, my);
    }

    @Override
    public boolean method_25406(class_11909 e) {
        if (dragging) {
            dragging = false;
            // Preferences are written once at release rather than on every drag event.
            PaymentPreferences.INSTANCE.save();
            return true;
        }
        return super.method_25406(e);
    }

    @Override
    public boolean method_25404(class_11908 e) {
        // Either of these two key checks closes the screen through method_25419, which also saves.
        if (e.method_74231() || e.method_74230()) {
            method_25419();
            return true;
        }
        PaymentPreferences p = PaymentPreferences.INSTANCE;
        // L and R work even while the layout is locked.
        if (e.comp_4795() == GLFW.GLFW_KEY_L) {
            p.locked = !p.locked;
            p.save();
            return true;
        }
        if (e.comp_4795() == GLFW.GLFW_KEY_R) {
            p.anchor = 0;
            p.customX = 0.80;
            p.customY = 0.15;
            p.save();
            return true;
        }
        // While locked, only L and R act; arrow keys fall through to default handling.
        if (p.locked) return super.method_25404(e);
        PaymentNotifications.Box b = box();
        // The step is 10 units when method_74239 is true and 1 otherwise.
        int d = e.method_74239() ? 10 : 1;
        switch (e.comp_4795()) {
            // The step is applied to the box's current absolute position, so a dock on any preset
            // anchor switches to anchor 4 on its first arrow move.
            case GLFW.GLFW_KEY_LEFT -> move(b.x() - d, b.y());
            case GLFW.GLFW_KEY_RIGHT -> move(b.x() + d, b.y());
            case GLFW.GLFW_KEY_UP -> move(b.x(), b.y() - d);
            case GLFW.GLFW_KEY_DOWN -> move(b.x(), b.y() + d);
            default -> { return super.method_25404(e); }
        }
        p.save();
        return true;
    }

    @Override public boolean method_25421() { return false; }
    /**
     * Saves before returning so that closing keeps the last position.
     */
    @Override public void method_25419() { PaymentPreferences.INSTANCE.save(); ClientGui.setScreen(field_22787, parent); }
}
