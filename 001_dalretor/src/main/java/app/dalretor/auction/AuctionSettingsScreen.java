/*
 * Draws and drives a two-pane auction screen. The main pane edits the next auction's duration,
 * minimum bid, stream delay, notes and item list, and starts, stops or cancels the host session.
 * The settings pane is a scrollable list of toggles, color presets, sliders and money steppers.
 * Every value is read from and written to AuctionPrefs.INSTANCE and saved as soon as it changes.
 * Each render pass recomputes the panel geometry and stores it, with the item chip hit boxes, in
 * fields that the mouse and scroll handlers read, so clicks are tested against the last frame
 * drawn. Typed input goes into one shared buffer whose meaning depends on the current focus.
 */
package app.dalretor.auction;

import app.dalretor.ClientGui;
import app.dalretor.LicenseSettingsScreen;
import app.dalretor.SettingHelp;
import app.dalretor.TextInputFocus;
import app.dalretor.UiInput;
import app.dalretor.market.AhItemSuggest;
import app.dalretor.market.MoneyFmt;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Controls + settings for the Auction HUD.
 */
public final class AuctionSettingsScreen extends class_437 {
    /**
     * MAIN holds the auction controls and SETTINGS holds the options list; this field alone picks
     * which render and click path runs.
     */
    private enum Pane { MAIN, SETTINGS }

    /**
     * The stepper width is the sum of its parts: a 16 px minus button, a 4 px gap, the 52 px value
     * box, a 4 px gap and a 16 px plus button, which is 92. stepperX = right edge − 12 − 92
     * right-aligns it.
     */
    private static final int STEPPER_W = 92;
    private static final int STEPPER_BTN = 16;
    private static final int STEPPER_VALUE_W = 52;
    /**
     * Suggestion rows are 18 px tall, 7 are visible at once and up to 40 hits are requested per
     * query, so the list box is 4 + 7 × 18 = 130 px tall.
     */
    private static final int SUG_H = 18;
    private static final int SUG_VIEW = 7;
    private static final int SUG_FETCH = 40;
    private Pane pane = Pane.MAIN;
    private Focus focus = Focus.NONE;
    /**
     * Text being edited for the focused field: search text, quantity digits, notes or footer.
     * Notes, footer and quantity reach the prefs only through applyFocus.
     */
    private String buffer = "";
    /**
     * The item picked from the suggestions, held while its quantity is typed and cleared once it
     * is added.
     */
    private String pendingItemId = "";
    private String pendingItemName = "";
    private String status = "";
    /**
     * selectedSug and sugScroll are indices into suggestions (the keyboard-selected row and the
     * first visible row). settingsScroll is a pixel offset into the settings body.
     */
    private int selectedSug;
    private int sugScroll;
    private int settingsScroll;
    private List<AhItemSuggest.Hit> suggestions = List.of();

    /**
     * Layout written during every render and read back by the click and scroll handlers. A click
     * therefore uses whatever geometry the last drawn frame had.
     */
    private int panelX;
    private int panelY;
    private int panelW = 300;
    private int panelH = 240;
    private int searchX;
    private int searchY;
    private int searchW;
    private int sugX;
    private int sugY;
    private int sugW;
    private int sugViewH;
    private int contentTop;
    /**
     * Each entry is {x, y, width, height, item index} for one chip. The list is rebuilt on every
     * main render, so a click maps back to the exact item it removes.
     */
    private final List<int[]> itemChipBoxes = new ArrayList<>();

    /**
     * When set, closing returns to this screen instead of the base close behavior, and Escape on
     * the settings pane closes the screen instead of going back to the main pane.
     */
    private class_437 settingsParent;

    public AuctionSettingsScreen() {
        super(class_2561.method_43470("Auction"));
    }

    /**
     * With openSettings true the screen starts on the settings pane; the parent is kept for
     * closing.
     */
    public AuctionSettingsScreen(class_437 parent, boolean openSettings) {
        this();
        this.settingsParent = parent;
        if (openSettings) {
            this.pane = Pane.SETTINGS;
        }
    }

    @Override
    public void method_25419() {
        // A parent given at construction takes priority; only without one does the superclass
        // close logic run.
        if (settingsParent != null) {
            ClientGui.setScreen(field_22787, settingsParent);
        } else {
            super.method_25419();
        }
    }

    @Override
    protected void method_25426() {
        // Clears all transient input state each time the base class calls this. The pane, status
        // text and prefs are left as they are.
        setTextFocus(Focus.NONE);
        buffer = "";
        pendingItemId = "";
        pendingItemName = "";
        suggestions = List.of();
        selectedSug = 0;
        sugScroll = 0;
        settingsScroll = 0;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Each render method sizes its own panel, so switching panes resizes the panel on the next
        // frame.
        if (pane == Pane.SETTINGS) {
            renderSettings(g, mouseX, mouseY);
        } else {
            renderMain(g, mouseX, mouseY);
        }
        super.method_25394(g, mouseX, mouseY, delta);
    }

    private void renderMain(class_332 g, int mouseX, int mouseY) {
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        // The panel is at most 320 px wide and 32 px narrower than the screen. Its height grows
        // from 304 to 344 while searching to fit the suggestion list. On an 854×480 screen the
        // panel is 320×304 at (267, 88).
        panelW = Math.min(320, this.field_22789 - 32);
        boolean showSug = focus == Focus.SEARCH;
        panelH = Math.min(showSug ? 344 : 304, this.field_22790 - 20);
        panelX = (this.field_22789 - panelW) / 2;
        panelY = (this.field_22790 - panelH) / 2;
        int accent = p.accentColor;

        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xA0000000);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xF014141C);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + 22, 0xF01C1C28);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + 2, accent);
        g.method_51433(this.field_22793, "Auction Settings", panelX + 12, panelY + 7, 0xFFFFFFFF, false);
        // The gear icon sits at right − 40 and close at right − 20; clickMain tests the same 16 px
        // squares.
        drawIconBtn(g, panelX + panelW - 40, panelY + 4, "⚙", hover(mouseX, mouseY, panelX + panelW - 40, panelY + 4, 16, 16));
        drawIconBtn(g, panelX + panelW - 20, panelY + 4, "✕", hover(mouseX, mouseY, panelX + panelW - 20, panelY + 4, 16, 16));

        // Rows start 32 px below the panel top and stepper rows are 24 px apart. clickMain repeats
        // these offsets, so both places must change together.
        int y = panelY + 32;
        int stepperX = panelX + panelW - 12 - STEPPER_W;

        contentTop = y;

        g.method_51433(field_22793, "Duration", panelX + 14, y + 3, 0xFF9A9AAA, false);
        helpRow(g, mouseX, mouseY, y, "Duration");
        drawStepper(g, stepperX, y, p.durationSec + "s", mouseX, mouseY);
        y += 24;
        g.method_51433(field_22793, "Minimum Bid", panelX + 14, y + 3, 0xFF9A9AAA, false);
        helpRow(g, mouseX, mouseY, y, "Minimum Bid");
        drawStepper(g, stepperX, y, compactMoney(p.minBid), mouseX, mouseY);
        y += 24;
        g.method_51433(field_22793, "Stream delay", panelX + 14, y + 3, 0xFF9A9AAA, false);
        helpRow(g, mouseX, mouseY, y, "Stream delay");
        // A delay of zero or less is shown as "off" instead of "0s".
        drawStepper(g, stepperX, y, p.streamDelaySeconds <= 0 ? "off" : p.streamDelaySeconds + "s", mouseX, mouseY);
        y += 24;

        g.method_51433(field_22793, "Notes", panelX + 14, y, 0xFF9A9AAA, false);
        helpRow(g, mouseX, mouseY, y, "Notes");
        y += 12;
        // The notes field lights up on hover or focus. While focused it shows the buffer with an
        // underscore cursor; otherwise it shows the saved notes or a placeholder.
        boolean notesHot = hover(mouseX, mouseY, panelX + 14, y, panelW - 28, 18) || focus == Focus.NOTES;
        g.method_25294(panelX + 14, y, panelX + panelW - 14, y + 18, notesHot ? 0xFF181822 : 0xFF0C0C14);
        g.method_25294(panelX + 14, y + 17, panelX + panelW - 14, y + 18,
                focus == Focus.NOTES ? accent : 0xFF2A2A34);
        String notesShow = focus == Focus.NOTES
                ? buffer + "_"
                : (p.notes == null || p.notes.isBlank() ? "optional notes…" : p.notes);
        g.method_51433(field_22793, trim(notesShow, panelW - 40), panelX + 18, y + 5,
                focus == Focus.NOTES ? 0xFFFFE0A0 : 0xFFCCCCDD, false);
        y += 26;

        g.method_51433(field_22793, "Items in auction", panelX + 14, y, 0xFF9A9AAA, false);
        helpRow(g, mouseX, mouseY, y, "Items in auction");
        // Cleared before the rebuild so that boxes for removed items cannot catch clicks.
        itemChipBoxes.clear();
        int chipX = panelX + 14;
        int chipY = y + 12;
        for (int i = 0; i < p.items.size(); i++) {
            AuctionItem it = p.items.get(i);
            class_1799 icon = it.icon();
            String label = it.label() + "  ✕";
            int cw = 20 + field_22793.method_1727(label) + 8;
            if (chipX + cw > panelX + panelW - 14) {
                chipX = panelX + 14;
                chipY += 20;
            }
            boolean chipHot = hover(mouseX, mouseY, chipX, chipY, cw, 18);
            g.method_25294(chipX, chipY, chipX + cw, chipY + 18, chipHot ? 0xFF3A2A44 : 0xFF2A2434);
            if (!icon.method_7960()) {
                g.method_51427(icon, chipX + 1, chipY + 1);
            }
            g.method_51433(field_22793, label, chipX + 20, chipY + 5, 0xFFE8E0F0, false);
            // Storing the index lets a click remove the right item however the chips wrapped.
            itemChipBoxes.add(new int[] { chipX, chipY, cw, 18, i });
            chipX += cw + 5;
        }
        // The search field sits 22 px below the last chip row, so it moves down as chips wrap.
        // With no items, chipY is still y + 12, which leaves the same gap.
        y = chipY + 22;

        searchX = panelX + 14;
        searchY = y;
        searchW = panelW - 28;
        // The field looks active in both SEARCH and QTY, because quantity entry reuses this box
        // and shows the chosen item's name before the digits.
        boolean searchHot = hover(mouseX, mouseY, searchX, searchY, searchW, 18) || focus == Focus.SEARCH
                || focus == Focus.QTY;
        g.method_25294(searchX, searchY, searchX + searchW, searchY + 18, searchHot ? 0xFF1A1A28 : 0xFF14141E);
        g.method_25294(searchX, searchY, searchX + searchW, searchY + 1,
                (focus == Focus.SEARCH || focus == Focus.QTY ? accent : 0xFF555566));
        String searchShow;
        if (focus == Focus.SEARCH) {
            searchShow = (buffer.isEmpty() ? "Item name…" : buffer) + (blink() ? "▌" : "");
        } else if (focus == Focus.QTY) {
            searchShow = pendingItemName + "  qty: " + buffer + (blink() ? "▌" : "");
        } else {
            searchShow = "Item name…";
        }
        // Text is white while typing non-empty text and grey otherwise. The later checks override
        // that: grey whenever nothing is focused, and green in QTY.
        int searchCol = (focus == Focus.SEARCH || focus == Focus.QTY) && !buffer.isEmpty()
                ? 0xFFFFFFFF : 0xFF777788;
        if (focus == Focus.NONE) {
            searchCol = 0xFF777788;
        }
        if (focus == Focus.QTY) {
            searchCol = 0xFF88FFAA;
        }
        g.method_51433(field_22793, trim(searchShow, searchW - 16), searchX + 4, searchY + 5,
                searchCol, false);
        // The "×" near the right end is the clear button; clickMain treats the rightmost 14 px of
        // the field as its hit box.
        g.method_51433(field_22793, "×", searchX + searchW - 12, searchY + 4, 0xFFAAAAAA, false);

        sugX = searchX;
        sugY = searchY + 20;
        sugW = searchW;
        sugViewH = 4 + SUG_VIEW * SUG_H;
        // While searching, the list is re-queried every frame from the current buffer, so results
        // always match the typed text. A leftover list is also refreshed when nothing is focused.
        if (focus == Focus.SEARCH || (focus == Focus.NONE && !suggestions.isEmpty())) {
            refreshSuggestions();
        }
        if (focus == Focus.SEARCH) {
            // The first visible index can go up to size − 7; with 40 hits, sugScroll is held in
            // 0..33.
            int maxScroll = Math.max(0, suggestions.size() - SUG_VIEW);
            sugScroll = clamp(sugScroll, 0, maxScroll);
            g.method_25294(sugX, sugY, sugX + sugW, sugY + sugViewH, 0xF0181824);
            g.method_25294(sugX, sugY, sugX + sugW, sugY + 1, accent);
            if (suggestions.isEmpty()) {
                g.method_51433(field_22793, "no matches", sugX + 6, sugY + 6, 0xFF777788, false);
            } else {
                int end = Math.min(suggestions.size(), sugScroll + SUG_VIEW);
                for (int si = sugScroll; si < end; si++) {
                    var hit = suggestions.get(si);
                    int row = si - sugScroll;
                    int rowY = sugY + 2 + row * SUG_H;
                    // A row lights up when it is keyboard-selected or hovered, so two rows can be
                    // lit at once.
                    boolean sel = si == selectedSug || hover(mouseX, mouseY, sugX, rowY, sugW, SUG_H);
                    if (sel) {
                        g.method_25294(sugX, rowY, sugX + sugW, rowY + SUG_H, 0xFF2A2030);
                    }
                    if (!hit.icon().method_7960()) {
                        g.method_51427(hit.icon(), sugX + 2, rowY + 1);
                    }
                    String label = hit.label();
                    // Labels longer than 16 characters are cut to the first 14 plus an ellipsis,
                    // leaving room for the price on the right.
                    if (label.length() > 16) {
                        label = label.substring(0, 14) + "…";
                    }
                    g.method_51433(field_22793, label, sugX + 22, rowY + 5, 0xFFEDEDF5, false);
                    // A price is drawn only when bookUnit is present and positive. It is
                    // right-aligned 4 px from the list edge.
                    if (hit.bookUnit() != null && hit.bookUnit() > 0) {
                        String price = MoneyFmt.format(hit.bookUnit());
                        g.method_51433(field_22793, price, sugX + sugW - field_22793.method_1727(price) - 4, rowY + 5, 0xFFFFB3C6, false);
                    }
                }
                // The scrollbar appears only when hits outnumber the 7 visible rows. With 40 hits
                // the thumb is max(8, round(126 × 7/40)) = 22 px tall and moves over 126 − 22 px
                // as sugScroll goes from 0 to 33.
                if (suggestions.size() > SUG_VIEW) {
                    int trackX = sugX + sugW - 3;
                    g.method_25294(trackX, sugY + 2, trackX + 2, sugY + sugViewH - 2, 0xFF333344);
                    float ratio = (float) SUG_VIEW / suggestions.size();
                    int thumbH = Math.max(8, Math.round((sugViewH - 4) * ratio));
                    int thumbY = sugY + 2 + Math.round((sugViewH - 4 - thumbH)
                            * ((float) sugScroll / Math.max(1, maxScroll)));
                    g.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, accent);
                }
                // The hint is drawn just below the list box, and only when there are matches.
                g.method_51433(field_22793, "scroll · click icon · Enter", sugX + 4, sugY + sugViewH + 2, 0xFF555566, false);
            }
        }

        // Both buttons sit 30 px above the panel bottom. They split panelW − 36 equally (14 px
        // margins on each side plus an 8 px gap), so a 320 px panel gives two 142 px buttons.
        int by = panelY + panelH - 30;
        // While the session is RUNNING, the first button becomes a dark red Stop button.
        boolean run = HostAuctionSession.INSTANCE.state() == HostAuctionSession.State.RUNNING;
        int btnW = (panelW - 36) / 2;
        drawBtn(g, panelX + 14, by, btnW, run ? "Stop Auction" : "Start Auction",
                run ? 0xFF5A2A2A : accent, hover(mouseX, mouseY, panelX + 14, by, btnW, 20));
        drawBtn(g, panelX + 14 + btnW + 8, by, btnW, "Cancel", 0xFF2A2A34,
                hover(mouseX, mouseY, panelX + 14 + btnW + 8, by, btnW, 20));

        // Status text is drawn 14 px above the buttons, and only when it is not blank.
        if (!status.isBlank()) {
            g.method_51433(field_22793, status, panelX + 14, by - 14, 0xFF7CFFB2, false);
        }
    }

    private void renderSettings(class_332 g, int mouseX, int mouseY) {
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        // The settings panel is capped at 340×300, with the same screen margins and centering as
        // the main pane.
        panelW = Math.min(340, this.field_22789 - 32);
        panelH = Math.min(300, this.field_22790 - 20);
        panelX = (this.field_22789 - panelW) / 2;
        panelY = (this.field_22790 - panelH) / 2;
        int accent = p.accentColor;

        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xA0000000);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xF014141C);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + 22, 0xF01C1C28);
        g.method_25294(panelX, panelY, panelX + panelW, panelY + 2, accent);
        g.method_51433(field_22793, "Settings", panelX + 12, panelY + 7, 0xFFFFFFFF, false);
        drawIconBtn(g, panelX + panelW - 20, panelY + 4, "✕", hover(mouseX, mouseY, panelX + panelW - 20, panelY + 4, 16, 16));

        int accountY = panelY + 28;
        drawBtn(g, panelX + 14, accountY, panelW - 28, "Account / License", 0xFF2A2A34,
                hover(mouseX, mouseY, panelX + 14, accountY, panelW - 28, 20));
        // The body is the scrolling viewport between the account button and the Done button. With
        // a 300 px panel it is 264 − 54 = 210 px tall.
        int bodyTop = panelY + 54;
        int bodyBottom = panelY + panelH - 36;
        int bodyH = bodyBottom - bodyTop;
        // A fixed content height, not measured from the rows below. With a 210 px body, maxScroll
        // is 474 − 210 = 264 px.
        int totalContent = 474;
        int maxScroll = Math.max(0, totalContent - bodyH);
        // The scroll offset gets its upper bound here; the wheel handler only keeps it at or above
        // zero.
        settingsScroll = clamp(settingsScroll, 0, maxScroll);
        // Rows are laid out from bodyTop shifted up by the scroll. Each row is drawn only when it
        // overlaps the range from bodyTop up to bodyBottom, so partly hidden rows still show.
        int y = bodyTop - settingsScroll;
        int stepperX = panelX + panelW - 12 - STEPPER_W;

        // The order of these nine toggles must match the toggles array in clickSettings, because
        // clicks are mapped to toggles by position in 20 px steps.
        y = toggleRowClipped(g, y, bodyTop, bodyBottom, "Hide ##### Messages", p.hideHashDividers, mouseX, mouseY);
        y = toggleRowClipped(g, y, bodyTop, bodyBottom, "Color Payments (Green/Red)", p.colorMoneyChat, mouseX, mouseY);
        y = toggleRowClipped(g, y, bodyTop, bodyBottom, "Payment notifications", p.showPayDock, mouseX, mouseY);
        y = toggleRowClipped(g, y, bodyTop, bodyBottom, "Chat [1:1]/[2×] one-click", p.payBackOneClick, mouseX, mouseY);
        y = toggleRowClipped(g, y, bodyTop, bodyBottom, "Illuminate Border", p.illuminateBorder, mouseX, mouseY);
        y = toggleRowClipped(g, y, bodyTop, bodyBottom, "Auction Sounds", p.auctionSounds, mouseX, mouseY);
        y = toggleRowClipped(g, y, bodyTop, bodyBottom, "Auction Effects", p.auctionEffects, mouseX, mouseY);
        y = toggleRowClipped(g, y, bodyTop, bodyBottom, "Auction Cards", p.discordNotify, mouseX, mouseY);
        y = toggleRowClipped(g, y, bodyTop, bodyBottom, "Footer ticker", p.showDiscordTicker, mouseX, mouseY);

        if (y + 12 >= bodyTop && y < bodyBottom) {
            g.method_51433(field_22793, "Footer line", panelX + 14, y, 0xFF9A9AAA, false);
            helpRow(g, mouseX, mouseY, y, "Footer line");
        }
        y += 12;
        if (y + 18 >= bodyTop && y < bodyBottom) {
            // The footer field shows the buffer with a blinking cursor while focused; otherwise it
            // shows the saved ticker text or a placeholder.
            boolean hot = hover(mouseX, mouseY, panelX + 14, y, panelW - 28, 18) || focus == Focus.FOOTER;
            g.method_25294(panelX + 14, y, panelX + panelW - 14, y + 18, hot ? 0xFF181822 : 0xFF0C0C14);
            g.method_25294(panelX + 14, y + 17, panelX + panelW - 14, y + 18, focus == Focus.FOOTER ? accent : 0xFF2A2A34);
            String footerShow = focus == Focus.FOOTER
                    ? buffer + (blink() ? "▌" : "")
                    : (p.discordTickerText == null || p.discordTickerText.isBlank()
                    ? "Join our Discord..." : p.discordTickerText);
            g.method_51433(field_22793, trim(footerShow, panelW - 40), panelX + 18, y + 5,
                    focus == Focus.FOOTER ? 0xFFFFFFFF : 0xFFCCCCDD, false);
        }
        // 18 px for the field plus a 4 px gap; clickSettings adds the same 12 + 22 + 4 + 12 before
        // the swatches.
        y += 22;

        y += 4;
        if (y + 12 >= bodyTop && y < bodyBottom) {
            g.method_51433(field_22793, "HUD Color", panelX + 14, y, 0xFF9A9AAA, false);
            helpRow(g, mouseX, mouseY, y, "HUD Color");
        }
        y += 12;
        // Swatches are 16 px squares on a 20 px grid, up to 8 per row over 3 rows. The inner loop
        // stops early when there are fewer than 24 presets, and each row is drawn or skipped as a
        // whole.
        int[] presets = HudColors.PRESETS;
        int cols = 8;
        int rows = 3;
        for (int row = 0; row < rows; row++) {
            if (y + 16 >= bodyTop && y < bodyBottom) {
                for (int c = 0; c < cols; c++) {
                    int i = row * cols + c;
                    if (i >= presets.length) {
                        break;
                    }
                    int sx = panelX + 14 + c * 20;
                    g.method_25294(sx, y, sx + 16, y + 16, presets[i]);
                    // Only RGB is compared, so a preset is marked as selected even when the saved
                    // color's alpha differs. The white frame is drawn as four 1 px strips.
                    if ((presets[i] & 0xFFFFFF) == (p.accentColor & 0xFFFFFF)) {
                        g.method_25294(sx - 1, y - 1, sx + 17, y, 0xFFFFFFFF);
                        g.method_25294(sx - 1, y + 16, sx + 17, y + 17, 0xFFFFFFFF);
                        g.method_25294(sx - 1, y - 1, sx, y + 17, 0xFFFFFFFF);
                        g.method_25294(sx + 16, y - 1, sx + 17, y + 17, 0xFFFFFFFF);
                    }
                }
            }
            y += 20;
        }
        y += 4;
        if (y + 12 >= bodyTop && y < bodyBottom) {
            g.method_51433(field_22793, "Opacity  " + Math.round(p.hudOpacity * 100) + "%", panelX + 14, y, 0xFF9A9AAA, false);
            helpRow(g, mouseX, mouseY, y, "Opacity");
        }
        y += 12;
        if (y + 14 >= bodyTop && y < bodyBottom) {
            drawSlider(g, panelX + 14, y, panelW - 28, p.hudOpacity, accent);
        }
        y += 18;
        if (y + 12 >= bodyTop && y < bodyBottom) {
            g.method_51433(field_22793, "Size  " + Math.round(p.hudScale * 100) + "%", panelX + 14, y, 0xFF9A9AAA, false);
            helpRow(g, mouseX, mouseY, y, "Size");
        }
        y += 12;
        if (y + 14 >= bodyTop && y < bodyBottom) {
            // The inverse of the click mapping: a scale from 0.70 to 1.60 becomes a position from
            // 0 to 1. For example, 1.15 gives (1.15 − 0.70) / 0.90 = 0.5, the middle of the track.
            float sizeT = (p.hudScale - 0.70f) / 0.90f;
            drawSlider(g, panelX + 14, y, panelW - 28, sizeT, accent);
        }
        y += 18;
        y = toggleRowClipped(g, y, bodyTop, bodyBottom, "Rainbow Mode", p.rainbowMode, mouseX, mouseY);
        y = toggleRowClipped(g, y, bodyTop, bodyBottom, "Fade Mode", p.fadeMode, mouseX, mouseY);
        // This switch is always drawn in the off position, whatever the prefs hold.
        y = toggleRowClipped(g, y, bodyTop, bodyBottom, "Winner: HUD TPA/ORDERS", false, mouseX, mouseY);
        y += 6;

        if (y + 16 >= bodyTop && y < bodyBottom) {
            g.method_51433(field_22793, "Max Purchase Amount", panelX + 14, y + 3, 0xFF9A9AAA, false);
            helpRow(g, mouseX, mouseY, y, "Max Purchase Amount");
            // A limit of zero or less is shown as "off".
            drawStepper(g, stepperX, y,
                    p.maxAhBuy > 0 ? compactMoney(p.maxAhBuy) : "off", mouseX, mouseY);
        }
        y += 24;
        if (y + 16 >= bodyTop && y < bodyBottom) {
            g.method_51433(field_22793, "Hide Payments Below", panelX + 14, y + 3, 0xFF9A9AAA, false);
            helpRow(g, mouseX, mouseY, y, "Hide Payments Below");
            drawStepper(g, stepperX, y,
                    p.hidePaidYouBelow > 0 ? compactMoney(p.hidePaidYouBelow) : "off", mouseX, mouseY);
        }
        y += 24;

        // Thumb example: bodyH 210 and content 474 give round(210 × 210 / 474) = 93 px. At scroll
        // 132 of 264, the thumb top is bodyTop + round(117 × 0.5) = bodyTop + 59.
        if (maxScroll > 0) {
            int trackX = panelX + panelW - 5;
            g.method_25294(trackX, bodyTop, trackX + 3, bodyBottom, 0xFF2A2A34);
            float ratio = (float) bodyH / totalContent;
            int thumbH = Math.max(12, Math.round(bodyH * ratio));
            int thumbY = bodyTop + Math.round((bodyH - thumbH)
                    * ((float) settingsScroll / maxScroll));
            g.method_25294(trackX, thumbY, trackX + 3, thumbY + thumbH, accent);
        }

        // The Done button spans the width and sits 30 px above the panel bottom; clickSettings
        // treats it like close.
        drawBtn(g, panelX + 14, panelY + panelH - 30, panelW - 28, "Done", accent,
                hover(mouseX, mouseY, panelX + 14, panelY + panelH - 30, panelW - 28, 20));
    }

    /**
     * Shows the SettingHelp text for a label as a tooltip wrapped to at most 280 px (or screen
     * width − 24) while the pointer is over the 18 px row. On the settings pane, rows not wholly
     * inside the body are skipped so hidden rows give no tooltip.
     */
    private void helpRow(class_332 g, int mx, int my, int rowY, String label) {
        if (pane == Pane.SETTINGS && (rowY < panelY + 54 || rowY + 18 > panelY + panelH - 36)) {
            return;
        }
        if (hover(mx, my, panelX + 12, rowY, panelW - 24, 18)) {
            g.method_51447(field_22793,
                    field_22793.method_1728(class_2561.method_43470(SettingHelp.text(label)),
                            Math.min(280, this.field_22789 - 24)),
                    mx, my);
        }
    }

    /**
     * Draws a labelled switch when the row overlaps the body. Its tooltip shows only when the
     * whole row is inside. It returns y + 20 even for skipped rows, so the rows after it keep
     * their positions.
     */
    private int toggleRowClipped(class_332 g, int y, int bodyTop, int bodyBottom,
                                 String label, boolean on, int mx, int my) {
        if (y + 16 >= bodyTop && y < bodyBottom) {
            g.method_51433(field_22793, label, panelX + 14, y + 3, 0xFFE8E8F0, false);
            if (y >= bodyTop && y + 16 <= bodyBottom
                    && hover(mx, my, panelX + 14, y, panelW - 28, 16)) {
                g.method_51447(field_22793,
                        field_22793.method_1728(class_2561.method_43470(SettingHelp.text(label)),
                                Math.min(280, this.field_22789 - 24)),
                        mx, my);
            }
            int tx = panelX + panelW - 46;
            boolean hot = hover(mx, my, tx, y, 32, 16);
            int track = on ? AuctionPrefs.INSTANCE.accentColor : (hot ? 0xFF3A3A4A : 0xFF333344);
            g.method_25294(tx, y, tx + 32, y + 16, track);
            // The 14 px knob sits in the right half of the 32 px track when on and in the left
            // half when off.
            int knobL = on ? tx + 16 : tx + 2;
            g.method_25294(knobL, y + 2, knobL + 14, y + 14, 0xFFFFFFFF);
        }
        return y + 20;
    }

    /**
     * Re-runs the query on the current buffer, then pulls the scroll and selection back inside the
     * new list, so neither can point past its end. An empty list leaves both at 0.
     */
    private void refreshSuggestions() {
        suggestions = AhItemSuggest.suggest(buffer, SUG_FETCH);
        int maxScroll = Math.max(0, suggestions.size() - SUG_VIEW);
        sugScroll = clamp(sugScroll, 0, maxScroll);
        if (selectedSug >= suggestions.size()) {
            selectedSug = Math.max(0, suggestions.size() - 1);
        }
        ensureSugVisible();
    }

    /**
     * Scrolls just enough to show the selected row. Example: with sugScroll 0, selecting row 9
     * gives 9 ≥ 0 + 7, so sugScroll becomes 9 − 7 + 1 = 3 and rows 3 to 9 are visible.
     */
    private void ensureSugVisible() {
        if (selectedSug < sugScroll) {
            sugScroll = selectedSug;
        }
        if (selectedSug >= sugScroll + SUG_VIEW) {
            sugScroll = selectedSug - SUG_VIEW + 1;
        }
    }

    /**
     * True for 400 ms, then false for the next 400 ms, which blinks the text cursors.
     */
    private static boolean blink() {
        return (System.currentTimeMillis() / 400L) % 2L == 0L;
    }

    /**
     * t is clamped to 0..1 and the knob is centered at x + round(t × w). For a 312 px track and t
     * = 0.5, the fill and knob center sit 156 px in.
     */
    private void drawSlider(class_332 g, int x, int y, int w, float t, int accent) {
        t = Math.max(0f, Math.min(1f, t));
        g.method_25294(x, y + 5, x + w, y + 9, 0xFF2A2A34);
        int fill = Math.round(t * w);
        g.method_25294(x, y + 5, x + fill, y + 9, accent);
        int knob = x + fill;
        g.method_25294(knob - 4, y, knob + 4, y + 14, 0xFFFFFFFF);
        g.method_25294(knob - 2, y + 2, knob + 2, y + 12, accent);
    }

    /**
     * The drawn geometry must match hitStepperSide: minus at x, value box at x + 20, plus at x +
     * 76.
     */
    private void drawStepper(class_332 g, int x, int y, String value, int mx, int my) {
        boolean minusHot = hover(mx, my, x, y, STEPPER_BTN, STEPPER_BTN);
        g.method_25294(x, y, x + STEPPER_BTN, y + STEPPER_BTN, minusHot ? 0xFF3A3A4A : 0xFF2A2A34);
        g.method_51433(field_22793, "−", x + 5, y + 4, 0xFFFFFFFF, false);

        int vx = x + STEPPER_BTN + 4;
        g.method_25294(vx, y, vx + STEPPER_VALUE_W, y + STEPPER_BTN, 0xFF0C0C14);
        int tw = field_22793.method_1727(value);
        g.method_51433(field_22793, value, vx + (STEPPER_VALUE_W - tw) / 2, y + 4, 0xFFFFFFFF, false);

        int px = vx + STEPPER_VALUE_W + 4;
        boolean plusHot = hover(mx, my, px, y, STEPPER_BTN, STEPPER_BTN);
        g.method_25294(px, y, px + STEPPER_BTN, y + STEPPER_BTN, plusHot ? 0xFF3A3A4A : 0xFF2A2A34);
        g.method_51433(field_22793, "+", px + 5, y + 4, 0xFFFFFFFF, false);
    }

    /**
     * Buttons are 20 px tall with a centered label. On hover the fill is drawn through brighten.
     */
    private void drawBtn(class_332 g, int x, int y, int w, String label, int fill, boolean hot) {
        g.method_25294(x, y, x + w, y + 20, hot ? brighten(fill) : fill);
        int tw = field_22793.method_1727(label);
        g.method_51433(field_22793, label, x + (w - tw) / 2, y + 6, 0xFFFFFFFF, false);
    }

    private void drawIconBtn(class_332 g, int x, int y, String s, boolean hot) {
        g.method_25294(x, y, x + 16, y + 16, hot ? 0xFF3A3A4A : 0xFF2A2A34);
        int tw = field_22793.method_1727(s);
        g.method_51433(field_22793, s, x + (16 - tw) / 2, y + 4, 0xFFFFFFFF, false);
    }

    /**
     * Only the primary button (0) is handled here; other buttons go to the superclass. Coordinates
     * come from UiInput before being tested against the last-rendered layout.
     */
    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        if (event.method_74245() != 0) {
            return super.method_25402(event, doubleClick);
        }
        double mx = UiInput.x(this, event);
        double my = UiInput.y(this, event);
        AuctionPrefs p = AuctionPrefs.INSTANCE;

        if (pane == Pane.SETTINGS) {
            return clickSettings(mx, my, p);
        }
        return clickMain(mx, my, p);
    }

    /**
     * Regions are tested in a fixed order and the first match wins. Every click is consumed, and a
     * click that hits nothing clears text focus.
     */
    private boolean clickMain(double mx, double my, AuctionPrefs p) {
        if (hit(mx, my, panelX + panelW - 20, panelY + 4, 16, 16)) {
            method_25419();
            return true;
        }
        if (hit(mx, my, panelX + panelW - 40, panelY + 4, 16, 16)) {
            pane = Pane.SETTINGS;
            settingsScroll = 0;
            return true;
        }

        int stepperX = panelX + panelW - 12 - STEPPER_W;
        int y = panelY + 32;
        // Duration steps by 5 s, and clampInt receives bounds of 5 and 3600.
        int durHit = hitStepperSide(mx, my, stepperX, y);
        if (durHit < 0) {
            p.durationSec = AuctionPrefs.clampInt(p.durationSec - 5, 5, 3600);
            p.save();
            return true;
        }
        if (durHit > 0) {
            p.durationSec = AuctionPrefs.clampInt(p.durationSec + 5, 5, 3600);
            p.save();
            return true;
        }
        y += 24;
        int minHit = hitStepperSide(mx, my, stepperX, y);
        if (minHit < 0) {
            // The new minimum bid also goes to a running session at once through setMinBidLive,
            // not only into prefs.
            p.minBid = AuctionPrefs.stepMoney(p.minBid, false);
            if (HostAuctionSession.INSTANCE.state() == HostAuctionSession.State.RUNNING) {
                HostAuctionSession.INSTANCE.setMinBidLive(p.minBid);
            }
            p.save();
            return true;
        }
        if (minHit > 0) {
            // Stepping up starts from at least 1000, so a zero or small bid jumps from that floor
            // instead of from its own value.
            p.minBid = AuctionPrefs.stepMoney(Math.max(p.minBid, 1000), true);
            if (HostAuctionSession.INSTANCE.state() == HostAuctionSession.State.RUNNING) {
                HostAuctionSession.INSTANCE.setMinBidLive(p.minBid);
            }
            p.save();
            return true;
        }
        y += 24;
        int delayHit = hitStepperSide(mx, my, stepperX, y);
        if (delayHit < 0) {
            // Stream delay steps by 1 s, and clampInt receives bounds of 0 and 30.
            p.streamDelaySeconds = AuctionPrefs.clampInt(p.streamDelaySeconds - 1, 0, 30);
            p.save();
            return true;
        }
        if (delayHit > 0) {
            p.streamDelaySeconds = AuctionPrefs.clampInt(p.streamDelaySeconds + 1, 0, 30);
            p.save();
            return true;
        }

        int noteX = panelX + 14;
        // After the third stepper row (panelY + 80), adding 12 for the label and 24 for the row
        // lands on the notes field at panelY + 116, matching renderMain.
        y += 12 + 24;
        if (hit(mx, my, noteX, y, panelW - 28, 18)) {
            setTextFocus(Focus.NOTES);
            // The saved notes are loaded into the buffer for editing. setTextFocus runs first,
            // because it clears the buffer when leaving notes or footer.
            buffer = p.notes == null ? "" : p.notes;
            return true;
        }

        // These boxes come from the last frame, so the removed index is the chip that was under
        // the pointer.
        for (int[] box : itemChipBoxes) {
            if (hit(mx, my, box[0], box[1], box[2], box[3])) {
                int idx = box[4];
                if (idx >= 0 && idx < p.items.size()) {
                    p.items.remove(idx);
                    p.save();
                    status = "removed";
                }
                return true;
            }
        }

        // The clear button lies inside the search field, so it must be tested before the field
        // itself.
        if (hit(mx, my, searchX + searchW - 14, searchY, 14, 18)) {
            buffer = "";
            suggestions = List.of();
            setTextFocus(Focus.SEARCH);
            refreshSuggestions();
            return true;
        }

        // Suggestion rows can only be clicked while the list is showing, that is, in SEARCH focus
        // with hits.
        if (focus == Focus.SEARCH && !suggestions.isEmpty()) {
            int end = Math.min(suggestions.size(), sugScroll + SUG_VIEW);
            for (int si = sugScroll; si < end; si++) {
                int row = si - sugScroll;
                int rowY = sugY + 2 + row * SUG_H;
                if (hit(mx, my, sugX, rowY, sugW, SUG_H)) {
                    pickSuggestion(si);
                    return true;
                }
            }
        }

        // In QTY focus a click on the field is consumed without change, so the pending item and
        // its typed quantity are kept.
        if (hit(mx, my, searchX, searchY, searchW, 18)) {
            if (focus != Focus.QTY) {
                setTextFocus(Focus.SEARCH);
                if (buffer.isEmpty()) {
                    pendingItemId = "";
                    pendingItemName = "";
                }
                selectedSug = 0;
                sugScroll = 0;
                refreshSuggestions();
                status = "search · scroll · click";
            }
            return true;
        }

        int by = panelY + panelH - 30;
        int btnW = (panelW - 36) / 2;
        if (hit(mx, my, panelX + 14, by, btnW, 20)) {
            // Pending text (notes, footer or a quantity) is committed before the session is
            // stopped or started.
            applyFocus();
            if (HostAuctionSession.INSTANCE.state() == HostAuctionSession.State.RUNNING) {
                HostAuctionSession.INSTANCE.stop();
                status = "stopped";
            } else if (HostAuctionSession.INSTANCE.start()) {
                status = "live · auto-stops";
                // Only a start closes the screen. A stop, or a start refused without Live Auction
                // access, leaves it open so its status can be seen.
                method_25419();
            } else {
                status = "Live Auction: Unavailable";
            }
            return true;
        }
        // Cancel tells the session to cancel and closes the screen, whatever state the session is
        // in.
        if (hit(mx, my, panelX + 14 + btnW + 8, by, btnW, 20)) {
            HostAuctionSession.INSTANCE.cancel();
            method_25419();
            return true;
        }

        setTextFocus(Focus.NONE);
        return true;
    }

    /**
     * An index out of range is ignored. A valid pick moves focus to QTY with the quantity buffer
     * preset to "64".
     */
    private void pickSuggestion(int index) {
        if (index < 0 || index >= suggestions.size()) {
            return;
        }
        var hit = suggestions.get(index);
        pendingItemId = hit.itemId();
        pendingItemName = hit.label();
        setTextFocus(Focus.QTY);
        buffer = "64";
        status = "set qty · Enter to add";
    }

    /**
     * Re-derives the same offsets as renderSettings, starting from bodyTop − settingsScroll. Any
     * change to that layout must be mirrored here.
     */
    private boolean clickSettings(double mx, double my, AuctionPrefs p) {
        if (hit(mx, my, panelX + panelW - 20, panelY + 4, 16, 16)
                || hit(mx, my, panelX + 14, panelY + panelH - 30, panelW - 28, 20)) {
            pane = Pane.MAIN;
            p.save();
            return true;
        }
        int accountY = panelY + 28;
        if (hit(mx, my, panelX + 14, accountY, panelW - 28, 20)) {
            LicenseSettingsScreen.open();
            return true;
        }

        int bodyTop = panelY + 54;
        int y = bodyTop - settingsScroll;
        int stepperX = panelX + panelW - 12 - STEPPER_W;

        // Keys in the same order as the toggle rows drawn in renderSettings; each row is 20 px
        // tall.
        String[] toggles = { "hash", "colorpay", "paydock", "oneclick", "illuminate", "sounds", "effects", "cards", "ticker" };
        for (int ti = 0; ti < toggles.length; ti++) {
            if (hit(mx, my, panelX + panelW - 46, y, 32, 16)) {
                switch (toggles[ti]) {
                    case "hash" -> p.hideHashDividers = !p.hideHashDividers;
                    case "colorpay" -> p.colorMoneyChat = !p.colorMoneyChat;
                    case "paydock" -> p.showPayDock = !p.showPayDock;
                    case "oneclick" -> p.payBackOneClick = !p.payBackOneClick;
                    case "illuminate" -> p.illuminateBorder = !p.illuminateBorder;
                    case "sounds" -> p.auctionSounds = !p.auctionSounds;
                    case "effects" -> p.auctionEffects = !p.auctionEffects;
                    case "cards" -> p.discordNotify = !p.discordNotify;
                    case "ticker" -> p.showDiscordTicker = !p.showDiscordTicker;
                    default -> {
                    }
                }
                p.save();
                return true;
            }
            y += 20;
        }

        // The footer field sits 12 px below its label, just after the toggle rows.
        if (hit(mx, my, panelX + 14, y + 12, panelW - 28, 18)) {
            setTextFocus(Focus.FOOTER);
            buffer = p.discordTickerText == null ? "" : p.discordTickerText;
            return true;
        }
        // footer label, field, gap and "HUD Color" label, as laid out in renderSettings
        y += 12 + 22 + 4 + 12;

        int[] presets = HudColors.PRESETS;
        int cols = 8;
        int rows = 3;
        for (int row = 0; row < rows; row++) {
            for (int c = 0; c < cols; c++) {
                int i = row * cols + c;
                if (i >= presets.length) {
                    break;
                }
                int sx = panelX + 14 + c * 20;
                if (hit(mx, my, sx, y, 16, 16)) {
                    p.accentColor = presets[i];
                    p.save();
                    return true;
                }
            }
            y += 20;
        }

        int opacityX = panelX + 14;
        y += 16;
        if (hit(mx, my, opacityX, y, panelW - 28, 14)) {
            // The pointer's fraction across the track sets opacity, floored at 0.35. Example: a
            // 312 px track clicked 78 px in gives t = 0.25, which is stored as 0.35.
            float t = (float) ((mx - (panelX + 14)) / (panelW - 28));
            p.hudOpacity = Math.max(0.35f, Math.min(1f, t));
            p.save();
            return true;
        }

        int scaleX = panelX + 14;
        y += 12 + 18;
        if (hit(mx, my, scaleX, y, panelW - 28, 14)) {
            float t = (float) ((mx - (panelX + 14)) / (panelW - 28));
            // Maps 0..1 onto 0.70..1.60. A click 156 px into a 312 px track gives 0.70 + 0.90 ×
            // 0.5 = 1.15.
            p.hudScale = 0.70f + 0.90f * Math.max(0f, Math.min(1f, t));
            p.save();
            return true;
        }

        int rainbowX = panelX + panelW - 46;
        y += 18;
        if (hit(mx, my, rainbowX, y, 32, 16)) {
            p.rainbowMode = !p.rainbowMode;
            p.save();
            return true;
        }
        int fadeX = panelX + panelW - 46;
        y += 20;
        if (hit(mx, my, fadeX, y, 32, 16)) {
            p.fadeMode = !p.fadeMode;
            p.save();
            return true;
        }
        int autoX = panelX + panelW - 46;
        y += 20;
        if (hit(mx, my, autoX, y, 32, 16)) {
            // This row always writes false and points the user to the HUD buttons in the status
            // text.
            p.autoTpaWinner = false;
            p.save();
            status = "use TPA / ORDERS on the HUD";
            return true;
        }
        // 20 px for the winner row plus the 6 px gap that renderSettings adds before the steppers.
        y += 26;
        int maxHit = hitStepperSide(mx, my, stepperX, y);
        if (maxHit < 0) {
            // A limit at or below zero stays 0 on minus. Plus starts from at least 1000, like the
            // minimum bid.
            p.maxAhBuy = p.maxAhBuy <= 0 ? 0 : AuctionPrefs.stepMoney(p.maxAhBuy, false);
            p.save();
            return true;
        }
        if (maxHit > 0) {
            p.maxAhBuy = AuctionPrefs.stepMoney(Math.max(p.maxAhBuy, 1000), true);
            p.save();
            return true;
        }
        y += 24;
        int hideHit = hitStepperSide(mx, my, stepperX, y);
        if (hideHit < 0) {
            p.hidePaidYouBelow = p.hidePaidYouBelow <= 0 ? 0 : AuctionPrefs.stepMoney(p.hidePaidYouBelow, false);
            p.save();
            return true;
        }
        if (hideHit > 0) {
            p.hidePaidYouBelow = AuctionPrefs.stepMoney(Math.max(p.hidePaidYouBelow, 1000), true);
            p.save();
            return true;
        }
        return true;
    }

    /**
     * Returns −1 for the minus button, +1 for the plus button 76 px to the right, and 0 for
     * anything else, including the value box.
     */
    private static int hitStepperSide(double mx, double my, int x, int y) {
        if (hit(mx, my, x, y, STEPPER_BTN, STEPPER_BTN)) {
            return -1;
        }
        int px = x + STEPPER_BTN + 4 + STEPPER_VALUE_W + 4;
        if (hit(mx, my, px, y, STEPPER_BTN, STEPPER_BTN)) {
            return 1;
        }
        return 0;
    }

    /**
     * On the settings pane each wheel notch moves 14 px, with only the lower bound applied here.
     * While searching, each notch moves the suggestion list one row, whether or not the pointer is
     * over it.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (pane == Pane.SETTINGS) {
            settingsScroll = Math.max(0, settingsScroll - (int) Math.round(scrollY * 14));
            return true;
        }
        if (focus == Focus.SEARCH && hit(mouseX, mouseY, sugX, sugY, sugW, sugViewH)) {
            int maxScroll = Math.max(0, suggestions.size() - SUG_VIEW);
            sugScroll = clamp(sugScroll - (int) Math.round(scrollY), 0, maxScroll);
            return true;
        }
        if (focus == Focus.SEARCH) {
            int maxScroll = Math.max(0, suggestions.size() - SUG_VIEW);
            sugScroll = clamp(sugScroll - (int) Math.round(scrollY), 0, maxScroll);
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Escape is handled in order. On the settings pane it closes (with a parent) or goes back to
     * main. Otherwise it first clears text focus and only then closes the screen.
     */
    @Override
    public boolean method_25404(class_11908 event) {
        int key = event.comp_4795();
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            if (pane == Pane.SETTINGS) {
                if (settingsParent != null) {
                    method_25419();
                    return true;
                }
                pane = Pane.MAIN;
                return true;
            }
            if (focus != Focus.NONE) {
                setTextFocus(Focus.NONE);
                return true;
            }
            method_25419();
            return true;
        }
        // Up and Down refresh the list and then wrap around. With 40 hits, Up from row 0 goes to
        // (0 − 1 + 40) % 40 = 39.
        if (focus == Focus.SEARCH) {
            if (key == GLFW.GLFW_KEY_DOWN) {
                refreshSuggestions();
                if (!suggestions.isEmpty()) {
                    selectedSug = (selectedSug + 1) % suggestions.size();
                    ensureSugVisible();
                }
                return true;
            }
            if (key == GLFW.GLFW_KEY_UP) {
                refreshSuggestions();
                if (!suggestions.isEmpty()) {
                    selectedSug = (selectedSug - 1 + suggestions.size()) % suggestions.size();
                    ensureSugVisible();
                }
                return true;
            }
            // Page keys jump by the 7 visible rows, held inside 0..size − 7.
            if (key == GLFW.GLFW_KEY_PAGE_DOWN) {
                int maxScroll = Math.max(0, suggestions.size() - SUG_VIEW);
                sugScroll = clamp(sugScroll + SUG_VIEW, 0, maxScroll);
                return true;
            }
            if (key == GLFW.GLFW_KEY_PAGE_UP) {
                sugScroll = Math.max(0, sugScroll - SUG_VIEW);
                return true;
            }
        }
        // In SEARCH focus with hits, Enter picks the selected suggestion. Otherwise applyFocus
        // commits notes, footer or quantity, and does nothing in SEARCH focus.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (focus == Focus.SEARCH) {
                refreshSuggestions();
                if (!suggestions.isEmpty()) {
                    pickSuggestion(selectedSug);
                    return true;
                }
            }
            applyFocus();
            return true;
        }
        // Backspace trims one character. In search it also restarts selection and scroll at the
        // top and re-queries.
        if (key == GLFW.GLFW_KEY_BACKSPACE && focus != Focus.NONE) {
            if (!buffer.isEmpty()) {
                buffer = buffer.substring(0, buffer.length() - 1);
            }
            if (focus == Focus.SEARCH) {
                selectedSug = 0;
                sugScroll = 0;
                refreshSuggestions();
            }
            return true;
        }
        return super.method_25404(event);
    }

    /**
     * Only the first character of the event is used. Input is refused when nothing is focused or
     * when event.method_74227() is false.
     */
    @Override
    public boolean method_25400(class_11905 event) {
        if (focus == Focus.NONE) {
            return false;
        }
        if (!event.method_74227()) {
            return false;
        }
        String raw = event.method_74226();
        if (raw == null || raw.isEmpty()) {
            return false;
        }
        char c = raw.charAt(0);
        if (focus == Focus.QTY) {
            // The quantity takes digits only, at most 4, so it tops out at 9999.
            if (Character.isDigit(c) && buffer.length() < 4) {
                buffer = buffer + c;
                return true;
            }
            return false;
        }
        if (focus == Focus.SEARCH) {
            // Search accepts letters, digits, space, underscore and hyphen, up to 40 characters,
            // and each accepted character re-queries the list.
            if (!(Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-')) {
                return false;
            }
            if (buffer.length() < 40) {
                buffer = buffer + c;
                selectedSug = 0;
                sugScroll = 0;
                refreshSuggestions();
            }
            return true;
        }
        // Notes and footer also allow . , / and &. The footer holds up to 80 characters and notes
        // up to 40.
        if (!(Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-'
                || c == '.' || c == ',' || c == '/' || c == '&')) {
            return false;
        }
        int max = focus == Focus.FOOTER ? 80 : 40;
        if (buffer.length() < max) {
            buffer = buffer + c;
        }
        return true;
    }

    /**
     * Saves the buffer according to focus and then clears focus; SEARCH and NONE change nothing.
     */
    private void applyFocus() {
        AuctionPrefs p = AuctionPrefs.INSTANCE;
        if (focus == Focus.NOTES) {
            p.notes = buffer.trim();
            p.save();
            setTextFocus(Focus.NONE);
            status = "notes saved";
            return;
        }
        if (focus == Focus.FOOTER) {
            // A blank footer is replaced by the default ticker line instead of being saved empty.
            p.discordTickerText = buffer.trim().isEmpty()
                    ? "Join our Discord for zero-delay auction alerts" : buffer.trim();
            p.save();
            setTextFocus(Focus.NONE);
            status = "footer saved";
            return;
        }
        if (focus == Focus.QTY) {
            // Without an item id, the typed name stands in for it, and without a name the id is
            // used as the label.
            String id = pendingItemId.isBlank() ? pendingItemName : pendingItemId;
            String name = pendingItemName.isBlank() ? id : pendingItemName;
            int qty = 1;
            try {
                // Quantities below 1 become 1, and text that fails to parse leaves qty at 1. For
                // example, "0" and "" both give 1.
                qty = Math.max(1, Integer.parseInt(buffer.trim()));
            } catch (Exception ignored) {
            }
            p.items.add(new AuctionItem(id, name, qty));
            p.save();
            setTextFocus(Focus.NONE);
            buffer = "";
            pendingItemId = "";
            pendingItemName = "";
            suggestions = List.of();
            status = "added " + name + " x" + qty;
        }
    }

    /**
     * Half-open bounds: a point on the right or bottom edge is outside. hover applies the same
     * test to int coordinates.
     */
    private static boolean hit(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static boolean hover(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Drops a leading "$" from MoneyFmt output so the value fits the 52 px stepper box.
     */
    private static String compactMoney(double n) {
        String s = MoneyFmt.format(n);
        return s.startsWith("$") ? s.substring(1) : s;
    }

    /**
     * Removes one character at a time until the text plus "…" fits in maxPx. It stops at one
     * character, so very narrow widths can still overflow.
     */
    private String trim(String s, int maxPx) {
        if (field_22793.method_1727(s) <= maxPx) {
            return s;
        }
        while (s.length() > 1 && field_22793.method_1727(s + "…") > maxPx) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "…";
    }

    /**
     * Adds 24 to each color channel, capped at 255, and keeps alpha. For example, 0xFF2A2A34
     * becomes 0xFF42424C.
     */
    private static int brighten(int argb) {
        int a = (argb >> 24) & 255;
        int r = Math.min(255, ((argb >> 16) & 255) + 24);
        int g = Math.min(255, ((argb >> 8) & 255) + 24);
        int b = Math.min(255, (argb & 255) + 24);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    /**
     * NOTES and FOOTER edit saved text, SEARCH queries items, QTY takes digits for the pending
     * item, and NONE means no text field is active.
     */
    private enum Focus {
        NONE,
        NOTES,
        SEARCH,
        QTY,
        FOOTER
    }

    /**
     * Focus and the shared text-input flag change together, so the flag is set only while a text
     * field is active. Leaving the notes or footer field drops its text, saved or not, so it does
     * not turn up in the item search.
     */
    private void setTextFocus(Focus value) {
        if (focus == Focus.NOTES || focus == Focus.FOOTER) buffer = "";
        focus = value;
        // Without a client instance the shared flag is left untouched; focus itself still changes.
        class_310 client = class_310.method_1551();
        if (client != null) {
            TextInputFocus.update(client, this, value != Focus.NONE);
        }
    }

    @Override
    public void method_25432() {
        // Clears text focus before the superclass runs, so the shared text-input flag is reset
        // when this method runs.
        setTextFocus(Focus.NONE);
        super.method_25432();
    }
}
