/*
 * Draws a market status panel beside the auction house container screen and passes clicks and
 * drags on it to the shared panel chrome. On each frame, render first calls layout to work out x,
 * y and h from the container and window size. It then draws the title bar and footer, the book
 * size, the last scan summary, the active order count, the page totals and the search match count.
 * After those come price lines for the hovered stack and a hot-items list, each stopping when its
 * height budget runs out. onClick and onDrag do nothing until a render has laid the panel out;
 * they return false when the panel used the event and true to leave it to the screen.
 */
package app.dalretor.market;

import app.dalretor.AhGuiIndexer;
import app.dalretor.ClientGui;
import app.dalretor.ContainerFields;
import app.dalretor.DalreTorClientConfig;
import app.dalretor.DonutStamp;
import app.dalretor.UiInput;

import net.minecraft.class_11909;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;

/**
 * Small side panel next to the auction house screen showing market status
 * (book size, last scan, orders, page totals, hovered item prices, hot items).
 */
public final class AhSidePanel {
    public static final AhSidePanel INSTANCE = new AhSidePanel();

    private static final int PANEL_W = 140;
    /**
     * Upper bound for h; layout also keeps h at 140 or more, so h stays between 140 and 180.
     */
    private static final int PANEL_H = 180; // max content height

    /**
     * Written by layout on every rendered frame and read by the click and drag handlers, so input
     * is tested against the geometry of the last drawn frame.
     */
    private int x, y, h;
    /**
     * Set once the first render reaches layout and never cleared here, so input before the first
     * frame is ignored.
     */
    private boolean layoutValid;
    /** Title bar rects, filled by drawTitle and read back on click. */
    private final int[] lockRect = new int[16];

    private AhSidePanel() {}

    public int panelX() { return x; }
    public int panelY() { return y; }
    public int panelW() { return PANEL_W; }
    /**
     * When minimized only the 14-pixel title strip is drawn and hit-tested, and render and onClick
     * use the same figure.
     */
    public int panelH() {
        return AhPanelChrome.isMinimized(AhPanelChrome.Id.MARKET) ? 14 : h;
    }

    public void render(class_310 client, class_332 ctx, int mouseX, int mouseY) {
        if (!DalreTorClientConfig.INSTANCE.ahSidePanel) return;

        if (client == null) return;
        Object screen = ClientGui.screen(client);
        if (!(screen instanceof class_465<?> cs)) return;
        if (!AhGuiIndexer.isAhScreen(cs)) return;

        // Must run before any drawing, since every coordinate below is relative to x, y and h.
        layout(client, cs);
        layoutValid = true;

        boolean minimized = AhPanelChrome.isMinimized(AhPanelChrome.Id.MARKET);
        int drawH = minimized ? 14 : h;
        int accent = UiPrefs.INSTANCE.accentColor;
        // Background spans drawH, so a minimized panel shows only the title strip, and the 3-pixel
        // accent stripe is left out then.
        ctx.method_25294(x, y, x + PANEL_W, y + drawH, 0xE8101018);
        if (!minimized) ctx.method_25294(x, y, x + 3, y + drawH, accent);

        AhPanelChrome.drawTitle(ctx, client, AhPanelChrome.Id.MARKET, x, y, PANEL_W, "Market", lockRect);
        DonutStamp.panelFooter(ctx, x, y, PANEL_W, drawH);
        if (minimized) return;

        int ty = y + 18;
        ctx.method_51433(client.field_1772, MarketLocalDb.INSTANCE.size() + " in book", x + 6, ty, 0xFF8888AA, false);
        ty += 11;
        ctx.method_51433(client.field_1772, AhGuiIndexer.INSTANCE.lastScanSummary(), x + 6, ty, 0xFF88AACC, false);
        ty += 11;
        String orders = MarketLocalDb.INSTANCE.activeOrdersLabel();
        // 18 or more active orders shows red, a negative count (unknown) shows grey, and anything
        // else shows green.
        int oCol = MarketLocalDb.INSTANCE.activeOrders >= 18 ? 0xFFFF8888
            : MarketLocalDb.INSTANCE.activeOrders < 0 ? 0xFF8888AA : 0xFF88FFAA;
        ctx.method_51433(client.field_1772, orders, x + 6, ty, oCol, false);
        ty += 12;
        ctx.method_51433(client.field_1772, "Page", x + 6, ty, 0xFFAAAAAA, false);
        ty += 11;
        ctx.method_51433(client.field_1772,
            MoneyFmt.format(MarketLocalDb.INSTANCE.lastPageTotal) + " · " + MarketLocalDb.INSTANCE.lastPageItems + "$",
            x + 6, ty, 0xFFFFFFFF, false);
        ty += 11;
        int pageN = AhSearchOverlay.INSTANCE.pageCount();
        int matchN = AhSearchOverlay.INSTANCE.matchCount();
        if (pageN > 0) {
            ctx.method_51433(client.field_1772, matchN + "/" + pageN + " match", x + 6, ty, 0xFF88FFAA, false);
            ty += 12;
        }

        class_1799 hovered = findHovered(client, cs);
        // Empty stacks and auction UI filler items get no price block, leaving the space to the
        // hot list.
        if (hovered != null && !hovered.method_7960()
            && !ItemStacks.isAhUiJunk(ItemStacks.idOf(hovered), ItemStacks.prettyName(hovered))) {
            ctx.method_51433(client.field_1772, "Looking", x + 6, ty, 0xFFAAAAAA, false);
            ty += 11;
            String name = ItemStacks.prettyName(hovered);
            // A 20-character name becomes its first 14 characters plus an ellipsis.
            if (name.length() > 16) name = name.substring(0, 14) + "…";
            ctx.method_51433(client.field_1772, name, x + 6, ty, 0xFFFFFFAA, false);
            ty += 11;
            int lookingLines = 0;
            for (class_2561 line : SimplePriceLines.forStack(hovered)) {
                // Removes each section sign and the character after it before measuring, so the
                // 20-character cut counts visible text only.
                String s = line.getString().replaceAll("§.", "");
                int maxChars = 20;
                if (s.length() > maxChars) s = s.substring(0, maxChars - 1) + "…";
                ctx.method_51433(client.field_1772, s, x + 6, ty, 0xFFE8B4C8, false);
                ty += 10;
                // Stops after six lines or once ty is within 52 pixels of the bottom, which leaves
                // room for the hot list.
                if (++lookingLines >= 6 || ty > y + h - 52) break;
            }
            ty += 4;
        }

        // The hot list needs at least 40 pixels left; for example with y=8 and h=180, ty must be
        // below 148.
        if (ty < y + h - 40) {
            ctx.method_51433(client.field_1772, "Hot", x + 6, ty, 0xFFAAAAAA, false);
            ty += 11;
            for (MarketLocalDb.PriceRow row : MarketLocalDb.INSTANCE.hot(5)) {
                if (ItemStacks.isAhUiJunk(row.itemId, row.name)) continue;
                String label = row.name != null ? row.name : row.itemId;
                label = label.replace('_', ' ');
                if (label.length() > 11) label = label.substring(0, 10) + "…";
                double stack = MarketLocalDb.INSTANCE.goingStack(row.itemId);
                double unit = MarketLocalDb.INSTANCE.goingUnit(row.itemId);
                // Uses the going stack price when MoneyFmt accepts it as a sane unit and the going
                // unit price otherwise; a zero, negative or NaN result falls back to the row's
                // lowest unit price.
                double live = MoneyFmt.isSaneUnit(stack) ? stack : unit;
                if (!(live > 0.0)) live = row.lowestUnit;
                ctx.method_51433(client.field_1772, label + " " + MoneyFmt.format(live), x + 6, ty, 0xFFDDDDFF, false);
                ty += 10;
                if (ty > y + h - 14) break;
            }
        }

        if (MarketLocalDb.INSTANCE.size() == 0) {
            ctx.method_51433(client.field_1772, "Flip /ah pages", x + 6, y + h - 14, 0xFF888888, false);
        }

        if (!UiPrefs.INSTANCE.panelsLocked && AhPanelChrome.hitTitle(mouseX, mouseY, x, y, PANEL_W)) {
        }
    }

    /**
     * When a container field read returns Integer.MIN_VALUE, the container is assumed to be
     * centred at 176x166. For example, a 400x300 window gives left=112 and top=67. autoX would be
     * 296, but 296+140 passes 396, so it moves to 254. h is min(180, max(140, 225)), which is 180.
     * AhPanelChrome then turns the automatic position into the final one.
     */
    private void layout(class_310 client, class_465<?> cs) {
        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();
        int left = readInt(cs, "leftPos");
        int top = readInt(cs, "topPos");
        if (left == Integer.MIN_VALUE) left = (sw - 176) / 2;
        if (top == Integer.MIN_VALUE) top = (sh - 166) / 2;
        h = Math.min(PANEL_H, Math.max(140, sh - top - 8));
        int autoX = left + 176 + 8;
        if (autoX + PANEL_W > sw - 4) autoX = Math.max(4, sw - PANEL_W - 6);
        int autoY = Math.max(8, top);
        x = AhPanelChrome.resolvedX(AhPanelChrome.Id.MARKET, autoX);
        y = AhPanelChrome.resolvedY(AhPanelChrome.Id.MARKET, autoY);
    }

    /**
     * Returning false means the click was used. Only button 0 is handled; title-bar clicks go to
     * the chrome first, and any other click inside the visible panel is still used so it never
     * reaches the slots underneath.
     */
    public boolean onClick(class_437 screen, class_11909 event) {
        if (!DalreTorClientConfig.INSTANCE.ahSidePanel) return true;
        if (!AhGuiIndexer.isAhScreen(screen) || !layoutValid) return true;
        if (event.method_74245() != 0) return true;
        double mx = UiInput.x(screen, event), my = UiInput.y(screen, event);
        if (AhPanelChrome.onClick(AhPanelChrome.Id.MARKET, mx, my, x, y, PANEL_W, lockRect)) return false;
        int drawH = AhPanelChrome.isMinimized(AhPanelChrome.Id.MARKET) ? 14 : h;
        if (mx >= x && mx < x + PANEL_W && my >= y && my < y + drawH) return false;
        return true;
    }

    /**
     * Passes the window size and the panel's full height h to the chrome's drag handling; returns
     * false only when the chrome took the drag.
     */
    public boolean onDrag(class_437 screen, double mx, double my) {
        if (!AhGuiIndexer.isAhScreen(screen) || !layoutValid) return true;
        class_310 client = class_310.method_1551();
        if (client == null) return true;
        int sw = client.method_22683().method_4486();
        int sh = client.method_22683().method_4502();
        if (AhPanelChrome.onDrag(AhPanelChrome.Id.MARKET, mx, my, sw, sh, PANEL_W, h)) return false;
        return true;
    }

    /**
     * A non-empty stack reached through the player object takes priority over the hovered slot.
     * Otherwise the slot's stack is returned if the slot has one, and the empty stack constant if
     * not, so the result is never null.
     */
    private static class_1799 findHovered(class_310 client, class_465<?> cs) {
        if (client.field_1724 != null && !client.field_1724.field_7512.method_34255().method_7960()) {
            return client.field_1724.field_7512.method_34255();
        }
        class_1735 slot = ContainerFields.hovered(cs);
        return slot != null && slot.method_7681() ? slot.method_7677() : class_1799.field_8037;
    }

    private static int readInt(Object obj, String name) {
        return ContainerFields.read(obj, name);
    }
}
