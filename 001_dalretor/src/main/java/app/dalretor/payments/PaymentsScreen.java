/*
 * Draws a payments panel with three tabs: receipt history, settings and notification dock cards.
 * Each draw pass recomputes the layout, clears `targets` and refills it with every button and row
 * it draws. Clicks and keyboard activation therefore act on whatever the last frame drew. The
 * settings tab rebuilds its rows from `PaymentPreferences` and `AuctionPrefs` on every frame, and
 * each row carries a toggle or an edit action that opens `PaymentValueScreen`. The tabs share
 * `tab`, `scroll`, `focus` and `receiptFilter`, so a dock card's Receipts button can switch to
 * history narrowed to that card's receipts.
 */
package app.dalretor.payments;

import app.dalretor.ClientGui;
import app.dalretor.auction.AuctionPrefs;
import app.dalretor.auction.PayBackDock;
import app.dalretor.market.MoneyFmt;
import app.dalretor.market.UiPrefs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

public final class PaymentsScreen extends class_437 {
    /**
     * One settings line: the displayed label and current value, its help text, and the action that
     * changes the preference.
     */
    private record Row(String label, String value, String help, Runnable action) {}

    /**
     * A clickable strip recorded while drawing. Hit tests, the tooltip and the keyboard underline
     * treat its height as 20 pixels, whatever was drawn.
     */
    private record Target(int x, int y, int w, String help, Runnable action) {}

    /**
     * The screen restored by `method_25419`.
     */
    private final class_437 parent;
    /**
     * Rebuilt by `rows()` only while the settings tab is drawn. The key handler reads whatever the
     * last build left.
     */
    private final List<Row> rows = new ArrayList<>();
    /**
     * Cleared at the start of each draw. Insertion order is draw order, which decides both Tab
     * order and which overlapping target a click hits first.
     */
    private final List<Target> targets = new ArrayList<>();
    /**
     * 1 is settings and 2 is dock. Any other value falls into the history branch, and the code
     * only ever assigns 0 to it.
     */
    private int tab;
    /**
     * Pixel offset into the current list. It is clamped to the content height on the next draw, so
     * handlers may leave it too large.
     */
    private int scroll;
    /**
     * Panel geometry from the most recent draw. The scroll and key handlers use these values, so
     * they reflect the previous frame.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    /**
     * The vertical bounds of the scrolling list area, between the tab buttons and the Close
     * button.
     */
    private int top;
    private int bottom;
    /**
     * Index of the keyboard-focused settings row. It is wrapped with `floorMod` because it can run
     * past either end.
     */
    private int focus;
    /**
     * Index into `targets`. It is reduced with `floorMod` on use because the number of targets can
     * change between frames.
     */
    private int targetFocus;
    /**
     * While true, the focused target is underlined and the activation key runs it instead of the
     * focused settings row.
     */
    private boolean keyboardTargets;
    /**
     * An empty set shows every receipt. A non-empty set limits history to receipts whose id it
     * contains.
     */
    private Set<String> receiptFilter = Set.of();

    public PaymentsScreen(class_437 parent) {
        super(class_2561.method_43470("Payments"));
        this.parent = parent;
    }

    private void row(String label, String value, String help, Runnable action) {
        rows.add(new Row(label, value, help, action));
    }

    /**
     * Fills `rows` with 28 entries. Toggles on `AuctionPrefs` save it inline. `PaymentPreferences`
     * changes rely on the caller's save, which the click wrapper and key handler perform right
     * after running the action.
     */
    private void rows() {
        rows.clear();
        PaymentPreferences p = PaymentPreferences.INSTANCE;
        AuctionPrefs a = AuctionPrefs.INSTANCE;
        row("One-click repayment", a.payBackOneClick ? "Send now" : "OFF",
            "ON sends the selected receipt once. OFF fills chat or copies a command. No automatic payment is triggered by receiving money.",
            () -> { a.payBackOneClick = !a.payBackOneClick; a.save(); });
        row("When one-click is off", "clipboard".equals(a.payMode) ? "Copy" : "Fill chat",
            "Fill opens chat for review. Copy only puts the command on your clipboard. A legacy Send mode is ignored while one-click is OFF.",
            () -> { a.payMode = "clipboard".equals(a.payMode) ? "fill" : "clipboard"; a.save(); });
        row("Repayment chat buttons", p.buttons ? "ON" : "OFF",
            "Show 1:1 and 2× buttons on incoming receipts. The current repayment mode and account permissions are checked again when clicked.",
            () -> p.buttons = !p.buttons);
        row("Color payment chat", a.colorMoneyChat ? "ON" : "OFF",
            "Apply incoming/outgoing colors while preserving existing links and hover information.",
            () -> { a.colorMoneyChat = !a.colorMoneyChat; a.save(); });
        // "#%06X" prints the int as six zero-padded uppercase hex digits, for example 0x88FFAA
        // becomes "#88FFAA".
        row("Incoming color", "#%06X".formatted(p.incomingColor),
            "Enter any six-digit hexadecimal color for incoming messages and notifications.",
            () -> edit("Incoming color", "#%06X".formatted(p.incomingColor), "Six hexadecimal digits, such as #88FFAA.", v -> p.incomingColor = PaymentValueScreen.color(v)));
        row("Outgoing color", "#%06X".formatted(p.outgoingColor),
            "Enter an exact outgoing payment color. This changes presentation only.",
            () -> edit("Outgoing color", "#%06X".formatted(p.outgoingColor), "Six hexadecimal digits, such as #FF9999.", v -> p.outgoingColor = PaymentValueScreen.color(v)));
        row("Hide chat below", MoneyFmt.format(a.hidePaidYouBelow),
            "Enter the minimum incoming amount shown in chat. K/M/B accepted. Hidden receipts still enter local history.",
            () -> edit("Hide chat below", BigDecimal.valueOf(a.hidePaidYouBelow).toPlainString(), "Exact amount; K/M/B accepted. Zero shows all.", v -> {
                // This edit saves `AuctionPrefs` itself, because the outer save only covers
                // `PaymentPreferences`.
                a.hidePaidYouBelow = PaymentValueScreen.amount(v);
                a.save();
            }));
        row("Small-payment filter", a.hideSmallAlways ? "Always" : "During auction",
            "Choose whether the chat minimum applies all the time or only while an auction runs.",
            () -> { a.hideSmallAlways = !a.hideSmallAlways; a.save(); });
        row("Hide chat dividers", a.hideHashDividers ? "ON" : "OFF",
            "Hide pure decorative divider lines. Other messages remain visible.",
            () -> { a.hideHashDividers = !a.hideHashDividers; a.save(); });
        row("Payment notifications", a.showPayDock ? "ON" : "OFF",
            "Display recent payments in a HUD dock. OFF hides notifications without deleting history.",
            () -> { a.showPayDock = !a.showPayDock; a.save(); });
        row("Notification minimum", MoneyFmt.format(p.minimum),
            "Enter the minimum in-game amount that creates a notification; independent of the chat filter.",
            () -> edit("Notification minimum", BigDecimal.valueOf(p.minimum).toPlainString(), "Exact amount; K/M/B accepted. Zero shows all.", v -> p.minimum = PaymentValueScreen.amount(v)));
        row("Incoming notifications", p.incoming ? "ON" : "OFF", "Show incoming payments meeting the minimum.", () -> p.incoming = !p.incoming);
        row("Outgoing notifications", p.outgoing ? "ON" : "OFF", "Show outgoing payments meeting the minimum.", () -> p.outgoing = !p.outgoing);
        // `PaymentValueScreen.integer` receives the allowed bounds; here they are 2 and 60.
        row("Duration", p.duration + " seconds", "Enter a notification lifetime from 2 to 60 seconds.", () -> edit("Duration", Integer.toString(p.duration), "Whole seconds, from 2 to 60.", v -> p.duration = PaymentValueScreen.integer(v, 2, 60)));
        row("Dock width", p.width + " px", "Enter an exact width in GUI-scaled pixels, from 160 to 360.", () -> edit("Dock width", Integer.toString(p.width), "GUI-scaled pixels, from 160 to 360.", v -> p.width = PaymentValueScreen.integer(v, 160, 360)));
        // Cycles 1 through 6: 3 becomes 4 and 6 wraps to 1.
        row("Visible cards", Integer.toString(p.visible), "Show up to 1–6 notifications. History remains available when a card disappears.", () -> p.visible = p.visible % 6 + 1);
        // `anchor` indexes a five-entry array, so it must stay within 0 to 4. The action keeps it
        // there with `% 5`.
        row("Position", new String[]{"Top right", "Top left", "Bottom right", "Bottom left", "Custom"}[p.anchor],
            "Choose a corner or your custom position. Layout editing uses a separate screen and never clicks inventory controls.",
            () -> p.anchor = (p.anchor + 1) % 5);
        row("Edit dock layout", p.locked ? "Locked" : "Unlocked",
            "Open a labelled preview. Unlock, drag or use arrow keys, then lock. The normalized position adapts to window size. No payments are sent.",
            () -> ClientGui.setScreen(field_22787, new PaymentDockLayoutScreen(this)));
        // Steps by 0.05 up to 1.5. Once the value reaches at least 1.49, the next click wraps to
        // 0.65, so 1.45 goes to 1.5 and then to 0.65. The 1.49 threshold absorbs floating-point
        // drift.
        row("Dock scale", Math.round(p.scale * 100) + "%", "Scale text and cards together from 65% to 150%. The dock shrinks further if needed to fit the window.",
            () -> p.scale = p.scale >= 1.49 ? 0.65 : Math.min(1.5, p.scale + 0.05));
        row("Group same player", p.groupSeconds == 0 ? "OFF" : p.groupSeconds + " seconds",
            "Group same-player, same-direction receipts received within this window, up to 20 per card. History and repayment remain individual; no combined payment is sent.",
            () -> edit("Group window", Integer.toString(p.groupSeconds), "Seconds from 0 (off) to 30.", v -> p.groupSeconds = PaymentValueScreen.integer(v, 0, 30)));
        // `animation` indexes a three-entry array and is cycled with `% 3`.
        row("Animation", new String[]{"None", "Fade", "Slide + fade"}[p.animation],
            "Animate new and expiring cards. OFF shows static cards. Animation changes no receipt or payment state.",
            () -> p.animation = (p.animation + 1) % 3);
        // Steps by 0.1 and caps at 1. From at least 0.99 it wraps to 0.2, so 0.9 goes to 1.0 and
        // then to 0.2.
        row("Background opacity", Math.round(p.opacity * 100) + "%", "Background opacity from 20% to 100%. Text retains its color.", () -> p.opacity = p.opacity >= 0.99 ? 0.2 : Math.min(1, p.opacity + 0.1));
        row("Sound", p.sound ? "ON" : "OFF", "Play a short notification sound; at most once per second during a burst.", () -> p.sound = !p.sound);
        // Same stepping as opacity, but it wraps to 0.
        row("Sound volume", Math.round(p.volume * 100) + "%", "Payment notification volume from 0% to 100%, in 10% steps.", () -> p.volume = p.volume >= 0.99 ? 0 : Math.min(1, p.volume + 0.1));
        row("Sound cooldown", p.soundCooldownMs + " ms", "Minimum time between notification sounds, 250–10000 ms. Suppressed sounds never discard receipts or cards.",
            () -> edit("Sound cooldown", Integer.toString(p.soundCooldownMs), "Milliseconds, from 250 to 10000.", v -> p.soundCooldownMs = PaymentValueScreen.integer(v, 250, 10000)));
        row("Defer in menus", p.deferInMenus ? "ON" : "OFF", "Hide HUD notifications while menus are open to keep order dialogs unobstructed. Receipt history continues recording.",
            () -> p.deferInMenus = !p.deferInMenus);
        row("Preview notification", "Preview", "Display a labelled example. It sends no payment and adds no receipt or trade entry.", () -> PayBackDock.INSTANCE.preview());
        row("Reset notification display", "Reset", "Restore notification thresholds, colors, size, grouping, animation, sound and layout defaults. Keeps receipts, repayment state, one-click mode and chat filters.", p::resetDisplay);
    }

    /**
     * Opens the value editor with this screen as its parent. `accept` receives the entered string
     * and applies it to the preference.
     */
    private void edit(String title, String value, String description, Consumer<String> accept) {
        ClientGui.setScreen(field_22787, new PaymentValueScreen(this, title, value, description, accept));
    }

    /**
     * Chooses tooltip text by label. Any label without a case, such as "Receipts", gets the
     * default receipt-opening text.
     */
    private void btn(class_332 g, String label, int bx, int by, int bw, int mx, int my, Runnable run) {
        String s;
        switch (label) {
            case "History" -> s = "Show all recognized payment receipts for the current account and server.";
            case "Settings" -> s = "Configure repayment, chat and notification preferences.";
            case "Dock" -> s = "Inspect recent notifications. Open individual receipts before repaying a grouped card.";
            case "Close" -> s = "Return to the previous screen.";
            default -> s = "Open the individual receipts behind this notification; no payment is sent.";
        }
        btn(g, label, bx, by, bw, mx, my, s, run);
    }

    /**
     * Fills the button brighter when the mouse is over it, then records it as a 20-pixel-high
     * target with its description and action.
     */
    private void btn(class_332 g, String label, int bx, int by, int bw, int mx, int my, String description, Runnable run) {
        g.method_25294(bx, by, bx + bw, by + 20, hit(mx, my, bx, by, bw, 20) ? 0xFF514052 : 0xFF302A38);
        g.method_51433(field_22793, label, bx + 5, by + 6, 0xFFFFFFFF, false);
        targets.add(new Target(bx, by, bw, description, run));
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // Centres a panel of at most 480 by 360 with a 10-pixel margin. In a 1000 by 400 window
        // this gives x=260, y=20, top=81 and bottom=344, leaving a list view 263 pixels tall.
        w = Math.min(480, field_22789 - 20);
        h = Math.min(360, field_22790 - 20);
        x = (field_22789 - w) / 2;
        y = (field_22790 - h) / 2;
        top = y + 61;
        bottom = y + h - 36;
        targets.clear();
        g.method_25294(0, 0, field_22789, field_22790, 0x90000000);
        g.method_25294(x, y, x + w, y + h, 0xF0161018);
        g.method_25294(x, y, x + w, y + 2, UiPrefs.INSTANCE.accentColor);
        g.method_51433(field_22793, "Payments", x + 12, y + 12, 0xFFFFFFFF, false);
        // Choosing History clears any receipt filter set from a dock card.
        btn(g, "History", x + 12, y + 32, 76, mx, my, () -> { tab = 0; scroll = 0; receiptFilter = Set.of(); });
        btn(g, "Settings", x + 94, y + 32, 76, mx, my, () -> { tab = 1; scroll = 0; });
        btn(g, "Dock", x + 176, y + 32, 60, mx, my, () -> { tab = 2; scroll = 0; });
        btn(g, "Close", x + w - 64, y + h - 28, 52, mx, my, this::method_25419);
        // Shows the runtime storage error at the bottom, trimmed to fit beside the Close button.
        if (!PaymentRuntime.INSTANCE.storageError().isEmpty())
            g.method_51433(field_22793, field_22793.method_27523(PaymentRuntime.INSTANCE.storageError(), w - 88), x + 10, y + h - 21, 0xFFFF9999, false);

        if (tab == 1) {
            // Rebuilding each frame keeps displayed values current after an action or an edit
            // screen returns.
            rows();
            // Rows are 25 pixels apart. With 28 rows the content is 700 pixels, so with a
            // 263-pixel view scrolling clamps to 0–437.
            scroll = Math.clamp(scroll, 0, Math.max(0, rows.size() * 25 - (bottom - top)));
            Row hovered = null;
            int ry = top - scroll;
            g.method_44379(x + 8, top, x + w - 8, bottom);
            for (int i = 0; i < rows.size(); i++, ry += 25) {
                Row r = rows.get(i);
                // Rows only partly inside the view are skipped entirely, with no drawing and no
                // target.
                if (ry < top || ry + 21 > bottom) continue;
                boolean hot = hit(mx, my, x + 12, ry, w - 24, 21);
                g.method_25294(x + 12, ry, x + w - 12, ry + 21, hot || i == focus ? 0xFF3C3040 : 0xFF211C28);
                g.method_51433(field_22793, field_22793.method_27523(r.label, w - 180), x + 17, ry + 6, 0xFFEDEDF5, false);
                g.method_51433(field_22793, r.value, x + w - 156, ry + 6, 0xFFFFB3C6, false);
                // The row's target wraps its action with a `PaymentPreferences` save, which runs
                // even for rows that change only `AuctionPrefs`.
                targets.add(new Target(x + 12, ry, w - 24, r.help, () -> { r.action.run(); PaymentPreferences.INSTANCE.save(); }));
                if (hot) hovered = r;
            }
            g.method_44380();
            // The row's help is drawn after the clip region between `method_44379` and
            // `method_44380` ends, so it is not cut off at the list edges.
            if (hovered != null) help(g, hovered.help, mx, my);
        } else if (tab == 2) {
            List<PaymentNotifications.Card> cards = PayBackDock.INSTANCE.cards();
            // Cards take 61 pixels each: 56 for the card and a 5-pixel gap.
            scroll = Math.clamp(scroll, 0, Math.max(0, cards.size() * 61 - (bottom - top)));
            int ry = top - scroll;
            g.method_44379(x + 8, top, x + w - 8, bottom);
            if (cards.isEmpty()) g.method_51433(field_22793, "No active notifications. Full receipts remain in History.", x + 12, top + 10, 0xFFCCCCCC, false);
            for (PaymentNotifications.Card card : cards) {
                // Only fully visible cards are drawn. `ry` still advances for hidden cards, so the
                // ones below keep their positions.
                if (ry >= top && ry + 56 <= bottom) {
                    g.method_25294(x + 12, ry, x + w - 12, ry + 56, 0xFF211C28);
                    g.method_51433(field_22793, field_22793.method_27523((card.preview() ? "PREVIEW · " : "") + card.player(), w - 135), x + 17, ry + 6, 0xFFEDEDF5, false);
                    g.method_51433(field_22793, MoneyFmt.format(card.total().doubleValue()) + " · " + (card.incoming() ? "received" : "sent"), x + 17, ry + 21, 0xFFFFB3C6, false);
                    g.method_51433(field_22793, card.receipts().size() + " receipts · " + PayBackDock.state(card), x + 17, ry + 38, 0xFFCCCCCC, false);
                    // Copies the card's receipt ids into the filter and switches to history, so
                    // history then lists just those receipts.
                    if (!card.receipts().isEmpty()) btn(g, "Receipts", x + w - 95, ry + 17, 78, mx, my, () ->
                        { receiptFilter = Set.copyOf(card.receipts()); tab = 0; scroll = 0; });
                }
                ry += 61;
            }
            g.method_44380();
        } else {
            // Loads the recent receipts for the current scope, then applies `receiptFilter`.
            List<PaymentBook.Receipt> all = PaymentRuntime.INSTANCE.book.recent(PaymentRuntime.scope()).stream()
                .filter(r -> receiptFilter.isEmpty() || receiptFilter.contains(r.id())).toList();
            scroll = Math.clamp(scroll, 0, Math.max(0, all.size() * 43 - (bottom - top)));
            int ry = top - scroll;
            g.method_44379(x + 8, top, x + w - 8, bottom);
            if (all.isEmpty()) g.method_51433(field_22793, "No server payment receipts for this account/server yet.", x + 12, top + 10, 0xFFCCCCCC, false);
            for (PaymentBook.Receipt r : all) {
                if (ry >= top && ry + 39 <= bottom) {
                    // A null action means no repayment is recorded for the receipt. It then reads
                    // "Ready" and is the only case that gets repay buttons.
                    PaymentBook.Action a = PaymentRuntime.INSTANCE.book.action(r.id());
                    String state = a == null ? "Ready" : a.state().name();
                    g.method_25294(x + 12, ry, x + w - 12, ry + 39, 0xFF211C28);
                    g.method_51433(field_22793, field_22793.method_27523((r.direction() == PaymentBook.Direction.IN ? "Received from " : "Sent to ") + r.player(), w - 130), x + 17, ry + 5, 0xFFEDEDF5, false);
                    g.method_51433(field_22793, MoneyFmt.format(Double.parseDouble(r.amount())) + " · " + state, x + 17, ry + 21, 0xFFFFB3C6, false);
                    // Only incoming receipts with no recorded action get the 1:1 and 2x buttons.
                    if (r.direction() == PaymentBook.Direction.IN && a == null) {
                        repayButton(g, r, 1, x + w - 106, ry + 9, 40, mx, my);
                        repayButton(g, r, 2, x + w - 61, ry + 9, 36, mx, my);
                    }
                }
                ry += 43;
            }
            g.method_44380();
        }
        // Underlines the focused target along its bottom pixel row, 19 to 20 pixels below its top.
        if (keyboardTargets && !targets.isEmpty()) {
            Target t = targets.get(Math.floorMod(targetFocus, targets.size()));
            g.method_25294(t.x, t.y + 19, t.x + t.w, t.y + 20, 0xFFFFB3C6);
        }
        // The first hovered target in draw order supplies the tooltip.
        for (Target t : targets) if (hit(mx, my, t.x, t.y, t.w, 20)) { help(g, t.help, mx, my); break; }
        super.method_25394(g, mx, my, delta);
    }

    /**
     * Builds the exact command only to show it in the tooltip. If `book.command` throws
     * `IllegalArgumentException`, a grey dash is drawn instead and no target is added, so the
     * receipt cannot be repaid from here.
     */
    private void repayButton(class_332 g, PaymentBook.Receipt r, int multiple, int bx, int by, int bw, int mx, int my) {
        try {
            String command = PaymentRuntime.INSTANCE.book.command(r.id(), multiple, PaymentRuntime.scope());
            // One-click takes precedence over `payMode`, matching the settings rows.
            String mode = AuctionPrefs.INSTANCE.payBackOneClick ? "Send once: "
                : "clipboard".equals(AuctionPrefs.INSTANCE.payMode) ? "Copy: " : "Fill chat: ";
            btn(g, multiple == 1 ? "1:1" : "2x", bx, by, bw, mx, my,
                mode + command + ". The current mode and account/server are checked again on click.",
                () -> PaymentRuntime.INSTANCE.repay(r.id(), multiple));
        } catch (IllegalArgumentException invalid) {
            g.method_51433(field_22793, "—", bx + 7, by + 6, 0xFF777777, false);
        }
    }

    /**
     * Wraps the text greedily: each line is the longest prefix that `method_27523` keeps within
     * the box width minus 14, with leading spaces stripped at each break. At most six lines are
     * kept.
     */
    private void help(class_332 g, String text, int mx, int my) {
        int bw = Math.min(310, field_22789 - 16);
        int bx = Math.clamp(mx + 8, 8, field_22789 - bw - 8);
        List<String> lines = new ArrayList<>();
        while (!text.isEmpty() && lines.size() < 6) {
            String part = field_22793.method_27523(text, bw - 14);
            // An empty prefix, when nothing fits the width, would otherwise loop forever without
            // consuming text.
            if (part.isEmpty()) break;
            lines.add(part);
            text = text.substring(part.length()).stripLeading();
        }
        // Lines are 11 pixels tall plus 12 pixels of padding, so three lines give a 45-pixel box.
        // The box is then clamped to stay 8 pixels inside the window.
        int bh = lines.size() * 11 + 12;
        int by = Math.clamp(my + 15, 8, field_22790 - bh - 8);
        g.method_25294(bx, by, bx + bw, by + bh, 0xFF302634);
        int ly = by + 6;
        for (String line : lines) { g.method_51433(field_22793, line, bx + 7, ly, 0xFFFFFFFF, false); ly += 11; }
    }

    /**
     * Half-open bounds: the right and bottom edges fall outside, so adjacent strips never both
     * match.
     */
    private boolean hit(double mx, double my, int bx, int by, int bw, int bh) {
        return mx >= bx && mx < bx + bw && my >= by && my < by + bh;
    }

    @Override
    public boolean method_25402(class_11909 e, boolean doubled) {
        if (e.method_74245() == 0)
            for (Target t : List.copyOf(targets))
                if (hit(e.comp_4798(), e.comp_4799(), t.x, t.y, t.w, 20)) { t.action.run(); return true; }
        return super.method_25402(e, doubled);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // Each unit of `dy` moves 30 pixels, and positive `dy` scrolls up. Only the lower bound is
        // enforced here; the next draw clamps the upper bound.
        if (hit(mx, my, x, top, w, bottom - top)) { scroll = Math.max(0, scroll - (int) (dy * 30)); return true; }
        return super.method_25401(mx, my, dx, dy);
    }

    @Override
    public boolean method_25404(class_11908 e) {
        // When `method_74231` reports true, the screen closes back to the parent.
        if (e.method_74231()) { method_25419(); return true; }
        if (e.method_74236() && !targets.isEmpty()) {
            // The first press enters target mode at the first target, or the last when
            // `method_74239` is true. Later presses step and wrap: with 5 targets, stepping
            // forward from 4 gives 0 and stepping back from 0 gives 4.
            if (keyboardTargets) targetFocus = Math.floorMod(targetFocus + (e.method_74239() ? -1 : 1), targets.size());
            else { keyboardTargets = true; targetFocus = e.method_74239() ? targets.size() - 1 : 0; }
            return true;
        }
        if (keyboardTargets && e.method_74230() && !targets.isEmpty()) {
            // Runs the focused target and leaves target mode, so the next activation key press
            // goes to the focused settings row again.
            targets.get(Math.floorMod(targetFocus, targets.size())).action.run();
            keyboardTargets = false;
            return true;
        }
        // The down and up arrows switch back from Tab-style target focus to row focus.
        if (tab == 1 && !rows.isEmpty() && (e.comp_4795() == GLFW.GLFW_KEY_DOWN || e.comp_4795() == GLFW.GLFW_KEY_UP)) {
            keyboardTargets = false;
            focus = Math.floorMod(focus + (e.comp_4795() == GLFW.GLFW_KEY_DOWN ? 1 : -1), rows.size());
            // Scrolls so the focused row sits about mid-view. With focus 10 and a 263-pixel view,
            // scroll becomes 250 - 131 = 119.
            scroll = Math.max(0, focus * 25 - (bottom - top) / 2);
            return true;
        }
        if (tab == 1 && e.method_74230() && !rows.isEmpty()) {
            // Without target mode, the activation key on the settings tab runs the focused row,
            // then saves just as a click would.
            rows.get(Math.floorMod(focus, rows.size())).action.run();
            PaymentPreferences.INSTANCE.save();
            return true;
        }
        return super.method_25404(e);
    }

    @Override
    public void method_25419() { ClientGui.setScreen(field_22787, parent); }
    public boolean method_25421() { return false; }
}
