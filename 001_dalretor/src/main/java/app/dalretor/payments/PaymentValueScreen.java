/*
 * A modal single-line editor for one preference value. On save the accept callback parses and
 * stores the text; if it throws IllegalArgumentException, the exception's message is shown and the
 * screen stays open. The static amount, color and integer helpers are parsers of that kind. The
 * text starts selected, so the first typed character, backspace or paste replaces the whole value,
 * and the length is capped at 64. The panel's x, y and w are recomputed on each render and reused
 * by the click hit tests.
 */
package app.dalretor.payments;

import app.dalretor.ClientGui;
import app.dalretor.market.UiPrefs;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

final class PaymentValueScreen extends class_437 {
    private final class_437 parent;
    private final String description;
    private final java.util.function.Consumer<String> accept;
    private String value;
    private String error = "";
    private boolean selected = true;
    /**
     * Set only during rendering; mouse clicks are tested against the last rendered layout.
     */
    private int x, y, w;

    PaymentValueScreen(class_437 parent, String title, String value, String description,
                        java.util.function.Consumer<String> accept) {
        super(class_2561.method_43470(title));
        this.parent = parent;
        this.value = value;
        this.description = description;
        this.accept = accept;
    }

    static double amount(String raw) {
        // Strips commas and dollar signs, then allows digits with an optional fraction and an
        // optional K, M or B suffix. For example, "1,250.5k" becomes "1250.5K", which gives 1250.5
        // × 10^3 = 1250500. Signs and empty input fail the pattern.
        String s = raw.strip().replace(",", "").replace("$", "").toUpperCase(java.util.Locale.ROOT);
        if (!s.matches("[0-9]+(?:\\.[0-9]+)?[KMB]?")) {
            throw new IllegalArgumentException("Enter a positive amount or zero, such as 250K.");
        }
        char last = s.charAt(s.length() - 1);
        int power = last == 'K' ? 3 : last == 'M' ? 6 : last == 'B' ? 9 : 0;
        java.math.BigDecimal n = new java.math.BigDecimal(power == 0 ? s : s.substring(0, s.length() - 1))
                .scaleByPowerOfTen(power);
        // The limit is inclusive: exactly 10^15 is accepted.
        if (n.compareTo(new java.math.BigDecimal("1000000000000000")) > 0) {
            throw new IllegalArgumentException("Maximum amount is 1,000,000,000,000,000.");
        }
        return n.doubleValue();
    }

    static int color(String raw) {
        // The leading # is optional. The result is a 24-bit RGB value with no alpha byte, so
        // "#88FFAA" gives 0x88FFAA.
        String s = raw.strip().replaceFirst("^#", "");
        if (!s.matches("[a-fA-F0-9]{6}")) throw new IllegalArgumentException("Use six hexadecimal digits, such as #88FFAA.");
        return Integer.parseInt(s, 16);
    }

    /**
     * The bounds are inclusive, and both unparsable and out-of-range input raise the same message.
     */
    static int integer(String raw, int min, int max) {
        try {
            int n = Integer.parseInt(raw.strip());
            if (n >= min && n <= max) return n;
        } catch (NumberFormatException ignored) {}
        throw new IllegalArgumentException("Enter a whole number from " + min + " to " + max + '.');
    }

    /**
     * When accept throws, preferences are not saved and the screen stays open showing the error.
     */
    private void save() {
        try {
            accept.accept(value);
            PaymentPreferences.INSTANCE.save();
            method_25419();
        } catch (IllegalArgumentException e) {
            error = e.getMessage();
        }
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        w = Math.min(420, field_22789 - 20);
        x = (field_22789 - w) / 2;
        // The panel is 172 tall and centered vertically, but its top never goes above 8.
        y = Math.max(8, (field_22790 - 172) / 2);
        g.method_25294(0, 0, field_22789, field_22790, 0x90000000);
        g.method_25294(x, y, x + w, y + 172, 0xFF161018);
        g.method_25294(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
        g.method_51433(field_22793, field_22793.method_27523(method_25440().getString(), w - 24), x + 12, y + 13, 0xFFFFFFFF, false);
        g.method_51433(field_22793, field_22793.method_27523(description, w - 24), x + 12, y + 37, 0xFFCCCCCC, false);
        g.method_25294(x + 12, y + 59, x + w - 12, y + 84, selected ? 0xFF514052 : 0xFF302A38);
        // The value is trimmed to fit the field, and a cursor bar toggles every 400 ms.
        String shown = field_22793.method_27524(value, w - 35, true) + (System.currentTimeMillis() / 400 % 2 == 0 ? "|" : "");
        g.method_51433(field_22793, shown, x + 18, y + 68, 0xFFFFFFFF, false);
        g.method_51433(field_22793, field_22793.method_27523(error, w - 24), x + 12, y + 96, 0xFFFF9999, false);
        g.method_25294(x + 12, y + 132, x + 102, y + 154, UiPrefs.INSTANCE.accentColor);
        g.method_51433(field_22793, "Save", x + 40, y + 139, 0xFFFFFFFF, false);
        g.method_25294(x + 112, y + 132, x + 202, y + 154, 0xFF302A38);
        g.method_51433(field_22793, "Cancel", x + 134, y + 139, 0xFFFFFFFF, false);
        super.method_25394(g, mx, my, delta);
    }

    @Override
    public boolean method_25402(class_11909 e, boolean doubled) {
        // These rectangles match the Save and Cancel boxes drawn in method_25394.
        if (e.method_74245() == 0 && e.comp_4799() >= y + 132 && e.comp_4799() < y + 154) {
            if (e.comp_4798() >= x + 12 && e.comp_4798() < x + 102) { save(); return true; }
            if (e.comp_4798() >= x + 112 && e.comp_4798() < x + 202) { method_25419(); return true; }
        }
        return super.method_25402(e, doubled);
    }

    @Override
    public boolean method_25404(class_11908 e) {
        if (e.method_74231()) { method_25419(); return true; }
        if (e.comp_4795() == GLFW.GLFW_KEY_ENTER || e.comp_4795() == GLFW.GLFW_KEY_KP_ENTER) { save(); return true; }
        if (e.comp_4795() == GLFW.GLFW_KEY_BACKSPACE) {
            // With the value selected, backspace clears it completely; otherwise it removes the
            // last character, and an empty value stays empty.
            if (selected) value = "";
            else if (!value.isEmpty()) value = value.substring(0, value.length() - 1);
            selected = false; error = ""; return true;
        }
        if (e.method_74243()) {
            String pasted = field_22787.field_1774.method_1460();
            if (pasted != null) {
                // Pasted text replaces a selected value or is appended to it, and the result is
                // cut to 64 characters.
                String next = (selected ? "" : value) + pasted;
                value = next.substring(0, Math.min(64, next.length()));
                selected = false;
            }
            error = "";
            return true;
        }
        // Re-selects the whole value so that the next input replaces it.
        if (e.method_74241()) { selected = true; return true; }
        return super.method_25404(e);
    }

    @Override
    public boolean method_25400(class_11905 e) {
        // While the value is selected a character is accepted even at 64 characters, because it
        // replaces the value.
        if (e.method_74227() && (selected || value.length() < 64)) {
            value = (selected ? "" : value) + e.method_74226();
            selected = false; error = "";
            return true;
        }
        return false;
    }

    @Override
    public void method_49589() {
        super.method_49589();
        // Input focus is marked true when the screen initializes and false when it is removed.
        app.dalretor.TextInputFocus.update(field_22787, this, true);
    }

    @Override public void method_25432() { app.dalretor.TextInputFocus.update(field_22787, this, false); super.method_25432(); }
    @Override public boolean method_25421() { return false; }
    @Override public void method_25419() { ClientGui.setScreen(field_22787, parent); }
}
