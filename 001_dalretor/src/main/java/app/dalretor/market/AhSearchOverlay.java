/*
 * Draws a search panel beside certain container screens and turns its input into chat commands. On
 * each frame, render lays out the panel from the container's position. It then draws the query
 * field, filter chips and suggestion list, and tints the slots of the last indexed page that pass
 * the filters and query. The onKey, onChar and onClick methods edit the query and preferences:
 * returning true lets the screen handle the event, and false consumes it. A search is not sent at
 * once: runServerSearch stores a pending term, and the next tick sends it through sendHeld, which
 * may mark the current screen as held for up to 40 ticks so that keepMenuOpen can report it.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientGui;
import app.dalretor.ClientMessages;
import app.dalretor.ContainerFields;
import app.dalretor.DalreTorClientConfig;
import app.dalretor.DalreTorMod;
import app.dalretor.DonutStamp;
import app.dalretor.TextInputFocus;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import org.lwjgl.glfw.GLFW;

/**
 * Search panel for menus: item search with suggestions, filter chips
 * and highlights for matching slots on the current page.
 */
public final class AhSearchOverlay {
    /**
     * Single shared instance. The constructor is private, and the static helpers releaseHold and
     * sendHeld reach the instance tick counters through it.
     */
    public static final AhSearchOverlay INSTANCE = new AhSearchOverlay();

    /**
     * Fixed panel width in pixels; it also caps the hover tip width through panelTipWidth.
     */
    private static final int PANEL_W = 156;
    private static final int BAR_H = 18;
    private static final int CHIP_H = 16;
    private static final int SUG_H = 18;
    /**
     * At most seven suggestions are requested, so the list box is at most 7 * 18 + 4 = 130 pixels
     * tall.
     */
    private static final int MAX_SUG = 7;
    /**
     * Longest query that typing can build; runServerSearch also cuts the cleaned term to this
     * length.
     */
    private static final int MAX_QUERY = 48;

    private String query = "";
    private boolean focused;
    /** Set by the F press that focuses the field: the character event of that press follows it. */
    private boolean dropFocusChar;
    /**
     * -1 means no suggestion is selected; otherwise this is an index into suggestions, reset
     * whenever the query changes.
     */
    private int selectedSug = -1;
    private List<AhItemSuggest.Hit> suggestions = List.of();
    /**
     * The cache key is the prefix plus the query, such as "ah:dia". Together with sugCacheAt it
     * limits lookups to one per 750 ms for an unchanged key.
     */
    private String sugQueryCache;
    private long sugCacheAt;

    /**
     * These positions are recomputed by layout on every render and read by the click and drag
     * handlers.
     */
    private int panelX, panelY, panelH;
    private int searchX, searchY, searchW;
    private final int[] chipX = new int[AhFilters.values().length];
    private final int[] chipY = new int[AhFilters.values().length];
    private final int[] chipW = new int[AhFilters.values().length];
    private int modeBtnX, modeBtnY, modeBtnW;
    private int ahBtnX, ahBtnY, ahBtnW;
    private int pageBtnX, pageBtnY, pageBtnW;
    private int sugX, sugY, sugW;
    private int clearX;
    /**
     * Stays false until the first render has run layout. Before that, clicks and drags pass
     * through, because every hit box would still be at zero.
     */
    private boolean layoutValid;
    /**
     * Reset on each frame. Controls drawn later in render overwrite earlier ones, so only the last
     * hovered control's tip is shown.
     */
    private String hoverTip = "";
    private int tipX, tipY;
    /**
     * Time of the last accepted search, used to drop repeats within 500 ms.
     */
    private long lastServerSearchMs;
    /**
     * The same array is handed to both AhPanelChrome.drawTitle and AhPanelChrome.onClick for the
     * title strip.
     */
    private final int[] lockRect = new int[16];
    private int clearBtnX, clearBtnY, clearBtnW;

    private AhSearchOverlay() {
    }

    public int panelX() {
        return panelX;
    }

    public int panelY() {
        return panelY;
    }

    public int panelW() {
        return PANEL_W;
    }

    public int panelH() {
        // A minimised panel reports a fixed 14-pixel height, matching what render draws.
        return AhPanelChrome.isMinimized(AhPanelChrome.Id.SEARCH) ? 14 : panelH;
    }

    public EnumSet<AhFilters> activeFilters() {
        // Returns the preference set itself, so changes made through it affect filtering and
        // highlighting.
        return UiPrefs.INSTANCE.filters;
    }

    public String query() {
        return query;
    }

    public boolean isFocused() {
        return focused;
    }

    /**
     * sendHeld sets holdAhScreen for a non-order command; tick, releaseHold and a later order
     * command clear it.
     */
    public static volatile boolean holdAhScreen = false;
    public static volatile boolean holdOrderSearch = false;
    private static net.minecraft.class_437 heldAhScreen = null;
    private static net.minecraft.class_437 heldOrderScreen = null;
    /**
     * Countdowns in ticks; tick decrements them and ends the matching hold once they reach zero.
     */
    private int ahHoldTicks = 0;
    private int orderHoldTicks = 0;

    /**
     * Drops both holds and their countdowns. It is called on a slot click, on a click outside the
     * panel and when a send fails.
     */
    public static void releaseHold() {
        holdAhScreen = false;
        holdOrderSearch = false;
        heldAhScreen = null;
        heldOrderScreen = null;
        INSTANCE.ahHoldTicks = 0;
        INSTANCE.orderHoldTicks = 0;
    }

    /**
     * True only while a hold is active for the exact screen object now shown. Silent order
     * placement, the your-orders screen and dialogs are checked first and give false, and an AH
     * hold never applies to an order screen.
     */
    public static boolean keepMenuOpen() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        net.minecraft.class_437 now = client == null ? null : ClientGui.screen(client);
        if (now == null) return false;
        if (SilentOrderPlace.active()) return false;
        if (app.dalretor.AhGuiIndexer.isYourOrdersScreen(now)) return false;
        if (DialogUi.isDialog(now)) return false;
        if (holdOrderSearch && now == heldOrderScreen) return true;
        if (holdAhScreen && now == heldAhScreen
            && !app.dalretor.AhGuiIndexer.isOrderScreen(now))
            return true;
        return false;
    }

    public void render(net.minecraft.class_310 client, net.minecraft.class_332 graphics, int mouseX, int mouseY) {
        // Nothing is drawn while an order price refresh runs, when the feature is off, or when the
        // screen is not a container search menu.
        if (OrderPriceRefresh.active()) {
            return;
        }
        if (!DalreTorClientConfig.INSTANCE.ahSearch) {
            return;
        }
        if (client == null || !(ClientGui.screen(client) instanceof net.minecraft.class_465<?> screen)) {
            return;
        }
        if (!AhGuiIndexer.isSearchMenu(screen)) {
            return;
        }
        // Stored before drawing so that the suggestion source and applyHit follow this screen's
        // command prefix.
        lastRenderedPrefix = AhGuiIndexer.searchCommandPrefix(screen);
        layout(client, screen);
        layoutValid = true;
        hoverTip = "";
        lastMouseX = mouseX;
        lastMouseY = mouseY;

        var filters = UiPrefs.INSTANCE.filters;
        boolean minimized = AhPanelChrome.isMinimized(AhPanelChrome.Id.SEARCH);
        // When minimised, only a 14-pixel strip with the title and footer is drawn, and the method
        // returns before the controls.
        int drawH = minimized ? 14 : panelH;
        int accentBar = UiPrefs.INSTANCE.accentColor;
        graphics.method_25294(panelX, panelY, panelX + PANEL_W, panelY + drawH, 0xE8101018);
        if (!minimized) {
            graphics.method_25294(panelX, panelY, panelX + 3, panelY + drawH, accentBar);
        }
        AhPanelChrome.drawTitle(graphics, client, AhPanelChrome.Id.SEARCH, panelX, panelY, PANEL_W, "Search", lockRect);
        DonutStamp.panelFooter(graphics, panelX, panelY, PANEL_W, drawH);
        if (minimized) {
            return;
        }

        int fieldBg = focused ? 0xFF1A1A28 : 0xFF14141E;
        graphics.method_25294(searchX, searchY, searchX + searchW, searchY + BAR_H, fieldBg);
        graphics.method_25294(searchX, searchY, searchX + searchW, searchY + 1, focused ? 0xFFFFB3C6 : 0xFF555566);
        // The placeholder shows only when the field is empty and unfocused. While focused, a
        // cursor glyph is appended during alternate 400 ms periods.
        String shown = query.isEmpty() && !focused ? "Item name…" : query + (focused && blink() ? "▌" : "");
        int textCol = query.isEmpty() && !focused ? 0xFF777788 : 0xFFFFFFFF;
        // The text is trimmed to searchW - 22 pixels, which keeps it clear of the × mark at the
        // right end.
        graphics.method_51433(client.field_1772, client.field_1772.method_27523(shown, searchW - 22), searchX + 4, searchY + 5, textCol, false);
        // clearX is set here rather than in layout, so the × hit box in onClick uses the value
        // from the last drawn frame.
        clearX = searchX + searchW - 14;
        graphics.method_51433(client.field_1772, "×", clearX + 2, searchY + 4, 0xFFAAAAAA, false);

        boolean ahHover = inside(mouseX, mouseY, ahBtnX, ahBtnY, ahBtnW, BAR_H);
        graphics.method_25294(ahBtnX, ahBtnY, ahBtnX + ahBtnW, ahBtnY + BAR_H, ahHover ? 0xFFC47A96 : 0xFF5A3040);
        String go = goLabel(screen);
        graphics.method_51433(client.field_1772, go, ahBtnX + 6, ahBtnY + 3, 0xFFFFFFFF, false);
        if (ahHover) {
            // The tip wording depends on whether the screen's command prefix is "order".
            hoverTip = "order".equals(AhGuiIndexer.searchCommandPrefix(screen))
                ? "Search orders for this name"
                : "Search auction for this item";
            tipX = ahBtnX;
            tipY = ahBtnY + 16 + 4;
        }

        int accent = UiPrefs.INSTANCE.accentColor;
        AhFilters[] all = AhFilters.values();
        // Chips are indexed in enum order, the same order layout used to fill chipX, chipY and
        // chipW.
        for (int i = 0; i < all.length; i++) {
            AhFilters f = all[i];
            boolean on = filters.contains(f);
            boolean hover = inside(mouseX, mouseY, chipX[i], chipY[i], chipW[i], CHIP_H);
            int bg = on ? accent : (hover ? 0xFF2A2A3A : 0xFF1A1A28);
            graphics.method_25294(chipX[i], chipY[i], chipX[i] + chipW[i], chipY[i] + CHIP_H, bg);
            if (on) {
                graphics.method_25294(chipX[i], chipY[i], chipX[i] + 2, chipY[i] + CHIP_H, 0xFFFFFFFF);
            }
            graphics.method_51433(client.field_1772, f.chip, chipX[i] + 5, chipY[i] + 4, on ? 0xFFFFFFFF : 0xFFCCCCDD, false);
            if (hover) {
                hoverTip = f.tip();
                tipX = chipX[i];
                tipY = chipY[i] + CHIP_H + 3;
            }
        }

        // The width is measured on each frame and stored, so onClick tests the same box that was
        // drawn.
        clearBtnW = client.field_1772.method_1727("Clear") + 10;
        boolean clearHover = inside(mouseX, mouseY, clearBtnX, clearBtnY, clearBtnW, 16);
        graphics.method_25294(clearBtnX, clearBtnY, clearBtnX + clearBtnW, clearBtnY + 16,
            clearHover ? 0xFF3A2A34 : 0xFF1A1A28);
        // The label is greyed when no filter is active.
        graphics.method_51433(client.field_1772, "Clear", clearBtnX + 5, clearBtnY + 4,
            filters.isEmpty() ? 0xFF555566 : 0xFFFFAAAA, false);
        if (clearHover) {
            hoverTip = "Clear all filters";
            tipX = clearBtnX;
            tipY = clearBtnY + 16 + 3;
        }

        String mode = highlightLabel();
        // The label changes with the highlight mode, so the button width is remeasured here for
        // onClick.
        modeBtnW = client.field_1772.method_1727(mode) + 10;
        boolean modeHover = inside(mouseX, mouseY, modeBtnX, modeBtnY, modeBtnW, 16);
        graphics.method_25294(modeBtnX, modeBtnY, modeBtnX + modeBtnW, modeBtnY + 16, modeHover ? 0xFF3A2A34 : 0xFF1A1A28);
        graphics.method_51433(client.field_1772, mode, modeBtnX + 5, modeBtnY + 4, 0xFFCCFFDD, false);
        if (modeHover) {
            hoverTip = "Highlight matching slots on this page";
            tipX = modeBtnX;
            tipY = modeBtnY + 16 + 3;
        }

        boolean orderBrowse = AhGuiIndexer.isOrdersBrowseScreen(screen);
        int matchN = matchCount();
        int pageN = pageCount();
        int ty = modeBtnY + 16 + 6;
        // On order browse screens, the count line is hidden while the indexed page is empty and
        // the scan summary is never shown. ty moves down 12 pixels only when the count line is
        // drawn.
        if (!orderBrowse || pageN > 0) {
            graphics.method_51433(client.field_1772,
                (matchN + "/" + pageN + " on page"),
                panelX + 8, ty, 0xFF88FFAA, false);
            ty += 12;
        }
        String scan = orderBrowse ? "" : AhGuiIndexer.INSTANCE.lastScanSummary();
        if (scan != null && !scan.isBlank()) {
            graphics.method_51433(client.field_1772, scan, panelX + 8, ty, 0xFF8888AA, false);
        }

        // Suggestions show while the field is focused or holds text. A repeated call within 750 ms
        // for the same prefix and query keeps the current list.
        if (focused || !query.isBlank()) {
            rebuildSuggestions();
            if (!suggestions.isEmpty()) {
                // For example, 3 suggestions give 3 * 18 + 4 = 58 pixels of background.
                int sh = suggestions.size() * SUG_H + 4;
                graphics.method_25294(sugX, sugY, sugX + sugW, sugY + sh, 0xF0181824);
                for (int i = 0; i < suggestions.size(); i++) {
                    AhItemSuggest.Hit hit = suggestions.get(i);
                    int y = sugY + 2 + i * SUG_H;
                    // A row is highlighted by keyboard selection or by mouse hover, so two rows
                    // can look selected at once.
                    boolean sel = i == selectedSug || inside(mouseX, mouseY, sugX, y, sugW, SUG_H);
                    if (sel) {
                        graphics.method_25294(sugX, y, sugX + sugW, y + SUG_H, 0xFF2A2030);
                    }
                    if (!hit.icon().method_7960()) {
                        graphics.method_51427(hit.icon(), sugX + 2, y + 1);
                    }
                    String priceLbl = null;
                    // A price appears only for a positive book unit; on order browse screens a
                    // missing price is shown as "unknown".
                    if (hit.bookUnit() != null && hit.bookUnit() > 0) {
                        priceLbl = MoneyFmt.format(hit.bookUnit());
                    }
                    if (orderBrowse) {
                        priceLbl = priceLbl == null ? "unknown" : priceLbl;
                        if (inside(mouseX, mouseY, sugX, y, sugW, SUG_H)) {
                            hoverTip = hit.bookUnit() == null
                                ? "Orders price unknown"
                                : "Orders estimate - seen " + MarketLocalDb.INSTANCE.orderPriceAge(hit.itemId());
                            tipX = sugX;
                            tipY = y + SUG_H;
                        }
                    }
                    int priceW = priceLbl == null ? 0 : client.field_1772.method_1727(priceLbl) + 6;
                    // The label width is the list width less 24 and less the price width, but
                    // never under 24. For example, 144 - 24 - 46 = 74 pixels for a 40-pixel price.
                    String label = client.field_1772.method_27523(hit.label(), Math.max(24, sugW - 24 - priceW));
                    graphics.method_51433(client.field_1772, label, sugX + 20, y + 4, 0xFFEDEDF5, false);
                    if (priceLbl != null) {
                        graphics.method_51433(client.field_1772, priceLbl, sugX + sugW - client.field_1772.method_1727(priceLbl) - 3, y + 4, 0xFFFFB3C6, false);
                    }
                }
            }
        }
        // Slot tints come after the panel, and the hover tip is drawn last so that it lies on top.
        highlightSlots(client, graphics, screen);
        if (hoverTip != null && !hoverTip.isBlank()) {
            drawHoverTip(graphics, client, hoverTip, tipX, tipY);
        }
    }

    /**
     * Draws a one-line tip box at least 2 pixels from the left edge. If the box would pass the
     * right screen edge it shifts left, and if it would pass the bottom it moves above y. For
     * example, with a 240-pixel-high screen and y = 230, 230 + 12 + 8 exceeds 240, so by becomes
     * 230 - 12 - 8 - 4 = 206.
     */
    private static void drawHoverTip(net.minecraft.class_332 graphics, net.minecraft.class_310 client, String tip, int x, int y) {
        if (tip == null || tip.isBlank()) return;
        int pad = 4;
        // The width is the text width capped at PANEL_W (156 pixels); longer text is trimmed to
        // fit.
        int tw = Math.min(panelTipWidth(client, tip), 160);
        String line = client.field_1772.method_27523(tip, tw);
        int th = 12;
        int bx = Math.max(2, x);
        int by = y;
        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();
        if (bx + tw + pad * 2 > sw) bx = Math.max(2, sw - tw - pad * 2);
        if (by + th + pad * 2 > sh) by = Math.max(2, y - th - pad * 2 - 4);
        graphics.method_25294(bx, by, bx + tw + pad * 2, by + th + pad, 0xF0181824);
        graphics.method_25294(bx, by, bx + tw + pad * 2, by + 1, 0xFFC47A96);
        graphics.method_51433(client.field_1772, line, bx + pad, by + 3, 0xFFEDEDF5, false);
    }

    private static int panelTipWidth(net.minecraft.class_310 client, String tip) {
        return Math.min(client.field_1772.method_1727(tip), PANEL_W);
    }

    /**
     * A null mode counts as "borders". "dim" shows HL:soft, "none" shows HL:off, and any other
     * value shows HL:edge.
     */
    private String highlightLabel() {
        return switch (UiPrefs.INSTANCE.highlightMode == null ? "borders" : UiPrefs.INSTANCE.highlightMode) {
            case "dim" -> "HL:soft";
            case "none" -> "HL:off";
            default -> "HL:edge";
        };
    }

    /**
     * Tints each slot of the last indexed page: rows that pass the filters and query get a faint
     * green fill. Order screens, an empty page or an inactive filter draw nothing.
     */
    private void highlightSlots(net.minecraft.class_310 client, net.minecraft.class_332 graphics,
                                net.minecraft.class_465<?> screen) {
        if (app.dalretor.AhGuiIndexer.isOrderScreen(screen)) return;
        List<AhPageListing> page = AhGuiIndexer.INSTANCE.lastPage();
        if (page.isEmpty()) return;
        var filters = UiPrefs.INSTANCE.filters;
        // Highlighting applies only when a chip is on or the query has text.
        boolean filterOn = !filters.isEmpty() || (query != null && !query.isBlank());
        if (!filterOn) return;
        String mode = UiPrefs.INSTANCE.highlightMode == null ? "borders" : UiPrefs.INSTANCE.highlightMode;
        // Mode "none" returns here; mode "hide" is drawn the same as "borders".
        if ("none".equals(mode) || "hide".equals(mode)) {
            if ("hide".equals(mode)) {
            } else {
                return;
            }
            mode = "borders";
        }
        // The screen origin is read by field name, and Integer.MIN_VALUE marks a failed read. The
        // fallback centres a 176 by 166 area: a 427 by 240 screen gives left 125 and top 37.
        int left = readInt(screen, "leftPos");
        int top = readInt(screen, "topPos");
        if (left == Integer.MIN_VALUE || top == Integer.MIN_VALUE) {
            int sw = client.method_22683().method_4486();
            int sh = client.method_22683().method_4502();
            left = (sw - 176) / 2;
            top = (sh - 166) / 2;
        }
        net.minecraft.class_1703 menu = screen.method_17577();
        int mouseX = lastMouseX;
        int mouseY = lastMouseY;
        for (AhPageListing row : page) {
            boolean ok = AhFilters.passes(row, filters, query);
            // Rows whose slot index falls outside the menu's slot list are skipped.
            if (row.slotIndex < 0 || row.slotIndex >= menu.field_7761.size()) continue;
            net.minecraft.class_1735 slot = menu.field_7761.get(row.slotIndex);
            int sx = left + slot.field_7873;
            int sy = top + slot.field_7872;
            // The slot under the mouse, at the position stored by the last render, is left
            // untinted.
            if (mouseX >= sx && mouseX < sx + 16 && mouseY >= sy && mouseY < sy + 16) {
                continue;
            }
            // Non-matching slots are darkened only in "dim" mode; in "borders" mode, only matches
            // are marked.
            if (ok) {
                graphics.method_25294(sx, sy, sx + 16, sy + 16, 0x1600FF66);
            } else if ("dim".equals(mode)) {
                graphics.method_25294(sx, sy, sx + 16, sy + 16, 0x28000000);
            }
        }
    }

    /**
     * Places the controls top to bottom from the container origin: query field, search button row,
     * wrapped filter chips, the Clear and highlight buttons, and finally the suggestion list below
     * the status lines.
     */
    private void layout(net.minecraft.class_310 client, net.minecraft.class_465<?> screen) {
        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();
        int left = readInt(screen, "leftPos");
        int top = readInt(screen, "topPos");
        if (left == Integer.MIN_VALUE) left = (sw - 176) / 2;
        if (top == Integer.MIN_VALUE) top = (sh - 166) / 2;

        // Panel height follows the space below the container top, clamped to 150–200. For example,
        // screen height 240 and top 37 give 240 - 37 - 8 = 195.
        panelH = Math.min(200, Math.max(150, sh - top - 8));
        // The default spot is left of the container with an 8-pixel gap, but never nearer than 2
        // pixels to the screen edge. For example, left 125 gives 125 - 156 - 8 = -39, so x becomes
        // 2. The defaults then go through AhPanelChrome.resolvedX and resolvedY.
        int autoX = left - PANEL_W - 8;
        if (autoX < 2) autoX = 2;
        int autoY = Math.max(4, top - 4);
        panelX = AhPanelChrome.resolvedX(AhPanelChrome.Id.SEARCH, autoX);
        panelY = AhPanelChrome.resolvedY(AhPanelChrome.Id.SEARCH, autoY);

        searchX = panelX + 8;
        searchY = panelY + 18;
        searchW = PANEL_W - 16;

        pageBtnX = panelX + 8;
        pageBtnY = searchY + BAR_H + 4;
        pageBtnW = 0;

        ahBtnX = panelX + 8;
        // The search button takes the row directly below the query field.
        ahBtnY = pageBtnY;
        ahBtnW = Math.max(140, client.field_1772.method_1727(goLabel(screen)) + 20);

        int cx = panelX + 8;
        // Chips start 16 + 6 pixels below the top of the search button row.
        int cy = ahBtnY + 16 + 6;
        int rowMax = panelX + PANEL_W - 8;
        AhFilters[] all = AhFilters.values();
        for (int i = 0; i < all.length; i++) {
            int w = client.field_1772.method_1727(all[i].chip) + 12;
            // A chip that would pass rowMax, 8 pixels inside the right edge, starts a new row 20
            // pixels lower. Each chip is its text width plus 12 pixels, with 4 pixels between
            // chips.
            if (cx + w > rowMax) {
                cx = panelX + 8;
                cy += CHIP_H + 4;
            }
            chipX[i] = cx;
            chipY[i] = cy;
            chipW[i] = w;
            cx += w + 4;
        }
        clearBtnX = panelX + 8;
        clearBtnY = cy + CHIP_H + 5;
        int clearW = client.field_1772.method_1727("Clear") + 10;
        modeBtnX = clearBtnX + clearW + 6;
        modeBtnY = clearBtnY;

        sugX = panelX + 6;
        // The 42-pixel gap leaves room for the count and scan lines, which render draws from
        // modeBtnY + 22 at 12-pixel steps.
        sugY = modeBtnY + 16 + 42;
        sugW = PANEL_W - 12;
    }

    /**
     * Command prefix of the last handled search screen. The value "order" switches the suggestion
     * source and the phrase built by applyHit, and it can force the prefix in runServerSearch.
     */
    private String lastRenderedPrefix = "ah";

    /**
     * Reloads suggestions from AhItemSuggest unless the same prefix and query were looked up less
     * than 750 ms ago. A selection past the end of the new list moves to row 0, or to -1 when the
     * list is empty.
     */
    private void rebuildSuggestions() {
        String q = query == null ? "" : query;
        long now = System.currentTimeMillis();
        String cacheKey = lastRenderedPrefix + ":" + q;
        if (cacheKey.equals(sugQueryCache) && now - sugCacheAt < 750) {
            return;
        }
        sugQueryCache = cacheKey;
        sugCacheAt = now;
        suggestions = "order".equals(lastRenderedPrefix)
            ? AhItemSuggest.suggestOrders(query, MAX_SUG)
            : AhItemSuggest.suggest(query, MAX_SUG);
        if (selectedSug >= suggestions.size()) {
            selectedSug = suggestions.isEmpty() ? -1 : 0;
        }
    }

    /**
     * Appends typed characters while the field is focused on a search menu. It returns true to
     * pass the event on when the feature is off or the field is unfocused; otherwise it consumes
     * the event.
     */
    public boolean onChar(net.minecraft.class_437 screen, net.minecraft.class_11905 event) {
        if (!DalreTorClientConfig.INSTANCE.ahSearch) {
            return true;
        }
        if (!focused || !AhGuiIndexer.isSearchMenu(screen)) {
            return true;
        }
        // Swallows the character produced by the F press that focused the field, then clears the
        // flag so the next character is typed.
        if (dropFocusChar) {
            dropFocusChar = false;
            return false;
        }
        if (!event.method_74227()) {
            return false;
        }
        // Characters beyond 48 are dropped silently but still consumed.
        if (query.length() >= MAX_QUERY) {
            return false;
        }
        query = query + event.method_74226();
        // Typing cancels the keyboard selection, because the list is about to change.
        selectedSug = -1;
        return false;
    }

    /**
     * Handles keys for the field. Unfocused, only F is taken, to focus the field; while focused,
     * every key returns false, so the screen never acts on it.
     */
    public boolean onKey(net.minecraft.class_437 screen, net.minecraft.class_11908 event) {
        if (!DalreTorClientConfig.INSTANCE.ahSearch) {
            return true;
        }
        if (!AhGuiIndexer.isSearchMenu(screen)) {
            return true;
        }
        // Refreshed here so that Enter and Tab use the prefix of the current screen.
        lastRenderedPrefix = AhGuiIndexer.searchCommandPrefix(screen);
        int key = event.comp_4795();
        // While unfocused, F focuses the field and every other key passes through to the screen.
        // The F press's own character is not typed into the query.
        dropFocusChar = false;
        if (!focused && key == GLFW.GLFW_KEY_F) {
            setTextFocused(true);
            dropFocusChar = true;
            return false;
        }
        if (!focused) {
            return true;
        }
        // Escape only unfocuses the field and is consumed, so the screen does not receive it.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            setTextFocused(false);
            selectedSug = -1;
            return false;
        }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            // The list is refreshed first so that selectedSug indexes the current suggestions. The
            // selected one replaces the query, and a search is then queued with whatever the query
            // holds.
            rebuildSuggestions();
            if (selectedSug >= 0 && selectedSug < suggestions.size()) {
                applyHit(suggestions.get(selectedSug));
            }
            runServerSearch(net.minecraft.class_310.method_1551());
            return false;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            if (!query.isEmpty()) {
                query = query.substring(0, query.length() - 1);
                selectedSug = -1;
            }
            return false;
        }
        if (key == GLFW.GLFW_KEY_DOWN) {
            rebuildSuggestions();
            if (!suggestions.isEmpty()) {
                // Down wraps: from -1 or from 6 with seven rows, the selection goes to 0.
                selectedSug = (selectedSug + 1) % suggestions.size();
            }
            return false;
        }
        if (key == GLFW.GLFW_KEY_UP) {
            rebuildSuggestions();
            if (!suggestions.isEmpty()) {
                // Up wraps: from -1 or 0 with seven rows, the selection goes to 6.
                selectedSug = selectedSug <= 0 ? suggestions.size() - 1 : selectedSug - 1;
            }
            return false;
        }
        if (key == GLFW.GLFW_KEY_TAB) {
            rebuildSuggestions();
            if (!suggestions.isEmpty()) {
                // Tab completes with the selected suggestion, or the first one when none is
                // selected, without searching.
                int i = selectedSug >= 0 ? selectedSug : 0;
                applyHit(suggestions.get(i));
            }
            return false;
        }
        // Any other key is consumed while the field is focused.
        return false;
    }

    /**
     * Tests click targets in a fixed order and returns false when the panel used the click. Only
     * the primary button is handled; a slot click passes to the screen and ends any hold.
     */
    public boolean onClick(net.minecraft.class_437 screen,
                            net.minecraft.class_11909 event) {
        if (!DalreTorClientConfig.INSTANCE.ahSearch) {
            return true;
        }
        if (!AhGuiIndexer.isSearchMenu(screen) || !layoutValid) {
            return true;
        }
        lastRenderedPrefix = AhGuiIndexer.searchCommandPrefix(screen);
        double mx = app.dalretor.UiInput.x(screen, event);
        double my = app.dalretor.UiInput.y(screen, event);
        if (event.method_74245() != 0) return true;

        if (screen instanceof net.minecraft.class_465<?> cont) {
            // A click on a container slot goes to the screen even where the panel overlaps it.
            int slot = AhGuiIndexer.slotUnderMouse(cont, mx, my);
            if (slot >= 0) {
                releaseHold();
                app.dalretor.AhGuiIndexer.logClick("pass", "native-slot-vanilla", screen, slot);
                return true;
            }
        }
        if (AhPanelChrome.onClick(AhPanelChrome.Id.SEARCH, mx, my, panelX, panelY, PANEL_W, lockRect)) {
            app.dalretor.AhGuiIndexer.logClick("cancel", "search-chrome", screen, -1);
            return false;
        }
        // A minimised panel is only its title strip: the controls laid out under it are hidden.
        if (AhPanelChrome.isMinimized(AhPanelChrome.Id.SEARCH)) return clickPanelBody(mx, my);

        // The × box sits inside the right end of the query field, so it must be tested before the
        // field. Clearing also focuses the field.
        if (inside(mx, my, clearX, searchY, 14, BAR_H)) {
            query = "";
            selectedSug = -1;
            setTextFocused(true);
            return false;
        }
        if (inside(mx, my, searchX, searchY, searchW, BAR_H)) {
            setTextFocused(true);
            return false;
        }
        // The search button clears the keyboard selection and queues a search with the query as
        // typed.
        if (inside(mx, my, ahBtnX, ahBtnY, ahBtnW, BAR_H)) {
            selectedSug = -1;
            runServerSearch(net.minecraft.class_310.method_1551());
            return false;
        }
        if (inside(mx, my, clearBtnX, clearBtnY, clearBtnW, 16)) {
            UiPrefs.INSTANCE.clearFilters();
            return false;
        }
        if (inside(mx, my, modeBtnX, modeBtnY, modeBtnW, 16)) {
            UiPrefs.INSTANCE.cycleHighlight();
            return false;
        }

        AhFilters[] all = AhFilters.values();
        for (int i = 0; i < all.length; i++) {
            if (inside(mx, my, chipX[i], chipY[i], chipW[i], CHIP_H)) {
                UiPrefs.INSTANCE.toggleFilter(all[i]);
                return false;
            }
        }

        // The hit area is at least one row tall and grows to the list height plus 8 pixels. It is
        // tested only while suggestions are showing, and the list is refreshed before rows are
        // matched.
        if ((focused || !query.isBlank())
            && inside(mx, my, sugX, sugY, sugW, Math.max(SUG_H, suggestions.size() * SUG_H + 8))) {
            rebuildSuggestions();
            for (int i = 0; i < suggestions.size(); i++) {
                int y = sugY + 2 + i * SUG_H;
                if (inside(mx, my, sugX, y, sugW, SUG_H)) {
                    // Clicking a row fills the query from it and queues a search immediately.
                    applyHit(suggestions.get(i));
                    selectedSug = i;
                    runServerSearch(net.minecraft.class_310.method_1551());
                    return false;
                }
            }
        }

        return clickPanelBody(mx, my);
    }

    /**
     * A click on the panel body unfocuses the field and is consumed. A click outside the panel
     * unfocuses the field, releases any hold and passes through.
     */
    private boolean clickPanelBody(double mx, double my) {
        if (inside(mx, my, panelX, panelY, PANEL_W, panelH())) {
            setTextFocused(false);
            return false;
        }
        setTextFocused(false);
        releaseHold();
        return true;
    }

    /**
     * Hands the drag to the panel chrome with the screen and panel sizes. It consumes the drag
     * only when the chrome reports it handled it.
     */
    public boolean onDrag(net.minecraft.class_437 screen, double mx, double my) {
        if (!AhGuiIndexer.isSearchMenu(screen) || !layoutValid) {
            return true;
        }
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client == null) {
            return true;
        }
        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();
        if (AhPanelChrome.onDrag(AhPanelChrome.Id.SEARCH, mx, my, sw, sh, PANEL_W, panelH)) {
            return false;
        }
        return true;
    }

    public void onRelease() {
        AhPanelChrome.onRelease();
    }

    /**
     * Replaces the whole query with a phrase built from the hit's item id, using the order form
     * when the last prefix is "order". A null hit leaves the query unchanged.
     */
    private void applyHit(AhItemSuggest.Hit hit) {
        if (hit == null) {
            return;
        }
        query = "order".equals(lastRenderedPrefix)
            ? AhItemSuggest.orderSearchPhrase(hit.itemId())
            : AhItemSuggest.donutSearchPhrase(hit.itemId(), hit.label());
    }

    private static String goLabel(net.minecraft.class_437 screen) {
        return "Search";
    }

    private int lastMouseX;
    private int lastMouseY;

    /**
     * Holds one queued search. tick sends it and clears pendingAhTerm, so a newer search
     * overwrites one not yet sent.
     */
    private String pendingAhTerm = null;
    private String pendingPrefix = "ah";

    /**
     * Turns the query into a command term and queues it for tick. An empty query shows a hint. A
     * call within 500 ms of the last accepted one is dropped; the clock is set before cleaning, so
     * a query that cleans to nothing still starts the 500 ms wait.
     */
    private void runServerSearch(net.minecraft.class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        String q = query == null ? "" : query.trim();
        if (q.isEmpty()) {
            ClientMessages.overlay(client.field_1724, net.minecraft.class_2561.method_43470("§dDalreTor §7type a name, then search"));
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastServerSearchMs < 500) {
            return;
        }
        lastServerSearchMs = now;
        net.minecraft.class_437 open = ClientGui.screen(client);
        String prefix = AhGuiIndexer.searchCommandPrefix(open);
        // If the open screen's prefix is not "order" but the last rendered prefix was, "order" is
        // kept.
        if (!"order".equals(prefix) && "order".equals(lastRenderedPrefix)) {
            prefix = "order";
        }
        // Only letters, digits, spaces, underscores and hyphens survive; order searches also keep
        // dots. For example, "Diamond Sword!" becomes "Diamond Sword".
        String clean = "order".equals(prefix)
            ? q.replaceAll("[^A-Za-z0-9 ._\\-]", "").trim()
            : q.replaceAll("[^A-Za-z0-9 _\\-]", "").trim();
        if (clean.isEmpty()) {
            return;
        }
        if (clean.length() > MAX_QUERY) {
            clean = clean.substring(0, MAX_QUERY);
        }
        String lower = clean.toLowerCase(Locale.ROOT);
        // Builds an id-style guess. "iron ingot" becomes iron_ingot, "Block of Gold" becomes
        // gold_block, and "diamond block" becomes diamond_block.
        String idGuess = lower.replace(' ', '_');
        if (lower.startsWith("block of ")) {
            idGuess = lower.substring("block of ".length()).trim().replace(' ', '_') + "_block";
        } else if (lower.endsWith(" block")) {
            String mid = lower.substring(0, lower.length() - " block".length()).trim().replace(' ', '_');
            idGuess = mid + "_block";
        }
        String term = AhItemSuggest.donutSearchPhrase(idGuess, clean).replaceAll("\\s+", " ").trim();
        if (term.isEmpty()) return;
        DalreTorMod.LOGGER.info("Menu search queued: /{} {} screen={}", prefix, term,
            open == null ? "null" : open.getClass().getSimpleName());
        // The field loses focus now, but the command is only sent on the next tick.
        setTextFocused(false);
        pendingPrefix = prefix;
        pendingAhTerm = term;
    }

    /**
     * Sends a chat command and returns whether it reached the send call without an exception. A
     * non-order command holds the current screen for 40 ticks, while "orders" or "order …" clears
     * both holds. For example, "/ah iron" is sent as "ah iron" and holds the open screen.
     */
    public static boolean sendHeld(net.minecraft.class_310 client, String bareCommand) {
        if (client == null || client.field_1724 == null || client.method_1562() == null) {
            return false;
        }
        if (bareCommand == null || bareCommand.isBlank()) {
            return false;
        }
        // A leading slash is removed but the rest is not trimmed; text without a slash is trimmed.
        String bare = bareCommand.startsWith("/")
            ? bareCommand.substring(1) : bareCommand.trim();
        String lower = bare.toLowerCase(java.util.Locale.ROOT);
        boolean orderSearch = lower.equals("orders") || lower.startsWith("order ");
        net.minecraft.class_437 open = ClientGui.screen(client);

        if (orderSearch) {
            holdAhScreen = false;
            heldAhScreen = null;
            INSTANCE.ahHoldTicks = 0;
            heldOrderScreen = null;
            holdOrderSearch = false;
            INSTANCE.orderHoldTicks = 0;
        } else {
            holdOrderSearch = false;
            heldOrderScreen = null;
            INSTANCE.orderHoldTicks = 0;
            heldAhScreen = open;
            // No hold is set when no screen is open.
            holdAhScreen = (open != null);
            INSTANCE.ahHoldTicks = (open != null) ? 40 : 0;
        }
        try {
            net.minecraft.class_1703 menu = client.field_1724.field_7512;
            net.minecraft.class_1723 inv = client.field_1724.field_7498;
            // Only tell the server the currently open container is closed, never
            // the player's inventory menu.
            if (menu != null && inv != null && menu.field_7763 != inv.field_7763) {
                client.method_1562().method_52787(
                    new net.minecraft.class_2815(menu.field_7763));
                DalreTorMod.LOGGER.info("Held send: told server menu {} is closed, screen stays ({})",
                    menu.field_7763, orderSearch ? "order" : "ah");
            }
            client.method_1562().method_45730(bare);
            DalreTorMod.LOGGER.info("Held send SENT: /{}", bare);
            return true;
        } catch (Exception e) {
            releaseHold();
            DalreTorMod.LOGGER.warn("Held send failed: {}", e.toString());
            return false;
        }
    }

    /**
     * Counts down both holds, ending one early when a different screen object is shown or the
     * your-orders screen opens. The order hold also ends while silent order placement runs. After
     * that, at most one queued search is sent.
     */
    public void tick(net.minecraft.class_310 client) {
        net.minecraft.class_437 now = client == null ? null : ClientGui.screen(client);
        if (holdAhScreen) {
            ahHoldTicks--;
            if ((heldAhScreen != null && now != null && now != heldAhScreen)
                || ahHoldTicks <= 0
                || (now != null && app.dalretor.AhGuiIndexer.isYourOrdersScreen(now))) {
                holdAhScreen = false;
                heldAhScreen = null;
            }
        }
        if (holdOrderSearch) {
            orderHoldTicks--;
            if ((heldOrderScreen != null && now != null && now != heldOrderScreen)
                || orderHoldTicks <= 0
                || (now != null && app.dalretor.AhGuiIndexer.isYourOrdersScreen(now))
                || SilentOrderPlace.active()) {
                holdOrderSearch = false;
                heldOrderScreen = null;
            }
        }

        if (pendingAhTerm == null) return;
        String term = pendingAhTerm;
        String prefix = (pendingPrefix == null || pendingPrefix.isBlank()) ? "ah" : pendingPrefix;
        // Cleared before sending so that a failed send is not retried on later ticks.
        pendingAhTerm = null;
        if (!sendHeld(client, prefix + " " + term) && client != null && client.field_1724 != null) {
            ClientMessages.overlay(client.field_1724, net.minecraft.class_2561.method_43470("§cDalreTor search failed"));
        }
    }

    /**
     * True for 400 ms, then false for the next 400 ms, by wall clock.
     */
    private static boolean blink() {
        return (System.currentTimeMillis() / 400L) % 2L == 0L;
    }

    /**
     * Half-open ranges: x = 10 with w = 14 covers 10 up to, but not including, 24.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Callers treat Integer.MIN_VALUE as a failed read and fall back to a centred position.
     */
    private static int readInt(Object obj, String name) {
        return ContainerFields.read(obj, name);
    }

    /**
     * Counts rows of the last indexed page that pass the active filters and query; render shows
     * this over pageCount.
     */
    public int matchCount() {
        List<AhPageListing> page = AhGuiIndexer.INSTANCE.lastPage();
        int n = 0;
        var filters = UiPrefs.INSTANCE.filters;
        for (AhPageListing row : page) {
            if (AhFilters.passes(row, filters, query)) {
                n++;
            }
        }
        return n;
    }

    public int pageCount() {
        return AhGuiIndexer.INSTANCE.lastPage().size();
    }

    /**
     * Unfocuses the field, drops the selection and ends any panel drag, leaving the query text in
     * place.
     */
    public void clearWhenClosed() {
        setTextFocused(false);
        selectedSug = -1;
        AhPanelChrome.onRelease();
    }

    /**
     * Every focus change goes through here so that TextInputFocus is told, with this overlay
     * passed along, whenever the field gains or loses focus.
     */
    private void setTextFocused(boolean value) {
        focused = value;
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client != null) TextInputFocus.update(client, this, value);
    }
}
