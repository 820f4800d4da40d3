/*
 * Finds and presses widgets on dialog screens by their visible text. Buttons and edit boxes are
 * gathered by walking the screen's widget tree depth-first, and labels are compared in lower case
 * after formatting is stripped. Each click method has its own matching rule: substring with
 * exclusions, scored item match, exact label, or item name and id parsed from bracketed labels.
 * All of them act through press, which builds a click event at the button's centre. Buttons whose
 * field_22764 flag is false are never listed, matched or pressed.
 */
package app.dalretor.market;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.class_11473;
import net.minecraft.class_11530;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_4069;
import net.minecraft.class_4264;
import net.minecraft.class_437;

public final class DialogUi {
    private DialogUi() {}

    public static boolean isDialog(class_437 screen) {
        if (screen == null) return false;
        // A dialog is either of two screen types, and isWaiting is true only for the second.
        return screen instanceof class_11473 || screen instanceof class_11530;
    }

    public static String title(class_437 screen) {
        // Returns an empty string rather than null when there is no screen or no title.
        if (screen == null || screen.method_25440() == null) return "";
        return ItemStacks.stripFormatting(screen.method_25440().getString());
    }

    public static boolean isWaiting(class_437 screen) {
        return screen instanceof class_11530;
    }

    public static List<class_4264> buttons(class_437 screen) {
        List<class_4264> out = new ArrayList<>();
        collect(screen, out, null);
        return out;
    }

    public static List<class_342> editBoxes(class_437 screen) {
        List<class_342> out = new ArrayList<>();
        collectEdit(screen, out);
        return out;
    }

    public static class_342 firstEditBox(class_437 screen) {
        List<class_342> boxes = editBoxes(screen);
        return boxes.isEmpty() ? null : boxes.get(0);
    }

    /**
     * Only the first edit box in tree order is set, and it is cleared before the new text goes in.
     * Returns false when there is no box, the text is null or setting the text throws. A failure
     * to make the box the screen's focus is ignored and still counts as success.
     */
    public static boolean setEditText(class_437 screen, String text) {
        class_342 box = firstEditBox(screen);
        if (box == null || text == null) return false;
        try {
            box.method_25365(true);
            box.method_1852("");
            box.method_1852(text);
            try {
                screen.method_25395(box);
            } catch (Throwable ignored) {
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean clickButtonExactOrContains(class_437 screen, String needle) {
        return clickButton(screen, needle);
    }

    public static String describe(class_437 screen) {
        return "btns=" + buttonLabels(screen) + " edits=" + editBoxes(screen).size();
    }

    /**
     * Buttons are tried in tree order, and the first one matching any needle is pressed. A later
     * needle matching an earlier button therefore wins over the first needle matching a later one.
     * Labels containing cancel, back or close, starting with "change ", or containing "learn more"
     * are never pressed, so a label like "feedback" is skipped as well. Null and blank needles are
     * ignored.
     */
    public static boolean clickButton(class_437 screen, String... needles) {
        if (screen == null || needles == null || needles.length == 0) return false;
        List<class_4264> btns = buttons(screen);
        for (class_4264 b : btns) {
            if (!b.field_22764) continue;
            String msg = messageOf(b).toLowerCase(Locale.ROOT);
            if (msg.contains("cancel") || msg.contains("back") || msg.contains("close")
                || msg.startsWith("change ") || msg.contains("learn more")) continue;
            for (String n : needles) {
                if (n == null || n.isBlank()) continue;
                String needle = n.toLowerCase(Locale.ROOT).trim();
                if (msg.equals(needle) || msg.contains(needle)) return press(b);
            }
        }
        return false;
    }

    public static boolean clickButtonMatchingItem(class_437 screen, String itemQuery) {
        if (screen == null || itemQuery == null || itemQuery.isBlank()) return false;
        String q = itemQuery.toLowerCase(Locale.ROOT).trim();
        String qId = q.replace(' ', '_');
        class_4264 best = null;
        int bestScore = 0;
        for (class_4264 b : buttons(screen)) {
            if (!b.field_22764) continue;
            String msg = messageOf(b).toLowerCase(Locale.ROOT);
            if (msg.isBlank() || msg.equals("cancel") || msg.equals("back") || msg.equals("close")
                || msg.equals("search") || msg.equals("filter")) continue;
            // Scores are 100 for an exact match, 80 for a prefix, 60 for a substring, and 40 when
            // the query contains a label of at least 4 characters. For the query "diamond sword",
            // "diamond sword (x)" scores 80 and "sword" scores 40. Only a strictly higher score
            // replaces best, so ties keep the earlier button.
            int score = 0;
            if (msg.equals(q) || msg.equals(qId)) score = 100;
            else if (msg.startsWith(q) || msg.startsWith(qId)) score = 80;
            else if (msg.contains(q) || msg.contains(qId.replace('_', ' '))) score = 60;
            else if (q.contains(msg) && msg.length() >= 4) score = 40;
            if (score > bestScore) {
                bestScore = score;
                best = b;
            }
        }
        // Any nonzero score is at least 40, so any match at all leads to a press.
        return best != null && bestScore >= 40 && press(best);
    }

    /**
     * Presses the first visible button whose trimmed lower-case label equals the trimmed
     * lower-case text exactly.
     */
    public static boolean clickLabel(class_437 screen, String exact) {
        if (screen == null || exact == null || exact.isBlank()) return false;
        String needle = exact.toLowerCase(Locale.ROOT).trim();
        for (class_4264 b : buttons(screen)) {
            if (!b.field_22764) continue;
            if (!messageOf(b).toLowerCase(Locale.ROOT).trim().equals(needle)) continue;
            return press(b);
        }
        return false;
    }

    /**
     * Needs an exact match on the text after the last ']' or on the id's tail after its last '/'
     * or ':'. For "[minecraft:diamond_sword] Diamond Sword" with query "Diamond_Sword", the label
     * "diamond sword" equals qSpace and the tail "diamond_sword" equals qId; either one is enough.
     */
    public static boolean clickItemByName(class_437 screen, String itemQuery) {
        if (screen == null || itemQuery == null || itemQuery.isBlank()) return false;
        String q = itemQuery.toLowerCase(Locale.ROOT).trim();
        String qSpace = q.replace('_', ' ');
        String qId = qSpace.replace(' ', '_');
        for (class_4264 b : buttons(screen)) {
            if (!b.field_22764) continue;
            String msg = messageOf(b).toLowerCase(Locale.ROOT).trim();
            if (msg.isBlank() || msg.equals("search") || msg.equals("cancel") || msg.equals("back")
                || msg.equals("close") || msg.contains("learn more")) continue;
            String label = msg;
            String id = "";
            // Labels may look like "[namespace:item_id] Name"
            int br = msg.lastIndexOf(']');
            if (br >= 0) {
                label = msg.substring(br + 1).trim();
                // The bracketed id is used only when a '[' comes before the last ']'; otherwise id
                // stays empty and only the name can match.
                int bl = msg.indexOf('[');
                if (bl >= 0 && bl < br) id = msg.substring(bl + 1, br).trim();
            }
            boolean nameHit = label.equals(q) || label.equals(qSpace);
            boolean idHit = false;
            if (!id.isEmpty()) {
                int slash = Math.max(id.lastIndexOf('/'), id.lastIndexOf(':'));
                String tail = slash >= 0 ? id.substring(slash + 1) : id;
                idHit = tail.equals(qId);
            }
            if (!nameHit && !idHit) continue;
            return press(b);
        }
        return false;
    }

    /**
     * Goes through clickButton, so every word is a substring test with the same exclusions; "ok",
     * for example, also matches a label such as "book".
     */
    public static boolean clickFirstConfirm(class_437 screen) {
        return clickButton(screen,
            "confirm", "submit", "done", "continue", "next", "place", "create", "ok", "yes", "accept",
            "none", "no enchant", "no enchantments", "skip");
    }

    public static List<String> buttonLabels(class_437 screen) {
        List<String> out = new ArrayList<>();
        for (class_4264 b : buttons(screen))
            if (b.field_22764) out.add(messageOf(b));
        return out;
    }

    /**
     * Aims at the widget's centre, with width and height floored to 1; for x=100 and width 20 the
     * point is x=110. The mouse-click handler is tried first. If it returns false or throws, the
     * second handler is called and the result is true unless that one throws.
     */
    public static boolean press(class_4264 button) {
        if (button == null || !button.field_22764) return false;
        class_11910 info = new class_11910(0, 0);
        double x = button.method_46426() + Math.max(1, button.method_25368()) / 2.0;
        double y = button.method_46427() + Math.max(1, button.method_25364()) / 2.0;
        class_11909 event = new class_11909(x, y, info);
        try {
            if (button.method_25402(event, false)) return true;
        } catch (Throwable ignored) {
        }
        try {
            button.method_25306(event);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns an empty string when the message is null or reading it throws, so callers can
     * compare labels without null checks.
     */
    private static String messageOf(class_339 widget) {
        try {
            if (widget.method_25369() == null) return "";
            return ItemStacks.stripFormatting(widget.method_25369().getString());
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Depth-first, with a parent before its children. A node that is both a button and a container
     * is added and also searched. A null pred accepts all, which is what buttons passes.
     */
    private static void collect(Object node, List<class_4264> out, Predicate<class_4264> pred) {
        if (node == null) return;
        if (node instanceof class_4264 b && (pred == null || pred.test(b))) out.add(b);
        if (node instanceof class_4069 container) {
            for (class_364 child : container.method_25396())
                collect(child, out, pred);
        }
    }

    /**
     * The tree order here decides which box firstEditBox, and so setEditText, uses.
     */
    private static void collectEdit(Object node, List<class_342> out) {
        if (node == null) return;
        if (node instanceof class_342 box) out.add(box);
        if (node instanceof class_4069 container) {
            for (class_364 child : container.method_25396())
                collectEdit(child, out);
        }
    }
}
