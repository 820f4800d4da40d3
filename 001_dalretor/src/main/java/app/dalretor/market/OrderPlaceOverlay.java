/*
 * Draws a movable order form beside the orders screen and handles its input: an item query with
 * live suggestions, a quantity, a unit price and a Place Order button. render places the panel
 * next to the container through layout and stores each control's rectangle in fields. onClick,
 * onChar and onKey later test input against those rectangles, so the panel ignores clicks until
 * one frame has set layoutValid. Choosing a suggestion pins an item id and fills the price from
 * MarketLocalDb unless the user has typed a price. startPlace checks the fields and passes the
 * query, quantity and unit price to SilentOrderPlace, and tick drives both SilentOrderPlace and
 * OrderPriceRefresh.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientGui;
import app.dalretor.ClientMessages;
import app.dalretor.ContainerFields;
import app.dalretor.DalreTorMod;
import app.dalretor.DonutStamp;
import app.dalretor.Entitlements;
import app.dalretor.TextInputFocus;
import app.dalretor.UiInput;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;
import org.lwjgl.glfw.GLFW;

/**
 * Draggable Orders-screen helper. The user picks or prices an item and then
 * presses Place Order.
 */
public final class OrderPlaceOverlay {

    /**
     * The single shared instance holds all form state in its fields. Typed text therefore persists
     * across frames, and clearWhenClosed leaves the query, quantity and price in place.
     */
    public static final OrderPlaceOverlay INSTANCE = new OrderPlaceOverlay();

    /**
     * Chooses which text field receives typed characters. With NONE, onChar and onKey return true
     * and let the screen handle input.
     */
    private enum FieldFocus { NONE, ITEM, QTY, PRICE }

    /**
     * The width is used both for drawing and for every hit test. A change here moves the drawn
     * panel and its clickable areas together.
     */
    private static final int PANEL_W = 196;
    private static final int BAR_H = 16;
    private static final int SUG_H = 20;
    /**
     * Passed to AhItemSuggest as the suggestion limit. The panel height and list height grow with
     * the number of rows actually returned.
     */
    private static final int MAX_SUG = 6;
    /**
     * Longest item query onChar accepts. Characters beyond this are swallowed rather than passed
     * to the screen.
     */
    private static final int MAX_ITEM = 48;

    /**
     * Any edit to this text clears the pinned id, the priced id, the price and the manual-edit
     * flag, so a new item never keeps the previous item's price.
     */
    private String itemQuery = "";
    private String qtyText = "1";
    private String priceText = "";
    /**
     * Once true, render's per-frame auto-fill stops, and fillKnownPrice leaves the price alone for
     * the same item. startPlace also skips its own price lookup.
     */
    private boolean priceManuallyEdited;
    private FieldFocus focus = FieldFocus.NONE;
    /**
     * A value of -1 means no keyboard selection. commitItemChoice then falls back to the first
     * suggestion.
     */
    private int selectedSug = -1;
    /**
     * Empty until a suggestion is applied. When it is non-blank it takes priority over any id
     * guessed from the text in hintItemId, idGuessFor, bookHint and startPlace.
     */
    private String pinnedItemId = "";
    /** Item id for which {@link #priceText} was auto-filled (cleared when item changes). */
    private String pricedItemId = "";
    /**
     * Rectangle of the KMB/full toggle, recomputed every frame for onClick.
     */
    private int abbrevX, abbrevY, abbrevW, abbrevH;

    /**
     * rebuildSuggestions reuses this list for 750 ms while the query is unchanged. refreshFinished
     * zeroes sugCacheAt to force a fresh lookup.
     */
    private List<AhItemSuggest.Hit> suggestions = List.of();
    private String sugQueryCache;
    private long sugCacheAt;

    /**
     * Written by layout and render and read by the input handlers, so clicks are matched against
     * the last drawn frame.
     */
    private int panelX, panelY, panelH;
    private int itemX, itemY, itemW;
    private int qtyX, qtyY, qtyW;
    private int priceX, priceY, priceW;
    private int placeX, placeY, placeW;
    private int refreshX, refreshY, refreshW;
    private int sugX, sugY, sugW;
    private int clearItemX;
    /**
     * Set by render once the screen checks pass. onClick and onDrag ignore the panel until then.
     */
    private boolean layoutValid;
    /**
     * Shared buffer that AhPanelChrome.drawTitle fills and AhPanelChrome.onClick later reads.
     */
    private final int[] lockRect = new int[16];

    /**
     * Message line under the Place button. While a refresh runs, render overwrites it with the
     * refresh progress every frame.
     */
    private String status = "";

    private OrderPlaceOverlay() {
    }

    /**
     * Returns early when the user lacks the placeOrder entitlement, when the panel is hidden and
     * no refresh is running, or when client is null.
     */
    public void render(class_310 client, class_332 g, int mouseX, int mouseY) {
        if (!Entitlements.placeOrder()) {
            return;
        }
        if (!UiPrefs.INSTANCE.showOrderPanel && !OrderPriceRefresh.active()) {
            return;
        }
        if (client == null) {
            return;
        }

        class_437 cur = ClientGui.screen(client);
        // Outside a refresh, the panel draws only on the screen AhGuiIndexer recognises as
        // your-orders, and its position is recomputed each frame. During a refresh this step is
        // skipped, so the panel draws at its last position on whatever screen is open.
        if (!OrderPriceRefresh.active()) {
            if (!(cur instanceof class_465<?> screen
                    && AhGuiIndexer.isYourOrdersScreen(screen))) {
                return;
            }
            layout(client, screen);
        }
        layoutValid = true;

        boolean minimized = AhPanelChrome.isMinimized(AhPanelChrome.Id.ORDER);
        // The height grows by one 20-pixel row per suggestion plus 6. For example, 6 suggestions
        // give 192 + 120 + 6 = 318. When the list is empty, panelH keeps the value from layout.
        if (!minimized && suggestionsOpen()) {
            rebuildSuggestions();
            if (!suggestions.isEmpty()) {
                panelH = 192 + suggestions.size() * SUG_H + 6;
            }
        }

        // A minimised panel draws only a 14-pixel strip. The accent bar and all controls are
        // skipped.
        int drawH = minimized ? 14 : panelH;
        final int backgroundColor = 0xe8101018;
        int accent = UiPrefs.INSTANCE.accentColor;
        g.method_25294(panelX, panelY, panelX + PANEL_W, panelY + drawH, backgroundColor);
        if (!minimized) {
            g.method_25294(panelX, panelY, panelX + 3, panelY + drawH, accent);
        }
        AhPanelChrome.drawTitle(g, client, AhPanelChrome.Id.ORDER, panelX, panelY, PANEL_W, "Place Order", lockRect);
        DonutStamp.panelFooter(g, panelX, panelY, PANEL_W, drawH);
        // Returning here leaves every control rectangle from the last full frame untouched, which
        // is why onClick handles the minimised case before testing those rectangles.
        if (minimized) {
            return;
        }

        int ty = panelY + BAR_H + 2;
        g.method_51433(client.field_1772, "Item", panelX + 8, ty, 0xffaaaaaa, false);
        ty += 11;
        itemX = panelX + 8;
        itemY = ty;
        itemW = PANEL_W - 16;
        // The empty stack means no icon. With an item hinted, the text moves 16 pixels right to
        // make room for the icon.
        class_1799 fieldIcon = class_1799.field_8037;
        if ((itemQuery != null && !itemQuery.isBlank())
                || (pinnedItemId != null && !pinnedItemId.isBlank())) {
            fieldIcon = AhItemSuggest.stackOf(hintItemId());
        }
        int iconInset = fieldIcon.method_7960() ? 0 : 16;
        drawField(g, client, itemX, itemY, itemW, itemQuery, "name or id", focus == FieldFocus.ITEM, iconInset);
        if (!fieldIcon.method_7960()) {
            g.method_51427(fieldIcon, itemX + 1, itemY);
        }
        // The 14-pixel clear button sits inside the item field's rectangle. onClick must therefore
        // test it before the field itself.
        clearItemX = itemX + itemW - 14;
        g.method_51433(client.field_1772, "\u00d7", clearItemX + 2, itemY + 3, 0xffaaaaaa, false);
        
        int sugExtra = 0;

        // The list opens below the item field. sugExtra pushes the rest of the form down by the
        // same 6 + 20 per row that was added to panelH, so drawing and height stay in step.
        if (suggestionsOpen() && !suggestions.isEmpty()) {
            sugX = panelX + 6;
            sugY = itemY + 16 + 2;
            sugW = PANEL_W - 12;
            sugExtra = suggestions.size() * SUG_H + 6;
            // The background is 4 pixels taller than the rows, 2 above and 2 below, and sugExtra
            // adds 6. This leaves a 2-pixel gap before the Qty label.
            int sh = suggestions.size() * SUG_H + 4;
            g.method_25294(sugX, sugY, sugX + sugW, sugY + sh, 0xf0181824);
            for (int i = 0; i < suggestions.size(); i++) {
                AhItemSuggest.Hit hit = suggestions.get(i);
                int y = sugY + 2 + i * SUG_H;
                boolean pinned = pinnedItemId != null && pinnedItemId.equals(hit.itemId());
                // A row is highlighted when it is pinned, keyboard-selected or hovered, so up to
                // three rows can appear highlighted at once.
                boolean sel = pinned || i == selectedSug || inside(mouseX, mouseY, sugX, y, sugW, SUG_H);
                if (sel) {
                    g.method_25294(sugX, y, sugX + sugW, y + SUG_H, 0xff2a2030);
                }
                if (!hit.icon().method_7960()) {
                    g.method_51427(hit.icon(), sugX + 2, y + 1);
                }
                // The label reads "unknown" when the suggestion has no positive book price.
                // priceLbl is never null here, so priceW is always the label width plus 6.
                String priceLbl = "unknown";
                if (hit.bookUnit() != null && hit.bookUnit() > 0) {
                    priceLbl = MoneyFmt.format(hit.bookUnit());
                }
                int priceW = priceLbl == null ? 0 : client.field_1772.method_1727(priceLbl) + 6;
                // The name is cut to the row width minus the 24-pixel icon area and the price
                // label, but never below 24 pixels.
                String label = client.field_1772.method_27523(hit.label(), Math.max(24, sugW - 24 - priceW));
                g.method_51433(client.field_1772, label, sugX + 20, y + 4, 0xffededf5, false);
                if (priceLbl != null) {
                    g.method_51433(client.field_1772, priceLbl, sugX + sugW - client.field_1772.method_1727(priceLbl) - 3,
                            y + 4, 0xffffb3c6, false);
                }
            }
        }

        ty = itemY + 16 + 6 + sugExtra;
        g.method_51433(client.field_1772, "Qty", panelX + 8, ty, 0xffaaaaaa, false);
        g.method_51433(client.field_1772, "$ / each", panelX + 72, ty, 0xffaaaaaa, false);
        // The toggle text reflects the current preference. Its rectangle is stored so onClick can
        // flip abbreviatePlacePrice.
        String abbr = UiPrefs.INSTANCE.abbreviatePlacePrice ? "KMB" : "full";
        abbrevW = client.field_1772.method_1727(abbr) + 8;
        abbrevH = 10;
        abbrevX = panelX + PANEL_W - 8 - abbrevW;
        abbrevY = ty - 1;
        boolean abbrHot = inside(mouseX, mouseY, abbrevX, abbrevY, abbrevW, abbrevH);
        g.method_25294(abbrevX, abbrevY, abbrevX + abbrevW, abbrevY + abbrevH,
                abbrHot ? 0xff5a3048 : 0xff2a2430);
        g.method_51433(client.field_1772, abbr, abbrevX + 4, abbrevY + 1, 0xffffb3c6, false);

        ty += 11;
        qtyX = panelX + 8;
        qtyY = ty;
        qtyW = 56;
        priceX = panelX + 72;
        priceY = ty;
        priceW = PANEL_W - 80;
        drawField(g, client, qtyX, qtyY, qtyW, qtyText, "1", focus == FieldFocus.QTY, 0);
        // This runs every frame while an item is pinned and the price is untouched, so the field
        // follows MarketLocalDb as soon as a refresh stores a new price.
        if (!pinnedItemId.isBlank() && !priceManuallyEdited) {
            fillKnownPrice(pinnedItemId, null);
        }
        drawField(g, client, priceX, priceY, priceW, priceText, "Enter price", focus == FieldFocus.PRICE, 0);

        ty = qtyY + 16 + 10;
        // For display only, quantity falls back to 1 when unparseable. The total appears only when
        // the price parses: "1.5k" with qty 4 shows 6,000.
        long qty = parseLong(qtyText, 1);
        Double unit = parseMoney(priceText);
        // bookHint may call rebuildSuggestions, which is cheap because of the 750 ms cache.
        Double book = bookHint();
        if (unit != null && qty > 0) {
            String total = "Total " + MoneyFmt.format(unit * qty);
            g.method_51433(client.field_1772, total, panelX + 8, ty, 0xffffb3c6, false);
            ty += 12;
        }
        if (book != null && book > 0) {
            String hint = "Orders " + MoneyFmt.format(book) + "/ea | "
                    + MarketLocalDb.INSTANCE.orderPriceAge(hintItemId());
            g.method_51433(client.field_1772, client.field_1772.method_27523(hint, PANEL_W - 16),
                    panelX + 8, ty, 0xff88aacc, false);
            ty += 12;
        } else {
            g.method_51433(client.field_1772, "Orders price unknown", panelX + 8, ty, 0xff8888aa, false);
            ty += 12;
        }

        refreshX = panelX + 8;
        refreshY = ty;
        refreshW = PANEL_W - 16;
        // While refreshing, the same button cancels the refresh. The click for that arrives
        // through onRefreshClick.
        boolean refreshing = OrderPriceRefresh.active();
        g.method_25294(refreshX, refreshY, refreshX + refreshW, refreshY + 16, 0xff333344);
        String refreshLabel = refreshing ? "Cancel refresh" : "Refresh Orders price";
        g.method_51433(client.field_1772, refreshLabel,
                refreshX + (refreshW - client.field_1772.method_1727(refreshLabel)) / 2,
                refreshY + 4, 0xffededf5, false);
        ty += 20;

        placeX = panelX + 8;
        placeY = ty;
        placeW = PANEL_W - 16;
        // The busy colour is cosmetic only. A click still reaches startPlace, which returns early
        // while either task is active.
        boolean busy = SilentOrderPlace.active() || refreshing;
        boolean placeHover = inside(mouseX, mouseY, placeX, placeY, placeW, 20);
        int placeBg = busy ? 0xff3a3040 : (placeHover ? 0xffc47a96 : 0xff5a3050);
        g.method_25294(placeX, placeY, placeX + placeW, placeY + BAR_H + 4, placeBg);
        String placeLabel = "Place Order";
        int lw = client.field_1772.method_1727(placeLabel);
        g.method_51433(client.field_1772, placeLabel,
                placeX + (placeW - lw) / 2, placeY + 5, 0xffffffff, false);
        ty = placeY + BAR_H + 10;

        // Replaces the status with the refresh progress each frame, so the last progress text
        // remains once the refresh ends until refreshFinished sets the final message.
        if (refreshing) {
            status = OrderPriceRefresh.progress();
        }
        if (status != null && !status.isBlank()) {
            String s = client.field_1772.method_27523(status, PANEL_W - 16);
            g.method_51433(client.field_1772, s, panelX + 8, ty, 0xffccffdd, false);
            ty += 12;
        }
    }

    /**
     * Shows the placeholder only when the field is empty and unfocused. A focused field shows its
     * value plus a block cursor that blinks every 400 ms. Text is cut to the field width minus 18
     * and the inset, with a minimum of 8 pixels.
     */
    private void drawField(class_332 g, class_310 client, int x, int y, int w, String value,
                           String placeholder, boolean focused, int textInset) {
        int fieldBg = focused ? 0xff1a1a28 : 0xff14141e;
        g.method_25294(x, y, x + w, y + BAR_H, fieldBg);
        g.method_25294(x, y, x + w, y + 1, focused ? 0xffffb3c6 : 0xff555566);
        boolean empty = value == null || value.isEmpty();
        String shown = empty && !focused ? placeholder : (value == null ? "" : value) + (focused && blink() ? "\u258c" : "");
        int textCol = empty && !focused ? 0xff777788 : 0xffffffff;
        g.method_51433(client.field_1772, client.field_1772.method_27523(shown, Math.max(8, w - 18 - textInset)),
                x + 4 + textInset, y + 4, textCol, false);
    }

    /**
     * Reads the container's position and size through ContainerFields. Integer.MIN_VALUE means
     * unreadable, and the code then falls back to a centred 176x166 box.
     */
    private void layout(class_310 client, class_465<?> screen) {
        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();
        int left = readInt(screen, "leftPos");
        int top = readInt(screen, "topPos");
        int imageW = readInt(screen, "imageWidth");
        int imageH = readInt(screen, "imageHeight");
        if (left == Integer.MIN_VALUE) {
            left = (sw - 176) / 2;
        }
        if (top == Integer.MIN_VALUE) {
            top = (sh - 166) / 2;
        }
        if (imageW == Integer.MIN_VALUE) {
            imageW = 176;
        }
        if (imageH == Integer.MIN_VALUE) {
            imageH = 166;
        }
        // Resets the base height each frame. render adds the suggestion rows afterwards.
        panelH = 192;

        // Prefers the right of the container, then the left, then below it. Example: with screen
        // width 480, left 152 and width 176, autoX = 336. Since 336 + 196 > 478, it tries 152 -
        // 196 - 8 = -52, which is below 2, so the panel goes below at x = max(2, min(152, 282)) =
        // 152.
        int autoX = left + imageW + 8;
        int autoY = Math.max(4, top);
        if (autoX + PANEL_W > sw - 2) {
            int leftTry = left - PANEL_W - 8;
            if (leftTry >= 2) {
                autoX = leftTry;
            } else {
                autoX = Math.max(2, Math.min(left, sw - PANEL_W - 2));
                autoY = Math.min(Math.max(4, top + imageH + 6), Math.max(4, sh - panelH - 2));
            }
        }
        // Uses a position the user dragged to, if AhPanelChrome has one. If that covers the
        // container, it falls back to the automatic spot; if that still overlaps, it snaps 4
        // pixels to the right, else to the left.
        int x = AhPanelChrome.resolvedX(AhPanelChrome.Id.ORDER, autoX);
        int y = AhPanelChrome.resolvedY(AhPanelChrome.Id.ORDER, autoY);
        if (overlaps(x, y, PANEL_W, panelH, left, top, imageW, imageH)) {
            x = autoX;
            y = autoY;
        }
        if (overlaps(x, y, PANEL_W, panelH, left, top, imageW, imageH)) {
            int right = left + imageW + 4;
            if (right + PANEL_W <= sw - 2) {
                x = right;
                y = Math.max(4, top);
            } else if (left - PANEL_W - 4 >= 2) {
                x = left - PANEL_W - 4;
                y = Math.max(4, top);
            }
        }
        // The final clamp keeps the whole width on screen and at least 20 pixels of the panel's
        // top visible.
        panelX = Math.max(0, Math.min(x, Math.max(0, sw - PANEL_W)));
        panelY = Math.max(0, Math.min(y, Math.max(0, sh - 20)));
    }

    /**
     * Uses strict comparisons, so rectangles that only share an edge do not count as overlapping.
     */
    private static boolean overlaps(int x, int y, int w, int h, int cx, int cy, int cw, int ch) {
        return x < cx + cw && x + w > cx && y < cy + ch && y + h > cy;
    }

    /**
     * The cache key is the query, with null treated as empty. The selection resets to the first
     * row only when it falls outside the new list; otherwise it keeps its index.
     */
    private void rebuildSuggestions() {
        String q = itemQuery == null ? "" : itemQuery;
        long now = System.currentTimeMillis();
        if (q.equals(sugQueryCache) && now - sugCacheAt < 750L) {
            return;
        }
        sugQueryCache = q;
        sugCacheAt = now;
        suggestions = AhItemSuggest.suggestOrders(itemQuery, MAX_SUG);
        if (selectedSug >= suggestions.size()) {
            selectedSug = suggestions.isEmpty() ? -1 : 0;
        }
    }

    /**
     * Returns null for a blank query. The item id comes from the pinned id, then the first
     * suggestion, then the text itself: "Block of Iron" becomes "iron_block" and "diamond sword"
     * becomes "diamond_sword". A non-positive stored price also yields null.
     */
    private Double bookHint() {
        String q = itemQuery;
        if (q == null || q.isBlank()) {
            return null;
        }
        rebuildSuggestions();
        String idGuess = null;
        if (pinnedItemId != null && !pinnedItemId.isBlank()) {
            idGuess = pinnedItemId;
        } else if (!suggestions.isEmpty()) {
            idGuess = suggestions.get(0).itemId();
        }
        if (idGuess == null || idGuess.isBlank()) {
            idGuess = q.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
            if (q.toLowerCase(Locale.ROOT).startsWith("block of ")) {
                idGuess = q.toLowerCase(Locale.ROOT).substring("block of ".length()).trim()
                        .replace(' ', '_') + "_block";
            }
        }
        double price = MarketLocalDb.INSTANCE.placeSuggestUnit(idGuess);
        return price > 0 ? price : null;
    }

    /**
     * Returning true lets the screen handle the character; returning false swallows it. An event
     * that fails method_74227 is swallowed without being typed.
     */
    public boolean onChar(class_437 screen, class_11905 event) {
        if (!AhGuiIndexer.isYourOrdersScreen(screen) || focus == FieldFocus.NONE) {
            return true;
        }
        if (!event.method_74227()) {
            return false;
        }
        String ch = event.method_74226();
        switch (focus) {
            // Each typed character unpins the item and clears the price, so the next commit or
            // click chooses the item afresh.
            case ITEM -> {
                if (itemQuery.length() >= MAX_ITEM) {
                    return false;
                }
                itemQuery = itemQuery + ch;
                pinnedItemId = "";
                pricedItemId = "";
                priceText = "";
                priceManuallyEdited = false;
                selectedSug = -1;
            }
            // Only the first char of the event is checked. The 8-digit cap keeps the value well
            // inside long range for parseLong.
            case QTY -> {
                if (!Character.isDigit(ch.charAt(0))) {
                    return false;
                }
                if (qtyText.length() >= 8) {
                    return false;
                }
                qtyText = qtyText + ch;
            }
            // Digits, '.', and k, m or b in either case are accepted here. The text is only
            // validated later by parseMoney, so "1k2" can be typed and then fails to parse.
            case PRICE -> {
                char c = ch.charAt(0);
                if (!Character.isDigit(c) && c != '.' && c != 'k' && c != 'K' && c != 'm' && c != 'M'
                        && c != 'b' && c != 'B') {
                    return false;
                }
                if (priceText.length() >= 16) {
                    return false;
                }
                priceManuallyEdited = true;
                priceText = priceText + ch;
            }
            default -> {
            }
        }
        return false;
    }

    /**
     * Once the panel is shown on the orders screen with a field focused, every key is swallowed.
     * Unhandled keys also return false, so typing never triggers the screen's own shortcuts.
     */
    public boolean onKey(class_437 screen, class_11908 event) {
        if (!UiPrefs.INSTANCE.showOrderPanel || !AhGuiIndexer.isYourOrdersScreen(screen)) {
            return true;
        }
        int key = event.comp_4795();
        if (focus == FieldFocus.NONE) {
            return true;
        }
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            setTextFocus(FieldFocus.NONE);
            selectedSug = -1;
            return false;
        }
        // Tab cycles ITEM to QTY to PRICE and back to ITEM. Leaving ITEM commits the choice and
        // may start an automatic price lookup.
        if (key == GLFW.GLFW_KEY_TAB) {
            if (focus == FieldFocus.ITEM) {
                commitItemChoice();
                setTextFocus(FieldFocus.QTY);
                refreshSelectedItem();
            } else if (focus == FieldFocus.QTY) {
                setTextFocus(FieldFocus.PRICE);
            } else {
                setTextFocus(FieldFocus.ITEM);
            }
            return false;
        }
        // Enter in the item field behaves like Tab. In the other fields it tries to place the
        // order.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            if (focus == FieldFocus.ITEM) {
                commitItemChoice();
                setTextFocus(FieldFocus.QTY);
                refreshSelectedItem();
            } else {
                startPlace(class_310.method_1551());
            }
            return false;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            switch (focus) {
                case ITEM -> {
                    if (!itemQuery.isEmpty()) {
                        itemQuery = itemQuery.substring(0, itemQuery.length() - 1);
                        pinnedItemId = "";
                        pricedItemId = "";
                        priceText = "";
                        priceManuallyEdited = false;
                        selectedSug = -1;
                    }
                }
                case QTY -> {
                    if (!qtyText.isEmpty()) {
                        qtyText = qtyText.substring(0, qtyText.length() - 1);
                    }
                }
                // Backspace in the price marks it as manually edited even when the field is
                // already empty, which stops automatic filling for this item.
                case PRICE -> {
                    priceManuallyEdited = true;
                    if (!priceText.isEmpty()) {
                        priceText = priceText.substring(0, priceText.length() - 1);
                    }
                }
                default -> {
                }
            }
            return false;
        }
        // Up and down wrap around the list. Down from -1 selects row 0, and up from 0 or -1
        // selects the last row.
        if (focus == FieldFocus.ITEM) {
            if (key == GLFW.GLFW_KEY_DOWN) {
                rebuildSuggestions();
                if (!suggestions.isEmpty()) {
                    selectedSug = (selectedSug + 1) % suggestions.size();
                }
                return false;
            }
            if (key == GLFW.GLFW_KEY_UP) {
                rebuildSuggestions();
                if (!suggestions.isEmpty()) {
                    selectedSug = selectedSug <= 0 ? suggestions.size() - 1 : selectedSug - 1;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Only button 0 is handled. The rectangle tests run in a fixed order because the clear button
     * lies inside the item field and the whole form lies inside the panel body.
     */
    public boolean onClick(class_437 screen, class_11909 mouse) {
        if (!UiPrefs.INSTANCE.showOrderPanel || !AhGuiIndexer.isYourOrdersScreen(screen) || !layoutValid) {
            return true;
        }
        if (mouse.method_74245() != 0) {
            return true;
        }
        double mx = UiInput.x(screen, mouse);
        double my = UiInput.y(screen, mouse);

        if (screen instanceof class_465<?> handled) {
            // A click over a real container slot always passes through, even when the panel is
            // drawn on top of it.
            int slot = AhGuiIndexer.slotUnderMouse(handled, mx, my);
            if (slot >= 0) {
                AhSearchOverlay.releaseHold();
                AhGuiIndexer.logClick("pass", "native-slot-vanilla", screen, slot);
                return true;
            }
        }

        if (AhPanelChrome.onClick(AhPanelChrome.Id.ORDER, mx, my, panelX, panelY, PANEL_W, lockRect)) {
            AhGuiIndexer.logClick("cancel", "place-chrome", screen, -1);
            return false;
        }
        // A minimised panel is only its title strip: the controls of the last full frame are hidden.
        if (AhPanelChrome.isMinimized(AhPanelChrome.Id.ORDER)) {
            setTextFocus(FieldFocus.NONE);
            return !inside(mx, my, panelX, panelY, PANEL_W, 14);
        }

        if (inside(mx, my, clearItemX, itemY, 14, BAR_H)) {
            itemQuery = "";
            pinnedItemId = "";
            pricedItemId = "";
            priceText = "";
            priceManuallyEdited = false;
            selectedSug = -1;
            setTextFocus(FieldFocus.ITEM);
            AhGuiIndexer.logClick("cancel", "place-clear-item", screen, -1);
            return false;
        }
        if (inside(mx, my, itemX, itemY, itemW, BAR_H)) {
            setTextFocus(FieldFocus.ITEM);
            AhGuiIndexer.logClick("cancel", "place-item-field", screen, -1);
            return false;
        }
        // Row positions repeat render's formula from sugY, so any change to the row layout must be
        // made in both places.
        if (suggestionsOpen()) {
            rebuildSuggestions();
            for (int i = 0; i < suggestions.size(); i++) {
                int y = sugY + 2 + i * SUG_H;
                if (inside(mx, my, sugX, y, sugW, SUG_H)) {
                    applyHit(suggestions.get(i));
                    selectedSug = i;
                    setTextFocus(FieldFocus.QTY);
                    refreshSelectedItem();
                    AhGuiIndexer.logClick("cancel", "place-suggestion", screen, -1);
                    return false;
                }
            }
        }
        if (inside(mx, my, qtyX, qtyY, qtyW, BAR_H)) {
            setTextFocus(FieldFocus.QTY);
            AhGuiIndexer.logClick("cancel", "place-qty", screen, -1);
            return false;
        }
        if (inside(mx, my, abbrevX, abbrevY, abbrevW, abbrevH)) {
            togglePriceAbbrev();
            AhGuiIndexer.logClick("cancel", "place-abbrev", screen, -1);
            return false;
        }
        // Focusing an empty price field fills it from the stored price of the hinted item.
        if (inside(mx, my, priceX, priceY, priceW, BAR_H)) {
            setTextFocus(FieldFocus.PRICE);
            if (priceText == null || priceText.isBlank()) {
                fillKnownPrice(hintItemId(), null);
            }
            AhGuiIndexer.logClick("cancel", "place-price", screen, -1);
            return false;
        }
        if (inside(mx, my, placeX, placeY, placeW, 20)) {
            startPlace(class_310.method_1551());
            AhGuiIndexer.logClick("cancel", "place-button", screen, -1);
            return false;
        }
        // An explicit refresh needs item text. It pins a choice first and passes true, which
        // bypasses the autoOrderPriceLookup preference.
        if (inside(mx, my, refreshX, refreshY, refreshW, BAR_H)) {
            if (itemQuery == null || itemQuery.isBlank()) {
                status = "Pick an item first";
                return false;
            }
            if (pinnedItemId.isBlank()) {
                commitItemChoice();
            }
            setTextFocus(FieldFocus.NONE);
            refreshSelectedItem(true);
            return false;
        }
        // Any other click on the panel body is swallowed and removes focus, so it never reaches
        // the container underneath.
        int h = AhPanelChrome.isMinimized(AhPanelChrome.Id.ORDER) ? 14 : panelH;
        if (inside(mx, my, panelX, panelY, PANEL_W, h)) {
            setTextFocus(FieldFocus.NONE);
            AhGuiIndexer.logClick("cancel", "place-panel-body", screen, -1);
            return false;
        }
        // Clicks outside the panel remove focus and pass through to the screen.
        setTextFocus(FieldFocus.NONE);
        return true;
    }

    /**
     * Returns false when AhPanelChrome takes the drag. The screen size and the current panelH
     * bound where the panel can go.
     */
    public boolean onDrag(class_437 screen, double mx, double my) {
        if (!UiPrefs.INSTANCE.showOrderPanel || !AhGuiIndexer.isYourOrdersScreen(screen) || !layoutValid) {
            return true;
        }
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            return true;
        }
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        if (AhPanelChrome.onDrag(AhPanelChrome.Id.ORDER, mx, my, sw, sh, PANEL_W, panelH)) {
            return false;
        }
        return true;
    }

    public void onRelease() {
        AhPanelChrome.onRelease();
    }

    /**
     * Suggestions show only while the item field has focus and the panel is expanded.
     */
    private boolean suggestionsOpen() {
        if (AhPanelChrome.isMinimized(AhPanelChrome.Id.ORDER)) {
            return false;
        }
        return focus == FieldFocus.ITEM;
    }

    /**
     * Used by startPlace to look up a price. With blank text it falls back to hintItemId;
     * otherwise it applies the same "block of" rewrite as bookHint.
     */
    private String idGuessFor(String item) {
        if (pinnedItemId != null && !pinnedItemId.isBlank()) {
            return pinnedItemId;
        }
        String raw = item == null ? "" : item.trim();
        if (raw.isEmpty()) {
            return hintItemId();
        }
        String lower = raw.toLowerCase(Locale.ROOT);
        if (lower.startsWith("block of ")) {
            return lower.substring("block of ".length()).trim().replace(' ', '_') + "_block";
        }
        return lower.replace(' ', '_');
    }

    /**
     * Unlike bookHint, this reads the current suggestion list without rebuilding it, and returns
     * "" for blank text with no pin.
     */
    private String hintItemId() {
        if (pinnedItemId != null && !pinnedItemId.isBlank()) {
            return pinnedItemId;
        }
        if (!suggestions.isEmpty() && itemQuery != null && !itemQuery.isBlank()) {
            return suggestions.get(0).itemId();
        }
        if (itemQuery == null || itemQuery.isBlank()) {
            return "";
        }
        String q = itemQuery.trim().toLowerCase(Locale.ROOT);
        if (q.startsWith("block of ")) {
            return q.substring("block of ".length()).trim().replace(' ', '_') + "_block";
        }
        return q.replace(' ', '_');
    }

    /**
     * Picks the pinned item, then the keyboard selection, then the first suggestion. With no
     * suggestions it only fills a price from the guessed id and leaves nothing pinned.
     */
    private void commitItemChoice() {
        if (!pinnedItemId.isBlank()) {
            fillKnownPrice(pinnedItemId, null);
            return;
        }
        rebuildSuggestions();
        if (selectedSug >= 0 && selectedSug < suggestions.size()) {
            applyHit(suggestions.get(selectedSug));
            return;
        }
        if (!suggestions.isEmpty()) {
            applyHit(suggestions.get(0));
            return;
        }
        fillKnownPrice(hintItemId(), null);
    }

    private void refreshSelectedItem() {
        refreshSelectedItem(false);
    }

    /**
     * Automatic calls obey the autoOrderPriceLookup preference; explicit ones do not. Nothing
     * starts when no item id can be derived.
     */
    private void refreshSelectedItem(boolean explicit) {
        if (!explicit && !UiPrefs.INSTANCE.autoOrderPriceLookup) {
            return;
        }
        String id = hintItemId();
        if (id.isBlank()) {
            return;
        }
        OrderPriceRefresh.begin(class_310.method_1551(), id, AhItemSuggest.orderSearchPhrase(id));
    }

    /**
     * Replaces the typed text with the item's order search phrase. Typing afterwards therefore
     * unpins it, as any edit to itemQuery does.
     */
    private void applyHit(AhItemSuggest.Hit hit) {
        if (hit == null) {
            return;
        }
        pinnedItemId = hit.itemId() == null ? "" : hit.itemId();
        itemQuery = AhItemSuggest.orderSearchPhrase(hit.itemId());
        fillKnownPrice(pinnedItemId, hit.bookUnit());
    }

    /** Fill $/ea from the locally known order price for the item; clears it when none is known. */
    private void fillKnownPrice(String itemId, Double suggestionUnit) {
        // Apart from the same item with a manually edited price, this always overwrites the field.
        // It writes "" when no price is stored and clears the manual flag.
        String id = itemId == null ? "" : itemId;
        if (id.isBlank()) {
            return;
        }
        if (id.equals(pricedItemId) && priceManuallyEdited) {
            return;
        }
        double known = MarketLocalDb.INSTANCE.placeSuggestUnit(id);
        pricedItemId = id;
        priceManuallyEdited = false;
        priceText = known > 0 ? formatPriceField(known) : "";
    }

    /**
     * Saves the flipped preference at once and reformats a valid current price in the new style,
     * for example "1500" to "1.5K".
     */
    private void togglePriceAbbrev() {
        UiPrefs.INSTANCE.abbreviatePlacePrice = !UiPrefs.INSTANCE.abbreviatePlacePrice;
        UiPrefs.INSTANCE.save();
        Double v = parseMoney(priceText);
        if (v != null && v > 0) {
            priceText = formatPriceField(v);
        }
    }

    /**
     * Rounds to a whole number, then abbreviates by thresholds. For example, 2,000,000 becomes
     * "2M", 1,500 becomes "1.5K", and 999,960 becomes 999.96 thousand, which is within 0.05 of
     * 1000 and prints as "1000K".
     */
    private static String formatPriceField(double v) {
        if (v <= 0 || !Double.isFinite(v)) {
            return "";
        }
        long n = Math.round(v);
        if (n <= 0) {
            return "";
        }
        if (!UiPrefs.INSTANCE.abbreviatePlacePrice) {
            return Long.toString(n);
        }
        if (n >= 1_000_000_000L) {
            return compactNumber(n / 1_000_000_000.0) + "B";
        }
        if (n >= 1_000_000L) {
            return compactNumber(n / 1_000_000.0) + "M";
        }
        if (n >= 1000L) {
            return compactNumber(n / 1000.0) + "K";
        }
        return Long.toString(n);
    }

    /**
     * Values within 0.05 of an integer print without decimals. Others print with one decimal using
     * Locale.US, so the decimal point stays '.', which parseMoney can read back.
     */
    private static String compactNumber(double v) {
        if (Math.abs(v - Math.rint(v)) < 0.05) {
            return Long.toString(Math.round(v));
        }
        return String.format(Locale.US, "%.1f", v);
    }

    /**
     * Nothing happens without a player, or while a placement or refresh is running. Each rejection
     * sets status and focuses the field that needs input.
     */
    private void startPlace(class_310 client) {
        if (client == null || client.field_1724 == null) {
            return;
        }
        if (SilentOrderPlace.active() || OrderPriceRefresh.active()) {
            return;
        }
        String item = itemQuery == null ? "" : itemQuery.trim();
        if (item.isEmpty()) {
            status = "Pick an item first";
            setTextFocus(FieldFocus.ITEM);
            ClientMessages.overlay(client.field_1724, class_2561.method_43470("\u00a7dDalreTor \u00a77type an item name"));
            return;
        }
        // A quantity that is missing, unparseable or below 1 is reset to 1 both in the field and
        // in the value sent.
        long qty = parseLong(qtyText, 0);
        if (qty < 1) {
            qtyText = "1";
            qty = 1;
        }
        // Without a typed price, it tries the stored price for the guessed id, then bookHint. The
        // user's own price is never replaced.
        if (!priceManuallyEdited) {
            fillKnownPrice(idGuessFor(item), null);
            if (priceText == null || priceText.isBlank()) {
                Double sug = bookHint();
                if (sug != null && sug > 0) {
                    priceText = formatPriceField(sug);
                }
            }
        }
        Double unit = parseMoney(priceText);
        if (unit == null || unit <= 0) {
            status = "Enter price per each";
            setTextFocus(FieldFocus.PRICE);
            DalreTorMod.LOGGER.warn("Order place reject: priceText='{}' (len={}) item='{}'",
                    priceText, priceText == null ? -1 : priceText.length(), item);
            ClientMessages.overlay(client.field_1724,
                    class_2561.method_43470("\u00a7dDalreTor \u00a77set $/ea (scan Orders for this item first)"));
            return;
        }
        // This mirrors idGuessFor without its blank fallback; item is non-empty here, so that
        // fallback would not apply.
        String idGuess = pinnedItemId != null && !pinnedItemId.isBlank()
                ? pinnedItemId
                : item.toLowerCase(Locale.ROOT).replace(' ', '_');
        if (pinnedItemId == null || pinnedItemId.isBlank()) {
            if (item.toLowerCase(Locale.ROOT).startsWith("block of ")) {
                idGuess = item.toLowerCase(Locale.ROOT).substring("block of ".length()).trim()
                        .replace(' ', '_') + "_block";
            }
        }
        // The form text is rewritten to the search phrase actually sent, with whitespace runs
        // collapsed. The next frame shows what was submitted.
        itemQuery = AhItemSuggest.donutSearchPhrase(idGuess, item).replaceAll("\\s+", " ").trim();
        setTextFocus(FieldFocus.NONE);
        status = "";
        // The price is remembered per item as a rounded whole number. pricedItemId is set so later
        // fills recognise the item.
        UiPrefs.INSTANCE.rememberPlacePrice(idGuess, Math.round(unit));
        pricedItemId = idGuess;
        SilentOrderPlace.begin(itemQuery, qty, unit);
    }

    /**
     * Price refreshes advance every tick even without the placeOrder entitlement, while placements
     * advance only with it.
     */
    public void tick(class_310 client) {
        OrderPriceRefresh.tick(client);
        if (!Entitlements.placeOrder()) {
            return;
        }
        SilentOrderPlace.tick(client);
    }

    /**
     * Always returns false. It tests the raw event coordinates against the refresh button and
     * cancels a running refresh on a left click there.
     */
    public boolean onRefreshClick(class_437 screen, class_11909 mouse) {
        if (mouse.method_74245() != 0) {
            return false;
        }
        if (inside(mouse.comp_4798(), mouse.comp_4799(), refreshX, refreshY, refreshW, BAR_H)) {
            OrderPriceRefresh.cancel(class_310.method_1551());
        }
        return false;
    }

    /**
     * Zeroing sugCacheAt makes the next rebuild skip the cache, since now - 0 is over 750 ms. The
     * price is refilled only for fresh data about the current item, and only if the user has not
     * typed a price. itemId must not be null.
     */
    public void refreshFinished(String itemId, boolean fresh, String message) {
        status = message;
        sugCacheAt = 0;
        if (fresh && itemId.equals(hintItemId()) && !priceManuallyEdited) {
            fillKnownPrice(itemId, null);
        }
    }

    /**
     * Scans the container's own slots, leaving out the last 36 when there are at least 36. The
     * first pass looks for names containing "new order"; the second looks for add or click
     * phrases. Returns -1 when neither matches.
     */
    private static int findNewOrderSlot(class_465<?> screen) {
        class_1703 menu = screen.method_17577();
        int total = menu.field_7761.size();
        int playerSlots = total >= 36 ? 36 : 0;
        int end = Math.max(0, total - playerSlots);
        for (int i = 0; i < end; i++) {
            class_1735 slot = menu.field_7761.get(i);
            class_1799 stack = slot.method_7677();
            if (stack == null || stack.method_7960()) {
                continue;
            }
            String name = ItemStacks.stripFormatting(ItemStacks.prettyName(stack)).toLowerCase(Locale.ROOT);
            if (name.equals("new order") || name.contains("new order") || name.contains("create new order")) {
                return i;
            }
        }
        for (int i = 0; i < end; i++) {
            class_1735 slot = menu.field_7761.get(i);
            class_1799 stack = slot.method_7677();
            if (stack == null || stack.method_7960()) {
                continue;
            }
            String name = ItemStacks.stripFormatting(ItemStacks.prettyName(stack)).toLowerCase(Locale.ROOT);
            if (name.contains("add item") || name.contains("click to add") || name.contains("click to create")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The status is kept while a placement is still running, so its messages remain visible. The
     * drag state is released.
     */
    public void clearWhenClosed() {
        setTextFocus(FieldFocus.NONE);
        selectedSug = -1;
        if (!SilentOrderPlace.active()) {
            status = "";
        }
        AhPanelChrome.onRelease();
    }

    /**
     * Returns "" when the screen or its title is null; otherwise returns the title text with
     * formatting removed.
     */
    private static String screenTitle(class_437 screen) {
        if (screen == null || screen.method_25440() == null) {
            return "";
        }
        return ItemStacks.stripFormatting(screen.method_25440().getString());
    }

    /**
     * Trims the text and returns the fallback for null, blank or unparseable input, including
     * values outside long range.
     */
    private static long parseLong(String s, long fallback) {
        if (s == null || s.isBlank()) {
            return fallback;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Tries MoneyFmt.parse first. If that gives no positive value, it strips "$", the fullwidth
     * dollar sign, commas, underscores and spaces, then applies a k, m or b multiplier. For
     * example, "1,500" gives 1500, "2.5k" gives 2500, a lone "k" gives null, and "abc" gives null.
     * The result is the positive value or null.
     */
    private static Double parseMoney(String s) {
        if (s == null || s.isBlank()) {
            return null;
        }
        String raw = s.trim();
        Double v = MoneyFmt.parse(raw);
        if (v != null && v > 0) {
            return v;
        }
        String t = raw
                .replace("$", "")
                .replace("\uff04", "")
                .replace(",", "")
                .replace("_", "")
                .replace(" ", "")
                .trim();
        if (t.isEmpty()) {
            return null;
        }
        try {
            double mult = 1;
            char last = Character.toLowerCase(t.charAt(t.length() - 1));
            if (last == 'k' || last == 'm' || last == 'b') {
                t = t.substring(0, t.length() - 1).trim();
                if (last == 'k') {
                    mult = 1_000;
                } else if (last == 'm') {
                    mult = 1_000_000;
                } else {
                    mult = 1_000_000_000;
                }
            }
            if (t.isEmpty()) {
                return null;
            }
            double d = Double.parseDouble(t) * mult;
            return d > 0 ? MoneyFmt.isSaneUnit(d) ? d : (d > 0 ? d : null) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Whole numbers within 0.001 print without decimals, so "2.5k" becomes "2500". Unparseable
     * input comes back trimmed.
     */
    private static String normalizePriceInput(String s) {
        Double v = parseMoney(s);
        if (v == null) {
            return s == null ? "" : s.trim();
        }
        if (Math.abs(v - Math.rint(v)) < 0.001) {
            return String.valueOf((long) Math.rint(v));
        }
        return String.valueOf(v);
    }

    /**
     * Rounds to a whole number, and returns "" for non-positive or non-finite input.
     */
    private static String plainMoney(double v) {
        if (v <= 0 || !Double.isFinite(v)) {
            return "";
        }
        return String.valueOf(Math.round(v));
    }

    /**
     * Removes "$" and commas and trims, and returns "" for null.
     */
    private static String stripMoney(String formatted) {
        if (formatted == null) {
            return "";
        }
        return formatted.replace("$", "").replace(",", "").trim();
    }

    /**
     * Alternates every 400 ms of wall-clock time, so all focused fields blink in step.
     */
    private static boolean blink() {
        return (System.currentTimeMillis() / 400L) % 2L == 0L;
    }

    /**
     * The right and bottom edges are excluded, so neighbouring rectangles never both claim a
     * point.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * layout treats Integer.MIN_VALUE from this read as unreadable.
     */
    private static int readInt(Object obj, String name) {
        return ContainerFields.read(obj, name);
    }

    /**
     * Focus changes go through here so TextInputFocus learns whether one of this panel's fields is
     * taking text.
     */
    private void setTextFocus(FieldFocus value) {
        this.focus = value;
        class_310 client = class_310.method_1551();
        if (client != null) {
            TextInputFocus.update(client, this, value != FieldFocus.NONE);
        }
    }
}
