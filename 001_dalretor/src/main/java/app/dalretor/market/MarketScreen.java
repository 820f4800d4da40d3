/*
 * Draws a centered, scrollable market panel with five tabs and turns clicks and wheel input into
 * tab, batch and route changes. rebuild refills the shared lines list from MarketLocalDb and
 * MarketOpportunities at most once per 750 ms, unless the watched preferences change. The draw
 * method calls rebuild on every frame and then draws only the lines inside the viewport. Layout
 * fields written while drawing are read by the click and scroll handlers, so those handlers use
 * the geometry of the last drawn frame. Any state change that must show at once resets rebuiltAt
 * to zero.
 */
package app.dalretor.market;

import app.dalretor.ClientGui;
import app.dalretor.DonutStamp;
import app.dalretor.LicenseSettingsScreen;
import app.dalretor.market.sync.CommunitySyncScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class MarketScreen extends class_437 {
    private final class_437 parent;
    /**
     * Index into TABS: 0 Overview, 1 Orders, 2 Flips, 3 Crafts. Tab 4 never becomes current,
     * because clicking it opens a separate screen.
     */
    private int tab;
    /**
     * Pixel offset into the line list, kept between 0 and the total line height minus the viewport
     * height.
     */
    private int scroll;
    /**
     * Cycles through 1, 8 and 64 via the batch button and is passed to findRoutes as its batch
     * count.
     */
    private int batch = 1;
    /**
     * 0 means all routes; otherwise it is a 1-based pair index matching
     * MarketOpportunities.routeLabel.
     */
    private int route;
    /**
     * The panel rectangle, and below it the list viewport's top and bottom, are recomputed on
     * every draw and reused for hit testing.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    private int top;
    private int bottom;
    /**
     * Time of the last rebuild; zero forces the next one.
     */
    private long rebuiltAt;
    /**
     * Hash of the preferences that shape the lines, compared to catch setting changes inside the
     * throttle window.
     */
    private int settingsStamp;
    private final List<String> lines = new ArrayList<>();
    private static final String[] TABS = {"Overview", "Orders", "Flips", "Crafts", "Community"};

    public MarketScreen() {
        this(null);
    }

    public MarketScreen(class_437 parent) {
        super(class_2561.method_43470("DalreTor Market"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Zeroing the timestamp makes the first draw rebuild the lines.
        rebuiltAt = 0;
    }

    private void rebuild() {
        long now = System.currentTimeMillis();
        UiPrefs prefs = UiPrefs.INSTANCE;
        int stamp = Objects.hash(prefs.cloudSync, prefs.marketSellFeePercent,
                prefs.profitableFlipsOnly, prefs.freshFlipsOnly);
        // Skips work when the last rebuild is under 750 ms old and no watched setting changed;
        // with rebuiltAt at zero, the time test never holds.
        if (now - rebuiltAt < 750 && settingsStamp == stamp) return;
        settingsStamp = stamp; rebuiltAt = now; lines.clear();
        MarketLocalDb db = MarketLocalDb.INSTANCE;
        if (tab == 0) {
            lines.add("§fSeparate markets · §e" + db.size() + "§f auction items");
            lines.add("§7Orders bids and AH asks are observed independently.");
            lines.add("§7Cloud sync: §aAlways active §7· Settings are shared with the gear menu.");
            lines.add(""); lines.add("§f§lRecent auction prices / item");
            // For each of the 12 rows from db.recent, shows the auction ask, the Orders bid (or
            // "unknown" when the bid is not positive) and the age of both observations.
            for (var row : db.recent(12)) {
                double ask = db.goingUnit(row.itemId);
                double order = db.orderGoingBid(row.itemId);
                lines.add("§e" + MarketOpportunities.name(row.itemId) + " §fAH " + MoneyFmt.format(ask));
                lines.add("§7Orders " + (order > 0 ? MoneyFmt.format(order) : "unknown")
                        + " §8· AH " + MarketOpportunities.age(row.lastSeen, now)
                        + " / Orders " + MarketOpportunities.age(db.orderPriceSeenAt(row.itemId), now));
                lines.add("");
            }
            if (db.size() == 0) lines.add("§7Open an auction page to start your book.");
        } else if (tab == 1) {
            lines.add("§fOrders price / item §7· newest observations first");
            lines.add("§7Collected from received Orders pages; no auction fallback.");
            lines.add(""); List<String> items = db.orderItemIds();
            for (String itemId : items) {
                lines.add("§e" + MarketOpportunities.name(itemId) + " §f"
                        + MoneyFmt.format(db.orderGoingBid(itemId)));
                lines.add("§7Observed " + MarketOpportunities.age(db.orderPriceSeenAt(itemId), now) + " ago");
                lines.add("");
            }
            if (items.isEmpty())
                lines.add("§7Open Orders or select an item in Place Order to collect bids.");
        } else {
            boolean crafts = tab == 3;
            lines.add(crafts ? "§fCrafting routes · exact 1.21.11 recipes"
                    : "§fCompare Orders → AH and AH → Orders");
            lines.add("§7Estimates: Orders may wait to fill; AH asks may not sell.");
            lines.add("§7Item-level quotes; verify item variants before trading.");
            lines.add("§7Depth unknown · batches are estimates, not confirmed stock.");
            lines.add(String.format(Locale.ROOT,
                    "§7AH sale fee %.1f%% (configured) · Orders fee assumes 0%%",
                    prefs.marketSellFeePercent));
            if (crafts) lines.add("§7Vanilla recipe; verify server availability. No remainder credit.");
            lines.add("");
            // Tabs 2 and 3 share this path: crafts decides whether craft routes or identity flips
            // are searched, and the route button's choice filters the pairs.
            List<OpportunityEngine.Estimate> items = MarketOpportunities.findRoutes(
                    db, crafts, batch, prefs.marketSellFeePercent,
                    prefs.profitableFlipsOnly, prefs.freshFlipsOnly, route);
            for (OpportunityEngine.Estimate item : items) {
                // Green for a gain, red for a loss, grey for exactly zero.
                String color = item.profit() > 0 ? "§a" : item.profit() < 0 ? "§c" : "§7";
                lines.add("§e" + item.outputCount() + " " + MarketOpportunities.name(item.output())
                        + " §7· " + MarketOpportunities.market(item.buy()) + " → "
                        + MarketOpportunities.market(item.sell()));
                for (var material : item.inputs()) {
                    lines.add("§7  " + material.count() + " " + MarketOpportunities.name(material.item())
                            + " · " + MoneyFmt.format(material.cost()));
                    // Material quotes whose source starts with "Community" get an extra dark-grey
                    // line naming that source.
                    if (material.source().startsWith("Community")) lines.add("§8  " + material.source());
                }
                if (item.saleSource().startsWith("Community")) lines.add("§8Sale: " + item.saleSource());
                lines.add("§7Cost " + MoneyFmt.format(item.cost()) + " · Gross sale "
                        + MoneyFmt.format(item.gross()));
                lines.add("§7Fees " + MoneyFmt.format(item.fees()) + " · Net sale "
                        + MoneyFmt.format(item.net()));
                // The sign is drawn separately and the amount as an absolute value, so a loss of
                // 40 reads −40.
                lines.add(color + (item.profit() >= 0 ? "+" : "−")
                        + MoneyFmt.format(Math.abs(item.profit())) + String.format(Locale.ROOT,
                                " · %.2f× · %+.1f%% ROI", item.multiple(), item.percent()));
                lines.add("§8Buy " + MarketOpportunities.age(item.buySeen(), now)
                        + " / Sell " + MarketOpportunities.age(item.sellSeen(), now)
                        + (item.stale() ? " §6· aged quote" : ""));
                lines.add("");
            }
            if (items.isEmpty()) {
                lines.add("§7No opportunities with matching quotes and current filters.");
                lines.add("§7Scan both markets; gear settings can show losses or aged quotes.");
            }
        }
    }
    @Override public void method_25394(class_332 g, int mx, int my, float delta) {
        // The panel is at most 490×350 and keeps a 12-pixel margin on each side; a 400-wide window
        // gives w 376 and x 12.
        rebuild(); w = Math.min(490, field_22789 - 24); h = Math.min(350, field_22790 - 24);
        x = (field_22789 - w) / 2; y = (field_22790 - h) / 2; int accent = UiPrefs.INSTANCE.accentColor;
        g.method_25294(x, y, x + w, y + h, 0xF0161018); g.method_25294(x, y, x + w, y + 2, accent);
        g.method_51433(field_22793, "Market book", x + 12, y + 9, 0xFFFFFFFF, false);
        button(g, x + w - 120, y + 5, 66, "Settings", mx, my, false);
        button(g, x + w - 48, y + 5, 38, "Close", mx, my, false);
        int tabW = (w - 20) / TABS.length;
        for (int i = 0; i < TABS.length; i++)
            button(g, x + 10 + i * tabW, y + 30, tabW - 4, TABS[i], mx, my, tab == i);
        top = y + 58;
        // Batch and route buttons exist only on tabs 2 and 3, and they push the list down by 24
        // pixels.
        if (tab >= 2) {
            button(g, x + 10, top, 104, "Batch: " + batch + (tab == 3 ? " crafts" : " items"),
                    mx, my, false);
            button(g, x + 120, top, Math.min(180, w - 132), MarketOpportunities.routeLabel(route), mx, my, false);
            top += 24;
        }
        // Clamping here keeps scroll valid after the list shrinks; each line is 12 pixels tall.
        bottom = y + h - 23; scroll = Math.clamp(scroll, 0, Math.max(0, lines.size() * 12 - (bottom - top)));
        g.method_44379(x + 8, top, x + w - 12, bottom); int yy = top - scroll;
        for (String line : lines) {
            // Only lines overlapping the viewport are drawn, and their text is trimmed to the
            // panel width.
            if (yy + 12 >= top && yy < bottom) g.method_51433(field_22793,
                    field_22793.method_27523(line, w - 28), x + 12, yy, 0xFFFFFFFF, false);
            yy += 12;
        }
        g.method_44380();
        int total = lines.size() * 12, visible = bottom - top;
        if (total > visible && visible > 0) {
            // Thumb length is visible²/total with a 12-pixel minimum: visible 200 and total 600
            // give 66, and its top moves from top to top + 134 as scroll goes from 0 to 400.
            int bar = Math.max(12, visible * visible / total), ty = top + (visible - bar)
                    * scroll / Math.max(1, total - visible);
            g.method_25294(x + w - 7, top, x + w - 4, bottom, 0xFF333344);
            g.method_25294(x + w - 7, ty, x + w - 4, ty + bar, accent);
        }
        DonutStamp.panelFooter(g, x, y, w, h);
        super.method_25394(g, mx, my, delta);
    }
    /**
     * Draws a 19-pixel-high button filled with the accent colour when active, a lighter shade when
     * hovered, and a dark base otherwise.
     */
    private void button(class_332 g, int bx, int by, int bw, String label,
                        int mx, int my, boolean active) {
        g.method_25294(bx, by, bx + bw, by + 19, active ? UiPrefs.INSTANCE.accentColor
                : hit(mx, my, bx, by, bw, 19) ? 0xFF494052 : 0xFF302A38);
        g.method_51433(field_22793, field_22793.method_27523(label, bw - 8), bx + 4, by + 5, 0xFFFFFFFF, false);
    }
    @Override public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Events whose method_74245 value is not zero go straight to the superclass.
        if (event.method_74245() != 0) return super.method_25402(event, doubleClick);
        double mx = event.comp_4798(), my = event.comp_4799();
        // These hit boxes repeat the coordinates used when drawing, so moving a button means
        // changing both places.
        if (hit(mx, my, x + w - 120, y + 5, 66, 19)) {
            ClientGui.setScreen(field_22787, new LicenseSettingsScreen(this)); return true;
        }
        if (hit(mx, my, x + w - 48, y + 5, 38, 19)) { method_25419(); return true; }
        int tabW = (w - 20) / TABS.length;
        for (int i = 0; i < TABS.length; i++) if (hit(mx, my, x + 10 + i * tabW, y + 30, tabW - 4, 19)) {
            if (i == 4) {
                ClientGui.setScreen(field_22787, new CommunitySyncScreen(this)); return true;
            }
            // Switching tab resets scroll and route and forces a rebuild.
            tab = i; scroll = 0; rebuiltAt = 0; route = 0; return true;
        }
        if (tab >= 2 && hit(mx, my, x + 10, y + 58, 104, 19)) {
            // This hit box uses y + 58, which equals top whenever these buttons are drawn.
            batch = batch == 1 ? 8 : batch == 8 ? 64 : 1; scroll = 0; rebuiltAt = 0; return true;
        }
        if (tab >= 2 && hit(mx, my, x + 120, y + 58, Math.min(180, w - 132), 19)) {
            // Crafts cycle through all four pairs plus 0 (all routes); flips cycle only through 0,
            // 1 and 2, matching the two pairs findRoutes checks.
            route = (route + 1) % (tab == 3 ? 5 : 3); scroll = 0; rebuiltAt = 0; return true;
        }
        return super.method_25402(event, doubleClick);
    }
    @Override public boolean method_25401(double x, double y, double horizontal, double vertical) {
        // Wheel input outside the list viewport is left to the superclass.
        if (!hit(x, y, this.x, top, w, bottom - top))
            return super.method_25401(x, y, horizontal, vertical);
        // Each wheel step moves 24 pixels (two lines) and uses the same clamp as drawing.
        scroll = Math.clamp(scroll - (int) (vertical * 24), 0, Math.max(0, lines.size() * 12 - (bottom - top)));
        return true;
    }
    private static boolean hit(double mx, double my, int rx, int ry, int rw, int rh) {
        return mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
    }
    /**
     * Returns to the screen this one was opened from, which is null when it was built with the
     * no-argument constructor.
     */
    @Override public void method_25419() { ClientGui.setScreen(field_22787, parent); }
    @Override public boolean method_25421() { return false; }
}
