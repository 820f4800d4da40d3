/*
 * Single-line text editor used by LiveFilterScreen: it holds its own value string, draws it with a
 * blinking caret, and passes it to the save callback on Save or Enter. The callback validates and
 * stores the value; if it throws IllegalArgumentException or IllegalStateException, the message is
 * shown and the editor stays open, otherwise the screen returns to its parent. Text starts fully
 * selected, so the first typed character or paste replaces it, and typing or pasting is capped at
 * 2048 characters. Text input focus is registered through TextInputFocus in method_49589 and
 * released in method_25432.
 */
package app.dalretor.live;

import app.dalretor.ClientGui;
import app.dalretor.TextInputFocus;
import app.dalretor.market.UiPrefs;

import java.util.function.Consumer;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import org.lwjgl.glfw.GLFW;

final class LiveValueScreen extends class_437 {
    private final class_437 parent;
    private final String help;
    private final Consumer<String> action;
    private String value;
    private String error = "";
    /**
     * While true, the whole value counts as selected: backspace clears it all, and typing or
     * pasting replaces it.
     */
    private boolean selected = true;
    private int x;
    private int y;
    private int w;
    private int h;

    LiveValueScreen(class_437 parent, String title, String value, String help, Consumer<String> action) {
        super(class_2561.method_43470(title));
        this.parent = parent;
        this.value = value;
        this.help = help;
        this.action = action;
    }

    /**
     * Returns to the parent only when the callback completes; a rejected value stays in the box
     * for correction.
     */
    private void save() {
        try {
            action.accept(value);
            method_25419();
        } catch (IllegalArgumentException | IllegalStateException e) {
            error = e.getMessage() == null ? "Could not save this preference." : e.getMessage();
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mx, int my, float delta) {
        w = Math.min(460, field_22789 - 20);
        h = Math.min(220, field_22790 - 20);
        x = (field_22789 - w) / 2;
        y = (field_22790 - h) / 2;
        graphics.method_25294(0, 0, field_22789, field_22790, 0x90000000);
        graphics.method_25294(x, y, x + w, y + h, 0xFF161018);
        graphics.method_25294(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
        graphics.method_51433(field_22793, field_22793.method_27523(method_25440().getString(), w - 24), x + 12, y + 13,
                0xFFFFFFFF, false);
        int line = y + 35;
        // Help lines stop before the input box area, so long help is cut off instead of
        // overlapping the box.
        for (class_5481 text : field_22793.method_1728(class_2561.method_43470(help), w - 24)) {
            if (line > y + h - 95) break;
            graphics.method_35720(field_22793, text, x + 12, line, 0xFFCCCCCC);
            line += 11;
        }
        int field = y + h - 84;
        graphics.method_25294(x + 12, field, x + w - 12, field + 25, selected ? 0xFF514052 : 0xFF302A38);
        // Value trimmed to the box width, followed by a caret that is shown on alternate 400 ms
        // intervals.
        graphics.method_51433(field_22793,
                field_22793.method_27524(value, w - 35, true)
                        + ((System.currentTimeMillis() / 400) % 2 == 0 ? "|" : ""),
                x + 18, field + 8, 0xFFFFFFFF, false);
        graphics.method_51433(field_22793, field_22793.method_27523(error, w - 24), x + 12, y + h - 47,
                0xFFFF9999, false);
        graphics.method_25294(x + 12, y + h - 31, x + 102, y + h - 9, UiPrefs.INSTANCE.accentColor);
        graphics.method_51433(field_22793, "Save", x + 40, y + h - 24, 0xFFFFFFFF, false);
        graphics.method_25294(x + 112, y + h - 31, x + 202, y + h - 9, 0xFF302A38);
        graphics.method_51433(field_22793, "Cancel", x + 134, y + h - 24, 0xFFFFFFFF, false);
        super.method_25394(graphics, mx, my, delta);
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubled) {
        // Save and Cancel share one button row at the bottom, matching the rectangles drawn there.
        if (event.method_74245() == 0 && event.comp_4799() >= y + h - 31 && event.comp_4799() < y + h - 9) {
            if (event.comp_4798() >= x + 12 && event.comp_4798() < x + 102) { save(); return true; }
            if (event.comp_4798() >= x + 112 && event.comp_4798() < x + 202) { method_25419(); return true; }
        }
        return super.method_25402(event, doubled);
    }

    @Override
    public boolean method_25404(class_11908 event) {
        if (event.method_74231()) { method_25419(); return true; }
        if (event.method_74230()) { save(); return true; }
        // Reselects the whole value so the next input replaces it.
        if (event.method_74241()) { selected = true; return true; }
        if (event.comp_4795() == GLFW.GLFW_KEY_BACKSPACE) {
            // Removes one code point, so a character stored as a surrogate pair is deleted whole.
            if (selected) value = "";
            else if (!value.isEmpty())
                value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
            selected = false;
            error = "";
            return true;
        }
        if (event.method_74243()) {
            String text = field_22787.field_1774.method_1460();
            if (text != null) {
                // Pasted text replaces a selected value or is appended, then the result is cut to
                // 2048 chars.
                String next = (selected ? "" : value) + text;
                value = next.substring(0, Math.min(next.length(), 2048));
                selected = false;
            }
            error = "";
            return true;
        }
        return super.method_25404(event);
    }

    @Override
    public boolean method_25400(class_11905 event) {
        // Rejects characters method_74227 refuses, and appending once the value holds 2048 chars;
        // a selected value is replaced regardless of length.
        if (!event.method_74227() || !selected && value.length() >= 2048) return false;
        value = (selected ? "" : value) + event.method_74226();
        selected = false;
        error = "";
        return true;
    }

    @Override
    public void method_49589() {
        super.method_49589();
        // Registers this editor as taking text input; released again in method_25432 before the
        // superclass teardown.
        TextInputFocus.update(field_22787, this, true);
    }

    @Override
    public void method_25432() {
        TextInputFocus.update(field_22787, this, false);
        super.method_25432();
    }

    @Override public void method_25419() { ClientGui.setScreen(field_22787, parent); }
    @Override public boolean method_25421() { return false; }
}
